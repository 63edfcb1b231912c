package com.RenreTia.Ride.DataType.PassengerOrderChatInvite;

import com.RenreTia.Ride.DataType.BaseRespond;

/**
 * {
 *   "id": "620d8d5cb7068f10936e2c3e",
 *   "status": 0,
 *   "length": {
 *     "chatRoom": "one",
 *     "name": "PassengerOrderChat",
 *     "length": 3600000,
 *     "void": false
 *   },
 *   "target": [
 *     "user1"
 *   ]
 * }
 */
public class PassengerOrderChatInviteRes extends BaseRespond {
}
