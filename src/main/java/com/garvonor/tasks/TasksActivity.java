/*
 * Shows one task list, or one of the built-in views whose ids start with ":", inside a navigation
 * drawer, and handles adding, clearing and sorting tasks. onCreate resolves the list from the
 * intent extras, wires the list view, drawer and add button, and may show one-off dialogs.
 * setListId and updateData keep mList, mListId, mUserList, the title, the add button and the
 * drawer selection in step with the account's data, and most actions end by calling updateData.
 * Syncing is tied to the visible lifecycle: onResume registers this activity as a sync listener
 * and starts a repeating sync timer that follows Wi-Fi state, and onPause undoes both.
 * ActivityState carries the list id and any half-typed new task across a configuration change.
 */
package com.garvonor.tasks;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.garvonor.tasks.prefs.Preferences;
import com.garvonor.tasks.ui.FancyListSurface;
import com.garvonor.tasks.ui.FancyListView;
import com.garvonor.tasks.ui.SortedListRenderer;
import com.garvonor.tasks.ui.TaskListView;
import com.google.android.gms.analytics.HitBuilders;
import com.hlidskialf.android.hardware.ShakeListener;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the account's sync listener, which drives the refresh spinner, and as the task view's
 * add listener, which commits or cancels typed tasks.
 */
public class TasksActivity extends BaseActivity implements Account.OnSyncListener, TaskListView.AddTaskListener {
    private MenuItem mRefreshItem;
    private TaskListView mTaskList;
    /**
     * Current user list. It is null for the ":" views, and updateRefs re-reads it from the account
     * by local id.
     */
    private ListData mList;
    /**
     * Always a local id for user lists, or a ":" id for built-in views. It is passed to the list
     * view, the drawer and the editor.
     */
    private String mListId;
    /**
     * True when a real list is shown. It gates adding, voice entry, email, search and per-list
     * clearing.
     */
    private boolean mUserList;
    private Preferences mPrefs;
    private ShakeListener mShakeListener;
    /**
     * Interval in milliseconds of the running priority timer, kept so reschedulePriorityTimer can
     * tell whether the preference or the network changed.
     */
    private int mPrioritySyncInterval;
    private FloatingActionButton mAddButton;
    /**
     * Set true by a tap on the open space under the list and false by the add button, so newTask
     * knows which end to insert at.
     */
    private boolean mNewTaskAtBottom;
    private BroadcastReceiver mWifiReceiver;
    private Timer mPrioritySyncTimer;
    private DrawerLayout mDrawer;
    private FragmentDrawer mDrawerFragment;
    private ActionBarDrawerToggle mDrawerToggle;
    private ScrimInsetsFrameLayout mDrawerContent;
    /**
     * Static, so each prompt shows at most once per process, even across recreations after
     * rotation.
     */
    private static boolean shareShown = false;
    private static boolean reviewShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_tasks);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without a valid account there is nothing to show, so control goes back to MainActivity
        // and the rest of setup is skipped.
        if (!UiAccount.valid()) {
            //Restart login
            Intent main = new Intent(this, MainActivity.class);
            startActivity(main);
            finish();
            return;
        }

        mDrawerFragment = (FragmentDrawer) getFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        mPrefs = new Preferences(this);

        Bundle extras = getIntent().getExtras();
        // The && binds first, so this throws only when neither "list_id" nor "list_local_id" is
        // present.
        if(extras == null || !extras.containsKey("list_id") && !extras.containsKey("list_local_id")) {
            throw new RuntimeException("list_id not provided.");
        }
        String listId = extras.getString("list_id");
        // "list_id" is tried first, then "list_local_id". A ":" id is used as is. Any other id is
        // looked up, by server id or local id, and a list marked deleting counts as not found.
        if(listId != null) {
            if(listId.startsWith(":")) {
                mUserList = false;
                mListId = listId;
            } else {
                mUserList = true;
                mList = UiAccount.get().getList(listId);
                if(mList == null || mList.deleting) {
                    mList = null;
                } else {
                    Log.d("IG:TaskListActivity", "Fetching by id");
                    mListId = mList.localId;
                }
            }
        } else {
            listId = extras.getString("list_local_id");
            if(listId != null) {
                if(listId.startsWith(":")) {
                    mUserList = false;
                    mListId = listId;
                } else {
                    mUserList = true;
                    mList = UiAccount.get().getListByLocal(listId);
                    if(mList == null || mList.deleting) {
                        mList = null;
                    } else {
                        Log.d("IG:TaskListActivity", "Fetching by local id");
                        mListId = mList.localId;
                    }
                }
            }
        }

        // A user list was asked for but not found. With no data loaded the app restarts, and
        // otherwise the first list in the account's data is shown.
        if(mUserList && mList == null) {
            if(UiAccount.get().data == null) {
                // No lists loaded at all. Restart.
                Log.e("IG:TaskListActivity", "No data.");
                Toast.makeText(this, "No lists found. Restarting..", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, MainActivity.class));
                finish();
                return;
            }
            //Invalid list
            Log.e("IG:TaskListActivity", "No such list. Reverting to first");
            mList = UiAccount.get().data.lists.get(0);
            mListId = mList.localId;
        }

        // Ask for app review
        if (App.singleton.openCount % 200 == 15
                && !reviewShown
                && !mPrefs.getBoolean("reviewed", false)) {
            reviewShown = true;
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.review_title);
            alert.setMessage(R.string.review_message);
            alert.setPositiveButton(R.string.review_action, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The preference is saved before leaving, so the prompt stays suppressed even
                    // if the store cannot be opened.
                    mPrefs.edit().putBoolean("reviewed", true).commit();
                    Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + getApplicationContext().getPackageName()));
                    rate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(rate);
                }
            });
            alert.setNeutralButton(R.string.feedback_action, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    App.singleton.openSendFeedback(TasksActivity.this);
                }
            });
            alert.setNegativeButton(R.string.review_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancelled.
                }
            });

            alert.setCancelable(true);
            alert.create().show();
        } else if (App.singleton.openCount == 100
                && !shareShown) {
            shareShown = true;
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.share_title);
            alert.setMessage(R.string.share_message);
            alert.setPositiveButton(R.string.share_action, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    App.singleton.openShare();
                }
            });
            alert.setNegativeButton(R.string.share_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancelled.
                }
            });

            alert.setCancelable(true);
            alert.create().show();
        }

        ViewCompat.setElevation(findViewById(R.id.toolbar), Utils.dp(4));

        mTaskList = (TaskListView) findViewById(R.id.task_list);
        // A tap below the last task opens the entry row at the bottom, whatever the position
        // preference says.
        mTaskList.setOpenSpaceListener(new FancyListSurface.OpenSpaceListener() {
            @Override
            public void onClick() {
                mNewTaskAtBottom = true;
                toggleNewTask();
                App.singleton.tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("add_task_footer").build());
            }
        });
        mTaskList.setAddTaskListener(this);
        // On a capture trigger, text already typed is committed. An empty entry is closed with no
        // discard prompt.
        mTaskList.setCapturedListener(new FancyListView.CapturedListener() {
            @Override
            public void onTrigger() {
                if (!"".equals(mTaskList.getAddingTaskTitle())) {
                    mTaskList.confirmAddTask();
                } else cancelNewTaskNow();
            }
        });

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);
        mDrawer.setStatusBarBackgroundColor(ContextCompat.getColor(this, R.color.theme_color_primary_dark));
        mDrawerContent = (ScrimInsetsFrameLayout) findViewById(R.id.drawer_content);
        mDrawerContent.setOnInsetsCallback(mDrawerFragment);
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawer,
                0, 0
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                cancelNewTaskNow();
                mDrawerFragment.notifyUpdate();
                if(Utils.prefOnce(mPrefs, "drawerOpened") && mDrawerFragment.getView() != null) {
                    new DrawerShowcaser(TasksActivity.this, mDrawerFragment).deploy();
                }
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
                updateRefs();
                updateData();
                mDrawerFragment.closeMenu();
            }
        };
        mDrawer.setDrawerListener(mDrawerToggle);

        mAddButton = (FloatingActionButton) findViewById(R.id.fab);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNewTaskAtBottom = false;
                App.singleton.tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("add_task_fab").build());
                toggleNewTask();
            }
        });

        // setListId sets the title, view and menu for the resolved id. It needs mTaskList and
        // mDrawerFragment, so it runs only after both are set.
        setListId(mListId);

        // A shake clears completed tasks when that is enabled, and otherwise a clear button stands
        // in while there is something to clear.
        if(mPrefs.getBoolean("enableShakeClear", true)) {
            setupShakeListener();
        } else {
            if(hasCompletedTasks()) {
                showClearBtn();
            }
        }

        // Syncs only on a fresh start, not when the activity is recreated from saved state.
        if(savedInstanceState == null) {
            UiAccount.pokeSync();
        }

        ActivityState state = (ActivityState) getLastCustomNonConfigurationInstance();
        // After a configuration change, the previous list and any open entry row come back with
        // its text and cursor. addAtBottom is inverted to get the "at top" flag back.
        if(state != null) { //Recover state
            mListId = state.listId;
            setListId(mListId);
            if(state.addVisible) {
                mTaskList.setAddingTask(true, !state.addAtBottom, state.multiAdd);
                mTaskList.setAddingTaskTitle(state.addTitle);
                mTaskList.setAddingTaskSelection(state.addSelectionStart, state.addSelectionEnd);
                mTaskList.startCapturing();
            }
        }

        // Lets a caller add a titled task straight to the top of a user list, and with
        // "finish_after" leave without showing the list. Without a title it just opens the entry
        // row.
        if("new_task".equals(extras.getString("task_action")) && mUserList) {
            if(extras.containsKey("task_title")) {
                addTask(extras.getString("task_title"), true);
                if(extras.getBoolean("finish_after", false)) {
                    finish();
                }
            } else {
                newTask();
            }
        }
        if(extras.getBoolean("drawer_open")) {
            mDrawer.openDrawer(GravityCompat.START);
        }
        if(extras.containsKey("invite_id")) {
            int inviteId = extras.getInt("invite_id");
            Log.d("IG:TaskListActivity", "invitation = " + inviteId);
            // An invitation the data knows is shown directly. Otherwise the drawer is opened.
            if(UiAccount.get().data.getInvite(inviteId) != null) {
                mDrawerFragment.showInvitation(inviteId);
            } else {
                mDrawer.openDrawer(GravityCompat.START);
            }
        }

        if (Utils.prefOnce(mPrefs, "upgrade_store_notice_shown")) {
            if(mPrefs.getBoolean("didUpgradeFromPaid", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.thank_you);
                builder.setMessage(R.string.did_upgrade_from_paid_message);
                builder.setPositiveButton(R.string.go_to_store, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(TasksActivity.this, StoreActivity.class));
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }

        // The upgrade flags are cleared right after the request starts, not after it returns.
        // upgradeFrom and upgradeTo were copied into finals first, so the task still sees the old
        // values.
        if(mPrefs.getBoolean("upgrade", false)) {
            final int upgradeFrom = mPrefs.getInt("upgradeFromVersion", 0);
            final int upgradeTo = mPrefs.getInt("upgradeToVersion", 0);
            Log.d("IG:TaskListActivity", "Upgrade detected. Asking server for min_ver...");

            new AsyncTask<Void, Void, Integer>() {

                @Override
                protected Integer doInBackground(Void... params) {
                    JSONObject result = App.singleton.gtiApi.sendRequest("https://app-server.example/static/android_whats_new.json", null);
                    if(result != null) {
                        try {
                            // A failed request or a missing or bad field yields -1, so no dialog
                            // shows for any non-negative starting version.
                            return result.getInt("min_ver");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return -1;
                }

                @Override
                protected void onPostExecute(Integer minVer) {
                    Log.d("IG:TaskListActivity", "min_ver = " + minVer + ", upgrading from " + upgradeFrom + " to " + upgradeTo);
                    // Shows only when the upgrade crosses min_ver. With min_ver 41, going from 40
                    // to 42 shows it (40 < 41, 42 >= 41), and going from 41 to 42 does not.
                    if(upgradeFrom < minVer && upgradeTo >= minVer) {
                        Log.d("IG:TaskListActivity", "Showing what's new...");
                        showWhatsNewDialog();
                    }
                }
            }.execute();

            mPrefs.edit().putBoolean("upgrade", false).putInt("upgradeFromVersion", 0).putInt("upgradeToVersion", 0).commit();
        }

        Preferences prefs = new Preferences(this);
        App app = App.singleton;
        // The flag is saved before the dialog is shown, so the warning appears once even if it is
        // dismissed by leaving.
        if(!prefs.getBoolean("show_warning_shown", false)) {
            prefs.edit().putBoolean("show_warning_shown", true).commit();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.android_m_bug)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    @Override
    protected void restoreTheme() {
        App.singleton.restoreThemeNoActionBar(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer toggle's icon with the drawer's restored open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Account account = UiAccount.get();
        // UiAccount.get() is checked here because onCreate can finish early before an account
        // exists.
        if (account != null) {
            account.removeSyncListener(this);
        }
    }

    @Override
    public void onSyncBegin() {
        // While a sync runs, the refresh item shows a progress layout. onSyncEnd puts the plain
        // icon back, and reloads data only after a successful sync.
        if(mRefreshItem != null) mRefreshItem.setActionView(R.layout.menu_progress);
    }

    @Override
    public void onSyncEnd(boolean success) {
        if(success) {
            updateData();
        }
        if(mRefreshItem != null) mRefreshItem.setActionView(null);
    }

    /**
     * The three ":" ids are virtual views with mList null. Any other id is looked up as a local
     * list id, so a user list that cannot be found is not handled here. The id is also saved as
     * the last opened list.
     */
    public void setListId(String id) {
        mListId = id;
        if(mListId.equals(":agenda")) {
            mUserList  = false;
            mList = null;
            setTitle("Agenda");
        } else if(mListId.equals(":all")) {
            mUserList = false;
            mList = null;
            setTitle("All Tasks");
        } else if(mListId.equals(":completed")) {
            mUserList = false;
            mList = null;
            setTitle("Completed Tasks");
        } else {
            mUserList = true;
            mList = UiAccount.get().getListByLocal(mListId);
            setTitle(mList.title);
        }
        mTaskList.setList(id);
        App.singleton.setLastListIdByLocal(id); //So we display this list next time
        updateData();
        supportInvalidateOptionsMenu(); //Update menu item visibility for the new list
    }

    /**
     * Re-fetches mList by its own local id, so it refers to the object the account holds now. It
     * does nothing for ":" views.
     */
    public void updateRefs() {
        if(mUserList)
            mList = UiAccount.get().getListByLocal(mList.localId);
    }

    @Override
    public void onPause() {
        // Mirrors onResume. Sync listening, the shake sensor, the priority timer and the Wi-Fi
        // receiver all stop, and widgets are told to refresh with the current data.
        mTaskList.onPause();
        UiAccount.get().removeSyncListener(this);
        if(mPrefs.getBoolean("enableShakeClear", true)) {
            if(mShakeListener != null)
                mShakeListener.pause();
        }
        sendBroadcast(new Intent(this, WidgetProvider.class).setAction(WidgetProvider.ACTION_UPDATE_ALL));
        cancelPriorityTimer();
        // Nulled after unregistering so onResume always registers a fresh receiver and a second
        // pause cannot unregister twice.
        if(mWifiReceiver != null) {
            unregisterReceiver(mWifiReceiver);
            mWifiReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateData();
        mTaskList.onResume();
        UiAccount.get().addSyncListener(this);
        // The shake preference may have changed while away. If it is now on, a listener is made
        // and the clear button hidden. If it is now off, the listener is dropped and the button
        // may appear.
        if(mPrefs.getBoolean("enableShakeClear", true)) {
            if(mShakeListener != null)
                mShakeListener.resume();
            else { //Now enabled clear
                setupShakeListener();
                hideClearBtn();
            }
        } else { //Shake listener is disabled
            if(mShakeListener != null) {
                mShakeListener.pause();
                mShakeListener = null;
                if(hasCompletedTasks()) {
                    showClearBtn();
                }
            }
        }
        // A sync may have started or ended while paused, so the spinner is set from the account's
        // current state.
        if(mRefreshItem != null) {
            if(UiAccount.get().isSyncing()) {
                mRefreshItem.setActionView(R.layout.menu_progress);
            } else {
                mRefreshItem.setActionView(null);
            }
        }
        mTaskList.requestSurfaceLayout();
        //Make sure the keyboard shows up
        if(mTaskList.isAddingTask()) {
            // The soft keyboard is asked for 100 ms later so the entry view can settle after
            // resume.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mTaskList.getEntryView(), InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100);
        }

        reschedulePriorityTimer();
        // Each Wi-Fi state change re-runs reschedulePriorityTimer, so the interval follows the
        // active network.
        mWifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reschedulePriorityTimer();
            }
        };
        registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * The intervals are strings in milliseconds, 120000 (two minutes) by default. Mobile's value
     * applies whenever Wi-Fi is not connected, and -1 turns the timer off.
     */
    private void reschedulePriorityTimer() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifiConn = networkInfo.isConnected();
        int prioritySyncInterval = Integer.parseInt(mPrefs.getString("prioritySyncIntervalWifi", "120000"));
        int prioritySyncIntervalOnMobile = Integer.parseInt(mPrefs.getString("prioritySyncIntervalMobile", "120000"));
        if(!isWifiConn) {
            prioritySyncInterval = prioritySyncIntervalOnMobile;
        }

        // A timer is built only when none exists and the interval is on, or when the interval
        // changed. Example: Wi-Fi 60000 and mobile -1, and leaving Wi-Fi cancels the timer without
        // making a new one.
        if((mPrioritySyncTimer == null && prioritySyncInterval > -1) || (mPrioritySyncTimer != null && mPrioritySyncInterval != prioritySyncInterval)) {
            if (mPrioritySyncTimer != null) {
                mPrioritySyncTimer.cancel();
                mPrioritySyncTimer = null;
            }
            if (prioritySyncInterval > -1) {
                mPrioritySyncTimer = new Timer("PrioritySyncTimer");
                // The first sync fires one interval after scheduling, not at once. The Timer
                // thread calls UiAccount.sync, not the UI thread.
                mPrioritySyncTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        UiAccount.sync();
                    }
                }, prioritySyncInterval, prioritySyncInterval);
                mPrioritySyncInterval = prioritySyncInterval;
            }
        }
    }

    private void cancelPriorityTimer() {
        if(mPrioritySyncTimer != null) {
            mPrioritySyncTimer.cancel();
            mPrioritySyncTimer = null;
        }
    }

    private void showClearBtn() {
    }
    private void hideClearBtn() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tasks, menu);
        // Kept so sync callbacks can swap its action view. The spinner is set here as well in case
        // a sync is already running when the menu is built.
        mRefreshItem = menu.findItem(R.id.action_update);
        if(mRefreshItem != null) {
            if(UiAccount.get() != null && UiAccount.get().isSyncing()) {
                mRefreshItem.setActionView(R.layout.menu_progress);
            } else {
                mRefreshItem.setActionView(null);
            }
        }
        // The menu can be built before or without onCreate reaching the Preferences line, so one
        // is made here if needed.
        if(mPrefs == null) mPrefs = new Preferences(this);

        // Set up search view
        SearchManager sm = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        // The search box launches SearchActivity.
        SearchView sv = (SearchView) menu.findItem(R.id.action_search).getActionView();
        sv.setSearchableInfo(sm.getSearchableInfo(
                new ComponentName(this, SearchActivity.class)));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Voice entry, email, search and shared updates need a real list. Shared updates also need
        // a nonzero sharingId, and sort needs a sorted renderer.
        menu.findItem(R.id.action_voice_entry).setVisible(mUserList);
        menu.findItem(R.id.action_sort).setVisible(mTaskList != null && mTaskList.getRenderer() instanceof SortedListRenderer);
        menu.findItem(R.id.action_email_list).setVisible(mUserList);
        menu.findItem(R.id.action_search).setVisible(mUserList);
        menu.findItem(R.id.action_shared_list_updates).setVisible(mUserList && mList != null && mList.sharingId != 0);
        if(mTaskList != null && mTaskList.getRenderer() instanceof SortedListRenderer) {
            SortedListRenderer sortedListRenderer = (SortedListRenderer) mTaskList.getRenderer();
            // Sort values are 0 for the list's own order, 1 for alphabetical and 2 for due, as
            // SortedListRenderer reads them. These are the same values written to the "sort" pref
            // below.
            int sort = sortedListRenderer.getSort();
            if(sort == 0) menu.findItem(R.id.action_sort_date).setChecked(true);
            if(sort == 2) menu.findItem(R.id.action_sort_due).setChecked(true);
            if(sort == 1) menu.findItem(R.id.action_sort_alphabetical).setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // The home button toggles the drawer. Unlocking before opening undoes any lock set by
            // lockDrawer.
            if(mDrawer.isDrawerOpen(mDrawerContent)) {
                mDrawer.closeDrawer(mDrawerContent);
            } else {
                mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                mDrawer.openDrawer(mDrawerContent);
            }
        } else if (item.getItemId() == R.id.action_voice_entry) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Speech recognition runs only if some activity handles the intent. Request code 242
            // ties the result to onActivityResult, and without a recognizer the user is offered an
            // install.
            if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                startActivityForResult(intent, 242);
            } else {
                //Can't perform voice recognition, show dialog..
                new AlertDialog.Builder(this)
                        .setTitle(R.string.voice_entry_unavailable)
                        .setMessage(R.string.voice_entry_unavailable_description)
                        .setNegativeButton(R.string.voice_entry_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.install_app, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox")));
                                dialog.dismiss();
                            }
                        }).show();
            }
        } else if(item.getItemId() == R.id.action_get_more) {
            Intent store = new Intent(this, StoreActivity.class);
            startActivity(store);
        } else if (item.getItemId() == R.id.action_update) {
            UiAccount.sync();
        } else if (item.getItemId() == R.id.action_settings) {
            App.singleton.openSettings();
        } else if (item.getItemId() == R.id.action_feedback) {
            App.singleton.openFeedbackDialog(this);
        } else if(item.getItemId() == R.id.action_invite_friends) {
            App.singleton.openShare();
        } else if(item.getItemId() == R.id.action_clear_completed) {
            clearCompleted();
            return super.onOptionsItemSelected(item);
        } else if(item.getItemId() == R.id.action_sort_date) {
            // Writes the shared "sort" preference and redraws. The checkmarks follow on the next
            // onPrepareOptionsMenu.
            mPrefs.edit().putInt("sort", 0).commit();
            updateData();
        } else if(item.getItemId() == R.id.action_sort_due) {
            mPrefs.edit().putInt("sort", 2).commit();
            updateData();
        } else if(item.getItemId() == R.id.action_sort_alphabetical) {
            mPrefs.edit().putInt("sort", 1).commit();
            updateData();
        } else if(item.getItemId() == R.id.action_email_list && mUserList) {
            App.singleton.sendListEmail(this, mListId);
        } else if(item.getItemId() == R.id.action_shared_list_updates) {
            startActivity(new Intent(this, SharedListUpdatesActivity.class)
                    .putExtra("list_id", mListId));
            return super.onOptionsItemSelected(item);
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        // True means the item was handled here. The clear-completed and shared-updates branches
        // return the superclass result instead.
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returned to the next instance through getLastCustomNonConfigurationInstance in onCreate.
        // The entry row's position, text, cursor and multi-add setting are saved.
        ActivityState state = new ActivityState();
        state.list = mList;
        state.listId = mListId;
        state.addVisible = mTaskList.isAddingTask();
        state.addAtBottom = !mTaskList.isAddingTaskAtTop();
        state.addTitle = mTaskList.getAddingTaskTitle();
        state.multiAdd = mPrefs.getBoolean("multiAdd", true);
        state.addSelectionStart = mTaskList.getAddingTaskSelectionStart();
        state.addSelectionEnd = mTaskList.getAddingTaskSelectionEnd();
        return state;
    }

    private void setupShakeListener() {
        mShakeListener = new ShakeListener(this);
        mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
            @Override
            public void onShake() {
                clearCompleted();
            }
        });
    }

    private void toggleNewTask() {
        if(mTaskList.isAddingTask()) {
            cancelNewTask();
        } else {
            newTask();
        }
    }

    private void newTask() {
        if(mUserList) {
            // The row opens at the top unless the footer was tapped or "newTasksOnBottom" is set.
            // The add button hides while the row is open, and updateData keeps it hidden.
            mTaskList.setAddingTask(true, !mNewTaskAtBottom && !mPrefs.getBoolean("newTasksOnBottom", false), mPrefs.getBoolean("multiAdd", true));
            mTaskList.notifyListUpdate();
            mTaskList.startCapturing();
            mAddButton.setVisibility(View.GONE);
            App.singleton.playSound("sounds/drop.wav");
        }
    }

    private void cancelNewTask() {
        if(mUserList) {
            // A typed but unsaved title asks for confirmation before it is discarded. An empty row
            // closes at once.
            if(!"".equals(mTaskList.getAddingTaskTitle())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.discard_task_dialog_title);
                builder.setMessage(R.string.discard_task_dialog_message);
                builder.setNegativeButton(R.string.discard_task_dialog_cancel, null);
                builder.setPositiveButton(R.string.discard_task_dialog_discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelNewTaskNow();
                    }
                });
                builder.show();
            } else {
                cancelNewTaskNow();
            }
        }
    }

    /**
     * Closes the entry row with no prompt and brings the add button back. It does nothing on ":"
     * views, which never open the row.
     */
    private void cancelNewTaskNow() {
        if(mUserList) {
            mTaskList.cancelAddTask();
            mTaskList.stopCapturing();
            mTaskList.requestSurfaceLayout();
            mAddButton.setVisibility(View.VISIBLE);
        }
    }

    void updateData() {
        if(mUserList) {
            // If the shown list has vanished or is being deleted, the first list not being deleted
            // is switched to. setListId runs updateData again for it before this call goes on.
            ListData newList = UiAccount.get().getListByLocal(mList.localId);
            if(newList == null || newList.deleting) {
                for(ListData list : UiAccount.data().lists) {
                    if(!list.deleting) {
                        setListId(list.localId);
                        break;
                    }
                }
            }
            updateRefs();
            // The title is left alone while the drawer is open.
            if(!mDrawer.isDrawerOpen(mDrawerContent))
                setTitle(mList.title);
        }
        // The add button shows only for a user list with no entry row open.
        mAddButton.setVisibility(mUserList && !mTaskList.isAddingTask() ? View.VISIBLE : View.GONE);
        mTaskList.notifyListUpdate();
        mDrawerFragment.setSelectedList(mListId);
        mDrawerFragment.notifyUpdate();

        int color = App.singleton.theme.getActivityBackgroundColor();
        mTaskList.getRootView().setBackgroundColor(color);

        if(hasCompletedTasks()) {
            showClearBtn();
        } else {
            hideClearBtn();
        }
    }

    boolean hasCompletedTasks() {
        // Always false for ":" views, since only mList is checked.
        if(mUserList) {
            for(TaskData task : mList.tasks) {
                if(task.completed) {
                    return true;
                }
            }
        }
        return false;
    }

    void clearCompleted() {
        if(mUserList) {
            //Only this list
            synchronized (UiAccount.get().dataSync) {
                mList.clearCompleted = true;
                for(TaskData task : mList.tasks) {
                    if(task.completed) {
                        // Completed tasks are hidden, not removed, and the list's clearCompleted
                        // flag is set. UiAccount.poke then passes the change on.
                        task.hidden = true;
                    }
                }
            }
        } else {
            //All lists
            synchronized (UiAccount.get().dataSync) {
                for(ListData list : UiAccount.data().lists) {
                    list.clearCompleted = true;
                    for(TaskData task : list.tasks) {
                        if(task.completed) {
                            task.hidden = true;
                        }
                    }
                }
            }
        }
        updateData();
        UiAccount.poke();
        hideClearBtn();
        Toast.makeText(this, "Completed tasks removed.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 241 just refreshes. Code 242 is the voice request from onOptionsItemSelected, and
        // its first result is added as a task at the top.
        if(requestCode == 241) {
            updateData();
        } else if(requestCode == 242 && data != null) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results.size() > 0) {
                String task = results.get(0);
                addTask(task, true);
            }
        }
    }

    @Override
    public void onConfirmAddTask() {
        String title = mTaskList.getAddingTaskTitle();
        // Confirming an empty title follows the cancel path, which asks nothing since there is no
        // text.
        if("".equals(title)) {
            cancelNewTask();
        } else {
            String id = addTask(title, mTaskList.isAddingTaskAtTop());
            // With multi-add off, capture stops after one task. With it on, the row stays open for
            // the next task.
            if(!mPrefs.getBoolean("multiAdd", true)) {
                mTaskList.stopCapturing();
                mTaskList.requestSurfaceLayout();
            } else {
                App.singleton.playSound("sounds/drop.wav");
            }
            // With "editOnAdd" set, the editor opens for the new task by list id and the local id
            // returned by addTask.
            if(mPrefs.getBoolean("editOnAdd", false)) {
                startActivity(new Intent(this, TaskEditActivity.class)
                    .putExtra("task.list.id", mListId)
                    .putExtra("task.id", id));
            }
        }
    }

    @Override
    public void onCancelAddTask() {
        cancelNewTask();
    }

    /**
     * Builds a task with a fresh id and creation time and puts it into mList, at index 0 when top
     * is true, otherwise through the list's own add. Then it notifies the account, redraws and
     * records an analytics event. It returns the local id and needs mList to be set.
     */
    private String addTask(String title, boolean top) {
        TaskData task = new TaskData();
        task.generateId();
        task.title = title;
        task.list = mList;
        task.createdDate = new Date();
        if (top) {
            mList.add(task, 0, null);
        } else {
            mList.add(task, null);
        }
        UiAccount.poke();
        updateData();
        App.singleton.tracker.send(new HitBuilders.EventBuilder().setCategory("task_action").setAction("new_task").build());
        return task.localId;
    }

    public void closeDrawer() {
        mDrawer.closeDrawers();
    }

    /**
     * Locked open, the drawer cannot be swiped shut. unlockDrawer or the home button undoes this.
     */
    public void lockDrawer() {
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
    }

    public void unlockDrawer() {
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private void showWhatsNewDialog() {
        // The dialog is shown first and the page loads into its WebView afterwards. The title is
        // filled in with the build name.
        String title = String.format(getString(R.string.whats_new_in), App.singleton.getBuildName());

        WebView wv = new WebView(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(wv);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

        wv.loadUrl("https://app-server.example/android_whats_new.php");
    }

    /**
     * Carries the list id and the entry row's state across a configuration change. It is made in
     * onRetainCustomNonConfigurationInstance and read back in onCreate.
     */
    class ActivityState {
        public ListData list;
        public String listId;
        public boolean addVisible, addAtBottom, multiAdd;
        public String addTitle;
        public int addSelectionStart, addSelectionEnd;
    }
}
