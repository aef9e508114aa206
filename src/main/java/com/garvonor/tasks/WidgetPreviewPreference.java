/*
 * Renders a static mock of the widget over the device wallpaper for the configuration screen. The
 * setters only record theme, font size, transparency, inline buttons and hide-completed. getView
 * builds a whole new view from those values each time it runs, so changes show whenever the
 * preference is next bound.
 */
package com.garvonor.tasks;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WidgetPreviewPreference extends Preference {
	/**
	 * Higher values make the title bar more see-through, e.g. 0.2 gives it alpha 0.8.
	 */
	private float mTransparency;
	private String mTheme;
	private int mFontSize;
	private boolean mInlineDeleteButton;
	private boolean mInlineCompleteButton;
	private boolean mHideCompleted;

	public WidgetPreviewPreference(Context context) {
		super(context);
	}

	public WidgetPreviewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WidgetPreviewPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTransparency(float transparency) {
		mTransparency = transparency;
	}

	public void setInlineDeleteButton(boolean enabled) {
		mInlineDeleteButton = enabled;
	}

	public void setInlineCompleteButton(boolean enabled) {
		mInlineCompleteButton = enabled;
	}

	public void setTheme(String theme) {
		mTheme = theme;
	}

	public void setFontSize(int size) {
		mFontSize = size;
	}

	public void setHideCompleted(boolean hideCompleted) {
		mHideCompleted = hideCompleted;
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		Context context = getContext();

		FrameLayout topLayout = new FrameLayout(context);
		int padding = Utils.dp(10);

		BitmapDrawable wallpaper = (BitmapDrawable) WallpaperManager.getInstance(context)
				.getDrawable();
		// A zero minimum size keeps the full wallpaper bitmap from inflating the preview's minimum
		// size. CLAMP tiling draws the bitmap unscaled from the top-left corner, so only a crop
		// shows behind the widget.
		BitmapDrawable cropWallpaper = new BitmapDrawable(wallpaper.getBitmap()) {
			@Override
			public int getMinimumWidth() {
				return 0;
			}

			@Override
			public int getMinimumHeight() {
				return 0;
			}
		};

		cropWallpaper.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		topLayout.setBackgroundDrawable(cropWallpaper);

		LinearLayout widgetContainer = new LinearLayout(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View widgetView = inflater.inflate(R.layout.widget_with_title_bar, null);
		widgetContainer.addView(widgetView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		widgetContainer.setPadding(padding, padding, padding, padding);

		widgetView.findViewById(R.id.widget_title_bar).setAlpha(1.0f - mTransparency);

		TextView titleTxt = (TextView) widgetView.findViewById(R.id.widget_title);
		titleTxt.setText("Example List");

		// Three example rows are inserted right after the list view in its parent, at offsets 1 to
		// 3, so they appear in the order Eggs, Toast, Bacon.
		View listView = widgetView.findViewById(R.id.widget_list);
		ViewGroup listViewParent = (ViewGroup) listView.getParent();
		int listViewIndex = listViewParent.indexOfChild(listView);

		listViewParent.addView(WidgetAdapter.getExampleView(context, 0, 3, "Eggs", null, false,
				false, mTransparency, mInlineDeleteButton, mInlineCompleteButton, mTheme, mFontSize),
				listViewIndex + 1);
		listViewParent.addView(WidgetAdapter.getExampleView(context, 1, 3, "Toast", null, false,
				false, mTransparency, mInlineDeleteButton, mInlineCompleteButton, mTheme, mFontSize),
				listViewIndex + 2);

		View completedView = WidgetAdapter.getExampleView(context, 2, 3, "Bacon", null, true,
				false, mTransparency, mInlineDeleteButton, mInlineCompleteButton, mTheme, mFontSize);
		listViewParent.addView(completedView, listViewIndex + 3);
		// INVISIBLE rather than GONE keeps the hidden Bacon row's space, so the preview height
		// does not change with the hide-completed setting.
		if (mHideCompleted) {
			completedView.setVisibility(View.INVISIBLE);
		}

		topLayout.addView(widgetContainer);

		return topLayout;
	}
}
