/*
 * Checks the list and task model rules under Robolectric, with no host or server. Each test starts
 * from an empty ListData, adds tasks through add, and reads the result back through tree, which
 * flattens order, depth, completion and deletion into one string that a single assertEquals can
 * compare. The later tests leave the tree aside and check the task comparators, a theme's row
 * background layers and colour blending, separate preference stores and the file mutex.
 */
package com.garvonor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.LayerDrawable;

import com.garvonor.tasks.prefs.Preferences;
import com.garvonor.tasks.themes.Theme;
import com.garvonor.tasks.themes.ThemeProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The rules the tasks screen and sync rest on: the list's tree, completion, the sort orders, row
 * backgrounds, preference stores and the sync mutex.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * Replaced in setUp, so no test sees another's tasks.
     */
    private ListData list;

    @Before
    public void setUp() {
        list = new ListData();
        // tree iterates list.tasks directly, so each test needs an empty, non-null list to start
        // from.
        list.tasks = new ArrayList<>();
    }

    private TaskData add(String title, TaskData parent) {
        TaskData task = new TaskData();
        // Gives the task its localId; the move test compares a child's parentId against that id.
        task.generateId();
        task.title = title;
        // A null parent adds the task at the top level.
        list.add(task, parent);
        return task;
    }

    private String tree() {
        List<String> out = new ArrayList<>();
        for (TaskData task : list.tasks) {
            String indent = "";
            // One '>' per level of depth, so a grandchild at depth 2 gets ">>".
            for (int i = list.getDepthOfTask(task); i > 0; i--) indent += ">";
            // For example, a completed child at depth 1 prints as ">A1*", and a deleted top-level
            // task as "A-".
            out.add(indent + task.title + (task.completed ? "*" : "") + (task.deletedDate != null ? "-" : ""));
        }
        return out.toString();
    }

    @Test
    public void movingATaskCarriesItsSubtree() {
        TaskData a = add("A", null);
        add("A1", a);
        add("A2", a);
        TaskData b = add("B", null);
        // Moves A to top-level position 1, after B; A1 and A2 travel with it and keep their depth.
        list.move(a, 1, null);
        assertEquals("[B, A, >A1, >A2]", tree());
        // Moving under B deepens the whole subtree by one level and points A's parentId at B.
        list.move(a, 0, b);
        assertEquals("[B, >A, >>A1, >>A2]", tree());
        assertEquals(b.localId, a.parentId);
    }

    @Test
    public void completingCascadesAndMovesTheTaskLastAmongItsSiblings() {
        TaskData a = add("A", null);
        add("A1", a);
        add("B", null);
        // Completing A also completes A1, and the pair moves after B.
        a.setCompleted(true);
        assertEquals("[B, A*, >A1*]", tree());
        a.setCompleted(false);
        // Uncompleting takes the pair back ahead of B.
        assertEquals("[A, >A1, B]", tree());

        // With moveCompletedTasks off, completion still cascades but leaves the order as it was.
        new Preferences(App.singleton).edit().putBoolean("moveCompletedTasks", false).commit();
        a.setCompleted(true);
        assertEquals("[A*, >A1*, B]", tree());
    }

    @Test
    public void deletingAndUndoingCoverTheSubtree() {
        TaskData a = add("A", null);
        TaskData a1 = add("A1", a);
        add("B", null);
        // Deletion marks A and A1 with a deletedDate but keeps both in the list.
        list.delete(a);
        assertEquals("[A-, >A1-, B]", tree());
        assertNotNull(a1.deletedDate);
        list.undoDelete(a);
        assertNull(a1.deletedDate);
        assertEquals("[A, >A1, B]", tree());
    }

    @Test
    public void sortOrdersPutCompletedTasksLast() {
        TaskData b = add("banana", null);
        TaskData a = add("Apple", null);
        TaskData c = add("cherry", null);
        TaskData done = add("Almond", null);
        // Set directly rather than through setCompleted, so nothing moves in the list itself.
        done.completed = true;
        List<TaskData> tasks = new ArrayList<>(list.tasks);
        // Almond would sort first by name but comes last because it is completed.
        tasks.sort(new Utils.TaskByNamesComparer());
        assertEquals(Arrays.asList(a, b, c, done), tasks);

        Calendar today = Calendar.getInstance();
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        c.dueDate = tomorrow;
        b.dueDate = today;
        done.dueDate = today;
        tasks.sort(new Utils.TaskByDueDatesComparer());
        // Dated tasks come first by date (banana today, cherry tomorrow), then the undated Apple;
        // done is due today yet still goes last.
        assertEquals(Arrays.asList(b, c, a, done), tasks);
    }

    @Test
    public void rowsOfTheWhiteThemeKeepTheirOwnBordersAndFadesReachHalfAlpha() {
        Theme white = ThemeProvider.getTheme("White");
        LayerDrawable tall = (LayerDrawable) white.getTaskBG(0, 2, 100);
        // Bounds are set before the layers are read, since the layers' bounds are taken from them.
        tall.setBounds(0, 0, 10, 100);
        LayerDrawable low = (LayerDrawable) white.getTaskBG(1, 2, 50);
        low.setBounds(0, 0, 10, 50);
        // The second layer starts 1dp above the bottom of the 100-pixel-tall row.
        assertEquals(100 - Utils.dp(1), tall.getDrawable(1).getBounds().top);
        // Half of 255 is 127.5, and the expected alpha 0x7f is 127, so the blend drops the
        // fraction.
        assertEquals(0x7f000000, Utils.colorLerp(0xff000000, 0x00000000, 0.5f));
    }

    @Test
    public void preferenceStoresAndTheSyncMutexKeepToThemselves() throws Exception {
        Preferences widget = new Preferences(App.singleton, "widget");
        // Written to the store named "widget"; the next line shows that the default store does not
        // see it.
        widget.edit().putString("theme", "Heat").commit();
        assertNull(new Preferences(App.singleton).getString("theme", null));
        assertEquals("Heat", widget.getString("theme", null));

        File file = new File(App.singleton.getFilesDir(), "test.lock");
        FileMutex mutex = new FileMutex(file);
        mutex.lock();
        // A second channel can still lock the file while the mutex reports itself locked.
        assertTrue(mutex.isLocked());
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            assertNotNull(raf.getChannel().tryLock()); // no OS lock is left held
        }
        mutex.unlock();
        assertFalse(mutex.isLocked());
    }

    @Test
    public void aTaskWithoutAPreviousSiblingHasNoneToIndentUnder() {
        TaskData a = add("A", null);
        TaskData a1 = add("A1", a);
        TaskData a2 = add("A2", a);
        TaskData b = add("B", null);
        // A1 is its parent's first child, so it has nothing before it; A2 gets A1, and B gets A,
        // passing over A's children.
        assertNull(list.getPreviousSubtask(a1, 3));
        assertEquals(a1, list.getPreviousSubtask(a2, 3));
        assertEquals(a, list.getPreviousSubtask(b, 3));
        // The siblings that follow A1 under the same parent.
        assertEquals(Arrays.asList(a2), list.getNextUpBranchedSiblings(a1, 0));
    }
}
