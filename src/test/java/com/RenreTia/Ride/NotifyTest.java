/*
 * Robolectric tests for notifications and related screens, run against a test server with seeded
 * users alice, bob and carol. Tests usually change server state through api calls as one user,
 * sign in as another, then drive BNActivity's tabs and check both the views and the server's
 * records. Pushes are built from the server's push log, or by hand, and passed straight to the
 * messaging service with a chosen sent time. Banners are tapped by passing their saved intent to
 * the running BNActivity. The bn field holds the shell activity for the current test and is set
 * either by startApp or by notifyList, which reuses a running instance.
 */
package com.RenreTia.Ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.CueSaveMapActivity;
import com.RenreTia.Ride.Activity.TripMapActivity;
import com.RenreTia.Ride.DataType.GetNotifycationInfo.Result_client;
import com.RenreTia.Ride.Fragment.DriverProfileFragment;
import com.RenreTia.Ride.Fragment.LeaderBoardFragment;
import com.RenreTia.Ride.Fragment.LeaderboardRuleFragment;
import com.RenreTia.Ride.Fragment.PhoneCheckFragment;
import com.RenreTia.Ride.Fragment.PushInformFragment;
import com.RenreTia.Ride.Receiver.WorkTime;
import com.RenreTia.Ride.Service.MyFirebaseMessagingService;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Notifications, pushes, badges, reminders, the leaderboard and the own profile hub (jobs F1-F8). */
public class NotifyTest extends RideTestBase {
    /**
     * Seeded account emails. id(...) turns one into the user id the server and pushes use.
     */
    private static final String ALICE = "alice@example.com", BOB = "bob@example.com", CAROL = "carol@example.com";
    /**
     * Current BNActivity. The helpers pushInform and notifyList read and write it, so it must be
     * set before they are used.
     */
    private BNActivity bn;

    /** F1: a notification row (tab 3) opens its target: bob's shared trip opens read-only on the trip map; the row is read. */
    @Test
    public void f1NotificationOpensTrip() {
        // Takes bob's first listed trip and, with mode 1, adds carol as a member. The server is
        // expected to create the notification carol opens below.
        String trip = api(BOB, "trip/list", "{\"limit\":5}").getAsJsonArray("results").get(0).getAsJsonObject().get("tripID").getAsString();
        api(BOB, "trip/member/edit", "{\"tripID\":\"" + trip + "\",\"mode\":1,\"targetIDs\":[\"" + id(CAROL) + "\"]}");
        signIn(CAROL);
        ListView list = notifyList();
        waitForRows(list, CAROL);
        // List position 1 is passed for row 0 of the wrapped adapter, because the ListView counts
        // its header row first, as rows() shows.
        list.performItemClick(rows(list).getView(0, null, list), 1, 0);
        waitFor("trip map", () -> shadowOf(bn).peekNextStartedActivity() != null);
        Intent map = shadowOf(bn).getNextStartedActivity();
        assertEquals(TripMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(trip, map.getStringExtra("tripID"));
        // The defaults are chosen to fail on absence. editAble defaults to true, so only an
        // explicit false passes, and category defaults to 0, so only the intended 4 passes.
        assertFalse(map.getBooleanExtra("editAble", true));
        assertEquals(4, map.getIntExtra("category", 0));
        assertTrue(server.notifications(id(CAROL)).get(0).get("isRead").getAsBoolean());
    }

    /** F5: on start the notify badge counts unread notifications; F2: "all read" clears it; home counts rides in progress. */
    @Test
    public void f5BadgesAndF2AllRead() {
        String alice = signIn(ALICE);
        bn = startApp();
        TextView badge = bn.findViewById(R.id.unReadMsgNumber);
        // The badge check needs both conditions: the layout is shown and the count reads "1", the
        // one unread notification seeded for alice.
        waitFor("badge", () -> bn.findViewById(R.id.notify_messege_layout).isShown() && "1".equals(badge.getText().toString()));
        ListView list = notifyList();
        waitForRows(list, ALICE);
        // The action bar's right button marks all as read. The badge layout hides, and every
        // server record must then carry isRead true.
        actionButton(bn, R.id.tv_right).performClick();
        waitFor("badge cleared", () -> !bn.findViewById(R.id.notify_messege_layout).isShown());
        assertTrue(server.notifications(alice).stream().allMatch(n -> n.get("isRead").getAsBoolean()));
        ((TabHost) bn.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        waitFor("rides in progress", () -> bn.findViewById(R.id.tv_notifyNumber) != null
                && "1".equals(((TextView) bn.findViewById(R.id.tv_notifyNumber)).getText().toString()));
    }

    /** F5: an account deleted on another device answers the badge count with status 5: the message is shown, then logout. */
    @Test
    public void f5DeletedAccountLogsOut() {
        signIn(ALICE);
        // The account is deleted through the API before the app starts, so the badge request at
        // startup gets the status that makes the app show the deletion message.
        api(ALICE, "user/account/delete", "{}");
        bn = startApp();
        waitFor("message", () -> dialogShows("This account has been deleted"));
        dialogView(R.id.tv_ok).performClick();
        waitFor("logged out", () -> !sp().getIsLogin());
    }

    /** K: a notification list refresh answered with status 2 (key expired) shows the message and logs out. */
    @Test
    public void notifyListWithExpiredKeyLogsOut() {
        signIn(ALICE);
        waitForRows(notifyList(), ALICE);
        server.expireSessions();
        // Sessions are expired only after the first load succeeded, and the refresh is called
        // directly, so the expired-key answer comes from this refresh and not from startup.
        pushInform().onRefresh();
        waitFor("expired message", () -> dialogShows(str(R.string.accesskey_expired_msg)));
        dialogView(R.id.tv_ok).performClick();
        waitFor("logged out", () -> !sp().getIsLogin());
    }

    /** F3: accepting carol's friend request inside her notification makes them friends; the buttons go; carol is told. */
    @Test
    public void f3AcceptRequestInNotification() {
        String alice = signIn(ALICE);
        ListView list = notifyList();
        waitForRows(list, ALICE);
        View row = rows(list).getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_invite).getVisibility());
        row.findViewById(R.id.tv_accept).performClick();
        // The row is rebuilt right after the click, before any server reply is awaited. The invite
        // buttons are expected to be gone at once, while the friendship and carol's 2202
        // notification are waited for afterwards.
        assertEquals(View.GONE, rows(list).getView(0, null, list).findViewById(R.id.ll_invite).getVisibility());
        waitFor("friends", () -> server.user(alice).getAsJsonArray("friends").toString().contains(id(CAROL)));
        assertTrue(server.notifications(id(CAROL)).stream().anyMatch(n -> n.get("mode").getAsInt() == 2202));
        waitFor("toast", () -> str(R.string.join_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** F3: an accept the server refuses (accepted meanwhile on another device) puts the buttons back. */
    @Test
    public void f3RefusedAcceptShowsButtonsAgain() {
        signIn(ALICE);
        ListView list = notifyList();
        waitForRows(list, ALICE);
        // Alice befriends carol through the API first, so the later in-list accept hits a request
        // that is already handled. The server refuses it and the row shows ll_invite again.
        api(ALICE, "social/user/befriend", "{\"targetID\":\"" + id(CAROL) + "\"}");
        rows(list).getView(0, null, list).findViewById(R.id.tv_accept).performClick();
        waitFor("join_fail", () -> str(R.string.join_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, rows(list).getView(0, null, list).findViewById(R.id.ll_invite).getVisibility());
    }

    /** F4: bob's chat message arrives as a push: the chat badge is refreshed, a banner is posted; tapping it opens the room. */
    @Test
    public void f4ChatPushOpensRoom() {
        signIn(ALICE);
        bn = startApp();
        String room = api(BOB, "social/list/friend", "{}").getAsJsonArray("result").get(0).getAsJsonObject().get("chatRoomID").getAsString();
        api(BOB, "chatroom/message/send", "{\"roomID\":\"" + room + "\",\"roomType\":1,\"type\":1,\"asset\":[\"Dinner?\"]}");
        // The newest push in the server's log is the one bob's message just produced, and it must
        // be addressed to alice.
        JsonObject push = server.pushes().get(server.pushes().size() - 1);
        assertEquals(id(ALICE), push.get("to").getAsString());
        deliver(push, System.currentTimeMillis());
        waitFor("chat badge", () -> "1".equals(((TextView) bn.findViewById(R.id.unReadChattingNumber)).getText().toString()));
        // The banner is posted with tag "1" plus the room id and notification id 0. The lookup
        // fails if either differs.
        Notification banner = shadowOf(notifications()).getNotification("1" + room, 0);
        assertEquals("Dinner?", shadowOf(banner).getContentText().toString());
        tap(banner);
        // The open intent is started for a result and carries its arguments in a "Bundle" extra.
        // The last read hash passed on must be the readMsgHash from the push.
        Intent open = shadowOf(bn).getNextStartedActivityForResult().intent;
        Bundle b = open.getBundleExtra("Bundle");
        assertEquals(BNFragmentEnum.ChatRoomFragment, b.getSerializable("FragmentType"));
        assertEquals(room, b.getString("cpRoomID"));
        assertEquals(push.get("readMsgHash").getAsString(), b.getString("lastReadHash"));
        assertEquals(2, ((TabHost) bn.findViewById(android.R.id.tabhost)).getCurrentTab());
    }

    /** F4: a "new driver" push older than an hour is dropped; a fresh one raises its banner. */
    @Test
    public void f4StaleDriverOfferDropped() {
        signIn(ALICE);
        bn = startApp();
        JsonObject offer = JsonParser.parseString("{\"mode\":2309,\"orderID\":\"" + aliceOrder() + "\",\"orderMode\":1,"
                + "\"title\":\"New driver\",\"body\":\"A driver answered\"}").getAsJsonObject();
        // The same payload is delivered twice, and only sentTime changes. Two hours back (2 ×
        // 3,600,000 ms) is past the one-hour limit, so no banner tagged "2309" appears, while the
        // fresh copy raises one.
        deliver(offer, System.currentTimeMillis() - 2 * 3600000L);
        assertNull(shadowOf(notifications()).getNotification("2309", 0));
        deliver(offer, System.currentTimeMillis());
        assertNotNull(shadowOf(notifications()).getNotification("2309", 0));
    }

    /** F6: the order screen sets a reminder 30 min before departure; when it fires, an undispatched order raises a banner. */
    @Test
    public void f6RideReminder() {
        signIn(ALICE);
        String order = aliceOrder();
        // The order's goTime is read from the server, so the expected trigger time needs no clock
        // of its own.
        long goTime = server.orders().stream().filter(o -> o.get("orderID").getAsString().equals(order))
                .findFirst().get().get("goTime").getAsLong();
        Bundle b = new Bundle();
        b.putString("orderID", order);
        BNContentActivity detail = openContent(BNFragmentEnum.OrderDetailFragment, b);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) detail.getSystemService(Context.ALARM_SERVICE));
        waitFor("reminder set", () -> alarms.peekNextScheduledAlarm() != null);
        Bundle later = new Bundle();
        // A second order departing one minute later (goTime + 60,000 ms) gets its own reminder.
        // The first alarm's PendingIntent must stay uncanceled, so the new reminder sits beside
        // the old one instead of replacing it.
        later.putString("orderID", api(ALICE, "passenger/order/post", "{'startAddress':{'address':'臺北車站','latlng':[25.0478,121.517]},"
                + "'endAddress':{'address':'台北101','latlng':[25.0339639,121.5644722]},'region':1,'regionTag':'不分區','requireSeat':1,'goTime':"
                + (goTime + 60000L) + "}").get("orderID").getAsString());
        ShadowAlarmManager laterAlarms = shadowOf((AlarmManager) openContent(BNFragmentEnum.OrderDetailFragment, later).getSystemService(Context.ALARM_SERVICE));
        waitFor("the later order's reminder", () -> laterAlarms.peekNextScheduledAlarm() != null);
        assertFalse(shadowOf(alarms.peekNextScheduledAlarm().operation).isCanceled());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // For example, with goTime = 1,000,000,000 the reminder fires at 1,000,000,000 − 30 ×
        // 60,000 = 998,200,000 ms.
        assertEquals(goTime - 30 * 60000L, alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WorkTime.class.getName(), fired.getComponent().getClassName());
        try {
            // Sending the alarm's PendingIntent plays the part of the alarm firing. A canceled
            // intent becomes a test failure instead of a checked exception.
            alarm.operation.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // The banner is tagged with the order id. Its text, its "Notice" channel and the tap's
        // OrderDetailFragment target are then checked on that one notification.
        waitFor("banner", () -> shadowOf(notifications()).getNotification(order, 0) != null);
        assertEquals("您的訂單尚未確定司機", shadowOf(shadowOf(notifications()).getNotification(order, 0)).getContentText().toString());
        assertEquals("Notice", shadowOf(notifications()).getNotification(order, 0).getChannelId());
        tap(shadowOf(notifications()).getNotification(order, 0));
        Bundle open = shadowOf(BNActivity.getActivity()).getNextStartedActivityForResult().intent.getBundleExtra("Bundle");
        assertEquals(BNFragmentEnum.OrderDetailFragment, open.getSerializable("FragmentType"));
        assertEquals(order, open.getString("orderID"));
    }

    /** F7: home › driver hero opens the leaderboard; a row's rank opens the rules; a row opens the driver (phone verified only). */
    @Test
    public void f7Leaderboard() {
        signIn(ALICE);
        bn = startApp();
        bn.findViewById(R.id.img_driverHero).performClick();
        BNContentActivity hero = launch(BNContentActivity.class, shadowOf(bn).getNextStartedActivity());
        assertTrue(shown(hero) instanceof LeaderBoardFragment);
        ListView list = hero.findViewById(android.R.id.list);
        // The seeded leaderboard holds six drivers. The wait also lets the list finish loading
        // before rows are clicked.
        waitFor("drivers", () -> rows(list).getCount() == 6);
        rows(list).getView(0, null, list).findViewById(R.id.rank_click).performClick();
        waitFor("rules", () -> shown(hero) instanceof LeaderboardRuleFragment);
        hero.getSupportFragmentManager().popBackStackImmediate();

        // With the phone marked unverified, a row tap raises a dialog whose OK leads to
        // PhoneCheckFragment instead of the profile. Each branch is popped off so the list is
        // showing again.
        sp().setPhoneVerify(false);
        list.performItemClick(rows(list).getView(0, null, list), 1, 0);
        dialogView(R.id.tv_ok).performClick();
        waitFor("phone check", () -> shown(hero) instanceof PhoneCheckFragment);
        hero.getSupportFragmentManager().popBackStackImmediate();

        // Only once the phone is verified does the same tap open DriverProfileFragment, with the
        // seeded driver1 id as its driverID argument.
        sp().setPhoneVerify(true);
        list.performItemClick(rows(list).getView(0, null, list), 1, 0);
        waitFor("driver profile", () -> shown(hero) instanceof DriverProfileFragment);
        assertEquals(server.seeds().get("driver1"), shown(hero).getArguments().getString("driverID"));
    }

    /** F8: tab 4 › my profile: own stats, a new status message, and the collection shortcut opening the saved-cue map. */
    @Test
    public void f8OwnProfileHub() {
        String alice = signIn(ALICE);
        // Fine location is granted before the app starts, so opening tabs does not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        bn = startApp();
        ((TabHost) bn.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        waitFor("my name", () -> "Alice Chen".equals(((TextView) bn.findViewById(R.id.userName)).getText().toString()));
        bn.findViewById(R.id.ll_personal).performClick();
        BNContentActivity me = launch(BNContentActivity.class, shadowOf(bn).getNextStartedActivity());
        TextView favourites = me.findViewById(R.id.tv_favoriteDriver);
        // Waiting for no requests in flight keeps a late stats response from overwriting the
        // status text changed below.
        waitFor("stats", () -> str(R.string.unit_favorite_driver, 1).equals(favourites.getText().toString()) && requestsInFlight() == 0);
        assertEquals(View.VISIBLE, me.findViewById(R.id.img_edit).getVisibility());

        me.findViewById(R.id.img_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.exp)).setText("Tea now");
        edit.findViewById(R.id.ok).performClick();
        waitFor("new status", () -> "Tea now".equals(((TextView) me.findViewById(R.id.tv_message)).getText().toString()));
        // The new status must reach the server, not only the TextView.
        assertEquals("Tea now", server.user(alice).get("statusMessage").getAsString());

        me.findViewById(R.id.tv_collection).performClick();
        CueSaveMapActivity map = follow(me, CueSaveMapActivity.class);
        assertEquals(str(R.string.list_favorites), ((TextView) actionButton(map, R.id.tv_title)).getText().toString());
    }

    // ---- helpers ----

    private static String aliceOrder() {
        // The first seeded order hosted by alice. get() throws if the seed has none.
        return server.orders().stream().filter(o -> o.get("host").getAsString().equals(id(ALICE)))
                .findFirst().get().get("orderID").getAsString();
    }

    /** The notification list of tab 3. */
    private ListView notifyList() {
        // Reuses the BNActivity already running, for example after signIn, and starts the app only
        // when none exists, so two shells never compete for the tab host.
        bn = BNActivity.getActivity() != null ? BNActivity.getActivity() : startApp();
        ((TabHost) bn.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // The fragment is looked up again on every check, since it may not exist until tab 3 is
        // first selected.
        waitFor("tab 3", () -> pushInform() != null && pushInform().isResumed());
        return pushInform().getView().findViewById(android.R.id.list);
    }

    private PushInformFragment pushInform() {
        // Returns null when tab 3 has not yet created its fragment, which the wait in notifyList
        // relies on.
        return (PushInformFragment) bn.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PushInformFragment).findFirst().orElse(null);
    }

    /** Waits until the list shows the user's notifications as the server holds them. */
    private static void waitForRows(ListView list, String email) {
        waitFor("notifications", () -> {
            List<String> shown = new ArrayList<>();
            // Collects the notifyIDs in display order from the adapter rows.
            for (int i = 0; i < rows(list).getCount(); i++) shown.add(((Result_client) rows(list).getItem(i)).notifyID);
            List<String> held = new ArrayList<>();
            // Each server record is inserted at index 0, so the list is expected to show the
            // server's records in reverse order. The lists are equal only when the count, the ids
            // and that order all match.
            for (JsonObject n : server.notifications(id(email))) held.add(0, n.get("notifyID").getAsString());
            return shown.equals(held);
        });
    }

    /** The rows of an XListView, without its header and footer. */
    private static ListAdapter rows(ListView list) {
        // The cast holds only for a list whose adapter is wrapped for header and footer views. A
        // plain adapter throws ClassCastException.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** A DialogManager message with the text is showing. */
    private static boolean dialogShows(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog must exist, be showing and contain tv_message with exactly this text. Any
        // missing piece yields false instead of an exception, so the method can be polled.
        return d != null && d.isShowing() && d.findViewById(R.id.tv_message) != null
                && message.equals(((TextView) d.findViewById(R.id.tv_message)).getText().toString());
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Hands a push to the app's messaging service as FCM does (its payload under "result"). */
    private static void deliver(JsonObject push, long sentTime) {
        // The current default uncaught-exception handler is kept and restored right after the
        // service is created, so any handler set during creation does not stay for the rest of the
        // run.
        Thread.UncaughtExceptionHandler keep = Thread.getDefaultUncaughtExceptionHandler();
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Thread.setDefaultUncaughtExceptionHandler(keep);
        // The push JSON travels as the single data entry "result", and sentTime is given
        // explicitly so tests can make a message look old.
        fcm.onMessageReceived(new RemoteMessage(Collections.singletonMap("result", push.toString()), null, sentTime));
    }

    /** Taps a banner while the app runs: its intent reaches the running BNActivity (singleTask). */
    private static void tap(Notification banner) {
        // The banner's content intent must target BNActivity. Instead of starting a new activity,
        // it is handed to onNewIntent of the running instance, which is called reflectively
        // because the method is protected.
        Intent intent = shadowOf(banner.contentIntent).getSavedIntent();
        assertEquals(BNActivity.class.getName(), intent.getComponent().getClassName());
        ReflectionHelpers.callInstanceMethod(BNActivity.getActivity(), "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        // Lets the work started by onNewIntent finish before the caller reads started intents or
        // the current tab.
        settle();
    }
}
