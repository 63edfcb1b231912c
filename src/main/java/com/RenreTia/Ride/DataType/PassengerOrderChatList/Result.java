package com.RenreTia.Ride.DataType.PassengerOrderChatList;

/**
 * "orderID": "string",
 *     	"isImmediate": true,
 *     	"driver": {
 *       		"id": "string",
 *       		"name": "string",
 *       		"facePhoto": "string"
 *     		},
 *     	"host": {
 * 	  	"id": "string",
 * 	  	"name": "string",
 * 	  	"facePhoto": "string"
 *        },
 *       	"route": {
 *         		"start": {
 *           	"lat": 25.02336,
 *           	"lng": 121.45283,
 *           	"address": "國立臺北科技大學"
 *         		},
 *         		"end": {
 *           	"lat": 25.01355,
 *           	"lng": 121.45263,
 *           	"address": "國防大學信息管理學院-圖書資訊中心"
 *         		}
 *       	},
 *       	"goTime": 1646973900000,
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
 */

public class Result {
    /**
     * One order in the chat list. Here route, driver and host use the flat types in this package.
     */
    public String orderID;
    public boolean isImmediate;
    public Driver driver;
    public Host host;
    public Route route;
    /**
     * Epoch time in milliseconds, as in the sample value 1646973900000. Keep it long because the
     * value does not fit in an int.
     */
    public long goTime;
    public String chatRoomID;
    /**
     * Unread count at order level. Message also carries its own unReadNum.
     */
    public int unReadNum;
    public Message message;
}
