/*
 * Task rows use getTasksBGSimple gradients between two fixed colors; a separate fixed color serves
 * as both highlight and action bar tint.
 */
package com.garvonor.tasks.themes;

import android.graphics.drawable.Drawable;

public class ThemePrettyPink extends Theme {
	@Override
	public Drawable getTaskBG(int p, int maxP, int h) {
		return getTasksBGSimple(p, maxP, 0xffFF87CB, 0xff9C4E7A);
	}
	
	@Override
	public int getHighlightColor() {
		return 0xff7E323A;
	}
	
	@Override
	public int getActionBarTint() { return 0xff7E323A; }
}
