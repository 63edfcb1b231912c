package com.RenreTia.Ride.DataType.OrderList;

/**
 * Trimmed list entry; the first comment below names the server fields left out.
 */
public class Data_client { //切割版（依需求長度動態生成）
    //隱去(client用不到)：hostID，isAllow，isShare，luggage，priceLimit_Lower， priceRange， priceLimit_Upper
    //改動：新增region和regionTag→填入AdInfo #String[] （需先經過驗證）、加入extraInfo
    public String orderID; //訂單ID
    public Host_client host; //訂主
    public Driver_client driver; //車主
    public Route_client route; //路線
    public int viewNumber; //瀏覽數
    /**
     * Boxed, so it can be null when the server does not send it.
     */
    public Integer seatNum; //乘客座位數，模式1      不回傳
    public boolean isImmediate; //是否立即
    public Long goTime; //預計出發時間，模式1，UTC  不回傳
    /**
     * Region codes 1 to 4 map to north, central, south and east; -1 means none.
     */
    public int region; //大區域 遠近直接算好 回傳一個數就好 0或1(北)，2(中)，3(南)，4(東) 過關 ("北":1  "中":2  "南":3  "東":4  "無":-1) 字串表示(有差)
    public String regionTag; //區域tag，airport、company等
    public ExtraInfo extraInfo; //新增，用來指定廣告或其他內容
}
