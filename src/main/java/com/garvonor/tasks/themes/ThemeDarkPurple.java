/*
 * Task rows get getTasksBGSimple gradients between two fixed colors; one other fixed color serves
 * as both highlight and action bar tint.
 */
package com.garvonor.tasks.themes;

import android.graphics.drawable.Drawable;

public class ThemeDarkPurple extends Theme {
	@Override
	public Drawable getTaskBG(int p, int maxP, int height) {
		return getTasksBGSimple(p, maxP, 0xff7D19FF, 0xff3F0073);
	}
	
	@Override
	public int getHighlightColor() {
		return 0xff7E323A;
	}
	
	@Override
	public int getActionBarTint() { return 0xff7E323A; }
}
