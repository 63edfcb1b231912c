/*
 * Reply to a friend-invite request; it adds no fields to the base response.
 */
package com.RenreTia.Ride.DataType.OrderUserInvite;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderUserInviteRes extends BaseRespond {

}
