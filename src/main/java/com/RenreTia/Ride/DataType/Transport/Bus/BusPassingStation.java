package com.RenreTia.Ride.DataType.Transport.Bus;

/**
 * isGetOn tells a boarding stop from an alighting one, so the same stop name can appear twice with
 * opposite flags.
 */
public class BusPassingStation {
    public String name; //中文站名
    public boolean isGetOn; //true:上車 false:下車
    public String licensePlate;//車牌號碼
    public float distance; //公車離站牌距離;
}
