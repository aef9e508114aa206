/*
 * Holds one Google account's state: its email, the in-memory IguanaData guarded by dataSync, an
 * OAuth credential shared with a Tasks API client, a file mutex and the sync listeners. authorize
 * or authorizeFirst puts an access token into credential, and the Tasks service built in the
 * constructor attaches that credential to its requests. loadCached restores data from a serialized
 * file in app-private storage and upgrades old versions; saveToCacheLocked and poke write it back.
 * downloadUserInfo fetches the profile through Google Play services, and processUserPhoto stores a
 * circular copy of the photo that getPhoto later reads from the cache directory.
 */
package com.garvonor.tasks;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.services.CommonGoogleClientRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Account {
    /**
     * Callbacks fired by notifySyncBegin and notifySyncEnd on whatever thread calls those methods;
     * modified is passed through from that caller unchanged.
     */
    public interface OnSyncListener {
        void onSyncBegin();
        void onSyncEnd(boolean modified);
    }

    /**
     * Receives the outcome of authorizeFirst: success true with a null code, or false with one of
     * the codes noSuchAccount, canceled, exception or nullAccessToken.
     */
    public interface OnAuthorizeResult {
        void onResult(boolean success, String code);
    }

    /**
     * Cached task lists, null until loadCached succeeds or another caller assigns it; loadCached
     * swaps it while holding dataSync.
     */
    public IguanaData data;
    /**
     * Monitor for data: loadCached assigns data under it, and poke stamps and saves data under it.
     */
    public Object dataSync = new Object();
    public String email;
    /**
     * Starts with no token and is handed to the Tasks builder below, so setting its access token
     * in authorize or authorizeFirst affects every later service request.
     */
    public GoogleCredential credential;
    public Tasks service;
    public FileMutex mutex;

    /**
     * A ConcurrentLinkedQueue lets the notify loops iterate while other threads add or remove
     * listeners, without a ConcurrentModificationException.
     */
    private Queue<OnSyncListener> mSyncListeners;

    public Account(String email) {
        this.email = email;
        // The lock file name uses the full email, while the cache file in loadCached and
        // saveToCacheLocked uses only the part before the @.
        this.mutex = new FileMutex(new File(App.singleton.getFilesDir(), "data" + email + ".lock"));
        this.mSyncListeners = new ConcurrentLinkedQueue<>();

        credential = new GoogleCredential();

        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = new JacksonFactory();
        // The client sends the API key as a parameter on every request and takes its root URL from
        // App.serverUrl, given the default root.
        service = new Tasks.Builder(transport, jsonFactory, credential)
                .setApplicationName(App.singleton.getIdentity())
                .setGoogleClientRequestInitializer(new CommonGoogleClientRequestInitializer(App.singleton.getApiKey()))
                .setRootUrl(App.serverUrl(Tasks.DEFAULT_ROOT_URL))
                .build();
    }

    public void notifySyncBegin() {
        for(OnSyncListener listener : mSyncListeners) {
            listener.onSyncBegin();
        }
    }

    public void notifySyncEnd(boolean modified) {
        for(OnSyncListener listener : mSyncListeners) {
            listener.onSyncEnd(modified);
        }
    }

    /**
     * Reads the circular PNG that processUserPhoto wrote; returns null when the file is missing or
     * can't be decoded, because decodeFile returns null in those cases.
     */
    public Bitmap getPhoto() {
        Bitmap thePic = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            File cacheFile = new File(App.singleton.getCacheDir(), getPhotoFileLocation());
            thePic = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thePic;
    }

    /**
     * Blocks the calling thread for up to about four seconds while the Play services client
     * connects, then copies the profile id and display name into the data argument, which need not
     * be this.data, and downloads the photo. Returns false if the connection does not complete or
     * no current person is available.
     */
    public boolean downloadUserInfo(final IguanaData data) {
        GoogleApiClient plusClient = new GoogleApiClient.Builder(App.singleton)
                .setAccountName(email)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.e("GTI_Account", "ERR:" + connectionResult.getErrorCode());
                    }
                }).addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .build();

        plusClient.connect();

        long begin = System.currentTimeMillis();
        // Polls every 100 ms and stops once connected, once the client stops connecting (such as
        // after a failure), or after 4000 ms; an interrupted sleep also ends the wait.
        while (plusClient.isConnecting() && !plusClient.isConnected() && (System.currentTimeMillis() - begin) <= 4000) {
            try { Thread.sleep(100); } catch (Exception e) { break; }
        }

        if(!plusClient.isConnected()) {
            Log.e("GTI_Account", "Failed to get user info!");
            plusClient.disconnect();
            return false;
        }

        Person thePerson = Plus.PeopleApi.getCurrentPerson(plusClient);
        if(thePerson != null) {
            Person.Image theImage = thePerson.getImage();
            String url = null;
            if(theImage != null) {
                url = theImage.getUrl();
            }

            data.userId = thePerson.getId();
            data.userName = thePerson.getDisplayName();
            // Disconnects before the photo download, because that step reads a plain URL stream
            // and needs no client connection.
            plusClient.disconnect();
            if(url != null) {
                // Only a URL containing the exact text ?sz=50 changes: that size parameter is
                // replaced by the value of Utils.dp(50). Any other URL is used as it is.
                url = url.replace("?sz=50", "?sz=" + Utils.dp(50));
                processUserPhoto(url);
            }

            return true;
        }

        plusClient.disconnect();
        return false;
    }

    /**
     * Downloads the image at url, masks it to a circle and writes it as a PNG to the cache file
     * that getPhoto reads. If the download or decode fails, it returns early and leaves the
     * previous cached photo in place.
     */
    public void processUserPhoto(String url) {
        InputStream in = null;
        Bitmap bmpIn = null;
        try {
            in = new URL(url).openStream();
            bmpIn = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        if(bmpIn == null) {
            Log.e("GTI_Account", "Couldn't decode user photo.");
            return;
        }

        int w = bmpIn.getWidth();
        int h = bmpIn.getHeight();

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Starts from fully transparent pixels, so everything outside the circle stays transparent
        // in the saved PNG.
        canvas.drawARGB(0, 0, 0, 0);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The circle is centred on the bitmap with half the width as radius: a 100 by 100 photo
        // gives centre (50, 50) and radius 50, touching all four edges. On a non-square image the
        // circle follows the width only.
        canvas.drawCircle(w / 2, h / 2, w / 2, paint);

        Rect rect = new Rect(0, 0, w, h);
        // SRC_IN keeps source pixels only where the destination already has alpha, so the photo
        // shows only inside the circle just painted.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmpIn, rect, rect, paint);

        try {
            File cacheDir = App.singleton.getCacheDir();
            File cacheFile = new File(cacheDir, getPhotoFileLocation());
            FileOutputStream out = new FileOutputStream(cacheFile);
            // PNG keeps the alpha channel; the quality argument 100 is ignored for this lossless
            // format.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getPhotoFileLocation() {
        return "p_" + email;
    }

    /**
     * Skips a listener that is already present, judged by its equals, so each listener is notified
     * at most once per event.
     */
    public void addSyncListener(OnSyncListener list) {
        if(!mSyncListeners.contains(list)) {
            mSyncListeners.add(list);
        }
    }

    public void removeSyncListener(OnSyncListener list) {
        if(mSyncListeners.contains(list)) {
            mSyncListeners.remove(list);
        }
    }

    /**
     * Reflects only the mutex: this is true between lockMutex and unlockMutex, whichever caller
     * took the lock.
     */
    public boolean isSyncing() {
        return mutex.isLocked();
    }

    /**
     * Returns the text before the first @; when the @ is at index 5, that is the first five
     * characters. An email without an @ makes indexOf return -1, and substring then throws
     * StringIndexOutOfBoundsException.
     */
    public String getNameShort() {
        return email.substring(0, email.indexOf("@"));
    }

    /**
     * Gets an OAuth token for the Tasks, profile and email scopes synchronously and blocks the
     * calling thread. Because notifyAuthFailure is false, an account that still needs user consent
     * yields no token here; authorizeFirst covers that interactive case.
     */
    public boolean authorize(Context context) {
        GoogleAccountManager accountManager = new GoogleAccountManager(context);
        String token = null;
        // An account removed from the device can't be authorized.
        android.accounts.Account account = accountManager.getAccountByName(email);
        if (account == null) {
            Log.d("GTI_Account", getNameShort() + ": Authorization failed");
            return false;
        }
        try {
            token = accountManager.getAccountManager().blockingGetAuthToken(account, "oauth2:https://www.googleapis.com/auth/tasks https://www.googleapis.com/auth/plus.me email", false);
        } catch (OperationCanceledException e) {
            e.printStackTrace();
            Log.d("GTI_Account", getNameShort() + ": Authorization failed");
            return false;
        } catch (AuthenticatorException e) {
            e.printStackTrace();
            Log.d("GTI_Account", getNameShort() + ": Authorization failed");
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("GTI_Account", getNameShort() + ": Authorization failed");
            return false;
        }

        // A null token means none could be obtained without user interaction, so the credential
        // keeps whatever token it had.
        if (token == null) {
            Log.e("GTI_Account", "Failed to get access token.");
            Log.d("GTI_Account", getNameShort() + ": Authorization failed");
            return false;
        }

        credential.setAccessToken(token);
        return true;
    }

    /**
     * Interactive form of authorize: passing the Activity lets AccountManager show its own consent
     * screen when needed. The result arrives later through callback; with a null handler,
     * AccountManager runs the callback on the main thread.
     */
    public void authorizeFirst(final Activity context, final OnAuthorizeResult callback) {
        GoogleAccountManager accountManager = new GoogleAccountManager(context);
        android.accounts.Account account = accountManager.getAccountByName(email);
        if(account == null) {
            callback.onResult(false, "noSuchAccount");
            return;
        }
        accountManager.getAccountManager().getAuthToken(account, "oauth2:https://www.googleapis.com/auth/tasks https://www.googleapis.com/auth/plus.me email", null, context, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Bundle result = null;
                try {
                    result = future.getResult();
                } catch (OperationCanceledException e) {
                    e.printStackTrace();
                    if(callback != null) callback.onResult(false, "canceled");
                    return;
                } catch (AuthenticatorException e) {
                    e.printStackTrace();
                    if(callback != null) callback.onResult(false, "exception");
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    if(callback != null) callback.onResult(false, "exception");
                    return;
                }
                // The token sits in the result bundle under the authtoken key, which is
                // AccountManager.KEY_AUTHTOKEN.
                String token = result.getString("authtoken");
                if (token == null) {
                    Log.e("GTI_Account", "Failed to get access token.");
                    Log.d("GTI_Account", getNameShort() + ": Authorization failed");
                    if(callback != null) callback.onResult(false, "nullAccessToken");
                    return;
                }
                credential.setAccessToken(token);
                if(callback != null) callback.onResult(true, null);
            }
        }, null);
    }

    /**
     * Restores data from the serialized file named data plus the short name. Returns false and
     * leaves data untouched when the file is missing, unreadable, of an unknown class,
     * deserializes to null, or belongs to another email.
     */
    public boolean loadCached() {
        String fileName = "data" + getNameShort();
        Object obj = null;
        FileInputStream fis = null;
        try {
            fis = App.singleton.openFileInput(fileName);
            // available() serves as the file size here, so the whole file is read into memory in
            // one call and then deserialized from the byte array.
            byte[] dat = new byte[fis.available()];
            fis.read(dat);
            fis.close();
            ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(dat));
            obj = oin.readObject();
            oin.close();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            Log.e("GTI_Account", "Failed to open: " + e);
            try {
                if (fis != null) fis.close();
            } catch (IOException e1) {
            }
            return false;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e("GTI_Account", "Class not found: " + e);
            return false;
        }

        IguanaData instance = (IguanaData)obj;
        if (instance != null) {
            // Emails with the same part before the @ on different domains share one cache file
            // name, so this full-email check rejects another account's data.
            if(!instance.email.equalsIgnoreCase(email)) {
                Log.d("GTI_Account", "Account has changed since last cache.");
                return false;
            }

            // upgradeData acts only on versions below 4; a higher version passes through
            // unchanged.
            if(instance.version != 4) {
                upgradeData(instance);
            }

            synchronized (dataSync) {
                this.data = instance;
                // Back-link set after deserialization so the restored data points at this live
                // Account.
                this.data.myAccount = this;
            }
            // Runs after the lock is released: each list is pointed back at this account, and
            // generateId is called on every list and task.
            for (ListData list : data.lists) {
                list.account = this;
                list.generateId();
                for (TaskData task : list.tasks) {
                    task.generateId();
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Converts data older than version 4 in place and marks it as version 4, so the next save
     * stores the new format and later loads skip the upgrade.
     */
    private void upgradeData(IguanaData instance) {
        if(instance.version < 4) {
            // Older formats stored only the reminder hour/minute; build a full reminder date from the due date
            for(ListData list : instance.lists) {
                for(TaskData task : list.tasks) {
                    // The reminder lands on the due date's day at the stored time: reminderHour 9
                    // and reminderMinute 30 give 09:30:00.000 on that day, in the default time
                    // zone of Calendar.getInstance. Tasks with no reminder or no due date keep
                    // reminderDate as it was.
                    if(task.reminder && task.dueDate != null) {
                        task.reminderDate = Calendar.getInstance();
                        task.reminderDate.set(Calendar.YEAR, task.dueDate.get(Calendar.YEAR));
                        task.reminderDate.set(Calendar.MONTH, task.dueDate.get(Calendar.MONTH));
                        task.reminderDate.set(Calendar.DAY_OF_MONTH, task.dueDate.get(Calendar.DAY_OF_MONTH));
                        task.reminderDate.set(Calendar.HOUR_OF_DAY, task.reminderHour);
                        task.reminderDate.set(Calendar.MINUTE, task.reminderMinute);
                        task.reminderDate.set(Calendar.SECOND, 0);
                        task.reminderDate.set(Calendar.MILLISECOND, 0);
                    }
                }
            }

            instance.version = 4;
        }
    }

    /**
     * Writes data to the private cache file; poke calls this while holding dataSync. A failure is
     * logged and the method returns without throwing.
     */
    public void saveToCacheLocked() {
        if(data == null) {
            Log.e("GTI_Account", "saveToCacheLocked: Can't save null data!!");
            return;
        }

        String fileName = "data" + getNameShort();

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // The object is serialized into memory first, so a failure in writeObject happens
            // before the file is opened and the previous cache file is not truncated.
            ObjectOutput out = new ObjectOutputStream(byteArrayOutputStream);
            out.writeObject(data);
            out.close();

            byte[] dat = byteArrayOutputStream.toByteArray();
            FileOutputStream fos = App.singleton.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                fos.write(dat);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("GTI_Account", "Failed to save: " + e);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e("GTI_Account", "Failed to save: " + e);
        }
    }

    /**
     * Linear search by server id that returns the first match, or null when data is not loaded.
     * listId must be non-null because equals is called on it, and lists whose id is null never
     * match.
     */
    public ListData getList(String listId) {
        if(this.data == null) {
            return null;
        }
        for(ListData ld : this.data.lists) {
            if(listId.equals(ld.id)) {
                return ld;
            }
        }
        return null;
    }

    public ListData getListByLocal(String localId) {
        if(this.data == null) {
            return null;
        }
        for(ListData ld : this.data.lists) {
            if(localId.equals(ld.localId)) {
                return ld;
            }
        }
        return null;
    }

    /**
     * listId here is the list's localId, not its server id, because it goes to getListByLocal.
     */
    public TaskData getTaskByLocal(String listId, String localId) {
        ListData ld = getListByLocal(listId);
        if(ld == null) {
            return null;
        }

        for(TaskData td : ld.tasks) {
            if(localId.equals(td.localId)) {
                return td;
            }
        }

        return null;
    }

    public String getAccessToken() {
        return credential.getAccessToken();
    }

    /**
     * Drops the token, so a later authorize or authorizeFirst must supply a new one.
     */
    public void clearCredential() {
        credential.setAccessToken(null);
    }

    /**
     * Stamps the local change time and saves under dataSync, so loadCached cannot replace data
     * between the stamp and the write. When data is null, only the save's error log runs.
     */
    public void poke() {
        synchronized (dataSync) {
            if (data != null) {
                data.changesTimestamp = System.currentTimeMillis();
            }
            saveToCacheLocked();
        }
    }

    public void lockMutex() {
        mutex.lock();
    }

    public void unlockMutex() {
        mutex.unlock();
    }
}
