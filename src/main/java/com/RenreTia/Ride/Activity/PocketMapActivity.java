/*
 * Shows an ordered list of places on a Google map and in a RecyclerView inside a sliding-up panel,
 * and lets the user build, reorder, annotate, sort and publish that list. Everything works on one
 * shared `list` of Place entries, where a null entry is a blank slot waiting for a place and,
 * while editing, the last entry is kept as such a slot. Each change to `list` is followed by
 * addMarker and an adapter refresh, so markers and rows keep the same indices. New places arrive
 * either from the picker activity in onActivityResult or from chooser fragments through the
 * data-pass callbacks, and they fill the slot at `position`. Publishing goes from the finish
 * button through showSettingDialog to DataManager, and the outcome comes back through update().
 * The map starts via getMapAsync, then onMapReady, then onMapLoaded, and only the last of these
 * creates the drag helper and the list click handling.
 */
package com.RenreTia.Ride.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Ride.Adapter.FirendCue.PocketContentAdapter;
import com.RenreTia.Ride.Adapter.ListFilterDialogAdapter;
import com.RenreTia.Ride.DataType.FriendCue.Place;
import com.RenreTia.Ride.DataType.FriendCue.PocketEdit.PocketEditReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketEdit.PocketEditRes;
import com.RenreTia.Ride.DataType.FriendCue.PocketPost.PocketPostReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketPost.PocketPostRes;
import com.RenreTia.Ride.DataType.GoogleAPI.Places.PlacesDetailRes;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomFragment;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomGroupFragment;
import com.RenreTia.Ride.Fragment.FriendCue.CuePlaceListFragment;
import com.RenreTia.Ride.Fragment.FriendCue.CuePlaceSelectionFragment;
import com.RenreTia.Ride.Fragment.FriendCue.CueSaveListFragment;
import com.RenreTia.Ride.Fragment.FriendCue.PocketMemberFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.Manager.LocationGetManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.GoogleAPI.Places;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.RecyclerView.CustomItemTouchHelper;
import com.RenreTia.Ride.Tools.RecyclerView.ItemTouchHelperCallBack;
import com.RenreTia.Ride.Tools.Transport.DrawableFromView;
import com.bumptech.glide.manager.SupportRequestManagerFragment;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.net.FetchPhotoRequest;
import com.google.android.libraries.places.api.net.FetchPhotoResponse;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.Gson;
import com.rtchagas.pingplacepicker.PingPlacePicker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the map's ready, loaded and marker-click callback, as an Observer of DataManager for
 * publish results, and as the receiver of places chosen in the three chooser fragments.
 */
public class PocketMapActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, Observer, CueSaveListFragment.OnDataPass, CuePlaceListFragment.OnDataPass, CuePlaceSelectionFragment.OnDataPass, GoogleMap.OnMarkerClickListener {

    private SlidingUpPanelLayout mLayout;
    private RecyclerView recyclerView;
    private TextView tv_sort, tv_finish;
    private ImageView img_invite, img_edit;

    private MapFragment mFragment;
    private GoogleMap mMap;
    private Location mLocation;
    /**
     * Kept index-aligned with `list`: entry i holds the marker for list[i], or null where list[i]
     * is a blank slot. addMarker rebuilds it from scratch, and each marker's snippet stores its
     * index as text.
     */
    private ArrayList<Marker> markers;
    /**
     * `title` is the full list name and `displayTitle` is that name cut to fit the action bar. A
     * null `pocketID` means the list has not been published yet, so the OK button posts it;
     * otherwise it sends an edit.
     */
    private String title, displayTitle, pocketID;
    private PocketContentAdapter pocketContentAdapter;
    /**
     * Null entries are blank slots that show a "pick a place" row. initList and changeEditable
     * keep a trailing null slot while editing, and it is removed again before sorting or
     * publishing.
     */
    private ArrayList<Place> list = new ArrayList<>();
    /**
     * `state` comes from the intent (default 0): only state 0 may toggle the visited flag and see
     * the invite button, and state 2 or more hides the edit button. `position` is the slot index
     * that the next chosen place fills. It is set when a place-name row is tapped.
     */
    private int state, position;
    /**
     * `isMember` is true while the member fragment is open, and edit results are ignored during
     * that time. `isFirst` marks that the first location fix has not yet refreshed distances, and
     * calculateDistance also rewrites it. `isClickOutside` decides whether cancelling the name
     * dialog returns to edit mode.
     */
    private boolean editAble = true, isMember = false, isFirst = true, isClickOutside = true;
    /**
     * Created only in setListListen during onMapLoaded, so changeEditable cannot run before the
     * map has loaded.
     */
    private CustomItemTouchHelper customItemTouchHelper;
    /**
     * Replaced on each first click of a marker index, and used by that index's info-window adapter
     * to redraw the window once its photo step ends.
     */
    private MarkerHandler markerHandler;
    /**
     * Runs the 500 ms delayed insertion after the picker and the 5-second publish timeout
     * `workRunnable`, which is removed when a success result arrives.
     */
    private Handler handler = new Handler();
    private Runnable workRunnable;
    /**
     * Caches one info-window adapter per list index, keyed by the index as a string. It is cleared
     * or trimmed whenever indices shift, so a cached window never shows another entry's data.
     */
    private HashMap<String, CustomInfoWindowAdapter> adapterMap;

    /**
     * Handles the place returned by the PingPlacePicker search that was started from the
     * place-name dialog. The place goes into the slot at `position`, after a duplicate check, a
     * name fallback and an asynchronous rating lookup.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Reference.REQUEST_GET_PLACE && resultCode == RESULT_OK) {
            com.google.android.libraries.places.api.model.Place place = PingPlacePicker.getPlace(data);
            if (place != null) {
                final Place p = new Place();
                LatLng latLng = place.getLatLng();

                p.address = place.getAddress();
                // A place without coordinates is stored at latitude 0 and longitude 0 instead of a
                // null array, because later code indexes latlng directly.
                p.latlng = new double[]{latLng != null ? latLng.latitude : 0, latLng != null ? latLng.longitude : 0};
                p.placeID = new String[]{place.getId()};

                // compareData shows a toast and returns true when this place ID is already in the
                // list, and in that case nothing is inserted.
                if (compareData(place.getId())) {
                    return;
                }
                // Names containing a degree sign, an apostrophe or a double quote are replaced by
                // the address. The same three characters exclude a place from the evaluation page
                // further down.
                if (place.getName() != null && !place.getName().contains("°") && !place.getName().contains("'") && !place.getName().contains("\"")) {
                    p.name = place.getName();
                } else {
                    p.name = place.getAddress();
                }

                // The detail callback writes rating and review count into the same `p` that the
                // delayed runnable inserts. If the callback arrives later, those values appear at
                // the next adapter refresh, because the callback itself does not notify the
                // adapter.
                Places.detail(place.getId(), new Places.DetailCallback() {
                    @Override
                    public void onDetailSuccess(String json) {
                        PlacesDetailRes res = new Gson().fromJson(json, PlacesDetailRes.class);
                        if (res.result != null) {
                            // Rounds the rating to one decimal with "#.#" under Locale.ROOT, so
                            // the text always uses a dot and Double.valueOf can parse it. For
                            // example, 4.56 is formatted as "4.6" and stored as 4.6.
                            p.rating = Double.valueOf(new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(res.result.rating));
                            p.reviews = res.result.user_ratings_total;
                        }
                    }
                });
                // Distance in metres from the current location, or 0 when no location is known
                // yet.
                p.distance = calculateDistance(latLng != null ? latLng.latitude : 0, latLng != null ? latLng.longitude : 0);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Overwrites the slot when another entry follows it, and inserts
                        // otherwise. For example, [A, null] with position 1 has size 2, which is
                        // not greater than 2, so the list becomes [A, p, null] and keeps its
                        // trailing slot. [A, null, B, null] with position 1 has size 4, which is
                        // greater than 2, so the list becomes [A, p, B, null].
                        if (list.size() > position + 1) {
                            list.set(position, p);
                        } else {
                            list.add(position, p);
                        }
                        addMarker();
                        // Only this index's cached info window is stale; the others keep their
                        // indices because the insertion happens after them.
                        adapterMap.remove(String.valueOf(position));
                        pocketContentAdapter.notifyDataSetChanged();

                        // When the new place lands just above the trailing slot, for example
                        // position 1 in [A, p, null], where 1 + 2 equals 3, the list scrolls to
                        // the end so the empty slot stays in view.
                        if (position + 2 == list.size()) {
                            recyclerView.scrollToPosition(list.size() - 1);
                        }

                    }
                }, 500);
            }
        }
    }

    /**
     * Reads the list from the intent, then builds the views and adapter, and only then requests
     * the map. Every map-dependent step waits for onMapReady and onMapLoaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pocket_map);

        // Registered here and again in onStart, because onStop removes the observer.
        DataManager.getInstance().addObserver(this);

        markers = new ArrayList<>();
        adapterMap = new HashMap<>();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Asks the user to turn location on when the GPS provider is off. Distances stay 0 until
        // some location is known.
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (null != locationManager && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            DialogManager.getInstance().askLocation(this);
        }

        title = displayTitle = getString(R.string.new_pocket_list);
        if (getIntent().getExtras() != null) {
            Bundle b = getIntent().getExtras();
            // Without extras the activity starts as an editable, unpublished list named with the
            // default string.
            editAble = b.getBoolean("editAble", true);
            title = b.getString("title", getString(R.string.new_pocket_list));
            pocketID = b.getString("pocketID", null);
            state = b.getInt("state", 0);
            calculateDisplayTitle();

            // A full list arrives as a serialized Place array, and each distance is recalculated
            // from the current location. Every entry here must have a non-null latlng.
            if (b.getSerializable("places") != null) {
                Collections.addAll(list, (Place[]) b.getSerializable("places"));
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).distance = calculateDistance(list.get(i).latlng[0], list.get(i).latlng[1]);
                }
            } else if (b.getString("address") != null) {
                Place p = new Place();
                p.address = b.getString("address");
                p.latlng = new double[]{b.getDouble("lat"), b.getDouble("lng")};
                p.placeID = new String[]{b.getString("placeID")};
                p.name = b.getString("name");
                p.rating = b.getDouble("rating");
                p.reviews = b.getInt("reviews");
                p.distance = b.getFloat("distance");

                list.add(p);
            }
        }
        // setActionBar must run before anything that reads the title or buttons, and findView must
        // run before initList, which sets up the RecyclerView.
        setActionBar();
        findView();
        setPanelHeight();
        initList();
        // Without a network at start, read-only lists get a listener that only allows viewing
        // remarks and shows a failure toast for the info-based actions. setListListen sets the
        // adapter's listener again once the map has loaded.
        if (!DataManager.getInstance().isNetworkAvailable()) {
            pocketContentAdapter.setOnItemClickListener(new PocketContentAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (!editAble) {
                        switch (view.getId()) {
                            case R.id.ll_address:
                            case R.id.tv_placeName:
                            case R.id.tv_function:
                            case R.id.tv_function2:
                                Toast.makeText(PocketMapActivity.this, getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.tv_function3:
                                showRemarkDialog(position, true);
                                break;
                        }
                    }
                }
            });
        }
        // The rest of the setup continues in onMapReady.
        mFragment.getMapAsync(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the deleteObserver in onStop, so publish results are handled only while the
        // activity is visible.
        DataManager.getInstance().addObserver(this);
    }

    /**
     * Creates the invite, edit and finish buttons with their handlers and sets the truncated
     * title. Visibility is adjusted by the callers, since this method is called again whenever a
     * fragment is popped.
     */
    private void setActionBar() {
        img_invite = setButton(1, R.drawable.ic_invite2);
        img_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays true until setBack, so that update() ignores edit results while the member
                // fragment is shown.
                isMember = true;
                Bundle bundle = new Bundle();
                bundle.putString("pocketID", pocketID);
                switchTo(new PocketMemberFragment(), bundle);
            }
        });

        img_edit = setButton(2, R.drawable.ic_edit3);
        img_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // changeEditable(true) appends the trailing blank slot. The panel then expands and
                // scrolls to that slot.
                changeEditable(true);
                mLayout.setPanelState(PanelState.EXPANDED);
                recyclerView.scrollToPosition(list.size() - 1);

                img_invite.setVisibility(View.GONE);
                img_edit.setVisibility(View.GONE);
                tv_sort.setVisibility(View.VISIBLE);
            }
        });

        tv_finish = setButtonText(1, getString(R.string.finish));
        tv_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the trailing slot and then every blank slot before saving. For example,
                // [A, null, B, null] becomes [A, B]. If nothing is left, a toast is shown and a
                // single slot is restored so the list never becomes empty.
                hideKeyboard();
                if (list.size() > 0 && list.get(list.size() - 1) == null) {
                    list.remove(list.size() - 1);
                }
                if (list.size() > 0) {
                    for (int i = list.size() - 1; i >= 0; i--) {
                        if (list.get(i) == null) {
                            list.remove(i);
                        }
                    }
                    addMarker();
                    adapterMap.clear();
                    pocketContentAdapter.notifyDataSetChanged();
                    // Cancelling the name dialog by tapping outside it, or its background, then
                    // returns to edit mode through the dialog's cancel listener.
                    isClickOutside = true;
                    showSettingDialog();
                } else {
                    Toast.makeText(PocketMapActivity.this, getString(R.string.not_leave_pocket_list_empty), Toast.LENGTH_SHORT).show();
                    list.add(null);
                }
            }
        });

        setTitle(displayTitle);
        setBack(true);
    }

    /**
     * Cuts the title one character at a time until it fits the screen width minus 170 dp and the
     * width of "...", measured at 18 dp text size. For example, on a 1080 px screen at density 3,
     * 510 px is reserved, so the title plus dots must fit in 570 px. The dots are added only if at
     * least one character was cut.
     */
    private void calculateDisplayTitle() {
        displayTitle = title;
        float sizeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics());
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics()));
        float textWidth = textPaint.measureText(displayTitle);
        float dotWidth = textPaint.measureText("...");
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int skip = 0, displayTitleLength = displayTitle.length();
        while (screenWidth - sizeWidth - dotWidth < textWidth) {
            skip++;
            textWidth = textPaint.measureText(displayTitle.substring(0, displayTitleLength - skip));
        }
        if (skip != 0) {
            displayTitle = displayTitle.substring(0, displayTitleLength - skip) + "...";
        }
    }

    /**
     * Switches between edit and view mode. Entering edit mode appends one trailing blank slot
     * unless one is already there, so the list must be non-empty. Leaving edit mode removes that
     * slot. Drag is enabled and the last row is locked only while editing.
     */
    private void changeEditable(boolean b) {
        if (b && list.get(list.size() - 1) != null) {
            list.add(null);
        } else if (!b && list.size() > 0 && list.get(list.size() - 1) == null) {
            list.remove(list.size() - 1);
        }

        pocketContentAdapter.editAble(editAble = b);
        if (b) {
            customItemTouchHelper.setDragEnable(true);
            customItemTouchHelper.setLastItemDragLocked(true);
        } else {
            customItemTouchHelper.setDragEnable(false);
            customItemTouchHelper.setLastItemDragLocked(false);
        }
        tv_finish.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void findView() {
        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // The map lives in a platform MapFragment and is found through getFragmentManager. Overlay
        // fragments use the support manager.
        mFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        tv_sort = (TextView) findViewById(R.id.tv_sort);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    /**
     * The collapsed panel height is 11 units of 5 dp, which is 55 dp; at density 3 that is 15 px
     * per unit and 165 px in total.
     */
    private void setPanelHeight() {
        int padding = (int) (getResources().getDisplayMetrics().density * 5);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, (int) (padding), 0);
        mLayout.setPanelHeight(padding * 11);
    }

    private void initList() {
        // The trailing blank slot is added before the adapter is built, so an editable list always
        // opens with an "add place" row.
        if (editAble) {
            list.add(null);
        }
        pocketContentAdapter = new PocketContentAdapter(list, editAble);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(pocketContentAdapter);
    }

    /**
     * Gestures stay off until onMapLoaded. The bottom padding of 34% of the screen height keeps
     * the camera target above the panel.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.setOnMarkerClickListener(this);
        setLocationButton();
        mMap.setPadding(0, 0, 0, (int) (0.34 * getResources().getDisplayMetrics().heightPixels));

        // Starts at the first place at zoom 15, or at fixed coordinates when the first entry is a
        // blank slot.
        if (list != null && list.get(0) != null && list.get(0).latlng != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(list.get(0).latlng[0], list.get(0).latlng[1]), 15));
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0329694, 121.56541770000001), 15));
        }
        mLayout.setPanelState(PanelState.COLLAPSED);

        mMap.setMyLocationEnabled(true);
        // On the first fix only, a list that holds just the blank slot moves the camera to the
        // user. All distances are then recalculated and shown. calculateDistance sets isFirst to
        // false whenever a location exists, so later fixes only update mLocation.
        LocationGetManager.getInstance().startMyLocationGet(this, new LocationGetManager.OnLocationObtain() {
            @Override
            public void onGet(Location location) {
                mLocation = location;
                if (isFirst) {
                    isFirst = false;
                    if (list.size() == 1 && list.get(0) == null) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 15.0f));
                    }
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) != null) {
                            list.get(i).distance = calculateDistance(list.get(i).latlng[0], list.get(i).latlng[1]);
                        }
                    }
                    pocketContentAdapter.notifyDataSetChanged();
                }
            }
        });

        // onMapLoaded finishes the setup once the map has drawn.
        mMap.setOnMapLoadedCallback(this);
    }

    private void setLocationButton() {
        // The map's built-in my-location button sits next to the view with id 1 and has id 2
        View mapView = mFragment.getView();
        // If the built-in button is not found, the default button is left as it is.
        if (mapView != null && mapView.findViewById(Integer.parseInt("1")) != null) {
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).
                    getParent()).findViewById(Integer.parseInt("2"));
            ((ImageView) locationButton).setImageResource(R.drawable.transport_location_icon);

            // Sets a 55 dp square and right alignment with 30 px margins. The rule and margins are
            // added to the params object that was just installed.
            int width = (int) (55 * getResources().getDisplayMetrics().density);
            locationButton.setLayoutParams(new RelativeLayout.LayoutParams(width, width));
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            rlp.setMargins(0, 30, 30, 0);
        }
    }

    /**
     * setListListen must run before changeEditable, because it creates the touch helper that
     * changeEditable configures. The invite button shows only in view mode with state 0, and the
     * edit button only in view mode with state below 2.
     */
    @Override
    public void onMapLoaded() {
        mMap.getUiSettings().setAllGesturesEnabled(true);
        addMarker();
        setListListen();
        setListen();

        changeEditable(editAble);
        mLayout.setPanelState(PanelState.ANCHORED);
        if (editAble) {
            customItemTouchHelper.setDragEnable(true);
            customItemTouchHelper.setLastItemDragLocked(true);
        } else {
            customItemTouchHelper.setDragEnable(false);
            customItemTouchHelper.setLastItemDragLocked(false);
        }
        img_invite.setVisibility(editAble || state != 0 ? View.GONE : View.VISIBLE);
        img_edit.setVisibility(editAble || state >= 2 ? View.GONE : View.VISIBLE);
        tv_finish.setVisibility(editAble ? View.VISIBLE : View.GONE);
        tv_sort.setVisibility(editAble ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws all markers: one inflated marker view is reused and turned into a new bitmap for
     * each place. Visited places get a green marker6 icon and all others a red marker2 icon, each
     * labelled with its 1-based number. The camera is then fitted to the places.
     */
    private void addMarker() {
        View marker = View.inflate(this, R.layout.pocket_map_hollow_marker, null);
        ImageView markerImage = marker.findViewById(R.id.img_marker);
        TextView number = marker.findViewById(R.id.tv_number);

        LatLngBounds.Builder builder = null;
        // Clears the map and the marker list so that index i is rebuilt from 0. This needs mMap,
        // so no list change that calls addMarker may run before onMapReady.
        cleanMarker();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null) {
                if (list.get(i).gone) {
                    markerImage.setImageResource(R.drawable.ic_marker6);
                    number.setTextColor(Color.parseColor("#008000"));
                } else {
                    markerImage.setImageResource(R.drawable.ic_marker2);
                    number.setTextColor(Color.parseColor("#ff0000"));
                }
                number.setText((i + 1) + "");
                // The marker is drawn 0.00027 degrees of latitude south of the place. The snippet
                // carries the list index that onMarkerClick parses back.
                MarkerOptions options = new MarkerOptions()
                        .position(new LatLng(list.get(i).latlng[0] - 0.00027, list.get(i).latlng[1]))
                        .snippet(i + "")
                        .icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, marker)));

                markers.add(mMap.addMarker(options));
            } else {
                // Adds a null for a blank slot so that markers.get(i) still matches list.get(i).
                markers.add(null);
            }
        }

        try {
            builder = new LatLngBounds.Builder();
            int size = 0;
            for (Place place : list) {
                if (place != null) {
                    size++;
                    builder.include(new LatLng(place.latlng[0], place.latlng[1]));
                }
            }
            // With two or more places the camera fits their bounds over the full screen, with
            // padding of 36% of the screen width. With one place it zooms to 18 on list[0]. If
            // that entry is a blank slot, the exception is caught and the camera stays where it
            // was.
            if (size > 1) {
                LatLngBounds bounds = builder.build();
                DisplayMetrics dm = getResources().getDisplayMetrics();
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, dm.widthPixels, dm.heightPixels, (int) (dm.widthPixels * 0.36));
                mMap.moveCamera(cu);
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(list.get(0).latlng[0], list.get(0).latlng[1]), 18));
            }
        } catch (Exception e) {
        }
    }

    private void setListListen() {
        // Rows can be dragged, but a move from or to the last index is refused, which keeps the
        // trailing slot at the end. Each accepted step swaps two neighbouring rows.
        customItemTouchHelper = new CustomItemTouchHelper(new ItemTouchHelperCallBack.OnItemTouchCallbackListener() {
            @Override
            public boolean onMove(int srcPosition, int targetPosition) {
                if (list != null && srcPosition != list.size() - 1 && targetPosition != list.size() - 1) {
                    Collections.swap(list, srcPosition, targetPosition);
                    pocketContentAdapter.notifyItemMoved(srcPosition, targetPosition);
                    return true;
                }
                return false;
            }

            @Override
            public void onSwiped(int position) {
            }

            // After a drag the numbers and indices have changed, so markers are rebuilt and all
            // cached info windows are dropped. The full refresh is posted so it runs after the
            // current touch handling returns.
            @Override
            public void onMoveFinish(int position) {
                addMarker();
                adapterMap.clear();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        pocketContentAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        customItemTouchHelper.attachToRecyclerView(recyclerView);
        // Drag and swipe start disabled; changeEditable enables drag only in edit mode.
        customItemTouchHelper.setDragEnable(false);
        customItemTouchHelper.setSwipeEnable(false);


        // Click handling differs by mode: edit mode handles state, delete, insert, remark, picking
        // and locate actions; view mode handles evaluation, route, remark and locate actions.
        pocketContentAdapter.setOnItemClickListener(new PocketContentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                if (editAble) {
                    hideKeyboard();
                    switch (view.getId()) {
                        case R.id.img_state:
                            // Only state 0 may toggle a place's visited flag, which also switches
                            // its marker colour.
                            if (state == 0) {
                                list.get(position).gone = !list.get(position).gone;
                                addMarker();
                                pocketContentAdapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(PocketMapActivity.this, getString(R.string.only_owner_can_adjust), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case R.id.tv_function:
                            showDeleteDialog(position);
                            break;
                        // Inserts a blank slot below the tapped row unless the next row is already
                        // blank. For example, tapping A in [A, B, null] gives [A, null, B, null],
                        // while tapping B shows a toast because list[2] is already blank.
                        case R.id.tv_function2:
                            if (list.get(position + 1) != null) {
                                list.add((position + 1), null);
                                addMarker();
                                adapterMap.clear();
                                pocketContentAdapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(PocketMapActivity.this, getString(R.string.new_pocket_insert_below), Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case R.id.tv_function3:
                            showRemarkDialog(position, true);
                            break;
                        // Opens the category chooser for filling this slot. Every option searches
                        // around the place above the slot, or around the current location for the
                        // first row, and asks for location when neither exists.
                        case R.id.tv_placeName:
                            if (isNetworkAvailable()) {
                                final AlertDialog dialog = new AlertDialog.Builder(PocketMapActivity.this).create();
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                dialog.show();
                                dialog.setContentView(R.layout.trip_selection_dialog);
                                ImageView img_restaurant = dialog.findViewById(R.id.img_restaurant);
                                ImageView img_collection = dialog.findViewById(R.id.img_collection);
                                ImageView img_hotel = dialog.findViewById(R.id.img_hotel);
                                ImageView img_search = dialog.findViewById(R.id.img_search);
                                ImageView img_viewpoint = dialog.findViewById(R.id.img_viewpoint);
                                ImageView img_classification = dialog.findViewById(R.id.img_classification);

                                // Falls back to the location DataManager holds when this activity
                                // has no fix yet.
                                if (mLocation == null && DataManager.getInstance().getLocation() != null) {
                                    mLocation = DataManager.getInstance().getLocation();
                                }

                                img_restaurant.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        // Mode 0 is the restaurant search. The entry above must be
                                        // a real place, because its latlng is read directly.
                                        if (position - 1 >= 0) {
                                            switchToCuePlaceSelectionFragment(0, list.get(position - 1).latlng);
                                        } else if (mLocation != null) {
                                            switchToCuePlaceSelectionFragment(0, new double[]{mLocation.getLatitude(), mLocation.getLongitude()});
                                        } else {
                                            DialogManager.getInstance().askLocation(PocketMapActivity.this);
                                        }
                                    }
                                });

                                img_collection.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        if (position - 1 >= 0) {
                                            // The saved-places list reports its choice back
                                            // through onDataPass.
                                            switchToCueSaveListFragment(list.get(position - 1).latlng);
                                        } else if (mLocation != null) {
                                            switchToCueSaveListFragment(new double[]{mLocation.getLatitude(), mLocation.getLongitude()});
                                        } else {
                                            DialogManager.getInstance().askLocation(PocketMapActivity.this);
                                        }
                                    }
                                });

                                img_viewpoint.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        if (position - 1 >= 0) {
                                            // Mode 1 uses the hot-spot title in
                                            // switchToCuePlaceSelectionFragment.
                                            switchToCuePlaceSelectionFragment(1, list.get(position - 1).latlng);
                                        } else if (mLocation != null) {
                                            switchToCuePlaceSelectionFragment(1, new double[]{mLocation.getLatitude(), mLocation.getLongitude()});
                                        } else {
                                            DialogManager.getInstance().askLocation(PocketMapActivity.this);
                                        }
                                    }
                                });

                                img_hotel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        if (position - 1 >= 0) {
                                            // Mode 2 uses the popular-hotel title.
                                            switchToCuePlaceSelectionFragment(2, list.get(position - 1).latlng);
                                        } else if (mLocation != null) {
                                            switchToCuePlaceSelectionFragment(2, new double[]{mLocation.getLatitude(), mLocation.getLongitude()});
                                        } else {
                                            DialogManager.getInstance().askLocation(PocketMapActivity.this);
                                        }
                                    }
                                });

                                img_classification.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        if (position - 1 >= 0) {
                                            // The category list reports its choice back through
                                            // onPlaceDataPass.
                                            switchToCuePlaceListFragment(list.get(position - 1).latlng);
                                        } else if (mLocation != null) {
                                            switchToCuePlaceListFragment(new double[]{mLocation.getLatitude(), mLocation.getLongitude()});
                                        } else {
                                            DialogManager.getInstance().askLocation(PocketMapActivity.this);
                                        }
                                    }
                                });

                                img_search.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        // The picker starts only when there is a centre to start
                                        // from; otherwise only the location prompt is shown.
                                        boolean isLocationGet = true;
                                        PingPlacePicker.IntentBuilder builder = new PingPlacePicker.IntentBuilder();
                                        builder.setAndroidApiKey("YOUR_GOOGLE_API_KEY")
                                                .setMapsApiKey("YOUR_GOOGLE_API_KEY");
                                        if (position - 1 >= 0) {
                                            builder.setLatLng(new LatLng(list.get(position - 1).latlng[0], list.get(position - 1).latlng[1]));
                                        } else if (mLocation != null) {
                                            builder.setLatLng(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
                                        } else {
                                            DialogManager.getInstance().askLocation(PocketMapActivity.this);
                                            isLocationGet = false;
                                        }
                                        if (isLocationGet) {
                                            try {
                                                // The result returns in onActivityResult under
                                                // REQUEST_GET_PLACE. A missing Play Services
                                                // installation is only logged.
                                                startActivityForResult(builder.build(PocketMapActivity.this), Reference.REQUEST_GET_PLACE);
                                            } catch (GooglePlayServicesNotAvailableException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                // Recorded after the dialog's listeners are set up, but before any
                                // of them can run, so every return path fills this row.
                                PocketMapActivity.this.position = position;
                            } else {
                                Toast.makeText(PocketMapActivity.this, getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case R.id.ll_address:
                            // Centres on the place, anchors the panel, and reuses onMarkerClick to
                            // set up the info window. The marker exists because this row holds a
                            // real place.
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(list.get(position).latlng[0], list.get(position).latlng[1]), 18));
                            mLayout.setPanelState(PanelState.ANCHORED);
                            onMarkerClick(markers.get(position));
                            markers.get(position).showInfoWindow();
                            break;
                    }
                } else {
                    switch (view.getId()) {
                        case R.id.tv_function:
                            // The evaluation page needs a non-empty name, a first place ID of
                            // exactly 27 characters and a name free of the three excluded
                            // characters; otherwise a toast is shown. The info-window click
                            // applies the same test.
                            if (list.get(position).name != null && list.get(position).name.length() > 0 && list.get(position).placeID[0].length() == 27 &&
                                    !list.get(position).name.contains("°") && !list.get(position).name.contains("'") && !list.get(position).name.contains("\"")) {
                                changeToFriendCueEvaluationFragment(list.get(position).placeID[0]);
                            } else {
                                Toast.makeText(PocketMapActivity.this, getString(R.string.not_available_yet), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case R.id.tv_function2:
                            // Opens route planning with this place as the end point and the
                            // previous place, if any, as the start, using transitMode 3.
                            // REORDER_TO_FRONT brings an existing instance forward instead of
                            // stacking a new one.
                            Intent intent = new Intent(PocketMapActivity.this, TravelPlanningMapActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            Bundle bundle = new Bundle();
                            if (position - 1 >= 0) {
                                bundle.putString("startAddress", list.get(position - 1).address);
                                bundle.putDouble("startLat", list.get(position - 1).latlng[0]);
                                bundle.putDouble("startLng", list.get(position - 1).latlng[1]);
                            }
                            bundle.putString("endAddress", list.get(position).address);
                            bundle.putDouble("endLat", list.get(position).latlng[0]);
                            bundle.putDouble("endLng", list.get(position).latlng[1]);
                            bundle.putInt("transitMode", 3);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            break;
                        case R.id.tv_function3:
                            // Passing false opens the remark in read-only form.
                            showRemarkDialog(position, false);
                            break;
                        case R.id.ll_address:
                        case R.id.tv_placeName:
                            mLayout.setPanelState(PanelState.ANCHORED);
                            onMarkerClick(markers.get(position));
                            markers.get(position).showInfoWindow();
                            break;
                    }
                }
            }
        });
    }

    private void setListen() {
        // The publish timeout: if no success result removes it within 5 seconds, edit mode is
        // restored and a network-failure toast is shown.
        workRunnable = new Runnable() {
            @Override
            public void run() {
                changeEditable(true);
                Toast.makeText(PocketMapActivity.this, getString(R.string.publish_fail_check_network), Toast.LENGTH_SHORT).show();
            }
        };

        mLayout.addPanelSlideListener(new PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                if (newState.equals(PanelState.ANCHORED)) {
                    // When the panel is anchored, the list gets bottom padding equal to the layout
                    // height below the anchor point, minus the collapsed height, plus 32 dp, so
                    // its last rows can be scrolled into the visible part. For example, a height
                    // of 2000 px, anchor 0.5, panel 165 px and density 3 give 1000 − 165 + 96 =
                    // 931 px.
                    recyclerView.setPadding(0, 0, 0, (int) (mLayout.getHeight() * (1 - mLayout.getAnchorPoint()) - mLayout.getPanelHeight() + 32 * getResources().getDisplayMetrics().density));
                } else {
                    recyclerView.setPadding(0, 0, 0, 0);
                }
            }
        });

        tv_sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });
    }

    /**
     * Asks for the list name before publishing. Tapping the background or pressing Cancel returns
     * to edit mode. OK with a non-empty name leaves edit mode, starts the timeout and sends a post
     * or an edit.
     */
    private void showSettingDialog() {
        final AlertDialog dialog = DialogManager.getInstance().createDialog(this);
        // Clearing these flags lets the EditText inside the AlertDialog take focus and bring up
        // the soft keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View view = View.inflate(this, R.layout.trip_dialog, null);
        dialog.setContentView(view);
        ConstraintLayout cl_background = (ConstraintLayout) view.findViewById(R.id.cl_background);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tv_ok = (TextView) view.findViewById(R.id.tv_ok);
        EditText ed_name = (EditText) view.findViewById(R.id.ed_name);

        tv_title.setText(getString(R.string.pocket_name));
        ed_name.setText(title);

        cl_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // isClickOutside is set to false because this button already returns to edit mode
                // itself.
                isClickOutside = false;
                changeEditable(true);
            }
        });

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name keeps the dialog open with a toast; the field still shows what was
                // typed.
                title = ed_name.getText().toString();
                if (title.length() < 1) {
                    Toast.makeText(PocketMapActivity.this, getString(R.string.pocket_list_name_enter), Toast.LENGTH_SHORT).show();
                } else {
                    dialog.cancel();
                    isClickOutside = false;
                    // Leaving edit mode removes the trailing slot first, so the array sent to
                    // DataManager holds no nulls.
                    changeEditable(false);
                    handler.removeCallbacks(workRunnable);
                    // Removing the runnable before posting it again means repeated OK presses keep
                    // only one pending 5-second timeout.
                    handler.postDelayed(workRunnable, 5000);
                    tv_sort.setVisibility(View.GONE);

                    if (pocketID == null) {
                        doPocketPost(title);
                    } else {
                        doPocketEdit(title);
                    }
                }
            }
        });

        // Runs for every way the dialog is cancelled, but returns to edit mode only when no button
        // has already handled that step.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (isClickOutside) {
                    changeEditable(true);
                }
            }
        });
    }

    /**
     * Confirms and deletes the entry at `position`. Deleting the last index, which is the trailing
     * slot, does nothing.
     */
    private void showDeleteDialog(final int position) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        dialog.setContentView(R.layout.pocket_delete_dialog);
        TextView placeName = dialog.findViewById(R.id.tv_placeName);
        TextView number = dialog.findViewById(R.id.tv_number);
        Button delete = dialog.findViewById(R.id.btn_delete);
        Button cancel = dialog.findViewById(R.id.btn_cancel);

        if (list.get(position) != null) {
            placeName.setText(list.get(position).name);
        } else {
            placeName.setText("");
        }
        number.setText((position + 1) + "");

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if (position + 1 != list.size()) {
                    // When the deleted row sits between blank slots, or is the top row with a
                    // blank slot below it, two entries are removed from position − 1 (or from
                    // position), so one blank neighbour goes too. For example, [A, null, B, null]
                    // with B deleted removes index 1 twice and gives [A, null]. [A, null] with A
                    // deleted gives [null] and moves the camera to the user.
                    if ((position > 0) ? (list.get(position - 1) == null && list.get(position + 1) == null) : list.get(position + 1) == null) {
                        for (int i = 0; i < 2; i++) {
                            if (list.size() != 1) {
                                list.remove((position > 0) ? position - 1 : position);
                            } else if (mLocation != null) {
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 15.0f));
                            }
                        }
                    } else {
                        // In the usual case only the tapped entry is removed.
                        list.remove(position);
                    }
                    pocketContentAdapter.notifyDataSetChanged();
                    addMarker();
                    adapterMap.clear();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // Cancel ensures edit mode is active, which re-adds the trailing slot if it is
                // missing.
                changeEditable(true);
            }
        });
    }

    /**
     * Shows and, when b is true, edits the remark of one place. With b false the save and leave
     * buttons are hidden and the text cannot be typed into, but it still wraps across lines.
     */
    private void showRemarkDialog(final int position, boolean b) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        View view = View.inflate(this, R.layout.pocket_remark_dialog, null);
        dialog.setContentView(view);
        TextView placeName = view.findViewById(R.id.tv_placeName);
        TextView number = view.findViewById(R.id.tv_number);
        ImageView img_leave = view.findViewById(R.id.img_leave);
        final ImageView img_delete = view.findViewById(R.id.img_delete);
        final EditText ed_remark = view.findViewById(R.id.ed_remark);
        Button btn_leave = view.findViewById(R.id.btn_leave);
        Button btn_finish = view.findViewById(R.id.btn_finish);

        placeName.setText(list.get(position).name);
        number.setText((position + 1) + "");
        ed_remark.setText(list.get(position).remark);

        if (b) {
            img_leave.setVisibility(View.GONE);
        } else {
            btn_leave.setVisibility(View.GONE);
            btn_finish.setVisibility(View.GONE);
            ed_remark.setInputType(InputType.TYPE_NULL);
            ed_remark.setSingleLine(false);
        }

        ed_remark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is visible only while the remark has text.
                if (ed_remark.getText().toString().length() > 0) {
                    img_delete.setVisibility(View.VISIBLE);
                } else {
                    img_delete.setVisibility(View.GONE);
                }
            }
        });

        img_leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        img_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ed_remark.setText("");
            }
        });

        btn_leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btn_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // The remark is stored only in the local entry; it reaches the server with the
                // next publish.
                list.get(position).remark = ed_remark.getText().toString();
                pocketContentAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Lists the sort options from the string array and applies the chosen one through listSort.
     */
    private void showFilterDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        View view = View.inflate(this, R.layout.filter_dialog, null);
        dialog.setContentView(view);
        ImageView cancel = (ImageView) view.findViewById(R.id.cancel);
        ListView filter_list = (ListView) view.findViewById(R.id.filter_list);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        ListFilterDialogAdapter adapter = new ListFilterDialogAdapter(this, getResources().getStringArray(R.array.pocket_list_sort_option_list));
        filter_list.setAdapter(adapter);
        filter_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Blank slots are removed first, because the comparators read fields of every
                // entry. At least two real places are needed; with fewer, a toast is shown and a
                // trailing slot is put back. For example, [A, null] becomes [A] and then [A, null]
                // again.
                if (list.size() > 0 && list.get(list.size() - 1) == null) {
                    list.remove(list.size() - 1);
                }
                if (list.size() > 1) {
                    for (int i = list.size() - 1; i >= 0; i--) {
                        if (list.get(i) == null) {
                            list.remove(i);
                        }
                    }
                    listSort(position);
                    recyclerView.scrollToPosition(0);
                } else {
                    Toast.makeText(PocketMapActivity.this, getString(R.string.data_more_than_one_sort), Toast.LENGTH_SHORT).show();
                    list.add(null);
                }
                dialog.cancel();
            }
        });
    }

    /**
     * Option 0 sorts by ascending distance, option 1 by descending rating and option 2 by
     * descending review count. Each then re-adds the trailing slot, redraws markers, drops cached
     * info windows and toasts the option's label. Only indexes 0 to 2 are handled.
     */
    private void listSort(int position) {
        String[] all_list = getResources().getStringArray(R.array.pocket_list_sort_option_list);
        switch (position) {
            case 0:
                Collections.sort(list, new distanceComparator());
                list.add(null);
                addMarker();
                adapterMap.clear();
                pocketContentAdapter.notifyDataSetChanged();
                Toast.makeText(PocketMapActivity.this, all_list[0], Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Collections.sort(list, new ratingComparator());
                list.add(null);
                addMarker();
                adapterMap.clear();
                pocketContentAdapter.notifyDataSetChanged();
                Toast.makeText(PocketMapActivity.this, all_list[1], Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Collections.sort(list, new reviewsComparator());
                list.add(null);
                addMarker();
                adapterMap.clear();
                pocketContentAdapter.notifyDataSetChanged();
                Toast.makeText(PocketMapActivity.this, all_list[2], Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void cleanMarker() {
        // Both are cleared together so the marker list never refers to markers that were removed
        // from the map.
        markers.clear();
        mMap.clear();
    }

    /**
     * Returns the distance in metres from the current location, using DataManager's location when
     * this activity has none. With no location at all it returns 0 and sets isFirst to true, so
     * the first later fix recalculates every distance.
     */
    private float calculateDistance(double lat, double lng) {
        if (mLocation == null && DataManager.getInstance().getLocation() != null) {
            mLocation = DataManager.getInstance().getLocation();
        }
        if (mLocation != null) {
            isFirst = false;
            float[] results = new float[1];
            Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(), lat, lng, results);
            return results[0];
        } else {
            isFirst = true;
            return 0;
        }
    }

    /**
     * A linear scan over the real places that compares only the first place ID. On a match it
     * shows the repeat toast.
     */
    private boolean compareData(String placeID) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null && placeID.equals(list.get(i).placeID[0])) {
                Toast.makeText(PocketMapActivity.this, getString(R.string.place_repeat_select_other), Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return false;
    }

    //FragmentAdd
    private void switchToChatRoomGroupFragment(Bundle bundle) {
        // Replaces the simple_fragment container with a group chat, tagged with the bundle's
        // cpRoomID. commitAllowingStateLoss lets the commit go through even after the activity
        // state has been saved.
        ChatRoomGroupFragment chatRoomGroupFragment = new ChatRoomGroupFragment();
        chatRoomGroupFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        fragmentTransaction.replace(R.id.simple_fragment, chatRoomGroupFragment, bundle.getString("cpRoomID"));
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack("ChatRoomGroupFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void switchToCueSaveListFragment(double[] place) {
        // The saved-list fragment gets the search centre as lat and lng extras.
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", place[0]);
        bundle.putDouble("lng", place[1]);
        switchTo(new CueSaveListFragment(), bundle);
    }

    private void changeToFriendCueEvaluationFragment(String placeID) {
        // Opens the evaluation page in BNContentActivity. The arguments are nested under "Bundle",
        // with the fragment chosen by the enum and the category copied from this intent (0 when
        // missing).
        Bundle bundle = new Bundle();
        bundle.putString("placeID", placeID);
        if (getIntent().getExtras() != null) {
            int category = getIntent().getExtras().getInt("category");
            bundle.putInt("category", category);
        }
        bundle.putSerializable("FragmentType", BNFragmentEnum.FriendCueEvaluationFragment);
        Intent intent = new Intent(PocketMapActivity.this, BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        startActivity(intent);
    }

    private void switchToCuePlaceListFragment(double[] place) {
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", place[0]);
        bundle.putDouble("lng", place[1]);
        switchTo(new CuePlaceListFragment(), bundle);
    }

    private void switchToCuePlaceSelectionFragment(int mode, double[] place) {
        // Any mode other than 0, 1 or 2 gets no title.
        Bundle bundle = new Bundle();
        bundle.putInt("mode", mode);
        if (mode == 0) {
            bundle.putString("title", getString(R.string.restaurants));
        } else if (mode == 1) {
            bundle.putString("title", getString(R.string.hot_spot));
        } else if (mode == 2) {
            bundle.putString("title", getString(R.string.popular_hotel));
        }
        bundle.putDouble("lat", place[0]);
        bundle.putDouble("lng", place[1]);
        switchTo(new CuePlaceSelectionFragment(), bundle);
    }

    //DataUpdate
    private void doPocketPost(String title) {
        // Copies the current list into an array. The new pocketID comes back in update() as a
        // PocketPostRes.
        PocketPostReq req = new PocketPostReq();
        req.title = title;
        req.places = list.toArray(new Place[list.size()]);
        DataManager.getInstance().updatePocketPostData(req);
    }

    private void doPocketEdit(String title) {
        PocketEditReq req = new PocketEditReq();
        req.pocketID = pocketID;
        req.title = title;
        // The edit request always uses editType 0, with the full title and list.
        req.editType = 0;
        req.places = list.toArray(new Place[list.size()]);
        DataManager.getInstance().updatePocketEditData(req);
    }

    //Back
    private void setBack(FragmentManager fragmentManager) {
        // Closes the only open overlay fragment, then rebuilds the action bar and sets button
        // visibility by mode and state. It also clears isMember so edit results are handled again.
        isMember = false;
        // remove the fragment
        fragmentManager.popBackStack();
        setActionBar();
        if (editAble) {
            img_invite.setVisibility(View.GONE);
            img_edit.setVisibility(View.GONE);
            tv_finish.setVisibility(View.VISIBLE);
        } else {
            img_invite.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
            img_edit.setVisibility(state >= 2 ? View.GONE : View.VISIBLE);
            tv_finish.setVisibility(View.GONE);
        }
    }

    /**
     * With fragments on the back stack, back acts on the top one. Chat fragments close only when
     * they report their window as closed, and popping the last entry goes through setBack. With no
     * fragments, leaving while editing, or while the handler still holds a message with what 0,
     * asks for confirmation first.
     */
    @Override
    public void onBackPressed() {
        Fragment rootFragment;
        boolean isFragmentExist;

        FragmentManager fragmentManager = getSupportFragmentManager();
        int size = fragmentManager.getFragments().size();

        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Glide may add its SupportRequestManagerFragment as the last fragment, so the one
            // before it is treated as the top.
            if (fragmentManager.getFragments().get(size - 1) instanceof SupportRequestManagerFragment) {
                rootFragment = fragmentManager.getFragments().get(size - 2);
            } else {
                rootFragment = fragmentManager.getFragments().get(size - 1);
            }

            isFragmentExist = (rootFragment instanceof ChatRoomFragment) || rootFragment instanceof ChatRoomGroupFragment;

            if (isFragmentExist) {
                if (rootFragment instanceof ChatRoomFragment) {
                    if (((ChatRoomFragment) rootFragment).isWindowsClose()) {
                        if (fragmentManager.getBackStackEntryCount() == 1) {
                            setBack(fragmentManager);
                        } else {
                            fragmentManager.popBackStack();
                        }
                    }
                } else if (rootFragment instanceof ChatRoomGroupFragment) {
                    if (((ChatRoomGroupFragment) rootFragment).isWindowsClose()) {
                        if (fragmentManager.getBackStackEntryCount() == 1) {
                            setBack(fragmentManager);
                        } else {
                            fragmentManager.popBackStack();
                        }
                    }
                }
            } else {
                if (fragmentManager.getBackStackEntryCount() == 1) {
                    setBack(fragmentManager);
                } else {
                    fragmentManager.popBackStack();
                }
            }
        } else {
            // Confirming cancels the publish timeout so it cannot fire after finish.
            if (editAble || handler.hasMessages(0)) {
                DialogManager.getInstance().showMessage(this, getString(R.string.leave_pocket_list_give_up_edit_msg), true).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogManager.getInstance().cancelDialog();
                        handler.removeCallbacks(workRunnable);
                        finish();
                    }
                });
            } else {
                finish();
            }
        }
    }

    /**
     * Receives a place chosen in a chooser fragment and puts it into the slot at `position`. A
     * single back-stack entry is popped and the action bar rebuilt first, so a duplicate still
     * closes the chooser before returning.
     */
    @Override
    public void onDataPass(String address, LatLng latLng, String placeID, String name, double rating, int reviews) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 1) {
            fragmentManager.popBackStack();
            setActionBar();
            tv_finish.setVisibility(View.VISIBLE);
        }

        Place p = new Place();
        p.address = address;
        p.latlng = new double[]{latLng.latitude, latLng.longitude};

        // An empty ID skips the duplicate check and is stored as given.
        if (!placeID.equals("")) {
            if (compareData(placeID)) {
                return;
            }
        }
        p.placeID = new String[]{placeID};
        p.name = name;
        p.rating = rating;
        p.reviews = reviews;
        p.distance = calculateDistance(latLng.latitude, latLng.longitude);

        // Uses the same replace-or-insert rule as the picker path in onActivityResult, but inserts
        // immediately, with the rating taken from the caller.
        if (list.size() > position + 1) {
            list.set(position, p);
        } else {
            list.add(position, p);
        }
        addMarker();
        adapterMap.remove(String.valueOf(position));
        pocketContentAdapter.notifyDataSetChanged();

        if (position + 2 == list.size()) {
            recyclerView.scrollToPosition(list.size() - 1);
        }
    }

    @Override
    public void onPlaceDataPass(String address, LatLng latLng, String placeID, String name, double rating, int reviews) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 1) {
            fragmentManager.popBackStack();
            setActionBar();
            tv_finish.setVisibility(View.VISIBLE);
        }

        Place p = new Place();
        p.address = address;
        p.latlng = new double[]{latLng.latitude, latLng.longitude};

        if (!placeID.equals("")) {
            if (compareData(placeID)) {
                return;
            }
        }
        p.placeID = new String[]{placeID};
        p.name = name;
        p.rating = rating;
        p.reviews = reviews;
        p.distance = calculateDistance(latLng.latitude, latLng.longitude);

        if (list.size() > position + 1) {
            list.set(position, p);
        } else {
            list.add(position, p);
        }
        addMarker();
        adapterMap.remove(String.valueOf(position));
        pocketContentAdapter.notifyDataSetChanged();

        if (position + 2 == list.size()) {
            recyclerView.scrollToPosition(list.size() - 1);
        }
    }

    /**
     * DataManager may notify from another thread, so UI work is posted with runOnUiThread. Only
     * status 0 is acted on; any other status leaves the 5-second timeout to restore edit mode.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof PocketPostRes) {
            final PocketPostRes res = (PocketPostRes) arg;
            if (res.status == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(workRunnable);
                        // Storing the returned ID makes later publishes go through doPocketEdit.
                        pocketID = res.pocketID;
                        changeEditable(false);
                        img_invite.setVisibility(View.VISIBLE);
                        img_edit.setVisibility(View.VISIBLE);
                        calculateDisplayTitle();
                        setTitle(displayTitle, false);

                        Toast.makeText(PocketMapActivity.this, getString(R.string.post_success), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else if (arg instanceof PocketEditRes) {
            final PocketEditRes res = (PocketEditRes) arg;
            // Edit results are ignored while the member fragment is open. The invite button comes
            // back only for state 0.
            if (res.status == 0 && !isMember) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(workRunnable);
                        changeEditable(false);
                        if (state == 0) {
                            img_invite.setVisibility(View.VISIBLE);
                        }
                        img_edit.setVisibility(View.VISIBLE);
                        calculateDisplayTitle();
                        setTitle(displayTitle, false);

                        Toast.makeText(PocketMapActivity.this, getString(R.string.edit_success), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Maps a marker back to its list index through the snippet, centres on it at zoom 18 and
     * scrolls the list to its row. Returning true stops the map's default handling, so the code
     * decides when the info window appears.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        String position = marker.getSnippet();
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(list.get(Integer.parseInt(position)).latlng[0], list.get(Integer.parseInt(position)).latlng[1]), 18));
        mLayout.setPanelState(PanelState.ANCHORED);
        recyclerView.scrollToPosition(Integer.parseInt(position));

        // On the first click for an index, the adapter starts its network loads and the new
        // MarkerHandler shows the window once the photo step ends. Later clicks reuse the cached
        // adapter and show the window at once.
        if (adapterMap.get(position) == null) {
            markerHandler = new MarkerHandler(markers, position);
            adapterMap.put(position, new CustomInfoWindowAdapter(Integer.parseInt(position)));
            mMap.setInfoWindowAdapter(adapterMap.get(position));
        } else {
            mMap.setInfoWindowAdapter(adapterMap.get(position));
            markers.get(Integer.parseInt(position)).showInfoWindow();
        }

        // The listener is set again on every click, and tapping the window opens the evaluation
        // page under the same rule as the view-mode tv_function row.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                int index = Integer.parseInt(marker.getSnippet());
                if (list.get(index).name != null && list.get(index).name.length() > 0 && list.get(index).placeID[0].length() == 27 &&
                        !list.get(index).name.contains("°") && !list.get(index).name.contains("'") && !list.get(index).name.contains("\"")) {
                    changeToFriendCueEvaluationFragment(list.get(index).placeID[0]);
                } else {
                    Toast.makeText(PocketMapActivity.this, getString(R.string.not_available_yet), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return true;
    }

    /**
     * Returns true only when there is an active network that reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = null;
        NetworkInfo activeNetworkInfo = null;
        boolean isAvailable = false;

        if (null != getApplicationContext()) {
            connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Results that arrive while the activity is stopped are not delivered here; onStart
        // registers the observer again.
        DataManager.getInstance().deleteObserver(this);
        hideKeyboard();
    }

    @Override
    protected void onDestroy() {
        // Location updates started in onMapReady stop only here, so they continue while the
        // activity is stopped.
        LocationGetManager.getInstance().stopMyLocationGet();
        DataManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Hides the keyboard and clears focus when an up or move event falls outside the focused
     * EditText. The field's band is taken as its height from its left edge across a full screen
     * width. For example, a field at top 400 px with height 100 px counts a touch at y 550 as
     * outside. The event is always passed on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        if (v != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText) {
            int[] leftTop = {0, 0};
            int left, right, top, bottom;

            v.getLocationInWindow(leftTop);
            left = leftTop[0];
            top = leftTop[1];
            bottom = top + v.getHeight();
            right = left + getResources().getDisplayMetrics().widthPixels;

            if ((event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) == false) {
                hideKeyboard();
                v.clearFocus();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Sorts by ascending distance, so places with an unknown distance (stored as 0) come first.
     */
    private class distanceComparator implements Comparator<Place> {
        @Override
        public int compare(Place a, Place b) {
            return Float.compare(a.distance, b.distance);
        }
    }

    /**
     * Arguments are reversed to sort the highest rating first.
     */
    private class ratingComparator implements Comparator<Place> {
        @Override
        public int compare(Place a, Place b) {
            return Double.compare(b.rating, a.rating);
        }
    }

    /**
     * Arguments are reversed to sort the highest review count first.
     */
    private class reviewsComparator implements Comparator<Place> {
        @Override
        public int compare(Place a, Place b) {
            return Integer.compare(b.reviews, a.reviews);
        }
    }

    /**
     * Builds the info window for one list index, using its own inflated view. The distance is
     * filled in at once, while name, address, rating and the first photo load asynchronously. The
     * map renders an info window as an image when it is shown, so the handler re-shows it after
     * the photo step to pick up the new content.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private View windows = View.inflate(PocketMapActivity.this, R.layout.pocket_place_info, null);

        CustomInfoWindowAdapter(final int position) {
            ImageView img_place = windows.findViewById(R.id.img_place);
            TextView tv_placeName = windows.findViewById(R.id.tv_placeName);
            TextView tv_address = windows.findViewById(R.id.tv_address);
            TextView tv_distance = windows.findViewById(R.id.tv_distance);
            RatingBar rb_place = windows.findViewById(R.id.rb_place);
            TextView tv_star = windows.findViewById(R.id.tv_star);

            // Converts metres to kilometres for the format string; for example, 2350 m is passed
            // as 2.35.
            tv_distance.setText(getString(R.string.unit_distance_km, calculateDistance(list.get(position).latlng[0], list.get(position).latlng[1]) / 1000));

            if (isNetworkAvailable()) {
                // Fills in the server's name, address and rating. This callback does not re-show
                // the window, so its values appear on the next redraw.
                Places.detail(list.get(position).placeID[0], new Places.DetailCallback() {
                    @Override
                    public void onDetailSuccess(String json) {
                        PlacesDetailRes res = new Gson().fromJson(json, PlacesDetailRes.class);
                        if (res.result != null) {
                            if (res.result.name != null) {
                                tv_placeName.setText(res.result.name);
                            }
                            tv_address.setText(res.result.formatted_address);
                            rb_place.setRating((float) res.result.rating);
                            tv_star.setText(res.result.rating + getString(R.string.unit_review_count, res.result.user_ratings_total));
                        }
                    }
                });
                // Initialises the Places SDK only on first use, with the key from resources.
                if (!com.google.android.libraries.places.api.Places.isInitialized()) {
                    com.google.android.libraries.places.api.Places.initialize(PocketMapActivity.this.getApplicationContext(), getString(R.string.GOOGLE_API_KEY));
                }

                final PlacesClient placesClient = com.google.android.libraries.places.api.Places.createClient(PocketMapActivity.this.getApplicationContext());
                FetchPlaceRequest request = FetchPlaceRequest.newInstance(list.get(position).placeID[0], Arrays.asList(com.google.android.libraries.places.api.model.Place.Field.PHOTO_METADATAS));
                placesClient.fetchPlace(request).addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
                    @Override
                    public void onSuccess(FetchPlaceResponse response) {
                        com.google.android.libraries.places.api.model.Place place = response.getPlace();
                        final List<PhotoMetadata> metadata = place.getPhotoMetadatas();
                        // Without photo metadata the image is hidden, and the window is still
                        // re-shown so the text fields refresh.
                        if (metadata == null || metadata.size() < 1) {
                            img_place.setVisibility(View.GONE);
                            // Reads the markerHandler field when the callback runs, so it uses
                            // whichever handler the latest first-time marker click created.
                            markerHandler.sendEmptyMessage(100);
                            return;
                        }

                        // Requests the first photo, limited to 300 by 300 pixels.
                        FetchPhotoRequest photoRequest = FetchPhotoRequest.builder(metadata.get(0)).setMaxHeight(300).setMaxWidth(300).build();
                        placesClient.fetchPhoto(photoRequest).addOnSuccessListener(new OnSuccessListener<FetchPhotoResponse>() {
                            @Override
                            public void onSuccess(FetchPhotoResponse fetchPhotoResponse) {
                                img_place.setImageBitmap(fetchPhotoResponse.getBitmap());
                                img_place.setVisibility(View.VISIBLE);
                                markerHandler.sendEmptyMessage(100);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                img_place.setVisibility(View.GONE);
                                markerHandler.sendEmptyMessage(100);
                                if (e instanceof ApiException) {
                                    final ApiException apiException = (ApiException) e;
                                    int statusCode = apiException.getStatusCode();
                                    Method.logE("Place", "Not found: " + e.getMessage() + " Code: " + statusCode);
                                }
                            }
                        });
                    }
                });
            } else {
                Toast.makeText(PocketMapActivity.this, getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Returning the whole view here makes the map use it as the complete window, so
         * getInfoContents is not consulted.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return windows;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    /**
     * Re-shows the info window of one marker index when it receives what 100. It holds the marker
     * list and the index only through weak references.
     */
    private static class MarkerHandler extends Handler {
        private final WeakReference<ArrayList<Marker>> marker;
        private final WeakReference<Integer> position;

        private MarkerHandler(ArrayList<Marker> marker, String position) {
            this.marker = new WeakReference<>(marker);
            // The index arrives as the snippet text and is parsed once here.
            this.position = new WeakReference<>(Integer.parseInt(position));
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                // Uses the marker list that the activity has at message time; addMarker keeps
                // clearing and refilling that same list object.
                this.marker.get().get(position.get()).showInfoWindow();
            }
        }
    }
}
