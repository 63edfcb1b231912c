/*
 * Serializable schedule holding a time and its places, so Place must stay Serializable for this to
 * serialize.
 */
package com.RenreTia.Ride.DataType.FriendCue;

import java.io.Serializable;

public class Schedule implements Serializable{
    public long time;
    public Place[] places;
}
