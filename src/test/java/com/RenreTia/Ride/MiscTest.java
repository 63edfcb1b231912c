/*
 * Robolectric tests for the app's side paths: saving a full-screen photo, the exit dialog on back,
 * the More tab's outbound links, help links that dial the hotline, location and GPS prompts before
 * the nearby-driver map opens, and station directions handed to the maps app. Each test drives
 * real views through click or pickItem, which flush the main looper after each interaction. The
 * started helper drains the activity's queue of started intents, so the assertions see only the
 * intents raised after the last drain. Permissions, GPS state and installed apps are set on
 * Robolectric shadows between clicks, which switches the branch the app takes.
 */
package com.RenreTia.Ride;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.MapModeActivity;
import com.RenreTia.Ride.Activity.StationMapActivity;
import com.RenreTia.Ride.Fragment.NewMainFragment;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiscTest extends RideTestBase {

    private static void click(View v) {
        // Click handlers often post their work. Idling the main looper afterwards runs that work
        // before the caller asserts on dialogs, toasts or started intents.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickItem(ListView list, int position) {
        // A fresh row view is built from the adapter with no convertView and passed as the clicked
        // view. The position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Every activity the caller started since the last call, oldest first. */
    private static List<Intent> started(Activity caller) {
        List<Intent> out = new ArrayList<>();
        // Each call to getNextStartedActivity removes an intent from the shadow's queue, and each
        // one is inserted at index 0. The drain order is therefore reversed, and the queue is left
        // empty, so calling this once just discards earlier intents.
        for (Intent i; (i = shadowOf(caller).getNextStartedActivity()) != null; )
            out.add(0, i);
        return out;
    }

    private static void assertView(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static void assertDialsHotline(Intent intent) {
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:" + str(R.string.consumer_hotline_number), intent.getDataString());
    }

    private static <F extends Fragment> F tabFragment(BNActivity app, Class<F> type) {
        // Waits until some fragment of the type is resumed, so the get() on the next line always
        // finds at least one instance. That call returns the first instance in the manager's list.
        waitFor(type.getSimpleName(), () -> app.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> type.isInstance(f) && f.isResumed()));
        return type.cast(app.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /** I1: a photo opens full-screen; saving asks for storage first, then writes it to DCIM. */
    @Test
    public void photoViewerSavesPicture() {
        Bundle b = new Bundle();
        b.putString("PhotoID", server.getBaseURL() + "/s3/seed/cue-taipei-101.png");
        BNContentActivity activity = openContent(BNFragmentEnum.PictureAlbumFragment, b);
        Fragment f = shown(activity);
        ImageView photo = f.getView().findViewById(R.id.img_photo);
        waitFor("photo shown", () -> photo.getDrawable() != null);

        click(f.getView().findViewById(R.id.tv_save));
        // No storage permission has been granted yet, so the first tap must only request it with
        // code 1101. No toast appears and nothing is written.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1101, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertNull(ShadowToast.getLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the grant, the same tap goes through to the save. The toast and the MediaStore
        // insert only exist on this second pass.
        click(f.getView().findViewById(R.id.tv_save));
        waitFor("saved", () -> str(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
        // get(0) is the first insert recorded on the resolver, and its RELATIVE_PATH column places
        // the file under DCIM.
        ContentValues row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("DCIM/RenreTia", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    /** I2: back on the main shell offers rating, the fan page or leaving. */
    @Test
    public void exitDialog() {
        BNActivity app = startApp();
        String[] links = {str(R.string.appStore), "https://www.facebook.com/ExampleFanPage/?fref=nf"};
        // For i = 0 and 1, back reopens the dialog and item i starts ACTION_VIEW on links[i]. The
        // activity keeps running, so the next iteration can press back again.
        for (int i = 0; i < 2; i++) {
            app.onBackPressed();
            assertEquals(str(R.string.exit_msg), ((TextView) latestDialog().findViewById(R.id.titletext)).getText().toString());
            pickItem(latestDialog().findViewById(R.id.listView), i);
            assertView(shadowOf(app).getNextStartedActivity(), links[i]);
            assertFalse(app.isFinishing());
        }
        app.onBackPressed();
        // Item 2 is the leave choice. Only this one finishes the activity.
        pickItem(latestDialog().findViewById(R.id.listView), 2);
        assertTrue(app.isFinishing());
    }

    /** I3: the More tab's links: store, fan club, policy, feedback mail, hotline. */
    @Test
    public void moreTabLinks() {
        BNActivity app = startApp();
        ((TabHost) app.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        View more = tabFragment(app, com.RenreTia.Ride.Fragment.LoginTypeFragment.class).getView();
        // Discards intents raised while the app and the tab started, so exactly the five clicks
        // below are counted.
        started(app);
        for (int id : new int[]{R.id.tv_evaluate, R.id.tv_fb, R.id.tv_policy, R.id.tv_connect, R.id.tv_service})
            click(more.findViewById(id));
        List<Intent> intents = started(app);
        assertEquals(5, intents.size());
        assertView(intents.get(0), str(R.string.appStore));
        assertView(intents.get(1), str(R.string.url_fan_club));
        assertView(intents.get(2), str(R.string.url_policy));
        // The fourth click wraps its mail in a chooser. The ACTION_SEND intent sits in the
        // chooser's EXTRA_INTENT, and the recipient is checked there.
        Intent mail = intents.get(3).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, intents.get(3).getAction());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{str(R.string.renretia_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertDialsHotline(intents.get(4));
    }

    /** I4: the help links of the sign-in and phone screens dial customer service (ACTION_DIAL). */
    @Test
    public void helpDialsCustomerService() {
        BNContentActivity login = openContent(BNFragmentEnum.LoginFragment, null);
        // On the sign-in screen the help entry sits in a dialog opened by the login view. Its own
        // list's first item dials the hotline.
        click(login.findViewById(R.id.login));
        click(latestDialog().findViewById(R.id.help));
        pickItem(latestDialog().findViewById(R.id.listview), 0);
        assertDialsHotline(shadowOf(login).getNextStartedActivity());

        signIn("carol@example.com");
        Bundle b = new Bundle();
        b.putBoolean("isVerify", false);
        // isVerify false opens the phone check screen, whose help view dials directly without a
        // list.
        BNContentActivity phone = openContent(BNFragmentEnum.PhoneCheckFragment, b);
        click(shown(phone).getView().findViewById(R.id.help));
        assertDialsHotline(shadowOf(phone).getNextStartedActivity());
    }

    /** Turns the GPS provider on or off as the screen's and the application's LocationManager see it. */
    private static void gps(Activity activity, boolean on) {
        // Both the activity context and the application context are set, so the provider state
        // holds whichever context the app asks for its LocationManager.
        for (Context c : new Context[]{activity, activity.getApplicationContext()})
            shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** I5: nearby drivers first ask for location (code 1101, the answer stored), then for GPS (settings resolution). */
    @Test
    public void locationPrompts() {
        BNActivity app = startApp();
        Context context = RuntimeEnvironment.getApplication();
        View nearby = tabFragment(app, NewMainFragment.class).getView().findViewById(R.id.img_nearbyDriver);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};

        // Without fine location, the first tap only requests it with code 1101, and
        // MapModeActivity must not appear among the started intents.
        click(nearby);
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(1101, asked.requestCode);
        assertArrayEquals(fine, asked.requestedPermissions);
        assertTrue(started(app).stream().noneMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(MapModeActivity.class.getName())));
        app.onRequestPermissionsResult(1101, fine, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, sp().getLocationRequest());

        shadowOf(app.getApplication()).grantPermissions(fine);
        app.onRequestPermissionsResult(1101, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, sp().getLocationRequest());
        gps(app, false);
        click(nearby);
        // With permission held but GPS off, the tap launches an IntentSender with request code
        // 2000 instead of opening the map.
        ShadowActivity.IntentSenderRequest resolution = shadowOf(app).getLastIntentSenderRequest();
        assertNotNull(resolution);
        assertEquals(2000, resolution.requestCode);
        // FLAG_NO_CREATE only returns an existing matching PendingIntent. If the app had not built
        // one for the location settings screen, this would be null. The equality check therefore
        // ties the resolution to that settings intent.
        PendingIntent settings = PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        assertEquals(settings.getIntentSender(), resolution.intentSender);

        gps(app, true);
        // With both permission and GPS in place, the third tap finally starts MapModeActivity.
        click(nearby);
        assertEquals(MapModeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** I6: a station's directions open the Google Maps app on a geo: point, else its app settings. */
    @Test
    public void directionsOpenGoogleMaps() {
        startApp();
        Bundle b = new Bundle();
        b.putInt("type", 3);
        b.putInt("region", 1);
        b.putString("stationID", "1000");
        b.putString("stationName", "臺北火車站");
        b.putString("stationNameEn", "Taipei");
        b.putString("address", "100台北市中正區北平西路3號");
        b.putString("distance", "");
        b.putString("predict", "");
        b.putDouble("Lat", 25.0478);
        b.putDouble("Lng", 121.517);
        StationMapActivity station = launch(StationMapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StationMapActivity.class).putExtras(b));
        GoogleMap map = ((MapFragment) station.getFragmentManager().findFragmentById(R.id.map)).getMapForTest();
        // Markers are added asynchronously, so the test waits for one before clicking it. The
        // click is what makes the direction view visible.
        waitFor("station marker", () -> !map.getMarkersForTest().isEmpty());
        map.clickMarkerForTest(map.getMarkersForTest().get(0));
        View direction = station.findViewById(R.id.cl_direction);
        assertEquals(View.VISIBLE, direction.getVisibility());
        started(station);

        // No activity can handle the geo intent yet, so the tap starts nothing and instead shows a
        // snackbar whose action opens the maps package's app-details settings.
        click(direction);
        assertTrue(started(station).isEmpty());
        View snackbarAction = station.findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(snackbarAction);
        click(snackbarAction);
        Intent appSettings = shadowOf(station).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals("package:com.google.android.apps.maps", appSettings.getDataString());

        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        // Registering a maps activity with a DEFAULT-category VIEW filter for the geo scheme lets
        // the same tap resolve. It then targets that package directly.
        shadowOf(station.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(station.getPackageManager()).addIntentFilterForActivity(maps, geo);
        click(direction);
        Intent open = shadowOf(station).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", open.getPackage());
        // The URI carries the station's Lat and Lng extras, zoom 20, and the Uri-encoded
        // stationName as the query.
        assertEquals(Uri.parse("geo:25.0478,121.517?z=20&q=" + Uri.encode("臺北火車站")), open.getData());
    }
}
