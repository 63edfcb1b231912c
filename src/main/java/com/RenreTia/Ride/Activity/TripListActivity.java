/*
 * Shows the user's trips in a pull-to-refresh XListView and pages them from DataManager, using the
 * ID of the last loaded trip as a cursor. doTripList sends the request, and update receives
 * TripListRes and TripDeleteRes through the observer callback and applies them on the UI thread.
 * mSkip holds the cursor: when it is null or empty, the response replaces the list; otherwise 16
 * results are requested and the first one returned is dropped before the rest are appended.
 * Clicking a row opens TripMapActivity with the trip's details, and a long press lets the trip's
 * host delete it.
 */
package com.RenreTia.Ride.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.RenreTia.Ride.Adapter.FirendCue.TripListAdapter;
import com.RenreTia.Ride.DataType.FriendCue.TripDelete.TripDeleteReq;
import com.RenreTia.Ride.DataType.FriendCue.TripDelete.TripDeleteRes;
import com.RenreTia.Ride.DataType.FriendCue.TripList.TripListReq;
import com.RenreTia.Ride.DataType.FriendCue.TripList.TripListRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.listView.XListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

public class TripListActivity extends BaseActivity implements Observer, XListView.IXListViewListener {
    private TextView tv_create;
    private XListView lv_trip;

    private TripListAdapter tripListAdapter;
    private ArrayList<TripListRes.Result> tripList;

    /**
     * Holds the tripID of the last loaded trip, or null to load the first page.
     */
    private String mSkip = null;
    /**
     * While true, update leaves mSkip alone, so the first response after onStart or after opening
     * a trip does not move the cursor.
     */
    private Boolean isFirstCall = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_list);
        DataManager.getInstance().addObserver(this);
        mSkip = null;
        setActionBar();
        findView();
        initList();
        setListen();
    }

    @Override
    protected void onStart() {
        super.onStart();
        DataManager.getInstance().addObserver(this);
        // Each time the activity becomes visible, the cursor is reset and the first page is
        // requested again.
        mSkip = null;
        isFirstCall = true;
        doTripList();
        DataManager.getInstance().getLocalData(TripListRes.class);
    }

    /**
     * 設置ACTIONBAR
     */
    private void setActionBar() {
        setTitle(getString(R.string.trip_planning));
        setBack(true);
    }

    /**
     * 設置元件
     */
    private void findView() {
        tv_create = (TextView) findViewById(R.id.tv_create);
        lv_trip = (XListView) findViewById(R.id.lv_trip);
    }

    /**
     * 設置監聽
     */
    private void setListen() {
        tv_create.setOnClickListener((View v) -> {
            // Nothing opens when the permission check fails.
            if (!Method.hasLocationPermission(this, v)) {
                return;
            }
            isFirstCall = true;
            Intent intent = new Intent(this, TripMapActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        });

        /**
         * 點選行程
         */
        lv_trip.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            if (!Method.hasLocationPermission(this, view)) {
                return;
            }
            // Position 0 is the list header, so row data sits at position - 1; for example,
            // position 1 reads tripList.get(0).
            if (position <= 0) {
                return;
            }
            isFirstCall = true;
            Bundle bundle = new Bundle();
            bundle.putString("title", tripList.get(position - 1).title);
            bundle.putString("tripID", tripList.get(position - 1).tripID);
            bundle.putSerializable("schedule", tripList.get(position - 1).schedules);
            bundle.putInt("state", tripList.get(position - 1).memberState);
            bundle.putBoolean("editAble", false);
            bundle.putInt("category", 4);
            bundle.putString("lastReadHash", tripList.get(position - 1).readMsgHash);
            changeToTripMapActivity(bundle);
        });

        /**
         * 點選長按
         */
        lv_trip.setOnItemLongClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // As in the click handler, position 0 is the header and trip data is read at position - 1.
            if (position <= 0) {
                return true;
            }
            TripListRes.Result trip = tripList.get(position - 1);

            // Only the trip's host gets the delete menu; for everyone else the long press is still
            // consumed by returning true.
            if (!trip.hostID.equals(DataManager.getInstance().getSP().getUserID())) {
                return true;
            }
            String[] str = new String[]{getString(R.string.delete_trip), getString(R.string.cancel)};
            DialogManager.getInstance().showList(this, str).setOnItemClickListener((
                    AdapterView<?> parent1,
                    View view1,
                    int position1,
                    long id1) -> {
                DialogManager.getInstance().cancelDialog();
                // Item 0 is delete, and item 1 (cancel) only closes the list dialog.
                if (position1 == 0) {
                    DialogManager.getInstance().showMessage(this, getString(R.string.delete_the_trip_msg))
                            .setOnClickListener(view2 -> {
                        DialogManager.getInstance().cancelDialog();
                        // The trip leaves the local list immediately and the adapter is notified;
                        // a failed delete reloads the list from the server.
                        doTripDelete(tripList.get(position - 1).tripID);
                        tripList.remove(position - 1);
                        tripListAdapter.notifyDataSetChanged();
                    });
                }
            });
            return true;
        });
    }

    /**
     * 初始化列表
     */
    private void initList() {
        // Pull-load is turned on and this activity is the listener, so pulls reach onRefresh and
        // onLoadMore.
        lv_trip.setPullLoadEnable(true);
        lv_trip.setXListViewListener(this);
        tripList = new ArrayList<>();
        tripListAdapter = new TripListAdapter(this, tripList);
        lv_trip.setAdapter(tripListAdapter);
    }

    /**
     * 切換TRIP MAP
     *
     * @param bundle 資訊
     */
    private void changeToTripMapActivity(Bundle bundle) {
        Intent intent = new Intent(this, TripMapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 取得行程列表
     */
    private void doTripList() {
        TripListReq getInfo = new TripListReq();
        getInfo.tripID = mSkip;
        // A first page asks for 15 trips; with a cursor, 16 are asked for because update drops the
        // first result. For example, a cursor of "t15" gives limit 16.
        int limit = 15;
        if (mSkip != null && !mSkip.equals("")) {
            limit = 16;
        }
        getInfo.limit = limit;
        DataManager.getInstance().updateTripListData(getInfo);
    }

    /**
     * 刪除行程
     *
     * @param tripID 行程ID
     */
    private void doTripDelete(String tripID) {
        TripDeleteReq getInfo = new TripDeleteReq();
        getInfo.tripID = tripID;
        DataManager.getInstance().updateTripDeleteData(getInfo);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof TripListRes) {
            runOnUiThread(() -> {
                onLoad();
                TripListRes tripListRes = (TripListRes) arg;
                if (tripListRes.status == 0) {
                    // A null or empty cursor means a first page, so the current list is replaced.
                    if (mSkip == null || mSkip.equals("")) {
                        tripList.clear();
                        Collections.addAll(tripList, tripListRes.results);
                    } else {
                        // A response with a single result gives subList(1, 1), which adds nothing.
                        if (tripListRes.results.length > 0) {
                            tripList.addAll(Arrays.asList(tripListRes.results).subList(1, tripListRes.results.length));
                        }
                    }
                    // After the first response, the cursor moves to the last trip in the list.
                    if (tripList.size() > 0) {
                        if (!isFirstCall) {
                            mSkip = tripList.get(tripList.size() - 1).tripID;
                        }
                    }
                    isFirstCall = false;
                    tripListAdapter.notifyDataSetChanged();
                    // The list view is hidden while it holds no trips.
                    lv_trip.setVisibility(tripList.size() > 0 ? View.VISIBLE : View.GONE);
                }
            });

        } else if (arg instanceof TripDeleteRes) {
            TripDeleteRes tripDeleteRes = (TripDeleteRes) arg;
            runOnUiThread(() -> {
                // On success the trip is already gone from the local list, so only the adapter is
                // refreshed; on failure onRefresh reloads the first page.
                if (tripDeleteRes.status == 0) {
                    tripListAdapter.notifyDataSetChanged();
                    Toast.makeText(this, getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
                    onRefresh();
                }
            });

        }
    }

    /**
     * 停止刷新
     */
    private void onLoad() {
        // Guards against a response arriving when lv_trip has not been set up.
        if (lv_trip != null) {
            lv_trip.stopRefresh();
            lv_trip.stopLoadMore();
        }
    }

    @Override
    public void onRefresh() {
        // Clearing the cursor makes the next response replace the list.
        mSkip = null;
        doTripList();
    }

    @Override
    public void onLoadMore() {
        // The cursor is taken again from the current last trip; an empty list resets it to null,
        // so a first page is requested instead.
        if (tripList != null) {
            if (tripList.size() > 0) {
                mSkip = tripList.get(tripList.size() - 1).tripID;
            } else {
                mSkip = null;
            }
        }
        doTripList();
    }
}
