/*
 * Response for the forgot request, carrying an integer count.
 */
package com.RenreTia.Ride.DataType.Forgot;

import com.RenreTia.Ride.DataType.BaseRespond;

public class ForgotRes extends BaseRespond {
    public int counts;
}
