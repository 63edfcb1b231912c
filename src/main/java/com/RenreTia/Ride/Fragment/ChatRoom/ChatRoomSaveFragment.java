/*
 * Runs a guardian chat room tied to one order. On start it requests order detail, room detail and
 * message history through the DataManager singleton; each reply arrives asynchronously in
 * update(), which moves UI work onto the main thread. Outgoing messages appear at once with a
 * millisecond-time hash and stay in sentMessageList until the send reply names that hash, so
 * pending items survive every reload. Touching near the top pages older history (mode 2),
 * notifications and edits refresh the list (mode 1), and a full load (mode 0) also places an
 * unread divider. A bottom panel and a search panel add room info, driver profile, help and
 * location messages, member calls and jumps to search hits.
 */
package com.RenreTia.Ride.Fragment.ChatRoom;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.RenreTia.Ride.Activity.CallingActivity;
import com.RenreTia.Ride.Activity.DetailMapActivity;
import com.RenreTia.Ride.Adapter.ChatRoom.ChatRoomMessageAdapter;
import com.RenreTia.Ride.Adapter.ChatRoom.MessageSearchAdapter;
import com.RenreTia.Ride.Adapter.ListMessageFriendAdapter;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomDelete_Hidden_MessageWithdraw.ChatRoomDeleteReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomDelete_Hidden_MessageWithdraw.ChatRoomDeleteRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomDelete_Hidden_MessageWithdraw.ChatRoomMessageWithdrawRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.ChatRoomMsgSearchReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.ChatRoomMsgSearchRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.ChatroomDetailReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.ChatroomDetailRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.Member;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.ChatroomMessageReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.ChatroomMessageRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.ChatroomMessageSendReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.ChatroomMessageSendRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.Message;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.Range;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTarget.ChatroomTargetReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTarget.ChatroomTargetRes;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.Result_client;
import com.RenreTia.Ride.DataType.NewNotifyMessage.NewNotifyMessageRes;
import com.RenreTia.Ride.DataType.OrderDetail.OrderDetailReq;
import com.RenreTia.Ride.DataType.OrderDetail.OrderDetailRes;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.Fragment.DriverProfileFragment;
import com.RenreTia.Ride.Fragment.InviteOneFriendFragment;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Fragment.PersonalInfoFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.listView.SizeChangeListView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replies to every DataManager request made here come back through the overridden
 * update(Observable, Object), not as return values, so each do* method only builds and submits a
 * request.
 */
public class ChatRoomSaveFragment extends ObserverFragment {

    private ConstraintLayout cl_windows, cl_messageSearch;
    private ImageView img_searchBar, img_invite, img_delete, img_search, img_function, img_scrollToBottom;
    private LinearLayout ll_upper, ll_lower, ll_roomInfo, ll_driverInfo, ll_helpMessage, ll_requestLocation, ll_member;
    private TextView tv_newMessage, tv_searchTotal, tv_noResult;
    private View rootView, view_block;
    private SizeChangeListView lv_message;
    private ListView lv_search;
    private EditText ed_message, ed_keyword;
    private Button btn_send;
    private ClipboardManager cbMgr;

    /**
     * Filled from the fragment arguments in onCreate; chatRoomID and orderID also filter replies
     * in update() so data for another room or order is ignored.
     */
    private String chatRoomID, orderID, lastReadHash;
    /**
     * Number of messages shown below the unread divider; for full loads it is added to the page
     * size, and it is recomputed from lastReadHash whenever a full load arrives.
     */
    private int unreadNum;
    /**
     * Chat rows in display order: index 0 is the oldest loaded message, older pages are inserted
     * at the front, pending local sends sit at the end, and one type 200 row may be inserted as
     * the unread divider.
     */
    private ArrayList<Message> messageList = new ArrayList<>();
    /**
     * Locally sent messages not yet confirmed, keyed by their temporary hash; after each reload
     * their values are appended to messageList again, and entries are removed on a successful send
     * reply, on resend or on local delete.
     */
    private HashMap<String, Message> sentMessageList = new HashMap<>();
    /**
     * Results of the server keyword search, shown by messageSearchAdapter; this Message type is
     * the search one, distinct from the chat Message imported above.
     */
    private ArrayList<com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.Message> searchList = new ArrayList<>();
    private ChatRoomMessageAdapter chatRoomMessageAdapter;
    private MessageSearchAdapter messageSearchAdapter;
    private OrderDetailRes orderDetailRes;
    private ChatroomDetailRes chatroomDetailRes;
    private ChatroomTargetRes chatroomTargetRes;

    /**
     * firstPosition and topVisible capture the first visible row and its pixel offset so a
     * prepended page can keep the view still; unreadMarkIndex is where the divider row sits in
     * messageList.
     */
    private int firstPosition = -1, topVisible, unreadMarkIndex;
    /**
     * isLoadMore lets only one older-page request be in flight; isPlus tells the function button
     * whether its next tap opens the panel; isFirst skips the refresh on the first onStart;
     * isSearch marks a search hit that is not yet loaded.
     */
    private boolean isLoadMore = false, immOpen = false, isBack = false, isWindowsClose = false, isPlus = true, isAppKilledEnter = false, isVideo = false
            , isInvite = false, isPassenger = false, isFirst = true, isSearch = false;
    /**
     * Last permission set asked for by the call dialog, kept so the phone and video paths share
     * one request code.
     */
    private String[] permissions;

    /**
     * Back handling: closes the bottom panel first (unless back came from the action bar arrow,
     * which sets isBack), then the search panel, returning false while something was closed and
     * true when nothing is left to close.
     */
    public boolean isWindowsClose() {
        if (!isBack && cl_windows.getVisibility() == View.VISIBLE) {
            showWindows(false);
            return false;
        }
        // Closing search restores the action bar buttons; the invite button comes back only for
        // passengers, matching what the order detail reply set.
        if (cl_messageSearch.getVisibility() == View.VISIBLE) {
            mActivity.hideKeyboard();
            ed_message.requestFocus();
            img_searchBar.setVisibility(View.VISIBLE);
            if (isPassenger) {
                img_invite.setVisibility(View.VISIBLE);
            }
            cl_messageSearch.setVisibility(View.GONE);
            isBack = false;
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as after a cancelled request, is ignored so no toast or call is
        // started.
        if(grantResults.length < 1){
            return;
        }
        if (requestCode == Reference.Request_PERMISSION) {
            // One denied permission is enough to refuse; only when all are granted does the call
            // start, using the target and isVideo chosen in the call dialog.
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mActivity, getString(R.string.cannot_use_this_function), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            changeToCallingActivity();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.chatRoomID = getArguments().getString("chatRoomID");
            this.orderID = getArguments().getString("orderID");
            this.isAppKilledEnter = getArguments().getBoolean("isAppKilledEnter", false);
            this.lastReadHash = getArguments().getString("lastReadHash", "");
            this.unreadNum = getArguments().getInt("unreadNum", 0);
        }
        cbMgr = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_chatroom_save, container, false);

        setActionBar();

        findView();

        return this.rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Refreshes the location held by DataManager, which AutoFindMyPosition later reads for the
        // help message.
        DataManager.getInstance().updateLocation();

        // initList must come before setListen, because setListen attaches a listener to
        // chatRoomMessageAdapter, which initList creates.
        initList();

        setListen();

        doOrderDetail();

        doChatRoomDetail(chatRoomID);

        // Mode 0 with an empty hash loads the latest page; doChatRoomMessage also forces mode 0
        // while messageList is empty.
        doChatRoomMessage(0, true, "");

        // Sizes the panel to a third of the screen height and each row to a sixth; with 1920 px of
        // height the panel is 640 px and each row 320 px.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = cl_windows.getLayoutParams();
        params.height = dm.heightPixels / 3;
        ll_upper.getLayoutParams().height = dm.heightPixels / 6;
        ll_lower.getLayoutParams().height = dm.heightPixels / 6;
        ll_roomInfo.getLayoutParams().height = dm.heightPixels / 6;
        ll_driverInfo.getLayoutParams().height = dm.heightPixels / 6;
        ll_helpMessage.getLayoutParams().height = dm.heightPixels / 6;
        ll_requestLocation.getLayoutParams().height = dm.heightPixels / 6;
        ll_member.getLayoutParams().height = dm.heightPixels / 6;
        cl_windows.setLayoutParams(params);
    }

    @Override
    public void onStart() {
        super.onStart();

        DataManager.getInstance().setNotifyID(chatRoomID);

        mActivity.hideKeyboard();

        if (!this.isFirst) {
            // Mode 1 reloads from the oldest loaded message's hash with no limit, so the list
            // returning from another screen keeps its older pages.
            doChatRoomMessage(1, true, "");
        } else {
            this.isFirst = false;
        }
    }

    /**
     * Builds the action bar: a back arrow that flags isBack, a search button that swaps the bar
     * for the search panel, and an invite button that stays hidden until the order detail shows
     * the user is a passenger.
     */
    private void setActionBar() {
        mActivity.setTitle(getString(R.string.chat_room_guard));

        mActivity.setBack(true).setOnClickListener(v -> {
            // Setting isBack before onBackPressed makes isWindowsClose skip the panel check for
            // this press.
            isBack = true;
            mActivity.onBackPressed();
        });

        img_searchBar = mActivity.setButton(1, R.drawable.ic_search_message);
        img_searchBar.setOnClickListener(v -> {
            showWindows(false);
            ed_keyword.requestFocus();
            mActivity.showKeyboard(ed_keyword);
            img_searchBar.setVisibility(View.GONE);
            img_invite.setVisibility(View.GONE);
            cl_messageSearch.setVisibility(View.VISIBLE);
        });

        // Resetting isPlus keeps the function button state consistent when returning from the
        // invite screen; roomType 2 matches the type used by this fragment's room requests.
        img_invite = mActivity.setButton(2, R.drawable.aty_join_white);
        img_invite.setVisibility(View.GONE);
        img_invite.setOnClickListener(v -> {
            isPlus = true;
            Bundle bundle = new Bundle();
            bundle.putInt("roomType", 2);
            bundle.putString("ID", chatRoomID);
            mActivity.switchTo(new InviteOneFriendFragment(), bundle);
        });
    }

    private void findView() {
        this.view_block = this.rootView.findViewById(R.id.view_block);
        this.lv_message = (SizeChangeListView) rootView.findViewById(R.id.lv_message);
        this.lv_search = rootView.findViewById(R.id.lv_search);
        this.tv_newMessage = rootView.findViewById(R.id.tv_newMessage);
        this.tv_searchTotal = rootView.findViewById(R.id.tv_searchTotal);
        this.tv_noResult = rootView.findViewById(R.id.tv_noResult);
        this.ed_message = (EditText) this.rootView.findViewById(R.id.ed_message);
        this.ed_keyword = rootView.findViewById(R.id.ed_keyword);
        this.img_function = (ImageView) this.rootView.findViewById(R.id.img_function);
        this.img_scrollToBottom = rootView.findViewById(R.id.img_scrollToBottom);
        this.img_delete = rootView.findViewById(R.id.img_delete);
        this.img_search = rootView.findViewById(R.id.img_search);
        this.btn_send = (Button) this.rootView.findViewById(R.id.btn_send);
        this.cl_windows = (ConstraintLayout) this.rootView.findViewById(R.id.cl_windows);
        this.cl_messageSearch = rootView.findViewById(R.id.cl_messageSearch);
        this.ll_upper = (LinearLayout) this.rootView.findViewById(R.id.ll_upper);
        this.ll_lower = (LinearLayout) this.rootView.findViewById(R.id.ll_lower);
        this.ll_roomInfo = (LinearLayout) this.rootView.findViewById(R.id.ll_roomInfo);
        this.ll_driverInfo = (LinearLayout) this.rootView.findViewById(R.id.ll_driverInfo);
        this.ll_helpMessage = (LinearLayout) this.rootView.findViewById(R.id.ll_helpMessage);
        this.ll_requestLocation = (LinearLayout) this.rootView.findViewById(R.id.ll_requestLocation);
        this.ll_member = (LinearLayout) this.rootView.findViewById(R.id.ll_member);
    }

    /**
     * Both adapters hold the same list objects as the fields, so later edits to messageList and
     * searchList show after notifyDataSetChanged without handing over new lists.
     */
    private void initList() {
        this.chatRoomMessageAdapter = new ChatRoomMessageAdapter(mActivity, this.messageList, true);
        this.lv_message.setAdapter(this.chatRoomMessageAdapter);

        messageSearchAdapter = new MessageSearchAdapter(mActivity, searchList);
        lv_search.setAdapter(messageSearchAdapter);
    }

    private void setListen() {
        // An empty click listener makes the block view clickable, so while it is shown (rooms with
        // one member) taps stop at it instead of reaching views beneath.
        this.view_block.setOnClickListener(v -> {

        });

        // Each touch snapshots the scroll position; when the first visible row is among the first
        // five, history exists and no page is pending, it asks for the older page and clears
        // isLoadMore until the reply sets it again.
        this.lv_message.setOnTouchListener((v, event) -> {
            this.firstPosition = lv_message.getFirstVisiblePosition();
            if (this.lv_message.getChildAt(0) != null) {
                topVisible = lv_message.getChildAt(0).getTop();
            } else {
                topVisible = 0;
            }

            if (this.firstPosition < 5 && this.messageList.size() != 0 && this.isLoadMore) {
                this.isLoadMore = false;

                doChatRoomMessage(2, true, "");
            }

            // Returning false leaves the touch to the list, so scrolling still works.
            return false;
        });

        this.lv_message.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Near the bottom the new-message banner and scroll button are hidden; otherwise
                // the scroll button is shown through post, unless the banner is already showing.
                if (lv_message.getLastVisiblePosition() > (chatRoomMessageAdapter.getCount() - 1)) {
                    tv_newMessage.setVisibility(View.GONE);
                    img_scrollToBottom.setVisibility(View.GONE);
                } else if (tv_newMessage.getVisibility() != View.VISIBLE) {
                    img_scrollToBottom.post(() -> img_scrollToBottom.setVisibility(View.VISIBLE));
                }
            }
        });

        // On a resize, such as the keyboard opening, a list that was at its last row is pinned to
        // the end again; immOpen is then set from the height value and the panel-closed flag and
        // read by the message menu.
        this.lv_message.setOnResizeListener((w, h) -> {
            if (this.lv_message.getLastVisiblePosition() >= (this.lv_message.getAdapter().getCount() - 1)) {
                this.lv_message.setSelection(this.lv_message.getAdapter().getCount());
            }
            this.immOpen = h > -120 && this.isWindowsClose;
        });

        this.img_function.setOnClickListener(v -> {
            // Opening hides the keyboard and shows the panel 100 ms after the hide call; the other
            // branch closes the panel (which resets isPlus and the icon) and brings the keyboard
            // back.
            if (this.isPlus) {
                this.isPlus = false;
                this.img_function.setImageResource(R.drawable.btn_chatroom_keyboard);
                mActivity.hideKeyboard();
                new Handler().postDelayed(() -> showWindows(true), 100);
            } else {
                showWindows(false);
                mActivity.showKeyboard(this.ed_message);
            }
        });

        this.btn_send.setOnClickListener(v -> {
            // Only an empty input is skipped; text of spaces is still sent. The current time in
            // milliseconds becomes the temporary hash that the send reply later uses to clear the
            // pending entry.
            if (this.ed_message.getText().length() != 0) {
                Message sendMessage = new Message();
                sendMessage.sendID = DataManager.getInstance().getSP().getUserID();
                sendMessage.content.type = 1;
                sendMessage.content.asset.txt = ed_message.getText().toString();
                sendMessage.hash = String.valueOf(System.currentTimeMillis());
                // The message is added to both lists before the request so it shows immediately;
                // doChatRoomMessageSend then refreshes the adapter, clears the input and scrolls
                // to the end.
                messageList.add(sendMessage);
                sentMessageList.put(sendMessage.hash, sendMessage);
                doChatRoomMessageSend(1,
                        new String[]{ed_message.getText().toString()}, sendMessage.hash);
            }
        });

        tv_newMessage.setOnClickListener(v -> {
            // smoothScrollBy(0, 0) stops a fling in progress, so the following setSelection to the
            // adapter count lands at the end.
            lv_message.smoothScrollBy(0, 0);
            lv_message.setSelection(chatRoomMessageAdapter.getCount());
        });

        img_scrollToBottom.setOnClickListener(v -> {
            tv_newMessage.performClick();
        });

        ll_member.setOnClickListener(v -> {
            // The member list needs the room detail reply; before it arrives the tap does nothing.
            if (chatroomDetailRes != null) {
                showMemberList();
            }
        });

        this.ll_roomInfo.setOnClickListener(v -> {
            showRoomDialog();
        });

        // After confirmation it refreshes and reads the location; with no fix it asks for location
        // access, otherwise it sends a type 3 message whose text embeds "<lat,lng>" and whose
        // asset array is text, latitude, longitude, the same order resendMessage rebuilds.
        this.ll_helpMessage.setOnClickListener(v -> {
            DialogManager.getInstance().showMessage(mActivity, getString(R.string.help_send_msg)
                    , true).setOnClickListener(v1 -> {
                DataManager.getInstance().updateLocation();
                LatLng latLng = AutoFindMyPosition();
                if (latLng == null) {
                    DialogManager.getInstance().askLocation(mActivity);
                } else {
                    Message sendMessage = new Message();
                    sendMessage.sendID = DataManager.getInstance().getSP().getUserID();
                    sendMessage.content.type = 3;
                    sendMessage.content.asset.txt = getString(R.string.str_danger_msg, "<" + latLng.latitude + "," + latLng.longitude + ">");
                    sendMessage.content.asset.lat = latLng.latitude;
                    sendMessage.content.asset.lng = latLng.longitude;
                    sendMessage.hash = String.valueOf(System.currentTimeMillis());
                    messageList.add(sendMessage);
                    sentMessageList.put(sendMessage.hash, sendMessage);
                    doChatRoomMessageSend(sendMessage.content.type,
                            new String[]{getString(R.string.str_danger_msg, "<" + latLng.latitude + ","
                                    + latLng.longitude + ">"), String.valueOf(latLng.latitude), String.valueOf(latLng.longitude)},
                            sendMessage.hash);
                }
                // The confirmation dialog is closed on both paths, with or without a location.
                DialogManager.getInstance().cancelDialog();
            });
        });

        this.ll_driverInfo.setOnClickListener(v -> {
            // The driver profile needs the order detail reply, which provides the driver id;
            // before it arrives the tap does nothing.
            if (orderDetailRes != null && orderDetailRes.results != null) {
                isPlus = true;
                Bundle bundle = new Bundle();
                bundle.putString("orderID", orderID);
                bundle.putString("driverID", orderDetailRes.results.driver.id);
                bundle.putInt("region", 0);
                bundle.putInt("call", 0);
                mActivity.switchTo(new DriverProfileFragment(), bundle);
            }
        });

        this.ll_requestLocation.setOnClickListener(v -> {
            // The local row is shown as a type 1 text with the request wording, while the request
            // itself goes out as type 12 with a single empty asset.
            DialogManager.getInstance().showMessage(mActivity, getString(R.string.location_message_request_msg)
                    , true).setOnClickListener(v1 -> {
                Message sendMessage = new Message();
                sendMessage.sendID = DataManager.getInstance().getSP().getUserID();
                sendMessage.content.type = 1;
                sendMessage.content.asset.txt = getString(R.string.location_current_request);
                sendMessage.hash = String.valueOf(System.currentTimeMillis());
                messageList.add(sendMessage);
                sentMessageList.put(sendMessage.hash, sendMessage);
                doChatRoomMessageSend(12,
                        new String[]{""}, sendMessage.hash);
                DialogManager.getInstance().cancelDialog();
            });
        });

        // Tapping the input closes the panel and shows the keyboard 200 ms later.
        this.ed_message.setOnClickListener(v -> {
            showWindows(false);
            new Handler().postDelayed(() -> mActivity.showKeyboard(ed_message), 200);
        });

        this.chatRoomMessageAdapter.setAdapterListener(new ChatRoomMessageAdapter.AdapterListener() {
            @Override
            public void onClick(int position, int type) {
                // Type 0 opens the per-message action menu, hiding the keyboard first when immOpen
                // says it is up; type 3 opens the map at the tapped message's address and
                // coordinates.
                switch (type) {
                    case 0:    // 開啟更多功能
                        if (immOpen) {
                            mActivity.hideKeyboard();
                        }
                        showMessageDialog(position);
                        break;
                    case 3:   // 開啟地址
                        changeToDetailMapActivity(messageList.get(position).content.asset.address,
                                messageList.get(position).content.asset.lat, messageList.get(position).content.asset.lng);
                        break;
                }
            }

            @Override
            public void onClickedTag(int position, int type) {

            }
        });

        this.ed_keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // The clear icon tracks whether the keyword field holds any text.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (ed_keyword.getText().toString().length() > 0) {
                    img_delete.setVisibility(View.VISIBLE);
                } else {
                    img_delete.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The keyboard's search action runs the same path as the search icon and consumes the
        // event.
        this.ed_keyword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                img_search.performClick();
                return true;
            }
            return false;
        });

        this.img_delete.setOnClickListener(v -> ed_keyword.setText(""));

        // An empty keyword gives a toast; a keyword of only whitespace (no character matching \S)
        // clears results and shows the no-result text without a request; anything else is searched
        // on the server.
        this.img_search.setOnClickListener(v -> {
            String keyword = ed_keyword.getText().toString();
            if (keyword.length() > 0) {
                if (keyword.matches(".*\\S.*")) {
                    doChatRoomMsgSearch();
                } else {
                    searchList.clear();
                    messageSearchAdapter.notifyDataSetChanged();
                    tv_searchTotal.setVisibility(View.GONE);
                    tv_noResult.setVisibility(View.VISIBLE);
                }

            } else {
                Toast.makeText(mActivity, getString(R.string.enter_messages), Toast.LENGTH_SHORT).show();
            }
        });

        // Looks up the chosen hit by hash among loaded messages and, if found, selects that row
        // offset by one and closes the search panel; if not found, isSearch stays true and a mode
        // 1 load anchored at the hit's hash follows, whose reply selects the top and closes the
        // panel.
        this.lv_search.setOnItemClickListener((parent, view, position, id) -> {
            mActivity.hideKeyboard();
            ed_message.requestFocus();
            isSearch = true;
            for (int i = 0; i < messageList.size(); i++) {
                if (messageList.get(i).hash.equals(searchList.get(position).hash)) {
                    isSearch = false;
                    lv_message.setSelection(i + 1);
                    img_searchBar.setVisibility(View.VISIBLE);
                    if (isPassenger) {
                        img_invite.setVisibility(View.VISIBLE);
                    }
                    cl_messageSearch.setVisibility(View.GONE);
                    break;
                }
            }
            if (isSearch) {
                doChatRoomMessage(1, true, searchList.get(position).hash);
            }
        });
    }

    /**
     * Lists every room member except the current user; picking one requests the target for a call,
     * and the ChatroomTargetRes reply opens the call dialog.
     */
    private void showMemberList() {
        ArrayList<Result_client> friendList = new ArrayList<>();
        for (Member members : chatroomDetailRes.results.members) {
            if (!members.userID.equals(DataManager.getInstance().getSP().getUserID())) {
                Result_client result_client = new Result_client();
                result_client.userID = members.userID;
                result_client.userName = members.name;
                result_client.userPhoto = members.photo;
                friendList.add(result_client);
            }
        }

        // With no other members a toast is shown and no dialog opens.
        if (friendList.size() == 0) {
            Toast.makeText(mActivity, getString(R.string.no_members), Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog alertDialog = DialogManager.getInstance().createDialog(mActivity);
        View view = View.inflate(mActivity, R.layout.chatroom_member_list_dialog, null);
        alertDialog.setContentView(view);

        ListView lv_member = view.findViewById(R.id.lv_member);
        ListMessageFriendAdapter listSocialFriendAdapter = new ListMessageFriendAdapter(mActivity, friendList, 0);
        lv_member.setAdapter(listSocialFriendAdapter);
        lv_member.setOnItemClickListener((parent, view1, position, id) -> {
            alertDialog.cancel();

            doChatRoomTarget(friendList.get(position).userID);
        });
    }

    /**
     * Builds the action menu for one row; the local list shadows the field, so this.messageList is
     * the chat. Messages built in this class never set time, so time 0 marks an unsent message.
     */
    private void showMessageDialog(int position) {
        ArrayList<String> messageList = new ArrayList<>();
        // Unsent: resend, delete, cancel. Confirmed non-text: unsend for own messages or delete
        // for others, then cancel. Confirmed text: copy, unsend or delete, cancel.
        if (this.messageList.get(position).time == 0) {
            messageList.add(getString(R.string.message_resend));
            messageList.add(getString(R.string.message_delete));
            messageList.add(getString(R.string.cancel));
        } else {
            if (this.messageList.get(position).content.type != 1) {
                messageList.add(getString(this.messageList.get(position).sendID.equals(DataManager.getInstance().getSP().getUserID()) ?
                        R.string.message_unsend : R.string.message_delete));
                messageList.add(getString(R.string.cancel));
            } else {
                messageList.add(getString(R.string.message_copy));
                messageList.add(getString(this.messageList.get(position).sendID.equals(DataManager.getInstance().getSP().getUserID()) ?
                        R.string.message_unsend : R.string.message_delete));
                messageList.add(getString(R.string.cancel));
            }
        }
        DialogManager.getInstance().showList(mActivity, messageList.toArray(new String[0])).setOnItemClickListener((parent, view, which, id) -> {
            DialogManager.getInstance().cancelDialog();
            // The tapped index maps back through the same three cases; index 1 of a non-text
            // message is cancel, so it does nothing.
            if (which == 0) {
                if (this.messageList.get(position).time == 0) {      // 送出失敗訊息
                    resendMessage(position);
                } else if (this.messageList.get(position).content.type != 1) {    // 地址訊息
                    if (this.messageList.get(position).sendID.equals(DataManager.getInstance().getSP().getUserID())) {
                        showMessageUnsendDialog(position);
                    } else {
                        showMessageDeleteDialog(position);
                    }
                } else {          // 複製訊息
                    ClipData clipData = ClipData.newPlainText("copiedText", this.messageList.get(position).content.asset.txt);
                    cbMgr.setPrimaryClip(clipData);
                }
            } else if (which == 1) {
                if (this.messageList.get(position).time == 0) {     // 送出失敗訊息
                    showMessageDeleteDialog(position);
                } else if (this.messageList.get(position).content.type == 1) {
                    if (this.messageList.get(position).sendID.equals(DataManager.getInstance().getSP().getUserID())) {
                        showMessageUnsendDialog(position);
                    } else {
                        showMessageDeleteDialog(position);
                    }
                }
            }
        });
    }

    /**
     * Replaces an unsent message with a fresh copy at the end of the list under a new hash and
     * sends it again; a position past the end returns without change.
     */
    private void resendMessage(int position) {
        if (messageList.size() <= position) {
            return;
        }
        // Types other than 1 and 3 are sent with an empty asset array and keep only their type.
        String[] asset = new String[0];
        Message sendMessage = new Message();
        sendMessage.sendID = DataManager.getInstance().getSP().getUserID();
        sendMessage.content.type = messageList.get(position).content.type;
        switch (messageList.get(position).content.type) {
            case 1:
                sendMessage.content.asset.txt = messageList.get(position).content.asset.txt;
                asset = new String[]{messageList.get(position).content.asset.txt};
                break;
            case 3:
                sendMessage.content.asset.txt = messageList.get(position).content.asset.txt;
                sendMessage.content.asset.lat = messageList.get(position).content.asset.lat;
                sendMessage.content.asset.lng = messageList.get(position).content.asset.lng;
                asset = new String[]{messageList.get(position).content.asset.txt
                        , String.valueOf(messageList.get(position).content.asset.lat)
                        , String.valueOf(messageList.get(position).content.asset.lng)};
                break;
        }
        sendMessage.hash = String.valueOf(System.currentTimeMillis());
        // The old hash leaves sentMessageList before the row is removed, so the stale entry is not
        // appended again on the next reload.
        sentMessageList.remove(messageList.get(position).hash);
        messageList.remove(position);
        messageList.add(sendMessage);
        sentMessageList.put(sendMessage.hash, sendMessage);
        doChatRoomMessageSend(sendMessage.content.type, asset, sendMessage.hash);
        Toast.makeText(mActivity, getString(R.string.resend), Toast.LENGTH_SHORT).show();
    }

    /**
     * After confirmation the withdraw request is built first, because it reads the hash at
     * position, and only then is that row replaced by a type 101 placeholder; the withdraw reply
     * triggers a mode 1 refresh.
     */
    private void showMessageUnsendDialog(int position) {
        DialogManager.getInstance().showMessage(mActivity, getString(R.string.chat_message_unsend_msg)
                , true).setOnClickListener(v1 -> {
            DialogManager.getInstance().cancelDialog();
            doChatRoomMessageWithdraw(position);
            Message message = new Message();
            message.sendID = DataManager.getInstance().getSP().getUserID();
            message.content.type = 101;
            message.hash = String.valueOf(System.currentTimeMillis());
            messageList.set(position, message);
            chatRoomMessageAdapter.notifyDataSetChanged();
        });
    }

    private void showMessageDeleteDialog(int position) {
        DialogManager.getInstance().showMessage(mActivity, getString(R.string.chat_delete_msg), true)
                .setOnClickListener(v1 -> {
                    DialogManager.getInstance().cancelDialog();
                    // Confirmed messages are deleted on the server, whose reply triggers a
                    // refresh; unsent ones are only dropped from sentMessageList.
                    if (messageList.get(position).time != 0) {
                        doChatRoomDelete(position);
                    } else {
                        sentMessageList.remove(messageList.get(position).hash);
                    }
                    // Removing a row above the divider moves the divider up one; with the divider
                    // at 10 and row 4 removed it becomes 9.
                    if (position < unreadMarkIndex) {
                        unreadMarkIndex --;
                    }
                    messageList.remove(position);
                    chatRoomMessageAdapter.notifyDataSetChanged();
                });
    }

    /**
     * Shows the chosen member with voice and video call options and a profile link; returns early
     * when the target reply has no target.
     */
    private void showCallDialog() {
        if (chatroomTargetRes.results.target == null) {
            return;
        }

        AlertDialog alertDialog = DialogManager.getInstance().createDialog(mActivity);
        View view = View.inflate(mActivity, R.layout.member_dialog, null);
        alertDialog.setContentView(view);

        ConstraintLayout cl_background = view.findViewById(R.id.cl_background);
        ImageView img_member = view.findViewById(R.id.civ_member);
        TextView tv_name = view.findViewById(R.id.tv_name);
        LinearLayout ll_webPhone = view.findViewById(R.id.ll_webPhone);
        LinearLayout ll_webVideo = view.findViewById(R.id.ll_webVideo);
        ImageView img_cancel = view.findViewById(R.id.img_cancel);

        AsyncImageLoader.loadImage(img_member, chatroomTargetRes.results.target.photo);
        tv_name.setText(chatroomTargetRes.results.target.name);

        cl_background.setOnClickListener(v -> {
            alertDialog.cancel();
        });

        img_cancel.setOnClickListener(v -> {
            alertDialog.cancel();
        });

        img_member.setOnClickListener(v -> {
            alertDialog.cancel();

            Bundle bundle = new Bundle();
            bundle.putString("visitedID", chatroomTargetRes.results.target.userID);
            mActivity.switchTo(new PersonalInfoFragment(), bundle);
        });

        ll_webPhone.setOnClickListener(v -> {
            alertDialog.cancel();
            // Voice needs only RECORD_AUDIO and video also needs CAMERA; isVideo is set before the
            // request so onRequestPermissionsResult starts the right call type.
            permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO
            };

            isVideo = false;

            if (!Method.hasPermissions(mActivity, permissions)) {
                requestPermissions(permissions, Reference.Request_PERMISSION);
            } else {
                changeToCallingActivity();
            }

        });

        ll_webVideo.setOnClickListener(v -> {
            alertDialog.cancel();
            permissions = new String[]{
                    Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
            };

            isVideo = true;

            if (!Method.hasPermissions(mActivity, permissions)) {
                requestPermissions(permissions, Reference.Request_PERMISSION);
            } else {
                changeToCallingActivity();
            }
        });
    }

    /**
     * Shows order info: start and end address, first passenger name, driver name and go time; it
     * does nothing until the order detail reply arrives.
     */
    private void showRoomDialog() {
        if (orderDetailRes == null) {
            return;
        }

        AlertDialog alertDialog = DialogManager.getInstance().createDialog(mActivity);
        View view = View.inflate(mActivity, R.layout.order_save_list, null);
        alertDialog.setContentView(view);

        TextView tv_startAddress = view.findViewById(R.id.tv_startAddress);
        TextView tv_endAddress = view.findViewById(R.id.tv_endAddress);
        TextView tv_date = view.findViewById(R.id.tv_date);
        TextView tv_passengerName = view.findViewById(R.id.tv_passengerName);
        TextView tv_driverName = view.findViewById(R.id.tv_driverName);

        tv_startAddress.setText(orderDetailRes.results.route.start.address);
        // An empty end address is shown as the info_after_get_on text.
        tv_endAddress.setText(orderDetailRes.results.route.end.address.equals("") ? getString(R.string.info_after_get_on) : orderDetailRes.results.route.end.address);
        tv_passengerName.setText(String.valueOf(orderDetailRes.results.passenger[0].name));
        tv_driverName.setText(orderDetailRes.results.driver.name);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTimeInMillis(orderDetailRes.results.goTime);
        // Immediate orders show the date with the instant label instead of a clock time; scheduled
        // orders show date and HH:mm in the device time zone.
        tv_date.setText(orderDetailRes.results.isImmediate ? DateFormat.format("yyyy/MM/dd - "
                , calendar) + getString(R.string.instant) : DateFormat.format("yyyy/MM/dd - HH:mm", calendar).toString());

    }

    /**
     * Closing also resets isPlus and the function icon, so the next tap on img_function opens the
     * panel again.
     */
    private void showWindows(boolean isShow) {
        if (isShow) {
            this.isWindowsClose = false;
            this.cl_windows.setVisibility(View.VISIBLE);
        } else {
            this.isWindowsClose = true;
            this.cl_windows.setVisibility(View.GONE);
            this.isPlus = true;
            this.img_function.setImageResource(R.drawable.btn_chatroom_send);
        }
    }

    /**
     * @return - 回傳值為經緯度
     */
    private LatLng AutoFindMyPosition() {
        Location location = DataManager.getInstance().getLocation();
        return location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null;
    }

    /**
     * Escapes each parenthesis with a backslash for use in a regular expression, turning "a(b)"
     * into "a\(b\)".
     */
    private String filterString(String keyword) {
        if (keyword.contains("(")) {
            keyword = keyword.replaceAll("\\(", "\\\\(");
        }
        if (keyword.contains(")")) {
            keyword = keyword.replaceAll("\\)", "\\\\)");
        }
        return keyword;
    }

    /**
     * For each search result, records the start and end of every match of the pattern in the text
     * into keyRange; the caller passes a quoted keyword, so matching is literal.
     */
    private void setMessageRange(String keyword) {
        for (com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.Message msg : searchList) {
            Matcher matcher = Pattern.compile(keyword)
                    .matcher(msg.text);
            int lastIndex = -1;
            while(matcher.find()) {
                String key = matcher.group();
                int start;
                // Each match is located again with indexOf from the end of the previous one; for
                // text "abcab" and key "ab" this gives ranges 0 to 2 and 3 to 5.
                if (lastIndex != -1) {
                    start = msg.text.indexOf(key, lastIndex);
                } else {
                    start = msg.text.indexOf(key);
                }
                lastIndex = start + key.length();
                Range range = new Range();
                range.start = start;
                range.end = lastIndex;
                msg.keyRange.add(range);
            }
        }
    }

    /**
     * @param dp - 預留的留白空間
     * @param sp - 預設字型大小
     * @param txt - 欲計算的字串
     * @param portion - 佔螢幕的比例
     * @param shrink - 隱藏長度與可視長度的比
     * @param startFromEnd - 是否從後面開始算起
     * @return String
     */
    private String calcContentLength(int dp, int sp, String txt, float portion, float shrink, boolean startFromEnd) {
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        int fontSize = sp; //字體大小
        TextPaint paint = new TextPaint();
        // The sp argument is applied as dp, so the measured width matches a dp-sized font rather
        // than one scaled by the user's font setting.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, getResources().getDisplayMetrics()));//單位爲dp
        float textWidth = paint.measureText(txt);
        float ellipsisWidth = paint.measureText("...");
        // Space is screen width times portion, minus margin and the ellipsis width; at 1080 px
        // wide and density 3 with portion 0.8 and 86 dp, that is 864 - 258 = 606 px less the
        // ellipsis.
        float shortWidth = (getResources().getDisplayMetrics().widthPixels * portion) - margin - ellipsisWidth;
        int extra = 0;

        int length = txt.length();
        // With shrink 1.2 a 900 px prefix counts as 750 px, so trimming goes on until the measured
        // width reaches 1.2 times the space or less.
        while (shortWidth < textWidth / shrink) {
            extra += 1;
            if (startFromEnd) {
                textWidth = paint.measureText(txt.substring(0, length - extra));
            } else {
                textWidth = paint.measureText(txt.substring(extra));
            }
        }
        if (extra == 0) {
            return txt;
        }
        return startFromEnd ? txt.substring(0, length - extra) + "..." : "..." + txt.substring(extra);
    }

    /**
     * Opens the map screen for a location message, passing its address and coordinates as extras.
     */
    private void changeToDetailMapActivity(String address, double lat, double lng) {
        Intent intent = new Intent(mActivity, DetailMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("mode", "");
        bundle.putString("address", address);
        bundle.putDouble("lat", lat);
        bundle.putDouble("lng", lng);
        intent.putExtras(bundle);
        mActivity.startActivity(intent);
    }

    /**
     * Starts a call as host; it reads chatroomTargetRes, so it may only run after a successful
     * target reply with a target set.
     */
    private void changeToCallingActivity() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isHost", true);
        bundle.putBoolean("isVideo", isVideo);
        bundle.putInt("roomType", 1);
        bundle.putString("roomID", chatroomTargetRes.results.roomID);
        bundle.putString("targetID", chatroomTargetRes.results.target.userID);
        bundle.putString("photo", chatroomTargetRes.results.target.photo);
        bundle.putString("name", chatroomTargetRes.results.target.name);

        mActivity.startActivity(new Intent(mActivity, CallingActivity.class).putExtras(bundle));
    }

    /**
     * Builds a history request: mode 0 loads the latest page, mode 1 reloads from an anchor with
     * no limit (-1), and mode 2 loads 100 older messages; an empty list forces mode 0.
     */
    private void doChatRoomMessage(int mode, boolean isRead, String hash) {
        ChatroomMessageReq req = new ChatroomMessageReq();
        req.type = 2;
        req.roomID = this.chatRoomID;
        req.read = isRead;
        req.mode = messageList.size() <= 0 ? 0 : mode;
        int limit = 100;
        if (req.mode == 1) {
            limit = -1;
        } else if (req.mode != 2) {
            // Modes other than 1 and 2 add unreadNum to the page, so with 30 unread the full load
            // asks for 130 messages.
            limit += unreadNum;
        }
        req.limit = limit;
        // An explicit hash (a search hit) wins; otherwise modes 1 and 2 anchor at the oldest
        // loaded message, skipping a divider row sitting at index 0.
        if (!hash.equals("")) {
            req.hash = hash;
        } else if (req.mode != 0) {
            req.hash = messageList.get(0).content.type != 200 ?
                    messageList.get(0).hash : messageList.get(1).hash;
        }
        DataManager.getInstance().updateChatRoomMessageData(req);
    }

    /**
     * Submits a send request with the temporary hash, then refreshes the adapter, clears the input
     * and scrolls to the end so the pending row is visible.
     */
    private void doChatRoomMessageSend(int type, String[] asset, String hash) {
        ChatroomMessageSendReq req = new ChatroomMessageSendReq();
        req.roomID = chatRoomID;
        req.type = type;
        req.asset = asset;
        req.roomType = 2;
        req.hash = hash;
        DataManager.getInstance().updateChatroomMessageSendData(req);
        this.chatRoomMessageAdapter.notifyDataSetChanged();
        this.ed_message.setText("");
        this.lv_message.setSelection(chatRoomMessageAdapter.getCount());
    }

    /**
     * Asks for room detail; the reply decides whether the list or the block view is shown.
     */
    private void doChatRoomDetail(String roomID) {
        ChatroomDetailReq chatroomDetailReq = new ChatroomDetailReq();
        chatroomDetailReq.roomID = roomID;
        chatroomDetailReq.type = 2;
        DataManager.getInstance().updateChatroomDetailData(chatroomDetailReq);
    }

    /**
     * Asks for the call target of a member; the reply opens showCallDialog.
     */
    private void doChatRoomTarget(String targetID) {
        ChatroomTargetReq chatroomTargetReq = new ChatroomTargetReq();
        chatroomTargetReq.targetID = targetID;
        chatroomTargetReq.type = 1;
        DataManager.getInstance().updateChatroomTargetData(chatroomTargetReq);
    }

    /**
     * Asks for the order behind this room; the reply sets the passenger or non-passenger panel
     * rows.
     */
    private void doOrderDetail() {
        OrderDetailReq orderDetailReq = new OrderDetailReq();
        orderDetailReq.orderID = this.orderID;
        DataManager.getInstance().updateOrderDetailData(orderDetailReq);
    }

    /**
     * Asks the server to withdraw the message at position by its hash; it must run before that row
     * is replaced.
     */
    private void doChatRoomMessageWithdraw(int position) {
        ChatRoomDeleteReq chatRoomDeleteReq = new ChatRoomDeleteReq();
        chatRoomDeleteReq.roomID = chatRoomID;
        chatRoomDeleteReq.hash = messageList.get(position).hash;
        chatRoomDeleteReq.type = 2;
        DataManager.getInstance().updateChatRoomMessageWithdrawData(chatRoomDeleteReq);
    }

    /**
     * Asks the server to delete the message at position by its hash; it must run before that row
     * is removed.
     */
    private void doChatRoomDelete(int position) {
        ChatRoomDeleteReq chatRoomDeleteReq = new ChatRoomDeleteReq();
        chatRoomDeleteReq.roomID = chatRoomID;
        chatRoomDeleteReq.hash = messageList.get(position).hash;
        chatRoomDeleteReq.type = 2;
        DataManager.getInstance().updateChatRoomDeleteData(chatRoomDeleteReq);
    }

    /**
     * Sends the current keyword unchanged; the reply fills searchList.
     */
    private void doChatRoomMsgSearch() {
        ChatRoomMsgSearchReq chatRoomMsgSearchReq = new ChatRoomMsgSearchReq();
        chatRoomMsgSearchReq.keyword = ed_keyword.getText().toString();
        chatRoomMsgSearchReq.roomID = chatRoomID;
        chatRoomMsgSearchReq.type = 2;
        DataManager.getInstance().updateChatRoomMsgSearchData(chatRoomMsgSearchReq);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Delete and withdraw replies both trigger a mode 1 reload so the list matches the server.
        if (arg instanceof ChatRoomDeleteRes) {
            doChatRoomMessage(1, true, "");
        } else if (arg instanceof ChatRoomMessageWithdrawRes) {
            doChatRoomMessage(1, true, "");
        } else if (arg instanceof ChatroomDetailRes) {
            ChatroomDetailRes chatroomDetailRes = (ChatroomDetailRes) arg;
            mActivity.runOnUiThread(() -> {
                // Only a successful reply for this room is applied; with more than one member the
                // chat is shown, otherwise it is blocked and the invite screen opens once, guarded
                // by isInvite.
                if (chatroomDetailRes.status == 0 && chatroomDetailRes.results.roomID.equals(this.chatRoomID)) {
                    this.chatroomDetailRes = chatroomDetailRes;
                    if (chatroomDetailRes.results.members.length > 1) {
                        view_block.setVisibility(View.GONE);
                        lv_message.setVisibility(View.VISIBLE);
                        ed_message.requestFocus();
                    } else {
                        view_block.setVisibility(View.VISIBLE);
                        ed_message.clearFocus();
                        lv_message.setVisibility(View.GONE);
                        if (!isInvite) {
                            isInvite = true;
                            img_invite.performClick();
                        }
                    }
                } else {
                    // Failures show the first server error message.
                    DialogManager.getInstance().showMessage(mActivity, chatroomDetailRes.errMsgs[0], false);
                }
            });
        } else if (arg instanceof ChatroomTargetRes) {
            ChatroomTargetRes chatroomTargetRes = (ChatroomTargetRes) arg;
            mActivity.runOnUiThread(() -> {
                if (chatroomTargetRes.status == 0) {
                    this.chatroomTargetRes = chatroomTargetRes;
                    showCallDialog();
                } else {
                    DialogManager.getInstance().showMessage(mActivity, chatroomTargetRes.errMsgs[0], false);
                }
            });
        } else if (arg instanceof ChatroomMessageSendRes) {
            ChatroomMessageSendRes chatroomMessageSendRes = (ChatroomMessageSendRes) arg;
            // If the list holds more than pending sends, confirmed history exists and a mode 1
            // reload keeps it; otherwise a full load runs. The confirmed hash then leaves
            // sentMessageList.
            if (chatroomMessageSendRes.status == 0) {
                if (messageList.size() - sentMessageList.size() > 0) {
                    doChatRoomMessage(1, true, "");
                } else {
                    doChatRoomMessage(0, true, "");
                }
                sentMessageList.remove(chatroomMessageSendRes.results.hash);
            } else {
                mActivity.runOnUiThread(() -> DialogManager.getInstance().showMessage(mActivity
                        , chatroomMessageSendRes.errMsgs[0], false));
            }
        } else if (arg instanceof OrderDetailRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderDetailRes orderDetailRes = (OrderDetailRes) arg;
                if (orderDetailRes.status == 0 &&
                        orderDetailRes.results.orderID.equals(this.orderID)) {
                    this.orderDetailRes = orderDetailRes;
                    // Scans the passengers for the current user: a match enables the invite and
                    // help rows and returns; each non-matching passenger sets the location-request
                    // row instead, so non-passengers end with that layout.
                    for (int i = 0; i < orderDetailRes.results.passenger.length; i++) {
                        if (orderDetailRes.results.passenger[i].id.equals(DataManager.getInstance().getSP().getUserID())) {
                            isPassenger = true;
                            img_invite.setVisibility(View.VISIBLE);
                            ll_helpMessage.setVisibility(View.VISIBLE);
                            ll_requestLocation.setVisibility(View.GONE);
                            return;
                        } else {
                            ll_helpMessage.setVisibility(View.GONE);
                            ll_requestLocation.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } else if (arg instanceof ChatroomMessageRes) {
            // Applies a history reply for this room: it snapshots scroll state, merges messages
            // according to the reply's mode, refreshes the adapter, then positions the list for
            // that mode.
            ChatroomMessageRes chatroomMessageRes = (ChatroomMessageRes) arg;
            mActivity.runOnUiThread(() -> {
                if (chatroomMessageRes.status == 0 && chatroomMessageRes.results.roomID.equals(chatRoomID)) {
                    this.firstPosition = this.lv_message.getFirstVisiblePosition();
                    int lastPosition = this.lv_message.getLastVisiblePosition();
                    if (this.lv_message.getChildAt(0) != null) {
                        topVisible = lv_message.getChildAt(0).getTop();
                    } else {
                        topVisible = 0;
                    }
                    // True when the user is not at the last row, which mode 1 uses to avoid
                    // jumping away from where they are reading.
                    boolean isScrollUp = lastPosition < this.chatRoomMessageAdapter.getCount();
                    // A full load replaces the list with the server page plus pending sends, in
                    // that order.
                    if (chatroomMessageRes.mode == 0) {
                        this.messageList.clear();
                        Collections.addAll(this.messageList, chatroomMessageRes.results.message);
                        this.messageList.addAll(this.sentMessageList.values());

                        // With 50 messages and the last-read hash at index 44, unreadNum becomes
                        // 50 - 44 - 1 = 5.
                        if (!lastReadHash.equals("")) {
                            for (int i = 0; i < messageList.size(); i++) {
                                if (messageList.get(i).hash.equals(lastReadHash)) {
                                    unreadNum = messageList.size() - i - 1;
                                    break;
                                }
                            }
                        }

                        // The divider goes before the unread messages: with 50 rows and 5 unread
                        // it is inserted at index 45.
                        if (unreadNum != 0) {
                            Message message = new Message();
                            message.content.type = 200;
                            message.content.asset.txt = getString(R.string.unread_messages_below);
                            message.hash = String.valueOf(System.currentTimeMillis());
                            unreadMarkIndex = messageList.size() - unreadNum;
                            messageList.add(unreadMarkIndex, message);
                        }

                        // A page shorter than 100 means no older history, so paging stops and the
                        // header tip says so.
                        if (chatroomMessageRes.results.message.length < 100) {
                            isLoadMore = false;
                            this.lv_message.setTipsText(getString(R.string.xlistview_header_nothing_above));
                        } else {
                            isLoadMore = true;
                        }
                    } else if (chatroomMessageRes.mode == 1 &&
                            chatroomMessageRes.results.message.length > 0) {

                        this.messageList.clear();
                        Collections.addAll(this.messageList, chatroomMessageRes.results.message);
                        this.messageList.addAll(this.sentMessageList.values());

                        if (unreadNum != 0) {
                            Message message = new Message();
                            message.content.type = 200;
                            message.content.asset.txt = getString(R.string.unread_messages_below);
                            message.hash = String.valueOf(System.currentTimeMillis());
                            if (isSearch) {
                                unreadMarkIndex = messageList.size() - unreadNum;
                            }
                            messageList.add(unreadMarkIndex, message);
                        }
                    } else if (chatroomMessageRes.mode == 2) {

                        // An empty older page stops paging; otherwise messages are prepended in
                        // order and the divider index moves down by their count.
                        if (chatroomMessageRes.results.message.length == 0) {
                            isLoadMore = false;
                            this.lv_message.setTipsText(getString(R.string.xlistview_header_nothing_above));
                        } else {
                            isLoadMore = true;
                            unreadMarkIndex += chatroomMessageRes.results.message.length;
                            for (int i = 0; i < chatroomMessageRes.results.message.length; i++) {
                                this.messageList.add(i, chatroomMessageRes.results.message[i]);
                            }
                        }

                    }
                    this.chatRoomMessageAdapter.notifyDataSetChanged();

                    // A full load scrolls to the end, or to the first unread row when unreadNum is
                    // set.
                    if (chatroomMessageRes.mode == 0) {
                        if (unreadNum == 0) {
                            this.lv_message.setSelection(this.chatRoomMessageAdapter.getCount());
                        } else {
                            this.lv_message.setSelection(this.chatRoomMessageAdapter.getCount() - unreadNum);
                        }
                    } else if (chatroomMessageRes.mode == 1) {
                        // A search jump selects the top row and closes the search panel; other
                        // reloads go to the end only when the user was already at the bottom or
                        // the fragment was opened after the app was killed.
                        if (isSearch) {
                            isSearch = false;
                            this.lv_message.setSelection(0);
                            img_searchBar.setVisibility(View.VISIBLE);
                            if (isPassenger) {
                                img_invite.setVisibility(View.VISIBLE);
                            }
                            cl_messageSearch.setVisibility(View.GONE);
                        } else if (!isScrollUp || isAppKilledEnter) {
                            this.lv_message.setSelection(this.lv_message.getAdapter().getCount());
                        }
                    } else if (chatroomMessageRes.mode == 2) {
                        // Keeps the same message at the same offset after prepending: with first
                        // visible row 3 and 100 older messages added, row 103 is restored at the
                        // saved pixel offset.
                        this.lv_message.setSelectionFromTop(this.firstPosition + chatroomMessageRes.results.message.length, topVisible);
                    }
                } else if (chatroomMessageRes.status == 6000 && !DialogManager.getInstance().isShow()) {
                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.cancel_your_guardian), false)
                            .setOnClickListener(v -> {
                                DialogManager.getInstance().cancelDialog();
                                mActivity.onBackPressed();
                            });
                }
            });
        } else if (arg instanceof NewNotifyMessageRes) {
            NewNotifyMessageRes newNotifyMessageRes = (NewNotifyMessageRes) arg;
            // Modes 2101 and 2106 reload as read; when another user triggered them and the list is
            // not at the bottom, a banner replaces the scroll button, with title and body for 2101
            // and body alone for 2106.
            if (newNotifyMessageRes.mode == 2101 || newNotifyMessageRes.mode == 2106) {
                doChatRoomMessage(1, true, "");
                if (!newNotifyMessageRes.triggerID.equals(DataManager.getInstance().getSP().getUserID())) {
                    mActivity.runOnUiThread(() -> {
                        if (this.lv_message.getLastVisiblePosition() < this.lv_message.getAdapter().getCount() - 1) {
                            if (newNotifyMessageRes.mode == 2101) {
                                this.tv_newMessage.setText(newNotifyMessageRes.title + ":" + newNotifyMessageRes.body);
                            } else {
                                this.tv_newMessage.setText(newNotifyMessageRes.body);
                            }
                            this.img_scrollToBottom.setVisibility(View.GONE);
                            this.tv_newMessage.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else if (newNotifyMessageRes.mode == 2151) {
                // Mode 2151 also reloads as read; every other mode reloads with read set to false.
                doChatRoomMessage(1, true, "");
            } else {
                doChatRoomMessage(1, false, "");
            }
        } else if (arg instanceof ChatRoomMsgSearchRes) {
            ChatRoomMsgSearchRes chatRoomMsgSearchRes = (ChatRoomMsgSearchRes) arg;
            // Only successful search replies are applied; other statuses leave the search panel
            // unchanged.
            if (chatRoomMsgSearchRes.status == 0) {
                mActivity.runOnUiThread(() -> {
                    searchList.clear();
                    if (chatRoomMsgSearchRes.result.messages.length > 0) {
                        for (com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.Message msg : chatRoomMsgSearchRes.result.messages) {
                            // Newlines become spaces, then the text before the first keyword
                            // occurrence is shortened from its front to fit the row, keeping the
                            // keyword and everything after it.
                            msg.text = msg.text.replaceAll("\\n", " ");
                            msg.text = calcContentLength(86, 14, msg.text.substring(0, msg.text.indexOf(
                                    chatRoomMsgSearchRes.result.keyword)), 0.8f, 1.2f, false)
                                    + msg.text.substring(msg.text.indexOf(chatRoomMsgSearchRes.result.keyword));
                        }
                        Collections.addAll(searchList, chatRoomMsgSearchRes.result.messages);
                        // The keyword is quoted so regex characters in it match literally when
                        // highlight ranges are computed.
                        setMessageRange(Pattern.quote(chatRoomMsgSearchRes.result.keyword));
                        mActivity.hideKeyboard();
                        tv_searchTotal.setText(getString(R.string.unit_message, searchList.size()));
                        tv_searchTotal.setVisibility(View.VISIBLE);
                        tv_noResult.setVisibility(View.GONE);
                    } else {
                        tv_searchTotal.setVisibility(View.GONE);
                        tv_noResult.setVisibility(View.VISIBLE);
                    }
                    messageSearchAdapter.notifyDataSetChanged();
                });
            }
        }
    }

    /**
     * Hides the keyboard whenever the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        mActivity.hideKeyboard();
    }

    /**
     * Clears the room registered with DataManager in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        DataManager.getInstance().setNotifyID("");
    }

    /**
     * Passes the root view to the inherited unbindDrawables before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (this.rootView != null) {
            unbindDrawables(this.rootView.findViewById(R.id.root));
        }
        System.gc();
        super.onDestroy();
    }
}
