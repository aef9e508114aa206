/*
 * A view sized to the full list height inside the FancyListView scroll container; it draws through
 * its FancyListRenderer and hands it touches first. RenderLoop, a background thread, posts
 * invalidate at most about every 16 ms while unpaused, and pauses 3 s after a poke unless
 * throttling is disabled. ScrollLoop posts mDoScroll to the UI handler at the same pace once a
 * scroll direction is set. mScrollDir is guarded by mScrollObj, since startScroll, stopScroll and
 * mDoScroll all read or write it. onPause and onResume gate both loops, and detaching interrupts
 * them.
 */
package com.garvonor.tasks.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.garvonor.tasks.prefs.Preferences;

public class FancyListSurface extends View {
	private class RenderLoop extends Thread {
		private Object  mPauseObj = new Object();
		private boolean mPaused = true;
		private long    mLastPoke = 0;
		
		@Override
		public void run(){
			long lastFrameRendered = 0;
			while( true ){
				long now = System.currentTimeMillis();
				synchronized( mPauseObj ){
					// With mLastPoke still 0, the loop keeps running until a first poke starts
					// the 3s timeout. Without the throttle only onPause pauses it.
					if( !mDisableThrottle && mLastPoke != 0 && now > mLastPoke + 3000 ){
						pause();
					}
					while( mPaused ){
						try {
							mPauseObj.wait();
						} catch( InterruptedException e ){
							return;
						}
					}
				}
				
				// With the last frame at 1000 and now 1005, it sleeps 11 ms, pacing frames near 60
				// per second.
				long timeToNextFrame = 16 + lastFrameRendered - now;
				if( timeToNextFrame > 0 ){
					try {
						Thread.sleep( timeToNextFrame );
					} catch( InterruptedException e ){
						return;
					}
				}
				
				// postInvalidate is used because this runs off the UI thread; the draw itself
				// happens there.
				postInvalidate();
				lastFrameRendered = System.currentTimeMillis();
			}
		}
		
		public void poke() {
			// Within 3 s of the recorded poke, this returns without updating mLastPoke, so the
			// pause timer counts from the first poke of a burst, not the latest.
			if( System.currentTimeMillis() - mLastPoke < 3000 ){
				return;
			}
			
			synchronized( mPauseObj ){
				mLastPoke = System.currentTimeMillis();
				if( mPaused ) unpause();
			}
		}
		
		public void pause() {
			synchronized( mPauseObj ){
				mPaused = true;
			}
		}
		
		public void unpause() {
			Preferences prefs = new Preferences( FancyListSurface.this.getContext() );
			// The preference is reread on each unpause and overwrites any value given to
			// setDisableThrottle.
			mDisableThrottle = prefs.getBoolean( "disableRenderThrottle", false );
			synchronized( mPauseObj ){
				mPaused = false;
				mPauseObj.notifyAll();
			}
		}
	}
	
	private class ScrollLoop extends Thread {
		private Object  mPauseObj = new Object();
		private boolean mPaused = true;
		
		@Override
		public void run(){
			long lastScrollSent = 0;
			while( true ){
				synchronized( mPauseObj ){
					while( mPaused ){
						try {
							mPauseObj.wait();
						} catch( InterruptedException e ){
							return;
						}
					}
				}
				
				long now = System.currentTimeMillis();
				long timeToNextFrame = 16 + lastScrollSent - now;
				if( timeToNextFrame > 0 ){
					try {
						Thread.sleep( timeToNextFrame );
					} catch( InterruptedException e ){
						return;
					}
				}
				
				// Removing before posting leaves at most one pending scroll runnable if the UI
				// thread falls behind.
				mHandler.removeCallbacks( mDoScroll );
				mHandler.post( mDoScroll );
				lastScrollSent = System.currentTimeMillis();
			}
		}
		
		public void pause() {
			synchronized( mPauseObj ){
				mPaused = true;
			}
		}
		
		public void unpause() {
			synchronized( mPauseObj ){
				mPaused = false;
				mPauseObj.notifyAll();
			}
		}
	}
	
	private FancyListRenderer mRenderer;
	private Handler           mHandler;
	private FancyListView     mParent;
	private RenderLoop        mRenderLoop;
	private ScrollLoop        mScrollLoop;
	private int               mScrollDir;
	private Object            mScrollObj;
	/**
	 * Volatile because the render thread reads it while other threads write it.
	 */
	private volatile boolean  mDisableThrottle = false;
	private boolean           mReceivedDown;
	private OpenSpaceListener mOpenSpaceListener;
	
	public FancyListSurface( Context context, FancyListView parent ){
		super( context );
		
		// The handler binds to the constructing thread's looper, so mDoScroll and the deferred
		// setSize run there.
		mHandler = new Handler();
		
		mRenderLoop = new RenderLoop();
		mRenderLoop.start();
		
		mScrollLoop = new ScrollLoop();
		mScrollLoop.start();
		mScrollObj = new Object();
		
		mParent = parent;
	}
	
	public FancyListView getListView() {
		return mParent;
	}
	
	public void setRenderer( FancyListRenderer r ){
		mRenderer = r;
	}
	
	public void setOpenSpaceListener( OpenSpaceListener listener ){
		mOpenSpaceListener = listener;
	}
	
	public FancyItemRenderer getFirstRenderer() {
		return getRendererCount() == 0 ? null : getRenderer().getRenderer( 0 );
	}
	
	public FancyListRenderer getRenderer(){
		return mRenderer;
	}
	
	public int getListScroll(){
		return mParent.getScrollY();
	}
	
	public int getRendererCount(){
		return mRenderer.getRendererCount();
	}
	
	public void getViewLocationOnScreen( int[] location ) {
		mParent.getLocationOnScreen( location );
	}
	
	public void getViewLocationInWindow( int[] location ){
		mParent.getLocationInWindow( location );
	}
	
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ){
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		
		int height = mRenderer.getImaginaryHeight();
		// The height is at least the parent's, so a short list still fills the viewport and taps
		// below it reach this view.
		if( height < mParent.getHeight() ){
			height = mParent.getHeight();
		}
		setMeasuredDimension( mParent.getWidth(), height );
	}
	
	@Override
	protected void onDraw( Canvas c ){
		mRenderer.draw( c );
	}
	
	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh ){
		super.onSizeChanged( w, h, oldw, oldh );

		// setSize runs later on the handler rather than inside this size callback; setSize itself
		// requests another layout.
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				mRenderer.setSize( mParent.getWidth(), mParent.getHeight() );
			}
		});
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event ){
		if( mRenderer.handleTouch( event ) ){
			// Clearing mReceivedDown keeps a gesture the renderer handled from counting as an
			// open-space click.
			mReceivedDown = false;
			return true;
		}
		
		switch( event.getAction() ){
			case MotionEvent.ACTION_DOWN: {
				mReceivedDown = true;
			} break;
			case MotionEvent.ACTION_UP: {
				if( mReceivedDown && mOpenSpaceListener != null ){
					mOpenSpaceListener.onClick();
				}
			} break;
			default:
				return super.onTouchEvent( event );
		}
		return true;
	}
	
	public void setFocus( FancyItemRenderer focus ){
		mRenderer.setFocus( focus );
	}
	
	public void releaseFocus(){
		mRenderer.setFocus( null );
	}
	
	public boolean isDragging(){
		return mRenderer.isDragging();
	}
	
	protected void renderOnce(){
		invalidate();
	}
	
	public void setDisableThrottle( boolean disableThrottle ){
		mDisableThrottle = disableThrottle;
	}
	
	public void startScroll( int dir ){
		synchronized( mScrollObj ){
			// The first direction sticks until stopScroll: startScroll(1) while already at -1 is
			// ignored.
			if( mScrollDir != 0 ) return;
			mScrollDir = dir;
		}
		mScrollLoop.unpause();
	}
	
	public void stopScroll(){
		synchronized( mScrollObj ){
			if( mScrollDir == 0 ) return;
		}
		mScrollLoop.pause();
		synchronized( mScrollObj ){
			mScrollDir = 0;
		}
	}
	
	private Runnable mDoScroll = new Runnable(){
		@Override
		public void run(){
			int scrollDir = 0;
			synchronized( mScrollObj ){
				scrollDir = mScrollDir;
			}
			
			// 20 px about every 16 ms is roughly 1250 px per second.
			if( scrollDir != 0 ) mParent.smoothScrollBy( 0, scrollDir > 0 ? 20 : -20 );
		}
	};
	
	public void pokeRenderer(){
		mRenderLoop.poke();
	}
	
	public void onPause(){
		mRenderLoop.pause();
		mScrollLoop.pause();
	}
	
	public void onResume(){
		mRenderLoop.unpause();
		
		// The scroll loop resumes only if a direction was still set at pause.
		if( mScrollDir != 0 ) mScrollLoop.unpause();
	}
	
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		// The surface leaves the window when its screen is destroyed, and its loops end with it.
		mRenderLoop.interrupt();
		mScrollLoop.interrupt();
	}
	
	public static interface OpenSpaceListener {
		public void onClick();
	};
}
