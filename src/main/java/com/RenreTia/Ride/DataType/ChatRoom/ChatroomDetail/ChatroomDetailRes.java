/*
 * Room details response: photo, title, type, two notification switches, current members and
 * invitable users.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail;

import com.RenreTia.Ride.DataType.BaseRespond;

public class ChatroomDetailRes extends BaseRespond {

    public static class Result {
        public String roomID;
        public String roomPhoto;
        public String title;
        public int roomType;
        public boolean isNotify;//是否接收通知開關
        public boolean isTagNotify;//是否接收被標記通知的開關
        public Member[] members;
        public InviteMember[] inviteMember;
    }
    /**
     * Serialized under the key results, not the result used by some other responses.
     */
    public Result results;
}
