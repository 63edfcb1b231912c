/*
 * Runs one chat room screen: it pages messages in from DataManager, sends text, gallery images and
 * stickers as local pending entries that show at once, and handles @mentions, keyword search,
 * forwarding, member calls and notification toggles. User actions build request objects and hand
 * them to DataManager update methods, and answers come back through update(Observable, Object),
 * which branches on the result type and changes views, in many branches via runOnUiThread.
 * messageList is the shared state: the message adapter shows it, sentMessageList holds its
 * unconfirmed entries by hash, and chatroomDetailRes supplies members and the mention pattern.
 * onCreateView must find the views before onActivityCreated builds adapters and listeners and
 * sends the first requests.
 */
package com.RenreTia.Ride.Fragment.ChatRoom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Ride.Activity.CallingActivity;
import com.RenreTia.Ride.Activity.ChatRoomGroupSettingActivity;
import com.RenreTia.Ride.Activity.TransferActivity;
import com.RenreTia.Ride.Activity.TripMapActivity;
import com.RenreTia.Ride.Adapter.ChatRoom.ChatRoomMessageAdapter;
import com.RenreTia.Ride.Adapter.ChatRoom.GroupTagAdapter;
import com.RenreTia.Ride.Adapter.ChatRoom.MessageSearchAdapter;
import com.RenreTia.Ride.Adapter.ListMessageFriendAdapter;
import com.RenreTia.Ride.DataType.AddFriend.AddFriendReq;
import com.RenreTia.Ride.DataType.AddFriend.AddFriendRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomDelete_Hidden_MessageWithdraw.ChatRoomDeleteReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomDelete_Hidden_MessageWithdraw.ChatRoomDeleteRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomDelete_Hidden_MessageWithdraw.ChatRoomMessageWithdrawRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.ChatRoomMsgSearchReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.ChatRoomMsgSearchRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatWithPeople.ChatWithPeopleReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatWithPeople.ChatWithPeopleRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.ChatroomDetailReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.ChatroomDetailRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.Member;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.Tag;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.ChatroomMessageReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.ChatroomMessageRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.ChatroomMessageSendReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.ChatroomMessageSendRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.Message;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.Range;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTarget.ChatroomTargetReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTarget.ChatroomTargetRes;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.Result_client;
import com.RenreTia.Ride.DataType.CheckRelation.CheckRelationReq;
import com.RenreTia.Ride.DataType.CheckRelation.CheckRelationRes;
import com.RenreTia.Ride.DataType.FriendCue.TripList.TripListReq;
import com.RenreTia.Ride.DataType.FriendCue.TripList.TripListRes;
import com.RenreTia.Ride.DataType.NewNotifyMessage.NewNotifyMessageRes;
import com.RenreTia.Ride.DataType.NotificationSet.NotificationSetReq;
import com.RenreTia.Ride.DataType.NotificationSet.NotificationSetRes;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.DataType.UserNicknameEdit.UserNicknameEditReq;
import com.RenreTia.Ride.DataType.UserNicknameEdit.UserNicknameEditRes;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Fragment.PersonalInfoFragment;
import com.RenreTia.Ride.Fragment.PictureAlbumFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AWSUpload.AWSUploader;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.GlideEngine;
import com.RenreTia.Ride.Tools.MentionEditText;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.listView.SizeChangeListView;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.google.android.material.tabs.TabLayout;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatRoomGroupFragment extends ObserverFragment {
    private View v;
    private SizeChangeListView lv_message;
    private ChatRoomMessageAdapter chatRoomMessageAdapter;
    /**
     * Ordered oldest first and newest last: load-more results are inserted at index 0, new local
     * sends are appended, and getLastMessageHash reads the final entry. Besides server messages it
     * can hold pending local messages and one local marker of type 200. The message adapter was
     * given this same list object, so changes show after notifyDataSetChanged.
     */
    private ArrayList<Message> messageList = new ArrayList<>();
    /**
     * Local messages waiting for a server answer, keyed by their millisecond hash. After each mode
     * 0 or mode 1 reload their values are appended again so they stay visible. An entry leaves the
     * map when ChatroomMessageSendRes echoes its hash with status 0, when it is resent, or when an
     * unsent one is deleted.
     */
    private HashMap<String, Message> sentMessageList = new HashMap<>();
    /**
     * Filled from every message flagged isSelect when tv_transfer is tapped, and cleared again in
     * changeToTransferActivity after TransferActivity starts.
     */
    private ArrayList<Message> transferMessageList = new ArrayList<>();
    private TextView tv_newMessage, tv_notification, tv_transfer;
    private ImageView img_function, img_group, img_notification, img_searchBar, img_tagNotification;
    private MentionEditText ed_message;
    private LinearLayout ll_function, ll_call, ll_member, ll_sendImage, ll_notification;
    private ListView lv_mention;
    private GroupTagAdapter groupTagAdapter;
    /**
     * Rows shown in the mention popup; it is cleared and refilled from members as the text after
     * "@" changes, and the GroupTagAdapter holds this same list object.
     */
    private ArrayList<Member> filterMembers = new ArrayList<>();
    /**
     * Room members other than the current user, sorted in setMentionList; a member picked from the
     * popup is moved to index 0 so the next unfiltered popup lists it first.
     */
    private ArrayList<Member> members = new ArrayList<>();
    private ChatroomDetailRes chatroomDetailRes;
    private ChatroomTargetRes chatroomTargetRes;
    /**
     * symbolIndex is the text index of the "@" that opened the current mention, or -1 when no
     * mention is being typed. unreadMarkIndex is where the type 200 marker sits in messageList,
     * and unreadNum is how many messages follow the last read one.
     */
    private int symbolIndex = -1, unreadMarkIndex, unreadNum;
    private ConstraintLayout cl_windows, cl_messageSearch;
    /**
     * tag is the regex alternation of "@" plus each quoted member name, built in the
     * ChatroomDetailRes branch and used by setMessageRange to find mentions inside message text.
     */
    private String roomID = null, tag = "", lastReadHash;
    /**
     * firstPosition and topVisible keep the first visible row and its pixel offset so a load-more
     * can restore the view. photoRefresh counts the images of one gallery pick still awaiting a
     * send result. notifyType picks the toast after a notification change: 0 for the general
     * switch, 1 for the tag switch.
     */
    private int roomType = 1, firstPosition = -1, photoRefresh = 0,
            notifyType = 0, topVisible;
    //搜尋
    private MessageSearchAdapter messageSearchAdapter;
    private ListView lv_search;
    private TextView tv_searchTotal, tv_noResult;
    private EditText ed_keyword;
    private ImageView img_cubee, img_scrollToBottom, img_delete, img_search;
    private Button btn_send;
    private RecyclerView rv_sticker;
    private CubeeImageAdapter cubeeImageAdapter;
    private TabLayout tl_sticker;
    /**
     * Maps a sticker key "package_NN" to its drawable resource ID. Because keys are strings,
     * "10_01" sorts before "1_01" ('0' is lower than '_'), so packages are not in numeric order,
     * but inside one package the two-digit suffix keeps "01", "02", … in order.
     */
    private TreeMap<String, Integer> stickerRecord = new TreeMap<>();
    /**
     * Index of the selected sticker tab; tab 0 lists recently used stickers, every other tab lists
     * the stickers whose key prefix equals this index.
     */
    private int tabPosition = 0;
    /**
     * isLoadMore gates the next older-page request, isOpen marks forwarding selection mode, isPlus
     * and isCubee say whether the next tap on the function or sticker button opens its panel,
     * isFirst stops onStart reloading on the first start, isSearch marks a pending jump to a
     * search hit, and isSticker blocks sticker taps for 500 ms.
     */
    private boolean isLoadMore = false, immOpen = false, isNotification = true, isOpen = false, isBack = false, isWindowsClose = false, isPlus = true, isCubee = true, isAppKilledEnter = false, isVideo, isFirst = true, isSearch = false, isSticker = false, isTagNotification = true;
    private ArrayList<com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.Message> searchList = new ArrayList<>();

    /**
     * Called by the host on back; each call closes one layer and returns false, in this order:
     * forwarding mode, the bottom panel, the search bar. It returns true only when none was open.
     * When the action-bar back arrow set isBack, the first two layers are skipped and only the
     * search bar is checked.
     */
    public boolean isWindowsClose() {
        if (!isBack) {
            if (tv_transfer.getVisibility() == View.VISIBLE) {
                showMessageTransfer(false);
                return false;
            }

            if (cl_windows.getVisibility() == View.VISIBLE) {
                showWindows(false);
                return false;
            }
        }

        //關閉搜尋
        if (cl_messageSearch.getVisibility() == View.VISIBLE) {
            // Closing search moves focus back to the message box and brings back the two
            // action-bar buttons hidden when search opened.
            mActivity.hideKeyboard();
            ed_message.requestFocus();
            img_searchBar.setVisibility(View.VISIBLE);
            img_group.setVisibility(View.VISIBLE);
            cl_messageSearch.setVisibility(View.GONE);
            isBack = false;
            return false;
        }

        return true;
    }

    /**
     * Returns "" for an empty list; otherwise the newest entry's hash, which can be the
     * millisecond hash of a local message still pending.
     */
    public String getLastMessageHash() {
        String hash = "";

        if (messageList.size() > 0)
            hash = messageList.get(messageList.size() - 1).hash;

        return hash;
    }

    /**
     * Assigned from each PhotoUploadListener as it is built, so it holds the receiver of the most
     * recent one; onDestroy unregisters it when non-null.
     */
    private BroadcastReceiver receiver;

    /**
     * Turns a finished image upload into a chat message: on COMPLETED it builds a type 2 message
     * carrying the uploaded URL, registers it as pending and sends it; waiting-for-network and
     * failure only show a toast.
     */
    private class PhotoUploadListener extends AWSUploader.UploadListener implements TransferListener {
        PhotoUploadListener(Context mContext, boolean isURI) {
            super(mContext, isURI);
            receiver = getReceiver();
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            switch (state) {
                case COMPLETED:
                    // The superclass handler runs only on completion, and before getURL() is read
                    // for the new message.
                    super.onStateChanged(id, state);

                    Message message = new Message();
                    message.sendID = DataManager.getInstance().getSP().getUserID();
                    message.content.type = 2;
                    message.content.asset.url = getURL();
                    // The millisecond timestamp is both the local key and the hash sent to the
                    // server, which echoes it back in the send result so the pending entry can be
                    // removed.
                    message.hash = String.valueOf(System.currentTimeMillis());
                    messageList.add(message);
                    sentMessageList.put(message.hash, message);
                    // The entry just added is the last one, so the type passed here is 2.
                    doChatRoomMessageSend(messageList.get(messageList.size() - 1).content.type, new String[]{getURL()}, message.hash);

                    break;
                case WAITING_FOR_NETWORK:
                    Toast.makeText(mActivity, getString(R.string.image_upload_wait_for_network_msg), Toast.LENGTH_SHORT).show();
                    break;
                case FAILED:
                    Toast.makeText(mActivity, getString(R.string.image_upload_fail_msg), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Two results are handled: images picked in the gallery, and a settings screen that
        // returned code 200, after which the fragment registers as observer again and asks
        // DataManager for the stored room detail.
        switch (requestCode) {
            case Reference.ChatRoomGroupFragment_PHOTO://相簿
                if (resultCode == Activity.RESULT_OK) {

                    List<LocalMedia> medias = PictureSelector.obtainMultipleResult(data);
                    // Set to the number of picked images; each successful send result lowers it,
                    // and a mode 1 reload runs only when it reaches 0. Example: 3 images give 3,
                    // the first two confirmations leave 2 and 1 without reloading, the third
                    // leaves 0 and reloads once.
                    photoRefresh = medias.size();

                    for (LocalMedia media : medias)
                        setPhotoUpload(media.getPath());
                }
                break;
            case Reference.REQUEST_GROUP_SETTING_RESULT:
                if (resultCode == 200) {
                    DataManager.getInstance().addObserver(this);
                    DataManager.getInstance().getLocalData(ChatroomDetailRes.class);
                }
                break;
        }
    }

    private String[] permissions;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, is ignored.
        if (grantResults.length < 1) return;

        if (requestCode == Reference.Request_PERMISSION || requestCode == Reference.Request_LOCATION_PERMISSION) {
            // One denied permission is enough to cancel: a toast is shown and neither the call nor
            // the trip lookup runs.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mActivity, getString(R.string.cannot_use_this_function), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // The request code tells which action was waiting: audio or camera for a call,
            // location for the trip map.
            if (requestCode == Reference.Request_PERMISSION)
                changeToCallingActivity();
            else {
                if (roomID != null)
                    doTripList(roomID);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the room ID, room type (default 1), whether the screen was entered after the app
        // process was killed, the last read message hash and the unread count given by the caller.
        if (getArguments() != null) {
            roomID = getArguments().getString("cpRoomID");
            roomType = getArguments().getInt("roomType", 1);
            isAppKilledEnter = getArguments().getBoolean("isAppKilledEnter", false);
            lastReadHash = getArguments().getString("lastReadHash", "");
            unreadNum = getArguments().getInt("unreadNum", 0);
        }
        // The clipboard service is fetched once here and used by the copy item of the message
        // dialog.
        cbMgr = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_chatroom, container, false);
        // The action bar is set up before findView, and its search handler uses views found later;
        // the handlers only run on taps, after both are done.
        setActionBar();
        findView();
        // The shared chat layout shows the member button and hides the call button in this
        // fragment; calls start from the member list instead.
        ll_member.setVisibility(View.VISIBLE);
        ll_call.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initList must run first: setListen attaches a listener to chatRoomMessageAdapter and
        // initSticker passes the sticker map to it, both created in initList.
        initList();
        setListen();
        initSticker();

        // The stored room detail is asked for before the network detail, so members and the
        // mention pattern can be ready before the fresh copy arrives.
        DataManager.getInstance().getLocalData(ChatroomDetailRes.class);
        doChatRoomDetail();

        // A draft is restored only on a fresh screen; onStop saves it.
        if (messageList.size() == 0) {
            ed_message.setText(DataManager.getInstance().getChatRoomMessage(roomID));
            ed_message.setSelection(ed_message.getText().length());
        }

        // First page with read set true; as the list is empty, doChatRoomMessage sends mode 0 with
        // a limit of 100 plus unreadNum.
        doChatRoomMessage(0, true, "");

        ViewGroup.LayoutParams lp = cl_windows.getLayoutParams();
        // The bottom panel is a third of the screen height; on a 2400 px tall display it gets 800
        // px.
        lp.height = getResources().getDisplayMetrics().heightPixels / 3;
        cl_windows.setLayoutParams(lp);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks this room as the one on screen; onStop resets it to "".
        DataManager.getInstance().setNotifyID(roomID);
        mActivity.hideKeyboard();

        // onActivityCreated already asked for the first page on the first start, so only later
        // starts (back from another screen) fetch the latest messages.
        if (!isFirst)
            doChatRoomMessage(1, true, "");
        else
            isFirst = false;
    }

    private void setActionBar() {
        mActivity.resetActionBar();

        //Back
        mActivity.setBack(true).setOnClickListener(v -> {
            isBack = true;
            mActivity.onBackPressed();
        });

        //搜尋
        img_searchBar = (ImageView) mActivity.setButton(1, R.drawable.ic_search_message);
        // Opening search closes the bottom panel, focuses the keyword box with the keyboard, and
        // hides the search and group buttons until search closes.
        img_searchBar.setOnClickListener(v -> {
            showWindows(false);
            ed_keyword.requestFocus();
            mActivity.showKeyboard(ed_keyword);
            img_searchBar.setVisibility(View.GONE);
            img_group.setVisibility(View.GONE);
            cl_messageSearch.setVisibility(View.VISIBLE);
        });

        // Room type 1 gets a tag-notification switch and a settings button; room type 8 gets a
        // trip button. Other types add neither here.
        switch (roomType) {
            case 1:
                //標籤提醒
                img_tagNotification = (ImageView) mActivity.setButton(0, R.drawable.ic_tag_notification_on);
                // The flag is flipped before the request so doNotificationSet sends the new value;
                // the icon is redrawn only when the result comes back with status 0.
                img_tagNotification.setOnClickListener(v -> {
                    notifyType = 1;
                    isTagNotification = !isTagNotification;
                    doNotificationSet();
                });

                //Setting
                img_group = (ImageView) mActivity.setButton(2, R.drawable.btn_me_setting);
                img_group.setColorFilter(getResources().getColor(android.R.color.white));
                img_group.setOnClickListener(v -> {
                    // Settings open only while a network is available; otherwise a toast reports
                    // that the info cannot be loaded.
                    if (DataManager.getInstance().isNetworkAvailable())
                        changeToChatRoomGroupSettingActivity();
                    else
                        Toast.makeText(mActivity, getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
                });
                break;
            case 8:
                img_group = (ImageView) mActivity.setButton(2, R.drawable.ic_trip);
                img_group.setOnClickListener(v -> {
                    // When the host is already TripMapActivity, back returns to that map instead
                    // of opening another one.
                    if (mActivity instanceof TripMapActivity) {
                        mActivity.onBackPressed();
                    } else {
                        permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

                        if (!Method.hasPermissions(mActivity, permissions))
                            requestPermissions(permissions, Reference.Request_LOCATION_PERMISSION);
                        else {
                            if (roomID != null)
                                doTripList(roomID);
                        }
                    }
                });
                break;
        }
    }

    private void findView() {
        lv_message = (SizeChangeListView) v.findViewById(R.id.lv_message);
        lv_search = (ListView) v.findViewById(R.id.lv_search);
        tv_newMessage = (TextView) v.findViewById(R.id.tv_newMessage);
        tv_notification = (TextView) v.findViewById(R.id.tv_notification);
        tv_transfer = (TextView) v.findViewById(R.id.tv_transfer);
        tv_searchTotal = (TextView) v.findViewById(R.id.tv_searchTotal);
        tv_noResult = (TextView) v.findViewById(R.id.tv_noResult);
        img_function = (ImageView) v.findViewById(R.id.img_function);
        img_cubee = (ImageView) v.findViewById(R.id.img_cubee);
        img_scrollToBottom = (ImageView) v.findViewById(R.id.img_scrollToBottom);
        img_notification = (ImageView) v.findViewById(R.id.img_notification);
        img_delete = (ImageView) v.findViewById(R.id.img_delete);
        img_search = (ImageView) v.findViewById(R.id.img_search);
        ed_message = (MentionEditText) v.findViewById(R.id.ed_message);
        ed_keyword = (EditText) v.findViewById(R.id.ed_keyword);
        btn_send = (Button) v.findViewById(R.id.btn_send);
        lv_mention = (ListView) v.findViewById(R.id.lv_mention);
        cl_windows = (ConstraintLayout) v.findViewById(R.id.cl_windows);
        cl_messageSearch = (ConstraintLayout) v.findViewById(R.id.cl_messageSearch);
        ll_function = (LinearLayout) v.findViewById(R.id.ll_function);
        ll_sendImage = (LinearLayout) v.findViewById(R.id.ll_sendImage);
        ll_notification = (LinearLayout) v.findViewById(R.id.ll_notification);
        ll_call = (LinearLayout) v.findViewById(R.id.ll_call);
        ll_member = (LinearLayout) v.findViewById(R.id.ll_member);
        rv_sticker = (RecyclerView) v.findViewById(R.id.rv_sticker);
        tl_sticker = (TabLayout) v.findViewById(R.id.tl_sticker);
    }

    /**
     * Each adapter gets the fragment's own list object, so the handlers below change those lists
     * in place and only call notifyDataSetChanged.
     */
    private void initList() {
        //聊天室訊息
        chatRoomMessageAdapter = new ChatRoomMessageAdapter(mActivity, messageList, true);
        lv_message.setAdapter(chatRoomMessageAdapter);

        //@標籤
        groupTagAdapter = new GroupTagAdapter(mActivity, filterMembers);
        lv_mention.setAdapter(groupTagAdapter);

        //搜尋
        messageSearchAdapter = new MessageSearchAdapter(mActivity, searchList);
        lv_search.setAdapter(messageSearchAdapter);
    }

    private void setListen() {
        //訊息
        lv_message.setOnTouchListener((v, event) -> {
            firstPosition = lv_message.getFirstVisiblePosition();

            if (lv_message.getChildAt(0) != null)
                topVisible = lv_message.getChildAt(0).getTop();
            else
                topVisible = 0;

            if (firstPosition < 5 && messageList.size() != 0 && isLoadMore) {
                isLoadMore = false;
                doChatRoomMessage(2, true, "");
            }

            return false;
        });

        lv_message.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // List positions are one ahead of messageList indices, as the item-click and
                // search handlers show, so a last visible position above count − 1 means the
                // newest message is on screen. Example: 50 messages, last visible position 50, 50
                // > 49, so both bottom hints hide.
                if (lv_message.getLastVisiblePosition() > chatRoomMessageAdapter.getCount() - 1) {
                    tv_newMessage.setVisibility(View.GONE);
                    img_scrollToBottom.setVisibility(View.GONE);
                } else {
                    // The scroll-to-bottom button is shown only while the new-message banner is
                    // hidden, so the two never show together.
                    if (tv_newMessage.getVisibility() != View.VISIBLE) {
                        img_scrollToBottom.post(() ->
                                img_scrollToBottom.setVisibility(View.VISIBLE));
                    }
                }
            }
        });

        lv_message.setOnResizeListener((w, h) -> {
            // When the newest message was visible before the resize, the list jumps back to the
            // end so the keyboard does not cover it.
            if (lv_message.getLastVisiblePosition() >= lv_message.getAdapter().getCount() - 1)
                lv_message.setSelection(lv_message.getAdapter().getCount());

            // immOpen is true only when the callback's second value is above -120 and the bottom
            // panel is closed; the panel buttons read it to decide whether to hide the keyboard
            // first.
            immOpen = h > -120 && isWindowsClose;
        });

        lv_message.setOnItemClickListener((parent, view, position, id) -> {
            // Taps do something only in forwarding mode, where text (type 1) and image (type 2)
            // messages toggle their isSelect flag. position − 1 turns the list position into the
            // messageList index.
            if (isOpen) {
                if (messageList.get(position - 1).content.type == 1 ||
                        messageList.get(position - 1).content.type == 2) {
                    messageList.get(position - 1).isSelect = !messageList.get(position - 1).isSelect;
                    chatRoomMessageAdapter.notifyDataSetChanged();
                }
            }
        });

        chatRoomMessageAdapter.setAdapterListener(new ChatRoomMessageAdapter.AdapterListener() {
            @Override
            public void onClick(int position, int view_id) {
                // view_id says which part of a row was hit: 0 long press, 1 avatar, 2 image, 5
                // sticker, 6 mention-by-name.
                switch (view_id) {
                    case 0:
                        if (immOpen)//隱藏鍵盤
                            mActivity.hideKeyboard();

                        //長按訊息
                        showMessageDialog(position);
                        break;
                    case 1://進入個人資訊
                        doCheckRelation(messageList.get(position).sendID);
                        break;
                    case 2:
                        //相片
                        showWindows(false);
                        Bundle bundle = new Bundle();
                        bundle.putString("PhotoID", messageList.get(position).content.asset.url);
                        mActivity.switchTo(new PictureAlbumFragment(), bundle);
                        break;
                    case 5:
                        // stickerIndex has the form "package_NN", so the part before "_" is the
                        // tab index; for "3_07" tab 3 is selected. The tab count check guards
                        // against packages beyond the tab strip, and the sticker panel is opened
                        // only if it is closed, which isCubee true indicates.
                        int index = Integer.parseInt(messageList.get(position).content.asset.stickerIndex.split("_")[0]);

                        if (tl_sticker.getTabCount() > index)
                            tl_sticker.getTabAt(index).select();

                        if (isCubee)
                            img_cubee.performClick();
                        break;
                    case 6:
                        // Appends "@name " to the current text; the name is turned into a user ID
                        // only when the message is sent.
                        ed_message.setText(ed_message.getText().toString() + "@" + messageList.get(position).name + " ");
                        showWindows(false);
                        mActivity.showKeyboard(ed_message);
                        break;

                }
            }

            @Override
            public void onClickedTag(int position, int index) {
                Bundle bundle = new Bundle();
                // index picks a range from the message's mentionRange list, whose mentionUserID
                // was set by setMessageRange.
                bundle.putString("visitedID", messageList.get(position).mentionRange.get(index).mentionUserID);
                mActivity.switchTo(new PersonalInfoFragment(), bundle);
            }
        });

        //收取新訊息
        tv_newMessage.setOnClickListener(v -> {
            // A zero-distance smooth scroll halts any running fling, so the following jump to the
            // end is not carried on by it.
            lv_message.smoothScrollBy(0, 0);
            lv_message.setSelection(chatRoomMessageAdapter.getCount());
        });

        //滑到最下方
        img_scrollToBottom.setOnClickListener(v ->
                tv_newMessage.performClick()
        );

        //功能選單
        img_function.setOnClickListener(v -> {
            // isPlus true means the function panel is closed: the keyboard is hidden if open, the
            // sticker button is reset to open its own panel, and the panel is shown 100 ms after
            // the hide call. When the panel is already open, the tap closes it and brings the
            // keyboard back.
            if (isPlus) {
                if (immOpen)//隱藏鍵盤
                    mActivity.hideKeyboard();

                isPlus = false;
                isCubee = true;

                img_function.setImageResource(R.drawable.btn_chatroom_keyboard);
                img_cubee.setImageResource(R.drawable.btn_chatroom_stick);
                ll_function.setVisibility(View.VISIBLE);
                rv_sticker.setVisibility(View.GONE);
                tl_sticker.setVisibility(View.GONE);

                new Handler().postDelayed(() -> showWindows(true), 100);
            } else {
                showWindows(false);
                mActivity.showKeyboard(ed_message);
            }
        });

        //cubee
        img_cubee.setOnClickListener(v -> {
            // Mirror of the function button for the sticker panel: it shows the sticker grid and
            // tabs instead of the function row, and resets isPlus so the function button opens its
            // own panel.
            if (isCubee) {
                if (immOpen)//隱藏鍵盤
                    mActivity.hideKeyboard();

                isPlus = true;
                isCubee = false;

                img_function.setImageResource(R.drawable.btn_chatroom_send);
                img_cubee.setImageResource(R.drawable.btn_chatroom_keyboard);
                ll_function.setVisibility(View.GONE);
                rv_sticker.setVisibility(View.VISIBLE);
                tl_sticker.setVisibility(View.VISIBLE);

                new Handler().postDelayed(() -> showWindows(true), 100);
            } else {
                showWindows(false);
                mActivity.showKeyboard(ed_message);
            }
        });

        ed_message.setOnClickListener(v -> {
            showWindows(false);
            // The keyboard is asked for 200 ms after the panel is closed.
            new Handler().postDelayed(() -> mActivity.showKeyboard(ed_message), 200);
        });

        lv_mention.setOnItemClickListener((parent, view, position, id) -> {
            lv_mention.setVisibility(View.GONE);
            // The pick time is stored per user; setMentionList later copies it into the member's
            // timestamp before sorting.
            DataManager.getInstance().saveMentionRecord(System.currentTimeMillis(), filterMembers.get(position).userID);

            // The picked member moves to the front of members, so the next unfiltered popup lists
            // them first.
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).userID.equals(filterMembers.get(position).userID)) {
                    Member tokenTag = members.get(i);
                    members.remove(i);
                    members.add(0, tokenTag);
                    break;
                }
            }

            // Replaces the text typed after "@" up to the cursor with the full name and a space.
            // Example: text "hi @ab" with the cursor at 6 and symbolIndex 3 gives replace(4, 6,
            // "abc ") and "hi @abc ".
            ed_message.getText().replace(symbolIndex + 1, ed_message.getSelectionEnd(), filterMembers.get(position).name + " ");
            symbolIndex = -1;
        });

        ed_message.setOnMentionListener(new MentionEditText.OnMentionListener() {
            @Override
            public void onMentionInput(int index) {
                // index is where the "@" was typed; the popup opens and cursorPositionChanged
                // filters it as the user types.
                symbolIndex = index;
                lv_mention.setVisibility(View.VISIBLE);
            }

            @Override
            public void cursorPositionChanged(int selectionStart, int selectionEnd) {
                // A selected range, rather than a plain cursor, hides the popup.
                if (selectionStart != selectionEnd)
                    lv_mention.setVisibility(View.GONE);

                // While a mention is active and the cursor is after its "@", the popup is
                // refilled; a cursor moved to or before the "@" ends the mention and sets
                // symbolIndex back to -1.
                if (symbolIndex != -1 && symbolIndex + 1 <= selectionEnd) {
                    filterMembers.clear();

                    // Cursor right after "@" with nothing typed yet: every member is listed.
                    if (symbolIndex + 1 == selectionEnd) {
                        filterMembers.addAll(members);
                        groupTagAdapter.notifyDataSetChanged();
                        lv_mention.setVisibility(View.VISIBLE);
                        return;
                    }

                    boolean isAdd = false;
                    // Otherwise members whose name contains the typed part, case-sensitive, are
                    // listed. Example: "@ab" matches "abc" and "xab" but not "Ab"; with no match
                    // the popup hides.
                    if (ed_message.getText().toString().length() > symbolIndex + 1) {
                        for (Member tmpMember : members)
                            if (tmpMember.name.contains(ed_message.getText().toString().substring(symbolIndex + 1, selectionEnd))) {
                                filterMembers.add(tmpMember);
                                isAdd = true;
                            }
                    }

                    groupTagAdapter.notifyDataSetChanged();
                    lv_mention.setVisibility(isAdd ? View.VISIBLE : View.GONE);
                } else {
                    symbolIndex = -1;
                    lv_mention.setVisibility(View.GONE);
                }
            }
        });

        //送出
        btn_send.setOnClickListener(v -> {
            // An empty box sends nothing. The local pending copy keeps the text as typed, with
            // names, while the outgoing text is rewritten to user IDs below.
            if (ed_message.getText().length() != 0) {
                Message message = new Message();
                message.sendID = DataManager.getInstance().getSP().getUserID();
                message.content.type = 1;
                message.content.asset.txt = ed_message.getText().toString();
                message.hash = String.valueOf(System.currentTimeMillis());
                messageList.add(message);
                sentMessageList.put(message.hash, message);

                //LHAT
                ArrayList<String> tagList = new ArrayList<>();
                // Only names that MentionEditText reports as mentions and that match a current
                // member exactly are converted; the inner loop stops at the first member with that
                // name.
                if (members.size() > 0) {
                    List<String> mentionList = ed_message.getMentionList(true);
                    if (mentionList.size() > 0) {
                        for (int i = 0; i < mentionList.size(); i++) {
                            for (Member member : members) {
                                if (mentionList.get(i).equals(member.name)) {
                                    // Each @mention of the name is replaced in the outgoing text by
                                    // the member's user ID, and the ID is added to tagIds. The name
                                    // is matched literally, and plain text without "@" is kept.
                                    ed_message.setText(ed_message.getText().toString().replace("@" + member.name, "@" + member.userID));
                                    tagList.add(member.userID);
                                    break;
                                }
                            }
                        }
                    }
                }

                // tagIds is sent only when at least one mention was resolved; otherwise null is
                // passed and the request field is left unset.
                doChatRoomMessageSend(1, new String[]{ed_message.getText().toString()}, message.hash,
                        tagList.size() > 0 ? tagList.toArray(new String[tagList.size()]) : null);
            }
        });

        //照片
        ll_sendImage.setOnClickListener(v ->
                PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())
                        .imageEngine(GlideEngine.createGlideEngine())
                        .theme(R.style.picture_white_style)
                        .maxSelectNum(10)// 最大图片选择数量 int
                        .minSelectNum(1)// 最小选择数量 int
                        .imageSpanCount(4)// 每行显示个数 int
                        .selectionMode(PictureConfig.MULTIPLE)// 多选 or 单选 PictureConfig.MULTIPLE or PictureConfig.SINGLE
                        .isPreviewImage(true)// 是否可预览图片 true or false
                        .isCamera(false)// 是否显示拍照按钮 true or false
                        .isZoomAnim(true)// 图片列表点击 缩放效果 默认true
                        .isEnableCrop(false)// 是否裁剪 true or false
                        .isCompress(false)// 是否压缩 true or false
                        .isGif(false)// 是否显示gif图片 true or false
                        .isOpenClickSound(false)// 是否开启点击声音 true or false
                        .isPreviewEggs(true)// 预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中) true or false
                        .isPageStrategy(true, 60, true)
                        .forResult(Reference.ChatRoomGroupFragment_PHOTO)
        );

        //通知
        ll_notification.setOnClickListener(v -> {
            // Only room type 1 can toggle notifications; other types just show a toast. The flag
            // is flipped before the request so the new value is sent.
            if (roomType == 1) {
                notifyType = 0;
                isNotification = !isNotification;
                doNotificationSet();
            } else {
                Toast.makeText(mActivity, getString(R.string.feature_disable_msg), Toast.LENGTH_SHORT).show();
            }
        });

        //成員
        ll_member.setOnClickListener(v -> {
            // Nothing happens until a room detail has arrived, since the list is built from its
            // members.
            if (chatroomDetailRes != null)
                showMemberList();
        });

        //聊天訊息轉傳
        tv_transfer.setOnClickListener(v -> {
            // Selected messages are collected in list order; with none selected a toast asks for
            // one and nothing opens.
            for (int i = 0; i < messageList.size(); i++) {
                if (messageList.get(i).isSelect)
                    transferMessageList.add(messageList.get(i));
            }

            if (transferMessageList.size() > 0)
                changeToTransferActivity();
            else
                Toast.makeText(mActivity, getString(R.string.select_one_message), Toast.LENGTH_SHORT).show();

        });

        //搜尋
        ed_keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The clear icon is visible exactly while the keyword box has text.
                if (ed_keyword.getText().toString().length() > 0)
                    img_delete.setVisibility(View.VISIBLE);
                else
                    img_delete.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ed_keyword.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's search action runs the same path as the search icon.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                img_search.performClick();
                return true;
            }
            return false;
        });

        img_delete.setOnClickListener(v ->
                ed_keyword.setText("")
        );

        img_search.setOnClickListener(v -> {
            String content = ed_keyword.getText().toString();

            // An empty keyword only shows a toast. A keyword of whitespace alone, such as "   ",
            // fails the ".*\\S.*" check and shows the empty-result view without a request;
            // anything with a visible character is sent to the server.
            if (content.length() > 0) {
                if (content.matches(".*\\S.*"))
                    doChatRoomMsgSearch();
                else {
                    searchList.clear();
                    messageSearchAdapter.notifyDataSetChanged();
                    tv_searchTotal.setVisibility(View.GONE);
                    tv_noResult.setVisibility(View.VISIBLE);
                }
            } else
                Toast.makeText(mActivity, getString(R.string.enter_messages), Toast.LENGTH_SHORT).show();
        });

        lv_search.setOnItemClickListener((parent, view, position, id) -> {
            mActivity.hideKeyboard();
            ed_message.requestFocus();
            isSearch = true;

            // When the hit is already loaded, the list jumps to it (index + 1 for the position
            // offset) and search closes. Otherwise isSearch stays true and a mode 1 reload is
            // asked for with the hit's hash; the ChatroomMessageRes branch then selects position 0
            // and closes search.
            for (int i = 0; i < messageList.size(); i++) {
                if (messageList.get(i).hash.equals(searchList.get(position).hash)) {
                    isSearch = false;

                    lv_message.setSelection(i + 1);
                    img_searchBar.setVisibility(View.VISIBLE);
                    img_group.setVisibility(View.VISIBLE);
                    cl_messageSearch.setVisibility(View.GONE);
                    break;
                }
            }

            if(isSearch)
                doChatRoomMessage(1, true, searchList.get(position).hash);
        });

    }

    /**
     * Builds the rows from the room detail, leaving out the current user. With no other member
     * only a toast is shown. Picking a row asks for that member's target info, and the
     * ChatroomTargetRes answer opens the call dialog.
     */
    private void showMemberList() {
        ArrayList<Result_client> tmpList = new ArrayList<>();

        for (Member m : chatroomDetailRes.results.members) {
            if (!m.userID.equals(DataManager.getInstance().getSP().getUserID())) {
                Result_client tmpClient = new Result_client();
                tmpClient.userID = m.userID;
                tmpClient.userName = m.name;
                tmpClient.userPhoto = m.photo;
                tmpList.add(tmpClient);
            }
        }

        if (tmpList.size() == 0) {
            Toast.makeText(mActivity, getString(R.string.no_members), Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog dialog = DialogManager.getInstance().createDialog(mActivity);
        final View view = View.inflate(mActivity, R.layout.chatroom_member_list_dialog, null);
        dialog.setContentView(view);

        ListView lv_member = (ListView) view.findViewById(R.id.lv_member);
        ListMessageFriendAdapter adapter = new ListMessageFriendAdapter(mActivity, tmpList, 0);
        lv_member.setAdapter(adapter);

        lv_member.setOnItemClickListener((parent, view1, position, id) -> {
            dialog.cancel();
            doChatroomTarget(tmpList.get(position).userID);
        });
    }

    /**
     * The action button depends on relation: not a friend and not invited shows "add friend", not
     * a friend but invited hides it, a friend shows "chat". Its handler sends an add-friend
     * request for non-friends and a chat request for friends; ChatWithPeopleRes then switches to
     * the one-to-one room.
     */
    private void showPersonalInfoDialog(CheckRelationRes res) {
        AlertDialog dialog = DialogManager.getInstance().createDialog(mActivity);
        Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final View view = View.inflate(mActivity, R.layout.detail_friend_dialog, null);
        dialog.setContentView(view);

        ConstraintLayout cl_background = (ConstraintLayout) view.findViewById(R.id.cl_background);
        ImageView img_cancel = (ImageView) view.findViewById(R.id.img_cancel);
        ImageView img_member = (ImageView) view.findViewById(R.id.img_member);
        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        ImageView img_edit = (ImageView) view.findViewById(R.id.img_edit);
        Button btn_function = (Button) view.findViewById(R.id.btn_function);
        Button btn_personalInfo = (Button) view.findViewById(R.id.btn_personalInfo);

        AsyncImageLoader.loadImage(img_member, res.result.userPhoto);
        tv_name.setText(res.result.userName);

        if (!res.result.isFriend) {
            if (!res.result.isInvited) {
                btn_function.setText(R.string.friend_add);
                btn_function.setVisibility(View.VISIBLE);
            } else
                btn_function.setVisibility(View.GONE);
        } else {
            btn_function.setText(R.string.chat);
            btn_function.setVisibility(View.VISIBLE);
        }

        cl_background.setOnClickListener(v -> dialog.cancel());
        img_cancel.setOnClickListener(v -> dialog.cancel());
        // The edit icon closes this dialog and opens the nickname editor for the same user.
        img_edit.setOnClickListener(v -> {
            dialog.cancel();
            showEditNicknameDialog(res);
        });

        btn_function.setOnClickListener(v -> {
            dialog.cancel();

            if (!res.result.isFriend)
                doAddFriend(res.result.userID);
            else
                doChatWithPeople(res.result.userID);
        });

        btn_personalInfo.setOnClickListener(v -> {
            dialog.cancel();

            Bundle bundle = new Bundle();
            bundle.putString("visitedID", res.result.userID);
            mActivity.switchTo(new PersonalInfoFragment(), bundle);
        });
    }

    private void showEditNicknameDialog(CheckRelationRes res) {
        AlertDialog dialog = DialogManager.getInstance().createDialog(mActivity);

        final View view = View.inflate(mActivity, R.layout.edit_nickname_dialog, null);
        dialog.setContentView(view);
        // Clearing these two window flags lets the dialog's edit field receive focus and the soft
        // keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        TextView tv_nameNumber = (TextView) view.findViewById(R.id.tv_nameNumber);
        final EditText ed_name = (EditText) view.findViewById(R.id.ed_name);
        final ImageView img_delete = (ImageView) view.findViewById(R.id.img_delete);
        final Button btn_save = (Button) view.findViewById(R.id.btn_save);

        ed_name.setText(res.result.userName);
        ed_name.setHint(res.result.realName);
        ed_name.setSelection(ed_name.getText().toString().length());
        // The "n/20" counter is display only and is updated after each change.
        tv_nameNumber.setText(ed_name.getText().toString().length() + "/20");

        ed_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                img_delete.setVisibility(s.toString().length() > 0 ? View.VISIBLE : View.GONE);
                tv_nameNumber.setText(s.toString().length() + "/20");
            }
        });

        ed_name.setOnEditorActionListener((v, keyCode, event) -> {
            // Only actions delivered with a key event whose code is Enter trigger save; an IME
            // action that comes without an event is ignored.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                btn_save.performClick();
                return true;
            }
            return false;
        });
        img_delete.setOnClickListener(v ->
                ed_name.setText("")
        );

        btn_save.setOnClickListener(v -> {
            dialog.cancel();
            mActivity.hideKeyboard();

            // A non-empty name different from the current one is saved. An emptied field resets
            // the nickname to the real name, but only when that differs from the current name. Any
            // other case sends nothing.
            if (ed_name.getText().toString().length() > 0 && !ed_name.getText().toString().equals(res.result.userName))
                doUserNicknameEdit(ed_name.getText().toString(), res.result.userID);
            else if (ed_name.getText().toString().length() == 0 && !res.result.realName.equals(res.result.userName))
                doUserNicknameEdit(res.result.realName, res.result.userID);
        });
    }

    private void showCallDialog() {
        // Requires chatroomTargetRes, set in the ChatroomTargetRes branch of update; with no
        // target the dialog is not built.
        if (chatroomTargetRes.results.target == null)
            return;

        AlertDialog dialog = DialogManager.getInstance().createDialog(mActivity);
        final View view = View.inflate(mActivity, R.layout.member_dialog, null);
        dialog.setContentView(view);

        ConstraintLayout cl_background = (ConstraintLayout) view.findViewById(R.id.cl_background);
        ImageView img_member = (ImageView) view.findViewById(R.id.civ_member);
        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        LinearLayout ll_webPhone = (LinearLayout) view.findViewById(R.id.ll_webPhone);
        LinearLayout ll_webVideo = (LinearLayout) view.findViewById(R.id.ll_webVideo);
        ImageView img_cancel = (ImageView) view.findViewById(R.id.img_cancel);

        AsyncImageLoader.loadImage(img_member, chatroomTargetRes.results.target.photo);
        tv_name.setText(chatroomTargetRes.results.target.name);

        cl_background.setOnClickListener(v -> dialog.cancel());
        img_cancel.setOnClickListener(v -> dialog.cancel());

        img_member.setOnClickListener(v -> {
            dialog.cancel();
            Bundle bundle = new Bundle();
            bundle.putString("visitedID", chatroomTargetRes.results.target.userID);
            mActivity.switchTo(new PersonalInfoFragment(), bundle);
        });

        ll_webPhone.setOnClickListener(v -> {
            dialog.cancel();
            permissions = new String[]{Manifest.permission.RECORD_AUDIO};
            // isVideo is set before any permission request, so the call started later from
            // onRequestPermissionsResult keeps the chosen mode. A voice call needs audio recording
            // only.
            isVideo = false;

            if (!Method.hasPermissions(mActivity, permissions))
                requestPermissions(permissions, Reference.Request_PERMISSION);
            else
                changeToCallingActivity();
        });

        ll_webVideo.setOnClickListener(v -> {
            dialog.cancel();
            // A video call needs camera and audio recording; both must be granted.
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            isVideo = true;

            if (!Method.hasPermissions(mActivity, permissions))
                requestPermissions(permissions, Reference.Request_PERMISSION);
            else
                changeToCallingActivity();
        });
    }

    private void showMessageDialog(final int position) {
        final ArrayList<String> itemList = new ArrayList<>();

        // Items depend on the message: time 0 (the local messages built here never set it) gets
        // resend, delete, cancel. A text message gets copy, unsend for own or delete for others,
        // transfer in room type 1, and cancel. Other types get unsend or delete, transfer for
        // images in room type 1, and cancel.
        if (messageList.get(position).time == 0) {
            itemList.add(getString(R.string.message_resend));
            itemList.add(getString(R.string.message_delete));
            itemList.add(getString(R.string.cancel));
        } else {
            if (messageList.get(position).content.type == 1) {
                itemList.add(getString(R.string.message_copy));
                itemList.add(getString(messageList.get(position).sendID.equals(DataManager.getInstance().getSP().getUserID()) ? R.string.message_unsend : R.string.message_delete));
                if (roomType == 1)
                    itemList.add(getString(R.string.message_transfer));
                itemList.add(getString(R.string.cancel));
            } else {
                itemList.add(getString(messageList.get(position).sendID.equals(DataManager.getInstance().getSP().getUserID()) ?
                        R.string.message_unsend : R.string.message_delete));

                if (roomType == 1 && messageList.get(position).content.type == 2) {
                    itemList.add(getString(R.string.message_transfer));
                }

                itemList.add(getString(R.string.cancel));
            }
        }

        DialogManager.getInstance().showList(mActivity, itemList.toArray(new String[]{}))
                .setOnItemClickListener((parent, view, pos, id) -> {
                    DialogManager.getInstance().cancelDialog();

                    // The click handler maps positions back by the same tests used to build the
                    // list, so a change to one must be made to the other. Example: an image in
                    // room type 1 lists unsend, transfer, cancel; position 2 is cancel, and the
                    // pos == 2 branch skips it because it requires type 1.
                    if (pos == 0) {
                        if (messageList.get(position).time == 0)
                            resendMessage(position);
                        else if (messageList.get(position).content.type == 1) {
                            ClipData clip = ClipData.newPlainText("copiedText", messageList.get(position).content.asset.txt);
                            cbMgr.setPrimaryClip(clip);
                        } else {
                            if (messageList.get(position).sendID.equals(DataManager.getInstance().getSP().getUserID()))
                                showMessageUnsendDialog(position);
                            else
                                showMessageDeleteDialog(position);
                        }
                    } else if (pos == 1) {
                        if (messageList.get(position).time == 0)
                            showMessageDeleteDialog(position);
                        else if (messageList.get(position).content.type == 1) {
                            if (messageList.get(position).sendID.equals(DataManager.getInstance().getSP().getUserID()))
                                showMessageUnsendDialog(position);
                            else
                                showMessageDeleteDialog(position);
                        } else {
                            if (roomType == 1 && messageList.get(position).content.type == 2) {
                                showMessageTransfer(true);
                            }
                        }
                    } else if (pos == 2) {
                        // Position 2 is transfer only for a sent text message in room type 1; for
                        // every other layout it is cancel and nothing runs.
                        if (roomType == 1) {
                            if (messageList.get(position).time != 0 && messageList.get(position).content.type == 1)
                                showMessageTransfer(true);
                        }
                    }
                });
    }

    private ClipboardManager cbMgr;

    private void resendMessage(int position) {
        // A position beyond the list, for a message removed in the meantime, is ignored.
        if (messageList.size() <= position)
            return;

        String[] assets = new String[]{};

        Message message = new Message();
        message.sendID = DataManager.getInstance().getSP().getUserID();
        message.content.type = messageList.get(position).content.type;

        // Text resends its txt and images (2) and stickers (8) resend their URL; any other type is
        // sent with an empty asset array.
        switch (messageList.get(position).content.type) {
            case 1:
                message.content.asset.txt = messageList.get(position).content.asset.txt;
                assets = new String[]{messageList.get(position).content.asset.txt};
                break;
            case 2:
            case 8:
                message.content.asset.url = messageList.get(position).content.asset.url;
                assets = new String[]{messageList.get(position).content.asset.url};
                break;
        }

        // The old entry is dropped from both collections and the copy is appended at the end with
        // a new hash, so it shows as the newest pending message.
        message.hash = String.valueOf(System.currentTimeMillis());
        sentMessageList.remove(messageList.get(position).hash);
        messageList.remove(position);
        messageList.add(message);

        // A resent sticker needs its stickerIndex parsed again from the URL for the adapter.
        if (message.content.type == 8)
            setStickerAsset();

        sentMessageList.put(message.hash, message);
        doChatRoomMessageSend(message.content.type, assets, message.hash);
        Toast.makeText(mActivity, getString(R.string.resend), Toast.LENGTH_SHORT).show();
    }

    private void showMessageUnsendDialog(int position) {
        DialogManager.getInstance().showMessage(mActivity, getString(R.string.chat_message_unsend_msg), true)
                .setOnClickListener(v -> {
                    DialogManager.getInstance().cancelDialog();
                    // The withdraw request reads the hash at position, so it must be sent before
                    // that entry is replaced. The type 101 message from the current user shows the
                    // withdrawal at once; the ChatRoomMessageWithdrawRes answer then triggers a
                    // mode 1 reload.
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
                .setOnClickListener(v -> {
                    DialogManager.getInstance().cancelDialog();

                    // Only sent messages (time not 0) are deleted on the server; an unsent one is
                    // just dropped from the pending map.
                    if (messageList.get(position).time != 0)
                        doChatRoomDelete(position);
                    else
                        sentMessageList.remove(messageList.get(position).hash);

                    // Keeps unreadMarkIndex pointing at the marker when an earlier row is removed.
                    // Example: marker at 10, deleting index 4 makes it 9.
                    if (position < unreadMarkIndex)
                        --unreadMarkIndex;

                    messageList.remove(position);
                    chatRoomMessageAdapter.notifyDataSetChanged();
                });
    }

    //逐則轉傳
    private void showMessageTransfer(boolean isShow) {
        // Entering forwarding mode hides the action-bar buttons and mention popup, makes the input
        // single-line, shows the transfer button, closes the bottom panel and passes false to the
        // adapter's setItemClick; leaving it restores the buttons and passes true.
        if (isShow) {
            img_searchBar.setVisibility(View.GONE);
            img_group.setVisibility(View.GONE);
            lv_mention.setVisibility(View.GONE);
            isOpen = true;
            ed_message.setSingleLine(true);
            tv_transfer.setVisibility(View.VISIBLE);
            showWindows(false);
            chatRoomMessageAdapter.setItemClick(false);
        } else {
            img_searchBar.setVisibility(View.VISIBLE);
            img_group.setVisibility(View.VISIBLE);
            isOpen = false;
            ed_message.setSingleLine(false);
            tv_transfer.setVisibility(View.GONE);
            chatRoomMessageAdapter.setItemClick(true);
        }
    }

    private void showWindows(boolean isShow) {
        // Closing the panel resets both toggles and icons, so the next tap on either button opens
        // its panel.
        if (isShow) {
            isWindowsClose = false;
            lv_mention.setVisibility(View.GONE);
            cl_windows.setVisibility(View.VISIBLE);
        } else {
            isWindowsClose = true;
            cl_windows.setVisibility(View.GONE);
            isPlus = true;
            isCubee = true;
            img_function.setImageResource(R.drawable.btn_chatroom_send);
            img_cubee.setImageResource(R.drawable.btn_chatroom_stick);
        }
    }

    /**
     * The tag icon exists only in room type 1. The general label shows the action a tap would
     * take: with notifications on it reads "notify off".
     */
    private void showNotification() {
        if (roomType == 1) {
            img_tagNotification.setImageResource(isTagNotification ? R.drawable.ic_tag_notification_on : R.drawable.ic_tag_notification_off);
        }

        if (isNotification) {
            img_notification.setImageResource(R.drawable.btn_chat_room_toolbox_alarm_on);
            tv_notification.setText(getString(R.string.notify_off));
        } else {
            img_notification.setImageResource(R.drawable.btn_chat_room_toolbox_alarm_off);
            tv_notification.setText(getString(R.string.notify_on));
        }
    }

    /**
     * Rebuilds members from the room detail without the current user. Walking from the end lets
     * removal by index skip no entry. Each remaining member gets the timestamp of a matching
     * stored mention record, if any, before sorting with ChatRoomMemberComparator.
     */
    private void setMentionList() {
        members.clear();
        members.addAll(Arrays.asList(chatroomDetailRes.results.members));

        ArrayList<Tag> tagRecord = DataManager.getInstance().getMentionRecord();

        for (int i = members.size() - 1; i >= 0; i--) {
            if (members.get(i).userID.equals(DataManager.getInstance().getSP().getUserID())) {
                members.remove(members.get(i));
                continue;
            }

            if (tagRecord == null)
                continue;

            for (Tag tmpTag : tagRecord) {
                if (tmpTag.tagID.equals(members.get(i).userID)) {
                    members.get(i).timestamp = tmpTag.timestamp;
                    break;
                }
            }
        }

        Collections.sort(members, ChatRoomMemberComparator.INSTANCE);

        filterMembers.clear();
        filterMembers.addAll(members);
        groupTagAdapter.notifyDataSetChanged();

        // With more than 3 members the popup is capped at screen height / 3.8; on a 2400 px
        // display that is 631 px.
        if (groupTagAdapter.getCount() > 3) {
            ViewGroup.LayoutParams mentionListParams = lv_mention.getLayoutParams();
            mentionListParams.height = (int) (getResources().getDisplayMetrics().heightPixels / 3.8);
            lv_mention.setLayoutParams(mentionListParams);
        }
    }

    /**
     * Adds one key per image of the typed-array resource: startPackageID, "_", and the 1-based
     * index in two digits. Example: package 4, third image gives "4_03". The TypedArray is
     * recycled once the IDs are read.
     */
    private void createStickerList(int startPackageID, int sticker) {
        DecimalFormat df = new DecimalFormat("00");
        TypedArray imgs = getResources().obtainTypedArray(sticker);

        for (int i = 0; i < imgs.length(); i++)
            stickerRecord.put(startPackageID + "_" + df.format(i + 1), imgs.getResourceId(i, 0));

        imgs.recycle();
    }

    /**
     * Grid adapter for one sticker tab; it keeps its own copy of drawable IDs, so the caller's
     * list can be cleared and refilled before setSticker is called.
     */
    private class CubeeImageAdapter extends RecyclerView.Adapter<CubeeImageAdapter.ViewHolder> {

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView img_sticker;

            ViewHolder(View view) {
                super(view);
                img_sticker = (ImageView) view.findViewById(R.id.img_sticker);
            }
        }

        private ArrayList<Integer> mList = new ArrayList<>();
        private DecimalFormat df = new DecimalFormat("00");

        CubeeImageAdapter(ArrayList<Integer> IDList) {
            mList.addAll(IDList);
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cubee_item, parent, false);

            return new ViewHolder(itemView);
        }

        // Get the size of dataSet (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mList.size();
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.img_sticker.setImageResource(mList.get(position));
            holder.img_sticker.setOnClickListener(v -> {
                // isSticker drops taps for 500 ms after a send, so a double tap does not send the
                // sticker twice.
                if (!isSticker) {
                    isSticker = true;
                    new Handler().postDelayed(() -> isSticker = false, 500);
                    Message message = new Message();
                    message.sendID = DataManager.getInstance().getSP().getUserID();
                    message.content.type = 8;
                    // The sticker key is formatted into the URL template: in tab 0 it is taken
                    // from stickerList at the same position, in other tabs it is the tab number
                    // plus the two-digit position + 1. Example: tab 2, first cell gives "2_01".
                    message.content.asset.url = MessageFormat.format("https://assets.example/sticker/sticker{0}.png",
                            tabPosition == 0 ? stickerList.get(position) : tabPosition + "_" + df.format(position + 1));
                    message.hash = String.valueOf(System.currentTimeMillis());
                    messageList.add(message);
                    // Fills stickerIndex of the new message from its URL so the adapter can draw
                    // it from stickerRecord.
                    setStickerAsset();
                    sentMessageList.put(message.hash, message);
                    doChatRoomMessageSend(8, new String[]{message.content.asset.url}, message.hash);
                    // The same key goes to the recent-sticker record that tab 0 lists.
                    DataManager.getInstance().saveStickerRecord(System.currentTimeMillis(),
                            tabPosition == 0 ? stickerList.get(position) : tabPosition + "_" + df.format(position + 1));
                }
            });
        }

        /**
         * Copies the given IDs, so later changes to the caller's list do not reach the adapter
         * until the next call.
         */
        void setSticker(ArrayList<Integer> list) {
            mList.clear();
            mList.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * Recent sticker keys from DataManager; their order gives tab 0's order, and the sticker
     * adapter reads it by cell position.
     */
    private ArrayList<String> stickerList;

    private void initSticker() {
        // Colored tab icons; id2 holds the gray ones. Both are indexed by tab position, so the tab
        // strip must not have more tabs than these arrays. Tab 0 uses the colored icon at setup as
        // the first tab starts selected.
        int[] id1 = new int[]{
                R.drawable.ic_used_sticker,
                R.drawable.ic_sticker_first,
                R.drawable.ic_sticker_second,
                R.drawable.ic_sticker_third,
                R.drawable.ic_sticker_christmas,
                R.drawable.ic_sticker_ghost,
                R.drawable.ic_sticker_valentine,
                R.drawable.ic_sticker_buzzword,
                R.drawable.ic_sticker_tobacco,
                R.drawable.ic_sticker_doubleten,
                R.drawable.ic_sticker_tips
        };
        int[] id2 = new int[]{
                R.drawable.ic_used_sticker,
                R.drawable.ic_sticker_first_gray,
                R.drawable.ic_sticker_second_gray,
                R.drawable.ic_sticker_third_gray,
                R.drawable.ic_sticker_christmas_gray,
                R.drawable.ic_sticker_ghost_gray,
                R.drawable.ic_sticker_valentine_gray,
                R.drawable.ic_sticker_buzzword_gray,
                R.drawable.ic_sticker_tobacco_gray,
                R.drawable.ic_sticker_doubleten_gray,
                R.drawable.ic_sticker_tips_gray
        };

        for (int i = 0; i < tl_sticker.getTabCount(); i++) {
            @SuppressLint("InflateParams") View customView = View.inflate(mActivity, R.layout.custom_tab_layout, null);
            ImageView img_icon = customView.findViewById(R.id.img_icon);
            img_icon.setImageResource(i == 0 ? id1[i] : id2[i]);
            Objects.requireNonNull(tl_sticker.getTabAt(i)).setCustomView(customView);
        }

        // Package numbers 1–10 match the tab indices that filter by key prefix.
        createStickerList(1, R.array.cubee_sticker_first);
        createStickerList(2, R.array.cubee_sticker_second);
        createStickerList(3, R.array.cubee_sticker_third);
        createStickerList(4, R.array.cubee_sticker_xmas);
        createStickerList(5, R.array.cubee_sticker_ghost);
        createStickerList(6, R.array.cubee_sticker_valentine);
        createStickerList(7, R.array.cubee_sticker_buzzword);
        createStickerList(8, R.array.cubee_sticker_tobacco);
        createStickerList(9, R.array.cubee_sticker_doubleten);
        createStickerList(10, R.array.cubee_sticker_tips);
        // The message adapter resolves received stickers through this map.
        chatRoomMessageAdapter.setStickerRecord(stickerRecord);

        final ArrayList<Integer> cubeeList = new ArrayList<>();
        stickerList = DataManager.getInstance().getStickerRecord();

        // Each recent key that exists in stickerRecord adds its drawable; keys with no match are
        // skipped.
        if (stickerList != null) {
            for (String key : stickerList.toArray(new String[]{})) {
                for (String k : stickerRecord.keySet()) {
                    if (k.equals(key)) {
                        cubeeList.add(stickerRecord.get(k));
                        break;
                    }
                }
            }
        }

        cubeeImageAdapter = new CubeeImageAdapter(cubeeList);
        rv_sticker.setAdapter(cubeeImageAdapter);

        rv_sticker.setLayoutManager(new GridLayoutManager(mActivity, 4));

        tl_sticker.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabPosition = tab.getPosition();
                final View customView = tab.getCustomView();

                if (customView != null) {
                    ImageView img_icon = customView.findViewById(R.id.img_icon);
                    img_icon.setImageResource(id1[tabPosition]);
                }

                cubeeList.clear();

                // Other tabs list the stickers whose key prefix equals the tab index. Splitting on
                // "_" keeps tab 1 from also taking "10_…" keys, which startsWith("1") would match.
                if (tabPosition != 0) {
                    for (String key : stickerRecord.keySet()) {
                        if (key.split("_")[0].equals(String.valueOf(tabPosition)))
                            cubeeList.add(stickerRecord.get(key));
                    }
                } else {
                    // Tab 0 reads the recent record again, so stickers sent since the last visit
                    // are included.
                    stickerList = DataManager.getInstance().getStickerRecord();

                    if (stickerList != null) {
                        for (String key : stickerList.toArray(new String[]{})) {
                            for (String k : stickerRecord.keySet()) {
                                if (k.equals(key)) {
                                    cubeeList.add(stickerRecord.get(k));
                                    break;
                                }
                            }
                        }
                    }
                }

                cubeeImageAdapter.setSticker(cubeeList);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                final View customView = tab.getCustomView();

                if (customView != null) {
                    ImageView img_icon = customView.findViewById(R.id.img_icon);
                    // tabPosition still holds the old tab here because TabLayout reports the
                    // unselected tab before the new selection, so the correct icon turns gray.
                    img_icon.setImageResource(id2[tabPosition]);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * For each sticker message without a stickerIndex and whose URL contains "sticker", "_" and
     * ".", the index is the text between the last "sticker" and the last ".". Example: a URL
     * ending in sticker3_07.png gives "3_07". Messages that already have an index are left alone.
     */
    private void setStickerAsset() {
        for (Message message : messageList) {
            if (message.content.type == 8 &&
                    message.content.asset.url != null &&
                    message.content.asset.url.length() > 0 && message.content.asset.stickerIndex == null &&
                    message.content.asset.url.contains("sticker") &&
                    message.content.asset.url.contains("_") &&
                    message.content.asset.url.contains("."))
                message.content.asset.stickerIndex =
                        message.content.asset.url.substring(message.content.asset.url.lastIndexOf("sticker") + "sticker".length(), message.content.asset.url.lastIndexOf("."));
        }
    }

    /**
     * Wraps the keyword in regex quotes: "a.b" becomes \Qa.b\E and matches only that literal text.
     */
    private String filterString(String keyword) {
        return Pattern.quote(keyword);
    }

    private ArrayList<Range> setMessageRange(String regex, String content, boolean isLHAT) {
        ArrayList<Range> mentionRange = new ArrayList<>();

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);

        int start, end = -1;

        while (matcher.find()) {
            String str = matcher.group();
            start = end != -1 ? content.indexOf(str, end) : content.indexOf(str);
            end = start + str.length();

            Range range = new Range();
            range.start = start;
            range.end = end;

            if(isLHAT) {
                if (chatroomDetailRes != null) {
                    for (Member m : chatroomDetailRes.results.members) {
                        if (m.name.equals(str.substring(1))) {
                            range.mentionUserID = m.userID;
                            break;
                        }
                    }
                }
            }

            mentionRange.add(range);
        }

        return mentionRange;
    }

    private void setPhotoUpload(String url) {
        // Above Android Q the path is parsed as a URI string and uploaded without a size check. On
        // older versions it is a file path, and a file of 0 bytes or of 15728640 bytes (15 MiB) or
        // more is refused with the oversize toast.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            AWSUploader.beginUpload(mActivity, Uri.parse(url), new PhotoUploadListener(mActivity, false));
        } else {
            File photo = new File(url);
            double photoSize = photo.length();

            if (photoSize != 0 && photoSize < 15728640)
                AWSUploader.beginUpload(mActivity, Uri.fromFile(photo), new PhotoUploadListener(mActivity, false));

            else
                Toast.makeText(mActivity, getString(R.string.file_oversize), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shortens text to fit a share of the screen width. Available width is widthPixels × scale
     * minus padding dp in pixels minus the width of "...". One character per loop is removed from
     * the end (isHead) or the start until width / limit fits. Example: 1080 px, scale 1, 240 dp at
     * density 3 (720 px) and "..." at 30 px leave 330 px, so a 500 px title is trimmed from the
     * end and ends with "...". Text that already fits is returned unchanged.
     */
    private String calcContentLength(int padding, int textSize, String content, float scale, float limit, boolean isHead) {
        float paddingSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, getResources().getDisplayMetrics());
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics()));
        float contentSize = textPaint.measureText(content);
        float rest = textPaint.measureText("...");
        float boxSize = getResources().getDisplayMetrics().widthPixels * scale - paddingSize - rest;
        int count = 0, contentSz = content.length();

        while (boxSize < contentSize / limit) {
            ++count;
            contentSize = isHead ? textPaint.measureText(content.substring(0, contentSz - count)) :
                    textPaint.measureText(content.substring(count));
        }

        return count == 0 ? content : (isHead ? content.substring(0, contentSz - count) + "..." : "..." + content.substring(count));
    }

    // mode: 0 first page, 1 latest, 2 load more
    private void doChatRoomMessage(int mode, boolean isRead, String hash) {
        ChatroomMessageReq req = new ChatroomMessageReq();
        req.type = roomType;
        req.roomID = roomID;
        req.read = isRead;
        // Any mode becomes 0 while the list is empty, as there is no loaded message to anchor on.
        req.mode = messageList.size() <= 0 ? 0 : mode;
        // Limit is -1 for mode 1, 100 for mode 2, and 100 + unreadNum for mode 0. Example: 30
        // unread give a first page of 130.
        req.limit = req.mode == 1 ? -1 : (req.mode != 2 ? 100 + unreadNum : 100);

        // An explicit hash, used by search jumps, wins. Otherwise modes 1 and 2 anchor on the
        // oldest entry, skipping it when it is the local marker (type 200), whose hash is a local
        // timestamp.
        if (!hash.equals(""))
            req.hash = hash;
        else if (req.mode != 0)
            req.hash = messageList.get(0).content.type != 200 ? messageList.get(0).hash : messageList.get(1).hash;

        // The answer comes back through update as a ChatroomMessageRes carrying the mode.
        DataManager.getInstance().updateChatRoomMessageData(req);
    }

    private void doChatRoomMessageSend(int messageType, String[] asset, String hash) {
        doChatRoomMessageSend(messageType, asset, hash, null);
    }

    private void doChatRoomMessageSend(int messageType, String[] asset, String hash, String[] tagList) {
        ChatroomMessageSendReq req = new ChatroomMessageSendReq();
        req.roomID = roomID;
        req.type = messageType;
        req.asset = asset;
        req.roomType = roomType;
        req.hash = hash;
        if(tagList != null)
            req.tagIds = tagList;

        // The request is handed over before the list refresh; the local message was already added
        // by the caller, so it shows before the answer arrives.
        DataManager.getInstance().updateChatroomMessageSendData(req);

        chatRoomMessageAdapter.notifyDataSetChanged();
        // The input box is emptied after every send, image and sticker sends included, and the
        // list jumps to its end.
        ed_message.setText("");
        lv_message.setSelection(chatRoomMessageAdapter.getCount());
    }

    private void doAddFriend(String targetID) {
        AddFriendReq req = new AddFriendReq();
        req.targetID = targetID;
        DataManager.getInstance().updateAddFriendData(req);
    }

    private void doChatRoomDetail() {
        ChatroomDetailReq req = new ChatroomDetailReq();
        req.roomID = roomID;
        req.type = roomType;
        DataManager.getInstance().updateChatroomDetailData(req);
    }

    private void doCheckRelation(String targetID) {
        CheckRelationReq req = new CheckRelationReq();
        req.targetID = targetID;
        DataManager.getInstance().updateCheckRelationData(req);
    }

    private void doNotificationSet() {
        NotificationSetReq req = new NotificationSetReq();
        req.chatRoomID = roomID;
        req.setNotification = isNotification;
        req.setTagNotification = isTagNotification;
        DataManager.getInstance().updateNotificationSetData(req);
    }

    private void doChatRoomMessageWithdraw(int position) {
        ChatRoomDeleteReq req = new ChatRoomDeleteReq();
        req.roomID = roomID;
        req.hash = messageList.get(position).hash;

        int chatRoomType = roomType;

        // For the request type, room type 8 becomes 5 and 9 becomes 6; other types go unchanged.
        // doChatRoomDelete and doChatRoomMsgSearch use the same mapping.
        switch (roomType) {
            case 8:
                chatRoomType = 5;
                break;
            case 9:
                chatRoomType = 6;
                break;
        }

        req.type = chatRoomType;
        DataManager.getInstance().updateChatRoomMessageWithdrawData(req);
    }

    private void doChatRoomDelete(int position) {
        ChatRoomDeleteReq req = new ChatRoomDeleteReq();
        req.roomID = roomID;
        req.hash = messageList.get(position).hash;

        int chatRoomType = roomType;

        switch (roomType) {
            case 8:
                chatRoomType = 5;
                break;
            case 9:
                chatRoomType = 6;
                break;
        }

        req.type = chatRoomType;
        DataManager.getInstance().updateChatRoomDeleteData(req);
    }

    private void doChatWithPeople(String target) {
        ChatWithPeopleReq req = new ChatWithPeopleReq();
        req.targetID = target;
        DataManager.getInstance().updateChatWithPeopleData(req);
    }

    private void doChatroomTarget(String targetID) {
        ChatroomTargetReq req = new ChatroomTargetReq();
        req.targetID = targetID;
        // The target lookup type is fixed at 1, whatever the room type.
        req.type = 1;
        DataManager.getInstance().updateChatroomTargetData(req);
    }

    private void doUserNicknameEdit(String nickname, String friendID) {
        UserNicknameEditReq req = new UserNicknameEditReq();
        req.nickName = nickname;
        req.friendID = friendID;
        DataManager.getInstance().updateUserNicknameEditData(req);
    }

    //changeToChatRoomGroupSettingActivity
    private void changeToChatRoomGroupSettingActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("roomID", roomID);

        Intent it = new Intent(mActivity, ChatRoomGroupSettingActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // A result code of 200 from this activity makes onActivityResult reload the room detail.
        startActivityForResult(it.putExtras(bundle), Reference.REQUEST_GROUP_SETTING_RESULT);
    }

    private void changeToCallingActivity() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isHost", true);
        bundle.putBoolean("isVideo", isVideo);
        bundle.putInt("roomType", 1);
        // Needs chatroomTargetRes set by a successful target lookup, and isVideo set by the call
        // dialog; roomType is fixed at 1 for the call.
        bundle.putString("roomID", chatroomTargetRes.results.roomID);
        bundle.putString("targetID", chatroomTargetRes.results.target.userID);
        bundle.putString("photo", chatroomTargetRes.results.target.photo);
        bundle.putString("name", chatroomTargetRes.results.target.name);

        mActivity.startActivity(new Intent(mActivity, CallingActivity.class).putExtras(bundle));
    }

    private void changeToTransferActivity() {
        Bundle bundle = new Bundle();
        final String[] chatList = new String[transferMessageList.size()];
        int[] type = new int[transferMessageList.size()];

        // Builds parallel arrays: text for type 1, URL for type 2, and the type at the same index.
        // Only types 1 and 2 can be selected in forwarding mode.
        for (int i = 0; i < transferMessageList.size(); i++) {
            if (transferMessageList.get(i).content.type == 1)
                chatList[i] = transferMessageList.get(i).content.asset.txt;
            else if (transferMessageList.get(i).content.type == 2)
                chatList[i] = transferMessageList.get(i).content.asset.url;

            type[i] = transferMessageList.get(i).content.type;
        }

        bundle.putStringArray("message", chatList);
        bundle.putIntArray("messageType", type);

        Intent it = new Intent(mActivity, TransferActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mActivity.startActivity(it.putExtras(bundle));

        // After the transfer screen starts the selection list is emptied and forwarding mode ends.
        transferMessageList.clear();
        showMessageTransfer(false);
    }

    private void doTripList(String tripID) {
        TripListReq req = new TripListReq();
        req.tripID = tripID;
        // Only the first trip is asked for; changeToTripMapActivity reads results[0] and its
        // caller checks the array is not empty.
        req.limit = 1;
        DataManager.getInstance().updateTripListData(req);
    }

    private void changeToTripMapActivity(TripListRes res) {
        Bundle bundle = new Bundle();
        bundle.putString("title", res.results[0].title);
        bundle.putString("tripID", res.results[0].tripID);
        bundle.putSerializable("schedule", res.results[0].schedules);
        bundle.putInt("state", res.results[0].memberState);
        bundle.putBoolean("editAble", false);
        bundle.putInt("category", 4);
        bundle.putBoolean("isFromBNContent", true);

        Intent it = new Intent(mActivity, TripMapActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mActivity.startActivity(it.putExtras(bundle));
    }

    private void doChatRoomMsgSearch() {
        ChatRoomMsgSearchReq req = new ChatRoomMsgSearchReq();
        // The keyword is sent as typed; the answer's keyword is what the result handler searches
        // the message text for.
        req.keyword = ed_keyword.getText().toString();
        req.roomID = roomID;

        int chatRoomType = roomType;

        switch (roomType) {
            case 8:
                chatRoomType = 5;
                break;
            case 9:
                chatRoomType = 6;
                break;
        }

        req.type = chatRoomType;
        DataManager.getInstance().updateChatRoomMsgSearchData(req);
    }

    //Observer
    @Override
    public void update(Observable o, Object arg) {
        // Dispatches on the result type. Most result branches act only on status 0, and view
        // changes go through runOnUiThread because results can arrive off the UI thread.
        if (arg instanceof CheckRelationRes) {
            CheckRelationRes res = (CheckRelationRes) arg;
            if (res.status == 0)
                mActivity.runOnUiThread(() ->
                        showPersonalInfoDialog(res));
        } else if (arg instanceof ChatWithPeopleRes) {
            ChatWithPeopleRes res = (ChatWithPeopleRes) arg;
            if (res.status == 0) {
                Bundle bundle = new Bundle();
                bundle.putString("cpRoomID", res.chatRoomID);
                bundle.putString("lastReadHash", res.readMsgHash);
                mActivity.switchTo(new ChatRoomFragment(), bundle);
            }
        } else if (arg instanceof ChatRoomDeleteRes) {
            // Delete and withdraw answers trigger a mode 1 reload whatever their status, replacing
            // the locally edited list with server data.
            doChatRoomMessage(1, true, "");
        } else if (arg instanceof ChatRoomMessageWithdrawRes) {
            doChatRoomMessage(1, true, "");
        } else if (arg instanceof AddFriendRes) {
            AddFriendRes res = (AddFriendRes) arg;
            mActivity.runOnUiThread(() ->
                    Toast.makeText(mActivity, getString(res.status == 0 ? R.string.join_success : R.string.join_fail), Toast.LENGTH_SHORT).show()
            );
        } else if (arg instanceof NotificationSetRes) {
            NotificationSetRes res = (NotificationSetRes) arg;
            if (res.status == 0) {
                mActivity.runOnUiThread(() -> {
                    showNotification();

                    if (notifyType == 0)
                        Toast.makeText(mActivity, isNotification ? getString(R.string.notify_on) : getString(R.string.notify_off), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(mActivity, isTagNotification ? getString(R.string.notify_tag_on) : getString(R.string.notify_tag_off), Toast.LENGTH_SHORT).show();
                });
            }
        } else if (arg instanceof ChatroomDetailRes) {
            ChatroomDetailRes res = (ChatroomDetailRes) arg;
            // Details of other rooms are ignored. Two patterns are built from quoted names: tmpTag
            // holds only other members and goes to the input box for mention detection, while tag
            // puts the current user first and is used on shown messages. Example with self "a" and
            // others "b", "c": tag is @\Qa\E|@\Qb\E|@\Qc\E and tmpTag is @\Qb\E|@\Qc\E. A room
            // with only the current user gives tag @\Qa\E and an empty tmpTag.
            if (res.status == 0 && res.results.roomID.equals(roomID)) {
                mActivity.runOnUiThread(() -> {
                    chatroomDetailRes = res;
                    setMentionList();

                    String tmpTag = "";
                    tag = "";

                    for (int i = 0; i < res.results.members.length; i++) {
                        if (!res.results.members[i].userID.equals(DataManager.getInstance().getSP().getUserID())) {
                            tmpTag += "@" + Pattern.quote(res.results.members[i].name) + "|";
                        } else {
                            tag += "@" + Pattern.quote(res.results.members[i].name);
                            if(res.results.members.length > 1)
                                tag += "|";
                        }
                    }

                    // Drops the trailing "|" so the alternation ends with a name, not an empty
                    // branch.
                    if(tmpTag.contains("|") && tmpTag.lastIndexOf("|") == tmpTag.length() - 1)
                        tmpTag = tmpTag.substring(0, tmpTag.length() - 1);

                    tag += tmpTag;

                    ed_message.setPattern("@", tmpTag);
                    // The switches take the server values and the icons are redrawn; no toast is
                    // shown here.
                    isNotification = res.results.isNotify;
                    isTagNotification = res.results.isTagNotify;
                    showNotification();
                });
            }
        } else if (arg instanceof ChatroomTargetRes) {
            ChatroomTargetRes res = (ChatroomTargetRes) arg;

            mActivity.runOnUiThread(() -> {
                // Success stores the target and opens the call dialog; failure shows the first
                // server error.
                if (res.status == 0) {
                    chatroomTargetRes = res;
                    showCallDialog();
                } else
                    DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false);
            });
        } else if (arg instanceof ChatroomMessageSendRes) {
            ChatroomMessageSendRes res = (ChatroomMessageSendRes) arg;

            if (res.status == 0) {
                // Each confirmed send of a gallery batch lowers the counter.
                if (photoRefresh > 0)
                    --photoRefresh;

                // The comparison runs before the confirmed hash is removed. When the list holds
                // more than the pending entries, a mode 1 reload runs once no batch images are
                // outstanding; when it holds only pending entries, a first-page load runs.
                // Example: 51 entries with 1 pending give 50 > 0, so mode 1.
                if (messageList.size() - sentMessageList.size() > 0) {
                    if (photoRefresh == 0)
                        doChatRoomMessage(1, true, "");
                } else
                    doChatRoomMessage(0, true, "");

                sentMessageList.remove(res.results.hash);
            } else if (res.status == 6000) {
                mActivity.runOnUiThread(() ->
                        DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false)
                                .setOnClickListener(v -> {
                                    DialogManager.getInstance().cancelDialog();
                                    mActivity.onBackPressed();
                                }));
            }
        } else if (arg instanceof ChatroomMessageRes) {
            ChatroomMessageRes res = (ChatroomMessageRes) arg;

            mActivity.runOnUiThread(() -> {
                // Scroll position and the last visible row are read before the list changes.
                // isScroll is true when the newest row is not on screen; as positions are offset
                // by one, a last visible position equal to the count means the bottom is shown.
                if (res.status == 0 && res.results.roomID.equals(roomID)) {
                    firstPosition = lv_message.getFirstVisiblePosition();
                    int last = lv_message.getLastVisiblePosition();

                    if (lv_message.getChildAt(0) != null)
                        topVisible = lv_message.getChildAt(0).getTop();
                    else
                        topVisible = 0;

                    // The title is trimmed to fit the bar using 240 dp of padding and 18 dp text,
                    // with "..." at the end.
                    mActivity.setTitle(calcContentLength(240, 18, res.results.title, 1f, 1f, true), false);

                    boolean isScroll = last < chatRoomMessageAdapter.getCount();

                    // Mode 0 rebuilds the whole list from the page plus the pending messages.
                    if (res.mode == 0) {
                        messageList.clear();
                        Collections.addAll(messageList, res.results.message);
                        messageList.addAll(sentMessageList.values());
                        setStickerAsset();

                        // With a last read hash, unread is everything after it. Example: 130
                        // entries and the hash at index 99 give 130 − 99 − 1 = 30.
                        if (!lastReadHash.equals("")) {
                            for (int i = 0; i < messageList.size(); i++) {
                                if (messageList.get(i).hash.equals(lastReadHash)) {
                                    unreadNum = messageList.size() - i - 1;
                                    break;
                                }
                            }
                        }

                        if (unreadNum != 0) {
                            Message message = new Message();
                            message.content.type = 200;
                            message.content.asset.txt = getString(R.string.unread_messages_below);
                            message.hash = String.valueOf(System.currentTimeMillis());
                            // The marker goes where the unread messages start, size − unreadNum,
                            // and its index is kept. Example: 130 entries and 30 unread put it at
                            // 100.
                            messageList.add(unreadMarkIndex = messageList.size() - unreadNum, message);
                        }

                        // A page shorter than 100 means nothing older remains, so load-more stops
                        // and the list header says so.
                        if (res.results.message.length < 100) {
                            isLoadMore = false;
                            lv_message.setTipsText(getString(R.string.xlistview_header_nothing_above));
                        } else
                            isLoadMore = true;
                    } else if (res.mode == 1) {
                        // An empty mode 1 answer leaves the list as it was. A non-empty one
                        // rebuilds it and puts the marker back at its stored index, recomputing it
                        // only after a search jump.
                        if (res.results.message.length > 0) {
                            messageList.clear();
                            Collections.addAll(messageList, res.results.message);
                            messageList.addAll(sentMessageList.values());
                            setStickerAsset();

                            if (unreadNum != 0) {
                                Message message = new Message();
                                message.content.type = 200;
                                message.content.asset.txt = getString(R.string.unread_messages_below);
                                message.hash = String.valueOf(System.currentTimeMillis());

                                if (isSearch)
                                    unreadMarkIndex = messageList.size() - unreadNum;

                                messageList.add(unreadMarkIndex, message);
                            }
                        }
                    } else if (res.mode == 2) {
                        // Mode 2 inserts older messages at the top in their received order.
                        // unreadMarkIndex moves down by the number inserted so it still points at
                        // the marker.
                        if (res.results.message.length == 0) {
                            isLoadMore = false;
                            lv_message.setTipsText(getString(R.string.xlistview_header_nothing_above));
                        } else {
                            isLoadMore = true;
                            unreadMarkIndex += res.results.message.length;

                            for (int i = 0; i < res.results.message.length; i++)
                                messageList.add(i, res.results.message[i]);

                            setStickerAsset();
                        }
                    }

                    // Mentions are resolved once per text message: only those with no ranges yet
                    // are handled, and afterwards each holds at least one range, so a later reload
                    // does not replace names a second time.
                    if(chatroomDetailRes != null)
                    {
                         //LHAT
                         for(Message message : messageList)
                         {
                             if(message.content.type == 1 && message.mentionRange.size() < 1)
                             {
                                 // Tag IDs of current members are replaced literally by the
                                 // member's name; IDs with no member are replaced through
                                 // replaceAll, which treats the ID as a regex, with the "no
                                 // member" text.
                                 if(message.tagIDs != null)
                                 {
                                     for(String tagID : message.tagIDs)
                                     {
                                         boolean isRemove = false;

                                         for(Member member : chatroomDetailRes.results.members)
                                         {
                                             if (tagID.equals(member.userID))
                                             {
                                                 message.content.asset.txt = message.content.asset.txt.replace(member.userID, member.name);
                                                 isRemove = true;
                                                 break;
                                             }
                                         }

                                         if (!isRemove)
                                         {
                                             message.content.asset.txt = message.content.asset.txt.replaceAll(tagID, getString(R.string.no_member));
                                         }
                                     }
                                 }

                                 // A room with one member gets a single empty Range; otherwise
                                 // ranges come from tag, or an empty Range when no name matched.
                                 if(chatroomDetailRes.results.members.length == 1){
                                     message.mentionRange.add(new Range());
                                 }else{
                                     ArrayList<Range> list = setMessageRange(tag, message.content.asset.txt, true);

                                     if(list.size() > 0)
                                         message.mentionRange = list;
                                     else
                                         message.mentionRange.add(new Range());
                                 }
                             }
                         }
                     }

                    chatRoomMessageAdapter.notifyDataSetChanged();

                    // A first page jumps to the end, or with unread messages to count − unreadNum
                    // so the first unread rows are on screen.
                    if (res.mode == 0) {
                        if (unreadNum == 0)
                            lv_message.setSelection(chatRoomMessageAdapter.getCount());
                        else
                            lv_message.setSelection(chatRoomMessageAdapter.getCount() - unreadNum);
                    } else if (res.mode == 1) {
                        // A search jump shows the top of the loaded list and closes search. Other
                        // mode 1 answers follow the end only when it was already visible or the
                        // screen was entered after the app was killed, so a user reading older
                        // messages is not moved.
                        if (isSearch) {
                            isSearch = false;
                            lv_message.setSelection(0);
                            img_searchBar.setVisibility(View.VISIBLE);
                            img_group.setVisibility(View.VISIBLE);
                            cl_messageSearch.setVisibility(View.GONE);
                        } else {
                            if (!isScroll || isAppKilledEnter)
                                lv_message.setSelection(lv_message.getAdapter().getCount());
                        }
                    } else if (res.mode == 2)
                        lv_message.setSelectionFromTop(res.results.message.length + firstPosition, topVisible);
                } else if (res.status == 6000) {
                    DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false)
                            .setOnClickListener(v -> {
                                DialogManager.getInstance().cancelDialog();
                                mActivity.onBackPressed();
                            });
                }
            });
        } else if (arg instanceof NewNotifyMessageRes) {
            NewNotifyMessageRes res = (NewNotifyMessageRes) arg;

            // For mode 2101 the latest messages are always fetched. When the sender is someone
            // else and the newest row is not on screen, the banner shows the sender title with a
            // preview: fixed texts for images (2) and stickers (8), the body for anything else.
            if (res.mode == 2101) {
                doChatRoomMessage(1, true, "");

                if (!res.triggerID.equals(DataManager.getInstance().getSP().getUserID())) {
                    mActivity.runOnUiThread(() -> {
                        if (lv_message.getLastVisiblePosition() < lv_message.getAdapter().getCount() - 1) {
                            if (res.messageType == 2)
                                tv_newMessage.setText(res.title + ":" + getString(R.string.sends_a_picture));
                            else if (res.messageType == 8)
                                tv_newMessage.setText(res.title + ":" + getString(R.string.sends_a_sticker));
                            else
                                tv_newMessage.setText(res.title + ":" + res.body);

                            // The scroll-to-bottom button hides while the banner shows, and
                            // onScroll keeps it hidden until the banner is dismissed.
                            img_scrollToBottom.setVisibility(View.GONE);
                            tv_newMessage.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else if (res.mode == 2103 && res.actionType == 8 && res.roomID.equals(roomID))
                doChatRoomDetail();
            else if (res.mode == 2151)
                doChatRoomMessage(1, true, "");
            else
                doChatRoomMessage(1, false, "");
        } else if (arg instanceof UserNicknameEditRes) {
            UserNicknameEditRes res = (UserNicknameEditRes) arg;
            if (res.status == 0) {
                mActivity.runOnUiThread(() -> {
                    // The reload brings in messages with the new nickname before the success
                    // dialog is shown.
                    doChatRoomMessage(1, true, "");

                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.edit_success), false)
                            .setOnClickListener(v -> DialogManager.getInstance().cancelDialog());
                });
            }
        } else if (arg instanceof TripListRes) {
            TripListRes res = (TripListRes) arg;

            if (res.status == 0) {
                mActivity.runOnUiThread(() -> {
                    // An empty trip list only shows a toast; otherwise the map opens with the
                    // first trip.
                    if (res.results.length > 0)
                        changeToTripMapActivity(res);
                    else
                        Toast.makeText(mActivity, getString(R.string.trip_can_not_find), Toast.LENGTH_SHORT).show();
                });
            }
        } else if (arg instanceof ChatRoomMsgSearchRes) {
            ChatRoomMsgSearchRes res = (ChatRoomMsgSearchRes) arg;
            if(res.status == 0)
                mActivity.runOnUiThread(() -> {
                    searchList.clear();

                    // Line breaks become spaces so each hit fits one row. The text before the
                    // first occurrence of the keyword is trimmed from its start to 0.8 of the
                    // screen width (86 dp padding, 14 dp text, up to 1.2 times that width), and
                    // the keyword and everything after it are kept. Example: a long text "… xyz
                    // abc rest" with keyword "abc" becomes "...xyz abc rest".
                    if(res.result.messages.length > 0)
                    {
                        for (com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.Message message : res.result.messages)
                        {
                            message.text = message.text.replaceAll("\n", " ");
                            String fistStr = calcContentLength(86, 14, message.text.substring(0, message.text.indexOf(res.result.keyword)), 0.8f, 1.2f, false);
                            String endStr = message.text.substring(message.text.indexOf(res.result.keyword));
                            message.text = fistStr + endStr;
                        }

                        Collections.addAll(searchList, res.result.messages);

                        for (com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.Message message : searchList) {
                            // The keyword is quoted before it is used as a regex, so that it
                            // matches literally, regex metacharacters included.
                            message.keyRange = setMessageRange(filterString(res.result.keyword), message.text, false);
                        }

                        mActivity.hideKeyboard();
                        // The total shows the number of hits; a result with no messages shows the
                        // empty view instead.
                        tv_searchTotal.setText(getString(R.string.unit_message, searchList.size()));
                        tv_searchTotal.setVisibility(View.VISIBLE);
                        tv_noResult.setVisibility(View.GONE);
                    }else{
                        tv_searchTotal.setVisibility(View.GONE);
                        tv_noResult.setVisibility(View.VISIBLE);
                    }

                    messageSearchAdapter.notifyDataSetChanged();
                });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden whenever the screen pauses, so it does not stay open over the
        // next screen.
        mActivity.hideKeyboard();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen clears the on-screen room ID and stores the typed text as this room's
        // draft.
        DataManager.getInstance().setNotifyID("");
        DataManager.getInstance().updateMessageRecord(ed_message.getText().toString(), roomID);
    }

    @Override
    public void onDestroy() {
        // Only the receiver of the latest upload listener is held here, and nothing is
        // unregistered if no upload was started.
        if (receiver != null)
            mActivity.unregisterReceiver(receiver);

        // Drawables under the root view are released before the fragment goes, and a garbage
        // collection is then requested.
        if (v != null)
            unbindDrawables(v.findViewById(R.id.root));

        System.gc();
        super.onDestroy();
    }

}
