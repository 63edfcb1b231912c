/*
 * Response whose isGetInto is a boxed Boolean, so it may be null.
 */
package com.RenreTia.Ride.DataType.PassengerOrderGetInto;

import com.RenreTia.Ride.DataType.BaseRespond;

public class PassengerOrderGetIntoRes extends BaseRespond {

    public Boolean isGetInto;
}
