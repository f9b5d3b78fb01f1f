package com.jallevan.skateboardforfingerssimulator;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.HashMap;
import java.util.Random;

/**
 * Runs one trick at a time on the skate view. It switches board images stop-motion style, animates
 * scale and rotation, and settles success, failure and score. setGround must be called before
 * reset or onTrick, because both use ground.
 */
public class TrickAnimator {

    // количество трюков
    public static final int trickNumber = Trick.values().length;

    // данные для обработки анимаций трюков
    public final static class TrickParams{
        public float []scalePropertyValues;
        public float rotationPropertyValue;
        public long duration;
        public int []animFrames;
        public int []failFrames;
        /**
         * Compared against nextFloat() in [0, 1). A value of 0 means the trick never fails.
         */
        public float failChance;
        public float score;
    }

    // перечисления всех возможных трюков
    public enum Trick {
        JUMP, // прыжок
        JUMP_180_LEFT, // прыжок с развернотом на 180 градусов влево
        JUMP_180_RIGHT, // прыжок с развернотом на 180 градусов вправо
        JUMP_360_LEFT, // прыжок с развернотом на 360 градусов влево
        JUMP_360_RIGHT, // прыжок с развернотом на 360 градусов вправо
        FLIP_LEFT, // трюк с кувырком скейта влево
        FLIP_RIGHT, // трюк с кувырком скейта вправо
        FLIP_LEFT_180, // кувырок скейта влево с разворотом на 180 градусов
        FLIP_RIGHT_180, // кувырок скейта вправо с разворотом на 180 градусов
        FLIP_LEFT_360, // кувырок скейта влево с разворотом на 360 градусов
        FLIP_RIGHT_360, // кувырок скейта вправо с разворотом на 360 градусов
        JUMP_AFTER_FAIL // прыжок после падения с трюка
    }

    // ссылка на вид скейта
    private final SkateView skate;

    // ссылка на вид движущейся земли
    private LoopGroundView ground;

    // кадры для сборки stop-motion анимации
    public final static class frames {
        /**
         * Each list is a sequence of indexes into the skate's board images, shown one per
         * deltaTime.
         */
        public static final int[]
            jump                = { 0, 2, 0, 0, 3, 0, },
            jump_after_fail     = { 1, 1, 9, 8, 7, 0, 0, },

            flip_left           = { 0, 2, 0, 4, 5, 6, 1, 9, 8, 7, 0, 3, 0, },
            flip_left_fail      = { 0, 2, 0, 0, 4, 5, 6, 1, 1, },

            flip_right          = { 0, 2, 0, 7, 8, 9, 1, 6, 5, 4, 0, 3, 0, },
            flip_right_fail     = { 0, 2, 0, 0, 7, 8, 9, 1, 1, };
    }

    // значения масштаба скейта во время прыжка
    public static final float []scales = {1.f, 1.75f, 1.f};
    public static final float []scales_jump_after_fail = {1.f, 1.4f, 1.f};

    // параметры анимации для каждого трюка
    public HashMap<Trick, TrickParams> mTrickParams = new HashMap<Trick, TrickParams>();

    // генератор случайных чисел
    private Random mRandom = new Random();

    // признак неудачи текущего трюка
    public boolean currentTrickFail;

    // текущие данне для обработки анимации в соответствии с текущим трюком
    public int currentFrames[];

    public ObjectAnimator scaleAnimator = new ObjectAnimator();
    public ObjectAnimator rotationAnimator = new ObjectAnimator();

    // текущее количество очков за трюк
    public int currentScore;

    // признак происходящей анимации трюка
    public boolean isAnimating;

    // конструктор
    public TrickAnimator(SkateView skateView) {
        skate = skateView;
        initAnimators();
    }

    public void setGround(LoopGroundView ground) {
        this.ground = ground;
    }

    public void reset() {
        deltaTime                   = 1;
        currentTrickFail            = false;
        currentScore                = 0;
        skate.mCurrentBoardImage    = skate.mBoardImages[0];
        ground.mDeceleration        = 0.7f;
        skate.invalidate();
    }

    // длительность показа одного кадра в миллисекундах,
    // кадры распределяются равномерно по времени анимации
    public int deltaTime = 1;

    // листенер для смены кадров в соответствии с временем анимации
    public ValueAnimator.AnimatorUpdateListener frameUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override public void onAnimationUpdate(ValueAnimator animation) {
            // кадр в зависимости от прошедшего времени анимации
            int frame = (int)(animation.getCurrentPlayTime()/deltaTime);
            // смена изображения скейтборда в зависимости от текущего кадра последовательности
            if(currentFrames != null && frame < currentFrames.length) {
                // Frame values index mBoardImages. The bounds check keeps the last image when
                // truncation in deltaTime lets the play time run past the final frame.
                skate.mCurrentBoardImage = skate.mBoardImages[currentFrames[frame]];
            }
            // Once a failed trick passes half its duration, the scale switches to a bounce for the
            // fall and the ground brakes hard. onTrickEnd restores the interpolator but not this
            // deceleration. Only reset or a later successful trick brings it back to 0.7.
            if(currentTrickFail && animation.getCurrentPlayTime() >= (animation.getDuration()/2)) {
                scaleAnimator.setInterpolator(bounce_interpolator);
                ground.mDeceleration = 10.0f;
            }
        }
    };

    // лстенер на конец анимации
    public AnimatorListenerAdapter trickEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            onTrickEnd();
        }
    };

    // интерполятор - управляемое ускорение-замедление трюка
    public AccelerateDecelerateInterpolator ad_interpolator = new AccelerateDecelerateInterpolator();

    // интерполятор - управляемое замедление трюка
    public DecelerateInterpolator de_interpolator = new DecelerateInterpolator();

    // интерполятор - анимация падения
    public BounceInterpolator bounce_interpolator = new BounceInterpolator();


    // устанавливает анимации
    private void initAnimators() {

        scaleAnimator.setTarget(skate);
        rotationAnimator.setTarget(skate);

        // ObjectAnimator finds these properties by name through the skate view's setters, so
        // renaming either side breaks the animation.
        scaleAnimator.setPropertyName("skateScale");
        rotationAnimator.setPropertyName("skateRotation");

        scaleAnimator.setInterpolator(ad_interpolator);
        rotationAnimator.setInterpolator(de_interpolator);

        // Only the scale animator drives frame changes and the end callback. Every trick needs
        // non-null scalePropertyValues, or onTrickEnd never runs and isAnimating stays true.
        scaleAnimator.addListener(trickEndListener);
        scaleAnimator.addUpdateListener(frameUpdateListener);

        TrickParams [] params = new TrickParams[trickNumber];

        // наполнение мапы параметарматри трюков
        for(int i = 0; i < trickNumber; i++) {
            params[i] = new TrickParams();
            // params[i] belongs to the trick with ordinal i. The blocks below must follow the enum
            // order, or tricks get another trick's settings.
            mTrickParams.put(Trick.values()[i], params[i]);
        }

        // jump
        params[0].scalePropertyValues   = scales;
        params[0].rotationPropertyValue = 0;
        params[0].duration              = 400;
        params[0].animFrames            = frames.jump;
        params[0].failFrames            = null;
        params[0].failChance            = 0.f;
        params[0].score                 = 10;

        // jump left180
        params[1].scalePropertyValues   = scales;
        params[1].rotationPropertyValue = -180;
        params[1].duration              = 500;
        params[1].animFrames            = frames.jump;
        params[1].failFrames            = frames.flip_left_fail;
        params[1].failChance            = 0.09f;
        params[1].score                 = 100;

        // jump right180
        params[2].scalePropertyValues   = scales;
        params[2].rotationPropertyValue = 180;
        params[2].duration              = 500;
        params[2].animFrames            = frames.jump;
        params[2].failFrames            = frames.flip_right_fail;
        params[2].failChance            = 0.09f;
        params[2].score                 = 100;


        // jump left360
        params[3].scalePropertyValues   = scales;
        params[3].rotationPropertyValue = -360;
        params[3].duration              = 500;
        params[3].animFrames            = frames.jump;
        params[3].failFrames            = frames.flip_left_fail;
        params[3].failChance            = 0.13f;
        params[3].score                 = 200;

        // jump right360
        params[4].scalePropertyValues   = scales;
        params[4].rotationPropertyValue = 360;
        params[4].duration              = 500;
        params[4].animFrames            = frames.jump;
        params[4].failFrames            = frames.flip_right_fail;
        params[4].failChance            = 0.13f;
        params[4].score                 = 200;

        // flip left
        params[5].scalePropertyValues   = scales;
        params[5].rotationPropertyValue = 0;
        params[5].duration              = 500;
        params[5].animFrames            = frames.flip_left;
        params[5].failFrames            = frames.flip_left_fail;
        params[5].failChance            = 0.13f;
        params[5].score                 = 300;

        // flip right
        params[6].scalePropertyValues   = scales;
        params[6].rotationPropertyValue = 0;
        params[6].duration              = 500;
        params[6].animFrames            = frames.flip_right;
        params[6].failFrames            = frames.flip_right_fail;
        params[6].failChance            = 0.13f;
        params[6].score                 = 300;

        // flip left180
        params[7].scalePropertyValues   = scales;
        params[7].rotationPropertyValue = -180;
        params[7].duration              = 550;
        params[7].animFrames            = frames.flip_left;
        params[7].failFrames            = frames.flip_left_fail;
        params[7].failChance            = 0.13f;
        params[7].score                 = 600;

        // flip right180
        params[8].scalePropertyValues   = scales;
        params[8].rotationPropertyValue = 180;
        params[8].duration              = 550;
        params[8].animFrames            = frames.flip_right;
        params[8].failFrames            = frames.flip_right_fail;
        params[8].failChance            = 0.13f;
        params[8].score                 = 600;

        // flip left360
        params[9].scalePropertyValues   = scales;
        params[9].rotationPropertyValue = -360;
        params[9].duration              = 600;
        params[9].animFrames            = frames.flip_left;
        params[9].failFrames            = frames.flip_left_fail;
        params[9].failChance            = 0.185f;
        params[9].score                 = 900;

        // flip right360
        params[10].scalePropertyValues   = scales;
        params[10].rotationPropertyValue = 360;
        params[10].duration              = 600;
        params[10].animFrames            = frames.flip_right;
        params[10].failFrames            = frames.flip_right_fail;
        params[10].failChance            = 0.185f;
        params[10].score                 = 900;

        // jump after fail
        params[11].scalePropertyValues   = scales_jump_after_fail;
        params[11].rotationPropertyValue = 0;
        params[11].duration              = 450;
        params[11].animFrames            = frames.jump_after_fail;
        params[11].failFrames            = null;
        params[11].failChance            = 0.0f;
        params[11].score                 = 0;
    }

    // callbackметод на возникновение трюка
    public void onTrick(Trick trick) {
        // Precedence makes this (not animating AND no pending fail AND ground speed below zero) OR
        // JUMP_AFTER_FAIL. So JUMP_AFTER_FAIL starts even mid-animation or after a fail. After a
        // fail every other trick stays blocked until it runs, because its zero failChance resets
        // currentTrickFail to false.
        if ((!isAnimating && !currentTrickFail) && ground.mSpeed < 0 || trick == Trick.JUMP_AFTER_FAIL) {
            // отключаем замедление земли на время анимации
            isAnimating = true;
            // The ground does not slow down while a trick is animating.
            ground.isDecelerating = !isAnimating;

            // выполняем трюк
            resolveTrick(trick);

            // воспроизводим звуковые эффекты
            skate.mActivity.mSoundManager.playRandom(2, 5);
        }
    }

    // callback на завершение анимации
    public void onTrickEnd() {
        // включаем замедление земли после окончания анимации
        isAnimating = false;
        ground.isDecelerating = !isAnimating;

        // возвращаем интерполятор в состояние интерполятора для трюков
        scaleAnimator.setInterpolator(ad_interpolator);

        // A failed trick reports no score and keeps the heavy deceleration set halfway through the
        // fall.
        if(!currentTrickFail) {
            // если трюк не закончился провалом, восстанавливаем коэффициент замедления
            // на стандартный уровень
            ground.mDeceleration = 0.7f;
            // сообщаем об успешном трюке
            skate.dispatchTrickSuccess(currentScore);
        }
    }

    // выполнениетрюка анимации трюка
    private void resolveTrick(Trick trickType) {
        // берем параметры трюка из мапы
        TrickParams params = mTrickParams.get(trickType);

        // случайно определяем, провален ли трюк
        currentTrickFail = mRandom.nextFloat() < params.failChance;
        if(currentTrickFail) {
            currentFrames = params.failFrames;
            // нолевой счет в случае неудачного трюка
            currentScore = 0;
        } else {
            currentFrames = params.animFrames;
            // случайный знак изменения очков
            float sign = mRandom.nextBoolean() ? 1.f : -1.f;
            // 20% от базовых очков трюка
            float scorePersentCorrect = params.score * 0.2f;
            // очки увеличиваются или уменьшаются на 20%
            currentScore = Math.round(params.score + (scorePersentCorrect * sign));
        }
        // Integer division spreads the frames evenly over the trick. Example: jump is 400 / 6 = 66
        // ms per frame. The board shows frame 5 from 330 ms until the end. failFrames is null only
        // where failChance is 0, and nextFloat() is never below 0, so currentFrames is never null
        // here.
        deltaTime = (int) (params.duration / currentFrames.length);
        if(params.scalePropertyValues != null) {
            // если есть scale анимация, устанавливаем коэф-ты анимации и стартуем
            scaleAnimator.setFloatValues(params.scalePropertyValues);
            scaleAnimator.setDuration(params.duration);
            scaleAnimator.start();
        }
        // A zero rotation skips the rotation animator, leaving the board at whatever angle it
        // already has.
        if(params.rotationPropertyValue != 0) {
            // устанавливаем анимацию вращения в случае трюков, включающих данное действие
            rotationAnimator.setFloatValues(skate.skateRotation, (skate.skateRotation + params.rotationPropertyValue));
            rotationAnimator.setDuration(params.duration);
            rotationAnimator.start();
        }
    }
}
