/*
 * Measures itself square by passing the larger of the two incoming measure specs as both width and
 * height.
 */
package com.ralroza.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareLayout extends FrameLayout {
  public SquareLayout(Context context) {
    super(context);
  }

  public SquareLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Use the larger of the two specs for both dimensions
    boolean widthIsLarger = MeasureSpec.getSize(widthMeasureSpec) > MeasureSpec.getSize(heightMeasureSpec);
    // The whole spec is reused, mode included, and on a tie the height spec wins; for example,
    // width 300 with height 200 measures as 300 by 300.
    super.onMeasure(widthIsLarger ? widthMeasureSpec : heightMeasureSpec,
        widthIsLarger ? widthMeasureSpec : heightMeasureSpec);
  }
}
