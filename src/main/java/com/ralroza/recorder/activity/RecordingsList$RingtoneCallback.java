/*
 * Permission callback that, once granted, sets one recording as the device's default ringtone
 * through RingtoneManager, then confirms with a short Snackbar anchored to the list's fab.
 */
package com.ralroza.recorder.activity;

import android.media.RingtoneManager;

import com.ralroza.recorder.R;
import com.ralroza.recorder.model.Recording;
import com.google.android.material.snackbar.Snackbar;

import permission.PermissionCallback;

public class RecordingsList$RingtoneCallback extends PermissionCallback {
	public final RecordingsList list;
	public final Recording recording;

	public RecordingsList$RingtoneCallback(RecordingsList list, Recording recording) {
		this.list = list;
		this.recording = recording;
	}

	@Override
	public void onGranted() {
		RingtoneManager.setActualDefaultRingtoneUri(list,
			RingtoneManager.TYPE_RINGTONE, recording.getUri());
		Snackbar.make(list.fab,
			R.string.msg_change_ringtone_successful, Snackbar.LENGTH_SHORT).show();
	}
}
