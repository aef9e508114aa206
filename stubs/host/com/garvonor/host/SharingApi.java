package com.garvonor.host;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The sharing server (v6): shared lists with their members, tasks and change events, and the
 * invitations. Each member's copy of a list is a list in that member's account on the tasks
 * server; a member who joins gets the list made there, and every member's list and task ids are
 * bound to the shared ones. A change that one member sends becomes an event that the others
 * receive on their next sync.
 */
public class SharingApi implements LocalServer.Api {
    static final String PREFIX = "/sharing.example/v6/";

    private static final class Member {
        final String email;
        final boolean owner;
        final long invited;
        long accepted, rejected;

        Member(String email, boolean owner, long invited) {
            this.email = email;
            this.owner = owner;
            this.invited = invited;
        }
    }

    private static final class SharedTask {
        final int id;
        String title = "", notes = "", due = "";
        boolean completed, deleted;
        int parent;
        final Map<String, String> googleIds = new HashMap<>();

        SharedTask(int id) {
            this.id = id;
        }
    }

    private static final class SharedList {
        final int id;
        String title;
        final List<Member> members = new ArrayList<>();
        final Map<Integer, SharedTask> tasks = new LinkedHashMap<>();
        /** Children's ids in order, by parent id (0 for the top level). */
        final Map<Integer, List<Integer>> children = new HashMap<>();
        final Map<String, String> googleIds = new HashMap<>();

        SharedList(int id) {
            this.id = id;
        }

        Member member(String email) {
            for (Member member : members) if (member.email.equals(email)) return member;
            return null;
        }

        List<Integer> childrenOf(int parent) {
            List<Integer> list = children.get(parent);
            if (list == null) children.put(parent, list = new ArrayList<>());
            return list;
        }

        void place(SharedTask task, int parent, int position) {
            childrenOf(task.parent).remove((Integer) task.id);
            task.parent = parent;
            List<Integer> siblings = childrenOf(parent);
            siblings.add(Math.max(0, Math.min(position, siblings.size())), task.id);
        }

        SharedTask byGoogleId(String email, String googleId) {
            for (SharedTask task : tasks.values()) if (googleId != null && googleId.equals(task.googleIds.get(email))) return task;
            return null;
        }
    }

    private static final class Event {
        int id, list, task;
        String author, type, subType, value, taskTitle;
        long time;
    }

    private static final class Invite {
        int id, list;
        String to, from;
    }

    private final TasksApi mTasks;
    private final Map<Integer, SharedList> mLists = new LinkedHashMap<>();
    private final List<Event> mEvents = new ArrayList<>();
    private final List<Invite> mInvites = new ArrayList<>();
    private int mNextId = 1;

    SharingApi(TasksApi tasks) {
        mTasks = tasks;
    }

    @Override
    public synchronized LocalServer.Reply handle(LocalServer.Call call) {
        if (call.user == null) return error("not_authorized");
        try {
            switch (call.path) {
                case "share_list.php": return shareList(call);
                case "sync_lists.php": return syncLists(call);
                case "accept_invite.php": return acceptInvite(call);
                case "reject_invite.php": return rejectInvite(call);
                case "delete_participant.php": return deleteParticipant(call);
                case "get_list_updates.php": return listUpdates(call);
                default: return new LocalServer.Reply(404, "{\"error\":\"not_found\"}");
            }
        } catch (JSONException | ParseException | RuntimeException e) {
            e.printStackTrace();
            return error("bad_request");
        }
    }

    private static LocalServer.Reply ok(JSONObject reply) throws JSONException {
        return new LocalServer.Reply(200, reply.put("error", JSONObject.NULL).toString());
    }

    private static LocalServer.Reply error(String code) {
        return new LocalServer.Reply(200, "{\"error\":\"" + code + "\"}");
    }

    private static long seconds() {
        return System.currentTimeMillis() / 1000;
    }

    /** The owner shares a list (list_shared_id "0") or invites more people to it. */
    private LocalServer.Reply shareList(LocalServer.Call call) throws JSONException, ParseException {
        SharedList list = mLists.get(Integer.parseInt(call.params.get("list_shared_id")));
        JSONObject sharedTaskIds = new JSONObject();
        if (list == null) {
            list = new SharedList(mNextId++);
            list.title = call.params.get("list_title");
            list.members.add(new Member(call.user, true, seconds()));
            list.member(call.user).accepted = seconds();
            list.googleIds.put(call.user, call.params.get("list_google_id"));
            mLists.put(list.id, list);
            // The tasks come keyed by Google id, with their parents named by local id.
            JSONObject tasks = new JSONObject(call.params.get("tasks"));
            Map<String, SharedTask> byLocalId = new HashMap<>();
            Map<SharedTask, JSONObject> sent = new LinkedHashMap<>();
            for (Iterator<String> keys = tasks.keys(); keys.hasNext(); ) {
                JSONObject json = tasks.getJSONObject(keys.next());
                SharedTask task = new SharedTask(mNextId++);
                task.title = json.getString("title");
                task.notes = json.getString("notes");
                task.completed = "1".equals(json.getString("completed"));
                task.deleted = "1".equals(json.getString("deleted"));
                if (!json.getString("due").isEmpty()) {
                    task.due = gmt().format(gmt().parse(json.getString("due")));
                }
                task.googleIds.put(call.user, json.getString("googleId"));
                list.tasks.put(task.id, task);
                byLocalId.put(json.getString("localId"), task);
                sent.put(task, json);
                sharedTaskIds.put(json.getString("localId"), task.id);
            }
            for (Map.Entry<SharedTask, JSONObject> entry : sent.entrySet()) {
                SharedTask parent = byLocalId.get(entry.getValue().optString("parentId", null));
                list.place(entry.getKey(), parent == null ? 0 : parent.id, entry.getValue().getInt("pos"));
            }
        } else if (list.member(call.user) == null || !list.member(call.user).owner) {
            return error("not_owner");
        }
        for (String email : call.params.get("emails").split(",")) {
            email = email.trim();
            if (email.isEmpty() || list.member(email) != null) continue;
            list.members.add(new Member(email, false, seconds()));
            Invite invite = new Invite();
            invite.id = mNextId++;
            invite.list = list.id;
            invite.to = email;
            invite.from = call.user;
            mInvites.add(invite);
        }
        return ok(new JSONObject().put("participants", participants(list, call.user))
                .put("sharedListId", list.id).put("sharedTaskIds", sharedTaskIds));
    }

    private static SimpleDateFormat gmt() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private JSONArray participants(SharedList list, String user) throws JSONException {
        JSONArray out = new JSONArray();
        for (Member member : list.members) {
            out.put(new JSONObject().put("user_id", member.email).put("user_email", member.email)
                    .put("is_owner", member.owner).put("is_me", member.email.equals(user))
                    .put("invited_timestamp", member.invited)
                    .put("accepted_timestamp", member.accepted == 0 ? JSONObject.NULL : member.accepted)
                    .put("rejected_timestamp", member.rejected == 0 ? JSONObject.NULL : member.rejected));
        }
        return out;
    }

    private LocalServer.Reply acceptInvite(LocalServer.Call call) throws JSONException, ParseException {
        Invite invite = invite(call);
        if (invite == null) return error("no_such_invite");
        SharedList list = mLists.get(invite.list);
        list.member(call.user).accepted = seconds();
        mInvites.remove(invite);
        // The new member's copy of the list is made in their account on the tasks server.
        String googleList = mTasks.addList(call.user, list.title);
        list.googleIds.put(call.user, googleList);
        copyTasks(list, 0, null, call.user, googleList);
        return ok(new JSONObject());
    }

    private void copyTasks(SharedList list, int parent, String googleParent, String user, String googleList) throws ParseException {
        for (int id : list.childrenOf(parent)) {
            SharedTask task = list.tasks.get(id);
            if (task.deleted) continue;
            Task copy = new Task().setTitle(task.title).setNotes(task.notes).setStatus(task.completed ? "completed" : "needsAction");
            if (!task.due.isEmpty()) copy.setDue(new DateTime(gmt().parse(task.due), TimeZone.getTimeZone("GMT")));
            task.googleIds.put(user, mTasks.addTask(user, googleList, copy, googleParent));
            copyTasks(list, id, task.googleIds.get(user), user, googleList);
        }
    }

    private LocalServer.Reply rejectInvite(LocalServer.Call call) throws JSONException {
        Invite invite = invite(call);
        if (invite == null) return error("no_such_invite");
        mLists.get(invite.list).member(call.user).rejected = seconds();
        mInvites.remove(invite);
        return ok(new JSONObject());
    }

    private Invite invite(LocalServer.Call call) {
        for (Invite invite : mInvites) {
            if (invite.id == Integer.parseInt(call.params.get("id")) && invite.to.equals(call.user)) return invite;
        }
        return null;
    }

    /** The owner removes a member, or a member leaves. */
    private LocalServer.Reply deleteParticipant(LocalServer.Call call) throws JSONException {
        SharedList list = mLists.get(Integer.parseInt(call.params.get("list_id")));
        String target = call.params.get("target_email");
        Member me = list == null ? null : list.member(call.user);
        if (me == null || list.member(target) == null) return error("no_such_participant");
        if (!me.owner && !target.equals(call.user)) return error("not_owner");
        list.members.remove(list.member(target));
        list.googleIds.remove(target);
        for (int i = mInvites.size() - 1; i >= 0; i--) {
            if (mInvites.get(i).list == list.id && mInvites.get(i).to.equals(target)) mInvites.remove(i);
        }
        return ok(new JSONObject());
    }

    private LocalServer.Reply listUpdates(LocalServer.Call call) throws JSONException {
        SharedList list = mLists.get(Integer.parseInt(call.params.get("list_id")));
        if (list == null || list.member(call.user) == null) return error("no_such_list");
        JSONArray updates = new JSONArray();
        for (Event event : mEvents) {
            if (event.list != list.id || event.author.equals(call.user) || !event.type.equals("task")) continue;
            updates.put(new JSONObject().put("type", event.type).put("sub_type", event.subType).put("task_id", event.task)
                    .put("task_list_name", event.taskTitle).put("value", event.value)
                    .put("user_gid", event.author).put("event_time", event.time));
        }
        return ok(new JSONObject().put("updates", updates));
    }

    private LocalServer.Reply syncLists(LocalServer.Call call) throws JSONException, ParseException {
        String user = call.user;
        JSONObject sent = new JSONObject(call.params.get("sharedLists"));
        JSONArray pending = new JSONArray(call.params.get("pendingUpdates"));
        for (int i = 0; i < pending.length(); i++) apply(user, pending.getJSONObject(i));

        JSONObject oldLists = new JSONObject(), oldTasks = new JSONObject(), participants = new JSONObject();
        JSONObject highest = new JSONObject();
        JSONArray updates = new JSONArray();
        for (SharedList list : mLists.values()) {
            String googleList = list.googleIds.get(user);
            if (googleList == null) continue;
            JSONObject listTasks = new JSONObject();
            for (SharedTask task : list.tasks.values()) {
                String googleId = task.googleIds.get(user);
                if (googleId == null) continue;
                listTasks.put(googleId, task.id);
                oldTasks.put(googleId, new JSONObject().put("list_id", list.id).put("task_id", task.id));
            }
            oldLists.put(googleList, new JSONObject().put("list_id", list.id).put("list_tasks", listTasks));
            participants.put(String.valueOf(list.id), participants(list, user));
            JSONObject known = sent.optJSONObject(googleList);
            int last = known == null ? 0 : known.optInt("lastDBId");
            int top = last;
            for (Event event : mEvents) {
                if (event.list != list.id || event.id <= last) continue;
                top = Math.max(top, event.id);
                if (event.author.equals(user)) continue;
                updates.put(new JSONObject().put("update_type", event.type).put("update_sub_type", event.subType)
                        .put("list_id", event.list).put("task_id", event.task).put("update_value", forReceiver(list, event)));
            }
            highest.put(String.valueOf(list.id), top);
        }
        JSONArray invites = new JSONArray();
        for (Invite invite : mInvites) {
            if (!invite.to.equals(user)) continue;
            SharedList list = mLists.get(invite.list);
            invites.put(new JSONObject().put("id", invite.id).put("sender_name", invite.from)
                    .put("list_id", String.valueOf(list.id)).put("list_title", list.title)
                    .put("participants", participants(list, user)));
        }
        return ok(new JSONObject().put("oldLists", oldLists).put("oldTasks", oldTasks).put("participants", participants)
                .put("invites", invites).put("updates", updates).put("highestDBIds", highest).put("serverTime", seconds()));
    }

    /** A new task reaches the others with its due date in seconds and its parent by shared id. */
    private String forReceiver(SharedList list, Event event) throws JSONException, ParseException {
        if (!event.subType.equals("newTask")) return event.value;
        SharedTask task = list.tasks.get(event.task);
        JSONObject value = new JSONObject(event.value);
        return new JSONObject().put("title", task.title).put("notes", task.notes).put("completed", task.completed ? "1" : "0")
                .put("due", task.due.isEmpty() ? "" : String.valueOf(gmt().parse(task.due).getTime() / 1000))
                .put("parentId", task.parent).put("position", value.getInt("position")).toString();
    }

    /** Applies one change a member sent, and records it as an event for the others. */
    private void apply(String user, JSONObject update) throws JSONException {
        SharedList list = mLists.get(update.getInt("listId"));
        if (list == null || list.member(user) == null) return;
        String type = update.getString("type"), subType = update.getString("subType"), value = update.getString("value");
        Event event = new Event();
        event.list = list.id;
        event.author = user;
        event.type = type;
        event.subType = subType;
        event.value = value;
        event.time = update.getLong("time");
        if (type.equals("list")) {
            if (subType.equals("title")) list.title = value;
        } else {
            SharedTask task = list.tasks.get(update.getInt("taskId"));
            switch (subType) {
                case "newTask": {
                    JSONObject json = new JSONObject(value);
                    task = new SharedTask(mNextId++);
                    task.title = json.getString("title");
                    task.notes = json.getString("notes");
                    task.due = json.getString("due");
                    task.completed = "1".equals(json.getString("completed"));
                    task.googleIds.put(user, json.getString("googleId"));
                    list.tasks.put(task.id, task);
                    SharedTask parent = list.byGoogleId(user, json.optString("parentGoogleId", null));
                    list.place(task, parent == null ? 0 : parent.id, json.getInt("position"));
                    break;
                }
                case "updateTaskGoogleId":
                    if (task != null) task.googleIds.put(user, value);
                    return;
                case "move": {
                    if (task == null) return;
                    JSONObject json = new JSONObject(value);
                    SharedTask parent = list.byGoogleId(user, json.optString("parentGoogleId", null));
                    list.place(task, parent == null ? 0 : parent.id, json.getInt("position"));
                    event.value = new JSONObject().put("parentId", task.parent).put("position", json.getInt("position")).toString();
                    break;
                }
                default:
                    if (task == null) return;
                    if (subType.equals("title")) task.title = value;
                    else if (subType.equals("notes")) task.notes = value;
                    else if (subType.equals("due")) task.due = value;
                    else if (subType.equals("completed")) task.completed = "1".equals(value);
                    else if (subType.equals("deleted")) task.deleted = true;
            }
            event.task = task.id;
            event.taskTitle = task.title;
        }
        event.id = mNextId++;
        mEvents.add(event);
    }
}
