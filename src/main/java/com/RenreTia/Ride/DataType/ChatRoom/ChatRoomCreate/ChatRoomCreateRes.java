/*
 * Response to creating a chat room. Result holds the room's chatRoomID and the invited members,
 * each with ID, name, photo and two status flags.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatRoomCreate;

import com.RenreTia.Ride.DataType.BaseRespond;

public class ChatRoomCreateRes extends BaseRespond {

    /**
     * result - 聊天房
     * .        .chatRoomID - 聊天房 ID（NULL 為建立失敗）
     * .        .members    - 邀請成員清單
     * .                    .userID    - 使用者 ID
     * .                    .userName  - 使用者名稱
     * .                    …
     */

    public class Result {

        public class Member {
            public String userID;
            public String userName;
            public String userPhoto;
            /**
             * isInvited and isFriend are independent, so a member may have either, both or neither
             * set.
             */
            public boolean isInvited;
            public boolean isFriend;
        }

        public String chatRoomID;
        public Member[] members;
    }

    public Result result;
}
