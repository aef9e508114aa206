/*
 * Shows a store screen that lists feature unlocks, with a header for signing in to a Google
 * account through GoogleApiClient and purchases made through the in-app billing service. onCreate
 * builds the list, creates the client and binds the billing service. Once billing is reported as
 * supported, SKU details are fetched on a background task and handed to StoreUnlocksAdapter.
 * onStart connects the client, and onConnected passes the account name to GtiStoreManager and
 * refreshes unlock status. A row tap starts a purchase that returns to onActivityResult with
 * request code 2. There the purchase is sent to the tracker and posted to the server for
 * verification, while request code 1 carries the sign-in resolution.
 */
package com.garvonor.tasks;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.garvonor.tasks.backend.GtiStoreManager;
import com.garvonor.tasks.prefs.HelpPreferenceFragment;
import com.garvonor.tasks.prefs.PreferencesActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private GoogleApiClient mClient;
	private SignInButton mSignInButton;
	private Button mSignOutButton;
	private ImageView mAvatarView;
	private TextView mUserNameView;
	private TextView mEmailView;
	/**
	 * Set only by a press on the sign-in button, so onConnectionFailed launches the resolution
	 * screen only after the user asked to sign in; cleared on connect and when the resolution is
	 * not completed.
	 */
	private boolean mSignInButtonClicked;
	/**
	 * Latest failure reported by the client, kept so that a later button press can start its
	 * resolution.
	 */
	private ConnectionResult mConnectionResult;
	/**
	 * True while the resolution activity for request code 1 is showing; onConnectionFailed ignores
	 * failures meanwhile so a second resolution is not started on top of it.
	 */
	private boolean mIntentInProgress;
	private ListView mUnlocksView;
	private View mHeaderView;
	private View mLoaderView;
	private View mFooterView;
	private StoreUnlocksAdapter mUnlocksAdapter;
	private View mSignInContainer;
	private View mAccountContainer;
	private ImageLoaderTask mAvatarLoader;
	/**
	 * Null until the billing service is bound, and set back to null when it disconnects.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			String packageName = getPackageName();
			Log.d("StoreActivity", "Checking for billing");
			int response;
			try {
				// API version 3 with item type "inapp"; a response of 0 means billing is
				// supported, and any other code or a RemoteException goes to onIAPUnavailable
				// instead of the SKU query.
				response = mService.isBillingSupported(3, packageName, "inapp");
				Log.d("StoreActivity", "response=" + response);
			} catch (RemoteException e) {
				e.printStackTrace();
				onIAPUnavailable();
				return;
			}
			if (response != 0) {
				onIAPUnavailable();
			} else {
				onIAPConnected();
			}
		}
	};
	/**
	 * Keyed by productId; each value maps sku, title, price, price_micros, currency_code and
	 * description. Null until onSkuDetailsReceived runs, and read again when a purchase result
	 * arrives.
	 */
	private Map<String, Map<String, String>> mSkuDetails;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_store);
		setTitle("GTI Store");
		LayoutInflater layoutInflater = getLayoutInflater();
		// Header and footer are inflated without a parent and added to the list below, which
		// shifts every unlock row down by one position.
		mHeaderView = layoutInflater.inflate(R.layout.store_header_view, null);
		mFooterView = layoutInflater.inflate(R.layout.store_footer_view, null);
		mSignInContainer = mHeaderView.findViewById(R.id.signInContainer);
		mAccountContainer = mHeaderView.findViewById(R.id.accountContainer);
		mSignInButton = (SignInButton) mHeaderView.findViewById(R.id.signinButton);
		mSignInButton.setOnClickListener(this);
		mSignOutButton = (Button) mHeaderView.findViewById(R.id.signoutButton);
		mSignOutButton.setOnClickListener(this);
		mAvatarView = (ImageView) mHeaderView.findViewById(R.id.avatarView);
		mUserNameView = (TextView) mHeaderView.findViewById(R.id.userNameView);
		mEmailView = (TextView) mHeaderView.findViewById(R.id.emailView);
		mLoaderView = findViewById(R.id.loaderView);
		mUnlocksView = (ListView) findViewById(R.id.unlocksView);
		mUnlocksView.setOnItemClickListener(this);
		// Header and footer are added as non-selectable and before setAdapter, which older
		// platform versions require.
		mUnlocksView.addHeaderView(mHeaderView, null, false);
		mUnlocksView.addFooterView(mFooterView, null, false);
		TextView textView = (TextView) findViewById(R.id.disclaimer);
		textView.setText(Html.fromHtml("Don't see the right features unlocked above? <a href='gti://contact'>Contact us</a> and we'll get it sorted out for you."));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// Starts with no rows; rows appear once notifyDataSetChanged is called from
		// onSkuDetailsReceived or the unlock status listener.
		mUnlocksAdapter = new StoreUnlocksAdapter(this, null);
		mUnlocksView.setAdapter(mUnlocksAdapter);
		// The client is only built here; connecting happens in onStart, and the result arrives
		// through onConnected or onConnectionFailed.
		mClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_PROFILE)
				.addScope(new Scope("https://www.googleapis.com/auth/plus.me"))
				.addScope(new Scope("email")).build();
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
		// The client is not connected yet at this point, so this shows the sign-in container and
		// hides the account details.
		updateUi();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.generic, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only when the service connection has delivered a binder.
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else {
			if (id == R.id.help) {
				Intent intent = new Intent(this, PreferencesActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("faq", true);
				// These extras make PreferencesActivity open straight to the help fragment,
				// passing the bundle with "faq" set to true as its arguments.
				intent.putExtra(":android:show_fragment", HelpPreferenceFragment.class.getName());
				intent.putExtra(":android:show_fragment_args", bundle);
				startActivity(intent);
			} else if (id == R.id.feedback) {
				App.singleton.openFeedbackDialog(this);
			} else result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Launches the resolution held in the last connection failure with request code 1, and
	 * onActivityResult then reconnects. If the sender cannot be started, the flag is reset and a
	 * new connect is made so that a fresh failure arrives. It does nothing when there is no stored
	 * failure or it has no resolution.
	 */
	private void resolveSignInError() {
		if (mConnectionResult != null && mConnectionResult.hasResolution()) {
			try {
				mIntentInProgress = true;
				startIntentSenderForResult(mConnectionResult.getResolution().getIntentSender(), 1, null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				mIntentInProgress = false;
				mClient.connect();
			}
		}
	}

	private void onIAPConnected() {
		// get sku info
		Log.d("StoreActivity", "Querying skus");
		// getSkuDetails is a blocking call to the billing service, so it runs off the main thread;
		// a RemoteException leaves the returned Bundle null.
		AsyncTask<Void, Void, Bundle> task = new AsyncTask<Void, Void, Bundle>() {
			@Override
			protected Bundle doInBackground(Void... params) {
				ArrayList<String> skuList = new ArrayList<String>();
				for (String id : GtiStoreManager.UNLOCK_IDS) {
					skuList.add(id);
				}
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
				Bundle skuDetails = null;
				try {
					skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return skuDetails;
			}

			@Override
			protected void onPostExecute(Bundle result) {
				super.onPostExecute(result);
				onSkuDetailsReceived(result);
			}
		};
		task.execute();
	}

	private void onIAPUnavailable() {
	}

	/**
	 * A null Bundle shows an error and closes the screen. Otherwise a fresh map is built, and it
	 * stays empty when RESPONSE_CODE is not 0, yet it is still handed to the adapter. A
	 * JSONException stops the loop, so SKUs parsed before the bad entry are kept.
	 */
	private void onSkuDetailsReceived(Bundle skuDetails) {
		Log.d("StoreActivity", "Skus received");
		if (skuDetails == null) {
			new AlertDialog.Builder(this).setMessage("Error getting SKUs").show();
			finish();
		} else {
			int response = skuDetails.getInt("RESPONSE_CODE");
			mSkuDetails = new HashMap<String, Map<String, String>>();
			if (response == 0) {
				ArrayList<String> stringArrayList = skuDetails.getStringArrayList("DETAILS_LIST");
				try {
					ArrayList<String> data = stringArrayList;
					for (String raw : data) {
						JSONObject skuDetailsObject = new JSONObject(raw);
						String sku = skuDetailsObject.getString("productId");
						Map<String, String> details = new HashMap<String, String>();
						details.put("sku", sku);
						details.put("title", skuDetailsObject.getString("title"));
						details.put("price", skuDetailsObject.getString("price"));
						// Price in millionths of the currency unit, so "1990000" means 1.99;
						// onActivityResult divides it back for the tracker.
						details.put("price_micros", skuDetailsObject.getString("price_amount_micros"));
						details.put("currency_code", skuDetailsObject.getString("price_currency_code"));
						details.put("description", skuDetailsObject.getString("description"));
						mSkuDetails.put(sku, details);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Log.d("StoreActivity", "response=" + response);
			Log.d("StoreActivity", "skucount=" + mSkuDetails.size());
			mUnlocksAdapter.setDetails(mSkuDetails);
			mUnlocksAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows the sign-in container or the account details depending on whether the client is
	 * connected. When connected, it cancels any earlier avatar load before starting a new one for
	 * the current person's image URL. An empty display name hides the name view, and the sign-out
	 * button uses INVISIBLE rather than GONE so it keeps its space.
	 */
	private void updateUi() {
		boolean signedIn = mClient.isConnected();
		mSignInContainer.setVisibility(signedIn ? View.GONE : View.VISIBLE);
		mSignOutButton.setVisibility(signedIn ? View.VISIBLE : View.INVISIBLE);
		mAccountContainer.setVisibility(signedIn ? View.VISIBLE : View.GONE);
		if (signedIn) {
			Person me = Plus.PeopleApi.getCurrentPerson(mClient);
			String name = me.getDisplayName();
			String avatarUrl = me.getImage().getUrl();
			if (mAvatarLoader != null) {
				mAvatarLoader.cancel(true);
				mAvatarLoader = null;
			}
			mAvatarLoader = new ImageLoaderTask(mAvatarView);
			mAvatarLoader.execute(avatarUrl);
			if (!name.equals("")) {
				mUserNameView.setText(name);
				mUserNameView.setVisibility(View.VISIBLE);
			} else {
				mUserNameView.setVisibility(View.GONE);
			}
			mEmailView.setText(Plus.AccountApi.getAccountName(mClient));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the disconnect in onStop, so the client is connected only while the screen
		// is visible.
		mClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mClient.isConnected()) {
			mClient.disconnect();
		}
	}

	/**
	 * The click flag is cleared so that later failures do not reopen the resolution screen. The
	 * account name is handed to GtiStoreManager before the unlock refresh, and the loader stays
	 * visible until that refresh reports back.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		mSignInButtonClicked = false;
		updateUi();
		mLoaderView.setVisibility(View.VISIBLE);
		GtiStoreManager.setAccount(Plus.AccountApi.getAccountName(mClient));
		updateUnlocks();
	}

	/**
	 * Once GtiStoreManager reports the status, the listener refreshes the header and the rows, and
	 * then hides the loader shown in onConnected.
	 */
	private void updateUnlocks() {
		GtiStoreManager.updateStatus(new GtiStoreManager.OnPremiumStatusUpdatedListener() {
			@Override
			public void onUpdated() {
				updateUi();
				mUnlocksAdapter.notifyDataSetChanged();
				mLoaderView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onConnectionSuspended(int cause) {
		mClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// While the resolution activity is showing, failures are dropped; otherwise the failure is
		// stored and resolved right away only if the user pressed sign-in.
		if (!mIntentInProgress) {
			mConnectionResult = result;
			if (mSignInButtonClicked) resolveSignInError();
		}
	}

	@Override
	public void onClick(View v) {
		// Presses on sign-in are ignored while a connection attempt is still running, and sign-out
		// needs a connected client.
		if (v == mSignInButton && !mClient.isConnecting()) {
			mSignInButtonClicked = true;
			resolveSignInError();
		} else if (v == mSignOutButton && mClient.isConnected()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Sign out");
			builder.setMessage("Please note, you will be unable to use your unlocked features while signed out, or signed into a different Google account.");
			builder.setPositiveButton("Sign out", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					signOut();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	/**
	 * Clears the default account so that the reconnect that follows does not sign straight back
	 * into the same account. It then refreshes the header, which shows the signed-out state
	 * because the client is no longer connected, and tells GtiStoreManager to disconnect.
	 */
	private void signOut() {
		Plus.AccountApi.clearDefaultAccount(mClient);
		mClient.disconnect();
		mClient.connect();
		updateUi();
		GtiStoreManager.disconnect();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Sign-in resolution result. Any result other than OK clears the click flag, so the
		// failure reported by the reconnect does not reopen the resolution screen straight away. A
		// reconnect is started in both cases.
		if (requestCode == 1) {
			if (resultCode != RESULT_OK) {
				mSignInButtonClicked = false;
			}
			mIntentInProgress = false;
			if (!mClient.isConnecting()) {
				mClient.connect();
			}
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			final String data2 = data.getStringExtra("INAPP_PURCHASE_DATA");
			final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Log.d("StoreActivity", data2);
			String productId;
			String orderId;
			try {
				JSONObject details = new JSONObject(data2);
				productId = details.getString("productId");
				orderId = details.getString("orderId");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// Tracker hits are sent only when the SKU details contain the product. For example,
			// price_micros "2990000" gives 2.99. A transaction hit and then an item hit are sent,
			// both carrying the same orderId.
			Map<String,String> item = mSkuDetails.get(productId);
			if (item != null) {
				double price = Double.valueOf(item.get("price_micros")) / 1000000d;
				String currencyCode = item.get("currency_code");
				{
					Tracker tracker = App.singleton.tracker;
					tracker.send(new HitBuilders.TransactionBuilder()
							.setTransactionId(orderId)
							.setAffiliation("Android App Store")
							.setRevenue(price)
							.setTax(0)
							.setShipping(0)
							.setCurrencyCode(currencyCode)
							.build());
				}
				{
					Tracker tracker = App.singleton.tracker;
					tracker.send(new HitBuilders.ItemBuilder()
							.setTransactionId(orderId)
							.setName(item.get("title"))
							.setSku(productId)
							.setCategory("Feature Unlock")
							.setPrice(price)
							.setQuantity(1)
							.setCurrencyCode(currencyCode)
							.build());
				}
			}
			Toast.makeText(this, "Finalizing purchase...", Toast.LENGTH_SHORT).show();
			// validate
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					Map<String, String> args = GtiStoreManager.buildAuthArgs();
					if (args == null) return false;
					args.put("data", data2);
					args.put("signature", signature);
					try {
						JSONObject r = App.singleton.gtiApi.sendRequest("https://store-api.example/v6/store/purchase.php", args);
						return (r != null) && r.getBoolean("verified");
					} catch (JSONException e) {
						e.printStackTrace();
						return false;
					}
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						Toast.makeText(StoreActivity.this, "Purchase complete.", Toast.LENGTH_SHORT).show();
						updateUnlocks();
					} else {
						Toast.makeText(StoreActivity.this, "Something went wrong. Please use the Send feedback form and we'll fix it for you.", Toast.LENGTH_LONG).show();
					}
				}
			}.execute();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The header sits at list position 0, so row 1 maps to UNLOCK_IDS[0]. The header and
		// footer are non-selectable, so they never reach this handler.
		String sku = GtiStoreManager.UNLOCK_IDS[position - 1];
		// Rows already unlocked do nothing on tap.
		if (!GtiStoreManager.hasItemUnlocked(sku)) {
			if (!mClient.isConnected()) {
				Toast.makeText(this, "Please sign-in.", Toast.LENGTH_SHORT).show();
			} else {
				Bundle buyIntentBundle;
				try {
					// The developer payload "account=" plus the signed-in account name is attached
					// to the purchase.
					buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
							sku, "inapp", "account=" + Plus.AccountApi.getAccountName(mClient));
				} catch (RemoteException e) {
					e.printStackTrace();
					return;
				}
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// A missing BUY_INTENT is treated as the item being owned on another account.
				if (pendingIntent == null) {
					AlertDialog.Builder b = new AlertDialog.Builder(this);
					b.setTitle("GTI Store");
					b.setMessage("You already own this item on another account.");
					b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					b.show();
				} else {
					try {
						// Request code 2 routes the result to the purchase branch of
						// onActivityResult.
						startIntentSenderForResult(pendingIntent.getIntentSender(),
								2, new Intent(), 0, 0, 0);
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
