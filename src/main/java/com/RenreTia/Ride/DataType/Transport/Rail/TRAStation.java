/*
 * Station list response with the same field layout as THSRStation: each Station has an ID, name,
 * position, address and phone.
 */
package com.RenreTia.Ride.DataType.Transport.Rail;

import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.Position;

/**
 *
 * 台鐵車站資訊
 *
 */
public class TRAStation {
	public Station[] Stations;
	public class Station {
		public String StationID;
		public NameType StationName;
		public Position StationPosition;
		public String StationAddress;
		public String StationPhone;
	}
}
