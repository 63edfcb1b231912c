package com.RenreTia.Ride.DataType.FriendCue.CueList;

import com.RenreTia.Ride.DataType.RequestWithGuest;

/**
 * Paged cue query; guests may send it, unlike the BaseRequest types.
 */
public class CueListReq extends RequestWithGuest {

    public String targetID;  // encode
    public String hashTag;
    public String cueID;     // encode
    public int category;     // -1:全部 0:一般, 1:美食 2:景點, 3:活動人數不定, 4:活動人數固定
    public int sort; // 排序方式
    /**
     * With mode 2 and limit 10, up to 5 cues come from each side of cueID.
     */
    public int mode; // 0:取得上面 cueID 之後的 limit筆, 1:取得上面 cueID 之前的 limit筆, 2:移動到cueID位置然後取得該位置前後各limit/2筆
    public boolean fromSub; // true:來自訂閱, false:來自推薦
    /**
     * Page size; mode 2 splits it in half around cueID.
     */
    public int limit;
}
