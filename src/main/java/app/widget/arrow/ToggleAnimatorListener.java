/*
 * Flips the drawable's flipped flag when an animator run ends, so the next createAnimator call
 * animates in the opposite direction.
 */
package app.widget.arrow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class ToggleAnimatorListener extends AnimatorListenerAdapter {
    public final HamburgerArrowDrawable drawable;

    public ToggleAnimatorListener(HamburgerArrowDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        drawable.setFlipped(!drawable.isFlipped());
    }
}
