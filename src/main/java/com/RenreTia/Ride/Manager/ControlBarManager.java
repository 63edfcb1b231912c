/*
 * Builds the main screen's bottom navigation. It inflates the activity layout, links a TabHost of
 * five custom tab views to a ControlViewPager through TabsAdapter, and shows unread badges on the
 * chat and notification tabs. Tab taps and page swipes mirror each other: onTabChanged moves the
 * pager, and onPageSelected moves the tab highlight. As a DataManager observer, update receives
 * unread-count responses and posts the badge changes to the UI thread. Touching the tab that is
 * already selected calls reNew on that page's fragment.
 */
package com.RenreTia.Ride.Manager;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.RenreTia.Ride.DataType.ChatRoom.GetChatRoomUnReadTotal.GetChatRoomUnReadTotalRes;
import com.RenreTia.Ride.DataType.UserNotifyUnReadNum.UserNotifyUnReadNumRes;
import com.RenreTia.Ride.Fragment.ChatRoom.MessageFragment;
import com.RenreTia.Ride.Fragment.FriendCue.FriendCueModeFragment;
import com.RenreTia.Ride.Fragment.LoginTypeFragment;
import com.RenreTia.Ride.Fragment.NewMainFragment;
import com.RenreTia.Ride.Fragment.PushInformFragment;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.ControlViewPager;
import com.RenreTia.Ride.Tools.FixedSpeedScroller;
import com.RenreTia.Ride.Tools.Method;

import java.lang.reflect.Field;
import java.util.Observable;
import java.util.Observer;

public class ControlBarManager implements Observer {

	/**
	 * Single shared instance: newInstance always replaces it, while getInstance creates it only
	 * when absent and otherwise ignores its argument.
	 */
	private static ControlBarManager instance;
	/**
	 * Static, so it holds the activity given to the most recent constructor call.
	 */
	private static AppCompatActivity mActivity;
	private static FrameLayout notify_chat_layout;
	private static FrameLayout notify_messege_layout;
	private final TextView unReadChattingNumber;
	private final TextView unReadMsgNumber;
	private TabsAdapter mTabsAdapter;
	
	/**
	 * Builds a fresh manager every time, which inflates the layout into the activity again and
	 * rebuilds all tabs.
	 */
	public static void newInstance(AppCompatActivity activity){
		instance = new ControlBarManager(activity);
		instance.setControlBar();
	}
	
	public static ControlBarManager getInstance(AppCompatActivity activity) {
		if (instance == null) {
			instance = new ControlBarManager(activity);
			instance.setControlBar();
		}
		return instance;
	}

	
	/**
	 * Registers with DataManager before anything else, then inflates R.layout.activity_bn;
	 * setControlBar and the badge methods depend on the views looked up from that layout.
	 */
	private ControlBarManager(AppCompatActivity activity) {
		DataManager.getInstance().addObserver(this);
		this.mActivity = activity;
		this.mActivity.setContentView(R.layout.activity_bn);
		notify_messege_layout = (FrameLayout) mActivity.findViewById(R.id.notify_messege_layout);
		unReadChattingNumber = (TextView)mActivity.findViewById(R.id.unReadChattingNumber);
		notify_chat_layout = (FrameLayout) mActivity.findViewById(R.id.notify_chat_layout);
		unReadMsgNumber = (TextView)mActivity.findViewById(R.id.unReadMsgNumber);
	}

	/**
	 * Only positions 1, 2 and 3 have a refresh action. The casts require the fragment order of the
	 * array in setControlBar, because a fragment of another type at those positions would throw
	 * ClassCastException.
	 */
	private static void setReNew(int pos,Fragment frt) {
		Method.logE("setReNew",String.valueOf(pos));
		if (pos == 1) {
			((FriendCueModeFragment) frt).reNew();
		}
		if (pos == 2) {
			((MessageFragment) frt).reNew();
		}
		if (pos == 3) {
			((PushInformFragment) frt).reNew();
		}
	}

	public void updateMsgNumber(long total){
		// The badge is hidden for zero or negative totals, but the text is set either way: total 3
		// shows "3", and total 0 sets "0" on a hidden layout.
		notify_messege_layout.setVisibility(total>0?View.VISIBLE:View.GONE);
		unReadMsgNumber.setText(""+total);
	}

	public void updateChattingNumber(int total){
		notify_chat_layout.setVisibility(total>0?View.VISIBLE:View.GONE);
		unReadChattingNumber.setText(""+total);
	}



	@Override
	public void update(Observable observable, Object data) {
		if(data instanceof UserNotifyUnReadNumRes){
			UserNotifyUnReadNumRes res = (UserNotifyUnReadNumRes)data;
			// View changes must happen on the UI thread, so the work is posted through the
			// activity.
			mActivity.runOnUiThread(() -> {
				if(res.status == 0) {
					updateMsgNumber(res.total);
				}else
				if(res.status == 5){
					// Passing false hides the cancel controls and makes the dialog non-cancelable.
					// The new OK listener replaces the default one, which only closed the dialog,
					// so it has to close the dialog itself before logging out.
					TextView btn_ok = DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0],false);
					btn_ok.setOnClickListener(view -> {
						DialogManager.getInstance().cancelDialog();
						if(!DataManager.getInstance().updateLogoutData())
							Toast.makeText(mActivity,"登出失敗，請確保網路暢通",Toast.LENGTH_SHORT).show();
					});
				}
			});
			return;
		}
		if(data instanceof GetChatRoomUnReadTotalRes){
			GetChatRoomUnReadTotalRes res = (GetChatRoomUnReadTotalRes)data;
			// Chat counts are applied only for status 0, and other statuses leave the badge
			// unchanged.
			if(res.status == 0){
				mActivity.runOnUiThread(() -> {
					updateChattingNumber(res.result.total);
				});
			}
			return;
		}
	}
	
	private void setControlBar() {

		// The array order defines the tab indices 0 to 4 used by createCustomTab, setReNew and
		// onTabChangedbyPosition, so it must stay in step with the addTab calls below.
		Fragment[] fs = { new NewMainFragment(),
				new FriendCueModeFragment(),
				new MessageFragment(),
				new PushInformFragment(),
				new LoginTypeFragment()};

		TabHost tabHost = (TabHost) mActivity.findViewById(android.R.id.tabhost);
		// A TabHost found by id must be set up before tabs can be added.
		tabHost.setup();

		ControlViewPager mViewPager = (ControlViewPager) mActivity.findViewById(R.id.viewpager);
		mViewPager.setOffscreenPageLimit(1);

		// 改變Scroller
		try {
			// Swaps ViewPager's private scroller through reflection for a FixedSpeedScroller,
			// which changes the page-switch animation. If the field can't be reached, the
			// exception is swallowed and the pager keeps its default scroller.
			Field mField = ViewPager.class.getDeclaredField("mScroller");
			mField.setAccessible(true);
			FixedSpeedScroller mScroller = new FixedSpeedScroller(mViewPager.getContext(),
					new AccelerateInterpolator());
			mField.set(mViewPager, mScroller);
		} catch (Exception localException) {
		}

		// Keeps a second call from adding the five tabs again.
		if (mTabsAdapter == null) {
			mTabsAdapter = new TabsAdapter(mActivity,tabHost,mViewPager,fs);
			// The last argument becomes the tab view's tag, which the touch listener compares with
			// the current tab index.
			mTabsAdapter.addTab(tabHost.newTabSpec("NewMainFragment")
					.setIndicator(createCustomTab(mActivity.getString(R.string
							.navigation_bottom_traffic), R.drawable.ic_traffic2, 0)));
			mTabsAdapter.addTab(tabHost
					.newTabSpec("FriendCueModeFragment").setIndicator(
							createCustomTab(mActivity.getString(R.string
									.navigation_bottom_post), R.drawable.ic_friend_cue,
									1)));
			mTabsAdapter.addTab(tabHost
					.newTabSpec("MessageFragment").setIndicator(
							createCustomTab(mActivity.getString(R.string
									.navigation_bottom_chat),R.drawable.ic_chat, 2)));
			mTabsAdapter.addTab(tabHost
					.newTabSpec("PushInformFragment").setIndicator(
							createCustomTab(mActivity.getString(R.string
									.navigation_bottom_notify),R.drawable.ic_notification, 3)));
			mTabsAdapter.addTab(tabHost
					.newTabSpec("LoginTypeFragment").setIndicator(
							createCustomTab(mActivity.getString(R.string
									.navigation_bottom_more),R.drawable.btn_login, 4)));

		}

	}

	/**
	 * 重新刷新 fragment
	 */
	public void reflashFragment() {
		
		if (mTabsAdapter != null){
			// Re-applies the current position, which moves the pager there and marks that fragment
			// visible again.
			mTabsAdapter.onTabChangedbyPosition(getTabposition());
		}
	}

	/**
	 * 切換畫面
	 * 
	 * @param pos
	 *            畫面 index
	 */
	void changeToNewFragment(int pos) {

		if (mTabsAdapter != null)
			mTabsAdapter.onTabChangedbyPosition(pos);

	}

	/**
	 * 取的畫面Tab
	 * 
	 * 
	 */
	public int getTabposition() {
		// Reports 0 until the adapter exists.
		int position = 0;
		if (mTabsAdapter != null) {
			position = mTabsAdapter.mTabHost.getCurrentTab();
		}
		return position;
	}


	/**
	 * 自定義畫面
	 * 
	 * 
	 */
	private View createCustomTab(String title, int drawable, int number) {
		View v = View.inflate(mActivity,R.layout.control_item, null);

		ImageView iv = (ImageView) v.findViewById(R.id.ib_icon);
		iv.setImageResource(drawable);

		TextView tv = (TextView) v.findViewById(R.id.ib_text);
		tv.setText(title);

		v.setTag(number);
		// The listener returns false, so the TabHost still handles the touch normally. On
		// ACTION_DOWN over the tab that is already current, the page is refreshed. For example,
		// touching the chat tab (tag 2) while tab 2 is current calls MessageFragment.reNew.
		v.setOnTouchListener((view, event) -> {

			if ( event.getAction() == MotionEvent.ACTION_DOWN
					&& mTabsAdapter != null
					&&  Integer.valueOf(view.getTag().toString()).intValue() ==  getTabposition() )
			{
				setReNew(getTabposition(),mTabsAdapter.getItem(getTabposition()));
			}
            return false;
        });
		
		return v;
	}

	/**
	 * 設定手勢事件
	 * 
	 * 
	 */
	void setControlBarTouch(boolean bo) {
		// Requires the adapter that setControlBar creates. The flag turns swipe paging on the
		// ControlViewPager on or off.
		mTabsAdapter.setPagingEnabled(bo);
	}

	/**
	 * Serves the fixed fragment array to the pager and keeps the TabHost selection and the pager
	 * page in step.
	 */
	public static class TabsAdapter extends FragmentStatePagerAdapter implements
			TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		private final Context mContext;

		private TabHost mTabHost;
		private ControlViewPager mViewPager;

		private Fragment[] fragmentArray;
		
		private int position;
		

		void setPagingEnabled(boolean b) {
			mViewPager.setPagingEnabled(b);
		}

		TabsAdapter(FragmentActivity activity, TabHost tabHost,
				ControlViewPager pager, Fragment[] fs) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			fragmentArray = fs;
			
			// Registers itself as the tab listener, the pager adapter and the page listener at
			// once, so every change on either side reaches this class.
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.addOnPageChangeListener(this);
		}

		void addTab(TabHost.TabSpec tabSpec) {
			// TabHost requires content for each tab; the pager shows the real pages, so an empty
			// placeholder is enough.
			tabSpec.setContent(new DummyTabFactory(mContext));
			mTabHost.addTab(tabSpec);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return fragmentArray.length;
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentArray[position];


		}

		void onTabChangedbyPosition(int pos) {

			// Moves the pager, then sets the visible hint only when the fragment at that slot has
			// the expected type; a mismatch is skipped silently.
			mViewPager.setCurrentItem(pos);
			Fragment frt = getItem(pos);


			switch (pos) {
			case 0:
				if (frt instanceof NewMainFragment)
					((NewMainFragment)frt).setUserVisibleHint(true);
				break;
			case 1:
				if (frt instanceof FriendCueModeFragment)
					((FriendCueModeFragment) frt).setUserVisibleHint(true);
				break;
			case 2:
				if (frt instanceof MessageFragment)
					((MessageFragment) frt).setUserVisibleHint(true);
				break;
			case 3:
				if (frt instanceof PushInformFragment)
					((PushInformFragment) frt).setUserVisibleHint(true);
				break;
			case 4:
				if (frt instanceof LoginTypeFragment)
					((LoginTypeFragment) frt).setUserVisibleHint(true);
				break;
			}

		}

		@Override
		public void onTabChanged(String tabId) {

			// A tapped tab drives the pager to the same index.
			position = mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(position);

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		// 反白手動選取的位置
		@Override
		public void onPageSelected(int position) {
			// Focus is blocked on the tab widget while the tab changes, so selecting a tab doesn't
			// pull focus away from the pager, and the old setting is restored afterwards. The
			// resulting onTabChanged calls setCurrentItem with the page already shown, so the two
			// listeners don't loop.
			TabWidget tabWidget = mTabHost.getTabWidget();
			int oldFocusability = tabWidget.getDescendantFocusability();
			tabWidget
					.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			mTabHost.setCurrentTab(position);
			tabWidget.setDescendantFocusability(oldFocusability);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		/**
		 * Supplies zero-size empty views as the TabHost tab content.
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Sets the class loader on the fragment's saved state bundle, if any
			Object fragment = super.instantiateItem(container, position);
			// After recreation the pager shows the fragments it restored, not the new copies in
			// fragmentArray; keep the shown one for the tab callbacks.
			fragmentArray[position] = (Fragment) fragment;
			try
			{
				Field arguments = Fragment.class.getDeclaredField("mSavedFragmentState");
				arguments.setAccessible(true);
				Bundle argsValue = (Bundle)arguments.get(fragment);
				// The bundle is null when the fragment has no saved state, such as on its first
				// creation.
				if (argsValue != null)
				{
					argsValue.setClassLoader(Fragment.class.getClassLoader());
				}
			}
			catch (Exception e)
			{
				// On reflection failure, only a log line is written, and the fragment is still
				// returned.
				Method.logD("FragmentPagerAdapter","Could not get mSavedFragmentState field: " + e);
			}



			return fragment;
		}
	}
}
