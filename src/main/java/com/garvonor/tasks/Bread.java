package com.garvonor.tasks;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Provides similar functionality to Toasts, mainly for informing the user about some action that can be undone,
 * but may also be used for general messages. Showing a Bread replaces the currently shown one.
 */
public class Bread {
	
	/**
	 * Created with a no-op listener so callbacks can be invoked without null checks until
	 * setBreadListener replaces it.
	 */
	private Context mContext;
	private String mMsg;
	
	/**
	 * Only one Bread is tracked at a time; a newer show() replaces this slot and fades the
	 * previous one out.
	 */
	private static Bread sCurrentBread;
	
	private boolean mShowing = false;
	private boolean mHiding = false;
	private boolean mDisposed = false;
	
	private WindowManager mWM;
	private View mView;
	
	private LinearLayout mContainer;
	
	private BreadListener mBreadListener;
	
	public interface BreadListener {
		
		public void onShown(Bread bread);
		public void onHidden(Bread bread);
		public void onUndo(Bread bread);
		
	}
	
	public Bread(Context context, String msg) {
		
		mContext = context;
		mMsg = msg;
		mWM = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		
		mBreadListener = new BreadListener() {

			@Override
			public void onShown(Bread bread) {}

			@Override
			public void onHidden(Bread bread) {}

			@Override
			public void onUndo(Bread bread) {}
			
		};
		
	}
	
	public Bread setBreadListener(BreadListener listener) {
		
		mBreadListener = listener; return this;
		
	}
	
	/**
	 * Show the bread.
	 * @param timeout The amount of time in milliseconds the Bread will show
	 */
	public void show(int timeout) {
		
		// mShowing is cleared again when the fade-in ends, so this only blocks repeat calls during
		// the 250 ms fade-in.
		if(!mShowing) {
			
			// The previous Bread gets a forced (shorter) fade; its kill() later leaves this slot
			// alone because it no longer matches.
			if(sCurrentBread != null) sCurrentBread.hide();
			
			sCurrentBread = this;
			
			mShowing = true;
			
			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			mView = li.inflate(R.layout.crumb, null);
			
			// The container, not mView, is the window root; kill() must remove this same object.
			mContainer = new LinearLayout(mContext);
			
			//LayoutParams for the WindowManager
			WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
			
			wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
			wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			// Not focusable and not touch-modal, so keys and touches outside the bar still reach
			// the window underneath.
			wmlp.flags =  WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | 
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			wmlp.format = PixelFormat.TRANSLUCENT;
			
			TextView message = (TextView) mView.findViewById(R.id.c_msg);
			message.setText(mMsg);
			
			Button undo = (Button) mView.findViewById(R.id.c_undo);
			undo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					mBreadListener.onUndo(Bread.this);
					
				}
				
			});
			
			mContainer.addView(mView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			mWM.addView(mContainer, wmlp);
			// The Handler binds to the calling thread, so show() needs a Looper thread. The
			// timeout counts from show(), fade-in included: 3000 gives about 2750 ms fully
			// visible.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					
					hide(false);//Hide the Bread after the timeout
					
				}
				
			}, timeout);
			
			AlphaAnimation anim = new AlphaAnimation(0, 1);
			anim.setDuration(250);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					
					mShowing = false;
					
					mBreadListener.onShown(Bread.this);
					
				}
				
			});
			
			mView.startAnimation(anim);
			
		}
		
	}
	
	public void hide() {
		
		hide(true);
		
	}
	
	/**
	 * Hide the Bread. 
	 * @param forced Whether the hide was requested rather than caused by the timeout. Forced hides fade out faster.
	 */
	public void hide(boolean forced) {
		
		if(!mHiding) {
			
			AlphaAnimation anim = new AlphaAnimation(1, 0);
			// Keeps the view transparent after the fade until kill() removes the window.
			anim.setFillAfter(true);
			anim.setDuration(forced ? 166 : 250);//Forced hides use a shorter fade
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					
					mHiding = true;
					
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					
					kill(true);
					
				}
				
			});
			
			mView.startAnimation(anim);
			
		}
		
	}
	
	/**
	 * Kill the bread and propagate the onHidden event through the BreadListener. 
	 * @param event Currently unused; the onHidden event is always propagated. 
	 */
	public void kill(boolean event) {
		
		// Guards against removing the window twice, e.g. when killCurrent() and the fade-out end
		// both reach here.
		if(!mDisposed) {
			
			mHiding = false;
			mWM.removeView(mContainer);
			mDisposed = true;
			
			mBreadListener.onHidden(this);
			// Cleared only if no newer Bread has taken the slot since this one was shown.
			if(sCurrentBread == this) sCurrentBread = null;
			
		}
		
	}
	
	/**
	 * Kill the current Bread. 
	 * @param event Passed on to {@link #kill(boolean)}. 
	 */
	public static void killCurrent(boolean event) { if(sCurrentBread != null) sCurrentBread.kill(event); }
	
}
