/*
 * Shows hours, minutes and seconds as six digit views with two text separators, all inflated from
 * a layout into this LinearLayout. Construction reads styled attributes, inflates the layout,
 * collects the digit views and separators into lists, styles them and draws every digit as 0. The
 * setTime overloads for milliseconds, Date and "HH:mm:ss" all end in setTime(int[]). That passes
 * to setTimeToTimelyViews, which morphs each digit from the value held in currentTime to the new
 * one, or draws it directly when animation is off, and then stores the new time. The style setters
 * loop over the lists that initFromAttributes fills.
 */
package com.ralroza.timelyview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import timely.Dimens;
import timely.Ids;
import timely.Layouts;
import timely.Preconditions;
import timely.Styleables;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimelyTimeView extends LinearLayout {
  /**
   * Looked up by id in initFromAttributes; for each unit, Left holds the tens digit and Right the
   * units digit.
   */
  public TimelyView hoursLeft, hoursRight, minutesLeft, minutesRight, secondsLeft, secondsRight;
  /**
   * Ordered hours tens, hours units, minutes tens, minutes units, seconds tens, seconds units; the
   * style setters loop over this list.
   */
  public final ArrayList<TimelyView> timelyViews = new ArrayList<>();
  public final ArrayList<TextView> separators = new ArrayList<>();
  /**
   * Set from the animation_type attribute: true for 2, which is also the default, and false for
   * any other value.
   */
  public boolean animated = true;
  /**
   * Last shown hours, minutes and seconds, used as the starting digits of the next animated
   * change; the initial zeros match the 0 drawn on every digit at startup.
   */
  public int[] currentTime = {0, 0, 0};

  public TimelyTimeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initFromAttributes(attrs);
  }

  public TimelyTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initFromAttributes(attrs);
  }

  /**
   * Each field is cut to two digits, tens as (v % 100) / 10 and units as v % 10, so hours 123
   * shows 2 and 3. The array needs at least three elements.
   */
  private void setTimeToTimelyViews(int[] time) {
    if (animated) {
      animateDigit(hoursLeft, (currentTime[0] % 100) / 10, (time[0] % 100) / 10);
      animateDigit(hoursRight, currentTime[0] % 10, time[0] % 10);
      animateDigit(minutesLeft, (currentTime[1] % 100) / 10, (time[1] % 100) / 10);
      animateDigit(minutesRight, currentTime[1] % 10, time[1] % 10);
      animateDigit(secondsLeft, (currentTime[2] % 100) / 10, (time[2] % 100) / 10);
      animateDigit(secondsRight, currentTime[2] % 10, time[2] % 10);
    } else {
      // Passing -1 as the old digit makes animateDigit draw the new digit without morphing from
      // the previous one.
      animateDigit(hoursLeft, -1, (time[0] % 100) / 10);
      animateDigit(hoursRight, -1, time[0] % 10);
      animateDigit(minutesLeft, -1, (time[1] % 100) / 10);
      animateDigit(minutesRight, -1, time[1] % 10);
      animateDigit(secondsLeft, -1, (time[2] % 100) / 10);
      animateDigit(secondsRight, -1, time[2] % 10);
    }

    // A copy of the caller's array becomes the start point of the next animated change.
    currentTime = time.clone();
  }

  /**
   * Picks the one-argument createAnimator when oldDigit is -1, otherwise the two-argument form; a
   * null animator is not started.
   */
  public final void animateDigit(TimelyView view, int oldDigit, int newDigit) {
    ObjectAnimator animator;
    // -1 means there is no previous digit to morph from
    if (oldDigit == -1) animator = view.createAnimator(newDigit);
    else animator = view.createAnimator(oldDigit, newDigit);

    if (animator != null) animator.start();
  }

  /**
   * Runs from each constructor. A second call would inflate the layout again and append views to
   * both lists again.
   */
  public final void initFromAttributes(AttributeSet attrs) {
    int defaultTextSize = getResources().getDimensionPixelSize(Dimens.ttv_separators_text_size);
    int defaultStrokeWidth = getResources().getDimensionPixelSize(Dimens.ttv_stroke_width);
    TypedArray ta = getContext().obtainStyledAttributes(attrs, Styleables.TimelyTimeView);
    int strokeWidth;
    int textColor;
    int textSize;
    boolean roundedCorner;
    try {
      // Defaults: black text, rounded corners, and dimension resources for separator size and
      // stroke width.
      textColor = ta.getColor(Styleables.TimelyTimeView_text_color, Color.BLACK);
      roundedCorner = ta.getBoolean(Styleables.TimelyTimeView_rounded_corner, true);
      textSize = ta.getDimensionPixelSize(Styleables.TimelyTimeView_separator_text_size,
          defaultTextSize);
      strokeWidth = ta.getDimensionPixelSize(Styleables.TimelyTimeView_stroke_width,
          defaultStrokeWidth);
      // Any value other than 2 switches morphing off for every later setTime call.
      animated = (ta.getInt(Styleables.TimelyTimeView_animation_type, 2) == 2);
    } finally {
      // Recycling in finally returns the TypedArray even if one of the reads throws.
      ta.recycle();
    }

    // inflate adds the layout's children to this view, so the findViewById lookups below depend on
    // it.
    inflate(getContext(), Layouts.timely_timeview_layout, this);

    hoursLeft = findViewById(Ids.ttv_hours_left);
    hoursRight = findViewById(Ids.ttv_hours_right);
    minutesLeft = findViewById(Ids.ttv_minutes_left);
    minutesRight = findViewById(Ids.ttv_minutes_right);
    secondsLeft = findViewById(Ids.ttv_seconds_left);
    secondsRight = findViewById(Ids.ttv_seconds_right);
    TextView separator1 = findViewById(Ids.tv_separator1);
    TextView separator2 = findViewById(Ids.tv_separator2);

    timelyViews.add(hoursLeft);
    timelyViews.add(hoursRight);
    timelyViews.add(minutesLeft);
    timelyViews.add(minutesRight);
    timelyViews.add(secondsLeft);
    timelyViews.add(secondsRight);

    separators.add(separator1);
    separators.add(separator2);

    for (TimelyView view : timelyViews) {
      view.setTextColorAndCorner(textColor, roundedCorner);
      view.setStrokeWidth(strokeWidth);
      // Draws a 0 on each digit, which matches the zeros in currentTime.
      animateDigit(view, 0, 0);
    }

    for (TextView view : separators) {
      view.setTextColor(textColor);
      // The size came from getDimensionPixelSize, so it is applied as raw pixels.
      view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
  }

  /**
   * Changes only the six digit views; the separators are left as they are.
   */
  public void setRoundedCorner(boolean cornered) {
    for (TimelyView view : timelyViews) {
      view.setRoundedCorner(cornered);
    }
  }

  /**
   * Set the default size of the separators.
   *
   * @param textSize of separators
   */
  public void setSeparatorsTextSize(int textSize) {
    if (textSize <= 0) throw new IllegalArgumentException("Textsize cannot be less than or equals to 0");
    for (TextView view : separators) {
      // The one-argument setTextSize reads the value as sp, not as the px used at init, so the
      // same number can give a different size.
      view.setTextSize(textSize);
    }
  }

  /**
   * Set stroke width for all number views.
   *
   * @param strokeWidth to set
   */
  public void setStrokeWidth(int strokeWidth) {
    if (strokeWidth <= 0)
      throw new IllegalArgumentException("Stroke width must be more than 0");
    for (TimelyView view : timelyViews) {
      view.setStrokeWidth(strokeWidth);
    }
  }

  /**
   * Set color of text.
   *
   * @param color for text
   */
  public void setTextColor(int color) {
    // The one color applies to both the digit views and the separators.
    for (TimelyView view : timelyViews) {
      view.setTextColor(color);
    }

    for (TextView view : separators) {
      view.setTextColor(color);
    }
  }

  public void setTime(int[] time) {
    Preconditions.checkNotNull(time);

    setTimeToTimelyViews(time);
  }

  /**
   * Splits the duration into whole hours, then the leftover minutes and seconds. Example:
   * 3,723,000 ms gives toHours 1, then 62 - 60 = 2 minutes, then 3723 - 3600 - 120 = 3 seconds, so
   * {1, 2, 3}. Hours do not wrap at 24.
   */
  public void setTime(long millis) {
    Preconditions.checkNonNegative(millis);

    int hours = (int) TimeUnit.MILLISECONDS.toHours(millis);
    int minutes =
        (int) (TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours));
    int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(millis)
        - TimeUnit.HOURS.toSeconds(hours)
        - TimeUnit.MINUTES.toSeconds(minutes));
    setTime(new int[]{hours, minutes, seconds});
  }

  public void setTime(Date date) {
    // getTime is milliseconds since the epoch, so the hours field becomes total hours since then,
    // and only its last two digits appear.
    setTime(date.getTime());
  }

  /**
   * Set time to timely views from string.
   *
   * @param time string format should be "HH:mm:ss"
   */
  public void setTime(String time) {
    Preconditions.checkNotNull(time);
    // Together with the three-part check below, "12:34:56" is accepted and gives {12, 34, 56}.
    if (time.length() != 8) throw new IllegalArgumentException("Time format should be 00:00:00, not " + time);
    String[] strings = time.split(":");
    if (strings.length != 3) throw new IllegalArgumentException("Time format should be 00:00:00, not " + time);
    int[] values = new int[3];
    // -1 is passed as the fallback for a part that does not parse.
    values[0] = Preconditions.parseIntOrDefault(strings[0], -1);
    values[1] = Preconditions.parseIntOrDefault(strings[1], -1);
    values[2] = Preconditions.parseIntOrDefault(strings[2], -1);
    setTime(values);
  }
}
