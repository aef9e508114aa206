/*
 * Search results screen: it needs a valid current account, fills itself with a SearchListView, and
 * passes it the query from an ACTION_SEARCH intent, which also becomes the title.
 */
package com.garvonor.tasks;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.garvonor.tasks.ui.SearchListView;

/**
 * Shows the open tasks of every list that match the search query, under their lists' headers.
 */
public class SearchActivity extends BaseActivity {
    private SearchListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no valid account, the screen closes before building any view.
        if (!UiAccount.valid()) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mListView = new SearchListView(this);
        setContentView(mListView);
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            setTitle(query);
            mListView.setSearchQuery(query);
            // The renderer is told the data changed, so the list is rebuilt for the new query.
            mListView.getRenderer().notifyListUpdate();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
