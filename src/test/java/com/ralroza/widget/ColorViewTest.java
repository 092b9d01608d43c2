/*
 * Renders a laid-out ColorView into a bitmap and checks that a shape set after layout still paints
 * the colour, with Robolectric's native graphics mode so pixels are really drawn.
 */
package com.ralroza.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorViewTest {

    @Test
    public void shapeSetAfterLayoutDraws() {
        ColorView view = new ColorView(RuntimeEnvironment.getApplication());
        view.setColor(Color.RED);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Set after measure and layout on purpose: that order is what the test covers.
        view.setShape(1);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The centre pixel of the 100 by 100 bitmap, at 50,50, must be red.
        assertEquals(Color.RED, bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2));
    }
}
