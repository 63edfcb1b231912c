/*
 * Response holding chat list entries split into five arrays: trip, taxi, activity, friend and
 * group.
 */
package com.RenreTia.Ride.DataType.ChatRoom.GetChatList;

import com.RenreTia.Ride.DataType.BaseRespond;

public class GetChatListRes extends BaseRespond {
    public Results results;

    public static class Results{
        public ChatList[] trip;
        public ChatList[] taxi;
        public ChatList[] activity;
        public ChatList[] friend;
        public ChatList[] group;
    }
}
