package com.ralroza.mp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.ralroza.recorder.R;

import util.Prefs;

/**
 * A settings row with a seek bar under its title that keeps an int from mp_min (default 0) to
 * mp_max (default 10) under mp_key; while unset, the value is mp_defaultValue, else mp_min. The
 * increase-volume row keeps Prefs.PrefKey.INCREASE_VOLUME, whose level n scales the input by
 * 1 + n / 10.
 */
public class MaterialSeekBarPreference extends MaterialStandardPreference {

    private final int min;
    private final AppCompatSeekBar seekBar;

    public MaterialSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialPreference);
        min = a.getInt(R.styleable.MaterialPreference_mp_min, 0);
        int max = a.getInt(R.styleable.MaterialPreference_mp_max, 10);
        int defaultValue = a.getInt(R.styleable.MaterialPreference_mp_defaultValue, min);
        a.recycle();
        // SeekBar has no minimum below API 26, so the bar runs from 0 to max - min
        seekBar = new AppCompatSeekBar(context);
        seekBar.setMax(max - min);
        seekBar.setProgress(Prefs.getInt(key, defaultValue) - min);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser)
                    Prefs.putInt(key, min + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        ((ViewGroup) findViewById(R.id.mp_text)).addView(seekBar);
    }
}
