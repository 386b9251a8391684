/*
 * Each check starts one recording thread. Unchecking runs no code here, since RecordRunnable reads
 * the toggle itself and ends on its own.
 */
package app.radio.main;

import android.view.View;
import android.widget.ToggleButton;

import com.torlelio.goodiesradio2.MusicActivity;

/**
 * The record toggle: checked, it starts a RecordRunnable thread, which stops once the toggle is
 * unchecked. Without storage permission the toggle goes back off while the permission is asked.
 */
public class RecordClickListener implements View.OnClickListener {

    public final MusicActivity activity;

    public RecordClickListener(MusicActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        ToggleButton button = (ToggleButton) v;
        if (!button.isChecked()) {
            return;
        }
        if (activity.checkStoragePermission()) {
            new Thread(new RecordRunnable(activity)).start();
        } else {
            // Unchecking keeps the toggle from showing a recording that never started; once
            // permission is granted, a new tap is needed to begin.
            button.setChecked(false);
        }
    }
}
