/*
 * Drives the call screens against the test server from RideTestBase, with a second socket.io
 * client playing the other party. Each test signs one user in and makes the app ring or be rung.
 * The peer then emits signalling events such as "sign", "join", "create" and "finish", and the
 * test polls with waitFor on three things: the events the peer hears, the pushes the server
 * recorded, and the activities the app starts. Incoming calls enter through the app's own FCM
 * service, so push handling is exercised rather than CallingActivity being opened directly. The
 * peer socket is created inside a test and closed after it.
 */
package com.RenreTia.Ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.CallingActivity;
import com.RenreTia.Ride.Activity.RTCActivity;
import com.RenreTia.Ride.Service.MyFirebaseMessagingService;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.socket.client.IO;
import io.socket.client.Socket;

public class CallTest extends RideTestBase {

    /**
     * Stays null until connectPeer runs, which is why closePeer checks for null; tests that never
     * connect leave it unset.
     */
    private Socket peer;
    /**
     * Socket listeners append to this list on the socket.io client's threads while the test thread
     * reads it inside waitFor predicates, hence the synchronized wrapper. Entries are bare event
     * names in arrival order, with duplicates kept; JUnit makes a new instance for each test, so
     * every test starts with an empty list.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    /** The ringtone plays as on a device (Robolectric's player needs to be told the clip's length). */
    @Before
    public void ringtone() {
        // Every media source reports a 3000 ms duration and a preparation delay of 0, so the
        // ringtone player can prepare and start instead of failing on unknown media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Runs after every test, so no peer connection from one test is still open when the next
     * begins.
     */
    @After
    public void closePeer() {
        if (peer != null)
            peer.close();
    }

    /** The other party's own socket.io connection to the signalling server. */
    private void connectPeer() {
        IO.Options o = new IO.Options();
        // forceNew makes IO.socket open a fresh manager instead of reusing a cached one for the
        // same URL. reconnection off means a dropped link stays dropped rather than coming back
        // mid-test.
        o.forceNew = true;
        o.reconnection = false;
        try {
            peer = IO.socket(server.properties().get("ride.socket"), o);
        } catch (URISyntaxException e) {
            throw new AssertionError(e);
        }
        // Listeners are registered before connect() so an event sent right after the handshake is
        // not missed; each one records only the event's name.
        for (String ev : new String[]{"start", "reject", "cancel", "finish", "noReply", "busy", "joined", "rejected", "created"})
            peer.on(ev, args -> heard.add(ev));
        peer.connect();
        // Blocks until the handshake is done, so later emits and expectations start from a live
        // connection.
        waitFor("peer connected", peer::connected);
    }

    /**
     * Builds the payload the server expects, using an access key the server issues for userID so
     * the peer passes as that user. The more array is read as key/value pairs and must have even
     * length, with String keys. For example, emit("create", a, r, "targetID", t, "isVideo", true)
     * adds targetID=t and isVideo=true.
     */
    private void emit(String event, String userID, String roomID, Object... more) {
        JSONObject data = new JSONObject();
        try {
            data.put("roomID", roomID);
            data.put("userID", userID);
            data.put("accessKey", server.issueAccessKey(userID));
            for (int i = 0; i < more.length; i += 2)
                data.put((String) more[i], more[i + 1]);
        } catch (JSONException e) {
            // Rethrown as AssertionError so a bad payload fails the test without checked-exception
            // plumbing.
            throw new AssertionError(e);
        }
        peer.emit(event, data);
    }

    private static void grant(String... permissions) {
        // Granted on the application's shadow, so every activity's permission check sees them.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The 1:1 room of two users (the room the friend list and the chat list open). */
    private static String roomWith(String me, String other) {
        // Asks the server's ChatWithPeople API, acting as me, for the shared room. Both the app
        // and the peer then address the same chatRoomID.
        JsonObject q = new JsonObject();
        q.addProperty("targetID", other);
        return api(me, "ChatWithPeople", q).get("chatRoomID").getAsString();
    }

    /**
     * Scans from newest to oldest, so the latest matching push wins; returns null if none matches.
     * With pushes [2120 to X, 2105 to X, 2120 to X], lastPush(2120, X) returns the one at index 2.
     */
    private JsonObject lastPush(int mode, String to) {
        for (int i = server.pushes().size() - 1; i >= 0; i--) {
            JsonObject p = server.pushes().get(i);
            if (p.get("mode").getAsInt() == mode && p.get("to").getAsString().equals(to))
                return p;
        }
        return null;
    }

    /** The call push the server sent to the callee, handed to the app's push service as FCM would. */
    private CallingActivity ring(String callee) {
        // The server sends the push asynchronously after the peer's create, so it is awaited
        // before being read.
        waitFor("call push", () -> lastPush(2120, callee) != null);
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).get();
        // The recorded push JSON is handed over as the message's "result" data entry.
        fcm.onMessageReceived(new RemoteMessage(Map.of("result", lastPush(2120, callee).toString())));
        // The push service starts BNActivity as the shell rather than CallingActivity, so the test
        // launches that intent and follows on to CallingActivity.
        Intent shell = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BNActivity.class.getName(), shell.getComponent().getClassName());
        BNActivity main = launch(BNActivity.class, shell);
        return follow(main, CallingActivity.class);
    }

    /** H1: a voice call from a 1:1 chat rings the friend; when the friend answers both sides start the call. */
    @Test
    public void h1VoiceCallFromChatRoom() {
        String alice = signIn("alice@example.com");
        String bob = id("bob");
        // Granting the microphone up front keeps the caller's CallingActivity from stopping at a
        // permission request.
        grant(Manifest.permission.RECORD_AUDIO);
        Bundle b = new Bundle();
        String roomID = roomWith(alice, bob);
        b.putString("cpRoomID", roomID);
        BNContentActivity room = openContent(BNFragmentEnum.ChatRoomFragment, b);
        // The room is ready when the call entry exists and the action bar already shows the
        // friend's name.
        waitFor("room detail", () -> room.findViewById(R.id.ll_call) != null && texts(room.getSupportActionBar().getCustomView()).contains("Bob Lin"));
        room.findViewById(R.id.img_function).performClick();
        room.findViewById(R.id.ll_call).performClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // Picks the dialog's second option; the checks below confirm it starts a voice call as
        // host.
        options.performItemClick(null, 1, 1);
        Intent ring = shadowOf(room).getNextStartedActivity();
        assertEquals(CallingActivity.class.getName(), ring.getComponent().getClassName());
        // Each default is the opposite of the expected value, so a missing extra fails the
        // assertion.
        assertTrue(!ring.getBooleanExtra("isVideo", true) && ring.getBooleanExtra("isHost", false));

        CallingActivity calling = launch(CallingActivity.class, ring);
        // Ringing is confirmed by the push the server addressed to the callee, not by anything on
        // screen.
        waitFor("ringing bob", () -> lastPush(2120, bob) != null);
        assertEquals(View.GONE, calling.findViewById(R.id.tv_agree).getVisibility());
        assertShows(calling.findViewById(android.R.id.content), "Bob Lin");

        // Only once ringing is under way does the peer, as the friend, sign in to the room and
        // join it.
        connectPeer();
        emit("sign", bob, roomID, "isVideo", false);
        emit("join", bob, roomID);
        // Both halves are needed: the peer hears start, and CallingActivity finishes as it hands
        // over to RTCActivity.
        waitFor("call started", () -> heard.contains("start") && calling.isFinishing());
        RTCActivity rtc = follow(calling, RTCActivity.class);
        waitFor("conference", () -> texts(rtc.findViewById(android.R.id.content)).stream().anyMatch(t -> t.contains(roomID)));

        // The friend hangs up. The caller's RTCActivity must finish showing rtc_finish, and the
        // room keeps a type 9 message whose asset state is 1.
        emit("finish", bob, roomID);
        waitFor("hung up", () -> rtc.isFinishing() && texts(rtc.findViewById(android.R.id.content)).contains(str(R.string.rtc_finish)));
        assertTrue(server.messages(roomID).stream().anyMatch(m -> m.get("type").getAsInt() == 9
                && m.getAsJsonObject("asset").get("state").getAsInt() == 1));
    }

    /** H2: an incoming video call rings over the app; answering starts the call on both sides. */
    @Test
    public void h2AnswerIncomingCall() {
        String bob = signIn("bob@example.com");
        String alice = id("alice");
        String roomID = roomWith(alice, bob);
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        connectPeer();
        // The peer creates the call as the caller: a video call in a room of type 1 aimed at the
        // signed-in user.
        emit("create", alice, roomID, "targetID", bob, "isVideo", true, "roomType", 1);

        // Counting the events first lets the wait below skip every socket event from before the
        // ring, so an earlier "sign" cannot satisfy it.
        int seen = server.socketEvents().size();
        CallingActivity calling = ring(bob);
        waitFor("signed in to the call", () -> server.socketEvents().stream().skip(seen).anyMatch(e -> e.get("event").getAsString().equals("sign")));
        assertShows(calling.findViewById(android.R.id.content), "Alice Chen");
        assertShows(calling.findViewById(R.id.tv_type), str(R.string.video_call));
        // Tapping answer is what makes the server send start to the peer.
        calling.findViewById(R.id.tv_agree).performClick();
        waitFor("call started", () -> heard.contains("start") && calling.isFinishing());
        RTCActivity rtc = follow(calling, RTCActivity.class);
        waitFor("conference", () -> texts(rtc.findViewById(android.R.id.content)).stream().anyMatch(t -> t.contains(roomID) && t.contains("video on")));
    }

    /** A callee who refuses the microphone declines the call: the caller hears reject and the room keeps a declined-call record. */
    @Test
    public void deniedMicrophoneRejectsTheCall() {
        String bob = signIn("bob@example.com");
        String alice = id("alice");
        String roomID = roomWith(alice, bob);
        // No permissions are granted here, so the ringing screen has to ask for the microphone.
        connectPeer();
        emit("create", alice, roomID, "targetID", bob, "isVideo", false, "roomType", 1);
        CallingActivity calling = ring(bob);
        waitFor("asked for the microphone", () -> shadowOf(calling).getLastRequestedPermission() != null);
        // Robolectric records the request but never answers it, so the denial is delivered
        // directly, using the request code the activity itself used.
        calling.onRequestPermissionsResult(shadowOf(calling).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        // Checked without waiting: the activity finishes within the permission callback itself.
        assertTrue(calling.isFinishing());
        waitFor("caller told", () -> heard.contains("reject"));
        // The room's record is a type 9 message whose asset state is 3.
        assertTrue(server.messages(roomID).stream().anyMatch(m -> m.get("type").getAsInt() == 9
                && m.getAsJsonObject("asset").get("state").getAsInt() == 3));
    }

    /** Calling someone who is already in a call: the caller stops ringing and is told the friend is busy. */
    @Test
    public void busyFriendIsReported() {
        String alice = signIn("alice@example.com");
        String bob = id("bob"), carol = id("carol");
        // The app is started first so it is running in the background when the second call is
        // placed.
        startApp();
        connectPeer();
        // A third user rings the friend first, leaving the friend in a call; the wait below makes
        // sure that call is ringing before the caller dials.
        emit("create", carol, roomWith(carol, bob), "targetID", bob, "isVideo", false);
        waitFor("bob rings", () -> lastPush(2120, bob) != null);
        grant(Manifest.permission.RECORD_AUDIO);
        Bundle b = new Bundle();
        // CallingActivity is launched directly with the extras that make the signed-in user host
        // of the 1:1 room, dialling the same friend.
        b.putBoolean("isHost", true);
        b.putInt("roomType", 1);
        b.putString("roomID", roomWith(alice, bob));
        b.putString("targetID", bob);
        b.putString("name", "Bob Lin");
        CallingActivity calling = launch(CallingActivity.class, new Intent(RuntimeEnvironment.getApplication(), CallingActivity.class).putExtras(b));
        waitFor("busy", () -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).contains(str(R.string.rtc_target_busy)));
        // Confirming the busy dialog must close the ringing screen at once.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertTrue(calling.isFinishing());
    }
}
