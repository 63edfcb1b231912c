/*
 * Message record like CueListRes.Result.Message, except sendTime is a Long that may be null.
 */
package com.RenreTia.Ride.DataType.FriendCue.GetCueList;

public class message_cue_client {
    public String uid;
    public String userID;
    public String userName;
    public String userPhoto;
    public Long sendTime;
    public String content;
}
