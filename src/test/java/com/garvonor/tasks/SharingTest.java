/*
 * Drives list sharing between two accounts on the same in-process servers: the owner account that
 * HostRule sets up, and FRIEND. setUp seeds a Groceries list holding one dated task on the tasks
 * server, syncs the owner, and adds the friend to the device. share() and join() run the share
 * screen and the drawer invitation, so the tests that call them start from a list both accounts
 * hold. Every switch between accounts goes through use(), which makes that account the UI account,
 * authorizes it and runs one full sync before returning. Each activity controller built here is
 * driven through pause, stop and destroy once its checks are done.
 */
package com.garvonor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvonor.tasks.commands.CommandSync;
import com.garvonor.tasks.prefs.HelpPreferenceFragment;
import com.garvonor.tasks.ui.DrawerListView;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** J36 to J41: lists shared between two accounts on the same servers. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * The second member's address; use(FRIEND) signs the app in as this account, and join()
     * expects its first sync to bring one invitation.
     */
    private static final String FRIEND = "friend@example.com";

    /**
     * As a JUnit rule on an instance field, HostRule is built again for each test, so every test
     * starts with its own device, servers and owner account.
     */
    @Rule
    public HostRule host = new HostRule();

    /**
     * Reassigned from use(HostRule.EMAIL) after later syncs, so checks read the account object the
     * UI currently holds rather than a stale one.
     */
    private Account owner;
    /**
     * Server-side id of the Groceries list; owner.getList(groceries) maps it to the owner's local
     * copy, which also supplies the localId that the screens are opened with.
     */
    private String groceries;

    /**
     * The list and its task must be on the server before syncedAccount() so that the owner's first
     * sync pulls them in; the friend is only registered on the device here and is first synced by
     * use(FRIEND).
     */
    @Before
    public void setUp() {
        groceries = host.device.server.tasks.addList(HostRule.EMAIL, "Groceries");
        // The due date is checked in j36ToJ40 to arrive unchanged in the friend's copy.
        host.device.server.tasks.addTask(HostRule.EMAIL, groceries, new Task().setTitle("Milk")
                .setDue(new DateTime("2027-03-04T00:00:00.000Z")), null);
        owner = host.syncedAccount();
        host.device.addAccount(FRIEND);
    }

    /** The app, signed in as this account, syncs with both servers. */
    private Account use(String email) {
        // An already valid UI account with the same email is reused so its in-memory data and
        // listeners are kept; otherwise a fresh Account is built, and loadCached fills it from
        // stored data before it is authorized.
        Account account = UiAccount.valid() && UiAccount.get().email.equals(email) ? UiAccount.get() : new Account(email);
        UiAccount.setAccount(account);
        account.loadCached();
        account.authorize(host.device.app);
        // The sync runs on the calling thread through execute(), with the account set on its
        // field, and the test fails at once unless it reports success.
        CommandSync sync = new CommandSync(null);
        sync.account = account;
        assertTrue(sync.execute().success);
        // Running the main looper's queue lets main-thread work posted during the sync finish
        // before the caller reads the account's data.
        shadowOf(Looper.getMainLooper()).idle();
        return account;
    }

    /**
     * Lists marked deleting are skipped, and null means no match, which lets join() poll for the
     * list until it appears.
     */
    private static ListData list(Account account, String title) {
        for (ListData list : account.data.lists) if (list.title.equals(title) && !list.deleting) return list;
        return null;
    }

    /**
     * Only tasks without a deletedDate are listed, in list order, and a completed task gets a
     * trailing star; a list holding Oat milk, then a completed Bread, yields [Oat milk, Bread*].
     */
    private static List<String> titles(ListData list) {
        List<String> out = new ArrayList<>();
        for (TaskData task : list.tasks) if (task.deletedDate == null) out.add(task.title + (task.completed ? "*" : ""));
        return out;
    }

    /** J36: the owner shares the list with the friend from the share screen. */
    private void share() {
        // The screen is opened with the owner's localId for Groceries, not with the server id.
        ActivityController<ShareListActivity> controller = Robolectric.buildActivity(ShareListActivity.class,
                new Intent().putExtra("list_id", owner.getList(groceries).localId)).setup();
        ShareListActivity screen = controller.get();
        ListView rows = (ListView) screen.findViewById(R.id.list);
        // The row is found by its text because its position in the adapter is not fixed; rows
        // without a txtEmail view are passed over by the null check.
        int addEmail = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            TextView title = (TextView) row.findViewById(R.id.txtEmail);
            if (title != null && screen.getString(R.string.share_list_add_email).contentEquals(title.getText())) addEmail = i;
        }
        shadowOf(rows).performItemClick(addEmail);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = (EditText) dialog.findViewById(R.id.txtEmail);
        // The positive button follows the field's content: it is disabled for a string that is not
        // an address and enabled again once FRIEND is typed.
        email.setText("not an address");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        email.setText(FRIEND);
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after OK lets the added address reach the screen before the send action runs.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).clickMenuItem(R.id.action_send);
        // The send action ends by finishing the screen, so waitFor polls isFinishing; only then is
        // the owner's local list expected to be marked shared.
        HostRule.waitFor(screen::isFinishing);
        controller.pause().stop().destroy();
        assertTrue(owner.getList(groceries).shared);
    }

    /** J39: the friend joins from the drawer's invitation. */
    private Account join() {
        // The friend's first sync must bring exactly one invitation, the one share() sent.
        Account friend = use(FRIEND);
        assertEquals(1, friend.data.sharedListInvites.size());
        // The friend's screen opens on its first list; Groceries is not a list of the friend yet,
        // only an invitation row in the drawer.
        ActivityController<TasksActivity> controller = Robolectric.buildActivity(TasksActivity.class,
                new Intent().putExtra("list_id", friend.data.lists.get(0).id)).setup();
        TasksActivity screen = controller.get();
        // The home item opens the drawer, and the frames run afterwards let it settle before its
        // rows are read and tapped.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Finger.frames(screen.getWindow().getDecorView(), 1000);
        Finger drawer = new Finger((DrawerListView) screen.findViewById(R.id.drawer_lists));
        // Tapping the Groceries row shows the invitation dialog, whose title is checked before it
        // is accepted.
        drawer.tap(drawer.rowTexts().indexOf("Groceries"));
        AlertDialog invitation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.dialog_shared_list_invitation_title), shadowOf(invitation).getTitle().toString());
        invitation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list is null until the accepted list has come down, so the null check must come
        // first; the wait ends only once the friend's copy is also marked shared.
        HostRule.waitFor(() -> list(friend, "Groceries") != null && list(friend, "Groceries").shared);
        controller.pause().stop().destroy();
        return friend;
    }

    @Test
    public void j36ToJ40SharedChangesReachTheOtherMember() {
        share();
        Account friend = join();
        ListData friendsList = list(friend, "Groceries");
        assertEquals("[Milk]", titles(friendsList).toString());
        assertEquals(owner.getList(groceries).tasks.get(0).dueDate.getTimeInMillis(), friendsList.tasks.get(0).dueDate.getTimeInMillis());

        // Edits are made while holding dataSync so they cannot interleave with a sync working on
        // the same data.
        synchronized (friend.dataSync) {
            TaskData bread = new TaskData();
            bread.generateId();
            bread.title = "Bread";
            bread.createdDate = new java.util.Date();
            // Bread goes in at index 0, which pushes Milk to index 1, hence tasks.get(1) below.
            friendsList.add(bread, 0, null);
            TaskData milk = friendsList.tasks.get(1);
            milk.title = "Oat milk";
            // The new titleModified stamp is what marks the rename as a change to send.
            milk.titleModified = new java.util.Date();
        }
        // As with every edit in these tests, poke follows the locked change, and the friend then
        // syncs twice before the owner does.
        friend.poke();
        use(FRIEND);
        use(FRIEND);

        owner = use(HostRule.EMAIL);
        owner = use(HostRule.EMAIL);
        // The owner sees the friend's order: Bread first, then the renamed Oat milk.
        assertEquals("[Bread, Oat milk]", titles(owner.getList(groceries)).toString());

        synchronized (owner.dataSync) {
            // Index 0 on the owner's side is Bread after the last sync, so Bread is the task
            // completed here.
            owner.getList(groceries).tasks.get(0).setCompleted(true);
        }
        owner.poke();
        use(HostRule.EMAIL);
        friend = use(FRIEND);
        // The completed Bread now comes after Oat milk in the friend's copy and carries the star
        // that titles() adds.
        assertEquals("[Oat milk, Bread*]", titles(list(friend, "Groceries")).toString());
    }

    /**
     * Adapter position 0 is skipped. Each row is the member's email, followed by ": " and the
     * status text when that view is visible; the invite row has no visible status, so it shows
     * only its email text.
     */
    private List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView status = (TextView) row.findViewById(R.id.status);
            out.add(((TextView) row.findViewById(R.id.user_email)).getText()
                    + (status.getVisibility() == View.VISIBLE ? ": " + status.getText() : ""));
        }
        return out;
    }

    @Test
    public void j37TheOwnerSeesTheMembersAndRemovesOne() {
        share();
        join();
        owner = use(HostRule.EMAIL);
        ActivityController<SharedListSettingsActivity> controller = Robolectric.buildActivity(SharedListSettingsActivity.class,
                new Intent().putExtra("list_id", owner.getList(groceries).localId)).setup();
        SharedListSettingsActivity screen = controller.get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        List<String> rows = rows(list);
        assertEquals(HostRule.EMAIL + ": " + screen.getString(R.string.shared_list_owner_boilerplate), rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith(FRIEND + ": Sharing since"));
        assertEquals(screen.getString(R.string.invite_people_button_text), rows.get(2));

        // Adapter position 2 is rows index 1, the friend, because rows() starts at adapter
        // position 1.
        list.getAdapter().getView(2, null, list).findViewById(R.id.remove_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two rows are left once the removal is done: the owner and the invite row.
        HostRule.waitFor(() -> rows(list).size() == 2);
        Account friend = use(FRIEND);
        assertFalse(list(friend, "Groceries").shared);
        controller.pause().stop().destroy();
    }

    @Test
    public void j37TheSettingsOfAListThatIsGoneClose() {
        ActivityController<SharedListSettingsActivity> controller = Robolectric.buildActivity(SharedListSettingsActivity.class,
                new Intent().putExtra("list_id", "gone")).setup();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void j37AMemberLeaves() {
        share();
        Account friend = join();
        ActivityController<SharedListSettingsActivity> controller = Robolectric.buildActivity(SharedListSettingsActivity.class,
                new Intent().putExtra("list_id", list(friend, "Groceries").localId)).setup();
        controller.get().findViewById(R.id.leave_button).performClick();
        HostRule.waitFor(() -> rows((ListView) controller.get().findViewById(R.id.list)).size() == 2);
        owner = use(HostRule.EMAIL);
        assertEquals(1, owner.getList(groceries).sharingParticipants.size());
        controller.pause().stop().destroy();
    }

    @Test
    public void j38TheUpdatesFeedShowsTheOtherMembersChanges() {
        share();
        Account friend = join();
        ListData friendsList = list(friend, "Groceries");
        synchronized (friend.dataSync) {
            friendsList.tasks.get(0).setCompleted(true);
        }
        friend.poke();
        use(FRIEND);
        owner = use(HostRule.EMAIL);
        ActivityController<SharedListUpdatesActivity> controller = Robolectric.buildActivity(SharedListUpdatesActivity.class,
                new Intent().putExtra("list_id", owner.getList(groceries).localId)).setup();
        SharedListUpdatesActivity screen = controller.get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        // The feed fills its adapter after the screen is set up, so the test polls until the
        // adapter exists and holds a row.
        HostRule.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(screen.getString(R.string.updated_list_complete_task, "Milk"), ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(FRIEND, ((TextView) row.findViewById(R.id.author)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void j38AFeedThatFailsAfterTheScreenClosedShowsNoDialog() {
        synchronized (owner.dataSync) {
            owner.getList(groceries).sharingId = 999; // a list the sharing server doesn't know
        }
        CountDownLatch left = new CountDownLatch(1);
        // The latch holds the server's answer until the test counts it down after finish().
        host.device.server.refuse = HostRule.answerOnceOpen(left, false);
        ActivityController<SharedListUpdatesActivity> controller = Robolectric.buildActivity(SharedListUpdatesActivity.class,
                new Intent().putExtra("list_id", owner.getList(groceries).localId)).setup();
        controller.get().finish();
        left.countDown(); // the server answers once the user has left
        // The list view becoming visible marks that the feed request has been handled, so the
        // dialog check below comes after it.
        HostRule.waitFor(() -> controller.get().findViewById(R.id.list).getVisibility() == View.VISIBLE);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().stop().destroy();
    }

    @Test
    public void j41PushMessagesShowAlertsAndInvitations() {
        GcmReceiver receiver = new GcmReceiver();
        receiver.onReceive(host.device.app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("alert", "New in this version").putExtra("target", "faq"));
        NotificationManager notifications = (NotificationManager) host.device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alert = shadowOf(notifications).getNotification(314159);
        assertEquals("New in this version", shadowOf(alert).getContentText().toString());
        assertEquals(HelpPreferenceFragment.class.getName(),
                shadowOf(alert.contentIntent).getSavedIntent().getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));

        receiver.onReceive(host.device.app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("invite", "true").putExtra("id", "77").putExtra("sender_name", "Ann")
                .putExtra("target_email", HostRule.EMAIL).putExtra("list_title", "Party"));
        assertNotNull(shadowOf(notifications).getNotification(40000));
        // A fresh Account reading the cache proves the invitation was written to storage, not only
        // held in memory.
        Account cached = new Account(HostRule.EMAIL);
        cached.loadCached();
        assertEquals("Party", cached.data.getInvite(77).listTitle);

        receiver.onReceive(host.device.app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("invite", "true").putExtra("id", "78").putExtra("sender_name", "Bob")
                .putExtra("target_email", HostRule.EMAIL).putExtra("list_title", "Picnic"));
        // The notification under the same id now opens invite 78, so the later invitation replaced
        // the earlier one.
        Intent open = shadowOf(shadowOf(notifications).getNotification(40000).contentIntent).getSavedIntent();
        assertEquals(78, open.getBundleExtra("bundle").getInt("invite_id"));
    }

    @Test
    public void j36TheContactPickerFiltersAndReturnsTheChosenAddresses() {
        host.device.contacts.add("Zoe", "zoe@example.com", true);
        host.device.contacts.add("Ann", "ann@example.com", true);
        ActivityController<ShareListContactPickerActivity> controller = Robolectric.buildActivity(ShareListContactPickerActivity.class).setup();
        ShareListContactPickerActivity picker = controller.get();
        ListView list = (ListView) picker.findViewById(R.id.listContacts);

        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView)
                shadowOf(picker).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("zo", false);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        shadowOf(picker).clickMenuItem(R.id.action_done);
        assertEquals("[zoe@example.com]", shadowOf(picker).getResultIntent().getStringArrayListExtra("email_list").toString());
        controller.pause().stop().destroy();
    }
}
