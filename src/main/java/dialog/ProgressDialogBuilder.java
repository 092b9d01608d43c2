/*
 * Creates the ProgressBar inside show(), so each shown dialog gets a new spinner; the caller
 * dismisses the returned dialog to end it.
 */
package dialog;

import android.content.Context;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import common.ConnectivityUtils;

/**
 * A dialog that shows an indeterminate progress until it is dismissed.
 */
public class ProgressDialogBuilder extends DialogBuilder<ProgressDialogBuilder> {

    public ProgressDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog show() {
        // The spinner gets 24dp padding on every side.
        ProgressBar progressBar = new ProgressBar(builder.getContext());
        int padding = ConnectivityUtils.dpToPx(builder.getContext(), 24);
        progressBar.setPadding(padding, padding, padding, padding);
        builder.setView(progressBar);
        return super.show();
    }
}
