/*
 * Base for list renderers that order tasks by the "sort" preference: 1 sorts by name, 2 by due
 * date, and any other value returns the list as given. Dragging to reorder is allowed only in that
 * unsorted mode.
 */
package com.garvonor.tasks.ui;

import com.garvonor.tasks.App;
import com.garvonor.tasks.ListData;
import com.garvonor.tasks.TaskData;
import com.garvonor.tasks.Utils;
import com.garvonor.tasks.prefs.Preferences;

import java.util.Comparator;
import java.util.List;

public abstract class SortedListRenderer extends FancyListRenderer {

	public SortedListRenderer(FancyListSurface s) {
		super(s);
	}
	
	public int getSort() {
		Preferences p = new Preferences(App.singleton);
		return p.getInt("sort", 0);
	}

	public List<TaskData> sortTasks(List<TaskData> tasks) {
		int sort = getSort();
		
		Comparator<TaskData> tc = null;
		if (sort == 1) {
			tc = new  Utils.TaskByNamesComparer();
		}
		else if (sort == 2) {
			tc = new  Utils.TaskByDueDatesComparer();
		}
		else {
			return tasks;
		}

		// sort using a temporary ListData holding the tasks
		ListData tmp =  new ListData();
		tmp.tasks = tasks;
		tmp.sort(tc, null, false);
		return tmp.tasks;
	}

	@Override
	protected boolean canDrag() {
		return getSort() == 0;
	}

}
