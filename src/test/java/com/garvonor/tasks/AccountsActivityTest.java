/*
 * Checks three things about the account chooser. It lists the device's accounts followed by an
 * entry for adding one. Picking an account opens MainActivity for it. Its list reflects an account
 * added while the chooser was paused.
 */
package com.garvonor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J3: choosing the account the app uses. */
@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest {
    @Rule
    public HostRule host = new HostRule();

    @Test
    public void listsTheDevicesAccountsAndPicksOne() {
        host.device.addAccount(HostRule.EMAIL);
        ActivityController<AccountsActivity> controller = Robolectric.buildActivity(AccountsActivity.class).setup();
        AccountsActivity accounts = controller.get();
        ListView list = (ListView) accounts.findViewById(R.id.list);
        // The count is the one device account plus the trailing row for adding an account.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(HostRule.EMAIL, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());
        assertEquals("Add account...", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText().toString());

        shadowOf(list).performItemClick(0);
        Intent picked = shadowOf(accounts).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), picked.getComponent().getClassName());
        // The chosen account reaches MainActivity as account_id, together with main_pick set to
        // true.
        assertEquals(HostRule.EMAIL, picked.getStringExtra("account_id"));
        assertTrue(picked.getBooleanExtra("main_pick", false));

        // A second account, added while the chooser stood behind the system's screen, opens its own tasks.
        controller.pause();
        host.device.addAccount("bob@example.com");
        // After resuming, bob sits at row 1, after the first account, which holds only if the list
        // is rebuilt on resume.
        controller.resume();
        shadowOf(list).performItemClick(1);
        assertEquals("bob@example.com", shadowOf(accounts).getNextStartedActivity().getStringExtra("account_id"));
    }
}
