package com.RenreTia.Ride.Fragment.ChatRoom;

import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.Member;

import java.util.Comparator;

/**
 * Raw Comparator over Member objects; a non-Member argument throws ClassCastException.
 */
public final class ChatRoomMemberComparator implements Comparator {

    public static final ChatRoomMemberComparator INSTANCE = new ChatRoomMemberComparator();

    private ChatRoomMemberComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        // Latest mention first (used by ChatRoomGroupFragment's member list).
        return Long.compare(((Member) second).timestamp, ((Member) first).timestamp);
    }


}
