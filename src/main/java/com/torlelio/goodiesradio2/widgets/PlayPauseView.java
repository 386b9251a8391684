/*
 * A view that only draws a HamburgerArrowDrawable sized to the whole view and morphs it between
 * its two shapes. Because the view is the drawable's callback and claims it in verifyDrawable, the
 * drawable's invalidations redraw this view while an animation runs. setPlaying and setPaused
 * record the wanted shape in paused and start the drawable's own animator.
 */
package com.torlelio.goodiesradio2.widgets;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.widget.arrow.HamburgerArrowDrawable;

/**
 * The play button: draws a HamburgerArrowDrawable, whose two bars (progress 0) stand for playing
 * and whose triangle (progress 1) stands for paused.
 */
public class PlayPauseView extends View {

    public final HamburgerArrowDrawable drawable;
    public Animator animator;
    /**
     * This is false at creation, so a first setPlaying() does nothing and a first setPaused()
     * animates.
     */
    public boolean paused;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawable = new HamburgerArrowDrawable(context);
        drawable.setCallback(this);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        drawable.setBounds(0, 0, w, h);
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawable.draw(canvas);
    }

    public void setPlaying() {
        show(false);
    }

    public void setPaused() {
        show(true);
    }

    /**
     * Animates only when the other shape is showing. A running animation is ended first, so the
     * drawable's flipped flag matches the shape the next one starts from.
     */
    private void show(boolean pause) {
        if (pause == paused) {
            return;
        }
        paused = pause;
        if (animator != null && animator.isStarted()) {
            animator.end();
        }
        animator = drawable.createAnimator();
        animator.start();
    }
}
