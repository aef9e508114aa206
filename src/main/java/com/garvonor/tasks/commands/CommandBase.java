package com.garvonor.tasks.commands;

import android.os.Handler;

import com.garvonor.tasks.Account;
import com.garvonor.tasks.IguanaData;

import java.io.IOException;

/**
 * A unit of work on one account. execute runs it on the calling thread; execAsync runs it on a
 * thread of its own and hands the result to the callback on the handler's thread, or on the
 * worker thread when there is no handler. A crash reaches onRunCrashed and reports failure.
 */
public abstract class CommandBase {
	public interface ReturnCallback {
		void onFinish(ReturnData data);
	}

	public static class ReturnData {
		public boolean success;
		public IguanaData data;

		public ReturnData(boolean success) {
			this(success, null);
		}

		public ReturnData(boolean success, IguanaData data) {
			this.success = success;
			this.data = data;
		}
	}

	public Account account;
	private final ReturnCallback mCallback;
	private Handler mHandler;

	public CommandBase(ReturnCallback callback) {
		mCallback = callback;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public abstract ReturnData onRun() throws IOException;

	public void onRunCrashed(Exception e) {
		e.printStackTrace();
	}

	public ReturnData execute() {
		ReturnData result;
		try {
			result = onRun();
		} catch (Exception e) {
			onRunCrashed(e);
			result = null;
		}
		return result != null ? result : new ReturnData(false);
	}

	public void execAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				finish(execute());
			}
		}, getClass().getSimpleName()).start();
	}

	void finish(final ReturnData result) {
		if (mCallback == null) return;
		if (mHandler == null) {
			mCallback.onFinish(result);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onFinish(result);
				}
			});
		}
	}
}
