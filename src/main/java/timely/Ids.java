/*
 * Exposes eight view ids of timely_timeview_layout as constants of the timely package: a left and
 * a right id for each of hours, minutes and seconds, plus two separator ids.
 */
package timely;

import com.ralroza.recorder.R;

/**
 * The view ids of timely_timeview_layout.
 */
public final class Ids {
    public static final int ttv_hours_left = R.id.ttv_hours_left;
    public static final int ttv_hours_right = R.id.ttv_hours_right;
    public static final int ttv_minutes_left = R.id.ttv_minutes_left;
    public static final int ttv_minutes_right = R.id.ttv_minutes_right;
    public static final int ttv_seconds_left = R.id.ttv_seconds_left;
    public static final int ttv_seconds_right = R.id.ttv_seconds_right;
    public static final int tv_separator1 = R.id.tv_separator1;
    public static final int tv_separator2 = R.id.tv_separator2;

    /**
     * Private, so this holder of constants is never instantiated.
     */
    private Ids() {
    }
}
