/*
 * Serializable review entry that records who wrote it, when in UTC, three 1–5 scores with their
 * average as grade, the message text, and whether the driver wrote it.
 */
package com.RenreTia.Ride.DataType.OrderDetail;

import java.io.Serializable;

public class Record implements Serializable{
    public String userID;
    public String userName;
    public String userPhoto;

    public long time; //UTC
    public int car; //公車 1~5
    public int service; //服務 1~5
    public int onTime; //守時 1~5
    public double grade; //主評分 car和service與onTime的平均
    public String message; //評語
    public boolean isDriver; //是否車主給的訊息
}
