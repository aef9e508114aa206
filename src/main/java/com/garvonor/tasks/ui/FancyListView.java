/*
 * A ScrollView holding one FancyListSurface, whose renderer comes from the subclass's
 * createRenderer. It decides which touches to intercept for scrolling and which to leave to the
 * surface, so items can slide and be dragged. While scrolling, flinging or animations tick, it
 * pokes the surface's render loop so frames keep being drawn. A capture mode hands intercepted
 * events to a CapturedListener instead.
 */
package com.garvonor.tasks.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public abstract class FancyListView extends ScrollView {
	public interface CapturedListener {
		public void onTrigger();
	}
	
	protected FancyListSurface       mSurface;
	private   FancyListView.CapturedListener mCapturedListener;
	
	private Handler mHandler;
	private int mTouchX, mTouchY, mLastScrollY = 0, mLastDirection = 0;
	private boolean mCapture;
	/**
	 * Reposts itself every 400 ms while the scroll Y keeps changing, which covers a fling after
	 * the finger lifts, and stops once it is unchanged.
	 */
	private Runnable mScrollPoker = new Runnable(){
		@Override
		public void run(){
			int sy = getScrollY();
			
			if( sy - mLastScrollY != 0 ){
				mSurface.pokeRenderer();
				mHandler.postDelayed( mScrollPoker, 400 );
				mLastScrollY = sy;
			}
		}
	};
	
	public FancyListView( Context context, AttributeSet attrs, int defStyle ){
		super( context, attrs, defStyle );
		// createRenderer runs during this constructor, before the subclass's own field
		// initializers, so it must not rely on them.
		mSurface = new FancyListSurface( context, this );
		mSurface.setRenderer( createRenderer() );
		addView( mSurface );
		
		mHandler = new Handler();
	}
	
	public FancyListView( Context context, AttributeSet attrs ){
		super( context, attrs );
		mSurface = new FancyListSurface( context, this );
		mSurface.setRenderer( createRenderer() );
		addView( mSurface );
		
		mHandler = new Handler();
	}
	
	public FancyListView( Context context ){
		super( context );
		mSurface = new FancyListSurface( context, this );
		mSurface.setRenderer( createRenderer() );
		addView( mSurface );
		
		mHandler = new Handler();
	}
	
	protected abstract FancyListRenderer createRenderer();
	
	public void resetRenderer(){
		mSurface.setRenderer( createRenderer() );
		// The new renderer gets the current size at once, since onSizeChanged only fires on a
		// change.
		mSurface.getRenderer().setSize( getWidth(), getHeight() );
	}
	
	public void onPause(){
		mSurface.onPause();
	}
	
	public void onResume(){
		mSurface.onResume();
	}
	
	public void requestSurfaceLayout(){
		mSurface.requestLayout();
	}
	
	public void setOpenSpaceListener( FancyListSurface.OpenSpaceListener listener ){
		mSurface.setOpenSpaceListener( listener );
	}
	
	public void setCapturedListener( FancyListView.CapturedListener listener ){
		mCapturedListener = listener;
	}
	
	public FancyListRenderer getRenderer(){
		return mSurface.getRenderer();
	}
	
	protected RenderAnimation.RendererCallback mRendererCallback = new RenderAnimation.RendererCallback(){
		public void onStart( RenderAnimation a ){}
		public void onStop( RenderAnimation a ){}
		public void onTick( RenderAnimation a ){
			mSurface.pokeRenderer();
		}
	};
	
	public RenderAnimation.RendererCallback getRendererCallback(){
		return mRendererCallback;
	}
	
	public void startCapturing(){
		mCapture = true;
	}
	
	public void stopCapturing(){
		mCapture = false;
	}
	
	@Override
	public void draw( Canvas canvas ) {
		super.draw( canvas );
	}
	
	protected boolean shouldCaptureEvent( MotionEvent ev ) {
		return mCapture;
	}
	
	@Override
	public boolean onInterceptTouchEvent( MotionEvent ev ){
		if( shouldCaptureEvent( ev ) ) {
			// Returning true takes the gesture away from the surface.
			mCapturedListener.onTrigger();
			return true;
		}
		
		int x = (int)ev.getX(), y = (int)ev.getY(), hWidth = 0;
		FancyItemRenderer r = mSurface.getFirstRenderer();
		if( r != null ){
			hWidth = r.getHandleSize();
		}

		switch( ev.getAction() ){
			case MotionEvent.ACTION_DOWN:
				mTouchX = x;
				mTouchY = y;
				break;
				
			case MotionEvent.ACTION_MOVE:
				// atan2(dx, dy) measures from the vertical axis: dx 10 and dy 30 give about 0.32
				// rad, below π/3, so the move counts as vertical.
				double angle = Math.abs( Math.atan2( x - mTouchX, y - mTouchY ) );
				double range = Math.PI / 3;
				if(
					( angle > -range && angle < range ) ||
					( angle > Math.PI - range && angle < Math.PI + range )
				){
					// Mostly vertical: let the scroll view take it unless dragging or on the handle
					if( mSurface.isDragging() || x >= mSurface.getWidth() - hWidth ){
						// Vertical moves are left to the surface during a drag or on the handle
						// strip; otherwise ScrollView decides.
						return false;
					}
				} else {
					// Mostly horizontal moves are never intercepted, so items receive them.
					return false;
				}
		}
		return super.onInterceptTouchEvent( ev );
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent ev ){
		int action = ev.getAction();
		if( action == MotionEvent.ACTION_UP ){
			// Removing first restarts the poker chain once instead of stacking duplicates.
			mHandler.removeCallbacks( mScrollPoker );
			mHandler.post( mScrollPoker );
		} else if( action == MotionEvent.ACTION_MOVE ){
			mSurface.pokeRenderer();
		}
		return super.onTouchEvent( ev );
	}
}
