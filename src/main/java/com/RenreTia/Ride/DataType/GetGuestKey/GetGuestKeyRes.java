/*
 * Response that adds one guest key string to the fields it gets from the base response.
 */
package com.RenreTia.Ride.DataType.GetGuestKey;

import com.RenreTia.Ride.DataType.BaseRespond;

public class GetGuestKeyRes extends BaseRespond {
    public String guestKey;
}
