/*
 * Gives Robolectric tests shared plumbing around one StubServer. The server is started on first
 * use and reset before each later test, and its properties are copied into system properties,
 * which is where api() finds its address. App singletons and the shell activity reference are
 * nulled by reflection before and after each test. Activities launched through launch, startApp,
 * openContent and follow are recorded and torn down afterwards. Tests poll with waitFor or settle,
 * which idle the main looper while background HTTP calls finish, then read screens with find,
 * texts, assertShows and dialogView, or act as other users through api.
 */
package com.RenreTia.Ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.UserInfoSharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server (one per run, its state started afresh
 * for every test), with the app's singletons cleared between tests as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RideTestBase {
    /**
     * Static so one server outlives the separate instance JUnit creates for each test; reset()
     * rather than a restart gives each test fresh state.
     */
    protected static StubServer server;
    /**
     * Every controller this test launched, in launch order, so closeActivities can take each
     * through pause, stop and destroy.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() {
        // Opt-in echo of Android log output, enabled with -Dride.log=true, since
        // Boolean.getBoolean reads a system property.
        if (Boolean.getBoolean("ride.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        if (server == null) {
            // Port 0 lets the server pick a free port; the resulting address reaches code through
            // properties().
            server = StubServer.start(0);
        } else {
            server.reset();
        }
        // Copied again after every reset, so the system properties always match the server's
        // current settings; api() reads "ride.api" from here.
        for (Map.Entry<String, String> e : server.properties().entrySet())
            System.setProperty(e.getKey(), e.getValue());
        // Runs before anything is launched, so the first getInstance calls build managers for this
        // test's application.
        resetStatics();
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> c : controllers) {
            try {
                // Teardown follows the lifecycle order; an exception here is swallowed so the
                // remaining controllers still close.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
        // Cleared after the activities are destroyed, so no manager keeps this test's activities
        // or application into the next test.
        resetStatics();
        // the next test's application starts its own WorkManager
        clear("androidx.work.impl.WorkManagerImpl", "sDefaultInstance");
        clear("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance");
    }

    private static void resetStatics() {
        clear("com.RenreTia.Ride.Manager.DataManager", "instance");
        clear("com.RenreTia.Ride.Manager.ControlBarManager", "instance");
        clear("com.RenreTia.Ride.Manager.LocationGetManager", "instance");
        clear("com.RenreTia.Ride.Manager.SocketManager", "instance");
        // openContent tests BNActivity.getActivity() for null to decide whether to start the
        // shell, so this field is cleared with the managers.
        clear("com.RenreTia.Ride.Activity.BNActivity", "mActivity");
    }

    /** A condition on views or replies not there yet (null) does not hold yet. */
    private static boolean holds(BooleanSupplier condition) {
        try {
            // Only NullPointerException means "not yet"; assertion errors and other exceptions
            // from the condition propagate and fail the test at once.
            return condition.getAsBoolean();
        } catch (NullPointerException notYet) {
            return false;
        }
    }

    private static void clear(String className, String field) {
        try {
            // getDeclaredField searches only the named class. A missing class or field becomes
            // IllegalStateException and fails the test. set(null, null) works only because these
            // fields are static.
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper and the server round trips run until the condition holds (10 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock deadline, 10 000 ms from entry.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs whatever has been posted to the main looper, so results handed back to
            // the main thread take effect before the check.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the deadline, so one that first holds on the last
            // round still passes.
            if (holds(condition))
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                // With 20 ms sleeps the loop makes roughly 500 rounds before timing out.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending work settle for a short while (round trips whose effect is checked afterwards). */
    protected static void settle() {
        // Unlike waitFor, this always spends the full 600 ms, about 30 idle rounds.
        long end = System.currentTimeMillis() + 600;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs work posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static UserInfoSharedPreferences sp() {
        // A new wrapper on every call, over the current application's preferences, so values
        // written through one sp() are read through the next.
        return new UserInfoSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Stores a session for a seeded user, as a sign-in would, without going through the screens. */
    protected static String signIn(String email) {
        String userID = server.findUserByEmail(email);
        UserInfoSharedPreferences sp = sp();
        sp.setIsUsed(true);
        sp.setUserID(userID);
        // The key comes from the server itself, so it matches a session the server knows for this
        // user.
        sp.setAccessKey(server.issueAccessKey(userID));
        sp.setIsLogin(true);
        sp.setLoginMode(2);
        sp.setPhoneVerify(true);
        return userID;
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        // Recorded before setup, so an activity whose setup throws is still closed after the test.
        controllers.add(c);
        c.setup();
        // Flushes work posted while the activity was being created before the caller sees it.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Starts the main shell, as the launcher does, and waits for the guest key and the start's other replies. */
    protected BNActivity startApp() {
        sp().setIsUsed(true);
        BNActivity activity = launch(BNActivity.class, new Intent(RuntimeEnvironment.getApplication(), BNActivity.class));
        // Polls until the guest key stored in preferences is non-empty.
        waitFor("guest key", () -> !DataManager.getInstance().getSP().getGuestKey().isEmpty());
        // the start's own replies (its own profile among them) land before a test goes on
        waitFor("start replies", () -> requestsInFlight() == 0);
        return activity;
    }

    /** Opens a screen in BNContentActivity the way the app's BNC(...) calls do. */
    protected BNContentActivity openContent(BNFragmentEnum type, Bundle bundle) {
        // Content screens need a running shell; an already started one is reused.
        if (BNActivity.getActivity() == null)
            startApp();
        Bundle b = bundle == null ? new Bundle() : bundle;
        // The caller's bundle is changed in place. The keys "FragmentType" and "Bundle" are what
        // this helper uses to pass the screen type.
        b.putSerializable("FragmentType", type);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BNContentActivity.class).putExtra("Bundle", b);
        return launch(BNContentActivity.class, intent);
    }

    /** The app's backend requests not yet answered and handled. */
    protected static int requestsInFlight() {
        try {
            // Reads DataManager's private client. If the singleton was just cleared, getInstance
            // builds a new one whose dispatcher starts at zero.
            Field f = DataManager.class.getDeclaredField("client");
            f.setAccessible(true);
            okhttp3.Dispatcher d = ((okhttp3.OkHttpClient) f.get(DataManager.getInstance())).dispatcher();
            // Counts only calls known to the dispatcher, both running and waiting; work posted
            // elsewhere after a reply is not included.
            return d.runningCallsCount() + d.queuedCallsCount();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the activity the given one has started (once it has), with its intent. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        // peek leaves the intent in place; getNextStartedActivity then takes it.
        waitFor(type.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails here rather than launching a class other than the one the app started.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return launch(type, next);
    }

    /** Grants the location permission, with GPS and network fixes at the point. */
    protected static void locateAt(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        located(RuntimeEnvironment.getApplication(), lat, lng);
    }

    /** GPS and network on, with a fix at the point (Robolectric keeps this per context's manager). */
    protected static <C extends Context> C located(C context, double lat, double lng) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both providers get the same point, so code asking either one sees identical coordinates.
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(p, true);
            Location l = new Location(p);
            l.setLatitude(lat);
            l.setLongitude(lng);
            // Stamped with the current time so the location reads as recent.
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).setLastKnownLocation(p, l);
        }
        return context;
    }

    /** The fragment of that type with a view, in the activity or nested in its fragments, once there is one. */
    protected static <F extends Fragment> F find(FragmentActivity a, Class<F> type) {
        // Polls with the same search, then runs it once more to return the match.
        waitFor(type.getSimpleName(), () -> find(a.getSupportFragmentManager(), type) != null);
        return find(a.getSupportFragmentManager(), type);
    }

    protected static <F extends Fragment> F find(FragmentManager fm, Class<F> type) {
        for (Fragment f : fm.getFragments()) {
            // A fragment without a view yet is passed over, but its children are still searched.
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            // Depth-first: the first match in getFragments order wins, and only added fragments
            // have their child managers searched.
            F inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The fragment shown in the activity's simple_fragment container. */
    @SuppressWarnings("unchecked")
    protected static <F extends Fragment> F shown(FragmentActivity activity) {
        // Unchecked cast: a wrong F shows up as ClassCastException where the caller assigns the
        // result; null if the container holds nothing.
        return (F) activity.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
    }

    /** Every visible text under the view, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible or gone view hides its whole subtree; the root's own ancestors are not
        // checked.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are skipped; order is depth-first, parents before children.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    protected static void assertShows(View root, String text) {
        List<String> all = texts(root);
        // Substring match, so "5" is found inside "15"; the message lists every text seen.
        assertTrue("expected \"" + text + "\" on screen, saw " + all, all.stream().anyMatch(t -> t.contains(text)));
    }

    /** A user's ID, by e-mail, by seed name (alice, driver1...) or as it is. */
    protected static String id(String user) {
        // Contains "@" means an e-mail. Otherwise a seed name is looked up, and anything else is
        // returned unchanged as an ID.
        return user.contains("@") ? server.findUserByEmail(user) : server.seeds().getOrDefault(user, user);
    }

    /** Another user's app (or the user's other device) calling the backend with a fresh session. */
    protected static JsonObject api(String user, String path, JsonObject q) {
        // Writes into the caller's object; every call issues a new access key for the user.
        q.addProperty("userID", id(user));
        q.addProperty("accessKey", server.issueAccessKey(id(user)));
        Request r = new Request.Builder().url(System.getProperty("ride.api") + path)
                .post(RequestBody.create(q.toString(), MediaType.get("application/json"))).build();
        // Synchronous on the test thread, with a new client per call; the status code is not
        // checked and the body must parse as a JSON object.
        try (Response res = new OkHttpClient().newCall(r).execute()) {
            return JsonParser.parseString(res.body().string()).getAsJsonObject();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The same with the request written as JSON ('single quotes' allowed). */
    protected static JsonObject api(String user, String path, String json) {
        // Every single quote becomes a double quote, so values cannot contain apostrophes.
        return api(user, path, JsonParser.parseString(json.replace('\'', '"')).getAsJsonObject());
    }

    /** A view of the dialog shown last. */
    protected static View dialogView(int id) {
        // Throws NullPointerException if no dialog has been shown yet.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Taps OK on the message dialog on top. */
    protected static void ok() {
        dialogView(R.id.tv_ok).performClick();
        // Settles for a fixed time, since no single condition marks the end of the tap's effects.
        settle();
    }

    /** A view of the activity's custom action bar. */
    protected static View actionButton(Activity activity, int id) {
        // Works only for an AppCompatActivity whose action bar has a custom view.
        return ((AppCompatActivity) activity).getSupportActionBar().getCustomView().findViewById(id);
    }

    /** The string resource's text, as the app shows it. */
    protected static String str(int id, Object... args) {
        // Format arguments are applied exactly as the app's own getString calls would apply them.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
