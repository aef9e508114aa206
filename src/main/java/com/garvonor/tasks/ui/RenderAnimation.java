/*
 * Animates one float linearly from a start value to a target over a duration in milliseconds,
 * computing the value only when getValue is read. start, stop and getValue drive the running flag,
 * and the optional callback hears onStart, onStop and onTick. setNow can pin the clock for all
 * timing reads; otherwise the system clock is used.
 */
package com.garvonor.tasks.ui;

public class RenderAnimation
{
	private long mStartTime, mNow;
	private int mDuration;
	private float mFrom, mTo;
	private float mCurrent;
	private RendererCallback mRendererCallback;
	private boolean mRunning;

	public RenderAnimation(RendererCallback cb, float v) {
		init(cb, v, v, 0);
	}
	
	public RenderAnimation(RendererCallback cb, float from, float to, int duration)
	{
		init(cb, from, to, duration);
	}

	private void init(RendererCallback cb, float from, float to, int duration)
	{
		mRendererCallback = cb;
		mFrom = from;
		mTo = to;
		mCurrent = from;
		mDuration = duration;
		mRunning = false;
		mNow = -1;
	}
	
	public void start()
	{
		if (!mRunning)
		{
			mStartTime = mNow != -1 ? mNow : System.currentTimeMillis();
			mRunning = true;

			mCurrent = mFrom;

			if (mRendererCallback != null) mRendererCallback.onStart(this);
		}
	}
	
	public void stop()
	{
		if (mRunning)
		{
			mRunning = false;
			
			if (mRendererCallback != null) mRendererCallback.onStop(this);
		}
	}
	
	public void poke() {
		// An animation that has started before restarts from the value it has reached so far,
		// rather than jumping back to its old start.
		if (mRunning || mStartTime > 0) {
			mFrom = getValue();
		}
		if (mRunning) {
			mStartTime =  mNow != -1 ? mNow : System.currentTimeMillis();
		}
		else {
			start();
		}
	}

	public float getValue()
	{
		if (mRunning) {
			float ratio;
			float s;
			long c;
			c = mNow != -1 ? mNow : System.currentTimeMillis();
			// A zero duration reaches the target on the first read.
			if (mDuration == 0) {
				ratio = 1.0f;
			}
			else {
				// For example, going from 0 to 100 over 200 ms and reading 50 ms after the start
				// gives ratio 0.25 and value 25.
				s = (float)(c - mStartTime);
				ratio = s / (float)mDuration;
			}
			
			if (ratio >= 1.0f) {
				// Reaching the end stops the animation, so later reads return the stored final
				// value without touching the clock.
				ratio = 1.0f;
				stop();
			}
			
			if (mRendererCallback != null) mRendererCallback.onTick(this);
			
			mCurrent = mFrom + (mTo - mFrom) * ratio;
		}
		return mCurrent;
	}
	
	public void setNow (long ms) {
		mNow = ms;
	}
	
	public void set(float v) {
		mFrom = v;
		mTo = v;
		mDuration = 0;
		mCurrent = v;
	}
	
	public void setTo(float to, int dur) {
		mTo = to;
		mDuration = dur;
		if (dur == 0) {
			mFrom = to;
		}
	}
	
	public float getTo() {
		return mTo;
	}
	
	public interface RendererCallback
	{
		void onStart(RenderAnimation anim);
		void onStop(RenderAnimation anim);
		void onTick(RenderAnimation anim);
	}
}
