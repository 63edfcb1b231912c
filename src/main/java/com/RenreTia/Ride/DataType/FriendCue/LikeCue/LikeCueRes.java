/*
 * Response returning a cueID together with a Like array.
 */
package com.RenreTia.Ride.DataType.FriendCue.LikeCue;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.FriendCue.Like;

public class LikeCueRes extends BaseRespond {
    public String cueID;
    public Like[] likes;
}
