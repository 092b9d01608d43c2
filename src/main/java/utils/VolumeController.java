package utils;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.SeekBar;

/**
 * Shows the music stream's volume on a seek bar, and sets it when the user moves the bar. While
 * registered, the bar also follows volume changes made elsewhere (the volume keys, for example),
 * which the system records in its settings.
 */
public class VolumeController implements SeekBar.OnSeekBarChangeListener {
    public final SeekBar seekBar;
    public final AudioManager audioManager;
    public final ContentObserver volumeObserver;

    public VolumeController(SeekBar seekBar) {
        this.seekBar = seekBar;
        audioManager = (AudioManager) seekBar.getContext().getSystemService(Context.AUDIO_SERVICE);
        volumeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                showVolume();
            }
        };
    }

    public void register() {
        seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        showVolume();
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.getContext().getContentResolver()
                .registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
    }

    public void unregister() {
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.getContext().getContentResolver().unregisterContentObserver(volumeObserver);
    }

    public final void showVolume() {
        seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
