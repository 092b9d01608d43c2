/*
 * Shows a rating prompt from an inflated layout with three buttons, and keeps a "show_rate" flag
 * in default shared preferences that decides whether the prompt may appear again. showIfNeeded
 * displays the dialog only while that flag is true and a network is available. The positive button
 * opens the store listing, the negative one opens a feedback screen, and remind later leaves the
 * flag untouched so the prompt can return.
 */
package app.rate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.ralroza.feedback.FeedbackActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import common.ConnectivityUtils;

public class RateDialog implements View.OnClickListener {
    public final Activity activity;
    public final AlertDialog dialog;
    public final ImageView iconView;

    public RateDialog(Activity activity) {
        this.activity = activity;
        // Inflated without a parent because the builder attaches the view through setView.
        @SuppressLint("InflateParams") View rootView = activity.getLayoutInflater().inflate(LayoutIds.dialog_rate, null);

        // Thiết lập lắng nghe cho các nút
        rootView.findViewById(ViewIds.rd_btn_good).setOnClickListener(this);
        rootView.findViewById(ViewIds.rd_btn_not_good).setOnClickListener(this);
        rootView.findViewById(ViewIds.rd_btn_remind_later).setOnClickListener(this);

        iconView = rootView.findViewById(ViewIds.rate_icon);
        dialog = new MaterialAlertDialogBuilder(activity)
                .setView(rootView)
                .create();
    }

    public static void openStore(Context context) {
        // Tries three launches in turn: the Play Store app by package, then any handler of the
        // market URI, then the https store page. The flag is cleared only after a launch does not
        // throw. If all three fail, the trace is printed and the flag stays true.
        try {
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName()))
                    .setPackage("com.android.vending");
            context.startActivity(myAppLinkToMarket);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putBoolean("show_rate", false).apply();
        } catch (Exception e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())));

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                sp.edit().putBoolean("show_rate", false).apply();
            } catch (Exception e2) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    sp.edit().putBoolean("show_rate", false).apply();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns this so calls can chain, as in new
     * RateDialog(a).setIconColorResource(id).showIfNeeded().
     */
    public RateDialog setIconColor(int color) {
        iconView.setColorFilter(color);
        return this;
    }

    public RateDialog setIconColorResource(int resId) {
        return setIconColor(ContextCompat.getColor(activity, resId));
    }

    public boolean showIfNeeded() {
        // A missing key reads as true, so a fresh install qualifies. When the flag is false, the
        // && skips the network check.
        boolean result = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_rate", true)
                && ConnectivityUtils.isNetworkAvailable(activity);
        if (result) {
            dialog.show();
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == ViewIds.rd_btn_not_good) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            sp.edit().putBoolean("show_rate", false).apply();
            activity.startActivity(new Intent(activity, FeedbackActivity.class));
        } else if (vid == ViewIds.rd_btn_good) {
            openStore(activity);
        }
        // Runs for every button, remind later included, so any tap closes the prompt and finishes
        // the host activity after any new screen has been started.
        dialog.dismiss();
        activity.finish();
    }
}
