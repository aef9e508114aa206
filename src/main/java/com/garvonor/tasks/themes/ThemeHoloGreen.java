/*
 * Holo green theme: the first constructor call fills the static colors from the platform holo
 * green pair when that resource resolves, or else from fixed fallbacks; later instances see
 * holoLight nonzero and skip it. Unlike the blue and red holo themes, holoDark is used exactly as
 * loaded. Task rows use getTasksBGSimple between the pair.
 */
package com.garvonor.tasks.themes;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.garvonor.tasks.App;
import com.garvonor.tasks.Utils;

public class ThemeHoloGreen extends Theme {
	static int holoLight = 0;
	static int holoDark = 0;
	
	@SuppressLint("InlinedApi")
	public ThemeHoloGreen() {
		if(holoLight == 0) {
			try {
				if(App.singleton.getResources().getIdentifier("android:color/holo_green_light", null, null) != 0) {
					holoLight = App.singleton.getResources().getColor(android.R.color.holo_green_light); 
					holoDark = App.singleton.getResources().getColor(android.R.color.holo_green_dark);
				}
			} catch (Resources.NotFoundException e) {
			}
			
			// Reached when the identifier lookup gave 0, getColor threw NotFoundException, or it
			// returned 0.
			if(holoLight == 0) {
				holoLight = 0xff99cc00;
				holoDark = 0xff669900;
			}
		}
	}
	
	@Override
	public Drawable getTaskBG(int p, int maxP, int h) {
		return getTasksBGSimple(p, maxP, holoLight, holoDark);
	}
	
	@Override
	public int getHighlightColor() {
		return holoLight;
	}
	
	@Override
	public int getActionBarTint() { return Utils.colorLerp(0xff000000, holoLight, 0.8f); }
}
