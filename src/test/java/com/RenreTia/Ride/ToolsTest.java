/*
 * Exercises DataManager's SQLite-backed cache and the app's Tools helpers against a running app.
 * The cache tests sign in, start the app and read state either through DataManager or through raw
 * row counts. One of them makes the server reject the session, to check which replies are kept and
 * replayed to observers. Others cover per-user sticker and mention history, the Method permission
 * and distance helpers, and ExtraInfoFormatModel's decoding of titles, dates and links into
 * TextViews.
 */
package com.RenreTia.Ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.DataType.GetPersonalInfo.GetPersonalInfoReq;
import com.RenreTia.Ride.DataType.GetPersonalInfo.GetPersonalInfoRes;
import com.RenreTia.Ride.DataType.StationMetro.StationMetroRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Tools.ExtraInfoFormatModel;
import com.RenreTia.Ride.Tools.Method;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observer;

/** Rules of the app's own Tools helpers and of the SQLite cache (BNSQLiteHelper) as DataManager uses them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest extends RideTestBase {

    private static int count(String table) {
        try (Cursor c = DataManager.getInstance().getSQLiteDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Asks for the signed-in user's own profile by using that user's ID as visitedID; the reply
     * reaches DataManager's observers rather than being returned.
     */
    private static void fetchOwnInfo() {
        GetPersonalInfoReq req = new GetPersonalInfoReq();
        req.visitedID = DataManager.getInstance().getSP().getUserID();
        DataManager.getInstance().updateGetPersonalInfoData(req);
    }

    /** Only status-0 replies are cached, by class name; a later failure keeps the cached reply, which replays. */
    @Test
    public void cacheKeepsSuccessfulRepliesAndReplaysThem() {
        signIn("alice@example.com");
        startApp();
        DataManager dm = DataManager.getInstance();
        waitFor("profile cached", () -> dm.getLocalData(GetPersonalInfoRes.class, false));
        // From here the server rejects the stored session, so the next profile fetch answers with
        // status 2, as the wait below expects.
        server.expireSessions();
        List<Object> seen = new ArrayList<>();
        // Records every object DataManager passes to its observers, in arrival order.
        Observer o = (obs, arg) -> seen.add(arg);
        dm.addObserver(o);
        fetchOwnInfo();
        waitFor("expired reply", () -> seen.stream().anyMatch(a -> a instanceof GetPersonalInfoRes && ((GetPersonalInfoRes) a).status == 2));
        // Cleared so that only the replays made by the two reads below are counted.
        seen.clear();

        // Each of the two reads below returns true and pushes the cached reply to observers once,
        // giving exactly two entries. Both have status 0, which shows the status-2 reply never
        // replaced the cached one.
        assertTrue(dm.getLocalData(GetPersonalInfoRes.class));
        // The record is keyed by the reply class's simple name, "GetPersonalInfoRes".
        assertTrue(dm.getAPIRecord("GetPersonalInfoRes", GetPersonalInfoRes.class, true));
        assertEquals(2, seen.size());
        for (Object replay : seen) {
            assertEquals(0, ((GetPersonalInfoRes) replay).status);
            assertEquals("Alice Chen", ((GetPersonalInfoRes) replay).userName);
        }
        // The request's name without the Res suffix finds no record, so the key is the reply class
        // name and not the API name.
        assertFalse(dm.getAPIRecord("GetPersonalInfo", GetPersonalInfoRes.class, false));
        // Removed so this recorder no longer receives notifications once the test ends.
        dm.deleteObserver(o);
    }

    /** Logout's clearLocalData empties every cache table and the session; a new app version empties the cache only. */
    @Test
    public void clearingAndNewVersionEmptyTheCache() {
        signIn("bob@example.com");
        BNActivity app = startApp();
        DataManager dm = DataManager.getInstance();
        waitFor("cache filled", () -> dm.getLocalData(StationMetroRes.class, false) && count("stationBus") > 0);
        // Adds a sticker row so the version change can be shown to clear the sticker table too.
        dm.saveStickerRecord(1L, "3");

        String version = app.getString(R.string.version);
        // Passing the same version keeps the cache; the next call with ".1" appended counts as a
        // new version and empties the station, bus and sticker tables, while the login flag stays
        // set.
        dm.checkVersion(version);
        assertTrue(dm.getLocalData(StationMetroRes.class, false));
        dm.checkVersion(version + ".1");
        assertFalse(dm.getLocalData(StationMetroRes.class, false));
        assertEquals(0, count("stationBus") + count("routeBus") + count("sticker"));
        assertTrue(dm.getSP().getIsLogin());

        dm.saveStickerRecord(2L, "4");
        // Unlike a version change, this also ends the session: the login flag turns false and the
        // user ID and access key become empty strings.
        dm.clearLocalData();
        assertEquals(0, count("api") + count("sticker"));
        assertFalse(dm.getSP().getIsLogin());
        assertEquals("", dm.getSP().getUserID());
        assertEquals("", dm.getSP().getAccessKey());
    }

    /** Stickers and mentions: one row per user and item, newest use first, each user sees only his own. */
    @Test
    public void stickersAndMentionsPerUser() {
        signIn("alice@example.com");
        startApp();
        DataManager dm = DataManager.getInstance();
        // With no rows for the user, the getter returns null rather than an empty list.
        assertNull(dm.getStickerRecord());
        dm.saveStickerRecord(100L, "1");
        dm.saveStickerRecord(200L, "2");
        // Saving sticker "1" again at 300 updates its row instead of adding one, so the list is
        // "1" (300) then "2" (200), newest use first.
        dm.saveStickerRecord(300L, "1");
        dm.saveMentionRecord(100L, "u1002");
        // A second mention of the same user keeps one row, now carrying the later timestamp 400.
        dm.saveMentionRecord(400L, "u1002");
        assertEquals(Arrays.asList("1", "2"), dm.getStickerRecord());
        assertEquals(1, dm.getMentionRecord().size());
        assertEquals(400L, dm.getMentionRecord().get(0).timestamp);

        // Switching the stored user ID to another seeded user hides the first user's rows, so both
        // getters return null.
        dm.getSP().setUserID(server.seeds().get("bob"));
        assertNull(dm.getStickerRecord());
        assertNull(dm.getMentionRecord());
    }

    /** Method: permissions must all be granted; the location gate asks (code 1101) and drops the tap; distances in metres. */
    @Test
    public void methodHelpers() {
        BNActivity app = startApp();
        String fine = Manifest.permission.ACCESS_FINE_LOCATION, contacts = Manifest.permission.READ_CONTACTS;
        // A null context always counts as not granted.
        assertFalse(Method.hasPermissions(null, fine));
        // Without the permission, hasLocationPermission returns false and requests
        // ACCESS_FINE_LOCATION with request code 1101, which the shadow records.
        assertFalse(Method.hasLocationPermission(app, app.findViewById(android.R.id.tabhost)));
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(1101, asked.requestCode);
        assertEquals(Arrays.asList(fine), Arrays.asList(asked.requestedPermissions));

        shadowOf(app.getApplication()).grantPermissions(fine);
        // Every permission passed must be granted: fine location alone is granted, so adding
        // contacts makes the check fail.
        assertFalse(Method.hasPermissions(app, fine, contacts));
        assertTrue(Method.hasPermissions(app, fine));
        // Once the permission is held, a null view is accepted and the result is true.
        assertTrue(Method.hasLocationPermission(app, null));

        // 0.01 degree of latitude is about 1108 m (roughly 110.8 km per degree), allowed to within
        // 2 m.
        assertEquals(1108, Method.getDistance(25.0, 121.5, 25.01, 121.5), 2);
        assertEquals(0, Method.getDistance(25.0478, 121.517, 25.0478, 121.517), 0.001);
        // Distance is symmetric: swapping the two points changes the result by less than 0.5 m.
        assertEquals(Method.getDistance(25.0478, 121.517, 25.034, 121.5645),
                Method.getDistance(25.034, 121.5645, 25.0478, 121.517), 0.5);
    }

    /** ExtraInfoFormatModel: "text|#colour" titles, epoch dates, "label|URL" links; empty fields hide their view. */
    @Test
    public void extraInfoDecoding() {
        BNActivity app = startApp();
        TextView title = new TextView(app), date = new TextView(app), link = new TextView(app);
        // The text is split at "|": the left part becomes the text and the right part is parsed as
        // a colour, and #FF0000 equals Color.RED.
        ExtraInfoFormatModel.titleDecode("Airport special|#FF0000", title);
        assertEquals("Airport special", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());

        long when = 1700000000000L;
        ExtraInfoFormatModel.dateDecode(String.valueOf(when), date);
        // A numeric string is read as epoch milliseconds and formatted as yyyy/MM/dd HH:mm; the
        // expected value uses the same pattern and default locale, so the check does not depend on
        // the machine's time zone.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(when)), date.getText().toString());
        // Non-numeric text is shown unchanged, and an empty string hides the view with GONE.
        ExtraInfoFormatModel.dateDecode("Every Friday", date);
        assertEquals("Every Friday", date.getText().toString());
        ExtraInfoFormatModel.dateDecode("", date);
        assertEquals(View.GONE, date.getVisibility());

        // "label|URL" shows the label, and a click starts an ACTION_VIEW intent carrying the URL
        // part as its data.
        ExtraInfoFormatModel.linkDecode(app, "Book now|https://www.shuttleapp.example/book", link);
        assertEquals("Book now", link.getText().toString());
        link.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.shuttleapp.example/book", open.getDataString());
        ExtraInfoFormatModel.linkDecode(app, "", link);
        assertEquals(View.GONE, link.getVisibility());
    }
}
