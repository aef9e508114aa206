/*
 * Builds the navigation drawer's rows as one flat list of mixed objects and serves it to a
 * RendererListManager through the DataSource callbacks. The rows are the Agenda and All Tasks
 * entries, an optional invitations section, the user's lists, and an app section of shortcut
 * actions. notifyListUpdate rebuilds mItems from the shared account data under its lock, then
 * calls delta, which matches, creates or updates renderers by index through doesItemMatchRenderer,
 * instantiateRenderer and updateRenderer. Dragging a user list reorders both its renderer and the
 * account's list order, then rebuilds and pokes the account. Invitations are answered through
 * dialogs whose server call runs on a background task, and the drawer refreshes on success.
 */
package com.garvonor.tasks.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.garvonor.tasks.Account;
import com.garvonor.tasks.App;
import com.garvonor.tasks.IguanaData;
import com.garvonor.tasks.ListData;
import com.garvonor.tasks.R;
import com.garvonor.tasks.SharedListInvite;
import com.garvonor.tasks.StoreActivity;
import com.garvonor.tasks.TaskData;
import com.garvonor.tasks.UiAccount;
import com.garvonor.tasks.backend.GtiSharedManager;
import com.garvonor.tasks.prefs.HelpPreferenceFragment;
import com.garvonor.tasks.prefs.PreferencesActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the drawer's renderer and the data source for its own RendererListManager, so
 * mItems is the single index space both roles share.
 */
public class DrawerListRenderer extends FancyListRenderer implements RendererListManager.DataSource {
    /**
     * Holds ListData, SharedListInvite, Header and Shortcut objects in display order; each
     * DataSource method dispatches on instanceof against these four types.
     */
    private List<Object> mItems = new ArrayList<>();
    private Header mInvitationsHeader;
    private Header mUserListsHeader;
    private Header mSystemHeader;
    /**
     * Built over the inherited mRenderers and this object as data source; its delta call
     * reconciles mRenderers with mItems.
     */
    private RendererListManager mRlm;

    /**
     * Pseudo-lists whose localIds start with ":"; that prefix blocks dragging, long-press and
     * sliding for them and selects the special counts in updateRenderer.
     */
    private ListData mAgendaItem;
    private ListData mAllTasksItem;

    private Shortcut mStoreShortcut;
    private Shortcut mSettingsShortcut;
    private Shortcut mFeedbackShortcut;
    private Shortcut mHelpShortcut;

    // Index in mItems where the user's own lists begin
    private int mMyListsOffset;

    public DrawerListRenderer(FancyListSurface listSurface) {
        super(listSurface);

        mRlm = new RendererListManager(mRenderers, this);

        mInvitationsHeader = new Header();
        mInvitationsHeader.id = "invitations";
        mInvitationsHeader.title = "Invitations";

        mUserListsHeader = new Header();
        mUserListsHeader.id = "my_lists";
        mUserListsHeader.title = "My Lists";

        mSystemHeader = new Header();
        mSystemHeader.id = "app";
        mSystemHeader.title = "GTI";

        // One TypedValue is reused for every icon, so each resourceId is read right after its own
        // resolveAttribute call, before the next call overwrites it.
        Resources.Theme theme = getListView().getContext().getTheme();
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.tasksShopIcon, value, true);
        mStoreShortcut = new Shortcut("Upgrades", value.resourceId, new Runnable() {
            @Override
            public void run() {
                getListView().getContext().startActivity(new Intent(mListSurface.getContext(), StoreActivity.class));
            }
        });

        theme.resolveAttribute(R.attr.tasksSettingsIcon, value, true);
        mSettingsShortcut = new Shortcut("Settings", value.resourceId, new Runnable() {
            @Override
            public void run() {
                getListView().getContext().startActivity(new Intent(mListSurface.getContext(), PreferencesActivity.class));
            }
        });

        theme.resolveAttribute(R.attr.tasksFeedbackIcon, value, true);
        mFeedbackShortcut = new Shortcut("Send feedback", value.resourceId, new Runnable() {
            @Override
            public void run() {
                App.singleton.openFeedbackDialog(getListView().getContext());
            }
        });

        // Built once; EXTRA_SHOW_FRAGMENT makes the preferences screen open directly on the help
        // fragment.
        final Intent helpIntent = new Intent(mListSurface.getContext(), PreferencesActivity.class);
        helpIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, HelpPreferenceFragment.class.getName());
        theme.resolveAttribute(R.attr.tasksHelpIcon, value, true);
        mHelpShortcut = new Shortcut("Help", value.resourceId, new Runnable() {
            @Override
            public void run() {
                getListView().getContext().startActivity(helpIntent);
            }
        });

        mAgendaItem = new ListData();
        mAgendaItem.localId = ":agenda";
        mAgendaItem.title = "Agenda";

        mAllTasksItem = new ListData();
        mAllTasksItem.localId = ":all";
        mAllTasksItem.title = "All Tasks (combined)";
    }

    @Override
    protected boolean onMoveItem(FancyItemRenderer item, int to) {
        if (item instanceof DrawerListItemRenderer) {
            DrawerListItemRenderer lr = (DrawerListItemRenderer) item;
            if (lr.id.startsWith(":"))
                return false;
        } else
            return false;

        // The target index is an index into mItems, so it must fall in [mMyListsOffset,
        // mMyListsOffset + lists.size()). For example, with no invitations the offset is 3
        // (Agenda, All Tasks, My Lists header), so with 4 lists only 3 to 6 are accepted.
        if (to < mMyListsOffset || to - mMyListsOffset >= UiAccount.data().lists.size())
            return false;

        synchronized (UiAccount.dataSync()) {
            DrawerListItemRenderer r = (DrawerListItemRenderer) item;
            ListData list = r.getListLocked();
            r.move(to);

            IguanaData data = UiAccount.data();
            // The position within the lists section is converted to an index in data.lists, and
            // the list is removed and reinserted there, all under the data lock so a concurrent
            // reader sees either the old or the new order.
            int index = data.getIndexFromVisualLocked(to - mMyListsOffset);
            data.lists.remove(list);
            data.lists.add(index, list);
        }
        // Rebuilds mItems in the new order once the lock is released, then pokes the account about
        // the change.
        notifyListUpdate();
        UiAccount.get().poke();
        return true;
    }

    @Override
    public void notifyListUpdate() {
        super.notifyListUpdate();

        mItems.clear();

        mItems.add(mAgendaItem);
        mItems.add(mAllTasksItem);

        List<SharedListInvite> invites;
        synchronized(UiAccount.dataSync()) {
            invites = UiAccount.data().sharedListInvites;
            // A null or empty invite list adds nothing, so the invitations header never appears
            // without entries beneath it.
            if (invites != null && invites.size() > 0) {
                mItems.add(mInvitationsHeader);
                mItems.addAll(invites);
            }
        }

        mItems.add(mUserListsHeader);
        // Recorded after the My Lists header and before the lists themselves. With two invites it
        // is 6: two fixed rows, a header, two invites and a header.
        mMyListsOffset = mItems.size();

        List<ListData> lists;
        synchronized(UiAccount.dataSync()) {
            lists = UiAccount.data().lists;
            mItems.addAll(lists);
        }

        mItems.add(mSystemHeader);
        mItems.add(mStoreShortcut);
        mItems.add(mSettingsShortcut);
        mItems.add(mHelpShortcut);
        mItems.add(mFeedbackShortcut);

        // Runs only after mItems is fully rebuilt, so the manager compares against the complete
        // new sequence.
        mRlm.delta();
    }

    /**
     * Valid only as of the last notifyListUpdate; the lists section starts at this index in
     * mItems.
     */
    public int getMyListsOffset() {
        return mMyListsOffset;
    }

    @Override
    protected void onDragBegin(FancyItemRenderer item) {
        ((DrawerListView)getListView()).lockDrawer();
    }

    @Override
    protected void onDragEnd(FancyItemRenderer item) {
        ((DrawerListView)getListView()).unlockDrawer();
    }

    /**
     * Looks up the invite by id to show its sender and list title, and offers Join, Reject or
     * Later. Later has no listener, so it only dismisses the dialog.
     */
    public void showInvitation(final int id) {
        IguanaData data = UiAccount.data();
        final SharedListInvite invite = data.getInvite(id);

        Context context = getListView().getContext();

        new AlertDialog.Builder(context)
            .setTitle(R.string.dialog_shared_list_invitation_title)
            .setMessage(context.getString(R.string.dialog_shared_list_invitation_message_format, invite.senderName, invite.listTitle))
            .setPositiveButton(R.string.dialog_shared_list_invitation_join, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    acceptInvitation(id);
                }
            })
            .setNegativeButton(R.string.dialog_shared_list_invitation_reject, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rejectInvitation(id);
                }
            })
            .setNeutralButton(R.string.dialog_shared_list_invitation_later, null)
            .show();
    }

    /**
     * Shows a non-cancelable progress dialog while the background task authorizes the account and
     * accepts the invite. A null result means success; any non-null string, including the local
     * "failed_account_authorization", is reported as failure.
     */
    public void acceptInvitation(final int id) {
        final Context context = getListView().getContext();

        final ProgressDialog dialog = new ProgressDialog(getListView().getContext());
        dialog.setTitle(R.string.dialog_shared_list_accept_progress_title);
        dialog.setMessage(context.getString(R.string.dialog_shared_list_accept_progress_message));
        dialog.setCancelable(false);

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Account account = UiAccount.get();
                if (!account.authorize(context))
                    return "failed_account_authorization";

                return GtiSharedManager.acceptListInvite(account.credential, id);
            }

            @Override
            protected void onPostExecute(String resultId) {
                super.onPostExecute(resultId);

                dialog.dismiss();

                if (resultId == null) {
                    Toast.makeText(context, "Accepted. Syncing list...", Toast.LENGTH_SHORT).show();

                    // On success the invite is removed locally and the drawer rebuilt, so the
                    // invite row disappears, before a sync is started.
                    UiAccount.data().removeInvite(id);
                    notifyListUpdate();

                    Log.e("", "Sync started from accepting invite.");
                    UiAccount.sync();
                } else {
                    Toast.makeText(context, "Failed to accept invite. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The dialog is shown before the task starts, so it is already visible when onPostExecute,
        // which runs on the UI thread, dismisses it.
        dialog.show();
        task.execute();
    }

    /**
     * Works like acceptInvitation with the reject call, but starts no sync on success.
     */
    public void rejectInvitation(final int id) {
        final Context context = getListView().getContext();

        final ProgressDialog dialog = new ProgressDialog(getListView().getContext());
        dialog.setTitle(R.string.dialog_shared_list_reject_progress_title);
        dialog.setMessage(context.getString(R.string.dialog_shared_list_reject_progress_message));
        dialog.setCancelable(false);

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Account account = UiAccount.get();
                if (!account.authorize(context))
                    return "failed_account_authorization";

                return GtiSharedManager.rejectListInvite(account.credential, id);
            }

            @Override
            protected void onPostExecute(String resultId) {
                super.onPostExecute(resultId);

                dialog.dismiss();

                if (resultId == null) {
                    Toast.makeText(context, "Rejected.", Toast.LENGTH_SHORT).show();
                    UiAccount.data().removeInvite(id);
                    notifyListUpdate();
                } else {
                    Toast.makeText(context, "Failed to reject invite. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        };

        dialog.show();
        task.execute();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean isItemVisible(int index) {
        Object item = mItems.get(index);

        if (item instanceof ListData) {
            ListData list = (ListData) item;
            if (list.deleting)
                return false;
        }

        return true;
    }

    @Override
    public boolean doesItemMatchRenderer(int index, FancyItemRenderer target) {
        Object item = mItems.get(index);

        if (item instanceof ListData && target instanceof DrawerListItemRenderer) {
            ListData list = (ListData) item;
            DrawerListItemRenderer lr = (DrawerListItemRenderer) target;

            return list.localId.equals(lr.id);
        } else if (item instanceof Shortcut && target instanceof DrawerListShortcutRenderer) {
            Shortcut shortcut = (Shortcut) item;
            DrawerListShortcutRenderer sr = (DrawerListShortcutRenderer) target;

            return shortcut.title.equals(sr.title);
        } else if (item instanceof Header && target instanceof DrawerListHeaderRenderer) {
            Header header = (Header) item;
            DrawerListHeaderRenderer hr = (DrawerListHeaderRenderer) target;

            return header.id.equals(hr.id);
        } else if (item instanceof SharedListInvite && target instanceof DrawerListInviteRenderer) {
            SharedListInvite invite = (SharedListInvite) item;
            DrawerListInviteRenderer ir = (DrawerListInviteRenderer) target;

            return invite.id == ir.id;
        }

        return false;
    }

    @Override
    public FancyItemRenderer instantiateRenderer(int index) {
        Object item = mItems.get(index);

        if (item instanceof ListData) {
            final ListData list = (ListData) item;
            return new DrawerListItemRenderer(mListSurface, this) {

                @Override
                protected boolean canDrag() {
                    return !list.localId.startsWith(":");
                }

                @Override
                public boolean canLongPress() {
                    return !list.localId.startsWith(":");
                }

                @Override
                protected int getSlideFlags() {
                    return list.localId.startsWith(":") ? 0 : super.getSlideFlags();
                }
            };
        } else if (item instanceof Shortcut) {
            return new DrawerListShortcutRenderer(mListSurface, this);
        } else if (item instanceof Header) {
            return new DrawerListHeaderRenderer(mListSurface, this);
        } else if (item instanceof SharedListInvite) {
            return new DrawerListInviteRenderer(mListSurface, this);
        }

        return null;
    }

    @Override
    public void updateRenderer(int index, FancyItemRenderer target) {
        Object item = mItems.get(index);

        if (item instanceof ListData) {
            ListData list = (ListData) item;
            DrawerListItemRenderer lr = (DrawerListItemRenderer) target;

            lr.id = list.localId;
            lr.title = list.title;
            lr.shared = list.shared;

            // All Tasks shows the sum of every list's visibleSize. The counts are read under the
            // data lock, as a sync may be changing the lists.
            synchronized(UiAccount.dataSync()) {
                if (":all".equals(list.localId)) {
                    int count = 0;
                    for (ListData l : UiAccount.get().data.lists)
                        count += l.visibleSize();

                    lr.count = count;
                } else if (":agenda".equals(list.localId)) {
                    int count = 0;
                    for (ListData l : UiAccount.get().data.lists) {
                        for (TaskData t : l.tasks) {
                            if (!t.isValid() || t.completed || t.dueDate == null)
                                continue;

                            count++;
                        }
                    }

                    lr.count = count;
                } else {
                    lr.count = list.visibleSize();
                }
            }
        } else if (item instanceof Shortcut) {
            Shortcut shortcut = (Shortcut) item;
            DrawerListShortcutRenderer sr = (DrawerListShortcutRenderer) target;

            sr.title = shortcut.title;
            sr.iconId = shortcut.iconId;
            sr.runnable = shortcut.runnable;
        } else if (item instanceof Header) {
            Header header = (Header) item;
            DrawerListHeaderRenderer hr = (DrawerListHeaderRenderer) target;

            hr.id = header.id;
            hr.title = header.title;
        } else if (item instanceof SharedListInvite) {
            SharedListInvite invite = (SharedListInvite) item;
            DrawerListInviteRenderer ir = (DrawerListInviteRenderer) target;

            ir.id = invite.id;
            ir.listTitle = invite.listTitle;
            ir.senderName = invite.senderName;
        }
    }

    /**
     * The id is the matching key; the title is what the row displays.
     */
    private class Header {
        String id;
        String title;
    }

    /**
     * The title is both the label and the matching key, so shortcut titles must be distinct.
     */
    private class Shortcut {
        String title;
        int iconId;
        Runnable runnable;

        public Shortcut(String title, int iconId, Runnable runnable) {
            this.title = title;
            this.iconId = iconId;
            this.runnable = runnable;
        }
    }
}
