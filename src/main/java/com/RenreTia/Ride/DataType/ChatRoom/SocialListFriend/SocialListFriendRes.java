/*
 * Response holding an array of friend entries.
 */
package com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend;

import com.RenreTia.Ride.DataType.BaseRespond;

public class SocialListFriendRes extends BaseRespond {
    public Result_client[] result;
}
