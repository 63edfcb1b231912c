/*
 * Shows a pull-to-refresh list of ride orders for the region passed in the fragment arguments.
 * From it the user can re-sort the list, open an order's details or post a new order.
 * onActivityCreated and onRefresh build an OrderListReq in doOrderList and hand it to the
 * DataManager singleton. The answer comes back later through update, which only reaches this
 * fragment while it is registered as an observer. update replaces orderList in place, so the
 * adapter built in ListCreate sees the change, and then reapplies the last sort picked in the
 * filter dialog. For region 201, the first ad entry of the response fills the header views and the
 * post button opens no form.
 */
package com.RenreTia.Ride.Fragment;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.RenreTia.Ride.Activity.BaseActivity;
import com.RenreTia.Ride.Adapter.ListFilterDialogAdapter;
import com.RenreTia.Ride.Adapter.ListOrderModeAdapter;
import com.RenreTia.Ride.DataType.OrderList.Data_client;
import com.RenreTia.Ride.DataType.OrderList.OrderListReq;
import com.RenreTia.Ride.DataType.OrderList.OrderListRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.ExtraInfoFormatModel;
import com.RenreTia.Ride.Tools.listView.XListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;
import java.util.Observer;

/**
 * Expects arguments holding region, areaTitle and postMode; most reads of getArguments have no
 * null check, so the fragment must be created with a Bundle.
 */
public class OrderModeFragment extends ListFragment implements Observer, XListView.IXListViewListener {

    private BaseActivity mActivity;
    private View v;
    private TextView link0;
    private ImageView img0;
    private ImageButton ib_post;
    private AlertDialog filterDialog;
    private View filter_view;
    private FrameLayout setting0;
    private LinearLayout setting1;
    private XListView listView;
    private LinearLayout list_not_found_layout;

    private ListOrderModeAdapter myArrayAdapter;
    /**
     * Shared by reference with myArrayAdapter, so it must be changed in place (clear, addAll,
     * sort) and never reassigned, or the adapter keeps showing the old list.
     */
    private ArrayList<Data_client> orderList = new ArrayList();
    /**
     * The five-slot array is replaced in onCreate by the resource array, so the number of dialog
     * options follows the resource.
     */
    private String[] ListStr = new String[5];
    private ListFilterDialogAdapter filterArrayAdapter;
    private int mSkip = 0; //skip欄位首次發送都要為0
    /**
     * Static, so every instance of this fragment shares the region tag used for paging; it is
     * cleared whenever a request starts from the top.
     */
    private static String hashTagTemp = "";
    /**
     * Index of the last sort option picked; -1 means none yet, which listSort treats as keeping
     * the server order.
     */
    private int sortPosition = -1;
    /**
     * Static flag read on each successful response: when it is true the list jumps to its first
     * row and the flag is cleared.
     */
    private static boolean SeeTopFlag ;

    public void onCreate(Bundle savedInstanceState){

        // Cached before super.onCreate because setActionBar and every dialog use it as their
        // context; the cast requires the host to be a BaseActivity.
        mActivity = (BaseActivity) getActivity();

        super.onCreate(savedInstanceState);

        ListStr =  getResources().getStringArray(R.array.order_filter_option_list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // findView and the listener setup below read from v, so inflating must come first.
        v = inflater.inflate(R.layout.fragment_order_hitchhike, container, false);
        setActionBar();
        findView();

        listView.setPullLoadEnable(true);
        // XListView calls back onRefresh and onLoadMore on this fragment.
        listView.setXListViewListener(this);

        return v;
    }

    private void setActionBar(){
        mActivity.setTitle(getArguments().getString("areaTitle"));
        mActivity.setBack(true);

        // Slot 2 of the activity's action bar becomes the sort button.
        ImageView b2 = mActivity.setButton(2, R.drawable.btn_state_style);
        b2.setOnClickListener(v1 -> showFilterDialog());

    }

    private void findView(){
        setting0 = (FrameLayout)v.findViewById(R.id.setting0);
        setting1 = (LinearLayout)v.findViewById(R.id.setting1);
        img0 = (ImageView)v.findViewById(R.id.img0);
        link0 = (TextView) v.findViewById(R.id.link0);
        ib_post = (ImageButton) v.findViewById(R.id.ib_post);
        listView = (XListView) v.findViewById(android.R.id.list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Posting needs a login and then a verified phone. An unverified user gets a message whose
        // text becomes a link to PhoneCheckFragment, which receives the current phone and verify
        // state.
        ib_post.setOnClickListener(view -> {
            if(!DataManager.getInstance().getSP().getIsLogin()){
                onClickLogin();
            }else {
                if (!DataManager.getInstance().getSP().getPhoneVerify()) {
                    TextView msg = DialogManager.getInstance().showMessage(mActivity, getString(R.string.phone_verify_let_driver_find_msg), false);
                    msg.setText(getString(R.string.go_to_settings));
                    msg.setOnClickListener(v2 -> {
                        DialogManager.getInstance().cancelDialog();
                        Bundle args = new Bundle();
                        args.putString("phone", DataManager.getInstance().getSP().getUserPhone());
                        args.putBoolean("isVerify", DataManager.getInstance().getSP().getPhoneVerify());
                        mActivity.switchTo(new PhoneCheckFragment(), args);
                    });
                } else {
                    Bundle args = new Bundle();
                    args.putBoolean("postMode", getArguments().getBoolean("postMode"));
                    args.putInt("region", getArguments().getInt("region"));
                    // Region 201 never opens the post form, so for that region the tap shows
                    // nothing once both checks pass.
                    if (getArguments().getInt("region") != 201) mActivity.switchTo(new OrderPostFragment(),args);
                }
            }
        });


        // Starting from the top makes doOrderList send an empty lastOrderID and regionTag.
        mSkip = 0;
        // The adapter must exist before any response reaches update, which calls
        // notifyDataSetChanged on it.
        ListCreate();
        listView.removeFooter();

        // Registered before the requests go out so the response is not missed; if DataManager is a
        // java.util.Observable, adding the same observer again in onStart or onResume is ignored.
        DataManager.getInstance().addObserver(this);
        DataManager.getInstance().getOrderList(getArguments().getInt("region"));
        // false keeps a list longer than 999 orders at its current length; see doOrderList.
        doOrderList(false);
    }

    private void showFilterDialog(){

        // Only one filter dialog exists at a time: the previous one is dismissed before a new one
        // is built.
        if (filterDialog != null){
            filterDialog.cancel();
        }
        filterDialog = new AlertDialog.Builder(mActivity).create();
        // The title feature must be requested before show, and the content view set after show,
        // because an AlertDialog installs its own layout when it is first shown.
        filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        filterDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        filterDialog.show();

        filter_view = View.inflate(mActivity, R.layout.filter_dialog, null);
        filterDialog.setContentView(filter_view);

        filterArrayAdapter = new ListFilterDialogAdapter(mActivity, ListStr) ;
        ListView list_filter = (ListView)filter_view.findViewById(R.id.filter_list);
        list_filter.setAdapter(filterArrayAdapter);

        list_filter.setOnItemClickListener((parent, view, position, id) -> {
            // Remembered so that update can reapply the same order after every reload.
            sortPosition = position;
            listSort(position);
            // Row 0 is the list header, so row 1 is the first order.
            listView.setSelection(1);
            filterDialog.cancel();
        });

        ImageView cancel = (ImageView)filter_view.findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> filterDialog.cancel());

    }
    /**
     * Sorts orderList in place, refreshes the adapter and shows a toast with the option label.
     * Indexes 0 to 3 pick the distance, time, seat and grade comparators; any other index,
     * including the initial -1, changes nothing and shows no toast. update calls this after every
     * successful response, so once an option is picked the toast repeats on each reload.
     */
    private void listSort( int position){

        String[] localListStr =  getResources().getStringArray(R.array.order_filter_option_list);

        if (position == 0){
            // With no known location the distance sort is skipped, but the adapter is still
            // refreshed and the toast is still shown.
            if (AutoFindMyPosition()!=null)
                Collections.sort(orderList, new distanceComparator(AutoFindMyPosition()));
            myArrayAdapter.notifyDataSetChanged();
            Toast.makeText(mActivity, localListStr[0], Toast.LENGTH_SHORT).show();
        }else if( position == 1){
            Collections.sort(orderList, new timeComparator());
            myArrayAdapter.notifyDataSetChanged();
            Toast.makeText(mActivity, localListStr[1], Toast.LENGTH_SHORT).show();
        }else if( position == 2){
            Collections.sort(orderList, new seatNumComparator());
            myArrayAdapter.notifyDataSetChanged();
            Toast.makeText(mActivity, localListStr[2], Toast.LENGTH_SHORT).show();
        }else if( position == 3){
            Collections.sort(orderList, new gradeComparator());
            myArrayAdapter.notifyDataSetChanged();
            Toast.makeText(mActivity, localListStr[3], Toast.LENGTH_SHORT).show();
        }

    }

    private void onClickLogin() {
        Fragment fragment;
        FragmentTransaction transaction;
        FragmentManager fm = mActivity.getSupportFragmentManager();

        // Pops back to the entry at index 1, inclusive, leaving only the first entry; with three
        // entries, entries 1 and 2 are removed.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack(mActivity.getSupportFragmentManager().getBackStackEntryAt(1).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        fragment = new LoginFragment();
        transaction = mActivity.getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);

        transaction.replace(R.id.simple_fragment, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Recorded as loginFragment, so pressing back leaves the login screen for whatever remains
        // on the stack.
        transaction.addToBackStack("loginFragment");
        // Allows the commit even after the activity has saved its state, at the cost of losing
        // this transaction if the activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();

        DataManager.getInstance().addObserver(this);
        // The next request after returning to this screen starts from the top again.
        mSkip = 0;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removed in both onPause and onStop so no response touches the views while the fragment
        // is off screen; onResume adds it back.
        DataManager.getInstance().deleteObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        DataManager.getInstance().deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        DataManager.getInstance().addObserver(this);
    }

    private void ListCreate(){

        // The adapter wraps orderList itself, so later in-place changes only need
        // notifyDataSetChanged.
        myArrayAdapter = new ListOrderModeAdapter(mActivity, orderList);
        listView.setSelector(R.drawable.list_item_selector);
        listView.setAdapter(myArrayAdapter);

        // 註冊項目點擊事件監聽器，傳送到該訂單詳細資訊
        listView.setOnItemClickListener((parent, view, position, id) -> {

            //會遇到有沒有header所要取得orderID 位置也有不同
            if(position <= 0)return;
            // Writes orderID into this fragment's own arguments and passes that same Bundle on, so
            // the detail screen also gets region, areaTitle and postMode. Tapping row 3 uses
            // orderList index 2.
            getArguments().putString("orderID", orderList.get(position-1).orderID);
            switchToOrderDetailFragment(getArguments());
        });
    }

    private void switchToOrderDetailFragment(Bundle arg) {

        Fragment fragment = new OrderDetailFragment();
        fragment.setArguments(arg);

        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.simple_fragment, fragment, "OrderDetail" + arg.getString("orderID")); // tag 防重複
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(arg.getString("orderID")); // name標籤
        transaction.commitAllowingStateLoss();
    }

    /**
     * Builds a request for the current region and hands it to DataManager; the answer arrives
     * later through update. Any exception while building it is printed, and then no request is
     * sent.
     */
    private void doOrderList(boolean setLast) {

        try {
            OrderListReq orderListReq = new OrderListReq();

            if (getArguments() != null) orderListReq.region = getArguments().getInt("region");

            // By default a request asks for at most 999 orders.
            orderListReq.limit = 999;
            if(mSkip == 0){
                //update full數量
                if(orderList.size()>999 && !setLast){
                    orderListReq.limit = orderList.size();
                }
                orderListReq.lastOrderID = "";
                orderListReq.regionTag = "";
                hashTagTemp = "";
            } else {
                // The paging branch continues after the last order currently listed and sends the
                // saved region tag.
                orderListReq.lastOrderID = orderList.get(orderList.size() - 1).orderID;
                orderListReq.regionTag = hashTagTemp;
            }

            DataManager.getInstance().updateOrderListData(orderListReq);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * May run on the notifying thread, so all view work is posted to the UI thread. The spinners
     * stop for every OrderListRes, whatever its status. Status 0 replaces the list, restores the
     * sort and may jump to the top. Status 1 asks DataManager for a new guest key and shows a
     * failure toast; any other status changes nothing more.
     */
    @Override
    public void update(final Observable observable, final Object data) {
        if (data instanceof OrderListRes) {

            mActivity.runOnUiThread(() -> {
                onLoad();
                OrderListRes orderListRes = (OrderListRes) data;
                list_not_found_layout = (LinearLayout) v.findViewById(R.id.list_not_found_layout);
                if (orderListRes.status == 0) {
                    if(getArguments().getInt("region") == 201){
                        // Only the first ad entry is used: its two settings fill setting0 and
                        // setting1, then its first link is shown if it has one, otherwise its
                        // first image. An entry that is not valid leaves setting1 as it was.
                        if (orderListRes.results.adInfo[0].valid) {
                            setting1.setVisibility(View.VISIBLE);
                            ExtraInfoFormatModel.SettingDecode(mActivity, orderListRes.results.adInfo[0].setting[0], setting0);
                            ExtraInfoFormatModel.SettingDecode(mActivity, orderListRes.results.adInfo[0].setting[1], setting1);
                            if(orderListRes.results.adInfo[0].link.length > 0) ExtraInfoFormatModel.linkDecode(mActivity, orderListRes.results.adInfo[0].link[0], link0);
                            else ExtraInfoFormatModel.imageDecode(orderListRes.results.adInfo[0].img[0],img0);
                        }
                    }else setting1.setVisibility(View.GONE);

                    // Each response carries the full list, so it replaces the old contents rather
                    // than adding to them; a null data array leaves the list empty and shows the
                    // not-found layout.
                    orderList.clear();

                    if (orderListRes.results.data != null)
                        Collections.addAll((orderList), orderListRes.results.data);

                    if (orderList.size() > 0) {
                        list_not_found_layout.setVisibility(View.GONE);
                    } else {
                        list_not_found_layout.setVisibility(View.VISIBLE);
                    }

                    myArrayAdapter.notifyDataSetChanged();
                    if(SeeTopFlag) {
                        listView.setSelection(0);
                        SeeTopFlag = false;
                    }
                    listSort(sortPosition);
                } else if (orderListRes.status == 1) {
                    DataManager.getInstance().updateGetGuestKeyData();
                    Toast.makeText(mActivity, getString(R.string.query_fail_msg), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Ends both the pull-down refresh and the load-more indicators; nothing happens if the list
     * view has not been found yet.
     */
    private void onLoad() {
        if (listView != null) {
            listView.stopRefresh();
            listView.stopLoadMore();
        }
    }

    @Override
    public void onRefresh() {
        // A pull-down always reloads from the top, and true caps the request at 999 orders.
        mSkip = 0;
        doOrderList(true);
    }

    @Override
    public void onLoadMore() {
        // Load-more ends at once without sending a request; new rows only arrive through a full
        // reload.
        listView.stopLoadMore();
    }

    /**
     * Returns DataManager's current location, or null when none is known.
     */
    private Location AutoFindMyPosition(){
        Location mCurrentLocation = DataManager.getInstance().getLocation();
        if(mCurrentLocation != null)return mCurrentLocation;
        return null;
    }

    /**
     * Keeps the user's location fixed for one sort and measures each order from its route start
     * point, so every order needs route.start set.
     */
    private class distanceComparator implements Comparator<Data_client> {
        private final Location lo;
        distanceComparator(Location lo) {
            this.lo = lo;
        }

        @Override
        public int compare(Data_client o1, Data_client o2){
             Double PointA = Math.sqrt((o1.route.start.lat-lo.getLatitude())*(o1.route.start.lat-lo.getLatitude())+(o1.route.start.lng-lo.getLongitude())*(o1.route.start.lng-lo.getLongitude()));
             Double PointB = Math.sqrt((o2.route.start.lat-lo.getLatitude())*(o2.route.start.lat-lo.getLatitude())+(o2.route.start.lng-lo.getLongitude())*(o2.route.start.lng-lo.getLongitude()));
            // Orders whose start point is nearest to the user come first. The distance is a
            // flat-plane value in degrees, not metres; for example, offsets of 0.03 and 0.04 give
            // 0.05.
            return PointA.compareTo(PointB);
        }
    }

    /**
     * Ascending by goTime's own compareTo.
     */
    private class timeComparator implements Comparator<Data_client> {

        @Override
        public int compare(Data_client o1, Data_client o2){
            return o1.goTime.compareTo(o2.goTime);
        }
    }
    /**
     * Descending, because the arguments are swapped: an order with 4 seats comes before one with
     * 2.
     */
    private class seatNumComparator implements Comparator<Data_client> {

        @Override
        public int compare(Data_client o1, Data_client o2){
            return o2.seatNum.compareTo(o1.seatNum);
        }
    }

    /**
     * Descending by host grade, highest first; every order needs a host.
     */
    private class gradeComparator implements Comparator<Data_client> {

        @Override
        public int compare(Data_client o1, Data_client o2){
            return o2.host.grade.compareTo(o1.host.grade);
        }
    }
}
