package com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail;

/**
 * Room member, where position and friendStatus follow the codes noted on their fields.
 */
public class Member {

    public String userID;
    public int position;//0:owner 1:member 2:host
    public String name;
    public String photo;
    public int friendStatus;//1:自己 2:尚未為好友 3:已為好友
    public long timestamp;
}
