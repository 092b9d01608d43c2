package dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import common.ConnectivityUtils;

/**
 * A dialog with one text field. Its button runs the validators in order: the first that fails
 * shows its message on the field and keeps the dialog open; when all pass, the dialog closes and
 * the listener gets the text.
 */
public class InputDialogBuilder extends DialogBuilder<InputDialogBuilder> {

    /** Gets the accepted text. */
    public interface OnInputListener {
        void onInput(String text);
    }

    /** Tells whether a text is acceptable. */
    public interface Validator {
        boolean isValid(String text);
    }

    private final TextInputLayout inputLayout;
    private final TextInputEditText editText;
    private final List<Integer> errors = new ArrayList<>();
    private final List<Validator> validators = new ArrayList<>();
    private OnInputListener listener;

    public InputDialogBuilder(Context context) {
        super(context);
        inputLayout = new TextInputLayout(builder.getContext());
        editText = new TextInputEditText(inputLayout.getContext());
        editText.setId(android.R.id.edit);
        editText.setSingleLine();
        inputLayout.addView(editText);
        int padding = ConnectivityUtils.dpToPx(builder.getContext(), 20);
        inputLayout.setPadding(padding, padding / 2, padding, 0);
    }

    public InputDialogBuilder setOnInputListener(@StringRes int buttonText, OnInputListener listener) {
        this.listener = listener;
        builder.setPositiveButton(buttonText, null);
        return this;
    }

    public InputDialogBuilder setInputText(String text) {
        editText.setText(text);
        editText.setSelection(editText.length());
        return this;
    }

    public InputDialogBuilder addValidator(@StringRes int error, Validator validator) {
        errors.add(error);
        validators.add(validator);
        return this;
    }

    @Override
    public AlertDialog show() {
        builder.setView(inputLayout);
        AlertDialog dialog = super.show();
        // Set after show() so that a failed check does not close the dialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            String text = String.valueOf(editText.getText());
            for (int i = 0; i < validators.size(); i++) {
                if (!validators.get(i).isValid(text)) {
                    inputLayout.setError(builder.getContext().getString(errors.get(i)));
                    return;
                }
            }
            dialog.dismiss();
            if (listener != null) listener.onInput(text);
        });
        return dialog;
    }
}
