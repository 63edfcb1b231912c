/*
 * Runs one ringing call screen for either side of a call. Once the socket connects, it reads the
 * caller details from the launching intent and shows them. It then emits a create event (host) or
 * a sign event (callee), starts a looping ringtone and arms a timeout. Socket callbacks decide how
 * the screen ends: start hands the room to RTCActivity, while busy, no reply and created stop the
 * ringing, disconnect and show a dialog whose button closes the screen. The activity also observes
 * DataManager and closes when a matching notification for its room arrives.
 */
package com.RenreTia.Ride.Activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.RenreTia.Ride.DataType.NewNotifyMessage.NewNotifyMessageRes;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.Manager.SocketManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.UserInfoSharedPreferences;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class CallingActivity extends AppCompatActivity implements Observer {
    /**
     * Only the callee path sets the vibrator, while both sides set the media player;
     * cancelVibratorAndSound clears both to null so later calls do nothing.
     */
    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;
    /**
     * setTimer creates these and cancelTimer stops them; both stay null if the socket never
     * connects.
     */
    private Timer timer;
    private TimerTask timerTask;

    private CircleImageView civ_user;
    private TextView tv_name, tv_type, tv_cancel, tv_agree;

    /**
     * isStartToCall becomes true only in the start callback, which tells onDestroy to leave the
     * socket connected for RTCActivity.
     */
    private boolean isVideo, isStartToCall = false;
    /**
     * Filled from the intent extras in initAfterConnected, defaulting to an empty string when the
     * extra is absent.
     */
    private String roomID;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array is returned when the request is interrupted; the screen then stays
        // as it is.
        if (grantResults.length < 1) return;

        switch (requestCode) {
            case Reference.Request_PERMISSION:
                // A single denied permission is enough to give up, because the call cannot run
                // without both camera and microphone, or without the microphone for voice.
                boolean no = false;
                int size = grantResults.length;
                for (int i = 0; i < size; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        no = true;
                        break;
                    }
                }

                if (no) {
                    Toast.makeText(this, getString(R.string.cannot_use_this_function), Toast.LENGTH_SHORT).show();
                    // The rejection is sent to the room before closing so the other side stops
                    // waiting.
                    SocketManager.getInstance().emit(SocketManager.CallEmitType.REJECT, roomID);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration config = newBase.getResources().getConfiguration();
        UserInfoSharedPreferences pref = new UserInfoSharedPreferences(newBase);

        // Any stored language containing "zh" selects Traditional Chinese and everything else
        // falls back to English; setting it here, before onCreate, makes every getString in this
        // screen use that locale.
        if (pref.getLanguage().contains("zh")) {
            config.setLocale(Locale.TRADITIONAL_CHINESE);
        } else {
            config.setLocale(Locale.ENGLISH);
        }

        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling);

        // Registered here and removed in onDestroy, so update only fires while this screen exists.
        DataManager.getInstance().addObserver(this);
        setScreenOn();
        findView();
        // All call setup waits for the connect callback, so nothing is shown or emitted until the
        // socket is up.
        SocketManager.getInstance().connect(new SocketManager.SocketStatus() {
            @Override
            public void connect() {
                initAfterConnected();
            }

            @Override
            public void start() {
                // Set before finish so that onDestroy skips the disconnect and RTCActivity
                // inherits a live socket.
                isStartToCall = true;
                Bundle bundle = new Bundle();
                bundle.putString("roomID", roomID);
                bundle.putBoolean("isVideo", isVideo);

                // NEW_TASK is added because the intent is built from the application context
                // rather than this activity.
                Intent intent = new Intent(getApplicationContext(), RTCActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtras(bundle);
                CallingActivity.this.startActivity(intent);
                CallingActivity.this.finish();
            }

            @Override
            public void cancel() {
                CallingActivity.this.finish();
            }

            @Override
            public void reject() {
                CallingActivity.this.finish();
            }

            @Override
            public void busy() {
                // The timer is stopped first so the timeout cannot raise a second dialog on top of
                // this one.
                cancelTimer();
                cancelVibratorAndSound();
                SocketManager.getInstance().disconnect();
                DialogManager.getInstance().showMessage(CallingActivity.this, getString(R.string.rtc_target_busy), false).setOnClickListener(view -> {
                    DialogManager.getInstance().cancelDialog();
                    CallingActivity.this.finish();
                });
            }

            @Override
            public void noReply() {
                cancelTimer();
                cancelVibratorAndSound();
                SocketManager.getInstance().disconnect();
                DialogManager.getInstance().showMessage(CallingActivity.this, getString(R.string.rtc_target_no_reply), false).setOnClickListener(view -> {
                    DialogManager.getInstance().cancelDialog();
                    CallingActivity.this.finish();
                });
            }

            @Override
            public void joined() {
                CallingActivity.this.finish();
            }

            @Override
            public void rejected() {
                CallingActivity.this.finish();
            }

            @Override
            public void created() {
                cancelTimer();
                cancelVibratorAndSound();
                SocketManager.getInstance().disconnect();
                DialogManager.getInstance().showMessage(CallingActivity.this, getString(R.string.rtc_target_created), false).setOnClickListener(view -> {
                    DialogManager.getInstance().cancelDialog();
                    CallingActivity.this.finish();
                });
            }
        });
    }

    //鎖屏打開房間
    private void setScreenOn() {
        // Newer releases use the activity methods, while older ones rely on window flags, which
        // also dismiss the keyguard.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    private void findView() {
        civ_user = findViewById(R.id.civ_user);
        tv_name = findViewById(R.id.tv_name);
        tv_type = findViewById(R.id.tv_type);
        tv_cancel = findViewById(R.id.tv_cancel);
        tv_agree = findViewById(R.id.tv_agree);
    }

    private void initAfterConnected() {
        // Without extras no views are filled and no call event is emitted; only the socket
        // callbacks can then close the screen.
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            boolean isHost = bundle.getBoolean("isHost");
            String targetID = bundle.getString("targetID");
            roomID = bundle.getString("roomID", "");
            // A missing room type becomes -1 and is sent as is with CREATE or SIGN.
            int roomType = bundle.getInt("roomType", -1);
            isVideo = bundle.getBoolean("isVideo");

            AsyncImageLoader.loadImage(civ_user, bundle.getString("photo", ""));
            tv_name.setText(bundle.getString("name"));
            tv_type.setText(getString(isVideo ? R.string.video_call : R.string.voice_call));
            tv_type.setVisibility(View.VISIBLE);

            // The host gets a single cancel button, while the callee gets reject plus agree.
            tv_cancel.setText(getString(isHost ? R.string.cancel : R.string.reject));
            tv_cancel.setVisibility(View.VISIBLE);
            tv_agree.setVisibility(isHost ? View.GONE : View.VISIBLE);
            // The button sends CANCEL with false here, unlike the timeout path, which sends true.
            tv_cancel.setOnClickListener(view -> {
                if (isHost)
                    SocketManager.getInstance().emit(SocketManager.CallEmitType.CANCEL, roomID, false);
                else
                    SocketManager.getInstance().emit(SocketManager.CallEmitType.REJECT, roomID);

                CallingActivity.this.finish();
            });


            // Only the callee vibrates, asks for permissions and signs in to the room; pressing
            // agree sends JOIN and leaves the rest to the socket callbacks.
            if (!isHost) {
                setVibration();
                requestPermission();

                SocketManager.getInstance().emit(SocketManager.CallEmitType.SIGN, roomID, roomType, isVideo, null);
                tv_agree.setOnClickListener(view ->
                        SocketManager.getInstance().emit(SocketManager.CallEmitType.JOIN, roomID));
            } else {
                // The host passes the target ID so the room is created for that user; the callee
                // passes null instead.
                SocketManager.getInstance().emit(SocketManager.CallEmitType.CREATE, roomID, roomType, isVideo, targetID);
            }

            // Both sides ring, but the host waits 30 seconds and the callee 20 before the timeout
            // fires.
            setMediaPlayer();
            setTimer(isHost);
        }
    }

    private void setVibration() {
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // The first value is the initial delay and the rest alternate on and off, giving
            // vibrations of 500, 750 and 1000 ms. Repeat index 0 restarts the 3750 ms cycle until
            // vibrator.cancel is called.
            long[] pattern = new long[]{500, 500, 500, 750, 500, 1000};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            else
                vibrator.vibrate(pattern, 0);
        }
    }

    private void requestPermission() {
        Method.requestPermission(this,
                isVideo ? new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO} :
                        new String[]{Manifest.permission.RECORD_AUDIO});
    }

    private void setMediaPlayer() {
        // Builds an android.resource URI that points to the raw freecall sound inside this app's
        // own package.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.freecall);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(CallingActivity.this, uri);
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            // Custom audio attributes are applied only when the ring stream volume is not zero;
            // otherwise the player keeps its defaults.
            if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                // FLAG_SECURE | FLAG_SCO
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setFlags(6)
                        .build();
                mediaPlayer.setAudioAttributes(audioAttributes);
            }
            // The sound loops until cancelVibratorAndSound stops it. prepare runs synchronously
            // before start, and an IOException is only logged, so the call screen continues
            // without sound.
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            Method.logE("mediaPlayer", e.toString());
        }
    }

    private void setTimer(boolean isHost) {
        // The timer runs as a daemon thread, so its task switches to the UI thread before touching
        // dialogs or finishing the activity.
        timer = new Timer(true);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    // On timeout the host cancels the room, disconnects and shows the no reply
                    // dialog, while the callee just reports NOREPLY and closes.
                    if (isHost) {
                        SocketManager.getInstance().emit(SocketManager.CallEmitType.CANCEL, roomID, true);
                        SocketManager.getInstance().disconnect();
                        cancelVibratorAndSound();
                        DialogManager.getInstance().showMessage(CallingActivity.this, getString(R.string.rtc_target_no_reply), false).setOnClickListener(view -> {
                            DialogManager.getInstance().cancelDialog();
                            CallingActivity.this.finish();
                        });
                    } else {
                        SocketManager.getInstance().emit(SocketManager.CallEmitType.NOREPLY, roomID);
                        CallingActivity.this.finish();
                    }
                });
            }
        };
        int seconds = isHost ? 30 : 20;
        // For example, a host gets 30 * 1000L = 30000 ms; the long literal keeps the
        // multiplication in long arithmetic.
        timer.schedule(timerTask, seconds * 1000L);
    }

    private void cancelTimer() {
        // Both fields are still null if the screen closes before the socket connects, and in that
        // case nothing is cancelled.
        if (timer != null && timerTask != null) {
            timer.cancel();
            timer.purge();
            timerTask.cancel();
        }
    }

    private void cancelVibratorAndSound() {
        // Nulling each field makes a repeat call from onDestroy harmless after a callback has
        // already stopped the sound and vibration.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer = null;
        }

        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        if (o instanceof NewNotifyMessageRes) {
            NewNotifyMessageRes res = (NewNotifyMessageRes) o;
            // Only mode 2120 with this screen's room ID closes it; other notifications and other
            // rooms are ignored.
            if (res.mode == 2120 && res.roomID.equals(roomID)) {
                CallingActivity.this.finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The disconnect is skipped only after the hand-off to RTCActivity; every other exit drops
        // the socket.
        if (!isStartToCall) SocketManager.getInstance().disconnect();
        DataManager.getInstance().deleteObserver(this);
        cancelTimer();
        cancelVibratorAndSound();

        // Logs the class name together with the current lifecycle state when the screen is
        // destroyed.
        Method.logE(this.getClass().getSimpleName(), this.getLifecycle().getCurrentState().name());
        super.onDestroy();
    }
}
