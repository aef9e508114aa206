package com.garvonor.tasks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that takes the system window insets itself: it darkens the strip under the
 * status bar and tells its callback the insets, so the content can pad itself below it.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    public interface OnInsetsCallback {
        void onInsetsChanged(Rect insets);
    }

    private final Paint mScrimPaint = new Paint();
    private Rect mInsets;
    private OnInsetsCallback mOnInsetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScrimPaint.setColor(0x44000000);
        setWillNotDraw(false);
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        mOnInsetsCallback = callback;
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        mInsets = new Rect(insets);
        invalidate();
        if (mOnInsetsCallback != null) mOnInsetsCallback.onInsetsChanged(insets);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mInsets != null && mInsets.top > 0) canvas.drawRect(0, 0, getWidth(), mInsets.top, mScrimPaint);
    }
}
