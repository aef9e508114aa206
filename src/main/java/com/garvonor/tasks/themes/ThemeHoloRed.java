/*
 * Holo red theme with colors loaded once into static fields by the first constructor call: the
 * platform holo red pair when that resource resolves, otherwise fixed fallbacks, and the dark one
 * is then lerped from black at 0.55. Task rows use getTasksBGSimple between the pair; highlight is
 * the light color.
 */
package com.garvonor.tasks.themes;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.garvonor.tasks.App;
import com.garvonor.tasks.Utils;

public class ThemeHoloRed extends Theme {
	static int holoLight = 0;
	static int holoDark = 0;
	
	@SuppressLint("InlinedApi")
	public ThemeHoloRed() {
		// A zero holoLight marks the colors as not loaded, so the lookup and the single darkening
		// of holoDark happen only on the first construction.
		if(holoLight == 0) {
			try {
				if(App.singleton.getResources().getIdentifier("android:color/holo_red_light", null, null) != 0) {
					holoLight = App.singleton.getResources().getColor(android.R.color.holo_red_light); 
					holoDark = App.singleton.getResources().getColor(android.R.color.holo_red_dark);
				}
			} catch (Resources.NotFoundException e) {
			}
			
			if(holoLight == 0) {
				holoLight = 0xffff4444;
				holoDark = 0xffcc0000;
			}

			holoDark = Utils.colorLerp(0xff000000, holoDark, 0.55f);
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
