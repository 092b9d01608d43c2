/*
 * Keeps one state, scrollOffset; touches, the Scroller and selectIndex change it, and
 * updateSelection derives selectedPosition from it by rounding, reporting each change. onDraw
 * places item i at centre + i * itemWidth - scrollOffset. When the finger lifts, a fling or a
 * short scroll carries the offset to a multiple of itemWidth, and computeScroll steps it each
 * frame until it ends. The scrolling flag then makes computeScroll send onScrollFinished once.
 */
package com.ralroza.recorder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import androidx.core.content.ContextCompat;

import com.ralroza.recorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal wheel of text items. Dragging or flinging it turns it, a tap turns the tapped item
 * to the centre, and it always comes to rest with one item in the centre: the selected one.
 * While disabled it ignores touches and is drawn faded.
 */
public class WheelView extends View {

    /**
     * Told of the centred item as it changes, and again once the wheel comes to rest.
     */
    public interface OnChangeListener {
        void onItemSelected(WheelView wheel, int index);

        void onScrollFinished(WheelView wheel, int index);
    }

    /**
     * Kept as given; onDraw and the touch code read it directly.
     */
    public List<String> items = new ArrayList<>();
    /**
     * Index of the item nearest the centre; changed only by updateSelection.
     */
    public int selectedPosition;
    /**
     * How far the wheel is turned, in pixels: the centre shows item scrollOffset / itemWidth.
     */
    public float scrollOffset;
    /**
     * 48 dp per item, also the step every settle snaps to.
     */
    public final float itemWidth;
    public final Scroller scroller;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float textSize;
    public final int selectedColor;
    /**
     * Movement under this many pixels since the down keeps the gesture a tap.
     */
    public final int touchSlop;
    public final int minimumFlingVelocity;
    public VelocityTracker velocityTracker;
    public float downX, lastX;
    /**
     * dragged: the finger passed the touch slop in this gesture; scrolling: a settle started on
     * the last lift has yet to report onScrollFinished.
     */
    public boolean dragged, scrolling;
    public OnChangeListener listener;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        itemWidth = 48 * getResources().getDisplayMetrics().density;
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());
        selectedColor = ContextCompat.getColor(context, R.color.colorSecondary);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setItems(List<String> items) {
        this.items = items;
        // Clamps the old selection into the new list and redraws.
        selectIndex(selectedPosition);
    }

    public List<String> getItems() {
        return items;
    }

    /**
     * Turns the wheel to the item at once; an index outside the items selects the nearest end.
     */
    public void selectIndex(int index) {
        scroller.forceFinished(true);
        scrolling = false;
        // Example: with 5 items, index 7 gives 4 and index -2 gives 0; an empty list gives
        // min(index, -1), then 0.
        int position = Math.max(0, Math.min(index, items.size() - 1));
        scrollOffset = position * itemWidth;
        updateSelection();
        invalidate();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setOnWheelItemSelectedListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public final float maxOffset() {
        // The max(0, ...) keeps an empty list at 0 rather than a negative limit.
        return Math.max(0, items.size() - 1) * itemWidth;
    }

    public final void updateSelection() {
        // Example with itemWidth 48: offset 100 gives 2.08, so 2; offset 120 gives 2.5, which
        // Math.round takes up to 3.
        int position = Math.round(scrollOffset / itemWidth);
        if (position != selectedPosition) {
            selectedPosition = position;
            // Fires only on a change, so frames that stay on one item are not reported again.
            if (listener != null) listener.onItemSelected(this, position);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false refuses the down, so no more events of this gesture arrive.
        if (!isEnabled() || items.isEmpty()) return false;
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch on a moving wheel stops it where it is.
                scroller.forceFinished(true);
                downX = lastX = x;
                dragged = false;
                // Keeps the parent from taking over the gesture while the wheel is turned.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Until the slop is passed, moves leave the wheel still, so a shaky tap stays a
                // tap.
                if (!dragged && Math.abs(x - downX) > touchSlop) dragged = true;
                if (dragged) {
                    // The finger moving right makes x grow and the offset shrink, bringing earlier
                    // items to the centre; the result stays within 0 to maxOffset.
                    scrollOffset = Math.max(0, Math.min(maxOffset(), scrollOffset + lastX - x));
                    updateSelection();
                    invalidate();
                }
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
                // Velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                if (dragged && Math.abs(velocity) > minimumFlingVelocity) {
                    // The velocity is negated because the offset grows as the finger moves left;
                    // the fling is bounded by 0 and maxOffset.
                    scroller.fling((int) scrollOffset, 0, (int) -velocity, 0, 0, (int) maxOffset(), 0, 0);
                    // The end point is moved to the nearest item, so the fling stops with one
                    // centred.
                    scroller.setFinalX(snap(scroller.getFinalX()));
                } else {
                    // A tap turns the tapped item to the centre; a slow drag settles on the nearest.
                    float target = dragged ? scrollOffset : scrollOffset + x - getWidth() / 2f;
                    // Tap example: width 480, itemWidth 48, offset 96 and a tap at x = 336 give
                    // target 96 + 336 - 240 = 192, the offset of item 4, which was drawn at 336.
                    int finalX = snap(Math.max(0, Math.min(maxOffset(), target)));
                    scroller.startScroll((int) scrollOffset, 0, finalX - (int) scrollOffset, 0);
                }
                // Lets computeScroll report onScrollFinished once this settle ends.
                scrolling = true;
                releaseVelocityTracker();
                postInvalidateOnAnimation();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel starts no settle, so no onScrollFinished follows it.
                releaseVelocityTracker();
                break;
            default:
                break;
        }
        return true;
    }

    public final int snap(float offset) {
        // The inner round picks the item and the outer one gives whole pixels for the Scroller.
        // Example with itemWidth 72: offset 100 gives 1.39, so 1, so 72.
        return Math.round(Math.round(offset / itemWidth) * itemWidth);
    }

    public final void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // The Scroller works in whole pixels, so the offset moves in whole pixels while
            // settling.
            scrollOffset = scroller.getCurrX();
            updateSelection();
            postInvalidateOnAnimation();
        } else if (scrolling) {
            scrolling = false;
            if (listener != null) listener.onScrollFinished(this, selectedPosition);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for three text heights plus padding; the width is left to the parent.
        int height = (int) (textSize * 3) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        float centreX = getWidth() / 2f;
        paint.setTextSize(textSize);
        // The ascent is negative, so this baseline puts the text's middle at the view's middle,
        // measured at the base text size.
        float baseline = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        int alpha = isEnabled() ? 255 : 100;
        for (int i = 0; i < items.size(); i++) {
            float x = centreX + i * itemWidth - scrollOffset;
            // Items more than one item width beyond either edge are not drawn.
            if (x < -itemWidth || x > getWidth() + itemWidth) continue;
            // Items shrink and fade with their distance from the centre.
            float nearness = Math.max(0, 1 - Math.abs(x - centreX) / centreX);
            boolean selected = i == selectedPosition;
            // The selected item is drawn at 1.3 times the size; the others range from 0.7 at the
            // edges to 1.0 at the centre, so nearness 0.5 gives 0.85.
            paint.setTextSize(textSize * (selected ? 1.3f : 0.7f + 0.3f * nearness));
            paint.setColor(selected ? selectedColor : Color.GRAY);
            // Disabled, the base alpha is 100 instead of 255, which fades every item.
            paint.setAlpha((int) (alpha * (selected ? 1 : 0.3f + 0.7f * nearness)));
            canvas.drawText(items.get(i), x, baseline, paint);
        }
        paint.setColor(selectedColor);
        paint.setAlpha(alpha);
        // A bar two thirds of an item wide and textSize / 4 high marks the centre at the bottom.
        canvas.drawRect(centreX - itemWidth / 3, getHeight() - textSize / 4, centreX + itemWidth / 3,
                getHeight(), paint);
    }
}
