/*
 * Invite-friend list response holding friend entries and the list total.
 */
package com.RenreTia.Ride.DataType.OrderUserInviteList;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderUserInviteListRes extends BaseRespond {

	/** 回傳結果 **/
	public Results results;
	
	/**
	 * Inner and non-static, so each instance needs an enclosing OrderUserInviteListRes.
	 */
	public class Results{

		/** 被邀請用戶的訊息 **/
		public Friend[] friend;

		/** 邀請列表總數 **/
		public int total;
	
	}
}
