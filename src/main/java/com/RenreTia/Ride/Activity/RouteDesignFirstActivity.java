/*
 * Holds the route planning fragment in the shared content layout and forwards the address picker's
 * chosen place to it. It finishes instead of popping when back would empty the stack.
 */
package com.RenreTia.Ride.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.RenreTia.Ride.Fragment.RouteDesignFirstFragment;
import com.RenreTia.Ride.R;

/**
 * Hosts the route planning screen opened from the home "route planning" button. Intent extras,
 * when there are any, become the fragment arguments; the address picker's result (request 108,
 * result 300) is handed to it, as BNContentActivity does.
 */
public class RouteDesignFirstActivity extends BaseActivity {

    /**
     * Request code the planning screen uses for the address picker; only results carrying it are
     * forwarded.
     */
    final static private int RouteDesignFirstCallBack = 108;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bn_content);

        // After recreation the fragment manager restores the planning screen itself.
        if (savedInstanceState == null)
            switchTo(new RouteDesignFirstFragment(), getIntent().getExtras());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request or result codes, such as a cancelled pick, are ignored. The fragment is
        // found by the tag "RouteDesignFirstFragment".
        if (requestCode == RouteDesignFirstCallBack && resultCode == 300)
            ((RouteDesignFirstFragment) getSupportFragmentManager().findFragmentByTag("RouteDesignFirstFragment")).setMap(data.getExtras());
    }

    /**
     * The planning screen is the bottom entry; backing out of it closes the activity instead of
     * leaving an empty container.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Above 1, a screen opened from the planning screen is on top, and popping it returns to
        // the planning screen.
        if (fragmentManager.getBackStackEntryCount() > 1)
            fragmentManager.popBackStack();
        else
            finish();
    }
}
