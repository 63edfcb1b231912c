/*
 * Shows a searchable list of friend chat rooms that the user can tick, and reports each tick or
 * untick to the host activity through OnDataPass. When the activity is created, the fragment sends
 * a friend-list request to DataManager. update later receives the SocialListFriendRes, refills
 * chatRoomFriendListArray, and then builds an adapter over that list on the UI thread. Typing in
 * ed_name swaps the search icon, the divider color and the clear button, and filters through the
 * adapter once it exists. Each row's tick state is kept both in its CheckBox and in the checkbox
 * field of the matching Result_client.
 */
package com.RenreTia.Ride.Fragment.ChatRoom;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.RenreTia.Ride.Adapter.ListMessageFriendAdapter;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.Result_client;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.SocialListFriendReq;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.SocialListFriendRes;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Observable;

public class ChatRoomFriendTransferFragment extends ObserverFragment {

    private View v;

    private ImageView img_delete;
    private EditText ed_name;
    private ListView friend_list;
    private LinearLayout divider;

    private Drawable image;

    private ListMessageFriendAdapter chatRoomFriendListAdapter;
    private ArrayList<Result_client> chatRoomFriendListArray = new ArrayList<>();

    /**
     * Cast from the host activity in onCreate; the item click handler calls it on every toggle.
     */
    private OnDataPass dataPasser;

    /**
     * data is the chatRoomID of the tapped row; mode is 0 when the row became checked and 1 when
     * it became unchecked.
     */
    public interface OnDataPass {
        void onFriendDataPass(String data, int mode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If the host activity does not implement OnDataPass, the cast throws, the exception
            // is caught, and dataPasser keeps its default null.
            dataPasser = (OnDataPass) mActivity;
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_chatroom_transfer, container, false);

        // findView must run before setListen, because setListen attaches listeners to the views
        // that findView looks up.
        findView();
        setListen();

        return v;
    }

    private void findView() {
        ed_name = v.findViewById(R.id.ed_name);
        img_delete = v.findViewById(R.id.img_delete);
        divider = v.findViewById(R.id.divider);

        friend_list = v.findViewById(R.id.group_list);
    }

    private void initList() {
        // Mode 1 is passed to the shared adapter, which is built over the same list that the click
        // handler indexes by position; a new adapter is created on each successful response.
        chatRoomFriendListAdapter = new ListMessageFriendAdapter(mActivity, chatRoomFriendListArray, 1);
        friend_list.setAdapter(chatRoomFriendListAdapter);
    }

    private void setListen() {
        // Clearing the text triggers the TextWatcher below, which hides this button and restores
        // the search icon.
        img_delete.setOnClickListener(view -> ed_name.setText(""));

        friend_list.setOnItemClickListener((parent, view, position, id) -> {
            CheckBox cb = view.findViewById(R.id.checkBox);

            // The row's CheckBox is flipped by hand, and its new state is then copied into the
            // item so the adapter redraws the row from item state.
            cb.setChecked(!cb.isChecked());
            chatRoomFriendListArray.get(position).checkbox = cb.isChecked();
            chatRoomFriendListAdapter.notifyDataSetChanged();

            // Example: tapping an unchecked row sets checkbox to true and passes that room's
            // chatRoomID with mode 0; tapping it again passes mode 1.
            if (chatRoomFriendListArray.get(position).checkbox)
                dataPasser.onFriendDataPass(chatRoomFriendListArray.get(position).chatRoomID, 0);
            else
                dataPasser.onFriendDataPass(chatRoomFriendListArray.get(position).chatRoomID, 1);
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The request is sent before the TextWatcher is attached; its response is handled in
        // update.
        doSocialListFriend();

        image = getResources().getDrawable(R.drawable.ic_search_black);
        // setCompoundDrawables only draws within bounds that are already set, so the bounds are
        // set here with the intrinsic height used as both width and height.
        image.setBounds(0, 0, image.getIntrinsicHeight(), image.getIntrinsicHeight());

        ed_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text removes the search icon and turns the divider red; an empty field
                // restores the icon and the default divider color.
                if (s.length() > 0) {
                    ed_name.setCompoundDrawables(null, null, null, null);
                    divider.setBackgroundColor(Color.RED);
                } else {
                    ed_name.setCompoundDrawables(image, null, null, null);
                    divider.setBackgroundColor(Color.parseColor("#FFAAAAAA"));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0)
                    img_delete.setVisibility(View.VISIBLE);
                else
                    img_delete.setVisibility(View.GONE);

                // The text is lowercased before filtering. The adapter is only set after the first
                // response, so typing before that skips the filter.
                String text = ed_name.getText().toString().toLowerCase(Locale.getDefault());

                if (chatRoomFriendListAdapter != null)
                    chatRoomFriendListAdapter.filter(text);
            }
        });
    }

    private void doSocialListFriend() {
        SocialListFriendReq data = new SocialListFriendReq();
        // Asks for the friend list with limit set to 100 and an empty lastChatRoomID.
        data.lastChatRoomID = "";
        data.limit = 100;
        DataManager.getInstance().updateSocialListFriendData(data);
    }

    @Override
    public void update(Observable o, Object data) {
        if (data instanceof SocialListFriendRes) {
            SocialListFriendRes result = (SocialListFriendRes) data;
            // Only status 0 is handled; any other status leaves the current list and adapter
            // untouched.
            if (result.status == 0) {
                chatRoomFriendListArray.clear();
                // The list is replaced on the thread that calls update, while the adapter is built
                // on the UI thread below.
                Collections.addAll(chatRoomFriendListArray, result.result);

                mActivity.runOnUiThread(() -> {
                    initList();
                    chatRoomFriendListAdapter.notifyDataSetChanged();
                });
            }
        }
    }
}
