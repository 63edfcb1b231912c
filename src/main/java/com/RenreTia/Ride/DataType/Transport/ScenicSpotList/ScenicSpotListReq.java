/*
 * Scenic-spot list request carrying a position, plus the inherited guest-request fields.
 */
package com.RenreTia.Ride.DataType.Transport.ScenicSpotList;

import com.RenreTia.Ride.DataType.Position;
import com.RenreTia.Ride.DataType.RequestWithGuest;

public class ScenicSpotListReq extends RequestWithGuest {
    public Position location;

    public ScenicSpotListReq() {
        // Created up front, so a new request's location is never null.
        this.location = new Position();
    }
}
