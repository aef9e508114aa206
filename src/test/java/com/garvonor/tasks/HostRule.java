package com.garvonor.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvonor.host.Device;
import com.garvonor.host.LocalServer;
import com.garvonor.tasks.backend.GtiStoreManager;
import com.garvonor.tasks.commands.CommandSync;
import com.garvonor.tasks.prefs.Preferences;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Sets up the device (local server, billing) around each test and takes it down after. */
public class HostRule extends ExternalResource {
    public static final String EMAIL = "you@example.com";
    public Device device;
    private Set<Thread> mThreadsBefore;

    @Override
    protected void before() throws Throwable {
        device = new Device(RuntimeEnvironment.getApplication());
        mThreadsBefore = Thread.getAllStackTraces().keySet();
    }

    /**
     * Background work that the test set off (a sync after a widget action, a voice action's sync)
     * ends against this test's server, before the next test's provider can receive its writes.
     */
    @Override
    protected void after() {
        long end = System.currentTimeMillis() + 20000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (mThreadsBefore.contains(thread)) continue;
            while (busy(thread) && System.currentTimeMillis() < end) {
                try {
                    thread.join(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        device.shutDown();
    }

    /** At work: in the app's code and not waiting with no time limit (as a paused surface's loop does). */
    private static boolean busy(Thread thread) {
        if (thread.getState() == Thread.State.WAITING) return false;
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getClassName().startsWith("com.garvonor.tasks.")) return true;
        }
        return false;
    }

    /** Adds the account to the device and makes it the one the app uses, as after a first run. */
    public void useAccount() {
        device.addAccount(EMAIL);
        new Preferences(device.app).edit().putString("account.name", EMAIL).putBoolean("firstOpen", false).commit();
    }

    /** As after the app's first start: the account is the app's, authorized and synced once. */
    public Account syncedAccount() {
        useAccount();
        Account account = new Account(EMAIL);
        UiAccount.setAccount(account);
        account.authorize(device.app);
        CommandSync sync = new CommandSync(null);
        sync.account = account;
        if (!sync.execute().success) throw new AssertionError("The first sync failed");
        // The end of the sync is broadcast; the receiver reloads the account from its cache.
        shadowOf(Looper.getMainLooper()).idle();
        return account;
    }

    /**
     * The user buys an unlock, as the store's billing would sell it when paid: the store signs the
     * purchase, the store server verifies it, and the app reads its unlocks back from there.
     */
    public void buy(String sku) throws Exception {
        GtiStoreManager.setAccount(EMAIL);
        String data = new JSONObject().put("productId", sku).put("orderId", "order-" + sku).toString();
        Map<String, String> args = GtiStoreManager.buildAuthArgs();
        args.put("data", data);
        args.put("signature", sign(data));
        App.singleton.gtiApi.sendRequest("https://store-api.example/v6/store/purchase.php", args);
        GtiStoreManager.updateStatus(null);
        waitFor(() -> GtiStoreManager.hasItemUnlocked(sku));
    }

    /** The store's signature over purchase data, as its billing service gives it. */
    public String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(device.storeKeys.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** Waits for a background sync's outcome; the receiver writes its time and success one key at a time. */
    public void waitForBackgroundSync() {
        Preferences prefs = new Preferences(device.app);
        waitFor(() -> prefs.getLong("lastBackgroundSyncTime", 0) > 0 && prefs.getBoolean("lastBackgroundSyncSuccess", false));
    }

    /** For the server's refuse: holds each answer until the latch opens, then refuses or not. */
    public static Predicate<LocalServer.Call> answerOnceOpen(CountDownLatch latch, boolean refuse) {
        return call -> {
            try {
                if (!latch.await(20, TimeUnit.SECONDS)) throw new AssertionError("Timed out");
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return refuse;
        };
    }

    /** Runs the main thread's work until the condition holds (background work posts to it). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
