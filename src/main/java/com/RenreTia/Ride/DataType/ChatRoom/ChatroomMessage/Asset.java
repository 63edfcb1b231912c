package com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage;

import com.RenreTia.Ride.DataType.Point;

/**
 * Union of all attachment fields; which fields are filled depends on Content.type. Start and end
 * are route points, while lat and lng are a single location.
 */
public class Asset {
    public String address;
    public Point end; // 終點座標
    public Point start; // 起點座標
    /*
     * order        - 檔案順序
     * state        - 多檔狀態（0:尚未下載、1:下載中、2:下載完成）
     * stickerIndex - 貼圖
     * lat
     * lng
     * time         - 名片／邀請郵戳
     * txt          - 文字訊息內容、檔案/影片名稱
     * url          - 影音檔案下載區域
     * roomID
     */
    public String order;
    public int state;
    public String stickerIndex;
    public double lat;
    public double lng;
    public long time;
    public String txt;
    public String url;
    public String roomID;
}
