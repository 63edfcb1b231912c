/*
 * Response listing blocked users by name, ID and photo; Results is a non-static inner class tied
 * to an enclosing response.
 */
package com.RenreTia.Ride.DataType.TaxiBlockList;

import com.RenreTia.Ride.DataType.BaseRespond;

public class TaxiBlockListRes extends BaseRespond {
    // 查詢到的對象結構
    public class Results{
        // 對象名稱
        public String name; 
        // 對象 ID
        public String userID;
        // 對象頭像
        public String facePhoto; 
    }
    // 查詢結果
    public Results[] results;
}
