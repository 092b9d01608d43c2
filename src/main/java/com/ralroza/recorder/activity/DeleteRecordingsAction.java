/*
 * Once the permission is granted, starts a background task that moves audio files into the
 * recordings folder, then closes the dialog it was handed.
 */
package com.ralroza.recorder.activity;

import androidx.appcompat.app.AlertDialog;

import permission.PermissionCallback;

public class DeleteRecordingsAction extends PermissionCallback {

    final VoiceRecorder voiceRecorder;
    private final AlertDialog dialog;

    public DeleteRecordingsAction(VoiceRecorder voiceRecorder, AlertDialog dialog) {
        this.voiceRecorder = voiceRecorder;
        this.dialog = dialog;
    }

    @Override
    public void onGranted() {
        new DeleteRecordingsTask(this).execute();
        dialog.dismiss();
    }
}
