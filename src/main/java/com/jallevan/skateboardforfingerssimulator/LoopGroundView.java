/*
 * Draws one ground bitmap tiled across the width, shifted by mOffset, and moves it either directly
 * through move or by rolling through applySpeed. applySpeed adds to mSpeed and, if no roll is
 * running, starts a run loop that reposts itself every animation frame. Each frame shifts the
 * offset by mSpeed. While isDecelerating is set, each frame also pulls mSpeed toward zero by
 * mDeceleration per elapsed second. The loop ends on the frame where mSpeed reaches exactly zero.
 * isMoving records whether that loop is live, so only one loop runs at a time.
 */
package com.jallevan.skateboardforfingerssimulator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ground under the board: one image repeated across the width at an offset that wraps round.
 * It is moved by hand (move) or rolls by itself once it has speed (applySpeed).
 */
public class LoopGroundView extends View implements Runnable {

    // pixels per frame, negative is leftward
    public float mSpeed;
    // how much mSpeed comes back toward 0 each second while isDecelerating
    public float mDeceleration;
    public boolean isDecelerating = true;
    public boolean isMoving;

    /**
     * Decoded once when the view is built and drawn unscaled-at-source; onDraw stretches it to the
     * view height.
     */
    private final Bitmap mGroundImage = BitmapFactory.decodeResource(getResources(), R.drawable.ground);
    private final Paint mPaint = new Paint();
    private final RectF mTileRect = new RectF();
    private float mOffset;
    private long mLastFrameTime;

    public LoopGroundView(Context context) {
        super(context);
    }

    public LoopGroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void move(float dx) {
        mOffset += dx;
        invalidate();
    }

    public void applySpeed(float speed) {
        mSpeed += speed;
        // A second call while rolling only adds speed to the running loop, so there is never more
        // than one posted callback chain.
        if (!isMoving) {
            isMoving = true;
            mLastFrameTime = SystemClock.uptimeMillis();
            postOnAnimation(this);
        }
    }

    // one animation frame of the rolling ground
    @Override
    public void run() {
        long now = SystemClock.uptimeMillis();
        if (isDecelerating) {
            // Scaled by real elapsed time, not per frame: with mDeceleration 0.7 and a 16 ms
            // frame, slowDown is 0.0112.
            float slowDown = mDeceleration * (now - mLastFrameTime) / 1000f;
            // The min keeps speed from crossing zero: at speed -0.005 and slowDown 0.0112 it
            // becomes exactly 0, which ends the loop below.
            mSpeed -= Math.signum(mSpeed) * Math.min(Math.abs(mSpeed), slowDown);
        }
        // Updated even when not decelerating, so turning deceleration back on does not charge the
        // whole idle gap at once.
        mLastFrameTime = now;
        move(mSpeed);
        isMoving = mSpeed != 0;
        if (isMoving) postOnAnimation(this);
    }

    /**
     * Tile width keeps the image's aspect at the view's height: a 200x100 image in a 320-high view
     * gives tiles 640 wide.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // tiles are scaled to the view's height
        float tileWidth = mGroundImage.getWidth() * (float) getHeight() / mGroundImage.getHeight();
        // Java's % keeps the sign of mOffset. With tileWidth 100, offset -250 gives -50, and
        // offset 30 gives 30, which the next line moves to -70. The first tile thus always starts
        // at or left of 0 and no gap shows.
        float x = mOffset % tileWidth;
        if (x > 0) x -= tileWidth;
        for (; x < getWidth(); x += tileWidth) {
            mTileRect.set(x, 0, x + tileWidth, getHeight());
            canvas.drawBitmap(mGroundImage, null, mTileRect, mPaint);
        }
    }
}
