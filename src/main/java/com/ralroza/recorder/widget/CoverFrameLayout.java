/*
 * Spins the frame with one looping animator on its rotation property, which initAnimator builds
 * and each constructor creates before any other call can use it. animateNewTrack runs from 0
 * degrees, animatePause records the play time and stops, animateResume starts again and seeks back
 * to that time, and animateComplete forgets the time and stops.
 */
package com.ralroza.recorder.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import android.widget.FrameLayout;

/**
 * The frame that holds the album art image and the letter avatar, and spins them like a disc
 * while a recording plays.
 */
public class CoverFrameLayout extends FrameLayout {
    public ObjectAnimator animator;
    /**
     * Milliseconds into the animation at the last pause; 0 after animateComplete, so a later
     * resume starts from 0 degrees.
     */
    public long savedPlayTime;

    public CoverFrameLayout(Context context) {
        super(context);
        initAnimator();
    }

    public CoverFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimator();
    }

    public CoverFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimator();
    }

    public void animateComplete() {
        savedPlayTime = 0L;
        animator.cancel();
    }

    public final void initAnimator() {
        // One full turn every 5000 ms at constant speed, repeated until cancelled.
        animator = ObjectAnimator.ofFloat(this, "rotation", 0, 360f);
        animator.setDuration(5000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
    }

    public void animatePause() {
        savedPlayTime = animator.getCurrentPlayTime();
        // Cancelling leaves the rotation at its current angle, so the cover stays where it paused.
        animator.cancel();
    }

    // Restarts the animation and jumps back to the position saved by animatePause().
    public void animateResume() {
        animator.start();
        // The seek comes after start, so the run continues from the saved time instead of from 0.
        animator.setCurrentPlayTime(savedPlayTime);
    }

    public void animateNewTrack() {
        // Cancel then start always begins again from 0 degrees.
        animator.cancel();
        animator.start();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            // Stops the endless animation once the view leaves the window.
            animator.cancel();
        }
    }
}
