/*
 * Request naming, through visitedID, the user whose personal info is asked for.
 */
package com.RenreTia.Ride.DataType.GetPersonalInfo;

import com.RenreTia.Ride.DataType.BaseRequest;

public class GetPersonalInfoReq extends BaseRequest {
    /**
     * Copies userID into visitedID when the object is built, so the caller is the default target;
     * a later change to userID does not reach visitedID.
     */
    public GetPersonalInfoReq(){
        this.visitedID = this.userID;
    }

    public String visitedID;
}
