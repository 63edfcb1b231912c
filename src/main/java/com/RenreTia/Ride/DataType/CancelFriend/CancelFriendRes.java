/*
 * Response to a cancel-friend request; adds no fields to BaseRespond.
 */
package com.RenreTia.Ride.DataType.CancelFriend;

import com.RenreTia.Ride.DataType.BaseRespond;

public class CancelFriendRes extends BaseRespond {
}
