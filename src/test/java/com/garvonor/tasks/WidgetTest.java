/*
 * Tests the home-screen widget and its configuration screen through Robolectric's AppWidgetManager
 * shadow and the fake server from HostRule. setUp syncs a Groceries list holding Milk and Eggs,
 * then writes the account and list into the "widget_1" preferences before createWidget; that file
 * name assumes the widget gets id 1. show() rebuilds the widget's views and rows each time from
 * the WidgetService factory, so each call reflects the latest saved data. Widget actions run in
 * the background, so the tests poll a fresh Account loaded from the on-disk cache, and call
 * waitForTheSync between actions.
 */
package com.garvonor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.garvonor.tasks.prefs.Preferences;
import com.garvonor.tasks.prefs.ThemesActivity;
import com.google.api.services.tasks.model.Task;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** J34 and J35: the home-screen widget and its configuration. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Rule
    public HostRule host = new HostRule();

    private Account account;
    private String groceries;
    private int widgetId;
    private AppWidgetManager widgets;

    @Before
    public void setUp() {
        groceries = host.device.server.tasks.addList(HostRule.EMAIL, "Groceries");
        host.device.server.tasks.addTask(HostRule.EMAIL, groceries, "Milk", null);
        host.device.server.tasks.addTask(HostRule.EMAIL, groceries, "Eggs", null);
        account = host.syncedAccount();
        widgets = AppWidgetManager.getInstance(host.device.app);
        host.device.app.getSharedPreferences("widget_1", Context.MODE_PRIVATE).edit()
                .putString("widgetAccount", HostRule.EMAIL).putString("widgetList", groceries).commit();
        // The title-bar layout provides the widget_title, widget_add and widget_refresh views that
        // the tests click.
        widgetId = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_with_title_bar);
    }

    /** The widget as the home screen shows it: its views, with the list's rows in place. */
    private View show() {
        View widget = shadowOf(widgets).getViewFor(widgetId);
        // The rows come from the widget's own RemoteViewsFactory, built here for this widget id.
        // onDataSetChanged must run first so that getCount and getViewAt see the list.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetProvider.WidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        factory.onDataSetChanged();
        ListView list = (ListView) widget.findViewById(R.id.widget_list);
        final List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as the home screen's adapter marks its rows
            rows.add(row.apply(host.device.app, list));
        }
        // A plain adapter hands back the rows built above, so the ListView shows exactly the
        // factory's views.
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int position) { return rows.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return rows.get(position); }
        });
        // A ListView adds its child views only during layout, so without this measure and layout
        // at 600 by 800 getChildAt would return null.
        widget.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 600, 800);
        return widget;
    }

    private String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void showsTheListAndCompletesARow() {
        View widget = show();
        assertEquals("Groceries", ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());
        ListView list = (ListView) widget.findViewById(R.id.widget_list);
        assertEquals("Milk", title(list.getChildAt(0)));
        // Clicking the checkbox posts work to the main looper, so the looper is idled before the
        // cached copy on disk is polled.
        list.getChildAt(0).findViewById(R.id.cbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HostRule.waitFor(() -> {
            Account cached = new Account(HostRule.EMAIL);
            return cached.loadCached() && cached.getList(groceries).tasks.get(1).completed;
        });
    }

    private void broadcast(String action) {
        // The intent names WidgetProvider explicitly and carries the widget id. Idling the looper
        // then runs its onReceive before the caller checks the result.
        host.device.app.sendBroadcast(new Intent(action).setClass(host.device.app, WidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Account cached() {
        // Each call loads a new Account from the cache, polling until loadCached succeeds.
        Account cached = new Account(HostRule.EMAIL);
        HostRule.waitFor(cached::loadCached);
        return cached;
    }

    /** A widget action saves, then syncs; the next action waits for that sync, as it saves too. */
    private void waitForTheSync() {
        host.waitForBackgroundSync();
        // The sync time is cleared after each sync the test waits for.
        new Preferences(host.device.app).edit().remove("lastBackgroundSyncTime").commit();
    }

    @Test
    public void deletesWithUndoOpensRowsAndAdds() {
        ListView list = (ListView) show().findViewById(R.id.widget_list);
        // Pressing delete on row 1 marks the task with a deletedDate; after the sync, the redrawn
        // row shows its undo button.
        list.getChildAt(1).findViewById(R.id.deletebutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HostRule.waitFor(() -> cached().getList(groceries).tasks.get(1).deletedDate != null);
        waitForTheSync();
        list = (ListView) show().findViewById(R.id.widget_list);
        View undo = list.getChildAt(1).findViewById(R.id.undoRemove);
        assertEquals(View.VISIBLE, undo.getVisibility());
        undo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HostRule.waitFor(() -> cached().getList(groceries).tasks.get(1).deletedDate == null);

        // Tapping a row's text opens MainActivity with the "edit" action.
        list.getChildAt(0).findViewById(R.id.text_holder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(host.device.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("edit", open.getStringExtra("action"));

        // The add button opens NewTaskDialog for the widget's current list.
        show().findViewById(R.id.widget_add).performClick();
        Intent add = shadowOf(host.device.app).getNextStartedActivity();
        assertEquals(NewTaskDialog.class.getName(), add.getComponent().getClassName());
        assertEquals(groceries, add.getStringExtra(Receiver.EXTRA_LIST_ID));
    }

    @Test
    public void theQuickSwitchChangesTheListAndUpdatesRefresh() {
        // Tapping the title turns the widget's list into a chooser of list names; position 2 picks
        // All Tasks.
        show().findViewById(R.id.widget_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) show().findViewById(R.id.widget_list);
        assertEquals("[My Tasks, Groceries, All Tasks]", titles(list));
        list.performItemClick(list.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        View widget = show();
        assertEquals("All Tasks", ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());

        // A row of All Tasks acts on the row's own list.
        ((ListView) widget.findViewById(R.id.widget_list)).getChildAt(0).findViewById(R.id.cbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HostRule.waitFor(() -> cached().getList(groceries).tasks.get(1).completed);
        waitForTheSync();

        // A task added there goes to the account's default list, and on to the server.
        widget.findViewById(R.id.widget_add).performClick();
        Intent add = shadowOf(host.device.app).getNextStartedActivity();
        assertEquals(account.data.defaultListId, add.getStringExtra(Receiver.EXTRA_LIST_ID));
        Robolectric.buildActivity(NewTaskDialog.class, add).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.new_task_title)).setText("Plan trip");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HostRule.waitFor(() -> {
            for (Task task : host.device.server.tasks.getTasks(HostRule.EMAIL, account.data.defaultListId)) {
                if ("Plan trip".equals(task.getTitle())) return true;
            }
            return false;
        });
        waitForTheSync();

        // Pointing the preferences back at Groceries changes nothing on screen until ACTION_UPDATE
        // redraws the widget's title.
        host.device.app.getSharedPreferences("widget_" + widgetId, Context.MODE_PRIVATE).edit().putString("widgetList", groceries).commit();
        broadcast(WidgetProvider.ACTION_UPDATE);
        assertEquals("Groceries", ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_title)).getText().toString());
    }

    @Test
    public void refreshSyncsOnceTheAppHasScheduledItsOwnSync() {
        View widget = show();
        Preferences prefs = new Preferences(host.device.app);
        // With the interval at "-1", reconfigure leaves no periodic sync in place. The assertion
        // below checks that neither the refresh's sync nor the update schedules one afterwards.
        prefs.edit().putString("backgroundSyncInterval", "-1").commit();
        BackgroundSyncManager.reconfigure(host.device.app); // as the app's start and the Sync settings do
        widget.findViewById(R.id.widget_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host.waitForBackgroundSync();
        broadcast(WidgetProvider.ACTION_UPDATE);
        assertNull(BackgroundSyncManager.getCurrentSyncPendingIntent(host.device.app)); // Developer options: none scheduled
    }

    private String titles(ListView list) {
        List<String> out = new ArrayList<>();
        // Reads only the rows that layout has created as children.
        for (int i = 0; i < list.getChildCount(); i++) out.add(title(list.getChildAt(i)));
        return out.toString();
    }

    @Test
    public void configurationClosedWhileItsFirstSyncFailsEndsQuietly() {
        // Deleting the cache file leaves no data on disk, so the configuration screen must run a
        // first sync.
        host.device.app.deleteFile("data" + account.getNameShort()); // no cached data yet
        CountDownLatch closed = new CountDownLatch(1);
        // The server holds its refusing answer until the latch is counted down, which lets the
        // screen be destroyed while that sync is still waiting.
        host.device.server.refuse = HostRule.answerOnceOpen(closed, true);
        ActivityController<WidgetConfigureActivity> controller = Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        shadowOf(Looper.getMainLooper()).idle(); // authorized: the first sync starts
        controller.pause().stop().destroy();
        closed.countDown(); // the server answers, refusing, once the screen is gone
        Preferences prefs = new Preferences(host.device.app);
        // The sync has ended once lastSyncSuccess turns false. The final idle runs whatever it
        // posted to the main thread after the screen was gone, and the test passes if nothing
        // throws.
        HostRule.waitFor(() -> !prefs.getBoolean("lastSyncSuccess", true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configurationChoosesTheListAndThemeAndFinishes() {
        // Id 5 is separate from setUp's widget, so the settings chosen here go to the "widget_5"
        // preferences checked at the end.
        WidgetConfigureActivity configure = Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) configure.getFragmentManager().findFragmentById(R.id.container);
        ListPreference lists = (ListPreference) fragment.findPreference("widgetList");
        assertEquals("[My Tasks, Groceries, All Tasks]", Arrays.toString(lists.getEntries()));
        lists.setValue(groceries);

        // The theme preference's click listener is called directly. It must start ThemesActivity
        // for a result, in selection mode.
        fragment.findPreference("widgetTheme").getOnPreferenceClickListener().onPreferenceClick(fragment.findPreference("widgetTheme"));
        Intent themes = shadowOf(configure).getNextStartedActivityForResult().intent;
        assertEquals(ThemesActivity.class.getName(), themes.getComponent().getClassName());
        assertTrue(themes.getBooleanExtra(ThemesActivity.EXTRA_SELECTION_MODE, false));
        // Hands the fragment a result choosing "Mono", as if the themes screen had returned it.
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(ThemesActivity.EXTRA_CURRENT_THEME, "Mono"));

        // Finishing returns RESULT_OK with the widget id and saves the account, the list and the
        // theme under that widget's preferences.
        shadowOf(configure).clickMenuItem(R.id.action_finish);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(5, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        SharedPreferences prefs = host.device.app.getSharedPreferences("widget_5", Context.MODE_PRIVATE);
        assertEquals(HostRule.EMAIL, prefs.getString("widgetAccount", null));
        assertEquals(groceries, prefs.getString("widgetList", null));
        assertEquals("Mono", prefs.getString("widgetTheme", null));
    }
}
