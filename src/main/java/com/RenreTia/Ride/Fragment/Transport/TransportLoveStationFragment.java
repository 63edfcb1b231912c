/*
 * Shows the user's favourite stations near a given location as an expandable list grouped by
 * region, for one transport type taken from the "type" argument. On each start it asks DataManager
 * for station records in mode 2. The answer arrives in update(), which stores it and rebuilds the
 * shared listHeader/LineChild pair and a fresh adapter for that type. Bike lists first need a
 * second request for rent and return counts. Bus lists also query estimated arrival times per
 * group through PTXGet and run a one-second countdown timer that ages each group, counts down
 * arrival seconds and re-queries every ten ticks. Tapping a station opens StationMapActivity;
 * tapping a bus stop first fetches the route's stops and then opens BusRouteMapActivity.
 */
package com.RenreTia.Ride.Fragment.Transport;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.RenreTia.Ride.Activity.BusRouteMapActivity;
import com.RenreTia.Ride.Activity.StationMapActivity;
import com.RenreTia.Ride.Adapter.Transport.Bus.TransportBusLoveStationAdapter;
import com.RenreTia.Ride.Adapter.Transport.TransportLoveStationAdapter;
import com.RenreTia.Ride.DataType.PTXArray;
import com.RenreTia.Ride.DataType.Position;
import com.RenreTia.Ride.DataType.StationBike.StationBikeReq;
import com.RenreTia.Ride.DataType.StationBike.StationBikeRes;
import com.RenreTia.Ride.DataType.StationRecord.Line;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordRes;
import com.RenreTia.Ride.DataType.Transport.Bus.BusEstimatedTimeOfArrival.BusEstimatedTimeOfArrivalRes;
import com.RenreTia.Ride.DataType.Transport.Bus.BusEstimatedTimeOfArrival.BusEstimatedTimeOfArrivalResult;
import com.RenreTia.Ride.DataType.Transport.Bus.BusEstimatedTimeOfArrival.EstimatedTime;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.Transport.PTXGet;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Takes mActivity from the ObserverFragment base and receives DataManager results through
 * update(), which posts all view work to runOnUiThread.
 */
public class TransportLoveStationFragment extends ObserverFragment {

    /**
     * Transport kind from the arguments; update() handles 1 (metro), 2 (bike), 3 (rail) and 5
     * (bus).
     */
    private int type;
    /**
     * Location sent with every station-record request; each coordinate falls back to 0 when absent
     * from the arguments.
     */
    private LatLng mLatLng;
    /**
     * Last accepted mode-2 response for this type; the list builders read its results, and
     * BikeListCreate pairs them by index with the bike response.
     */
    private StationRecordRes stationRecordRes;
    private View v;
    private ExpandableListView expandableListView;
    private TransportLoveStationAdapter transportLoveStationAdapter;
    private TransportBusLoveStationAdapter transportBusLoveStationAdapter;

    /**
     * Group headers, one per region group: city is the header text, and for buses time is -1
     * before any arrival data, then seconds since the last update, and -2 once the timer has
     * finished.
     */
    private List<EstimatedTime> listHeader = new ArrayList<>();
    /**
     * Children of each header, keyed by that header's index in listHeader; builders clear both and
     * add in step, so LineChild.get(g) belongs to listHeader.get(g).
     */
    private SparseArray<List<Line>> LineChild = new SparseArray<>();
    private Calendar c;
    private long currentTimeInMillis;
    /**
     * Scratch fields for one parsed UpdateTime, overwritten inside each arrival callback.
     */
    private int Year, Month, Day, Hour, Minute, Second;
    private long timeInMillis;
    private TextView tv_updateTime;
    private CountDownTimer countDownTimer;
    private String language;
    /**
     * Zone used to read the UpdateTime fields of arrival data, so the parsed instant can be
     * compared with System.currentTimeMillis.
     */
    private TimeZone timeZone = TimeZone.getTimeZone("Asia/Taipei");
    /**
     * Route of the latest stop-of-route request; answers for any other route are dropped.
     */
    private String routeID = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading dialog stays up until update() handles a matching station-record response.
        DialogManager.getInstance().showLoading(mActivity);
        if (getArguments() != null) {
            type = getArguments().getInt("type");
            mLatLng = new LatLng(getArguments().getDouble("Lat", 0), getArguments().getDouble("Lng", 0));
        }
        try {
            // Falls back to Chinese if the stored preference can't be read; the value decides
            // whether bus groups use Chinese or English city names.
            language = DataManager.getInstance().getSP().getLanguage();
        } catch (Exception e) {
            language = "zh";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_transport_love_station, container, false);
        setActionBar();
        findView();
        return v;
    }

    /**
     * 設定ActionBar
     */
    private void setActionBar() {
        // Types 1, 2 and 3 get the metro, bike and rail titles; every other type, including 5,
        // gets the bus title.
        mActivity.setTitle((type == 1) ? getString(R.string.favorite_mrt_stations) : (type == 2) ? getString(R.string.favorite_bike_stations) : (type == 3) ? getString(R.string.favorite_rail_stations) : getString(R.string.favorite_bus_stations));
        mActivity.setBack(true);
        //在type為5(公車)的時候才顯示重新整理按鈕
        if (type == 5) {
            // Calls onStart directly, so refresh re-requests the station records, rebuilds the bus
            // list and restarts arrival queries.
            mActivity.setButton(2, R.drawable.ic_restart).setOnClickListener(v -> onStart());
        }
    }

    /**
     * 初始化
     */
    private void findView() {
        tv_updateTime = v.findViewById(R.id.tv_updateTime);
        expandableListView = v.findViewById(R.id.expandableListView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bike stations skip this record request; for type 5 the key is "StationRecord52".
        if (type != 2){
            //更新已取得地圖站點資料(如果未取得過)
            DataManager.getInstance().getAPIRecord("StationRecord" + type + "2", StationRecordRes.class,true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning from a map screen or pressing refresh reloads the
        // list.
        doStationRecord();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling and then calling onFinish by hand marks every bus group expired (-2) and
        // shows the refresh message; cancel alone would leave the counters frozen on screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.onFinish();
        }
    }

    /**
     * 地圖地點畫面
     *
     * @param args 傳給地圖畫面的站點資料
     */
    private void changeToStationMap(Bundle args) {
        Intent intent = new Intent(mActivity, StationMapActivity.class);
        // Brings an existing StationMapActivity forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(args);
        mActivity.startActivityForResult(intent, 100);
    }

    /**
     * 地區車站列表
     */
    private void doStationRecord() {
        try {
            StationRecordReq req = new StationRecordReq();
            req.type = type;
            // Mode 2 lets update() accept only the matching response; any exception while building
            // or sending the request is ignored and nothing loads.
            req.mode = 2;
            req.location = new Position();
            req.location.lat = mLatLng.latitude;
            req.location.lng = mLatLng.longitude;
            DataManager.getInstance().updateStationRecordData(req);
        } catch (Exception e) {

        }
    }

    /**
     * 站點單車資訊
     */
    private void doStationBike(String[] stationID) {
        StationBikeReq req = new StationBikeReq();
        // Order matters: BikeListCreate reads res.results[i] as the counts for
        // stationRecordRes.results[i], so these IDs keep the record order.
        req.stationID = stationID;
        req.mode = 1;
        DataManager.getInstance().updateStationBikeData(req);
    }

    /**
     * 公車到站時間
     */
    private void doBusEstimatedTimeOfArrival() {
        // Sends one arrival query per group, filtered to that group's stops; answers come back
        // asynchronously and in any order, so each callback keeps its own group index.
        for (int g = 0; g < listHeader.size(); g++) {
            String Filter = "";
            // Builds a filter such as StopUID eq 'A' or StopUID eq 'B'; groups are never empty
            // because builders add only non-empty ones.
            for (int i = 0; i < LineChild.get(g).size(); i++) {
                if (i > 0) {
                    Filter += " or ";
                }
                Filter += "StopUID eq '" + LineChild.get(g).get(i).stationID + "'";
            }
            //作為API的網址及作為API需取得的資料
            String path;
            String select = "RouteUID,StopUID,EstimateTime,StopStatus,UpdateTime";
            //路線的型別
            String regionPath = listHeader.get(g).city.equals((language.contains("zh") ? "跨縣市" : "Intercity")) ? "InterCity" : "City/" + PTXArray.City_En[Arrays.asList(language.contains("zh") ? PTXArray.City_Zh_tw : PTXArray.City_Text_En).indexOf(listHeader.get(g).city)];
            path = "Bus/EstimatedTimeOfArrival/" + regionPath;
            // Holds the loop index in an effectively final array so the callback updates this
            // group and not the loop variable.
            final int[] n = {g};
            // Sorted by StopUID, StopStatus and EstimateTime ascending, so the first row that
            // matches a stop and route below is the preferred one.
            PTXGet.getInstance().get(path, select, Filter, "StopUID,StopStatus,EstimateTime asc", false, s -> {
                // A body of exactly "[]" followed by a newline means no rows and leaves the group
                // unchanged.
                if (!s.equals("[]\n")) {
                    try {
                        //原始取得資料
                        JSONArray jsonArray = new JSONArray(s);
                        //將沒有到站狀態也沒有預估時間的物件移除
                        for (int i = jsonArray.length() - 1; i >= 0; i--) {
                            String x = jsonArray.get(i).toString();
                            if(!(x.contains("StopStatus") || x.contains("EstimateTime"))){
                                jsonArray.remove(i);
                            }
                        }
                        //沒有可用的資料就不更新
                        if (jsonArray.length()<=0){
                            // The group's age is not reset, so if no usable data keeps coming it
                            // can reach the 90-second limit in the timer.
                            return;
                        }
                        //JSONArray資料轉陣列
                        BusEstimatedTimeOfArrivalRes busEstimatedTimeOfArrivalRes = new Gson().fromJson("{result:" + jsonArray.toString() + "}", BusEstimatedTimeOfArrivalRes.class);
                        //取得目前系統時間
                        c = Calendar.getInstance();
                        c.setTimeZone(timeZone);
                        currentTimeInMillis = System.currentTimeMillis();
                        //依照公車站牌將到站時間標示
                        for (int j = 0; j < LineChild.get(n[0]).size(); j++) {
                            for (BusEstimatedTimeOfArrivalResult busEstimatedTimeOfArrivalResult : busEstimatedTimeOfArrivalRes.result) {
                                if (busEstimatedTimeOfArrivalResult.StopUID.equals(LineChild.get(n[0]).get(j).stationID) && busEstimatedTimeOfArrivalResult.RouteUID.equals(LineChild.get(n[0]).get(j).lineID)) {
                                    // Status 0 with a non-negative estimate becomes local status
                                    // 5, a countdown in seconds; any other status is copied as
                                    // given.
                                    if (busEstimatedTimeOfArrivalResult.StopStatus == 0 && busEstimatedTimeOfArrivalResult.EstimateTime >= 0) {
                                        LineChild.get(n[0]).get(j).stopStatus = 5;
                                        // UpdateTime is read by fixed offsets: year 0-4, month
                                        // 5-7, day 8-10, hour 11-13, minute 14-16 and second
                                        // 17-19.
                                        Year = Integer.parseInt(busEstimatedTimeOfArrivalResult.UpdateTime.substring(0, 4));
                                        Month = Integer.parseInt(busEstimatedTimeOfArrivalResult.UpdateTime.substring(5, 7));
                                        Day = Integer.parseInt(busEstimatedTimeOfArrivalResult.UpdateTime.substring(8, 10));
                                        Hour = Integer.parseInt(busEstimatedTimeOfArrivalResult.UpdateTime.substring(11, 13));
                                        Minute = Integer.parseInt(busEstimatedTimeOfArrivalResult.UpdateTime.substring(14, 16));
                                        Second = Integer.parseInt(busEstimatedTimeOfArrivalResult.UpdateTime.substring(17, 19));
                                        // Calendar months are zero-based, hence Month - 1.
                                        c.set(Year, Month - 1, Day, Hour, Minute, Second);
                                        timeInMillis = c.getTimeInMillis();
                                        // Subtracts the seconds elapsed since the server update:
                                        // an EstimateTime of 300 updated 45 seconds ago is stored
                                        // as 255.
                                        LineChild.get(n[0]).get(j).estimatedTimeOfArrival = busEstimatedTimeOfArrivalResult.EstimateTime - (int) ((currentTimeInMillis - timeInMillis) / 1000);
                                    } else {
                                        LineChild.get(n[0]).get(j).stopStatus = busEstimatedTimeOfArrivalResult.StopStatus;
                                    }
                                    break;
                                }
                            }
                        }
                        // Resets this group's age to 0 so the timer counts from this fresh update.
                        listHeader.get(n[0]).time = 0;
                        tv_updateTime.setText(getString(R.string.unit_time_update, listHeader.get(n[0]).time));
                    } catch (Exception e) {
                        Method.logE("busLoveStation", e.toString());
                    }
                }
            });
        }
        //設定公車預計到站時間倒數計時器
        setEstimatedTimeTimer();
    }

    /**
     * 設定取得預計到站時間執行方法
     */
    private void setEstimatedTimeTimer() {
        // Tick count kept in an array so the anonymous timer can change it; every new timer starts
        // again at 0.
        final int[] count = {0};

        // Only one timer runs at a time; the old one is cancelled without onFinish, so groups are
        // not marked expired on refresh.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Ninety seconds with one tick per second; a refresh on the tenth tick builds a
        // replacement through doBusEstimatedTimeOfArrival, so this run is normally cut short.
        countDownTimer = new CountDownTimer(90000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // When count reaches 10 the data is re-queried instead of counted down; count is
                // not advanced because that call replaces this timer.
                if (count[0] != 0 && count[0] % 10 == 0) {
                    doBusEstimatedTimeOfArrival();
                } else {
                    for (int j = 0; j < listHeader.size(); j++) {
                        // A group 90 or more seconds past its last update stops the whole
                        // countdown, and onFinish marks every group expired.
                        if (listHeader.get(j).time >= 90) {
                            countDownTimer.cancel();
                            countDownTimer.onFinish();
                            break;
                        }
                        // Expired groups (-2) are skipped; groups still at -1 have no age yet, but
                        // their status-5 stops still count down toward 0.
                        if (listHeader.get(j).time != -2) {
                            if (listHeader.get(j).time != -1) {
                                listHeader.get(j).time++;
                                // The shared text ends up showing the age of the last group
                                // processed on this tick.
                                tv_updateTime.setText(getString(R.string.unit_time_update, listHeader.get(j).time));
                            }
                            for (int i = 0; i < LineChild.get(j).size(); i++) {
                                if (LineChild.get(j).get(i).stopStatus == 5 && LineChild.get(j).get(i).estimatedTimeOfArrival > 0) {
                                    LineChild.get(j).get(i).estimatedTimeOfArrival -= 1;
                                }
                            }
                        }
                    }
                    // Only the bus list starts this timer, so the bus adapter exists here.
                    transportBusLoveStationAdapter.notifyDataSetChanged();
                    count[0]++;
                }
            }

            @Override
            public void onFinish() {
                for (int i = 0; i < listHeader.size(); i++) {
                    // -2 marks every group as expired, which also stops later ticks from touching
                    // it.
                    listHeader.get(i).time = -2;
                }
                transportBusLoveStationAdapter.notifyDataSetChanged();
                tv_updateTime.setText(getString(R.string.refresh_page_msg));
            }
        }.start();
    }

    /**
     * 公車停靠站經過站點
     *
     * @param args 所選路線及站點的資料
     */
    private void doBusStopOfRoute(Bundle args) {
        // Region 0 is intercity; other regions index City_En directly, unlike the header-name
        // lookup used for arrival queries.
        String regionPath = args.getInt("region") == 0 ? "InterCity" : "City/" + PTXArray.City_En[args.getInt("region")];
        String Filter = "RouteUID eq" + " '" + args.getString("routeID") + "'";
        // Remembered so a slower answer for an earlier tap can be recognised below and dropped.
        routeID = args.getString("routeID");
        PTXGet.getInstance().get("Bus/StopOfRoute/" + regionPath, "RouteUID,Direction,Stops", Filter, false, s -> {
            // The loading shown by the click handler is dismissed on every answer, stale or not.
            DialogManager.getInstance().cancelLoading();
            if (!routeID.equals(args.getString("routeID"))) {
                return;
            }
            if (!s.equals("[]\n")) {
                try {
                    JSONArray jsonArray = new JSONArray(s);
                    //將重複方向的移除
                    for (int i = jsonArray.length() - 1; i >= 0; i--) {
                        for (int j = i - 1; j >= 0; j--) {
                            if (jsonArray.getJSONObject(i).getString("Direction").equals(jsonArray.getJSONObject(j).getString("Direction"))) {
                                jsonArray.remove(i);
                                break;
                            }
                        }
                    }
                    Intent intent = new Intent(mActivity, BusRouteMapActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // The remaining stops go to the map screen as a JSON string along with the
                    // route, stop, region and any description.
                    args.putString("StopOfRouteRes", jsonArray.toString());
                    intent.putExtras(args);
                    mActivity.startActivityForResult(intent, 100);
                } catch (Exception e) {

                }
            } else {
                // An empty answer shows a no-info toast and opens nothing.
                Toast.makeText(mActivity, getString(R.string.no_info), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof StationRecordRes) {
            StationRecordRes res = (StationRecordRes) arg;
            try {
                // Accepts only successful mode-2 answers for this fragment's type, so records
                // requested elsewhere are ignored.
                if (res.status == 0 && res.mode == 2 && res.type == type) {
                    stationRecordRes = res;
                    // List building touches views, so it is posted to the UI thread.
                    mActivity.runOnUiThread(() -> {
                        if (res.results.length > 0) {
                            switch (type) {
                                case 1://捷運(台北-桃園、台中、高雄)
                                    MetroListCreate();
                                    break;
                                case 2://單車
                                    // The records only supply IDs for a second request; the bike
                                    // list is built when the StationBikeRes arrives.
                                    ArrayList<String> stationID = new ArrayList<>();
                                    for (StationRecordRes.Result result : res.results) {
                                        stationID.add(result.stationID);
                                    }
                                    doStationBike(stationID.toArray(new String[0]));
                                    break;
                                case 3://鐵路、高鐵
                                    RailListCreate();
                                    break;
                                case 5://公車
                                    BusListCreate();
                                    break;
                            }
                            expandableListView.setVisibility(View.VISIBLE);
                        } else {
                            // No stations hides the list instead of showing empty groups.
                            expandableListView.setVisibility(View.GONE);
                        }
                        // Loading ends here for every type, so for bikes it closes before the
                        // counts arrive.
                        DialogManager.getInstance().cancelLoading();
                    });
                }
            } catch (Exception e) {

            }

        } else if (arg instanceof StationBikeRes) {
            StationBikeRes res = (StationBikeRes) arg;
            // Mode 1 matches the request made in doStationBike.
            if (res.status == 0 && res.mode == 1) {
                mActivity.runOnUiThread(() -> {
                    BikeListCreate(res);
                });
            }
        }
    }

    /**
     * 創建地鐵站清單的method
     */
    private void MetroListCreate() {
        // Starts from empty headers and children so repeated rebuilds don't stack groups.
        listHeader.clear();
        LineChild.clear();
        //台北、桃園
        List<Line> taipeiStations = new ArrayList<>();
        for (StationRecordRes.Result result : stationRecordRes.results) {
            // Regions 1, 3 and 101 share one group; a region matched by none of the three filters
            // is left out of the metro list.
            if (result.region == 1 || result.region == 3 || result.region == 101) {
                Line line = new Line();
                line.stationID = result.stationID;
                line.name = result.name;
                line.address = result.address;
                line.position = result.position;
                line.distance = result.distance;
                line.region = result.region;
                taipeiStations.add(line);
            }
        }
        if (taipeiStations.size() > 0) {
            EstimatedTime e = new EstimatedTime();
            e.city = getString(R.string.taipei_taoyuan);
            listHeader.add(e);
            // The key is the new header's index, keeping LineChild aligned with listHeader.
            LineChild.put(listHeader.size() - 1, taipeiStations);
        }
        //台中
        List<Line> taichungStations = new ArrayList<>();
        for (StationRecordRes.Result result : stationRecordRes.results) {
            if (result.region == 4) {
                Line line = new Line();
                line.stationID = result.stationID;
                line.name = result.name;
                line.address = result.address;
                line.position = result.position;
                line.distance = result.distance;
                line.region = result.region;
                taichungStations.add(line);
            }
        }
        if (taichungStations.size() > 0) {
            EstimatedTime e = new EstimatedTime();
            e.city = getString(R.string.taichung);
            listHeader.add(e);
            LineChild.put(listHeader.size() - 1, taichungStations);
        }
        //高雄
        List<Line> kaohsiungStations = new ArrayList<>();
        for (StationRecordRes.Result result : stationRecordRes.results) {
            if (result.region == 6 || result.region == 24) {
                Line line = new Line();
                line.stationID = result.stationID;
                line.name = result.name;
                line.address = result.address;
                line.position = result.position;
                line.distance = result.distance;
                line.region = result.region;
                kaohsiungStations.add(line);
            }
        }
        if (kaohsiungStations.size() > 0) {
            EstimatedTime e = new EstimatedTime();
            e.city = getString(R.string.kaohsiung);
            listHeader.add(e);
            LineChild.put(listHeader.size() - 1, kaohsiungStations);
        }
        // A new adapter is created on each rebuild over the same shared lists.
        transportLoveStationAdapter = new TransportLoveStationAdapter(mActivity, listHeader, LineChild, type);
        expandableListView.setAdapter(transportLoveStationAdapter);


        // All groups start expanded.
        for (int i = 0; i < transportLoveStationAdapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }

        //當選擇地鐵站，跳轉地圖
        expandableListView.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> {
            Bundle args = new Bundle();
            // Type 1 tells the map screen the tapped station is a metro station.
            args.putInt("type", 1);
            args.putInt("region", LineChild.get(groupPosition).get(childPosition).region);
            args.putString("stationID", LineChild.get(groupPosition).get(childPosition).stationID);
            args.putString("stationName", LineChild.get(groupPosition).get(childPosition).name.Zh_tw);
            args.putString("stationNameEn", LineChild.get(groupPosition).get(childPosition).name.En);
            args.putString("address", LineChild.get(groupPosition).get(childPosition).address);
            args.putDouble("Lat", LineChild.get(groupPosition).get(childPosition).position.lat);
            args.putDouble("Lng", LineChild.get(groupPosition).get(childPosition).position.lng);
            changeToStationMap(args);
            // Returning false leaves the click unconsumed.
            return false;
        });
    }

    /**
     * 創建單車站清單的method
     */
    private void BikeListCreate(StationBikeRes res) {
        listHeader.clear();
        LineChild.clear();
        // One bucket per city name, indexed by region, so a station's region must fall within the
        // city arrays.
        ArrayList<Line>[] list = new ArrayList[PTXArray.City_Zh_tw.length];
        for (int j = 0; j < PTXArray.City_Zh_tw.length; j++) {
            list[j] = new ArrayList<>();
        }
        for (int i = 0; i < stationRecordRes.results.length; i++) {
            Line line = new Line();
            line.stationID = stationRecordRes.results[i].stationID;
            line.name = stationRecordRes.results[i].name;
            line.address = stationRecordRes.results[i].address;
            line.position = stationRecordRes.results[i].position;
            line.distance = stationRecordRes.results[i].distance;
            line.region = stationRecordRes.results[i].region;
            // Counts are taken by position, relying on the bike response listing stations in the
            // order doStationBike requested them.
            line.availableRent = res.results[i].availableRent;
            line.availableReturn = res.results[i].availableReturn;
            list[stationRecordRes.results[i].region].add(line);
        }

        // Re-reads the preference here, shadowing the field and without the fallback used in
        // onCreate.
        String language = DataManager.getInstance().getSP().getLanguage();

        // Groups follow region order from index 0 upward, labelled in Chinese or English.
        for (int i = 0; i < PTXArray.City_Zh_tw.length; i++) {
            if (list[i].size() > 0) {
                EstimatedTime e = new EstimatedTime();
                if (language.contains("zh")) {
                    e.city = PTXArray.City_Zh_tw[i];
                } else {
                    e.city = PTXArray.City_Text_En[i];
                }
                listHeader.add(e);
                LineChild.put(listHeader.size() - 1, list[i]);
            }
        }
        transportLoveStationAdapter = new TransportLoveStationAdapter(mActivity, listHeader, LineChild, type);
        expandableListView.setAdapter(transportLoveStationAdapter);

        for (int i = 0; i < transportLoveStationAdapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }

        //當選擇單車站，跳轉地圖
        expandableListView.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> {
            Bundle args = new Bundle();
            args.putInt("type", 2);
            args.putInt("region", LineChild.get(groupPosition).get(childPosition).region);
            args.putString("stationID", LineChild.get(groupPosition).get(childPosition).stationID);
            args.putString("stationName", LineChild.get(groupPosition).get(childPosition).name.Zh_tw);
            args.putString("stationNameEn", LineChild.get(groupPosition).get(childPosition).name.En);
            args.putString("address", LineChild.get(groupPosition).get(childPosition).address);
            args.putDouble("Lat", LineChild.get(groupPosition).get(childPosition).position.lat);
            args.putDouble("Lng", LineChild.get(groupPosition).get(childPosition).position.lng);
            changeToStationMap(args);
            return false;
        });

    }

    /**
     * 創建公車站清單的method
     */
    private void BusListCreate() {
        // The update-time text is made visible only for the bus list.
        tv_updateTime.setVisibility(View.VISIBLE);
        listHeader.clear();
        LineChild.clear();
        ArrayList<Line>[] list = new ArrayList[PTXArray.City_Zh_tw.length];
        for (int j = 0; j < PTXArray.City_Zh_tw.length; j++) {
            list[j] = new ArrayList<>();
        }
        for (StationRecordRes.Result result : stationRecordRes.results) {
            // Only the first line entry of each record is used, and records without one are
            // skipped; that entry is filled in place with station details, and route name, ID and
            // colour overwrite it only when non-empty.
            if (result.line.length > 0) {
                result.line[0].stationID = result.stationID;
                result.line[0].name = result.name;
                result.line[0].address = result.address;
                result.line[0].position = result.position;
                result.line[0].distance = result.distance;
                result.line[0].region = result.region;
                if (result.route.routeName.Zh_tw != null && result.route.routeName.Zh_tw.length() > 0) {
                    result.line[0].lineName.Zh_tw = result.route.routeName.Zh_tw;
                }
                if (result.route.routeName.En != null && result.route.routeName.En.length() > 0) {
                    result.line[0].lineName.En = result.route.routeName.En;
                }
                if (result.route.routeID != null && result.route.routeID.length() > 0) {
                    result.line[0].lineID = result.route.routeID;
                }
                if (result.route.lineColor != null && result.route.lineColor.length() > 0) {
                    result.line[0].lineColor = result.route.lineColor;
                }
                // Buckets by region index, which must lie within the city arrays.
                list[result.region].add(result.line[0]);
            }
        }
        // Regions 1 upward come first; region 0 is added last as the intercity group, and every
        // bus header starts at time -1 for no data yet.
        for (int i = 1; i < PTXArray.City_Zh_tw.length; i++) {
            if (list[i].size() > 0) {
                EstimatedTime e = new EstimatedTime();
                e.city = language.contains("zh") ? PTXArray.City_Zh_tw[i] : PTXArray.City_Text_En[i];
                e.time = -1;
                listHeader.add(e);
                LineChild.put(listHeader.size() - 1, list[i]);
            }
        }
        if (list[0].size() > 0) {
            EstimatedTime e = new EstimatedTime();
            e.city = language.contains("zh") ? "跨縣市" : "Intercity";
            e.time = -1;
            listHeader.add(e);
            LineChild.put(listHeader.size() - 1, list[0]);
        }
        transportBusLoveStationAdapter = new TransportBusLoveStationAdapter(listHeader, LineChild);
        expandableListView.setAdapter(transportBusLoveStationAdapter);

        for (int i = 0; i < transportBusLoveStationAdapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }

        //當選擇公車站，公車路線圖跳轉
        expandableListView.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> {
            // Loading stays up until doBusStopOfRoute gets an answer.
            DialogManager.getInstance().showLoading(mActivity);
            Bundle args = new Bundle();
            args.putString("routeID", LineChild.get(groupPosition).get(childPosition).lineID);
            args.putString("routeName", LineChild.get(groupPosition).get(childPosition).lineName.Zh_tw);
            args.putString("routeNameEn", LineChild.get(groupPosition).get(childPosition).lineName.En);
            args.putString("stopID", LineChild.get(groupPosition).get(childPosition).stationID);
            args.putInt("region", LineChild.get(groupPosition).get(childPosition).region);
            // Looks up a stored route description, passing the route ID as the LIKE pattern and
            // using only the first row; try-with-resources closes the cursor.
            try (Cursor cursor = DataManager.getInstance().getSQLiteDatabase().rawQuery("SELECT description FROM routeBus WHERE routeID LIKE ?", new String[]{String.valueOf(LineChild.get(groupPosition).get(childPosition).lineID)})) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    args.putString("description", cursor.getString(0));
                }
            }
            doBusStopOfRoute(args);
            return false;
        });
        // Arrival queries start as soon as the list is shown, and they also start the countdown
        // timer.
        doBusEstimatedTimeOfArrival();
    }

    /**
     * 創建火車站清單的method
     */
    private void RailListCreate() {
        listHeader.clear();
        LineChild.clear();
        //台鐵
        List<Line> traStations = new ArrayList<>();
        for (StationRecordRes.Result result : stationRecordRes.results) {
            // Non-zero regions form the railway group and region 0 the high-speed group.
            if (result.region != 0) {
                Line line = new Line();
                line.stationID = result.stationID;
                line.name = result.name;
                line.address = result.address;
                line.position = result.position;
                line.distance = result.distance;
                line.region = result.region;
                traStations.add(line);
            }
        }
        if (traStations.size() > 0) {
            EstimatedTime e = new EstimatedTime();
            e.city = getString(R.string.taiwan_railway);
            listHeader.add(e);
            LineChild.put(listHeader.size() - 1, traStations);
        }
        //高鐵
        List<Line> thsrStations = new ArrayList<>();
        for (StationRecordRes.Result result : stationRecordRes.results) {
            if (result.region == 0) {
                Line line = new Line();
                line.stationID = result.stationID;
                line.name = result.name;
                line.address = result.address;
                line.position = result.position;
                line.distance = result.distance;
                line.region = result.region;
                thsrStations.add(line);
            }
        }
        if (thsrStations.size() > 0) {
            EstimatedTime e = new EstimatedTime();
            e.city = getString(R.string.high_speed_rail);
            listHeader.add(e);
            LineChild.put(listHeader.size() - 1, thsrStations);
        }
        transportLoveStationAdapter = new TransportLoveStationAdapter(mActivity, listHeader, LineChild, type);
        expandableListView.setAdapter(transportLoveStationAdapter);


        for (int i = 0; i < transportLoveStationAdapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }

        //當選擇車站，跳轉地圖
        expandableListView.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> {
            Bundle args = new Bundle();
            // The map type is 3 or 4 depending on whether the Chinese name contains 火車, not on the
            // group the station is in.
            if (LineChild.get(groupPosition).get(childPosition).name.Zh_tw.contains("火車")) {
                args.putInt("type", 3);
            } else {
                args.putInt("type", 4);
            }
            args.putInt("region", LineChild.get(groupPosition).get(childPosition).region);
            args.putString("stationID", LineChild.get(groupPosition).get(childPosition).stationID);
            args.putString("stationName", LineChild.get(groupPosition).get(childPosition).name.Zh_tw);
            args.putString("stationNameEn", LineChild.get(groupPosition).get(childPosition).name.En);
            args.putString("address", LineChild.get(groupPosition).get(childPosition).address);
            args.putDouble("Lat", LineChild.get(groupPosition).get(childPosition).position.lat);
            args.putDouble("Lng", LineChild.get(groupPosition).get(childPosition).position.lng);
            changeToStationMap(args);
            return false;
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            // Stops pending ticks without running onFinish, unlike onPause.
            countDownTimer.cancel();
        }
    }
}
