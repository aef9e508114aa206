/*
 * Provides mutual exclusion between processes through a file holding the holder's start time in
 * milliseconds. lock polls isLocked until the file can't be opened, is empty, unreadable or at
 * least two minutes old, then writes the current time under a brief channel lock; unlock deletes
 * the file. The channel lock is held only while checking or writing, so the timestamp itself marks
 * ownership, and since it is written once per lock, a holding longer than two minutes reads as
 * free.
 */
package com.garvonor.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class FileMutex {
    private File mFile;

    public FileMutex(File file) {
        this.mFile = file;
    }

    //check whether the file is locked.
    public boolean isLocked() {
        FileLock lock = null;

        try {
            // Mode "rw" creates the file when absent, so after unlock the next check sees an empty
            // file and reports free.
            RandomAccessFile raf = new RandomAccessFile(this.mFile, "rw");

            try {
                lock = raf.getChannel().tryLock();
            } catch (IOException e) {
                return true;
            } catch (OverlappingFileLockException e) {
                return true;
            } finally {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }

            // A null from tryLock means another process holds the channel lock right now, which
            // counts as locked.
            if (lock == null) return true;
        } catch (FileNotFoundException e) {
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException e1) {
                }
            }
            return false;
        }

        BufferedReader reader;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.mFile)));
        } catch (FileNotFoundException e) {
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException e1) {

                }
            }
            return false;
        }

        String line;
        try {
            line = reader.readLine();
            reader.close();
        } catch (IOException e) {
            try {
                reader.close();
                if (lock != null) {
                    lock.release();
                }
            } catch (IOException e1) {

            }
            return false;
        }

        try {
            if (lock != null) {
                lock.release();
            }
        } catch (IOException e) {

        }

        //File is empty, treat as unlocked.
        if (line == null) return false;

        long last = 0;

        try {
            // A line that is not a number leaves last at 0, which always reads as stale.
            last = Long.parseLong(line);
        } catch (NumberFormatException e) {

        }

        // A timestamp older than 2 minutes counts as stale.
        if (System.currentTimeMillis() >= last + 120000) {
            // With a stamp T, a check at T + 119999 ms reports locked and one at T + 120000 ms
            // reports free.
            return false;
        }

        return true;
    }

    /**
     * Polls once a second until the file reads unlocked. If tryLock then fails, it starts over.
     * An interrupted wait, or a stamp that can't be written, throws instead of taking the mutex.
     */
    public void lock() {
        while (isLocked()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag before throwing lets callers further up still see
                // the interruption.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e.getMessage());
            }
        }

        RandomAccessFile raf;
        FileLock lock = null;

        try {
            raf = new RandomAccessFile(this.mFile, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }

        try {
            lock = raf.getChannel().tryLock();
        } catch (IOException | OverlappingFileLockException e) {
            try {
                raf.close();
            } catch (IOException e1) {

            }
        }

        if (lock == null) {
            //didn't lock, so try again.
            try {
                raf.close();
            } catch (IOException e) {

            }
            // Recursing restarts the whole wait, so another process that won the race is waited
            // out again.
            lock();
        } else {
            FileWriter writer = null;

            try {
                // FileWriter truncates the file, so only the fresh stamp remains.
                writer = new FileWriter(this.mFile);

                writer.write(System.currentTimeMillis() + "");

                writer.close();
            } catch (IOException e) {
                if(writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e1) {
                    }
                }
                throw new RuntimeException(e.getMessage());
            } finally {
                try {
                    lock.release();
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void unlock() {
        //deleting the file marks the mutex as free.
        this.mFile.delete();
    }
}
