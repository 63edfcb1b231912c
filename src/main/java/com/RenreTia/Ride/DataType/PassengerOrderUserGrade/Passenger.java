/*
 * One passenger's rating entry; grade defaults to 0 and message to empty, not null.
 */
package com.RenreTia.Ride.DataType.PassengerOrderUserGrade;

public class Passenger {
    public String userID;
    public String name;
    public String photo;      // 照片
    public int grade = 0;    // 分數
    public String message = "";   // 訊息
}
