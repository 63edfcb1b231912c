/*
 * Sign-up response that adds no fields to BaseRespond.
 */
package com.RenreTia.Ride.DataType.SignUp;

import com.RenreTia.Ride.DataType.BaseRespond;

public class SignUpRes extends BaseRespond {
}
