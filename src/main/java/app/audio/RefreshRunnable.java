/*
 * When run, calls ProgressTracker.refresh for the tracker given at construction and keeps no other
 * state.
 */
package app.audio;

public class RefreshRunnable implements Runnable {

    public final ProgressTracker tracker;

    public RefreshRunnable(ProgressTracker tracker) {
        this.tracker = tracker;
    }

    public void run() {
        ProgressTracker.refresh(tracker);
    }
}
