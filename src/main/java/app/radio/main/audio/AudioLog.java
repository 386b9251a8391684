/*
 * Forwards a message to the debug log under the given tag.
 */
package app.radio.main.audio;

import android.util.Log;

public class AudioLog {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
