/*
 * Record with owner, route points, fee and seats; the field initializers create owner, routeInfo
 * and both points, so a newly constructed object has no null nested parts.
 */
package com.RenreTia.Ride.DataType.FriendCue.GetCueList;

public class cpRelated_client {
    public class Owner_client{
        public String userID;
        public String userName;
        public String userPhoto;
        public Double grade;
        public boolean isDriver;
    }
    public class RouteInfo_client{
        public class Point_client{
            public double lat;
            public double lng;
            public String address;
        }
        public Point_client startPoint = new Point_client();;
        public Point_client endPoint = new Point_client();;
    }
    /**
     * fee and the owner's grade are boxed and may be null, unlike the primitive goTime, seatNum
     * and viewNumber.
     */
    public Integer fee;
    public long goTime;
    public int seatNum;
    public int viewNumber;
    public Owner_client owner = new Owner_client();
    public RouteInfo_client routeInfo = new RouteInfo_client();
    public String cpRoomID;
}
