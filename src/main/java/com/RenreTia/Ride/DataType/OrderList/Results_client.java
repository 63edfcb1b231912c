/*
 * Order-list payload made of a total count, the returned orders and the ads.
 */
package com.RenreTia.Ride.DataType.OrderList;

public class Results_client {
    public int total; //資料表內回傳的指定總數，不是現在回傳的訂單陣列長度
    public Data_client[] data;
    public AdInfo[] adInfo;
}
