/*
 * Mirrors each Google account's cached tasks into one device calendar as events, and can remove
 * those events again. syncCalendar checks its gates, settles which calendar to use, then calls
 * syncCalendarAccount for each account with cached data, while purgeCalendars calls it in delete
 * mode for every calendar. Each managed event carries a marker in its description holding the
 * account email, list id and task id, which is how later passes match events back to tasks.
 * syncCalendarAccount first updates or deletes matched events, then inserts events for dated, open
 * tasks that had none, sharing start and end rules with addTaskToCalendar through
 * getStartTimeForTask.
 */
package com.garvonor.tasks;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.util.Log;

import com.garvonor.tasks.backend.GtiStoreManager;
import com.garvonor.tasks.prefs.Preferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class CalendarSyncManager {
    //fetches the list of google accounts we have on file.
    private static ArrayList<Account> getAccounts(Context context) {
        //init the acct manager
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // Builds one app Account per Google-type device account, keyed only by its name; the list
        // is empty when the device has none.
        ArrayList<Account> accounts = new ArrayList<>();

        for (android.accounts.Account account : accountManager.getAccountsByType("com.google")) {
            accounts.add(new Account(account.name));
        }

        return accounts;
    }

    /**
     * Whether or not calendar sync is supported by this device.
     */
    public static boolean supported() {
        // CalendarContract, used by every other method here, exists from API level 14 (Ice Cream
        // Sandwich) on, so older devices must return before touching it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Runs only when three gates pass: the API check, the unlocked "calendar" store item and the
     * calendarSync preference; a failed gate returns with nothing changed.
     */
    public static void syncCalendar() {
        if(!supported()) {
            Log.e("CalendarSyncManager", "Not supported. Version is " + Build.VERSION.SDK_INT);
            return;
        }

        if(!GtiStoreManager.hasItemUnlocked("calendar")) {
            Log.e("CalendarSyncManager", "Calendar sync IAP not unlocked");
            return;
        }

        Preferences prefs = new Preferences(App.singleton);

        boolean sync = prefs.getBoolean("calendarSync", false);

        int calendarId = 0;

        if(!sync) return;

        // The stored id must be a decimal integer string or parseInt throws; "0" means no calendar
        // has been chosen yet.
        calendarId = Integer.parseInt(prefs.getString("calendarId", "0"));

        //The id of the first calendar we find.
        //We can use this later as a backup if our config isn't pointing at a real one.
        int defaultCalendarId = 0;

        //initialize the content resolver.
        ContentResolver cr = App.singleton.getContentResolver();

        // An empty selection with null arguments matches every calendar the provider exposes;
        // column 0 is the id and column 1 the name used in the log.
        Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME}, "", null, null);

        //ensure our query call actually returned something.
        if (c == null) {
            Log.e("CalendarSyncManager", "Can't pull calendars.");
            return;
        }

        boolean calendarFound = false;

        if (c.getCount() != 0) {
            while (c.moveToNext()) {
                int cId = c.getInt(0);

                if(defaultCalendarId == 0) defaultCalendarId = cId;

                // With no saved choice the first calendar is taken, but calendarFound stays false,
                // so the block after the loop stores it: rows 4 then 9 with a saved "0" leave
                // calendarId 4 and write "4".
                if(calendarId == 0) {
                    Log.d("CalendarSyncManager", "Selecting " + c.getString(1) + " as calendar, due to none being selected.");
                    calendarId = cId;
                    break;
                }

                // A match keeps the saved id; if none matches, say saved 7 against rows 3 and 5,
                // the loop ends with calendarFound false and 3 replaces it below.
                if(cId == calendarId) {
                    calendarFound = true;
                    break;
                }
            }
        } else {
            Log.e("CalendarSyncManager", "No calendars.");
            c.close();
            return;
        }
        c.close();

        //If we didn't find our calendar configured, select the default we saved off earlier in its stead.
        if(!calendarFound) {
            Log.d("CalendarSyncManager", calendarId + " not found. Setting to first.");
            calendarId = defaultCalendarId;
            //commit now. Result ignored.
            prefs.edit().putString("calendarId", defaultCalendarId + "").commit();
        }

        List<Account> accts = getAccounts(App.singleton);

        for(Account account : accts) {
            account.loadCached();

            if(account.data == null) continue;

            syncCalendarAccount(account, calendarId, false);
        }
    }

    /**
     * Runs syncCalendarAccount in delete mode for each account with cached data against every
     * calendar id found, ignoring the calendarSync preference and the store item; only the API
     * level is checked.
     */
    public static void purgeCalendars() {
        if(!supported()) {
            Log.e("CalendarSyncManager", "Not supported. Version is " + Build.VERSION.SDK_INT);
            return;
        }

        //init the content resolver.
        ContentResolver cr = App.singleton.getContentResolver();

        Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME}, "", null, null);

        List<Integer> calendars = new ArrayList<>();

        //ensure our query call actually returned something.
        if (c == null) {
            return;
        }

        if (c.getCount() != 0) {
            while (c.moveToNext()) {
                int cid = c.getInt(0);
                calendars.add(cid);
            }
        } else {
            Log.e("CalendarSyncManager", "No calendars.");
            c.close();
            return;
        }
        c.close();

        List<Account> accts = getAccounts(App.singleton);

        for(Account account : accts) {
            account.loadCached();

            if(account.data == null) continue;

            for(int cid : calendars) {
                syncCalendarAccount(account, cid, true);
            }
        }
    }

    /**
     * When delete is true, every marked event for this account is removed and nothing is added;
     * otherwise each marked event is reconciled with its task and missing ones are inserted into
     * calendar cid.
     */
    private static void syncCalendarAccount(Account account, int cid, boolean delete) {
        List<TaskData> tasksInCalendar = new ArrayList<>();

        //initialize the content resolver.
        ContentResolver cr = App.singleton.getContentResolver();

        // The LIKE pattern returns only events whose description holds the marker followed by
        // quoted text containing a comma, so the parsing below can count on the marker and a part
        // after the first quote.
        Cursor c = cr.query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART},
                CalendarContract.Events.CALENDAR_ID + " = ? AND " + CalendarContract.Events.DESCRIPTION + " LIKE ?", new String[]{cid + "", "%From GTI: '%,%'%"}, null);

        //ensure our query call actually returned something.
        if (c == null) {
            Log.e("CalendarSyncManager", "Can't pull calendar " + cid + ".");
            return;
        }

        while (c.moveToNext()) {
            long eventId = c.getLong(0);
            Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

            String title = c.getString(1);
            String notice = c.getString(2);
            long start = c.getLong(3);

            //generate a usable array
            int idx = notice.indexOf("From GTI:");
            //cut off everything before the colon of the marker
            notice = notice.substring(idx + 8);
            //split on the quotes around the ids.
            String[] quoted = notice.split("'");
            //the ids are the part between the quotes.
            String data = quoted[1];

            // Worked through: "From GTI: 'acct,L1,T9'" is cut to ": 'acct,L1,T9'", split on quotes
            // to [": ", "acct,L1,T9"], and this split yields three parts.
            String[] parts = data.split(",");

            // Each event ends deleted, updated with the changed columns in values, or left as is
            // when neither flag is set, which also covers any part count other than two or three.
            boolean deleteEvent = false;
            boolean update = false;
            ContentValues values = new ContentValues();

            //events with only two ids are removed.
            if(parts.length == 2) deleteEvent = true;

            //account, list and task id.
            else if(parts.length == 3) {
                String accountEmail = parts[0];
                String listId = parts[1];
                String taskId = parts[2];

                // Events written for another account are left untouched here; that account's own
                // pass handles them.
                if(!accountEmail.equals(account.email)) continue;

                ListData list = account.data.getList(listId);

                TaskData task = null;

                // Deletion is the default: it stands when the list or task is gone, and for every
                // matched event in delete mode.
                deleteEvent = true;

                if(list != null && !delete) {
                    task = list.getTask(taskId);

                    if(task != null) {
                        deleteEvent = false;

                        // Completed tasks and tasks that lost their due date drop their event.
                        if(task.completed || task.dueDate == null)
                            deleteEvent = true;
                        else {
                            if(!task.title.equals(title)) {
                                update = true;
                                values.put(CalendarContract.Events.TITLE, task.title);
                            }

                            long startUpdated = getStartTimeForTask(task);

                            // Time columns are rewritten together only when the start moved; a
                            // timed task spans one hour and an all-day task one day, by the same
                            // rules as addTaskToCalendar.
                            if(startUpdated != start) {
                                long end = startUpdated;

                                if(task.dueTimeSet)
                                    end += DateUtils.HOUR_IN_MILLIS;
                                else
                                    end += DateUtils.DAY_IN_MILLIS;

                                update = true;
                                values.put(CalendarContract.Events.DTSTART, startUpdated);
                                values.put(CalendarContract.Events.DTEND, end);
                                values.put(CalendarContract.Events.ALL_DAY, task.dueTimeSet ? 0 : 1);
                                values.put(CalendarContract.Events.EVENT_TIMEZONE, task.dueTimeSet ? TimeZone.getDefault().getID() : "UTC");
                            }
                        }
                    }
                }

                if(!deleteEvent) {
                    // Recording kept tasks lets the second pass skip them so they are not inserted
                    // twice.
                    tasksInCalendar.add(task);
                }
            }

            //we've got a real task here that we're managing, either remove or edit.
            if(deleteEvent)
                cr.delete(eventUri, null, null);
            else if(update)
                cr.update(eventUri, values, null, null);
        }
        c.close();

        // In sync mode, every open, dated task with an id, in a list with an id, that matched no
        // kept event gets a new one.
        if(!delete) {
            //second pass to add missing ones.
            for(ListData listData : account.data.lists) {
                if(listData.id == null) continue;

                for(TaskData taskData : listData.tasks) {
                    if(!tasksInCalendar.contains(taskData) && taskData.id != null && taskData.dueDate != null) {
                        if(!taskData.completed) {
                            addTaskToCalendar(account, taskData, cid);
                        }
                    }
                }
            }
        }
    }

    /**
     * For a timed task, takes the year, month and day from dueDate and sets dueHour and dueMinute
     * with zero seconds in the default time zone, so 14 and 30 give 14:30:00.000 local time that
     * day; otherwise dueDate's own instant is used.
     */
    private static long getStartTimeForTask(TaskData task) {
        long start;

        if(task.dueTimeSet) {
            Calendar cal = Calendar.getInstance();

            cal.set(Calendar.YEAR, task.dueDate.get(Calendar.YEAR));
            cal.set(Calendar.MONTH, task.dueDate.get(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, task.dueDate.get(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, task.dueHour);
            cal.set(Calendar.MINUTE, task.dueMinute);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            start = cal.getTimeInMillis();
        } else {
            start = task.dueDate.getTimeInMillis();
        }

        return start;
    }

    /**
     * The description written here is the marker syncCalendarAccount matches on, so changing its
     * format means changing that LIKE pattern and parsing too.
     */
    private static void addTaskToCalendar(Account account, TaskData task, int cid) {
        long start = getStartTimeForTask(task);

        long end = start;

        if(task.dueTimeSet)
            end += DateUtils.HOUR_IN_MILLIS;
        else
            end += DateUtils.DAY_IN_MILLIS;

        //initialize the content resolver.
        ContentResolver cr = App.singleton.getContentResolver();

        ContentValues values = new ContentValues();

        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.ALL_DAY, !task.dueTimeSet);
        values.put(CalendarContract.Events.TITLE, task.title);
        values.put(CalendarContract.Events.CALENDAR_ID, cid);
        values.put(CalendarContract.Events.DESCRIPTION, "From GTI: '" + account.email + "," + task.list.id + "," + task.id + "'");
        // An all-day event starts at midnight UTC of its day, as the due date does, and the
        // provider reads it in UTC.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, task.dueTimeSet ? TimeZone.getDefault().getID() : "UTC");

        cr.insert(CalendarContract.Events.CONTENT_URI, values);
    }
}
