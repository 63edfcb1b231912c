/*
 * Shows nearby parking lots or bike stations, picked by the mode argument, from a JSON response
 * passed in as a string argument. It parses that response with Gson and fills the list with the
 * matching adapter. Taps are handed to the host activity through OnDataPass as the mode plus the
 * tapped position.
 */
package com.RenreTia.Ride.Fragment.Transport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.RenreTia.Ride.Adapter.Transport.BikeListAdapter;
import com.RenreTia.Ride.Adapter.Transport.ParkingListAdapter;
import com.RenreTia.Ride.DataType.StationBike.StationBikeRes;
import com.RenreTia.Ride.DataType.Transport.ParkInfo.ParkInfoRes;
import com.RenreTia.Ride.Fragment.BaseFragment;
import com.RenreTia.Ride.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

public class NearStationListFragment extends BaseFragment {

    private View rootView;

    private ListView listView;
    private OnDataPass dataPasser;

    /**
     * Must be implemented by the host activity; mode is 1 for parking and 2 for bikes, and
     * listPosition indexes the results array of the passed response.
     */
    public interface OnDataPass {
        void onDataPass(int mode, int listPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If the activity does not implement OnDataPass, the cast fails, the exception is
            // swallowed, and dataPasser stays null.
            dataPasser = (OnDataPass) mActivity;
        } catch (Exception e) {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.list_layout, container, false);
        findView();

        return rootView;
    }

    private void findView() {
        listView = rootView.findViewById(R.id.listView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int mode = getArguments().getInt("mode");
        // Mode 1 reads the ParkInfoRes argument and mode 2 the StationBikeRes argument; any other
        // mode leaves the list without an adapter.
        switch (mode){
            case 1:
                ParkInfoRes parkInfoRes = new Gson().fromJson(getArguments().getString("ParkInfoRes"), ParkInfoRes.class);
                ArrayList<ParkInfoRes.Result> parkInfoResList = new ArrayList<>();
                Collections.addAll(parkInfoResList, parkInfoRes.results);
                ParkingListAdapter parkingListAdapter = new ParkingListAdapter(mActivity, parkInfoResList);
                listView.setAdapter(parkingListAdapter);
                listView.setVisibility(View.VISIBLE);
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    dataPasser.onDataPass(1, position);
                });
                break;
            case 2:
                StationBikeRes stationBikeRes = new Gson().fromJson(getArguments().getString("StationBikeRes"), StationBikeRes.class);

                ArrayList<StationBikeRes.Result> stationBikeResList = new ArrayList<>();
                Collections.addAll(stationBikeResList, stationBikeRes.results);
                BikeListAdapter bikeListAdapter = new BikeListAdapter(mActivity, stationBikeResList);
                listView.setAdapter(bikeListAdapter);
                listView.setVisibility(View.VISIBLE);
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    dataPasser.onDataPass(2, position);
                });
                break;
        }
    }
}
