package com.RenreTia.Ride.DataType.PassengerOrderChatList;

/**
 * {
 *       	"chatRoomID": "string",
 *       	"unReadNum": 0,
 *       	"chatMember": [
 *         		{
 *           		"userID": "userID",
 *           		"userName": "string",
 *           		"userPhoto": "string",
 *           		"status": 0
 *         		}
 *       	],
 *       	"lastMessage": {
 *         		"userID": "string",
 *         		"author": "string",
 *         		"content": "string",
 *         		"time": 0
 *       	}
 *     	 }
 */
public class Message {
    /**
     * Only the unread count is mapped. The member list and last-message fields shown in the sample
     * have no field here.
     */
    public int unReadNum;
}
