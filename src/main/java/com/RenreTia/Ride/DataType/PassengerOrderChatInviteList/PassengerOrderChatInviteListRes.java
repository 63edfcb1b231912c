/*
 * Invite list response; it extends no base class, so status and error messages are declared here
 * directly.
 */
package com.RenreTia.Ride.DataType.PassengerOrderChatInviteList;

/***
 * {
 *   "status": 0,
 *   "result": [
 *     {
 *       "userID": "xxx",
 *       "userName": "xxx",
 *       "userPhoto": "string",
 *       "userStatus": 0
 *     }
 *   ],
 *   "errMsgs": []
 * }
 */
public class PassengerOrderChatInviteListRes {
    public int status;
    public Result[] result;
    public String[] errMsgs;

    /**
     * One user per entry in result: ID, name, photo string and status code.
     */
    public class Result {
        public String userID;
        public String userName;
        public String userPhoto;
        public int userStatus;
    }
}
