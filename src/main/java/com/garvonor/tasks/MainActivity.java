/*
 * Routes each launch of the app to the right screen for one Google account. onCreate first turns a
 * shared-text or Gmail auto-send intent, or the launcher's "action", "bundle" and "main_pick"
 * extras, into mAction and mBundle. It then picks the account from the "account_id" extra or the
 * saved "account.name" preference, and sends the user to the tutorial or the account list when
 * neither gives a usable account. With cached data loaded the app opens at once while
 * authorization runs alongside; without it, authorization and a full sync must both succeed before
 * continueToApp starts the task screens and finishes this activity.
 */
package com.garvonor.tasks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.garvonor.tasks.commands.CommandBase;
import com.garvonor.tasks.commands.CommandSync;
import com.garvonor.tasks.prefs.Preferences;
import com.garvonor.tasks.tutorial.TutorialActivity;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends BaseActivity {
	/**
	 * Static, so it is shared by every instance and reassigned on each onCreate; continueToApp
	 * relies on it being set there first.
	 */
	private static Preferences mPrefs;
	
	private String mAction;
	private Bundle mBundle;
	/**
	 * When true, continueToApp stores this account as the default "account.name" for later
	 * launches.
	 */
	private boolean mMainPick;
	private Account mAccount;
	/**
	 * Made visible only when authorization has to run without cached data to show.
	 */
	private View mContactingGoogleIndicator;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        mPrefs = new Preferences(this);
        mContactingGoogleIndicator = findViewById(R.id.contacting_google);
        
        Intent intent = getIntent();
        
        // Shared text (or a Gmail auto-send) is turned into a new task
        if (Intent.ACTION_SEND.equals(intent.getAction()) || "com.google.android.gm.action.AUTO_SEND".equals(intent.getAction())) {
        	String title = intent.getStringExtra(Intent.EXTRA_TEXT);
        	
        	Bundle bundle = new Bundle();
        	bundle.putString("task_action", "new_task");
        	bundle.putString("task_title", title);
        	
        	// finish_after is true only for the Gmail auto-send action and false for an ordinary
        	// share.
        	boolean finishAfter = "com.google.android.gm.action.AUTO_SEND".equals(intent.getAction());
        	bundle.putBoolean("finish_after", finishAfter);
        	
        	mBundle = bundle;
        }
        else {
        	// Extras may be null on a plain launcher start, which leaves mAction and mBundle null
        	// and mMainPick false, so continueToApp takes its default branch.
        	Bundle bundle = getIntent().getExtras();
	
	        if (bundle != null) {
	        	mAction = bundle.getString("action");
	        	mBundle = bundle.getBundle("bundle");
	        	
	        	mMainPick = bundle.getBoolean("main_pick", false);
	        }
        }
        
        // Widgets are refreshed on every launch, before any of the early exits below.
        sendBroadcast(new Intent(this, WidgetProvider.class).setAction(WidgetProvider.ACTION_UPDATE_ALL));
        
        // Read before it is overwritten, so the very first launch still sees true here; the flag
        // is cleared before any of the early returns.
        boolean firstOpen = mPrefs.getBoolean("firstOpen", true);
        
        Preferences.Editor e = mPrefs.edit();
        e.putBoolean("firstOpen", false);
        e.commit();
        
        // An explicit account_id extra takes priority over the saved default and is not checked
        // against the device's accounts.
        String accountName = getIntent().getStringExtra("account_id");
        
        if (accountName == null) {
        	accountName = mPrefs.getString("account.name", null);
        	
        	if (accountName == null) {
        		// The tutorial opens only when this is the first open counted by App and the
        		// firstOpen flag was still set; any other case without a saved account goes to the
        		// account picker.
        		if (App.singleton.openCount == 1 && firstOpen) {
        			// First open
        			startActivity(new Intent(this, TutorialActivity.class));
        		} else {
        			startActivity(new Intent(this, AccountsActivity.class));
        		}
        		finish();
        		return;
        	} else {
        		GoogleAccountManager gam = new GoogleAccountManager(this);
        		
        		// The saved name may refer to an account that is no longer on the device, in which
        		// case the user is sent back to the picker.
        		if (gam.getAccountByName(accountName) == null) {
        			Toast.makeText(this, "No such account as '" + accountName + "'", Toast.LENGTH_SHORT).show();
        			startActivity(new Intent(this, AccountsActivity.class));
        			finish();
        			
        			return;
        		}
        	}
        }
        
        mAccount = new Account(accountName);
        
        // Receiver compares incoming sync broadcasts against UiAccount.get(), so the account is
        // registered before any sync can start.
        UiAccount.setAccount(mAccount);
        
        boolean loadedCached = mAccount.loadCached();
        boolean hasConnectivity = App.singleton.testConnectivity();
        
        // Four cases: online with cache authorizes and opens now; online without cache authorizes,
        // syncs, then opens; offline with cache opens; offline without cache shows a dialog that
        // leads to the account list.
        if (hasConnectivity) {
        	// required is the inverse of loadedCached, so it is true only when nothing cached can
        	// be shown.
        	startAuthentication(!loadedCached);
        	if (loadedCached)
        		continueToApp();
        } else {
        	if (loadedCached) {
        		continueToApp();
        	} else {
        		AlertDialog.Builder b = new AlertDialog.Builder(this);
        		b.setTitle(R.string.no_cache_and_no_connectivity_title);
        		b.setMessage(R.string.no_cache_and_no_connectivity_message);
        		b.setPositiveButton(R.string.no_cache_and_no_connectivity_positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(MainActivity.this, AccountsActivity.class));
						finish();
					}
				});
        		b.show();
        	}
        }
    }
    
    /**
     * required both shows the indicator and decides whether onAuthorizationComplete acts on the
     * result at all.
     */
    private void startAuthentication(final boolean required) {
    	if (required) {
    		mContactingGoogleIndicator.setVisibility(View.VISIBLE);
    	}
    	
    	mAccount.authorizeFirst(this, new Account.OnAuthorizeResult() {
			@Override
			public void onResult(boolean ok, String message) {
				onAuthorizationComplete(ok, message, required);
			}
    	});
    }
    
    /**
     * When required is false the result is ignored, because the app has already continued with
     * cached data. When true, a successful authorization starts a full sync and the app opens only
     * once that sync succeeds; a failure at either step sends the user to the account list.
     */
    private void onAuthorizationComplete(boolean ok, String message, boolean required) {
    	if (required) {
	    	if (ok) {
	        	CommandSync sync = new CommandSync(new CommandBase.ReturnCallback() {
					@Override
					public void onFinish(CommandBase.ReturnData status) {
						if (status.success) {
							continueToApp();
						} else {
							AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
				    		b.setTitle(R.string.disconnected_failed_sync_title);
				    		b.setMessage(R.string.disconnected_failed_sync_message);
				    		b.setPositiveButton(R.string.disconnected_failed_sync_positive, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(MainActivity.this, AccountsActivity.class));
									finish();
								}
							});
				    		b.show();
						}
					}
	        	});
	        	// The handler and account must both be set before execAsync starts the sync.
	        	sync.setHandler(new Handler());
	        	sync.account = mAccount;
	        	sync.execAsync();
			} else {
	        	Toast.makeText(this, "Authorization failed and there is no cached data available.", Toast.LENGTH_SHORT).show();
	        	startActivity(new Intent(this, AccountsActivity.class));
	        	finish();
			}
    	}
    }
    
    /**
     * Shared endpoint of every successful path; it needs mAccount set and, in the default branch,
     * cached list data loaded.
     */
    private void continueToApp() {
    	if (mMainPick) {
			Preferences.Editor editor = mPrefs.edit();
			editor.putString("account.name", mAccount.email);
			editor.commit();
		}
    	
    	// The flag is written as soon as the background request is started, not when it completes,
    	// so the request is sent only once per set of preferences.
    	if (!mPrefs.getBoolean("registered_email_423", false)) {
    		Log.d("MainActivity", "Sending registration...");
    		new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... arg0) {
					// The email is URI-encoded so characters such as @ or + keep their meaning
					// inside the query string.
					App.singleton.sendRequestQuick("https://registration.example/register.php?type=android&email=" + Uri.encode(mAccount.email) + "&flavor=" + "NA");
					return null;
				}    		
    		}.execute();
    		
    		Preferences.Editor e = mPrefs.edit();
    		e.putBoolean("registered_email_423", true);
    		e.commit();
    	}

    	// The "tasks" and "edit" actions pass mBundle on unchanged as the target activity's
    	// extras.
    	if ("tasks".equals(mAction)) {
    		Intent i = new Intent(this, TasksActivity.class);
    		i.putExtras(mBundle);
    		startActivity(i);
    		finish();
        } else if ("edit".equals(mAction)) {
        	Intent i = new Intent(this, TaskEditActivity.class);
    		i.putExtras(mBundle);
    		startActivity(i);
    		finish();
        } else {
			// The last viewed list is stored per account under its short name, with a separate
			// flag saying whether the id is a local one.
			String listId = mPrefs.getString("lists.current." + mAccount.getNameShort(), null);
			boolean listIdLocal = mPrefs.getBoolean("lists.current.isLocal." + mAccount.getNameShort(), false);
			
			// With no saved list, the first list of the cached data is used, as a server id; this
			// assumes the account has at least one list.
			if (listId == null) {
				listId = mAccount.data.lists.get(0).id;
				listIdLocal = false;
			}
			
			Intent i = new Intent(MainActivity.this, TasksActivity.class);
			
			if (listIdLocal) {
				i.putExtra("list_local_id", listId);
			} else {
				i.putExtra("list_id", listId);
			}
			
			// mBundle can carry a pending action such as new_task from a share, so TasksActivity
			// receives both the list and that action.
			if (mBundle != null) {
				i.putExtras(mBundle);
			}
			
			startActivity(i);
			finish();
        }
    }
}
