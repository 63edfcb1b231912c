/*
 * Top-level record with nullable Long start and end times, a duringTime string and a
 * location_client.
 */
package com.RenreTia.Ride.DataType.FriendCue.GetCueList;

public class atyRelated_client {
    public String coverPhoto;
    public String atyRoomID;
    public String title;
    public Long startTime;
    public Long endTime;
    public String duringTime;
    public location_client location;
}
