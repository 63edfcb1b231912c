/*
 * Chat list request carrying a last order ID and an integer limit beside BaseRequest's fields.
 */
package com.RenreTia.Ride.DataType.PassengerOrderChatList;

import com.RenreTia.Ride.DataType.BaseRequest;

public class PassengerOrderChatListReq extends BaseRequest {
    /**
     * {
     *   "lastOrderID": "string",
     *   "limit": 0
     * }
     */
    public String lastOrderID;
    public int limit;
}
