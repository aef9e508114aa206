/*
 * Task rows get getTasksBGSimple gradients between two fixed colors, the first of which also
 * serves as highlight and action bar tint.
 */
package com.garvonor.tasks.themes;

import android.graphics.drawable.Drawable;

public class ThemeEggplant extends Theme {
	@Override
	public Drawable getTaskBG(int p, int maxP, int h) { return getTasksBGSimple(p, maxP, 0xff7E323A, 0xff3B1024); }
	
	@Override
	public int getHighlightColor() {
		return 0xff7E323A;
	}

	@Override
	public int getActionBarTint() { return 0xff7E323A; }
}
