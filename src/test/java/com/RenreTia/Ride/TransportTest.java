/*
 * Robolectric tests drive the app's bus and metro screens end to end: each test fixes a location,
 * starts the app, waits for the stored stop, route and station tables, then opens the bus or MRT
 * map from a home tile and clicks markers, dialogs, keyboards and lists while checking the texts
 * shown. Screens chain in a fixed order (home, then map, then marker dialog, then station or route
 * screen), and each hop is picked up with follow on the activity that started it. Server-side
 * effects such as favourites and search history are checked by reading them back with post on the
 * test thread. The last tests call PTXGet directly and cover guest-key renewal and the bus tile's
 * permission and data gates.
 */
package com.RenreTia.Ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.BusMapActivity;
import com.RenreTia.Ride.Activity.BusRouteMapActivity;
import com.RenreTia.Ride.Activity.MRTImageMapActivity;
import com.RenreTia.Ride.Activity.MRTMapActivity;
import com.RenreTia.Ride.Activity.StationInfoMapActivity;
import com.RenreTia.Ride.Activity.StationMapActivity;
import com.RenreTia.Ride.DataType.Transport.Metro.MetroLiveBoard;
import com.RenreTia.Ride.Fragment.NewMainFragment;
import com.RenreTia.Ride.Fragment.Transport.BusStationRouteListFragment;
import com.RenreTia.Ride.Fragment.Transport.NearStationListFragment;
import com.RenreTia.Ride.Fragment.Transport.StationInformationFragment;
import com.RenreTia.Ride.Fragment.Transport.TrafficTransferFragment;
import com.RenreTia.Ride.Fragment.Transport.TransportRouteSearchFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Tools.Transport.PTXGet;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Jobs G1-G10: bus, route search, MRT, station boards, facilities and transfers. */
public class TransportTest extends RideTestBase {
    /**
     * Index 0 is latitude and index 1 longitude, the order home and busTileGates pass to locateAt;
     * from this point the MRT tests expect Taipei 101/World Trade Center as the nearest station.
     */
    static final double[] TAIPEI_101 = {25.0339, 121.5645};

    private static void transportStored() {
        // Polls until bus stops, bus routes and metro stations all report stored; home runs it
        // after startApp, and busTileGates runs it on an app that was started without a location
        // fix.
        waitFor("transport data", () -> DataManager.getInstance().getStationBus(false) && DataManager.getInstance().getRouteBus(false)
                && DataManager.getInstance().getLocalData(com.RenreTia.Ride.DataType.StationMetro.StationMetroRes.class, false));
    }

    /** Starts the app with a location fix at the point, once the transport data is stored. */
    private BNActivity home(double[] at) {
        // The fix is set before startApp so it is already in place when the app launches.
        locateAt(at[0], at[1]);
        BNActivity a = startApp();
        transportStored();
        return a;
    }

    private static GoogleMap map(Activity a) {
        // Casts the platform MapFragment registered under R.id.map, so an activity without one
        // fails here with a NullPointerException rather than a false assertion.
        return ((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMapForTest();
    }

    /** The marker whose title or snippet holds the text. */
    private static Marker marker(GoogleMap m, String text) {
        // Waits for a match first, so get() only runs once a marker exists; when several markers
        // match, the first in getMarkersForTest order is returned.
        waitFor("marker " + text, () -> m.getMarkersForTest().stream().anyMatch(x -> has(x, text)));
        return m.getMarkersForTest().stream().filter(x -> has(x, text)).findFirst().get();
    }

    private static boolean has(Marker x, String text) {
        // && binds tighter than ||, so this reads (title present and matching) or (snippet present
        // and matching); a null title still lets the snippet match, e.g. a snippet of
        // "BS-CITYHALL" matches the text "BS-CITYHALL".
        return x.getTitle() != null && x.getTitle().contains(text) || x.getSnippet() != null && x.getSnippet().contains(text);
    }

    private static String text(View root, int id) {
        // Works for any TextView subclass, which is how the EditText ed_routeSearch is read in
        // busKeyboardFindsRouteAndFollowsIt.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        // Searches from the window's decor view, so views inside attached fragments are found as
        // well as the activity's own.
        return text(a.getWindow().getDecorView(), id);
    }

    private static View dialog() {
        // ShadowDialog returns the most recently created dialog; the assertion fails if that
        // dialog was already dismissed, so callers must read it before anything closes it.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d.getWindow().getDecorView();
    }

    private static String title(Activity a) {
        // Reads the screen title through the view actionButton returns for R.id.tv_title.
        return ((TextView) actionButton(a, R.id.tv_title)).getText().toString();
    }

    /** A follow-up read on the stand-in backend, with the stored session. */
    private static JsonObject post(String path, String json) {
        // Gson's JsonParser reads leniently, so callers can pass unquoted keys such as
        // {type:5,mode:2}.
        JsonObject body = JsonParser.parseString(json).getAsJsonObject();
        // The three session fields are added last and would overwrite same-named keys in the
        // caller's JSON.
        body.addProperty("userID", sp().getUserID());
        body.addProperty("accessKey", sp().getAccessKey());
        body.addProperty("guestKey", sp().getGuestKey());
        Request r = new Request.Builder().url(server.getBaseURL() + "/v2_0/" + path)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        // Runs synchronously on the test thread; try-with-resources closes the response, and an
        // IOException becomes an AssertionError so the test fails rather than the helper returning
        // null.
        try (okhttp3.Response res = new OkHttpClient().newCall(r).execute()) {
            return JsonParser.parseString(res.body().string()).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private BusMapActivity busMap(BNActivity home) {
        // Needs a prior home() (location fix and stored data); otherwise busTileGates shows the
        // tile starts nothing.
        find(home, NewMainFragment.class).getView().findViewById(R.id.img_bus).performClick();
        BusMapActivity bus = follow(home, BusMapActivity.class);
        // Returns only after at least one stop marker is drawn, so callers can look markers up
        // straight away.
        waitFor("stop markers", () -> map(bus).getMarkersForTest().size() > 0);
        return bus;
    }

    private MRTMapActivity mrtMap(BNActivity home) {
        // Same path as busMap, through the MRT tile and the station markers.
        find(home, NewMainFragment.class).getView().findViewById(R.id.img_mrt).performClick();
        MRTMapActivity m = follow(home, MRTMapActivity.class);
        waitFor("station markers", () -> map(m).getMarkersForTest().size() > 0);
        return m;
    }

    /** The station board of Taipei 101/World Trade Center, opened from its marker on the MRT map. */
    private StationMapActivity station101(BNActivity home) {
        return station(mrtMap(home), "Taipei 101");
    }

    private StationMapActivity station(MRTMapActivity m, String name) {
        // a late nearby-stations reply would otherwise reach the station screen, which reads it as the favourites
        waitFor("map replies", () -> requestsInFlight() == 0);
        // Clicking the marker opens the station dialog, and its cl_stationInfo area starts the
        // StationMapActivity that follow picks up.
        map(m).clickMarkerForTest(marker(map(m), name));
        dialog().findViewById(R.id.cl_stationInfo).performClick();
        return follow(m, StationMapActivity.class);
    }

    private StationInformationFragment facilities(StationMapActivity st, String shown) {
        // Waiting for a known text also proves the fragment is showing the expected station's
        // data, which storedFacilitiesAreForTheirStationOnly relies on.
        st.findViewById(R.id.station_info_btn).performClick();
        StationInformationFragment f = find(st, StationInformationFragment.class);
        waitFor("facilities", () -> texts(f.getView()).contains(shown));
        return f;
    }

    /** Types a route name on the bus keyboard and opens the one route found, as a tap on it does. */
    private static void pickRoute(BusMapActivity bus, int... keys) {
        // Opens the keyboard first; the keys are then clicked in the order given, e.g. red, three,
        // zero build 紅30.
        bus.findViewById(R.id.station_search).performClick();
        for (int key : keys)
            bus.findViewById(key).performClick();
        ExpandableListView list = bus.findViewById(R.id.expandableListView);
        // Exactly one group with one child is required, so a key sequence that matches more than
        // one route fails here instead of opening the wrong one.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        // Only children of expanded groups get a flat list position, so the group is expanded
        // before the child's position is looked up.
        list.expandGroup(0);
        // With group 0 expanded, its header is at flat position 0 and the packed (0, 0) child maps
        // to flat position 1, which is clicked.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
    }

    /** G1: the bus map shows the stops around the user; a stop shows its routes and the walk there; the map searches where it is moved to. */
    @Test
    public void busMapShowsStopsAroundAndSearchesTheMap() {
        BusMapActivity bus = busMap(home(TAIPEI_101));
        GoogleMap m = map(bus);
        m.clickMarkerForTest(marker(m, "BS-CITYHALL"));
        View d = dialog();
        RecyclerView plates = d.findViewById(R.id.rv_busRoute);
        // Both conditions are polled together because the route plates and the walking distance
        // (text ending in " m") arrive independently.
        waitFor("routes and walk", () -> plates.getAdapter().getItemCount() > 0 && text(d, R.id.tv_information).contains(" m"));
        assertEquals("Taipei City Hall", text(d, R.id.tv_station));
        assertShows(bus.findViewById(R.id.subtitle_layout), "Taipei City Hall");
        assertTrue(texts(plates).toString(), texts(plates).containsAll(List.of("307", "Express 1", "Main Line 1")));

        // Moving the camera alone loads nothing; the marker BS-AIRPORT-T1 is looked for only after
        // the search button queries the new centre at zoom 15.
        m.dragCameraForTest(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0790, 121.2335), 15));
        bus.findViewById(R.id.search).performClick();
        marker(m, "BS-AIRPORT-T1");
    }

    /** G2: the bus keyboard (紅 3 0) finds route 紅30; its map shows the stops, directions and arrivals; a signed-in user follows a stop. */
    @Test
    public void busKeyboardFindsRouteAndFollowsIt() {
        signIn("alice@example.com");
        BusMapActivity bus = busMap(home(TAIPEI_101));
        // The built route name is asserted right after, from the search field's text.
        pickRoute(bus, R.id.btn_red, R.id.btn_three, R.id.btn_zero);
        assertEquals("紅30", text(bus, R.id.ed_routeSearch));

        BusRouteMapActivity route = follow(bus, BusRouteMapActivity.class);
        assertEquals("Red 30", title(route));
        ListView stops = route.findViewById(R.id.estimatedTimeListView);
        // Polls until the adapter has two rows and the direction text names Ximen, since arrivals
        // load after the route screen opens.
        waitFor("stops with arrivals", () -> stops.getAdapter().getCount() == 2 && text(route, R.id.routeA_text).contains("Ximen"));
        assertEquals("Taipei Main Station", text(route, R.id.stop_text));
        assertTrue(map(route).getMarkersForTest().size() >= 4);
        // Needs the earlier signIn; busTileGates shows the same kind of action-bar button opening
        // the login screen instead when signed out.
        actionButton(route, R.id.img_next2).performClick();
        // Reads the record list back with the same query used for other followed stops and checks
        // the route ID is in it.
        waitFor("favourite stop", () -> post("ptx/station/record", "{type:5,mode:2}").getAsJsonArray("results").toString().contains("TPE0008"));
    }

    /** G3: a stop lists every route calling there with its next bus; the star follows them all; a route opens its map. */
    @Test
    public void busStopListsRoutesAndFollowsThem() {
        signIn("alice@example.com");
        BusMapActivity bus = busMap(home(TAIPEI_101));
        map(bus).clickMarkerForTest(marker(map(bus), "BS-CITYHALL"));
        dialog().findViewById(R.id.cl_stationInfo).performClick();
        BusStationRouteListFragment f = find(bus, BusStationRouteListFragment.class);
        ListView routes = f.getView().findViewById(R.id.listView);
        // Waits for all eight routes before reading texts, since the list fills asynchronously.
        waitFor("routes", () -> routes.getAdapter().getCount() == 8);
        assertEquals("Taipei City Hall", title(bus));
        assertTrue(texts(routes).toString(), texts(routes).containsAll(List.of("307", "Express 1", "Commuter 1")));
        assertTrue(texts(routes).toString(), texts(routes).containsAll(List.of("往西門", "往松山車站"))); // each way by the stop it heads to
        f.getView().findViewById(R.id.img_love).performClick();
        // One star click is expected to store every listed route, so the record count must reach
        // the same eight.
        waitFor("followed", () -> post("ptx/station/record", "{type:5,mode:2}").getAsJsonArray("results").size() == 8);
        // Row 0 is expected to be 307, which the title of the opened route map confirms.
        routes.performItemClick(null, 0, 0);
        assertEquals("307", title(follow(bus, BusRouteMapActivity.class)));
    }

    /** G4: bus route search from one stop to another at 10:00 with fewer transfers lists the ride; the search goes to the history and the favourites. */
    @Test
    public void busRouteSearchListsRides() {
        signIn("alice@example.com");
        BusMapActivity bus = busMap(home(TAIPEI_101));
        GoogleMap m = map(bus);
        m.clickMarkerForTest(marker(m, "BS-CITYHALL"));
        dialog().findViewById(R.id.tv_originStation).performClick();
        m.clickMarkerForTest(marker(m, "BS-XINSHENG"));
        dialog().findViewById(R.id.tv_destinationStation).performClick();
        bus.findViewById(R.id.ll_startTime).performClick();
        // The start-time button opens a platform TimePickerDialog; updateTime and the positive
        // button stand in for a user picking 10:00.
        android.app.TimePickerDialog at = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        at.updateTime(10, 0);
        at.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The field shows hours and minutes zero-padded, e.g. 10 and 0 give "10:00".
        assertEquals("10:00", text(bus, R.id.starTime));
        bus.findViewById(R.id.route_search_btn).performClick();
        dialog().findViewById(R.id.tv_transfer).performClick();
        BNContentActivity c = follow(bus, BNContentActivity.class);
        TransportRouteSearchFragment f = shown(c);
        ListView rides = f.getView().findViewById(R.id.route_list);
        // Exactly one ride is expected for this origin, destination and time.
        waitFor("ride", () -> rides.getAdapter().getCount() == 1);
        List<String> t = texts(f.getView());
        assertTrue(t.toString(), t.containsAll(List.of("Taipei City Hall → Zhongxiao Xinsheng", "307", "Get on at Taipei City Hall", "Get off at Zhongxiao Xinsheng")));
        // The search itself is recorded under mode 1 (the history wait) and the star click under
        // mode 2 (the favourite wait), each checked to reach exactly one entry.
        waitFor("history", () -> post("ptx/route/record", "{type:5,mode:1}").getAsJsonArray("results").size() == 1);
        actionButton(c, R.id.img_next3).performClick();
        waitFor("favourite", () -> post("ptx/route/record", "{type:5,mode:2}").getAsJsonArray("results").size() == 1);
    }

    /** G5: the MRT map finds the nearest station and the walk; a place search finds the station by the place; a city switch clears the stations picked. */
    @Test
    public void mrtMapFindsNearestStationAndSearchesPlaces() {
        MRTMapActivity m = mrtMap(home(TAIPEI_101));
        // Both the station name and a distance ending in " m" must appear, since the walk is
        // filled in separately.
        waitFor("nearest station", () -> text(m, R.id.station_text).equals("Taipei 101/World Trade Center") && text(m, R.id.tv_distance).endsWith(" m"));
        m.findViewById(R.id.station_search).performClick();
        ((EditText) m.findViewById(R.id.ed_placeSearch)).setText("Ximending");
        ListView places = m.findViewById(R.id.lv_placeSearch);
        // Polls until the place search has two results; row 1 is then picked.
        waitFor("place found", () -> places.getAdapter().getCount() == 2);
        places.performItemClick(null, 1, 0);
        waitFor("station by the place", () -> text(m, R.id.station_text).equals("Ximen"));

        m.findViewById(R.id.route_search).performClick();
        m.findViewById(R.id.img_startStation).performClick();
        ListView stations = dialog().findViewById(R.id.station_list);
        // The start picker lists 20 stations for the current city, with Longshan Temple first.
        assertEquals(20, stations.getAdapter().getCount());
        stations.performItemClick(null, 0, 0);
        assertEquals("Longshan Temple", text(m, R.id.tv_startAddress));
        // Switching city clears the picked start and leaves the picker with no stations.
        m.findViewById(R.id.tv_kaohsiung).performClick();
        assertEquals("", text(m, R.id.tv_startAddress));
        m.findViewById(R.id.img_startStation).performClick();
        assertEquals(0, ((ListView) dialog().findViewById(R.id.station_list)).getAdapter().getCount());
    }

    /** G6: the MRT network diagram opens a tapped transfer station with both lines; the station picked comes back to the MRT map. */
    @Test
    public void mrtDiagramOpensTappedStation() {
        MRTMapActivity m = mrtMap(home(TAIPEI_101));
        actionButton(m, R.id.img_next3).performClick();
        MRTImageMapActivity diagram = follow(m, MRTImageMapActivity.class);
        // The toast is used as the signal that the diagram has loaded its stations and accepts
        // taps.
        waitFor("stations loaded", () -> str(R.string.click_station_get_info).equals(ShadowToast.getTextOfLatestToast()));
        diagram.findViewById(R.id.R10).performClick();
        StationMapActivity st = follow(diagram, StationMapActivity.class);
        // A transfer station arrives as its IDs joined by a comma, one per line.
        assertEquals("R10,BL12", st.getIntent().getStringExtra("stationID"));
        ListView board = st.findViewById(R.id.liveboard_listview);
        // The adapter can be null until the board loads, so it is checked before counting the four
        // rows for both lines.
        waitFor("both lines", () -> board.getAdapter() != null && board.getAdapter().getCount() == 4);
        st.onBackPressed();
        // Robolectric does not deliver activity results on its own, so each finished screen's
        // result code and intent are handed to the screen that started it, first the diagram and
        // then the MRT map; skipping either leaves station_text unchanged.
        shadowOf(diagram).receiveResult(st.getIntent(), shadowOf(st).getResultCode(), shadowOf(st).getResultIntent());
        diagram.onBackPressed();
        shadowOf(m).receiveResult(diagram.getIntent(), shadowOf(diagram).getResultCode(), shadowOf(diagram).getResultIntent());
        waitFor("picked station", () -> text(m, R.id.station_text).equals("Taipei Main Station"));
    }

    /** G7: a station board lists the next train each way; a signed-in user keeps the station as a favourite. */
    @Test
    public void stationBoardShowsNextTrainsAndKeepsFavourite() {
        signIn("alice@example.com");
        server.advanceClock(-120000); // the board's source updated two minutes ago
        StationMapActivity st = station101(home(TAIPEI_101));
        assertEquals("Taipei 101/World Trade Center", title(st));
        ListView board = st.findViewById(R.id.liveboard_listview);
        waitFor("board", () -> board.getAdapter() != null && board.getAdapter().getCount() == 2);
        // Keeps the first row's minutes, rebinds that row through getView, and checks the value is
        // unchanged, so binding must not rewrite the item's minutes.
        MetroLiveBoard.LiveBoard next = (MetroLiveBoard.LiveBoard) board.getAdapter().getItem(0);
        Integer minutes = next.EstimateTime;
        board.getAdapter().getView(0, null, board);
        assertEquals("a row bound again counts from the source's minutes", minutes, next.EstimateTime);
        List<String> t = texts(board);
        // Four texts are expected, with Tamsui first and Xiangshan third.
        assertTrue(t.toString(), t.get(0).equals("Tamsui") && t.get(2).equals("Xiangshan") && t.size() == 4);
        actionButton(st, R.id.img_next2).performClick();
        waitFor("favourite", () -> post("ptx/station/record", "{type:1,mode:2}").getAsJsonArray("results").toString().contains("R03"));
    }

    /** G8: station facilities list the exits, the lockers, the bike rule and the attractions near by; an exit opens on the map. */
    @Test
    public void stationFacilitiesListExitsAndLockers() {
        StationMapActivity st = station101(home(TAIPEI_101));
        // Waits for the first exit before reading the rest of the facilities.
        StationInformationFragment f = facilities(st, "1號出口");
        List<String> t = texts(f.getView());
        // containsAll compares whole strings, so the leading spaces in the locker and fee texts
        // must match exactly.
        assertTrue(t.toString(), t.containsAll(List.of("3號出口", " 每3小時20元", " 12 lockers", " 80 NTD")));
        // Attractions load separately from the facilities, so they are polled for.
        waitFor("attractions", () -> ((ListView) f.getView().findViewById(R.id.viewpoint_listview)).getCount() > 0);
        ((ListView) f.getView().findViewById(R.id.exit_listview)).performItemClick(null, 0, 0);
        StationInfoMapActivity exit = follow(st, StationInfoMapActivity.class);
        assertEquals("1號出口", text(exit, R.id.station_text));
        // The exit map is expected to show exactly two markers.
        assertEquals(2, map(exit).getMarkersForTest().size());
        f.getView().findViewById(R.id.mrt_bikemap_btn).performClick();
        // Checks that the bike rule button opens TransportMRTTaipeiBikeMapFragment inside the
        // station screen.
        find(st, com.RenreTia.Ride.Fragment.Transport.TransportMRTTaipeiBikeMapFragment.class);
    }

    /** Facilities are stored for the last station only: another station's stored facilities are not shown, its own are fetched. */
    @Test
    public void storedFacilitiesAreForTheirStationOnly() {
        MRTMapActivity m = mrtMap(home(TAIPEI_101));
        // Both stations are opened from the same MRT map, and station waits for in-flight requests
        // before each tap, so the second screen starts only after the first one's replies are in.
        facilities(station(m, "Taipei 101"), "電梯，近110台北市信義區信義路五段20號");
        StationInformationFragment f = facilities(station(m, "Xiangshan"), "電梯，近110台北市信義區信義路五段152號");
        // The first station's address must not appear among the second station's texts.
        assertTrue(texts(f.getView()).stream().noneMatch(x -> x.contains("信義路五段20號")));
    }

    /** G9, G10: transfers at a station count car parks and bike stations, list the lines and the railway, book a taxi from there; the car parks open on a map with a list. */
    @Test
    public void transfersShowNearbyParksOnMap() {
        signIn("alice@example.com");
        StationMapActivity st = station101(home(TAIPEI_101));
        st.findViewById(R.id.transport_info_btn).performClick();
        TrafficTransferFragment f = find(st, TrafficTransferFragment.class);
        List<String> shown = List.of("4 car parks nearby", "7 bike stations nearby", "Tamsui", "Xiangshan", "Songshan");
        // Counts, metro lines and railway line names are polled together because they fill in
        // independently.
        waitFor("transfers", () -> texts(f.getView()).containsAll(shown));
        f.getView().findViewById(R.id.taxiItem2).performClick();
        // getNextStartedActivity consumes the recorded intent; the taxi order arrives as a Bundle
        // extra holding the fragment type and the start address.
        Bundle order = shadowOf(st).getNextStartedActivity().getBundleExtra("Bundle");
        // String.valueOf accepts the serialized value whatever its type, and a null reads as
        // "null".
        assertEquals("OrderPostFragment", String.valueOf(order.getSerializable("FragmentType")));
        assertEquals("110台北市信義區信義路五段20號", order.getString("startAddr"));

        f.getView().findViewById(R.id.parkingText).performClick();
        StationInfoMapActivity parks = follow(st, StationInfoMapActivity.class);
        // The map is expected to show five markers, while the list below has four car-park rows.
        waitFor("car parks", () -> map(parks).getMarkersForTest().size() == 5);
        actionButton(parks, R.id.img_next3).performClick();
        ListView rows = find(parks, NearStationListFragment.class).getView().findViewById(R.id.listView);
        assertEquals(4, rows.getAdapter().getCount());
        // Distances below a kilometre show in metres and larger ones in kilometres with two
        // decimals, e.g. "244 m" and "2.38 km".
        assertTrue(texts(rows).toString(), texts(rows).containsAll(List.of("信義廣場地下停車場", "Distance : 244 m", "Distance : 2.38 km")));
        rows.performItemClick(null, 1, 0);
        // Tapping row 1 puts that car park's name in station_text.
        waitFor("car park picked", () -> text(parks, R.id.station_text).equals("市府轉運站停車場"));
    }

    /**
     * PTXGet as the transport jobs use it: path and Chinese names encoded, $select/$filter/$orderby
     * only when given, $format=JSON, the v3 switch for TRA objects, the raw answer on the main
     * thread, and "[]\n" both for nothing found and for a failed call (a route tap then says so).
     */
    @Test
    public void ptxQueriesAndEmptyAnswers() {
        String v2 = server.getBaseURL() + "/MOTC/v2/";
        // Each $ is percent-encoded, commas become %2C, spaces %20 and quotes %27; the path's
        // route name is encoded too, and the parameters come in the order select, filter, orderby,
        // then format.
        assertEquals(v2 + "Bus/Route/City/Taipei/%E7%B4%8530?%24select=RouteUID%2CStops&%24filter=RouteUID%20eq%20%27TPE0008%27"
                + "&%24orderby=StopStatus%2CEstimateTime&%24format=JSON", PTXGet.getURL("Bus/Route/City/Taipei/紅30", "RouteUID,Stops",
                "RouteUID eq 'TPE0008'", "StopStatus,EstimateTime", false));
        // Empty select, filter and orderby are left out entirely, leaving only $format, and the
        // final true turns the v2 path into v3.
        assertEquals(server.getBaseURL() + "/MOTC/v3/Rail/TRA/ODFare/1000/to/4400?%24format=JSON",
                PTXGet.getURL("Rail/TRA/ODFare/1000/to/4400", "", "", "", true));

        // Arrays give the callbacks somewhere to write, since a lambda may only capture
        // effectively final locals.
        String[] got = new String[4];
        boolean[] onMain = {true};
        PTXGet.getInstance().get("Rail/TRA/ODFare/1000/to/4400", "TrainType,Fares", "TrainType eq 6", "", true, r -> got[0] = r);
        PTXGet.getInstance().get("Rail/Metro/LiveBoard/TRTC", "StationID,EstimateTime", "StationID eq 'R03'", "EstimateTime desc", false, r -> {
            // &= folds every callback's check together, so one answer delivered off the main
            // looper turns the flag false for good.
            onMain[0] &= android.os.Looper.myLooper() == android.os.Looper.getMainLooper();
            got[1] = r;
        });
        // This filter matches no station, and the next call asks for a path that does not exist;
        // both must come back as PTXGet.EMPTY.
        PTXGet.getInstance().get("Rail/Metro/LiveBoard/TRTC", "", "StationID eq 'X99'", false, r -> got[2] = r);
        PTXGet.getInstance().get("Rail/Metro/Nothing/TRTC", false, r -> got[3] = r);
        waitFor("answers", () -> got[0] != null && got[1] != null && got[2] != null && got[3] != null);
        com.google.gson.JsonArray fares = JsonParser.parseString(got[0]).getAsJsonObject().getAsJsonArray("ODFares");
        assertEquals(1, fares.size());
        // $select limits each fare object to exactly the two keys asked for.
        assertEquals(java.util.Set.of("TrainType", "Fares"), fares.get(0).getAsJsonObject().keySet());
        com.google.gson.JsonArray board = JsonParser.parseString(got[1]).getAsJsonArray();
        assertEquals(2, board.size());
        // With EstimateTime desc, the first row's time must be at least the second's.
        assertTrue(onMain[0] && board.get(0).getAsJsonObject().get("EstimateTime").getAsInt() >= board.get(1).getAsJsonObject().get("EstimateTime").getAsInt());
        assertEquals(PTXGet.EMPTY, got[2]);
        assertEquals(PTXGet.EMPTY, got[3]);

        BusMapActivity bus = busMap(home(TAIPEI_101));
        // Set only after the bus map is up, so the stops load normally and only the route tap's
        // query goes to port 1 on the loopback address, which the test expects to fail.
        System.setProperty("ride.ptx", "http://127.0.0.1:1/MOTC/v2/");
        pickRoute(bus, R.id.btn_red, R.id.btn_three, R.id.btn_zero);
        waitFor("no information", () -> str(R.string.no_info).equals(ShadowToast.getTextOfLatestToast()));
        // A failed route query shows the message and opens no route screen.
        assertEquals(null, shadowOf(bus).getNextStartedActivity());
    }

    /** A stop's routes answered with status 1 (guest key rejected): the app fetches a new key and says the query failed. */
    @Test
    public void rejectedGuestKeyIsRenewed() {
        BusMapActivity bus = busMap(home(TAIPEI_101));
        // The old key is kept so the wait can tell a renewed key from the same one.
        String old = sp().getGuestKey();
        server.expireGuestKeys();
        map(bus).clickMarkerForTest(marker(map(bus), "BS-CITYHALL"));
        // Waits for a key that is both non-empty and different, since the renewal happens
        // asynchronously after the rejected query.
        waitFor("new guest key", () -> !sp().getGuestKey().isEmpty() && !sp().getGuestKey().equals(old));
        assertEquals(str(R.string.query_fail_msg), ShadowToast.getTextOfLatestToast());
        // The route list in the stop dialog is hidden after the failed query.
        assertEquals(View.GONE, dialog().findViewById(R.id.rv_busRoute).getVisibility());
    }

    /** The bus tile needs the location permission and stored stops (else it only asks for them again); favourites need a sign-in. */
    @Test
    public void busTileGates() {
        BNActivity home = startApp();
        View tile = find(home, NewMainFragment.class).getView().findViewById(R.id.img_bus);
        tile.performClick();
        // With no location fix, the tile only asks for fine location permission.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action; the
        // next call returning null proves nothing else was started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        locateAt(TAIPEI_101[0], TAIPEI_101[1]);
        transportStored();
        for (String table : new String[]{"stationBus", "routeBus", "updateinfo"})
            DataManager.getInstance().getSQLiteDatabase().delete(table, null, null);
        tile.performClick();
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        // The same stored-data checks as transportStored must pass again before busMap can open
        // the map.
        waitFor("stops stored again", () -> DataManager.getInstance().getStationBus(false) && DataManager.getInstance().getRouteBus(false));
        BusMapActivity bus = busMap(home);
        // Without a sign-in, the favourites button starts the login screen instead.
        actionButton(bus, R.id.img_next3).performClick();
        Intent login = shadowOf(bus).getNextStartedActivity();
        assertEquals("LoginFragment", String.valueOf(login.getBundleExtra("Bundle").getSerializable("FragmentType")));
    }
}
