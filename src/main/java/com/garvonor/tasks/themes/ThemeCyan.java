/*
 * Gives task rows getTasksBGSimple gradients between two fixed colors, and returns a separate
 * fixed color as both highlight and action bar tint.
 */
package com.garvonor.tasks.themes;

import android.graphics.drawable.Drawable;

public class ThemeCyan extends Theme {
	@Override
	public Drawable getTaskBG(int p, int maxP, int height) {
		return getTasksBGSimple(p, maxP, 0xff49CCBF, 0xff044741);
	}
	
	@Override
	public int getHighlightColor() {
		return 0xff7E323A;
	}
	
	@Override
	public int getActionBarTint() { return 0xff7E323A; }
}
