/*
 * Gives the song loader a way back to MusicActivity. When the load yields no songs, it shows a
 * long toast with that activity as context.
 */
package app.media.player;

import android.widget.Toast;

import app.songs.loader.SongsCallback;

import com.torlelio.goodiesradio2.MusicActivity;

/**
 * The loader's callback: SongLoaderTask hands the loaded songs to activity.
 */
public class SongsHost implements SongsCallback {

    public final MusicActivity activity;

    public SongsHost(MusicActivity activity) {
        this.activity = activity;
    }

    /**
     * Called when no songs were loaded.
     */
    public void onLoadFailed() {
        Toast.makeText(activity, "The list could not be loaded", Toast.LENGTH_LONG).show();
    }
}
