/*
 * Acts on the update info fetched when MainActivity returns, checking install status before
 * availability. A download in DOWNLOADED status gets the restart snackbar. An update flow still in
 * progress is handed back to startImmediateUpdate, so its full-screen flow resumes. Any other info
 * does nothing.
 */
package app.main.listeners;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.torlelio.goodiesradio2.MainActivity;

/**
 * On return, offers the restart for a download that finished while away, or resumes an
 * immediate update already in progress.
 */
public class ResumeUpdateListener implements OnSuccessListener<AppUpdateInfo> {

    public final MainActivity activity;

    public ResumeUpdateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onSuccess(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED)
            MainActivity.showUpdateSnackbar(activity);
        else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
            MainActivity.startImmediateUpdate(activity, appUpdateInfo);
    }
}
