/*
 * Builds the agenda view. Incomplete, valid tasks with a due date are grouped by day, with overdue
 * ones sharing one group, and flattened into a header Calendar followed by that day's tasks.
 * notifyListUpdate rebuilds this list, then has the RendererListManager reconcile renderers
 * through the DataSource methods here. Tasks without a due date never appear. Dragging and moving
 * are disabled, and an empty agenda draws a wrapped placeholder message.
 */
package com.garvonor.tasks.ui;

import android.graphics.Canvas;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class TaskAgendaListRenderer extends FancyListRenderer implements RendererListManager.DataSource {
	private List<Object> mItems;
	private TextPaint mNoTasksPaint = new TextPaint();
	private RendererListManager mRlm;

	public TaskAgendaListRenderer(FancyListSurface s) {
		super(s);
		mNoTasksPaint.setTextAlign(Paint.Align.CENTER);
		mNoTasksPaint.setFlags(mNoTasksPaint.getFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		mNoTasksPaint.setColor(0xFF888888);
		mNoTasksPaint.setTextSize(Utils.dp(30));
		mNoTasksPaint.setTypeface(App.singleton.robotoThinFace);
		
		mRlm = new RendererListManager(mRenderers, this);
		mItems = new ArrayList<Object>();
	}
		
	@Override
	public void draw(Canvas c) {
		super.draw(c);
		if (mWidth != 0) {
			if (mItems.size() == 0) {
				// The text size scales with the width and replaces the size set in the
				// constructor; for example, 600 px wide gives 50 px text. The layout wraps to the
				// width less 100 dp.
				mNoTasksPaint.setTextSize(mWidth / 12);
				StaticLayout textLayout = new StaticLayout("Nothing upcoming. Good job!", mNoTasksPaint, mWidth-Utils.dp(100), Layout.Alignment.ALIGN_NORMAL, 1f, 1f, true);
				c.save();
				// Subtracting half the layout height centres the text block vertically.
				c.translate(mWidth / 2, mHeight / 2 - textLayout.getHeight() / 2);
				textLayout.draw(c);
				c.restore();
			}
		}
	}
	
	@Override
	public void notifyListUpdate() {
		super.notifyListUpdate();
		// Today at midnight is the cut-off: any due day before it counts as overdue.
		Calendar dnow = getDayCalendar(Calendar.getInstance(),true);
		Map<Calendar,List<TaskData>> groups = new HashMap<Calendar,List<TaskData>>();

		for (ListData l : UiAccount.data().lists) {
			for (TaskData t : l.tasks) {
				if (!t.isValid() || t.completed) continue;
				if (t.dueDate != null) {
					// Keys are day calendars. Overdue days are then reset to time 0, which makes
					// them equal keys and so one overdue group.
					Calendar dd = getDayCalendar(t.dueDate,true);
					// show an overdue header
					if (dd.before(dnow)) { dd.setTimeInMillis(0); }
					
					List<TaskData> group;
					if (groups.containsKey(dd)) {
						group = groups.get(dd);
					}
					else {
						group = new ArrayList<TaskData>();
						groups.put(dd, group);
					}
					group.add(t);
				}
			}
		}
		
		List<Calendar> dates = new ArrayList<Calendar>(groups.keySet());
		// Puts the overdue key (time 0) first, then orders the days ascending.
		Collections.sort(dates, new Comparator<Calendar>() {
			@Override
			public int compare(Calendar arg0, Calendar arg1) {
				if (arg0.getTimeInMillis() == 0) return -1;
				if (arg1.getTimeInMillis() == 0) return 1;
				return arg0.compareTo(arg1);
			}});

		mItems.clear();
		
		Map<String,Integer> positionMap = new HashMap<String,Integer>();

		int c = 0;
		for (Calendar dd : dates) {
			List<TaskData> tasks = groups.get(dd);
			
			// For example, tasks due yesterday, today and tomorrow give [overdue header, t1, today
			// header, t2, tomorrow header, t3], and the positions count tasks only: 0, 1 and 2.
			mItems.add(dd);
			for (TaskData t : tasks) {
				mItems.add(t);
				positionMap.put(t.localId, c);
				c++;
			}
		}
				
		// delta reads the freshly built mItems, so it must follow the rebuild; the overrides below
		// then also cover the renderers it created.
		mRlm.delta();
		
		for (FancyItemRenderer fir : mRenderers) {
			if (fir instanceof TaskRenderer) {
				TaskRenderer tr = (TaskRenderer)fir;
				tr.logicalPositionOverride = positionMap.get(tr.id);
			}
		}
	}
	
	/**
	 * Returns a new Calendar with the given day's year, month and day and its time fields zeroed,
	 * optionally switched to GMT. Every call yields a separate object.
	 */
	private Calendar getDayCalendar(Calendar day,boolean gmt) {
		Calendar out = Calendar.getInstance();
		out.set(Calendar.YEAR, day.get(Calendar.YEAR));
		out.set(Calendar.MONTH, day.get(Calendar.MONTH));
		out.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH));
		out.set(Calendar.HOUR, 0);
		out.set(Calendar.HOUR_OF_DAY, 0);
		out.set(Calendar.MINUTE, 0);
		out.set(Calendar.SECOND, 0);
		out.set(Calendar.MILLISECOND, 0);
		if (gmt) out.setTimeZone(TimeZone.getTimeZone("GMT"));
		return out;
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
		if (o instanceof Calendar && r instanceof TaskAgendaHeaderRenderer) {
			Calendar cal = (Calendar)o;
			TaskAgendaHeaderRenderer hr = (TaskAgendaHeaderRenderer)r;
			// Headers match by object identity, and each rebuild creates fresh Calendar keys, so
			// after a rebuild delta drops the old header renderers and instantiates new ones.
			if (cal == hr.date) {
				return true;
			}
		}
		if (o instanceof TaskData && r instanceof TaskRenderer) {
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
		if (o instanceof Calendar) {
			TaskAgendaHeaderRenderer hr = (TaskAgendaHeaderRenderer)fir;
			hr.date = (Calendar)o;
			// The first header is given the shorter row height.
			hr.first = offset == 0;
		}
		else if (o instanceof TaskData) {
			TaskData d = (TaskData)o;
			TaskRenderer tr = (TaskRenderer)fir;
			tr.listId = d.list.localId;
			tr.id = d.localId;
			tr.title = d.title;
			// Only overdue tasks keep their due date on the renderer; for the others it is null,
			// since their group header already names the day.
			if (d.dueDate != null && getDayCalendar(d.dueDate,true).before(getDayCalendar(Calendar.getInstance(),true))) {
				tr.dueDate = d.dueDate;
			}
			else {
				tr.dueDate = null;
			}
			tr.dueTimeSet = d.dueTimeSet;
			tr.dueHour = d.dueHour;
			tr.dueMinute = d.dueMinute;
			tr.reminder = d.reminderDate != null;
			tr.hasNotes = d.notes != null && !"".equals(d.notes);
			tr.completed = d.completed;
			tr.repeats = d.repeatType != 0;
		}
	}
	
	@Override
	public FancyItemRenderer instantiateRenderer(int offset) {
		FancyItemRenderer fir;
		Object o = mItems.get(offset);
		if (o instanceof Calendar) {
			fir = new TaskAgendaHeaderRenderer(mListSurface, this);
		}
		else {
			fir = new TaskRenderer(mListSurface, this);
		}
		return fir;
	}
}
