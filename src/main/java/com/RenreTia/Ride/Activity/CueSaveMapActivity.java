/*
 * Shows the user's saved cues on a Google map, with a detail card for the cue that is picked. The
 * list is requested from DataManager once the map is ready. The reply arrives through update(),
 * which replaces saveList, hides the card and redraws the markers. A marker tap, a list row
 * (onDataPass) or a map tap sets selectedCue through showCue, and the card click, the note dialog
 * and the remarks request all read that field. The note request keeps the typed text in
 * editedRemarks so the success reply can apply it without fetching the list again.
 */
package com.RenreTia.Ride.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.RenreTia.Ride.DataType.FriendCue.CueSaveList.CueSaveListRes;
import com.RenreTia.Ride.DataType.FriendCue.CueSaveRemarks.CueSaveRemarksReq;
import com.RenreTia.Ride.DataType.FriendCue.CueSaveRemarks.CueSaveRemarksRes;
import com.RenreTia.Ride.Fragment.FriendCue.CueSaveListFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.LocationGetManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

/**
 * The collection map: every saved cue (cue/save/list) is a marker. Tapping a marker, or a row of
 * the list opened from the action bar (CueSaveListFragment), shows that cue's card: place, host,
 * rating and the user's own note. The note is edited in place and stored with cue/save/remarks;
 * the card itself opens the cue.
 */
public class CueSaveMapActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        Observer, CueSaveListFragment.OnDataPass {

    /**
     * Map fragment from the layout; getMapAsync on it delivers mMap to onMapReady.
     */
    private MapFragment mFragment;
    /**
     * Null until onMapReady runs, so every use outside the map callbacks checks it first.
     */
    private GoogleMap mMap;
    /**
     * Seeded from DataManager, then replaced by each location update; it sets the starting camera
     * and the list's distance origin.
     */
    private Location mLocation;

    private LinearLayout ll_cue;
    private TextView tv_placeName, tv_address, tv_name, tv_remarks;
    private RatingBar rb_article;

    /**
     * Replaced by each successful list reply. Markers are tagged with these same objects, so
     * changing a selected cue's remarks also changes the tagged one.
     */
    private ArrayList<CueSaveListRes.Result> saveList = new ArrayList<>();
    /**
     * The cue shown on the card, or null while no card is shown. Its note is the one being edited.
     */
    private CueSaveListRes.Result selectedCue;
    /**
     * Text sent in the last remarks request, kept for the reply because only the reply's status is
     * checked.
     */
    private String editedRemarks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cue_save_map);
        // java.util.Observable ignores an observer that is already registered, so the second add
        // in onStart does not cause double delivery.
        DataManager.getInstance().addObserver(this);

        setActionBar();
        findView();
        setListen();
        // Must follow findView, which assigns mFragment.
        mFragment.getMapAsync(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers again after onStop removed the observer, so replies are received again while
        // the screen is visible.
        DataManager.getInstance().addObserver(this);
    }

    private void setActionBar() {
        setTitle(getString(R.string.list_favorites));
        setBack(true);
        // Slot 2 of the action bar opens the saved-cue list.
        setButton(2, R.drawable.transport_list_icon).setOnClickListener(v -> switchToCueSaveListFragment());
    }

    private void findView() {
        mFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        ll_cue = findViewById(R.id.ll_cue);
        tv_placeName = findViewById(R.id.tv_placeName);
        tv_address = findViewById(R.id.tv_address);
        tv_name = findViewById(R.id.tv_name);
        tv_remarks = findViewById(R.id.tv_remarks);
        rb_article = findViewById(R.id.rb_article);
    }

    private void setListen() {
        // The card opens the selected cue's own screen by its cueID.
        ll_cue.setOnClickListener(v -> changeToFriendCueSubFragment(selectedCue.cueID));
        // Tapping the note line opens the editor for the selected cue's note.
        tv_remarks.setOnClickListener(v -> showRemarkDialog());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.setOnMarkerClickListener(this);
        // A tap on empty map closes the card; marker taps go to onMarkerClick instead.
        mMap.setOnMapClickListener(latLng -> showCue(null));

        // The camera starts at the last known position, or at a fixed default point.
        mLocation = DataManager.getInstance().getLocation();
        if (mLocation != null)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 15));
        else
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0329694, 121.56541770000001), 15));
        // Each fix only updates mLocation; the camera is not moved again. Updates stop in
        // onDestroy.
        LocationGetManager.getInstance().startMyLocationGet(this, location -> mLocation = location);

        // Requested only after the map exists, so the reply's addMarker has a map to draw on.
        doCueSaveList();
    }

    /**
     * One marker per saved cue; the marker's tag is the cue. The camera then fits
     * all of them.
     */
    private void addMarker() {
        // Removes the previous markers before the new list is drawn.
        mMap.clear();
        // Created lazily, so with an empty saveList it stays null and the camera stays where
        // onMapReady put it; building bounds with no points would throw.
        LatLngBounds.Builder builder = null;
        for (CueSaveListRes.Result cue : saveList) {
            // latlng holds latitude at index 0 and longitude at index 1.
            LatLng latLng = new LatLng(cue.location.latlng[0], cue.location.latlng[1]);
            Marker marker = mMap.addMarker(new MarkerOptions().position(latLng)
                    .title(cue.location.name)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker2)));
            marker.setTag(cue);
            if (builder == null)
                builder = LatLngBounds.builder();
            builder.include(latLng);
        }
        if (builder != null)
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        showCue((CueSaveListRes.Result) marker.getTag());
        // Returning false keeps the map's default marker behaviour, which centres the camera on
        // the marker and opens its title window.
        return false;
    }

    /**
     * Fills the card with the cue, or hides it for null.
     */
    private void showCue(CueSaveListRes.Result cue) {
        // Set first, so a null cue also clears the selection that the note editor and the card
        // click use.
        selectedCue = cue;
        if (cue == null) {
            ll_cue.setVisibility(View.GONE);
            return;
        }
        // The place name is used when it is non-empty; otherwise the address fills both lines,
        // e.g. name "" and address "X" show "X" twice.
        tv_placeName.setText(cue.location.name != null && cue.location.name.length() > 0 ? cue.location.name : cue.location.address);
        tv_address.setText(cue.location.address);
        tv_name.setText(cue.hostName);
        // rating is a double and the bar takes a float.
        rb_article.setRating((float) cue.rating);
        showRemarks();
        ll_cue.setVisibility(View.VISIBLE);
    }

    private void showRemarks() {
        // A null or empty note shows the "click here to enter" prompt after the label.
        if (selectedCue.remarks == null || selectedCue.remarks.equals(""))
            tv_remarks.setText(getString(R.string.remark) + " " + getString(R.string.click_here_to_enter));
        else
            tv_remarks.setText(getString(R.string.remark) + " " + selectedCue.remarks);
    }

    /**
     * The note editor of the passenger rating rows (edit_cue_dialog); OK sends the note.
     */
    private void showRemarkDialog() {
        final Dialog dialog = new Dialog(this, R.style.mydialogstyle);
        View dialog_view = View.inflate(this, R.layout.edit_cue_dialog, null);
        dialog.setContentView(dialog_view);
        dialog.show();
        final EditText exet = dialog_view.findViewById(R.id.exp);
        exet.setHint(getString(R.string.remark_enter));
        // The editor starts with the current note, so the user edits it rather than typing it
        // again.
        exet.setText(selectedCue.remarks);
        dialog_view.findViewById(R.id.ok).setOnClickListener(v -> {
            // The request is sent before the dialog closes; the card changes only when the reply
            // arrives in update().
            doCueSaveRemarks(exet.getText().toString());
            dialog.cancel();
        });
        dialog_view.findViewById(R.id.cancel).setOnClickListener(v -> dialog.cancel());
    }

    /**
     * A cue picked in the list closes the list and is shown on the map.
     */
    @Override
    public void onDataPass(String address, LatLng location, String placeID, String name, double rating, int reviewNumber) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Closes the list if it is open and restores this screen's title and button, which the
        // list replaced.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            setActionBar();
        }
        for (CueSaveListRes.Result cue : saveList) {
            // A cue is found by exact equality of its coordinates with the passed location; if
            // none matches, the card keeps its previous state.
            if (cue.location.latlng[0] == location.latitude && cue.location.latlng[1] == location.longitude) {
                showCue(cue);
                break;
            }
        }
        if (mMap != null)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
    }

    private void switchToCueSaveListFragment() {
        Bundle bundle = new Bundle();
        // Distances in the list are measured from the user, or from the map centre without a fix.
        if (mLocation != null) {
            bundle.putDouble("lat", mLocation.getLatitude());
            bundle.putDouble("lng", mLocation.getLongitude());
        } else if (mMap != null) {
            bundle.putDouble("lat", mMap.getCameraPosition().target.latitude);
            bundle.putDouble("lng", mMap.getCameraPosition().target.longitude);
        }
        switchTo(new CueSaveListFragment(), bundle);
    }

    private void changeToFriendCueSubFragment(String cueID) {
        Bundle bundle = new Bundle();
        bundle.putString("cueID", cueID);
        // The cue opens in BNContentActivity, with the fragment type and cueID packed in a
        // "Bundle" extra.
        bundle.putSerializable("FragmentType", BNFragmentEnum.FriendCueSubFragment);
        Intent intent = new Intent(this, BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        startActivity(intent);
    }

    private void doCueSaveList() {
        // The reply comes back through update() as a CueSaveListRes.
        DataManager.getInstance().updateCueSaveListData();
    }

    private void doCueSaveRemarks(String remarks) {
        editedRemarks = remarks;
        CueSaveRemarksReq req = new CueSaveRemarksReq();
        // The note is sent for the cue shown on the card at the time of the tap.
        req.cueID = selectedCue.cueID;
        req.remarks = remarks;
        DataManager.getInstance().updateCueSaveRemarksData(req);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof CueSaveListRes) {
            CueSaveListRes res = (CueSaveListRes) arg;
            // A non-zero status leaves the old list and markers in place.
            if (res.status == 0)
                runOnUiThread(() -> {
                    // Moved to the main thread because the views and the map are touched.
                    saveList.clear();
                    Collections.addAll(saveList, res.results);
                    // Hides the card because the previously selected object is not part of the new
                    // list.
                    showCue(null);
                    if (mMap != null)
                        addMarker();
                });
        } else if (arg instanceof CueSaveRemarksRes) {
            CueSaveRemarksRes res = (CueSaveRemarksRes) arg;
            runOnUiThread(() -> {
                // The local note changes only after a zero status, and then the card's note line
                // is redrawn.
                if (res.status == 0 && selectedCue != null) {
                    selectedCue.remarks = editedRemarks;
                    showRemarks();
                    Toast.makeText(this, getString(R.string.edit_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.edit_fail), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The list is the only fragment pushed here; closing it restores this screen's bar.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            setActionBar();
        } else if (ll_cue.getVisibility() == View.VISIBLE) {
            // With the list closed, back hides an open card before it leaves the screen.
            showCue(null);
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Replies that arrive while the screen is stopped are not delivered here.
        DataManager.getInstance().deleteObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the location updates started in onMapReady.
        LocationGetManager.getInstance().stopMyLocationGet();
        // Deleting an observer that onStop already removed has no effect.
        DataManager.getInstance().deleteObserver(this);
    }
}
