/*
 * Cue message response: results carries a cueID and mode and lists messages, each with uid, sender
 * id, name and photo, content text and a long sendTime. Results and Message are non-static inner
 * classes, so each needs an enclosing instance to construct.
 */
package com.RenreTia.Ride.DataType.GetCueMessage;

import com.RenreTia.Ride.DataType.BaseRespond;

public class GetCueMessageRes extends BaseRespond {
    public Results results;

    public class Results {
        public String cueID;
        public int mode;
        public Message[] message;

        public class Message {
            public String uid;
            public String userID;
            public String userName;
            public String userPhoto;
            public String content;
            public long sendTime;
        }

    }
}
