/*
 * Records only settled states. onPanelSlide ignores intermediate offsets, and panelExpanded is
 * true on EXPANDED and false on every other state, including DRAGGING, ANCHORED and COLLAPSED.
 */
package app.radio.main;

import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.torlelio.goodiesradio2.MusicActivity;

/**
 * Keeps panelExpanded in step with the sliding panel, for onBackPressed.
 */
public class PanelStateListener implements SlidingUpPanelLayout.PanelSlideListener {

    public final MusicActivity activity;

    public PanelStateListener(MusicActivity activity) {
        this.activity = activity;
    }

    @Override public void onPanelSlide(View panel, float slideOffset) {
    }

    @Override public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
            SlidingUpPanelLayout.PanelState newState) {
        // While the user drags an expanded panel, the flag already reads false.
        activity.panelExpanded = newState == SlidingUpPanelLayout.PanelState.EXPANDED;
    }
}
