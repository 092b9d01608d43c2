/*
 * Paints a filled circle or rectangle with a stroked border. Attributes choose the shape, fill
 * color, border color and border width. The shape objects are inner classes that read this view's
 * size and its two paints. onLayout and setShape compute the shape's bounds, onDraw hands drawing
 * to the current shape, and the color and width setters change a paint and invalidate.
 */
package com.ralroza.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

import common.ConnectivityUtils;
import widgets.Styleables;

public class ColorView extends View {
    public Shape shape;
    public Paint fillPaint;
    public Paint borderPaint;

    public ColorView(Context context) {
        super(context);
        initFromAttributes(null);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(attrs);
    }

    public ColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(attrs);
    }

    public final void initFromAttributes(AttributeSet attrs) {
        // With no attributes every value stays 0: circle, transparent fill and border, and stroke
        // width 0, which Android draws as a hairline. With attributes, a missing entry falls back
        // to white fill, a black border and 1 px.
        int shapeMode = 0;
        int backgroundColor = 0;
        int borderColor = 0;
        int borderWidth = 0;
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, Styleables.ColorView);
            try {
                shapeMode = ta.getInt(Styleables.ColorView_mp_cv_shape, 0);
                backgroundColor = ta.getColor(Styleables.ColorView_mp_cv_color, Color.WHITE);
                borderColor = ta.getColor(Styleables.ColorView_mp_cv_border_color, Color.BLACK);
                borderWidth = ta.getDimensionPixelSize(Styleables.ColorView_mp_cv_border_width, 1);
            } finally {
                ta.recycle();
            }
        }

        // 0 selects the circle; any other value selects the rectangle.
        shape = shapeMode == 0 ? new CircleShape() : new RectShape();
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(backgroundColor);
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        // Only the border is antialiased; the fill paint keeps the default.
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
    }

    public int getBorderColor() {
        return borderPaint.getColor();
    }

    public int getColor() {
        return fillPaint.getColor();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The shape draws with bounds set in onLayout and setShape, so it tracks the current size.
        shape.drawShape(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        shape.updateBounds();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Adds the dpToPx(4) padding to both incoming sizes and forces EXACTLY whatever the
        // parent's mode. For example, a 40 px size with an 8 px padding becomes 48 px.
        int widthVal = MeasureSpec.getSize(widthMeasureSpec);
        int heightVal = MeasureSpec.getSize(heightMeasureSpec);
        int padding = ConnectivityUtils.dpToPx(getContext(), 4);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthVal + padding, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightVal + padding, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setBorderColor(@ColorInt int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(int width) {
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setColor(@ColorInt int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    /**
     * Bounds are computed here because invalidate does not trigger layout, so the new shape would
     * otherwise draw with unset bounds.
     */
    public void setShape(int shapeMode) {
        shape = shapeMode == 0 ? new CircleShape() : new RectShape();
        shape.updateBounds();
        invalidate();
    }

    /**
     * updateBounds must run after the view has a size and before drawShape, or drawing uses stale
     * or zero bounds.
     */
    public interface Shape {
        void updateBounds();

        void drawShape(Canvas canvas);
    }

    /**
     * Rectangle inset by the padding on all four sides.
     */
    public class RectShape implements Shape {
        public int top, left, bottom, right;

        @Override
        public void updateBounds() {
            int padding = ConnectivityUtils.dpToPx(getContext(), 4);
            top = padding;
            left = padding;
            bottom = getHeight() - padding;
            right = getWidth() - padding;
        }

        @Override
        public void drawShape(Canvas canvas) {
            // The fill is drawn first so the border stroke lies on top of it.
            canvas.drawRect(left, top, right, bottom, fillPaint);
            canvas.drawRect(left, top, right, bottom, borderPaint);
        }
    }

    /**
     * Circle centered in the view, with a diameter equal to the shorter side minus the padding.
     */
    public class CircleShape implements Shape {
        public float radius, centerX, centerY;

        @Override
        public void updateBounds() {
            int padding = ConnectivityUtils.dpToPx(getContext(), 4);
            centerX = getWidth() / 2f;
            centerY = getHeight() / 2f;
            // Example: a 100x60 view with 8 px padding gives (60 - 8) / 2 = 26.
            radius = (Math.min(getWidth(), getHeight()) - padding) / 2f;
        }

        @Override
        public void drawShape(Canvas canvas) {
            canvas.drawCircle(centerX, centerY, radius, fillPaint);
            canvas.drawCircle(centerX, centerY, radius, borderPaint);
        }
    }
}
