/*
 * Launches MainActivity as the launcher does and checks where it sends the user, depending on the
 * stored preferences, the known account, the connectivity and the cached data. With a known
 * account, the first launch syncs before opening the tasks screen, while a later offline launch
 * opens the cache at once. Without a cache and without a connection, a dialog sends the user to
 * the account chooser. A launch carrying an edit action opens the given task in the editor.
 */
package com.garvonor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.garvonor.tasks.prefs.Preferences;
import com.garvonor.tasks.tutorial.TutorialActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J1 and J5: how MainActivity routes a launch, the first sync, and the offline cache. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Rebuilt for each test, so every test starts with its own preferences, device and servers.
     */
    @Rule
    public HostRule host = new HostRule();

    /**
     * Routing happens during setup, so the next started activity can be read as soon as this
     * returns.
     */
    private static Activity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees a later start, and
     * null means none is waiting.
     */
    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstLaunchWithoutAccountOpensTutorial() {
        assertEquals(TutorialActivity.class.getName(), nextStarted(launch()));
    }

    @Test
    public void laterLaunchWithoutAccountOrWithUnknownOneOpensChooser() {
        new Preferences(host.device.app).edit().putBoolean("firstOpen", false).commit();
        assertEquals(AccountsActivity.class.getName(), nextStarted(launch()));

        new Preferences(host.device.app).edit().putString("account.name", "gone@example.com").commit();
        assertEquals(AccountsActivity.class.getName(), nextStarted(launch()));
        assertEquals("No such account as 'gone@example.com'", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void knownAccountSyncsFirstThenShowsServerListsAndLaterStartsOffline() {
        host.useAccount();
        String groceries = host.device.server.tasks.addList(HostRule.EMAIL, "Groceries");
        host.device.server.tasks.addTask(HostRule.EMAIL, groceries, "Milk", null);

        Activity main = launch();
        // The contacting view is visible while the first sync is running.
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.contacting_google).getVisibility());
        List<String> started = new ArrayList<>();
        // nextStarted consumes what it returns, so a start seen during polling is kept in the list
        // rather than read again.
        HostRule.waitFor(() -> {
            String next = nextStarted(main);
            if (next != null) started.add(next);
            return !started.isEmpty();
        });
        assertEquals(TasksActivity.class.getName(), started.get(0));
        List<String> titles = new ArrayList<>();
        for (ListData list : UiAccount.data().lists) titles.add(list.title);
        assertEquals("[My Tasks, Groceries]", titles.toString());
        assertEquals("Milk", UiAccount.data().lists.get(1).tasks.get(0).title);
        // The account's registration with the backend lands after the tasks screen opens, so it is
        // awaited separately.
        HostRule.waitFor(() -> host.device.server.backend.registrations.contains(HostRule.EMAIL));

        // J5: without a connection the cache is shown straight away.
        shadowOf((ConnectivityManager) host.device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Once a sync has filled the cache, an offline launch goes straight to the tasks screen.
        assertEquals(TasksActivity.class.getName(), nextStarted(launch()));
    }

    @Test
    public void noCacheAndNoConnectionAsksToChooseAnotherAccount() {
        host.useAccount();
        shadowOf((ConnectivityManager) host.device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity main = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.no_cache_and_no_connectivity_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The chooser is started from work posted to the main looper after OK, so the looper is
        // idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AccountsActivity.class.getName(), nextStarted(main));
    }

    @Test
    public void theEditActionOpensTheTaskInTheEditor() {
        Account account = host.syncedAccount();
        Bundle task = new Bundle();
        task.putString("task.list.id", account.data.lists.get(0).localId);
        task.putString("task.id", "some-task");
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("action", "edit").putExtra("bundle", task)).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TaskEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("some-task", next.getStringExtra("task.id"));
    }
}
