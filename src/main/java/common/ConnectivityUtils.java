package common;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import androidx.annotation.AttrRes;
import androidx.core.graphics.ColorUtils;

import com.ralroza.recorder.R;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * General helpers: the network state and the connectivity setting, dates, the screen and theme
 * colours.
 */
public final class ConnectivityUtils {

    /** The connectivity setting (Prefs.PrefKey.CONNECTIVITY): when off, the app stays offline. */
    private static boolean enabled = true;

    private ConnectivityUtils() {
    }

    public static void setEnabled(Context context, boolean enabled) {
        ConnectivityUtils.enabled = enabled;
    }

    /** Whether the connectivity setting is on and a network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return enabled && network != null && network.isConnected();
    }

    /** The current date in the pattern; an empty pattern gives "". */
    public static String formatDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /** The time in milliseconds as a date in the pattern. */
    public static String formatDate(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static void setKeepScreenOn(Activity activity, boolean keepScreenOn) {
        if (keepScreenOn) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static int getColorPrimary(Context context) {
        return getAttributeColor(context, R.attr.colorPrimary);
    }

    public static int getColorSecondary(Context context) {
        return getAttributeColor(context, R.attr.colorSecondary);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getAttributeColor(context, android.R.attr.textColorPrimary);
    }

    private static int getAttributeColor(Context context, @AttrRes int attribute) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attribute});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    public static boolean isLight(int color) {
        return ColorUtils.calculateLuminance(color) > 0.5;
    }

    public static boolean isDarkColor(int color) {
        return !isLight(color);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The text with its first letter in upper case. */
    public static String capitalize(String text) {
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /** The text without its accents ("é" gives "e"), for comparing and grouping names. */
    public static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
