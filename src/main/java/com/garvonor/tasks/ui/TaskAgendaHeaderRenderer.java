/*
 * Draws an agenda day header: the formatted due date in upper case, or "OVERDUE" when the date is
 * at time 0, centred near the bottom of its row. notifyUpdate needs date to be set first. It
 * recomputes the label and the theme text colour, and jumps the row height to 40 dp for the first
 * header and 55 dp otherwise.
 */
package com.garvonor.tasks.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.garvonor.tasks.App;
import com.garvonor.tasks.Utils;

import java.util.Calendar;

public class TaskAgendaHeaderRenderer extends FancyItemRenderer {
	public boolean first;
	public Calendar date;
	private String mDatePretty;

	public TaskAgendaHeaderRenderer(FancyListSurface surface,FancyListRenderer parent) {
		super(surface, parent);

		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}
	
	@Override
	protected void onDrawItem(Canvas c) {
		int tdp = Utils.dp(5);
		int h = getRowHeight(); 
		// A row that has no width yet is logged and skipped instead of drawn.
		if (mWidth == 0) {
			Log.e(getClass().getSimpleName(), "mWidth is 0, skipping draw.");
			return;
		}
		c.save();
		c.clipRect(0,0,mWidth,h);		
		
		int theight = -(int)(mTextPaint.descent() + mTextPaint.ascent());
		int ypos = h - theight - tdp;
		c.drawText(mDatePretty, mWidth / 2, theight/2+ypos, mTextPaint);
		c.restore();
	}
	
	@Override
	public void notifyUpdate() {
		super.notifyUpdate();

		mTextPaint.setColor(App.singleton.theme.getTextColor());
		// Time 0 is the marker the agenda list puts on its overdue group.
		if (date.getTimeInMillis() > 0) {
			mDatePretty = App.singleton.formatDueDate(date);
		}
		else {
			mDatePretty = "Overdue";
		}

		mDatePretty = mDatePretty.toUpperCase();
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
