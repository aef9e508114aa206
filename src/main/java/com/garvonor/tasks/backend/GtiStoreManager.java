/*
 * Keeps the store account and per-item unlock flags in Preferences and syncs them with a remote
 * store service on background tasks. setAccount saves the account and starts InitTask, which posts
 * an auth token and a one-time upgrade flag. updateStatus runs StatusUpdaterTask, which sends a
 * random per-request token, checks the status reply and sets or clears each UNLOCK_IDS entry, then
 * calls the listener on the main thread. Both tasks get their arguments from buildAuthArgs. An
 * unlock is stored as the SHA-1 hex of the device id, so hasItemUnlocked matches only while
 * getDeviceId returns the value that was stored.
 */
package com.garvonor.tasks.backend;

import android.os.AsyncTask;

import com.garvonor.tasks.App;
import com.garvonor.tasks.prefs.Preferences;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GtiStoreManager {
    /**
     * Every item that StatusUpdaterTask verifies and clearUnlocks resets; an id not listed here is
     * never set by the server check.
     */
    public static final String[] UNLOCK_IDS = {
        "calendar",
        "lists",
        "reminders",
        "themepack_violetshades",
    };

    /**
     * A new Preferences wrapper is built on each call, so callers share state only through the
     * stored values, not through the object.
     */
    public static Preferences getPrefs() {
        return new Preferences(App.singleton);
    }

    public static String getAccount() {
        return getPrefs().getString("s_ac", null);
    }

    public static void setAccount(String account) {
        getPrefs().edit()
            .putString("s_ac", account)
            .commit();

        // commit() has written the account before InitTask starts, so the task's buildAuthArgs
        // reads the new value; with null the task sends nothing.
        initAccount();
    }

    public static void initAccount() {
        InitTask task = new InitTask();
        task.execute();
    }

    /**
     * Returns the SHA-1 digest of data as 40 lowercase hex characters, or null if the algorithm is
     * unavailable; getBytes() uses the platform default charset.
     */
    private static String shaHex(String data) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        byte[] result = digest.digest(data.getBytes());
        StringBuilder sb = new StringBuilder();
        // %02x on a Byte prints its unsigned value padded to two digits: 0x0a gives "0a" and -1
        // gives "ff", so each of the 20 digest bytes adds exactly two characters.
        for (byte b : result) 
           sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * The key is "s." plus the item's String.hashCode(), which may be negative, giving a key such
     * as "s.-42".
     */
    public static String getItemKey(String item) {
        return "s." + item.hashCode();
    }

    /**
     * True only when the stored value equals the device-id digest; a missing key defaults to an
     * empty string and a locked item holds one, so both read as locked.
     */
    public static boolean hasItemUnlocked(String item) {
        String value = shaHex(App.singleton.gtiApi.getDeviceId());
        return getPrefs().getString(getItemKey(item), "").equals(value);
    }

    public static void setItemUnlocked(String item, boolean value) {
        String hex = shaHex(App.singleton.gtiApi.getDeviceId());
        getPrefs().edit()
            .putString(getItemKey(item), value ? hex : "")
            .commit();
    }

    public static void clearUnlocks() {
        for (String item : UNLOCK_IDS) {
            setItemUnlocked(item, false);
        }
    }

    public interface OnPremiumStatusUpdatedListener {
        public void onUpdated();
    }

    /**
     * A check starts only when testConnectivity() passes; otherwise no task runs and the listener
     * is never called.
     */
    public static void updateStatus(OnPremiumStatusUpdatedListener listener) {
        if (App.singleton.testConnectivity()) {
            StatusUpdaterTask task = new StatusUpdaterTask(listener);
            task.execute();
        }
    }

    private static class StatusUpdaterTask extends AsyncTask<Void, Void, Void> {
        private OnPremiumStatusUpdatedListener mListener;

        public StatusUpdaterTask(OnPremiumStatusUpdatedListener listener) {
            mListener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            GtiApiManager api = App.singleton.gtiApi;

            // buildAuthArgs does the blocking token fetch, which is why it is called here in
            // doInBackground.
            Map<String, String> args = buildAuthArgs();

            if (args == null) {
                // Not connected
                clearUnlocks();
            } else {
                // Per-request token; the response keys and values are derived from it
                String deviceId = App.singleton.gtiApi.getDeviceId();
                String token = shaHex(deviceId + UUID.randomUUID().toString());
                args.put("tok", token);

                JSONObject result = api.sendRequest(
                    "https://store-api.example/v6/store/get_status.php",
                    args);

                // A null result leaves every stored flag unchanged.
                if (result != null) {
                    // Verify response
                    for (String id : UNLOCK_IDS) {
                        // For each item the reply must hold, under SHA-1(token + "-r-" + id), the
                        // value SHA-1(token + "-t-" + id); for token T and id "lists" that is key
                        // sha("T-r-lists") with value sha("T-t-lists").
                        String requestKey = shaHex(token + "-r-" + id);
                        String valueKey = shaHex(token + "-t-" + id);
                        try {
                            // getString throws JSONException when the key is absent, which is the
                            // path that locks the item.
                            String expected = result.getString(requestKey);
                            if (valueKey.equals(expected)) {
                                // Valid unlock
                                setItemUnlocked(id, true);
                            }
                        } catch (JSONException e) {
                            // Invalid unlock
                            setItemUnlocked(id, false);
                        }
                    }
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the main thread after doInBackground; with a null listener the refresh
            // finishes silently.
            if (mListener != null) {
                mListener.onUpdated();
            }
        }
    }

    private static class InitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            GtiApiManager api = App.singleton.gtiApi;

            Map<String, String> args = buildAuthArgs();
            if (args != null) {
                // Tells the endpoint whether didUpgradeFromPaid is set, as "1" or "0".
                args.put("p", 
                    getPrefs().getBoolean("didUpgradeFromPaid", false) 
                      ? "1" : "0");
                api.sendRequest(
                    "https://store-api.example/v6/store/init.php",
                    args);
                // The flag is reset once sendRequest returns, whatever its result, so later runs
                // send "0"; with no account this line is not reached and the flag is kept.
                getPrefs().edit().putBoolean("didUpgradeFromPaid", false).commit();
            }

            return null;
        }
    }

    /**
     * Returns a new map holding the OAuth access token under "t", or null when no account is
     * stored or getToken throws any of the three caught exceptions. GoogleAuthUtil.getToken blocks
     * on the network and may not be called on the main thread, so this belongs in background work,
     * as in both tasks here.
     */
    public static Map<String, String> buildAuthArgs() {
        Map<String, String> args;
        if (getAccount() == null) {
            args = null;
        } else {
            args = new HashMap<>();

            String accessToken;
            try {
                accessToken = GoogleAuthUtil.getToken(
                        App.singleton,
                        GtiStoreManager.getAccount(),
                        "oauth2:https://www.googleapis.com/auth/plus.me email"
                );
            } catch (UserRecoverableAuthException e) {
                e.printStackTrace();
                // A null return makes StatusUpdaterTask clear every unlock and InitTask send
                // nothing.
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (GoogleAuthException e) {
                e.printStackTrace();
                return null;
            }

            args.put("t", accessToken);
        }
        return args;
    }

    public static void disconnect() {
        // Storing null starts an InitTask that finds no account and sends nothing; the unlocks are
        // then cleared on the calling thread.
        setAccount(null);
        clearUnlocks();
    }
}
