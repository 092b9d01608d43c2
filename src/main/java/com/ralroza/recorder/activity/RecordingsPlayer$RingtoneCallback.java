package com.ralroza.recorder.activity;

import android.media.RingtoneManager;

import com.ralroza.recorder.R;
import com.ralroza.recorder.model.Recording;

import permission.PermissionCallback;

public class RecordingsPlayer$RingtoneCallback extends PermissionCallback {

	public final RecordingsPlayer player;
	public final Recording recording;

	public RecordingsPlayer$RingtoneCallback(RecordingsPlayer player, Recording recording) {
		this.player = player;
		this.recording = recording;
	}

	/**
	 * Runs once the permission is granted; sets the recording as the default ringtone and confirms
	 * with a toast.
	 */
	@Override
	public void onGranted() {
		RingtoneManager.setActualDefaultRingtoneUri(player,
			RingtoneManager.TYPE_RINGTONE, recording.getUri());
		player.showToast(R.string.msg_change_ringtone_successful);
	}
}
