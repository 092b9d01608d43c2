/*
 * Revalidates a name field on each edit by passing its layout and current text to the recorder's
 * postfix check; the other two hooks do nothing.
 */
package com.ralroza.recorder.activity;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

public class NameTextWatcher implements TextWatcher {

    private final VoiceRecorder voiceRecorder;
    private final TextInputLayout layout;

    public NameTextWatcher(VoiceRecorder voiceRecorder, TextInputLayout layout) {
        this.voiceRecorder = voiceRecorder;
        this.layout = layout;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // ignored
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Passes the whole text, not just the changed range, so the check sees the name as typed.
        voiceRecorder.isValidPostfix(layout, s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // ignore
    }
}
