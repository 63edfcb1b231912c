/*
 * Launch screen that applies the saved language, registers the notification channel and, after a
 * short delay, opens BNActivity and finishes itself. The jump runs through mHandler:
 * changeToBNActivity posts a delayed message, and the handler starts the next activity when that
 * message arrives. A permission path also feeds into the jump. RequestPermission asks the system
 * for the listed permissions. onRequestPermissionsResult then either schedules the jump or shows
 * showStateDialog, whose OK button retries the request and whose Cancel button swaps the homepage
 * view for the secondpage view.
 */
package com.RenreTia.Ride.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.UserInfoSharedPreferences;
import com.RenreTia.Ride.Tools.textView.AlignTextView;

import java.util.Locale;

public class JumpView extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Any saved language containing "zh" selects Traditional Chinese and every other value
        // selects English. The rebuilt context goes to super, so every resource this activity
        // loads uses that locale.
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

    /**
     * Message code that the handler below recognises. Any other message is still reported as
     * handled but does nothing.
     */
    private final int MSG_FINISH_LAUNCHERACTIVITY = 500;
    /**
     * Built during construction, so it runs on the thread that creates the activity. Launching
     * BNActivity and finishing here means the launch screen never stays in the back stack.
     */
    private Handler mHandler = new Handler(msg -> {
        if (msg.what == MSG_FINISH_LAUNCHERACTIVITY) {
            startActivity(new Intent(JumpView.this, BNActivity.class));
            finish();
        }
        return true;
    });
    private AlertDialog stateDialog;


    /**
     * Requested together in one system dialog. A denial of any one entry counts as a refusal in
     * onRequestPermissionsResult.
     */
    private String[] PERMISSIONS = {    //Android 動態授權-權限需求
            Manifest.permission.ACCESS_FINE_LOCATION,           // 定位權限
            Manifest.permission.WRITE_EXTERNAL_STORAGE          // 外部儲存權限
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jump_view);

        // Notification channels exist only from Android O, so older versions skip this block
        // entirely.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("Notice", "Notice", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getString(R.string.notify));
            channel.enableLights(true);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Each time the activity becomes visible it resets to the homepage view, undoing a Cancel
        // from the dialog, and schedules the jump.
        findViewById(R.id.homepage).setVisibility(View.VISIBLE);
        findViewById(R.id.secondpage).setVisibility(View.GONE);
        changeToBNActivity();
    }

    private void RequestPermission() {
        // If any permission is missing, the outcome arrives later in onRequestPermissionsResult.
        // If all are already granted, the jump is scheduled straight away.
        if (!Method.hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, Reference.Request_PERMISSION);
        } else {
            changeToBNActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array means the request was interrupted, so nothing is decided and no
        // jump is scheduled.
        if (grantResults.length < 1)
            return;

        if (requestCode == Reference.Request_PERMISSION) {
            // The first denied entry shows the dialog and stops. The jump is scheduled only when
            // every entry is granted.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    //這裡授權時拒絕要注意提示使用者開啟，否則app部分功能會無法使用
                    showStateDialog();
                    return;
                }
            }
            changeToBNActivity();
        }
    }


    private void changeToBNActivity() {
        // After 500 ms the message reaches mHandler, which starts BNActivity and finishes this
        // screen.
        mHandler.sendEmptyMessageDelayed(MSG_FINISH_LAUNCHERACTIVITY, 500); // 延遲 500ms
    }

    private void showStateDialog() {
        // Closes a previous dialog first so that only one is on screen.
        if (stateDialog != null && stateDialog.isShowing()) stateDialog.cancel();

        stateDialog = new AlertDialog.Builder(this).create();
        stateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        stateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Back and outside touches are ignored, so the user must pick one of the two buttons.
        stateDialog.setCancelable(false);
        // Shown before setContentView because AlertDialog installs its own layout when first
        // shown, which would replace content set earlier.
        stateDialog.show();
        View content = View.inflate(this, R.layout.dialog_message, null);
        stateDialog.setContentView(content);

        AlignTextView tv_message = content.findViewById(R.id.tv_message);
        tv_message.setAlign(AlignTextView.Align.ALIGN_LEFT);
        tv_message.setText(getString(R.string.permission_access));

        // OK checks permissions again, which either re-prompts or schedules the jump.
        content.findViewById(R.id.tv_ok).setOnClickListener(v -> {
            stateDialog.cancel();
            RequestPermission();
        });

        // Cancel schedules no jump; the activity stays on the secondpage view.
        content.findViewById(R.id.tv_cancel).setOnClickListener(v1 -> {
            stateDialog.cancel();
            findViewById(R.id.homepage).setVisibility(View.GONE);
            findViewById(R.id.secondpage).setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the dialog while the activity is paused so it doesn't outlive the visible window.
        if(stateDialog != null && stateDialog.isShowing()) stateDialog.cancel();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        finish();
    }

}
