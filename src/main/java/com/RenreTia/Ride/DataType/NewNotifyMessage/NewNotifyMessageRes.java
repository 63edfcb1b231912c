/*
 * Serializable notification message with sender, text, mode, photo, message and room types, room,
 * order, trip and call fields, a send time and two blocking flags.
 */
package com.RenreTia.Ride.DataType.NewNotifyMessage;

import java.io.Serializable;

public class NewNotifyMessageRes implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable while it stays unchanged.
     * Changing it makes objects that were already serialized fail to deserialize.
     */
    private static final long serialVersionUID = -515711393497154428L;
    public String triggerID;
    public String name;
    public String pocketID;

    public String title;
    public String body;

    public int mode;
    public String photo;

    public int messageType;

    public int roomType;

    public String roomID;

    public String orderID;
    public int orderMode;

    public String cueID;

    public boolean isVideo;
    public String tripID;
    public String readMsgHash;
    public int actionType;
    public int RTCstatus;
    public long sendTime;

    /**
     * Both blocking flags default to false unless they are set.
     */
    public boolean block;
    public boolean tagBlock;
}
