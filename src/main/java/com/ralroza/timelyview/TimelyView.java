package com.ralroza.timelyview;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

/**
 * One digit of TimelyTimeView, drawn as a line through seven points. A change of digit morphs the
 * line by moving each point to its place in the new digit.
 */
public class TimelyView extends View {
    public static final long MORPH_DURATION = 400L;

    /**
     * The seven points (x, y pairs) of each digit in a unit box, y pointing down.
     */
    public static final float[][] DIGITS = {
            {0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0},
            {0.2f, 0.2f, 0.6f, 0, 0.6f, 1, 0.6f, 1, 0.6f, 1, 0.6f, 1, 0.6f, 1},
            {0, 0, 1, 0, 1, 0.5f, 0, 0.5f, 0, 1, 1, 1, 1, 1},
            {0, 0, 1, 0, 1, 0.5f, 0.3f, 0.5f, 1, 0.5f, 1, 1, 0, 1},
            {0, 0, 0, 0.5f, 1, 0.5f, 1, 0, 1, 1, 1, 1, 1, 1},
            {1, 0, 0, 0, 0, 0.5f, 1, 0.5f, 1, 1, 0, 1, 0, 1},
            {1, 0, 0, 0, 0, 1, 1, 1, 1, 0.5f, 0, 0.5f, 0, 0.5f},
            {0, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
            {1, 0.5f, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0.5f, 0, 0.5f},
            {1, 0.5f, 0, 0.5f, 0, 0, 1, 0, 1, 1, 0, 1, 0, 1},
    };

    private static final TypeEvaluator<float[]> MORPH = (fraction, start, end) -> {
        float[] points = new float[start.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = start[i] + fraction * (end[i] - start[i]);
        }
        return points;
    };

    private static final Property<TimelyView, float[]> POINTS =
            new Property<TimelyView, float[]>(float[].class, "points") {
                @Override
                public float[] get(TimelyView view) {
                    return view.points;
                }

                @Override
                public void set(TimelyView view, float[] points) {
                    view.points = points;
                    view.invalidate();
                }
            };

    public float[] points = DIGITS[0];
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();

    public TimelyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public final void initPaint() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        setRoundedCorner(true);
    }

    /**
     * Draws the digit at once; null when it is not a digit from 0 to 9.
     */
    public ObjectAnimator createAnimator(int end) {
        ObjectAnimator animator = createAnimator(end, end);
        if (animator != null) animator.setDuration(0);
        return animator;
    }

    /**
     * Morphs digit start into digit end; null when either is not a digit from 0 to 9.
     */
    public ObjectAnimator createAnimator(int start, int end) {
        if (start < 0 || start > 9 || end < 0 || end > 9) return null;
        ObjectAnimator animator = ObjectAnimator.ofObject(this, POINTS, MORPH, DIGITS[start], DIGITS[end]);
        animator.setDuration(MORPH_DURATION);
        return animator;
    }

    public void setTextColorAndCorner(int color, boolean roundedCorner) {
        paint.setColor(color);
        setRoundedCorner(roundedCorner);
    }

    public void setRoundedCorner(boolean roundedCorner) {
        paint.setStrokeCap(roundedCorner ? Paint.Cap.ROUND : Paint.Cap.SQUARE);
        paint.setStrokeJoin(roundedCorner ? Paint.Join.ROUND : Paint.Join.MITER);
        invalidate();
    }

    public void setStrokeWidth(int strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The box leaves half a stroke on each side so that the line is not cut at the edges.
        float inset = paint.getStrokeWidth() / 2;
        float left = getPaddingLeft() + inset;
        float top = getPaddingTop() + inset;
        float width = getWidth() - getPaddingRight() - inset - left;
        float height = getHeight() - getPaddingBottom() - inset - top;
        path.reset();
        path.moveTo(left + points[0] * width, top + points[1] * height);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(left + points[i] * width, top + points[i + 1] * height);
        }
        canvas.drawPath(path, paint);
    }
}
