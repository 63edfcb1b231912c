/*
 * Main screen activity that sets up shared app state and keeps the stored login flags in step with
 * the Facebook SDK and the saved user key. It also routes push notifications and other launch
 * extras to the matching screen. It registers as an observer of the DataManager singleton: the do*
 * helpers build requests and hand them to DataManager, and the replies come back through update(),
 * which stores results in the shared preferences or opens screens. Notifications are read from the
 * launching intent in onCreate through IntentNotify, and again from each later intent in
 * onNewIntent. Login results returned by other activities arrive in onActivityResult and start a
 * sign-in or verify request.
 */
package com.RenreTia.Ride.Activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.RenreTia.Ride.Adapter.Transport.TransportDialogCenterAdapter;
import com.RenreTia.Ride.DataType.FBidRes;
import com.RenreTia.Ride.DataType.FriendCue.PocketList.PocketListReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketList.PocketListRes;
import com.RenreTia.Ride.DataType.FriendCue.TripList.TripListReq;
import com.RenreTia.Ride.DataType.FriendCue.TripList.TripListRes;
import com.RenreTia.Ride.DataType.GetGuestKey.GetGuestKeyRes;
import com.RenreTia.Ride.DataType.GetPersonalInfo.GetPersonalInfoReq;
import com.RenreTia.Ride.DataType.GetPersonalInfo.GetPersonalInfoRes;
import com.RenreTia.Ride.DataType.Logout.LogoutRes;
import com.RenreTia.Ride.DataType.NewNotifyMessage.NewNotifyMessageRes;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.DataType.SignIn.SignInReq;
import com.RenreTia.Ride.DataType.SignIn.SignInRes;
import com.RenreTia.Ride.DataType.Verify.Phone;
import com.RenreTia.Ride.DataType.Verify.Platform;
import com.RenreTia.Ride.DataType.Verify.Uids;
import com.RenreTia.Ride.DataType.Verify.VerifyReq;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomOrderFragment;
import com.RenreTia.Ride.Fragment.OrderDetailFragment;
import com.RenreTia.Ride.Manager.ControlBarManager;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.Manager.SwitchFragmentManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.Method;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so DataManager can push each server reply to update(), where the reply's
 * class decides how it is handled.
 */
public class BNActivity extends BaseActivity implements Observer {

    /**
     * Set to the newest instance in onCreate and not cleared anywhere here, so getActivity returns
     * the last created activity; the lambdas and listeners below use it for toasts and context.
     */
    private static BNActivity mActivity;
    /**
     * Facebook SDK callback registry created in onCreate; onActivityResult forwards every result
     * to it, so it must exist before any result arrives.
     */
    public CallbackManager callbackManager;
    /**
     * Created only when login mode is 0 and no Facebook token exists at start, and null otherwise,
     * which is why onDestroy checks it before stopping tracking.
     */
    private AccessTokenTracker accessTokenTracker;

    /**
     * Request codes that onActivityResult matches on; in every branch only result code 300 is
     * acted on, and any other result code is ignored.
     */
    private static final int PopupWinsdowMapCallBack = 100;
    private static final int OrderDetailMapCallBack = 105;
    private static final int OrderChatRoomMapLocationCallBack = 106;
    /**
     * SocialLoginCallBack and SignInCallBack share one branch that signs in, while
     * RegisterCallBack sends a verify request instead.
     */
    private static final int SocialLoginCallBack = 500;
    private static final int SignInCallBack = 501;
    private static final int RegisterCallBack = 502;

    /**
     * Set just before a trip or pocket list request made for a notification and cleared on the
     * first matching reply, so list replies that other screens trigger through the shared
     * DataManager are ignored here.
     */
    private boolean isTrip = false;
    private boolean isPocket = false;

    /**
     * Static accessor for the instance stored in onCreate; it returns null before the first
     * onCreate has run.
     */
    public static BNActivity getActivity(){
        return mActivity;
    }

    /**
     * Records in the shared preferences whether the contacts or fine location permission was
     * refused (1) or granted (0). Results are checked in order, and each result marks every
     * permission in the request, not only the one at the same index; the first denial marks them
     * all 1 and returns. With a single location request answered DENIED, setLocationRequest(1) is
     * the only write.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the permission request was interrupted, so nothing is
        // recorded.
        if(grantResults.length < 1) {
            return;
        }

        if(requestCode == Reference.Request_PERMISSION){
            for(int r : grantResults ){
                if(r == PackageManager.PERMISSION_DENIED){
                    for(String p : permissions){
                        // contains matches by substring, so any permission string that includes
                        // the contacts name counts as well.
                        if(p.contains(Manifest.permission.READ_CONTACTS)){
                            DataManager.getInstance().getSP().setContactListRequest(1);
                        }else if(p.contains(Manifest.permission.ACCESS_FINE_LOCATION)){
                            DataManager.getInstance().getSP().setLocationRequest(1);
                        }
                    }
                    return;
                }else if(r == PackageManager.PERMISSION_GRANTED){
                    for (String p : permissions) {
                        if (p.contains(Manifest.permission.READ_CONTACTS)) {
                            DataManager.getInstance().getSP().setContactListRequest(0);
                        } else if (p.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            DataManager.getInstance().getSP().setLocationRequest(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes every result to the Facebook SDK first and then dispatches on the request code; each
     * branch reads its extras only when resultCode is 300.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        //Map CallBack.
        switch (requestCode){
            case PopupWinsdowMapCallBack:
                if(resultCode == 300) {
                    data.getExtras();
                }
                break;
            case OrderDetailMapCallBack:
                if(resultCode == 300){
                    // Finds the open order detail fragment by a tag built from the order ID that
                    // DataManager currently holds, and hands it the chosen map location.
                    Bundle bundle = data.getExtras();
                    ((OrderDetailFragment) getSupportFragmentManager().findFragmentByTag("OrderDetail" + DataManager.getInstance().getOrderID())).setMap(bundle);
                }
                break;
            case OrderChatRoomMapLocationCallBack:
                if(resultCode == 300){
                    // Same lookup for the chat room fragment, whose tag is built from
                    // DataManager's current notify ID.
                    Bundle bundle = data.getExtras();
                    ((ChatRoomOrderFragment) getSupportFragmentManager().findFragmentByTag("chatRoom" + DataManager.getInstance().getNotifyID())).setMap(bundle);
                }
                break;
            case SocialLoginCallBack:
            case SignInCallBack:
                if(resultCode == 300) {
                    // The login screen returns only the token under accessToken; the social ID
                    // sent with it is read from the preferences.
                    String accessToken = data.getExtras().getString("accessToken");
                    doSignin(DataManager.getInstance().getSP().getFBSocialID(), accessToken);
                }
                break;
            case RegisterCallBack:
                if (resultCode == 300){
                    // Same extras as sign-in, but a registration result leads to a verify request.
                    String accessToken = data.getExtras().getString("accessToken");
                    doVerify(DataManager.getInstance().getSP().getFBSocialID(), accessToken);
                }
                break;
        }
    }

    /**
     * Startup order matters: the data store must be initialised before any preference read, and
     * the activity must be observing DataManager before the guest key request so that its
     * GetGuestKeyRes reaches update().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored first so that the static accessor works for everything started below.
        mActivity = this;

        setContentView(R.layout.activity_bn);
        DataManager.getInstance().initDataStore(this);
        // The version string comes from resources, so it changes only with the build. A new version
        // empties the cache before the guest key request below starts filling it again.
        DataManager.getInstance().checkVersion(getResources().getString(R.string.version));
        DataManager.getInstance().addObserver(this);
        DataManager.getInstance().updateGetGuestKeyData();
        // First launch only: the flag is set before the introduction starts, so the introduction
        // shows once.
        if (!DataManager.getInstance().getSP().getIsUsed()){
            DataManager.getInstance().getSP().setIsUsed(true);
            startActivity(new Intent(this, BNIntroduction.class));
        }

        DataManager.getInstance().addFrameAnimation();

        ControlBarManager.newInstance(this);
        DataManager.getInstance().setControlBarSlide(false);

        callbackManager = CallbackManager.Factory.create();
        // Login mode 0 uses the Facebook token. A current token is saved at once; without one, a
        // tracker saves the token and marks the user logged in when the SDK later reports one.
        if (DataManager.getInstance().getSP().getLoginMode() == 0) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken == null) {
                accessTokenTracker = new AccessTokenTracker() {
                    @Override
                    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

                        // Reads the SDK's current token rather than the callback argument, so a
                        // change to no token writes nothing.
                        if (AccessToken.getCurrentAccessToken() != null) {
                            DataManager.getInstance().getSP().setFBAccessToken(AccessToken.getCurrentAccessToken().getToken());
                            DataManager.getInstance().getSP().setIsLogin(true);
                        }
                    }
                };
            } else {
                DataManager.getInstance().getSP().setIsLogin(true);
                DataManager.getInstance().getSP().setFBAccessToken(accessToken.getToken());
            }
        }

        // The stored user ID and access key decide the final login flag and override the Facebook
        // step above. For example, with a saved Facebook token but an empty access key, isLogin
        // ends false and the user ID is reset to an empty string.
        if (DataManager.getInstance().getSP().getUserID().equals("") || DataManager.getInstance().getSP().getAccessKey().equals("")) {
            DataManager.getInstance().getSP().setIsLogin(false);
            DataManager.getInstance().getSP().setUserID("");
        } else {
            DataManager.getInstance().getSP().setIsLogin(true);
        }

        // Refreshes the name, photo and phone from the server; the reply is handled in update().
        if (DataManager.getInstance().getSP().getIsLogin())
            doGetPersonalInfo();

        //Get Default Language if the language is empty.
        if(DataManager.getInstance().getSP().getLanguage() == null ||
                DataManager.getInstance().getSP().getLanguage().equals(""))
            DataManager.getInstance().getSP().setLanguage(Locale.getDefault().getLanguage());

        //處理一開機的推播.
        IntentNotify();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs through the control bar manager each time the activity comes back from being
        // stopped.
        ControlBarManager.getInstance(this).reflashFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Adds the observer on each start as well as in onCreate; onDestroy is the only place here
        // that removes it.
        DataManager.getInstance().addObserver(this);
        // Logged-in users get a login check and fresh unread counts for notifications and chat
        // rooms every time the activity becomes visible.
        if (DataManager.getInstance().getSP().getIsLogin()) {
            DataManager.getInstance().updateUserLoginCheckData();
            doUserNotifyUnReadNum();

            doGetChatRoomUnReadTotal();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setContentView(R.layout.nullview);
        if (accessTokenTracker != null)
            accessTokenTracker.stopTracking();
        // Removing the observer stops DataManager from calling update() on this destroyed
        // activity.
        DataManager.getInstance().deleteObserver(this);
    }

    /**
     * Handles a notification or launch request delivered while the activity already exists. Its
     * routing mirrors IntentNotify, but it has no deep link branch and does not set
     * isAppKilledEnter, and it adds the Choice branch for extras that are not a notification.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this intent and not the one
        // that created the activity.
        setIntent(intent);
        Method.logE("NOTI_MSG","onNewIntent");
        DataManager.getInstance().addObserver(mActivity);

        ControlBarManager.getInstance(mActivity);
        NewNotifyMessageRes res = null;
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
            if(null != bundle){
                // A notification carries its payload either as a JSON string under result, parsed
                // with Gson, or as a serialized object under NOTI_MSG; result wins when both are
                // present.
                if(bundle.get("result") !=null){
                    res = new Gson().fromJson((String) bundle.get("result"), NewNotifyMessageRes.class);
                }else{
                    res = (NewNotifyMessageRes) intent.getExtras().getSerializable("NOTI_MSG");
                }
            }
        }

        if (res != null) {
            // Open the screen that belongs to the notification.
            Bundle bd = new Bundle();
            // The mode picks the target screen and which fields go into the bundle. For example,
            // mode 2101 with roomType 8 puts cpRoomID, roomType 8 and lastReadHash in the bundle
            // and opens the chat room for type 8, while roomType 7 leaves the roomType key out.
            switch (res.mode) {
                case 2101:
                {
                    //跳至該群組
                    if (res.roomType == 1){
                        bd.putString("cpRoomID", res.roomID);
                    }else if(res.roomType == 2){
                        bd.putString("orderID", res.orderID);
                        bd.putString("chatRoomID", res.roomID);
                    }else if (res.roomType == 3){
                        bd.putString("orderID", res.orderID);
                    }else if (res.roomType == 7 || res.roomType == 8 || res.roomType == 9){
                        bd.putString("cpRoomID", res.roomID);
                        if (res.roomType != 7) {
                            bd.putInt("roomType", res.roomType);
                        }
                    }

                    bd.putString("lastReadHash", res.readMsgHash);
                    SwitchFragmentManager.changeToChatRoomFragment(this, bd, res.roomType);
                    break;
                }
                // 2105 and 2106 both open the type 2 chat room for an order, and only 2106 passes
                // the last read hash.
                case 2106:
                case 2105:
                    bd.putString("orderID", res.orderID);
                    bd.putString("chatRoomID", res.roomID);
                    if (res.mode == 2106) {
                        bd.putString("lastReadHash", res.readMsgHash);
                    }
                    SwitchFragmentManager.changeToChatRoomFragment(this, bd, 2);
                    break;
                // actionType 8 opens a type 7 chat room with the room ID; any other action
                // switches to adapter fragment 2.
                case 2103:
                    if (res.actionType == 8)
                    {
                        bd.putString("cpRoomID", res.roomID);
                        SwitchFragmentManager.changeToChatRoomFragment(this, bd, 7);
                    }
                    else
                        SwitchFragmentManager.adapterFragment(2);
                    break;
                case 2120:
                    // Passes the whole extras bundle on, not the parsed response.
                    SwitchFragmentManager.changeToCallingActivity(this, intent.getExtras());
                    break;
                // These order modes open the order detail screen, except that orderMode 100 opens
                // the hitchhike detail screen.
                case 2308:
                case 2314:
                case 2315:
                case 2316:
                case 2317:
                case 2318:
                case 2319:
                case 2320:
                case 2311:
                case 2322: {
                    bd.putString("orderID", res.orderID);
                    if (res.orderMode != 100){
                        SwitchFragmentManager.changeToOrderDetailFragment(this, bd);
                    }else {
                        SwitchFragmentManager.changeToOrderHitchhikeDetailFragment(this, bd);
                    }
                    break;
                }
                // These two modes always open the hitchhike detail screen, whatever orderMode is.
                case 2304:
                case 2305: {
                    bd.putString("orderID", res.orderID);
                    SwitchFragmentManager.changeToOrderHitchhikeDetailFragment(this, bd);
                    break;
                }
                case 2309:{
                    bd.putString("orderID", res.orderID);
                    bd.putInt("orderMode", res.orderMode);
                    SwitchFragmentManager.changeToOrderCallDriverListFragment(this, bd);
                    break;
                }
                case 2201:
                case 2202:
                {
                    bd.putString("visitedID", res.triggerID);
                    SwitchFragmentManager.changeToPersonalInfoFragment(this, bd);
                    break;
                }
                case 2203:
                case 2204:
                case 2205:
                {
                    bd.putString("cueID", res.cueID);
                    SwitchFragmentManager.changeToFriendCueSubFragment(this, bd);
                    break;
                }
                // Trip and pocket notifications carry only an ID. The list is fetched first, and
                // update() opens the map when the reply arrives, guarded by the flag set here.
                case 2206:
                {
                    isTrip = true;
                    doTripList(res.tripID);
                    break;
                }
                case 2207:
                {
                    isPocket = true;
                    doPocketList(res.pocketID);
                    break;
                }
            }
        }
        else if(bundle != null){
            // Without a notification, the Choice extra selects the target, and a missing Choice
            // reads as -1 and does nothing. Choices 1 and 3 open the content activity, while 2 and
            // 4 open a map activity with the same extras.
            int choice = bundle.getInt("Choice",-1);
            switch (choice) {
                case 1:
                    changeToOtherFragment(bundle);
                    break;
                case 2:
                    intent = new Intent();
                    // REORDER_TO_FRONT brings an existing instance of the map activity forward
                    // instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setClass(mActivity, MRTMapActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case 3:
                    changeToOtherFragment(bundle);
                    break;
                case 4:
                    intent = new Intent(mActivity, RailMapActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Routes the intent that created the activity, so a notification tapped while no instance
     * existed still opens the right screen. A view action is treated as a link whose id query
     * parameter opens the friend cue screen; otherwise the extras are parsed as in onNewIntent.
     */
    private void IntentNotify() {

        NewNotifyMessageRes res = null;
        Bundle bundle = null;

        Method.logE("NOTI_MSG","IntentNotify");
        if (getIntent() != null) {
            bundle = getIntent().getExtras();

            if(Intent.ACTION_VIEW.equals(getIntent().getAction())){
                Uri uri = getIntent().getData();
                // getQueryParameter returns null when id is absent, and that null is put in the
                // bundle as is.
                String id = uri.getQueryParameter("id");

                Bundle bd = new Bundle();
                bd.putString("cueID", id);
                SwitchFragmentManager.changeToFriendCueSubFragment(this, bd);
            }else if (null != bundle) {
                if (bundle.get("result") != null) {
                    // Uses toString here, so a value under result that is not a String is still
                    // turned into text before parsing.
                    res = new Gson().fromJson(bundle.get("result").toString(), NewNotifyMessageRes.class);
                } else {
                    res = (NewNotifyMessageRes) getIntent().getExtras().getSerializable("NOTI_MSG");
                }
            }
        }

        if (res != null) {
            // Open the screen that belongs to the notification.
            Bundle bd = new Bundle();
            switch (res.mode) {
                case 2101:
                    if (res.roomType == 1){
                        bd.putString("cpRoomID", res.roomID);
                    }else if(res.roomType == 2){
                        bd.putString("orderID", res.orderID);
                        bd.putString("chatRoomID", res.roomID);
                    }else if (res.roomType == 3){
                        bd.putString("orderID", res.orderID);
                    }else if (res.roomType == 7 || res.roomType == 8 || res.roomType == 9){
                        bd.putString("cpRoomID", res.roomID);
                        if (res.roomType != 7) {
                            bd.putInt("roomType", res.roomType);
                        }
                    }

                    bd.putString("lastReadHash", res.readMsgHash);
                    // Tells the chat room it was opened from a fresh start; onNewIntent does not
                    // set this.
                    bd.putBoolean("isAppKilledEnter",true);
                    SwitchFragmentManager.changeToChatRoomFragment(this, bd, res.roomType);
                    break;
                case 2106:
                case 2105:
                    bd.putString("orderID", res.orderID);
                    bd.putString("chatRoomID", res.roomID);
                    if (res.mode == 2106) {
                        bd.putString("lastReadHash", res.readMsgHash);
                    }
                    SwitchFragmentManager.changeToChatRoomFragment(this, bd, 2);
                    break;
                case 2103:
                    if (res.actionType == 8)
                    {
                        bd.putString("cpRoomID", res.roomID);
                        SwitchFragmentManager.changeToChatRoomFragment(this, bd, 7);
                    }
                    else
                        SwitchFragmentManager.adapterFragment(2);
                    break;
                case 2120:
                    SwitchFragmentManager.changeToCallingActivity(this, getIntent().getExtras());
                    break;
                case 2308:
                case 2314:
                case 2315:
                case 2316:
                case 2317:
                case 2318:
                case 2319:
                case 2320:
                case 2311:
                case 2322: {
                    bd.putString("orderID", res.orderID);
                    if (res.orderMode != 100) {
                        SwitchFragmentManager.changeToOrderDetailFragment(this, bd);
                    } else {
                        SwitchFragmentManager.changeToOrderHitchhikeDetailFragment(this, bd);
                    }
                    break;
                }
                case 2304:
                case 2305: {
                    bd.putString("orderID", res.orderID);
                    SwitchFragmentManager.changeToOrderHitchhikeDetailFragment(this, bd);
                    break;
                }
                case 2309:{
                    bd.putString("orderID", res.orderID);
                    bd.putInt("orderMode", res.orderMode);
                    SwitchFragmentManager.changeToOrderCallDriverListFragment(this, bd);
                    break;
                }
                case 2201:
                case 2202:
                {
                    bd.putString("visitedID", res.triggerID);
                    SwitchFragmentManager.changeToPersonalInfoFragment(this, bd);
                    break;
                }
                case 2203:
                case 2204:
                case 2205:
                {
                    bd.putString("cueID", res.cueID);
                    SwitchFragmentManager.changeToFriendCueSubFragment(this, bd);
                    break;
                }
                case 2206:
                {
                    isTrip = true;
                    doTripList(res.tripID);
                    break;
                }
                case 2207:
                {
                    isPocket = true;
                    doPocketList(res.pocketID);
                    break;
                }
            }
        }
    }

    /**
     * Returns true when fine location is already granted. Otherwise it asks for the permission,
     * shows a toast and returns false at once; the answer goes to onRequestPermissionsResult, and
     * the caller does not retry.
     */
    private Boolean hasPermission(){
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        // Ask for the permission.
        if (!Method.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, Reference.Request_PERMISSION);

            Toast.makeText(mActivity, getString(R.string.open_location_permission), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Hands the bundle to BNContentActivity as one extra named Bundle instead of merging it into
     * the extras.
     */
    private void changeToOtherFragment(Bundle b){
        Intent intent1 = new Intent(this,BNContentActivity.class);
        intent1.putExtra("Bundle",b);
        startActivity(intent1);
    }

    /**
     * Builds a verify request for a new registration once Firebase returns the instance ID, whose
     * token goes out as the push device ID. The request is sent only from the success listener; on
     * failure a toast shows and nothing is sent.
     */
    private void doVerify(String socialID, String accessToken) {

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(instanceIdResult -> {

                    VerifyReq vReq = new VerifyReq();
                    // kind 0, platform type 2 and the device's ANDROID_ID are sent, and the phone
                    // goes out empty with country 0.
                    vReq.kind = 0;
                    vReq.uid = socialID;
                    vReq.code = accessToken;
                    vReq.phone = new Phone();
                    vReq.phone.country = 0;
                    vReq.phone.number = "";
                    vReq.platform = new Platform();
                    vReq.platform.type = 2;
                    vReq.platform.device = Settings.Secure.getString(mActivity.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    vReq.platform.fcmDeviceID = instanceIdResult.getToken();
                    // Stored Facebook UIDs are JSON, and each data entry becomes one Uids with its
                    // id and app id, so two stored entries give an array of length two. With an
                    // empty stored string, uids is left unset.
                    if (!DataManager.getInstance().getSP().getFBUIDs().equals("")){
                        FBidRes res = new Gson().fromJson(DataManager.getInstance().getSP().getFBUIDs(), FBidRes.class);
                        vReq.uids = new Uids[res.data.length];
                        for (int i = 0; i < vReq.uids.length; i++){
                            vReq.uids[i] = new Uids();
                            vReq.uids[i].id = res.data[i].id;
                            vReq.uids[i].appId = res.data[i].app.id;
                        }
                    }

                    DataManager.getInstance().updateVerifyData(vReq);
                })
                .addOnFailureListener(e -> Toast.makeText(mActivity, getString(R.string.get_key_fail), Toast.LENGTH_SHORT).show());
    }

    /**
     * Same flow as doVerify, but it builds a sign-in request with the token as accessToken; the
     * reply arrives in update() as SignInRes.
     */
    private void doSignin(String socialID, String accessToken) {

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(instanceIdResult -> {

                    SignInReq sReq = new SignInReq();
                    sReq.kind = 0;
                    sReq.uid = socialID;
                    sReq.accessToken = accessToken;
                    sReq.platform = new Platform();
                    sReq.platform.type = 2;
                    sReq.platform.device = Settings.Secure.getString(mActivity.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    sReq.platform.fcmDeviceID = instanceIdResult.getToken();
                    if (!DataManager.getInstance().getSP().getFBUIDs().equals("")){
                        FBidRes res = new Gson().fromJson(DataManager.getInstance().getSP().getFBUIDs(), FBidRes.class);
                        sReq.uids = new Uids[res.data.length];
                        for (int i = 0; i < sReq.uids.length; i++){
                            sReq.uids[i] = new Uids();
                            sReq.uids[i].id = res.data[i].id;
                            sReq.uids[i].appId = res.data[i].app.id;
                        }
                    }

                    DataManager.getInstance().updateSignInData(sReq);
                })
                .addOnFailureListener(e -> Toast.makeText(mActivity, getString(R.string.get_key_fail), Toast.LENGTH_SHORT).show());
    }

    /**
     * Asks for the logged-in user's own profile by using the stored user ID as the visited ID.
     */
    private void doGetPersonalInfo() {
        GetPersonalInfoReq iqReq = new GetPersonalInfoReq();
        iqReq.visitedID =  DataManager.getInstance().getSP().getUserID();
        DataManager.getInstance().updateGetPersonalInfoData(iqReq);
    }

    private void doUserNotifyUnReadNum() {
        DataManager.getInstance().updateUserNotifyUnReadNumData();
    }

    private void doGetChatRoomUnReadTotal() {
        DataManager.getInstance().updateGetChatRoomUnReadTotalReqListData();
    }

    /**
     * limit 1 because update() reads only the first result.
     */
    private void doTripList(String id){
        TripListReq req = new TripListReq();
        req.tripID = id;
        req.limit = 1;

        DataManager.getInstance().updateTripListData(req);
    }

    /**
     * limit 1 for the same reason: only the first pocket is used.
     */
    private void doPocketList(String id){
        PocketListReq req = new PocketListReq();
        req.pocketID = id;
        req.limit = 1;
        DataManager.getInstance().updatePocketListData(req);
    }

    /**
     * Called by DataManager for each reply; the argument's class picks the branch, and classes not
     * listed here are ignored.
     */
    @Override
    public void update(Observable o, final Object arg) {
        if (arg instanceof GetPersonalInfoRes) {

            GetPersonalInfoRes res = (GetPersonalInfoRes)arg;
            if (res.status == 0) {
                // Name and photo are taken only when the profile's Facebook ID equals the stored
                // social ID. The phone is stored only when verified, so an unverified reply leaves
                // earlier values in place.
                if (res.facebookID.equals(DataManager.getInstance().getSP().getFBSocialID())) {
                    DataManager.getInstance().getSP().setUserName(res.userName);
                    DataManager.getInstance().getSP().setUserPhoto(res.userPhoto);
                }
                if (res.phoneVerify.isVerify) {
                    DataManager.getInstance().getSP().setPhoneVerify(res.phoneVerify.isVerify);
                    DataManager.getInstance().getSP().setUserPhone(res.phone);
                }
            }
        } else if (arg instanceof LogoutRes) {
            // The logout cleanup runs in onPostExecute, on the main thread, because it updates the
            // control bar, cancels notifications and restarts the app.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    try{

                        return true;
                    }
                    catch(Exception e){
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    if (result == false) {
                        Toast.makeText(mActivity, getString(R.string.logout_fail_msg), Toast.LENGTH_SHORT).show();
                    } else {
                        //清除未讀
                        ControlBarManager.getInstance(getActivity()).updateMsgNumber(0);
                        // Badge counts are zeroed and every notification of the app is cancelled
                        // before local data is cleared.
                        ControlBarManager.getInstance(getActivity()).updateChattingNumber(0);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();

                        DataManager.getInstance().clearLocalData();
                        // Set after clearLocalData, so the flag holds whatever the clearing did
                        // and the first-launch introduction is not shown after the restart.
                        DataManager.getInstance().getSP().setIsUsed(true);
                        // A new guest key is fetched only when no user is logged in and no key is
                        // stored after clearing.
                        if (!DataManager.getInstance().getSP().getIsLogin() && DataManager.getInstance().getSP().getGuestKey().equals(""))
                        {
                            DataManager.getInstance().updateGetGuestKeyData();
                        }
                        Toast.makeText(mActivity, getString(R.string.logout_success), Toast.LENGTH_SHORT).show();
                        reStartApp();
                    }
                }
            }.execute();
        } else if (arg instanceof GetGuestKeyRes) {
            GetGuestKeyRes getGuestKeyRes = (GetGuestKeyRes) arg;
            // Stores the guest key first and then requests update info, so that request starts
            // after the key is saved.
            DataManager.getInstance().getSP().setGuestKey(getGuestKeyRes != null ? getGuestKeyRes.guestKey : "");
            DataManager.getInstance().updateUpdateInfoData();
        } else if (arg instanceof SignInRes) {
            SignInRes res = (SignInRes)arg;

            try {
                // On status 0 the access key, user ID and profile are saved and isLogin is set
                // last. The access key and user ID are what onCreate checks on the next start.
                if (res.status == 0) { //signin success
                    DataManager.getInstance().getSP().setAccessKey(res.results.accessKey);
                    DataManager.getInstance().getSP().setUserID(res.results.userID);
                    DataManager.getInstance().getSP().setUserName(res.results.userName);
                    DataManager.getInstance().getSP().setUserPhoto(res.results.userPhoto);
                    DataManager.getInstance().getSP().setUserEmail(res.results.userEmail);
                    DataManager.getInstance().getSP().setUserPhone(res.results.userPhone);
                    DataManager.getInstance().getSP().setLoginMode(res.results.currentAccount);
                    // Subscribes this device to the PassengerOrder topic for push messages.
                    FirebaseMessaging.getInstance().subscribeToTopic("PassengerOrder");
                    DataManager.getInstance().getSP().setIsLogin(true);
                }
            }catch (Exception e){

            }
        }else if(arg instanceof TripListRes){
            // Clearing the flag before handling means only the first trip reply after a
            // notification is used.
            if(isTrip) {
                isTrip = false;
                TripListRes res = (TripListRes)arg;
                if (res.status == 0) {
                    // The result is handled on the main thread, where the toast and the activity
                    // start happen.
                    runOnUiThread(() -> {
                        if (res.results.length > 0) {

                            // Without location permission the map is not opened, and the request
                            // made by hasPermission does not reopen it later.
                            if(!hasPermission())
                                return;

                            Bundle bundle = new Bundle();
                            // Only the first trip is passed on, with fixed values for editAble and
                            // category.
                            bundle.putString("title", res.results[0].title);
                            bundle.putString("tripID", res.results[0].tripID);
                            bundle.putSerializable("schedule", res.results[0].schedules);
                            bundle.putInt("state", res.results[0].memberState);
                            bundle.putBoolean("editAble", false);
                            bundle.putInt("category", 4);
                            SwitchFragmentManager.changeToTripMapActivity(this, bundle);
                        } else {
                            Toast.makeText(mActivity, getString(R.string.trip_can_not_find), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }else if(arg instanceof PocketListRes){
            // Same flow as the trip branch, passing the first pocket's places and share flag to
            // the pocket map.
            if(isPocket) {
                isPocket = false;
                PocketListRes res = (PocketListRes)arg;
                if (res.status == 0) {
                    runOnUiThread(() -> {
                        if (res.results.length > 0) {

                            if(!hasPermission())
                                return;

                            Bundle bundle = new Bundle();
                            bundle.putString("title", res.results[0].title);
                            bundle.putString("pocketID", res.results[0].pocketID);
                            bundle.putSerializable("places", res.results[0].places);
                            bundle.putInt("state", res.results[0].memberState);
                            bundle.putBoolean("isShare", res.results[0].share);
                            bundle.putBoolean("editAble", false);
                            bundle.putInt("category", 4);
                            SwitchFragmentManager.changeToPocketMapActivity(this, bundle);
                        } else {
                            Toast.makeText(mActivity, getString(R.string.pocket_can_not_find), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the exit dialog that replaces the normal back action. Each list row maps by position
     * to an entry of the string array: 0 opens the store page from resources, 1 opens a fixed web
     * page and 2 finishes the activity. The dialog is cancelled before any action, and the image
     * button only closes it.
     */
    private void showDialog(){
        final AlertDialog mAlertDialog = DialogManager.getInstance().createDialog(this);
        View layout = View.inflate(this,R.layout.transport_choice_list, null);
        mAlertDialog.setContentView(layout);
        ImageView bt = layout.findViewById(R.id.img);
        TextView tv = layout.findViewById(R.id.titletext);
        TextView subtext = layout.findViewById(R.id.subtitletext);
        ListView lv = layout.findViewById(R.id.listView);
        bt.setVisibility(View.VISIBLE);
        subtext.setVisibility(View.GONE);
        tv.setText(R.string.exit_msg);


        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list, getResources().getStringArray(R.array.exit_app_option_list));
        lv.setAdapter(new TransportDialogCenterAdapter(this,list));
        lv.setOnItemClickListener((adapterView, view, i, l) -> {
            mAlertDialog.cancel();
                switch (i){
                    case 0:startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(getResources().getString(R.string.appStore))));
                        break;
                    case 1:startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.facebook.com/ExampleFanPage/?fref=nf")));
                        break;
                    case 2:
                        finish();
                        break;
                }
        });

        bt.setOnClickListener(view -> mAlertDialog.cancel());
    }

    /**
     * Back never leaves the screen directly; it opens the exit dialog, whose third option finishes
     * the activity.
     */
    @Override
    public void onBackPressed() {
        showDialog();
    }
}
