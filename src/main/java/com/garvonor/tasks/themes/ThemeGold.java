/*
 * Uses getTasksBGSimple with two fixed colors for task rows, and the first of them for highlight
 * and action bar tint.
 */
package com.garvonor.tasks.themes;

import android.graphics.drawable.Drawable;

public class ThemeGold extends Theme {
	@Override
	public Drawable getTaskBG(int p, int maxP, int h) { return getTasksBGSimple(p, maxP, 0xffFFAE00, 0xffB77F08); }
	
	@Override
	public int getHighlightColor() { return 0xffFFAE00; }

	@Override
	public int getActionBarTint() { return 0xffFFAE00; }
}
