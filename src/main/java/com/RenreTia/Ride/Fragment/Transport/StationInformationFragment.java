/*
 * Shows one station's details on a single scrolling page whose sections depend on the "type"
 * argument. Type 1 loads exits, lockers, bike rules, station maps and nearby attractions, type 2
 * loads bike availability and the rental price, and types 3 and 4 show only a phone number.
 * onCreate reads the arguments and shows a loading dialog, onCreateView inflates the layout and
 * hides or reveals sections, and onActivityCreated sends the requests through DataManager.
 * Responses arrive in update(), which fills the sections through runOnUiThread and closes the
 * dialog. A row of icon buttons scrolls to each section, and setImage() clears every highlight
 * before one icon is lit.
 */
package com.RenreTia.Ride.Fragment.Transport;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.Activity.StationInfoMapActivity;
import com.RenreTia.Ride.Adapter.Transport.MRT.MRTStationExitAdapter;
import com.RenreTia.Ride.Adapter.Transport.MRT.MRTStationLockerAdapter;
import com.RenreTia.Ride.Adapter.Transport.MRT.MRTStationMapAdapter;
import com.RenreTia.Ride.Adapter.Transport.MRT.MRTStationViewPointAdapter;
import com.RenreTia.Ride.DataType.StationBike.StationBikeRes;
import com.RenreTia.Ride.DataType.StationMetroInfo.StationMetroInfoReq;
import com.RenreTia.Ride.DataType.StationMetroInfo.StationMetroInfoRes;
import com.RenreTia.Ride.DataType.Transport.Bike.BikePriceReq;
import com.RenreTia.Ride.DataType.Transport.Bike.BikePriceRes;
import com.RenreTia.Ride.DataType.Transport.ScenicSpotList.ScenicSpotListReq;
import com.RenreTia.Ride.DataType.Transport.ScenicSpotList.ScenicSpotListRes;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Fragment.PictureAlbumFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

public class StationInformationFragment extends ObserverFragment {
    /**
     * Root of the inflated layout. Every later view lookup goes through it, including those in
     * update(), so onCreateView must set it before any response is handled.
     */
    private View v;
    /**
     * region picks the request region and which bike map opens. type picks the visible sections
     * and the requests sent, and defaults to 1 when the argument is absent.
     */
    private int region, type;
    /**
     * language comes from the saved preferences. A value containing "zh" makes requests and
     * response checks use stationName, and any other value uses stationNameEn.
     */
    private String stationID, lineID, stationName, stationNameEn, language, phone;
    private LatLng stationLatLng;
    private TextView bicycle_text, bicycle_layout_text, price_text, bike_number, availableRent, availableReturn;
    private ListView viewpoint_listview, exit_listview, locker_listview, stationmap_listview;
    private LinearLayout exit_btn_layout, locker_btn_layout, bicycle_btn_layout, map_btn_layout, price_btn_layout,
            exit_layout, locker_layout, map_layout, bicycle_layout, phone_btn_layout, phone_layout, viewpoint_layout,
            bicycle_item, bicycle_item2, price_layout;
    private ImageView exit_btn, locker_btn, bicycle_btn, price_btn, map_btn, phone_btn, viewpoint_btn, mrt_bikemap_btn;
    private ScrollView scrollview;
    /**
     * Update() builds these lists and adapters anew for each accepted response. The item click
     * handlers read the lists by position, so each list must stay the one passed to its adapter.
     */
    private ArrayList<StationMetroInfoRes.Exit> exitList;
    private ArrayList<StationMetroInfoRes.Locker> lockerList;
    private ArrayList<ScenicSpotListRes.Result> viewpointList;
    private ArrayList<String> stationmapListview;
    private MRTStationExitAdapter mrtStationExitAdapter;
    private MRTStationLockerAdapter mrtStationLockerAdapter;
    private MRTStationViewPointAdapter mrtStationViewPointAdapter;
    private MRTStationMapAdapter mrtStationMapAdapter;
    /**
     * Starts false and becomes true on the first call to doStationMetroInfo(), and nothing sets it
     * back. Once any request has gone out, update() closes the dialog on a failed or mismatched
     * response instead of asking again.
     */
    private boolean metroInfoRequested;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog stays up until a later step closes it. Types 3 and 4 close it in
        // onCreateView, and type 1 closes it on an accepted metro response or on a rejected one
        // after a request was sent. Type 2 closes it on a bike availability or price response.
        DialogManager.getInstance().showLoading(mActivity);
        language = DataManager.getInstance().getSP().getLanguage();

        // Arguments are required. Only type, lineID, stationNameEn and phone have defaults, and a
        // missing Lat or Lng becomes 0.0.
        Bundle bundle = getArguments();
        type = bundle.getInt("type", 1);
        region = bundle.getInt("region");
        stationID = bundle.getString("stationID");
        lineID = bundle.getString("lineID", "");
        stationName = bundle.getString("stationName");
        stationNameEn = bundle.getString("stationNameEn", "");
        // Without a phone argument, the phone section shows the not-available text instead.
        phone = bundle.getString("phone", getString(R.string.not_available_yet));
        stationLatLng = new LatLng(bundle.getDouble("Lat"), bundle.getDouble("Lng"));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        v = inflater.inflate(R.layout.fragment_station_information, container, false);

        setActionBar();
        findView();

        // The phone section starts hidden, and only types 3 and 4 reveal it below.
        phone_layout.setVisibility(View.GONE);

        // Type 1 keeps the layout's default sections and only wires the bike map button. Values
        // outside 1 to 4 also keep the defaults, but without that button handler.
        switch (type) {
            case 1:
                setBikeMapListen();
                break;
            case 2://youbike
                // Type 2 starts with the bicycle icon lit. It swaps the metro bike rules row
                // (bicycle_item) for the availability row (bicycle_item2) and shows the price
                // section, whose text appears once a BikePriceRes arrives.
                bicycle_btn.setImageResource(R.drawable.transport_bicycle3);//切換紅燈區塊
                exit_btn_layout.setVisibility(View.GONE);
                locker_btn_layout.setVisibility(View.GONE);
                map_btn_layout.setVisibility(View.GONE);
                exit_layout.setVisibility(View.GONE);
                locker_layout.setVisibility(View.GONE);
                //顯示租車金額
                price_btn_layout.setVisibility(View.VISIBLE);
                price_layout.setVisibility(View.VISIBLE);
                map_layout.setVisibility(View.GONE);

                bicycle_item.setVisibility(View.GONE);
                bicycle_item2.setVisibility(View.VISIBLE);

                bicycle_text.setText(getString(R.string.rental_info));
                bicycle_layout_text.setText(getString(R.string.rental_info));
                break;
            // Types 3 and 4 run the same steps. Only the phone section remains, and because no
            // request is sent, the loading dialog is closed right away.
            case 3:
                exit_btn_layout.setVisibility(View.GONE);
                locker_btn_layout.setVisibility(View.GONE);
                bicycle_btn_layout.setVisibility(View.GONE);
                map_btn_layout.setVisibility(View.GONE);

                phone_btn_layout.setVisibility(View.VISIBLE);

                exit_layout.setVisibility(View.GONE);
                locker_layout.setVisibility(View.GONE);
                bicycle_layout.setVisibility(View.GONE);
                map_layout.setVisibility(View.GONE);

                TextView phone_text = (TextView) v.findViewById(R.id.phone_text);
                phone_text.setText(phone);
                phone_layout.setVisibility(View.VISIBLE);
                DialogManager.getInstance().cancelLoading();
                break;
            case 4:
                exit_btn_layout.setVisibility(View.GONE);
                locker_btn_layout.setVisibility(View.GONE);
                bicycle_btn_layout.setVisibility(View.GONE);
                map_btn_layout.setVisibility(View.GONE);
                phone_btn_layout.setVisibility(View.VISIBLE);
                exit_layout.setVisibility(View.GONE);
                locker_layout.setVisibility(View.GONE);
                bicycle_layout.setVisibility(View.GONE);
                map_layout.setVisibility(View.GONE);
                TextView phone_text_ms = (TextView) v.findViewById(R.id.phone_text);
                phone_text_ms.setText(phone);
                phone_layout.setVisibility(View.VISIBLE);
                DialogManager.getInstance().cancelLoading();
                break;
        }
        // Listeners are set for every type, including on buttons whose layouts were hidden above.
        setListen();
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.station_info));
        mActivity.setBack(true);
    }

    private void setListen() {
        // On each drag move, all icons return to their unlit state, so an icon lit by an earlier
        // tap is cleared once the user scrolls by hand. Returning false leaves the event to the
        // ScrollView, so it still scrolls.
        scrollview.setOnTouchListener((view, motionEvent) -> {
            // ACTION_MASK strips the pointer index bits, so moves with several fingers still match
            // ACTION_MOVE.
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {//偵測scroll_view的動作
                case MotionEvent.ACTION_MOVE:
                    setImage();
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
            }
            return false;
        });
        // Each section button follows the same order: setImage() clears every icon, this icon is
        // lit, then the page jumps to the top of its section. Lighting first and clearing
        // afterwards would leave nothing lit.
        exit_btn.setOnClickListener(view -> {
            setImage();
            exit_btn.setImageResource(R.drawable.transport_exit3);//切換紅燈區塊(出口)
            scrollview.scrollTo(0, exit_layout.getTop());//自動跳轉到出口位置
        });
        locker_btn.setOnClickListener(view -> {
            setImage();
            locker_btn.setImageResource(R.drawable.transport_locker3);
            scrollview.scrollTo(0, locker_layout.getTop());
        });
        // The price listener sits on the whole button layout rather than on the icon, so the
        // entire row responds to taps.
        price_btn_layout.setOnClickListener(view -> {
            setImage();
            price_btn.setImageResource(R.drawable.transport_price3);
            scrollview.scrollTo(0, price_layout.getTop());
        });
        bicycle_btn.setOnClickListener(view -> {
            setImage();
            bicycle_btn.setImageResource(R.drawable.transport_bicycle3);
            scrollview.scrollTo(0, bicycle_layout.getTop());
        });
        phone_btn.setOnClickListener(view -> setImage());
        map_btn.setOnClickListener(view -> {
            setImage();
            map_btn.setImageResource(R.drawable.transport_map3);
            scrollview.scrollTo(0, map_layout.getTop());
        });

        // The phone icon is highlighted with a tint instead of a drawable swap, and setImage()
        // resets that tint. This assignment replaces the phone listener set just above.
        phone_btn.setOnClickListener(view -> {
            setImage();

            phone_btn.setColorFilter(Color.parseColor("#ffdf66"));

            scrollview.scrollTo(0, phone_layout.getTop());
        });
        viewpoint_btn.setOnClickListener(view -> {
            setImage();
            viewpoint_btn.setImageResource(R.drawable.transport_viewpoint3);
            scrollview.scrollTo(0, viewpoint_layout.getTop());
        });
    }

    /**
     * Each cast must match the view class in the layout. bicycle_item and bicycle_item2 use the
     * generic findViewById without a cast.
     */
    private void findView() {
        exit_btn = (ImageView) v.findViewById(R.id.exit_btn);
        locker_btn = (ImageView) v.findViewById((R.id.locker_btn));
        bicycle_btn = (ImageView) v.findViewById(R.id.bicycle_btn);
        price_btn = (ImageView) v.findViewById(R.id.price_btn);
        map_btn = (ImageView) v.findViewById(R.id.map_btn);
        phone_btn = (ImageView) v.findViewById(R.id.phone_btn);
        viewpoint_btn = (ImageView) v.findViewById(R.id.viewpoint_btn);
        mrt_bikemap_btn = (ImageView) v.findViewById(R.id.mrt_bikemap_btn);

        scrollview = (ScrollView) v.findViewById(R.id.scrollview);

        exit_btn_layout = (LinearLayout) v.findViewById(R.id.exit_btn_layout);
        locker_btn_layout = (LinearLayout) v.findViewById(R.id.locker_btn_layout);
        bicycle_btn_layout = (LinearLayout) v.findViewById(R.id.bicycle_btn_layout);
        price_btn_layout = (LinearLayout) v.findViewById(R.id.price_btn_layout);
        phone_btn_layout = (LinearLayout) v.findViewById(R.id.phone_btn_layout);
        map_btn_layout = (LinearLayout) v.findViewById(R.id.map_btn_layout);
        exit_layout = (LinearLayout) v.findViewById(R.id.exit_layout);
        locker_layout = (LinearLayout) v.findViewById(R.id.locker_layout);
        bicycle_layout = (LinearLayout) v.findViewById(R.id.bicycle_layout);
        price_layout = (LinearLayout) v.findViewById(R.id.price_layout);
        map_layout = (LinearLayout) v.findViewById(R.id.map_layout);
        phone_layout = (LinearLayout) v.findViewById(R.id.phone_layout);
        viewpoint_layout = (LinearLayout) v.findViewById(R.id.viewpoint_layout);

        bicycle_item = v.findViewById(R.id.bicycle_item);
        bicycle_item2 = v.findViewById(R.id.bicycle_item2);

        bike_number = (TextView) v.findViewById(R.id.bike_number);
        availableRent = (TextView) v.findViewById(R.id.availableRent);
        availableReturn = (TextView) v.findViewById(R.id.availableReturn);

        bicycle_text = (TextView) v.findViewById(R.id.bicycle_text);
        bicycle_layout_text = (TextView) v.findViewById(R.id.bicycle_layout_text);

        price_text = (TextView) v.findViewById(R.id.price_text);
    }


    /**
     * Regions 6 and 24 open the Kaohsiung map with isBike set, which shows its bike message and
     * background. Every other region opens the Taipei bike map with no arguments.
     */
    private void setBikeMapListen() {
        mrt_bikemap_btn.setOnClickListener(view -> {
            if (region == 6 || region == 24) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isBike", true);
                mActivity.switchTo(new TransportMRTKaohsiungMapFragment(), bundle);
            } else {
                mActivity.switchTo(new TransportMRTTaipeiBikeMapFragment(), null);
            }
        });
    }

    /**
     * Requests are sent here, after onCreateView, so v and its views exist when update() looks
     * them up. For type 1 the metro request is skipped when getLocalData reports true for
     * StationMetroInfoRes. metroInfoRequested then stays false, so a rejected response makes
     * update() send the request itself.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        switch (type) {
            case 1:
                if (!DataManager.getInstance().getLocalData(StationMetroInfoRes.class)) {
                    doStationMetroInfo();
                }
                doScenicSpotList();
                break;
            case 2:
                // The boolean result is not used here, and the price request is always sent.
                DataManager.getInstance().getLocalData(StationBikeRes.class);
                doBikePrice();
                break;
        }
    }

    private void doStationMetroInfo() {
        StationMetroInfoReq req = new StationMetroInfoReq();
        // The request name follows the UI language, and update() compares the response against the
        // same choice. These two rules must stay the same, or every response will be requested
        // again once and then dropped.
        metroInfoRequested = true;
        req.stationName = language.contains("zh") ? stationName : stationNameEn;
        // Only the part before the first comma is sent, so "A1,B2" becomes "A1", while an ID
        // without a comma is sent whole. stationID must not be null here.
        if (stationID.contains(",")) {
            req.stationID = stationID.substring(0, stationID.indexOf(","));
        } else {
            req.stationID = stationID;
        }
        req.region = region;
        DataManager.getInstance().updateStationMetroInfoData(req);
    }

    // The attractions around the station, for the viewpoint list.
    private void doScenicSpotList() {
        ScenicSpotListReq req = new ScenicSpotListReq();
        // The coordinates come from the Lat and Lng arguments, so both are 0.0 when those
        // arguments were absent.
        req.location.lat = stationLatLng.latitude;
        req.location.lng = stationLatLng.longitude;
        DataManager.getInstance().updateScenicSpotListData(req);
    }

    private void doBikePrice() {
        // Any exception raised while building or sending the request is caught and dropped.
        try {
            BikePriceReq req = new BikePriceReq();
            // The region is sent as a one-element array holding this station's region.
            req.region = new int[]{region};
            req.time = -1d;
            DataManager.getInstance().updateBikePriceData(req);
        } catch (Exception e) {
        }
    }

    //開啟照片
    private void switchToPictureAlbumFragment(Bundle bundle) {
        // The album replaces the content of simple_fragment and is tagged with the photo ID. The
        // back stack entry lets Back return to this page.
        PictureAlbumFragment pictureAlbumFragment = new PictureAlbumFragment();
        pictureAlbumFragment.setArguments(bundle);
        FragmentTransaction ft = this.mActivity.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        ft.replace(R.id.simple_fragment, pictureAlbumFragment, bundle.getString("PhotoID"));
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack("PictureAlbumFragment");
        // commitAllowingStateLoss lets the commit run even after the activity state has been
        // saved, but then this transaction is not restored with that state.
        ft.commitAllowingStateLoss();
    }


    @Override
    public void update(Observable observable, final Object o) {
        if (o instanceof ScenicSpotListRes) {//景點資訊
            ScenicSpotListRes res = (ScenicSpotListRes) o;
            // A non-zero status leaves the viewpoint list empty and does not touch the loading
            // dialog.
            if (res.status == 0) {
                viewpointList = new ArrayList<>();
                // res.results must not be null when the status is 0, since its items are copied
                // here.
                Collections.addAll(viewpointList, res.results);
                mrtStationViewPointAdapter = new MRTStationViewPointAdapter(mActivity, viewpointList);

                mActivity.runOnUiThread(() -> {
                    viewpoint_listview = (ListView) v.findViewById(R.id.viewpoint_listview);
                    viewpoint_listview.setFocusable(false);
                    viewpoint_listview.setAdapter(mrtStationViewPointAdapter);
                });
            }
        } else if (o instanceof StationMetroInfoRes) {
            StationMetroInfoRes res = (StationMetroInfoRes) o;
            // A failed or mismatched response triggers the request only if none was sent yet;
            // otherwise the dialog is closed. A response for another station or another language
            // is never shown.
            if (res.status != 0 || !res.stationName.equals(language.contains("zh") ? stationName : stationNameEn)) {
                if (!metroInfoRequested) {
                    doStationMetroInfo();
                } else {
                    mActivity.runOnUiThread(() -> DialogManager.getInstance().cancelLoading());
                }
            } else {
                mActivity.runOnUiThread(() -> {
                    // Each section fills only when its array is present and non-empty; otherwise
                    // the layout's default content remains.
                    if (res.result.exits != null && res.result.exits.length > 0) {
                        exitList = new ArrayList<>();
                        Collections.addAll(exitList, res.result.exits);
                        mrtStationExitAdapter = new MRTStationExitAdapter(mActivity, exitList);

                        exit_listview = (ListView) v.findViewById(R.id.exit_listview);
                        exit_listview.setFocusable(false);
                        exit_listview.setAdapter(mrtStationExitAdapter);
                        exit_listview.setOnItemClickListener((adapterView, view, i, l) -> {
                            // A tap opens the exit map only when both coordinates are non-zero. An
                            // exit with either value at 0 gets the not-available toast, and
                            // position i indexes exitList, the same list the adapter shows.
                            if (exitList.get(i).location.lat != 0 && exitList.get(i).location.lng != 0) {
                                Intent intent = new Intent(mActivity, StationInfoMapActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("type", 1);
                                bundle.putInt("mode", 0);
                                bundle.putDouble("Lat", stationLatLng.latitude);
                                bundle.putDouble("Lng", stationLatLng.longitude);
                                bundle.putString("exitName", exitList.get(i).name);
                                bundle.putDouble("exit_Lat", exitList.get(i).location.lat);
                                bundle.putDouble("exit_Lng", exitList.get(i).location.lng);
                                bundle.putString("stationName", stationName);
                                bundle.putString("stationNameEn", stationNameEn);
                                bundle.putString("stationID", stationID);
                                bundle.putString("lineID", lineID);
                                intent.putExtras(bundle);
                                mActivity.startActivity(intent);
                            } else {
                                Toast.makeText(mActivity, getString(R.string.not_available_yet), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    if (res.result.lockers != null && res.result.lockers.length > 0) {
                        lockerList = new ArrayList<>();
                        Collections.addAll(lockerList, res.result.lockers);
                        mrtStationLockerAdapter = new MRTStationLockerAdapter(mActivity, lockerList);

                        locker_listview = (ListView) v.findViewById(R.id.locker_listview);
                        locker_listview.setFocusable(false);
                        // The locker list is disabled, so its rows take no taps.
                        locker_listview.setEnabled(false);
                        locker_listview.setAdapter(mrtStationLockerAdapter);
                    }
                    if (res.result.bike != null) {
                        TextView bike_fee = (TextView) v.findViewById(R.id.bike_fee);
                        TextView bike_time = (TextView) v.findViewById(R.id.bike_time);
                        // A negative fee leaves the fee text as laid out. A fee of 0 or more shows
                        // as a space, the number, a space, then the nt string; for example, 20
                        // gives " 20 " followed by that text.
                        if (res.result.bike.fee >= 0) {
                            bike_fee.setText(" " + res.result.bike.fee + " " + getString(R.string.nt));
                        }
                        // allow values 0, 1 and 2 each pick a message, and any other value leaves
                        // bike_time unchanged.
                        if (res.result.bike.allow == 0) {
                            bike_time.setText(" " + getString(R.string.not_open_bike_in_out));
                        } else if (res.result.bike.allow == 1) {
                            bike_time.setText(" " + getString(R.string.open_bike_in_out));
                        } else if (res.result.bike.allow == 2) {
                            bike_time.setText((" " + getString(R.string.open_bike_in_out_whole_time)));
                        }
                        // The bike rules row becomes visible whenever bike data exists, even if
                        // neither text was set.
                        bicycle_item.setVisibility(View.VISIBLE);
                    }
                    if (res.result.infoMap != null && res.result.infoMap.length > 0) {
                        stationmapListview = new ArrayList<>();
                        // infoMap holds photo ID strings, and a tap passes the tapped ID as
                        // PhotoID to the album.
                        Collections.addAll(stationmapListview, res.result.infoMap);
                        mrtStationMapAdapter = new MRTStationMapAdapter(mActivity, stationmapListview);

                        stationmap_listview = (ListView) v.findViewById(R.id.stationmap_listview);
                        stationmap_listview.setFocusable(false);
                        stationmap_listview.setAdapter(mrtStationMapAdapter);
                        stationmap_listview.setOnItemClickListener((adapterView, view, i, l) -> {
                            Bundle bundle = new Bundle();

                            bundle.putString("PhotoID", stationmapListview.get(i));

                            switchToPictureAlbumFragment(bundle);
                        });

                    }
                    // The dialog is closed here after a matching response has been shown. The
                    // branch above leaves it open only while a request is sent again.
                    DialogManager.getInstance().cancelLoading();
                });
            }

        } else if (o instanceof StationBikeRes) {
            StationBikeRes res = (StationBikeRes) o;
            if (res.status == 0) {
                mActivity.runOnUiThread(() -> {
                    // Every result whose stationID equals the full stationID updates the three
                    // counters, so with duplicates the last match wins; with no match the counters
                    // keep their laid-out text. The dialog closes either way once the status is 0.
                    for (StationBikeRes.Result result : res.results) {
                        if (result.stationID.equals(stationID)) {
                            // The total is the raw sum, while each part shows "0" for negatives.
                            // Rent 3 and return 7 show 10, 3 and 7, while rent -1 and return 5
                            // show 4, 0 and 5.
                            bike_number.setText(String.valueOf(result.availableRent + result.availableReturn));
                            availableRent.setText((result.availableRent > 0 ? String.valueOf(result.availableRent) : "0"));
                            availableReturn.setText((result.availableReturn > 0 ? String.valueOf(result.availableReturn) : "0"));
                        }
                    }
                    DialogManager.getInstance().cancelLoading();
                });
            }
        } else if (o instanceof BikePriceRes) {
            mActivity.runOnUiThread(() -> {
                // The dialog closes on any price response, success or not, and only status 0 shows
                // the price.
                DialogManager.getInstance().cancelLoading();
                BikePriceRes res = (BikePriceRes) o;
                if (res.status == 0) {
                    price_text.setText(res.result);
                    price_text.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Restores every section icon to its unlit drawable and the phone icon to its normal tint, so
     * a click handler can then light a single one.
     */
    private void setImage() {
        exit_btn.setImageResource(R.drawable.transport_exit);
        locker_btn.setImageResource(R.drawable.transport_locker);
        bicycle_btn.setImageResource(R.drawable.transport_bicycle);
        price_btn.setImageResource(R.drawable.transport_price);
        map_btn.setImageResource(R.drawable.transport_map);
        phone_btn.setColorFilter(Color.parseColor("#6EACB2"));
        viewpoint_btn.setImageResource(R.drawable.transport_viewpoint);
    }
}
