/*
 * Builds task rows with getTasksBGSimple from two fixed colors, the first also returned as
 * highlight and action bar tint.
 */
package com.garvonor.tasks.themes;

import android.graphics.drawable.Drawable;

public class ThemePurple extends Theme {
	@Override
	public Drawable getTaskBG(int p, int maxP, int h) { return getTasksBGSimple(p, maxP, 0xffD5199E, 0xff830F61); }
	
	@Override
	public int getHighlightColor() {
		return 0xffD5199E;
	}

	@Override
	public int getActionBarTint() { return 0xffD5199E; }
}
