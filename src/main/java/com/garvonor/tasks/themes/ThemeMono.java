/*
 * Task rows use getTasksBGSimple between two fixed greys, and the lighter first one also serves as
 * highlight and action bar tint.
 */
package com.garvonor.tasks.themes;

import android.graphics.drawable.Drawable;

public class ThemeMono extends Theme {
	@Override
	public Drawable getTaskBG(int p, int maxP, int h) { return getTasksBGSimple(p, maxP, 0xff777777, 0xff222222); }
	
	@Override
	public int getHighlightColor() { return 0xff777777; }

	@Override
	public int getActionBarTint() { return 0xff777777; }
}
