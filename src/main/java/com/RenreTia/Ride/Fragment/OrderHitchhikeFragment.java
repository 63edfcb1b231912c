/*
 * Shows a pull-to-refresh list of ride orders for the region given in the fragment arguments. The
 * request goes out through the DataManager singleton, and the reply comes back through the
 * Observer update callback. onActivityCreated builds the adapter, registers the observer and sends
 * the first request through doOrderList. update then replaces orderList with the response, toggles
 * the empty-state and ad views, and re-applies the sort last chosen in the filter dialog. The post
 * button is gated by login and phone-verification checks.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.RenreTia.Ride.Activity.BaseActivity;
import com.RenreTia.Ride.Adapter.ListFilterDialogAdapter;
import com.RenreTia.Ride.Adapter.ListOrderHitchhikeAdapter;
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

public class OrderHitchhikeFragment extends ListFragment implements Observer, XListView.IXListViewListener{

    /**
     * Static, so shared by every instance; when true, the next successful update scrolls to the
     * top once and clears it.
     */
    private static boolean SeeTopFlag = false;

    private View rootView;
    private XListView listView;
    private BaseActivity mActivity;
    private AlertDialog filterDialog;

    /**
     * The adapter is built on this same list, so in-place clear, addAll and sort show up after
     * notifyDataSetChanged.
     */
    private ArrayList<Data_client> orderList = new ArrayList<Data_client>();
    private ListOrderHitchhikeAdapter myArrayAdapter;

    /**
     * Zero asks for the list from the beginning; any other value makes doOrderList continue from
     * the last loaded order's ID.
     */
    private int mSkip = 0;

    private ImageButton ib_post;

    /**
     * Static tag sent as regionTag on continuation requests; a fresh request resets it to the
     * empty string.
     */
    private static String hashTagTemp = "";

    private ListFilterDialogAdapter filterArrayAdapter;
    private View filter_view;
    private LinearLayout list_not_found_layout;

    /**
     * Replaced in onCreate by the filter option labels; a label's index in this array is the sort
     * position passed to listSort.
     */
    private String[] ListStr = new String[5];


    private FrameLayout setting0;
    private LinearLayout setting1;
    private ImageView img0;
    private TextView link0;

    /**
     * Minus one means no sort chosen yet; listSort does nothing for it, so updates keep server
     * order.
     */
    private int sortPosition = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast requires the hosting activity to be a BaseActivity, otherwise a
        // ClassCastException is thrown.
        mActivity = (BaseActivity) this.getActivity();
        super.onCreate(savedInstanceState);
        ListStr = getResources().getStringArray(R.array.order_filter_option_list);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_order_hitchhike, container, false);

        setActionBar();

        findView();

        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);

        // Arguments must be present here; the empty default keeps equals from failing when
        // areaTitle is missing.
        if(getArguments().getString("areaTitle","").equals(getString(R.string.take_the_driver_ride)))
        {
            ib_post.setVisibility(View.GONE);
        }
        else {
            ib_post.setOnClickListener(view -> {
                // A user who is not logged in is sent to login; one who is logged in but
                // unverified gets a dialog whose text, when tapped, opens PhoneCheckFragment; a
                // verified user gets no action from this listener.
                if (!DataManager.getInstance().getSP().getIsLogin()) {
                    onClickLogin();
                } else if (!DataManager.getInstance().getSP().getPhoneVerify()) {
                    //跳出手機驗證提示視窗
                    TextView msg = DialogManager.getInstance().showMessage(mActivity, getString(R.string.phone_verify_let_driver_find_msg));
                    msg.setText(this.getString(R.string.go_to_settings));
                    msg.setOnClickListener(v -> {
                        DialogManager.getInstance().cancelDialog();
                        Bundle newbundle = new Bundle();
                        newbundle.putString("phone", DataManager.getInstance().getSP().getUserPhone());
                        newbundle.putBoolean("isVerify", DataManager.getInstance().getSP().getPhoneVerify());
                        mActivity.switchTo(new PhoneCheckFragment(), newbundle);
                    });
                }
            });
        }

        return rootView;
    }

    private void setActionBar() {
        mActivity.setTitle(getArguments().getString("areaTitle"));
        mActivity.setBack(true);
        // Action bar button slot 2 opens the sort dialog.
        mActivity.setButton(2, R.drawable.btn_state_style).setOnClickListener(view -> showFilterDialog());
    }


    private void findView(){
        setting0 = rootView.findViewById(R.id.setting0);
        setting1 = rootView.findViewById(R.id.setting1);
        list_not_found_layout = rootView.findViewById(R.id.list_not_found_layout);
        img0 = rootView.findViewById(R.id.img0);
        link0 = rootView.findViewById(R.id.link0);
        ib_post = rootView.findViewById(R.id.ib_post);

        // The android.R.id.list id is what ListFragment expects for its list view.
        listView = (XListView)rootView.findViewById(android.R.id.list);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSkip = 0;

        ListCreate();

        // The footer is removed and onLoadMore stops immediately, so the list never pages by
        // scrolling.
        listView.removeFooter();
        DataManager.getInstance().addObserver(this);
        DataManager.getInstance().getOrderList(getArguments().getInt("region"));
        // The result is not returned here; it arrives later through update.
        doOrderList(false);
    }

    private void showFilterDialog() {
        // Cancelling the previous dialog keeps repeated taps from stacking dialogs.
        if(filterDialog != null) filterDialog.cancel();
        filterDialog = new AlertDialog.Builder(mActivity).create();
        filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = filterDialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        filterDialog.show();
        filter_view = View.inflate(mActivity, R.layout.filter_dialog, null);
        // The content view is set after show(), so it replaces the layout AlertDialog installs
        // when first shown.
        filterDialog.setContentView(filter_view);

        filterArrayAdapter = new ListFilterDialogAdapter(mActivity, ListStr);
        ListView filter_listview = filter_view.findViewById(R.id.filter_list);
        filter_listview.setAdapter(filterArrayAdapter);
        filter_listview.setOnItemClickListener((adapterView, view, i, l) -> {
            // Stored so that later updates re-sort fresh data the same way.
            sortPosition = i;

            listSort(sortPosition);

            // Position 0 is the list header, so selecting 1 brings the first order into view.
            listView.setSelection(1);

            filterDialog.cancel();
        });
        ImageView Cancel = filter_view.findViewById(R.id.cancel);
        Cancel.setOnClickListener(view1 -> filterDialog.cancel());
    }


    /**
     * Options 0 to 3 each sort orderList in place and then show the option's label as a toast; any
     * other value, including -1, leaves the list untouched. Without a known location, option 0
     * leaves the order unchanged but still shows its toast.
     */
    private void listSort(int Temp) {
        String[] list = getResources().getStringArray(R.array.order_filter_option_list);
        if (Temp == 0) {
            //距離近至遠
            Location location = DataManager.getInstance().getLocation();
            if (location != null) {
                Collections.sort(orderList, new distanceComparator(location));
                myArrayAdapter.notifyDataSetChanged();
            }
            Toast.makeText(mActivity, list[0], Toast.LENGTH_SHORT).show();

        }
        if (Temp == 1) {
            //時間最近至遠
            Collections.sort(orderList, new timeComparator());
            myArrayAdapter.notifyDataSetChanged();
            Toast.makeText(mActivity, list[1], Toast.LENGTH_SHORT).show();

        }
        if (Temp == 2) {
            //乘客數由多至少
            Collections.sort(orderList, new seatNumComparator());
            myArrayAdapter.notifyDataSetChanged();
            Toast.makeText(mActivity, list[2], Toast.LENGTH_SHORT).show();
        }
        if (Temp == 3) {
            //評分由小至大
            Collections.sort(orderList, new gradeComparator());
            myArrayAdapter.notifyDataSetChanged();
            Toast.makeText(mActivity, list[3], Toast.LENGTH_SHORT).show();
        }
    }


    private void onClickLogin() {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        // Pops from the second entry inclusive, keeping only the first. For example, with three
        // entries, entries 1 and 2 are removed before login is pushed.
        if (fragmentManager.getBackStackEntryCount() > 1)
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        LoginFragment newFragment = new LoginFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);
        transaction.replace(R.id.simple_fragment, newFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack("loginFragment");
        // Allows the commit even after state is saved, at the cost of possibly losing it on
        // restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();

        // java.util.Observable ignores an observer that is already added, so the repeated
        // registrations here and in onActivityCreated and onResume add it once. Both onPause and
        // onStop remove it.
        DataManager.getInstance().addObserver(this);

        // Every start begins from a fresh request state.
        mSkip = 0;
    }

    @Override
    public void onStop(){
        super.onStop();

        DataManager.getInstance().deleteObserver(this);
    }

    @Override
    public void onPause(){
        super.onPause();

        DataManager.getInstance().deleteObserver(this);
    }

    @Override
    public void onResume(){
        super.onResume();

        DataManager.getInstance().addObserver(this);
    }

    private void ListCreate(){

        myArrayAdapter = new ListOrderHitchhikeAdapter(mActivity, orderList);
        listView.setSelector(R.drawable.list_item_selector);
        listView.setAdapter(myArrayAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is the header, so an order sits at position minus one; for example,
            // tapping position 3 opens orderList index 2.
            if(position <= 0)
                return;

            // Writes into this fragment's own argument bundle and hands that bundle on, so the
            // detail screen also receives region and areaTitle.
            getArguments().putString("orderID", orderList.get(position-1).orderID);
            switchToOrderDetailFragment(getArguments());
        });
    }

    private void switchToOrderDetailFragment(Bundle bundle) {
        OrderHitchhikeDetailFragment subFragment = new OrderHitchhikeDetailFragment();
        subFragment.setArguments(bundle);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        // The tag and the back stack name both carry the order ID.
        transaction.replace(R.id.simple_fragment, subFragment, "OrderHitchhikeDetail" + bundle.getString("orderID"));
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(bundle.getString("orderID"));
        transaction.commitAllowingStateLoss();
    }

    /**
     * enterHashTag is true only from refresh, where it keeps the limit at 999. Any exception is
     * printed and swallowed, and then no request is sent; a continuation on an empty list throws
     * on get(-1) and ends there.
     */
    private void doOrderList(boolean enterHashTag){

        try{
            OrderListReq data = new OrderListReq();
            if(getArguments() != null)
                data.region = getArguments().getInt("region");

                // Runs whether or not arguments exist, despite the indentation.
                data.limit = 999;
            if(mSkip == 0){

                if(orderList.size() > 999 && !enterHashTag){
                    // For example, if 1200 orders are already shown, a non-refresh reload asks for
                    // 1200 so the list does not shrink.
                    data.limit = orderList.size();
                }
                data.lastOrderID = "";
                data.regionTag = "";
                hashTagTemp = "";

            }else {
                data.lastOrderID = orderList.get(orderList.size() - 1).orderID;
                data.regionTag = hashTagTemp;
            }

            // and send send to Data api
            DataManager.getInstance().updateOrderListData(data);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable o, Object arg) {

        if (arg instanceof OrderListRes) {


            // The handler touches views, so its work is posted to the UI thread.
            mActivity.runOnUiThread(() -> {
                onLoad();

                OrderListRes data = (OrderListRes) arg;

                // Status 0 is handled as success; status 1 requests a guest key and shows a
                // failure toast; any other status only stops the refresh indicators.
                if (data.status == 0) {

                    if(getArguments().getInt("region")== 101)
                        ib_post.setVisibility(View.GONE);


                    if(getArguments().getInt("region")== 201){
                        //顧客端有廣告
                        if(data.results.adInfo[0].valid) {
                            setting1.setVisibility(View.VISIBLE);
                            ExtraInfoFormatModel.SettingDecode(mActivity, data.results.adInfo[0].setting[0], setting0);
                            ExtraInfoFormatModel.SettingDecode(mActivity, data.results.adInfo[0].setting[1], setting1);

                            if (data.results.adInfo[0].link.length > 0) {
                                ExtraInfoFormatModel.linkDecode(mActivity, data.results.adInfo[0].link[0], link0);
                            } else {
                                ExtraInfoFormatModel.imageDecode(data.results.adInfo[0].img[0], img0);
                            }
                        }
                    }else{
                        //司機端沒有廣告
                        setting1.setVisibility(View.GONE);
                    }

                    orderList.clear();

                    // A null data array leaves the list empty, which shows the not-found layout.
                    if (data.results.data != null)
                        Collections.addAll(orderList, data.results.data);

                    if(orderList.size() > 0)
                        list_not_found_layout.setVisibility(View.GONE);
                    else
                        list_not_found_layout.setVisibility(View.VISIBLE);

                    myArrayAdapter.notifyDataSetChanged();


                    if (SeeTopFlag) {
                        listView.setSelection(0);
                        SeeTopFlag = false;
                    }

                    // Re-applies the stored sort so refreshed data keeps the chosen order.
                    listSort(sortPosition);


                } else if (data.status == 1) {

                    DataManager.getInstance().updateGetGuestKeyData();

                    Toast.makeText(mActivity, getString(R.string.query_fail_msg), Toast.LENGTH_SHORT).show();
                }
            });
        }

    }



    private void onLoad() {
        // Guarded because the list view only exists after onCreateView.
        if (listView != null) {
            listView.stopRefresh();
            listView.stopLoadMore();
        }
    }

    @Override
    public void onRefresh() {


        mSkip = 0;

        // Restarts from the beginning; passing true keeps the limit at 999 even when more orders
        // are loaded.
        doOrderList(true);


    }

    @Override
    public void onLoadMore() {

        // Stops the spinner without requesting more.
        listView.stopLoadMore();

    }


    //時間
    private class timeComparator implements Comparator<Data_client> {
        @Override
        public int compare(Data_client s1, Data_client s2) {

            // Ascending by goTime's natural order; a null goTime on the first argument throws.
            return s1.goTime.compareTo(s2.goTime);

        }
    }
    //乘客數由多至少
    private class seatNumComparator implements Comparator<Data_client> {
        @Override
        public int compare(Data_client s1, Data_client s2) {
            // Arguments are swapped to give descending seat counts.
            return s2.seatNum.compareTo(s1.seatNum);
        }
    }
    //評分低至高
    private class gradeComparator implements Comparator<Data_client> {
        @Override
        public int compare(Data_client s1, Data_client s2){
            // Ascending by the host's grade.
            return s1.host.grade.compareTo(s2.host.grade); }
    }

    //距離由近至遠
    private class distanceComparator implements Comparator<Data_client> {
        /**
         * Reference point captured when the sort starts, so one sort uses a single location
         * throughout.
         */
        private final Location mLocation;

        distanceComparator(Location mLocation) {
            this.mLocation = mLocation;
        }

        @Override
        public int compare(Data_client reservationDetail1, Data_client reservationDetail2) {
            float[] goReservationDetail1Results = new float[1];
            // distanceBetween writes the distance in meters to index 0; distances are recomputed
            // on every comparison.
            Location.distanceBetween(reservationDetail1.route.start.lat, reservationDetail1.route.start.lng, mLocation.getLatitude(), mLocation.getLongitude(), goReservationDetail1Results);
            float[] goReservationDetail2Results = new float[1];
            Location.distanceBetween(reservationDetail2.route.start.lat, reservationDetail2.route.start.lng, mLocation.getLatitude(), mLocation.getLongitude(), goReservationDetail2Results);
            // Ascending distance; for example, starts 300 m and 1200 m away order as 300 m first.
            return Float.compare(goReservationDetail1Results[0],goReservationDetail2Results[0]);
        }
    }

}
