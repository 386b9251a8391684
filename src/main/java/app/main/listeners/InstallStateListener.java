/*
 * Registered with the update manager when a flexible update starts. Of every install status it
 * receives, only DOWNLOADED has an effect: MainActivity's restart snackbar, whose action
 * RestartClickHandler completes.
 */
package app.main.listeners;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.torlelio.goodiesradio2.MainActivity;

/**
 * Offers the restart once the flexible download has finished.
 */
public class InstallStateListener implements InstallStateUpdatedListener {

    public final MainActivity activity;

    public InstallStateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onStateUpdate(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED)
            MainActivity.showUpdateSnackbar(activity);
    }
}
