/*
 * completeUpdate installs the flexible update that has finished downloading, which restarts the
 * app.
 */
package app.main.listeners;

import android.view.View;

import com.torlelio.goodiesradio2.MainActivity;

/**
 * The snackbar's restart action completes the downloaded update.
 */
public class RestartClickHandler implements View.OnClickListener {

    public final MainActivity activity;

    public RestartClickHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        MainActivity.getUpdateManager(activity).completeUpdate();
    }
}
