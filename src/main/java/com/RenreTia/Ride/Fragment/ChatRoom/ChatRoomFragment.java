/*
 * Runs one chat room screen. Room details, message pages, sends, deletes, searches and friend
 * actions go out as DataManager requests built by the do* methods, and every answer comes back
 * through update(), which rebuilds messageList, the list behind the message adapter. Each outgoing
 * text, image or sticker is first appended locally with a temporary time-based hash and kept in
 * sentMessageList until its send result arrives; every full reload appends the pending ones again.
 * Search, multi-select forwarding, calls, the sticker picker and the friend/block bar all share
 * the same view flags and messageList indexes. onActivityCreated must call initList before
 * setListen and initSticker.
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
import com.RenreTia.Ride.Activity.TransferActivity;
import com.RenreTia.Ride.Adapter.ChatRoom.ChatRoomMessageAdapter;
import com.RenreTia.Ride.Adapter.ChatRoom.MessageSearchAdapter;
import com.RenreTia.Ride.DataType.AddFriend.AddFriendReq;
import com.RenreTia.Ride.DataType.AddFriend.AddFriendRes;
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
import com.RenreTia.Ride.DataType.CheckRelation.CheckRelationReq;
import com.RenreTia.Ride.DataType.CheckRelation.CheckRelationRes;
import com.RenreTia.Ride.DataType.NewNotifyMessage.NewNotifyMessageRes;
import com.RenreTia.Ride.DataType.NotificationSet.NotificationSetReq;
import com.RenreTia.Ride.DataType.NotificationSet.NotificationSetRes;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.DataType.UserBlock.UserBlockRes;
import com.RenreTia.Ride.DataType.UserNicknameEdit.UserNicknameEditReq;
import com.RenreTia.Ride.DataType.UserNicknameEdit.UserNicknameEditRes;
import com.RenreTia.Ride.DataType.UserUnblock.UserUnblockReq;
import com.RenreTia.Ride.DataType.UserUnblock.UserUnblockRes;
import com.RenreTia.Ride.Fragment.ObserverFragment;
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
import com.google.android.material.tabs.TabLayout;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment that observes DataManager results. The do* methods only post requests, and the matching
 * result object is handled in update(), where view changes are wrapped in runOnUiThread. ListView
 * item positions are one ahead of messageList indexes, while positions passed by the adapter
 * listener index messageList directly.
 */
public class ChatRoomFragment extends ObserverFragment {
    /**
     * Receiver taken from the most recent PhotoUploadListener; onDestroy unregisters it when it is
     * set.
     */
    private BroadcastReceiver receiver;
    private ClipboardManager cbMgr;
    private ChatRoomMessageAdapter chatRoomMessageAdapter;
    private MessageSearchAdapter messageSearchAdapter;
    private CubeeImageAdapter cubeeImageAdapter;
    private ChatroomDetailRes chatroomDetailRes;
    /**
     * Messages shown by chatRoomMessageAdapter, oldest first: older pages are inserted at the
     * front and new sends are appended at the end. The list can also hold the unread divider
     * (content type 200) and local messages whose time is 0.
     */
    private ArrayList<Message> messageList = new ArrayList<>();
    /**
     * Locally created messages that the server has not confirmed yet, keyed by their temporary
     * hash, the current time in milliseconds as text. An entry leaves when a send result returns
     * its hash or when the user deletes it. Until then, each mode-0 or mode-1 rebuild appends it
     * to messageList again.
     */
    private HashMap<String, Message> sentMessageList = new HashMap<>();
    /**
     * Messages picked in forwarding mode. The confirm handler fills it and
     * changeToTransferActivity clears it after starting TransferActivity.
     */
    private ArrayList<Message> transferMessageList = new ArrayList<>();
    /**
     * Search hits from the server. Their text is shortened for display and keyRange is filled by
     * setMessageRange.
     */
    private ArrayList<com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.Message> searchList = new ArrayList<>();
    private String roomID = null;
    private String nickname;
    /**
     * Hash of the last message read before entering. The mode-0 result uses it to recompute
     * unreadNum.
     */
    private String lastReadHash;
    /**
     * firstPosition and topVisible are the first visible row and its pixel offset, saved so a
     * load-more can restore the view. photoRefresh counts image sends still expected from the last
     * gallery pick. memberIndex is the index in members of the first member who is not the current
     * user. tabPosition is the selected sticker tab, where 0 is recent stickers. unreadMarkIndex
     * is the messageList index of the unread divider.
     */
    private int firstPosition = -1, topVisible,
            photoRefresh = 0, memberIndex, tabPosition = 0, unreadNum, unreadMarkIndex;
    /**
     * Maps a sticker code "set_NN" (for example "4_03", the third image of set 4) to its drawable
     * id. Because NN is zero-padded to two digits, the TreeMap returns one set's codes in number
     * order.
     */
    private TreeMap<String, Integer> stickerRecord = new TreeMap<>();
    /**
     * Codes of recently used stickers as DataManager returns them; this can be null.
     */
    private ArrayList<String> stickerList;

    //旗標、開關判斷
    private boolean isLoadMore = false, immOpen = false, isNotification = true, isOpen = false,
            isBack = false, isWindowsClose = false, isPlus = true, isCubee = true, isAppKilledEnter = false,
            isVideo = false, isFirst = true, isSearch = false, isSticker = false;

    //控制項宣告開始
    private View view_block, v;
    private SizeChangeListView lv_message;
    private ListView lv_search;
    private TextView tv_newMessage, tv_notification, tv_transfer, tv_searchTotal, tv_noResult;
    private RecyclerView rv_sticker;
    private ImageView img_function, img_cubee, img_scrollToBottom, img_notification,
            img_search, img_delete, img_searchBar;
    private EditText ed_message, ed_keyword;
    private Button btn_send, btn_add, btn_unblock;
    private ConstraintLayout cl_windows, cl_messageSearch;
    private LinearLayout ll_function, ll_sendImage, ll_notification, ll_call, ll_friendStatus;
    private TabLayout tl_sticker;

    /**
     * Change Content
     * @return true: return Content, false: Content remain
     */
    public boolean isWindowsClose() {
        // While isBack is false the layers close one per call, in this order: forwarding mode,
        // function window, search panel, each returning false. The toolbar arrow sets isBack, so
        // for it only the search panel can hold the exit back. A return of true means nothing was
        // closed.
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

        if (cl_messageSearch.getVisibility() == View.VISIBLE) {
            mActivity.hideKeyboard();
            ed_message.requestFocus();
            img_searchBar.setVisibility(View.VISIBLE);
            cl_messageSearch.setVisibility(View.GONE);
            // Cleared so the next back press is judged afresh.
            isBack = false;
            return false;
        }

        return true;
    }

    /**
     * Returns an empty string when nothing is loaded. The last entry can be a pending local
     * message whose hash is only a temporary time string.
     */
    public String getLastMessageHash() {
        String hash;

        if (messageList.size() > 0) {
            hash = messageList.get(messageList.size() - 1).hash;
        } else {
            hash =  "";
        }

        return hash;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //照片傳送
        if (requestCode == Reference.ChatRoomFragment_PHOTO && resultCode == Activity.RESULT_OK) {
            // photoRefresh is set to the number of picked images before the uploads start. The
            // ChatroomMessageSendRes branch of update() counts it down so only the last image's
            // result triggers a reload.
            List<LocalMedia> list = PictureSelector.obtainMultipleResult(data);
            photoRefresh = list.size();

            for (LocalMedia media : list) {
                setPhotoUpload(media.getPath());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grant array, which Android delivers when the request is interrupted, is
        // ignored.
        if (grantResults.length < 1) {
            return;
        }

        if (requestCode == Reference.Request_PERMISSION) {
            // Every requested permission must be granted. A single denial shows a toast and no
            // call starts.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mActivity, getString(R.string.cannot_use_this_function), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            changeToCallingActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //取得傳進來的RoomID, isAppKilledEnter: 為APP部分FORCEKILL入房, lastReadHash: 上次讀到的訊息Hash, unreadNum: 未讀取訊息數量
        if (getArguments() != null) {
            roomID = getArguments().getString("cpRoomID");
            isAppKilledEnter = getArguments().getBoolean("isAppKilledEnter", false);
            lastReadHash = getArguments().getString("lastReadHash", "");
            unreadNum = getArguments().getInt("unreadNum", 0);
        }

        // Clipboard used by the copy option in showMessageDialog.
        cbMgr = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_chatroom, container, false);
        // setActionBar runs before findView. Its listeners use views such as ed_keyword and
        // cl_messageSearch only at click time, after findView has assigned them.
        setActionBar();
        findView();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initList must come first, because setListen registers a listener on
        // chatRoomMessageAdapter and initSticker hands stickerRecord to it; both need the adapter
        // to exist.
        initList();
        setListen();
        initSticker();
        // Asks for room details and then the first page. Both answers arrive in update().
        doChatRoomDetail(roomID);

        //恢復暫存的輸入中訊息
        if (messageList.size() == 0) {
            // The saved draft is put back only while messageList is empty. When the view is
            // recreated, messageList still holds its data and the input field is left alone.
            ed_message.setText(DataManager.getInstance().getChatRoomMessage(roomID));
            ed_message.setSelection(ed_message.getText().length());
        }

        // doChatRoomMessage forces mode 0 anyway while messageList is empty.
        doChatRoomMessage(0, true, "");

        ViewGroup.LayoutParams layoutParams = cl_windows.getLayoutParams();
        // The function and sticker window takes a third of the screen height, for example 800 px
        // on a 2400 px display.
        layoutParams.height = getResources().getDisplayMetrics().heightPixels / 3;
        cl_windows.setLayoutParams(layoutParams);
    }

    @Override
    public void onStart() {
        super.onStart();

        //設定目前所在聊天室的NotifyID
        DataManager.getInstance().setNotifyID(roomID);
        mActivity.hideKeyboard();

        //不是第一次則重新走訊息
        if (!isFirst) {
            // The first onStart comes right after onActivityCreated, which already asked for mode
            // 0. Only later starts, such as returning to this fragment, request a mode-1 reload
            // that marks messages read.
            doChatRoomMessage(1, true, "");
        } else {
            isFirst = false;
        }
    }

    private void setActionBar() {
        //重置/回上一頁/搜尋
        mActivity.resetActionBar();

        // isBack is set before onBackPressed, so isWindowsClose skips closing forwarding mode and
        // the function window for this exit.
        mActivity.setBack(true).setOnClickListener(v -> {
            isBack = true;
            mActivity.onBackPressed();
        });

        // Search icon in slot 2 of the activity's action bar. It is hidden while the search panel
        // or forwarding mode is open and shown again when they close.
        img_searchBar = mActivity.setButton(2, R.drawable.ic_search_message);
        img_searchBar.setOnClickListener(v -> {
            showWindows(false);
            ed_keyword.requestFocus();
            mActivity.showKeyboard(ed_keyword);
            img_searchBar.setVisibility(View.GONE);
            cl_messageSearch.setVisibility(View.VISIBLE);
        });
    }

    /**
     * 取得控制項.
     */
    private void findView() {
        view_block = v.findViewById(R.id.view_block);//封鎖用View
        lv_message = v.findViewById(R.id.lv_message);//訊息
        lv_search = v.findViewById(R.id.lv_search);//訊息關鍵字搜尋結果
        tv_newMessage = v.findViewById(R.id.tv_newMessage);//新訊息通知
        tv_notification = v.findViewById(R.id.tv_notification);//設定是否要接收通知
        tv_transfer = v.findViewById(R.id.tv_transfer);//長按轉傳
        tv_searchTotal = v.findViewById(R.id.tv_searchTotal);//共找到幾則訊息
        tv_noResult = v.findViewById(R.id.tv_noResult);//找不到訊息
        img_function = v.findViewById(R.id.img_function);//功能視窗入口-1
        img_cubee = v.findViewById(R.id.img_cubee);//功能視窗入口-2
        img_scrollToBottom = v.findViewById(R.id.img_scrollToBottom);//滾到列表底端
        img_notification = v.findViewById(R.id.img_notification);//切換是否要接收通知
        img_delete = v.findViewById(R.id.img_delete);//清除關鍵字
        img_search = v.findViewById(R.id.img_search);//搜尋訊息
        ed_message = v.findViewById(R.id.ed_message);//輸入訊息用EditText
        ed_keyword = v.findViewById(R.id.ed_keyword);//輸入關鍵字用EditText
        btn_send = v.findViewById(R.id.btn_send);//傳送訊息用按鈕
        btn_add = v.findViewById(R.id.btn_add);//加入好友用按鈕
        btn_unblock = v.findViewById(R.id.btn_unblock);//解除封鎖用按鈕
        cl_windows = v.findViewById(R.id.cl_windows);//功能選擇視窗
        cl_messageSearch = v.findViewById(R.id.cl_messageSearch);//搜尋用列表
        ll_function = v.findViewById(R.id.ll_function);//功能用
        ll_sendImage = v.findViewById(R.id.ll_sendImage);//打開相簿用
        ll_notification = v.findViewById(R.id.ll_notification);//切換是否要接收通知用
        ll_call = v.findViewById(R.id.ll_call);//撥打群組電話用
        ll_friendStatus = v.findViewById(R.id.ll_friendStatus);//成員關係狀態功能
        rv_sticker = v.findViewById(R.id.rv_sticker);//貼圖選擇列表
        tl_sticker = v.findViewById(R.id.tl_sticker);//貼圖Tab
    }

    /**
     * 初始化訊息列表.
     */
    private void initList() {
        //訊息
        chatRoomMessageAdapter = new ChatRoomMessageAdapter(mActivity, messageList, false);
        lv_message.setAdapter(chatRoomMessageAdapter);

        //關鍵字搜尋結果
        messageSearchAdapter = new MessageSearchAdapter(mActivity, searchList);
        lv_search.setAdapter(messageSearchAdapter);
    }

    /**
     * 設置監聽器.
     */
    private void setListen() {
        //封鎖View
        view_block.setOnClickListener(v -> {

        });

        //先抓取當前第一則訊息index值，有資料的話預備讀取資料保留列表位置
        lv_message.setOnTouchListener((v, event) -> {
            // Every touch records the current first row and its offset. The mode-2 result uses
            // these with setSelectionFromTop to keep the same messages on screen after older ones
            // are prepended.
            firstPosition = lv_message.getFirstVisiblePosition();

            if (lv_message.getChildAt(0) != null) {
                topVisible = lv_message.getChildAt(0).getTop();
            } else {
                topVisible = 0;
            }

            //如果列表滑到頂端前5個item，且有訊息，則讀取更多訊息
            if (firstPosition < 5 && messageList.size() != 0) {
                // isLoadMore acts as a one-shot gate. It is cleared before the request so further
                // touch events within the top five rows don't send duplicates. The mode-2 result
                // sets it again only when the server returned messages.
                if (isLoadMore) {
                    isLoadMore = false;
                    doChatRoomMessage(2, true, "");
                }
            }

            // Returning false leaves the touch to the ListView, so scrolling still works.
            return false;
        });

        lv_message.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //列表不到底部,顯示滾到底部View,到底部後,不顯示View
                if (lv_message.getLastVisiblePosition() > chatRoomMessageAdapter.getCount() - 1) {
                    // This branch hides both hints only when the last visible position is greater
                    // than the adapter's count minus one. Otherwise the scroll-to-bottom icon
                    // appears, unless the new-message banner is already showing.
                    tv_newMessage.setVisibility(View.GONE);
                    img_scrollToBottom.setVisibility(View.GONE);
                } else {
                    if (tv_newMessage.getVisibility() != View.VISIBLE) {
                        // Posted to the view's queue, so the change applies after this scroll
                        // callback returns.
                        img_scrollToBottom.post(() -> img_scrollToBottom.setVisibility(View.VISIBLE));
                    }
                }
            }
        });

        lv_message.setOnResizeListener((w, h) -> {
            //如果當前列表顯示最後一則訊息，鍵盤彈出時滑回最後一則訊息
            if (lv_message.getLastVisiblePosition() >= lv_message.getAdapter().getCount() - 1) {
                // If the last row was visible before the resize, for example when the keyboard
                // opens, the list jumps back to the end so the newest message stays in view.
                lv_message.setSelection(lv_message.getAdapter().getCount());
            }

            //判斷是否彈出IMM
            immOpen = (h > -120) && (isWindowsClose);
        });

        //長按選擇圖片或訊息執行功能
        lv_message.setOnItemClickListener((parent, view, position, id) -> {
            // Selection toggles only in forwarding mode (isOpen). The ListView position is one
            // ahead of the messageList index, hence position - 1. Only text (type 1) and image
            // (type 2) messages can be selected.
            if (isOpen) {
                //只有圖片與文字訊息可以執行
                if (messageList.get(position - 1).content.type == 1 || messageList.get(position - 1).content.type == 2) {
                    messageList.get(position - 1).isSelect = !messageList.get(position - 1).isSelect;
                    chatRoomMessageAdapter.notifyDataSetChanged();
                }
            }
        });

        //訊息介面
        chatRoomMessageAdapter.setAdapterListener(new ChatRoomMessageAdapter.AdapterListener() {

            @Override
            public void onClickedTag(int position, int type) {

            }

            /**
             * item點擊事件.
             * @param position index
             * @param type     0: 訊息, 1: 名字, 2: 圖片, 4: 通話, 5: 角色/貼圖
             */
            @Override
            public void onClick(int position, int type) {
                // Positions from the adapter listener index messageList directly, unlike the
                // ListView click above. Type values follow the javadoc.
                switch (type) {
                    case 0:
                        //有開啟軟鍵盤要關閉
                        if (immOpen) {
                            mActivity.hideKeyboard();
                        }

                        showMessageDialog(position);
                        break;

                    case 1:
                        //確認與發送者的關係
                        doCheckRelation(messageList.get(position).sendID);
                        break;

                    case 2:
                        //先關閉windows
                        showWindows(false);
                        Bundle bundle = new Bundle();
                        bundle.putString("PhotoID", messageList.get(position).content.asset.url);
                        mActivity.switchTo(new PictureAlbumFragment(), bundle);
                        break;

                    case 4:
                        //撥打通話
                        showWindows(false);
                        mActivity.hideKeyboard();
                        showCallMode();
                        break;

                    case 5:
                        // The part of stickerIndex before "_" is the set number that
                        // setStickerAsset stored, so "4_03" selects tab 4. The tab is selected
                        // only if it exists. isCubee is true while the sticker panel is not open,
                        // so the click then opens it.
                        int index = Integer.parseInt(messageList.get(position).content.asset.stickerIndex.split("_")[0]);

                        if (tl_sticker.getTabCount() > index) {
                            tl_sticker.getTabAt(index).select();
                        }

                        if (isCubee) {
                            img_cubee.performClick();
                        }

                        break;
                }
            }
        });

        //滾到列表底端
        tv_newMessage.setOnClickListener(v -> {
            // smoothScrollBy(0, 0) stops any running fling, so the jump is not overridden. Passing
            // the adapter count moves to the last row.
            lv_message.smoothScrollBy(0, 0);
            lv_message.setSelection(chatRoomMessageAdapter.getCount());
        });

        img_scrollToBottom.setOnClickListener(v -> {
            // Reuses the banner's scroll-to-end action.
            tv_newMessage.performClick();
        });

        //toggle功能按鈕/鍵盤
        img_function.setOnClickListener(v -> {
            // isPlus is true while the function panel is not showing. A press then hides the
            // keyboard if it is open, switches the panel content to the function grid, swaps this
            // button to a keyboard icon and opens the window 100 ms later. A press while it shows
            // closes the window and brings the keyboard back.
            if (isPlus) {
                if (immOpen) {
                    mActivity.hideKeyboard();
                }

                isPlus = false;
                isCubee = true;
                img_function.setImageResource(R.drawable.btn_chatroom_keyboard);
                img_cubee.setImageResource(R.drawable.btn_chatroom_stick);
                ll_function.setVisibility(View.VISIBLE);
                rv_sticker.setVisibility(View.GONE);
                tl_sticker.setVisibility(View.GONE);

                //延遲顯示功能視窗
                new Handler().postDelayed(() -> showWindows(true), 100);
            } else {
                showWindows(false);
                mActivity.showKeyboard(ed_message);
            }
        });

        //toggle貼圖/鍵盤按鈕
        img_cubee.setOnClickListener(v -> {
            // Same toggle for the sticker panel, tracked by isCubee. Opening either panel sets the
            // other flag back to true, so the two buttons never both show the keyboard icon.
            if (isCubee) {
                if (immOpen) {
                    mActivity.hideKeyboard();
                }

                isPlus = true;
                isCubee = false;
                img_function.setImageResource(R.drawable.btn_chatroom_send);
                img_cubee.setImageResource(R.drawable.btn_chatroom_keyboard);
                ll_function.setVisibility(View.GONE);
                rv_sticker.setVisibility(View.VISIBLE);
                tl_sticker.setVisibility(View.VISIBLE);

                //延遲顯示功能視窗
                new Handler().postDelayed(() -> showWindows(true), 100);
            } else {
                showWindows(false);
                mActivity.showKeyboard(ed_message);
            }
        });

        //點擊輸入訊息EditText
        ed_message.setOnClickListener(v -> {
            // The window closes right away and the keyboard is requested 200 ms later, so the two
            // are not shown together.
            showWindows(false);

            //稍微延遲後開啟鍵盤
            new Handler().postDelayed(() -> {
                mActivity.showKeyboard(ed_message);
            }, 200);
        });

        //傳送訊息
        btn_send.setOnClickListener(v -> {
            // Empty input sends nothing. The new message has no server time (0), so dialogs treat
            // it as local until a reload replaces it. Its temporary hash ties it to
            // sentMessageList and to the send result.
            if (ed_message.getText().length() != 0) {
                Message message = new Message();
                message.sendID = DataManager.getInstance().getSP().getUserID();
                message.content.type = 1;
                message.content.asset.txt = ed_message.getText().toString();
                message.hash = String.valueOf(System.currentTimeMillis());
                messageList.add(message);
                sentMessageList.put(message.hash, message);
                // The text is read here, before doChatRoomMessageSend clears the input field.
                doChatRoomMessageSend(1, new String[]{ed_message.getText().toString()}, message.hash);
            }

        });

        //加入好友
        btn_add.setOnClickListener(v -> {
            // Uses memberIndex from the room-detail result, so chatroomDetailRes must already be
            // loaded. The bar hides now; update() shows it again if the add fails with a status
            // other than 3.
            ll_friendStatus.setVisibility(View.GONE);
            doAddFriend(chatroomDetailRes.results.members[memberIndex].userID);
        });

        // Same pattern for unblocking; the UserUnblockRes branch of update() sets the views
        // afterwards.
        btn_unblock.setOnClickListener(v -> {
            ll_friendStatus.setVisibility(View.GONE);
            doUserUnblock(chatroomDetailRes.results.members[memberIndex].userID);
        });

        // Opens the gallery for 1 to 10 images in a 4-column grid, with no camera, cropping,
        // compression or GIFs. The picked files return in onActivityResult under
        // Reference.ChatRoomFragment_PHOTO.
        ll_sendImage.setOnClickListener(v -> PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .theme(R.style.picture_white_style)
                .maxSelectNum(10)
                .minSelectNum(1)
                .imageSpanCount(4)
                .selectionMode(PictureConfig.MULTIPLE)
                .isPreviewImage(true)
                .isCamera(false)
                .isZoomAnim(true)
                .isEnableCrop(false)
                .isCompress(false)
                .isGif(false)
                .isOpenClickSound(false)
                .isPreviewEggs(true)
                .isPageStrategy(true, 60, true)
                .forResult(Reference.ChatRoomFragment_PHOTO));

        //通知開關
        ll_notification.setOnClickListener(v -> {
            // The flag flips before the request is sent. The icon and label change only when a
            // NotificationSetRes with status 0 arrives.
            isNotification = !isNotification;
            doNotificationSet();
        });

        //撥打群組電話
        ll_call.setOnClickListener(v -> showCallMode());

        //Confirm轉傳
        tv_transfer.setOnClickListener(v -> {
            // Selected messages are gathered in list order. changeToTransferActivity empties the
            // list afterwards, so repeated confirms don't pile up.
            for (int i = 0; i < messageList.size(); i++) {
                if (messageList.get(i).isSelect) {
                    transferMessageList.add(messageList.get(i));
                }
            }

            if (transferMessageList.size() > 0) {
                changeToTransferActivity();
            } else {
                Toast.makeText(mActivity, getString(R.string.select_one_message), Toast.LENGTH_SHORT).show();
            }
        });

        //輸入關鍵字監聽事件,有輸入文字後才要有清除符號,沒有則隱藏
        ed_keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is visible only while the keyword has text.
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

        ed_keyword.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's search action runs the same checks as the search button.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                img_search.performClick();
                return true;
            }

            return false;
        });

        //清除關鍵字
        img_delete.setOnClickListener(v -> {
            ed_keyword.setText("");
        });

        //點擊簡單搜尋
        img_search.setOnClickListener(v -> {
            String keyword = ed_keyword.getText().toString();

            // An empty keyword shows a prompt. A keyword of only whitespace, such as "   ", fails
            // ".*\\S.*", so the old results are cleared and "no result" is shown without a
            // request.
            if (keyword.length() > 0) {
                if (keyword.matches(".*\\S.*")) {//含有非空白字元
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

        //關鍵字結果列表點擊item轉址
        lv_search.setOnItemClickListener((parent, view, position, id) -> {
            // If the hit's hash is already loaded, the list selects i + 1 (the ListView position
            // is one ahead of the index) and the panel closes. Otherwise isSearch stays true and a
            // mode-1 reload anchored at that hash is requested. Its result selects row 0 and
            // closes the panel.
            mActivity.hideKeyboard();
            ed_message.requestFocus();
            isSearch = true;

            for (int i = 0; i < messageList.size(); i++) {
                if (messageList.get(i).hash.equals(searchList.get(position).hash)) {
                    isSearch = false;
                    lv_message.setSelection(i + 1);
                    img_searchBar.setVisibility(View.VISIBLE);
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
     * 顯示 個人資料.
     * @param res 關聯性資料
     */
    private void showPersonalInfoDialog(CheckRelationRes res) {
        // Profile dialog for the sender whose name was tapped, filled from the CheckRelationRes
        // that update() received with status 0.
        AlertDialog dialog = DialogManager.getInstance().createDialog(mActivity);
        Objects.requireNonNull(dialog.getWindow()).setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        View view = View.inflate(mActivity, R.layout.detail_friend_dialog, null);
        dialog.setContentView(view);
        ConstraintLayout cl_background = view.findViewById(R.id.cl_background);
        ImageView img_cancel = view.findViewById(R.id.img_cancel),
                img_member = view.findViewById(R.id.img_member),
                img_edit = view.findViewById(R.id.img_edit);
        TextView tv_name = view.findViewById(R.id.tv_name);
        Button btn_function = view.findViewById(R.id.btn_function),
                btn_personalInfo = view.findViewById(R.id.btn_personalInfo);

        AsyncImageLoader.loadImage(img_member, res.result.userPhoto);
        tv_name.setText(res.result.userName);
        btn_function.setText(R.string.friend_add);

        // The add-friend button appears only when the user is neither a friend nor already
        // invited.
        if (!(res.result.isFriend) && !(res.result.isInvited)) {
            btn_function.setVisibility(View.VISIBLE);
        } else {
            btn_function.setVisibility(View.GONE);
        }

        //空白處關閉
        cl_background.setOnClickListener(v -> {
            dialog.cancel();
        });

        //點取消X keys 關閉Dialog
        img_cancel.setOnClickListener(v -> {
            dialog.cancel();
        });

        //開啟編輯好友名稱dialog
        img_edit.setOnClickListener(v -> {
            // This dialog closes before the nickname editor opens with the same relation data.
            dialog.cancel();
            showEditNicknameDialog(res);
        });

        //加入好友
        btn_function.setOnClickListener(v -> {
            dialog.cancel();
            doAddFriend(res.result.userID);
        });

        btn_personalInfo.setOnClickListener(v -> {
            dialog.cancel();
            Bundle bundle = new Bundle();
            bundle.putString("visitedID", res.result.userID);
            mActivity.switchTo(new PersonalInfoFragment(), bundle, true);
        });
    }

    /**
     * 顯示 編輯名稱.
     * @param res 關聯性資料
     */
    private void showEditNicknameDialog(CheckRelationRes res) {
        AlertDialog dialog = DialogManager.getInstance().createDialog(mActivity);
        View view = View.inflate(mActivity, R.layout.edit_nickname_dialog, null);
        dialog.setContentView(view);
        // Clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets the EditText inside the
        // dialog get the soft keyboard.
        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        final TextView tv_nameNumber = view.findViewById(R.id.tv_nameNumber);
        final EditText ed_name = view.findViewById(R.id.ed_name);
        final ImageView img_delete = view.findViewById(R.id.img_delete);
        Button btn_save = view.findViewById(R.id.btn_save);
        ed_name.setText(res.result.userName);
        ed_name.setHint(res.result.realName);
        ed_name.setSelection(ed_name.getText().toString().length());
        // The counter shows the current length over 20, for example "abcd" gives "4/20". It is
        // updated again after every edit.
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

        //取代原本ed_name Done事件
        ed_name.setOnEditorActionListener((v, actionId, event) -> {
            // Only a key event carrying Enter triggers save. Editor actions that arrive with a
            // null event fall through to the default handling.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                btn_save.performClick();
                return true;
            }

            return false;
        });

        img_delete.setOnClickListener(v -> ed_name.setText(""));

        btn_save.setOnClickListener(v -> {
            //關閉dialog
            dialog.cancel();
            mActivity.hideKeyboard();

            //判斷有無字 & 有無更動
            if (ed_name.getText().toString().length() > 0 && !ed_name.getText().toString().equals(res.result.userName)) {
                //設定本地端的nickname為新設定的
                nickname = ed_name.getText().toString();
                // nickname holds what the request sends and what the title shows when
                // UserNicknameEditRes succeeds. A non-empty changed name is sent as is. An empty
                // field, while the shown name differs from realName, sends realName. In any other
                // case no request is made.
                doUserNicknameEdit(res.result.userID);
            } else if (ed_name.getText().toString().length() == 0 && !res.result.realName.equals(res.result.userName)) {
                //unset nick name
                nickname = res.result.realName;
                doUserNicknameEdit(res.result.userID);
            }
        });
    }

    /**
     * 顯示 訊息長按Dialog.
     * @param pos 點擊index
     */
    private void showMessageDialog(final int pos) {
        // Menu items depend on the message. Local (time 0): resend, delete, cancel. Server
        // non-text: unsend for own messages or delete for others, then transfer for images only,
        // then cancel. Text: copy, unsend or delete, transfer, cancel. The click handler maps
        // positions back with the same tests, so both parts must change together.
        ArrayList<String> itemArray = new ArrayList<>();

        //local資料-> 重新發送/刪除
        if (messageList.get(pos).time == 0) {
            itemArray.add(getString(R.string.message_resend));
            itemArray.add(getString(R.string.message_delete));
            itemArray.add(getString(R.string.cancel));
        } else if (messageList.get(pos).content.type != 1) { //圖片/貼圖/Call
            //對方訊息->刪除/轉傳/取消
            //本人訊息->收回刪除/轉傳/取消
            itemArray.add(getString(messageList.get(pos).sendID.equals(DataManager.getInstance().getSP().getUserID()) ? R.string.message_unsend : R.string.message_delete));

            //圖片要有轉傳
            if (messageList.get(pos).content.type == 2) {
                itemArray.add(getString(R.string.message_transfer));
            }

            itemArray.add(getString(R.string.cancel));
        } else {
            //text message
            itemArray.add(getString(R.string.message_copy));
            itemArray.add(getString(messageList.get(pos).sendID.equals(DataManager.getInstance().getSP().getUserID()) ? R.string.message_unsend : R.string.message_delete));
            itemArray.add(getString(R.string.message_transfer));
            itemArray.add(getString(R.string.cancel));
        }

        DialogManager.getInstance().showList(mActivity, itemArray.toArray(new String[0]))
                .setOnItemClickListener((parent1, view1, position1, id1) -> {
                    // Worked mapping: for your own text message, position 1 opens the unsend
                    // dialog. For an image, position 1 enters forwarding mode. For other non-text
                    // server messages, position 1 is cancel and matches no branch.
                    DialogManager.getInstance().cancelDialog();

                    //0-> 重新發送/複製/收回/刪除
                    if (position1 == 0) {
                        if (messageList.get(pos).time == 0) {
                            resendMessage(pos);
                        } else if (messageList.get(pos).content.type == 1) {
                            // "copiedText" is only the clip's label; the message text is the
                            // clip's content.
                            ClipData clip = ClipData.newPlainText("copiedText", messageList.get(pos).content.asset.txt);
                            cbMgr.setPrimaryClip(clip);
                        } else {
                            if (messageList.get(pos).sendID.equals(DataManager.getInstance().getSP().getUserID())) {
                                showMessageUnsendDialog(pos);
                            } else {
                                showMessageDeleteDialog(pos);
                            }
                        }
                    } else if (position1 == 1) {
                        //刪除/收回/圖片轉傳
                        if (messageList.get(pos).time == 0) {
                            showMessageDeleteDialog(pos);
                        } else if (messageList.get(pos).content.type == 1) {
                            if (messageList.get(pos).sendID.equals(DataManager.getInstance().getSP().getUserID())) {
                                showMessageUnsendDialog(pos);
                            } else {
                                showMessageDeleteDialog(pos);
                            }
                        } else if (messageList.get(pos).content.type == 2) {
                            // Forwarding mode starts, and the user then taps rows to select them.
                            showMessageTransfer(true);
                        }
                    } else if (position1 == 2) {
                        //文字訊息轉傳
                        if (messageList.get(pos).time != 0 && messageList.get(pos).content.type == 1) {
                            showMessageTransfer(true);
                        }
                    }
                });
    }

    /**
     * 重新發送訊息.
     * @param pos index
     */
    private void resendMessage(int pos) {
        //判斷如果有誤差，終止執行否則IndexOutOfBoundsException
        if (messageList.size() <= pos) {
            return;
        }

        // Types other than 1, 2 and 8 keep an empty asset array and copy no asset.
        String[] assets = new String[0];
        Message message = new Message();
        message.sendID = DataManager.getInstance().getSP().getUserID();
        message.content.type = messageList.get(pos).content.type;

        //assets, Message.asset值修改
        switch (messageList.get(pos).content.type) {
            case 1:
                message.content.asset.txt = messageList.get(pos).content.asset.txt;
                assets = new String[]{messageList.get(pos).content.asset.txt};
                break;

            case 2:
            case 8:
                message.content.asset.url = messageList.get(pos).content.asset.url;
                assets = new String[]{messageList.get(pos).content.asset.url};
                break;

            default:
                break;
        }

        //利用當前時間轉成字串當作Hash
        message.hash = String.valueOf(System.currentTimeMillis());

        //重發的Message要刪除原本放入Hash & Message後再添加一次
        sentMessageList.remove(messageList.get(pos).hash);
        // The old entry and its pending record are removed, and a copy with a new hash is
        // appended. A resent message therefore moves to the bottom of the list.
        messageList.remove(pos);
        messageList.add(message);

        if (message.content.type == 8) {
            // The copy has no stickerIndex, so setStickerAsset derives it from the URL again for
            // the adapter and the tap handler.
            setStickerAsset();
        }

        sentMessageList.put(message.hash, message);
        doChatRoomMessageSend(message.content.type, assets, message.hash);
        Toast.makeText(mActivity, getString(R.string.resend), Toast.LENGTH_SHORT).show();
    }

    /**
     * 顯示 是否要收回 dialog.
     * @param pos index
     */
    private void showMessageUnsendDialog(final int pos) {
        // Confirming sends a withdraw request and replaces the item in place with a type 101
        // notice from the current user. The server list reloads when ChatRoomMessageWithdrawRes
        // arrives.
        DialogManager.getInstance().showMessage(mActivity, getString(R.string.chat_message_unsend_msg), true)
                .setOnClickListener(v -> {
                    DialogManager.getInstance().cancelDialog();
                    // The request reads messageList.get(pos).hash, so it must run before set()
                    // below replaces that entry.
                    doChatRoomMessageWithdraw(pos);

                    //將使用者自己的項目刪除, 顯示收回通知
                    Message message = new Message();
                    message.sendID = DataManager.getInstance().getSP().getUserID();
                    message.content.type = 101;
                    message.hash = String.valueOf(System.currentTimeMillis());
                    messageList.set(pos, message);
                    chatRoomMessageAdapter.notifyDataSetChanged();
                });
    }

    /**
     * 顯示 是否要刪除 dialog.
     * @param pos index
     */
    private void showMessageDeleteDialog(final int pos) {
        DialogManager.getInstance().showMessage(mActivity, getString(R.string.chat_delete_msg), true)
                .setOnClickListener(v -> {
                    DialogManager.getInstance().cancelDialog();

                    //server資料->刪除    local資料->刪除
                    if (messageList.get(pos).time != 0) {
                        // Messages with a server time are deleted on the server; local ones are
                        // only dropped from sentMessageList. In both cases the hash is read before
                        // remove() below.
                        doChatRoomDelete(pos);
                    } else {
                        sentMessageList.remove(messageList.get(pos).hash);
                    }

                    // Removing a row above the unread divider moves the divider up by one. For
                    // example, a divider at 40 with index 10 deleted ends at 39, and the stored
                    // index follows.
                    if (pos < unreadMarkIndex) {
                        unreadMarkIndex--;
                    }

                    messageList.remove(pos);
                    chatRoomMessageAdapter.notifyDataSetChanged();
                });
    }

    /**
     * 顯示 轉傳功能.
     * @param isShow true: 顯示, false: 不顯示
     */
    private void showMessageTransfer(boolean isShow) {
        // In forwarding mode, isOpen enables selection in the list click handler, tv_transfer is
        // the confirm button, the search icon is hidden and adapter item clicks are switched off.
        // Turning the mode off restores all of these.
        if (isShow) {
            img_searchBar.setVisibility(View.GONE);
            isOpen = true;
            ed_message.setSingleLine(true);
            tv_transfer.setVisibility(View.VISIBLE);
            showWindows(false);
            chatRoomMessageAdapter.setItemClick(false);
        } else {
            img_searchBar.setVisibility(View.VISIBLE);
            isOpen = false;
            ed_message.setSingleLine(false);
            tv_transfer.setVisibility(View.GONE);
            chatRoomMessageAdapter.setItemClick(true);
        }
    }

    /**
     * 顯示 Windows.
     * @param isShow true: 顯示, false: 不顯示
     */
    private void showWindows(boolean isShow) {
        // isWindowsClose tracks the window's visibility and feeds the immOpen check in the resize
        // listener.
        if (isShow) {
            isWindowsClose = false;
            cl_windows.setVisibility(View.VISIBLE);
        } else {
            isWindowsClose = true;
            cl_windows.setVisibility(View.GONE);

            //重置圖示
            isPlus = true;
            isCubee = true;
            // Closing always resets both toggle flags and icons, whichever panel was open.
            img_function.setImageResource(R.drawable.btn_chatroom_send);
            img_cubee.setImageResource(R.drawable.btn_chatroom_stick);
        }
    }

    /**
     * 設置通知.
     */
    private void showNotification() {
        // The label offers the opposite action: while notifications are on it shows the "off"
        // text.
        if (isNotification) {
            img_notification.setImageResource(R.drawable.btn_chat_room_toolbox_alarm_on);
            tv_notification.setText(getString(R.string.notify_off));
        } else {
            img_notification.setImageResource(R.drawable.btn_chat_room_toolbox_alarm_off);
            tv_notification.setText(getString(R.string.notify_on));
        }
    }

    /**
     * 顯示 撥打群組電話.
     */
    private void showCallMode() {
        // Nothing happens until room details with at least one member are loaded. Option 0 (video:
        // camera and microphone) and option 1 (audio: microphone) start a call; any other position
        // only closes the list.
        if (chatroomDetailRes != null && chatroomDetailRes.results.members.length > 0) {
            DialogManager.getInstance().showList(mActivity, getResources().getStringArray(R.array.free_call_option_list))
                    .setOnItemClickListener((parent1, view1, position1, id1) -> {
                        DialogManager.getInstance().cancelDialog();

                        if (position1 < 2) {
                            //0: video, 1: audio
                            String[] permissions;
                            if (position1 == 0) {
                                isVideo = true;
                                permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
                            } else {
                                isVideo = false;
                                permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                            }

                            // Missing permissions are requested first. onRequestPermissionsResult
                            // then starts the call using the isVideo value set here.
                            if (!Method.hasPermissions(mActivity, permissions)) {
                                requestPermissions(permissions, Reference.Request_PERMISSION);
                            } else {
                                changeToCallingActivity();
                            }
                        }
                    });
        }
    }

    /**
     * 以下為角色貼圖功能.
     */
    private class CubeeImageAdapter extends RecyclerView.Adapter<CubeeImageAdapter.ViewHolder> {
        /**
         * Keeps its own copy of the drawable ids. setSticker replaces that copy, so the caller can
         * reuse and clear the list it passed in.
         */
        private ArrayList<Integer> mList = new ArrayList<>();
        private DecimalFormat df = new DecimalFormat("00");

        CubeeImageAdapter(ArrayList<Integer> list) {
            mList.addAll(list);
        }

        @Override
        public CubeeImageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cubee_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        @Override
        public void onBindViewHolder(CubeeImageAdapter.ViewHolder holder, final int position) {
            holder.img_sticker.setImageResource(mList.get(position));
            holder.img_sticker.setOnClickListener(v -> {
                // isSticker blocks further taps for 500 ms after a send, so one tap sends one
                // sticker.
                if (!isSticker) {
                    isSticker = true;

                    new Handler().postDelayed(() -> {
                        isSticker = false;
                    }, 500);


                    Message message = new Message();
                    message.sendID = DataManager.getInstance().getSP().getUserID();
                    message.content.type = 8;
                    // On the recent tab (0) the code comes from stickerList, since that grid
                    // follows the list's order. On other tabs it is built as tab + "_" + the
                    // two-digit position + 1, so tab 3, position 4 gives "3_05". The same code is
                    // saved as recently used.
                    message.content.asset.url = MessageFormat.format("https://cubeebox.s3.amazonaws.com/sticker/sticker{0}.png",
                            tabPosition == 0 ? stickerList.get(position) : tabPosition + "_" + df.format(position + 1));
                    message.hash = String.valueOf(System.currentTimeMillis());
                    messageList.add(message);

                    //設置貼圖序號
                    setStickerAsset();
                    sentMessageList.put(message.hash, message);
                    doChatRoomMessageSend(8, new String[]{message.content.asset.url}, message.hash);

                    DataManager.getInstance().saveStickerRecord(
                            System.currentTimeMillis(),
                            tabPosition == 0 ? stickerList.get(position) : tabPosition + "_" + df.format(position + 1));
                }
            });
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView img_sticker;

            ViewHolder(View view) {
                super(view);
                img_sticker = view.findViewById(R.id.img_sticker);
            }
        }

        void setSticker(ArrayList<Integer> list) {
            mList.clear();
            mList.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    /**
     * 建立貼圖清單.
     * @param index         Sticker序號
     * @param arrayResource 該序號貼圖清單
     */
    private void createStickerList(int index, int arrayResource) {
        // Keys use two-digit numbers from 1. Index 2 with three drawables gives "2_01", "2_02" and
        // "2_03"; an entry with no resource maps to id 0.
        DecimalFormat df = new DecimalFormat("00");
        TypedArray drawables = getResources().obtainTypedArray(arrayResource);

        for (int i = 0; i < drawables.length(); i++) {
            stickerRecord.put(index + "_" + df.format(i + 1), drawables.getResourceId(i, 0));
        }

        // A TypedArray must be recycled once read.
        drawables.recycle();
    }

    /**
     * 初始化角色貼圖選單.
     */
    private void initSticker() {
        // Both icon arrays are indexed by tab position, so they need at least as many entries as
        // tl_sticker has tabs. Position 0, recent stickers, uses the same icon in both.
        int[] numbers = {R.drawable.ic_used_sticker, R.drawable.ic_sticker_first, R.drawable.ic_sticker_second, R.drawable.ic_sticker_third,
                R.drawable.ic_sticker_christmas, R.drawable.ic_sticker_ghost, R.drawable.ic_sticker_valentine,
                R.drawable.ic_sticker_buzzword, R.drawable.ic_sticker_tobacco, R.drawable.ic_sticker_doubleten,
                R.drawable.ic_sticker_tips
        };
        int[] numbers_gray = {R.drawable.ic_used_sticker, R.drawable.ic_sticker_first_gray, R.drawable.ic_sticker_second_gray, R.drawable.ic_sticker_third_gray,
                R.drawable.ic_sticker_christmas_gray, R.drawable.ic_sticker_ghost_gray, R.drawable.ic_sticker_valentine_gray,
                R.drawable.ic_sticker_buzzword_gray, R.drawable.ic_sticker_tobacco_gray, R.drawable.ic_sticker_doubleten_gray,
                R.drawable.ic_sticker_tips_gray
        };

        //初始化tab icons
        for (int i = 0; i < tl_sticker.getTabCount(); i++) {
            View view = View.inflate(mActivity, R.layout.custom_tab_layout, null);
            ImageView imageView = view.findViewById(R.id.img_icon);
            // Tab 0 starts with its colored icon; the rest start gray.
            imageView.setImageResource(i == 0 ? numbers[i] : numbers_gray[i]);
            Objects.requireNonNull(tl_sticker.getTabAt(i)).setCustomView(view);
        }

        //貼圖 1
        createStickerList(1, R.array.cubee_sticker_first);
        //貼圖 2
        createStickerList(2, R.array.cubee_sticker_second);
        //貼圖 3
        createStickerList(3, R.array.cubee_sticker_third);
        //貼圖 4
        createStickerList(4, R.array.cubee_sticker_xmas);
        //貼圖 5
        createStickerList(5, R.array.cubee_sticker_ghost);
        //貼圖 6
        createStickerList(6, R.array.cubee_sticker_valentine);
        //貼圖 7
        createStickerList(7, R.array.cubee_sticker_buzzword);
        //貼圖 8
        createStickerList(8, R.array.cubee_sticker_tobacco);
        //貼圖 9
        createStickerList(9, R.array.cubee_sticker_doubleten);
        //貼圖 10
        createStickerList(10, R.array.cubee_sticker_tips);
        // The message adapter receives the same code-to-drawable map that the picker uses.
        chatRoomMessageAdapter.setStickerRecord(stickerRecord);

        //貼圖
        ArrayList<Integer> list = new ArrayList<>();//用來存放被選取貼圖
        // Recent codes with no matching key in stickerRecord are skipped; the rest are added in
        // stored order.
        stickerList = DataManager.getInstance().getStickerRecord();

        //最近使用貼圖由DB讀取出來asset_(貼圖號碼)
        if (stickerList != null) {
            for (String stickerIndex : stickerList.toArray(new String[0])) {
                for (String sticker_code : stickerRecord.keySet()) {
                    if (sticker_code.equals(stickerIndex)) {
                        list.add(stickerRecord.get(sticker_code));
                        break;
                    }
                }
            }
        }

        cubeeImageAdapter = new CubeeImageAdapter(list);
        rv_sticker.setAdapter(cubeeImageAdapter);
        rv_sticker.setLayoutManager(new GridLayoutManager(mActivity, 4));
        tl_sticker.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // tabPosition changes before the icon and the grid are rebuilt, and sticker clicks
                // read it when building a code.
                tabPosition = tab.getPosition();
                View view = tab.getCustomView();

                if (view != null) {
                    ImageView imageView = view.findViewById(R.id.img_icon);
                    imageView.setImageResource(numbers[tabPosition]);
                }

                //切換tl顯示不同的貼圖
                list.clear();

                // A set tab lists every code whose prefix before "_" equals the tab number, in
                // TreeMap key order. Tab 0 reads the recent list from DataManager again, so
                // stickers sent since the last read appear.
                if (tabPosition != 0) {
                    for (String sticker_code : stickerRecord.keySet()) {
                        //篩選該tab的貼圖
                        if (sticker_code.split("_")[0].equals(String.valueOf(tabPosition))) {
                            //根據貼圖號碼得知該圖
                            list.add(stickerRecord.get(sticker_code));
                        }
                    }
                } else {
                    stickerList = DataManager.getInstance().getStickerRecord();

                    //最近使用貼圖由DB讀取出來asset_(貼圖號碼)
                    if (stickerList != null) {
                        for (String stickerIndex : stickerList.toArray(new String[0])) {
                            for (String sticker_code : stickerRecord.keySet()) {
                                if (sticker_code.equals(stickerIndex)) {
                                    list.add(stickerRecord.get(sticker_code));
                                    break;
                                }
                            }
                        }
                    }
                }

                cubeeImageAdapter.setSticker(list);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // TabLayout reports the old tab as unselected before it reports the new one as
                // selected. tabPosition therefore still holds the old index here, and that tab
                // gets its gray icon back.
                View view = tab.getCustomView();

                if (view != null) {
                    ImageView imageView = view.findViewById(R.id.img_icon);
                    imageView.setImageResource(numbers_gray[tabPosition]);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * 設置角色貼圖檔名.
     */
    private void setStickerAsset() {
        // For sticker messages (type 8) with a URL but no stickerIndex, this takes the text
        // between the last "sticker" (7 characters) and the last ".". A URL ending in
        // "sticker4_03.png" gives "4_03", the key format of stickerRecord. Messages that already
        // have an index are left unchanged.
        for (Message message : messageList) {
            if (message.content.type == 8 && message.content.asset.url != null && message.content.asset.url.length() > 0 && message.content.asset.stickerIndex == null) {
                if (message.content.asset.url.contains("sticker") && message.content.asset.url.contains("_") && message.content.asset.url.contains(".")) {
                    message.content.asset.stickerIndex = message.content.asset.url.substring(
                            (message.content.asset.url.lastIndexOf("sticker") + 7),
                            message.content.asset.url.lastIndexOf("."));
                }
            }
        }
    }

    /**
     * 上傳照片AWS.
     */
    private class PhotoUploadListener extends AWSUploader.UploadListener implements TransferListener {
        /**
         * The upload receiver is stored in the fragment's field so onDestroy can unregister it.
         * Each new listener replaces the stored one.
         */
        PhotoUploadListener(Context context, boolean isProgress) {
            super(context, isProgress);
            receiver = this.getReceiver();
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            switch (newState) {
                case COMPLETED: {
                    // super runs first. The uploaded URL is then sent as an image message (type 2)
                    // through the same local-then-confirm path as text.
                    super.onStateChanged(id, newState);

                    //上傳成功, 取得URL並發送圖片訊息
                    Message message = new Message();
                    message.sendID = DataManager.getInstance().getSP().getUserID();
                    message.content.type = 2;
                    message.content.asset.url = getURL();
                    message.hash = String.valueOf(System.currentTimeMillis());
                    messageList.add(message);
                    sentMessageList.put(message.hash, message);
                    doChatRoomMessageSend(2, new String[]{getURL()}, message.hash);
                    break;
                }

                case WAITING_FOR_NETWORK: {
                    Toast.makeText(mActivity, getString(R.string.image_upload_wait_for_network_msg), Toast.LENGTH_SHORT).show();
                    break;
                }

                case FAILED:
                    Toast.makeText(mActivity, getString(R.string.image_upload_fail_msg), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 將圖片檔案上傳.
     * @param fileName 圖片路徑
     */
    private void setPhotoUpload(String fileName) {
        try {
            //判斷版本 超過Android 10以File判斷圖片大小會有問題
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                // On SDK versions above Q, the picked path is parsed as a Uri and uploaded with no
                // size check here.
                AWSUploader.beginUpload(mActivity, Uri.parse(fileName), new PhotoUploadListener(mActivity, false));
            } else {
                //只篩選出小於15M 的檔案
                File keyFile = new File(fileName);
                // On older versions, a file is uploaded only when 0 < length < 15 MiB (15,728,640
                // bytes). A missing file reports length 0 and gets the oversize toast too.
                double keyFileSize = keyFile.length();//單位byte

                if (keyFileSize != 0 && keyFileSize < 15 * 1024 * 1024) {
                    AWSUploader.beginUpload(mActivity, Uri.fromFile(keyFile), new PhotoUploadListener(mActivity, false));
                } else {
                    Toast.makeText(mActivity, getString(R.string.file_oversize), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Any exception is only logged; no message is shown.
            Method.logE(getClass().getSimpleName(), "Photo Upload Failed");
        }
    }

    /**
     * 計算內容顯示字數.
     * @param encounterWidth       機型防止顯示突破TextView範圍所保留空間
     * @param spSize               字體大小
     * @param content              顯示內容
     * @param availableWidthRatio  本身控制項佔螢幕寬度比率
     * @param dontDisplayTotalSize 字串本身至少須大於擷取範圍幾倍
     * @param isHead               文字前半/後半段，true: 前半段, false: 後半段
     * @return 調整後的顯示內容
     */
    private String calcContentLength(int encounterWidth, int spSize, String content, float availableWidthRatio, float dontDisplayTotalSize, boolean isHead) {
        //預留邊界寬度
        float reservedLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, encounterWidth, getResources().getDisplayMetrics()),
                count = 0,
                totalSize = 0;

        //設置TextPaint用以計算文字欄位長度
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spSize, getResources().getDisplayMetrics()));//文字大小
        float wordsWidth = textPaint.measureText(content),//內容寬度
                threePointLength = textPaint.measureText("..."),
                availableWidth = getResources().getDisplayMetrics().widthPixels * availableWidthRatio - reservedLength - threePointLength;
        int len = content.length();

        // Usable width is the screen width × ratio minus the reserved margin and the width of
        // "...". Characters are removed one at a time, from the end when isHead is true and from
        // the start otherwise, while width / dontDisplayTotalSize is still larger. For example, a
        // 1080 px screen at ratio 1.0 with 240 px reserved and 30 px for "..." leaves 810 px, so a
        // 900 px title loses trailing characters until it fits.
        while (((availableWidth) < (wordsWidth / dontDisplayTotalSize))) {
            count++;
            wordsWidth = isHead ? textPaint.measureText(content.substring(0, len - (int) count)) : textPaint.measureText(content.substring((int) count));
        }

        // totalSize stays 0, so this returns the text unchanged when no character was removed.
        if (count == totalSize) {
            return content;
        }

        if (isHead) {
            content = content.substring(0, len - (int) count) + "...";
        } else {
            content = "..." + content.substring((int) count);
        }

        return content;
    }

    /**
     * 關鍵字中如有包含特殊正則字元，需要過濾.
     * @param keyword 關鍵字
     * @return 過濾後結果
     */
    private String filterString(String keyword) {
        //關鍵字整段以字面文字處理
        // The whole keyword is quoted; the result is used as a regular expression in
        // setMessageRange.
        return Pattern.quote(keyword);
    }

    /**
     * 設定內容範圍.
     * @param keyword 關鍵字
     */
    private void setMessageRange(String keyword) {
        int startCount;
        Matcher matcher;

        for (com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.Message message : searchList) {
            // Each hit gets one Range per occurrence of the quoted keyword in its shown text.
            // startCount holds the end of the previous occurrence so indexOf finds the next one.
            // For example, "ab ab" with "ab" yields [0,2) and [3,5).
            startCount = -1;
            matcher = Pattern.compile(keyword).matcher(message.text);

            while (matcher.find()) {
                String group = matcher.group();
                int start = startCount != -1 ? message.text.indexOf(group, startCount) : message.text.indexOf(group);
                int end = start + group.length();
                startCount = end;
                Range range = new Range();
                range.start = start;
                range.end = end;
                message.keyRange.add(range);
            }
        }
    }

    /**
     * 群組通話目標.
     */
    private void changeToCallingActivity() {
        // Calls only one member: the first whose userID is not the current user. CallingActivity
        // starts with this user as host and roomType 1, then the loop stops.
        for (Member member : chatroomDetailRes.results.members) {
            if (member.userID.equals(DataManager.getInstance().getSP().getUserID())) {
                continue;
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean("isHost", true);
            bundle.putBoolean("isVideo", isVideo);
            bundle.putInt("roomType", 1);
            bundle.putString("roomID", roomID);
            bundle.putString("targetID", member.userID);
            bundle.putString("photo", member.photo);
            bundle.putString("name", member.name);

            mActivity.startActivity(new Intent(mActivity, CallingActivity.class).putExtras(bundle));
            break;
        }
    }

    private void changeToTransferActivity() {
        Bundle bundle = new Bundle();
        // The arrays run in parallel. messages[j] holds the text for type 1 or the URL for type 2,
        // and sendMode[j] holds the type; any other type leaves a null text entry.
        String[] messages = new String[transferMessageList.size()];
        int[] sendMode = new int[transferMessageList.size()];

        for (int j = 0; j < transferMessageList.size(); j++) {
            if (transferMessageList.get(j).content.type == 1) {
                messages[j] = transferMessageList.get(j).content.asset.txt;
            } else if (transferMessageList.get(j).content.type == 2) {
                messages[j] = transferMessageList.get(j).content.asset.url;
            }

            sendMode[j] = transferMessageList.get(j).content.type;
        }

        bundle.putStringArray("message", messages);
        bundle.putIntArray("messageType", sendMode);
        // isBlock is true when the other member's friendStatus is 6, the value the room-detail
        // result treats as blocked.
        bundle.putBoolean("isBlock", chatroomDetailRes.results.members[memberIndex].friendStatus == 6);
        bundle.putString("roomID", chatroomDetailRes.results.roomID);

        Intent intent = new Intent(mActivity, TransferActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(bundle);
        mActivity.startActivity(intent);

        // The list is cleared after starting, because the confirm handler appends to it, and
        // forwarding mode ends.
        transferMessageList.clear();
        showMessageTransfer(false);
    }

    /**
     * 公有群組聊天室訊息.
     * @param mode  0: 第一次進入聊天，1: dialog重新進入/列表，2: loadMore讀取更多舊訊息
     * @param read  首次進入/訊息復原是否傳送已讀
     * @param hash  訊息搜尋後的hash
     */
    private void doChatRoomMessage(int mode, boolean read, String hash) {
        ChatroomMessageReq chatroomMessageReq = new ChatroomMessageReq();
        chatroomMessageReq.type = 1;
        chatroomMessageReq.roomID = roomID;
        chatroomMessageReq.read = read;
        // An empty list forces mode 0. Limits: mode 1 sends -1, mode 2 asks for 100, and mode 0
        // asks for 100 plus unreadNum, for example 112 with 12 unread.
        chatroomMessageReq.mode = messageList.size() <= 0 ? 0 : mode;
        chatroomMessageReq.limit = chatroomMessageReq.mode == 1 ? -1 : (chatroomMessageReq.mode == 2 ? 100 : (100 + unreadNum));

        if (!hash.equals("")) {
            //搜尋後指定的訊息hash
            chatroomMessageReq.hash = hash;
        } else {
            //以列表第一則訊息為基準(略過未讀標示)
            if (chatroomMessageReq.mode != 0) {
                // Modes 1 and 2 are anchored at the first message. When the unread divider (type
                // 200) sits at index 0, its local hash is skipped in favour of index 1. A search
                // jump anchors at the chosen hash instead.
                chatroomMessageReq.hash = messageList.get(0).content.type == 200 ? messageList.get(1).hash : messageList.get(0).hash;
            }
        }

        DataManager.getInstance().updateChatRoomMessageData(chatroomMessageReq);
    }

    /**
     * 發送聊天室訊息.
     * @param type  chat type
     * @param asset 文字/圖片連結/貼圖連結
     * @param hash  本地端訊息hash，用於重發
     */
    private void doChatRoomMessageSend(int type, String[] asset, String hash) {
        // Every send goes out with roomType 1. Afterwards the adapter refreshes to show the local
        // message, the input is cleared and the list jumps to the end.
        ChatroomMessageSendReq chatroomMessageSendReq = new ChatroomMessageSendReq();
        chatroomMessageSendReq.roomID = roomID;
        chatroomMessageSendReq.type = type;
        chatroomMessageSendReq.asset = asset;
        chatroomMessageSendReq.roomType = 1;
        chatroomMessageSendReq.hash = hash;
        DataManager.getInstance().updateChatroomMessageSendData(chatroomMessageSendReq);
        chatRoomMessageAdapter.notifyDataSetChanged();
        ed_message.setText("");
        lv_message.setSelection(chatRoomMessageAdapter.getCount());
    }

    /**
     * 加入好友.
     * @param targetID targetID
     */
    private void doAddFriend(String targetID) {
        AddFriendReq addFriendReq = new AddFriendReq();
        addFriendReq.targetID = targetID;
        DataManager.getInstance().updateAddFriendData(addFriendReq);
    }

    /**
     * 解除封鎖.
     * @param targetID 目標userID
     */
    private void doUserUnblock(String targetID) {
        UserUnblockReq userUnblockReq = new UserUnblockReq();
        // The unblock request takes an array, so the single target is wrapped in one.
        userUnblockReq.targetID = new String[]{targetID};
        DataManager.getInstance().updateUserUnblockData(userUnblockReq);
    }

    /**
     * 取得公有群組.
     * @param roomID 聊天室ID
     */
    private void doChatRoomDetail(String roomID) {
        ChatroomDetailReq chatroomDetailReq = new ChatroomDetailReq();
        chatroomDetailReq.roomID = roomID;
        chatroomDetailReq.type = 1;
        DataManager.getInstance().updateChatroomDetailData(chatroomDetailReq);
    }

    /**
     * 確認與他人之好友關係.
     * @param targetID 關係人userID
     */
    private void doCheckRelation(String targetID) {
        CheckRelationReq checkRelationReq = new CheckRelationReq();
        checkRelationReq.targetID = targetID;
        DataManager.getInstance().updateCheckRelationData(checkRelationReq);
    }

    /**
     * 設定聊天室通知開關.
     */
    private void doNotificationSet() {
        //Setup參數
        NotificationSetReq notificationSetReq = new NotificationSetReq();
        notificationSetReq.chatRoomID = roomID;

        //是否接收通知
        notificationSetReq.setNotification = isNotification;
        DataManager.getInstance().updateNotificationSetData(notificationSetReq);
    }

    /**
     * 收回訊息(UnSend = Withdraw).
     * @param pos 點擊index
     */
    private void doChatRoomMessageWithdraw(int pos) {
        ChatRoomDeleteReq chatRoomDeleteReq = new ChatRoomDeleteReq();
        chatRoomDeleteReq.roomID = roomID;
        chatRoomDeleteReq.hash = messageList.get(pos).hash;

        //公有房間代表type1
        chatRoomDeleteReq.type = 1;
        DataManager.getInstance().updateChatRoomMessageWithdrawData(chatRoomDeleteReq);
    }

    /**
     * 刪除訊息.
     * @param pos 點擊index
     */
    private void doChatRoomDelete(int pos) {
        // Delete and withdraw build the same request type with room type 1; only the DataManager
        // call differs.
        ChatRoomDeleteReq chatRoomDeleteReq = new ChatRoomDeleteReq();
        chatRoomDeleteReq.roomID = roomID;
        chatRoomDeleteReq.hash = messageList.get(pos).hash;

        //公有房間代表type1
        chatRoomDeleteReq.type = 1;
        DataManager.getInstance().updateChatRoomDeleteData(chatRoomDeleteReq);
    }

    /**
     * 設置暱稱.
     * @param friendID 目標userID
     */
    private void doUserNicknameEdit(String friendID) {
        UserNicknameEditReq userNicknameEditReq = new UserNicknameEditReq();
        // Sends the nickname field that the editor dialog set just before this call.
        userNicknameEditReq.nickName = nickname;
        userNicknameEditReq.friendID = friendID;
        DataManager.getInstance().updateUserNicknameEditData(userNicknameEditReq);
    }

    /**
     * 搜尋訊息.
     */
    private void doChatRoomMsgSearch() {
        ChatRoomMsgSearchReq chatRoomMsgSearchReq = new ChatRoomMsgSearchReq();
        // The raw keyword is sent, including any surrounding whitespace; the search button has
        // already rejected empty and whitespace-only input.
        chatRoomMsgSearchReq.keyword = ed_keyword.getText().toString();
        chatRoomMsgSearchReq.roomID = roomID;

        //公有房間代表type1
        chatRoomMsgSearchReq.type = 1;
        DataManager.getInstance().updateChatRoomMsgSearchData(chatRoomMsgSearchReq);
    }

    /**
     * 從DataManager取得Callback.
     * @param observable Observable
     * @param data       結果
     */
    @Override
    public void update(Observable observable, Object data) {
        //確認關聯性
        if (data instanceof CheckRelationRes) {
            CheckRelationRes res = (CheckRelationRes) data;

            // Only status 0 opens the profile dialog; other statuses are ignored.
            if (res.status == 0) {
                mActivity.runOnUiThread(() -> showPersonalInfoDialog(res));
            }
        } else if (data instanceof ChatRoomDeleteRes) {
            // Delete and withdraw results both trigger a mode-1 reload, replacing the local edits
            // made by the dialogs with server data.
            doChatRoomMessage(1, true, "");
        } else if (data instanceof ChatRoomMessageWithdrawRes) {
            doChatRoomMessage(1, true, "");
        } else if (data instanceof AddFriendRes) {
            AddFriendRes res = (AddFriendRes) data;
            // On success the member is stored with friendStatus 4, and the block overlay and
            // status bar go away. Status 3 leaves the views as they are, and any other failure
            // shows the bar again.
            mActivity.runOnUiThread(() -> {
                if (res.status == 0) {
                    ed_message.setHint("");
                    chatroomDetailRes.results.members[memberIndex].friendStatus = 4;
                    view_block.setVisibility(View.GONE);
                    ll_friendStatus.setVisibility(View.GONE);
                    ed_message.requestFocus();
                    Toast.makeText(mActivity, getString(R.string.join_success), Toast.LENGTH_SHORT).show();
                } else if (res.status != 3) {
                    ll_friendStatus.setVisibility(View.VISIBLE);
                    Toast.makeText(mActivity, getString(R.string.join_fail), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (data instanceof NotificationSetRes) {
            NotificationSetRes res = (NotificationSetRes) data;

            // On success, the icon and label follow isNotification and a mode-1 reload follows.
            // Other statuses update nothing.
            if (res.status == 0) {
                mActivity.runOnUiThread(() -> {
                    showNotification();

                    if (isNotification) {
                        Toast.makeText(mActivity, getString(R.string.notify_on), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mActivity, getString(R.string.notify_off), Toast.LENGTH_SHORT).show();
                    }
                });

                //重新取得訊息
                doChatRoomMessage(1, true, "");
            }
        } else if (data instanceof ChatroomDetailRes) {
            ChatroomDetailRes res = (ChatroomDetailRes) data;
            mActivity.runOnUiThread(() -> {
                if (res.status == 0 && res.results.roomID.equals(roomID)) {
                    // The room title is shortened from its end to fit the action bar, with 80 dp
                    // reserved.
                    mActivity.setTitle(calcContentLength(80, 18, res.results.title, 1.0f, 1.0f, true), false);
                    chatroomDetailRes = res;

                    // memberIndex becomes the first member who is not the current user. Their
                    // friendStatus chooses the bar: 0 or 2 show the add bar, 6 shows the block
                    // overlay with the unblock button, and other values hide the overlay.
                    if (res.results.members.length > 0) {
                        for (int x = 0; x < res.results.members.length; x++) {
                            if (!res.results.members[x].userID.equals(DataManager.getInstance().getSP().getUserID())) {
                                memberIndex = x;
                                int friendStatus = res.results.members[x].friendStatus;

                                if (friendStatus == 0 || friendStatus == 2) {
                                    ll_friendStatus.setVisibility(View.VISIBLE);
                                    view_block.setVisibility(View.GONE);
                                } else if (friendStatus == 6) {//封鎖好友
                                    chatRoomMessageAdapter.setBlockStatus(true);
                                    ed_message.setHint(getString(R.string.the_user_has_been_blocked));
                                    ll_friendStatus.setVisibility(View.VISIBLE);
                                    view_block.setVisibility(View.VISIBLE);
                                    btn_add.setVisibility(View.GONE);
                                    btn_unblock.setVisibility(View.VISIBLE);
                                    ed_message.clearFocus();
                                } else {
                                    view_block.setVisibility(View.GONE);
                                }

                                break;
                            }
                        }
                    }

                    // The notification state comes from the server on each detail result.
                    isNotification = res.results.isNotify;
                    showNotification();
                } else {
                    if (res.errMsgs.length > 0) {
                        DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false);
                    }
                }
            });
        } else if (data instanceof ChatroomMessageSendRes) {
            ChatroomMessageSendRes res = (ChatroomMessageSendRes) data;

            // Each success counts photoRefresh down once. If messageList holds more entries than
            // pending sends, a mode-1 reload is requested only once photoRefresh reaches 0, so
            // three picked photos reload after the third result. If every listed entry is pending,
            // a mode-0 load runs instead. The confirmed hash then leaves sentMessageList.
            if (res.status == 0) {
                //圖片傳送數量
                if (photoRefresh > 0) {
                    photoRefresh -= 1;
                }

                if (messageList.size() - sentMessageList.size() > 0) {
                    if (photoRefresh == 0) {
                        doChatRoomMessage(1, true, "");
                    }
                } else {
                    doChatRoomMessage(0, true, "");
                }

                //移除已傳送成功的本地端訊息
                sentMessageList.remove(res.results.hash);
            } else {
                if (res.errMsgs.length > 0) {
                    mActivity.runOnUiThread(() -> {
                        DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false);
                    });
                }
            }
        } else if (data instanceof ChatroomMessageRes) {
            ChatroomMessageRes res = (ChatroomMessageRes) data;
            mActivity.runOnUiThread(() -> {
                if (res.status == 0 && res.results.roomID.equals(roomID)) {
                    // The scroll state is captured before messageList changes. listIsAtBottom is
                    // true when the last visible position is below the adapter count.
                    firstPosition = lv_message.getFirstVisiblePosition();
                    int last = lv_message.getLastVisiblePosition();

                    if (lv_message.getChildAt(0) != null) {
                        topVisible = lv_message.getChildAt(0).getTop();
                    } else {
                        topVisible = 0;
                    }

                    boolean listIsAtBottom = last < chatRoomMessageAdapter.getCount();

                    if (res.mode == 0) {//一般進入聊天室訊息(抓到最新訊息)
                        // Mode 0 replaces the list with the server page and appends the pending
                        // local sends again.
                        messageList.clear();
                        Collections.addAll(messageList, res.results.message);

                        //添加尚未傳送成功訊息
                        messageList.addAll(sentMessageList.values());
                        setStickerAsset();

                        //依上次讀取的訊息hash重新計算unreadNum
                        if (!lastReadHash.equals("")) {
                            // A match at index i sets unreadNum to size - i - 1; 50 entries with
                            // lastReadHash at 44 gives 5. Without a match, unreadNum keeps its
                            // argument value.
                            for (int i = 0; i < messageList.size(); i++) {
                                if (messageList.get(i).hash.equals(lastReadHash)) {
                                    unreadNum = (messageList.size() - i - 1);
                                    break;
                                }
                            }
                        }

                        //插入未讀訊息標示
                        if (unreadNum != 0) {
                            Message messageRecord = new Message();
                            messageRecord.content.type = 200;
                            messageRecord.content.asset.txt = getString(R.string.unread_messages_below);
                            messageRecord.hash = String.valueOf(System.currentTimeMillis());
                            // The divider goes right before the last unreadNum entries, so 120
                            // entries with 5 unread put it at 115.
                            unreadMarkIndex = (messageList.size() - unreadNum);
                            messageList.add(unreadMarkIndex, messageRecord);
                        }

                        // A page shorter than 100 means nothing older remains: load-more is turned
                        // off and the header tip is shown.
                        if (res.results.message.length < 100) {
                            isLoadMore = false;
                            lv_message.setTipsText(getString(R.string.xlistview_header_nothing_above));
                        } else {
                            isLoadMore = true;
                        }
                    } else if (res.mode == 1) {
                        // Mode 1 rebuilds only when the server returned messages. The divider goes
                        // back at the stored unreadMarkIndex, which is recomputed from the end
                        // only for a search jump.
                        if (res.results.message.length > 0) {
                            messageList.clear();
                            Collections.addAll(messageList, res.results.message);

                            //添加尚未傳送成功訊息
                            messageList.addAll(sentMessageList.values());
                            setStickerAsset();

                            //插入未讀訊息標示
                            if (unreadNum != 0) {
                                Message messageRecord = new Message();
                                messageRecord.content.type = 200;
                                messageRecord.content.asset.txt = getString(R.string.unread_messages_below);
                                messageRecord.hash = String.valueOf(System.currentTimeMillis());

                                if (isSearch) {
                                    unreadMarkIndex = (messageList.size() - unreadNum);
                                }

                                messageList.add(unreadMarkIndex, messageRecord);
                            }
                        }
                    } else if (res.mode == 2) {//讀取更多舊訊息
                        if (res.results.message.length == 0) {
                            isLoadMore = false;
                            lv_message.setTipsText(getString(R.string.xlistview_header_nothing_above));
                        } else {
                            // Older messages are inserted at the front in server order, and the
                            // divider index shifts by the same count; 100 older messages move a
                            // divider from 15 to 115.
                            isLoadMore = true;

                            //unreadMarkIndex需要調整，舊訊息中間才不會插入unreadMessageBelow項
                            unreadMarkIndex += res.results.message.length;

                            for (int j = 0; j < res.results.message.length; j++) {
                                messageList.add(j, res.results.message[j]);
                            }

                            setStickerAsset();
                        }
                    }

                    chatRoomMessageAdapter.notifyDataSetChanged();

                    // After mode 0 the list jumps to the end, or to count - unreadNum so the first
                    // unread messages are in view.
                    if (res.mode == 0) {
                        if (unreadNum == 0) {
                            lv_message.setSelection(chatRoomMessageAdapter.getCount());
                        } else {
                            lv_message.setSelection(chatRoomMessageAdapter.getCount() - unreadNum);
                        }
                    } else if (res.mode == 1) {
                        //用關鍵字搜尋，點選轉址，停留在該則訊息
                        if (isSearch) {
                            // A search jump selects row 0 of the rebuilt list and closes the
                            // search panel.
                            isSearch = false;
                            lv_message.setSelection(0);
                            img_searchBar.setVisibility(View.VISIBLE);
                            cl_messageSearch.setVisibility(View.GONE);
                        } else {
                            //滑到列表底端
                            if (!listIsAtBottom || isAppKilledEnter) {
                                // Otherwise the list jumps to the end when listIsAtBottom is false
                                // or when the room was entered with isAppKilledEnter set.
                                lv_message.setSelection(lv_message.getAdapter().getCount());
                            }
                        }
                    } else if (res.mode == 2) {
                        // The row that was first visible now sits the message count further down.
                        // With 100 older messages and firstPosition 2, row 102 is selected at the
                        // saved pixel offset.
                        lv_message.setSelectionFromTop(res.results.message.length + firstPosition, topVisible); //保留原列表位置
                    }
                } else if (res.status == 6000) {
                    // Status 6000 shows the server message and leaves the room once it is
                    // dismissed.
                    DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false)
                            .setOnClickListener(view -> {
                                DialogManager.getInstance().cancelDialog();
                                mActivity.onBackPressed();
                            });
                }
            });
        } else if (data instanceof NewNotifyMessageRes) {
            NewNotifyMessageRes res = (NewNotifyMessageRes) data;

            // Mode 2101 reloads with read set. For messages from other users while the last row is
            // off screen, it also shows the banner with the title and a text, image or sticker
            // summary. Mode 2151 reloads with read set; any other mode reloads without it.
            if (res.mode == 2101) {
                doChatRoomMessage(1, true, "");

                //顯示訊息是別人發出才顯示，自己不顯示
                if (!res.triggerID.equals(DataManager.getInstance().getSP().getUserID())) {
                    //偵測是否貼到列表底端
                    mActivity.runOnUiThread(() -> {
                        //顯示最後一則訊息時不顯示
                        if (lv_message.getLastVisiblePosition() < lv_message.getAdapter().getCount() - 1) {
                            //1:Text, 2:Photo, 8:Sticker 顯示
                            if (res.messageType == 2) {
                                tv_newMessage.setText(res.title + ":" + getString(R.string.sends_a_picture));
                            } else if (res.messageType == 8) {
                                tv_newMessage.setText(res.title + ":" + getString(R.string.sends_a_sticker));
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
        } else if (data instanceof UserNicknameEditRes) {
            UserNicknameEditRes res = (UserNicknameEditRes) data;

            if (res.status == 0) {
                mActivity.runOnUiThread(() -> {
                    // The title shows the new nickname, shortened the same way as the room title,
                    // and a reload and a success dialog follow.
                    mActivity.setTitle(calcContentLength(80, 18, nickname, 1.0f, 1.0f, true), false);
                    doChatRoomMessage(1, true, "");
                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.edit_success), false)
                            .setOnClickListener(view -> DialogManager.getInstance().cancelDialog());
                });
            }
        } else if (data instanceof UserBlockRes) {
            UserBlockRes res = (UserBlockRes) data;
            mActivity.runOnUiThread(() -> {
                // Block success stores friendStatus 6 and shows the overlay, hint and unblock
                // button, the same state the detail result sets for status 6.
                if (res.status == 0) {
                    ed_message.setHint(getString(R.string.the_user_has_been_blocked));
                    chatroomDetailRes.results.members[memberIndex].friendStatus = 6;
                    view_block.setVisibility(View.VISIBLE);
                    ll_friendStatus.setVisibility(View.VISIBLE);
                    btn_add.setVisibility(View.GONE);
                    btn_unblock.setVisibility(View.VISIBLE);
                    ed_message.clearFocus();
                } else {
                    ll_friendStatus.setVisibility(View.VISIBLE);
                    view_block.setVisibility(View.GONE);
                }
            });
        } else if (data instanceof UserUnblockRes) {
            UserUnblockRes res = (UserUnblockRes) data;
            mActivity.runOnUiThread(() -> {
                // Unblock success stores friendStatus 0, clears the adapter's block state and
                // brings the add-friend button back.
                if (res.status == 0) {
                    chatRoomMessageAdapter.setBlockStatus(false);
                    ed_message.setHint("");
                    chatroomDetailRes.results.members[memberIndex].friendStatus = 0;
                    view_block.setVisibility(View.GONE);
                    ll_friendStatus.setVisibility(View.VISIBLE);
                    btn_add.setVisibility(View.VISIBLE);
                    btn_unblock.setVisibility(View.GONE);
                    ed_message.requestFocus();
                } else {
                    ll_friendStatus.setVisibility(View.VISIBLE);
                }
            });
        } else if (data instanceof ChatRoomMsgSearchRes) {
            ChatRoomMsgSearchRes res = (ChatRoomMsgSearchRes) data;

            if (res.status == 0) {
                mActivity.runOnUiThread(() -> {
                    searchList.clear();

                    if (res.result.messages.length > 0) {
                        for (com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.Message message : res.result.messages) {
                            // Newlines become spaces so each hit fits on one line.
                            message.text = message.text.replaceAll("\\n", " ");

                            //截短關鍵字前的文字
                            String part = message.text.substring(0, message.text.indexOf(res.result.keyword));
                            // The text before the first occurrence of the keyword is shortened
                            // from its start to fit 80% of the screen width, with 86 dp reserved
                            // and a 1.2 factor. The keyword and everything after it stay whole.
                            // Ranges are computed afterwards on this shortened text, so their
                            // offsets match what is shown.
                            message.text = calcContentLength(86, 14, part, 0.8f, 1.2f, false) + message.text.substring(message.text.indexOf(res.result.keyword));
                        }

                        Collections.addAll(searchList, res.result.messages);
                        // The keyword is quoted before it is compiled as a pattern.
                        setMessageRange(filterString(res.result.keyword));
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
        mActivity.hideKeyboard();
    }

    @Override
    public void onStop() {
        // Clears the notify ID that onStart set and saves the input text for this room.
        // onActivityCreated puts DataManager.getChatRoomMessage(roomID) back into the field while
        // messageList is empty.
        super.onStop();

        //離開時重置NotifyID
        DataManager.getInstance().setNotifyID("");

        //暫存輸入中訊息
        DataManager.getInstance().updateMessageRecord(ed_message.getText().toString(), roomID);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver kept from the latest photo upload, then unbinds drawables under
        // the root view before destruction.
        if (receiver != null) {
            mActivity.unregisterReceiver(receiver);
        }

        if (v != null) {
            unbindDrawables(v.findViewById(R.id.root));
        }

        System.gc();
        super.onDestroy();
    }
}
