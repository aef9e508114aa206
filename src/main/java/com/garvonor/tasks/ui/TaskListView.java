/*
 * Hosts a task list on the fancy list surface and overlays a single-line text field for typing a
 * new task title. setList picks a renderer from the list id, mapping ":agenda" and ":all" to their
 * own renderers and any other id to a regular list. setAddingTask shows or hides the field, passes
 * the state to the TaskListRenderer and places the field over its add row at the top or bottom.
 * The IME Go action and the Enter key confirm through confirmAddTask, Back asks the
 * AddTaskListener to cancel, and batch mode keeps the field open for the next title.
 */
package com.garvonor.tasks.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.garvonor.tasks.App;
import com.garvonor.tasks.R;
import com.garvonor.tasks.Utils;
import com.garvonor.tasks.prefs.Preferences;

public class TaskListView extends FancyListView 
		implements OnKeyListener, OnEditorActionListener {

	/**
	 * Must be set with setAddTaskListener before any confirm, Back or Enter reaches this view, as
	 * those paths call it without a null check.
	 */
	public interface AddTaskListener {
		public void onConfirmAddTask();
		public void onCancelAddTask();
	}
	
	private EditText mEntryView;
	
	private boolean mAddingTask;
	private boolean mAddingTaskTop;
	/**
	 * In batch mode confirming keeps the field open and clears it for the next title.
	 */
	private boolean mAddingTaskBatch;
	private String mListId;
	
	private AddTaskListener mAddTaskListener;
	
	public TaskListView(Context context) {
		super(context);
		init(context);
	}

	public TaskListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context con) {

		int pad15 = Utils.dp(15);
		
		LayoutInflater vi = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEntryView = (EditText)vi.inflate(R.layout.view_entry, null);
		mEntryView.setVisibility(View.GONE);
		mEntryView.setBackgroundResource(0);
		mEntryView.setSingleLine();
		mEntryView.setImeOptions(EditorInfo.IME_ACTION_GO);
		mEntryView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		mEntryView.setOnEditorActionListener(this);
		mEntryView.setOnKeyListener(this);
		mEntryView.setPadding(pad15, pad15, pad15, pad15);
		
		Utils.setRoboto(mEntryView);
		// Clears this view's children, then places mSurface in a RelativeLayout with the entry
		// field added after it so the field lies on top.
		removeAllViews();
		RelativeLayout rl = new RelativeLayout(con);
		rl.addView(mSurface);
		
		rl.addView(mEntryView, buildEntryLayoutParams());
		addView(rl);
	}
	
	private RelativeLayout.LayoutParams buildEntryLayoutParams() {
		RelativeLayout.LayoutParams entryProps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		TaskListRenderer r = (TaskListRenderer)getRenderer();
		// At the top the margin stays 0; otherwise the field is pushed down to the add row's Y
		// from the renderer.
		if (!mAddingTaskTop) {
			entryProps.topMargin += r.getAddTaskRowY(); 
		}
		
		return entryProps;
	}

	@Override
	protected boolean shouldCaptureEvent(MotionEvent ev) {
		boolean retVal = super.shouldCaptureEvent(ev);
		
		if (retVal) {
			int rawX = (int)ev.getRawX();
			int rawY = (int)ev.getRawY();
			
			int[] loc = new int[2];
			int width = mEntryView.getWidth();
			int height = mEntryView.getHeight();
			mEntryView.getLocationOnScreen(loc);
			// A touch strictly inside the field's screen bounds is left to the field: with the
			// field at (0, 500) and 150 tall, a touch at y 520 is not captured.
			if (rawX > loc[0] && rawY > loc[1] && rawX < loc[0]+width && rawY < loc[1]+height) {
				retVal = false;
			}
		}
		
		return retVal;
	}
	
	public void setList(String listId) {
		mListId = listId;
		resetRenderer();
		
		// Ids starting with ":" skip the TaskListRenderer cast and its setList call.
		if (!mListId.startsWith(":")) {
			TaskListRenderer r = (TaskListRenderer)getRenderer();
			r.setList(mListId);
		}
	}
	
	@Override
	protected FancyListRenderer createRenderer() {
		if (":agenda".equals(mListId)) {
			return new TaskAgendaListRenderer(mSurface);
		} else if (":all".equals(mListId)) {
			return new TaskAllTasksListRenderer(mSurface);
		} else {
			return new TaskListRenderer(mSurface, mListId);
		}
	}
	
	public void notifyListUpdate() {
		FancyListRenderer r = getRenderer();
		r.notifyListUpdate();
	}
	
	public String getAddingTaskTitle() {
		return mEntryView.getText().toString();
	}
	
	public void setAddingTaskTitle(String title) {
		mEntryView.setText(title);
	}
	
	/**
	 * Precondition: the current renderer must be a TaskListRenderer, since it is cast
	 * unconditionally.
	 */
	public void setAddingTask(boolean adding, boolean atTop, boolean batch) {
		Preferences prefs = new Preferences(getContext());
		
		TaskListRenderer r = (TaskListRenderer)getRenderer();
		
		mAddingTask = adding;
		mAddingTaskTop = atTop;
		mAddingTaskBatch = batch;
		
		r.setAddingTask(adding, atTop);
		// Opening rebuilds the list so the add row is counted before the field is placed at its
		// row.
		if (adding) {
			notifyListUpdate();
		}

		// The font size preference is stored as a string and parsed; with none set it is 16,
		// applied in the field's default sp unit.
		int fontSize = Integer.parseInt(prefs.getString("fontSize", "16"));
		mEntryView.setTextSize(fontSize);
		mEntryView.setTextColor(App.singleton.theme.getTextColor());
		
		mEntryView.setLayoutParams(buildEntryLayoutParams());
		mEntryView.setVisibility(adding ? View.VISIBLE : View.GONE);
		
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (adding) {
			mEntryView.setText("");
			mEntryView.requestFocus();

			boolean openIme = prefs.getBoolean("openImeOnTask", true);
			// The soft keyboard opens only when the preference allows it and no hardware keyboard
			// is exposed.
			if (openIme && getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
				imm.showSoftInput(mEntryView, InputMethodManager.SHOW_IMPLICIT);
			}
		} else {
			imm.hideSoftInputFromWindow(mEntryView.getWindowToken(), 0);
			// The surface layout is requested 1000 ms later on a Handler bound to the calling
			// thread's looper.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					requestSurfaceLayout();
				}
			}, 1000);
		}
	}
	

	public void confirmAddTask() {
		// Hiding first leaves the typed text in place, since closing does not clear it, so the
		// listener can still read it via getAddingTaskTitle.
		if (!mAddingTaskBatch) {
			setAddingTask(false, mAddingTaskTop, false);
		}
		mAddTaskListener.onConfirmAddTask();
		// In batch mode the text is cleared only after the listener has run, and the field is
		// re-placed at the add row's current Y.
		if (mAddingTaskBatch) {
			setAddingTaskTitle("");
			mEntryView.setLayoutParams(buildEntryLayoutParams());
		}
	}
	
	public void cancelAddTask() {
		// Closing does not refresh the list, so it is done here explicitly to drop the add row.
		setAddingTask(false, false, false);
		notifyListUpdate();
	}
	
	public void setAddTaskListener(AddTaskListener listener) {
		mAddTaskListener = listener;
	}
	
	public boolean isAddingTask() {
		return mAddingTask;
	}
	
	public boolean isAddingTaskAtTop() {
		return mAddingTaskTop;
	}
	
	public int getAddingTaskSelectionStart() {
		return mEntryView.getSelectionStart();
	}
	
	public int getAddingTaskSelectionEnd() {
		return mEntryView.getSelectionEnd();
	}
	
	public void setAddingTaskSelection(int start, int end) {
		mEntryView.setSelection(start, end);
	}

	public View getEntryView() {
		return mEntryView;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean retval = false;
		if (actionId == EditorInfo.IME_ACTION_GO) {
			confirmAddTask();
			retval = true;
		}
		return retval;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean retval = false;
		// Only key release is handled; Back goes to the listener rather than to cancelAddTask, and
		// both keys are consumed.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_BACK:
				mAddTaskListener.onCancelAddTask();
				retval = true;
				break;
			case KeyEvent.KEYCODE_ENTER:			
				confirmAddTask();
				retval = true;
				break;
			}
		}
		return retval;
	}
}
