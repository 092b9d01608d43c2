/*
 * Once the permission is granted, makes the service's current recording the device's default
 * ringtone and confirms with a toast.
 */
package com.ralroza.recorder.activity;

import android.media.RingtoneManager;

import com.ralroza.recorder.R;

import permission.PermissionCallback;

public class SetRingtoneAction extends PermissionCallback {

    private final VoiceRecorder voiceRecorder;

    public SetRingtoneAction(VoiceRecorder voiceRecorder) {
        this.voiceRecorder = voiceRecorder;
    }

    @Override
    public void onGranted() {
        // With no service there is no recording to read, so it returns without a toast.
        if (voiceRecorder.getRecorderService() == null) {
            return;
        }
        // The URI is built from the recording's media id.
        RingtoneManager.setActualDefaultRingtoneUri(
                voiceRecorder,
                RingtoneManager.TYPE_RINGTONE,
                voiceRecorder.getRecorderService().getRecording().getUri()
        );
        voiceRecorder.showToast(R.string.msg_change_ringtone_successful);
    }
}
