/*
 * Draws a non-draggable section header row: the title in upper case near the bottom left and a
 * thick separator along the bottom edge, clipped to the row. notifyUpdate only asks the surface to
 * redraw.
 */
package com.garvonor.tasks.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.garvonor.tasks.Utils;

public class DrawerListHeaderRenderer extends FancyItemRenderer {
	public String id, title;

	private DrawerListView mListView;

	private Paint mSeparatorPaint;

	public DrawerListHeaderRenderer(FancyListSurface listSurface, FancyListRenderer listRenderer) {
		super(listSurface, listRenderer);
		mListView = (DrawerListView) listSurface.getListView();

		mSeparatorPaint = new Paint();
		mSeparatorPaint.setStyle(Paint.Style.STROKE);
		mSeparatorPaint.setColor(mListView.drawerSeparatorColor);
		mSeparatorPaint.setStrokeWidth(Utils.dp(5));

		mTextPaint.setTextSize(Utils.dp(14));
		mTextPaint.setColor(mListView.drawerHeaderTextColor);
		// Clears any typeface already on the inherited text paint so the header uses the default
		// one.
		mTextPaint.setTypeface(null);

		mRowHeight.poke();
		mRowHeight.setTo(Utils.dp(50), 0);
	}

	@Override
	protected void onDrawItem(Canvas c) {
		final int padding = Utils.dp(15);

		final int height = getRowHeight();
		final int halfHeight = height / 2;

		final int containerX = (int) mSlideDelta.getValue();
		final int cLeft = containerX;
		final int cRight = cLeft + mWidth;

		// Returns before save(), keeping the save/restore pair balanced.
		if (mWidth == 0) {
			Log.e(getClass().getSimpleName(), "mWidth is 0, skipping draw.");
			return;
		}

		final String selectedId = mListView.getSelectedId();

		c.save();
		c.clipRect(0, 0, mWidth, height);

		// With ascent -16 and descent 4 this gives 12; at height 50 and padding 15 the baseline
		// lands at 50 - 12 - 7 + 6 = 37.
		final int textHeight = -(int) (mTextPaint.descent() + mTextPaint.ascent());
		final int textY = (height - textHeight - padding / 2);

		c.drawText(title.toUpperCase(), padding, textY + textHeight / 2, mTextPaint);

		c.drawLine(0, height - 1, mWidth, height - 1, mSeparatorPaint);

		c.restore();
	}

	@Override
	public void notifyUpdate() {
		mListSurface.pokeRenderer();
	}

	@Override
	protected boolean canDrag() {
		return false;
	}

}
