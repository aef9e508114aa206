/*
 * Builds task rows with getTasksBGSimple from two fixed colors and reuses the first as both
 * highlight and action bar tint.
 */
package com.garvonor.tasks.themes;

import android.graphics.drawable.Drawable;

public class ThemeFirey extends Theme {
	@Override
	public Drawable getTaskBG(int p, int maxP, int h) { return getTasksBGSimple(p, maxP, 0xffC11717, 0xff8E0808); }
	
	@Override
	public int getHighlightColor() {
		return 0xffC11717;
	}

	@Override
	public int getActionBarTint() { return 0xffC11717; }
}
