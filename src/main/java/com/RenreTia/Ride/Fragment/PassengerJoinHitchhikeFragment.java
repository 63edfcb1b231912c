/*
 * Builds the passenger form for joining an existing ride order, with route ends, departure date
 * and time, seat and luggage counts, price and a remark, and sends it as an OrderUserJoinReq
 * through DataManager. Fragment arguments fill in the addresses, coordinates, fee hint, order ID
 * and an optional departure time. Map picks come back through setMap. On start the fragment
 * requests the passenger's past posted orders, and the reply reaches update, which fills
 * historyList. The history dialog can copy a past route into the form or delete an entry. The date
 * and time live both as on-screen text and as the selected* fields, and checkPosting re-parses the
 * text into the fields before validating and sending.
 */
package com.RenreTia.Ride.Fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.RenreTia.Ride.Activity.GetAddressMapActivity;
import com.RenreTia.Ride.Adapter.ListOrderPostHistoryDialogAdapter;
import com.RenreTia.Ride.DataType.OrderPostHistory_OrderFavoriteList.OrderPostHistoryRes;
import com.RenreTia.Ride.DataType.OrderUserJoin.Address;
import com.RenreTia.Ride.DataType.OrderUserJoin.OrderUserJoinReq;
import com.RenreTia.Ride.DataType.OrderUserJoin.OrderUserJoinRes;
import com.RenreTia.Ride.DataType.PassengerOrderPostHistoryDel.PassengerOrderPostHistoryDelReq;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;

import java.util.TimeZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Observable;

/**
 * DataManager replies arrive through update. update moves to the UI thread with runOnUiThread
 * before it touches views or historyList.
 */
public class PassengerJoinHitchhikeFragment extends ObserverFragment{
    private View v;
    private LinearLayout StartDate_layout,StarTime_layout;
    private TextView postViewStartAddr,postViewEndAddr;
    private TextView StartDate,StartTime,seat,baggage,tv_confirm,startRemark;
    private EditText remark,price_et;
    private ImageView seat_set_1,seat_set_2,baggage_set1,baggage_set2;
    private FrameLayout history;

    /**
     * The month is held 1-based: setNowTime adds 1 and getDateTime parses the shown text, so every
     * Calendar.set that uses it subtracts 1.
     */
    private int selectedYear, selectedMonth, selectedDay;
    private int selectedHour,selectedMinute;
    /**
     * Route end coordinates come from the arguments, setMap or a chosen history entry. They are
     * sent as latlng pairs with latitude first.
     */
    private double start_lat ,start_lon,end_lat ,end_lon;
    private String language;

    /**
     * The stepper listeners keep seats within 1 to 9 and luggage within 0 to 9.
     */
    private int seat_num = 1, baggage_num = 0;

    private OrderPostHistoryRes postHistoryRes;
    private ListOrderPostHistoryDialogAdapter historyArrayAdapter;
    private Dialog historyDialog;
    private AlertDialog checkDialog;
    /**
     * Shared by the history button, the history dialog and the delete confirmation. update
     * replaces its contents only on a successful reply, and a delete removes the entry in place.
     */
    private ArrayList<OrderPostHistoryRes.Result> historyList = new ArrayList<>();
    private View history_view;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_passneger_join_hitchhike, container, false);

        setActionBar();
        findView();
        // Read once per view creation. callHistory and showCheckDialog only test whether it
        // contains "zh" to choose between the plain and the English address.
        language = DataManager.getInstance().getSP().getLanguage();

        return v;
    }

    private void setActionBar(){
        mActivity.setTitle(getString(R.string.take_back_car));
        mActivity.setBack(true);
        // The action bar confirm button and tv_confirm both go through nextPage, so both run the
        // same validation.
        mActivity.setButtonText(1, getString(R.string.confirm)).setOnClickListener(v -> nextPage());
    }

    private void findView(){
        StartDate_layout = (LinearLayout)v.findViewById(R.id.StartDate_layout);
        StarTime_layout = (LinearLayout)v.findViewById(R.id.StarTime_layout);

        postViewStartAddr = (TextView)v.findViewById(R.id.postViewStartAddr);
        postViewEndAddr=(TextView)v.findViewById(R.id.postViewEndAddr);
        StartDate=(TextView)v.findViewById(R.id.StartDate);
        StartTime=(TextView)v.findViewById(R.id.StarTime);
        seat=(TextView)v.findViewById(R.id.seat);
        baggage=(TextView)v.findViewById(R.id.baggage);
        tv_confirm=(TextView)v.findViewById(R.id.tv_confirm);
        startRemark = (TextView)v.findViewById(R.id.remarkAddress);
        remark = (EditText)v.findViewById(R.id.remarkAddress);
        price_et=(EditText)v.findViewById(R.id.price_et);
        seat_set_1=(ImageView) v.findViewById(R.id.seat_set_1);
        seat_set_2=(ImageView) v.findViewById(R.id.seat_set_2);
        baggage_set1=(ImageView) v.findViewById(R.id.baggage_set_1);
        baggage_set2=(ImageView) v.findViewById(R.id.baggage_set_2);
        history=(FrameLayout) v.findViewById(R.id.history);
    }

    @Override
    public void onStart() {
        super.onStart();
        DataManager.getInstance().getLocalData(OrderPostHistoryRes.class);
        // A fresh history request goes out on every start, and the reply lands later in update.
        // Until it arrives historyList may be empty, and tapping history then shows the no-records
        // message.
        doPassengerOrderPostHistory();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard that the price or remark field may have opened, so it does not
        // stay over the next screen.
        mActivity.hideKeyboard();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // getArguments() is dereferenced directly here. The addresses and all four coordinates are
        // copied only when a start address was passed; otherwise the text stays as laid out and
        // the coordinates stay 0.0.
        if (getArguments().getString("startAddr")!=null) {
            postViewStartAddr.setText(getArguments().getString("startAddr"));
            postViewEndAddr.setText(getArguments().getString("endAddr"));
            start_lat = getArguments().getDouble("start_lat");
            start_lon = getArguments().getDouble("start_lon");
            end_lat = getArguments().getDouble("end_lat");
            end_lon = getArguments().getDouble("end_lon");
        }

        // A positive goTime argument becomes the initial departure. Otherwise setNowTime starts
        // from the current time plus 20 minutes.
        setNowTime(getArguments()!=null && getArguments().getLong("goTime")>0);
        historyOnClick();
        AddressOnClick();
        StarTimeOnClick();
        seatOnClick();
        BaggageOnClick();
        feeOnClick();

        tv_confirm.setOnClickListener(v-> nextPage());
    }

    /**
     * Calendar.add carries into the day, month and year, so at 23:50 the default becomes 00:10 on
     * the next day. Hour and minute are zero-padded, so 9:05 shows as "09:05", but the date parts
     * are not padded, giving "Y/M/D".
     */
    private void setNowTime(boolean hasGoTime){
        Calendar cld = Calendar.getInstance();

        if(!hasGoTime)
            cld.add(Calendar.MINUTE,20);
        else
            cld.setTimeInMillis(getArguments().getLong("goTime"));

        selectedYear = cld.get(cld.YEAR);
        selectedMonth = cld.get(cld.MONTH) +1;
        selectedDay = cld.get(cld.DAY_OF_MONTH);
        selectedHour=cld.get(cld.HOUR_OF_DAY);
        selectedMinute=cld.get(cld.MINUTE);
        String hour = selectedHour < 10?"0"+selectedHour:String.valueOf(selectedHour);
        String minute = selectedMinute < 10?"0"+selectedMinute:String.valueOf(selectedMinute);
        StartDate.setText(selectedYear + "/" + selectedMonth + "/" + selectedDay);
        StartTime.setText(hour+":"+minute);
    }

    private void AddressOnClick() {
        postViewStartAddr.setOnClickListener(v -> showMapView("settingViewStartMap", postViewStartAddr.getText().toString()));
        postViewEndAddr.setOnClickListener(v -> showMapView("settingViewEndMap", postViewEndAddr.getText().toString()));
    }

    /**
     * point_mode tells the map screen which end is being picked, and setMap checks the same two
     * values. An empty address is still put into the bundle, as "".
     */
    private void showMapView(String point_mode,String address) {
        Intent intent = new Intent(mActivity, GetAddressMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("point_mode", point_mode);
        bundle.putBoolean("Oversea",true);
        if(!address.equals("")){
            bundle.putString("address", address);
        } else{
            bundle.putString("address", "");
        }
        intent.putExtras(bundle);
        mActivity.startActivityForResult(intent, 109);
    }

    private void StarTimeOnClick() {
        StarTime_layout.setOnClickListener(v->showTimeSettingPicker());
    }

    private void seatOnClick() {
        seat_set_1.setOnClickListener(v -> {
            // Lower bound for seats is 1. The text is rewritten even when the count did not
            // change.
            if(seat_num>1){
                seat_num-=1;
            }
            seat.setText(String.valueOf(seat_num));
        });

        seat_set_2.setOnClickListener(v -> {
            if(seat_num<9){
                seat_num+=1;
            }
            seat.setText(String.valueOf(seat_num));
        });
    }

    private void BaggageOnClick(){
        baggage_set1.setOnClickListener(v -> {
            // Luggage can go down to 0, unlike seats.
            if(baggage_num>0){
                baggage_num-=1;
            }
            baggage.setText(String.valueOf(baggage_num));
        });

        baggage_set2.setOnClickListener(v -> {
            if(baggage_num<9){
                baggage_num+=1;
            }
            baggage.setText(String.valueOf(baggage_num));
        });
    }

    private void feeOnClick() {
        // The fee argument is only a hint, so the field's text stays empty and checkPosting still
        // asks the user to enter a price.
        price_et.setHint(getArguments().getString("fee"));
    }

    private void historyOnClick() {
        history.setOnClickListener(v->{
            // An empty list shows a message instead of an empty dialog.
            if (historyList.size() == 0){
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.no_records), false);
            }else {
                showHistoryDialog(historyList);
            }
        });
    }

    private void showHistoryDialog(ArrayList<OrderPostHistoryRes.Result> resultList) {
        // Any earlier history dialog is cancelled first, so only one is open at a time.
        if (historyDialog != null)
            historyDialog.cancel();

        historyDialog = new Dialog(mActivity,R.style.mydialogstyle);
        history_view = View.inflate(mActivity, R.layout.order_post_history_dialog,null);
        historyDialog.addContentView(history_view,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        historyDialog.show();
        historyDialog.setContentView(history_view);
        historyArrayAdapter = new ListOrderPostHistoryDialogAdapter(mActivity,resultList);
        ListView listview = (ListView)history_view.findViewById(R.id.listView);
        listview.setAdapter(historyArrayAdapter);
        TextView title = (TextView)history_view.findViewById(R.id.title);
        title.setText(getString(R.string.historical_record));

        // Called on the adapter class rather than on historyArrayAdapter. A row tap passes its
        // position to showCheckDialog in "History" mode, which asks before deleting that entry.
        ListOrderPostHistoryDialogAdapter.setAdaperListener(position -> showCheckDialog("History",position,resultList));

        FrameLayout btn_ok = (FrameLayout)history_view.findViewById(R.id.btn_ok);
        FrameLayout btn_cancel = (FrameLayout)history_view.findViewById(R.id.btn_cancel);
        btn_ok.setOnClickListener(v -> {
            // Every checked entry is applied in list order. Each call overwrites the same views
            // and coordinates, so when several are checked the last one wins.
            for (int i = 0; i < resultList.size(); i++) {
                if (resultList.get(i).check) {
                    callHistory(resultList.get(i));
                }
            }
            historyDialog.cancel();
        });
        btn_cancel.setOnClickListener(v -> historyDialog.cancel());
    }

    private void callHistory(OrderPostHistoryRes.Result result) {
        // For a "zh" language the plain address is used. Otherwise address_En is used when it is
        // non-null and non-empty, and the plain address otherwise. The end address below follows
        // the same rule.
        if (language.contains("zh")) {
            postViewStartAddr.setText(result.route.start.address);
        } else {
            if (result.route.start.address_En != null && result.route.start.address_En.length() > 0) {
                postViewStartAddr.setText(result.route.start.address_En);
            } else {
                postViewStartAddr.setText(result.route.start.address);
            }
        }
        if (language.contains("zh")) {
            postViewEndAddr.setText(result.route.end.address);
        } else {
            if (result.route.end.address_En != null && result.route.end.address_En.length() > 0) {
                postViewEndAddr.setText(result.route.end.address_En);
            } else {
                postViewEndAddr.setText(result.route.end.address);
            }
        }
        // The history entry's lat and lng replace whatever coordinates the form held, so the sent
        // coordinates match the copied address text.
        start_lat = result.route.start.lat;
        start_lon = result.route.start.lng;
        end_lat = result.route.end.lat;
        end_lon = result.route.end.lng;

        remark.setText(result.remark);
        startRemark.setText(result.startRemark);
    }

    /**
     * Returns the confirm button, though the caller here ignores it. mode picks what confirming
     * does, and only "History" is handled.
     */
    private Button showCheckDialog(String mode, int position ,ArrayList<OrderPostHistoryRes.Result> historyList){
        if(checkDialog!=null)
            checkDialog.cancel();

        checkDialog =new AlertDialog.Builder(mActivity).create();
        checkDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        checkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        checkDialog.show();
        View view = View.inflate(mActivity, R.layout.order_post_history_check_dialog,null);
        checkDialog.setContentView(view);
        TextView startAddr = (TextView)view.findViewById(R.id.location_start);
        TextView endAddr = (TextView)view.findViewById(R.id.location_end);

        // Uses the same language rule as callHistory, so the confirmation shows the same address
        // the list row would copy.
        if (language.contains("zh")) {
            startAddr.setText(historyList.get(position).route.start.address);
        } else {
            if (historyList.get(position).route.start.address_En != null && historyList.get(position).route.start.address_En.length() > 0) {
                startAddr.setText(historyList.get(position).route.start.address_En);
            } else {
                startAddr.setText(historyList.get(position).route.start.address);
            }
        }
        if (language.contains("zh")) {
            endAddr.setText(historyList.get(position).route.end.address);
        } else {
            if (historyList.get(position).route.end.address_En != null && historyList.get(position).route.end.address_En.length() > 0) {
                endAddr.setText(historyList.get(position).route.end.address_En);
            } else {
                endAddr.setText(historyList.get(position).route.end.address);
            }
        }

        Button ok = (Button)view.findViewById(R.id.btn_ok);
        Button cancel = (Button)view.findViewById(R.id.btn_cancel);
        ok.setOnClickListener(v -> {
            // The order ID is read before the removal, because afterwards position may point at a
            // different entry or past the end.
            String orderID = historyList.get(position).orderID;
            historyList.remove(position);

            if(mode.equals("History")) {
                // The server delete request is sent while the local list has already dropped the
                // entry. The dialog does not wait for a reply.
                doPassengerOrderPostHistoryDel(orderID);
                checkDialog.cancel();
                // Refreshes the open history list after the in-place removal.
                historyArrayAdapter.notifyDataSetChanged();

                // Deleting the last entry closes the history dialog and shows the no-records
                // message.
                if (historyList.size() == 0){
                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.no_records), false);
                    historyDialog.cancel();
                }
            }
        });
        cancel.setOnClickListener(v -> checkDialog.cancel());

        return ok;
    }

    private void showTimeSettingPicker(){
        Calendar cal = Calendar.getInstance();
        TimePickerDialog timePickerDialog;
        // Only the hour and minute change. The date fields stay as they were, and the text is
        // zero-padded the way setNowTime formats it.
        TimePickerDialog.OnTimeSetListener listener = (view, pickerHour, pickerMinute) -> {

            String pickerHour_String=String.valueOf(pickerHour);
            String pickerMinute_String=String.valueOf(pickerMinute);
            if(pickerHour<10) pickerHour_String="0"+pickerHour;
            if(pickerMinute<10) pickerMinute_String="0"+pickerMinute;

            Calendar myCal = Calendar.getInstance();
            myCal.set(selectedYear,selectedMonth,selectedDay,pickerHour,pickerMinute);
            selectedHour=pickerHour;
            selectedMinute=pickerMinute;

            StartTime.setText(pickerHour_String+":"+pickerMinute_String);
            StartTime.clearAnimation();
        };

        // With no time shown, the picker opens at the current time. Otherwise it parses the
        // "HH:mm" text, so "09:05" opens at 9 and 5 in 24-hour mode.
        if(StartTime.getText().equals("")){
            timePickerDialog = new TimePickerDialog(mActivity, listener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
        }else{
            String hour = StartTime.getText().toString().substring(0, StartTime.getText().toString().indexOf(":"));
            String minute =  StartTime.getText().toString().substring(StartTime.getText().toString().lastIndexOf(":")+1);
            timePickerDialog = new TimePickerDialog(mActivity, listener, Integer.valueOf(hour), Integer.valueOf(minute), true);
        }
        timePickerDialog.show();
    }

    /**
     * Public entry point for a map pick. The point_mode values match those sent by showMapView;
     * any other value leaves the form unchanged.
     */
    public void setMap(Bundle bundle ){
        if (bundle.getString("point_mode").equals("settingViewStartMap")){
            postViewStartAddr.setText(bundle.getString("address"));
            start_lat = bundle.getDouble("lat");
            start_lon = bundle.getDouble("lon");
        }else if(bundle.getString("point_mode").equals("settingViewEndMap")){
            postViewEndAddr.setText(bundle.getString("address"));
            end_lat = bundle.getDouble("lat");
            end_lon = bundle.getDouble("lon");
        }
    }
    private void nextPage(){
        // Nothing is sent unless every check passes.
        if(checkPosting())
            doOrderUserJoinReq();
    }

    /**
     * Checks run in order: end address, start address, date, time, a departure not in the past,
     * then price. The first failure shows a toast and returns false.
     */
    private boolean checkPosting() {
        if(postViewEndAddr.getText().equals("")) {
            Toast.makeText(mActivity, getString(R.string.address_enter), Toast.LENGTH_SHORT).show();
            return false;
        }
        if(postViewStartAddr.getText().equals("")){
            Toast.makeText(mActivity, getString(R.string.address_enter), Toast.LENGTH_SHORT).show();
            return false;
        }
        if(StartDate.getText().equals("")){
            Toast.makeText(mActivity, getString(R.string.date_enter), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (StartTime.getText().equals("")){
            Toast.makeText(mActivity, getString(R.string.time_enter), Toast.LENGTH_SHORT).show();
            return false;
        }
        // Re-parses the visible date and time so the fields match the screen, whatever set them
        // last.
        getDateTime();
        Calendar myCal = Calendar.getInstance();
        myCal.setTimeZone(TimeZone.getDefault());
        // The fields are rebuilt from the on-screen text just above, so this month is 1-based and
        // the 1 is taken off. The date and time are read as device-zone wall-clock time before
        // being compared with the current instant.
        myCal.set(selectedYear,selectedMonth-1,selectedDay,selectedHour,selectedMinute);
        // A departure earlier than the current instant is rejected; for example 14:30 chosen while
        // the clock reads 14:45 fails here.
        if(myCal.getTimeInMillis() < System.currentTimeMillis()){
            Toast.makeText(mActivity, getString(R.string.start_time_before_now_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (price_et.getText().toString().equals("")){
            Toast.makeText(mActivity,getString(R.string.quote_enter),Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Splits the date at the first and last "/" and the time at ":", so "10:07" gives hour 10 and
     * minute 7. Empty text sets the parts to 0. A part that is not a number makes parseInt throw.
     */
    private void getDateTime(){
        if(!StartDate.getText().equals("")){
            selectedYear = Integer.parseInt(StartDate.getText().toString().substring(0,StartDate.getText().toString().indexOf("/")));
            selectedMonth = Integer.parseInt(StartDate.getText().toString().substring(StartDate.getText().toString().indexOf("/")+1, StartDate.getText().toString().lastIndexOf("/")));
            selectedDay = Integer.parseInt(StartDate.getText().toString().substring(StartDate.getText().toString().lastIndexOf("/")+1));
        }else{
            selectedYear = 0;
            selectedMonth = 0;
            selectedDay = 0;
        }
        if(!StartTime.getText().equals("")){
            selectedHour = Integer.parseInt(StartTime.getText().toString().substring(0,StartTime.getText().toString().indexOf(":")));
            selectedMinute = Integer.parseInt(StartTime.getText().toString().substring(StartTime.getText().toString().lastIndexOf(":")+1));
        }else{
            selectedHour = 0;
            selectedMinute = 0;
        }
    }

    private void doPassengerOrderPostHistory(){
        DataManager.getInstance().updatePassengerOrderPostHistoryData();
    }

    private void doPassengerOrderPostHistoryDel(String orderID){
        PassengerOrderPostHistoryDelReq req = new PassengerOrderPostHistoryDelReq();
        req.orderID = orderID;
        DataManager.getInstance().updatePassengerOrderPostHistoryDelData(req);
    }

    /**
     * Uses the fields as checkPosting left them. The whole build is inside the try, so a
     * non-numeric price throws NumberFormatException, which is only printed: no request is sent
     * and no loading dialog appears.
     */
    private void doOrderUserJoinReq() {
        Calendar myCal = Calendar.getInstance();
        // Like checkPosting, this Calendar uses the device's default time zone, so goTime matches
        // the instant validated there.
        myCal.set(selectedYear,selectedMonth-1,selectedDay,selectedHour,selectedMinute);
        try {
            OrderUserJoinReq req = new OrderUserJoinReq();
            req.orderID = getArguments().getString("orderID");
            req.seatNum = seat_num ;
            // The price is sent as a whole number, so text such as "12.5" fails to parse.
            req.price = Integer.parseInt(price_et.getText().toString());
            req.goTime = myCal.getTimeInMillis();

            req.luggage = baggage_num;
            req.message = remark.getText().toString();

            req.startAddress = new Address();
            req.startAddress.address = postViewStartAddr.getText().toString();
            // latlng holds latitude at index 0 and longitude at index 1; the end address below
            // follows the same layout.
            req.startAddress.latlng = new double[2];
            req.startAddress.latlng[0] = start_lat;
            req.startAddress.latlng[1] = start_lon;

            req.endAddress = new Address();
            req.endAddress.address = postViewEndAddr.getText().toString();
            req.endAddress.latlng = new double[2];
            req.endAddress.latlng[0] = end_lat;
            req.endAddress.latlng[1] = end_lon;

            req.startRemark = startRemark.getText().toString();

            DataManager.getInstance().updateOrderUserJoinData(req);
            // The loading dialog opens after the request is handed to DataManager, and update
            // cancels it when an OrderUserJoinRes arrives.
            DialogManager.getInstance().showLoading(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable o, Object data) {

        // Replies are told apart by their type. Other data types are ignored.
        if (data instanceof OrderUserJoinRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderUserJoinRes response = (OrderUserJoinRes) data;

                // Status 0 means accepted: a toast is shown and the fragment leaves the back
                // stack. Any other status shows the first entry of errMsgs.
                if (response.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.wait_review), Toast.LENGTH_SHORT).show();
                    mActivity.getSupportFragmentManager().popBackStack();

                } else {
                    DialogManager.getInstance().showMessage(mActivity, response.errMsgs[0], false);
                }
            });


        } else if (data instanceof OrderPostHistoryRes) {
            //call history
            mActivity.runOnUiThread(() -> {
                postHistoryRes = (OrderPostHistoryRes) data;

                // Only a successful reply replaces the list, by clearing it and then adding every
                // result. A failed reply keeps the previous entries.
                if (postHistoryRes.status == 0) {

                    historyList.clear();

                    Collections.addAll(historyList, postHistoryRes.results);
                }
            });
        }
    }
}
