/*
 * Runs the chat room tied to one order: it loads, shows, sends, resends, withdraws, deletes and
 * searches messages, and opens member, call, photo and map screens from them. Each action builds a
 * request object and hands it to the DataManager singleton. Results arrive later through update(),
 * which moves UI work onto the main thread and rebuilds the shared messageList that the list
 * adapter draws. Messages sent locally are kept both in messageList and, keyed by hash, in
 * sentMessageList until the send response arrives, so every full reload can append them again. The
 * order ID from the arguments serves as the room ID of every room request.
 */
package com.RenreTia.Ride.Fragment.ChatRoom;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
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

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.Activity.CallingActivity;
import com.RenreTia.Ride.Activity.DetailMapActivity;
import com.RenreTia.Ride.Activity.GetAddressMapActivity;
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
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.Fragment.DriverProfileFragment;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Fragment.OrderDetailFragment;
import com.RenreTia.Ride.Fragment.OrderHitchhikeDetailFragment;
import com.RenreTia.Ride.Fragment.PersonalInfoFragment;
import com.RenreTia.Ride.Fragment.PictureAlbumFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AWSUpload.AWSUploader;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.GlideEngine;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.listView.SizeChangeListView;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.widget.Toast.LENGTH_SHORT;

/**
 * Keeps one order's chat on screen and reacts to server data pushed through the observer update()
 * callback. onCreate must read the arguments before onActivityCreated issues the first detail and
 * message requests, because both use orderID.
 */
public class ChatRoomOrderFragment extends ObserverFragment {
    private View v;
    private SizeChangeListView lv_message;
    private ListView lv_search;
    private Button btn_send;
    private TextView tv_newMessage, tv_searchTotal, tv_noResult;
    private EditText ed_message, ed_keyword;
    private ImageView img_function, img_scrollToBottom, img_delete, img_search, img_searchBar, img_order;
    private ConstraintLayout cl_messageSearch;
    private LinearLayout ll_windows, ll_sendLocation, ll_sendImage, ll_member;

    /**
     * Backing list for chatRoomMessageAdapter, in display order. Besides server messages it can
     * hold local pending sends and one divider entry of content type 200 that marks where unread
     * messages begin.
     */
    private ArrayList<Message> messageList = new ArrayList<>();
    /**
     * Pending local sends, keyed by the millisecond hash they were created with. An entry is
     * removed when the send response returns that hash, and reloads of mode 0 or 1 append the
     * remaining values after the server messages.
     */
    private HashMap<String, Message> sentMessageList = new HashMap<>();
    private ChatRoomMessageAdapter chatRoomMessageAdapter;
    /**
     * Results of the last keyword search, drawn by messageSearchAdapter and cleared on each new
     * successful result.
     */
    private ArrayList<com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.Message> searchList = new ArrayList<>();
    private MessageSearchAdapter messageSearchAdapter;
    private ClipboardManager cbMgr;

    /**
     * Last successful responses. The target one feeds the call dialog and the calling screen, the
     * message one gates the order button, and the detail one supplies members for the member list
     * and the mention lookup.
     */
    private ChatroomTargetRes chatroomTargetRes;
    private ChatroomMessageRes chatroomMessageRes;
    private ChatroomDetailRes chatroomDetailRes;
    private String orderID;

    /**
     * firstPosition and topVisible save the first visible row and its pixel offset, so a load of
     * older messages can keep the view still. unreadMarkIndex is the divider's index in
     * messageList, and photoRefresh counts selected photos whose send responses are still due.
     */
    private int firstPosition = -1, topVisible, unreadNum, unreadMarkIndex, photoRefresh = 0;
    /**
     * isLoadMore allows one older-page request at a time, and immOpen and isWindowsClose track the
     * keyboard and the function panel. isPlus tells which way the function button toggles, isFirst
     * skips the reload on the first onStart, and isSearch marks a jump to a search hit that needs
     * a reload.
     */
    private boolean isLoadMore = false, immOpen = false, isBack = false, isWindowsClose = false, isPlus = true, isAppKilledEnter = false, isVideo = false, isFirst = true, isSearch = false;
    /**
     * Hash of the last message the user had read, taken from the arguments. When it is not found,
     * the unread count stays as passed in through unreadNum.
     */
    private String lastReadHash;

    /**
     * Receiver obtained from the latest PhotoUploadListener, unregistered in onDestroy.
     */
    private BroadcastReceiver receiver;
    /**
     * Permissions asked for by the call dialog, kept in a field so the grant callback can continue
     * the same call.
     */
    private String[] permissions;

    /**
     * Turns a picked location into a location message (type 3) and sends it. Only bundles whose
     * point_mode is settingViewStartMap are handled, which is the value
     * changeToGetAddressMapActivity puts in. The asset array is address, latitude and longitude as
     * strings, the same order resendMessage rebuilds.
     */
    public void setMap(Bundle bundle) {
        if (bundle.getString("point_mode", "").equals("settingViewStartMap")) {
            Message message = new Message();
            message.sendID = DataManager.getInstance().getSP().getUserID();
            message.content.type = 3;
            message.content.asset.txt = bundle.getString("address");
            message.content.asset.lat = bundle.getDouble("lat");
            message.content.asset.lng = bundle.getDouble("lon");
            // The current time in milliseconds becomes the message hash. It is the key in
            // sentMessageList and is echoed back by the send response.
            message.hash = String.valueOf(System.currentTimeMillis());
            messageList.add(message);
            sentMessageList.put(message.hash, message);
            doChatRoomMessageSend(3, new String[]{bundle.getString("address"), String.valueOf(bundle.getDouble("lat")), String.valueOf(bundle.getDouble("lon"))}, message.hash);
        }
    }

    /**
     * Returns false after closing the function panel or the search panel, and true when neither
     * was closed. The panel branch is skipped when the action bar's back arrow has set isBack, so
     * a press of the arrow does not stop at the function panel.
     */
    public boolean isWindowsClose() {
        if (!isBack && ll_windows.getVisibility() == View.VISIBLE) {
            showWindows(false);
            return false;
        } else if (cl_messageSearch.getVisibility() == View.VISIBLE) {
            // Leaving search restores the action bar buttons that were hidden when search opened
            // and moves focus back to the message box.
            mActivity.hideKeyboard();
            ed_message.requestFocus();
            img_searchBar.setVisibility(View.VISIBLE);
            img_order.setVisibility(View.VISIBLE);
            cl_messageSearch.setVisibility(View.GONE);
            isBack = false;
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each selected photo is uploaded separately. photoRefresh starts at the count so that,
        // for example with 3 photos, only the third successful send response can trigger the
        // reload in update().
        if(requestCode == Reference.ChatRoomOrderFragment_PHOTO && resultCode == Activity.RESULT_OK) {  // 從相簿選取相片後回來
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(intent);
            photoRefresh = selectList.size();
            for (LocalMedia media : selectList) {
                setPhotoUpload(media.getPath());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, is ignored.
        if (grantResults.length < 1) {
            return;
        }
        // Every requested permission must be granted. One denial shows a toast and the call is not
        // started.
        if (requestCode == Reference.Request_PERMISSION) {
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mActivity, getString(R.string.cannot_use_this_function), LENGTH_SHORT).show();
                    return;
                }
            }
            // isVideo and chatroomTargetRes were set by the call dialog before the permission
            // request, so the call opens in the chosen mode.
            changeToCallingActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments fall back to an empty read marker and zero unread messages, with which
        // the later marker lookup and divider insertion are skipped.
        if (getArguments() != null) {
            orderID = getArguments().getString("orderID");
            isAppKilledEnter = getArguments().getBoolean("isAppKilledEnter", false);
            lastReadHash = getArguments().getString("lastReadHash", "");
            unreadNum = getArguments().getInt("unreadNum", 0);
        }
        cbMgr = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is kept in v because findView and onDestroy both search it.
        v = inflater.inflate(R.layout.fragment_chatroom_order, container, false);
        setActionBar();
        findView();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapters must exist before setListen, which attaches a listener to
        // chatRoomMessageAdapter.
        initList();
        setListen();
        // The detail and the first message page are requested together. The detail response sets
        // the title and member data, and the message response fills the list.
        doChatRoomDetail(orderID);
        doChatRoomMessage(0, true, "");
        // The panel container and each panel get one sixth of the screen height; for example, a
        // 2400 px tall screen gives 400 px.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = ll_windows.getLayoutParams();
        params.height = dm.heightPixels/6;
        ll_sendLocation.getLayoutParams().height = dm.heightPixels/6;
        ll_member.getLayoutParams().height = dm.heightPixels/6;
        ll_sendImage.getLayoutParams().height = dm.heightPixels/6;
        ll_windows.setLayoutParams(params);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks this room as the one being watched; onStop clears the mark again.
        DataManager.getInstance().setNotifyID(orderID);
        mActivity.hideKeyboard();
        // onActivityCreated already requested the first page, so the first start only clears
        // isFirst. Later starts, such as returning from a photo or map screen, reload with mode 1
        // to pick up messages that arrived in the meantime.
        if (isFirst == false)
            doChatRoomMessage(1, true, "");
        else
            isFirst = false;
    }

    private void setActionBar() {
        mActivity.resetActionBar();
        // isBack is set before onBackPressed so that isWindowsClose skips closing the function
        // panel for this press.
        mActivity.setBack(true).setOnClickListener(v -> {
            isBack = true;
            mActivity.onBackPressed();
        });

        // Opening search closes the function panel, shows the keyboard on the keyword box and
        // hides both action bar buttons until search is left.
        img_searchBar = mActivity.setButton(1, R.drawable.ic_search_message);
        img_searchBar.setOnClickListener(v -> {
            showWindows(false);
            ed_keyword.requestFocus();
            mActivity.showKeyboard(ed_keyword);
            img_searchBar.setVisibility(View.GONE);
            img_order.setVisibility(View.GONE);
            cl_messageSearch.setVisibility(View.VISIBLE);
        });
        img_order = mActivity.setButton(2, R.drawable.comment_icon);
        // Works only after a successful message response. A host whose toString contains
        // MapModeActivity is finished. Otherwise the room title decides between the hitchhike
        // detail screen and the plain order detail screen, and both get this fragment's arguments.
        img_order.setOnClickListener(v -> {
            isPlus = true;
            if (chatroomMessageRes != null && chatroomMessageRes.status == 0) {
                if (mActivity.toString().contains("MapModeActivity")) {
                    mActivity.finish();
                } else if (chatroomMessageRes.results.title.contains("順風車")) {
                    switchToOrderHitchhikeDetailFragment(getArguments());
                } else {
                    switchToOrderDetailFragment(getArguments());
                }
            }
        });
    }

    private void findView() {
        lv_message = v.findViewById(R.id.lv_message);
        lv_search = v.findViewById(R.id.lv_search);
        tv_newMessage = v.findViewById(R.id.tv_newMessage);
        tv_searchTotal = v.findViewById(R.id.tv_searchTotal);
        tv_noResult = v.findViewById(R.id.tv_noResult);
        img_function = v.findViewById(R.id.img_function);
        img_scrollToBottom = v.findViewById(R.id.img_scrollToBottom);
        img_delete = v.findViewById(R.id.img_delete);
        img_search = v.findViewById(R.id.img_search);
        ed_message = v.findViewById(R.id.ed_message);
        ed_keyword = v.findViewById(R.id.ed_keyword);
        btn_send = v.findViewById(R.id.btn_send);
        cl_messageSearch = v.findViewById(R.id.cl_messageSearch);
        ll_windows = v.findViewById(R.id.ll_windows);
        ll_sendLocation = v.findViewById(R.id.ll_sendLocation);
        ll_sendImage = v.findViewById(R.id.ll_sendImage);
        ll_member = v.findViewById(R.id.ll_member);
    }

    private void initList() {
        chatRoomMessageAdapter = new ChatRoomMessageAdapter(mActivity, messageList, true);
        lv_message.setAdapter(chatRoomMessageAdapter);
        messageSearchAdapter = new MessageSearchAdapter(mActivity, searchList);
        lv_search.setAdapter(messageSearchAdapter);
    }

    private void setListen() {
        // Saves the scroll anchor on each touch. Near the top (first visible row below 5), with
        // more pages available, it asks for older messages. Clearing isLoadMore first stops
        // further touches from sending duplicate requests until the response sets it again.
        // Returning false lets the list still scroll.
        lv_message.setOnTouchListener((view, event) -> {
            firstPosition = lv_message.getFirstVisiblePosition();
            if (lv_message.getChildAt(0) != null) {
                topVisible = lv_message.getChildAt(0).getTop();
            } else {
                topVisible = 0;
            }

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
                // When the last visible position passes the last adapter index, both the
                // new-message banner and the jump button are hidden. Otherwise the jump button is
                // shown unless the banner already is, posted to the view's queue.
                if (lv_message.getLastVisiblePosition() > chatRoomMessageAdapter.getCount() - 1) {
                    tv_newMessage.setVisibility(View.GONE);
                    img_scrollToBottom.setVisibility(View.GONE);
                } else if (tv_newMessage.getVisibility() != View.VISIBLE) {
                    img_scrollToBottom.post(() -> img_scrollToBottom.setVisibility(View.VISIBLE));
                }
            }
        });

        lv_message.setOnResizeListener((layoutSize, resizeHeight) -> {
            // When the list height changes, for instance as the keyboard opens, a list that showed
            // its last row is pinned to the bottom again.
            if (lv_message.getLastVisiblePosition() >= lv_message.getAdapter().getCount() - 1) {
                lv_message.setSelection(lv_message.getAdapter().getCount());
            }
            // The function button and the message tap action check immOpen before hiding the
            // keyboard. It is true only with a resize delta above -120 and a closed panel.
            immOpen = resizeHeight > -120 && isWindowsClose;
        });

        // Empty input sends nothing. Otherwise a local text message (type 1) is shown at once and
        // tracked in sentMessageList until the server confirms it; doChatRoomMessageSend clears
        // the input afterwards.
        btn_send.setOnClickListener(v -> {
            if (ed_message.getText().length() != 0) {
                Message message = new Message();
                message.sendID = DataManager.getInstance().getSP().getUserID();
                message.content.type = 1;
                message.content.asset.txt = ed_message.getText().toString();
                message.hash = String.valueOf(System.currentTimeMillis());
                messageList.add(message);
                sentMessageList.put(message.hash, message);
                doChatRoomMessageSend(1, new String[]{ed_message.getText().toString()}, message.hash);
            }
        });

        tv_newMessage.setOnClickListener(v -> {
            // smoothScrollBy(0, 0) stops a running fling so that setSelection can jump to the last
            // row.
            lv_message.smoothScrollBy(0, 0);
            lv_message.setSelection(chatRoomMessageAdapter.getCount());
        });

        img_scrollToBottom.setOnClickListener(v -> tv_newMessage.performClick());

        ll_sendImage.setOnClickListener(v -> {
            // Opens the gallery for 1 to 10 images, without camera, crop, compression or GIFs.
            // Results come back to onActivityResult under ChatRoomOrderFragment_PHOTO.
            PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .imageEngine(GlideEngine.createGlideEngine())
                    .theme(R.style.picture_white_style)
                    .maxSelectNum((10))
                    .minSelectNum(1)
                    .imageSpanCount(4)
                    .selectionMode(2)
                    .isPreviewImage(true)
                    .isCamera(false)
                    .isZoomAnim(true)
                    .isEnableCrop(false)
                    .isCompress(false)
                    .isGif(false)
                    .isOpenClickSound(false)
                    .isPreviewEggs(true)
                    .isPageStrategy(true, 60, true)
                    .forResult(Reference.ChatRoomOrderFragment_PHOTO);
        });

        ll_member.setOnClickListener(v -> {
            if (chatroomDetailRes != null) {
                showMemberList();
            }
        });

        ll_sendLocation.setOnClickListener(v -> changeToGetAddressMapActivity());

        // Toggles between the function panel and the keyboard. The first press hides an open
        // keyboard, swaps the icon and shows the panel 100 ms later. The next press closes the
        // panel, which resets isPlus and the icon, and opens the keyboard.
        img_function.setOnClickListener(v -> {
            if (isPlus) {
                if (immOpen)
                    mActivity.hideKeyboard();
                isPlus = false;
                img_function.setImageResource(R.drawable.btn_chatroom_keyboard);
                new Handler().postDelayed(() -> showWindows(true), 100);
            } else {
                showWindows(false);
                mActivity.showKeyboard(ed_message);
            }
        });

        ed_message.setOnClickListener(v -> {
            showWindows(false);
            // Closes the panel first and opens the keyboard 200 ms later.
            new Handler().postDelayed(() -> mActivity.showKeyboard(ed_message), 200);
        });

        chatRoomMessageAdapter.setAdapterListener(new ChatRoomMessageAdapter.AdapterListener() {
            @Override
            public void onClick(int _idx, int _action) {
                // Action 0 opens the message menu. Action 2 opens the message's image URL in
                // PictureAlbumFragment, and action 3 opens the stored address and coordinates on
                // the map screen.
                switch (_action) {
                    case 0:
                        if (immOpen)
                            mActivity.hideKeyboard();
                        showMessageDialog(_idx);
                        break;
                    case 2:
                        showWindows(false);
                        Bundle bundle = new Bundle();
                        bundle.putString("PhotoID", messageList.get(_idx).content.asset.url);
                        mActivity.switchTo(new PictureAlbumFragment(), bundle);
                        break;
                    case 3:
                        changeToDetailMapActivity(messageList.get(_idx).content.asset.address, messageList.get(_idx).content.asset.lat, messageList.get(_idx).content.asset.lng);
                        break;
                }
            }

            @Override
            public void onClickedTag(int place, int id) {

            }
        });

        ed_keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the keyword box holds text.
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

        // The keyboard's search key runs the same path as the search icon.
        ed_keyword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                img_search.performClick();
                return true;
            }
            return false;
        });

        img_delete.setOnClickListener(v -> ed_keyword.setText(""));

        img_search.setOnClickListener(v -> {
            // An empty keyword gets a toast. A keyword of only whitespace, such as three spaces,
            // fails the \S test and shows an empty result locally, without a request.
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
                Toast.makeText(mActivity, getString(R.string.enter_messages), LENGTH_SHORT).show();
            }
        });

        lv_search.setOnItemClickListener((parent, view, position, id) -> {
            mActivity.hideKeyboard();
            ed_message.requestFocus();
            isSearch = true;
            // A hit that is already loaded is found by hash and selected at i + 1. If none
            // matches, isSearch stays true and a mode 1 reload anchored at the hit's hash follows;
            // its response selects the top row and closes the search panel.
            for (int i = 0; i < messageList.size(); i++) {
                if (messageList.get(i).hash.equals(searchList.get(position).hash)) {
                    isSearch = false;
                    lv_message.setSelection(i + 1);
                    img_searchBar.setVisibility(View.VISIBLE);
                    img_order.setVisibility(View.VISIBLE);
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
     * Builds the list from the detail response, leaving out the current user, and copies each
     * member's position into the unRead field used by the dialog. A tap asks for the target with
     * action 5 when that value is 1, else action 1. The target response then opens the call
     * dialog.
     */
    private void showMemberList() {
        ArrayList<Result_client> list = new ArrayList<>();
        for (Member member : chatroomDetailRes.results.members) {
            if (!member.userID.equals(DataManager.getInstance().getSP().getUserID())) {
                Result_client result_client = new Result_client();
                result_client.userID = member.userID;
                result_client.userName = member.name;
                result_client.userPhoto = member.photo;
                result_client.unRead = member.position;
                list.add(result_client);
            }
        }
        // With no other members, only a toast is shown.
        if (list.size() == 0) {
            Toast.makeText(mActivity, getString(R.string.no_members), LENGTH_SHORT).show();
        } else {
            final AlertDialog dialog = DialogManager.getInstance().createDialog(mActivity);
            View view = View.inflate(mActivity, R.layout.chatroom_member_list_dialog, null);
            dialog.setContentView(view);

            ListView lv_member = view.findViewById(R.id.lv_member);
            lv_member.setAdapter(new ListMessageFriendAdapter(mActivity, list, 0));

            lv_member.setOnItemClickListener((parent, view1, position, id) -> {
                dialog.cancel();
                if (list.get(position).unRead == 1)
                    doChatRoomTarget(list.get(position).userID, 5);
                else
                    doChatRoomTarget(list.get(position).userID, 1);
            });
        }
    }

    /**
     * Shown from the target response, and returns at once when the response has no target. The
     * avatar leads to a personal profile when roomType is 1, and to the driver profile for this
     * order otherwise.
     */
    private void showCallDialog() {
        if (chatroomTargetRes.results.target == null) {
            return;
        }
        final AlertDialog dialog = DialogManager.getInstance().createDialog(mActivity);
        View view = View.inflate(mActivity, R.layout.member_dialog, null);
        dialog.setContentView(view);

        ConstraintLayout cl_background = view.findViewById(R.id.cl_background);
        ImageView civ_member = view.findViewById(R.id.civ_member);
        TextView tv_name = view.findViewById(R.id.tv_name);
        LinearLayout ll_webPhone = view.findViewById(R.id.ll_webPhone);
        LinearLayout ll_webVideo = view.findViewById(R.id.ll_webVideo);
        ImageView img_cancel = view.findViewById(R.id.img_cancel);

        AsyncImageLoader.loadImage(civ_member, chatroomTargetRes.results.target.photo);
        tv_name.setText(chatroomTargetRes.results.target.name);

        cl_background.setOnClickListener(v -> dialog.cancel());

        img_cancel.setOnClickListener(v -> dialog.cancel());

        civ_member.setOnClickListener(v -> {
            dialog.cancel();
            Bundle bundle = new Bundle();
            if (chatroomTargetRes.results.roomType == 1) {
                bundle.putString("visitedID", chatroomTargetRes.results.target.userID);
                mActivity.switchTo(new PersonalInfoFragment(), bundle);
            } else {
                bundle.putString("orderID", orderID);
                bundle.putString("driverID", chatroomTargetRes.results.target.userID);
                bundle.putInt("region", 0);
                bundle.putInt("call", 0);
                mActivity.switchTo(new DriverProfileFragment(), bundle);
            }
        });

        // Voice calls need only the microphone; video calls need the camera and the microphone.
        // The chosen set and isVideo are stored so that onRequestPermissionsResult can start the
        // call after a grant.
        ll_webPhone.setOnClickListener(v1 -> {
            dialog.cancel();
            permissions = new String[]{Manifest.permission.RECORD_AUDIO};
            isVideo = false;
            if (!Method.hasPermissions(mActivity, permissions)) {
                this.requestPermissions(permissions, Reference.Request_PERMISSION);
            } else {
                changeToCallingActivity();
            }
        });

        ll_webVideo.setOnClickListener(v1 -> {
            dialog.cancel();
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            isVideo = true;
            if (!Method.hasPermissions(mActivity, permissions)) {
                this.requestPermissions(permissions, Reference.Request_PERMISSION);
            } else {
                changeToCallingActivity();
            }
        });
    }

    /**
     * Menu items depend on the message. A time of 0 gives resend, delete and cancel. A non-text
     * message gives unsend for own messages or delete for others, then cancel. A text message
     * gives copy, then unsend or delete, then cancel. The click handler repeats these tests to map
     * the tapped row back to its action.
     */
    private void showMessageDialog(int position) {
        ArrayList<String> strings = new ArrayList<>();
        if (messageList.get(position).time == 0) {
            strings.add(getString(R.string.message_resend));
            strings.add(getString(R.string.message_delete));
            strings.add(getString(R.string.cancel));
        } else if (messageList.get(position).content.type != 1) {
            strings.add(getString(messageList.get(position).sendID.equals(DataManager.getInstance().getSP().getUserID()) ? R.string.message_unsend : R.string.message_delete));
            strings.add(getString(R.string.cancel));
        } else {
            strings.add(getString(R.string.message_copy));
            strings.add(getString(messageList.get(position).sendID.equals(DataManager.getInstance().getSP().getUserID()) ? R.string.message_unsend : R.string.message_delete));
            strings.add(getString(R.string.cancel));
        }

        DialogManager.getInstance().showList(mActivity, strings.toArray(new String[0])).setOnItemClickListener((parent, view, position2, id) -> {
            DialogManager.getInstance().cancelDialog();
            // Row 0 means resend, unsend or delete, or copy, chosen by the same tests as the menu
            // build.
            if (position2 == 0) {
                if (messageList.get(position).time == 0) {
                    resendMessage(position);
                } else if (messageList.get(position).content.type != 1) {
                    if (messageList.get(position).sendID.equals(DataManager.getInstance().getSP().getUserID())) {
                        showMessageUnsendDialog(position);
                    } else {
                        showMessageDeleteDialog(position);
                    }
                } else {
                    ClipData clipData = ClipData.newPlainText("copiedText", messageList.get(position).content.asset.txt);
                    cbMgr.setPrimaryClip(clipData);
                }
            } else if (position2 == 1) {
                if (messageList.get(position).time == 0) {
                    showMessageDeleteDialog(position);
                } else if (messageList.get(position).content.type == 1) {
                    if (messageList.get(position).sendID.equals(DataManager.getInstance().getSP().getUserID())) {
                        showMessageUnsendDialog(position);
                    } else {
                        showMessageDeleteDialog(position);
                    }
                }
            }
        });
    }

    /**
     * Replaces the message at position with a fresh copy that carries a new hash, and sends it
     * again. The copy goes to the end of the list. The old hash is dropped from sentMessageList so
     * the stale entry is not appended on reload. A position past the end returns at once.
     */
    private void resendMessage(int position) {
        if (messageList.size() <= position)
            return;
        // content stays empty for types other than 1, 2 and 3.
        String[] content = {};
        Message message = new Message();
        message.sendID = DataManager.getInstance().getSP().getUserID();
        message.content.type = messageList.get(position).content.type;
        switch (messageList.get(position).content.type) {
            case 1:
                message.content.asset.txt = messageList.get(position).content.asset.txt;
                content = new String[]{messageList.get(position).content.asset.txt};
                break;
            case 2:
                message.content.asset.url = messageList.get(position).content.asset.url;
                content = new String[]{messageList.get(position).content.asset.url};
                break;
            case 3:
                message.content.asset.txt = messageList.get(position).content.asset.txt;
                message.content.asset.lat = messageList.get(position).content.asset.lat;
                message.content.asset.lng = messageList.get(position).content.asset.lng;
                content = new String[]{messageList.get(position).content.asset.txt, String.valueOf(messageList.get(position).content.asset.lat), String.valueOf(messageList.get(position).content.asset.lng)};
                break;
        }
        message.hash = String.valueOf(System.currentTimeMillis());
        sentMessageList.remove(messageList.get(position).hash);
        messageList.remove(position);
        messageList.add(message);
        sentMessageList.put(message.hash, message);
        doChatRoomMessageSend(message.content.type, content, message.hash);
        Toast.makeText(mActivity, getString(R.string.resend), LENGTH_SHORT).show();
    }

    /**
     * After confirmation, the withdraw request is built before the list slot is replaced, because
     * doChatRoomMessageWithdraw reads the hash at position. The slot then shows a local entry of
     * type 101 until the reload that update() issues on the withdraw response.
     */
    private void showMessageUnsendDialog(int position) {
        DialogManager.getInstance().showMessage(mActivity, getString(R.string.chat_message_unsend_msg), true).setOnClickListener(v -> {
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

    /**
     * Confirmed messages with a server time are deleted on the server; unconfirmed local ones
     * (time 0) are only dropped from sentMessageList. Deleting above the divider moves its index
     * down by one, so later reloads reinsert it at the right spot. For example, a divider at 10
     * with deleted row 4 gives 9.
     */
    private void showMessageDeleteDialog(int position) {
        DialogManager.getInstance().showMessage(mActivity, getString(R.string.chat_delete_msg), true).setOnClickListener(v -> {
            DialogManager.getInstance().cancelDialog();
            if (messageList.get(position).time != 0)
                doChatRoomDelete(position);
            else
                sentMessageList.remove(messageList.get(position).hash);
            if (position < unreadMarkIndex) {
                unreadMarkIndex -= 1;
            }
            messageList.remove(position);
            chatRoomMessageAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Closing the panel also resets the function button to its plus state and icon, so every path
     * that closes the panel leaves the toggle consistent.
     */
    private void showWindows(boolean isShow) {
        if (isShow) {
            isWindowsClose = false;
            ll_windows.setVisibility(View.VISIBLE);
        } else {
            isWindowsClose = true;
            ll_windows.setVisibility(View.GONE);
            isPlus = true;
            img_function.setImageResource(R.drawable.btn_chatroom_send);
        }
    }

    private String filterString(String input) {
        if (input.contains("(")) {
            input = input.replaceAll("\\(", "\\\\(");
        }
        if (input.contains(")")) {
            input = input.replaceAll("\\)", "\\\\)");
        }
        return input;
    }

    /**
     * Lists the start and end indexes of every match of pattern in str. The end is exclusive and
     * becomes the search start for the next lookup; for example, pattern ab in abcab gives 0 to 2,
     * then indexOf from 2 finds 3 to 5. With mention set, a member whose name equals the match
     * without its first character lends its user ID to the range.
     */
    private ArrayList<Range> setMessageRange(String pattern, String str, boolean mention) {
        ArrayList<Range> rangeList = new ArrayList<>();
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(str);
        int lastIndex = -1;
        while (m.find()) {
            int startIndex;
            String group = m.group();
            if (lastIndex != -1)
                startIndex = str.indexOf(group, lastIndex);
            else
                startIndex = str.indexOf(group);
            lastIndex = startIndex + group.length();
            Range range = new Range();
            range.start = startIndex;
            range.end = lastIndex;
            if (mention && chatroomDetailRes != null) {
                for (Member member : chatroomDetailRes.results.members) {
                    if (member.name.equals(group.substring(1))) {
                        range.mentionUserID = member.userID;
                        break;
                    }
                }
            }
            rangeList.add(range);
        }
        return rangeList;
    }

    /**
     * Above Android Q the picked path is parsed into a URI and uploaded without a size check. On
     * older versions the file length is checked first: files of 0 bytes, or of 15728640 bytes (15
     * × 1024 × 1024) and more, get a toast instead of an upload. Any exception is only logged.
     */
    private void setPhotoUpload(String url) {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                AWSUploader.beginUpload(mActivity, Uri.parse(url), new PhotoUploadListener(mActivity, false));
            } else {
                File file = new File(url);
                double uploadFileSize = file.length();
                if (uploadFileSize == 0 || uploadFileSize >= 15728640) {
                    Toast.makeText(mActivity, getString(R.string.file_oversize), LENGTH_SHORT).show();
                } else {
                    AWSUploader.beginUpload(mActivity, Uri.fromFile(file), new PhotoUploadListener(mActivity, false));
                }
            }
        } catch (Exception e) {
            Method.logE(getClass().getSimpleName(), "Photo Upload Failed");
        }
    }

    /**
     * Upload callback for one photo. Its constructor stores the result of getReceiver() in the
     * fragment field so that onDestroy can unregister it.
     */
    private class PhotoUploadListener extends AWSUploader.UploadListener implements TransferListener {
        PhotoUploadListener(Context context, boolean isManageOwner) {
            super(context, isManageOwner);
            receiver = getReceiver();
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            switch (state) {
                // After the base handling, a completed upload becomes an image message (type 2)
                // holding getURL(), sent like any other local message.
                case COMPLETED:
                    super.onStateChanged(id, state);
                    Message message = new Message();
                    message.sendID = DataManager.getInstance().getSP().getUserID();
                    message.content.type = 2;
                    message.content.asset.url = getURL();
                    message.hash = String.valueOf(System.currentTimeMillis());
                    messageList.add(message);
                    sentMessageList.put(message.hash, message);
                    doChatRoomMessageSend(2, new String[]{getURL()}, message.hash);
                    break;
                case WAITING_FOR_NETWORK:
                    Toast.makeText(mActivity, getString(R.string.image_upload_wait_for_network_msg), LENGTH_SHORT).show();
                    break;
                case FAILED:
                    Toast.makeText(mActivity, getString(R.string.image_upload_fail_msg), LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Shortens content one character at a time, from the end when isTail is true and from the
     * front otherwise. It stops when the width divided by characterPercent fits in scale times the
     * screen width, minus restrictedWidth in dp and the width of "...". Then it adds "..." on the
     * cut side. For example, at 1080 px wide and density 3, restrictedWidth 86 and scale 0.8 give
     * 864 − 258 = 606 px minus the dots.
     */
    private String calcContentLength(int restrictedWidth, int textSize, String content, float scale, float characterPercent, boolean isTail) {
        float restrictedWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, restrictedWidth, getResources().getDisplayMetrics());
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics()));
        float contentWidth = textPaint.measureText(content);
        float dotWidth = textPaint.measureText("...");
        float textMaxWidth = scale * getResources().getDisplayMetrics().widthPixels;
        int contentLength = content.length();
        int minusCnt = 0;
        while (textMaxWidth - restrictedWidthPx - dotWidth < contentWidth/characterPercent) {
            minusCnt++;
            contentWidth = isTail ? textPaint.measureText(content.substring(0, contentLength-minusCnt)) : textPaint.measureText(content.substring(minusCnt));
        }
        // Content that fit from the start comes back unchanged, without dots.
        return minusCnt == 0 ? content : (isTail ? content.substring(0, contentLength-minusCnt)+"..." : "..."+content.substring(minusCnt));
    }

    /**
     * Opens the map screen with an empty mode and the given address and coordinates.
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
     * Starts a call as host to the target from the last target response. It reads that response,
     * so it runs only after one has arrived.
     */
    private void changeToCallingActivity() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isHost", true);
        bundle.putBoolean("isVideo", isVideo);
        bundle.putString("roomID", chatroomTargetRes.results.roomID);
        bundle.putString("targetID", chatroomTargetRes.results.target.userID);
        bundle.putString("photo", chatroomTargetRes.results.target.photo);
        bundle.putString("name", chatroomTargetRes.results.target.name);
        mActivity.startActivity(new Intent(mActivity, CallingActivity.class).putExtras(bundle));
    }

    /**
     * If a fragment tagged for this order's hitchhike detail exists, the back stack is popped
     * instead of stacking another copy. Otherwise the detail replaces this fragment and is added
     * to the back stack under the order ID. The state-loss-tolerant commit lets this run even
     * after state has been saved.
     */
    private void switchToOrderHitchhikeDetailFragment(Bundle bundle) {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("OrderHitchhikeDetail" + bundle.getString("orderID")) != null) {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        } else {
            Fragment replaceFragment = new OrderHitchhikeDetailFragment();
            replaceFragment.setArguments(bundle);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.simple_fragment, replaceFragment, "OrderHitchhikeDetail" + bundle.getString("orderID"));
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(bundle.getString("orderID"));
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Same flow as the hitchhike version, with the OrderDetail tag prefix and OrderDetailFragment.
     */
    private void switchToOrderDetailFragment(Bundle bundle) {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("OrderDetail" + bundle.getString("orderID")) != null) {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        } else {
            Fragment replaceFragment = new OrderDetailFragment();
            replaceFragment.setArguments(bundle);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.simple_fragment, replaceFragment, "OrderDetail" + bundle.getString("orderID"));
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(bundle.getString("orderID"));
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Opens the address picker with request code 106 and the point_mode value that setMap checks
     * for.
     */
    private void changeToGetAddressMapActivity() {
        Intent intent = new Intent(mActivity, GetAddressMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("point_mode", "settingViewStartMap");
        bundle.putBoolean("Oversea", true);
        bundle.putString("address", "");
        intent.putExtras(bundle);
        mActivity.startActivityForResult(intent, 106);
    }

    // mode: 0 初始載入, 1 重新載入, 2 載入更早的訊息
    private void doChatRoomMessage(int mode, boolean isRead, String hash) {
        // The room ID in every message request is the order ID.
        ChatroomMessageReq req = new ChatroomMessageReq();
        req.type = 3;
        req.roomID = orderID;
        req.read = isRead;
        // With nothing loaded yet, any mode is sent as 0, since there is no anchor message.
        req.mode = messageList.size() > 0 ? mode : 0;
        // Mode 1 asks for everything from the anchor on (-1), mode 2 for 100 older ones, mode 0 for
        // 100 plus the unread count. Example: unreadNum 30 requests 130 so the divider and at
        // least 100 read messages can show.
        req.limit = (req.mode == 1) ? -1 : ((req.mode == 2) ? 100 : 100 + unreadNum);
        // An explicit hash anchors at a search hit. Otherwise modes 1 and 2 anchor at the first
        // list entry, or at the second when the first is the unread divider, whose hash is local.
        // Mode 0 without a hash sends none.
        if (!hash.equals("")) {
            req.hash = hash;
        } else if (req.mode != 0) {
            req.hash = (messageList.get(0).content.type != 200) ? messageList.get(0).hash : messageList.get(1).hash;
        }
        DataManager.getInstance().updateChatRoomMessageData(req);
    }

    /**
     * Hands the send to DataManager and refreshes the list so the local message shows at once,
     * then clears the input and scrolls to the bottom. The hash lets the response be matched to
     * its sentMessageList entry.
     */
    private void doChatRoomMessageSend(int type, String[] asset, String hash) {
        ChatroomMessageSendReq req = new ChatroomMessageSendReq();
        req.roomID = orderID;
        req.type = type;
        req.asset = asset;
        req.roomType = 3;
        req.hash = hash;
        DataManager.getInstance().updateChatroomMessageSendData(req);
        chatRoomMessageAdapter.notifyDataSetChanged();
        ed_message.setText("");
        lv_message.setSelection(chatRoomMessageAdapter.getCount());
    }

    private void doChatRoomDetail(String roomID) {
        ChatroomDetailReq req = new ChatroomDetailReq();
        req.roomID = roomID;
        req.type = 3;
        DataManager.getInstance().updateChatroomDetailData(req);
    }

    /**
     * action is passed as the request type; showMemberList picks 5 or 1.
     */
    private void doChatRoomTarget(String targetID, int action) {
        ChatroomTargetReq req = new ChatroomTargetReq();
        req.targetID = targetID;
        req.type = action;
        DataManager.getInstance().updateChatroomTargetData(req);
    }

    /**
     * Reads the hash at position, so it must run before that slot is replaced.
     */
    private void doChatRoomMessageWithdraw(int position) {
        ChatRoomDeleteReq req = new ChatRoomDeleteReq();
        req.roomID = orderID;
        req.hash = messageList.get(position).hash;
        req.type = 3;
        DataManager.getInstance().updateChatRoomMessageWithdrawData(req);
    }

    private void doChatRoomDelete(int position) {
        ChatRoomDeleteReq req = new ChatRoomDeleteReq();
        req.roomID = orderID;
        req.hash = messageList.get(position).hash;
        req.type = 3;
        DataManager.getInstance().updateChatRoomDeleteData(req);
    }

    /**
     * The keyword is sent as typed, whitespace included.
     */
    private void doChatRoomMsgSearch() {
        ChatRoomMsgSearchReq req = new ChatRoomMsgSearchReq();
        req.keyword = ed_keyword.getText().toString();
        req.roomID = orderID;
        req.type = 3;
        DataManager.getInstance().updateChatRoomMsgSearchData(req);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Delete and withdraw results reload from the anchor with mode 1 so that the list matches
        // the server again.
        if (arg instanceof ChatRoomDeleteRes) {
            doChatRoomMessage(1, true, "");
        } else if (arg instanceof ChatRoomMessageWithdrawRes) {
            doChatRoomMessage(1, true, "");
        } else if (arg instanceof ChatroomDetailRes) {
            final ChatroomDetailRes res = (ChatroomDetailRes) arg;
            mActivity.runOnUiThread(() -> {
                // Responses for another room are ignored. Status 6000 shows the first error and
                // leaves the screen when the dialog is dismissed.
                if (res.status == 0 && res.results.roomID.equals(orderID)) {
                    mActivity.setTitle(res.results.title, false);
                    chatroomDetailRes = res;
                } else if (res.status == 6000) {
                    DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false).setOnClickListener(v -> {
                        DialogManager.getInstance().cancelDialog();
                        mActivity.onBackPressed();
                    });
                } else if (res.errMsgs.length > 0) {
                    DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false);
                }
            });
        } else if (arg instanceof ChatroomTargetRes) {
            final ChatroomTargetRes res = (ChatroomTargetRes) arg;
            mActivity.runOnUiThread(() -> {
                // A successful target response is stored before showCallDialog, which reads it.
                if (res.status == 0) {
                    chatroomTargetRes = res;
                    showCallDialog();
                } else {
                    DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false);
                }
            });
        } else if (arg instanceof ChatroomMessageSendRes) {
            final ChatroomMessageSendRes res = (ChatroomMessageSendRes) arg;
            // This branch does not switch threads; only the error dialog is posted to the UI
            // thread.
            if (res.status == 0) {
                if (photoRefresh > 0)
                    photoRefresh -= 1;
                // Non-empty difference means server-loaded messages exist, so a reload from the
                // anchor on (mode 1) is enough; otherwise the list holds only local sends and a full
                // load (mode 0) is requested.
                if (messageList.size() - sentMessageList.size() > 0) {
                    if (photoRefresh == 0)
                        doChatRoomMessage(1, true, "");
                } else {
                    doChatRoomMessage(0, true, "");
                }
                // The confirmed hash leaves sentMessageList after the reload request, so the
                // message is not appended twice once the server data includes it.
                sentMessageList.remove(res.results.hash);
            } else {
                mActivity.runOnUiThread(() -> DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false));
            }
        } else if (arg instanceof ChatroomMessageRes) {
            final ChatroomMessageRes res = (ChatroomMessageRes) arg;
            // Scroll state is read before the list changes. firstPosition and topVisible keep the
            // view in place after older messages load, and whether the last row was visible
            // decides the mode 1 scroll.
            mActivity.runOnUiThread(() -> {
                if (res.status == 0 && res.results.roomID.equals(orderID)) {
                    chatroomMessageRes = res;
                    firstPosition = lv_message.getFirstVisiblePosition();
                    int lastVisiblePosition = lv_message.getLastVisiblePosition();
                    if (lv_message.getChildAt(0) != null) {
                        topVisible = lv_message.getChildAt(0).getTop();
                    } else {
                        topVisible = 0;
                    }
                    boolean notAtMostBottom = lastVisiblePosition < chatRoomMessageAdapter.getCount();

                    // Mode 0 rebuilds the list from the response plus pending sends. When
                    // lastReadHash is found at index i, everything after it is unread; for
                    // example, 130 entries with the marker at 99 give 130 − 99 − 1 = 30 unread.
                    if (res.mode == 0) {
                        messageList.clear();
                        Collections.addAll(messageList, res.results.message);
                        messageList.addAll(sentMessageList.values());
                        if (!lastReadHash.equals("")) {
                            for (int i = 0; i < messageList.size(); i++) {
                                if (messageList.get(i).hash.equals(lastReadHash)) {
                                    unreadNum = messageList.size() - i - 1;
                                    break;
                                }
                            }
                        }
                        if (unreadNum != 0) {
                            // 插入「以下為未讀訊息」分隔列
                            Message message = new Message();
                            message.content.type = 200;
                            message.content.asset.txt = getString(R.string.unread_messages_below);
                            message.hash = String.valueOf(System.currentTimeMillis());
                            // The divider goes right before the first unread message, for example
                            // at 130 − 30 = 100.
                            unreadMarkIndex = messageList.size() - unreadNum;
                            messageList.add(unreadMarkIndex, message);
                        }
                        // A page shorter than 100 messages means nothing older remains, so loading
                        // more stops and the list shows the nothing-above tip.
                        if (res.results.message.length < 100) {
                            isLoadMore = false;
                            lv_message.setTipsText(getString(R.string.xlistview_header_nothing_above));
                        } else {
                            isLoadMore = true;
                        }
                    } else if (res.mode == 1 && res.results.message.length > 0) {
                        messageList.clear();
                        Collections.addAll(messageList, res.results.message);
                        messageList.addAll(sentMessageList.values());
                        if (unreadNum != 0) {
                            Message message = new Message();
                            message.content.type = 200;
                            message.content.asset.txt = getString(R.string.unread_messages_below);
                            message.hash = String.valueOf(System.currentTimeMillis());
                            unreadMarkIndex = isSearch ? messageList.size() - unreadNum : unreadMarkIndex;
                            messageList.add(unreadMarkIndex, message);
                        }
                    } else if (res.mode == 2) {
                        if (res.results.message.length == 0) {
                            isLoadMore = false;
                            lv_message.setTipsText(getString(R.string.xlistview_header_nothing_above));
                        } else {
                            isLoadMore = true;
                            unreadMarkIndex = unreadMarkIndex + res.results.message.length;
                            for (int i = 0; i < res.results.message.length; i++) {
                                messageList.add(i, res.results.message[i]);
                            }
                        }
                    }

                    chatRoomMessageAdapter.notifyDataSetChanged();

                    // Mode 0 jumps to the bottom, or to count − unreadNum when there are unread
                    // messages, for example 131 − 30 = 101.
                    if (res.mode == 0) {
                        if (unreadNum == 0) {
                            lv_message.setSelection(chatRoomMessageAdapter.getCount());
                        } else {
                            lv_message.setSelection(chatRoomMessageAdapter.getCount() - unreadNum);
                        }
                    } else if (res.mode == 1) {
                        // After a search reload the hit is the anchor, so the top row is selected
                        // and search is closed. Other reloads follow the bottom only when the user
                        // was already there or the app was entered after being killed.
                        if (isSearch) {
                            isSearch = false;
                            lv_message.setSelection(0);
                            img_searchBar.setVisibility(View.VISIBLE);
                            img_order.setVisibility(View.VISIBLE);
                            cl_messageSearch.setVisibility(View.GONE);
                        } else if (!notAtMostBottom || isAppKilledEnter) {
                            lv_message.setSelection(lv_message.getAdapter().getCount());
                        }
                    } else if (res.mode == 2) {
                        // Keeps the same message in place. For example, first visible row 3 with
                        // 100 older messages loaded selects row 103 at the old top offset.
                        lv_message.setSelectionFromTop(firstPosition + res.results.message.length, topVisible);
                    }
                } else if (res.status == 6000) {
                    DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false).setOnClickListener(v -> {
                        DialogManager.getInstance().cancelDialog();
                        mActivity.onBackPressed();
                    });
                }

            });
        } else if (arg instanceof NewNotifyMessageRes) {
            final NewNotifyMessageRes res = (NewNotifyMessageRes) arg;
            // Mode 2101 reloads as read. When another user triggered it and the list is not at the
            // bottom, a banner replaces the jump button. It shows the sender title with the text,
            // or a fixed phrase for type 2 and type 3 messages.
            if (res.mode == 2101) {
                doChatRoomMessage(1, true, "");
                if (!res.triggerID.equals(DataManager.getInstance().getSP().getUserID())) {
                    mActivity.runOnUiThread(() -> {
                        if (lv_message.getLastVisiblePosition() < lv_message.getAdapter().getCount() - 1) {
                            if (res.messageType == 2) {
                                tv_newMessage.setText(res.title + ":" + getString(R.string.sends_a_picture));
                            } else if (res.messageType == 3) {
                                tv_newMessage.setText(res.title + ":" + getString(R.string.sends_a_position));
                            } else {
                                tv_newMessage.setText(res.title + ":" + res.body);
                            }
                            img_scrollToBottom.setVisibility(View.GONE);
                            tv_newMessage.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else if (res.mode == 2151) {
                doChatRoomMessage(1, true, "");
            } else {
                doChatRoomMessage(1, false, "");
            }
        } else if (arg instanceof ChatRoomMsgSearchRes) {
            final ChatRoomMsgSearchRes res = (ChatRoomMsgSearchRes) arg;
            if (res.status == 0) {
                mActivity.runOnUiThread(() -> {
                    // Each hit has its newlines flattened to spaces. The text before the first
                    // keyword occurrence is shortened from its front with calcContentLength so
                    // that the keyword stays in view.
                    searchList.clear();
                    if (res.result.messages.length > 0) {
                        for (com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.Message message : res.result.messages) {
                            message.text = message.text.replaceAll("\\n", " ");
                            String start = calcContentLength(86, 14, message.text.substring(0, message.text.indexOf(res.result.keyword)), 0.8F, 1.2F, false);
                            message.text = start + message.text.substring(message.text.indexOf(res.result.keyword));
                        }
                        Collections.addAll(searchList, res.result.messages);
                        for (com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.Message message : searchList) {
                            // The keyword is quoted before it is compiled as a regex, so all
                            // regex metacharacters match as literal text.
                            message.keyRange = setMessageRange(Pattern.quote(res.result.keyword), message.text, false);
                        }
                        // The total count and the result list show only when there are hits; zero
                        // hits show the no-result label.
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

    @Override
    public void onPause() {
        super.onPause();
        // Closes the keyboard whenever the fragment leaves the foreground.
        mActivity.hideKeyboard();
    }

    @Override
    public void onStop() {
        super.onStop();
        //離開聊天室時清除目前監看的房間ID，讓該房間的新訊息可以正常通知
        DataManager.getInstance().setNotifyID("");
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver from the latest photo upload and releases the drawables under
        // the root view before the base teardown.
        if (receiver != null)
            mActivity.unregisterReceiver(receiver);
        if (v != null) {
            View view = v.findViewById(R.id.root);
            unbindDrawables(view);
        }
        System.gc();
        super.onDestroy();
    }
}
