/*
 * A preference that builds a new FilePickerDialog on each click, or when its state is restored.
 * The dialog is configured from the XML attributes read in the constructor. Selected paths come
 * back through onFilesSelected, which persists them as one colon-joined string. While the dialog
 * is showing, onSaveInstanceState stores the dialog's bundle so onRestoreInstanceState can reopen
 * it.
 */
package com.ralroza.filepicker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import pickercallbacks.FilePickerListener;

import pickermodel.PickerConfig;

import pickerresources.FilePickerStyleables;

import java.io.File;
import java.util.List;

@SuppressWarnings("unused")
public class FilePickerPreference extends Preference implements FilePickerListener, Preference.OnPreferenceClickListener {

    /**
     * Null until the first click or restore. It is replaced each time showDialog runs.
     */
    private FilePickerDialog dialog;
    private String title = null;
    /**
     * Attributes not set in XML leave this config's default values in place.
     */
    private final PickerConfig settings = new PickerConfig();

    public FilePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        setOnPreferenceClickListener(this);
    }

    public FilePickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        setOnPreferenceClickListener(this);
    }

    @Override
    public void onFilesSelected(List<String> files) {
        StringBuilder sb = new StringBuilder();
        for (String file : files) {
            // Every path is followed by a colon, so ["/a", "/b"] becomes "/a:/b:" and an empty
            // list becomes "".
            sb.append(file).append(":");
        }
        String filesStr = sb.toString();

        if (isPersistent()) {
            // The string is only written when the preference is persistent. The change listener is
            // still called either way.
            persistString(filesStr);
        }

        // With no change listener set, nothing is called. The value has already been persisted by
        // then.
        callChangeListener(filesStr);
    }

    private void readAttributes(AttributeSet attrs) {
        // handle attributes:
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, FilePickerStyleables.FilePickerPreference, 0, 0);
        // getIndexCount covers only the attributes actually present in the XML, so unset ones are
        // skipped entirely.
        final int aLen = a.getIndexCount();

        for (int i = 0; i < aLen; i++) {
            final int at = a.getIndex(i);
            if (at == FilePickerStyleables.FilePickerPreference_selection_mode) {
                settings.selectionMode = a.getInteger(FilePickerStyleables.FilePickerPreference_selection_mode, 0);
            } else if (at == FilePickerStyleables.FilePickerPreference_selection_type) {
                settings.selectionType = a.getInteger(FilePickerStyleables.FilePickerPreference_selection_type, 0);
            } else if (at == FilePickerStyleables.FilePickerPreference_root_dir) {
                String rootDir = a.getString(FilePickerStyleables.FilePickerPreference_root_dir);
                // An empty path keeps the default directory rather than creating a File for "".
                if (rootDir != null && !rootDir.equals("")) {
                    settings.rootDir = new File(rootDir);
                }
            } else if (at == FilePickerStyleables.FilePickerPreference_error_dir) {
                String errorDir = a.getString(FilePickerStyleables.FilePickerPreference_error_dir);
                if (errorDir != null && !errorDir.equals("")) {
                    settings.errorDir = new File(errorDir);
                }
            } else if (at == FilePickerStyleables.FilePickerPreference_extensions) {
                String extensions = a.getString(FilePickerStyleables.FilePickerPreference_extensions);
                if (extensions != null && !extensions.equals("")) {
                    // Extensions are colon-separated. For example, "jpg:png" gives {"jpg", "png"}.
                    settings.extensions = extensions.split(":");
                }
            } else if (at == FilePickerStyleables.FilePickerPreference_title_text) {
                title = a.getString(FilePickerStyleables.FilePickerPreference_title_text);
            }
        }
        a.recycle();
    }

    public void applySettings(PickerConfig config) {
        // This forwards to the current dialog, so it can only be called after showDialog has
        // created one.
        dialog.setSettings(config);
    }

    private void showDialog(Bundle state) {
        dialog = new FilePickerDialog(getContext());
        // The constructor gave the dialog its own default config, which is replaced here with the
        // attribute-based one before the dialog's onCreate runs.
        applySettings(settings);
        dialog.setListener(this);
        // Saved dialog state is applied before show.
        if (state != null)
            dialog.onRestoreInstanceState(state);
        // A null title makes the dialog show the directory name instead.
        dialog.setTitle(title);
        dialog.show();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return super.onGetDefaultValue(a, index);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        showDialog(null);
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a SavedState carries a dialog bundle. Any other state, including null, goes
        // straight to the superclass.
        if (state == null || !(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState s = (SavedState) state;
        super.onRestoreInstanceState(s.getSuperState());
        // A SavedState exists only if the dialog was showing at save time, so the dialog is
        // reopened here.
        showDialog(s.dialogState);

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // When no dialog is showing, the plain superclass state is returned, so a restore does not
        // reopen the picker.
        if (dialog == null || !dialog.isShowing()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.dialogState = dialog.onSaveInstanceState();
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
    }

    /**
     * Wraps the preference's own saved state together with the dialog's bundle.
     */
    public static class SavedState extends BaseSavedState {
        Bundle dialogState;
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];

            }
        };

        public SavedState(Parcel source) {
            super(source);
            // The bundle is read after the superclass fields, in the same order writeToParcel
            // writes them.
            dialogState = source.readBundle(getClass().getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written last, matching the read order in the Parcel constructor.
            dest.writeBundle(dialogState);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

    }
}
