package com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage;

/**
 * Message body; asset is preset so callers can fill its fields without a null check.
 */
public class Content {
    public int type; //type: 0=chatTxt 1=chatAudio 2=chatPhoto 3=chatVideo 4=chatFile 5=chatSticker 6=chatGPS 7=chatCard 8=chatInvite
    public Asset asset = new Asset();
}
