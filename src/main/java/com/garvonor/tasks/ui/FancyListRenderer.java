/*
 * Draws a list of item renderers onto a canvas, routes touches to them and runs drag-and-drop
 * reordering. The surface calls draw for each frame and handleTouch for each event. handleTouch
 * sends a touch to the focused item, or else to the first item under the finger, or starts a drag
 * when a vertical move begins on the right-edge handle. While a drag runs, each move maps the
 * finger's list Y to a slot through projectYToInt, asks the subclass to reorder through
 * onMoveItem, and starts or stops autoscroll on the surface when the finger nears an edge.
 * notifyListUpdate rereads the debug preferences and requests a layout, and that layout's height
 * comes from getImaginaryHeight.
 */
package com.garvonor.tasks.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.garvonor.tasks.Utils;
import com.garvonor.tasks.prefs.Preferences;

import java.util.ArrayList;

public abstract class FancyListRenderer {
	protected FancyListSurface mListSurface;
	protected int              mWidth, mHeight;
	protected ArrayList<FancyItemRenderer> mRenderers;
	
	/**
	 * mHeld is the item that took the last ACTION_DOWN. mFocus, when set, receives every touch
	 * whatever its bounds. mDraggedRenderer is non-null exactly while a drag runs.
	 */
	private FancyItemRenderer mHeld, mFocus, mDraggedRenderer;
	/**
	 * mTouchX/mTouchY hold the down point with list scroll removed. mDragOffset is the finger's
	 * list Y minus the item's render Y at drag start, so the item keeps its place under the
	 * finger.
	 */
	private int               mTouchX, mTouchY, mDragOffset, mDragReleaseThreshold;
	private Vibrator          mVibratorService;
	private long              mLastTick;
	/**
	 * These counters only change while mShowFPS is set.
	 */
	private int               mCurFrames, mFPS, mPeakMSPF;
	private int               mPreviousY;
	private Context           mContext;
	
	private boolean           mShowFPS = false, mDisableCull = false;
	private int               mVibrationIntensity = 5;
	
	public FancyListRenderer( FancyListSurface parent ){
		mListSurface = parent;
		mContext = mListSurface.getContext();
		mRenderers = new ArrayList<FancyItemRenderer>();
		// Compared against vertical travel during a drag; past it, the held item's long press is
		// cancelled.
		mDragReleaseThreshold = Utils.dp( 10 );
		mVibratorService = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	public View getListView() {
		return mListSurface.getListView();
	}
	
	/**
	 * Every item gets the new width before the redraw and the layout request.
	 */
	public void setSize( int width, int height ){
		mWidth = width;
		mHeight = height;
		for( FancyItemRenderer r : mRenderers ){
			r.setWidth( mWidth );
		}
		mListSurface.renderOnce();
		notifyListUpdate();
	}
	
	/**
	 * Sums each item's target row height rather than its current height, so the surface is
	 * measured for the heights that getRowHeightTarget reports.
	 */
	public int getImaginaryHeight() {
		int h = 0;
		for( FancyItemRenderer r : mRenderers ){
			h += r.getRowHeightTarget();
		}
		return h;
	}
	
	public boolean isDragging() {
		return (mDraggedRenderer != null);
	}
	
	public void draw( Canvas c ) {
		long start = System.currentTimeMillis();
		
		int sy = mListSurface.getListScroll(), culled = 0;
		for( FancyItemRenderer r : mRenderers ){
			// Each item, culled or not, receives the frame time, width and Y before the visibility
			// test.
			r.setAnimationNow( start );
			
			int y = r.getRenderY(), rowH = r.getRowHeight();
			r.setWidth( mWidth );
			r.setCurrentY( y );
			
			// Culling of invisible items
			if( !mDisableCull && (
				y < sy - rowH - rowH - rowH ||
				y > mHeight + sy + rowH + rowH
			)){
				// Items more than three row heights above the scroll or two below the viewport are
				// skipped: with scroll 500 and rowH 100, y below 200 or above mHeight + 700 is
				// culled.
				culled++;
				continue;
			}
			
			// Translating to y lets each item draw with its own top at 0, and restore undoes the
			// translation before the next item.
			c.save();
			c.translate( 0, y );
			
			r.draw( c );
			
			c.restore();
		}
		
		// The stats are drawn at sy so they stay at the top of the visible area; black and then
		// white, one pixel apart, give a shadow.
		if( mShowFPS ) {
			long end = System.currentTimeMillis();
			int mspf = (int) (end - start);
			
			if( mspf > mPeakMSPF ) {
				mPeakMSPF = mspf;
			}
			
			String text = "FPS: "+mFPS+", MSPF: "+mspf+"ms (PEAK: "+mPeakMSPF+"ms), CULLED: "+culled;
			
			Paint p = new Paint();
			p.setTextSize( 24 );
			p.setColor( Color.BLACK );
			c.drawText( text, 4, sy + 24, p );
			
			p = new Paint();
			p.setTextSize( 24 );
			p.setColor( Color.WHITE );
			c.drawText( text, 5, sy + 25, p );
			
			long now = System.currentTimeMillis();
			// mFPS becomes the number of frames counted since the last tick, once at least one
			// second has passed.
			if( now >= mLastTick + 1000 ){
				mLastTick = now;
				mFPS = mCurFrames;
				mCurFrames = 0;
			}
			mCurFrames++;
		}
	}
	
	public void setFocus( FancyItemRenderer renderer ){
		mFocus = renderer;
	}
	
	protected abstract boolean onMoveItem( FancyItemRenderer item, int newPosition );
	protected void onMoveItemDrop(){}
	protected boolean canDrag(){ return true; }
	protected void onDragBegin( FancyItemRenderer item ){}
	protected void onDragEnd( FancyItemRenderer item ){}
	
	public int getRendererCount(){
		return mRenderers.size();
	}
	
	public FancyItemRenderer getRenderer( int index ){
		return mRenderers.get( index );
	}
	
	public boolean handleTouch( MotionEvent event ){
		int x = (int)event.getX(), y = (int) event.getY(), action = event.getAction();
		
		int[] sl = new int[ 2 ], wl = new int[ 2 ];
		mListSurface.getViewLocationOnScreen( sl );
		mListSurface.getViewLocationInWindow( wl );
		// Removes the parent's screen-to-window offset and then the list scroll, so y is
		// viewport-relative. fullY adds the scroll back for bounds tests in list coordinates.
		x -= sl[ 0 ] - wl[ 0 ];
		y -= sl[ 1 ] - wl[ 1 ];
		y -= mListSurface.getListScroll();
		
		int fullY = y + mListSurface.getListScroll();

		switch( action ){
			case MotionEvent.ACTION_DOWN:
				mTouchX = x;
				mTouchY = y;
				break;
		}

		// When dx equals dy, as on ACTION_DOWN where both are 0, neither direction is set.
		boolean slidingH = false, slidingV = false;
		int dx = Math.abs(x - mTouchX), dy = Math.abs(y - mTouchY);
		if( dx > dy ){
			slidingH = true;
		} else if( dy > dx ){
			slidingV = true;
		}
		
		if( mDraggedRenderer == null ){
			// Did we slide out of mHeld's bounds?
			if(
				mDraggedRenderer == null &&
				mHeld != null && !mHeld.mSliding &&
				!mHeld.inBounds( x, fullY )
			){
				// The held item gets a cancel once the finger leaves it without sliding; the
				// action is restored so the loop below sees the real event.
				event.setAction( MotionEvent.ACTION_CANCEL );
				mHeld.handleTouch( event, slidingH, slidingV );
				event.setAction( action );
				mHeld = null;
			}
			
			// At most one item is handled, since the first match returns: the focused item if any,
			// otherwise the first item whose bounds contain the point.
			for( FancyItemRenderer r : mRenderers ){
				if( mFocus != null ){
					if( mFocus != r ) continue;
				} else { 
					if( !r.inBounds( x, fullY ) )
						continue;
				}
				
				if( action == MotionEvent.ACTION_DOWN ){
					mHeld = r;
				}

				// A drag starts only on a vertical MOVE inside the right-edge handle strip, when
				// the item has slid less than 10 dp and its slide is not stuck.
				if( slidingV && x >= mWidth - r.getHandleSize() && r.getSlideMaxDelta() < Utils.dp( 10 ) && !r.isSlideStuck() && action == MotionEvent.ACTION_MOVE ){
					// Commence drag and drop
					r.cancelSlide();
					startDrag( r, x, y );
				} else {
					// Touch or begin sliding
					MotionEvent localEvent = MotionEvent.obtain( event );
					// The copy is shifted by the item's render Y so the item sees coordinates
					// relative to its own top; it is recycled right after.
					localEvent.offsetLocation( 0, -r.getRenderY() );
					r.handleTouch( localEvent, slidingH, slidingV );
					localEvent.recycle();
				}

				if( r.mSliding && !r.shouldCaptureFocusForSlide() ){
					// False lets the surface run its own handling for this event.
					return false;
				}
				return true;
			}
			return false;
		} else {
			// During a drag every event lands here: UP or CANCEL ends the drag, and MOVE drives
			// it.
			switch( action ){
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if( mHeld != null ){
						mHeld.cancelLongPress();
						mHeld = null;
					}
					stopDrag( x, y );
					break;
				case MotionEvent.ACTION_MOVE:
					if( mHeld != null && dy > mDragReleaseThreshold ){
						mHeld.cancelLongPress();
						mHeld = null;
					}
					handleDragMove( x, y );
			}
			
			return true;
		}
	}

	/**
	 * Moving r to the end makes it draw last, so it appears above the others.
	 */
	public void pushToTopZ( FancyItemRenderer r ){
		mRenderers.remove( r );
		mRenderers.add( r );
	}
	
	/**
	 * Returns the slot position plus the fraction into that row: slot Y 300, height 100, position
	 * 3 and y 350 give 3.5. A y of 0 or less gives 0; a y below every row gives the highest
	 * position.
	 */
	public float projectYToFloat( int y ){
		if( y > 0 ){
			int endPosition = 0;
			for( FancyItemRenderer r : mRenderers ){
				int ry = r.getSlotY(), rh = r.getRowHeight(), rp = r.getPosition();
				if( y >= ry && y <= ry + rh ){
					float point = (float)(y - ry) / (float) rh;
					return rp + point;
				}
				if( rp > endPosition ){
					endPosition = rp;
				}
			}
			return endPosition;
		}
		return 0f;
	}
	
	/**
	 * Same search as projectYToFloat without the fraction. On a shared boundary the first matching
	 * item in list order wins.
	 */
	public int projectYToInt( int y ){
		if( y > 0 ){
			int endPosition = 0;
			for( FancyItemRenderer r : mRenderers ){
				int ry = r.getSlotY(), rh = r.getRowHeight(), rp = r.getPosition();
				if( y >= ry && y <= ry + rh ){
					return rp;
				}
				if( rp > endPosition ){
					endPosition = rp;
				}
			}
			return endPosition;
		}
		return 0;
	}
	
	private void startDrag( FancyItemRenderer target, int x, int y ){
		if( !canDrag() || !target.canDrag() ) return;
		
		if( mDraggedRenderer == null ){
			int fy = y + mListSurface.getListScroll();
			
			mDraggedRenderer = target;
			// Locking at fy - mDragOffset equals the current render Y, so the item doesn't jump
			// when the drag begins.
			mDragOffset = fy - target.getRenderY();
			target.lockTempRenderY( fy - mDragOffset );
			
			pushToTopZ( target );
			
			// Tell all the other renderers to blur
			for( FancyItemRenderer r : mRenderers ){
				if( r == target ) continue;
				r.blur();
			}
			
			onDragBegin( target );
			
			notifyListUpdate();
		}
	}
	
	private void handleDragMove( int x, int y ){
		if( mDraggedRenderer != null ){
			int my = y + mListSurface.getListScroll();
			int pos = projectYToInt( my );
			
			boolean down = (y - mPreviousY > 0);
			// With the item at 4, a finger mapped to 5 moves it only while moving down; a mapping
			// to 6 moves it in either direction.
			int posDelta = pos - mDraggedRenderer.getPosition();
			
			// Move only towards the drag direction, or on jumps of more than one slot
			if(
				(posDelta < 0 && !down) ||
				(posDelta > 0 && down) ||
				(Math.abs( posDelta ) > 1)
			){
				if( onMoveItem( mDraggedRenderer, pos ) ) {
					// Vibrates only when the subclass reports that the move took place.
					mVibratorService.vibrate( mVibrationIntensity );
				}
			}
			mDraggedRenderer.lockTempRenderY( my - mDragOffset );
			
			// y is viewport-relative: with mHeight 1000, y 300 gives 0.3, which scrolls up if the
			// finger is above its down point.
			float portion = (float) y / (float) mHeight;
			if( y - mTouchY < 0 && portion < 0.35f ){
				mListSurface.startScroll( -1 );
			} else if( y - mTouchY > 0 && portion > 0.65f ) {
				mListSurface.startScroll( 1 );
			} else {
				mListSurface.stopScroll();
			}
			
			mPreviousY = y;
		}
	}
	
	private void stopDrag( int x, int y ){
		if( mDraggedRenderer != null ){
			// Teardown runs in order: unlock, drop callback, stop scroll, unblur, onDragEnd,
			// clear, then layout.
			mDraggedRenderer.unlockTempRenderY();
			
			onMoveItemDrop();
			
			mListSurface.stopScroll();
			
			// Tell all renderers to unblur
			for( FancyItemRenderer r : mRenderers ){
				if( r == mDraggedRenderer ) continue;
				r.unblur();
			}
			
			onDragEnd( mDraggedRenderer );
			
			mDraggedRenderer = null;
			
			notifyListUpdate();
		}
	}
	
	public FancyItemRenderer getDraggedRenderer(){
		return mDraggedRenderer;
	}
	
	public void notifyListUpdate(){
		// The flags are reread here, so a changed preference applies at the next list update.
		Preferences prefs = new Preferences( mListSurface.getContext() );
		mShowFPS = prefs.getBoolean("showFPS", false );
		mDisableCull = prefs.getBoolean("disableCull", false );
		mListSurface.requestLayout();
	}
}
