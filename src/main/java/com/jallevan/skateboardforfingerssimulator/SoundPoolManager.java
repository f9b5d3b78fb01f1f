/*
 * Loads the given sound resources into one SoundPool and plays them once or looped, chosen by
 * resource id, picked at random, or picked at random from an inclusive range of load positions.
 * The constructor must finish before any play call, and release ends the pool.
 */
package com.jallevan.skateboardforfingerssimulator;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;

import java.util.Random;

public class SoundPoolManager {

    private SoundPool mSoundPool;
    private SparseArray<Integer> mSampleIds;
    private int mSize;
    private Random mRandom = new Random();
    private int[] mSamplesArray;

    public SoundPoolManager(Context context, int... samplesId) {
        mSize = samplesId.length;
        mSamplesArray = samplesId;
        // Up to 11 streams play at once on the music stream.
        mSoundPool = new SoundPool(11, AudioManager.STREAM_MUSIC,0);
        mSampleIds = new SparseArray<Integer>();
        for (int i = 0; i < mSize; i++) {
            int id = mSoundPool.load(context, samplesId[i], 1);
            mSampleIds.put(samplesId[i], id);
            // The stored array is overwritten with pool ids, so the range methods index by load
            // order, not by resource id.
            mSamplesArray[i] = id;
        }
    }

    public int size() {
        return mSize;
    }

    public int play(int sampleId) {
        return mSoundPool.play(mSampleIds.get(sampleId), 0.9f, 0.9f, 1, 0, 1f);
    }

    public int playRandom() {
        return mSoundPool.play(mSampleIds.valueAt(mRandom.nextInt(mSize)), 0.9f, 0.9f, 1, 0, 1f);
    }

    public int playRandom(int fromIdx, int toIdx) {
        // Both ends are inclusive: fromIdx 2 and toIdx 4 give nextInt(3) plus 2, so 2, 3 or 4.
        return mSoundPool.play(mSamplesArray[mRandom.nextInt(toIdx + 1 - fromIdx) + fromIdx],
                               0.9f, 0.9f, 1, 0, 1f);
    }

    public int playLoop(int sampleId) {
        // A loop value of -1 repeats until stop is called with the returned stream id.
        return mSoundPool.play(mSampleIds.get(sampleId), 0.9f, 0.9f, 1, -1, 1f);
    }

    public int playRandomLoop(int fromIdx, int toIdx) {
        return mSoundPool.play(mSamplesArray[mRandom.nextInt(toIdx + 1 - fromIdx) + fromIdx],
                               0.9f, 0.9f, 1, -1, 1f);
    }

    public void stop(int streamId) {
        mSoundPool.stop(streamId);
    }

    public void release() {
        mSoundPool.release();
    }

}
