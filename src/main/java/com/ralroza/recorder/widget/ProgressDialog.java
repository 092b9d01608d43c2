package com.ralroza.recorder.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import java.text.NumberFormat;

/**
 * A dialog with a progress bar and its percentage. setProgress and finish may be called from any
 * thread: the views are updated on the main thread.
 */
public class ProgressDialog extends AppCompatDialog {
    private static final int BAR_MAX = 1000;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ProgressBar progressBar;
    public final TextView percentView;
    public volatile long max = 100;
    public volatile long progress;

    public ProgressDialog(Context context, boolean cancelable) {
        super(context);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding / 2);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(BAR_MAX);
        percentView = new TextView(context);
        percentView.setGravity(Gravity.END);
        layout.addView(progressBar, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(percentView);
        setContentView(layout);
        showProgress();
    }

    /**
     * Told when the dialog shows, that is when the work starts.
     */
    public void setOnProgressStart(DialogInterface.OnShowListener listener) {
        setOnShowListener(listener);
    }

    /**
     * Told when the dialog goes, on finish, dismiss or cancel.
     */
    public void setOnProgressEnd(DialogInterface.OnDismissListener listener) {
        setOnDismissListener(listener);
    }

    public void setMax(long max) {
        this.max = max;
        mainHandler.post(this::showProgress);
    }

    public long getMax() {
        return max;
    }

    public void setProgress(long progress) {
        this.progress = progress;
        mainHandler.post(this::showProgress);
    }

    /**
     * Shows the work complete, then closes the dialog.
     */
    public void finish() {
        progress = max;
        mainHandler.post(() -> {
            showProgress();
            dismiss();
        });
    }

    public final void showProgress() {
        double fraction = max > 0 ? Math.max(0, Math.min(1, (double) progress / max)) : 0;
        progressBar.setProgress((int) (fraction * BAR_MAX));
        percentView.setText(NumberFormat.getPercentInstance().format(fraction));
    }
}
