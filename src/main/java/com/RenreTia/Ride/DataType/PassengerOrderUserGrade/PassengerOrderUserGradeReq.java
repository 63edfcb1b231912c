package com.RenreTia.Ride.DataType.PassengerOrderUserGrade;

import com.RenreTia.Ride.DataType.BaseRequest;

public class PassengerOrderUserGradeReq extends BaseRequest {
    public String orderID;
    /**
     * A passenger rates only the driver. Each passenger array entry is rated separately.
     */
    public Driver driver;   // Driver 只有 乘客 對 司機 的評分
    public Passenger[] passenger;
}
