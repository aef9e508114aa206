/*
 * Draws a single drawer action row 40dp high: a 24dp themed icon followed by an ellipsized title,
 * shifted by the slide offset. Tapping it runs the attached Runnable. notifyUpdate loads the icon
 * from iconId, so it must run after iconId is set and before the first draw, which dereferences
 * the drawable.
 */
package com.garvonor.tasks.ui;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.garvonor.tasks.Utils;

public class DrawerListShortcutRenderer extends FancyItemRenderer {
    private DrawerListView mListView;

    public String title;
    public int iconId;
    public Runnable runnable;

    private Drawable mIconDrawable;

    public DrawerListShortcutRenderer(FancyListSurface listSurface, FancyListRenderer listRenderer) {
        super(listSurface, listRenderer);

        mListView = (DrawerListView) listSurface.getListView();

        mTextPaint.setTextSize(Utils.dp(13));
        mTextPaint.setColor(mListView.drawerShortcutTextColor);

        mRowHeight.poke();
        // Fixes the row height at 40dp.
        mRowHeight.setTo(Utils.dp(40), 0);
    }

    @Override
    protected boolean canDrag() {
        return false;
    }

    @Override
    protected void onDrawItem(Canvas canvas) {
        int margin = Utils.dp(15);
        int height = getRowHeight();
        int halfHeight = height / 2;

        // The slide offset moves the whole row content horizontally; clipping to the row keeps the
        // shifted content inside its bounds.
        int containerX = (int) mSlideDelta.getValue();
        int cTop = 0;
        int cLeft = containerX;
        int cRight = containerX + mWidth;
        int cBottom = height;

        // With zero width there is nothing visible to draw, and the text width computed below
        // would be negative.
        if (mWidth == 0) {
            Log.e(getClass().getSimpleName(), "mWidth is 0, skipping draw.");
            return;
        }

        canvas.save();

        canvas.clipRect(0, 0, mWidth, height);

        drawTouchBackground(canvas, cLeft, cTop, cRight, cBottom);

        int iconSize = Utils.dp(24);

        int iconLeft = containerX + margin;
        int iconRight = containerX + margin + iconSize;
        int iconCenter = (cBottom + cTop) / 2;
        int iconTop = iconCenter - iconSize / 2;
        int iconBottom = iconCenter + iconSize / 2;

        mIconDrawable.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        mIconDrawable.draw(canvas);

        // Text height from the font metrics; placing the baseline at halfHeight + height2 / 2
        // centers the text vertically in the row.
        int height2 = -(int) (mTextPaint.descent() + mTextPaint.ascent());
        int y = halfHeight;
        // Leaves the left margin, the gap after the icon and a right margin, plus the handle
        // width; the text starts at margin + margin + 24dp, just past the icon.
        int availableTextWidth = mWidth - margin * 3 - mHandleSize;
        String shownTitle = TextUtils.ellipsize(title, mTextPaint, availableTextWidth, TextUtils.TruncateAt.END).toString();

        mTextPaint.setAlpha(0xff);

        canvas.drawText(shownTitle, containerX + margin + margin + Utils.dp(24), y + height2 / 2, mTextPaint);

        canvas.restore();
    }

    @Override
    public void notifyUpdate() {
        mIconDrawable = ContextCompat.getDrawable(getListView().getContext(), iconId);

        mListSurface.pokeRenderer();
    }

    @Override
    protected boolean onSinglePress() {
        // Queued on the current thread's looper, so the action runs after the press handling has
        // returned.
        new Handler().post(runnable);

        return true;
    }
}
