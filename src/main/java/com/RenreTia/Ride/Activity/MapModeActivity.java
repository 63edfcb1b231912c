/*
 * Shows a map that either lists active drivers near the user or a chosen station, or follows the
 * one driver assigned to an order. Work runs as request and response through DataManager: the do*
 * methods send requests, and update() gets each response as an Observer, branches on its type and
 * applies UI changes with runOnUiThread. The first connectivity broadcast starts loading. With a
 * driverID extra it fetches order detail, which starts LocationGetManager polling, and each
 * LocationGetRes redraws the driver marker and the animated route. Without one, a 5-second timer
 * polls the nearby driver list. mMap is set later, in the getMapAsync callback, and adapterMap is
 * keyed by driver id, which marker snippets carry so that clicks can pick the matching info
 * window.
 */
package com.RenreTia.Ride.Activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.R;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTarget.ChatroomTargetReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTarget.ChatroomTargetRes;
import com.RenreTia.Ride.DataType.GoogleAPI.Directions.DirectionsRes;
import com.RenreTia.Ride.DataType.GoogleAPI.Directions.Step;
import com.RenreTia.Ride.DataType.LocationGet.LocationGetRes;
import com.RenreTia.Ride.DataType.LocationGet.Result;
import com.RenreTia.Ride.DataType.OrderRequestDetail.OrderRequestDetailReq;
import com.RenreTia.Ride.DataType.OrderRequestDetail.OrderRequestDetailRes;
import com.RenreTia.Ride.DataType.OrderRequestDriverList.OrderRequestDriverListReq;
import com.RenreTia.Ride.DataType.OrderRequestDriverList.OrderRequestDriverListRes;
import com.RenreTia.Ride.DataType.OrderRequestRefresh.Driver;
import com.RenreTia.Ride.DataType.PassengerOrderChatroomUnread.PassengerOrderChatroomUnreadReq;
import com.RenreTia.Ride.DataType.PassengerOrderChatroomUnread.PassengerOrderChatroomUnreadRes;
import com.RenreTia.Ride.DataType.PassengerOrderGetInto.PassengerOrderGetIntoReq;
import com.RenreTia.Ride.DataType.PassengerOrderGetInto.PassengerOrderGetIntoRes;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomOrderFragment;
import com.RenreTia.Ride.Fragment.DriverProfileFragment;
import com.RenreTia.Ride.Fragment.OrderCallDriverListFragment;
import com.RenreTia.Ride.Fragment.PhoneCheckFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.Manager.LocationGetManager;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.GoogleAPI.DirectionGet;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.Transport.DrawableFromView;
import com.RenreTia.Ride.Tools.Transport.MetroBackgroundSelect;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

/**
 * As the map's marker-click listener it swaps the info window per driver, and as a DataManager
 * Observer it receives every server response the screen asks for.
 */
public class MapModeActivity extends BaseActivity implements GoogleMap.OnMarkerClickListener, Observer {
	/**
	 * Stays null until the getMapAsync callback in onCreate runs, which is why setMarker and the
	 * connectivity receiver check it first.
	 */
	private GoogleMap mMap;
	/**
	 * One info-window adapter per driver id, filled from the driver list or the order detail.
	 * Markers carry the driver id as their snippet, so onMarkerClick can look up the matching
	 * adapter.
	 */
	private HashMap<String, CustomInfoWindowAdapter>adapterMap = new HashMap<>();
	/**
	 * Created only when the intent carries a driverID; in nearby-driver mode it stays null and the
	 * driver-specific branches skip on that null.
	 */
	private FindDriverLocation findDriverLocation;
	private ConstraintLayout order_chat;
	/**
	 * In nearby-driver mode onCreate sets most of the driver-panel views here to null, so
	 * driver-only code paths must not reach them in that mode.
	 */
	private TextView dataRead_text, now_focus_txt, state_focus_txt, time_text, distance_text, reflash_time, license_plate, name, tv_driver_count, tv_chatNumber;
	private ImageView photo,taxi_image,mylocation_btn;
	private Button getinto_btn;
	/**
	 * Options of the tracked driver's latest marker. The focus button and the 100 m boarding check
	 * read its position.
	 */
	private MarkerOptions driver_marker;
	/**
	 * User position. It is updated by the LocationGetManager callback, and several places fall
	 * back to DataManager's cached location while it is still null.
	 */
	private Location location;
	private CountDownTimer countDownTimer;
	private int width;
	/**
	 * check turns true after the first marker draw (or at once in driver mode) and gates the
	 * toolbar chat button. first makes the connectivity receiver load only once,
	 * isNoNetworkDisplay limits the offline toast to once, isStop halts the route animation loop,
	 * and isFirstMove keeps the auto camera fit to the first usable draw.
	 */
	private boolean check = false, first = false,isGetInto = false,isNoNetworkDisplay = false,isStop = false,isInstant = false,isFirstMove = true;
	/**
	 * The blue line (named black) grows along the route each pass, and the grey line keeps the
	 * fully drawn route once a pass ends.
	 */
	private Polyline greyPolyLine, blackPolyLine;
	/**
	 * refreshTime counts seconds since the last location response. type is the station kind from
	 * the intent, -1 meaning none. RTCState is 1 for video and 2 for voice once the user picks a
	 * call type.
	 */
	private int refreshTime = 0, type, RTCState = 0;
	/**
	 * Route points decoded from the directions response, which animatePolyLine draws in
	 * proportional slices.
	 */
	private List<LatLng> listLatLng;
	private ValueAnimator polyLineAnimator = new ValueAnimator();
	private FrameLayout driver_control;
	private LinearLayout phone, dataReadLayout, start_focus, driver_focus, driver_detail, mylocationLayout;
	/**
	 * Id array handed to LocationGetManager. It is set when the order detail arrives, so onStart
	 * can restart polling after onStop only once it is known.
	 */
	private String[] driverID;
	private String language, stationID, stationName, stationNameEn;
	/**
	 * Request code checked in onActivityResult; only results carrying it, with result code 300,
	 * are forwarded to the chat fragment.
	 */
	private static final int OrderChatRoomMapLocationCallBack = 106;
	/**
	 * The handler and runnable delay the restart of the route animation. The runnable is kept in a
	 * field so clearAnimation can remove a pending restart.
	 */
	private Handler handler = new Handler();
	private Runnable animatorRunnable;
	private LatLng stationLatLng;
	private ChatroomTargetRes chatroomTargetRes;
	/**
	 * Polls the nearby driver list in nearby mode; it is cancelled before a new one is made and in
	 * onDestroy.
	 */
	private CountDownTimer updateMarkerTimer;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the map-location result for the order chat room is handled: its extras go to the
		// fragment on top when that fragment is a ChatRoomOrderFragment.
		if (requestCode == OrderChatRoomMapLocationCallBack && resultCode == 300) {
			FragmentManager fm = getSupportFragmentManager();
			// The last entry of the fragment list is treated as the top fragment, and it is used
			// only while something is on the back stack.
			int no = fm.getFragments().size(); //Fragments
			if (fm.getBackStackEntryCount() > 0) {
				Fragment tag = fm.getFragments().get(no - 1);
				if (tag instanceof ChatRoomOrderFragment) {
					((ChatRoomOrderFragment) tag).setMap(data.getExtras());
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array comes from a cancelled request, so nothing is decided.
		if (grantResults.length < 1)
			return;
		switch (requestCode) {
			case Reference.Request_PERMISSION:
				boolean isAllGranted = true;
				// 判斷是否所有的權限都已經授予了
				for (int grant : grantResults) {
					if (grant != PackageManager.PERMISSION_GRANTED) {
						isAllGranted = false;
						break;
					}
				}
				// Reached after update() asked for camera and/or mic for a call. Granting all of
				// them continues into the call using the stored chatroomTargetRes, and any denial
				// only shows a toast.
				if (isAllGranted) {
					changeToCallingActivity();
				} else {
					Toast.makeText(this, getString(R.string.cannot_use_this_function), Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findView must run before setActionBar's button and the listeners below touch the views.
		setContentView(R.layout.activity_map_mode);
		setActionBar();
		findView();
		// Screen width in pixels sets the route line width as width / 50, for example 1080 / 50 =
		// 21 px.
		width = getResources().getDisplayMetrics().widthPixels;
		language = DataManager.getInstance().getLanguage();
		// onStart adds the observer again; java.util.Observable ignores an observer already in its
		// set, so it is registered once.
		DataManager.getInstance().addObserver(this);
		// When an order is given, the current boarding state is requested with type 1; the
		// response sets isGetInto. The boarding button sends type 2.
		if (getIntent().getExtras().getString("orderID") != null) {
			doPassengerOrderGetInto(1);
		}
		// MAP
		type = getIntent().getExtras().getInt("type", -1);
		stationID = getIntent().getExtras().getString("stationID", "");
		stationName = getIntent().getExtras().getString("stationName", "");
		stationNameEn = getIntent().getExtras().getString("stationNameEn", "");
		// Missing coordinates default to 0.0, giving a point at 0,0.
		stationLatLng = new LatLng(getIntent().getExtras().getDouble("Lat", 0.0), getIntent().getExtras().getDouble("Lng", 0.0));
		isInstant = getIntent().getExtras().getBoolean("isInstant", false);
		((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> {
			mMap = googleMap;
			mMap.setMyLocationEnabled(true);
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			mMap.getUiSettings().setMapToolbarEnabled(false);
			mMap.getUiSettings().setZoomControlsEnabled(false);
			mMap.getUiSettings().setMapToolbarEnabled(false);
			mMap.setOnMarkerClickListener(this);
			// Location updates keep overwriting the field. The first fix may come after the camera
			// code below, hence the fallbacks there.
			LocationGetManager.getInstance().startMyLocationGet(this, mylocation -> location = mylocation);
			if (type != -1) {
				// Station mode opens at zoom 13 around the station; the station marker snippet
				// "station_marker" has no adapter, so it keeps the default info window.
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stationLatLng, 13));
				MarkerOptions markerOptions = new MarkerOptions();
				switch (type) {
					case 1:// 捷運
						// The station label view is inflated, given the localized name and a
						// line-specific background, then turned into a bitmap icon through
						// DrawableFromView.
						View markerview = View.inflate(this, R.layout.transport_circle_btn, null);
						TextView station = markerview.findViewById(R.id.station);
						// A language string containing "zh" shows the Chinese station name; any
						// other language shows the English one.
						station.setText(language.contains("zh") ? stationName : stationNameEn);
						station.setBackgroundResource(MetroBackgroundSelect.getStationBackgroundDrawable(stationID, stationName));
						markerOptions.position(stationLatLng).anchor(0.5f, 0.5f).snippet("station_marker").icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, markerview)));
						mMap.addMarker(markerOptions);
						break;
					case 2:// 單車
						View markerView = View.inflate(this, R.layout.transport_bicycle_btn, null);
						TextView rent_number = markerView.findViewById(R.id.rent_number);
						TextView return_number = markerView.findViewById(R.id.return_number);
						rent_number.setVisibility(View.GONE);
						return_number.setVisibility(View.GONE);
						// Anchor (0.5, 1.0) places the icon's bottom centre on the station, while
						// the round icons use (0.5, 0.5) to centre on it.
						MarkerOptions marker = new MarkerOptions().position(stationLatLng).anchor(0.5f, 1.0f).snippet("station_marker").icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, markerView)));
						mMap.addMarker(marker);
						break;
					case 3://台鐵跟高鐵
					case 4:
						MarkerOptions rail_marker = new MarkerOptions().position(stationLatLng).anchor(0.5f, 0.5f).snippet("station_marker").icon(BitmapDescriptorFactory.fromResource(type == 3 ? R.drawable.transport_train_station : R.drawable.transport_rail_station));
						mMap.addMarker(rail_marker);
						break;
					case 5://公車
						View bus_markerView = View.inflate(this, R.layout.bus_stop_layout, null);
						MarkerOptions bus_marker = new MarkerOptions().position(stationLatLng).anchor(0.5f, 1.0f).snippet("station_marker").icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, bus_markerView)));
						mMap.addMarker(bus_marker);
						break;
					default:
						break;
				}
			} else {// NowPosition
				// Camera source in order of preference: the live fix, the location cached in
				// DataManager, then a fixed coordinate, each at zoom 15.
				if (location != null) {
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.location.getLatitude(), this.location.getLongitude()), 15));
				} else if (DataManager.getInstance().getLocation() != null) {
					location = DataManager.getInstance().getLocation();
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.location.getLatitude(), this.location.getLongitude()), 15));
				} else {
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0329694, 121.5654177), 15));
				}
			}
			// For an order, the pickup and destination markers are added on top of the station or
			// position view.
			if (getIntent().getExtras().getString("orderID") != null) {
				setStartMarker();
			}
		});
		// EndMap
		// DRIVER
		if (getIntent().getExtras().getString("driverID") != null) {
			// Driver mode: the boarding button, tracked points and departure time come from intent
			// extras, and the driver panel replaces the my-location button.
			setListen();
			findDriverLocation = new FindDriverLocation();
			// Missing extras give 0.0. An end point with a zero latitude or longitude is later
			// treated as "no destination".
			findDriverLocation.start_point = new LatLng(getIntent().getExtras().getDouble("start_lat"), getIntent().getExtras().getDouble("start_lng"));
			findDriverLocation.end_point = new LatLng(getIntent().getExtras().getDouble("end_lat"), getIntent().getExtras().getDouble("end_lng"));
			findDriverLocation.goTime = getIntent().getExtras().getLong("goTime");
			driver_control.setVisibility(View.VISIBLE);
			mylocationLayout.setVisibility(View.GONE);
			dataReadLayout.setVisibility(View.GONE);
			check = true;
			// The focus, chat and detail listeners are attached only in this mode, since in the
			// other mode their views are nulled below.
			moveButtonOnClick();
		} else {// 未指定司機
			// Nearby mode hides the driver panel and drops references to its views, so any
			// driver-panel code that ran in this mode would fail on null.
			driver_control.setVisibility(View.GONE);
			mylocationLayout.setVisibility(View.VISIBLE);
			setMyLocationListen();
			order_chat = null;
			driver_control = null;
			driver_detail = null;
			photo = null;
			name = null;
			license_plate = null;
			phone = null;
			getinto_btn = null;
			reflash_time = null;
			distance_text = null;
			time_text = null;
			taxi_image = null;
			now_focus_txt = null;
			start_focus = null;
			state_focus_txt = null;
		}
		// EndDriver
		IntentFilter filter = new IntentFilter();
		// CONNECTIVITY_ACTION is a sticky broadcast, so mReceiver gets the current network state
		// soon after registering; that first online delivery starts the data load.
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, filter);
	}

	/**find主頁面的View */
	private void findView(){
		// Every view used by the screen is looked up here once; onCreate may null some of them
		// afterwards.
		dataRead_text = findViewById(R.id.DataRead_text);
		tv_driver_count = findViewById(R.id.tv_driver_count);
		now_focus_txt = findViewById(R.id.now_focus_txt);
		state_focus_txt =  findViewById(R.id.state_focus_txt);
		time_text =  findViewById(R.id.time_text);
		distance_text =  findViewById(R.id.distance_text);
		reflash_time = findViewById(R.id.reflash_time);
		license_plate =  findViewById(R.id.license_plate);
		name = findViewById(R.id.name);
		tv_chatNumber = findViewById(R.id.tv_chatNumber);
		getinto_btn = findViewById(R.id.getinto_btn);
		photo = findViewById(R.id.photo);
		taxi_image = findViewById(R.id.taxi_image);
		mylocation_btn = findViewById(R.id.mylocation_btn);
		driver_control = findViewById(R.id.driver_control);
		phone = findViewById(R.id.phone);
		dataReadLayout = findViewById(R.id.DataRead_layout);
		start_focus = findViewById(R.id.start_focus);
		driver_focus = findViewById(R.id.driver_focus);
		order_chat = findViewById(R.id.order_chat);
		driver_detail = findViewById(R.id.driver_detail);
		mylocationLayout = findViewById(R.id.mylocation_layout);
	}

	private void setListen(){
		// Boarding: the button hides itself, reports type 2, stops the route loop and clears the
		// map. It then redraws pickup/destination and the driver marker at the last driver_point
		// from setMarker, and routes to the destination or shows placeholder texts.
		getinto_btn.setOnClickListener(v -> {
			getinto_btn.setVisibility(View.GONE);
			doPassengerOrderGetInto(2);
			if(findDriverLocation!=null){
				clearAnimation();
				// clear() also removes the station marker and both route polylines, which is why
				// the markers are added again right after.
				mMap.clear();
				setStartMarker();
				LatLng chang_driver_Point = new LatLng(findDriverLocation.driver_point.latitude,findDriverLocation.driver_point.longitude);
				MarkerOptions driverMarker = new MarkerOptions().position(chang_driver_Point).icon(BitmapDescriptorFactory.fromResource(R.drawable.btn_calltaxi_location_move)).snippet(getIntent().getExtras().getString("driverID"));
				mMap.addMarker(driverMarker);
				// Either coordinate being exactly 0 counts as no destination, so no route or ETA
				// is computed.
				if (findDriverLocation.end_point.latitude != 0 && findDriverLocation.end_point.longitude != 0) {
					showRoute(findDriverLocation.driver_point, findDriverLocation.end_point);
				} else {
					distance_text.setText(getString(R.string.distance) + " " + getString(R.string.info_after_get_on));
					time_text.setText("　　 " + getString(R.string.unable_estimate));
				}
			}
		});
	}

	private void setMyLocationListen(){
		// Recentres without changing zoom. It uses DataManager's cached location when no live fix
		// has arrived, and shows a toast when neither exists.
		mylocation_btn.setOnClickListener(v -> {
			if(location == null && DataManager.getInstance().getLocation() != null){
				location = DataManager.getInstance().getLocation();
			}
			if(location!=null){
				mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),location.getLongitude())));
			}else{
				Toast.makeText(this, getString(R.string.unable_get_position), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Returns the distance in metres; Location.distanceBetween writes it into the first array
	 * slot. It is used for the 100 m boarding check.
	 */
	private double calcDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
		float[] distance = new float[1];
		Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, distance);
		return distance[0];
	}

	private void setActionBar() {
		// Title by mode: a driverID means tracking, otherwise an orderID means choosing a driver
		// for the order, otherwise plain nearby drivers.
		setTitle(getIntent().getExtras().getString("driverID") != null ? getString(R.string.driver_position) : getIntent().getExtras().getString("orderID") != null ? getString(R.string.designate_favorite_driver) : getString(R.string.nearby_taxi));
		setBack(true);
		// The toolbar button to the driver list exists only without a driverID.
		if(getIntent().getExtras().getString("driverID") == null){
			setButton(2, R.drawable.ic_chatroom_toolbox).setOnClickListener(v -> {
				// It opens only after the first marker draw has set check, and only when no
				// fragment is stacked, which keeps the list from opening twice.
				if (check && getSupportFragmentManager().getBackStackEntryCount() < 1) {
					Bundle b = new Bundle();
					b.putString("orderID",getIntent().getExtras().getString("orderID"));
					b.putInt("callmode",1);
					if(getIntent().getExtras().getString("orderID") != null){
						b.putBoolean("callDriver",true);
					}else{
						b.putBoolean("callDriver",false);
					}
					// The list is centred on the user in nearby mode and on the station otherwise.
					if(type == -1){
						b.putDouble("Lat",location.getLatitude());
						b.putDouble("Lng",location.getLongitude());
					}else{
						b.putDouble("Lat",stationLatLng.latitude);
						b.putDouble("Lng",stationLatLng.longitude);
					}
					switchTo(new OrderCallDriverListFragment(),b);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// popBackStack is asynchronous, so the count read next still includes the entry being
		// popped; a count of 1 means this pop returns to the map.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
			if (fm.getBackStackEntryCount() == 1) {
				// Back on the map, the title and toolbar button are restored and the unread chat
				// badge is refreshed.
				setActionBar();
				if(getIntent().getExtras() != null && getIntent().getExtras().getString("orderID") != null){
					doPassengerOrderChatroomUnread(getIntent().getExtras().getString("orderID"));
				}
			}
		} else if (fm.getBackStackEntryCount() < 1) {
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		DataManager.getInstance().addObserver(this);
		// Restarts polling of the tracked driver that onStop halted; driverID stays null until the
		// order detail arrives, so nothing starts before that.
		if (driverID != null) {
			LocationGetManager.getInstance().startLocationGet(driverID);
		}
		// Refreshes the unread chat badge each time the screen becomes visible.
		if(getIntent().getExtras().getString("orderID") != null){
			doPassengerOrderChatroomUnread(getIntent().getExtras().getString("orderID"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The id is set while the screen is in the foreground and cleared in onPause.
		DataManager.getInstance().setNotifyID("MapModeActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		DataManager.getInstance().setNotifyID("");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops observing, driver polling and the route loop while hidden; onStart adds the
		// observer and the polling back.
		DataManager.getInstance().deleteObserver(this);
		LocationGetManager.getInstance().stopLocationGet();
		clearAnimation();
	}

	/**
	 * Fills the driver panel from the order detail. The phone button opens the call-type chooser
	 * with the driver's number.
	 */
	public void viewInit(OrderRequestDetailRes data) {
		name.setText(data.results.name);
		license_plate.setText(data.results.car.licensePlate);
		AsyncImageLoader.loadImage(photo, data.results.facePhoto);
		phone.setOnClickListener(v -> showCallMode(data.results.phone.number));
	}

	public void moveButtonOnClick() {
		// Before boarding the focus button shows the pickup point; after boarding it shows the
		// destination, or a toast when the destination is 0.
		start_focus.setOnClickListener(v -> {
			if(findDriverLocation != null){
				if(!isGetInto){
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(findDriverLocation.start_point,15));
				}else{
					if (findDriverLocation.end_point.latitude != 0 && findDriverLocation.end_point.longitude != 0) {
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(findDriverLocation.end_point, 15));
					} else {
						Toast.makeText(this, getString(R.string.no_place_display), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		driver_focus.setOnClickListener(v -> {
			// driver_marker exists only after a location response with an active driver, so
			// earlier taps do nothing.
			if(driver_marker!=null){
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driver_marker.getPosition(), 15));
			}
		});
		order_chat.setOnClickListener(v -> {
			Bundle b = new Bundle();
			b.putString("orderID",getIntent().getExtras().getString("orderID"));
			// The badge text is parsed back to an int only while it is visible; update() fills it
			// from an int, so the parse matches the shown count.
			b.putInt("unreadNum", tv_chatNumber.getVisibility() == View.VISIBLE ? Integer.parseInt(tv_chatNumber.getText().toString()) : 0);
			switchToChatRoomOrderFragment(b);
		});
		driver_detail.setOnClickListener(v -> {
			Bundle b = new Bundle();
			b.putString("orderID",getIntent().getExtras().getString("orderID"));
			b.putString("driverID",getIntent().getExtras().getString("driverID"));
			b.putInt("region",0);
			// This method runs only in driver mode, where driverID is never null, so "call" is
			// always 0 here.
			if(getIntent().getExtras().getString("driverID") == null && getIntent().getExtras().getString("orderID") != null){
				b.putInt("call",2);
			}else{
				b.putInt("call",0);
			}
			switchTo(new DriverProfileFragment(),b);
		});
	}

	private void clearMarker(){
		// Wipes every marker and polyline, then adds back only the station marker for the current
		// type; type -1 adds nothing.
		if(mMap!=null){
			mMap.clear();
		}
		MarkerOptions markerOptions = new MarkerOptions();
		switch(type){
			case 1:// 捷運
				View markerview = View.inflate(this, R.layout.transport_circle_btn, null);
				TextView station = markerview.findViewById(R.id.station);
				station.setText(language.contains("zh") ? stationName : stationNameEn);
				station.setBackgroundResource(MetroBackgroundSelect.getStationBackgroundDrawable(stationID, stationName));
				markerOptions.position(stationLatLng).anchor(0.5f, 0.5f).snippet("station_marker").icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, markerview)));
				mMap.addMarker(markerOptions);
				break;
			case 2:// 單車
				View markerView = View.inflate(this, R.layout.transport_bicycle_btn, null);
				TextView rent_number = markerView.findViewById(R.id.rent_number);
				TextView return_number = markerView.findViewById(R.id.return_number);
				rent_number.setVisibility(View.GONE);
				return_number.setVisibility(View.GONE);
				MarkerOptions marker = new MarkerOptions().position(stationLatLng).anchor(0.5f, 1.0f).snippet("station_marker").icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, markerView)));
				mMap.addMarker(marker);
				break;
			case 3://台鐵跟高鐵
			case 4:
				MarkerOptions rail_marker = new MarkerOptions().position(stationLatLng).anchor(0.5f, 0.5f).snippet("station_marker").icon(BitmapDescriptorFactory.fromResource(type == 3 ? R.drawable.transport_train_station : R.drawable.transport_rail_station));
				mMap.addMarker(rail_marker);
				break;
			case 5:
				View bus_markerView = View.inflate(this, R.layout.bus_stop_layout, null);
				MarkerOptions bus =  new MarkerOptions().position(stationLatLng).anchor(0.5f, 1.0f).snippet("station_marker").icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, bus_markerView)));
				mMap.addMarker(bus);
				break;
		}
	}

	public void setMarker(Result[] result,boolean move) {
		// Markers can only be drawn once the map is ready; responses that arrive earlier are
		// dropped.
		if (mMap == null)
			return;
		// Each call redraws from scratch, so markers of drivers who dropped out disappear.
		clearMarker();
		LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
		for (Result mResult : result) {
			// Only results with status true get a marker and join the camera bounds.
			if (mResult.status) {
				LatLng latLng = new LatLng(mResult.lat, mResult.lng);
				// The snippet holds the driver id so that onMarkerClick can fetch this driver's
				// info-window adapter.
				MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.btn_calltaxi_location_move)).snippet(mResult.id);
				mMap.addMarker(markerOptions);
				latLngBuilder.include(markerOptions.getPosition());
				// In driver mode each active result becomes the tracked driver. The route goes to
				// the pickup before boarding and to the destination after it.
				if (getIntent().getExtras().getString("driverID") != null) {
					findDriverLocation.driver_point = latLng;
					driver_marker = markerOptions;
					if(!isGetInto){
						showRoute(findDriverLocation.driver_point,findDriverLocation.start_point);
					}else{
						if (findDriverLocation.end_point.latitude != 0 && findDriverLocation.end_point.longitude != 0) {
							showRoute(findDriverLocation.driver_point, findDriverLocation.end_point);
						} else {
							distance_text.setText(getString(R.string.distance) + " " + getString(R.string.info_after_get_on));
							time_text.setText("　　 " + getString(R.string.unable_estimate));
						}
					}
				}
			}
		}
		//確保只有第一次更新鏡頭
		if(isFirstMove && move){
			isFirstMove = false;
			//地圖自動縮放
			LatLngBounds bounds = latLngBuilder.build();
			int width = getResources().getDisplayMetrics().widthPixels;
			int height = getResources().getDisplayMetrics().heightPixels;
			// Fits the drivers into 90% of the screen width and 40% of its height with no padding,
			// for example 972 x 936 px on a 1080 x 2340 screen.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, (int)(width*0.9), (int)(height*0.4), 0);
			mMap.moveCamera(cameraUpdate);
		}
		// The first draw unlocks the toolbar driver-list button.
		if (!check) {
			check = true;
		}
		// clearMarker wiped the pickup/destination markers, so they are added again for orders.
		if(getIntent().getExtras().getString("orderID") != null){
			setStartMarker();
		}
	}

	private void setUpdateNeighboringDriverTimer(){
		// Cancelling first keeps only one polling timer alive when this runs again.
		if(updateMarkerTimer != null){
			updateMarkerTimer.cancel();
		}
		// Runs for 3,600,000 ms with 5,000 ms ticks: the first tick fires at start, then about 720
		// driver-list requests over one hour, after which onFinish does nothing and polling stops.
		updateMarkerTimer = new CountDownTimer(3600000, 5000) {
			public void onTick(long millisUntilFinished) {
				doOrderRequestDriverList();
			}

			public void onFinish() {
			}
		};
		updateMarkerTimer.start();
	}

	/**
	 * Pickup marker A is always added (at 0,0 if extras are missing); destination B only when both
	 * its coordinates are nonzero. Neither has a snippet, so both keep the default info window.
	 */
	public void setStartMarker(){
		LatLng start_point = new LatLng(getIntent().getExtras().getDouble("start_lat"), getIntent().getExtras().getDouble("start_lng"));
		MarkerOptions start_marker = new MarkerOptions().position(start_point).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_a));
		mMap.addMarker(start_marker);
		if (getIntent().getExtras().getDouble("end_lat") != 0 && getIntent().getExtras().getDouble("end_lng") != 0){
			LatLng end_point = new LatLng(getIntent().getExtras().getDouble("end_lat"), getIntent().getExtras().getDouble("end_lng"));
			MarkerOptions end_marker = new MarkerOptions().position(end_point).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_b));
			mMap.addMarker(end_marker);
		}
	}

	public void serTimer() {
		// Restarted by every successful location response, so it counts from the latest update.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		// counter=60 second and tick is 1 sec second
		countDownTimer = new CountDownTimer(60000, 1000) {
			public void onTick(long millisUntilFinished) {
				ProgressBar progress = findViewById(R.id.progressBar3);
				TextView text = findViewById(R.id.reflash_time);
				// Post-increment shows the count before adding. update() sets refreshTime to 0
				// right after starting this timer, so the first tick shows 0, then 1, 2 and so on.
				text.setText(refreshTime++ + " " + getString(R.string.driver_position_abnormal_update_sec));
				progress.setVisibility(View.GONE);
				if (!text.getText().toString().equals(getString(R.string.data_process))) {
					DialogManager.getInstance().cancelLoading();
				}
			}

			// After 60 s with no new response the label switches to the long-wait message.
			public void onFinish() {
				TextView text = (TextView) findViewById(R.id.reflash_time);
				ProgressBar progress = findViewById(R.id.progressBar3);
				text.setText(getString(R.string.driver_position_abnormal_wait_res_long));
				progress.setVisibility(View.GONE);
				if (!text.getText().toString().equals(getString(R.string.data_process))) {
					DialogManager.getInstance().cancelLoading();
				}
			}
		}.start();
	}

	private void showRoute(LatLng start_point, LatLng end_point) {
		// Clearing isStop lets the new route's animation loop run again.
		isStop = false;
		try {
			// The directions request starts at the current time; the result comes back
			// asynchronously and the straight-line estimate below is shown first.
			String url_1 = DirectionGet.getDirectionsUrl(start_point.latitude + "," + start_point.longitude, end_point.latitude + "," + end_point.longitude, System.currentTimeMillis(), 0, 0, 0);
			DirectionGet.get(url_1, jsonArray -> {
				if (jsonArray.length() > 0) {
					try {
						// The callback returns the routes array, so it is wrapped as {"routes":
						// [...]} for Gson to map onto DirectionsRes.
						DirectionsRes result = new Gson().fromJson("{\"routes\":" + jsonArray.toString() + "}", DirectionsRes.class);
						listLatLng = new ArrayList<>();
						// Only the first route's first leg is used; each step's encoded polyline
						// is decoded and appended in order.
						for (Step step : result.routes[0].legs[0].steps) {
							listLatLng.addAll(PolyUtil.decode(step.polyline.points));
						}
						PolylineOptions blackPolylineOptions = new PolylineOptions();
						// Both lines start empty; animatePolyLine fills the blue one and hands its
						// points to the grey one.
						blackPolylineOptions.color(Color.parseColor("#0000FF"));
						blackPolylineOptions.width(width / 50);
						blackPolyLine = mMap.addPolyline(blackPolylineOptions);
						PolylineOptions greyPolyLineOptions = new PolylineOptions();
						greyPolyLineOptions.color(Color.parseColor("#808080"));
						greyPolyLineOptions.width(width / 50);
						greyPolyLine = mMap.addPolyline(greyPolyLineOptions);
						animatePolyLine();
					} catch (Exception e1) {
					}
				}
			});
		} catch (Exception e2) {
		}
		float[] calDistance = new float[1];
		Location.distanceBetween(start_point.latitude, start_point.longitude, end_point.latitude, end_point.longitude, calDistance);
		// Shown in kilometres from the straight-line distance, for example 1234 m gives 1.234
		// formatted by the string resource.
		distance_text.setText(getString(R.string.unit_distance_km, (calDistance[0] / 1000)));
		float calTime = 0;
		// The time is estimated in minutes piecewise: beyond 70 km at 1333 m per minute, 40-70 km
		// at 1167, 5-40 km at 667, and the first 5 km at 250. After each band the distance is cut
		// to that band's lower limit.
		if (calDistance[0] >= 70000) {// 70km
			calTime += (calDistance[0] - 70000) / 1333;
			calDistance[0] = calDistance[0] - (calDistance[0] - 70000);
		}
		if (calDistance[0] >= 40000) {// 40km
			calTime += (calDistance[0] - 40000) / 1167;
			calDistance[0] = calDistance[0] - (calDistance[0] - 40000);
		}
		if (calDistance[0] >= 5000) {// 5km
			calTime += (calDistance[0] - 5000) / 667;
			calDistance[0] = calDistance[0] - (calDistance[0] - 5000);
		}
		// Example: 50 km gives 10000/1167 ≈ 8.6, plus 35000/667 ≈ 52.5, plus 5000/250 = 20, about
		// 81 minutes, shown as 1 hour 21 minutes; 200 m gives 0.8 and shows "coming soon".
		calTime += calDistance[0] / 250;
		if (calTime >= 60) {
			time_text.setText(getString(R.string.estimated_time_for_taxi) + getString(R.string.unit_hour_minute, (int) (calTime / 60), (int) (calTime % 60)));
		} else if (calTime > 1) {
			time_text.setText(getString(R.string.estimated_time_for_taxi) + getString(R.string.unit_minute_full_name, (int) calTime));
		} else {
			time_text.setText(getString(R.string.coming_soon));
		}
	}

	private void animatePolyLine() {
		// Drives the blue line's growth from 0 to 100 percent over 1.5 s, slowing towards the end.
		polyLineAnimator = new ValueAnimator();
		polyLineAnimator = ValueAnimator.ofInt(0, 100);
		polyLineAnimator.setDuration(1500);
		polyLineAnimator.setInterpolator(new DecelerateInterpolator());
		polyLineAnimator.addUpdateListener(valueAnimator -> {
			System.gc();
			List<LatLng> points = blackPolyLine.getPoints();
			int percentValue = (int) valueAnimator.getAnimatedValue();
			int size = (points.size());
			// Target point count at this percent, for example 50% of 200 route points is 100. Only
			// the missing slice is appended, so the line never shrinks within a pass.
			int newPoints = (percentValue * listLatLng.size()) / 100;
			if (size < newPoints) {
				points.addAll(listLatLng.subList(size, newPoints));
				blackPolyLine.setPoints(points);
			}
		});
		polyLineAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
			}
			@Override
			public void onAnimationEnd(Animator animator) {
				// At the end of a pass the full route moves to the grey line and the blue line is
				// emptied and raised to z 2, so the next pass draws over the grey one.
				List<LatLng> greyLatLng = greyPolyLine.getPoints();
				List<LatLng> blackLatLng = blackPolyLine.getPoints();
				greyLatLng.clear();
				greyLatLng.addAll(blackLatLng);
				blackLatLng.clear();
				blackPolyLine.setPoints(blackLatLng);
				greyPolyLine.setPoints(greyLatLng);
				blackPolyLine.setZIndex(2.0f);
				// Unless clearAnimation has set isStop, the same animator restarts after 2 s,
				// which makes the route pulse in a loop.
				if(!isStop){
					animatorRunnable = () -> polyLineAnimator.start();
					handler.postDelayed(animatorRunnable, 2000);
				}
			}
			@Override
			public void onAnimationCancel(Animator animator) {
			}
			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		polyLineAnimator.start();
	}

	private void clearAnimation() {
		// Setting isStop first means the end() below runs onAnimationEnd without scheduling
		// another pass; any pending restart is also removed.
		isStop = true;
		handler.removeCallbacks(animatorRunnable);
		if (polyLineAnimator.isRunning()) {
			polyLineAnimator.end();
			polyLineAnimator.cancel();
			polyLineAnimator.removeAllListeners();
			polyLineAnimator.removeAllUpdateListeners();
		}
	}

	private void changeToCallingActivity() {
		// Needs a successful chatroom target response. It starts CallingActivity as host, with
		// video only when RTCState is 1.
		if(chatroomTargetRes!=null && chatroomTargetRes.results!=null){
			Bundle b = new Bundle();
			b.putBoolean("isHost",true);
			b.putBoolean("isVideo",RTCState == 1);
			b.putString("roomID",chatroomTargetRes.results.roomID);
			b.putString("targetID",chatroomTargetRes.results.target.userID);
			b.putString("photo",chatroomTargetRes.results.target.photo);
			b.putString("name",chatroomTargetRes.results.target.name);
			startActivity(new Intent(this, CallingActivity.class).putExtras(b));
		}
	}

	private void switchToChatRoomOrderFragment(Bundle bundle){
		ChatRoomOrderFragment fragment = new ChatRoomOrderFragment();
		fragment.setArguments(bundle);
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
				R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
		// The fragment is tagged and stacked as "chatRoom" plus the order id.
		// commitAllowingStateLoss does not throw when the commit lands after the activity state
		// was saved.
		fragmentTransaction.replace(R.id.simple_fragment, fragment, "chatRoom" + bundle.getString("orderID"));
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack("chatRoom" + bundle.getString("orderID"));
		fragmentTransaction.commitAllowingStateLoss();
	}

	private void changeToLoginFragment() {
		Bundle b = new Bundle();
		// Login is opened in BNContentActivity by passing the fragment kind inside a Bundle extra
		// named "Bundle".
		b.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);
		Intent intent = new Intent(this, BNContentActivity.class).putExtra("Bundle", b);
		startActivity(intent);
	}

	private void animate(boolean isBackVisible, View backView) {
		// Any earlier pulse is cleared; with true a new alpha pulse from 0.1 to 1.0 repeats
		// forever, reversing every second, and with false the view is left still.
		backView.clearAnimation();
		if (isBackVisible) {
			Animation anima = new AlphaAnimation(0.1f, 1.0f);
			anima.setDuration(1000);
			anima.setRepeatCount(Animation.INFINITE);
			anima.setRepeatMode(Animation.REVERSE);
			backView.setAnimation(anima);
			anima.start();
		}
	}
	private void doOrderRequestDetail(String driverID) {
		// Each do* method only builds a request and hands it to DataManager; its response comes
		// back later through update().
		OrderRequestDetailReq req = new OrderRequestDetailReq();
		req.orderID = getIntent().getExtras().getString("orderID");
		req.driverID = driverID;
		req.limit = 0;
		DataManager.getInstance().updateOrderRequestDetailData(req);
	}
	private void doPassengerOrderGetInto(int type) {
		// The type parameter here hides the station type field and is sent as the boarding request
		// type.
		PassengerOrderGetIntoReq req = new PassengerOrderGetIntoReq();
		req.orderID = getIntent().getExtras().getString("orderID");
		req.type = type;
		DataManager.getInstance().updatePassengerOrderGetIntoData(req);
	}
	private void doOrderRequestDriverList() {
		try {
			OrderRequestDriverListReq req = new OrderRequestDriverListReq();
			req.orderID = getIntent().getExtras().getString("orderID");
			// Nearby drivers are searched around the user in nearby mode and around the station
			// otherwise. If location is still null, the exception is caught and that poll is
			// skipped.
			if (type == -1) {
				req.lat = location.getLatitude();
				req.lng = location.getLongitude();
			} else {
				req.lat = stationLatLng.latitude;
				req.lng = stationLatLng.longitude;
			}
			DataManager.getInstance().updateOrderRequestDriverListData(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void doChatroomTarget(String driverID) {
		ChatroomTargetReq req = new ChatroomTargetReq();
		req.targetID = driverID;
		// Asks for the chat room to the driver; the response branch in update() continues into the
		// call.
		req.type = 5;
		DataManager.getInstance().updateChatroomTargetData(req);
	}
	private void doPassengerOrderChatroomUnread(String orderID) {
		PassengerOrderChatroomUnreadReq req = new PassengerOrderChatroomUnreadReq();
		req.orderID = orderID;
		DataManager.getInstance().updatePassengerOrderChatroomUnreadData(req);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Branches on the response class; in each branch status 0 is treated as success, and view
		// changes are done through runOnUiThread.
		if (data instanceof PassengerOrderGetIntoRes) {
			PassengerOrderGetIntoRes passengerOrderGetIntoRes = (PassengerOrderGetIntoRes) data;
			if(passengerOrderGetIntoRes.status==0){
				// The labels only change in driver mode: before boarding they read driver/start,
				// and after it the boarding button hides and the taxi image and goal label appear.
				isGetInto = passengerOrderGetIntoRes.isGetInto;
				if (getIntent().getExtras().getString("driverID") != null) {
					runOnUiThread(() -> {
						if(!isGetInto){
							now_focus_txt.setText(getString(R.string.driver_position));
							state_focus_txt.setText(getString(R.string.start_position));
						}else{
							getinto_btn.setVisibility(View.GONE);
							now_focus_txt.setText(getString(R.string.location_current));
							taxi_image.setVisibility(View.VISIBLE);
							state_focus_txt.setText(getString(R.string.goal_position));
						}
					});
				}
			}
		} else if (data instanceof OrderRequestDetailRes) {
			OrderRequestDetailRes res = (OrderRequestDetailRes) data;
			if(res.status==0){
				// Only the detail for this screen's driver is used: it gets an info-window
				// adapter, its id starts location polling, and the driver panel is filled.
				if (res.results.driverID.equals(getIntent().getExtras().getString("driverID"))) {
					runOnUiThread(() -> {
							Driver driver = new Driver();
							driver.id = res.results.driverID;
							driver.name = res.results.name;
							driver.facePhoto = res.results.facePhoto;
							driver.onTime = res.results.grade.onTime;
							driver.service = res.results.grade.service;
							driver.car = res.results.grade.car;
							adapterMap.put(res.results.driverID, new CustomInfoWindowAdapter(driver));
							driverID = new String[]{res.results.driverID};
							LocationGetManager.getInstance().startLocationGet(driverID);
							reflash_time.setText(getString(R.string.data_process));
							viewInit(res);
					});
				}
			}
		} else if (data instanceof ChatroomTargetRes) {
			ChatroomTargetRes chatroomTargetRes = (ChatroomTargetRes) data;
			if(chatroomTargetRes.status==0){
				// The response is stored so changeToCallingActivity can use it directly or after
				// the permission dialog returns.
				this.chatroomTargetRes = chatroomTargetRes;
				// Video needs camera and microphone, voice only the microphone. A missing
				// permission is requested, and onRequestPermissionsResult finishes the call;
				// RTCState 0 does nothing.
				if (RTCState == 1){
					String[] permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
					if (!Method.hasPermissions(this, permissions)) {
						ActivityCompat.requestPermissions(this, permissions, Reference.Request_PERMISSION);
					}else{
						changeToCallingActivity();
					}
				}else if (RTCState == 2){
					String[] permissions = new String[] {Manifest.permission.RECORD_AUDIO};
					if (!Method.hasPermissions(this, permissions)) {
						ActivityCompat.requestPermissions(this, permissions, Reference.Request_PERMISSION);
					}else {
						changeToCallingActivity();
					}
				}
			}else{
				// On failure the first server error message is shown.
				runOnUiThread(() -> DialogManager.getInstance().showMessage(this, chatroomTargetRes.errMsgs[0], false));
			}
		} else if (data instanceof OrderRequestDriverListRes) {
			runOnUiThread(() -> {
				OrderRequestDriverListRes res = (OrderRequestDriverListRes) data;
				// Failed responses, and responses for a different order while this screen has an
				// order, are dropped.
				if(res.status!=0 || (getIntent().getExtras().getString("orderID") != null && !res.results.orderID.equals(getIntent().getExtras().getString("orderID")))){
					return;
				}
				dataReadLayout.setVisibility(View.GONE);
				tv_driver_count.setVisibility(View.VISIBLE);
				Result[] result = new Result[res.results.drivers.length];
				Calendar instance = Calendar.getInstance();
				instance.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
				int countDriver = 0;
				// Every driver gets an info-window adapter, but only status 3 marks a result
				// active, so only those are drawn and counted.
				for (int i = 0; i < res.results.drivers.length; i++) {
					// 圖像 UI 處理開始
					Driver driver = new Driver();
					driver.id = res.results.drivers[i].id;
					driver.name = res.results.drivers[i].name;
					driver.facePhoto = res.results.drivers[i].facePhoto;
					driver.onTime = res.results.drivers[i].onTimeGrade;
					driver.service = res.results.drivers[i].serviceGrade;
					driver.car = res.results.drivers[i].carGrade;
					adapterMap.put(res.results.drivers[i].id, new CustomInfoWindowAdapter(driver));
					// 圖像 UI 處理開始結束
					// 標記地圖司機座標
					Result r = new Result();
					r.id = res.results.drivers[i].id;
					// Each result is stamped with the current epoch milliseconds.
					r.time = instance.getTimeInMillis();
					r.status = (res.results.drivers[i].status == 3);
					r.lat = res.results.drivers[i].position.lat;
					r.lng = res.results.drivers[i].position.lng;
					result[i] = r;
					if (res.results.drivers[i].status == 3) {
						countDriver++;
					}
				}
				tv_driver_count.setText(String.format(getString(R.string.unit_driver_near_you),countDriver));
				// For example, 5 drivers with 2 at status 3 show a count of 2 and let setMarker
				// fit the camera; with 0 the camera stays put.
				setMarker(result, countDriver > 0);
			});
		} else if (data instanceof PassengerOrderChatroomUnreadRes) {// 聊天室未讀訊息數量回傳
			PassengerOrderChatroomUnreadRes passengerOrderChatroomUnreadRes = (PassengerOrderChatroomUnreadRes) data;
			if(passengerOrderChatroomUnreadRes.status==0){
				runOnUiThread(() -> {
					// A nonzero unread count shows the badge with that number; zero hides it.
					if(passengerOrderChatroomUnreadRes.results.chatUnReadNum != 0){
						tv_chatNumber.setVisibility(View.VISIBLE);
						tv_chatNumber.setText(passengerOrderChatroomUnreadRes.results.chatUnReadNum + "");
					}else{
						tv_chatNumber.setVisibility(View.GONE);
					}
				});
			}
		} else if (data instanceof LocationGetRes) {
			LocationGetRes res = (LocationGetRes) data;
			runOnUiThread(() -> {
				if(res.status==0){
					// Each success stops the route loop before setMarker draws a new route from
					// the new position, so only one animation runs.
					clearAnimation();
					// The camera fits only when at least one result is active, which avoids
					// building empty bounds.
					setMarker(res.result,Arrays.stream(res.result).anyMatch(result -> result.status));
					serTimer(); // UI showing:如果沒收到回應切換到異常動畫,並開始倒數
					dataReadLayout.setVisibility(View.GONE);
					refreshTime = 0;
					if(findDriverLocation != null){
						Calendar instance = Calendar.getInstance();
						if(location == null && DataManager.getInstance().getLocation() != null){
							location =  DataManager.getInstance().getLocation();
						}
						if(mMap!=null && location!=null && driver_marker!=null){
							double dist = calcDistance(location.getLatitude(), location.getLongitude(), driver_marker.getPosition().latitude, driver_marker.getPosition().longitude);
							// The boarding button pulses once departure time has passed, or the
							// order is instant, or the driver is under 100 m from the user, and
							// never after boarding. For example, goTime 10 minutes ahead but the
							// driver 80 m away still shows it.
							if(((findDriverLocation.goTime - instance.getTimeInMillis()) <= 0 || isInstant || dist < 100) && !isGetInto){
								getinto_btn.setVisibility(View.VISIBLE);
								animate(true,getinto_btn);
							}
						}else{
							// Without both positions the distance rule is skipped and only time or
							// instant mode can show the button.
							if(((findDriverLocation.goTime - instance.getTimeInMillis()) <= 0 || isInstant) && !isGetInto){
								getinto_btn.setVisibility(View.VISIBLE);
								animate(true,getinto_btn);
							}
						}
					}
				} else if (res.status == 4) {
					// Status 4 only hides the loading layout and leaves markers and the timer as
					// they are.
					dataReadLayout.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {// 回傳 false 時仍會執行預設的標記點擊行為
		// Station, pickup and destination markers have no adapter, so get returns null and the map
		// uses its default window. Returning false keeps the default click behaviour of opening
		// the info window.
		mMap.setInfoWindowAdapter(adapterMap.get(marker.getSnippet()));
		LatLng latlng = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
		mMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
		return false;
	}

	private void showCallMode(String PhoneNumber) {
		// Option 0 is video, 1 voice, 2 phone. The two call options only record the mode and
		// request the chat room, and update() then starts the call.
		String[] option = getResources().getStringArray(R.array.call_option_list);
		ListView list = DialogManager.getInstance().showList(this, option);
		list.setOnItemClickListener((adapterView, view1, i, l) -> {
			DialogManager.getInstance().cancelDialog();
			switch (i) {
				case 0: // video
					RTCState = 1;
					doChatroomTarget(getIntent().getExtras().getString("driverID"));
					break;
				case 1: // voice
					RTCState = 2;
					doChatroomTarget(getIntent().getExtras().getString("driverID"));
					break;
				case 2:// 電話
					// ACTION_DIAL opens the dialer with the number filled in and places no call
					// itself.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + PhoneNumber));
					startActivity(intent);
					break;
				default:
					break;
			}
		});
	}

	@Override
	public void onDestroy() {
		// Stops location updates, the animation and both timers, and unregisters the receiver and
		// observer before super.onDestroy.
		LocationGetManager.getInstance().stopMyLocationGet();
		clearAnimation();
		if (mMap != null) {
			mMap.setMyLocationEnabled(false);
			mMap.clear();
		}
		if(mReceiver != null){
			unregisterReceiver(mReceiver);
		}
		DataManager.getInstance().deleteObserver(this);
		LocationGetManager.getInstance().stopLocationGet();
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		if(updateMarkerTimer != null){
			updateMarkerTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Built once per driver with its own inflated view. getInfoWindow returns the whole view, so
	 * the map draws it in place of its default frame, and getInfoContents is not used.
	 */
	private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		private View mWindow = View.inflate(MapModeActivity.this, R.layout.driver_map_view, null);
		private final ImageView logo = mWindow.findViewById(R.id.logo);
		private final TextView ownername = mWindow.findViewById(R.id.ownername);
		private final TextView onTime = mWindow.findViewById(R.id.onTime);
		private final TextView service = mWindow.findViewById(R.id.service);
		private final TextView car = mWindow.findViewById(R.id.car);

		CustomInfoWindowAdapter(Driver driver) {
			ownername.setText(driver.name);
			// Ratings use "#.#", for example 4.56 shows "4.6" and 4.0 shows "4". A rating of
			// exactly 0.0 shows the no-review text instead.
			DecimalFormat df = new DecimalFormat("#.#");
			onTime.setText(df.format(driver.onTime));
			if(driver.onTime == 0.0){
				onTime.setText(getString(R.string.no_review));
			}
			service.setText(df.format(driver.service));
			if(driver.service == 0.0){
				service.setText(getString(R.string.no_review));
			}
			car.setText(df.format(driver.car));
			if(driver.car == 0.0){
				car.setText(getString(R.string.no_review));
			}
			// The photo loads asynchronously at 1000x1000. The map draws info windows as a
			// snapshot, so a photo that arrives after the window opened appears only when it is
			// opened again.
			Glide.with(MapModeActivity.this).asBitmap().load(driver.facePhoto).into(new CustomTarget<Bitmap>(1000,1000) {
				@Override
				public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
					logo.setImageBitmap(resource);
				}
				@Override
				public void onLoadCleared(@Nullable Drawable placeholder) {
				}
			});
			logo.setVisibility(View.VISIBLE);
			// Each new adapter resets the single map-wide click listener; every version reads the
			// driver id from the clicked marker's snippet, so the last one set serves all drivers.
			mMap.setOnInfoWindowClickListener(marker -> {
				// Logged-out users go to login, and unverified phones get a dialog leading to
				// phone verification; only verified users open the driver profile.
				if (!DataManager.getInstance().getSP().getIsLogin()) {
					changeToLoginFragment();
				} else {
					if(DataManager.getInstance().getSP().getPhoneVerify()){
						Bundle b = new Bundle();
						b.putString("orderID", getIntent().getExtras().getString("orderID"));
						b.putString("driverID", marker.getSnippet());
						b.putInt("region", 0);
						b.putInt("callmode", 1);
						if (getIntent().getExtras().getString("driverID") == null && getIntent().getExtras().getString("orderID") != null) {
							b.putInt("call", 2);
						} else {
							b.putInt("call", 0);
						}
						switchTo(new DriverProfileFragment(), b);
					}else{
						TextView positiveBtn = DialogManager.getInstance().showMessage(MapModeActivity.this, getString(R.string.phone_verify_let_driver_find_msg), false);
						positiveBtn.setText(getString(R.string.go_to_settings));
						positiveBtn.setOnClickListener(v -> {
							Bundle bundle = new Bundle();
							bundle.putString("phone",DataManager.getInstance().getSP().getUserPhone());
							bundle.putBoolean("isVerify",DataManager.getInstance().getSP().getPhoneVerify());
							switchTo(new PhoneCheckFragment(),bundle);
							DialogManager.getInstance().cancelDialog();
						});
					}
				}
			});
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return mWindow;// 使用自訂的資訊視窗
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	}

	/**
	 * Plain holder for driver mode. driver_point stays null until the first active location
	 * result, and goTime is compared with the current epoch time.
	 */
	private static class FindDriverLocation {
		private LatLng start_point;// 集合地點
		private LatLng end_point;// 目的地點
		private LatLng driver_point; // 司機所在的位置(會變)
		private long goTime;// 司機會到客人的上車點的時間
	}

	/**
	 * Runs on every connectivity change. Going offline shows one toast for the life of the screen;
	 * the first online state starts the screen's data load.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action!=null && action.compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
				if (!DataManager.getInstance().isNetworkAvailable()) { // 離線
					// 執行斷網
					if(!isNoNetworkDisplay){
						dataReadLayout.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
						isNoNetworkDisplay = true;
					}
				} else {
					// Only the first online delivery loads; later reconnects skip this because
					// first stays true.
					if (!first) {
					    dataRead_text.setText(getString(R.string.data_process));
						// In nearby mode the camera recentres on the user or DataManager's
						// location, or on the fixed default point at zoom 15.
						if(type==-1 && mMap!=null){
							if(location==null && DataManager.getInstance().getLocation()!=null){
								location = DataManager.getInstance().getLocation();
							}
							if(location!=null){
								mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()), 15));
							}else{
								mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0329694,121.5654177), 15));
							}
						}
						Bundle b = getIntent().getExtras();
						// Driver mode fetches the order detail under a loading dialog, and that
						// response starts driver polling. Otherwise the 5-second nearby-driver
						// timer starts.
						if (b != null && b.getString("driverID") != null) {
							DialogManager.getInstance().showLoading(MapModeActivity.this);
							doOrderRequestDetail(b.getString("driverID"));
						}else {
							setUpdateNeighboringDriverTimer();
						}
						first = true;
					}
				}
			}
		}
	};

}
