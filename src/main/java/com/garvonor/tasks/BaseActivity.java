package com.garvonor.tasks;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: the app's theme is set before the screen builds its views.
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        restoreTheme();
        super.onCreate(savedInstanceState);
    }

    protected void restoreTheme() {
        App.singleton.restoreTheme(this);
    }
}
