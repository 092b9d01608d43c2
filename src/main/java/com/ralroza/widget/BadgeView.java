/*
 * Styles itself as bold white text on a red rounded background, then moves the target into a new
 * FrameLayout with the badge laid over it. show and hide switch visibility, optionally fading
 * alpha over FADE_DURATION, and each first cancels any running fade so the latest call wins.
 */
package com.ralroza.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A count badge on the top end corner of a target view. The target is wrapped, in its place in its
 * parent, in a frame that holds both. The badge starts hidden.
 */
public class BadgeView extends AppCompatTextView {
    private static final long FADE_DURATION = 200L;

    public final GradientDrawable badgeBackground = new GradientDrawable();

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        // With a 20dp minimum size, a 10dp radius makes a one-character badge a circle and longer
        // text a pill; at density 2 that is a 20px radius on a 40px box.
        badgeBackground.setCornerRadius(10 * density);
        badgeBackground.setColor(Color.RED);
        setBackground(badgeBackground);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (20 * density));
        setMinHeight((int) (20 * density));
        setPadding((int) (5 * density), 0, (int) (5 * density), 0);
        setVisibility(GONE);
        // Runs last, after styling; the target must already sit in a ViewGroup parent, as
        // getParent() is cast and used at once.
        attachTo(target);
    }

    public final void attachTo(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        // The frame is added at the target's old index with its old params, so it takes the same
        // place in the parent.
        parent.removeView(target);
        FrameLayout frame = new FrameLayout(getContext());
        parent.addView(frame, index, params);
        // A size of 0 (a weighted one) becomes the whole frame.
        frame.addView(target, new FrameLayout.LayoutParams(
                params.width == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : params.width,
                params.height == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : params.height,
                Gravity.CENTER));
        // Added after the target, so it draws on top.
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void setBadgeBackgroundColor(int color) {
        badgeBackground.setColor(color);
        invalidate();
    }

    public void show(boolean animate) {
        // A cancelled fade-out never runs its end action, so a pending switch to GONE cannot undo
        // this show.
        animate().cancel();
        if (getVisibility() != VISIBLE) {
            // Only a hidden badge restarts from transparent; a visible one fades on from its
            // current alpha.
            setAlpha(animate ? 0f : 1f);
            setVisibility(VISIBLE);
        }
        if (animate) animate().alpha(1f).setDuration(FADE_DURATION);
        else setAlpha(1f);
    }

    public void hide(boolean animate) {
        animate().cancel();
        if (animate && getVisibility() == VISIBLE) {
            // GONE waits for the fade to finish; an already hidden badge, or no animation,
            // switches at once.
            animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(() -> setVisibility(GONE));
        } else {
            setVisibility(GONE);
        }
    }
}
