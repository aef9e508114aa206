package com.garvonor.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.garvonor.tasks.backend.GtiApiManager;
import com.garvonor.tasks.prefs.Preferences;
import com.garvonor.tasks.prefs.PreferencesActivity;
import com.garvonor.tasks.themes.Theme;
import com.garvonor.tasks.themes.ThemeProvider;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The application: holds what every screen shares (theme, fonts, the app's server client, the
 * analytics tracker) and the helpers that open mail, sharing and settings.
 */
public class App extends Application {
    public static final String FEEDBACK_EMAIL = "support@taskmaker.example";
    /**
     * System property that points the app's server addresses at another server, for example
     * "http://127.0.0.1:8080": each https://host/path becomes that server's /host/path. Unset, the
     * addresses stand as the code gives them.
     */
    public static final String SERVER_PROPERTY = "garvonor.server";

    public static App singleton;

    public int openCount;
    public GtiApiManager gtiApi;
    public Tracker tracker;
    public Theme theme;
    public String themeName;
    public Typeface robotoLightFace;
    public Typeface robotoThinFace;

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
        gtiApi = new GtiApiManager();
        tracker = new Tracker();
        robotoLightFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        robotoThinFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");

        Preferences prefs = new Preferences(this);
        openCount = prefs.getInt("openCount", 0) + 1;
        prefs.edit().putInt("openCount", openCount).commit();
        noteUpgrade(prefs);
        themeName = prefs.getString("theme", ThemeProvider.DEFAULT_THEME);
        theme = ThemeProvider.getTheme(themeName);

        UiAccount.init();
        // Alarms do not survive a reboot; the app's start (the boot broadcast starts it too) sets
        // the background sync alarm again.
        BackgroundSyncManager.reconfigure(this);
    }

    /**
     * When this build is newer than the one that ran last, notes the upgrade ("upgrade",
     * "upgradeFromVersion", "upgradeToVersion") for the tasks screen's what's-new check.
     */
    private void noteUpgrade(Preferences prefs) {
        int version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        int last = prefs.getInt("lastVersion", 0);
        Preferences.Editor editor = prefs.edit().putInt("lastVersion", version);
        if (last != 0 && last < version) {
            editor.putBoolean("upgrade", true).putInt("upgradeFromVersion", last).putInt("upgradeToVersion", version);
        }
        editor.commit();
    }

    /** The address to call for url: url itself, or its place on the server that SERVER_PROPERTY names. */
    public static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) return url;
        return server + "/" + url.substring(url.indexOf("://") + 3);
    }

    public void changeTheme(String name) {
        themeName = name;
        theme = ThemeProvider.getTheme(name);
        new Preferences(this).edit().putString("theme", name).commit();
    }

    public void restoreTheme(Activity activity) {
        activity.setTheme(theme.isLight() ? R.style.AppTheme_Light : R.style.AppTheme);
    }

    public void restoreThemeNoActionBar(Activity activity) {
        activity.setTheme(theme.isLight() ? R.style.AppTheme_Light_NoActionBar : R.style.AppTheme_NoActionBar);
    }

    /** Plays a sound from the app's assets, releasing the player when it ends. */
    public void playSound(String assetPath) {
        AssetFileDescriptor fd = null;
        try {
            fd = getAssets().openFd(assetPath);
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e("App", "Could not play " + assetPath, e);
        } finally {
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    Log.e("App", "Could not close " + assetPath, e);
                }
            }
        }
    }

    public boolean testConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A GET whose answer nobody reads. It blocks, so callers run it off the main thread. */
    public void sendRequestQuick(String url) {
        sendRequestWithMessage(url, null);
    }

    /** Sends message as the body of a POST (a GET when it is null); the answer is not read. */
    public void sendRequestWithMessage(String url, String message) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (message != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(message.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            conn.getResponseCode();
            conn.disconnect();
        } catch (IOException e) {
            Log.e("App", "Request to " + url + " failed", e);
        }
    }

    /** The key that the last sync fetched for the tasks service, or null before the first. */
    public String getApiKey() {
        return new Preferences(this).getString("apiKey", null);
    }

    /** The application name that the tasks service is told. */
    public String getIdentity() {
        return getString(R.string.app_name) + "-Android/" + getBuildName();
    }

    public String getBuildName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    /** A due date as the "taskDueFormat" setting asks: "full" (Mon, Jan 5) or "short" (numeric). */
    public String formatDueDate(Calendar date) {
        // A due date is midnight GMT of its day, so it is shown in GMT.
        DateFormat format;
        if ("short".equals(new Preferences(this).getString("taskDueFormat", "full"))) {
            format = android.text.format.DateFormat.getDateFormat(this);
        } else {
            boolean thisYear = date.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
            format = new SimpleDateFormat(thisYear ? "EEE, MMM d" : "EEE, MMM d, yyyy", Locale.getDefault());
        }
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date.getTime());
    }

    public DateFormat getDueDateFormatter() {
        DateFormat format = DateFormat.getDateInstance(DateFormat.FULL);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    public void openSettings() {
        startActivity(new Intent(this, PreferencesActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Asks whether to write to the developers; from an activity, yes opens the email. */
    public void openFeedbackDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.feedback_action)
                .setMessage(R.string.feedback_message)
                .setPositiveButton(R.string.feedback_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSendFeedback((Activity) context);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void openSendFeedback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_EMAIL))
                .putExtra(Intent.EXTRA_SUBJECT, "Feedback, " + getString(R.string.app_name) + " " + getBuildName()));
    }

    public void openShare() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text,
                        "https://play.google.com/store/apps/details?id=" + getPackageName()));
        startActivity(Intent.createChooser(send, getString(R.string.share_title)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Emails the list's open tasks, one a line, indented under their parents. */
    public void sendListEmail(Activity activity, String localListId) {
        ListData list;
        StringBuilder text = new StringBuilder();
        synchronized (UiAccount.dataSync()) {
            list = UiAccount.data().getListByLocalLocked(localListId);
            for (TaskData task : list.tasks) {
                if (!task.isValid() || task.completed) continue;
                for (int i = list.getDepthOfTask(task); i > 0; i--) text.append("    ");
                text.append("- ").append(task.title).append('\n');
            }
        }
        activity.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, list.title)
                .putExtra(Intent.EXTRA_TEXT, text.toString()));
    }

    /** Remembers the list, by its local id, that MainActivity opens next time for this account. */
    public void setLastListIdByLocal(String localId) {
        String name = UiAccount.get().getNameShort();
        new Preferences(this).edit()
                .putString("lists.current." + name, localId)
                .putBoolean("lists.current.isLocal." + name, true)
                .commit();
    }
}
