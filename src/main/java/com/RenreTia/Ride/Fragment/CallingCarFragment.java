/*
 * Shows the passenger's in-progress orders and opens the matching detail screen for a tapped one.
 * onActivityCreated binds the list and its adapter, asks DataManager for local data of this type,
 * and then requests up to 999 orders. update copies each successful PassengerProgressOrderListRes
 * into getOrderList on the main thread. The region of a tapped order chooses between the regular
 * detail fragment and the hitchhike detail fragment.
 */
package com.RenreTia.Ride.Fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.Adapter.ListCallingCarAdapter;
import com.RenreTia.Ride.DataType.PassengerProgressOrderList.PassengerProgressOrderListReq;
import com.RenreTia.Ride.DataType.PassengerProgressOrderList.PassengerProgressOrderListRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

public class CallingCarFragment extends ObserverFragment {
    //ui
    private View v;
    /**
     * Shared by the adapter, the click listener and update, and refilled in place so the adapter
     * keeps the same reference.
     */
    private ArrayList<PassengerProgressOrderListRes.Results.Data> getOrderList = new ArrayList<>();
    private ListView listView;
    private ListCallingCarAdapter myArrayAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates here, and listView and the adapter are set up later in onActivityCreated.
        v = inflater.inflate(R.layout.list_layout, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = v.findViewById(R.id.listView);
        int getColor = Color.parseColor("#F5E8D5");
        listView.setBackgroundColor(getColor);
        ListCreate();
        // Local data is asked for before the server request, and both kinds of result reach update
        // as the same event type.
        DataManager.getInstance().getLocalData(PassengerProgressOrderListRes.class);
        doPassengerProgressOrderList();
    }

    private void doPassengerProgressOrderList() {
        PassengerProgressOrderListReq passengerProgressOrderList = new PassengerProgressOrderListReq();
        // lastOrderID is empty and the limit is 999, and this first request is the only one made.
        passengerProgressOrderList.lastOrderID = "";
        passengerProgressOrderList.limit = 999;
        DataManager.getInstance().updatePassengerProgressOrderListData(passengerProgressOrderList);
    }

    private void ListCreate() {
        myArrayAdapter = new ListCallingCarAdapter(mActivity, getOrderList);
        listView.setAdapter(myArrayAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Bundle bundle = new Bundle();
            bundle.putString("orderID", getOrderList.get(position).orderID);
            // Unlike the finished-order list, the region is passed on with the order ID. 101 picks
            // OrderHitchhikeDetailFragment and any other value picks OrderDetailFragment.
            bundle.putInt("region", getOrderList.get(position).region);
            if (getOrderList.get(position).region != 101){
                switchToOrderDetailFragment(bundle);
            } else {
                switchToOrderHitchhikeDetailFragment(bundle);
            }
        });
    }

    @Override
    public void update(Observable observable, Object event) {
        if (event instanceof PassengerProgressOrderListRes) {
            mActivity.runOnUiThread(() -> {
                PassengerProgressOrderListRes orderListRes = (PassengerProgressOrderListRes) event;
                // The loading dialog closes for any response, and a non-zero status leaves the
                // list as it was.
                DialogManager.getInstance().cancelLoading();
                if (orderListRes.status == 0) {
                    getOrderList.clear();
                    Collections.addAll(getOrderList, orderListRes.results.data);

                    // Visibility follows the raw array length; for example, an empty array hides
                    // the list.
                    listView.setVisibility(orderListRes.results.data.length > 0 ? View.VISIBLE : View.GONE);
                    myArrayAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void switchToOrderDetailFragment(Bundle bundle) {
        OrderDetailFragment orderDetailFragment = new OrderDetailFragment();
        orderDetailFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        // The tag is "OrderDetail" plus the ID, so order 7 gives "OrderDetail7", while the back
        // stack entry is named by the bare ID.
        fragmentTransaction.replace(R.id.simple_fragment, orderDetailFragment, "OrderDetail" + bundle.getString("orderID"));
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(bundle.getString("orderID"));
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void switchToOrderHitchhikeDetailFragment(Bundle bundle) {
        OrderHitchhikeDetailFragment orderHitchhikeDetailFragment = new OrderHitchhikeDetailFragment();
        orderHitchhikeDetailFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        // The hitchhike tag uses its own prefix but the same bare-ID back stack name as the
        // regular detail.
        fragmentTransaction.replace(R.id.simple_fragment, orderHitchhikeDetailFragment, "OrderHitchhikeDetail" + bundle.getString("orderID"));
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(bundle.getString("orderID"));
        // Commits even after state is saved, and the switch is then lost if the activity is
        // recreated.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
