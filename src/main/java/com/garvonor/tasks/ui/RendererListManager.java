/*
 * Keeps a list of item renderers in step with a data source. delta first drops renderers whose
 * item has vanished or is no longer visible. It then walks the visible items in order and creates,
 * moves or re-slots renderers, so each one sits at its visible index and at a y equal to the
 * summed target row heights above it. Matching is left to the data source, and every lookup is a
 * linear scan.
 */
package com.garvonor.tasks.ui;

import java.util.Iterator;
import java.util.List;

public class RendererListManager {
	private List<FancyItemRenderer> mList;
	private DataSource mDs;

	public RendererListManager(List<FancyItemRenderer> list, DataSource ds) {
		mList =  list;
		mDs = ds;
	}

	public void delta() {
		int i, pos, sy;
		FancyItemRenderer r;
		int count = mDs.getCount();
		sy = 0;

		// remove renderers that no longer match items
		for (Iterator<FancyItemRenderer> it = mList.iterator(); it.hasNext();) {
			r = it.next();
			i = findItem(r);
			if (i == -1 || !mDs.isItemVisible(i)) {
				it.remove();
			}
		}
		
		// loop through all list items
		pos = 0;
		for (i = 0; i < count; i++) {
			if (!mDs.isItemVisible(i)) {
				continue;
			}
			// find the matching renderer
			r = findRenderer(i);

			if (r == null) {
				// we don't have a renderer, create one
				r = mDs.instantiateRenderer(i);
				r.setPosition(pos);
				r.setRenderY(sy, true);
				mList.add(r);
			}
			else {
				if (r.getPosition() != pos) {
					r.move(pos);
					r.setRenderY(sy, false);
				}
				else if(r.getSlotY() != sy) {
					r.setRenderY(sy, true);
				}
			}

			mDs.updateRenderer(i, r);
			r.notifyUpdate();
			
			// For example, visible rows with target heights 40, 55 and 55 get slot y values 0, 40
			// and 95.
			sy += r.getRowHeightTarget();
			pos++;
		}
	}
	
	public FancyItemRenderer findRenderer(int item) {
		FancyItemRenderer r;
		for (Iterator<FancyItemRenderer> it = mList.iterator(); it.hasNext();) {
			r = it.next();
			if (mDs.doesItemMatchRenderer(item, r)) {
				return r;
			}
		}
		return null;
	}
	
	public int findItem(FancyItemRenderer r) {
		for (int i = 0; i < mDs.getCount(); i++) {
			if (mDs.doesItemMatchRenderer(i, r)) {
				return i;
			}
		}
		return -1;
	}

	public static interface DataSource {
		int getCount();
		boolean isItemVisible(int index);
		boolean doesItemMatchRenderer(int offset, FancyItemRenderer r);
		void updateRenderer(int i, FancyItemRenderer r);
		FancyItemRenderer instantiateRenderer(int i);
	}
}
