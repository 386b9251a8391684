/*
 * Leaves the music player for the web home screen when the bottom bar's navigation icon is tapped.
 */
package app.radio.main;

import android.content.Intent;
import android.view.View;

import com.torlelio.goodiesradio2.MainActivity;
import com.torlelio.goodiesradio2.MusicActivity;

public class NavClickListener implements View.OnClickListener {

    public final MusicActivity activity;

    public NavClickListener(MusicActivity activity) {
        this.activity = activity;
    }

    /**
     * Closes every activity in this task, then starts the web home screen without a transition
     * animation.
     */
    @Override public void onClick(View v) {
        activity.finishAffinity();
        Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
        // With SINGLE_TOP, a MainActivity already at the top of the stack receives the intent, so
        // no new copy is created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
    }
}
