/*
 * Gives each task row a top-to-bottom gradient from an entry of the COLORS table, picked by row
 * position, to that same color lerped with black at 0.1. Positions past the table's last index
 * reuse its last color, and each drawable is cached under its clamped position, so the 34-entry
 * table yields at most 34 drawables per instance. Highlight and action bar tint share one fixed
 * color.
 */
package com.garvonor.tasks.themes;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.garvonor.tasks.Utils;

public class ThemeHeat extends Theme {
	private int[] COLOR_STOPS = new int[] {
			Utils.colorLerp(0xffEC3535, 0xff000000, 0.2f),
			Utils.colorLerp(0xffE8D63A, 0xff000000, 0.2f),
			0xff333333,
			Utils.colorLerp(0xff067BD8, 0xff000000, 0.2f)			
	};
	
	/**
	 * 34 ARGB colors indexed by row position; getTaskBG derives its clamp from this length, so
	 * adding or removing entries moves the clamp with it.
	 */
	private int[] COLORS = {
			0xffCD3C27,
			0xffD04E27,
			0xffD25E27,
			0xffD56D27,
			0xffD87B26,
			0xffDB8826,
			0xffDE9525,
			0xffE1A323,
			0xffE5B220,
			0xffE9C01C,
			0xffEDCF16,
			0xffF2DE0B,
			0xffE5DA1A,
			0xffD8D724,
			0xffCBD32B,
			0xffBECF31,
			0xffB0CB36,
			0xffA2C73A,
			0xff94C43E,
			0xff85C041,
			0xff75BD43,
			0xff63BA46,
			0xff4FB848,
			0xff4DAD54,
			0xff4AA461,
			0xff469B6E,
			0xff439279,
			0xff418981,
			0xff408088,
			0xff3E788F,
			0xff3D6F96,
			0xff3B669B,
			0xff3B5D9F,
			0xff3A54A5
	};

	/**
	 * Four-stop piecewise lerp: amount 0..a moves x to y, a..b moves y to z, b..c moves z to w. It
	 * needs 0 < a < b < c. With stops 0,100,200,300, a=1, b=2, c=3 and amount 1.5, it gives 150.
	 */
	private int inter4(int x, int y, int z, int w, double amount, double a, double b, double c) {
		double s1 = Math.min(1, amount/a);
		double s2 = Math.min(1, Math.max(0, amount-a)/(b-a));
		double s3 = Math.min(1, Math.max(0, amount-b)/(c-b));
		return (int)(x+(y-x)*s1+(z-y)*s2+(w-z)*s3);
	}
	
	private int colorInter4(int x, int y, int z, int w, double amount, double a, double b, double c) {
		int xa = (0xff000000 & x) >> 24;
		int xr = (0x00ff0000 & x) >> 16;
		int xg = (0x0000ff00 & x) >> 8;
		int xb = (0x000000ff & x) >> 0;
		int ya = (0xff000000 & y) >> 24;
		int yr = (0x00ff0000 & y) >> 16;
		int yg = (0x0000ff00 & y) >> 8;
		int yb = (0x000000ff & y) >> 0;
		int za = (0xff000000 & z) >> 24;
		int zr = (0x00ff0000 & z) >> 16;
		int zg = (0x0000ff00 & z) >> 8;
		int zb = (0x000000ff & z) >> 0;
		int wa = (0xff000000 & w) >> 24;
		int wr = (0x00ff0000 & w) >> 16;
		int wg = (0x0000ff00 & w) >> 8;
		int wb = (0x000000ff & w) >> 0;
		
		int ia = inter4(xa,ya,za,wa,amount,a,b,c);
		int ir = inter4(xr,yr,zr,wr,amount,a,b,c);
		int ig = inter4(xg,yg,zg,wg,amount,a,b,c);
		int ib = inter4(xb,yb,zb,wb,amount,a,b,c);

		return (ia << 24) + (ir << 16) + (ig << 8) + ib;
	}
	
	@Override
	public Drawable getTaskBG(int position, int maxPosition, int height) {
		// Clamp to the last index: position 0 uses COLORS[0], while position 40 uses COLORS[33]
		// like position 33 does, so the two share one cache key.
		int cacheId = Math.min(position, COLORS.length-1);
		Drawable bg = getCache(cacheId);
		
		if(bg == null) {
			int q = Math.min(position, COLORS.length-1);
			int c1 = COLORS[q];
			// The bottom stop is the same table color lerped with black at 0.1, giving each row a
			// slight vertical shade.
			int c2 = Utils.colorLerp(COLORS[q], 0xff000000, 0.1f);
			
			int[] colors = new int[] {
					c1,
					c2
			};
			
			bg = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, 
					colors);
			
			putCache(cacheId, bg);
		}
		return bg;
	}
	
	@Override
	public int getHighlightColor() {
		return 0xffC11717;
	}

	@Override
	public int getActionBarTint() { return 0xffC11717; }
}
