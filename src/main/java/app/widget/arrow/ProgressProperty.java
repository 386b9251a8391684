/*
 * Lets an ObjectAnimator animate a HamburgerArrowDrawable's progress as a Float, delegating get to
 * getProgress and set to setProgress, which invalidates the drawable.
 */
package app.widget.arrow;

import android.util.Property;

public final class ProgressProperty extends Property<HamburgerArrowDrawable, Float> {
    public ProgressProperty(Class type, String name) {
        super(type, name);
    }

    @Override
    public Float get(HamburgerArrowDrawable instance) {
        return instance.getProgress();
    }

    @Override
    public void set(HamburgerArrowDrawable instance, Float value) {
        instance.setProgress(value);
    }
}
