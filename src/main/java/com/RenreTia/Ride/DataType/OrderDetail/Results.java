/*
 * Serializable payload of one order's detail view, holding the driver, the passengers, the route,
 * seat and luggage counts, state and mode codes, remarks, region, pricing, timing, view counters,
 * and nested comment and ad records. Route, Comment and ExtraInfo are non-static inner classes, so
 * they are created through a Results instance and keep a reference to it, which is also serialized
 * with them.
 */
package com.RenreTia.Ride.DataType.OrderDetail;

import com.RenreTia.Ride.DataType.Point;

import java.io.Serializable;

public class Results implements Serializable {
    public String orderID; //訂單ID
    public Driver driver; //車主
    public Passenger[] passenger;
    public Route route;
    public int luggageRemain; //剩餘行李位置
    public int seatNum; //有幾個人
    public int mode; //訂單模式，代表client目前的身分，由server端決定
    public int state; //訂單狀態
    public int unResponseTotal; //未回應數
    public String remark; //主留言
    public String startRemark; //上車地點備註
    /**
     * Because this is an array, one order can carry several of the codes 1 to 4 at the same time.
     */
    public int[] customizedRemark; //[1,2,3,4]:抽煙和寵物 / 不接受抽煙和寵物 / 行李上限 / 要求自備安全帽
    public String customizedRemarkContent; //需求備註
    public Boolean isShare; //是否接受共乘
    public Boolean isJoin; //是否共乘中
    public Boolean isGrade; //是否評價
    public Boolean isAllow; //是否在允許進入聊天室的名單中
    public int luggageNum; //行李數量
    public int region; //大區域(北中南東)
    public String regionTag; //區域tag
    public long[] priceRange; //訂單原始報價
    public long priceLimit_Lower;
    public long priceLimit_Upper;
    public long price; //成交價
    public long countdownTime; //倒數計時，模式7用


    public boolean isFavorite; //車主使用，是否存於車單夾
    public int viewNumber; //車主使用，訂單被查看數
    public int driverViewNumber; //其他人車主的瀏覽數

    public long goTime; //UTC
    public boolean isImmediate; //是否立即出發

    /**
     * Constructing one needs an enclosing Results, for example results.new Route().
     */
    public class Route implements Serializable {
        public Point start;
        public Point end;
    }

    public class Comment implements Serializable {
        public String userID;

        public boolean isDriver; //檢查是否為車主評價
        public String userName;
        public String userPhoto;
        public Record[] record; //評價
    }

    public class ExtraInfo implements Serializable{
        public boolean valid; //是否需要廣告
        public String[] title;
        public String[] date;
        public String[] link;
        public String[] img;
        public String[] setting;
    }

    public Comment[] comment;
    public ExtraInfo extraInfo;

}
