/*
 * Checks two-way sync between the app and the tasks server. setUp puts Groceries with Milk and
 * Eggs on the server and authorizes a fresh UI account without syncing, so each test begins with
 * sync() to pull them in. Local changes go through edit(), which locks dataSync and pokes the
 * account. sync() and syncBy() then wait for one sync to end, and serverTasks() reads back the
 * server's state. The refuse predicate makes the server fail chosen calls, which shows that failed
 * changes are sent again.
 */
package com.garvonor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garvonor.host.TasksApi;
import com.google.api.services.tasks.model.Task;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** J4: two-way sync with the tasks server, and the merge rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Rebuilt for each test, so every test starts with its own servers and account.
     */
    @Rule
    public HostRule host = new HostRule();

    /**
     * The in-process tasks server that host.device.server.tasks holds, read directly to check what
     * the app sent.
     */
    private TasksApi server;
    /**
     * Server id of Groceries, used both to look up the local list and to query the server's tasks.
     */
    private String groceries;
    /**
     * Also set as the UI account in setUp, so UiAccount calls act on this same object.
     */
    private Account account;

    @Before
    public void setUp() {
        // authorize must succeed here, or every test below would sync without access.
        host.useAccount();
        server = host.device.server.tasks;
        groceries = server.addList(HostRule.EMAIL, "Groceries");
        server.addTask(HostRule.EMAIL, groceries, "Milk", null);
        server.addTask(HostRule.EMAIL, groceries, "Eggs", null);
        account = new Account(HostRule.EMAIL);
        UiAccount.setAccount(account);
        assertTrue(account.authorize(host.device.app));
    }

    /** Syncs as the refresh menu item does, and waits for the end. */
    private void sync() {
        syncBy(UiAccount::sync);
    }

    /**
     * The listener is added before start runs so that a sync ending quickly is still seen, and it
     * removes itself so later syncs do not reuse it; the flag sits in an array because the
     * anonymous class can only capture effectively final locals.
     */
    private void syncBy(Runnable start) {
        final boolean[] ended = {false};
        account.addSyncListener(new Account.OnSyncListener() {
            @Override
            public void onSyncBegin() {
            }

            @Override
            public void onSyncEnd(boolean modified) {
                ended[0] = true;
                account.removeSyncListener(this);
            }
        });
        start.run();
        HostRule.waitFor(() -> ended[0]);
    }

    private ListData groceries() {
        return account.getList(groceries);
    }

    /**
     * A missing task throws rather than returning null, so the failure names the title;
     * theRefreshMenuItemSyncs relies on this to check that Butter arrived.
     */
    private TaskData task(String title) {
        for (TaskData task : groceries().tasks) if (title.equals(task.title)) return task;
        throw new AssertionError("No task " + title);
    }

    /**
     * Tasks appear in server order, completed ones marked "(done)", subtasks followed by "under"
     * and their parent's title, as in [Bread, Brown eggs under Bread].
     */
    private String serverTasks() {
        List<String> out = new ArrayList<>();
        for (Task task : server.getTasks(HostRule.EMAIL, groceries)) {
            String parent = task.getParent() == null ? "" : " under " + find(task.getParent()).getTitle();
            out.add(task.getTitle() + ("completed".equals(task.getStatus()) ? " (done)" : "") + parent);
        }
        return out.toString();
    }

    private Task find(String id) {
        for (Task task : server.getTasks(HostRule.EMAIL, groceries)) if (task.getId().equals(id)) return task;
        return null;
    }

    /**
     * The change runs under dataSync, and poke comes after the lock is released.
     */
    private void edit(Runnable change) {
        synchronized (account.dataSync) {
            change.run();
        }
        UiAccount.poke();
    }

    /** A task made in the app, not yet on the server, at the top of the list. */
    private void addAtTop(String title) {
        // The task has only local identifiers and a createdDate, so the next sync has to insert it
        // on the server.
        TaskData task = new TaskData();
        task.generateId();
        task.title = title;
        task.list = groceries();
        task.createdDate = new Date();
        groceries().add(task, 0, null);
    }

    @Test
    public void changesMadeInTheAppReachTheServer() {
        sync();
        edit(() -> {
            addAtTop("Bread");
            task("Milk").setCompleted(true);
            TaskData eggs = task("Eggs");
            eggs.title = "Brown eggs";
            eggs.titleModified = new Date();
        });
        sync();
        assertEquals("[Bread, Brown eggs, Milk (done)]", serverTasks());

        edit(() -> {
            // Moving Brown eggs to index 0 under Bread makes it Bread's subtask, which serverTasks
            // shows as "under Bread".
            groceries().move(task("Brown eggs"), 0, task("Bread"));
            groceries().delete(task("Milk"));
            task("Milk").deletedDate = new Date(System.currentTimeMillis() - 5000); // the undo time is over
        });
        sync();
        assertEquals("[Bread, Brown eggs under Bread]", serverTasks());

        edit(() -> {
            task("Bread").setCompleted(true);
            // Bread is completed, and Brown eggs sits under it, so clearing completed tasks
            // empties the server list.
            groceries().clearCompleted = true;
        });
        sync();
        assertEquals("[]", serverTasks());
    }

    @Test
    public void serverChangesComeInUnlessTheAppChangedTheTaskSince() {
        sync();
        for (Task task : server.getTasks(HostRule.EMAIL, groceries)) {
            server.renameTask(HostRule.EMAIL, groceries, task.getId(), task.getTitle() + " (server)");
        }
        edit(() -> {
            TaskData eggs = task("Eggs");
            eggs.title = "Eggs (app)";
            eggs.titleModified = new Date(System.currentTimeMillis() + 2000);
        });
        sync();
        List<String> titles = new ArrayList<>();
        for (TaskData task : groceries().tasks) titles.add(task.title);
        assertEquals("[Milk (server), Eggs (app)]", titles.toString());
        assertEquals("[Milk (server), Eggs (app)]", serverTasks());
    }

    @Test
    public void changesTheServerFailedToTakeAreSentAgain() {
        sync();
        edit(() -> {
            TaskData eggs = task("Eggs");
            eggs.title = "Brown eggs";
            eggs.titleModified = new Date();
        });
        // With PUT refused, the rename fails; clearing refuse lets the next sync send it.
        host.device.server.refuse = call -> call.method.equals("PUT");
        sync();
        host.device.server.refuse = null;
        sync();
        assertEquals("[Milk, Brown eggs]", serverTasks());

        edit(() -> task("Milk").deletedDate = new Date(System.currentTimeMillis() - 5000));
        host.device.server.refuse = call -> call.method.equals("DELETE");
        sync();
        host.device.server.refuse = null;
        sync();
        assertEquals("[Brown eggs]", serverTasks());

        // The insert fails, and an edit made meanwhile drops that sync's result.
        edit(() -> addAtTop("Bread"));
        // The predicate refuses the first POST only, clears itself and pokes the account during
        // that call, so the first sync's insert fails and the poke drops that sync's result; the
        // second sync inserts Bread.
        host.device.server.refuse = call -> {
            if (!call.method.equals("POST")) return false;
            host.device.server.refuse = null;
            account.poke();
            return true;
        };
        sync();
        sync();
        assertEquals("[Bread, Brown eggs]", serverTasks());
    }

    @Test
    public void aMissingDefaultListIdIsFetchedAgain() {
        sync();
        edit(() -> account.data.defaultListId = null);
        sync();
        assertEquals(account.data.lists.get(0).id, account.data.defaultListId);
    }

    @Test
    public void theRefreshMenuItemSyncs() {
        sync();
        ActivityController<TasksActivity> tasks = Robolectric.buildActivity(TasksActivity.class,
                new Intent().putExtra("list_id", groceries)).setup();
        server.addTask(HostRule.EMAIL, groceries, "Butter", null);
        syncBy(() -> assertTrue(shadowOf(tasks.get()).clickMenuItem(R.id.action_update)));
        task("Butter");
        tasks.pause().stop().destroy();
    }

    @Test
    public void everyPageOfListsAndTasksIsSynced() {
        for (int i = 0; i < 25; i++) server.addTask(HostRule.EMAIL, groceries, "Item " + i, null);
        for (int i = 0; i < 21; i++) server.addList(HostRule.EMAIL, "List " + i);
        sync();
        assertEquals(23, account.data.lists.size());
        assertEquals(27, groceries().tasks.size());
    }
}
