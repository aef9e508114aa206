/*
 * Checks that dated tasks are copied into the device calendar only once the calendar feature is
 * bought, follow edits and completion, and are removed by a purge. Also checks that the sharing
 * screens list the user's calendars, add, change and remove members, ask for calendar access
 * before loading, and close with a toast when loading fails. Each test starts from a synced
 * account whose second list, Groceries, holds the task Milk.
 */
package com.garvonor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garvonor.tasks.calendaracl.ManageCalendarActivity;
import com.garvonor.tasks.calendaracl.MyCalendarsActivity;
import com.garvonor.tasks.prefs.Preferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** J47 and J48: tasks in the device's calendar, and sharing calendars. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    @Rule
    public HostRule host = new HostRule();

    private Account account;

    @Before
    public void setUp() {
        String groceries = host.device.server.tasks.addList(HostRule.EMAIL, "Groceries");
        host.device.server.tasks.addTask(HostRule.EMAIL, groceries, "Milk", null);
        // The new list is read back at index 1 below, after the list the account already had.
        account = host.syncedAccount();
    }

    private List<String> events() {
        List<String> out = new ArrayList<>();
        // Each event becomes title@calendarId, so one comparison checks both which tasks became
        // events and in which calendar.
        Cursor c = host.device.app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.CALENDAR_ID}, null, null, null);
        while (c.moveToNext()) out.add(c.getString(0) + "@" + c.getInt(1));
        c.close();
        return out;
    }

    @Test
    public void j47DatedTasksBecomeEventsOnlyWithTheUnlock() throws Exception {
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.NAME, "Personal");
        // This is the only calendar inserted, and it is the 1 seen after the @ in the events
        // below.
        host.device.app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        new Preferences(host.device.app).edit().putBoolean("calendarSync", true).commit();
        TaskData milk = account.data.lists.get(1).tasks.get(0);
        milk.dueDate = Calendar.getInstance();
        account.poke();

        CalendarSyncManager.syncCalendar();
        // The setting alone is not enough: without the calendar purchase the sync writes no
        // events.
        assertEquals("[]", events().toString());

        host.buy("calendar");
        // Moving the default zone away from UTC during the sync shows that the stored zone does
        // not follow the device. The finally puts the zone back so later tests keep theirs.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            CalendarSyncManager.syncCalendar();
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("[Milk@1]", events().toString());
        Cursor event = host.device.app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.EVENT_TIMEZONE}, null, null, null);
        assertTrue(event.moveToFirst());
        assertEquals("UTC", event.getString(0)); // an all-day event is read in UTC
        event.close();
        // Renaming leaves a single event with the new title, so the sync rewrites the existing
        // event instead of adding a second one.
        milk.title = "Oat milk";
        account.poke();
        CalendarSyncManager.syncCalendar();
        assertEquals("[Oat milk@1]", events().toString());
        // A completed task loses its event.
        milk.completed = true;
        account.poke();
        CalendarSyncManager.syncCalendar();
        assertEquals("[]", events().toString());

        // Reopening and syncing gives the purge an event to remove.
        milk.completed = false;
        account.poke();
        CalendarSyncManager.syncCalendar();
        CalendarSyncManager.purgeCalendars();
        assertEquals("[]", events().toString());
    }

    private List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row reads as title, a colon, then description, and the assertions compare these
            // whole strings.
            out.add(((TextView) row.findViewById(R.id.title)).getText() + ": " + ((TextView) row.findViewById(R.id.description)).getText());
        }
        return out;
    }

    private void answer(int button) {
        // Presses a button of whichever dialog opened last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void j48ListsOwnCalendarsAndManagesTheirMembers() {
        host.device.server.calendar.addCalendar(HostRule.EMAIL, "team", "Team", "#ff0000");
        ActivityController<MyCalendarsActivity> mine = Robolectric.buildActivity(MyCalendarsActivity.class).setup();
        ListView calendars = (ListView) mine.get().findViewById(R.id.calendar_list);
        // Calendars load in the background, hence the wait. The second row is the calendar named
        // after the account's address.
        HostRule.waitFor(() -> calendars.getAdapter().getCount() == 2);
        assertEquals("[Team: Not shared, you@example.com: Not shared]", rows(calendars).toString());

        shadowOf(calendars).performItemClick(0);
        Intent manage = shadowOf(mine.get()).getNextStartedActivity();
        ActivityController<ManageCalendarActivity> controller = Robolectric.buildActivity(ManageCalendarActivity.class, manage).setup();
        ManageCalendarActivity screen = controller.get();
        ListView members = (ListView) screen.findViewById(R.id.member_list);
        assertEquals("[you@example.com: " + screen.getString(R.string.calendar_role_owner) + "]", rows(members).toString());
        // The owner's row hides its modify button, so the owner's role cannot be changed from this
        // screen.
        assertEquals(View.GONE, members.getAdapter().getView(0, null, members).findViewById(R.id.modify_button).getVisibility());

        screen.findViewById(R.id.add_member_button).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.member_email)).setText("ann@example.com");
        ((RadioGroup) add.findViewById(R.id.permission_level)).check(R.id.permission_writer);
        answer(AlertDialog.BUTTON_POSITIVE);
        HostRule.waitFor(() -> members.getAdapter().getCount() == 2);
        // The new writer is listed first, ahead of the owner.
        assertEquals("ann@example.com: " + screen.getString(R.string.calendar_role_writer), rows(members).get(0));

        screen.findViewById(R.id.add_member_button).performClick();
        add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.member_email)).setText("not an address");
        ((RadioGroup) add.findViewById(R.id.permission_level)).check(R.id.permission_reader);
        // The server rejects a malformed address, so the screen shows the failure message in a
        // dialog and the member count stays at two.
        answer(AlertDialog.BUTTON_POSITIVE);
        String failed = screen.getString(R.string.calendar_add_member_failed);
        HostRule.waitFor(() -> failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(2, members.getAdapter().getCount());

        // Row 0 is ann, so this changes her role from writer to reader.
        members.getAdapter().getView(0, null, members).findViewById(R.id.modify_button).performClick();
        ((RadioGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.permission_level)).check(R.id.permission_reader);
        answer(AlertDialog.BUTTON_POSITIVE);
        HostRule.waitFor(() -> rows(members).get(0).endsWith(screen.getString(R.string.calendar_role_reader)));

        // Pausing and resuming the list screen reloads it. The share count now includes ann but
        // not the owner.
        mine.pause().resume();
        HostRule.waitFor(() -> rows(calendars).get(0).equals("Team: Shared with 1 person"));

        members.getAdapter().getView(0, null, members).findViewById(R.id.remove_button).performClick();
        // Removal asks for confirmation before the member is removed.
        answer(AlertDialog.BUTTON_POSITIVE);
        HostRule.waitFor(() -> members.getAdapter().getCount() == 1);
        // Lets work posted to the main thread run before both screens are torn down.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        mine.pause().stop().destroy();
    }

    @Test
    public void j48AsksForCalendarAccessFirstAndTellsOfAFailedLoad() {
        android.accounts.Account device = new android.accounts.Account(HostRule.EMAIL, "com.google");
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(host.device.app);
        String scope = "oauth2: " + com.google.api.services.calendar.CalendarScopes.CALENDAR;
        // A null token for the calendar scope leaves the account without access, so loading must
        // first ask for it.
        accounts.setAuthToken(device, scope, null);
        ActivityController<MyCalendarsActivity> mine = Robolectric.buildActivity(MyCalendarsActivity.class).setup();
        // The grant screen is started for a result. The test waits for it because loading runs off
        // the main thread.
        HostRule.waitFor(() -> shadowOf(mine.get()).peekNextStartedActivityForResult() != null);
        Intent grant = shadowOf(mine.get()).getNextStartedActivityForResult().intent;
        // With a token now stored, answering RESULT_OK lets the screen load, and the list fills
        // with the account's one calendar.
        accounts.setAuthToken(device, scope, "token-" + HostRule.EMAIL);
        shadowOf(mine.get()).receiveResult(grant, android.app.Activity.RESULT_OK, new Intent());
        ListView calendars = (ListView) mine.get().findViewById(R.id.calendar_list);
        HostRule.waitFor(() -> calendars.getAdapter().getCount() == 1);
        mine.pause().stop().destroy();

        // Refusing every call makes the load fail, which must close the screen and show
        // calendars_failed_to_load as a toast.
        host.device.server.refuse = call -> true;
        ActivityController<MyCalendarsActivity> refused = Robolectric.buildActivity(MyCalendarsActivity.class).setup();
        HostRule.waitFor(refused.get()::isFinishing);
        assertEquals(refused.get().getString(R.string.calendars_failed_to_load), ShadowToast.getTextOfLatestToast());
        refused.pause().stop().destroy();
    }
}
