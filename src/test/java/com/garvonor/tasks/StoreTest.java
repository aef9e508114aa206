/*
 * Exercises the store screen and the features its unlocks open. open() builds the screen and waits
 * until the six rows have loaded. With the default billing service every purchase is refused, and
 * nothing unlocks. The j43 tests bind PaidBilling, answer the buy intent with purchase data signed
 * by host.sign, and check that the unlocks take effect in the themes, the task editor and the
 * drawer. Purchase data with a signature the store did not make unlocks nothing.
 */
package com.garvonor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;
import com.garvonor.tasks.backend.GtiStoreManager;
import com.garvonor.tasks.prefs.HelpPreferenceFragment;
import com.garvonor.tasks.themes.ThemeProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

/** J42 and J43: the store, its unlocks and the gates they open. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Rebuilt for each test, so the unlock state and bound services start fresh every time.
     */
    @Rule
    public HostRule host = new HostRule();

    /**
     * These three fields are set by open(); tests that use them must call it first.
     */
    private ActivityController<StoreActivity> controller;
    private StoreActivity store;
    private ListView unlocks;

    /**
     * A synced account makes the store open in its signed-in state.
     */
    @Before
    public void setUp() {
        host.syncedAccount();
    }

    private void open() {
        controller = Robolectric.buildActivity(StoreActivity.class).setup();
        store = controller.get();
        unlocks = (ListView) store.findViewById(R.id.unlocksView);
        // The rows are read only once the loader is gone and all six rows are in the adapter.
        HostRule.waitFor(() -> store.findViewById(R.id.loaderView).getVisibility() == View.GONE && unlocks.getAdapter().getCount() == 6);
    }

    /**
     * Row text is the title, a space and the price, as in "Unlimited lists $1.99".
     */
    private String row(int position) {
        View row = unlocks.getAdapter().getView(position, null, unlocks);
        return ((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.priceView)).getText();
    }

    @Test
    public void j42ShowsTheUnlocksSignedInAndBillingRefusesToSell() {
        open();
        assertEquals(View.VISIBLE, store.findViewById(R.id.accountContainer).getVisibility());
        assertEquals(HostRule.EMAIL, ((TextView) store.findViewById(R.id.emailView)).getText().toString());
        assertEquals("Unlimited lists $1.99", row(2));

        shadowOf(unlocks).performItemClick(2);
        assertEquals("You already own this item on another account.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(GtiStoreManager.hasItemUnlocked("lists"));

        shadowOf(store).clickMenuItem(R.id.help);
        assertEquals(HelpPreferenceFragment.class.getName(), shadowOf(store).getNextStartedActivity().getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        shadowOf(store).clickMenuItem(R.id.feedback);
        assertEquals(store.getString(R.string.feedback_action), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void j42SignsOutAndBackIn() {
        open();
        store.findViewById(R.id.signoutButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, store.findViewById(R.id.signInContainer).getVisibility());
        store.findViewById(R.id.signinButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(store).getNextStartedActivityForResult().intent;
        shadowOf(store).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, store.findViewById(R.id.accountContainer).getVisibility());
        controller.pause().stop().destroy();
    }

    /** A billing service that sells: the store's own, signing what it sells. Only tests use it. */
    private class PaidBilling extends UnpaidBillingService {
        /**
         * Response code 0 comes with a buy intent carrying the sku as an extra; the sku's hash
         * code as request code keeps the pending intents for different skus from matching one
         * another, since extras alone do not tell them apart.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(host.device.app, sku.hashCode(),
                    new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }
    }

    @Test
    public void j43TheGatesOpenOnlyForAPurchaseTheStoreSigned() throws Exception {
        assertFalse(ThemeProvider.getThemeNames().contains("Cyan"));
        // Binding the billing action to PaidBilling replaces the refusing service for the rest of
        // this test.
        shadowOf(host.device.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(UnpaidBillingService.BIND_ACTION).setPackage(UnpaidBillingService.PACKAGE),
                new ComponentName(UnpaidBillingService.PACKAGE, "Paid"), new PaidBilling());
        open();
        for (String sku : new String[]{"lists", "reminders", "calendar", "themepack_violetshades"}) {
            // Rows start at 1, so a sku at index 1 of UNLOCK_IDS is row 2, matching the lists row
            // in the test above.
            shadowOf(unlocks).performItemClick(1 + java.util.Arrays.asList(GtiStoreManager.UNLOCK_IDS).indexOf(sku));
            Intent buy = shadowOf(store).getNextStartedActivityForResult().intent;
            // The product id comes from the buy intent's sku, so the purchase data names what the
            // store asked to buy; host.sign then signs exactly that string.
            String data = new JSONObject().put("productId", buy.getStringExtra("sku")).put("orderId", "order-" + sku).toString();
            shadowOf(store).receiveResult(buy, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", host.sign(data)));
            // Unlocking completes after the result is handled, so each sku is awaited before the
            // next purchase.
            HostRule.waitFor(() -> GtiStoreManager.hasItemUnlocked(sku));
        }
        assertTrue(ThemeProvider.getThemeNames().contains("Cyan"));
        controller.pause().stop().destroy();

        // The task is added locally and never synced; the editor only needs it in the list to open
        // it.
        ListData myTasks = UiAccount.data().lists.get(0);
        TaskData task = new TaskData();
        task.generateId();
        task.title = "Dentist";
        myTasks.add(task);
        TaskEditActivity editor = Robolectric.buildActivity(TaskEditActivity.class, new Intent()
                .putExtra("task.list.id", myTasks.localId).putExtra("task.id", task.localId)).setup().get();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.reminders_view).getVisibility());

        // Five more lists go straight into the UI account's data, with no sync, before the
        // drawer's add button is pressed.
        for (int i = 0; i < 5; i++) {
            ListData list = new ListData();
            list.generateId();
            list.title = "List " + i;
            UiAccount.data().lists.add(list);
        }
        ActivityController<TasksActivity> tasks = Robolectric.buildActivity(TasksActivity.class, new Intent().putExtra("list_id", myTasks.id)).setup();
        tasks.get().findViewById(R.id.drawer_add_button).performClick();
        assertEquals(tasks.get().getString(R.string.new_list), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        tasks.pause().stop().destroy();
    }

    @Test
    public void j43AForgedPurchaseUnlocksNothing() throws Exception {
        open();
        String data = new JSONObject().put("productId", "lists").put("orderId", "forged").toString();
        Intent forged = new Intent().putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString("not signed".getBytes()));
        // The result is handed to onActivityResult directly, with request code 2, without any
        // purchase started first.
        store.onActivityResult(2, Activity.RESULT_OK, forged);
        HostRule.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Something went wrong"));
        controller.pause().stop().destroy();
        assertFalse(GtiStoreManager.hasItemUnlocked("lists"));
    }
}
