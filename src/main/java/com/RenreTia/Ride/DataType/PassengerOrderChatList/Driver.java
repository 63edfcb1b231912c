package com.RenreTia.Ride.DataType.PassengerOrderChatList;

/**
 * "driver": {
 *     "id": "UUU",
 *     "name": "string",
 *     "facePhoto": "string"
 *   }
 */
public class Driver {
    /**
     * Same shape as Host, but kept as a separate type.
     */
    public String id;
    public String name;
    public String facePhoto;
}
