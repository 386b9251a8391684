/*
 * Starts the radio player screen, which is the MainActivity in the activities package, not the web
 * MainActivity this listener holds. The fully qualified name is what tells the two apart.
 */
package app.main.listeners;

import android.content.Intent;
import android.view.View;

import com.torlelio.goodiesradio2.MainActivity;

/**
 * The bottom bar's navigation icon opens the radio player screen.
 */
public class NavigationClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public NavigationClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        activity.startActivity(
                new Intent(activity, com.torlelio.goodiesradio2.activities.MainActivity.class));
    }
}
