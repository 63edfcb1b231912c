/*
 * One search hit: sender name and photo, send time, hash, text and keyword spans.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch;

import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.Range;

import java.util.ArrayList;

public class Message {
    public String sendName;
    public String sendPhoto;
    public long sendTime;
    public String hash;
    public String text;
    /**
     * Starts as an empty list rather than null, so spans can be added straight away.
     */
    public ArrayList<Range> keyRange = new ArrayList<>();
}
