package com.garvonor.tasks;

import com.garvonor.tasks.prefs.Preferences;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class TaskData implements Serializable {
    /**
     * Changing this value stops previously serialized tasks from loading.
     */
    private static final long serialVersionUID = 19L;

    public static final int FLAG_NOT_DELETED= 1; // 0b00000001
    public static final int FLAG_NOT_HIDDEN	= 2; // 0b00000010
    public static final int FLAG_VISIBLE	= 3; // 0b00000011

    public static final int REPEAT_TYPE_NONE	= 0;	// No repetition
    public static final int REPEAT_TYPE_DAILY	= 1;	// Repeat daily
    public static final int REPEAT_TYPE_WEEKLY	= 2;	// Repeat weekly
    public static final int REPEAT_TYPE_MONTHLY	= 3;	// Repeat monthly
    public static final int REPEAT_TYPE_YEARLY	= 4;	// Repeat yearly

    public static final int REPEAT_WEEKLY_SUN	= 0x00000001;	// Bit representing sunday
    public static final int REPEAT_WEEKLY_MON	= 0x00000002;	// Bit representing monday
    public static final int REPEAT_WEEKLY_TUE	= 0x00000004;	// Bit representing tuesday
    public static final int REPEAT_WEEKLY_WED	= 0x00000008;	// Bit representing wednesday
    public static final int REPEAT_WEEKLY_THU	= 0x00000010;	// Bit representing thursday
    public static final int REPEAT_WEEKLY_FRI	= 0x00000020;	// Bit representing friday
    public static final int REPEAT_WEEKLY_SAT	= 0x00000040;	// Bit representing saturday
    /**
     * Sunday first, so index i holds the bit for Calendar.DAY_OF_WEEK value i + 1.
     */
    public static final int[] REPEAT_WEEKLY_FLAGS = new int[]{
            REPEAT_WEEKLY_SUN,
            REPEAT_WEEKLY_MON,
            REPEAT_WEEKLY_TUE,
            REPEAT_WEEKLY_WED,
            REPEAT_WEEKLY_THU,
            REPEAT_WEEKLY_FRI,
            REPEAT_WEEKLY_SAT
    };

    public ListData list;
    /**
     * Transient, so a deserialized task always starts with this false.
     */
    public transient boolean dragging = false; // Indicates whether or not the task is being dragged by the user on the UI.
    public String parentId;
    public String id;
    public String title;
    public boolean completed;
    public Calendar dueDate;
    public boolean dueTimeSet;
    public int dueHour;
    public int dueMinute;
    public Calendar completedDate;
    public String notes;
    public String localId;
    public Calendar reminderDate;
    public Date parentModified;
    public Date titleModified;
    public Date completedModified;
    public Date dueDateModified;
    public Date notesModified;
    public Date positionModified;
    public Date createdDate;
    public Date deletedDate;
    public Date deletedSharedDate;
    public Date titleSharedModified;
    public Date completedSharedModified;
    public Date dueDateSharedModified;
    public Date notesSharedModified;
    public Date positionSharedModified;
    public Date googleModifiedDate;
    public int repeatType;					// The type of repetition that this task has
    public int repeatWeeklyMask;			// The mask for types of repeat-weekly that this task has
    public int repeatMonthlyDay;			// The day of month that this task repeats on
    public Calendar lastRepeatDate;			// The date the task was last repeated
    public boolean hidden;
    public boolean zombie;
    public int sharingId;

    @Deprecated
    public boolean reminder;				// Deprecated, the type of reminder that this task has
    @Deprecated
    public int reminderHour;				// Deprecated, the hour of the task's reminder
    @Deprecated
    public int reminderMinute;				// Deprecated, the minute of the task's reminder

    public static final String STATUS_NORMAL = "needsAction";
    public static final String STATUS_COMPLETED = "completed";

    /**
     * Shallow copy: the list and the Calendar and Date objects are shared with this task, so
     * changing one in place changes both. Fields not assigned here keep their defaults in the
     * clone, such as the shared dates.
     */
    public TaskData getClone() {
        TaskData t = new TaskData();
        t.dragging = dragging;
        t.list = list;
        t.id = id;
        t.parentId = parentId;
        t.title = title;
        t.completed = completed;
        t.dueDate = dueDate;
        t.dueTimeSet = dueTimeSet;
        t.dueHour = dueHour;
        t.dueMinute = dueMinute;
        t.completedDate = completedDate;
        t.notes = notes;
        t.localId = localId;
        t.reminderDate = reminderDate;
        t.parentModified = parentModified;
        t.titleModified = titleModified;
        t.completedModified = completedModified;
        t.dueDateModified = dueDateModified;
        t.notesModified = notesModified;
        t.positionModified = positionModified;
        t.createdDate = createdDate;
        t.deletedDate = deletedDate;
        t.repeatType = repeatType;
        t.repeatWeeklyMask = repeatWeeklyMask;
        t.repeatMonthlyDay = repeatMonthlyDay;
        t.lastRepeatDate = lastRepeatDate;
        t.hidden = hidden;
        t.zombie = zombie;
        return t;
    }

    public void generateId() {
        generateId(false);
    }
    /**
     * Without force an existing localId is kept; force always replaces it.
     */
    public void generateId(boolean force) {
        if (localId == null || force) localId = UUID.randomUUID().toString();
    }
    /**
     * Children are gathered before this task's id changes. Each child's parentId is then pointed
     * at the new id before the child renews its own subtree. Requires list to be set.
     */
    public void regenerateIdsRecursive() {
        List<TaskData> children = list.getChildrenOfTask(this, 0);
        generateId(true);
        for(TaskData task : children) {
            task.parentId = localId;
            task.regenerateIdsRecursive();
        }
    }

    /**
     * Equality uses localId alone, so both tasks need one (see generateId). A null localId on the
     * argument throws NullPointerException. hashCode follows it.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof TaskData) {
            TaskData task = (TaskData)o;
            return task.localId.equals(localId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return localId != null ? localId.hashCode() : 0;
    }

    public void setCompleted(boolean c) {

        // Every descendant gets the same completed state and a fresh modification time.
        List<TaskData> descendants = list.getDescendantsOfTask(this, 0); // Get complete list of descendant tasks

        // Update the current task.
        completed = c;
        completedModified = new Date();
        // completedDate is stamped only when completing; uncompleting leaves the old value.
        if(c) completedDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

        // Update all of its descendants.
        for(TaskData child : descendants) {
            child.completed = c;
            child.completedModified = new Date();
            if(c) child.completedDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        }

        // Move completed tasks to the end of the list
        boolean shouldMoveCompleted = (new Preferences(App.singleton)) .getBoolean("moveCompletedTasks", true);
        if(shouldMoveCompleted) {
            TaskData parent = parentId != null ? list.getTaskByLocalLocked(parentId) : null;
            if(completed) {
                // This task is itself one of the parent's children, so size() - 1 is the last
                // sibling slot. A null parent means the top level.
                list.move(this, list.getChildrenOfTask(parent, 0).size() - 1, parent);
            }
            else {
                list.move(this, 0, parent);
            }
        }
    }

    /**
     * A null argument matches top-level tasks, whose parentId is null.
     */
    public boolean isChildOf(TaskData t) {
        return Utils.equalsWithNull(parentId, (t != null) ? t.localId : null);
    }

    public boolean isValid() {
        return isValid(FLAG_VISIBLE);
    }

    /**
     * Each set bit adds a check: FLAG_NOT_HIDDEN rejects hidden tasks and FLAG_NOT_DELETED rejects
     * tasks with a deletedDate. With flags 0 every task passes; with 1 a hidden, undeleted task
     * passes.
     */
    public boolean isValid(int flags) {
        return !((((flags & FLAG_NOT_HIDDEN) != 0) && hidden) || (((flags & FLAG_NOT_DELETED) != 0) && deletedDate != null));
    }
}
