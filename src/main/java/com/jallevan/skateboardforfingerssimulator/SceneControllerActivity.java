/*
 * Builds the game screen and connects its parts. The activity loads six raw samples into a
 * SoundPoolManager. It hands the same ground view to the board's trick detector and trick
 * animator, registers itself as the board's listener and resets the animator. From then on it
 * reacts to callbacks: a landed trick adds its points to mScore and the score text, and the first
 * finger on the board hides the hint. On destroy it recycles the board view's images and releases
 * the sound pool.
 */
package com.jallevan.skateboardforfingerssimulator;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The game screen: joins the ground, the board and its trick parts, keeps the score and owns the
 * sounds.
 */
public class SceneControllerActivity extends Activity implements SkateView.SkateViewListener {

    // samples 2 to 5 are the trick sounds
    public SoundPoolManager mSoundManager;

    private SkateView skate;
    private TextView mScoreView;
    private TextView mHintView;
    private int mScore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene);

        mSoundManager = new SoundPoolManager(this, R.raw.sample0, R.raw.sample1, R.raw.sample2,
                R.raw.sample3, R.raw.sample4, R.raw.sample5);

        LoopGroundView ground = findViewById(R.id.ground);
        skate = findViewById(R.id.skate);
        mScoreView = findViewById(R.id.score);
        mHintView = findViewById(R.id.hint);
        // The score text is always formatted through R.string.score, so it starts at 0 here and is
        // rewritten the same way on every trick.
        mScoreView.setText(getString(R.string.score, mScore));

        // Detector and animator both act on this one ground view, so a push from a gesture and a
        // trick's effect on rolling touch the same speed.
        skate.mTrickDetector.setGround(ground);
        skate.mTrickAnimator.setGround(ground);
        skate.setSkateViewListener(this);
        skate.mTrickAnimator.reset();
    }

    @Override
    public void onTrickSuccess(int points) {
        mScore += points;
        mScoreView.setText(getString(R.string.score, mScore));
    }

    @Override
    public void onFirstFingerOnBoard() {
        mHintView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, so the views' bitmaps and the pool are freed only once the
        // activity is torn down.
        skate.recycle();
        mSoundManager.release();
    }
}
