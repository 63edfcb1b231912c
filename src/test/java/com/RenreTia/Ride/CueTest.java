/*
 * Drives the friend-cue screens end to end under Robolectric, against the server that RideTestBase
 * exposes. Each test signs a user in, opens the cue tab and works the views the way a user would.
 * Server state is seeded through api, the UI is driven by clicks, and results are checked both on
 * screen and by asking the server again through api. Rows are found by the words in their cue text
 * through the list adapter, never by a fixed position. Screens opened by a tap are reached with
 * follow, launch or the shadow's started-activity queue, and results from picker, gallery and crop
 * screens are passed back by hand with receiveResult.
 */
package com.RenreTia.Ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Constants;
import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.CueSaveMapActivity;
import com.RenreTia.Ride.Activity.DetailMapActivity;
import com.RenreTia.Ride.Adapter.FirendCue.CueListAdapter;
import com.RenreTia.Ride.DataType.FriendCue.CueList.CueListRes;
import com.RenreTia.Ride.DataType.FriendCue.CueSaveList.CueSaveListRes;
import com.RenreTia.Ride.Fragment.CueMemberFragment;
import com.RenreTia.Ride.Fragment.FriendCue.CueLeaveMessageFragment;
import com.RenreTia.Ride.Fragment.FriendCue.CueSaveListFragment;
import com.RenreTia.Ride.Fragment.FriendCue.FriendCueEvaluationFragment;
import com.RenreTia.Ride.Fragment.FriendCue.FriendCueModeFragment;
import com.RenreTia.Ride.Fragment.FriendCue.FriendCuePostFragment;
import com.RenreTia.Ride.Fragment.FriendCue.FriendCueSubFragment;
import com.RenreTia.Ride.Fragment.PersonalInfoFragment;
import com.RenreTia.Ride.Fragment.TagFriendFragment;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.rtchagas.pingplacepicker.PlacePickerActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

/** Jobs E1-E10: friend-cue posts, comments, places and the saved-cue map, through the app's screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CueTest extends RideTestBase {
    /**
     * Sign-in identities for every test. api, signIn and findUserByEmail all key on these strings,
     * so a server-side post and a UI session only refer to the same user when the same constant is
     * passed.
     */
    static final String ALICE = "alice@example.com", BOB = "bob@example.com", CAROL = "carol@example.com";

    // ---- helpers ----

    /** Signs in, grants location with a fix near Taipei 101 and starts the app. */
    private BNActivity app(String email) {
        // Both the session and the location fix are set before startApp, so the activity starts
        // with them already in place.
        signIn(email);
        locateAt(25.0336, 121.5648);
        return startApp();
    }

    /** The cue tab (T1) once its feed has loaded. */
    private FriendCueModeFragment feed(BNActivity app) {
        ((TabHost) app.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The fragment is looked up only after the tab switch, because switching tabs is what
        // brings it into the activity.
        FriendCueModeFragment f = find(app, FriendCueModeFragment.class);
        // Waiting for a non-empty feed lets callers look rows up at once. A test whose feed stays
        // empty would time out here instead.
        waitFor("feed", () -> cues(f.getView()).getCount() > 0);
        return f;
    }

    private static CueListAdapter cues(View root) {
        // Once header or footer views are added, a ListView wraps its adapter in a
        // HeaderViewListAdapter. Unwrapping it keeps positions from getItem aligned with cue
        // indices, not shifted by the extra rows.
        ListAdapter a = ((ListView) root.findViewById(android.R.id.list)).getAdapter();
        return (CueListAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
    }

    /** The position of the cue whose text holds the words, or -1. */
    private static int at(View root, String words) {
        // This is a linear scan in which the first substring match wins. For example, "Sunset"
        // still finds the cue after its text becomes "Sunset, then dinner", and
        // editAndDeleteOwnCue relies on that.
        CueListAdapter a = cues(root);
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i).content.contains(words))
                return i;
        return -1;
    }

    private static boolean has(View root, String words) {
        return at(root, words) >= 0;
    }

    private static CueListRes.Result item(View root, String words) {
        // The assertion runs first so that a missing cue fails with its words in the message,
        // rather than with getItem(-1).
        assertTrue("no cue \"" + words + "\"", has(root, words));
        return cues(root).getItem(at(root, words));
    }

    /** The bound row of the cue whose text holds the words. */
    private static View row(View root, String words) {
        assertTrue("no cue \"" + words + "\"", has(root, words));
        // Passing a null convertView binds a fresh row on every call. A row taken before a data
        // change does not show that change, so the tests fetch the row again after each action.
        return cues(root).getView(at(root, words), null, root.findViewById(android.R.id.list));
    }

    private static View bar(Activity a, int id) {
        // tv_left, tv_right and img_next3 live in the custom view of the support action bar, so
        // this only works on AppCompatActivity hosts.
        return ((AppCompatActivity) a).getSupportActionBar().getCustomView().findViewById(id);
    }

    /** Taps the item of the list dialog on top. */
    private static void choose(int position) {
        // Only the most recent dialog is searched, so the list dialog must be the last one opened.
        // The item click passes no view and uses the position as the id, and settle lets the
        // chosen action run before the method returns.
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        lv.performItemClick(null, position, position);
        settle();
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V first(View v, Class<V> type) {
        // This is a depth-first, pre-order search that returns the first match in child order, or
        // null. Callers dereference the result directly, so a layout without the type fails with a
        // NullPointerException.
        if (type.isInstance(v))
            return (V) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** In the stand-in place picker the host has just opened: searches, picks the first place, hands it back. */
    private void pickPlace(Activity host, String query) {
        // Taking the request off the host's queue consumes it, so the next call returns whatever
        // the host starts after the picker.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The picker is launched with the host's own intent, so it sees exactly the extras the
        // host sent.
        PlacePickerActivity picker = launch(PlacePickerActivity.class, started.intent);
        View root = picker.findViewById(android.R.id.content);
        EditText search = first(root, EditText.class);
        search.setText(query);
        // The search runs from the keyboard action, not from typing, and its results arrive
        // asynchronously, hence the wait below.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView places = first(root, ListView.class);
        waitFor("places found", () -> places.getAdapter().getCount() > 0);
        places.performItemClick(null, 0, 0);
        // The picker's result code and intent are delivered to the host as if the picker had
        // finished. Without this step the host would never receive the place.
        shadowOf(host).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    /** In the gallery the host has just opened: picks a new JPEG, then crops it in the crop screen that follows. */
    private void pickPhoto(Activity host) throws IOException {
        // The gallery request is taken off the queue first. The crop request only appears after
        // the gallery result is delivered.
        ShadowActivity.IntentForResult gallery = shadowOf(host).getNextStartedActivityForResult();
        File f = new File(host.getCacheDir(), "photo.jpg");
        // A real 64x48 JPEG is written to the cache directory, so the crop screen has a decodable
        // file at the path that follows.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        LocalMedia m = new LocalMedia();
        m.setPath(Uri.fromFile(f).toString());
        // The result carries a single LocalMedia under the picture library's selection extra,
        // which is the shape the host reads the pick from.
        shadowOf(host).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(PictureConfig.EXTRA_RESULT_SELECTION, new ArrayList<>(Collections.singletonList(m))));
        // This is the second request the host starts, and it appears only in response to the
        // gallery result above.
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        CropImageActivity cropper = launch(CropImageActivity.class, crop.intent);
        View root = cropper.findViewById(android.R.id.content);
        // In the crop layout, the first Button and the view at index 1 of its parent share a
        // button row. The test presses the view at index 1 and later expects one uploaded photo,
        // so that press must end the crop with a result.
        Button cancel = first(root, Button.class);
        ((ViewGroup) cancel.getParent()).getChildAt(1).performClick();
        shadowOf(host).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        settle();
    }

    private static String post(String email, String text, int category, int privacy) {
        // The text is placed inside single-quoted JSON as it stands, so it must not contain a
        // single quote. Every cue posted this way gets the same museum place and one photo URL,
        // and the method returns the cueID from the reply.
        return api(email, "cue/post", "{'content':'" + text + "','category':" + category + ",'privacy':" + privacy
                + ",'photo':['" + server.getBaseURL() + "/s3/seed/x.png'],'location':{'name':'國立故宮博物院','placeID':['ChIJnationalpalacemuseum000'],"
                + "'address':'111台灣台北市士林區至善路二段221號','latlng':[25.1024,121.5485]}}").get("cueID").getAsString();
    }

    // ---- E1 ----

    /** E1: the feed lists cues by category, and by scope: public, friends, own. */
    @Test
    public void feedFiltersByCategoryAndScope() {
        post(CAROL, "Carol at the museum", 1, 0);
        post(BOB, "Bob at the museum", 1, 0);
        BNActivity app = app(ALICE);
        FriendCueModeFragment f = feed(app);
        CueListAdapter a = cues(f.getView());
        // The expected five are the two cues just posted plus the cues the server already returns
        // for this user.
        waitFor("5 public cues", () -> a.getCount() == 5);
        f.getView().findViewById(R.id.tv_restaurant).performClick();
        // The category filter is applied on reload, so the count is polled. Only the dumpling cue
        // is expected to remain.
        waitFor("restaurants", () -> a.getCount() == 1 && a.getItem(0).content.startsWith("Xiaolongbao"));
        assertShows(row(f.getView(), "Xiaolongbao"), str(R.string.restaurant));
        f.getView().findViewById(R.id.tv_viewpoint).performClick();
        waitFor("viewpoints", () -> a.getCount() == 3);
        f.getView().findViewById(R.id.tv_all).performClick();
        waitFor("all", () -> a.getCount() == 5);

        TextView scope = (TextView) bar(app, R.id.tv_left);
        // The scope label starts on the public option. The two picks below switch it through the
        // dialog that the label opens.
        assertEquals(str(R.string.public_option), scope.getText().toString());
        scope.performClick();
        choose(1);
        // Item 1 of the scope dialog narrows the feed to friends' cues, and the label text changes
        // with it.
        waitFor("friends' cues", () -> a.getCount() == 4 && scope.getText().toString().equals(str(R.string.friend_option)));
        scope.performClick();
        choose(2);
        // Item 2 narrows the feed to the user's own cues. The check on the first row's hostName
        // shows the list really changed, not only its size.
        waitFor("own cues", () -> a.getCount() == 2 && a.getItem(0).hostName.equals("Alice Chen"));
    }

    /** E1 rule: a feed reply saying the access key expired shows the message, then logs out. */
    @Test
    public void feedLogsOutOnExpiredKey() {
        FriendCueModeFragment f = feed(app(ALICE));
        // Sessions are expired before the refresh, so the refresh reply is the one that carries
        // the expiry.
        server.expireSessions();
        f.onRefresh();
        waitFor("expired dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(str(R.string.accesskey_expired_msg)));
        // The test confirms the dialog first and only then waits for the login flag to clear.
        ok();
        waitFor("logged out", () -> !sp().getIsLogin());
    }

    /** E1 cache: the default feed is kept and shown again on a start without network. */
    @Test
    public void feedReplaysCacheOffline() {
        // The first, online run fills the cache with the default feed.
        feed(app(ALICE));
        // Closing every activity makes the next launch a fresh start rather than a resume.
        closeActivities();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info means the device reports no connection, so the feed can only
        // come from the cache.
        shadowOf(cm).setActiveNetworkInfo(null);
        BNActivity app = launch(BNActivity.class, new Intent(RuntimeEnvironment.getApplication(), BNActivity.class));
        ((TabHost) app.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        FriendCueModeFragment f = find(app, FriendCueModeFragment.class);
        // Three is the size of the default feed when it was cached, because this test posts no
        // cues of its own.
        waitFor("cached feed", () -> cues(f.getView()).getCount() == 3);
    }

    /** E1 paging: "load more" continues after the last cue held, without repeating it. */
    @Test
    public void feedLoadsMoreWithoutRepeats() {
        // Twenty extra cues make the first page full, so the feed has more to load.
        for (int i = 0; i < 20; i++)
            post(BOB, "Walk " + i, 1, 0);
        FriendCueModeFragment f = feed(app(ALICE));
        CueListAdapter a = cues(f.getView());
        waitFor("first page", () -> a.getCount() == 20);
        f.onLoadMore();
        // The second page adds the three remaining cues, giving 23 in all.
        waitFor("next page", () -> a.getCount() == 23);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < a.getCount(); i++)
            ids.add(a.getItem(i).cueID);
        // A set of IDs the same size as the count shows that no cue came back twice across the
        // page boundary.
        assertEquals(23, ids.size());
    }

    /** E2: a post with a place from the picker, a tagged friend, a picked and cropped photo (uploaded to S3), text and privacy. */
    @Test
    public void postCueWithPlaceAndPhoto() throws IOException {
        BNActivity app = app(ALICE);
        FriendCueModeFragment f = feed(app);
        // The post button opens the place picker first. The post form only appears once a place
        // has been returned.
        f.getView().findViewById(R.id.ll_post).performClick();
        pickPlace(app, "Taipei 101");
        BNContentActivity content = follow(app, BNContentActivity.class);
        FriendCuePostFragment form = shown(content);
        form.getView().findViewById(R.id.tv_friendTag).performClick();
        TagFriendFragment tag = find(content, TagFriendFragment.class);
        ListView friends = tag.getView().findViewById(R.id.list);
        waitFor("friends", () -> friends.getAdapter().getCount() == 1);
        // A real bound row is passed as the clicked view, because the selection handler may read
        // from it.
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
        ((EditText) tag.getView().findViewById(R.id.userEdit)).setText("Carol");
        // The tag line is later expected to show only the friend picked from the list, even though
        // a name was typed into the search field.
        bar(content, R.id.tv_right).performClick();
        waitFor("form again", () -> shown(content) == form && form.getView() != null);
        View v = form.getView();
        assertEquals("台北101", ((TextView) v.findViewById(R.id.ed_placeName)).getText().toString());
        assertEquals("Bob Lin", ((TextView) v.findViewById(R.id.tv_friendTag)).getText().toString());
        ((ViewGroup) v.findViewById(R.id.scrollLayout)).getChildAt(0).performClick();
        // The photo slot clicked just before started the gallery on the content activity, so the
        // results go back to that activity.
        pickPhoto(content);
        ((EditText) v.findViewById(R.id.ed_description)).setText("Night view #taipei");
        // The privacy choice made here is what produces the privacy value 1 checked on the server
        // below.
        v.findViewById(R.id.tv_friend).performClick();
        // The count is taken before posting, so the check at the end proves that exactly one new
        // object was uploaded.
        int keys = server.s3Keys().size();
        bar(content, R.id.tv_right).performClick();
        waitFor("posted", () -> content.isFinishing());
        // The newest of the user's own cues is read back from the server, so every field is
        // checked as it was stored, not as it is shown.
        JsonObject cue = api(ALICE, "cue/list", "{'mode':2,'limit':1}").getAsJsonArray("results").get(0).getAsJsonObject();
        assertEquals("Night view #taipei", cue.get("content").getAsString());
        assertEquals(1, cue.get("privacy").getAsInt());
        assertEquals("台北101", cue.getAsJsonObject("location").get("name").getAsString());
        assertEquals(server.findUserByEmail(BOB), cue.getAsJsonArray("tags").get(0).getAsJsonObject().get("userID").getAsString());
        String photo = cue.getAsJsonArray("photo").get(0).getAsJsonObject().get("normal").getAsString();
        assertTrue(photo, photo.startsWith(Constants.getS3URL()));
        assertEquals(keys + 1, server.s3Keys().size());
    }

    /** E3: the author edits her cue's text and category, then deletes it. */
    @Test
    public void editAndDeleteOwnCue() {
        BNActivity app = app(ALICE);
        FriendCueModeFragment f = feed(app);
        // Item 0 of the menu on the user's own cue opens the edit form in a content activity.
        row(f.getView(), "Sunset").findViewById(R.id.img_more).performClick();
        choose(0);
        BNContentActivity content = follow(app, BNContentActivity.class);
        View v = ((Fragment) shown(content)).getView();
        ((EditText) v.findViewById(R.id.ed_description)).setText("Sunset, then dinner");
        v.findViewById(R.id.tv_restaurant).performClick();
        bar(content, R.id.tv_right).performClick();
        waitFor("edited", () -> content.isFinishing());
        // After the edit, two of the user's own cues fall under the new category.
        JsonObject mine = api(ALICE, "cue/list", "{'mode':2,'category':2}");
        assertEquals(2, mine.getAsJsonArray("results").size());

        // The feed does not change on its own after the edit screen closes, so it is refreshed
        // before the new text is looked for.
        f.onRefresh();
        waitFor("edit shown", () -> has(f.getView(), "Sunset, then dinner"));
        row(f.getView(), "Sunset").findViewById(R.id.img_more).performClick();
        // Item 2 of the same menu deletes the cue, and ok answers the confirmation that follows.
        choose(2);
        ok();
        waitFor("deleted", () -> cues(f.getView()).getCount() == 2);
        assertEquals(str(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }

    /** E4: like, save, copy and share another user's cue, then hide it. */
    @Test
    public void likeSaveCopyShareAndHide() {
        BNActivity app = app(ALICE);
        FriendCueModeFragment f = feed(app);
        CueListAdapter a = cues(f.getView());
        // The ID is captured before any action, because the share link asserted later is built
        // from it.
        String id = item(f.getView(), "Morning hike").cueID;
        row(f.getView(), "Morning hike").findViewById(R.id.tv_like).performClick();
        // The like updates the row locally. One like and state 2 are expected before any refresh.
        waitFor("liked", () -> item(f.getView(), "Morning hike").likes.length == 1 && item(f.getView(), "Morning hike").state == 2);
        row(f.getView(), "Morning hike").findViewById(R.id.tv_save).performClick();
        waitFor("saved", () -> api(ALICE, "cue/save/list", "{}").getAsJsonArray("results").size() == 1);
        f.onRefresh();
        // After a refresh, the state comes from the server and reflects the save as well, so it
        // differs from the local value.
        waitFor("state from server", () -> item(f.getView(), "Morning hike").state == 4);

        String link = Constants.getWebsiteURL() + "cue?id=" + id;
        row(f.getView(), "Morning hike").findViewById(R.id.img_more).performClick();
        // On another user's cue, item 0 of the menu copies the link, whereas on the user's own cue
        // item 0 edits it.
        choose(0);
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, cb.getPrimaryClip().getItemAt(0).getText().toString());
        row(f.getView(), "Morning hike").findViewById(R.id.tv_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Share starts a chooser whose wrapped intent carries the same link as the copied text.
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        row(f.getView(), "Morning hike").findViewById(R.id.img_more).performClick();
        // Item 1 of the menu hides the cue, which leaves two rows.
        choose(1);
        waitFor("hidden", () -> a.getCount() == 2);
        assertEquals(str(R.string.hidden_success), ShadowToast.getTextOfLatestToast());
    }

    /** E5: comment on a cue, open the author of a comment, delete one's own comment. */
    @Test
    public void commentAndDeleteComment() {
        BNActivity app = app(ALICE);
        FriendCueModeFragment f = feed(app);
        row(f.getView(), "Xiaolongbao").findViewById(R.id.tv_commend).performClick();
        BNContentActivity content = follow(app, BNContentActivity.class);
        CueLeaveMessageFragment board = shown(content);
        ListView list = board.getView().findViewById(R.id.list);
        // The board opens with two comments already on the cue.
        waitFor("comments", () -> list.getAdapter().getCount() == 2 && texts(list).toString().contains("Best dumplings"));
        ((EditText) board.getView().findViewById(R.id.ed_text)).setText("See you there");
        board.getView().findViewById(R.id.tv_ok).performClick();
        waitFor("my comment", () -> list.getAdapter().getCount() == 3);
        // The row at position 1 belongs to a comment by BOB, and tapping it opens that user's
        // profile with their ID in the bundle.
        list.performItemClick(null, 1, 1);
        Intent author = shadowOf(content).getNextStartedActivity();
        assertEquals(server.findUserByEmail(BOB), author.getBundleExtra("Bundle").getString("visitedID"));
        // A long press on the row at position 2, the comment just written, brings up the menu.
        // Item 0 and the confirmation then delete it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        choose(0);
        ok();
        waitFor("deleted", () -> list.getAdapter().getCount() == 2);
        // The cue ID comes from the content activity's own intent, so the server check below reads
        // the same cue the board showed.
        String id = content.getIntent().getBundleExtra("Bundle").getString("cueID");
        // The remaining message count is read from the server as the cue's author, independent of
        // what the list shows.
        assertEquals(1, api(BOB, "GetCueMessage", "{'cueID':'" + id + "'}")
                .getAsJsonObject("results").getAsJsonArray("message").size());
    }

    /** E6: a shared link to a deleted cue says so and closes; a link to a cue opens it, with its activity's length (a guest's like asks for login). */
    @Test
    public void deepLinkOpensCue() {
        long at = System.currentTimeMillis() + 86400000L; // a three-hour activity tomorrow
        // Two cues are made: one that is deleted at once, and one with a start and end time three
        // hours apart, as the assertion on the period text checks.
        String gone = post(BOB, "Old news", 1, 0), id = api(BOB, "cue/post", "{'content':'Lantern festival #night','category':3,'privacy':0,'activityTime':" + at
                + ",'activityEndTime':" + (at + 3 * 3600000L) + ",'photo':['" + server.getBaseURL() + "/s3/seed/x.png'],'location':{'name':'國立故宮博物院',"
                + "'address':'111台灣台北市士林區至善路二段221號','latlng':[25.1024,121.5485]}}").get("cueID").getAsString();
        api(BOB, "DeleteCue", "{'cueID':'" + gone + "'}");
        sp().setIsUsed(true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shuttleapp.example/cue?id=" + gone));
        // The app is launched from a view intent with no one signed in, so it first has to obtain
        // a guest key.
        BNActivity app = launch(BNActivity.class, link.setClass(RuntimeEnvironment.getApplication(), BNActivity.class));
        waitFor("guest key", () -> !sp().getGuestKey().isEmpty());
        BNContentActivity deleted = follow(app, BNContentActivity.class);
        waitFor("gone dialog", () -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(str(R.string.author_already_delete)));
        ok();
        // Confirming the dialog for a deleted cue closes the screen that showed it.
        assertTrue(deleted.isFinishing());

        Intent second = deleted.getIntent();
        // The intent the link produced is reused with the other cue's ID swapped in, which opens a
        // cue the same way a link would.
        second.getBundleExtra("Bundle").putString("cueID", id);
        BNContentActivity content = launch(BNContentActivity.class, new Intent(second));
        FriendCueSubFragment sub = shown(content);
        waitFor("the cue", () -> cues(sub.getView()).getCount() == 1);
        assertShows(row(sub.getView(), "Lantern"), "Lantern festival");
        // The period text comes from the end time minus the start time: 3 × 3,600,000 ms gives
        // three hours.
        assertEquals("（3小時）", ((TextView) row(sub.getView(), "Lantern").findViewById(R.id.tv_activityPeriod)).getText().toString());
        row(sub.getView(), "Lantern").findViewById(R.id.tv_like).performClick();
        // A guest's like does not go to the server. It starts a content activity that opens the
        // login fragment.
        assertEquals(BNFragmentEnum.LoginFragment, shadowOf(content).getNextStartedActivity().getBundleExtra("Bundle").getSerializable("FragmentType"));
    }

    /** E7: the tagged people of a cue, and a profile opened from them; the people who liked a cue, from its like count. */
    @Test
    public void taggedMembersOpenProfiles() {
        String alice = server.findUserByEmail(ALICE), carol = server.findUserByEmail(CAROL);
        // The cue tags both the signed-in user and CAROL. The list at tv_tagMore should therefore
        // hold two people, and position 1 should be CAROL.
        api(BOB, "cue/post", "{'content':'Team lunch','category':2,'privacy':0,'photo':['p'],'location':{'name':'Lunch','placeID':['x'],"
                + "'address':'Taipei','latlng':[25.03,121.56]},'tags':[{'userID':'" + alice + "','userName':'Alice Chen'},{'userID':'" + carol + "','userName':'Carol Wu'}]}");
        BNActivity app = app(ALICE);
        FriendCueModeFragment f = feed(app);
        // Tapping the like count opens the list of people who liked the cue.
        row(f.getView(), "Xiaolongbao").findViewById(R.id.tv_count).performClick();
        CueMemberFragment likers = shown(follow(app, BNContentActivity.class));
        ListView likes = likers.getView().findViewById(R.id.list);
        waitFor("bob likes it", () -> likes.getAdapter().getCount() == 1);
        assertShows(likes.getAdapter().getView(0, null, likes), "Bob Lin");
        // The feed fragment's view is still there after another activity has opened, so its rows
        // can still be read.
        View lunch = row(f.getView(), "Team lunch");
        assertShows(lunch, "Alice Chen");
        lunch.findViewById(R.id.tv_tagMore).performClick();
        BNContentActivity content = follow(app, BNContentActivity.class);
        CueMemberFragment members = shown(content);
        ListView list = members.getView().findViewById(R.id.list);
        waitFor("two tagged", () -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, 1, 1);
        // The profile replaces the fragment inside the same content activity rather than starting
        // a new activity, so the test polls the shown fragment.
        waitFor("carol's profile", () -> shown(content) instanceof PersonalInfoFragment);
        assertEquals(carol, ((Fragment) shown(content)).getArguments().getString("visitedID"));
    }

    /** E8: the place of a cue: Google rating, hours, phone, reviews and photos; dial and map from there. */
    @Test
    public void placeEvaluationShowsGoogleDetails() {
        BNActivity app = app(ALICE);
        FriendCueModeFragment f = feed(app);
        row(f.getView(), "Xiaolongbao").findViewById(R.id.tv_placeName).performClick();
        BNContentActivity content = follow(app, BNContentActivity.class);
        FriendCueEvaluationFragment e = shown(content);
        View v = e.getView();
        // The phone number is the last detail the test waits for. Once it is there, the rating,
        // reviews and hours are checked without waiting.
        waitFor("details", () -> ((TextView) v.findViewById(R.id.tv_telephone)).getText().toString().equals("02 2321 8928"));
        assertEquals("4.4", ((TextView) v.findViewById(R.id.tv_evaluation)).getText().toString());
        assertEquals(3, ((ListView) v.findViewById(R.id.listView)).getAdapter().getCount());
        // The hours list has one row for each day of the week.
        assertEquals(7, ((ListView) v.findViewById(R.id.weekday_listview)).getAdapter().getCount());
        RecyclerView photos = v.findViewById(R.id.photo_recyclerview);
        waitFor("photos", () -> photos.getAdapter().getItemCount() > 0);
        v.findViewById(R.id.tv_telephone).performClick();
        Intent dial = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps the number exactly as it is displayed, space included.
        assertEquals("tel:02 2321 8928", dial.getData().toString());
        v.findViewById(R.id.tv_address).performClick();
        // The address opens the detail map as a request for a result.
        assertEquals(DetailMapActivity.class.getName(), shadowOf(content).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** E9: a cue's location on the map, and directions handed to Google Maps; an address alone is geocoded. */
    @Test
    public void detailMapShowsPointAndGeocodes() {
        BNActivity app = app(ALICE);
        FriendCueModeFragment f = feed(app);
        row(f.getView(), "Sunset").findViewById(R.id.tv_location).performClick();
        DetailMapActivity map = follow(app, DetailMapActivity.class);
        GoogleMap m = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMapForTest();
        waitFor("marker", () -> m.getMarkersForTest().size() == 1);
        // The marker sits at the cue's stored coordinates, checked to within 1e-6 degrees.
        assertEquals(25.0339639, m.getMarkersForTest().get(0).getPosition().latitude, 1e-6);
        map.findViewById(R.id.btn_navigation).performClick();
        Intent nav = shadowOf(map).getNextStartedActivity();
        // The start address is left empty, and the destination is the marker's latitude and
        // longitude.
        assertEquals("https://maps.google.com/maps?saddr=&daddr=25.0339639,121.5644722&dirflg=d", nav.getDataString());

        Intent byAddress = new Intent(RuntimeEnvironment.getApplication(), DetailMapActivity.class)
                .putExtra("mode", "").putExtra("address", "臺北車站").putExtra("category", 4);
        DetailMapActivity geo = launch(DetailMapActivity.class, byAddress);
        GoogleMap g = ((MapFragment) geo.getFragmentManager().findFragmentById(R.id.map)).getMapForTest();
        waitFor("geocoded marker", () -> g.getMarkersForTest().size() == 1);
        // The tolerance of 1e-3 allows for the geocoder's precision.
        assertEquals(25.0478, g.getMarkersForTest().get(0).getPosition().latitude, 1e-3);
    }

    /** E10: the saved-cue map: a marker per saved cue, its card, a note stored on it, and the list. */
    @Test
    public void savedCueMapWithRemarks() {
        // A cue from a third user, with no photos, gives the map a second saved point at another
        // place.
        String museum = api(CAROL, "cue/post", "{'content':'Jade cabbage','category':1,'privacy':0,'photo':[],'location':{'name':'國立故宮博物院',"
                + "'placeID':['ChIJnationalpalacemuseum000'],'address':'111台灣台北市士林區至善路二段221號','latlng':[25.1024,121.5485]}}").get("cueID").getAsString();
        BNActivity app = app(ALICE);
        FriendCueModeFragment f = feed(app);
        String hike = item(f.getView(), "Morning hike").cueID;
        // Both cues are saved through the API rather than the UI. Their saveTime values, 1 and 2,
        // fix their order.
        api(ALICE, "cue/save", "{'cueID':'" + hike + "','mode':1,'saveTime':1}");
        api(ALICE, "cue/save", "{'cueID':'" + museum + "','mode':1,'saveTime':2}");
        bar(app, R.id.img_next3).performClick();
        CueSaveMapActivity map = follow(app, CueSaveMapActivity.class);
        GoogleMap m = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMapForTest();
        waitFor("two markers", () -> m.getMarkersForTest().size() == 2);
        // The marker is chosen by its title, not by its index, so the result does not depend on
        // the order markers are added.
        Marker first = m.getMarkersForTest().stream().filter(k -> k.getTitle().equals("國立故宮博物院")).findFirst().get();
        m.clickMarkerForTest(first);
        View card = map.findViewById(R.id.ll_cue);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertShows(card, "Carol Wu");
        map.findViewById(R.id.tv_remarks).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.exp)).setText("Go early");
        d.findViewById(R.id.ok).performClick();
        // The label shows the note after some leading text, so only the ending is compared.
        waitFor("note shown", () -> ((TextView) map.findViewById(R.id.tv_remarks)).getText().toString().endsWith("Go early"));
        // The assertion expects the noted cue to come first in the saved list the server returns.
        assertEquals("Go early", api(ALICE, "cue/save/list", "{}").getAsJsonArray("results").get(0).getAsJsonObject().get("remarks").getAsString());

        // On the map screen the same action-bar button shows the saved list as a fragment inside
        // the map activity.
        bar(map, R.id.img_next3).performClick();
        CueSaveListFragment list = find(map, CueSaveListFragment.class);
        ListView rows = list.getView().findViewById(R.id.cueSave_list);
        waitFor("saved rows", () -> rows.getAdapter().getCount() == 2);
        // The hike row is found by its ID, so the test does not depend on the order of the list.
        int hikeRow = ((CueSaveListRes.Result) rows.getAdapter().getItem(0)).cueID.equals(hike) ? 0 : 1;
        rows.performItemClick(null, hikeRow, hikeRow);
        // Choosing a row in the list reuses the card that the marker filled, and it now shows the
        // hike's author.
        waitFor("hike card", () -> texts(card).contains("Bob Lin"));
        card.performClick();
        // Tapping the card opens that cue, with its ID in the started intent's bundle.
        assertEquals(hike, shadowOf(map).getNextStartedActivity().getBundleExtra("Bundle").getString("cueID"));
    }
}
