/*
 * Integer request codes kept in one place; all sixteen values are distinct, so a callback
 * comparing against them can tell which request it answers.
 */
package com.RenreTia.Ride.DataType;

public class Reference {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    public static final int REQUEST_GET_PLACE = 102;
    public static final int REQUEST_ASK_LOCATION = 2000;

    /**
     * Photo request codes run from 1001 to 1012, with gaps at 1002 and 1006.
     */
    public static final int RegisterSupplyInfoFragment_PHOTO = 1001;
    public static final int ChatRoomFragment_PHOTO = 1003; //ChatRoomFragment
    public static final int ChatRoomGroupFragment_PHOTO = 1004; //ChatRoomGroupFragment
    public static final int ChatRoomOrderFragment_PHOTO = 1005; //ChatRoomOrderFragment
    public static final int PersonalInfoFragment_PERSONAL = 1007;
    public static final int PersonalInfoFragment_WALL = 1008;
    public static final int FriendCuePostFragment_PHOTO = 1009;
    public static final int InviteFriendGroupFragment_PHOTO = 1010;
    public static final int ChatRoomGroupSettingActivity_PHOTO = 1011;
    public static final int PersonalInfoEditFragment_PHOTO = 1012;
    public static final int REQUEST_GROUP_SETTING_RESULT = 1103;

    public static final int Request_PERMISSION = 1101;
    public static final int Request_LOCATION_PERMISSION = 1102;
}
