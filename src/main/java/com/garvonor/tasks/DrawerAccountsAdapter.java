package com.garvonor.tasks;

import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvonor.tasks.prefs.Preferences;

/**
 * Lists the device's Google accounts, followed by one trailing "Add account..." row.
 */
public class DrawerAccountsAdapter extends BaseAdapter {
    private Context mContext;
    private Preferences mPrefs;
    private AccountManager mAccountManager;

    public DrawerAccountsAdapter(Context context) {
        super();
        this.mContext = context;
        this.mPrefs = new Preferences(this.mContext);
        this.mAccountManager = AccountManager.get(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Reuses the recycled row when the list supplies one.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.view_drawer_account, null);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.drawer_account_photo);
        TextView nameView = (TextView) view.findViewById(R.id.drawer_account_name);
        TextView emailView = (TextView) view.findViewById(R.id.drawer_account_email);

        // Null only for the trailing row.
        Account account = (Account) getItem(position);

        if (account != null) {
            // The name line shows only when cached data loads and holds a non-empty user name.
            if(account.loadCached() && account.data.userName != null && !"".equals(account.data.userName)) {
                nameView.setText(account.data.userName);
                nameView.setVisibility(View.VISIBLE);
            } else {
                nameView.setVisibility(View.GONE);
            }

            emailView.setText(account.email);

            Bitmap bmp = account.getPhoto();
            if(bmp != null) {
                imageView.setImageBitmap(bmp);
                imageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the photo's space so rows stay aligned.
                imageView.setVisibility(View.INVISIBLE);
            }
        } else {
            emailView.setText("Add account...");
            nameView.setVisibility(View.GONE);
            imageView.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * The number of views in this list.
     */
    @Override
    public int getCount() {
        // Queried on each call, so the count follows accounts added or removed. The extra 1 is the
        // add row.
        return mAccountManager.getAccountsByType("com.google").length + 1;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Object getItem(int position) {
        // The last position maps to null, which getView renders as the add row.
        if(position == getCount() - 1) return null;

        return new Account(mAccountManager.getAccountsByType("com.google")[position].name);
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set
     *                 whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        // Positions double as ids because accounts are fetched fresh and have no stable id.
        return position;
    }
}
