// A stand-in for the guy4444 smartrate rate dialog, written for this app: that library is not
// served by any registry. It keeps the call and its rule with an AlertDialog and a RatingBar.
package guy4444.smartrate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.Toast;

public class SmartRate {

    /**
     * Asks nothing before hoursDelayToActivate have passed since the first call, within
     * hoursBetweenCalls of the last ask, or ever after "never" or a rating.
     */
    public static void Rate(Activity activity, String title, String content, String continueText,
            String googlePlayText, String clickHereText, String laterText, String neverText,
            String cancelText, String thanksText, int color, int openStoreFromXStars,
            int hoursBetweenCalls, int hoursDelayToActivate) {
        SharedPreferences prefs = activity.getSharedPreferences("smartrate", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (!prefs.contains("first")) {
            prefs.edit().putLong("first", now).apply();
        }
        if (prefs.getBoolean("never", false)
                || now < prefs.getLong("first", now) + hoursDelayToActivate * 3600000L
                || now < prefs.getLong("last", 0) + hoursBetweenCalls * 3600000L) {
            return;
        }
        prefs.edit().putLong("last", now).apply();
        RatingBar bar = new RatingBar(activity);
        bar.setNumStars(5);
        bar.setStepSize(1);
        bar.setProgressTintList(ColorStateList.valueOf(color));
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(bar, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        new AlertDialog.Builder(activity).setTitle(title).setMessage(content).setView(frame)
                .setPositiveButton(continueText, (dialog, which) -> {
                    prefs.edit().putBoolean("never", true).apply();
                    if (bar.getRating() >= openStoreFromXStars) {
                        new AlertDialog.Builder(activity).setTitle(title).setMessage(googlePlayText)
                                .setPositiveButton(clickHereText, (d, w) -> activity.startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                                + activity.getPackageName()))))
                                .setNegativeButton(cancelText, null).show();
                    } else {
                        Toast.makeText(activity, thanksText, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNeutralButton(laterText, null)
                .setNegativeButton(neverText, (dialog, which) -> prefs.edit().putBoolean("never", true).apply())
                .show();
    }
}
