/*
 * One message entry, holding an integer type, a hash and asset strings.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessageTransit;

public class Message {
    public int type;
    public String hash;
    public String[] asset;
}
