/*
 * Shows a paged, pull-to-refresh list of nearby places. The "mode" argument picks restaurants,
 * attractions or hotels. Each fetch goes through DataManager with the current lastIndex, count and
 * range, and the result comes back asynchronously through update(), which runs on the UI thread
 * and appends to or replaces the array behind the active adapter. Range buttons, pull-to-refresh
 * and load-more differ only in how they set lastIndex, isRange and isRefresh before the same
 * per-mode fetch method. Tapping a row hands the place to the host activity through OnDataPass; in
 * hotel mode a Places text search runs first to get a place ID.
 */
package com.RenreTia.Ride.Fragment.FriendCue;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.RenreTia.Ride.Adapter.FirendCue.CuePlaceHotelAdapter;
import com.RenreTia.Ride.Adapter.FirendCue.CuePlaceRestaurantAdapter;
import com.RenreTia.Ride.Adapter.FirendCue.CuePlaceTravelAdapter;
import com.RenreTia.Ride.DataType.FriendCue.LineBotHotelGet.LineBotHotelGetReq;
import com.RenreTia.Ride.DataType.FriendCue.LineBotHotelGet.LineBotHotelGetRes;
import com.RenreTia.Ride.DataType.FriendCue.LineBotRestaurantGet.LineBotRestaurantGetReq;
import com.RenreTia.Ride.DataType.FriendCue.LineBotRestaurantGet.LineBotRestaurantGetRes;
import com.RenreTia.Ride.DataType.FriendCue.LineBotTravelGet.LineBotTravelGetReq;
import com.RenreTia.Ride.DataType.FriendCue.LineBotTravelGet.LineBotTravelGetRes;
import com.RenreTia.Ride.DataType.GoogleAPI.Places.PlacesSearchRes;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.GoogleAPI.Places;
import com.RenreTia.Ride.Tools.listView.XListView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;

public class CuePlaceSelectionFragment extends ObserverFragment implements XListView.IXListViewListener {
    /**
     * Root view inflated in onCreateView; findView looks up every child view from it.
     */
    private View v;

    private XListView place_list;
    private LinearLayout ll_listNotFound;
    private TextView tv_range1;
    private TextView tv_range2;
    private TextView tv_range3;

    private CuePlaceRestaurantAdapter cuePlaceRestaurantAdapter;
    /**
     * Only the array matching the current mode is filled. Each has its own adapter, and update()
     * mutates the array before calling that adapter's notifyDataSetChanged.
     */
    private ArrayList<LineBotRestaurantGetRes.Result.Content> cuePlaceRestaurantArray = new ArrayList<>();
    private CuePlaceTravelAdapter cuePlaceTravelAdapter;
    private ArrayList<LineBotTravelGetRes.Result.Content> cuePlaceTravelArray = new ArrayList<>();
    private CuePlaceHotelAdapter cuePlaceHotelAdapter;
    private ArrayList<LineBotHotelGetRes.Result.Content> cuePlaceHotelArray = new ArrayList<>();

    /**listView未到底的footer*/
    private View moreView;
    /**0為餐廳選單 1為景點選單 2為住宿選單*/
    private int mode = 0;
    /**
     * Origin for the distance shown on each row, read from the "lat"/"lng" arguments in
     * onActivityCreated; index 0 is latitude and index 1 is longitude.
     */
    private double[] latLng = new double[2];
    /**
     * lastIndex is the index of the last item received, with -1 meaning start from the first page;
     * count is the page size sent with every request and also used by onLoadMore to decide if more
     * pages exist.
     */
    private int lastIndex = -1, count = 20;
    /**
     * Radius sent with every request; it must be exactly one of the strings setRange switches on,
     * or no button is highlighted.
     */
    private String range = "1000";
    /**
     * isRefresh is true while a request is in flight and blocks range clicks; isRange marks a
     * range change, so an empty or failed reply clears the list; isPassing is set once a place has
     * been handed over and blocks further row clicks.
     */
    private boolean isRange = false, isRefresh = false, isPassing = false;

    private OnDataPass dataPasser;

    /**
     * Host-side callback that receives the chosen place's address, coordinates, place ID, name,
     * rating and review count.
     */
    public interface OnDataPass {
        void onPlaceDataPass(String vicinity, LatLng latLng, String placeID, String name, double rating, int reviewsNumber);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the host activity does not implement OnDataPass the exception is swallowed and
            // dataPasser stays null.
            dataPasser = (OnDataPass) mActivity;
        } catch (Exception ignored) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        v = inflater.inflate(R.layout.fragment_cue_place_selection, container, false);

        // setActionBar only needs arguments and the activity, but setListen needs the views found
        // by findView, so findView must run first.
        setActionBar();
        findView();
        setListen();

        return v;
    }

    private void setActionBar() {
        // Expects a "title" string in the fragment arguments.
        mActivity.setTitle(getArguments().getString("title"));
        mActivity.setBack(true);
    }

    private void findView() {
        ll_listNotFound = v.findViewById(R.id.ll_listNotFound);
        tv_range1 = v.findViewById(R.id.tv_range1);
        tv_range2 = v.findViewById(R.id.tv_range2);
        tv_range3 = v.findViewById(R.id.tv_range3);
        place_list = v.findViewById(R.id.listView);
    }

    /**
     * Attaches only the adapter for the current mode, so mode must be read from the arguments
     * before this runs; the other two adapters stay null.
     */
    private void initList(){
        if(mode == 0){
            cuePlaceRestaurantAdapter = new CuePlaceRestaurantAdapter(mActivity, cuePlaceRestaurantArray);
            place_list.setAdapter(cuePlaceRestaurantAdapter);
        }else if(mode == 1){
            cuePlaceTravelAdapter = new CuePlaceTravelAdapter(mActivity, cuePlaceTravelArray);
            place_list.setAdapter(cuePlaceTravelAdapter);
        }else if(mode == 2){
            cuePlaceHotelAdapter = new CuePlaceHotelAdapter(mActivity, cuePlaceHotelArray);
            place_list.setAdapter(cuePlaceHotelAdapter);
        }

        place_list.setSelector(R.drawable.list_item_selector);
    }

    private void setListen(){
        tv_range1.setOnClickListener(mOnClickListener);
        tv_range2.setOnClickListener(mOnClickListener);
        tv_range3.setOnClickListener(mOnClickListener);

        place_list.setOnItemClickListener((parent, view, position, id) -> {
            // Row positions are offset by one: position 0 is ignored and row n maps to array index
            // n - 1.
            if(position > 0 && !isPassing){
                if(mode == 0){
                    isPassing = true;
                    // The flag is raised before the callback so a second tap cannot pass another
                    // place.
                    dataPasser.onPlaceDataPass(cuePlaceRestaurantArray.get(position - 1).vicinity, new LatLng(cuePlaceRestaurantArray.get(position - 1).lat, cuePlaceRestaurantArray.get(position - 1).lng), cuePlaceRestaurantArray.get(position - 1).placeID, cuePlaceRestaurantArray.get(position - 1).name, cuePlaceRestaurantArray.get(position - 1).rating, cuePlaceRestaurantArray.get(position - 1).reviewsNumber);
                }else if(mode == 1){
                    isPassing = true;
                    dataPasser.onPlaceDataPass(cuePlaceTravelArray.get(position - 1).vicinity, new LatLng(cuePlaceTravelArray.get(position - 1).lat, cuePlaceTravelArray.get(position - 1).lng), cuePlaceTravelArray.get(position - 1).placeID, cuePlaceTravelArray.get(position - 1).name, cuePlaceTravelArray.get(position - 1).rating, cuePlaceTravelArray.get(position - 1).reviewsNumber);
                }else if(mode == 2){
                    // Hotel mode does not raise isPassing here; doTextSearch sets it only after
                    // the search returns a result.
                    doTextSearch(position);
                }
            }
        });
    }

    /**
     * Shared by the three range buttons. A click is ignored while a request is pending. Otherwise
     * it stores the radius, scrolls to the top, updates the button styles and restarts from the
     * first page with isRange set.
     */
    private View.OnClickListener mOnClickListener = view -> {
        if(isRefresh){
            return;
        }
        switch (view.getId()) {
            case R.id.tv_range1:
                range = "1000";
                break;
            case R.id.tv_range2:
                range = "3000";
                break;
            case R.id.tv_range3:
                range = "5000";
                break;
            default:
                break;
        }

        place_list.setSelection(0);

        setRange();

        isRefresh = true;
        isRange = true;
        // Resetting to -1 makes update() clear the old list before adding the new radius's
        // results.
        lastIndex = -1;

        if(mode == 0){
            doLineBotRestaurantGet();
        }else if(mode == 1){
            doLineBotTravelGet();
        }else if(mode == 2){
            doLineBotHotelGet();
        }
    };

    /**
     * Resets all three buttons to the outlined style, then fills only the one matching range, so
     * exactly one appears selected for the three known values.
     */
    private void setRange(){
        tv_range1.setBackgroundResource(R.drawable.btn_rectangle_blue);
        tv_range1.setTextColor(getResources().getColor(R.color.transport_blue));
        tv_range2.setBackgroundResource(R.drawable.btn_rectangle_blue);
        tv_range2.setTextColor(getResources().getColor(R.color.transport_blue));
        tv_range3.setBackgroundResource(R.drawable.btn_rectangle_blue);
        tv_range3.setTextColor(getResources().getColor(R.color.transport_blue));

        switch (range){
            case "1000":
                tv_range1.setBackgroundResource(R.drawable.rectangle_shadow_blue3);
                tv_range1.setTextColor(getResources().getColor(android.R.color.white));
                break;
            case "3000":
                tv_range2.setBackgroundResource(R.drawable.rectangle_shadow_blue3);
                tv_range2.setTextColor(getResources().getColor(android.R.color.white));
                break;
            case "5000":
                tv_range3.setBackgroundResource(R.drawable.rectangle_shadow_blue3);
                tv_range3.setTextColor(getResources().getColor(android.R.color.white));
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set up here rather than in onCreateView; the XListView calls back into onRefresh and
        // onLoadMore on this fragment.
        place_list.setPullLoadEnable(true);
        place_list.setXListViewListener(this);
        moreView = View.inflate(mActivity, R.layout.list_more_view, null);
        place_list.addFooterView(moreView);

        // mode must be set before initList, because initList and every later fetch branch on it.
        mode = getArguments().getInt("mode", 0);
        latLng[0] = getArguments().getDouble("lat", 0);
        latLng[1] = getArguments().getDouble("lng", 0);

        initList();

        // The first load behaves like a refresh: isRefresh blocks range clicks until onLoad clears
        // it. Because isRange is false, an empty reply keeps the list as it is and shows the
        // not-found view.
        isRefresh = true;
        isRange = false;

        if(mode == 0){
            doLineBotRestaurantGet();
        }else if(mode == 1){
            doLineBotTravelGet();
        }else if(mode == 2){
            doLineBotHotelGet();
        }
    }

    /**
     * Builds a restaurant request from the current paging and range state and hands it to
     * DataManager; the reply comes back as a LineBotRestaurantGetRes through update(). Coordinates
     * are re-read from the arguments and default to 0 when missing.
     */
    private void doLineBotRestaurantGet(){
        LineBotRestaurantGetReq lineBotRestaurantGetReq = new LineBotRestaurantGetReq();
        lineBotRestaurantGetReq.accountID = DataManager.getInstance().getSP().getUserID();
        lineBotRestaurantGetReq.lastIndex = lastIndex;
        lineBotRestaurantGetReq.count = count;
        lineBotRestaurantGetReq.type = new int[]{7};
        lineBotRestaurantGetReq.lat = getArguments().getDouble("lat", 0);
        lineBotRestaurantGetReq.lng = getArguments().getDouble("lng", 0);
        lineBotRestaurantGetReq.range = range;
        lineBotRestaurantGetReq.money = 0;
        DataManager.getInstance().updateLineBotRestaurantGetData(lineBotRestaurantGetReq);
    }

    /**
     * Same shape as the restaurant request, but sets label instead of money; the reply arrives as
     * LineBotTravelGetRes.
     */
    private void doLineBotTravelGet(){
        LineBotTravelGetReq lineBotTravelGetReq = new LineBotTravelGetReq();
        lineBotTravelGetReq.accountID = DataManager.getInstance().getSP().getUserID();
        lineBotTravelGetReq.lastIndex = lastIndex;
        lineBotTravelGetReq.count = count;
        lineBotTravelGetReq.type = new int[]{7};
        lineBotTravelGetReq.lat = getArguments().getDouble("lat", 0);
        lineBotTravelGetReq.lng = getArguments().getDouble("lng", 0);
        lineBotTravelGetReq.range = range;
        lineBotTravelGetReq.label = "";
        DataManager.getInstance().updateLineBotTravelGetData(lineBotTravelGetReq);
    }

    /**
     * Hotel variant of the request; the reply arrives as LineBotHotelGetRes.
     */
    private void doLineBotHotelGet(){
        LineBotHotelGetReq lineBotHotelGetReq = new LineBotHotelGetReq();
        lineBotHotelGetReq.accountID = DataManager.getInstance().getSP().getUserID();
        lineBotHotelGetReq.lastIndex = lastIndex;
        lineBotHotelGetReq.count = count;
        lineBotHotelGetReq.type = new int[]{7};
        lineBotHotelGetReq.lat = getArguments().getDouble("lat", 0);
        lineBotHotelGetReq.lng = getArguments().getDouble("lng", 0);
        lineBotHotelGetReq.range = range;
        lineBotHotelGetReq.label = "";
        lineBotHotelGetReq.mode = 0;
        DataManager.getInstance().updateLineBotHotelGetData(lineBotHotelGetReq);
    }

    /**
     * Looks up the tapped hotel's name with spaces removed through the Places text search and uses
     * the first result's place_id. The hotel's rating is halved and formatted to one decimal
     * before passing, e.g. a rating of 7.0 is passed as 3.5. The address, coordinates, name and
     * review count come from the list item itself.
     */
    private void doTextSearch(int position){
        Places.textSearch(filterString(cuePlaceHotelArray.get(position - 1).name), s -> {
            PlacesSearchRes res = new Gson().fromJson(s, PlacesSearchRes.class);
            // An empty response or zero results passes nothing, and the row stays clickable.
            if(!s.equals("") && res.results.length > 0){
                isPassing = true;
                // Locale.US forces '.' as the decimal separator, so Double.valueOf can parse the
                // formatted text.
                DecimalFormat df = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
                dataPasser.onPlaceDataPass(cuePlaceHotelArray.get(position - 1).vicinity, new LatLng(cuePlaceHotelArray.get(position - 1).lat, cuePlaceHotelArray.get(position - 1).lng), res.results[0].place_id, cuePlaceHotelArray.get(position - 1).name, Double.valueOf(df.format(cuePlaceHotelArray.get(position - 1).rating / 2.0)), cuePlaceHotelArray.get(position - 1).reviewsNumber);
            }
        });
    }

    private String filterString(String str){
        return str.replace(" ","");
    }

    /**
     * Called by the observed data source, possibly off the main thread, so each branch switches to
     * the UI thread before touching views or the arrays. The three branches follow the same steps;
     * they differ only in array, adapter and item filter.
     */
    @Override
    public void update(Observable obs, Object obj) {
        if(obj instanceof LineBotRestaurantGetRes){
            mActivity.runOnUiThread(() -> {
                onLoad();

                LineBotRestaurantGetRes lineBotRestaurantGetRes = (LineBotRestaurantGetRes)obj;
                // A reply counts as usable only if status is 0, it has items, and the first item
                // has non-zero latitude and longitude; anything else takes the else branch.
                if(lineBotRestaurantGetRes.status == 0 && lineBotRestaurantGetRes.results.content.length > 0 && lineBotRestaurantGetRes.results.content[0].lat != 0 && lineBotRestaurantGetRes.results.content[0].lng != 0){
                    // -1 means this reply is a first page (initial load, refresh or range change),
                    // so it replaces the list instead of appending.
                    if(lastIndex == -1){
                        cuePlaceRestaurantArray.clear();
                    }

                    // One-element output buffer reused for each Location.distanceBetween call,
                    // which writes the distance in meters into element 0.
                    float distance[] = new float[1];

                    for (int i = 0;i < lineBotRestaurantGetRes.results.content.length;i++){
                        // Items with a zero rating or zero review count are dropped, but they
                        // still count for paging because lastIndex is taken from the raw reply.
                        if(lineBotRestaurantGetRes.results.content[i].rating != 0 && lineBotRestaurantGetRes.results.content[i].reviewsNumber != 0){
                            cuePlaceRestaurantArray.add(lineBotRestaurantGetRes.results.content[i]);
                            Location.distanceBetween(latLng[0], latLng[1], lineBotRestaurantGetRes.results.content[i].lat, lineBotRestaurantGetRes.results.content[i].lng, distance);
                            cuePlaceRestaurantArray.get(cuePlaceRestaurantArray.size() - 1).distance = distance[0];
                        }
                    }
                    // The last raw item's index becomes the cursor; onLoadMore later checks it
                    // against count to decide whether another page exists.
                    lastIndex = lineBotRestaurantGetRes.results.content[lineBotRestaurantGetRes.results.content.length - 1].index;

                    cuePlaceRestaurantAdapter.notifyDataSetChanged();

                    if(cuePlaceRestaurantArray.size() > 0){
                        ll_listNotFound.setVisibility(View.GONE);
                    }
                }else{
                    // After a range change an unusable reply must empty the list; on refresh or
                    // load-more the existing rows are kept.
                    if(isRange){
                        cuePlaceRestaurantArray.clear();
                        cuePlaceRestaurantAdapter.notifyDataSetChanged();
                    }

                    if(cuePlaceRestaurantArray.size() < 1){
                        ll_listNotFound.setVisibility(View.VISIBLE);
                    }
                }
            });
        }else if(obj instanceof LineBotTravelGetRes){
            mActivity.runOnUiThread(() -> {
                onLoad();

                LineBotTravelGetRes lineBotTravelGetRes = (LineBotTravelGetRes)obj;
                // Same steps as the restaurant branch, applied to attractions.
                if(lineBotTravelGetRes.status == 0 && lineBotTravelGetRes.results.content.length > 0 && lineBotTravelGetRes.results.content[0].lat != 0 && lineBotTravelGetRes.results.content[0].lng != 0){
                    if(lastIndex == -1){
                        cuePlaceTravelArray.clear();
                    }

                    float distance[] = new float[1];

                    for (int i = 0;i < lineBotTravelGetRes.results.content.length;i++){
                        if(lineBotTravelGetRes.results.content[i].rating != 0 && lineBotTravelGetRes.results.content[i].reviewsNumber != 0){
                            cuePlaceTravelArray.add(lineBotTravelGetRes.results.content[i]);
                            Location.distanceBetween(latLng[0], latLng[1], lineBotTravelGetRes.results.content[i].lat, lineBotTravelGetRes.results.content[i].lng, distance);
                            cuePlaceTravelArray.get(cuePlaceTravelArray.size() - 1).distance = distance[0];
                        }
                    }
                    lastIndex = lineBotTravelGetRes.results.content[lineBotTravelGetRes.results.content.length - 1].index;

                    cuePlaceTravelAdapter.notifyDataSetChanged();

                    if(cuePlaceTravelArray.size() > 0){
                        ll_listNotFound.setVisibility(View.GONE);
                    }
                }else{
                    if(isRange){
                        cuePlaceTravelArray.clear();
                        cuePlaceTravelAdapter.notifyDataSetChanged();
                    }

                    if(cuePlaceTravelArray.size() < 1){
                        ll_listNotFound.setVisibility(View.VISIBLE);
                    }
                }
            });
        }else if(obj instanceof LineBotHotelGetRes){
            mActivity.runOnUiThread(() -> {
                onLoad();

                LineBotHotelGetRes lineBotHotelGetRes = (LineBotHotelGetRes)obj;
                // Same steps as the other branches, applied to hotels.
                if(lineBotHotelGetRes.status == 0 && lineBotHotelGetRes.results.content.length > 0 && lineBotHotelGetRes.results.content[0].lat != 0 && lineBotHotelGetRes.results.content[0].lng != 0){
                    if(lastIndex == -1){
                        cuePlaceHotelArray.clear();
                    }

                    float distance[] = new float[1];

                    for (int i = 0;i < lineBotHotelGetRes.results.content.length;i++){
                        // Hotels are filtered on a non-empty address and name rather than on
                        // rating, since the name is later used for the text search.
                        if(!lineBotHotelGetRes.results.content[i].vicinity.equals("") && !lineBotHotelGetRes.results.content[i].name.equals("")){
                            cuePlaceHotelArray.add(lineBotHotelGetRes.results.content[i]);
                            Location.distanceBetween(latLng[0], latLng[1], lineBotHotelGetRes.results.content[i].lat, lineBotHotelGetRes.results.content[i].lng, distance);
                            cuePlaceHotelArray.get(cuePlaceHotelArray.size() - 1).distance = distance[0];
                        }
                    }
                    lastIndex = lineBotHotelGetRes.results.content[lineBotHotelGetRes.results.content.length - 1].index;

                    cuePlaceHotelAdapter.notifyDataSetChanged();

                    if(cuePlaceHotelArray.size() > 0){
                        ll_listNotFound.setVisibility(View.GONE);
                    }
                }else{
                    if(isRange){
                        cuePlaceHotelArray.clear();
                        cuePlaceHotelAdapter.notifyDataSetChanged();
                    }

                    if(cuePlaceHotelArray.size() < 1){
                        ll_listNotFound.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Ends the list's refresh and load-more indicators and clears isRefresh so range buttons work
     * again; update() calls it before looking at the reply.
     */
    private void onLoad() {
        if(place_list != null){
            place_list.stopRefresh();
            place_list.stopLoadMore();
            isRefresh = false;
        }
    }

    /**
     * Pull-to-refresh restarts from the first page without isRange, so a failed refresh keeps the
     * current rows.
     */
    @Override
    public void onRefresh() {
        isRefresh = true;

        isRange = false;
        lastIndex = -1;

        if(mode == 0){
            doLineBotRestaurantGet();
        }else if(mode == 1){
            doLineBotTravelGet();
        }else if(mode == 2){
            doLineBotHotelGet();
        }
    }

    @Override
    public void onLoadMore() {
        // Assumes item indices run 0, 1, 2… across pages. With count 20, a full first page ends at
        // index 19 and (19 + 1) % 20 == 0 triggers another fetch, while a short page ending at 14
        // gives 15 % 20 != 0 and shows the all-loaded toast. lastIndex is not reset here, so the
        // next request continues after the last item received.
        if ((lastIndex + 1) % count != 0) {
            place_list.stopLoadMore();
            Toast.makeText(mActivity, getString(R.string.all_data_get), Toast.LENGTH_SHORT).show();
        }else{
            isRefresh = true;

            isRange = false;

            if(mode == 0){
                doLineBotRestaurantGet();
            }else if(mode == 1){
                doLineBotTravelGet();
            }else if(mode == 2){
                doLineBotHotelGet();
            }
        }
    }
}
