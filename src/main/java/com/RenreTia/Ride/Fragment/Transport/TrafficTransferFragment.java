/*
 * Shows the transfer options around one station (taxi, parking, bikes, metro and train), using the
 * station data passed in the fragment arguments. onCreate reads the arguments and opens a loading
 * dialog. onActivityCreated then sends a parking request, a metro request and several
 * nearby-station requests through DataManager. Each reply comes back through update, which checks
 * its runtime class and fills the matching section on the UI thread. Station-train data is
 * requested only after a train-station reply has set trainText, because the region labels it fills
 * are matched against that text. The icon row works as tabs: each tap resets all icons, highlights
 * one and scrolls to its section.
 */
package com.RenreTia.Ride.Fragment.Transport;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.MapModeActivity;
import com.RenreTia.Ride.Activity.StationInfoMapActivity;
import com.RenreTia.Ride.Adapter.Transport.TransportMRTTransferAdapter;
import com.RenreTia.Ride.DataType.PTXArray;
import com.RenreTia.Ride.DataType.Position;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordRes;
import com.RenreTia.Ride.DataType.StationTrain.Station;
import com.RenreTia.Ride.DataType.StationTrain.StationTrainRes;
import com.RenreTia.Ride.DataType.Transport.Metro.RouteMetroReq;
import com.RenreTia.Ride.DataType.Transport.Metro.RouteMetroRes;
import com.RenreTia.Ride.DataType.Transport.ParkInfo.ParkInfoReq;
import com.RenreTia.Ride.DataType.Transport.ParkInfo.ParkInfoRes;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.Transport.MetroBackgroundSelect;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

/**
 * Receives data replies as an observer through update, and uses mActivity, which comes from the
 * superclass, for titles, dialogs, toasts and starting activities.
 */
public class TrafficTransferFragment extends ObserverFragment {
    private View v;
    /**
     * Fragment kind from the arguments. A value of 1 requests the route-metro list, and values 2
     * to 5 request the single nearest metro station. It also picks the dialog text and the
     * visibility of the train arrows.
     */
    private int type;
    private int region;
    private String stationID;
    private String lineID;
    private String stationName;
    private String stationNameEn;
    private String address;
    /**
     * Built from the "Lat"/"Lng" arguments, which Bundle.getDouble reads as 0.0 when absent. It is
     * the centre of every nearby search and the position handed to the map and order screens.
     */
    private LatLng stationLatLng;
    /**
     * Holds the metro lines after merging duplicates by lineID. It is filled only once, because
     * update accepts a route-metro reply only while this list is empty.
     */
    private ArrayList<RouteMetroRes.Result> List = new ArrayList<>();

    private ImageView taxiImg, parkingImg, bikeImg, mrtImg, trainImg;
    private LinearLayout taxiLayout,parkingLayout,bikeLayout,mrtLayout,trainLayout;
    private ScrollView scrollView;
    private TextView parkingText,bikeText,trainText,trainText2,trainText3,trainText4;
    private TextView mrt_item_text,mrt_item_text2,mrt_item_text3,mrt_item_text4;
    private ConstraintLayout mrt_item;
    private FrameLayout taxiItem,taxiItem2,trainItem,trainItem2;
    /**
     * Any value containing "zh" selects the Zh_tw names. Every other value selects the En names.
     */
    private String language;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading dialog opened here is cancelled by a successful metro response or by any
        // park response.
        DialogManager.getInstance().showLoading(mActivity);
        // If reading the preference throws, the fragment falls back to "zh", so Chinese names are
        // shown.
        try{
            language= DataManager.getInstance().getSP().getLanguage();
        }catch (Exception e){
            language="zh";
        }
        // Requires the fragment to be created with an arguments bundle. A missing "type" reads as
        // 0, and with type 0 neither metro request is sent.
        type = getArguments().getInt("type");
        region = getArguments().getInt("region");
        stationID = getArguments().getString("stationID");
        // These keys default to an empty string. stationID and stationName have no default and
        // stay null when absent.
        lineID = getArguments().getString("lineID","");
        stationName = getArguments().getString("stationName");
        stationNameEn = getArguments().getString("stationNameEn","");
        address = getArguments().getString("address","");
        stationLatLng = new LatLng(getArguments().getDouble("Lat"), getArguments().getDouble("Lng"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_traffic_transfer, container, false);
        // findView must run before setListen, because setListen attaches listeners to the views
        // that findView looks up.
        setActionBar();
        findView();
        setListen();
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.transit));
        mActivity.setBack(true);
    }

    private void findView() {
        taxiImg = v.findViewById(R.id.taxiImg);
        parkingImg = v.findViewById(R.id.parkingImg);
        bikeImg = v.findViewById(R.id.bikeImg);
        mrtImg = v.findViewById(R.id.mrtImg);
        trainImg = v.findViewById(R.id.trainImg);
        scrollView = v.findViewById(R.id.scrollView);
        taxiLayout = v.findViewById(R.id.taxiLayout);
        parkingLayout = v.findViewById(R.id.parkingLayout);
        bikeLayout = v.findViewById(R.id.bikeLayout);
        mrtLayout = v.findViewById(R.id.mrtLayout);
        trainLayout = v.findViewById(R.id.trainLayout);
        taxiItem=v.findViewById(R.id.taxiItem);
        taxiItem2=v.findViewById(R.id.taxiItem2);
        mrt_item=v.findViewById(R.id.mrt_item);
        trainItem=v.findViewById(R.id.trainItem);
        trainItem2=v.findViewById(R.id.trainItem2);
        parkingText = v.findViewById(R.id.parkingText);
        bikeText = v.findViewById(R.id.bikeText);
        mrt_item_text = v.findViewById(R.id.mrt_item_text);
        mrt_item_text2 = v.findViewById(R.id.mrt_item_text2);
        mrt_item_text3 = v.findViewById(R.id.mrt_item_text3);
        mrt_item_text4 = v.findViewById(R.id.mrt_item_text4);
        trainText = v.findViewById(R.id.trainText);
        trainText2 = v.findViewById(R.id.trainText2);
        trainText3 = v.findViewById(R.id.trainText3);
        trainText4 = v.findViewById(R.id.trainText4);
    }

    private void setListen() {
        // Any drag inside the scroll view clears the tab highlight, because the user has left the
        // section the tab pointed at. Returning false lets the ScrollView still handle the touch
        // and scroll.
        scrollView.setOnTouchListener((v, event)->{
            final int action = event.getAction();
            // Masking with ACTION_MASK removes the pointer-index bits, so a move during a
            // multi-touch gesture also counts.
            if((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE){
                setImage();
            }
            return false;
        });

        // Every tab follows the same order: reset all icons, highlight this one, then scroll so
        // the section's top (its offset within its parent) sits at the top of the view.
        taxiImg.setOnClickListener(v->{
            setImage();
            taxiImg.setImageResource(R.drawable.transport_taxi3);
            scrollView.scrollTo(0,taxiLayout.getTop());
        });

        parkingImg.setOnClickListener(v->{
            setImage();
            parkingImg.setImageResource(R.drawable.transport_parking3);
            scrollView.scrollTo(0,parkingLayout.getTop());
        });

        bikeImg.setOnClickListener(v->{
            setImage();
            bikeImg.setImageResource(R.drawable.transport_bicycle3);
            scrollView.scrollTo(0,bikeLayout.getTop());
        });

        mrtImg.setOnClickListener(v->{
            setImage();
            mrtImg.setImageResource(R.drawable.transport_mrt3);
            scrollView.scrollTo(0,mrtLayout.getTop());
        });

        trainImg.setOnClickListener(v->{
            setImage();
            trainImg.setImageResource(R.drawable.train_icon2);
            scrollView.scrollTo(0,trainLayout.getTop());
        });
        // Opens the map screen for this station with callDriver set to false, passing the same
        // type, id, names and coordinates.
        taxiItem.setOnClickListener(v->{
            changeToMapModeFragment();
            DialogManager.getInstance().cancelDialog();
        });

        // Three-way gate before posting a ride order. A user who is not logged in goes to login. A
        // logged-in user without a verified phone gets a message dialog whose button is relabelled
        // to open phone checking with the stored phone and verify flag. Only a logged-in, verified
        // user reaches the order screen.
        taxiItem2.setOnClickListener(v->{
            if (!DataManager.getInstance().getSP().getIsLogin()) {
                changeToLoginFragment();
            } else if(!DataManager.getInstance().getSP().getPhoneVerify()){
                TextView button=DialogManager.getInstance().showMessage(mActivity,getString(R.string.phone_verify_let_driver_find_msg),false);
                button.setText(getString(R.string.go_to_settings));
                button.setOnClickListener(buttonV->{
                    Bundle bundle=new Bundle();
                    bundle.putString("phone", DataManager.getInstance().getSP().getUserPhone());
                    bundle.putBoolean("isVerify", DataManager.getInstance().getSP().getPhoneVerify());
                    changeToPhoneCheckFragment(bundle);
                    DialogManager.getInstance().cancelDialog();
                });
            }else{
                changeToOrderPostFragment();
            }
        });
    }

    /**
     * Puts every icon back on its plain drawable. The tab handlers call it first and then set
     * their own highlighted drawable.
     */
    private void setImage() {
        taxiImg.setImageResource(R.drawable.transport_taxi);
        parkingImg.setImageResource(R.drawable.transport_parking);
        bikeImg.setImageResource(R.drawable.transport_bicycle);
        mrtImg.setImageResource(R.drawable.transport_mrt);
        trainImg.setImageResource(R.drawable.train_icon);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        doParkInfo();
        switch (type){
            case 1:
                doRouteMetro();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                doStationRecord(1,1);
                break;
        }
        doStationRecord(2,10);
        doStationRecord(3,2);
    }

    /**
     * Adds the FragmentType to the caller's bundle. BNContentActivity receives the whole bundle
     * nested under the "Bundle" extra, not as top-level extras.
     */
    private void changeToPhoneCheckFragment(Bundle bundle) {
        bundle.putSerializable("FragmentType", BNFragmentEnum.PhoneCheckFragment);
        Intent intent = new Intent(mActivity, BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        startActivity(intent);
    }
    private void changeToLoginFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);
        Intent intent = new Intent(mActivity, BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        startActivity(intent);
    }
    /**
     * Starts the order screen in post mode with region fixed at 1. The start point is the
     * station's address and coordinates.
     */
    private void changeToOrderPostFragment() {
        Intent intent = new Intent(mActivity, BNContentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.OrderPostFragment);
        bundle.putInt("region", 1);
        bundle.putBoolean("postMode", true);
        bundle.putString("startAddr",address);
        bundle.putDouble("startLat", stationLatLng.latitude);
        bundle.putDouble("startLng", stationLatLng.longitude);
        intent.putExtra("Bundle", bundle);
        mActivity.startActivity(intent);
    }
    /**
     * Unlike the BNContentActivity helpers, this one places the bundle's keys directly into the
     * intent extras.
     */
    private void changeToBNActivity(Bundle bundle) {
        mActivity.startActivity(new Intent(mActivity, BNActivity.class).putExtras(bundle));
    }

    private void changeToMapModeFragment() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("callDriver", false);
        bundle.putInt("type", type);
        bundle.putString("stationID", stationID);
        bundle.putString("stationName", stationName);
        bundle.putString("stationNameEn", stationNameEn);
        bundle.putDouble("Lat", stationLatLng.latitude);
        bundle.putDouble("Lng", stationLatLng.longitude);
        mActivity.startActivity(new Intent(mActivity, MapModeActivity.class).putExtras(bundle));
    }

    /**
     * Sends the station name together with the coordinates. update uses the name echoed in the
     * reply to ignore parking results meant for another station.
     */
    private void doParkInfo(){
        ParkInfoReq req=new ParkInfoReq();
        req.location = new Position();
        req.location.lat = stationLatLng.latitude;
        req.location.lng = stationLatLng.longitude;
        req.stationName=stationName;
        DataManager.getInstance().updateParkInfoData(req);
    }

    private void doRouteMetro() {
        try {
            RouteMetroReq req = new RouteMetroReq();
            // For the two station names listed, the region is forced to 1. Every other station
            // uses the region from the arguments.
            if(stationName.equals("台北車站") || stationName.equals("三重站")){
                req.region = 1;
            }
            else {
                req.region = region;
            }
            req.stationID = stationID;
            DataManager.getInstance().updateRouteMetroData(req);
        }catch (Exception e){

        }
    }

    /**
     * The parameter type shadows the field type. Here it is the record kind that update switches
     * on (1 metro, 2 bike, 3 train), and limit caps how many stations come back.
     */
    private void doStationRecord(int type,int limit){
        try {
            StationRecordReq req = new StationRecordReq();
            req.type = type;
            // update handles only replies whose mode is 1. Replies in other modes are ignored by
            // this fragment.
            req.mode = 1; //交通轉乘
            req.limit = limit;
            req.location = new Position();
            req.location.lat = stationLatLng.latitude;
            req.location.lng = stationLatLng.longitude;
            DataManager.getInstance().updateStationRecordData(req);
        }catch (Exception e){

        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if(arg instanceof RouteMetroRes) {
            RouteMetroRes res = (RouteMetroRes) arg;
            // A failed reply, or any reply after the list is already filled, is ignored. The clear
            // that follows therefore always runs on an empty list.
            if (res.status==0&&List.size()==0) {
                List.clear();
                Collections.addAll(List, res.results);
                // merge entries sharing the same lineID into one, joining their names
                for (int i=0; i<List.size(); i++) {
                    for (int j=List.size()-1; j>i; j--) {
                        if (List.get(i).lineID.equals(List.get(j).lineID)) {
                            List.get(i).name.Zh_tw = List.get(i).name.Zh_tw + "," + List.get(j).name.Zh_tw;
                            List.get(i).name.En = List.get(i).name.En + "," + List.get(j).name.En;
                            List.remove(j);
                        }
                    }
                }
                mActivity.runOnUiThread(()->{
                    TransportMRTTransferAdapter mAdapter = new TransportMRTTransferAdapter(mActivity, List);
                    // Turning off focus keeps the list from taking focus inside the scroll view.
                    // Closing the loading dialog here ends the wait started in onCreate.
                    ListView listView= v.findViewById(R.id.mrt_listview);
                    listView.setFocusable(false);
                    listView.setAdapter(mAdapter);
                    DialogManager.getInstance().cancelLoading();
                });
            }
        } else if(arg instanceof ParkInfoRes){
            ParkInfoRes res=(ParkInfoRes) arg;
            // A park result counts only if it succeeded and is for this station's name. The request
            // is always sent in onActivityCreated, so a failed or mismatched ParkInfoRes only closes
            // the dialog.
            if(res.status==0&&res.stationName.equals(stationName)){
                mActivity.runOnUiThread(()->{
                    // The count shown is the number of parking results, and 0 is a valid count.
                    parkingText.setText(getString(R.string.unit_near_park_count, res.results.length));
                    // With no lots nearby, tapping shows a toast instead of opening the parking
                    // map.
                    if(res.results.length>0){
                        setParkListen();
                    }else{
                        parkingText.setOnClickListener(things -> {
                            Toast.makeText(mActivity,getString(R.string.no_parking_lot_nearby), Toast.LENGTH_SHORT).show();
                        });
                    }
                    DialogManager.getInstance().cancelLoading();
                });
            }
            else {
                mActivity.runOnUiThread(()->DialogManager.getInstance().cancelLoading());
            }
        } else if(arg instanceof StationTrainRes){
            StationTrainRes res=(StationTrainRes) arg;
            if(res.status==0){
                mActivity.runOnUiThread(() -> {
                    // Looks through the stations of the first result for one whose localized name
                    // equals the text already shown in trainText or trainText3. That text was set
                    // by the train station-record reply, which is also what triggers this request.
                    for(Station i:res.results[0].stations){
                        if((language.contains("zh")?i.name.Zh_tw:i.name.En).equals(trainText.getText().toString())){
                            String s="";
                            for(int j=0;j<i.regionTRA.length;j++){
                                // Each regionTRA value is an index into the Zh or En region-label
                                // array, and the labels are joined with no separator.
                                s+=language.contains("zh")?PTXArray.Region_TRA[i.regionTRA[j]]:PTXArray.Region_TRA_En[i.regionTRA[j]];
                            }
                            // A joined text longer than two characters switches the label to the
                            // blue background. Otherwise the layout's default background stays.
                            if(s.length()>2){
                                trainText2.setBackgroundResource(R.drawable.rectangle_blue);
                            }
                            trainText2.setText(s);
                            // The scan stops at the first station that matches either shown name.
                            break;
                        }
                        if((language.contains("zh")?i.name.Zh_tw:i.name.En).equals(trainText3.getText().toString())){
                            String s="";
                            for(int j=0;j<i.regionTRA.length;j++){
                                s+=language.contains("zh")?PTXArray.Region_TRA[i.regionTRA[j]]:PTXArray.Region_TRA_En[i.regionTRA[j]];
                            }
                            if(s.length()>2){
                                trainText4.setBackgroundResource(R.drawable.rectangle_blue);
                            }
                            trainText4.setText(s);
                            // The second train row becomes visible only when trainText3 holds
                            // text, which the train reply sets only for a matching pair of
                            // stations.
                            if(trainText3.length()>0){
                                trainItem2.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }
                });
            }
        } else if(arg instanceof StationRecordRes){
            StationRecordRes res=(StationRecordRes) arg;
            if(res.status==0){
                // Only mode 1 replies are handled. res.type echoes the type sent in
                // doStationRecord and picks the section to fill.
                if(res.mode==1){
                    mActivity.runOnUiThread(() -> {
                        switch (res.type){
                            case 1:
                                ImageView arrow=v.findViewById(R.id.img_metroArrow);
                                // An empty result hides the arrow and turns the row into a toast.
                                // Otherwise the station name and up to three of its lines are
                                // shown, each coloured from its lineID.
                                if(res.results.length>0){
                                    mrt_item_text.setText(language.contains("zh")?res.results[0].name.Zh_tw:res.results[0].name.En);
                                    mrt_item_text2.setText(language.contains("zh")?res.results[0].line[0].lineName.Zh_tw:res.results[0].line[0].lineName.En);
                                    mrt_item_text2.setBackgroundResource(MetroBackgroundSelect.getImageBackgroundDrawable(res.results[0].line[0].lineID));
                                    mrt_item_text2.setVisibility(View.VISIBLE);
                                    if(res.results[0].line.length>1){
                                        mrt_item_text3.setText(language.contains("zh")?res.results[0].line[1].lineName.Zh_tw:res.results[0].line[1].lineName.En);
                                        mrt_item_text3.setBackgroundResource(MetroBackgroundSelect.getImageBackgroundDrawable(res.results[0].line[1].lineID));
                                        mrt_item_text3.setVisibility(View.VISIBLE);
                                    }
                                    if(res.results[0].line.length>2){
                                        mrt_item_text4.setText(language.contains("zh")?res.results[0].line[2].lineName.Zh_tw:res.results[0].line[2].lineName.En);
                                        mrt_item_text4.setBackgroundResource(MetroBackgroundSelect.getImageBackgroundDrawable(res.results[0].line[2].lineID));
                                        mrt_item_text4.setVisibility(View.VISIBLE);
                                    }
                                    // The message depends on the fragment type: 2 gets the bike
                                    // text, 3 and 4 the train text, and 5 keeps the default. Any
                                    // other type, including 1, returns without a dialog.
                                    // Confirming opens BNActivity with Choice 2 at the metro
                                    // station's position.
                                    mrt_item.setOnClickListener(view -> {
                                        String msg=getString(R.string.leave_bus_go_to_mrt_msg);
                                        switch (type){
                                            case 2:
                                                msg=getString(R.string.leave_bike_go_to_mrt_msg);
                                                break;
                                            case 3:
                                            case 4:
                                                msg=getString(R.string.leave_train_go_to_mrt_msg);
                                                break;
                                            case 5:
                                                break;
                                            default:
                                                return;
                                        }
                                        DialogManager.getInstance().showMessage(mActivity,msg,true).setOnClickListener(textView -> {
                                            Bundle bundle=new Bundle();
                                            bundle.putDouble("Lat",res.results[0].position.lat);
                                            bundle.putDouble("Lng",res.results[0].position.lng);
                                            bundle.putInt("Choice",2);
                                            changeToBNActivity(bundle);
                                            DialogManager.getInstance().cancelDialog();
                                        });
                                    });
                                    arrow.setVisibility(View.VISIBLE);
                                }else{
                                    arrow.setVisibility(View.GONE);
                                    mrt_item.setOnClickListener(view -> {
                                        Toast.makeText(mActivity,getString(R.string.no_mrt_station), Toast.LENGTH_SHORT).show();
                                    });
                                }
                                mrt_item.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                // Only the limit-10 bike request sent by onActivityCreated fills
                                // this section. Type-2 replies with any other limit are ignored.
                                if(res.limit==10){
                                    if(res.results.length>0){
                                        bikeText.setOnClickListener(view -> {
                                            Intent intent=new Intent(mActivity,StationInfoMapActivity.class);
                                            Bundle bundle=new Bundle();
                                            bundle.putInt("type",type);
                                            bundle.putInt("mode",2);
                                            bundle.putString("stationID",stationID);
                                            bundle.putString("lineID",lineID);
                                            bundle.putString("stationName",stationName);
                                            bundle.putString("stationNameEn",stationNameEn);
                                            bundle.putDouble("Lat", stationLatLng.latitude);
                                            bundle.putDouble("Lng", stationLatLng.longitude);
                                            // The whole reply is serialised with Gson into the
                                            // extras under "StationRecordRes", together with mode
                                            // 2 and the station data.
                                            bundle.putString("StationRecordRes",new Gson().toJson(res,StationRecordRes.class));
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        });
                                        bikeText.setText(getString(R.string.unit_near_bike_station_count, res.results.length));
                                    }else{
                                        bikeText.setOnClickListener(view -> {
                                            Toast.makeText(mActivity,getString(R.string.no_bicycle_station_nearby), Toast.LENGTH_SHORT).show();
                                        });
                                        // With no bike stations, the text and the toast both use
                                        // the same "none nearby" string.
                                        bikeText.setText(getString(R.string.no_bicycle_station_nearby));
                                    }
                                }
                                break;
                                case 3:
                                    // Requires at least one result and the limit 2 used by
                                    // onActivityCreated. Anything else falls to the "no train
                                    // station" branch.
                                    if(res.results.length>0&&res.limit==2){
                                        View arrow1=v.findViewById(R.id.img_arrow);
                                        // For types 3 and 4 the arrows are hidden. This matches
                                        // the click handlers below, which return without a dialog
                                        // for those types.
                                        arrow1.setVisibility((type==3||type==4)?View.GONE:View.VISIBLE);
                                        View arrow2=v.findViewById(R.id.img_arrow2);
                                        arrow2.setVisibility((type==3||type==4)?View.GONE:View.VISIBLE);
                                        trainText.setText(language.contains("zh") ?res.results[0].name.Zh_tw:res.results[0].name.En);
                                        trainItem.setOnClickListener(view -> {
                                            String msg=getString(R.string.leave_bus_go_to_train_msg);
                                            // Type 1 gets the metro text and 2 the bike text,
                                            // while 5 keeps the default bus text. Other types
                                            // return, so tapping does nothing.
                                            switch (type){
                                                case 1:
                                                    msg=getString(R.string.leave_mrt_go_to_train_msg);
                                                    break;
                                                case 2:
                                                    msg=getString(R.string.leave_bike_go_to_train_msg);
                                                    break;
                                                case 5:
                                                    break;
                                                default:
                                                    return;
                                            }
                                            DialogManager.getInstance().showMessage(mActivity,msg,true).setOnClickListener(v -> {
                                                Bundle bundle=new Bundle();
                                                bundle.putDouble("Lat",res.results[0].position.lat);
                                                bundle.putDouble("Lng",res.results[0].position.lng);
                                                bundle.putInt("Choice",4);
                                                // The destination type is 3 when the first result's
                                                // Zh_tw name contains the first literal, and 4
                                                // otherwise.
                                                bundle.putInt("type",res.results[0].name.Zh_tw.contains("火車")?3:4);
                                                changeToBNActivity(bundle);
                                                DialogManager.getInstance().cancelDialog();
                                            });
                                        });
                                        // A second row is shown only when the two results are one
                                        // of each of the two station kinds named by the literals,
                                        // in either order. That row always shows the Zh_tw name,
                                        // whatever the language.
                                        if(res.results.length>1&&
                                                ((res.results[0].name.Zh_tw.contains("火車站")&&res.results[1].name.Zh_tw.contains("高鐵站"))||
                                                        (res.results[1].name.Zh_tw.contains("火車站")&&res.results[0].name.Zh_tw.contains("高鐵站")))){
                                            trainText3.setText(res.results[1].name.Zh_tw);
                                            trainItem2.setOnClickListener(view -> {
                                                String msg=getString(R.string.leave_bus_go_to_train_msg);
                                                switch (type){
                                                    case 1:
                                                        msg=getString(R.string.leave_mrt_go_to_train_msg);
                                                        break;
                                                    case 2:
                                                        msg=getString(R.string.leave_bike_go_to_train_msg);
                                                        break;
                                                    case 5:
                                                        break;
                                                    default:
                                                        return;
                                                }
                                                DialogManager.getInstance().showMessage(mActivity,msg,true).setOnClickListener(v -> {
                                                    Bundle bundle=new Bundle();
                                                    bundle.putDouble("Lat",res.results[1].position.lat);
                                                    bundle.putDouble("Lng",res.results[1].position.lng);
                                                    bundle.putInt("Choice",4);
                                                    bundle.putInt("type",res.results[1].name.Zh_tw.contains("火車")?3:4);
                                                    changeToBNActivity(bundle);
                                                    DialogManager.getInstance().cancelDialog();
                                                });
                                            });
                                        }
                                        // Station-train data is requested only when getLocalData
                                        // reports false. Its reply is handled in the
                                        // StationTrainRes branch above, which fills the region
                                        // labels.
                                        if(!DataManager.getInstance().getLocalData(StationTrainRes.class)){
                                            DataManager.getInstance().updateStationTrainData();
                                        }
                                    }else{
                                        trainText.setText(getString(R.string.no_train_station_nearby));
                                        trainItem.setOnClickListener(view -> {
                                            Toast.makeText(mActivity,getString(R.string.no_train_station_nearby), Toast.LENGTH_SHORT).show();
                                        });
                                    }
                                    break;
                        }
                    });

                }
            }
        }
    }

    /**
     * Opens the station map in mode 1, which the bike handler's mode 2 is set against. Unlike the
     * bike handler, no reply data is attached, only the station's type, ids, names and
     * coordinates.
     */
    private void setParkListen(){
        parkingText.setOnClickListener(view -> {
            Bundle bundle=new Bundle();
            bundle.putInt("type",type);
            bundle.putInt("mode",1);
            bundle.putString("stationID",stationID);
            bundle.putString("lineID",lineID);
            bundle.putString("stationName",stationName);
            bundle.putString("stationNameEn",stationNameEn);
            bundle.putDouble("Lat", stationLatLng.latitude);
            bundle.putDouble("Lng", stationLatLng.longitude);
            startActivity(new Intent(mActivity,StationInfoMapActivity.class).putExtras(bundle));
        });
    }
}
