/*
 * Restarts the main screen: finishes this activity and every activity below it in the task, then
 * launches MainActivity with SINGLE_TOP.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.torlelio.goodiesradio2.activities.MainActivity;

public class RestartClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public RestartClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        activity.finishAffinity();
        Intent intent =
                new Intent(activity.getApplicationContext(), com.torlelio.goodiesradio2.MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Zero for both animations removes the transition animation.
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
    }
}
