package com.RenreTia.Ride.DataType.PassengerOrderChatList;

public class Route {

    /**
     * "route": {
     *         "start": {
     *           "lat": 25.02336,
     *           "lng": 121.45283,
     *           "address": "國立臺北科技大學"
     *         },
     *         "end": {
     *           "lat": 25.01355,
     *           "lng": 121.45263,
     *           "address": "國防大學信息管理學院-圖書資訊中心"
     *         }
     *       },
     */
    public Address start;
    /**
     * The start and end points share the Address type, each with lat, lng and address.
     */
    public Address end;
}
