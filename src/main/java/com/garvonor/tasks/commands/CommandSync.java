/*
 * Runs one two-way sync of an account's task lists and tasks with the Google Tasks API, followed
 * by a shared-list sync, and hands the merged data back to the account. sync() takes the account
 * mutex and builds a new IguanaData from a cached copy and the remote lists. It then merges every
 * task field by comparing local modification dates with the previous sync time, inserts new local
 * tasks, replays positions as move requests, and queues shared-list events on the new data.
 * finalizeSync installs that data, or keeps only its pending shared updates if the account's data
 * changed during the sync. It then unlocks the mutex, so every run that locks it has to end in
 * notifySyncEnd.
 */
package com.garvonor.tasks.commands;

import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import com.garvonor.tasks.Account;
import com.garvonor.tasks.App;
import com.garvonor.tasks.BackgroundSyncReceiver;
import com.garvonor.tasks.CalendarSyncManager;
import com.garvonor.tasks.IguanaData;
import com.garvonor.tasks.ListData;
import com.garvonor.tasks.PersistentNotificationManager;
import com.garvonor.tasks.Receiver;
import com.garvonor.tasks.ReminderManager;
import com.garvonor.tasks.RepeatingTasksManager;
import com.garvonor.tasks.TaskData;
import com.garvonor.tasks.Utils;
import com.garvonor.tasks.WidgetProvider;
import com.garvonor.tasks.backend.GtiSharedManager;
import com.garvonor.tasks.logs.SyncLogger;
import com.garvonor.tasks.prefs.Preferences;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandSync extends CommandBase {
	
	/**
	 * Optional prefix for the sync id; setSyncTag must be called before the command runs for it to
	 * appear in the log.
	 */
	private String mSyncTag;
	/**
	 * changesTimestamp of the in-memory data when the sync starts; finalizeSync compares it with
	 * the current values to detect edits made while the sync ran.
	 */
	private long mChangeTS;
	/**
	 * Nothing in this class sets it to false, so sync() returns null data; the merged data reaches
	 * the account through finalizeSync instead.
	 */
	private boolean mNotify = true;
	/**
	 * Created in sync() for each run, so it is null until then; the log helpers below assume a
	 * sync is in progress.
	 */
	private SyncLogger mLogger;

	public CommandSync(ReturnCallback callback) {
		super(callback);
	}
	
	/**
	 * Example: tag "widget" gives a sync id of "widget-" followed by the random id; with no tag
	 * the random id is used alone.
	 */
	public void setSyncTag(String tag) {
		mSyncTag = tag;
	}
	
	/**
	 * Releases the mutex through notifySyncEnd with success false, which leaves the account's data
	 * untouched, and then writes the stack trace to the sync log if one exists.
	 */
	@Override
	public void onRunCrashed(Exception e) {
		if (account.isSyncing()) {
			notifySyncEnd(false, null);
		}
		Log.e("CommandSync", "Sync crashed.");
		e.printStackTrace();
		
		// The logger exists only once sync() has started, so a crash before that point is only
		// written to logcat.
		if (mLogger != null) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			mLogger.log("Sync crashed. Exception:");
			mLogger.log(sw.toString());
			mLogger.flush();
		}
	}
	
	@Override
	public ReturnData onRun() throws IOException {
		return sync();
	}
	
	/**
	 * lval is the value being replaced and rval the new one, and nulls print as "null". Callers
	 * pass the remote value first, so logGoogleUpload("title", rtitle, ltitle) logs the local
	 * title as new.
	 */
	private void logGoogleUpload(String field, String lval, String rval) {
		if (lval == null) {
			lval = "null";
		}
		if (rval == null) {
			rval = "null";
		}
		mLogger.log("Uploading new "+field+" to Google. New is '"+rval+"' old was '"+lval+"'.");
	}
	
	/**
	 * Mirror of logGoogleUpload; here callers pass the local value first and the remote value as
	 * the new one.
	 */
	private void logGoogleDownload(String field, String lval, String rval) {
		if (lval == null) {
			lval = "null";
		}
		if (rval == null) {
			rval = "null";
		}
		mLogger.log("Downloading new "+field+" from Google. New is '"+rval+"' old was '"+lval+"'.");
	}
	
	/**
	 * Queues the event on the given data, which in sync() is always newData, so the event is kept
	 * or forwarded together with that object in finalizeSync. listId and taskId are sharing ids,
	 * and taskId is 0 for list-level events.
	 */
	private void addSharedPendingUpdate(IguanaData data, String type, String subType, String value, int listId, int taskId, String taskLocalId, long time) {
		mLogger.log("Posting shared event, type="+type+", subType="+subType+", value="+value+", listSharingId="+listId+", taskSharingId="+taskId+", time="+time);
		data.addSharedPendingUpdate(type, subType, value, listId, taskId, taskLocalId, time);
	}
	
	/**
	 * Returns success with the merged data (nulled when mNotify is set). An IOException from most
	 * Google calls propagates out, leaving release of the mutex to onRunCrashed.
	 */
	private ReturnData sync() throws IOException {
		// The isSyncing check only logs; serialisation of syncs relies on the account mutex taken
		// next, which only finalizeSync releases.
		if (account.isSyncing()) {
			Log.e("CommandSync", "Already syncing - waiting");
		}
		account.lockMutex();
		
		int numListsDl = 0;
		int apiRequests = 0;
		
		// The id names this run's SyncLogger, so every message of one sync shares it.
		String syncId = (mSyncTag != null ? (mSyncTag+"-") : "")+SyncLogger.getRandomSyncId();
		
		mLogger = new SyncLogger(App.singleton, syncId);
		
		mLogger.logMirror("Starting sync.");
		
		// Observers and widgets are told the sync began before any network request is made.
		App.singleton.sendBroadcast(new Intent(App.singleton, Receiver.class).
				setAction(Receiver.ACTION_SYNC_BEGAN).
				putExtra(Receiver.EXTRA_ACCOUNT_NAME, account.email));
		App.singleton.sendBroadcast(new Intent(App.singleton, WidgetProvider.class).
				setAction(WidgetProvider.ACTION_UPDATE_ALL));
		
		notifySyncBegin();
		
		Preferences prefs = new Preferences(App.singleton);
		
		long now = System.currentTimeMillis();
		// The API key is refreshed at most once an hour. Example: a fetch 30 minutes ago gives dif
		// 1,800,000 ms, below 3,600,000, so no fetch.
		long dif = now-prefs.getLong("lastApiKeyFetch", 0);
		if (dif > DateUtils.HOUR_IN_MILLIS) {
			// The timestamp is saved before the request, so a failed fetch is not retried for
			// another hour; JSON errors are ignored and the previous key stays.
			prefs.edit().putLong("lastApiKeyFetch", now).apply();
			Log.d("CommandSync", "Fetching new API key...");
			try {
				JSONObject obj = App.singleton.gtiApi.sendRequest("https://api.taskservice.example/v6/android_api_key.php", null);
				if (obj != null) {
					String key = obj.getString("key");
					if (key != null) {
						prefs.edit().putString("apiKey", key).apply();
					}
				}
			} catch (JSONException e) {
			}
		}
		
		// Snapshot taken under dataSync; if account.data is null, mChangeTS keeps its previous
		// value.
		synchronized (account.dataSync) {
			if (account.data != null) {
				mChangeTS = account.data.changesTimestamp;
			}
		}
		
		// A separate Account loaded from cache supplies oldData; the merge below reads and changes
		// these objects, while account.data is only touched under dataSync.
		Account tAccount = new Account(account.email);
		tAccount.loadCached();
		IguanaData oldData = tAccount.data;
		
		Tasks service = account.service;
		
		// POST LOCAL LIST CREATIONS
		
		if (oldData != null) {
			// Lists created locally (createdDate set) are inserted first, so the listing below
			// returns them with Google ids that getList can match. A new list already marked
			// deleting is never sent.
			for (ListData list : oldData.lists) {
				if (list.createdDate != null) {
					if (!list.deleting) {
						TaskList _list = new TaskList();
						_list.setTitle(list.title);
						list.id = service.tasklists().insert(_list).execute().getId();
						list.createdDate = null;
						Log.d("CommandSync", "+ List "+list.title+" -> "+list.id);
						
						// The new Google id is written into both the cached and the in-memory
						// data, matched by localId, with createdDate cleared. This happens even if
						// finalizeSync later discards newData, so a later sync does not insert the
						// list again.
						Account xAccount = new Account(account.email);
						if (xAccount.loadCached()) {
							ListData oldList = xAccount.data.getListByLocalLocked(list.localId);
							if (oldList != null) {
								oldList.id = list.id;
								oldList.createdDate = null;
								xAccount.saveToCacheLocked();
							}
						}
						synchronized (account.dataSync) {
							if (account.data != null) {
								ListData oldList = account.data.getListByLocalLocked(list.localId);
								if (oldList != null) {
									oldList.id = list.id;
									oldList.createdDate = null;
								}
							}
						}
					}
				}
			}
		}
		
		// SYNC LISTS
		List<TaskList> tasksLists = new ArrayList<TaskList>();
		
		TaskLists page;

		String pageToken = null;
		// The first request uses a null page token; paging stops once Google returns no next
		// token, and an empty page can have null items.
		do {
			page = service.tasklists().list().setPageToken(pageToken).execute();
			apiRequests++;
			List<TaskList> lists = page.getItems();
			if (lists != null) {
				tasksLists.addAll(lists);
			}
			pageToken = page.getNextPageToken();
		} while (pageToken != null);
		
		if (tasksLists == null) {
			mLogger.logMirror("tasksLists is null.");
			notifySyncEnd(false, null);
			return new ReturnData(false);
		} else {
			// newData is rebuilt from scratch: account fields are carried over from oldData, while
			// lists are added only for lists Google returned, so a list not on Google is dropped
			// from local data.
			IguanaData newData = new IguanaData();
			
			newData.myAccount = account;
			
			newData.version = 4;
			newData.email = account.email;
			newData.lists = new ArrayList<ListData>();
			newData.infoTimestamp = (oldData != null ? oldData.infoTimestamp : 0);
			newData.registered = (oldData != null ? oldData.registered : false);
			newData.userId = (oldData != null ? oldData.userId : null);
			newData.userName = (oldData != null ? oldData.userName : null);
			newData.sharedListInvites = (oldData != null ? oldData.sharedListInvites : null);
			newData.lastSharedSync = (oldData != null ? oldData.lastSharedSync : 0);
			
			// The default list id is fetched via the "@default" alias only when it is unknown; a
			// known id from oldData overrides it just below.
			if (oldData == null || oldData.defaultListId == null) {
				mLogger.log("Getting default list ID");
				TaskList tmp2 = service.tasklists().get("@default").execute();
				newData.defaultListId = tmp2.getId();
				apiRequests++;
			}
			
			// Stays null on a first sync; moreRecentDate treats a null reference as older than any
			// date, so every local change that has a modified date is then uploaded.
			Date lastSync = null;
			if (oldData != null) {
				lastSync = oldData.lastSync;
				if (oldData.defaultListId != null)
					newData.defaultListId = oldData.defaultListId;
			}
			
			for (TaskList _list : tasksLists) {
				ListData list = null;
				
				if (oldData != null) {
					// Remote lists are matched to local ones by Google id; an unmatched list is
					// new from Google and gets a fresh ListData.
					list = oldData.getList(_list.getId());
				}
				
				if (list == null) {
					list = new ListData();
					list.id = _list.getId();
					list.account = account;
					list.isDefault = list.id.equals(newData.defaultListId);
				}
				
				Date _listUpdatedDate = null;
				if (_list.getUpdated() != null) {
					_listUpdatedDate = new Date(_list.getUpdated().getValue());
				}
				
				list.generateId();
				
				mLogger.log("Processing list '"+list.title+"' (sharedId="+list.sharingId+")");
				
				// A deleted list is not added to newData, so it leaves local data. A deleted
				// default list falls to the else branch and is synced as usual.
				if (list.deleting && !list.isDefault) {
					mLogger.logMirror("- List "+list.title);
					if (list.createdDate == null) {
						mLogger.log("Sending deletion request to Google.");
						service.tasklists().delete(list.id).execute();
						apiRequests++;
					}
				} else {
					// The local title wins only if it was edited after the last sync; otherwise
					// Google's title is copied. Example: titleModified 10:05 and lastSync 10:00
					// upload the title, and titleSharedModified at 10:06 suppresses the shared
					// event.
					if (!_list.getTitle().equals(list.title)) {
						boolean shareUpdate = true;
						long shareTime = 0;
						if (moreRecentDate(list.titleModified, lastSync)) {
							_list.setTitle(list.title);
							service.tasklists().update(list.id, _list).execute();
							apiRequests++;
							shareUpdate = moreRecentDate(list.titleModified, list.titleSharedModified);
							shareTime = list.titleModified.getTime();
						} else {
							list.title = _list.getTitle();
							shareTime = _listUpdatedDate.getTime();
						}
						if (list.sharingId != 0 && shareUpdate) {
							addSharedPendingUpdate(newData, "list", "title", list.title, list.sharingId, 0, null, shareTime);
						}
					}
					
					boolean download = false;
					
					long _updateTime = _list.getUpdated().getValue();
					
					// Tasks are downloaded only if Google's updated time is newer than the stored
					// one. Example: stored 1000 and remote 1500 download and store 1500, while an
					// equal 1500 skips the download.
					if (list.googleModifiedDate == null || _updateTime > list.googleModifiedDate.getTime()) {
						mLogger.log("List: '"+list.title+"': Download required.");
						download = true;
						list.googleModifiedDate = new Date(_updateTime);
						numListsDl++;
					} else {
						mLogger.log("List: '"+list.title+"': No download required.");
					}
					
					List<TaskData> outTasks = new ArrayList<TaskData>();
					// Local tasks before the merge, or empty; the later passes use it for local
					// order and for tasks Google did not return.
					List<TaskData> localTasks = list.tasks != null ? list.tasks : new ArrayList<TaskData>();
					List<Task> tasks = new ArrayList<Task>();
					
					if (download) {
						String _pageToken = null;
						do {
							com.google.api.services.tasks.model.Tasks result = service.tasks().list(list.id).setPageToken(_pageToken).execute();
							apiRequests++;
							List<Task> _tasks = result.getItems();
							if (_tasks != null) {
								tasks.addAll(_tasks);
							}
							_pageToken = result.getNextPageToken();
						} while (_pageToken != null);
					} else {
						// Without a download, remote tasks are rebuilt from local data, so the
						// field comparisons below find no differences and only fields edited since
						// the last sync are uploaded. Tasks without a Google id are left out.
						for (TaskData task : list.tasks) {
							if (task.id != null) {
								Task _task = new Task();
								_task.setId(task.id);
								_task.setTitle(task.title);
								_task.setStatus(task.completed ? TaskData.STATUS_COMPLETED : TaskData.STATUS_NORMAL);
								if (task.dueDate != null) {
									_task.setDue(new DateTime(task.dueDate.getTimeInMillis(), 0));
								}
								if (task.parentId != null) {
									// The local parent is stored as a localId, so it is turned
									// into that task's Google id to mimic a remote task.
									TaskData parentTask = list.getTaskByLocalLocked(task.parentId);
									if (parentTask != null) {
										_task.setParent(parentTask.id);
									} else {
										_task.setParent(null);
									}
								} else {
									_task.setParent(null);
								}
								_task.setNotes(task.notes);
								tasks.add(_task);
							}
						}
					}
					
					// taskDataLookup maps remote to local for the parent pass, idTaskLookup maps
					// Google id to local, and localIdTaskLookup maps localId to local for the move
					// pass. newRemoteTaskTimestamps keeps Google's update time for tasks new from
					// Google.
					Map<Task, TaskData> taskDataLookup = new HashMap<Task, TaskData>();
					Map<String, TaskData> idTaskLookup = new HashMap<String, TaskData>();
					Map<String, TaskData> localIdTaskLookup = new HashMap<String, TaskData>();
					Map<TaskData, Long> newRemoteTaskTimestamps = new HashMap<TaskData, Long>();
					if (tasks != null) {
						String rtitle;
						String ltitle;
						for (Task _task : tasks) {
							// Match by Google id; a miss means Google has a task that local data
							// lacks, and such a new task gets no per-field shared events, because
							// it is announced as a whole later.
							TaskData task = list.getTask(_task.getId());
							boolean newTask = false;
							if (task == null) {
								task = new TaskData(); // local does not have this task yet
								task.id = _task.getId();
								newTask = true;
							}
							
							boolean _updated = false;
							
							Date _taskUpdatedDate = null;
							if (_task.getUpdated() != null) {
								_taskUpdatedDate = new Date(_task.getUpdated().getValue());
							}
							
							task.generateId();
							
							task.list = list;
							// Only deletions older than 4000 ms are processed here; newer ones go
							// to the else branch and merge like any other task. A task that exists
							// on Google gets a delete request, and a processed deletion is left
							// out of outTasks unless that request failed.
							if (task.deletedDate != null && new Date().getTime()-task.deletedDate.getTime() > 4000) {
								mLogger.logMirror("- "+task.title);
								if (task.createdDate == null) {
									mLogger.log("Sending deletion request to Google.");
									try {
										service.tasks().delete(list.id, task.id).execute();
										apiRequests++;
									} catch (IOException e) {
										e.printStackTrace();
										// Kept as deleted, so the next sync sends the request again.
										outTasks.add(task);
									}
								}
								task.zombie = true;
								// The shared deletion is posted only if this deletion is newer
								// than the last one shared for the task.
								if (list.sharingId != 0 && moreRecentDate(task.deletedDate, task.deletedSharedDate)) {
									addSharedPendingUpdate(newData, "task", "deleted", "user", list.sharingId, task.sharingId, task.localId, task.deletedDate.getTime());
								}
							} else {
								ltitle = task.title != null ? task.title : "";
								rtitle = _task.getTitle() != null ? _task.getTitle() : "";
								// Nulls compare as empty strings, so null and "" are no change; a
								// title edited after the last sync is sent even when both sides
								// already match.
								if (!ltitle.equals(rtitle) || moreRecentDate(task.titleModified, lastSync)) {
									boolean shareUpdate = true;
									long shareTime = 0;
									mLogger.log("Updating title of task '"+task.title+"', poked="+moreRecentDate(task.titleModified, lastSync));
									if (moreRecentDate(task.titleModified, lastSync)) {
										logGoogleUpload("title", rtitle, ltitle);
										_task.setTitle(task.title);
										_updated = true;
										shareUpdate = moreRecentDate(task.titleModified, task.titleSharedModified);
										shareTime = task.titleModified.getTime();
									} else {
										logGoogleDownload("title", ltitle, rtitle);
										task.title = _task.getTitle();
										shareTime = _taskUpdatedDate.getTime();
									}
									if (!newTask && list.sharingId != 0 && shareUpdate) {
										addSharedPendingUpdate(newData, "task", "title", task.title, list.sharingId, task.sharingId, task.localId, shareTime);
									}
								}
								
								// Google's status is compared case-insensitively; every field
								// below follows the title's rule that a local edit after lastSync
								// wins and otherwise Google's value is taken.
								boolean _completed = _task.getStatus().equalsIgnoreCase(TaskData.STATUS_COMPLETED);
								if (_completed != task.completed || moreRecentDate(task.completedModified, lastSync)) {
									boolean shareUpdate = true;
									long shareTime = 0;
									mLogger.log("Updating completion state of task '"+task.title+"', poked="+moreRecentDate(task.completedModified, lastSync));
									if (moreRecentDate(task.completedModified, lastSync)) {
										logGoogleUpload("completion state", _completed ? "true" : "false", task.completed ? "true" : "false");
										_task.setStatus(task.completed ? TaskData.STATUS_COMPLETED : TaskData.STATUS_NORMAL);
										// Un-completing clears Google's completion time and hidden
										// flag; completing sends completedDate only if one is
										// known.
										if (!task.completed) {
											_task.setCompleted(null);
											_task.setHidden(false);
										} else {
											if (task.completedDate != null) {
												_task.setCompleted(new DateTime(task.completedDate.getTimeInMillis(), 0));
											}
										}
										_updated = true;
										shareUpdate = moreRecentDate(task.completedModified, task.completedSharedModified);
										shareTime = task.completedModified.getTime();
									} else {
										logGoogleDownload("completion state", task.completed ? "true" : "false", _completed ? "true" : "false");
										task.completed = _completed;
										DateTime dt = _task.getCompleted();
										if (dt != null) {
											// Remote completion times are kept as GMT calendars; a
											// missing time clears the local date.
											task.completedDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
											task.completedDate.setTimeInMillis(dt.getValue());
										} else {
											task.completedDate = null;
										}
										shareTime = _taskUpdatedDate.getTime();
									}
									if (!newTask && list.sharingId != 0 && shareUpdate) {
										addSharedPendingUpdate(newData, "task", "completed", String.valueOf(task.completed ? 1 : 0), list.sharingId, task.sharingId, task.localId, shareTime);
									}
								}
								
								// Due dates compare as milliseconds with 0 for none, so both
								// missing gives 0 == 0 and no change.
								long ldd = (task.dueDate != null ? task.dueDate.getTimeInMillis() : 0);
								long rdd = (_task.getDue() != null ? _task.getDue().getValue() : 0);
								
								if (ldd != rdd || moreRecentDate(task.dueDateModified, lastSync)) {
									boolean shareUpdate = true;
									long shareTime = 0;
									
									mLogger.log("Updating due date of task '"+task.title+"',poked="+moreRecentDate(task.dueDateModified, lastSync));
									
									if (moreRecentDate(task.dueDateModified, lastSync)) {
										logGoogleUpload("due date", String.valueOf(rdd), String.valueOf(ldd));
										if (task.dueDate != null) {
											_task.setDue(new DateTime(task.dueDate.getTimeInMillis(), 0));
										} else {
											_task.setDue(null);
										}
										_updated = true;
										shareUpdate = moreRecentDate(task.dueDateModified, task.dueDateSharedModified);
										shareTime = task.dueDateModified.getTime();
									} else {
										logGoogleDownload("due date", String.valueOf(ldd), String.valueOf(rdd));
										DateTime dt = _task.getDue();
										if (dt != null) {
											task.dueDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
											task.dueDate.setTimeInMillis(dt.getValue());
										} else {
											task.dueDate = null;
										}
										shareTime = _taskUpdatedDate.getTime();
									}
									
									if (!newTask && list.sharingId != 0 && shareUpdate) {
										// The shared value is GMT text or null when cleared; a due
										// date of 86,400,000 ms becomes "1970-01-02 00:00:00".
										SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
										addSharedPendingUpdate(newData, "task", "due", (task.dueDate != null ? dateFormat.format(task.dueDate.getTime()) : null), list.sharingId, task.sharingId, task.localId, shareTime);
									}
								}
								
								String lnotes = task.notes != null ? task.notes : "";
								String rnotes = _task.getNotes() != null ? _task.getNotes() : "";
								if (!lnotes.equals(rnotes) || moreRecentDate(task.notesModified, lastSync)) {
									boolean shareUpdate = true;
									long shareTime = 0;
									mLogger.log("Updating notes of task '"+task.title+"', poked="+moreRecentDate(task.notesModified, lastSync));
									if (moreRecentDate(task.notesModified, lastSync)) {
										logGoogleUpload("notes", rnotes, lnotes);
										_task.setNotes(task.notes);
										_updated = true;
										shareUpdate = moreRecentDate(task.notesModified, task.notesSharedModified);
										shareTime = task.notesModified.getTime();
									} else {
										logGoogleDownload("notes", lnotes, rnotes);
										task.notes = _task.getNotes();
										shareTime = _taskUpdatedDate.getTime();
									}
									if (!newTask && list.sharingId != 0 && shareUpdate) {
										addSharedPendingUpdate(newData, "task", "notes", task.notes, list.sharingId, task.sharingId, task.localId, shareTime);
									}
								}
								
								// All uploaded fields go up in one update request. On failure a
								// report is built with getAnonymousSummary, which makes its own
								// list calls; if those fail, their IOException is thrown instead.
								if (_updated) {
									mLogger.log("Sending updated task object to Google of task '"+task.title+"'");
									try {
										service.tasks().update(list.id, task.id, _task).execute();
										apiRequests++;
									} catch (IOException e) {
										e.printStackTrace();
										
										String summary = "";
										summary += "Update failed:\n";
										summary += "- list.id="+list.id+"\n";
										summary += "- task.id="+task.id+"\n";
										summary += "Exception: "+e.getMessage()+"\n";
										App.singleton.sendRequestWithMessage("https://www.taskmaker.example/GTI/devreport.php", summary+"\n"+getAnonymousSummary());
										Log.d("CommandSync", "Report sent.");
										// The sync fails, so the edit is still newer than the last
										// sync and is uploaded again next time.
										throw e;
									}
								}
								
								// Tasks with blank titles are not put into outTasks or the
								// lookups, so they leave the local data and later passes treat
								// them as missing from Google.
								if (task.title != null && !task.title.trim().equals("")) {
									if (newTask) {
										newRemoteTaskTimestamps.put(task, _taskUpdatedDate.getTime());
									}
									
									outTasks.add(task);
									taskDataLookup.put(_task, task);
									idTaskLookup.put(task.id, task);
									localIdTaskLookup.put(task.localId, task);
								}
							}
						}
						
						// calculation of parent IDs
						
						for (TaskData localTask : localTasks) {
							if (localTask.deletedDate == null) {
								if (localTask.createdDate != null) {
									localIdTaskLookup.put(localTask.localId, localTask);
								}
							}
						}
						
						// A recurring task missing from the merged list is kept hidden if it was
						// on Google or is deleted locally; it is a zombie only when it had been on
						// Google.
						for (TaskData localTask : localTasks) {
							if (!outTasks.contains(localTask)) {
								if (localTask.repeatType != 0) {
									if (localTask.createdDate == null || localTask.deletedDate != null) {
										localTask.hidden = true;
										localTask.zombie = (localTask.createdDate == null);
										mLogger.logMirror("\""+localTask.title+"\" is a deleted recurring task!");
										outTasks.add(localTask);
									}
								}
							}
						}
						
						// Parents are resolved after every task is mapped, so a child returned
						// before its parent still finds it. This is skipped for tasks repositioned
						// locally since the last sync or not yet on Google; an unknown remote
						// parent makes the task top-level.
						for (Task remoteTask : tasks) {
							TaskData localTask = taskDataLookup.get(remoteTask);
							if (localTask != null) {
								if (!moreRecentDate(localTask.positionModified, lastSync)) {
									if (localTask.createdDate == null) {
										String parent = remoteTask.getParent();
										if (parent != null) {
											TaskData parentTask = idTaskLookup.get(parent);
											if (parentTask != null) {
												localTask.parentId = parentTask.localId;
											} else {
												localTask.parentId = null;
											}
										} else {
											localTask.parentId = null;
										}
									}
								}
							}
						}
					}
					
					// Local tasks not merged above are either new (createdDate set) and get
					// inserted, or were on Google but were not returned, so they are treated as
					// deleted there and not kept.
					for (TaskData localTask : localTasks) {
						if (!localTask.isValid())
							continue; // task is corrupted, don't sync it
						if (!outTasks.contains(localTask)) {
							if (localTask.deletedDate == null) {
								if (localTask.createdDate != null) {
									Task remoteTask = new Task();
									remoteTask.setTitle(localTask.title);
									remoteTask.setStatus(localTask.completed ? TaskData.STATUS_COMPLETED : TaskData.STATUS_NORMAL);
									remoteTask.setNotes(localTask.notes);
									if (localTask.dueDate != null) {
										remoteTask.setDue(new DateTime(localTask.dueDate.getTimeInMillis(), 0));
									}
									
									mLogger.logMirror("+ "+localTask.title+" (sharingId="+localTask.sharingId+")");
									
									Tasks.TasksOperations.Insert insert = service.tasks().insert(list.id, remoteTask);
									try {
										remoteTask = insert.execute();
										apiRequests++;
									} catch (IOException e) {
										e.printStackTrace();
										
										mLogger.log("Insert failed:");
										mLogger.logException(e);
									}
									// If the insert failed, the unsent task has no ID, so
									// localTask.id becomes null. The move pass then skips it, and
									// createdDate is kept here and in the cached and in-memory
									// copies, so the insert is retried on the next sync.
									localTask.id = remoteTask.getId();
									outTasks.add(localTask);
									if (localTask.id == null) continue;
									
									// The shared list learns the new Google id only when both the
									// list and the task have sharing ids.
									if (list.sharingId != 0 && localTask.sharingId != 0) {
										addSharedPendingUpdate(newData, "task", "updateTaskGoogleId", localTask.id, list.sharingId, localTask.sharingId, null, System.currentTimeMillis());
									}
									
									// Store the new Google ID in the cached and in-memory copies as well
									Account xAccount = new Account(account.email);
									if (xAccount.loadCached()) {
										ListData oldList = xAccount.data.getListByLocalLocked(list.localId);
										if (oldList != null) {
											TaskData oldTask = oldList.getTaskByLocalLocked(localTask.localId);
											if (oldTask != null) {
												oldTask.id = localTask.id;
												oldTask.createdDate = null;
												xAccount.saveToCacheLocked();
											}
										}
									}
									synchronized (account.dataSync) {
										if (account.data != null) {
											ListData oldList = account.data.getListByLocalLocked(list.localId);
											if (oldList != null) {
												TaskData oldTask = oldList.getTaskByLocalLocked(localTask.localId);
												if (oldTask != null) {
													oldTask.id = localTask.id;
													oldTask.createdDate = null;
												}
											}
										}
									}
								} else {
									// Only shared lists post the deletion; the local, remote and
									// merged lists are logged to help trace it.
									if (list.sharingId != 0) {
										mLogger.logMirror("Task '"+localTask.title+"' (local="+localTask.localId+", shared="+localTask.sharingId+") was detected as deleted from Google. Posting deletion event to shared list.");
										
										mLogger.logMirror("Dumping local list:");
										for (TaskData t : localTasks) {
											mLogger.logMirror("- "+t.title+" (local="+t.localId+", shared="+t.sharingId+")");
										}
										mLogger.logMirror("Dumping remote list:");
										for (Task t : tasks) {
											mLogger.logMirror("- "+t.getTitle());
										}
										mLogger.logMirror("Dumping out list:");
										for (TaskData t : outTasks) {
											mLogger.logMirror("- "+t.title+" (local="+t.localId+", shared="+t.sharingId+")");
										}
										
										addSharedPendingUpdate(newData, "task", "deleted", "google", list.sharingId, localTask.sharingId, localTask.localId, System.currentTimeMillis());
									}
								}
							}
						}
					}
					
					// Walks tasks in local order and sends a move for each merged task whose
					// position changed since the last sync. Tasks inserted in this sync still have
					// createdDate set here (it is cleared in the next pass), so they are always
					// moved.
					for (int i = 0; i < localTasks.size(); i++) {
						TaskData localTask = localTasks.get(i);
						if (!localTask.isValid())
							continue; // task corrupted, don't sync it
						if (localTask.id != null) {
							if (outTasks.contains(localTask)) {
								if (!moreRecentDate(localTask.positionModified, lastSync) && localTask.createdDate == null) {
									continue;
								}
								
								int localPos = localTasks.indexOf(localTask);
								
								Tasks.TasksOperations.Move mv = service.tasks().move(list.id, localTask.id);
								
								int newPos = 0;
								TaskData prevTask = null;
										
								// Finds the nearest earlier local task that is merged, visible,
								// and either a sibling (same parentId) or the parent. Example:
								// local [A, B under A, C], and for C, B is skipped because its
								// parent is A, so A is chosen.
								if (localPos > 0) {
									int prevPos = localPos-1;
									prevTask = localTasks.get(prevPos);
									
									while (prevPos >= 0 && (!outTasks.contains(prevTask) || prevTask.hidden || !(Utils.equalsWithNull(prevTask.parentId, localTask.parentId) || prevTask.localId.equals(localTask.parentId)))) {
										prevPos--;
										if (prevPos >= 0) {
											prevTask = localTasks.get(prevPos);
										} else {
											prevTask = null;
										}
									}
									
									// After a sibling, Google gets it as previous, and newPos is
									// moved past every descendant of that sibling in outTasks.
									// Example: outTasks [A, B, C], C after A: newPos starts at 1
									// and B, a child of A, makes it 2. After a parent, no previous
									// is set and the task goes first under it.
									if (prevTask != null) {
										newPos = outTasks.indexOf(prevTask)+1;
										
										if (!prevTask.localId.equals(localTask.parentId)) {
											mv.setPrevious(prevTask.id);
											
											for (TaskData t : outTasks) {
												String parent = t.parentId;
												// Walks up each task's parent chain through
												// outTasks; the chain stops at a parent that is not
												// in outTasks.
												while (parent != null) {
													if (prevTask.localId.equals(parent)) {
														newPos++;
														break;
													} else {
														TaskData parentTask = null;
														for (TaskData pt : outTasks) {
															if (pt.localId.equals(parent)) {
																parentTask = pt;
																break;
															}
														}
														if (parentTask != null) {
															parent = parentTask.parentId;
														} else {
															break;
														}
													}
												}
											}
										}
									}
								}
								
								// The task is removed before reinsertion, so a target past its
								// current index shifts down one. Example: index 0 and newPos 3
								// become 2, while C at index 2 with newPos 2 stays.
								if (newPos > outTasks.indexOf(localTask)) {
									newPos--;
								}
								
								mLogger.logMirror(localTask.title+" -> "+newPos+(prevTask != null ? (" (after "+prevTask.title+")") : " (at start)"));
								
								// The parent's Google id comes from localIdTaskLookup; a parent no
								// longer present makes the task top-level locally, and the move is
								// sent without a parent.
								if (localTask.parentId != null) {
									TaskData parentTask = localIdTaskLookup.get(localTask.parentId);
									if (parentTask != null) {
										mv.setParent(parentTask.id);
										mLogger.logMirror("Subtask of "+parentTask.title);
									} else {
										mLogger.logMirror("Subtask of task which is no longer here!");
										localTask.parentId = null;
									}
								}
								// A failed move is reported but does not stop the sync, and the
								// local order below is still updated.
								try {
									mv.execute();
									apiRequests++;
								} catch (IOException e) {
									e.printStackTrace();
									
									String summary = "";
									summary += "Move failed:\n";
									summary += "- list.id="+list.id+"\n";
									summary += "- task.id="+localTask.id+"\n";
									summary += "- mv.previous="+mv.getPrevious()+"\n";
									summary += "- mv.parent="+mv.getParent()+"\n";
									summary += "Exception: "+e.getMessage()+"\n";
									App.singleton.sendRequestWithMessage("https://www.taskmaker.example/GTI/devreport.php", summary+"\n"+getAnonymousSummary());
									Log.d("CommandSync", "Report sent.");
								}
								
								// outTasks is reordered to match the position just sent, so later
								// moves in this loop compute indexes against the updated order.
								outTasks.remove(localTask);
								outTasks.add(newPos, localTask);
							}
						}
					}
					
					// Tasks created locally or new from Google are announced to a shared list if
					// they have no sharing id yet. The creation time is createdDate or Google's
					// update time, and createdDate is cleared only once the task has a Google id,
					// so failed inserts are retried.
					for (TaskData localTask : outTasks) {
						boolean newRemote = newRemoteTaskTimestamps.containsKey(localTask);
						if (localTask.createdDate != null || newRemote) {
							if (localTask.id != null) {
								if (list.sharingId != 0 && localTask.sharingId == 0) {
									mLogger.logMirror("Posting new task event to shared list. From remote="+newRemote);
									long createdDate = (localTask.createdDate != null ? localTask.createdDate.getTime() : newRemoteTaskTimestamps.get(localTask));
									try {
										String value = getNewTaskJson(localTask, createdDate, outTasks);
										addSharedPendingUpdate(newData, "task", "newTask", value, list.sharingId, localTask.sharingId, localTask.localId, createdDate);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									mLogger.log("Task '"+localTask.title+"' was created, but not posted. sharingId="+localTask.sharingId);
								}
								
								localTask.createdDate = null;
							}
						}
						
						// A move event is posted when the position changed after both the last
						// sync and the last shared position; tasks still awaiting a Google insert
						// are skipped.
						if (moreRecentDate(localTask.positionModified, lastSync) && moreRecentDate(localTask.positionModified, localTask.positionSharedModified)) {
							if (list.sharingId != 0 && localTask.createdDate == null) {
								try {
									JSONObject object = new JSONObject();
									putPositionToJsonObject(object, localTask, outTasks);
									addSharedPendingUpdate(newData, "task", "move", object.toString(), list.sharingId, localTask.sharingId, localTask.localId, localTask.positionModified.getTime());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
					
					// list.tasks and outTasks are the same list from here, so the removals below
					// also change the list's tasks.
					list.tasks = outTasks;
					
					// After Google clears completed tasks, completed tasks are marked deleted and
					// zombie locally; non-repeating ones are removed, while recurring ones stay
					// for their repeat data.
					if (list.clearCompleted) {
						mLogger.logMirror("Clearing completed tasks: "+list.title);
						
						service.tasks().clear(list.id).execute();
						apiRequests++;
						
						for (Iterator<TaskData> it = outTasks.iterator(); it.hasNext();) {
							TaskData localTask = it.next();
							if (localTask.completed) {
								localTask.deletedDate = new Date();
								localTask.zombie = true;
								if (localTask.repeatType == 0) {
									it.remove();
								}
							}
						}
						
						list.clearCompleted = false;
					}
					
					newData.lists.add(list);
				}
			}
			
			// Restores the old local list order. Example: old [X, Y] and new [Y, X]: X is found at
			// 1 and moved to min(0, 1) = 0, giving [X, Y]. Lists new from Google stay where they
			// were added.
			if (oldData != null) {
				int i = 0;
				int newIndex;
				for (ListData list : oldData.lists) {
					newIndex = newData.lists.indexOf(list);
					if (newIndex != -1 && newIndex != i) {
						newIndex = Math.min(i, newData.lists.size()-1);
						newData.lists.remove(list);
						newData.lists.add(newIndex, list);
					}
					i++;
				}
			}
			
			now = System.currentTimeMillis();
			// User info is downloaded at most hourly, and infoTimestamp advances only on success,
			// so a failure retries next sync.
			if (now-newData.infoTimestamp >= DateUtils.HOUR_IN_MILLIS) {
				mLogger.logMirror("Downloading user info - Last date was "+newData.infoTimestamp);
				if (account.downloadUserInfo(newData)) {
					newData.infoTimestamp = now;
				}
			}
			// Registration is tried only after user info was fetched at least once;
			// registerAccount is expected to set newData.registered, which is checked next.
			if (newData.infoTimestamp > 0 && !newData.registered) {
				mLogger.logMirror("Registering user account...");
				App.singleton.gtiApi.registerAccount(newData);
				if (newData.registered) {
					mLogger.logMirror("Registered.");
				} else {
					mLogger.logMirror("Failed to register.");
				}
			}
			
			// Set before the shared sync; the next run treats only edits made after this moment as
			// local changes.
			newData.lastSync = new Date();
			
			boolean shared = true;
			if (shared) {
				mLogger.logMirror("Beginning shared sync.");
				// The shared sync works on newData; when it returns true, a background sync is
				// requested to push its changes to Google.
				if (GtiSharedManager.sync(newData, mLogger, account.credential)) {
					mLogger.logMirror("Scheduling background sync to upload changes from shared sync to Google.");
					Intent i = new Intent(App.singleton, BackgroundSyncReceiver.class);
					i.setAction(BackgroundSyncReceiver.ACTION_SYNC);
					App.singleton.sendBroadcast(i);
				}
			}
			
			mLogger.logMirror("Sync complete.");
			// notifySyncEnd saves or forwards newData and unlocks the mutex before the log is
			// flushed.
			notifySyncEnd(true, newData);
			mLogger.flush();
			
			if (mNotify) {
				newData = null;
			}
			return new ReturnData(true, newData);
		}
	}
	
	/**
	 * Reports only list ids, task ids and parent links, never titles, and reads only the first
	 * page of each listing; each call is another API request whose IOException propagates.
	 */
	private String getAnonymousSummary() throws IOException {
		Tasks service = account.service;
		
		List<TaskList> taskLists = service.tasklists().list().execute().getItems();
		if (taskLists == null) {
			taskLists = new ArrayList<TaskList>();
		}
		
		String summary = "";
		summary += "Number of lists: "+taskLists.size()+"\n";
		
		for (TaskList list : taskLists) {
			List<Task> tasks = service.tasks().list(list.getId()).execute().getItems();
			if (tasks == null) {
				tasks = new ArrayList<Task>();
			}
			
			summary += "-------------------\n";
			summary += "- ID: "+list.getId()+"\n";
			summary += "- Number of tasks: "+tasks.size()+"\n";
			
			for (Task task : tasks) {
				summary += "- Task: "+task.getId()+" (parent="+task.getParent()+")\n";
			}
			
			summary += "-------------------\n";
		}
		
		return summary;
	}
	
	/**
	 * Example: mChangeTS 500 and an edit during the sync set account.data.changesTimestamp to 620,
	 * so newData is dropped but its sharedPendingUpdates are copied into the cached data, and the
	 * next sync sends them. Without changes a successful sync installs newData in memory and
	 * cache; a failure keeps the old data.
	 */
	private void finalizeSync(boolean success, IguanaData data) {
		Account tAccount = new Account(account.email);
		tAccount.loadCached();
		
		synchronized (account.dataSync) {
			if ((tAccount.data != null && tAccount.data.changesTimestamp > mChangeTS) || (account.data != null && account.data.changesTimestamp > mChangeTS)) {
				mLogger.logMirror("Concurrent changes detected. Resync later.");
				if (success) {
					tAccount.data.sharedPendingUpdates = data.sharedPendingUpdates;
					tAccount.saveToCacheLocked();
					
					mLogger.log("Passing sharedPendingUpdates forward to next sync.");
				}
			} else {
				if (success) {
					account.data = data;
					account.saveToCacheLocked();
				}
			}
		}
		
		// Unlocked only after the data is settled, so the next waiting sync starts from the saved
		// result.
		account.unlockMutex();
		
		App.singleton.sendBroadcast(new Intent(App.singleton, Receiver.class).
				setAction(Receiver.ACTION_SYNC_ENDED).
				putExtra(Receiver.EXTRA_ACCOUNT_NAME, account.email).
				putExtra(Receiver.EXTRA_SUCCESS, success));
		App.singleton.sendBroadcast(new Intent(App.singleton, WidgetProvider.class).
				setAction(WidgetProvider.ACTION_UPDATE_ALL));
		
		// Reminders, calendar entries, the persistent notification and repeat schedules are
		// refreshed from whatever data the account now holds.
		ReminderManager.setNextReminder();
		CalendarSyncManager.syncCalendar();
		PersistentNotificationManager.reconfigure(App.singleton);
		RepeatingTasksManager.scheduleNextRepeat();
		
		Preferences prefs = new Preferences(App.singleton);
		Preferences.Editor editor = prefs.edit();
		// commit() writes the last sync time and outcome synchronously.
		editor.putLong("lastSyncTime", System.currentTimeMillis());
		editor.putBoolean("lastSyncSuccess", success);
		editor.commit();
	}
	
	/**
	 * Single exit path for every sync, successful or not.
	 */
	private void notifySyncEnd(boolean success, IguanaData data) {
		finalizeSync(success, data);
	}
	
	private void notifySyncBegin() {
	}
	
	/**
	 * Strictly later only: a null date is never more recent, and a null reference makes any
	 * non-null date more recent. Example: 10:05 against null is true; equal times are false.
	 */
	private boolean moreRecentDate(Date date, Date against) {
		return (date != null && (against == null || date.after(against)));
	}
	
	/**
	 * Builds the shared newTask payload: dates are GMT text with "" for no due date, and completed
	 * is "1" or "0". parentGoogleId first holds the local parent id and is then replaced by
	 * putPositionToJsonObject.
	 */
	private String getNewTaskJson(TaskData task, long created, List<TaskData> tasks) throws JSONException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		JSONObject object = new JSONObject();
		object.put("googleId", task.id);
		object.put("parentGoogleId", task.parentId);
		object.put("listId", task.list.sharingId);
		object.put("title", task.title != null ? task.title : "");
		object.put("notes", task.notes != null ? task.notes : "");
		object.put("due", task.dueDate != null ? dateFormat.format(task.dueDate.getTime()) : "");
		object.put("completed", task.completed ? "1" : "0");
		object.put("deleted", "0");
		object.put("created", created);
		
		putPositionToJsonObject(object, task, tasks);
		
		return object.toString();
	}
	
	/**
	 * Parent and position come from a temporary ListData over the given tasks, so they follow the
	 * order after the move pass. A missing parent puts null, which org.json treats as removing the
	 * parentGoogleId key.
	 */
	private void putPositionToJsonObject(JSONObject out, TaskData task, List<TaskData> tasks) throws JSONException {
		ListData list = new ListData(tasks);
		TaskData parent = list.getTaskParent(task);
		
		out.put("parentGoogleId", parent != null ? parent.id : null);
		out.put("position", list.getTaskPositionInParent(task, 0));
	}
}
