/*
 * Robolectric tests that drive sign-in, registration, phone check, settings, logout, language and
 * push-token flows end to end against the backend held in the server field. Each test taps real
 * views and runs the main looper after every click. It then polls with waitFor until asynchronous
 * replies show in shared preferences, dialogs, toasts or the server's stored user records. Private
 * helpers bundle steps that recur: reading the latest dialog, playing through activities started
 * for a result (social login, image crop), filling the profile form and checking the restart after
 * logout. The @After hook clears the test Facebook user so a login from one test never carries
 * into the next.
 */
package com.RenreTia.Ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.JumpView;
import com.RenreTia.Ride.Activity.OrderPostActivity;
import com.RenreTia.Ride.Activity.SocialLoginActivity;
import com.RenreTia.Ride.Fragment.ForgetFragment;
import com.RenreTia.Ride.Fragment.LoginTypeFragment;
import com.RenreTia.Ride.Fragment.LoginWithEmailFragment;
import com.RenreTia.Ride.Fragment.NewMainFragment;
import com.RenreTia.Ride.Fragment.OrderPostFragment;
import com.RenreTia.Ride.Fragment.PersonalInfoEditFragment;
import com.RenreTia.Ride.Fragment.RegisterCheckFragment;
import com.RenreTia.Ride.Fragment.RegisterSetPasswordFragment;
import com.RenreTia.Ride.Fragment.RegisterSupplyinfoFragment;
import com.RenreTia.Ride.Fragment.StartUseFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Service.MyFirebaseMessagingService;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.facebook.login.LoginManager;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Native graphics lets the crop flow create and compress a real bitmap and lets views measure and
 * draw with real graphics code.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends RideTestBase {

    @After
    public void noFacebookUser() {
        // Runs after every test, passed or failed, so a user set through facebook() cannot sign in
        // the next test.
        LoginManager.setLoginUserForTest(null);
    }

    // ---- helpers ----

    private static void click(View v) {
        // Running the main looper right after the click lets posted work, such as fragment commits
        // and dialog shows, finish before the next assertion reads the screen.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text directly, so text watchers still fire but no focus or keyboard events happen.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the showing DialogManager message (dialog_message), or null. */
    private static String message() {
        Dialog d = latestDialog();
        // Returns null when there is no dialog, when it is dismissed or when it lacks tv_message,
        // so waitFor conditions that compare with message() keep polling instead of failing.
        return d == null || !d.isShowing() || d.findViewById(R.id.tv_message) == null ? null : text(d.getWindow().getDecorView(), R.id.tv_message);
    }

    private static void pickItem(ListView list, int position) {
        // The adapter builds a fresh row view for the click, and the position is passed again as
        // the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search from v for the first TextView whose text equals the string, or null; it
     * finds controls the test has no id for, such as the crop screen's Crop label.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A backend call made outside the app (another device of the user); returns the reply body. */
    private static String post(String path, String userID, String accessKey) throws IOException {
        // Calls the backend directly over HTTP with a user's ID and access key, so nothing in the
        // app's stored state changes.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseURL() + "/v2_0/" + path).openConnection();
        c.setDoOutput(true);
        // setDoOutput makes this a POST; the JSON is joined by hand, so the ID and key must hold
        // no quotes or backslashes.
        c.getOutputStream().write(("{\"userID\":\"" + userID + "\",\"accessKey\":\"" + accessKey + "\"}").getBytes("UTF-8"));
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the input start, so next() returns the whole body
            // as one token; an empty body makes next() throw.
            return in.useDelimiter("\\A").next();
        }
    }

    /** The one S3 object stored since the keys were listed. */
    private static String newObject(List<String> before) {
        // Taking away the earlier listing leaves only what the action stored; the assert fails on
        // zero or several new objects.
        List<String> keys = server.s3Keys();
        keys.removeAll(before);
        assertEquals(1, keys.size());
        return keys.get(0);
    }

    /** Opens the sign-in screen and picks a method in sign_in_type_dialog (login or register). */
    private BNContentActivity chooseMethod(int button, int method) {
        // The register path must tick cb_agree before a method is accepted; registrationRules
        // shows the toast when it is not ticked.
        BNContentActivity activity = openContent(BNFragmentEnum.LoginFragment, null);
        click(activity.findViewById(button));
        // The method choice is the latest dialog shown after the button click.
        Dialog d = latestDialog();
        if (button == R.id.register)
            click(d.findViewById(R.id.cb_agree));
        click(d.findViewById(method));
        return activity;
    }

    /** Runs SocialLoginActivity as started by the caller and hands its result back. */
    private void facebook(Activity caller, String fbUser) {
        // Set first, so the chosen Facebook account is in place when SocialLoginActivity is
        // launched below.
        LoginManager.setLoginUserForTest(fbUser);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // Checking the class here makes an unexpected start fail at once instead of at a later
        // timeout.
        assertEquals(SocialLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        SocialLoginActivity social = launch(SocialLoginActivity.class, started.intent);
        // The social screen finishes itself once its login completes; its result code and intent
        // are then handed to the caller as onActivityResult would receive them.
        waitFor("facebook login", social::isFinishing);
        shadowOf(caller).receiveResult(started.intent, shadowOf(social).getResultCode(), shadowOf(social).getResultIntent());
    }

    /** Runs the crop screen the caller started: the user picks a picture file and taps "Crop". */
    private void cropPhoto(Activity caller) throws IOException {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        CropImageActivity crop = launch(CropImageActivity.class, started.intent);
        // Writes a 40 by 40 PNG into the crop activity's cache directory to act as the picked
        // file.
        File picture = new File(crop.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop screen itself starts a picker for a result; answering it with the file URI
        // plays the user's choice.
        ShadowActivity.IntentForResult pick = shadowOf(crop).getNextStartedActivityForResult();
        shadowOf(crop).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Crop is found by its label; if the label changes, withText returns null and click
        // throws.
        click(withText(crop.getWindow().getDecorView(), "Crop"));
        // The cropped result reaches the caller the same way the social login result does.
        shadowOf(caller).receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Fills and confirms RegisterSupplyinfoFragment, then waits for StartUseFragment. */
    private void supplyProfile(BNContentActivity activity, String name) {
        // The fragment is read once; the name goes into it and next brings up a dialog whose ok is
        // tapped to go on.
        Fragment f = shown(activity);
        type(f.getView(), R.id.username, name);
        click(f.getView().findViewById(R.id.next));
        click(latestDialog().findViewById(R.id.ok));
        // Waiting on the fragment type rather than a fixed delay keeps the test independent of how
        // long the reply takes.
        waitFor("start screen", () -> shown(activity) instanceof StartUseFragment);
    }

    /** The More tab (T4) of a started app. */
    private LoginTypeFragment moreTab(BNActivity activity) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        // Tab index 4 is the More tab; the wait requires the fragment to be resumed so its views
        // and any loading it starts are in place.
        waitFor("More tab", () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof LoginTypeFragment && f.isResumed()));
        // get() cannot fail here because the wait above has already seen such a fragment.
        return (LoginTypeFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LoginTypeFragment).findFirst().get();
    }

    /** After a language pick: the language stored here and on the server, and the app started again in it. */
    private BNActivity restartedIn(BNActivity app, String user, String language) {
        // A language pick finishes the current activity, stores the language locally and on the
        // server, and starts JumpView. Robolectric does not follow started activities, so a fresh
        // BNActivity is launched by hand.
        waitFor("restarted in " + language, app::isFinishing);
        assertEquals(language, sp().getLanguage());
        assertEquals(language, server.user(user).get("language").getAsString());
        assertEquals(JumpView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        BNActivity restarted = launch(BNActivity.class, new Intent(app, BNActivity.class));
        // The first locale of the resource configuration decides which strings the labels are read
        // from.
        assertEquals(language, restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        return restarted;
    }

    /** The labels of the taxi order form that home's "call a taxi" opens. */
    private List<String> orderFormLabels(BNActivity home) {
        // The location is set first; the home screen and then the order screen are each awaited at
        // those same coordinates before the tap and before the labels are collected.
        locateAt(25.0478, 121.5170);
        find(located(home, 25.0478, 121.5170), NewMainFragment.class).getView().findViewById(R.id.img_callTaxi).performClick();
        return texts(find(located(follow(home, OrderPostActivity.class), 25.0478, 121.5170), OrderPostFragment.class).getView());
    }

    /** After a logout reply: local data wiped and the app restarted from its launcher. */
    private void assertLoggedOutAndRestarted(BNActivity app) {
        // All three must hold at once: the login flag cleared, the user ID emptied and the
        // activity finishing.
        waitFor("logged out", () -> !sp().getIsLogin() && sp().getUserID().isEmpty() && app.isFinishing());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(JumpView.class.getName(), restart.getComponent().getClassName());
        // The restart must carry FLAG_ACTIVITY_CLEAR_TASK so the old screens are not left beneath
        // the launcher.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    // ---- jobs ----

    /** A3: Facebook sign-in of a registered user through SocialLoginActivity (result 300, code 501). */
    @Test
    public void signInWithFacebook() {
        BNContentActivity activity = chooseMethod(R.id.login, R.id.facebook);
        facebook(activity, "fb-carol");
        // server.seeds() maps fixture names to server user IDs, so the stored ID is compared with
        // the expected seeded account.
        waitFor("signed in", () -> sp().getIsLogin() && server.seeds().get("carol").equals(sp().getUserID()));
        assertEquals("Carol Wu", sp().getUserName());
        // A non-empty fcmToken on the server shows the push token was sent as part of sign-in.
        assertFalse(server.user(sp().getUserID()).get("fcmToken").getAsString().isEmpty());
    }

    /** A4: e-mail sign-in; "remember password" keeps the account for the next visit. */
    @Test
    public void signInWithEmailRemembersAccount() {
        BNContentActivity activity = chooseMethod(R.id.login, R.id.email);
        LoginWithEmailFragment f = shown(activity);
        type(f.getView(), R.id.account_number, "alice@example.com");
        type(f.getView(), R.id.password, "alice123");
        // Ticking remember password before next is what makes the reopened form below come back
        // filled in.
        click(f.getView().findViewById(R.id.cb_remember_pwd));
        click(f.getView().findViewById(R.id.next));
        waitFor("signed in", () -> sp().getIsLogin());
        assertEquals(server.seeds().get("alice"), sp().getUserID());
        assertEquals(str(R.string.sign_in_success), ShadowToast.getTextOfLatestToast());
        // A successful sign-in closes the content activity.
        assertTrue(activity.isFinishing());

        // A fresh content activity for the same form must show the saved account and password.
        LoginWithEmailFragment again = shown(openContent(BNFragmentEnum.LoginWithEmailFragment, null));
        assertEquals("alice@example.com", text(again.getView(), R.id.account_number));
        assertEquals("alice123", text(again.getView(), R.id.password));
    }

    /** A5: Facebook registration of a new user: Verify (currentAccount 2), profile, then the app. */
    @Test
    public void registerWithFacebook() {
        BNContentActivity activity = chooseMethod(R.id.register, R.id.facebook);
        facebook(activity, "fb-dora");
        // Facebook registration signs in and stores the user ID before the profile form appears,
        // so the ID is read here.
        waitFor("profile form", () -> shown(activity) instanceof RegisterSupplyinfoFragment);
        String userID = sp().getUserID();
        assertTrue(sp().getIsLogin());
        // The padded name is stored trimmed, as the assertion below shows.
        supplyProfile(activity, " Dora Lee ");
        assertEquals("Dora Lee", server.user(userID).get("name").getAsString());
        assertEquals("fb-dora", server.user(userID).get("facebookID").getAsString());
        // btn_start on the start screen closes the content activity.
        click(shown(activity).getView().findViewById(R.id.btn_start));
        assertTrue(activity.isFinishing());
    }

    /** A5, status 5: a Facebook user who is already registered is offered a sign-in instead. */
    @Test
    public void registerWithKnownFacebookSignsIn() {
        BNContentActivity activity = chooseMethod(R.id.register, R.id.facebook);
        facebook(activity, "fb-carol");
        // Status 5 shows already_register_msg; tapping its ok signs in with the same Facebook
        // account.
        waitFor("already registered", () -> str(R.string.already_register_msg).equals(message()));
        click(latestDialog().findViewById(R.id.tv_ok));
        waitFor("signed in", () -> sp().getIsLogin() && server.seeds().get("carol").equals(sp().getUserID()));
    }

    /** A6: e-mail registration: password, code sent by SignUp, Verify, profile with a cropped photo. */
    @Test
    public void registerWithEmail() throws IOException {
        BNContentActivity activity = chooseMethod(R.id.register, R.id.email);
        RegisterSetPasswordFragment set = shown(activity);
        type(set.getView(), R.id.account_number, "dora@example.com");
        type(set.getView(), R.id.password, "dora2024");
        type(set.getView(), R.id.password_again, "dora2024");
        click(set.getView().findViewById(R.id.next));
        // The confirm dialog repeats the address so it can be checked before the code is sent.
        assertEquals("dora@example.com", text(latestDialog().getWindow().getDecorView(), R.id.myemail));
        click(latestDialog().findViewById(R.id.ok));

        waitFor("code sent", () -> server.codeFor("dora@example.com") != null);
        RegisterCheckFragment check = shown(activity);
        // Types a code sure to differ from the real one: 111111 if the server happened to issue
        // 000000, otherwise 000000.
        type(check.getView(), R.id.ed_verificationCode, "000000".equals(server.codeFor("dora@example.com")) ? "111111" : "000000");
        click(check.getView().findViewById(R.id.fl_register));
        // A wrong code keeps the check fragment showing, so the right code can be typed into the
        // same view.
        waitFor("wrong code", () -> str(R.string.verification_code_incorrect).equals(message()));
        type(check.getView(), R.id.ed_verificationCode, server.codeFor("dora@example.com"));
        click(check.getView().findViewById(R.id.fl_register));
        waitFor("profile form", () -> shown(activity) instanceof RegisterSupplyinfoFragment);

        RegisterSupplyinfoFragment profile = shown(activity);
        assertEquals("dora@example.com", text(profile.getView(), R.id.userEmail));
        // S3 keys are listed before the photo is picked so newObject can single out the one
        // upload.
        List<String> objects = server.s3Keys();
        click(profile.getView().findViewById(R.id.circleImageView));
        cropPhoto(activity);
        // Read before supplyProfile, since the ID set during verification is the record checked
        // afterwards.
        String userID = sp().getUserID();
        supplyProfile(activity, "Dora");
        JsonObject dora = server.user(userID);
        assertEquals("Dora", dora.get("name").getAsString());
        // The stored photo URL ends with the new S3 key, and the same value is kept locally.
        assertTrue(dora.get("photo").getAsString().endsWith(newObject(objects)));
        assertEquals(dora.get("photo").getAsString(), sp().getUserPhoto());
    }

    /** A7: "forget" opens ForgetFragment; the server mails a new password for the address. */
    @Test
    public void forgotPasswordSendsANewOne() {
        BNContentActivity activity = chooseMethod(R.id.login, R.id.email);
        LoginWithEmailFragment login = shown(activity);
        click(login.getView().findViewById(R.id.forget));
        ForgetFragment f = shown(activity);
        assertShows(f.getView(), "We will send a new password");
        type(f.getView(), R.id.account_number, "bob@example.com");
        click(f.getView().findViewById(R.id.next));
        // The message is letter_send_to, a space and the address the mail went to.
        waitFor("mail sent", () -> (str(R.string.letter_send_to) + " bob@example.com").equals(message()));
        click(latestDialog().findViewById(R.id.tv_ok));
        // Dismissing the mail dialog returns to the e-mail sign-in form.
        assertTrue(shown(activity) instanceof LoginWithEmailFragment);
        assertFalse(server.codeFor("bob@example.com").isEmpty());
        // The new password passes the sign-in form's rule and signs in.
        type(shown(activity).getView(), R.id.account_number, "bob@example.com");
        // server.codeFor holds the mailed password under the address, the same store that holds
        // registration codes.
        type(shown(activity).getView(), R.id.password, server.codeFor("bob@example.com"));
        click(shown(activity).getView().findViewById(R.id.next));
        waitFor("signed in", () -> sp().getIsLogin());
        assertEquals(str(R.string.sign_in_success), ShadowToast.getTextOfLatestToast());
    }

    /** Opens PhoneCheckFragment as the phone gate does (BNC with the stored phone) and verifies a Taiwan number. */
    private Fragment requestPhoneCode(String number) {
        Bundle b = new Bundle();
        b.putString("phone", sp().getUserPhone());
        // isVerify false lets send go ahead; phoneCheckRules shows that with true and an unchanged
        // number it is refused.
        b.putBoolean("isVerify", false);
        BNContentActivity activity = openContent(BNFragmentEnum.PhoneCheckFragment, b);
        Fragment f = shown(activity);
        type(f.getView(), R.id.input_phone, number);
        click(f.getView().findViewById(R.id.send));
        // send first raises a dialog; its ok requests the SMS, and the send_already toast marks
        // the reply.
        click(latestDialog().findViewById(R.id.tv_ok));
        waitFor("code sent", () -> str(R.string.send_already).equals(ShadowToast.getTextOfLatestToast()));
        // Codes are filed on the server under the country prefix, a hyphen and the national
        // number.
        type(f.getView(), R.id.password, server.codeFor("886-" + number));
        click(f.getView().findViewById(R.id.next));
        // next raises another dialog whose ok submits the code; the caller then waits for the
        // outcome.
        click(latestDialog().findViewById(R.id.tv_ok));
        return f;
    }

    /** A8: verify a new phone number by SMS code; the phone gate opens. */
    @Test
    public void verifyPhoneByCode() {
        String carol = signIn("carol@example.com");
        // Clears the local verified flag so success can be seen setting it again.
        sp().setPhoneVerify(false);
        requestPhoneCode("987654321");
        waitFor("verified", () -> str(R.string.verify_success).equals(message()));
        assertTrue(sp().getPhoneVerify());
        // Locally the number is kept with a plus sign and the country code in the UserInfo
        // preferences, while the server keeps only the national digits.
        assertEquals("+886987654321", RuntimeEnvironment.getApplication()
                .getSharedPreferences("UserInfo", 0).getString("mUserPhone", ""));
        assertTrue(server.user(carol).get("phoneVerified").getAsBoolean());
        assertEquals("987654321", server.user(carol).get("phone").getAsString());
    }

    /** A8, status 51: the number belongs to another account; merging keeps the chosen one and logs out. */
    @Test
    public void verifyOwnedPhoneMergesAccounts() {
        String carol = signIn("carol@example.com");
        String bob = server.seeds().get("bob");
        // The main app is started so the logout after merging can be seen restarting it.
        BNActivity app = startApp();
        requestPhoneCode("922333444");
        // message() is checked for null first because startsWith would otherwise throw while no
        // dialog is showing.
        waitFor("merge offered", () -> message() != null && message().startsWith("This phone number is already used by Bob Lin"));
        click(latestDialog().findViewById(R.id.tv_ok));
        // The merge dialog is told apart from the message dialog by its tv_check view.
        waitFor("merge dialog", () -> latestDialog().findViewById(R.id.tv_check) != null);
        Dialog merge = latestDialog();
        assertEquals("Carol Wu", text(merge.getWindow().getDecorView(), R.id.tv_name));
        assertEquals("Bob Lin", text(merge.getWindow().getDecorView(), R.id.tv_name2));
        // Choosing tv_check merges: afterwards the other account is gone, its friends pass to the
        // kept account and this device is logged out.
        click(merge.findViewById(R.id.tv_check));
        assertLoggedOutAndRestarted(app);
        assertNull(server.user(bob));
        assertTrue(server.user(carol).get("phoneVerified").getAsBoolean());
        assertTrue(server.user(carol).getAsJsonArray("friends").toString().contains(server.seeds().get("alice")));
    }

    /** A9: settings: a cropped photo uploaded to S3 and a new name, saved with UpdatePersonalInfo. */
    @Test
    public void editSettingsUploadsPhoto() throws IOException {
        String alice = signIn("alice@example.com");
        BNContentActivity activity = openContent(BNFragmentEnum.PersonalInfoEditFragment, null);
        Fragment f = shown(activity);
        // The form fills from the server asynchronously, so the name is polled before anything is
        // typed over it.
        waitFor("settings loaded", () -> "Alice Chen".equals(text(f.getView(), R.id.ed_name)));
        assertEquals("alice@example.com", text(f.getView(), R.id.ed_email));
        List<String> objects = server.s3Keys();
        click(f.getView().findViewById(R.id.btn_photo));
        cropPhoto(activity);
        // The upload is noticed by the key count growing; newObject later checks that exactly one
        // was added.
        waitFor("photo uploaded", () -> server.s3Keys().size() > objects.size());
        // checkChangeDialog is a static boolean method of PersonalInfoEditFragment that must turn
        // true after the upload.
        waitFor("upload reported", PersonalInfoEditFragment::checkChangeDialog);
        type(f.getView(), R.id.ed_name, "Alice C.");
        click(f.getView().findViewById(R.id.cb_email));
        // tv_right belongs to the activity rather than the fragment; the activity finishes once
        // the save has been handled.
        click(activity.findViewById(R.id.tv_right));
        waitFor("saved", activity::isFinishing);
        JsonObject u = server.user(alice);
        assertEquals("Alice C.", u.get("name").getAsString());
        assertTrue(u.get("photo").getAsString().endsWith(newObject(objects)));
        assertEquals("Alice C.", sp().getUserName());
    }

    /** A10: delete the account after typing its name; the app logs out. */
    @Test
    public void deleteAccount() {
        String alice = signIn("alice@example.com");
        BNActivity app = startApp();
        BNContentActivity activity = openContent(BNFragmentEnum.PersonalInfoEditFragment, null);
        Fragment f = shown(activity);
        waitFor("settings loaded", () -> "Alice Chen".equals(text(f.getView(), R.id.ed_name)));
        click(f.getView().findViewById(R.id.tv_delete_account));
        Dialog d = latestDialog();
        // A name that is not the account's full name is refused locally with verify_failed and the
        // account stays.
        type(d.getWindow().getDecorView(), R.id.ed_name, "Alice");
        click(d.findViewById(R.id.tv_delete));
        assertEquals(str(R.string.verify_failed), ShadowToast.getTextOfLatestToast());
        assertNotNull(server.user(alice));
        // Only the exact full name passes; the same dialog is used for the second try.
        type(d.getWindow().getDecorView(), R.id.ed_name, "Alice Chen");
        click(d.findViewById(R.id.tv_delete));
        assertLoggedOutAndRestarted(app);
        assertNull(server.user(alice));
    }

    /** A11: log out from the More tab's exit icon (transport_choice_list item 2). */
    @Test
    public void logOutFromMoreTab() throws IOException {
        String bob = signIn("bob@example.com");
        // The key is kept so that, after logout, the server can be shown to reject it.
        String key = sp().getAccessKey();
        BNActivity app = startApp();
        moreTab(app);
        // img_next3 opens the transport_choice_list dialog, where item 2 is exit.
        click(app.findViewById(R.id.img_next3));
        pickItem(latestDialog().findViewById(R.id.listView), 2);
        assertLoggedOutAndRestarted(app);
        assertTrue(sp().getAccessKey().isEmpty());
        // Status 2 from the login check shows the old key is dead on the server too, not just
        // removed locally.
        assertTrue(post("user/login/check", bob, key).contains("\"status\":2"));
        // After logout the app fetches a new guest key, while the account itself stays on the
        // server.
        waitFor("new guest key", () -> !sp().getGuestKey().isEmpty());
        assertNotNull(server.user(bob));
    }

    /**
     * A12: switching the language stores it on the server and restarts the app in it, whose labels
     * then read in that language: a new user's English app to Chinese, and back.
     */
    @Test
    public void switchLanguage() {
        String bob = signIn("bob@example.com");
        BNActivity app = startApp();
        // The account starts the app in English.
        assertEquals("en", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        LoginTypeFragment more = moreTab(app);
        assertEquals("Settings", text(more.getView(), R.id.tv_setting));
        click(more.getView().findViewById(R.id.tv_language));
        // Item 0 of the language list is Chinese, which the restart below confirms.
        pickItem(latestDialog().findViewById(R.id.listview), 0);
        BNActivity chinese = restartedIn(app, bob, "zh");
        List<String> form = orderFormLabels(chinese);
        // The list is the failure message, so a missing label shows which texts were there
        // instead.
        assertTrue(form.toString(), form.containsAll(List.of("行李", "座位上限", "共乘：乘客")) && !form.contains("Max seats"));
        more = moreTab(chinese);
        assertEquals("語言", text(more.getView(), R.id.tv_language));
        assertEquals("設定", text(more.getView(), R.id.tv_setting));
        assertEquals("尋找好友", text(more.getView(), R.id.tv_search_friend));
        assertEquals("聯絡客服", text(more.getView(), R.id.tv_service));
        click(more.getView().findViewById(R.id.tv_language));
        ListView languages = latestDialog().findViewById(R.id.listview);
        assertEquals("中文", languages.getAdapter().getItem(0));
        // Item 1 switches back to English.
        pickItem(languages, 1);
        BNActivity english = restartedIn(chinese, bob, "en");
        form = orderFormLabels(english);
        assertTrue(form.toString(), form.containsAll(List.of("Baggage", "Max seats", "Share: passengers")) && !form.contains("座位上限"));
        more = moreTab(english);
        assertEquals("Language", text(more.getView(), R.id.tv_language));
        assertEquals("Settings", text(more.getView(), R.id.tv_setting));
        assertEquals("Find friends", text(more.getView(), R.id.tv_search_friend));
    }

    /** A13: a new FCM token is sent while signed in, and not while signed out. */
    @Test
    public void newPushTokenIsSentWhileSignedIn() {
        String bob = signIn("bob@example.com");
        startApp();
        // buildService(...).get() returns the service without any lifecycle calls, and onNewToken
        // is then called directly.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).get();
        service.onNewToken("token-bob-2");
        waitFor("token stored", () -> "token-bob-2".equals(server.user(bob).get("fcmToken").getAsString()));

        // Only the local login flag is flipped; the server session stays, so a token sent now
        // would still be stored.
        DataManager.getInstance().getSP().setIsLogin(false);
        service.onNewToken("token-guest");
        // settle() is used instead of waitFor because nothing is meant to change; the earlier
        // token must remain.
        settle();
        assertEquals("token-bob-2", server.user(bob).get("fcmToken").getAsString());
    }

    // ---- rules the jobs rest on ----

    /** E-mail sign-in: the password rule is checked locally, a wrong password is refused, a stale guest key renewed. */
    @Test
    public void emailSignInErrors() {
        BNContentActivity activity = chooseMethod(R.id.login, R.id.email);
        LoginWithEmailFragment f = shown(activity);
        type(f.getView(), R.id.account_number, "alice@example.com");
        // A letters-only password fails the local rule, so no request is made and only a toast
        // appears.
        type(f.getView(), R.id.password, "abcdef");
        click(f.getView().findViewById(R.id.next));
        assertEquals(str(R.string.password_format_error), ShadowToast.getTextOfLatestToast());

        // This one passes the rule but is wrong, so the server refuses it.
        type(f.getView(), R.id.password, "alice999");
        click(f.getView().findViewById(R.id.next));
        waitFor("refused", () -> str(R.string.not_search_account).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sp().getIsLogin());

        String oldKey = sp().getGuestKey();
        // With guest keys expired, the next attempt fails once: the app renews the guest key and
        // shows not_search_account, and only the retry signs in.
        server.expireGuestKeys();
        // Resetting toasts ensures the assertion below sees a toast from this attempt, not the
        // earlier refusal.
        ShadowToast.reset();
        type(f.getView(), R.id.password, "alice123");
        click(f.getView().findViewById(R.id.next));
        waitFor("guest key renewed", () -> !sp().getGuestKey().isEmpty() && !oldKey.equals(sp().getGuestKey()));
        assertEquals(str(R.string.not_search_account), ShadowToast.getTextOfLatestToast());
        click(f.getView().findViewById(R.id.next));
        waitFor("signed in", () -> sp().getIsLogin());
    }

    /** Status 2 on the More tab's GetPersonalInfo: the expired session is announced, then logged out. */
    @Test
    public void expiredSessionLogsOut() {
        signIn("bob@example.com");
        BNActivity app = startApp();
        // Sessions expire before the More tab opens, so its GetPersonalInfo call gets status 2.
        server.expireSessions();
        moreTab(app);
        waitFor("expired", () -> str(R.string.accesskey_expired_msg).equals(message()));
        click(latestDialog().findViewById(R.id.tv_ok));
        assertLoggedOutAndRestarted(app);
    }

    /** Registration: the rules must be ticked, the password follow its rule, and a used e-mail is refused. */
    @Test
    public void registrationRules() {
        BNContentActivity activity = openContent(BNFragmentEnum.LoginFragment, null);
        click(activity.findViewById(R.id.register));
        click(latestDialog().findViewById(R.id.email));
        // Without cb_agree ticked, picking e-mail only shows check_rule and keeps the dialog.
        assertEquals(str(R.string.check_rule), ShadowToast.getTextOfLatestToast());
        click(latestDialog().findViewById(R.id.cb_agree));
        click(latestDialog().findViewById(R.id.email));
        RegisterSetPasswordFragment set = shown(activity);
        type(set.getView(), R.id.account_number, "bob@example.com");
        type(set.getView(), R.id.password, "abcdef");
        click(set.getView().findViewById(R.id.next));
        // Registration shows rule failures as dialog messages, not as toasts like the sign-in
        // form.
        assertEquals(str(R.string.password_correct_enter), message());
        type(set.getView(), R.id.password, "bob12345");
        type(set.getView(), R.id.password_again, "bob12346");
        click(set.getView().findViewById(R.id.next));
        assertEquals(str(R.string.password_inconsistent), message());
        type(set.getView(), R.id.password_again, "bob12345");
        click(set.getView().findViewById(R.id.next));
        click(latestDialog().findViewById(R.id.ok));
        // A registered address is refused before any code is issued, so codeFor stays null.
        waitFor("refused", () -> "This e-mail is already registered".equals(message()));
        assertNull(server.codeFor("bob@example.com"));
    }

    /** Phone check: the chosen country's digit count, unsupported countries and an unchanged verified number. */
    @Test
    public void phoneCheckRules() {
        signIn("alice@example.com");
        Bundle b = new Bundle();
        b.putString("phone", "912345678");
        b.putBoolean("isVerify", true);
        Fragment f = shown(openContent(BNFragmentEnum.PhoneCheckFragment, b));
        type(f.getView(), R.id.input_phone, "912345678");
        click(f.getView().findViewById(R.id.send));
        // isVerify true with the same number typed: send answers phone_verified_msg instead of
        // requesting a code.
        assertEquals(str(R.string.phone_verified_msg), message());

        type(f.getView(), R.id.input_phone, "91234567");
        click(f.getView().findViewById(R.id.send));
        // Eight digits fail the default country's nine-digit rule; the toast is formatted with the
        // expected count.
        assertEquals(str(R.string.str_phone_enter_yards, "9"), ShadowToast.getTextOfLatestToast());
        click(f.getView().findViewById(R.id.phonecountry));
        // Row 7 of the country list is code 60, which can be chosen but is refused as unsupported
        // on send.
        pickItem(latestDialog().findViewById(R.id.listview), 7);
        assertEquals("60", text(f.getView(), R.id.phonecountry));
        click(f.getView().findViewById(R.id.send));
        assertEquals(str(R.string.not_support), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals("", server.lastCode());
    }

    /** A8, status 51 declined: the phone is bound to this account without merging (mode 2). */
    @Test
    public void verifyOwnedPhoneWithoutMerging() {
        String carol = signIn("carol@example.com");
        String bob = server.seeds().get("bob");
        requestPhoneCode("922333444");
        waitFor("merge offered", () -> message() != null && message().startsWith("This phone number is already used"));
        // Cancelling the merge offer binds the number to the signed-in account anyway and keeps it
        // signed in; the other account loses its verified mark.
        click(latestDialog().findViewById(R.id.tv_cancel));
        waitFor("verified", () -> str(R.string.verify_success).equals(message()));
        assertTrue(sp().getIsLogin());
        assertEquals("922333444", server.user(carol).get("phone").getAsString());
        assertFalse(server.user(bob).get("phoneVerified").getAsBoolean());
    }

    /** Leaving the settings with unsaved changes asks first; discarding sends nothing. */
    @Test
    public void unsavedSettingsAskBeforeLeaving() {
        String alice = signIn("alice@example.com");
        BNContentActivity activity = openContent(BNFragmentEnum.PersonalInfoEditFragment, null);
        Fragment f = shown(activity);
        waitFor("settings loaded", () -> "Alice Chen".equals(text(f.getView(), R.id.ed_name)));
        type(f.getView(), R.id.ed_name, "Alicia");
        // Back with a changed name is intercepted: the no_save dialog appears and the activity
        // stays open.
        activity.onBackPressed();
        assertEquals(str(R.string.no_save), message());
        assertFalse(activity.isFinishing());
        TextView discard = latestDialog().findViewById(R.id.tv_ok);
        // The dialog's ok button carries the give_up text, so tapping it discards.
        assertEquals(str(R.string.give_up), discard.getText().toString());
        click(discard);
        assertTrue(activity.isFinishing());
        // settle() lets any stray request finish before the server name is checked as unchanged.
        settle();
        assertEquals("Alice Chen", server.user(alice).get("name").getAsString());
    }

    /** Unread-count status 5 (the account was deleted on another device): the reason is shown, then logged out. */
    @Test
    public void removedAccountIsLoggedOut() throws IOException {
        String carol = signIn("carol@example.com");
        // Deletes the account through the backend as another device would, while this device still
        // holds the old key.
        assertTrue(post("user/account/delete", carol, sp().getAccessKey()).contains("\"status\":0"));
        // Starting the app sends the unread-count request, which is answered with status 5.
        BNActivity app = startApp();
        waitFor("reason shown", () -> "This account has been deleted".equals(message()));
        click(latestDialog().findViewById(R.id.tv_ok));
        assertLoggedOutAndRestarted(app);
    }
}
