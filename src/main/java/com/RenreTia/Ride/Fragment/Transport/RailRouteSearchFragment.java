/*
 * Shows rail timetables and trip searches in two modes set by the "mode" argument: mode 1 lists
 * one station's departures for a chosen date and direction, and any other mode searches trains
 * between two stations. Type 3 uses the Rail/TRA endpoints and type 4 the Rail/THSR ones. Data
 * comes back through PTXGet callbacks and through update(), which DataManager calls with station
 * lists, route records, ticket links and TRA route data; station IDs resolved there start the
 * origin-destination lookup. If no direct timetable is found, doRailRouteGet asks the Google
 * Directions service for a rail itinerary and keeps one route of at most three train legs. Those
 * legs fill up to three switch buttons whose index is the shared direction field, and tapping a
 * row opens a per-train stop list that a countdown timer refreshes until myOnKeyDown closes it.
 */
package com.RenreTia.Ride.Fragment.Transport;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Adapter.Transport.Rail.DailyTimetableODAdapter;
import com.RenreTia.Ride.Adapter.Transport.Rail.DailyTrainTimetableODAdapter;
import com.RenreTia.Ride.Adapter.Transport.Rail.RailStationTimetableAdapter;
import com.RenreTia.Ride.Adapter.Transport.Rail.RailTimetableStationAdapter;
import com.RenreTia.Ride.Adapter.Transport.Rail.TimetableTrainNoAdapter;
import com.RenreTia.Ride.DataType.GoogleAPI.Directions.DirectionsRes;
import com.RenreTia.Ride.DataType.GoogleAPI.Directions.Step;
import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.PTXTicket.PTXTicketRes;
import com.RenreTia.Ride.DataType.Point;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordRes;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordUpdateReq;
import com.RenreTia.Ride.DataType.StationTrain.Station;
import com.RenreTia.Ride.DataType.StationTrain.StationTrainRes;
import com.RenreTia.Ride.DataType.TRARoute.TRARouteReq;
import com.RenreTia.Ride.DataType.TRARoute.TRARouteRes;
import com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableOD.DailyTimetableODRes;
import com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableOD.DailyTrainTimetableODRes;
import com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableStation.DailyStationTimetableTrainDateRes;
import com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableStation.DailyTimetableStationRes;
import com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableTrainNo.DailyTimetableTrainNoRes;
import com.RenreTia.Ride.DataType.Transport.Rail.GeneralTimetableTrainNo.GeneralTrainTimetableTrainNoRes;
import com.RenreTia.Ride.DataType.Transport.Rail.ODFare.THSRODFareRes;
import com.RenreTia.Ride.DataType.Transport.Rail.ODFare.TRAODFareRes;
import com.RenreTia.Ride.DataType.Transport.Rail.StopTime;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.GoogleAPI.DirectionGet;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.Transport.PTXGet;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Observable;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Extends ObserverFragment so that update() receives DataManager results; mActivity, the host
 * activity, supplies the title, the action-bar buttons, dialogs and navigation.
 */
public class RailRouteSearchFragment extends ObserverFragment {
    private View rootView;
    private LinearLayout titleLayout, switchLayout, switchLayout2, switchLayout3, fareLayout2, generalTimetableLayout, service_layout, dateLayout;
    private TextView switchText, switchText2, switchText3, fareText, fareText2, fareText3, fareText4, fareText5, fareText6, fareText7, fareText8, fareText9,
            itemText, itemText2, itemText3, itemText4, railText, fareTitleText, fareTitleText2, fareTitleText3, fareTitleText4, travelText, directionText, dateText, timeText, wheelchair_text, breastfeed_text, text;
    private ImageView loveIcon, orderIcon, switchImg, switchImg2, switchImg3, wheelchair_img, breastfeed_img;
    private ListView listView, listView2;
    private DirectionsRes directionsRes;
    private DailyTimetableODRes dailyTimetableODRes;
    private ArrayList<DailyTimetableODRes.Result> dailyTimetableODList;
    private DailyTimetableODAdapter dailyTimetableODAdapter;
    private DailyTrainTimetableODRes dailyTrainTimetableODRes;
    private ArrayList<DailyTrainTimetableODRes.TrainTimetable> dailyTrainTimetableODList;
    private DailyTrainTimetableODAdapter dailyTrainTimetableODAdapter;
    private ArrayList<DailyStationTimetableTrainDateRes.StationTimetable.Timetable> dailyStationTimetableList;
    private RailStationTimetableAdapter railStationTimetableAdapter;
    private ArrayList<DailyTimetableStationRes.Result> dailyTimetableStationList;
    private RailTimetableStationAdapter railTimetableStationAdapter;
    private ArrayList<StopTime> generalTimetableList;
    private TimetableTrainNoAdapter timetableTrainNoAdapter;
    private LinearLayout ll_divider;
    /**
     * Lower-case year, month (1-based), day, hour and minute hold the requested travel time from
     * the arguments, and the date picker changes them; capitalised Year..Minute hold the current
     * Asia/Taipei time from updateTime and are compared with them. direction is the selected
     * switch button (0 to 2), position is the row the list scrolls to, and type can be replaced
     * per leg by doDailyTimetableOD.
     */
    private int type, mode, direction, year, month, day, hour, minute, Year, Month, Day, Hour, Minute, position = 0;
    /**
     * Holds one entry per switch button, in the order setTransferButton fills them: 3 when the
     * leg's departure stop contains 火車站, 4 otherwise. doDailyTimetableOD reads entry direction, so
     * the order must match the buttons.
     */
    private ArrayList<Integer> transferType = new ArrayList<>();
    /**
     * isFirst limits the favourite check on route records to the first reply; isLove tracks
     * whether the current start/end pair is a favourite; isGet requests ticket links once per
     * fragment instance; isDrivingDirection requests TRA route data only for the first TRA station
     * timetable.
     */
    private boolean isFirst = true, isLove, isGet = false, isDrivingDirection = false;
    private TRARouteRes traRouteRes;
    private StationTrainRes stationTrainRes;
    private Point startPoint = new Point(), endPoint = new Point();
    /**
     * Filled from PTXTicketRes. The order icon opens index 1 for TRA trips and index 0 otherwise,
     * and does nothing while either entry is null.
     */
    private String[] url = new String[2];
    /**
     * trainNo is written when the live timer finishes and cleared by myOnKeyDown; the station IDs
     * are resolved in update(); an empty userID means no logged-in user, which sends the favourite
     * button to the login screen.
     */
    private String language, trainNo, startStationID, endStationID, userID = "";
    private DailyStationTimetableTrainDateRes dailyStationTimetableTrainDateRes;
    private DailyTimetableStationRes dailyTimetableStationRes;
    /**
     * Drives the live refresh of the open train's stop list; onPause, myOnKeyDown and each new
     * doLiveTrainTimer call cancel it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Scratch calendar shared by several methods: updateTime, doRailRouteGet, doODFare and the
     * dialog's OK handler each replace it before use, and showDateSettingPicker moves it forward
     * to get the latest date it allows.
     */
    private Calendar calendar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading indicator stays up until a PTX or Directions callback calls cancelLoading.
        DialogManager.getInstance().showLoading(mActivity);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rail_route_search, container, false);
        // Later code checks only whether language contains "zh" or "en", so any failure to read
        // the stored setting falls back to Chinese text.
        try {
            language = DataManager.getInstance().getSP().getLanguage();
        } catch (Exception e) {
            language = "zh";
        }
        // The arguments are read without a null check, so the fragment must be created with a
        // Bundle that holds these keys. The time values seed the date picker and are the earliest
        // departure accepted when origin-destination results are filtered.
        type = getArguments().getInt("type");
        mode = getArguments().getInt("mode");
        year = getArguments().getInt("year");
        month = getArguments().getInt("month");
        day = getArguments().getInt("day");
        hour = getArguments().getInt("hour");
        minute = getArguments().getInt("minute");
        // Must run before any comparison of the requested date with today's Year/Month/Day.
        updateTime();

        setActionBar();
        findView();
        // In mode 1 this label later gives doGeneralTimetableTrainNo the station to mark in a
        // train's stop list, so it must hold the plain station name, optionally followed by a
        // station suffix.
        directionText.setText(language.contains("zh") ? getArguments().getString("stationName") : getArguments().getString("stationNameEn"));
        dateText.setText(year + "/" + month + "/" + day);
        timeText.setText(String.format("%02d : %02d", hour, minute));
        // Station-timetable mode shows the station icon, hides the divider and labels the two
        // switch buttons by type; for type 3 the buttons pick directions 0 and 1 of the TRA data.
        if (mode == 1) {
            ((ImageView) rootView.findViewById(R.id.img)).setImageResource(type == 3 ? R.drawable.transport_train_station : R.drawable.transport_rail_station);
            ll_divider.setVisibility(View.GONE);
            switchText.setText(getString(type == 3 ? R.string.departure_train : R.string.north_train));
            switchText2.setText(getString(type == 3 ? R.string.return_train : R.string.south_train));
        } else {
            rootView.findViewById(R.id.directionLayout).setVisibility(View.GONE);
            rootView.findViewById(R.id.timeLayout).setVisibility(View.VISIBLE);
            ll_divider.setVisibility(View.VISIBLE);
            itemText2.setText(getString(R.string.departure_time));
            itemText3.setText(getString(R.string.train_total_time));
            itemText4.setVisibility(View.VISIBLE);
            switchLayout2.setVisibility(View.GONE);
            if (type == 3) {
                switchText.setText("");
                switchText2.setText("");
            }
        }
        setListen();
        return rootView;
    }

    /**
     * Captures the current wall-clock time in Asia/Taipei. Month is made 1-based so it compares
     * directly with the month argument; for example, March gives Calendar.MONTH 2 and Month 3.
     */
    private void updateTime() {
        calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));//定位時區
        Year = calendar.get(Calendar.YEAR);
        Month = calendar.get(Calendar.MONTH) + 1;
        Day = calendar.get(Calendar.DAY_OF_MONTH);
        Hour = calendar.get(Calendar.HOUR_OF_DAY);
        Minute = calendar.get(Calendar.MINUTE);
    }

    private void setActionBar() {
        // Title and buttons depend on mode; the favourite button is hidden in station-timetable
        // mode, where there is no start/end pair to store.
        mActivity.setTitle(getString(mode == 1 ? R.string.timetable : R.string.search_route));
        mActivity.setBack(true);
        loveIcon = mActivity.setButton(2, R.drawable.transport_love_icon2);
        orderIcon = mActivity.setButton(1, R.drawable.ticket);
        loveIcon.setVisibility(mode == 1 ? View.GONE : View.VISIBLE);
        // The icon and isLove flip at once after the update request is sent, without waiting for a
        // result: mode 4 is sent when the pair is a favourite, mode 3 when it is not.
        loveIcon.setOnClickListener(v -> {
            if (userID.equals("")) {
                changeToLoginFragment();
            } else {
                if (isLove) {
                    doRouteRecordUpdate(4);
                    loveIcon.setImageResource(R.drawable.transport_love_icon2);
                    Toast.makeText(mActivity, getString(R.string.favorite_delete), Toast.LENGTH_SHORT).show();
                } else {
                    doRouteRecordUpdate(3);
                    loveIcon.setImageResource(R.drawable.transport_love_icon3);
                    Toast.makeText(mActivity, getString(R.string.favorite_add_success), Toast.LENGTH_SHORT).show();
                }
                isLove = !isLove;
            }
        });
        // The ticket link depends on the leg in use: the Directions leg when a route was computed,
        // otherwise the fragment's type.
        orderIcon.setOnClickListener(v -> {
            if (url[0] != null && url[1] != null) {
                if (directionsRes != null) {
                    // steps[direction] is the leg shown by the active switch. filterString2 has
                    // already ended its stop name in 火車站 or 高鐵站, so a name containing 火車 selects
                    // the TRA link.
                    if (directionsRes.routes[0].legs[0].steps[direction].transit_details.departure_stop.name.contains("火車"))
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url[1])));
                    else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url[0])));
                } else if (type == 3) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url[1])));
                else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url[0])));
            }
        });
    }


    /**
     * Caches every view used later; this must run before setListen, initList and any data callback
     * that touches these fields.
     */
    private void findView() {
        travelText = rootView.findViewById(R.id.travelText);
        switchText = rootView.findViewById(R.id.switchText);
        switchText2 = rootView.findViewById(R.id.switchText2);
        switchText3 = rootView.findViewById(R.id.switchText3);

        fareTitleText = rootView.findViewById(R.id.fareTitleText);
        fareTitleText2 = rootView.findViewById(R.id.fareTitleText2);
        fareTitleText3 = rootView.findViewById(R.id.fareTitleText3);
        fareTitleText4 = rootView.findViewById(R.id.fareTitleText4);
        fareText = rootView.findViewById(R.id.fareText);
        fareText2 = rootView.findViewById(R.id.fareText2);
        fareText3 = rootView.findViewById(R.id.fareText3);
        fareText4 = rootView.findViewById(R.id.fareText4);
        fareText5 = rootView.findViewById(R.id.fareText5);
        fareText6 = rootView.findViewById(R.id.fareText6);
        fareText7 = rootView.findViewById(R.id.fareText7);
        fareText8 = rootView.findViewById(R.id.fareText8);
        fareText9 = rootView.findViewById(R.id.fareText9);

        railText = rootView.findViewById(R.id.railText);
        itemText = rootView.findViewById(R.id.itemText);
        itemText2 = rootView.findViewById(R.id.itemText2);
        itemText3 = rootView.findViewById(R.id.itemText3);
        itemText4 = rootView.findViewById(R.id.itemText4);
        directionText = rootView.findViewById(R.id.directionText);
        dateText = rootView.findViewById(R.id.dateText);
        timeText = rootView.findViewById(R.id.timeText);
        wheelchair_text = rootView.findViewById(R.id.wheelchair_text);
        breastfeed_text = rootView.findViewById(R.id.breastfeed_text);
        text = rootView.findViewById(R.id.text);
        // Layout
        dateLayout = rootView.findViewById(R.id.dateLayout);
        titleLayout = rootView.findViewById(R.id.titleLayout);
        switchLayout = rootView.findViewById(R.id.switchLayout);
        switchLayout2 = rootView.findViewById(R.id.switchLayout2);
        switchLayout3 = rootView.findViewById(R.id.switchLayout3);
        ll_divider = rootView.findViewById(R.id.ll_divider);
        fareLayout2 = rootView.findViewById(R.id.fareLayout2);
        generalTimetableLayout = rootView.findViewById(R.id.generalTimetableLayout);
        service_layout = rootView.findViewById(R.id.service_layout);
        // ImageView
        switchImg = rootView.findViewById(R.id.switchImg);
        switchImg2 = rootView.findViewById(R.id.switchImg2);
        switchImg3 = rootView.findViewById(R.id.switchImg3);
        wheelchair_img = rootView.findViewById(R.id.wheelchair_img);
        breastfeed_img = rootView.findViewById(R.id.breastfeed_img);
        // ListView
        listView = rootView.findViewById(R.id.listView);
        listView2 = rootView.findViewById(R.id.listView2);
    }

    private void setListen() {
        // The date can only be changed in station-timetable mode; in route mode the requested date
        // from the arguments is fixed.
        if (mode == 1) dateLayout.setOnClickListener(onClickListener);
        // Layout
        switchLayout.setOnClickListener(onClickListener);
        switchLayout2.setOnClickListener(onClickListener);
        switchLayout3.setOnClickListener(onClickListener);
        service_layout.setOnClickListener(onClickListener);
    }

    /**
     * Opens a spinner-style date picker bounded from now to 59 days ahead for type 3 or 27 days
     * ahead otherwise. A chosen date updates year/month/day and the label, then reloads the
     * station timetable with the loading indicator shown.
     */
    private void showDateSettingPicker() {
        updateTime();
        DatePickerDialog datepicker;

        // An empty label seeds the picker with today from updateTime; onCreateView normally fills
        // the label, so the parsing branch is the usual path.
        if (dateText.length() < 1) {
            datepicker = new DatePickerDialog(
                    mActivity,
                    (view, year, month, dayOfMonth) -> {
                        this.year = year;
                        this.month = month + 1;
                        day = dayOfMonth;
                        dateText.setText(year + "/" + (month + 1) + "/" + dayOfMonth);
                        dateText.clearAnimation();
                        DialogManager.getInstance().showLoading(mActivity);
                        doDailyStationTimetable();
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            datepicker.getDatePicker().setCalendarViewShown(false);
        } else {
            // The label is split as Y/M/D: the text before the first slash, between the slashes
            // and after the last slash. The picker wants a 0-based month, so a label month of 3 is
            // passed as 2, and a picked month of 2 is stored back as 3.
            String year = dateText.getText().toString().substring(0, dateText.getText().toString().indexOf("/"));
            String month = dateText.getText().toString().substring(dateText.getText().toString().indexOf("/") + 1, dateText.getText().toString().lastIndexOf("/"));
            String day = dateText.getText().toString().substring(dateText.getText().toString().lastIndexOf("/") + 1);
            datepicker = new DatePickerDialog(
                    mActivity,
                    (view, year1, month1, dayOfMonth) -> {
                        this.year = year1;
                        this.month = month1 + 1;
                        this.day = dayOfMonth;
                        dateText.setText(year1 + "/" + (month1 + 1) + "/" + dayOfMonth);
                        dateText.clearAnimation();
                        DialogManager.getInstance().showLoading(mActivity);
                        doDailyStationTimetable();
                    },
                    Integer.parseInt(year),
                    Integer.parseInt(month) - 1,
                    Integer.parseInt(day));
            datepicker.getDatePicker().setCalendarViewShown(false);
        }
        // The minimum is taken before the calendar is advanced, so the order matters: moving the
        // days first would raise both bounds.
        datepicker.getDatePicker().setMinDate(calendar.getTimeInMillis());
        if (type == 3) calendar.add(Calendar.DATE, 59);
        else calendar.add(Calendar.DATE, 27);
        datepicker.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        datepicker.show();
    }

    /**
     * In station mode this re-filters the last cached response for the new direction without a
     * network call. In route mode it fetches the timetable for the Directions leg at that index.
     * In both cases the selected button is then restyled.
     */
    private void changeDirection() {
        if (mode == 1) {
            // && binds tighter than ||, so this reads as (type 3 with a TRA response cached) or
            // (type 4 with a THSR response cached); before the first response only the button
            // backgrounds change.
            if (type == 3 && dailyStationTimetableTrainDateRes != null || type == 4 && dailyTimetableStationRes != null) {
                if (type == 3) {
                    dailyStationTimetableList.clear();
                    // Only the first StationTimetable whose Direction equals the switch index is
                    // used; the adapter is told whether that is direction 0.
                    for (DailyStationTimetableTrainDateRes.StationTimetable item : dailyStationTimetableTrainDateRes.StationTimetables)
                        if (item.Direction == direction) {
                            railStationTimetableAdapter.setDirection(item.Direction == 0);
                            dailyStationTimetableList.addAll(Arrays.asList(item.TimeTables));
                            break;
                        }
                    // The rows are fresh objects from the cached response, so origin and terminal
                    // names from traRouteRes must be copied onto them again.
                    setTRADrivingDirection();
                    // The next departure is highlighted only when the chosen date is today. With
                    // the current time at 14:05, a 13:59 row is unmarked and a 14:05 row is
                    // marked, because equal hours compare minutes with >=.
                    if (Year == year && Month == month && Day == day)
                        for (int i = 0; i < dailyStationTimetableList.size(); i++) {
                            // DepartureTime is expected as HH:mm: characters 0-1 are the hour and
                            // 3-4 the minute.
                            int time = Integer.parseInt(dailyStationTimetableList.get(i).DepartureTime.substring(0, 2));
                            int time2 = Integer.parseInt(dailyStationTimetableList.get(i).DepartureTime.substring(3, 5));
                            if (time > Hour || (time == Hour && time2 >= Minute)) {
                                dailyStationTimetableList.get(i).isSelect = true;
                                position = i;
                                break;
                            } else dailyStationTimetableList.get(i).isSelect = false;
                        }
                    railStationTimetableAdapter.notifyDataSetChanged();
                } else {
                    dailyTimetableStationList.clear();
                    for (DailyTimetableStationRes.Result item : dailyTimetableStationRes.result) {
                        // THSR direction codes are text and inverted relative to the buttons:
                        // switch 1 keeps Direction "0", and every other switch keeps "1".
                        if (item.Direction.equals(direction == 1 ? "0" : "1")) {
                            dailyTimetableStationList.add(item);
                        }
                    }
                    if (Year == year && Month == month && Day == day) {
                        for (int i = 0; i < dailyTimetableStationList.size(); i++) {
                            int time = Integer.parseInt(dailyTimetableStationList.get(i).DepartureTime.substring(0, 2));
                            int time2 = Integer.parseInt(dailyTimetableStationList.get(i).DepartureTime.substring(3, 5));
                            if (time > Hour || (time == Hour && time2 >= Minute)) {
                                // StationID is overwritten with "select" to flag the highlighted
                                // row, and earlier rows get an empty string; these objects belong
                                // to the cached response, so the flag stays there.
                                dailyTimetableStationList.get(i).StationID = "select";
                                position = i;
                                break;
                            } else dailyTimetableStationList.get(i).StationID = "";
                        }
                    }
                    railTimetableStationAdapter.notifyDataSetChanged();
                }
                // position keeps its old value when nothing is highlighted, such as on a later
                // date.
                listView.setSelection(position);
            }
        } else {
            // Without a Directions result there is only one origin-destination pair, so switching
            // only restyles the buttons.
            if (directionsRes != null) {
                DialogManager.getInstance().showLoading(mActivity);
                doDailyTimetableOD(directionsRes.routes[0].legs[0].steps[direction].transit_details.departure_stop.name, directionsRes.routes[0].legs[0].steps[direction].transit_details.arrival_stop.name);
            }
        }
        // The selected button gets no background drawable (0) and the others get rectangle_white.
        switchLayout.setBackgroundResource(direction == 0 ? 0 : R.drawable.rectangle_white);
        switchLayout2.setBackgroundResource(direction == 1 ? 0 : R.drawable.rectangle_white);
        switchLayout3.setBackgroundResource(direction == 2 ? 0 : R.drawable.rectangle_white);
    }

    /**
     * Tapping the already selected switch returns at once, so no reload or duplicate request
     * starts.
     */
    private View.OnClickListener onClickListener = v -> {
        switch (v.getId()) {
            case R.id.switchLayout:
                if (direction == 0) return;
                direction = 0;
                changeDirection();
                break;
            case R.id.switchLayout2:
                if (direction == 1) return;
                direction = 1;
                changeDirection();
                break;
            case R.id.switchLayout3:
                if (direction == 2) return;
                direction = 2;
                changeDirection();
                break;
            case R.id.dateLayout:
                showDateSettingPicker();
                break;
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // userID is read here rather than earlier, so a user who logs in from the favourite button
        // is picked up when the view is created again.
        userID = DataManager.getInstance().getUserId();
        // isGet lives on the fragment instance, so recreating only the view does not request
        // ticket links again; they come back through update() as PTXTicketRes.
        if (!isGet) {
            isGet = true;
            DataManager.getInstance().updatePTXTicketData();
        }
        // The adapters must exist before any timetable request, because the callbacks fill the
        // lists those adapters wrap.
        initList();
        if (mode == 1) {
            doDailyStationTimetable();
        } else {
            // When getLocalData reports false, the station list is requested; either way, route
            // mode does not start until update() receives a StationTrainRes.
            if (!DataManager.getInstance().getLocalData(StationTrainRes.class)) doStationTrain();
            // The favourites query is answered in update() by a RouteRecordRes with mode 2, which
            // sets the heart icon.
            if (!userID.equals("")) DataManager.getInstance().getRouteRecord(3, 2);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.onFinish();
        }
    }

    /**
     * Normalises a Chinese station address for types 3 and 4: it strips station words, then
     * appends the suffix used for that type. For example "X站" becomes "X火車站" for type 3, with 台
     * turned into 臺, and "X高鐵" becomes "X高鐵站" for type 4, with 臺 turned into 台 and 新左營 into 左營.
     * For English, or other types, the text is returned unchanged.
     */
    private String filterString(String str) {
        if ((type == 3 || type == 4) && !language.contains("en")) {
            str = str.replace("高鐵", "").replace("火車", "").replace("車站", "").replace("站", "");
            if (type == 3) {
                return str.replace("台", "臺") + "火車站";
            } else {
                return str.replace("臺", "台").replace("新左營", "左營") + "高鐵站";
            }
        }
        return str;
    }

    /**
     * Picks the suffix from content: callers append the operator name to the stop name, so any 高鐵
     * in the joined text gives 高鐵站 and anything else gives 火車站. The operator prefixes listed in
     * the replace calls are removed first, and the 台/臺 spelling is set to match filterString for
     * each type.
     */
    private String filterString2(String str) {
        str = str.replace("火車", "").replace("車站", "").replace("站", "");
        if (str.contains("高鐵"))
            return str.replace("台灣高鐵", "").replace("高鐵", "").replace("臺", "台").replace("台鐵", "").replace("新左營", "左營") + "高鐵站";
        else
            return str.replace("台灣鐵路管理局", "").replace("高鐵", "").replace("台", "臺").replace("臺鐵", "") + "火車站";
    }

    /**
     * Opens the login screen in BNContentActivity; this fragment stays underneath, so the user
     * returns to it afterwards.
     */
    private void changeToLoginFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);
        mActivity.startActivity(new Intent(mActivity, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    private void doStationTrain() {
        DataManager.getInstance().updateStationTrainData();
    }

    /**
     * Station mode binds the THSR station list here; for type 3, doDailyStationTimetable replaces
     * that binding. Route mode builds both origin-destination adapters, and doDailyTimetableOD
     * binds whichever one the leg needs. The stop-list adapter for listView2 is shared by both
     * modes.
     */
    private void initList() {
        if (mode == 1) {
            dailyTimetableStationList = new ArrayList<>();
            railTimetableStationAdapter = new RailTimetableStationAdapter(mActivity, dailyTimetableStationList);
            listView.setAdapter(railTimetableStationAdapter);
            listView.setOnItemClickListener((parent, view, position, id) -> doGeneralTimetableTrainNo(dailyTimetableStationList.get(position).TrainNo, null));
        } else {
            dailyTrainTimetableODList = new ArrayList<>();
            dailyTrainTimetableODAdapter = new DailyTrainTimetableODAdapter(mActivity, dailyTrainTimetableODList);
            dailyTimetableODList = new ArrayList<>();
            dailyTimetableODAdapter = new DailyTimetableODAdapter(mActivity, dailyTimetableODList);
            listView.setAdapter(dailyTimetableODAdapter);
            listView.setOnItemClickListener((parent, view, position, id) -> doGeneralTimetableTrainNo(dailyTimetableODList.get(position).DailyTrainInfo.TrainNo, dailyTimetableODList.get(position).DailyTrainInfo.TrainTypeName));
        }
        generalTimetableList = new ArrayList<>();
        timetableTrainNoAdapter = new TimetableTrainNoAdapter(mActivity, generalTimetableList);
        listView2.setAdapter(timetableTrainNoAdapter);
    }

    /**
     * Each timetable row gets the starting and ending station of the matching train number from
     * traRouteRes. Until traRouteRes has arrived, the rows are left as they are.
     */
    private void setTRADrivingDirection() {
        if (traRouteRes == null || traRouteRes.results == null) return;
        for (int i = 0; i < dailyStationTimetableList.size(); i++) {
            for (int j = 0; j < traRouteRes.results.length; j++) {
                // The first matching train number wins; the rows stay in timetable order.
                if (dailyStationTimetableList.get(i).TrainNo.equals(traRouteRes.results[j].TrainNo)) {
                    dailyStationTimetableList.get(i).StartingStationName = traRouteRes.results[j].StartingStationName;
                    dailyStationTimetableList.get(i).EndingStationName = traRouteRes.results[j].EndingStationName;
                    break;
                }
            }
        }
    }

    /**
     * Sends the current start/end pair with route type 3; mode 1 is sent after the stations load,
     * mode 3 when a favourite is added and mode 4 when it is removed.
     */
    private void doRouteRecordUpdate(int mode) {
        RouteRecordUpdateReq req = new RouteRecordUpdateReq();
        req.type = 3;
        req.mode = mode;
        req.startPoint = startPoint;
        req.endPoint = endPoint;
        DataManager.getInstance().updateRouteRecordUpdateData(req);
    }

    /**
     * The reply comes back through update() as a TRARouteRes, which fills origin and terminal
     * names onto the rows.
     */
    private void doTRARoute(String[] trainList) {
        TRARouteReq req = new TRARouteReq();
        req.trainList = trainList;
        DataManager.getInstance().updateTRARouteData(req);
    }

    /**
     * Loads the chosen station's timetable for year/month/day. Type 3 uses the TRA station
     * timetable by train date; other types use the THSR station timetable. Both filter by the
     * selected direction, highlight the next departure when the date is today, and close the
     * loading indicator.
     */
    private void doDailyStationTimetable() {
        if (type == 3) {
            // The list, adapter and click handler are rebuilt on each call, so a date change
            // starts from an empty list and row taps read the new list.
            dailyStationTimetableList = new ArrayList<>();
            railStationTimetableAdapter = new RailStationTimetableAdapter(mActivity, true, dailyStationTimetableList);
            listView.setAdapter(railStationTimetableAdapter);
            listView.setOnItemClickListener((parent, view, position, id) -> doGeneralTimetableTrainNo(dailyStationTimetableList.get(position).TrainNo, dailyStationTimetableList.get(position).TrainTypeName));
            // 網址
            String filter = "StationID eq '" + getArguments().getString("stationID") + "'";
            // 日期
            String path = "Rail/TRA/DailyStationTimetable/TrainDate/" + String.format(Locale.TAIWAN, "%02d-%02d-%02d", year, month, day);
            PTXGet.getInstance().get(path, "", filter, "", true, response -> {
                // The literal "[]\n" is the empty-array reply that this code treats as no
                // timetable for that station and date.
                if (!response.equals("[]\n")) {
                    dailyStationTimetableTrainDateRes = new Gson().fromJson(response, DailyStationTimetableTrainDateRes.class);
                    dailyStationTimetableList.clear();
                    for (DailyStationTimetableTrainDateRes.StationTimetable item : dailyStationTimetableTrainDateRes.StationTimetables)
                        if (item.Direction == direction) {
                            railStationTimetableAdapter.setDirection(item.Direction == 0);
                            dailyStationTimetableList.addAll(Arrays.asList(item.TimeTables));
                            break;
                        }
                    // TRA route data is requested only once, for the trains on the first loaded
                    // day; later loads copy names from the cached traRouteRes.
                    if (!isDrivingDirection) {
                        isDrivingDirection = true;
                        if (!DataManager.getInstance().getLocalData(TRARouteRes.class)) {
                            ArrayList<String> list = new ArrayList<>();
                            for (DailyStationTimetableTrainDateRes.StationTimetable.Timetable o : dailyStationTimetableList)
                                list.add(o.TrainNo);
                            doTRARoute(list.toArray(new String[0]));
                        }
                    } else {
                        setTRADrivingDirection();
                    }
                    // Unlike changeDirection, rows before the next departure are not reset here,
                    // which has no effect because the list was just rebuilt from fresh objects.
                    if (Year == year && Month == month && Day == day)
                        for (int i = 0; i < dailyStationTimetableList.size(); i++) {
                            int time = Integer.parseInt(dailyStationTimetableList.get(i).DepartureTime.substring(0, 2));
                            int time2 = Integer.parseInt(dailyStationTimetableList.get(i).DepartureTime.substring(3, 5));
                            if (time > Hour || (time == Hour && time2 >= Minute)) {
                                dailyStationTimetableList.get(i).isSelect = true;
                                position = i;
                                break;
                            }
                        }
                    railStationTimetableAdapter.notifyDataSetChanged();
                    listView.setSelection(position);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(mActivity, getString(R.string.not_available_yet), Toast.LENGTH_SHORT).show();
                }
                DialogManager.getInstance().cancelLoading();
            });
        } else {
            // 網址
            String path = "Rail/THSR/DailyTimetable/Station/" + getArguments().getString("stationID") +
                    // 日期
                    String.format(Locale.TAIWAN, "/%02d-%02d-%02d", year, month, day);
            PTXGet.getInstance().get(path, "", "", "DepartureTime", false, response -> {
                if (!response.equals("[]\n")) {
                    // The reply is a bare JSON array, so it is wrapped as {result: [...]} for Gson
                    // to map onto the result field.
                    dailyTimetableStationRes = new Gson().fromJson("{" + "result:" + response + "}", DailyTimetableStationRes.class);
                    dailyTimetableStationList.clear();
                    for (DailyTimetableStationRes.Result item : dailyTimetableStationRes.result)
                        if (item.Direction.equals(direction == 1 ? "0" : "1")) {
                            dailyTimetableStationList.add(item);
                        }
                    if (Year == year && Month == month && Day == day)
                        for (int i = 0; i < dailyTimetableStationList.size(); i++) {
                            int time = Integer.parseInt(dailyTimetableStationList.get(i).DepartureTime.substring(0, 2));
                            int time2 = Integer.parseInt(dailyTimetableStationList.get(i).DepartureTime.substring(3, 5));
                            if (time > Hour || (time == Hour && time2 >= Minute)) {
                                dailyTimetableStationList.get(i).StationID = "select";
                                position = i;
                                break;
                            }
                        }
                    railTimetableStationAdapter.notifyDataSetChanged();
                    listView.setSelection(position);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(mActivity, getString(R.string.not_available_yet), Toast.LENGTH_SHORT).show();
                }
                DialogManager.getInstance().cancelLoading();
            });
        }
    }

    /**
     * Maps a train type name in Chinese or English to a localised class label by substring; null
     * gives the THSR label, and any name matching none of the four classes gives the local-train
     * label.
     */
    private String translateClassName(String className) {
        if (className == null) return getString(R.string.train_thsr);
        else if (className.contains("太魯閣") || className.contains("Taroko")) return getString(R.string.train_taroko);
        else if (className.contains("普悠瑪") || className.contains("Puyuma")) return getString(R.string.train_puyuma);
        else if (className.contains("自強") || className.contains("Tze-Chiang")) return getString(R.string.train_tc_ltd_exp);
        else if (className.contains("莒光") || className.contains("Chu-Kuang")) return getString(R.string.train_ck_exp);
        else return getString(R.string.train_local);
    }

    /**
     * Opens the stop list of one train. A non-null type name loads the TRA general timetable and
     * starts the live timer; null loads today's THSR daily timetable. Both mark stops as passed or
     * upcoming, mark the user's start and end stations, show the total travel time and service
     * icons, and switch the header and title to train view.
     */
    private void doGeneralTimetableTrainNo(String trainNo, NameType trainTypeName) {
        if (trainTypeName != null) {
            // 網址
            String path = "Rail/TRA/GeneralTrainTimetable/TrainNo/" + trainNo;
            PTXGet.getInstance().get(path, true, response -> {
                // The reply can arrive after the fragment is detached, and getString and the views
                // would then fail, so detached replies are ignored.
                if (isAdded()) {
                    if (!response.equals("[]\n")) {
                        try {
                            GeneralTrainTimetableTrainNoRes res = new Gson().fromJson(response, GeneralTrainTimetableTrainNoRes.class);
                            updateTime();
                            generalTimetableList.clear();
                            loveIcon.setVisibility(View.GONE);
                            // Only the first TrainTimetable is shown, and the list is rebuilt from
                            // each reply, so a refresh does not add the suffix twice.
                            Collections.addAll(generalTimetableList, res.TrainTimetables[0].StopTimes);
                            for (StopTime item : generalTimetableList) {
                                item.StationName.Zh_tw = item.StationName.Zh_tw + "火車站";
                                // status is reset to -3 and then set to -2 for a passed stop or -1
                                // for an upcoming one; StopSequence is reused as a flag, set to 1
                                // on the user's start and end stations.
                                item.status = -3;
                                item.StopSequence = 0;
                            }
                            int time2 = Hour;
                            for (int i = 0; i < generalTimetableList.size(); i++) {
                                int time = Integer.parseInt(generalTimetableList.get(i).DepartureTime.substring(0, 2));
                                int time3 = Integer.parseInt(generalTimetableList.get(i).DepartureTime.substring(3, 5));
                                // Hours 0 and 1 count as 24 and 25 on both sides, so a train still
                                // running after midnight stays ordered after the evening. With the
                                // time at 23:50, a 00:20 stop gives 1460 against 1430 and is
                                // upcoming (-1).
                                if (time == 0) time = 24;
                                else if (time == 1) time = 25;
                                if (time2 == 0) time2 = 24;
                                else if (time2 == 1) time2 = 25;
                                if (time * 60 + time3 <= time2 * 60 + Minute) {
                                    generalTimetableList.get(i).status = -2;
                                } else {
                                    generalTimetableList.get(i).status = -1;
                                }
                            }

                            // end defaults to a single space so it cannot equal any station name
                            // in station mode, where only the start is known.
                            String start = "";
                            String end = " ";
                            if (mode == 1) {
                                start = directionText.getText().toString().replace("火車站", "").replace("高鐵站", "");
                            } else {
                                switch (direction) {
                                    case 0:
                                        // The labels have the form "A → B" from setTransferButton
                                        // or update(); +3 skips the three-character separator. A
                                        // label without it makes indexOf return -1, substring
                                        // throws, and the catch shows the data error toast.
                                        start = switchText.getText().toString().substring(0, switchText.getText().toString().indexOf(" → "));
                                        end = switchText.getText().toString().substring(switchText.getText().toString().indexOf(" → ") + 3);
                                        break;
                                    case 1:
                                        start = switchText2.getText().toString().substring(0, switchText2.getText().toString().indexOf(" → "));
                                        end = switchText2.getText().toString().substring(switchText2.getText().toString().indexOf(" → ") + 3);
                                        break;
                                    case 2:
                                        start = switchText3.getText().toString().substring(0, switchText3.getText().toString().indexOf(" → "));
                                        end = switchText3.getText().toString().substring(switchText3.getText().toString().indexOf(" → ") + 3);
                                        break;
                                }
                            }
                            // English mode compares the start and end against StationName.En,
                            // which works because switch labels are translated to English names in
                            // that mode.
                            int default_position = 0;
                            for (int i = 0; i < generalTimetableList.size(); i++) {
                                if (language.contains("zh")) {
                                    if (generalTimetableList.get(i).StationName.Zh_tw.replace("火車站", "").replace("高鐵站", "").equals(start)) {
                                        generalTimetableList.get(i).StopSequence = 1;
                                        default_position = i;
                                    } else if (generalTimetableList.get(i).StationName.Zh_tw.replace("火車站", "").replace("高鐵站", "").equals(end)) {
                                        generalTimetableList.get(i).StopSequence = 1;
                                    }
                                } else {
                                    if (generalTimetableList.get(i).StationName.En.equals(start)) {
                                        generalTimetableList.get(i).StopSequence = 1;
                                        default_position = i;
                                    } else if (generalTimetableList.get(i).StationName.En.equals(end)) {
                                        generalTimetableList.get(i).StopSequence = 1;
                                    }
                                }
                            }
                            // Each TRA reply restarts the timer, so refreshes keep coming while
                            // the stop list is open.
                            doLiveTrainTimer(trainNo, trainTypeName);
                            timetableTrainNoAdapter.notifyDataSetChanged();
                            listView2.setSelection(default_position);

                            // Total time runs from the first stop's departure to the last stop's
                            // arrival, wrapping past midnight. Departure 22:10 (1330) and arrival
                            // 02:05 (125) give 125 + 1440 - 1330 = 235 minutes, shown as 3 hr 55
                            // mins; 45 minutes would use the minutes-only string.
                            int time4, time5;
                            time2 = Integer.parseInt(generalTimetableList.get(0).DepartureTime.substring(0, 2));
                            int time6 = Integer.parseInt(generalTimetableList.get(0).DepartureTime.substring(3, 5));
                            time4 = Integer.parseInt(generalTimetableList.get(generalTimetableList.size() - 1).ArrivalTime.substring(0, 2));
                            int time7 = Integer.parseInt(generalTimetableList.get(generalTimetableList.size() - 1).ArrivalTime.substring(3, 5));
                            time5 = time6 + time2 * 60;
                            time6 = time7 + time4 * 60;
                            time7 = time5 > time6 ? (time6 + 24 * 60 - time5) : (time6 - time5);
                            if (time7 > 59) {
                                travelText.setText(getString(R.string.total_travel_time) + " : " + getString(R.string.unit_hr_mins, time7 / 60, time7 % 60));
                            } else
                                travelText.setText(getString(R.string.total_travel_time) + " : " + getString(R.string.unit_mins, time7));
                            travelText.setVisibility(View.VISIBLE);
                            // A WheelChairFlag or BreastFeedFlag of 1 shows the service in the
                            // accent colour; any other value greys the icon and shows the "no"
                            // text.
                            if (res.TrainTimetables[0].TrainInfo.WheelChairFlag == 1) {
                                wheelchair_img.setColorFilter(Color.parseColor("#6EACB2"));
                                wheelchair_text.setTextColor(Color.parseColor("#6EACB2"));
                                wheelchair_text.setText(getString(R.string.wheelchair));
                            } else {
                                wheelchair_img.setColorFilter(Color.parseColor("#848484"));
                                wheelchair_text.setTextColor(Color.parseColor("#000000"));
                                wheelchair_text.setText(getString(R.string.no_wheelchair));
                            }
                            if (res.TrainTimetables[0].TrainInfo.BreastFeedFlag == 1) {
                                breastfeed_img.setColorFilter(Color.parseColor("#6EACB2"));
                                breastfeed_text.setTextColor(Color.parseColor("#6EACB2"));
                                breastfeed_text.setText(getString(R.string.nursing_room));
                            } else {
                                breastfeed_img.setColorFilter(Color.parseColor("#848484"));
                                breastfeed_text.setTextColor(Color.parseColor("#000000"));
                                breastfeed_text.setText(getString(R.string.no_nursing_room));
                            }
                            service_layout.setVisibility(View.VISIBLE);
                            titleLayout.setVisibility(View.GONE);
                            itemText.setText(getString(R.string.stop_along_the_way));
                            itemText2.setText(getString(R.string.origin_departure));
                            itemText3.setText(getString(R.string.actual_departure));
                            itemText4.setVisibility(View.GONE);
                            // The title combines the localised class label with the train number.
                            mActivity.setTitle(String.format("%s %s", translateClassName(language.contains("zh") ? trainTypeName.Zh_tw : trainTypeName.En), trainNo), false);
                            generalTimetableLayout.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Toast.makeText(mActivity, getString(R.string.ptx_data_error), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mActivity, getString(R.string.not_available_yet), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // The THSR branch shows its own loading indicator and cancels it after the reply; the
            // TRA branch shows none, so its periodic refreshes do not block the screen.
            DialogManager.getInstance().showLoading(mActivity);
            // 網址
            String path = "Rail/THSR/DailyTimetable/TrainNo/" + trainNo +
                    // 日期
                    "/TrainDate/" + new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN).format(System.currentTimeMillis());
            PTXGet.getInstance().get(path, false, response -> {
                if (isAdded()) {
                    if (!response.equals("[]\n")) {
                        try {
                            DailyTimetableTrainNoRes res = new Gson().fromJson("{" + "results:" + response + "}", DailyTimetableTrainNoRes.class);
                            updateTime();
                            generalTimetableList.clear();
                            loveIcon.setVisibility(View.GONE);
                            Collections.addAll(generalTimetableList, res.results[0].StopTimes);
                            for (StopTime item : generalTimetableList) {
                                item.StationName.Zh_tw = item.StationName.Zh_tw + "高鐵站";
                                item.status = -3;
                                item.StopSequence = 0;
                            }
                            // Passed or upcoming depends on the selected date: for today each stop
                            // is compared with the current time, stops without a departure time
                            // keep -3, every stop is passed on an earlier date, and every stop is
                            // upcoming on a later one.
                            if (Year == year && Month == month && Day == day) {
                                for (StopTime item : generalTimetableList) {
                                    if (item.DepartureTime == null)
                                        continue;
                                    int time3 = Integer.parseInt(item.DepartureTime.substring(0, 2));
                                    int time4 = Integer.parseInt(item.DepartureTime.substring(3, 5));
                                    if (Hour * 60 + Minute > time3 * 60 + time4)
                                        item.status = -2;
                                    else
                                        item.status = -1;
                                }
                            } else if (Year > year || (Year == year && Month > month) || (Year == year && Month == month && Day > day))
                                for (StopTime item : generalTimetableList)
                                    item.status = -2;
                            else
                                for (StopTime item : generalTimetableList)
                                    item.status = -1;

                            String start = "";
                            String end = " ";
                            if (mode == 1) {
                                start = directionText.getText().toString().replace("火車站", "").replace("高鐵站", "");
                            } else {
                                switch (direction) {
                                    case 0:
                                        start = switchText.getText().toString().substring(0, switchText.getText().toString().indexOf(" → "));
                                        end = switchText.getText().toString().substring(switchText.getText().toString().indexOf(" → ") + 3);
                                        break;
                                    case 1:
                                        start = switchText2.getText().toString().substring(0, switchText2.getText().toString().indexOf(" → "));
                                        end = switchText2.getText().toString().substring(switchText2.getText().toString().indexOf(" → ") + 3);
                                        break;
                                    case 2:
                                        start = switchText3.getText().toString().substring(0, switchText3.getText().toString().indexOf(" → "));
                                        end = switchText3.getText().toString().substring(switchText3.getText().toString().indexOf(" → ") + 3);
                                        break;
                                }
                            }
                            int default_position = 0;
                            for (int i = 0; i < generalTimetableList.size(); i++) {
                                if (language.contains("zh")) {
                                    if (generalTimetableList.get(i).StationName.Zh_tw.replace("火車站", "").replace("高鐵站", "").equals(start)) {
                                        generalTimetableList.get(i).StopSequence = 1;
                                        default_position = i;
                                    } else if (generalTimetableList.get(i).StationName.Zh_tw.replace("火車站", "").replace("高鐵站", "").equals(end)) {
                                        generalTimetableList.get(i).StopSequence = 1;
                                    }
                                } else {
                                    if (generalTimetableList.get(i).StationName.En.equals(start)) {
                                        generalTimetableList.get(i).StopSequence = 1;
                                        default_position = i;
                                    } else if (generalTimetableList.get(i).StationName.En.equals(end)) {
                                        generalTimetableList.get(i).StopSequence = 1;
                                    }
                                }
                            }
                            timetableTrainNoAdapter.notifyDataSetChanged();
                            listView2.setSelection(default_position);
                            // When both end stops lack any time, a "not available" text replaces
                            // the total.
                            if (generalTimetableList.get(0).ArrivalTime == null && generalTimetableList.get(0).DepartureTime == null &&
                                    generalTimetableList.get(generalTimetableList.size() - 1).ArrivalTime == null && generalTimetableList.get(generalTimetableList.size() - 1).DepartureTime == null) {
                                travelText.setText(getString(R.string.total_travel_time) + " : " + getString(R.string.not_available_yet));
                            } else {
                                int time3, time4, time5;
                                // Each end falls back from departure to arrival time, since the
                                // first or last stop may carry only one of the two.
                                if (generalTimetableList.get(0).DepartureTime != null) {
                                    time3 = Integer.parseInt(generalTimetableList.get(0).DepartureTime.substring(0, 2));
                                    time4 = Integer.parseInt(generalTimetableList.get(0).DepartureTime.substring(3, 5));
                                } else {
                                    time3 = Integer.parseInt(generalTimetableList.get(0).ArrivalTime.substring(0, 2));
                                    time4 = Integer.parseInt(generalTimetableList.get(0).ArrivalTime.substring(3, 5));
                                }
                                time5 = time4 + time3 * 60;
                                if (generalTimetableList.get(generalTimetableList.size() - 1).DepartureTime != null) {
                                    time3 = Integer.parseInt(generalTimetableList.get(generalTimetableList.size() - 1).DepartureTime.substring(0, 2));
                                    time4 = Integer.parseInt(generalTimetableList.get(generalTimetableList.size() - 1).DepartureTime.substring(3, 5));
                                } else {
                                    time3 = Integer.parseInt(generalTimetableList.get(generalTimetableList.size() - 1).ArrivalTime.substring(0, 2));
                                    time4 = Integer.parseInt(generalTimetableList.get(generalTimetableList.size() - 1).ArrivalTime.substring(3, 5));
                                }
                                time3 = time4 + time3 * 60;
                                // Midnight wrap as in the TRA branch: a start later than the end
                                // adds 24 hours.
                                time3 = time5 > time3 ? (time3 + 24 * 60 - time5) : (time3 - time5);
                                if (time3 > 59) {
                                    travelText.setText(getString(R.string.total_travel_time) + " : " + getString(R.string.unit_hr_mins, time3 / 60, time3 % 60));
                                } else
                                    travelText.setText(getString(R.string.total_travel_time) + " : " + getString(R.string.unit_mins, time3));
                            }
                            travelText.setVisibility(View.VISIBLE);
                            // THSR service icons are always shown in the accent colour; no flag is
                            // read for them.
                            wheelchair_img.setColorFilter(Color.parseColor("#6EACB2"));
                            wheelchair_text.setTextColor(Color.parseColor("#6EACB2"));
                            breastfeed_img.setColorFilter(Color.parseColor("#6EACB2"));
                            breastfeed_text.setTextColor(Color.parseColor("#6EACB2"));
                            service_layout.setVisibility(View.VISIBLE);
                            titleLayout.setVisibility(View.GONE);
                            itemText.setText(getString(R.string.stop_along_the_way));
                            itemText2.setText(getString(R.string.origin_departure));
                            itemText3.setText(getString(R.string.actual_departure));
                            itemText4.setVisibility(View.GONE);
                            mActivity.setTitle(trainNo, false);
                            generalTimetableLayout.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            // The catch returns before the final cancelLoading, so it cancels the
                            // indicator itself.
                            DialogManager.getInstance().cancelLoading();
                            Toast.makeText(mActivity, getString(R.string.ptx_data_error), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        Toast.makeText(mActivity, getString(R.string.not_available_yet), Toast.LENGTH_SHORT).show();
                    }
                }
                DialogManager.getInstance().cancelLoading();
            });
        }
    }

    /**
     * Orders TRA trains by their first stop's departure, with hours 0 and 1 moved to 24 and 25 so
     * trains after midnight follow late-evening trains.
     */
    private static class timetableComparator implements Comparator<DailyTrainTimetableODRes.TrainTimetable> {
        @Override
        public int compare(DailyTrainTimetableODRes.TrainTimetable train, DailyTrainTimetableODRes.TrainTimetable train2) {
            int time = Integer.parseInt(train.StopTimes[0].DepartureTime.substring(0, 2));
            // For example, 00:15 becomes 24*60+15 = 1455, which sorts after 23:50 = 1430.
            if (time == 0 || time == 1)
                time += 24;
            int time2 = Integer.parseInt(train2.StopTimes[0].DepartureTime.substring(0, 2));
            if (time2 == 0 || time2 == 1)
                time2 += 24;
            return Integer.compare(time * 60 + Integer.parseInt(train.StopTimes[0].DepartureTime.substring(3, 5)), time2 * 60 + Integer.parseInt(train2.StopTimes[0].DepartureTime.substring(3, 5)));
        }
    }

    /**
     * Loads trains between two stations for the requested date and keeps those leaving at or after
     * the requested hour:minute, each with its travel time. TRA legs bind the TRA
     * origin-destination adapter and THSR legs the THSR one, and each also loads fares. When
     * nothing usable comes back, it falls back to a Directions search or shows a message.
     */
    private void doDailyTimetableOD(String startStationID, String endStationID) {
        // Once a Directions route has filled transferType, the leg's own type replaces the
        // fragment's type, so later type checks, such as in doODFare, follow the selected leg.
        if (transferType.size() > 0) {
            type = transferType.get(direction);
        }
        // A name containing 火車 marks a TRA stop from filterString2 output, even when the fragment
        // type is 4.
        if (type == 3 || startStationID.contains("火車")) {
            listView.setAdapter(dailyTrainTimetableODAdapter);
            listView.setOnItemClickListener((parent, view, position, id) -> doGeneralTimetableTrainNo(dailyTrainTimetableODList.get(position).TrainInfo.TrainNo, dailyTrainTimetableODList.get(position).TrainInfo.TrainTypeName));
            // 網址
            String path = "Rail/TRA/DailyTrainTimetable/OD/" + getStationID(startStationID) + "/to/" + getStationID(endStationID) +
                    // 日期
                    String.format(Locale.TAIWAN, "/%02d-%02d-%02d", year, month, day);
            PTXGet.getInstance().get(path, "", "", "", true, response -> {
                if (isAdded() && !response.equals("[]\n")) {
                    dailyTrainTimetableODRes = new Gson().fromJson(response, DailyTrainTimetableODRes.class);
                    if (dailyTrainTimetableODRes.TrainTimetables.length > 0) {
                        DialogManager.getInstance().cancelLoading();
                        doODFare(startStationID, endStationID);
                        // Fills the first switch label only once, while it is empty and its icon
                        // hidden, from the normalised start and end addresses.
                        if (type == 3 && switchText.length() < 1 && switchImg.getVisibility() == View.GONE) {
                            if (language.contains("zh"))
                                switchText.setText(startPoint.address.replace("火車站", "").replace("高鐵站", "") + " → " + endPoint.address.replace("火車站", "").replace("高鐵站", ""));
                            else
                                switchText.setText(startPoint.address_En + " → " + endPoint.address_En);
                            switchImg.setImageResource(R.drawable.transport_train_station);
                            switchImg.setVisibility(View.VISIBLE);
                        }
                        dailyTrainTimetableODList.clear();
                        for (DailyTrainTimetableODRes.TrainTimetable item : dailyTrainTimetableODRes.TrainTimetables) {
                            // Trains with fewer than two stop times are skipped; StopTimes[0] is
                            // read as the origin and StopTimes[1] as the destination of the
                            // searched pair.
                            if (item.StopTimes.length >= 2) {
                                int time = Integer.parseInt(item.StopTimes[0].DepartureTime.substring(0, 2));
                                int time2 = Integer.parseInt(item.StopTimes[0].DepartureTime.substring(3, 5));
                                // The cut-off is the requested hour and minute, not the current
                                // time.
                                if (time > hour || (time == hour && time2 >= minute)) {
                                    int time3 = Integer.parseInt(item.StopTimes[1].ArrivalTime.substring(0, 2));
                                    int time4 = Integer.parseInt(item.StopTimes[1].ArrivalTime.substring(3, 5));
                                    int time5, time6, time7;
                                    time5 = time * 60 + time2;
                                    time6 = time3 * 60 + time4;
                                    // An arrival earlier than the departure wraps past midnight:
                                    // 23:30 (1410) to 01:10 (70) gives 70 - 1410 + 1440 = 100
                                    // minutes, shown with unit_hour_min4 as 1 hour 40.
                                    time7 = time5 > time6 ? (time6 - time5 + 24 * 60) : (time6 - time5);
                                    if (time7 > 59) {
                                        item.TravelTime = getString(R.string.unit_hour_min4, time7 / 60, time7 % 60);
                                    } else
                                        item.TravelTime = getString(R.string.unit_mins, time7);
                                    dailyTrainTimetableODList.add(item);
                                }
                            }
                        }
                        Collections.sort(dailyTrainTimetableODList, new timetableComparator());
                        dailyTrainTimetableODAdapter.notifyDataSetChanged();
                        // An empty list after filtering goes back to Directions when no route was
                        // computed yet; once a route exists, the leg shows the last-train-passed
                        // text.
                        if (dailyTrainTimetableODList.size() > 0)
                            listView.setVisibility(View.VISIBLE);
                        else if (directionsRes == null) {
                            switchImg.setVisibility(View.GONE);
                            doRailRouteGet();
                        } else {
                            text.setText(getString(R.string.last_bus_passed));
                            listView.setVisibility(View.GONE);
                        }
                    } else {
                        if (directionsRes == null) doRailRouteGet();
                        else {
                            doODFare(startStationID, endStationID);
                            showText();
                        }
                    }
                }
            });
        } else {
            listView.setAdapter(dailyTimetableODAdapter);
            listView.setOnItemClickListener((parent, view, position, id) -> doGeneralTimetableTrainNo(dailyTimetableODList.get(position).DailyTrainInfo.TrainNo, dailyTimetableODList.get(position).DailyTrainInfo.TrainTypeName));
            // 網址
            String path;
            // When type 4 comes with a name lacking 高鐵, the values are the station IDs resolved in
            // update(), so they go straight into the path.
            if (type == 4 && !startStationID.contains("高鐵")) {
                path = "Rail/THSR/DailyTimetable/OD/" + startStationID + "/to/" + endStationID;
                switchImg.setImageResource(R.drawable.transport_rail_station);
                switchImg.setVisibility(View.VISIBLE);
            } else
                path = "Rail/THSR/DailyTimetable/OD/" + getStationID(startStationID) + "/to/" + getStationID(endStationID);
            // 日期
            path = path + String.format(Locale.TAIWAN, "/%02d-%02d-%02d", year, month, day);
            PTXGet.getInstance().get(path, "", "", "OriginStopTime/ArrivalTime", false, response -> {
                if (isAdded()) {
                    if (!response.equals("[]\n")) {
                        DialogManager.getInstance().cancelLoading();
                        doODFare(startStationID, endStationID);
                        dailyTimetableODRes = new Gson().fromJson("{" + "result:" + response + "}", DailyTimetableODRes.class);
                        dailyTimetableODList.clear();
                        for (DailyTimetableODRes.Result item : dailyTimetableODRes.result) {
                            int time = Integer.parseInt(item.OriginStopTime.DepartureTime.substring(0, 2));
                            int time2 = Integer.parseInt(item.OriginStopTime.DepartureTime.substring(3, 5));
                            // Same cut-off as the TRA branch, using the requested time from the
                            // arguments.
                            if (time > this.hour || (time == this.hour && time2 >= this.minute)) {
                                int time3 = Integer.parseInt(item.DestinationStopTime.ArrivalTime.substring(0, 2));
                                int time4 = Integer.parseInt(item.DestinationStopTime.ArrivalTime.substring(3, 5));
                                int time5, time6, time7;
                                time5 = time * 60 + time2;
                                time6 = time3 * 60 + time4;
                                time7 = time5 > time6 ? (time6 - time5 + 24 * 60) : (time6 - time5);
                                if (time7 > 59) {
                                    // Whole hours use the hour-only string, so 120 minutes shows
                                    // as 2 hours rather than 2 hours 0 min.
                                    int time8 = time7 % 60;
                                    if (time8 != 0)
                                        item.TravelTime = getString(R.string.unit_hour_min4, time7 / 60, time8);
                                    else
                                        item.TravelTime = getString(R.string.unit_hour, time7 / 60);
                                } else
                                    item.TravelTime = getString(R.string.unit_mins, time7);
                                dailyTimetableODList.add(item);
                            }
                        }
                        dailyTimetableODAdapter.notifyDataSetChanged();
                        if (dailyTimetableODList.size() > 0)
                            listView.setVisibility(View.VISIBLE);
                        else {
                            text.setText(getString(R.string.last_bus_passed));
                            listView.setVisibility(View.GONE);
                        }
                    } else if (directionsRes == null && type != 4) {
                        doRailRouteGet();
                    } else {
                        doODFare(startStationID, endStationID);
                        showText();
                    }
                }
            });
        }
    }

    /**
     * Hides the list and shows the no-timetable text; it also closes the loading indicator, since
     * the callers reach this on a final path.
     */
    private void showText() {
        DialogManager.getInstance().cancelLoading();
        listView.setVisibility(View.GONE);
        text.setText(getString(R.string.timetable_has_not_come));
    }

    /**
     * Asks DirectionGet for transit routes from the start to the end address at the requested
     * time, then narrows them to one train-only route. Its legs fill the switch buttons, and the
     * first leg is loaded with doDailyTimetableOD. If no route is left, the dialog offers the
     * general route planner.
     */
    private void doRailRouteGet() {
        calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));//定位時區
        // The requested time is passed in Unix seconds: calendar milliseconds divided by 1000.
        calendar.set(year, month - 1, day, hour, minute);
        DirectionGet.get(DirectionGet.getDirectionsUrl(startPoint.address, endPoint.address, calendar.getTimeInMillis() / 1000, 3, 2, 2), array -> {
            try {
                // Filter
                for (int i = array.length() - 1; i >= 0; i--) {
                    JSONArray temp = array.getJSONObject(i).getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
                    for (int j = temp.length() - 1; j >= 0; j--) {
                        if (temp.getJSONObject(j).getString("travel_mode").equals("TRANSIT")) {
                            if (temp.getJSONObject(j).getJSONObject("transit_details").getJSONObject("line").getJSONObject("vehicle").getString("type").contains("HIGH_SPEED_TRAIN") ||
                                    temp.getJSONObject(j).getJSONObject("transit_details").getJSONObject("line").getJSONObject("vehicle").getString("type").contains("LONG_DISTANCE_TRAIN"))
                                continue;
                            array.remove(i);
                            break;
                        }
                    }
                }
                // With no train route left for type 3, the first switch is labelled from the
                // addresses, fares are loaded for the pair, and the no-timetable text is shown.
                if (array.length() < 1 && type == 3) {
                    doODFare(startPoint.address, endPoint.address);
                    switchImg.setImageResource(R.drawable.transport_train_station);
                    switchImg.setVisibility(View.VISIBLE);
                    if (language.contains("zh"))
                        switchText.setText(startPoint.address.replace("火車站", "").replace("高鐵站", "") + " → " + endPoint.address.replace("火車站", "").replace("高鐵站", ""));
                    else
                        switchText.setText(startPoint.address_En + " → " + endPoint.address_En);
                    showText();
                    return;
                }
                for (int i = array.length() - 1; i >= 0; i--) {
                    JSONArray temp = array.getJSONObject(i).getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
                    // A route of a single step skips the walking removal and station checks below.
                    if (temp.length() == 1) continue;
                    for (int j = temp.length() - 1; j >= 0; j--) {
                        if (temp.getJSONObject(j).getString("travel_mode").equals("WALKING")) {
                            // temp is the steps array held inside the route object, so removing
                            // walking steps here also removes them from the route later parsed
                            // into directionsRes; step indexes then line up with the switch
                            // buttons.
                            temp.remove(j);
                        }
                    }
                    // Routes with more than three train legs are dropped, because only three
                    // switch buttons exist.
                    if (temp.length() > 3) {
                        array.remove(i);
                    } else {
                        for (int k = 0; k < temp.length(); k++) {
                            String start, end;
                            if (k == 0) {
                                start = temp.getJSONObject(k).getJSONObject("transit_details").getJSONObject("departure_stop").getString("name") + temp.getJSONObject(k).getJSONObject("transit_details").getJSONObject("line").getJSONArray("agencies").getJSONObject(0).getString("name");
                                start = filterString2(start);
                                // The first leg must start at the start address once station
                                // suffixes are stripped and 台 is spelled 臺, so "台X火車站" and "臺X"
                                // both reduce to "臺X"; otherwise a pair listed in beSameStation
                                // must match.
                                if (!start.replace("火車站", "").replace("高鐵站", "").replace("台", "臺").equals(startPoint.address.replace("火車站", "").replace("高鐵站", "").replace("台", "臺")) && !beSameStation(startPoint.address, start)) {
                                    array.remove(i);
                                    break;
                                }
                            } else if (k == (temp.length() - 1)) {
                                end = temp.getJSONObject(k).getJSONObject("transit_details").getJSONObject("arrival_stop").getString("name") + temp.getJSONObject(k).getJSONObject("transit_details").getJSONObject("line").getJSONArray("agencies").getJSONObject(0).getString("name");
                                end = filterString2(end);
                                if (!end.replace("火車站", "").replace("高鐵站", "").replace("台", "臺").equals(endPoint.address.replace("火車站", "").replace("高鐵站", "").replace("台", "臺")) && !beSameStation(endPoint.address, end)) {
                                    array.remove(i);
                                    break;
                                }
                            }
                            // Each leg except the last must arrive at the station where the next
                            // leg departs, using the same normalisation; a route that needs a
                            // transfer elsewhere is dropped.
                            if (k != (temp.length() - 1)) {
                                String arr = temp.getJSONObject(k).getJSONObject("transit_details").getJSONObject("arrival_stop").getString("name") + temp.getJSONObject(k).getJSONObject("transit_details").getJSONObject("line").getJSONArray("agencies").getJSONObject(0).getString("name");
                                String dep = temp.getJSONObject(k + 1).getJSONObject("transit_details").getJSONObject("departure_stop").getString("name") + temp.getJSONObject(k).getJSONObject("transit_details").getJSONObject("line").getJSONArray("agencies").getJSONObject(0).getString("name");
                                arr = filterString2(arr);
                                dep = filterString2(dep);
                                if (!arr.replace("火車站", "").replace("高鐵站", "").replace("台", "臺").equals(dep.replace("火車站", "").replace("高鐵站", "").replace("台", "臺"))) {
                                    array.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                }
                // 取最短步數
                for (int i = array.length() - 1; i >= 0; i--) {
                    int length1 = array.getJSONObject(i).getJSONArray("legs").getJSONObject(0).getJSONArray("steps").length();
                    for (int j = array.length() - 1; j >= 0; j--) {
                        int length2 = array.getJSONObject(j).getJSONArray("legs").getJSONObject(0).getJSONArray("steps").length();
                        if (length1 > length2) {
                            array.remove(i);
                            break;
                        }
                    }
                }
                // 只要一個答案
                while (array.length() > 1) array.remove(array.length() - 1);
                // 重新取得route數據
                if (array.length() < 1) {
                    DialogManager.getInstance().cancelLoading();
                    showDialog(getString(R.string.no_direct_train_msg), true);
                    return;
                }
                // The filtered JSON array is wrapped as {"routes": [...]} so Gson can map it onto
                // DirectionsRes.
                directionsRes = new Gson().fromJson("{\"routes\":" + array.toString() + "}", DirectionsRes.class);
                transferType.clear();
                for (Step item : directionsRes.routes[0].legs[0].steps) {
                    if (item.travel_mode.equals("TRANSIT")) {
                        // Appending the operator name lets filterString2 choose the station suffix
                        // from the operator.
                        item.transit_details.departure_stop.name = item.transit_details.departure_stop.name + item.transit_details.line.agencies[0].name;
                        item.transit_details.arrival_stop.name = item.transit_details.arrival_stop.name + item.transit_details.line.agencies[0].name;
                        item.transit_details.departure_stop.name = filterString2(item.transit_details.departure_stop.name);
                        item.transit_details.arrival_stop.name = filterString2(item.transit_details.arrival_stop.name);
                        // Each transit leg takes the first switch whose icon is still hidden. Only
                        // the first leg starts a timetable lookup; the others load when their
                        // switch is tapped.
                        if (switchImg.getVisibility() == View.GONE) {
                            // A stop returned in English as Jiaosi is replaced with its Chinese
                            // name, which gives getStationID a Zh_tw-style name to match.
                            if (item.transit_details.departure_stop.name.contains("Jiaosi Station"))
                                item.transit_details.departure_stop.name = "礁溪火車站";
                            if (item.transit_details.arrival_stop.name.contains("Jiaosi Station"))
                                item.transit_details.arrival_stop.name = "礁溪火車站";
                            setTransferButton(switchText, switchImg, switchLayout, item);
                            doDailyTimetableOD(item.transit_details.departure_stop.name, item.transit_details.arrival_stop.name);
                        } else if (switchImg2.getVisibility() == View.GONE) {
                            setTransferButton(switchText2, switchImg2, switchLayout2, item);
                        } else if (switchImg3.getVisibility() == View.GONE) {
                            setTransferButton(switchText3, switchImg3, switchLayout3, item);
                        }
                    } else if (item.travel_mode.equals("WALKING") && directionsRes.routes[0].legs[0].steps.length == 1) {
                        DialogManager.getInstance().cancelLoading();
                        showDialog(getString(R.string.no_direct_train_msg), true);
                    }
                }
            } catch (Exception e) {
                // Any JSON or parse error is only logged.
                Method.logE("RailRouteGet_error", e.toString());
            }
        });
    }

    /**
     * Fills one switch button from a Directions leg: it records the leg type in transferType, sets
     * the TRA or THSR icon, writes "start → end" with names translated for English, and makes the
     * button visible. doGeneralTimetableTrainNo later splits this label on " → ".
     */
    private void setTransferButton(TextView textView, ImageView button, LinearLayout l, Step step) {
        if (step.transit_details.departure_stop.name.contains("火車站")) {
            transferType.add(3);
            button.setImageResource(R.drawable.transport_train_station);
        } else {
            transferType.add(4);
            button.setImageResource(R.drawable.transport_rail_station);
        }
        String start = step.transit_details.departure_stop.name.replace("火車站", "").replace("高鐵站", "");
        String end = step.transit_details.arrival_stop.name.replace("火車站", "").replace("高鐵站", "");
        if (step.transit_details.departure_stop.name.contains("火車站")) {
            start = getTranslationStation(start, 3);
            end = getTranslationStation(end, 3);
        } else {
            start = getTranslationStation(start, 4);
            end = getTranslationStation(end, 4);
        }
        textView.setText(start + " → " + end);
        button.setVisibility(View.VISIBLE);
        l.setVisibility(View.VISIBLE);
    }

    private String getTranslationStation(String str, int type) {
        // Chinese mode, or a name made only of ASCII letters (no spaces), is returned as is.
        if (language.contains("zh") || str.matches("[a-zA-Z]+")) {
            return str;
        } else {
            // results[0] is searched for type 3 names and results[1] for type 4 names; a name with
            // no match stays in Chinese.
            if (type == 3) {
                for (int i = 0; i < stationTrainRes.results[0].stations.length; i++) {
                    if (stationTrainRes.results[0].stations[i].name.Zh_tw.replace("火車站", "").equals(str)) {
                        str = stationTrainRes.results[0].stations[i].name.En;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < stationTrainRes.results[1].stations.length; i++) {
                    if (stationTrainRes.results[1].stations[i].name.Zh_tw.replace("高鐵站", "").equals(str)) {
                        str = stationTrainRes.results[1].stations[i].name.En;
                        break;
                    }
                }
            }
            return str;
        }
    }

    /**
     * Four HSR station addresses treated as matching the TRA station beside them when a Directions
     * leg is checked against the route ends. The first argument is the address and the second the
     * filtered stop name, and only these four pairs match.
     */
    private boolean beSameStation(String hsrStation, String traStation) {
        return hsrStation.equals("新竹高鐵站") && traStation.equals("六家火車站") ||
                hsrStation.equals("台南高鐵站") && traStation.equals("沙崙火車站") ||
                hsrStation.equals("左營高鐵站") && traStation.equals("新左營火車站") ||
                hsrStation.equals("台中高鐵站") && traStation.equals("新烏日火車站");
    }

    /**
     * Clears and refills the fare grid for a station pair. TRA legs show prices per train class
     * from the TRA fare endpoint; THSR legs show cabin and ticket-type prices and the
     * early-purchase date range in railText.
     */
    private void doODFare(String startStationID, String endStationID) {
        if (type == 3 || startStationID.contains("火車")) {
            fareTitleText.setText(getString(R.string.train_local));
            fareTitleText2.setText(getString(R.string.train_ck_exp));
            fareTitleText3.setText(getString(R.string.train_tc_ltd_exp));
            fareTitleText4.setText(getString(R.string.ticket_old_child));
            fareLayout2.setVisibility(View.GONE);
            railText.setVisibility(View.GONE);
        } else {
            fareTitleText.setText(getString(R.string.ticket_free));
            fareTitleText2.setText(getString(R.string.ticket_stand));
            fareTitleText3.setText(getString(R.string.ticket_business));
            fareTitleText4.setText(getString(R.string.ticket_old_child));
            fareLayout2.setVisibility(View.VISIBLE);
            calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));//定位時區
            calendar.set(year, month - 1, day, hour, minute);
            // The red range runs from 27 to 5 days before the requested travel date; the calendar
            // is reset between the two calculations because add() changes it in place.
            calendar.add(Calendar.DATE, -27);
            int year2 = calendar.get(Calendar.YEAR);
            int month2 = calendar.get(Calendar.MONTH) + 1;
            int day2 = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.set(year, month - 1, day, hour, minute);
            calendar.add(Calendar.DATE, -5);
            SpannableString spannableText = new SpannableString(getString(R.string.purchase_day_early) + String.format("( %d/%d/%d ~ %d/%d/%d )", year2, month2, day2, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
            // Only the part from the opening parenthesis to the end is coloured red.
            spannableText.setSpan(new ForegroundColorSpan(Color.RED), spannableText.toString().indexOf("("), spannableText.length(), 0);
            railText.setText(spannableText);
            railText.setVisibility(View.VISIBLE);
        }
        // Old prices are cleared before the request, so a failed or empty reply leaves the grid
        // blank rather than showing another pair's fares.
        fareText.setText("");
        fareText2.setText("");
        fareText3.setText("");
        fareText4.setText("");
        fareText5.setText("");
        fareText6.setText("");
        fareText7.setText("");
        fareText8.setText("");
        fareText9.setText("");
        if (type == 3 || startStationID.contains("火車")) {
            // 網址
            String path = "Rail/TRA/ODFare/" + getStationID(startStationID) + "/to/" + getStationID(endStationID);
            // Only train types 6, 4 and 3 are requested; they fill the columns titled local,
            // Chu-Kuang and Tze-Chiang in that order.
            PTXGet.getInstance().get(path, "TrainType,Fares,TravelDistance", "TrainType eq 6 or TrainType eq 4 or TrainType eq 3", "TravelDistance", true, response -> {
                if (!response.equals("[]\n") && isAdded()) {
                    TRAODFareRes res = new Gson().fromJson(response, TRAODFareRes.class);
                    boolean getb, getc, getd;
                    getb = getc = getd = false;
                    for (TRAODFareRes.ODFare item : res.ODFares) {
                        switch (item.TrainType) {
                            case 3:
                                // Only the first fare entry of each train type is used. TicketType
                                // 1 with FareClass 1 fills the first row, and FareClass 3 fills
                                // the row titled ticket_old_child.
                                if (!getc) {
                                    getc = true;
                                    for (TRAODFareRes.ODFare.Fare fare : item.Fares) {
                                        if (fare.TicketType == 1) {
                                            if (fare.FareClass == 1) {
                                                fareText3.setText(fare.Price + " " + getString(R.string.nt));
                                            } else if (fare.FareClass == 3) {
                                                fareText6.setText(fare.Price + " " + getString(R.string.nt));
                                            }
                                        }
                                    }
                                }
                                break;
                            case 4:
                                if (!getd) {
                                    getd = true;
                                    for (TRAODFareRes.ODFare.Fare fare : item.Fares) {
                                        if (fare.TicketType == 1) {
                                            if (fare.FareClass == 1) {
                                                fareText2.setText(fare.Price + " " + getString(R.string.nt));
                                            } else if (fare.FareClass == 3) {
                                                fareText5.setText(fare.Price + " " + getString(R.string.nt));
                                            }
                                        }
                                    }
                                }
                                break;
                            case 6:
                                if (!getb) {
                                    getb = true;
                                    for (TRAODFareRes.ODFare.Fare fare : item.Fares) {
                                        if (fare.TicketType == 1) {
                                            if (fare.FareClass == 1) {
                                                fareText.setText(fare.Price + " " + getString(R.string.nt));
                                            } else if (fare.FareClass == 3) {
                                                fareText4.setText(fare.Price + " " + getString(R.string.nt));
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                        // The fare layout is made visible for each fare entry; an empty ODFares
                        // array leaves it hidden.
                        rootView.findViewById(R.id.fareLayout).setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // 網址
            String path = "";
            if (type == 4 && !startStationID.contains("高鐵"))
                path = "Rail/THSR/ODFare/" + startStationID + "/to/" + endStationID;
            else
                path = "Rail/THSR/ODFare/" + getStationID(startStationID) + "/to/" + getStationID(endStationID);
            PTXGet.getInstance().get(path, "Fares", false, response -> {
                if (!response.equals("[]\n") && isAdded()) {
                    THSRODFareRes res = new Gson().fromJson("{" + "result:" + response + "}", THSRODFareRes.class);
                    // Every cell starts as "-", so a cabin and ticket combination missing from the
                    // reply shows a dash.
                    fareText.setText("-");
                    fareText2.setText("-");
                    fareText3.setText("-");
                    fareText4.setText("-");
                    fareText5.setText("-");
                    fareText6.setText("-");
                    fareText7.setText("-");
                    fareText8.setText("-");
                    fareText9.setText("-");
                    // Only the first result is read. CabinClass 3 fills the first column, 1 the
                    // second and 2 the third. TicketType 1 with FareClass 1 fills the first row
                    // and FareClass 9 the second; TicketType 2 in either class fills the third
                    // row, inside fareLayout2.
                    for (THSRODFareRes.Fare fare : res.result[0].Fares) {
                        switch (fare.CabinClass) {
                            case 3:
                                switch (fare.TicketType) {
                                    case 1:
                                        switch (fare.FareClass) {
                                            case 1:
                                                fareText.setText(fare.Price + " " + getString(R.string.nt));
                                                break;
                                            case 9:
                                                fareText4.setText(fare.Price + " " + getString(R.string.nt));
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (fare.FareClass) {
                                            case 1:
                                            case 9:
                                                fareText7.setText(fare.Price + " " + getString(R.string.nt));
                                                break;
                                        }
                                        break;
                                }
                                break;
                            case 2:
                                switch (fare.TicketType) {
                                    case 1:
                                        switch (fare.FareClass) {
                                            case 1:
                                                fareText3.setText(fare.Price + " " + getString(R.string.nt));
                                                break;
                                            case 9:
                                                fareText6.setText(fare.Price + " " + getString(R.string.nt));
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (fare.FareClass) {
                                            case 1:
                                            case 9:
                                                fareText9.setText(fare.Price + " " + getString(R.string.nt));
                                                break;
                                        }
                                        break;
                                }
                                break;
                            case 1:
                                switch (fare.TicketType) {
                                    case 1:
                                        switch (fare.FareClass) {
                                            case 1:
                                                fareText2.setText(fare.Price + " " + getString(R.string.nt));
                                                break;
                                            case 9:
                                                fareText5.setText(fare.Price + " " + getString(R.string.nt));
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (fare.FareClass) {
                                            case 1:
                                            case 9:
                                                fareText8.setText(fare.Price + " " + getString(R.string.nt));
                                                break;
                                        }
                                        break;
                                }
                                break;
                        }
                    }
                    rootView.findViewById(R.id.fareLayout).setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Receives DataManager results by type: route records set the favourite icon, the station list
     * resolves the start and end and starts the search, ticket data stores the links, and TRA
     * route data names each train's origin and terminal. View changes are posted with
     * runOnUiThread.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof RouteRecordRes) {
            RouteRecordRes res = (RouteRecordRes) arg;
            // Only a successful reply to the mode 2 query sent in onActivityCreated is used, and
            // only the first time.
            if (res.status == 0 && res.mode == 2) {
                if (isFirst) {
                    isFirst = false;
                    for (RouteRecordRes.Result item : res.results)
                        if (startPoint.address.equals(item.startPoint.address) && endPoint.address.equals(item.endPoint.address)) {
                            mActivity.runOnUiThread(() -> loveIcon.setImageResource(R.drawable.transport_love_icon3));
                            isLove = true;
                            break;
                        }
                }
            }
        } else if (arg instanceof StationTrainRes) {
            stationTrainRes = (StationTrainRes) arg;
            if (stationTrainRes.status == 0) {
                // Station-timetable mode has no start/end pair, so only route mode reads the
                // addresses from the arguments.
                if (getArguments() != null && mode != 1) {
                    // Addresses are normalised with filterString so they can equal the Zh_tw
                    // station names in the list, which also supplies English names and
                    // coordinates.
                    startPoint.address = filterString(getArguments().getString("startAddress"));
                    endPoint.address = filterString(getArguments().getString("endAddress"));
                    for (StationTrainRes.Result result : stationTrainRes.results)
                        for (Station station : result.stations) {
                            if (station.name.Zh_tw.equals(startPoint.address)) {
                                startPoint.address_En = station.name.En;
                                startPoint.lat = station.position.lat;
                                startPoint.lng = station.position.lng;
                            } else if (station.name.Zh_tw.equals(endPoint.address)) {
                                endPoint.address_En = station.name.En;
                                endPoint.lat = station.position.lat;
                                endPoint.lng = station.position.lng;
                            }
                        }
                    // A logged-in user's search is recorded with mode 1 once the points are
                    // filled.
                    if (!userID.equals("")) doRouteRecordUpdate(1);
                    if (type == 4) {
                        // For type 4 the first switch label is filled here;
                        // doGeneralTimetableTrainNo later splits it on " → ".
                        mActivity.runOnUiThread(() -> {
                            if (language.contains("zh"))
                                switchText.setText(startPoint.address.replace("火車站", "").replace("高鐵站", "") + " → " + endPoint.address.replace("火車站", "").replace("高鐵站", ""));
                            else
                                switchText.setText(startPoint.address_En + " → " + endPoint.address_En);
                        });
                    }
                }
                // Resolves station IDs from Zh_tw names; when both ends are found, types 3 and 4
                // load the timetable directly and any other type goes to Directions.
                for (StationTrainRes.Result result : stationTrainRes.results)
                    for (Station station : result.stations) {
                        if (startPoint.address.equals(station.name.Zh_tw)) {
                            startStationID = station.stationID;
                        } else if (endPoint.address.equals(station.name.Zh_tw)) {
                            endStationID = station.stationID;
                        }
                    }
                if (startStationID != null && endStationID != null) {
                    mActivity.runOnUiThread(() -> {
                        if (type == 3 || type == 4) doDailyTimetableOD(startStationID, endStationID);
                        else doRailRouteGet();
                    });
                }
            }
        } else if (arg instanceof PTXTicketRes) {
            PTXTicketRes res = (PTXTicketRes) arg;
            if (res.status == 0) {
                // results is stored as the link pair read by the order icon.
                url = res.results;
            }
        } else if (arg instanceof TRARouteRes) {
            traRouteRes = (TRARouteRes) arg;
            if (traRouteRes.status == 0) {
                // The names are copied now, and the adapter is refreshed on the UI thread.
                setTRADrivingDirection();
                mActivity.runOnUiThread(() -> railStationTimetableAdapter.notifyDataSetChanged());
            }
        }
    }

    /**
     * Returns the ID of the first station whose Zh_tw name equals the argument, or the argument
     * itself when none match.
     */
    private String getStationID(String name) {
        for (StationTrainRes.Result result : stationTrainRes.results)
            for (Station station : result.stations)
                if (name.equals(station.name.Zh_tw)) {
                    return station.stationID;
                }
        return name;
    }

    /**
     * Handles back: while the train stop list is open, it stops the live timer, restores the
     * header, title and heart for the current mode, hides the list and returns true; otherwise it
     * returns false so the caller handles back.
     */
    public boolean myOnKeyDown() {
        if (generalTimetableLayout.getVisibility() != View.GONE) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                trainNo = null;
            }
            loveIcon.setVisibility(mode == 1 ? View.GONE : View.VISIBLE);
            travelText.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            itemText.setText(getString(R.string.train_num));
            if (mode == 1) {
                itemText2.setText(getString(R.string.route));
                itemText3.setText(getString(R.string.departure_time));
                // The selection is posted so it applies after the list is shown again.
                new Handler().post(() -> {
                    listView.setSelection(position);
                });
                mActivity.setTitle(getString(R.string.timetable), false);
            } else {
                itemText2.setText(getString(R.string.departure_time));
                itemText3.setText(getString(R.string.train_total_time));
                itemText4.setVisibility(View.VISIBLE);
                mActivity.setTitle(getString(R.string.search_route), false);
            }
            generalTimetableLayout.setVisibility(View.GONE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a borderless message dialog that cannot be dismissed by touching outside. With
     * showCancel, OK opens the general route planner and cancel closes the activity; without it,
     * OK closes the activity.
     */
    private void showDialog(String message, boolean showCancel) {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        dialog.show();
        View view = View.inflate(mActivity, R.layout.dialog_message, null);
        dialog.setContentView(view);

        TextView tv_message = view.findViewById(R.id.tv_message);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_ok = view.findViewById(R.id.tv_ok);
        ImageView img_cancel = view.findViewById(R.id.img_cancel);

        tv_cancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        img_cancel.setVisibility(View.GONE);

        tv_message.setText(message);
        tv_cancel.setOnClickListener(v -> {
            dialog.dismiss();
            mActivity.finish();
        });
        tv_ok.setOnClickListener(v -> {
            if (showCancel) {
                dialog.dismiss();
                Intent intent = new Intent(mActivity, BNActivity.class);
                Bundle bundle = new Bundle();
                // Passes the requested time in epoch milliseconds and both addresses to
                // RouteDesignFirstFragment in BNActivity, selected by Choice 3.
                bundle.putInt("Choice", 3);
                calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));//定位時區
                calendar.set(year, month - 1, day, hour, minute);
                bundle.putLong("goTime", calendar.getTimeInMillis());
                bundle.putString("start", startPoint.address);
                bundle.putString("end", endPoint.address);
                bundle.putSerializable("FragmentType", BNFragmentEnum.RouteDesignFirstFragment);
                intent.putExtras(bundle);
                mActivity.startActivity(intent);
            } else {
                dialog.dismiss();
                mActivity.finish();
            }
        });
    }

    /**
     * Runs a three-minute countdown with a tick every 3 seconds, about 60 ticks. The counter is
     * checked before it is increased, so the stop list reloads when it reaches 20, about a minute
     * in. That reload's TRA reply calls this method again, which cancels the timer and starts a
     * new one.
     */
    private void doLiveTrainTimer(String trainNo, NameType trainTypeName) {
        // A one-element array lets the anonymous timer class change the counter, which a plain
        // local variable would not allow.
        int[] time = {0};
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(180000, 3000) {

            public void onTick(long millisUntilFinished) {
                if (time[0] != 0 && time[0] % 20 == 0)
                    doGeneralTimetableTrainNo(trainNo, trainTypeName);
                time[0]++;
            }

            public void onFinish() {
                // Keeps the train number on the fragment when the countdown ends or onPause calls
                // this by hand.
                RailRouteSearchFragment.this.trainNo = trainNo;
            }
        }.start();
    }
}
