/*
 * One invite target: a user ID paired with an integer status.
 */
package com.RenreTia.Ride.DataType.PassengerOrderChatInvite;

/**
 * {
 *    "userID": "user1",
 *    "status": 4
 * }
 */
public class Target {
    public String userID;
    public int status;
}
