/*
 * Vertical preview of three sample rows, "Eggs", "Toast" and "Bacon", drawn by WidgetAdapter in a
 * given theme. updateView re-themes the existing rows in place instead of building new ones, which
 * lets a recycled grid cell reuse the same view for another theme.
 */
package com.garvonor.tasks.prefs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.garvonor.tasks.WidgetAdapter;

public class ThemeExampleView extends LinearLayout {

    private Context mContext;
    private View mView1;
    private View mView2;
    private View mView3;
    private String mTheme;

    public ThemeExampleView(Context context, String theme) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        mContext = context;
        mTheme = theme;
        createView();
    }

    private void createView() {
        // The argument lists here must stay identical to those in updateView, apart from the view
        // being updated, or re-theming would not reproduce what was created.
        addView(mView1 = WidgetAdapter.getExampleView(mContext, 0, 3, "Eggs", null, false, false, 0, false, false, mTheme, -1));
        addView(mView2 = WidgetAdapter.getExampleView(mContext, 1, 3, "Toast", null, false, false, 0, false, false, mTheme, -1));
        addView(mView3 = WidgetAdapter.getExampleView(mContext, 2, 3, "Bacon", null, false, false, 0, false, false, mTheme, -1));
    }

    public void updateView(String theme) {
        // mTheme is replaced before the calls below, which read it.
        mTheme = theme;
        WidgetAdapter.updateExampleView(mView1, mContext, 0, 3, "Eggs", null, false, false, 0, false, false, mTheme, -1);
        WidgetAdapter.updateExampleView(mView2, mContext, 1, 3, "Toast", null, false, false, 0, false, false, mTheme, -1);
        WidgetAdapter.updateExampleView(mView3, mContext, 2, 3, "Bacon", null, false, false, 0, false, false, mTheme, -1);
    }
}
