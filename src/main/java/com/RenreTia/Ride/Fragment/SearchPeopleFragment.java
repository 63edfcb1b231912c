/*
 * Shows one user found by a keyword search, or by a TargetID passed in the arguments, and turns a
 * single button into add friend, chat or cancel invitation depending on the friendship state.
 * Requests go out through DataManager. The answers come back asynchronously to update, which
 * switches to the UI thread, closes the loading dialog and refreshes socialSearchRes and the
 * views. Only the first entry of the search results is ever displayed or acted on. socialSearchRes
 * outlives the views, so onStart redraws the profile from it when the view is recreated.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.DataType.AddFriend.AddFriendReq;
import com.RenreTia.Ride.DataType.AddFriend.AddFriendRes;
import com.RenreTia.Ride.DataType.CancelFriend.CancelFriendReq;
import com.RenreTia.Ride.DataType.CancelFriend.CancelFriendRes;
import com.RenreTia.Ride.DataType.SocialSearch.SocialSearchReq;
import com.RenreTia.Ride.DataType.SocialSearch.SocialSearchRes;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.Observable;

public class SearchPeopleFragment extends ObserverFragment {
    private View v;
    private LinearLayout ll_search;
    private EditText ed_information;
    private ImageView img_search;
    private ImageView civ_user;
    private TextView tv_name;
    private Button btn_addFriend;
    /**
     * Latest successful search answer. It is null before any search and after a search with no
     * results; every handler reads only results[0].
     */
    private SocialSearchRes socialSearchRes;

    /**
     * Lets a caller refresh the read hash of the displayed user, so a later tap on Chat hands
     * ChatRoomFragment the current value; it does nothing when no result is stored.
     */
    public void updateLastMessageHash(String newLastMessageHash) {
        if (socialSearchRes != null && socialSearchRes.results.length > 0) {
            socialSearchRes.results[0].readMsgHash = newLastMessageHash;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_search_people, container, false);
        setActionBar();
        findView();
        // With a TargetID the search runs at once and the search bar is hidden, so the screen
        // shows just that user.
        if(getArguments().getString("TargetID") != null){
            // Observes before the search goes out, so a reply that comes before onActivityCreated
            // is not missed.
            DataManager.getInstance().addObserver(this);
            doSocialSearch(getArguments().getString("TargetID"));
            ll_search.setVisibility(View.GONE);
        }
        // Stays hidden until a result arrives; setUserProfile makes it visible again.
        btn_addFriend.setVisibility(View.GONE);
        setListen();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // After returning from the back stack, the views are inflated anew while socialSearchRes
        // survives, so the profile is drawn again from the stored answer.
        if (socialSearchRes != null) {
            setUserProfile();
        }
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.user_search));
        mActivity.setBack(true);
        // The QR code button is offered only for manual searches, not when a TargetID is given.
        if(getArguments().getString("TargetID") == null) {
            mActivity.setButton(2, R.drawable.ic_profile_qrcode).setOnClickListener(view -> {
                mActivity.switchTo(new QrCodeAndReaderFragment(), null);
            });
        }
    }

    private void findView() {
        ll_search = v.findViewById(R.id.ll_search);
        ed_information = v.findViewById(R.id.ed_information);
        img_search = v.findViewById(R.id.img_search);
        civ_user = v.findViewById(R.id.civ_user);
        tv_name = v.findViewById(R.id.tv_name);
        btn_addFriend = v.findViewById(R.id.btn_addFriend);
    }

    private void setListen() {
        civ_user.setOnClickListener(view -> {
            // Tapping the avatar does nothing until a result is stored.
            if (socialSearchRes != null) {
                switchToPersonalInfoFragment(socialSearchRes.results[0].userID);
            }
        });
        ed_information.setOnEditorActionListener((view, i, keyEvent) -> {
            if (i==EditorInfo.IME_ACTION_SEARCH) {
                img_search.performClick();
            }
            // Returning false leaves the editor action to its default handling after the search is
            // triggered.
            return false;
        });
        img_search.setOnClickListener(view -> {
            // An empty keyword sends nothing and shows no loading dialog, but the keyboard is
            // still hidden.
            if (! ed_information.getText().toString().equals("")) {
                doSocialSearch(ed_information.getText().toString());
                DialogManager.getInstance().showLoading(mActivity);
            }
            mActivity.hideKeyboard();
        });


        // friendStatus: 0/4 not friends, 1 friends, 2/3 pending invitation
        btn_addFriend.setOnClickListener(view -> {
            if (socialSearchRes.results[0].friendStatus == 0
                    || socialSearchRes.results[0].friendStatus == 4) {
                doAddFriend();
                // The loading dialog opened here and in the other branches is closed in update
                // when the matching response arrives.
                DialogManager.getInstance().showLoading(mActivity);
            } else if (socialSearchRes.results[0].friendStatus == 1) {
                Bundle bundle = new Bundle();
                bundle.putString("cpRoomID", socialSearchRes.results[0].chatRoomID);
                bundle.putString("lastReadHash", socialSearchRes.results[0].readMsgHash);
                mActivity.switchTo(new ChatRoomFragment(), bundle);
            } else if (socialSearchRes.results[0].friendStatus == 2
                    || socialSearchRes.results[0].friendStatus == 3) {
                doCancelFriend();
                DialogManager.getInstance().showLoading(mActivity);
            }
        });
    }

    private void setUserProfile() {
        tv_name.setText(socialSearchRes.results[0].userName);
        AsyncImageLoader.loadImage(civ_user, socialSearchRes.results[0].userPhoto);
        civ_user.setVisibility(View.VISIBLE);
        // A friendStatus outside 0 to 4 leaves the button as it was, which is hidden on a freshly
        // created view.
        if (socialSearchRes.results[0].friendStatus == 0
                || socialSearchRes.results[0].friendStatus == 4) {
            btn_addFriend.setText(R.string.friend_add);
            btn_addFriend.setVisibility(View.VISIBLE);
        } else if (socialSearchRes.results[0].friendStatus == 1) {
            btn_addFriend.setText(R.string.chat);
            btn_addFriend.setVisibility(View.VISIBLE);
        } else if (socialSearchRes.results[0].friendStatus == 2
                || socialSearchRes.results[0].friendStatus == 3) {
            btn_addFriend.setText(getString(R.string.invite_cancel));
            btn_addFriend.setVisibility(View.VISIBLE);
        }
    }

    private void switchToPersonalInfoFragment(String visitedID){
        Bundle bundle = new Bundle();
        bundle.putString("visitedID", visitedID);
        PersonalInfoFragment fragment = new PersonalInfoFragment();
        fragment.setArguments(bundle);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        // The new fragment replaces the container's content and is tagged with the visited user
        // ID. Adding it to the back stack lets back return here, and commitAllowingStateLoss still
        // commits if state has already been saved.
        transaction.replace(R.id.simple_fragment, fragment, bundle.getString("visitedID"));
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commitAllowingStateLoss();
    }

    private void doSocialSearch(String info) {
        SocialSearchReq socialSearchReq = new SocialSearchReq();
        socialSearchReq.keyword = info;
        // No result is returned here; the answer reaches update as a SocialSearchRes.
        DataManager.getInstance().updateSocialSearchData(socialSearchReq);    //callAPI
    }

    private void doAddFriend() {
        AddFriendReq addFriendReq = new AddFriendReq();
        // Targets the displayed user, results[0]; doCancelFriend does the same.
        addFriendReq.targetID = socialSearchRes.results[0].userID;
        DataManager.getInstance().updateAddFriendData(addFriendReq);    //callAPI
    }

    private void doCancelFriend() {
        CancelFriendReq cancelFriendReq = new CancelFriendReq();
        cancelFriendReq.targetID = socialSearchRes.results[0].userID;
        DataManager.getInstance().updateCancelFriendData(cancelFriendReq);    //callAPI
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof SocialSearchRes) {
            // This local shadows the field; the field is assigned only when status is 0.
            SocialSearchRes socialSearchRes = (SocialSearchRes) arg;

            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                // A nonzero status only closes the loading dialog and keeps whatever was shown
                // before.
                if (socialSearchRes.status == 0) {
                    this.socialSearchRes = socialSearchRes;
                    if (socialSearchRes.results.length > 0) {
                        setUserProfile();
                    }
                    else {
                        // With zero results the stored answer is dropped, so avatar taps do
                        // nothing, and the card is reset to the default picture with no name and
                        // no button.
                        DialogManager.getInstance().showMessage(mActivity, getString(R.string.no_results), false);
                        this.socialSearchRes = null;
                        civ_user.setImageDrawable(getResources().getDrawable(R.drawable.ic_personal));
                        civ_user.setVisibility(View.VISIBLE);
                        tv_name.setText("");
                        btn_addFriend.setVisibility(View.GONE);
                    }
                }
            });
        }
        else if (arg instanceof AddFriendRes) {
            AddFriendRes addFriendRes = (AddFriendRes) arg;

            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                if (addFriendRes.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.join_success), Toast.LENGTH_SHORT).show();
                    // After a successful request the whole hosting activity is closed, not just
                    // this fragment.
                    mActivity.finish();
                }
                else {
                    Toast.makeText(mActivity, getString(R.string.join_fail), Toast.LENGTH_SHORT).show();
                }
            });
        }
        else if (arg instanceof CancelFriendRes) {
            CancelFriendRes cancelFriendRes = (CancelFriendRes) arg;

            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();

                if (cancelFriendRes.status == 0) {
                    if (socialSearchRes != null && socialSearchRes.results.length > 0) {
                        // The stored state is set back to 0 so the next tap sends an add request,
                        // matching the Add Friend text set below.
                        socialSearchRes.results[0].friendStatus = 0;
                    }
                    btn_addFriend.setText(R.string.friend_add);
                    btn_addFriend.setVisibility(View.VISIBLE);
                }
                else {
                    // On failure only the first error message is shown.
                    Toast.makeText(mActivity, cancelFriendRes.errMsgs[0], Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the keyboard when leaving so it does not stay open over the next screen.
        mActivity.hideKeyboard();
    }
}
