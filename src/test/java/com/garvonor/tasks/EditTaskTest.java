/*
 * Tests the task editor on Milk, a task in a synced Groceries list with a subtask Cream. setUp
 * creates these on the server, syncs, finds the local copies, and opens TaskEditActivity with
 * their local list and task ids. Tests change fields or use the date and time pickers, close with
 * the save or cancel menu item, and then check the same TaskData object, so the editor's changes
 * land on the account's data in place. Tests that change milk first rebuild the editor from the
 * same intent, so the fields load the change.
 */
package com.garvonor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** J26: editing a task. */
@RunWith(RobolectricTestRunner.class)
public class EditTaskTest {
    @Rule
    public HostRule host = new HostRule();

    private Account account;
    private String groceries;
    private ListData list;
    private TaskData milk;
    private ActivityController<TaskEditActivity> controller;
    private TaskEditActivity editor;

    @Before
    public void setUp() {
        groceries = host.device.server.tasks.addList(HostRule.EMAIL, "Groceries");
        String milkId = host.device.server.tasks.addTask(HostRule.EMAIL, groceries, "Milk", null);
        // Cream gets Milk's server id as its parent, giving Milk one subtask.
        host.device.server.tasks.addTask(HostRule.EMAIL, groceries, "Cream", milkId);
        account = host.syncedAccount();
        list = account.getList(groceries);
        // Looked up by server id; the editor is opened by the local ids of these objects.
        milk = list.getTask(milkId);
        controller = Robolectric.buildActivity(TaskEditActivity.class, new Intent()
                .putExtra("task.list.id", list.localId).putExtra("task.id", milk.localId)).setup();
        editor = controller.get();
    }

    private View view(int id) {
        return editor.findViewById(id);
    }

    private void close(int menuItem) {
        shadowOf(editor).clickMenuItem(menuItem);
        // The activity is destroyed after the menu item so the checks run only once the editor has
        // fully closed.
        controller.pause().stop().destroy();
    }

    @Test
    public void editsAndSaves() {
        assertEquals("Milk", ((EditText) view(R.id.edit_task_title)).getText().toString());
        ((EditText) view(R.id.edit_task_title)).setText("Oat milk");
        ((EditText) view(R.id.edit_task_notes)).setText("Two cartons");
        ((CheckBox) view(R.id.check_task_completed)).setChecked(true);
        // Sets the due date to tomorrow, which is later checked by day of month.
        view(R.id.btn_task_settomorrow).performClick();
        view(R.id.btn_task_duetime).performClick();
        // The time picker opened by the due time button is the newest dialog; 9:30 is set on it
        // and confirmed.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        close(R.id.action_saveedit);

        assertEquals("Oat milk", milk.title);
        assertEquals("Two cartons", milk.notes);
        assertTrue(milk.completed);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), milk.dueDate.get(Calendar.DAY_OF_MONTH));
        assertTrue(milk.dueTimeSet);
        assertEquals(9, milk.dueHour);
    }

    @Test
    public void pickedDueDateRemovedNotesAndCancel() {
        milk.notes = "Skimmed";
        // A new editor built from the same intent loads the notes just set on milk.
        controller = Robolectric.buildActivity(TaskEditActivity.class, editor.getIntent()).setup();
        editor = controller.get();
        view(R.id.btn_task_duedate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months start at zero, so MARCH names the third month.
        date.updateDate(2030, Calendar.MARCH, 4);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        view(R.id.btn_remove_notes).performClick();
        // Removing notes asks for confirmation first; confirming empties the notes field.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) view(R.id.edit_task_notes)).getText().toString());
        close(R.id.action_saveedit);
        Calendar due = (Calendar) milk.dueDate.clone();
        // Read on a copy in GMT, so milk's calendar is left as it is and the day and year come out
        // as stored in GMT.
        due.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertEquals(4, due.get(Calendar.DAY_OF_MONTH));
        assertEquals(2030, due.get(Calendar.YEAR));
        assertEquals("", milk.notes);

        controller = Robolectric.buildActivity(TaskEditActivity.class, editor.getIntent()).setup();
        editor = controller.get();
        ((EditText) view(R.id.edit_task_title)).setText("Not saved");
        // The title change and the date removal are both discarded by cancel, so Milk keeps its
        // title and due date.
        view(R.id.btn_task_removedate).performClick();
        close(R.id.action_canceledit);
        assertEquals("Milk", milk.title);
        assertNotNull(milk.dueDate);
    }

    @Test
    public void remindersStayLockedWithoutTheUnlock() {
        // Without the reminder unlock, the reminder views are hidden and an upgrade button shows
        // in their place.
        assertEquals(View.GONE, view(R.id.reminders_view).getVisibility());
        assertFalse(view(R.id.check_task_reminder).isShown());
        assertEquals(View.VISIBLE, view(R.id.btn_reminders_upgrade).getVisibility());
        view(R.id.btn_reminders_upgrade).performClick();
        // The store is started for a result, not as a plain start.
        assertEquals(StoreActivity.class.getName(), shadowOf(editor).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void dueDatesReadTheSameInTheRowTheEditorAndThePickerWestOfGmt() {
        TimeZone zone = TimeZone.getDefault();
        // New York is west of GMT, so midnight GMT on 4 March is the evening of 3 March there; the
        // editor, the row text and the picker must all still show the 4th.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            milk.dueDate = new GregorianCalendar(TimeZone.getTimeZone("GMT")); // as a sync stores 2027-03-04
            // Clearing drops the current time of day, so the calendar holds midnight GMT of the
            // date set next.
            milk.dueDate.clear();
            milk.dueDate.set(2027, Calendar.MARCH, 4);
            controller = Robolectric.buildActivity(TaskEditActivity.class, editor.getIntent()).setup();
            editor = controller.get();
            assertEquals("Thursday, March 4, 2027", ((TextView) view(R.id.btn_task_duedate)).getText().toString());
            assertEquals("Thu, Mar 4, 2027", App.singleton.formatDueDate(milk.dueDate)); // the row's text
            view(R.id.btn_task_duedate).performClick();
            assertEquals(4, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getDayOfMonth());
        } finally {
            // Restores the default zone so later tests keep theirs.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void movingToAnotherListCopiesTheTaskWithItsSubtasks() {
        milk.dueDate = Calendar.getInstance();
        milk.dueTimeSet = true;
        // A due time of 18:15 is set, to check that the move carries it to the copy.
        milk.dueHour = 18;
        milk.dueMinute = 15;
        controller = Robolectric.buildActivity(TaskEditActivity.class, editor.getIntent()).setup();
        editor = controller.get();
        ((Spinner) view(R.id.spinner_edittask_list)).setSelection(0);
        ((Spinner) view(R.id.spinner_repeat_type)).setSelection(TaskData.REPEAT_TYPE_WEEKLY);
        // Selection 0 in the list spinner is My Tasks, so saving moves the task out of Groceries
        // along with the weekly repeat just chosen.
        close(R.id.action_saveedit);
        // The original is marked deleted, not moved; a new copy is made in My Tasks.
        assertNotNull(milk.deletedDate);
        ListData myTasks = account.data.lists.get(0);
        // My Tasks ends with two tasks: the copy of Milk first and the copy of Cream second.
        assertEquals(2, myTasks.tasks.size());
        TaskData copy = myTasks.tasks.get(0);
        TaskData child = myTasks.tasks.get(1);
        assertEquals("Milk", copy.title);
        // A null id means the copy does not yet exist on the server.
        assertNull(copy.id);
        assertTrue(copy.dueTimeSet);
        assertEquals(18, copy.dueHour);
        assertEquals(15, copy.dueMinute);
        assertEquals(TaskData.REPEAT_TYPE_WEEKLY, copy.repeatType);
        assertEquals("Cream", child.title);
        // The child points at the copy's local id, so the subtask tree is kept in the new list.
        assertEquals(copy.localId, child.parentId);
        // Cream, the second task in Groceries, is marked deleted along with Milk.
        assertNotNull(list.tasks.get(1).deletedDate);
    }

    @Test
    public void repeatsWeeklyWithTheNextDateNotice() {
        ((Spinner) view(R.id.spinner_repeat_type)).setSelection(TaskData.REPEAT_TYPE_WEEKLY);
        // The spinner's selection reaches its listener through posted work, so the main looper
        // runs it before the notice is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView notice = (TextView) view(R.id.text_task_repeatnotice);
        // A weekly repeat with no day chosen shows the blank interval notice.
        assertEquals(editor.getString(R.string.repeat_weekly_interval_blank), notice.getText().toString());
        ((CheckBox) view(R.id.check_repeat_days_mon)).setChecked(true);
        assertTrue(notice.getText().toString(), notice.getText().toString().contains("Mon"));
        close(R.id.action_saveedit);
        assertEquals(TaskData.REPEAT_TYPE_WEEKLY, milk.repeatType);
        // Checking only Monday stores the Monday mask alone.
        assertEquals(TaskData.REPEAT_WEEKLY_MON, milk.repeatWeeklyMask);
        assertNotNull(milk.lastRepeatDate);
    }
}
