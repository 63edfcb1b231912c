/*
 * One notification entry with its id, mode, refresh time, read flag, sender fields and nested
 * content.
 */
package com.RenreTia.Ride.DataType.GetNotifycationInfo;

public class Result_client {
    public String notifyID;
    public int mode;
    public long refreshTime;
    public boolean isRead;

    public String userID;
    public String userName;
    public String userPhoto;

    public Content_client content;

    /**
     * Creates an empty content object, so a newly built entry has a non-null content even before
     * anything fills it.
     */
    public Result_client(){
        this.content = new Content_client();
    }
}
