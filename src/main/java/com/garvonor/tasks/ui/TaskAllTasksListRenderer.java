/*
 * Shows the valid tasks of every list in one sorted, read-only list. notifyListUpdate gathers the
 * tasks from all lists, sorts them into mItems and has the RendererListManager reconcile the row
 * renderers through the DataSource callbacks below, which all read mItems by index. Dragging and
 * reordering are turned off, and draw overlays a centered message while mItems is empty.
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

import java.util.ArrayList;
import java.util.List;

public class TaskAllTasksListRenderer 
	extends SortedListRenderer
	implements RendererListManager.DataSource {

	/**
	 * Built over the inherited mRenderers with this as data source; delta() calls back into
	 * getCount, instantiateRenderer, updateRenderer and doesItemMatchRenderer.
	 */
	private RendererListManager mRlm;
	private List<TaskData> mItems;
	
	private TextPaint mNoTasksPaint = new TextPaint();
	
	public TaskAllTasksListRenderer(FancyListSurface listSurface) {
		super(listSurface);

		mNoTasksPaint.setTextAlign(Paint.Align.CENTER);
		mNoTasksPaint.setFlags(mNoTasksPaint.getFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		mNoTasksPaint.setColor(Color.GRAY);
		mNoTasksPaint.setTextSize(Utils.dp(36));
		mNoTasksPaint.setTypeface(App.singleton.robotoThinFace);

		mRlm = new RendererListManager(mRenderers, this);
		
		mItems = new ArrayList<TaskData>();
	}

	@Override
    public void draw(Canvas c) {
		super.draw(c);
		// Skipped until the surface has a width, since both the text size and the wrap width
		// derive from it.
		if (mWidth != 0 && mItems.size() == 0) {
        	// Text size scales with the surface, e.g. a width of 1080 gives a size of 108.
        	mNoTasksPaint.setTextSize(mWidth/10);
    		float maxWidth = mWidth - Utils.dp(100);
    		String n = "No tasks here. Good job!";
    		StaticLayout textLayout = new StaticLayout(n, mNoTasksPaint, (int)maxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
    		
    		c.save();
    		float cx = mWidth / 2;
    		// Centers the layout vertically: with a height of 1000 and a layout 200 tall, drawing
    		// starts at 400.
    		float cy = mHeight / 2 - textLayout.getHeight()/2;
    		c.translate(cx, cy);
    		textLayout.draw(c);
    		c.restore();
		}
	}
	
	@Override
	protected boolean onMoveItem(FancyItemRenderer item, int to) {
		// Always refuses, so no item in this merged view is moved.
		return false;
	}
	
	@Override
	protected boolean canDrag() {
		return false;
	}
	
	@Override
	public void notifyListUpdate() {
		super.notifyListUpdate();
		
		List<TaskData> tasks = new ArrayList<TaskData>();
		for (ListData list : UiAccount.data().lists) {
			for (TaskData task : list.tasks) {
				// Only valid tasks are collected, which is why isItemVisible can report every item
				// as visible.
				if (task.isValid()) {
					tasks.add(task);
				}
			}
		}
		mItems = sortTasks(tasks);
		
		mRlm.delta();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public boolean isItemVisible(int item) {
		return true;
	}

	@Override
	public FancyItemRenderer instantiateRenderer(int item) {
		Object obj = mItems.get(item);
		TaskRenderer tr = null;
		
		tr = new TaskRenderer(mListSurface, this);

		return tr;
	}

	@Override
	public void updateRenderer(int item, FancyItemRenderer target) {
		Object obj = mItems.get(item);
		if (obj instanceof TaskData) {
			TaskData task = (TaskData)obj;
			TaskRenderer tr = (TaskRenderer)target;
			tr.listId = task.list.localId;
			tr.id = task.localId;
			tr.title = task.title;
			tr.dueDate = task.dueDate;
			tr.dueTimeSet = task.dueTimeSet;
			tr.dueHour = task.dueHour;
			tr.dueMinute = task.dueMinute;
			tr.reminder = task.reminderDate != null;
			// Notes count only when non-null and non-empty.
			tr.hasNotes = task.notes != null && !"".equals(task.notes);
			tr.completed = task.completed;
			// Depth comes from the task's own list, since tasks of several lists are mixed here.
			tr.depth = task.list.getDepthOfTask(task);
			tr.repeats = task.repeatType != 0;
		}
		
	}


	@Override
	public boolean doesItemMatchRenderer(int item, FancyItemRenderer target) {
		Object obj = mItems.get(item);

		if (obj instanceof TaskData && target instanceof TaskRenderer) {
			TaskData task = (TaskData)obj;
			TaskRenderer tr = (TaskRenderer)target;
			
			// A renderer matches only the row holding the task with the same local id, whatever
			// position that row now has.
			if (task.localId.equals(tr.id)) {
				return true;
			}
		}
		return false;
	}

}
