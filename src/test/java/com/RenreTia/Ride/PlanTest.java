/*
 * Drives the pocket and trip screens end to end under Robolectric. Each test seeds data through
 * api calls to the test server, starts the app signed in as ALICE, walks from a tab's action bar
 * into a list activity and from there into a map activity, then checks both the widgets and the
 * JSON the server holds. The helpers share one pattern: tap a view, read the dialog ShadowDialog
 * reports as latest, then settle or waitFor before the next assertion. Because dialogs are always
 * read as the latest one, a tap that opens a dialog must come directly before the helper that
 * reads it. Map rows are bound by hand through the adapter, so they can be read whether or not the
 * RecyclerView has laid them out.
 */
package com.RenreTia.Ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.PocketListActivity;
import com.RenreTia.Ride.Activity.PocketMapActivity;
import com.RenreTia.Ride.Activity.TripListActivity;
import com.RenreTia.Ride.Activity.TripMapActivity;
import com.RenreTia.Ride.DataType.FriendCue.PocketList.PocketListRes;
import com.RenreTia.Ride.DataType.FriendCue.TripList.TripListRes;
import com.RenreTia.Ride.Fragment.FriendCue.CuePlaceListFragment;
import com.RenreTia.Ride.Fragment.FriendCue.CuePlaceSelectionFragment;
import com.RenreTia.Ride.Fragment.FriendCue.CueSaveListFragment;
import com.RenreTia.Ride.Fragment.FriendCue.FriendCueModeFragment;
import com.RenreTia.Ride.Fragment.FriendCue.PocketMemberFragment;
import com.RenreTia.Ride.Fragment.FriendCue.TripMemberFragment;
import com.RenreTia.Ride.Fragment.NewMainFragment;
import com.RenreTia.Ride.Service.MyFirebaseMessagingService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rtchagas.pingplacepicker.PlacePickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Jobs E11-E18: pockets (place lists), trips, their members and the place suggestions, through the app's screens. */
public class PlanTest extends RideTestBase {
    /**
     * ALICE is always the account signed in to the app. BOB only acts through api calls, to
     * create, share or change member rights.
     */
    static final String ALICE = "alice@example.com", BOB = "bob@example.com";

    // ---- helpers ----

    /** Signs in, grants location with a fix by Taipei 101 and starts the app. */
    private BNActivity app(String email) {
        // The sign-in and the location fix are set before startApp, so the first screen already
        // has a user and a position.
        signIn(email);
        locateAt(25.0336, 121.5648);
        return startApp();
    }

    /** The pocket list, opened from the cue tab's action bar. */
    private PocketListActivity pockets(BNActivity app) {
        ((TabHost) app.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // FriendCueModeFragment is looked up before the tap, so the custom action bar holds the
        // cue tab's tv_right, which leads to pockets. On the home tab the same id leads to trips.
        find(app, FriendCueModeFragment.class);
        bar(app, R.id.tv_right).performClick();
        return follow(app, PocketListActivity.class);
    }

    /** The trip list, opened from the home tab's action bar. */
    private TripListActivity trips(BNActivity app) {
        // The home tab is the tab shown at start, so no setCurrentTab call is made here. The
        // lookup of NewMainFragment ties tv_right to that tab.
        find(app, NewMainFragment.class);
        TextView button = (TextView) bar(app, R.id.tv_right);
        // Compares the button's text colour with the default colour of its fill. The cast assumes
        // the background is a GradientDrawable and throws ClassCastException otherwise.
        assertNotEquals("readable on its fill", button.getCurrentTextColor(), ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
        button.performClick();
        return follow(app, TripListActivity.class);
    }

    /** Waits for a map screen to load: it then shows its places as markers (or its action-bar buttons) and its list takes taps. */
    private static void loaded(Activity map) {
        // The map comes from the platform fragment manager, not the support one, under R.id.map.
        // getMapForTest and getMarkersForTest expose its state so the wait below can see markers.
        GoogleMap m = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMapForTest();
        // Any one signal is enough: a marker, or a visible tv_right, img_next or img_next3. This
        // lets a screen with no markers still count as loaded.
        waitFor("map loaded", () -> !m.getMarkersForTest().isEmpty() || bar(map, R.id.tv_right).getVisibility() == View.VISIBLE
                || bar(map, R.id.img_next).getVisibility() == View.VISIBLE || bar(map, R.id.img_next3).getVisibility() == View.VISIBLE);
    }

    /** A row of the map screen's place list, bound as the list binds it. */
    private static View place(Activity map, int position) {
        // Judging by the tests, in read-only view the count equals the places: BOB's one-place
        // pocket gives 1. While editing there is one more, empty row: a new map counts 1, and two
        // saved places count 3 once edit is tapped.
        RecyclerView rv = map.findViewById(R.id.recyclerView);
        // The cast drops the adapter's own holder type so that createViewHolder and bindViewHolder
        // can be called with a plain ViewHolder.
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        // A fresh holder of the position's view type is created and bound. Clicks on the returned
        // view therefore reach whatever listeners the adapter sets while binding.
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(position));
        // Every call builds a new view, and that view does not follow later changes to the list.
        // The tests therefore call place again after each change.
        a.bindViewHolder(h, position);
        return h.itemView;
    }

    /** The data rows of a list with header and footer rows. */
    private static int rows(ListView lv) {
        // The cast requires the list to have header or footer views added; otherwise it throws.
        // The wrapped adapter counts only data rows: with one header and two hotels, the
        // ListView's adapter reports 3 and rows gives 2.
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
    }

    private static int places(Activity map) {
        // Counts the map list's entries, including the empty row shown while editing. This is why
        // a first pick is awaited as places == 2.
        return ((RecyclerView) map.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    /** Taps a choice in the place-source dialog of the row's place field. */
    private static void source(Activity map, int position, int field, int choice) {
        // The row's field opens a chooser dialog, and the choice is looked up in whichever dialog
        // is latest. Nothing else may open a dialog between the two clicks.
        place(map, position).findViewById(field).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        // settle lets the choice's follow-up work run before the caller looks for the fragment or
        // started activity it leads to.
        settle();
    }

    /**
     * Depth-first pre-order search. The view itself is tested before its children, and children
     * are visited left to right. Returns the first match, or null if the subtree has none.
     */
    @SuppressWarnings("unchecked")
    private static <V extends View> V first(View v, Class<V> type) {
        // isInstance has just matched, so the unchecked cast to V holds.
        if (type.isInstance(v))
            return (V) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // The search stops at the first child subtree that yields a match. A deep match in
                // an earlier child therefore wins over a shallow one in a later child.
                V found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** In the stand-in place picker the host has just opened: searches, picks the place found first, hands it back. */
    private void pickPlace(Activity host, String query, String name) {
        // Takes the intent the host started for a result and launches PlacePickerActivity with it
        // directly. It then delivers the picker's result back to the host by hand, as if the
        // picker had returned.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        PlacePickerActivity picker = launch(PlacePickerActivity.class, started.intent);
        View root = picker.findViewById(android.R.id.content);
        // The search field and the result list are found by type, as the first EditText and first
        // ListView under the content view, so none of the picker's view ids are needed.
        EditText search = first(root, EditText.class);
        search.setText(query);
        // Sends IME_ACTION_SEARCH to the field, the action the keyboard's search key triggers.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = first(root, ListView.class);
        // Only row 0 is picked, so the wait demands that row 0's text starts with name. For
        // example, the query 鼎泰豐 must put a row starting 鼎泰豐 信義店 first.
        waitFor(name + " found", () -> found.getAdapter().getCount() > 0 && found.getAdapter().getItem(0).toString().startsWith(name));
        found.performItemClick(null, 0, 0);
        // receiveResult hands the picker's result code and intent to the host's onActivityResult.
        // Without this call the host would never see the picked place.
        shadowOf(host).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    /** Names the list in the name dialog and saves it. */
    private static void save(Activity map, String name) {
        // On the map screen, tv_right opens the name dialog. The name goes into ed_name and tv_ok
        // is pressed in that same dialog, so the saved title is exactly name.
        bar(map, R.id.tv_right).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.ed_name)).setText(name);
        d.findViewById(R.id.tv_ok).performClick();
        settle();
    }

    private static View bar(Activity a, int id) {
        // Every action-bar button sits in the support action bar's custom view. The activity
        // passed in must be an AppCompatActivity with a custom view set, or this line fails.
        return ((AppCompatActivity) a).getSupportActionBar().getCustomView().findViewById(id);
    }

    /** Taps the item of the list dialog on top. */
    private static void choose(int position) {
        // Reads the list from the latest dialog. Call it right after the long press or tap that
        // opened the menu; the item is clicked with its id equal to its position.
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        lv.performItemClick(null, position, position);
        settle();
    }

    /**
     * Returns each item's toString in order. The tests join these with commas and compare them to
     * string resources.
     */
    private static String[] choices() {
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        String[] r = new String[lv.getAdapter().getCount()];
        for (int i = 0; i < r.length; i++)
            r[i] = lv.getAdapter().getItem(i).toString();
        return r;
    }

    /**
     * Posts an empty JSON body to path as that user and returns the first result whose title
     * equals title exactly, or null. A null is how the tests confirm that a delete reached the
     * server.
     */
    private static JsonObject only(String email, String path, String title) {
        // Every result must carry a title; getAsString on a missing one throws.
        for (JsonElement e : api(email, path, "{}").getAsJsonArray("results"))
            if (e.getAsJsonObject().get("title").getAsString().equals(title))
                return e.getAsJsonObject();
        return null;
    }

    /**
     * One place in the API's shape, written in single-quoted JSON like the other bodies. remark is
     * empty and gone is false, so tests that change either can see the effect.
     */
    private static final String SPOT = "{'name':'台北101','placeID':['ChIJtaipei10100000000000000'],'latlng':[25.0339639,121.5644722],"
            + "'rating':4.6,'reviews':120317,'remark':'','address':'110台灣台北市信義區信義路五段7號','distance':0,'gone':false}";

    // ---- E11 ----

    /** E11: the pocket list from the cue tab: move and copy by long press, delete for the owner only; a row opens its map. */
    @Test
    public void pocketListMoveCopyDelete() {
        // The user id, not the email, is what member/edit takes in targetIDs.
        String alice = server.findUserByEmail(ALICE);
        api(ALICE, "pocket/post", "{'title':'Night snacks','places':[" + SPOT + "]}");
        // BOB's pocket is posted 1000 later on the server clock, and it is expected first in
        // ALICE's list.
        server.advanceClock(1000);
        String bobs = api(BOB, "pocket/post", "{'title':'Bob picks','places':[" + SPOT + "]}").get("pocketID").getAsString();
        // With mode 1, this call puts ALICE among the pocket's members, so the pocket appears in
        // her list although she does not own it.
        api(BOB, "pocket/member/edit", "{'pocketID':'" + bobs + "','mode':1,'targetIDs':['" + alice + "']}");
        PocketListActivity list = pockets(app(ALICE));
        ListView lv = list.findViewById(R.id.lv_pocket);
        // Three rows: BOB's shared pocket, her own, and Taipei eats, which no step in this test
        // creates.
        waitFor("3 pockets", () -> titles(lv).equals("Bob picks,Night snacks,Taipei eats"));

        // The long-press listener is called directly with a null view. Row 0 is BOB's pocket, so
        // its menu offers move_down and copy_pocket but no delete.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        assertEquals(str(R.string.move_down) + "," + str(R.string.copy_pocket), String.join(",", choices()));
        // Item 0, move_down, swaps rows 0 and 1.
        choose(0);
        waitFor("moved", () -> titles(lv).equals("Night snacks,Bob picks,Taipei eats"));
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        // Row 0 is now Night snacks. Item 1 on its menu makes a copy whose title carries the copy
        // resource in parentheses.
        choose(1);
        waitFor("copied", () -> titles(lv).contains("Night snacks(" + str(R.string.copy) + ")"));
        // The copy is expected as the last row, so its position is the row count minus one. With
        // four titles, that is 3.
        int copy = titles(lv).split(",").length - 1;
        assertTrue(titles(lv).endsWith("(" + str(R.string.copy) + ")"));
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, copy, copy);
        // On her own copy, the third menu item is delete_pocket. ok confirms the follow-up dialog,
        // and the wait then asks the server whether the copy is gone.
        assertEquals(str(R.string.delete_pocket), choices()[2]);
        choose(2);
        ok();
        waitFor("deleted", () -> only(ALICE, "pocket/list", "Night snacks(" + str(R.string.copy) + ")") == null);
        assertEquals(str(R.string.delete_success), ShadowToast.getTextOfLatestToast());

        // With the copy gone, the order is Night snacks, Bob picks, Taipei eats, so position 2
        // opens Taipei eats.
        lv.performItemClick(null, 2, 2);
        PocketMapActivity map = follow(list, PocketMapActivity.class);
        // The default passed is true, so this passes only if the list explicitly sent editAble as
        // false.
        assertFalse(map.getIntent().getBooleanExtra("editAble", true));
        loaded(map);
        assertEquals(2, places(map));
        // tv_right, the save button, stays hidden while the pocket is read-only.
        assertEquals(View.GONE, bar(map, R.id.tv_right).getVisibility());
    }

    /**
     * Joins each item's title with commas. Every item is cast to PocketListRes.Result, so the
     * adapter must hold only those.
     */
    private static String titles(ListView lv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            b.append(i == 0 ? "" : ",").append(((PocketListRes.Result) lv.getAdapter().getItem(i)).title);
        return b.toString();
    }

    // ---- E12, E13 ----

    /** E12: a new pocket on the map: a place found with the picker (rated by Places details), a remark, named and saved. */
    @Test
    public void createPocketOnMap() {
        PocketListActivity list = pockets(app(ALICE));
        // tv_new opens a map for a pocket that does not exist yet, in edit mode.
        list.findViewById(R.id.tv_new).performClick();
        PocketMapActivity map = follow(list, PocketMapActivity.class);
        loaded(map);
        // Row 0's place-name field, with img_search chosen, starts the picker for a result.
        // pickPlace then serves that result.
        source(map, 0, R.id.tv_placeName, R.id.img_search);
        pickPlace(map, "鼎泰豐", "鼎泰豐 信義店");
        // Runs main-looper tasks due within the next 600 ms, so delayed work after the pick gets
        // done before the wait.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // 2 entries: the picked place plus the empty row that follows it.
        waitFor("place added", () -> places(map) == 2);
        assertShows(place(map, 0), "鼎泰豐 信義店");
        // tv_function3 opens the remark dialog. The remark is typed into ed_remark and confirmed
        // with btn_finish.
        place(map, 0).findViewById(R.id.tv_function3).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.ed_remark)).setText("Order the dumplings");
        d.findViewById(R.id.btn_finish).performClick();
        save(map, "Dumpling tour");
        waitFor("saved", () -> only(ALICE, "pocket/list", "Dumpling tour") != null);
        JsonObject p = only(ALICE, "pocket/list", "Dumpling tour").getAsJsonArray("places").get(0).getAsJsonObject();
        // The remark and rating are read from the server, not the screen. The test never types the
        // rating; it arrives with the picked place, and 1e-9 absorbs double rounding.
        assertEquals("Order the dumplings", p.get("remark").getAsString());
        assertEquals(4.4, p.get("rating").getAsDouble(), 1e-9);
        // After saving, the screen leaves editing, and img_next3, the edit button, shows again.
        waitFor("view mode", () -> bar(map, R.id.img_next3).getVisibility() == View.VISIBLE);
    }

    /** E12: a pocket opened from the list is read-only until "edit"; a place marked visited and one removed are saved. */
    @Test
    public void editPocketFromList() {
        PocketListActivity list = pockets(app(ALICE));
        ListView lv = list.findViewById(R.id.lv_pocket);
        // Only Taipei eats exists for ALICE here, so the count is 1.
        waitFor("pocket", () -> lv.getAdapter().getCount() == 1);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        // On her only pocket there are no move items, just copy_pocket and delete_pocket. The menu
        // is dismissed without choosing anything.
        assertEquals(str(R.string.copy_pocket) + "," + str(R.string.delete_pocket), String.join(",", choices()));
        ShadowDialog.getLatestDialog().dismiss();
        lv.performItemClick(null, 0, 0);
        PocketMapActivity map = follow(list, PocketMapActivity.class);
        loaded(map);
        assertEquals(View.GONE, bar(map, R.id.tv_right).getVisibility());
        // img_next3 switches to editing, and the count goes from 2 places to 3 entries with the
        // empty row.
        bar(map, R.id.img_next3).performClick();
        assertEquals(3, places(map));
        // img_state on row 0 marks that place visited. tv_function on row 1 opens a dialog whose
        // btn_delete removes that place, leaving 2 entries.
        place(map, 0).findViewById(R.id.img_state).performClick();
        place(map, 1).findViewById(R.id.tv_function).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        assertEquals(2, places(map));
        save(map, "Taipei eats");
        // Saved under the same title, the server then holds one place, the former row 0, with gone
        // set to true.
        waitFor("edited", () -> only(ALICE, "pocket/list", "Taipei eats").getAsJsonArray("places").size() == 1);
        JsonObject p = only(ALICE, "pocket/list", "Taipei eats").getAsJsonArray("places").get(0).getAsJsonObject();
        assertTrue(p.get("gone").getAsBoolean());
        assertEquals(str(R.string.edit_success), ShadowToast.getTextOfLatestToast());
    }

    /** E12 entry: the push for a pocket shared with the user, tapped, opens that pocket read-only. */
    @Test
    public void sharedPocketPushOpensMapReadOnly() {
        String id = api(BOB, "pocket/post", "{'title':'Bob picks','places':[" + SPOT + "]}").get("pocketID").getAsString();
        api(BOB, "pocket/member/edit", "{'pocketID':'" + id + "','mode':1,'targetIDs':['" + server.findUserByEmail(ALICE) + "']}");
        // Takes the last recorded push whose mode is 2207. get throws if none was sent, so the
        // member/edit call must come first.
        JsonObject push = server.pushes().stream().filter(p -> p.get("mode").getAsInt() == 2207).reduce((a, b) -> b).get();
        // The app is started as ALICE before the push arrives, so the tapped notification opens in
        // a signed-in session.
        app(ALICE);
        // The recorded push is wrapped as the result entry of a RemoteMessage's data and passed
        // straight to the service's onMessageReceived.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("result", push.toString())));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by tag 2207 and id 0. The intent saved in its
        // contentIntent is launched to stand for the tap.
        Notification n = shadowOf(nm).getNotification("2207", 0);
        BNActivity tapped = launch(BNActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        // BNActivity passes the tap on to PocketMapActivity, which must carry the shared pocket's
        // id.
        PocketMapActivity map = follow(tapped, PocketMapActivity.class);
        assertEquals(id, map.getIntent().getStringExtra("pocketID"));
        loaded(map);
        assertEquals(1, places(map));
        assertEquals(View.GONE, bar(map, R.id.tv_right).getVisibility());
    }

    /** E13: the owner shares a pocket with a friend, then lets him edit it. */
    @Test
    public void pocketMembersInviteAndRole() {
        api(ALICE, "pocket/post", "{'title':'Weekend','places':[" + SPOT + "]}");
        PocketListActivity list = pockets(app(ALICE));
        ListView lv = list.findViewById(R.id.lv_pocket);
        waitFor("pockets", () -> lv.getAdapter().getCount() == 2);
        // Two pockets exist, Weekend and Taipei eats. Weekend's position is taken from the titles
        // rather than assumed.
        int weekend = titles(lv).startsWith("Weekend") ? 0 : 1;
        lv.performItemClick(null, weekend, weekend);
        PocketMapActivity map = follow(list, PocketMapActivity.class);
        loaded(map);
        // img_next2 opens the member screen: listView holds members and listView2 holds friends to
        // invite.
        bar(map, R.id.img_next2).performClick();
        PocketMemberFragment m = find(map, PocketMemberFragment.class);
        ListView members = m.getView().findViewById(R.id.listView), friends = m.getView().findViewById(R.id.listView2);
        // The friends adapter may still be null when the screen appears, hence the null check
        // before expecting one friend.
        waitFor("friends", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
        friends.getAdapter().getView(0, null, friends).findViewById(R.id.btn_invite).performClick();
        waitFor("invited", () -> only(BOB, "pocket/list", "Weekend") != null);
        // Right after the invite, BOB's memberState reads 2, and the member list counts two
        // entries.
        assertEquals(2, only(BOB, "pocket/list", "Weekend").get("memberState").getAsInt());
        assertEquals(2, members.getAdapter().getCount());
        Spinner role = members.getAdapter().getView(1, null, members).findViewById(R.id.spinner);
        // The selection listener of row 1's spinner is called directly with position 0. The server
        // must then report BOB's memberState as 1.
        role.getOnItemSelectedListener().onItemSelected(role, null, 0, 0);
        waitFor("can edit", () -> only(BOB, "pocket/list", "Weekend").get("memberState").getAsInt() == 1);
    }

    // ---- E14, E15, E16 ----

    /** E14: the trip list from the home tab: the owner deletes her trip, a member gets no delete, a row opens read-only. */
    @Test
    public void tripListDeleteAndOpen() {
        api(ALICE, "trip/post", "{'title':'Solo walk','privacy':0,'schedules':[{'time':1,'places':[" + SPOT + "]}]}");
        TripListActivity list = trips(app(ALICE));
        ListView lv = list.findViewById(R.id.lv_trip);
        // trip returns -1 when a title is missing, and data rows sit after the header at 0.
        // Requiring > 0 therefore means both trips are listed.
        waitFor("2 trips", () -> trip(lv, "Solo walk") > 0 && trip(lv, "A day in Taipei") > 0);
        // The latest dialog is captured to detect a long press that opens nothing. On A day in
        // Taipei, where ALICE is only a member, the latest dialog must stay the same.
        Dialog before = ShadowDialog.getLatestDialog();
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, trip(lv, "A day in Taipei"), 0);
        assertTrue(ShadowDialog.getLatestDialog() == before);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, trip(lv, "Solo walk"), 0);
        // On her own trip, menu item 0 deletes it, and ok confirms.
        choose(0);
        ok();
        waitFor("deleted", () -> only(ALICE, "trip/list", "Solo walk") == null);
        assertEquals(str(R.string.delete_success), ShadowToast.getTextOfLatestToast());

        // The list position is passed, with id 0.
        lv.performItemClick(null, trip(lv, "A day in Taipei"), 0);
        TripMapActivity map = follow(list, TripMapActivity.class);
        // The map is opened with a state extra of 2 and without img_next3, the edit button, so it
        // stays read-only.
        assertEquals(2, map.getIntent().getIntExtra("state", 0));
        loaded(map);
        assertEquals(2, places(map));
        assertEquals(View.GONE, bar(map, R.id.img_next3).getVisibility());
    }

    /** The list position (after the header) of the trip with the title, or -1. */
    private static int trip(ListView lv, String title) {
        // Skips items that are not TripListRes.Result, such as the header, and returns the first
        // position whose title matches.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i) instanceof TripListRes.Result
                    && ((TripListRes.Result) lv.getAdapter().getItem(i)).title.equals(title))
                return i;
        return -1;
    }

    /** E15: a new two-day trip: a place each day from the picker, named and saved. */
    @Test
    public void createTwoDayTrip() {
        TripListActivity list = trips(app(ALICE));
        list.findViewById(R.id.tv_create).performClick();
        TripMapActivity map = follow(list, TripMapActivity.class);
        loaded(map);
        // On trip rows the place field is tv_point rather than tv_placeName.
        source(map, 0, R.id.tv_point, R.id.img_search);
        pickPlace(map, "台北101", "台北101");
        waitFor("day 1 place", () -> places(map) == 2);
        // tv_new on the trip map starts the next day. Its list shows only its empty row, hence the
        // count of 1.
        map.findViewById(R.id.tv_new).performClick();
        assertEquals(1, places(map));
        source(map, 0, R.id.tv_point, R.id.img_search);
        pickPlace(map, "象山", "象山步道");
        waitFor("day 2 place", () -> places(map) == 2);
        save(map, "Two days");
        waitFor("saved", () -> only(ALICE, "trip/list", "Two days") != null);
        JsonArray days = only(ALICE, "trip/list", "Two days").getAsJsonArray("schedules");
        assertEquals(2, days.size());
        assertEquals("台北101", days.get(0).getAsJsonObject().getAsJsonArray("places").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("象山步道", days.get(1).getAsJsonObject().getAsJsonArray("places").get(0).getAsJsonObject().get("name").getAsString());
        // 86400000 ms is 24 hours, so day two's time must be exactly one day after day one's.
        assertEquals(86400000L, days.get(1).getAsJsonObject().get("time").getAsLong() - days.get(0).getAsJsonObject().get("time").getAsLong());
    }

    /** E15 rule: a co-editor whose editing right is taken away while she edits is told so, and the map closes. */
    @Test
    public void revokedCoEditorCannotSaveTrip() {
        // The trip's id is read through BOB's account, which lists A day in Taipei.
        String alice = server.findUserByEmail(ALICE), id = only(BOB, "trip/list", "A day in Taipei").get("tripID").getAsString();
        // After this mode 2 call, ALICE can reach img_next3 and start editing the trip.
        api(BOB, "trip/member/edit", "{'tripID':'" + id + "','mode':2,'targetIDs':['" + alice + "']}");
        TripListActivity list = trips(app(ALICE));
        ListView lv = list.findViewById(R.id.lv_trip);
        waitFor("trip", () -> trip(lv, "A day in Taipei") > 0);
        lv.performItemClick(null, trip(lv, "A day in Taipei"), 0);
        TripMapActivity map = follow(list, TripMapActivity.class);
        loaded(map);
        bar(map, R.id.img_next3).performClick();
        // The mode 4 call comes after she enters editing and before she saves. The save must then
        // meet the changed right.
        api(BOB, "trip/member/edit", "{'tripID':'" + id + "','mode':4,'targetIDs':['" + alice + "']}");
        save(map, "A day in Taipei");
        // The latest dialog's texts must include cancel_your_coediting. ok dismisses it, after
        // which the map must be finishing.
        waitFor("revoked", () -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(str(R.string.cancel_your_coediting)));
        ok();
        assertTrue(map.isFinishing());
    }

    /** E16: the trip owner invites a friend from the trip's member screen. */
    @Test
    public void tripMembersInvite() {
        api(ALICE, "trip/post", "{'title':'Solo walk','privacy':0,'schedules':[{'time':1,'places':[" + SPOT + "]}]}");
        TripListActivity list = trips(app(ALICE));
        ListView lv = list.findViewById(R.id.lv_trip);
        waitFor("trip", () -> trip(lv, "Solo walk") > 0);
        lv.performItemClick(null, trip(lv, "Solo walk"), 0);
        TripMapActivity map = follow(list, TripMapActivity.class);
        loaded(map);
        bar(map, R.id.img_next2).performClick();
        TripMemberFragment m = find(map, TripMemberFragment.class);
        ListView friends = m.getView().findViewById(R.id.listView2);
        // As with pockets, the friends adapter may still be null, and exactly one friend is
        // expected.
        waitFor("friends", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
        friends.getAdapter().getView(0, null, friends).findViewById(R.id.btn_invite).performClick();
        waitFor("invited", () -> only(BOB, "trip/list", "Solo walk") != null);
        // getCount minus 1 equal to 1 means the member list holds two entries after the invite.
        assertEquals(1, ((ListView) m.getView().findViewById(R.id.listView)).getAdapter().getCount() - 1);
    }

    // ---- E17, E18 ----

    /** E17: suggested places near the row before: a hotel (its place found by a text search), then a restaurant in a wider radius. */
    @Test
    public void addSuggestedHotelAndRestaurant() {
        PocketListActivity list = pockets(app(ALICE));
        list.findViewById(R.id.tv_new).performClick();
        PocketMapActivity map = follow(list, PocketMapActivity.class);
        loaded(map);
        // img_hotel on row 0 opens CuePlaceSelectionFragment with hotels near that row.
        source(map, 0, R.id.tv_placeName, R.id.img_hotel);
        CuePlaceSelectionFragment hotels = find(map, CuePlaceSelectionFragment.class);
        ListView lv = hotels.getView().findViewById(R.id.listView);
        // rows counts data rows only. Clicking ListView position 1 then adds the hotel, which
        // shows in row 0.
        waitFor("hotels", () -> rows(lv) == 2);
        assertShows(lv, "寒舍艾麗酒店");
        lv.performItemClick(null, 1, 1);
        waitFor("hotel added", () -> places(map) == 2);
        assertShows(place(map, 0), "寒舍艾麗酒店");

        // Row 1 is the empty row after the hotel. img_restaurant opens a new selection fragment
        // for it.
        source(map, 1, R.id.tv_placeName, R.id.img_restaurant);
        CuePlaceSelectionFragment food = find(map, CuePlaceSelectionFragment.class);
        View v = food.getView();
        // At first, ll_listNotFound shows for the restaurant search. Tapping tv_range3 widens it,
        // and results are awaited until that view is GONE.
        waitFor("none within 1 km", () -> v.findViewById(R.id.ll_listNotFound).getVisibility() == View.VISIBLE);
        v.findViewById(R.id.tv_range3).performClick();
        ListView rv = v.findViewById(R.id.listView);
        waitFor("restaurants within 5 km", () -> v.findViewById(R.id.ll_listNotFound).getVisibility() == View.GONE);
        rv.performItemClick(null, 1, 1);
        waitFor("restaurant added", () -> places(map) == 3);
        // The restaurant lands in row 1, after the hotel. The count of 3 includes the empty row.
        assertShows(place(map, 1), "Fika Fika Cafe");
    }

    /** E18: places by category nearby, by keyword (with a further page) and from the saved cues. */
    @Test
    public void addPlacesByCategoryKeywordAndCollection() {
        // Keeps the id of the last cue whose content starts with Morning hike. If no cue matches,
        // hike stays null.
        String hike = null;
        for (JsonElement e : api(ALICE, "cue/list", "{}").getAsJsonArray("results"))
            if (e.getAsJsonObject().get("content").getAsString().startsWith("Morning hike"))
                hike = e.getAsJsonObject().get("cueID").getAsString();
        // cue/save with mode 1 puts that cue among the saved cues, which img_collection lists
        // later; exactly one is expected there.
        api(ALICE, "cue/save", "{'cueID':'" + hike + "','mode':1}");
        PocketListActivity list = pockets(app(ALICE));
        list.findViewById(R.id.tv_new).performClick();
        PocketMapActivity map = follow(list, PocketMapActivity.class);
        loaded(map);
        source(map, 0, R.id.tv_placeName, R.id.img_classification);
        CuePlaceListFragment byType = find(map, CuePlaceListFragment.class);
        // In the category fragment, img_next3 opens the type dialog. categoryType_list item 3,
        // then type_list item 1, pick the category, and two nearby results are expected.
        bar(map, R.id.img_next3).performClick();
        Dialog types = ShadowDialog.getLatestDialog();
        ((ListView) types.findViewById(R.id.categoryType_list)).performItemClick(null, 3, 3);
        ((ListView) types.findViewById(R.id.type_list)).performItemClick(null, 1, 1);
        ListView lv = byType.getView().findViewById(R.id.place_list);
        waitFor("hotels nearby", () -> rows(lv) == 2);
        lv.performItemClick(null, 1, 1);
        waitFor("hotel added", () -> places(map) == 2);
        source(map, 1, R.id.tv_placeName, R.id.img_classification);
        CuePlaceListFragment byWord = find(map, CuePlaceListFragment.class);
        ((EditText) byWord.getView().findViewById(R.id.ed_address)).setText("台北");
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        ListView words = byWord.getView().findViewById(R.id.place_list);
        waitFor("a page", () -> rows(words) == 5);
        // onLoadMore is called directly to fetch the next page, which must raise the data rows
        // above 5.
        byWord.onLoadMore();
        waitFor("next page", () -> rows(words) > 5);
        words.performItemClick(null, 1, 1);
        waitFor("found place added", () -> places(map) == 3);
        // Row 2 is the empty row after the two added places. img_collection lists the saved cues.
        source(map, 2, R.id.tv_placeName, R.id.img_collection);
        CueSaveListFragment saved = find(map, CueSaveListFragment.class);
        ListView sv = saved.getView().findViewById(R.id.cueSave_list);
        waitFor("saved cue", () -> sv.getAdapter().getCount() == 1);
        // Tapping the one saved cue adds its place, 象山步道, into row 2.
        sv.performItemClick(null, 0, 0);
        waitFor("saved place added", () -> places(map) == 4);
        assertShows(place(map, 2), "象山步道");
    }
}
