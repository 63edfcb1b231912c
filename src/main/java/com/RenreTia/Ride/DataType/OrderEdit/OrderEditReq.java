package com.RenreTia.Ride.DataType.OrderEdit;

import com.RenreTia.Ride.DataType.BaseRequest;
import com.RenreTia.Ride.DataType.OrderPost.Address;

/**
 * Fields below "不可修改" are still sent with the request, but per that label they are not editable.
 */
public class OrderEditReq extends BaseRequest {

    public String orderID;

    //可修改
    public int luggage;
    /**
     * The meaning depends on the sender. A driver sends the total seat count including the driver,
     * so a driver with 3 riders sends 4.
     */
    public int requireSeat; //要幾個位置 (車主端為"總"座位數(駕駛本身也算)，client端為"該乘客"要求的座位數)
    public int[] customizedRemark; //[1,2,3,4]: 抽煙和寵物 / 不接受抽煙和寵物 / 行李上限2件 / 要求自備安全帽
    public String remark; //乘客留言，車主看不見
    public boolean isImmediate; //是否立即出發
    /**
     * Boxed Long, so it can be null, for example when isImmediate is set.
     */
    public Long goTime; //UTC
    public String startRemark; //上車地點備註

    //不可修改
    public Boolean isShare; //是否共乘
    public long priceLimit_Lower; //價格下限
    public long priceLimit_Upper; //價格上限
    public String regionTag; //機場、火車站、工廠等tag
    public Address startAddress;
    public Address endAddress;

    //參考price詳細維度，使用客戶端自行計算
    public int carpoolLuggage; //共乘每次惜愛的行李數(行李車位提示)
    public int carpoolSeat; //共乘每次新增的乘客數(新舊乘客車位大小提示)

}
