/*
 * Drawer variant of FancyListView that reads drawer colors and drawables from theme attributes and
 * places the list surface in a RelativeLayout beside a hidden actions container. Its renderer is a
 * DrawerListRenderer. Drag locking is forwarded to a DrawerListListener, and the view holds the
 * selected list id.
 */
package com.garvonor.tasks.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garvonor.tasks.R;

public class DrawerListView extends FancyListView {
    private DrawerListListener mSelectListener;
    private FrameLayout mActionsContainerView;
    private String mSelectedId;

    /**
     * Theme colors default to 0 (transparent) when the attribute is absent.
     */
    protected int drawerHeaderTextColor;

    protected int drawerItemTextColor;

    protected int drawerShortcutTextColor;

    protected int drawerTaskCountTextColor;

    protected int drawerSeparatorColor;

    protected Drawable drawerHandleDrawable;

    protected Drawable drawerListSharedDrawable;

    protected Drawable drawerListShareDrawable;
    protected Drawable drawerListDeleteDrawable;

    protected Drawable drawerListRenameDrawable;

    public DrawerListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes come from the view's attrs against the Theme styleable; the TypedArray must
        // be recycled after the reads.
        TypedArray theme = context.obtainStyledAttributes(attrs, R.styleable.Theme);

        drawerHeaderTextColor = theme.getColor(R.styleable.Theme_drawerHeaderTextColor, 0);
        drawerItemTextColor = theme.getColor(R.styleable.Theme_drawerItemTextColor, 0);
        drawerShortcutTextColor = theme.getColor(R.styleable.Theme_drawerShortcutTextColor, 0);
        drawerTaskCountTextColor = theme.getColor(R.styleable.Theme_drawerTaskCountTextColor, 0);
        drawerSeparatorColor = theme.getColor(R.styleable.Theme_drawerSeparatorColor, 0);

        drawerHandleDrawable = theme.getDrawable(R.styleable.Theme_drawerHandleDrawable);
        drawerListSharedDrawable = theme.getDrawable(R.styleable.Theme_drawerListSharedDrawable);
        drawerListShareDrawable = theme.getDrawable(R.styleable.Theme_drawerListShareDrawable);
        drawerListDeleteDrawable = theme.getDrawable(R.styleable.Theme_drawerListDeleteDrawable);
        drawerListRenameDrawable = theme.getDrawable(R.styleable.Theme_drawerListRenameDrawable);

        theme.recycle();

        // Discards whatever the superclass added and re-adds mSurface inside the frame, with the
        // actions container added after it so it draws on top, and hidden (GONE) until shown.
        removeAllViews();

        RelativeLayout frame = new RelativeLayout(context);
        mActionsContainerView = new FrameLayout(context);
        mActionsContainerView.setVisibility(GONE);

        frame.addView(mSurface);
        frame.addView(mActionsContainerView);

        addView(frame);
    }

    /**
     * Skips attribute reading and the frame, so colors stay 0, drawables null and
     * mActionsContainerView null; createRenderer checks for that null.
     */
    public DrawerListView(Context context) {
        super(context);
    }

    protected ViewGroup getActionsContainerView() {
        return mActionsContainerView;
    }

    @Override
    protected FancyListRenderer createRenderer() {
        if (mActionsContainerView != null)
            mActionsContainerView.removeAllViews();
        return new DrawerListRenderer(mSurface);
    }

    public void notifyListUpdate() {
        // The cast holds because createRenderer always returns a DrawerListRenderer.
        DrawerListRenderer renderer = (DrawerListRenderer)getRenderer();
        renderer.notifyListUpdate();
    }

    public void setSelectListener(DrawerListListener listener) {
        mSelectListener = listener;
    }

    public void setSelectedId(String localId) {
        mSelectedId = localId;
    }

    public String getSelectedId() {
        return mSelectedId;
    }

    /**
     * Called from the renderer's drag callbacks; a listener must already be set through
     * setSelectListener.
     */
    protected void lockDrawer() {
        mSelectListener.lockDrawer();
    }

    protected void unlockDrawer() {
        mSelectListener.unlockDrawer();
    }

    protected DrawerListListener getListener() {
        return mSelectListener;
    }

    /**
     * Callbacks take the affected row's id string.
     */
    public static interface DrawerListListener {
        public void onItemClick(String id);

        public void onRename(String id);

        public void onDelete(String id);

        public void onShare(String id);

        public void onMenuOpened(String id);

        public void onMenuClosed(String id);

        public void lockDrawer();
        public void unlockDrawer();
    }
}
