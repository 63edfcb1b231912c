/*
 * Request holding public fields for an edit keyed by cueID, plus whatever BaseRequest declares.
 */
package com.RenreTia.Ride.DataType.FriendCue.CueEdit;

import com.RenreTia.Ride.DataType.BaseRequest;
import com.RenreTia.Ride.DataType.FriendCue.Location;
import com.RenreTia.Ride.DataType.FriendCue.Tag;

public class CueEditReq extends BaseRequest {

    public String cueID;
    public Location location;

    public String[] photo;
    public String content;
    /**
     * Left unset, category and privacy default to 0, the first code in each list.
     */
    public int category; // 0:一般, 1:美食 2:景點, 3:活動人數不定, 4:活動人數固定
    public int privacy;  // 0:公開, 1:私密
    public long activityTime;
    public long activityEndTime;
    public Tag[] tags;

}
