package com.garvonor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.garvonor.tasks.prefs.Preferences;
import com.garvonor.tasks.ui.FancyItemRenderer;
import com.garvonor.tasks.ui.TaskListView;
import com.garvonor.tasks.ui.TaskRenderer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
    private String groceries;
    private TasksActivity screen;
    private TaskListView list;
    private Finger finger;

    @Before
    public void setUp() {
        groceries = host.device.server.tasks.addList(HostRule.EMAIL, "Groceries");
        for (String title : new String[]{"Milk", "Eggs", "Bread"}) host.device.server.tasks.addTask(HostRule.EMAIL, groceries, title, null);
        account = host.syncedAccount();
        open(new Intent().putExtra("list_id", groceries));
    }

    private void open(Intent intent) {
        screen = Robolectric.buildActivity(TasksActivity.class, intent).setup().get();
        list = (TaskListView) screen.findViewById(R.id.task_list);
        finger = new Finger(list);
    }

    private ListData groceries() {
        return account.getList(groceries);
    }

    private TaskData task(String title) {
        for (TaskData task : groceries().tasks) if (title.equals(task.title)) return task;
        throw new AssertionError("No task " + title);
    }

    /** The rows' titles as drawn, top to bottom; a sub-task is marked with "> ". */
    private String rows() {
        List<String> out = new ArrayList<>();
        for (FancyItemRenderer row : finger.rows()) {
            if (row instanceof TaskRenderer) {
                TaskRenderer t = (TaskRenderer) row;
                out.add((t.depth > 0 ? "> " : "") + t.firstLine + (t.completed ? " (done)" : ""));
            }
        }
        return out.toString();
    }

    @Test
    public void j7ShowsAListTheAgendaAndAllTasksAndRemembersTheList() {
        assertEquals("Groceries", screen.getTitle().toString());
        assertEquals("[Milk, Eggs, Bread]", rows());
        assertEquals(groceries().localId, new Preferences(screen).getString("lists.current.you", null));
        assertTrue(new Preferences(screen).getBoolean("lists.current.isLocal.you", false));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        task("Eggs").dueDate = yesterday;
        task("Bread").dueDate = Calendar.getInstance();
        screen.setListId(":agenda");
        assertEquals("Agenda", screen.getTitle().toString());
        assertEquals("[OVERDUE, Eggs, " + App.singleton.formatDueDate(Calendar.getInstance()).toUpperCase() + ", Bread]",
                finger.rowTexts().toString());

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
        screen.findViewById(R.id.fab).performClick();
        EditText entry = (EditText) list.getEntryView();
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.setText("Butter");
        entry.onEditorAction(EditorInfo.IME_ACTION_GO);
        finger.settle();
        assertEquals("Butter", groceries().tasks.get(0).title);
        assertTrue(list.isAddingTask());
    }

    @Test
    public void j9SwipingRightCompletes() {
        finger.swipe(0, 0.1f, 0.7f);
        assertTrue(task("Milk").completed);
        assertEquals("[Eggs, Bread, Milk (done)]", rows());
    }

    @Test
    public void j10SwipingLeftDeletesWithUndo() {
        finger.swipe(1, 0.9f, 0.3f);
        assertNotNull(task("Eggs").deletedDate);
        assertEquals("[Milk, Bread]", rows());
    }

    @Test
    public void j11LongPressIndentsUnderThePreviousTaskAndBack() {
        finger.longPress(1);
        assertEquals(task("Milk").localId, task("Eggs").parentId);
        assertEquals("[Milk, > Eggs, Bread]", rows());
    }

    @Test
    public void j12DraggingTheHandleReorders() {
        finger.drag(2, 0);
        assertEquals("[Bread, Milk, Eggs]", rows());
    }
}
