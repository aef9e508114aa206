/*
 * Builds the search results view. notifyListUpdate rebuilds a flat item list of list headers, each
 * followed by that list's matching tasks, then has the RendererListManager reconcile renderers
 * against it through the DataSource methods here. A task matches when it is valid, not completed
 * and its title contains the query, ignoring case. Results can't be dragged or reordered, and an
 * empty result draws a centred placeholder.
 */
package com.garvonor.tasks.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.garvonor.tasks.App;
import com.garvonor.tasks.ListData;
import com.garvonor.tasks.TaskData;
import com.garvonor.tasks.UiAccount;
import com.garvonor.tasks.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchListRenderer extends FancyListRenderer implements RendererListManager.DataSource {
	private List<Object> mItems;
	private RendererListManager mRlm;
	private Paint mNoneTextPaint = new Paint();
	private String mQuery;

	public SearchListRenderer(FancyListSurface s) {
		super(s);
		mNoneTextPaint.setTextAlign(Paint.Align.CENTER);
		mNoneTextPaint.setFlags(mNoneTextPaint.getFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		mNoneTextPaint.setColor(0xFF888888);
		mNoneTextPaint.setTextSize(Utils.dp(16));
		mNoneTextPaint.setTypeface(App.singleton.robotoLightFace);

		mRlm = new RendererListManager(mRenderers, this);
		mItems = new ArrayList<Object>();
	}
		
	@Override
	public void draw(Canvas c) {
		super.draw(c);
		if (mItems.size() == 0) {
			c.drawText("No tasks found.", mWidth / 2, mHeight / 2, mNoneTextPaint);
		}
	}
	
	public void setSearchQuery(String query) {
		mQuery = query;
	}
	
	@Override
	public void notifyListUpdate() {
		super.notifyListUpdate();

		mItems.clear();
		Map<String,Integer> positionMap = new HashMap<String,Integer>();

		// A null or empty query leaves the item list empty, so delta removes every renderer and
		// draw shows the placeholder.
		if (mQuery != null && !mQuery.equals("")) {
			int c = 0;
			for (ListData l : UiAccount.data().lists) {
				List<TaskData> group = new ArrayList<TaskData>();
				for (TaskData t : l.tasks) {
					if (t.isValid() && !t.completed) {
						if (t.title.toLowerCase().contains(mQuery.toLowerCase())) {
							group.add(t);
							// Positions count tasks only and skip headers. For example, list A
							// with t1 and t2 and list B with t3 give items [A, t1, t2, B, t3] and
							// positions 0, 1 and 2.
							positionMap.put(t.localId, c);
							c++;
						}
					}
				}
	
				// A list with no matching task adds no header.
				if (group.size() > 0) {
					mItems.add(l);
					mItems.addAll(group);
				}
			}
		}
					
		// delta must run after mItems is rebuilt, because it reads the items through getCount and
		// the other DataSource methods.
		mRlm.delta();
		
		// Applied after delta, so renderers it has just created also get their override.
		for (FancyItemRenderer fir : mRenderers) {
			if (fir instanceof TaskRenderer) {
				TaskRenderer tr = (TaskRenderer)fir;
				tr.logicalPositionOverride = positionMap.get(tr.id);
			}
		}
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public boolean isItemVisible(int index) {
		return true;
	}

	@Override
	public boolean doesItemMatchRenderer(int item, FancyItemRenderer r) {
		Object o = mItems.get(item);
		// Headers match by list object identity, tasks by local id.
		if (o instanceof ListData && r instanceof SearchHeaderRenderer) {
			ListData l = (ListData)o;
			SearchHeaderRenderer hr = (SearchHeaderRenderer)r;
			if (l == hr.list) {
				return true;
			}
		}
		else if (o instanceof TaskData && r instanceof TaskRenderer) {
			TaskData d = (TaskData)o;
			TaskRenderer tr = (TaskRenderer)r;
			if (d.localId.equals(tr.id)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean onMoveItem(FancyItemRenderer mover, int pos) {
		return false;
	}

	@Override
	protected boolean canDrag() {
		return false;
	}
	
	@Override
	public void updateRenderer(int offset, FancyItemRenderer fir) {
		Object o = mItems.get(offset);
		if (o instanceof ListData) {
			ListData l = (ListData)o;
			// The cast holds because instantiateRenderer builds a SearchHeaderRenderer for every
			// ListData item.
			SearchHeaderRenderer hr = (SearchHeaderRenderer)fir;
			hr.list = l;
			// The first header is given the shorter row height.
			hr.first = offset == 0;
		}
		else if (o instanceof TaskData) {
			TaskData d = (TaskData)o;
			TaskRenderer tr = (TaskRenderer)fir;
			tr.listId = d.list.localId;
			tr.id = d.localId;
			tr.title = d.title;
			tr.dueDate = d.dueDate;
			tr.dueTimeSet = d.dueTimeSet;
			tr.dueHour = d.dueHour;
			tr.dueMinute = d.dueMinute;
			tr.reminder = d.reminderDate != null;
			tr.hasNotes = d.notes != null && !"".equals(d.notes);
			tr.completed = d.completed;
		}
	}
	
	@Override
	public FancyItemRenderer instantiateRenderer(int offset) {
		FancyItemRenderer fir;
		Object o = mItems.get(offset);
		if (o instanceof ListData) {
			fir = new SearchHeaderRenderer(mListSurface, this);
		}
		else {
			fir = new TaskRenderer(mListSurface, this);
		}
		return fir;
	}
}
