/*
 * Supplies the rows of an app widget's task list. The constructor opens this widget's own
 * preferences and calls updateData, which loads the cached account, gathers tasks from one list or
 * from every list, filters and sorts them, and records each task's nesting depth. getCount and
 * getViewAt then serve those rows, building a RemoteViews per position with a drawn background
 * bitmap, an indent bitmap and click fill-in intents. The static example methods draw the same row
 * look on an ordinary inflated view from values passed in rather than from widget preferences.
 */
package com.garvonor.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.garvonor.tasks.prefs.Preferences;
import com.garvonor.tasks.themes.Theme;
import com.garvonor.tasks.themes.ThemeProvider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WidgetAdapter {
    private Context mContext;
    private int mWidgetId;

    /**
     * Both collections are replaced together at the end of updateData, so every task in mTasks has
     * a depth entry that getViewAt can unbox.
     */
    private List<TaskData> mTasks;
    private Map<TaskData, Integer> mTaskDepthMap;
    /**
     * The file name ends in the widget id, so each widget instance keeps its own account, list,
     * theme and display settings.
     */
    private SharedPreferences mPrefs;

    private Account mAccount;
    private String mListId;
    private String mAccountName;
    private String mThemeName;

    /**
     * updateData runs at once; if the stored settings are incomplete, the task list stays empty
     * and getCount returns zero.
     */
    public WidgetAdapter(Context context, int widgetId) {
        mContext = context;
        mWidgetId = widgetId;
        mTasks = new ArrayList<TaskData>();
        mTaskDepthMap = new HashMap<TaskData, Integer>();
        mPrefs = mContext.getSharedPreferences("widget_" + mWidgetId, Context.MODE_PRIVATE);

        updateData();
    }

    public int getCount() {
        return mTasks.size();
    }

    public RemoteViews getViewAt(int position) {
        // The font size is stored as a string, and "-1" means the widget follows the app-wide
        // fontSize setting, which defaults to 16.
        int fontSize = Integer.parseInt(mPrefs.getString("widgetFontSize", "-1"));
        if (fontSize == -1) {
            Preferences prefs = new Preferences(mContext);
            fontSize = Integer.parseInt(prefs.getString("fontSize", "16"));
        }

        // Height grows by 5dp per 2 points above 16. Integer division truncates toward zero: font
        // 20 gives 60dp, 17 and 15 give 50dp, and 12 gives 40dp.
        int height = Utils.dp(50 + (((fontSize - 16)/2)*5));

        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.task);
        TaskData task = mTasks.get(position);
        Theme theme = ThemeProvider.getTheme(mThemeName);
        // With the default 0.2, the alpha applied below is (1 - 0.2) * 255 = 204.
        float transparency = Float.valueOf(mPrefs.getString("widgetTransparency", "0.2"));
        boolean inlineDeleteButton = mPrefs.getBoolean("widgetInlineDelete", true);
        boolean inlineCompleteButton = mPrefs.getBoolean("widgetInlineComplete", true);

        // The bitmap is one pixel wide, so only the vertical run of the background drawable is
        // kept.
        Bitmap bmp = Bitmap.createBitmap(1, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Drawable bg;

        // Completed tasks ignore the theme and get a fixed grey gradient plus strike-through.
        // Other rows ask the theme, passing the position and row count so the background can
        // differ by row.
        if (task.completed) {
            bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xffababab, 0xffbdbdbd});
            bg.setAlpha((int) ((1 - transparency) * 255));
            rv.setInt(R.id.title, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else {
            bg = theme.getTaskBG(position, mTasks.size(), height);
            bg.setAlpha((int) ((1 - transparency) * 255));
            // Setting the whole flag set replaces any strike-through applied earlier.
            rv.setInt(R.id.title, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }

        bg.setBounds(0, 0, 1, height);
        bg.draw(c);
        rv.setBitmap(R.id.background_img, "setImageBitmap", bmp);

        // Tasks that are still listed within the undo window show "Deleted." instead of their
        // title.
        rv.setTextViewText(
                R.id.title,
                task.deletedDate != null ? "Deleted." : task.title);
        rv.setTextColor(R.id.title, theme.getTextColor());
        rv.setTextColor(R.id.due_date, theme.getTextColor());
        rv.setFloat(R.id.title, "setTextSize", fontSize - 2);
        rv.setFloat(R.id.due_date, "setTextSize", fontSize - 2);

        // Only light themes swap in these icons; other themes keep the layout's own images.
        if (theme.isLight()) {
            rv.setImageViewResource(R.id.cbox, R.drawable.checkbox);
            rv.setImageViewResource(R.id.deletebutton, R.drawable.delete_button_light);
        }

        // This intent serves as the complete action for the checkbox and as the base for the
        // delete intent below.
        Intent intent = new Intent(mContext, Receiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(Receiver.EXTRA_LIST_ID, task.list.id);
        intent.putExtra(Receiver.EXTRA_ACCOUNT_NAME, mAccountName);
        intent.putExtra(Receiver.EXTRA_TASK_ID, task.localId);
        intent.setAction(Receiver.ACTION_COMPLETE);

        // An already deleted row offers undo instead of a second delete.
        if (inlineDeleteButton && task.deletedDate == null) {
            // Copying keeps the ACTION_REMOVE change from altering the complete intent that the
            // checkbox still uses.
            Intent intentDelete = new Intent(intent);
            intentDelete.setAction(Receiver.ACTION_REMOVE);
            rv.setOnClickFillInIntent(R.id.deletebutton, intentDelete);
            rv.setViewVisibility(R.id.deletebutton, View.VISIBLE);
        }
        else {
            rv.setViewVisibility(R.id.deletebutton, View.GONE);
        }

        if (inlineCompleteButton) {
            rv.setOnClickFillInIntent(R.id.cbox, intent);
            rv.setViewVisibility(R.id.cbox, View.VISIBLE);
        }
        else {
            rv.setViewVisibility(R.id.cbox, View.GONE);
        }

        Intent intentUndo = new Intent(mContext, Receiver.class);
        intentUndo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intentUndo.putExtra(Receiver.EXTRA_LIST_ID, task.list.id);
        intentUndo.putExtra(Receiver.EXTRA_ACCOUNT_NAME, mAccountName);
        intentUndo.putExtra(Receiver.EXTRA_TASK_ID, task.localId);
        intentUndo.setAction(Receiver.ACTION_UNDO_REMOVE);

        // The undo control is visible only for deleted tasks, but its fill-in intent is attached
        // on every row.
        rv.setViewVisibility(R.id.undoRemove, task.deletedDate != null ? View.VISIBLE : View.GONE);
        rv.setOnClickFillInIntent(R.id.undoRemove, intentUndo);

        // The depth comes from the map filled in the same updateData run; for example, depth 2
        // gives an inset of 30dp.
        int depth = mTaskDepthMap.get(task);
        int inset = depth * Utils.dp(15);

        // The indent bitmap is built only for a positive inset, because Bitmap.createBitmap
        // rejects a zero width.
        if (inset > 0) {
            bmp = Bitmap.createBitmap(inset, height, Bitmap.Config.ARGB_8888);
            // This is black at alpha 0x33, about 20 percent, which darkens the indent strip.
            bg = new ColorDrawable(0x33000000);
            bg.setBounds(0, 0, inset, height);
            bg.draw(new Canvas(bmp));
            rv.setBitmap(R.id.inset_img, "setImageBitmap", bmp);
        }

        rv.setViewVisibility(R.id.inset_img, inset > 0 ? View.VISIBLE : View.GONE);

        // Tapping the text opens the main screen in edit mode. The bundle carries the list's
        // localId, whereas the action intents above carry list.id.
        Intent fillInIntent = new Intent(mContext, Receiver.class);
        Bundle extras = new Bundle();

        extras.putString("task.list.id", task.list.localId);
        extras.putString("task.id", task.localId);

        fillInIntent.setAction(Receiver.ACTION_OPEN_MAIN);
        fillInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fillInIntent.putExtra("account_id", mAccountName);
        fillInIntent.putExtra("action", "edit");
        fillInIntent.putExtra("bundle", extras);
        rv.setOnClickFillInIntent(R.id.text_holder, fillInIntent);

        // The due-date switch is the app-wide tasksShowDue setting, not a widget setting. When it
        // is off, the due date and alarm icon keep whatever visibility the layout gives them.
        Preferences prefs = new Preferences(mContext);
        boolean showDueDate = prefs.getBoolean("tasksShowDue", true);

        if (showDueDate) {
            if (task.dueDate != null && !task.completed) {
                rv.setInt(R.id.due_date_holder, "setVisibility", View.VISIBLE);
                // The time is taken from today's calendar with only the hour and minute replaced,
                // and it is formatted with the device's time format, so only the time part is
                // printed.
                String date = App.singleton.formatDueDate(task.dueDate);

                if (task.dueTimeSet) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, task.dueHour);
                    cal.set(Calendar.MINUTE, task.dueMinute);
                    DateFormat df = android.text.format.DateFormat.getTimeFormat(mContext);
                    date += " at " + df.format(cal.getTime());
                }

                // A trailing full-width space is appended after the date text.
                rv.setTextViewText(R.id.due_date, date + "　");
            } else {
                rv.setInt(R.id.due_date_holder, "setVisibility", View.GONE);
            }

            if (task.reminderDate != null) {
                rv.setInt(R.id.alarm_icon, "setVisibility", View.VISIBLE);
            } else {
                rv.setInt(R.id.alarm_icon, "setVisibility", View.GONE);
            }
        }

        // The repeat icon is shown for any non-zero repeatType, whatever the due-date setting.
        if (task.repeatType != 0) {
            rv.setInt(R.id.repeat_icon, "setVisibility", View.VISIBLE);
        } else {
            rv.setInt(R.id.repeat_icon, "setVisibility", View.GONE);
        }

        return rv;
    }

    /**
     * Inflates the row layout with no parent and fills it from the supplied values through
     * updateExampleView.
     */
    public static View getExampleView(Context context, int position, int total, String title, Calendar dueDate, boolean completed, boolean repeats, float transparency, boolean inlineDelete, boolean inlineComplete, String themeName, int fontSize) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.task, null);
        WidgetAdapter.updateExampleView(view, context, position, total, title, dueDate, completed, repeats, transparency, inlineDelete, inlineComplete, themeName, fontSize);
        return view;
    }

    public static void updateExampleView(View view, Context context, int position, int total, String title, Calendar dueDate, boolean completed, boolean repeats, float transparency, boolean inlineDelete, boolean inlineComplete, String themeName, int fontSize) {
        // -1 follows the same rule as the widget: use the app-wide fontSize, defaulting to 16.
        if (fontSize == -1) {
            Preferences prefs = new Preferences(context);
            fontSize = Integer.parseInt(prefs.getString("fontSize", "16"));
        }

        int height = Utils.dp(50 + (((fontSize - 16)/2)*5));

        Theme theme = ThemeProvider.getTheme(themeName);

        Bitmap bmp = Bitmap.createBitmap(1, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Drawable bg;

        // Unlike getViewAt, completed rows get the grey gradient here but no strike-through.
        if (completed) {
            bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xffababab, 0xffbdbdbd});
            bg.setAlpha((int) ((1 - transparency) * 255));
        }
        else {
            bg = theme.getTaskBG(position, total, height);
            bg.setAlpha((int) ((1 - transparency) * 255));
        }

        bg.setBounds(0, 0, 1, height);
        bg.draw(c);

        ImageView bgView = (ImageView) view.findViewById(R.id.background_img);
        bgView.setImageBitmap(bmp);

        if (theme.isLight()) {
            ((ImageView) view.findViewById(R.id.cbox)).setImageResource(R.drawable.checkbox);
            ((ImageView) view.findViewById(R.id.deletebutton)).setImageResource(R.drawable.delete_button_light);
        }

        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);
        titleView.setTextSize(fontSize - 2);
        titleView.setTextColor(theme.getTextColor());

        // These controls are only ever hidden, never shown again, so passing true leaves the
        // view's current visibility unchanged.
        if (!inlineDelete) {
            view.findViewById(R.id.deletebutton).setVisibility(View.GONE);
        }

        if (!inlineComplete) {
            view.findViewById(R.id.cbox).setVisibility(View.GONE);
        }

        View dueDateHolder = view.findViewById(R.id.due_date_holder);
        TextView dueDateView = (TextView) view.findViewById(R.id.due_date);
        dueDateView.setTextSize(fontSize - 2);

        Preferences prefs = new Preferences(context);
        boolean showDueDate = prefs.getBoolean("tasksShowDue", true);

        // Only the date is shown here; there is no due time, and the alarm icon is left as it is.
        if (showDueDate && dueDate != null && !completed) {
            dueDateHolder.setVisibility(View.VISIBLE);
            dueDateView.setText(App.singleton.formatDueDate(dueDate));
            dueDateView.setTextColor(theme.getTextColor());
        } else {
            dueDateHolder.setVisibility(View.GONE);
        }

        View repeatIconView = view.findViewById(R.id.repeat_icon);
        if (repeats) {
            repeatIconView.setVisibility(View.VISIBLE);
        } else {
            repeatIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Only "name" and "due_date" sort. Any other value, including "user_priority", returns the
     * input list in its original order.
     */
    public List<TaskData> sortTasks(List<TaskData> tasks, String sort) {
        Comparator<TaskData> cmp;

        if (sort.equals("name")) {
            cmp = new Utils.TaskByNamesComparer();
        } else if (sort.equals("due_date")) {
            cmp = new Utils.TaskByDueDatesComparer();
        } else {
            return tasks;
        }

        // Sorting goes through a temporary ListData so its sort routine can be reused, and the
        // result is read back from tmp.tasks.
        ListData tmp = new ListData();
        tmp.tasks = tasks;
        tmp.sort(cmp, null, false);

        tasks = tmp.tasks;

        return tasks;
    }

    public void updateData() {
        // Settings are read again on every call, so a refresh picks up any changes.
        mAccountName = mPrefs.getString("widgetAccount", null);
        mListId = mPrefs.getString("widgetList", null);
        mThemeName = mPrefs.getString("widgetTheme", ThemeProvider.DEFAULT_THEME);

        // Each early return leaves the previous mTasks and depth map in place, which are empty
        // after the constructor.
        if (mAccountName == null) {
            Log.e("WidgetAdapter", "mAccount is null.");
            return;
        }

        mAccount = new Account(mAccountName);

        // If no cached account data loads, the widget keeps its previous rows.
        if (!mAccount.loadCached()) {
            return;
        }

        if (mListId == null) {
            Log.e("WidgetAdapter", "mList is null.");
            return;
        }

        String sort = mPrefs.getString("widgetSort", "app");

        // "app" maps the app's own sort setting: 0 becomes user_priority, 1 becomes name and 2
        // becomes due_date. Any other value stays "app", which sortTasks leaves unsorted.
        if (sort.equals("app")) {
            Preferences prefs = new Preferences(App.singleton);
            int sortType = prefs.getInt("sort", 0);
            if (sortType == 0) {
                sort = "user_priority";
            } else if (sortType == 1) {
                sort = "name";
            } else if (sortType == 2) {
                sort = "due_date";
            }
        }

        List<TaskData> dataSet = new ArrayList<TaskData>();
        Map<TaskData, Integer> depthMap = new HashMap<TaskData, Integer>();
        ListData list;
        // The current time is read once, so every task is checked against the same instant.
        long now = new Date().getTime();

        boolean hideCompleted = mPrefs.getBoolean("widgetHideCompleted", false);

        // Deleted tasks stay listed for a few seconds so they can still be restored.
        if (":all".equals(mListId)) {
             // ":all" gathers tasks from every list in order, and each task's depth comes from the
             // list that holds it.
             for (ListData l : mAccount.data.lists) {
                 for (TaskData task : l.tasks) {
                     // A task deleted 3.5 s ago passes the 4000 ms check and one deleted 4.1 s ago
                     // does not. Completed tasks are dropped only when hideCompleted is on.
                     if (task.isValid(2) && (task.deletedDate == null || now - task.deletedDate.getTime() <= 4000) && !(task.completed && hideCompleted)) {
                         dataSet.add(task);
                         depthMap.put(task, l.getDepthOfTask(task));
                     }
                 }
             }
        }
        else {
            // An unknown list id returns early and keeps the earlier rows.
            list = mAccount.getList(mListId);

            if (list == null) {
                return;
            }

            for (TaskData task : list.tasks) {
                if (task.isValid(2) && (task.deletedDate == null || now - task.deletedDate.getTime() <= 4000) && !(task.completed && hideCompleted)) {
                    dataSet.add(task);
                    depthMap.put(task, list.getDepthOfTask(task));
                }
            }
        }

        // Sorting happens after collection, so with name or due-date order the tasks from all
        // lists are mixed together.
        dataSet = sortTasks(dataSet, sort);

        // Both fields are assigned only here, so no early return can leave the rows and the depth
        // map out of step.
        mTasks = dataSet;
        mTaskDepthMap = depthMap;
    }
}
