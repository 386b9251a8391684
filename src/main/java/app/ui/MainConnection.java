/*
 * Links the activity to the bound PlaybackService. On connection it stores the service taken from
 * the LocalBinder, refreshes the play state and sets the connected flag, then syncs the play/pause
 * button and the buffering indicator. On disconnection it only clears the connected flag.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.playback.PlaybackService;

import com.torlelio.goodiesradio2.activities.MainActivity;

public class MainConnection implements ServiceConnection {

    public final MainActivity activity;

    public MainConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds because PlaybackService.onBind returns its LocalBinder, whose getService
        // returns the running service itself.
        PlaybackService.LocalBinder binder = (PlaybackService.LocalBinder) service;
        // Stored first, because the lines below read the service back through getService.
        MainActivity.setService(activity, binder.getService());
        MainActivity.refreshPlayState(activity);
        MainActivity.setConnected(activity, true);
        // The button follows isPlaying(); the buffering indicator shows only while the stream
        // prepares.
        MainActivity.getPlayPauseButton(activity).setChecked(MainActivity.getService(activity)
                .isPlaying());
        activity.setBufferingVisible(MainActivity.getService(activity).state == PlaybackService.PlayState.Preparing);
    }

    @Override public void onServiceDisconnected(ComponentName name) {
        // The stored service reference is not cleared here.
        MainActivity.setConnected(activity, false);
    }
}
