/*
 * Writes each player event to the debug log under ProgressTracker's tag as the event code, a
 * space, then Arrays.toString of the arguments; event 1 with arguments {1500} gives "1 [1500]".
 */
package app.audio;

import android.util.Log;

import java.util.Arrays;

/**
 * Writes the player's events to the log.
 */
public class EventLogger {
    /**
     * A progress update; its one argument is the position in ms.
     */
    public static final int NOTIFY_EVENT = 1;
    public static final EventLogger instance = new EventLogger();

    public static EventLogger getInstance() {
        return instance;
    }

    public void log(int event, Object[] args) {
        Log.d(ProgressTracker.TAG, event + " " + Arrays.toString(args));
    }
}
