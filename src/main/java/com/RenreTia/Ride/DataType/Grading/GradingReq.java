/*
 * Request carrying a room id, a target id, a float grade and a comment, on top of the base request
 * fields.
 */
package com.RenreTia.Ride.DataType.Grading;

import com.RenreTia.Ride.DataType.BaseRequest;

public class GradingReq extends BaseRequest {
    public String cpRoomID;
    public String targetID;
    public float grade;
    public String comment;
}
