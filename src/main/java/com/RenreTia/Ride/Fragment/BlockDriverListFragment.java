/*
 * Lists the drivers the user has blocked and opens a driver's profile when a row is tapped.
 * onCreateView binds the list view. onActivityCreated attaches an adapter over driver_list and
 * asks DataManager for the block list, and update refills driver_list from each successful
 * TaxiBlockListRes. The adapter and update share driver_list.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.RenreTia.Ride.Adapter.BlockDriverListAdapter;
import com.RenreTia.Ride.DataType.TaxiBlockList.TaxiBlockListRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

public class BlockDriverListFragment extends ObserverFragment {
    /**
     * Owned by this fragment and handed to the adapter by reference, so it is cleared and refilled
     * in place rather than replaced.
     */
    private ArrayList<TaxiBlockListRes.Results> driver_list = new ArrayList<>();
    //ui
    private View v;
    private ListView listView;
    private BlockDriverListAdapter myArrayAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.list_layout, container, false);
        setActionBar();
        listView = v.findViewById(R.id.listView);
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.list_block));
        mActivity.setBack(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListCreate();
        doTaxiBlockList();
    }

    private void ListCreate() {
        myArrayAdapter = new BlockDriverListAdapter(mActivity, driver_list);
        listView.setAdapter(myArrayAdapter);
        // Position i indexes driver_list directly because the adapter is built over that list. The
        // profile receives the driver's userID and a call value of 0.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            Bundle bundle = new Bundle();
            bundle.putString("driverID", driver_list.get(i).userID);
            bundle.putInt("call", 0);
            mActivity.switchTo(new DriverProfileFragment(), bundle);
        });
    }

    private void doTaxiBlockList() {
        DataManager.getInstance().updateTaxiBlockListData();
    }

    @Override
    public void update(Observable observable, Object event) {
        if (event instanceof TaxiBlockListRes) {
            TaxiBlockListRes res = (TaxiBlockListRes) event;
            // A non-zero status leaves the current list untouched.
            if (res.status == 0) {
                // The list is refilled on the main thread, where the list view reads the adapter.
                mActivity.runOnUiThread(() -> {
                    driver_list.clear();
                    Collections.addAll(driver_list, res.results);
                    // An empty result hides the list view instead of showing no rows.
                    if (driver_list.size() == 0) {
                        listView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        myArrayAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
