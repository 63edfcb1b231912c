/*
 * Response holding one Result, which holds an average grade, a total count, a mode and an array of
 * CommentInfo entries.
 */
package com.RenreTia.Ride.DataType.UserCommentList;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserCommentListRes extends BaseRespond {
    public class Result {
        public double avg;
        public int total;
        public CommentInfo[] commentInfo;
        public int mode;
    }
    /**
     * One comment with its grade, its time as a long, the reviewer's ID, name and photo, a room ID
     * and an isDriver flag.
     */
    public class CommentInfo {
        public String comment;
        public double grade;
        public long commentTime;
        public String reviewerName;
        public String reviewerPhoto;
        public String reviewerID;
        public String roomID;
        public boolean isDriver;
    }

    public Result result;
}
