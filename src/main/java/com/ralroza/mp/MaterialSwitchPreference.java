package com.ralroza.mp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import com.ralroza.recorder.R;

import util.Prefs;

/**
 * A settings row with a switch that shows the boolean under mp_key (mp_defaultValue, else false,
 * while unset). A tap on the row turns it over.
 */
public class MaterialSwitchPreference extends MaterialStandardPreference {

    private final SwitchCompat switchView;

    public MaterialSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialPreference);
        boolean defaultValue = a.getBoolean(R.styleable.MaterialPreference_mp_defaultValue, false);
        a.recycle();
        switchView = new SwitchCompat(context);
        // The row takes the taps, so the switch only shows the value
        switchView.setClickable(false);
        switchView.setFocusable(false);
        switchView.setChecked(Prefs.getBoolean(key, defaultValue));
        addView(switchView);
        setOnClickListener(v -> setValue(!switchView.isChecked()));
    }

    /** Shows value and stores it, so the Prefs listeners hear of it. */
    public void setValue(boolean value) {
        switchView.setChecked(value);
        Prefs.putBoolean(key, value);
    }
}
