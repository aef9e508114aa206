package com.garvonor.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvonor.host.Device;
import com.garvonor.tasks.commands.CommandSync;
import com.garvonor.tasks.prefs.Preferences;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Sets up the device (local server, billing) around each test and takes it down after. */
public class HostRule extends ExternalResource {
    public static final String EMAIL = "you@example.com";
    public Device device;

    @Override
    protected void before() throws Throwable {
        device = new Device(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        device.shutDown();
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
