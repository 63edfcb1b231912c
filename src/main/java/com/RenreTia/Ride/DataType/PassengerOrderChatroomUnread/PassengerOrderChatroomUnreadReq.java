/*
 * Unread-count request for one order ID; it extends RequestWithGuest rather than BaseRequest.
 */
package com.RenreTia.Ride.DataType.PassengerOrderChatroomUnread;

import com.RenreTia.Ride.DataType.RequestWithGuest;

/**
 * {
 *     "orderID": "616de74bc7096d5e343c5438"
 * }
 *
 * */
public class PassengerOrderChatroomUnreadReq extends RequestWithGuest {
    public String orderID;
}
