/*
 * Shows the logged-in user's friends in a list. From the list the user can open a friend's card,
 * start a chat, view a profile, set a nickname or hide the friend. Requests go through
 * DataManager, and the answers arrive in update() as SocialListFriendRes or UserNicknameEditRes,
 * which are applied on the UI thread. getFriendChatRoomList backs the adapter, so each change is
 * followed by notifyDataSetChanged. A nickname edit stores the new name and row index in fields
 * before sending, and update() reads them back when a successful answer comes. MessageFragment's
 * pager calls setSwitch and reNew to reload the list.
 */
package com.RenreTia.Ride.Fragment.ChatRoom;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Adapter.ListMessageFriendAdapter;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.Result_client;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.SocialListFriendReq;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.SocialListFriendRes;
import com.RenreTia.Ride.DataType.SocialUserHide.SocialUserHideReq;
import com.RenreTia.Ride.DataType.UserNicknameEdit.UserNicknameEditReq;
import com.RenreTia.Ride.DataType.UserNicknameEdit.UserNicknameEditRes;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.BNFragmentEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

public class MessageFriendFragment extends ObserverFragment {

    private View v;
    private ListView listView;

    // 取得好友列表
    private ArrayList<Result_client> getFriendChatRoomList = new ArrayList<>();
    private ListMessageFriendAdapter myArrayAdapter;
    /**
     * nickname and friend_position hold the pending edit between doUserNicknameEdit and its answer
     * in update(). A second save before that answer overwrites them.
     */
    private String nickname = null;
    private int friend_position;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.list_layout, container, false);
        listView = v.findViewById(R.id.listView);
        ListCreate();
        // The list field outlives the view, so rows loaded earlier are dropped when nobody is
        // logged in.
        if(!DataManager.getInstance().getSP().getIsLogin()){
            getFriendChatRoomList.clear();
            myArrayAdapter.notifyDataSetChanged();
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 取得朋友列表
        DataManager.getInstance().getLocalData(SocialListFriendRes.class);
        doSocialListFriend();

    }

    // 清單初始化
    private void ListCreate() {
        myArrayAdapter = new ListMessageFriendAdapter(mActivity, getFriendChatRoomList,0);
        listView.setAdapter(myArrayAdapter);


        listView.setBackgroundColor(Color.WHITE);


        // The lambda's friend_position is the tapped row and shadows the field. The bundle carries
        // the room ID and the last read hash, which are used only if the user picks chat in the
        // dialog.
        listView.setOnItemClickListener((parent, view, friend_position, id) -> {
            Bundle bundle = new Bundle();
            bundle.putString("cpRoomID", getFriendChatRoomList.get(friend_position).chatRoomID);
            bundle.putString("lastReadHash", getFriendChatRoomList.get(friend_position).readMsgHash);

            showPersonalInfoDialog(bundle, friend_position);
        });

        listView.setOnItemLongClickListener((parent, view, friend_position, id) -> {

                // Option 0 hides the friend, and other options do nothing here. Returning true
                // consumes the long press, so the click dialog does not open as well.
                DialogManager.getInstance().showList(mActivity, getResources().getStringArray(R.array.friend_list_option_list))
                        .setOnItemClickListener((parent1, view1, which, id1) -> {

                            DialogManager.getInstance().cancelDialog();
                            switch (which) {
                                case 0:
                                    showHideFriendDialog(friend_position);
                                    break;
                            }

                        });

            return true;
        });
    }



    private void showHideFriendDialog(int position){
        DialogManager.getInstance().showMessage(mActivity,getString(R.string.friend_hide_msg), true).setOnClickListener(v->{

            DialogManager.getInstance().cancelDialog();


            // The hide request reads the userID at this index, so it must run before the row is
            // removed. The row leaves the list at once, without waiting for an answer.
            doSocialUserHide(position);
            getFriendChatRoomList.remove(position);
            myArrayAdapter.notifyDataSetChanged();
        });


    }






    private void showPersonalInfoDialog(Bundle bundle, int position) {
        AlertDialog dialog = DialogManager.getInstance().createDialog(mActivity);
        View view = View.inflate(mActivity, R.layout.personal_info_dialog, null);
        dialog.setContentView(view);

        //修改dialog的大小
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        // The dialog is 80% of screen width and 70% of height. For example, a 1080x1920 px screen
        // gives 864x1344.
        p.width = (int) (screenWidth * 0.8); //寬度設定為全屏的8成
        p.height = (int) (screenHeight * 0.7);
        dialog.getWindow().setAttributes(p);

        ImageView img_wall = view.findViewById(R.id.img_wall);
        ImageView img_cancel = view.findViewById(R.id.img_cancel);
        ImageView civ_friend = view.findViewById(R.id.civ_friend);
        TextView tv_name = view.findViewById(R.id.tv_name);
        ImageView img_edit = view.findViewById(R.id.img_edit);
        LinearLayout ll_function = view.findViewById(R.id.ll_function);
        ImageView img_chat = view.findViewById(R.id.img_chat);
        ImageView img_personalInfo = view.findViewById(R.id.img_personalInfo);

        AsyncImageLoader.loadImage(img_wall, getFriendChatRoomList.get(position).userWallPhoto, 2);
        AsyncImageLoader.loadImage(civ_friend, getFriendChatRoomList.get(position).userPhoto);
        tv_name.setText(getFriendChatRoomList.get(position).userName);

        // The bottom bar is 11.5% of screen height. For example, 1920 px gives 220.8, which the
        // int cast truncates to 220.
        ll_function.getLayoutParams().height = (int) (screenHeight * 0.115); //下方功能列的高度約為螢幕高度的0.115倍

        img_cancel.setOnClickListener(v -> {
            dialog.cancel();
        });

        img_edit.setOnClickListener(v -> {
            dialog.cancel();
            showEditNicknameDialog(position);
        });

        img_chat.setOnClickListener(v -> {
            dialog.cancel();
            switchToChatRoomFragment(bundle);
        });

        img_personalInfo.setOnClickListener(v -> {
            dialog.cancel();
            switchToPersonalInfoFragment(getFriendChatRoomList.get(position).userID);
        });
    }





    private void showEditNicknameDialog(int friend_position) {
        AlertDialog dialog = DialogManager.getInstance().createDialog(mActivity);
        View view = View.inflate(mActivity, R.layout.edit_nickname_dialog, null);
        dialog.setContentView(view);
        // Clearing these flags lets the dialog's EditText take focus and bring up the soft
        // keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        TextView tv_nameNumber = view.findViewById(R.id.tv_nameNumber);
        EditText ed_name = view.findViewById(R.id.ed_name);
        ImageView img_delete = view.findViewById(R.id.img_delete);
        Button btn_save = view.findViewById(R.id.btn_save);

        // The field starts with the shown name and the cursor at its end. The hint is realName, so
        // clearing the field shows the real name in grey.
        ed_name.setText(getFriendChatRoomList.get(friend_position).userName);
        ed_name.setHint(getFriendChatRoomList.get(friend_position).realName);
        ed_name.setSelection(ed_name.getText().toString().length());
        // The counter shows length over 20. The 20 appears only in the text, and the watcher below
        // just keeps the count and the delete icon in step with the field.
        tv_nameNumber.setText(ed_name.getText().toString().length() + "/20");

        ed_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable mEditable) {
                if(mEditable.toString().length() > 0) {
                    img_delete.setVisibility(View.VISIBLE);
                } else {
                    img_delete.setVisibility(View.GONE);
                }
                tv_nameNumber.setText(mEditable.toString().length() + "/20");
            }
        });

        ed_name.setOnEditorActionListener((v, actionId, event) -> {
            // Only a key event carrying ENTER triggers save. Editor actions that arrive with a
            // null event return false and keep their default handling.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                btn_save.performClick();
                return true;
            }
            return false;
        });

        img_delete.setOnClickListener(v -> {
            ed_name.setText("");
        });

        btn_save.setOnClickListener(v -> {
            dialog.cancel();
            mActivity.hideKeyboard();
            // There are three cases. Non-empty text that differs from the shown name is sent as
            // the new nickname. Empty text sends realName to reset the name, but only when
            // realName differs from the shown name: shown name A, real name B and an empty field
            // sends B. Anything else sends nothing.
            if(ed_name.getText().toString().length() > 0 && !ed_name.getText().toString().equals(getFriendChatRoomList.get(friend_position).userName)) {
                this.nickname = ed_name.getText().toString();
                this.friend_position = friend_position;
                doUserNicknameEdit();
            } else if (ed_name.getText().toString().length() == 0 && !getFriendChatRoomList.get(friend_position).realName.equals(getFriendChatRoomList.get(friend_position).userName)) {
                this.nickname = getFriendChatRoomList.get(friend_position).realName;
                this.friend_position = friend_position;
                doUserNicknameEdit();
            }
        });
    }



    private void switchToPersonalInfoFragment(String visitID) {
        Bundle bundle = new Bundle();
        bundle.putString("visitedID", visitID);
        bundle.putSerializable("FragmentType", BNFragmentEnum.PersonalInfoFragment);
        Intent intent = new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle);

        mActivity.startActivity(intent);
    }

    private void switchToLoginFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);
        BNActivity.getActivity().startActivity(new Intent(BNActivity.getActivity(), BNContentActivity.class).putExtra("Bundle", bundle));
    }

    private void switchToSearchingFriendFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.SearchingFriendFragment);
        BNActivity.getActivity().startActivity(new Intent(BNActivity.getActivity(), BNContentActivity.class).putExtra("Bundle", bundle));
    }

    private void switchToChatRoomFragment(Bundle bundle) {
        bundle.putSerializable("FragmentType", BNFragmentEnum.ChatRoomFragment);
        mActivity.startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }




    //讀取好友列表
    private void doSocialListFriend() {

        // When not logged in, no request is made and the list stays as it is.
        if( !DataManager.getInstance().getSP().getIsLogin() ){
            return;
        }
        SocialListFriendReq sSocialListFriendReq = new SocialListFriendReq();

        // An empty lastChatRoomID with limit 100 asks for the first batch of up to 100 friends.
        sSocialListFriendReq.lastChatRoomID = "";
        sSocialListFriendReq.limit = 100;

        DataManager.getInstance().updateSocialListFriendData(sSocialListFriendReq);

    }

    private void doUserNicknameEdit() {
        UserNicknameEditReq sUserNicknameEditReq = new UserNicknameEditReq();
        sUserNicknameEditReq.nickName = this.nickname;
        // The friend ID is read from the stored row index at the moment the request is built.
        sUserNicknameEditReq.friendID  = getFriendChatRoomList.get(this.friend_position).userID;
        DataManager.getInstance().updateUserNicknameEditData(sUserNicknameEditReq);
    }

    private void doSocialUserHide( int fri_position ){

        SocialUserHideReq socialUserHideData = new SocialUserHideReq();

        socialUserHideData.targetID = getFriendChatRoomList.get(fri_position).userID;
        DataManager.getInstance().updateSocialUserHideData(socialUserHideData);

    }







    @Override
    public void update(Observable item1, Object data)   {
        // Only status 0 renames the row and shows the success message. Any other status leaves the
        // old name in place.
        if( data instanceof UserNicknameEditRes ){
            UserNicknameEditRes pUserNicknameEditRes;
            pUserNicknameEditRes = (UserNicknameEditRes)data;
            if( pUserNicknameEditRes.status == 0 ){
                // List and dialog changes are posted with runOnUiThread, so they run on the main
                // thread whichever thread delivers update().
                mActivity.runOnUiThread(() -> {
                    getFriendChatRoomList.get(this.friend_position).userName = this.nickname;
                    myArrayAdapter.notifyDataSetChanged();
                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.edit_success), false).setOnClickListener(v -> {
                        DialogManager.getInstance().cancelDialog();
                    });
                });
            }
        }else if( data instanceof SocialListFriendRes ){
            SocialListFriendRes pSocialListFriendRes;

            pSocialListFriendRes = (SocialListFriendRes)data;
            mActivity.runOnUiThread(() -> {

                // Status 0 while still logged in replaces the whole list, and status 4 hides the
                // list. Any other status leaves it unchanged.
                if( (pSocialListFriendRes.status == 0) && DataManager.getInstance().getSP().getIsLogin()){
                    getFriendChatRoomList.clear();
                    Collections.addAll(getFriendChatRoomList, pSocialListFriendRes.result);
                    myArrayAdapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                }else if(pSocialListFriendRes.status == 4 ){
                    listView.setVisibility(View.GONE);
                }
            });
        }

    }



    /**
     * Runs when this page becomes the active tab. It sets the title, points header button 2 at
     * friend search (or at login when logged out), and reloads the list.
     */
    public void setSwitch() {

        BNActivity activity = BNActivity.getActivity();

        activity.setTitle(activity.getString(R.string.chat));
        //set第二按鈕圖片
        activity.setButton(2, R.drawable.ic_cue_friend_search).setOnClickListener(v -> {

            if (!DataManager.getInstance().getSP().getIsLogin()) {
                this.switchToLoginFragment();
            } else {
                this.switchToSearchingFriendFragment();
            }

        });

        DataManager.getInstance().getLocalData(SocialListFriendRes.class);
        doSocialListFriend();



    }

    public void reNew() {
        // With no rows there is nothing to scroll, and no reload is requested either.
        if( (getFriendChatRoomList == null) || (getFriendChatRoomList.size() == 0) ) {
            return;
        }


        listView.smoothScrollBy(30, 100);
        listView.smoothScrollToPosition(0);

        // This is read right after the smooth scroll starts, so it reflects where the list was
        // before scrolling. If the list was away from the top, the reload waits one second;
        // otherwise it runs now.
        if( listView.getFirstVisiblePosition() != 0 ) {



            new Handler().postDelayed(() -> {
                //進入讀取好友列表的API
                doSocialListFriend();
            }, 1000);


        }else{

            doSocialListFriend();
        }
    }
}
