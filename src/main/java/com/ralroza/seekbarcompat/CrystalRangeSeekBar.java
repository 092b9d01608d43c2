/*
 * Holds a selected range of floats inside minValue to maxValue. The builder setters only store
 * values, and apply clamps them, widens them to the gap and notifies. A down picks a thumb, each
 * move turns x into a value with xToValue and moves that thumb within range and gap, and
 * notifyChange redraws and tells the listener. valueToX and xToValue map between values and a
 * track inset by thumbRadius at both ends.
 */
package com.ralroza.seekbarcompat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ralroza.recorder.R;

/**
 * A bar with two thumbs that select a range of values. The builder calls (setMaxValue,
 * setMinStartValue, setMaxStartValue, setGap) set the values and apply applies them; the thumbs
 * never come closer than the gap.
 */
public class CrystalRangeSeekBar extends View {
    /**
     * pressedThumb holds NO_THUMB between gestures, when moveThumb does nothing.
     */
    private static final int NO_THUMB = 0;
    private static final int MIN_THUMB = 1;
    private static final int MAX_THUMB = 2;

    /**
     * Told the selected range after every change.
     */
    public interface OnRangeSeekbarChangeListener {
        void valueChanged(Number minValue, Number maxValue);
    }

    /**
     * No setter changes it, so it stays 0.
     */
    public float minValue = 0;
    public float maxValue = 100;
    public float selectedMinValue = 0;
    public float selectedMaxValue = 100;
    /**
     * The smallest selectedMaxValue - selectedMinValue that apply and moveThumb allow.
     */
    public float gap = 0;
    public int pressedThumb = NO_THUMB;
    public OnRangeSeekbarChangeListener listener;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 10 dp; also the inset at both ends of the track.
     */
    public final float thumbRadius;
    public final int accentColor;

    public CrystalRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
        accentColor = ContextCompat.getColor(context, R.color.colorSecondary);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Sets the largest value; the smallest stays at 0.
     */
    public CrystalRangeSeekBar setMaxValue(float maxValue) {
        // Nothing is clamped or redrawn until apply.
        this.maxValue = maxValue;
        return this;
    }

    /**
     * Sets where the selection starts.
     */
    public CrystalRangeSeekBar setMinStartValue(float selectedMinValue) {
        this.selectedMinValue = selectedMinValue;
        return this;
    }

    /**
     * Sets where the selection ends.
     */
    public CrystalRangeSeekBar setMaxStartValue(float selectedMaxValue) {
        this.selectedMaxValue = selectedMaxValue;
        return this;
    }

    /**
     * Sets the smallest selection.
     */
    public CrystalRangeSeekBar setGap(float gap) {
        this.gap = gap;
        return this;
    }

    /**
     * Applies the values set: the selection is brought inside the range and widened to the gap.
     */
    public void apply() {
        // Example, range 0 to 100 and gap 10: a selection of 30 to 35 is narrower than the gap, so
        // the end becomes 40; 95 to 100 gives an end of min(105, 100) = 100 and a start of 90.
        selectedMinValue = Math.max(minValue, Math.min(selectedMinValue, maxValue));
        selectedMaxValue = Math.max(selectedMinValue, Math.min(selectedMaxValue, maxValue));
        if (selectedMaxValue - selectedMinValue < gap) {
            selectedMaxValue = Math.min(selectedMinValue + gap, maxValue);
            // The start is worked out again from the end because the end may have stopped at
            // maxValue.
            selectedMinValue = Math.max(minValue, selectedMaxValue - gap);
        }
        notifyChange();
    }

    public Number getSelectedMinValue() {
        return selectedMinValue;
    }

    public Number getSelectedMaxValue() {
        return selectedMaxValue;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
    }

    public final void notifyChange() {
        invalidate();
        // Called on every thumb move, not only when the finger lifts.
        if (listener != null) listener.valueChanged(selectedMinValue, selectedMaxValue);
    }

    public final float valueToX(float value) {
        float usable = getWidth() - 2 * thumbRadius;
        // Example, width 220 and radius 10: usable is 200, so value 25 of 0 to 100 lands at 10 +
        // 50 = 60. An empty range puts every value at the left inset.
        return thumbRadius + (maxValue > minValue ? (value - minValue) / (maxValue - minValue) * usable : 0);
    }

    public final float xToValue(float x) {
        // At least 1, so a view narrower than two radii divides by no zero or negative width.
        float usable = Math.max(1, getWidth() - 2 * thumbRadius);
        // Touches beyond the track ends clamp to the ends; x = 60 gives (60 - 10) / 200 = 0.25, so
        // 25.
        float fraction = Math.max(0, Math.min(1, (x - thumbRadius) / usable));
        return minValue + fraction * (maxValue - minValue);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; on a tie, the side of the touch decides.
                float toMin = Math.abs(x - valueToX(selectedMinValue));
                float toMax = Math.abs(x - valueToX(selectedMaxValue));
                // Equal distances come when the thumbs sit together; a touch left of them takes
                // the min thumb, one on or right of them the max thumb.
                pressedThumb = toMin < toMax || (toMin == toMax && x < valueToX(selectedMinValue))
                        ? MIN_THUMB : MAX_THUMB;
                // Keeps the parent from taking the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // The pressed thumb jumps to the touch at once.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The thumb is drawn at its normal size again.
                pressedThumb = NO_THUMB;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /**
     * A thumb dragged into the other stops at the gap from it.
     */
    public final void moveThumb(float x) {
        float value = xToValue(x);
        if (pressedThumb == MIN_THUMB) {
            // Example: with the end at 60 and gap 10, the start dragged to 75 stops at 50.
            selectedMinValue = Math.max(minValue, Math.min(value, selectedMaxValue - gap));
        } else if (pressedThumb == MAX_THUMB) {
            // The end stays within selectedMinValue + gap and maxValue.
            selectedMaxValue = Math.min(maxValue, Math.max(value, selectedMinValue + gap));
        } else {
            return;
        }
        notifyChange();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for four thumb radii plus padding in height.
        int height = (int) (4 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float minX = valueToX(selectedMinValue);
        float maxX = valueToX(selectedMaxValue);
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(Color.GRAY);
        // The grey full track goes first, then the selected part in the accent colour, then both
        // thumbs, the pressed one at 1.3 times the radius.
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(accentColor);
        canvas.drawLine(minX, y, maxX, y, paint);
        canvas.drawCircle(minX, y, pressedThumb == MIN_THUMB ? thumbRadius * 1.3f : thumbRadius, paint);
        canvas.drawCircle(maxX, y, pressedThumb == MAX_THUMB ? thumbRadius * 1.3f : thumbRadius, paint);
    }
}
