/*
 * Response for a cue list: an array of Result records, each holding host details, photos in large,
 * small and normal forms, location, tags, messages and likes. Top-level category, fromSub and mode
 * fields sit beside that array.
 */
package com.RenreTia.Ride.DataType.FriendCue.CueList;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.FriendCue.Like;
import com.RenreTia.Ride.DataType.FriendCue.Location;
import com.RenreTia.Ride.DataType.FriendCue.Tag;

public class CueListRes extends BaseRespond {
    /**
     * Result, Photo and Message are non-static inner classes, so code outside needs an enclosing
     * instance to build one, e.g. new CueListRes().new Result(), then result.new Photo().
     */
    public class Result{
        public class Photo{
            public String large;
            public String small;
            public String normal;
        }
        public class Message{
            public String uid;
            public String userID;
            public String userName;
            public String userPhoto;
            public long sendTime;
            public String content;
        }
        public String cueID;
        public String hostID;
        public String hostName;
        public String hostPhoto;
        public Photo[] photo;
        public int state;
        public int privacy;
        public String content;
        public Location location;
        public Tag[] tags;
        public long createTime;
        public long activityTime;
        public long activityEndTime;
        public long activityPeriod;
        public String[] hashTags;
        /**
         * messageTotal is its own count; nothing here keeps it equal to message.length.
         */
        public int messageTotal;
        public Message[] message;
        public int viewNumber;
        public int category;

        public Like[] likes;

        public boolean isClick;
        public int photoPosition; // the position of clicked photo
    }

    public int category;

    public boolean fromSub;
    public int mode;

    public Result[] results;
}
