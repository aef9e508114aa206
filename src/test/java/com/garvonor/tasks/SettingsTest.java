/*
 * Drives the settings, theme and help screens through their activities under Robolectric. open
 * builds PreferencesActivity with the extras that show one fragment and returns that fragment,
 * keeping the activity in controller; click calls a preference's own click listener; started takes
 * the next activity launched from that same activity, so each open changes what started reads. The
 * tests check the headers, the general and sync settings, developer options, the theme grid in
 * both of its modes, the help and share links, and the fallback for an unknown theme name.
 */
package com.garvonor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.GridView;
import android.widget.TextView;

import com.garvonor.tasks.prefs.DeveloperOptionsPreferenceFragment;
import com.garvonor.tasks.prefs.GeneralPreferenceFragment;
import com.garvonor.tasks.prefs.HelpPreferenceFragment;
import com.garvonor.tasks.prefs.HelpUsOutPreferenceFragment;
import com.garvonor.tasks.prefs.Preferences;
import com.garvonor.tasks.prefs.PreferencesActivity;
import com.garvonor.tasks.prefs.SyncPreferencesFragment;
import com.garvonor.tasks.prefs.ThemesActivity;
import com.garvonor.tasks.themes.ThemeMono;
import com.garvonor.tasks.themes.ThemeProvider;
import com.garvonor.tasks.themes.ThemeWhite;
import com.garvonor.tasks.tutorial.TutorialActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J44 to J46: settings, themes and help, and the preference and theme rules under them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Provides the device, and the synced account for the tests that need one.
     */
    @Rule
    public HostRule host = new HostRule();

    private ActivityController<PreferencesActivity> controller;

    /** Opens the settings on one fragment, as the drawer, the store and the notification do. */
    private PreferenceFragment open(Class<? extends Fragment> fragment, Bundle args) {
        // The fragment is named by its class name; args may be null when it takes none.
        controller = Robolectric.buildActivity(PreferencesActivity.class, new Intent()
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args)).setup();
        // Searches the shown fragments for one of the asked class, and fails the test if none is
        // shown.
        for (Fragment shown : controller.get().getFragmentManager().getFragments()) {
            if (fragment.isInstance(shown)) return (PreferenceFragment) shown;
        }
        throw new AssertionError(fragment + " not shown");
    }

    private static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // Calls the listener set on the preference, which must have one, rather than simulating a
        // tap.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private Intent started() {
        // Each call takes the next started activity from the queue, so two calls read two launches
        // in order.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void j44TheHeadersAndTheGeneralSettingsTakeEffect() {
        // With no fragment extra, the activity shows its list of headers.
        controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < controller.get().getListAdapter().getCount(); i++) {
            headers.add(((PreferenceActivity.Header) controller.get().getListAdapter().getItem(i)).getTitle(controller.get().getResources()).toString());
        }
        assertEquals("[General, Sync, Help, Help us out, Developer options]", headers.toString());

        // The account is set up before the general settings are opened.
        host.syncedAccount();
        PreferenceFragment general = open(GeneralPreferenceFragment.class, null);
        ((ListPreference) general.findPreference("fontSize")).setValue("20");
        ((CheckBoxPreference) general.findPreference("persistentNotification")).setChecked(false);
        ((CheckBoxPreference) general.findPreference("multiAdd")).setChecked(false);
        // The themes entry opens ThemesActivity.
        click(general, "themes");
        assertEquals(ThemesActivity.class.getName(), started().getComponent().getClassName());
        controller.pause();
        // Read back through a new Preferences instance, so the values must be in the shared store.
        Preferences prefs = new Preferences(host.device.app);
        assertEquals("20", prefs.getString("fontSize", null));
        assertFalse(prefs.getBoolean("multiAdd", true));
        NotificationManager notifications = (NotificationManager) host.device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With persistentNotification unchecked, no notification is left under this id.
        assertNull(shadowOf(notifications).getNotification(65535));
    }

    @Test
    public void j44SyncIntervalsAndDeveloperOptions() throws Exception {
        host.syncedAccount();
        PreferenceFragment sync = open(SyncPreferencesFragment.class, null);
        ListPreference interval = (ListPreference) sync.findPreference("backgroundSyncInterval");
        // 900000 ms is 15 minutes; the alarm must repeat at that interval even after the activity
        // is destroyed.
        interval.setValue("900000");
        controller.pause().stop().destroy();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.device.app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(900000, alarms.getNextScheduledAlarm().getIntervalMs());

        PreferenceFragment developer = open(DeveloperOptionsPreferenceFragment.class, null);
        // After the first sync: background sync scheduled, the last sync succeeded, and no
        // background sync has run yet.
        assertEquals("Yes", developer.findPreference("scheduledBackgroundSync").getSummary().toString());
        assertTrue(developer.findPreference("lastSync").getSummary().toString().endsWith(": Succeeded"));
        assertEquals("None", developer.findPreference("lastBackgroundSync").getSummary().toString());
        click(developer, "triggerBackgroundSync");
        host.waitForBackgroundSync();
        // Pausing and resuming refreshes the summaries, now showing the background sync's success.
        controller.pause().resume();
        assertTrue(developer.findPreference("lastBackgroundSync").getSummary().toString().endsWith(": Succeeded"));
        click(developer, "sendSyncLog");
        Intent log = started();
        assertEquals(Intent.ACTION_SEND, log.getAction());
        // The log is sent as ACTION_SEND text and includes the first sync's completion line.
        assertTrue(log.getStringExtra(Intent.EXTRA_TEXT).contains("Sync complete."));
    }

    @Test
    public void j45ThemesApplyAppWideAndSelectionModeReturnsTheChoice() {
        ActivityController<ThemesActivity> themes = Robolectric.buildActivity(ThemesActivity.class).setup();
        GridView grid = (GridView) themes.get().findViewById(R.id.themesGrid);
        List<String> names = ThemeProvider.getThemeNames();
        // Cyan is left out of the names, and the grid shows one cell for each name.
        assertFalse(names.contains("Cyan"));
        assertEquals(names.size(), grid.getAdapter().getCount());
        // Grid positions follow the order of getThemeClasses.
        int mono = ThemeProvider.getThemeClasses().indexOf("Mono");
        assertEquals("Mono", ((TextView) grid.getAdapter().getView(mono, null, grid).findViewById(R.id.themeName)).getText().toString());
        shadowOf(grid).performItemClick(mono);
        // A click in normal mode applies the theme app-wide and saves it under "theme".
        assertEquals("Mono", App.singleton.themeName);
        assertTrue(App.singleton.theme instanceof ThemeMono);
        assertEquals("Mono", new Preferences(host.device.app).getString("theme", null));

        shadowOf(grid).performItemClick(ThemeProvider.getThemeClasses().indexOf("White"));
        assertTrue(App.singleton.theme instanceof ThemeWhite);
        Activity light = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        // After White, newly created activities take the light app style.
        assertEquals(R.style.AppTheme_Light, (int) shadowOf(light).callGetThemeResId());

        // The tasks screen opens on the first synced list's id.
        Intent myTasks = new Intent().putExtra("list_id", host.syncedAccount().data.lists.get(0).id);
        ActivityController<TasksActivity> tasks = Robolectric.buildActivity(TasksActivity.class, myTasks).setup();
        shadowOf(grid).performItemClick(ThemeProvider.getThemeClasses().indexOf("Sapphire"));
        // The open tasks screen takes up the new theme on resume, shown here by the toolbar
        // colour.
        tasks.pause().resume();
        assertEquals(0xFF2F98D5, ((ColorDrawable) tasks.get().findViewById(R.id.toolbar).getBackground()).getColor());

        shadowOf(grid).performItemClick(ThemeProvider.getThemeClasses().indexOf("Random"));
        // Random resolves to one of the concrete themes, never to a class of its own.
        assertNotEquals("Random", App.singleton.theme.getClass().getSimpleName());

        // In selection mode the click returns the chosen name in the result intent and finishes,
        // instead of applying it.
        ActivityController<ThemesActivity> choose = Robolectric.buildActivity(ThemesActivity.class, new Intent()
                .putExtra(ThemesActivity.EXTRA_SELECTION_MODE, true).putExtra(ThemesActivity.EXTRA_CURRENT_THEME, "Heat")).setup();
        GridView chooseGrid = (GridView) choose.get().findViewById(R.id.themesGrid);
        shadowOf(chooseGrid).performItemClick(mono);
        assertEquals("Mono", shadowOf(choose.get()).getResultIntent().getStringExtra(ThemesActivity.EXTRA_CURRENT_THEME));
        assertTrue(choose.get().isFinishing());
    }

    @Test
    public void j46HelpFeedbackRateAndShare() {
        Bundle faq = new Bundle();
        // The faq argument makes the help fragment show the FAQ dialog straight away.
        faq.putBoolean("faq", true);
        open(HelpPreferenceFragment.class, faq);
        assertEquals("FAQ", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        PreferenceFragment help = open(HelpPreferenceFragment.class, null);
        click(help, "tutorial");
        Intent tutorial = started();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The tutorial is told to finish once it is done.
        assertTrue(tutorial.getBooleanExtra("finishAfter", false));

        PreferenceFragment helpUsOut = open(HelpUsOutPreferenceFragment.class, null);
        click(helpUsOut, "feedback");
        Intent mail = started();
        assertEquals("mailto:" + App.FEEDBACK_EMAIL, mail.getDataString());
        // Feedback goes out as a mailto to the feedback address, with a subject ending in the
        // build name.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(App.singleton.getBuildName()));
        click(helpUsOut, "rate");
        assertEquals("market://details?id=com.garvonor.tasks", started().getDataString());
        click(helpUsOut, "gplus");
        assertEquals("https://social-one.example/app-page", started().getDataString());
        click(helpUsOut, "facebook");
        assertEquals("https://social-two.example/app-page", started().getDataString());

        App.singleton.openShare();
        // openShare starts a chooser from the application context; the share intent rides in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(host.device.app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.garvonor.tasks"));
    }

    @Test
    public void themesFallBackToHeat() {
        // Both an unknown name and Cyan, which is not offered in the grid, fall back to ThemeHeat.
        assertEquals("ThemeHeat", ThemeProvider.getTheme("NoSuchTheme").getClass().getSimpleName());
        assertEquals("ThemeHeat", ThemeProvider.getTheme("Cyan").getClass().getSimpleName());
        // A known theme's name maps back to itself.
        assertEquals("Mono", ThemeProvider.getNameForTheme("Mono"));
    }
}
