/*
 * Shows one ride order, named by the "orderID" argument, and drives the user's actions on it. Each
 * action builds a request object and hands it to DataManager. Its reply comes back as an event in
 * update(), which does the view work inside runOnUiThread. A successful OrderDetailRes for this
 * order is kept in orderDetailRes and refills passenger_list. It redraws the header through
 * showInformation and then picks the visible buttons from results.state, from whether the current
 * user is passenger[0], and from isAllow. While the order waits for a driver, a CountDownTimer
 * re-requests details about every ten seconds and cancels the order when it runs out. The click
 * handlers in setListen read orderDetailRes at click time, and many of them write keys into this
 * fragment's own arguments bundle before switching screens.
 */
package com.RenreTia.Ride.Fragment;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.Activity.CallingActivity;
import com.RenreTia.Ride.Activity.DetailMapActivity;
import com.RenreTia.Ride.Activity.GetAddressMapActivity;
import com.RenreTia.Ride.Activity.MapModeActivity;
import com.RenreTia.Ride.Adapter.ListMessageFriendAdapter;
import com.RenreTia.Ride.Adapter.ListOrderDetailAdapter;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTarget.ChatroomTargetReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTarget.ChatroomTargetRes;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.Result_client;
import com.RenreTia.Ride.DataType.NewNotifyMessage.NewNotifyMessageRes;
import com.RenreTia.Ride.DataType.OrderCancel.OrderCancelReq;
import com.RenreTia.Ride.DataType.OrderCancel.OrderCancelRes;
import com.RenreTia.Ride.DataType.OrderClose.OrderCloseReq;
import com.RenreTia.Ride.DataType.OrderClose.OrderCloseRes;
import com.RenreTia.Ride.DataType.OrderDetail.Driver;
import com.RenreTia.Ride.DataType.OrderDetail.OrderDetailReq;
import com.RenreTia.Ride.DataType.OrderDetail.OrderDetailRes;
import com.RenreTia.Ride.DataType.OrderDetail.Passenger;
import com.RenreTia.Ride.DataType.OrderDetail.Results;
import com.RenreTia.Ride.DataType.OrderFavorite.OrderFavoriteReq;
import com.RenreTia.Ride.DataType.OrderFavorite.OrderFavoriteRes;
import com.RenreTia.Ride.DataType.OrderLeave.OrderLeaveReq;
import com.RenreTia.Ride.DataType.OrderLeave.OrderLeaveRes;
import com.RenreTia.Ride.DataType.OrderPost.ExtraInfo;
import com.RenreTia.Ride.DataType.OrderPost.OrderPostReq;
import com.RenreTia.Ride.DataType.OrderPost.OrderPostRes;
import com.RenreTia.Ride.DataType.OrderRequestRefresh.OrderRequestRefreshReq;
import com.RenreTia.Ride.DataType.OrderRequestRefresh.OrderRequestRefreshRes;
import com.RenreTia.Ride.DataType.OrderSubmit.OrderSubmitReq;
import com.RenreTia.Ride.DataType.OrderSubmit.OrderSubmitRes;
import com.RenreTia.Ride.DataType.OrderSubmitNearest.OrderSubmitNearestReq;
import com.RenreTia.Ride.DataType.OrderSubmitNearest.OrderSubmitNearestRes;
import com.RenreTia.Ride.DataType.OrderUserJoin.Address;
import com.RenreTia.Ride.DataType.OrderUserJoin.OrderUserJoinReq;
import com.RenreTia.Ride.DataType.OrderUserJoin.OrderUserJoinRes;
import com.RenreTia.Ride.DataType.OrderUserVerify.OrderUserVerifyReq;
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
import com.RenreTia.Ride.Tools.ExtraInfoFormatModel;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.listView.ResizeListView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.TimeZone;

/**
 * Relies on mActivity, inherited from ObserverFragment, for dialogs, switchTo navigation and
 * runOnUiThread. Every view field stays null until onCreateView has run findView.
 */
public class OrderDetailFragment extends ObserverFragment {

    /**
     * Header text views. showInformation and showDateTime rewrite them on every successful detail
     * response, so anything set here by hand is overwritten on the next refresh.
     */
    private TextView local_textView_start;
    private TextView local_textView_end;
    private TextView startDate;
    private TextView top_text;
    private TextView startTime;
    private TextView seatNum;
    private TextView host_name;
    private TextView host_phone;
    private TextView host_grade;
    private TextView privacy_public;
    /**
     * Photo of passenger[0]. Tapping it opens that passenger's profile only when the current user
     * is an allowed passenger of the order.
     */
    private ImageView facebook_photo;
    /**
     * Unread badges for the order chat and the guardian chat. When they are visible their text is
     * parsed back with Integer.parseInt as the room is opened, so they must hold only digits.
     */
    private TextView tv_groupNumber;
    private TextView tv_guardianNumber;
    private TextView carpoolNum;
    private TextView fee;
    private TextView date0;
    private TextView date1;
    private TextView allbaggage;
    /**
     * Toggles the remark between four lines and its full height. The direction comes from
     * isExpand.
     */
    private TextView readMore;
    private TextView hosts_seat;
    private ImageView img0;
    private ImageView img1;
    private TextView title0;
    private TextView title6;
    private TextView title3;
    private TextView title1;
    private TextView title2;
    private TextView title4;
    private TextView title5;
    /**
     * Shows the seconds left on ThreadGet. It is written once per tick.
     */
    private TextView timer_txv;
    private TextView driver_Read_txv;
    /**
     * viewNumber and ViewNumber2 always get the same view-count text from showInformation.
     */
    private TextView viewNumber;
    private TextView ViewNumber2;
    private LinearLayout Car_information_layout;
    private FrameLayout ViewNumber_layout;

    /**
     * Action areas at the bottom of the screen. Each detail update first hides them all, then
     * turns on the ones that fit the order state.
     */
    private FrameLayout btn_carpool;
    private FrameLayout btn_carpool_in_check;
    private LinearLayout btn_dropout;
    private FrameLayout btn_edit;
    private FrameLayout btn_delete;
    private LinearLayout btn_invite;
    private FrameLayout btn_call;
    private FrameLayout btn_driver;
    private FrameLayout btn_grade;
    private FrameLayout fl_callAgain;
    private FrameLayout btn_cancel;
    private FrameLayout no_driver;
    private LinearLayout waiting_order;
    private LinearLayout waiting_ask;
    private LinearLayout has_driver;
    private FrameLayout has_grade;
    private FrameLayout btn_next;
    private LinearLayout btn_control;
    private LinearLayout TigerAir_layout;

    /**
     * update() and the favorite click handler always leave one of these two icons visible and the
     * other gone. The click handler reads which one is visible to decide between adding and
     * removing the favorite.
     */
    private ImageView favorite_driver;
    private ImageView nfavorite_driver;
    private TextView favorite_text;
    /**
     * Countdown that runs while the order waits for a driver. It is null whenever no countdown
     * runs, and startCountDownTimer relies on that to avoid starting a second timer.
     */
    private CountDownTimer ThreadGet;

    /**
     * True while no countdown is active. onStart re-requests details only when this is false. That
     * happens when onStop killed a running timer, or when btn_map left for the map screen. Because
     * it starts out true, the first onStart does not repeat the request already sent from
     * onActivityCreated.
     */
    private boolean isCancel = true;
    /**
     * Whole-second value at which onTick last requested details. A second tick that rounds to the
     * same second therefore sends no duplicate request.
     */
    private long saveTime;
    /**
     * False at first, so the first tap on readMore animates the remark to four lines. The next tap
     * opens it to its full line count.
     */
    private boolean isExpand;

    private LinearLayout btn_save;
    private LinearLayout btn_chat;
    private FrameLayout btn_passenger;
    private FrameLayout btn_map;
    /**
     * Set by the cancel dialogs just before doOrderCancel. When true, a successful cancel moves on
     * to OrderCallDriverListFragment. When false, the user stays on this screen.
     */
    private boolean cancelToList;
    private ImageView driver_photo;
    private ImageView car_photo;
    private CustomScrollView scrollView;
    private LinearLayout driver_phone_layout;
    private LinearLayout phone_layout;
    private LinearLayout btn_freecall;
    private FrameLayout remark_layout;
    private FrameLayout customized_remark_layout;
    private View rootView;
    private FrameLayout favorite;

    /**
     * Latest successful detail response for this order. It is null until the first one arrives,
     * which is why most click handlers check it before reading results.
     */
    private OrderDetailRes orderDetailRes;
    private ListOrderDetailAdapter myArrayAdapter;
    /**
     * The adapter's backing list. It is cleared and refilled from results.passenger on each detail
     * response, so a list position is the same index as in that array.
     */
    private ArrayList<Passenger> passenger_list = new ArrayList<>();
    /**
     * Resizing list of passengers. Its item clicks open the passenger dialogs using positions in
     * passenger_list.
     */
    private ResizeListView listView=null;

    /**
     * Used only by btn_map, to check whether the network location provider is enabled before
     * opening the map.
     */
    private LocationManager locationManager;
    /**
     * Join request coordinates. showPassengerJoinDialog seeds them from passenger[0], and setMap
     * replaces them with the point the user picks.
     */
    private double start_lat;
    private double start_lon;
    private double end_lat;
    private double end_lon;
    /**
     * Seat and baggage counts for the join dialog, reset to 1 and 0 each time it opens. Seats stay
     * between 1 and results.seatNum; baggage only has a floor of 0.
     */
    private int seat_num;
    private int baggage_num;

    /**
     * Permissions most recently requested by the call dialog: audio for voice, camera plus audio
     * for video.
     */
    private String[] permissions;
    /**
     * Last successful target reply. changeToCallingActivity reads its room and target, so this
     * must be set before any call starts.
     */
    private ChatroomTargetRes chatroomTargetRes;
    /**
     * Set to 1 by the customize option before doOrderSubmit. The OrderSubmitRes branch maps 0 to
     * setFunction_name 1 and any other value to 2.
     */
    private int orderType;
    /**
     * Dialog for a driver search notification. It is cancelled before a new one replaces it, so at
     * most one is shown.
     */
    private AlertDialog mDialog;
    /**
     * Any value containing "zh" shows the plain address fields. Other languages prefer address_En
     * when it is non-empty. It falls back to "zh" when reading the saved language throws.
     */
    private String language;
    /**
     * Set while the state branches choose visibility. If true, the scroll view then scrolls down
     * past top_info_layout; if false, it scrolls back to the top.
     */
    private boolean scrollViewFlag;
    TextView remark_text;
    private TextView car_num;
    private TextView driver_name;
    private TextView driver_phone;
    private TextView driver_grade;
    /**
     * True from onCreate until the first state-0 or state-1 update, a pause or a stop. The
     * driver-not-called toast therefore shows at most once per creation.
     */
    private boolean openFlag = false;

    /**
     * Chosen by the voice or video option and passed to CallingActivity once permissions are
     * available.
     */
    private boolean isVideo = false;
    private FrameLayout baggage_set_2;
    private TextView baggage;
    private TextView seat;
    private FrameLayout seat_set_2;
    private FrameLayout seat_set_1;
    /**
     * Bound only when showPassengerJoinDialog builds its view. setMap and doOrderUserJoinReq both
     * read them, so both rely on that dialog having been opened.
     */
    private TextView postViewEndAddr;
    private TextView postViewStartAddr;
    private FrameLayout baggage_set_1;
    private TextView customized_remark_text;
    private LinearLayout top_info_layout;

    /**
     * Radio button of the passenger dialog currently open. In the check dialog its checked state
     * is sent as the verify answer.
     */
    private RadioButton radio;
    private TextView driverViewNumber;
    /**
     * Shared by the join dialog and both passenger dialogs. Each cancels the previous one before
     * creating its own, and a notification with mode 2318 also cancels it.
     */
    private Dialog dialog;

    /**
     * Finishes the call started from callToSomeoneDialog once the permission request is answered.
     * It only acts on Reference.Request_PERMISSION, and starts the call only if every permission
     * asked for was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array has nothing to check, so the method neither starts nor refuses the
        // call.
        if(grantResults.length < 1) return;

        if (requestCode == Reference.Request_PERMISSION) {
            // A single denial is enough to show the toast and stop. The call starts only after the
            // loop finds no denial.
            for(int grantResult : grantResults){
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mActivity, getString(R.string.cannot_use_this_function), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            changeToCallingActivity();
        }
    }

    /**
     * The loading dialog shown here stays up until a response branch in update() cancels it,
     * normally the first detail reply.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogManager.getInstance().showLoading(mActivity);
        // Arms the one-time driver-not-called toast for this creation of the fragment.
        openFlag = true;
        locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Order matters here. findView must bind every view before initList and setListen attach the
     * adapter and listeners to them. The arguments bundle must carry "orderID", because nearly
     * every request method reads it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_order_detail, container, false);
        // Reading the saved language may throw, so a failure falls back to "zh" and the plain
        // address fields are used.
        try {
            language = DataManager.getInstance().getSP().getLanguage();
        } catch (Exception e) {
            language = "zh";
        }
        // Publishes this order id to DataManager. getArguments() is assumed non-null at this
        // point.
        DataManager.getInstance().setOrderID(getArguments().getString("orderID"));
        setActionBar();
        findView();
        initList();
        setListen();
        return rootView;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.detail_info));
        mActivity.setBack(true);
    }

    /**
     * Called from outside to decide whether leaving needs confirmation. It returns true and shows
     * a cancel dialog only when the detail has loaded with status 0, the order is in state 1 or in
     * state 2 with mode 1 or 3, the driver id is empty and the current user is passenger[0].
     * Otherwise it returns false so the caller can go on.
     */
    public boolean leaveDialog(){
        if(orderDetailRes!=null && orderDetailRes.status == 0 && (orderDetailRes.results.state == 1 ||
                (orderDetailRes.results.state ==2 && orderDetailRes.results.mode == 1) ||
                (orderDetailRes.results.state ==2 && orderDetailRes.results.mode == 3)) &&
                orderDetailRes.results.driver.id.equals("") && orderDetailRes.results.passenger[0].id.equals(DataManager.getInstance().getSP().getUserID())){
            // The dialog is shown before setContentView so the inflated layout replaces the
            // default alert content. The transparent window background lets the layout draw its
            // own frame.
            AlertDialog alertDialog=new AlertDialog.Builder(mActivity).create();
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            alertDialog.show();
            View dialogview= View.inflate(mActivity, R.layout.dialog_message,null);
            alertDialog.setContentView(dialogview);

            TextView tv_message = dialogview.findViewById(R.id.tv_message);
            TextView tv_ok = dialogview.findViewById(R.id.tv_ok);
            TextView tv_cancel = dialogview.findViewById(R.id.tv_cancel);
            ImageView img_cancel = dialogview.findViewById(R.id.img_cancel);
            // The close icon only dismisses the dialog; the order is left as it is.
            img_cancel.setOnClickListener(v -> alertDialog.cancel());

            // First button: cancel the order and stay on this screen, since cancelToList is false
            // when OrderCancelRes arrives.
            tv_ok.setOnClickListener(v -> {
                alertDialog.cancel();
                cancelToList = false;
                doOrderCancel();
            });
            // Second button: also cancels, but sets cancelToList so a successful cancel moves on
            // to the driver list.
            tv_cancel.setOnClickListener(v -> {
                alertDialog.cancel();
                cancelToList = true;
                doOrderCancel();
            });

            // Only the second button's label depends on state. State 1 offers nearby drivers, and
            // state 2 offers changing the driver.
            if(orderDetailRes.results.state == 1) {
                tv_message.setText(getString(R.string.not_leave_calling_driver));
                tv_ok.setText(getString(R.string.call_taxi_cancel));
                tv_cancel.setText(getString(R.string.driver_nearby));
            }else {
                tv_message.setText(getString(R.string.not_leave_calling_driver));
                tv_ok.setText(getString(R.string.call_taxi_cancel));
                tv_cancel.setText(getString(R.string.change_driver));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First detail request for this screen. Its OrderDetailRes reaches update(), which fills
        // every view.
        doOrderDetail();//發送第一次    之後都orderdetail
    }

    /**
     * On a restart after onStop killed a running countdown, isCancel is still false. Details are
     * then fetched again, and that response restarts the countdown. Unread chat counts are
     * refreshed on every start.
     */
    public void onStart(){
        super.onStart();
        if(!isCancel) {
            doOrderDetail();
        }
        doPassengerOrderChatroomUnread();
    }

    public void onResume(){
        super.onResume();
        // Marks this screen as the current notification target. onPause clears the mark again with
        // an empty string.
        DataManager.getInstance().setNotifyID("OrderDetailFragment");
    }

    /**
     * Binds every view the fragment uses. It must finish before initList, setListen or any
     * response touches these fields.
     */
    private void findView(){
        top_info_layout = (LinearLayout) rootView.findViewById(R.id.top_info_layout);
        scrollView = (CustomScrollView) rootView.findViewById(R.id.scrollView5);
        local_textView_start = (TextView) rootView.findViewById(R.id.local_textView_start);
        local_textView_end = (TextView) rootView.findViewById(R.id.local_textView_end);
        startDate = (TextView) rootView.findViewById(R.id.startDate);
        startTime = (TextView) rootView.findViewById(R.id.startTime);
        top_text = (TextView) rootView.findViewById(R.id.top_text);
        seatNum = (TextView) rootView.findViewById(R.id.seatNum);
        fee = (TextView) rootView.findViewById(R.id.fee);
        remark_text = (TextView) rootView.findViewById(R.id.remark_text);
        host_name = (TextView) rootView.findViewById(R.id.host_name);
        host_phone = (TextView) rootView.findViewById(R.id.phone);
        privacy_public = (TextView) rootView.findViewById(R.id.privacy_public);
        host_grade = (TextView) rootView.findViewById(R.id.host_grade);
        remark_layout = (FrameLayout) rootView.findViewById(R.id.remark_layout);
        readMore = (TextView) rootView.findViewById(R.id.readMore);
        hosts_seat = (TextView) rootView.findViewById(R.id.hosts_seat);
        facebook_photo = (ImageView) rootView.findViewById(R.id.facebook_photo);
        carpoolNum = (TextView) rootView.findViewById(R.id.carpoolNum);

        //底 上一頁 按鈕
        btn_next = (FrameLayout) rootView.findViewById(R.id.btn_next);
        btn_edit = (FrameLayout) rootView.findViewById(R.id.btn_edit);
        btn_delete = (FrameLayout) rootView.findViewById(R.id.btn_delete);

        //底 司機資訊 按鈕
        btn_driver = (FrameLayout) rootView.findViewById(R.id.btn_driver);

        //底 司機資訊等 按鈕
        btn_control = (LinearLayout) rootView.findViewById(R.id.btn_control);
        no_driver = (FrameLayout) rootView.findViewById(R.id.no_driver);
        btn_call = (FrameLayout) rootView.findViewById(R.id.btn_call);
        btn_carpool = (FrameLayout) rootView.findViewById(R.id.btn_carpool);
        btn_carpool_in_check = (FrameLayout) rootView.findViewById(R.id.btn_carpool_in_check);

        //底 司機資訊 按鈕
        has_driver = (LinearLayout) rootView.findViewById(R.id.has_driver);
        btn_freecall = (LinearLayout) rootView.findViewById(R.id.btn_freecall);
        btn_chat = (LinearLayout) rootView.findViewById(R.id.btn_chat);
        btn_save = (LinearLayout) rootView.findViewById(R.id.btn_save);
        btn_invite = (LinearLayout) rootView.findViewById(R.id.btn_invite);
        btn_delete = (FrameLayout) rootView.findViewById(R.id.btn_delete);
        btn_dropout = (LinearLayout) rootView.findViewById(R.id.btn_dropout);

        //乘客資訊
        btn_cancel = (FrameLayout) rootView.findViewById(R.id.btn_cancel);
        btn_passenger = (FrameLayout) rootView.findViewById(R.id.btn_passenger);

        driver_name = (TextView) rootView.findViewById(R.id.driver_name);
        driver_phone = (TextView) rootView.findViewById(R.id.driver_phone);
        car_num = (TextView) rootView.findViewById(R.id.car_num);
        driver_grade = (TextView) rootView.findViewById(R.id.driver_grade);
        driver_photo = (ImageView) rootView.findViewById(R.id.driver_photo);
        car_photo = (ImageView) rootView.findViewById(R.id.car_photo);
        btn_grade = (FrameLayout) rootView.findViewById(R.id.btn_grade);
        fl_callAgain = (FrameLayout) rootView.findViewById(R.id.fl_callAgain);
        has_grade = (FrameLayout) rootView.findViewById(R.id.has_grade);

        phone_layout = (LinearLayout) rootView.findViewById(R.id.phone_layout);
        viewNumber = (TextView) rootView.findViewById(R.id.view_number);
        ViewNumber2 = (TextView)rootView.findViewById(R.id.View_Number2);
        driverViewNumber = (TextView)rootView.findViewById(R.id.driverViewNumber);
        tv_groupNumber = (TextView)rootView.findViewById(R.id.tv_groupNumber);
        tv_guardianNumber = (TextView)rootView.findViewById(R.id.tv_guardianNumber);
        timer_txv = (TextView) rootView.findViewById(R.id.timer_txv);
        driver_Read_txv = (TextView) rootView.findViewById(R.id.driver_Read_txv);
        // allbaggage is the view with id baggage_num. It is a different thing from the int field
        // baggage_num used by the join dialog.
        allbaggage =(TextView) rootView.findViewById(R.id.baggage_num);
        //虎航
        TigerAir_layout= (LinearLayout) rootView.findViewById(R.id.TigerAir_layout);
        ViewNumber_layout = (FrameLayout) rootView.findViewById(R.id.ViewNumber_layout);
        Car_information_layout = (LinearLayout) rootView.findViewById(R.id.Car_information_layout);

        btn_map = (FrameLayout) rootView.findViewById(R.id.btn_map);
        waiting_order = (LinearLayout) rootView.findViewById(R.id.waiting_order);
        waiting_ask = (LinearLayout) rootView.findViewById(R.id.waiting_ask);
        driver_phone_layout = (LinearLayout) rootView.findViewById(R.id.driver_phone_layout);

        customized_remark_layout = (FrameLayout) rootView.findViewById(R.id.customized_remark_layout);
        customized_remark_text = (TextView) rootView.findViewById(R.id.customized_remark_text);
        img0 = (ImageView) rootView.findViewById(R.id.img0);
        img1 = (ImageView) rootView.findViewById(R.id.img1);
        favorite_driver = (ImageView) rootView.findViewById(R.id.favorite_driver);
        nfavorite_driver = (ImageView) rootView.findViewById(R.id.nfavorite_driver);
        title0 = (TextView) rootView.findViewById(R.id.title0);
        title6 = (TextView) rootView.findViewById(R.id.title6);
        title3 = (TextView) rootView.findViewById(R.id.title3);
        title1 = (TextView) rootView.findViewById(R.id.title1);
        title2 = (TextView) rootView.findViewById(R.id.title2);
        title4 = (TextView) rootView.findViewById(R.id.title4);
        title5 = (TextView) rootView.findViewById(R.id.title5);
        date0 = (TextView) rootView.findViewById(R.id.date0);
        date1 = (TextView) rootView.findViewById(R.id.date1);
        favorite = (FrameLayout) rootView.findViewById(R.id.favorite);
        favorite_text = (TextView) rootView.findViewById(R.id.favorite_text);
    }

    /**
     * The adapter wraps passenger_list itself. Updates therefore refill that list in place and
     * call notifyDataSetChanged instead of building a new adapter.
     */
    private void initList(){
        myArrayAdapter = new ListOrderDetailAdapter(mActivity, passenger_list);
        listView = (ResizeListView) rootView.findViewById(R.id.list);
        listView.setSelector(R.drawable.list_item_selector);
        listView.setAdapter(myArrayAdapter);
        // Rows exist only after a detail response has filled passenger_list, so orderDetailRes is
        // loaded by the time a row can be tapped.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // If the current user is passenger[0], a passenger not yet allowed opens the accept or
            // reject dialog and an allowed one opens the info dialog. Every other user gets only
            // the info dialog.
            if(orderDetailRes.results.passenger[0].id.equals(DataManager.getInstance().getSP().getUserID())){//host
                if(passenger_list.get(position).isAllow){
                    showPassengerDialog(position);
                }else{
                    showPassengerCheckDialog(position);
                }
            }else{//guests
                showPassengerDialog(position);
            }
        });
    }

    /**
     * Opens LoginFragment on top of a trimmed back stack.
     */
    private void onClickLogin() {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        // With more than one entry, everything from entry 1 upward is popped inclusively. For
        // example, a stack of A, B, C becomes just A before the login screen is pushed.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        LoginFragment mFragment = new LoginFragment();
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        fragmentTransaction.replace(R.id.simple_fragment, mFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack("loginFragment");
        // commitAllowingStateLoss lets the switch go through even after the activity has saved its
        // state; the transaction is then not kept across a restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Makes the view pulse without end. Opacity runs from 10% to full over one second, then back
     * again. clearAnimation drops any earlier animation first.
     */
    private void setAlphaAnimation(View view) {
        view.clearAnimation();
        AlphaAnimation an = new AlphaAnimation(0.1f, 1.0f);
        an.setDuration(1000);// 设置动画持续时间
        an.setRepeatCount(Animation.INFINITE);
        an.setRepeatMode(Animation.REVERSE);
        view.setAnimation(an);
        an.start();
    }

    /**
     * Asks for the order's pending requests. The OrderRequestRefreshRes branch of update() turns
     * the reply into the badge count. Any exception, such as missing arguments, is swallowed so
     * the caller carries on.
     */
    private void doOrderRequestRefresh(){
        try {
            OrderRequestRefreshReq orderRequestRefreshReq = new OrderRequestRefreshReq();
            orderRequestRefreshReq.orderID = getArguments().getString("orderID");
            DataManager.getInstance().updateOrderRequestRefreshData(orderRequestRefreshReq);
        }catch (Exception e) {
        }
    }

    /**
     * Sends the close request, then shows loading. The OrderCloseRes branch cancels the loading
     * and finishes the activity on success.
     */
    private void doOrderCloseReq(){
        try {
            OrderCloseReq orderCloseReq = new OrderCloseReq();
            orderCloseReq.orderID = getArguments().getString("orderID");
            DataManager.getInstance().updateOrderCloseData(orderCloseReq);
            DialogManager.getInstance().showLoading(mActivity);
        }catch (Exception e) {
        }
    }

    /**
     * Sends the request for the current user to leave the order. The OrderLeaveRes branch toasts
     * on success and reloads the details.
     */
    private void doOrderLeaveReq(){
        try {
            OrderLeaveReq orderLeaveReq = new OrderLeaveReq();
            orderLeaveReq.orderID = getArguments().getString("orderID");
            DataManager.getInstance().updateOrderLeaveData(orderLeaveReq);
            DialogManager.getInstance().showLoading(mActivity);
        }catch (Exception e) {
        }
    }

    /**
     * Answers one passenger's join request. verifyID is that passenger's id and state is true to
     * accept. The OrderUserVerifyRes branch reloads details on success.
     */
    private void doOrderUserVerifyReq(String verifyID, boolean state){
        try {
            OrderUserVerifyReq orderUserVerifyReq = new OrderUserVerifyReq();
            orderUserVerifyReq.orderID = getArguments().getString("orderID");
            orderUserVerifyReq.verifyID = verifyID;
            orderUserVerifyReq.response = state;
            DataManager.getInstance().updateOrderUserVerifyData(orderUserVerifyReq);
            DialogManager.getInstance().showLoading(mActivity);
        }catch (Exception e) {
        }
    }

    /**
     * Builds the join request from the dialog's fields. Seats and luggage come from seat_num and
     * baggage_num, and the addresses from the two dialog text views. Coordinates are stored as
     * latlng[0] = latitude and latlng[1] = longitude.
     */
    private void doOrderUserJoinReq(String message) {
        try {
            OrderUserJoinReq orderUserJoinReq = new OrderUserJoinReq();
            orderUserJoinReq.orderID = getArguments().getString("orderID");
            orderUserJoinReq.seatNum = seat_num;
            orderUserJoinReq.luggage = baggage_num;
            orderUserJoinReq.message = message;
            orderUserJoinReq.startAddress = new Address();
            orderUserJoinReq.startAddress.address = postViewStartAddr.getText().toString();
            // Each latlng array holds exactly two doubles, latitude first.
            orderUserJoinReq.startAddress.latlng = new double[2];
            orderUserJoinReq.startAddress.latlng[0] = start_lat;
            orderUserJoinReq.startAddress.latlng[1] = start_lon;
            orderUserJoinReq.endAddress = new Address();
            orderUserJoinReq.endAddress.address =  postViewEndAddr.getText().toString();
            orderUserJoinReq.endAddress.latlng = new double[2];
            orderUserJoinReq.endAddress.latlng[0] = end_lat;
            orderUserJoinReq.endAddress.latlng[1] = end_lon;
            DataManager.getInstance().updateOrderUserJoinData(orderUserJoinReq);
            DialogManager.getInstance().showLoading(mActivity);
        }catch (Exception e){
        }
    }

    /**
     * Unlike its neighbours this has no try block and shows no loading. The OrderSubmitRes branch
     * then opens the driver list or shows the first error.
     */
    private void doOrderSubmit() {
        OrderSubmitReq req = new OrderSubmitReq();
        req.orderID = getArguments().getString("orderID");
        req.type = orderType;
        DataManager.getInstance().updateOrderSubmitData(req);
    }

    /**
     * isInstant is passed through as isImmediate. The reply echoes it back, and update() uses it
     * to pick setFunction_name 3 or 0.
     */
    private void doOrderSubmitNearest(boolean isInstant) {
        try {
            OrderSubmitNearestReq orderSubmitNearestReq = new OrderSubmitNearestReq();
            orderSubmitNearestReq.orderID = getArguments().getString("orderID");
            orderSubmitNearestReq.isImmediate = isInstant;
            DataManager.getInstance().updateOrderSubmitNearest(orderSubmitNearestReq);
        }catch (Exception e) {
        }
    }

    /**
     * The central refresh. Responses, the countdown ticks and onStart all call it, and each reply
     * is redrawn fully by the OrderDetailRes branch. Exceptions are swallowed, so a missing
     * argument simply sends nothing.
     */
    private void doOrderDetail(){//進來執行的api
        try {
            OrderDetailReq orderDetailReq = new OrderDetailReq();
            orderDetailReq.orderID = getArguments().getString("orderID");//從上個頁面裝進來的參數
            DataManager.getInstance().updateOrderDetailData(orderDetailReq);
        } catch (Exception e) {
        }

    }

    /**
     * Asks for the unread counts of the order chat and the guardian chat. The reply sets or hides
     * the two badges.
     */
    private void doPassengerOrderChatroomUnread() {
        PassengerOrderChatroomUnreadReq passengerOrderChatroomUnreadReq = new PassengerOrderChatroomUnreadReq();
        passengerOrderChatroomUnreadReq.orderID = getArguments().getString("orderID");
        DataManager.getInstance().updatePassengerOrderChatroomUnreadData(passengerOrderChatroomUnreadReq);
    }

    /**
     * Sends a cancel with no loading dialog. The OrderCancelRes branch reloads details whatever
     * the status, so the screen always shows the server's new state.
     */
    private void doOrderCancel(){
        try {
            OrderCancelReq orderCancelReq = new OrderCancelReq();
            orderCancelReq.orderID = getArguments().getString("orderID");
            DataManager.getInstance().updateOrderCancelData(orderCancelReq);
        }catch (Exception e) {
        }
    }

    /**
     * mode is 1 to save the address as a favorite and -1 to remove it. The icons are switched
     * before the reply comes; on failure update() only toasts, and the next detail response
     * redraws the icons from isFavorite.
     */
    private void doOrderFavorite(int mode){
        try {
            OrderFavoriteReq orderFavoriteReq = new OrderFavoriteReq();
            orderFavoriteReq.orderID = getArguments().getString("orderID");
            orderFavoriteReq.mode = mode;
            DataManager.getInstance().updateOrderFavorite(orderFavoriteReq);
        }catch (Exception e) {
        }
    }

    /**
     * Opens the profile screen for userID, tagged with that id.
     */
    private void showPersonalInfoPage(String userID) {
        Bundle args = new Bundle();
        args.putString("visitedID", userID);
        PersonalInfoFragment personalInfoFragment = new PersonalInfoFragment();
        personalInfoFragment.setArguments(args);
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.simple_fragment, personalInfoFragment, args.getString("visitedID"));
        // The profile is added to the back stack so the back button returns here.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);	//不轉換動畫
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Receives every response event. Each branch matches one response type, and the branches that
     * touch views run inside runOnUiThread, so view changes happen on the main thread whatever
     * thread delivers the event.
     */
    public void update(Observable observable, Object event) {
        // Join reply. Success reloads the details. A failure toasts its first error only if the
        // reply's orderID is this fragment's order.
        if (event instanceof OrderUserJoinRes) { //訂單 乘客加入訂單
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderUserJoinRes orderUserJoinRes = (OrderUserJoinRes) event;
                // Status 0 means the request succeeded in every branch here; any other status
                // leads to errMsgs.
                if (orderUserJoinRes.status == 0) {
                    doOrderDetail();
                } else {
                    if (orderUserJoinRes.orderID.equals(getArguments().getString("orderID"))) {
                        if (orderUserJoinRes.errMsgs.length > 0) {
                            Toast.makeText(mActivity, orderUserJoinRes.errMsgs[0], Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }else if (event instanceof OrderUserVerifyRes) { //訂單 乘客同意加入訂單
            // Verify reply. Success toasts and reloads details, so the passenger's new isAllow
            // shows in the list.
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderUserVerifyRes orderUserVerifyRes = (OrderUserVerifyRes) event;
                if (orderUserVerifyRes.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.verify_success), Toast.LENGTH_SHORT).show();
                    doOrderDetail();
                } else {
                    // As in the other branches, errMsgs[0] is read only when present.
                    if (orderUserVerifyRes.errMsgs.length > 0) {
                        Toast.makeText(mActivity, orderUserVerifyRes.errMsgs[0], Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else if (event instanceof OrderCloseRes) {//刪除
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderCloseRes orderCloseRes = (OrderCloseRes) event;
                // Status 0 toasts and closes the activity. Status 5 closes it without a message.
                // Any other status shows only the first error.
                if (orderCloseRes.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                    mActivity.finish();
                } else if (orderCloseRes.status == 5) {
                    mActivity.finish();
                } else{
                    if(orderCloseRes.errMsgs.length > 0) {
                        if (orderCloseRes.errMsgs.length > 0) {
                            Toast.makeText(mActivity, orderCloseRes.errMsgs[0], Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } else if (event instanceof OrderCancelRes) {//刪除
            // Cancel reply. Details are re-requested before the status is even checked.
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderCancelRes orderCancelRes = (OrderCancelRes) event;
                doOrderDetail();
                // On success the countdown stops and isCancel is set, so onStart will not
                // re-fetch. The user moves on only if cancelToList was chosen.
                if (orderCancelRes.status == 0) {
                    isCancel = true;
                    stopCountDownTimer();
                    Toast.makeText(mActivity, getString(R.string.cancel_already), Toast.LENGTH_SHORT).show();
                    if(cancelToList) {
                        getArguments().putString("orderID", getArguments().getString("orderID"));
                        getArguments().putBoolean("callDriver", true);
                        // With callmode 2 the driver list keeps that mode, without driver
                        // notification. Any other callmode is replaced by 1, along with
                        // passenger[0]'s start and end coordinates. orderDetailRes must be loaded
                        // for either path.
                        if(getArguments().getInt("callmode") == 2){
                            getArguments().putBoolean("giveDriverNotify", false);
                            getArguments().putInt("region", orderDetailRes.results.region);
                            mActivity.switchTo(new OrderCallDriverListFragment(), getArguments());
                        }else {
                            getArguments().putDouble("start_lat", orderDetailRes.results.passenger[0].start.lat);
                            getArguments().putDouble("start_lng", orderDetailRes.results.passenger[0].start.lng);
                            getArguments().putDouble("end_lat", orderDetailRes.results.passenger[0].end.lat);
                            getArguments().putDouble("end_lng", orderDetailRes.results.passenger[0].end.lng);
                            getArguments().putInt("callmode", 1);
                            mActivity.switchTo(new OrderCallDriverListFragment(), getArguments());
                        }
                    }
                } else if (orderCancelRes.status == 6000) {
                    // Status 6000 shows the first error, if any, and then closes the activity.
                    if (orderCancelRes.errMsgs.length > 0) {
                        Toast.makeText(mActivity, orderCancelRes.errMsgs[0], Toast.LENGTH_SHORT).show();
                    }
                    mActivity.finish();
                } else{
                    if(orderCancelRes.errMsgs.length > 0) {
                        if (orderCancelRes.errMsgs.length > 0) {
                            Toast.makeText(mActivity, orderCancelRes.errMsgs[0], Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }else if (event instanceof OrderSubmitNearestRes) {
            // Nearest-driver reply. On success it fills the arguments for
            // OrderCallDriverListFragment: callmode 0, driver notification on, and passenger[0]'s
            // route.
            mActivity.runOnUiThread(() -> {
                OrderSubmitNearestRes orderSubmitNearestRes = (OrderSubmitNearestRes) event;
                if (orderSubmitNearestRes.status == 0) {
                    getArguments().putBoolean("giveDriverNotify", true);
                    getArguments().putInt("region", orderDetailRes.results.region);
                    getArguments().putInt("callmode", 0);
                    // isImmediate from the reply selects setFunction_name 3 for an immediate ride
                    // and 0 otherwise.
                    getArguments().putInt("setFunction_name", orderSubmitNearestRes.isImmediate? 3 : 0);
                    getArguments().putBoolean("callDriver", true);
                    getArguments().putString("orderID",getArguments().getString("orderID"));
                    getArguments().putDouble("start_lat", orderDetailRes.results.passenger[0].start.lat);
                    getArguments().putDouble("start_lng", orderDetailRes.results.passenger[0].start.lng);
                    getArguments().putDouble("end_lat", orderDetailRes.results.passenger[0].end.lat);
                    getArguments().putDouble("end_lng", orderDetailRes.results.passenger[0].end.lng);
                    mActivity.switchTo(new OrderCallDriverListFragment(), getArguments());
                } else{
                    if(orderSubmitNearestRes.errMsgs.length > 0) {
                        if (orderSubmitNearestRes.errMsgs.length > 0) {
                            Toast.makeText(mActivity, orderSubmitNearestRes.errMsgs[0], Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }else if (event instanceof OrderFavoriteRes) {
            // Favorite reply. Nothing changes on success, because the icons were already switched
            // when the user tapped.
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderFavoriteRes orderFavoriteRes = (OrderFavoriteRes) event;
                if (orderFavoriteRes.status != 0 && orderFavoriteRes.errMsgs.length > 0) {
                    Toast.makeText(mActivity, orderFavoriteRes.errMsgs[0], Toast.LENGTH_SHORT).show();
                }
            });
        } else if (event instanceof ChatroomTargetRes) {
            // The reply is read before posting to the main thread, so the lambda closes over this
            // particular event.
            ChatroomTargetRes _chatroomTargetRes = (ChatroomTargetRes) event;
            mActivity.runOnUiThread(() -> {
                if (_chatroomTargetRes.status == 0) {
                    // The stored reply is what changeToCallingActivity reads later, even after a
                    // permission round trip.
                    chatroomTargetRes = _chatroomTargetRes;
                    callToSomeoneDialog();
                } else {
                    if (_chatroomTargetRes.errMsgs.length > 0) {
                        DialogManager.getInstance().showMessage(mActivity, _chatroomTargetRes.errMsgs[0],false);
                    }
                }
            });
        } else if (event instanceof OrderLeaveRes) { //訂單 乘客離開訂單
            // Leave reply. Success reloads details, and the current user's buttons are chosen
            // again from the new passenger list.
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderLeaveRes orderLeaveRes = (OrderLeaveRes) event;
                if (orderLeaveRes.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.leave_success), Toast.LENGTH_SHORT).show();
                    doOrderDetail();
                } else {
                    if (orderLeaveRes.errMsgs.length > 0) {
                        Toast.makeText(mActivity, orderLeaveRes.errMsgs[0], Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else if (event instanceof OrderSubmitRes) { //訂單 送出叫車
            // Submit reply. setFunction_name is 1 when orderType is still 0, and 2 after the
            // customize option set it to 1.
            OrderSubmitRes orderSubmitRes = (OrderSubmitRes) event;
            mActivity.runOnUiThread(() -> {
                if (orderSubmitRes.status == 0) {
                    getArguments().putBoolean("giveDriverNotify", true);
                    getArguments().putInt("region", orderDetailRes.results.region);
                    getArguments().putInt("callmode", 0);
                    getArguments().putInt("setFunction_name", (orderType == 0 ? 1 : 2));
                    getArguments().putBoolean("callDriver", true);
                    mActivity.switchTo(new OrderCallDriverListFragment(), getArguments());
                } else {
                    if (orderSubmitRes.errMsgs.length > 0) {
                        Toast.makeText(mActivity, orderSubmitRes.errMsgs[0], Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }else if (event instanceof OrderDetailRes) {
            // Detail reply. This is the branch that redraws the whole screen and drives the
            // countdown.
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderDetailRes _orderDetailRes = (OrderDetailRes) event;
                // The loading dialog is cancelled before the status check, so it closes even when
                // the reply is an error or belongs to another order.
                if (_orderDetailRes.status == 0) {
                    //檢查是否是這筆訂單
                    if (_orderDetailRes.results.orderID.equals(getArguments().getString("orderID"))) {

                        // Only replies whose orderID matches the argument are stored. The scroll
                        // step further down still runs for other orders' replies.
                        orderDetailRes = _orderDetailRes;//存進據點
                        // For region 201 the extra-info block is shown and filled from extraInfo.
                        // setting needs entry 0, img and date entries 0 to 1, and title entries 0
                        // to 6, each title index going to the view with the same number.
                        if(orderDetailRes.results.region == 201){//虎航
                            TigerAir_layout.setVisibility(View.VISIBLE);
                            ViewNumber_layout.setVisibility(View.GONE);
                            Car_information_layout.setVisibility(View.VISIBLE);
                            ExtraInfoFormatModel.SettingDecode(mActivity,orderDetailRes.results.extraInfo.setting[0],TigerAir_layout);
                            ExtraInfoFormatModel.imageDecode(orderDetailRes.results.extraInfo.img[0],img0);
                            ExtraInfoFormatModel.imageDecode(orderDetailRes.results.extraInfo.img[1],img1);
                            ExtraInfoFormatModel.titleDecode(orderDetailRes.results.extraInfo.title[0],title0);
                            ExtraInfoFormatModel.titleDecode(orderDetailRes.results.extraInfo.title[6],title6);
                            ExtraInfoFormatModel.titleDecode(orderDetailRes.results.extraInfo.title[3],title3);
                            ExtraInfoFormatModel.titleDecode(orderDetailRes.results.extraInfo.title[1],title1);
                            ExtraInfoFormatModel.titleDecode(orderDetailRes.results.extraInfo.title[2],title2);
                            ExtraInfoFormatModel.titleDecode(orderDetailRes.results.extraInfo.title[4],title4);
                            ExtraInfoFormatModel.titleDecode(orderDetailRes.results.extraInfo.title[5],title5);
                            ExtraInfoFormatModel.dateDecode(orderDetailRes.results.extraInfo.date[0],date0);
                            ExtraInfoFormatModel.dateDecode(orderDetailRes.results.extraInfo.date[1],date1);
                        }else{
                            TigerAir_layout.setVisibility(View.GONE);
                        }
                        // Cleared before the state branches, which set it again when the list
                        // should be brought into view.
                        scrollViewFlag = false;
                        //進來之後要顯示抓到的資料  為orderDetailRes訂單主結構
                        if (orderDetailRes.results.state < 0) {
                            // A negative state shows the closed-room message, whose button goes
                            // back a screen. The return also skips the scroll step.
                            DialogManager.getInstance().showMessage(mActivity, getString(R.string.room_closed), Boolean.valueOf(false)).setOnClickListener(view -> {
                                DialogManager.getInstance().cancelDialog();
                                mActivity.onBackPressed();
                            });
                            return;
                        } else {
                            // Refilled in place because the adapter holds this same list object.
                            passenger_list.clear();
                            Collections.addAll(passenger_list, orderDetailRes.results.passenger);
                            showInformation(orderDetailRes.results);//show_order

                            // The adapter gets the state before notifyDataSetChanged, so the
                            // redrawn rows see the current state.
                            myArrayAdapter.setOrderState(orderDetailRes.results.state);
                            myArrayAdapter.notifyDataSetChanged();

                            //常用地址
                            if(orderDetailRes.results.passenger[0].id.equals(DataManager.getInstance().getSP().getUserID()) && orderDetailRes.results.passenger[0].isHost){//host
                                // The favorite control is shown only when the current user is
                                // passenger[0] and that entry is marked as host.
                                favorite.setVisibility(View.VISIBLE);
                            }else{//guests
                                favorite.setVisibility(View.GONE);
                            }
                            // Icons and label follow the server's isFavorite. This undoes any
                            // optimistic switch made by a favorite tap that failed.
                            if(orderDetailRes.results.isFavorite){
                                nfavorite_driver.setVisibility(View.VISIBLE);
                                favorite_driver.setVisibility(View.GONE);
                                favorite_text.setText(getString(R.string.join_address_already));
                            }else{
                                favorite_driver.setVisibility(View.VISIBLE);
                                nfavorite_driver.setVisibility(View.GONE);
                                favorite_text.setText(getString(R.string.save_address));
                            }

                            //底
                            btn_next.setVisibility(View.GONE);

                            //底 等待抓司機資訊 2
                            btn_call.setVisibility(View.GONE);
                            // Baseline: every action area is hidden, waiting_order is shown and
                            // waiting_ask is hidden. The state branches below turn on only what
                            // applies, so stale buttons from an earlier state never remain.
                            btn_carpool.setVisibility(View.GONE);
                            btn_carpool_in_check.setVisibility(View.GONE);

                            //底 司機資訊等按鈕3
                            btn_control.setVisibility(View.GONE);
                            btn_driver.setVisibility(View.GONE);
                            no_driver.setVisibility(View.GONE);
                            has_driver.setVisibility(View.GONE);

                            //地圖 地址 5
                            btn_map.setVisibility(View.GONE);

                            //乘客資訊 6
                            btn_passenger.setVisibility(View.GONE);
                            btn_dropout.setVisibility(View.GONE);
                            btn_invite.setVisibility(View.GONE);
                            btn_freecall.setVisibility(View.GONE);
                            btn_chat.setVisibility(View.GONE);
                            btn_save.setVisibility(View.GONE);

                            btn_grade.setVisibility(View.GONE);
                            has_grade.setVisibility(View.GONE);
                            btn_cancel.setVisibility(View.GONE);
                            waiting_order.setVisibility(View.VISIBLE);
                            waiting_ask.setVisibility(View.GONE);
                            fl_callAgain.setVisibility(View.GONE);

                            // State 0 has two views. The current user as allowed passenger[0] gets
                            // the owner controls; everyone else gets the join controls.
                            if (orderDetailRes.results.state == 0) {//乘客未點單
                                if(orderDetailRes.results.passenger[0].id.equals(DataManager.getInstance().getSP().getUserID())
                                        && orderDetailRes.results.passenger[0].isAllow){//wait driver

                                    // Owner view: next, the control bar, passengers, the call
                                    // button and chat. Invite appears only for a shared order.
                                    btn_next.setVisibility(View.VISIBLE);
                                    btn_control.setVisibility(View.VISIBLE);
                                    btn_passenger.setVisibility(View.VISIBLE);
                                    no_driver.setVisibility(View.GONE);
                                    btn_call.setVisibility(View.VISIBLE);
                                    btn_invite.setVisibility(orderDetailRes.results.isShare ? View.VISIBLE : View.GONE );
                                    btn_chat.setVisibility(View.VISIBLE);
                                    //第一次成立
                                    if (openFlag && isResumed()) {
                                    // Shown only while the fragment is resumed and only on the
                                    // first such update since onCreate.
                                    Toast.makeText(mActivity, getString(R.string.driver_not_called_msg), Toast.LENGTH_SHORT).show();
                                    }
                                    openFlag = false;

                                    // Schedules the reminder thirty minutes before goTime.
                                    // SetupNotify does nothing if goTime is under thirty minutes
                                    // away.
                                    SetupNotify(orderDetailRes.results.goTime);
                                    // Any passenger still waiting for approval scrolls the view
                                    // down to the list. For example, passengers owner(allowed) and
                                    // B(pending) set the flag.
                                    for (int i = 0; i < orderDetailRes.results.passenger.length; i++) {
                                    if(!orderDetailRes.results.passenger[i].isAllow){
                                    scrollViewFlag = true;
                                    }
                                    }
                                }else{//wait driver
                                    //底
                                    btn_next.setVisibility(View.VISIBLE);
                                    //乘客資訊
                                    btn_passenger.setVisibility(View.VISIBLE);
                                    //司機資訊等按鈕
                                    no_driver.setVisibility(View.GONE);
                                    // Join view: the carpool button is shown first. The loop then
                                    // finds the current user's entry. An allowed user loses next
                                    // and gains invite, dropout and chat. A pending user sees the
                                    // in-check button in place of carpool, plus dropout.
                                    btn_carpool.setVisibility(View.VISIBLE);
                                    for (int j = 0; j < orderDetailRes.results.passenger.length; j++) {
                                        // A user not in the passenger list keeps only next,
                                        // passengers and carpool, and the view does not scroll
                                        // down.
                                        if(orderDetailRes.results.passenger[j].id.equals(DataManager.getInstance().getSP().getUserID())){
                                            scrollViewFlag = true;
                                            if(orderDetailRes.results.passenger[j].isAllow){
                                                btn_next.setVisibility(View.GONE);
                                                btn_invite.setVisibility(View.VISIBLE);
                                                btn_dropout.setVisibility(View.VISIBLE);
                                                btn_chat.setVisibility(View.VISIBLE);
                                            }else{
                                                btn_carpool.setVisibility(View.GONE);
                                                btn_carpool_in_check.setVisibility(View.VISIBLE);
                                                btn_dropout.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }
                            } else if (orderDetailRes.results.state == 1) {//等待抓司機資訊
                                // State 1, waiting for a driver. The owner gets driver list, next
                                // and cancel; every user gets chat. The passenger button appears
                                // only when region is non-zero.
                                scrollViewFlag = true;
                                //if wait driver
                                if(orderDetailRes.results.passenger[0].id.equals(DataManager.getInstance().getSP().getUserID()) && orderDetailRes.results.passenger[0].isAllow){
                                    //底
                                    btn_driver.setVisibility(View.VISIBLE);
                                    btn_next.setVisibility(View.VISIBLE);
                                    //底 司機資訊等按鈕 2
                                    btn_cancel.setVisibility(View.VISIBLE);
                                }
                                //乘客底按鈕
                                btn_chat.setVisibility(View.VISIBLE);
                                // Any state-1 update ends the one-time driver-not-called toast.
                                openFlag = false;//第二次

                                SetupNotify(orderDetailRes.results.goTime);

                                //乘客資訊
                                if(orderDetailRes.results.region != 0){

                                    btn_passenger.setVisibility(View.VISIBLE);

                                }

                                // Refreshes the request badge on every update. startCountDownTimer
                                // ignores the call while a timer already runs, so the updates
                                // every ten seconds do not restart it. A countdownTime of 0 or
                                // less cancels the order at once.
                                doOrderRequestRefresh();
                                startCountDownTimer(orderDetailRes.results.countdownTime);

                            }else if (orderDetailRes.results.state == 2) {//車資訊 搭乘時間!!!!司機GPS等
                                // State 2 splits on the driver id. An empty id still waits, with
                                // the countdown; a non-empty id shows the assigned driver.
                                scrollViewFlag = true;
                                if(orderDetailRes.results.driver.id.equals("")){
                                    //底 等待抓司機資訊
                                    waiting_order.setVisibility(View.GONE);
                                    // The waiting-for-reply panel replaces the waiting-for-order
                                    // panel while no driver is assigned.
                                    waiting_ask.setVisibility(View.VISIBLE);
                                    if(orderDetailRes.results.passenger[0].id.equals(DataManager.getInstance().getSP().getUserID()) && orderDetailRes.results.passenger[0].isAllow){//wait driver
                                        btn_driver.setVisibility(View.VISIBLE);
                                    }
                                    //乘客資訊

                                    if (orderDetailRes.results.region != 0) {
                                        btn_passenger.setVisibility(View.VISIBLE);
                                    }

                                    btn_next.setVisibility(View.VISIBLE);
                                    btn_cancel.setVisibility(View.VISIBLE);
                                    //司機已讀標示
                                    if (orderDetailRes.results.driverViewNumber > 0) {
                                        // Any positive driverViewNumber shows the seen label; zero
                                        // clears it.
                                        driver_Read_txv.setText(getString(R.string.driver_has_seen));
                                    } else {
                                        driver_Read_txv.setText("");
                                    }

                                    // Same refresh and countdown as state 1, which keeps the
                                    // countdown alive across repeated updates.
                                    doOrderRequestRefresh();
                                    startCountDownTimer(orderDetailRes.results.countdownTime);
                                    //底 司機資訊
                                }else{
                                    // With a driver assigned the countdown is no longer needed.
                                    // Setting isCancel keeps onStart from re-fetching for it.
                                    isCancel = true;
                                    stopCountDownTimer();
                                    showDriver(orderDetailRes.results.driver);
                                    //左下
                                    if (orderDetailRes.results.region != 0) {
                                        btn_passenger.setVisibility(View.VISIBLE);
                                    }
                                    // Driver panel plus free call, chat, save and map. The map
                                    // button has its own thirty-minute rule.
                                    has_driver.setVisibility(View.VISIBLE);
                                    //司機底按鈕
                                    btn_freecall.setVisibility(View.VISIBLE);

                                    btn_chat.setVisibility(View.VISIBLE);
                                    btn_save.setVisibility(View.VISIBLE);
                                    //司機GPS api
                                    btn_map.setVisibility(View.VISIBLE);
                                }

                            }else if (orderDetailRes.results.state == 3) {//搭乘結束
                                // State 3 shows the driver and the grade panel. The rating buttons
                                // appear only while isGrade is false.
                                showDriver(orderDetailRes.results.driver);
                                //左下
                                if (orderDetailRes.results.region != 0) {
                                    btn_passenger.setVisibility(View.VISIBLE);
                                }
                                has_driver.setVisibility(View.VISIBLE);
                                //乘客底按鈕
                                has_grade.setVisibility(View.VISIBLE);
                                //評分按鈕
                                if (!orderDetailRes.results.isGrade) {
                                    // The grade button pulses until the user has rated.
                                    setAlphaAnimation(btn_grade);
                                    btn_next.setVisibility(View.VISIBLE);
                                    btn_grade.setVisibility(View.VISIBLE);
                                }

                            }else if (orderDetailRes.results.state == 5) {//司機關閉搭乘結束
                                // State 5 shows the driver without the phone row. INVISIBLE keeps
                                // the row's space, unlike GONE. It also shows the call-again
                                // button.
                                showDriver(orderDetailRes.results.driver);

                                if (orderDetailRes.results.region != 0) {
                                    btn_passenger.setVisibility(View.VISIBLE);
                                }
                                has_driver.setVisibility(View.VISIBLE);
                                has_grade.setVisibility(View.VISIBLE);

                                driver_phone_layout.setVisibility(View.INVISIBLE);
                                btn_next.setVisibility(View.VISIBLE);

                                fl_callAgain.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Posted so the scroll uses top_info_layout's height after the visibility
                    // changes above have gone through layout.
                    scrollView.post(() -> {
                        if (scrollViewFlag) {
                            scrollView.smoothScrollTo(0, top_info_layout.getHeight());
                        } else {
                            scrollView.smoothScrollTo(0, 0);
                        }
                    });
                } else {
                    // Error replies are shown only for this order. This reads results.orderID on
                    // an error reply, so results must be present there too.
                    if (_orderDetailRes.results.orderID.equals(getArguments().getString("orderID"))) {
                        if (_orderDetailRes.errMsgs.length > 0) {
                            Toast.makeText(mActivity, _orderDetailRes.errMsgs[0], Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }  else if (event instanceof PassengerOrderChatroomUnreadRes) {
            // Counts are read off the event before posting; only status 0 changes the badges.
            PassengerOrderChatroomUnreadRes passengerOrderChatroomUnreadRes =  (PassengerOrderChatroomUnreadRes) event;
            if (passengerOrderChatroomUnreadRes.status == 0) {
                mActivity.runOnUiThread(() -> {
                    // Both badges are hidden first. A zero count therefore leaves its badge
                    // hidden, and any non-zero count shows it with the number.
                    tv_groupNumber.setVisibility(View.GONE);
                    tv_guardianNumber.setVisibility(View.GONE);
                    if (passengerOrderChatroomUnreadRes.results.chatUnReadNum != 0) {
                        tv_groupNumber.setVisibility(View.VISIBLE);
                        tv_groupNumber.setText("" + passengerOrderChatroomUnreadRes.results.chatUnReadNum);
                    }
                    if (passengerOrderChatroomUnreadRes.results.guardUnReadNum != 0) {
                        tv_guardianNumber.setVisibility(View.VISIBLE);
                        tv_guardianNumber.setText("" + passengerOrderChatroomUnreadRes.results.guardUnReadNum);
                    }
                });
            }
        } else if (event instanceof NewNotifyMessageRes) {
            // Handles pushed notifications. Only mode 2309 and mode 2318 cause anything here.
            NewNotifyMessageRes newNotifyMessageRes = (NewNotifyMessageRes) event;
            if (newNotifyMessageRes.orderID != null) {
                // Mode 2309 needs this order's id, and a sendTime within 1000 * 60 * 60 =
                // 3,600,000 ms of the device clock. A notice sent over an hour ago is ignored.
                if (newNotifyMessageRes.mode == 2309 && getArguments() != null && getArguments().getString("orderID", "").equals(newNotifyMessageRes.orderID)  && Calendar.getInstance().getTimeInMillis() - newNotifyMessageRes.sendTime < 1000 * 60 * 60) {
                    if (orderDetailRes != null) {
                        // No dialog for a user listed as a non-host passenger, and none before the
                        // first detail response. A user not in the list at all still gets it.
                        for (Passenger passenger : orderDetailRes.results.passenger) {
                            if (passenger.id.equals(DataManager.getInstance().getSP().getUserID()) && !passenger.isHost) {
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                    // The dialog is built on the main thread because it creates and shows views.
                    mActivity.runOnUiThread(() -> showSearchDriverDialog(newNotifyMessageRes));
                }else if (newNotifyMessageRes.mode == 2318 && dialog != null){
                    // Mode 2318 only closes the shared dialog field, whichever dialog it holds at
                    // the time.
                    dialog.cancel();
                }
            }
        } else if (event instanceof OrderRequestRefreshRes){
            // Refresh reply. The badge shows the number of pending requests.
            mActivity.runOnUiThread(() -> {
                OrderRequestRefreshRes orderRequestRefreshRes =  (OrderRequestRefreshRes) event;
                if (orderRequestRefreshRes.status == 0) {
                    FrameLayout notify_messege_layout = (FrameLayout) rootView.findViewById(R.id.notify_messege_layout);
                    TextView unreadmsgnum = (TextView) rootView.findViewById(R.id.unreadmsgnum);
                    notify_messege_layout.setVisibility(View.VISIBLE);
                    // From 1 to 9 requests the badge shows the count; 10 or more show "N"; 0 hides
                    // it. For example, 12 requests give "N".
                    if (orderRequestRefreshRes.results.data.length > 0) {
                        if (orderRequestRefreshRes.results.data.length < 10) {
                            notify_messege_layout.setVisibility(View.VISIBLE);
                            unreadmsgnum.setText("" + orderRequestRefreshRes.results.data.length);
                        } else {
                            notify_messege_layout.setVisibility(View.VISIBLE);
                            unreadmsgnum.setText("N");
                        }
                    }else{
                        notify_messege_layout.setVisibility(View.GONE);
                        unreadmsgnum.setText("" + orderRequestRefreshRes.results.data.length);
                    }
                }else{
                    if (orderRequestRefreshRes.errMsgs.length > 0) {
                        Toast.makeText(mActivity, orderRequestRefreshRes.errMsgs[0], Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else if (event instanceof OrderPostRes) {
            // Repost reply from the call-again button. Success opens a new detail screen for the
            // new order id, carrying the current region.
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderPostRes orderPostRes =  (OrderPostRes) event;
                if(orderPostRes.status == 0){
                    Toast.makeText(mActivity,  getString(R.string.post_success), Toast.LENGTH_SHORT).show();
                    Bundle args = new Bundle();
                    args.putString("orderID", orderPostRes.orderID);
                    args.putInt("region", orderDetailRes.results.region);
                    mActivity.switchTo(new OrderDetailFragment(), args, true);
                }else{
                    if(orderPostRes.errMsgs.length > 0) {
                        DialogManager.getInstance().showMessage(mActivity, orderPostRes.errMsgs[0], false);
                    }
                }
            });
        }
    }

    /**
     * Shows the chosen target with voice and video options. Each option records isVideo and the
     * permissions it needs. It then starts the call at once if they are held, or asks for them and
     * lets onRequestPermissionsResult start it.
     */
    private void callToSomeoneDialog() {
        // A reply without a target shows no dialog at all.
        if (chatroomTargetRes.results.target == null) return;
        final AlertDialog alertDialog = DialogManager.getInstance().createDialog(mActivity);
        View dialogView = View.inflate(mActivity, R.layout.member_dialog, null);
        alertDialog.setContentView(dialogView);
        ConstraintLayout cl_background = dialogView.findViewById(R.id.cl_background);
        ImageView iv_member = dialogView.findViewById(R.id.civ_member);
        TextView tv_name = dialogView.findViewById(R.id.tv_name);
        LinearLayout ll_webPhone = dialogView.findViewById(R.id.ll_webPhone);
        LinearLayout ll_webVideo = dialogView.findViewById(R.id.ll_webVideo);
        ImageView img_cancel = dialogView.findViewById(R.id.img_cancel);

        AsyncImageLoader.loadImage(iv_member, chatroomTargetRes.results.target.photo);
        tv_name.setText(chatroomTargetRes.results.target.name);
        // Tapping the background or the close icon only dismisses the dialog.
        cl_background.setOnClickListener(v -> alertDialog.cancel());
        img_cancel.setOnClickListener(v -> alertDialog.cancel());
        ll_webPhone.setOnClickListener(v -> {
            alertDialog.cancel();
            // Voice needs audio only; isVideo false is what CallingActivity receives.
            permissions = new String[]{Manifest.permission.RECORD_AUDIO};
            isVideo = false;
            if (Method.hasPermissions(mActivity, permissions)) {
                changeToCallingActivity();
            } else {
                requestPermissions(permissions, Reference.Request_PERMISSION);
            }
        });
        ll_webVideo.setOnClickListener(v -> {
            alertDialog.cancel();
            // Video needs both camera and audio, and onRequestPermissionsResult requires every one
            // of them to be granted.
            permissions = new String[]{ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            isVideo = true;
            if (Method.hasPermissions(mActivity, permissions)) {
                changeToCallingActivity();
            } else {
                requestPermissions(permissions, Reference.Request_PERMISSION);
            }
        });
    }

    /**
     * Fills the driver panel from the assigned driver.
     */
    private void showDriver(Driver driver) {

        driver_name.setText(driver.name);
        driver_phone.setText(driver.phoneNumber);
        car_num.setText(driver.licensePlate);
        // "#.#" keeps at most one decimal and drops a trailing zero. For example, 4.67 shows "4.7"
        // and 5.0 shows "5".
        DecimalFormat fmt=new DecimalFormat("#.#");
        driver_grade.setText(fmt.format(driver.gradeAvg));
        driver_photo = (ImageView) rootView.findViewById(R.id.driver_photo);
        car_photo = (ImageView) rootView.findViewById(R.id.car_photo);
        AsyncImageLoader.loadImage(driver_photo, driver.facePhoto);
        AsyncImageLoader.loadImage(car_photo, driver.carPhoto, 1);
        // The car photo is two thirds as tall as the screen width minus 65 px, in integer maths.
        // For example, a width of 1080 gives 1015 * 2 / 3 = 676.
        car_photo.getLayoutParams().height = (getResources().getDisplayMetrics().widthPixels - 65) * 2 /3;
    }

    // 日期- 顯示  ;
    private void showDateTime(long longTime) {
        // Formats the pickup time in the Asia/Taipei zone, then cuts fields by position.
        // Characters 0–4 are the year, 5–7 the month, 8–10 the day and 11–16 "HH:mm", so the
        // pattern must not change length.
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss aa");
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(longTime);
        String year = formatter.format(cal.getTime()).substring(0, 4);
        String month = formatter.format(cal.getTime()).substring(5, 7);
        String dayofmonth = formatter.format(cal.getTime()).substring(8, 10);
        String time = formatter.format(cal.getTime()).substring(11, 16);

        String week = "";
        // The weekday comes from the calendar's DAY_OF_WEEK, 1 for Sunday through 7 for Saturday.
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case 1:
                week = getString(R.string.Sunday);//"星期日";
                break;
            case 2:
                week = getString(R.string.Monday);//"星期一";
                break;
            case 3:
                week = getString(R.string.Tuesday);//"星期二";
                break;
            case 4:
                week = getString(R.string.Wednesday);//"星期三";
                break;
            case 5:
                week = getString(R.string.Thursday);//"星期四";
                break;
            case 6:
                week = getString(R.string.Friday);//"星期五";
                break;
            case 7:
                week = getString(R.string.Saturday);//"星期六";
                break;
        }
        startDate.setText(year+"/"+month+"/"+dayofmonth+"("+week+")");
        // A clock time is shown for finished states 3 and 5 or for a non-immediate order. An
        // immediate order still in progress shows the instant label.
        if (orderDetailRes.results.state == 3 || orderDetailRes.results.state == 5 || orderDetailRes.results.isImmediate == false){
            startTime.setText(time);
        }else{
            startTime.setText(getString(R.string.instant));
        }
    }

    //顯示當中
    private void showInformation(Results orderDetailRes){
        // The parameter is the Results object, not the field of the same name, so every read in
        // this method uses this reply's results.
        viewNumber.setText(getString(R.string.unit_view_count, orderDetailRes.viewNumber));
        ViewNumber2.setText(getString(R.string.unit_view_count, orderDetailRes.viewNumber));
        driverViewNumber.setText(getString(R.string.unit_notice_carry_people, orderDetailRes.driverViewNumber, orderDetailRes.unResponseTotal));
        // Addresses follow the language rule: "zh" uses the plain address, and other languages use
        // address_En when it is non-empty.
        if (language.contains("zh")) {
            //顯示起迄點
            local_textView_start.setText(orderDetailRes.route.start.address);
            // An empty end address shows the placeholder label. The end click handler compares
            // against that label to know there is no point to show.
            local_textView_end.setText(orderDetailRes.route.end.address.equals("")? getString(R.string.info_after_get_on) : orderDetailRes.route.end.address);

        }else{
            if (orderDetailRes.route.start.address_En != null && orderDetailRes.route.start.address_En.length()>0) {
                local_textView_start.setText(orderDetailRes.route.start.address_En);
            } else {
                local_textView_start.setText(orderDetailRes.route.start.address);
            }

            if (orderDetailRes.route.end.address.equals("")) {
               local_textView_end.setText(getString(R.string.info_after_get_on));
            } else {
                if (orderDetailRes.route.end.address_En != null && orderDetailRes.route.end.address_En.length()>0) {

                    local_textView_end.setText(orderDetailRes.route.end.address_En);
                } else {
                    local_textView_end.setText(orderDetailRes.route.end.address);
                }

            }
        }

        // The listeners are attached again on every update and close over this update's results,
        // so a tap always maps the latest route.
        local_textView_start.setOnClickListener(v -> {
            // Without location permission the tap does nothing further.
            if (!Method.hasLocationPermission(mActivity, v)) return;

            if (language.contains("zh")) {
                showStartOrEndPointMap(orderDetailRes.route.start.address, orderDetailRes.route.start.lat, orderDetailRes.route.start.lng);
            } else {
                if (orderDetailRes.route.start.address_En != null && orderDetailRes.route.start.address_En.length()>0) {
                    showStartOrEndPointMap(orderDetailRes.route.start.address_En, orderDetailRes.route.start.lat, orderDetailRes.route.start.lng);
                } else {
                    showStartOrEndPointMap(orderDetailRes.route.start.address, orderDetailRes.route.start.lat, orderDetailRes.route.start.lng);
                }
            }
        });

        local_textView_end.setOnClickListener(v -> {
            if (!Method.hasLocationPermission(mActivity, v)) return;

            // A placeholder end shows a toast instead of opening the map.
            if (!local_textView_end.getText().toString().equals(getString(R.string.info_after_get_on))) {
                if (language.contains("zh")) {
                    showStartOrEndPointMap(orderDetailRes.route.end.address, orderDetailRes.route.end.lat, orderDetailRes.route.end.lng);
                } else {
                    if (orderDetailRes.route.end.address_En != null && orderDetailRes.route.end.address_En.length()>0) {
                        showStartOrEndPointMap(orderDetailRes.route.end.address_En, orderDetailRes.route.end.lat, orderDetailRes.route.end.lng);
                    } else {
                        showStartOrEndPointMap(orderDetailRes.route.end.address, orderDetailRes.route.end.lat, orderDetailRes.route.end.lng);
                    }
                }
            } else {
                Toast.makeText(mActivity, getString(R.string.no_place_display), Toast.LENGTH_SHORT).show();
            }
        });

        // num is the total seats booked by all passengers. For example, passengers with 1 and 2
        // seats give 3.
        int num = 0;
        for (int i = 0; i < orderDetailRes.passenger.length; i ++){
            num += orderDetailRes.passenger[i].seatNum;
        }
        // A negative price shows the meter fee with the booked count. A zero price shows "not
        // quoted": a shared order shows its free seats, and a private one shows free plus booked
        // seats. A positive price shows the rounded-up midpoint of the two limits, for example
        // limits 300 and 200 give 250.
        if(orderDetailRes.price<0) {
            fee.setText(getString(R.string.jump_meter_fee));
            top_text.setText(getString(R.string.passengers_count));
            seatNum.setText(getString(R.string.unit_person, num));
        }else if(orderDetailRes.price == 0){
            if(orderDetailRes.isShare){
                fee.setText(getString(R.string.not_quote));
                top_text.setText(getString(R.string.still_vacancy));
                seatNum.setText(getString(R.string.unit_person, orderDetailRes.seatNum));
            }else{
                fee.setText(getString(R.string.not_quote));
                top_text.setText(getString(R.string.passengers_count));
                seatNum.setText(getString(R.string.unit_person, orderDetailRes.seatNum + num));
            }
        }else{
            double total = Math.ceil((orderDetailRes.priceLimit_Upper + orderDetailRes.priceLimit_Lower)/2 );
            fee.setText(getString(R.string.unit_dollars, String.valueOf((int)total)));
            top_text.setText(getString(R.string.passengers_count));
            seatNum.setText(getString(R.string.unit_person, num));
        }

        // The phone row is hidden by default and shown only in state 2. State 3 hides the seat
        // count.
        phone_layout.setVisibility(View.GONE);
        if(orderDetailRes.state == 2){
            phone_layout.setVisibility(View.VISIBLE);
        } else if (orderDetailRes.state == 3) {
            top_text.setVisibility(View.GONE);
            seatNum.setVisibility(View.GONE);
        }

        // A shared order is labelled public, and a private order with price 0 is friends only. Any
        // other case leaves the label as it was.
        if(orderDetailRes.isShare){
            privacy_public.setText(getString(R.string._public));
        }else if(orderDetailRes.price == 0){
            privacy_public.setText(getString(R.string.friend_only));
        }

        // A blank remark hides the whole remark block; the same rule holds for the customized
        // remark below.
        if(orderDetailRes.remark.equals("")) {
            remark_layout.setVisibility(View.GONE);
        }else {
            remark_layout.setVisibility(View.VISIBLE);
            remark_text.setText(orderDetailRes.remark);
        }

        if(orderDetailRes.customizedRemarkContent.equals("")) {
            customized_remark_layout.setVisibility(View.GONE);
        }else {
            customized_remark_layout.setVisibility(View.VISIBLE);
            customized_remark_text.setText(orderDetailRes.customizedRemarkContent);
        }

        // Animates the remark height from its current value toward the target.
        readMore.setOnClickListener(v -> {
            remark_text.clearAnimation();
            // content_H is the height at tap time, and trimmedHeight is the signed change to
            // apply.
            final int content_H = remark_text.getHeight();
            final int trimmedHeight;
            if(isExpand) {
                // Opening aims at lineHeight × lineCount. For example, line height 40, 10 lines
                // and current height 160 give +240, animating from 160 to 400.
                trimmedHeight = remark_text.getLineHeight() * remark_text.getLineCount() - content_H;
                readMore.setText(getString(R.string.fold));
            }else{
                // Folding aims at four lines. From 400 with line height 40 the change is 160 − 400
                // = −240.
                trimmedHeight = remark_text.getLineHeight() * 4 - content_H;
                readMore.setText(getString(R.string.continue_reading));
            }

            // Flipped before the animation starts, so the next tap goes the other way.
            isExpand = !isExpand;
            // Animates the remark text height towards the expanded or folded size
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // interpolatedTime runs from 0 to 1, taking the height from content_H to
                    // content_H + trimmedHeight.
                    remark_text.setHeight(content_H + (int)(trimmedHeight * interpolatedTime));
                }
            };
            // The fold or unfold takes 350 ms.
            animation.setDuration(350);
            remark_text.startAnimation(animation);

        });

        //上車時間
        showDateTime(orderDetailRes.goTime);

        // The host block always shows passenger[0].
        host_name.setText(orderDetailRes.passenger[0].name);
        DecimalFormat fmt_1 = new DecimalFormat("#.#");
        host_grade.setText(fmt_1.format(orderDetailRes.passenger[0].grade));
        // A grade of exactly 0.0 shows the no-review label in place of "0".
        if(orderDetailRes.passenger[0].grade == 0.0){
            host_grade.setText(getString(R.string.no_review));
        }
        hosts_seat.setText(getString(R.string.num_seat_baggage, orderDetailRes.passenger[0].seatNum, orderDetailRes.passenger[0].luggage));
        // String.valueOf turns a null phone into "null", which the next line replaces with the
        // "no" label.
        host_phone.setText(String.valueOf(orderDetailRes.passenger[0].phone));
        if(orderDetailRes.passenger[0].phone == null) host_phone.setText(getString(R.string.no));
        AsyncImageLoader.loadImage(facebook_photo, orderDetailRes.passenger[0].facePhoto);

        // Counts booked seats again for the carpool total, in the same way as num above.
        int num2 = 0;
        for (int i = 0; i < orderDetailRes.passenger.length; i ++){
            num2 += orderDetailRes.passenger[i].seatNum;
        }
        carpoolNum.setText(String.valueOf(num2));

        // Luggage is summed over passenger_list. That list was refilled from the same passenger
        // array just before this call.
        int total_luggage = 0;
        for (int i = 0; i < passenger_list.size(); i ++){
            total_luggage += passenger_list.get(i).luggage;
        }
        allbaggage.setText(String.valueOf(total_luggage));
    }

    public void onPause() {
        super.onPause();
        // A pause ends the one-time toast and clears the notification target set in onResume.
        openFlag = false;
        DataManager.getInstance().setNotifyID("");
    }

    public void onStop() {
        super.onStop();
        // Stops the timer but leaves isCancel unchanged. If a countdown was running, onStart then
        // re-fetches details and the reply restarts it.
        stopCountDownTimer();
        openFlag = false;
    }

    public void onDestroy() {
        super.onDestroy();
        // Releases the drawables under the root view when the fragment is destroyed.
        if (rootView != null) unbindDrawables(rootView.findViewById(R.id.root));
    }
    /**
     * Opens the address picker with request code 105. point_mode tells setMap which address the
     * result belongs to.
     */
    private void showMapView(String point_mode,String address){
        Intent intent = new Intent(mActivity, GetAddressMapActivity.class);
        Bundle postViewAddress = new Bundle();
        postViewAddress.putString("point_mode", point_mode);
        postViewAddress.putBoolean("Oversea", true);
        if(!address.equals("")) {
            postViewAddress.putString("address", address);
        }else {
            postViewAddress.putString("address", "");
        }
        intent.putExtras(postViewAddress);
        mActivity.startActivityForResult(intent, 105);

    }

    /**
     * Takes the picker's result bundle. "settingViewStartMap" updates the start address and
     * coordinates, "settingViewEndMap" the end. Any other mode changes nothing.
     */
    public void setMap(Bundle args){
        if(args.getString("point_mode").equals("settingViewStartMap")) {
            postViewStartAddr.setText(args.getString("address"));
            start_lat = args.getDouble("lat");
            start_lon = args.getDouble("lon");
        }else if(args.getString("point_mode").equals("settingViewEndMap")){
            postViewEndAddr.setText(args.getString("address"));
            end_lat = args.getDouble("lat");
            end_lon = args.getDouble("lon");
        }

    }

    /**
     * Opens a map of one point with request code 99 and an empty mode.
     */
    private void showStartOrEndPointMap(String address, double lat, double lng) {
        Intent intent = new Intent(mActivity, DetailMapActivity.class);
        Bundle postViewAddress = new Bundle();
        postViewAddress.putString("mode", "");
        postViewAddress.putString("address", address);
        postViewAddress.putDouble("lat", lat);
        postViewAddress.putDouble("lng", lng);
        intent.putExtras(postViewAddress);
        mActivity.startActivityForResult(intent, 99);
    }

    /**
     * Every handler reads orderDetailRes when it is clicked, not when it is attached, so handlers
     * always see the latest reply.
     */
    private void setListen(){

        // Checks run in order: logged in, not expired, phone verified, then a shared order with
        // free seats. Only the last case opens the join dialog.
        btn_carpool.setOnClickListener(v -> {
            if(orderDetailRes != null && orderDetailRes.results != null) {
                if (!DataManager.getInstance().getSP().getIsLogin()) {
                    onClickLogin();
                } else if (orderDetailRes != null && Calendar.getInstance().getTimeInMillis() > (orderDetailRes.results.goTime) && orderDetailRes.results.goTime != 0) {
                    // An order counts as expired once goTime has passed. A goTime of 0 is never
                    // treated as expired.
                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.order_has_expired), false);
                }else if(!DataManager.getInstance().getSP().getPhoneVerify()){
                    // The dialog's button is relabelled to lead to phone verification with the
                    // user's current phone and verify flag.
                    TextView btnOK = DialogManager.getInstance().showMessage(mActivity, getString(R.string.phone_verify_let_driver_find_msg), false);
                    btnOK.setText(getString(R.string.go_to_settings));
                    btnOK.setOnClickListener(view -> {
                        Bundle args = new Bundle();
                        args.putString("phone", DataManager.getInstance().getSP().getUserPhone());
                        args.putBoolean("isVerify", DataManager.getInstance().getSP().getPhoneVerify());
                        mActivity.switchTo(new PhoneCheckFragment(), args);
                        DialogManager.getInstance().cancelDialog();
                    });
                }else{
                    // Joining needs a shared order with results.seatNum above 0; otherwise the
                    // not-shared message shows.
                    if(orderDetailRes.results.isShare && orderDetailRes.results.seatNum != 0){
                        showPassengerJoinDialog();
                    }else{
                        DialogManager.getInstance().showMessage(mActivity, getString(R.string.room_not_share), Boolean.valueOf(false));
                    }
                }
            }
        });

        // Both the in-check button and the dropout button ask before leaving the order.
        btn_carpool_in_check.setOnClickListener(v -> {
            showCarpoolDropoutDialog();
        });

        btn_dropout.setOnClickListener(v -> {
            showCarpoolDropoutDialog();
        });

        btn_edit.setOnClickListener(v -> {
            if(orderDetailRes != null && orderDetailRes.results != null) {
                // An expired order with other passengers cannot be edited, so a delete is offered
                // instead. Otherwise the whole reply is put into the arguments for
                // OrderPostFragment.
                if(orderDetailRes.results.passenger.length > 1 && (Calendar.getInstance().getTimeInMillis() > (orderDetailRes.results.goTime)) && orderDetailRes.results.goTime != 0) {
                    TextView btnOK = DialogManager.getInstance().showMessage(mActivity, getString(R.string.order_has_expired_delete_msg), true);
                    btnOK.setText(getString(R.string.delete));
                    btnOK.setOnClickListener(view -> {
                        doOrderCloseReq();
                        DialogManager.getInstance().cancelDialog();
                    });
                }else{
                    getArguments().putSerializable("orderDetail", orderDetailRes);
                    mActivity.switchTo(new OrderPostFragment(), getArguments());
                }
            }
        });
        // Asks before closing the order.
        btn_delete.setOnClickListener(v -> {
            showCancelDialog();
        });
        btn_invite.setOnClickListener(v -> {
            if(orderDetailRes != null && orderDetailRes.results != null) {
                // An expired order offers delete to passenger[0] and shows only a message to
                // anyone else.
                if (Calendar.getInstance().getTimeInMillis() > (orderDetailRes.results.goTime) && orderDetailRes.results.goTime != 0) {
                    if (orderDetailRes.results.passenger[0].id.equals(DataManager.getInstance().getSP().getUserID())) {
                        TextView btnOK = DialogManager.getInstance().showMessage(mActivity, getString(R.string.order_has_expired_delete_msg), true);
                        btnOK.setText(getString(R.string.delete));
                        btnOK.setOnClickListener(view -> {
                            doOrderCloseReq();
                            DialogManager.getInstance().cancelDialog();
                        });
                    } else {
                        DialogManager.getInstance().showMessage(mActivity, getString(R.string.order_has_expired), false);
                    }
                }  else if (!orderDetailRes.results.isShare) {
                    // Inviting needs a shared order and at least one free seat.
                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.not_agree_share_msg), false);
                } else if (orderDetailRes.results.seatNum == 0) {
                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.insufficient_remaining_space_msg), false);
                } else {
                    // roomType 1 and the order id tell InviteOneFriendFragment which room the
                    // invite is for.
                    Bundle args = new Bundle();
                    args.putInt("roomType", 1);
                    args.putString("ID", getArguments().getString("orderID"));
                    switchToInviteFriendViewFragment(args);
                }
            }
        });

        btn_call.setOnClickListener(v -> {
            if(orderDetailRes != null && orderDetailRes.results != null) {
                // An expired order offers delete in place of calling a driver.
                if (Calendar.getInstance().getTimeInMillis() > (orderDetailRes.results.goTime) && orderDetailRes.results.goTime != 0) {
                    TextView btnOK = DialogManager.getInstance().showMessage(mActivity, getString(R.string.order_has_expired_delete_msg), true);
                    btnOK.setText(getString(R.string.delete));
                    btnOK.setOnClickListener(view -> {
                        doOrderCloseReq();
                        DialogManager.getInstance().cancelDialog();
                    });
                } else {
                    boolean check = false;
                    // Starts at index 1, so passenger[0] is never checked. Any other passenger
                    // still pending blocks the call until they are reviewed.
                    for (int i = 1; i < orderDetailRes.results.passenger.length; i++) {
                        if (!orderDetailRes.results.passenger[i].isAllow) check = true;
                    }
                    if (check) {
                        DialogManager.getInstance().showMessage(mActivity, getString(R.string.still_unreview_passenger_msg), false);
                    } else {
                        showSubmitDialog();
                    }
                }
            }
        });

        // Opens the driver list with notification, except when the order's mode is 1 or 3.
        btn_driver.setOnClickListener(v -> {
            if(orderDetailRes != null && orderDetailRes.results != null){
                if(orderDetailRes.results.mode != 1 && orderDetailRes.results.mode != 3) {
                    getArguments().putBoolean("giveDriverNotify", true);
                    getArguments().putInt("region", orderDetailRes.results.region);
                    getArguments().putBoolean("callDriver", true);
                    mActivity.switchTo(new OrderCallDriverListFragment(), getArguments());
                }
            }
        });

        has_grade.setOnClickListener(v -> {
            if(orderDetailRes != null && orderDetailRes.results != null) {
                // Before rating, a reminder dialog leads to the rating screen. After rating, it
                // goes there directly.
                if (!orderDetailRes.results.isGrade) {
                    showNotGradeDialog();
                } else {
                    switchToOrderRatingIGaveFragment(getArguments());
                }
            }
        });

        btn_grade.setOnClickListener(v -> {
            if(orderDetailRes != null && orderDetailRes.results != null) {
                changeToGiveDriverGradeFragment();
            }
        });

        host_phone.setOnClickListener(v -> {
            if(orderDetailRes != null && orderDetailRes.results != null) {
                // Dials only when passenger[0] has a phone. ACTION_DIAL opens the dialer without
                // placing the call.
                if (orderDetailRes.results.passenger[0].phone != null) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:"+ orderDetailRes.results.passenger[0].phone));
                    mActivity.startActivity(intent);
                }
            }
        });


        driver_phone.setOnClickListener(v -> {
            if(orderDetailRes != null && orderDetailRes.results != null) {
                if (orderDetailRes.results.driver.phoneNumber != null) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:"+ orderDetailRes.results.driver.phoneNumber));
                    mActivity.startActivity(intent);
                }
            }
        });

        // Opens passenger[0]'s profile only if the current user is listed and allowed. break stops
        // after the first match.
        host_name.setOnClickListener(v -> {
            if(orderDetailRes != null && orderDetailRes.results != null) {
                for (int i = 0; i < orderDetailRes.results.passenger.length; i++) {
                    if (orderDetailRes.results.passenger[i].id.equals(DataManager.getInstance().getSP().getUserID())) {
                        if (orderDetailRes.results.passenger[i].isAllow) {
                            showPersonalInfoPage(orderDetailRes.results.passenger[0].id);
                            break;
                        }
                    }
                }
            }
        });

        facebook_photo.setOnClickListener(v -> {
            if(orderDetailRes != null && orderDetailRes.results != null) {
                for (int i = 0; i < orderDetailRes.results.passenger.length; i++) {
                    if (orderDetailRes.results.passenger[i].id.equals(DataManager.getInstance().getSP().getUserID())) {
                        if (orderDetailRes.results.passenger[i].isAllow) {
                            showPersonalInfoPage(orderDetailRes.results.passenger[0].id);
                            break;
                        }
                    }
                }
            }
        });

        // Photo and name both open the driver profile with the region from the arguments; call 0
        // is passed as it stands.
        driver_photo.setOnClickListener(v -> {
            if(orderDetailRes != null && orderDetailRes.results != null) {
                Bundle args = new Bundle();
                args.putString("orderID", getArguments().getString("orderID"));
                args.putString("driverID", orderDetailRes.results.driver.id);
                args.putInt("region", getArguments().getInt("region"));
                args.putInt("call", 0);
                mActivity.switchTo(new DriverProfileFragment(), args);
            }
        });

        driver_name.setOnClickListener(v -> {
            if(orderDetailRes != null && orderDetailRes.results != null) {
                Bundle args = new Bundle();
                args.putString("orderID", getArguments().getString("orderID"));
                args.putString("driverID", orderDetailRes.results.driver.id);
                args.putInt("region", getArguments().getInt("region"));
                args.putInt("call", 0);
                mActivity.switchTo(new DriverProfileFragment(), args);
            }
        });
        btn_freecall.setOnClickListener(view -> {
            showMemberList();
        });
        // Passes this fragment's own arguments to the order chat, so keys added there also change
        // this bundle.
        btn_chat.setOnClickListener(view -> {
            switchToChatRoomOrderFragment(getArguments());
        });

        // Finds the current user's guardian room id. Without one nothing opens.
        btn_save.setOnClickListener(view -> {
            int unReadNum = 0;
            String roomID = "";
            for(int i = 0; i < orderDetailRes.results.passenger.length; i ++){
                if (orderDetailRes.results.passenger[i].id.equals(DataManager.getInstance().getSP().getUserID())) {
                    roomID = orderDetailRes.results.passenger[i].chatRoom.roomID;
                }
            }
            if (!roomID.equals("")){
                getArguments().putString("chatRoomID", roomID);
                // The unread count comes from the guardian badge when it is visible and is 0
                // otherwise.
                getArguments().putInt("unreadNum", tv_guardianNumber.getVisibility() == View.VISIBLE ? Integer.parseInt(tv_guardianNumber.getText().toString()) : unReadNum);
                switchToChatRoomSaveFragment(getArguments());
            }
        });

        btn_map.setOnClickListener(v -> {
            // The live map opens only when goTime is less than 1000*60*30 = 1,800,000 ms away,
            // which includes times already past. For example, a pickup 45 minutes away shows a
            // message instead.
            if (orderDetailRes.results.goTime - Calendar.getInstance().getTimeInMillis() < 1000*60*30) {
                // Without the network location provider the user is asked to turn location on.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    for (int i = 0; i < orderDetailRes.results.passenger.length; i++) {
                        if (orderDetailRes.results.passenger[i].id.equals(DataManager.getInstance().getSP().getUserID())) {
                            // Marks a restart as needing a refresh, so onStart fetches details
                            // when the user returns from the map.
                            isCancel = false;
                            Bundle args = new Bundle();
                            args.putString("orderID", getArguments().getString("orderID"));
                            args.putString("driverID", orderDetailRes.results.driver.id);
                            args.putDouble("start_lat", orderDetailRes.results.passenger[i].start.lat);
                            args.putDouble("start_lng", orderDetailRes.results.passenger[i].start.lng);
                            args.putDouble("end_lat", orderDetailRes.results.passenger[i].end.lat);
                            args.putDouble("end_lng", orderDetailRes.results.passenger[i].end.lng);
                            // The map gets the current user's own route and goTime, not
                            // passenger[0]'s.
                            args.putLong("goTime", orderDetailRes.results.passenger[i].goTime);
                            args.putBoolean("isInstant", orderDetailRes.results.isImmediate);
                            changeToMapFragment(args);
                            break;
                        }
                    }
                }else{
                    DialogManager.getInstance().askLocation(mActivity);
                }
            }else {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.open_inquiry_before_start_msg), false);
            }
        });
        // In state 2 a tap on the car photo acts like the map button, with the same rules.
        car_photo.setOnClickListener(v -> {
            if(orderDetailRes.results.state == 2){
                btn_map.performClick();
            }
        });
        btn_cancel.setOnClickListener(v -> {
            // A cancel is offered in state 1, or in state 2 with mode 1, 3 or 7, and only while no
            // driver id is set.
            if ((orderDetailRes.results.state == 1 || (orderDetailRes.results.state ==2 && orderDetailRes.results.mode == 1) || (orderDetailRes.results.state ==2 && orderDetailRes.results.mode == 3)||(orderDetailRes.results.state ==2 && orderDetailRes.results.mode == 7))&& orderDetailRes.results.driver.id.equals("")){
                AlertDialog alertDialog=new AlertDialog.Builder(mActivity).create();
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                alertDialog.show();
                View dialogview= View.inflate(mActivity, R.layout.dialog_message,null);
                alertDialog.setContentView(dialogview);

                TextView tv_message = dialogview.findViewById(R.id.tv_message);
                TextView tv_ok = dialogview.findViewById(R.id.tv_ok);
                TextView tv_cancel = dialogview.findViewById(R.id.tv_cancel);
                ImageView img_cancel = dialogview.findViewById(R.id.img_cancel);
                img_cancel.setOnClickListener(v2 -> alertDialog.cancel());

                // Cancel and stay on this screen, as in leaveDialog.
                tv_ok.setOnClickListener(v1 -> {
                    alertDialog.cancel();
                    cancelToList = false;
                    doOrderCancel();
                });
                // Cancel, then go to the driver list once the reply succeeds.
                tv_cancel.setOnClickListener(v12 -> {
                    alertDialog.cancel();
                    cancelToList = true;
                    doOrderCancel();
                });

                // As in leaveDialog, only the second label depends on the state; the message
                // differs from that dialog's.
                if(orderDetailRes.results.state == 1) {
                    tv_message.setText(getString(R.string.cancel_call_car_msg));
                    tv_ok.setText(getString(R.string.call_taxi_cancel));
                    tv_cancel.setText(getString(R.string.driver_nearby));
                }else {
                    tv_message.setText(getString(R.string.cancel_call_car_msg));
                    tv_ok.setText(getString(R.string.call_taxi_cancel));
                    tv_cancel.setText(getString(R.string.change_driver));
                }
            }
        });

        // Posts a fresh order from this one, due twenty minutes from now.
        fl_callAgain.setOnClickListener(view -> {
            if(orderDetailRes != null) {
                Calendar c = Calendar.getInstance();
                c.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Taipei"));
                // Setting the zone does not change getTimeInMillis, so the new goTime is simply
                // the current instant plus 20 minutes.
                c.add(Calendar.MINUTE, 20);
                doOrderPost(c.getTimeInMillis());
            }
        });

        favorite.setOnClickListener( v -> {
            // The visible icon shows the current state. The handler switches it at once and sends
            // add (1) or remove (-1) without waiting for the reply.
            if (favorite_driver.getVisibility() == View.VISIBLE) {
                nfavorite_driver.setVisibility(View.VISIBLE);
                favorite_driver.setVisibility(View.GONE);
                favorite_text.setText(getString(R.string.join_address_already));
                doOrderFavorite(1);
            } else {
                favorite_driver.setVisibility(View.VISIBLE);
                nfavorite_driver.setVisibility(View.GONE);
                favorite_text.setText(getString(R.string.save_address));
                doOrderFavorite(-1);
            }
        });
    }

    /**
     * Builds the call list: the driver always comes first, followed by every passenger except the
     * current user.
     */
    private void showMemberList() {
        ArrayList<Result_client> result_clientList = new ArrayList<>();
        Result_client resultClient = new Result_client();
        resultClient.userID =  orderDetailRes.results.driver.id;
        resultClient.userName =  orderDetailRes.results.driver.name;
        resultClient.userPhoto = orderDetailRes.results.driver.facePhoto;
        result_clientList.add(resultClient);

        for (Passenger passenger : orderDetailRes.results.passenger) {
            if (!passenger.id.equals(DataManager.getInstance().getSP().getUserID())) {
                resultClient = new Result_client();
                resultClient.userID =  passenger.id;
                resultClient.userName = passenger.name;
                resultClient.userPhoto = passenger.facePhoto;
                result_clientList.add(resultClient);
            }
        }

        final AlertDialog alertDialog = DialogManager.getInstance().createDialog(mActivity);
        View dialogView = View.inflate(mActivity, R.layout.chatroom_member_list_dialog, null);
        alertDialog.setContentView(dialogView);
        ListView lv_member = dialogView.findViewById(R.id.lv_member);
        ListMessageFriendAdapter adapter = new ListMessageFriendAdapter(mActivity, result_clientList, 0);
        lv_member.setAdapter(adapter);
        lv_member.setOnItemClickListener((adapterView, view, i, l) -> {
            alertDialog.cancel();
            // Position 0 is always the driver entry and is requested with type 5; every passenger
            // uses type 1. The reply opens callToSomeoneDialog.
            if (i == 0) {
                doChatroomTarget(result_clientList.get(i).userID, 5);
            } else {
                doChatroomTarget(result_clientList.get(i).userID, 1);
            }
        });
    }

    /**
     * The target reply arrives in update() as ChatroomTargetRes.
     */
    private void doChatroomTarget(String targetId, int type) {
        ChatroomTargetReq chatroomTargetReq = new ChatroomTargetReq();
        chatroomTargetReq.targetID = targetId;
        chatroomTargetReq.type = type;
        DataManager.getInstance().updateChatroomTargetData(chatroomTargetReq);
    }

    /**
     * Copies route, region, price limits and remarks from the current order. It fixes the rest:
     * private, one seat, no luggage, no carpool and not immediate. The reply is handled by the
     * OrderPostRes branch.
     */
    private void doOrderPost(long goTime) {
        OrderPostReq orderPostReq = new OrderPostReq();
        orderPostReq.goTime = goTime;
        orderPostReq.regionTag = orderDetailRes.results.regionTag;
        orderPostReq.region = orderDetailRes.results.region;
        orderPostReq.priceLimit_Upper = orderDetailRes.results.priceLimit_Upper;
        orderPostReq.priceLimit_Lower = orderDetailRes.results.priceLimit_Lower;
        orderPostReq.isShare = false;
        orderPostReq.requireSeat = 1;
        orderPostReq.luggage = 0;
        orderPostReq.carpoolSeat = 0;
        orderPostReq.carpoolLuggage = 0;

        orderPostReq.startAddress = new com.RenreTia.Ride.DataType.OrderPost.Address();
        orderPostReq.startAddress.address = orderDetailRes.results.route.start.address;
        // address_En is copied only when non-empty; otherwise it is left unset.
        if (orderDetailRes.results.route.start.address_En != null && orderDetailRes.results.route.start.address_En.length() > 0) orderPostReq.startAddress.address_En = orderDetailRes.results.route.start.address_En;
        orderPostReq.startAddress.latlng = new double[2];
        orderPostReq.startAddress.latlng[0] = orderDetailRes.results.route.start.lat;
        orderPostReq.startAddress.latlng[1] = orderDetailRes.results.route.start.lng;
        orderPostReq.endAddress = new com.RenreTia.Ride.DataType.OrderPost.Address();
        orderPostReq.endAddress.latlng = new double[2];
        // An empty end address is sent as blank strings with coordinates 0,0.
        if (!orderDetailRes.results.route.end.address.equals("")) {
            orderPostReq.endAddress.address = orderDetailRes.results.route.end.address;
            if (orderDetailRes.results.route.end.address_En != null && orderDetailRes.results.route.end.address_En.length() > 0) orderPostReq.endAddress.address_En = orderDetailRes.results.route.end.address_En;
            orderPostReq.endAddress.latlng[0] = orderDetailRes.results.route.end.lat;
            orderPostReq.endAddress.latlng[1] = orderDetailRes.results.route.end.lng;
        } else {
            orderPostReq.endAddress.address = "";
            orderPostReq.endAddress.address_En = "";
            orderPostReq.endAddress.latlng[0] = 0.0;
            orderPostReq.endAddress.latlng[1] = 0.0;
        }
        orderPostReq.remark = orderDetailRes.results.remark;
        orderPostReq.startRemark = orderDetailRes.results.startRemark;
        orderPostReq.customizedRemark = orderDetailRes.results.customizedRemark;
        orderPostReq.refHistory = "";
        // Every extraInfo array is sent with a single empty entry.
        orderPostReq.extraInfo = new ExtraInfo();
        orderPostReq.extraInfo.title = new String[1];
        orderPostReq.extraInfo.title[0] = "";
        orderPostReq.extraInfo.date = new long[1];
        orderPostReq.extraInfo.date[0] = 0;
        orderPostReq.extraInfo.link = new String[1];
        orderPostReq.extraInfo.link[0] = "";
        orderPostReq.extraInfo.img = new String[1];
        orderPostReq.extraInfo.img[0] = "";
        orderPostReq.extraInfo.setting = new String[1];
        orderPostReq.extraInfo.setting[0] = "";

        orderPostReq.isImmediate = false;
        // Loading is shown before the request, and the OrderPostRes branch cancels it.
        DialogManager.getInstance().showLoading(mActivity);
        DataManager.getInstance().updateOrderPostData(orderPostReq);
    }


    /**
     * Requires chatroomTargetRes with a target. callToSomeoneDialog returns early without one, so
     * neither option can reach here.
     */
    private void changeToCallingActivity() {
        Bundle args = new Bundle();
        // This side starts the call, so isHost is always true.
        args.putBoolean("isHost", true);
        args.putBoolean("isVideo", isVideo);
        args.putString("roomID", chatroomTargetRes.results.roomID);
        args.putString("targetID", chatroomTargetRes.results.target.userID);
        args.putString("photo", chatroomTargetRes.results.target.photo);
        args.putString("name", chatroomTargetRes.results.target.name);
        mActivity.startActivity(new Intent(mActivity, CallingActivity.class).putExtras(args));
    }

    /**
     * The tag and back-stack name are both "chatRoom" plus the room id.
     */
    private void switchToChatRoomSaveFragment(Bundle args) {
        final ChatRoomSaveFragment mFragment = new ChatRoomSaveFragment();
        mFragment.setArguments(args);
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        fragmentTransaction.replace(R.id.simple_fragment, mFragment, "chatRoom" + args.getString("chatRoomID"));
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack("chatRoom" + args.getString("chatRoomID"));
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Opens the live map as its own activity with the route and time given in args.
     */
    private void changeToMapFragment(Bundle args) {
        Intent intent = new Intent(mActivity, MapModeActivity.class);
        intent.putExtras(args);
        mActivity.startActivity(intent);
    }

    /**
     * Opens the order chat, or goes back if it is already on the stack.
     */
    private void switchToChatRoomOrderFragment(Bundle args) {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        // If a fragment tagged "chatRoom" plus the order id already exists, the top entry is
        // popped instead of stacking a second copy.
        if (fragmentManager.findFragmentByTag("chatRoom" + args.getString("orderID")) != null) {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        } else {
            // The unread count comes from the group badge when it is visible and is 0 otherwise.
            args.putInt("unreadNum", tv_groupNumber.getVisibility() == View.VISIBLE ? Integer.parseInt(tv_groupNumber.getText().toString()) : 0);
            final ChatRoomOrderFragment mFragment = new ChatRoomOrderFragment();
            mFragment.setArguments(args);
            FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
            fragmentTransaction.replace(R.id.simple_fragment, mFragment, "chatRoom" + args.getString("orderID"));
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.addToBackStack("chatRoom" + args.getString("orderID"));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Opens the driver rating screen with the driver and all passengers. Passengers are flattened
     * into numbered keys: PassengerLength 2 gives PassengerID0 and PassengerID1, with matching
     * name and photo keys.
     */
    private void changeToGiveDriverGradeFragment() {
        Bundle args = new Bundle();
        args.putString("mode", "Order");
        args.putString("RoomID", orderDetailRes.results.orderID);
        args.putString("DriverID", orderDetailRes.results.driver.id);
        args.putString("DriverName", orderDetailRes.results.driver.name);
        args.putString("DriverPhoto", orderDetailRes.results.driver.facePhoto);
        args.putInt("PassengerLength", orderDetailRes.results.passenger.length);
        for (int i = 0; i < orderDetailRes.results.passenger.length; i++) {
            args.putString("PassengerID" + i, orderDetailRes.results.passenger[i].id);
            args.putString("PassengerName" + i, orderDetailRes.results.passenger[i].name);
            args.putString("PassengerPhoto" + i, orderDetailRes.results.passenger[i].facePhoto);
        }

        final GiveDriverGradeFragment mFragment = new GiveDriverGradeFragment();
        mFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        fragmentTransaction.replace(R.id.simple_fragment, mFragment, args.getString("RoomID"));
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack("GiveDriverGradeFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Opens the invite screen, tagged with the order id.
     */
    private void switchToInviteFriendViewFragment(Bundle args) {
        final InviteOneFriendFragment mFragment = new InviteOneFriendFragment();
        mFragment.setArguments(args);
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        fragmentTransaction.replace(R.id.simple_fragment, mFragment, args.getString("ID"));
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack("InviteOneFriendFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }
    /**
     * Writes "mode" into the given bundle. From this class that is always the fragment's own
     * arguments.
     */
    private void switchToOrderRatingIGaveFragment(Bundle args) {
        args.putString("mode", "Order");
        mActivity.switchTo(new RatingIGaveFragment(), args);
    }

    /**
     * Offers ways to call a driver. The customize option appears when customizedRemark has entries
     * and the nearby option otherwise; the favorite driver list is always offered.
     */
    private void showSubmitDialog() {
        AlertDialog alertDialog=new AlertDialog.Builder(mActivity).create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();
        View dialogview = View.inflate(mActivity, R.layout.dialog_call_a_taxi, null);
        alertDialog.setContentView(dialogview);

        TextView tv_customize = dialogview.findViewById(R.id.tv_customize);
        TextView tv_nearbyDriver = dialogview.findViewById(R.id.tv_nearbyDriver);
        TextView tv_favoriteDriver = dialogview.findViewById(R.id.tv_favoriteDriver);
        tv_customize.setVisibility(View.GONE);
        tv_nearbyDriver.setVisibility(View.GONE);
        if(orderDetailRes.results.customizedRemark.length > 0){
            tv_customize.setVisibility(View.VISIBLE);
        }else{
            tv_nearbyDriver.setVisibility(View.VISIBLE);
        }

        // The customize path sets orderType 1 first, so the submit reply uses setFunction_name 2.
        tv_customize.setOnClickListener(view -> {
            alertDialog.cancel();
            orderType = 1;
            doOrderSubmit();
        });
        tv_nearbyDriver.setOnClickListener(view -> {
            alertDialog.cancel();
            // The immediate flag is read when the option is tapped and is false if no reply is
            // loaded.
            doOrderSubmitNearest(orderDetailRes != null && orderDetailRes.results.isImmediate);
        });

        // The favorite path goes straight to the driver list with callmode 1 and no driver
        // notification, sending no request first.
        tv_favoriteDriver.setOnClickListener(view -> {
            alertDialog.cancel();
            getArguments().putString("orderID", getArguments().getString("orderID"));
            getArguments().putBoolean("giveDriverNotify", false);
            getArguments().putInt("region", orderDetailRes.results.region);
            getArguments().putInt("callmode", 1);
            getArguments().putBoolean("callDriver", true);
            getArguments().putBoolean("isInstant", orderDetailRes.results.isImmediate);
            mActivity.switchTo(new OrderCallDriverListFragment(), getArguments());
        });
    }

    /**
     * Asks before leaving. OK sends the leave request and closes the dialog.
     */
    private void showCarpoolDropoutDialog(){

        TextView tv_ok = DialogManager.getInstance().showMessage(mActivity, getString(R.string.leave_share_msg), true);
        tv_ok.setOnClickListener(view -> {
            doOrderLeaveReq();
            DialogManager.getInstance().cancelDialog();
        });
    }

    /**
     * Reminds the user to rate. OK opens the ratings screen.
     */
    private void showNotGradeDialog(){
        TextView tv_ok = DialogManager.getInstance().showMessage(mActivity, getString(R.string.remember_give_review), false);
        tv_ok.setOnClickListener(view -> {
            switchToOrderRatingIGaveFragment(getArguments());
            DialogManager.getInstance().cancelDialog();
        });
    }

    /**
     * Asks before closing the order. OK sends the close request and closes the dialog.
     */
    private void showCancelDialog(){

        TextView tv_ok = DialogManager.getInstance().showMessage(mActivity, getString(R.string.delete_list_msg), true);
        tv_ok.setOnClickListener(view -> {
            doOrderCloseReq();
            DialogManager.getInstance().cancelDialog();
        });
    }

    /**
     * Builds the join form and stores its views in fields, so setMap and doOrderUserJoinReq can
     * reach them after the address picker returns.
     */
    private void showPassengerJoinDialog(){
        if(dialog != null) dialog.cancel();
        dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        View dialogview= View.inflate(mActivity, R.layout.order_passenger_join_dialog,null);
        dialog.setContentView(dialogview);

        postViewStartAddr = dialogview.findViewById(R.id.postViewStartAddr);
        postViewEndAddr = dialogview.findViewById(R.id.postViewEndAddr);
        seat_set_1 = dialogview.findViewById(R.id.seat_set_1);
        seat_set_2 = dialogview.findViewById(R.id.seat_set_2);
        baggage_set_1 = dialogview.findViewById(R.id.baggage_set_1);
        baggage_set_2 = dialogview.findViewById(R.id.baggage_set_2);
        seat = dialogview.findViewById(R.id.seat);
        baggage = dialogview.findViewById(R.id.baggage);
        FrameLayout btn_ok = (FrameLayout) dialogview.findViewById(R.id.btn_ok);
        FrameLayout btn_cancel = (FrameLayout) dialogview.findViewById(R.id.btn_cancel);

        // The form starts from passenger[0]'s route with one seat and no luggage.
        postViewStartAddr.setText(orderDetailRes.results.passenger[0].start.address);
        postViewEndAddr.setText(orderDetailRes.results.passenger[0].end.address);
        start_lat = orderDetailRes.results.passenger[0].start.lat;
        start_lon = orderDetailRes.results.passenger[0].start.lng;
        end_lat = orderDetailRes.results.passenger[0].end.lat;
        end_lon = orderDetailRes.results.passenger[0].end.lng;
        seat_num = 1;
        baggage_num = 0;

        // The address fields open the picker. Its result reaches setMap with the matching
        // point_mode.
        postViewStartAddr.setOnClickListener(view -> {
            showMapView("settingViewStartMap",postViewStartAddr.getText().toString());
        });
        postViewEndAddr.setOnClickListener(view -> {
            showMapView("settingViewEndMap",postViewEndAddr.getText().toString());
        });
        // Seats never go below 1 and never above the order's free seats. For example, with 2 free
        // seats the count stays within 1–2.
        seat_set_1.setOnClickListener(view -> {
            if(seat_num > 1) seat_num--;
            seat.setText(String.valueOf(seat_num));
        });
        seat_set_2.setOnClickListener(view -> {
            if(seat_num < orderDetailRes.results.seatNum) seat_num++;
            seat.setText(String.valueOf(seat_num));
        });
        // Baggage never goes below 0; there is no upper limit here.
        baggage_set_1.setOnClickListener(view -> {
            if(baggage_num>0) baggage_num--;
            baggage.setText(String.valueOf(baggage_num));
        });
        baggage_set_2.setOnClickListener(view -> {
            baggage_num++;
            baggage.setText(String.valueOf(baggage_num));
        });

        btn_ok.setOnClickListener(view -> {
            if(postViewStartAddr.getText().equals("")){
                Toast.makeText(mActivity,  getString(R.string.address_enter), Toast.LENGTH_SHORT).show();
            }else if(postViewEndAddr.getText().equals("")){
                Toast.makeText(mActivity,  getString(R.string.address_enter), Toast.LENGTH_SHORT).show();
            }else {
                // The message comes from the form's remark field, and the dialog closes right
                // after sending.
                doOrderUserJoinReq(((TextView)dialogview.findViewById(R.id.remarkAddress)).getText().toString());
                dialog.cancel();
            }
        });

        btn_cancel.setOnClickListener(v -> dialog.cancel());
    }

    /**
     * Read-only details for one passenger, taken from passenger_list at Position.
     */
    private void showPassengerDialog(int Position){
        if(dialog != null) dialog.cancel();
        dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        View dialogview= View.inflate(mActivity, R.layout.order_detail_passenger_dialog,null);
        dialog.setContentView(dialogview);

        ImageView facebook_photo = dialogview.findViewById(R.id.facebook_photo);
        TextView name = dialogview.findViewById(R.id.name);
        TextView rating = dialogview.findViewById(R.id.rating);
        TextView postViewStartAddr = dialogview.findViewById(R.id.postViewStartAddr);
        TextView postViewEndAddr = dialogview.findViewById(R.id.postViewEndAddr);
        TextView remark = dialogview.findViewById(R.id.remarkAddress);
        TextView phone = dialogview.findViewById(R.id.phone);

        TextView baggage = dialogview.findViewById(R.id.baggage);
        TextView seats = dialogview.findViewById(R.id.seats);
        LinearLayout phone_layout = dialogview.findViewById(R.id.phone_layout);
        LinearLayout phone_layout2 = dialogview.findViewById(R.id.phone_layout2);
        // Stores this dialog's radio in the shared field, replacing any earlier one.
        radio = (RadioButton) dialogview.findViewById(R.id.radio1);
        ImageView btn_cancel = dialogview.findViewById(R.id.cancel);

        AsyncImageLoader.loadImage(facebook_photo, passenger_list.get(Position).facePhoto);
        name.setText((passenger_list.get(Position).name));
        rating.setText(String.valueOf(passenger_list.get(Position).grade));
        // A grade of exactly 0.0 shows the no-review label.
        if(passenger_list.get(Position).grade == 0.0){
            rating.setText(getString(R.string.no_review));
        }
        if (language.contains("zh")) {
            postViewStartAddr.setText(passenger_list.get(Position).start.address);
        } else {
            if (passenger_list.get(Position).start.address_En != null && passenger_list.get(Position).start.address_En.length()>0) {
                postViewStartAddr.setText(passenger_list.get(Position).start.address_En);
            } else {
                postViewStartAddr.setText(passenger_list.get(Position).start.address);
            }

        }
        if (passenger_list.get(Position).end.address.equals("")) {
            postViewEndAddr.setText(getString(R.string.info_after_get_on));
        } else {
            if (language.contains("zh")) {
                postViewEndAddr.setText(passenger_list.get(Position).end.address);
            } else {
                if (passenger_list.get(Position).end.address_En != null && passenger_list.get(Position).end.address_En.length()>0) {
                    postViewEndAddr.setText(passenger_list.get(Position).end.address_En);
                } else {
                    postViewEndAddr.setText(passenger_list.get(Position).end.address);
                }

            }
        }

        remark.setText(passenger_list.get(Position).message);
        baggage.setText(String.valueOf(passenger_list.get(Position).luggage));
        seats.setText(getString(R.string.num_seat_baggage, passenger_list.get(Position).seatNum, passenger_list.get(Position).luggage));
        // Phone rows are hidden outside state 2.
        if(orderDetailRes.results.state != 2){
            phone_layout.setVisibility(View.GONE);
            phone_layout2.setVisibility(View.GONE);
        }
        phone.setText(String.valueOf(passenger_list.get(Position).phone));
        phone.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:"+passenger_list.get(Position).phone));
            mActivity.startActivity(intent);
        });

        // Start and end open the point map, using the same language rule as the header.
        postViewStartAddr.setOnClickListener(v -> {
            if (language.contains("zh")) {
                showStartOrEndPointMap(passenger_list.get(Position).start.address, passenger_list.get(Position).start.lat, passenger_list.get(Position).start.lng);
            } else {
                if (passenger_list.get(Position).start.address_En != null && passenger_list.get(Position).start.address_En.length()>0) {
                    showStartOrEndPointMap(passenger_list.get(Position).start.address_En, passenger_list.get(Position).start.lat, passenger_list.get(Position).start.lng);
                } else {
                    showStartOrEndPointMap(passenger_list.get(Position).start.address, passenger_list.get(Position).start.lat, passenger_list.get(Position).start.lng);
                }
            }
        });

        postViewEndAddr.setOnClickListener(v -> {
            if (!postViewEndAddr.getText().toString().equals(getString(R.string.info_after_get_on))) {
                if (passenger_list.get(Position).end.address_En != null && passenger_list.get(Position).end.address_En.length()>0) {
                    showStartOrEndPointMap(passenger_list.get(Position).end.address_En, passenger_list.get(Position).end.lat, passenger_list.get(Position).end.lng);
                } else {
                    showStartOrEndPointMap(passenger_list.get(Position).end.address, passenger_list.get(Position).end.lat, passenger_list.get(Position).end.lng);
                }
            } else {
                Toast.makeText(mActivity, getString(R.string.no_place_display), Toast.LENGTH_SHORT).show();
            }
        });

        name.setOnClickListener(v -> {
            showPersonalInfoPage(passenger_list.get(Position).id);
            dialog.cancel();
        });

        // Opens the passenger's profile only if the current user is an allowed passenger. The
        // dialog closes either way.
        facebook_photo.setOnClickListener(v -> {
            for (int i = 0; i < orderDetailRes.results.passenger.length; i++) {
                if (orderDetailRes.results.passenger[i].id.equals(DataManager.getInstance().getSP().getUserID())) {
                    if (orderDetailRes.results.passenger[i].isAllow) {
                        showPersonalInfoPage(passenger_list.get(Position).id);
                        break;
                    }
                }
            }
            dialog.cancel();
        });

        btn_cancel.setOnClickListener(v -> dialog.cancel());

        //設定當按鈕被按壓時讓textview可以滾動！！！
        postViewStartAddr.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Lets the address and remark views scroll when their text is taller than the view.
        postViewEndAddr.setMovementMethod(ScrollingMovementMethod.getInstance());
        remark.setMovementMethod(ScrollingMovementMethod.getInstance());

    }

    /**
     * Accept or reject form for a pending passenger, shown only to passenger[0].
     */
    private void showPassengerCheckDialog(int Position){
        if(dialog != null) dialog.cancel();
        dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        View dialogview= View.inflate(mActivity, R.layout.order_detail_passengercheck_dialog,null);
        dialog.setContentView(dialogview);

        ImageView facebook_photo = dialogview.findViewById(R.id.facebook_photo);
        TextView name = dialogview.findViewById(R.id.name);
        TextView rating = dialogview.findViewById(R.id.rating);
        TextView postViewStartAddr = dialogview.findViewById(R.id.postViewStartAddr);
        TextView postViewEndAddr = dialogview.findViewById(R.id.postViewEndAddr);
        TextView remark = dialogview.findViewById(R.id.remarkAddress);
        TextView seat = dialogview.findViewById(R.id.seat);
        TextView baggage = dialogview.findViewById(R.id.baggage);
        FrameLayout btn_ok = (FrameLayout) dialogview.findViewById(R.id.btn_ok);
        FrameLayout btn_cancel = (FrameLayout) dialogview.findViewById(R.id.btn_cancel);
        radio = (RadioButton) dialogview.findViewById(R.id.radio1);
        ImageView btn_cancel2 = dialogview.findViewById(R.id.cancel);

        AsyncImageLoader.loadImage(facebook_photo, passenger_list.get(Position).facePhoto);
        name.setText(passenger_list.get(Position).name);
        rating.setText(String.valueOf(passenger_list.get(Position).grade));
        if(passenger_list.get(Position).grade == 0.0){
            rating.setText(getString(R.string.no_review));
        }
        if (language.contains("zh")) {
            postViewStartAddr.setText(passenger_list.get(Position).start.address);
        } else {
            if (passenger_list.get(Position).start.address_En != null && passenger_list.get(Position).start.address_En.length()>0) {
                postViewStartAddr.setText(passenger_list.get(Position).start.address_En);
            } else {
                postViewStartAddr.setText(passenger_list.get(Position).start.address);
            }
        }
        if (passenger_list.get(Position).end.address.equals("")) {
            postViewEndAddr.setText(getString(R.string.info_after_get_on));
        } else {
            if (language.contains("zh")) {
                postViewEndAddr.setText(passenger_list.get(Position).end.address);
            } else {
                if (passenger_list.get(Position).end.address_En != null && passenger_list.get(Position).end.address_En.length()>0) {
                    postViewEndAddr.setText(passenger_list.get(Position).end.address_En);
                } else {
                    postViewEndAddr.setText(passenger_list.get(Position).end.address);
                }
            }
        }
        remark.setText(passenger_list.get(Position).message);
        seat.setText(getString(R.string.num_seat_baggage, passenger_list.get(Position).seatNum,passenger_list.get(Position).luggage));
        baggage.setText(String.valueOf(passenger_list.get(Position).luggage));

        facebook_photo.setOnClickListener(v -> {
            showPersonalInfoPage(passenger_list.get(Position).id);
            dialog.cancel();
        });

        // Sends the radio's checked state as the answer and closes. The verify reply reloads the
        // list.
        btn_ok.setOnClickListener(view -> {
            doOrderUserVerifyReq(passenger_list.get(Position).id, radio.isChecked());
            dialog.cancel();
        });
        btn_cancel.setOnClickListener(view -> dialog.cancel());
        btn_cancel2.setOnClickListener(view -> dialog.cancel());

        //設定當按鈕被按壓時讓textview可以滾動！！！
        postViewStartAddr.setMovementMethod(ScrollingMovementMethod.getInstance());
        postViewEndAddr.setMovementMethod(ScrollingMovementMethod.getInstance());
        remark.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    /**
     * Schedules a reminder broadcast to WorkTime thirty minutes before alarm_time, in ms. For
     * example, a pickup two hours away alarms in ninety minutes, and one twenty minutes away gets
     * no alarm.
     */
    private void SetupNotify(Long alarm_time) {
        Calendar calendar = Calendar.getInstance();
        // 1000*60*30 = 1,800,000 ms; the alarm is set only if at least that much time is left.
        if(alarm_time - calendar.getTimeInMillis() >= 1000*60*30) {
            calendar.setTimeInMillis(alarm_time - 1000 * 60 * 30);
            // The extras name the function "order" and carry this order's id for the receiver.
            Intent workTimeIntent = new Intent(mActivity, WorkTime.class);
            workTimeIntent.putExtra("msg", "play_hskay");
            workTimeIntent.putExtra("function", "order");
            workTimeIntent.putExtra("ID", getArguments().getString("orderID"));
            // The request code comes from the order ID, so each order keeps its own alarm.
            // FLAG_CANCEL_CURRENT makes a repeat call replace this order's earlier alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity,
                    getArguments().getString("orderID").hashCode(), workTimeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // setExactAndAllowWhileIdle exists only from API 23; older versions use setExact.
            final AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= 23) {
                // Wakes up the device in Doze Mode
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        }
    }

    /**
     * Cancels and clears the timer, so a later startCountDownTimer can create a new one.
     */
    private void stopCountDownTimer(){
        if(ThreadGet != null) {
            ThreadGet.cancel();
            ThreadGet = null;
        }
    }

    /**
     * time is in seconds. A positive time starts one timer with one-second ticks, unless one
     * already runs. Zero or less cancels the order at once.
     */
    private void startCountDownTimer(long time){
        if(time>0){
            if(ThreadGet == null) {
                isCancel = false;
                // time*1000 turns seconds into ms for CountDownTimer.
                ThreadGet = new CountDownTimer(time*1000, 1000) {
                    // Each tick writes the seconds left and refreshes details whenever they are a
                    // multiple of ten. For example, starting at 35 the refreshes come at about 30,
                    // 20 and 10.
                    public void onTick(long millisUntilFinished) {
                        //計時
                        timer_txv.setText(getString(R.string.unit_second, (int)(millisUntilFinished/1000)));

                        if(millisUntilFinished/1000%10 == 0){
                            // Skips a second refresh when two ticks round to the same second.
                            if(saveTime != millisUntilFinished/1000){
                                doOrderDetail();
                            }
                            saveTime = millisUntilFinished/1000;
                        }
                    }
                    // When time runs out the timer is cleared and the order is cancelled. The
                    // cancel reply then reloads details.
                    public void onFinish() {
                        isCancel = true;
                        stopCountDownTimer();
                        doOrderCancel();
                    }
                }.start();
            }
        }else{
            // A non-positive countdown from the server cancels the order right away.
            isCancel = true;
            stopCountDownTimer();
            doOrderCancel();
        }
    }

    //show dialog for new driver
    private void showSearchDriverDialog(NewNotifyMessageRes newNotifyMessageRes) {
        // Shows the notification text with one button that opens the driver list.
        if (mDialog != null) mDialog.cancel();
        mDialog = new AlertDialog.Builder(mActivity).create();
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mDialog.show();

        View dialogview = View.inflate(mActivity, R.layout.others_system_dialog, null);
        mDialog.setContentView(dialogview);
        TextView message = dialogview.findViewById(R.id.message);
        Button btn_ok = dialogview.findViewById(R.id.btn_ok);
        message.setText(newNotifyMessageRes.body);

        // orderMode 3 keeps callmode 2 without notification. Any other mode uses callmode 1 with
        // passenger[0]'s route. Both read orderDetailRes, which update() checks before showing
        // this dialog.
        btn_ok.setOnClickListener(v -> {
            if (newNotifyMessageRes.orderMode == 3) {
                getArguments().putBoolean("giveDriverNotify", false);
                getArguments().putInt("region", orderDetailRes.results.region);
                getArguments().putInt("callmode", 2);
                getArguments().putBoolean("callDriver", true);
                getArguments().putString("orderID", getArguments().getString("orderID"));
            } else {
                getArguments().putString("orderID", getArguments().getString("orderID"));
                getArguments().putDouble("start_lat", orderDetailRes.results.passenger[0].start.lat);
                getArguments().putDouble("start_lng", orderDetailRes.results.passenger[0].start.lng);
                getArguments().putDouble("end_lat", orderDetailRes.results.passenger[0].end.lat);
                getArguments().putDouble("end_lng", orderDetailRes.results.passenger[0].end.lng);
                getArguments().putInt("callmode", 1);
                getArguments().putBoolean("callDriver", true);
            }
            // Both paths write into the fragment's own arguments and pass that same bundle on.
            mActivity.switchTo(new OrderCallDriverListFragment(), getArguments());
            mDialog.cancel();
        });
    }

}
