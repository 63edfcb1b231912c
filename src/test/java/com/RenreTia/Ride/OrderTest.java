/*
 * Runs the ride app's order and ride flows under Robolectric, from posting and editing orders
 * through dispatch, joining, boarding, rating and driver lists. Each test signs a user in with a
 * location at MAIN_STATION, creates orders directly through api() calls, then opens the real
 * activities and fragments and taps their views. It checks results both on screen and in the
 * server's order records. The static helpers build JSON requests (q), post and look up orders, and
 * move orders along by advancing the server clock. The instance helpers open screens and pass on
 * picker results. The server object, sp() and the wait and lookup helpers come from RideTestBase.
 */
package com.RenreTia.Ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.GetAddressMapActivity;
import com.RenreTia.Ride.Activity.MapModeActivity;
import com.RenreTia.Ride.Activity.OrderPostActivity;
import com.RenreTia.Ride.Fragment.AreaFragment;
import com.RenreTia.Ride.Fragment.BlockDriverListFragment;
import com.RenreTia.Ride.Fragment.CallCarSaveFragment;
import com.RenreTia.Ride.Fragment.CalledCarFragment;
import com.RenreTia.Ride.Fragment.CallingCarFragment;
import com.RenreTia.Ride.Fragment.DriverProfileFragment;
import com.RenreTia.Ride.Fragment.GiveDriverGradeFragment;
import com.RenreTia.Ride.Fragment.InviteOneFriendFragment;
import com.RenreTia.Ride.Fragment.LoginFragment;
import com.RenreTia.Ride.Fragment.NewMainFragment;
import com.RenreTia.Ride.Fragment.OrderCallDriverListFragment;
import com.RenreTia.Ride.Fragment.OrderDetailFragment;
import com.RenreTia.Ride.Fragment.OrderHitchhikeDetailFragment;
import com.RenreTia.Ride.Fragment.OrderHitchhikeFragment;
import com.RenreTia.Ride.Fragment.OrderModeFragment;
import com.RenreTia.Ride.Fragment.OrderPostFragment;
import com.RenreTia.Ride.Fragment.PassengerJoinHitchhikeFragment;
import com.RenreTia.Ride.Fragment.RatingIGaveFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.Service.MyFirebaseMessagingService;
import com.RenreTia.Ride.Tools.BNFragmentEnum;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs B1-B22: orders and rides, through the app's own screens against the stand-in server. */
public class OrderTest extends RideTestBase {
    /**
     * Coordinates for the location every screen gets and for the map drags in pick(). postOrder
     * sends the same two points as literal arrays, so editing these constants does not change the
     * posted route.
     */
    static final LatLng MAIN_STATION = new LatLng(25.0478, 121.5170), TAIPEI_101 = new LatLng(25.0339639, 121.5644722);
    /**
     * Account keys passed to api(), id() and signIn(). DRIVER2 is only used as the caller when
     * reading an order's detail in joinDriverOfferedRide.
     */
    static final String ALICE = "alice@example.com", BOB = "bob@example.com", DRIVER2 = "driver2";

    /**
     * Builds a JSON object from alternating key/value arguments. For example q("orderID", "x",
     * "type", 2) gives {"orderID":"x","type":2}, and q() gives an empty object. Keys must be
     * Strings at even positions. An odd argument count throws ArrayIndexOutOfBoundsException when
     * the loop reads the missing last value.
     */
    private static JsonObject q(Object... kv) {
        // Gson serialises a bare Object as {}, which yields a fresh empty JsonObject to fill.
        JsonObject o = new Gson().toJsonTree(new Object()).getAsJsonObject();
        // Each value is serialised through Gson, so nested q() objects, double[] and int[] arrays,
        // numbers and booleans all become JSON trees. A repeated key replaces the earlier value,
        // because JsonObject.add overwrites.
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], new Gson().toJsonTree(kv[i + 1]));
        return o;
    }

    /** A ride from Taipei Main Station to Taipei 101 in two hours, posted by the user; returns its orderID. */
    private static String postOrder(String email, boolean share, int... remarks) {
        // Uses a lead of 7200000 ms, which is two hours. The remarks varargs become the
        // customizedRemark array, which is empty when no remark is given.
        return postOrder(email, share, 7200000L, remarks);
    }

    /**
     * Same as the overload above, but departure is goIn milliseconds from now. A negative goIn,
     * such as -300000 in dispatchNeedsReviewedJoinersAndTime, posts an order whose time has
     * already passed.
     */
    private static String postOrder(String email, boolean share, long goIn, int... remarks) {
        // A shared order asks for two carpool seats and an unshared one for zero. requireSeat is
        // always 1 and region is always 1, matching the region openOrder puts into its bundle.
        JsonObject o = api(email, "passenger/order/post", q("startAddress", q("address", "臺北車站", "latlng", new double[]{25.0478, 121.517}),
                "endAddress", q("address", "台北101", "latlng", new double[]{25.0339639, 121.5644722}), "region", 1, "regionTag", "不分區",
                "goTime", System.currentTimeMillis() + goIn, "requireSeat", 1, "isShare", share, "carpoolSeat", share ? 2 : 0,
                "customizedRemark", remarks));
        // If the response carries no orderID, get() returns null and this line throws
        // NullPointerException, so a refused post fails the test here.
        return o.get("orderID").getAsString();
    }

    /**
     * Linear search over the server's order records by ID. It returns null when nothing matches,
     * so state() and the callers that chain .get(...) throw NullPointerException for an unknown
     * ID.
     */
    private static JsonObject order(String orderID) {
        return server.orders().stream().filter(o -> o.get("orderID").getAsString().equals(orderID)).findFirst().orElse(null);
    }

    private static int state(String orderID) {
        // Calls server.orders() again on every use, so waitFor lambdas that call state() read the
        // current record on each poll rather than a value captured earlier.
        return order(orderID).get("state").getAsInt();
    }

    /** The nearest taxi takes the order and drives it to the end (the clock moves on meanwhile). */
    private static void ride(String email, String orderID) {
        // Dispatch comes first and the 3000 ms clock step second. The state is asserted only after
        // the step, so the order must reach state 2 within those three server seconds.
        api(email, "passenger/order/submit/nearest", q("orderID", orderID));
        server.advanceClock(3000);
        assertEquals(2, state(orderID));
        // Boarding is reported with type 2. The following 3600000 ms step (one hour) is what the
        // test relies on to reach state 3.
        api(email, "passenger/order/getInto", q("orderID", orderID, "type", 2));
        server.advanceClock(3600000);
        assertEquals(3, state(orderID));
    }

    /** The nearest taxi is called and accepts; returns his ID. */
    private static String taken(String email, String orderID) {
        api(email, "passenger/order/submit/nearest", q("orderID", orderID));
        server.advanceClock(3000);
        assertEquals(2, state(orderID));
        // The driver field is read only after state 2 has been asserted, so the ID returned is the
        // one stored for this order at that point.
        return order(orderID).get("driver").getAsString();
    }

    /** A map screen, told by the system that the network is up once its map is ready. */
    private <T extends Activity> T map(Activity from, Class<T> type) {
        // follow() is this class's override below, so the map activity already has the
        // MAIN_STATION location before the broadcast is sent.
        T a = follow(from, type);
        // Sends the legacy CONNECTIVITY_ACTION broadcast so any receiver the map screen registered
        // runs as if the network had changed. settle() then lets that work run before the activity
        // is returned.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        return a;
    }

    /** As the system setting "animator duration scale: off" does: the map's route animation (a full GC per frame) ends at once. */
    private static void animatorsOff() {
        try {
            // setDurationScale is a static, non-public ValueAnimator method, so it is reached by
            // reflection with a null receiver. A scale of 0f makes animators finish at once. Any
            // reflection failure is rethrown as AssertionError, so the test stops rather than
            // running with animations on.
            ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static GoogleMap mapOf(Activity a) {
        // Looks the map up through the framework getFragmentManager(), not a support manager, so
        // R.id.map must hold an android.app MapFragment. Otherwise the cast throws
        // ClassCastException.
        return ((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMapForTest();
    }

    private static String seeded() {
        // Takes whichever order the server lists first. viewOrderDetail shows it has a Taoyuan
        // Airport Terminal 1 route and a "Flight at noon" remark, and that it is open for carpool.
        // The tests that use it depend on that first slot.
        return server.orders().get(0).get("orderID").getAsString();
    }

    /** Opens an order's detail as a list or a notification does, and waits until it shows. */
    private OrderDetailFragment openOrder(String orderID) {
        // The bundle carries the order ID and region 1, the same region postOrder posts with.
        Bundle b = new Bundle();
        b.putString("orderID", orderID);
        b.putInt("region", 1);
        // located() gives the content activity the MAIN_STATION location before the fragment is
        // looked up in it.
        BNContentActivity a = located(openContent(BNFragmentEnum.OrderDetailFragment, b));
        OrderDetailFragment f = find(a, OrderDetailFragment.class);
        TextView start = f.getView().findViewById(R.id.local_textView_start);
        // The start address text becoming non-empty is taken as the sign that the detail has been
        // loaded and bound. Callers get the fragment only after that.
        waitFor("order detail", () -> start.length() > 0);
        return f;
    }

    private static void click(Fragment f, int id) {
        View v = f.getView().findViewById(id);
        // Fails with the view's resource entry name if the view is not VISIBLE. View.performClick
        // runs the listener even on hidden views, so without this check a missing screen state
        // would pass unnoticed.
        assertEquals("shown: " + f.getResources().getResourceEntryName(id), View.VISIBLE, v.getVisibility());
        v.performClick();
        // settle() after the click lets the dialogs, fragments or requests it started exist before
        // the caller looks for them.
        settle();
    }

    /** The view with that id in the newest dialog showing it. */
    private static View dialog(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog back to the oldest and skips dismissed ones. This
        // matters because ids such as tv_ok appear in several dialogs, and an older one may still
        // be in the list.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i).findViewById(id);
        // Reports the missing id by its resource entry name, so a failure says which view was
        // expected.
        throw new AssertionError("no dialog shows " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
    }

    /** Delivers the newest push the server sent the user with that mode, as FCM would. */
    private static void push(String email, int mode) {
        JsonObject p = null;
        // The loop keeps overwriting p, so the last matching entry in server.pushes() wins. The to
        // field is compared with id(email), not with the email itself.
        for (JsonObject x : server.pushes())
            if (x.get("to").getAsString().equals(id(email)) && x.get("mode").getAsInt() == mode) p = x;
        assertNotNull("push " + mode, p);
        // The whole push JSON becomes the string value of a "result" data key. It is handed to a
        // freshly set up MyFirebaseMessagingService, which is how a received FCM message reaches
        // the app.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(Map.of("result", p.toString())));
    }

    /** Signs in, grants location with a fix at Taipei Main Station and starts the app on the home tab. */
    private BNActivity home(String email) {
        // Order matters: the sign-in and the location are set before startApp(), and located()
        // then applies the same location to the launched BNActivity.
        signIn(email);
        locateAt(MAIN_STATION.latitude, MAIN_STATION.longitude);
        return located(startApp());
    }

    /** The context with a fix at Taipei Main Station. */
    private static <C extends Context> C located(C context) {
        // Delegates to the three-argument located() with MAIN_STATION's coordinates and returns
        // the same context, so calls can be chained.
        return located(context, MAIN_STATION.latitude, MAIN_STATION.longitude);
    }

    /** Launches the activity the given one has started, with its intent and a fix at Taipei Main Station. */
    @Override
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        // Every screen reached through follow() gets the location, including the map screens
        // opened by map() and the screens in the tests, with no separate call.
        return located(super.follow(from, type));
    }

    /** The address picker the tap on field opened: moves its map to the point, confirms, and hands the result back. */
    private void pick(Activity host, View field, LatLng at, String address) {
        // The click has to start the picker for a result. The recorded request's intent is then
        // reused twice: to launch the picker and to route its result back to the host.
        field.performClick();
        Intent next = shadowOf(host).getNextStartedActivityForResult().intent;
        GetAddressMapActivity picker = launch(GetAddressMapActivity.class, next);
        GoogleMap map = ((MapFragment) picker.getFragmentManager().findFragmentById(R.id.map)).getMapForTest();
        // Drags the camera to the point at zoom 17, as a user pan would, so the picker looks up
        // the address there.
        map.dragCameraForTest(CameraUpdateFactory.newLatLngZoom(at, 17));
        View set = picker.findViewById(R.id.img_set);
        TextView text = picker.findViewById(R.id.act_address);
        // The expected address is matched as a substring. For example "Beiping W Rd" matches a
        // longer formatted address, and the confirm image must also be visible before it is
        // tapped.
        waitFor(address, () -> set.getVisibility() == View.VISIBLE && text.getText().toString().contains(address));
        set.performClick();
        // The picker must finish with result code 300. receiveResult then delivers that code and
        // the picker's result intent to the host against the original request, which fills the
        // host's field.
        assertEquals(300, shadowOf(picker).getResultCode());
        shadowOf(host).receiveResult(next, 300, shadowOf(picker).getResultIntent());
    }

    /** B1: home "call a taxi" opens the posting screen; start/end on the map, fare estimate, post, order detail. */
    @Test
    public void callTaxiNowPostsAnOrder() {
        BNActivity home = home(ALICE);
        NewMainFragment main = find(home, NewMainFragment.class);
        // The tap only records a started activity. follow() then launches OrderPostActivity from
        // that recorded intent.
        main.getView().findViewById(R.id.img_callTaxi).performClick();
        OrderPostActivity post = follow(home, OrderPostActivity.class);
        OrderPostFragment form = find(post, OrderPostFragment.class);
        View v = form.getView();
        pick(post, v.findViewById(R.id.tv_startAddress), MAIN_STATION, "Beiping W Rd");
        pick(post, v.findViewById(R.id.tv_endAddress), TAIPEI_101, "No. 7, Section 5, Xinyi Rd");
        TextView price = v.findViewById(R.id.tv_price);
        // The fare text is expected to hold a range with " ~ " once both addresses are set. The
        // post is only tapped after that.
        waitFor("fare estimate", () -> price.getText().toString().contains(" ~ "));
        // The order count before the post gives the index where the new record is read on the next
        // lines, so server.orders() must add new orders at the end.
        int before = server.orders().size();
        v.findViewById(R.id.tv_confirm).performClick();
        // the post hands the new order to the home shell (Choice 1), which opens its detail
        waitFor("order posted", () -> server.orders().size() == before + 1
                && shadowOf(post).peekNextStartedActivity().getComponent().getClassName().equals(BNActivity.class.getName()));
        JsonObject o = server.orders().get(before);
        assertEquals(id(ALICE), o.get("host").getAsString());
        Intent toHome = shadowOf(post).getNextStartedActivity();
        assertEquals(1, toHome.getIntExtra("Choice", 0));
        // home is already running, so the returned intent is delivered through onNewIntent.
        // follow() then launches the BNContentActivity that home started in response.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, toHome);
        BNContentActivity detail = follow(home, BNContentActivity.class);
        OrderDetailFragment shown = find(detail, OrderDetailFragment.class);
        // The detail shows the full formatted address, which is longer than the substring waited
        // for in pick().
        waitFor("detail", () -> texts(shown.getView()).contains("No. 7, Section 5, Xinyi Rd, Xinyi District, Taipei City, Taiwan 110"));
        assertEquals(o.get("orderID").getAsString(), shown.getArguments().getString("orderID"));
    }

    /** B3: the host edits an order that nobody has joined; seats and remark reach the server. */
    @Test
    public void hostEditsOrder() {
        home(ALICE);
        String order = postOrder(ALICE, true);
        OrderDetailFragment d = openOrder(order);
        click(d, R.id.btn_edit);
        // The form is looked up in the detail's own activity, so editing swaps fragments there
        // rather than starting another activity.
        OrderPostFragment form = find(d.requireActivity(), OrderPostFragment.class);
        waitFor("form filled", () -> ((TextView) form.getView().findViewById(R.id.tv_startAddress)).length() > 0);
        // The order was posted with requireSeat 1, so one tap on seatAdd gives the 2 seats
        // asserted below, together with 0 baggage.
        click(form, R.id.img_seatAdd);
        ((TextView) form.getView().findViewById(R.id.ed_moreRemark)).setText("Two of us");
        click(form, R.id.tv_confirm);
        // d.isResumed() turning true shows the form has closed back to the detail, and the remark
        // text shows the detail was reloaded.
        waitFor("edited order shown", () -> d.isResumed() && texts(d.getView()).contains("Two of us"));
        assertShows(d.getView(), str(R.string.num_seat_baggage, 2, 0));
    }

    /** B4: another user opens a shared order (as a notification does); route, host and remarks show, the view is counted. */
    @Test
    public void viewOrderDetail() {
        home(BOB);
        OrderDetailFragment d = openOrder(seeded());
        View v = d.getView();
        assertShows(v, "Taoyuan Airport Terminal 1");
        assertShows(v, "Alice");
        assertShows(v, "Flight at noon");
        assertShows(v, "不接受抽煙");
        // Opening the order once as BOB is expected to set the view count to 1.
        assertShows(v, str(R.string.unit_view_count, 1));
        assertEquals(View.VISIBLE, v.findViewById(R.id.btn_carpool).getVisibility());
    }

    /** B5: the host calls the nearest taxi; that driver accepts a few seconds later and shows on the order. */
    @Test
    public void dispatchToNearestDriver() {
        home(ALICE);
        String order = postOrder(ALICE, false);
        OrderDetailFragment d = openOrder(order);
        click(d, R.id.btn_call);
        dialog(R.id.tv_nearbyDriver).performClick();
        // Both conditions are needed: the call must reach the server as state 2 and must also open
        // OrderCallDriverListFragment.
        waitFor("asking the nearest driver", () -> state(order) == 2 && find(d.requireActivity(), OrderCallDriverListFragment.class).isResumed());
        // Same 3000 ms step that taken() uses for the driver to accept.
        server.advanceClock(3000);
        d.requireActivity().onBackPressed();
        waitFor("back on the order", d::isResumed);
        // Rechecked after leaving the list, to show that going back did not cancel the call.
        assertEquals(2, state(order));
        // The driver's name is awaited only after the newest push with mode 2307 for ALICE is
        // delivered. The expected name is read from the server's user record for the order's
        // driver.
        push(ALICE, 2307);
        TextView driver = d.getView().findViewById(R.id.driver_name);
        waitFor("driver shown", () -> driver.isShown() && driver.getText().toString().equals(server.user(order(order).get("driver").getAsString()).get("name").getAsString()));
    }

    /** B6: with custom remarks the host compares quotes; drivers answer one by one, he picks one. */
    @Test
    public void chooseAmongDriverQuotes() {
        home(ALICE);
        // Remark 101 makes the call go through the quote list (tv_customize) below.
        String order = postOrder(ALICE, false, 101);
        OrderDetailFragment d = openOrder(order);
        click(d, R.id.btn_call);
        dialog(R.id.tv_customize).performClick();
        OrderCallDriverListFragment list = find(d.requireActivity(), OrderCallDriverListFragment.class);
        // the countdown, which refreshes the quotes every five seconds, runs once the first reply is in
        TextView countdown = list.getView().findViewById(R.id.btn_call_txt);
        // This call leaves the order in state 1, unlike the nearest-driver call. The pattern
        // matches text such as "Cancel (178 s)".
        waitFor("calling", () -> state(order) == 1 && countdown.getText().toString().matches("Cancel \\(\\d+ s\\)"));
        // 6000 ms is more than the five-second refresh period named above, so at least one refresh
        // falls due on the server clock.
        server.advanceClock(6000);
        ListView rows = list.getView().findViewById(R.id.list);
        // a refresh sent before the clock moved may answer last with no quotes, so the countdown runs on until they show
        waitFor("two quotes", () -> {
            // Each poll idles the main looper for one more second so the countdown's timers fire
            // and request fresh quotes. A count of 3 or more means two quote rows besides position
            // 0, which assertDistances also skips.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return rows.getAdapter().getCount() >= 3;
        });
        assertDistances(rows);
        // Position 1 is the first quote row. Its profile's choose button assigns that driver.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        DriverProfileFragment profile = find(d.requireActivity(), DriverProfileFragment.class);
        TextView choose = profile.getView().findViewById(R.id.choose_txt);
        waitFor("profile", () -> ((TextView) profile.getView().findViewById(R.id.tv_name)).length() > 0);
        choose.performClick();
        // The assignment is read from the server, where driver becomes a non-empty ID.
        waitFor("driver assigned", () -> !order(order).get("driver").getAsString().isEmpty());
        waitFor("back on the order", d::isResumed);
    }

    /** B7: a co-rider leaves; the host cancels the call, then deletes the order. */
    @Test
    public void leaveCancelAndDeleteOrder() {
        home(BOB);
        // BOB's screen is open while ALICE posts through the API. BOB then joins and ALICE
        // approves him, the same pair of calls editRefusedOnceCoRiderJoined uses.
        String order = postOrder(ALICE, true, 101);
        api(BOB, "Passenger/Order/User/Join", q("orderID", order, "seatNum", 1));
        api(ALICE, "Passenger/Order/User/Verify", q("orderID", order, "verifyID", id(BOB), "response", true));
        OrderDetailFragment asBob = openOrder(order);
        click(asBob, R.id.btn_dropout);
        dialog(R.id.tv_ok).performClick();
        // and his screen has its refreshed detail, which would otherwise reach the next screen late
        waitFor("bob left", () -> order(order).get("riders").getAsJsonArray().size() == 1 && !asBob.getView().findViewById(R.id.btn_dropout).isShown());

        // Switches the signed-in user before opening the order again, so the second detail is seen
        // by its host.
        signIn(ALICE);
        // Submitted with type 1 through the API, which puts the order into the state where the
        // cancel button shows.
        api(ALICE, "passenger/order/submit", q("orderID", order, "type", 1));
        OrderDetailFragment asAlice = openOrder(order);
        waitFor("calling", () -> asAlice.getView().findViewById(R.id.btn_cancel).isShown());
        click(asAlice, R.id.btn_cancel);
        dialog(R.id.tv_ok).performClick();
        // Cancelling returns the order to state 0, and only then does the delete button show.
        waitFor("call cancelled", () -> state(order) == 0);
        waitFor("posted again", () -> asAlice.getView().findViewById(R.id.btn_delete).isShown());
        click(asAlice, R.id.btn_delete);
        dialog(R.id.tv_ok).performClick();
        // Deletion is checked both ways: closed is true on the server, and the host's activity is
        // finishing.
        waitFor("deleted", () -> order(order).get("closed").getAsBoolean() && asAlice.requireActivity().isFinishing());
    }

    /** B9: Bob joins a shared order with his own pick-up point from the map; it waits for the host. */
    @Test
    public void joinSharedOrder() {
        home(BOB);
        String order = postOrder(ALICE, true);
        OrderDetailFragment d = openOrder(order);
        click(d, R.id.btn_carpool);
        // The pick-up field sits in the dialog the carpool button opened. pick() clicks it there,
        // and the picker's result goes back to the detail's activity.
        pick(d.requireActivity(), dialog(R.id.postViewStartAddr), TAIPEI_101, "No. 7, Section 5, Xinyi Rd");
        waitFor("pick-up set", () -> ((TextView) dialog(R.id.postViewStartAddr)).getText().toString().contains("Xinyi Rd"));
        dialog(R.id.btn_ok).performClick();
        waitFor("asked to join", () -> d.getView().findViewById(R.id.btn_carpool_in_check).isShown());
        // riders still has one entry, as before the request. The request alone does not add BOB;
        // he is added when the host approves him, as in hostApprovesPassenger.
        assertEquals(1, order(order).get("riders").getAsJsonArray().size());
    }

    /** B10: the host accepts a passenger who asked to join. */
    @Test
    public void hostApprovesPassenger() {
        home(ALICE);
        String order = postOrder(ALICE, true);
        api(BOB, "Passenger/Order/User/Join", q("orderID", order, "seatNum", 1));
        OrderDetailFragment d = openOrder(order);
        ListView rows = d.getView().findViewById(R.id.list);
        // Two rows once BOB's pending request is listed with the order's own rider.
        waitFor("two passengers", () -> rows.getAdapter().getCount() == 2);
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        ((RadioButton) dialog(R.id.radio1)).setChecked(true);
        dialog(R.id.btn_ok).performClick();
        waitFor("bob accepted", () -> order(order).get("riders").getAsJsonArray().size() == 2);
    }

    /** B2: a carpool post from an area's list reuses a past route, its tag and remarks, with one remark changed. */
    @Test
    public void postCarpoolFromHistory() {
        home(ALICE);
        BNContentActivity a = openContent(BNFragmentEnum.AreaFragment, null);
        // Area 2 is the region asserted on the posted order at the end.
        find(a, AreaFragment.class).getView().findViewById(R.id.area2_layout).performClick();
        OrderModeFragment mode = find(a, OrderModeFragment.class);
        mode.getView().findViewById(R.id.ib_post).performClick();
        OrderPostFragment form = find(a, OrderPostFragment.class);
        Spinner tags = form.getView().findViewById(R.id.sp_label);
        // The form's tag spinner is expected to offer three tags for this area.
        waitFor("area tags", () -> tags.getAdapter() != null && tags.getAdapter().getCount() == 3);
        waitFor("history", () -> {
            // Retries the click until the newest dialog holds the history list, because early taps
            // can come before the history is ready. Each retry still checks that the history
            // button is visible.
            click(form, R.id.fl_history);
            return ShadowDialog.getLatestDialog().findViewById(R.id.listView) != null;
        });
        ListView history = (ListView) dialog(R.id.listView);
        // The row is built straight from the adapter, and its checkLayout is clicked to tick the
        // first past route without the ListView having laid it out.
        history.getAdapter().getView(0, null, history).findViewById(R.id.checkLayout).performClick();
        dialog(R.id.btn_ok).performClick();
        // The past route's remark "Flight at noon" is copied into the form.
        assertShows(form.getView(), "Flight at noon");
        click(form, R.id.img_payment);
        ListView remarks = (ListView) dialog(R.id.listview);
        // Picks the second item of the remark list. Together with the route's remark this gives
        // [201,302] on the posted order.
        remarks.performItemClick(null, 1, 0);
        dialog(R.id.back).performClick();
        click(form, R.id.fl_changeAddress);
        TextView price = form.getView().findViewById(R.id.tv_price);
        waitFor("fare estimate", () -> price.getText().toString().contains(" ~ "));
        int before = server.orders().size();
        click(form, R.id.tv_confirm);
        waitFor("posted", () -> server.orders().size() == before + 1 && mode.isResumed());
        // Read through the detail API rather than the raw record, so the fields are checked as
        // clients receive them.
        JsonObject posted = api(ALICE, "Passenger/Order/Detail", q("orderID", server.orders().get(before).get("orderID").getAsString()))
                .getAsJsonObject("results");
        assertEquals(2, posted.get("region").getAsInt());
        assertEquals("桃園機場", posted.get("regionTag").getAsString());
        // Compared as JSON text, so both the values and their order must match.
        assertEquals("[201,302]", posted.get("customizedRemark").toString());
        JsonObject route = posted.getAsJsonObject("route");
        assertEquals("桃園國際機場第一航廈", route.getAsJsonObject("start").get("address").getAsString());
        assertEquals("Taoyuan Airport Terminal 1", route.getAsJsonObject("start").get("address_En").getAsString());
        assertEquals("臺北車站", route.getAsJsonObject("end").get("address").getAsString());
        assertTrue(posted.get("isShare").getAsBoolean());
    }

    /** B8: a ride the driver closed (nobody boarded) is called again; its route is kept as a favourite. */
    @Test
    public void callAgainAndFavouriteRoute() {
        home(ALICE);
        String order = postOrder(ALICE, false);
        // Dispatch and a 3000 ms step as in taken(). Then a further 1500000 ms (25 minutes) passes
        // with no boarding call, which leaves the order in state 5.
        api(ALICE, "passenger/order/submit/nearest", q("orderID", order));
        server.advanceClock(3000);
        assertEquals(2, state(order));
        server.advanceClock(1500000);
        assertEquals(5, state(order));
        OrderDetailFragment d = openOrder(order);
        click(d, R.id.favorite);
        // Polls the favourite list through the API until the order ID appears in its JSON text.
        waitFor("favourite", () -> api(ALICE, "taxi/order/favorite/list", q()).getAsJsonArray("results").toString().contains(order));
        int before = server.orders().size();
        // The activity is kept before the tap so the new detail can be looked up in it afterwards.
        BNContentActivity a = (BNContentActivity) d.requireActivity();
        click(d, R.id.fl_callAgain);
        waitFor("called again", () -> server.orders().size() == before + 1);
        JsonObject again = server.orders().get(before);
        assertEquals(id(ALICE), again.get("host").getAsString());
        // The new order's goTime is expected 1200000 ms (20 minutes) from now, within a tolerance
        // of 60000 ms (one minute).
        assertEquals(System.currentTimeMillis() + 1200000, again.get("goTime").getAsLong(), 60000);
        OrderDetailFragment next = find(a, OrderDetailFragment.class);
        // Waits until the detail fragment in the activity has the new order's ID as its argument.
        waitFor("new order shown", () -> again.get("orderID").getAsString().equals(next.getArguments().getString("orderID")));
    }

    /** B11: the host invites a friend into his shared order; the friend gets a push. */
    @Test
    public void inviteFriendIntoOrder() {
        home(ALICE);
        String order = postOrder(ALICE, true);
        OrderDetailFragment d = openOrder(order);
        click(d, R.id.btn_invite);
        InviteOneFriendFragment invite = find(d.requireActivity(), InviteOneFriendFragment.class);
        ListView friends = invite.getView().findViewById(R.id.list);
        waitFor("friends", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
        // The row is built from the adapter. Its button text must still read as the invite label
        // before it is tapped.
        TextView button = friends.getAdapter().getView(0, null, friends).findViewById(R.id.btn_invite);
        assertEquals(str(R.string.invite), button.getText().toString());
        button.performClick();
        // The invite shows up on the server as a mode 2304 push addressed to BOB's id.
        waitFor("bob invited", () -> server.pushes().stream().anyMatch(p -> p.get("mode").getAsInt() == 2304 && p.get("to").getAsString().equals(id(BOB))));
    }

    /** B12: carpools by area from the home screen: the airport area lists its rides (newest first), sorted by departure. */
    @Test
    public void browseCarpoolsByArea() {
        BNActivity home = home(BOB);
        // A region 2 shared order two days ahead (2 × 86400000 ms), posted by ALICE while BOB
        // browses.
        api(ALICE, "passenger/order/post", q("startAddress", q("address", "松山機場", "latlng", new double[]{25.0634, 121.5522}),
                "endAddress", q("address", "台北101", "latlng", new double[]{25.0339639, 121.5644722}), "region", 2, "regionTag", "松山機場",
                "goTime", System.currentTimeMillis() + 2 * 86400000L, "isShare", true, "carpoolSeat", 1));
        find(home, NewMainFragment.class).getView().findViewById(R.id.img_carpool).performClick();
        BNContentActivity a = follow(home, BNContentActivity.class);
        AreaFragment areas = find(a, AreaFragment.class);
        // The area screen flags area 2 as having rides before it is opened.
        waitFor("airport rides flagged", () -> areas.getView().findViewById(R.id.img_notify2).getVisibility() == View.VISIBLE);
        areas.getView().findViewById(R.id.area2_layout).performClick();
        OrderModeFragment mode = find(a, OrderModeFragment.class);
        ListView rows = mode.getView().findViewById(android.R.id.list);
        // A count of 3 means two rides besides position 0. Position 1 then holds the order just
        // posted, because the list is newest first.
        waitFor("two airport rides", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        assertShows(rows.getAdapter().getView(1, null, rows), "松山機場");
        // The sort menu is used only after DataManager holds a location.
        waitFor("location published", () -> DataManager.getInstance().getLocation() != null);
        a.getSupportActionBar().getCustomView().findViewById(R.id.img_next3).performClick();
        ((ListView) dialog(R.id.filter_list)).performItemClick(null, 0, 0);
        // After either choice, position 1 shows a 臺北車站 row, which opens as the seeded order below.
        assertShows(rows.getAdapter().getView(1, null, rows), "臺北車站");
        a.getSupportActionBar().getCustomView().findViewById(R.id.img_next3).performClick();
        ((ListView) dialog(R.id.filter_list)).performItemClick(null, 1, 0);
        assertShows(rows.getAdapter().getView(1, null, rows), "臺北車站");
        rows.performItemClick(null, 1, 0);
        OrderDetailFragment d = find(a, OrderDetailFragment.class);
        waitFor("detail", () -> d.getArguments().getString("orderID").equals(seeded()) && texts(d.getView()).contains("Flight at noon"));
    }

    /** B13: rides drivers offer, from the home screen; one opens with its driver and route. */
    @Test
    public void browseDriverOfferedRides() {
        BNActivity home = home(BOB);
        // A region 101 shared order a day ahead (86400000 ms). It becomes position 1 of the
        // offered rides list.
        api(ALICE, "passenger/order/post", q("startAddress", q("address", "松山機場", "latlng", new double[]{25.0634, 121.5522}),
                "endAddress", q("address", "臺中車站", "latlng", new double[]{24.1372, 120.6868}), "region", 101,
                "goTime", System.currentTimeMillis() + 86400000L, "isShare", true, "carpoolSeat", 1));
        find(home, NewMainFragment.class).getView().findViewById(R.id.img_hitchhike).performClick();
        BNContentActivity a = follow(home, BNContentActivity.class);
        OrderHitchhikeFragment list = find(a, OrderHitchhikeFragment.class);
        ListView rows = list.getView().findViewById(android.R.id.list);
        // Three rows: the posted order, at least one other ride, and position 0.
        waitFor("offered rides", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        assertShows(rows.getAdapter().getView(1, null, rows), "松山機場");
        waitFor("location published", () -> DataManager.getInstance().getLocation() != null);
        a.getSupportActionBar().getCustomView().findViewById(R.id.img_next3).performClick();
        ((ListView) dialog(R.id.filter_list)).performItemClick(null, 0, 0);
        // After the first sort choice, position 1 shows a different ride's driver, and opening it
        // shows that driver and the Taichung route.
        assertShows(rows.getAdapter().getView(1, null, rows), "李建國");
        rows.performItemClick(null, 1, 0);
        OrderHitchhikeDetailFragment d = find(a, OrderHitchhikeDetailFragment.class);
        waitFor("detail", () -> texts(d.getView()).contains("臺中車站"));
        assertShows(d.getView(), "Driving home to Taichung");
        assertShows(d.getView(), "李建國");
    }

    /** B14: Bob asks to ride along with a driver's offer, naming his price; the request waits for review. */
    @Test
    public void joinDriverOfferedRide() {
        home(BOB);
        // The server's second order is used as the driver's offer, and it is opened with region
        // 101.
        String ride = server.orders().get(1).get("orderID").getAsString();
        Bundle b = new Bundle();
        b.putString("orderID", ride);
        b.putInt("region", 101);
        BNContentActivity a = openContent(BNFragmentEnum.OrderHitchhikeDetailFragment, b);
        OrderHitchhikeDetailFragment d = find(a, OrderHitchhikeDetailFragment.class);
        waitFor("join offered", () -> d.getView().findViewById(R.id.btn_carpool).isShown());
        click(d, R.id.btn_carpool);
        PassengerJoinHitchhikeFragment join = find(a, PassengerJoinHitchhikeFragment.class);
        ((TextView) join.getView().findViewById(R.id.price_et)).setText("350");
        click(join, R.id.tv_confirm);
        waitFor("waiting for review", () -> d.isResumed() && d.getView().findViewById(R.id.btn_carpool_in_check).isShown());
        // Read as DRIVER2. BOB's id must appear in the JSON text of the passenger field.
        JsonObject detail = api(DRIVER2, "Passenger/Order/Detail", q("orderID", ride)).getAsJsonObject("results");
        assertTrue(detail.get("passenger").toString().contains(id(BOB)));
    }

    /** B15: my orders from home: the ride in progress, and the finished one, which opens its detail. */
    @Test
    public void myOrdersInProgressAndFinished() {
        BNActivity home = home(ALICE);
        String done = postOrder(ALICE, false);
        // The ride is completed through the API before the list screen opens.
        ride(ALICE, done);
        find(home, NewMainFragment.class).getView().findViewById(R.id.img_history).performClick();
        BNContentActivity a = follow(home, BNContentActivity.class);
        CallingCarFragment calling = find(a, CallingCarFragment.class);
        ListView rows = calling.getView().findViewById(R.id.listView);
        waitFor("order in progress", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        CalledCarFragment called = find(a, CalledCarFragment.class);
        ListView doneRows = called.getView().findViewById(R.id.listView);
        waitFor("finished ride", () -> doneRows.getAdapter() != null && doneRows.getAdapter().getCount() == 1);
        doneRows.performItemClick(null, 0, 0);
        OrderDetailFragment d = find(a, OrderDetailFragment.class);
        // has_grade is shown on the detail of a finished ride.
        waitFor("finished ride shown", () -> d.getView().findViewById(R.id.has_grade).isShown());
        assertEquals(done, d.getArguments().getString("orderID"));
    }

    /** B21: after the ride the passenger rates the driver; the rating given shows. */
    @Test
    public void rateDriverAfterRide() {
        home(ALICE);
        String order = postOrder(ALICE, false);
        ride(ALICE, order);
        OrderDetailFragment d = openOrder(order);
        click(d, R.id.btn_grade);
        GiveDriverGradeFragment grade = find(d.requireActivity(), GiveDriverGradeFragment.class);
        ((RatingBar) grade.getView().findViewById(R.id.rb_onTime)).setRating(4);
        ((RatingBar) grade.getView().findViewById(R.id.rb_service)).setRating(5);
        ((RatingBar) grade.getView().findViewById(R.id.rb_car)).setRating(3);
        ((TextView) grade.getView().findViewById(R.id.ed_driverMessage)).setText("Smooth ride");
        click(grade, R.id.btn_submit);
        RatingIGaveFragment given = find(d.requireActivity(), RatingIGaveFragment.class);
        waitFor("rating shown", () -> texts(given.getView()).contains("Smooth ride"));
        assertShows(given.getView().findViewById(R.id.give_graded), "4");
        JsonObject detail = api(ALICE, "Passenger/Order/Detail", q("orderID", order)).getAsJsonObject("results");
        // The server marks the order as graded.
        assertTrue(detail.get("isGrade").getAsBoolean());
    }

    /** B22: frequent rides from home need a verified phone; then the saved ride chats list opens. */
    @Test
    public void frequentRidesBehindPhoneGate() {
        // The ride is completed through the API before any screen is started. It becomes the one
        // saved ride listed at the end.
        String order = postOrder(ALICE, false);
        ride(ALICE, order);
        BNActivity home = home(ALICE);
        // Changed after the app has started, so the flag is read when the button is tapped.
        sp().setPhoneVerify(false);
        View friend = find(home, NewMainFragment.class).getView().findViewById(R.id.img_friend);
        friend.performClick();
        assertEquals(str(R.string.go_to_settings), ((TextView) dialog(R.id.tv_ok)).getText().toString());
        // The gate only shows a dialog; no activity has started yet.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        dialog(R.id.tv_ok).performClick();
        // Confirming starts a content activity whose "Bundle" extra names PhoneCheckFragment.
        // getNextStartedActivity consumes that intent, so follow() below sees the next one.
        assertEquals(BNFragmentEnum.PhoneCheckFragment, shadowOf(home).getNextStartedActivity().getBundleExtra("Bundle").getSerializable("FragmentType"));
        sp().setPhoneVerify(true);
        friend.performClick();
        BNContentActivity a = follow(home, BNContentActivity.class);
        ListView rides = find(a, CallCarSaveFragment.class).getView().findViewById(R.id.listView);
        waitFor("saved ride", () -> rides.getAdapter() != null && rides.getAdapter().getCount() == 1);
    }

    /** B16: the assigned taxi on the map (only from 30 min before departure), with the ride chat's unread count; the passenger boards when it arrives. */
    @Test
    public void trackDriverAndBoard() {
        home(ALICE);
        String later = postOrder(ALICE, false);
        // This first order is two hours out and already has a driver. Its map button gets the
        // "open before start" message instead of a map.
        taken(ALICE, later);
        click(openOrder(later), R.id.btn_map);
        assertEquals(str(R.string.open_inquiry_before_start_msg), ((TextView) dialog(R.id.tv_message)).getText().toString());

        // 1200000 ms is 20 minutes ahead, inside the 30-minute window, so this order's map opens.
        String order = postOrder(ALICE, false, 1200000L);
        String driver = taken(ALICE, order);
        // The driver sends one message to the chat room whose ID is the order ID. That single
        // message is the unread count of 1 checked on the map.
        api(driver, "chatroom/message/send", q("roomID", order, "roomType", 3, "type", 1, "asset", new String[]{"On my way"}));
        OrderDetailFragment d = openOrder(order);
        // Turned off before the map opens, so the route animation ends at once.
        animatorsOff();
        click(d, R.id.btn_map);
        MapModeActivity map = map(d.requireActivity(), MapModeActivity.class);
        GoogleMap gm = mapOf(map);
        // The driver's marker is found by its snippet, which holds the driver ID.
        waitFor("driver on the map", () -> gm.getMarkersForTest().stream().anyMatch(m -> driver.equals(m.getSnippet())));
        waitFor("the ride chat's unread count", () -> "1".equals(((TextView) map.findViewById(R.id.tv_chatNumber)).getText().toString()));
        assertEquals(server.user(driver).get("name").getAsString(), ((TextView) map.findViewById(R.id.name)).getText().toString());
        map.onBackPressed();
        // 300000 ms (five minutes) pass while away from the map. The reopened map then offers
        // boarding.
        server.advanceClock(300000);
        click(d, R.id.btn_map);
        MapModeActivity again = map(d.requireActivity(), MapModeActivity.class);
        View board = again.findViewById(R.id.getinto_btn);
        waitFor("taxi arrived: board", () -> board.getVisibility() == View.VISIBLE);
        board.performClick();
        // After boarding, the focus text reads as the destination label.
        waitFor("riding", () -> ((TextView) again.findViewById(R.id.state_focus_txt)).getText().toString().equals(str(R.string.goal_position)));
        server.advanceClock(3600000);
        assertEquals(3, state(order));
    }

    /** B17: nearby taxis on the map from home; a taxi's info window opens its driver's profile. */
    @Test
    public void nearbyTaxisOnMap() {
        BNActivity home = home(BOB);
        find(home, NewMainFragment.class).getView().findViewById(R.id.img_nearbyDriver).performClick();
        MapModeActivity map = map(home, MapModeActivity.class);
        // Idles five seconds so the map's periodic work runs before the markers are counted.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        GoogleMap gm = mapOf(map);
        waitFor("taxis", () -> gm.getMarkersForTest().size() >= 3);
        TextView count = map.findViewById(R.id.tv_driver_count);
        // The count text is formatted with the number of markers, so it matches only while every
        // marker on the map is a taxi.
        assertEquals(str(R.string.unit_driver_near_you, gm.getMarkersForTest().size()), count.getText().toString());
        Marker taxi = gm.getMarkersForTest().get(0);
        gm.clickMarkerForTest(taxi);
        gm.clickInfoWindowForTest();
        DriverProfileFragment profile = find(map, DriverProfileFragment.class);
        TextView name = profile.getView().findViewById(R.id.tv_name);
        // The tapped marker's snippet is a driver ID, used to look up the name the profile must
        // show.
        waitFor("profile", () -> name.getText().toString().equals(server.user(taxi.getSnippet()).get("name").getAsString()));
    }

    /** B18: from the order, the host picks a driver from the list, adds him to favourites and calls him. */
    @Test
    public void designateDriverAndFavourite() {
        home(ALICE);
        String order = postOrder(ALICE, false);
        OrderDetailFragment d = openOrder(order);
        click(d, R.id.btn_call);
        // The favourite-driver choice opens the driver list around the pick-up.
        dialog(R.id.tv_favoriteDriver).performClick();
        OrderCallDriverListFragment list = find(d.requireActivity(), OrderCallDriverListFragment.class);
        ListView rows = list.getView().findViewById(R.id.list);
        waitFor("drivers around the pick-up", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 2);
        assertDistances(rows);
        // Position 1 is the first driver row. The profile's driverID argument identifies the
        // driver for the checks below.
        rows.performItemClick(null, 1, 0);
        DriverProfileFragment profile = find(d.requireActivity(), DriverProfileFragment.class);
        String driver = profile.getArguments().getString("driverID");
        waitFor("profile", () -> ((TextView) profile.getView().findViewById(R.id.tv_name)).length() > 0);
        // The favourites are read before and after the tap, so the test passes whether the driver
        // started as a favourite or not.
        boolean wasFavourite = api(ALICE, "user/favorite/driver/list", q("lat", 25.0478, "lng", 121.517)).toString().contains(driver);
        click(profile, R.id.ll_favorite);
        waitFor("favourite toggled", () -> api(ALICE, "user/favorite/driver/list", q("lat", 25.0478, "lng", 121.517)).toString().contains(driver) != wasFavourite);
        click(profile, R.id.choose_txt);
        waitFor("back on the order", d::isResumed);
        server.advanceClock(3000);
        // After choosing and a 3000 ms step, the order's driver is the one chosen.
        assertEquals(driver, order(order).get("driver").getAsString());
    }

    /** B19: the driver's profile from the ride: his car and reviews; a review opens in full, the phone button dials. */
    @Test
    public void driverProfileAndReviews() {
        home(ALICE);
        String order = postOrder(ALICE, false);
        ride(ALICE, order); // and she rates it below five stars: an anonymous review, shown with the default face
        // Graded through the API with car 4, so this becomes one of the five entries listed on the
        // profile.
        api(ALICE, "Passenger/Order/User/Grade", q("orderID", order, "driver", q("driverID", order(order).get("driver").getAsString(),
                "car", 4, "service", 5, "onTime", 5, "message", "Great music")));
        OrderDetailFragment d = openOrder(order);
        waitFor("driver shown", () -> d.getView().findViewById(R.id.driver_name).isShown());
        click(d, R.id.driver_name);
        DriverProfileFragment profile = find(d.requireActivity(), DriverProfileFragment.class);
        ListView reviews = profile.getView().findViewById(R.id.list);
        waitFor("reviews", () -> reviews.getAdapter().getCount() == 5);
        // Only rows laid out by the ListView are checked. The anonymous entry's logo must be a
        // BitmapDrawable whose top-left pixel is opaque 0xffc0c0c0.
        waitFor("the anonymous review's face: the bucket's plain grey picture", () -> java.util.stream.IntStream.range(0, reviews.getChildCount())
                .mapToObj(reviews::getChildAt).filter(r -> texts(r).contains(str(R.string.anonymous_person))).map(r -> ((android.widget.ImageView) r.findViewById(R.id.logo)).getDrawable())
                .anyMatch(f -> f instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) f).getBitmap().getPixel(0, 0) == 0xffc0c0c0));
        assertShows(profile.getView(), "TDB-3302");
        reviews.performItemClick(null, 0, 0);
        String first = ((TextView) dialog(R.id.tv_message)).getText().toString();
        // The first entry may be any of the five messages, so the text is checked against the
        // whole set.
        assertTrue(first, Arrays.asList("Very punctual", "Clean car", "Friendly and safe", "Knew a shortcut", "Great music").contains(first));
        click(profile, R.id.choose_txt);
        ((ListView) dialog(R.id.listview)).performItemClick(null, 2, 0);
        Intent dial = shadowOf(d.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + api(ALICE, "Passenger/Order/Detail", q("orderID", order)).getAsJsonObject("results")
                .getAsJsonObject("driver").get("phoneNumber").getAsString(), dial.getDataString());
    }

    /** B20: a favourite driver is blocked from his profile, shows in the blocked list and is unblocked from there. */
    @Test
    public void blockAndUnblockDriver() {
        BNActivity home = home(ALICE);
        find(home, NewMainFragment.class).getView().findViewById(R.id.img_favoriteDriver).performClick();
        BNContentActivity a = follow(home, BNContentActivity.class);
        ListView rows = find(a, OrderCallDriverListFragment.class).getView().findViewById(R.id.list);
        // Two rows: one favourite driver besides position 0.
        waitFor("favourite driver", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        assertDistances(rows);
        rows.performItemClick(null, 1, 0);
        DriverProfileFragment profile = find(a, DriverProfileFragment.class);
        waitFor("profile", () -> ((TextView) profile.getView().findViewById(R.id.tv_name)).length() > 0);
        // Item 0 of the profile's menu asks to block; tv_ok confirms it.
        menu(a, 0);
        dialog(R.id.tv_ok).performClick();
        waitFor("blocked", () -> api(ALICE, "taxi/block/list", q()).getAsJsonArray("results").size() == 1);
        a.onBackPressed();
        // Back on the driver list, the same item 0 opens the blocked list instead.
        menu(a, 0);
        BlockDriverListFragment blocked = find(a, BlockDriverListFragment.class);
        ListView list = blocked.getView().findViewById(R.id.listView);
        waitFor("blocked list", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        DriverProfileFragment again = find(a, DriverProfileFragment.class);
        // again != profile makes sure a new profile was opened. The favourite control is INVISIBLE
        // for a blocked driver.
        waitFor("blocked profile", () -> again != profile && again.getView().findViewById(R.id.ll_favorite).getVisibility() == View.INVISIBLE);
        menu(a, 0);
        dialog(R.id.tv_ok).performClick();
        waitFor("unblocked", () -> api(ALICE, "taxi/block/list", q()).getAsJsonArray("results").size() == 0);
    }

    /** Each driver row's distance reads as it should: metres under 1 km, else kilometres (the lists reach 10 km). */
    private static void assertDistances(ListView rows) {
        // Starts at 1, skipping position 0. For example "850 m" and "2.45 km" match, while "1234
        // m" does not.
        for (int i = 1; i < rows.getAdapter().getCount(); i++) {
            String d = ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.tv_distance)).getText().toString();
            assertTrue(d, d.matches("\\d{1,3} m|\\d(\\.\\d{1,2})? km"));
        }
    }

    /** Chooses an item of the action bar's menu list. */
    private static void menu(BNContentActivity a, int item) {
        // settle() first so the action bar's custom view belongs to the current screen, and again
        // after the choice so the screen it opens is in place.
        settle();
        a.getSupportActionBar().getCustomView().findViewById(R.id.img_next3).performClick();
        ((ListView) dialog(R.id.listview)).performItemClick(null, item, 0);
        settle();
    }

    private static String message() {
        // The message of the newest showing dialog. It throws AssertionError, through dialog(),
        // when none shows one.
        return ((TextView) dialog(R.id.tv_message)).getText().toString();
    }

    /** B5 rules: a call waits until every joiner is reviewed; an expired order offers deletion instead. */
    @Test
    public void dispatchNeedsReviewedJoinersAndTime() {
        home(ALICE);
        String order = postOrder(ALICE, true);
        // BOB's join is left pending, so the call meets an unapproved joiner.
        api(BOB, "Passenger/Order/User/Join", q("orderID", order, "seatNum", 1));
        click(openOrder(order), R.id.btn_call);
        assertEquals(str(R.string.still_unreview_passenger_msg), message());
        // The order stays in state 0, so no call was sent.
        assertEquals(0, state(order));

        // Departure 300000 ms (five minutes) in the past. Confirming the message deletes the
        // order.
        String expired = postOrder(ALICE, false, -300000L);
        click(openOrder(expired), R.id.btn_call);
        assertEquals(str(R.string.order_has_expired_delete_msg), message());
        dialog(R.id.tv_ok).performClick();
        waitFor("expired order deleted", () -> order(expired).get("closed").getAsBoolean());
    }

    /** B9 gates: joining needs a login, a verified phone, and a shared order. */
    @Test
    public void joinGates() {
        // Posted through the API before the app starts. startApp() runs with no signIn, so the
        // first detail is opened as a guest.
        String unshared = postOrder(ALICE, false);
        startApp();
        OrderDetailFragment asGuest = openOrder(seeded());
        click(asGuest, R.id.btn_carpool);
        // find() is itself the check that tapping carpool as a guest opens LoginFragment.
        find(asGuest.requireActivity(), LoginFragment.class);

        signIn(BOB);
        sp().setPhoneVerify(false);
        click(openOrder(seeded()), R.id.btn_carpool);
        assertEquals(str(R.string.go_to_settings), ((TextView) dialog(R.id.tv_ok)).getText().toString());

        sp().setPhoneVerify(true);
        click(openOrder(unshared), R.id.btn_carpool);
        assertEquals(str(R.string.room_not_share), message());
        // The refused join leaves the unshared order with its single rider.
        assertEquals(1, order(unshared).get("riders").getAsJsonArray().size());
    }

    /** B3 rule: once a co-rider is in, the route is locked and the server refuses the edit (status 5). */
    @Test
    public void editRefusedOnceCoRiderJoined() {
        home(ALICE);
        String order = postOrder(ALICE, true);
        api(BOB, "Passenger/Order/User/Join", q("orderID", order, "seatNum", 1));
        api(ALICE, "Passenger/Order/User/Verify", q("orderID", order, "verifyID", id(BOB), "response", true));
        OrderDetailFragment d = openOrder(order);
        click(d, R.id.btn_edit);
        OrderPostFragment form = find(d.requireActivity(), OrderPostFragment.class);
        waitFor("form filled", () -> ((TextView) form.getView().findViewById(R.id.tv_startAddress)).length() > 0);
        // With an approved co-rider, tapping the end address shows the locked-route message
        // instead of opening the picker.
        click(form, R.id.tv_endAddress);
        assertEquals(str(R.string.have_share_member_not_modify), message());
        dialog(R.id.tv_ok).performClick();
        // The seat change is still sent on confirm. The server refuses it, the app shows the same
        // message, and the form stays open.
        click(form, R.id.img_seatAdd);
        click(form, R.id.tv_confirm);
        waitFor("refused", () -> DialogManager.getInstance().isShow() && message().equals(str(R.string.have_share_member_not_modify)));
        assertTrue(form.isResumed());
    }

    /** B6 rule: the answer time counts seconds; when it runs out with no driver chosen, the app cancels the call. */
    @Test
    public void callCancelledWhenAnswerTimeRunsOut() {
        home(ALICE);
        String order = postOrder(ALICE, false, 101);
        // Submitted with type 1 to start the quote call in state 1. The detail then shows the
        // answer timer.
        api(ALICE, "passenger/order/submit", q("orderID", order, "type", 1));
        OrderDetailFragment d = openOrder(order);
        TextView timer = d.getView().findViewById(R.id.timer_txv);
        // The pattern matches 170 to 189 s, which means counting down from about 180 s.
        waitFor("counting down from 3 minutes", () -> timer.getText().toString().matches("1[78]\\d s"));
        // 90 seconds is short of the answer time, so the call is still in state 1.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertEquals(1, state(order));
        // 90 + 91 = 181 seconds, which runs past the 180 s timer, so the app cancels and the state
        // returns to 0.
        ShadowLooper.idleMainLooper(91, TimeUnit.SECONDS);
        waitFor("call cancelled", () -> state(order) == 0);
    }

    /** B12 rules: an area's list is cached; with the guest key refused (status 1) the cached rides stay, a new key is
     *  fetched and the next refresh works. */
    @Test
    public void areaListCachedAndGuestKeyRenewed() {
        startApp();
        // The first open, as a guest, loads and caches the list and stores a guest key.
        airportList();
        String key = sp().getGuestKey();
        server.expireGuestKeys();
        // After the keys expire, opening the list again gets a refusal. The app shows a toast,
        // keeps the two cached rows and fetches a new key.
        OrderModeFragment again = airportList();
        waitFor("new guest key", () -> !sp().getGuestKey().equals(key));
        assertEquals(str(R.string.query_fail_msg), ShadowToast.getTextOfLatestToast());
        ListView rows = again.getView().findViewById(android.R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        api(ALICE, "passenger/order/post", q("startAddress", q("address", "松山機場", "latlng", new double[]{25.0634, 121.5522}),
                "endAddress", q("address", "台北101", "latlng", new double[]{25.0339639, 121.5644722}), "region", 2, "regionTag", "松山機場",
                "goTime", System.currentTimeMillis() + 3600000L, "isShare", true, "carpoolSeat", 1));
        // onRefresh() is called directly. With the new key, the list shows the order just posted.
        again.onRefresh();
        waitFor("fresh list", () -> rows.getAdapter().getCount() == 3);
    }

    /** The airport area's carpools, opened from the area screen; waits for its list. */
    private OrderModeFragment airportList() {
        BNContentActivity a = openContent(BNFragmentEnum.AreaFragment, null);
        find(a, AreaFragment.class).getView().findViewById(R.id.area2_layout).performClick();
        OrderModeFragment mode = find(a, OrderModeFragment.class);
        ListView rows = mode.getView().findViewById(android.R.id.list);
        // More than one row means at least one ride besides position 0.
        waitFor("area rides", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1);
        return mode;
    }
}
