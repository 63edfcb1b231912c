/*
 * Shows the user's saved places as a list, nearest first from the point given in the "lat" and
 * "lng" arguments, filtered by the category picked in the bottom navigation bar. onActivityCreated
 * asks DataManager to refresh the saved list. The reply arrives in update as a CueSaveListRes, and
 * on the UI thread it replaces saveList, computes each entry's distance, sorts by it and rebuilds
 * saveCategoryList, the list the adapter shows. Tapping a row hands that place's fields to the
 * host activity through OnDataPass.
 */
package com.RenreTia.Ride.Fragment.FriendCue;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.RenreTia.Ride.Adapter.FirendCue.CueSaveListAdapter;
import com.RenreTia.Ride.DataType.FriendCue.CueSaveList.CueSaveListRes;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;

public class CueSaveListFragment extends ObserverFragment {

    private View v;
    /**
     * saveList holds the whole reply sorted by distance, while saveCategoryList is the filtered
     * list and is the same instance the adapter was built with, so it is cleared and refilled in
     * place rather than reassigned.
     */
    private ArrayList<CueSaveListRes.Result> saveList, saveCategoryList;
    private CueSaveListAdapter cueSaveListAdapter;
    // 0 = all, 1 = view point, 2 = restaurant, 3 = activity, 4 = traffic
    private int category = 0;

    private BottomNavigationView bnv_category;
    private TextView tv_noRecord;
    private ListView cueSave_list;

    private OnDataPass dataPasser;

    /**
     * Implemented by the host activity to receive the fields of the place the user taps.
     */
    public interface OnDataPass {
        void onDataPass(String address, LatLng location, String placeID, String name, double rating, int reviewNumber);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If the host activity does not implement OnDataPass, the cast exception is swallowed
            // and dataPasser stays null.
            dataPasser = (CueSaveListFragment.OnDataPass) mActivity;
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_cue_save_list, container, false);

        // findView has to run before initList and setListen, because both use the views it looks
        // up.
        setActionBar();
        findView();
        initList();
        setListen();
        // Passing null turns off icon tinting, so the menu icons show in their own drawable
        // colors.
        bnv_category.setItemIconTintList(null);
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.list_favorites));
        mActivity.setBack(true);
    }

    private void findView() {
        bnv_category = v.findViewById(R.id.bnv_category);
        tv_noRecord = v.findViewById(R.id.tv_noRecord);
        cueSave_list = v.findViewById(R.id.cueSave_list);
    }

    private void initList() {
        saveList = new ArrayList<>();
        saveCategoryList = new ArrayList<>();

        cueSaveListAdapter = new CueSaveListAdapter(mActivity, saveCategoryList);
        cueSave_list.setAdapter(cueSaveListAdapter);
        cueSave_list.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes saveCategoryList, the filtered list on screen, not saveList;
            // latlng[0] is used as latitude, latlng[1] as longitude, and only the first place ID
            // is passed.
            dataPasser.onDataPass(saveCategoryList.get(position).location.address,
                    new LatLng(saveCategoryList.get(position).location.latlng[0], saveCategoryList.get(position).location.latlng[1]),
                    saveCategoryList.get(position).location.placeID[0],
                    saveCategoryList.get(position).location.name,
                    saveCategoryList.get(position).rating,
                    saveCategoryList.get(position).reviewsNumber);
        });
    }

    private void setListen() {
        // Maps each menu item to its category code and rebuilds the shown list; an unmatched item
        // id keeps the previous category, and returning true lets the item show as selected.
        bnv_category.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.navigation_all:
                    category = 0;
                    break;
                case R.id.navigation_viewPoint:
                    category = 1;
                    break;
                case R.id.navigation_restaurant:
                    category = 2;
                    break;
                case R.id.navigation_activity:
                    category = 3;
                    break;
                case R.id.navigation_traffic:
                    category = 4;
                    break;
            }
            setSaveCategoryList();
            return true;
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only starts the refresh; the list stays empty until update receives the reply.
        doCueSaveList();
    }

    /**
     * Category 0 copies every entry, any other code keeps the entries whose category matches, in
     * the existing distance order; for saved categories [2, 1, 2] and category 2, the first and
     * third entries remain. It then toggles the empty message and scrolls back to the top.
     */
    private void setSaveCategoryList() {
        saveCategoryList.clear();

        if (category == 0)
            saveCategoryList.addAll(saveList);
        else {
            for (int i = 0; i < saveList.size(); i++) {
                if (category == saveList.get(i).category)
                    saveCategoryList.add(saveList.get(i));
            }
        }

        tv_noRecord.setVisibility(saveCategoryList.size() > 0 ? View.GONE : View.VISIBLE);
        cueSaveListAdapter.notifyDataSetChanged();
        cueSave_list.setSelection(0);
    }

    private void doCueSaveList() {
        DataManager.getInstance().updateCueSaveListData();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof CueSaveListRes) {
            CueSaveListRes cueSaveListRes = (CueSaveListRes) arg;

            // Only status 0 is applied; any other status leaves the current list untouched.
            if (cueSaveListRes.status == 0)
                mActivity.runOnUiThread(() -> {
                    // Runs on the UI thread because saveList and the adapter's list are touched by
                    // the view. Each response holds the whole saved list, so it replaces the last.
                    saveList.clear();
                    Collections.addAll(saveList, cueSaveListRes.results);

                    // distanceBetween writes the distance in meters into results[0], so one array
                    // is reused for every entry.
                    float[] results = new float[1];
                    for (int i = 0; i < saveList.size(); i++) {
                        // Measured from the fragment's "lat" and "lng" arguments; Bundle.getDouble
                        // reads a missing key as 0.0.
                        Location.distanceBetween(getArguments().getDouble("lat"), getArguments().getDouble("lng"),
                                saveList.get(i).location.latlng[0], saveList.get(i).location.latlng[1], results);

                        saveList.get(i).distance = results[0];
                    }

                    // Ascending order puts the nearest place first, and setSaveCategoryList keeps
                    // that order when filtering.
                    Collections.sort(saveList, new distanceComparator());
                    // Rebuilds the shown list from the sorted list for the selected category.
                    setSaveCategoryList();

                    cueSaveListAdapter.notifyDataSetChanged();
                    tv_noRecord.setVisibility(saveCategoryList.size() > 0 ? View.GONE : View.VISIBLE);
                });
        }
    }

    private class distanceComparator implements Comparator<CueSaveListRes.Result> {
        @Override
        public int compare(CueSaveListRes.Result p1, CueSaveListRes.Result p2) {
            // Float.compare sorts ascending, e.g. 120.5 m comes before 800.0 m.
            return Float.compare(p1.distance, p2.distance);
        }
    }
}
