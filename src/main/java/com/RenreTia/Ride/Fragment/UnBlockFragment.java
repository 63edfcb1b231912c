/*
 * Lists the users on the block list and lets the user unblock the ones they tick. onCreate shows a
 * loading dialog, and onActivityCreated attaches an adapter over getFriendChatRoomList before
 * requesting the social list with mode 3. When the SocialListRes arrives, update cancels the
 * loading dialog, converts each blocked entry into a Result_client, and shows either the list or a
 * not-found message. The unblock button collects the ticked userIDs into a UserUnblockReq. A
 * successful UserUnblockRes closes the activity, while a failed one shows a toast.
 */
package com.RenreTia.Ride.Fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.RenreTia.Ride.Adapter.ListMessageFriendAdapter;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.Result_client;
import com.RenreTia.Ride.DataType.SocialList.SocialListReq;
import com.RenreTia.Ride.DataType.SocialList.SocialListRes;
import com.RenreTia.Ride.DataType.UserUnblock.UserUnblockReq;
import com.RenreTia.Ride.DataType.UserUnblock.UserUnblockRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Observable;

public class UnBlockFragment extends ObserverFragment {

    private ListView listView;

    private View v;

    private ListMessageFriendAdapter myArrayAdapter;

    /**
     * Last SocialListRes received; both the unblock button handler and changeClass read its block
     * array.
     */
    private SocialListRes socialListRes;

    /**
     * Backing list for the adapter, rebuilt from socialListRes.list.block; each item's checkbox
     * field records whether it is ticked.
     */
    private ArrayList<Result_client> getFriendChatRoomList = new ArrayList<>();

    private LinearLayout invite_btn, unblock_btn, list_not_found_layout;

    private TextView list_notfound_txv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown before any view exists; it is cancelled in update when either response type
        // arrives.
        DialogManager.getInstance().showLoading(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_invite_one_friend, container, false);

        setActionBar();

        findView();

        LinearLayout search_bar = v.findViewById(R.id.Search_bar);
        // The shared layout's search bar and invite button are hidden, so only the unblock button
        // is offered.
        search_bar.setVisibility(View.GONE);

        invite_btn.setVisibility(View.GONE);
        unblock_btn.setVisibility(View.VISIBLE);

        unblock_btn.setOnClickListener(view -> {
            ArrayList<String> userIDList = new ArrayList<>();

            // The IDs are collected in list order. Example: with three blocked users where the
            // first and third are ticked, userIDList holds those two userIDs in that order.
            for (int i = 0; i < getFriendChatRoomList.size(); i++)
                if (getFriendChatRoomList.get(i).checkbox)
                    userIDList.add(getFriendChatRoomList.get(i).userID);

            // socialListRes stays null until the first SocialListRes arrives, so a tap before then
            // returns here without sending a request.
            if (socialListRes == null || socialListRes.list == null || socialListRes.list.block.length == 0) return;

            // An empty selection shows a toast and sends nothing; otherwise a loading dialog
            // covers the request until UserUnblockRes arrives.
            if (userIDList.size() == 0)
                Toast.makeText(mActivity, getString(R.string.no_select), Toast.LENGTH_SHORT).show();
            else {
                DialogManager.getInstance().showLoading(mActivity);
                doUserUnblock(userIDList);
            }
        });

        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.block_list));
        mActivity.setBack(true);

    }

    private void findView() {
        listView = v.findViewById(R.id.list);
        list_not_found_layout = v.findViewById(R.id.list_not_found_layout);
        invite_btn = v.findViewById(R.id.invite_btn);
        unblock_btn = v.findViewById(R.id.unblock_btn);
        list_notfound_txv = v.findViewById(R.id.list_notfound_txv);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListCreate();

        doGetSocialList();
    }

    private void ListCreate() {
        // Mode 2 is passed to the shared adapter; the adapter is attached before the request is
        // sent, so the refill in update only has to notify it.
        myArrayAdapter = new ListMessageFriendAdapter(mActivity, getFriendChatRoomList, 2);

        listView = v.findViewById(R.id.list);
        listView.setSelector(R.drawable.list_item_selector);
        listView.setAdapter(myArrayAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            CheckBox cb = view.findViewById(R.id.checkBox);

            // The row's CheckBox is flipped by hand and copied into the item, so that both redraws
            // and the unblock button handler see the new state.
            cb.setChecked(!cb.isChecked());
            getFriendChatRoomList.get(position).checkbox = cb.isChecked();
            myArrayAdapter.notifyDataSetChanged();
        });
    }

    private void doGetSocialList() {
        try {
            SocialListReq data = new SocialListReq();
            // Mode 3 with empty facebookIDs and phones arrays; the reply is read in update as a
            // SocialListRes whose list.block holds the blocked users.
            data.mode = 3;
            data.facebookIDs = new String[0];
            data.phones = new String[0];
            DataManager.getInstance().updateSocialListData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void doUserUnblock(ArrayList<String> userIDList) {
        try {
            UserUnblockReq data = new UserUnblockReq();
            // targetID is sized to the selection and filled in the same order as userIDList.
            data.targetID = new String[userIDList.size()];
            for (int i = 0; i < userIDList.size(); i++) {
                String userID = userIDList.get(i);
                data.targetID[i] = userID;
            }
            DataManager.getInstance().updateUserUnblockData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable o, Object data) {
        if (data instanceof UserUnblockRes) {
            mActivity.runOnUiThread(() -> {
                // The loading dialog is cancelled whatever the status.
                DialogManager.getInstance().cancelLoading();
                UserUnblockRes result = (UserUnblockRes) data;
                if (result.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.unblocking_success), Toast.LENGTH_SHORT).show();
                    // On success the whole host activity closes rather than refreshing the list.
                    mActivity.finish();
                } else
                    Toast.makeText(mActivity, getString(R.string.unblocking_fail), Toast.LENGTH_SHORT).show();
            });
        } else if (data instanceof SocialListRes) {
            // The field is set on the calling thread, before the list is rebuilt on the UI thread.
            socialListRes = (SocialListRes) data;
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                if (socialListRes.status == 0) {
                    getFriendChatRoomList.clear();
                    // Each blocked entry is converted by index through changeClass, and the
                    // adapter is notified once after the loop.
                    for (int i = 0; i < socialListRes.list.block.length; i++)
                        getFriendChatRoomList.add(changeClass(i));

                    myArrayAdapter.notifyDataSetChanged();

                    // The list is shown first, then swapped for the not-found layout if there are
                    // no blocked users.
                    list_not_found_layout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);


                    if (socialListRes.list.block.length == 0) {
                        list_not_found_layout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        list_notfound_txv.setText(getString(R.string.block_no_result));
                        // The button stays clickable when the list is empty, but its handler
                        // returns early because the block array has length 0.
                        unblock_btn.setBackgroundColor(Color.parseColor("#a2a2a1"));
                    }
                }
            });
        }
    }

    /**
     * Copies userID, userName and userPhoto of block[num] into a new Result_client so the friend
     * adapter can show it; num must be a valid index into socialListRes.list.block.
     */
    private Result_client changeClass(int num) {

        Result_client getFriendChatRoom = new Result_client();

        getFriendChatRoom.userID = socialListRes.list.block[num].userID;
        getFriendChatRoom.userName = socialListRes.list.block[num].userName;
        getFriendChatRoom.userPhoto = socialListRes.list.block[num].userPhoto;

        return getFriendChatRoom;
    }
}
