/*
 * Drives one MediaPlayer through numbered states and passes each change to the listener and to the
 * notification. play() moves to buffering (6) and prepares asynchronously; onPrepared calls
 * started(), which starts the progress timer, registers the noisy-audio receiver, starts
 * AudioStreamingService and moves to playing (3). pause() and release() call stopped() to undo
 * that before moving to 2 or 1. getInstance keeps one tracker per process.
 */
package app.audio;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import app.media.player.songs.Song;
import app.radio.main.audio.PlaybackListener;

import com.torlelio.goodiesradio2.AudioStreamingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The app's one music player, on a MediaPlayer. playbackState codes: 0 none, 1 stopped, 2 paused,
 * 3 playing, 6 buffering. Each change reaches the listener, if any.
 */
public class ProgressTracker implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    public static final String TAG = ProgressTracker.class.getSimpleName();
    public static ProgressTracker instance;

    /**
     * The application context.
     */
    public final Context context;
    public boolean playlistEnabled;
    public final List<Song> playlist = new ArrayList<>();
    public boolean notificationEnabled;
    public PendingIntent contentIntent;
    public Song currentSong;
    public int playbackState;
    public PlaybackListener listener;
    /**
     * The last song given to play, which play(source) resumes.
     */
    public Song source;
    /**
     * The last progress in ms, logged by NotifyRunnable.
     */
    public Integer update;
    public final PlayerNotification notification;
    public MediaPlayer player;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final RefreshRunnable tick = new RefreshRunnable(this);
    public final NoisyReceiver noisyReceiver = new NoisyReceiver(this);
    /**
     * Runs a PostRunnable about once a second while playing; null otherwise.
     */
    public Timer timer;

    public ProgressTracker(Context context) {
        this.context = context;
        notification = new PlayerNotification(this);
    }

    public static ProgressTracker getInstance(Context context) {
        // The singleton keeps the application context, so no activity is held by it. The first
        // caller's context is used; later callers get the same tracker.
        if (instance == null) instance = new ProgressTracker(context.getApplicationContext());
        return instance;
    }

    public static Handler getHandler(ProgressTracker tracker) {
        return tracker.handler;
    }

    public static Runnable getTickRunnable(ProgressTracker tracker) {
        return tracker.tick;
    }

    /**
     * Reports the player's position in ms to the listener, keeps it as update and logs it.
     */
    public static void refresh(ProgressTracker tracker) {
        // A tick queued before playback stopped does nothing.
        if (tracker.playbackState != 3) return;
        tracker.update = tracker.player.getCurrentPosition();
        if (tracker.listener != null) tracker.listener.onPlaybackProgress(tracker.update);
        new NotifyRunnable(tracker).run();
    }

    /**
     * A paused current song resumes; any other song is prepared from its streamUrl and starts
     * when prepared. null (nothing played yet) does nothing.
     */
    public void play(Song song) {
        if (song == null) return;
        // This compares the same object, not equal fields: a different Song instance with the same
        // URL still starts from scratch.
        if (song == currentSong && player != null) {
            // Buffering or playing already goes on.
            if (playbackState == 2) {
                player.start();
                started();
            }
            return;
        }
        // Any previous player is freed first, reporting state 1 if there was one. Its timer and
        // receiver go with it, so two streams never play at once.
        release(null);
        // source is set before preparing, so it keeps this song even when the stream then fails.
        currentSong = source = song;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        // setDataSource or prepareAsync may throw for an unusable stream. The catch sends that
        // through onError, so the caller sees state 1 and the listener never hears onSongStarted.
        try {
            player.setDataSource(song.streamUrl);
            player.prepareAsync();
        } catch (Exception e) {
            onError(player, 0, 0);
            return;
        }
        if (listener != null) {
            listener.resetTimes();
            listener.onSongStarted(playlist.indexOf(song), song);
        }
        setState(6);
    }

    public void pause() {
        if (playbackState != 3) return;
        player.pause();
        stopped();
        setState(2);
        if (listener != null) listener.onSongPaused(playlist.indexOf(currentSong), currentSong);
    }

    /**
     * Plays the next song of the playlist; at its end nothing happens.
     */
    public void next() {
        // A current song that is not in the playlist gives index -1. next() then moves to entry 0,
        // and previous() computes -2 and does nothing.
        int i = playlist.indexOf(currentSong) + 1;
        if (playlistEnabled && i < playlist.size()) play(playlist.get(i));
    }

    /**
     * Plays the previous song of the playlist; at its start nothing happens.
     */
    public void previous() {
        int i = playlist.indexOf(currentSong) - 1;
        if (playlistEnabled && i >= 0) play(playlist.get(i));
    }

    public boolean isPlaying() {
        return playbackState == 3;
    }

    /**
     * Stops and frees the player (state 1). The reason is not used.
     */
    public void release(String reason) {
        // stopped() does nothing when there is no timer, and the player is nulled once freed. A
        // second release call therefore changes nothing.
        stopped();
        if (player != null) {
            player.release();
            player = null;
            setState(1);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        started();
    }

    /**
     * An error frees the player and reports state 1.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release(null);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        return true;
    }

    public void setState(int state) {
        playbackState = state;
        if (listener != null) listener.updatePlaybackState(state);
        notification.show();
    }

    /**
     * Playback runs: progress ticks start, unplugged headphones pause, the service starts.
     */
    public void started() {
        final PostRunnable post = new PostRunnable(this);
        // The timer is a daemon thread, so it never keeps the process alive. It fires at once,
        // then every 1000 ms.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                post.run();
            }
        }, 0, 1000);
        // started() and stopped() must alternate, because stopped() treats a non-null timer as the
        // sign that this receiver is registered.
        context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        context.startService(new Intent(context, AudioStreamingService.class));
        setState(3);
        if (listener != null) listener.onSongUpdated(playlist.indexOf(currentSong), currentSong);
    }

    /**
     * Undoes started(), if it ran.
     */
    public void stopped() {
        if (timer == null) return;
        timer.cancel();
        timer = null;
        // This drops a tick still waiting on the main looper, so none of them reports progress
        // after a pause.
        handler.removeCallbacks(tick);
        context.unregisterReceiver(noisyReceiver);
    }
}
