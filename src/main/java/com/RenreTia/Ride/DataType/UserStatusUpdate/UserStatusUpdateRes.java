/*
 * Response with no fields beyond those of BaseRespond.
 */
package com.RenreTia.Ride.DataType.UserStatusUpdate;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserStatusUpdateRes extends BaseRespond {


}
