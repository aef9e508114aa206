/*
 * Talks to the list-sharing server for shared task lists and folds its replies into the local
 * IguanaData model. sync is the main path: it sends the shared lists, the ready pending updates
 * and the last sync time, then reads the response in a fixed order: server ids for already known
 * lists and tasks, participants, invites, remote updates, unsharing, highest event ids and finally
 * the new sync time. applySharedUpdateJSON routes each remote update to a list change or to
 * applyTaskSharedUpdate for task edits. The other public methods each make one privileged request
 * and return an ApiResult or an error code, and readParticipantsFromJsonArray parses every
 * participant array they receive.
 */
package com.garvonor.tasks.backend;

import android.text.TextUtils;
import android.util.Log;

import com.garvonor.tasks.App;
import com.garvonor.tasks.IguanaData;
import com.garvonor.tasks.ListData;
import com.garvonor.tasks.SharedListInvite;
import com.garvonor.tasks.SharedListParticipant;
import com.garvonor.tasks.TaskData;
import com.garvonor.tasks.Utils;
import com.garvonor.tasks.logs.SyncLogger;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; every method is static, works only on the IguanaData, ListData and credential
 * passed in, and sends its requests through App.singleton.gtiApi.
 */
public class GtiSharedManager {
    /**
     * Builds one SharedListParticipant per array element, in array order; a missing user_id,
     * user_email or is_me throws JSONException to the caller, while the three timestamps may be
     * JSON null and then stay null.
     */
    public static List<SharedListParticipant> readParticipantsFromJsonArray(JSONArray participants) throws JSONException {
        List<SharedListParticipant> list = new ArrayList<>();
        for (int i = 0; i < participants.length(); i++) {
            JSONObject part = participants.getJSONObject(i);

            SharedListParticipant participant = new SharedListParticipant();
            participant.userId = part.getString("user_id");
            participant.userEmail = part.getString("user_email");
            // The server may send is_owner as a boolean or as a number; a value of 1 is not a
            // boolean, so optBoolean falls back to optInt("is_owner") > 0, which gives true, and a
            // missing key gives false.
            participant.owner = part.optBoolean("is_owner", part.optInt("is_owner") > 0);
            participant.currentUser = part.getBoolean("is_me");
            // Timestamps arrive in seconds and Date wants milliseconds, so a value of 1500 becomes
            // new Date(1500000).
            participant.invitedDate = part.isNull("invited_timestamp") ? null : new Date(part.getLong("invited_timestamp") * 1000);
            participant.acceptedDate = part.isNull("accepted_timestamp") ? null : new Date(part.getLong("accepted_timestamp") * 1000);
            participant.rejectedDate = part.isNull("rejected_timestamp") ? null : new Date(part.getLong("rejected_timestamp") * 1000);
            list.add(participant);
        }
        return list;
    }

    /**
     * Returns false when the request fails, the server reports an error or the response cannot be
     * parsed; otherwise it returns true only if at least one update in "updates" went through
     * applySharedUpdateJSON without a JSONException.
     */
    public static boolean sync(IguanaData data, SyncLogger logger, GoogleCredential credential) {
        Map<String, String> params = new HashMap<>();

        // The same list object is both serialized here and removed at the end of the request, so
        // updates that become ready during the request stay pending for the next sync.
        List<IguanaData.SharedPendingUpdate> updates = data.getReadySharedPendingUpdates();
        params.put("sharedLists", data.getSharedListsJson());
        params.put("pendingUpdates", data.getSharedPendingUpdatesJson(updates));
        // lastSharedSync is kept in milliseconds, but the server works in seconds, so it is
        // divided by 1000 here and multiplied back when serverTime is stored.
        params.put("lastSyncTime", String.valueOf(data.lastSharedSync / 1000));

        JSONObject object = App.singleton.gtiApi.sendRequestPrivileged("https://sharing.example/v6/sync_lists.php", params, credential);
        // isNull is true both for a missing "error" key and for a JSON null, so any other error
        // value counts as a failure and the pending updates are kept for a retry.
        if(object == null || !object.isNull("error")) {
            logger.logMirror("Error syncing with sharing server:");
            if(object != null) {
                try { logger.logMirror(object.getString("error")); } catch(JSONException e) {}
            }
            return false;
        }

        // Pending updates are dropped as soon as the server answers without an error, before the
        // rest of the response is parsed.
        data.removeSharedPendingUpdates(updates);
        // Becomes true once at least one shared update has been applied
        boolean ret = false;

        logger.log("Sync result = " + object.toString());

        try {
            // Parse the old lists
            if(object.get("oldLists") instanceof JSONObject) {
                JSONObject oldLists = object.getJSONObject("oldLists");
                Iterator<String> keys = oldLists.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject jsonList = oldLists.getJSONObject(key);
                    // oldLists is keyed by the local list id, and each entry gives the list's
                    // server id plus a map from local task id to task server id.
                    ListData list = data.getListLocked(key);

                    if (list != null) {
                        list.shared = true;
                        // Marking the list shared and storing its server id here is what lets
                        // getListBySharedId find it in the later steps of this same sync.
                        list.sharingId = jsonList.getInt("list_id");

                        if(jsonList.get("list_tasks") instanceof JSONObject) {
                            JSONObject jsonListTasks = jsonList.getJSONObject("list_tasks");
                            Iterator<String> tasksKeys = jsonListTasks.keys();
                            while (tasksKeys.hasNext()) {
                                String taskGid = tasksKeys.next();
                                TaskData task = list.getTask(taskGid);
                                if(task != null) {
                                    task.sharingId = jsonListTasks.getInt(taskGid);
                                } else {
                                    logger.logMirror("Failed to set sharingId for task in old list, task with Google ID " + taskGid + " not found");
                                }
                            }
                        }
                    } else {
                        logger.logMirror("Failed to set sharingId for task in old list, list with Google ID " + key + " not found");
                    }
                }
            }

            // Parse the old tasks
            if(object.get("oldTasks") instanceof JSONObject) {
                JSONObject oldTasks = object.getJSONObject("oldTasks");
                Iterator<String> keys = oldTasks.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject jsonTask = oldTasks.getJSONObject(key);
                    // oldTasks entries name their list by server id, so the list must already be
                    // bound, either before this sync or by the oldLists step above.
                    ListData list = data.getListBySharedId(jsonTask.getInt("list_id"));

                    if(list != null) {
                        TaskData task = list.getTask(key);
                        if (task != null) {
                            task.sharingId = jsonTask.getInt("task_id");
                        } else {
                            logger.logMirror("Failed to set sharingId for old task, task with Google ID " + key + " not found");
                        }
                    } else {
                        logger.logMirror("Failed to set sharingId for old task, list with server ID " + jsonTask.getInt("list_id") + " not found");
                    }
                }
            }

            // Parse current participants
            List<Integer> sharingIds = new ArrayList<>();
            // The keys of participants are list server ids; they are the only source of
            // sharingIds, so when this value is not an object every shared list is reset by the
            // unsharing loop further down.
            if(object.get("participants") instanceof JSONObject) {
                JSONObject participants = object.getJSONObject("participants");
                Iterator<String> keys = participants.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray partArray = participants.getJSONArray(key);
                    ListData list = data.getListBySharedId(Integer.valueOf(key));
                    if (list != null) {
                        // Set the list participants list
                        list.sharingParticipants = readParticipantsFromJsonArray(partArray);

                        // The loop stops at the first participant who is both the current user and
                        // an owner; it only ever sets sharingOwner to true.
                        for (SharedListParticipant part : list.sharingParticipants) {
                            // If this participant is the current user with owner privileges
                            if (part.currentUser && part.owner) {
                                // Current user owns this list
                                list.sharingOwner = true;
                                break;
                            }
                        }
                    }
                    // The id is recorded even when no local list matches it, so the unsharing loop
                    // only looks at the ids the server sent.
                    sharingIds.add(Integer.valueOf(key));
                }
            }

            // Parse current invitations
            data.sharedListInvites = new ArrayList<>();
            // Unlike the optional maps above, invites and updates must be present arrays,
            // otherwise the whole sync returns false; the invite list is rebuilt from scratch on
            // each successful parse.
            JSONArray invites = object.getJSONArray("invites");
            for(int i = 0; i < invites.length(); i++) {
                JSONObject invite = invites.getJSONObject(i);

                SharedListInvite sinvite = new SharedListInvite();
                sinvite.id = invite.getInt("id");
                sinvite.senderName = invite.getString("sender_name");
                sinvite.listId = invite.getString("list_id");
                sinvite.listTitle = invite.getString("list_title");
                sinvite.participants = readParticipantsFromJsonArray(invite.getJSONArray("participants"));
                data.sharedListInvites.add(sinvite);
            }

            // Process the updates
            JSONArray updates2 = object.getJSONArray("updates");
            for(int i = 0; i < updates2.length(); i++) {
                JSONObject update = updates2.getJSONObject(i);

                // A malformed update is logged with its stack trace and skipped, so the remaining
                // updates still get applied.
                try {
                    applySharedUpdateJSON(data, update, logger);
                    ret = true;
                } catch (JSONException e) {
                    logger.logMirror("Exception while applying update:");
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    logger.logMirror(sw.toString());
                }
            }

            // Check if this user still has lists shared with them
            for (ListData list : data.lists) {
                // A list counts as shared if either flag is set; if its server id is missing from
                // the participant keys, every sharing field is reset. For example, a list with
                // sharingId 42 after a response keyed "7" and "9" becomes a plain local list.
                if ((list.shared || list.sharingId != 0) && sharingIds.indexOf(list.sharingId) == -1) {
                    list.shared = false;
                    list.sharingId = 0;
                    list.sharingParticipants = null;
                    list.sharingOwner = false;
                    list.sharingPending = false;

                    logger.logMirror("List '" + list.title + "' no longer shared, or shared with this user.");
                }
            }

            // Set the highest DB IDs
            if(object.get("highestDBIds") instanceof JSONObject) {
                JSONObject ids = object.getJSONObject("highestDBIds");
                Iterator<String> keys = ids.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    // Keys are list server ids as text and values are the highest event id for
                    // that list; ids for lists not bound locally are ignored.
                    int id = Integer.parseInt(key);
                    int val = ids.getInt(key);

                    ListData list = data.getListBySharedId(id);
                    if (list != null) {
                        list.sharingHighestEventId = val;
                    }
                }
            }

            // Stored last, so the next sync sends this server time only if every step above
            // parsed.
            data.lastSharedSync = object.getLong("serverTime") * 1000;
        } catch(JSONException e) {
            // Returning false here keeps ret from counting updates that were applied before the
            // failure.
            e.printStackTrace();
            return false;
        }

        return ret;
    }

    /**
     * Looks up the target list by the update's list_id; an unknown or unbound list is logged and
     * the update is dropped without an exception, so the caller still counts it as applied.
     */
    private static void applySharedUpdateJSON(IguanaData data, JSONObject update, SyncLogger logger) throws JSONException {
        String type = update.getString("update_type");
        String subType = update.getString("update_sub_type");
        // One timestamp is taken per update, so every modified and shared-modified field set for
        // it carries the same instant.
        Date time = new Date();
        ListData list = data.getListBySharedId(update.getInt("list_id"));
        if (list == null) {
            logger.logMirror("List with shared ID " + update.getInt("list_id") + " doesn't exist or" + "not bound.");
            return;
        }

        logger.logMirror("Applying shared update " + type + ":" + subType);
        switch (type) {
            case "list":
                // An unknown list subtype changes nothing.
                switch (subType) {
                    case "title":
                        // Setting both the local and the shared modification time records that the
                        // title came from the shared list at this moment.
                        list.title = update.getString("update_value");
                        list.titleModified = time;
                        list.titleSharedModified = time;
                        break;
                    case "deleted":
                        list.deleting = true;
                        break;
                    case "deletedAllParticipants":
                        // Only allow participants to delete, do not delete for real if user is the list owner though
                        if (!list.sharingOwner) {
                            list.deleting = true;
                        }
                        break;
                }
                break;
            case "task":
                applyTaskSharedUpdate(update, subType, time, list, logger);
                break;
            default:
                // Unknown types go to the Android log only and leave the list untouched.
                Log.e("GtiSharedManager", "Invalid type: " + type);
                break;
        }
    }

    /**
     * newTask creates and inserts a task; every other subtype edits the existing task found by
     * task_id and does nothing if no such task exists.
     */
    private static void applyTaskSharedUpdate(JSONObject update, String subType, Date time, ListData list, SyncLogger logger) throws JSONException {
        if("newTask".equals(subType)) {
            // update_value is itself a JSON string holding the task fields, so it is parsed a
            // second time here.
            JSONObject value = new JSONObject(update.getString("update_value"));
            TaskData task = new TaskData();
            // The new task gets a fresh local id, and its server id is taken from the update so
            // later updates can find it with getTaskBySharedId.
            task.generateId();
            task.sharingId = update.getInt("task_id");
            task.title = value.getString("title");
            task.notes = value.getString("notes");

            // An empty due string leaves dueDate unset; any other value is read as epoch seconds.
            if(value.getString("due").equals("")) {
            } else {
                task.dueDate = Calendar.getInstance();
                task.dueDate.setTimeInMillis(value.getLong("due") * 1000);
                // The time zone is set after the instant, so the instant stays the same and only
                // the calendar fields are shown in GMT.
                task.dueDate.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            }

            // completed arrives as the text "1" or another value, and only "1" marks the task
            // done.
            task.completed = value.getString("completed").equals("1");
            task.createdDate = time;
            task.list = list;

            int taskParentId = value.getInt("parentId");
            int taskPos = value.getInt("position");

            // If parentId is 0, search at the top of the list (null pointer), if not, find the real parent
            TaskData parent = null;
            if (taskParentId != 0) parent = list.getTaskBySharedId(taskParentId);

            // Get the real position of insertion (might be different, position is at the time it was sent)
            int cnt = list.getChildrenOfTask(parent, 0).size();
            // The sender's position may be stale; with a position of 5 and only 3 children under
            // the parent, the task is put at index 3, the end.
            if (taskPos > cnt) {
                logger.logMirror("Out of bounds newTask event, position=" + taskPos + ", count=" + cnt);
                taskPos = cnt;
            }

            // Inserts the task under parent, or at the top level when parent is null, at the
            // clamped index.
            list.add(task, taskPos, parent);
        } else {
            TaskData task = list.getTaskBySharedId(update.getInt("task_id"));
            if (task != null) {
                switch (subType) {
                    case "title":
                        task.title = update.getString("update_value");
                        task.titleModified = time;
                        task.titleSharedModified = time;
                        break;
                    case "notes":
                        task.notes = update.getString("update_value");
                        task.notesModified = time;
                        task.notesSharedModified = time;
                        break;
                    case "due":
                        // optString returns an empty string for a missing value, so both an absent
                        // and an empty update_value clear the due date.
                        if (!TextUtils.isEmpty(update.optString("update_value"))) {
                            // Unlike newTask, due text here is "yyyy-MM-dd HH:mm:ss" in GMT, which
                            // matches the format sendListInvite uses for its due field.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                            try {
                                Date date = dateFormat.parse(update.getString("update_value"));
                                task.dueDate = Calendar.getInstance();
                                task.dueDate.setTimeZone(TimeZone.getTimeZone("GMT"));
                                task.dueDate.setTime(date);
                            } catch (ParseException e) {
                                // On a parse failure dueDate keeps its old value, but the
                                // modification times below are still set.
                                e.printStackTrace();
                            }
                        } else task.dueDate = null;
                        task.dueDateModified = time;
                        task.dueDateSharedModified = time;
                        break;
                    case "completed":
                        // completed arrives as a number here, and any value above zero marks the
                        // task done.
                        task.completed = update.getInt("update_value") > 0;
                        task.completedModified = time;
                        task.completedSharedModified = time;
                        break;
                    case "deleted":
                        // The task is first removed through the list, and then its deletion times
                        // are stamped with the update time.
                        list.delete(task);
                        task.deletedDate = time;
                        task.deletedSharedDate = time;
                        break;
                    case "move": {
                        // parse the update event JSON
                        JSONObject value = new JSONObject(update.getString("update_value"));
                        int newParentId = value.getInt("parentId");
                        int newPosition = value.getInt("position");

                        // Get the new parent (parentId 0 means top of list)
                        TaskData newParent = list.getTaskBySharedId(newParentId);

                        // Get the children and count. If the moved item is already in the list, remove it from count.
                        List<TaskData> children = list.getChildrenOfTask(newParent, 0);
                        int childrenCount = children.size();
                        // The task's own slot must not count when it already sits under the new
                        // parent: with 4 children including the task and a position of 4, the
                        // count drops to 3 and the position is clamped to 3.
                        if (children.indexOf(task) != -1) childrenCount--;

                        // Get the real position
                        if (newPosition > childrenCount) {
                            logger.logMirror("Out of bounds move event, position=" + newPosition + ", count=" + childrenCount);
                            newPosition = childrenCount;
                        }

                        // Perform the actual move
                        list.move(task, newPosition, newParent);

                        // Mark the position as modified now
                        task.positionSharedModified = new Date();

                        // Mark the position of every descendant as modified too
                        for (TaskData desc : list.getDescendantsOfTask(task, 0)) {
                            desc.positionSharedModified = new Date();
                        }
                        break;
                    }
                    default:
                        // Like an unknown type, an unknown subtype only reaches the Android log.
                        Log.e("GtiSharedManager", "Invalid subtype: " + subType);
                        break;
                }
            }
        }
    }

    /**
     * Returns a successful ApiResult whose "updates" extra is a list of string maps, one per
     * server event in server order; a missing reply or any missing field fails the whole call with
     * internal_error.
     */
    public static ApiResult getRecentUpdates(int sharingId, GoogleCredential credential) {
        ApiResult result;
        Map<String, String> params = new HashMap<>();
        params.put("list_id", String.valueOf(sharingId));

        JSONObject object = App.singleton.gtiApi.sendRequestPrivileged("https://sharing.example/v6/get_list_updates.php", params, credential);
        if(object == null) {
            result = new ApiResult(false).putErrorCode("internal_error");
        } else {
            try {
                List<Map<String, String>> updates = new ArrayList<>();
                JSONArray updates2 = object.getJSONArray("updates");
                for(int i = 0; i < updates2.length(); i++) {
                    JSONObject update = updates2.getJSONObject(i);
                    Map<String, String> newUpdate = new HashMap<>();
                    // org.json getString turns numbers into text, so ids and times are kept as
                    // strings whatever type the server sends.
                    newUpdate.put("type", update.getString("type"));
                    newUpdate.put("sub_type", update.getString("sub_type"));
                    newUpdate.put("task_id", update.getString("task_id"));
                    newUpdate.put("task_list_name", update.getString("task_list_name"));
                    newUpdate.put("value", update.getString("value"));
                    newUpdate.put("user_gid", update.getString("user_gid"));
                    newUpdate.put("event_time", update.getString("event_time"));
                    updates.add(newUpdate);
                }
                result = new ApiResult(true).putExtra("updates", updates);
            } catch(JSONException e) {
                e.printStackTrace();
                result = new ApiResult(false).putErrorCode("internal_error");
            }
        }
        return result;
    }

    /**
     * Sends the list's whole task tree together with the invited emails. On success the result
     * carries the parsed participants, the list's new server id and a map from the reply's
     * sharedTaskIds keys to task server ids, which the caller must apply to the list itself.
     */
    public static ApiResult sendListInvite(GoogleCredential credential, ListData list, List<String> emails) {
        Map<String, String> params = new HashMap<>();
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        SimpleDateFormat dueFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dueFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        JSONObject jsonTasks = new JSONObject();
        int flags = 2;

        // Construct an equivalent JSON tree of the list
        for(TaskData task : list.tasks) {
            // Only tasks that pass isValid with these flags and already have an id are sent; the
            // same flags are used to compute each position.
            if(task.isValid(flags) && task.id != null) {
                Map<String, String> jsonTask = new HashMap<>();
                jsonTask.put("localId", task.localId);
                jsonTask.put("googleId", task.id);
                if (task.parentId != null) jsonTask.put("parentId", task.parentId);
                // Every value in the task map is text, so the position is sent as a string and is
                // the task's index among its siblings.
                jsonTask.put("pos", String.valueOf(list.getTaskPositionInParent(task, flags)));
                jsonTask.put("title", Utils.stringOr(task.title, ""));
                jsonTask.put("notes", Utils.stringOr(task.notes, ""));
                // The due date is text in GMT, as in the shared updates; the update time below uses
                // the device locale's short date-time format.
                jsonTask.put("due", task.dueDate != null ? dueFormat.format(task.dueDate.getTime()) : "");
                jsonTask.put("completed", task.completed ? "1" : "0");
                jsonTask.put("deleted", task.deletedDate != null ? "1" : "0");
                try {
                    // Each task is keyed by its id, so a second task with the same id would
                    // replace the first one in the tree.
                    jsonTasks.put(task.id, new JSONObject(jsonTask));
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // list_shared_id is sent as 0 when the list has no server id yet.
        params.put("list_google_id", list.id);
        params.put("list_shared_id", String.valueOf(list.sharingId));
        params.put("list_title", list.title);
        params.put("emails", Utils.makeCsv(emails));
        params.put("tasks", jsonTasks.toString());
        // The update time is formatted with the device locale's short pattern, so its text changes
        // with the user's locale settings.
        params.put("list_update_time", format.format(list.googleModifiedDate));
        params.put("type", "android");

        ApiResult result;
        List<SharedListParticipant> participants;
        int sharingId;
        Map<String, Integer> tasksSharingIdMap;

        try {
            JSONObject object = App.singleton.gtiApi.sendRequestPrivileged("https://sharing.example/v6/share_list.php", params, credential);

            // A missing reply gives invalid_result; a non-null error string is passed through as
            // the error code.
            if (object == null) result = new ApiResult(false).putErrorCode("invalid_result");
            else if (!object.isNull("error") && object.getString("error") != null) {
                result = new ApiResult(false).putErrorCode(object.getString("error"));
            } else {
                participants = readParticipantsFromJsonArray(object.getJSONArray("participants"));
                sharingId = object.getInt("sharedListId");
                tasksSharingIdMap = new HashMap<>();

                // get throws if sharedTaskIds is absent, which ends in internal_error; if it is
                // present but not an object, the map is sent back empty.
                if(object.get("sharedTaskIds") instanceof JSONObject) {
                    JSONObject sharedTaskIds = object.getJSONObject("sharedTaskIds");
                    Iterator<String> keys = sharedTaskIds.keys();
                    while (keys.hasNext()) {
                        String localId = keys.next();
                        tasksSharingIdMap.put(localId, sharedTaskIds.getInt(localId));
                    }
                }

                // The map is keyed by the strings the server returned, which the loop names local
                // ids.
                result = new ApiResult(true).putExtra("participants", participants).putExtra
                        ("sharingId", sharingId).putExtra("tasksSharingIdMap", tasksSharingIdMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ApiResult(false).putErrorCode("internal_error");
        }
        return result;
    }

    // Returns error code, or null if succeeded
    public static String acceptListInvite(GoogleCredential credential, int id) {
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));

        String code;

        try {
            // A missing reply gives internal_error_invalid_result, a non-null error field is
            // returned as is, and null means the invite was accepted.
            JSONObject object = App.singleton.gtiApi.sendRequestPrivileged("https://sharing.example/v6/accept_invite.php", params, credential);
            if (object == null) code = "internal_error_invalid_result";
            else if (!object.isNull("error") && object.getString("error") != null) code = object.getString("error");
            else code = null;
        } catch (JSONException e) {
            e.printStackTrace();
            code = "internal_error";
        }
        return code;
    }

    // Returns error code, or null if succeeded
    public static String rejectListInvite(GoogleCredential credential, int id) {
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));

        String code;

        try {
            // Follows the same reply rules as acceptListInvite, with null meaning the invite was
            // rejected.
            JSONObject object = App.singleton.gtiApi.sendRequestPrivileged("https://sharing.example/v6/reject_invite.php", params, credential);
            if (object == null) code = "internal_error_invalid_result";
            else if (!object.isNull("error") && object.getString("error") != null) code = object.getString("error");
            else code = null;
        } catch (JSONException e) {
            e.printStackTrace();
            code = "internal_error";
        }
        return code;
    }

    // Returns error code, or null if succeeded
    public static String removeParticipant(GoogleCredential credential, int listId, String userEmail) {
        Map<String, String> params = new HashMap<>();
        // The list is named by its server id and the participant by email; the reply is read as in
        // acceptListInvite, with null meaning the participant was removed.
        params.put("list_id", String.valueOf(listId));
        params.put("target_email", userEmail);

        String code;

        try {
            JSONObject object = App.singleton.gtiApi.sendRequestPrivileged("https://sharing.example/v6/delete_participant.php", params, credential);
            if (object == null) code = "internal_error_invalid_result";
            else if (!object.isNull("error") && object.getString("error") != null) code = object.getString("error");
            else code = null;
        } catch (JSONException e) {
            e.printStackTrace();
            code = "internal_error";
        }
        return code;
    }
}
