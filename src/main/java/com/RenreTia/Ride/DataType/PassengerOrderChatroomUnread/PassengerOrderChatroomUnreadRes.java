package com.RenreTia.Ride.DataType.PassengerOrderChatroomUnread;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.google.gson.annotations.SerializedName;

/**
 * {
 *     "status": 0,
 *     "result": {
 *         "chatUnReadNum": 3,
 *         "guardUnReadNum": 2
 *     }
 * }
 * */

public class PassengerOrderChatroomUnreadRes extends BaseRespond {
    /**
     * Holds two separate counters, one for chat and one for guard, for example 3 and 2 in the
     * sample.
     */
    public class Result {
        public int chatUnReadNum;
        public int guardUnReadNum;
    }

    // The reply names it "result", as in the sample.
    @SerializedName("result")
    public Result results;
}
