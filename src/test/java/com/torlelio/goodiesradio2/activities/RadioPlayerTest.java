/*
 * Tests the radio screen, activities.MainActivity, together with PlaybackService under
 * Robolectric. The service is built by hand and its binder registered, so the activity binds to
 * this very instance. Robolectric does not deliver the intents the activity starts, so run()
 * passes them to onStartCommand before idling the looper. ShadowMediaPlayer plays the stream
 * stored in the preferences with a 100 ms preparation delay, which run(200) gets past.
 */
package com.torlelio.goodiesradio2.activities;

import static android.media.AudioManager.*;
import static android.media.MediaPlayer.*;
import static android.os.Looper.getMainLooper;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageButton;

import app.playback.PlaybackService;

import com.torlelio.goodiesradio2.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {
    static final String URL = "http://127.0.0.1:8759/stream";
    Application app;
    PlaybackService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The service reads its stream from this preference; the media info gives it a 60,000 ms
        // duration and a 100 ms preparation delay.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("stream_url", URL).commit();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 100));
        open();
    }

    void open() {
        service = Robolectric.buildService(PlaybackService.class).create().get();
        // Makes bindService for PlaybackService connect to this service's binder, so activity and
        // test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        activity = controller.get();
        // Delivers whatever start intents setup produced, so the player begins preparing.
        run(0);
    }

    /** Hands each intent started so far to the service, then idles the main looper for ms. */
    void run(int ms) {
        // The loop drains the queue, so each intent is handled once even when run is called again.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) service.onStartCommand(i, 0, 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void cmd(String action) {
        // Builds the intent by prefixing the action with the services package name.
        service.onStartCommand(new Intent("com.torlelio.goodiesradio2.services." + action), 0, 1);
    }

    boolean stopped() {
        return shadowOf(service).isStoppedBySelf();
    }

    /** Job 1: the screen buffers, then plays once prepared; binding and buffering info sync the views. */
    @Test
    public void openingPlaysStream() {
        assertSame(service, activity.playerService);
        assertEquals(VISIBLE, activity.bufferingTitle.getVisibility());
        assertFalse(activity.playPauseButton.isChecked());
        run(200);
        assertTrue(service.isPlaying());
        assertTrue(activity.playPauseButton.isChecked());
        assertEquals(GONE, activity.bufferingTitle.getVisibility());
        // A second screen opened while playing shows the button checked at once, taken from the
        // running service.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().playPauseButton.isChecked());
        shadowOf(service.mediaPlayer).invokeInfoListener(MEDIA_INFO_BUFFERING_START, 0);
        run(0);
        assertEquals(VISIBLE, activity.bufferingTitle.getVisibility());
        shadowOf(service.mediaPlayer).invokeInfoListener(MEDIA_INFO_BUFFERING_END, 0);
        run(0);
        assertEquals(GONE, activity.bufferingTitle.getVisibility());
    }

    /** Job 2: the button pauses and resumes through PAUSE and PLAY. */
    @Test
    public void buttonPausesAndResumes() {
        run(200);
        activity.playPauseButton.performClick();
        run(0);
        assertEquals(State.PAUSED, shadowOf(service.mediaPlayer).getState());
        assertFalse(activity.playPauseButton.isChecked());
        activity.playPauseButton.performClick();
        run(0);
        assertTrue(service.isPlaying());
        assertTrue(activity.playPauseButton.isChecked());
    }

    /** Job 3: each player error toasts its text and releases; the next play prepares again. */
    @Test
    public void errorToastsAndReleases() {
        // Pairs of error kind and extra: IO and timeout extras under an unknown error, server
        // died, and an unknown error with no extra for the generic text.
        int[] extras = {MEDIA_ERROR_IO, MEDIA_ERROR_TIMED_OUT, 0, 0};
        String[] texts = {"internet io error", "internet timed out", "internet server died", "mediaplayer error"};
        for (int k = 0; k < 4; k++) {
            run(200);
            assertTrue(service.isPlaying());
            shadowOf(service.mediaPlayer).invokeErrorListener(k == 2 ? MEDIA_ERROR_SERVER_DIED : MEDIA_ERROR_UNKNOWN, extras[k]);
            assertEquals(texts[k], ShadowToast.getTextOfLatestToast());
            assertNull(service.mediaPlayer);
            // Pausing and resuming the screen starts playback again, so the next round prepares a
            // fresh player.
            controller.pause().resume();
        }
    }

    /** Job 4: ducking lowers the volume, a short loss pauses, a loss releases, a gain plays unless the user paused. */
    @Test
    public void audioFocus() {
        run(200);
        ShadowMediaPlayer p = shadowOf(service.mediaPlayer);
        service.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the left volume to 0.1; a later gain restores 1.0.
        assertEquals(.1f, p.getLeftVolume(), 0);
        service.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.PAUSED, p.getState());
        service.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertEquals(1f, p.getLeftVolume(), 0);
        // After the user pauses, a transient loss followed by a gain must not resume playback.
        cmd("PAUSE");
        service.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        service.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertEquals(State.PAUSED, p.getState());
        service.onAudioFocusChange(AUDIOFOCUS_LOSS);
        assertNull(service.mediaPlayer);
        // A full loss released the player, so this gain creates and prepares a new one.
        service.onAudioFocusChange(AUDIOFOCUS_GAIN);
        run(200);
        assertTrue(service.isPlaying());
    }

    /** Job 5: notification while playing, its close action stops; closing the screen stops only if paused. */
    @Test
    public void notificationAndClose() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(service).getLastForegroundNotification();
        // While preparing, the foreground notification reads "Buffering…".
        assertEquals("Buffering…", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        run(200);
        // Once playing, the notification posted under id 4223 is the foreground one.
        n = shadowOf(nm).getNotification(4223);
        assertSame(n, shadowOf(service).getLastForegroundNotification());
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Destroying the screen while playing keeps the service running.
        controller.destroy();
        run(0);
        assertFalse(stopped());
        // The first action closes: sending it stops the service and removes the notification.
        n.actions[0].actionIntent.send();
        run(0);
        assertTrue(stopped());
        assertNull(shadowOf(nm).getNotification(4223));
        open();
        run(200);
        // Pausing leaves the foreground state but keeps the notification; destroying the screen
        // while paused then stops the service.
        activity.playPauseButton.performClick();
        run(0);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(shadowOf(nm).getNotification(4223));
        controller.destroy();
        run(0);
        assertTrue(stopped());
    }

    /** Job 6: the bar's navigation icon restarts the home screen, Up does not crash, the banner loads. */
    @Test
    public void barUpAndBanner() {
        // The home item returns false; the configuration change after it must leave the banner
        // loading with its one child.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertTrue(activity.adView.isLoading());
        assertEquals(1, activity.adView.getChildCount());
        ViewGroup bar = activity.bottomBar;
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.torlelio.goodiesradio2.MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** A stream that can't be opened leaves the service stopped, with no player to prepare. */
    @Test
    public void unopenableStreamStops() {
        // A full focus loss releases the current player first, so PLAY must create a new one from
        // the stream that now throws.
        service.onAudioFocusChange(AUDIOFOCUS_LOSS);
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new java.io.IOException());
        cmd("PLAY");
        assertNull(service.mediaPlayer);
        assertTrue(stopped());
    }

    /** PlaybackService.play/pause/onStartCommand in each state. */
    @Test
    public void stateBranches() {
        // While preparing, PAUSE, PLAY and APP_CLOSE_IF_PAUSED all keep the same player and leave
        // it preparing.
        MediaPlayer p = service.mediaPlayer;
        cmd("PAUSE");
        cmd("PLAY");
        cmd("APP_CLOSE_IF_PAUSED");
        assertSame(p, service.mediaPlayer);
        assertEquals(State.PREPARING, shadowOf(p).getState());
        run(200);
        cmd("PLAY");
        cmd("APP_CLOSE_IF_PAUSED");
        assertSame(p, service.mediaPlayer);
        assertTrue(p.isPlaying());
        // A null intent, as on a sticky restart, is accepted with START_STICKY and stops nothing.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertFalse(stopped());
        // Once released and paused, APP_CLOSE_IF_PAUSED stops the service.
        service.onAudioFocusChange(AUDIOFOCUS_LOSS);
        cmd("PAUSE");
        cmd("APP_CLOSE_IF_PAUSED");
        assertTrue(stopped());
    }
}
