/*
 * Turns a click on the play/pause button into a start-service intent: the button's checked state
 * picks PLAY or PAUSE, and PlaybackService.onStartCommand dispatches these to play() or pause().
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.torlelio.goodiesradio2.R;
import com.torlelio.goodiesradio2.activities.MainActivity;

import app.playback.PlaybackService;

public class PlayPauseClickListener implements View.OnClickListener {


    public final MainActivity activity;

    public PlayPauseClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        // Runs before the id check, so every view using this listener triggers the event.
        MainActivity.notifyPlayerEvent(activity);

        if (v.getId() == R.id.play_pause_button) {
            Intent intent =
                    new Intent(activity.getApplicationContext(), PlaybackService.class);
            intent.setAction(
                    MainActivity.getPlayPauseButton(activity).isChecked() ? "com.torlelio.goodiesradio2.services.PLAY"
                            : "com.torlelio.goodiesradio2.services.PAUSE");
            // Sent with startService rather than through the binding, so the sticky service is
            // started even when it is not yet bound.
            activity.getApplicationContext().startService(intent);
        }
    }
}
