/*
 * Response that carries one long value each for metro stations, train stations, bus stations and
 * bus routes.
 */
package com.RenreTia.Ride.DataType.UpdateInfo;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UpdateInfoRes extends BaseRespond {
	public long metroStation;
	public long  trainStation;
	public long busStation;
	public long busRoute;
}
