/*
 * Keeps a minutes wheel's accessibility description in step with the selected item by formatting
 * that item's number into a string resource.
 */
package com.ralroza.recorder.activity;

import com.ralroza.recorder.R;
import com.ralroza.recorder.widget.WheelView;

public class MinutesChangeListener implements WheelView.OnChangeListener {

    private final VoiceRecorder voiceRecorder;
    private final WheelView wheelView;

    public MinutesChangeListener(VoiceRecorder voiceRecorder, WheelView wheelView) {
        this.voiceRecorder = voiceRecorder;
        this.wheelView = wheelView;
    }

    @Override
    public void onItemSelected(WheelView wheel, int index) {
        // Items must be plain integers or parsing throws; item "15" yields the minutes string
        // formatted with 15.
        int minute = Integer.parseInt(wheelView.getItems().get(index));
        wheelView.setContentDescription(voiceRecorder.getString(R.string.minutes, minute));
    }

    @Override
    public void onScrollFinished(WheelView wheel, int index) {
    }
}
