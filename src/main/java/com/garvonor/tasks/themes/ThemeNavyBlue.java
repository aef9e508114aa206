/*
 * Gives task rows getTasksBGSimple gradients between two fixed colors, with a separate fixed color
 * for both highlight and action bar tint.
 */
package com.garvonor.tasks.themes;

import android.graphics.drawable.Drawable;

public class ThemeNavyBlue extends Theme {
	@Override
	public Drawable getTaskBG(int p, int maxP, int h) { return getTasksBGSimple(p, maxP, 0xff000080, 0xff000B4F); }
	
	@Override
	public int getHighlightColor() {
		return 0xff7E323A;
	}

	@Override
	public int getActionBarTint() { return 0xff7E323A; }
}
