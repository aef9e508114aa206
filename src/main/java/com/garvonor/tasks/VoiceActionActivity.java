package com.garvonor.tasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.garvonor.tasks.prefs.Preferences;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Actions that can be performed on receipt of a voice command.
 */
public class VoiceActionActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Base of the deep-link URL reported to app indexing; a list becomes "list/<localId>" under
     * it.
     */
    private static final Uri APP_URI = Uri.parse("android-app://com.garvonor.tasks");

    /**
     * The Google API Client instance used to report app indexing actions.
     */
    private GoogleApiClient mApiClient;

    /**
     * The current account instance to use for task data operation.
     */
    private Account mAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a saved account name or a loadable cache there is no data to edit, so the user
        // goes to the main activity and this one finishes.
        String accountName = new Preferences(this).getString("account.name", null);

        if(accountName == null) {
            sendToSetup();
            return;
        }

        mAccount = new Account(accountName);
        if(!mAccount.loadCached()) {
            sendToSetup();
            return;
        }

        // The intent is processed from both onConnected and onConnectionFailed, so voice actions
        // run whether or not the indexing client connects.
        mApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        mApiClient.registerConnectionCallbacks(this);
        mApiClient.registerConnectionFailedListener(this);
        mApiClient.connect();
    }

    /**
     * Determines and processes the current action for the intent used to start the activity.
     */
    private void processIntent() {
        Intent i = getIntent();

        if("com.google.android.gms.actions.CREATE_ITEM_LIST".equals(i.getAction())) {
            String listName = i.getStringExtra("com.google.android.gms.actions.extra.LIST_NAME");
            String[] items = i.getStringArrayExtra("com.google.android.gms.actions.extra.ITEM_NAMES");

            // Creating needs both the list name and the item names; appending below needs only the
            // list name.
            if(listName == null || items == null) {
                Log.e("VoiceActionActivity", "Missing list title or item names.");
                dumpBundleKeys(i.getExtras());
                mApiClient.disconnect();
                return;
            }

            createItemList(listName, items);
        }

        else if("com.google.android.gms.actions.APPEND_ITEM_LIST".equals(i.getAction())) {
            String listParamTerm = i.getStringExtra("com.google.android.gms.actions.extra.LIST_QUERY");
            String item = i.getStringExtra("com.google.android.gms.actions.extra.ITEM_NAME");
            String[] items = item == null ? null : new String[] {item};

            if(listParamTerm == null) {
                Log.e("VoiceActionActivity", "Missing list query.");
                dumpBundleKeys(i.getExtras());
                mApiClient.disconnect();
                return;
            }

            appendItemList(listParamTerm, items);
        }

        mApiClient.disconnect();
    }

    /**
     * Starts the main task lists activity, as the current account instance is not
     * set up.
     */
    private void sendToSetup() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Creates a new task list.
     * @param listName The name of the list to create.
     * @param items    The list items to add to the list.
     */
    @SuppressWarnings("deprecation")
    private void createItemList(String listName, String[] items) {
        ListData newList = new ListData();
        newList.generateId();
        newList.createdDate = new Date();
        newList.title = listName;

        for(String listItem : items) {
            TaskData task = new TaskData();
            task.generateId();
            task.list = newList;
            task.title = listItem;
            task.createdDate = new Date();
            newList.add(task);
        }

        mAccount.data.lists.add(newList);

        save();

        Thing taskObject = new Thing.Builder()
                .setName(newList.title)
                .setDescription("Task list with title '" + newList.title + "'")
                .setUrl(Uri.withAppendedPath(APP_URI, "list/" + newList.localId))
                .build();

        Action action = new Action.Builder(Action.TYPE_ADD)
                .setObject(taskObject)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();

        // Reports the completed add action for the new list, using its deep-link URL.
        AppIndex.AppIndexApi.end(mApiClient, action);

        // All done, as far as this activity is concerned.
        finish();
    }

    /**
     * Appends a list of items to the single list found by the given query.
     * @param listQuery The parameter term used to locate the list.
     */
    private void appendItemList(String listQuery, String[] items) {

        boolean canStop = false;
        List<ListData> possibleLists = searchForList(listQuery);

        // Items are added only when exactly one list matches and items is non-empty. Otherwise
        // nothing is saved and the activity stays open.
        if(possibleLists.size() == 1) {
            ListData foundList = possibleLists.get(0);

            if(items != null && items.length > 0) {
                for(String listItem : items) {
                    TaskData newTask = new TaskData();
                    newTask.generateId();
                    newTask.list = foundList;
                    newTask.title = listItem;
                    newTask.createdDate = new Date();
                    foundList.add(newTask);
                }
                save();
                canStop = true;
            }
        }

        if(canStop) {
            // All done, as far as this activity is concerned.
            finish();
        }
    }

    /**
     * Finds the lists whose titles match the query, ignoring case. An exact title match yields
     * only that list.
     * @param query The query to use during search.
     * @return          The matching lists.
     */
    private List<ListData> searchForList(String query) {

        List<ListData> qualifyingLists = new ArrayList<>();

        // Lowercasing both sides makes matching case-insensitive. An exact title match replaces
        // the partial matches found so far and ends the search: for "work" with lists "Homework"
        // then "Work", only "Work" is returned. An empty query is contained in every title.
        query = query.toLowerCase();

        // Collect all matching lists.
        for(ListData testList : mAccount.data.lists) {
            String testTitle = testList.title.toLowerCase();

            // If we find a perfect match, return a single-element list with the appropriate list instance.
            if(testTitle.equals(query)) {
                qualifyingLists = Lists.newArrayList(testList);
                break;
            }

            if(testTitle.contains(query)) {
                qualifyingLists.add(testList);
            }
        }

        return qualifyingLists;
    }

    /**
     * Saves task data and schedules a sync operation for later.
     */
    private void save() {

        // poke asks the account to queue a save. The broadcasts then refresh all widgets and ask
        // the background receiver to sync.
        mAccount.poke();

        sendBroadcast(new Intent(this, WidgetProvider.class).setAction(WidgetProvider.ACTION_UPDATE_ALL));
        sendBroadcast(new Intent(this, BackgroundSyncReceiver.class).setAction(BackgroundSyncReceiver.ACTION_SYNC));
    }

    /**
     * Prints the keys contained within a bundle to the log
     * @param b the bundle to dump keys from
     */
    private void dumpBundleKeys(Bundle b) {
        Log.d("VoiceActionActivity", "Dumping intent bundle keys:");

        // Null extras log only the header line.
        if(b == null) return;

        for(String key : b.keySet()) {
            Object val = b.get(key);
            Log.d("VoiceActionActivity", "- " + key + " = " + val);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        processIntent();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        processIntent();
    }
}
