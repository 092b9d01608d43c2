package com.ralroza.mp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.ralroza.filepicker.view.FilePickerDialog;
import com.ralroza.recorder.R;

import pickermodel.PickerConfig;
import util.Prefs;

/**
 * A settings row that keeps a folder's path under mp_key and shows it as its summary; while
 * unset, the path is the default value (mp_defaultValue or setDefaultValue). A tap opens a
 * FilePickerDialog on folders, and Select stores the folder shown.
 */
public class MaterialFilePickerPreference extends MaterialStandardPreference {

    private String defaultValue;

    public MaterialFilePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialPreference);
        defaultValue = a.getString(R.styleable.MaterialPreference_mp_defaultValue);
        a.recycle();
        setSummary(getValue());
        setOnClickListener(v -> {
            PickerConfig config = new PickerConfig();
            config.selectionType = 1;
            FilePickerDialog dialog = new FilePickerDialog(getContext(), config);
            dialog.setListener(files -> {
                Prefs.putString(key, files.get(0));
                setSummary(getValue());
            });
            dialog.show();
        });
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        setSummary(getValue());
    }

    public String getValue() {
        return Prefs.getString(key, defaultValue);
    }
}
