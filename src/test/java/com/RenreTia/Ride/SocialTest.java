/*
 * Robolectric tests that drive the friend and social screens end to end against the base class's
 * test server. Each test signs in a seeded user and opens the main BNActivity's chat tab or a
 * BNContentActivity screen. Where the app only records a started intent, the test launches that
 * intent itself, taps views and dialogs, and then checks both the screen and the server's stored
 * state. The field bn is shared by every helper and must point at the live main activity before
 * innerTab or friendTab is used. The nested Contacts and Gallery providers are registered under
 * the contacts and media authorities so the app's queries and inserts reach them.
 */
package com.RenreTia.Ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.RenreTia.Constants;
import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.Result_client;
import com.RenreTia.Ride.DataType.SocialList.GetSocialList;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomFragment;
import com.RenreTia.Ride.Fragment.ChatRoom.MessageAddFriendFragment;
import com.RenreTia.Ride.Fragment.ChatRoom.MessageChatFragment;
import com.RenreTia.Ride.Fragment.ChatRoom.MessageFragment;
import com.RenreTia.Ride.Fragment.ChatRoom.MessageFriendFragment;
import com.RenreTia.Ride.Fragment.CommentListCallCarFragment;
import com.RenreTia.Ride.Fragment.PersonalInfoFragment;
import com.RenreTia.Ride.Fragment.SearchPeopleFragment;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Friends and the social screens (jobs D1-D11). */
public class SocialTest extends RideTestBase {
    /**
     * The e-mail addresses that signIn and id take. The tests expect alice's only friend at start
     * to be Bob Lin, and expect carol to be a non-friend with a pending request towards alice.
     */
    private static final String ALICE = "alice@example.com", CAROL = "carol@example.com";
    /**
     * Set by chatTab, either from the running BNActivity or by startApp. d8 reads it again after
     * working in a content activity, so later helpers use the current instance.
     */
    private BNActivity bn;

    @After
    public void signOutOfFacebook() {
        // Both setters change process-wide Facebook state. Without this reset, a login set in d5
        // would carry into whatever test runs next.
        AccessToken.setCurrentAccessToken(null);
        LoginManager.setLoginUserForTest(null);
    }

    /** D1: the friend tab lists friends; a row opens the friend's card, whose buttons open the chat room and the profile. */
    @Test
    public void d1FriendListOpensChatAndProfile() {
        signIn(ALICE);
        ListView list = friendList();
        assertEquals("Bob Lin", row(list, 0).userName);
        // The chat button only starts an activity. The test reads its "Bundle" extra instead of
        // launching it, which is enough to check the fragment type and room id.
        card(list, 0).findViewById(R.id.img_chat).performClick();
        Bundle chat = shadowOf(bn).getNextStartedActivity().getBundleExtra("Bundle");
        assertEquals(BNFragmentEnum.ChatRoomFragment, chat.getSerializable("FragmentType"));
        // The room id must name a room in which the server already holds messages, so a newly
        // created empty room would fail here.
        assertFalse("the room alice and bob talk in", server.messages(chat.getString("cpRoomID")).isEmpty());
        // A fresh card is opened for the second button, so this step does not depend on the first
        // card still being shown.
        card(list, 0).findViewById(R.id.img_personalInfo).performClick();
        BNContentActivity profile = launchNext(bn);
        // The title is filled only after the profile loads, so it is polled rather than asserted
        // at once.
        waitFor("bob's profile", () -> "Bob Lin".equals(title(profile)));
    }

    /** D2: a nickname set from the card is kept by the server; an empty name goes back to the real name. */
    @Test
    public void d2NicknameForFriend() {
        signIn(ALICE);
        ListView list = friendList();
        // rename always edits row 0 through the card's edit button and its save button.
        rename(list, "Bobby");
        waitFor("nickname shown", () -> "Bobby".equals(row(list, 0).userName));
        // The current row object is kept so a reload can be detected. A re-read list holds new
        // item instances, so an identity change shows the fetch is done, and the name then proves
        // the server kept the nickname.
        Result_client before = row(list, 0);
        friendTab().reNew();
        waitFor("list read again", () -> row(list, 0) != before);
        assertEquals("Bobby", row(list, 0).userName);
        // Saving an empty string clears the nickname, which the next wait checks.
        rename(list, "");
        waitFor("real name back", () -> "Bob Lin".equals(row(list, 0).userName));
    }

    /** D3: hiding a friend (long press) drops him; the hidden list (add-friend tab › settings) gives him back. */
    @Test
    public void d3HideAndUnhideFriend() {
        signIn(ALICE);
        ListView list = friendList();
        // The long-press listener is called directly with a null view. pick(0) takes the first
        // entry of the menu it shows, and tv_ok confirms.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        pick(0);
        dialogView(R.id.tv_ok).performClick();
        // Checked without waiting, so the row must leave the adapter at once, not after a reply.
        assertEquals(0, list.getAdapter().getCount());
        innerTab(2);
        // img_next3 opens the add-friend settings list, and pick(1) takes its second entry, the
        // hidden list. d8 takes entry 0 of the same list.
        actionButton(bn, R.id.img_next3).performClick();
        pick(1);
        BNContentActivity hidden = launchNext(bn);
        ListView lv = hidden.findViewById(R.id.lv_hide);
        waitFor("bob in the hidden list", () -> lv.getAdapter().getCount() == 1);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_unhide).performClick();
        waitFor("unhidden", () -> lv.getAdapter().getCount() == 0);
        assertEquals(str(R.string.unhide_successfully), ShadowToast.getTextOfLatestToast());
        // ll_notFound is the empty-list view, expected once the only hidden friend is restored.
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.ll_notFound).getVisibility());
        // Reselecting inner tab 1 makes the friend tab load again, so bob reappears from the
        // server.
        innerTab(1);
        waitFor("bob back in the friend list", () -> list.getAdapter().getCount() == 1);
    }

    /** D4: the friend search (friend tab's action bar) filters friends by name; a row opens the card without rename. */
    @Test
    public void d4FilterFriendsByName() {
        // Makes carol alice's friend on the server before sign-in, so the search screen lists two
        // friends.
        api(ALICE, "social/user/befriend", "{\"targetID\":\"" + id(CAROL) + "\"}");
        signIn(ALICE);
        friendList();
        actionButton(bn, R.id.img_next3).performClick();
        BNContentActivity search = launchNext(bn);
        ListView list = search.findViewById(R.id.list);
        waitFor("two friends", () -> list.getAdapter().getCount() == 2);
        // settle lets pending work finish before typing, so late list replies cannot replace the
        // filtered list.
        settle();
        ((EditText) search.findViewById(R.id.userEdit)).setText("CAR");
        // No wait follows setText, so filtering must run synchronously on the loaded list. "CAR"
        // matching only Carol Wu also shows the match ignores case.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Carol Wu", ((TextView) dialogView(R.id.tv_name)).getText().toString());
        // A card opened from search hides the rename button that the friend-tab card shows.
        assertEquals(View.GONE, dialogView(R.id.img_edit).getVisibility());
    }

    /** D5: the add-friend tab lists invitations and Facebook friends; decline carol, she is then recommended; ignore her. */
    @Test
    public void d5InvitationsAndRecommendations() {
        signIn(ALICE);
        // The permission and Facebook login are set before the tab is built, because the tab loads
        // its lists when it is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        LoginManager.setLoginUserForTest("fb-alice");
        GraphRequest.setFriendsForTest("fb-alice", "fb-carol");
        ExpandableListAdapter list = ((ExpandableListView) this.<Fragment>chatTab(2).getView()
                .findViewById(R.id.expandableListView)).getExpandableListAdapter();
        // Group 0 holds invitations and group 1 holds recommendations; both counts are read from
        // the same adapter.
        waitFor("carol's invitation", () -> list.getChildrenCount(0) == 1);
        assertEquals(0, list.getChildrenCount(1));
        // child() inflates child 0 of the group, and the decline button is tapped on that new
        // view.
        child(list, 0, R.id.IgnoreFriend_layout).performClick();
        waitFor("invitation declined", () -> list.getChildrenCount(0) == 0);
        // Leaving inner tab 2 and returning triggers a reload, which is how the declined
        // invitation reappears as a recommendation.
        innerTab(1);
        innerTab(2);
        waitFor("carol recommended", () -> list.getChildrenCount(1) == 1);
        assertEquals("Carol Wu", ((GetSocialList) list.getChild(1, 0)).userName);
        child(list, 1, R.id.Ignore_layout).performClick();
        waitFor("ignored", () -> list.getChildrenCount(1) == 0);
        innerTab(1);
        innerTab(2);
        // After a second reload and settling, an ignored user must stay out of the
        // recommendations.
        settle();
        assertEquals(0, list.getChildrenCount(1));
    }

    /** D5: with contacts readable, a contact's number finds its user among the recommendations. */
    @Test
    public void d5ContactsRecommendTheirUsers() {
        signIn(CAROL);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Routes the app's ContactsContract queries to the Contacts provider below, so one phone
        // number is offered for matching.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        LoginManager.setLoginUserForTest("fb-carol");
        ExpandableListAdapter list = ((ExpandableListView) this.<Fragment>chatTab(2).getView()
                .findViewById(R.id.expandableListView)).getExpandableListAdapter();
        innerTab(1);
        innerTab(2);
        waitFor("alice from the contacts", () -> list.getChildrenCount(1) == 1
                && "Alice Chen".equals(((GetSocialList) list.getChild(1, 0)).userName));
    }

    /** The device's contacts: one number, alice's. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns the same single row with only the NUMBER column, whatever URI,
            // projection or selection is passed.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"0912-345-678"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets Robolectric finish creating the provider.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The gallery (MediaStore) as on Android 11+: it refuses a picture whose MIME type it does not know. */
    public static class Gallery extends Contacts {
        /**
         * Inserted values in order. A row's id is its position plus one.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String type = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
            // Any other type, including a missing (null) one, throws the exception instead of
            // storing a row.
            if (!Arrays.asList("image/jpeg", "image/png", "image/gif", "image/webp").contains(type))
                throw new IllegalArgumentException("Unsupported MIME type " + type);
            rows.add(values);
            // The id is the row count after the add, so the first insert returns id 1. openFile
            // maps id 1 to the cache file "gallery1".
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Each inserted id gets its own file in the cache directory, opened in the mode the
            // caller asks for.
            File f = new File(getContext().getCacheDir(), "gallery" + ContentUris.parseId(uri));
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Every update reports one changed row without storing anything.
            return 1;
        }
    }

    /** D6: a user found by e-mail (add-friend tab › search): cancel her pending request, then send one; she is told. */
    @Test
    public void d6SearchUserCancelAndAdd() {
        // signIn returns the user's id, which is later compared with the notification's "from"
        // field.
        String alice = signIn(ALICE);
        chatTab(2);
        actionButton(bn, R.id.img_next).performClick();
        BNContentActivity search = launchNext(bn);
        TextView button = search.findViewById(R.id.btn_addFriend);
        searchFor(search, "nobody@example.com");
        // A search with no match shows a message dialog; the wait needs both the dialog and its
        // tv_message view.
        waitFor("no_results", () -> ShadowDialog.getLatestDialog().isShowing() && dialogView(R.id.tv_message) != null);
        assertEquals(str(R.string.no_results), ((TextView) dialogView(R.id.tv_message)).getText().toString());
        searchFor(search, CAROL);
        waitFor("carol", () -> button.getVisibility() == View.VISIBLE);
        // Carol's existing request makes the button offer a cancel first, not an add.
        assertEquals(str(R.string.invite_cancel), button.getText().toString());
        button.performClick();
        waitFor("request cancelled", () -> str(R.string.friend_add).equals(button.getText().toString()));
        button.performClick();
        // The second tap sends a new request, and the screen finishing marks its completion.
        waitFor("request sent", search::isFinishing);
        // The server's notification list for carol must hold one with mode 2201 sent from alice's
        // id.
        assertTrue(server.notifications(id(CAROL)).stream()
                .anyMatch(n -> n.get("mode").getAsInt() == 2201 && n.get("from").getAsString().equals(alice)));
    }

    /** D7: my QR code screen (add-friend tab) shows a code of my link, saves it to the gallery and shares it; a scanned friend's code opens her in the user search. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the code is read from the picture's pixels
    public void d7QrCodeShareAndScan() throws Exception {
        String alice = signIn(ALICE);
        chatTab(2);
        actionButton(bn, R.id.img_next2).performClick();
        BNContentActivity qr = launchNext(bn);
        // The dialog shown right after launch is taken as the loading dialog, and its closing
        // means the code has been fetched.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("my code", () -> !loading.isShowing());
        ImageView code = qr.findViewById(R.id.qrcode_layout);
        waitFor("code picture", () -> code.getDrawable() instanceof BitmapDrawable);
        Bitmap bm = ((BitmapDrawable) code.getDrawable()).getBitmap();
        // Gets one ARGB int per pixel, row by row with stride equal to the width, for ZXing's
        // luminance source.
        int[] pixels = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        // decode throws if no QR code is found, which fails the test instead of returning an empty
        // link.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), pixels)))).getText();
        assertTrue(link, link.endsWith("?id=" + alice));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage permission and media provider are set up only now; code generation does not
        // need them.
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        actionButton(qr, R.id.img_next3).performClick();
        pick(0);
        waitFor("saved", () -> str(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
        // The saved picture must be a JPEG, one of the types Gallery accepts, or insert would
        // throw.
        assertEquals("image/jpeg", gallery.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // A non-empty "gallery1" shows the bytes were written through Gallery.openFile for the
        // first inserted row.
        assertTrue(new File(qr.getCacheDir(), "gallery1").length() > 0);
        actionButton(qr, R.id.img_next3).performClick();
        pick(1);
        // The share starts a chooser; the real ACTION_SEND intent is read from its EXTRA_INTENT.
        Intent send = shadowOf(qr).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(server.getBaseURL()));

        qr.findViewById(R.id.reader_btn).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(qr).getNextStartedActivityForResult();
        // The scan is started for a result with the integrator's request code. The test then
        // returns the result itself, since no scanner app runs.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        shadowOf(qr).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", Constants.getWebsiteURL() + "user?id=" + id(CAROL)));
        waitFor("carol found", () -> shown(qr) instanceof SearchPeopleFragment
                && "Carol Wu".equals(((TextView) qr.findViewById(R.id.tv_name)).getText().toString()));
    }

    /** D8: blocking carol from her profile's menu turns the header into unblock; the block list (add-friend settings) unblocks. */
    @Test
    public void d8BlockAndUnblock() {
        signIn(ALICE);
        // profile() returns only after the title equals the server's name for that user.
        BNContentActivity profile = profile(CAROL);
        actionButton(profile, R.id.img_next3).performClick();
        // Entry 0 of the profile menu is block; d10 uses entry 1, report.
        pick(0);
        dialogView(R.id.tv_ok).performClick();
        TextView block = profile.findViewById(R.id.tv_block);
        waitFor("blocked", () -> block.isShown() && str(R.string.unblocking).equals(block.getText().toString()));
        // The main activity is fetched again, because the test was working in a content activity.
        bn = BNActivity.getActivity();
        chatTab(2);
        actionButton(bn, R.id.img_next3).performClick();
        pick(0);
        BNContentActivity blocked = launchNext(bn);
        ListView list = blocked.findViewById(R.id.list);
        waitFor("carol blocked", () -> list.getAdapter().getCount() == 1);
        // Selecting the row enables unblock_btn for that user before it is tapped.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        blocked.findViewById(R.id.unblock_btn).performClick();
        waitFor("unblocked", blocked::isFinishing);
        assertEquals(str(R.string.unblocking_success), ShadowToast.getTextOfLatestToast());
        // Opens the block list anew, with no arguments, to show the server no longer lists carol.
        BNContentActivity again = openContent(BNFragmentEnum.UnBlockFragment, null);
        waitFor("empty block list", () -> again.findViewById(R.id.list_not_found_layout).isShown());
    }

    /** D9: carol's profile (as her 2201 notification opens it) offers her request; agreeing makes her a friend, chat opens. */
    @Test
    public void d9ProfileAcceptInvitationAndChat() {
        String alice = signIn(ALICE);
        BNContentActivity profile = profile(CAROL);
        // img_noCheck is shown only while carol's request is pending, so the wait also checks that
        // state loaded.
        View accept = profile.findViewById(R.id.img_noCheck);
        waitFor("pending request", accept::isShown);
        accept.performClick();
        // The confirm dialog labels its button agree, not the default ok text.
        assertEquals(str(R.string.agree), ((TextView) dialogView(R.id.tv_ok)).getText().toString());
        dialogView(R.id.tv_ok).performClick();
        View chat = profile.findViewById(R.id.img_talk);
        waitFor("friends", () -> !accept.isShown() && chat.isShown());
        // The friends array is compared as JSON text, so carol's id only has to appear somewhere
        // in it.
        assertTrue(server.user(alice).getAsJsonArray("friends").toString().contains(id(CAROL)));
        chat.performClick();
        waitFor("chat room", () -> shown(profile) instanceof ChatRoomFragment);
        // The chat opens in the same profile activity, and its room id argument must be non-empty.
        assertFalse(shown(profile).getArguments().getString("cpRoomID").isEmpty());
    }

    /** D10: a report needs a reason; it is only acknowledged (the app sends no report). */
    @Test
    public void d10ReportUser() {
        signIn(ALICE);
        BNContentActivity profile = profile(CAROL);
        actionButton(profile, R.id.img_next3).performClick();
        pick(1);
        Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.ed_content)).setText("   ");
        report.findViewById(R.id.tv_ok).performClick();
        assertTrue(report.isShowing());
        ((EditText) report.findViewById(R.id.ed_content)).setText("spam");
        report.findViewById(R.id.tv_ok).performClick();
        assertFalse(report.isShowing());
        assertEquals(str(R.string.report_success), ShadowToast.getTextOfLatestToast());
    }

    /** D11: tapping a profile's rating lists the visited user's ride reviews. */
    @Test
    public void d11ReviewsFromTheProfileRating() {
        signIn(ALICE);
        // driver1 is a seeded user whose id comes from the server's seed map.
        String driver = server.seeds().get("driver1");
        Bundle b = new Bundle();
        b.putString("visitedID", driver);
        BNContentActivity profile = openContent(BNFragmentEnum.PersonalInfoFragment, b);
        waitFor("profile", () -> profile.findViewById(R.id.tv_grade).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.tv_grade).performClick();
        waitFor("reviews", () -> shown(profile) instanceof CommentListCallCarFragment
                && ((ListView) profile.findViewById(R.id.listView1)).getAdapter().getCount() == 3 + 1);
        assertEquals(str(R.string.unit_person, 3), ((TextView) profile.findViewById(R.id.Total_Viewer_Num)).getText().toString());
    }

    // ---- helpers ----

    /** Opens tab 2 (chat) and one of its inner tabs, as the user taps them, and returns that page. */
    private <F extends Fragment> F chatTab(int inner) {
        // Reuses the running main activity; otherwise it starts the app.
        bn = BNActivity.getActivity() != null ? BNActivity.getActivity() : startApp();
        ((TabHost) bn.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // page only returns resumed fragments with views, so this waits until the chat page is
        // actually shown.
        waitFor("chat tab", () -> page(bn.getSupportFragmentManager().getFragments(), MessageFragment.class) != null);
        return innerTab(inner);
    }

    private <F extends Fragment> F innerTab(int inner) {
        MessageFragment message = page(bn.getSupportFragmentManager().getFragments(), MessageFragment.class);
        ((TabHost) message.getView().findViewById(android.R.id.tabhost)).setCurrentTab(inner);
        // Inner tabs 0 to 2 map to chat, friend and add-friend pages; any other index throws
        // ArrayIndexOutOfBoundsException.
        Class<?> type = new Class<?>[]{MessageChatFragment.class, MessageFriendFragment.class, MessageAddFriendFragment.class}[inner];
        waitFor("inner tab " + inner, () -> page(message.getChildFragmentManager().getFragments(), type) != null);
        // a tab loads its list when built and again when selected; replies that land later reach the next screen too
        waitFor("tab " + inner + " replies", () -> requestsInFlight() == 0);
        // Looked up again after the wait, so the page returned is the resumed one.
        return page(message.getChildFragmentManager().getFragments(), type);
    }

    @SuppressWarnings("unchecked")
    private static <F extends Fragment> F page(java.util.List<Fragment> fragments, Class<?> type) {
        // Returns the first match in manager order and skips paused or viewless instances, so a
        // leftover page is never returned.
        for (Fragment f : fragments)
            if (type.isInstance(f) && f.isResumed() && f.getView() != null)
                return (F) f;
        return null;
    }

    /**
     * Assumes the chat tab is open; otherwise the outer page is null and this throws.
     */
    private MessageFriendFragment friendTab() {
        return page(page(bn.getSupportFragmentManager().getFragments(), MessageFragment.class).getChildFragmentManager().getFragments(),
                MessageFriendFragment.class);
    }

    /** The friend list of tab 2 › inner tab 1, once it holds the server's friends. */
    private ListView friendList() {
        ListView list = this.<Fragment>chatTab(1).getView().findViewById(R.id.listView);
        // The wait needs at least one friend, so a signed-in user with no friends would time out.
        waitFor("friends", () -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static Result_client row(ListView list, int i) {
        // The friend adapter's items are read as Result_client, so any other item type fails the
        // cast.
        return (Result_client) list.getAdapter().getItem(i);
    }

    /** Taps a friend row: the friend's card (personal_info_dialog). */
    private static Dialog card(ListView list, int i) {
        // Uses i as both position and row id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Assumes the click's dialog is the latest one shown.
        return ShadowDialog.getLatestDialog();
    }

    private static void rename(ListView list, String name) {
        card(list, 0).findViewById(R.id.img_edit).performClick();
        ((EditText) dialogView(R.id.ed_name)).setText(name);
        dialogView(R.id.btn_save).performClick();
    }

    /** Picks an item of the list dialog shown last (DialogManager.showList). */
    private static void pick(int i) {
        // The list dialog's ListView is found through dialogView and tapped at position i.
        ListView lv = (ListView) dialogView(R.id.listview);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
    }

    private static View child(ExpandableListAdapter list, int group, int id) {
        // Inflates a fresh view for child 0 of the group under a throwaway FrameLayout parent; a
        // null convertView forces a new view each call.
        return list.getChildView(group, 0, true, null, new android.widget.FrameLayout(RuntimeEnvironment.getApplication())).findViewById(id);
    }

    private static String title(AppCompatActivity activity) {
        // The title text comes from the action bar's tv_title view.
        return ((TextView) actionButton(activity, R.id.tv_title)).getText().toString();
    }

    private BNContentActivity launchNext(Activity from) {
        // Launches the last intent the given activity started, as a BNContentActivity.
        return launch(BNContentActivity.class, shadowOf(from).getNextStartedActivity());
    }

    private BNContentActivity profile(String email) {
        Bundle b = new Bundle();
        b.putString("visitedID", id(email));
        BNContentActivity profile = openContent(BNFragmentEnum.PersonalInfoFragment, b);
        // Polls until the action-bar title equals the name the server stores for that user.
        waitFor("profile", () -> title(profile).equals(server.user(id(email)).get("name").getAsString()));
        return profile;
    }

    private static void searchFor(Activity search, String keyword) {
        ((EditText) search.findViewById(R.id.ed_information)).setText(keyword);
        // Sets the keyword first, then taps search, so the search reads the new text.
        search.findViewById(R.id.img_search).performClick();
    }
}
