package com.garvonor.host;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.google.api.services.tasks.model.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The Tasks API v1 calls the app makes, per user: task lists (list with paging, get, insert,
 * update, delete) and tasks (list with paging, insert, update, delete, move, clear). A list's
 * tasks are kept in display order, each parent followed by its subtree.
 */
public class TasksApi implements LocalServer.Api {
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

    private static final class ListState {
        final TaskList list;
        final List<Task> tasks = new ArrayList<>();

        ListState(TaskList list) {
            this.list = list;
        }
    }

    private final Map<String, List<ListState>> mUsers = new HashMap<>();

    @Override
    public synchronized LocalServer.Reply handle(LocalServer.Call call) throws IOException {
        if (call.user == null) return error(401, "Login required");
        List<ListState> lists = listsOf(call.user);
        String[] p = call.path.split("/");
        if (call.path.startsWith("users/@me/lists")) {
            if (p.length == 3 && call.method.equals("GET")) {
                List<TaskList> items = new ArrayList<>();
                for (ListState state : lists) items.add(state.list);
                TaskLists page = new TaskLists().setKind("tasks#taskLists");
                return ok(page.setItems(page(items, call, page::setNextPageToken)));
            }
            if (p.length == 3 && call.method.equals("POST")) {
                TaskList list = JSON.fromString(call.body, TaskList.class)
                        .setId(newId()).setKind("tasks#taskList").setUpdated(now());
                lists.add(new ListState(list));
                return ok(list);
            }
            ListState state = "@default".equals(p[3]) ? lists.get(0) : find(lists, p[3]);
            if (state == null) return error(404, "Not found");
            switch (call.method) {
                case "GET":
                    return ok(state.list);
                case "PUT":
                case "PATCH":
                    // PATCH here sets the title from the body even when the body has none, which
                    // clears it. The Tasks API's patch leaves a field that is not sent unchanged.
                    state.list.setTitle(JSON.fromString(call.body, TaskList.class).getTitle()).setUpdated(now());
                    return ok(state.list);
                case "DELETE":
                    if (state == lists.get(0)) return error(400, "Invalid Value");
                    lists.remove(state);
                    return new LocalServer.Reply(204, "");
            }
        } else if (call.path.startsWith("lists/") && p.length >= 3) {
            ListState state = find(lists, p[1]);
            if (state == null) return error(404, "Not found");
            // A change to a task changes its list too.
            if (!call.method.equals("GET")) state.list.setUpdated(now());
            if (p[2].equals("clear") && call.method.equals("POST")) {
                for (Task task : state.tasks) {
                    if ("completed".equals(task.getStatus())) task.setHidden(true);
                }
                return new LocalServer.Reply(204, "");
            }
            if (p.length == 3 && call.method.equals("GET")) return ok(listTasks(state, call));
            if (p.length == 3 && call.method.equals("POST")) {
                Task task = JSON.fromString(call.body, Task.class).setId(newId()).setKind("tasks#task");
                applyStatus(task);
                place(state, single(task), call.params.get("parent"), call.params.get("previous"));
                return ok(task.setUpdated(now()));
            }
            Task task = p.length >= 4 ? findTask(state, p[3]) : null;
            if (task == null) return error(404, "Not found");
            if (p.length == 5 && p[4].equals("move") && call.method.equals("POST")) {
                List<Task> subtree = subtree(state, task);
                state.tasks.removeAll(subtree);
                place(state, subtree, call.params.get("parent"), call.params.get("previous"));
                return ok(task.setUpdated(now()));
            }
            switch (call.method) {
                case "GET":
                    return ok(task);
                case "PUT":
                case "PATCH":
                    // PATCH here overwrites title, notes, due, status and completed with the
                    // body's values, clearing any that the body leaves out. The Tasks API's patch
                    // changes only the fields that are sent.
                    Task changes = JSON.fromString(call.body, Task.class);
                    task.setTitle(changes.getTitle()).setNotes(changes.getNotes()).setDue(changes.getDue())
                            .setStatus(changes.getStatus()).setCompleted(changes.getCompleted());
                    if (changes.getHidden() != null) task.setHidden(changes.getHidden());
                    applyStatus(task);
                    return ok(task.setUpdated(now()));
                case "DELETE":
                    for (Task t : subtree(state, task)) t.setDeleted(true).setUpdated(now());
                    return new LocalServer.Reply(204, "");
            }
        }
        return error(404, "Not found");
    }

    /** Makes a list for the user, as another client of the server would; answers its id. */
    public synchronized String addList(String user, String title) {
        TaskList list = new TaskList().setId(newId()).setKind("tasks#taskList").setTitle(title).setUpdated(now());
        listsOf(user).add(new ListState(list));
        return list.getId();
    }

    /** Makes a task at the end of the list (under parent when it is not null); answers its id. */
    public String addTask(String user, String listId, String title, String parent) {
        return addTask(user, listId, new Task().setTitle(title).setStatus("needsAction"), parent);
    }

    /** Adds the task at the end of the list (under parent when it is not null); answers its id. */
    public synchronized String addTask(String user, String listId, Task task, String parent) {
        ListState state = find(listsOf(user), listId);
        task.setId(newId()).setKind("tasks#task").setParent(parent).setUpdated(now());
        applyStatus(task);
        Task after = findTask(state, parent);
        state.tasks.add(after == null ? state.tasks.size() : state.tasks.indexOf(after) + subtree(state, after).size(), task);
        state.list.setUpdated(now());
        return task.getId();
    }

    /** Renames a task, as another client of the server would. */
    public synchronized void renameTask(String user, String listId, String taskId, String title) {
        ListState state = find(listsOf(user), listId);
        findTask(state, taskId).setTitle(title).setUpdated(now());
        state.list.setUpdated(now());
    }

    /** The tasks of a list, in order, as the app would list them (no deleted or hidden ones). */
    public synchronized List<Task> getTasks(String user, String listId) {
        List<Task> out = new ArrayList<>();
        for (Task task : find(listsOf(user), listId).tasks) {
            if (!Boolean.TRUE.equals(task.getDeleted()) && !Boolean.TRUE.equals(task.getHidden())) out.add(task);
        }
        return out;
    }

    private List<ListState> listsOf(String user) {
        List<ListState> lists = mUsers.get(user);
        if (lists == null) {
            lists = new ArrayList<>();
            lists.add(new ListState(new TaskList().setId(newId()).setKind("tasks#taskList")
                    .setTitle("My Tasks").setUpdated(now())));
            mUsers.put(user, lists);
        }
        return lists;
    }

    /**
     * Only showCompleted, showDeleted, showHidden and the paging parameters are read here.
     * updatedMin and the due and completed bounds of tasks.list are ignored, unlike the Tasks API,
     * which filters by them.
     */
    private Tasks listTasks(ListState state, LocalServer.Call call) {
        boolean showCompleted = !"false".equals(call.params.get("showCompleted"));
        boolean showDeleted = "true".equals(call.params.get("showDeleted"));
        boolean showHidden = "true".equals(call.params.get("showHidden"));
        List<Task> items = new ArrayList<>();
        Map<String, Integer> siblings = new HashMap<>();
        for (Task task : state.tasks) {
            String parentKey = String.valueOf(task.getParent());
            int position = siblings.containsKey(parentKey) ? siblings.get(parentKey) + 1 : 0;
            siblings.put(parentKey, position);
            task.setPosition(String.format("%020d", position));
            if (!showCompleted && "completed".equals(task.getStatus())) continue;
            if (!showDeleted && Boolean.TRUE.equals(task.getDeleted())) continue;
            if (!showHidden && Boolean.TRUE.equals(task.getHidden())) continue;
            items.add(task);
        }
        Tasks page = new Tasks().setKind("tasks#tasks");
        return page.setItems(page(items, call, page::setNextPageToken));
    }

    /** One page of items: maxResults (default 20) from the offset that pageToken holds. */
    private static <T> List<T> page(List<T> items, LocalServer.Call call, java.util.function.Function<String, ?> setNext) {
        // maxResults is not capped in this stub, unlike the Tasks API, which allows at most 100
        // per page.
        int from = call.params.containsKey("pageToken") ? Integer.parseInt(call.params.get("pageToken")) : 0;
        int max = call.params.containsKey("maxResults") ? Integer.parseInt(call.params.get("maxResults")) : 20;
        int to = Math.min(items.size(), from + max);
        if (to < items.size()) setNext.apply(String.valueOf(to));
        return new ArrayList<>(items.subList(from, to));
    }

    /** Puts the tasks (a subtree, root first) under parent: after previous, else first. */
    private static void place(ListState state, List<Task> subtree, String parent, String previous) {
        subtree.get(0).setParent(parent);
        int index = 0;
        Task after = previous != null ? findTask(state, previous) : null;
        if (after != null) {
            index = state.tasks.indexOf(after) + subtree(state, after).size();
        } else if (parent != null && findTask(state, parent) != null) {
            index = state.tasks.indexOf(findTask(state, parent)) + 1;
        }
        state.tasks.addAll(index, subtree);
    }

    /** The task and every task below it, which follow it in the list. */
    private static List<Task> subtree(ListState state, Task root) {
        List<Task> out = new ArrayList<>();
        out.add(root);
        for (int i = state.tasks.indexOf(root) + 1; i < state.tasks.size(); i++) {
            Task task = state.tasks.get(i);
            if (!out.contains(findTask(state, task.getParent()))) break;
            out.add(task);
        }
        return out;
    }

    /** An open task has no completion date; a completed one gets one when it lacks it. */
    private static void applyStatus(Task task) {
        if (task.getStatus() == null) task.setStatus("needsAction");
        if ("needsAction".equals(task.getStatus())) {
            task.setCompleted(null);
        } else if (task.getCompleted() == null) {
            task.setCompleted(now());
        }
    }

    private static List<Task> single(Task task) {
        List<Task> out = new ArrayList<>();
        out.add(task);
        return out;
    }

    private static ListState find(List<ListState> lists, String id) {
        for (ListState state : lists) if (state.list.getId().equals(id)) return state;
        return null;
    }

    private static Task findTask(ListState state, String id) {
        if (id == null) return null;
        for (Task task : state.tasks) if (task.getId().equals(id)) return task;
        return null;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    }

    private static DateTime now() {
        return new DateTime(System.currentTimeMillis());
    }

    /**
     * Resources are answered without an etag in this stub, unlike the Tasks API, which gives each
     * task and task list one.
     */
    private static LocalServer.Reply ok(Object resource) throws IOException {
        return new LocalServer.Reply(200, JSON.toString(resource));
    }

    private static LocalServer.Reply error(int code, String message) {
        return new LocalServer.Reply(code, "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}");
    }
}
