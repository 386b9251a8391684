/*
 * Drives the music screen under Robolectric: each test opens MusicActivity through open(), which
 * waits until the station list has loaded, then clicks views, idles the main looper and reads
 * views and fields back. Playback runs on a ShadowMediaPlayer fed by the media info registered in
 * setUp, so timing comes from idling the looper, not from real audio. Every test must call open(),
 * because tearDown takes the last controller down. The helpers list(), text() and anim() read the
 * song list and its row icons after a short idle, so posted UI updates have run first.
 */
package com.torlelio.goodiesradio2;

import static android.os.Looper.getMainLooper;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.*;
import android.os.Environment;
import android.widget.*;

import app.audio.ProgressTracker;
import app.media.player.SongsHost;
import app.media.player.songs.Song;
import app.songs.loader.SongLoaderTask;

import com.google.android.gms.ads.AdView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicScreenTest {
    /**
     * Permission the record button asks for, and which recordSavesStream later grants.
     */
    static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    ActivityController<MusicActivity> controller;
    MusicActivity music;

    @Before
    public void setUp() {
        // Clears the static tracker so no test sees an instance left by an earlier test in the
        // same process.
        ProgressTracker.instance = null;
        // Gives the stations' stream a duration of 440,000,000 ms and a 500 ms preparation delay;
        // tests idle 500 ms to get past buffering, and the duration formats as 122:13:20 (440,000
        // s = 122 h, with 800 s left = 13 min 20 s).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.example:8759/stream?1563207870165.mp3"),
                new ShadowMediaPlayer.MediaInfo(440000000, 500));
    }

    @After
    public void tearDown() {
        // Needs the controller set by open(); a test that never opens would fail here on a null
        // controller.
        controller.pause().stop().destroy();
    }

    /**
     * Advances the main looper's clock by ms, running every task due within that span.
     */
    void idle(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void open() throws Exception {
        controller = Robolectric.buildActivity(MusicActivity.class, new Intent(RuntimeEnvironment.getApplication(), MusicActivity.class)).setup();
        music = controller.get();
        // Songs load off the main thread, so each round sleeps for real to let the loader run,
        // then idles to deliver its result; it gives up after 200 rounds (about 6 s) even if the
        // list is still empty.
        for (int i = 0; i < 200 && music.songAdapter.getCount() == 0; i++) {
            Thread.sleep(20);
            idle(10);
        }
    }

    String text(int id) {
        return ((TextView) music.findViewById(id)).getText().toString();
    }

    ListView list() {
        // Idles 20 ms first so adapter changes posted by the last action are laid out before rows
        // are read.
        idle(20);
        return music.findViewById(R.id.list_songs);
    }

    Object anim(int row) {
        Drawable icon = ((ImageView) list().getChildAt(row).findViewById(R.id.img_playState)).getDrawable();
        // Reads the private mAnimating flag when the row icon is an AnimationDrawable and returns
        // null for any other drawable, so false means a stopped animation and null a still icon.
        return icon instanceof AnimationDrawable ? ReflectionHelpers.getField(icon, "mAnimating") : null;
    }

    /** Job 1: lists the three stations, buffers then plays the first; names, times, progress show. */
    @Test
    public void opensListsAndPlaysFirst() throws Exception {
        open();
        assertEquals(3, list().getChildCount());
        assertEquals("Example Station Live", text(R.id.text_mediaTitle));
        assertSame(music.songs.get(0), music.player.currentSong);
        // Still buffering: the 500 ms preparation delay has not passed yet, so the loading layout
        // shows.
        assertEquals(VISIBLE, music.playPauseLayout.getVisibility());
        idle(500);
        assertEquals(INVISIBLE, music.playPauseLayout.getVisibility());
        assertFalse(music.playPauseView.paused);
        assertEquals(3, music.songs.get(0).state);
        assertEquals("Example Station Live", text(R.id.txt_bottom_SongName));
        assertEquals("122:13:20", text(R.id.slidepanel_time_total));
        // Moving to 220,000,000 ms, half the duration, should show 61:06:40 (220,000 s = 61 h,
        // with 400 s left = 6 min 40 s) and fill half the bar's width.
        shadowOf(music.player.player).setCurrentPosition(220000000);
        // Progress reaches the bar asynchronously, so this waits up to 100 rounds of sleep and
        // idle for it to leave 0.
        for (int i = 0; i < 100 && music.lineProgress.progress == 0; i++) {
            Thread.sleep(50);
            idle(10);
        }
        assertEquals("61:06:40", text(R.id.slidepanel_time_progress_bottom));
        assertEquals(music.lineProgress.getWidth() / 2, music.lineProgress.progress);
    }

    /** Job 2: play/pause, forward and a tapped row; row icons show the state. */
    @Test
    public void controlsPlayStations() throws Exception {
        open();
        idle(500);
        // Pausing sets the first song's state to 2 and stops its row animation, so anim(0) returns
        // false rather than null.
        music.playPauseView.performClick();
        assertEquals(2, music.songs.get(0).state);
        assertTrue(music.playPauseView.paused);
        assertEquals(false, anim(0));
        music.playPauseView.performClick();
        assertEquals(3, music.player.playbackState);
        assertFalse(music.playPauseView.paused);
        music.forwardButton.performClick();
        idle(500);
        assertSame(music.songs.get(1), music.player.currentSong);
        // Tapping the third row switches station; afterwards only that row animates, and the
        // second row's icon is no longer an AnimationDrawable.
        list().getChildAt(2).performClick();
        idle(500);
        assertSame(music.songs.get(2), music.player.currentSong);
        assertEquals(true, anim(2));
        assertNull(anim(1));
    }

    /** Job 3: record asks for permission, else saves the stream to a Music file until off. */
    @Test
    public void recordSavesStream() throws Exception {
        open();
        var rec = music.recordButton;
        // Without the write permission the click only requests it and leaves the toggle off.
        rec.performClick();
        assertFalse(rec.isChecked());
        assertEquals(WRITE, shadowOf(music).getLastRequestedPermission().requestedPermissions[0]);
        var end = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back below to build the stream
        // address.
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", http -> {
            http.sendResponseHeaders(200, 0);
            try (OutputStream out = http.getResponseBody()) {
                // Streams 1 KB blocks without end; the loop only stops when a write fails because
                // the recorder closed the connection, and that failure counts the latch down.
                while (true) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                end.countDown();
            }
        });
        server.start();
        music.player.currentSong.streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        rec.performClick();
        File[] files = null;
        // Waits up to 200 × 50 ms = 10 s for the first file in the public Music folder to hold
        // data.
        for (int i = 0; i < 200 && (files == null || files.length == 0 || files[0].length() == 0); i++) {
            Thread.sleep(50);
            files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles();
        }
        rec.performClick();
        // Turning recording off must close the connection within 10 s, which shows as the latch
        // reaching zero.
        boolean stopped = end.await(10, TimeUnit.SECONDS);
        server.stop(0);
        assertTrue(files[0].length() > 0 && stopped);
    }

    /** Job 4: back collapses the expanded panel, else closes; the navigation icon goes home. */
    @Test
    public void backAndNavigation() throws Exception {
        open();
        music.panelLayout.setPanelState(PanelState.EXPANDED);
        settle();
        assertTrue(music.panelExpanded);
        music.onBackPressed();
        settle();
        assertEquals(PanelState.COLLAPSED, music.panelLayout.getPanelState());
        assertFalse(music.panelExpanded || music.isFinishing());
        // With the panel collapsed, back finishes the activity.
        music.onBackPressed();
        assertTrue(music.isFinishing());
        // The navigation icon has no id here, so every ImageButton in the bottom bar is clicked.
        for (int i = 0; i < music.bottomBar.getChildCount(); i++)
            if (music.bottomBar.getChildAt(i) instanceof ImageButton) music.bottomBar.getChildAt(i).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(music).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Steps the panel's scroll 60 times with 16 ms idles, about one second of frames, so a slide
     * started by setPanelState or by back runs to its end and the panel's state callbacks fire.
     */
    void settle() {
        for (int i = 0; i < 60; i++) {
            music.panelLayout.computeScroll();
            idle(16);
        }
    }

    /** Job 5: the rate dialog shows once its wait has passed; "Never ask again" stops it. */
    @Test
    public void rateDialog() throws Exception {
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Stores 0 under "first" in the "smartrate" preferences so that the next opening finds the
        // wait over.
        RuntimeEnvironment.getApplication().getSharedPreferences("smartrate", 0).edit().putLong("first", 0).commit();
        open();
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        var never = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(dialog.isShowing());
        assertEquals("Never ask again", never.getText());
        never.performClick();
        idle(10);
        // After "Never ask again", reopening must show no new dialog, so the latest dialog is
        // still the old one.
        open();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Job 6: both banners load through the real ads library; no ad arrives. */
    @Test
    public void bannersLoad() throws Exception {
        open();
        for (AdView ad : new AdView[] {music.adViewTop, music.adViewBottom}) {
            assertTrue(ad.isLoading());
            assertEquals(music.getString(R.string.banner_id), ad.getAdUnitId());
            // No response info means no ad has arrived under the test runner.
            assertNull(ad.getResponseInfo());
        }
    }

    /** updatePlaybackState's states, with and without a song. */
    @Test
    public void playbackStates() throws Exception {
        open();
        Song song = music.currentSong;
        // Each row is {state passed in, expected song.state, play/pause layout visibility, paused
        // flag as 1 or 0}; for example 6 shows the layout and sets the song state to 0, while 2
        // keeps 2 and marks the button paused.
        int[][] states = {{3, 3, INVISIBLE, 0}, {9, 3, INVISIBLE, 0}, {6, 0, VISIBLE, 0}, {2, 2, INVISIBLE, 1},
                {1, 0, INVISIBLE, 1}, {3, 3, INVISIBLE, 0}, {0, 0, INVISIBLE, 0}};
        for (int[] row : states) {
            music.updatePlaybackState(row[0]);
            assertEquals(row[1], song.state);
            assertEquals(row[2], music.playPauseLayout.getVisibility());
            assertEquals(row[3] == 1, music.playPauseView.paused);
        }
        // With no current song, updatePlaybackState must still run and still update the layout and
        // the button.
        music.currentSong = null;
        music.updatePlaybackState(0);
        music.updatePlaybackState(6);
        assertEquals(VISIBLE, music.playPauseLayout.getVisibility());
        music.updatePlaybackState(1);
        assertEquals(INVISIBLE, music.playPauseLayout.getVisibility());
        assertTrue(music.playPauseView.paused);
    }

    /** refreshSong matches the equal song first, then by id. */
    @Test
    public void refreshSongMatches() throws Exception {
        open();
        var songs = music.songAdapter.songs;
        Song first = songs.get(0), third = songs.get(2), copy = new Song();
        // Even with its id changed to "1", the third song is matched as itself, so it stays in
        // place and the first row is not replaced.
        third.id = "1";
        music.refreshSong(third);
        assertSame(first, songs.get(0));
        assertSame(third, songs.get(2));
        // The ids "b" and "B" differ only in case; the test expects the new Song, equal to no row,
        // to replace row 1 through that id.
        songs.get(1).id = "b";
        copy.id = "B";
        music.refreshSong(copy);
        assertSame(copy, songs.get(1));
    }

    /** updateProgress's figures: no song, a truncated percent, progress equal to the duration, no duration. */
    @Test
    public void progressFigures() throws Exception {
        open();
        // With no current song, the bottom label falls back to "00.00".
        music.player.currentSong = null;
        music.onPlaybackProgress(13199000);
        assertEquals("00.00", text(R.id.slidepanel_time_progress_bottom));
        music.player.currentSong = music.songs.get(1);
        // 13,199,000 ms = 13,199 s = 3 h 39 min 59 s; the bar then expects 29 % of its width, the
        // percent cut down rather than rounded.
        music.onPlaybackProgress(13199000);
        assertEquals("3:39:59", text(R.id.slidepanel_time_progress));
        assertEquals(music.lineProgress.getWidth() * 29 / 100, music.lineProgress.progress);
        // 44,000 counts as progress equal to the song's duration, which resets the label to
        // "00.00" and the bar to 0.
        music.onPlaybackProgress(44000);
        assertEquals("00.00", text(R.id.slidepanel_time_progress));
        assertEquals(0, music.lineProgress.progress);
        // With a duration of "0" the label switches to minutes and seconds, so 5,000 ms shows as
        // 00:05.
        music.songs.get(1).duration = "0";
        music.onPlaybackProgress(5000);
        assertEquals("00:05", text(R.id.slidepanel_time_progress));
    }

    /** An empty list fails the loader with a toast. */
    @Test
    public void emptyListFailsLoader() throws Exception {
        open();
        // Passing null as the loaded list makes the loader report failure with a toast.
        new SongLoaderTask(music, new SongsHost(music)).onPostExecute(null);
        assertEquals("The list could not be loaded", ShadowToast.getTextOfLatestToast());
    }
}
