package app.playback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torlelio.goodiesradio2.R;
import com.torlelio.goodiesradio2.activities.MainActivity;

import java.io.IOException;

/**
 * The app's main service, a long-running service that's alive even when the user isn't using the app.
 * It plays, pauses, and stops the radio stream.
 */
public class PlaybackService extends Service
        implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener {
    public final IBinder binder = new LocalBinder();
    public MediaPlayer mediaPlayer = null;
    public AudioManager audioManager = null;
    public WifiManager.WifiLock wifiLock;

    /**
     * Stores the current state of the service.
     */
    public PlayState state = PlayState.Stopped;
    public AudioFocus focus = AudioFocus.NoFocusNoDuck;
    /**
     * Set when a short focus loss paused playback, so that only that pause resumes on gain.
     */
    public boolean pausedByFocusLoss = false;

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    /**
     * Returning false means onRebind is not called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) { return false; }

    /**
     * Indicates whether the player is playing now.
     * @return true while the media player is playing
     */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        //Process any actions sent through intents
        final String action = intent != null ? intent.getAction() : null;
        // After a sticky restart the intent is null, so no action runs.
        if (action != null) {
            switch (action) {
                case "com.torlelio.goodiesradio2.services.PLAY":
                    play();
                    break;
                case "com.torlelio.goodiesradio2.services.PAUSE":
                    pause();
                    break;
                case "com.torlelio.goodiesradio2.services.APP_CLOSE":
                    dismissNotificationAndStop();
                    break;
                // Preparing and Playeng are left running, so an app close cannot cut off audio
                // that is loading or playing.
                case "com.torlelio.goodiesradio2.services.APP_CLOSE_IF_PAUSED":
                    //Stop the service only if nothing is playing
                    if (state == PlayState.Paused || state == PlayState.Stopped)
                        dismissNotificationAndStop();
                    break;
            }
        }
        // Sticky service, so the service restarts if killed
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        releaseResources();
    }

    /**
     * Full focus restores volume after ducking and resumes a pause that a short loss made. A short
     * loss pauses. A permanent loss releases the player, so the next gain prepares the stream again.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focus = AudioFocus.Focused;
                // A pause that the user chose stays paused.
                if (state != PlayState.Paused || pausedByFocusLoss) play();
                pausedByFocusLoss = false;
                // This runs after play(), which creates the player if it was released.
                mediaPlayer.setVolume(1f, 1f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focus = AudioFocus.NoFocusCanDuck;
                if (mediaPlayer.isPlaying())
                    mediaPlayer.setVolume(.1f, .1f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focus = AudioFocus.NoFocusNoDuck;
                pausedByFocusLoss = isPlaying();
                pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                focus = AudioFocus.NoFocusNoDuck;
                //Lost focus for an unbounded amount of time: stop playback and release media player
                releaseResources();
                break;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // A release during the async prepare sets Stopped and clears the player, so a stale
        // prepare callback does not start the stream.
        if (state != PlayState.Paused && state != PlayState.Stopped && mediaPlayer != null) {
            //Start playing
            mediaPlayer.start();
            //Broadcast the update
            broadcastState();
            state = PlayState.Playeng;
            updateNotification(false);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int what) {

    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        String message = "mediaplayer error";
        // The extra code names the cause, but a server death is a what code. Other codes keep the
        // generic message.
        switch (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? what : extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                message = "internet io error";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                message = "internet timed out";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                message = "internet server died";
                break;
        }
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        releaseResources();
        // Returning true marks the error as handled, so the completion callback does not follow.
        // The player is already released and the state is Stopped, so the next play() builds a new
        // player.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            Intent i = new Intent(MainActivity.BUFFERING_PLAYER_ACTION);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            broadcastState();
        }
        // Returning false leaves the info event unhandled by this listener.
        return false;
    }

    /**
     * Starts playing.
     */
    public final void play() {
        // Stopped prepares the stream, Paused resumes it, and Preparing or Playeng ignore repeated
        // calls.
        if (state == PlayState.Stopped) {
            //if it's stopped, i need to prepare

            Intent i = new Intent(MainActivity.BUFFERING_PLAYER_ACTION);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);

            // A player that survives a pause is reused. After releaseResources() it is null and is
            // built again with all listeners.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnInfoListener(this);
                // The partial wake lock keeps the CPU running while the screen is off during
                // playback.
                mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    mediaPlayer.setDataSource(this, Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).getString("stream_url", "http://203.0.113.10:8759/stream")));

                } catch (IOException e) {
                    e.printStackTrace();
                    // A player with no source can't prepare, so it is released and play() ends.
                    releaseResources();
                    stopSelf();
                    return;
                }
            }

            // Focus and the WiFi lock are taken before the async prepare, so they are held while
            // the stream buffers.
            acquireResources();
            state = PlayState.Preparing;

            updateNotification(true);
            mediaPlayer.prepareAsync();

        } else if (state == PlayState.Paused) {
            //Simply resume the player
            acquireResources();
            if (mediaPlayer != null) {
                mediaPlayer.start();
                broadcastState();
                state = PlayState.Playeng;
                updateNotification(false);
            }
        }
    }

    /**
     * Pauses the player.
     */
    public final void pause() {
        // Only a player that is actually playing is paused. A call during Preparing does nothing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            broadcastState();
            state = PlayState.Paused;
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            // Playback leaves the foreground and the WiFi lock is released, but audio focus is
            // kept until release.
            stopForeground(true);
            updateNotification(false);
        }
    }

    /**
     * Dismisses the playback notification and stops the service.
     */
    public final void dismissNotificationAndStop() {
        final Context context = getApplicationContext();

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        //Cancel the notification by its id
        notificationManager.cancel(4223);
        // onDestroy, and so releaseResources(), runs only once no client is still bound.
        stopSelf();
    }


    /**
     * Releases the media player and the WiFi lock, leaves the foreground
     * and gives up audio focus if it is held.
     */
    public final void releaseResources() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // After reset and release the player cannot be reused, so the field is cleared and
            // play() creates a new one.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        state = PlayState.Stopped;

        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        stopForeground(true);

        // Abandon audio focus only if we hold it (fully or ducked)
        if (focus == AudioFocus.Focused || focus == AudioFocus.NoFocusCanDuck)
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this))
                focus = AudioFocus.NoFocusNoDuck;
    }

    /**
     * Gain audio focus, and create a wifi lock (to ensure the stream doesn't get interrupted while streaming)
     */
    public final void acquireResources() {
        if (audioManager == null) //get the audio manager if it isn't there already
            audioManager = (AudioManager) this
                    .getSystemService(Context.AUDIO_SERVICE);
        if (wifiLock == null) //get wifi lock if it's not already created
            wifiLock = ((WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "mediaplayerlock");
        //acquire the wifi lock every time playback starts
        wifiLock.acquire();

        // ask for audio focus if we don't currently have it
        if (focus != AudioFocus.Focused &&
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(
                        this,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN))
            focus = AudioFocus.Focused;
    }

    /**
     * Posts the playback notification, with an action that closes the app. The service is in the
     * foreground while the stream prepares or plays.
     *
     * @param waiting -  Whether or not the stream is buffering.
     */
    public final void updateNotification(final boolean waiting) {
        final Context context = getApplicationContext();

        final Intent closeIntent = new Intent(context, PlaybackService.class);
        closeIntent.setAction("com.torlelio.goodiesradio2.services.APP_CLOSE");

        // Android 8 and later need a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannel(
                    "playback", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        Notification n = new NotificationCompat.Builder(context, "playback")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(waiting ? "Buffering…" : null)
                .setSmallIcon(R.mipmap.ic_launcher)
                .addAction(0, "Close", PendingIntent.getService(context, 0, closeIntent, 0))
                .build();
        if (state == PlayState.Preparing || state == PlayState.Playeng)
            startForeground(4223, n);
        else
            NotificationManagerCompat.from(context).notify(4223, n);
    }

    public final void broadcastState() {
        Intent updateIntent = new Intent(MainActivity.UPDATE_PLAYER_ACTION);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
    }

    public enum PlayState {
        Retrieving,
        Stopped, // player is stopped
        Preparing, // player is preparing...
        Playeng, // playback active (media player ready!)
        Paused; // playback paused (media player ready!)
    }

    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can duck
        Focused           // we have full audio focus
    }

    /**
     * A local binder to interact with local service through a {@link android.content.ServiceConnection} class.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns this service itself, not a proxy, so callers must be in the same process.
         */
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

}
