/*
 * Draws a finger skateboard at the centre of the view and tracks up to two touching fingers,
 * passing their down events, moves with velocity, and up events to a TrickGestureDetector. On the
 * first layout with a real size it loads ten board bitmaps and a circle bitmap. It then builds one
 * matrix sized for the four full-board images and one sized for the six flip frames, and sets the
 * board's touch rectangle. onDraw paints the current image through the current matrix, scaled and
 * rotated about the view centre, then a circle under each finger inside the board rectangle. A
 * listener receives trick points and a one-time first-finger notice.
 */
package com.jallevan.skateboardforfingerssimulator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

public class SkateView extends View {

    /**
     * Slots 0 to 3 hold the full-size board poses and 4 to 9 the smaller flip frames, in the order
     * of boardResIds in loadImages; recycle empties them again.
     */
    public Bitmap[] mBoardImages = new Bitmap[10];
    public Bitmap mCircleImage;
    public Bitmap mCurrentBoardImage;

    public Matrix mCircleMatrix = new Matrix();
    /**
     * Paired with mCurrentBoardImage in onDraw; after loading it is mMatrix1 with slot 0.
     */
    public Matrix mCurrentMatrix;
    /**
     * mMatrix1 scales a full-board bitmap to sizeF1 wide and centres it in the view; mMatrix2 does
     * the same for flip frames at sizeF2.
     */
    public Matrix mMatrix1 = new Matrix();
    public Matrix mMatrix2 = new Matrix();

    public Paint mPaint = new Paint();

    /**
     * Board bounds in unrotated, unscaled view coordinates, set once in loadImages; skateScale and
     * skateRotation change only the drawing, not this hit area.
     */
    public final RectF mSkateTouchRect = new RectF();
    public final RectF mSkateTouchRightRect = new RectF();
    public final RectF mSkateTouchLeftRect = new RectF();

    public float mViewPivotX, mViewPivotY;
    public float mViewWidth, mViewHeight;

    public TrickGestureDetector mTrickDetector = new TrickGestureDetector(this);

    public TrickAnimator mTrickAnimator = new TrickAnimator(this);

    public float skateScale = 1f;
    public float skateRotation;
    public float circleSizeF;
    public float circleHalfSize;

    /**
     * Set by the first layout that has a size, so loading runs once; the matrices are built with
     * post operations that would compound if it ran again.
     */
    public boolean inflated;

    /**
     * Last known position of each tracked finger; a slot is free while its id is -1.
     */
    public float pointer1X, pointer1Y;
    public float pointer2X, pointer2Y;
    private VelocityTracker mVelocityTracker = null;
    private SkateViewListener mListener;
    public int p1ID = -1, p2ID = -1;

    public boolean p1OnBoard, p2OnBoard;
    /**
     * Down position of each finger, left unchanged while it moves.
     */
    public float p1FirstX, p2FirstX, p1FirstY, p2FirstY;
    public boolean firstFingerDispatched;

    public SceneControllerActivity mActivity;

    public SkateView(Context context) {
        super(context);
        // The host must be a SceneControllerActivity, otherwise this cast throws
        // ClassCastException.
        mActivity = (SceneControllerActivity) context;
    }

    public SkateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = (SceneControllerActivity) context;
    }

    public SkateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mActivity = (SceneControllerActivity) context;
    }

    public void setSkateViewListener(SkateViewListener l) {
        mListener = l;
    }

    public void dispatchTrickSuccess(int points) {
        if (mListener != null) {
            mListener.onTrickSuccess(points);
        }
    }

    public void dispatchFirstFingerOnBoard() {
        // The flag is set only when a listener exists, so a call made before setSkateViewListener
        // leaves it clear and a later call still notifies; once set, further calls do nothing.
        if (mListener != null && !firstFingerDispatched) {
            firstFingerDispatched = true;
            mListener.onFirstFingerOnBoard();
        }
    }

    public void setSkateRotation(float rotationDegree) {
        // Drops whole turns from the angle; the int cast truncates toward zero, so 750 gives 30
        // and -450 gives -90, keeping the sign.
        int times = (int) (rotationDegree / 360);
        skateRotation = rotationDegree - 360f * times;
        invalidate();
    }

    public void setSkateScale(float scale) {
        skateScale = scale;
        invalidate();
    }

    /**
     * Each recycled bitmap is nulled, so a second call skips it.
     */
    public void recycle() {
        if (mCircleImage != null) {
            mCircleImage.recycle();
            mCircleImage = null;
        }
        for (int i = 0; i < mBoardImages.length; i++) {
            if (mBoardImages[i] != null) {
                mBoardImages[i].recycle();
                mBoardImages[i] = null;
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Waits for a layout with positive width and height, because the board size is derived
        // from the view height.
        if ((right-left)>0 && (bottom-top)>0 && !inflated) {
            onViewInflated();
        }
    }

    private void onViewInflated() {
        inflated = true;
        mViewWidth = getWidth();
        mViewHeight = getHeight();
        mViewPivotX = mViewWidth / 2f;
        mViewPivotY = mViewHeight / 2f;
        loadImages();
    }

    private void loadImages() {
        // Sizes follow fixed proportions: the full board is 745 by 288, a flip frame 685 by 226
        // and the circle 89 across, all scaled so the full board's height is the view height times
        // skate_size_factor. With sizeFH1 = 288 this gives sizeF1 = 745, sizeFH2 = 226, sizeF2 =
        // 685 and circleSizeF = 89.
        float div = 288f;
        float ratio1 = 745f / div;
        float ratio2 = 685f / 226f;
        float scale = getResources().getDimension(R.dimen.skate_size_factor);
        float sizeFH1 = mViewHeight * scale;
        float sizeFH2 = 226f * sizeFH1 / div;
        float sizeF1 = ratio1 * sizeFH1;
        float sizeF2 = ratio2 * sizeFH2;
        circleSizeF = 89f * sizeFH1 / div;
        circleHalfSize = circleSizeF / 2;


        int sizeH1 = Math.round(sizeFH1);
        int sizeH2 = Math.round(sizeFH2);
        int size1 = Math.round(sizeF1);
        int size2 = Math.round(sizeF2);
        int sizeCircle = Math.round(circleSizeF);
        int[] boardResIds = {
                R.drawable.board,
                R.drawable.board_inverted,
                R.drawable.board_tilt_left,
                R.drawable.board_tilt_right,
                R.drawable.board_flip_l1,
                R.drawable.board_flip_l2,
                R.drawable.board_flip_l3,
                R.drawable.board_flip_r1,
                R.drawable.board_flip_r2,
                R.drawable.board_flip_r3};
        // Full poses take the first size pair and flip frames the second, matching boardResIds
        // index by index.
        int[] sizesH = {
                sizeH1,
                sizeH1,
                sizeH1,
                sizeH1,
                sizeH2,
                sizeH2,
                sizeH2,
                sizeH2,
                sizeH2,
                sizeH2};
        int[] sizesW = {
                size1,
                size1,
                size1,
                size1,
                size2,
                size2,
                size2,
                size2,
                size2,
                size2};
        for (int i = 0; i < mBoardImages.length; i++) {
            mBoardImages[i] = U.bitmap.decodeSampledBitmapFromResource(getResources(), boardResIds[i], sizesW[i], sizesH[i]);
        }
        mCircleImage = U.bitmap.decodeSampledBitmapFromResource(getResources(), R.drawable.circle, sizeCircle, sizeCircle);


        // The decoded width can differ from the requested one, so each matrix scales the actual
        // bitmap to the exact float target; every flip frame is drawn with the scale taken from
        // slot 5.
        float scale1 = sizeF1 / mBoardImages[0].getWidth();
        float scale2 = sizeF2 / mBoardImages[5].getWidth();

        float scaleCircle = circleSizeF / mCircleImage.getWidth();

        // Offsets that centre each board size on the view pivot.
        float dx1 = mViewPivotX - (sizeF1 / 2f);
        float dy1 = mViewPivotY - (sizeFH1 / 2f);
        float dx2 = mViewPivotX - (sizeF2 / 2f);
        float dy2 = mViewPivotY - (sizeFH2 / 2f);

        // Scaling comes before translating so the offsets stay in view pixels instead of being
        // scaled too.
        mMatrix1.postScale(scale1, scale1);
        mMatrix2.postScale(scale2, scale2);


        mCircleMatrix.postScale(scaleCircle, scaleCircle);

        mMatrix1.postTranslate(dx1, dy1);
        mMatrix2.postTranslate(dx2, dy2);

        mCurrentMatrix = mMatrix1;
        mCurrentBoardImage = mBoardImages[0];

        mSkateTouchRect.left = dx1;
        mSkateTouchRect.top = dy1;
        mSkateTouchRect.right = dx1 + sizeF1;
        mSkateTouchRect.bottom = dy1 + sizeH1;

        // The side rects share the board's height and cover its outer quarters; a board 745 wide
        // gives a strip of 186.25 at each end.
        mSkateTouchLeftRect.top = mSkateTouchRightRect.top = mSkateTouchRect.top;
        mSkateTouchLeftRect.bottom = mSkateTouchRightRect.bottom = mSkateTouchRect.bottom;

        mSkateTouchLeftRect.left = mSkateTouchRect.left;
        mSkateTouchLeftRect.right = mSkateTouchLeftRect.left + sizeF1 * 0.25f;
        mSkateTouchRightRect.right = mSkateTouchRect.right;
        mSkateTouchRightRect.left = mSkateTouchRightRect.right - sizeF1 * 0.25f;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        final int index = MotionEventCompat.getActionIndex(ev);

        switch (action) {
            // ACTION_DOWN starts a fresh velocity history, then falls through so the first finger
            // is registered like any later one.
            case MotionEvent.ACTION_DOWN:
                if (mVelocityTracker == null) {
                    // Retrieve a new VelocityTracker object to watch the velocity
                    // of a motion.
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    // Reset the velocity tracker back to its initial state.
                    mVelocityTracker.clear();
                }
                // Add a user's movement to the tracker.
                mVelocityTracker.addMovement(ev);
            case MotionEvent.ACTION_POINTER_DOWN:
                // A new finger takes the first free slot; with both slots taken a third finger is
                // ignored, and if finger one lifts while two stays, the next finger refills slot
                // one.
                if (p1ID == -1) {
                    p1ID = MotionEventCompat.getPointerId(ev, index);
                    pointer1X = MotionEventCompat.getX(ev, index);
                    pointer1Y = MotionEventCompat.getY(ev, index);
                    p1FirstX = pointer1X;
                    p1FirstY = pointer1Y;
                    // Whether the finger lands on the board decides if a circle is drawn under it.
                    p1OnBoard = mSkateTouchRect.contains(pointer1X, pointer1Y);
                    mTrickDetector.onPointerDown(index, p1ID, pointer1X, pointer1Y, ev);
                } else if (p2ID == -1) {
                    p2ID = MotionEventCompat.getPointerId(ev, index);
                    pointer2X = MotionEventCompat.getX(ev, index);
                    pointer2Y = MotionEventCompat.getY(ev, index);
                    p2FirstX = pointer2X;
                    p2FirstY = pointer2Y;
                    p2OnBoard = mSkateTouchRect.contains(pointer2X, pointer2Y);
                    mTrickDetector.onPointerDown(index, p2ID, pointer2X, pointer2Y, ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The tracker is released when the gesture ends, then control falls through to
                // free the pointer slots.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            case MotionEvent.ACTION_POINTER_UP:
                // CANCEL ends every pointer, so both taken slots are freed. Otherwise
                // findPointerIndex gives -1 for an id that is not in the event, so only the slot
                // of the lifted pointer matches.
                final boolean cancel = action == MotionEvent.ACTION_CANCEL;
                if (cancel ? p1ID != -1 : index == MotionEventCompat.findPointerIndex(ev, p1ID)) {
                    mTrickDetector.onPointerUp(index, p1ID, pointer1X, pointer1Y, ev);
                    p1ID = -1;
                    p1OnBoard = false;
                }
                if (cancel ? p2ID != -1 : index == MotionEventCompat.findPointerIndex(ev, p2ID)) {
                    mTrickDetector.onPointerUp(index, p2ID, pointer2X, pointer2Y, ev);
                    p2ID = -1;
                    p2OnBoard = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mVelocityTracker.addMovement(ev);
                // Units of 1000 give velocities in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                int idx1 = MotionEventCompat.findPointerIndex(ev, p1ID);
                int idx2 = MotionEventCompat.findPointerIndex(ev, p2ID);
                if (idx1 != -1) {
                    float vx1 = VelocityTrackerCompat.getXVelocity(mVelocityTracker, p1ID);
                    float vy1 = VelocityTrackerCompat.getYVelocity(mVelocityTracker, p1ID);
                    float x1 = MotionEventCompat.getX(ev, idx1);
                    float y1 = MotionEventCompat.getY(ev, idx1);
                    // The detector hears only real movement and gets the old position before it is
                    // overwritten, so it can work out the step.
                    if (x1 != pointer1X || y1 != pointer1Y) {
                        p1OnBoard = mSkateTouchRect.contains(x1, y1);
                        mTrickDetector.onPointerMove(idx1, p1ID, pointer1X, pointer1Y, x1, y1, vx1, vy1, ev);
                        pointer1X = x1;
                        pointer1Y = y1;
                    }
                }
                if (idx2 != -1) {
                    float vx2 = VelocityTrackerCompat.getXVelocity(mVelocityTracker, p2ID);
                    float vy2 = VelocityTrackerCompat.getYVelocity(mVelocityTracker, p2ID);
                    float x2 = MotionEventCompat.getX(ev, idx2);
                    float y2 = MotionEventCompat.getY(ev, idx2);
                    if (x2 != pointer2X || y2 != pointer2Y) {
                        p2OnBoard = mSkateTouchRect.contains(x2, y2);
                        mTrickDetector.onPointerMove(idx2, p2ID, pointer2X, pointer2Y, x2, y2, vx2, vy2, ev);
                        pointer2X = x2;
                        pointer2Y = y2;
                    }
                }
                break;
        }
        // Every event triggers a redraw and is consumed, which keeps the rest of the gesture
        // coming to this view.
        invalidate();
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draw the board, then a circle under each finger that is on it

        canvas.save();
        // Scale and rotation about the view centre apply only to the board, inside save and
        // restore, so the circles stay at the raw finger positions.
        canvas.scale(skateScale, skateScale, mViewPivotX, mViewPivotY);
        canvas.rotate(skateRotation, mViewPivotX, mViewPivotY);
        canvas.drawBitmap(mCurrentBoardImage, mCurrentMatrix, mPaint);
        canvas.restore();

        if (p1OnBoard) {
            canvas.save();
            // Shifting by half the circle size centres the circle on the finger; mCircleMatrix
            // sizes it to circleSizeF.
            canvas.translate(pointer1X - circleHalfSize, pointer1Y - circleHalfSize);
            canvas.drawBitmap(mCircleImage, mCircleMatrix, mPaint);
            canvas.restore();
        }
        if (p2OnBoard) {
            canvas.save();
            canvas.translate(pointer2X - circleHalfSize, pointer2Y - circleHalfSize);
            canvas.drawBitmap(mCircleImage, mCircleMatrix, mPaint);
            canvas.restore();
        }
    }


    /**
     * Implemented by the host to receive trick points and the one-time first-finger notice.
     */
    interface SkateViewListener {
        void onTrickSuccess(int points);

        void onFirstFingerOnBoard();
    }
}
