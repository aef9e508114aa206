/*
 * White theme: task rows are a white layer with a grey strip inset to the bottom 1dp, and account
 * rows get the shared white drawable itself. Because each row drawable depends on height, the base
 * cache stores it under min(position, 10) while cacheHeights records the height it was built for;
 * a call with a different height rebuilds and replaces it. Light-theme overrides give black text,
 * a border and the light icons.
 */
package com.garvonor.tasks.themes;

import android.accounts.Account;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.SparseIntArray;

import com.garvonor.tasks.R;
import com.garvonor.tasks.Utils;

public class ThemeWhite extends Theme {
	private static final Drawable WHITE_BG = new ColorDrawable(0xffffffff);
	private static final Drawable BORDER_BG = new ColorDrawable(0xffEEEEEE);
	private SparseIntArray cacheHeights = new SparseIntArray();
	
	@Override
	public Drawable getTaskBG(int position, int maxPosition, int height) {
		int cacheId = Math.min(position, 10);
		Drawable bg = getCache(cacheId);
		
		if(bg != null) {
			// SparseIntArray gives 0 for keys never put, but a non-null bg means its height was
			// stored alongside it.
			int cacheHeight = cacheHeights.get(cacheId);
			if(cacheHeight == height) {
				return bg;
			}
		}
		
		// Each layer gets its own copies of WHITE_BG and BORDER_BG, so a row's bounds don't move
		// another row's border.
		LayerDrawable ld = new LayerDrawable(new Drawable[] {
				WHITE_BG.getConstantState().newDrawable(), 
				BORDER_BG.getConstantState().newDrawable()
		});
		// Insets the grey layer's top by height minus Utils.dp(1), so with height 100 and a dp(1)
		// of 3 it covers only the last 3 pixels.
		ld.setLayerInset(1, 0, height-Utils.dp(1), 0, 0);
		bg = ld;
		
		putCache(cacheId, bg);
		cacheHeights.put(cacheId, height);
		
		return bg;
	}
	
	@Override
	public Drawable getAccountBG(Account a, int p) { return WHITE_BG; }
	
	@Override
	public int getHighlightColor() { return 0xffeeeeee; }
	
	@Override
	public int getActionBarTint() { return 0xff333333; }
	
	@Override
	public int getTextColor() { return 0xff000000; }
	
	@Override
	public int getActivityBackgroundColor() { return 0xffffffff; }
	
	@Override
	public int getHandleDrawable() { return R.drawable.handle_light; }
	
	@Override
	public boolean hasBorder() { return true; }
	
	@Override
	public int getBorderColor() { return 0xffeeeeee;  }
	
	@Override
	public boolean isLight() { return true; }
}
