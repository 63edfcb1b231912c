/*
 * Logout response that adds nothing to the base response fields.
 */
package com.RenreTia.Ride.DataType.Logout;

import com.RenreTia.Ride.DataType.BaseRespond;

public class LogoutRes extends BaseRespond {
}
