/*
 * Response for the token update, with no fields of its own.
 */
package com.RenreTia.Ride.DataType.FCMTokenUpdate;

import com.RenreTia.Ride.DataType.BaseRespond;

public class FCMTokenUpdateRes extends BaseRespond {
}
