package com.RenreTia.Ride.Fragment.ChatRoom;

import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.Member;

import java.util.Comparator;

/**
 * Comparator over Member objects.
 */
public final class ChatRoomMemberComparator implements Comparator<Member> {

    public static final ChatRoomMemberComparator INSTANCE = new ChatRoomMemberComparator();

    private ChatRoomMemberComparator() {
    }

    @Override
    public final int compare(Member first, Member second) {
        // Latest mention first (used by ChatRoomGroupFragment's member list).
        return Long.compare(second.timestamp, first.timestamp);
    }


}
