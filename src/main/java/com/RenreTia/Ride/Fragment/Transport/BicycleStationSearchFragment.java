/*
 * Shows the nearest bicycle stations to a point and lets the user move that point by searching for
 * a place, then hands a picked station's name and coordinates back to the host activity. On
 * startup it requests bike availability and a station list around the starting coordinates. Typing
 * swaps the station list for place-autocomplete suggestions; choosing one geocodes it and queries
 * stations around the new point. Both replies arrive through update, where stations are filtered
 * by the hide flags, merged with the stored availability data and shown.
 */
package com.RenreTia.Ride.Fragment.Transport;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.RenreTia.Ride.Adapter.Transport.Bike.BikeStationSearchAdapter;
import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.Position;
import com.RenreTia.Ride.DataType.StationBike.StationBikeRes;
import com.RenreTia.Ride.DataType.StationRecord.Line;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordRes;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.GoogleAPI.GecodeGet;
import com.RenreTia.Ride.Tools.GoogleAPI.Places;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Observable;

public class BicycleStationSearchFragment extends ObserverFragment {

    private View v;
    private EditText ed_search;
    private ImageView img_delete;

    private ListView lv_station;
    /**
     * Backing list owned by bikeStationSearchAdapter; it is cleared only when a place is picked,
     * so each station reply appends to it and the adapter is then notified.
     */
    private ArrayList<Line> stationList = new ArrayList<>();
    private BikeStationSearchAdapter bikeStationSearchAdapter;

    private TextView tv_address;
    private ListView lv_place;
    private ArrayAdapter<String> placeAdapter;

    /**
     * Search centre, used both to bias autocomplete and as the station query location; replaced
     * after each successful geocode.
     */
    private double lat, lng;

    private OnDataPass dataPasser;
    /**
     * Most recent availability reply with status 0 and mode 0, or null until one arrives.
     */
    private StationBikeRes stationBikeRes;
    private Boolean isHiddenYoubike1 = false, isHiddenYoubike2 = false;

    public interface OnDataPass {
        void onDataPass(NameType data, LatLng position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the host activity does not implement OnDataPass the cast fails silently and
            // dataPasser stays null.
            dataPasser = (OnDataPass) mActivity;
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_transport_station_search, container, false);

        setActionBar();
        // Views must be looked up before initList and setListen, which use these fields.
        findView();
        initList();
        setListen();

        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.search_bike));
        mActivity.setBack(true);
    }

    private void findView() {
        ed_search = v.findViewById(R.id.ed_search);
        img_delete = v.findViewById(R.id.img_delete);
        tv_address = v.findViewById(R.id.tv_address);
        lv_station = v.findViewById(R.id.lv_station);
        lv_place = v.findViewById(R.id.lv_place);
    }

    private void initList() {
        bikeStationSearchAdapter = new BikeStationSearchAdapter(mActivity, stationList);
        lv_station.setAdapter(bikeStationSearchAdapter);

        placeAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1);
        // Starts with a single no_results entry so the suggestion list is never blank; the place
        // click handler treats that text as non-selectable.
        placeAdapter.add(getString(R.string.no_results));
        lv_place.setAdapter(placeAdapter);
    }

    private void setListen() {

        ed_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Empty text shows the station list and hides the clear button; any other text
                // shows suggestions and sends a new autocomplete request on every change.
                if (ed_search.length() == 0) {
                    lv_station.setVisibility(View.VISIBLE);
                    lv_place.setVisibility(View.GONE);
                    img_delete.setVisibility(View.GONE);
                } else {
                    lv_station.setVisibility(View.GONE);
                    lv_place.setVisibility(View.VISIBLE);
                    img_delete.setVisibility(View.VISIBLE);

                    doPlacesGet(ed_search.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Setting empty text fires the watcher above, which switches back to the station list.
        img_delete.setOnClickListener(v -> ed_search.setText(""));

        lv_station.setOnItemClickListener((parent, view, position, id) -> dataPasser.onDataPass(stationList.get(position).name, new LatLng(stationList.get(position).position.lat, stationList.get(position).position.lng)));

        lv_place.setOnItemClickListener((adapterView, view, i, l) -> {
            // Ignores taps on the no_results placeholder so it is never geocoded.
            if (placeAdapter.getItem(i).equals(getString(R.string.no_results))) return;

            mActivity.hideKeyboard();

            // Clears the search box, which through the watcher brings the station list back into
            // view.
            img_delete.performClick();
            ed_search.clearFocus();

            // Emptied before the new lookup so the coming reply replaces rather than extends the
            // list.
            stationList.clear();
            tv_address.setText(placeAdapter.getItem(i));
            // This loading dialog is closed either in doLocationGet on geocode failure or in
            // update when the station reply arrives.
            DialogManager.getInstance().showLoading(mActivity);
            doLocationGet(placeAdapter.getItem(i));
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            // The defaults apply only when arguments exist but lack a key; with no arguments at
            // all lat and lng stay 0.0 and both hide flags stay false.
            lat = getArguments().getDouble("Lat", 25.032969);
            lng = getArguments().getDouble("Lng", 121.565418);
            isHiddenYoubike1 = getArguments().getBoolean("isHiddenYoubike1");
            isHiddenYoubike2 = getArguments().getBoolean("isHiddenYoubike2");
        }

        // Availability is requested before the station list so that, if it arrives first, update
        // can merge counts into the stations; if it arrives later, the stations already shown lack
        // them.
        DataManager.getInstance().getStationBike();

        DialogManager.getInstance().showLoading(mActivity);
        doStationRecord();
    }

    private void doPlacesGet(String str) {
        Places.autoComplete(str, new LatLng(lat, lng), list -> {
            // Each reply replaces all suggestions; an empty reply restores the placeholder entry.
            placeAdapter.clear();
            if ((list.size() == 0))
                placeAdapter.add(getString(R.string.no_results));
            else
                placeAdapter.addAll(list);
        });
    }

    private void doLocationGet(String str) {
        GecodeGet.get(str, latLng -> {
            // (0, 0) means the geocoding lookup failed
            if ((latLng.latitude == 0.0) && (latLng.longitude == 0.0)) {
                DialogManager.getInstance().cancelLoading();
                Toast.makeText(mActivity, getString(R.string.order_too_frequent), Toast.LENGTH_LONG).show();
            } else {
                // Stores the geocoded point so later autocomplete calls and the station query use
                // it.
                lat = latLng.latitude;
                lng = latLng.longitude;
                doStationRecord();
            }
        });
    }

    private void doStationRecord() {
        StationRecordReq stationRecordReq = new StationRecordReq();
        // update accepts a station reply only when its mode is 1 and limit is 10, matching the
        // values set here.
        stationRecordReq.type = 2;
        stationRecordReq.mode = 1;
        stationRecordReq.limit = 10;
        stationRecordReq.location = new Position();
        stationRecordReq.location.lat = lat;
        stationRecordReq.location.lng = lng;
        stationRecordReq.method = 0;
        DataManager.getInstance().updateStationRecordData(stationRecordReq);
    }

    @Override
    public void update(Observable obj, Object arg) {
        if (arg instanceof StationBikeRes) {
            StationBikeRes callback = (StationBikeRes) arg;
            // Replies with any other status or mode are dropped, leaving the previous data in
            // place.
            if (callback.status == 0 && callback.mode == 0) stationBikeRes = callback;
        } else if (arg instanceof StationRecordRes) {
            StationRecordRes stationRecordObject = (StationRecordRes) arg;
            // List and dialog changes run on the UI thread because observers may be notified from
            // another thread.
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                // A non-zero status only closes the loading dialog; no message is shown and the
                // list is unchanged.
                if (stationRecordObject.status == 0) {
                    if ((stationRecordObject.mode == 1) && (stationRecordObject.limit == 10) && stationRecordObject.results.length > 0) {
                        for (int i = 0; i < stationRecordObject.results.length; i++) {

                            // Both flags are boxed Booleans that default to false and are set
                            // from the arguments when those exist.
                            if ((isHiddenYoubike1 && stationRecordObject.results[i].name.Zh_tw.contains("YouBike1.0")) || (isHiddenYoubike2 && stationRecordObject.results[i].name.Zh_tw.contains("YouBike2.0")))
                                continue;

                            Line station = new Line();
                            station.stationID = stationRecordObject.results[i].stationID;
                            station.name = stationRecordObject.results[i].name;
                            station.address = stationRecordObject.results[i].address;
                            station.position = stationRecordObject.results[i].position;
                            station.distance = stationRecordObject.results[i].distance;
                            station.region = stationRecordObject.results[i].region;

                            // Looks up the station by ID in the availability data; for example, if
                            // results[i] has the same stationID as stationBikeRes.results[3], that
                            // entry's rent and return counts are copied and the search stops.
                            // Without a match, or with no availability data, both counts keep
                            // their defaults.
                            if (stationBikeRes != null)
                                for (int j = 0; j < stationBikeRes.results.length; j++)
                                    if (stationRecordObject.results[i].stationID.equals(stationBikeRes.results[j].stationID)) {
                                        station.availableRent = stationBikeRes.results[j].availableRent;
                                        station.availableReturn = stationBikeRes.results[j].availableReturn;
                                        break;
                                    }

                            stationList.add(station);
                        }
                        // Scrolls back to the top so the nearest stations are visible after a new
                        // search.
                        lv_station.setSelection(0);
                        bikeStationSearchAdapter.notifyDataSetChanged();
                    } else
                        DialogManager.getInstance().showMessage(mActivity, getString(R.string.no_bicycle_station_nearby), false);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the soft keyboard from staying open after the user leaves this screen.
        mActivity.hideKeyboard();
    }
}
