package com.garvonor.tasks.ui;

import android.graphics.Canvas;

/**
 * Add row: a task row without a drag handle, whose notifyUpdate skips the base update.
 */
public class TaskAddRenderer extends TaskRenderer {

	public TaskAddRenderer(FancyListSurface surface,FancyListRenderer parent) {
		super(surface, parent);
	}

	@Override
	protected void drawDragHandle(Canvas c, int x, int y, int tc) {
		// NOOP. Don't render drag handle for the add item.
	}

	@Override
	public void notifyUpdate() {
		// NOOP. Don't update anything for the add item.
	}

}
