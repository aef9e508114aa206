/*
 * Base class for one row drawn on a custom list surface. It animates the row's Y position, height,
 * horizontal slide offset and drag-handle alpha with RenderAnimation objects, and their shared
 * callback pokes the surface's renderer on every tick. handleTouch turns MotionEvents into a
 * pressed state delayed by 100 ms, a single press on release, an optional long press after two
 * chained 250 ms delays, and horizontal slides. A slide starts only when the subclass's slide
 * flags allow a side, holds the surface focus until it ends, and may stick open at an offset the
 * subclass supplies. Subclasses draw in onDrawItem and react through the empty hook methods, and
 * setWidth must run before the slide thresholds mean anything.
 */
package com.garvonor.tasks.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

import com.garvonor.tasks.App;
import com.garvonor.tasks.R;
import com.garvonor.tasks.Utils;

public abstract class FancyItemRenderer {
    /**
     * mTouching becomes true once a press is registered (after 100 ms, or at once on release) and
     * drives the single press; mTouchScheduled is true while that registration is still pending on
     * the handler.
     */
    private boolean mTouching;
    private boolean mTouchScheduled;
    private boolean mHasEarlyDown;
    /**
     * The kick runnable fires 250 ms after down and posts mLongPressRunnable another 250 ms later,
     * so a long press lands about 500 ms after the finger goes down.
     */
    private Runnable mLongPressKickRunnable;
    private Runnable mLongPressRunnable;
    private Runnable mTouchRegister;
    private Runnable mTouchRelease;
    private Context mContext;
    private Drawable mTouchBg;
    private Handler mHandler;
    private Vibrator mVibratorService;
    private Drawable mHandleDrawable;
    private int mTouchDownX;
    private int mTouchDownY;
    private long mTouchDownTime;
    /**
     * mSlideTouchX is the finger x when the slide began. mSlideStuckX is the offset a stuck-open
     * row rests at (0 when not stuck) and is added to finger movement. mSlidePull is the current
     * clamped offset, and mSlideMaxDelta is the largest absolute pull in this slide.
     */
    private int mSlideTouchX;
    private int mSlideStuckX;
    private int mSlidePull;
    private int mSlideMaxDelta;

    protected Paint mGlobalTextPaint;
    protected TextPaint mTextPaint;

    protected final Drawable mGlowBg = new ColorDrawable(0xFF000000);

    protected int mHandleSize;
    protected int mHalfHandleSize;
    protected FancyListSurface mListSurface;
    protected FancyListRenderer mListRenderer;
    protected Paint mCrossOutPaint;
    /**
     * The visual thresholds are the pull at which mSlideRatio reaches ±1, and the action
     * thresholds are the minimum pull on release that fires an action; setWidth derives all four
     * from mWidth.
     */
    protected float mPullLeftVisualThreshold;
    protected float mPullLeftActionThreshold;
    protected float mPullRightVisualThreshold;
    protected float mPullRightActionThreshold;
    protected boolean mSliding;
    protected int mPosition;
    /**
     * mSlideRatio stays in [-1, 1], negative for leftward pulls, and endSlide resets it to 0.
     */
    protected float mSlideRatio;
    protected int mWidth;
    protected RenderAnimation mRenderY;
    protected RenderAnimation mRowHeight;
    protected RenderAnimation mSlideDelta;
    protected RenderAnimation mHandleAlpha;

    /**
     * Every animation shares this callback, so any running value change schedules a redraw of the
     * whole surface.
     */
    protected RenderAnimation.RendererCallback mRenderCallback = new RenderAnimation.RendererCallback() {
        @Override
        public void onTick(RenderAnimation renderAnimation) {
            mListSurface.pokeRenderer();
        }

        @Override
        public void onStart(RenderAnimation renderAnimation) {

        }

        @Override
        public void onStop(RenderAnimation renderAnimation) {

        }
    };

    public FancyItemRenderer(FancyListSurface listSurface, FancyListRenderer listRenderer) {
        mListSurface = listSurface;
        mListRenderer = listRenderer;
        mContext = mListSurface.getContext();

        // The touch highlight is the theme's selectableItemBackground, driven by setState and
        // setHotspot in handleTouch.
        TypedArray a = mContext.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        mTouchBg = a.getDrawable(0);
        a.recycle();

        // The Handler binds to the constructing thread's looper, and all press, release and
        // long-press runnables run on it.
        mHandler = new Handler();

        mLongPressRunnable = new Runnable() {
            @Override
            public void run() {
                executeLongPress();
            }
        };

        mLongPressKickRunnable = new Runnable() {
            @Override
            public void run() {
                mHandler.postDelayed(mLongPressRunnable, 250);
                mListSurface.pokeRenderer();
            }
        };

        // The delayed press registration sets the pressed flag and clears the pending flag in one
        // step, then redraws.
        mTouchRegister = new Runnable() {
            @Override
            public void run() {
                mTouching = true;
                mTouchScheduled = false;
                mListSurface.pokeRenderer();
            }
        };

        mTouchRelease = new Runnable() {
            @Override
            public void run() {
                mTouching = false;
                mTouchScheduled = false;
                mListSurface.pokeRenderer();
            }
        };

        mVibratorService = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        mGlobalTextPaint = new Paint();
        mGlobalTextPaint.setTextSize(Utils.dp(14));
        mGlobalTextPaint.setFlags(mGlobalTextPaint.getFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        mGlobalTextPaint.setColor(0xFFFFFFFF);
        mGlobalTextPaint.setTypeface(App.singleton.robotoLightFace);

        mCrossOutPaint = new Paint();
        mCrossOutPaint.setColor(0xAAFFFFFF);
        mCrossOutPaint.setStrokeWidth(Utils.dp(2));

        // mTextPaint starts as a copy of the global paint's settings, so subclasses can change it
        // without touching mGlobalTextPaint.
        mTextPaint = new TextPaint(mGlobalTextPaint);

        // default drag handle
        mHandleDrawable = App.singleton.getResources().getDrawable(R.drawable.handle);
        mHandleSize = mHandleDrawable.getIntrinsicWidth();
        mHalfHandleSize = mHandleSize / 2;

        // Slide offset and render Y start at 0, handle alpha at fully opaque 255, and row height
        // at 55 dp, all with zero duration.
        mSlideDelta = new RenderAnimation(mRenderCallback, 0f, 0f, 0);
        mHandleAlpha = new RenderAnimation(mRenderCallback, 255f, 255f, 0);
        mRenderY = new RenderAnimation(mRenderCallback, 0f, 0f, 0);
        int rowH = Utils.dp(55);
        mRowHeight = new RenderAnimation(mRenderCallback, rowH, rowH, 0);
    }

    protected void setHandleDrawable(int dr) {
        Resources res = App.singleton.getResources();
        setHandleDrawable(res.getDrawable(dr));
    }

    /**
     * The half size is integer division, so an odd handle width of 25 gives 12.
     */
    protected void setHandleDrawable(Drawable dra) {
        mHandleDrawable = dra;
        mHandleSize = mHandleDrawable.getIntrinsicWidth();
        mHalfHandleSize = mHandleSize / 2;
    }

    /**
     * Removing the pending registration and clearing both flags means the later ACTION_UP sees
     * neither flag and skips onSinglePress. Vibration happens only when the subclass's onLongPress
     * returns true.
     */
    private void executeLongPress() {
        mHandler.removeCallbacks(mTouchRegister);
        mTouching = false;
        mTouchScheduled = false;
        if (onLongPress()) {
            mVibratorService.vibrate(30);
        }
    }

    /**
     * Returns the handle width plus 30 dp of margin, or 0 when either this row or the list
     * renderer forbids dragging. ACTION_DOWN uses it to treat the right edge as the drag zone.
     */
    public int getHandleSize() {
        if (!canDrag() || !mListRenderer.canDrag()) return 0;
        return mHandleSize + Utils.dp(30);
    }

    private boolean mLockRenderY;

    /**
     * While locked, setRenderY only records the slot. The row jumps toward y over 33 ms.
     */
    public void lockTempRenderY(int y) {
        mLockRenderY = true;
        mRenderY.poke();
        mRenderY.setTo(y, 33);
    }

    /**
     * Animates back over 200 ms to the latest mSlotY, including any slot set while the lock was
     * held.
     */
    public void unlockTempRenderY() {
        mLockRenderY = false;
        mRenderY.poke();
        mRenderY.setTo(mSlotY, 200);
    }

    private int mSlotY;

    public void setRenderY(int y, boolean instant) {
        mSlotY = y;
        if (!mLockRenderY) {
            mRenderY.poke();
            mRenderY.setTo(y, instant ? 0 : 200);
        }
    }

    /**
     * Only the Y animation receives the shared clock value.
     */
    public void setAnimationNow(long now) {
        mRenderY.setNow(now);
    }

    public int getSlotY() {
        return mSlotY;
    }

    public FancyListView getListView() {
        return mListSurface.getListView();
    }

    public int getRenderY() {
        return (int) mRenderY.getValue();
    }

    public float getRenderPositionFloat() {
        return mListRenderer.projectYToFloat((int) mRenderY.getValue());
    }

    /**
     * Rounds the projected position toward mPosition. With mPosition 3 and a projection of 2.4
     * this gives 3, the next position gives 2, and the progress is 0.6. With a projection of 3.7
     * it gives 3, the next gives 4, and the progress is 0.7.
     */
    public int getRenderPosition() {
        final float rp = getRenderPositionFloat();
        if (rp < mPosition) {
            return (int) Math.ceil(rp);
        } else {
            return (int) Math.floor(rp);
        }
    }

    public int getNextRenderPosition() {
        final float rp = getRenderPositionFloat();
        if (rp < mPosition) {
            return (int) Math.floor(rp);
        } else {
            return (int) Math.ceil(rp);
        }
    }

    public float getRenderPositionProgress() {
        final float rp = getRenderPositionFloat();
        if (rp < mPosition) {
            return (float) Math.ceil(rp) - rp;
        } else {
            return rp - (float) Math.floor(rp);
        }
    }

    /**
     * With a width of 1080, both visual thresholds are 378 px and both action thresholds are 270
     * px.
     */
    public void setWidth(int w) {
        mWidth = w;
        mPullLeftVisualThreshold = 0.35F * mWidth;
        mPullLeftActionThreshold = 0.25F * mWidth;
        mPullRightVisualThreshold = 0.35F * mWidth;
        mPullRightActionThreshold = 0.25F * mWidth;
    }

    public int getRowHeight() {
        return (int) mRowHeight.getValue();
    }

    public int getRowHeightTarget() {
        return (int) mRowHeight.getTo();
    }

    /**
     * Set by the caller each frame and read only by inBounds.
     */
    private int mCurrentRenderedY;

    public void setCurrentY(int y) {
        mCurrentRenderedY = y;
    }

    public void draw(Canvas c) {
        onDrawItem(c);
    }

    protected Drawable getTransitionalBackgroundAtPosition(int position) {
        return App.singleton.theme.getTaskBG(position, mListSurface.getRendererCount(), (int) mRowHeight.getValue());
    }

    /**
     * Draws only while the row sits between two slots and the next slot exists, so the next slot's
     * background fades in over the current one. A progress of 0.6 gives alpha floor(153.0) = 153.
     */
    protected void drawTransitionBackground(Canvas c, int l, int t, int r, int b) {
        int rp = getRenderPosition();
        float pp = getRenderPositionFloat();
        int tp = getNextRenderPosition();
        if (rp != pp && tp < mListSurface.getRendererCount()) {
            float prog = getRenderPositionProgress();
            Drawable fpBg = getTransitionalBackgroundAtPosition(tp);
            fpBg.setBounds(l, t, r - 1, b);
            fpBg.setBounds(l, t, r, b);
            fpBg.setAlpha((int) Math.floor(255 * prog));
            fpBg.draw(c);
        }
    }

    /**
     * Handle opacity is the lower of the caller's cap and the current blur/unblur fade value.
     */
    protected void drawDragHandle(Canvas c, int x, int y, int maxAlpha) {
        if (!mListRenderer.canDrag() || !canDrag()) return;
        mHandleDrawable.setBounds(x, y, x + mHandleSize, y + mHandleSize);
        mHandleDrawable.setAlpha(Math.min(maxAlpha, (int) mHandleAlpha.getValue()));
        mHandleDrawable.draw(c);
    }

    protected void drawTouchBackground(Canvas c, int l, int t, int r, int b) {
        mTouchBg.setBounds(l, t, r - 1, b);
        mTouchBg.setBounds(l, t, r, b);
        mTouchBg.draw(c);
    }

    protected abstract void onDrawItem(Canvas canvas);

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    public void move(int mPosition) {
        this.mPosition = mPosition;
    }

    /**
     * The test is strict on both edges and ignores x, so a touch exactly on the row's top line is
     * outside.
     */
    public boolean inBounds(int x, int y) {
        return y > mCurrentRenderedY && y < mCurrentRenderedY + mRowHeight.getValue();
    }

    /**
     * Returns false only for actions other than down, up, cancel and move.
     */
    public boolean handleTouch(MotionEvent me, boolean horizontal, boolean vertical) {
        boolean res = true;
        int x = (int) me.getX();
        int y = (int) me.getY();
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down inside the right-edge handle zone starts no press or long press and is
                // left for dragging, unless the row is stuck open.
                if (x >= mWidth - getHandleSize() && canDrag() && mListRenderer.canDrag() && !isSlideStuck()) {
                    break;
                }
                mTouchDownTime = System.currentTimeMillis();
                mTouchDownX = x;
                mTouchDownY = y;
                setupLongPress();
                // Dropping a pending release from an earlier tap keeps it from clearing this new
                // press 100 ms later.
                mHandler.removeCallbacks(mTouchRelease);
                // The pressed state shows only after 100 ms, so a horizontal move past 4 dp before
                // then cancels it with no highlight.
                mHandler.postDelayed(mTouchRegister, 100);
                mTouchScheduled = true;
                mTouchBg.setState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused, android.R.attr.state_pressed});
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mTouchBg.setHotspot(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release before the 100 ms registration cancels the pending runnable and marks
                // the press at once, so a quick tap still counts.
                if (mTouchScheduled) {
                    mHandler.removeCallbacks(mTouchRegister);
                    mTouching = true;
                    mListSurface.pokeRenderer();
                }

                if (mTouching || mTouchScheduled) {
                    mListSurface.playSoundEffect(SoundEffectConstants.CLICK);
                    onSinglePress();
                }

                mTouchBg.setState(new int[]{});

                // The release is delayed by 100 ms, so the pressed state lasts briefly after the
                // finger lifts.
                mHandler.postDelayed(mTouchRelease, 100);
                endSlide(x, y, (me.getAction() == MotionEvent.ACTION_CANCEL));
                cancelLongPress();
                break;
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(mTouchRegister);
                mTouching = false;
                mTouchScheduled = false;
                mTouchBg.setState(new int[]{});
                mListSurface.pokeRenderer();
                endSlide(x, y, true);
                cancelLongPress();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal travel beyond 4 dp from the down point cancels the press and
                // long press; vertical movement does not.
                if (Math.abs(x - mTouchDownX) > Utils.dp(4)) {
                    mHandler.removeCallbacks(mTouchRegister);
                    mTouching = false;
                    mTouchScheduled = false;
                    cancelLongPress();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mTouchBg.setHotspot(x, y);
                }

                // A slide begins on the first move the caller reports as horizontal, and
                // processSlide does nothing while mSliding is false.
                if (!mSliding && horizontal) beginSlide(x, y);
                processSlide(x, y);
                break;
            default:
                res = false;
        }
        return res;
    }

    /**
     * Does nothing unless the subclass enables long press, which is off by default.
     */
    private void setupLongPress() {
        if (canLongPress()) {
            mHandler.postDelayed(mLongPressKickRunnable, 250);
            mHasEarlyDown = true;
        }
    }

    /**
     * blur and unblur fade the drag handle to 0 or 255 over 250 ms, starting from its current
     * value.
     */
    public void blur() {
        mHandleAlpha.poke();
        mHandleAlpha.setTo(0, 250);
    }

    public void unblur() {
        mHandleAlpha.poke();
        mHandleAlpha.setTo(255, 250);
    }

    protected boolean canDrag() {
        return true;
    }

    protected boolean canLongPress() {
        return false;
    }

    /**
     * Bit 1 allows pulling left, 2 makes a left slide stick open, 4 allows pulling right and 8
     * makes a right slide stick open; the default 0 disables slides.
     */
    protected int getSlideFlags() {
        return 0;
    }

    /**
     * Called with flag 1 or 4 to get the offset a stuck row rests at on that side; the start
     * argument of the trigger method picks the open or the close trigger.
     */
    protected int getSlideStickyWidth(int flag) {
        return 0;
    }

    protected int getSlideStickyTriggerX(int flag, boolean start) {
        return 0;
    }

    protected boolean shouldCaptureFocusForSlide() { return true; }

    protected void onLeftAction() {

    }

    protected void onRightAction() {

    }

    protected void onEnterLeft() {

    }

    protected void onExitLeft() {

    }

    protected void onEnterRight() {

    }

    protected void onExitRight() {

    }

    protected void onCancelAction() {

    }

    protected void onActionSlide(float perc) {

    }

    protected void onSlideBegan() {

    }

    protected void onSlideEnded() {

    }

    protected void onSlideStuck(int flag) {

    }

    protected void onSlideUnstuck(int flag) {

    }

    protected boolean onSinglePress() {
        return false;
    }

    protected boolean onLongPress() {
        return false;
    }

    public int getSlideMaxDelta() {
        return mSlideMaxDelta;
    }

    /**
     * Takes the surface focus for this row and resets the per-slide maximum; rows whose flags
     * allow neither side never start sliding.
     */
    private void beginSlide(int x, int y) {
        if (mSliding) return;
        if (!canSlideAny()) {
            return;
        }

        mListSurface.setFocus(this);
        mSliding = true;
        mSlideTouchX = x;
        mSlideMaxDelta = 0;
        onSlideBegan();
    }

    private void processSlide(int x, int y) {
        if (mSliding) {
            int flags = getSlideFlags();

            // The stuck offset shifts the pull. When stuck at -120 and the finger moves +50 from
            // the slide start, the pull is -70.
            int pull = mSlideStuckX + x - mSlideTouchX;

            // flag 1 allows pulling to the left, flag 4 to the right
            if (pull < 0 && (flags & 1) == 0) {
                pull = 0;
            } else if (pull > 0 && (flags & 4) == 0) {
                pull = 0;
            }

            // Only the first matching branch runs, so a jump from +10 to -5 calls onEnterRight
            // without onExitLeft. Negative pulls use the Right hooks, and positive pulls use the
            // Left hooks.
            if (mSlidePull >= 0 && pull < 0) {
                onEnterRight();
            } else if (mSlidePull < 0 && pull >= 0) {
                onExitRight();
            } else if (mSlidePull <= 0 && pull > 0) {
                onEnterLeft();
            } else if (mSlidePull > 0 && pull <= 0) {
                onExitLeft();
            }

            mSlidePull = pull;
            mSlideDelta.poke();
            mSlideDelta.setTo(mSlidePull, 50);

            int dAbs = Math.abs(mSlidePull);

            if (dAbs > mSlideMaxDelta) mSlideMaxDelta = dAbs;

            // A pull of -189 against a visual threshold of 378 gives perc 0.5, so the ratio is
            // -0.5. Pulls past the threshold clamp to ±1.
            if (mSlidePull < 0) {
                float perc = -(((float) mSlidePull) / mPullLeftVisualThreshold);

                if (perc < 0) {
                    perc = 0;
                } else if (perc > 1) {
                    perc = 1;
                }

                mSlideRatio = -perc;
                onActionSlide(-perc);
            } else {
                float perc = ((float) mSlidePull) / mPullRightVisualThreshold;

                if (perc < 0) {
                    perc = 0;
                } else if (perc > 1) {
                    perc = 1;
                }

                mSlideRatio = perc;
                onActionSlide(perc);
            }
        }
    }

    /**
     * The sticky state is decided from the last pull before the offset is reset, and callers
     * without an active slide return at once.
     */
    private void endSlide(int x, int y, boolean cancel) {
        if (!mSliding) return;
        final int flags = getSlideFlags();

        int stickTrigger;
        int stickOpenTrigger;
        int stickCloseTrigger;

        // flag 2: left slide sticks open
        if ((flags & 2) != 0) {
            stickTrigger = getSlideStickyWidth(1);
            stickOpenTrigger = getSlideStickyTriggerX(1, true);
            stickCloseTrigger = getSlideStickyTriggerX(1, false);

            // A row that is not stuck opens when the pull is at or below the open trigger. A row
            // stuck at a negative offset closes once the pull passes the stuck offset plus the
            // close trigger; stuck at -120 with a close trigger of 40, it closes when the pull
            // exceeds -80.
            if (mSlideStuckX == 0 && mSlidePull <= stickOpenTrigger) {
                mSlideStuckX = stickTrigger;
                onSlideStuck(1);
            } else if (mSlideStuckX < 0 && mSlidePull > (mSlideStuckX + stickCloseTrigger)) {
                mSlideStuckX = 0;
                onSlideUnstuck(1);
            }
        }

        // flag 8: right slide sticks open
        if ((flags & 8) != 0) {
            stickTrigger = getSlideStickyWidth(4);
            stickOpenTrigger = getSlideStickyTriggerX(4, true);
            stickCloseTrigger = getSlideStickyTriggerX(4, false);

            // Mirror of the left case. Stuck at 120 with a close trigger of 40, the row closes
            // when the pull drops below 80.
            if (mSlideStuckX == 0 && mSlidePull >= stickOpenTrigger) {
                mSlideStuckX = stickTrigger;
                onSlideStuck(4);
            } else if (mSlideStuckX > 0 && mSlidePull < (mSlideStuckX - stickCloseTrigger)) {
                mSlideStuckX = 0;
                onSlideUnstuck(4);
            }
        }

        mSliding = false;
        mSlideRatio = 0;
        mSlideMaxDelta = 0;

        mSlideDelta.poke();
        // The row animates over 200 ms to its stuck offset, or back to 0 if it is not stuck.
        mSlideDelta.setTo(mSlideStuckX, 200);

        // The pull is saved before the reset, because the action choice below needs it.
        int oldPull = mSlidePull;

        if (mSlidePull < 0) {
            onExitRight();
        } else if (mSlidePull > 0) {
            onExitLeft();
        }

        mSlidePull = 0;

        // Positive pulls at or past the right action threshold fire onLeftAction, and negative
        // pulls past the left threshold fire onRightAction. With a width of 1080, a pull of +300
        // fires onLeftAction and -200 fires nothing.
        if (!cancel) {
            if (oldPull >= mPullRightActionThreshold) {
                onLeftAction();
            } else if (-oldPull >= mPullLeftActionThreshold) {
                onRightAction();
            }
        } else {
            onCancelAction();
        }

        // Releases the focus taken in beginSlide, before the subclass's end hook runs.
        mListSurface.releaseFocus();
        onSlideEnded();
    }

    /**
     * Ends any active slide as cancelled, so no left or right action fires; it does nothing when
     * not sliding.
     */
    public void cancelSlide() {
        endSlide(0, 0, true);
    }

    public int getSlideOffset() {
        return mSlidePull;
    }

    /**
     * With no stuck offset, it still animates to 0 and reports flag 1.
     */
    public void unstickSlide() {
        // The side is read before the offset is cleared: stuck right (positive) is 4, left is 1.
        int flg = mSlideStuckX > 0 ? 4 : 1;
        mSlideStuckX = 0;
        mSlideDelta.poke();
        mSlideDelta.setTo(mSlideStuckX, 200);
        onSlideUnstuck(flg);
    }

    public boolean isSlideStuck() {
        return mSlideStuckX != 0;
    }

    /**
     * Both stages are removed, so the long press is cancelled whether or not the first 250 ms has
     * passed.
     */
    public void cancelLongPress() {
        mHandler.removeCallbacks(mLongPressRunnable);
        mHandler.removeCallbacks(mLongPressKickRunnable);
    }

    private boolean canSlideAny() {
        int flg = getSlideFlags();
        return (flg & 1) != 0 || (flg & 4) != 0;
    }

    /**
     * Copies the list renderer's width, and the pull thresholds keep the values from the last
     * setWidth call.
     */
    public void notifyUpdate() {
        mWidth = mListRenderer.mWidth;
    }
}
