/*
 * Builds and refreshes the home-screen widgets. Each widget keeps its account, list and
 * quick-switch flag in its own SharedPreferences file "widget_<id>". buildViews reads that file to
 * set the title and the buttons' intents, and binds the list to WidgetService. WidgetService's
 * Factory fills the rows from WidgetAdapter, or, while the quick-switch flag is set, from the
 * account's lists. onReceive turns the app's three update broadcasts into a full rebuild of one
 * widget or all of them, or into a reload of their rows only. Other broadcasts go to the
 * platform's own handling.
 */
package com.garvonor.tasks;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

/**
 * The home-screen widget: a title bar with the configured list's name (a tap shows or hides the
 * quick switch between lists) and its add and refresh buttons, over the list's tasks as
 * WidgetAdapter draws them.
 */
public class WidgetProvider extends AppWidgetProvider {
    /**
     * ACTION_UPDATE rebuilds the one widget named by EXTRA_APPWIDGET_ID, ACTION_UPDATE_ALL
     * rebuilds every widget, and ACTION_UPDATE_LIST only reloads the rows.
     */
    public static final String ACTION_UPDATE = "com.garvonor.tasks.UPDATE";
    public static final String ACTION_UPDATE_ALL = "com.garvonor.tasks.UPDATE_ALL";
    public static final String ACTION_UPDATE_LIST = "com.garvonor.tasks.UPDATE_LIST";
    /**
     * Carried by the quick-switch intents so Receiver knows which widget was tapped.
     */
    public static final String EXTRA_WIDGET_ID = "com.garvonor.tasks.extras.WIDGET_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        String action = intent.getAction();
        if (ACTION_UPDATE.equals(action)) {
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Without an id, nothing happens.
            if (id != AppWidgetManager.INVALID_APPWIDGET_ID) onUpdate(context, manager, new int[]{id});
        } else if (ACTION_UPDATE_ALL.equals(action)) {
            onUpdate(context, manager, getWidgetIds(context));
        } else if (ACTION_UPDATE_LIST.equals(action)) {
            // Only the row data of all widgets is reloaded; titles and buttons stay as built.
            manager.notifyAppWidgetViewDataChanged(getWidgetIds(context), R.id.widget_list);
        } else {
            // Platform broadcasts such as widget updates go to the superclass, which passes them
            // on to onUpdate and the other callbacks.
            super.onReceive(context, intent);
        }
    }

    private static int[] getWidgetIds(Context context) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        for (int id : widgetIds) {
            manager.updateAppWidget(id, buildViews(context, id));
            // The rows are reloaded as well, so Factory.onDataSetChanged reads the current
            // settings.
            manager.notifyAppWidgetViewDataChanged(id, R.id.widget_list);
        }
    }

    static RemoteViews buildViews(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences("widget_" + widgetId, Context.MODE_PRIVATE);
        String accountName = prefs.getString("widgetAccount", null);
        // Both values stay null until the widget is configured.
        String listId = prefs.getString("widgetList", null);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_with_title_bar);
        // An unconfigured widget, or one whose list cannot be found, gets an empty title.
        views.setTextViewText(R.id.widget_title, getTitle(accountName, listId));

        Intent service = new Intent(context, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Setting the intent's own URI as its data makes each widget's service intent distinct,
        // since extras do not count when intents are compared; otherwise widgets could share one
        // factory.
        service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_list, service);
        // The rows fill in their own action and extras; every row action goes to Receiver.
        views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getBroadcast(context, widgetId,
                new Intent(context, Receiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        // A widget showing All Tasks (":all") adds to the account's default list, which is null
        // when the account's cache cannot be loaded.
        Intent add = new Intent(context, NewTaskDialog.class)
                .putExtra(Receiver.EXTRA_ACCOUNT_NAME, accountName)
                .putExtra(Receiver.EXTRA_LIST_ID, ":all".equals(listId) ? getDefaultListId(accountName) : listId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Using widgetId as the request code keeps each widget's PendingIntents separate, so
        // FLAG_UPDATE_CURRENT on one widget does not overwrite another widget's extras.
        views.setOnClickPendingIntent(R.id.widget_add, PendingIntent.getActivity(context, widgetId, add,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Refresh sends the same broadcast as the background alarm, so it syncs the app's stored
        // account, which may differ from the widget's account.
        views.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(context, widgetId,
                new Intent(context, BackgroundSyncReceiver.class).setAction(BackgroundSyncReceiver.ACTION_SYNC),
                PendingIntent.FLAG_IMMUTABLE));
        Intent toggle = new Intent(context, Receiver.class).setAction(Receiver.ACTION_QUICK_SWITCH_TOGGLE)
                .putExtra(EXTRA_WIDGET_ID, widgetId);
        views.setOnClickPendingIntent(R.id.widget_title, PendingIntent.getBroadcast(context, widgetId, toggle,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }

    /** All Tasks is no list to add to: a task added there goes to the account's default list. */
    private static String getDefaultListId(String accountName) {
        Account account = new Account(accountName);
        // Returns null when the account has no cached data.
        return account.loadCached() ? account.data.defaultListId : null;
    }

    private static String getTitle(String accountName, String listId) {
        if (accountName == null || listId == null) return "";
        if (":all".equals(listId)) return "All Tasks";
        Account account = new Account(accountName);
        if (!account.loadCached()) return "";
        // A list that no longer exists also leaves the title empty.
        ListData list = account.getList(listId);
        return list != null ? list.title : "";
    }

    /**
     * Hands the widget's list view its rows: the tasks as the widget's WidgetAdapter draws them,
     * or, while the quick switch is shown, the account's lists to switch to.
     */
    public static class WidgetService extends RemoteViewsService {
        @Override
        public RemoteViewsFactory onGetViewFactory(Intent intent) {
            // The widget id comes from the extra that buildViews put on the service intent.
            return new Factory(getApplicationContext(),
                    intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
        }
    }

    private static class Factory implements RemoteViewsService.RemoteViewsFactory {
        private final Context mContext;
        private final int mWidgetId;
        private final WidgetAdapter mAdapter;
        /** Id and title of each list offered by the quick switch; empty while it is hidden. */
        private final List<String[]> mSwitchRows = new ArrayList<>();

        Factory(Context context, int widgetId) {
            mContext = context;
            mWidgetId = widgetId;
            // The adapter is created once per factory and refilled on each data change.
            mAdapter = new WidgetAdapter(context, widgetId);
        }

        @Override
        public void onDataSetChanged() {
            // Task data is reloaded even while the quick switch is shown, so it is current when
            // the switch closes.
            mAdapter.updateData();
            mSwitchRows.clear();
            SharedPreferences prefs = mContext.getSharedPreferences("widget_" + mWidgetId, Context.MODE_PRIVATE);
            // An unset account gives an empty name; loadCached then decides whether any lists can
            // be offered.
            Account account = new Account(prefs.getString("widgetAccount", ""));
            // The switch rows are filled only when this widget's flag is set and the account's
            // cache loads; otherwise they stay empty and the tasks show.
            if (prefs.getBoolean("widgetQuickSwitchShown", false) && account.loadCached()) {
                for (ListData list : account.data.lists) {
                    // Lists marked as deleting are left out, and All Tasks always comes last.
                    // Example: lists Home and Work give the rows Home, Work, All Tasks.
                    if (!list.deleting) mSwitchRows.add(new String[]{list.id, list.title});
                }
                mSwitchRows.add(new String[]{":all", "All Tasks"});
            }
        }

        @Override
        public int getCount() {
            // Any switch rows replace the task rows entirely, and both getCount and getViewAt
            // follow the same test.
            return mSwitchRows.isEmpty() ? mAdapter.getCount() : mSwitchRows.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            if (mSwitchRows.isEmpty()) return mAdapter.getViewAt(position);
            RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.simple_text_item);
            row.setTextViewText(R.id.title, mSwitchRows.get(position)[1]);
            // This fill-in intent is merged into the template set in buildViews, so a tap reaches
            // Receiver with the quick-switch action, the widget id and the chosen list id.
            row.setOnClickFillInIntent(R.id.title, new Intent(Receiver.ACTION_QUICK_SWITCH)
                    .putExtra(EXTRA_WIDGET_ID, mWidgetId)
                    .putExtra(Receiver.EXTRA_QUICK_SWITCH_LIST_ID, mSwitchRows.get(position)[0]));
            return row;
        }

        @Override public void onCreate() { }
        @Override public void onDestroy() { }
        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 2; }
        @Override public long getItemId(int position) { return position; }
        /**
         * Positions serve as ids and are not stable, since the same position can hold a task or a
         * list.
         */
        @Override public boolean hasStableIds() { return false; }
    }
}
