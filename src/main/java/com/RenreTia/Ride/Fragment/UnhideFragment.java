/*
 * Lists hidden friends and unhides them one at a time when the adapter reports a tap. After the
 * views are set up, onActivityCreated asks DataManager for the hide list, and update refills
 * hiddenFriendList from the SocialUserHideListRes on the UI thread. A tap sends a
 * SocialUserUnhideReq for that row. isHide and position hold the pending request, so that its
 * reply removes the right row.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.RenreTia.Ride.Adapter.UnhideFriendAdapter;
import com.RenreTia.Ride.DataType.SocialUserHideList.SocialUserHideListRes;
import com.RenreTia.Ride.DataType.SocialUserUnhide.SocialUserUnhideReq;
import com.RenreTia.Ride.DataType.SocialUserUnhide.SocialUserUnhideRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

public class UnhideFragment extends ObserverFragment {

    private View v;

    private ListView lv_hide;

    private LinearLayout ll_notFound;

    private UnhideFriendAdapter unhideFriendAdapter;

    /**
     * Backing list of the adapter; rows are added from the hide list response and removed after a
     * successful unhide.
     */
    private ArrayList<SocialUserHideListRes.Result> hiddenFriendList = new ArrayList<>();

    /**
     * True while an unhide request is pending; further taps are ignored until the reply resets it.
     */
    private boolean isHide = false;
    /**
     * Index of the row whose unhide is pending; that row is removed from hiddenFriendList when the
     * reply succeeds.
     */
    private int position = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_unhide, container, false);
        setActionBar();
        findView();
        // The adapter and its listener are set up before the list request in onActivityCreated, so
        // the response only has to fill the list.
        initList();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        doSocialUserUnblockList();
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.hide_list));
        mActivity.setBack(true);
    }

    private void findView() {
        lv_hide = v.findViewById(R.id.lv_hide);
        ll_notFound = v.findViewById(R.id.ll_notFound);
    }

    private void initList() {
        unhideFriendAdapter = new UnhideFriendAdapter(mActivity, hiddenFriendList);
        lv_hide.setAdapter(unhideFriendAdapter);
        unhideFriendAdapter.setAdapterListener(position -> {
            // Example: taps on row 2 and then row 4 before any reply send only the request for row
            // 2; row 4 can be tapped again after the reply arrives.
            if (isHide) return;
            this.position = position;
            isHide = true;
            doSocialUserUnhide(position);
        });
    }

    private void doSocialUserUnblockList() {
        // The reply arrives in update as a SocialUserHideListRes.
        DataManager.getInstance().updateSocialUserHideListData();
    }

    private void doSocialUserUnhide(int position) {
        SocialUserUnhideReq data = new SocialUserUnhideReq();
        // Sends the userID of the row at position.
        data.targetID = hiddenFriendList.get(position).userID;
        DataManager.getInstance().updateSocialUserUnhideData(data);
    }

    @Override
    public void update(Observable o, Object data) {
        if (data instanceof SocialUserHideListRes) {
            SocialUserHideListRes result = (SocialUserHideListRes) data;
            // A non-zero status leaves the current list and the not-found view unchanged.
            if (result.status == 0)
                mActivity.runOnUiThread(() -> {
                    hiddenFriendList.clear();
                    Collections.addAll(hiddenFriendList, result.result);
                    unhideFriendAdapter.notifyDataSetChanged();
                    // The not-found layout is shown only when the refreshed list is empty.
                    ll_notFound.setVisibility(hiddenFriendList.size() > 0 ? View.GONE : View.VISIBLE);
                });
        } else if (data instanceof SocialUserUnhideRes) {
            SocialUserUnhideRes result = (SocialUserUnhideRes) data;
            mActivity.runOnUiThread(() -> {
                if (result.status == 0) {
                    isHide = false;
                    // Removes the row by the stored index, then shows the not-found layout if no
                    // rows remain.
                    hiddenFriendList.remove(position);
                    unhideFriendAdapter.notifyDataSetChanged();
                    if (hiddenFriendList.size() < 1)
                        ll_notFound.setVisibility(View.VISIBLE);
                    Toast.makeText(mActivity, getString(R.string.unhide_successfully), Toast.LENGTH_SHORT).show();
                } else {
                    // On failure only the flag is cleared, so the same row can be tapped again.
                    isHide = false;
                    Toast.makeText(mActivity, getString(R.string.unhide_fallaciously), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
