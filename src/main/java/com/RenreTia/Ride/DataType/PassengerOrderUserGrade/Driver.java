package com.RenreTia.Ride.DataType.PassengerOrderUserGrade;

public class Driver {
    /**
     * The three ratings are plain int values. No range is enforced here.
     */
    public String driverID;             // 司機 id
    public int onTime;                  // 準時度
    public int service;                 // 服務
    public int car;                     // 車況
    public String message;              // 訊息
}
