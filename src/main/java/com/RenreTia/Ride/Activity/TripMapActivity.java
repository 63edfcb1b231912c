/*
 * Lets the user build and view a multi-day trip on a map. A sliding panel lists the shown day's
 * places, the map draws numbered markers joined by a dashed line, and a row of day tabs switches
 * between days. The shown day's places live in list, which in edit mode ends with a null add row
 * and may hold null empty slots, and markers mirrors list index for index. Switching days,
 * finishing or deleting first folds list into schedules through saveSchedule. Finishing sends
 * every day to DataManager, whose post or edit result returns through update, and a five-second
 * runnable restores editing if no success arrives.
 */
package com.RenreTia.Ride.Activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Ride.Adapter.FirendCue.PlainAdapter;
import com.RenreTia.Ride.DataType.FriendCue.Place;
import com.RenreTia.Ride.DataType.FriendCue.Schedule;
import com.RenreTia.Ride.DataType.FriendCue.TripEdit.TripEditReq;
import com.RenreTia.Ride.DataType.FriendCue.TripEdit.TripEditRes;
import com.RenreTia.Ride.DataType.FriendCue.TripPost.TripPostReq;
import com.RenreTia.Ride.DataType.FriendCue.TripPost.TripPostRes;
import com.RenreTia.Ride.DataType.GoogleAPI.Places.PlacesDetailRes;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomFragment;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomGroupFragment;
import com.RenreTia.Ride.Fragment.FriendCue.CuePlaceListFragment;
import com.RenreTia.Ride.Fragment.FriendCue.CuePlaceSelectionFragment;
import com.RenreTia.Ride.Fragment.FriendCue.CueSaveListFragment;
import com.RenreTia.Ride.Fragment.FriendCue.TripMemberFragment;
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
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.net.FetchPhotoRequest;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.Gson;
import com.rtchagas.pingplacepicker.PingPlacePicker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

public class TripMapActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback,
        View.OnClickListener, Observer, CueSaveListFragment.OnDataPass, CuePlaceListFragment.OnDataPass,
        CuePlaceSelectionFragment.OnDataPass, GoogleMap.OnMarkerClickListener {
    private MapFragment mFragment;
    private GoogleMap mMap;
    private Location mLocation;
    private ImageView img_chat;
    private ImageView img_invite;
    private ImageView img_edit;
    private SlidingUpPanelLayout mLayout;
    private int width;
    private LinearLayout ll_group;
    private TextView tv_new;
    private TextView tv_finish;
    private TextView tv_delete;
    private TextView tv_day;
    private TextView tv_date;
    private TextView tv_time;
    private RecyclerView recyclerView;
    private HorizontalScrollView horizontalScrollView;
    private PlainAdapter plainAdapter;
    private LinearLayout.LayoutParams lp;
    private int pixels;
    private Calendar c;
    /**
     * Day tab views in display order; index i is the tab for day i + 1, so its order must match
     * schedules.
     */
    private ArrayList<TextView> days = new ArrayList<>();
    /**
     * Places of the shown day in visiting order. Null entries are rows without a place: the
     * trailing add row while editing, and empty slots inserted below a place. markers, the adapter
     * and the marker snippets all index into it.
     */
    private ArrayList<Place> list = new ArrayList<>();
    /**
     * Saved days; entry day - 1 holds that day's start time and places. The shown day is only
     * written here by saveSchedule, so it can lag behind list.
     */
    private ArrayList<Schedule> schedules = new ArrayList<>();
    /**
     * Parallel to list: a Marker for each place and null for each empty row, so a list position
     * and a marker position always match after addMarker.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
    private CustomItemTouchHelper customItemTouchHelper;
    private Polyline polyline;
    private MarkerHandler markerHandler;
    /**
     * Start row of the drag in progress, -1 when none; set on the first accepted move and reset in
     * onMoveFinish.
     */
    private int originPosition = -1;
    /**
     * Row being worked on, shared by calculateDistance, the place callbacks and onActivityResult;
     * callers set it before calling those.
     */
    private int position;
    /**
     * Info window adapters cached under a "day,row" key so a row's details are fetched once;
     * cleared or pruned whenever rows shift, because the key holds a row index.
     */
    private HashMap<String, CustomInfoWindowAdapter> adapterMap = new HashMap<>();
    /**
     * One-based number of the day being shown.
     */
    private int day = 1;
    private boolean editAble = true;
    private String title;
    private String displayTitle;
    private String tripID;
    private String lastReadHash;
    private boolean enterPicker = false;
    /**
     * Set by the caller; 0 allows the invite button, and 2 or more hides the edit button.
     */
    private int state;
    /**
     * When true, the chat button finishes this screen instead of opening the group chat.
     */
    private boolean isFromBNContent = false;
    /**
     * False only while a screen opened offline waits for the map; day tabs are then built in
     * onCreate, and changeDay skips marker redraws until onMapLoaded sets it true.
     */
    private boolean isNetworkOpen = true;
    private boolean isClickOutside = true; //點擊dialog外部關閉的狀態
    /**
     * Runs workRunnable after a submit; the pending post is a message with what 0, which
     * onBackPressed checks through hasMessages(0).
     */
    private Handler handler = new Handler();
    private Runnable workRunnable;
    /**
     * True while the group chat fragment is open; dispatchTouchEvent then leaves keyboard handling
     * alone.
     */
    private boolean isChatRoom = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_map);
        // Registers for DataManager results; onStart registers again, which java.util.Observable
        // ignores for an observer already in its set.
        DataManager.getInstance().addObserver(this);
        width = getResources().getDisplayMetrics().widthPixels;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the user is asked to turn location on, but setup continues either way.
        if (lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            DialogManager.getInstance().askLocation(this);
        }
        // Defaults for a new plan; the extras below replace them when present.
        title = displayTitle = getString(R.string.new_trip_plan);
        if (getIntent().getExtras() != null) {
            Bundle b = getIntent().getExtras();
            state = b.getInt("state", 0);
            editAble = b.getBoolean("editAble", true);
            title = b.getString("title", getString(R.string.new_trip_plan));
            tripID = b.getString("tripID", null);
            lastReadHash = b.getString("lastReadHash", "");
            isFromBNContent = b.getBoolean("isFromBNContent", false);
            calculateDisplayTitle();
            // A saved trip: every day goes into schedules and day 1's places into list. The loop
            // stores on each place the distance to the next one, so for A, B, C it sets A to A-B
            // and B to B-C and leaves C as received.
            if (b.getSerializable("schedule") != null) {
                Collections.addAll(schedules, (Schedule[]) b.getSerializable("schedule"));
                list.addAll(Arrays.asList(schedules.get(0).places));
                float[] distance = new float[1];
                for (int i = 0; i < list.size() - 1; i++) {
                    Location.distanceBetween(list.get(i).latlng[0], list.get(i).latlng[1],
                            list.get(i + 1).latlng[0], list.get(i + 1).latlng[1], distance);
                    list.get(i).distance = distance[0];
                }
            } else if (b.getString("address") != null) {
                // Opened on a single place: it becomes the only row of day 1.
                Place place = new Place();
                place.address = b.getString("address");
                place.latlng = new double[]{b.getDouble("lat"), b.getDouble("lng")};
                place.placeID = new String[]{b.getString("placeID")};
                place.name = b.getString("name");
                list.add(place);
            }
        }
        setActionBar();
        findView();
        tv_new.setVisibility(editAble ? View.VISIBLE : View.GONE);
        tv_delete.setVisibility(editAble ? View.VISIBLE : View.GONE);
        showTime();
        // Must run before setPanelHeight below: the collapsed height is 11 × pixels = 55 dp, e.g.
        // 165 px at density 3.
        calculatePixel();
        // 收合上滑面板時底下顯示高度
        mLayout.setPanelHeight(pixels * 11);

        //初始化list
        initList();
        // Offline, onMapLoaded will not build the day tabs, so they are built here; this listener
        // opens remarks in read-only mode and shows a failure toast for other row actions.
        // setListListen installs the full listener once the map loads.
        if (!DataManager.getInstance().isNetworkAvailable()) {
            isNetworkOpen = false;
            initDayList();
            plainAdapter.setOnItemClickListener((view, position) -> {
                if (!editAble) {
                    switch (view.getId()) {
                        case R.id.tv_function3:
                            showRemarkDialog(position, false);
                            break;
                        case R.id.tv_point:
                        case R.id.cl_marker:
                        case R.id.ll_address:
                        case R.id.tv_function:
                        case R.id.tv_function2:
                            Toast.makeText(TripMapActivity.this, getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            });
        }
        // Setup continues in onMapReady and then onMapLoaded, which adds markers, listeners and
        // the edit state.
        mFragment.getMapAsync(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DataManager.getInstance().addObserver(this);
        enterPicker = false;
    }

    @Override
    protected void onResume() {
        // Location updates restart on every resume and are stopped in onDestroy; the newest fix
        // goes to mLocation.
        super.onResume();
        //重新開始更新定位
        LocationGetManager.getInstance().startMyLocationGet(this, newLocation -> mLocation = newLocation);
    }

    /**
     * Builds the toolbar buttons and title. Also called again by setBack and the place callbacks
     * after a fragment is popped, which rebinds these listeners.
     */
    private void setActionBar() {
        //訊息
        img_chat = setButton(0, R.drawable.ic_chat3);
        img_chat.setColorFilter(getResources().getColor(android.R.color.white));
        // Opened from BNContentActivity, the chat is already the previous screen, so this just
        // finishes.
        img_chat.setOnClickListener(view -> {
            if (isFromBNContent) {
                //從BNContentActivity進入時直接finish返回
                finish();
            } else {
                isChatRoom = true;
                Bundle bundle = new Bundle();
                bundle.putString("cpRoomID", tripID);
                // Room type 8 with the trip id as room id opens the trip's group chat;
                // lastReadHash is refreshed from that fragment in onBackPressed.
                bundle.putInt("roomType", 8);
                bundle.putString("lastReadHash", lastReadHash);
                switchToChatRoomGroupFragment(bundle);
            }
        });
        //邀請
        img_invite = setButton(1, R.drawable.ic_invite2);
        img_invite.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("tripID", tripID);
            switchTo(new TripMemberFragment(), bundle);
        });
        //編輯
        img_edit = setButton(2, R.drawable.ic_edit3);
        // Enters edit mode: changeEditable adds the add row, then the panel expands and scrolls to
        // it. The toolbar icons stay hidden until update reports a successful save.
        img_edit.setOnClickListener(view -> {
            changeEditable(true);
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            recyclerView.scrollToPosition(list.size() - 1);
            img_chat.setVisibility(View.GONE);
            img_invite.setVisibility(View.GONE);
            img_edit.setVisibility(View.GONE);
        });
        //完成
        tv_finish = setButtonText(1, getString(R.string.finish));
        tv_finish.setOnClickListener(view -> {
            hideKeyboard();
            // saveSchedule stores the shown day and strips its trailing add row from list, which
            // is why the empty-day branch below appends it again before returning.
            saveSchedule();
            // Stops at the first day with no rows at all, naming it one-based in the toast.
            for (int i = 0; i < schedules.size(); i++) {
                if (schedules.get(i).places.length < 1) {
                    Toast.makeText(TripMapActivity.this, getString(R.string.unit_trip_day_empty, (i + 1)), Toast.LENGTH_SHORT).show();
                    list.add(null);
                    return;
                }
            }
            // Removes empty slots from every day. Walking from the end keeps the remaining indices
            // valid, and calculateDistance at the removed index relinks the place before the gap:
            // [A, null, B] becomes [A, B] with A's distance set to A-B. Only days that lost a slot
            // get a new Schedule.
            for (int i = 0; i < schedules.size(); i++) {
                list.clear();
                list.addAll(Arrays.asList(schedules.get(i).places));
                boolean clean = false;
                for (int j = schedules.get(i).places.length - 1; j >= 0; j--) {
                    if (schedules.get(i).places[j] == null) {
                        list.remove(j);
                        position = j;
                        calculateDistance();
                        clean = true;
                    }
                }
                if (clean) {
                    Schedule schedule = new Schedule();
                    schedule.time = schedules.get(i).time;
                    schedule.places = list.toArray(new Place[0]);
                    schedules.set(i, schedule);
                }
            }
            // Reloads the shown day without placeholders, redraws it and asks for the trip name;
            // isClickOutside is reset so a dismissal that bypasses the buttons returns to editing.
            list.clear();
            list.addAll(Arrays.asList(schedules.get(day - 1).places));
            addMarker();
            adapterMap.clear();
            isClickOutside = true;
            showDialog();
        });

        setTitle(displayTitle);
        setBack(true);
    }

    /**
     * Trims the title one trailing character at a time until its width at 18 dp fits the screen
     * width minus 250 dp minus an ellipsis, then appends "...". On a 1080 px screen at density 3
     * the room is 1080 - 750 = 330 px less the ellipsis width.
     */
    private void calculateDisplayTitle() {
        displayTitle = title;
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint();
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics()));
        float width = paint.measureText(displayTitle);
        float point = paint.measureText("...");
        int widthPixel = getResources().getDisplayMetrics().widthPixels;
        int count = displayTitle.length();
        int times = 0;
        while (widthPixel - margin - point < width) {
            times++;
            width = paint.measureText(displayTitle.substring(0, count - times));
        }
        if (times != 0) {
            displayTitle = displayTitle.substring(0, count - times) + "...";
        }
    }

    /** 修改是否能編輯行程<br>
     * 加入或移除下方推動的點<br>
     * 修改是否可以拖移清單<br>
     * 修改新增、刪除天數及完成鈕是否可見<br>
     * @param editable 是否可編輯行程*/
    private void changeEditable(boolean editable) {
        // Needs a non-empty list when enabling. The trailing null is the add row: appended when
        // editing starts unless already there, and removed when editing ends.
        if (editable && list.get(list.size() - 1) != null) {
            list.add(null);
        } else if (!editable && list.size() > 0 && list.get(list.size() - 1) == null) {
            list.remove(list.size() - 1);
        }
        // Stores the new mode in editAble and hands it to the adapter in one step.
        plainAdapter.editAble((editAble = editable));
        if (editable) {
            customItemTouchHelper.setDragEnable(true);
            // The last row cannot be dragged, so the add row stays at the bottom.
            customItemTouchHelper.setLastItemDragLocked(true);
        } else {
            customItemTouchHelper.setDragEnable(false);
            customItemTouchHelper.setLastItemDragLocked(false);
        }
        tv_new.setVisibility(editAble ? View.VISIBLE : View.GONE);
        tv_delete.setVisibility(editAble ? View.VISIBLE : View.GONE);
        tv_finish.setVisibility(editAble ? View.VISIBLE : View.GONE);
    }

    private void findView() {
        mFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mLayout = findViewById(R.id.sliding_layout);
        horizontalScrollView = findViewById(R.id.horizontalScrollView);
        ll_group = findViewById(R.id.ll_group);
        tv_new = findViewById(R.id.tv_new);
        tv_day = findViewById(R.id.tv_day);
        tv_date = findViewById(R.id.tv_date);
        tv_time = findViewById(R.id.tv_time);
        tv_delete = findViewById(R.id.tv_delete);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Shows day 1's saved start time, or the current time for a new plan, in Asia/Taipei time; c
     * keeps this value for saveSchedule and changeDay.
     */
    private void showTime() {
        c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        if (schedules.size() > 0) {
            c.setTimeInMillis(schedules.get(0).time);
        }
        // Calendar months are zero-based, hence + 1; the %02d padding is relied on when
        // saveSchedule and the pickers parse this text back.
        tv_date.setText(String.format("%d/%02d/%02d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
        tv_time.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
    }

    /**
     * pixels is 5 dp, e.g. 15 px at density 3; it is the tab padding, each tab's right margin and
     * the unit of the collapsed panel height.
     */
    private void calculatePixel() {
        pixels = (int) (5 * getResources().getDisplayMetrics().density);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, pixels, 0);
    }

    /**
     * In edit mode the list starts with the add row appended, which for a new plan is its only
     * row.
     */
    private void initList() {
        if (editAble) {
            list.add(null);
        }
        plainAdapter = new PlainAdapter(list, editAble);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(plainAdapter);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setAllGesturesEnabled(false);//設定所有手勢
        mMap.getUiSettings().setMapToolbarEnabled(false);//點marker後不要出現工具
        mMap.getUiSettings().setZoomControlsEnabled(false);//設定放大縮小鈕
        mMap.setOnMarkerClickListener(this);
        setLocationButton();
        // Bottom padding of 34% of the screen height moves the map's center and controls above
        // that strip; gestures stay off until onMapLoaded.
        mMap.setPadding(0, 0, 0, (int) (getResources().getDisplayMetrics().heightPixels * 0.34));
        // Starting camera on a fixed coordinate at zoom 15; a location fix replaces it only while
        // list is empty, and addMarker later frames the places.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(25.0329694, 121.56541770000001), 15f));
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        mMap.setMyLocationEnabled(true);
        LocationGetManager.getInstance().startMyLocationGet(this, newLocation -> {
            mLocation = newLocation;
            if (list.size() < 1) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 15f));
            }
        });
        mMap.setOnMapLoadedCallback(this);
    }

    /**
     * Restyles the map's own location button, found through numeric view ids inside the map view,
     * to 55 dp square at the top right with 30 px margins; nothing changes when the first lookup
     * finds no view.
     */
    private void setLocationButton() {
        View mapView = mFragment.getView();

        if (mapView != null && mapView.findViewById(Integer.parseInt("1")) != null) {
            // Get the button view
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            ((ImageView) locationButton).setImageResource(R.drawable.transport_location_icon);
            // and place it on the top right
            int size = (int) (getResources().getDisplayMetrics().density * 55f);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
            // align to the right
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 30, 30, 0);
            locationButton.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onMapLoaded() {
        mMap.getUiSettings().setAllGesturesEnabled(true);//設定所有手勢
        // Offline, the tabs were built in onCreate, so building them again here would duplicate
        // them.
        if (isNetworkOpen) {
            initDayList();
        }
        addMarker();
        setListListen();
        setListen();
        changeEditable(editAble);
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        if (editAble) {
            customItemTouchHelper.setDragEnable(true);
            customItemTouchHelper.setLastItemDragLocked(true);
        } else {
            customItemTouchHelper.setDragEnable(false);
            customItemTouchHelper.setLastItemDragLocked(false);
        }
        // Read-only shows chat; invite also needs state 0 and edit needs state below 2, so state 1
        // shows chat and edit but not invite.
        img_chat.setVisibility(editAble ? View.GONE : View.VISIBLE);
        img_invite.setVisibility(editAble || state != 0 ? View.GONE : View.VISIBLE);
        img_edit.setVisibility(editAble || state >= 2 ? View.GONE : View.VISIBLE);
        tv_new.setVisibility(editAble ? View.VISIBLE : View.GONE);
        tv_finish.setVisibility(editAble ? View.VISIBLE : View.GONE);
        // From here on changeDay also redraws markers.
        isNetworkOpen = true;
    }

    /**
     * One tab per saved day, or a single tab for a new plan; the first tab starts highlighted
     * because the screen opens on day 1.
     */
    private void initDayList() {
        for (Schedule schedule : schedules) {
            newDay();
        }
        if (schedules.size() < 1) {
            newDay();
        }
        days.get(0).setBackgroundResource(R.drawable.rectangle_shadow_blue3);
        days.get(0).setTextColor(Color.WHITE);
    }

    /**
     * The tab's id and label number are the group's child count before insertion, and it goes in
     * just before the group's last child, which therefore stays at the end. onClick finds the day
     * from the tab's index in days, not from this id.
     */
    private void newDay() {
        TextView tv_function = new TextView(this);
        tv_function.setId(ll_group.getChildCount());
        tv_function.setText(getString(R.string.unit_day, ll_group.getChildCount()));
        tv_function.setTextColor(Color.BLACK);
        tv_function.setBackgroundResource(R.drawable.btn_rectangle_blue);
        tv_function.setPadding(pixels, pixels, pixels, pixels);
        tv_function.setLayoutParams(lp);
        tv_function.setOnClickListener(this);
        ll_group.addView(tv_function, ll_group.getChildCount() - 1);
        days.add(tv_function);
    }

    /**
     * Shows one marker's info window when it receives message 100. The info window adapter sends
     * it once its photo lookup ends; a map info window is drawn as a snapshot, so showing it again
     * is what makes loaded contents appear.
     */
    static private class MarkerHandler extends Handler {

        /**
         * 以弱引用持有標記清單，收到100時顯示該位置標記的資訊視窗
         */
        private final WeakReference<ArrayList<Marker>> marker;
        private final WeakReference<Integer> position;

        private MarkerHandler(ArrayList<Marker> marker, String position) {
            this.marker = new WeakReference<>(marker);
            // The string is the marker's row in list and markers, taken from its snippet.
            this.position = new WeakReference<>(Integer.parseInt(position));
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                marker.get().get(position.get()).showInfoWindow();
            }
        }
    }

    /**
     * One info window view for a row, filled asynchronously; onMarkerClick caches it per day and
     * row in adapterMap.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private View windows;

        CustomInfoWindowAdapter(int position) {
            windows = View.inflate(TripMapActivity.this, R.layout.pocket_place_info, null);
            ImageView img_place = windows.findViewById(R.id.img_place);
            TextView tv_placeName = windows.findViewById(R.id.tv_placeName);
            TextView tv_address = windows.findViewById(R.id.tv_address);
            TextView tv_distance = windows.findViewById(R.id.tv_distance);
            RatingBar rb_place = windows.findViewById(R.id.rb_place);
            TextView tv_star = windows.findViewById(R.id.tv_star);
            // Falls back to the location DataManager holds when no fix has arrived; with neither,
            // the distance text stays as laid out.
            if (mLocation == null && DataManager.getInstance().getLocation() != null) {
                mLocation = DataManager.getInstance().getLocation();
            }
            if (mLocation != null) {
                float[] distance = new float[1];
                Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(),
                        list.get(position).latlng[0], list.get(position).latlng[1], distance);
                // Passes kilometers to the format, e.g. 2350 m becomes 2.35.
                tv_distance.setText(getString(R.string.unit_distance_km, distance[0] / 1000));
            }
            if (DataManager.getInstance().isNetworkAvailable()) {
                // Name, address and rating come from the Places web lookup parsed with Gson; the
                // name is only replaced when the response carries one.
                Places.detail(list.get(position).placeID[0], s -> {
                    PlacesDetailRes responsePlaceDetail = new Gson().fromJson(s, PlacesDetailRes.class);
                    if (responsePlaceDetail.result != null) {
                        if (responsePlaceDetail.result.name != null) {
                            tv_placeName.setText(responsePlaceDetail.result.name);
                        }
                        tv_address.setText(responsePlaceDetail.result.formatted_address);
                        rb_place.setRating(responsePlaceDetail.result.rating);
                        tv_star.setText(responsePlaceDetail.result.rating + getString(R.string.unit_review_count, responsePlaceDetail.result.user_ratings_total));
                    }
                });
                // The Places SDK is initialized on first use and asked only for photo metadata.
                if (!com.google.android.libraries.places.api.Places.isInitialized()) {
                    com.google.android.libraries.places.api.Places.initialize(getApplicationContext(), getString(R.string.GOOGLE_API_KEY));
                }
                PlacesClient client = com.google.android.libraries.places.api.Places.createClient(getApplicationContext());

                // Specify the fields to return.
                List<com.google.android.libraries.places.api.model.Place.Field> placeFields =
                        Collections.singletonList(com.google.android.libraries.places.api.model.Place.Field.PHOTO_METADATAS);
                FetchPlaceRequest request = FetchPlaceRequest.newInstance(list.get(position).placeID[0], placeFields);

                client.fetchPlace(request).addOnSuccessListener((response) -> {
                    com.google.android.libraries.places.api.model.Place place = response.getPlace();

                    // Get the photo metadata.
                    if (place.getPhotoMetadatas() == null || place.getPhotoMetadatas().size() < 1) {
                        img_place.setVisibility(View.GONE);
                        // markerHandler is read when this callback runs, so it is whichever
                        // handler onMarkerClick created most recently.
                        markerHandler.sendEmptyMessage(100);
                        return;
                    }
                    PhotoMetadata photoMetadata = place.getPhotoMetadatas().get(0);
                    // Requests at most 300 × 300 pixels; the window is shown again after the
                    // bitmap is set, and also on failure without an image.
                    FetchPhotoRequest photoRequest = FetchPhotoRequest.builder(photoMetadata)
                            .setMaxHeight(300)
                            .setMaxWidth(300)
                            .build();
                    client.fetchPhoto(photoRequest).addOnSuccessListener((fetchPhotoResponse) -> {
                        Bitmap bitmap = fetchPhotoResponse.getBitmap();
                        img_place.setImageBitmap(bitmap);
                        img_place.setVisibility(View.VISIBLE);
                        markerHandler.sendEmptyMessage(100);
                    }).addOnFailureListener((exception) -> {
                        img_place.setVisibility(View.GONE);
                        markerHandler.sendEmptyMessage(100);
                        if (exception instanceof ApiException) {
                            final ApiException apiException = (ApiException) exception;
                            int statusCode = apiException.getStatusCode();
                            Method.logE("Place", "Not found: " + exception.getMessage()
                                    + " Code: " + statusCode);
                        }
                    });
                });
            } else {
                // Offline only the distance can be filled, and no message 100 is sent from here.
                Toast.makeText(TripMapActivity.this, getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Returning the whole view makes the map use it as the complete window, so getInfoContents
         * is not consulted.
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
     * Redraws every marker and the route for list and moves the camera. One inflated view is
     * reused: each marker's number is written into it and snapshotted to a bitmap, so each icon
     * keeps its own number. Numbers follow rows, so empty slots use up a number: [A, null, B]
     * shows 1 and 3.
     */
    private void addMarker() {
        //創立空心馬克
        View view = View.inflate(this, R.layout.pocket_map_hollow_marker, null);
        TextView tv_number = view.findViewById(R.id.tv_number);
        // Clearing the map also removes the old polyline before the rebuild.
        cleanMarker(-1);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null) {
                tv_number.setText(i + 1 + "");
                MarkerOptions options = new MarkerOptions()
                        .position(new LatLng(list.get(i).latlng[0] - 0.00027, list.get(i).latlng[1]))
                        .snippet(String.valueOf(i))
                        .icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, view)));//icon是什麼Marker樣子
                markers.add(mMap.addMarker(options));
            } else {
                // Null keeps markers aligned with list.
                markers.add(null);
            }
        }
        // With an empty list or a null first row the single-place branch throws; the catch leaves
        // the camera where it is and the line is still drawn.
        try {
            // days here counts places, not trip days.
            int days = 0;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Place place : list) {
                if (place != null) {
                    days++;
                    builder.include(new LatLng(place.latlng[0], place.latlng[1]));
                }
            }
            // Two or more places are framed together with padding of 39% of the screen width, e.g.
            // 421 px on a 1080 px screen; otherwise the first row is shown at zoom 18.
            if (days > 1) {
                LatLngBounds bounds = builder.build();
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, metrics.widthPixels, metrics.heightPixels, (int) (metrics.widthPixels * .39));
                mMap.moveCamera(cu);
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(list.get(0).latlng[0], list.get(0).latlng[1]), 18));
            }
        } catch (Exception ignored) {

        }
        showLine();
    }

    /**
     * Sets up drag reordering and the row click actions. Drag starts disabled; changeEditable and
     * onMapLoaded enable it in edit mode.
     */
    private void setListListen() {
        ItemTouchHelperCallBack.OnItemTouchCallbackListener callbackListener = new ItemTouchHelperCallBack.OnItemTouchCallbackListener() {
            @Override
            public boolean onMove(int fromPosition, int targetPosition) {
                // Moves into or out of the last row are refused so the add row stays at the
                // bottom; the first accepted move of a drag records where it started.
                if (list != null && fromPosition != list.size() - 1 && targetPosition != list.size() - 1) {
                    if (originPosition == -1) {
                        originPosition = fromPosition;
                    }
                    Collections.swap(list, fromPosition, targetPosition);
                    plainAdapter.notifyItemMoved(fromPosition, targetPosition);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onMoveFinish(int position) {
                // Distances are fixed at both ends of a drag: first around the row the item left,
                // then around the row it reached. Dragging C from row 2 to row 0 of [A, B, C, add]
                // gives [C, A, B, add]; row 2 sets A to A-B, row 0 sets C to C-A.
                TripMapActivity.this.position = originPosition;
                if (TripMapActivity.this.position != -1) {
                    calculateDistance();
                }
                TripMapActivity.this.position = position;
                if (TripMapActivity.this.position != -1) {
                    calculateDistance();
                    addMarker();
                    adapterMap.clear();
                    // The full refresh is posted so it runs after this callback returns;
                    // notifyItemMoved already moved the rows on screen.
                    new Handler().post(() -> plainAdapter.notifyDataSetChanged());
                }
                originPosition = -1;
            }

            @Override
            public void onSwiped(int position) {
            }
        };
        customItemTouchHelper = new CustomItemTouchHelper(callbackListener);
        customItemTouchHelper.attachToRecyclerView(recyclerView);
        customItemTouchHelper.setDragEnable(false);
        customItemTouchHelper.setSwipeEnable(false);
        // Replaces any listener set in onCreate; the actions depend on editAble at click time.
        plainAdapter.setOnItemClickListener((view, position) -> {
            if (editAble) {
                hideKeyboard();
                switch (view.getId()) {
                    case R.id.tv_function3: //註解
                        showRemarkDialog(position, true);
                        break;
                    case R.id.tv_point: //選擇地點
                        // Opens a category dialog. Each choice searches around the place in the
                        // row above, or around the current location when this is the first row or
                        // the row above is empty, and asks for location access when neither
                        // exists.
                        if (DataManager.getInstance().isNetworkAvailable()) {
                            AlertDialog dialog = new AlertDialog.Builder(this).create();
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                            dialog.show();
                            dialog.setContentView(R.layout.trip_selection_dialog);
                            ImageView img_restaurant = dialog.findViewById(R.id.img_restaurant);
                            ImageView img_collection = dialog.findViewById(R.id.img_collection);
                            ImageView img_hotel = dialog.findViewById(R.id.img_hotel);
                            ImageView img_search = dialog.findViewById(R.id.img_search);
                            ImageView img_viewpoint = dialog.findViewById(R.id.img_viewpoint);
                            ImageView img_classification = dialog.findViewById(R.id.img_classification);
                            if (mLocation == null && DataManager.getInstance().getLocation() != null) {
                                mLocation = DataManager.getInstance().getLocation();
                            }
                            img_restaurant.setOnClickListener(v -> {
                                dialog.cancel();
                                if (position - 1 >= 0 && list.get(position - 1) != null) {
                                    // Modes 0, 1 and 2 set the restaurants, hot spots and hotels
                                    // titles in switchToCuePlaceSelectionFragment.
                                    switchToCuePlaceSelectionFragment(0, list.get(position - 1).latlng);
                                } else if (mLocation != null){
                                    switchToCuePlaceSelectionFragment(0, new double[]{mLocation.getLatitude(), mLocation.getLongitude()});
                                } else {
                                    DialogManager.getInstance().askLocation(this);
                                }
                            });
                            img_collection.setOnClickListener(v -> {
                                dialog.cancel();
                                if (position - 1 >= 0 && list.get(position - 1) != null) {
                                    switchToCueSaveListFragment(list.get(position - 1).latlng);
                                } else if (mLocation != null){
                                    switchToCueSaveListFragment(new double[]{mLocation.getLatitude(), mLocation.getLongitude()});
                                } else {
                                    DialogManager.getInstance().askLocation(this);
                                }
                            });
                            img_viewpoint.setOnClickListener(v -> {
                                dialog.cancel();
                                if (position - 1 >= 0 && list.get(position - 1) != null) {
                                    switchToCuePlaceSelectionFragment(1, list.get(position - 1).latlng);
                                } else if (mLocation != null){
                                    switchToCuePlaceSelectionFragment(1, new double[]{mLocation.getLatitude(), mLocation.getLongitude()});
                                } else {
                                    DialogManager.getInstance().askLocation(this);
                                }
                            });
                            img_hotel.setOnClickListener(v -> {
                                dialog.cancel();
                                if (position - 1 >= 0 && list.get(position - 1) != null) {
                                    switchToCuePlaceSelectionFragment(2, list.get(position - 1).latlng);
                                } else if (mLocation != null){
                                    switchToCuePlaceSelectionFragment(2, new double[]{mLocation.getLatitude(), mLocation.getLongitude()});
                                } else {
                                    DialogManager.getInstance().askLocation(this);
                                }
                            });
                            img_classification.setOnClickListener(v -> {
                                dialog.cancel();
                                if (position - 1 >= 0 && list.get(position - 1) != null) {
                                    switchToCuePlaceListFragment(list.get(position - 1).latlng);
                                } else if (mLocation != null){
                                    switchToCuePlaceListFragment(new double[]{mLocation.getLatitude(), mLocation.getLongitude()});
                                } else {
                                    DialogManager.getInstance().askLocation(this);
                                }
                            });
                            img_search.setOnClickListener(v -> {
                                dialog.cancel();
                                // The picker runs as an activity; its place arrives in
                                // onActivityResult for the row stored in position.
                                PingPlacePicker.IntentBuilder builder = new PingPlacePicker.IntentBuilder();
                                builder.setAndroidApiKey("YOUR_GOOGLE_API_KEY")
                                        .setMapsApiKey("YOUR_GOOGLE_API_KEY");
                                boolean enter = false;
                                if (position - 1 >= 0 && list.get(position - 1) != null) {
                                    builder.setLatLng(new LatLng(list.get(position - 1).latlng[0], list.get(position - 1).latlng[1]));
                                    enter = true;
                                } else if (mLocation != null) {
                                    builder.setLatLng(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
                                    enter = true;
                                } else {
                                    DialogManager.getInstance().askLocation(this);
                                }
                                if (enter) {
                                    try {
                                        enterPicker = true;
                                        startActivityForResult(builder.build(this), Reference.REQUEST_GET_PLACE);
                                    } catch (GooglePlayServicesNotAvailableException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Remembers the clicked row for whichever picker result comes back.
                            TripMapActivity.this.position = position;
                        } else {
                            Toast.makeText(TripMapActivity.this.getApplicationContext(), getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.cl_marker://地圖
                    case R.id.ll_address:
                        // Empty rows have no marker, so only place rows focus the map.
                        if (list.get(position) != null) {
                            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                            onMarkerClick(markers.get(position));
                            markers.get(position).showInfoWindow();
                        }
                        break;
                    case R.id.tv_function: //刪除
                        showDeleteDialog(position);
                        break;
                    case R.id.tv_function2: //添加
                        // Inserts an empty slot below unless the next row is already empty; every
                        // later row shifts, so markers and the info cache are rebuilt.
                        if (list.get(position + 1) != null) {
                            list.add(position + 1, null);
                            addMarker();
                            adapterMap.clear();
                            plainAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(TripMapActivity.this, getString(R.string.new_trip_insert_below), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            } else {
                switch (view.getId()) {
                    case R.id.tv_function3: //註解
                        showRemarkDialog(position, false);
                        break;
                    case R.id.cl_marker://地圖
                    case R.id.ll_address:
                    case R.id.tv_point: //詳細資料
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                        onMarkerClick(markers.get(position));
                        markers.get(position).showInfoWindow();
                        break;
                    case R.id.tv_function: //評論
                        // Reviews open only for a non-empty name without degree or quote marks and
                        // a place id exactly 27 characters long; other rows show a not-available
                        // toast.
                        if (list.get(position).name == null || list.get(position).name.length() <= 0 || list.get(position).placeID[0].length() != 27 || list.get(position).name.contains("°") || list.get(position).name.contains("'") || list.get(position).name.contains("\"")) {
                            Toast.makeText(TripMapActivity.this, getString(R.string.not_available_yet), Toast.LENGTH_SHORT).show();
                        } else {
                            changeToFriendCueEvaluationFragment(list.get(position).placeID[0]);
                        }
                        break;
                    case R.id.tv_function2: //規劃
                        // Route planning from the place above to this one, with no start for the
                        // first row; transit mode 3 is passed on as is.
                        Intent intent = new Intent(TripMapActivity.this, TravelPlanningMapActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        Bundle b = new Bundle();
                        if (position - 1 >= 0) {
                            b.putString("startAddress", list.get(position - 1).address);
                            b.putDouble("startLat", list.get(position - 1).latlng[0]);
                            b.putDouble("startLng", list.get(position - 1).latlng[1]);
                        }
                        b.putString("endAddress", list.get(position).address);
                        b.putDouble("endLat", list.get(position).latlng[0]);
                        b.putDouble("endLng", list.get(position).latlng[1]);
                        b.putInt("transitMode", 3);
                        intent.putExtras(b);
                        startActivity(intent);
                        break;
                }
            }
        });
    }

    /**
     * Wires the panel, the day controls and the submit timeout used by showDialog.
     */
    private void setListen() {
        // Fires 5 seconds after a submit unless a success in update removes it, returning to edit
        // mode with a network toast.
        workRunnable = () -> {
            changeEditable(true);
            Toast.makeText(TripMapActivity.this, getString(R.string.publish_fail_check_network), Toast.LENGTH_SHORT).show();
        };

        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Anchored: hides the delete-day button and pads the list bottom by layout height
                // × (1 - anchor point) - panel height + 32 dp; e.g. 2000 px, anchor 0.5 and a 165
                // px panel at density 3 give 1000 - 165 + 96 = 931 px.
                if (newState.equals(SlidingUpPanelLayout.PanelState.ANCHORED)) {
                    tv_delete.setVisibility(View.GONE);
                    recyclerView.setPadding(0, 0, 0,
                            (int) (((mLayout.getHeight() * (1 - mLayout.getAnchorPoint())) -
                                    mLayout.getPanelHeight() + (getResources().getDisplayMetrics().density * 32))));
                } else {
                    if (editAble) {
                        tv_delete.setVisibility(View.VISIBLE);
                    }
                    recyclerView.setPadding(0, 0, 0, 0);
                }
            }
        });

        // 天數清單變動時捲動到最右側
        ll_group.addOnLayoutChangeListener((v, left, top, right1, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                horizontalScrollView.fullScroll(View.FOCUS_RIGHT));

        // The tab is added first so changeDay(-1) can highlight it as the last tab; changeDay then
        // saves the shown day and opens an empty one.
        tv_new.setOnClickListener(view -> {
            newDay();
            changeDay(-1);
        });

        tv_date.setOnClickListener((v -> {
            if (editAble) {
                showDateSettingPicker();
            }
        }));

        tv_time.setOnClickListener((v -> {
            if (editAble) {
                showTimeSettingPicker();
            }
        }));

        // With only one day its places are cleared instead of removing the day.
        tv_delete.setOnClickListener((v -> DialogManager.getInstance()
                .showMessage(TripMapActivity.this, getString(R.string.delete_msg), true)
                .setOnClickListener(view1 -> {
            DialogManager.getInstance().cancelDialog();
            if (days.size() < 2) {
                cleanDay();
            } else {
                deleteDays(day);
            }
        })));
    }

    /**
     * Asks for the trip name before submitting. The buttons clear isClickOutside, so only other
     * dismissals make the cancel listener return to editing; that listener is delivered by a
     * message after cancel returns, so it sees the cleared flag.
     */
    private void showDialog() {
        final AlertDialog dialog = DialogManager.getInstance().createDialog(this);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final View view = View.inflate(this, R.layout.trip_dialog, null);
        Objects.requireNonNull(dialog).setContentView(view);
        ConstraintLayout cl_background = view.findViewById(R.id.cl_background);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_ok = view.findViewById(R.id.tv_ok);
        EditText ed_name = view.findViewById(R.id.ed_name);
        ed_name.setText(title);
        cl_background.setOnClickListener((dialogView) -> dialog.cancel());//點擊全黑螢幕的外部取消
        tv_cancel.setOnClickListener((dialogView) -> {
            dialog.cancel();
            isClickOutside = false;
            changeEditable(true);
        });
        tv_ok.setOnClickListener((dialogView) -> {
            title = ed_name.getText().toString();
            // An empty name keeps the dialog open.
            if (title.length() < 1) {
                Toast.makeText(TripMapActivity.this, getString(R.string.trip_name_enter), Toast.LENGTH_SHORT).show();
            } else {
                dialog.cancel();
                isClickOutside = false;
                // Locks editing, restarts the 5-second timeout and posts a new trip when there is
                // no id yet, otherwise sends an edit.
                changeEditable(false);
                handler.removeCallbacks(workRunnable);
                handler.postDelayed(workRunnable, 5000);
                if (tripID == null) {
                    doTripPost(title);
                } else {
                    doTripEdit(title);
                }
            }
        });
        // 非經由確定或取消按鈕關閉dialog時，恢復為可編輯
        dialog.setOnCancelListener(dialogInterface -> {
            if (isClickOutside) {
                changeEditable(true);
            }
        });
    }

    /** 顯示刪除地點確認dialog<br>
     * 點擊刪除，會重新設置地點的顯示及路徑<br>
     * 點擊取消則關閉dialog並恢復為可編輯
     *
     * @param position 欲刪除地點的位置*/
    private void showDeleteDialog(final int position) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        dialog.setContentView(R.layout.pocket_delete_dialog);
        TextView tv_placeName = dialog.findViewById(R.id.tv_placeName);
        TextView tv_number = dialog.findViewById(R.id.tv_number);
        Button btn_delete = dialog.findViewById(R.id.btn_delete);
        Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
        if (list.get(position) != null) {
            tv_placeName.setText(list.get(position).name);
        } else {
            tv_placeName.setText("");
        }
        tv_number.setText(String.valueOf(position + 1));

        btn_delete.setOnClickListener(view -> {
            dialog.cancel();
            // The last row is the add row, so deleting it only closes the dialog.
            if (position + 1 != list.size()) {
                // The ternary binds looser than &&: for row 0 it tests whether the next row is
                // empty, elsewhere whether both neighbors are. Then two rows go, the place and an
                // empty neighbor, so no double gap remains: [A, null, X, null] with X at 2 removes
                // index 1 twice and leaves [A, null].
                if (position <= 0 ? list.get(position + 1) == null : list.get(position - 1) == null && list.get(position + 1) == null) {
                    for (int i = 0; i < 2; i++) {
                        // When one row remains the second removal is skipped and the camera
                        // returns to the user's location: [X, null] at row 0 leaves [null].
                        if (list.size() != 1) {
                            list.remove(position <= 0 ? position : position - 1);
                        } else {
                            if (mLocation != null) {
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 15f));
                            }
                        }
                    }
                } else {
                    list.remove(position);
                }
                // Relinks the place before the removed row to the row that now takes its index.
                float[] distance = new float[1];
                if (position != 0 && list.get(position - 1) != null && list.get(position) != null) {
                    Location.distanceBetween(list.get(position - 1).latlng[0], list.get(position - 1).latlng[1],
                            list.get(position).latlng[0], list.get(position).latlng[1], distance);
                    list.get(position - 1).distance = distance[0];
                }
                plainAdapter.notifyDataSetChanged();
                addMarker();
                // Row indices shifted, so cached info windows are dropped.
                adapterMap.clear();
            }
        });
        btn_cancel.setOnClickListener(view -> {
            dialog.cancel();
            changeEditable(true);
        });
    }

    /** 註解內容管理dialog
     * @param position 註解dialog對應的清單位置
     * @param editAble 是否可編輯註解*/
    private void showRemarkDialog(final int position, boolean editAble) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.setContentView(R.layout.pocket_remark_dialog);
        TextView tv_placeName = dialog.findViewById(R.id.tv_placeName);
        TextView tv_number = dialog.findViewById(R.id.tv_number);
        ImageView img_leave = dialog.findViewById(R.id.img_leave);
        ImageView img_delete = dialog.findViewById(R.id.img_delete);
        EditText ed_remark = dialog.findViewById(R.id.ed_remark);
        Button btn_leave = dialog.findViewById(R.id.btn_leave);
        Button btn_finish = dialog.findViewById(R.id.btn_finish);
        // Needs a place at position; the remark is read from and written back to that Place.
        tv_placeName.setText(list.get(position).name);
        tv_number.setText(position + 1 + "");
        ed_remark.setText(list.get(position).remark);
        // Read-only keeps only the close icon and blocks typing; editable hides the icon in favor
        // of the leave and finish buttons.
        if (editAble) {
            img_leave.setVisibility(View.GONE);
        } else {
            btn_leave.setVisibility(View.GONE);
            btn_finish.setVisibility(View.GONE);
            ed_remark.setInputType(InputType.TYPE_NULL);
            ed_remark.setSingleLine(false);
        }
        //讓清除註解按鈕在有字的時候才能出現
        ed_remark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (ed_remark.getText().toString().length() > 0) {
                    img_delete.setVisibility(View.VISIBLE);
                } else {
                    img_delete.setVisibility(View.GONE);
                }
            }
        });

        img_leave.setOnClickListener(view -> dialog.cancel());
        img_delete.setOnClickListener(view -> ed_remark.setText(""));
        btn_leave.setOnClickListener(view -> dialog.cancel());

        btn_finish.setOnClickListener(view -> {
            dialog.cancel();
            // Only finish saves; leave and the close icon discard the edits.
            list.get(position).remark = ed_remark.getText().toString();
            plainAdapter.notifyDataSetChanged();
        });
    }

    /** 日期設置滾輪*/
    private void showDateSettingPicker() {
        // Only day 1's date can be chosen; later days follow it.
        if (day != 1) {
            Toast.makeText(this, getString(R.string.can_only_modify_first_day), Toast.LENGTH_SHORT).show();
        } else {
            c = Calendar.getInstance();
            c.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
            // On a pick, each later day at index i moves to the chosen date plus i days and keeps
            // its own time of day, so the third day becomes the picked date + 2. Day 1's own time
            // is read from tv_date by saveSchedule.
            DatePickerDialog.OnDateSetListener onDateSetListener = (view, year, month, dayOfMonth) -> {
                tv_date.setText(String.format("%d/%02d/%02d", year, month + 1, dayOfMonth));
                c.set(year, month + 1, dayOfMonth);
                for (int i = 1; i < schedules.size(); i++) {
                    Schedule schedule = schedules.get(i);
                    c.setTimeInMillis(schedule.time);
                    c.set(year, month, dayOfMonth);
                    c.add(Calendar.DATE, i);
                    schedule.time = c.getTimeInMillis();
                }
            };

            // Splits the yyyy/MM/dd text to preselect the shown date; the picker's month is
            // zero-based, hence - 1.
            String date_year = tv_date.getText().toString().substring(0, tv_date.getText().toString().indexOf("/"));
            String date_month = (tv_date.getText().toString()).substring(tv_date.getText().toString().indexOf("/") + 1, tv_date.getText().toString().lastIndexOf("/"));
            String date_day = tv_date.getText().toString().substring(tv_date.getText().toString().lastIndexOf("/") + 1);
            DatePickerDialog dialog = new DatePickerDialog(this, onDateSetListener,
                    Integer.parseInt(date_year), Integer.parseInt(date_month) - 1, Integer.parseInt(date_day));
            dialog.getDatePicker().setCalendarViewShown(false);
            // c was just reset to now, so earlier dates cannot be picked.
            dialog.getDatePicker().setMinDate(c.getTimeInMillis());
            dialog.show();
        }
    }

    /** 時間設置滾輪*/
    private void showTimeSettingPicker() {
        // 24-hour picker starting at the shown HH:mm; only the text changes, and saveSchedule
        // reads it back later.
        TimePickerDialog.OnTimeSetListener onTimeSetListener = (view, hourOfDay, minute) -> tv_time.setText(String.format("%02d:%02d", hourOfDay, minute));
        String time_hour = tv_time.getText().toString().substring(0, tv_time.getText().toString().indexOf(":"));
        String time_minute = tv_time.getText().toString().substring(tv_time.getText().toString().lastIndexOf(":") + 1);
        new TimePickerDialog(this, onTimeSetListener, Integer.parseInt(time_hour), Integer.parseInt(time_minute), true).show();
    }

    /**
     * Switches the shown day: target is one-based and -1 opens a freshly added tab after the last
     * saved day. The shown day is saved before list is replaced, and tv_date and tv_time then show
     * the new day's time.
     */
    private void changeDay(int target) {
        if (target == day) {
            return;
        }
        hideKeyboard();
        for (int i = 0; i < days.size(); i++) {
            days.get(i).setBackgroundResource(R.drawable.btn_rectangle_blue);
            days.get(i).setTextColor(Color.BLACK);
        }
        if (target != -1) {
            days.get(target - 1).setBackgroundResource(R.drawable.rectangle_shadow_blue3);
            days.get(target - 1).setTextColor(Color.WHITE);
        } else {
            days.get(days.size() - 1).setBackgroundResource(R.drawable.rectangle_shadow_blue3);
            days.get(days.size() - 1).setTextColor(Color.WHITE);
        }
        saveSchedule();
        list.clear();
        // New day: saveSchedule has just stored the shown day, so with 2 saved days it becomes day
        // 3, dated one day after day 2, with only the add row.
        if (target == -1) {
            list.add(null);
            c.setTimeInMillis(schedules.get(schedules.size() - 1).time);
            c.add(Calendar.DATE, 1);
            day = schedules.size() + 1;
        } else if (schedules.size() > target - 1) {
            // A saved day: its places load, the add row is appended in edit mode, and distances
            // are recomputed at every row from 1 on.
            list.addAll(Arrays.asList(schedules.get(target - 1).places));
            if (editAble) {
                list.add(null);
            }
            c.setTimeInMillis(schedules.get(target - 1).time);
            day = target;
            for (int i = 1; i < list.size(); i++) {
                position = i;
                calculateDistance();
            }
        } else {
            // A tab with no saved schedule is dated day 1 + (target - 1) days.
            list.add(null);
            c.setTimeInMillis(schedules.get(0).time);
            c.add(Calendar.DATE, target - 1);
            day = target;
        }
        tv_day.setText(day + "");
        tv_date.setText(String.format("%d/%02d/%02d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
        tv_time.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
        plainAdapter.notifyDataSetChanged();
        if (isNetworkOpen) {
            addMarker();
        }
    }

    /**
     * Empties the only day: list keeps just the add row and the map is cleared; schedules changes
     * only when saveSchedule next runs.
     */
    private void cleanDay() {
        list.clear();
        list.add(null);
        plainAdapter.notifyDataSetChanged();
        Toast.makeText(this, getString(R.string.unit_clean_day_all_trip, day), Toast.LENGTH_SHORT).show();
        markers.clear();
        mMap.clear();
        if (polyline != null) {
            polyline.remove();
        }
    }

    /**
     * Joins the non-empty markers in row order with a black line of 60 px dashes and gaps, one
     * 25th of the screen width thick, e.g. 43 px on a 1080 px screen.
     */
    private void showLine() {
        if (polyline != null) {
            polyline.remove();
        }
        PolylineOptions rectOptions = new PolylineOptions();
        for (Marker marker : markers) {
            if (marker != null) {
                rectOptions.add(marker.getPosition());
            }
        }
        rectOptions.color(Color.parseColor("#000000"));
        List<PatternItem> patternItems = Arrays.asList(new Dash(60), new Gap(60));
        rectOptions.pattern(patternItems);
        rectOptions.width(width / 25);//設定粗細
        polyline = mMap.addPolyline(rectOptions);
    }

    /**
     * A row index removes that marker and shifts later ones down; -1 clears every marker and
     * everything else drawn on the map.
     */
    private void cleanMarker(int position) {
        if (position != -1) {
            markers.get(position).remove();
            markers.remove(position);
        } else {
            markers.clear();
            mMap.clear();
        }
    }

    /**
     * Writes the shown day into schedules from tv_date, tv_time and list. The date text must be
     * yyyy/MM/dd with a two-digit month: after a four-digit year the slash sits at 4, the month is
     * read from 5 to 7 and the day from 8. Seconds and milliseconds carry over from c's earlier
     * value.
     */
    private void saveSchedule() {
        Schedule schedule = new Schedule();
        String time_string_date_picker = tv_date.getText().toString();
        String time_string_time_picker = tv_time.getText().toString();
        c.set(Integer.parseInt(time_string_date_picker.substring(0, time_string_date_picker.indexOf("/"))),
                Integer.parseInt(time_string_date_picker.substring(time_string_date_picker.indexOf("/") + 1, time_string_date_picker.indexOf("/") + 3)) - 1,
                Integer.parseInt(time_string_date_picker.substring(time_string_date_picker.indexOf("/") + 4)),
                Integer.parseInt(time_string_time_picker.substring(0, time_string_time_picker.indexOf(":"))),
                Integer.parseInt(time_string_time_picker.substring(time_string_time_picker.indexOf(":") + 1)));
        schedule.time = c.getTimeInMillis();
        //儲存時也會清掉多餘空格
        if (list.size() > 0 && list.get(list.size() - 1) == null) {
            // list itself loses its add row, so callers that stay in edit mode must append it
            // again.
            list.remove(list.size() - 1);
        }
        schedule.places = list.toArray(new Place[0]);
        // Appends when day is the next unsaved day, otherwise overwrites entry day - 1.
        if (schedules.size() < day) {
            schedules.add(schedule);
        } else {
            schedules.set(day - 1, schedule);
        }
    }

    /**
     * Deletes one-based day days, which hides the days field here. The view first moves to a
     * neighbor, saving the shown day: deleting day 1 goes to day 2 and relabels it 1, any other
     * goes to the day before.
     */
    private void deleteDays(int days) {
        if (days == 1) {
            changeDay(days + 1);
            tv_day.setText("1");
            day = 1;
        } else {
            changeDay(days - 1);
        }
        Toast.makeText(this, getString(R.string.unit_delete_day_trip, days), Toast.LENGTH_SHORT).show();
        // Tabs are renumbered from 1 and the neighbor highlighted: the new first tab for day 1,
        // else the tab before the deleted one.
        ll_group.removeView(this.days.get(days - 1));
        this.days.remove(days - 1);
        for (int i = 0; i < this.days.size(); i++) {
            this.days.get(i).setBackgroundResource(R.drawable.btn_rectangle_blue);
            this.days.get(i).setText(getString(R.string.unit_day, (i + 1)));
            this.days.get(i).setTextColor(Color.BLACK);
        }
        if (days == 1) {
            this.days.get(days - 1).setBackgroundResource(R.drawable.rectangle_shadow_blue3);
            this.days.get(days - 1).setTextColor(Color.WHITE);
        } else {
            this.days.get(days - 2).setBackgroundResource(R.drawable.rectangle_shadow_blue3);
            this.days.get(days - 2).setTextColor(Color.WHITE);
        }
        // Later days move one date earlier to close the gap; deleting day 2 of 3 shifts the old
        // day 3, now at index 1, back one day. Deleting day 1 shifts nothing, so the new first day
        // keeps its date.
        schedules.remove(days - 1);
        if (days != 1) {
            for (int i = days; i <= schedules.size(); i++) {
                Schedule schedule = schedules.get(i - 1);
                c.setTimeInMillis(schedule.time);
                c.add(Calendar.DATE, -1);
                schedule.time = c.getTimeInMillis();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only day tabs use this listener; their index in days gives the one-based day.
        changeDay(days.indexOf(view) + 1);
    }

    private void switchToCueSaveListFragment(double[] latlng) {
        Bundle b = new Bundle();
        b.putDouble("lat", latlng[0]);
        b.putDouble("lng", latlng[1]);
        switchTo(new CueSaveListFragment(), b);
    }

    /**
     * Replaces the fragment container with the group chat, tagged by room id and added to the back
     * stack so onBackPressed can pop it; commits allow state loss.
     */
    private void switchToChatRoomGroupFragment(Bundle b) {
        // gain reference to FragmentTransaction Object
        Fragment fragment = new ChatRoomGroupFragment();
        fragment.setArguments(b);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // set transition animation
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        // replace fragments
        transaction.replace(R.id.simple_fragment, fragment, b.getString("cpRoomID"));
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack("ChatRoomGroupFragment");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Opens the review page in BNContentActivity, forwarding this screen's category extra, which
     * reads 0 when absent.
     */
    private void changeToFriendCueEvaluationFragment(String placeID) {
        Bundle bundle = new Bundle();
        bundle.putString("placeID", placeID);
        if (getIntent().getExtras() != null) {
            bundle.putInt("category", getIntent().getExtras().getInt("category"));
        }
        bundle.putSerializable("FragmentType", BNFragmentEnum.FriendCueEvaluationFragment);
        Intent intent = new Intent(this, BNContentActivity.class).putExtra("Bundle", bundle);
        startActivity(intent);
    }

    private void switchToCuePlaceListFragment(double[] latlng) {
        Bundle b = new Bundle();
        b.putDouble("lat", latlng[0]);
        b.putDouble("lng", latlng[1]);
        switchTo(new CuePlaceListFragment(), b);
    }

    /** 前往地點依分類列表的fragment
     * @param mode 類別的頁面狀態
     * @param latlng 該起點的經緯度*/
    private void switchToCuePlaceSelectionFragment(int mode, double[] latlng) {
        Bundle b = new Bundle();
        b.putInt("mode", mode);
        if (mode == 0) {
            b.putString("title", getString(R.string.restaurants));
        } else if (mode == 1) {
            b.putString("title", getString(R.string.hot_spot));
        } else if (mode == 2) {
            b.putString("title", getString(R.string.popular_hotel));
        }
        b.putDouble("lat", latlng[0]);
        b.putDouble("lng", latlng[1]);
        switchTo(new CuePlaceSelectionFragment(), b);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Place picker result for the row stored in position.
        if (requestCode == Reference.REQUEST_GET_PLACE) {
            if (resultCode == RESULT_OK) {
                com.google.android.libraries.places.api.model.Place picked = PingPlacePicker.getPlace(data);
                if (picked != null) {
                    Place place = new Place();
                    LatLng latLng = picked.getLatLng();
                    place.address = picked.getAddress();
                    // A missing coordinate is stored as 0.
                    place.latlng = new double[]{latLng != null ? latLng.latitude : 0, latLng != null ? latLng.longitude : 0};
                    place.placeID = new String[]{picked.getId()};
                    // Names that are null or contain degree or quote marks are replaced by the
                    // address.
                    if (picked.getName() == null || picked.getName().contains("°") || picked.getName().contains("'") || picked.getName().contains("\"")) {
                        place.name = picked.getAddress();
                    } else {
                        place.name = picked.getName();
                    }
                    // A row with rows after it is replaced; the last row, the add row, gets the
                    // place inserted before it, so [A, add] at position 1 becomes [A, B, add].
                    if (list.size() > position + 1) {
                        list.set(position, place);
                    } else {
                        list.add(position, place);
                    }
                    addMarker();
                    adapterMap.remove(day + "," + position);
                    calculateDistance();
                    plainAdapter.notifyDataSetChanged();
                    // Scrolls to the bottom when the new place sits just above the add row.
                    if (position + 2 == list.size()) {
                        recyclerView.scrollToPosition(list.size() - 1);
                    }
                }
            }
        }
    }

    /**
     * Submits every day with privacy 0; the answer arrives in update as a TripPostRes.
     */
    private void doTripPost(String title) {
        TripPostReq req = new TripPostReq();
        req.title = title;
        req.privacy = 0;
        req.schedules = schedules.toArray(new Schedule[0]);
        DataManager.getInstance().updateTripPostData(req);
    }

    /**
     * Same as doTripPost for a trip that already has an id; answered by a TripEditRes.
     */
    private void doTripEdit(String title) {
        TripEditReq req = new TripEditReq();
        req.tripID = tripID;
        req.title = title;
        req.privacy = 0;
        req.schedules = schedules.toArray(new Schedule[0]);
        DataManager.getInstance().updateTripEditData(req);
    }

    /**
     * DataManager callback that moves UI work to the main thread. Statuses not handled here leave
     * the timeout pending, so workRunnable returns to edit mode after 5 seconds.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof TripPostRes) {
            TripPostRes res = (TripPostRes) arg;
            // Keeps the new trip id so later saves go through doTripEdit.
            if (res.status == 0) {
                runOnUiThread(() -> {
                    handler.removeCallbacks(workRunnable);
                    tripID = res.tripID;
                    changeEditable(false);
                    img_chat.setVisibility(View.VISIBLE);
                    img_invite.setVisibility(View.VISIBLE);
                    img_edit.setVisibility(View.VISIBLE);
                    calculateDisplayTitle();
                    setTitle(displayTitle, false);
                    Toast.makeText(TripMapActivity.this, getString(R.string.post_success), Toast.LENGTH_SHORT).show();
                });
            }
        } else if (arg instanceof TripEditRes) {
            TripEditRes res = (TripEditRes) arg;
            runOnUiThread(() -> {
                if (res.status == 0) {
                    handler.removeCallbacks(workRunnable);
                    changeEditable(false);
                    img_chat.setVisibility(View.VISIBLE);
                    img_invite.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
                    img_edit.setVisibility(View.VISIBLE);
                    calculateDisplayTitle();
                    setTitle(displayTitle, false);
                    Toast.makeText(TripMapActivity.this, getString(R.string.edit_success), Toast.LENGTH_SHORT).show();
                } else if (res.status == 6000) {
                    //當前共編已被移除
                    handler.removeCallbacks(workRunnable);
                    // The screen closes once the message is dismissed.
                    DialogManager.getInstance()
                            .showMessage(TripMapActivity.this, getString(R.string.cancel_your_coediting), false)
                            .setOnClickListener(view -> {
                                DialogManager.getInstance().cancelDialog();
                                finish();
                            });
                }
            });
        }
    }

    /**
     * Pops the only back-stack fragment, rebuilds the toolbar and applies the same button rules as
     * onMapLoaded.
     */
    private void setBack(FragmentManager fragmentManager) {
        fragmentManager.popBackStack();
        setActionBar();
        img_chat.setVisibility(editAble ? View.GONE : View.VISIBLE);
        img_invite.setVisibility(editAble || state != 0 ? View.GONE : View.VISIBLE);
        img_edit.setVisibility(editAble || state >= 2 ? View.GONE : View.VISIBLE);
        tv_finish.setVisibility(editAble ? View.VISIBLE : View.GONE);
    }

    /**
     * Pops fragments first and only leaves the screen when the back stack is empty.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        int size = fragmentList.size();
        Fragment fragment;
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // An image-loading helper fragment can be last in the list, so the fragment below it
            // is the one checked.
            if (fragmentManager.getFragments().get(size - 1) instanceof SupportRequestManagerFragment) {
                fragment = fragmentManager.getFragments().get(size - 2);
            } else {
                fragment = fragmentManager.getFragments().get(size - 1);
            }
            boolean isChatRoomFragment = fragment instanceof ChatRoomFragment;
            if (!isChatRoomFragment && !(fragment instanceof ChatRoomGroupFragment)) {
                if (fragmentManager.getBackStackEntryCount() == 1) {
                    setBack(fragmentManager);
                } else {
                    fragmentManager.popBackStack();
                }
            } else if ((isChatRoomFragment && ((ChatRoomFragment) fragment).isWindowsClose())
                    || fragment instanceof ChatRoomGroupFragment && ((ChatRoomGroupFragment) fragment).isWindowsClose()) {
                // Chat fragments are popped only when isWindowsClose reports true; otherwise this
                // press does nothing here.
                if (fragmentManager.getBackStackEntryCount() == 1) {
                    isChatRoom = false;
                    setBack(fragmentManager);
                    if (fragment instanceof ChatRoomGroupFragment) {
                        // Keeps the last message hash for the next time the chat opens.
                        lastReadHash = ((ChatRoomGroupFragment) fragment).getLastMessageHash();
                    }
                } else {
                    fragmentManager.popBackStack();
                }
            }
        } else {
            // Asks before leaving while editing or while a submit timeout is pending; confirming
            // cancels the timeout.
            if (editAble || handler.hasMessages(0)) {
                DialogManager.getInstance().showMessage(TripMapActivity.this, getString(R.string.leave_trip_plan_give_up_edit_msg), true)
                        .setOnClickListener(view -> {
                            DialogManager.getInstance().cancelDialog();
                            handler.removeCallbacks(workRunnable);
                            finish();
                        });
            } else {
                this.finish();
            }
        }
    }

    /**
     * Updates stored distances around row position, where each place holds the distance to the
     * next place and empty neighbors are skipped. With [A, B, C] and position 1, A gets A-B and B
     * gets B-C; with position 2, only B changes.
     */
    private void calculateDistance() {
        float[] distance = new float[1];
        if (position == 0) {
            if (position != list.size() - 1 && list.get(position) != null && list.get(position + 1) != null) {
                Location.distanceBetween(list.get(position).latlng[0], list.get(position).latlng[1],
                        list.get(position + 1).latlng[0], list.get(position + 1).latlng[1], distance);
                list.get(position).distance = distance[0];
            }
        } else if (position == list.size() - 1) {
            if (list.get(position - 1) != null && list.get(position) != null) {
                Location.distanceBetween(list.get(position - 1).latlng[0], list.get(position - 1).latlng[1],
                        list.get(position).latlng[0], list.get(position).latlng[1], distance);
                list.get(position - 1).distance = distance[0];
            }
        } else if (list.size() > position && list.get(position) != null) {
            if (list.get(position - 1) != null && list.get(position + 1) != null) {
                Location.distanceBetween(list.get(position - 1).latlng[0], list.get(position - 1).latlng[1],
                        list.get(position).latlng[0], list.get(position).latlng[1], distance);
                list.get(position - 1).distance = distance[0];
                Location.distanceBetween(list.get(position).latlng[0], list.get(position).latlng[1],
                        list.get(position + 1).latlng[0], list.get(position + 1).latlng[1], distance);
                list.get(position).distance = distance[0];
            } else if (list.get(position - 1) != null) {
                Location.distanceBetween(list.get(position - 1).latlng[0], list.get(position - 1).latlng[1],
                        list.get(position).latlng[0], list.get(position).latlng[1], distance);
                list.get(position - 1).distance = distance[0];
            } else if (list.get(position + 1) != null) {
                Location.distanceBetween(list.get(position).latlng[0], list.get(position).latlng[1],
                        list.get(position + 1).latlng[0], list.get(position + 1).latlng[1], distance);
                list.get(position).distance = distance[0];
            }
        }
    }

    //Cue
    @Override
    public void onDataPass(String address, LatLng latLng, String placeID, String lowestTitle, double rating, int price) {
        // A place chosen in the saved-list or category fragment. When that fragment is the only
        // back-stack entry it is popped and the toolbar restored with the finish button.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 1) {
            fragmentManager.popBackStack();
            setActionBar();
            tv_finish.setVisibility(View.VISIBLE);
        }
        Place place = new Place();
        place.address = address;
        place.latlng = new double[]{latLng.latitude, latLng.longitude};
        // An empty placeID is stored as given.
        place.placeID = new String[]{placeID};
        place.name = lowestTitle;
        // Same rule as onActivityResult: replace a row with rows after it, otherwise insert above
        // the add row.
        if (list.size() > position + 1) {
            list.set(position, place);
        } else {
            list.add(position, place);
        }
        addMarker();
        calculateDistance();
        adapterMap.remove(day + "," + position);
        plainAdapter.notifyDataSetChanged();
        if (position + 2 == list.size()) {
            recyclerView.scrollToPosition(list.size() - 1);
        }
    }

    /**
     * Same handling as onDataPass, for the place selection fragment.
     */
    @Override
    public void onPlaceDataPass(String address, LatLng latLng, String placeID, String lowestTitle, double rating, int price) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 1) {
            fragmentManager.popBackStack();
            setActionBar();
            tv_finish.setVisibility(View.VISIBLE);
        }
        Place place = new Place();
        place.address = address;
        place.latlng = new double[]{latLng.latitude, latLng.longitude};
        place.placeID = new String[]{placeID};
        place.name = lowestTitle;
        if (list.size() > position + 1) {
            list.set(position, place);
        } else {
            list.add(position, place);
        }
        addMarker();
        adapterMap.remove(day + "," + position);
        calculateDistance();
        plainAdapter.notifyDataSetChanged();
        if (position + 2 == list.size()) {
            recyclerView.scrollToPosition(list.size() - 1);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The snippet is the row index set in addMarker.
        String position = marker.getSnippet();
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(list.get(Integer.parseInt(position)).latlng[0],
                list.get(Integer.parseInt(position)).latlng[1]), 18));
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        recyclerView.scrollToPosition(Integer.parseInt(position));
        // First click on a row of this day creates a new handler and adapter, and the window
        // appears when the adapter's lookup sends message 100; later clicks reuse the cached view
        // and show it at once.
        if (adapterMap.get(day + "," + position) == null) {
            markerHandler = new MarkerHandler(markers, position);
            adapterMap.put(day + "," + position, new CustomInfoWindowAdapter(Integer.parseInt(position)));
            mMap.setInfoWindowAdapter(adapterMap.get(day + "," + position));
        } else {
            mMap.setInfoWindowAdapter(adapterMap.get(day + "," + position));
            markers.get(Integer.parseInt(position)).showInfoWindow();
        }
        // Same review rule as the read-only row action.
        mMap.setOnInfoWindowClickListener(marker1 -> {
            int p = Integer.parseInt(marker1.getSnippet());
            if (list.get(p).name == null || list.get(p).name.length() <= 0 || list.get(p).placeID[0].length() != 27 || list.get(p).name.contains("°") || list.get(p).name.contains("'") || list.get(p).name.contains("\"")) {
                Toast.makeText(TripMapActivity.this, getString(R.string.not_available_yet), Toast.LENGTH_SHORT).show();
            } else {
                changeToFriendCueEvaluationFragment(list.get(p).placeID[0]);
            }
        });
        // True consumes the click, so the map's default camera move and info window do not run.
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No results are taken while stopped; onStart registers again.
        DataManager.getInstance().deleteObserver(this);
        hideKeyboard();
    }

    @Override
    protected void onDestroy() {
        // Stops the location updates started in onResume and onMapReady.
        LocationGetManager.getInstance().stopMyLocationGet();
        DataManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * 觸碰目前焦點EditText以外的區域時收起鍵盤並清除焦點
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        if (!isChatRoom) {
            // Only up and move touches with an EditText focused are checked, and none while the
            // chat is open. The hit box spans the field's height but runs from its left edge a
            // full screen width to the right; the event is always passed on afterwards.
            if (view != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && view instanceof EditText) {
                int[] location = {0, 0};
                view.getLocationInWindow(location);
                int left = location[0], top = location[1], bottom = top + view.getHeight(), right = left + getResources().getDisplayMetrics().widthPixels;
                if (!(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom)) {
                    hideKeyboard();
                    view.clearFocus();
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
