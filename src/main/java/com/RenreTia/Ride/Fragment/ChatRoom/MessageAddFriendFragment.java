/*
 * Shows friend invitations and friend recommendations as two groups of an expandable list, and
 * refreshes them from social-list responses that arrive through the observer `update` callback.
 * Facebook friend ids come from the Graph `/me/friends` call and are stored in DataManager. A
 * social-list request then goes out, with or without those ids and the device's contact phones.
 * When the response arrives, `getListView` refills the header list and sparse array that the
 * adapter shares, and the adapter is notified. `setSwitch` sets up the top bar, and on tab 2 it
 * uses the contacts permission and the `isBack`/`calledFB` flags to choose the request path.
 */
package com.RenreTia.Ride.Fragment.ChatRoom;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Adapter.ListRecommendFriendAdapter;
import com.RenreTia.Ride.DataType.AddFriend.AddFriendRes;
import com.RenreTia.Ride.DataType.CancelFriend.CancelFriendRes;
import com.RenreTia.Ride.DataType.ChatRoom.GetChatList.GetChatListRes;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.DataType.SocialList.GetSocialList;
import com.RenreTia.Ride.DataType.SocialList.SocialListReq;
import com.RenreTia.Ride.DataType.SocialList.SocialListRes;
import com.RenreTia.Ride.DataType.UserIgnore.UserIgnoreRes;
import com.RenreTia.Ride.DataType.UserNotifyUnReadNum.UserNotifyUnReadNumRes;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.ControlBarManager;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.Method;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.json.JSONObject;

public class MessageAddFriendFragment extends ObserverFragment {

    /**
     * Group keys (0 for invites, 1 for recommendations), shared by reference with the adapter;
     * `getListView` clears and refills this list in place, so the adapter sees new contents
     * without being recreated.
     */
    private List<Integer> listHeader = new ArrayList<>();
    /**
     * Rows of each group keyed by the header value, shared with the adapter the same way as
     * `listHeader`.
     */
    private SparseArray<List<GetSocialList>> friendChild = new SparseArray<>();
    private ExpandableListView expandableListView;
    private View rootView;
    private ListRecommendFriendAdapter myArrayAdapter;
    /**
     * Makes both groups expand only on the first build, so later refreshes keep whatever the user
     * collapsed.
     */
    private boolean first = true;
    /**
     * Last social-list response received in `update`; null until one arrives, in which case both
     * groups are built empty.
     */
    private SocialListRes socialListRes;
    /**
     * Set by `showFBCheck` and cleared by `setBack`; while true, `setSwitch` stops before the
     * contacts and Facebook steps on tab 2, so the Facebook login is not launched again.
     */
    private boolean isBack = false;
    /**
     * Once `showFBCheck` has run, later `setSwitch` calls that find the permission granted go
     * straight to `doSocialListHasPermission`.
     */
    private boolean calledFB = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.list_layout, container, false);
        expandableListView = rootView.findViewById(R.id.expandableListView);
        expandableListView.setVisibility(View.VISIBLE);
        // The adapter is attached before the first build so that `expandGroup` in `getListView`
        // finds the two groups.
        ListCreate();
        getListView();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes Facebook friend ids each time the fragment starts; without a current Facebook
        // token this does nothing.
        doMeFriends();
    }

    private void ListCreate() {
        // The adapter keeps the same list and sparse array instances, which is why they are never
        // reassigned.
        myArrayAdapter = new ListRecommendFriendAdapter(listHeader, friendChild);
        expandableListView.setAdapter(myArrayAdapter);
    }

    private void getListView() {
        // Rebuilds from `socialListRes`; for example, a response with 2 invites and 3
        // recommendations gives headers [0, 1], 2 rows under key 0 and 3 under key 1. Both groups
        // are always present, even with no rows.
        listHeader.clear();
        friendChild.clear();

        List<GetSocialList> invites = new ArrayList<>();
        // When logged out or before a response with a list, group 0 stays as an empty list, so the
        // header still shows.
        if (socialListRes != null && socialListRes.list != null && DataManager.getInstance().getSP().getIsLogin()) {
            for (int i = 0; i < socialListRes.list.invite.length; i++) {
                // The mode is written onto the response objects themselves, 1 for invites and 2
                // for recommendations, so the adapter can tell the row kinds apart.
                socialListRes.list.invite[i].mode = 1;
                invites.add(socialListRes.list.invite[i]);
            }
        }
        listHeader.add(0);
        friendChild.put(0, invites);

        List<GetSocialList> recommendations = new ArrayList<>();
        if (socialListRes != null && socialListRes.list != null && DataManager.getInstance().getSP().getIsLogin()) {
            for (int i = 0; i < socialListRes.list.recommend.length; i++) {
                socialListRes.list.recommend[i].mode = 2;
                recommendations.add(socialListRes.list.recommend[i]);

            }
        }
        listHeader.add(1);
        friendChild.put(1, recommendations);

        if (first) {
            first = false;
            expandableListView.expandGroup(0);
            expandableListView.expandGroup(1);
        }

    }

    private void updateNotifyNumber() {
        // Starts a fresh friend fetch and redraws the adapter with the data it already has; the
        // new social list only appears later, when its response reaches `update`.
        doMeFriends();
        if (myArrayAdapter != null)
            myArrayAdapter.notifyDataSetChanged();
    }

    private void changeToSearchPeopleFragment() {
        // Each `changeTo…` method opens BNContentActivity with a bundle whose "FragmentType" entry
        // selects the screen to host.
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.SearchPeopleFragment);
        BNActivity.getActivity().startActivity(new Intent(BNActivity.getActivity(), BNContentActivity.class).putExtra("Bundle", bundle));
    }

    private void changeToUnBlockFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.UnBlockFragment);
        BNActivity.getActivity().startActivity(new Intent(BNActivity.getActivity(), BNContentActivity.class).putExtra("Bundle", bundle));
    }

    private void changeToUnhideFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.UnhideFragment);
        BNActivity.getActivity().startActivity(new Intent(BNActivity.getActivity(), BNContentActivity.class).putExtra("Bundle", bundle));
    }

    private void changeToQrCodeAndReaderFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.QrCodeAndReaderFragment);
        BNActivity.getActivity().startActivity(new Intent(BNActivity.getActivity(), BNContentActivity.class).putExtra("Bundle", bundle));
    }

    private void changeToLoginFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);
        BNActivity.getActivity().startActivity(new Intent(BNActivity.getActivity(), BNContentActivity.class).putExtra("Bundle", bundle));
    }

    private void doSocialList() {
        // Does nothing when logged out; otherwise it sends mode 0 with empty id and phone arrays,
        // and the answer arrives asynchronously as a SocialListRes in `update`.
        if (!DataManager.getInstance().getSP().getIsLogin()) return;
        SocialListReq req = new SocialListReq();
        req.mode = 0;
        req.facebookIDs = new String[0];
        req.phones = new String[0];
        DataManager.getInstance().updateSocialListData(req);
    }

    private void doSocialListHasPermission() {
        // Same request, but with the stored Facebook friend ids and the contact phones read now;
        // the phones are also cached in DataManager before being sent. Reading contacts needs
        // READ_CONTACTS, which both callers have checked on their way here.
        if (!DataManager.getInstance().getSP().getIsLogin()) return;
        SocialListReq req = new SocialListReq();
        req.mode = 0;
        req.facebookIDs = DataManager.getInstance().getFriendList();
        DataManager.setContactPhone(readContactPhones());
        req.phones = DataManager.getContactPhone();
        DataManager.getInstance().updateSocialListData(req);
    }

    /** The phone numbers of the device's contacts. */
    private String[] readContactPhones() {
        List<String> phones = new ArrayList<>();
        // One row per phone entry, so a contact with two numbers adds two strings; duplicates are
        // kept, the cursor is closed by try-with-resources, and a null cursor yields an empty
        // array.
        try (Cursor cursor = mActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            while (cursor != null && cursor.moveToNext())
                phones.add(cursor.getString(0));
        }
        return phones.toArray(new String[0]);
    }

    private void doMeFriends() {
        // Without a Facebook token there is nothing to ask for, so no friend ids are stored and no
        // request follows.
        if (AccessToken.getCurrentAccessToken() == null) return;
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/friends",
                null,
                HttpMethod.GET,
                response -> {
                    if (null != response) {
                        try {
                            // Parses the raw response text and collects the "id" of each element
                            // of "data" in order; for example, three entries give a three-element
                            // id array. Any parse failure is swallowed, leaving the stored friend
                            // list unchanged and sending no social-list request.
                            JSONObject object = new JSONObject(response.getRawResponse());
                            int count = object.getJSONArray("data").length();
                            String[] ids = new String[count];
                            for (int i = 0; i < count; i++) {
                                ids[i] = object.getJSONArray("data").getJSONObject(i).getString("id");
                            }
                            DataManager.getInstance().setFriendList(ids);
                            doSocialList();
                        } catch (Exception ignored) {
                        }
                    }
                }
        ).executeAsync();
    }

    @Override
    public void update(Observable observable, Object o) {
        if (o instanceof AddFriendRes) {
            AddFriendRes res = (AddFriendRes) o;
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                if (res.status == 0) {
                    Toast.makeText(mActivity, getResources().getString(R.string.join_success), Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(mActivity, getResources().getString(R.string.join_fail), Toast.LENGTH_SHORT).show();
                }
                // After an add attempt, success or failure, both the social list and the Facebook
                // friends are fetched again.
                doSocialList();
                doMeFriends();
                myArrayAdapter.notifyDataSetChanged();
            });
        } else if (o instanceof CancelFriendRes) {
            DialogManager.getInstance().cancelLoading();
            doSocialList();
        } else if (o instanceof UserIgnoreRes) {
            DialogManager.getInstance().cancelLoading();
            UserIgnoreRes res = (UserIgnoreRes) o;
            if (res.status == 0) {
                doSocialList();
            } else {
                // Only the first error message of the response is shown.
                mActivity.runOnUiThread(() -> Toast.makeText(mActivity, res.errMsgs[0], Toast.LENGTH_SHORT).show());
            }
        } else if (o instanceof UserNotifyUnReadNumRes) {
            mActivity.runOnUiThread(this::updateNotifyNumber);
        } else if (o instanceof SocialListRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                // The response is stored even when its status is non-zero, but the list is only
                // rebuilt and redrawn on status 0.
                socialListRes = (SocialListRes) o;
                if (socialListRes.status == 0) {
                    getListView();
                    myArrayAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void setSwitch() {
        BNActivity bnActivity = BNActivity.getActivity();
        bnActivity.setTitle(bnActivity.getString(R.string.chat));
        // Each of the three buttons sends a logged-out user to the login screen instead of its own
        // action.
        bnActivity.setButton(0, R.drawable.ic_cue_friend_search).setOnClickListener(v -> {
            if (!DataManager.getInstance().getSP().getIsLogin()) changeToLoginFragment();
            else changeToSearchPeopleFragment();
        });
        bnActivity.setButton(1, R.drawable.ic_profile_qrcode).setOnClickListener(v -> {
            if (!DataManager.getInstance().getSP().getIsLogin()) changeToLoginFragment();
            else changeToQrCodeAndReaderFragment();
        });
        bnActivity.setButton(2, R.drawable.ic_profile_friendsetting).setOnClickListener(v -> {
            if (!DataManager.getInstance().getSP().getIsLogin()) changeToLoginFragment();
            else {
                String[] strings = bnActivity.getResources().getStringArray(R.array.add_friend_option_list);
                // Position 0 opens the unblock screen and position 1 the unhide screen; any other
                // position just closes the dialog.
                DialogManager.getInstance().showList(bnActivity, strings).setOnItemClickListener((parent, view, position, id) -> {
                    DialogManager.getInstance().cancelDialog();
                    if (position == 0) changeToUnBlockFragment();
                    else if (position == 1) changeToUnhideFragment();
                });
            }
        });

        DataManager.getInstance().getLocalData(SocialListRes.class);
        // The contacts and Facebook steps run only while the control bar is on tab position 2.
        if (ControlBarManager.getInstance(bnActivity).getTabposition() == 2) {
            if (isBack) {
                return;
            }
            String[] PERMISSIONS = {
                    android.Manifest.permission.READ_CONTACTS
            };
            if (!Method.hasPermissions(mActivity, PERMISSIONS)) {
                // Without the contacts permission, the list is still requested without phones or
                // ids. A stored contact-list value of -1 brings up the privacy dialog, and any
                // other value shows a toast instead.
                doSocialList();
                if (DataManager.getInstance().getSP().getContactList() == -1) {
                    showPrivacyDialog(PERMISSIONS);
                } else {
                    Toast.makeText(mActivity, getString(R.string.cannot_use_this_function) + "\n" + getString(R.string.open_save_permission2), Toast.LENGTH_SHORT).show();
                }
            } else {
                // With the permission granted, the first pass goes through the Facebook check, and
                // later passes send contacts and friend ids directly.
                if (!calledFB) {
                    showFBCheck();
                } else {
                    doSocialListHasPermission();
                }
            }
        }
    }

    public void showPrivacyDialog(String[] PERMISSIONS) {
        try {
            // The dialog is shown on the UI thread; on a tap, `isAdded` is checked because the
            // fragment may have been detached by then, and a stored value of 1 shows a toast
            // instead of requesting the permission.
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.get_phone_list_authority), true)
                        .setOnClickListener(v -> {
                            DialogManager.getInstance().cancelDialog();
                            if (isAdded()) {
                                if (DataManager.getInstance().getSP().getContactList() == 1) {
                                    Toast.makeText(mActivity, getString(R.string.get_phone_list_authority2), Toast.LENGTH_SHORT).show();
                                } else {
                                    ActivityCompat.requestPermissions(mActivity, PERMISSIONS, Reference.Request_PERMISSION);
                                }
                            }
                        });
            });
        } catch (Exception ignored) {
        }
    }

    private void showFBCheck() {
        // Both flags are set before anything else, so a repeat `setSwitch` neither re-enters this
        // method nor re-launches login, even if login is cancelled or fails.
        calledFB = true;
        isBack = true;
        if (AccessToken.getCurrentAccessToken() != null) {
            DataManager.getInstance().getLocalData(GetChatListRes.class);
            doMeFriends();
        } else {
            // A new CallbackManager is stored on the activity, which must pass its login results
            // to it for the callback below to fire.
            BNActivity.getActivity().callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(BNActivity.getActivity().callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            new GraphRequest(
                                    loginResult.getAccessToken(),
                                    "/me/friends",
                                    null,
                                    HttpMethod.GET,
                                    response -> {
                                        if (null != response) {
                                            try {
                                                // Unlike `doMeFriends`, this uses the SDK's parsed
                                                // JSON, and after storing the ids it sends the
                                                // request with contacts and ids.
                                                JSONObject object = response.getJSONObject();
                                                int count = object.getJSONArray("data").length();
                                                String[] ids = new String[count];
                                                for (int i = 0; i < count; i++) {
                                                    ids[i] = object.getJSONArray("data").getJSONObject(i).getString("id");
                                                }
                                                DataManager.getInstance().setFriendList(ids);
                                                doSocialListHasPermission();
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                            ).executeAsync();
                        }

                        @Override
                        public void onCancel() {
                            // Cancel and error are only logged; the list keeps what it already
                            // shows.
                            Method.logD("FB_login_cancel", "CANCEL");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Method.logD("FB_login_error", error.toString());
                        }
                    });

            // The "user_friends" permission is requested because the `/me/friends` call after
            // login depends on it.
            LoginManager.getInstance().logInWithReadPermissions(BNActivity.getActivity(), Arrays.asList("email", "public_profile", "user_friends"));
        }
    }

    public void setBack() {
        // Clearing the flag lets `setSwitch` run the tab-2 contacts and Facebook steps again.
        isBack = false;
        setSwitch();
    }
}
