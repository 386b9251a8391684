/*
 * When run, posts the tracker's tick runnable to the tracker's handler, so the tick executes later
 * on that handler's thread.
 */
package app.audio;

public class PostRunnable implements Runnable {

    public final ProgressTracker tracker;

    public PostRunnable(ProgressTracker tracker) {
        this.tracker = tracker;
    }

    public void run() {
        ProgressTracker.getHandler(tracker).post(ProgressTracker.getTickRunnable(tracker));
    }
}
