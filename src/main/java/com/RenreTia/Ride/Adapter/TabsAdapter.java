/*
 * Keeps a TabHost and a ViewPager in step over a fixed fragment array. The constructor installs
 * the adapter on the pager and as listener on both widgets, so tabs are added afterwards with
 * addTab, one per page and in page order. A tab change sets the pager's page. A page change sets
 * the current tab, which calls onTabChanged again with the same position.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.RenreTia.Ride.R;

/**
 * Bridges an activity's TabHost and ViewPager over a fixed array of pages: a tab change moves the
 * pager and a page change selects the tab. Tab order equals page order, and each tab is labelled
 * with its tag in the custom_tab view.
 */
public class TabsAdapter extends FragmentPagerAdapter
        implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    private final Context mContext;
    private final TabHost mTabHost;
    private final ViewPager mViewPager;
    /**
     * Fixed at construction; getCount reads its length, not the number of tabs added.
     */
    private final Fragment[] fragmentArray;

    /**
     * TabHost requires content for each tab; an empty view is returned because the pager shows
     * the real pages.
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

    public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager, Fragment[] fragmentArray) {
        super(activity.getSupportFragmentManager());
        mContext = activity;
        mTabHost = tabHost;
        mViewPager = pager;
        this.fragmentArray = fragmentArray;
        // Listeners are installed here, so tabs added later already drive the pager.
        mTabHost.setOnTabChangedListener(this);
        mViewPager.setAdapter(this);
        mViewPager.addOnPageChangeListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec) {
        View customTab = View.inflate(mContext, R.layout.custom_tab, null);
        TextView tabTitle = customTab.findViewById(R.id.notinum);
        // The tab's tag becomes its visible label.
        tabTitle.setText(tabSpec.getTag());
        tabSpec.setIndicator(customTab);
        tabSpec.setContent(new DummyTabFactory(mContext));
        mTabHost.addTab(tabSpec);
        // Tells the pager that the data changed, although getCount comes from the array alone.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fragmentArray.length;
    }

    @Override
    public Fragment getItem(int position) {
        // The same instance is returned every time; FragmentPagerAdapter asks only for positions
        // it has not yet attached.
        return fragmentArray[position];
    }

    @Override
    public void onTabChanged(String tabId) {
        // Tab index equals page index because tabs are added in page order.
        int position = mTabHost.getCurrentTab();
        mViewPager.setCurrentItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps TabHost from pulling focus out of the pager while it selects the tab.
        TabWidget widget = mTabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // This fires onTabChanged, which sets the pager to the page it already shows, so the two
        // listeners do not loop.
        mTabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
