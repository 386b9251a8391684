/*
 * Starts MusicActivity with an explicit intent from MainActivity, which is left running beneath it
 * rather than finished.
 */
package app.main.listeners;

import android.content.Intent;
import android.view.View;

import com.torlelio.goodiesradio2.MainActivity;
import com.torlelio.goodiesradio2.MusicActivity;

/**
 * The floating button opens the music player screen.
 */
public class FabClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public FabClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        activity.startActivity(new Intent(activity, MusicActivity.class));
    }
}
