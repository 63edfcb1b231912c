/*
 * Shows the passenger's saved order chats and opens the chat room for a tapped row. onCreateView
 * binds the list and its adapter, onActivityCreated requests up to 999 chat entries from
 * DataManager, and update filters each PassengerOrderChatListRes into getOrderList on the main
 * thread. While the fragment is resumed, it registers its name as DataManager's notify ID, and it
 * clears that ID on pause.
 */
package com.RenreTia.Ride.Fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.Adapter.ListCallCarSaveAdapter;
import com.RenreTia.Ride.DataType.PassengerOrderChatList.PassengerOrderChatListReq;
import com.RenreTia.Ride.DataType.PassengerOrderChatList.PassengerOrderChatListRes;
import com.RenreTia.Ride.DataType.PassengerOrderChatList.Result;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomSaveFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Observable;

public class CallCarSaveFragment extends ObserverFragment {
    /**
     * Holds the last response received and is written only inside the UI-thread block of update.
     */
    private PassengerOrderChatListRes orderListRes;

    //ui
    private View v;
    /**
     * Shared by the adapter and the click listener, so list positions map straight to its indices.
     */
    private ArrayList<Result> getOrderList = new ArrayList<>();
    private ListView listView;
    private ListCallCarSaveAdapter myArrayAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.list_layout, container, false);
        setActionBar();
        findView();
        ListCreate();
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.list_save));
        mActivity.setBack(true);
    }

    private void findView() {
        listView = v.findViewById(R.id.listView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        doPassengerOrderChatList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause resets the ID, so this value holds only while the screen is resumed.
        DataManager.getInstance().setNotifyID("CallCarSaveFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        DataManager.getInstance().setNotifyID("");
    }

    private void doPassengerOrderChatList() {
        PassengerOrderChatListReq passengerOrderChatListReq = new PassengerOrderChatListReq();
        // lastOrderID is left empty and the limit is set to 999, and this is the only list request
        // the fragment makes.
        passengerOrderChatListReq.lastOrderID = "";
        passengerOrderChatListReq.limit = 999;
        DataManager.getInstance().updatePassengerOrderChatListData(passengerOrderChatListReq);
    }

    private void ListCreate() {
        listView.setBackgroundColor(Color.parseColor("#F5E8D5"));
        myArrayAdapter = new ListCallCarSaveAdapter(mActivity, getOrderList);
        listView.setAdapter(myArrayAdapter);
        // Copies the order ID, chat room ID and unread count of the tapped row into the arguments
        // for ChatRoomSaveFragment.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Bundle bundle = new Bundle();
            bundle.putString("orderID", getOrderList.get(position).orderID);
            bundle.putString("chatRoomID", getOrderList.get(position).chatRoomID);
            bundle.putInt("unreadNum", getOrderList.get(position).unReadNum);
            switchToChatRoomSaveFragment(bundle);
        });
    }

    @Override
    public void update(Observable observable, Object event) {
        if (event instanceof PassengerOrderChatListRes) {
            // All of update runs on the UI thread, including storing the response, because
            // getOrderList backs the adapter.
            mActivity.runOnUiThread(() -> {
                orderListRes = (PassengerOrderChatListRes) event;
                // The loading dialog is dismissed for every response, even when the status is
                // non-zero.
                DialogManager.getInstance().cancelLoading();
                if (orderListRes.status == 0) {
                    getOrderList.clear();
                    // Entries whose driver.id is the empty string are dropped. For example, driver
                    // IDs "a", "", "b" give two rows, and the visibility check below uses that
                    // filtered count.
                    for (int i = 0; i < orderListRes.result.length; i++) {
                        if (!orderListRes.result[i].driver.id.equals("")) {
                            getOrderList.add(orderListRes.result[i]);
                        }
                    }
                    listView.setVisibility(getOrderList.size() > 0 ? View.VISIBLE : View.GONE);
                    myArrayAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void switchToChatRoomSaveFragment(Bundle bundle) {
        ChatRoomSaveFragment fragment = new ChatRoomSaveFragment();
        fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        // The arguments are enter, exit, pop-enter and pop-exit, so going back plays the
        // right-slide pair.
        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        // The tag and the back stack name are both "chatRoom" plus the chat room ID; for example,
        // ID 42 gives "chatRoom42".
        fragmentTransaction.replace(R.id.simple_fragment, fragment, "chatRoom" + bundle.getString("chatRoomID"));
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack("chatRoom" + bundle.getString("chatRoomID"));
        // Allowing state loss lets the switch go ahead after the activity has saved its state, but
        // the transaction is then dropped if the activity is recreated.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
