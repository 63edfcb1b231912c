package com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * Send request; for text, asset holds the text itself, and for other types it holds keys.
 */
public class ChatroomMessageSendReq extends BaseRequest{

    /*  type : int //0:text 1:audio 2:pic 3: video 4: file 5: sticker 6: gps 7: card 8: invite
        asset : [string], //text則為那段文字，其他為key
        tagIds : [string]*/

    public String roomID;
    public int type;
    public String[] asset;
    public String[] tagIds;
    public String hash;
    public int roomType;
}
