/*
 * Runs the navigation drawer: it inflates the layout and wires the list view's share, delete,
 * rename and select callbacks, the add button, an accounts popup and a store banner. It tracks at
 * most one list row whose slide menu is open, in mOpenMenuListId, and most dialog actions close
 * that menu once they finish. List changes follow one pattern: the list data held by UiAccount is
 * changed, UiAccount.poke() is called, and notifyUpdate() redraws the list view and the account
 * header. Switching to or adding an account starts MainActivity with extras and finishes the
 * current activity.
 */
package com.garvonor.tasks;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garvonor.tasks.backend.GtiSharedManager;
import com.garvonor.tasks.backend.GtiStoreManager;
import com.garvonor.tasks.prefs.Preferences;
import com.garvonor.tasks.ui.DrawerListItemRenderer;
import com.garvonor.tasks.ui.DrawerListRenderer;
import com.garvonor.tasks.ui.DrawerListView;
import com.garvonor.tasks.ui.FancyItemRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentDrawer extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, ScrimInsetsFrameLayout.OnInsetsCallback {
	private DrawerListView mListView;
	private ImageView mAccountPhotoView;
	private TextView mAccountNameView;
	private TextView mAccountEmailView;
	private View mAccountsButton;
	private ImageButton mAddButton;
	private View mStoreBannerView;
	private ImageButton mCloseStoreBannerButton;
	private ListPopupWindow mAccountsPopupWindow;
	/**
	 * Local id of the list whose slide menu is open, or null; onMenuOpened sets it, and
	 * onMenuClosed and closeMenu() clear it.
	 */
	private String mOpenMenuListId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_drawer, container, false);
		mListView = (DrawerListView)view.findViewById(R.id.drawer_lists);
		// The list view reports each row action by the list's local id, and the handlers below
		// look the list up again from that id.
		mListView.setSelectListener(new DrawerListView.DrawerListListener() {
			@Override
			public void onShare(String id) {
				showShare(id);
			}

			@Override
			public void onDelete(String id) {
				showDeleteConfirm(id);
			}

			@Override
			public void onRename(String id) {
				showRenamePopup(id);
			}
			@Override
			public void onItemClick(String id) {
				getTasksActivity().setListId(id);
				getTasksActivity().closeDrawer();
			}

			@Override
			public void lockDrawer() {
				getTasksActivity().lockDrawer();
			}

			@Override
			public void unlockDrawer() {
				getTasksActivity().unlockDrawer();
			}

			@Override
			public void onMenuOpened(String id) {
				// Closing the previously open menu before recording the new id keeps no more than
				// one row slid open at a time.
				closeMenu();
				mOpenMenuListId = id;
			}

			@Override
			public void onMenuClosed(String id) {
				mOpenMenuListId = null;
			}
		});
		
		mAddButton = (ImageButton)view.findViewById(R.id.drawer_add_button);
		mAddButton.setOnClickListener(this);
		
		mAccountsButton = view.findViewById(R.id.drawer_account_button);
		mAccountsButton.setOnClickListener(this);
		// The popup is anchored under the account button, and its width is 300 dp converted to
		// pixels by Utils.dp.
		mAccountsPopupWindow = new ListPopupWindow(getActivity());
		mAccountsPopupWindow.setAdapter(new DrawerAccountsAdapter(getActivity()));
		mAccountsPopupWindow.setAnchorView(mAccountsButton);
		mAccountsPopupWindow.setOnItemClickListener(this);
		mAccountsPopupWindow.setWidth(Utils.dp(300));

		mStoreBannerView = view.findViewById(R.id.store_banner_layout);
		mStoreBannerView.setOnClickListener(this);
		mCloseStoreBannerButton = (ImageButton)view.findViewById(R.id.store_banner_close_button);
		mCloseStoreBannerButton.setOnClickListener(this);

		// The flag is written by the banner's close button; its default of false keeps the banner
		// visible until then.
		if (new Preferences(getActivity()).getBoolean("store_banner_closed", false))
			mStoreBannerView.setVisibility(View.GONE);

		return view;
	}

	/**
	 * Returns early when the fragment has no view yet or no longer has one, and looks the header
	 * views up again on each call. A missing photo leaves its space reserved (INVISIBLE), while a
	 * missing or empty user name removes the name row (GONE).
	 */
	private void updateUi() {
		View view = getView();
		if (view == null) return;

		Account account = UiAccount.get();
		mAccountPhotoView = (ImageView)view.findViewById(R.id.drawer_account_photo);
		Bitmap photo = account.getPhoto();
		if (photo != null) {
			mAccountPhotoView.setImageBitmap(photo);
			mAccountPhotoView.setVisibility(View.VISIBLE);
		} else {
			mAccountPhotoView.setVisibility(View.INVISIBLE);
		}
		mAccountNameView = (TextView)view.findViewById(R.id.drawer_account_name);
		if (account.data != null && account.data.userName != null && !"".equals(account.data.userName)) {
			mAccountNameView.setText(account.data.userName);
			mAccountNameView.setVisibility(View.VISIBLE);
		} else
			mAccountNameView.setVisibility(View.GONE);

		mAccountEmailView = (TextView)view.findViewById(R.id.drawer_account_email);
		mAccountEmailView.setText(account.email);
	}

	public void notifyUpdate() {
		mListView.notifyListUpdate();
		updateUi();
	}
	
	public void setSelectedList(String listId) {
		mListView.setSelectedId(listId);
	}

	/**
	 * Walks every renderer in the list and unsticks the slide of each DrawerListItemRenderer whose
	 * id matches; other renderer types are skipped. id must not be null.
	 */
	private void closeMenu(String id) {
		for (int i=0,l=mListView.getRenderer().getRendererCount(); i<l; i++) {
			FancyItemRenderer r = mListView.getRenderer().getRenderer(i);
			if (r instanceof DrawerListItemRenderer) {
				if (id.equals(((DrawerListItemRenderer)r).id)) {
					r.unstickSlide();
				}
			}
		}
	}

	/**
	 * Does nothing when no menu is recorded as open, and it clears the record so a second call is
	 * a no-op.
	 */
	public void closeMenu() {
		if (mOpenMenuListId != null) {
			closeMenu(mOpenMenuListId);
			mOpenMenuListId = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mAccountsButton) {
			mAccountsPopupWindow.show();
		}
		else if (v == mAddButton) {
			// Without the "lists" item unlocked, only lists not flagged as deleting count toward
			// the limit. For example, six lists with one being deleted count as five, which
			// reaches the limit: a dialog offers the store and the method returns without creating
			// a list.
			if (!GtiStoreManager.hasItemUnlocked("lists")) {
				int count = 0;
				List<ListData> ll = UiAccount.data().lists;
				for (ListData ld : ll) {
					if (!ld.deleting) {
						count ++;
					}
				}

				if (count >= 5) {
					AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
					b.setTitle(R.string.list_limit_reached);
					b.setMessage(R.string.list_limit_reached_desc);
					b.setPositiveButton(R.string.unlock_unlimited_lists, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(getActivity(), StoreActivity.class);
							startActivity(i);
						}
					});
					b.setNegativeButton(R.string.cancel, null);
					b.show();
					return;
				}
			}

			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_new_list, null);
			final EditText newName = (EditText)layout.findViewById(R.id.new_list_name);
			ab.setView(layout);
			ab.setTitle(R.string.new_list);
			ab.setNegativeButton(R.string.new_list_cancel, null);
			ab.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The new list gets a generated id, the title exactly as typed (not trimmed,
					// and possibly empty), no tasks, the current date and the current account.
					// After it is appended, the drawer is refreshed and the user is offered
					// sharing by its local id.
					ListData list = new ListData();
					list.generateId();
					list.title = newName.getText().toString();
					list.tasks = new ArrayList<TaskData>();
					list.createdDate = new Date();
					list.account = UiAccount.get();
					// The append holds the account's dataSync monitor, so it is serialized with
					// any other code that synchronizes on the same object.
					synchronized (UiAccount.get().dataSync) {
						UiAccount.data().lists.add(list);
					}
					UiAccount.poke();
					notifyUpdate();
					showNewListShareDialog(list.localId);
				}
			});
			AlertDialog ad = ab.create();
			// Opens the dialog with the soft keyboard already showing for the name field.
			ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			ad.show();
		}
		else if (v == mStoreBannerView)
			startActivity(new Intent(getActivity(), StoreActivity.class));
		else if (v == mCloseStoreBannerButton) {
			mStoreBannerView.setVisibility(View.GONE);
			// commit() writes the flag at once, so onCreateView hides the banner on every later
			// creation.
			new Preferences(getActivity()).edit().putBoolean("store_banner_closed", true).commit();
		}
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DrawerAccountsAdapter a = (DrawerAccountsAdapter)parent.getAdapter();
		Activity act = getActivity();

		// The popup's last row is the add-account entry, and every earlier row is an Account.
		// Choosing an account restarts MainActivity with its email and a nested bundle asking for
		// the drawer to be open, then finishes this activity without a transition animation.
		if (position == a.getCount()-1) {
			mAccountsPopupWindow.dismiss();
			addNewAccount();
		}
		else {
			Account acc = (Account) a.getItem(position);

			Intent i = new Intent(act, MainActivity.class);
			Bundle b = new Bundle();
			b.putBoolean("drawer_open", true);
			i.putExtra("account_id", acc.email);
			i.putExtra("main_pick", true);
			i.putExtra("bundle", b);
			act.startActivity(i);
			act.finish();
			act.overridePendingTransition(0, 0);

			mAccountsPopupWindow.dismiss();
		}
	}

	/**
	 * Asks AccountManager to add a Google account with an OAuth2 scope string covering tasks,
	 * profile and email. Because the handler is null, the callback runs on the main thread.
	 */
	private void addNewAccount() {
		AccountManager am = (AccountManager)getActivity().getSystemService(Context.ACCOUNT_SERVICE);
		am.addAccount(
				"com.google",
				"oauth2:https://www.googleapis.com/auth/tasks https://www.googleapis.com/auth/plus.me email",
				null,
				null, getActivity(),
				new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				Bundle bundle;
				// Cancelling returns silently, and authenticator or I/O failures are logged. In
				// every failure case no account switch happens.
				try {
					bundle = future.getResult();
				} catch (OperationCanceledException e) {
					return;
				} catch (AuthenticatorException e) {
					e.printStackTrace();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				final String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
				// A drawer detached meanwhile has no screen left to switch.
				if (getActivity() == null) return;
				// The new account opens the same way as a switch from the popup, but without the
				// drawer-open bundle.
				Intent i = new Intent(getActivity(), MainActivity.class);
				i.putExtra("account_id", accountName);
				i.putExtra("main_pick", true);
				startActivity(i);
				getActivity().finish();
				getActivity().overridePendingTransition(0, 0);
			}
		}, null);
	}

	private void showRenamePopup(final String id) {
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final ListData list = UiAccount.data().getListByLocalLocked(id);
		// A list that no longer exists gets no dialog.
		if (list == null) return;
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		View layout = inflater.inflate(R.layout.dialog_rename, null);
		TextView textView = (TextView)layout.findViewById(R.id.rename_information);
		textView.setText(getString(R.string.rename_message, list.title));
		final EditText newName = (EditText)layout.findViewById(R.id.new_list_name);
		newName.setText(list.title);
		ab.setView(layout);
		ab.setTitle(R.string.rename_list);
		ab.setNegativeButton(R.string.rename_cancel, null);
		ab.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The list is looked up again because it may have been removed while the dialog
				// was open. The new title is trimmed, unlike at creation.
				ListData list = UiAccount.data().getListByLocalLocked(id);
				if (list == null) {
					closeMenu();
					return;
				}
				list.setTitleLocked(newName.getText().toString().trim());

				UiAccount.poke();

				notifyUpdate();
				getTasksActivity().updateData();
				closeMenu();
			}
		});
		ab.show();
	}

	private void showNewListShareDialog(final String id) {
		final ListData list = UiAccount.data().getListByLocalLocked(id);
		if (list == null) {
			closeMenu();
			return;
		}
		new AlertDialog.Builder(getActivity()).setTitle(R.string.share_with_others_question).setMessage(
				getString(R.string.share_with_others_q_message, list.title)).setPositiveButton(R.string.share_list, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showShare(id);
						closeMenu();
					}
				}).setNegativeButton(R.string.not_now, null).show();
	}
	

	private void showDeleteConfirm(final String id) {
		final ListData list = UiAccount.data().getListByLocalLocked(id);
		if (list == null) {
			closeMenu();
			return;
		}
		// The default list is refused before any confirmation is shown.
		if (list.isDefault) {
			new AlertDialog.Builder(getActivity()).setTitle(R.string.cant_delete_default).setMessage(R.string.cant_delete_default_desc).setPositiveButton(R.string.okay, null).show();
			return;
		}
		new AlertDialog.Builder(getActivity()).setTitle(R.string.confirm_delete).setMessage(getString(R.string.confirm_delete_message, list.title)).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A shared list must first be left on the server, and the local delete runs only
				// if that succeeds. An unshared list is marked for deletion at once.
				if (list.shared)
					deleteSharedList(id);
				else
					deleteList(id);

				closeMenu();
			}
		}).setNegativeButton(R.string.delete_cancel, null).show();
	}

	/**
	 * Shows a progress dialog while a background task authorizes the account and removes the
	 * current email as a participant of the list's sharingId. A null result means success and
	 * leads to deleteList; any other string, such as the authorization failure code, shows a
	 * toast. The email is read on the main thread before the task starts.
	 */
	private void deleteSharedList(final String id) {
		final ListData list = UiAccount.data().getListByLocalLocked(id);
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.leaving_please_wait));
		dialog.show();
		final String accountEmail = UiAccount.get().email;
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Account acc = UiAccount.get();
				if (!acc.authorize(App.singleton)) return "failed_account_authorization";
				return GtiSharedManager.removeParticipant(UiAccount.get().credential, list.sharingId, accountEmail);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// A detached drawer's dialog went with its screen.
				if (getActivity() != null)
					dialog.dismiss();
				if (result == null)
					deleteList(id);
				else
					Toast.makeText(App.singleton, App.singleton.getString(R.string.failed_delete_shared_list), Toast.LENGTH_SHORT).show();
			}
		};
		task.execute();
	}

	/**
	 * The list is flagged as deleting rather than removed. The flag keeps it out of the count used
	 * by the list limit in onClick.
	 */
	private void deleteList(final String id) {
		ListData list = UiAccount.data().getListByLocalLocked(id);
		if (list != null) {
			list.deleting = true;
			UiAccount.poke();
			App.singleton.playSound("sounds/trash.wav");
			notifyUpdate();
			// A drawer detached while leaving a shared list has no screen to refresh.
			if (getActivity() != null)
				getTasksActivity().updateData();
		}
	}

	/**
	 * A shared list opens its settings screen; any other list opens the share screen. Both receive
	 * the local id.
	 */
	private void showShare(String id) {
		Intent i;
		ListData list = UiAccount.data().getListByLocalLocked(id);
		if (list == null) return;
		if (list.shared) {
			i = new Intent(getActivity(), SharedListSettingsActivity.class);
			i.putExtra("list_id", list.localId);
		} else {
			i = new Intent(getActivity(), ShareListActivity.class);
			i.putExtra("list_id", list.localId);
		}
		startActivity(i);
		closeMenu();
	}
	
	private TasksActivity getTasksActivity() {
		// The hosting activity must be a TasksActivity, otherwise this cast throws.
		return (TasksActivity)getActivity();
	}

	public void showInvitation(int id) {
		DrawerListRenderer renderer = (DrawerListRenderer)mListView.getRenderer();
		renderer.showInvitation(id);
	}

	/**
	 * x is always 0. y is the list view's on-screen y, plus the render y of the renderer at
	 * getMyListsOffset, plus half its target row height. For example, 200 + 48 + 64/2 = 280.
	 */
	public Point getFirstListPoint() {
		DrawerListRenderer listRenderer = (DrawerListRenderer)mListView.getRenderer();
		FancyItemRenderer firstRenderer = listRenderer.getRenderer(listRenderer.getMyListsOffset());
		int x = 0;
		int y = Utils.getViewPosition(mListView).y + firstRenderer.getRenderY() + firstRenderer.getRowHeightTarget()/2;
		return new Point(x, y);
	}

	@Override
	public void onInsetsChanged(Rect rect) {
		View view = getView();
		if (view != null) {
			// The top inset becomes top padding so the drawer content starts below it; the other
			// sides stay at 0.
			view.setPadding(0, rect.top, 0, 0);
		}
	}
}
