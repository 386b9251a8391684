/*
 * Positions come from playlist.indexOf, so they are -1 for a song outside the playlist; progress
 * is the player position in ms.
 */
package app.radio.main.audio;

import app.media.player.songs.Song;

/**
 * Callbacks from app.audio.ProgressTracker to the screen that shows it.
 */
public interface PlaybackListener {
    void updatePlaybackState(int state);

    void onSongStarted(int position, Song song);

    void onSongUpdated(int position, Song song);

    void onSongPaused(int position, Song song);

    void onPlaybackProgress(int progress);

    void resetTimes();
}
