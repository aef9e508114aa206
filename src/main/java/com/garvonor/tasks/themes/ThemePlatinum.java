/*
 * Task rows use getTasksBGSimple with two fixed colors, and this theme also gives black text and
 * the light handle; isLight stays false, so the dark icon variants remain.
 */
package com.garvonor.tasks.themes;

import android.graphics.drawable.Drawable;

import com.garvonor.tasks.R;

public class ThemePlatinum extends Theme {
	@Override
	public Drawable getTaskBG(int p, int maxP, int h) { return getTasksBGSimple(p, maxP, 0xffEEEEEE, 0xff999999); }
	
	@Override
	public int getTextColor() { return 0xff000000; }
	
	@Override
	public int getHandleDrawable() { return R.drawable.handle_light; }
	
	@Override
	public int getHighlightColor() {
		return 0xff777777;
	}

	@Override
	public int getActionBarTint() { return 0xff777777; }
}
