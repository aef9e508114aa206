/*
 * Draws a pending-invitation row: the list title above the middle and the sender's name below in a
 * smaller paint, each ellipsized to fit, over the touch background. It cannot be dragged, and a
 * single press passes id to the DrawerListRenderer's showInvitation.
 */
package com.garvonor.tasks.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.garvonor.tasks.Utils;

public class DrawerListInviteRenderer extends FancyItemRenderer {
	public int id;
	public String senderName, listTitle;

	private DrawerListView mListView;

	private Paint mSeparatorPaint;
	private TextPaint mSubtitlePaint;

	public DrawerListInviteRenderer(FancyListSurface listSurface, FancyListRenderer listRenderer) {
		super(listSurface, listRenderer);
		mListView = (DrawerListView) listSurface.getListView();

		mSeparatorPaint = new Paint();
		mSeparatorPaint.setStyle(Paint.Style.STROKE);
		mSeparatorPaint.setColor(mListView.drawerSeparatorColor);

		mTextPaint.setTextSize(Utils.dp(17));
		mTextPaint.setColor(mListView.drawerShortcutTextColor);

		// Copies the text paint after its colour is set, so the subtitle shares that colour and
		// differs only in size.
		mSubtitlePaint = new TextPaint(mTextPaint);
		mSubtitlePaint.setTextSize(Utils.dp(13));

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
		final int cBottom = height;

		if (mWidth == 0) {
			Log.e(getClass().getSimpleName(), "mWidth is 0, skipping draw.");
			return;
		}

		c.save();
		c.clipRect(0, 0, mWidth, height);

		drawTouchBackground(c, cLeft, 0, cRight, cBottom);

		final int titleHeight = -(int) (mTextPaint.descent() + mTextPaint.ascent());
		// At height 50, titleHeight 12 and a 4 gap, the title baseline falls at 21 and the
		// sender's at 41.
		final int titleY = halfHeight - titleHeight / 2 - Utils.dp(4);

		// Leaves room for three paddings and the handle: 300 - 45 - 40 = 215 for a 300-wide row
		// with handle 40.
		final int neededWidth = mWidth - padding * 3 - mHandleSize;
		// The fields keep the full text, so a wider row shows more of it.
		String shownTitle = TextUtils.ellipsize(listTitle, mTextPaint, neededWidth, TextUtils.TruncateAt.END).toString();
		c.drawText(shownTitle, containerX + padding, titleY + titleHeight / 2, mTextPaint);

		final int senderNameY = halfHeight + titleHeight / 2 + Utils.dp(4);
		String shownSender = TextUtils.ellipsize(senderName, mSubtitlePaint, neededWidth, TextUtils.TruncateAt.END).toString();
		c.drawText(shownSender, containerX + padding, senderNameY + titleHeight / 2, mSubtitlePaint);

		// Only the first row draws a top line while every row draws its bottom one, so
		// neighbouring rows share a single separator.
		if (getPosition() == 0) c.drawLine(0, 0, mWidth, 0, mSeparatorPaint);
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

	@Override
	protected boolean onSinglePress() {
		// Throws ClassCastException unless the list renderer is a DrawerListRenderer.
		DrawerListRenderer renderer = (DrawerListRenderer) mListRenderer;
		renderer.showInvitation(id);
		return true;
	}

}
