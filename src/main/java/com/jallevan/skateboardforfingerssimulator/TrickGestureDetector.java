/*
 * Turns multi-touch pointer events on the skateboard view into trick requests and ground pushes.
 * onPointerDown, onPointerMove and onPointerUp record the down time, last position and last
 * velocity of each of two tracked pointers. When a pointer lifts, the gesture counts as a fling if
 * its last velocity reaches 250 on either axis, or else as a tap if it was held at most 400 ms.
 * getSlope sorts each fling into one of four directions. The handlers feed numbered events into
 * five TrickEventListener chains, and each chain calls the shared TrickAnimator once its sequence
 * arrives in time; setGround must run before onPointerMove or onPointerFling reach their ground
 * checks.
 */
package com.jallevan.skateboardforfingerssimulator;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import java.util.Random;

public class TrickGestureDetector {
	private final SkateView skate;

	private LoopGroundView ground;

	/**
	 * onPointerMove records these for the pointer whose id is skate.p1ID, and onPointerUp reads
	 * them to choose between fling and tap.
	 */
	public float p1LastMoveX;
	public float p1LastMoveY;
	public float p1LastVelocityX;
	public float p1LastVelocityY;
	/**
	 * Set in onPointerDown and compared against TAP_TIME_THRESHOLD when the pointer lifts.
	 */
	public long p1DownTime;

	public float p2LastMoveX;
	public float p2LastMoveY;
	public float p2LastVelocityX;
	public float p2LastVelocityY;
	public long p2DownTime;

	/**
	 * The tap threshold is in milliseconds, compared against System.currentTimeMillis differences.
	 * The fling threshold is in whatever velocity units the caller passes to onPointerMove.
	 */
	public static final int TAP_TIME_THRESHOLD = 400;
	public static final float FLING_VELOCITY_THRESHOLD = 250f;

	public Random mRandom = new Random();

	/**
	 * Each listener keeps its own progress, so one event can advance several chains at once; for
	 * example, lifting an on-board finger sends event 2 to all three jump chains.
	 */
	public TrickJUMP mTrickJUMP = new TrickJUMP();
	public TrickJUMP_180_LEFT mTrickJUMP_180_LEFT = new TrickJUMP_180_LEFT();
	public TrickJUMP_180_RIGHT mTrickJUMP_180_RIGHT = new TrickJUMP_180_RIGHT();
	public TrickFLIP_LEFT mTrickFLIP_LEFT = new TrickFLIP_LEFT();
	public TrickFLIP_RIGHT mTrickFLIP_RIGHT = new TrickFLIP_RIGHT();

	public GestureComputerThread mGestureComputerThread;
	
	public TrickGestureDetector (SkateView _skate) {
		skate = _skate;
	}

	public void setGround(LoopGroundView _ground) {
		ground = _ground; 
	}
	
	public void onPointerDown(int pointerIndex, int pointerId, float x, float y, MotionEvent event) {
		Log.d("AZA", "onPointerDown "+pointerId);
		final boolean onBoard = ((pointerId == skate.p1ID && skate.p1OnBoard) || (pointerId == skate.p2ID && skate.p2OnBoard));
		// The else branch stores the time for any id other than p1ID, not only p2ID.
		if (pointerId == skate.p1ID) p1DownTime = System.currentTimeMillis();
		else p2DownTime = System.currentTimeMillis();
		if (onBoard) skate.dispatchFirstFingerOnBoard();
		// While a failed trick is showing, putting an on-board finger back inside the board's
		// touch area starts the recovery jump straight away.
		if (onBoard && skate.mTrickAnimator.currentTrickFail && skate.mSkateTouchRect.contains(x, y)) {
			skate.mTrickAnimator.onTrick(TrickAnimator.Trick.JUMP_AFTER_FAIL);
		}
	}
	
	public void onPointerUp(int pointerIndex, int pointerId, float x, float y, MotionEvent event) {
		Log.d("AZA", "onPointerUp "+pointerId);
		final boolean onBoard = ((pointerId == skate.p1ID && skate.p1OnBoard) || (pointerId == skate.p2ID && skate.p2OnBoard));
		// Event 2 is sent before the fling or tap checks below run, so the chains see this lift
		// before any event 1 that the same lift produces.
		if (onBoard) {
			mTrickJUMP.addEvent(2);
			mTrickJUMP_180_LEFT.addEvent(2);
			mTrickJUMP_180_RIGHT.addEvent(2);
		}

		if (pointerId == skate.p1ID) {
			// A fling takes precedence: with a last velocity of (300, 10), the tap timing is never
			// checked.
			if (Math.abs(p1LastVelocityX) >= FLING_VELOCITY_THRESHOLD || Math.abs(p1LastVelocityY) >= FLING_VELOCITY_THRESHOLD) {
				onPointerFling (pointerIndex, pointerId, p1LastMoveX, p1LastMoveY, x, y, p1LastVelocityX, p1LastVelocityY, event);
			} else {
				// Example: pressed at 1000 ms and lifted at 1350 ms gives 350, which is within
				// 400, so this counts as a tap; lifting at 1450 ms gives 450, which is not a tap.
				if (System.currentTimeMillis()-p1DownTime <= TAP_TIME_THRESHOLD) onPointerTap(pointerIndex, pointerId, x, y, event);
			}
		}

		else {
			if (Math.abs(p2LastVelocityX) >= FLING_VELOCITY_THRESHOLD || Math.abs(p2LastVelocityY) >= FLING_VELOCITY_THRESHOLD) {
				onPointerFling (pointerIndex, pointerId, p2LastMoveX, p2LastMoveY, x, y, p2LastVelocityX, p2LastVelocityY, event);
			} else {
				if (System.currentTimeMillis()-p2DownTime <= TAP_TIME_THRESHOLD) onPointerTap(pointerIndex, pointerId, x, y, event);
			}
		}
	}

	public void onPointerTap(int pointerIndex, int pointerId, float x, float y, MotionEvent event) {
		Log.d("AZA", "onPointerTap "+pointerId);
		if (skate.mSkateTouchLeftRect.contains(x, y) || skate.mSkateTouchRightRect.contains(x, y)){
			// A tap counts toward a jump only when the tapping finger is the other one and its
			// partner rests on the board.
			if ((pointerId == skate.p1ID && skate.p2OnBoard) || (pointerId == skate.p2ID && skate.p1OnBoard)) {
				mTrickJUMP.addEvent(1);
			}
		}
	}

	public void onPointerMove(int pointerIndex, int pointerId, float x, float y, float nx, float ny, float velX, float velY, MotionEvent event) {
		Log.d("AZA", "onPointerMove "+pointerId+" velX="+velX+", velY="+velY);
		if (pointerId == skate.p1ID) {
			if (skate.p1OnBoard) skate.dispatchFirstFingerOnBoard();
			// Dragging the off-board finger leftward while the other finger stays on the board
			// pushes the ground by the horizontal step nx-x, unless the ground is already moving
			// or a failed trick is showing.
			if (!skate.p1OnBoard && skate.p2OnBoard && velX < 0 && !ground.isMoving && !skate.mTrickAnimator.currentTrickFail) {
				ground.move(nx-x);
			}
			// These values are overwritten on every move, so the fling test at lift uses the
			// velocity of the last move only.
			p1LastVelocityX = velX;
			p1LastVelocityY = velY;
			p1LastMoveX = x;
			p1LastMoveY = y;
		}
		if (pointerId == skate.p2ID) {
			if (skate.p2OnBoard) skate.dispatchFirstFingerOnBoard();
			if (skate.p1OnBoard && !skate.p2OnBoard && velX < 0 && !ground.isMoving && !skate.mTrickAnimator.currentTrickFail) {
				ground.move(nx-x);
			}
			p2LastVelocityX = velX;
			p2LastVelocityY = velY;
			p2LastMoveX = x;
			p2LastMoveY = y;
		}
		
	}

	public void onPointerFling(int pointerIndex, int pointerId, float x, float y, float x2, float y2, float velX, float velY, MotionEvent event) {
		Log.d("AZA", "onPointerFling "+pointerId+" velX="+velX+", velY="+velY);
		if (pointerId == skate.p1ID) {
			// Clearing the velocity keeps a later lift from reading the same fast motion again as
			// a second fling.
			p1LastVelocityX = 0;
			p1LastVelocityY = 0;
		}
		if (pointerId == skate.p2ID) {
			p2LastVelocityX = 0;
			p2LastVelocityY = 0;
		}
		if (((pointerId == skate.p1ID && !skate.p1OnBoard && skate.p2OnBoard) || (pointerId == skate.p2ID && skate.p1OnBoard && !skate.p2OnBoard)) && !skate.mTrickAnimator.currentTrickFail && !skate.mTrickAnimator.isAnimating) {
			// A fast leftward fling by the off-board finger adds speed: velX of -500 passes the
			// check and applies -5.
			if (velX < 0 && Math.abs(velX) > FLING_VELOCITY_THRESHOLD) ground.applySpeed(0.01f * velX);
		}
		
		// The direction runs from the stored last move point to the lift point; case 0 never
		// occurs, because getSlope returns a direction for every angle.
		switch (getSlope(x, y, x2, y2)) {
		case 1:
			onPointerFlingTop(pointerIndex, pointerId, velX, velY, event);
			break;
		case 2:
			onPointerFlingLeft(pointerIndex, pointerId, velX, velY, event);
			break;
		case 3:
			onPointerFlingDown(pointerIndex, pointerId, velX, velY, event);
			break;
		case 4:
			onPointerFlingRight(pointerIndex, pointerId, velX, velY, event);
			break;
		}
		
	}

	public void onPointerFlingLeft(int pointerIndex, int pointerId, float velX, float velY, MotionEvent event) {
		Log.d("AZA", "onPointerFlingLeft "+pointerId);
	}

	public void onPointerFlingTop(int pointerIndex, int pointerId, float velX, float velY, MotionEvent event) {
		Log.d("AZA", "onPointerFlingTop "+pointerId);
		// An upward fling that began on the right end of the board feeds the left spin, and one
		// that began on the left end feeds the right spin; each needs the other finger on the
		// board.
		if (pointerId == skate.p2ID) {
			if (skate.mSkateTouchRightRect.contains(skate.p2FirstX, skate.p2FirstY) && skate.p1OnBoard) {
				mTrickJUMP_180_LEFT.addEvent(1);
			}  
			if (skate.mSkateTouchLeftRect.contains(skate.p2FirstX, skate.p2FirstY) && skate.p1OnBoard) {
				mTrickJUMP_180_RIGHT.addEvent(1);
			} 
		}
		if (pointerId == skate.p1ID) {
			if (skate.mSkateTouchRightRect.contains(skate.p1FirstX, skate.p1FirstY) && skate.p2OnBoard) {
				mTrickJUMP_180_LEFT.addEvent(1);
			}  
			if (skate.mSkateTouchLeftRect.contains(skate.p1FirstX, skate.p1FirstY) && skate.p2OnBoard) {
				mTrickJUMP_180_RIGHT.addEvent(1);
			}
		}
		// Any upward fling that began inside either end of the board counts toward the left flip,
		// whether or not the other finger is on the board.
		if ((pointerId == skate.p1ID && (skate.mSkateTouchRightRect.contains(skate.p1FirstX, skate.p1FirstY) || skate.mSkateTouchLeftRect.contains(skate.p1FirstX, skate.p1FirstY))) || (pointerId == skate.p2ID && (skate.mSkateTouchRightRect.contains(skate.p2FirstX, skate.p2FirstY) || skate.mSkateTouchLeftRect.contains(skate.p2FirstX, skate.p2FirstY)))) mTrickFLIP_LEFT.addEvent(1);
	}

	public void onPointerFlingRight(int pointerIndex, int pointerId, float velX, float velY, MotionEvent event) {
		Log.d("AZA", "onPointerFlingRight "+pointerId);
	}

	public void onPointerFlingDown(int pointerIndex, int pointerId, float velX, float velY, MotionEvent event) {
		Log.d("AZA", "onPointerFlingDown "+pointerId);
		// A downward fling mirrors the upward one: the right end feeds the right spin, the left
		// end feeds the left spin, and either end feeds the right flip.
		if (pointerId == skate.p2ID) {
			if (skate.mSkateTouchRightRect.contains(skate.p2FirstX, skate.p2FirstY) && skate.p1OnBoard) {
				mTrickJUMP_180_RIGHT.addEvent(1);
			}  
			if (skate.mSkateTouchLeftRect.contains(skate.p2FirstX, skate.p2FirstY) && skate.p1OnBoard) {
				mTrickJUMP_180_LEFT.addEvent(1);
			}
		}
		if (pointerId == skate.p1ID) {
			if (skate.mSkateTouchRightRect.contains(skate.p1FirstX, skate.p1FirstY) && skate.p2OnBoard) {
				mTrickJUMP_180_RIGHT.addEvent(1);
			}  
			if (skate.mSkateTouchLeftRect.contains(skate.p1FirstX, skate.p1FirstY) && skate.p2OnBoard) {
				mTrickJUMP_180_LEFT.addEvent(1);
			}
		}
		if ((pointerId == skate.p1ID && (skate.mSkateTouchRightRect.contains(skate.p1FirstX, skate.p1FirstY) || skate.mSkateTouchLeftRect.contains(skate.p1FirstX, skate.p1FirstY))) || (pointerId == skate.p2ID && (skate.mSkateTouchRightRect.contains(skate.p2FirstX, skate.p2FirstY) || skate.mSkateTouchLeftRect.contains(skate.p2FirstX, skate.p2FirstY)))) mTrickFLIP_RIGHT.addEvent(1);

	}

	private int getSlope(float x1, float y1, float x2, float y2) {
		// Screen y grows downward, so y1 - y2 makes upward positive; a move from (0,100) to (0,0)
		// gives atan2(100, 0) = 90 degrees, which is top.
		double angle = Math.toDegrees(Math.atan2(y1 - y2, x2 - x1));

		// At the boundaries, exactly 135 falls to top, -135 to down, and both 45 and -45 to right.
		if(angle > 45 && angle <= 135) 
			// top
			return 1;
		if(angle >= 135 || angle < -135) 
			// left
			return 2;
		if(angle < -45 && angle >= -135) 
			// down
			return 3;
		if(angle >= -45 && angle <= 45) 
			// right
			return 4;
		// Every angle has a direction above. A zero-length move gives 0 degrees, which is right.
		return 0;
	}

	/**
	 * Steps through a fixed sequence of event types, where each step after the first must follow
	 * the one before within its own delay.
	 */
	private abstract class TrickEventListener {

		/**
		 * The starting value makes the first event pass: time - Long.MAX_VALUE is a large negative
		 * number, so it is within maxDelay.
		 */
		long lastEventTime = Long.MAX_VALUE;
		int eventStack;
		long [] eventDelays;
		int [] eventChain;
		int eventsNumber;

		TrickEventListener() {
			eventDelays = getEventDelays();
			eventChain = getEventChain();
			eventsNumber = eventChain.length;
		}

		void addEvent(int eventType) {
			// An event that does not match the expected step is ignored and leaves the progress
			// untouched.
			if (eventType == eventChain[eventStack]) {
				long time = System.currentTimeMillis();
				// eventDelays[i-1] is the allowed gap before step i. For step 0 the limit is the
				// current time itself, so the first step is accepted unless lastEventTime is in
				// the future.
				final long maxDelay = (eventStack == 0) ? time : eventDelays[eventStack-1];
				if (time - lastEventTime <= maxDelay) {
					eventStack++;
					lastEventTime = time;
					// Reaching the end of the chain fires the trick, then resets so the next event
					// starts a new sequence.
					if (eventStack >= eventsNumber) {
						onTrick();
						reset();
					}
				} else {
					// A matching event that comes too late clears the chain and is counted again
					// as a new first step.
					reset();
					addEvent(eventType);
				}
			} 
		}

		abstract int [] getEventChain();
		abstract long [] getEventDelays();
		abstract void onTrick();

		public void reset() {
			eventStack = 0;
			// With lastEventTime at 0, the next first step passes, because time - 0 equals time.
			lastEventTime = 0;
		}
	}

	/**
	 * Example: a tap by the off-board finger at t = 1000 ms, then the on-board finger lifting at t
	 * = 1060 ms, gives a 60 ms gap within 75 ms, so JUMP fires; at 1100 ms the late 2 resets the
	 * chain and, not matching step 1, is dropped.
	 */
	public class TrickJUMP extends TrickEventListener {

		@Override
		int[] getEventChain() {
			return new int [] {1, 2};
		}

		@Override
		long[] getEventDelays() {
			return new long [] {75L};
		}

		@Override
		void onTrick() {
			skate.mTrickAnimator.onTrick(TrickAnimator.Trick.JUMP);
		}

	}

	public class TrickJUMP_180_LEFT extends TrickEventListener {

		@Override
		int[] getEventChain() {
			return new int [] {1, 2};
		}

		@Override
		long[] getEventDelays() {
			return new long [] {200L};
		}

		@Override
		void onTrick() {
			// nextFloat lies in [0, 1), so about 30% of completed sequences become a 360 and the
			// rest a 180.
			if (mRandom.nextFloat()<=0.3f) {
				skate.mTrickAnimator.onTrick(TrickAnimator.Trick.JUMP_360_LEFT);
			} else {
				skate.mTrickAnimator.onTrick(TrickAnimator.Trick.JUMP_180_LEFT);
			}
		}

	}

	public class TrickJUMP_180_RIGHT extends TrickEventListener {

		@Override
		int[] getEventChain() {
			return new int [] {1, 2};
		}

		@Override
		long[] getEventDelays() {
			return new long [] {200L};
		}

		@Override
		void onTrick() {
			if (mRandom.nextFloat()<=0.3f) {
				skate.mTrickAnimator.onTrick(TrickAnimator.Trick.JUMP_360_RIGHT);
			} else {
				skate.mTrickAnimator.onTrick(TrickAnimator.Trick.JUMP_180_RIGHT);
			}
		}

	}

	public class TrickFLIP_LEFT extends TrickEventListener {

		@Override
		int[] getEventChain() {
			// Two qualifying flings within 200 ms fire the flip; because a late 1 restarts the
			// chain as a first step, a slow second fling begins a new attempt.
			return new int [] {1, 1};
		}

		@Override
		long[] getEventDelays() {
			return new long [] {200L};
		}

		@Override
		void onTrick() {
			final float random = mRandom.nextFloat();
			// About 20% of draws give a 360 flip, 24% (0.2 to 0.44) a 180 flip, and the remaining
			// 56% a plain flip.
			if (random<=0.2f) skate.mTrickAnimator.onTrick(TrickAnimator.Trick.FLIP_LEFT_360);
			else if (random<=0.44f) skate.mTrickAnimator.onTrick(TrickAnimator.Trick.FLIP_LEFT_180);
			else skate.mTrickAnimator.onTrick(TrickAnimator.Trick.FLIP_LEFT);
		}

	}

	public class TrickFLIP_RIGHT extends TrickEventListener {

		@Override
		int[] getEventChain() {
			return new int [] {1, 1};
		}

		@Override
		long[] getEventDelays() {
			return new long [] {200L};
		}

		@Override
		void onTrick() {
			final float random = mRandom.nextFloat();
			if (random<=0.2f) skate.mTrickAnimator.onTrick(TrickAnimator.Trick.FLIP_RIGHT_360);
			else if (random<=0.44f) skate.mTrickAnimator.onTrick(TrickAnimator.Trick.FLIP_RIGHT_180);
			else skate.mTrickAnimator.onTrick(TrickAnimator.Trick.FLIP_RIGHT);
		}

	}

	/**
	 * Runs its own message loop so that motion events can be handed to it from other threads
	 * through mHandler.
	 */
	class GestureComputerThread extends Thread {

		public Handler mHandler;

		@Override
		public void run() {
			Looper.prepare();

			// The handler is created after Looper.prepare, so it binds to this thread's looper;
			// mHandler stays null until run reaches this point.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					MotionEvent gestureEvent = (MotionEvent) msg.obj;
				}
			};

			Looper.loop();
		}

		/**
		 * Queues the event onto the worker thread; it relies on mHandler already being set by run.
		 */
		public void sendMotionEvent(MotionEvent event) {
			Message msg = new Message();
			msg.obj = event;
			mHandler.sendMessage(msg);
		}

		/**
		 * Stopping the looper makes Looper.loop return, which ends run and the thread; if the
		 * handler was never created, nothing happens.
		 */
		public void quit() {
			if (mHandler != null) {
				Looper looper = mHandler.getLooper();
				if (looper != null) looper.quit();
			}
		}
	}
}
