/*
 * Wraps a MaterialAlertDialogBuilder. Each setter forwards one value to it and returns self(), and
 * show() builds and displays the dialog in one step. Subclasses add their content by setting a
 * view on the protected builder before calling super.show().
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Fluent builder over the material alert dialog. The type parameter is the builder's own type, so
 * that the setters of a subclass chain after these; plain use is new DialogBuilder(context).
 */
public class DialogBuilder<T extends DialogBuilder<T>> {

    /**
     * Subclasses use its context to create their views and call setView on it directly.
     */
    protected final MaterialAlertDialogBuilder builder;

    public DialogBuilder(Context context) {
        builder = new MaterialAlertDialogBuilder(context);
    }

    /**
     * The cast holds because each subclass passes its own type as T; a mismatched T would fail
     * with ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public T setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return self();
    }

    public T setIcon(@DrawableRes int icon) {
        builder.setIcon(icon);
        return self();
    }

    public T setTitle(@StringRes int title) {
        builder.setTitle(title);
        return self();
    }

    public T setMessage(@StringRes int message) {
        builder.setMessage(message);
        return self();
    }

    public T setMessageText(CharSequence message) {
        builder.setMessage(message);
        return self();
    }

    public T setPositiveButton(@StringRes int text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return self();
    }

    public T setNegativeButton(@StringRes int text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return self();
    }

    public T setNeutralButton(@StringRes int text, DialogInterface.OnClickListener listener) {
        builder.setNeutralButton(text, listener);
        return self();
    }

    public T setOnDismissListener(DialogInterface.OnDismissListener listener) {
        builder.setOnDismissListener(listener);
        return self();
    }

    /**
     * Returns the shown dialog so callers can dismiss it or reach its buttons.
     */
    public AlertDialog show() {
        return builder.show();
    }
}
