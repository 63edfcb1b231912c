/*
 * Shows an introduction pager whose pages are the children of a scroll layout, and builds one dot
 * per page in the focus_point row. The scroll layout reports page changes through the OnViewChange
 * callback, and setCurPoint then moves the disabled state to the dot of the current page. The UI
 * language is set from a stored preference before the activity receives its context.
 */
package com.RenreTia.Ride.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.UserInfoSharedPreferences;
import com.RenreTia.Ride.Tools.scroll.MyScrollLayout;
import com.RenreTia.Ride.Tools.scroll.OnViewChangeListener;

import java.util.Locale;

public class BNIntroduction extends Activity implements OnViewChangeListener {
    private int mViewCount;
    private int mCurSel;
    private View[] mViews;
    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration config = newBase.getResources().getConfiguration();
        UserInfoSharedPreferences sp = new UserInfoSharedPreferences(newBase);
        // Any stored language containing "zh" selects Traditional Chinese, and every other value
        // falls back to English. This happens in attachBaseContext so that resources load in that
        // locale from the start.
        if (sp.getLanguage().contains("zh"))
            config.setLocale(Locale.TRADITIONAL_CHINESE);// 选择繁体中文
        else
            config.setLocale(Locale.ENGLISH);// 选择英语
        Context context = newBase.createConfigurationContext(config);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bn_introduction);

        init();
    }

    private void init() {
        MyScrollLayout mScrollLayout = findViewById(R.id.ScrollLayout);
        LinearLayout mLinearLayout = findViewById(R.id.focus_point);
        mViewCount = mScrollLayout.getChildCount();
        mViews = new View[mViewCount];
        float density = getResources().getDisplayMetrics().density;
        // Dot size comes from the screen density: at density 3.0 the padding is 15 px and each dot
        // is a 75x75 px square, while at 2.0 the padding is 10 px and the dot is 50 px.
        int padding = (int) (density * 5);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(padding * 5, padding * 5);
        for (int i = 0; i < mViewCount; i++) {
            ImageView imageview = new ImageView(BNIntroduction.this);
            imageview.setImageResource(R.drawable.guide_round);
            imageview.setPadding(padding, padding, padding, padding);
            imageview.setLayoutParams(ll);
            mLinearLayout.addView(imageview);
            mViews[i] = imageview;
            mViews[i].setEnabled(true);
            mViews[i].setTag(i);
        }
        // A disabled dot marks the current page and enabled dots mark the others. This line
        // assumes the scroll layout has at least one child page, because with no children index 0
        // is outside the array.
        mCurSel = 0;
        mViews[mCurSel].setEnabled(false);
        mScrollLayout.setOnViewChangeListener(this);

        findViewById(R.id.tv_skip).setOnClickListener(v -> finish());
    }

    @Override
    public void OnViewChange(int view) {
        setCurPoint(view);
    }

    private void setCurPoint(int index) {
        // Out-of-range indexes and the already selected page are ignored. For example, with 3
        // pages an index of 3 or -1 leaves every dot unchanged.
        if (index < 0 || index > mViewCount - 1 || mCurSel == index) {
            return;
        }
        mViews[mCurSel].setEnabled(true);
        mViews[index].setEnabled(false);
        mCurSel = index;
    }
}
