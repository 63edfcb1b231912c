/*
 * Lets the user build a group chat room by naming it, optionally uploading a cropped group photo,
 * and ticking friends from a list. Opening the fragment shows a loading dialog and requests the
 * friend list from DataManager. The answer, like the room-creation answer, comes back through the
 * observer callback update. Tapping a friend row toggles its checkbox and keeps check_list, the
 * user IDs sent as members, in step with it. The finish button checks that a name and at least one
 * friend are present, then sends the create request. A successful reply opens the new room's group
 * view and closes this activity.
 */
package com.RenreTia.Ride.Fragment.ChatRoom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Adapter.ChatRoom.InviteFriendGroupListAdapter;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomCreate.ChatRoomCreateReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomCreate.ChatRoomCreateRes;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.Result_client;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.SocialListFriendReq;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.SocialListFriendRes;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AWSUpload.Constants;
import com.RenreTia.Ride.Tools.AWSUpload.AWSUploader;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

public class InviteFriendGroupFragment extends ObserverFragment {
    private View v;
    private CircleImageView civ_group;
    private ImageView img_camera, img_delete;
    private EditText ed_name;
    private TextView tv_nameNumber, tv_memberNumber;
    private ListView friend_list;
    private LinearLayout ll_listNotFound;

    private InviteFriendGroupListAdapter inviteFriendGroupListAdapter;
    /**
     * Backing list for the adapter; update replaces its contents in place, so the adapter built in
     * initList must keep this same list instance.
     */
    private ArrayList<Result_client> chatRoomFriendListArray = new ArrayList<>();
    /**
     * User IDs of ticked friends in the order they were ticked; this order becomes chatList in the
     * create request, and its size drives the member counter.
     */
    private ArrayList<String> check_list = new ArrayList<>();
    /**
     * Set by each PhotoUploadListener from its receiver and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver;

    /**
     * Stays null until an upload completes; doChatRoomCreate then falls back to a default photo
     * path.
     */
    private String photoURL = null;
    private Uri photoUri;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // crop activity started from the group photo
            case Reference.InviteFriendGroupFragment_PHOTO:
                // The crop result is read before resultCode is checked, so a cancelled crop is
                // simply ignored.
                CropImage.ActivityResult result = CropImage.getActivityResult(intent);
                if (resultCode == Activity.RESULT_OK) {
                    File photoFile = new File(result.getUri().getPath());
                    // Rejects empty files and files of 15728640 bytes or more. setPhotoUpload
                    // repeats the same bound as the double 1.572864E07.
                    if (photoFile.length() > 0 && photoFile.length() < 15728640L) {
                        setPhotoUpload(result.getUri());
                    } else {
                        Toast.makeText(this.mActivity, getString(R.string.file_oversize), Toast.LENGTH_SHORT).show();
                    }
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This loading dialog stays up until the friend-list response reaches update, which
        // cancels it.
        DialogManager.getInstance().showLoading(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_invite_friend_group, container, false);
        setActionBar();
        findView();
        initList();
        setListen();
        // Starts the counter at zero before any friend is ticked; the row click listener updates
        // it afterwards.
        tv_memberNumber.setText(getString(R.string.num_member_count, 0));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request goes out after the views exist, because update writes to friend_list and
        // ll_listNotFound when the reply arrives.
        doSocialListFriend();
        ed_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    img_delete.setVisibility(View.VISIBLE);
                } else {
                    img_delete.setVisibility(View.GONE);
                }
                // Only shows the length against 20; the limit is not enforced here.
                tv_nameNumber.setText(s.toString().length() + "/20");
            }
        });
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.group_create));
        mActivity.setBack(true);
        mActivity.setButtonText(1, getString(R.string.finish)).setOnClickListener(v -> {
            // Checks are done in order, so a missing name is reported before a missing member. The
            // loading dialog is only shown when both checks pass.
            if(ed_name.length() < 1) {
                Toast.makeText(mActivity, getString(R.string.group_name_enter), Toast.LENGTH_SHORT).show();
            }
            else if(check_list.size() == 0){
                Toast.makeText(mActivity, getString(R.string.friend_not_invited), Toast.LENGTH_SHORT).show();
            }
            else {
                DialogManager.getInstance().showLoading(mActivity);
                doChatRoomCreate();
            }
        });
    }

    private void findView() {
        civ_group = v.findViewById(R.id.civ_group);
        img_camera = v.findViewById(R.id.img_camera);
        img_delete = v.findViewById(R.id.img_delete);
        ed_name = v.findViewById(R.id.ed_name);
        tv_nameNumber = v.findViewById(R.id.tv_nameNumber);
        tv_memberNumber = v.findViewById(R.id.tv_memberNumber);
        friend_list = v.findViewById(R.id.friend_list);
        ll_listNotFound = v.findViewById(R.id.ll_listNotFound);
    }

    private void setListen() {
        civ_group.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    img_camera.setImageResource(R.drawable.ic_camera_gray);
                    break;
                case MotionEvent.ACTION_UP:
                    img_camera.setImageResource(R.drawable.ic_camera);
                    break;
            }
            // Returning false leaves the event unconsumed, so the click listener below still opens
            // the cropper after the icon swap.
            return false;
        });

        civ_group.setOnClickListener(v -> {
            // Requests a square crop, resized exactly to 500x500, with a crop area no smaller than
            // 100x100. onActivityResult receives it under the same request code.
            startActivityForResult(
                    CropImage.activity()
                            .setInitialCropWindowPaddingRatio(0)
                            .setFixAspectRatio(true)
                            .setAspectRatio(1, 1)
                            .setRequestedSize(500, 500,
                                    CropImageView.RequestSizeOptions.RESIZE_EXACT)
                            .setMinCropResultSize(100,100)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .getIntent(mActivity),
                    Reference.InviteFriendGroupFragment_PHOTO);
        });

        ed_name.setOnEditorActionListener((v, actionId, event) -> {
            // The event is null for IME action buttons, so only a hardware or simulated Enter key
            // hides the keyboard and consumes the action. Every other case returns false and keeps
            // the default handling.
            if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                mActivity.hideKeyboard();
                return true;
            }
            return false;
        });

        img_delete.setOnClickListener(v -> ed_name.setText(""));

        friend_list.setOnItemClickListener((parent, view, position, id) -> {
            CheckBox resultCheckBox = view.findViewById(R.id.cb_friend);
            // The checkbox is flipped by hand on the row view, then copied into the model item so
            // the adapter redraws the same state after notifyDataSetChanged.
            resultCheckBox.setChecked(!resultCheckBox.isChecked());

            chatRoomFriendListArray.get(position).checkbox =  resultCheckBox.isChecked();

            if(chatRoomFriendListArray.get(position).checkbox){
                check_list.add(chatRoomFriendListArray.get(position).userID);
            }
            else {
                // remove(Object) drops the first matching userID. Because ticking alternates add
                // and remove, each ID is present at most once.
                check_list.remove(chatRoomFriendListArray.get(position).userID);
            }

            inviteFriendGroupListAdapter.notifyDataSetChanged();
            tv_memberNumber.setText(getString(R.string.num_member_count, check_list.size()));
        });
    }

    private void initList() {
        inviteFriendGroupListAdapter = new InviteFriendGroupListAdapter(mActivity, chatRoomFriendListArray);
        friend_list.setSelector(R.drawable.list_item_selector);
        friend_list.setAdapter(inviteFriendGroupListAdapter);
    }

    private void setPhotoUpload(Uri uri) {
        if (uri != null) {
            try {
                File file = new File(uri.getPath());
                double file_size = file.length();
                // Zero bytes, or 1.572864E07 bytes and up, are refused. For example, a
                // 2,000,000-byte crop passes and starts the upload.
                if (file_size == 0 || file_size >= 1.572864E07) {
                    Toast.makeText(mActivity, getString(R.string.file_oversize), Toast.LENGTH_SHORT).show();
                } else {
                    // Kept so the local image can be shown once the upload completes.
                    photoUri = uri;
                    AWSUploader.beginUpload(mActivity, uri, new PhotoUploadListener(mActivity, true));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class PhotoUploadListener extends AWSUploader.UploadListener implements TransferListener {
        PhotoUploadListener(Context context, boolean showProgress) {
            super(context, showProgress);
            // Reaches into the enclosing fragment so onDestroy can unregister this listener's
            // receiver.
            receiver = this.getReceiver();
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            switch (state) {
                case COMPLETED:
                    // Only the COMPLETED case forwards to the base class, before getURL is read.
                    // The waiting and failed states only show a toast.
                    super.onStateChanged(id, state);
                    photoURL = this.getURL();
                    // Shows the local cropped file rather than downloading the uploaded copy.
                    civ_group.setImageURI(photoUri);
                    break;
                case WAITING_FOR_NETWORK:
                    Toast.makeText(mActivity, getString(R.string.image_upload_wait_for_network_msg),
                            Toast.LENGTH_SHORT).show();
                    break;
                case FAILED:
                    Toast.makeText(mActivity, getString(R.string.image_upload_fail_msg),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private void doSocialListFriend(){
        SocialListFriendReq socialListFriendReq = new SocialListFriendReq();
        // An empty lastChatRoomID with a limit of 100 asks for the first page only; no further
        // pages are requested here.
        socialListFriendReq.lastChatRoomID = "";
        socialListFriendReq.limit = 100;
        DataManager.getInstance().updateSocialListFriendData(socialListFriendReq);
    }

    private void doChatRoomCreate(){
        ChatRoomCreateReq chatRoomCreateReq = new ChatRoomCreateReq();
        chatRoomCreateReq.mode = 0;
        // Copies check_list into a fixed array, keeping tick order. For example, ticking B then A
        // gives chatList {B, A}.
        chatRoomCreateReq.chatList = new String[check_list.size()];

        for (int i = 0; i < check_list.size(); i++) {
            chatRoomCreateReq.chatList[i] = check_list.get(i);
        }

        // An empty chatRoomID and mode 0 are sent for every creation from this screen.
        chatRoomCreateReq.chatRoomID = "";
        chatRoomCreateReq.title = ed_name.getText().toString();

        if(photoURL != null){
            chatRoomCreateReq.photo = photoURL;
        }
        else {
            // Fallback photo path built from the S3 base URL and bucket, used when no upload
            // completed.
            chatRoomCreateReq.photo = com.RenreTia.Constants.getS3URL() + Constants.BUCKET_NAME
                    + "/pic/dev/33a0dd487d7f4e07af10de16f37616a9.jpg";
        }

        DataManager.getInstance().updateChatRoomCreateData(chatRoomCreateReq);
    }

    private void switchToChatRoomGroupViewFragment(Bundle bundle) {
        // The bundle tells BNContentActivity which fragment to show and which room ID to open.
        mActivity.startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    @Override
    public void update(Observable observable, final Object object) {
        if (object instanceof ChatRoomCreateRes) {
            // Only the dialog dismissal is posted to the UI thread. The status check, the activity
            // start and finish run on whichever thread delivered the update.
            mActivity.runOnUiThread(() -> DialogManager.getInstance().cancelLoading());
            ChatRoomCreateRes chatRoomCreateRes = ((ChatRoomCreateRes) object);

            if(chatRoomCreateRes.status == 0){
                Bundle bundle = new Bundle();
                bundle.putSerializable("FragmentType", BNFragmentEnum.ChatRoomGroupFragment);
                bundle.putString("cpRoomID", chatRoomCreateRes.result.chatRoomID);
                switchToChatRoomGroupViewFragment(bundle);
                // Closes this screen so going back from the new room skips the creation form.
                mActivity.finish();
            }
        }
        else if(object instanceof SocialListFriendRes){
            // Filling the list and changing views are all posted to the UI thread, because the
            // adapter's list must not change off that thread.
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                SocialListFriendRes socialListFriendRes = ((SocialListFriendRes) object);

                if(socialListFriendRes.status == 0){
                    // Clearing then adding into the same list keeps the adapter's reference valid.
                    // Checkbox values come from the new result items, while check_list is left
                    // untouched.
                    chatRoomFriendListArray.clear();
                    Collections.addAll(chatRoomFriendListArray, socialListFriendRes.result);
                    inviteFriendGroupListAdapter.notifyDataSetChanged();
                    ll_listNotFound.setVisibility(View.GONE);
                    friend_list.setVisibility(View.VISIBLE);
                }
                else if(socialListFriendRes.status == 4){
                    ll_listNotFound.setVisibility(View.VISIBLE);
                    friend_list.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivity.hideKeyboard();
    }

    @Override
    public void onDestroy() {
        // Null when no photo upload was ever started, since only the PhotoUploadListener
        // constructor sets it.
        if (receiver != null) {
            mActivity.unregisterReceiver(receiver);
        }
        super.onDestroy();
    }
}
