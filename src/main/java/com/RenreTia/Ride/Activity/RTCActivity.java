/*
 * Hosts a Jitsi Meet voice or video call for the room id passed in the intent, with the activity
 * lifecycle forwarded to JitsiMeetActivityDelegate. onCreate builds the user info and conference
 * options, joins, and only places the meet view on screen once the conference is joined.
 * SocketManager callbacks report that the call was ended, after which the view shows a finished
 * hint and leaves the conference. onDestroy disposes the view, sends FINISH over the socket unless
 * the call was ended through the socket callbacks, then disconnects the socket.
 */
package com.RenreTia.Ride.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.RenreTia.Constants;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.SocketManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.UserInfoSharedPreferences;
import com.facebook.react.modules.core.PermissionListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import org.jitsi.meet.sdk.JitsiMeetActivityDelegate;
import org.jitsi.meet.sdk.JitsiMeetActivityInterface;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;
import org.jitsi.meet.sdk.JitsiMeetView;
import org.jitsi.meet.sdk.JitsiMeetViewListener;

public class RTCActivity extends FragmentActivity implements JitsiMeetActivityInterface {

    private JitsiMeetView meetView;
    private TextView tv_hint;
    private FrameLayout fl_meet;

    private String roomID;
    /**
     * Set by either socket callback. onDestroy reads it to avoid sending FINISH back for a call
     * that was already ended that way.
     */
    private boolean isTargetClose = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on so the Jitsi SDK can handle the requests it started.
        JitsiMeetActivityDelegate.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        JitsiMeetActivityDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void requestPermissions(String[] strings, int i, PermissionListener permissionListener) {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Any saved language containing "zh" gives Traditional Chinese and every other value gives
        // English, applied before any resource is loaded.
        Configuration configuration = newBase.getResources().getConfiguration();

        UserInfoSharedPreferences sharedPreferences = new UserInfoSharedPreferences(newBase);
        String language = sharedPreferences.getLanguage();

        if (language.contains("zh")){
            configuration.setLocale(Locale.TRADITIONAL_CHINESE);
        } else {
            configuration.setLocale(Locale.ENGLISH);
        }
        Context context = newBase.createConfigurationContext(configuration);
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtc);
        findView();

        // Without extras or without a roomID, nothing is joined and no socket listener is set;
        // only the layout is shown.
        if (getIntent().getExtras() != null) {
            Bundle mBundle = getIntent().getExtras();
            boolean isVideo = mBundle.getBoolean("isVideo", false);
            roomID = mBundle.getString("roomID");
            if (roomID == null) return;

            // Created now but attached to fl_meet only in onConferenceJoined, so tv_hint stays
            // visible until the join succeeds.
            meetView  = new JitsiMeetView(this);
            JitsiMeetUserInfo userInfo = new JitsiMeetUserInfo();
            userInfo.setDisplayName(DataManager.getInstance().getSP().getUserName());
            String photo = DataManager.getInstance().getSP().getUserPhoto();
            try {
                if (!photo.isEmpty() && photo.contains("https://")) {
                    userInfo.setAvatar(new URL(photo));
                }

                // build options and launch
                JitsiMeetConferenceOptions options
                        = new JitsiMeetConferenceOptions.Builder()
                        .setServerURL(new URL(Constants.getRTCServerURL()))
                        .setFeatureFlag("call-integration.enabled", false)
                        .setUserInfo(userInfo)
                        .setRoom(roomID)
                        .setSubject(isVideo ? getString(R.string.video_call) : getString(R.string.voice_call))
                        .setAudioMuted(false)
                        .setVideoMuted(isVideo ? false : true)
                        .build();
                if (meetView != null) {
                    meetView.join(options);

                    // Setup view listener
                    final JitsiMeetViewListener listener = new JitsiMeetViewListener() {

                        @Override
                        public void onConferenceJoined(Map<String, Object> map) {
                            Method.logE("onConferenceJoined", map.toString());
                            tv_hint.setVisibility(View.GONE);
                            fl_meet.setVisibility(View.VISIBLE);
                            fl_meet.addView(meetView);
                        }

                        @Override
                        public void onConferenceTerminated(Map<String, Object> map) {
                            Method.logE("onConferenceTerminated", map.toString());
                            finish();
                        }

                        @Override
                        public void onConferenceWillJoin(Map<String, Object> map) {
                            Method.logE("onConferenceWillJoin", map.toString());
                        }
                    };
                    meetView.setListener(listener);
                }
            } catch (MalformedURLException e) {
                Method.logE(getClass().getSimpleName() + " URLException", e.toString());
            }

            SocketManager.getInstance().setCallbackListener(new SocketManager.SocketStatus() {
                @Override
                public void finishCall() {
                    tv_hint.setText(getString(R.string.rtc_finish));
                    tv_hint.setVisibility(View.VISIBLE);
                    fl_meet.setVisibility(View.GONE);
                    isTargetClose = true;
                    if (meetView != null)
                        meetView.leave();
                }

                @Override
                public void forceFinish() {
                    tv_hint.setText(getString(R.string.rtc_finish));
                    tv_hint.setVisibility(View.VISIBLE);
                    fl_meet.setVisibility(View.GONE);
                    isTargetClose = true;
                    if (meetView != null)
                        meetView.leave();
                }
            });


        }
    }

    private void findView() {
        tv_hint = findViewById(R.id.tv_hint);
        fl_meet = findViewById(R.id.fl_meet);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        JitsiMeetActivityDelegate.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JitsiMeetActivityDelegate.onHostResume(this);
    }

    @Override
    public void onBackPressed() {
        // Back is handled entirely by the delegate; super is not called here.
        JitsiMeetActivityDelegate.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Host pause is reported in onStop rather than onPause.
        JitsiMeetActivityDelegate.onHostPause(this);
    }

    @Override
    public void onDestroy() {
        if (meetView != null) {
            meetView.dispose();
            meetView = null;
        }

        // FINISH with the room id is sent only when neither socket callback ran.
        if (!isTargetClose) {
            SocketManager.getInstance().emit(SocketManager.CallEmitType.FINISH, roomID);
        }

        JitsiMeetActivityDelegate.onHostDestroy(this);
        // The socket is disconnected on every destroy, whether or not FINISH was sent.
        SocketManager.getInstance().disconnect();
        Method.logE(getClass().getSimpleName(), getLifecycle().getCurrentState().name());
        super.onDestroy();
    }
}
