/*
 * Buffers timestamped lines for one sync and appends them to sync.log in the app's files directory
 * on flush; nothing reaches the file until flush is called. The file is only appended to, so it
 * holds successive syncs, told apart by the id on each line, and getReportIntent reads all of it
 * back.
 */
package com.garvonor.tasks.logs;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garvonor.tasks.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Log of one sync, kept in memory and appended to the app's sync log file on flush. Each line
 * carries the time and the sync's id. getReportIntent sends that file's text by email.
 */
public class SyncLogger {
    private static final String TAG = "SyncLogger";
    private static final String FILE_NAME = "sync.log";

    private final File mFile;
    private final String mSyncId;
    private final StringBuilder mBuffer = new StringBuilder();
    /**
     * SimpleDateFormat keeps state while it formats, so it is only used inside the synchronized
     * log method.
     */
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public SyncLogger(Context context, String syncId) {
        mFile = new File(context.getFilesDir(), FILE_NAME);
        mSyncId = syncId;
    }

    public static String getRandomSyncId() {
        // UUID text begins with eight hex digits before its first hyphen, so the id is those eight
        // characters.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    public synchronized void log(String message) {
        mBuffer.append(mTimeFormat.format(new Date())).append(" [").append(mSyncId).append("] ")
                .append(message).append('\n');
    }

    /** Logs the message and mirrors it to the system log. */
    public void logMirror(String message) {
        log(message);
        Log.d(TAG, message);
    }

    public void logException(Exception e) {
        logMirror(Log.getStackTraceString(e));
    }

    public synchronized void flush() {
        try {
            // The true flag appends, so lines from earlier syncs stay in the file.
            FileOutputStream out = new FileOutputStream(mFile, true);
            try {
                out.write(mBuffer.toString().getBytes("UTF-8"));
                // The buffer is cleared only after the write returns, so if writing throws, the
                // lines stay buffered for the next flush.
                mBuffer.setLength(0);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not write the sync log", e);
        }
    }

    /** An email with the whole sync log as its text. */
    public static Intent getReportIntent() {
        File file = new File(App.singleton.getFilesDir(), FILE_NAME);
        String text;
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A missing file also lands here, since FileNotFoundException is an IOException, so
            // the email is still built when no log exists yet.
            text = "No sync log.";
        }
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{App.FEEDBACK_EMAIL})
                .putExtra(Intent.EXTRA_SUBJECT, "Sync log, " + App.singleton.getBuildName())
                .putExtra(Intent.EXTRA_TEXT, text);
    }
}
