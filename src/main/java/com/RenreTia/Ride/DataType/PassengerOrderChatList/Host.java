package com.RenreTia.Ride.DataType.PassengerOrderChatList;

/**
 * 	"host": {
 * 	  "id": "UUU",
 * 	  "name": "string",
 * 	  "facePhoto": "string"
 *        },
 */
public class Host {
    /**
     * Same fields as Driver, but a separate type, so the two cannot be used in place of each
     * other.
     */
    public String id;
    public String name;
    public String facePhoto;
}
