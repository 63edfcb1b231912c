/*
 * Runs the app's transport screens end to end under Robolectric: the rail and bike maps, rail
 * route and timetable searches, favourite stations, door-to-door planning, home route planning,
 * bike routes, the address picker and the gates in front of the home tiles. Most tests call home
 * to grant location, place the device and start the app, then tap a tile and follow or launch each
 * started intent by hand, because Robolectric only queues it. Maps, markers, dialogs and
 * action-bar buttons are reached through the small helpers below. Results are checked on screen
 * and, for favourites and route records, in the base class's server. The class-level shadow makes
 * every reverse-geocoding lookup answer with one fixed street.
 */
package com.RenreTia.Ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.BicycleMapActivity;
import com.RenreTia.Ride.Activity.GetAddressMapActivity;
import com.RenreTia.Ride.Activity.RailMapActivity;
import com.RenreTia.Ride.Activity.RouteDesignFirstActivity;
import com.RenreTia.Ride.Activity.RouteMapActivity;
import com.RenreTia.Ride.Activity.RouteSearchMapActivity;
import com.RenreTia.Ride.Activity.StationMapActivity;
import com.RenreTia.Ride.Activity.TravelPlanningMapActivity;
import com.RenreTia.Ride.DataType.StationRecord.Line;
import com.RenreTia.Ride.DataType.StationTrain.StationTrainRes;
import com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableStation.DailyStationTimetableTrainDateRes;
import com.RenreTia.Ride.Fragment.RouteDesignFirstFragment;
import com.RenreTia.Ride.Fragment.Transport.BicycleStationSearchFragment;
import com.RenreTia.Ride.Fragment.Transport.TransportLoveStationFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

/** Rail map and route search, YouBike, favourite stations, door-to-door and route planning (G11-G20). */
@Config(shadows = RailBikeRouteTest.StreetGeocoder.class)
public class RailBikeRouteTest extends RideTestBase {

    /** The device's reverse geocoder (no backing service under Robolectric): answers one street address. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * The only address the shadow ever returns, so any picked or current point resolves to it;
         * start fields are compared against this constant.
         */
        static final String STREET = "100台北市中正區北平西路3號";

        /**
         * Replaces Geocoder.getFromLocation for every Geocoder in these tests; lat, lng and max
         * are ignored, so even a max of 0 gets one address back.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // The address line is index 0, so getAddressLine(0) on the result gives STREET.
            Address a = new Address(Locale.TAIWAN);
            a.setAddressLine(0, STREET);
            // Collections.singletonList is immutable, so a caller that tries to add to or remove
            // from the list gets UnsupportedOperationException.
            return Collections.singletonList(a);
        }
    }

    /** Grants location, puts the device at (lat, lng) and starts the app on the home tab. */
    private BNActivity home(double lat, double lng) {
        // The permission must be granted before the app starts; transportGates starts without it
        // and sees a permission request instead of a map.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locateAt(lat, lng);
        BNActivity activity = startApp();
        // Blocks until the cached station list is readable, so every tile tapped afterwards
        // already has station data to draw from.
        waitFor("stations cached", () -> DataManager.getInstance().getLocalData(StationTrainRes.class, false));
        return activity;
    }

    /** Taps a home tile and opens the activity it starts. */
    private <T extends Activity> T tapHome(BNActivity home, int tile, Class<T> type) {
        // The click runs synchronously and only queues the next activity; follow then returns it
        // as a T.
        home.findViewById(tile).performClick();
        return follow(home, type);
    }

    /**
     * Throws ClassCastException if R.id.map holds another fragment type and NullPointerException
     * if the activity has no such fragment.
     */
    private static GoogleMap map(Activity a) {
        return ((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMapForTest();
    }

    /**
     * Returns the first marker, in the map's own order, whose title begins with titleStart;
     * untitled markers are skipped, so a short prefix matching several stations picks whichever
     * comes first.
     */
    private static Marker marker(GoogleMap map, String titleStart) {
        for (Marker m : map.getMarkersForTest())
            if (m.getTitle() != null && m.getTitle().startsWith(titleStart))
                return m;
        // Failing with the prefix in the message makes a missing station clear instead of
        // surfacing later as a NullPointerException.
        throw new AssertionError("no marker " + titleStart);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Gives a failed wait a message with the label's text, which is read once more after the wait
     * gives up and so may be newer than the last polled value.
     */
    private static void waitText(Activity a, int id, String want) {
        try {
            waitFor(want, () -> text(a, id).equals(want));
        } catch (AssertionError e) {
            throw new AssertionError("expected " + want + ", saw " + text(a, id));
        }
    }

    /** G11: the rail map shows the stations, the nearest one with its walk, and finds stations near a searched place. */
    @Test
    public void railMapNearestStationAndPlaceSearch() {
        // The device is placed so that the map's nearest station comes out as Taipei.
        BNActivity home = home(25.0490, 121.5180);
        RailMapActivity rail = tapHome(home, R.id.img_train, RailMapActivity.class);
        GoogleMap map = map(rail);
        // At least 18 markers is the point where the station data counts as drawn.
        waitFor("station markers", () -> map.getMarkersForTest().size() >= 18);
        waitText(rail, R.id.station_text, "Taipei");
        // The distance label holds the estimating placeholder until the walk to the nearest
        // station is worked out.
        waitFor("walk to it", () -> !text(rail, R.id.tv_distance).equals(str(R.string.estimating)));
        assertTrue(marker(map, "臺北火車站").isVisible());
        assertTrue(!marker(map, "台北高鐵站").isVisible());

        // The toggle is clicked only while the panel is hidden, so a repeated poll never closes a
        // panel that has just opened.
        waitFor("search panel", () -> {
            if (rail.findViewById(R.id.ll_stationSearch).getVisibility() != View.VISIBLE)
                rail.findViewById(R.id.station_search).performClick();
            return rail.findViewById(R.id.ll_stationSearch).getVisibility() == View.VISIBLE;
        });
        ((EditText) rail.findViewById(R.id.ed_placeSearch)).setText("台北101");
        ListView places = rail.findViewById(R.id.lv_placeSearch);
        // Row 1 is the one tapped, so the wait needs a second row that is not the no-results text;
        // row 0 is never checked.
        waitFor("place suggestions", () -> places.getAdapter().getCount() > 1
                && !places.getAdapter().getItem(1).equals(str(R.string.no_results)));
        places.performItemClick(null, 1, 1);
        // Picking the searched place moves the station label to the station nearest that place.
        waitText(rail, R.id.station_text, "Songshan");
    }

    private static View bar(Activity a, int id) {
        // Throws ClassCastException if the activity is not an AppCompatActivity, and
        // NullPointerException if it has no action bar or custom view.
        return ((androidx.appcompat.app.AppCompatActivity) a).getSupportActionBar().getCustomView().findViewById(id);
    }

    /** Taps a station marker and then a button of the station dialog that opens. */
    private static void markerAction(GoogleMap map, String title, int button) {
        // The click must open the dialog synchronously, or getLatestDialog hands back an older
        // dialog and the wrong button is pressed.
        map.clickMarkerForTest(marker(map, title));
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(button).performClick();
    }

    /** G12: TRA trains between two stations picked on the map, with fares, a train's stops, the booking link and a favourite. */
    @Test
    public void railRouteSearchBetweenStations() {
        // The returned id is what the server's route records are looked up by further down.
        String me = signIn("alice@example.com");
        BNActivity home = home(25.0490, 121.5180);
        RailMapActivity rail = tapHome(home, R.id.img_train, RailMapActivity.class);
        GoogleMap map = map(rail);
        waitFor("station markers", () -> map.getMarkersForTest().size() >= 18);
        // Origin is set before destination, each from its own station dialog.
        markerAction(map, "臺北火車站", R.id.tv_originStation);
        markerAction(map, "臺中火車站", R.id.tv_destinationStation);
        rail.findViewById(R.id.timeText).performClick();
        // The time picker is the latest dialog only because the click opened it synchronously; the
        // cast fails if another dialog came last.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(8, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rail.findViewById(R.id.searchLayout).performClick();
        Intent next = shadowOf(rail).getNextStartedActivity();
        assertEquals(3, next.getBundleExtra("Bundle").getInt("type"));
        // The queued intent is launched by hand, since Robolectric does not start the next
        // activity on its own.
        BNContentActivity content = launch(BNContentActivity.class, next);

        ListView trains = content.findViewById(R.id.listView);
        waitFor("trains", () -> trains.getVisibility() == View.VISIBLE && trains.getAdapter().getCount() > 0);
        waitFor("fares", () -> text(content, R.id.fareText).contains(str(R.string.nt)));
        // A plain search already stores a route record with fav 0, before any star is tapped.
        assertTrue(server.routeRecords(me).stream().anyMatch(r -> r.get("fav").getAsInt() == 0));

        bar(content, R.id.img_next3).performClick();
        // The favourite counts only as a record with fav 1 whose end point is the chosen
        // destination, so the earlier fav-0 record cannot satisfy this wait.
        waitFor("favourite route", () -> server.routeRecords(me).stream().anyMatch(r -> r.get("fav").getAsInt() == 1
                && r.getAsJsonObject("endPoint").get("address").getAsString().equals("臺中火車站")));

        bar(content, R.id.img_next2).performClick();
        Intent booking = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, booking.getAction());
        // The booking button opens a view intent whose URI ends in the rail ticket path.
        assertTrue(booking.getDataString().endsWith("/web/ticket/tra"));

        // Tapping the first train swaps in its stop list, which must show more than two stops.
        trains.performItemClick(null, 0, 0);
        ListView stops = content.findViewById(R.id.listView2);
        waitFor("the train's stops", () -> content.findViewById(R.id.generalTimetableLayout).getVisibility() == View.VISIBLE
                && stops.getAdapter().getCount() > 2);
    }

    /** The bundle RailMapActivity sends to the route search, for 08:00 today. */
    private static Bundle railSearch(int type, String start, String end) {
        // The date is taken in the JVM's default time zone, while the hour is fixed at 08:00.
        java.util.Calendar c = java.util.Calendar.getInstance();
        Bundle b = new Bundle();
        b.putInt("type", type);
        b.putInt("year", c.get(java.util.Calendar.YEAR));
        // Calendar.MONTH counts from zero, so January is sent as 0 + 1 = 1.
        b.putInt("month", c.get(java.util.Calendar.MONTH) + 1);
        b.putInt("day", c.get(java.util.Calendar.DAY_OF_MONTH));
        b.putInt("hour", 8);
        b.putInt("minute", 0);
        // Start and end may be null, as railStationTimetable passes them when it searches by
        // station ID.
        b.putString("startAddress", start);
        b.putString("endAddress", end);
        return b;
    }

    /** G12: a TRA-to-THSR journey takes the rail legs of a transit route; with no rail route it offers route planning (G18). */
    @Test
    public void mixedRailJourneyAndRoutePlanningFallback() {
        // The fragment is opened directly with the bundle, skipping the rail map.
        BNContentActivity mixed = openContent(BNFragmentEnum.RailRouteSearchFragment, railSearch(-1, "臺北火車站", "左營高鐵站"));
        ListView trains = mixed.findViewById(R.id.listView);
        waitFor("THSR trains of the leg", () -> trains.getVisibility() == View.VISIBLE && trains.getAdapter().getCount() > 0);
        // The header shows only the rail leg's two stations in English.
        assertEquals("Taipei → Zuoying", text(mixed, R.id.switchText));
        waitFor("THSR fares", () -> text(mixed, R.id.fareText).contains(str(R.string.nt)));

        BNContentActivity none = openContent(BNFragmentEnum.RailRouteSearchFragment, railSearch(-1, "臺北火車站", "板橋高鐵站"));
        // Polls until the latest dialog is showing with the no-direct-train message; a non-null
        // check alone would also accept an older dialog.
        waitFor("no direct train", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString().equals(str(R.string.no_direct_train_msg)));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        Intent back = shadowOf(none).getNextStartedActivity();
        // The button sends an intent back with Choice 3 for the home activity.
        assertEquals(3, back.getIntExtra("Choice", 0));
        // The intent is delivered to the running home activity as a new intent; home then queues
        // the content screen, which is launched by hand.
        BNActivity home = BNActivity.getActivity();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, back);
        BNContentActivity plan = launch(BNContentActivity.class, shadowOf(home).getNextStartedActivity());
        RouteDesignFirstFragment f = shown(plan);
        // The rail search's start and end are carried into the planner unchanged.
        assertEquals("臺北火車站", ((TextView) f.getView().findViewById(R.id.tv_start)).getText().toString());
        assertEquals("板橋高鐵站", ((TextView) f.getView().findViewById(R.id.tv_end)).getText().toString());
        // No transit route exists between these two stations, and the planner says so.
        waitFor("no transit route", () -> f.getView().findViewById(R.id.tv_noRoute).getVisibility() == View.VISIBLE);
    }

    /** G13 (as a guest): a TRA station's departures by direction, a train's stops; a THSR station's departures. */
    @Test
    public void railStationTimetable() {
        // Type 3 with null addresses and mode 1 asks for one station's departures instead of a
        // route between two stations.
        Bundle b = railSearch(3, null, null);
        b.putInt("mode", 1);
        b.putString("stationID", "1000");
        b.putString("stationName", "臺北火車站");
        b.putString("stationNameEn", "Taipei");
        BNContentActivity tra = openContent(BNFragmentEnum.RailRouteSearchFragment, b);
        ListView list = tra.findViewById(R.id.listView);
        // The trains' starting stations come only from the backend's route data, apart from PTX's departures.
        waitFor("departures and their starting stations", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0
                && IntStream.range(0, list.getAdapter().getCount()).allMatch(i ->
                        ((DailyStationTimetableTrainDateRes.StationTimetable.Timetable) list.getAdapter().getItem(i)).StartingStationName != null));
        // The first row is held by reference, so after the switch any new row object counts as
        // changed, even one with equal contents.
        Object first = list.getAdapter().getItem(0);
        tra.findViewById(R.id.switchLayout2).performClick();
        waitFor("other direction", () -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != first);
        list.performItemClick(null, 0, 0);
        ListView stops = tra.findViewById(R.id.listView2);
        waitFor("the train's stops", () -> tra.findViewById(R.id.generalTimetableLayout).getVisibility() == View.VISIBLE
                && stops.getAdapter().getCount() > 2);

        // The same bundle is reused: only type and Chinese name change, while stationID and the
        // English name stay as the TRA values.
        b.putInt("type", 4);
        b.putString("stationName", "台北高鐵站");
        BNContentActivity thsr = openContent(BNFragmentEnum.RailRouteSearchFragment, b);
        ListView hsr = thsr.findViewById(R.id.listView);
        waitFor("THSR departures", () -> hsr.getVisibility() == View.VISIBLE && hsr.getAdapter().getCount() > 0);
        hsr.performItemClick(null, 0, 0);
        // Only the stop layout becoming visible is checked here, not its row count.
        waitFor("the THSR train's stops", () -> thsr.findViewById(R.id.generalTimetableLayout).getVisibility() == View.VISIBLE);
    }

    /**
     * Matches within 1e-6 degrees on each axis, about a tenth of a metre, so a marker stored as
     * 25.0338 is found by 25.0338 despite rounding.
     */
    private static Marker markerAt(GoogleMap map, double lat, double lng) {
        for (Marker m : map.getMarkersForTest())
            if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lng) < 1e-6)
                return m;
        throw new AssertionError("no marker at " + lat + "," + lng);
    }

    /** The favourite list the map's star opened, once it shows rows. */
    private static ExpandableListView favourites(androidx.fragment.app.FragmentActivity a, int type) {
        // Waits for the favourites fragment first; its view and list do not exist before that.
        waitFor("favourites screen", () -> shown(a) instanceof TransportLoveStationFragment);
        ExpandableListView list = shown(a).getView().findViewById(R.id.expandableListView);
        // Rows count once the adapter is set and has at least one group.
        waitFor("favourite rows", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        return list;
    }

    /** G14: YouBike stations with availability, the nearest one, a station's dialog, the station search (availability as far as the farthest). */
    @Test
    public void bikeMapStationsAndSearch() {
        // The device is placed so that the nearest bike station comes out as Taipei 101.
        BNActivity home = home(25.0345, 121.5645);
        BicycleMapActivity bike = tapHome(home, R.id.img_uBike, BicycleMapActivity.class);
        GoogleMap map = map(bike);
        waitFor("station markers", () -> map.getMarkersForTest().size() >= 3);
        waitText(bike, R.id.station_text, "Taipei 101");
        waitFor("walk to it", () -> !text(bike, R.id.tv_distance).equals(str(R.string.estimating)) && text(bike, R.id.tv_distance).length() > 0);

        // The marker is found by position because bike station titles are not used as search keys
        // here.
        map.clickMarkerForTest(markerAt(map, 25.0338, 121.5637));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Taipei 101", ((TextView) d.findViewById(R.id.tv_station)).getText().toString());
        // The info area opens the station screen with type 2 and the station's ID.
        d.findViewById(R.id.cl_stationInfo).performClick();
        Intent station = shadowOf(bike).getNextStartedActivity();
        assertEquals(StationMapActivity.class.getName(), station.getComponent().getClassName());
        assertEquals(2, station.getIntExtra("type", 0));
        assertEquals("500101002", station.getStringExtra("stationID"));

        // On the bike map img_next3 opens the station search inside the same activity.
        bar(bike, R.id.img_next3).performClick();
        waitFor("station search", () -> shown(bike) instanceof BicycleStationSearchFragment);
        ListView rows = shown(bike).getView().findViewById(R.id.lv_station);
        waitFor("nearby stations", () -> rows.getAdapter().getCount() > 2);
        // Position 6 is read directly, with no convertView, after a wait that only promised more
        // than two rows.
        View last = rows.getAdapter().getView(6, null, rows); // the farthest, 5.6 km away, has its bikes and docks too
        assertShows(last, "MRT Ximen Station(Exit 6)");
        // The check is on the sum, so a station with no bikes but some free docks still passes,
        // and the other way round.
        assertTrue(texts(last).toString(), Integer.parseInt(((TextView) last.findViewById(R.id.tv_rentNumber)).getText().toString())
                + Integer.parseInt(((TextView) last.findViewById(R.id.tv_returnNumber)).getText().toString()) > 0);
        // The row's item is read before the tap so its English name can be compared with the label
        // once the map moves to it.
        Line far = (Line) rows.getAdapter().getItem(2);
        rows.performItemClick(null, 2, 2);
        waitText(bike, R.id.station_text, far.name.En);
    }

    /** G15: stars on the rail and bike maps make favourites, listed by each map's favourites screen (rail opens its station). */
    @Test
    public void favouriteStationsFromTheMaps() {
        String me = signIn("alice@example.com");
        BNActivity home = home(25.0345, 121.5645);
        RailMapActivity rail = tapHome(home, R.id.img_train, RailMapActivity.class);
        GoogleMap railMap = map(rail);
        waitFor("station markers", () -> railMap.getMarkersForTest().size() >= 18);
        // The star in the station dialog saves the favourite to the server, which is polled by
        // station ID.
        markerAction(railMap, "臺北火車站", R.id.img_star);
        waitFor("rail favourite", () -> server.stationFavs(me).stream().anyMatch(f -> f.get("stationID").getAsString().equals("1000")));
        bar(rail, R.id.img_next3).performClick();
        ExpandableListView railList = favourites(rail, 3);
        // The Chinese name of group 0's first child is checked.
        assertEquals("臺北火車站", ((Line) railList.getExpandableListAdapter().getChild(0, 0)).name.Zh_tw);
        // Flat position 1 is group 0's first child only while that group is expanded; position 0
        // is the group header.
        railList.performItemClick(null, 1, 0);
        Intent station = shadowOf(rail).getNextStartedActivity();
        assertEquals(StationMapActivity.class.getName(), station.getComponent().getClassName());
        // A favourite opened from the rail list starts the station screen with type 3.
        assertEquals(3, station.getIntExtra("type", 0));

        // The home activity still takes tile taps after the rail map was opened over it.
        BicycleMapActivity bike = tapHome(home, R.id.img_uBike, BicycleMapActivity.class);
        GoogleMap bikeMap = map(bike);
        waitFor("bike markers", () -> bikeMap.getMarkersForTest().size() >= 3);
        bikeMap.clickMarkerForTest(markerAt(bikeMap, 25.0338, 121.5637));
        ShadowDialog.getLatestDialog().findViewById(R.id.img_star).performClick();
        waitFor("bike favourite", () -> server.stationFavs(me).stream().anyMatch(f -> f.get("stationID").getAsString().equals("500101002")));
        // On the bike map the favourites button is img_next2, not the rail map's img_next3.
        bar(bike, R.id.img_next2).performClick();
        Line fav = (Line) favourites(bike, 2).getExpandableListAdapter().getChild(0, 0);
        assertEquals("500101002", fav.stationID);
        // As in the station search, the bike favourite is checked by the sum of bikes and docks.
        assertTrue(fav.availableRent + fav.availableReturn > 0);
    }

    /** From the user's place, the bike map's "go" on the Daan Park station opens the door-to-door plan. */
    private TravelPlanningMapActivity planToDaanPark(double lat, double lng) {
        // Builds the door-to-door plan from wherever the device is placed to the Daan Park bike
        // station.
        BNActivity home = home(lat, lng);
        BicycleMapActivity bike = tapHome(home, R.id.img_uBike, BicycleMapActivity.class);
        GoogleMap map = map(bike);
        waitFor("bike markers", () -> map.getMarkersForTest().size() >= 3);
        // The Daan Park station is picked by position, and its go button hands off to the planning
        // screen.
        map.clickMarkerForTest(markerAt(map, 25.0300, 121.5355));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_go).performClick();
        TravelPlanningMapActivity plan = follow(bike, TravelPlanningMapActivity.class);
        // The start reads as STREET because the shadow geocodes the device's place to it.
        waitText(plan, R.id.tv_start, StreetGeocoder.STREET);
        everyWayPlanned(plan);
        return plan;
    }

    private static void everyWayPlanned(TravelPlanningMapActivity plan) {
        // A row still containing '-' counts as unplanned, so a finished label may hold no hyphen
        // at all; rows are waited on one after another.
        for (int row : new int[]{R.id.tv_taxi, R.id.tv_transit, R.id.tv_bike, R.id.tv_walk, R.id.tv_car})
            waitFor("every way planned", () -> !text(plan, row).contains("-") && !text(plan, row).equals(str(R.string.unable_plan)));
    }

    /** G16: taxi, transit, bike, walk and car compared from the user's place; the taxi books an order, transit (leaving now) opens the route. */
    @Test
    public void doorToDoorPlan() throws InterruptedException {
        // Signing in comes first because the taxi choice leads to an order.
        signIn("alice@example.com");
        TravelPlanningMapActivity plan = planToDaanPark(25.0478, 121.5170);
        // The bike fare must start with NT$, while transit only has to contain the currency string
        // somewhere.
        waitFor("bike fare", () -> text(plan, R.id.tv_bike2).startsWith("NT$"));
        assertTrue(text(plan, R.id.tv_transit2).contains(str(R.string.nt)));

        plan.findViewById(R.id.img_taxi).performClick();
        plan.findViewById(R.id.tv_ok).performClick();
        // Choosing taxi and confirming queues the order screen, whose bundle carries the fragment
        // type and the destination.
        Bundle order = shadowOf(plan).getNextStartedActivity().getBundleExtra("Bundle");
        assertEquals(BNFragmentEnum.OrderPostFragment, order.getSerializable("FragmentType"));
        // endLat is the latitude of the Daan Park marker that was tapped.
        assertEquals(25.0300, order.getDouble("endLat"), 1e-6);

        // leaving now: a way still opens when it is picked a while later
        plan.findViewById(R.id.img_now).performClick();
        // Picking now plans every way again, so each row is waited on afresh before the sleep.
        everyWayPlanned(plan);
        // Blocks the test thread for ten seconds of wall-clock time.
        Thread.sleep(10000);
        plan.findViewById(R.id.img_transit).performClick();
        plan.findViewById(R.id.tv_ok).performClick();
        Intent route = shadowOf(plan).getNextStartedActivity();
        assertEquals(RouteMapActivity.class.getName(), route.getComponent().getClassName());
        // From the planner the route screen gets type 1; homeRoutePlanning's route screen gets
        // type 0.
        assertEquals(1, route.getIntExtra("type", 0));
    }

    /** G17: the transit route step by step from Ximen: legs drawn, the first metro leg with its live trains, its station opened, a favourite route. */
    @Test
    public void followTransitRoute() {
        String me = signIn("alice@example.com");
        // Starts from Ximen, as the test's name says.
        TravelPlanningMapActivity plan = planToDaanPark(25.0421, 121.5082);
        // leaving tomorrow at 10:00, while the metro runs, whatever the time of the test
        java.util.Calendar tomorrow = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Taipei"));
        // Calendar rolls over months and years, so the last day of a month moves to the first of
        // the next.
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        plan.findViewById(R.id.ll_date).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog takes a zero-based month, the same as Calendar.MONTH, so no +1 is added
        // here, unlike in railSearch.
        date.updateDate(tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH), tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        plan.findViewById(R.id.ll_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the transit row is waited on, since it is the only way chosen after the date and
        // time change.
        waitFor("transit planned", () -> !text(plan, R.id.tv_transit).contains("-") && !text(plan, R.id.tv_transit).equals(str(R.string.unable_plan)));
        plan.findViewById(R.id.img_transit).performClick();
        plan.findViewById(R.id.tv_ok).performClick();
        RouteMapActivity route = launch(RouteMapActivity.class, shadowOf(plan).getNextStartedActivity());
        // At least three polylines mean the route's legs are drawn.
        waitFor("legs drawn", () -> map(route).getPolylinesForTest().size() >= 3);
        ListView steps = route.findViewById(R.id.route_list);
        // Holds the index of the first step that is not WALKING; -1 means none was found yet.
        int metro = -1;
        for (int i = 0; i < steps.getAdapter().getCount(); i++)
            if (metro < 0 && !"WALKING".equals(((com.RenreTia.Ride.DataType.GoogleAPI.Directions.Step) steps.getAdapter().getItem(i)).travel_mode))
                metro = i;
        // The metro step's position is both the list position and the item ID.
        steps.performItemClick(null, metro, metro);
        waitFor("the metro leg's next train", () -> route.findViewById(R.id.tv_time).getVisibility() == View.VISIBLE
                && text(route, R.id.tv_time).length() > 0);
        // the stop opens once the station records, asked for beside the train times, have come too
        waitFor("the stop opened", () -> {
            // The stop is clicked again on each poll until an activity is queued; peek leaves it
            // in the queue for getNextStartedActivity below.
            route.findViewById(R.id.tv_stopName).performClick();
            return shadowOf(route).peekNextStartedActivity() != null;
        });
        Intent station = shadowOf(route).getNextStartedActivity();
        assertEquals(StationMapActivity.class.getName(), station.getComponent().getClassName());
        // The opened station is BL11.
        assertEquals("BL11", station.getExtras().getString("stationID"));

        // The action-bar star on the route screen saves a favourite route, checked as a fav-1
        // record.
        bar(route, R.id.img_next3).performClick();
        waitFor("favourite route", () -> server.routeRecords(me).stream().anyMatch(r -> r.get("fav").getAsInt() == 1));
    }

    /** Opens the address picker the screen started for a result and confirms the map centre there, as the user does. */
    private Intent pickOnMap(Activity caller, int requestCode, LatLng at) {
        // Takes and removes the queued for-result intent, so callers must read it with peek before
        // calling this.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        GetAddressMapActivity picker = launch(GetAddressMapActivity.class, started.intent);
        // Moving the camera makes the picker look up the map centre, which the shadow answers with
        // STREET.
        map(picker).dragCameraForTest(CameraUpdateFactory.newLatLngZoom(at, 17));
        // The set button shows only once the centre's address is known.
        waitFor("address of the map centre", () -> picker.findViewById(R.id.img_set).getVisibility() == View.VISIBLE);
        picker.findViewById(R.id.img_set).performClick();
        // 300 is the result code the picker sets when a place is confirmed; callers pass it on to
        // receiveResult.
        assertEquals(300, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    /** G18: home route planning: start and end picked on the map, transit routes listed by preference, one opened step by step. */
    @Test
    public void homeRoutePlanning() {
        BNActivity home = home(25.0478, 121.5170);
        // The route tile opens the design screen, and its fragment is read once it shows.
        RouteDesignFirstActivity design = tapHome(home, R.id.img_route, RouteDesignFirstActivity.class);
        RouteDesignFirstFragment f = shown(design);
        f.getView().findViewById(R.id.tv_start).performClick();
        // Java evaluates the arguments from left to right, so the intent is peeked before
        // pickOnMap removes it from the queue.
        shadowOf(design).receiveResult(shadowOf(design).peekNextStartedActivityForResult().intent, 300,
                pickOnMap(design, 108, new LatLng(25.0421, 121.5082)));
        // The picked start shows the shadow's street.
        assertEquals(StreetGeocoder.STREET, ((TextView) f.getView().findViewById(R.id.tv_start)).getText().toString());
        f.getView().findViewById(R.id.tv_end).performClick();
        shadowOf(design).receiveResult(shadowOf(design).peekNextStartedActivityForResult().intent, 300,
                pickOnMap(design, 108, new LatLng(25.0334, 121.5353)));
        // The route list is filled again after each search, so the same view is reused for every
        // preference.
        ListView routes = f.getView().findViewById(R.id.route_list);
        // From Ximen to Daan Park: fastest (no preference) arrives first, fewer transfers rides one line and walks on,
        // less walking changes lines.
        for (int rb : new int[]{R.id.rb_time, R.id.rb_transfer, R.id.rb_walk}) {
            // The fastest option is the default, listed without a search, so the first pass only
            // waits.
            if (rb != R.id.rb_time) { // the default ones are listed once both ends are picked
                f.getView().findViewById(rb).performClick();
                f.getView().findViewById(R.id.tv_search).performClick();
            }
            waitFor("transit routes", () -> routes.getAdapter().getCount() > 1);
            // Only the first route's step summary decides the preference checks.
            String first = ((TextView) routes.getAdapter().getView(0, null, routes).findViewById(R.id.tv_steps)).getText().toString();
            if (rb != R.id.rb_time)
                assertEquals(first, rb == R.id.rb_walk, first.contains("板南線") && first.contains("淡水信義線"));
            else {
                List<String> arrivals = new ArrayList<>();
                for (int i = 0; i < routes.getAdapter().getCount(); i++)
                    arrivals.add(((TextView) routes.getAdapter().getView(i, null, routes).findViewById(R.id.tv_periodTime)).getText().toString().split(" - ")[1]);
                // Arrivals are compared as strings, which orders zero-padded times correctly,
                // since "09:05" comes before "10:00".
                assertEquals(arrivals.toString(), Collections.min(arrivals), arrivals.get(0));
            }
        }
        routes.performItemClick(null, 0, 0);
        Intent route = shadowOf(design).getNextStartedActivity();
        assertEquals(RouteMapActivity.class.getName(), route.getComponent().getClassName());
        // -1 as the default means a missing type extra fails the check rather than passing as 0.
        assertEquals(0, route.getIntExtra("type", -1));
        launch(RouteMapActivity.class, route);
    }

    /** G19: a bike search from a picked place to the Daan Park station walks to the station with bikes, rides, walks on; the first walk opens on its own map, which navigates in Google Maps; a search to a station over 3 km away rides to it. */
    @Test
    public void bikeRouteWalkToStation() {
        BNActivity home = home(25.0478, 121.5170);
        BicycleMapActivity bike = tapHome(home, R.id.img_uBike, BicycleMapActivity.class);
        GoogleMap map = map(bike);
        waitFor("bike markers", () -> map.getMarkersForTest().size() >= 3);
        // Opening the route panel shows the start field; tapping it starts the picker with request
        // code 110.
        bike.findViewById(R.id.route_search).performClick();
        bike.findViewById(R.id.postViewStartAddr).performClick();
        shadowOf(bike).receiveResult(shadowOf(bike).peekNextStartedActivityForResult().intent, 300,
                pickOnMap(bike, 110, new LatLng(25.0490, 121.5160)));
        // The Daan Park station is chosen as the destination from its marker's dialog.
        map.clickMarkerForTest(markerAt(map, 25.0300, 121.5355));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_destinationStation).performClick();
        bike.findViewById(R.id.route_search_btn).performClick();
        BNContentActivity search = launch(BNContentActivity.class, shadowOf(bike).getNextStartedActivity());
        ListView legs = shown(search).getView().findViewById(R.id.route_list);
        // Exactly three legs are expected: walk, ride and walk.
        waitFor("walk, ride, walk", () -> legs.getAdapter() != null && legs.getAdapter().getCount() == 3);
        assertTrue(texts(legs).toString(), texts(legs).containsAll(List.of("MRT Taipei Main Station(Exit M8)", "Daan Forest Park")));
        // The middle leg, the ride, opens the whole route on its own map, drawn as three
        // polylines.
        legs.performItemClick(null, 1, 1);
        RouteMapActivity ride = launch(RouteMapActivity.class, shadowOf(search).getNextStartedActivity());
        waitFor("walk, ride, walk drawn", () -> map(ride).getPolylinesForTest().size() == 3);

        // The first leg, a walk, opens a separate walking map through follow.
        legs.performItemClick(null, 0, 0);
        RouteSearchMapActivity walk = follow(search, RouteSearchMapActivity.class);
        GoogleMap walkMap = map(walk);
        // The walking map holds exactly two markers: the start and the station.
        waitFor("start and station", () -> walkMap.getMarkersForTest().size() == 2);
        // Called only for its check; it throws if no marker sits at the picked start.
        markerAt(walkMap, 25.0490, 121.5160);
        waitFor("walk distance", () -> text(walk, R.id.predict_text).matches("\\d+ m"));
        // The station label shows the start's caption while the distance label shows the station's
        // name.
        assertEquals(List.of(str(R.string.start_position_for_button), "MRT Taipei Main Station(Exit M8)"), List.of(text(walk, R.id.station_text), text(walk, R.id.distance_text)));

        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        // A Maps activity with a geo view filter is registered so that a geo: intent resolves in
        // the test's package manager.
        shadowOf(walk.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(walk.getPackageManager()).addIntentFilterForActivity(maps, geo);
        // The station's marker must be selected before the direction button does anything.
        walkMap.clickMarkerForTest(markerAt(walkMap, 25.0468, 121.5178));
        walk.findViewById(R.id.cl_direction).performClick();
        Intent nav = shadowOf(walk).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", nav.getPackage());
        // Uri.encode turns the station name's spaces into %20, and zoom 20 is part of the expected
        // geo URI.
        assertEquals(Uri.parse("geo:25.0468,121.5178?z=20&q=" + Uri.encode("MRT Taipei Main Station(Exit M8)")), nav.getData());

        // To the City Hall station, over 3 km away: the ride still starts by the start and ends at the station by the goal.
        map.clickMarkerForTest(markerAt(map, 25.0408, 121.5660));
        // The same bike screen and picked start are reused, with only the destination changed.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_destinationStation).performClick();
        bike.findViewById(R.id.route_search_btn).performClick();
        ListView far = shown(launch(BNContentActivity.class, shadowOf(bike).getNextStartedActivity())).getView().findViewById(R.id.route_list);
        waitFor("walk, ride, walk to City Hall", () -> far.getAdapter() != null && far.getAdapter().getCount() == 3);
        // Even for a station over 3 km away the ride is still bracketed by walks, starting at the
        // exit by the start.
        assertTrue(texts(far).toString(), texts(far).containsAll(List.of("MRT Taipei Main Station(Exit M8)", "MRT Taipei City Hall Stataion(Exit 3)")));
    }

    /** G20: the address picker finds a typed place and returns it (result 300) with the caller's mode; points outside Taiwan are refused. */
    @Test
    public void addressPickerSearchAndArea() {
        // Only sets permission, place and cached stations; the returned activity is not needed.
        home(25.0478, 121.5170);
        // The picker is opened directly with a mode, the Oversea flag false and an empty address.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GetAddressMapActivity.class)
                .putExtra("point_mode", "settingViewEndMap").putExtra("Oversea", false).putExtra("address", "");
        GetAddressMapActivity picker = launch(GetAddressMapActivity.class, open);
        AutoCompleteTextView field = picker.findViewById(R.id.act_address);
        field.setText("台北101");
        // Moves the main looper's clock forward 300 ms so work posted with up to that delay runs
        // before the wait.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        waitFor("suggestions", () -> field.getAdapter() != null && field.getAdapter().getCount() > 0);
        field.setText(field.getAdapter().getItem(0).toString());
        // The item listener is called directly, with null views and position 0, after the field
        // was set to the first suggestion.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor("place found", () -> picker.findViewById(R.id.img_set).getVisibility() == View.VISIBLE
                && text(picker, R.id.act_address).contains("Xinyi Rd"));
        picker.findViewById(R.id.img_set).performClick();
        assertEquals(300, shadowOf(picker).getResultCode());
        Intent back = shadowOf(picker).getResultIntent();
        assertEquals("settingViewEndMap", back.getStringExtra("point_mode"));
        // Latitude is checked within 1e-4 degrees, roughly ten metres.
        assertEquals(25.0339639, back.getDoubleExtra("lat", 0), 1e-4);
        // The result carries an English address and a Chinese minor address.
        assertTrue(back.getStringExtra("address").contains("Xinyi Rd") && back.getStringExtra("addressMinor").contains("信義路"));

        // The same intent opens a fresh picker for the check outside Taiwan.
        GetAddressMapActivity abroad = launch(GetAddressMapActivity.class, open);
        map(abroad).dragCameraForTest(CameraUpdateFactory.newLatLngZoom(new LatLng(35.68, 139.76), 15));
        waitFor("address of the map centre", () -> abroad.findViewById(R.id.img_set).getVisibility() == View.VISIBLE);
        abroad.findViewById(R.id.img_set).performClick();
        // Confirming a point outside Taiwan shows a toast and keeps the picker open instead of
        // returning a result.
        assertEquals(str(R.string.select_tw_area), ShadowToast.getTextOfLatestToast());
        assertTrue(!abroad.isFinishing());
    }

    /** Gates of the tiles: no location permission opens nothing; no guest key re-requests it; a guest's favourites ask for a login. */
    @Test
    public void transportGates() {
        // The app starts without home(), so no location permission is granted.
        BNActivity home = startApp();
        home.findViewById(R.id.img_train).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());
        // The permission request is the only intent queued; the map is never started.
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        home = home(25.0478, 121.5170);
        // Clearing the guest key makes the route and bike tiles start nothing until the key is
        // fetched again.
        sp().setGuestKey("");
        home.findViewById(R.id.img_route).performClick();
        home.findViewById(R.id.img_uBike).performClick();
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        // The cleared key is requested again in the background until it is no longer empty.
        waitFor("guest key requested again", () -> !sp().getGuestKey().isEmpty());

        // With the key back, the rail tile opens its map as usual.
        RailMapActivity rail = tapHome(home, R.id.img_train, RailMapActivity.class);
        waitFor("station markers", () -> map(rail).getMarkersForTest().size() >= 18);
        // A guest's favourites button on the rail map opens the login screen instead.
        bar(rail, R.id.img_next3).performClick();
        Bundle login = shadowOf(rail).getNextStartedActivity().getBundleExtra("Bundle");
        assertEquals(BNFragmentEnum.LoginFragment, login.getSerializable("FragmentType"));
        rail.findViewById(R.id.route_search).performClick();
        // The favourites entry in the route panel also sends a guest to login.
        rail.findViewById(R.id.loveLayout).performClick();
        assertEquals(BNFragmentEnum.LoginFragment, shadowOf(rail).getNextStartedActivity().getBundleExtra("Bundle").getSerializable("FragmentType"));
    }
}
