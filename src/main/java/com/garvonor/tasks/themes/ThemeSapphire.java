/*
 * Task rows come from getTasksBGSimple with two fixed colors; the first doubles as highlight and
 * action bar tint color.
 */
package com.garvonor.tasks.themes;

import android.graphics.drawable.Drawable;

public class ThemeSapphire extends Theme {
	@Override
	public Drawable getTaskBG(int p, int maxP, int h) { return getTasksBGSimple(p, maxP, 0xff2F98D5, 0xff125A9D); }
	
	@Override
	public int getHighlightColor() {
		return 0xff2F98D5;
	}

	@Override
	public int getActionBarTint() { return 0xff2F98D5; }
}
