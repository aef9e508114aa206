/*
 * Task rows come from getTasksBGSimple with two fixed colors; the first one doubles as highlight
 * and action bar tint color.
 */
package com.garvonor.tasks.themes;

import android.graphics.drawable.Drawable;

public class ThemeGrassy extends Theme {
	@Override
	public Drawable getTaskBG(int p, int maxP, int h) { return getTasksBGSimple(p, maxP, 0xff29BC1D, 0xff337E2D); }
	
	@Override
	public int getHighlightColor() {
		return 0xff29BC1D;
	}

	@Override
	public int getActionBarTint() { return 0xff29BC1D; }
}
