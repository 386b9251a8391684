/*
 * Robolectric tests for the ProgressTracker singleton: its listener callbacks, media-button and
 * notification broadcasts, the noisy-audio receiver and the foreground service. Each test gets a
 * fresh tracker with a two-song playlist whose streams are registered with ShadowMediaPlayer, and
 * a proxy listener that records calls as text. Looper time is advanced by hand: idle() covers
 * preparation, while tick() waits in real time for the timer thread.
 */
package app.audio;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import app.media.player.songs.Song;
import app.radio.main.audio.PlaybackListener;

import com.torlelio.goodiesradio2.AudioStreamingService;
import com.torlelio.goodiesradio2.MusicActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicEngineTest {
    static final String ACTION = "com.torlelio.goodiesradio2.v303.";
    Application app = RuntimeEnvironment.getApplication();
    ProgressTracker engine;
    Song one = song("a"), two = song("b");
    List<String> log = new ArrayList<>();
    Integer progress;

    static Song song(String name) {
        Song song = new Song();
        song.title = name;
        song.streamUrl = "http://radio.test/" + name;
        // Registers a duration of 60000 ms and a preparation delay of 100 ms for this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.streamUrl), new ShadowMediaPlayer.MediaInfo(60000, 100));
        return song;
    }

    @Before
    public void setUp() {
        // Clears the singleton so that each test builds a tracker with its own playlist and
        // listener.
        ProgressTracker.instance = null;
        engine = ProgressTracker.getInstance(app);
        engine.playlistEnabled = engine.notificationEnabled = true;
        engine.playlist.add(one);
        engine.playlist.add(two);
        engine.contentIntent = PendingIntent.getActivity(app, 0, new Intent(app, MusicActivity.class), 0);
        // onPlaybackProgress, which arrives repeatedly, goes to progress. Every other call is
        // logged as its name, its first argument and, for two-argument calls, the song's title, so
        // onSongStarted(0, one) becomes "onSongStarted 0 a".
        engine.listener = (PlaybackListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{PlaybackListener.class}, (proxy, method, args) -> {
            if (method.getName().equals("onPlaybackProgress")) progress = (Integer) args[0];
            else log.add(method.getName() + (args == null ? "" : " " + args[0] + (args.length > 1 ? " " + ((Song) args[1]).title : "")));
            return null;
        });
    }

    @After
    public void tearDown() {
        engine.release(null);
    }

    void idle() {
        // 100 ms of looper time matches the 100 ms preparation delay, so a play() made before this
        // reaches onPrepared and state 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void playing(Song song) {
        engine.play(song);
        idle();
        assertEquals(3, engine.playbackState);
        assertSame(song, engine.currentSong);
    }

    void tick() throws Exception {
        progress = null;
        // The timer fires on its own thread in real time. The loop sleeps 50 ms and drains the
        // main looper up to 100 times, about 5 s, until a progress report arrives.
        for (int i = 0; i < 100 && progress == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void send(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    void key(int code, int action) {
        // The KeyEvent takes the action first and then the key code, and travels as
        // EXTRA_KEY_EVENT as media buttons do.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        idle();
    }

    /** Job 1: buffering, then playing, listener told each step; progress ticks reach it. */
    @Test
    public void playBuffersThenPlaysWithProgress() throws Exception {
        engine.play(one);
        assertEquals(6, engine.playbackState);
        idle();
        // The order follows play(): resetTimes and onSongStarted come before setState(6), then
        // started() sets 3 before onSongUpdated. 0 is the index of one in the playlist.
        assertEquals(List.of("resetTimes", "onSongStarted 0 a", "updatePlaybackState 6", "updatePlaybackState 3", "onSongUpdated 0 a"), log);
        assertTrue(engine.player.isPlaying());
        tick();
        assertNotNull(progress);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tick();
        // ShadowMediaPlayer advances its position with looper time, so one idled second gives at
        // least 1000 ms.
        assertTrue(progress >= 1000);
        assertEquals(engine.update, progress);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ProgressTracker.TAG);
        // The last log line is event 1 with the position as its only argument, such as "1 [1000]".
        assertEquals(EventLogger.NOTIFY_EVENT + " [" + progress + "]", logs.get(logs.size() - 1).msg);
    }

    /** Job 2: pause and resume the same song, another song, next and previous. */
    @Test
    public void pauseResumeAndWalkPlaylist() {
        playing(one);
        MediaPlayer first = engine.player;
        log.clear();
        engine.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(first).getState());
        engine.play(one);
        assertSame(first, engine.player);
        assertEquals(List.of("updatePlaybackState 2", "onSongPaused 0 a", "updatePlaybackState 3", "onSongUpdated 0 a"), log);
        // next() releases the first player (END) and prepares song two, reporting buffering (6)
        // until the looper is idled.
        engine.next();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(6, engine.playbackState);
        idle();
        assertEquals(3, engine.playbackState);
        assertSame(two, engine.currentSong);
        engine.previous();
        assertSame(one, engine.currentSong);
    }

    /** Branches: the playlist ends, nothing played yet, playlist off, a song already playing. */
    @Test
    public void playlistEndsAndNoSource() {
        // Nothing has played yet, so source is null, and neither the media key nor the play action
        // creates a player.
        key(KEYCODE_MEDIA_PLAY, ACTION_DOWN);
        send(ACTION + "play");
        assertNull(engine.player);
        playing(one);
        log.clear();
        // At index 0, previous() computes -1 and does nothing, and play(one) is ignored while it
        // plays, so the log stays empty.
        engine.previous();
        engine.play(one);
        assertEquals(List.of(), log);
        playing(two);
        log.clear();
        // two is last, so next() computes 2, which is not below the size of 2. With
        // playlistEnabled off, previous() is skipped even though index 0 exists.
        engine.next();
        engine.playlistEnabled = false;
        engine.previous();
        assertEquals(List.of(), log);
    }

    /** Errors: an unknown stream and a player error free the player (state 1). */
    @Test
    public void errorsReleasePlayer() {
        Song bad = new Song();
        bad.streamUrl = "http://radio.test/none";
        engine.play(bad);
        assertNull(engine.player);
        // No media info is registered for this URL, so preparing fails at once: onError releases
        // the new player and only state 1 is reported, with no onSongStarted.
        assertEquals(List.of("updatePlaybackState 1"), log);
        playing(one);
        shadowOf(engine.player).invokeErrorListener(1, 0);
        assertNull(engine.player);
        assertEquals("updatePlaybackState 1", log.get(log.size() - 1));
        assertNull(engine.timer);
    }

    /** Job 3: media buttons (key-down only) and the notification's actions through the receiver. */
    @Test
    public void mediaButtonsAndActions() {
        playing(one);
        key(KEYCODE_MEDIA_PAUSE, ACTION_DOWN);
        assertEquals(2, engine.playbackState);
        key(KEYCODE_MEDIA_PLAY, ACTION_DOWN);
        assertEquals(3, engine.playbackState);
        key(KEYCODE_MEDIA_PLAY_PAUSE, ACTION_DOWN);
        // The key-up of the same button changes nothing; only the key-down toggled playback to
        // paused.
        key(KEYCODE_MEDIA_PLAY_PAUSE, ACTION_UP);
        assertEquals(2, engine.playbackState);
        key(KEYCODE_HEADSETHOOK, ACTION_DOWN);
        assertEquals(3, engine.playbackState);
        key(KEYCODE_MEDIA_NEXT, ACTION_DOWN);
        assertSame(two, engine.currentSong);
        key(KEYCODE_MEDIA_PREVIOUS, ACTION_DOWN);
        assertSame(one, engine.currentSong);
        send(ACTION + "pause");
        assertEquals(2, engine.playbackState);
        send(ACTION + "play");
        assertEquals(3, engine.playbackState);
        send(ACTION + "next");
        assertSame(two, engine.currentSong);
        send(ACTION + "previous");
        assertSame(one, engine.currentSong);
    }

    /** Job 4: unplugged headphones pause; the noisy receiver is held only while playing. */
    @Test
    public void noisyPauses() {
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        playing(one);
        assertTrue(shadowOf(app).getReceiversForIntent(noisy).contains(engine.noisyReceiver));
        send(noisy.getAction());
        assertEquals(2, engine.playbackState);
        // pause() calls stopped(), which unregisters the receiver, so it is held only between
        // started() and stopped().
        assertFalse(shadowOf(app).getReceiversForIntent(noisy).contains(engine.noisyReceiver));
    }

    /** Job 5: the service holds the notification in the foreground; close pauses, dismisses, stops. */
    @Test
    public void closeStopsServiceAndReleaseFrees() throws Exception {
        playing(one);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AudioStreamingService.class.getName(), started.getComponent().getClassName());
        // Robolectric records startService without running it, so the service is built from the
        // recorded intent and started by hand. Its onStartCommand runs show() while playing, which
        // calls startForeground.
        ShadowService shadow = shadowOf(Robolectric.buildService(AudioStreamingService.class, started).create().startCommand(0, 1).get());
        Notification note = shadow.getLastForegroundNotification();
        assertEquals("a", note.extras.getString(Notification.EXTRA_TITLE));
        assertSame(engine.contentIntent, note.contentIntent);
        assertEquals(4, note.actions.length);
        note.actions[3].actionIntent.send();
        idle();
        assertEquals(2, engine.playbackState);
        assertTrue(shadow.isForegroundStopped());
        // pause() reposts the notification through setState, so an empty manager means it was
        // cancelled after the pause.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        MediaPlayer player = engine.player;
        // release frees the player (END) and reports state 1, even after close has paused it.
        engine.release("close");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(1, engine.playbackState);
    }
}
