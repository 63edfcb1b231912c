/*
 * Lets the user pick friends to tag and hands the picks back to FriendCuePostFragment. The friend
 * list from SocialListFriendRes is copied into list as Friend objects, pre-checking those whose
 * userID occurs in the tagID argument. friends_list holds the rows currently shown and is
 * refiltered by name on every edit. Both lists hold the same Friend objects, so a check made in a
 * filtered view is kept in list. Finish collects every checked friend from list, passes them to
 * the fragment tagged FriendCuePostFragment and pops the back stack.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.RenreTia.Ride.Adapter.ListInviteFriendAdapter;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.SocialListFriendReq;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.SocialListFriendRes;
import com.RenreTia.Ride.DataType.GetNonGoingCarpoolFriendList.Friend;
import com.RenreTia.Ride.Fragment.FriendCue.FriendCuePostFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Observable;

public class TagFriendFragment extends ObserverFragment {

    private View v;
    private EditText userEdit;
    private ListView listView;
    private LinearLayout list_not_found_layout;
    private ListInviteFriendAdapter myArrayAdapter;
    /**
     * All friends from the last successful response; Finish reads checked state from here.
     */
    private ArrayList<Friend> list = new ArrayList<>();
    /**
     * Rows shown by the adapter: a filtered subset of list that holds the same objects.
     */
    private ArrayList<Friend> friends_list = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_invite_one_friend, container, false);
        setActionBar();
        findView();
        // This screen uses the same layout as the friend search screen, with the invite button
        // hidden.
        v.findViewById(R.id.invite_btn).setVisibility(View.GONE);
        userEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                friends_list.clear();
                for(Friend f : list) {
                    // Case-sensitive substring match; an empty field matches every friend, so
                    // clearing it shows the whole list again.
                    if (f.userName.contains(editable)) friends_list.add(f);
                }
                myArrayAdapter.notifyDataSetChanged();
            }
        });
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.friend_tag_list));
        mActivity.setBack(true);

        mActivity.setButtonText(1, getString(R.string.finish)).setOnClickListener(view -> {
            ArrayList<Friend> close_friend = new ArrayList<>();
            // Every checked friend is sent back, including those hidden by the current filter.
            for (Friend f : list) if (f.checked) close_friend.add(f);
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FriendCuePostFragment friendCuePostFragment = (FriendCuePostFragment)
                    fragmentManager.findFragmentByTag("FriendCuePostFragment");
            // setFriend receives only the checked friends; an unchecked friend is simply absent.
            friendCuePostFragment.setFriend(close_friend);
            // Pops only when an entry exists, returning to the screen below.
            if(fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        });
    }

    private void findView() {
        userEdit = v.findViewById(R.id.userEdit);
        listView = v.findViewById(R.id.list);
        list_not_found_layout = v.findViewById(R.id.list_not_found_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request goes out before ListCreate; its answer arrives through update, which fills
        // both lists and calls ListCreate again.
        doSocialListFriend();
        ListCreate();
    }

    private void ListCreate(){
        myArrayAdapter = new ListInviteFriendAdapter(mActivity, friends_list);

        // Looked up again although findView already set it; both lookups return the same view.
        listView = (ListView) v.findViewById(R.id.list);
        listView.setSelector(R.drawable.list_item_selector);
        listView.setAdapter(myArrayAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            CheckBox cb = view.findViewById(R.id.invite_checkBox);
            // Toggles the row's checkbox directly, then copies its new state to the Friend at that
            // position, which is the same object found in list.
            cb.setChecked(!cb.isChecked());
            friends_list.get(position).checked = cb.isChecked();
            myArrayAdapter.notifyDataSetChanged();
        });
    }

    private void doSocialListFriend(){
        SocialListFriendReq socialListFriendReq = new SocialListFriendReq();
        socialListFriendReq.lastChatRoomID = "";
        socialListFriendReq.limit = 100;
        // Asks for up to 100 friends in one request.
        DataManager.getInstance().updateSocialListFriendData(socialListFriendReq);    //callAPI
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof SocialListFriendRes) {
            SocialListFriendRes socialListFriendRes = (SocialListFriendRes) arg;
            mActivity.runOnUiThread((() -> {
                if (socialListFriendRes.status == 0) {
                    list.clear();
                    // With no tagID argument, no friend starts checked.
                    String tagID = getArguments().getString("tagID", null);
                    for(int i = 0; i < socialListFriendRes.result.length; i++) {
                        Friend f = new Friend();
                        f.userID = socialListFriendRes.result[i].userID;
                        f.userName = socialListFriendRes.result[i].userName;
                        f.userPhoto = socialListFriendRes.result[i].userPhoto;
                        // Pre-checked when the userID occurs anywhere inside the tagID string;
                        // this is a substring test on the whole string.
                        f.checked = tagID != null && tagID.contains(socialListFriendRes.result[i].userID);
                        list.add(f);
                    }
                    // friends_list is cleared here, so a second response, for example from
                    // cache and then the network, replaces the friends instead of appending them.
                    friends_list.clear();
                    friends_list.addAll(list);
                    // A fresh adapter is built over friends_list before notifying, so the refilled
                    // rows are shown.
                    ListCreate();
                    myArrayAdapter.notifyDataSetChanged();
                    list_not_found_layout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                } else if (socialListFriendRes.status == 4) {
                    // Status 4 shows the not-found layout; any other nonzero status is ignored.
                    list_not_found_layout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hides the keyboard once the screen stops so it does not stay open over the next one.
        mActivity.hideKeyboard();
    }
}
