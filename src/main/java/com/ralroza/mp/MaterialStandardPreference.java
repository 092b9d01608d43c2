package com.ralroza.mp;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.ralroza.recorder.R;

/**
 * A settings row of the drawer: a title and a summary, set from the XML attributes mp_title and
 * mp_summary; the screen handles its clicks. The other rows extend it with the value they keep
 * in Prefs under mp_key.
 */
public class MaterialStandardPreference extends LinearLayout {

    /** The Prefs key of the row's value (mp_key). */
    protected final String key;
    protected final CharSequence title;
    private final TextView summaryView;

    public MaterialStandardPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.mp_preference, this, true);
        summaryView = findViewById(R.id.mp_summary);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialPreference);
        key = a.getString(R.styleable.MaterialPreference_mp_key);
        title = a.getText(R.styleable.MaterialPreference_mp_title);
        setSummary(a.getText(R.styleable.MaterialPreference_mp_summary));
        a.recycle();
        ((TextView) findViewById(R.id.mp_title)).setText(title);
    }

    public void setSummary(@StringRes int summary) {
        setSummary(getContext().getText(summary));
    }

    /** An empty summary hides the summary line. */
    public void setSummary(CharSequence summary) {
        summaryView.setText(summary);
        summaryView.setVisibility(TextUtils.isEmpty(summary) ? GONE : VISIBLE);
    }
}
