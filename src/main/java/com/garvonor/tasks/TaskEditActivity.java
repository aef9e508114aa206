/*
 * Edits one task of one list, named by the "task.list.id" and "task.id" intent extras. onCreate
 * wires every widget's listener and then calls updateData, which copies the task into the views
 * and into working fields such as mDueDate, mDueTimeSet, mReminder and the repeat controls. Edits
 * change only those working fields and views. The task itself is written only when onPause finds
 * the activity finishing without cancel and calls save. save compares each value with the task
 * under the account's dataSync lock, may move the task to another list, and then reschedules
 * reminders and repeats. A sync listener re-looks up the task after each sync, and the repeat
 * notice is rebuilt whenever the repeat type, a weekday box or the monthly day changes.
 */
package com.garvonor.tasks;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.garvonor.tasks.Account.OnSyncListener;
import com.garvonor.tasks.backend.GtiStoreManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The activity is its own listener for the reminder date and time pickers, for the reminder and
 * upgrade buttons, for the store dialog and for the repeat type spinner. The due-date pickers use
 * their own anonymous listeners instead.
 */
public class TaskEditActivity extends BaseActivity
 implements OnDateSetListener, OnTimeSetListener, DialogInterface.OnClickListener, OnClickListener, OnItemSelectedListener {
	/**
	 * Weekday checkbox ids, Sunday first. Index i is paired with TaskData.REPEAT_WEEKLY_FLAGS[i]
	 * in onCreate, and updateRepeatNotice's short day names assume the same order.
	 */
	private static final int[] REPEAT_WEEKLY_DAYS_IDS = new int[] {
		R.id.check_repeat_days_sun,
		R.id.check_repeat_days_mon,
		R.id.check_repeat_days_tue,
		R.id.check_repeat_days_wed,
		R.id.check_repeat_days_thu,
		R.id.check_repeat_days_fri,
		R.id.check_repeat_days_sat
	};
	private EditText mEditTitle;
	private EditText mEditNotes;
	private CheckBox mCheckCompleted;
	private CheckBox mCheckReminder;
	private Button mBtnDueDate;
	private Button mBtnSetToday;
	private Button mBtnSetTomorrow;
	private Button mBtnReminderDate;
	private Button mBtnReminderTime;
	private ImageButton mBtnRemoveDueDate;
	private Button mBtnRemoveNotes;
	private Button mBtnDueTime;
	private ImageButton mBtnRemoveDueTime;
	private Button mBtnRemindersUpgrade;
	private Spinner mListSpinner;
	private Spinner mRepeatTypeSpinner;
	private View mDueTimeView;
	private View mRemindersView;
	private View mRepeatWeeklyOptionsView;
	/**
	 * Weekday checkboxes keyed by their repeat flag bit rather than by position, so mask loops can
	 * look each box up by flag.
	 */
	private SparseArray<CheckBox> mRepeatWeeklyDayViews;
	private EditText mRepeatMonthlyDayView;
	private View mRepeatMonthlyOptionsView;
	private TextView mRepeatNoticeView;
	private TextView mRepeatDeletionNoticeView;
	/**
	 * Local ids from the intent extras. mTask is re-fetched from them by updateRefs whenever it
	 * might be stale.
	 */
	private String mListId;
	/**
	 * Working due date, where null means no due date. Every path that sets it builds it from year,
	 * month and day only and gives it the GMT+0 zone.
	 */
	private Calendar mDueDate;
	/**
	 * mDueTimeHour and mDueTimeMinute count only while this is true. Removing the time clears just
	 * the flag, so the time picker reopens at the last values.
	 */
	private boolean mDueTimeSet;
	private int mDueTimeHour;
	private int mDueTimeMinute;
	private TaskData mTask;
	private String mTaskId;
	/**
	 * Set only by the cancel menu item, and it makes onPause skip save.
	 */
	private boolean mCancel;
	/**
	 * Working reminder, where null means no reminder. The reminder date and time buttons that
	 * dereference it are visible only while it is non-null (see updateReminderTimeButton).
	 */
	private Calendar mReminder;
	/**
	 * Maps a list spinner position to a list's localId. Deleting lists are skipped, so positions
	 * are not indexes into the account's list collection.
	 */
	private SparseArray<String> mListSpinnerMap;
	private ArrayAdapter<String> mListSpinnerAdapter;
	private OnSyncListener mSyncListener;
	/**
	 * Entry of the repeat type spinner. toString gives the label ArrayAdapter shows, and id must
	 * equal the entry's spinner position, because save stores the position as the task's
	 * repeatType.
	 */
	private static class RepeatType {
		public int id;
		public String name;
		
		public RepeatType(int _id, String _name) {
			id = _id;
			name = _name;
		}
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * The account is checked first: without one the user is sent to MainActivity and nothing else
	 * is set up. Both id extras are required and an unknown list throws. An unknown task only
	 * shows a toast and finishes. Listener wiring ends with updateData, so the views hold task
	 * values before the user sees them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taskedit);
		this.setTitle(R.string.editTaskTitle);
		
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Unless the "editFocus" preference is set, let the container take
		// focus so that the edit controls won't immediately have focus.
		if (!preferences.getBoolean("editFocus", false)) {
			View container = this.findViewById(R.id.layout_groups_container);
			
			container.setFocusable(true);
			container.setFocusableInTouchMode(true);
		}
		
		if (UiAccount.get() == null) {
			Intent intent = new Intent(this, MainActivity.class);
			this.startActivity(intent);
			this.finish();
		} else {
			Bundle extras = this.getIntent().getExtras();

			if (!extras.containsKey("task.list.id") || !extras.containsKey("task.id"))
				throw new RuntimeException("KEY_LIST_ID and KEY_TASK_ID are required.");
			
			mListId = extras.getString("task.list.id");
			mTaskId = extras.getString("task.id");
			
			mEditTitle = (EditText)this.findViewById(R.id.edit_task_title);
			mEditNotes = (EditText)this.findViewById(R.id.edit_task_notes);
			mCheckCompleted = (CheckBox)this.findViewById(R.id.check_task_completed);
			mCheckReminder = (CheckBox)this.findViewById(R.id.check_task_reminder);
			mBtnDueDate = (Button)this.findViewById(R.id.btn_task_duedate);
			mBtnSetToday = (Button)this.findViewById(R.id.btn_task_settoday);
			mBtnSetTomorrow = (Button)this.findViewById(R.id.btn_task_settomorrow);
			mBtnReminderDate = (Button)this.findViewById(R.id.btn_task_reminderdate);
			mBtnReminderTime = (Button)this.findViewById(R.id.btn_task_remindertime);
			mBtnRemoveDueDate = (ImageButton)this.findViewById(R.id.btn_task_removedate);
			mBtnRemoveNotes = (Button)this.findViewById(R.id.btn_remove_notes);
			mDueTimeView = this.findViewById(R.id.task_due_time_view);
			mBtnDueTime = (Button)this.findViewById(R.id.btn_task_duetime);
			mBtnRemoveDueTime = (ImageButton)this.findViewById(R.id.btn_task_removetime);
			mListSpinner = (Spinner)this.findViewById(R.id.spinner_edittask_list);
			mRemindersView = this.findViewById(R.id.reminders_view);
			mBtnRemindersUpgrade = (Button)this.findViewById(R.id.btn_reminders_upgrade);
			mBtnRemindersUpgrade.setOnClickListener(this);

			mRepeatTypeSpinner = (Spinner)this.findViewById(R.id.spinner_repeat_type);
			mRepeatTypeSpinner.setOnItemSelectedListener(this);
			// Entries are in id order 0 to 4. This keeps position and id equal for updateData's
			// setSelection(mTask.repeatType) and for save.
			mRepeatTypeSpinner.setAdapter(new ArrayAdapter<RepeatType>(this, android.R.layout.simple_spinner_dropdown_item, new RepeatType[] { new RepeatType(0, "One-time task"), new RepeatType(1, "Repeat every day"), new RepeatType(2, "Repeat every week"), new RepeatType(3, "Repeat every month"), new RepeatType(4, "Repeat every year") }));
			
			mRepeatWeeklyOptionsView = this.findViewById(R.id.view_repeat_weekly_options);
			mRepeatWeeklyDayViews = new SparseArray<CheckBox>();
			// Pairs the i-th flag with the i-th checkbox id. Each box's change refreshes the
			// repeat notice.
			for (int i = 0; i < 7; i++) {
				int flag = TaskData.REPEAT_WEEKLY_FLAGS[i];
				int id = REPEAT_WEEKLY_DAYS_IDS[i];
				CheckBox checkDay = (CheckBox)findViewById(id);
				checkDay.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						updateRepeatNotice();
					}
				});

				mRepeatWeeklyDayViews.put(flag, checkDay);
			}
			
			mRepeatMonthlyOptionsView = this.findViewById(R.id.view_repeat_monthly_options);
			mRepeatMonthlyDayView = (EditText)findViewById(R.id.text_repeat_day);
			// Returning null keeps an edit, and returning "" drops its inserted text. Any typing
			// that would leave text outside 1 to 31 is refused, e.g. "3" then "5" would read "35",
			// so the 5 is dropped. A deletion inserts nothing, so the field can still become
			// empty, which is why save and updateRepeatNotice parse it again.
			mRepeatMonthlyDayView.setFilters(new InputFilter[] { new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					// The text as it would read with this edit applied at its place.
					String newString = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
					try {
						int i = Integer.parseInt(newString);
						if (i >= 1 && i <= 31)
							return null;
					} catch (NumberFormatException e) {
					}

					return "";
				}
			}});
			// Each change to the monthly day rebuilds the repeat notice from the new text.
			mRepeatMonthlyDayView.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
	
				@Override
				public void afterTextChanged(Editable s) {
					updateRepeatNotice();
				}
			});

			mRepeatNoticeView = (TextView)this.findViewById(R.id.text_task_repeatnotice);
			mRepeatDeletionNoticeView = (TextView)this.findViewById(R.id.text_task_repeatdeletionnotice);
			
			// An unknown list id is a hard failure, unlike an unknown task below.
			if (UiAccount.get().getListByLocal(mListId) == null)
				throw new RuntimeException("no such list as '" + mListId + "'");
			
			// If the task is missing, the rest of the setup is skipped and mTask stays null. save
			// then finds nothing to write.
			if (UiAccount.get().getTaskByLocal(mListId, mTaskId) == null) {
				// The list specified did not have the task specified
				
				Toast.makeText(this, R.string.error_no_such_task, Toast.LENGTH_LONG).show();
				finish();
			} else {
				mTask = UiAccount.get().getTaskByLocal(mListId, mTaskId);

				// data is sized for every list, but i counts only lists that are not deleting.
				// With lists A, B (deleting) and C, positions become 0→A and 1→C, and copyOf trims
				// the array to 2.
				int sz = UiAccount.get().data.lists.size();
				String data[] = new String[sz];
				int i = 0;
				int curListIndex = -1;
				mListSpinnerMap = new SparseArray<String>();
				for (ListData list : UiAccount.get().data.lists) {
					if (list.deleting)
						continue;
					
					// Matched by object identity. If the task's list is skipped or not found,
					// curListIndex stays -1 and the spinner keeps its default selection.
					if (list == mTask.list)
						curListIndex = i;
					mListSpinnerMap.put(i, list.localId);
					data[i] = list.title;
					i++;
				}
				// Drop the empty slots left by skipped lists
				data = Arrays.copyOf(data, i);
				mListSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, data);
				mListSpinner.setAdapter(mListSpinnerAdapter);
				if (curListIndex > -1)
					mListSpinner.setSelection(curListIndex);
				
				// Opens a date picker for the due date. A chosen date replaces mDueDate with a new
				// calendar at that date.
				mBtnDueDate.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						GregorianCalendar cal = new GregorianCalendar();
						int year = cal.get(Calendar.YEAR);
						int month = cal.get(Calendar.MONTH);
						int day = cal.get(Calendar.DAY_OF_MONTH);
						
						// The picker starts from the due date being edited, or today if none is
						// set, and it reads the date under the account data lock.
						synchronized (UiAccount.get().dataSync) {
							if (mDueDate != null) {
								year = mDueDate.get(Calendar.YEAR);
								month = mDueDate.get(Calendar.MONTH);
								day = mDueDate.get(Calendar.DAY_OF_MONTH);
							}
						}

						DatePickerDialog dialog = new DatePickerDialog(TaskEditActivity.this, new OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								mDueDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
								mDueDate.setTimeZone(TimeZone.getTimeZone("GMT+0"));
								// The reminder itself is left unchanged by a new due date. Only
								// both button rows are redrawn.
								updateReminderTimeButton();
								updateDueDateButton();
							}
						}, year, month, day);
						dialog.show();
					}
				});

				mCheckReminder.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView, boolean isChecked) {
						// Checking the box with no reminder creates one from now. With a due date
						// it takes that date's year, month and day at the due time, or 10:00 if no
						// time is set. Without a due date it is the same time tomorrow. Seconds
						// and milliseconds are zeroed so the reminder falls on a whole minute,
						// e.g. due on the 5th with no time gives the 5th at 10:00:00.000.
						if (isChecked && mReminder == null) {
							mReminder = Calendar.getInstance();
							if (mDueDate != null) {
								mReminder.set(Calendar.YEAR, mDueDate.get(Calendar.YEAR));
								mReminder.set(Calendar.MONTH, mDueDate.get(Calendar.MONTH));
								mReminder.set(Calendar.DAY_OF_MONTH, mDueDate.get(Calendar.DAY_OF_MONTH));

								if (mDueTimeSet) {
									mReminder.set(Calendar.HOUR_OF_DAY, mDueTimeHour);
									mReminder.set(Calendar.MINUTE, mDueTimeMinute);
								} else {
									mReminder.set(Calendar.HOUR_OF_DAY, 10);
									mReminder.set(Calendar.MINUTE, 0);
								}
							} else {
								mReminder.add(Calendar.DAY_OF_MONTH, 1);
							}
							
							mReminder.set(Calendar.SECOND, 0);
							mReminder.set(Calendar.MILLISECOND, 0);
						} else if (!isChecked && mReminder != null) {
							mReminder = null;
						}
						
						updateReminderTimeButton();
					}
				});
				mBtnReminderDate.setOnClickListener(this);
				mBtnReminderTime.setOnClickListener(this);
				
				mBtnRemoveDueDate.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDueDate = null;
						mDueTimeSet = false;
						updateReminderTimeButton();
						updateDueDateButton();
					}
				});
				
				mBtnRemoveNotes.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Notes are cleared only after confirmation, and the remove button hides
						// itself at once.
						new AlertDialog.Builder(TaskEditActivity.this)
						   .setTitle(R.string.dialog_remove_notes_title)
						   .setMessage(R.string.dialog_remove_notes_msg)
						   .setNegativeButton(R.string.dialog_remove_notes_cancel, new DialogInterface.OnClickListener() {
						       public void onClick(DialogInterface dialog, int which) {
						    	   dialog.dismiss();
						       }
						   })
						   .setPositiveButton(R.string.dialog_remove_notes_ok, new DialogInterface.OnClickListener() {
						       public void onClick(DialogInterface dialog, int which) {
						           mEditNotes.setText("");
						           mBtnRemoveNotes.setVisibility(View.GONE);
						    	   dialog.dismiss();
						       }
						   })
						   .show();
					}
				});
				
				// Rebuilding from year, month and day drops the current time of day, so the due
				// date is today's date with no time part.
				mBtnSetToday.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Calendar today = Calendar.getInstance();
						
						mDueDate = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
						mDueDate.setTimeZone(TimeZone.getTimeZone("GMT+0"));
						updateReminderTimeButton();
						updateDueDateButton();
					}
				});
				
				mBtnSetTomorrow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Calendar today = Calendar.getInstance();
						
						mDueDate = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
						mDueDate.setTimeZone(TimeZone.getTimeZone("GMT+0"));
						// The day is added after the zone is set. add rolls over month ends, e.g.
						// the 31st of January becomes the 1st of February.
						mDueDate.add(Calendar.DAY_OF_MONTH, 1);
						updateReminderTimeButton();
						updateDueDateButton();
					}
				});
				
				mBtnDueTime.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens at the stored hour and minute even when no due time is set.
						// Choosing a time sets the flag.
						TimePickerDialog timePicker = new TimePickerDialog(TaskEditActivity.this, new OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay,
									int minute) {
								mDueTimeSet = true;
								mDueTimeHour = hourOfDay;
								mDueTimeMinute = minute;
								updateDueDateButton();
							}
						}, mDueTimeHour, mDueTimeMinute, DateFormat.is24HourFormat(TaskEditActivity.this));
						timePicker.show();
					}
				});
				
				// Only the flag is cleared. The hour and minute stay for the next time the picker
				// opens.
				mBtnRemoveDueTime.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDueTimeSet = false;
						updateDueDateButton();
					}
				});
				
				mEditNotes.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// The remove-notes button is shown only while there is some notes text.
						if (s.toString().equals("")) {
							mBtnRemoveNotes.setVisibility(View.GONE);
						} else {
							mBtnRemoveNotes.setVisibility(View.VISIBLE);
						}
					}
				});

				// After each sync the task is looked up again by its ids. This refreshes only the
				// mTask reference, not the widgets.
				mSyncListener = new OnSyncListener() {
					@Override
					public void onSyncBegin() {
					}

					@Override
					public void onSyncEnd(boolean isSuccess) {
						TaskEditActivity.this.updateRefs();
					}
				};
				
				UiAccount.get().addSyncListener(mSyncListener);
	
				updateData();
			}
		}
	}
	
	/**
	 * Can leave mTask null when the ids no longer resolve. updateData and save both check for
	 * that.
	 */
	public void updateRefs() {
		mTask = UiAccount.get().getTaskByLocal(mListId, mTaskId);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		UiAccount.get().addSyncListener(mSyncListener);
	}
	
	/**
	 * The listener is removed before saving. Saving happens only when finishing without cancel, so
	 * back, home-up and the save item all save, while merely leaving the screen does not.
	 */
	@Override
	protected void onPause() {
		UiAccount.get().removeSyncListener(mSyncListener);

		if (this.isFinishing() && !mCancel)
			save();
		
		super.onPause();
	}
	
	/**
	 * Loads the current task into the widgets and working fields, or finishes with a toast if it
	 * has gone.
	 */
	public void updateData() {
		updateRefs();

		if (mTask == null) {
			finish();
			Toast.makeText(this, "Task no longer exists.", Toast.LENGTH_LONG).show();
		} else {
			mEditTitle.setText(mTask.title);
			mEditNotes.setText(mTask.notes);
			mCheckCompleted.setChecked(mTask.completed);
			
			if (!mEditNotes.getText().toString().trim().equals(""))
				mBtnRemoveNotes.setVisibility(View.VISIBLE);
			else
				mBtnRemoveNotes.setVisibility(View.GONE);
				
			// These assign references, not copies, so mDueDate and mReminder start out as the
			// task's own Calendar objects.
			mDueDate = mTask.dueDate;
			mDueTimeSet = mTask.dueTimeSet;
			mDueTimeHour = mTask.dueHour;
			mDueTimeMinute = mTask.dueMinute;
			mReminder = mTask.reminderDate;
			mCheckReminder.setChecked(mReminder != null);
			
			// Relies on repeatType equalling the spinner position of its RepeatType.
			mRepeatTypeSpinner.setSelection(mTask.repeatType);

			for (int flag : TaskData.REPEAT_WEEKLY_FLAGS) {
				CheckBox dayView = mRepeatWeeklyDayViews.get(flag);
				// A day is checked when its flag bit is set in repeatWeeklyMask.
				if ((mTask.repeatWeeklyMask & flag) > 0)
					dayView.setChecked(true);
				else
					dayView.setChecked(false);
			}
			
			// Zero means no monthly day is stored. The field is prefilled with today's day of
			// month instead, e.g. 17 when opened on the 17th.
			int monthlyDay = mTask.repeatMonthlyDay;
			if (monthlyDay == 0)
				monthlyDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			mRepeatMonthlyDayView.setText(String.valueOf(monthlyDay));
			
			// Reminder controls show only when the "reminders" item is unlocked. Otherwise the
			// upgrade button appears.
			checkReminderActivatedAndToggle();
			
			updateReminderTimeButton();
			updateDueDateButton();
			updateRepeatNotice();
		}
	}
	
	private void checkReminderActivatedAndToggle() {
		if (GtiStoreManager.hasItemUnlocked("reminders")) {
			mRemindersView.setVisibility(View.VISIBLE);
			mBtnRemindersUpgrade.setVisibility(View.GONE);			
		} else {
			mRemindersView.setVisibility(View.GONE);
			mBtnRemindersUpgrade.setVisibility(View.VISIBLE);			
		}
	}
	
	/**
	 * Each edited value is compared with the task, and only changed ones are written. Title, due
	 * date and notes also get a modified timestamp, completion goes through setCompleted, and due
	 * time and reminder are copied as they are. The list move, repeat settings and rescheduling
	 * follow inside the same dataSync lock. UiAccount.poke and the notification refresh run after
	 * the lock is released.
	 */
	private void save() {
		updateRefs();

		if (mTask != null) {
			Log.d("TaskEditActivity", "Saving edits...");
			
			synchronized (UiAccount.get().dataSync) {
				boolean titleChanged;
				boolean completedChanged;
				boolean dueChanged;
				boolean dueTimeChanged;
				boolean reminderChanged;
				boolean notesChanged;
				
				String title = mEditTitle.getText().toString();
				titleChanged = !title.equals(mTask.title);
				boolean completed = mCheckCompleted.isChecked();
				completedChanged = completed != mTask.completed;
				Calendar due = mDueDate;
				// Same instant counts as unchanged, and null against null is also unchanged.
				dueChanged = !calendarEquals(mTask.dueDate, due);
				dueTimeChanged = mTask.dueTimeSet != mDueTimeSet || (mDueTimeSet && (mTask.dueHour != mDueTimeHour || mTask.dueMinute != mDueTimeMinute));
				reminderChanged = !calendarEquals(mTask.reminderDate, mReminder);
				String notes = mEditNotes.getText().toString();
				// A null task note is compared as "", so an untouched empty field reports no
				// change.
				notesChanged = !notes.equals(mTask.notes != null ? mTask.notes : "");
				
				if (titleChanged) {
					mTask.title = title;
					mTask.titleModified = new Date();
				}
				
				if (completedChanged)
					mTask.setCompleted(completed);
				
				if (dueChanged) {
					mTask.dueDate = due;
					mTask.dueDateModified = new Date();
				}
				
				if (dueTimeChanged) {
					mTask.dueTimeSet = mDueTimeSet;
					mTask.dueHour = mDueTimeHour;
					mTask.dueMinute = mDueTimeMinute;
				}
				
				if (reminderChanged) {
					mTask.reminderDate = mReminder;
				}
				
				if (notesChanged) {
					mTask.notes = notes;
					mTask.notesModified = new Date();
				}
				
				// List changing feature:
				int pos = mListSpinner.getSelectedItemPosition();
				if (pos != Spinner.INVALID_POSITION) {
					String listId = mListSpinnerMap.get(pos);
					ListData curList = mTask.list;
					
					if (listId != null && !listId.equals(curList.localId)) {
						// Create a copy of the task and its descendants in the
						// other list and mark the old ones as deleted.
						
						ListData newList = UiAccount.get().data.getListByLocalLocked(listId);
						List<TaskData> children = mTask.list.getDescendantsOfTask(mTask, 3);
						
						// Cleared before cloning, so the copy carries no parent id into the new
						// list, and the old task loses its parent as well.
						mTask.parentId = null;
						
						// The copy gets regenerated ids, a null id, the new list, a fresh created
						// date and no deleted date. Each descendant is copied the same way without
						// id regeneration, and the originals are marked deleted through
						// deletedDate.
						TaskData newTask = mTask.getClone();
						newTask.regenerateIdsRecursive();
						newTask.id = null;
						newTask.list = newList;
						newTask.createdDate = new Date();
						newTask.deletedDate = null;
						newList.tasks.add(newTask);
						
						for (TaskData oldChild : children) {
							TaskData newChild = oldChild.getClone();
							newChild.id = null;
							newChild.list = newList;
							newChild.createdDate = new Date();
							newChild.deletedDate = null;
							newList.tasks.add(newChild);

							oldChild.deletedDate = new Date();
						}

						mTask.deletedDate = new Date();
						// The repeat settings below go to the copy in the new list.
						mTask = newTask;
					}
				}
				
				// Switching from one-time to repeating starts lastRepeatDate at now, and switching
				// back clears it. A change between repeating types keeps it.
				if (mTask.repeatType == 0 && mRepeatTypeSpinner.getSelectedItemPosition() != 0) {
					mTask.lastRepeatDate = Calendar.getInstance();
				} else if (mTask.repeatType != 0 && mRepeatTypeSpinner.getSelectedItemPosition() == 0) {
					mTask.lastRepeatDate = null;
				}
					
				mTask.repeatType = mRepeatTypeSpinner.getSelectedItemPosition();
				
				// The weekly mask is rebuilt from the checkboxes for every repeat type, not only
				// for weekly.
				mTask.repeatWeeklyMask = 0;
				for (int flag : TaskData.REPEAT_WEEKLY_FLAGS) {
					CheckBox dayView = mRepeatWeeklyDayViews.get(flag);
					if (dayView.isChecked())
						mTask.repeatWeeklyMask |= flag;
				}
				
				// The monthly day is read only for monthly repeats. If the text does not parse
				// (e.g. an empty field), a toast is shown and the previous value stays.
				if (mTask.repeatType == 3) {
					try {
						mTask.repeatMonthlyDay = Integer.parseInt(mRepeatMonthlyDayView.getText().toString());
					} catch (NumberFormatException e) {
						Toast.makeText(this, "Error: \"" + mRepeatMonthlyDayView.getText().toString() + "\" isn't a valid day for monthly repeating (the day must be in the range 0-31).", Toast.LENGTH_SHORT).show();
					}
				}
				
				// Reminders and repeats are rescheduled while the lock is still held, after the
				// task values have been written.
				ReminderManager.setNextReminder();
				RepeatingTasksManager.scheduleNextRepeat();
			}
	
			UiAccount.poke();
			PersistentNotificationManager.reconfigure(TaskEditActivity.this);
		}
	}
	
	/**
	 * Two nulls (or the same object) are equal, a single null is unequal, and otherwise the
	 * instants are compared. So two calendars in different zones that mark the same moment count
	 * as equal.
	 */
	private static boolean calendarEquals(Calendar a, Calendar b) {
		if (a == b) return true;
		
		return (a != null && b != null && a.getTimeInMillis() == b.getTimeInMillis());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_taskedit, menu);
		return true;
	}

	/**
	 * Home-up and save only finish, and the write happens in onPause. Cancel sets mCancel first so
	 * onPause skips save.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    
	    if (id == android.R.id.home) {
	    	finish();
	    	return true;
	    } else if (id == R.id.action_saveedit) {
	    	finish();
	    	return true;
	    } else if (id == R.id.action_canceledit) {
	    	mCancel = true;
	    	finish();
	    	return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The reminder pickers report back to this activity's onDateSet and onTimeSet. The upgrade
	 * button opens the store with request code 1, which onActivityResult matches.
	 */
	@Override
	public void onClick(View v) {
		if (v == mBtnReminderDate) {
			int year = mReminder.get(Calendar.YEAR);
			int month = mReminder.get(Calendar.MONTH);
			int date = mReminder.get(Calendar.DAY_OF_MONTH);
			
			DatePickerDialog dialog = new DatePickerDialog(this, this, year, month, date);
			dialog.show();
		} else if (v == mBtnReminderTime) {
			int hour = mReminder.get(Calendar.HOUR_OF_DAY);
			int minute = mReminder.get(Calendar.MINUTE);
			TimePickerDialog dialog = new TimePickerDialog(this, this, hour, minute, DateFormat.is24HourFormat(this));
			dialog.show();
		} else if (v == mBtnRemindersUpgrade) {
			Intent intent = new Intent(this, StoreActivity.class);
			startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * Whatever the result code, returning from the store re-checks the unlock so the reminder
	 * controls appear straight after a purchase.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			checkReminderActivatedAndToggle();
			break;
		}
	}

	/**
	 * A positive answer opens the store with the same request code 1.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Intent intent = new Intent(this, StoreActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Only the reminder's date fields change, and its time of day stays.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		mReminder.set(Calendar.YEAR, year);
		mReminder.set(Calendar.MONTH, monthOfYear);
		mReminder.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		updateReminderTimeButton();
	}
	
	/**
	 * Only the hour and minute change. The seconds stay as they were (zero for a reminder created
	 * by the checkbox).
	 */
	@Override
	public void onTimeSet(TimePicker tp, int hour, int minute) {
		mReminder.set(Calendar.HOUR_OF_DAY, hour);
		mReminder.set(Calendar.MINUTE, minute);
		updateReminderTimeButton();
	}
	
	/**
	 * Formats the reminder with the user's medium date format and time format. Hiding both buttons
	 * when there is no reminder is what keeps onClick from reading a null mReminder.
	 */
	private void updateReminderTimeButton() {
		if (mReminder != null) {
			java.text.DateFormat df = DateFormat.getMediumDateFormat(this);
			mBtnReminderDate.setText(df.format(mReminder.getTime()));
			df = DateFormat.getTimeFormat(this);
			mBtnReminderTime.setText(df.format(mReminder.getTime()));
			mBtnReminderDate.setVisibility(View.VISIBLE);
			mBtnReminderTime.setVisibility(View.VISIBLE);
		} else {
			mBtnReminderDate.setVisibility(View.GONE);
			mBtnReminderTime.setVisibility(View.GONE);
		}
	}
	
	/**
	 * With a due date, the date text, its remove button and the due-time row are shown and the
	 * today and tomorrow shortcuts are hidden. With none, the reverse applies. The due time is
	 * shown only when both a date and a time are set.
	 */
	private void updateDueDateButton() {
		if (mDueDate != null) {
			mBtnDueDate.setText(App.singleton.getDueDateFormatter().format(mDueDate.getTime()));
			mBtnRemoveDueDate.setVisibility(View.VISIBLE);
			mBtnSetToday.setVisibility(View.GONE);
			mBtnSetTomorrow.setVisibility(View.GONE);
			mDueTimeView.setVisibility(View.VISIBLE);
		} else {
			mBtnDueDate.setText(R.string.set_due_date);
			mBtnRemoveDueDate.setVisibility(View.GONE);
			mBtnSetToday.setVisibility(View.VISIBLE);
			mBtnSetTomorrow.setVisibility(View.VISIBLE);
			mDueTimeView.setVisibility(View.GONE);
		}
		
		if (mDueDate != null && mDueTimeSet) {
			// Today's calendar serves only to format the stored hour and minute, and its date part
			// is never shown.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, mDueTimeHour);
			cal.set(Calendar.MINUTE, mDueTimeMinute);
			
			java.text.DateFormat df = DateFormat.getTimeFormat(this);
			String dateString = df.format(cal.getTime());
			
			mBtnDueTime.setText(getString(R.string.time_at, dateString));
			mBtnRemoveDueTime.setVisibility(View.VISIBLE);
		} else {
			mBtnDueTime.setText(R.string.set_due_time);
			mBtnRemoveDueTime.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds the notice from the current widget values, not the saved ones, except that the start
	 * point is the task's lastRepeatDate, or now if it has none. One-time hides both notices. An
	 * unparsable monthly day or a weekly repeat with no days shows a fixed message and skips the
	 * date calculation.
	 */
	private void updateRepeatNotice() {
		Calendar lastRepeatDate;
		Calendar nextRepeat;
		String repeatDate;
		
		if (mTask.lastRepeatDate != null)
			lastRepeatDate = mTask.lastRepeatDate;
		else
			lastRepeatDate = Calendar.getInstance();
			
		RepeatType type = (RepeatType)mRepeatTypeSpinner.getSelectedItem();
		String repeatInterval = null;
		int repeatWeeklyMask = 0;
		int repeatMonthlyDay = 0;
		
		if (type.id == 0) {
			mRepeatNoticeView.setVisibility(View.GONE);
			mRepeatDeletionNoticeView.setVisibility(View.GONE);
			return;
		} else {
			mRepeatNoticeView.setVisibility(View.VISIBLE);
			mRepeatDeletionNoticeView.setVisibility(View.VISIBLE);

			if (type.id == 1) {
				repeatInterval = "daily";
			} else if (type.id == 3) {
				try {
					repeatMonthlyDay = Integer.valueOf(mRepeatMonthlyDayView.getText().toString());
					repeatInterval = "monthly on the " + Utils.numberTh(repeatMonthlyDay);
				} catch (NumberFormatException e) {
					mRepeatNoticeView.setText(R.string.repeat_monthly_day_is_invalid);
					return;
				}
			} else if (type.id == 2) {
				repeatInterval = "weekly on ";
				int dayIndex = 0;
				String[] shortDays = new String[] { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

				List<String> composite = new ArrayList<String>();
				
				for (int flag : TaskData.REPEAT_WEEKLY_FLAGS) {
					CheckBox checkBox = mRepeatWeeklyDayViews.get(flag);
					if (checkBox.isChecked()) {
						composite.add(shortDays[dayIndex]);
						repeatWeeklyMask |= flag;
					}
					
					dayIndex++;
				}
				if (composite.size() == 0) {
					mRepeatNoticeView.setText(R.string.repeat_weekly_interval_blank);
					return;
				} else {
					// The last chosen day gets "and" in front of it. Mon, Wed and Fri join as
					// "weekly on Mon, Wed, and Fri", and two days as "Mon, and Fri".
					if (composite.size() > 1) {
						String lastElem = composite.remove(composite.size() - 1);
						composite.add("and " + lastElem);
					}
					repeatInterval += TextUtils.join(", ", composite);
				}
			} else if (type.id == 4) {
				repeatInterval = "yearly";
			}
			
			nextRepeat = RepeatingTasksManager.getNextRepeat(lastRepeatDate, type.id, repeatWeeklyMask, repeatMonthlyDay);
			
			if (nextRepeat != null) {
				Calendar now = Calendar.getInstance();
				Calendar tomorrow = Calendar.getInstance();
				tomorrow.add(Calendar.DAY_OF_MONTH, 1);
				
				// Tomorrow reads as "tomorrow". Otherwise the text gives the day's ordinal from
				// Utils.numberTh, preceded by "the " in the current month and year or by the
				// month's short name otherwise, and followed by the year when that differs.
				if (Utils.isDateEqual(nextRepeat, tomorrow)) {
					repeatDate = "tomorrow";
				} else {
					repeatDate = "on ";
					
					Locale locale = Locale.getDefault();
					if (nextRepeat.get(Calendar.MONTH) == now.get(Calendar.MONTH) && nextRepeat.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
						repeatDate += "the ";
					} else {
						repeatDate += nextRepeat.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale) + " ";
					}
					
					repeatDate += Utils.numberTh(nextRepeat.get(Calendar.DAY_OF_MONTH));
					
					if (nextRepeat.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
						repeatDate += " " + nextRepeat.get(Calendar.YEAR);
					}
				}
			} else {
				// Written as HTML entities because the whole text goes through Html.fromHtml
				// below.
				repeatDate = "&lt;error&gt;";
			}

			// Both parts are wrapped in red font tags, placed into the repeat_notice_info string
			// and parsed as HTML.
			repeatDate = "<font color='red'>" + repeatDate + "</font>";
			repeatInterval = "<font color='red'>" + repeatInterval + "</font>";
			mRepeatNoticeView.setText(Html.fromHtml(getString(R.string.repeat_notice_info, repeatDate, repeatInterval)));
		}
	}
	/**
	 * Shows the weekly or monthly option panel that matches the selected type, hides the other,
	 * then refreshes the notice.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view,
			int position, long rowId) {
		RepeatType type = (RepeatType)mRepeatTypeSpinner.getSelectedItem();

		if (type.id == 2)
			mRepeatWeeklyOptionsView.setVisibility(View.VISIBLE);
		else
			mRepeatWeeklyOptionsView.setVisibility(View.GONE);

		if (type.id == 3)
			mRepeatMonthlyOptionsView.setVisibility(View.VISIBLE);
		else
			mRepeatMonthlyOptionsView.setVisibility(View.GONE);
		
		updateRepeatNotice();
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}
}
