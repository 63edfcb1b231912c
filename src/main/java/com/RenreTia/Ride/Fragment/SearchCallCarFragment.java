/*
 * Shows the order list as two tabs, cars being called and cars already called, with each tab's
 * list in its own child fragment. A TabHost supplies only the tab strip, and a ViewPager shows the
 * pages. TabsAdapter keeps the two in step: a tab tap moves the pager, and a swipe moves the tab.
 * Tabs must be added through addTab so that list index, tab index and page index stay equal.
 * onStart also clears the notification ID held by DataManager.
 */
package com.RenreTia.Ride.Fragment;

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

import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class SearchCallCarFragment extends BaseFragment{
    private View v;
    private TabHost mTabHost;
    private TabWidget mTabs;
    private ViewPager  mViewPager;
    private TabsAdapter mTabsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_search_call_car, container, false);
        setActionBar();

        mTabHost = v.findViewById(android.R.id.tabhost);
        // setup() must run before tabs are added to a TabHost found by id instead of a
        // TabActivity.
        mTabHost.setup();

        mTabs = v.findViewById(android.R.id.tabs);
        mViewPager  = v.findViewById(R.id.pager);
        // Creating the adapter registers it on both widgets; the two addTab calls below then fix
        // the order of the pages, calling first and called second.
        mTabsAdapter = new TabsAdapter(SearchCallCarFragment.this, mTabHost, mViewPager);
        mTabsAdapter.addTab(mTabHost.newTabSpec(getResources().getString(R.string.car_calling)).setIndicator(createCustomTab(getResources().getString(R.string.car_calling))), CallingCarFragment.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec(getResources().getString(R.string.car_called)).setIndicator(createCustomTab(getResources().getString(R.string.car_called))), CalledCarFragment.class, null);
        return v;
    }

    private void setActionBar(){
        mActivity.setTitle(getResources().getString(R.string.check_the_order));
        mActivity.setBack(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Opening this screen clears the stored notification ID.
        DataManager.getInstance().setNotifyID("");
    }


    /**
     * Adapter and two-way listener in one. The TabHost and the ViewPager each call the other
     * whenever their position changes. The cycle ends because the receiving widget is already at
     * that position.
     */
    public static class TabsAdapter extends FragmentPagerAdapter
            implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        private final Context mContext;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        /**
         * Holds one entry per tab in the order added; positions from both widgets index into it.
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<>();

        static final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clss = _class;
                args = _args;
            }
        }

        /**
         * Gives each TabHost tab an empty zero-size view, since the visible content comes from the
         * pager rather than the TabHost.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            DummyTabFactory(Context context) {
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

        TabsAdapter(Fragment fragment, TabHost tabHost, ViewPager pager) {
            // Uses the child fragment manager because the pages are nested inside this fragment.
            super(fragment.getChildFragmentManager());
            mContext = fragment.getActivity();
            mTabHost = tabHost;
            mViewPager = pager;
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            mViewPager.addOnPageChangeListener(this);
        }

        /**
         * Appends to both mTabs and the TabHost in the same step, keeping their indices aligned,
         * then tells the pager the page count changed.
         */
        void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new DummyTabFactory(mContext));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // Builds the page fragment by class name with its stored arguments; the base adapter
            // calls this only when the child manager has no fragment for that position yet.
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        @Override
        public void onTabChanged(String tabId) {
            // Maps the tapped tab to the page at the same index.
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // When TabHost changes the current tab, it also puts focus on it
            // when not in touch mode.
            // This hack tries to prevent this from pulling focus out of our
            // ViewPager.
            TabWidget widget = mTabHost.getTabWidget();
            // The saved focusability is restored right after, so focus is blocked only while this
            // one tab change runs.
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Inflates the tab indicator layout and puts the label into its notinum text view.
     */
    private View createCustomTab(String bubbleText)
    {
        View customTab = View.inflate(mActivity, R.layout.custom_tab, null);
        TextView tabTitle = customTab.findViewById(R.id.notinum);
        tabTitle.setText(bubbleText);
        return customTab;
    }
}
