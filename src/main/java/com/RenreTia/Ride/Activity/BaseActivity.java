/*
 * Serves as the base for the app's activities. It applies the stored language when the context is
 * attached and installs a custom action bar layout; helper methods toggle that layout's title,
 * back arrow, three image slots and two text buttons. It also manages fragments in the
 * simple_fragment container, tagging each transaction and back-stack entry with the fragment's
 * simple class name. Helpers that touch the action bar return early, or return null, when the
 * theme provides no action bar. Dialogs tracked by DialogManager are dismissed on pause.
 */
package com.RenreTia.Ride.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.UserInfoSharedPreferences;

import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * The manager is captured once when the activity is constructed and is shared by every
     * fragment helper below.
     */
    private final FragmentManager fm = getSupportFragmentManager();

    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration config = newBase.getResources().getConfiguration();
        UserInfoSharedPreferences sp = new UserInfoSharedPreferences(newBase);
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

        // Without an action bar the custom layout is never installed, and each action bar helper
        // below returns early for the same reason.
        if (getSupportActionBar() == null)
            return;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar);
        // The custom view's parent is the Toolbar. Its padding and content insets are zeroed so
        // the custom layout spans the full width of the bar.
        final Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);
        actionBar.getCustomView().findViewById(R.id.btn_back).setOnClickListener(view -> onBackPressed());
    }

    public void reStartApp() {
        // If the package has no launch intent, nothing is started, but this activity still
        // finishes.
        Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
        if (mStartActivity != null) {
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mStartActivity);
        }
        this.finish();
    }

    public void resetActionBar() {
        if (getSupportActionBar() == null)
            return;

        // Every optional control is hidden, and the right text button loses its drawables and
        // background. The next setButton or setButtonText call therefore starts from an empty bar.
        getSupportActionBar().getCustomView().findViewById(R.id.btn_back).setVisibility(View.GONE);
        getSupportActionBar().getCustomView().findViewById(R.id.tv_left).setVisibility(View.GONE);
        getSupportActionBar().getCustomView().findViewById(R.id.img_next).setVisibility(View.GONE);
        getSupportActionBar().getCustomView().findViewById(R.id.img_next2).setVisibility(View.GONE);
        getSupportActionBar().getCustomView().findViewById(R.id.img_next3).setVisibility(View.GONE);
        TextView tv = getSupportActionBar().getCustomView().findViewById(R.id.tv_right);
        tv.setCompoundDrawables(null, null, null, null);
        tv.setBackgroundResource(0);
        tv.setVisibility(View.GONE);
    }

    public void setTitle(String string) {
        // This overload always resets the bar first; pass reset=false to keep buttons that are
        // already shown.
        setTitle(string, true);
    }

    public void setTitle(String string, boolean reset) {
        if (getSupportActionBar() == null)
            return;
        if (reset)
            resetActionBar();
        TextView tv = getSupportActionBar().getCustomView().findViewById(R.id.tv_title);
        tv.setText(string);
    }

    @Nullable
    public ImageView setBack(boolean visibility) {
        if (getSupportActionBar() == null)
            return null;
        ImageView iv = getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        iv.setVisibility(visibility ? View.VISIBLE : View.GONE);
        return iv;
    }

    /**
     * 需要執行resetActionbar()，否則會出現多個button
     *
     * @param next     0~2
     * @param resource drawable
     * @return View
     */
    public ImageView setButton(int next, int resource) {
        if (getSupportActionBar() == null)
            return null;

        ImageView icon;
        // Slot 0 maps to img_next and slot 1 to img_next2. Any other value, such as 5 or -1, falls
        // through the default case to img_next3.
        switch (next) {
            case 0:
                icon = getSupportActionBar().getCustomView().findViewById(R.id.img_next);
                break;
            case 1:
                icon = getSupportActionBar().getCustomView().findViewById(R.id.img_next2);
                break;
            default:
            case 2:
                icon = getSupportActionBar().getCustomView().findViewById(R.id.img_next3);
                break;
        }
        icon.setImageResource(resource);
        icon.setVisibility(View.VISIBLE);
        return icon;
    }

    /**
     * 需要執行resetActionbar()，否則會出現多個button
     *
     * @param left  0 for left, otherwise right
     * @param title text
     * @return TextView
     */
    public TextView setButtonText(int left, String title) {
        if (getSupportActionBar() == null)
            return null;

        TextView icon;
        // A value of 0 selects the left text, and any other value, such as 2, selects the right
        // one.
        switch (left) {
            case 0:
                icon = getSupportActionBar().getCustomView().findViewById(R.id.tv_left);
                break;
            default:
            case 1:
                icon = getSupportActionBar().getCustomView().findViewById(R.id.tv_right);
                break;
        }
        icon.setText(title);
        icon.setVisibility(View.VISIBLE);
        return icon;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing the dialogs here means none of those tracked by DialogManager stay open while
        // this activity is paused.
        DialogManager.getInstance().dismissAll();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Method.logE("onTrimMemory", String.valueOf(level));
        // TRIM_MEMORY_BACKGROUND and every lower level request a garbage collection, which
        // includes UI_HIDDEN and the running levels. Higher levels such as TRIM_MEMORY_COMPLETE
        // are only logged.
        if (level <= TRIM_MEMORY_BACKGROUND) {
            System.gc();
        }
    }

    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    public void hideKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from.
        if (getCurrentFocus() == null)
            return;
        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    public void hideKeyboard(View view) {
        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void switchTo(Fragment fragment, Bundle bundle) {
        switchTo(fragment, bundle, false);
    }

    public void switchTo(Fragment fragment, Bundle bundle, boolean popAll) {
        // A fragment whose class tag is already present is not added again unless popAll is set.
        // With popAll, the whole back stack is cleared first, so the new fragment becomes the only
        // entry. Two instances of the same class share a tag.
        if (fm.findFragmentByTag(fragment.getClass().getSimpleName()) == null || popAll) {
            if (popAll && fm.getBackStackEntryCount() > 0)
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Method.logE("switchTo", fragment.getClass().getSimpleName());
            fragment.setArguments(bundle);
            FragmentTransaction trans = fm.beginTransaction();
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            trans.replace(R.id.simple_fragment, fragment, fragment.getClass().getSimpleName());
            trans.addToBackStack(fragment.getClass().getSimpleName());
            trans.commit();
        }
    }

    public void replaceTo(Fragment fragment, Bundle bundle) {
        // Unlike switchTo, this method always adds the fragment. If a fragment with the same tag
        // exists, the stack is popped back to and including that entry, which drops everything
        // above it, and then the new instance is pushed.
        if (fm.findFragmentByTag(fragment.getClass().getSimpleName()) != null) {
            fm.popBackStack(fragment.getClass().getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        Method.logE("replaceTo", fragment.getClass().getSimpleName());
        fragment.setArguments(bundle);
        FragmentTransaction trans = fm.beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.replace(R.id.simple_fragment, fragment, fragment.getClass().getSimpleName());
        trans.addToBackStack(fragment.getClass().getSimpleName());
        trans.commit();
    }

    public void popBackAll() {
        // The inclusive pop with a null name removes every entry, including the first.
        if (fm.getBackStackEntryCount() > 0)
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void popBackFirst() {
        // pops everything above the first entry, so a second entry must exist
        if (fm.getBackStackEntryCount() > 1)
            fm.popBackStack(fm.getBackStackEntryAt(1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Returns element 0 of the manager's fragment list. If no fragment has been added, get(0)
     * throws IndexOutOfBoundsException.
     */
    public Fragment getTopFragment() {
        return fm.getFragments().get(0);
    }
}
