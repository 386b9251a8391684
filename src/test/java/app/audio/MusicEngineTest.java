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
    static final String P = "com.torlelio.goodiesradio2.v303.";
    Application app = RuntimeEnvironment.getApplication();
    ProgressTracker t;
    Song a = song("a"), b = song("b");
    List<String> log = new ArrayList<>();
    Integer progress;

    static Song song(String name) {
        Song s = new Song();
        s.title = name;
        s.streamUrl = "http://radio.test/" + name;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s.streamUrl), new ShadowMediaPlayer.MediaInfo(60000, 100));
        return s;
    }

    @Before
    public void setUp() {
        ProgressTracker.instance = null;
        t = ProgressTracker.getInstance(app);
        t.playlistEnabled = t.notificationEnabled = true;
        t.playlist.add(a);
        t.playlist.add(b);
        t.contentIntent = PendingIntent.getActivity(app, 0, new Intent(app, MusicActivity.class), 0);
        t.listener = (PlaybackListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{PlaybackListener.class}, (p, m, x) -> {
            if (m.getName().equals("onPlaybackProgress")) progress = (Integer) x[0];
            else log.add(m.getName() + (x == null ? "" : " " + x[0] + (x.length > 1 ? " " + ((Song) x[1]).title : "")));
            return null;
        });
    }

    @After
    public void tearDown() {
        t.release(null);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void playing(Song s) {
        t.play(s);
        idle();
        assertEquals(3, t.playbackState);
        assertSame(s, t.currentSong);
    }

    void tick() throws Exception {
        progress = null;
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
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        idle();
    }

    /** Job 1: buffering, then playing, listener told each step; progress ticks reach it. */
    @Test
    public void playBuffersThenPlaysWithProgress() throws Exception {
        t.play(a);
        assertEquals(6, t.playbackState);
        idle();
        assertEquals(List.of("resetTimes", "onSongStarted 0 a", "updatePlaybackState 6", "updatePlaybackState 3", "onSongUpdated 0 a"), log);
        assertTrue(t.player.isPlaying());
        tick();
        assertNotNull(progress);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tick();
        assertTrue(progress >= 1000);
        assertEquals(t.update, progress);
        List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag(ProgressTracker.TAG);
        assertEquals(EventLogger.NOTIFY_EVENT + " [" + progress + "]", l.get(l.size() - 1).msg);
    }

    /** Job 2: pause and resume the same song, another song, next and previous. */
    @Test
    public void pauseResumeAndWalkPlaylist() {
        playing(a);
        MediaPlayer first = t.player;
        log.clear();
        t.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(first).getState());
        t.play(a);
        assertSame(first, t.player);
        assertEquals(List.of("updatePlaybackState 2", "onSongPaused 0 a", "updatePlaybackState 3", "onSongUpdated 0 a"), log);
        t.next();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(6, t.playbackState);
        idle();
        assertEquals(3, t.playbackState);
        assertSame(b, t.currentSong);
        t.previous();
        assertSame(a, t.currentSong);
    }

    /** Branches: the playlist ends, nothing played yet, playlist off, a song already playing. */
    @Test
    public void playlistEndsAndNoSource() {
        key(KEYCODE_MEDIA_PLAY, ACTION_DOWN);
        send(P + "play");
        assertNull(t.player);
        playing(a);
        log.clear();
        t.previous();
        t.play(a);
        assertEquals(List.of(), log);
        playing(b);
        log.clear();
        t.next();
        t.playlistEnabled = false;
        t.previous();
        assertEquals(List.of(), log);
    }

    /** Errors: an unknown stream and a player error free the player (state 1). */
    @Test
    public void errorsReleasePlayer() {
        Song bad = new Song();
        bad.streamUrl = "http://radio.test/none";
        t.play(bad);
        assertNull(t.player);
        assertEquals(List.of("updatePlaybackState 1"), log);
        playing(a);
        shadowOf(t.player).invokeErrorListener(1, 0);
        assertNull(t.player);
        assertEquals("updatePlaybackState 1", log.get(log.size() - 1));
        assertNull(t.timer);
    }

    /** Job 3: media buttons (key-down only) and the notification's actions through the receiver. */
    @Test
    public void mediaButtonsAndActions() {
        playing(a);
        key(KEYCODE_MEDIA_PAUSE, ACTION_DOWN);
        assertEquals(2, t.playbackState);
        key(KEYCODE_MEDIA_PLAY, ACTION_DOWN);
        assertEquals(3, t.playbackState);
        key(KEYCODE_MEDIA_PLAY_PAUSE, ACTION_DOWN);
        key(KEYCODE_MEDIA_PLAY_PAUSE, ACTION_UP);
        assertEquals(2, t.playbackState);
        key(KEYCODE_HEADSETHOOK, ACTION_DOWN);
        assertEquals(3, t.playbackState);
        key(KEYCODE_MEDIA_NEXT, ACTION_DOWN);
        assertSame(b, t.currentSong);
        key(KEYCODE_MEDIA_PREVIOUS, ACTION_DOWN);
        assertSame(a, t.currentSong);
        send(P + "pause");
        assertEquals(2, t.playbackState);
        send(P + "play");
        assertEquals(3, t.playbackState);
        send(P + "next");
        assertSame(b, t.currentSong);
        send(P + "previous");
        assertSame(a, t.currentSong);
    }

    /** Job 4: unplugged headphones pause; the noisy receiver is held only while playing. */
    @Test
    public void noisyPauses() {
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        playing(a);
        assertTrue(shadowOf(app).getReceiversForIntent(noisy).contains(t.noisyReceiver));
        send(noisy.getAction());
        assertEquals(2, t.playbackState);
        assertFalse(shadowOf(app).getReceiversForIntent(noisy).contains(t.noisyReceiver));
    }

    /** Job 5: the service holds the notification in the foreground; close pauses, dismisses, stops. */
    @Test
    public void closeStopsServiceAndReleaseFrees() throws Exception {
        playing(a);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AudioStreamingService.class.getName(), started.getComponent().getClassName());
        ShadowService s = shadowOf(Robolectric.buildService(AudioStreamingService.class, started).create().startCommand(0, 1).get());
        Notification n = s.getLastForegroundNotification();
        assertEquals("a", n.extras.getString(Notification.EXTRA_TITLE));
        assertSame(t.contentIntent, n.contentIntent);
        assertEquals(4, n.actions.length);
        n.actions[3].actionIntent.send();
        idle();
        assertEquals(2, t.playbackState);
        assertTrue(s.isForegroundStopped());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        MediaPlayer p = t.player;
        t.release("close");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        assertEquals(1, t.playbackState);
    }
}
