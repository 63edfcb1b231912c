/*
 * Parking-info request carrying a station name and a position, plus the fields inherited from
 * RequestWithGuest.
 */
package com.RenreTia.Ride.DataType.Transport.ParkInfo;

import com.RenreTia.Ride.DataType.Position;
import com.RenreTia.Ride.DataType.RequestWithGuest;

public class ParkInfoReq extends RequestWithGuest {
    public String stationName;
    public Position location;
}
