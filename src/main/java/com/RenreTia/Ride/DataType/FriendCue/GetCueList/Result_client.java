/*
 * Cue record built from this package's _client classes; unlike CueListRes.Result it is top-level
 * and adds lineCnt, atyRelated and cpRelated.
 */
package com.RenreTia.Ride.DataType.FriendCue.GetCueList;

public class Result_client {
    public String cueID;
    public String hostID;
    public String hostName;
    public String hostPhoto;
    public photo_client[] photo;
    public int privacy;
    public String content;
    public location_client location;
    public tags_client[] tags;
    public long createTime;
    public String[] hashTags;
    public int messageTotal;
    public message_cue_client[] message;
    public int viewNumber;
    public likes_client[] likes;
    public int lineCnt;
    public atyRelated_client[] atyRelated;
    public cpRelated_client[] cpRelated;
}
