/*
 * Serializable record of one passenger in an order detail, holding profile and rating, trip start
 * and end points, UTC departure time, seat and luggage needs, friend and allow flags, an optional
 * chat room and a quoted price.
 */
package com.RenreTia.Ride.DataType.OrderDetail;

import com.RenreTia.Ride.DataType.Point;

import java.io.Serializable;

public class Passenger implements Serializable {
    public String id;
    public String name;
    public String phone;
    public String facePhoto;
    public int commentTotal;
    public double grade;

    public Point start;
    public Point end;
    public long goTime; //UTC
    public String message; //乘客給的留言
    public int luggage; //是否有行李
    public int seatNum; //有幾個人
    public Boolean isFriend;
    public Boolean isAllow;
    public ChatRoom chatRoom;
    public long price; //車主是乘客為夾心乘客時的報價，搶單時用
    public Boolean isHost; //現訂幕資訊頁，此乘客為訂主

    /**
     * Non-static inner class, so each instance is bound to an enclosing Passenger, and serializing
     * it writes that Passenger too.
     */
    public class ChatRoom implements Serializable {
        public String roomID;
        public int type; //房間類型: 0二人房,1訂單房
        public int unReadNum; //未讀數(包含狀態訊息)
    }
}
