package com.ralroza.recorder.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

public class CoverView extends AppCompatImageView {
    public ObjectAnimator animator;
    public long savedPlayTime;

    public CoverView(Context context) {
        super(context);
        initAnimator();
    }

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimator();
    }

    public CoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimator();
    }

    public void stop() {
        savedPlayTime = 0L;
        animator.cancel();
    }

    public final void initAnimator() {
        animator = ObjectAnimator.ofFloat(this, "rotation", 0, 360f);
        animator.setDuration(5000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
    }

    public void pause() {
        savedPlayTime = animator.getCurrentPlayTime();
        animator.cancel();
    }

    // Restarts the animation and jumps back to the position saved by pause().
    public void resume() {
        animator.start();
        animator.setCurrentPlayTime(savedPlayTime);
    }

    public void restart() {
        animator.cancel();
        animator.start();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
        }
    }
}
