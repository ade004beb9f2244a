/*
 * Builds an ArcDrawable sized from a dp constant, puts it in the image view, and drives its angle
 * with an endless linear ValueAnimator that redraws it on each frame. Two paths stop the animator:
 * the update listener checks whether the drawable still has a callback, and an attach-state
 * listener cancels it when the view is detached. The drawable and the animator share only the
 * angle field, which the listener writes and draw reads.
 */
package cn.m4399.operate.support.component.progress;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import cn.m4399.operate.ResUtil;

/**
 * Turns an ImageView into a loading hint: a rotating arc drawn in code. The rotation stops once
 * the image view drops the drawable (e.g. setImageDrawable(null)) or leaves its window.
 */
public class ProgressCircleAnimator {
    private static final int SIZE_DP = 24;
    private static final long TURN_MS = 1000;

    /**
     * Uses the SDK's progress colour and starts turning at once.
     */
    public static void start(ImageView view) {
        start(view, ResUtil.getColor(ResUtil.colorId("m4399_ope_color_progress_circle")), 0);
    }

    public static void start(ImageView view, int color, int startDelay) {
        float density = view.getResources().getDisplayMetrics().density;
        // Rounds SIZE_DP to pixels: density 2.0 gives 48, density 1.33 gives 31.92 + .5, truncated
        // to 32.
        final ArcDrawable arc = new ArcDrawable(color, (int) (SIZE_DP * density + .5f));
        view.setImageDrawable(arc);

        // One turn per second; the linear interpolator keeps the speed even, and each repeat
        // restarts at 0 degrees, which looks the same as 360.
        final ValueAnimator animator = ValueAnimator.ofFloat(0, 360);
        animator.setDuration(TURN_MS);
        animator.setStartDelay(startDelay);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (arc.getCallback() == null) {
                    // The view no longer shows it.
                    animation.cancel();
                    return;
                }
                arc.angle = (Float) animation.getAnimatedValue();
                arc.invalidateSelf();
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Removing itself means each start leaves no listener on the view once it leaves
                // its window.
                v.removeOnAttachStateChangeListener(this);
                animator.cancel();
            }
        });
        animator.start();
    }

    static class ArcDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private final int size;
        float angle;

        ArcDrawable(int color, int size) {
            this.size = size;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The stroke is a tenth of the shorter side and the radius keeps a full stroke from
            // the edge: for 48 px bounds, stroke 4.8 and radius 19.2, so the stroke's outer edge
            // reaches 21.6, inside the 24 px half-size.
            float stroke = Math.min(bounds.width(), bounds.height()) / 10f;
            paint.setStrokeWidth(stroke);
            float radius = Math.min(bounds.width(), bounds.height()) / 2f - stroke;
            oval.set(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius,
                    bounds.exactCenterX() + radius, bounds.exactCenterY() + radius);
            // Sweeps 270 degrees clockwise from the current angle, with 0 at three o'clock,
            // leaving a quarter gap that makes the turning visible.
            canvas.drawArc(oval, angle, 270, false, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent, because the arc covers only part of its bounds.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
