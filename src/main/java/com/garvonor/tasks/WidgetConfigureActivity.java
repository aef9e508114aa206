/*
 * Configures one home-screen widget. The activity hosts a preference fragment whose settings are
 * stored in a SharedPreferences file named after the widget id. Each settings change is mirrored
 * into a live preview. The fragment then picks an account, authorizes or syncs it when no cached
 * data is available, and offers that account's task lists. The finish menu item stays disabled
 * until a list is selected. Finishing broadcasts an update to the widget provider and returns
 * RESULT_OK with the widget id, and every pause also broadcasts an update.
 */
package com.garvonor.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.garvonor.tasks.commands.CommandBase;
import com.garvonor.tasks.commands.CommandSync;
import com.garvonor.tasks.prefs.ThemesActivity;
import com.garvonor.tasks.themes.ThemeProvider;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;

import java.util.ArrayList;

public class WidgetConfigureActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		App.singleton.restoreTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.blank);

		// The fragment is added only on first creation, because after a configuration change the
		// FragmentManager restores the existing fragment and adding another would stack a second
		// copy.
		if (savedInstanceState == null) {
			PrefFragment frag = new PrefFragment();
			// The launcher's intent extras, including EXTRA_APPWIDGET_ID, become the fragment
			// arguments, which is the only way the fragment learns which widget it configures.
			frag.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction()
					.replace(R.id.container, frag).commit();
		}
	}

	public static class PrefFragment extends PreferenceFragment implements
			Preference.OnPreferenceClickListener {

		private ListPreference mLists;
		private ListPreference mAccounts;
		private ListPreference mFontSize;
		private ListPreference mSort;
		private Account mAccount;
		private Preference mTheme;
		private WidgetPreviewPreference mPreview;
		private ListPreference mTransparency;
		private CheckBoxPreference mInlineDeleteButton;
		private CheckBoxPreference mInlineCompleteButton;
		private CheckBoxPreference mHideCompleted;

		private MenuItem mFinish;

		/**
		 * This stays INVALID_APPWIDGET_ID (0) when no id arrives, so settings then go to the file
		 * "widget_0".
		 */
		private int mWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		private SharedPreferences mPrefs;

		/**
		 * SORT_NAMES and SORT_IDS are parallel arrays, so an index found in SORT_IDS labels the
		 * same index in SORT_NAMES, e.g. "name" is at 2 and shows "Name (A-Z)"; keep both arrays
		 * in the same order and length.
		 */
		private static final String[] SORT_NAMES = { "Use app sort",
				"User priority", "Name (A-Z)", "Due date" };
		private static final String[] SORT_IDS = { "app", "user_priority",
				"name", "due_date" };

		/**
		 * Kept apart from the menu item because setReady can run before onCreateOptionsMenu has
		 * created mFinish.
		 */
		private boolean mReady = false;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.prefs_widget);

			setHasOptionsMenu(true);

			Bundle extras = getArguments();
			if (extras != null) {
				mWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
			}

			// Each widget id gets its own preference file, e.g. widget 42 uses "widget_42". mPrefs
			// opens the same file directly to read the starting values and to store the theme,
			// which no preference persists by itself.
			PreferenceManager mgr = getPreferenceManager();
			mgr.setSharedPreferencesName("widget_" + mWidgetId);
			mgr.setSharedPreferencesMode(Context.MODE_PRIVATE);
			mPrefs = getActivity().getSharedPreferences(
					"widget_" + mWidgetId, Context.MODE_PRIVATE);

			mTheme = findPreference("widgetTheme");
			mLists = (ListPreference) findPreference("widgetList");
			mAccounts = (ListPreference) findPreference("widgetAccount");
			mFontSize = (ListPreference) findPreference("widgetFontSize");
			mSort = (ListPreference) findPreference("widgetSort");
			mPreview = (WidgetPreviewPreference) findPreference("preview");
			mTransparency = (ListPreference) findPreference("widgetTransparency");
			mInlineDeleteButton = (CheckBoxPreference) findPreference("widgetInlineDelete");
			mInlineCompleteButton = (CheckBoxPreference) findPreference("widgetInlineComplete");
			mHideCompleted = (CheckBoxPreference) findPreference("widgetHideCompleted");

			// These defaults apply while the widget's file has no value yet. The transparency and
			// font-size defaults are later looked up among their ListPreference entry values.
			String currentTheme = mPrefs.getString("widgetTheme", ThemeProvider.DEFAULT_THEME);
			String sort = mPrefs.getString("widgetSort", "app");
			boolean hideCompleted = mPrefs.getBoolean("widgetHideCompleted",
					false);
			// ListPreference persists strings, so numeric settings are stored as text and parsed
			// here. Writing them back with value + "" must reproduce the entry value, e.g. "0.2"
			// parses to 0.2f and prints as "0.2", and "-1" round-trips as "-1".
			float transparency = Float.valueOf(mPrefs.getString(
					"widgetTransparency", "0.2"));
			boolean inlineDeleteButton = mPrefs.getBoolean(
					"widgetInlineDelete", true);
			boolean inlineCompleteButton = mPrefs.getBoolean(
					"widgetInlineComplete", true);
			int fontSize = Integer.valueOf(mPrefs.getString("widgetFontSize",
					"-1"));

			mTheme.setSummary(ThemeProvider.getNameForTheme(currentTheme));
			mTheme.setOnPreferenceClickListener(this);

			mSort.setEntries(SORT_NAMES);
			mSort.setEntryValues(SORT_IDS);
			mSort.setValue(sort);
			mSort.setSummary(SORT_NAMES[Utils.findInArray(sort, SORT_IDS)]);
			mSort.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					mSort.setSummary(SORT_NAMES[Utils.findInArray(newValue,
							SORT_IDS)]);
					// Returning true lets the preference store the new value.
					return true;
				}
			});

			mHideCompleted.setChecked(hideCompleted);
			mHideCompleted
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							mPreview.setHideCompleted((Boolean) newValue);
							return true;
						}
					});

			mPreview.setTheme(currentTheme);
			mPreview.setFontSize(fontSize);
			mPreview.setTransparency(transparency);
			mPreview.setInlineDeleteButton(inlineDeleteButton);
			mPreview.setInlineCompleteButton(inlineCompleteButton);
			mPreview.setHideCompleted(hideCompleted);
			mTransparency.setValue(transparency + "");
			// ListPreference formats its summary with String.format, so a percent sign in a
			// transparency label has to be doubled before use as a summary.
			mTransparency.setSummary(escapeSummary((String) mTransparency
					.getEntries()[Utils.findInArray(mTransparency.getValue(),
					mTransparency.getEntryValues())]));
			mTransparency
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							String newString = (String) newValue;
							mTransparency.setSummary(escapeSummary((String) mTransparency
									.getEntries()[Utils.findInArray(newString,
									mTransparency.getEntryValues())]));
							mPreview.setTransparency(Float
									.valueOf((String) newValue));
							return true;
						}
					});

			mInlineDeleteButton.setChecked(inlineDeleteButton);
			mInlineDeleteButton
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							mPreview.setInlineDeleteButton((Boolean) newValue);
							return true;
						}
					});

			mInlineCompleteButton.setChecked(inlineCompleteButton);
			mInlineCompleteButton
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							mPreview.setInlineCompleteButton((Boolean) newValue);
							return true;
						}
					});

			mFontSize.setValue(fontSize + "");
			mFontSize.setSummary(mFontSize.getEntries()[Utils.findInArray(mFontSize.getValue(),
					mFontSize.getEntryValues())]);
			mFontSize.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					String newString = (String) newValue;
					mFontSize.setSummary(mFontSize.getEntries()[Utils.findInArray(newString,
							mFontSize.getEntryValues())]);
					mPreview.setFontSize(Integer.valueOf(newString));
					return true;
				}
			});

			// The list chooser stays disabled until an account has been processed; setupAccounts
			// and the account listener enable it.
			mLists.setEnabled(false);

			// mFinish is still null here, so this only records the state for onCreateOptionsMenu
			// to apply.
			setReady(false);

			// This may open authorization or sync progress dialogs before the lists can be shown.
			setupAccounts();
		}

		/**
		 * E.g. "20%" becomes "20%%", which String.format turns back into "20%".
		 */
		private String escapeSummary(String str) {
			return str.replace("%", "%%");
		}

		private void setReady(boolean ready) {
			mReady = ready;
			if (mFinish != null) {
				mFinish.setEnabled(mReady);
			}
		}

		/**
		 * The menu is built after onCreate, so the finish item takes whatever readiness was
		 * recorded by then.
		 */
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.widget_setup, menu);
			mFinish = menu.findItem(R.id.action_finish);
			mFinish.setEnabled(mReady);
			super.onCreateOptionsMenu(menu, inflater);
		}

		@Override
		public void onPause() {
			super.onPause();
			Intent intent = new Intent(getActivity(), WidgetProvider.class);
			intent.setAction(WidgetProvider.ACTION_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
			getActivity().sendBroadcast(intent);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() == R.id.action_finish) {
				finishWidgetSetup();
			}
			return super.onOptionsItemSelected(item);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (preference == mTheme) {
				String currentTheme = mPrefs.getString("widgetTheme", ThemeProvider.DEFAULT_THEME);
				Intent intent = new Intent(getActivity(), ThemesActivity.class);
				intent.putExtra(ThemesActivity.EXTRA_SELECTION_MODE, true);
				intent.putExtra(ThemesActivity.EXTRA_CURRENT_THEME, currentTheme);
				startActivityForResult(intent, 1);
			}
			return false;
		}

		/**
		 * A cancelled or non-OK result leaves the stored theme unchanged. An OK result is written
		 * to the widget's file and pushed into the summary and the preview.
		 */
		public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			super.onActivityResult(requestCode, resultCode, intent);
			switch (requestCode) {
				case 1: {
					if (resultCode == Activity.RESULT_OK) {
						String theme = intent.getStringExtra(ThemesActivity.EXTRA_CURRENT_THEME);
						mPrefs.edit().putString("widgetTheme", theme).commit();
						mTheme.setSummary(ThemeProvider.getNameForTheme(theme));
						mPreview.setTheme(theme);
					}
					break;
				}
			}
		}

		/**
		 * The app widget host keeps a newly placed widget only if the configuration activity
		 * returns RESULT_OK with the widget id; the broadcast draws it with the chosen settings.
		 */
		private void finishWidgetSetup() {
			Intent intent;
			intent = new Intent(getActivity(), WidgetProvider.class);
			intent.setAction(WidgetProvider.ACTION_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
			getActivity().sendBroadcast(intent);
			Intent resultValue = new Intent();
			resultValue.addCategory(Intent.CATEGORY_HOME);
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
			getActivity().setResult(Activity.RESULT_OK, resultValue);
			getActivity().finish();
		}

		/**
		 * Device Google accounts are offered as both entries and values. With no saved account,
		 * the first device account is chosen, e.g. [a, b] gives a. With no accounts at all, the
		 * summary is cleared and the list chooser stays disabled.
		 */
		private void setupAccounts() {
			String currentAccount = mPrefs.getString("widgetAccount", null);
			final ArrayList<String> names = new ArrayList<String>();

			GoogleAccountManager gam = new GoogleAccountManager(getActivity());
			for (android.accounts.Account account : gam.getAccounts()) {
				names.add(account.name);
			}

			if (currentAccount == null && !names.isEmpty())
				currentAccount = names.get(0);

			mAccounts.setEntries(names.toArray(new String[0]));
			mAccounts.setEntryValues(names.toArray(new String[0]));
			mAccounts.setValue(currentAccount);
			if (currentAccount != null) {
				mAccounts.setSummary(currentAccount);
				processAccount(currentAccount);
				mLists.setEnabled(true);
			} else {
				mAccounts.setSummary("");
			}

			mAccounts
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							mAccounts.setSummary((String) newValue);
							processAccount((String) newValue);
							mLists.setEnabled(true);
							return true;
						}
					});
		}

		/**
		 * loadCached is tried first. Authorization runs only when nothing is cached and the device
		 * is online. Otherwise control goes straight to finishAuth, which also handles the offline
		 * case with no data.
		 */
		private void processAccount(String account) {
			mAccount = new Account(account);

			if (!mAccount.loadCached() && App.singleton.testConnectivity()) {
				final ProgressDialog dialog = ProgressDialog.show(getActivity(), "Please wait...",
						"Authorizing...");
				mAccount.authorizeFirst(getActivity(), new Account.OnAuthorizeResult() {
					@Override
					public void onResult(boolean success, String reason) {
						// The dialog is dismissed before the detach check, so it never outlives
						// the callback.
						dialog.cancel();
						// A fragment detached meanwhile (the screen was rotated or closed) has
						// nothing left to show.
						if (getActivity() == null) return;
						if (success) {
							finishAuth();
						} else {
							Toast.makeText(getActivity(), "Authentication failed.",
									Toast.LENGTH_SHORT).show();
							getActivity().finish();
						}
					}
				});
			} else {
				finishAuth();
			}
		}

		/**
		 * Missing account data means a sync is needed. Offline, a dialog explains the failure and
		 * its button closes the activity. Online, an asynchronous sync reloads the cache and then
		 * builds the lists. Data that is already present goes straight to setupLists.
		 */
		private void finishAuth() {
			if (mAccount.data == null) {
				if (!App.singleton.testConnectivity()) {
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.dialog_failsync_title)
							.setMessage(R.string.dialog_failsync_message)
							.setPositiveButton(R.string.dialog_failsync_close,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											getActivity().finish();
										}
									}).setCancelable(true).create().show();
				} else {
					final ProgressDialog dialog = ProgressDialog.show(getActivity(),
							"Please wait...", "Syncing...");
					CommandSync sync = new CommandSync(new CommandBase.ReturnCallback() {
						@Override
						public void onFinish(CommandBase.ReturnData ret) {
							dialog.cancel();
							if (getActivity() == null) return;
							if (ret.success) {
								mAccount.loadCached();
								setupLists();
							} else {
								Toast.makeText(getActivity(), "Failed to sync.",
										Toast.LENGTH_SHORT).show();
								getActivity().finish();
							}
						}
					});
					// new Handler() binds to the looper of the current thread, here the main
					// thread running onCreate or a callback.
					sync.setHandler(new Handler());
					sync.account = mAccount;
					sync.execAsync();
				}
			} else {
				setupLists();
			}
		}

		/**
		 * listIds and listNames are built in parallel from the account's lists, skipping those
		 * marked deleting, and then the ":all" pseudo-list is added. A saved list is restored only
		 * if it belongs to this account and still exists; otherwise the first entry is
		 * preselected.
		 */
		private void setupLists() {
			String currentAccount = mPrefs.getString("widgetAccount", null);

			if (currentAccount == null) {
				Toast.makeText(getActivity(), "Whoops! An internal error occurred.",
						Toast.LENGTH_SHORT).show();
				getActivity().finish();
			} else {
				int currentListPos = -1;
				String list = mPrefs.getString("widgetList", null);

				// A saved list only applies to the account it was chosen for
				if (!currentAccount.equals(mAccount.email))
					list = null;

				final ArrayList<String> listIds = new ArrayList<String>();
				final ArrayList<String> listNames = new ArrayList<String>();

				for (ListData item : mAccount.data.lists) {
					if (!item.deleting) {
						listIds.add(item.id);
						listNames.add(item.title);
					}
				}

				// ":all" is appended last, e.g. lists A and B with B deleting give ids [A, :all].
				listIds.add(":all");
				listNames.add("All Tasks");

				if (listNames.size() == 0) {
					Toast.makeText(getActivity(),
							"No lists. This shouldn't have happened, please enter the app and sync this account."
									+ listNames.size(), Toast.LENGTH_SHORT).show();
					mLists.setEnabled(false);
				} else {
					if (list != null) {
						currentListPos = Utils.findInArray(list,
								listIds.toArray(new String[0]));
					}

					// E.g. a saved list id that no longer exists makes findInArray return -1, so
					// the selection falls back to index 0.
					if (list == null || currentListPos == -1) {
						currentListPos = 0;
					}

					mLists.setEntries(listNames.toArray(new String[0]));
					mLists.setEntryValues(listIds.toArray(new String[0]));

					if (currentListPos != -1) {
						mLists.setSummary(listNames.get(currentListPos));
						// setValueIndex stores the preselected id, so a list counts as chosen and
						// finishing is allowed.
						mLists.setValueIndex(currentListPos);
						setReady(true);
					} else {
						mLists.setSummary("");
					}

					mLists.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							ListPreference list = (ListPreference) preference;
							mLists.setSummary(listNames.get(Utils.findInArray(newValue,
									listIds.toArray(new String[0]))));
							// The change listener runs before the new value is stored, so
							// getValue() still returns the previous selection here.
							if (list.getValue() == null)
								setReady(true);
							return true;
						}
					});
				}
			}
		}

	}
}
