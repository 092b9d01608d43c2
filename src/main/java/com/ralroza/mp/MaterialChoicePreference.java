package com.ralroza.mp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ralroza.recorder.R;

import util.Prefs;

/**
 * A settings row that keeps one of mp_entryValues (a string array) under mp_key as a String, and
 * shows the matching entry of mp_entries as its summary. A tap lists the entries to choose from.
 * While unset, the value is mp_defaultValue.
 */
public class MaterialChoicePreference extends MaterialStandardPreference {

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    public MaterialChoicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialPreference);
        entries = a.getTextArray(R.styleable.MaterialPreference_mp_entries);
        entryValues = a.getTextArray(R.styleable.MaterialPreference_mp_entryValues);
        defaultValue = a.getString(R.styleable.MaterialPreference_mp_defaultValue);
        a.recycle();
        showValue();
        setOnClickListener(v -> new MaterialAlertDialogBuilder(getContext())
                .setTitle(title)
                .setSingleChoiceItems(entries, indexOf(getValue()), (dialog, which) -> {
                    setValue(entryValues[which].toString());
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, null)
                .show());
    }

    public String getValue() {
        return Prefs.getString(key, defaultValue);
    }

    /** Stores value, so the Prefs listeners hear of it, and shows its entry. */
    public void setValue(String value) {
        Prefs.putString(key, value);
        showValue();
    }

    private int indexOf(String value) {
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value))
                return i;
        }
        return -1;
    }

    private void showValue() {
        int index = indexOf(getValue());
        if (index >= 0)
            setSummary(entries[index]);
    }
}
