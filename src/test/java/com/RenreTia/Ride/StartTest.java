/*
 * Checks the first-start path end to end. JumpView hands off to BNActivity, and a guest start
 * obtains a guest key and fills the local SQLite cache with bus, metro and train data. The
 * introduction screen opens only on the first launch, and each of the five tabs brings up its own
 * fragment. Activities are launched and conditions polled through RideTestBase helpers, while
 * count reads row totals straight from DataManager's database.
 */
package com.RenreTia.Ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TabHost;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNIntroduction;
import com.RenreTia.Ride.Activity.JumpView;
import com.RenreTia.Ride.Manager.DataManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


public class StartTest extends RideTestBase {

    private static int count(String table) {
        // The table name is concatenated into the SQL, so only the fixed names used in these tests
        // belong here; COUNT(*) always yields exactly one row, and try-with-resources closes the
        // cursor.
        try (Cursor c = DataManager.getInstance().getSQLiteDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** A2: a first start as a guest fetches the guest key and caches the transport data. */
    @Test
    public void guestStartCachesTransportData() {
        JumpView jump = launch(JumpView.class, new Intent(RuntimeEnvironment.getApplication(), JumpView.class));
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        // After the 600 ms idle, JumpView must have started exactly BNActivity, which the next
        // assertion checks by class name.
        Intent next = shadowOf(jump).getNextStartedActivity();
        assertEquals(BNActivity.class.getName(), next.getComponent().getClassName());

        BNActivity activity = launch(BNActivity.class, next);
        waitFor("guest key", () -> !DataManager.getInstance().getSP().getGuestKey().isEmpty());
        // Both bus tables must hold at least one row; the wait ends as soon as both counts are
        // above zero.
        waitFor("bus stops cached", () -> count("stationBus") > 0 && count("routeBus") > 0);
        // The getLocalData calls return booleans, and the wait ends only when the cached metro and
        // train station replies are both present.
        waitFor("stations cached", () -> DataManager.getInstance().getLocalData(
                com.RenreTia.Ride.DataType.StationMetro.StationMetroRes.class, false)
                && DataManager.getInstance().getLocalData(
                com.RenreTia.Ride.DataType.StationTrain.StationTrainRes.class, false));
        // A guest start never sets the login flag.
        assertFalse(DataManager.getInstance().getSP().getIsLogin());
        assertNotNull(activity.findViewById(android.R.id.tabhost));
    }

    /** A1: the introduction opens on the first start only. */
    @Test
    public void introductionOpensOnce() {
        BNActivity first = launch(BNActivity.class, new Intent(RuntimeEnvironment.getApplication(), BNActivity.class));
        // The first launch starts BNIntroduction; the second launch below starts nothing, so
        // whatever records that first start outlives the finished activity.
        assertEquals(BNIntroduction.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        first.finish();
        BNActivity second = launch(BNActivity.class, new Intent(RuntimeEnvironment.getApplication(), BNActivity.class));
        assertEquals(null, shadowOf(second).getNextStartedActivity());
    }

    /** Choosing each of the five tabs shows its fragment (Robolectric keeps a TabHost's tabs as specs). */
    @Test
    public void tabsShowTheirFragments() {
        BNActivity activity = startApp();
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        String[] names = {"NewMainFragment", "FriendCueModeFragment", "MessageFragment", "PushInformFragment", "LoginTypeFragment"};
        // setCurrentTab(i) is expected to select tag names[i], so this only holds while the tabs
        // are added in the order of the array.
        for (int i = 0; i < 5; i++) {
            assertNotNull(names[i], shadowOf(tabs).getSpecByTag(names[i]));
            tabs.setCurrentTab(i);
            // The loop index is copied into a final local because the lambda below cannot capture
            // the changing i.
            final int tab = i;
            // Passes only when the fragment is resumed and its view is actually shown, not merely
            // attached, so the tab switch must have made it visible.
            waitFor(names[i], () -> activity.getSupportFragmentManager().getFragments().stream()
                    .anyMatch(f -> f.getClass().getSimpleName().equals(names[tab]) && f.isResumed() && f.getView() != null
                            && f.getView().isShown()));
        }
    }
}
