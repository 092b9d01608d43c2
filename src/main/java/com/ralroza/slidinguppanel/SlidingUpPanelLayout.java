/*
 * Keeps the panel's place as slideOffset from 0 to 1; getPanelTop turns it into a y from measured
 * heights, setSlideOffset clamps it and moves the panel, and onLayout places the panel there. A
 * drag sets the offset straight from finger movement; a release or setPanelState animates it to 0
 * or 1. onInterceptTouchEvent takes gestures that start in the faded area or move vertically from
 * the strip, and onTouchEvent drives drags and taps. onMeasure and onLayout use both the first and
 * the second child.
 */
package com.ralroza.slidinguppanel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.ralroza.recorder.R;

/**
 * Holds two children: the main view (first) and a panel (second) that shows only its top strip
 * (panel_height) while collapsed, and slides up to its full height when that strip is dragged up
 * or tapped. The main view above an open panel is faded; a tap on it goes to the fade listener.
 */
public class SlidingUpPanelLayout extends ViewGroup {
    /**
     * STATE_DRAGGING is set only by touch; passed to setPanelState, it slides the panel closed,
     * since only STATE_EXPANDED aims at 1.
     */
    public static final int STATE_EXPANDED = 0;
    public static final int STATE_COLLAPSED = 1;
    public static final int STATE_DRAGGING = 2;
    private static final long SLIDE_DURATION = 250L;
    /**
     * Fade alpha when fully open, scaled down with the offset.
     */
    private static final int FADE_ALPHA = 0x99;

    /**
     * Defaults to 68 dp.
     */
    public final int panelHeight;
    public final int touchSlop;
    public final Paint fadePaint = new Paint();
    /**
     * Holds where the panel is going: setPanelState sets it before its animation starts.
     */
    public int panelState = STATE_COLLAPSED;
    /**
     * 0 while collapsed, 1 while expanded.
     */
    public float slideOffset;
    public ValueAnimator slideAnimator;
    public OnClickListener fadeOnClickListener;
    /**
     * Recorded on the down, so a drag adds the finger's distance to where the panel was.
     */
    public float downY, downOffset;
    public boolean dragging;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingUpPanelLayout);
        try {
            panelHeight = ta.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_panel_height,
                    (int) (68 * getResources().getDisplayMetrics().density));
        } finally {
            ta.recycle();
        }
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        fadePaint.setColor(Color.BLACK);
    }

    public int getPanelState() {
        return panelState;
    }

    /**
     * Slides the panel to STATE_EXPANDED or STATE_COLLAPSED.
     */
    public void setPanelState(int state) {
        panelState = state;
        // Only one slide runs at a time.
        if (slideAnimator != null) slideAnimator.cancel();
        float target = state == STATE_EXPANDED ? 1f : 0f;
        // Before the first layout the offset is set at once, and onLayout places the panel from
        // it.
        if (!isLaidOut()) {
            setSlideOffset(target);
            return;
        }
        // Starts from the current offset and always takes 250 ms, however far it goes.
        slideAnimator = ValueAnimator.ofFloat(slideOffset, target).setDuration(SLIDE_DURATION);
        slideAnimator.addUpdateListener(animation -> setSlideOffset((float) animation.getAnimatedValue()));
        slideAnimator.start();
    }

    public void setFadeOnClickListener(OnClickListener listener) {
        fadeOnClickListener = listener;
    }

    public final View getPanel() {
        return getChildAt(1);
    }

    public final int getSlideRange() {
        // Example: layout 1000 high, panel 800, strip 68 gives a range of 732. The max(1, ...)
        // keeps divisions by it off zero when the panel is no taller than its strip.
        return Math.max(1, getPanel().getMeasuredHeight() - panelHeight);
    }

    public final int getPanelTop() {
        // Example with those sizes: offset 0 gives top 932, offset 1 gives 200, offset 0.5 gives
        // 932 - 366 = 566.
        return getMeasuredHeight() - panelHeight - Math.round(slideOffset * getSlideRange());
    }

    public final void setSlideOffset(float offset) {
        slideOffset = Math.max(0, Math.min(1, offset));
        // Shifts the panel by the difference from its current top without a layout pass; skipped
        // until the panel exists.
        if (getChildCount() > 1) getPanel().offsetTopAndBottom(getPanelTop() - getPanel().getTop());
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The main view stops panelHeight short of the bottom, where the collapsed strip sits.
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - panelHeight), MeasureSpec.EXACTLY));
        // The panel is as high as its layout asks, at most the whole layout.
        int panelSpecHeight = getPanel().getLayoutParams().height;
        // Example in a layout 1000 high: a height of 500 gives exactly 500, 1200 gives 1000, and
        // wrap_content gives at most 1000.
        getPanel().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                panelSpecHeight >= 0
                        ? MeasureSpec.makeMeasureSpec(Math.min(panelSpecHeight, height), MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(height, panelSpecHeight == LayoutParams.MATCH_PARENT
                        ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        View main = getChildAt(0);
        // The main view sits at the top; the panel is drawn over it as the later child.
        main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
        int top = getPanelTop();
        getPanel().layout(0, top, getPanel().getMeasuredWidth(), top + getPanel().getMeasuredHeight());
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (slideOffset > 0) {
            // Example: offset 0.5 gives alpha 153 * 0.5, so 76.
            fadePaint.setAlpha((int) (FADE_ALPHA * slideOffset));
            // Only the area above the panel is darkened.
            canvas.drawRect(0, 0, getWidth(), getPanel().getTop(), fadePaint);
        }
    }

    public final boolean isInFade(float y) {
        // Any state but collapsed, including dragging and mid-slide, makes the area above the
        // panel the fade area.
        return panelState != STATE_COLLAPSED && y < getPanel().getTop();
    }

    public final boolean isInDragStrip(float y) {
        return y >= getPanel().getTop() && y < getPanel().getTop() + panelHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downOffset = slideOffset;
                dragging = false;
                // The faded main view takes no touches of its own.
                return isInFade(downY);
            case MotionEvent.ACTION_MOVE:
                // A vertical move past the slop from a down in the strip takes the gesture from
                // the panel's children.
                return isInDragStrip(downY) && Math.abs(event.getY() - downY) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = y;
                downOffset = slideOffset;
                dragging = false;
                // Downs in the fade area or the strip keep the gesture; downs elsewhere are left
                // alone.
                return isInFade(y) || isInDragStrip(y);
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                    panelState = STATE_DRAGGING;
                    if (slideAnimator != null) slideAnimator.cancel();
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Example: downOffset 0, range 732 and a finger moved up 366 px give offset 0.5.
                if (dragging) setSlideOffset(downOffset + (downY - y) / getSlideRange());
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // A drag released at or past halfway opens, below it closes; speed plays no
                    // part.
                    setPanelState(slideOffset >= 0.5f ? STATE_EXPANDED : STATE_COLLAPSED);
                } else if (isInFade(downY)) {
                    if (fadeOnClickListener != null) fadeOnClickListener.onClick(this);
                } else if (isInDragStrip(downY)) {
                    // A tap on the strip toggles the panel.
                    setPanelState(panelState == STATE_COLLAPSED ? STATE_EXPANDED : STATE_COLLAPSED);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag settles the same way a release does.
                if (dragging) setPanelState(slideOffset >= 0.5f ? STATE_EXPANDED : STATE_COLLAPSED);
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
