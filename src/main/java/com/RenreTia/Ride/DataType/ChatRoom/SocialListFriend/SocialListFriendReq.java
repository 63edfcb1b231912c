/*
 * Request with a last chat room ID and a limit, used to list friends.
 */
package com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend;

import com.RenreTia.Ride.DataType.BaseRequest;

public class SocialListFriendReq extends BaseRequest {
    public String lastChatRoomID;
    public int limit;
}
