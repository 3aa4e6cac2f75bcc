/*
 * A horizontal progress bar with fully rounded ends. It paints a rounded background into an
 * offscreen layer, then paints a same-size rounded bar shifted left by the unfilled fraction,
 * using SRC_ATOP so only the part over the background shows. The size comes from onMeasure and
 * onSizeChanged, and setProgress clamps the value and triggers the redraw.
 */
package com.huawei.wearable.ota.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.wearable.ota.R;

public class CircularBeadProgressBar extends View {
    private int mMaxProgress = 100;

    private int mProgress = 0;

    private int mViewWidth;

    private int mViewHeight;

    private Paint mPaint;

    private Paint.FontMetricsInt mFontMetrics;

    public CircularBeadProgressBar(Context context) {
        this(context, null);
    }

    public CircularBeadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mViewWidth = getMeasuredWidth();
        mViewHeight = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save the current canvas
        int saveCount = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
        mPaint.setColor(mContext.getResources().getColor(R.color.progress_bar_background_color));
        // set background
        RectF bgRectF = new RectF(0, 0, mViewWidth, mViewHeight);
        // A corner radius of half the height turns both short sides into semicircles.
        canvas.drawRoundRect(bgRectF, mViewHeight / 2, mViewHeight / 2, mPaint);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        mPaint.setColor(mContext.getResources().getColor(R.color.progress_bar_color));
        // draw the progress region, clipped to the background shape
        int progressEnd = (int) (mViewWidth * (mProgress * 1.0f / mMaxProgress) + 0.5f);
        RectF progressRectF = new RectF(progressEnd - mViewWidth, 0, progressEnd, mViewHeight);
        canvas.drawRoundRect(progressRectF, mViewHeight / 2, mViewHeight / 2, mPaint);
        // Reset so the next onDraw paints the background in normal mode.
        mPaint.setXfermode(null);
        // restore
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamps into 0..mMaxProgress, e.g. -5 becomes 0 and 150 becomes 100 with the default max.
        progress = progress < 0 ? 0 : progress;
        progress = progress > mMaxProgress ? mMaxProgress : progress;
        mProgress = progress;
        invalidate();
    }

    public void setMaxProgress(int maxProgress) {
        // Does not redraw or re-clamp the stored progress; the new max is used on the next draw.
        mMaxProgress = maxProgress;
    }
}
