/*
 * Hands the tapped Song to the activity's player. play() resumes it if it is the paused current
 * song, ignores it while it buffers or plays, and otherwise starts that stream.
 */
package app.radio.main;

import app.media.player.songs.Song;
import app.songs.adapter.SongAdapter;

import com.torlelio.goodiesradio2.MusicActivity;

/**
 * Plays the song of a tapped row.
 */
public class SongPlayListener implements SongAdapter.OnSongClickListener {

    public final MusicActivity activity;

    public SongPlayListener(MusicActivity activity) {
        this.activity = activity;
    }

    @Override public void onSongClicked(Song song) {
        activity.player.play(song);
    }
}
