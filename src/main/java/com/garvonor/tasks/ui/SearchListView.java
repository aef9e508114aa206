/*
 * A list view whose renderer shows search results; setSearchQuery only stores the query on that
 * renderer, which reads it in its next list update.
 */
package com.garvonor.tasks.ui;

import android.content.Context;

public class SearchListView extends FancyListView {
	public SearchListView(Context ctx) {
		super(ctx);
	}
	
	@Override
	protected FancyListRenderer createRenderer() {
		return new SearchListRenderer(mSurface);
	}

	public void setSearchQuery(String query) {
		SearchListRenderer r = (SearchListRenderer)getRenderer();
		r.setSearchQuery(query);
	}
}
