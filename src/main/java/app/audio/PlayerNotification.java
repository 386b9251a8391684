/*
 * Builds the player's notification from ProgressTracker's state and decides whether the service
 * holds it in the foreground. ProgressTracker.setState calls show() on every state change, so the
 * play/pause button and the foreground status follow playbackState. AudioStreamingService sets
 * service when it starts and clears it when destroyed. Every post uses the same ID, so each show()
 * replaces the previous notification and dismiss can cancel it.
 */
package app.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torlelio.goodiesradio2.R;
import com.torlelio.goodiesradio2.v303.AudioStreamingReceiver;

/**
 * The tracker's now-playing notification. A tap opens contentIntent; the actions are broadcasts
 * to AudioStreamingReceiver. While the tracker plays, the service keeps it in the foreground.
 */
public class PlayerNotification {
    public static final int ID = 1;
    public static final String CHANNEL = "player";
    public final ProgressTracker tracker;
    public final NotificationManager manager;
    /**
     * The running AudioStreamingService, or null.
     */
    public Service service;

    public PlayerNotification(ProgressTracker tracker) {
        this.tracker = tracker;
        manager = (NotificationManager) tracker.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 every notification must name a channel; low importance posts it
            // without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Player", NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Sends action com.torlelio.goodiesradio2.v303.name; the explicit class lets it reach the
     * receiver on Android 8 and later.
     */
    public PendingIntent action(String name) {
        Intent intent = new Intent("com.torlelio.goodiesradio2.v303." + name);
        intent.setClass(tracker.context, AudioStreamingReceiver.class);
        // All actions share request code 0, yet they stay separate PendingIntents because their
        // intent actions differ.
        return PendingIntent.getBroadcast(tracker.context, 0, intent, 0);
    }

    /**
     * Shows the current song, only when notificationEnabled. The service is in the foreground
     * only while the tracker plays.
     */
    public void show() {
        if (!tracker.notificationEnabled) return;
        boolean playing = tracker.isPlaying();
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(tracker.context, CHANNEL) : new Notification.Builder(tracker.context);
        // The middle button shows Pause while playing and Play otherwise, so a tap always asks for
        // the other state. The compact view shows actions 0 to 2 (previous, play/pause, next),
        // which leaves Close for the expanded view.
        Notification notification = builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(tracker.currentSong.title)
                .setContentText(tracker.currentSong.album)
                .setContentIntent(tracker.contentIntent)
                .addAction(android.R.drawable.ic_media_previous, "Previous", action("previous"))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", action(playing ? "pause" : "play"))
                .addAction(android.R.drawable.ic_media_next, "Next", action("next"))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Close", action("close"))
                .setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2))
                .build();
        // startForeground needs the running service. When playback is paused or stopped,
        // stopForeground(false) keeps the notification on screen but no longer ties it to the
        // service, and notify then reposts it with the new button.
        if (service != null && playing) {
            service.startForeground(ID, notification);
        } else {
            if (service != null) service.stopForeground(false);
            manager.notify(ID, notification);
        }
    }

    /**
     * Takes the service out of the foreground; remove also takes the notification away.
     */
    public void dismiss(boolean remove) {
        if (service != null) service.stopForeground(remove);
        if (remove) manager.cancel(ID);
    }
}
