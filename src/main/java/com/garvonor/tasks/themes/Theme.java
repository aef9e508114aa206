/*
 * Base class for themes, supplying backgrounds for task, menu and account rows plus text, tint,
 * border, handle and icon choices. Subclasses must implement getTaskBG, and most do it by calling
 * getTasksBGSimple, which builds a two-color top-to-bottom GradientDrawable per row position and
 * stores it in a per-instance SparseArray cache. By default getAccountBG and getMenuBG both lead
 * to getTaskBG, so they share that cache; resetCache empties it. The remaining getters return
 * dark-theme defaults that subclasses override, and isLight picks between the light and dark icon
 * variants.
 */
package com.garvonor.tasks.themes;

import android.accounts.Account;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;

import com.garvonor.tasks.App;
import com.garvonor.tasks.R;
import com.garvonor.tasks.Utils;
import com.garvonor.tasks.prefs.Preferences;

public abstract class Theme {
	private static final String TAG = "Theme";
	
	/**
	 * The cache key is a clamped row position only; colors and height are not part of it, so a
	 * subclass reusing the cache must keep them fixed per key or track them itself, as ThemeWhite
	 * does with heights.
	 */
	private SparseArray<Drawable> mBGCache = new SparseArray<Drawable>();
	
	protected void putCache(int id, Drawable bg) {
		mBGCache.put(id, bg);
	}
	protected Drawable getCache(int id) {
		return mBGCache.get(id);
	}
	
	/**
	 * Gets the account background.
	 * @param a - Account
	 * @param position - Position to fetch the background for.
	 * @return The account's background.
	 */
	public Drawable getAccountBG(Account a, int position) { return getMenuBG(position); }
	
	public Drawable getMenuBG(int position) {
        Preferences p = new Preferences(App.singleton);
        boolean b = false; // Colorful menus are turned off.

        if (b) {
            Drawable d;
            int pos = position % 4;
            int color = 0;

            switch (pos) {
                case 0:
                    color = 0xffD6272E;
                    break;
                case 1:
                    color = 0xffFDE20F;
                    break;
                case 2:
                    color = 0xff289247;
                    break;
                case 3:
                    color = 0xff5772B7;
                    break;
                default:
                    break;
            }

            d = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{color, Utils.colorLerp(color, 0xff000000, 0.3f)});
            return d;

        } else {
            // Menu row n therefore shows, and caches, the same drawable as task row n.
            return getTaskBG(position, 0, 0);
        }

	}
	
	public int getHighlightColor() {
		return 0xff00ff00;
	}
	
	public void resetCache() {
		mBGCache.clear();
	}
	
	public abstract Drawable getTaskBG(int position, int maxPosition, int taskHeight);
	
	public Drawable getTasksBGSimple(int position, int maxPosition, int color1, int color2) {
		// Positions 10 and above share key 10: both steps hit their floors there (step1 about 0,
		// step2 0.075), so their gradients match and one cached drawable serves them all.
		int cacheId = Math.min(position, 10);
		Drawable bg = getCache(cacheId);
		
		if(bg == null) {
			// Example: position 3 gives step1 0.7 and step2 0.6 + 0.075 = 0.675; position 0 gives
			// 1 and 0.975.
			float step1 = Math.min(1f, Math.max(0, 1f - 0.1f*position));
			float step2 =  Math.min(1f, Math.max(0, 1f - 0.1f*(position+1)));
			step2 = Math.min(1f, 0.075f + step2);
			bg = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM,
					new int[]{Utils.colorLerp(color1, color2, step1), Utils.colorLerp(color1, color2, step2)});
			
			putCache(cacheId, bg);
		}
		return bg;
	}
	
	public int getActionBarTint() {
		return 0;
	}
	
	public int getTextColor() { return 0xffffffff; }
	
	public int getActivityBackgroundColor() { return 0xff000000; }
	
	public int getHandleDrawable() { return R.drawable.handle; }
	
	public boolean hasBorder() { return false; }
	public int getBorderColor() { return 0; }
	
	public int getDueDrawable() { return isLight() ? R.drawable.ic_due_light : R.drawable.ic_due; }
	public int getRepeatDrawable() { return isLight() ? R.drawable.ic_repeat_light : R.drawable.ic_repeat; }
	public int getReminderDrawable() { return isLight() ? R.drawable.ic_reminder_light : R.drawable.ic_reminder; }
	
	public boolean isLight() { return false; }
}
