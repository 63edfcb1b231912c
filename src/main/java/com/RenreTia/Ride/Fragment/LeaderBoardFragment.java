/*
 * Shows a driver leaderboard in an XListView and opens a driver's profile when a row is tapped.
 * onActivityCreated first calls DataManager for local DriverHeroListRes data, then requests a
 * fresh list of 30 entries. Responses reach update, which refills the shared list on the UI
 * thread. A row tap first checks login and phone verification. It then forwards the "orderID",
 * "region" and "callmode" arguments to DriverProfileFragment with a derived "call" value.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.Adapter.ListLeaderboardAdapter;
import com.RenreTia.Ride.DataType.DriverHeroList.DriverHeroListReq;
import com.RenreTia.Ride.DataType.DriverHeroList.DriverHeroListRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.listView.XListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

public class LeaderBoardFragment extends ObserverFragment implements XListView.IXListViewListener {
	private View view;
	private XListView listView;
	private ArrayList<DriverHeroListRes.Results> list = new ArrayList<>();
	private ListLeaderboardAdapter myArrayAdapter;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.xlistview, container, false);
		
		setActionBar();
		
        listView = (XListView) view.findViewById(android.R.id.list);

		// Both pull gestures are off. The listener is still registered, and its two callbacks just
		// request the same list again.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(this);
		
		// 列表
		ListCreate();
		
		return view;
    }

	private void setActionBar(){
		mActivity.setTitle(getString(R.string.driver_hero_list));
		mActivity.setBack(true);
	}

	private void ListCreate(){
		myArrayAdapter = new ListLeaderboardAdapter(mActivity, list);

        listView.setAdapter(myArrayAdapter);
		
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// A logged-out user is sent to login, and an unverified phone gets a dialog whose
			// button opens PhoneCheckFragment; neither case opens the profile.
			if(DataManager.getInstance().getSP().getIsLogin() == false){
				onClickLogin();
				return;
			}else if(DataManager.getInstance().getSP().getPhoneVerify() == false){
				TextView textView = DialogManager.getInstance().showMessage(mActivity, getString(R.string.phone_verify_let_driver_find_msg), false);
				textView.setText(getString(R.string.go_to_settings));
				textView.setOnClickListener(v -> {
					DialogManager.getInstance().cancelDialog();

					Bundle PhoneCheckBundle = new Bundle();
					PhoneCheckBundle.putString("phone", DataManager.getInstance().getSP().getUserPhone());
					PhoneCheckBundle.putBoolean("isVerify", DataManager.getInstance().getSP().getPhoneVerify());
					mActivity.switchTo(new PhoneCheckFragment(), PhoneCheckBundle);
				});
				return;
			}
			// Positions start one past the list index. Position 0 is ignored, and position 3 reads
			// list entry 2.
			if(position <= 0){
				return;
			}
			
			Bundle bundle = new Bundle();
			
			bundle.putString("orderID", getArguments().getString("orderID"));
			bundle.putString("driverID", list.get(position-1).driverID);
			bundle.putInt("region", getArguments().getInt("region"));
			
			// The "call" value is 0 when callDriver is false. When callDriver is true, callmode 0
			// gives 1, callmode 1 or 2 gives 2, and any other callmode falls to the last branch
			// and gives 1. For example, callDriver true with callmode 2 gives call 2.
			if(getArguments().getBoolean("callDriver") == false){
				bundle.putInt("call", 0);
			}else if(getArguments().getInt("callmode") == 0 && getArguments().getBoolean("callDriver") == true){
				bundle.putInt("call", 1);
			}else if((getArguments().getInt("callmode") == 1 || getArguments().getInt("callmode") == 2) && getArguments().getBoolean("callDriver") == true){
				bundle.putInt("call", 2);
			}else{
				bundle.putInt("call", 1);
			}
			
			bundle.putInt("callmode", getArguments().getInt("callmode"));
			
			mActivity.switchTo(new DriverProfileFragment(), bundle);
		});
		
		myArrayAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 進登入頁面
	 */
	private void onClickLogin(){
		FragmentManager fm = mActivity.getSupportFragmentManager();
		// With more than one back stack entry, everything from entry 1 upward is popped, leaving
		// only the first entry under the login screen.
		if (fm.getBackStackEntryCount() > 1) { // 拉出所有分頁並按下login
			fm.popBackStack(fm.getBackStackEntryAt(1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		LoginFragment loginFragment = new LoginFragment();
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction
				.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
						R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
		transaction.replace(R.id.simple_fragment, loginFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack("loginFragment");
		// Lets the transaction commit even when the activity's state has already been saved.
		transaction.commitAllowingStateLoss();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		// Local data is requested before the network request.
		DataManager.getInstance().getLocalData(DriverHeroListRes.class);
		
		doDriverHeroList();
	}
	
	/**
	 * 取得 司機英雄榜
	 */
	private void doDriverHeroList(){
		DriverHeroListReq driverHeroListReq = new DriverHeroListReq();
		// Asks for at most 30 drivers per request.
		driverHeroListReq.limit = 30;
		
		DataManager.getInstance().updateDriverHeroListData(driverHeroListReq);
	}
	
	@Override
    public void update(Observable object, final Object data) {
		// The list backs the adapter, so it is changed on the UI thread together with the refresh.
		if (data instanceof DriverHeroListRes) {
			DriverHeroListRes driverHeroListRes = (DriverHeroListRes)data;
			// A non-zero status leaves the current list and visibility unchanged.
			if(driverHeroListRes.status == 0){
				mActivity.runOnUiThread(() -> {
					list.clear();
					Collections.addAll(list,driverHeroListRes.results);
					listView.setVisibility(View.VISIBLE);
					myArrayAdapter.notifyDataSetChanged();
				});
			}
		}
	}

	@Override
	public void onRefresh() {
		doDriverHeroList();
	}

	@Override
	public void onLoadMore() {
		doDriverHeroList();
	}
}
