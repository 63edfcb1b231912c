/*
 * Request that switches notification and tag notification on or off for one chat room.
 */
package com.RenreTia.Ride.DataType.NotificationSet;

import com.RenreTia.Ride.DataType.BaseRequest;

public class NotificationSetReq extends BaseRequest {
    public String chatRoomID;
    public boolean setNotification;
    public boolean setTagNotification;
}
