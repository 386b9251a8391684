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
    static final String W = "android.permission.WRITE_EXTERNAL_STORAGE";
    ActivityController<MusicActivity> c;
    MusicActivity a;

    @Before
    public void setUp() {
        ProgressTracker.instance = null;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.example:8759/stream?1563207870165.mp3"),
                new ShadowMediaPlayer.MediaInfo(440000000, 500));
    }

    @After
    public void tearDown() {
        c.pause().stop().destroy();
    }

    void idle(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void open() throws Exception {
        c = Robolectric.buildActivity(MusicActivity.class, new Intent(RuntimeEnvironment.getApplication(), MusicActivity.class)).setup();
        a = c.get();
        for (int i = 0; i < 200 && a.songAdapter.getCount() == 0; i++) {
            Thread.sleep(20);
            idle(10);
        }
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    ListView list() {
        idle(20);
        return a.findViewById(R.id.list_songs);
    }

    Object anim(int row) {
        Drawable d = ((ImageView) list().getChildAt(row).findViewById(R.id.img_playState)).getDrawable();
        return d instanceof AnimationDrawable ? ReflectionHelpers.getField(d, "mAnimating") : null;
    }

    /** Job 1: lists the three stations, buffers then plays the first; names, times, progress show. */
    @Test
    public void opensListsAndPlaysFirst() throws Exception {
        open();
        assertEquals(3, list().getChildCount());
        assertEquals("Example Station Live", text(R.id.text_mediaTitle));
        assertSame(a.songs.get(0), a.player.currentSong);
        assertEquals(VISIBLE, a.playPauseLayout.getVisibility());
        idle(500);
        assertEquals(INVISIBLE, a.playPauseLayout.getVisibility());
        assertFalse(a.playPauseView.paused);
        assertEquals(3, a.songs.get(0).state);
        assertEquals("Example Station Live", text(R.id.txt_bottom_SongName));
        assertEquals("122:13:20", text(R.id.slidepanel_time_total));
        shadowOf(a.player.player).setCurrentPosition(220000000);
        for (int i = 0; i < 100 && a.lineProgress.progress == 0; i++) {
            Thread.sleep(50);
            idle(10);
        }
        assertEquals("61:06:40", text(R.id.slidepanel_time_progress_bottom));
        assertEquals(a.lineProgress.getWidth() / 2, a.lineProgress.progress);
    }

    /** Job 2: play/pause, forward and a tapped row; row icons show the state. */
    @Test
    public void controlsPlayStations() throws Exception {
        open();
        idle(500);
        a.playPauseView.performClick();
        assertEquals(2, a.songs.get(0).state);
        assertTrue(a.playPauseView.paused);
        assertEquals(false, anim(0));
        a.playPauseView.performClick();
        assertEquals(3, a.player.playbackState);
        assertFalse(a.playPauseView.paused);
        a.forwardButton.performClick();
        idle(500);
        assertSame(a.songs.get(1), a.player.currentSong);
        list().getChildAt(2).performClick();
        idle(500);
        assertSame(a.songs.get(2), a.player.currentSong);
        assertEquals(true, anim(2));
        assertNull(anim(1));
    }

    /** Job 3: record asks for permission, else saves the stream to a Music file until off. */
    @Test
    public void recordSavesStream() throws Exception {
        open();
        var rec = a.recordButton;
        rec.performClick();
        assertFalse(rec.isChecked());
        assertEquals(W, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        var end = new CountDownLatch(1);
        var s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            x.sendResponseHeaders(200, 0);
            try (OutputStream o = x.getResponseBody()) {
                while (true) {
                    o.write(new byte[1024]);
                    o.flush();
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                end.countDown();
            }
        });
        s.start();
        a.player.currentSong.streamUrl = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(W);
        rec.performClick();
        File[] f = null;
        for (int i = 0; i < 200 && (f == null || f.length == 0 || f[0].length() == 0); i++) {
            Thread.sleep(50);
            f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles();
        }
        rec.performClick();
        boolean stopped = end.await(10, TimeUnit.SECONDS);
        s.stop(0);
        assertTrue(f[0].length() > 0 && stopped);
    }

    /** Job 4: back collapses the expanded panel, else closes; the navigation icon goes home. */
    @Test
    public void backAndNavigation() throws Exception {
        open();
        a.panelLayout.setPanelState(PanelState.EXPANDED);
        settle();
        assertTrue(a.panelExpanded);
        a.onBackPressed();
        settle();
        assertEquals(PanelState.COLLAPSED, a.panelLayout.getPanelState());
        assertFalse(a.panelExpanded || a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        for (int i = 0; i < a.bottomBar.getChildCount(); i++)
            if (a.bottomBar.getChildAt(i) instanceof ImageButton) a.bottomBar.getChildAt(i).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    void settle() {
        for (int i = 0; i < 60; i++) {
            a.panelLayout.computeScroll();
            idle(16);
        }
    }

    /** Job 5: the rate dialog shows once its wait has passed; "Never ask again" stops it. */
    @Test
    public void rateDialog() throws Exception {
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        RuntimeEnvironment.getApplication().getSharedPreferences("smartrate", 0).edit().putLong("first", 0).commit();
        open();
        var d = ShadowAlertDialog.getLatestAlertDialog();
        var never = d.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(d.isShowing());
        assertEquals("Never ask again", never.getText());
        never.performClick();
        idle(10);
        open();
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Job 6: both banners load through the real ads library; no ad arrives. */
    @Test
    public void bannersLoad() throws Exception {
        open();
        for (AdView v : new AdView[] {a.adViewTop, a.adViewBottom}) {
            assertTrue(v.isLoading());
            assertEquals(a.getString(R.string.banner_id), v.getAdUnitId());
            assertNull(v.getResponseInfo());
        }
    }

    /** updatePlaybackState's states, with and without a song. */
    @Test
    public void playbackStates() throws Exception {
        open();
        Song s = a.currentSong;
        int[][] t = {{3, 3, INVISIBLE, 0}, {9, 3, INVISIBLE, 0}, {6, 0, VISIBLE, 0}, {2, 2, INVISIBLE, 1},
                {1, 0, INVISIBLE, 1}, {3, 3, INVISIBLE, 0}, {0, 0, INVISIBLE, 0}};
        for (int[] r : t) {
            a.updatePlaybackState(r[0]);
            assertEquals(r[1], s.state);
            assertEquals(r[2], a.playPauseLayout.getVisibility());
            assertEquals(r[3] == 1, a.playPauseView.paused);
        }
        a.currentSong = null;
        a.updatePlaybackState(0);
        a.updatePlaybackState(6);
        assertEquals(VISIBLE, a.playPauseLayout.getVisibility());
        a.updatePlaybackState(1);
        assertEquals(INVISIBLE, a.playPauseLayout.getVisibility());
        assertTrue(a.playPauseView.paused);
    }

    /** refreshSong matches the equal song first, then by id. */
    @Test
    public void refreshSongMatches() throws Exception {
        open();
        var l = a.songAdapter.songs;
        Song first = l.get(0), third = l.get(2), copy = new Song();
        third.id = "1";
        a.refreshSong(third);
        assertSame(first, l.get(0));
        assertSame(third, l.get(2));
        l.get(1).id = "b";
        copy.id = "B";
        a.refreshSong(copy);
        assertSame(copy, l.get(1));
    }

    /** updateProgress's figures: no song, a truncated percent, progress equal to the duration. */
    @Test
    public void progressFigures() throws Exception {
        open();
        a.player.currentSong = null;
        a.onPlaybackProgress(13199000);
        assertEquals("00.00", text(R.id.slidepanel_time_progress_bottom));
        a.player.currentSong = a.songs.get(1);
        a.onPlaybackProgress(13199000);
        assertEquals("3:39:59", text(R.id.slidepanel_time_progress));
        assertEquals(a.lineProgress.getWidth() * 29 / 100, a.lineProgress.progress);
        a.onPlaybackProgress(44000);
        assertEquals("00.00", text(R.id.slidepanel_time_progress));
        assertEquals(0, a.lineProgress.progress);
    }

    /** An empty list fails the loader with a toast. */
    @Test
    public void emptyListFailsLoader() throws Exception {
        open();
        new SongLoaderTask(a, new SongsHost(a)).onPostExecute(null);
        assertEquals("The list could not be loaded", ShadowToast.getTextOfLatestToast());
    }
}
