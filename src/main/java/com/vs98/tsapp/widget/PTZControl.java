/*
 * Turns touch gestures on a view into pan-tilt commands sent through a PTZEvent callback. The
 * view's touch events go to onTouch, which first lets onTouchEvent handle release or cancel by
 * sending PTZ_STOP, then passes them to a GestureDetector. A one-finger drag in onScroll picks one
 * of eight turn directions from the scroll vector, sends a stop, and starts a timer that repeats
 * the new command every 500 ms until the gesture ends. mGTState and mPTZCmd link these steps, and
 * nothing is sent until setEvent gives a callback and EnablePTZControl(true) is called.
 */
package com.vs98.tsapp.widget;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class PTZControl implements GestureDetector.OnGestureListener, View.OnTouchListener 
{
	/**
	 * Passed unchanged as SendCmd's command argument.
	 */
	public static final int PTZ_TURN_RIGHT_UP = 0x2;
	public static final int PTZ_TURN_RIGHT = 0x3;
	public static final int PTZ_TURN_RIGHT_DOWN = 0x4;
	public static final int PTZ_TURN_DOWN = 0x1;
	public static final int PTZ_TURN_LEFT_DOWN = 0x6;
	public static final int PTZ_TURN_LEFT = 0x7;
	public static final int PTZ_TURN_LEFT_UP = 0x8;
	public static final int PTZ_TURN_UP = 0x5;
	public static final int PTZ_TURN_AUTO = 0xb;
	public static final int PTZ_IRIS_ADD = 0xc;
	public static final int PTZ_IRIS_DEC = 0xd;
	public static final int PTZ_ZOOM_ADD = 0xe;
	public static final int PTZ_ZOOM_DEC = 0xf;
	public static final int PTZ_FOCUS_ADD = 0x10;
	public static final int PTZ_FOCUS_DEC = 0x11;
	public static final int PTZ_TURN_LIGHT = 0x9;
	public static final int PTZ_TURN_RAIN_BRUSH = 0xa;
	public static final int PTZ_SET_PRESET = 0x21;
	public static final int PTZ_CLEAR_PRESET = 0x22;
	public static final int PTZ_GOTO_PRESET = 0x23;
	public static final int PTZ_STOP = 0;

	public final static int PTZ_SPEED = 40;

	private static final String TAG = "PTZControl";

	private static final int GT_NONE = 0;
	//正在进行缩放
	private static final int GT_ZOOM = 1;
	//正在进行方向操作
	private static final int GT_ARROW = 2;

	private float mAfterLenght;
	private float mBeforeLenght;

	// 0: none 1; zoom  2: movement
	private int mGTState;
	/**
	 * Command the timer repeats; PTZ_STOP means none. onScroll picks a direction only while it is
	 * PTZ_STOP, so a drag keeps its first direction until release.
	 */
	private int mPTZCmd;
	private boolean mPTZControl;
	private boolean mState;

	private GestureDetector mGD;
	private Timer mPTZTimer;
	private PTZEvent mEvent;

	public interface PTZEvent 
	{
		public void SendCmd(int command, int speed, int params);
	}

	public PTZControl(View view) 
	{
		mGTState = GT_NONE;

		// A long-clickable view consumes ACTION_DOWN in its own onTouchEvent, so move and up
		// events still arrive though onDown returns false.
		view.setLongClickable(true);
		view.setOnTouchListener(this);

		mGD = new GestureDetector(view.getContext(), this);
	}

	public void setEvent(PTZEvent event) 
	{
		this.mEvent = event;
	}

	public void EnablePTZControl(boolean enable) 
	{
		mPTZControl = enable;
	}

	public boolean onTouchEvent(MotionEvent motionEvent) 
	{
		if ((mEvent == null) || !mPTZControl) 
		{
			return false;
		}

		if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
				motionEvent.getAction() == MotionEvent.ACTION_CANCEL) 
		{
			if (mGTState == GT_ARROW) // 2  屏幕上的方向操作
			{
				Log.i(TAG, "onTouchEvent[方向结束]");
				mEvent.SendCmd(PTZ_STOP, 0, 0);
			} 
			else if (mGTState == GT_ZOOM)
			{
				mEvent.SendCmd(PTZ_STOP, 0, 0);
				Log.i(TAG, "onTouchEvent[缩放结束]");
			}

			// Resetting to PTZ_STOP lets the next drag choose a new direction.
			mPTZCmd = PTZ_STOP;
			mGTState = GT_NONE;

			stopPTZTimer();
		}

		return true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) 
	{
		onTouchEvent(motionEvent);
		// onTouchEvent runs first, so a release sends its stop before the detector sees it.
		return mGD.onTouchEvent(motionEvent);
	}

	@Override
	public boolean onDown(MotionEvent e) 
	{
		Log.i(TAG, "onDown");

		mGTState = GT_NONE;

		return false;
	}

	@Override
	// 此方法也是一个选择事件。也就是说，手指按到屏没多大一会就会触发。它对应的触发事件应该就是OnDown()。
	public void onShowPress(MotionEvent e) 
	{
		Log.i(TAG, "onShowPress");
	}

	@Override
	// 在触屏时抬起即刻被调用的方法，无论发生任何滑动事件，此方法都不会被调用
	public boolean onSingleTapUp(MotionEvent e) 
	{
		Log.i(TAG, "onSingleTapUp");

		return false;
	}

	/**
	 * Maps a vector in screen coordinates (y down) to 0–360°. (0,10) gives 360, (10,0) gives 270,
	 * (-10,0) gives 90 and (0,-10) gives 180.
	 */
	public float angle(float x, float y)    //  \   / 之间的角度     
	{
		long degrees = 0;
		double length = Math.sqrt(x * x + y * y);

		if (y >= 0) 
		{
			if (x >= 0) 
			{
				degrees = 270 + Math.round(((float) Math.asin(y / length) / Math.PI) * 180);
			} 
			else 
			{
				degrees = Math.round(((float) Math.asin(Math.abs(x) / length) / Math.PI) * 180);
			}
		} 
		else 
		{
			if (x >= 0) 
			{
				degrees = 180 + Math.round(((float) Math.asin(x / length) / Math.PI) * 180);
			} 
			else 
			{
				degrees = 90 + Math.round(((float) Math.asin(Math.abs(y) / length) / Math.PI) * 180);
			}
		}

		return degrees;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	{
		float angle = 0;
		int cmd;

		if ((mEvent == null) || !mPTZControl) 
		{
			return false;
		}

		int downPointers = e1.getPointerCount();
		int movePointers = e2.getPointerCount();
		if ((downPointers == 1) && (movePointers == 1) && (mGTState != GT_ZOOM) && (mPTZCmd == PTZ_STOP)) 
		{
			mGTState = GT_ARROW;

			angle = angle(distanceX, distanceY);

			// Small moves return without a command, but mGTState is already GT_ARROW, so release
			// still sends PTZ_STOP.
			if (Math.abs(distanceX) + Math.abs(distanceY) < 10) 
			{
				return true;
			}

			// angle(): 0 down, 90 left, 180 up, 270 right. onScroll's distances are the previous minus the
			// current position, opposite to the finger; the camera turns the way the finger moves (45° sectors).
			cmd = new int[] {PTZ_TURN_UP, PTZ_TURN_RIGHT_UP, PTZ_TURN_RIGHT, PTZ_TURN_RIGHT_DOWN,
					PTZ_TURN_DOWN, PTZ_TURN_LEFT_DOWN, PTZ_TURN_LEFT, PTZ_TURN_LEFT_UP}[Math.round(angle / 45) % 8];

			if (mPTZCmd != cmd) {
				mPTZCmd = PTZ_STOP; // 停止
				mEvent.SendCmd(mPTZCmd, PTZ_SPEED, -1);
				mPTZCmd = cmd;
				// The timer sends cmd at once, then every 500 ms.
				startPTZTimer();
				Log.i(TAG, "SendCmd, " + cmd);
			}
		}

		return false;
	}

	private void startPTZTimer() 
	{
		stopPTZTimer();

		mPTZTimer = new Timer();
		// Runs on the Timer's thread, reading state that the touch handlers change.
		mPTZTimer.schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				if (mEvent == null) 
				{
					return;
				}

				if (mGTState != GT_NONE) 
				{
					mEvent.SendCmd(mPTZCmd, PTZ_SPEED, -1);
				} else {
					stopPTZTimer();
				}
			}
		}, 0, 500);
	}

	private void stopPTZTimer() 
	{
		if (mPTZTimer != null) 
		{
			mPTZTimer.cancel();
			mPTZTimer = null;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
}
