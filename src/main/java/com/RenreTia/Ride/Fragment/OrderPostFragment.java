/*
 * Runs the screen that posts a new ride order or edits an existing one, chosen by whether an
 * "orderDetail" argument is present. onCreateView and onActivityCreated read the fragment
 * arguments into fields, ask DataManager for ride history, favourites, remark options and (outside
 * region 1) region tags, then set the time and wire the controls. Results come back through
 * update(): remark data triggers setEdit, which fills the form from the passed order, and region
 * data fills the tag spinner. Every change of address, time or remark calls showPrice, which asks
 * the Google Distance Matrix API for the driving distance and stores a price range. The confirm
 * buttons run createOrder, which validates through checkOrder and sends doOrderPost or
 * doOrderEdit; update() then handles the server reply.
 */
package com.RenreTia.Ride.Fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.GetAddressMapActivity;
import com.RenreTia.Ride.Adapter.ListOrderPostHistoryDialogAdapter;
import com.RenreTia.Ride.Adapter.ListRemarkOrderDialogAdapter;
import com.RenreTia.Ride.DataType.DistanceMatrixRes;
import com.RenreTia.Ride.DataType.EstimatePrice;
import com.RenreTia.Ride.DataType.OrderCount.OrderCountRes;
import com.RenreTia.Ride.DataType.OrderDetail.OrderDetailRes;
import com.RenreTia.Ride.DataType.OrderEdit.OrderEditReq;
import com.RenreTia.Ride.DataType.OrderEdit.OrderEditRes;
import com.RenreTia.Ride.DataType.OrderFavorite.OrderFavoriteReq;
import com.RenreTia.Ride.DataType.OrderPost.Address;
import com.RenreTia.Ride.DataType.OrderPost.ExtraInfo;
import com.RenreTia.Ride.DataType.OrderPost.OrderPostReq;
import com.RenreTia.Ride.DataType.OrderPost.OrderPostRes;
import com.RenreTia.Ride.DataType.OrderPostHistory_OrderFavoriteList.OrderFavoriteListRes;
import com.RenreTia.Ride.DataType.OrderPostHistory_OrderFavoriteList.OrderPostHistoryRes;
import com.RenreTia.Ride.DataType.OrderRemark.OrderRemarkRes;
import com.RenreTia.Ride.DataType.PassengerOrderPostHistoryDel.PassengerOrderPostHistoryDelReq;
import com.RenreTia.Ride.DataType.PassengerOrderPostHistoryDel.PassengerOrderPostHistoryDelRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.GoogleAPI.DistanceGet;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.ToggleButtonGroupTableLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.maps.DistanceMatrixApi;
import com.google.maps.DistanceMatrixApiRequest;
import com.google.maps.PendingResult;
import com.google.maps.model.DistanceMatrix;
import com.google.maps.model.LatLng;
import com.google.maps.model.TravelMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form state lives in the fields below and is shared by the click handlers, the network callbacks
 * and update(). update() dispatches only on the type of the result object it receives.
 */
public class OrderPostFragment extends ObserverFragment {
    /**
     * v is the inflated fragment layout that findView searches, and history_view is the content of
     * the history or favourites dialog.
     */
    private View v, history_view;
    private Dialog historyDialog;
    private ListOrderPostHistoryDialogAdapter historyArrayAdapter;
    private AlertDialog checkDialog;
    private ImageView img_seatReduce, img_seatAdd, img_baggageReduce, img_baggageAdd, img_love, img_service, img_environment,
            img_payment, img_peopleReduce, img_peopleAdd, img_carpoolBaggageReduce, img_carpoolBaggageAdd;
    private TextView tv_startAddress, tv_endAddress, tv_startDate, tv_startTime, tv_price, tv_refer, tv_dollar, tv_seat,
            tv_baggage, tv_addPeople, tv_addBaggage, tv_maxSeats, tv_maxBaggage, tv_confirm, tv_instantCall;
    private EditText ed_placeDescription, ed_moreRemark;
    private LinearLayout ll_area, ll_startDate, ll_startTime, ll_hint;
    private FrameLayout fl_history, fl_favorite, fl_changeAddress, fl_changeShadow, fl_cleanCustomized, fl_commonRemark,
            fl_cleanRemark;
    private RadioButton rb_agree, rb_disagree;
    private ArrayAdapter<String> listAdapter;
    private ToggleButtonGroupTableLayout tbg_carpool;
    private Spinner sp_label;
    /**
     * Spinner items for the region tags, rebuilt by spinnerOnItemselected. privacy_index is a
     * position in this list, and callHistory and update() search it by tag text to restore a
     * selection.
     */
    private ArrayList<String> list = new ArrayList<>();
    /**
     * Dates use the unpadded form year/month/day, e.g. month 7 and day 5 give ".../7/5". Times are
     * zero-padded "HH:mm", which showPrice depends on. The now* pair holds the instant-order time
     * and the start* pair holds the time the user picked.
     */
    private String nowDate, nowTime, startDate, startTime, language;
    /**
     * seat_num and baggage_num are the poster's own seats and luggage. people_num and
     * carpoolLuggage are the seats and luggage offered to co-riders. The click handlers keep each
     * sum at 9 or below while sharing is on. The selected* fields hold the pickup time, with
     * selectedMonth 1-based.
     */
    private int seat_num = 1, baggage_num = 0, people_num = 1, carpoolLuggage = 1, privacy_index = -1,
            selectedHour, selectedMinute, selectedYear, selectedMonth, selectedDay;
    private ArrayList<OrderCountRes.Region> tagArray = new ArrayList<>();
    private ArrayList<OrderPostHistoryRes.Result> historyList = new ArrayList<>();
    private ArrayList<OrderPostHistoryRes.Result> favoriteList = new ArrayList<>();
    private String historyID = "";
    private OrderDetailRes orderDetailRes;
    private OrderRemarkRes orderRemarkRes;
    /**
     * Seats and luggage already taken by the other passengers of the edited order, summed in
     * setEdit. people_num and carpoolLuggage cannot be lowered below these values.
     */
    private int hasSeat_num = 0, hasBaggage_num = 0;
    /**
     * record lets onDestroy save a draft and is cleared after a successful post. isGetPriceLimit
     * is false while a distance request is outstanding, and createOrder does nothing while it is
     * false. isInstant chooses between the now* and start* time strings.
     */
    private boolean record = true, isChange = false, isGetPriceLimit = true, isInstant = false;
    /**
     * Price range sent with both request types. A range of 0 to 0 loaded from an order is shown as
     * a driver quote.
     */
    private long priceLimit_Upper = 0, priceLimit_Lower = 0;
    /**
     * Pickup and drop-off coordinates. They are swapped together with the address texts and are
     * sent as latlng [lat, lon].
     */
    private double start_lat, start_lon, end_lat, end_lon;

    /**
     * Address text in the language the screen does not show. When the language is not zh, these
     * hold the value sent in the request's address field, while the TextViews show the English
     * form.
     */
    private String startAddress="", endAddress="";

    /**
     * Arguments are read without a null check, so this fragment must be created with a Bundle.
     * findView must run before any widget is touched.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_order_post, container, false);
        setActionBar();
        findView();

        // Provisional state only. radioOnClick later clears both buttons and picks the initial one
        // through tbg_carpool.
        rb_agree.setChecked(true);
        rb_disagree.setChecked(false);

        // isChange lets checkOrder accept an empty end address when an existing order is edited
        // without sharing.
        isChange = (getArguments().getSerializable("orderDetail") != null);

        start_lat = getArguments().getDouble("startLat", 0.0);
        start_lon = getArguments().getDouble("startLng", 0.0);
        end_lat = getArguments().getDouble("endLat", 0.0);
        end_lon = getArguments().getDouble("endLng", 0.0);
        isInstant = getArguments().getBoolean("isInstant", false);

        tv_startAddress.setText(getArguments().getString("startAddr", ""));
        tv_endAddress.setText(getArguments().getString("endAddr", ""));

        startAddress = getArguments().getString("startAddressEn", "");
        endAddress = getArguments().getString("endAddressEn", "");

        // If reading the stored language throws, the screen falls back to "zh", which decides how
        // addresses are shown and sent.
        try {
            language = DataManager.getInstance().getSP().getLanguage();
        } catch (Exception ex) {
            language = "zh";
        }

        // The region-tag row is shown for every region except 1. setEdit may hide or show it again
        // from the loaded order.
        if(getArguments().getInt("region")!=1) {
            ll_area.setVisibility(View.VISIBLE);
        }
        return v;
    }

    /**
     * Title choice: editing an order, a region-1 order in postMode, or any other new post. The
     * action-bar confirm button runs the same createOrder as tv_confirm.
     */
    private void setActionBar() {
        if (getArguments().getSerializable("orderDetail") != null) {
            mActivity.setTitle(getString(R.string.change_order));
        } else {
            if(getArguments().getInt("region")==1&&getArguments().getBoolean("postMode")){
                mActivity.setTitle(getString(R.string.call_taxi));
            }else{
                mActivity.setTitle(getString(R.string.post_call_car));
            }

        }
        mActivity.setBack(true);
        mActivity.setButtonText(1, getString(R.string.confirm)).setOnClickListener((v) -> {
            createOrder();
        });
    }

    /**
     * Nothing is sent unless checkOrder passes and no price estimate is pending. Start and end
     * count as the same if either both coordinates match or the two address texts are equal.
     */
    private void createOrder() {

        if (checkOrder() && isGetPriceLimit) {
            if((start_lat==end_lat&&start_lon==end_lon)||(tv_startAddress.getText().toString().equals(tv_endAddress.getText().toString()))){
                Toast.makeText(mActivity,getString(R.string.start_end_must_be_different),Toast.LENGTH_SHORT).show();
                return;
            }
            // The pickup moment is rebuilt in the Asia/Taipei zone from the selected fields. The
            // month is 1-based there, so 7 becomes Calendar month 6. For a new order in region 0,
            // doOrderPost ignores this value.
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
            cal.set(selectedYear, selectedMonth - 1, selectedDay, selectedHour, selectedMinute);
            // orderDetailRes is set only in setEdit, so an edit is sent only after the passed
            // order has been loaded into the form.
            if (orderDetailRes != null) {
                doOrderEdit(cal.getTimeInMillis());
            } else {
                doOrderPost(cal.getTimeInMillis());
            }
        }
    }

    /**
     * Binds every widget field from fragment_order_post. All later methods assume these fields are
     * non-null.
     */
    private void findView() {
        ll_startDate = (LinearLayout) v.findViewById(R.id.ll_startDate);
        ll_startTime = (LinearLayout) v.findViewById(R.id.ll_startTime);
        ll_area = (LinearLayout) v.findViewById(R.id.ll_area);
        ll_hint = (LinearLayout) v.findViewById(R.id.ll_hint);
        fl_history = (FrameLayout) v.findViewById(R.id.fl_history);
        fl_favorite = (FrameLayout) v.findViewById(R.id.fl_favorite);
        fl_changeShadow = (FrameLayout) v.findViewById(R.id.fl_changeShadow);
        fl_changeAddress = (FrameLayout) v.findViewById(R.id.fl_changeAddress);
        fl_cleanCustomized = (FrameLayout) v.findViewById(R.id.fl_cleanCustomized);
        fl_commonRemark = (FrameLayout) v.findViewById(R.id.fl_commonRemark);
        fl_cleanRemark = (FrameLayout) v.findViewById(R.id.fl_cleanRemark);
        tv_startAddress = (TextView) v.findViewById(R.id.tv_startAddress);
        tv_endAddress = (TextView) v.findViewById(R.id.tv_endAddress);
        tv_startDate = (TextView) v.findViewById(R.id.tv_startDate);
        tv_startTime = (TextView) v.findViewById(R.id.tv_startTime);
        tv_price = (TextView) v.findViewById(R.id.tv_price);
        tv_refer = (TextView) v.findViewById(R.id.tv_refer);
        tv_dollar = (TextView) v.findViewById(R.id.tv_dollar);
        tv_seat = (TextView) v.findViewById(R.id.tv_seat);
        tv_baggage = (TextView) v.findViewById(R.id.tv_baggage);
        tv_addPeople = (TextView) v.findViewById(R.id.tv_addPeople);
        tv_addBaggage = (TextView) v.findViewById(R.id.tv_addBaggage);
        tv_maxSeats = (TextView) v.findViewById(R.id.tv_maxSeats);
        tv_maxBaggage = (TextView) v.findViewById(R.id.tv_maxBaggage);
        tv_confirm = (TextView) v.findViewById(R.id.tv_confirm);
        tv_instantCall = (TextView) v.findViewById(R.id.tv_instantCall);
        img_seatReduce = (ImageView) v.findViewById(R.id.img_seatReduce);
        img_seatAdd = (ImageView) v.findViewById(R.id.img_seatAdd);
        img_baggageReduce = (ImageView) v.findViewById(R.id.img_baggageReduce);
        img_baggageAdd = (ImageView) v.findViewById(R.id.img_baggageAdd);
        img_love = (ImageView) v.findViewById(R.id.img_love);
        img_service = (ImageView) v.findViewById(R.id.img_service);
        img_environment = (ImageView) v.findViewById(R.id.img_environment);
        img_payment = (ImageView) v.findViewById(R.id.img_payment);
        img_peopleReduce = (ImageView) v.findViewById(R.id.img_peopleReduce);
        img_peopleAdd = (ImageView) v.findViewById(R.id.img_peopleAdd);
        img_carpoolBaggageReduce = (ImageView) v.findViewById(R.id.img_carpoolBaggageReduce);
        img_carpoolBaggageAdd = (ImageView) v.findViewById(R.id.img_carpoolBaggageAdd);
        ed_placeDescription = (EditText) v.findViewById(R.id.ed_placeDescription);
        ed_moreRemark = (EditText) v.findViewById(R.id.ed_moreRemark);
        sp_label = (Spinner) v.findViewById(R.id.sp_label);
        rb_agree = (RadioButton) v.findViewById(R.id.rb_agree);
        rb_disagree = (RadioButton) v.findViewById(R.id.rb_disagree);
        tbg_carpool = (ToggleButtonGroupTableLayout) v.findViewById(R.id.tbg_carpool);
    }


    /**
     * update() dispatches only on the type of each result, so these responses may arrive in any
     * order. Region counts are fetched only when the spinner row can be visible, that is for
     * regions other than 1.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DataManager.getInstance().getLocalData(OrderPostHistoryRes.class);
        DataManager.getInstance().getLocalData(OrderFavoriteListRes.class);
        DataManager.getInstance().getLocalData(OrderRemarkRes.class);
        doPassengerOrderPostHistory();
        doOrderFavoriteList();
        doOrderRemark();
        if(getArguments().getInt("region")!=1){
            DataManager.getInstance().getLocalData(OrderCountRes.class);
            doOrderCount();
        }

        // setTime must run before checkInstantOrder, because the non-instant branch of
        // checkInstantOrder parses startDate and startTime. A goTime of 0 or less means no preset
        // time. changeAddress runs last to show the swap button for preset addresses.
        setTime(getArguments() != null&&getArguments().getLong("goTime")>0, getArguments().getLong("goTime"));
        checkInstantOrder();
        setListen();
        changeAddress();
    }

    /**
     * The default is now plus 20 minutes in Asia/Taipei, e.g. 10:50 gives 11:10. This becomes
     * nowDate and nowTime. With isNew, the selected fields and the start* strings come from
     * getTime in the same zone. Otherwise the start* strings copy the default.
     */
    private void setTime(boolean isNew, long getTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        cal.add(Calendar.MINUTE, 20);
        selectedYear = cal.get(Calendar.YEAR);
        selectedMonth = cal.get(Calendar.MONTH) + 1;
        selectedDay = cal.get(Calendar.DAY_OF_MONTH);
        selectedHour = cal.get(Calendar.HOUR_OF_DAY);
        selectedMinute = cal.get(Calendar.MINUTE);
        nowDate = cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
        // %02d padding gives "09:05" rather than "9:5". showPrice reads the hour with substring(0,
        // 2), which relies on this form.
        nowTime = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        if (isNew) {
            cal.setTimeInMillis(getTime);
            selectedYear = cal.get(Calendar.YEAR);
            selectedMonth = cal.get(Calendar.MONTH) + 1;
            selectedDay = cal.get(Calendar.DAY_OF_MONTH);
            selectedHour = cal.get(Calendar.HOUR_OF_DAY);
            selectedMinute = cal.get(Calendar.MINUTE);
            startDate = selectedYear + "/" + selectedMonth + "/" + selectedDay;
            startTime = String.format("%02d:%02d", selectedHour, selectedMinute);
        } else {
            startDate = nowDate;
            startTime = nowTime;
        }
    }

    /**
     * Every handler that changes route or time first checks whether the edited order has more than
     * one passenger. If it does, the handler shows a message instead of acting, so a shared order
     * keeps its route and time.
     */
    private void setListen() {
        fl_history.setOnClickListener((v) -> {
            if(orderDetailRes != null && orderDetailRes.results.passenger.length > 1) {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.have_share_member_not_modify), false);
            } else if (historyList.size() == 0) {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.no_records), false);
            } else {
                showHistoryDialog("History", historyList);
            }
        });
        fl_favorite.setOnClickListener((v) -> {
            if(orderDetailRes != null && orderDetailRes.results.passenger.length > 1) {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.have_share_member_not_modify), false);
            } else if (favoriteList.size() == 0) {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.no_records), false);
            } else {
                showHistoryDialog("Favorite", favoriteList);
            }
        });
        tv_startAddress.setOnClickListener((v) -> {
            if(orderDetailRes != null && orderDetailRes.results.passenger.length > 1) {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.have_share_member_not_modify), false);
            } else {
                showMapView("settingViewStartMap", tv_startAddress.getText().toString());
            }
        });
        tv_endAddress.setOnClickListener((v) -> {
            if(orderDetailRes != null && orderDetailRes.results.passenger.length > 1) {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.have_share_member_not_modify), false);
            } else {
                showMapView("settingViewEndMap", tv_endAddress.getText().toString());
            }
        });
        ll_startDate.setOnClickListener((v) -> {
            if(orderDetailRes != null && orderDetailRes.results.passenger.length > 1) {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.have_share_member_not_modify), false);
            } else {
                showDateSettingPicker();
            }
        });

        ll_startTime.setOnClickListener((v) -> {
            if(orderDetailRes != null && orderDetailRes.results.passenger.length > 1) {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.have_share_member_not_modify), false);
            } else {
                showTimeSettingPicker();
            }
        });

        // Seats never go below 1. The shown maximum includes the co-rider seats only while sharing
        // is checked.
        img_seatReduce.setOnClickListener((v) -> {
            if (seat_num > 1) {
                seat_num--;
            }
            tv_seat.setText(String.valueOf(seat_num));
            if (rb_agree.isChecked()) {
                tv_maxSeats.setText(String.valueOf(seat_num + people_num));
            } else {
                tv_maxSeats.setText(String.valueOf(seat_num));
            }
        });
        // While sharing, the poster's seats plus offered seats stay at 9 or below. For example,
        // with people_num 3, seat_num can reach 6. Without sharing, seat_num alone is capped at 9.
        img_seatAdd.setOnClickListener((v) -> {
            if (rb_agree.isChecked()) {
                if (seat_num < 9 - people_num) {
                    seat_num++;
                }
            } else {
                if (seat_num < 9) {
                    seat_num++;
                }
            }
            tv_seat.setText(String.valueOf(seat_num));
            if (rb_agree.isChecked()) {
                tv_maxSeats.setText(String.valueOf(seat_num + people_num));
            } else {
                tv_maxSeats.setText(String.valueOf(seat_num));
            }
        });
        // Luggage never goes below 0. The shown maximum adds carpoolLuggage only while sharing.
        img_baggageReduce.setOnClickListener((v) -> {
            if (baggage_num > 0) {
                baggage_num--;

            }
            tv_baggage.setText(String.valueOf(baggage_num));
            if (rb_agree.isChecked()) {
                tv_maxBaggage.setText(String.valueOf(baggage_num + carpoolLuggage));
            } else {
                tv_maxBaggage.setText(String.valueOf(baggage_num));
            }
        });
        // While sharing, baggage_num + carpoolLuggage may not pass 9. For example, with
        // carpoolLuggage 2, baggage_num stops at 7.
        img_baggageAdd.setOnClickListener((v) -> {
            if (rb_agree.isChecked()) {
                if (baggage_num + carpoolLuggage < 9) {
                    baggage_num++;
                }
            } else {
                if (baggage_num < 9) {
                    baggage_num++;
                }
            }
            tv_baggage.setText(String.valueOf(baggage_num));
            if (rb_agree.isChecked()) {
                tv_maxBaggage.setText(String.valueOf(baggage_num + carpoolLuggage));
            } else {
                tv_maxBaggage.setText(String.valueOf(baggage_num));
            }
        });
        // The offered seats never drop below the seats already taken by co-passengers. When
        // sharing is off the count is left alone and the label shows seat_num + hasSeat_num
        // instead.
        img_peopleReduce.setOnClickListener((v) -> {
            if (rb_agree.isChecked()) {
                if (people_num > hasSeat_num) {
                    people_num--;
                }
                tv_addPeople.setText(String.valueOf(people_num));
                tv_maxSeats.setText(String.valueOf(seat_num + people_num));
            } else {
                tv_maxSeats.setText(String.valueOf(seat_num + hasSeat_num));
            }
        });
        // Mirrors the seat cap: people_num < 9 - seat_num keeps the total at 9 or below, e.g.
        // seat_num 4 allows people_num up to 5.
        img_peopleAdd.setOnClickListener((v) -> {
            if (rb_agree.isChecked()) {
                if (people_num < 9 - seat_num) {
                    people_num++;
                }
                tv_addPeople.setText(String.valueOf(people_num));
                tv_maxSeats.setText(String.valueOf(seat_num + people_num));
            } else {
                tv_maxSeats.setText(String.valueOf(seat_num + hasSeat_num));
            }
        });
        // carpoolLuggage cannot drop below the luggage already carried by co-passengers.
        img_carpoolBaggageReduce.setOnClickListener((v) -> {
            if (rb_agree.isChecked()) {
                if (carpoolLuggage > hasBaggage_num) {
                    carpoolLuggage--;
                }
                tv_addBaggage.setText(String.valueOf(carpoolLuggage));
                tv_maxBaggage.setText(String.valueOf(baggage_num + carpoolLuggage));
            } else {
                tv_maxBaggage.setText(String.valueOf(baggage_num + hasBaggage_num));
            }
        });
        // Same sum cap as the own-luggage add button, applied to the co-rider luggage.
        img_carpoolBaggageAdd.setOnClickListener((v) -> {
            if (rb_agree.isChecked()) {
                if (baggage_num + carpoolLuggage < 9) {
                    carpoolLuggage++;
                }
                tv_addBaggage.setText(String.valueOf(carpoolLuggage));
                tv_maxBaggage.setText(String.valueOf(baggage_num + carpoolLuggage));
            } else {
                tv_maxBaggage.setText(String.valueOf(baggage_num + hasBaggage_num));
            }
        });

        // The common-remark button shares remarkListener, which maps its view id to remark class
        // 4.
        fl_commonRemark.setOnClickListener(remarkListener);
        fl_cleanRemark.setOnClickListener((v) -> {
            ed_moreRemark.setText("");
        });

        tv_confirm.setOnClickListener((v) -> {
            createOrder();
        });

        // Each tap flips instant mode. checkInstantOrder then redraws the time fields, reloads the
        // selected* fields and prices again.
        tv_instantCall.setOnClickListener((v) -> {
            isInstant = !isInstant;
            checkInstantOrder();
        });
        // radioOnClick also chooses the initial sharing button, so it must run after the other
        // listeners that read rb_agree.
        changeOnClick();
        radioOnClick();
        customizedListener();
    }

    /**
     * Instant mode greys out date and time, recomputes now plus 20 minutes in Asia/Taipei into the
     * selected fields and now* strings, and shows the instant label instead of a time. Otherwise
     * the selected fields are parsed back from startDate ("y/M/d", three parts) and startTime
     * ("HH:mm", two parts). Either way the price is estimated again, because the fare depends on
     * the hour.
     */
    private void checkInstantOrder() {
        if (isInstant) {
            tv_instantCall.setTextColor(Color.BLACK);
            tv_instantCall.setBackgroundResource(R.drawable.rectangle_yellow_with_stroke_and_shadow);
            tv_startDate.setTextColor(Color.parseColor("#C0C0C0"));
            tv_startTime.setTextColor(Color.parseColor("#C0C0C0"));
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.MINUTE, 20);
            SimpleDateFormat sfd = new SimpleDateFormat("yyyy,MM,dd,HH,mm", Locale.TAIWAN);
            sfd.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
            // Formatting with a comma-separated pattern in the Taipei zone and then splitting
            // yields the local year, month, day, hour and minute. The zero-padded MM is dropped by
            // Integer.valueOf, so nowDate stays unpadded.
            String[] ss = sfd.format(new Date(cal.getTimeInMillis())).split(",");
            selectedYear = Integer.valueOf(ss[0]);
            selectedMonth = Integer.valueOf(ss[1]);
            selectedDay = Integer.valueOf(ss[2]);
            selectedHour = Integer.valueOf(ss[3]);
            selectedMinute = Integer.valueOf(ss[4]);
            nowTime = String.format("%02d:%02d", selectedHour, selectedMinute);
            nowDate = selectedYear + "/" + selectedMonth + "/" + selectedDay;
            tv_startDate.setText(nowDate);
            tv_startTime.setText(getString(R.string.instant));
        } else {
            tv_instantCall.setTextColor(Color.parseColor("#C0C0C0"));
            tv_instantCall.setBackgroundResource(R.drawable.rectangle_white_with_stroke_and_shadow);
            tv_startDate.setTextColor(Color.BLACK);
            tv_startTime.setTextColor(Color.BLACK);

            String[] ss = startDate.split("/");
            String[] ss2 = startTime.split(":");
            selectedYear = Integer.valueOf(ss[0]);
            selectedMonth = Integer.valueOf(ss[1]);
            selectedDay = Integer.valueOf(ss[2]);
            selectedHour = Integer.valueOf(ss2[0]);
            selectedMinute = Integer.valueOf(ss2[1]);

            tv_startDate.setText(startDate);
            tv_startTime.setText(startTime);
        }
        showPrice();
    }

    /**
     * While the edited order has co-passengers, the agree button is forced back on, so sharing
     * cannot be turned off. When sharing is turned on, seats and luggage are clamped so each sum
     * fits 9. For example, seat_num 8 with people_num 2 becomes 7. Turning sharing off dims the
     * co-rider controls and shows only the poster's own counts.
     */
    private void radioOnClick() {
        rb_agree.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(orderDetailRes != null && orderDetailRes.results.passenger.length > 1){
                buttonView.setChecked(true);
            }else{
                if (isChecked) {
                    if (seat_num + people_num > 9) {
                        seat_num = 9 - people_num;
                        tv_seat.setText(String.valueOf(seat_num));
                    }
                    if (baggage_num + carpoolLuggage > 9) {
                        baggage_num = 9 - carpoolLuggage;
                        tv_baggage.setText(String.valueOf(baggage_num));
                    }
                    tv_maxSeats.setText(String.valueOf(seat_num + people_num));
                    tv_maxBaggage.setText(String.valueOf(baggage_num + carpoolLuggage));
                    img_peopleReduce.setImageAlpha(255);
                    img_peopleAdd.setImageAlpha(255);
                    img_carpoolBaggageReduce.setImageAlpha(255);
                    img_carpoolBaggageAdd.setImageAlpha(255);
                    tv_addPeople.setAlpha(1f);
                    tv_addBaggage.setAlpha(1f);
                } else {
                    img_peopleReduce.setImageAlpha(64);
                    img_peopleAdd.setImageAlpha(64);
                    img_carpoolBaggageReduce.setImageAlpha(64);
                    img_carpoolBaggageAdd.setImageAlpha(64);
                    tv_addPeople.setAlpha(0.25f);
                    tv_addBaggage.setAlpha(0.25f);
                    tv_maxSeats.setText(String.valueOf(seat_num));
                    tv_maxBaggage.setText(String.valueOf(baggage_num));
                }
            }
        });
        // For an order with co-passengers, choosing not to share is undone and explained with a
        // message.
        rb_disagree.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(orderDetailRes != null && orderDetailRes.results.passenger.length > 1){
                buttonView.setChecked(false);
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.have_share_member_not_modify), false);
            }
        });

        // Both buttons are cleared before tbg_carpool picks the initial one, so that choice starts
        // from a clean state. postMode starts without sharing and any other mode starts with
        // sharing. The listeners above are already attached at this point.
        rb_agree.setChecked(false);
        rb_disagree.setChecked(false);
        if(!getArguments().getBoolean("postMode")){
            tbg_carpool.setInitialRadioButton(rb_agree);
        }else{
            tbg_carpool.setInitialRadioButton(rb_disagree);
        }
    }

    /**
     * The four category icons share one remarkListener, which tells them apart by view id.
     */
    private void customizedListener() {
        img_service.setOnClickListener(remarkListener);
        img_environment.setOnClickListener(remarkListener);
        img_payment.setOnClickListener(remarkListener);
        img_love.setOnClickListener(remarkListener);

        // Clears the selection of every remark in every class and greys all four icons. It then
        // prices again, because the selected remarks decide whether a price can be estimated.
        fl_cleanCustomized.setOnClickListener((v) -> {
            if (orderRemarkRes != null) {
                for (OrderRemarkRes.RemarkClass rc : orderRemarkRes.results) {
                    for (OrderRemarkRes.Remark r : rc.remark) {
                        r.select = false;
                    }
                }
            }
            img_service.setImageResource(R.drawable.icon_service_off);
            img_environment.setImageResource(R.drawable.icon_environment_off);
            img_payment.setImageResource(R.drawable.icon_payment_off);
            img_love.setImageResource(R.drawable.icon_love_gray);
            showPrice();
        });
    }

    /**
     * Both swap buttons share one listener. It exchanges the shown addresses, the other-language
     * strings and both coordinate pairs, so the request fields stay consistent with what is shown.
     */
    private void changeOnClick() {
        View.OnClickListener listener = (View v) -> {
            if(orderDetailRes != null && orderDetailRes.results.passenger.length > 1){
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.have_share_member_not_modify), false);
            }else {
                Toast.makeText(mActivity, getString(R.string.start_end_exchange), Toast.LENGTH_SHORT).show();
                String temp_address = tv_startAddress.getText().toString();
                tv_startAddress.setText(tv_endAddress.getText().toString());
                tv_endAddress.setText(temp_address);
                temp_address = startAddress;
                startAddress = endAddress;
                endAddress = temp_address;
                showPrice();

                double temp = start_lat;
                start_lat = end_lat;
                end_lat = temp;

                temp = start_lon;
                start_lon = end_lon;
                end_lon = temp;
            }
        };
        fl_changeShadow.setOnClickListener(listener);
        fl_changeAddress.setOnClickListener(listener);
    }

    /**
     * Rebuilds the adapter over the cleared list each time region data arrives. Tags come from
     * tagArray at position region - 1, which update() prepares by sorting by index. For example,
     * region 3 reads tagArray.get(2). The argument region takes precedence over the loaded order's
     * region. Regions up to 1 and region 201 get no tags.
     */
    private void spinnerOnItemselected() {
        list.clear();
        listAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, list);
        listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sp_label.setAdapter(listAdapter);
        sp_label.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // privacy_index indexes into list and stays -1 until an item is selected.
                // doOrderPost and doOrderEdit check it before reading.
                privacy_index = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        if(getArguments().getInt("region")>1&&getArguments().getInt("region")!=201){
            int index = getArguments().getInt("region");
            list.addAll(Arrays.asList(tagArray.get(index-1).tags));
        }else if(orderDetailRes != null&&orderDetailRes.results.region>1&&orderDetailRes.results.region!=201){
            int index = orderDetailRes.results.region;
            list.addAll(Arrays.asList(tagArray.get(index-1).tags));
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * The swap controls are shown only when both address texts are non-empty.
     */
    private void changeAddress(){
        if (tv_startAddress.length() > 0 && tv_endAddress.length() > 0) {
            fl_changeAddress.setVisibility(View.VISIBLE);
            fl_changeShadow.setVisibility(View.VISIBLE);
        } else {
            fl_changeAddress.setVisibility(View.GONE);
            fl_changeShadow.setVisibility(View.GONE);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        mActivity.hideKeyboard();
    }

    /**
     * Clearing "orderDetail" makes later reads in onCreateView, setActionBar and setEdit see no
     * order, so a re-created view opens in new-order mode. The orderDetailRes field itself is not
     * cleared here.
     */
    @Override
    public void onStop() {
        super.onStop();
        getArguments().putSerializable("orderDetail", null);
        mActivity.hideKeyboard();
    }

    /**
     * The earliest selectable date is today in Asia/Taipei. The dialog opens on the date currently
     * shown, parsed from "y/M/d" with the month turned to 0-based. Without a shown date it opens
     * on today.
     */
    private void showDateSettingPicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        // startDate gets the 1-based month. If instant mode is on, the simulated click turns it
        // off, and checkInstantOrder then parses startDate back into the selected fields.
        DatePickerDialog.OnDateSetListener datepickerListener = (view, year, monthOfYear, dayOfMonth) -> {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            startDate = year + "/" + (monthOfYear + 1) + "/" + dayOfMonth;
            tv_startDate.setText(startDate);
            tv_startDate.clearAnimation();
            if (isInstant) {
                tv_instantCall.performClick();
            }
        };
        DatePickerDialog datedlg = null;
        if (tv_startDate.length() < 1) {
            datedlg = new DatePickerDialog(mActivity, datepickerListener
                    , calendar.get(Calendar.YEAR)
                    , calendar.get(Calendar.MONTH)
                    , calendar.get(Calendar.DAY_OF_MONTH));
            datedlg.getDatePicker().setCalendarViewShown(false);
        } else {
            String year = tv_startDate.getText().toString().substring(0, tv_startDate.getText().toString().indexOf("/"));
            String month = tv_startDate.getText().toString().substring(tv_startDate.getText().toString().indexOf("/") + 1, tv_startDate.getText().toString().lastIndexOf("/"));
            String day = tv_startDate.getText().toString().substring(tv_startDate.getText().toString().lastIndexOf("/") + 1);
            datedlg = new DatePickerDialog(mActivity, datepickerListener
                    , Integer.valueOf(year)
                    , Integer.valueOf(month) - 1
                    , Integer.valueOf(day));
            datedlg.getDatePicker().setCalendarViewShown(false);
        }
        datedlg.getDatePicker().setMinDate(calendar.getTimeInMillis());
        datedlg.show();
    }

    /**
     * Uses a 24-hour dialog. It opens on startTime when the time text is not empty, and on the
     * current Taipei time otherwise.
     */
    private void showTimeSettingPicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        // Hour and minute are zero-padded so startTime keeps the "HH:mm" form. Picking a time
        // leaves instant mode through the simulated click and then re-estimates the price, since
        // the time band may change.
        TimePickerDialog.OnTimeSetListener timepickerListener = (view, hourOfDay, minute) -> {
            String hour = String.valueOf(hourOfDay);
            String minutes = String.valueOf(minute);
            if (hourOfDay < 10) {
                hour = "0" + hourOfDay;
            }
            if (minute < 10) {
                minutes = "0" + minute;
            }
            selectedHour = hourOfDay;
            selectedMinute = minute;
            startTime = hour + ":" + minutes;
            tv_startTime.setText(startTime);
            tv_startTime.clearAnimation();
            if (isInstant) {
                tv_instantCall.performClick();
            }
            showPrice();
        };
        TimePickerDialog timdlg = null;
        if (tv_startTime.getText().equals("")) {
            timdlg = new TimePickerDialog(mActivity, timepickerListener
                    , calendar.get(Calendar.HOUR_OF_DAY)
                    , calendar.get(Calendar.MINUTE)
                    , true);
        } else {
            String hour = startTime.substring(0, startTime.indexOf(":"));
            String minute = startTime.substring(startTime.lastIndexOf(":") + 1);
            timdlg = new TimePickerDialog(mActivity, timepickerListener
                    , Integer.valueOf(hour)
                    , Integer.valueOf(minute)
                    , true);
        }
        timdlg.show();
    }

    /**
     * Applies a saved list of remark indexes from a history entry or the loaded order. All
     * selections are cleared first, then every remark whose index appears in the array is selected
     * and its category icon is lit (classes 1, 2, 3 and 5; class 4 has no icon). If no remark data
     * has arrived yet, nothing happens.
     */
    public void setCustomizedRemark(int[] index) {
        if (orderRemarkRes != null) {
            for (OrderRemarkRes.RemarkClass rc : orderRemarkRes.results) {
                for (OrderRemarkRes.Remark r : rc.remark) {
                    r.select = false;
                }
            }

            img_service.setImageResource(R.drawable.icon_service_off);
            img_environment.setImageResource(R.drawable.icon_environment_off);
            img_payment.setImageResource(R.drawable.icon_payment_off);

            for (OrderRemarkRes.RemarkClass rc : orderRemarkRes.results) {
                for (OrderRemarkRes.Remark r : rc.remark) {
                    for (int i : index) {
                        if (i == r.index) {
                            r.select = true;

                            if (rc.remarkMode == 1) {
                                img_service.setImageResource(R.drawable.icon_service_on);
                            } else if (rc.remarkMode == 2) {
                                img_environment.setImageResource(R.drawable.icon_environment_on);
                            } else if (rc.remarkMode == 3) {
                                img_payment.setImageResource(R.drawable.icon_payment_on);
                            }else if (rc.remarkMode == 5) {
                                img_love.setImageResource(R.drawable.icon_love);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the map picker with request code 110. point_mode tells setMap which end of the route
     * the result belongs to.
     */
    private void showMapView(String point_mode, String address) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(mActivity, GetAddressMapActivity.class);
        bundle.putString("point_mode", point_mode);
        bundle.putBoolean("Oversea", true);

        if (!address.equals("")) {
            bundle.putString("address", address);
        } else {
            bundle.putString("address", "");
        }

        intent.putExtras(bundle);

        mActivity.startActivityForResult(intent,110);
    }

    /**
     * Receives the picked place. The shown text comes from "address" and the other-language value
     * from "addressMinor". A missing point_mode throws, and an unknown one changes no field but
     * still prices and refreshes the swap button.
     */
    public void setMap(Bundle bundle){
        if(bundle.getString("point_mode").equals("settingViewStartMap")){
            tv_startAddress.setText(bundle.getString("address", ""));
            startAddress = bundle.getString("addressMinor", "");
            start_lat=bundle.getDouble("lat", 0.0);
            start_lon=bundle.getDouble("lon", 0.0);
        }else if(bundle.getString("point_mode").equals("settingViewEndMap")){
            tv_endAddress.setText(bundle.getString("address", ""));
            endAddress = bundle.getString("addressMinor", "");
            end_lat=bundle.getDouble("lat", 0.0);
            end_lon=bundle.getDouble("lon", 0.0);
        }
        showPrice();
        changeAddress();
    }

    /**
     * The start address is always required. The end address may be empty only when an existing
     * order is edited without sharing. The date and time checks are skipped only for a new order
     * in region 0, which doOrderPost sends with the current time.
     */
    private boolean checkOrder() {
        if(((tv_endAddress.length() < 1) && !(isChange && !rb_agree.isChecked())) || tv_startAddress.length() < 1) {
            Toast.makeText(mActivity, getString(R.string.address_enter), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!(getArguments().getInt("region") == 0 && orderDetailRes == null)) {
            if (tv_startDate.getText().equals("")) {
                Toast.makeText(mActivity, getString(R.string.date_enter), Toast.LENGTH_SHORT).show();
                return false;
            }
            if (tv_startTime.getText().equals("")) {
                Toast.makeText(mActivity, getString(R.string.time_enter), Toast.LENGTH_SHORT).show();
                return false;
            }
            // getDateTime refreshes the selected fields from the shown strings before the
            // past-time check. An empty field becomes 0 and so always fails that check.
            getDateTime();
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
            cal.set(selectedYear, selectedMonth - 1, selectedDay, selectedHour, selectedMinute);
            if (cal.getTimeInMillis() < System.currentTimeMillis()) {
                Toast.makeText(mActivity, getString(R.string.start_time_before_now_error), Toast.LENGTH_SHORT).show();
                return false;
            }
            // For region 201 the pickup must not be later than the first entry of the "date" long
            // array from the arguments. That argument must then be present, or this line throws.
            if ((getArguments().getInt("region") == 201)&&(cal.getTimeInMillis() > getArguments().getLongArray("date")[0])) {
                Toast.makeText(mActivity, getString(R.string.take_off_time_before_start_error), Toast.LENGTH_SHORT).show();
                return false;
            }

        }
        return true;
    }

    /**
     * In instant mode the time is read from nowDate and nowTime, fixed when instant was last
     * switched on, rather than recomputed now. A departure that has since fallen into the past is
     * therefore refused by checkOrder.
     */
    private void getDateTime() {
        if (!tv_startDate.getText().equals("")) {
            String[] ss;
            if (isInstant) {
                ss = nowDate.split("/");
            } else {
                ss = startDate.split("/");
            }
            selectedYear = Integer.valueOf(ss[0]);
            selectedMonth = Integer.valueOf(ss[1]);
            selectedDay = Integer.valueOf(ss[2]);
        } else {
            selectedYear = 0;
            selectedMonth = 0;
            selectedDay = 0;
        }

        if (!tv_startTime.getText().equals("")) {
            String[] ss;
            if (isInstant) {
                ss = nowTime.split(":");
            } else {
                ss = startTime.split(":");
            }
            selectedHour = Integer.parseInt(ss[0]);
            selectedMinute = Integer.parseInt(ss[1]);
        } else {
            selectedHour = 0;
            selectedMinute = 0;
        }
    }

    /**
     * Only one history dialog is kept; a previous one is cancelled first. The list passed in is
     * the historyList or favoriteList field itself, so removing rows here also changes the field.
     */
    private void showHistoryDialog(String mode, ArrayList<OrderPostHistoryRes.Result> list) {
        if (historyDialog != null) {
            historyDialog.cancel();
        }
        historyDialog = new Dialog(mActivity, R.style.mydialogstyle);
        history_view = View.inflate(mActivity, R.layout.order_post_history_dialog, null);
        historyDialog.addContentView(history_view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        historyDialog.show();
        historyDialog.setContentView(history_view);
        historyArrayAdapter = new ListOrderPostHistoryDialogAdapter(mActivity, list);
        ListView listView = (ListView) history_view.findViewById(R.id.listView);
        listView.setAdapter(historyArrayAdapter);
        TextView title = (TextView) history_view.findViewById(R.id.title);
        if (mode.equals("History")) {
            title.setText(getString(R.string.historical_record));
        } else {
            title.setText(getString(R.string.favorite_address));
        }

        // The adapter listener is set through a static call, so the latest dialog's handler
        // applies. In History mode a row is deleted on the server and locally at once. In Favorite
        // mode a confirmation dialog is shown first.
        ListOrderPostHistoryDialogAdapter.setAdaperListener((pos) -> {
            if(mode.equals("History")){
                doPassengerOrderPostHistoryDel(list.get(pos).orderID);
                list.remove(pos);
                historyArrayAdapter.notifyDataSetChanged();
                if (list.size() == 0) {
                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.no_records), false);
                    historyDialog.cancel();
                }
            }else {
                showCheckDialog(pos, list);
            }
        });
        FrameLayout btn_ok = (FrameLayout) history_view.findViewById(R.id.btn_ok);
        // Applies every checked row in order, so when several are checked the last one decides the
        // form.
        btn_ok.setOnClickListener((View v) -> {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).check) {
                    callHistory(list.get(i));
                }
            }
            historyDialog.cancel();
        });
        FrameLayout btn_cancel = (FrameLayout) history_view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener((View v) -> {
            historyDialog.cancel();
        });
    }

    /**
     * For regions above 1, the spinner is moved to the entry whose tag equals the history entry's
     * tag. This works only if the tags have already loaded.
     */
    private void callHistory(OrderPostHistoryRes.Result result) {
        if(getArguments().getInt("region") > 1){
            for (int i= 0; i < list.size(); i++) {
                if(list.get(i).equals(result.regionTag)){
                    sp_label.setSelection(i);
                    privacy_index = i;
                }
            }
        }

        Method.logE("st zh", result.route.start.address);
        Method.logE("st en", result.route.start.address_En);
        Method.logE("ed zh", result.route.end.address);
        Method.logE("ed en", result.route.end.address_En);

        // In zh the Chinese address is shown directly. Otherwise it is kept in startAddress for
        // the request and the English form is shown when present. The end address below follows
        // the same rule.
        if (language.contains("zh")) {
            tv_startAddress.setText(result.route.start.address);
        } else {
            startAddress = result.route.start.address;
            if (result.route.start.address_En != null && result.route.start.address_En.length() > 0){
                tv_startAddress.setText(result.route.start.address_En);
            }else {
                tv_startAddress.setText(startAddress);
            }
        }

        if (language.contains("zh")) {
            tv_endAddress.setText(result.route.end.address);
        } else {
            endAddress = result.route.end.address;
            if (result.route.end.address_En != null && result.route.end.address_En.length() > 0){
                tv_endAddress.setText(result.route.end.address_En);
            }else {
                tv_endAddress.setText(endAddress);
            }
        }

        start_lat = result.route.start.lat;
        start_lon = result.route.start.lng;
        end_lat = result.route.end.lat;
        end_lon = result.route.end.lng;
        // historyID is sent as refHistory by doOrderPost. Remarks, place description and icons are
        // restored before pricing, because the selected remarks decide whether an estimate is
        // made.
        historyID = result.orderID;
        ed_moreRemark.setText(result.remark);
        ed_placeDescription.setText(result.startRemark);
        setCustomizedRemark(result.customizedRemark);
        changeAddress();
        showPrice();
    }

    /**
     * Confirmation for removing a favourite, showing its route in the screen language with the
     * same fallback as callHistory.
     */
    private void showCheckDialog(int pos, ArrayList<OrderPostHistoryRes.Result> list) {
        if (checkDialog != null) {
            checkDialog.cancel();
        }
        checkDialog = new AlertDialog.Builder(mActivity).create();
        checkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        checkDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        checkDialog.show();
        View view = View.inflate(mActivity, R.layout.order_post_history_check_dialog, null);
        checkDialog.setContentView(view);
        TextView location_start = (TextView) view.findViewById(R.id.location_start);
        TextView location_end = (TextView) view.findViewById(R.id.location_end);
        if (language.contains("zh")) {
            location_start.setText(list.get(pos).route.start.address);
        } else {
            if (list.get(pos).route.start.address_En!=null && list.get(pos).route.start.address_En.length() > 0){
                location_start.setText(list.get(pos).route.start.address_En);
            }else {
                location_start.setText(list.get(pos).route.start.address);
            }
        }
        if (language.contains("zh")) {
            location_end.setText(list.get(pos).route.end.address);
        } else {
            if (list.get(pos).route.end.address_En!=null && list.get(pos).route.end.address_En.length() > 0){
                location_end.setText(list.get(pos).route.end.address_En);
            }else {
                location_end.setText(list.get(pos).route.end.address);
            }
        }

        Button button_ok = (Button) view.findViewById(R.id.btn_ok);
        Button button_cancel = (Button) view.findViewById(R.id.btn_cancel);
        // The orderID is read before the row is removed, because removal shifts positions. When
        // the last favourite goes, the parent dialog closes too.
        button_ok.setOnClickListener((View v) -> {
            String orderID = list.get(pos).orderID;
            list.remove(pos);
            doOrderFavorite(orderID);
            checkDialog.cancel();
            historyArrayAdapter.notifyDataSetChanged();
            if (list.size() == 0) {
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.no_records), false);
                historyDialog.cancel();
            }
        });
        button_cancel.setOnClickListener((View v) -> {
            checkDialog.cancel();
        });
    }

    /**
     * A single listener object whose title, remarkMode and remarkClass fields keep their values
     * between clicks. Click ids map to classes: service 1, environment 2, payment 3, common remark
     * 4, love 5.
     */
    private View.OnClickListener remarkListener = new View.OnClickListener() {
        String title = "";
        int remarkMode = 0;
        OrderRemarkRes.RemarkClass remarkClass = null;

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.img_service:
                    title = getString(R.string.service_special);
                    remarkMode = 1;
                    break;
                case R.id.img_environment:
                    title = getString(R.string.service_car_status);
                    remarkMode = 2;
                    break;
                case R.id.img_payment:
                    title = getString(R.string.service_pay_method);
                    remarkMode = 3;
                    break;
                case R.id.img_love:
                    title = getString(R.string.service_love);
                    remarkMode = 5;
                    break;
                case R.id.fl_commonRemark:
                    title = getString(R.string.remark_common);
                    remarkMode = 4;
                    break;
            }

            // No dialog opens until remark data has loaded with status 0.
            if(orderRemarkRes == null || orderRemarkRes.status != 0){
                return;
            }

            // If several classes share a remarkMode, the last one in the results is used.
            for(OrderRemarkRes.RemarkClass rc : orderRemarkRes.results){
                if(rc.remarkMode == remarkMode){
                    remarkClass = rc;
                }
            }

            if (remarkClass == null) {
                return;
            }

            AlertDialog window = new AlertDialog.Builder(mActivity).create();
            window.requestWindowFeature(Window.FEATURE_NO_TITLE);
            window.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            window.show();
            View window_view = View.inflate(mActivity, R.layout.remark_order_dialog, null);
            window.setContentView(window_view);

            ListRemarkOrderDialogAdapter adapter = new ListRemarkOrderDialogAdapter(remarkClass);
            TextView tv_title = (TextView) window_view.findViewById(R.id.title);
            FrameLayout leaveBtn = (FrameLayout) window_view.findViewById(R.id.back);
            ListView listView = (ListView) window_view.findViewById(R.id.listview);

            listView.setAdapter(adapter);
            tv_title.setText(title);

            // For choice 1, a class allows at most one selection, and tapping the selected row
            // clears it. For choice 2 each row toggles on its own and its check mark is updated
            // directly. Other choice values ignore taps.
            listView.setOnItemClickListener((p, view, pos, long_type) -> {

                if(remarkClass.choice == 1){
                    boolean flag = remarkClass.remark[pos].select;
                    for(OrderRemarkRes.Remark r : remarkClass.remark){
                        r.select = false;
                    }

                    remarkClass.remark[pos].select = !flag;
                    adapter.notifyDataSetChanged();
                }else if(remarkClass.choice == 2){
                    ImageView check = (ImageView) view.findViewById(R.id.check);
                    remarkClass.remark[pos].select = !(remarkClass.remark[pos].select);
                    check.setVisibility(remarkClass.remark[pos].select ? View.VISIBLE : View.GONE);
                }
            });

            // For class 4, the selected texts are appended to the remark field joined by " , ",
            // e.g. an empty field with A and B selected gives "A , B". Their flags are then
            // cleared so they never count as customised remarks. Other classes only light or grey
            // their icon. The price is estimated again in every case.
            window.setOnDismissListener((DialogInterface dialogInterface) -> {
                if(remarkMode == 4){
                    String tmp = ed_moreRemark.getText().toString();
                    for(OrderRemarkRes.Remark r : remarkClass.remark){
                        if(r.select){
                            if(tmp.equals("")){
                                tmp = r.content;
                            }else{
                                tmp = tmp + " , " + r.content;
                            }
                        }
                        r.select = false;
                        ed_moreRemark.setText(tmp);
                    }
                }else {
                    boolean isCheck = false;
                    for (OrderRemarkRes.Remark r : remarkClass.remark) {
                        if (r.select) {
                            isCheck = true;
                        }
                    }

                    if (remarkMode == 1) {
                        img_service.setImageResource(isCheck ? R.drawable.icon_service_on : R.drawable.icon_service_off);
                    } else if (remarkMode == 2) {
                        img_environment.setImageResource(isCheck ? R.drawable.icon_environment_on : R.drawable.icon_environment_off);
                    } else if (remarkMode == 3) {
                        img_payment.setImageResource(isCheck ? R.drawable.icon_payment_on : R.drawable.icon_payment_off);
                    }else if (remarkMode == 5) {
                        img_love.setImageResource(isCheck ? R.drawable.icon_love : R.drawable.icon_love_gray);
                    }
                }
                showPrice();
            });

            // Dialog.cancel also dismisses, so the back button runs the dismiss handler above.
            leaveBtn.setOnClickListener((view) -> {
                window.cancel();
            });
        }
    };

    /**
     * These do* helpers only start DataManager requests. Their results come back through update().
     */
    private void doOrderRemark(){
        DataManager.getInstance().updateOrderRemark();
    }

    private void doPassengerOrderPostHistory() {
        DataManager.getInstance().updatePassengerOrderPostHistoryData();
    }

    /**
     * On a status-0 reply, update() requests the history list again.
     */
    private void doPassengerOrderPostHistoryDel(String orderID) {
        PassengerOrderPostHistoryDelReq req = new PassengerOrderPostHistoryDelReq();
        req.orderID = orderID;
        DataManager.getInstance().updatePassengerOrderPostHistoryDelData(req);
    }

    private void doOrderFavoriteList() {
        DataManager.getInstance().updateOrderFavoriteListData();
    }

    private void doOrderCount() {
        DataManager.getInstance().updateOrderCountData();
    }

    /**
     * A favourite is removed with mode -1. Any exception while building or sending the request is
     * only printed.
     */
    private void doOrderFavorite(String orderID) {
        try {
            OrderFavoriteReq req = new OrderFavoriteReq();
            req.orderID = orderID;
            req.mode = -1;
            DataManager.getInstance().updateOrderFavorite(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the edit request from the current form. Co-rider seats and luggage are sent as 0 when
     * not sharing. The price range is the latest estimate, or the range loaded by setEdit if no
     * estimate has finished since. In zh the shown text goes to address and address_En stays
     * empty. Otherwise address takes the other-language string and address_En takes the shown
     * text.
     */
    private void doOrderEdit(long goTime) {
        OrderEditReq req = new OrderEditReq();
        req.orderID = getArguments().getString("orderID");
        req.goTime = goTime;
        if (privacy_index >= 0) {
            req.regionTag = list.get(privacy_index);
        } else {
            req.regionTag = "";
        }
        req.isShare = rb_agree.isChecked();
        if (req.isShare) {
            req.carpoolSeat = people_num;
            req.carpoolLuggage = carpoolLuggage;
        } else {
            req.carpoolSeat = 0;
            req.carpoolLuggage = 0;
        }
        req.requireSeat = seat_num;
        req.luggage = baggage_num;
        req.priceLimit_Upper = priceLimit_Upper;
        req.priceLimit_Lower = priceLimit_Lower;
        req.startAddress = new Address();
        req.startAddress.address = language.contains("zh") ? tv_startAddress.getText().toString() : startAddress;
        req.startAddress.address_En = language.contains("zh") ? "" : tv_startAddress.getText().toString();
        req.startAddress.latlng= new double[2];
        req.startAddress.latlng[0] = start_lat;
        req.startAddress.latlng[1] = start_lon;
        req.endAddress = new Address();
        req.endAddress.address = language.contains("zh") ? tv_endAddress.getText().toString() : endAddress;
        req.endAddress.address_En = !language.contains("zh") ? tv_endAddress.getText().toString() : "";
        req.endAddress.latlng= new double[2];
        req.endAddress.latlng[0] = end_lat;
        req.endAddress.latlng[1] = end_lon;
        req.remark = ed_moreRemark.getText().toString();
        req.startRemark = ed_placeDescription.getText().toString();


        List<Integer> list = new ArrayList<>();
        if (orderRemarkRes != null && orderRemarkRes.status == 0) {
            for (OrderRemarkRes.RemarkClass rc : orderRemarkRes.results) {
                for (OrderRemarkRes.Remark r : rc.remark) {
                    if (r.select) {
                        list.add(r.index);
                    }
                }
            }
        } else if (orderDetailRes != null && orderDetailRes.results.customizedRemark != null) {
            // Without the remark list the order's own remarks are sent back unchanged.
            for (int r : orderDetailRes.results.customizedRemark) list.add(r);
        }

        // When nothing is selected an empty array is sent. doOrderPost leaves the field unset in
        // that case.
        int[] customizedRemark = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            customizedRemark[i] = list.get(i);
        }

        req.customizedRemark = customizedRemark;
        req.isImmediate = isInstant;

        // The loading dialog stays up until update() receives an OrderEditRes.
        Toast.makeText(mActivity, getString(R.string.update), Toast.LENGTH_SHORT).show();
        DialogManager.getInstance().showLoading(mActivity);
        DataManager.getInstance().updateOrderEditData(req);
    }

    /**
     * A region-0 order departs at the current time, not the picked one. The tag is fixed for
     * regions 1 and 201. Otherwise it comes from the spinner and is also written into the
     * arguments as "regionTag".
     */
    private void doOrderPost(long goTime) {
        OrderPostReq req = new OrderPostReq();
        if(getArguments().getInt("region")==0){
            req.goTime = Calendar.getInstance().getTimeInMillis();
        }else if(getArguments().getBoolean("postMode")){
            req.goTime = goTime;
        }else{
            req.goTime = goTime;
        }

        req.isShare = rb_agree.isChecked();
        if(getArguments().getInt("region")==1){
            req.regionTag = "不分區";
        }else if(getArguments().getInt("region")==201){
            req.regionTag = "虎航專區";
        }else if (privacy_index >= 0) {
            req.regionTag = list.get(privacy_index);
            getArguments().putString("regionTag", list.get(privacy_index));
        }else {
            req.regionTag = "";
        }

        req.region = getArguments().getInt("region");
        req.requireSeat = seat_num;
        req.priceLimit_Upper = priceLimit_Upper;
        req.priceLimit_Lower = priceLimit_Lower;
        req.luggage = baggage_num;
        if (req.isShare) {
            req.carpoolSeat = people_num;
            req.carpoolLuggage = carpoolLuggage;
        } else {
            req.carpoolSeat = 0;
            req.carpoolLuggage = 0;
        }
        req.startAddress = new Address();
        req.startAddress.address = language.contains("zh") ? tv_startAddress.getText().toString() : startAddress;
        // address_En is filled only when the language contains "en". For a language that is
        // neither zh nor en, address carries the other-language string and address_En is empty.
        req.startAddress.address_En = language.contains("en") ? tv_startAddress.getText().toString() : "";
        req.startAddress.latlng= new double[2];
        req.startAddress.latlng[0] = start_lat;
        req.startAddress.latlng[1] = start_lon;
        req.endAddress = new Address();
        req.endAddress.address = language.contains("zh") ? tv_endAddress.getText().toString() : endAddress;
        req.endAddress.address_En = language.contains("en") ? tv_endAddress.getText().toString() : "";
        req.endAddress.latlng= new double[2];
        req.endAddress.latlng[0] = end_lat;
        req.endAddress.latlng[1] = end_lon;
        req.remark = ed_moreRemark.getText().toString();
        req.startRemark =ed_placeDescription.getText().toString();
        // historyID is the order most recently loaded from history or from the edited order, and
        // empty if neither was loaded.
        req.refHistory = historyID;

        // Every order gets one-element placeholder arrays, except region 201, which takes its
        // title and date arrays from the arguments.
        if(getArguments().getInt("region")!=201){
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
        }else{
            req.extraInfo = new ExtraInfo();
            req.extraInfo.title = new String[getArguments().getStringArray("title").length];
            req.extraInfo.title = getArguments().getStringArray("title");
            req.extraInfo.date = new long[getArguments().getLongArray("date").length];
            req.extraInfo.date = getArguments().getLongArray("date");
            req.extraInfo.link = new String[1];
            req.extraInfo.link[0] = "";
            req.extraInfo.img = new String[1];
            req.extraInfo.img[0] = "";
            req.extraInfo.setting = new String[1];
            req.extraInfo.setting[0] = "";
        }


        List<Integer> list = new ArrayList<>();
        if (orderRemarkRes != null && orderRemarkRes.status == 0) {
            for (OrderRemarkRes.RemarkClass rc : orderRemarkRes.results) {
                for (OrderRemarkRes.Remark r : rc.remark) {
                    if (r.select) {
                        list.add(r.index);
                    }
                }
            }
            // customizedRemark stays unset unless at least one remark is selected.
            if(list.size()>0){
                int[] customizedRemark = new int[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    customizedRemark[i] = list.get(i);
                }
                req.customizedRemark = customizedRemark;
            }
        }
        req.isImmediate = isInstant;
        Toast.makeText(mActivity, getString(R.string.post_btn), Toast.LENGTH_SHORT).show();
        DialogManager.getInstance().showLoading(mActivity);
        DataManager.getInstance().updateOrderPostData(req);
    }

    /**
     * UI work is posted to the main thread with runOnUiThread. The remark, history and favourite
     * fields are assigned on the calling thread.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof OrderEditRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderEditRes orderEditRes = (OrderEditRes) arg;
                // A successful edit closes the screen only when the returned orderID matches this
                // order. Status 5 gets the co-passenger message, and any other failure shows the
                // first server error if there is one.
                if (orderEditRes.status == 0) {
                    if ((orderEditRes.orderID).equals(getArguments().getString("orderID"))) {
                        Toast.makeText(mActivity, getString(R.string.update_success), Toast.LENGTH_SHORT).show();
                        mActivity.getSupportFragmentManager().popBackStack();
                    }
                } else   if (orderEditRes.status == 5){
                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.have_share_member_not_modify), false);
                } else if (orderEditRes.errMsgs.length > 0) {
                    DialogManager.getInstance().showMessage(mActivity, orderEditRes.errMsgs[0], false);
                }
            });
        }else if(arg instanceof OrderRemarkRes){
            // setEdit runs on every remark reply, even a failed one, so the passed order is
            // applied again each time one arrives. It runs after orderRemarkRes is set, so its
            // remark icons can light.
            OrderRemarkRes data = (OrderRemarkRes) arg;
            if (data.status == 0) {
                orderRemarkRes = (OrderRemarkRes) arg;
            }

            mActivity.runOnUiThread(() -> {
                setEdit();
            });
        }else if(arg instanceof PassengerOrderPostHistoryDelRes) {
            PassengerOrderPostHistoryDelRes data = (PassengerOrderPostHistoryDelRes) arg;
            if (data.status == 0) {
                doPassengerOrderPostHistory();
            }
        }else if(arg instanceof OrderCountRes) {
            // Regions are sorted by index so spinnerOnItemselected can read region n at position n
            // - 1. When editing, the spinner is then moved to the order's own tag.
            OrderCountRes data = (OrderCountRes) arg;
            if(data.status == 0){
                tagArray.clear();
                if(data.results.region!=null&&data.results.region.length>0) {
                    tagArray.addAll(Arrays.asList(data.results.region));
                    Collections.sort(tagArray, new tagsComparator());
                }

                mActivity.runOnUiThread(() -> {
                    spinnerOnItemselected();
                    if (orderDetailRes != null&&(getArguments().getInt("region")>1||orderDetailRes.results.region>1)) {
                        for (int i= 0; i < list.size(); i++) {
                            if(list.get(i).equals(orderDetailRes.results.regionTag)){
                                sp_label.setSelection(i);
                                privacy_index = i;
                            }
                        }
                    }
                });
            }
        }else if(arg instanceof OrderPostRes) {
            // After a successful post, the saved draft row is deleted and record is cleared so
            // onDestroy does not save it again. A region-1 order in postMode opens the detail
            // screen for the new orderID; any other order returns to the previous screen.
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderPostRes orderPostRes = (OrderPostRes) arg;
                if (orderPostRes.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.post_success), Toast.LENGTH_SHORT).show();
                    DataManager.getInstance().getSQLiteDatabase().delete("api", "api='OrderPostRecord'", null);
                    record = false;
                    if(getArguments().getInt("region")==1&&getArguments().getBoolean("postMode")){
                        Intent intent = new Intent(mActivity, BNActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("Choice", 1);
                        bundle.putString("orderID", orderPostRes.orderID);
                        bundle.putInt("region", getArguments().getInt("region"));
                        bundle.putSerializable("FragmentType", BNFragmentEnum.OrderDetailFragment);
                        intent.putExtras(bundle);
                        mActivity.startActivity(intent);
                    }else {
                        mActivity.onBackPressed();
                    }
                } else {
                    DialogManager.getInstance().showMessage(mActivity, orderPostRes.errMsgs[0], false);
                }
            });
        } else if (arg instanceof OrderFavoriteListRes) {
            // History and favourites are replaced only on status 0, so a failed refresh keeps the
            // previous entries.
            OrderFavoriteListRes data = (OrderFavoriteListRes) arg;
            if (data.status == 0) {
                favoriteList.clear();
                favoriteList.addAll(Arrays.asList(data.results));
            }
        } else if (arg instanceof OrderPostHistoryRes) {
            OrderPostHistoryRes data = (OrderPostHistoryRes) arg;
            if (data.status == 0) {
                historyList.clear();
                historyList.addAll(Arrays.asList(data.results));
            }
        }
    }

    /**
     * Loads the passed order into every control. Because orderDetailRes is set only here, the
     * co-passenger guards in the listeners take effect only after remark data has arrived. A new
     * order just gets a price estimate.
     */
    private void setEdit() {
        if (getArguments().getSerializable("orderDetail") != null) {
            orderDetailRes = (OrderDetailRes) getArguments().getSerializable("orderDetail");

            if (language.contains("zh")) {
                tv_startAddress.setText(orderDetailRes.results.route.start.address);
                tv_endAddress.setText(orderDetailRes.results.route.end.address);
            } else {
                startAddress = orderDetailRes.results.route.start.address;
                endAddress = orderDetailRes.results.route.end.address;
                if (orderDetailRes.results.route.start.address_En != null && orderDetailRes.results.route.start.address_En.length()>0){
                    tv_startAddress.setText(orderDetailRes.results.route.start.address_En);
                }else {
                    tv_startAddress.setText(orderDetailRes.results.route.start.address);
                }
                if (orderDetailRes.results.route.end.address_En != null && orderDetailRes.results.route.end.address_En.length()>0){
                    tv_endAddress.setText(orderDetailRes.results.route.end.address_En);
                }else {
                    tv_endAddress.setText(orderDetailRes.results.route.end.address);
                }
            }

            priceLimit_Upper = orderDetailRes.results.priceLimit_Upper;
            priceLimit_Lower = orderDetailRes.results.priceLimit_Lower;

            // A saved range of 0 to 0, or a saved price of -1, is shown as a driver quote rather
            // than an amount.
            if(priceLimit_Upper == 0 && priceLimit_Lower == 0){
                tv_refer.setVisibility(View.INVISIBLE);
                tv_price.setText(getString(R.string.subject_driver_quote));
                tv_dollar.setVisibility(View.INVISIBLE);

            }else{
                tv_refer.setVisibility(View.VISIBLE);
                if(orderDetailRes.results.price==-1){
                    tv_price.setText(getString(R.string.subject_driver_quote));
                }else{
                    tv_price.setText(priceLimit_Lower + " ~ " + priceLimit_Upper);
                }
                tv_dollar.setVisibility(View.VISIBLE);
            }

            start_lat = orderDetailRes.results.route.start.lat;
            start_lon = orderDetailRes.results.route.start.lng;
            end_lat = orderDetailRes.results.route.end.lat;
            end_lon = orderDetailRes.results.route.end.lng;
            historyID = orderDetailRes.results.orderID;

            if(orderDetailRes.results.region<=1) {
                ll_area.setVisibility(View.GONE);
            }else {
                ll_area.setVisibility(View.VISIBLE);
            }
            hasSeat_num = 0;
            hasBaggage_num = 0;
            // passenger[0] is treated as the poster and the rest as co-passengers. For seats [2,
            // 1, 3], hasSeat_num is 4 and seat_num is 2. people_num is then 4 plus the order's
            // remaining seatNum.
            if (orderDetailRes.results.passenger.length > 1) {
                for (int i = 1; i < orderDetailRes.results.passenger.length; i++) {
                    hasSeat_num = hasSeat_num + orderDetailRes.results.passenger[i].seatNum;
                    hasBaggage_num = hasBaggage_num + orderDetailRes.results.passenger[i].luggage;
                }
            }

            seat_num = orderDetailRes.results.passenger[0].seatNum;
            baggage_num = orderDetailRes.results.passenger[0].luggage;
            tv_seat.setText(String.valueOf(seat_num));
            tv_baggage.setText(String.valueOf(baggage_num));
            people_num = hasSeat_num + orderDetailRes.results.seatNum;
            tv_addPeople.setText(String.valueOf(people_num));
            carpoolLuggage = hasBaggage_num + orderDetailRes.results.luggageRemain;
            tv_addBaggage.setText(String.valueOf(carpoolLuggage));

            // Sharing is restored from the order the same way radioOnClick sets it for a new post,
            // so the clamping and dimming listeners apply.
            rb_agree.setChecked(false);
            rb_disagree.setChecked(false);
            if(orderDetailRes.results.isShare){
                tbg_carpool.setInitialRadioButton(rb_agree);
            }else{
                tbg_carpool.setInitialRadioButton(rb_disagree);
            }

            if (rb_agree.isChecked()) {
                tv_maxSeats.setText(String.valueOf(seat_num + people_num));
                tv_maxBaggage.setText(String.valueOf(baggage_num + carpoolLuggage));
            } else {
                tv_maxSeats.setText(String.valueOf(seat_num));
                tv_maxBaggage.setText(String.valueOf(baggage_num));
            }


            ed_moreRemark.setText(orderDetailRes.results.remark);
            ed_placeDescription.setText(orderDetailRes.results.startRemark);
            setCustomizedRemark(orderDetailRes.results.customizedRemark);
            // isInstant must be set before checkInstantOrder. setTime loads goTime into the start*
            // strings that the non-instant branch parses.
            isInstant = orderDetailRes.results.isImmediate;

            setTime(true, orderDetailRes.results.goTime);
            checkInstantOrder();

            ll_hint.setVisibility(View.GONE);
        } else {
            showPrice();
        }

    }

    /**
     * A region-1 order in postMode that was never posted is saved as JSON in the api table under
     * "OrderPostRecord". INSERT OR REPLACE keeps at most one draft for each key. Coordinates and
     * remark indexes are stored as strings. Any exception skips the save, including one from
     * reading remark data that never arrived.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(getArguments().getInt("region")==1&&record&&getArguments().getBoolean("postMode")){
            try {
                JSONObject object = new JSONObject();
                JSONArray array = new JSONArray();

                object.put("startAddr", tv_startAddress.getText().toString());
                object.put("start_lat", String.valueOf(start_lat));
                object.put("start_lon", String.valueOf(start_lon));
                object.put("startRemark", ed_placeDescription.getText().toString());

                object.put("endAddr", tv_endAddress.getText().toString());
                object.put("end_lat", String.valueOf(end_lat));
                object.put("end_lon", String.valueOf(end_lon));

                object.put("remark", ed_moreRemark.getText().toString());
                for (OrderRemarkRes.RemarkClass rc : orderRemarkRes.results) {
                    for (OrderRemarkRes.Remark r : rc.remark) {
                        if (r.select) {
                            array.put(String.valueOf(r.index));
                        }
                    }
                }
                object.put("customizedRemark", array);
                DataManager.getInstance().getSQLiteDatabase().execSQL("INSERT OR REPLACE INTO api(api, json) VALUES(?, ?)", new Object[]{"OrderPostRecord", object.toString()});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * With both addresses, the price is either left to the driver or estimated asynchronously.
     * With only a start address it is always a driver quote. With no start address nothing
     * changes.
     */
    private void showPrice(){
        if(tv_startAddress.length() > 0 && tv_endAddress.length() > 0){
            // Without remark data, or with a selected remark outside 200-499, the price is left to the driver
            boolean isDriverQuote = true;
            if(orderRemarkRes != null && orderRemarkRes.status == 0){
                isDriverQuote = false;
                for (OrderRemarkRes.RemarkClass rc : orderRemarkRes.results) {
                    for (OrderRemarkRes.Remark r : rc.remark) {
                        if(r.select && (r.index >= 500 || r.index <= 199)){
                            isDriverQuote = true;
                        }
                    }
                }
            }

            if (isDriverQuote) {
                tv_refer.setVisibility(View.INVISIBLE);
                tv_price.setText(getString(R.string.subject_driver_quote));
                tv_dollar.setVisibility(View.INVISIBLE);
            } else {

                // The range is cleared to "estimating", and isGetPriceLimit blocks createOrder
                // until a result arrives. The coordinates are read now, when the request is built.
                tv_refer.setVisibility(View.INVISIBLE);
                tv_price.setText(getString(R.string.estimating));
                tv_dollar.setVisibility(View.INVISIBLE);

                LatLng start = new LatLng(start_lat, start_lon);
                LatLng end = new LatLng(end_lat, end_lon);
                isGetPriceLimit = false;
                DistanceMatrixApiRequest distanceMatrixApiRequest = DistanceMatrixApi.newRequest(DistanceGet.getInstance().getContext()).origins(start)
                        .destinations(end)
                        .mode(TravelMode.DRIVING)
                        .language("zh-TW");

                distanceMatrixApiRequest.setCallback(new PendingResult.Callback<DistanceMatrix>() {
                    @Override
                    public void onResult(DistanceMatrix result) {
                        Gson gson = new GsonBuilder().setPrettyPrinting().create();
                        // The library result is serialised with Gson and read back into
                        // DistanceMatrixRes so its fields can be accessed directly.
                        DistanceMatrixRes distanceMatrixRes = new Gson().fromJson(gson.toJson(result), DistanceMatrixRes.class);

                        String district = "台北";

                        // For a language other than zh, the comma part naming a County wins over
                        // one naming a City, and the first part is the fallback. " Foo City" gives
                        // "Foo": the substring drops the leading space and the space before the
                        // suffix. In zh, the district is the text before the first occurrence of
                        // either of two marker characters. If neither appears, the default is
                        // kept.
                        if (!language.equals("zh")) {
                            String[] st = tv_startAddress.getText().toString().split(",");
                            int index = -1;
                            for (int i = 0; i < st.length; i++) {
                                if (st[i].contains("County")) {
                                    index = i;
                                    break;
                                }
                            }

                            for (int i = 0; i < st.length; i++) {
                                if (index != -1) {
                                    break;
                                }

                                if (st[i].contains("City")) {
                                    index = i;
                                    break;
                                }
                            }

                            if (index == -1) {
                                index = 0;
                            }

                            if (st[index].contains("County")) {
                                district = st[index].substring(1, st[index].indexOf("County") - 1);
                            } else if (st[index].contains("City")) {
                                district = st[index].substring(1, st[index].indexOf("City") - 1);
                            } else {
                                district = "Taipei";
                            }
                        } else {
                            if (tv_startAddress.getText().toString().contains("縣")) {
                                district = tv_startAddress.getText().toString().substring(0, tv_startAddress.getText().toString().indexOf("縣"));
                            } else if (tv_startAddress.getText().toString().contains("市")) {
                                district = tv_startAddress.getText().toString().substring(0, tv_startAddress.getText().toString().indexOf("市"));
                            }
                        }


                        // With no distance the method returns early: the text stays "estimating"
                        // and isGetPriceLimit stays false.
                        if (distanceMatrixRes.rows[0].elements[0].distance == null) {
                            Method.logE("OrderPostFragment DistanceMatrix exception", "no distance");
                            return;
                        }
                        int distance = distanceMatrixRes.rows[0].elements[0].distance.inMeters;
                        EstimatePrice estimatePrice = new EstimatePrice();

                        boolean flag = language.equals("zh");
                        int index = estimatePrice.getIndex(district, flag);
                        long dprice = estimatePrice.getPrice(distance, index, isInstant ? nowTime : startTime);
                        // The upper limit is 1.2 times the estimate, truncated. For example, 250
                        // gives 300 to 250 before the minimum-fare check below.
                        priceLimit_Upper = Double.valueOf(dprice * 1.2).longValue();
                        priceLimit_Lower = Double.valueOf(dprice * 1.0).longValue();

                        // The lower limit never goes below the minimum fare of the time band
                        int hour = Integer.parseInt((isInstant ? nowTime : startTime).substring(0, 2));
                        // Hours 23 through 5 use the night table and all other hours the daytime
                        // table. For example, a lower limit of 150 against a minimum of 200
                        // becomes 200.
                        if (hour >= 23 || hour <= 5) {
                            int min = Integer.parseInt(estimatePrice.night[index][2]);
                            if (priceLimit_Lower < min) {
                                priceLimit_Lower = min;
                            }
                        } else if (hour < 23 && hour > 5) {
                            int min = Integer.parseInt(estimatePrice.daytime[index][2]);
                            if (priceLimit_Lower < min) {
                                priceLimit_Lower = min;
                            }
                        }

                        // The flag is set before the UI update, so a confirm can be accepted once
                        // the limits are stored, even before the range is drawn.
                        isGetPriceLimit = true;
                        mActivity.runOnUiThread(() -> {
                            tv_refer.setVisibility(View.VISIBLE);
                            tv_price.setText(priceLimit_Lower + " ~ " + priceLimit_Upper);
                            tv_dollar.setVisibility(View.VISIBLE);
                        });
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // Failures are only logged. isGetPriceLimit stays false, so createOrder
                        // ignores confirms until a later estimate succeeds.
                        Method.logE("OrderPostFragment DistanceMatrix exception", e.toString());
                    }
                });
            }
        }else if(tv_startAddress.length() > 0 && tv_endAddress.length() < 1){
            tv_price.setText(getString(R.string.subject_driver_quote));
        }
    }

    /**
     * Orders regions by ascending index. Long.compare avoids the overflow that subtracting two
     * indexes could cause.
     */
    private class tagsComparator implements Comparator<OrderCountRes.Region> {
        @Override
        public int compare(OrderCountRes.Region o1, OrderCountRes.Region o2) {
            return Long.compare(o1.index, o2.index);
        }
    }
}
