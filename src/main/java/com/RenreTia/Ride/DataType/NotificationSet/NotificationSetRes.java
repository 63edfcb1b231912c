/*
 * Response with no fields beyond those of the base response.
 */
package com.RenreTia.Ride.DataType.NotificationSet;

import com.RenreTia.Ride.DataType.BaseRespond;

public class NotificationSetRes extends BaseRespond {
}
