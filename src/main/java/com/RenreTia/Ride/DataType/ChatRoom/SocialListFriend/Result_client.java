/*
 * One friend entry for the social list, with chat room, profile, friendship, unread count and
 * read-message hash fields, plus a client-side checkbox.
 */
package com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend;

public class Result_client {
    //from server
    public String chatRoomID;
    public String userID;
    public String userName;
    public String realName;
    public String userPhoto;
    public String userWallPhoto;
    public boolean isFriend;
    public int unRead;
    public String readMsgHash;

    //client
    public boolean checkbox = false;
}
