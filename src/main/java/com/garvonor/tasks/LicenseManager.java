package com.garvonor.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicenseManager
{
    //Google Play Licensing public key.
    private static final String LICENSE_KEY = "BASE64_LICENSE_PUBLIC_KEY_PLACEHOLDER";
    // Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0
    };

    private Handler mHandler;
    private LicenseChecker mLicenseChecker;
    private LicenseCallback mLicenseCallback;

    private Context mContext;

    public void checkLicense(Context context) {
	// The handler binds to the thread that calls checkLicense, so the denial dialog is posted back
	// to that thread, which must have a Looper.
	mHandler = new Handler();
	mContext = context;
	mLicenseCallback = new LicenseCallback();
	// Try to use more data here. ANDROID_ID is a single point of attack.
	String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	mLicenseChecker = new LicenseChecker(context, new ServerManagedPolicy(context, new AESObfuscator(SALT, context.getPackageName(), deviceId)), LICENSE_KEY);
	// Call check access on the license checker.
	mLicenseChecker.checkAccess(mLicenseCallback);
    }

    public void destroy() { mLicenseChecker.onDestroy(); }

    private class LicenseCallback implements LicenseCheckerCallback
    {
	@Override
	public void allow(int reason)
	{
	    Log.e("LVL", "AUTHORIZED");
	}

	@Override
	public void dontAllow(int reason)
	{
	    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
		    // The cast assumes the context given to checkLicense is an Activity; any other context
		    // throws ClassCastException here.
		    Activity act = (Activity) mContext;
		    act.finish();
		}
	    };

	    // Policy.RETRY only logs, so no dialog appears and the app keeps running; any other
	    // reason, including the 0 passed from applicationError, shows the dialog.
	    if(reason == Policy.RETRY) Log.e("LVL", "Retry");
	    else mHandler.post(new Runnable() {

		public void run() {
		    AlertDialog alert = new AlertDialog.Builder(mContext)
			.setTitle("Not authorized")
			.setMessage("You are not authorized to run this application. Please purchase the application on the Play Store. ")
			.setPositiveButton("OK", listener).setCancelable(false).create();

		    alert.show();
		}
	    });
	    
	    Log.e("LVL", "UNAUTHORIZED: " + reason);
	}

	@Override
	public void applicationError(int errorCode)
	{
	    Log.e("LVL", "Error code: " + errorCode);
	    // Error code 3 only logs; every other error code is treated as a denial with reason 0.
	    if(errorCode != 3) dontAllow(0);
	}
    }
}
