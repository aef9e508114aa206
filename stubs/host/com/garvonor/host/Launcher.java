/*
 * Starts the app under Robolectric as the start.* system properties describe (account, fresh,
 * action, component, extras, out) and reports where it ends up. The Device is built first, so its
 * server address property is set before any app code runs. launch picks the entry point, and
 * follow then pumps the main looper and builds every activity the app starts until no new one has
 * come for a while. The report reads the last unfinished activity's screen twice: once through a
 * recording canvas for custom-drawn text, once by walking its TextViews.
 */
package com.garvonor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvonor.tasks.ListData;
import com.garvonor.tasks.MainActivity;
import com.garvonor.tasks.TaskData;
import com.garvonor.tasks.prefs.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the app in Robolectric for Start: sets up the device, starts the component, follows the
 * activities it starts until the app settles, then prints the resumed activity with the texts on
 * its screen (and on a dialog over it) and saves a PNG of the screen; with no activity left on the
 * screen, it prints the account's lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * follow stops once 3 s pass with no new activity of the app, or after 60 s in all, whichever
     * comes first.
     */
    private static final long SETTLE_MS = 3000;
    private static final long LIMIT_MS = 60000;

    @Test
    public void launch() throws Exception {
        Device device = new Device(RuntimeEnvironment.getApplication());
        // "none" adds no account; start.fresh leaves the preferences unwritten, so the app meets
        // its first run.
        String account = System.getProperty("start.account", "you@example.com");
        if (!"none".equals(account)) {
            device.addAccount(account);
            if (!Boolean.getBoolean("start.fresh")) {
                new Preferences(device.app).edit().putString("account.name", account)
                        .putBoolean("firstOpen", false).commit();
            }
        }

        Intent intent = new Intent(System.getProperty("start.action", Intent.ACTION_MAIN));
        String component = System.getProperty("start.component", MainActivity.class.getName());
        // A leading dot is relative to the app's package, so ".SomeActivity" becomes
        // "com.garvonor.tasks.SomeActivity".
        if (component.startsWith(".")) component = "com.garvonor.tasks" + component;
        intent.setComponent(new ComponentName(device.app, component));
        if (intent.getAction().equals(Intent.ACTION_MAIN)) intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // start.extras holds one extra per line: a two-character prefix, then key=value.
        // "i:count=3" puts the int 3, "a:ids=1,2" a string array {"1","2"}, and any other prefix a
        // string; the split limit of 2 keeps later '=' in the value.
        for (String extra : System.getProperty("start.extras", "").split("\n")) {
            if (extra.isEmpty()) continue;
            String[] kv = extra.substring(2).split("=", 2);
            if (extra.startsWith("i:")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else if (extra.startsWith("a:")) intent.putExtra(kv[0], kv[1].split(","));
            else intent.putExtra(kv[0], kv[1]);
        }

        List<Activity> activities = new ArrayList<>();
        // Matches the preferences written above, so only an app that looks already used gets the
        // warm-up run.
        boolean used = !"none".equals(account) && !Boolean.getBoolean("start.fresh");
        if (used && !component.equals(MainActivity.class.getName())) {
            // Another entry point meets an app that has been used: it is opened once first, for
            // its first sync, and put away.
            System.out.println("Opening the app once first.");
            follow(device, activities, start(new Intent(device.app, MainActivity.class)));
            // The warm-up activities stay in the list but are finishing, so the resumed pick below
            // skips them.
            for (Activity activity : activities) activity.finish();
        }
        Class<?> cls = Class.forName(component);
        // A receiver is reached by broadcast; follow then starts with no activity and only
        // collects those the receiver opens.
        if (BroadcastReceiver.class.isAssignableFrom(cls)) {
            device.app.sendBroadcast(intent);
            follow(device, activities, null);
        } else {
            follow(device, activities, start(intent));
        }


        Activity resumed = null;
        // The last activity not finishing, in start order, is taken as the one on screen.
        for (Activity activity : activities) if (!activity.isFinishing()) resumed = activity;
        if (resumed == null) {
            System.out.println("No activity of the app is on the screen.");
            com.garvonor.tasks.Account cached = new com.garvonor.tasks.Account(account);
            // loadCached reads the account's cached data; only valid tasks are listed.
            if (!"none".equals(account) && cached.loadCached()) {
                for (ListData list : cached.data.lists) {
                    List<String> titles = new ArrayList<>();
                    for (TaskData task : list.tasks) if (task.isValid()) titles.add(task.title);
                    System.out.println("List " + list.title + ": " + titles);
                }
            }
            device.shutDown();
            return;
        }
        System.out.println("Resumed activity: " + resumed.getClass().getName());
        System.out.println("Title: " + resumed.getTitle());
        View root = resumed.getWindow().getDecorView();
        Set<String> texts = new LinkedHashSet<>();
        // At least 1×1, because a window that was never laid out reports a size of 0.
        Bitmap screen = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // Custom views only draw text, so the recording canvas catches those strings; collectTexts
        // adds TextViews the draw missed. The LinkedHashSet keeps first-seen order and drops the
        // duplicates that TextViews produce through both routes.
        root.draw(new TextRecorder(screen, texts));
        collectTexts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == resumed) {
            View dialogRoot = dialog.getWindow().getDecorView();
            Canvas canvas = new TextRecorder(screen, texts);
            // Centers the dialog over the screen bitmap: a 480×800 root and a 400×300 dialog give
            // an offset of (40, 250).
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
            collectTexts(dialogRoot, texts);
            System.out.println("A dialog is showing.");
        }
        System.out.println("Texts on the screen:");
        for (String text : texts) System.out.println("  " + text);

        File out = new File(System.getProperty("start.out", "target/start/screen.png"));
        // The absolute form gives a parent even for a bare file name, so mkdirs has a folder to
        // create.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen saved to " + out.getPath());
        device.shutDown();
    }

    /** Adds the first activity and those it starts, until the app has settled. */
    private static void follow(Device device, List<Activity> activities, Activity first) throws Exception {
        if (first != null) activities.add(first);
        long begin = System.currentTimeMillis();
        long quiet = begin;
        // quiet moves forward only when an in-app activity starts, so each new screen buys another
        // 3 s, up to the 60 s limit.
        while (System.currentTimeMillis() - quiet < SETTLE_MS && System.currentTimeMillis() - begin < LIMIT_MS) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each pass takes at most one started intent; intents for other packages are printed
            // and never built.
            Intent next = shadowOf(device.app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(device.app.getPackageName())) {
                activities.add(start(next));
                quiet = System.currentTimeMillis();
            } else if (next != null) {
                System.out.println("Started outside the app: " + next);
            }
            // The pause lets background threads post their work before the next idle.
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume and makes it visible, as the
        // screen would show it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    private static void collectTexts(View view, Set<String> texts) {
        // A hidden or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    /** A canvas that also notes the texts drawn on it as strings, as custom views draw them. */
    private static final class TextRecorder extends Canvas {
        private final Set<String> mTexts;

        TextRecorder(Bitmap bitmap, Set<String> texts) {
            super(bitmap);
            mTexts = texts;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Blank strings are still drawn but not recorded.
            if (!text.trim().isEmpty()) mTexts.add(text);
            super.drawText(text, x, y, paint);
        }
    }
}
