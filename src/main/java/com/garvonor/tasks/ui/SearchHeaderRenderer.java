/*
 * Draws a search result group header: the list title in upper case, centred horizontally near the
 * bottom of its row. Each update resets the text colour from the theme and sets the row height to
 * 40 dp for the first header and 55 dp for the others.
 */
package com.garvonor.tasks.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.garvonor.tasks.App;
import com.garvonor.tasks.ListData;
import com.garvonor.tasks.Utils;

public class SearchHeaderRenderer extends FancyItemRenderer {
	public boolean first;
	public ListData list;

	public SearchHeaderRenderer(FancyListSurface surface, FancyListRenderer parent) {
		super(surface, parent);

		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}
	
	@Override
	protected void onDrawItem(Canvas c) {
		int tdp = Utils.dp(5);
		int h = getRowHeight();
		if (mWidth == 0) throw new RuntimeException ("mWidth is 0! Why didn't this view get it's size set?");
		c.save();
		c.clipRect(0,0,mWidth,h);		
		
		// ascent is negative, so this is the text height. With h 100, theight 20 and tdp 10, ypos
		// is 70 and the baseline is 80.
		int theight = -(int)(mTextPaint.descent() + mTextPaint.ascent());
		int ypos = h - theight - tdp;
		c.drawText(list.title.toUpperCase(), mWidth / 2, theight/2+ypos, mTextPaint);
		c.restore();
	}
	
	@Override
	public void notifyUpdate() {
		super.notifyUpdate();

		mTextPaint.setColor(App.singleton.theme.getTextColor());
		// poke restarts the height animation, then a zero-duration setTo makes the next read jump
		// to the new height.
		mRowHeight.poke();
		if (first) {
			mRowHeight.setTo(Utils.dp(40),0);
		}
		else {
			mRowHeight.setTo(Utils.dp(55),0);
		}
	}

	@Override
	protected Drawable getTransitionalBackgroundAtPosition(int position) {
		return new ColorDrawable(0);
	}
}
