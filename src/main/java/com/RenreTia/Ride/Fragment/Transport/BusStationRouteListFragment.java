/*
 * Shows the bus routes that stop at one station, with live arrival countdowns and favorite stars
 * for each route and for the whole station. Creating the view wires the list and its listeners.
 * Once the activity exists, the route request goes out, and its response reaches update() as a
 * StationBusRouteInfoRes, which fills the shared list and starts the arrival lookup. Favorite
 * state then moves through a cycle of record responses guarded by changeInfoData, isFirst and
 * isMultiRecord. A CountDownTimer decrements the countdowns each second, refetches arrivals every
 * 30 ticks, and is cancelled on pause and destroy.
 */
package com.RenreTia.Ride.Fragment.Transport;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.RenreTia.Ride.Activity.BusRouteMapActivity;
import com.RenreTia.Ride.Adapter.Transport.Bus.BusStationRouteListAdapter;
import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.PTXArray;
import com.RenreTia.Ride.DataType.Position;
import com.RenreTia.Ride.DataType.StationBusRouteInfo.StationBusRouteInfoReq;
import com.RenreTia.Ride.DataType.StationBusRouteInfo.StationBusRouteInfoRes;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordRes;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordUpdateReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordUpdateRes;
import com.RenreTia.Ride.DataType.StationRecordMultiUpdate.StationList;
import com.RenreTia.Ride.DataType.StationRecordMultiUpdate.StationRecordMultiUpdateReq;
import com.RenreTia.Ride.DataType.StationRecordMultiUpdate.StationRecordMultiUpdateRes;
import com.RenreTia.Ride.DataType.Transport.Bus.BusEstimatedTimeOfArrival.BusEstimatedTimeOfArrivalRes;
import com.RenreTia.Ride.DataType.Transport.Bus.BusEstimatedTimeOfArrival.BusEstimatedTimeOfArrivalResult;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.Transport.PTXGet;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.TimeZone;

import org.json.JSONArray;

public class BusStationRouteListFragment extends ObserverFragment {

    private View rootView;

    private TextView tv_updateTime;
    private ImageView img_love;
    private ListView listView;

    /**
     * Station coordinates from the arguments, sent as the location whenever the station is
     * reported in doStationRecord.
     */
    private LatLng mLatLng;
    private int type;
    private StationBusRouteInfoRes stationBusRouteInfoRes;
    /**
     * Backing list for the adapter, which is handed this same instance, so it must be changed in
     * place (clear and addAll) and never reassigned, or the ListView would stop seeing updates.
     */
    private ArrayList<StationBusRouteInfoRes.Route> list = new ArrayList<>();

    private BusStationRouteListAdapter busStationRouteListAdapter;
    private CountDownTimer countDownTimer;
    /**
     * Scratch values for the countdown: the device clock and the parsed UpdateTime of one arrival
     * record, both in epoch milliseconds.
     */
    private long currentTimeInMillis, timeInMillis;
    private Calendar calendar;
    private int Year, Month, Day, Hour, Minute, Second;

    /**
     * One entry per route at this station, rebuilt on the first StationRecordRes and sent as a
     * batch when the station star is tapped; each entry's mode follows the mode field.
     */
    private ArrayList<StationList> loveStationList = new ArrayList<>();
    private String routeID = "";
    /**
     * Set to 4 once every route in the list is favorited, otherwise 3; the batch request sends
     * this value and a successful batch response flips it.
     */
    private int mode = 3;
    /**
     * changeInfoData lets a route response rebuild the list only once per record cycle; isFirst
     * makes the next StationRecordRes mark favorites instead of recounting them; isMultiRecord
     * skips the record response that follows a batch update.
     */
    private boolean changeInfoData = true, isFirst = true, isMultiRecord = false;
    /**
     * UpdateTime strings from the arrival API carry no zone, so they are read as wall-clock time
     * in this zone.
     */
    private TimeZone timeZone = TimeZone.getTimeZone("Asia/Taipei");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bus_station_route_list, container, false);

        setActionBar();
        findView();
        initList();
        setListen();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments must carry Lat, Lng, stationID and stationName; type falls back to 0 and
        // region to 1 when absent.
        mLatLng = new LatLng(getArguments().getDouble("Lat"), getArguments().getDouble("Lng"));
        type = getArguments().getInt("type", 0);

        doStationBusRouteInfo(getArguments().getString("stationID"), getArguments().getInt("region", 1));
    }

    private void setActionBar() {
        mActivity.setTitle(getArguments().getString("stationName"));
        mActivity.setBack(true);
    }

    private void findView() {
        tv_updateTime = rootView.findViewById(R.id.tv_updateTime);
        img_love = rootView.findViewById(R.id.img_love);
        listView = rootView.findViewById(R.id.listView);
    }

    private void initList() {
        busStationRouteListAdapter = new BusStationRouteListAdapter(mActivity, list);
        listView.setAdapter(busStationRouteListAdapter);
    }

    private void setListen() {
        // Tapping the station star sends every route of the station in one request, using the mode
        // already stored in each entry.
        img_love.setOnClickListener(v -> doStationRecordMultiUpdate());

        // Opening a route shows the loading dialog, which is dismissed only in the stop-of-route
        // callback.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            DialogManager.getInstance().showLoading(mActivity);

            Bundle bundle = new Bundle();
            bundle.putString("routeID", list.get(position).routeID);
            bundle.putString("routeName", list.get(position).name.Zh_tw);
            bundle.putString("routeNameEn", list.get(position).name.En);
            bundle.putString("stopID", list.get(position).stopID);
            bundle.putInt("region", list.get(position).region);

            // Look up the route description from the local database
            try(Cursor busRouteDescription = DataManager.getInstance().getSQLiteDatabase().rawQuery("SELECT description FROM routeBus WHERE routeID LIKE ?", new String[]{String.valueOf(list.get(position).routeID)})) {
                // A route without a row in routeBus simply travels without a description.
                if (busRouteDescription.getCount() > 0) {
                    busRouteDescription.moveToFirst();
                    bundle.putString("description", busRouteDescription.getString(0));
                }
            }
            doBusStopOfRoute(bundle);
        });

        // The record request is built before isLove is flipped, so it carries the state from
        // before the tap: mode 3 for a route not yet favorited, 4 for one that was.
        busStationRouteListAdapter.setAdapterListener(position -> {
            doStationRecordUpdate(position);
            list.get(position).isLove = !list.get(position).isLove;
            busStationRouteListAdapter.notifyDataSetChanged();
            Toast.makeText(mActivity, list.get(position).isLove ? getString(R.string.favorite_add_success) : getString(R.string.favorite_delete), Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        //初始化時回報，使用者點選哪個站位。
        if (!DataManager.getInstance().getAPIRecord("StationRecord52", StationRecordRes.class, true)) {
            doStationRecord();
        }

        // Refreshes arrival times when returning to an already loaded station, because onPause
        // cancelled the timer that kept them current.
        if(this.stationBusRouteInfoRes != null && this.stationBusRouteInfoRes.status == 0 && this.stationBusRouteInfoRes.results.length > 0 && this.stationBusRouteInfoRes.results[0].routes.length > 0) {
            doBusEstimatedTimeOfArrival();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // onFinish is invoked by hand because cancel() does not fire it, and this is what swaps
        // the label to the refresh message.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.onFinish();
        }
    }


    /**
     * getAPI
     */
    private void doStationBusRouteInfo(String stationID, int region) {
        try {
            StationBusRouteInfoReq stationBusRouteInfoReq = new StationBusRouteInfoReq();
            stationBusRouteInfoReq.stationID = stationID;
            stationBusRouteInfoReq.type = type;
            stationBusRouteInfoReq.region = region;
            DataManager.getInstance().updateStationBusRouteInfoData(stationBusRouteInfoReq);
        } catch (Exception e) {
        }
    }

    private void doStationRecordMultiUpdate() {
        StationRecordMultiUpdateReq stationRecordMultiUpdateReq = new StationRecordMultiUpdateReq();
        stationRecordMultiUpdateReq.stationList = loveStationList.toArray(new StationList[0]);
        DataManager.getInstance().updateStationRecordMultiUpdateData(stationRecordMultiUpdateReq);
    }

    private void doStationRecordUpdate(int position) {
        try {
            StationRecordUpdateReq stationRecordUpdateReq = new StationRecordUpdateReq();
            // type 5 is the same value every request in this class uses for a station record.
            stationRecordUpdateReq.type = 5;
            stationRecordUpdateReq.region = list.get(position).region;
            stationRecordUpdateReq.mode = list.get(position).isLove ? 4 : 3;
            stationRecordUpdateReq.stationID = list.get(position).stopID;
            stationRecordUpdateReq.routeName = new NameType();
            stationRecordUpdateReq.routeName.Zh_tw = list.get(position).name.Zh_tw;
            stationRecordUpdateReq.routeName.En = list.get(position).name.En;
            stationRecordUpdateReq.routeID = list.get(position).routeID;

            DataManager.getInstance().updateStationRecordUpdateData(stationRecordUpdateReq);
        } catch (Exception e) {
        }
    }

    private void doStationRecord() {
        try {
            StationRecordReq stationRecordReq = new StationRecordReq();
            stationRecordReq.type = 5;
            stationRecordReq.mode = 2;
            stationRecordReq.location = new Position();
            stationRecordReq.location.lat = mLatLng.latitude;
            stationRecordReq.location.lng = mLatLng.longitude;
            DataManager.getInstance().updateStationRecordData(stationRecordReq);
        } catch (Exception e) {
        }
    }

    /**
     * Builds one filter covering every route's stop, e.g. "StopUID eq 'A' or StopUID eq 'B'", and
     * sends it once per distinct region. Region 0 goes to the InterCity path and any other region
     * to the city path picked by PTXArray.City_En.
     */
    private void doBusEstimatedTimeOfArrival() {
        List<Integer> region = new ArrayList<>();
        String stopOfRoute = "";

        for (int i = 0; i < stationBusRouteInfoRes.results[0].routes.length; i++) {
            // region holds boxed Integers; contains() compares them by value, so each region is
            // queried once however many routes share it.
            if (!region.contains(stationBusRouteInfoRes.results[0].routes[i].region)) {
                region.add(stationBusRouteInfoRes.results[0].routes[i].region);
            }

            if (i > 0) {
                stopOfRoute += " or ";
            }

            stopOfRoute += "StopUID eq '" + stationBusRouteInfoRes.results[0].routes[i].stopID + "'";
        }

        for (int i = 0; i < region.size(); i++) {
            String path = (region.get(i) == 0) ? "Bus/EstimatedTimeOfArrival/InterCity" : "Bus/EstimatedTimeOfArrival/City/" + PTXArray.City_En[region.get(i)];
            // The lambda needs an effectively final copy of the loop index to know which region
            // its response belongs to.
            int finalI = i;

            PTXGet.getInstance().get(path, "RouteUID,StopUID,EstimateTime,StopStatus,UpdateTime,PlateNumb", stopOfRoute,false, res -> {
                // A body of exactly "[]\n" means no records for this region, and the list is left
                // untouched.
                if (!res.equals("[]\n")) {
                    try {
                        JSONArray jsonArray = new JSONArray(res);

                        // Walks backward so remove(j) never shifts an element that is still to be
                        // checked; records carrying neither StopStatus nor EstimateTime are
                        // dropped.
                        for (int j = jsonArray.length() - 1; j >= 0; j--) {
                            String jsonObject = jsonArray.get(j).toString();
                            if (!jsonObject.contains("StopStatus") && !jsonObject.contains("EstimateTime")) {
                                jsonArray.remove(j);
                            }
                        }

                        if(jsonArray.length() <= 0) return;

                        Gson gson = new Gson();
                        // The array is wrapped as {result:[...]} so Gson can map it onto the
                        // result field of BusEstimatedTimeOfArrivalRes.
                        BusEstimatedTimeOfArrivalRes busEstimatedTimeOfArrivalRes = gson.fromJson("{result:" + jsonArray.toString() + "}", BusEstimatedTimeOfArrivalRes.class);

                        calendar = Calendar.getInstance();
                        calendar.setTimeZone(timeZone);
                        currentTimeInMillis = System.currentTimeMillis();

                        // For each route the first record matching both stop and route is applied,
                        // and break moves on to the next route. A region-4 record without a plate
                        // number applies nothing and the search goes on.
                        for (StationBusRouteInfoRes.Route info : list) {
                            for (BusEstimatedTimeOfArrivalResult busEstimatedTimeOfArrivalResult : busEstimatedTimeOfArrivalRes.result) {
                                if (info.stopID.equals(busEstimatedTimeOfArrivalResult.StopUID) && info.routeID.equals(busEstimatedTimeOfArrivalResult.RouteUID)) {
                                    //設定秒數前要先確保對方StopStatus == 0
                                    if (busEstimatedTimeOfArrivalResult.StopStatus == 0 && busEstimatedTimeOfArrivalResult.EstimateTime >= 0) {
                                        if (region.get(finalI) != 4 || !busEstimatedTimeOfArrivalResult.PlateNumb.equals("")) {
                                            // stopStatus 5 tells the countdown timer that
                                            // estimatedTimeOfArrival holds a live number of
                                            // seconds.
                                            info.stopStatus = 5;
                                            // UpdateTime is cut by fixed offsets, which assumes
                                            // the form yyyy-MM-ddTHH:mm:ss; a shorter string
                                            // throws and is logged by the catch below.
                                            Year = Integer.parseInt(busEstimatedTimeOfArrivalResult.UpdateTime.substring(0, 4));
                                            Month = Integer.parseInt(busEstimatedTimeOfArrivalResult.UpdateTime.substring(5, 7));
                                            Day = Integer.parseInt(busEstimatedTimeOfArrivalResult.UpdateTime.substring(8, 10));
                                            Hour = Integer.parseInt(busEstimatedTimeOfArrivalResult.UpdateTime.substring(11, 13));
                                            Minute = Integer.parseInt(busEstimatedTimeOfArrivalResult.UpdateTime.substring(14, 16));
                                            Second = Integer.parseInt(busEstimatedTimeOfArrivalResult.UpdateTime.substring(17, 19));
                                            // Calendar months are zero-based, hence Month - 1.
                                            calendar.set(Year, Month - 1, Day, Hour, Minute, Second);
                                            timeInMillis = calendar.getTimeInMillis();
                                            // Subtracts the seconds that passed since the server's
                                            // update, e.g. EstimateTime 300 with UpdateTime
                                            // 12:00:00 read at 12:00:20 gives 280.
                                            info.estimatedTimeOfArrival = busEstimatedTimeOfArrivalResult.EstimateTime - (int)((currentTimeInMillis - timeInMillis) / 1000);
                                            break;
                                        }
                                    } else {
                                        // Any other status is stored as is, and no countdown is
                                        // kept for it.
                                        info.stopStatus = busEstimatedTimeOfArrivalResult.StopStatus;
                                        break;
                                    }
                                }
                            }
                        }

                        busStationRouteListAdapter.notifyDataSetChanged();
                        // Each region's response restarts the timer, so the 30-tick refresh counts
                        // from the latest response.
                        setEstimatedTimeTimer();
                    } catch (Exception e) {
                        Method.logE("test_routeList", e.toString());
                    }
                }
            });
        }
    }

    private void doBusStopOfRoute(Bundle bundle) {
        String path = ((bundle.getInt("region") == 0) ? "Bus/StopOfRoute/InterCity" : ("Bus/StopOfRoute/City/" + PTXArray.City_En[bundle.getInt("region")]));
        String filter = "RouteUID eq '" + bundle.getString("routeID") + "'";
        // Records the route most recently asked for, so a reply for an earlier tap is dropped in
        // the callback below.
        routeID = bundle.getString("routeID");

        PTXGet.getInstance().get(path, "RouteUID,Direction,Stops", filter, false, res -> {
            DialogManager.getInstance().cancelLoading();

            if (!routeID.equals(bundle.getString("routeID"))) {
                return;
            }
            if (res.equals("[]\n")) {
                Toast.makeText(mActivity, getString(R.string.no_info), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(res);
                    // Keeps the first record for each Direction and removes later duplicates, e.g.
                    // directions [0, 1, 0] become [0, 1]; the backward walk keeps indices valid
                    // after remove(i).
                    for (int i = jsonArray.length() - 1; i >= 0; i--) {
                        for (int j = i - 1; j >= 0; j--) {
                            if (jsonArray.getJSONObject(i).getString("Direction").equals(jsonArray.getJSONObject(j).getString("Direction"))) {
                                jsonArray.remove(i);
                                break;
                            }
                        }
                    }
                    Intent intent = new Intent(mActivity, BusRouteMapActivity.class);
                    // Brings an already running map activity to the front instead of stacking a
                    // new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    bundle.putString("StopOfRouteRes", jsonArray.toString());
                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof StationBusRouteInfoRes) {
            stationBusRouteInfoRes = (StationBusRouteInfoRes) arg;

            mActivity.runOnUiThread(() -> {
                // Status 0 with at least one route is the only case that shows the list.
                if (stationBusRouteInfoRes.status == 0 && stationBusRouteInfoRes.results.length > 0 && stationBusRouteInfoRes.results[0].routes.length > 0) {//0 成功
                    // Rebuilds only once per cycle: the flag is cleared here and set again when
                    // the first StationRecordRes is handled, so repeated route responses in
                    // between do not reset favorites.
                    if(changeInfoData) {
                        changeInfoData = false;
                        isFirst = true;
                        list.clear();
                        Collections.addAll(list, stationBusRouteInfoRes.results[0].routes);

                        busStationRouteListAdapter.notifyDataSetChanged();

                        listView.setVisibility(View.VISIBLE);

                        if (!DataManager.getInstance().getAPIRecord("StationRecord52", StationRecordRes.class, true)) {
                            doStationRecord();
                        }

                        doBusEstimatedTimeOfArrival();
                    }
                } else {
                    //更新guest key
                    if (stationBusRouteInfoRes.status == 1) {
                        DataManager.getInstance().updateGetGuestKeyData();
                        Toast.makeText(mActivity, getString(R.string.query_fail_msg), Toast.LENGTH_SHORT).show();
                    }
                    listView.setVisibility(View.GONE);
                }
            });
        }else if (arg instanceof StationRecordUpdateRes) {
            StationRecordUpdateRes stationRecordUpdateRes = (StationRecordUpdateRes) arg;
            // After a single-route favorite change, the station records are fetched again so the
            // next StationRecordRes recomputes the station star.
            if(stationRecordUpdateRes.status == 0 && (stationRecordUpdateRes.mode == 3 || stationRecordUpdateRes.mode == 4)) {
                doStationRecord();
            }
        }else if (arg instanceof StationRecordRes) {
            StationRecordRes stationRecordRes = (StationRecordRes) arg;
            //多筆追蹤回報後
            if(stationRecordRes.status == 0 && stationRecordRes.type == 5 && isMultiRecord) {
                isMultiRecord = false;
                return;
            }

            mActivity.runOnUiThread(() -> {
                if(stationBusRouteInfoRes != null && stationBusRouteInfoRes.status == 0 && stationBusRouteInfoRes.results.length > 0 && stationBusRouteInfoRes.results[0].routes.length > 0) {
                    boolean loveFlag = true;

                    // Later responses only recount favorites from the current isLove values, since
                    // single-route taps already flipped them locally.
                    if(!isFirst) {
                        for (StationBusRouteInfoRes.Route route : list) {
                            if (!route.isLove) {
                                loveFlag = false;
                                break;
                            }
                        }

                        mode = loveFlag ? 4 : 3;

                        for (int i = 0; i < loveStationList.size(); i++) {
                            loveStationList.get(i).mode = mode;
                        }
                    } else {
                        isFirst = false;
                        changeInfoData = true;
                        //判斷分站是否為追蹤
                        for (StationBusRouteInfoRes.Route route : list) {
                            route.isLove = false;

                            for (StationRecordRes.Result result : stationRecordRes.results) {
                                if(route.stopID.equals(result.stationID) && route.routeID.equals(result.route.routeID)) {
                                    route.isLove = true;
                                    break;
                                }
                            }

                            if (!route.isLove) {
                                loveFlag = false;
                            }
                        }
                        busStationRouteListAdapter.notifyDataSetChanged();

                        mode = loveFlag ? 4 : 3;
                        // Rebuilt from the route response rather than from the list, with every
                        // entry carrying the station-wide mode.
                        loveStationList.clear();

                        for (int i = 0; i < stationBusRouteInfoRes.results[0].routes.length; i++) {
                            StationList stationList = new StationList();
                            stationList.type = 5;
                            stationList.region = stationBusRouteInfoRes.results[0].routes[i].region;
                            stationList.mode = mode;
                            stationList.stationID = stationBusRouteInfoRes.results[0].routes[i].stopID;
                            stationList.routeID = stationBusRouteInfoRes.results[0].routes[i].routeID;
                            stationList.routeName = new NameType();
                            stationList.routeName.Zh_tw = stationBusRouteInfoRes.results[0].routes[i].name.Zh_tw;
                            stationList.routeName.En = stationBusRouteInfoRes.results[0].routes[i].name.En;
                            loveStationList.add(stationList);
                        }
                    }


                    // The filled star means every route is favorited.
                    img_love.setImageResource(loveFlag ? R.drawable.transport_star_icon : R.drawable.transport_star_icon4);
                }
            });
        }else if (arg instanceof StationRecordMultiUpdateRes) {
            StationRecordMultiUpdateRes stationRecordMultiUpdateRes = (StationRecordMultiUpdateRes) arg;

            if(stationRecordMultiUpdateRes.status == 0) {
                isMultiRecord = true;
                mActivity.runOnUiThread(() -> {
                    for (int i = 0; i < list.size(); i++) {
                        // mode still holds the value that was sent, so mode 3 marks every route as
                        // favorite and 4 clears them all, after which mode and the star flip to
                        // match.
                        list.get(i).isLove = (mode == 3);
                    }
                    busStationRouteListAdapter.notifyDataSetChanged();
                    if (mode == 3) {
                        mode = 4;
                        img_love.setImageResource(R.drawable.transport_star_icon);
                    } else {
                        mode = 3;
                        img_love.setImageResource(R.drawable.transport_star_icon4);
                    }

                    for (int i = 0; i < loveStationList.size(); i++) {
                        loveStationList.get(i).mode = mode;
                    }
                });

                // Fetches the station records again; isMultiRecord makes update() skip the
                // response it triggers.
                doStationRecord();
            }
        }
    }



    private void setEstimatedTimeTimer() {
        // A one-element array so the anonymous timer can change the tick count.
        int[] count = {0};

        if(countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Runs 90 seconds at one tick per second, so the refresh fires at ticks 30 and 60, and
        // after that the label asks for a page refresh.
        countDownTimer = new CountDownTimer(90000, 1000) {
            @Override
            public void onTick(long l) {
                if (count[0] != 0 && count[0] % 30 == 0) {
                    doBusEstimatedTimeOfArrival();
                }

                for (StationBusRouteInfoRes.Route route : list) {
                    // Only live countdowns are decremented, and they stop at zero.
                    if (route.stopStatus == 5 && route.estimatedTimeOfArrival > 0) {
                        route.estimatedTimeOfArrival--;
                    }
                    busStationRouteListAdapter.notifyDataSetChanged();
                }

                // Skips the label while the fragment is detached, since getString needs a host.
                if(isAdded()) {
                    tv_updateTime.setText(getString(R.string.unit_wait_time_update, count[0]));
                }

                count[0]++;
            }

            @Override
            public void onFinish() {
                mActivity.runOnUiThread(() -> tv_updateTime.setText(getString(R.string.refresh_page_msg)));
            }
        };

        countDownTimer.start();
    }




    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the timer so its ticks no longer reach this fragment's list and views.
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }

    }
}
