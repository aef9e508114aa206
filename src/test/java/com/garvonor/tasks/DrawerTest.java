/*
 * Drives the task screen's navigation drawer with simulated taps, swipes, drags and dialog button
 * clicks, then checks the account's list data, the drawer's visible row texts and the activities
 * it starts. Each test starts from a server holding an extra list named Groceries, a synced
 * account, and a TasksActivity opened on the account's first list with the drawer opened through
 * the home item. Helpers find a row by its text, read or click the newest alert dialog, and read
 * the next started activity. After each action they let frames pass so animations and posted work
 * finish before the checks.
 */
package com.garvonor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import com.garvonor.tasks.prefs.HelpPreferenceFragment;
import com.garvonor.tasks.prefs.Preferences;
import com.garvonor.tasks.prefs.PreferencesActivity;
import com.github.amlcurran.showcaseview.ShowcaseView;

import com.garvonor.tasks.ui.DrawerListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/** J19 to J25: the drawer of lists, accounts and shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Gives the tests the simulated device and its server, reached through host.device.
     */
    @Rule
    public HostRule host = new HostRule();

    private Account account;
    private ActivityController<TasksActivity> controller;
    private TasksActivity screen;
    /**
     * Wraps the drawer's list view so rows can be tapped, swiped and dragged by position and their
     * texts read.
     */
    private Finger drawer;

    @Before
    public void setUp() {
        // Created before the sync, so the account holds My Tasks at index 0 and Groceries at index
        // 1, the indexes the tests below rely on.
        host.device.server.tasks.addList(HostRule.EMAIL, "Groceries");
        account = host.syncedAccount();
        // The screen opens on the first list's id, so Groceries is not shown until j19 picks it.
        controller = Robolectric.buildActivity(TasksActivity.class, new Intent().putExtra("list_id", account.data.lists.get(0).id)).setup();
        screen = controller.get();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Gives the drawer's opening time to finish before its rows are read; j19 checks that it
        // is open.
        Finger.frames(screen.getWindow().getDecorView(), 1000);
        drawer = new Finger((DrawerListView) screen.findViewById(R.id.drawer_lists));
    }

    @After
    public void tearDown() {
        // Null when a test has already destroyed the activity itself, so tearDown does not destroy
        // it a second time.
        if (controller != null) controller.pause().stop().destroy();
    }

    private int row(String text) {
        // A missing text fails with the whole row list, which shows what the drawer held instead.
        int index = drawer.rowTexts().indexOf(text);
        if (index < 0) throw new AssertionError(text + " not in " + drawer.rowTexts());
        return index;
    }

    @Test
    public void j19TappingAListShowsIt() {
        assertTrue(((DrawerLayout) screen.findViewById(R.id.drawer_layout)).isDrawerOpen(screen.findViewById(R.id.drawer_content)));
        drawer.tap(row("Groceries"));
        Finger.frames(screen.getWindow().getDecorView(), 1000);
        assertEquals("Groceries", screen.getTitle().toString());
    }

    private AlertDialog dialog() {
        // Robolectric keeps the most recently shown alert dialog, so this is the one the last
        // action opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String dialogTitle() {
        return shadowOf(dialog()).getTitle().toString();
    }

    private void clickDialog(int button) {
        dialog().getButton(button).performClick();
        // Waits 300 ms of frames so the button's handler and any dialog or row change it causes
        // are in place before the next check.
        Finger.frames(screen.getWindow().getDecorView(), 300);
    }

    private String nextStarted() {
        // Takes the next intent from the shadow's queue of started activities, so consecutive
        // calls read consecutive starts.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    /** Slides a list's row open and taps one of the buttons it uncovers. */
    private void rowButton(String list, int button) {
        drawer.swipe(row(list), 0.1f, 0.6f);
        // Relies on the drawer's view tree: the second child of its first child holds the rows'
        // action strips.
        ViewGroup actions = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.drawer_lists)).getChildAt(0)).getChildAt(1);
        for (int i = 0; i < actions.getChildCount(); i++) {
            View strip = actions.getChildAt(i).findViewById(button);
            // Only the strip with its top at 0 is treated as the uncovered one, so a single button
            // is clicked.
            if (strip.getTop() == 0) {
                strip.performClick();
                Finger.frames(screen.getWindow().getDecorView(), 300);
                return;
            }
        }
        // Reached when no strip sat at the top, meaning the swipe opened no row.
        throw new AssertionError("No open row");
    }

    @Test
    public void j20AddsAListThenOffersToShareItUpToTheLimit() {
        screen.findViewById(R.id.drawer_add_button).performClick();
        ((EditText) dialog().findViewById(R.id.new_list_name)).setText("Work");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The new list is appended after My Tasks and Groceries, so it sits at index 2.
        assertEquals("Work", account.data.lists.get(2).title);
        assertTrue(drawer.rowTexts().contains("Work"));
        // The first added list is followed by a question about sharing it.
        assertEquals(screen.getString(R.string.share_with_others_question), dialogTitle());

        // Home and Garden are added straight to the data, bringing the account to five lists, so
        // the next add shows the limit dialog instead of the name dialog.
        for (String title : new String[]{"Home", "Garden"}) {
            ListData list = new ListData();
            list.generateId();
            list.title = title;
            list.tasks = new java.util.ArrayList<>();
            account.data.lists.add(list);
        }
        screen.findViewById(R.id.drawer_add_button).performClick();
        assertEquals(screen.getString(R.string.list_limit_reached), dialogTitle());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Confirming the limit dialog sends the user to the store.
        assertEquals(StoreActivity.class.getName(), nextStarted());
    }

    @Test
    public void j21RenamesAList() {
        rowButton("Groceries", R.id.btnRename);
        EditText name = (EditText) dialog().findViewById(R.id.new_list_name);
        assertEquals("Groceries", name.getText().toString());
        // The spaces around the new name are trimmed on save, which is why Food is stored.
        name.setText(" Food ");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Food", account.data.lists.get(1).title);
        assertTrue(drawer.rowTexts().contains("Food"));
    }

    @Test
    public void j22DeletesAListButNotTheDefaultOne() {
        // My Tasks is the default list: deleting it brings up a dialog saying it cannot be
        // deleted, and no confirmation.
        rowButton("My Tasks", R.id.btnDelete);
        assertEquals(screen.getString(R.string.cant_delete_default), dialogTitle());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        rowButton("Groceries", R.id.btnDelete);
        assertEquals(screen.getString(R.string.confirm_delete), dialogTitle());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // A confirmed delete marks the list as deleting instead of removing it from the data,
        // while its row leaves the drawer at once.
        assertTrue(account.data.lists.get(1).deleting);
        assertFalse(drawer.rowTexts().contains("Groceries"));
    }

    @Test
    public void j22LeavingASharedListThatFailsAfterTheScreenClosedIsTold() {
        // The sync the screen asks for when it opens ends first, as it reloads the lists.
        Preferences prefs = new Preferences(screen);
        // The last sync time before waiting, so the wait below can tell when the sync started on
        // open has finished.
        long before = prefs.getLong("lastSyncTime", 0);
        Finger.frames(screen.getWindow().getDecorView(), 2600);
        HostRule.waitFor(() -> prefs.getLong("lastSyncTime", 0) > before);
        // Runs the main thread's queued work, including the reload of the lists after that sync.
        shadowOf(Looper.getMainLooper()).idle();
        rowButton("Groceries", R.id.btnDelete);
        // Read through UiAccount after the reload, so the flags set below land on the object the
        // delete works on.
        ListData groceries = UiAccount.data().lists.get(1);
        groceries.shared = true;
        groceries.sharingId = 999; // a list the sharing server doesn't know
        CountDownLatch closed = new CountDownLatch(1);
        // The server holds its refusal until the latch is released.
        host.device.server.refuse = HostRule.answerOnceOpen(closed, false);
        // Confirms the delete dialog opened by rowButton, which sends the leave request.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is destroyed while the request waits, and the controller is cleared so
        // tearDown skips it.
        controller.pause().stop().destroy();
        controller = null;
        closed.countDown(); // the server answers once the screen is gone
        // Read from the application because the screen no longer exists.
        String failed = App.singleton.getString(R.string.failed_delete_shared_list);
        HostRule.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // The failed leave clears the deleting mark set by the delete.
        assertFalse(groceries.deleting);
    }

    @Test
    public void j23DraggingReordersTheLists() {
        // Dropping Groceries on My Tasks puts Groceries first in the data, and its row ends
        // directly above My Tasks.
        drawer.drag(row("Groceries"), row("My Tasks"));
        assertEquals("Groceries", account.data.lists.get(0).title);
        assertEquals(row("Groceries") + 1, row("My Tasks"));
    }

    @Test
    public void j24TheAccountHeaderSwitchesAccounts() {
        // With a second account the popup shows three items, and item 1 is the other account, as
        // the started intent's extras show.
        host.device.addAccount("other@example.com");
        screen.findViewById(R.id.drawer_account_button).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertEquals(3, popup.getListView().getAdapter().getCount());
        assertTrue(popup.performItemClick(1));
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("other@example.com", main.getStringExtra("account_id"));
        // The switch restarts MainActivity for the other account with the drawer open, and this
        // screen finishes.
        assertTrue(main.getBundleExtra("bundle").getBoolean("drawer_open"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void j25ShortcutsBannerAndShowcase() {
        drawer.tap(row("Upgrades"));
        assertEquals(StoreActivity.class.getName(), nextStarted());
        drawer.tap(row("Settings"));
        assertEquals(PreferencesActivity.class.getName(), nextStarted());
        drawer.tap(row("Help"));
        Intent help = shadowOf(screen).getNextStartedActivity();
        // Help opens the preferences screen with the help fragment shown directly.
        assertEquals(HelpPreferenceFragment.class.getName(), help.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        drawer.tap(row("Send feedback"));
        // Feedback opens a dialog, not an activity.
        assertEquals(screen.getString(R.string.feedback_action), dialogTitle());

        screen.findViewById(R.id.store_banner_layout).performClick();
        assertEquals(StoreActivity.class.getName(), nextStarted());
        screen.findViewById(R.id.store_banner_close_button).performClick();
        // The close button hides the banner entirely, so it no longer takes space.
        assertEquals(View.GONE, screen.findViewById(R.id.store_banner_layout).getVisibility());

        assertTrue(hasShowcase(screen.getWindow().getDecorView()));
    }

    /**
     * Searches the view tree depth first and stops at the first ShowcaseView it meets.
     */
    private static boolean hasShowcase(View view) {
        if (view instanceof ShowcaseView) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (hasShowcase(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }
}
