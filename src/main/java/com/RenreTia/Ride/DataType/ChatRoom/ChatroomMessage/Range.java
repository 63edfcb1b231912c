/*
 * A start-to-end span, optionally tied to a mentioned user ID.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage;

public class Range {

    // 範圍位置，-1 表示未設定
    public int start = -1;
    public int end = -1;
    public String mentionUserID;//被mentioned的userID

}
