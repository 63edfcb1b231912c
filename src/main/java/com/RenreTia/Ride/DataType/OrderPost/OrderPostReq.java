package com.RenreTia.Ride.DataType.OrderPost;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * Fields under "車主才需要" are needed only when the sender is a driver.
 */
public class OrderPostReq extends BaseRequest {

    public Address startAddress;
    public Address endAddress;
    public String refHistory; //不必要，引用過去歷史訂單，避免短時間大量訂單灌入

    //車主才需要
    public int region; //大區域(北中南東) 直接算好 回傳
    public String regionTag; //區域tag，airport、company等 直接放入使用者打的值
    public int carpoolLuggage; //共乘每次惜愛的行李數(行李車位提示)
    public int carpoolSeat; //共乘每次新增的乘客數(新舊乘客車位大小提示)
    /**
     * Created eagerly, so it is never null unless it is overwritten.
     */
    public ExtraInfo extraInfo=new ExtraInfo(); //用來裝廣告，普通訂單不會用到，若要回傳記得先new宣告

    //通用
    public boolean isImmediate; //是否立即出發
    public long priceLimit_Upper; //價格上限
    public long priceLimit_Lower; //價格下限
    /**
     * Counted the same way as requireSeat in OrderEditReq.
     */
    public int requireSeat; //乘客要幾個位置 (車主端為"總"座位數(駕駛本身也算)，client端為"該乘客"要求的座位數)
    public Boolean isShare; //是否共乘
    /**
     * Only 1 and 0 are defined.
     */
    public int luggage; //1:有，0:無
    public int[] customizedRemark; //[1,2,3,4]: 抽煙和寵物 / 不接受抽煙和寵物 / 行李上限2件 / 要求自備安全帽
    public Long goTime; //UTC
    public String startRemark; //上車地點備註
    public String remark; //備註，原本driver端看不見
}
