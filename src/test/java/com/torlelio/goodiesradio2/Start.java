/*
 * Each round drives one activity through setup, gives it time to start another, then captures its
 * window; the start intent it caught feeds the next round, so at most two screens are launched and
 * the walk ends early when a screen starts nothing.
 */
package com.torlelio.goodiesradio2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (README: mvn test -Dtest=Start): launches the activity that the
 * manifest declares as the launcher, follows each screen it opens, and writes a PNG of each screen
 * under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        for (int screen = 1; intent != null && screen <= 2; screen++) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Cleared so that, if nothing starts within 100 × 50 ms = 5 s, the loop ends after
            // this screen's picture.
            intent = null;
            for (int i = 0; i < 100 && intent == null; i++) {
                Thread.sleep(50);
                // Real sleep lets background work finish, and idling then runs what it posted to
                // the main looper.
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(activity).getNextStartedActivity();
            }
            View root = activity.getWindow().getDecorView();
            // The decor view's size follows the @Config qualifiers, 411 × 891 dp at xxhdpi, and
            // NATIVE graphics mode makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist; each file is named by screen number and the
            // activity's simple name.
            try (FileOutputStream out = new FileOutputStream(new File("target", screen + "-" + type.getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
