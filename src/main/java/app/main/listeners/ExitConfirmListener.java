/*
 * Ends MainActivity with finish() whichever button reported the click, since neither argument is
 * read.
 */
package app.main.listeners;

import android.content.DialogInterface;

import com.torlelio.goodiesradio2.MainActivity;

/**
 * "Yes" in the exit dialog closes the screen.
 */
public class ExitConfirmListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public ExitConfirmListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
