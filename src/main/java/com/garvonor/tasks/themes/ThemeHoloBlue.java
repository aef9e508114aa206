/*
 * Holo blue theme whose two colors are loaded once into static fields by the first constructor
 * call: the platform holo blue pair when that resource resolves, otherwise fixed fallbacks, with
 * the dark one then lerped from black at 0.55. Task rows use getTasksBGSimple between the pair,
 * and ThemeProvider.Fallback inherits all of this.
 */
package com.garvonor.tasks.themes;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.garvonor.tasks.App;
import com.garvonor.tasks.Utils;

public class ThemeHoloBlue extends Theme {	
	static int holoLight = 0;
	static int holoDark = 0;
	
	@SuppressLint("InlinedApi")
	public ThemeHoloBlue() {
		// A zero holoLight means not loaded yet, so the lookup and the 0.55 darkening of holoDark
		// run once, not on every construction.
		if(holoLight == 0) {
			try {
				if(App.singleton.getResources().getIdentifier("android:color/holo_blue_light", null, null) != 0) {
					holoLight = App.singleton.getResources().getColor(android.R.color.holo_blue_light); 
					holoDark = App.singleton.getResources().getColor(android.R.color.holo_blue_dark);
				}
			} catch (Resources.NotFoundException e) {
			}
			
			// Reached when the identifier lookup gave 0, getColor threw NotFoundException, or it
			// returned 0.
			if(holoLight == 0) {
				holoLight = 0xff33b5e5;
				holoDark = 0xff0099cc;
			}
			
			holoDark = Utils.colorLerp(0xff000000, holoDark, 0.55f);
		}
	}	
	
	@Override
	public Drawable getTaskBG(int p, int maxP, int h) { return getTasksBGSimple(p, maxP, holoLight, holoDark); }
	
	@Override
	public int getHighlightColor() {
		return holoLight;
	}
	
	@Override
	public int getActionBarTint() { return Utils.colorLerp(0xff000000, holoLight, 0.8f); }
}
