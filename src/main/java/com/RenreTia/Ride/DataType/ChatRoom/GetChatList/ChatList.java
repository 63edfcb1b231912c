/*
 * One entry in a chat list, with members, invitees, cover photo, title, user details, last
 * message, unread count, flags, a mode and a time.
 */
package com.RenreTia.Ride.DataType.ChatRoom.GetChatList;

public class ChatList {
    public String chatRoomID;
    public Members[] members;
    public String[] invitedMembers;
    public String coverPhotos;
    public String title;
    public String userID;
    public String userName;
    public String userPhoto;
    /**
     * Starts as an empty Message, so reading its fields before anything is assigned does not
     * throw.
     */
    public Message message = new Message();
    public int unReadNum;
    public boolean isFirst;
    public boolean isTag;
    public boolean isNotify;
    public int mode;
    public long goTime;

    /**
     * Starts false, and it is the only boolean here given an explicit default.
     */
    public boolean isCheck = false;


    public static class Members {
        public String userID;
        public String userName;
        public String userPhoto;
    }

    public static class Message {
        public String name;
        public String content;
        public File file;
        public long sendTime;

        public static class File{
            public int fileType;
            public String url;
        }
    }


}
