/*
 * Decides how to apply an update found by MainActivity's check. Nothing happens unless
 * availability is UPDATE_AVAILABLE, so an update already in progress is left to
 * ResumeUpdateListener. Immediate is tried before flexible, and when neither type is allowed
 * nothing starts.
 */
package app.main.listeners;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.torlelio.goodiesradio2.MainActivity;

/**
 * Starts an available update: immediate where allowed, else flexible where allowed.
 */
public class UpdateCheckListener implements OnSuccessListener<AppUpdateInfo> {

    public final MainActivity activity;

    public UpdateCheckListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onSuccess(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE)
            return;
        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            MainActivity.startImmediateUpdate(activity, appUpdateInfo);
        } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            // The install listener reports when the flexible download has finished.
            MainActivity.getUpdateManager(activity).registerListener(MainActivity.getInstallListener(activity));
            // The listener is registered before the flow starts, so it is in place for every
            // install status the download reports.
            MainActivity.startFlexibleUpdate(activity, appUpdateInfo);
        }
    }
}
