/*
 * Hosts three message pages (chat rooms, friends and add-friend) in a ViewPager kept in step with
 * a TabHost. onCreateView builds or restores the three child fragments. A TabsAdapter then
 * registers itself as the pager's adapter and as the listener on both widgets, so a tab tap moves
 * the pager and a swipe moves the tab. When the tab changes while ControlBarManager reports tab
 * position 2, the adapter calls the matching page's setSwitch or setBack. reNew and changePage
 * pass outside calls on to that adapter.
 */
package com.RenreTia.Ride.Fragment.ChatRoom;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Fragment.BaseFragment;
import com.RenreTia.Ride.Manager.ControlBarManager;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class MessageFragment extends BaseFragment  {

    private TabHost mTabHost;
    private ViewPager mViewPager;
    private View v;
    private Fragment[] fragmentArray;
    /**
     * Static, so reNew and changePage reach the adapter built by the latest onCreateView. It stays
     * null until a view has been created, and both callers check for that.
     */
    private static TabsAdapter mTabsAdapter;







    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_message, container, false);
        findView();
        // The array lives on the fragment instance, so when only the view is recreated, the same
        // child fragments are handed to the new adapter.
        if (fragmentArray == null) {
            fragmentArray = new Fragment[]{new MessageChatFragment(), new MessageFriendFragment(), new MessageAddFriendFragment()};
            // Reuse child fragments the pager adapter restored after recreation, matched by the adapter's tag.
            for (int i = 0; i < fragmentArray.length; i++) {
                // FragmentPagerAdapter tags the fragments it adds as android:switcher:<pager
                // id>:<position>. After recreation the child manager already holds those
                // fragments, and reusing them keeps getItem and the casts in TabsAdapter pointing
                // at the attached instances.
                Fragment restored = getChildFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + i);
                if (restored != null) {
                    fragmentArray[i] = restored;
                }
            }
        }


        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager, fragmentArray);

        // Tabs must be added in the same order as fragmentArray, because the tab index and the
        // pager position are treated as the same number everywhere in TabsAdapter.
        mTabsAdapter.addTab(
                mTabHost.newTabSpec(getResources().getString(R.string.chat_room)).setIndicator(createCustomTab(getResources().getString(R.string.chat_room))),
                MessageChatFragment.class);
        mTabsAdapter.addTab(
                mTabHost.newTabSpec(getResources().getString(R.string.friend)).setIndicator(createCustomTab(getResources().getString(R.string.friend))),
                MessageFriendFragment.class);
        mTabsAdapter.addTab(
                mTabHost.newTabSpec(getResources().getString(R.string.friend_add)).setIndicator(createCustomTab(getResources().getString(R.string.friend_add))),
                MessageAddFriendFragment.class);

        return v;
    }






    @Override
    public void onStart() {
        super.onStart();
        // Resets the stored notify ID each time the fragment starts.
        DataManager.getInstance().setNotifyID("");

    }

    private void findView() {
        mTabHost = v.findViewById(android.R.id.tabhost);
        // setup() must run on a TabHost found by id before any tab is added to it.
        mTabHost.setup();
        mViewPager = v.findViewById(R.id.pager);
    }


    private View createCustomTab(String name) {
        View tabHost = View.inflate(mActivity, R.layout.custom_tab, null);
        TextView textView = tabHost.findViewById(R.id.notinum);
        textView.setText(name);
        return tabHost;
    }




    public void reNew() {

        if( mTabsAdapter != null ) {

            mTabsAdapter.onReNewPagebyPosition();
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Page-specific setup runs only when the control bar is on position 2.
            if(ControlBarManager.getInstance(BNActivity.getActivity()).getTabposition() == 2) {
                changePage();
            }


        }

    }

    private void changePage() {

        if( mTabsAdapter != null ) {
            mTabsAdapter.onTabChangedbyPosition();
        }
    }







    /**
     * Keeps pager and tabs in sync and serves the fixed fragment array. Its page count comes from
     * the array, not from mTabs, so addTab only affects the tab widget.
     */
    public static class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        private final Context mContext;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<>();
        private final Fragment[] fragmentArray;

        static final class TabInfo {
            private final String tag;
            private final Class<?> clss;

            TabInfo(String _tag, Class<?> _class) {
                tag = _tag;
                clss = _class;
            }
        }

        /**
         * TabHost needs content for each tab. An empty zero-size view satisfies it while the
         * ViewPager shows the real pages.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            DummyTabFactory(Context context) {
                mContext = context;
            }

            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        TabsAdapter(Fragment fragment, TabHost tabHost, ViewPager pager, Fragment[] fragmentArray) {
            super(fragment.getChildFragmentManager());
            mContext = fragment.getActivity();
            mTabHost = tabHost;
            mViewPager = pager;
            this.fragmentArray = fragmentArray;
            mTabHost.setOnTabChangedListener(this);
            // Once registered as the adapter, the pager reports the full array length as its
            // count, even before any tab exists.
            mViewPager.setAdapter(this);
            mViewPager.addOnPageChangeListener(this);
        }

        void addTab(TabHost.TabSpec tabSpec, Class<?> clss) {
            tabSpec.setContent(new DummyTabFactory(mContext));
            String tag = tabSpec.getTag();
            TabInfo info = new TabInfo(tag, clss);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return fragmentArray.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance. The base adapter asks for it only when no fragment
            // with that position's tag is already attached.
            return fragmentArray[position];
        }

        @Override
        public void onTabChanged(String tabId) {

            int position = this.mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
            // The casts rely on fragmentArray holding the chat, friend and add-friend fragments in
            // that order. On this path the add-friend page gets setBack.
            if(ControlBarManager.getInstance(BNActivity.getActivity()).getTabposition()==2) {
                if (position == 0) {

                    ((MessageChatFragment) this.getItem(0)).setSwitch();

                } else if (position == 1) {
                    ((MessageFriendFragment) this.getItem(1)).setSwitch();

                } else if (position == 2) {
                    ((MessageAddFriendFragment) this.getItem(2)).setBack();

                }
            }
        }

        /**
         * Same dispatch as onTabChanged but without the control-bar check. changePage uses it
         * after setUserVisibleHint has already checked position 2.
         */
        void onTabChangedbyPosition() {

            int position = this.mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);

            if (position == 0) {
                ((MessageChatFragment) this.getItem(0)).setSwitch();

            }else if(position == 1) {
                ((MessageFriendFragment) this.getItem(1)).setSwitch();

            }else if(position == 2) {
                ((MessageAddFriendFragment) this.getItem(2)).setSwitch();

            }
        }


        /**
         * Syncs the pager to the current tab, then refreshes the friend page at index 1 whichever
         * tab is showing.
         */
        void onReNewPagebyPosition() {

            int position = this.mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
            ((MessageFriendFragment) this.getItem(1)).reNew();
        }



        @Override
        public void onPageSelected(int position) {
            // Blocking descendant focus while setCurrentTab runs keeps the tab widget from taking
            // focus after a swipe, and the previous setting is restored right after. When the
            // index changes, setCurrentTab also fires onTabChanged, so swipes get the same page
            // dispatch as taps.
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    }

}
