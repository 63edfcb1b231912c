package com.RenreTia.Ride.DataType.OrderUserInviteList;

/**
 * Candidate friend who can be invited to join an order.
 */
public class Friend {

	/** 被邀請用戶的id */
	public String id;

	/** 被邀請用戶的姓名 */
	public String name;

	/** 被邀請用戶的照片 */
	public String photo;

	/** 互動次數*/
	public int times;

	/** 自己的好友列表使用者狀態 0:無關係 1:好友 */
	public int userStatus;

}
