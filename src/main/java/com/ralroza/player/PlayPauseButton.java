/*
 * Draws a white play triangle or two pause bars in a square that takes half the smaller padded
 * side, centred in the view. setPlayed stores the flag and asks for a redraw, and onDraw picks the
 * shape from it.
 */
package com.ralroza.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The player's play/pause icon: a play triangle while stopped, two pause bars while playing.
 */
public class PlayPauseButton extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on each draw; reset first so the segments of earlier triangles are not kept.
     */
    public final Path path = new Path();
    public boolean played;

    public PlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    /**
     * @param played true while a recording plays
     */
    public void setPlayed(boolean played) {
        this.played = played;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The icon fills the middle half of the view.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Example: a 200 by 100 view with no padding gives size = 50, left = (200 - 50) / 2 = 75
        // and top = (100 - 50) / 2 = 25.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        if (played) {
            // Each bar is a third of the square wide, so the middle third stays empty.
            canvas.drawRect(left, top, left + size / 3, top + size, paint);
            canvas.drawRect(left + size * 2 / 3, top, left + size, top + size, paint);
        } else {
            path.reset();
            // The flat side sits size / 8 in from the left and the tip touches the right edge
            // halfway down.
            path.moveTo(left + size / 8, top);
            path.lineTo(left + size, top + size / 2);
            path.lineTo(left + size / 8, top + size);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
