/*
 * Started by ProgressTracker.started(). Each start links the service into the tracker's
 * notification and reposts it, which calls startForeground while playing. START_NOT_STICKY stops
 * the system from recreating it after a kill, and onDestroy unlinks it so show() stops using it.
 */
package com.torlelio.goodiesradio2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.audio.ProgressTracker;

/**
 * Keeps the stream playing when the screen is gone: while ProgressTracker plays, this service is
 * in the foreground with the tracker's notification. The close action stops it.
 */
public class AudioStreamingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ProgressTracker tracker = ProgressTracker.getInstance(this);
        tracker.notification.service = this;
        tracker.notification.show();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ProgressTracker.getInstance(this).notification.service = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
