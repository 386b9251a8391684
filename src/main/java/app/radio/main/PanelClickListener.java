/*
 * Nothing runs on a click. setOnClickListener makes the overlay clickable, and a clickable view
 * consumes the touch instead of passing it to the view below.
 */
package app.radio.main;

import android.view.View;

import com.torlelio.goodiesradio2.MusicActivity;

/**
 * Set on the buffering overlay: it takes the click, so the play button under it is not pressed
 * while buffering.
 */
public class PanelClickListener implements View.OnClickListener {

    public final MusicActivity activity;

    public PanelClickListener(MusicActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View v) {
    }
}
