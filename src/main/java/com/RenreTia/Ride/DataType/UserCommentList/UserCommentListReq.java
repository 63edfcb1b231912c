/*
 * Request for one visited user's comments, paged by limit and skip, with an int mode value.
 */
package com.RenreTia.Ride.DataType.UserCommentList;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UserCommentListReq extends BaseRequest {
    public String visitedID;
    public int limit;
    public int skip;
    public int mode;
}
