/*
 * Draws one drawer list row with its title, task count, an optional shared icon and a drag handle,
 * and lets the row slide right to reveal share, rename and delete buttons. The buttons live in an
 * inflated layout that a RenderViewWrapper paints left of the sliding content and that gets first
 * go at each touch. notifyUpdate caches the ellipsized title that onDrawItem draws, so it has to
 * run after the fields and width are set and before drawing. Taps, button clicks and the slide
 * sticking or unsticking go to the list view's listener with this row's id.
 */
package com.garvonor.tasks.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garvonor.tasks.ListData;
import com.garvonor.tasks.R;
import com.garvonor.tasks.UiAccount;
import com.garvonor.tasks.Utils;

public class DrawerListItemRenderer extends FancyItemRenderer implements View.OnClickListener {
	public String id, title;
	public boolean shared;
	public int count;

	private DrawerListView mListView;

	private Paint mSeparatorPaint;
	private Paint mSelectedPaint;
	private Paint mCountPaint;

	private Drawable mSharedDrawable;
	private int mSharedIconSize;

	private String mClippedTitle;
	private int mClippedTitleWidth;

	private LinearLayout mEditLayout;
	private ImageButton mShareButton, mRenameButton, mDeleteButton;
	private RenderViewWrapper mEditLayoutWrapper;

	public DrawerListItemRenderer(FancyListSurface listSurface, FancyListRenderer listRenderer) {
		super(listSurface, listRenderer);
		mListView = (DrawerListView) getListView();

		mSeparatorPaint = new Paint();
		mSeparatorPaint.setStyle(Paint.Style.STROKE);
		mSeparatorPaint.setColor(mListView.drawerSeparatorColor);

		mSelectedPaint = new Paint();
		mSelectedPaint.setStyle(Paint.Style.FILL);
		mSelectedPaint.setColor(0x11000000);

		mTextPaint.setTextSize(Utils.dp(17));
		mTextPaint.setColor(mListView.drawerItemTextColor);

		mCountPaint = new Paint(mTextPaint);
		mCountPaint.setTextAlign(Paint.Align.RIGHT);
		mCountPaint.setTextSize(Utils.dp(15));
		mCountPaint.setColor(mListView.drawerTaskCountTextColor);

		mRowHeight.poke();
		mRowHeight.setTo(Utils.dp(50), 0);

		setHandleDrawable(mListView.drawerHandleDrawable);
		// mutate() gives this row its own drawable state, so the alpha change does not reach other
		// users of the shared drawable.
		mSharedDrawable = mListView.drawerListSharedDrawable.mutate();
		mSharedDrawable.setAlpha(0x40);
		mSharedIconSize = Utils.dp(24);

		LayoutInflater inflater = (LayoutInflater) mListView.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mEditLayout = (LinearLayout) inflater.inflate(R.layout.drawer_item_actions, null);
		mShareButton = (ImageButton) mEditLayout.findViewById(R.id.btnShare);
		mRenameButton = (ImageButton) mEditLayout.findViewById(R.id.btnRename);
		mDeleteButton = (ImageButton) mEditLayout.findViewById(R.id.btnDelete);

		mShareButton.setOnClickListener(this);
		mRenameButton.setOnClickListener(this);
		mDeleteButton.setOnClickListener(this);

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				getRowHeightTarget());
		mEditLayout.setLayoutParams(layoutParams);
		// Plain ints carry MeasureSpec mode UNSPECIFIED, so the layout takes its natural size,
		// which later sets the sticky slide width.
		mEditLayout.measure(1000, 1000);
		mEditLayout.layout(0, 0, mEditLayout.getMeasuredWidth(), mEditLayout.getMeasuredHeight());

		mEditLayoutWrapper = new RenderViewWrapper(mListView, mEditLayout);

		mListView.getActionsContainerView().addView(mEditLayout);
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

		final String selectedId = mListView.getSelectedId();

		c.save();
		c.clipRect(0, 0, mWidth, height);

		// Rows whose id matches the view's selected id get a filled highlight under the content.
		if (id.equals(selectedId)) {
			c.drawRect(cLeft, 0, cRight, cBottom, mSelectedPaint);
		}

		drawTouchBackground(c, cLeft, 0, cRight, cBottom);

		float editLayoutDelta = mSlideDelta.getValue();
		// Slide progress as a fraction of the action layout's width, e.g. 60 / 240 = 0.25; each
		// button gets its own window of it, delete first, rename next and share last, and rises
		// from the row's bottom to its top.
		float editAlpha = editLayoutDelta / (float) mEditLayout.getMeasuredWidth();
		adjustViewFlyin(mDeleteButton, Utils.bounded(0.2f, editAlpha, 0.4f));
		adjustViewFlyin(mRenameButton, Utils.bounded(0.6f, editAlpha, 0.8f));
		adjustViewFlyin(mShareButton, Utils.bounded(0.8f, editAlpha, 1.0f));

		mEditLayoutWrapper.position.x.set(cLeft - mEditLayout.getWidth());
		mEditLayoutWrapper.draw(c);

		final int titleHeight = -(int) (mTextPaint.descent() + mTextPaint.ascent());
		final int countHeight = -(int) (mCountPaint.descent() + mCountPaint.ascent());
		final int titleY = halfHeight;

		c.drawText(mClippedTitle, containerX + padding, titleY + titleHeight / 2, mTextPaint);
		// The count is right-aligned at this x: 300 - (40 + 15) - 15 = 230 for a 300-wide
		// draggable row with handle 40 at rest.
		c.drawText(String.valueOf(count), containerX + mWidth - (canDrag() ? mHandleSize + padding : 0) - padding, titleY
				+ countHeight / 2, mCountPaint);

		if (shared) {
			// The icon follows the cached clipped title, 5 past its end, and is centred on the
			// title line.
			int x = containerX + padding + mClippedTitleWidth + Utils.dp(5);
			int y = titleY - mSharedIconSize / 2;
			mSharedDrawable.setBounds(x, y, x + mSharedIconSize, y + mSharedIconSize);
			mSharedDrawable.draw(c);
		}

		drawDragHandle(c, mWidth + containerX - mHandleSize - padding, height / 2 - mHalfHandleSize, 0xff);

		if (getPosition() == 0) c.drawLine(0, 0, mWidth, 0, mSeparatorPaint);
		c.drawLine(0, height - 1, mWidth, height - 1, mSeparatorPaint);

		c.restore();
	}

	private void adjustViewFlyin(View view, float alpha) {
		view.setTop(Utils.lerp(getRowHeightTarget(), 0, alpha));
	}

	@Override
	public boolean handleTouch(MotionEvent event, boolean horizontal, boolean vertical) {
		final float mRenderYValue = mRenderY.getValue();
		final int renderY = (int) Math.floor(mRenderYValue);

		boolean handled = false;

		// Moves the event into the action layout's space; if the layout does not take it, the
		// shift is undone so the base class sees the original coordinates.
		event.offsetLocation(-getSlideOffset(), 0);
		if (mEditLayoutWrapper.handleTouch(event)) {
			handled = true;
		} else {
			event.offsetLocation(getSlideOffset(), 0);
			handled = super.handleTouch(event, horizontal, vertical);
		}

		return handled;
	}

	@Override
	protected Drawable getTransitionalBackgroundAtPosition(int position) {
		return new ColorDrawable(0x00000000);
	}

	public ListData getListLocked() {
		return UiAccount.data().getListByLocalLocked(id);
	}

	@Override
	public void notifyUpdate() {
		super.notifyUpdate();
		updateTitle();
		mListSurface.pokeRenderer();
	}

	private void updateTitle() {
		// Starts from the width less two paddings and the count text, then removes the handle with
		// its gap when both row and renderer allow drag, and the icon with its gap when shared:
		// 300 - 30 - 20 - 55 - 29 = 166.
		int neededWidth = mWidth - Utils.dp(15) * 2 - (int) Math.ceil(mCountPaint.measureText(String.valueOf(count)));
		if (canDrag() && mListRenderer.canDrag()) neededWidth -= (mHandleSize + Utils.dp(15));
		if (shared) neededWidth -= (mSharedIconSize + Utils.dp(5));
		mClippedTitle = TextUtils.ellipsize(title, mTextPaint, neededWidth, TextUtils.TruncateAt.END).toString();
		mClippedTitleWidth = Utils.getTextWidth(mClippedTitle, mTextPaint);
	}

	@Override
	protected int getSlideFlags() {
		return 12;
	}

	@Override
	protected int getSlideStickyWidth(int direction) {
		// Sticks open exactly as wide as the action layout, so all three buttons show.
		return mEditLayout.getMeasuredWidth();
	}

	@Override
	protected int getSlideStickyTriggerX(int direction, boolean open) {
		return Utils.dp(50);
	}

	/**
	 * onSlideStuck and onSlideUnstuck report the menu opening and closing with this row's id.
	 */
	@Override
	protected void onSlideStuck(int direction) {
		mListView.getListener().onMenuOpened(id);
	}

	@Override
	protected void onSlideUnstuck(int direction) {
		mListView.getListener().onMenuClosed(id);
	}

	@Override
	protected boolean shouldCaptureFocusForSlide() {
		return false;
	}

	@Override
	protected void onEnterLeft() {
		mListView.lockDrawer();
	}

	@Override
	protected void onExitLeft() {
		mListView.unlockDrawer();
	}

	/**
	 * A press on a row that is slid open closes it instead of reporting an item click.
	 */
	@Override
	protected boolean onSinglePress() {
		super.onSinglePress();
		if (isSlideStuck()) unstickSlide();
		else mListView.getListener().onItemClick(id);
		return false;
	}

	@Override
	public void onClick(View v) {
		// Plays the click sound for any view, then matches the button by identity; other views
		// only get the sound.
		mListSurface.playSoundEffect(SoundEffectConstants.CLICK);

		if (v == mShareButton) {
			mListView.getListener().onShare(id);
		} else if (v == mRenameButton) {
			mListView.getListener().onRename(id);
		} else if (v == mDeleteButton) {
			mListView.getListener().onDelete(id);
		}
	}
}
