/*
 * One chat message: sender, time, hash, content, tags, read record, sender display data and
 * mention spans.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage;

import java.util.ArrayList;

public class Message {
    public String sendID;
    public long time;
    public String hash;
    /**
     * Pre-built, together with its Asset, so content.asset is non-null on a new instance.
     */
    public Content content = new Content();
    public String[] tagIDs;
    public boolean isDriver;
    public String[] readRecord;
    public String name;
    public String photo;

    /**
     * Starts false; nothing in this type sets it.
     */
    public boolean isSelect = false;


    /**
     * Starts empty, not null; spans can be added straight away.
     */
    public ArrayList<Range> mentionRange = new ArrayList<>();//mentioned的塊塊
}
