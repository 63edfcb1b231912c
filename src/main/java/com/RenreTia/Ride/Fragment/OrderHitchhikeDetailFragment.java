/*
 * Shows one hitchhike order from a passenger's side and lets the user act on it: join, leave,
 * invite, edit, delete, cancel, call a driver, chat, grade, or post the order again. onCreateView
 * builds the views and the passenger list, stores the order ID from the arguments in DataManager
 * and shows a loading indicator. onStart then requests the order detail and the chat unread
 * counts. Each server reply comes back through update(), which picks a branch by the reply's type
 * and posts its UI work with runOnUiThread. The OrderDetailRes branch caches the reply in
 * orderDetailRes, refills passenger_list and sets which buttons are visible for the order state;
 * the click handlers read that cache when they are tapped. Requests go out through DataManager,
 * and many success branches ask for the detail again so the screen shows the new state.
 */
package com.RenreTia.Ride.Fragment;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.Activity.CallingActivity;
import com.RenreTia.Ride.Activity.DetailMapActivity;
import com.RenreTia.Ride.Activity.MapModeActivity;
import com.RenreTia.Ride.Adapter.ListMessageFriendAdapter;
import com.RenreTia.Ride.Adapter.ListOrderHitchhikeDetailAdapter;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTarget.ChatroomTargetReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTarget.ChatroomTargetRes;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.Result_client;
import com.RenreTia.Ride.DataType.OrderCancel.OrderCancelReq;
import com.RenreTia.Ride.DataType.OrderCancel.OrderCancelRes;
import com.RenreTia.Ride.DataType.OrderClose.OrderCloseReq;
import com.RenreTia.Ride.DataType.OrderClose.OrderCloseRes;
import com.RenreTia.Ride.DataType.OrderDetail.Driver;
import com.RenreTia.Ride.DataType.OrderDetail.OrderDetailReq;
import com.RenreTia.Ride.DataType.OrderDetail.OrderDetailRes;
import com.RenreTia.Ride.DataType.OrderDetail.Passenger;
import com.RenreTia.Ride.DataType.OrderDetail.Results;
import com.RenreTia.Ride.DataType.OrderLeave.OrderLeaveReq;
import com.RenreTia.Ride.DataType.OrderLeave.OrderLeaveRes;
import com.RenreTia.Ride.DataType.OrderPost.Address;
import com.RenreTia.Ride.DataType.OrderPost.ExtraInfo;
import com.RenreTia.Ride.DataType.OrderPost.OrderPostReq;
import com.RenreTia.Ride.DataType.OrderPost.OrderPostRes;
import com.RenreTia.Ride.DataType.OrderRequestRefresh.OrderRequestRefreshReq;
import com.RenreTia.Ride.DataType.OrderRequestRefresh.OrderRequestRefreshRes;
import com.RenreTia.Ride.DataType.OrderUserJoin.OrderUserJoinRes;
import com.RenreTia.Ride.DataType.OrderUserVerify.OrderUserVerifyRes;
import com.RenreTia.Ride.DataType.PassengerOrderChatroomUnread.PassengerOrderChatroomUnreadReq;
import com.RenreTia.Ride.DataType.PassengerOrderChatroomUnread.PassengerOrderChatroomUnreadRes;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomOrderFragment;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomSaveFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Receiver.WorkTime;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.CustomScrollView;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.listView.ResizeListView;

import java.util.TimeZone;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Observable;

/**
 * Every UI, dialog and navigation call below goes through the inherited mActivity, and server
 * replies arrive through the overridden update(Observable, Object).
 */
public class OrderHitchhikeDetailFragment extends ObserverFragment {
    private View rootView;
    /**
     * Set to true in onCreate and cleared when a state-1 detail reply is handled; no other code in
     * this class reads it.
     */
    private boolean openFlag = false;
    private TextView local_textView_start, local_textView_end, startDate, startTime, seatNum, allseatNum, top_text, fee, host_name, host_phone, privacy_public;
    private CustomScrollView scrollView;
    private FrameLayout btn_next, btn_edit, btn_delete, btn_carpool, btn_carpool_in_check, btn_call, btn_cancel, btn_grade, remark_layout, has_grade, btn_map;
    private LinearLayout btn_control, btn_chat, btn_save, btn_invite, btn_dropout, btn_freecall;
    private FrameLayout fl_callAgain;
    private ImageView facebook_photo;

    private ListOrderHitchhikeDetailAdapter myArrayAdapter;
    /**
     * The adapter is built on this list object, so it is cleared and refilled in place rather than
     * replaced, followed by notifyDataSetChanged. Row positions in the list view index straight
     * into it.
     */
    private ArrayList<Passenger> passenger_list = new ArrayList<Passenger>();
    /**
     * Holds the last accepted detail reply for this order and stays null until the first one
     * arrives. Many handlers check for null before reading it, but the map, car-photo, save and
     * call-again paths read fields from it without a full null check.
     */
    private OrderDetailRes orderDetailRes;
    private ResizeListView listView = null;

    /**
     * Holds the passenger dialog that is currently open, so that opening another one cancels it
     * first.
     */
    private Dialog dialog;

    private TextView readMore;
    /**
     * Flips on every tap of readMore and chooses whether the remark animates to its full height or
     * to four lines.
     */
    private boolean isExpand;

    TextView remark_text;
    private TextView driver_name, driver_phone, time_grade, service_grade, car_grade, car_num;

    private TextView tv_groupNumber, tv_guardianNumber, seatOrFee_text, carpoolNum, allbaggage;

    private TextView viewNumber;
    private ImageView driver_photo;
    private ImageView car_photo;

    /**
     * Stored when a successful chat-target reply arrives. callToSomeoneDialog and
     * changeToCallingActivity read it, and it must still be set when a permission result comes
     * back later.
     */
    private ChatroomTargetRes chatroomTargetRes;
    private String[] permissions;
    /**
     * Chosen by the voice or video option before permissions are requested, so that the permission
     * callback can start the call in the mode the user picked.
     */
    private boolean isVideo = false;

    private LinearLayout phone_layout;

    private FrameLayout driver_phone_layout;

    /**
     * An empty grant array means the request ended without an answer, so nothing happens. Only the
     * request code used by the call dialog is handled. If any single permission was denied, a
     * toast is shown and the call is not started. If all were granted, the call starts using the
     * isVideo and chatroomTargetRes values saved before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length < 1) {
            return;
        }

        if (requestCode == Reference.Request_PERMISSION) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mActivity, getString(R.string.cannot_use_this_function), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            changeToCallingActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks that a fresh instance was created; the state-1 branch of the detail reply clears
        // it again.
        openFlag = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ComponentInit must run before ListCreate and allButtonOnClick, because both use view
        // fields that ComponentInit looks up.
        rootView = inflater.inflate(R.layout.fragment_order_hitchhike_detail, container, false);
        setActionBar();
        ComponentInit();

        // The arguments must hold "orderID". The same key is read again by every request builder
        // and by every reply check in update().
        DataManager.getInstance().setOrderID(getArguments().getString("orderID"));

        ListCreate();
        allButtonOnClick();
        // This indicator covers the first detail request sent in onStart. The OrderDetailRes
        // branch of update() cancels it.
        DialogManager.getInstance().showLoading(mActivity);
        return rootView;
    }

    private void setActionBar() {
        // Uses the title and back-button helpers of the host activity.
        mActivity.setTitle(getString(R.string.detail_info));
        mActivity.setBack(true);
    }

    /**
     * Looks up every view this screen uses from rootView. The IDs do not always match the field
     * names: host_phone is R.id.phone, allbaggage is R.id.baggage_num, viewNumber is
     * R.id.view_number and scrollView is R.id.scrollView5.
     */
    private void ComponentInit() {
        scrollView = (CustomScrollView) rootView.findViewById(R.id.scrollView5);
        local_textView_start = (TextView) rootView.findViewById(R.id.local_textView_start);
        local_textView_end = (TextView) rootView.findViewById(R.id.local_textView_end);

        startDate = (TextView) rootView.findViewById(R.id.startDate);
        startTime = (TextView) rootView.findViewById(R.id.startTime);

        top_text = (TextView) rootView.findViewById(R.id.top_text);
        seatOrFee_text = (TextView) rootView.findViewById(R.id.seatOrFee_text);

        seatNum = (TextView) rootView.findViewById(R.id.seatNum);
        allseatNum = (TextView) rootView.findViewById(R.id.allseatNum);
        fee = (TextView) rootView.findViewById(R.id.fee);
        remark_text = (TextView) rootView.findViewById(R.id.remark_text);
        host_name = (TextView) rootView.findViewById(R.id.host_name);
        host_phone = (TextView) rootView.findViewById(R.id.phone);
        privacy_public = (TextView) rootView.findViewById(R.id.privacy_public);


        remark_layout = (FrameLayout) rootView.findViewById(R.id.remark_layout);
        readMore = (TextView) rootView.findViewById(R.id.readMore);


        facebook_photo = (ImageView) rootView.findViewById(R.id.facebook_photo);

        carpoolNum = (TextView) rootView.findViewById(R.id.carpoolNum);

        btn_next = (FrameLayout) rootView.findViewById(R.id.btn_next);
        btn_edit = (FrameLayout) rootView.findViewById(R.id.btn_edit);
        btn_delete = (FrameLayout) rootView.findViewById(R.id.btn_delete);
        btn_control = (LinearLayout) rootView.findViewById(R.id.btn_control);

        btn_call = (FrameLayout) rootView.findViewById(R.id.btn_call);

        btn_carpool = (FrameLayout) rootView.findViewById(R.id.btn_carpool);
        btn_carpool_in_check = (FrameLayout) rootView.findViewById(R.id.btn_carpool_in_check);

        tv_groupNumber = (TextView) rootView.findViewById(R.id.tv_groupNumber);
        tv_guardianNumber = (TextView) rootView.findViewById(R.id.tv_guardianNumber);

        btn_freecall = (LinearLayout) rootView.findViewById(R.id.btn_freecall);

        btn_chat = (LinearLayout) rootView.findViewById(R.id.btn_chat);
        btn_save = (LinearLayout) rootView.findViewById(R.id.btn_save);
        btn_invite = (LinearLayout) rootView.findViewById(R.id.btn_invite);

        // btn_delete was already looked up above; this lookup finds the same ID again.
        btn_delete = (FrameLayout) rootView.findViewById(R.id.btn_delete);
        btn_dropout = (LinearLayout) rootView.findViewById(R.id.btn_dropout);

        btn_cancel = (FrameLayout) rootView.findViewById(R.id.btn_cancel);
        fl_callAgain = rootView.findViewById(R.id.fl_callAgain);

        driver_phone_layout = rootView.findViewById(R.id.driver_phone_layout);

        driver_name = (TextView) rootView.findViewById(R.id.driver_name);
        driver_phone = (TextView) rootView.findViewById(R.id.driver_phone);
        car_num = (TextView) rootView.findViewById(R.id.car_num);
        driver_photo = (ImageView) rootView.findViewById(R.id.driver_photo);
        car_photo = (ImageView) rootView.findViewById(R.id.car_photo);

        btn_grade = (FrameLayout) rootView.findViewById(R.id.btn_grade);
        has_grade = (FrameLayout) rootView.findViewById(R.id.has_grade);

        phone_layout = (LinearLayout) rootView.findViewById(R.id.phone_layout);

        viewNumber = rootView.findViewById(R.id.view_number);

        allbaggage = rootView.findViewById(R.id.baggage_num);

        btn_map = rootView.findViewById(R.id.btn_map);

        time_grade = rootView.findViewById(R.id.time_grade);
        service_grade = rootView.findViewById(R.id.service_grade);
        car_grade = rootView.findViewById(R.id.car_grade);
    }

    private void ListCreate() {
        // The adapter keeps a reference to passenger_list, so rows reflect whatever the detail
        // branch last loaded into it.
        myArrayAdapter = new ListOrderHitchhikeDetailAdapter(mActivity, passenger_list);
        listView = rootView.findViewById(R.id.list);
        listView.setSelector(R.drawable.list_item_selector);
        listView.setAdapter(myArrayAdapter);
        // The tapped position is passed as an index into passenger_list, which is the same list
        // the adapter shows.
        listView.setOnItemClickListener((a, v, position, id) -> showPassengerDialog(position));
    }

    /**
     * Makes a view pulse forever, fading from 10% to full opacity over one second and then back,
     * because the repeat mode is REVERSE. clearAnimation runs first so that calling this again on
     * each refresh replaces the old animation instead of stacking a new one. It is used on the
     * grade button when the order has not been graded.
     */
    private void setAlphaAnimation(View v) {
        v.clearAnimation();
        Animation alphaAni = new AlphaAnimation(0.1F, 1.0F);
        alphaAni.setDuration(1000);
        alphaAni.setRepeatCount(Animation.INFINITE);
        alphaAni.setRepeatMode(Animation.REVERSE);
        v.setAnimation(alphaAni);
        alphaAni.start();
    }

    /**
     * Cuts the back stack down to its first entry and then opens LoginFragment on top of it.
     * popBackStack with the ID of the entry at index 1 and POP_BACK_STACK_INCLUSIVE removes that
     * entry and everything above it. For example, a stack of 4 entries is left with 1. With one
     * entry or none, nothing is popped.
     */
    private void switchToLoginFragment() {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        LoginFragment newContent = new LoginFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                .beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);
        transaction.replace(R.id.simple_fragment, newContent);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack("loginFragment");
        // commitAllowingStateLoss lets the transaction run even after the activity has saved its
        // state, at the cost of not restoring it afterwards.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Asks for the order's pending request list; the OrderRequestRefreshRes branch of update()
     * turns the reply into the badge count. No loading indicator is shown, and any exception while
     * building the request is printed and swallowed.
     */
    private void doOrderRequestRefresh() {
        try {
            OrderRequestRefreshReq req = new OrderRequestRefreshReq();
            req.orderID = getArguments().getString("orderID");
            DataManager.getInstance().updateOrderRequestRefreshData(req);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The loading indicator is shown after the request is handed to DataManager. The OrderCloseRes
     * branch cancels it.
     */
    private void doOrderCloseReq() {
        try {
            OrderCloseReq req = new OrderCloseReq();
            req.orderID = getArguments().getString("orderID");
            DataManager.getInstance().updateOrderCloseData(req);
            DialogManager.getInstance().showLoading(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the close request: the OrderLeaveRes branch cancels the loading indicator
     * and reloads the detail when the leave succeeds.
     */
    private void doOrderLeaveReq() {
        try {
            OrderLeaveReq req = new OrderLeaveReq();
            req.orderID = getArguments().getString("orderID");
            DataManager.getInstance().updateOrderLeaveData(req);
            DialogManager.getInstance().showLoading(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows no loading indicator itself. Callers that refresh after an action rely on the
     * indicator they showed earlier, and the first call relies on the one from onCreateView.
     */
    private void doOrderDetail() {
        try {
            OrderDetailReq req = new OrderDetailReq();
            req.orderID = getArguments().getString("orderID");
            DataManager.getInstance().updateOrderDetailData(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No loading indicator is shown here, although the OrderCancelRes branch still calls
     * cancelLoading. On success that branch moves on to the driver list.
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
     * Builds a new order request from the cached detail, departing at the given time. It copies
     * the route, the price range and the three remark fields. Everything else is fixed: one seat,
     * no luggage, no carpool seats, not shared, not immediate, and each extraInfo array holds a
     * single empty or zero entry. orderDetailRes must be loaded, and priceRange must have at least
     * two entries, with lower at index 0 and upper at index 1.
     */
    private void doOrderPost(long now) {
        OrderPostReq req = new OrderPostReq();
        req.goTime = now;
        // The region tag string is fixed and sent together with region 1. The OrderPostRes branch
        // also passes region 1 when it opens the new order.
        req.regionTag = "不分區";
        req.region = 1;
        req.priceLimit_Upper = orderDetailRes.results.priceRange[1];
        req.priceLimit_Lower = orderDetailRes.results.priceRange[0];
        req.isShare = false;
        req.requireSeat = 1;
        req.luggage = 0;
        req.carpoolSeat = 0;
        req.carpoolLuggage = 0;

        req.startAddress = new Address();
        req.startAddress.address = orderDetailRes.results.route.start.address;
        req.startAddress.latlng = new double[2];
        req.startAddress.latlng[0] = orderDetailRes.results.route.start.lat;
        req.startAddress.latlng[1] = orderDetailRes.results.route.start.lng;

        req.endAddress = new Address();
        req.endAddress.latlng = new double[2];
        // If the end address is empty, an empty address with coordinates 0,0 is sent; otherwise
        // the cached end address and its coordinates are copied.
        if (!orderDetailRes.results.route.end.address.equals("")) {
            req.endAddress.address = orderDetailRes.results.route.end.address;
            req.endAddress.latlng[0] = orderDetailRes.results.route.end.lat;
            req.endAddress.latlng[1] = orderDetailRes.results.route.end.lng;
        } else {
            req.endAddress.address = "";
            req.endAddress.latlng[0] = 0;
            req.endAddress.latlng[1] = 0;
        }

        req.remark = orderDetailRes.results.remark;
        req.startRemark = orderDetailRes.results.startRemark;
        req.customizedRemark = orderDetailRes.results.customizedRemark;

        req.refHistory = "";

        req.extraInfo = new ExtraInfo();
        req.extraInfo.title = new String[1];
        req.extraInfo.title[0] = "";

        req.extraInfo.date = new long[1];
        req.extraInfo.date[0] = 0;

        req.extraInfo.link = new String[1];
        req.extraInfo.link[0] = "";

        req.extraInfo.img = new String[1];
        req.extraInfo.img[0] = "";

        req.extraInfo.setting = new String[1];
        req.extraInfo.setting[0] = "";

        req.isImmediate = false;

        // The loading indicator is shown before the request is sent, and the OrderPostRes branch
        // cancels it.
        DialogManager.getInstance().showLoading(mActivity);
        DataManager.getInstance().updateOrderPostData(req);
    }

    /**
     * Opens another user's profile in place of this screen. The visited ID is both an argument and
     * the fragment tag. addToBackStack(null) means Back returns here.
     */
    private void showPersonalInfoPage(String visitedID) {
        Bundle bundle = new Bundle();
        bundle.putString("visitedID", visitedID);
        PersonalInfoFragment personalInfoFragment = new PersonalInfoFragment();
        personalInfoFragment.setArguments(bundle);

        FragmentTransaction t = mActivity.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.simple_fragment, personalInfoFragment, bundle.getString("visitedID"));
        t.addToBackStack(null);
        t.setTransition(FragmentTransaction.TRANSIT_NONE);
        t.commitAllowingStateLoss();
    }

    /**
     * Picks the branch by the runtime type of the reply and ignores any other type. Every view
     * change is posted with runOnUiThread, so each branch works no matter which thread sends the
     * notification. Several branches show errMsgs[0] without checking its length; the cancel and
     * post branches check it.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof OrderUserJoinRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderUserJoinRes res = (OrderUserJoinRes) data;
                // A successful join reloads the detail so the new passenger and the button states
                // appear. A failure is shown only when the reply's orderID equals this fragment's
                // order, so join errors for other orders stay silent.
                if (res.status == 0) {
                    doOrderDetail();
                } else {
                    if (res.orderID.equals(getArguments().getString("orderID"))) {
                        Toast.makeText(mActivity, res.errMsgs[0], Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (data instanceof OrderUserVerifyRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderUserVerifyRes res = (OrderUserVerifyRes) data;
                // A successful verification shows a toast and reloads the detail; any other status
                // shows the first server message.
                if (res.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.verify_success), Toast.LENGTH_SHORT).show();
                    doOrderDetail();
                } else {
                    Toast.makeText(mActivity, res.errMsgs[0], Toast.LENGTH_SHORT).show();
                }
            });
        } else if (data instanceof OrderCloseRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderCloseRes res = (OrderCloseRes) data;
                // Status 0 shows a toast and goes back one screen; status 5 finishes the whole
                // activity. Any other status shows the first server message.
                if (res.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                    mActivity.onBackPressed();
                } else if (res.status == 5) {
                    mActivity.finish();
                } else {
                    Toast.makeText(mActivity, res.errMsgs[0], Toast.LENGTH_SHORT).show();
                }
            });
        } else if (data instanceof OrderCancelRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderCancelRes res = (OrderCancelRes) data;
                // On success this opens the driver list for the same order. It uses passenger[0]'s
                // own start and end points rather than the route's, with callmode 1 and callDriver
                // true. It reads orderDetailRes, so a detail reply must have been cached first.
                if (res.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.cancel_success), Toast.LENGTH_SHORT).show();
                    Bundle bundle = new Bundle();
                    bundle.putString("orderID", getArguments().getString("orderID"));
                    bundle.putDouble("start_lat", orderDetailRes.results.passenger[0].start.lat);
                    bundle.putDouble("start_lng", orderDetailRes.results.passenger[0].start.lng);
                    bundle.putDouble("end_lat", orderDetailRes.results.passenger[0].end.lat);
                    bundle.putDouble("end_lng", orderDetailRes.results.passenger[0].end.lng);
                    bundle.putInt("callmode", 1);
                    bundle.putBoolean("callDriver", true);
                    mActivity.switchTo(new OrderCallDriverListFragment(), bundle);
                } else {
                    // Status 6000 shows a message if one was sent and then finishes the activity.
                    // Every other failure only shows the message.
                    if (res.status == 6000) {
                        if (res.errMsgs.length > 0) {
                            Toast.makeText(mActivity, res.errMsgs[0], Toast.LENGTH_SHORT).show();
                        }
                        mActivity.finish();
                    } else {
                        if (res.errMsgs.length > 0) {
                            Toast.makeText(mActivity, res.errMsgs[0], Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } else if (data instanceof ChatroomTargetRes) {
            // This branch does not cancel the loading indicator, because doChatroomTarget never
            // shows one. A successful reply is cached first, because the call dialog and the later
            // call start both read it.
            ChatroomTargetRes res = (ChatroomTargetRes) data;
            mActivity.runOnUiThread(() -> {
                if (res.status == 0) {
                    chatroomTargetRes = res;
                    callToSomeoneDialog();
                } else {
                    DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false);
                }
            });
        } else if (data instanceof OrderLeaveRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderLeaveRes res = (OrderLeaveRes) data;
                // A successful leave reloads the detail so the buttons switch back to the joinable
                // set.
                if (res.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.leave_success), Toast.LENGTH_SHORT).show();
                    doOrderDetail();
                } else {
                    Toast.makeText(mActivity, res.errMsgs[0], Toast.LENGTH_SHORT).show();
                }
            });
        } else if (data instanceof OrderDetailRes) {
            mActivity.runOnUiThread(() -> {
                // The loading indicator is cancelled for every detail reply. A non-zero status, or
                // a reply for a different orderID, then changes nothing else on the screen.
                DialogManager.getInstance().cancelLoading();
                OrderDetailRes res = (OrderDetailRes) data;
                if (res.status == 0) {
                    if (res.results.orderID.equals(getArguments().getString("orderID"))) {
                        orderDetailRes = res;
                        // Each accepted refresh scrolls back to the top.
                        scrollView.smoothScrollTo(0, 0);

                        // A negative state ends the handling here: a message is shown whose button
                        // closes it and goes back, and the list and buttons are left as they were.
                        if (orderDetailRes.results.state < 0) {
                            DialogManager.getInstance().showMessage(mActivity, getString(R.string.room_closed), false).setOnClickListener(v -> {
                                DialogManager.getInstance().cancelDialog();
                                mActivity.onBackPressed();
                            });
                            return;
                        }

                        // Refilled before showInformation runs, because showInformation adds up
                        // luggage from passenger_list.
                        passenger_list.clear();
                        Collections.addAll(passenger_list, orderDetailRes.results.passenger);
                        showInformation(orderDetailRes.results);
                        // orderState is a static field on the adapter, so it applies to every
                        // instance of the adapter. It is set before notifyDataSetChanged so that
                        // rows are redrawn for the current state.
                        ListOrderHitchhikeDetailAdapter.orderState = orderDetailRes.results.state;
                        myArrayAdapter.notifyDataSetChanged();
                        // Every action button is hidden first, so each state branch below only has
                        // to turn on its own set. States with no branch, such as 4, end up with no
                        // action buttons.
                        btn_next.setVisibility(View.GONE);
                        btn_call.setVisibility(View.GONE);
                        btn_carpool.setVisibility(View.GONE);
                        btn_carpool_in_check.setVisibility(View.GONE);
                        btn_control.setVisibility(View.GONE);
                        btn_map.setVisibility(View.GONE);
                        btn_dropout.setVisibility(View.GONE);
                        btn_invite.setVisibility(View.GONE);
                        btn_freecall.setVisibility(View.GONE);
                        btn_chat.setVisibility(View.GONE);
                        btn_save.setVisibility(View.GONE);
                        btn_grade.setVisibility(View.GONE);
                        has_grade.setVisibility(View.GONE);
                        btn_cancel.setVisibility(View.GONE);
                        fl_callAgain.setVisibility(View.GONE);

                        // In state 0 anyone sees next and carpool. If the current user is one of
                        // the passengers, chat is shown as well. An allowed passenger gets invite
                        // and map in place of next. A passenger not yet allowed gets the
                        // pending-carpool button in place of carpool, plus the dropout button.
                        if (orderDetailRes.results.state == 0) {
                            btn_next.setVisibility(View.VISIBLE);
                            btn_carpool.setVisibility(View.VISIBLE);
                            for (int i = 0; i < orderDetailRes.results.passenger.length; i++) {
                                if (orderDetailRes.results.passenger[i].id.equals(DataManager.getInstance().getSP().getUserID())) {
                                    btn_chat.setVisibility(View.VISIBLE);
                                    if (orderDetailRes.results.passenger[i].isAllow) {
                                        btn_next.setVisibility(View.GONE);

                                        btn_invite.setVisibility(View.VISIBLE);
                                        btn_dropout.setVisibility(View.GONE);
                                        btn_map.setVisibility(View.VISIBLE);
                                    } else {
                                        btn_carpool.setVisibility(View.GONE);
                                        btn_carpool_in_check.setVisibility(View.VISIBLE);
                                        btn_dropout.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        } else if (orderDetailRes.results.state == 1) {
                            // In state 1 only passenger[0] sees next and cancel, and only when
                            // that entry is allowed; chat is shown to everyone. Every state-1
                            // refresh also schedules the departure reminder and asks for pending
                            // requests.
                            if (orderDetailRes.results.passenger[0].id.equals(DataManager.getInstance().getSP().getUserID())) {
                                if (orderDetailRes.results.passenger[0].isAllow) {
                                    btn_next.setVisibility(View.VISIBLE);
                                    btn_cancel.setVisibility(View.VISIBLE);
                                }
                            }
                            btn_chat.setVisibility(View.VISIBLE);
                            if (openFlag) {
                                openFlag = false;
                            }
                            SetupNotify(orderDetailRes.results.goTime);
                            doOrderRequestRefresh();
                        } else if (orderDetailRes.results.state == 2) {
                            // In state 2 an empty driver ID means no driver has been assigned yet,
                            // so next and cancel are offered and pending requests are fetched.
                            // Otherwise the driver card is filled in and call, chat, save and map
                            // are shown.
                            if (orderDetailRes.results.driver.id.equals("")) {
                                btn_next.setVisibility(View.VISIBLE);
                                btn_cancel.setVisibility(View.VISIBLE);
                                doOrderRequestRefresh();
                            } else {
                                showDriver(orderDetailRes.results.driver);
                                btn_freecall.setVisibility(View.VISIBLE);
                                btn_chat.setVisibility(View.VISIBLE);
                                btn_save.setVisibility(View.VISIBLE);
                                btn_map.setVisibility(View.VISIBLE);
                            }
                        } else if (orderDetailRes.results.state == 3) {
                            // In state 3 the grade entry is always shown. The pulsing grade button
                            // and next are added only while isGrade is false.
                            showDriver(orderDetailRes.results.driver);

                            has_grade.setVisibility(View.VISIBLE);
                            if (!orderDetailRes.results.isGrade) {
                                setAlphaAnimation(btn_grade);
                                btn_next.setVisibility(View.VISIBLE);
                                btn_grade.setVisibility(View.VISIBLE);
                            }
                        } else if (orderDetailRes.results.state == 5) {
                            showDriver(orderDetailRes.results.driver);
                            has_grade.setVisibility(View.VISIBLE);
                            // In state 5 the driver card is shown with its phone row made
                            // INVISIBLE, which keeps the row's space in the layout. Call-again is
                            // offered.
                            driver_phone_layout.setVisibility(View.INVISIBLE);

                            btn_next.setVisibility(View.VISIBLE);
                            fl_callAgain.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } else if (data instanceof PassengerOrderChatroomUnreadRes) {
            // A reply with a non-zero status is ignored. Both badges are hidden, and then each one
            // with a non-zero count is shown with that number. btn_save and
            // switchToChatRoomOrderFragment later parse the badge text as an integer, so it must
            // stay numeric.
            PassengerOrderChatroomUnreadRes res = (PassengerOrderChatroomUnreadRes) data;
            if (res.status == 0) {
                mActivity.runOnUiThread(() -> {
                    tv_groupNumber.setVisibility(View.GONE);
                    tv_guardianNumber.setVisibility(View.GONE);
                    if (res.results.chatUnReadNum != 0) {
                        tv_groupNumber.setVisibility(View.VISIBLE);
                        tv_groupNumber.setText(res.results.chatUnReadNum + "");
                    }
                    if (res.results.guardUnReadNum != 0) {
                        tv_guardianNumber.setVisibility(View.VISIBLE);
                        tv_guardianNumber.setText(res.results.guardUnReadNum + "");
                    }
                });
            }
        } else if (data instanceof OrderRequestRefreshRes) {
            // The badge shows how many pending entries came back. Zero hides it, 1 to 9 shows the
            // number, and 10 or more shows "N". For example, 3 entries show "3" and 12 show "N".
            OrderRequestRefreshRes res = (OrderRequestRefreshRes) data;
            if (res.status == 0) {
                mActivity.runOnUiThread(() -> {
                FrameLayout layout = rootView.findViewById(R.id.notify_messege_layout);
                TextView num = rootView.findViewById(R.id.unreadmsgnum);
                layout.setVisibility(View.VISIBLE);
                if (res.results.data.length > 0) {
                    if (res.results.data.length < 10) {
                        layout.setVisibility(View.VISIBLE);
                        num.setText(res.results.data.length + "");
                    } else {
                        layout.setVisibility(View.VISIBLE);
                        num.setText("N");
                    }
                } else {
                    layout.setVisibility(View.GONE);
                    num.setText(res.results.data.length + "");
                }
                });
            }
        } else if (data instanceof OrderPostRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderPostRes res = (OrderPostRes) data;
                // On success this opens the newly posted order by its new orderID with region 1. A
                // failure shows a dialog only when the server sent at least one message.
                if (res.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.post_success), Toast.LENGTH_SHORT).show();
                    Bundle bundle = new Bundle();
                    bundle.putString("orderID", res.orderID);
                    bundle.putInt("region", 1);
                    mActivity.switchTo(new OrderDetailFragment(), bundle, true);
                } else {
                    if (res.errMsgs.length > 0) {
                        DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false);
                    }
                }
            });
        }
    }

    /**
     * Shows the chosen chat target's photo and name with voice and video options. It does nothing
     * if the reply had no target. Tapping the background or the close icon only dismisses the
     * dialog.
     */
    private void callToSomeoneDialog() {
        if (chatroomTargetRes.results.target == null) return;

        final AlertDialog dialog = DialogManager.getInstance().createDialog(mActivity);
        View view = View.inflate(mActivity, R.layout.member_dialog, null);
        dialog.setContentView(view);
        ConstraintLayout cl_background = (ConstraintLayout) view.findViewById(R.id.cl_background);
        ImageView civ_member = (ImageView) view.findViewById(R.id.civ_member);
        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        LinearLayout ll_webPhone = (LinearLayout) view.findViewById(R.id.ll_webPhone);
        LinearLayout ll_webVideo = (LinearLayout) view.findViewById(R.id.ll_webVideo);
        ImageView img_cancel = (ImageView) view.findViewById(R.id.img_cancel);

        AsyncImageLoader.loadImage(civ_member, chatroomTargetRes.results.target.photo);
        tv_name.setText(chatroomTargetRes.results.target.name);

        cl_background.setOnClickListener(v -> {
            dialog.cancel();
        });

        img_cancel.setOnClickListener(v -> {
            dialog.cancel();
        });
        ll_webPhone.setOnClickListener(v -> {
            dialog.cancel();

            // A voice call needs RECORD_AUDIO. If it is missing, the call starts from
            // onRequestPermissionsResult; otherwise it starts at once.
            permissions = new String[]{Manifest.permission.RECORD_AUDIO};
            isVideo = false;
            if (!Method.hasPermissions(mActivity, permissions)) {
                requestPermissions(permissions, Reference.Request_PERMISSION);
            } else {
                changeToCallingActivity();
            }
        });
        ll_webVideo.setOnClickListener(v -> {
            dialog.cancel();

            // A video call needs both CAMERA and RECORD_AUDIO, and the same request-or-start path
            // is used.
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            isVideo = true;
            if (!Method.hasPermissions(mActivity, permissions)) {
                requestPermissions(permissions, Reference.Request_PERMISSION);
            } else {
                changeToCallingActivity();
            }
        });
    }

    /**
     * Fills the driver card from the given driver and looks up the two photo views again before
     * loading images into them.
     */
    private void showDriver(Driver driver) {
        driver_name.setText(driver.name);
        driver_phone.setText(driver.phoneNumber);
        car_num.setText(driver.licensePlate);
        driver_photo = (ImageView) rootView.findViewById(R.id.driver_photo);
        car_photo = (ImageView) rootView.findViewById(R.id.car_photo);
        AsyncImageLoader.loadImage(driver_photo, driver.facePhoto);
        AsyncImageLoader.loadImage(car_photo, driver.carPhoto, 1);
        // Sets the car photo's height to two thirds of the screen width after taking off 65 px.
        // For a width of 1080 that is (1015 * 2) / 3 = 676 with integer division.
        car_photo.getLayoutParams().height = (getResources().getDisplayMetrics().widthPixels - 65) * 2 / 3;
    }

    /**
     * Formats the departure instant with the Asia/Taipei zone and cuts fixed positions out of the
     * pattern: characters 0–3 are the year, 5–6 the month, 8–9 the day and 11–15 the HH:mm time.
     * The weekday label comes from the calendar's DAY_OF_WEEK, which runs from 1 for Sunday to 7
     * for Saturday.
     */
    private void showDateTime(long timeInMillis) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aa");
        sf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        GregorianCalendar time_zone_tw = new GregorianCalendar();
        time_zone_tw.setTimeInMillis(timeInMillis);

        // Each substring formats the same instant again, so all four pieces come from identical
        // text.
        String year = sf.format(time_zone_tw.getTime()).substring(0, 4);
        String month = sf.format(time_zone_tw.getTime()).substring(5, 7);
        String day = sf.format(time_zone_tw.getTime()).substring(8, 10);
        String time = sf.format(time_zone_tw.getTime()).substring(11, 16);

        String str = "";
        switch (time_zone_tw.get(GregorianCalendar.DAY_OF_WEEK)) {
            case 1:
                str = getString(R.string.Sunday);
                break;
            case 2:
                str = getString(R.string.Monday);
                break;
            case 3:
                str = getString(R.string.Tuesday);
                break;
            case 4:
                str = getString(R.string.Wednesday);
                break;
            case 5:
                str = getString(R.string.Thursday);
                break;
            case 6:
                str = getString(R.string.Friday);
                break;
            case 7:
                str = getString(R.string.Saturday);
                break;
        }
        // The date is shown as year/month/day followed by the weekday in parentheses, and the time
        // goes in its own view.
        startDate.setText(year + "/" + month + "/" + day + " (" + str + ")");
        startTime.setText(time);
    }

    /**
     * Fills the summary area from one detail result: view count, route, seats, fee, privacy label,
     * remark, departure time, driver card, driver ratings and the passenger totals. It is called
     * on every accepted detail reply, so listeners are attached again each time and the newest
     * results are captured in them.
     */
    private void showInformation(Results results) {
        viewNumber.setText(getString(R.string.unit_view_count, results.viewNumber));
        local_textView_start.setText(results.route.start.address);
        local_textView_end.setText(results.route.end.address);
        seatNum.setText(String.valueOf(results.seatNum));


        // Tapping an address opens its point on a map only if Method.hasLocationPermission allows
        // it; otherwise the tap does nothing here.
        local_textView_start.setOnClickListener(v -> {
            if (!Method.hasLocationPermission(mActivity, v)) return;
            showStartOrEndPointMap(results.route.start.address, results.route.start.lat, results.route.start.lng);
        });

        local_textView_end.setOnClickListener(v -> {
            if (!Method.hasLocationPermission(mActivity, v)) return;
            showStartOrEndPointMap(results.route.end.address, results.route.end.lat, results.route.end.lng);
        });

        int seatNow = 0;
        for (int i = 0; i < results.passenger.length; i++) {
            seatNow += results.passenger[i].seatNum;
        }

        // The fee is shown as "lower~upper" inside the dollar unit string.
        fee.setText(getString(R.string.unit_dollars, results.priceRange[0] + "~" + results.priceRange[1]));

        phone_layout.setVisibility(View.GONE);

        // The host phone row appears only in state 2. State 3 hides the seat label and both seat
        // counts.
        if (results.state == 2) {
            phone_layout.setVisibility(View.VISIBLE);
        } else if (results.state == 3) {
            top_text.setVisibility(View.GONE);
            seatOrFee_text.setVisibility(View.GONE);
            allseatNum.setVisibility(View.GONE);
            seatNum.setVisibility(View.GONE);
        }
        // A shared order is labelled public. An order that is not shared and has price 0 is
        // labelled friend-only. Otherwise the label keeps its current text.
        if (results.isShare) {
            privacy_public.setText(getString(R.string._public));
        } else {
            if (results.price == 0) {
                privacy_public.setText(getString(R.string.friend_only));
            }
        }

        if (results.remark.equals("")) {
            remark_layout.setVisibility(View.GONE);
        } else {
            remark_layout.setVisibility(View.VISIBLE);
            remark_text.setText(results.remark);
        }

        // This is posted so the line count is read after the text has been laid out. The read-more
        // toggle is shown only when the remark takes more than four lines.
        remark_text.post(() -> readMore.setVisibility(remark_text.getLineCount() > 4 ? View.VISIBLE : View.GONE));

        // Animates the remark's height from its current value to a target over 350 ms. When
        // isExpand is true, the target is all lines and the label becomes the fold string;
        // otherwise the target is four lines and the label becomes the read-continue string. For
        // example, a line height of 40, 10 lines and a current height of 160 give a change of 240,
        // so the height grows from 160 to 400.
        readMore.setOnClickListener(v -> {
            remark_text.clearAnimation();
            final int startHeight = remark_text.getHeight();
            final int endHeight;
            if (isExpand) {
                endHeight = remark_text.getLineHeight() * remark_text.getLineCount() - startHeight;

                readMore.setText(getString(R.string.fold));
            } else {
                endHeight = remark_text.getLineHeight() * 4 - startHeight;
                readMore.setText(getString(R.string.read_continue));
            }
            isExpand = !isExpand;

            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // endHeight holds the change in height, not the final height, so each frame
                    // sets start plus change times the interpolated fraction.
                    remark_text.setHeight((int) (startHeight + endHeight * interpolatedTime));
                }
            };

            animation.setDuration(350);
            remark_text.startAnimation(animation);
        });

        // The driver fields are filled from results.driver on every refresh, so results.driver
        // must not be null. The state branches fill the same fields again through showDriver.
        showDateTime(results.goTime);
        AsyncImageLoader.loadImage(driver_photo, results.driver.facePhoto);
        AsyncImageLoader.loadImage(car_photo, results.driver.carPhoto, 1);
        driver_name.setText(results.driver.name);
        car_num.setText(results.driver.licensePlate);
        driver_phone.setText(results.driver.phoneNumber);

        // The "#.#" pattern keeps at most one decimal and drops a trailing zero. For example, 4.67
        // becomes "4.7" and 5.0 becomes "5".
        DecimalFormat f = new DecimalFormat("#.#");
        String on = f.format(results.driver.onTime);
        time_grade.setText(on);
        String se = f.format(results.driver.service);
        service_grade.setText(se);
        String ca = f.format(results.driver.car);
        car_grade.setText(ca);

        // The carpool total is the sum of every passenger's seatNum. For example, passengers with
        // 1 and 2 seats show 3.
        int carpool = 0;
        for (int i = 0; i < results.passenger.length; i++) {
            carpool += results.passenger[i].seatNum;
        }
        carpoolNum.setText(String.valueOf(carpool));

        // The luggage total is taken from passenger_list, which the detail branch refills just
        // before calling this method.
        int allBaggageInt = 0;
        for (int i = 0; i < passenger_list.size(); i++) {
            allBaggageInt += passenger_list.get(i).luggage;
        }
        allbaggage.setText(String.valueOf(allBaggageInt));
    }

    @Override
    public void onStart() {
        // Runs each time the fragment becomes visible, so returning from chat, edit or grading
        // reloads the order and the unread badges.
        super.onStart();
        doOrderDetail();
        doPassengerOrderChatroomUnread();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The notify ID is set only between onResume and onPause, so DataManager holds it only
        // while this screen is in the foreground.
        DataManager.getInstance().setNotifyID("OrderDetailFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        DataManager.getInstance().setNotifyID("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rootView != null) {
            unbindDrawables(rootView.findViewById(R.id.root));
        }
    }

    /**
     * Opens DetailMapActivity on one point, with an empty mode and the given address and
     * coordinates. It is started from the activity with request code 99, so any result goes to the
     * activity rather than to this fragment.
     */
    private void showStartOrEndPointMap(String address, double lat, double lng) {
        Intent intent = new Intent(mActivity, DetailMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("mode", "");
        bundle.putString("address", address);
        bundle.putDouble("lat", lat);
        bundle.putDouble("lng", lng);
        intent.putExtras(bundle);
        mActivity.startActivityForResult(intent, 99);
    }

    /**
     * Attaches every listener once, right after the views exist. Each handler reads orderDetailRes
     * when it is tapped, so it sees the latest detail reply.
     */
    public void allButtonOnClick() {
        // The checks run in this order: detail loaded, user logged in, order not expired, phone
        // verified, then order shared with seats left. A goTime of 0 never counts as expired.
        btn_carpool.setOnClickListener(v -> {
            if (orderDetailRes == null || orderDetailRes.results == null) return;
            if (!DataManager.getInstance().getSP().getIsLogin()) {
                switchToLoginFragment();
            } else if (orderDetailRes != null && Calendar.getInstance().getTimeInMillis() > orderDetailRes.results.goTime && orderDetailRes.results.goTime != 0) {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.order_has_expired), false);
            } else if (!DataManager.getInstance().getSP().getPhoneVerify()) {
                // The message's button is relabelled to lead to the phone-check screen, and it
                // passes the stored phone number and its verified flag.
                TextView btn = DialogManager.getInstance().showMessage(mActivity, getString(R.string.phone_verify_let_driver_find_msg), false);
                btn.setText(getString(R.string.go_to_settings));
                btn.setOnClickListener(v1 -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("phone", DataManager.getInstance().getSP().getUserPhone());
                    bundle.putBoolean("isVerify", DataManager.getInstance().getSP().getPhoneVerify());
                    mActivity.switchTo(new PhoneCheckFragment(), bundle);
                    DialogManager.getInstance().cancelDialog();
                });
            } else if (orderDetailRes.results.isShare && orderDetailRes.results.seatNum != 0) {
                Bundle bundle = new Bundle();
                bundle.putString("fee", orderDetailRes.results.priceRange[0] + "~" + orderDetailRes.results.priceRange[1]);
                bundle.putString("startAddr", orderDetailRes.results.route.start.address);
                bundle.putDouble("start_lat", orderDetailRes.results.route.start.lat);
                bundle.putDouble("start_lon", orderDetailRes.results.route.start.lng);
                bundle.putString("endAddr", orderDetailRes.results.route.end.address);
                bundle.putDouble("end_lat", orderDetailRes.results.route.end.lat);
                bundle.putDouble("end_lon", orderDetailRes.results.route.end.lng);
                bundle.putString("orderID", orderDetailRes.results.orderID);
                bundle.putLong("goTime", orderDetailRes.results.goTime);
                mActivity.switchTo(new PassengerJoinHitchhikeFragment(), bundle);
            } else {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.room_not_share), false);
            }
        });
        // The pending-carpool button and the dropout button both open the same leave confirmation.
        btn_carpool_in_check.setOnClickListener(v -> {
            showCarpoolDropoutDialog();
        });
        btn_dropout.setOnClickListener(v -> {
            showCarpoolDropoutDialog();
        });
        // An expired order offers to delete it through the close request. Otherwise the detail
        // values are written into this fragment's own arguments bundle, and that same bundle is
        // passed to OrderEditFragment, so the added keys stay in this fragment's arguments too.
        btn_edit.setOnClickListener(v -> {
            if (orderDetailRes == null || orderDetailRes.results == null) return;
            if (Calendar.getInstance().getTimeInMillis() > orderDetailRes.results.goTime && orderDetailRes.results.goTime != 0) {
                TextView btn = DialogManager.getInstance().showMessage(mActivity, getString(R.string.order_has_expired_delete_msg), true);
                btn.setText(getString(R.string.delete));
                btn.setOnClickListener(v1 -> {
                    doOrderCloseReq();
                    DialogManager.getInstance().cancelDialog();
                });
            } else {
                DialogManager.getInstance().showLoading(mActivity);
                int seats = 0;
                if (passenger_list.size() > 0) {
                    for (int i = 0; i < passenger_list.size(); i++) {
                        seats += passenger_list.get(i).seatNum;
                    }
                }

                // Reads passenger[0], so the order must have at least one passenger.
                getArguments().putInt("seat", orderDetailRes.results.passenger[0].seatNum);
                getArguments().putInt("baggage", orderDetailRes.results.passenger[0].luggage);
                getArguments().putInt("people", orderDetailRes.results.seatNum);
                getArguments().putBoolean("isShare", orderDetailRes.results.isShare);
                getArguments().putString("remark", orderDetailRes.results.remark);
                getArguments().putInt("allseats", seats);
                mActivity.switchTo(new OrderEditFragment(), getArguments());
            }
        });

        btn_delete.setOnClickListener(v -> {
            showCancelDialog();
        });
        // If the order has expired, only passenger[0] is offered deletion and everyone else is
        // just told it has expired. If it is not expired, it must be shared and have seats left
        // before the invite screen opens with roomType 1 and the order ID.
        btn_invite.setOnClickListener(v -> {
            if (orderDetailRes == null || orderDetailRes.results == null) return;
            if (Calendar.getInstance().getTimeInMillis() > orderDetailRes.results.goTime && orderDetailRes.results.goTime != 0) {
                if (orderDetailRes.results.passenger[0].id.equals(DataManager.getInstance().getSP().getUserID())) {
                    TextView btn = DialogManager.getInstance().showMessage(mActivity, getString(R.string.order_has_expired_delete_msg), true);
                    btn.setText(getString(R.string.delete));
                    btn.setOnClickListener(v1 -> {
                        doOrderCloseReq();
                        DialogManager.getInstance().cancelDialog();
                    });
                } else {
                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.order_has_expired), false);
                }

            } else if (!orderDetailRes.results.isShare) {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.not_agree_share_msg), false);
            } else if (orderDetailRes.results.seatNum == 0) {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.insufficient_remaining_space_msg), false);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("roomType", 1);
                bundle.putString("ID", getArguments().getString("orderID"));
                switchToInviteFriendViewFragment(bundle);
            }
        });
        btn_call.setOnClickListener(v -> {
            if (orderDetailRes == null || orderDetailRes.results == null) return;
            if (Calendar.getInstance().getTimeInMillis() > orderDetailRes.results.goTime && orderDetailRes.results.goTime != 0) {
                TextView btn = DialogManager.getInstance().showMessage(mActivity, getString(R.string.order_has_expired_delete_msg), true);
                btn.setText(getString(R.string.delete));
                btn.setOnClickListener(v1 -> {
                    doOrderCloseReq();
                    DialogManager.getInstance().cancelDialog();
                });
            } else {
                boolean unconfirmed = false;
                // The loop starts at index 1, so passenger[0] is never checked. Any later
                // passenger who is not allowed blocks the driver call.
                for (int i = 1; i < orderDetailRes.results.passenger.length; i++) {
                    if (!orderDetailRes.results.passenger[i].isAllow) {
                        unconfirmed = true;
                    }
                }
                if (unconfirmed) {
                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.still_unreview_passenger_msg), false);
                } else {
                    showSubmitDialog();
                }
            }
        });
        has_grade.setOnClickListener(v -> {
            if (orderDetailRes == null || orderDetailRes.results == null) return;
            // Without a grade, the reminder dialog is shown and its button leads to the rating
            // page; with a grade, the rating page opens directly.
            if (!orderDetailRes.results.isGrade) {
                showNotGradeDialog();
            } else {
                switchToOrderRatingIGaveFragment(getArguments());
            }
        });
        btn_grade.setOnClickListener(v -> {
            if (orderDetailRes == null || orderDetailRes.results == null) return;
            changeToGiveDriverGradeFragment();
        });

        host_phone.setOnClickListener(v -> {
            if (orderDetailRes == null || orderDetailRes.results == null || orderDetailRes.results.passenger[0].phone == null)
                return;
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + orderDetailRes.results.passenger[0].phone));
            mActivity.startActivity(intent);
        });

        driver_phone.setOnClickListener(v -> {
            if (orderDetailRes == null || orderDetailRes.results == null || orderDetailRes.results.driver.phoneNumber == null)
                return;
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + orderDetailRes.results.driver.phoneNumber));
            mActivity.startActivity(intent);
        });

        host_name.setOnClickListener(v -> {
            if (orderDetailRes == null || orderDetailRes.results == null) return;
            // passenger[0]'s profile opens only if the current user is one of the passengers and
            // is allowed; anyone else's tap does nothing.
            for (int i = 0; i < orderDetailRes.results.passenger.length; i++) {
                if (orderDetailRes.results.passenger[i].id.equals(DataManager.getInstance().getSP().getUserID())) {
                    if (orderDetailRes.results.passenger[i].isAllow) {
                        showPersonalInfoPage(orderDetailRes.results.passenger[0].id);
                        break;
                    }
                }
            }
        });

        facebook_photo.setOnClickListener(v -> {
            if (orderDetailRes == null || orderDetailRes.results == null) return;
            for (int i = 0; i < orderDetailRes.results.passenger.length; i++) {
                if (orderDetailRes.results.passenger[i].id.equals(DataManager.getInstance().getSP().getUserID())) {
                    if (orderDetailRes.results.passenger[i].isAllow) {
                        showPersonalInfoPage(orderDetailRes.results.passenger[0].id);
                        break;
                    }
                }
            }
        });

        driver_photo.setOnClickListener(v -> {
            if (orderDetailRes == null || orderDetailRes.results == null) return;
            Bundle bundle = new Bundle();
            bundle.putString("orderID", getArguments().getString("orderID"));
            bundle.putString("driverID", orderDetailRes.results.driver.id);
            // getInt returns 0 when "region" is missing from the arguments.
            bundle.putInt("region", getArguments().getInt("region"));
            bundle.putInt("call", 0);
            mActivity.switchTo(new DriverProfileFragment(), bundle);
        });

        driver_name.setOnClickListener(v -> {
            if (orderDetailRes == null || orderDetailRes.results == null) return;
            Bundle bundle = new Bundle();
            bundle.putString("orderID", getArguments().getString("orderID"));
            bundle.putString("driverID", orderDetailRes.results.driver.id);
            bundle.putInt("region", getArguments().getInt("region"));
            bundle.putInt("call", 0);
            mActivity.switchTo(new DriverProfileFragment(), bundle);
        });

        btn_freecall.setOnClickListener(v -> showMemberList());
        // The chat screen gets this fragment's own arguments bundle, which
        // switchToChatRoomOrderFragment extends with the unread count.
        btn_chat.setOnClickListener(v -> switchToChatRoomOrderFragment(getArguments()));
        btn_save.setOnClickListener(v -> {
            String chatRoomID = "";
            // If the current user appears more than once, the last match wins. An empty room ID
            // means the user is not a passenger, and then nothing happens.
            for (int i = 0; i < orderDetailRes.results.passenger.length; i++) {
                if (orderDetailRes.results.passenger[i].id.equals(DataManager.getInstance().getSP().getUserID())) {
                    chatRoomID = orderDetailRes.results.passenger[i].chatRoom.roomID;
                }
            }
            if (!chatRoomID.equals("")) {
                getArguments().putString("chatRoomID", chatRoomID);
                // The guardian badge's text is passed as the unread count, or 0 when the badge is
                // hidden.
                getArguments().putInt("unreadNum", tv_guardianNumber.getVisibility() == View.VISIBLE ? Integer.parseInt(tv_guardianNumber.getText().toString()) : 0);
                switchToChatRoomSaveFragment(getArguments());
            }
        });

        btn_map.setOnClickListener(v -> {
            long now = Calendar.getInstance().getTimeInMillis();
            long goTime = orderDetailRes.results.goTime;
            // the map only opens within 30 minutes of departure
            if (goTime - now < 1800000L) {
                // Only the current user's own passenger entry supplies the start and end points.
                // If the user is not a passenger, nothing opens.
                for (int i = 0; i < orderDetailRes.results.passenger.length; i++) {
                    if (orderDetailRes.results.passenger[i].id.equals(DataManager.getInstance().getSP().getUserID())) {
                        Bundle bundle = new Bundle();
                        bundle.putString("orderID", getArguments().getString("orderID"));
                        bundle.putString("driverID", orderDetailRes.results.driver.id);
                        bundle.putDouble("start_lat", orderDetailRes.results.passenger[i].start.lat);
                        bundle.putDouble("start_lng", orderDetailRes.results.passenger[i].start.lng);
                        bundle.putDouble("end_lat", orderDetailRes.results.passenger[i].end.lat);
                        bundle.putDouble("end_lng", orderDetailRes.results.passenger[i].end.lng);
                        switchMapFragment(bundle);
                        break;
                    }
                }
            } else {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.open_inquiry_before_start_msg), false);
            }
        });

        // In state 0 this acts as the map button for allowed passengers only; in state 2 it acts
        // as the map button for anyone. The map button's own 30-minute check still applies.
        car_photo.setOnClickListener(v -> {
            if (orderDetailRes.results.state == 0) {
                for (int i = 0; i < orderDetailRes.results.passenger.length; i++) {
                    if (orderDetailRes.results.passenger[i].id.equals(DataManager.getInstance().getSP().getUserID())) {
                        if (orderDetailRes.results.passenger[i].isAllow) {
                            btn_map.performClick();
                            break;
                        }
                    }
                }
            } else if (orderDetailRes.results.state == 2) {
                btn_map.performClick();
            }
        });

        btn_cancel.setOnClickListener(v -> {
            doOrderCancel();
        });

        fl_callAgain.setOnClickListener(v -> {
            if (orderDetailRes != null) {
                // Setting the time zone does not change the instant, so the value passed on is
                // simply 20 minutes from now in epoch milliseconds.
                Calendar now = Calendar.getInstance();
                now.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
                now.add(Calendar.MINUTE, 20);
                doOrderPost(now.getTimeInMillis());
            }
        });
    }

    /**
     * Builds the call list with the driver first and then every passenger except the current user,
     * and shows it in a dialog.
     */
    private void showMemberList() {
        ArrayList<Result_client> memberList = new ArrayList<>();

        Result_client driver = new Result_client();
        driver.userID = orderDetailRes.results.driver.id;
        driver.userName = orderDetailRes.results.driver.name;
        driver.userPhoto = orderDetailRes.results.driver.facePhoto;
        memberList.add(driver);

        for (Passenger passenger : orderDetailRes.results.passenger) {
            if (!passenger.id.equals(DataManager.getInstance().getSP().getUserID())) {
                Result_client client = new Result_client();
                client.userID = passenger.id;
                client.userName = passenger.name;
                client.userPhoto = passenger.facePhoto;
                memberList.add(client);
            }
        }
        final AlertDialog dialog = DialogManager.getInstance().createDialog(mActivity);
        View view = View.inflate(mActivity, R.layout.chatroom_member_list_dialog, null);
        dialog.setContentView(view);

        ListView lv_member = view.findViewById(R.id.lv_member);
        ListMessageFriendAdapter adapter = new ListMessageFriendAdapter(mActivity, memberList, 0);
        lv_member.setAdapter(adapter);

        lv_member.setOnItemClickListener((parent, view1, position, id) -> {
            dialog.cancel();
            // the first entry is the driver
            if (position == 0) {
                // The driver is requested with type 5 and every passenger with type 1. The reply
                // goes to the ChatroomTargetRes branch, which opens callToSomeoneDialog.
                doChatroomTarget(memberList.get(position).userID, 5);
            } else {
                doChatroomTarget(memberList.get(position).userID, 1);
            }
        });
    }

    /**
     * Sends a chat-target request with no loading indicator. Its reply is handled in the
     * ChatroomTargetRes branch of update().
     */
    private void doChatroomTarget(String targetID, int target) {
        ChatroomTargetReq req = new ChatroomTargetReq();
        req.targetID = targetID;
        req.type = target;

        DataManager.getInstance().updateChatroomTargetData(req);
    }

    /**
     * The reply fills the two chat badges in the PassengerOrderChatroomUnreadRes branch.
     */
    private void doPassengerOrderChatroomUnread() {
        PassengerOrderChatroomUnreadReq req = new PassengerOrderChatroomUnreadReq();
        req.orderID = getArguments().getString("orderID");

        DataManager.getInstance().updatePassengerOrderChatroomUnreadData(req);
    }

    /**
     * Starts CallingActivity as the caller, with isHost true, the chosen mode and the cached room
     * and target. chatroomTargetRes must already hold a target.
     */
    private void changeToCallingActivity() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isHost", true);
        bundle.putBoolean("isVideo", isVideo);
        bundle.putString("roomID", chatroomTargetRes.results.roomID);
        bundle.putString("targetID", chatroomTargetRes.results.target.userID);
        bundle.putString("photo", chatroomTargetRes.results.target.photo);
        bundle.putString("name", chatroomTargetRes.results.target.name);
        mActivity.startActivity(new Intent(mActivity, CallingActivity.class).putExtras(bundle));
    }

    /**
     * The fragment tag and the back-stack name are both "chatRoom" plus the chat room ID.
     */
    private void switchToChatRoomSaveFragment(Bundle bundle) {
        ChatRoomSaveFragment chatRoomFragment = new ChatRoomSaveFragment();
        chatRoomFragment.setArguments(bundle);
        FragmentTransaction t = mActivity.getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);
        t.replace(R.id.simple_fragment, chatRoomFragment, "chatRoom" + bundle.getString("chatRoomID"));
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        t.addToBackStack("chatRoom" + bundle.getString("chatRoomID"));
        t.commitAllowingStateLoss();
    }

    private void switchMapFragment(Bundle bundle) {
        Intent intent = new Intent(mActivity, MapModeActivity.class);
        intent.putExtras(bundle);
        mActivity.startActivity(intent);
    }

    /**
     * If a fragment tagged "chatRoom" plus the order ID already exists, the top back-stack entry
     * is popped instead of adding a second chat screen. Otherwise a new one is opened with the
     * group badge count as its unread number.
     */
    private void switchToChatRoomOrderFragment(Bundle bundle) {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        androidx.fragment.app.Fragment findChatroom = fm.findFragmentByTag("chatRoom" + bundle.getString("orderID"));
        if (findChatroom != null) {
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        } else {
            bundle.putInt("unreadNum", tv_groupNumber.getVisibility() == View.VISIBLE ? Integer.parseInt(tv_groupNumber.getText().toString()) : 0);

            ChatRoomOrderFragment chatRoomFragment = new ChatRoomOrderFragment();
            chatRoomFragment.setArguments(bundle);
            FragmentTransaction t = mActivity.getSupportFragmentManager().beginTransaction();
            t.setCustomAnimations(R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            t.replace(R.id.simple_fragment, chatRoomFragment, "chatRoom" + bundle.getString("orderID"));
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            t.addToBackStack("chatRoom" + bundle.getString("orderID"));
            t.commitAllowingStateLoss();
        }
    }

    /**
     * Passes the passengers as numbered keys next to a count. For example, two passengers produce
     * PassengerLength 2 together with PassengerID0, PassengerID1 and the matching name and photo
     * keys.
     */
    private void changeToGiveDriverGradeFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("mode", "Order");
        bundle.putString("RoomID", orderDetailRes.results.orderID);
        bundle.putString("DriverID", orderDetailRes.results.driver.id);
        bundle.putString("DriverName", orderDetailRes.results.driver.name);
        bundle.putString("DriverPhoto", orderDetailRes.results.driver.facePhoto);
        int PassengerLength = orderDetailRes.results.passenger.length;
        bundle.putInt("PassengerLength", PassengerLength);
        for (int i = 0; i < PassengerLength; i++) {
            String passengerID = "PassengerID" + i;
            bundle.putString(passengerID, orderDetailRes.results.passenger[i].id);
            String passengerName = "PassengerName" + i;
            bundle.putString(passengerName, orderDetailRes.results.passenger[i].name);
            String passengerPhoto = "PassengerPhoto" + i;
            bundle.putString(passengerPhoto, orderDetailRes.results.passenger[i].facePhoto);
        }
        GiveDriverGradeFragment giveDriverGradeFragment = new GiveDriverGradeFragment();
        giveDriverGradeFragment.setArguments(bundle);

        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);
        // The grade fragment is tagged with the order ID and pushed under the back-stack name
        // GiveDriverGradeFragment.
        transaction.replace(R.id.simple_fragment, giveDriverGradeFragment, bundle.getString("RoomID"));
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack("GiveDriverGradeFragment");
        transaction.commitAllowingStateLoss();
    }

    private void switchToInviteFriendViewFragment(Bundle bundle) {
        InviteOneFriendFragment fragment = new InviteOneFriendFragment();
        fragment.setArguments(bundle);

        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);
        // The invite fragment is tagged with the ID from the bundle, which is the order ID set by
        // the invite handler.
        transaction.replace(R.id.simple_fragment, fragment, bundle.getString("ID"));
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack("InviteOneFriendFragment");
        transaction.commitAllowingStateLoss();
    }

    private void switchToOrderRatingIGaveFragment(Bundle bundle) {
        // The mode key is written into the bundle that was passed in, which for both callers is
        // this fragment's own arguments.
        bundle.putString("mode", "Order");
        mActivity.switchTo(new RatingIGaveFragment(), bundle);
    }

    private void showSubmitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        // The dialog is shown before setContentView, so the custom layout replaces the AlertDialog
        // content once its window exists.
        dialog.show();

        View view = View.inflate(mActivity, R.layout.dialog_call_a_taxi, null);
        dialog.setContentView(view);

        TextView btn_nearby = view.findViewById(R.id.tv_nearbyDriver);
        TextView btn_favorite = view.findViewById(R.id.tv_favoriteDriver);

        // The nearby-driver option is hidden, which leaves only the favorite-driver choice.
        btn_nearby.setVisibility(View.GONE);

        // Opens the driver list with this fragment's arguments, extended with the order's region,
        // callmode 1, callDriver true and giveDriverNotify false.
        btn_favorite.setOnClickListener(v -> {
            dialog.cancel();

            getArguments().putString("orderID", getArguments().getString("orderID"));
            getArguments().putBoolean("giveDriverNotify", false);

            getArguments().putInt("region", orderDetailRes.results.region);
            getArguments().putInt("callmode", 1);
            getArguments().putBoolean("callDriver", true);
            mActivity.switchTo(new OrderCallDriverListFragment(), getArguments());
        });
    }

    private void showCarpoolDropoutDialog() {
        // The TextView that showMessage returns is the dialog's button. Its listener sends the
        // leave request and then closes the dialog itself.
        DialogManager.getInstance().showMessage(mActivity, getString(R.string.leave_share_msg), true).setOnClickListener(v -> {
            doOrderLeaveReq();
            DialogManager.getInstance().cancelDialog();
        });
    }

    private void showNotGradeDialog() {
        // The reminder's button opens the rating page and then closes the dialog.
        DialogManager.getInstance().showMessage(mActivity, getString(R.string.remember_give_review), false).setOnClickListener(v -> {
            switchToOrderRatingIGaveFragment(getArguments());
            DialogManager.getInstance().cancelDialog();
        });
    }

    private void showCancelDialog() {
        // Confirming sends the close request, whose reply the OrderCloseRes branch handles.
        DialogManager.getInstance().showMessage(mActivity, getString(R.string.delete_list_msg), true).setOnClickListener(v -> {
            doOrderCloseReq();
            DialogManager.getInstance().cancelDialog();
        });
    }

    /**
     * Shows one passenger's details: photo, name, grade, route, message, luggage and seats. Its
     * listeners read passenger_list at the given position when they are tapped.
     */
    private void showPassengerDialog(int position) {
        if (dialog != null) {
            dialog.cancel();
        }

        dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        View view = View.inflate(mActivity, R.layout.order_detail_passenger_dialog, null);
        dialog.setContentView(view);

        ImageView facebook_photo = (ImageView) view.findViewById(R.id.facebook_photo);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView rating = (TextView) view.findViewById(R.id.rating);
        TextView postViewStartAddr = (TextView) view.findViewById(R.id.postViewStartAddr);
        TextView postViewEndAddr = (TextView) view.findViewById(R.id.postViewEndAddr);
        TextView remarkAddress = (TextView) view.findViewById(R.id.remarkAddress);
        TextView phone = (TextView) view.findViewById(R.id.phone);
        TextView baggage = (TextView) view.findViewById(R.id.baggage);
        TextView seats = (TextView) view.findViewById(R.id.seats);

        LinearLayout phone_Layout = (LinearLayout) view.findViewById(R.id.phone_layout);
        LinearLayout phone_Layout2 = (LinearLayout) view.findViewById(R.id.phone_layout2);

        ImageView cancel = (ImageView) view.findViewById(R.id.cancel);

        AsyncImageLoader.loadImage(facebook_photo, passenger_list.get(position).facePhoto);
        name.setText(passenger_list.get(position).name);
        rating.setText(String.valueOf(passenger_list.get(position).grade));
        // A grade of 0 is shown as the no-review text instead of the number.
        if (passenger_list.get(position).grade == 0) {
            rating.setText(getString(R.string.no_review));
        }
        postViewStartAddr.setText(passenger_list.get(position).start.address);
        postViewEndAddr.setText(passenger_list.get(position).end.address);
        remarkAddress.setText(passenger_list.get(position).message);
        baggage.setText(String.valueOf(passenger_list.get(position).luggage));

        seats.setText(getString(R.string.num_seat_baggage, passenger_list.get(position).seatNum, passenger_list.get(position).luggage));

        // Both phone rows are hidden unless the order is in state 2, although the number is still
        // put into the view.
        if (orderDetailRes.results.state != 2) {
            phone_Layout.setVisibility(View.GONE);
            phone_Layout2.setVisibility(View.GONE);
        }
        phone.setText(String.valueOf(passenger_list.get(position).phone));

        phone.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + passenger_list.get(position).phone));
            mActivity.startActivity(intent);
        });
        postViewStartAddr.setOnClickListener(v -> showStartOrEndPointMap(passenger_list.get(position).start.address,
                passenger_list.get(position).start.lat, passenger_list.get(position).start.lng));
        postViewEndAddr.setOnClickListener(v -> showStartOrEndPointMap(passenger_list.get(position).end.address,
                passenger_list.get(position).end.lat, passenger_list.get(position).end.lng));

        name.setOnClickListener(v -> {
            showPersonalInfoPage(passenger_list.get(position).id);
            dialog.cancel();
        });

        // Opens that passenger's profile only if the current user is an allowed passenger. The
        // dialog closes either way.
        facebook_photo.setOnClickListener(v -> {
            for (int i = 0; i < orderDetailRes.results.passenger.length; i++) {
                if (orderDetailRes.results.passenger[i].id.equals(DataManager.getInstance().getSP().getUserID())) {
                    if (orderDetailRes.results.passenger[i].isAllow) {
                        showPersonalInfoPage(passenger_list.get(position).id);
                        break;
                    }
                }
            }
            dialog.cancel();
        });

        cancel.setOnClickListener(v -> dialog.cancel());
        // Lets long addresses and messages scroll inside their fixed-size views.
        postViewStartAddr.setMovementMethod(ScrollingMovementMethod.getInstance());
        postViewEndAddr.setMovementMethod(ScrollingMovementMethod.getInstance());
        remarkAddress.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    /**
     * Schedules a reminder 30 minutes before departure, but only if departure is at least that far
     * away. For example, a goTime 45 minutes ahead fires in 15 minutes, while one 20 minutes ahead
     * schedules nothing. It runs on every state-1 detail reply.
     */
    private void SetupNotify(Long AlarmTime) {
        Calendar alarmCal = Calendar.getInstance();

        // schedule a reminder 30 minutes before departure
        if (AlarmTime - alarmCal.getTimeInMillis() >= 1800000L) {
            alarmCal.setTimeInMillis(AlarmTime - 1800000L);
            Intent intent = new Intent(mActivity, WorkTime.class);
            // The receiver gets a message key, a function key of "order" and the order ID under
            // "ID".
            intent.putExtra("msg", "play_hskay");
            intent.putExtra("function", "order");
            intent.putExtra("ID", getArguments().getString("orderID"));

            // The request code comes from the order ID, so each order keeps its own alarm.
            // Because FLAG_CANCEL_CURRENT is used, scheduling this order again replaces the
            // earlier alarm instead of adding a second one.
            PendingIntent sender = PendingIntent.getBroadcast(mActivity, getArguments().getString("orderID").hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
            // On Android 6.0 and later, setExactAndAllowWhileIdle lets the alarm fire at the exact
            // time even while the device is idle; older versions use setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmCal.getTimeInMillis(), sender);//Android 6.0+
            else
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmCal.getTimeInMillis(), sender);
        }
    }

}
