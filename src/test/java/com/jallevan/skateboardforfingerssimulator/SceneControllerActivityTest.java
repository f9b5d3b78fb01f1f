/*
 * Drives the real game screen under Robolectric with synthesized multi-touch events built from the
 * fingers map. The main looper clock is advanced through idle, so animation frames, the ground's
 * roll and trick timings move forward in controlled steps. Gestures are built up from down, drag
 * and up into the helpers rollWhileHolding, ollie and flingUpWhileHolding. Results are checked
 * through view fields, pixels drawn to bitmaps, the score text and the shadow SoundPool. Setup
 * sets every trick's fail chance to zero, so outcomes depend only on the gesture unless a case
 * raises it.
 */
package com.jallevan.skateboardforfingerssimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The game played by touch on the launched scene (470x320, landscape). The board spans x 28 to
 * 442 and y 80 to 240; its side zones end at x 131 and start at x 338.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneControllerActivityTest {

    /**
     * HOLD_X is the screen's centre; LEFT_ZONE_X and RIGHT_ZONE_X fall inside the side zones;
     * OFF_BOARD_Y is below the board's bottom edge at 240.
     */
    static final float HOLD_X = 235, LEFT_ZONE_X = 60, RIGHT_ZONE_X = 400, BOARD_Y = 160, OFF_BOARD_Y = 290;
    /**
     * Pointer ids, not indices; the pointer index comes from the order of the fingers map.
     */
    static final int HOLD = 0, OTHER = 1;

    ActivityController<SceneControllerActivity> controller;
    SceneControllerActivity activity;
    SkateView skate;
    LoopGroundView ground;
    TrickAnimator animator;
    /**
     * A TreeMap orders fingers by id, so HOLD is always pointer index 0 when both are down, and
     * each event lists every finger currently down.
     */
    final Map<Integer, float[]> fingers = new TreeMap<>();
    /**
     * Shared by every event of one gesture; it is set only when the first finger goes down.
     */
    long downTime;

    @Before
    public void launch() {
        // Clears any animations still registered in that library from an earlier case, so none
        // carry over.
        ValueAnimator.clearAllAnimations();
        controller = Robolectric.buildActivity(SceneControllerActivity.class).setup();
        // from here on, frames come only as the clock is advanced, as on a device
        ShadowChoreographer.setPaused(true);
        activity = controller.get();
        skate = activity.findViewById(R.id.skate);
        ground = activity.findViewById(R.id.ground);
        animator = skate.mTrickAnimator;
        // every trick lands unless a test says otherwise
        setFailChance(0f, TrickAnimator.Trick.values());
    }

    // touches

    void touch(int action, int id) {
        int n = fingers.size(), index = 0, i = 0;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (Map.Entry<Integer, float[]> finger : fingers.entrySet()) {
            // Finds the pointer index of the finger this event is about.
            if (finger.getKey() == id) index = i;
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = finger.getKey();
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = finger.getValue()[0];
            coords[i].y = finger.getValue()[1];
            i++;
        }
        // With two fingers down, DOWN and UP become POINTER_DOWN and POINTER_UP with the index in
        // the high bits. For example, OTHER at index 1 sends POINTER_DOWN | (1 <<
        // ACTION_POINTER_INDEX_SHIFT). With a single finger they stay as plain DOWN and UP.
        if (n > 1 && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)) {
            action = (action == MotionEvent.ACTION_DOWN ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP)
                    | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, properties,
                coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    void down(int id, float x, float y) {
        if (fingers.isEmpty()) downTime = SystemClock.uptimeMillis();
        // The finger is added before the event is sent, so the new pointer is included in its own
        // down event.
        fingers.put(id, new float[] {x, y});
        touch(MotionEvent.ACTION_DOWN, id);
    }

    void drag(int id, float dx, float dy, int steps) {
        for (int i = 0; i < steps; i++) {
            // Each step is one 16 ms frame later, giving the board's velocity tracking real time
            // gaps.
            idle(16);
            fingers.get(id)[0] += dx;
            fingers.get(id)[1] += dy;
            touch(MotionEvent.ACTION_MOVE, id);
        }
    }

    void up(int id) {
        // The event is sent before the finger is removed, because an up event must still list the
        // lifting pointer.
        touch(MotionEvent.ACTION_UP, id);
        fingers.remove(id);
    }

    /** A fast flick of 90 px in 48 ms. */
    void fling(int id, float x, float y, float dx, float dy) {
        down(id, x, y);
        // Three moves of a third each: a 90 px flick becomes three 30 px steps at 16 ms, 48 ms in
        // all.
        drag(id, dx / 3, dy / 3, 3);
        up(id);
    }

    void idle(long millis) {
        // Moves the Robolectric clock forward and runs whatever falls due in that span, including
        // the paused choreographer's frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The holding finger stays on the board while the other pushes the ground off. */
    void rollWhileHolding() {
        down(HOLD, HOLD_X, BOARD_Y);
        // Starts at the right edge below the board and sweeps 120 px left in three 40 px steps,
        // which is fast enough to set the ground rolling.
        fling(OTHER, 440, OFF_BOARD_Y, -120, 0);
    }

    /** A tap on a side zone, then the holding finger lifts at once. */
    void ollie() {
        // The tap lands in the left side zone while HOLD is still down; HOLD's lift right after is
        // what completes the ollie.
        down(OTHER, LEFT_ZONE_X, BOARD_Y);
        up(OTHER);
        up(HOLD);
    }

    /** A fling up from the right side zone to above the board while the board is held. */
    void flingUpWhileHolding() {
        fling(OTHER, RIGHT_ZONE_X, BOARD_Y, 0, -90);
    }

    String scoreShown() {
        return ((TextView) activity.findViewById(R.id.score)).getText().toString();
    }

    ShadowSoundPool soundPool() {
        // The manager's pool is private, so it is read by reflection to reach its shadow.
        return shadowOf((SoundPool) ReflectionHelpers.getField(activity.mSoundManager, "mSoundPool"));
    }

    void setFailChance(float chance, TrickAnimator.Trick... tricks) {
        // Writes straight into the animator's per-trick parameters, so the next attempt of each
        // named trick uses the new chance.
        for (TrickAnimator.Trick trick : tricks) animator.mTrickParams.get(trick).failChance = chance;
    }

    Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    Bitmap screen() {
        return drawn(activity.getWindow().getDecorView());
    }

    /** Where the ground's first tile shape ends along the bottom row of the screen. */
    int groundShapeEnd() {
        Bitmap bitmap = drawn(ground);
        // Only the bottom row is scanned; the first x whose colour differs from its left neighbour
        // marks where the tile's shape changes.
        int y = bitmap.getHeight() - 1;
        for (int x = 1; x < bitmap.getWidth(); x++) {
            if (bitmap.getPixel(x, y) != bitmap.getPixel(x - 1, y)) return x;
        }
        return -1;
    }

    // start

    @Test
    public void startShowsTheBoardCentredOnTheGroundWithScoreAndHint() {
        // Board height is the dimension factor times the view height, and the width must keep a
        // 745 to 288 ratio to it, within half a pixel.
        float height = activity.getResources().getDimension(R.dimen.skate_size_factor) * skate.getHeight();
        assertEquals(height, skate.mSkateTouchRect.height(), 0.5f);
        assertEquals(height * 745f / 288f, skate.mSkateTouchRect.width(), 0.5f);
        assertEquals(skate.getWidth() / 2f, skate.mSkateTouchRect.centerX(), 0.5f);
        assertEquals(skate.getHeight() / 2f, skate.mSkateTouchRect.centerY(), 0.5f);
        assertSame(skate.mBoardImages[0], skate.mCurrentBoardImage);
        assertEquals("Score: 0", scoreShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hint).getVisibility());
    }

    // hold the board

    @Test
    public void fingersOnTheBoardGetCirclesAndHideTheHintOnce() {
        // The board colour at this point is taken before any finger is down, as the baseline the
        // circles must change.
        int boardColour = screen().getPixel((int) HOLD_X, 100);
        down(HOLD, HOLD_X, 100);
        down(OTHER, 300, 200);
        Bitmap bitmap = screen();
        assertNotEquals(boardColour, bitmap.getPixel((int) HOLD_X, 100));
        // Both fingers show the same pixel, so each gets the same circle; the point at (300,100)
        // is under no finger and keeps the board colour.
        assertEquals(bitmap.getPixel((int) HOLD_X, 100), bitmap.getPixel(300, 200));
        assertEquals(boardColour, bitmap.getPixel(300, 100));
        View hint = activity.findViewById(R.id.hint);
        assertEquals(View.GONE, hint.getVisibility());

        // The hint is made visible again by hand to show it is hidden only for the very first
        // finger, not on later touches.
        hint.setVisibility(View.VISIBLE);
        up(OTHER);
        up(HOLD);
        down(HOLD, HOLD_X, 100);
        assertEquals(View.VISIBLE, hint.getVisibility());

        // a cancelled gesture takes both circles away
        down(OTHER, 300, 200);
        // One cancel ends the whole gesture, so the map is cleared without sending ups and both
        // circles must be gone.
        touch(MotionEvent.ACTION_CANCEL, HOLD);
        fingers.clear();
        bitmap = screen();
        assertEquals(boardColour, bitmap.getPixel((int) HOLD_X, 100));
        assertEquals(boardColour, bitmap.getPixel(300, 200));
    }

    // push off

    @Test
    public void draggingAndFlingingLeftPushesTheGroundUntilItStops() {
        int shapeEnd = groundShapeEnd();
        down(HOLD, HOLD_X, BOARD_Y);
        down(OTHER, 440, OFF_BOARD_Y);
        // Four 10 px moves shift the ground 30 px, not 40.
        drag(OTHER, -10, 0, 4);
        assertFalse(ground.isMoving);
        // the first move only starts the finger's velocity
        assertEquals(shapeEnd - 30, groundShapeEnd());

        // Three faster 40 px steps before the lift are what produce a fling speed.
        drag(OTHER, -40, 0, 3);
        up(OTHER);
        assertTrue(ground.isMoving);
        float speed = ground.mSpeed;
        // Negative speed means rolling left, and it must exceed 2.5 px per frame.
        assertTrue(speed < -2.5f);
        idle(1000);
        // After one second of deceleration the speed has shrunk in size but is still leftward.
        assertTrue(ground.mSpeed > speed && ground.mSpeed < 0);
        // A full minute is far longer than the roll can last, so the speed must have hit exactly
        // zero and the loop stopped.
        idle(60000);
        assertEquals(0f, ground.mSpeed, 0f);
        assertFalse(ground.isMoving);
    }

    // ollie

    @Test
    public void ollieWhileRollingPlaysTheJumpAndScores() {
        rollWhileHolding();
        ollie();
        assertTrue(animator.isAnimating);
        assertSame(TrickAnimator.frames.jump, animator.currentFrames);
        // Partway through the jump the board is drawn larger than normal.
        idle(200);
        assertTrue(skate.skateScale > 1f);
        idle(400);
        assertFalse(animator.isAnimating);
        // Either score is accepted, since the points for a jump vary.
        assertTrue(Arrays.asList("Score: 8", "Score: 12").contains(scoreShown()));
    }

    // 180 and 360 jumps

    @Test
    public void flingUpFromTheRightEndThenLiftTurnsTheBoardLeft() {
        rollWhileHolding();
        flingUpWhileHolding();
        up(HOLD);
        // The turn starts only when the holding finger lifts after the upward fling.
        assertTrue(animator.rotationAnimator.isRunning());
        idle(250);
        assertTrue(skate.skateRotation < 0);
        idle(500);
        // The turn must end at either 0 or -180 degrees; the score accepts any of four point
        // values.
        assertTrue(Arrays.asList(0f, -180f).contains(skate.skateRotation));
        assertTrue(Arrays.asList("Score: 80", "Score: 120", "Score: 160", "Score: 240").contains(scoreShown()));
    }

    // flips

    @Test
    public void twoFlingsUpFlipLeftAndTwoDownFlipRight() {
        rollWhileHolding();
        // With HOLD lifted, the same id is reused for each fling as a fresh single finger.
        up(HOLD);
        List<String> flipScores = Arrays.asList(240, 360, 480, 720, 1080).stream().map(p -> "Score: " + p).toList();

        // Two upward flings in a row, right zone and then left zone, make up the left flip.
        fling(HOLD, RIGHT_ZONE_X, BOARD_Y, 0, -90);
        fling(HOLD, LEFT_ZONE_X, BOARD_Y, 0, -90);
        assertSame(TrickAnimator.frames.flip_left, animator.currentFrames);
        idle(700);
        assertTrue(flipScores.contains(scoreShown()));

        // Two downward flings from the right zone make up the right flip.
        fling(HOLD, RIGHT_ZONE_X, BOARD_Y, 0, 90);
        fling(HOLD, RIGHT_ZONE_X, BOARD_Y, 0, 90);
        assertSame(TrickAnimator.frames.flip_right, animator.currentFrames);
        idle(700);
        assertNotEquals("Score: 0", scoreShown());
    }

    // fail and get back up

    @Test
    public void aFailedTrickFallsUntilTheBoardIsTouched() {
        // Forces the two left jumps to fail, so the fling-up gesture below always falls.
        setFailChance(1f, TrickAnimator.Trick.JUMP_180_LEFT, TrickAnimator.Trick.JUMP_360_LEFT);
        rollWhileHolding();
        flingUpWhileHolding();
        up(HOLD);
        assertTrue(animator.currentTrickFail);
        assertSame(TrickAnimator.frames.flip_left_fail, animator.currentFrames);
        idle(300);
        // While fallen, the board uses the bounce interpolator and the ground slows hard, with
        // deceleration at 10.
        assertSame(animator.bounce_interpolator, animator.scaleAnimator.getInterpolator());
        assertEquals(10f, ground.mDeceleration, 0f);
        idle(300);
        assertFalse(animator.isAnimating);
        assertEquals("Score: 0", scoreShown());
        // no other trick until the board is touched
        animator.onTrick(TrickAnimator.Trick.FLIP_LEFT);
        assertFalse(animator.isAnimating);

        down(HOLD, HOLD_X, BOARD_Y);
        // Touching the board plays the recovery jump, after which the normal deceleration of 0.7
        // returns.
        assertSame(TrickAnimator.frames.jump_after_fail, animator.currentFrames);
        idle(500);
        assertFalse(animator.currentTrickFail);
        assertEquals(0.7f, ground.mDeceleration, 0f);
        fling(OTHER, 440, OFF_BOARD_Y, -120, 0);
        ollie();
        assertSame(TrickAnimator.frames.jump, animator.currentFrames);
    }

    // score

    @Test
    public void landedTricksAddUpInTheScoreShown() {
        rollWhileHolding();
        ollie();
        // Read right after the trick starts; the score text only adds it once the trick lands.
        int first = animator.currentScore;
        idle(500);
        down(HOLD, HOLD_X, BOARD_Y);
        ollie();
        int second = animator.currentScore;
        idle(500);
        assertEquals("Score: " + (first + second), scoreShown());
    }

    // sounds

    @Test
    public void tricksPlayOneOfTheTrickSamplesAndTheManagerPlaysLoadedSamples() {
        rollWhileHolding();
        ollie();
        ShadowSoundPool pool = soundPool();
        int[] samples = {R.raw.sample0, R.raw.sample1, R.raw.sample2, R.raw.sample3, R.raw.sample4, R.raw.sample5};
        // Exactly one of samples 2 to 5 plays for the trick, and neither of the first two.
        assertEquals(1, Arrays.stream(samples, 2, 6).filter(pool::wasResourcePlayed).count());
        assertFalse(pool.wasResourcePlayed(R.raw.sample0) || pool.wasResourcePlayed(R.raw.sample1));

        SoundPoolManager sounds = activity.mSoundManager;
        assertEquals(6, sounds.size());
        pool.clearPlayed();
        sounds.play(R.raw.sample0);
        assertTrue(pool.wasResourcePlayed(R.raw.sample0));
        sounds.stop(sounds.playLoop(R.raw.sample1));
        // A loop value of -1 in SoundPool means repeat until stopped; playLoop's return is the
        // stream id stop takes.
        assertEquals(-1, pool.getResourcePlaybacks(R.raw.sample1).get(0).loop);
        sounds.playRandomLoop(1, 1);
        // With both bounds set to 1, playRandomLoop plays sample1, adding a second playback of it.
        assertEquals(2, pool.getResourcePlaybacks(R.raw.sample1).size());
        pool.clearPlayed();
        sounds.playRandom();
        // playRandom plays exactly one of the six loaded samples.
        assertEquals(1, Arrays.stream(samples).filter(pool::wasResourcePlayed).count());
    }

    // leave the game

    @Test
    public void leavingRecyclesTheBoardAndReleasesTheSounds() {
        Bitmap board = skate.mBoardImages[0], circle = skate.mCircleImage;
        SoundPool pool = ReflectionHelpers.getField(activity.mSoundManager, "mSoundPool");
        // Runs the activity's full teardown so onDestroy releases everything.
        controller.pause().stop().destroy();
        assertTrue(board.isRecycled() && circle.isRecycled());
        // The pool's private mState reads 0 once it has been released.
        assertEquals(0, (int) ReflectionHelpers.getField(pool, "mState"));
    }

    // the rules the tricks rest on

    @Test
    public void noTrickStartsWhileTheGroundIsStillOrAnotherTrickPlays() {
        down(HOLD, HOLD_X, BOARD_Y);
        // With the ground still, the same tap-and-lift does nothing.
        ollie();
        assertFalse(animator.isAnimating);

        rollWhileHolding();
        ollie();
        // A second gesture during the running jump is ignored: the jump frames stay and no turn
        // starts.
        down(HOLD, HOLD_X, BOARD_Y);
        flingUpWhileHolding();
        up(HOLD);
        assertSame(TrickAnimator.frames.jump, animator.currentFrames);
        assertFalse(animator.rotationAnimator.isRunning());
    }

    @Test
    public void theHoldingFingerMustLiftWithinTheTrickWindow() throws InterruptedException {
        rollWhileHolding();
        down(OTHER, LEFT_ZONE_X, BOARD_Y);
        up(OTHER);
        // Real waits rather than looper idles separate the tap or fling from the lift, putting the
        // lift outside the trick window so nothing starts.
        Thread.sleep(100);
        up(HOLD);
        assertFalse(animator.isAnimating);

        down(HOLD, HOLD_X, BOARD_Y);
        flingUpWhileHolding();
        Thread.sleep(250);
        up(HOLD);
        assertFalse(animator.isAnimating);
    }

    @Test
    public void aLateFlingStartsANewFlipChain() throws InterruptedException {
        rollWhileHolding();
        up(HOLD);
        fling(HOLD, RIGHT_ZONE_X, BOARD_Y, 0, -90);
        // The pause breaks the chain, so the second upward fling does not finish a flip. Instead
        // it starts a new chain that the left fling then completes.
        Thread.sleep(250);
        fling(HOLD, RIGHT_ZONE_X, BOARD_Y, 0, -90);
        assertFalse(animator.isAnimating);
        fling(HOLD, LEFT_ZONE_X, BOARD_Y, 0, -90);
        assertSame(TrickAnimator.frames.flip_left, animator.currentFrames);
    }

    @Test
    public void everyFlingAngleHasADirection() throws Exception {
        // getSlope is private, so it is called by reflection with two points as four floats.
        Method getSlope = TrickGestureDetector.class.getDeclaredMethod("getSlope", float.class, float.class, float.class, float.class);
        getSlope.setAccessible(true);
        // down and right at equal steps (-45 degrees), and straight left (180 degrees)
        assertEquals(4, getSlope.invoke(skate.mTrickDetector, 100f, 100f, 140f, 140f));
        assertEquals(2, getSlope.invoke(skate.mTrickDetector, 100f, 100f, 60f, 100f));
    }
}
