/*
 * Shows a searchable list of group and friend chat rooms that the user can tick, and reports each
 * tick or untick to the host activity through OnDataPass. When the activity is created, the
 * fragment sends a GetChatListReq with mode 0. update receives the GetChatListRes and, on the UI
 * thread, rebuilds chatRoomGroupListArray with the group rooms first and the friend rooms after
 * them, then creates a new adapter over it. A room set earlier through removeBlockRoom is left out
 * of the friend part. Typing in ed_name swaps the search icon, divider color and clear button, and
 * filters once the adapter exists.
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

import com.RenreTia.Ride.Adapter.ChatRoom.ChatRoomGroupListAdapter;
import com.RenreTia.Ride.DataType.ChatRoom.GetChatList.ChatList;
import com.RenreTia.Ride.DataType.ChatRoom.GetChatList.GetChatListReq;
import com.RenreTia.Ride.DataType.ChatRoom.GetChatList.GetChatListRes;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;

public class ChatRoomGroupTransferFragment extends ObserverFragment {

    private View v;

    private ImageView img_delete;
    private EditText ed_name;
    private ListView group_list;
    private LinearLayout divider;

    private Drawable image;

    private ChatRoomGroupListAdapter chatRoomGroupListAdapter;
    private ArrayList<ChatList> chatRoomGroupListArray = new ArrayList<>();

    /**
     * Cast from the host activity in onCreate and called on each item toggle.
     */
    private OnDataPass dataPasser;

    /**
     * data is the tapped row's chatRoomID; mode is 0 when the row became checked and 1 when it
     * became unchecked.
     */
    public interface OnDataPass {
        void onGroupDataPass(String data, int mode);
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

        findView();
        // findView must come first, because setListen attaches listeners to the views it finds.
        setListen();

        return v;
    }

    private void findView() {
        ed_name = v.findViewById(R.id.ed_name);
        img_delete = v.findViewById(R.id.img_delete);
        divider = v.findViewById(R.id.divider);

        group_list = v.findViewById(R.id.group_list);
    }

    private void initList() {
        // A new adapter is made on each successful response, over the same list that the click
        // handler indexes by position.
        chatRoomGroupListAdapter = new ChatRoomGroupListAdapter(mActivity, chatRoomGroupListArray);
        group_list.setAdapter(chatRoomGroupListAdapter);
    }

    private void setListen() {
        img_delete.setOnClickListener(view -> ed_name.setText(""));

        group_list.setOnItemClickListener((parent, view, position, id) -> {
            // Rows in this list use a CheckBox with the id cb_select.
            CheckBox cb = view.findViewById(R.id.cb_select);

            // The flipped CheckBox state is copied into the item's isCheck, so the adapter redraws
            // the row with it after the notify.
            cb.setChecked(!cb.isChecked());
            chatRoomGroupListArray.get(position).isCheck = cb.isChecked();
            chatRoomGroupListAdapter.notifyDataSetChanged();

            // Example: an unchecked group row at position 0 becomes checked, and its chatRoomID is
            // passed with mode 0; a second tap passes mode 1.
            if (chatRoomGroupListArray.get(position).isCheck)
                dataPasser.onGroupDataPass(chatRoomGroupListArray.get(position).chatRoomID, 0);
            else
                dataPasser.onGroupDataPass(chatRoomGroupListArray.get(position).chatRoomID, 1);
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The response to this request is handled in update.
        doGetChatList();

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

                // The text is lowercased with the default locale before it reaches the adapter's
                // filter; until the first response arrives, the adapter is null and filtering is
                // skipped.
                String text = ed_name.getText().toString().toLowerCase(Locale.getDefault());

                if (chatRoomGroupListAdapter != null)
                    chatRoomGroupListAdapter.filter(text);
            }
        });
    }

    private void doGetChatList() {
        GetChatListReq data = new GetChatListReq();
        data.mode = 0;
        DataManager.getInstance().updateGetChatListData(data);
    }

    @Override
    public void update(Observable o, Object data) {
        if (data instanceof GetChatListRes) {
            GetChatListRes getChatListRes = (GetChatListRes) data;
            // Only status 0 is handled; other statuses leave the list as it was.
            if (getChatListRes.status == 0) {
                mActivity.runOnUiThread(() -> {
                    // The list is cleared and refilled inside the UI-thread block, so it changes
                    // on the same thread that builds the adapter.
                    chatRoomGroupListArray.clear();
                    for (int i = 0; i < getChatListRes.results.group.length; i++) {
                        // Group entries are tagged with mode 5 and come first in the list; the
                        // friend entries added after them get mode 3.
                        getChatListRes.results.group[i].mode = 5;
                        chatRoomGroupListArray.add(getChatListRes.results.group[i]);
                    }
                    // Friend rooms, leaving out the room set by removeBlockRoom
                    for (int i = 0; i < getChatListRes.results.friend.length; i++) {
                        // Example: with roomID set to room A and friend rooms A and B, only B is
                        // added after the groups.
                        if (!getChatListRes.results.friend[i].chatRoomID.equals(roomID)) {
                            getChatListRes.results.friend[i].mode = 3;
                            chatRoomGroupListArray.add(getChatListRes.results.friend[i]);
                        }
                    }

                    initList();
                    chatRoomGroupListAdapter.notifyDataSetChanged();
                });
            }
        }
    }

    /**
     * Chat room to leave out of the friend part; removeBlockRoom must be called before the
     * response arrives for the exclusion to apply.
     */
    private String roomID = "";

    /**
     * Only stores the ID; the list is not rebuilt until the next GetChatListRes reaches update.
     */
    public void removeBlockRoom(String roomID) {
        this.roomID = roomID;
    }
}
