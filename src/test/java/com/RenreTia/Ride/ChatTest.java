/*
 * Exercises the chat tab and chat rooms end to end against the test server. It covers the room
 * list's menu actions, sending text, stickers, photos and locations, withdrawing, deleting,
 * searching and forwarding, group creation, settings and mentions, guard rooms, error statuses and
 * the offline cache. Most tests begin with chatList, which signs in, starts BNActivity, selects
 * the chat tabs and stores the activity and room list in fields. open, longPress and roomID read
 * those fields, so chatList must run first. Rows are found by title through the expandable
 * adapter, and the screens they start are launched by hand from the recorded intents. Results are
 * checked both on screen and in the server's recorded messages, pushes and notifications.
 */
package com.RenreTia.Ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.ChatRoomGroupSettingActivity;
import com.RenreTia.Ride.Activity.GetAddressMapActivity;
import com.RenreTia.Ride.Activity.TransferActivity;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage.Message;
import com.RenreTia.Ride.DataType.ChatRoom.GetChatList.ChatList;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomSaveFragment;
import com.RenreTia.Ride.Fragment.ChatRoom.MessageChatFragment;
import com.RenreTia.Ride.Fragment.ChatRoom.MessageFragment;
import com.RenreTia.Ride.Fragment.InviteOneFriendFragment;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/** Native graphics: the screens decode the cropped group photo the way a device does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends RideTestBase {

    /**
     * Set by chatList; open and the menu tests read the intents it started from here, so it is
     * null before chatList runs.
     */
    private BNActivity main;
    /**
     * The chat tab's room list, set by chatList; roomID, open and longPress all look rows up in
     * it.
     */
    private ExpandableListView rooms;

    // ---- helpers ----

    /** Signs in, starts the app and opens the chat tab's room list. */
    private ExpandableListView chatList(String email) {
        signIn(email);
        main = startApp();
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // Selecting outer tab 2 is what brings MessageFragment up, so the find below can reach it.
        tabs.setCurrentTab(2);
        // The inner "chat room" tab, as the user picks it (Robolectric's TabHost selects no first tab by itself).
        TabHost inner = find(main, MessageFragment.class).getView().findViewById(android.R.id.tabhost);
        inner.setCurrentTab(0);
        rooms = find(main, MessageChatFragment.class).getView().findViewById(R.id.expandableListView);
        // The list fills asynchronously; waiting for at least one child row means the first server
        // answer has arrived.
        waitFor("rooms", () -> count(rooms) > 0);
        return rooms;
    }

    /**
     * Counts only child rows across all groups, never group headers, so an empty list and a list
     * of empty groups both give 0.
     */
    private static int count(ExpandableListView lv) {
        ExpandableListAdapter a = lv.getExpandableListAdapter();
        int n = 0;
        for (int g = 0; g < a.getGroupCount(); g++)
            n += a.getChildrenCount(g);
        return n;
    }

    /** Packed position of the room row with this title, or -1. */
    private static long packed(ExpandableListView lv, String title) {
        // Walks every group's children in order, casting each to ChatList, and packs the first
        // title match, so a duplicate title resolves to its first row. Packed child positions are
        // negative longs, but -1 would need impossible indices, so the sentinel cannot collide.
        ExpandableListAdapter a = lv.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++)
                if (title.equals(((ChatList) a.getChild(g, c)).title))
                    return ExpandableListView.getPackedPositionForChild(g, c);
        return -1;
    }

    private static int row(ExpandableListView lv, String title) {
        // Converts to a flat list index, which counts group headers and is what performItemClick
        // needs. With two expanded groups of 2 and 1 children, child (1,0) is flat index 4:
        // header, child, child, header, then the target.
        long p = packed(lv, title);
        return p == -1 ? -1 : lv.getFlatListPosition(p);
    }

    private String roomID(String title) {
        // The title must be listed; for an unknown title the -1 sentinel would unpack into
        // meaningless indices.
        long p = packed(rooms, title);
        return ((ChatList) rooms.getExpandableListAdapter().getChild(ExpandableListView.getPackedPositionGroup(p),
                ExpandableListView.getPackedPositionChild(p))).chatRoomID;
    }

    private static View rowView(ExpandableListView lv, String title) {
        // Builds a fresh child view from the adapter instead of finding one on screen, so it works
        // for rows that are not laid out; its click listeners come from the same binding the list
        // uses.
        long p = packed(lv, title);
        return lv.getExpandableListAdapter().getChildView(ExpandableListView.getPackedPositionGroup(p),
                ExpandableListView.getPackedPositionChild(p), false, null, lv);
    }

    /** Taps a room row and opens the screen it starts, as the app does. */
    private BNContentActivity open(String title) {
        int pos = row(rooms, title);
        // Replays the tap with the flat position and its id, then launches by hand the
        // BNContentActivity the tap recorded on main.
        rooms.performItemClick(null, pos, rooms.getItemIdAtPosition(pos));
        return launch(BNContentActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private void longPress(String title) {
        int pos = row(rooms, title);
        // Calls the long-click listener directly with a null view, since only the position matters
        // to it.
        rooms.getOnItemLongClickListener().onItemLongClick(rooms, null, pos, rooms.getItemIdAtPosition(pos));
    }

    /** Picks an item of the list dialog on screen. */
    private static void pick(int position) {
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        lv.performItemClick(null, position, position);
        // Runs the work the click posted, such as a follow-up confirmation dialog, before the test
        // reads the screen.
        ShadowLooper.idleMainLooper();
    }

    private static ListView messages(Activity a) {
        return a.findViewById(R.id.lv_message);
    }

    /** Index in the room's message list of the message with this text, or -1. */
    private static int message(Activity a, String text) {
        // Indices are in the list's own adapter, which is a HeaderViewListAdapter, so they count
        // its header rows; items that are not Message are skipped.
        Adapter ad = messages(a).getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            Object o = ad.getItem(i);
            // Messages whose asset has no txt, such as stickers or photos, never match, because
            // equals(null) is false.
            if (o instanceof Message && text.equals(((Message) o).content.asset.txt))
                return i;
        }
        return -1;
    }

    /** Whether the room's message list holds a message that matches. */
    private static boolean shows(Activity a, Predicate<Message> m) {
        Adapter ad = messages(a).getAdapter();
        for (int i = 0; i < ad.getCount(); i++)
            if (ad.getItem(i) instanceof Message && m.test((Message) ad.getItem(i)))
                return true;
        return false;
    }

    /** Long-presses a message bubble, as the user opens its menu. */
    private static void pressMessage(Activity a, String text) {
        ListView lv = messages(a);
        int i = message(a, text);
        // The wrapped adapter's index is one less than message() returns, so this relies on the
        // list having exactly one header. The bubble, not the row, carries the long-click that
        // opens the menu.
        View row = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(i - 1, null, lv);
        row.findViewById(R.id.ll_message).performLongClick();
        ShadowLooper.idleMainLooper();
    }

    private static String roomOf(BNContentActivity a, String key) {
        // The room list puts the room key into the "Bundle" extra: cpRoomID for friend and group
        // rooms, orderID for order rooms.
        return a.getIntent().getBundleExtra("Bundle").getString(key);
    }

    private static boolean serverHas(String roomID, String text) {
        // Matches the text anywhere in a message's JSON, so a substring of any field counts.
        return server.messages(roomID).stream().anyMatch(m -> m.toString().contains(text));
    }

    /** A real PNG file, as a gallery or camera would give. */
    private static Uri png() throws Exception {
        // A real 120x120 solid-colour PNG on disk gives decoders and the uploader an actual image.
        // PNG is lossless, so the quality argument 100 has no effect.
        File f = File.createTempFile("pick", ".png");
        Bitmap bm = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xff3366cc);
        try (OutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** Crops a picked picture in the cropper the host started, and hands the crop back. */
    private void crop(Activity host) throws Exception {
        // The cropper request the host started for a result; its intent is also the key for
        // handing the result back.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        CropImageActivity cropper = launch(CropImageActivity.class, request.intent);
        // The cropper starts its own picker first; answering it with the PNG loads the picture
        // into the crop view.
        shadowOf(cropper).receiveResult(shadowOf(cropper).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(png()));
        // The confirm control is reached by position: the second child of the last child of the
        // content root's first child. A layout change there moves it.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) buttons.getChildAt(buttons.getChildCount() - 1)).getChildAt(1).performClick();
        // Hands the cropper's result code and intent to the host, as the system would when the
        // cropper finishes.
        shadowOf(host).receiveResult(request.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    // ---- jobs ----

    /** C1: the chat tab lists the trip, order, group and friend rooms with their last messages. */
    @Test
    public void c1ChatListShowsRooms() {
        chatList("alice@example.com");
        // The list can fill in several passes, so the test waits until a row of each of the four
        // kinds is present.
        waitFor("all four kinds", () -> row(rooms, "Bob Lin") >= 0 && row(rooms, "Weekend hikers") >= 0
                && row(rooms, "A day in Taipei") >= 0 && row(rooms, "臺北車站 → 桃園國際機場第一航廈") >= 0);
        assertShows(rowView(rooms, "Weekend hikers"), "Elephant Mountain this Sunday");
        assertShows(rowView(rooms, "Bob Lin"), "Sure, 12:30 works for me");
    }

    /** C2: muting a friend room flags its pushes; hiding it drops the row; deleting a group leaves it; an order room opens its order. */
    @Test
    public void c2MuteHideAndOpenOrder() {
        chatList("alice@example.com");
        // Menu item 0 on a friend room toggles notifications; the notify_off toast confirms it.
        longPress("Bob Lin");
        pick(0);
        waitFor("muted", () -> str(R.string.notify_off).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject send = new JsonObject();
        send.addProperty("roomID", roomID("Bob Lin"));
        send.addProperty("roomType", 1);
        send.addProperty("type", 1);
        // The message asset is sent as a JSON array holding the text.
        send.add("asset", JsonParser.parseString("[\"Still on?\"]"));
        api("bob", "chatroom/message/send", send);
        // The newest recorded push must be the one this send produced; it goes to the list owner
        // and carries block=true.
        JsonObject push = server.pushes().get(server.pushes().size() - 1);
        assertEquals(id("alice"), push.get("to").getAsString());
        assertTrue("a muted room's push is flagged", push.get("block").getAsBoolean());

        longPress("Bob Lin");
        // Menu item 2 followed by the confirmation hides the room.
        pick(2);
        ok();
        waitFor("hidden", () -> row(rooms, "Bob Lin") < 0);

        // The room ID is read before leaving, since the row and its ChatList vanish afterwards.
        String group = roomID("Weekend hikers");
        longPress("Weekend hikers");
        pick(1);
        ok();
        JsonObject detail = new JsonObject();
        detail.addProperty("roomID", group);
        detail.addProperty("type", 1);
        // Leaving is checked from the other member's side: the group's member list no longer holds
        // the user's ID.
        waitFor("left the group", () -> row(rooms, "Weekend hikers") < 0
                && !api("bob", "chatroom/detail", detail).getAsJsonObject("results").get("members").toString().contains(id("alice")));

        longPress("臺北車站 → 桃園國際機場第一航廈");
        // On an order room, menu item 2 starts the order screen straight away, with no
        // confirmation.
        pick(2);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("OrderDetailFragment", next.getBundleExtra("Bundle").getSerializable("FragmentType").toString());
    }

    /** C3: an invited member accepts a group invitation from the list and can then open the group. */
    @Test
    public void c3AcceptGroupInvitation() {
        chatList("carol@example.com");
        waitFor("invitation", () -> row(rooms, "Weekend hikers") >= 0);
        View inviteRow = rowView(rooms, "Weekend hikers");
        // A visible invite bar is what marks the row as an invitation rather than a joined group.
        assertEquals(View.VISIBLE, inviteRow.findViewById(R.id.ll_invite).getVisibility());
        inviteRow.findViewById(R.id.tv_accept).performClick();
        // rowView is rebuilt on every poll, because the earlier view keeps its old state.
        waitFor("member", () -> rowView(rooms, "Weekend hikers").findViewById(R.id.ll_invite).getVisibility() != View.VISIBLE);
        BNContentActivity room = open("Weekend hikers");
        waitFor("group messages", () -> message(room, "Elephant Mountain this Sunday, 7am at Xiangshan station") >= 0);
    }

    /** C4: a 1:1 chat shows its messages and sends text, a sticker and a photo (through the S3 stand-in). */
    @Test
    public void c4FriendChatSendsTextStickerAndPhoto() throws Exception {
        chatList("alice@example.com");
        BNContentActivity room = open("Bob Lin");
        String roomID = roomOf(room, "cpRoomID");
        waitFor("history", () -> message(room, "Lunch at Din Tai Fung on Saturday?") >= 0);
        assertEquals("Bob Lin", ((TextView) room.getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).getText().toString());

        EditText input = room.findViewById(R.id.ed_message);
        input.setText("See you there");
        room.findViewById(R.id.btn_send).performClick();
        // Both sides are required: the server stored the text, and the room lists it.
        waitFor("sent text", () -> serverHas(roomID, "See you there") && message(room, "See you there") >= 0);

        room.findViewById(R.id.img_cubee).performClick();
        ((TabLayout) room.findViewById(R.id.tl_sticker)).getTabAt(2).select();
        RecyclerView stickers = room.findViewById(R.id.rv_sticker);
        // A view holder for position 0 is created and bound by hand, so the tap works without the
        // RecyclerView laying out its rows.
        RecyclerView.ViewHolder vh = stickers.getAdapter().createViewHolder(stickers, 0);
        stickers.getAdapter().bindViewHolder(vh, 0);
        vh.itemView.findViewById(R.id.img_sticker).performClick();
        waitFor("sent sticker", () -> server.messages(roomID).stream().anyMatch(m -> m.get("type").getAsInt() == 8
                && m.getAsJsonObject("asset").get("url").getAsString().endsWith("sticker2_01.png")));

        room.findViewById(R.id.ll_sendImage).performClick();
        Intent picker = shadowOf(room).getNextStartedActivityForResult().intent;
        LocalMedia media = new LocalMedia();
        media.setPath(png().toString());
        // The picker's result carries a single LocalMedia whose path is the PNG's file URI string.
        shadowOf(room).receiveResult(picker, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(media))));
        waitFor("photo sent", () -> server.messages(roomID).stream().anyMatch(m -> m.get("type").getAsInt() == 2));
        String url = server.messages(roomID).stream().filter(m -> m.get("type").getAsInt() == 2).findFirst().get()
                .getAsJsonObject("asset").get("url").getAsString();
        // The photo URL ends with a key the storage server holds, which proves the upload happened
        // before the send.
        assertTrue(url, server.s3Keys().stream().anyMatch(k -> url.endsWith(k)));
        // Each send reloads the room from its first message on: nothing older drops off the screen.
        waitFor("photo reloaded", () -> shows(room, m -> m.content.type == 2 && m.time != 0));
        for (String text : new String[]{"Lunch at Din Tai Fung on Saturday?", "Sure, 12:30 works for me", "See you there"})
            assertTrue(text, message(room, text) >= 0);
        assertTrue("sticker", shows(room, m -> m.content.type == 8));
    }

    /** C5: the sender withdraws an own message; a received message is deleted for the reader only. */
    @Test
    public void c5WithdrawAndDeleteMessages() {
        chatList("alice@example.com");
        JsonObject send = new JsonObject();
        send.addProperty("roomID", roomID("Bob Lin"));
        send.addProperty("roomType", 1);
        send.addProperty("type", 1);
        send.add("asset", JsonParser.parseString("[\"I'll book a table\"]"));
        api("alice", "chatroom/message/send", send); // from her other device
        BNContentActivity room = open("Bob Lin");
        String roomID = roomOf(room, "cpRoomID");
        waitFor("history", () -> message(room, "Sure, 12:30 works for me") >= 0 && message(room, "I'll book a table") >= 0);

        // Menu item 1 on this message, then the confirmation, withdraws it.
        pressMessage(room, "Sure, 12:30 works for me");
        pick(1);
        ok();
        // The server flags a message as withdrawn, and the text leaves the room.
        waitFor("withdrawn", () -> server.messages(roomID).stream().anyMatch(m -> m.get("withdrawn").getAsBoolean())
                && message(room, "Sure, 12:30 works for me") < 0);
        // The room reloads from its first message on, so the notice gives way and nothing else goes.
        waitFor("reloaded", () -> !shows(room, m -> m.content.type == 101));
        assertTrue("nothing else goes", message(room, "Lunch at Din Tai Fung on Saturday?") >= 0 && message(room, "I'll book a table") >= 0);

        // The same menu position on a received message deletes it for the reader only.
        pressMessage(room, "Lunch at Din Tai Fung on Saturday?");
        pick(1);
        ok();
        waitFor("deleted", () -> message(room, "Lunch at Din Tai Fung on Saturday?") < 0);
        // Checked again after settling, so a later reload cannot bring the deleted message back on
        // screen, while the server still keeps it.
        settle();
        assertTrue(message(room, "Lunch at Din Tai Fung on Saturday?") < 0);
        assertTrue(serverHas(roomID, "Lunch at Din Tai Fung"));
    }

    /** C6: searching a room for a word lists the matching messages. */
    @Test
    public void c6SearchMessages() {
        chatList("alice@example.com");
        BNContentActivity room = open("Bob Lin");
        waitFor("history", () -> message(room, "Sure, 12:30 works for me") >= 0);
        // The action bar's img_next3 opens the in-room search.
        room.getSupportActionBar().getCustomView().findViewById(R.id.img_next3).performClick();
        ((EditText) room.findViewById(R.id.ed_keyword)).setText("Lunch");
        room.findViewById(R.id.img_search).performClick();
        ListView found = room.findViewById(R.id.lv_search);
        // Exactly one message contains "Lunch", which also sets the unit_message total to 1.
        waitFor("results", () -> found.getAdapter().getCount() == 1);
        assertShows(room.findViewById(R.id.tv_searchTotal), str(R.string.unit_message, 1));
        ((EditText) room.findViewById(R.id.ed_keyword)).setText("?");
        room.findViewById(R.id.img_search).performClick();
        waitFor("the question mark found", () -> {
            // Fully qualified because the imported Message type is the room message, not the
            // search result.
            var hit = ((com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch.Message) found.getAdapter().getItem(0)).keyRange.get(0);
            // The first hit's key range must span exactly one character, so "?" matched only
            // itself.
            return hit.end - hit.start == 1;
        });
    }

    /** C7: selected messages are forwarded from a friend chat to a group through the transfer screen. */
    @Test
    public void c7ForwardMessagesToGroup() {
        chatList("alice@example.com");
        String group = roomID("Weekend hikers");
        BNContentActivity room = open("Bob Lin");
        waitFor("history", () -> message(room, "Sure, 12:30 works for me") >= 0);
        pressMessage(room, "Sure, 12:30 works for me");
        // After menu item 2, the test taps the second message's row before opening the transfer
        // screen.
        pick(2);
        int i = message(room, "Lunch at Din Tai Fung on Saturday?");
        messages(room).performItemClick(null, i, i);
        room.findViewById(R.id.tv_transfer).performClick();
        TransferActivity transfer = launch(TransferActivity.class, shadowOf(room).getNextStartedActivity());
        ListView targets = transfer.findViewById(R.id.group_list);
        waitFor("rooms to pick", () -> targets.getAdapter() != null && targets.getAdapter().getCount() > 0);
        int row = 0;
        // Walks the transfer screen's rows until it finds the group's title.
        while (!"Weekend hikers".equals(((ChatList) targets.getAdapter().getItem(row)).title))
            row++;
        // Passes a real row view from getView, not null, for the click.
        targets.performItemClick(targets.getAdapter().getView(row, null, targets), row, row);
        transfer.findViewById(R.id.btn_confirm).performClick();
        // The forwarded text must show up in the group on the server, and the transfer screen must
        // close.
        waitFor("forwarded", () -> serverHas(group, "Lunch at Din Tai Fung") && transfer.isFinishing());
    }

    /** C8: creating a group with a photo and an invited friend opens the new group room. */
    @Test
    public void c8CreateGroup() throws Exception {
        chatList("alice@example.com");
        // The main action bar's img_next3 opens the group form.
        main.getSupportActionBar().getCustomView().findViewById(R.id.img_next3).performClick();
        BNContentActivity form = launch(BNContentActivity.class, shadowOf(main).getNextStartedActivity());
        ListView friends = form.findViewById(R.id.friend_list);
        // Exactly one friend is offered; the invite below picks that row.
        waitFor("friends", () -> friends.getAdapter().getCount() == 1);
        ImageView photo = form.findViewById(R.id.civ_group);
        // Kept to detect the upload: the photo view's drawable changes once the cropped picture is
        // in.
        Drawable before = photo.getDrawable();
        // The storage keys known before the pick; the one key added afterwards is the group photo,
        // and the expected cover URL is the ride.s3 prefix plus that key.
        List<String> keys = server.s3Keys();
        photo.performClick();
        crop(form);
        waitFor("photo uploaded", () -> photo.getDrawable() != before);
        String url = server.properties().get("ride.s3") + server.s3Keys().stream().filter(k -> !keys.contains(k)).findFirst().get();
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
        ((EditText) form.findViewById(R.id.ed_name)).setText("Night owls");
        form.getSupportActionBar().getCustomView().findViewById(R.id.tv_right).performClick();
        waitFor("created", () -> form.isFinishing());
        // Finishing the form starts the new group's room, which carries the new group ID.
        BNContentActivity group = launch(BNContentActivity.class, shadowOf(form).getNextStartedActivity());
        String groupID = roomOf(group, "cpRoomID");
        waitFor("group room", () -> shown(group) != null && shown(group).getView() != null);
        JsonObject q = new JsonObject();
        q.addProperty("mode", 0);
        JsonObject invited = null;
        // Read from the invited friend's chat list, group section of mode 0; invited stays null if
        // the group is missing.
        for (JsonElement e : api("bob", "GetChatList", q).getAsJsonObject("results").getAsJsonArray("group"))
            if (e.getAsJsonObject().get("chatRoomID").getAsString().equals(groupID))
                invited = e.getAsJsonObject();
        assertEquals("Night owls", invited.get("title").getAsString());
        assertEquals(url, invited.get("coverPhotos").getAsString());
        assertTrue(invited.get("invitedMembers").toString().contains(id("bob")));
    }

    /** C9: in a group an @mention picks a member; the message is sent with the member tagged and shows the name. */
    @Test
    public void c9GroupMention() {
        chatList("alice@example.com");
        String group = roomID("Weekend hikers");
        BNContentActivity room = open("Weekend hikers");
        waitFor("history", () -> message(room, "Elephant Mountain this Sunday, 7am at Xiangshan station") >= 0);
        EditText input = room.findViewById(R.id.ed_message);
        // Typing "@" opens the mention list, which offers the one other member.
        input.getText().append("@");
        ListView mention = room.findViewById(R.id.lv_mention);
        waitFor("members offered", () -> mention.getVisibility() == View.VISIBLE && mention.getAdapter().getCount() == 1);
        mention.performItemClick(null, 0, 0);
        input.getText().append("bring water");
        // The input shows the member's name.
        assertEquals("@Bob Lin bring water", input.getText().toString());
        room.findViewById(R.id.btn_send).performClick();
        waitFor("sent", () -> serverHas(group, "bring water"));
        JsonObject sent = server.messages(group).get(server.messages(group).size() - 1);
        // The stored text carries the member's ID in place of the name, and the last push has
        // tagBlock false.
        assertEquals("@" + id("bob") + " bring water", sent.getAsJsonObject("asset").get("txt").getAsString());
        JsonObject push = server.pushes().get(server.pushes().size() - 1);
        assertFalse("bob is tagged", push.get("tagBlock").getAsBoolean());
        waitFor("shown with the name", () -> message(room, "@Bob Lin bring water") >= 0);
        waitFor("reloaded", () -> shows(room, m -> m.time != 0 && "@Bob Lin bring water".equals(m.content.asset.txt)));
        assertTrue("the older message stays", message(room, "Elephant Mountain this Sunday, 7am at Xiangshan station") >= 0);
    }

    /** C10: the group owner renames the group and removes a member in the group settings. */
    @Test
    public void c10GroupSettings() {
        chatList("alice@example.com");
        String group = roomID("Weekend hikers");
        BNContentActivity room = open("Weekend hikers");
        waitFor("history", () -> message(room, "Elephant Mountain this Sunday, 7am at Xiangshan station") >= 0);
        room.getSupportActionBar().getCustomView().findViewById(R.id.img_next3).performClick();
        // The settings screen is started for a result, so its intent is taken from the for-result
        // queue.
        ChatRoomGroupSettingActivity settings = launch(ChatRoomGroupSettingActivity.class, shadowOf(room).getNextStartedActivityForResult().intent);
        EditText name = settings.findViewById(R.id.ed_name);
        waitFor("detail", () -> "Weekend hikers".equals(name.getText().toString()));
        ViewGroup grid = settings.findViewById(R.id.gv_member);
        waitFor("the add-member tile's picture: the bucket's plain grey one", () -> {
            Drawable tile = grid.getChildCount() == 0 ? null : ((ImageView) grid.getChildAt(0).findViewById(R.id.civ_member)).getDrawable();
            int px = tile instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) tile).getBitmap().getPixel(0, 0) : 0;
            // Reads pixel (0,0) of the first tile's bitmap. It must be opaque, and the three
            // channels together may differ from 0xc0 by less than 6. 0xffc2c1c0 gives 2+1+0=3 and
            // passes; 0xffc3c3c0 gives 6 and fails. A non-bitmap drawable yields 0, whose alpha is
            // 0, so the wait goes on.
            return px >>> 24 == 0xff && Math.abs((px >> 16 & 0xff) - 0xc0) + Math.abs((px >> 8 & 0xff) - 0xc0) + Math.abs((px & 0xff) - 0xc0) < 6;
        });
        // Two members before the removal below; one afterwards.
        assertShows(settings.findViewById(R.id.tv_memberNumber), str(R.string.num_member_count, 2));
        name.setText("Weekend walkers");
        settings.findViewById(R.id.btn_save).performClick();
        waitFor("renamed", () -> str(R.string.group_name_modify).equals(ShadowToast.getTextOfLatestToast()));

        settings.getSupportActionBar().getCustomView().findViewById(R.id.img_next2).performClick();
        ExpandableListView members = ShadowDialog.getLatestDialog().findViewById(R.id.member_list);
        // Child (0,1) of the member dialog is the member removed; it is converted to a flat
        // position for the tap.
        int bob = members.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
        members.performItemClick(null, bob, members.getItemIdAtPosition(bob));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        waitFor("removed", () -> str(R.string.num_member_count, 1).equals(((TextView) settings.findViewById(R.id.tv_memberNumber)).getText().toString()));
        JsonObject q = new JsonObject();
        q.addProperty("mode", 0);
        // The removed member's chat list no longer contains the group in any form.
        assertFalse(api("bob", "GetChatList", q).toString().contains("Weekend"));
    }

    /** C11: in an order room the rider sends a picked place as a location message. */
    @Test
    public void c11OrderRoomSendsLocation() {
        chatList("alice@example.com");
        BNContentActivity room = open("臺北車站 → 桃園國際機場第一航廈");
        // In an order room the messages are stored under the order ID.
        String orderID = roomOf(room, "orderID");
        waitFor("room", () -> room.findViewById(R.id.ll_sendLocation) != null);
        room.findViewById(R.id.ll_sendLocation).performClick();
        Intent next = shadowOf(room).getNextStartedActivityForResult().intent;
        GetAddressMapActivity picker = launch(GetAddressMapActivity.class, next);
        GoogleMap map = ((MapFragment) picker.getFragmentManager().findFragmentById(R.id.map)).getMapForTest();
        // Moves the map camera as a drag would, to 25.0478, 121.5170 at zoom 17, so the picker
        // resolves an address there.
        map.dragCameraForTest(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0478, 121.5170), 17));
        TextView text = picker.findViewById(R.id.act_address);
        waitFor("address", () -> text.getText().length() > 0);
        picker.findViewById(R.id.img_set).performClick();
        shadowOf(room).receiveResult(next, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The location message is type 3, and its latitude must be within 0.001 of the dragged
        // point.
        waitFor("location sent", () -> server.messages(orderID).stream().anyMatch(m -> m.get("type").getAsInt() == 3
                && Math.abs(m.getAsJsonObject("asset").get("lat").getAsDouble() - 25.0478) < 0.001));
        String address = text.getText().toString();
        // The room shows the same address text the picker displayed.
        waitFor("shown", () -> texts(messages(room)).contains(address));
        ((EditText) room.findViewById(R.id.ed_message)).setText("At the east exit");
        room.findViewById(R.id.btn_send).performClick();
        waitFor("text reloaded", () -> shows(room, m -> m.time != 0 && "At the east exit".equals(m.content.asset.txt)));
        // Sending text afterwards reloads the room, and the location message must survive that
        // reload.
        assertTrue("the location stays", shows(room, m -> m.content.type == 3));
    }

    /** C12: the rider invites a friend as guardian of the ride, then sends a help message with the current position. */
    @Test
    public void c12GuardRoomHelpAndInvite() {
        signIn("alice@example.com");
        // The device position set here is what the help message quotes later.
        locateAt(25.0478, 121.517);
        // The ride has its taxi (the guard list shows rides with a driver only).
        JsonObject q = new JsonObject();
        q.addProperty("orderID", server.orders().stream().filter(o -> o.get("host").getAsString().equals(id("alice")))
                .findFirst().get().get("orderID").getAsString());
        // The first order hosted by the user is submitted to the nearest driver; status 0 means
        // accepted.
        assertEquals(0, api("alice", "passenger/order/submit/nearest", q).get("status").getAsInt());
        server.advanceClock(5000); // the driver answers a few seconds later
        assertTrue(server.orders().stream().anyMatch(o -> o.get("host").getAsString().equals(id("alice")) && !o.get("driver").getAsString().isEmpty()));
        BNContentActivity saved = openContent(BNFragmentEnum.CallCarSaveFragment, null);
        ListView rides = saved.findViewById(R.id.listView);
        waitFor("rides", () -> rides.getAdapter().getCount() == 1);
        // Tapping the only ride opens its guard room.
        rides.performItemClick(null, 0, 0);
        // A guard room with the rider alone opens the invitation first.
        waitFor("friends", () -> shown(saved) instanceof InviteOneFriendFragment && shown(saved).getView() != null
                && ((ListView) shown(saved).getView().findViewById(R.id.list)).getAdapter().getCount() == 1);
        ListView friends = shown(saved).getView().findViewById(R.id.list);
        friends.getAdapter().getView(0, null, friends).findViewById(R.id.btn_invite).performClick();
        // The invited friend gets a notification of mode 2105.
        waitFor("guardian invited", () -> server.notifications(id("bob")).stream().anyMatch(n -> n.get("mode").getAsInt() == 2105));

        // Going back from the invitation shows the guard room itself, ready once view_block is
        // gone.
        saved.onBackPressed();
        waitFor("guard room", () -> shown(saved) instanceof ChatRoomSaveFragment && shown(saved).getView() != null
                && saved.findViewById(R.id.view_block).getVisibility() == View.GONE);
        // The guard room's ID comes from the fragment's arguments, not from the intent.
        String roomID = shown(saved).getArguments().getString("chatRoomID");
        saved.findViewById(R.id.ll_helpMessage).performClick();
        ok();
        // The help message is type 3 and quotes the position as <lat,lng>: locateAt(25.0478,
        // 121.517) gives "<25.0478,121.517>".
        waitFor("help sent", () -> server.messages(roomID).stream().anyMatch(m -> m.get("type").getAsInt() == 3
                && m.getAsJsonObject("asset").get("txt").getAsString().contains("<25.0478,121.517>")));
        // The friend's push for it has mode 2105 and carries messageType 3.
        assertTrue("the guardian is told", server.pushes().stream().anyMatch(p -> p.get("mode").getAsInt() == 2105
                && p.get("to").getAsString().equals(id("bob")) && p.has("messageType") && p.get("messageType").getAsInt() == 3));
    }

    /** C4: a blocked friend's room offers unblock; once unblocked, "add friend" in the chat sends a friend request. */
    @Test
    public void c4UnblockAndBefriendFromChat() {
        JsonObject q = new JsonObject();
        q.addProperty("targetID", id("bob"));
        // The block is set through the API before the room is opened, so the room starts in its
        // blocked state.
        api("alice", "social/user/block", q);
        chatList("alice@example.com");
        BNContentActivity room = open("Bob Lin");
        View unblock = room.findViewById(R.id.btn_unblock);
        // isShown also requires every ancestor to be visible, not just the button itself.
        waitFor("blocked bar", () -> unblock.getVisibility() == View.VISIBLE && unblock.isShown());
        assertEquals(str(R.string.the_user_has_been_blocked), ((EditText) room.findViewById(R.id.ed_message)).getHint().toString());
        unblock.performClick();
        View add = room.findViewById(R.id.btn_add);
        waitFor("unblocked", () -> add.isShown());
        add.performClick();
        // Adding the friend sends them a notification of mode 2201.
        waitFor("friend request", () -> server.notifications(id("bob")).stream().anyMatch(n -> n.get("mode").getAsInt() == 2201));
        waitFor("joined", () -> str(R.string.join_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** C4: a friend's nickname is set from the chat (avatar, profile card, edit) and becomes the room title. */
    @Test
    public void c4NicknameFromChat() {
        chatList("alice@example.com");
        BNContentActivity room = open("Bob Lin");
        waitFor("history", () -> message(room, "Lunch at Din Tai Fung on Saturday?") >= 0);
        ListView lv = messages(room);
        int i = message(room, "Lunch at Din Tai Fung on Saturday?");
        ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(i - 1, null, lv).findViewById(R.id.civ_member).performClick();
        waitFor("profile card", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.img_edit) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.img_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.ed_name)).setText("Bobby");
        edit.findViewById(R.id.btn_save).performClick();
        waitFor("renamed", () -> "Bobby".equals(((TextView) room.getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).getText().toString()));
        JsonObject q = new JsonObject();
        q.addProperty("targetID", id("bob"));
        // The server's CheckRelation returns the new name as userName.
        assertEquals("Bobby", api("alice", "CheckRelation", q).getAsJsonObject("result").get("userName").getAsString());
    }

    /** GetChatList answering status 2 (access key expired) tells the user and logs out. */
    @Test
    public void expiredKeyOnChatListLogsOut() {
        chatList("alice@example.com");
        // Reselecting the inner tab reloads the list with the expired key, and the reload is what
        // raises the expiry dialog.
        server.expireSessions();
        TabHost inner = find(main, MessageFragment.class).getView().findViewById(android.R.id.tabhost);
        inner.setCurrentTab(0);
        waitFor("expired dialog", () -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).contains(str(R.string.accesskey_expired_msg)));
        ok();
        // The stored login flag must be cleared, and the logout_success toast shown.
        waitFor("logged out", () -> !sp().getIsLogin() && str(R.string.logout_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A member removed from a group while the list was stale: the room says so (6000) and closes. */
    @Test
    public void removedMemberCannotEnterGroup() {
        chatList("bob@example.com");
        JsonObject q = new JsonObject();
        q.addProperty("chatRoomID", roomID("Weekend hikers"));
        q.addProperty("mode", 1);
        q.add("targetID", JsonParser.parseString("[\"" + id("bob") + "\"]"));
        // The owner removes this member through the API while the member's list still shows the
        // group.
        assertEquals(0, api("alice", "chatroom/member/remove", q).get("status").getAsInt());
        BNContentActivity room = open("Weekend hikers");
        waitFor("not a member", () -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).contains("You are no longer a member of this chat room"));
        ok();
        // Confirming the dialog closes the room at once.
        assertTrue(room.isFinishing());
    }

    /** A message the server refuses stays in the room as unsent; resending it once allowed delivers it. */
    @Test
    public void refusedMessageCanBeResent() {
        chatList("alice@example.com");
        BNContentActivity room = open("Bob Lin");
        String roomID = roomOf(room, "cpRoomID");
        waitFor("history", () -> message(room, "Sure, 12:30 works for me") >= 0);
        JsonObject q = new JsonObject();
        q.addProperty("targetID", id("alice"));
        // The friend blocks the user, so the next send is refused.
        api("bob", "social/user/block", q);
        ((EditText) room.findViewById(R.id.ed_message)).setText("Are you there?");
        room.findViewById(R.id.btn_send).performClick();
        waitFor("refused", () -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).contains("This user is not taking messages from you"));
        ok();
        // Unblocking takes targetID as an array; add replaces the earlier string value in the
        // reused object.
        q.add("targetID", JsonParser.parseString("[\"" + id("alice") + "\"]"));
        api("bob", "social/user/unblock", q);
        pressMessage(room, "Are you there?");
        // Pressing the unsent message offers resend as the first menu item.
        assertEquals(str(R.string.message_resend), ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).getAdapter().getItem(0));
        pick(0);
        waitFor("delivered", () -> serverHas(roomID, "Are you there?"));
    }

    /** Without a network a room shows the messages cached in SQLite and the draft left in it, quotes intact. */
    @Test
    public void offlineRoomShowsCacheAndDraft() {
        chatList("alice@example.com");
        int pos = row(rooms, "Bob Lin");
        rooms.performItemClick(null, pos, rooms.getItemIdAtPosition(pos));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Built through a controller so the room can be paused, stopped and destroyed later, like
        // a user leaving it.
        ActivityController<BNContentActivity> first = Robolectric.buildActivity(BNContentActivity.class, intent).setup();
        waitFor("history", () -> message(first.get(), "Sure, 12:30 works for me") >= 0);
        ((EditText) first.get().findViewById(R.id.ed_message)).setText("It's raining, 1pm?");
        // Leaving the room after typing gives it the chance to store the unsent draft.
        first.pause().stop().destroy();

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app treats itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The same intent reopens the same room, which now has to come from the cache.
        BNContentActivity again = launch(BNContentActivity.class, intent);
        waitFor("cached history", () -> message(again, "Sure, 12:30 works for me") >= 0);
        assertEquals("It's raining, 1pm?", ((EditText) again.findViewById(R.id.ed_message)).getText().toString());
    }
}
