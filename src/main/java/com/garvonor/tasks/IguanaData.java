/*
 * Holds one account's serializable task data: its lists, sync timestamps, invites to shared lists
 * and a queue of pending changes to shared lists. Lookups by server id, local id or sharing id
 * scan the lists in order and return the first match or null. Methods ending in Locked expect the
 * caller to hold the account's dataSync monitor already, while getList takes it itself.
 * Shared-list changes are queued with addSharedPendingUpdate, filtered with
 * getReadySharedPendingUpdates, turned into JSON with getSharedPendingUpdatesJson, and taken off
 * the queue with removeSharedPendingUpdates, which must be given those same objects.
 */
package com.garvonor.tasks;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IguanaData implements Serializable {
    private final static String TAG = "IguanaData";

    private static final long serialVersionUID = 9L;

    public String defaultListId;
    public String email;
    public String userId;
    public String userName;
    public Date lastSync;
    public long lastSharedSync;
    public List<String> shareSuggestions;
    public List<ListData> lists;
    public List<SharedListInvite> sharedListInvites = new ArrayList<SharedListInvite>();
    public List<SharedPendingUpdate> sharedPendingUpdates = new ArrayList<SharedPendingUpdate>();
    public boolean registered;
    public int version;
    /**
     * Transient, so it is left out of serialization and is null after deserialization until
     * reassigned; getList uses it as its lock and fails while it is null.
     */
    public transient Account myAccount = null;

    // last server change timestamp for changes and info
    public long infoTimestamp;
    public long changesTimestamp;

    /**
     * Linear scan on each list's server id with no locking of its own, so the caller holds
     * dataSync; a null id throws NullPointerException because equals is called on it.
     */
    public ListData getListLocked(String id) {
        for (ListData cur : lists) {
            if (id.equals(cur.id)) {
                return cur;
            }
        }

        return null;
    }

    /**
     * Same lookup as getListLocked, wrapped in the account's dataSync monitor.
     */
    public ListData getList(String id) {
        synchronized (myAccount.dataSync) {
            return getListLocked(id);
        }
    }

    /**
     * Matches on localId instead of the server id; the id must be non-null.
     */
    public ListData getListByLocalLocked(String id) {
        for (ListData cur : lists) {
            if (id.equals(cur.localId)) {
                return cur;
            }
        }

        return null;
    }

    /**
     * Matches on the integer sharing id; getSharedListsJson treats 0 as "no sharing id yet", so
     * passing 0 returns the first list still lacking one.
     */
    public ListData getListBySharedId(int id) {
        for (ListData cur : lists) {
            if (cur.sharingId == id) {
                return cur;
            }
        }

        return null;
    }

    /**
     * Compares by localId rather than by reference, so a different ListData instance with the same
     * local id counts as contained.
     */
    public boolean containsList(ListData list) {
        for (ListData cur : lists) {
            if (cur.localId.equals(list.localId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps a position among lists not being deleted to an index in lists, e.g. for [A,
     * B(deleting), C] index 1 skips B and returns 2; an index past the visible count returns -1.
     */
    public int getIndexFromVisualLocked(int index) {
        int skipped = 0;

        for (int i = 0; i < lists.size(); i++) {
            ListData cur = lists.get(i);

            if (cur.deleting) {
                continue;
            }

            if (skipped == index) {
                return i;
            }

            skipped++;
        }

        return -1;
    }

    /**
     * Tolerates a null invite list and returns null when no invite has the id.
     */
    public SharedListInvite getInvite(int id) {
        if (sharedListInvites != null) {
            for (SharedListInvite invite : sharedListInvites) {
                if (invite.id == id) {
                    return invite;
                }
            }
        }

        return null;
    }

    /**
     * Removes only the first invite with that id, the one getInvite finds.
     */
    public void removeInvite(int id) {
        if (sharedListInvites != null) {
            SharedListInvite ex = this.getInvite(id);

            if (ex != null) {
                sharedListInvites.remove(ex);
            }
        }
    }

    /**
     * Builds an object keyed by each shared list's server id; each entry holds the sharing id as
     * gtiId, sharingHighestEventId as lastDBId, tasks that already have a sharing id in "tasks"
     * keyed by that id, and the rest as a "newTasks" array. A JSONException returns the string
     * "{}".
     */
    public String getSharedListsJson() {
        try {
            JSONObject listsJson = new JSONObject();

            for (ListData list : lists) {
                // only lists that are shared and already have a sharing id
                if (!list.shared || list.sharingId == 0) continue;

                JSONObject listJson = new JSONObject();
                listJson.put("googleId", list.id);
                listJson.put("gtiId", list.sharingId);

                // normal and completed tasks
                JSONObject sharedTasksJson = new JSONObject();
                JSONArray newTasksJson = new JSONArray();

                for (TaskData task : list.tasks) {
                    JSONObject taskJson = new JSONObject();
                    taskJson.put("googleId", task.id);

                    if (task.sharingId != 0) {
                        sharedTasksJson.put(String.valueOf(task.sharingId), taskJson);
                    } else {
                        newTasksJson.put(taskJson);
                    }
                }

                listJson.put("newTasks", newTasksJson);
                listJson.put("tasks", sharedTasksJson);

                listJson.put("lastDBId", list.sharingHighestEventId);

                listsJson.put(list.id, listJson);
            }

            return listsJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();

            return "{}";
        }
    }

    /**
     * Returns the queued updates that can be sent now, in queue order, without taking them off the
     * queue. A non-newTask task update whose taskId is still 0 is held back until the task, found
     * by local id in the list with the update's sharing id, has a sharing id. Once it does, taskId
     * is written into the queued object itself, so later calls see it as resolved.
     */
    public List<SharedPendingUpdate> getReadySharedPendingUpdates() {
        List<SharedPendingUpdate> ret = new ArrayList<SharedPendingUpdate>();

        for (SharedPendingUpdate update : sharedPendingUpdates) {
            ListData list = this.getListBySharedId(update.listId);

            // delay task updates until the task has a shared ID
            if (update.type.equals("task") && !update.subType.equals("newTask") && update.taskId == 0) {
                TaskData updateTask = list.getTaskByLocalLocked(update.taskLocalId);

                if (updateTask == null || updateTask.sharingId == 0) {
                    continue;
                }

                update.taskId = updateTask.sharingId;
            }

            ret.add(update);
        }

        return ret;
    }

    /**
     * Writes the given updates into a JSON array in their order; taskLocalId is not part of the
     * output. A JSONException returns the string "[]".
     */
    public String getSharedPendingUpdatesJson(List<SharedPendingUpdate> updates) {
        try {
            JSONArray updatesJson = new JSONArray();

            for (SharedPendingUpdate update : updates) {
                JSONObject updateJson = new JSONObject();
                updateJson.put("type", update.type);
                updateJson.put("subType", update.subType);
                updateJson.put("value", update.value);
                updateJson.put("listId", update.listId);
                updateJson.put("taskId", update.taskId);
                updateJson.put("time", update.time);

                updatesJson.put(updateJson);
            }

            return updatesJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();

            return "[]";
        }
    }

    public void addSharedPendingUpdate(String type, String subType, String value, int listId, int taskId, String taskLocalId, long time) {
        // Integer division by 1000 truncates, e.g. 1999 becomes 1, and this scaled value is what
        // gets stored and sent as the update's time.
        time = time / 1000;

        // org.json drops a key whose value is null, so this keeps "value" present in every
        // serialized update.
        if (value == null) {
            value = "";
        }

        Log.d(TAG, "Adding pending update, type=" + type + ",subType=" + subType + ",value=" + value + ",listId=" + listId + ",taskId=" + taskId + ",localTaskId=" + taskLocalId + ",time=" + time);
        sharedPendingUpdates.add(new SharedPendingUpdate(type, subType, value, listId, taskId, taskLocalId, time));
    }

    /**
     * SharedPendingUpdate does not override equals, so removeAll matches by identity and only
     * removes the very objects passed in, such as those from getReadySharedPendingUpdates.
     */
    public void removeSharedPendingUpdates(List<SharedPendingUpdate> updates) {
        sharedPendingUpdates.removeAll(updates);
    }

    public static class SharedPendingUpdate implements Serializable {
        private static final long serialVersionUID = 2L;

        String type;
        String subType;
        String value;
        String taskLocalId;
        int listId, taskId;
        long time;

        public SharedPendingUpdate(String type, String subType, String value, int listId, int taskId, String taskLocalId, long time) {
            this.type = type;
            this.subType = subType;
            this.value = value;
            this.listId = listId;
            this.taskId = taskId;

            // The local task id is kept only while no shared task id is known;
            // getReadySharedPendingUpdates uses it to resolve taskId later.
            if (taskId == 0) {
                this.taskLocalId = taskLocalId;
            }

            this.time = time;
        }

        @Override
        public String toString() {
            return type + ":" + subType;
        }
    }
}
