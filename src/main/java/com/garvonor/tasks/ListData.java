/*
 * Stores one task list as a flat, ordered list of TaskData, where the tree comes from each task's
 * parentId, which holds a parent's localId. The move methods keep each task's descendants directly
 * after it. Hierarchy queries walk parentId chains through getTaskByLocalLocked. move, add and
 * sort use getIndexForPositionInParent to turn a position among a parent's children into a flat
 * index. Only getIndexFromVisual, getTask and getTaskByLocal lock account.dataSync themselves.
 * delete only stamps deletedDate and leaves tasks in place.
 */
package com.garvonor.tasks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class ListData implements Serializable {
    private static final String TAG = "ListData";

    private static final long serialVersionUID = 10L;

    public String id;
    public String localId;
    public String title;
    public Date createdDate;
    public Date googleModifiedDate;
    public Date titleModified;
    public Date titleSharedModified;
    public List<TaskData> tasks;
    public boolean deleting;
    public boolean isDefault;
    public boolean shared;
    public boolean sharingOwner;
    public boolean sharingPending;
    public boolean clearCompleted;
    public List<SharedListParticipant> sharingParticipants;
    public int sharingId;
    public int sharingHighestEventId;
    /**
     * Transient, so it is null after deserialization until reassigned; the three methods that lock
     * account.dataSync need it set.
     */
    public transient Account account;

    public ListData() {
        this(new ArrayList<TaskData>());
    }

    public ListData(List<TaskData> tasks) {
        this.tasks = tasks;
    }

    /**
     * Assigns a random UUID only when none exists, so repeated calls keep the first id.
     */
    public void generateId() {
        if (localId == null) localId = UUID.randomUUID().toString();
    }

    /**
     * Equality rests only on localId; both equals and hashCode throw NullPointerException while
     * localId is null.
     */
    public boolean equals(Object o) {
        if (o instanceof ListData) {
            ListData list = (ListData)o;

            return (list.localId.equals(localId));
        }

        return false;
    }

    public int hashCode() {
        return localId.hashCode();
    }

    /**
     * Compares by reference, unlike equals-based list operations.
     */
    public boolean containsTask(TaskData task) {
        for (TaskData cur : tasks) {
            if (cur == task) return true;
        }

        return false;
    }

    /**
     * Maps a position among valid tasks to a flat index, e.g. for [T0 valid, T1 invalid, T2 valid]
     * index 1 returns 2; an index past the valid count returns -1.
     */
    public int getIndexFromVisual(int index) {
        synchronized (account.dataSync) {
            int seen = 0;

            for (int i = 0; i < tasks.size(); i++) {
                TaskData task = tasks.get(i);

                if (!task.isValid()) continue;

                if (seen == index) return i;

                seen++;
            }

            return -1;
        }
    }

    public TaskData getTask(String id) {
        if (id == null) {
            return null;
        }

        synchronized (account.dataSync) {
            if (tasks != null) {
                for (TaskData cur : tasks) {
                    if (id.equals(cur.id)) {
                        return cur;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Linear scan by localId without locking; id must be non-null, and a null tasks list returns
     * null.
     */
    public TaskData getTaskByLocalLocked(String id) {
        if (tasks != null) {
            for (TaskData cur : tasks) {
                if (id.equals(cur.localId)) {
                    return cur;
                }
            }
        }

        return null;
    }

    public TaskData getTaskBySharedId(int id) {
        if (tasks != null) {
            for (TaskData cur : tasks) {
                if (id == cur.sharingId) {
                    return cur;
                }
            }
        }

        return null;
    }

    /**
     * Collects only direct children that pass isValid(filterFlags), in flat-list order.
     */
    public List<TaskData> getChildrenOfTask(TaskData task, int filterFlags) {
        List<TaskData> children = new ArrayList<TaskData>();

        if (tasks != null) {
            for (TaskData other : tasks) {
                if (!other.isValid(filterFlags)) continue;

                if (other.isChildOf(task)) {
                    children.add(other);
                }
            }
        }

        return children;
    }

    public List<TaskData> getDescendantsOfTask(TaskData task, int filterFlags) {
        // walk along and collect every valid task that has task as an ancestor
        List<TaskData> descendants = new ArrayList<TaskData>();

        if (tasks != null) {
            for (TaskData other : tasks) {
                if (!other.isValid(filterFlags)) continue;

                if (isTaskDescendant(other, task)) {
                    descendants.add(other);
                }
            }
        }

        return descendants;
    }

    /**
     * Siblings are tasks whose parentId is equal, with two nulls also counting as equal, so
     * top-level tasks are siblings of each other. It also returns null when task is the first
     * valid sibling, or when task itself fails the filter.
     */
    public TaskData getPreviousSubtask(TaskData task, int filterFlags) {
        // returns the valid sibling immediately preceding task, or null if task is not found
        TaskData previousTask = null;

        for (TaskData searching : tasks) {
            if (!searching.isValid(filterFlags)) continue;

            if (!Utils.equalsWithNull(searching.parentId, task.parentId)) {
                continue;
            }

            if (searching == task) {
                return previousTask;
            }

            previousTask = searching;
        }

        return null;
    }

    // gets subsequent siblings without heading up the tree any further
    public List<TaskData> getNextSiblings(TaskData task, int filterFlags) {
        List<TaskData> next = new ArrayList<TaskData>();
        boolean found = false;

        // gather any subsequent siblings (at the same level)
        for (TaskData cur: tasks) {
            if (!cur.isValid(filterFlags) || !Utils.equalsWithNull(cur.parentId, task.parentId)) continue;
            if (found) next.add(cur);
            // Setting found only after the add keeps task itself out of the result.
            if (cur == task) found = true;
        }

        return next;
    }

    // recurses back up a tree branch
    public List<TaskData> getNextUpBranchedSiblings(TaskData task, int filterFlags) {
        List<TaskData> next = new ArrayList<TaskData>();

        // after getting next subsequent siblings
        // head up (dropping) and gather any subsequent siblings of parents
        next.addAll(getNextSiblings(task, filterFlags));

        String parentId = task.parentId;

        // Stops without collecting the siblings of a top-level ancestor: for C under B under A
        // (top-level), it gathers C's and B's later siblings, then breaks at A.
        while (parentId != null) {
            TaskData parent = getTaskByLocalLocked(parentId);

            if (parent.parentId == null) break;

            next.addAll(getNextSiblings(parent, filterFlags));

            parentId = parent.parentId;
        }

        return next;
    }

    /**
     * Walks the parentId chain upward and compares by localId before looking the parent up, so it
     * works even if the ancestor object has been removed from tasks. A missing parent ends the
     * walk with false, and a task is never its own descendant.
     */
    public boolean isTaskDescendant(TaskData task, TaskData candidateAncestor) {
        String parentId = task.parentId;

        while (parentId != null) {
            if (candidateAncestor.localId.equals(parentId)) return true;

            TaskData parent = getTaskByLocalLocked(parentId);

            if (parent == null) break;

            parentId = parent.parentId;
        }

        return false;
    }

    /**
     * True when the two tasks share an ancestor; only ancestors are compared, not the tasks
     * themselves, so a top-level task and its own child give false.
     */
    public boolean isTaskRelated(TaskData task1, TaskData task2) {
        String parentId = task1.parentId;
        List<String> parents = new ArrayList<String>();

        while (parentId != null) {
            TaskData parent = getTaskByLocalLocked(parentId);
            parents.add(parentId);

            parentId = parent.parentId;
        }

        parentId = task2.parentId;

        while (parentId != null) {
            TaskData parent = getTaskByLocalLocked(parentId);

            if (parents.contains(parentId)) {
                return true;
            }

            parentId = parent.parentId;
        }

        return false;
    }

    /**
     * Counts the found ancestors: 0 for a top-level task, 2 for a grandchild; a missing parent
     * stops the count.
     */
    public int getDepthOfTask(TaskData task) {
        int depth = 0;
        String parentId = task.parentId;

        while (parentId != null) {
            TaskData parent = getTaskByLocalLocked(parentId);

            if (parent == null) break;

            parentId = parent.parentId;

            depth += 1;
        }

        return depth;
    }

    public TaskData getTaskByLocal(String id) {
        synchronized (account.dataSync) {
            return getTaskByLocalLocked(id);
        }
    }

    /**
     * Returns null for a top-level task without a lookup.
     */
    public TaskData getTaskParent(TaskData task) {
        return task.parentId != null ? getTaskByLocalLocked(task.parentId) : null;
    }

    /**
     * Position among the parent's children that pass filterFlags; -1 if task itself is filtered
     * out.
     */
    public int getTaskPositionInParent(TaskData task, int filterFlags) {
        TaskData parent = getTaskParent(task);
        List<TaskData> children = getChildrenOfTask(parent, filterFlags);

        return children.indexOf(task);
    }

    public void move(TaskData task, int newPosition, TaskData newParent) {
        move(task, newPosition, newParent, true);
    }

    public void move(TaskData task, int newPosition, TaskData newParent, boolean updateDate) {
        if (tasks.indexOf(task) == -1) {
            throw new IllegalArgumentException("Task must be a member of the list.");
        } else {
            // remove the item before inserting so we don't interfere with the size
            tasks.remove(task);

            // find subtasks before moving
            List<TaskData> descendants = getDescendantsOfTask(task, 0);

            // remove them too
            tasks.removeAll(descendants);

            // move to list model location based on position in parent (assuming location)
            int index = getIndexForPositionInParent(newPosition, newParent);
            // Task and all its descendants are out of tasks at this point, so newPosition counts
            // only newParent's remaining children. getDescendantsOfTask still found them after the
            // removal because isTaskDescendant matches by localId.
            tasks.add(index, task);

            // now add subtasks below the task
            for (int i = 0; i < descendants.size(); i++) {
                TaskData descendant = descendants.get(i);
                // Descendants keep their relative order and parentIds, so the subtree stays
                // contiguous: task inserted at 3 with two descendants puts them at 4 and 5.
                tasks.add(index + 1 + i, descendant);

                if (updateDate) descendant.positionModified = new Date();
            }

            // Set after insertion; the index was computed with task absent, so its old parent did
            // not matter.
            task.parentId = (newParent != null ? newParent.localId : null);

            if (updateDate) task.positionModified = new Date();
        }
    }

    /**
     * Moves task to a raw flat index, keeps its parent, and always updates positionModified. When
     * moving down, each descendant sat before index, so removing it shifts task up one and
     * reinserting at index itself lands right after the block. When moving up, descendants go to
     * index+1, index+2 and so on.
     */
    public void moveRaw(TaskData task, int index) {
        boolean down = index > tasks.indexOf(task);

        // remove the item before inserting so we don't interfere with the size
        tasks.remove(task);
        tasks.add(index, task);

        List<TaskData> descendants = getDescendantsOfTask(task, 0);

        int off = 0;

        for (TaskData descendant : descendants) {
            // increase the offset
            off += down ? 0 : 1;

            tasks.remove(descendant);
            tasks.add(index + off, descendant);

            descendant.positionModified = new Date();
        }

        task.positionModified = new Date();
    }

    /**
     * Sets the parent and owning list, then inserts at the flat index for that child position; a
     * position beyond the current child count throws IndexOutOfBoundsException.
     */
    public void add(TaskData task, int position, TaskData newParent) {
        task.parentId = (newParent != null ? newParent.localId : null);
        task.list = this;

        int newIndex = getIndexForPositionInParent(position, newParent);

        tasks.add(newIndex, task);
    }

    /**
     * Appends as the last child, counting all children unfiltered (flags 0).
     */
    public void add(TaskData task, TaskData newParent) {
        List<TaskData> currentChildren = getChildrenOfTask(newParent, 0);

        int newPosition = currentChildren.size();

        add(task, newPosition, newParent);
    }

    public void add(TaskData task) {
        add(task, null);
    }

    /**
     * Soft delete: task and its whole subtree get deletedDate but stay in tasks.
     */
    public void delete(TaskData task) {
        List<TaskData> descendants = getDescendantsOfTask(task, 0);

        task.deletedDate = new Date();

        for (TaskData descendant : descendants) descendant.deletedDate = new Date();
    }

    public void undoDelete(TaskData task) {
        List<TaskData> descendants = getDescendantsOfTask(task, 0);

        task.deletedDate = null;

        for (TaskData descendant : descendants) descendant.deletedDate = null;
    }

    /**
     * Moving each task to positions 0, 1, 2 and so on under parent in turn leaves them first among
     * parent's children, in the given order.
     */
    public void apply(List<TaskData> tasks, TaskData parent, boolean updateDate) {
        int i = 0;

        for (TaskData task : tasks) {
            move(task, i++, parent, updateDate);
        }
    }

    /**
     * Sorts one level, applies that order, then recurses into each child, so the whole subtree
     * below parent ends up sorted.
     */
    public void sort(Comparator<TaskData> comparator, TaskData parent, boolean updateDate) {
        List<TaskData> parentChildren = getChildrenOfTask(parent, 0);

        Collections.sort(parentChildren, comparator);

        apply(parentChildren, parent, updateDate);

        for (TaskData child : parentChildren) {
            sort(comparator, child, updateDate);
        }
    }

    /**
     * Counts tasks that pass isValid(), while size counts every entry including deleted ones.
     */
    public int visibleSize() {
        int visibleSize = 0;

        for (TaskData task : tasks) {
            if (task.isValid()) {
                visibleSize += 1;
            }
        }

        return visibleSize;
    }

    public int size() {
        return tasks.size();
    }

    /**
     * Sets the title and stamps titleModified with the current time; no locking is done here.
     */
    public void setTitleLocked(String title) {
        this.title = title;
        this.titleModified = new Date();
    }

    /**
     * Counts parent's children in flat order and stops at the one at position, returning its index
     * so the new task goes before it. It also stops when the walk leaves parent's subtree,
     * returning that index so the task is appended after the last child's descendants. For [A, A1,
     * A1a, B] with parent A, position 0 gives 1, and position 1 reaches B and gives 3. When the
     * walk reaches the end, the result is tasks.size(). A position above the child count throws.
     */
    private int getIndexForPositionInParent(int position, TaskData parent) {
        int index = 0;

        int count = 0;

        boolean passedParent = false;

        for (TaskData task : tasks) {
            if (task.isChildOf(parent)) {
                // reached the task we "replaced"
                if (count == position) break;

                count++;
            } else {
                boolean isDescendant = (parent != null && isTaskDescendant(task, parent));

                // skip to the end of this parent
                if (passedParent && !isDescendant) {
                    // hovering over the parent, return where we currently are in the list
                    if (position > count) {
                        throw new IndexOutOfBoundsException("Position (" + position + ") out of bounds of parent size (" + count + ")");
                    }

                    break;
                }
            }

            index++;

            // new potentialParent of children (and new parent)
            if (parent != null && (task.localId.equals(parent.localId) || isTaskDescendant(task, parent))) {
                passedParent = true;
            } else {
                passedParent = false;
            }
        }

        // hovering over the parent, return where we currently are in the list
        if (position > count) {
            throw new IndexOutOfBoundsException("Position (" + position + ") out of bounds of parent size (" + count + ")");
        }

        return index;
    }
}
