/*
 * When run, logs the tracker's current update as a NOTIFY_EVENT through the EventLogger singleton,
 * and does nothing while update is null.
 */
package app.audio;

public class NotifyRunnable implements Runnable {

    public final ProgressTracker tracker;

    public NotifyRunnable(ProgressTracker tracker) {
        this.tracker = tracker;
    }

    public void run() {
        if (tracker.update != null) {
            EventLogger.getInstance().log(EventLogger.NOTIFY_EVENT, new Object[]{tracker.update});
        }
    }
}
