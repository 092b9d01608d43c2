/*
 * Reads the top system inset from the superclass's private lastInsets field by reflection, then
 * uses it in onMeasure. onMeasure runs the superclass measurement up to two times: once with the
 * given specs, and again with an exact height lowered by that inset.
 */
package com.ralroza.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.lang.reflect.Field;

/**
 * CollapsingToolbarLayout that, when it fits system windows and its height is unspecified,
 * measures itself again without the top system inset.
 */
public class CustomCollapsingToolbarLayout extends CollapsingToolbarLayout {
    public CustomCollapsingToolbarLayout(@NonNull Context context) {
        super(context);
    }

    public CustomCollapsingToolbarLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCollapsingToolbarLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Call lastInsets field in CollapsingToolbarLayout by java reflection
    private int getTopSystemInset() {
        try {
            // The lookup goes through CollapsingToolbarLayout.class rather than getClass(),
            // because getDeclaredField does not search superclasses and the field is declared
            // there.
            Field field = CollapsingToolbarLayout.class.getDeclaredField("lastInsets");
            field.setAccessible(true);
            return ((WindowInsetsCompat) field.get(this)).getSystemWindowInsetTop();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass sets getMeasuredHeight, which the second pass reads as the starting
        // height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (ViewCompat.getFitsSystemWindows(this)) {
            final int mode = View.MeasureSpec.getMode(heightMeasureSpec);
            final int topInset = getTopSystemInset();
            // Example: with a measured height of 300 and an inset of 24, the view is remeasured
            // with an EXACTLY spec of 276. AT_MOST and EXACTLY specs keep the first result.
            if (mode == View.MeasureSpec.UNSPECIFIED && topInset > 0) {
                // Only a child that itself fits system windows triggers the second pass. The break
                // ensures the remeasure happens at most once, however many such children there
                // are.
                for (int index = 0, count = getChildCount(); index < count; index++) {
                    if (ViewCompat.getFitsSystemWindows(getChildAt(index))) {
                        super.onMeasure(widthMeasureSpec,
                                View.MeasureSpec.makeMeasureSpec(
                                        getMeasuredHeight() - topInset, View.MeasureSpec.EXACTLY));
                        break;
                    }
                }
            }
        }
    }
}
