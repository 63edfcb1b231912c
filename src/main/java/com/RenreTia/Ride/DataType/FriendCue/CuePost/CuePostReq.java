/*
 * Request for posting a cue, with the same content fields as CueEditReq but no cueID.
 */
package com.RenreTia.Ride.DataType.FriendCue.CuePost;

import com.RenreTia.Ride.DataType.BaseRequest;
import com.RenreTia.Ride.DataType.FriendCue.Location;
import com.RenreTia.Ride.DataType.FriendCue.Tag;

public class CuePostReq extends BaseRequest {

    public String[] photo; // encode
    public Location location;
    public String content;
    public int category; // 0:一般, 1:美食 2:景點, 3:活動人數不定, 4:活動人數固定
    public int privacy; // 0:公開, 1:私密
    /**
     * Unset activity times stay 0.
     */
    public long activityTime;
    public long activityEndTime;
    public Tag[] tags; // encode
}
