/*
 * Shows the drivers for one ride order in one of three modes chosen by the "callmode" argument: 0
 * polls the order's request status and runs a countdown, 1 lists drivers near the Lat/Lng
 * arguments, and 2 lists favorite drivers near the user's location. Requests go out through
 * DataManager singleton calls, and the replies come back through update(), which checks the reply
 * type, rebuilds driver_list on the UI thread and notifies the adapter. onStart and
 * pull-to-refresh both call onRefresh, and in mode 0 the countdown also calls it every five
 * seconds and cancels the order when time runs out. Tapping a row opens the driver profile once
 * the login and phone checks pass. The call button cancels the order and can then reopen this
 * fragment as a plain driver list. The arguments Bundle drives all of this, and update() also
 * rewrites it before passing it on.
 */
package com.RenreTia.Ride.Fragment;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.MapModeActivity;
import com.RenreTia.Ride.Adapter.ListOrderCallDriverAdapter;
import com.RenreTia.Ride.DataType.OrderCancel.OrderCancelReq;
import com.RenreTia.Ride.DataType.OrderCancel.OrderCancelRes;
import com.RenreTia.Ride.DataType.OrderRequestDriverList.OrderRequestDriverListReq;
import com.RenreTia.Ride.DataType.OrderRequestDriverList.OrderRequestDriverListRes;
import com.RenreTia.Ride.DataType.OrderRequestRefresh.Car;
import com.RenreTia.Ride.DataType.OrderRequestRefresh.Data;
import com.RenreTia.Ride.DataType.OrderRequestRefresh.Driver;
import com.RenreTia.Ride.DataType.OrderRequestRefresh.OrderRequestRefreshReq;
import com.RenreTia.Ride.DataType.OrderRequestRefresh.OrderRequestRefreshRes;
import com.RenreTia.Ride.DataType.OrderSubmit.OrderSubmitRes;
import com.RenreTia.Ride.DataType.OrderSubmitNearest.OrderSubmitNearestRes;
import com.RenreTia.Ride.DataType.Position;
import com.RenreTia.Ride.DataType.UserFavoriteDriverList.UserFavoriteDriverListReq;
import com.RenreTia.Ride.DataType.UserFavoriteDriverList.UserFavoriteDriverListRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AnimImageView;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.listView.XListView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Acts as an observer through ObserverFragment, so server replies arrive in update(), and as the
 * XListView listener for pull-to-refresh. Its behaviour is steered by the arguments callmode,
 * setFunction_name, callDriver, giveDriverNotify, region, orderID, Lat and Lng. A missing int or
 * boolean argument reads as 0 or false, so a missing callmode means mode 0.
 */
public class OrderCallDriverListFragment extends ObserverFragment implements
        XListView.IXListViewListener {

    /**
     * The adapter holds this list. Each reply branch clears and refills it in place and then calls
     * notifyDataSetChanged, so the field must keep pointing at the same list object.
     */
    private ArrayList<Data> driver_list = new ArrayList<Data>();
    private ListOrderCallDriverAdapter myArrayAdapter;
    private XListView listView;
    private FrameLayout btn_call;
    private FrameLayout btn_next;
    private TextView tv_noDriver;
    private LinearLayout list_not_found_layout;
    private LinearLayout not_found_layout;
    private ImageView waiting;
    /**
     * Plays the waiting frames in resourceIdList on the waiting ImageView. It is started in
     * addFrameAnimation and stopped in onDestroyView.
     */
    private AnimImageView waitingdriver = new AnimImageView();
    private List<Integer> resourceIdList = new ArrayList<>();
    private FrameLayout CallDriver_layout;
    private TextView driverViewNumber;
    private TextView btn_call_txt;
    /**
     * Holds the whole-second value at which the countdown last called onRefresh. If onTick runs
     * twice within the same five-second mark second, only one refresh is sent.
     */
    private long saveTime;
    /**
     * Holds the mode 0 countdown, or null when none is running. startCountDownTimer only creates a
     * timer while this is null, so later refresh replies do not restart a running countdown.
     */
    private CountDownTimer ThreadGet;
    private LatLng stationLatLng;
    /**
     * Comes from DataManager after updateLocation and is replaced whenever a Location is observed.
     * Mode 2 skips its refresh while this is null.
     */
    private Location myLocation;
    private View v;
    /**
     * Holds the two entries of the mode 2 settings menu. Entry 0 opens the block list, and entry 1
     * only closes the menu.
     */
    private String[] ListString;
    /**
     * The call dialog sets this before sending the cancel request. When a successful
     * OrderCancelRes arrives, it decides whether the fragment reopens as a driver list.
     */
    private boolean cancelToList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in v so that ComponentInit and ListCreate can look up children in it
        // later.
        v = inflater.inflate(R.layout.fragment_order_call_driver_list, container, false);
        // getString needs the fragment to be attached, so the menu strings are built here rather
        // than in a field initializer. The mode 2 settings button reads them only when it is
        // clicked.
        ListString = new String[]{getString(R.string.list_block), getString(R.string.cancel)};
        setActionBar();
        ComponentInit();
        return v;

    }

    /**
     * Sets the title and extra header button by mode. Mode 0 picks one of four titles by
     * setFunction_name 0 to 3, and any other value keeps the current title. Mode 1 adds a map
     * button. Mode 2 without callDriver adds a settings menu. An unknown callmode only turns on
     * the back button.
     */
    private void setActionBar() {
        switch (getArguments().getInt("callmode")) {
            case 0:
                switch (getArguments().getInt("setFunction_name")) {
                    case 0:
                        mActivity.setTitle(getString(R.string.driver_grab_order));
                        break;
                    case 1:
                        mActivity.setTitle(getString(R.string.remote_price_comparison));
                        break;
                    case 2:
                        mActivity.setTitle(getString(R.string.custom_call_car));
                        break;
                    case 3:
                        mActivity.setTitle(getString(R.string.instantly_call_for_a_taxi));
                        break;
                }
                break;
            case 1:
                mActivity.setTitle(getString(getArguments().getBoolean("callDriver")
                        ? R.string.designate_favorite_driver : R.string.nearby_taxi));
                // With more than one back stack entry, the button copies the order id and the
                // start and end coordinates into a new Bundle, pops this fragment and opens
                // MapModeActivity with that Bundle. With one entry or fewer it just goes back. The
                // copy is made before the pop.
                mActivity.setButton(2, R.drawable.map_icon).setOnClickListener(v1 -> {
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    if (fm.getBackStackEntryCount() > 1) {
                        Bundle bundle = new Bundle();
                        bundle.putString("orderID", getArguments().getString("orderID"));
                        bundle.putDouble("start_lat", getArguments().getDouble("start_lat"));
                        bundle.putDouble("start_lng", getArguments().getDouble("start_lng"));
                        bundle.putDouble("end_lat", getArguments().getDouble("end_lat"));
                        bundle.putDouble("end_lng", getArguments().getDouble("end_lng"));
                        fm.popBackStack();
                        changeToMapModeActivity(bundle);
                    } else {
                        mActivity.onBackPressed();
                    }
                });
                break;
            case 2:
                if (getArguments().getBoolean("callDriver")) {
                    mActivity.setTitle(getString(R.string.designate_favorite_driver));
                } else {
                    mActivity.setTitle(getString(R.string.favorite_driver));
                    mActivity.setButton(2, R.drawable.ic_profile_friendsetting).setOnClickListener(v1 ->
                            DialogManager.getInstance().showList(mActivity, ListString).setOnItemClickListener(
                                    (parent, view, position, id) -> {
                                        DialogManager.getInstance().cancelDialog();
                                        // Only the first menu entry opens BlockDriverListFragment.
                                        // Choosing the cancel entry just closes the dialog.
                                        if (position == 0) {
                                            mActivity.switchTo(new BlockDriverListFragment(), null);
                                        }
                                    }));
                }
                break;
        }
        // The back button is shown in every mode, including unknown callmode values.
        mActivity.setBack(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Missing Lat or Lng arguments become 0, which gives a point of (0, 0).
        stationLatLng = new LatLng(
                getArguments().getDouble("Lat", 0),
                getArguments().getDouble("Lng", 0));
        // Asks DataManager to refresh the location before reading it. The value read can still be
        // null, and in that case mode 2 waits for a Location update before it loads anything.
        DataManager.getInstance().updateLocation();
        myLocation = DataManager.getInstance().getLocation();
        addFrameAnimation();
        // ListCreate needs the views bound by ComponentInit in onCreateView, and it must run
        // before any reply reaches update(), because the reply branches use myArrayAdapter and
        // listView.
        ListCreate();
        // The not-found list view and the next button only belong to mode 0, so modes 1 and 2 hide
        // them.
        if (getArguments().getInt("callmode") != 0) {
            list_not_found_layout.setVisibility(View.GONE);
            btn_next.setVisibility(View.GONE);
        }
        btnOnClick();
    }

    private void changeToMapModeActivity(Bundle bundle) {
        mActivity.startActivity(
                new Intent(mActivity, MapModeActivity.class).putExtras(bundle));
    }

    @Override
    public void onStart() {
        super.onStart();
        onRefresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopCountDownTimer();
    }

    /**
     * Binds the child views of the inflated layout. It must run before setActionBar's listeners,
     * ListCreate or update() touch these fields.
     */
    private void ComponentInit() {
        list_not_found_layout = v.findViewById(R.id.list_not_found_layout);
        not_found_layout = v.findViewById(R.id.not_found_layout);
        waiting = v.findViewById(R.id.waiting);
        btn_call = v.findViewById(R.id.btn_call);
        btn_next = v.findViewById(R.id.btn_next);
        CallDriver_layout = v.findViewById(R.id.CallDriver_layout);
        driverViewNumber = v.findViewById(R.id.driverViewNumber);
        btn_call_txt = v.findViewById(R.id.btn_call_txt);
        tv_noDriver = v.findViewById(R.id.tv_noDriver);
    }

    /**
     * Clears the list first, so running this again still gives the 14 frames waitingdriver0 to
     * waitingdriver13 in order rather than doubling them.
     */
    private void addFrameAnimation() {
        resourceIdList.clear();
        resourceIdList.add(R.drawable.waitingdriver0);
        resourceIdList.add(R.drawable.waitingdriver1);
        resourceIdList.add(R.drawable.waitingdriver2);
        resourceIdList.add(R.drawable.waitingdriver3);
        resourceIdList.add(R.drawable.waitingdriver4);
        resourceIdList.add(R.drawable.waitingdriver5);
        resourceIdList.add(R.drawable.waitingdriver6);
        resourceIdList.add(R.drawable.waitingdriver7);
        resourceIdList.add(R.drawable.waitingdriver8);
        resourceIdList.add(R.drawable.waitingdriver9);
        resourceIdList.add(R.drawable.waitingdriver10);
        resourceIdList.add(R.drawable.waitingdriver11);
        resourceIdList.add(R.drawable.waitingdriver12);
        resourceIdList.add(R.drawable.waitingdriver13);
        waitingdriver.setAnimation(waiting, resourceIdList);
        waitingdriver.start(true, 100);
    }

    private void ListCreate() {
        // The adapter gets callmode as well as the shared driver_list, so rows can be drawn
        // differently for each mode.
        myArrayAdapter = new ListOrderCallDriverAdapter(mActivity, driver_list, getArguments().getInt("callmode"));
        listView = v.findViewById(R.id.list);
        // Pull-to-load is switched on for the listener, but onLoadMore stops straight away and the
        // footer is removed at the end of this method, so no paging happens.
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setSelector(R.drawable.list_item_selector);
        listView.setAdapter(myArrayAdapter);
        // A row click passes three gates in order. A user who is not logged in goes to login. A
        // user whose phone is not verified sees a message with a settings button that opens the
        // phone check. Only after both checks does the click open the driver profile.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (!DataManager.getInstance().getSP().getIsLogin()) {
                changeToLoginFragment();
            } else if (!DataManager.getInstance().getSP().getPhoneVerify()) {
                TextView btnReset = DialogManager.getInstance().showMessage(mActivity,
                        getString(R.string.phone_verify_let_driver_find_msg));
                btnReset.setText(getString(R.string.go_to_settings));
                btnReset.setOnClickListener(view1 -> {
                    DialogManager.getInstance().cancelDialog();
                    Bundle bundle = new Bundle();
                    // The phone check screen gets the stored phone number and the current verify
                    // flag from the shared preferences wrapper.
                    bundle.putString("phone", DataManager.getInstance().getSP().getUserPhone());
                    bundle.putBoolean("isVerify", DataManager.getInstance().getSP().getPhoneVerify());
                    switchToPhoneCheckFragment(bundle);
                });
            } else {
                // Position 0 is not treated as a driver row. Driver rows start at position 1, so
                // row position p reads driver_list at index p - 1.
                if (position <= 0) return;
                Bundle bundle = new Bundle();
                bundle.putString("orderID", getArguments().getString("orderID"));
                bundle.putString("driverID", driver_list.get(position - 1).driver.id);
                bundle.putInt("region", getArguments().getInt("region"));
                // The "call" value for the profile is worked out like this. Without callDriver it
                // is 0. With callDriver it is 1 in mode 0 and 2 in modes 1 and 2. For example,
                // callmode 2 with callDriver true gives 2. The final else is reached only with
                // callDriver and any other callmode, and it gives 1.
                if (!getArguments().getBoolean("callDriver")) {
                    bundle.putInt("call", 0);
                } else if (getArguments().getInt("callmode") == 0 && getArguments().getBoolean("callDriver")) {
                    bundle.putInt("call", 1);
                } else if ((getArguments().getInt("callmode") == 1 || getArguments().getInt("callmode") == 2)
                        && getArguments().getBoolean("callDriver")) {
                    bundle.putInt("call", 2);
                } else {
                    bundle.putInt("call", 1);
                }
                bundle.putInt("callmode", getArguments().getInt("callmode"));
                bundle.putBoolean("isInstant", getArguments().getBoolean("isInstant"));
                switchToDriverProfileFragment(bundle);
            }
        });
        listView.removeFooter();
    }

    /**
     * Replaces the content of simple_fragment with the profile and adds the change to the back
     * stack under its tag, so back returns here and onStart refreshes the list.
     * commitAllowingStateLoss lets the change go through even after the activity has saved its
     * state.
     */
    private void switchToDriverProfileFragment(Bundle bundle) {
        DriverProfileFragment fragment = new DriverProfileFragment();
        fragment.setArguments(bundle);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);
        transaction.replace(R.id.simple_fragment, fragment, "driverProfileFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack("driverProfileFragment");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Opens the phone check screen with no animation. It goes on the back stack without a name, so
     * back returns to this list.
     */
    private void switchToPhoneCheckFragment(Bundle bundle) {
        PhoneCheckFragment fragment = new PhoneCheckFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragment.setArguments(bundle);
        transaction.replace(R.id.simple_fragment, fragment, "PhoneCheckFragment");
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Login is shown in a separate BNContentActivity. The activity learns which fragment to show
     * from the FragmentType enum inside the nested "Bundle" extra.
     */
    private void changeToLoginFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);
        Intent intent = new Intent(mActivity, BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        startActivity(intent);
    }

    private void btnOnClick() {
        // Both answers in the call dialog cancel the order and differ only in cancelToList. The
        // "check" answer just pops back after the cancel. The "nearby drivers" answer reopens this
        // fragment as a list. The close image dismisses the dialog without sending anything.
        btn_call.setOnClickListener(v -> {
            final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // show() comes before setContentView, so the custom layout replaces the content that
            // AlertDialog sets up when it is first shown.
            alertDialog.show();
            View alertView = View.inflate(mActivity, R.layout.dialog_message, null);
            alertDialog.setContentView(alertView);
            TextView tv_message = alertView.findViewById(R.id.tv_message);
            TextView tv_ok = alertView.findViewById(R.id.tv_ok);
            TextView tv_cancel = alertView.findViewById(R.id.tv_cancel);
            ImageView btnBack = alertView.findViewById(R.id.img_cancel);
            btnBack.setOnClickListener(v1 -> alertDialog.cancel());

            tv_ok.setOnClickListener(v1 -> {
                alertDialog.cancel();
                cancelToList = false;
                doOrderCancel();
            });
            tv_cancel.setOnClickListener(v1 -> {
                alertDialog.cancel();
                cancelToList = true;
                doOrderCancel();
            });
            tv_message.setText(getString(R.string.cancel_call_car_msg));
            tv_ok.setText(getString(R.string.check));
            tv_cancel.setText(getString(R.string.driver_nearby));
        });
    }

    /**
     * Sends the order id and the user's current coordinates. If myLocation is null, the exception
     * is caught and printed, no request is sent and the list keeps its current rows. onRefresh
     * avoids that case by checking for null first.
     */
    private void doUserFavoriteDriverList() {
        try {
            UserFavoriteDriverListReq req = new UserFavoriteDriverListReq();
            req.orderID = getArguments().getString("orderID");
            req.lat = myLocation.getLatitude();
            req.lng = myLocation.getLongitude();
            DataManager.getInstance().updateUserFavoriteDriverListData(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the order id is sent. The result comes back as an OrderCancelRes in update(), and the
     * timer and the back stack are handled there.
     */
    private void doOrderCancel() {
        try {
            OrderCancelReq req = new OrderCancelReq();
            req.orderID = getArguments().getString("orderID");
            DataManager.getInstance().updateOrderCancelData(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * bn becomes the request's locationUpdate flag. Every caller in this class passes true when
     * the region argument is 0 and false otherwise.
     */
    private void doOrderRequestRefresh(boolean bn) {
        try {
            OrderRequestRefreshReq req = new OrderRequestRefreshReq();
            req.orderID = getArguments().getString("orderID");
            req.locationUpdate = bn;
            DataManager.getInstance().updateOrderRequestRefreshData(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This search is centred on the Lat and Lng arguments, not on myLocation. A missing coordinate
     * is sent as 0.
     */
    private void doOrderRequestDriverList() {
        try {
            OrderRequestDriverListReq req = new OrderRequestDriverListReq();
            req.orderID = getArguments().getString("orderID");
            req.lat = getArguments().getDouble("Lat", 0);
            req.lng = getArguments().getDouble("Lng", 0);
            DataManager.getInstance().updateOrderRequestDriverListData(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable observable, Object object) {
        if (object instanceof OrderCancelRes) {
            mActivity.runOnUiThread(() -> {
                onLoad();
                OrderCancelRes res = (OrderCancelRes) object;
                // Status 0 means the cancel worked. The timer stops, "call" is reset to 0 and this
                // fragment is popped. When cancelToList is set, the same arguments Bundle is
                // changed and passed to a new instance with callDriver set to true.
                if (res.status == 0) {
                    stopCountDownTimer();
                    Toast.makeText(mActivity, getString(R.string.cancel_already), Toast.LENGTH_SHORT).show();
                    getArguments().putInt("call", 0);
                    btn_next.setVisibility(View.GONE);
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    fm.popBackStack();
                    if (cancelToList) {
                        getArguments().putString("orderID", getArguments().getString("orderID"));
                        getArguments().putBoolean("callDriver", true);
                        // A favorite-list order stays in mode 2 with giveDriverNotify false. Every
                        // other mode switches to mode 1, the nearby-drivers list.
                        if (getArguments().getInt("callmode") == 2) {
                            getArguments().putBoolean("giveDriverNotify", false);
                            getArguments().putInt("region", getArguments().getInt("region"));
                            mActivity.replaceTo(new OrderCallDriverListFragment(), getArguments());
                        } else {
                            getArguments().putDouble("start_lat", getArguments().getDouble("start_lat"));
                            getArguments().putDouble("start_lng", getArguments().getDouble("start_lng"));
                            getArguments().putDouble("end_lat", getArguments().getDouble("end_lat"));
                            getArguments().putDouble("end_lng", getArguments().getDouble("end_lng"));
                            getArguments().putInt("callmode", 1);
                            mActivity.replaceTo(new OrderCallDriverListFragment(), getArguments());
                        }
                    }
                } else if (res.status == 6000) {
                    if (res.errMsgs.length > 0) {
                        Toast.makeText(mActivity, res.errMsgs[0], Toast.LENGTH_SHORT).show();
                    }
                    mActivity.finish();
                } else {
                    // For other failures the first server message is shown and the screen stays as
                    // it is, so the order remains active.
                    if (res.errMsgs.length > 0) {
                        Toast.makeText(mActivity, res.errMsgs[0], Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (object instanceof OrderSubmitNearestRes) {
            mActivity.runOnUiThread(() -> {
                onLoad();
                OrderSubmitNearestRes res = (OrderSubmitNearestRes) object;
                // After a successful nearest submit, only a reply for this fragment's order sends
                // a refresh, with locationUpdate true when region is 0. On failure the error is
                // shown and the back stack is popped.
                if (res.status == 0) {
                    if (res.orderID.equals(getArguments().getString("orderID"))) {
                        if (getArguments().getInt("region") == 0) {
                            doOrderRequestRefresh(true);
                        } else {
                            doOrderRequestRefresh(false);
                        }
                    }
                } else {
                    if (res.errMsgs.length > 0) {
                        Toast.makeText(mActivity, res.errMsgs[0], Toast.LENGTH_SHORT).show();
                    }
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    fm.popBackStack();
                }
            });
        } else if (object instanceof OrderSubmitRes) {
            mActivity.runOnUiThread(() -> {
                onLoad();
                OrderSubmitRes res = (OrderSubmitRes) object;
                // This handles a plain submit the same way as the nearest submit: a refresh if the
                // order matches, otherwise a toast and a pop.
                if (res.status == 0) {
                    if (res.orderID.equals(getArguments().getString("orderID"))) {
                        if (getArguments().getInt("region") == 0) {
                            doOrderRequestRefresh(true);
                        } else {
                            doOrderRequestRefresh(false);
                        }
                    }
                } else {
                    if (res.errMsgs.length > 0) {
                        Toast.makeText(mActivity, res.errMsgs[0], Toast.LENGTH_SHORT).show();
                    }
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    fm.popBackStack();
                }
            });
        } else if (object instanceof Location) {
            // This branch runs on the caller's thread, not the UI thread. It takes the newest
            // location and calls onRefresh, which lets mode 2 load once a location becomes
            // available.
            onLoad();
            myLocation = DataManager.getInstance().getLocation();
            onRefresh();
        } else if (object instanceof OrderRequestRefreshRes) {
            mActivity.runOnUiThread(() -> {
                onLoad();
                // Refresh replies are used only when giveDriverNotify is set. Otherwise neither
                // the list nor the countdown is touched.
                if (getArguments().getBoolean("giveDriverNotify")) {
                    OrderRequestRefreshRes res = (OrderRequestRefreshRes) object;
                    //更新列表
                    if (res.status == 0) {
                        // The list is rebuilt only for a reply about this order. The countdown
                        // below still starts for any successful reply.
                        if (res.results.orderID.equals(getArguments().getString("orderID"))) {
                            driver_list.clear();
                            for (int i = 0; i < res.results.data.length; i++) {
                                // When the screen is in callDriver use, the driver's status is set
                                // to 0 in the reply object itself before it is added to the list.
                                if (getArguments().getBoolean("callDriver")) {
                                    res.results.data[i].driver.status = 0;
                                }
                                driver_list.add(res.results.data[i]);
                            }
                            // When the reply has no drivers, the not-found layout replaces the
                            // list. Otherwise the list is shown again.
                            if (driver_list.size() == 0) {
                                list_not_found_layout.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            } else {
                                list_not_found_layout.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                            }
                            // Fills the notice with the reply's viewTotal and unResponseTotal
                            // counts.
                            driverViewNumber.setText(getString(R.string.unit_notice_carry_people, res.results.viewTotal, res.results.unResponseTotal));
                            myArrayAdapter.notifyDataSetChanged();
                        }
                        // countdownTime is in seconds. For example, 30 starts a 30000 ms timer
                        // that ticks every second. A negative value cancels the order straight
                        // away.
                        startCountDownTimer(res.results.countdownTime);
                    }
                }
            });
        } else if (object instanceof OrderRequestDriverListRes) {
            mActivity.runOnUiThread(() -> {
                onLoad();
                //更新列表
                OrderRequestDriverListRes res = (OrderRequestDriverListRes) object;
                if (res.status == 0) {
                    // A null orderID argument accepts a reply for any order. Otherwise a reply for
                    // a different order leaves the list unchanged.
                    if (getArguments().getString("orderID") == null || res.results.orderID.equals(getArguments().getString("orderID"))) {
                        driver_list.clear();
                        for (int i = 0; i < res.results.drivers.length; i++) {
                            if (getArguments().getBoolean("callDriver")) {
                                res.results.drivers[i].status = 0;
                            }
                            // Each nearby driver is copied into the same Data shape used by
                            // refresh replies, with an empty order id and a price of 0, so one
                            // adapter can draw all three modes.
                            Data data = new Data();
                            data.orderID = "";
                            data.distance = res.results.drivers[i].distance;
                            data.price = 0;
                            data.car = new Car();
                            data.car.brand = res.results.drivers[i].car.brand;
                            data.car.releaseDate = res.results.drivers[i].car.releaseDate;
                            data.driver = new Driver();
                            data.driver.id = res.results.drivers[i].id;
                            data.driver.name = res.results.drivers[i].name;
                            data.driver.facePhoto = res.results.drivers[i].facePhoto;
                            data.driver.onTime = res.results.drivers[i].onTimeGrade;
                            data.driver.service = res.results.drivers[i].serviceGrade;
                            data.driver.car = res.results.drivers[i].carGrade;
                            data.driver.gradeAvg = res.results.drivers[i].gradeAvg;
                            data.driver.commentTotal = res.results.drivers[i].commentTotal;
                            data.driver.status = res.results.drivers[i].status;
                            data.driver.rank = res.results.drivers[i].rank;
                            data.driver.gradeFiveStarCount = res.results.drivers[i].gradeFiveStarCount;
                            data.driver.seatNum = res.results.drivers[i].car.seatNum;
                            data.position = new Position();
                            data.position.lat = res.results.drivers[i].position.lat;
                            data.position.lng = res.results.drivers[i].position.lng;
                            data.driver.isFavorite = res.results.drivers[i].isFavorite;
                            driver_list.add(data);
                        }
                        myArrayAdapter.notifyDataSetChanged();
                    }
                    // The empty check reads the reply array, so it also runs when the order id did
                    // not match. A message is shown only if no dialog is already open. Its button
                    // pops the back stack when there is an entry to pop.
                    if (res.results.drivers.length == 0) {
                        if (!DialogManager.getInstance().isShow()) {
                            TextView button = DialogManager.getInstance().showMessage(mActivity, getString(R.string.driver_not_meet_custom_service_msg));
                            button.setOnClickListener(view -> {
                                DialogManager.getInstance().cancelDialog();
                                FragmentManager fm = mActivity.getSupportFragmentManager();
                                if (fm.getBackStackEntryCount() > 0) {
                                    fm.popBackStack();
                                }
                            });
                        }
                        tv_noDriver.setText(getString(R.string.no_driver_nearby));
                        not_found_layout.setVisibility(View.VISIBLE);
                        CallDriver_layout.setVisibility(View.GONE);
                    }
                }
            });
        } else if (object instanceof UserFavoriteDriverListRes) {
            mActivity.runOnUiThread(() -> {
                onLoad();
                //更新列表
                UserFavoriteDriverListRes res = (UserFavoriteDriverListRes) object;
                if (res.status == 0) {
                    // Favorite replies have no order id check. Any successful reply replaces the
                    // list.
                    driver_list.clear();
                    for (int i = 0; i < res.results.drivers.length; i++) {
                        if (getArguments().getBoolean("callDriver")) {
                            res.results.drivers[i].status = 0;
                        }
                        Data data = new Data();
                        data.orderID = "";
                        data.distance = res.results.drivers[i].distance;
                        data.price = 0;
                        data.car = new Car();
                        data.car.brand = res.results.drivers[i].car.brand;
                        data.car.releaseDate = res.results.drivers[i].car.releaseDate;
                        data.driver = new Driver();
                        data.driver.id = res.results.drivers[i].id;
                        data.driver.name = res.results.drivers[i].name;
                        data.driver.facePhoto = res.results.drivers[i].facePhoto;
                        data.driver.onTime = res.results.drivers[i].onTimeGrade;
                        data.driver.service = res.results.drivers[i].serviceGrade;
                        data.driver.car = res.results.drivers[i].carGrade;
                        data.driver.gradeAvg = res.results.drivers[i].gradeAvg;
                        data.driver.commentTotal = res.results.drivers[i].commentTotal;
                        data.driver.status = res.results.drivers[i].status;
                        data.driver.rank = res.results.drivers[i].rank;
                        data.driver.gradeFiveStarCount = res.results.drivers[i].gradeFiveStarCount;
                        data.driver.seatNum = res.results.drivers[i].car.seatNum;
                        data.position = new Position();
                        data.position.lat = res.results.drivers[i].position.lat;
                        data.position.lng = res.results.drivers[i].position.lng;
                        driver_list.add(data);
                    }
                    // An empty favorite list hides the call area and shows the "no favorite driver
                    // yet" text.
                    if (driver_list.size() == 0) {
                        tv_noDriver.setText(getString(R.string.no_favorite_driver_yet));
                        CallDriver_layout.setVisibility(View.GONE);
                        not_found_layout.setVisibility(View.VISIBLE);
                    }
                    myArrayAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the frame animation together with the view, so it no longer updates the waiting
        // image after the view is gone.
        super.onDestroyView();
        if (waitingdriver != null) {
            waitingdriver.stop();
        }
    }

    /**
     * Ends both the pull-to-refresh and the load-more indicators. The null check matters because a
     * reply or a Location can arrive before ListCreate has set listView.
     */
    private void onLoad() {
        if (listView != null) {
            listView.stopRefresh();
            listView.stopLoadMore();
        }
    }

    @Override
    public void onRefresh() {
        if (getArguments().getInt("callmode") == 0) {
            //呼叫司機
            if (getArguments().getBoolean("giveDriverNotify")) {
                if (getArguments().getInt("region") == 0) {
                    doOrderRequestRefresh(true);
                } else {
                    doOrderRequestRefresh(false);
                }
            }

        } else if (getArguments().getInt("callmode") == 1) {
            //附近的車
            doOrderRequestDriverList();
        } else if (getArguments().getInt("callmode") == 2) {
            //最愛的司機
            if (myLocation != null) {
                doUserFavoriteDriverList();
            }
        }
    }

    @Override
    public void onLoadMore() {
        listView.stopLoadMore();
    }

    /**
     * Setting the field back to null lets the next startCountDownTimer create a fresh timer.
     */
    private void stopCountDownTimer() {
        if (ThreadGet != null) {
            ThreadGet.cancel();
            ThreadGet = null;
        }
    }

    /**
     * A time of 0 creates a timer with no duration, and its onFinish cancels the order straight
     * away.
     */
    private void startCountDownTimer(long time) {
        Method.logD("time", String.valueOf(time));
        if (time >= 0) {
            if (ThreadGet == null) {
                ThreadGet = new CountDownTimer(time * 1000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // The label shows whole seconds left, rounded down. For example, 24980 ms
                        // shows 24.
                        btn_call_txt.setText(getString(R.string.unit_call_taxi_cancel, (int) (millisUntilFinished / 1000)));
                        // refresh the list every five seconds, once per second value
                        if ((millisUntilFinished / 1000) % 5 == 0) {
                            if (saveTime != (millisUntilFinished / 1000)) {
                                onRefresh();
                            }
                            saveTime = (millisUntilFinished / 1000);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // The timer is cleared before the cancel request is sent. The cancel reply
                        // then goes through the OrderCancelRes branch of update().
                        stopCountDownTimer();
                        doOrderCancel();
                    }
                }.start();
            }
        } else {
            stopCountDownTimer();
            doOrderCancel();
        }
    }

}
