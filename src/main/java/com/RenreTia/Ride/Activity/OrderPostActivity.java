/*
 * Holds the ride posting fragment in the shared content layout and forwards the address picker's
 * chosen place to it. It finishes instead of popping when back would empty the stack.
 */
package com.RenreTia.Ride.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.RenreTia.Ride.Fragment.OrderPostFragment;
import com.RenreTia.Ride.R;

/**
 * Hosts the ride posting screen started from the home "call a taxi" button. The launching intent's
 * "Bundle" extra (postMode, region) becomes the OrderPostFragment arguments, and the address
 * picker's result (request 110, result 300) is handed to it, as BNContentActivity does.
 */
public class OrderPostActivity extends BaseActivity {

    /**
     * Request code the posting screen uses to start the address picker; a result is forwarded only
     * if its code matches.
     */
    final static private int OrderPostMapNewCallBack = 110;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bn_content);

        // After recreation the fragment manager restores the posting screen itself.
        if (savedInstanceState == null)
            switchTo(new OrderPostFragment(), getIntent().getBundleExtra("Bundle"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request or result code, such as a cancelled pick, is ignored. The fragment is
        // found by its tag "OrderPostFragment".
        if (requestCode == OrderPostMapNewCallBack && resultCode == 300)
            ((OrderPostFragment) getSupportFragmentManager().findFragmentByTag("OrderPostFragment")).setMap(data.getExtras());
    }

    /**
     * The posting screen is the bottom entry; backing out of it closes the activity instead of
     * leaving an empty container.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A count above 1 means a screen pushed from the posting screen is on top, so popping
        // returns to the posting screen.
        if (fragmentManager.getBackStackEntryCount() > 1)
            fragmentManager.popBackStack();
        else
            finish();
    }
}
