package com.RenreTia.Ride.DataType.OrderList;

import com.RenreTia.Ride.DataType.RequestWithGuest;

/**
 * Results come in ascending order; paging continues from lastOrderID.
 */
public class OrderListReq extends RequestWithGuest {

    //符合條件+未確認訂單 的升冪排列
    public int limit; //0~50， default 20，超過50則限制為50
    /**
     * 0 means all regions, unlike Data_client.region, where -1 means none.
     */
    public int region; //[0~4] 0(全部)，1(北)，2(中)，3(南)，4(東)
    public String regionTag; //自填，airport、company等
    public String lastOrderID; //直接往下刷的訂單 不是前10~20或之類
}
