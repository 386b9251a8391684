/*
 * Routes the two local player broadcasts to the activity: an update refreshes the play state, and
 * a buffering notice shows the buffering state.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlelio.goodiesradio2.activities.MainActivity;

public class ActionReceiver extends BroadcastReceiver {

    public final MainActivity activity;

    public ActionReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onReceive(Context context, Intent intent) {
        // PlaybackService sends the update action after it starts, resumes or pauses playback, and
        // the buffering action while the stream prepares or rebuffers; any other action does
        // nothing.
        if (intent.getAction().equals(MainActivity.UPDATE_PLAYER_ACTION)) {
            MainActivity.refreshPlayState(activity);
        } else if (intent.getAction().equals(MainActivity.BUFFERING_PLAYER_ACTION)) {
            MainActivity.showBufferingState(activity);
        }
    }
}
