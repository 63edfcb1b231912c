/*
 * Shows the passenger's finished orders and opens a detail screen for a tapped one.
 * onActivityCreated binds the list, attaches an adapter over getOrderList, asks DataManager for
 * local data of this type, and then requests up to 999 orders. update copies each successful
 * PassengerOrderDoneListRes into getOrderList on the main thread. The region of a tapped order
 * decides which detail fragment replaces this one.
 */
package com.RenreTia.Ride.Fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.Adapter.ListCalledCarAdapter;
import com.RenreTia.Ride.DataType.PassengerOrderDoneList.PassengerOrderDoneListReq;
import com.RenreTia.Ride.DataType.PassengerOrderDoneList.PassengerOrderDoneListRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

public class CalledCarFragment extends ObserverFragment {
    //ui
    private View v;
    private ArrayList<PassengerOrderDoneListRes.Results.Data> getOrderList= new ArrayList<>();
    private ListView listView;
    private ListCalledCarAdapter myArrayAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This method only inflates. The view lookup and adapter set-up happen in
        // onActivityCreated, which is where the listView and myArrayAdapter used by update are
        // assigned.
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
        // Local data is requested before the server request, and update handles every
        // PassengerOrderDoneListRes event the same way.
        DataManager.getInstance().getLocalData(PassengerOrderDoneListRes.class);
        doPassengerOrderDoneList();
    }

    private void doPassengerOrderDoneList() {
        PassengerOrderDoneListReq reqData = new PassengerOrderDoneListReq();
        // lastOrderID is left empty and the limit is 999, and no further page is requested.
        reqData.lastOrderID = "";
        reqData.limit = 999;
        DataManager.getInstance().updatePassengerOrderDoneListData(reqData);
    }

    private void ListCreate() {
        myArrayAdapter = new ListCalledCarAdapter(mActivity, getOrderList);
        listView.setAdapter(myArrayAdapter);
        // Only orderID goes into the arguments. Region 101 opens OrderHitchhikeDetailFragment and
        // any other value opens OrderDetailFragment; for example, region 5 gives the order detail
        // screen.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Bundle bundle = new Bundle();
            bundle.putString("orderID", getOrderList.get(position).orderID);
            if (getOrderList.get(position).region != 101){
               switchToOrderDetailFragment(bundle);
            } else {
               switchToOrderHitchhikeDetailFragment(bundle);
            }
        });
    }

    private void switchToOrderDetailFragment(Bundle bundle) {
        OrderDetailFragment orderDetailFragment = new OrderDetailFragment();
        orderDetailFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        // The fragment tag is "OrderDetail" plus the ID, but the back stack entry is named by the
        // bare order ID.
        fragmentTransaction.replace(R.id.simple_fragment, orderDetailFragment,"OrderDetail" + bundle.getString("orderID"));
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(bundle.getString("orderID"));
        // This commits even after the activity has saved its state, and such a transaction is lost
        // if the activity is recreated.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void switchToOrderHitchhikeDetailFragment(Bundle bundle) {
        OrderHitchhikeDetailFragment orderHitchhikeDetailFragment = new OrderHitchhikeDetailFragment();
        orderHitchhikeDetailFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        // The tag prefix differs from the regular detail's, so the two kinds of detail can be told
        // apart by tag, while both use the bare order ID as the back stack name.
        fragmentTransaction.replace(R.id.simple_fragment, orderHitchhikeDetailFragment, "OrderHitchhikeDetail" + bundle.getString("orderID"));
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(bundle.getString("orderID"));
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void update(Observable observable, Object event){
        if (event instanceof PassengerOrderDoneListRes) {
            mActivity.runOnUiThread(() -> {
                PassengerOrderDoneListRes orderListRes = (PassengerOrderDoneListRes) event;
                // cancelLoading runs for every response, whether or not it succeeded.
                DialogManager.getInstance().cancelLoading();
                if (orderListRes.status == 0) {
                    getOrderList.clear();
                    // No entries are filtered here, so the visibility check can use the response
                    // array's length directly.
                    Collections.addAll(getOrderList, orderListRes.results.data);
                    listView.setVisibility(orderListRes.results.data.length > 0 ? View.VISIBLE : View.GONE);
                    myArrayAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
