/*
 * Shows and edits one group chat's settings: its name, its photo, its members and its pending
 * invitations, plus leaving the group. Every change goes out as a request through the DataManager
 * singleton, and each response comes back later through update(), which branches on the response
 * type and usually asks for the room details again. A detail response rebuilds the member and
 * invitation lists, and both grids and the edit dialog read from those lists. The first detail
 * response also triggers the friend list request that fills the invite dialog. roomID must come
 * from the intent extras before any request is built. mode and memberUserID are filled by a click
 * handler right before doChatroomMemberRemove or doChatRoomCreate copies them into a request.
 */
package com.RenreTia.Ride.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.RenreTia.Ride.Adapter.ChatRoom.ChatRoomGroupMemberAddListAdapter;
import com.RenreTia.Ride.Adapter.ChatRoom.ChatRoomGroupMemberEditListAdapter;
import com.RenreTia.Ride.Adapter.ChatRoom.ChatRoomGroupMemberGridAdapter;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomCreate.ChatRoomCreateReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomCreate.ChatRoomCreateRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.ChatroomDetailReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.ChatroomDetailRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.InviteMember;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMemberRemove.ChatroomMemberRemoveReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMemberRemove.ChatroomMemberRemoveRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomPhotoUpdate.ChatroomPhotoUpdateReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomPhotoUpdate.ChatroomPhotoUpdateRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTitleUpdate.ChatroomTitleUpdateReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTitleUpdate.ChatroomTitleUpdateRes;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.SocialListFriendReq;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.SocialListFriendRes;
import com.RenreTia.Ride.DataType.NewNotifyMessage.NewNotifyMessageRes;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AWSUpload.AWSUploader;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.CustomGridView;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Receives DataManager responses as an Observer. It registers in onCreate and onStart and
 * unregisters in onStop and onDestroy, so responses are handled only while the screen is started.
 */
public class ChatRoomGroupSettingActivity extends BaseActivity implements Observer {
    private CircleImageView civ_group;
    private ImageView img_camera, img_delete;
    private EditText ed_name;
    private Button btn_save;
    private TextView tv_nameNumber, tv_memberNumber, tv_invitingNumber;
    private CustomGridView gv_member, gv_invitingMember;
    private Uri photoUri;
    private String roomID;
    /**
     * Both grids use the same adapter class: one wraps the room members, the other the pending
     * invitations.
     */
    private ChatRoomGroupMemberGridAdapter chatRoomGroupMemberGridAdapter, chatRoomInvitingMemberGridAdapter;
    private ChatRoomGroupMemberEditListAdapter chatRoomGroupMemberEditListAdapter;
    private ChatRoomGroupMemberAddListAdapter chatRoomGroupMemberAddListAdapter;
    /**
     * Index 0 is always the "add" placeholder tile that the detail handler inserts, and real
     * members start at index 1. That is why counts use size() - 1 and sublists start at 1.
     */
    private ArrayList<InviteMember> chatRoomMemberArray = new ArrayList<>();
    private ArrayList<InviteMember> chatRoomInvitingMemberArray = new ArrayList<>();
    private int mode = 0; // mode of the member remove request: 1 for members, 0 for invitations
    /**
     * User IDs for the next remove or invite request. Each handler clears and refills it just
     * before it sends.
     */
    private ArrayList<String> memberUserID = new ArrayList<>();
    /**
     * Last title confirmed by the server. The current text is compared against it to decide
     * whether saving does anything.
     */
    private String title;
    /**
     * Lets only the first successful detail response request the friend list.
     */
    private boolean isFirst = true;
    /**
     * Makes the first text change after creation hide the delete icon, even though that change
     * usually fills in the loaded title.
     */
    private boolean isGone = true;
    /**
     * Holds the window location of tv_nameNumber (x at [0], y at [1]) once layout is done.
     * isHideKeyboard uses it to widen the name field's tap area.
     */
    private int[] width = {0, 0};
    /**
     * Set from the upload listener's getReceiver() and unregistered in onDestroy when non-null.
     */
    private BroadcastReceiver receiver;
    /**
     * Group keys for the edit dialog: 0 for members, 1 for invitations. memberChild maps each key
     * to its list. Group 0 is a subList view of chatRoomMemberArray, so selection flags set in the
     * dialog land on the same objects the grid shows.
     */
    private List<Integer> listHeader = new ArrayList<>();
    private SparseArray<List<InviteMember>> memberChild = new SparseArray<>();
    /**
     * Friends who can still be invited, meaning the friend list minus current members and
     * invitees. The edit dialog also appends people removed there.
     */
    private ArrayList<InviteMember> chatRoomAddArray = new ArrayList<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Reference.ChatRoomGroupSettingActivity_PHOTO) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                File tempFile = new File(result.getUri().getPath());
                if (tempFile.length() > 0 && tempFile.length() < 15728640L) {
                    setPhotoUpload(result.getUri());
                } else {
                    Toast.makeText(this, getString(R.string.file_oversize), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatroom_group_setting);
        DataManager.getInstance().addObserver(this);
        setActionBar();
        findView();
        initList();
        setListen();
        if (getIntent().getExtras() != null) {
            roomID = getIntent().getExtras().getString("roomID");
        }
        DataManager.getInstance().getLocalData(ChatroomDetailRes.class);
        doChatroomDetail();
        // The watcher is attached after the detail request, so the later setText(title) in
        // update() also passes through afterTextChanged.
        ed_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete icon shows only while there is text. Save turns blue only when the
                // text is non-empty and differs from title. For example, with title "Ride", the
                // text "Ride" stays gray and "Rides" turns blue.
                if (s.toString().length() > 0) {
                    img_delete.setVisibility(View.VISIBLE);
                } else {
                    img_delete.setVisibility(View.GONE);
                }
                if (!ed_name.getText().toString().equals(title) && ed_name.getText().toString().length() > 0) {
                    btn_save.setBackgroundResource(R.drawable.btn_blue);
                } else {
                    btn_save.setBackgroundResource(R.drawable.btn_gray3);
                }
                // The counter text always shows the current length over 20. This line shows the
                // limit but does not enforce it.
                tv_nameNumber.setText(s.length() + "/20");
                // Runs once. It overrides the visibility set just above, so loading the title does
                // not show the delete icon.
                if (isGone) {
                    isGone = false;
                    img_delete.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        DataManager.getInstance().addObserver(this);
    }

    /**
     * Button 1 opens the member edit dialog and button 2 asks to leave. Leaving sends a mode 1
     * removal whose only ID is the user's own, which is the case update() recognizes as leaving.
     */
    private void setActionBar() {
        setTitle(getString(R.string.group_setting));
        setBack(true);
        setButton(1, R.drawable.ic_edit3).setOnClickListener(v -> showMemberEditDialog());
        setButton(2, R.drawable.ic_leave).setOnClickListener(v ->
                DialogManager.getInstance().showMessage(
                        this, getString(R.string.group_drop_out_msg), true).setOnClickListener(v1 -> {
                    DialogManager.getInstance().cancelDialog();
                    mode = 1;
                    memberUserID.clear();
                    memberUserID.add(DataManager.getInstance().getSP().getUserID());
                    doChatroomMemberRemove();
                })
        );
    }

    private void findView() {
        civ_group = (CircleImageView) findViewById(R.id.civ_group);
        img_camera = (ImageView) findViewById(R.id.img_camera);
        img_delete = (ImageView) findViewById(R.id.img_delete);
        ed_name = (EditText) findViewById(R.id.ed_name);
        btn_save = (Button) findViewById(R.id.btn_save);
        tv_nameNumber = (TextView) findViewById(R.id.tv_nameNumber);
        tv_memberNumber = (TextView) findViewById(R.id.tv_memberNumber);
        tv_invitingNumber = (TextView) findViewById(R.id.tv_invitingNumber);
        gv_member = (CustomGridView) findViewById(R.id.gv_member);
        gv_invitingMember = (CustomGridView) findViewById(R.id.gv_invitingMember);
    }

    /**
     * The adapters wrap the same list objects that update() clears and refills, so
     * notifyDataSetChanged is enough to refresh them. The invitation grid is disabled, so its
     * tiles ignore taps.
     */
    private void initList() {
        chatRoomGroupMemberGridAdapter = new ChatRoomGroupMemberGridAdapter(chatRoomMemberArray);
        gv_member.setAdapter(chatRoomGroupMemberGridAdapter);
        chatRoomInvitingMemberGridAdapter = new ChatRoomGroupMemberGridAdapter(chatRoomInvitingMemberArray);
        gv_invitingMember.setAdapter(chatRoomInvitingMemberGridAdapter);
        gv_invitingMember.setEnabled(false);
    }

    private void setListen() {
        // Swaps the camera icon while the photo is pressed. Returning false lets the click
        // listener still fire.
        civ_group.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    img_camera.setImageResource(R.drawable.ic_camera_gray);
                    break;
                case MotionEvent.ACTION_UP:
                    img_camera.setImageResource(R.drawable.ic_camera);
                    break;
            }
            return false;
        });
        // Starts a square 1:1 crop with a result resized to exactly 500×500 and a minimum crop of
        // 100×100. The result returns to onActivityResult under the same request code.
        civ_group.setOnClickListener(v -> startActivityForResult(CropImage.activity()
                .setInitialCropWindowPaddingRatio(0)
                .setFixAspectRatio(true)
                .setAspectRatio(1, 1)
                .setRequestedSize(500, 500, CropImageView.RequestSizeOptions.RESIZE_EXACT)
                .setMinCropResultSize(100, 100)
                .setGuidelines(CropImageView.Guidelines.ON)
                .getIntent(this), Reference.ChatRoomGroupSettingActivity_PHOTO));
        // Treats a key event with KEYCODE_ENTER as pressing save. IME actions often arrive with a
        // null event; those fall through and return false.
        ed_name.setOnEditorActionListener((v, actionId, event) -> {
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                btn_save.performClick();
                hideKeyboard();
                return true;
            }
            return false;
        });
        // Clearing the text runs afterTextChanged, which hides this icon and grays the save
        // button.
        img_delete.setOnClickListener(v -> ed_name.setText(""));
        // The listener removes itself on its first call, so the location is read once, after
        // layout has given the view real coordinates.
        tv_nameNumber.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tv_nameNumber.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                tv_nameNumber.getLocationInWindow(width);
            }
        });

        // Empty text shows a toast and unchanged text does nothing. Otherwise a title update is
        // sent, and title itself changes only when the response succeeds.
        btn_save.setOnClickListener(v -> {
            if (ed_name.getText().toString().length() > 0) {
                if (!ed_name.getText().toString().equals(title)) {
                    doChatroomTitleUpdate();
                }
            } else {
                Toast.makeText(this, getString(R.string.group_name_enter), Toast.LENGTH_SHORT).show();
            }
        });
        gv_member.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is the placeholder "add" tile.
            if (position == 0)
                showMemberAddDialog();
        });
    }

    /**
     * Builds a two-group list from listHeader and memberChild and expands both groups. It relies
     * on a detail response having already filled both groups.
     */
    private void showMemberEditDialog() {
        AlertDialog dialog = DialogManager.getInstance().createDialog(this);
        View view = View.inflate(this, R.layout.chatroom_member_edit_list_dialog, null);
        dialog.setContentView(view);
        ExpandableListView memberList = view.findViewById(R.id.member_list);
        Button btn_cancel = view.findViewById(R.id.btn_cancel);
        Button btn_confirm = view.findViewById(R.id.btn_confirm);
        chatRoomGroupMemberEditListAdapter = new ChatRoomGroupMemberEditListAdapter(listHeader, memberChild);
        memberList.setAdapter(chatRoomGroupMemberEditListAdapter);
        memberList.expandGroup(0);
        memberList.expandGroup(1);
        // Tapping the user's own entry returns false and changes nothing. Tapping anyone else
        // toggles their selection.
        memberList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            if (memberChild.get(listHeader.get(groupPosition)).get(childPosition).userID.equals(DataManager.getInstance().getSP().getUserID())) {
                return false;
            } else {
                memberChild.get(listHeader.get(groupPosition)).get(childPosition).isSelection = !memberChild.get(listHeader.get(groupPosition)).get(childPosition).isSelection;
                chatRoomGroupMemberEditListAdapter.notifyDataSetChanged();
            }
            return true;
        });
        btn_cancel.setOnClickListener(v -> dialog.cancel());
        // Sends the selected members first with mode 1, then the selected invitations with mode 0,
        // so up to two requests go out back to back. Each request copies memberUserID and mode
        // when it is built, so reusing those fields for the second batch does not change the
        // first. Each selected person is also copied into chatRoomAddArray so they can be invited
        // again.
        btn_confirm.setOnClickListener(v -> {
            dialog.cancel();
            mode = 1;
            memberUserID.clear();
            for (int i = 0; i < memberChild.get(listHeader.get(0)).size(); i++) {
                if (memberChild.get(listHeader.get(0)).get(i).isSelection) {
                    memberUserID.add(memberChild.get(listHeader.get(0)).get(i).userID);
                    InviteMember inviteMember = new InviteMember();
                    inviteMember.userID = memberChild.get(listHeader.get(0)).get(i).userID;
                    inviteMember.name = memberChild.get(listHeader.get(0)).get(i).name;
                    inviteMember.photo = memberChild.get(listHeader.get(0)).get(i).photo;
                    chatRoomAddArray.add(inviteMember);
                }
            }
            if (memberUserID.size() > 0) {
                doChatroomMemberRemove();
            }
            mode = 0;
            memberUserID.clear();
            for (int i = 0; i < memberChild.get(listHeader.get(1)).size(); i++) {
                if (memberChild.get(listHeader.get(1)).get(i).isSelection) {
                    memberUserID.add(memberChild.get(listHeader.get(1)).get(i).userID);
                    InviteMember inviteMember = new InviteMember();
                    inviteMember.userID = memberChild.get(listHeader.get(1)).get(i).userID;
                    inviteMember.name = memberChild.get(listHeader.get(1)).get(i).name;
                    inviteMember.photo = memberChild.get(listHeader.get(1)).get(i).photo;
                    chatRoomAddArray.add(inviteMember);
                }
            }
            if (memberUserID.size() > 0) {
                doChatroomMemberRemove();
            }
        });
    }

    /**
     * Lists chatRoomAddArray, and a tap toggles the selection on that entry.
     */
    private void showMemberAddDialog() {
        AlertDialog dialog = DialogManager.getInstance().createDialog(this);
        View view = View.inflate(this, R.layout.chatroom_member_add_list_dialog, null);
        dialog.setContentView(view);
        ListView memberList = view.findViewById(R.id.member_list);
        Button btn_cancel = view.findViewById(R.id.btn_cancel);
        Button btn_confirm = view.findViewById(R.id.btn_confirm);
        chatRoomGroupMemberAddListAdapter = new ChatRoomGroupMemberAddListAdapter(this, chatRoomAddArray);
        memberList.setAdapter(chatRoomGroupMemberAddListAdapter);
        memberList.setOnItemClickListener((parent, view1, position, id) -> {
            chatRoomAddArray.get(position).isSelection = !chatRoomAddArray.get(position).isSelection;
            chatRoomGroupMemberAddListAdapter.notifyDataSetChanged();
        });
        btn_cancel.setOnClickListener(v -> dialog.cancel());
        btn_confirm.setOnClickListener(v -> {
            dialog.cancel();
            memberUserID.clear();
            // Walks backwards so removing index i does not shift entries not yet visited. For
            // example, with 3 entries where 0 and 2 are selected: i=2 is removed, i=1 is skipped,
            // i=0 is removed. The IDs end up in reverse list order.
            for (int i = chatRoomAddArray.size() - 1; i >= 0; i--) {
                if (chatRoomAddArray.get(i).isSelection) {
                    memberUserID.add(chatRoomAddArray.get(i).userID);
                    chatRoomAddArray.remove(i);
                }
            }
            if (memberUserID.size() > 0) {
                doChatRoomCreate();
            }
        });
    }

    /**
     * Repeats the size check from onActivityResult. It keeps photoUri so a successful photo update
     * can show the local cropped file directly. Exceptions are only printed.
     */
    private void setPhotoUpload(Uri uri) {
        if (uri != null) {
            try {
                File imageFile = new File(uri.getPath());
                double fileSize = imageFile.length();
                if (fileSize != 0 && fileSize < 15728640) {
                    photoUri = uri;
                    AWSUploader.beginUpload(this, uri, new PhotoUploadListener(this, true));
                } else {
                    Toast.makeText(this, getString(R.string.file_oversize), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The response arrives in update() as a ChatroomDetailRes.
     */
    private void doChatroomDetail() {
        ChatroomDetailReq req = new ChatroomDetailReq();
        req.roomID = roomID;
        req.type = 1;
        DataManager.getInstance().updateChatroomDetailData(req);
    }

    /**
     * Requests a first page of up to 100 friends, starting from an empty lastChatRoomID.
     */
    private void doSocialListFriend() {
        SocialListFriendReq req = new SocialListFriendReq();
        req.lastChatRoomID = "";
        req.limit = 100;
        DataManager.getInstance().updateSocialListFriendData(req);
    }

    /**
     * Sends the selected IDs as invitations to the existing room given by chatRoomID.
     */
    private void doChatRoomCreate() {
        ChatRoomCreateReq req = new ChatRoomCreateReq();
        req.mode = 1;
        req.chatList = new String[memberUserID.size()];
        for (int i = 0; i < memberUserID.size(); i++) {
            req.chatList[i] = memberUserID.get(i);
        }
        req.chatRoomID = roomID;
        DataManager.getInstance().updateChatRoomCreateData(req);
    }

    /**
     * Copies memberUserID into a fresh array and takes the current mode, so later edits to those
     * fields leave this request unchanged.
     */
    private void doChatroomMemberRemove() {
        ChatroomMemberRemoveReq req = new ChatroomMemberRemoveReq();
        req.targetID = new String[memberUserID.size()];
        for (int i = 0; i < memberUserID.size(); i++) {
            req.targetID[i] = memberUserID.get(i);
        }
        req.chatRoomID = roomID;
        req.mode = mode;
        DataManager.getInstance().updateChatroomMemberRemoveData(req);
    }

    private void doChatroomTitleUpdate() {
        ChatroomTitleUpdateReq req = new ChatroomTitleUpdateReq();
        req.chatRoomID = roomID;
        req.title = ed_name.getText().toString();
        DataManager.getInstance().updateChatroomTitleUpdateData(req);
    }

    /**
     * url is the uploaded file's address, passed in by PhotoUploadListener when the upload
     * completes.
     */
    private void doChatroomPhotoUpdate(String url) {
        ChatroomPhotoUpdateReq req = new ChatroomPhotoUpdateReq();
        req.chatRoomID = roomID;
        req.photo = url;
        DataManager.getInstance().updateChatroomPhotoUpdateData(req);
    }

    @Override
    public void update(Observable observer, Object data) {
        if (data instanceof ChatRoomCreateRes) {
            ChatRoomCreateRes res = (ChatRoomCreateRes) data;
            // A successful invite shows a message and reloads the details, so the new invitees
            // appear.
            if (res.status == 0) {
                runOnUiThread(() -> DialogManager.getInstance().showMessage(ChatRoomGroupSettingActivity.this, getString(R.string.invite_success), false));
                doChatroomDetail();
            }
        } else if (data instanceof ChatroomDetailRes) {
            ChatroomDetailRes res = (ChatroomDetailRes) data;
            // The whole rebuild runs on the UI thread because it clears lists that the adapters
            // are showing.
            runOnUiThread(() -> {
                if (res.status == 0) {
                    if (isFirst) {
                        isFirst = false;
                        doSocialListFriend();
                    }
                    chatRoomMemberArray.clear();
                    chatRoomInvitingMemberArray.clear();
                    // The placeholder has an empty userID and the localized "add" label.
                    InviteMember inviteMember = new InviteMember();
                    inviteMember.userID = "";
                    inviteMember.name = getString(R.string.add);
                    // The tile's picture is an object in the app's S3 bucket.
                    inviteMember.photo = com.RenreTia.Constants.getS3URL() + com.RenreTia.Ride.Tools.AWSUpload.Constants.BUCKET_NAME
                            + "/pic/dev/0501e5024d4341d79b65556fa65d18e5.jpg";
                    chatRoomMemberArray.add(inviteMember);
                    for (int i = 0; i < res.results.members.length; i++) {
                        InviteMember inviteMember1 = new InviteMember();
                        inviteMember1.userID = res.results.members[i].userID;
                        inviteMember1.name = res.results.members[i].name;
                        inviteMember1.photo = res.results.members[i].photo;
                        chatRoomMemberArray.add(inviteMember1);
                    }
                    Collections.addAll(chatRoomInvitingMemberArray, res.results.inviteMember);
                    chatRoomGroupMemberGridAdapter.notifyDataSetChanged();
                    chatRoomInvitingMemberGridAdapter.notifyDataSetChanged();
                    title = res.results.title;
                    AsyncImageLoader.loadImage(civ_group, res.results.roomPhoto);
                    ed_name.setText(title);
                    ed_name.setHint(title);
                    ed_name.setSelection(ed_name.getText().toString().length());
                    // Subtracts the placeholder. For example, 4 entries in the array show as 3
                    // members.
                    tv_memberNumber.setText(getString(R.string.num_member_count, chatRoomMemberArray.size() - 1));
                    tv_invitingNumber.setText(getString(R.string.num_inviting_count, chatRoomInvitingMemberArray.size()));
                    // The subList view must be taken again here, because clearing
                    // chatRoomMemberArray makes any earlier ArrayList subList view fail when it is
                    // used.
                    listHeader.clear();
                    memberChild.clear();
                    listHeader.add(0);
                    memberChild.put(0, chatRoomMemberArray.subList(1, chatRoomMemberArray.size()));
                    listHeader.add(1);
                    memberChild.put(1, chatRoomInvitingMemberArray);
                    if (chatRoomGroupMemberEditListAdapter != null) {
                        chatRoomGroupMemberEditListAdapter.notifyDataSetChanged();
                    }
                } else if (res.status == 6000) {
                    DialogManager.getInstance().showMessage(this, res.errMsgs[0], false).setOnClickListener(v -> {
                        DialogManager.getInstance().cancelDialog();
                        onBackPressed();
                    });
                }
            });
        } else if (data instanceof ChatroomMemberRemoveRes) {
            ChatroomMemberRemoveRes res = (ChatroomMemberRemoveRes) data;
            if (res.status == 0) {
                runOnUiThread(() -> {
                    // Leaving is recognized by mode 1 with the user's own ID first. That case
                    // brings BNActivity to the front and finishes this screen. Any other removal
                    // shows a message and reloads.
                    if (mode == 1 && memberUserID.size() > 0 && memberUserID.get(0).equals(DataManager.getInstance().getSP().getUserID())) {
                        Toast.makeText(this, getString(R.string.leave_success), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(this, BNActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        finish();
                    } else {
                        DialogManager.getInstance().showMessage(ChatRoomGroupSettingActivity.this, getString(R.string.edit_success), false);
                        doChatroomDetail();
                    }
                });
            }
        } else if (data instanceof ChatroomTitleUpdateRes) {
            ChatroomTitleUpdateRes res = (ChatroomTitleUpdateRes) data;
            if (res.status == 0) {
                runOnUiThread(() -> {
                    // Accepts the typed text as the new title, so the save button goes gray and
                    // the delete icon is hidden.
                    title = ed_name.getText().toString();
                    ed_name.setHint(title);
                    img_delete.setVisibility(View.GONE);
                    btn_save.setBackgroundResource(R.drawable.btn_gray3);
                    Toast.makeText(ChatRoomGroupSettingActivity.this, getString(R.string.group_name_modify), Toast.LENGTH_SHORT).show();
                });
            }
        } else if (data instanceof ChatroomPhotoUpdateRes) {
            ChatroomPhotoUpdateRes res = (ChatroomPhotoUpdateRes) data;
            if (res.status == 0) {
                runOnUiThread(() -> {
                    // Shows the local cropped image kept in photoUri rather than loading the
                    // uploaded one.
                    civ_group.setImageURI(photoUri);
                    Toast.makeText(ChatRoomGroupSettingActivity.this, getString(R.string.group_photo_modify), Toast.LENGTH_SHORT).show();
                });
            }
        } else if (data instanceof SocialListFriendRes) {
            SocialListFriendRes res = (SocialListFriendRes) data;
            if (res.status == 0) {
                // Collects everyone already in the room: members without the placeholder, plus
                // invitees. It then rebuilds chatRoomAddArray from the friend list.
                List<InviteMember> areadyList = new ArrayList<>(chatRoomMemberArray.subList(1, chatRoomMemberArray.size()));
                areadyList.addAll(chatRoomInvitingMemberArray);
                chatRoomAddArray.clear();
                for (int i = 0; i < res.result.length; i++) {
                    InviteMember member = new InviteMember();
                    member.userID = res.result[i].userID;
                    member.name = res.result[i].userName;
                    member.photo = res.result[i].userPhoto;
                    chatRoomAddArray.add(member);
                }
                // For each person already in the room, removes the first friend with the same
                // userID. The break stops after one match, so a friend listed twice keeps one
                // entry.
                for (int i = 0; i < areadyList.size(); i++) {
                    for (int j = 0; j < chatRoomAddArray.size(); j++) {
                        if (areadyList.get(i).userID.equals(chatRoomAddArray.get(j).userID)) {
                            chatRoomAddArray.remove(j);
                            break;
                        }
                    }
                }
                runOnUiThread(() -> {
                    if (chatRoomGroupMemberAddListAdapter != null) {
                        chatRoomGroupMemberAddListAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else if (data instanceof NewNotifyMessageRes) {
            NewNotifyMessageRes res = (NewNotifyMessageRes) data;
            // Reloads the details only for this room's notifications that carry these mode and
            // actionType values.
            if (res.mode == 2103 && res.actionType == 8 && res.roomID.equals(roomID)) {
                doChatroomDetail();
            }
        }
    }

    /**
     * Returns true when a tap lands outside the focused EditText's box, whose right edge is pushed
     * out to the counter. The formula reduces to width[0] + the counter width; for example, 600 +
     * 80 gives a right edge of 680. A null focus or a view that is not an EditText returns false.
     */
    private boolean isHideKeyboard(View v, MotionEvent event) {
        if (v instanceof EditText) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left + v.getWidth() + (width[0] - left - v.getWidth()) + tv_nameNumber.getWidth();
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        setResult(200);
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (isHideKeyboard(view, ev)) {
                hideKeyboard();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onStop() {
        // Responses that arrive while the screen is stopped are not delivered here.
        super.onStop();
        DataManager.getInstance().deleteObserver(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver taken from the upload listener, then removes the observer
        // again.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
        DataManager.getInstance().deleteObserver(this);
    }

    /**
     * 圖片上傳時工具類別
     */
    private class PhotoUploadListener extends AWSUploader.UploadListener implements TransferListener {
        /**
         * Stores the base listener's receiver in the activity field so onDestroy can unregister
         * it.
         */
        PhotoUploadListener(Context context, boolean isNonOwner) {
            super(context, isNonOwner);
            receiver = getReceiver();
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            super.onStateChanged(id, state);
            switch (state) {
                case COMPLETED:
                    doChatroomPhotoUpdate(getURL());
                    break;
                case FAILED:
                    Toast.makeText(ChatRoomGroupSettingActivity.this, ChatRoomGroupSettingActivity.this.getString(R.string.image_upload_fail_msg), Toast.LENGTH_SHORT).show();
                    break;
                case WAITING_FOR_NETWORK:
                    Toast.makeText(ChatRoomGroupSettingActivity.this, ChatRoomGroupSettingActivity.this.getString(R.string.image_upload_wait_for_network_msg), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
