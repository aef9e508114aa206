/*
 * Drives the tasks screen with Robolectric as a user would, against the fake server and synced
 * account that HostRule provides. setUp puts a Groceries list with Milk, Eggs and Bread on the
 * server, syncs it into the account, then opens TasksActivity on that list. Each open() records
 * its controller so that tearDown can close every screen a test opened, including the extra ones
 * the j18 tests open. Assertions read the same shared account data two ways: directly through
 * groceries() and task(), and as drawn through a Finger wrapped around the screen's TaskListView.
 * Tests that change task fields directly see the change in the rows once the screen redraws, after
 * setListId or a menu action.
 */
package com.garvonor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.speech.RecognizerIntent;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.garvonor.tasks.prefs.Preferences;
import com.garvonor.tasks.ui.FancyItemRenderer;
import com.garvonor.tasks.ui.FancyListView;
import com.garvonor.tasks.ui.TaskListView;
import com.garvonor.tasks.ui.TaskRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** J7 to J18: the tasks screen, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class TasksScreenTest {
    @Rule
    public HostRule host = new HostRule();

    private Account account;
    /**
     * The server's id for the Groceries list, returned by addList; it is used both as the
     * "list_id" extra and as the key for account.getList.
     */
    private String groceries;
    /**
     * screen, list and finger are replaced by each open(), so they always refer to the most
     * recently opened screen.
     */
    private TasksActivity screen;
    private TaskListView list;
    private Finger finger;

    @Before
    public void setUp() {
        // The tasks are put on the server before syncedAccount() so that the sync brings them in,
        // in the order Milk, Eggs, Bread that the row assertions expect.
        groceries = host.device.server.tasks.addList(HostRule.EMAIL, "Groceries");
        for (String title : new String[]{"Milk", "Eggs", "Bread"}) host.device.server.tasks.addTask(HostRule.EMAIL, groceries, title, null);
        account = host.syncedAccount();
        open(new Intent().putExtra("list_id", groceries));
    }

    /**
     * This is filled by open() and emptied by nobody; field initialisers run when the test
     * instance is built, before setUp calls open().
     */
    private final List<ActivityController<TasksActivity>> mOpened = new ArrayList<>();

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the list view exists and
        // has drawn when it is looked up below.
        ActivityController<TasksActivity> controller = Robolectric.buildActivity(TasksActivity.class, intent).setup();
        mOpened.add(controller);
        screen = controller.get();
        list = (TaskListView) screen.findViewById(R.id.task_list);
        finger = new Finger(list);
    }

    /** Closes the screens, which stops their sync timers. */
    @After
    public void tearDown() {
        // Each screen is paused, stopped and destroyed in lifecycle order. The extra screen in
        // j7ClosingTheScreenEndsItsDrawingLoops is not recorded here because that test closes it
        // itself.
        for (ActivityController<TasksActivity> controller : mOpened) controller.pause().stop().destroy();
    }

    /**
     * The list is looked up by its server id on each call, so it always reflects the account's
     * current in-memory data rather than a snapshot.
     */
    private ListData groceries() {
        return account.getList(groceries);
    }

    private TaskData task(String title) {
        // This is a linear search that returns the first exact title match; failing with a named
        // AssertionError makes a missing task clear instead of causing a later
        // NullPointerException.
        for (TaskData task : groceries().tasks) if (title.equals(task.title)) return task;
        throw new AssertionError("No task " + title);
    }

    /** The rows' titles as drawn, top to bottom; a sub-task is marked with "> ". */
    private String rows() {
        // Only TaskRenderer rows are kept, so headings such as OVERDUE are left out here but kept
        // by finger.rowTexts(). For example, Eggs indented under Milk after Milk is completed
        // gives "[Milk (done), > Eggs, Bread]".
        List<String> out = new ArrayList<>();
        for (FancyItemRenderer row : finger.rows()) {
            if (row instanceof TaskRenderer) {
                TaskRenderer t = (TaskRenderer) row;
                out.add((t.depth > 0 ? "> " : "") + t.firstLine + (t.completed ? " (done)" : ""));
            }
        }
        return out.toString();
    }

    /**
     * A depth-first search in child order that returns the first TextView whose whole text
     * matches, ignoring case, or null if none does. The case-insensitive match lets "UNDO" find
     * the undo action whatever casing it is drawn in.
     */
    private static View findText(View view, String text) {
        if (view instanceof android.widget.TextView && text.equalsIgnoreCase(((android.widget.TextView) view).getText().toString())) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void j7ShowsAListTheAgendaAndAllTasksAndRemembersTheList() {
        assertEquals("Groceries", screen.getTitle().toString());
        assertEquals("[Milk, Eggs, Bread]", rows());
        // Opening a list stores its localId under "lists.current.you" and marks it local, so the
        // same list can be reopened later.
        assertEquals(groceries().localId, new Preferences(screen).getString("lists.current.you", null));
        assertTrue(new Preferences(screen).getBoolean("lists.current.isLocal.you", false));

        // Eggs is due yesterday and Bread today, while Milk has no due date. The agenda therefore
        // shows Eggs under OVERDUE, Bread under a heading of today's formatted date in upper case,
        // and leaves out Milk.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        task("Eggs").dueDate = yesterday;
        task("Bread").dueDate = Calendar.getInstance();
        screen.setListId(":agenda");
        assertEquals("Agenda", screen.getTitle().toString());
        assertEquals("[OVERDUE, Eggs, " + App.singleton.formatDueDate(Calendar.getInstance()).toUpperCase() + ", Bread]",
                finger.rowTexts().toString());

        // The task is added to the account's first list in memory only, with no server call. All
        // Tasks must show it next to the Groceries tasks; containsAll checks neither order nor
        // headings.
        ListData myTasks = account.data.lists.get(0);
        TaskData call = new TaskData();
        call.generateId();
        call.title = "Call mom";
        call.list = myTasks;
        myTasks.add(call);
        screen.setListId(":all");
        assertEquals("All Tasks", screen.getTitle().toString());
        assertTrue(finger.rowTexts().containsAll(Arrays.asList("Call mom", "Milk", "Eggs", "Bread")));
    }

    @Test
    public void j8TheButtonOpensTheEntryAndGoAddsAtTheTop() {
        // The floating button opens the entry row at the top.
        screen.findViewById(R.id.fab).performClick();
        EditText entry = (EditText) list.getEntryView();
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.setText("Butter");
        // GO submits the typed title. settle() lets the list finish moving before the new task is
        // checked at index 0, and the entry stays open for a further task.
        entry.onEditorAction(EditorInfo.IME_ACTION_GO);
        finger.settle();
        assertEquals("Butter", groceries().tasks.get(0).title);
        assertTrue(list.isAddingTask());
    }

    @Test
    public void j9SwipingRightCompletes() {
        // On row 0 (Milk) the fraction rises from 0.1 to 0.7, a rightward swipe as the test's name
        // says.
        finger.swipe(0, 0.1f, 0.7f);
        assertTrue(task("Milk").completed);
        // The completed task moves below the open ones and is marked as done.
        assertEquals("[Eggs, Bread, Milk (done)]", rows());
    }

    @Test
    public void j10SwipingLeftDeletesWithUndo() {
        // Eggs gets a reminder for tomorrow so that undo has an alarm it must schedule again.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        task("Eggs").reminderDate = tomorrow;
        // On row 1 (Eggs) the fraction falls from 0.9 to 0.3, a leftward swipe. It sets
        // deletedDate and removes the row at once.
        finger.swipe(1, 0.9f, 0.3f);
        assertNotNull(task("Eggs").deletedDate);
        assertEquals("[Milk, Bread]", rows());
        View root = screen.getWindow().getDecorView();
        assertNotNull(findText(root, "Task deleted."));
        findText(root, "UNDO").performClick();
        List<Long> alarms = new ArrayList<>();
        // Collects the trigger time of every alarm the shadow AlarmManager holds; the reminder's
        // exact millisecond time must be among them after the undo.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarms.add(alarm.triggerAtTime);
        }
        assertTrue(alarms.contains(tomorrow.getTimeInMillis())); // the reminder is set again
        // The rows are checked only after the list settles, because the restored row comes back
        // into place.
        finger.settle();
        assertEquals(null, task("Eggs").deletedDate);
        assertEquals("[Milk, Eggs, Bread]", rows());
    }

    @Test
    public void j7ClosingTheScreenEndsItsDrawingLoops() throws Exception {
        // A snapshot of the live threads, so that only threads started by the screen opened below
        // are checked.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<TasksActivity> other = Robolectric.buildActivity(TasksActivity.class, new Intent().putExtra("list_id", groceries)).setup();
        other.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // A new thread whose stack mentions FancyListSurface is a drawing loop of the closed
            // screen. It gets up to two seconds to end and must then be dead.
            if (before.contains(thread) || !Arrays.toString(thread.getStackTrace()).contains("FancyListSurface")) continue;
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void j11LongPressIndentsUnderThePreviousTaskAndBack() {
        // A long press on row 1 (Eggs) indents it under the task above, so its parentId becomes
        // Milk's localId. A second long press on the same row moves it back out.
        finger.longPress(1);
        assertEquals(task("Milk").localId, task("Eggs").parentId);
        assertEquals("[Milk, > Eggs, Bread]", rows());
        finger.longPress(1);
        assertEquals("[Milk, Eggs, Bread]", rows());
    }

    @Test
    public void j12DraggingTheHandleReorders() {
        // Dragging row 2 (Bread) to position 0 moves it to the top, and the others shift down one
        // place.
        finger.drag(2, 0);
        assertEquals("[Bread, Milk, Eggs]", rows());
    }

    @Test
    public void j8BottomEntryEditOnAddAndDiscard() {
        // editOnAdd opens the editor once a task is added, and multiAdd off closes the entry
        // afterwards; the test checks both effects below.
        Preferences prefs = new Preferences(screen);
        prefs.edit().putBoolean("editOnAdd", true).putBoolean("multiAdd", false).commit();
        // A tap below the rows adds at the bottom.
        finger.tapAt(finger.rows().get(2).getRenderY() + 200);
        // The entry is the same EditText for a top or a bottom add, and it is reused for the
        // second part of the test.
        EditText entry = (EditText) list.getEntryView();
        entry.setText("Butter");
        // Enter on key up submits. After the three existing tasks, the new one lands at index 3.
        entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        finger.settle();
        assertEquals("Butter", groceries().tasks.get(3).title);
        assertFalse(list.isAddingTask());
        // The editor is started with the new task's localId in the "task.id" extra.
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(TaskEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(task("Butter").localId, edit.getStringExtra("task.id"));

        // Back with a typed title asks first; Discard drops it.
        screen.findViewById(R.id.fab).performClick();
        entry.setText("Jam");
        // Back is sent while "Jam" is typed, so the screen asks before throwing the text away
        // instead of closing at once.
        entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.discard_task_dialog_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finger.settle();
        assertFalse(list.isAddingTask());
        // Only Butter was added, so the count stays at four after Jam is discarded.
        assertEquals(4, groceries().tasks.size());
    }

    @Test
    public void j13SortMenuSortsAsEachItemSays() {
        // Bread is due now and Milk in three days, while Eggs has no due date; the three sort
        // orders then give three different results.
        Calendar soon = Calendar.getInstance();
        Calendar later = (Calendar) soon.clone();
        later.add(Calendar.DAY_OF_MONTH, 3);
        task("Milk").dueDate = later;
        task("Bread").dueDate = soon;
        // Alphabetical sort is chosen on Groceries but checked after switching to All Tasks, so
        // the choice carries across lists.
        shadowOf(screen).clickMenuItem(R.id.action_sort_alphabetical);
        screen.setListId(":all");
        assertEquals("[Bread, Eggs, Milk]", rows());
        shadowOf(screen).clickMenuItem(R.id.action_sort_due);
        // By due date the soonest comes first, so Bread is followed by Milk, and Eggs, which has
        // no due date, comes last.
        assertEquals("[Bread, Milk, Eggs]", rows());
        shadowOf(screen).clickMenuItem(R.id.action_sort_date);
        // This sort gives back the order in which setUp added the tasks.
        assertEquals("[Milk, Eggs, Bread]", rows());
    }

    @Test
    public void j14ClearCompletedFromTheMenuAndByShaking() {
        task("Milk").setCompleted(true);
        // Clearing hides the completed tasks instead of deleting them, and it sets the list's
        // clearCompleted flag.
        shadowOf(screen).clickMenuItem(R.id.action_clear_completed);
        assertTrue(task("Milk").hidden);
        assertTrue(groceries().clearCompleted);
        assertEquals("[Eggs, Bread]", rows());

        task("Eggs").setCompleted(true);
        SensorManager sensors = (SensorManager) screen.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        // Six accelerometer readings alternate between +20 and -20 on x with 9.8 on z, a
        // back-and-forth shake. It clears the newly completed Eggs the same way the menu did.
        for (int i = 0; i < 6; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{i % 2 == 0 ? 20 : -20, 0, 9.8f}).build());
        }
        finger.settle();
        assertTrue(task("Eggs").hidden);
        assertEquals("[Bread]", rows());
    }

    @Test
    public void j15EmailsTheList() {
        // After this move the expected mail text shows Eggs nested under Milk.
        groceries().move(task("Eggs"), 0, task("Milk"));
        shadowOf(screen).clickMenuItem(R.id.action_email_list);
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Groceries", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Each task is written as "- " and its title, indented four spaces for each level of
        // nesting, with a newline after every task.
        assertEquals("- Milk\n    - Eggs\n- Bread\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void j16VoiceEntryAddsWhatWasSaidOrOffersARecogniser() {
        // No app resolves the speech intent yet, so the menu shows the unavailable dialog instead
        // of starting anything.
        shadowOf(screen).clickMenuItem(R.id.action_voice_entry);
        assertEquals(screen.getString(R.string.voice_entry_unavailable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Registering an activity for ACTION_RECOGNIZE_SPEECH lets the package manager find a
        // recogniser on the second try.
        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "com.example.speech";
        recogniser.activityInfo.name = "Recogniser";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(speech, recogniser);
        shadowOf(screen).clickMenuItem(R.id.action_voice_entry);
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // The recogniser returns two guesses; only the first, Flour, is added, at the top of the
        // list.
        ArrayList<String> heard = new ArrayList<>(Arrays.asList("Flour", "Flower"));
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("Flour", groceries().tasks.get(0).title);
    }

    @Test
    public void j17SearchShowsMatchingOpenTasksUnderTheirLists() {
        // Eggs is completed in Groceries, and the open task Eggplant is added to the first list,
        // so the search results must skip the completed match.
        task("Eggs").setCompleted(true);
        TaskData more = new TaskData();
        more.generateId();
        more.title = "Eggplant";
        more.list = account.data.lists.get(0);
        account.data.lists.get(0).add(more);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "egg")).setup().get();
        // The results list is the first child of the activity's content view.
        Finger results = new Finger((FancyListView) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("egg", search.getTitle().toString());
        // "egg" matches "Eggplant" regardless of case, which is shown under its list's heading.
        // Completed Eggs and the non-matching tasks are left out.
        assertEquals("[MY TASKS, Eggplant]", results.rowTexts().toString());
    }

    @Test
    public void j18AsksForAReviewOrAShareAndShowsWhatsNew() {
        // With openCount at 15 the newly opened screen asks for a review, and at 100 it asks for a
        // share instead.
        App.singleton.openCount = 15;
        open(new Intent().putExtra("list_id", groceries));
        assertEquals(screen.getString(R.string.review_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        App.singleton.openCount = 100;
        open(new Intent().putExtra("list_id", groceries));
        assertEquals(screen.getString(R.string.share_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The upgrade from version 1 to 2 in the preferences, together with the server's
        // whatsNewMinVersion of 2, makes a freshly opened screen show what's new. The test polls
        // because that dialog appears later than the screen itself.
        App.singleton.openCount = 2;
        host.device.server.backend.whatsNewMinVersion = 2;
        new Preferences(screen).edit().putBoolean("upgrade", true).putInt("upgradeFromVersion", 1).putInt("upgradeToVersion", 2).commit();
        open(new Intent().putExtra("list_id", groceries));
        HostRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()
                .equals(String.format(screen.getString(R.string.whats_new_in), App.singleton.getBuildName())));
    }

    @Test
    public void j18ThePrioritySyncTimerSyncsWhileTheScreenIsOpen() {
        // The new intervals are saved before another screen is opened, so that screen starts its
        // timer with them.
        new Preferences(screen).edit().putString("prioritySyncIntervalWifi", "300").putString("prioritySyncIntervalMobile", "300").commit();
        open(new Intent().putExtra("list_id", groceries));
        // Butter exists only on the server, so it can reach the account's list only through a sync
        // the timer runs.
        host.device.server.tasks.addTask(HostRule.EMAIL, groceries, "Butter", null);
        HostRule.waitFor(() -> {
            for (TaskData task : groceries().tasks) if ("Butter".equals(task.title)) return true;
            return false;
        });
    }
}
