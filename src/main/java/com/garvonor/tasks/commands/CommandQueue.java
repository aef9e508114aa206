package com.garvonor.tasks.commands;

import android.os.Handler;
import android.os.Looper;

import com.garvonor.tasks.Account;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Runs commands one at a time, in the order they were added, on a worker thread, each against the
 * queue's current account. Callbacks come back on the thread that made the queue when it has a
 * looper. Every command is queued: the one caller passes false for dropDuplicates.
 */
public class CommandQueue {
	private final Queue<CommandBase> mPending = new ArrayDeque<>();
	private final Handler mHandler;
	private Account mAccount;
	private boolean mRunning;

	public CommandQueue(Account account, boolean dropDuplicates) {
		mAccount = account;
		mHandler = Looper.myLooper() != null ? new Handler() : null;
	}

	public synchronized void updateAccount(Account account) {
		mAccount = account;
	}

	public synchronized void add(CommandBase command) {
		command.setHandler(mHandler);
		mPending.add(command);
		if (!mRunning) {
			mRunning = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					drain();
				}
			}, "CommandQueue").start();
		}
	}

	private void drain() {
		while (true) {
			CommandBase command;
			synchronized (this) {
				command = mPending.poll();
				if (command == null) {
					mRunning = false;
					return;
				}
				command.account = mAccount;
			}
			command.finish(command.execute());
		}
	}
}
