package com.garvonor.tasks;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: the app's theme is set before the screen builds its views, and its
 * action bar tint, when it has one, each time the screen comes to the front, so a theme picked
 * meanwhile shows on the screens already open.
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        restoreTheme();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        int tint = App.singleton.theme.getActionBarTint();
        if (tint != 0 && getSupportActionBar() != null) getSupportActionBar().setBackgroundDrawable(new ColorDrawable(tint));
    }

    protected void restoreTheme() {
        App.singleton.restoreTheme(this);
    }
}
