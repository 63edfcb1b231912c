/*
 * Lists the user's friends, lets the user narrow the list by typing, and opens a profile dialog
 * for a tapped friend with buttons to chat or to view the full profile. The friend list is
 * requested from DataManager in onActivityCreated. Each successful SocialListFriendRes delivered
 * to update replaces getFriendChatRoomList and rebuilds the adapter. Chat and profile screens
 * start as a new BNContentActivity whose Bundle extra carries a FragmentType that selects the
 * fragment. Typing is forwarded to the adapter's filter, so ListCreate must have created the
 * adapter before the first text change.
 */
package com.RenreTia.Ride.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Adapter.ListMessageFriendAdapter;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.Result_client;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.SocialListFriendReq;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.SocialListFriendRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.BNFragmentEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Observable;

public class SearchingFriendFragment extends ObserverFragment {
    private View v;
    private EditText userEdit;
    private LinearLayout invite_btn;
    private LinearLayout list_not_found_layout;
    private ListView listView;

    /**
     * Backing list handed to the adapter; update clears and refills it in place and never replaces
     * it.
     */
    private ArrayList<Result_client> getFriendChatRoomList = new ArrayList<>();
    private ListMessageFriendAdapter myArrayAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_invite_one_friend, container, false);
        setActionBar();
        findView();
        // Only the text watcher is registered here; the adapter it calls is created later, in
        // onActivityCreated.
        Inital();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is attached before any data arrives, so the list starts empty and the filter
        // has an adapter to call.
        ListCreate();
        // Runs before the network request; update treats every SocialListFriendRes alike and
        // replaces the list each time one arrives.
        DataManager.getInstance().getLocalData(SocialListFriendRes.class);
        doSocialListFriend();
        // Focus and keyboard are deferred by 100 ms instead of being requested at once.
        new Handler().postDelayed(() -> {
            userEdit.requestFocus();
            mActivity.showKeyboard(userEdit);
        }, 100);
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.friend_search));
        mActivity.setBack(true);
    }

    private void findView() {
        userEdit = v.findViewById(R.id.userEdit);
        invite_btn = v.findViewById(R.id.invite_btn);
        list_not_found_layout = v.findViewById(R.id.list_not_found_layout);
        listView = v.findViewById(R.id.list);
    }

    private void Inital() {
        // Not used on this screen, so it stays hidden.
        invite_btn.setVisibility(View.GONE);
        userEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lowercased with the device's default locale before filtering; how rows are
                // matched is up to the adapter.
                String text = userEdit.getText().toString().toLowerCase(Locale.getDefault());
                myArrayAdapter.filter(text);
            }
        });

    }

    private void ListCreate(){
        // The adapter wraps getFriendChatRoomList, so changes to that list show after
        // notifyDataSetChanged.
        myArrayAdapter = new ListMessageFriendAdapter(mActivity, getFriendChatRoomList, 0);

        listView.setSelector(R.drawable.list_item_selector);
        listView.setAdapter(myArrayAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Bundle bundle = new Bundle();
            // Uses the same keys as the chat button in SearchPeopleFragment, cpRoomID and
            // lastReadHash.
            bundle.putString("cpRoomID", getFriendChatRoomList.get(position).chatRoomID);
            bundle.putString("lastReadHash", getFriendChatRoomList.get(position).readMsgHash);

            // This bundle is kept by the dialog and later reused by its chat button.
            showPersonalInfoDialog(bundle, position);
            mActivity.hideKeyboard();
        });
    }

    private void showPersonalInfoDialog(Bundle bundle, int position){
        AlertDialog dialog = DialogManager.getInstance().createDialog(mActivity);
        View personal_info_view = View.inflate(mActivity, R.layout.personal_info_dialog, null);
        dialog.setContentView(personal_info_view);

        DisplayMetrics dm = getResources().getDisplayMetrics();  //建立DisplayMetrics準備抓取螢幕尺寸
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Example: on a 1080 by 1920 pixel screen the dialog becomes 864 by 1344 pixels.
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        params.width = (int)(screenWidth * 0.8); //設定AlertDialog的寬為螢幕寬度的0.8倍
        params.height = (int) (screenHeight * 0.7); //設定AlertDialog的高為螢幕高度的0.7倍
        dialog.getWindow().setAttributes(params);

        ImageView img_wall = personal_info_view.findViewById(R.id.img_wall);
        ImageView img_cancel = personal_info_view.findViewById(R.id.img_cancel);
        ImageView civ_friend = personal_info_view.findViewById(R.id.civ_friend);
        TextView tv_name = personal_info_view.findViewById(R.id.tv_name);
        ImageView img_edit = personal_info_view.findViewById(R.id.img_edit);
        LinearLayout ll_function = personal_info_view.findViewById(R.id.ll_function);
        ImageView img_chat = personal_info_view.findViewById(R.id.img_chat);
        ImageView img_personalInfo = personal_info_view.findViewById(R.id.img_personalInfo);

        // Wall photo, avatar and name all come from the tapped entry; the edit icon is hidden.
        AsyncImageLoader.loadImage(img_wall, getFriendChatRoomList.get(position).userWallPhoto);
        AsyncImageLoader.loadImage(civ_friend, getFriendChatRoomList.get(position).userPhoto);
        tv_name.setText(getFriendChatRoomList.get(position).userName);
        img_edit.setVisibility(View.GONE);

        ViewGroup.LayoutParams params_ll_function = ll_function.getLayoutParams();
        // The button row is set to 11.5% of the screen height, so on a 1920 pixel tall screen it
        // is 220 pixels.
        params_ll_function.height = (int) (screenHeight * 0.115);


        img_cancel.setOnClickListener(view -> {
            // Every button closes the dialog first; chat and profile then open a new screen.
            dialog.cancel();
        });

        img_chat.setOnClickListener(view -> {
            dialog.cancel();
            switchToChatRoomFragment(bundle);
        });

        img_personalInfo.setOnClickListener(view -> {
            dialog.cancel();
            switchToPersonalInfoFragment(getFriendChatRoomList.get(position).userID);
        });
    }

    private void switchToPersonalInfoFragment(String userId){
        Bundle bundle = new Bundle();
        bundle.putString("visitedID", userId);
        // FragmentType tells BNContentActivity which fragment to show, and visitedID names the
        // user.
        bundle.putSerializable("FragmentType", BNFragmentEnum.PersonalInfoFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    private void switchToChatRoomFragment(Bundle bundle){
        // Adds FragmentType to the bundle built in the item click, which already holds the chat
        // room ID and read hash.
        bundle.putSerializable("FragmentType", BNFragmentEnum.ChatRoomFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    private void doSocialListFriend(){
        SocialListFriendReq socialListFriendReq = new SocialListFriendReq();
        socialListFriendReq.lastChatRoomID = "";
        // Asks for up to 100 friends in one request.
        socialListFriendReq.limit = 100;
        DataManager.getInstance().updateSocialListFriendData(socialListFriendReq);    //callAPI
    }
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof SocialListFriendRes) {
            SocialListFriendRes socialListFriendRes = (SocialListFriendRes) arg;

            mActivity.runOnUiThread((() -> {
                if (socialListFriendRes.status == 0) {
                    // Clearing before adding makes a repeated response replace the list instead of
                    // appending to it.
                    getFriendChatRoomList.clear();
                    Collections.addAll(getFriendChatRoomList, socialListFriendRes.result);
                    // Rebuilds the adapter and click listener over the refilled list before
                    // notifying it.
                    ListCreate();
                    myArrayAdapter.notifyDataSetChanged();
                    list_not_found_layout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                else if (socialListFriendRes.status == 4) {
                    // Status 4 shows the not-found layout; any other nonzero status leaves the
                    // screen as it is.
                    list_not_found_layout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closes the keyboard opened in onActivityCreated once the screen stops.
        mActivity.hideKeyboard();
    }
}
