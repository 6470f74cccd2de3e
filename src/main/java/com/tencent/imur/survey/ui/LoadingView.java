/*
 * Draws a spinner of eight dots spaced 45° apart on a circle, each fainter than the last, and
 * spins the whole view with a rotation animation. initialize builds the per-dot colors from
 * mColor, and onDraw places the dots. start and stop drive one ObjectAnimator, which is created
 * once and reused.
 */
package com.tencent.imur.survey.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.tencent.imur.survey.utils.IMurLog;

public class LoadingView extends View {

    private static final String TAG = "LoadingView";

    private final int mLineCount = 8;
    private final int minAlpha = 0;  // 0~255
    private final int mAngleGradient = 360 / mLineCount;

    private int mColor = Color.argb(255, 255, 255, 255);
    private float mStrokeWidth = 0f;

    private int[] mColors = new int[mLineCount];
    private ObjectAnimator animator;
    private Paint mPaint;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int a = Color.alpha(mColor);
        int r = Color.red(mColor);
        int g = Color.green(mColor);
        int b = Color.blue(mColor);

        // With the default opaque white, step is 255 / 8 = 31, so dot alphas run 255, 224, 193
        // down to 38. None goes negative, because 7 × step never exceeds the alpha.
        int step = (a + minAlpha) / mColors.length;
        step = Math.abs(step);

        for (int i = 0; i < mColors.length; i++) {
            mColors[i] = Color.argb(a - i * step, r, g, b);
        }

        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private float pointX(int angle, float radius) {
        return (float) (Math.cos((angle * Math.PI) / 180) * radius);
    }

    private float pointY(int angle, float radius) {
        return (float) (Math.sin((angle * Math.PI) / 180) * radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int cx = getWidth() / 2;
        int cy = getHeight() / 2;

        // Dots sit at half the radius from the centre: a 135 px square without padding gives
        // radius 67.5 and dot centres 33.75 px out.
        int diameter = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float radius = diameter * 0.5f;

        // Zero means not yet set. The dot radius is then cos 22° × radius/2 / 4, about 7.8 px in
        // the 135 px case, and it is kept for later draws.
        if (mStrokeWidth == 0f) {
            mStrokeWidth = pointX(22, radius / 2) / 4;
        }

        for (int i = 0; i < mColors.length; i++) {
            mPaint.setColor(mColors[i]);
            // Angles 0, -45, -90 and so on, with y growing downward, place each successive,
            // fainter dot counter-clockwise from the right.
            canvas.drawCircle(cx + pointX(-i * mAngleGradient, radius / 2),
                    cy + pointY(-i * mAngleGradient, radius / 2),
                    mStrokeWidth, mPaint);
        }
    }

    /**
     * Rebuilds the color table but does not itself request a redraw.
     */
    public void setColor(int color) {
        mColor = color;
        initialize();
    }

    /**
     * Passing 0 makes onDraw recompute the dot size on its next pass.
     */
    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
    }

    /**
     * Start the rotate animation
     */
    public void start() {
        try {
            // Created on the first start only, so repeated calls restart the same animator, which
            // turns the view a full 360° every 1200 ms at constant speed, without end.
            if (animator == null) {
                // 初始化loading动画
                animator = new ObjectAnimator();
                animator.setPropertyName("rotation");
                animator.setTarget(this);
                animator.setFloatValues(0f, 360f);
                animator.setDuration(1200);
                animator.setRepeatMode(ObjectAnimator.RESTART);
                animator.setRepeatCount(ObjectAnimator.INFINITE);
                animator.setInterpolator(new LinearInterpolator());
            }

            // 启动动画
            animator.start();
            setVisibility(View.VISIBLE);
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

    /**
     * Stop the rotate animation
     */
    public void stop() {
        try {
            // Before start has run there is no animator, so stop leaves the view as it is.
            if (animator != null) {
                animator.cancel();
                setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

}
