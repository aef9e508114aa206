package com.garvonor.tasks;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: the app's theme is set before the screen builds its views, and its
 * action bar tint, when it has one, once they are built.
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        restoreTheme();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int tint = App.singleton.theme.getActionBarTint();
        if (tint != 0 && getSupportActionBar() != null) getSupportActionBar().setBackgroundDrawable(new ColorDrawable(tint));
    }

    protected void restoreTheme() {
        App.singleton.restoreTheme(this);
    }
}
