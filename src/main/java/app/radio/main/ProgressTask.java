/*
 * Counts the splash progress up on a Timer thread and then hands over to the web home screen. Each
 * run adds one step through Splash's accessors, so from 0 it takes 100 runs to get there. Only a
 * count of exactly 100 triggers the hand-off.
 */
package app.radio.main;

import android.content.Intent;

import com.torlelio.goodiesradio2.MainActivity;
import com.torlelio.goodiesradio2.Splash;

import java.util.TimerTask;

/**
 * Fills the splash progress bar one step a tick; at 100 opens the web home and closes the splash.
 */
public class ProgressTask extends TimerTask {

    public final Splash activity;

    public ProgressTask(Splash activity) {
        this.activity = activity;
    }

    @Override public void run() {
        Splash.incrementProgress(activity);
        // ProgressBar may be set from any thread; it posts its own redraw.
        Splash.getProgressBar(activity).setProgress(Splash.getProgress(activity));
        if (Splash.getProgress(activity) == 100) {
            // Cancelling stops later runs, so the home screen is started once; the current run
            // still finishes.
            Splash.getTimer(activity).cancel();
            // This runs on the Timer's thread, so the activity calls are posted to the UI thread.
            activity.runOnUiThread(() -> {
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
            });
        }
    }
}
