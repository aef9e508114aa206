/*
 * Renders one task list, chosen by local list id, with an optional add-task row and
 * drag-to-reorder that also changes nesting. notifyListUpdate copies and sorts the list's tasks
 * into mItems, invalid ones included, and isItemVisible then hides those along with descendants of
 * the task being dragged. While a task is being added the count grows by one and the add row sits
 * at index 0 or after the last task, so each index-based callback checks for that row first and
 * then shifts the index. onMoveItem edits parents and order under the account data lock, then
 * refreshes and requests a sync.
 */
package com.garvonor.tasks.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.garvonor.tasks.App;
import com.garvonor.tasks.ListData;
import com.garvonor.tasks.TaskData;
import com.garvonor.tasks.UiAccount;
import com.garvonor.tasks.Utils;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskListRenderer
	extends SortedListRenderer
	implements RendererListManager.DataSource {

	private String mListId;
	
	private TaskAddRenderer mAddTaskRenderer;
	
	/**
	 * Height of the rows alone, cached by getImaginaryHeight and read by draw to place the tip
	 * below the last row.
	 */
	private int mRealHeight;
	private TextPaint mNoTasksPaint;
	private TextPaint mTipTextPaint;

	/**
	 * Set only through setAddingTask; read by getCount and isItemAddRow.
	 */
	private boolean mAddingTask;
	private boolean mAddingTaskAtTop;
	
	private RendererListManager mRlm;
	
	private List<TaskData> mItems; 
	
	public TaskListRenderer(FancyListSurface listSurface, String listId) {
		super(listSurface);
		
		mListId = listId;
		
		mTipTextPaint = new TextPaint();
		mTipTextPaint.setTextAlign(Paint.Align.CENTER);
		mTipTextPaint.setFlags(mTipTextPaint.getFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		mTipTextPaint.setColor(Color.GRAY);
		mTipTextPaint.setTextSize(Utils.dp(18));
		mTipTextPaint.setTypeface(App.singleton.robotoLightFace);
		

		mNoTasksPaint = new TextPaint();
		mNoTasksPaint.setTextAlign(Paint.Align.CENTER);
		mNoTasksPaint.setFlags(mNoTasksPaint.getFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		mNoTasksPaint.setColor(Color.GRAY);
		mNoTasksPaint.setTypeface(App.singleton.robotoThinFace);
		
		mItems = new ArrayList<TaskData>();
		
		mAddTaskRenderer = new TaskAddRenderer(listSurface, this);
		mRlm = new RendererListManager(mRenderers, this);
	}
	
	@Override
	public int getImaginaryHeight() {
		// Side effect: draw uses this cached value, so it reflects the height from the most recent
		// call here.
		mRealHeight = super.getImaginaryHeight();
		
		// Adds 100 dp of blank space below the rows, where the "add a task here" tip is drawn.
		int spaceBelow = Utils.dp(100);
		return mRealHeight + spaceBelow;
	}
	
	@Override
    public void draw(Canvas c) {
		super.draw(c);

		if (mWidth != 0) {
			// The cast requires this renderer to be hosted by a TaskListView.
			TaskListView listView = (TaskListView)getListView();
			// Neither message is drawn while the entry field is open.
			if (!listView.isAddingTask()) {
				// Invalid (deleted or hidden) tasks stay in mItems but are never shown.
				int shown = 0;
				for (TaskData task : mItems)
					if (task.isValid()) shown++;
				if (shown == 0) {
		        	mNoTasksPaint.setTextSize(mWidth/10);
		    		float maxWidth = mWidth - Utils.dp(100);
		    		String n = "No tasks here. Good job!";
		    		StaticLayout textLayout = new StaticLayout(n, mNoTasksPaint, (int)maxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
		    		
		    		c.save();
		    		float cx = mWidth / 2;
		    		float cy = mHeight / 2 - textLayout.getHeight()/2;
		    		c.translate(cx, cy);
		    		textLayout.draw(c);
		    		c.restore();
				} else {
					// The tip shows only when the bottom padding is in view: with mRealHeight
					// 2000, 100 dp equal to 300 px and mHeight 1000, it appears once the scroll
					// exceeds 700.
					if (!isDragging() && mListSurface.getListScroll()+mHeight > mRealHeight - Utils.dp(100)) {
						c.drawText("add a task here", mWidth/2, mRealHeight + Utils.dp(30), mTipTextPaint);
					}
				}
			}
		}
	}
	
	@Override
	protected boolean onMoveItem(FancyItemRenderer item, int to) {
		boolean retval = false;
		
		// Reads and rewrites parents and order under the account data lock; the early return below
		// releases it as well.
		synchronized(UiAccount.dataSync()) {
			TaskRenderer r = (TaskRenderer)item;
			
			ListData list = UiAccount.get().getListByLocal(mListId);
			TaskData task = list.getTaskByLocalLocked(r.id);
			
			// to is a visual index; getIndexFromVisual turns it into a position in list.tasks.
			int toActual = list.getIndexFromVisual(to);
			
			boolean upward = false;
			List<TaskData> taskAndDescendants = list.getDescendantsOfTask(task, 0);
			// When moving down, toActual is pushed on by the size of the list getDescendantsOfTask
			// returns, and the previous task is then read at toActual itself; when moving up it is
			// read at toActual - 1.
			if (toActual > list.tasks.indexOf(task)) {
				toActual = list.getIndexFromVisual(to) + taskAndDescendants.size();
			} else {
				upward = true;
			}

			// A drop at visual 0 has no previous task, so the task becomes top-level.
			if (to > 0) {
				TaskData prevTask = list.tasks.get(toActual - (upward?1:0));
				
				//make sure we're not moving a task into one of its descendants
				boolean leave = list.isTaskDescendant(prevTask, task);
				// A previous task with children takes the moved task as a child; otherwise the
				// moved task becomes its sibling by copying its parent, which may be null.
				if (!leave) {
					List<TaskData> prevTaskChildren = list.getChildrenOfTask(prevTask, 0);
					if (prevTaskChildren.size() > 0) {
						//if the previous task has children, the moved task becomes one of them
						task.parentId = prevTask.localId;
					} else {
						if (prevTask.parentId != null) {
							task.parentId = prevTask.parentId;
						} else {
							task.parentId = null;
						}
					}
				} else {
					// Returns false with the list unchanged when the drop would put the task under
					// its own descendant.
					return retval;
				}
			} else {
				task.parentId = null;
			}

			list.moveRaw(task, toActual);
		}
		
		// Runs after the lock is released; rebuilds mItems so the renderers follow the new order.
		notifyListUpdate();
		UiAccount.pokeSync();

		retval = true;
		
		return retval;
	}

	@Override
	protected void onMoveItemDrop() {
		// Runs when the drag ends; pokes the account and records a move_task analytics event.
		UiAccount.poke();
		App.singleton.tracker.send(new HitBuilders.EventBuilder()
				.setCategory("task_action")
				.setAction("move_task")
				.build());		
	}

	@Override
	public void notifyListUpdate() {
		super.notifyListUpdate();
		ListData list = getListLocked();
		// Copies every task, valid or not, so indices line up with list.tasks; invalid ones are
		// hidden later by isItemVisible.
		List<TaskData> taskList = new ArrayList<TaskData>();
		for (TaskData task : list.tasks) {
			taskList.add(task);
		}
		mItems = sortTasks(taskList);

		mRlm.delta();
	}
	
	public void setList(String listId) {
		mListId = listId;
		notifyListUpdate();
	}
	
	public void setAddingTask(boolean adding, boolean atTop) {
		// Only stores the flags; the add row appears once notifyListUpdate runs delta().
		mAddingTask = adding;
		mAddingTaskAtTop = atTop;
	}
	
	public ListData getListLocked() {
		return UiAccount.get().getListByLocal(mListId);
	}
	
	public int getAddTaskRowY() {
		return mAddTaskRenderer.getSlotY();
	}
	
	/**
	 * Nests a task under the subtask found before it; when there is none, the task is made
	 * top-level and each following sibling that has a parent is moved under it. Changed tasks get
	 * a new positionModified date before the account is poked and the list rebuilt.
	 */
	public void indent(String localTaskId) {
		ListData list = getListLocked();
		TaskData task = list.getTaskByLocalLocked(localTaskId);
		TaskData prevTask = list.getPreviousSubtask(task, 3);
		List<TaskData> nextActualTasks = list.getNextUpBranchedSiblings(task, 0);
	
		if (prevTask != null) {
			task.parentId = prevTask.localId;
		} else {
			task.parentId = null;
			for (TaskData t : nextActualTasks) {
				if (t.parentId != null) {
					t.parentId = task.localId;
					t.positionModified = new Date();
				}
			}
		}
		
		task.positionModified = new Date();
		
		UiAccount.poke();
		notifyListUpdate();
	}
	
	private boolean isItemAddRow(int item) {
		// At the bottom the add row's index equals the task count: with 5 tasks the rows are 0 to
		// 4 and the add row is 5.
		return mAddingTask && item == (mAddingTaskAtTop ? 0 : getListLocked().tasks.size());
	}
	
	// the add row shifts task indices by one when it sits at the top
	private int fixItemIndexForAddRow(int item) {
		// With the add row at the top, item 3 maps to mItems[2].
		if (mAddingTask && mAddingTaskAtTop) {
			item--;
		}
		return item;
	}
	
	@Override
	public int getCount() {
		// One extra slot for the add row while adding.
		return mItems.size() + (mAddingTask ? 1 : 0);
	}

	@Override
	public void updateRenderer(int item, FancyItemRenderer target) {
		if (!isItemAddRow(item)) {
			item = fixItemIndexForAddRow(item);
			
			TaskData task = mItems.get(item);
			TaskRenderer tr = (TaskRenderer)target;
			tr.listId = task.list.localId;
			tr.id = task.localId;
			tr.title = task.title;
			tr.dueDate = task.dueDate;
			tr.dueTimeSet = task.dueTimeSet;
			tr.dueHour = task.dueHour;
			tr.dueMinute = task.dueMinute;
			tr.reminder = task.reminderDate != null;
			tr.hasNotes = task.notes != null && !"".equals(task.notes);
			tr.completed = task.completed;
			tr.depth = getListLocked().getDepthOfTask(task);
			tr.repeats = task.repeatType != 0;
		}
	}

	@Override
	public boolean isItemVisible(int item) {
		boolean visible = true;
		if (isItemAddRow(item)) {
			visible = true;
		} else {
			item = fixItemIndexForAddRow(item);

			TaskData task = mItems.get(item);
			
			// While a drag is in progress, any task that isTaskDescendant reports under the
			// dragged task is hidden.
			FancyItemRenderer dragged = getDraggedRenderer();
			if (dragged != null) {
				TaskRenderer td = (TaskRenderer)dragged;
				
				ListData list = getListLocked();
				TaskData draggedTask = list.getTaskByLocalLocked(td.id);
				boolean isDescendant = getListLocked().isTaskDescendant(task, draggedTask);
				
				if (isDescendant) return false;
			}
	
			visible = task.isValid();
		}
		return visible;
	}

	@Override
	public FancyItemRenderer instantiateRenderer(int item) {
		TaskRenderer tr = null;
		if (isItemAddRow(item)) {
			// The add row reuses the single TaskAddRenderer built in the constructor.
			tr = mAddTaskRenderer;
		} else {
			item = fixItemIndexForAddRow(item);

			tr = new TaskRenderer(mListSurface, this);
		}
		return tr;
	}

	@Override
	public boolean doesItemMatchRenderer(int item, FancyItemRenderer target) {
		boolean match = true;
		// The add row matches only the TaskAddRenderer; task rows match a TaskRenderer with the
		// same local task id.
		if (isItemAddRow(item)) {
			if (!(target instanceof TaskAddRenderer)) {
				match = false;
			}
		} else {
			item = fixItemIndexForAddRow(item);
			
			if (target instanceof TaskRenderer) {
				TaskRenderer tr = (TaskRenderer)target;
				TaskData task = mItems.get(item);
				
				if (!task.localId.equals(tr.id)) {
					match = false;
				}
			} else {
				match = false;
			}
		}
		return match;
	}
}
