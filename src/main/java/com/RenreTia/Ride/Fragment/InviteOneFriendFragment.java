/*
 * Shows the friends who can be invited into one room and lets the user search them. The room comes
 * from the "roomType" and "ID" arguments. onActivityCreated asks DataManager for one of two friend
 * lists, chosen by roomType. The results come back through update as Observable notifications.
 * There they are copied into friends_list, bound to a new adapter, and shown either as the list or
 * as the not-found layout. The invite results handled in update redraw the rows on success, or
 * reload the list and show the first error message on failure.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.RenreTia.Ride.Adapter.ListInviteOneFriendAdapter;
import com.RenreTia.Ride.DataType.NewNotifyMessage.NewNotifyMessageRes;
import com.RenreTia.Ride.DataType.OrderUserInvite.OrderUserInviteRes;
import com.RenreTia.Ride.DataType.OrderUserInviteList.Friend;
import com.RenreTia.Ride.DataType.OrderUserInviteList.OrderUserInviteListReq;
import com.RenreTia.Ride.DataType.OrderUserInviteList.OrderUserInviteListRes;
import com.RenreTia.Ride.DataType.PassengerOrderChatInvite.PassengerOrderChatInviteRes;
import com.RenreTia.Ride.DataType.PassengerOrderChatInviteList.PassengerOrderChatInviteListReq;
import com.RenreTia.Ride.DataType.PassengerOrderChatInviteList.PassengerOrderChatInviteListRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

public class InviteOneFriendFragment extends ObserverFragment {
	private EditText userEdit;
	private View v;
	private LinearLayout invite_btn, list_not_found_layout;
	/**
	 * Stays 1 when no arguments are given or the key is absent. The value 1 selects the order
	 * invite list, and any other value selects the chat invite list.
	 */
	private int roomType = 1;
	/**
	 * Holds an order ID or a chat room ID, depending on roomType. It is "" when arguments exist
	 * without "ID", and null when there are no arguments at all.
	 */
	private String roomID;
	/**
	 * The adapter shares this list, so each response clears it and refills it in place instead of
	 * replacing it.
	 */
	private ArrayList<Friend> friends_list = new ArrayList<>();
	private ListInviteOneFriendAdapter myArrayAdapter;
	private ListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getArguments() != null){
			roomType = getArguments().getInt("roomType", 1);
			roomID = getArguments().getString("ID", "");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_invite_one_friend, container, false);
		
		setActionBar();
		
		findView();
		
		// The invite button stays hidden; nothing in this class makes it visible again.
		invite_btn.setVisibility(View.GONE);
		
		//////////////////////    search text change event /////////////////////////
		userEdit.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = userEdit.getText().toString();

                // The adapter is created only after the first list response, so typing before that
                // response arrives is not filtered.
                if(myArrayAdapter != null){
                    myArrayAdapter.filter(text);
                }
            }
        });
		
		return v;
	}
	
	private void setActionBar(){
		mActivity.setTitle(getString(R.string.invite));
		mActivity.setBack(true);
	}
	
	private void findView() {
		userEdit = (EditText)v.findViewById(R.id.userEdit);
		list_not_found_layout = (LinearLayout)v.findViewById(R.id.list_not_found_layout);
		listView = (ListView)v.findViewById(R.id.list);
		invite_btn = (LinearLayout)v.findViewById(R.id.invite_btn);
	}
	
	/**
	 * Runs after every successful list response, so each response replaces the adapter with a new
	 * one built on the same friends_list.
	 */
	private void initList(){
		myArrayAdapter = new ListInviteOneFriendAdapter(mActivity, friends_list, roomType, roomID);

        listView.setTextFilterEnabled(true);
        listView.setSelector(R.drawable.list_item_selector);
        listView.setAdapter(myArrayAdapter);
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Every one of the four response types handled in update cancels this loading dialog,
		// whatever its status. A NewNotifyMessageRes does not cancel it.
		DialogManager.getInstance().showLoading(mActivity);
		if(roomType == 1){
			doOrderUserInviteList();
		}else{
			doPassengerOrderChatInviteList();
		}
	}
	
	/**
	 * True shows the list and hides the not-found layout; false does the reverse.
	 */
	private void showFriendList(boolean flag){
		if(flag){
			listView.setVisibility(View.VISIBLE);
			list_not_found_layout.setVisibility(View.GONE);
		}else{
			listView.setVisibility(View.GONE);
			list_not_found_layout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 取得 鼓勵好友列表
	 */
	private void doOrderUserInviteList(){
		OrderUserInviteListReq orderUserInviteListReq = new OrderUserInviteListReq();
		orderUserInviteListReq.orderID = roomID;
		
		DataManager.getInstance().updateOrderUserInviteListData(orderUserInviteListReq);
	}
	
	/**
	 * 取得 票選好友列表
	 */
	private void doPassengerOrderChatInviteList(){
		PassengerOrderChatInviteListReq passengerOrderChatInviteListReq = new PassengerOrderChatInviteListReq();
		passengerOrderChatInviteListReq.chatRoomID = roomID;
		
		DataManager.getInstance().updatePassengerOrderChatInviteListData(passengerOrderChatInviteListReq);
	}
	
	/**
	 * Each branch that touches views or the adapter posts its work with runOnUiThread. The
	 * NewNotifyMessageRes branch only sends a request, so it runs directly.
	 */
	@Override
    public void update(Observable object, final Object data) {
        if (data instanceof OrderUserInviteRes) {
			mActivity.runOnUiThread(() -> {
				DialogManager.getInstance().cancelLoading();
				OrderUserInviteRes orderUserInviteRes = (OrderUserInviteRes)data;
				// Status 0 means the invite went through, so the rows are redrawn. Any other
				// status reloads the list so it matches the server again, then shows the first
				// error message.
				if(orderUserInviteRes.status == 0){
					myArrayAdapter.notifyDataSetChanged();
					Toast.makeText(mActivity, getString(R.string.invite_success), Toast.LENGTH_SHORT).show();
				}else{
					doOrderUserInviteList();
					Toast.makeText(mActivity, orderUserInviteRes.errMsgs[0], Toast.LENGTH_SHORT).show();
				}
			});
        }else if (data instanceof PassengerOrderChatInviteRes) {
			mActivity.runOnUiThread(() -> {
				DialogManager.getInstance().cancelLoading();
				PassengerOrderChatInviteRes passengerOrderChatInviteRes = (PassengerOrderChatInviteRes)data;
				if(passengerOrderChatInviteRes.status == 0){
					myArrayAdapter.notifyDataSetChanged();
				}else{
					doPassengerOrderChatInviteList();
					Toast.makeText(mActivity, passengerOrderChatInviteRes.errMsgs[0], Toast.LENGTH_SHORT).show();
				}
			});
        }else if (data instanceof OrderUserInviteListRes) {
			mActivity.runOnUiThread(() -> {
				DialogManager.getInstance().cancelLoading();
				OrderUserInviteListRes orderUserInviteListRes = (OrderUserInviteListRes)data;
				if(orderUserInviteListRes.status == 0){
					friends_list.clear();
					// Copies the response's friend array into the shared list, which then holds
					// exactly the entries from this response.
					Collections.addAll(friends_list,orderUserInviteListRes.results.friend);
					
					initList();
					
					// An empty result shows the not-found layout instead of an empty list.
					showFriendList(friends_list.size() != 0);
				}
			});
        }else if (data instanceof PassengerOrderChatInviteListRes) {
			mActivity.runOnUiThread(() -> {
				DialogManager.getInstance().cancelLoading();
				PassengerOrderChatInviteListRes passengerOrderChatInviteListRes = (PassengerOrderChatInviteListRes)data;
				if(passengerOrderChatInviteListRes.status == 0){
					friends_list.clear();
					// Each chat invite entry is mapped into a Friend with the same four fields.
					// This lets one adapter type show both kinds of list.
					for(int i=0;i<passengerOrderChatInviteListRes.result.length;i++){
						Friend friend = new Friend();
						friend.name = passengerOrderChatInviteListRes.result[i].userName;
						friend.id = passengerOrderChatInviteListRes.result[i].userID;
						friend.photo = passengerOrderChatInviteListRes.result[i].userPhoto;
						friend.userStatus = passengerOrderChatInviteListRes.result[i].userStatus;
						friends_list.add(friend);
					}
					
					initList();
					
					showFriendList(friends_list.size() != 0);
				}
			});
        }else if (data instanceof NewNotifyMessageRes) {
			// Only this mode triggers a reload, and only for roomType 1; chat rooms ignore it.
			if(((NewNotifyMessageRes) data).mode == 2318){
				if(roomType == 1){
					doOrderUserInviteList();
				}
			}
		}
    }
	
	@Override
	public void onStop() {
		super.onStop();

		// Hides the soft keyboard opened for the search box so it does not stay up after the
		// screen stops.
		mActivity.hideKeyboard();
	}
	
}
