/*
 * Draws a white two-shape icon whose form depends on progressFraction and flipped. onBoundsChange
 * derives every size from the bounds, and draw interpolates two paths between those sizes with
 * lerp, then shifts and rotates the canvas. createAnimator runs progress through the PROGRESS
 * property toward the other end, and ToggleAnimatorListener toggles flipped when the run ends, so
 * the next animator heads back. Each setProgress invalidates the drawable, so each animation frame
 * redraws.
 */
package app.widget.arrow;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;

public class HamburgerArrowDrawable extends Drawable {
    /**
     * Routes ObjectAnimator reads and writes to getProgress and setProgress through
     * ProgressProperty.
     */
    public static final Property<HamburgerArrowDrawable, Float> PROGRESS = new ProgressProperty(Float.class, "progress");
    public final Path firstPath = new Path();
    public final Path secondPath = new Path();
    public final Paint paint = new Paint();
    public final RectF bounds = new RectF();
    public float width;
    public float height;
    /**
     * Expected between 0 and 1: 0 gives two bars and 1 gives a triangle.
     */
    public float progressFraction;
    public float barHeight;
    public float gap;
    public float startGap;
    /**
     * Tells which end progress sits at between runs: false after 0 is reached and true after 1 is
     * reached.
     */
    public boolean flipped;

    public HamburgerArrowDrawable(Context ctx) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    /**
     * Linear interpolation; for example lerp(10, 0, 0.25) gives 10 + 0.25 × (0 − 10) = 7.5.
     */
    public static float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }

    public float getProgress() {
        return progressFraction;
    }

    public void setProgress(float progress) {
        progressFraction = progress;
        invalidateSelf();
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /**
     * A non-flipped drawable animates 0 to 1 and a flipped one 1 to 0; because
     * AnimatorListenerAdapter's onAnimationEnd also runs after a cancel, a cancelled run still
     * toggles flipped.
     */
    public Animator createAnimator() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, PROGRESS, flipped ? 1.0f : 0.0f, flipped ? 0.0f : 1.0f);
        anim.addListener(new ToggleAnimatorListener(this));
        return anim;
    }

    // Morphs two upright bars into a triangle as progress goes from 0 to 1.
    @Override
    public void draw(Canvas canvas) {
        firstPath.rewind();
        secondPath.rewind();

        float arrowStartGap = 0;
        float arrowEndGap = 0;
        float middleBarSize = 0;

        // With 100×100 bounds, barHeight is 30 and gap and startGap are 10: at progress 0 this
        // gives arrowStartGap 10, arrowEndGap 10, middleBarSize 0, arrowGap 20 and endTrimStart =
        // endTrimEnd = 30.
        arrowStartGap = lerp(startGap, 0, progressFraction);
        arrowEndGap = lerp(gap, barHeight / 2, progressFraction);
        middleBarSize = lerp(0, arrowEndGap, progressFraction);

        float arrowGap = arrowStartGap + arrowEndGap;

        final float endTrimStart = arrowEndGap * 2 + arrowStartGap;
        final float endTrimEnd = lerp(endTrimStart, arrowGap, progressFraction);

        // At progress 0 the first path is a 10-wide, 30-tall rectangle from x 0 to 10; at progress
        // 1 middleBarSize and arrowEndGap are both 15, so it becomes the left half of a triangle
        // with its apex at (15, −30).
        firstPath.moveTo(0, 0);
        firstPath.lineTo(middleBarSize, -barHeight);
        firstPath.lineTo(arrowEndGap, -barHeight);
        firstPath.lineTo(arrowEndGap, 0);
        firstPath.close();

        // At progress 0 this is the matching rectangle from x 20 to 30; at progress 1 arrowGap and
        // endTrimEnd are 15, leaving the right half of the triangle on the base 15 to 30.
        secondPath.moveTo(arrowGap, 0);
        secondPath.lineTo(arrowGap, -barHeight);
        secondPath.lineTo(endTrimEnd, -barHeight);
        secondPath.lineTo(endTrimStart, 0);
        secondPath.close();

        canvas.save();
        // The horizontal shift is applied before the rotation, so it moves the shape in screen
        // space, by up to barHeight / 8 (3.75 for 100×100 bounds).
        final float translateX = lerp(0, barHeight / 8, progressFraction);
        canvas.translate(translateX, 0);
        // Unflipped, the angle goes 0 to 90 as progress rises; flipped, it is 180 − 90 × progress,
        // which is 90 at progress 1 and 180 at progress 0, so there is no jump when flipped
        // toggles and the symmetric bars look the same at 180 as at 0.
        final float rotation = lerp(0, 90, flipped ? 1 - progressFraction : progressFraction);
        canvas.rotate(flipped ? 90 + rotation : rotation, width / 2, height / 2);
        // Centres the shape: with endTrimStart 30 in 100×100 bounds, the origin moves to (35, 65),
        // so the 30-unit base spans x 35 to 65 and the 30-tall shapes rise to y 35.
        canvas.translate(width / 2 - endTrimStart / 2, (height / 2) + barHeight / 2);
        canvas.drawPath(firstPath, paint);
        canvas.drawPath(secondPath, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    /**
     * Reported as translucent because the antialiased edges and setAlpha leave pixels partly
     * transparent.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Every size is derived here; until bounds are set they stay 0 and draw paints nothing
     * visible.
     */
    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        this.bounds.set(bounds);
        width = this.bounds.width();
        height = this.bounds.height();
        barHeight = height * 0.3f;
        gap = width / 10;
        startGap = gap;
    }
}
