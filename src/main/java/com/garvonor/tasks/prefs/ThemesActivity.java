/*
 * Grid of the themes listed by ThemeProvider, each cell showing a ThemeExampleView preview, the
 * theme's name and a check mark on the selected theme. In selection mode, started with
 * EXTRA_SELECTION_MODE, a tap returns the chosen theme as the result under EXTRA_CURRENT_THEME and
 * finishes without changing the app's theme. Otherwise a tap applies the theme through
 * App.singleton.changeTheme and the check mark follows App.singleton.themeName. The adapter
 * fetches the theme lists again on each notifyDataSetChanged.
 */
package com.garvonor.tasks.prefs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvonor.tasks.App;
import com.garvonor.tasks.BaseActivity;
import com.garvonor.tasks.R;
import com.garvonor.tasks.themes.ThemeProvider;

import java.util.List;

public class ThemesActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    public static final String EXTRA_CURRENT_THEME = "currentTheme";
    public static final String EXTRA_SELECTION_MODE = "selectionMode";

    private GridView mThemesGrid;
    private ThemesAdapter mAdapter;
    private String mCurrentTheme;
    private boolean mSelectionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mThemesGrid = (GridView) findViewById(R.id.themesGrid);
        mThemesGrid.setOnItemClickListener(this);
        mAdapter = new ThemesAdapter();
        mThemesGrid.setAdapter(mAdapter);

        // mCurrentTheme is set only in selection mode; if the extra is absent it stays null and no
        // cell is checked.
        if (getIntent().getBooleanExtra(EXTRA_SELECTION_MODE, false)) {
            mSelectionMode = true;
            mCurrentTheme = getIntent().getStringExtra(EXTRA_CURRENT_THEME);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        // pos indexes the adapter's theme class list, so the value is a theme class string.
        String theme = (String)mAdapter.getItem(pos);
        if (mSelectionMode) {
            mCurrentTheme = theme;
            mAdapter.notifyDataSetChanged();
            // The chosen theme goes back under the same extra key the caller used to pass the
            // current theme in.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_CURRENT_THEME, mCurrentTheme));
            finish();
        } else {
            App.singleton.changeTheme(theme);
            // This refetches the lists and redraws the check marks against the newly applied
            // theme.
            mAdapter.notifyDataSetChanged();
        }
    }

    private class ThemesAdapter extends BaseAdapter {
        /**
         * Parallel lists: the name at index i labels the class at index i, so both must come back
         * from ThemeProvider in the same order and length.
         */
        private List<String> mThemeClasses;
        private List<String> mThemeNames;


        public ThemesAdapter() {
            // Loads both lists; without this call getCount would dereference a null list on the
            // first layout.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mThemeClasses.size();
        }

        @Override
        public Object getItem(int pos) {
            return mThemeClasses.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Every item reports id 0.
            return 0;
        }

        /**
         * The "Random" entry uses its own layout. Two view types keep recycled views from crossing
         * layouts, which getView relies on when it reuses v without checking which layout it
         * holds.
         */
        @Override public int getItemViewType(int pos) {
            return getItem(pos).equals("Random") ? 1 : 0;
        }
        @Override public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            String theme = (String)getItem(pos);
            boolean random = theme.equals("Random");
            // A layout is inflated only when no recycled view is offered.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(random ? R.layout.grid_item_theme_random : R.layout.grid_item_theme, null);
            }

            // The random layout gets no preview or name.
            if (!random) {
                LinearLayout exampleContainerView = (LinearLayout) v.findViewById(R.id.themeExample);
                // A fresh cell receives a ThemeExampleView as its first child, while a recycled
                // cell already holds one, which is re-themed in place.
                if (exampleContainerView.getChildCount() == 0) {
                    exampleContainerView.addView(new ThemeExampleView(ThemesActivity.this, theme));
                } else {
                    ThemeExampleView example = (ThemeExampleView) exampleContainerView.getChildAt(0);
                    example.updateView(theme);
                }

                TextView nameView = (TextView) v.findViewById(R.id.themeName);
                nameView.setText(mThemeNames.get(pos));
            }

            boolean selected = false;

            // Selection mode compares against the theme passed in; otherwise against the theme the
            // app currently uses.
            if (mSelectionMode && theme.equals(mCurrentTheme)) {
                selected = true;
            } else if (!mSelectionMode && theme.equals(App.singleton.themeName)) {
                selected = true;
            }

            ImageView selectedView = (ImageView) v.findViewById(R.id.selectedImage);
            if (selected) {
                selectedView.setVisibility(View.VISIBLE);
            } else {
                selectedView.setVisibility(View.GONE);
            }

            return v;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            // The lists are fetched again on every notify, so getCount and getItem follow whatever
            // ThemeProvider currently returns.
            mThemeClasses = ThemeProvider.getThemeClasses();
            mThemeNames = ThemeProvider.getThemeNames();
        }
    }
}
