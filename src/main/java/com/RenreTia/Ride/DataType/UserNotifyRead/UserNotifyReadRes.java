/*
 * Response that adds no fields to those of BaseRespond.
 */
package com.RenreTia.Ride.DataType.UserNotifyRead;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserNotifyReadRes extends BaseRespond {


}
