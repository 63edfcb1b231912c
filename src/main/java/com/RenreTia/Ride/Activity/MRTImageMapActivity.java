/*
 * Shows a zoomable metro map image for one of three cities, chosen with three tabs, and turns a
 * tap on a station view into a launch of StationMapActivity for that station. onCreate registers
 * with DataManager and asks it for local StationMetroRes data. When update receives a successful
 * response, it copies line data onto every station, sorts the stations into per-city lists, and
 * only then attaches the station tap listeners through setMapListen. A tap turns the view's
 * resource entry name into a stationID, looks it up in that city's list and starts
 * StationMapActivity with request code 100. A result with code 100 is kept in fields and handed
 * back to this activity's caller, again with code 100, when the user goes back; cityNo is shared
 * by the tab handlers and setZoomView to pick the layout the zoom gesture binds to.
 */
package com.RenreTia.Ride.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.StationMetro.Station;
import com.RenreTia.Ride.DataType.StationMetro.StationMetroRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.GestureZoomView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so DataManager can push the station response into update; it is registered
 * in onCreate and onResume and removed in onPause.
 */
public class MRTImageMapActivity extends BaseActivity implements Observer {
    /**
     * Tab views for the three cities; their click handlers switch the visible map.
     */
    private FrameLayout taipei, taichung, kaohsiung;
    /**
     * Underline markers shown only under the selected tab.
     */
    private FrameLayout taipei_blue_layout, taichung_blue_layout, kaohsiung_blue_layout;
    /**
     * Map layouts, one per city; each tab handler makes exactly one visible, and setZoomView binds
     * the zoom gesture to that one.
     */
    private ConstraintLayout taipei_layout, taichung_layout, kaohsiung_layout;

    /**
     * Selected city: 0 for Taipei, 1 for Taichung and 2 for Kaohsiung, matching the tab handlers
     * and the layout choice in setZoomView; starts at 0 and may be replaced by the city extra.
     */
    private Integer cityNo = 0;

    /**
     * Per-city station lists, rebuilt on each successful update and null until then, which is why
     * the station listeners are attached only after the lists exist.
     */
    private ArrayList<Station> taipeiArrayList, kaohsiungArrayList, newTaipeiArrayList, taichungArrayList;
    /**
     * Station chosen in StationMapActivity, stored by onActivityResult and passed back by
     * onBackPressed; stationID stays null until such a result arrives.
     */
    private String stationID, stationName, stationNameEn, distance_text, predict_text;
    private LatLng stationLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mrt_image_map);
        // Registered before the data request at the end of this method so the response can reach
        // update.
        DataManager.getInstance().addObserver(this);
        setActionBar();
        findView();
        setListen();

        // Without extras cityNo stays 0 and the layouts keep the visibility they were inflated
        // with.
        if (getIntent().getExtras() != null) {
            // An absent key also gives 0; only 1 and 2 change visibility below, and any other
            // value leaves the layouts as inflated while setZoomView still binds the Taipei
            // layout.
            cityNo = getIntent().getExtras().getInt("city", 0);
            if (cityNo == 1) {
                taipei_layout.setVisibility(View.GONE);
                taipei_blue_layout.setVisibility(View.GONE);
                taichung_layout.setVisibility(View.VISIBLE);
                taichung_blue_layout.setVisibility(View.VISIBLE);
                kaohsiung_layout.setVisibility(View.GONE);
                kaohsiung_blue_layout.setVisibility(View.GONE);
            } else if (cityNo == 2) {
                taipei_layout.setVisibility(View.GONE);
                taipei_blue_layout.setVisibility(View.GONE);
                taichung_layout.setVisibility(View.GONE);
                taichung_blue_layout.setVisibility(View.GONE);
                kaohsiung_layout.setVisibility(View.VISIBLE);
                kaohsiung_blue_layout.setVisibility(View.VISIBLE);
            }
        }

        // Runs after cityNo is read so the zoom binds to the city chosen by the extra.
        setZoomView();

        // Station data is only requested here; taps on station views do nothing until update has
        // built the lists and called setMapListen.
        DataManager.getInstance().getLocalData(StationMetroRes.class);
    }

    private void setActionBar() {
        setTitle(getString(R.string.mrt_map));
        // The action bar back button goes through onBackPressed so any stored station result is
        // still returned.
        setBack(true).setOnClickListener(v -> onBackPressed());
    }

    private void findView() {
        taipei = findViewById(R.id.item_taipei);
        taichung = findViewById(R.id.item_taichung);
        kaohsiung = findViewById(R.id.item_kaohsiung);

        taipei_blue_layout = findViewById(R.id.underline_taipei);
        taichung_blue_layout = findViewById(R.id.underline_taichung);
        kaohsiung_blue_layout = findViewById(R.id.underline_kaohsiung);

        taipei_layout = findViewById(R.id.taipei_layout);
        taichung_layout = findViewById(R.id.taichung_layout);
        kaohsiung_layout = findViewById(R.id.kaohsiung_layout);

    }

    private void setListen() {
        // Each tab handler sets cityNo first because setZoomView reads it to pick the layout to
        // bind.
        taipei.setOnClickListener(v -> {
            cityNo = 0;
            taipei_layout.setVisibility(View.VISIBLE);
            taipei_blue_layout.setVisibility(View.VISIBLE);
            taichung_layout.setVisibility(View.GONE);
            taichung_blue_layout.setVisibility(View.GONE);
            kaohsiung_layout.setVisibility(View.GONE);
            kaohsiung_blue_layout.setVisibility(View.GONE);
            setZoomView();
        });
        taichung.setOnClickListener(v -> {
            cityNo = 1;
            taipei_layout.setVisibility(View.GONE);
            taipei_blue_layout.setVisibility(View.GONE);
            taichung_layout.setVisibility(View.VISIBLE);
            taichung_blue_layout.setVisibility(View.VISIBLE);
            kaohsiung_layout.setVisibility(View.GONE);
            kaohsiung_blue_layout.setVisibility(View.GONE);
            setZoomView();
        });
        kaohsiung.setOnClickListener(v -> {
            cityNo = 2;
            taipei_layout.setVisibility(View.GONE);
            taipei_blue_layout.setVisibility(View.GONE);
            taichung_layout.setVisibility(View.GONE);
            taichung_blue_layout.setVisibility(View.GONE);
            kaohsiung_layout.setVisibility(View.VISIBLE);
            kaohsiung_blue_layout.setVisibility(View.VISIBLE);
            setZoomView();
        });
    }

    /**
     * Takes the shared parent groupView and the layout for cityNo (Taipei for 0 or any other
     * value) and binds GestureZoomView to that pair; it runs again on every tab change so the
     * gesture follows the visible map.
     */
    private void setZoomView() {
        ConstraintLayout view = findViewById(R.id.groupView);
        ConstraintLayout child = findViewById(R.id.taipei_layout);
        if (cityNo == 1) {
            child = findViewById(R.id.taichung_layout);
        } else if (cityNo == 2) {
            child = findViewById(R.id.kaohsiung_layout);
        }
        GestureZoomView.bind(this, view, child).setFullGroup(true);
    }

    /**
     * Binds each station view on all three maps to the listener for its city; every id named here
     * must exist in the inflated layout, since findViewById returns null otherwise and the
     * setOnClickListener call then throws. It runs after each successful update, so a later
     * response sets the same listeners again.
     */
    private void setMapListen() {
        findViewById(R.id.BR01).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR02).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR03).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR04).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR05).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR06).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR07).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR08).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR09).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR10).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR11).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR12).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR13).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR14).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR15).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR16).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR17).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR18).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR19).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR20).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR21).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR22).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR23).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BR24).setOnClickListener(taipeiClickListener);
        // These cable views show a not-available toast instead of opening a station.
        findViewById(R.id.cable01).setOnClickListener(noDataClickListener);
        findViewById(R.id.cable02).setOnClickListener(noDataClickListener);
        findViewById(R.id.cable03).setOnClickListener(noDataClickListener);
        findViewById(R.id.cable04).setOnClickListener(noDataClickListener);
        findViewById(R.id.R02).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R03).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R04).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R06).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R07).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R08).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R09).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R10).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R11).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R12).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R13).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R14).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R15).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R16).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R17).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R18).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R19).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R20).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R21).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R22).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R22A).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R23).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R24).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R25).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R26).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R27).setOnClickListener(taipeiClickListener);
        findViewById(R.id.R28).setOnClickListener(taipeiClickListener);
        findViewById(R.id.V02).setOnClickListener(taipeiClickListener);
        findViewById(R.id.V03).setOnClickListener(taipeiClickListener);
        findViewById(R.id.V04).setOnClickListener(taipeiClickListener);
        findViewById(R.id.V05).setOnClickListener(taipeiClickListener);
        findViewById(R.id.V06).setOnClickListener(taipeiClickListener);
        findViewById(R.id.V07).setOnClickListener(taipeiClickListener);
        findViewById(R.id.V08).setOnClickListener(taipeiClickListener);
        findViewById(R.id.V09).setOnClickListener(taipeiClickListener);
        findViewById(R.id.V10).setOnClickListener(taipeiClickListener);
        findViewById(R.id.V11).setOnClickListener(taipeiClickListener);
        findViewById(R.id.G01).setOnClickListener(taipeiClickListener);
        findViewById(R.id.G02).setOnClickListener(taipeiClickListener);
        findViewById(R.id.G03).setOnClickListener(taipeiClickListener);
        findViewById(R.id.G03A).setOnClickListener(taipeiClickListener);
        findViewById(R.id.G04).setOnClickListener(taipeiClickListener);
        findViewById(R.id.G05).setOnClickListener(taipeiClickListener);
        findViewById(R.id.G06).setOnClickListener(taipeiClickListener);
        findViewById(R.id.G07).setOnClickListener(taipeiClickListener);
        findViewById(R.id.G08).setOnClickListener(taipeiClickListener);
        findViewById(R.id.G09).setOnClickListener(taipeiClickListener);
        findViewById(R.id.G11).setOnClickListener(taipeiClickListener);
        findViewById(R.id.G12).setOnClickListener(taipeiClickListener);
        findViewById(R.id.G13).setOnClickListener(taipeiClickListener);
        findViewById(R.id.G15).setOnClickListener(taipeiClickListener);
        findViewById(R.id.G17).setOnClickListener(taipeiClickListener);
        findViewById(R.id.G18).setOnClickListener(taipeiClickListener);
        findViewById(R.id.G19).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O01).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O02).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O03).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O04).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O07).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O09).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O10).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O12).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O13).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O14).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O15).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O16).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O17).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O18).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O19).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O20).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O21).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O50).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O51).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O52).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O53).setOnClickListener(taipeiClickListener);
        findViewById(R.id.O54).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL01).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL02).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL03).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL04).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL05).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL06).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL07).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL08).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL09).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL10).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL13).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL16).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL17).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL18).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL19).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL20).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL21).setOnClickListener(taipeiClickListener);
        findViewById(R.id.BL22).setOnClickListener(taipeiClickListener);

        findViewById(R.id.A3).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A4).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A5).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A6).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A7).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A8).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A9).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A10).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A11).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A12).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A13).setOnClickListener(taipeiClickListener);
        // A14, A22 and A23 use the not-available toast, while the other views on this line open
        // stations.
        findViewById(R.id.A14).setOnClickListener(noDataClickListener);
        findViewById(R.id.A14a).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A15).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A16).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A17).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A18).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A19).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A20).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A21).setOnClickListener(taipeiClickListener);
        findViewById(R.id.A22).setOnClickListener(noDataClickListener);
        findViewById(R.id.A23).setOnClickListener(noDataClickListener);

        // taichung
        findViewById(R.id.G103a).setOnClickListener(taichungClickListener);
        // Taichung ids carry a leading G that taichungClickListener strips before the lookup, so
        // G103a is looked up as 103a.
        findViewById(R.id.G103).setOnClickListener(taichungClickListener);
        findViewById(R.id.G103a).setOnClickListener(taichungClickListener);
        findViewById(R.id.G104).setOnClickListener(taichungClickListener);
        findViewById(R.id.G105).setOnClickListener(taichungClickListener);
        findViewById(R.id.G106).setOnClickListener(taichungClickListener);
        findViewById(R.id.G107).setOnClickListener(taichungClickListener);
        findViewById(R.id.G108).setOnClickListener(taichungClickListener);
        findViewById(R.id.G109).setOnClickListener(taichungClickListener);
        findViewById(R.id.G110).setOnClickListener(taichungClickListener);
        findViewById(R.id.G111).setOnClickListener(taichungClickListener);
        findViewById(R.id.G112).setOnClickListener(taichungClickListener);
        findViewById(R.id.G113).setOnClickListener(taichungClickListener);
        findViewById(R.id.G114).setOnClickListener(taichungClickListener);
        findViewById(R.id.G115).setOnClickListener(taichungClickListener);
        findViewById(R.id.G116).setOnClickListener(taichungClickListener);
        findViewById(R.id.G117).setOnClickListener(taichungClickListener);
        findViewById(R.id.G118).setOnClickListener(taichungClickListener);
        findViewById(R.id.G119).setOnClickListener(taichungClickListener);

        // kaohsiung
        findViewById(R.id.KR3).setOnClickListener(kaohsiungClickListener);
        // Kaohsiung ids start with K, which kaohsiungClickListener removes, so KR4A is looked up
        // as R4A and KO1 as O1.
        findViewById(R.id.KR4).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR4A).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR5).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR6).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR7).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR8).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR9).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR10).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR11).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR12).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR13).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR14).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR15).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR16).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR17).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR18).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR19).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR20).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR21).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR22).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR22A).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR23).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KR24).setOnClickListener(kaohsiungClickListener);

        findViewById(R.id.KO1).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KO2).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KO4).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KO6).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KO7).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KO8).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KO9).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KO10).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KO11).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KO12).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KO13).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KO14).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KOT1).setOnClickListener(kaohsiungClickListener);

        findViewById(R.id.KC1).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KC2).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KC3).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KC4).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KC5).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KC6).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KC7).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KC8).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KC9).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KC10).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KC11).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KC12).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KC13).setOnClickListener(kaohsiungClickListener);
        findViewById(R.id.KC14).setOnClickListener(kaohsiungClickListener);
    }

    /**
     * The view's resource entry name is used unchanged as the stationID, so these layout ids must
     * match the stationIDs in the Taipei list exactly; BR01 looks up BR01, and a renamed id would
     * find nothing.
     */
    private View.OnClickListener taipeiClickListener = v -> {
        changeToStationMapActivity(String.valueOf(v.getResources().getResourceEntryName(v.getId())), taipeiArrayList);
    };

    private View.OnClickListener taichungClickListener = v -> {
        // replace removes every G, not only the first, before the lookup; G119 becomes 119.
        String id = String.valueOf(v.getResources().getResourceEntryName(v.getId())).replace("G", "");
        changeToStationMapActivity(id, taichungArrayList);
    };

    private View.OnClickListener kaohsiungClickListener = v -> {
        String id = String.valueOf(v.getResources().getResourceEntryName(v.getId()));
        // Everything from the first underscore on is dropped so several views can point to one
        // station; an entry name such as KR10_b becomes KR10 and then R10.
        if (id.contains("_")) {
            int _index = id.indexOf("_");
            id = id.substring(0, _index);
        }
        // Removes every K in the name, so KOT1 becomes OT1.
        id = id.replace("K", "");
        changeToStationMapActivity(id, kaohsiungArrayList);
    };

    /**
     * Shared by the views that have no station data; it only shows a short toast.
     */
    private View.OnClickListener noDataClickListener = v -> {
        Toast.makeText(this, getString(R.string.not_available_yet), Toast.LENGTH_SHORT).show();
    };

    /**
     * Finds the first station whose stationID equals clickID, and does nothing if none matches. It
     * then appends the IDs of all other stations in the same list that have the same Zh_tw name,
     * and starts StationMapActivity with that ID group plus the clicked station's names, region,
     * position and lineID.
     */
    private void changeToStationMapActivity(String clickID, ArrayList<Station> arrayList) {
        for (int i = 0; i < arrayList.size(); i++) {
            if (clickID.equals(arrayList.get(i).stationID)) {
                String group_stationID = arrayList.get(i).stationID;
                // Example: if the list holds R10 at index 5 and a station with ID X at index 30
                // with the same Zh_tw name, clicking R10 gives "R10,X"; the clicked ID always
                // comes first and the rest follow list order.
                for (int j = 0; j < arrayList.size(); j++) {
                    // j != i keeps the clicked station from being added twice; an equal name at
                    // any other index is appended, even when it is on the same line.
                    if (j != i && arrayList.get(i).name.Zh_tw.equals(arrayList.get(j).name.Zh_tw)) {
                        group_stationID += "," + arrayList.get(j).stationID;
                    }
                }
                Intent intent = new Intent(this, StationMapActivity.class);
                // REORDER_TO_FRONT brings an existing StationMapActivity in this task to the front
                // instead of stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Bundle bundle = new Bundle();
                bundle.putString("stationID", group_stationID);
                bundle.putString("stationName", arrayList.get(i).name.Zh_tw);
                bundle.putString("stationNameEn", arrayList.get(i).name.En);
                bundle.putInt("region", arrayList.get(i).region);
                bundle.putDouble("Lat", arrayList.get(i).position.lat);
                bundle.putDouble("Lng", arrayList.get(i).position.lng);
                bundle.putString("lineID", arrayList.get(i).lineID);
                intent.putExtras(bundle);
                // Request code 100 is the code onActivityResult checks for.
                startActivityForResult(intent, 100);
                // Only the first matching station is used.
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 100 for request 100 is accepted; any other result leaves the stored
        // station unchanged, so onBackPressed returns the last accepted one.
        if (requestCode == 100 && resultCode == 100) {
            Bundle bundle = data.getExtras();
            // Absent strings fall back to empty, and absent lat and lng read as 0.0.
            stationID = bundle.getString("stationID", "");
            stationName = bundle.getString("stationName", "");
            stationNameEn = bundle.getString("stationNameEn", "");
            distance_text = bundle.getString("distance", "");
            predict_text = bundle.getString("predict", "");
            // The result uses the lowercase keys lat and lng, unlike the Lat and Lng keys sent to
            // StationMapActivity.
            stationLatLng = new LatLng(bundle.getDouble("lat"), bundle.getDouble("lng"));
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Other notification payloads are ignored, and a response with a non-zero status leaves
        // the lists and listeners as they were.
        if (arg instanceof StationMetroRes) {
            StationMetroRes res = (StationMetroRes) arg;
            if (res.status == 0) {
                // New lists each time, so a later response replaces the earlier stations instead
                // of adding to them.
                taipeiArrayList = new ArrayList<>();
                kaohsiungArrayList = new ArrayList<>();
                taichungArrayList = new ArrayList<>();

                for (int j = 0; j < res.results.length; j++) {
                    for (int k = 0; k < res.results[j].line.length; k++) {
                        for (int l = 0; l < res.results[j].line[k].stations.length; l++) {
                            // Copies the region and the line's ID, name and colour onto each
                            // station, so a Station taken from a city list carries its own line
                            // data; lineName is a new NameType per station rather than the line's
                            // object.
                            res.results[j].line[k].stations[l].region = res.results[j].region;
                            res.results[j].line[k].stations[l].lineID = res.results[j].line[k].lineID;
                            res.results[j].line[k].stations[l].lineName = new NameType();
                            res.results[j].line[k].stations[l].lineName.Zh_tw = res.results[j].line[k].lineName.Zh_tw;
                            res.results[j].line[k].stations[l].lineName.En = res.results[j].line[k].lineName.En;
                            res.results[j].line[k].stations[l].lineColor = res.results[j].line[k].lineColor;
                            // Region codes 1, 3 and 101 go to the Taipei list, 6 and 24 to
                            // Kaohsiung, and 4 to Taichung; stations of any other region get the
                            // line data but join no list, so no tap can match them.
                            if (res.results[j].region == 1 || res.results[j].region == 3 || res.results[j].region == 101) {
                                taipeiArrayList.add(res.results[j].line[k].stations[l]);
                            } else if (res.results[j].region == 6 || res.results[j].region == 24) {
                                kaohsiungArrayList.add(res.results[j].line[k].stations[l]);
                            } else if (res.results[j].region == 4) {
                                taichungArrayList.add(res.results[j].line[k].stations[l]);
                            }
                        }
                    }
                }

                // Listeners are attached only now that all three lists exist, so no tap can reach
                // a null list.
                setMapListen();
                // The toast is posted through runOnUiThread because update may be called off the
                // main thread.
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.click_station_get_info), Toast.LENGTH_SHORT).show());
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again after onPause removed this screen, so a response delivered while the
        // screen is resumed reaches update.
        DataManager.getInstance().addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this, DataManager no longer notifies this screen until onResume registers it
        // again.
        DataManager.getInstance().deleteObserver(this);
    }

    @Override
    public void onBackPressed() {
        // stationID is set only by an accepted result in onActivityResult; without one the
        // activity finishes with no result set, so the caller gets RESULT_CANCELED.
        if (stationID != null) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("stationID", stationID);
            bundle.putString("stationName", stationName);
            bundle.putString("stationNameEn", stationNameEn);
            bundle.putString("distance", distance_text);
            bundle.putString("predict", predict_text);
            // stationLatLng is set together with stationID, so it is non-null here.
            bundle.putDouble("lat", stationLatLng.latitude);
            bundle.putDouble("lng", stationLatLng.longitude);
            intent.putExtras(bundle);
            // Result code 100 matches the code this activity accepts from StationMapActivity, so
            // the chosen station is passed one more level back.
            setResult(100, intent);
        }
        finish();
    }
}
