/*
 * Response with two long counts: total and progressOrderTotal.
 */
package com.RenreTia.Ride.DataType.UserNotifyUnReadNum;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserNotifyUnReadNumRes extends BaseRespond {
    public long total;
    public long progressOrderTotal;
}
