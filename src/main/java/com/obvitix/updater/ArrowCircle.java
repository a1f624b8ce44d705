/*
 * Draws a single stroked arc that starts at 12 o'clock and sweeps clockwise in proportion to
 * mCurrentProgress / maxProgress. The geometry lives in a fixed 720x720 design space, and a matrix
 * scales it into the largest square centered in the view. Progress changes either jump straight to
 * a value (setProgress and its non-UI-thread variant) or animate linearly over 500 ms from the
 * value currently drawn (setAnimeProgress). progress holds the target, mCurrentProgress the value
 * drawn, and mLastProgress is shared between the animation start point and the value kept by
 * saveAndReset/resumeSave.
 */
package com.obvitix.updater;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.obvitix.updater.utils.Log;

public class ArrowCircle extends View {

    private int maxProgress = 100;
    /**
     * Target value; mCurrentProgress below is what onDraw actually draws.
     */
    private float progress = 100;
    private float mCurrentProgress = 0;
    /**
     * Serves as both the animation's start value and the slot saveAndReset writes, so
     * setAnimeProgress overwrites any saved value.
     */
    private float mLastProgress = 0;
    private int progressStrokeWidth = 30;

    /**
     * Design-space size; the matrix in onDraw maps this 720x720 area onto the view.
     */
    int sWidth = 720;
    int sHeight = 720;
    int padding = 107;
    Paint deafaultPaint = null;

    public ArrowCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The oval is inset by padding plus half the stroke so the whole 30-unit stroke stays
        // inside: 15 + 107 = 122, giving an oval from 122 to 598 on each axis.
        oval.left = progressStrokeWidth / 2 + padding;
        oval.top = progressStrokeWidth / 2 + padding;
        oval.right = sWidth - progressStrokeWidth / 2 - padding;
        oval.bottom = sHeight - progressStrokeWidth / 2 - padding;
        deafaultPaint = new Paint();
        deafaultPaint.setAntiAlias(true);
        deafaultPaint.setStrokeWidth(progressStrokeWidth);
        deafaultPaint.setStyle(Paint.Style.STROKE);
        deafaultPaint.setColor(Color.rgb(0xff, 0x8b, 0xf));
        rect = new RectF();
        matrix = new Matrix();
    }

    @Override
    protected void onMeasure(int wsp, int hsp) {
        super.onMeasure(wsp, hsp);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    RectF oval = new RectF();

    /**
     * Source rectangle for the mapping, covering the entire design space.
     */
    RectF oval_src = new RectF(0, 0, sWidth, sHeight);

    RectF rect;

    Matrix matrix;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        int w = this.getWidth();
        int h = this.getHeight();
        // Picks the largest centered square, e.g. w=1080, h=1920 gives top=(1920-1080)/2=420 and a
        // 1080x1080 rect.
        if (w < h) {
            rect.left = 0;
            rect.top = (h - w) / 2;
            rect.right = rect.left + w;
            rect.bottom = rect.top + w;
        } else {
            rect.left = (w - h) / 2;
            rect.top = 0;
            rect.right = rect.left + h;
            rect.bottom = rect.top + h;
        }
        // Both rects are square, so CENTER applies one uniform scale, 1080/720 = 1.5 in the
        // example, with no stretching.
        matrix.setRectToRect(oval_src, rect, Matrix.ScaleToFit.CENTER);
        canvas.concat(matrix);
        // A start of -90 degrees is 12 o'clock; with mCurrentProgress 50 and maxProgress 100 the
        // sweep is 0.5 * 360 = 180 degrees.
        canvas.drawArc(oval, (float) -90.0, mCurrentProgress / maxProgress
                * 360, false, deafaultPaint); // 根据进度画圆弧
        canvas.restore();
        // Logs the process's elapsed CPU time on every draw.
        Log.e("TimeRun", "draw " + android.os.Process.getElapsedCpuTime());
    }


    ValueAnimator animator;

    private void startValueAnimator() {
        stopValueAnimator();
        if (animator == null) {
            // Built once and reused; the update listener reads the fields each frame, so later
            // runs pick up new start and target values.
            animator = ValueAnimator.ofFloat(0, 1.0f).setDuration(500);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Linear blend from start to target, e.g. mLastProgress 20, progress 80,
                    // fraction 0.5 gives 20 + 60 * 0.5 = 50.
                    mCurrentProgress = mLastProgress
                            + (progress - mLastProgress)
                            * (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        animator.start();
    }

    private void stopValueAnimator() {
        if (animator != null) {
            animator.cancel();
        }
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setAnimeProgress(float p) {
        this.progress = p;
        // A lower target snaps the drawn value down at once, so the animation only ever grows the
        // arc.
        if (p < mCurrentProgress) {
            mCurrentProgress = p;
        }
        // Starts from the value drawn now, so a new target set mid-animation continues from where
        // the arc is instead of jumping.
        mLastProgress = mCurrentProgress;
        startValueAnimator();
    }

    /**
     * Sets the value with no animation; invalidate must run on the UI thread.
     */
    public void setProgress(float p) {
        this.progress = p;
        mCurrentProgress = p;
        invalidate();
    }

    public void saveAndReset() {
        // Keeps the target, not the drawn value, so resumeSave restores where an animation was
        // heading.
        mLastProgress = progress;
        setProgress(0);
    }

    public void resumeSave() {
        setProgress(mLastProgress);
    }

    /**
     * Sets the target and mCurrentProgress, which is what onDraw draws. postInvalidate allows the
     * call from a non-UI thread.
     */
    public void setProgressNotInUiThread(int progress) {
        this.progress = progress;
        mCurrentProgress = progress;
        this.postInvalidate();
    }
}
