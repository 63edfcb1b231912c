/*
 * Response to an add-friend request; adds no fields to BaseRespond.
 */
package com.RenreTia.Ride.DataType.AddFriend;

import com.RenreTia.Ride.DataType.BaseRespond;

public class AddFriendRes extends BaseRespond {
}
