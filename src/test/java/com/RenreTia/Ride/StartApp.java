/*
 * Drives one cold start and prints what the screen shows instead of asserting anything. JumpView
 * is launched and the main looper is idled so that JumpView starts its next screen, and that
 * intent is launched as BNActivity. Once a guest key is stored and the looper settles, it prints
 * the five tab labels and every text under the decor view. It then draws the decor view into a
 * bitmap and saves it as a PNG, using the launch, waitFor, settle and texts helpers from
 * RideTestBase.
 */
package com.RenreTia.Ride;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.JumpView;
import com.RenreTia.Ride.Manager.DataManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start (README): launches the launcher under Robolectric against the stand-in server, follows it
 * to BNActivity, prints what the screen shows and writes a screenshot to target/start.png. It is not
 * part of the test run; run it with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends RideTestBase {
    @Test
    public void start() throws Exception {
        JumpView jump = launch(JumpView.class, new Intent(RuntimeEnvironment.getApplication(), JumpView.class));
        // Advances the main looper's clock by 600 ms so that work JumpView posted within that time
        // runs before its started intent is read on the next line.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        BNActivity activity = launch(BNActivity.class, shadowOf(jump).getNextStartedActivity());
        // Polls until the guest key in the shared preferences is non-empty, so the text dump and
        // screenshot come after that reply has been stored.
        waitFor("guest key", () -> !DataManager.getInstance().getSP().getGuestKey().isEmpty());
        settle();

        System.out.println("== " + activity.getClass().getSimpleName() + " (stand-in server " + server.getBaseURL() + ")");
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        for (String tag : new String[]{"NewMainFragment", "FriendCueModeFragment", "MessageFragment", "PushInformFragment", "LoginTypeFragment"}) {
            // Robolectric keeps each tab as a spec, so the label is read from the spec's indicator
            // view and its R.id.ib_text child.
            View indicator = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getIndicatorAsView();
            System.out.println("tab: " + ((TextView) indicator.findViewById(R.id.ib_text)).getText());
        }
        View root = activity.getWindow().getDecorView();
        for (String text : texts(root))
            System.out.println("  " + text);

        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode on the class makes
        // draw render real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target folder does not exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
