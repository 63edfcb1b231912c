package com.RenreTia.Ride.DataType.PassengerOrderChatList;

/***
 * {
 *   "status": 0,
 *   "result": [
 *     {
 *     	"orderID": "string",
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
 *     	 }
 *   	]
 * }
 */
public class PassengerOrderChatListRes {
    /**
     * Does not extend BaseRespond, so it declares its own status and errMsgs. Each result entry is
     * one order together with its chat room.
     */
    public int status;
    public Result[] result;
    public String[] errMsgs;
}
