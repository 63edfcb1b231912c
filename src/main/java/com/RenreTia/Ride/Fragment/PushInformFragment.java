/*
 * Shows the signed-in user's notifications in a pull-to-refresh list and turns a tap into
 * navigation chosen by the entry's numeric mode: chat, order, friend cue, profile, trip or pocket.
 * Each action sends a request through DataManager, and the answer comes back later through
 * update(), which switches on the response type and posts UI work to the main thread. The static
 * notifyList is the adapter's data and outlives this fragment's views. mSkip picks between
 * replacing and appending a page. isNotify, isTrip and isPocket record that this fragment is
 * waiting on a particular answer.
 */
package com.RenreTia.Ride.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.PocketMapActivity;
import com.RenreTia.Ride.Activity.TripMapActivity;
import com.RenreTia.Ride.Adapter.ListPushInformAdapter;
import com.RenreTia.Ride.DataType.AddFriend.AddFriendReq;
import com.RenreTia.Ride.DataType.AddFriend.AddFriendRes;
import com.RenreTia.Ride.DataType.CancelFriend.CancelFriendReq;
import com.RenreTia.Ride.DataType.CancelFriend.CancelFriendRes;
import com.RenreTia.Ride.DataType.FriendCue.PocketList.PocketListReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketList.PocketListRes;
import com.RenreTia.Ride.DataType.FriendCue.TripList.TripListReq;
import com.RenreTia.Ride.DataType.FriendCue.TripList.TripListRes;
import com.RenreTia.Ride.DataType.GetNotifycationInfo.Result_client;
import com.RenreTia.Ride.DataType.GetNotifycationInfo.UserNotifyListReq;
import com.RenreTia.Ride.DataType.GetNotifycationInfo.UserNotifyListRes;
import com.RenreTia.Ride.DataType.NewNotifyMessage.NewNotifyMessageRes;
import com.RenreTia.Ride.DataType.UserNotifyRead.UserNotifyReadReq;
import com.RenreTia.Ride.DataType.UserNotifyRead.UserNotifyReadRes;
import com.RenreTia.Ride.Manager.ControlBarManager;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.listView.XListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

public class PushInformFragment extends ObserverFragment implements XListView.IXListViewListener {

    private View v;
    private XListView listView;
    private ListPushInformAdapter myArrayAdapter;
    /**
     * Static, so one list is shared by every instance and kept across view recreation; the adapter
     * holds this same reference, so each change here must be followed by notifyDataSetChanged.
     */
    private static ArrayList<Result_client> notifyList = new ArrayList<>();
    /**
     * Offset of the next page. At 0 the list response replaces notifyList; any other value makes
     * it append.
     */
    private int mSkip = 0;
    /**
     * User id from the last add or cancel friend tap, kept so the response handler can find the
     * same rows again to revert them.
     */
    private String targetID = null;

    /**
     * Set when a new-notification push arrives, so the reload it starts keeps at least the current
     * row count; cleared by the next list response.
     */
    private boolean isNotify = false;
    /**
     * isTrip and isPocket are set just before a tap sends its request, so update() opens a map
     * only for answers this fragment asked for.
     */
    private boolean isTrip = false;
    private boolean isPocket = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.xlistview, container, false);
        listView = v.findViewById(android.R.id.list);
        // Enables the load-more footer, whose trigger calls onLoadMore.
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        ListCreate();

        // When logged out, rows left in the static list from an earlier session are dropped before
        // the view is shown.
        if (!DataManager.getInstance().getSP().getIsLogin()) {
            notifyList.clear();
            myArrayAdapter.notifyDataSetChanged();
        }

        return v;
    }

    public void ListCreate() {
        myArrayAdapter = new ListPushInformAdapter(mActivity, notifyList);
        listView.setAdapter(myArrayAdapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            try {
                // List positions are shifted by one against notifyList; a tap whose shifted index
                // falls outside the list throws and is ignored by the catch below.
                int mode = notifyList.get(position - 1).mode;

                // Set read
                Result_client result = notifyList.get(position - 1);
                result.isRead = true;
                notifyList.set(position - 1, result);
                // The row is marked read locally first so the adapter shows it at once; the
                // server's UserNotifyReadRes then triggers a reload and an unread-count update.
                doUserNotifyRead(notifyList.get(position - 1).notifyID, false);

                Bundle bundle = new Bundle();

                // Modes 2101 and 2102 open a single chat room and 2103 a group room, both keyed by
                // content._id.
                if(mode >= 2101 && mode <= 2103) {
                    bundle.putString("cpRoomID", notifyList.get(position - 1).content._id);
                    if(mode != 2103) {
                        changeToChatRoomViewFragment(bundle);
                    } else {
                        changeToChatRoomGroupViewFragment(bundle);
                    }
                } else if(mode == 2105) {
                    changeToCallCarSaveFragment();
                } else if(mode == 2201 || mode == 2202) {
                    showPersonalInfoPage(notifyList.get(position - 1).userID);
                } else if(mode >= 2203 && mode <= 2205) {
                    changeToFriendCueSubFragment(notifyList.get(position - 1).content._id);
                } else if(mode == 2206) {
                    // -- Trip
                    isTrip = true;
                    // The trip map opens only after update() receives the TripListRes with isTrip
                    // still set.
                    doTripList(notifyList.get(position - 1).content._id);
                } else if(mode == 2207) {
                    // -- Pocket
                    isPocket = true;
                    doPocketList(notifyList.get(position - 1).content._id);
                } else if(mode >= 2301 && mode <= 2320) {
                    // 2304 and 2305 always open the hitchhike detail; 2311 and 2315 do so only
                    // when content.type is 100. For example, 2311 with type 100 goes to hitchhike
                    // detail, and 2311 with any other type falls through to the plain order
                    // detail, as do the remaining 2301–2320 modes.
                    if (mode == 2304 || mode == 2305 ||
                            ((mode == 2311 || mode == 2315) && notifyList.get(position-1).content.type == 100)) {
                        changeToOrderHitchhikeDetailFragment(notifyList.get(position - 1).content._id);
                    } else {
                        changeToOrderDetailFragment(notifyList.get(position - 1).content._id);
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
        });

        // Optimistic update: every mode-2201 row for the same target has friendStatus cleared
        // before the request is sent. If the answer has a non-zero status, update() sets those
        // rows back to true.
        myArrayAdapter.setAdapterListener((position, isAdd) -> {
            targetID = notifyList.get(position).content._id;
            for (int i = 0 ; i < notifyList.size() ; i++) {
                if (notifyList.get(i).mode == 2201
                        && notifyList.get(i).content._id.equals(targetID)) {
                    notifyList.get(i).content.friendStatus = false;
                }
            }
            myArrayAdapter.notifyDataSetChanged();
            if (isAdd) {
                doAddFriend();
            } else {
                doCancelFriend();
            }
        });

    }

    /**
     * Profile pages open in BNContentActivity, which picks the fragment from the FragmentType
     * entry of the "Bundle" extra; the other changeTo helpers use the same pattern.
     */
    private void showPersonalInfoPage(String visitedID) {
        Bundle bundle = new Bundle();
        bundle.putString("visitedID", visitedID);
        bundle.putSerializable("FragmentType", BNFragmentEnum.PersonalInfoFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Start from the top so the first response replaces any rows kept in the static list.
        mSkip = 0;
        DataManager.getInstance().getLocalData(UserNotifyListRes.class);
        if (DataManager.getInstance().getSP().getIsLogin()) {
            doUserNotifyList(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mSkip = 0;
    }

    /**
     * Launched from BNActivity.getActivity() rather than mActivity, because it is reached from the
     * host's action-bar button.
     */
    private void changeToLoginFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);
        BNActivity.getActivity().startActivity(new Intent(BNActivity.getActivity(), BNContentActivity.class).putExtra("Bundle", bundle));
    }

    private void changeToChatRoomViewFragment(Bundle bundle) {
        bundle.putSerializable("FragmentType", BNFragmentEnum.ChatRoomFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    private void changeToChatRoomGroupViewFragment(Bundle bundle) {
        bundle.putSerializable("FragmentType", BNFragmentEnum.ChatRoomGroupFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    private void changeToFriendCueSubFragment(String cueID) {
        Bundle bundle = new Bundle();
        bundle.putString("cueID", cueID);
        bundle.putSerializable("FragmentType", BNFragmentEnum.FriendCueSubFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    private void changeToOrderDetailFragment(String orderID) {
        Bundle bundle = new Bundle();
        bundle.putString("orderID", orderID);
        bundle.putSerializable("FragmentType", BNFragmentEnum.OrderDetailFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    private void changeToCallCarSaveFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.CallCarSaveFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    private void changeToOrderHitchhikeDetailFragment(String orderID) {
        Bundle bundle = new Bundle();
        bundle.putString("orderID", orderID);
        bundle.putSerializable("FragmentType", BNFragmentEnum.OrderHitchhikeDetailFragment);
        startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    /**
     * Reads only results[0]; update() calls this only after checking that results is non-empty.
     * editAble false opens the map read-only.
     */
    private void changeToTripMapActivity(TripListRes res) {
        Bundle bundle = new Bundle();
        bundle.putString("title", res.results[0].title);
        bundle.putString("tripID", res.results[0].tripID);
        bundle.putSerializable("schedule", res.results[0].schedules);
        bundle.putInt("state", res.results[0].memberState);
        bundle.putBoolean("editAble", false);
        bundle.putInt("category", 4);
        bundle.putString("lastReadHash", res.results[0].readMsgHash);
        Intent intent = new Intent(mActivity, TripMapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void changeToPocketMapActivity(PocketListRes res) {
        Bundle bundle = new Bundle();
        bundle.putString("title", res.results[0].title);
        bundle.putString("pocketID", res.results[0].pocketID);
        bundle.putSerializable("places", res.results[0].places);
        bundle.putInt("state", res.results[0].memberState);
        bundle.putBoolean("isShare", res.results[0].share);
        bundle.putBoolean("editAble", false);
        bundle.putInt("category", 4);
        Intent intent = new Intent(mActivity, PocketMapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void doUserNotifyList(boolean isPTR) {
        UserNotifyListReq req = new UserNotifyListReq();
        // Page size is 25 rows.
        req.limit = 25;
        req.skip = mSkip;
        // On a reload from the top that is not a pull-to-refresh, or after a push, the limit
        // widens to the current row count so the list does not shrink to one page. Example: 60
        // rows shown and the tab reselected gives limit max(25, 60) = 60. A pull-to-refresh with
        // 60 rows keeps limit 25, so the list drops back to 25 rows.
        if (mSkip == 0 && ((notifyList.size() >= req.limit && !isPTR) ||
                isNotify)) {
            req.limit = Math.max(req.limit, notifyList.size());
        }
        DataManager.getInstance().updateUserNotifyListData(req);
    }

    /**
     * With isReadAll true, the first row's id is sent together with readAll; with false, only that
     * one notification is marked.
     */
    private void doUserNotifyRead(String notifyID, boolean isReadAll) {
        UserNotifyReadReq req = new UserNotifyReadReq();
        req.notifyID = notifyID;
        req.readAll = isReadAll;
        DataManager.getInstance().updateUserNotifyReadData(req);
    }

    private void doUserNotifyUnReadNum() {
        DataManager.getInstance().updateUserNotifyUnReadNumData();
    }

    private void doTripList(String tripID) {
        TripListReq req = new TripListReq();
        req.tripID = tripID;
        // A limit of 1 is enough because only results[0] is used to open the map.
        req.limit = 1;
        DataManager.getInstance().updateTripListData(req);
    }

    private void doPocketList(String pocketID) {
        PocketListReq req = new PocketListReq();
        req.pocketID = pocketID;
        req.limit = 1;
        DataManager.getInstance().updatePocketListData(req);
    }

    private void doAddFriend() {
        AddFriendReq req = new AddFriendReq();
        req.targetID = targetID;
        DataManager.getInstance().updateAddFriendData(req);
    }

    private void doCancelFriend() {
        CancelFriendReq req = new CancelFriendReq();
        req.targetID = targetID;
        DataManager.getInstance().updateCancelFriendData(req);
    }

    @Override
    public void update(Observable observable, Object obj) {
        // -- Notify
        if(obj instanceof UserNotifyReadRes) {
            // Any read acknowledgement reloads the first page and then asks for a fresh unread
            // count.
            mActivity.runOnUiThread(() -> onRefresh());
            doUserNotifyUnReadNum();
        } else if(obj instanceof UserNotifyListRes) {
            mActivity.runOnUiThread(() -> {
                UserNotifyListRes res = (UserNotifyListRes) obj;
                if (res.status == 0) {
                    if (DataManager.getInstance().getSP().getIsLogin()) {
                        if (mSkip == 0) {
                            notifyList.clear();
                        }
                        if (isNotify) {
                            isNotify = false;
                        }
                        // Appends the returned page after any kept rows. With mSkip 0 the list was
                        // just cleared, so this is a full replacement.
                        Collections.addAll(notifyList, res.result);
                        myArrayAdapter.notifyDataSetChanged();

                        // An empty result hides the list view entirely.
                        if (notifyList.size() == 0) {
                            listView.setVisibility(View.GONE);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (res.status == 2) { // AccessKey expiration
                    if (!DialogManager.getInstance().isShow()) {
                        DialogManager.getInstance()
                                .showMessage(mActivity, getString(R.string.accesskey_expired_msg), false)
                                .setOnClickListener(view -> {
                                    DialogManager.getInstance().cancelDialog();
                                    if (!DataManager.getInstance().updateLogoutData()) {
                                        Toast.makeText(mActivity, getString(R.string.logout_fail_msg),
                                                Toast.LENGTH_SHORT).show();
                                    }

                                });
                    }
                }
                // Runs for every list response, including errors, so the refresh and load-more
                // spinners always stop.
                onLoad();
            });
        } else if(obj instanceof NewNotifyMessageRes) {
            // A push resets to the first page and sets isNotify, so doUserNotifyList keeps the
            // current row count.
            mSkip = 0;
            isNotify = true;
            doUserNotifyList(false);
        } else if(obj instanceof TripListRes) {
            if(isTrip) {
                isTrip = false;
                TripListRes res = (TripListRes) obj;
                if(res.status == 0) {
                    mActivity.runOnUiThread(() -> {
                        if(res.results.length > 0) {
                            changeToTripMapActivity(res);
                        } else {
                            Toast.makeText(mActivity, getString(R.string.trip_can_not_find), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } else if(obj instanceof PocketListRes) {
            if(isPocket) {
                isPocket = false;
                PocketListRes res = (PocketListRes) obj;
                if(res.status == 0) {
                    mActivity.runOnUiThread(() -> {
                        if(res.results.length > 0) {
                            changeToPocketMapActivity(res);
                        } else {
                            Toast.makeText(mActivity, getString(R.string.pocket_can_not_find), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } else if (obj instanceof AddFriendRes) {
            AddFriendRes res = (AddFriendRes) obj;
            mActivity.runOnUiThread(() -> {
                if(res.status == 0) {
                    Toast.makeText(mActivity, getResources().getString(R.string.join_success), Toast.LENGTH_SHORT).show();
                } else {
                    // Failure reverts the optimistic change by setting friendStatus back to true
                    // on every matching mode-2201 row.
                    for (int i = 0 ; i < notifyList.size() ; i++) {
                        if (notifyList.get(i).mode == 2201
                                && notifyList.get(i).content._id.equals(targetID)) {
                            notifyList.get(i).content.friendStatus = true;
                        }
                    }
                    myArrayAdapter.notifyDataSetChanged();
                    Toast.makeText(mActivity, getResources().getString(R.string.join_fail), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (obj instanceof CancelFriendRes) {
            CancelFriendRes res = (CancelFriendRes) obj;
            mActivity.runOnUiThread(() -> {
                if(res.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.invite_cancel), Toast.LENGTH_SHORT).show();
                } else {
                    for (int i = 0 ; i < notifyList.size() ; i++) {
                        if (notifyList.get(i).mode == 2201
                                && notifyList.get(i).content._id.equals(targetID)) {
                            notifyList.get(i).content.friendStatus = true;
                        }
                    }
                    myArrayAdapter.notifyDataSetChanged();
                    // The failure toast appends the numeric status to the error text.
                    Toast.makeText(mActivity, getString(R.string.error_code) + res.status, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always reloads from the top with isPTR true, so the limit stays at 25
        // unless a push is pending.
        mSkip = 0;
        doUserNotifyList(true);
    }

    @Override
    public void onLoadMore() {
        if (notifyList != null) {
            // The next page starts after the rows already shown; for example, 25 rows give skip
            // 25.
            mSkip = notifyList.size();
        }
        doUserNotifyList(false);
    }

    /**
     * Does nothing before the view exists or while the list is empty.
     */
    public void reNew() {
        if (notifyList != null && listView != null) {
            if (notifyList.size() != 0) {
                listView.smoothScrollBy(30, 100); // 重要，把他捲動到頂部
                listView.smoothScrollToPosition(0);
                if (listView.getFirstVisiblePosition() != 0) { //若現在不位於頂部
                    new Handler().postDelayed(this::onRefresh, 1000); //滾動後再刷新
                } else {
                    onRefresh();
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean menuVisible) {
        super.setUserVisibleHint(menuVisible);

        // Each time this page becomes visible, it resets the title and the "all read" button. A
        // logged-out tap on that button opens login; a logged-in tap marks everything read.
        if (menuVisible) {
            BNActivity activity = BNActivity.getActivity();
            activity.setTitle(activity.getString(R.string.notify));
            activity.setButtonText(1, activity.getString(R.string.all_read)).setOnClickListener(v -> {
                if (!DataManager.getInstance().getSP().getIsLogin()) {
                    changeToLoginFragment();
                } else {
                    if (notifyList != null && notifyList.size() > 0) {
                        doUserNotifyRead(notifyList.get(0).notifyID, true);
                    }
                }
            });
            // Reloads only when the control bar reports tab position 3, and only while logged in.
            if (ControlBarManager.getInstance(activity).getTabposition() == 3) {
                if (DataManager.getInstance().getSP().getIsLogin()) {
                    mSkip = 0;
                    doUserNotifyList(false);
                }
            }
        }
    }
}
