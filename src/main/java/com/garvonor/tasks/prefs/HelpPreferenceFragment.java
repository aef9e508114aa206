/*
 * Help screen with two entries. "FAQ" shows a web page inside a dialog, and "Tutorial" starts
 * TutorialActivity. Callers can open the FAQ straight away by passing a "faq" argument set to
 * true. Stored preference values are loaded in onCreate and written back in onPause, as on the
 * other preference screens.
 */
package com.garvonor.tasks.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;

import com.garvonor.tasks.R;
import com.garvonor.tasks.tutorial.TutorialActivity;

public class HelpPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private Preference mFaq;
    private Preference mTutorial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_help);
        new Preferences(getActivity()).setupPreferenceFragment(this);

        mFaq = findPreference("faq");
        mFaq.setOnPreferenceClickListener(this);

        mTutorial = findPreference("tutorial");
        mTutorial.setOnPreferenceClickListener(this);

        // getArguments is null when the fragment was created without arguments, so that case is
        // checked before reading the flag.
        Bundle extras = getArguments();
        if (extras != null && extras.getBoolean("faq")) {
            openFaq();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        new Preferences(getActivity()).commitPreferenceFragment(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == mFaq) {
            openFaq();
        } else if (preference == mTutorial) {
            Intent intent = new Intent(getActivity(), TutorialActivity.class);
            // The "finishAfter" extra is handed to TutorialActivity when it is started from this
            // screen.
            intent.putExtra("finishAfter", true);
            startActivity(intent);
        }
        return true;
    }

    /**
     * Builds a WebView, wraps it in an AlertDialog titled "FAQ" and shows the dialog, then starts
     * loading the page into the view. Each call creates a new dialog.
     */
    private void openFaq() {
        Context context = getActivity();
        WebView webView = new WebView(context);
        AlertDialog.Builder aDb = new AlertDialog.Builder(context);
        aDb.setView(webView);
        aDb.setTitle("FAQ");
        aDb.show();
        webView.loadUrl("https://app-help.example/android_faq.php");
    }

}
