/*
 * Supplies the rows of the store list, one per entry of GtiStoreManager.UNLOCK_IDS. Each row's
 * title, price and description are looked up by SKU in a details map that the activity replaces
 * through setDetails. The price is swapped for "UNLOCKED" when GtiStoreManager reports the item as
 * unlocked.
 */
package com.garvonor.tasks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvonor.tasks.backend.GtiStoreManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreUnlocksAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * SKU to field map; the constructor replaces null with an empty map so getView lookups do not
	 * fail.
	 */
	private Map<String, Map<String, String>> mDetails;
	private List<String> mUnlocks;

	public StoreUnlocksAdapter(Context context, Map<String, Map<String, String>> skuDetails) {
		mContext = context;
		mUnlocks = new ArrayList<String>();
		mDetails = skuDetails == null ? new HashMap<String, Map<String, String>>() : skuDetails;
	}

	@Override
	public int getCount() {
		return mUnlocks.size();
	}

	@Override
	public Object getItem(int position) {
		return mUnlocks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; StoreActivity picks the SKU by list position instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.store_unlock_item, null);
		}
		TextView titleView = (TextView) view.findViewById(R.id.title);
		TextView priceView = (TextView) view.findViewById(R.id.priceView);
		TextView descriptionView = (TextView) view.findViewById(R.id.description);
		String sku = mUnlocks.get(position);
		Map<String, String> skuData = mDetails.get(sku);
		if (skuData != null) {
			String title = skuData.get("title");
			// The title is cut at the first "(GTI", so "Dark theme (GTI)" becomes "Dark theme ".
			if (title.indexOf("(GTI") > -1) {
				title = title.substring(0, title.indexOf("(GTI"));
			}
			titleView.setText(title);
			boolean on = GtiStoreManager.hasItemUnlocked(sku);
			priceView.setText(on ? "UNLOCKED" : skuData.get("price"));
			descriptionView.setText(skuData.get("description"));
		} else {
			titleView.setText("");
			priceView.setText("");
			descriptionView.setText("");
		}
		return view;
	}

	/**
	 * The row list is rebuilt from UNLOCK_IDS, then observers are notified. The count stays zero
	 * until the first call.
	 */
	@Override
	public void notifyDataSetChanged() {
		List<String> skuList = new ArrayList<String>();
		for(String sku: GtiStoreManager.UNLOCK_IDS) {
			skuList.add(sku);
		}
		mUnlocks = skuList;
		super.notifyDataSetChanged();
	}

	/**
	 * Replaces the map without redrawing; StoreActivity calls notifyDataSetChanged right after.
	 */
	public void setDetails(Map<String, Map<String, String>> details) {
		mDetails = details;
	}
}
