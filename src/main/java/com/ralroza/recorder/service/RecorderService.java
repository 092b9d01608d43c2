/*
 * Records audio from the microphone in a long-lived Android service and writes it either as raw
 * 16-bit PCM in a WAV file or as LAME-encoded MP3. On scoped storage the file is written into a
 * pending MediaStore row; otherwise it goes to a plain file. toggleRecording starts a background
 * thread whose read loop runs until the volatile `state` becomes idle, while main-thread and
 * binder callers flip `state` to pause, resume or stop it. Each transition posts a notify* method
 * to the main looper, which informs the listener, holds or releases a wake lock, and refreshes the
 * floating overlay widget and the foreground notification. A once-per-second timer runnable and an
 * optional auto-stop runnable share the same handler.
 */
package com.ralroza.recorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import util.Prefs;
import util.Prefs.Key;
import util.Prefs.Value;
import helper.Stopwatch;
import util.AudioUtils;

import com.ralroza.androidlame.AndroidLame;
import com.ralroza.androidlame.LameBuilder;
import com.ralroza.audiovisualization.AudioVisualizer;
import com.ralroza.recorder.R;
import com.ralroza.recorder.activity.VoiceRecorder;
import com.ralroza.recorder.model.Recording;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import listener.RecorderListener;
import common.ConnectivityUtils;

/**
 * A bound client gets this instance through LocalBinder. Notification actions and other components
 * reach it through onStartCommand with an EXTRA_COMMAND code.
 */
public class RecorderService extends Service {
    /**
     * One id serves startForeground, notify and cancel, and also the request code of the
     * notification's content PendingIntent.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 13;
    /**
     * Command codes carried in EXTRA_COMMAND, also used as PendingIntent request codes so that
     * each action gets its own PendingIntent. onStartCommand handles RECORD, PAUSE and ON_TOP;
     * STOP is sent to the VoiceRecorder activity instead.
     */
    private static final int FLAG_RECORD = 1;
    private static final int FLAG_PAUSE = 2;
    private static final int FLAG_STOP = 3;
    public static final int FLAG_ON_TOP = 4;
    public static final String EXTRA_COMMAND = "extra_command";
    private static final String NOTIFICATION_CHANNEL_ID = "com.ralroza.recorder.channel";
    /**
     * Values of `state`. It is volatile because the recording thread polls it in its loop while
     * the main thread and other callers write it.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_PAUSED = 2;
    public final IBinder binder = new LocalBinder();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second only while the state is recording, so a pause or stop ends the
     * chain at its next run. Callers also remove pending copies before posting to keep a single
     * chain alive.
     */
    public final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            if (isRecording()) {
                if (listener != null) listener.onTimeUpdate(stopwatch.getTime());
                updateTimerText();
                updateNotification();
                handler.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * Stopping only marks the state idle with saving on; the recording loop notices on its next
     * pass and finishes the file normally.
     */
    public final Runnable stopTask = this::onAutoStop;
    public final Stopwatch stopwatch = new Stopwatch();
    /**
     * Alarm and music volumes captured at mute time, keyed by stream type; an empty map means
     * there is nothing to restore.
     */
    public final SparseIntArray savedVolumes;
    public NotificationManager notificationManager;
    public PowerManager.WakeLock wakeLock;
    /**
     * Read after the loop ends: true keeps and publishes the file, false makes runRecording's
     * finally block delete it and makes notifyStopped drop the notification.
     */
    public boolean saveOnStop = true;
    public Recording recording;
    public RecorderListener listener;
    public AudioVisualizer visualizer;
    public volatile int state = STATE_IDLE;
    /**
     * True between a startForeground call and the matching stopForeground, so foreground is
     * entered once and later refreshes go through notify instead.
     */
    public boolean isForeground;
    // For floating widget
    public ContextThemeWrapper themedContext;
    public WindowManager windowManager;
    public View floatingView;
    /**
     * Created once on first show; x and y are reloaded from prefs on every show and saved back in
     * removeFloatingView.
     */
    public WindowManager.LayoutParams layoutParams;
    public View actionButtons;
    public TextView timerText;
    public View recordButton;
    public View stopButton;
    public View pauseButton;

    public RecorderService() {
        savedVolumes = new SparseIntArray();
    }

    /**
     * A null intent or one without the extra gives false, since the missing extra reads as -1.
     */
    public static boolean isStopCommand(Intent intent) {
        return null != intent && intent.getIntExtra(EXTRA_COMMAND, -1) == FLAG_STOP;
    }

    public String getTimeText() {
        return stopwatch.toString();
    }

    /**
     * Looked up lazily and cached, so the overlay code can call this freely.
     */
    public WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        return windowManager;
    }

    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    public boolean isRecording() {
        return state == STATE_RECORDING;
    }

    public boolean isIdle() {
        return state == STATE_IDLE;
    }

    public Recording getRecording() {
        return recording;
    }

    /**
     * Runs on the main thread via stopTask once the configured auto-stop delay passes.
     */
    public final void onAutoStop() {
        resetState(true);
    }

    /**
     * Posted to the main thread by stopWithError, which has already set the state to idle, so
     * updateNotification here leaves the foreground and cancels the notification.
     */
    public final void notifyStopError(final int msgResId) {
        if (listener != null) listener.onError(msgResId);
        releaseWakeLock();
        updateButtons();
        updateNotification();
    }

    /**
     * Posted by beginRecording. The wake lock keeps the CPU running so the read loop continues
     * with the screen off.
     */
    public final void notifyRecordingStarted() {
        if (listener != null) listener.onRecordingStarted();
        acquireWakeLock();
        updateButtons();
        updateNotification();
    }

    /**
     * Callback from the media scan started in finishRecording before Android 10. With no URI from
     * the scanner, a row is inserted by hand with path, size, type and duration. In both cases the
     * media id is parsed from the URI's last path segment; for example, a URI ending in
     * "/media/42" gives id 42. A failed manual insert is only logged, and the stop notification is
     * posted either way, so the listener always hears about the stop.
     */
    public final void onMediaScanned(String path, Uri mediaUri) {
        if (mediaUri == null) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.DATA, path);
                values.put(MediaStore.Audio.Media.TITLE, recording.getBaseName());
                values.put(MediaStore.Audio.Media.SIZE, new File(path).length());
                values.put(MediaStore.Audio.Media.MIME_TYPE, recording.getMimeType());
                values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.default_artist_name));
                values.put(MediaStore.Audio.Media.ALBUM, getString(R.string.default_album));
                values.put(MediaStore.Audio.Media.DURATION, AudioUtils.getDurationFromPath(this, path));
                mediaUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (mediaUri != null) {
                    recording.setMediaId(Long.parseLong(mediaUri.getLastPathSegment()));
                    recording.refreshMetadata(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            recording.setMediaId(Long.parseLong(mediaUri.getLastPathSegment()));
            recording.refreshMetadata(this);
        }

        // Deferred to this point so that, on the scan path, the listener is told only after the
        // media id and metadata are set.
        postStopNotification();
    }

    /**
     * Releasing the wake lock while paused lets the device sleep. notifyResumed acquires it again.
     */
    public final void notifyPaused() {
        if (listener != null) listener.onRecordingPaused();
        releaseWakeLock();
        updateButtons();
        updateNotification();
    }

    /**
     * With saving on, the state is idle by now, so updateNotification takes down the foreground
     * notification. The discard branch does the same directly, without the Android 13
     * notifications-enabled check that updateNotification makes.
     */
    public final void notifyStopped() {
        if (listener != null) listener.onRecordingStopped(saveOnStop);
        releaseWakeLock();
        updateButtons();

        if (saveOnStop) {
            updateNotification();
        } else {
            if (isForeground) {
                isForeground = false;
                stopForeground(true);
            }
            getNotificationManager().cancel(FOREGROUND_NOTIFICATION_ID);
        }
    }

    // Floating widget
    public final void onButtonClick(View view) {
        // Any tap first collapses the action row. Stop does not end the recording here; it opens
        // VoiceRecorder with FLAG_STOP so the activity drives the stop. NEW_TASK is needed because
        // the activity is started from a service context.
        if (actionButtons.getVisibility() == View.VISIBLE)
            actionButtons.setVisibility(View.GONE);
        switch (view.getId()) {
            case R.id.btn_record:
                if (!isRecording()) toggleRecording();
                break;
            case R.id.btn_pause:
                if (isRecording()) pauseRecording();
                break;
            case R.id.btn_stop:
                if (!isIdle()) {
                    Intent intent = new Intent(this, VoiceRecorder.class)
                            .putExtra(EXTRA_COMMAND, FLAG_STOP)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            case R.id.btn_open_app:
                startActivity(new Intent(this, VoiceRecorder.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
        }
    }

    /**
     * Runs on the thread created by toggleRecording, at urgent-audio priority so reads keep pace
     * with the microphone. Any value of the format pref other than WAV records MP3.
     */
    public final void runRecording() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        try {
            if (Value.FORMAT_WAV.equals(
                    Prefs.getString(Key.FORMAT, Value.FORMAT_DEFAULT))) recordToWav();
            else recordToMp3();
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", so the contains checks below cannot
            // throw.
            final String errorMessage = String.valueOf(e.getMessage());
            final int error;
            // A message containing "ENOSPC" or "No space left on device" maps to the disk-full
            // message; any other failure maps to the generic one.
            if (errorMessage.contains("ENOSPC") ||
                    errorMessage.contains("No space left on device"))
                error = R.string.msg_disk_full;
            else error = R.string.msg_can_not_record;
            stopWithError(error);
        } finally {
            // Deletes the file when a stop asked not to save. After stopWithError the recording is
            // already null, so nothing more happens here. Scoped storage asks for deletion through
            // requestDelete instead of deleting directly.
            if (!saveOnStop && recording != null) {
                if (AudioUtils.isScopedStorage()) recording.requestDelete(RecorderService.this);
                else recording.delete(RecorderService.this);
            }
        }
    }

    /**
     * Mirror of notifyPaused, posted by toggleRecording when leaving the paused state.
     */
    public final void notifyResumed() {
        if (listener != null) listener.onRecordingResumed();
        acquireWakeLock();
        updateButtons();
        updateNotification();
    }

    /**
     * Uses the largest positive sample only, so negative peaks are ignored, and converts it as
     * 20·log10(max / 0.6). For example, a peak of 6000 gives 20·log10(10000) = 80 dB. A buffer
     * with no positive sample leaves max at 0, and log10(0) yields negative infinity.
     */
    public final float getAmplitudeDb(short[] buffer) {
        short maxAmplitude = 0;
        for (short sample : buffer) if (sample > maxAmplitude) maxAmplitude = sample;
        return (float) (Math.log10(maxAmplitude / 0.6) * 20.0);
    }

    /**
     * Called on the recording thread, either from a record method when AudioRecord fails to start
     * or from runRecording's catch. Setting idle first ends any running loop. Nulling `recording`
     * keeps runRecording's finally block from deleting the file a second time.
     */
    public final void stopWithError(final int msgResId) {
        state = STATE_IDLE;
        saveOnStop = false;

        if (recording != null) {
            if (AudioUtils.isScopedStorage())
                recording.requestDelete(RecorderService.this);
            else recording.delete(RecorderService.this);

            recording = null;
        }

        handler.removeCallbacks(timerTask);
        handler.removeCallbacks(stopTask);
        stopwatch.reset();
        muteStreams(false);
        // Listener and UI work is posted because this runs off the main thread.
        handler.post(() -> notifyStopError(msgResId));
    }

    /**
     * Called on the recording thread once AudioRecord reports it is recording. The state must be
     * set before the read loop starts, or `while (!isIdle())` would exit at once. Removing
     * timerTask before posting it avoids two parallel one-second chains.
     */
    public final void beginRecording() {
        state = STATE_RECORDING;
        muteStreams(true);
        handler.post(this::notifyRecordingStarted);
        stopwatch.start();
        handler.removeCallbacks(timerTask);
        handler.post(timerTask);
        // Clears any auto-stop left pending from an earlier session before possibly scheduling a
        // new one.
        handler.removeCallbacks(stopTask);

        // Stop automatically after the configured delay
        final int autoStopDelay = Prefs.getInt("auto_stop", 0);
        // The pref is in milliseconds, as postDelayed expects; 60000 stops after one minute, and 0
        // or a negative value disables auto-stop.
        if (autoStopDelay > 0) handler.postDelayed(stopTask, autoStopDelay);
    }

    /**
     * Before Android 10 a saved file is handed to the media scanner, and onMediaScanned posts the
     * stop notification later. Otherwise the stop is posted here. On the scoped path the
     * MediaStore row was already published by the record method.
     */
    public final void finishRecording() {
        boolean notifyListener = true;

        if (saveOnStop) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                notifyListener = false;
                // Scan media
                MediaScannerConnection.scanFile(this,
                        new String[]{recording.getPath()}, null, this::onMediaScanned);
            }
        }

        // Zeroes the meter so it doesn't freeze on the last level.
        if (visualizer != null) visualizer.updateAmplitude(0f);
        handler.removeCallbacks(timerTask);
        handler.removeCallbacks(stopTask);
        stopwatch.reset();
        muteStreams(false);

        if (notifyListener) postStopNotification();
    }

    /**
     * The read loop keeps spinning while paused but stops reading and writing, so paused time is
     * left out of the file. Stream volumes are restored during the pause.
     */
    public void pauseRecording() {
        state = STATE_PAUSED;
        if (visualizer != null) visualizer.pause();
        stopwatch.pause();
        handler.removeCallbacks(timerTask);
        muteStreams(false);
        handler.post(this::notifyPaused);
    }

    public final void postStopNotification() {
        handler.post(this::notifyStopped);
    }

    /**
     * A second call blocks until the first returns because the method is synchronized. Settings
     * are read from prefs, an AudioRecord and a LAME encoder are set up, and PCM is read, encoded
     * and written until the state becomes idle. Scoped storage writes into a pending MediaStore
     * row; otherwise the file is written directly.
     */
    public final synchronized void recordToMp3() throws IOException {
        final String audioSource = Prefs.getString(Key.AUDIO_SOURCE, Value.AUDIO_SOURCE_DEFAULT);
        final int recordAudioSource =
                audioSource.equals(Value.AUDIO_SOURCE_CAMCORDER) ? MediaRecorder.AudioSource.CAMCORDER :
                        MediaRecorder.AudioSource.MIC;
        final int sampleRateInHz =
                Integer.parseInt(Prefs.getString(Key.SAMPLE_RATE, Value.SAMPLE_RATE_DEFAULT));
        final String channelStr =
                Prefs.getString(Key.CHANNEL, Value.CHANNEL_DEFAULT);
        final int channelConfig =
                (channelStr.equals(Value.CHANNEL_STEREO) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO);
        final int mp3BitRate =
                Integer.parseInt(Prefs.getString(Key.BIT_RATE, Value.BIT_RATE_DEFAULT));
        // getMinBufferSize gives bytes; the AudioRecord gets twice that as its internal buffer,
        // and each read asks for bufferSize samples.
        final int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

        // Ten seconds of samples at the chosen rate; for example, 44100 Hz gives 441000 shorts.
        final short[] inputBuffer = new short[sampleRateInHz * 10];
        // Output room for the encoder: 7200 plus 1.25 × twice the sample count. At 44100 Hz that
        // is 7200 + 1102500 = 1109700 bytes.
        final byte[] mp3Buffer = new byte[(int) (7200 + (inputBuffer.length * 2 * 1.25))];

        final AudioRecord audioRecord = new AudioRecord(
                recordAudioSource,
                sampleRateInHz,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize * 2);

        // Both effects attach to the record's audio session and are toggled by prefs; the effect
        // objects are not kept.
        enableNoiseSuppressor(audioRecord);
        enableAutoGainControl(audioRecord);

        // Input and output rates are equal, so the encoder does no resampling. Channel count and
        // mode follow the channel pref, and the ID3 year defaults to the current year formatted as
        // "yyyy".
        final AndroidLame androidLame = new LameBuilder()
                .setInSampleRate(sampleRateInHz)
                .setOutChannels(channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2)
                .setMode(channelConfig == AudioFormat.CHANNEL_IN_MONO ? LameBuilder.Mode.MONO : LameBuilder.Mode.STEREO)
                .setOutBitrate(mp3BitRate)
                .setOutSampleRate(sampleRateInHz)
                .setScaleInput(Prefs.getFloat(
                        Key.INPUT_SCALE, 1f))
                .setId3tagTitle(Prefs.getString("id3_title", null))
                .setId3tagArtist(Prefs.getString("id3_artist", Value.ARTIST_DEFAULT))
                .setId3tagAlbum(Prefs.getString("id3_album", Value.ALBUM_DEFAULT))
                .setId3tagComment(Prefs.getString("id3_comment", null))
                .setId3tagYear(Prefs.getString("id3_year", ConnectivityUtils.formatDate("yyyy")))
                .build();

        recording = createRecording();
        boolean error = false;

        // The row is inserted with IS_PENDING = 1 so other apps don't see a half-written file. The
        // recording's media id comes from the new URI's last path segment.
        if (AudioUtils.isScopedStorage()) {
            final ContentResolver resolver = getApplicationContext().getContentResolver();
            final ContentValues values = new ContentValues();

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, recording.getDisplayName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, recording.getMimeType());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, AudioUtils.getRelativePath(this));
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri mediaUri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            recording.setMediaId(Long.parseLong(mediaUri.getLastPathSegment()));

            try (OutputStream os = resolver.openOutputStream(mediaUri)) {
                audioRecord.startRecording();

                // startRecording can leave the record in a non-recording state; that case goes to
                // the else branch and is reported as an error.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    beginRecording();
                    int readSize;
                    int encodedBytes;
                    // Exits only when another thread sets the state to idle. While paused it just
                    // keeps the visualizer at zero.
                    while (!isIdle()) {
                        if (isRecording()) {
                            readSize = audioRecord.read(inputBuffer, 0, bufferSize);
                            if (visualizer != null) visualizer.updateAmplitude(getAmplitudeDb(inputBuffer));

                            if (readSize > 0) {
                                // The same buffer is passed as both channel arguments, and
                                // readSize is the number of shorts actually read.
                                encodedBytes = androidLame.encode(inputBuffer, inputBuffer, readSize, mp3Buffer);
                                if (encodedBytes > 0)
                                    os.write(mp3Buffer, 0, encodedBytes);
                            }
                        } else if (visualizer != null) visualizer.updateAmplitude(0f);
                    }

                    // Drains the frames still held by the encoder after the last read.
                    encodedBytes = androidLame.flush(mp3Buffer);
                    if (encodedBytes > 0) {
                        os.write(mp3Buffer, 0, encodedBytes);
                        os.close();
                    }

                    audioRecord.stop();
                    audioRecord.release();
                    androidLame.close();
                } else {
                    // Marking the error skips publishing the row below; stopWithError deletes the
                    // recording.
                    error = true;
                    audioRecord.release();
                    androidLame.close();
                    stopWithError(R.string.msg_can_not_record);
                }
            }

            // Clearing the values and setting IS_PENDING to 0 publishes the finished file;
            // refreshMetadata then reloads its details.
            if (!error) {
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(mediaUri, values, null, null);
                recording.refreshMetadata(this);
                finishRecording();
            }
        } else {
            // Non-scoped path: same loop, writing to the recording's file through FileOperations.
            OutputStream os = storage.FileOperations.openOutputStream(this, recording.getFile());

            audioRecord.startRecording();

            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                beginRecording();
                int readSize;
                int encodedBytes;
                while (!isIdle()) {
                    if (isRecording()) {
                        readSize = audioRecord.read(inputBuffer, 0, bufferSize);
                        if (visualizer != null) visualizer.updateAmplitude(getAmplitudeDb(inputBuffer));

                        if (readSize > 0) {
                            encodedBytes = androidLame.encode(inputBuffer, inputBuffer, readSize, mp3Buffer);
                            if (encodedBytes > 0)
                                os.write(mp3Buffer, 0, encodedBytes);
                        }
                    } else if (visualizer != null) visualizer.updateAmplitude(0f);
                }

                encodedBytes = androidLame.flush(mp3Buffer);
                if (encodedBytes > 0) {
                    os.write(mp3Buffer, 0, encodedBytes);
                }
                os.close();

                audioRecord.stop();
                audioRecord.release();
                androidLame.close();

                finishRecording();
            } else {
                // The stream is closed before stopWithError deletes the file.
                os.close();
                audioRecord.release();
                androidLame.close();
                stopWithError(R.string.msg_can_not_record);
            }
        }
    }

    /**
     * Same structure as recordToMp3 but stores raw PCM bytes. A 44-byte zero placeholder goes
     * first, and writeWavHeader overwrites it after the stream is closed, once the final file
     * length is known. The read buffer is exactly the minimum buffer size in bytes.
     */
    public final synchronized void recordToWav() throws IOException {
        final String audioSource = Prefs.getString(Key.AUDIO_SOURCE, Value.AUDIO_SOURCE_DEFAULT);
        final int recordAudioSource =
                audioSource.equals(Value.AUDIO_SOURCE_CAMCORDER) ? MediaRecorder.AudioSource.CAMCORDER :
                        MediaRecorder.AudioSource.MIC;
        final int sampleRateInHz =
                Integer.parseInt(Prefs.getString(Key.SAMPLE_RATE, Value.SAMPLE_RATE_DEFAULT));
        final String channelStr =
                Prefs.getString(Key.CHANNEL, Value.CHANNEL_DEFAULT);
        final int channelConfig =
                (channelStr.equals(Value.CHANNEL_STEREO) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO);
        final int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        final byte[] inputBuffer = new byte[bufferSizeInBytes];

        final AudioRecord audioRecord = new AudioRecord(
                recordAudioSource,
                sampleRateInHz,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSizeInBytes);

        enableNoiseSuppressor(audioRecord);
        enableAutoGainControl(audioRecord);

        recording = createRecording();
        boolean error = false;

        if (AudioUtils.isScopedStorage()) {
            final ContentResolver resolver = getApplicationContext().getContentResolver();
            final Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            final ContentValues values = new ContentValues();

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, recording.getDisplayName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, recording.getMimeType());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, AudioUtils.getRelativePath(this));
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri mediaUri = resolver.insert(collection, values);
            recording.setMediaId(Long.parseLong(mediaUri.getLastPathSegment()));

            try (OutputStream os = resolver.openOutputStream(mediaUri)) {
                // The header's 44 bytes, written once the sizes are known
                os.write(new byte[44]);
                audioRecord.startRecording();

                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    beginRecording();
                    int readSize;
                    while (!isIdle()) {
                        if (isRecording()) {
                            readSize = audioRecord.read(inputBuffer, 0, bufferSizeInBytes);
                            // The bytes are converted to little-endian shorts only for the level
                            // meter; the file gets the raw bytes.
                            if (visualizer != null) visualizer.updateAmplitude(getAmplitudeDb(toShortArray(inputBuffer)));
                            os.write(inputBuffer, 0, readSize);
                        } else if (visualizer != null) visualizer.updateAmplitude(0f);
                    }

                    // The stream must be flushed and closed before writeWavHeader reopens the
                    // file, so the length it reads includes all PCM data.
                    os.flush();
                    os.close();
                    audioRecord.stop();
                    audioRecord.release();
                    writeWavHeader(sampleRateInHz, channelConfig);
                } else {
                    error = true;
                    audioRecord.release();
                    stopWithError(R.string.msg_can_not_record);
                }
            }

            // Publishing happens only after the header is rewritten, so the visible file is
            // complete.
            if (!error) {
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(mediaUri, values, null, null);
                recording.refreshMetadata(this);
                finishRecording();
            }
        } else {
            // Non-scoped path: identical steps against the recording's file.
            OutputStream os = storage.FileOperations.openOutputStream(this, recording.getFile());
            // The header's 44 bytes, written once the sizes are known
            os.write(new byte[44]);

            audioRecord.startRecording();

            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                beginRecording();
                int readSize;
                while (!isIdle()) {
                    if (isRecording()) {
                        readSize = audioRecord.read(inputBuffer, 0, bufferSizeInBytes);
                        if (visualizer != null)
                            visualizer.updateAmplitude(getAmplitudeDb(toShortArray(inputBuffer)));
                        os.write(inputBuffer, 0, readSize);
                    } else if (visualizer != null) visualizer.updateAmplitude(0f);
                }

                os.flush();
                os.close();
                audioRecord.stop();
                audioRecord.release();
                writeWavHeader(sampleRateInHz, channelConfig);

                finishRecording();
            } else {
                os.close();
                audioRecord.release();
                stopWithError(R.string.msg_can_not_record);
            }
        }
    }

    /**
     * Called from onDestroy. Marking idle with saving on makes any running read loop finish and
     * keep its file.
     */
    public void releaseResources() {
        if (visualizer != null) visualizer.release();
        resetState(true);
    }

    /**
     * Dropping the reference makes acquireWakeLock create a fresh lock next time.
     */
    public final void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Saves the current position so the next show restores it. Removing a view that isn't attached
     * throws; that is only logged, which lets showFloatingWidget call this before every add.
     */
    public final void removeFloatingView() {
        try {
            if (layoutParams != null) {
                Prefs.putInt("floating_widget_last_position_x", layoutParams.x);
                Prefs.putInt("floating_widget_last_position_y", layoutParams.y);
            }
            getWindowManager().removeView(floatingView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    public void setVisualizer(AudioVisualizer visualizer) {
        this.visualizer = visualizer;
    }

    /**
     * Mutes only when the pref is on and `mute` is true; any other call restores saved volumes, if
     * there are any. For example, music at 7 is saved and set to 0, later restored to 7, and the
     * map is cleared so a second restore does nothing. Flag 0 shows no volume UI.
     */
    public final void muteStreams(boolean mute) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager == null) return;

        if (Prefs.getBoolean(Key.MUTE_STREAMS, false) && mute) {
            savedVolumes.put(AudioManager.STREAM_ALARM, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
            savedVolumes.put(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else if (savedVolumes.size() != 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolumes.get(AudioManager.STREAM_ALARM), 0);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolumes.get(AudioManager.STREAM_MUSIC), 0);
            savedVolumes.clear();
        }
    }

    public void setRecording(Recording recording) {
        this.recording = recording;
    }

    // Floating widget
    public void showFloatingWidget(boolean show) {
        if (!Prefs.getBoolean(Key.FLOATING_WIDGET, false))
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))
            return;

        if (show) {
            if (layoutParams == null) {
                // From Android 8 overlays must use TYPE_APPLICATION_OVERLAY. NOT_FOCUSABLE lets
                // touches outside the widget reach other apps and keeps it from taking key focus.
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                layoutParams.gravity = Gravity.TOP | Gravity.START;
            }

            // The defaults of 50 and 300 apply until a position has been saved.
            layoutParams.x = Prefs.getInt("floating_widget_last_position_x", 50);
            layoutParams.y = Prefs.getInt("floating_widget_last_position_y", 300);

            if (floatingView == null) {
                updateThemeContext();
                LayoutInflater inflater = LayoutInflater.from(themedContext);
                floatingView = inflater.inflate(R.layout.floating_widget, null, false);

                actionButtons = floatingView.findViewById(R.id.ll_action_button);
                timerText = floatingView.findViewById(R.id.timer);
                recordButton = floatingView.findViewById(R.id.btn_record);
                stopButton = floatingView.findViewById(R.id.btn_stop);
                pauseButton = floatingView.findViewById(R.id.btn_pause);
                View openAppButton = floatingView.findViewById(R.id.btn_open_app);
                View floatingViewButton = floatingView.findViewById(R.id.btn_floating_view);

                View.OnClickListener onClickListener = (v) -> onButtonClick(v);
                recordButton.setOnClickListener(onClickListener);
                stopButton.setOnClickListener(onClickListener);
                pauseButton.setOnClickListener(onClickListener);
                openAppButton.setOnClickListener(onClickListener);

                // A drag on the handle moves the window by the finger's raw offset from where it
                // went down. A release that moved less than 10 px on both axes counts as a tap and
                // toggles the action row.
                floatingViewButton.setOnTouchListener(new View.OnTouchListener() {
                    // Captured at ACTION_DOWN as the base for the following MOVE and UP events.
                    public int initialLayoutX;
                    public int initialLayoutY;
                    public float touchStartRawX;
                    public float touchStartRawY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialLayoutX = layoutParams.x;
                                initialLayoutY = layoutParams.y;
                                touchStartRawX = event.getRawX();
                                touchStartRawY = event.getRawY();
                                return true;
                            case MotionEvent.ACTION_UP:
                                int dx = (int) (event.getRawX() - touchStartRawX);
                                int dy = (int) (event.getRawY() - touchStartRawY);
                                // For example, a release 4 px right and 3 px down is a tap; 15 px
                                // in either direction is a drag and leaves the row unchanged.
                                if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
                                    if (actionButtons.getVisibility() == View.VISIBLE)
                                        actionButtons.setVisibility(View.GONE);
                                    else actionButtons.setVisibility(View.VISIBLE);
                                }
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                layoutParams.x = initialLayoutX + (int) (event.getRawX() - touchStartRawX);
                                layoutParams.y = initialLayoutY + (int) (event.getRawY() - touchStartRawY);
                                getWindowManager().updateViewLayout(floatingView, layoutParams);
                                return true;
                        }
                        // Other actions, such as cancel, are not consumed.
                        return false;
                    }
                });
            }

            removeFloatingView();
            try {
                getWindowManager().addView(floatingView, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateButtons();
            updateWidgetTheme();
        } else removeFloatingView();
    }

    /**
     * Idle starts a new recording thread. Paused resumes on the caller's thread. While recording,
     * nothing happens.
     */
    public void toggleRecording() {
        if (isIdle())
            new Thread(this::runRecording).start();
        else if (isPaused()) {
            // Setting the state first lets the read loop resume reading before the UI updates
            // arrive.
            state = STATE_RECORDING;
            if (visualizer != null) visualizer.resume();
            stopwatch.resume();
            handler.removeCallbacks(timerTask);
            handler.post(timerTask);
            muteStreams(true);
            handler.post(this::notifyResumed);
        }
    }

    public final void startForegroundCompat(Notification notification) {
        ServiceCompat.startForeground(this,
                FOREGROUND_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }

    /**
     * Besides stopWithError, this is the way to stop: the read loop sees idle and finishes.
     * Passing false makes runRecording's finally block delete the file.
     */
    public void resetState(boolean saveOnStop) {
        this.saveOnStop = saveOnStop;
        state = STATE_IDLE;
    }

    /**
     * On when the pref is missing, whereas automatic gain control is off by default. create may
     * return null, so the result is checked.
     */
    public final void enableNoiseSuppressor(AudioRecord audioRecord) {
        if (NoiseSuppressor.isAvailable() && Prefs.getBoolean(Key.NOISE_SUPPRESSOR, true)) {
            final NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
            if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
        }
    }

    /**
     * An odd trailing byte is dropped by the /2. For example, bytes 0x34, 0x12 become the short
     * 0x1234.
     */
    public final short[] toShortArray(byte[] byteArray) {
        short[] shortArray = new short[byteArray.length / 2];
        ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortArray);
        return shortArray;
    }

    /**
     * getParent is non-null only while the view is attached to the window manager, so a removed
     * widget isn't touched.
     */
    public final void updateTimerText() {
        if (floatingView != null && floatingView.getParent() != null && timerText != null)
            timerText.setText(getTimeText());
    }

    /**
     * Recording shows pause and stop; paused shows record and stop; idle shows only record and a
     * zero timer.
     */
    public final void updateButtons() {
        if (floatingView != null && floatingView.getParent() != null && recordButton != null) {
            switch (state) {
                case STATE_RECORDING:
                    recordButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);
                    timerText.setText(getTimeText());
                    break;
                case STATE_PAUSED:
                    recordButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    timerText.setText(getTimeText());
                    break;
                case STATE_IDLE:
                    recordButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.GONE);
                    timerText.setText("00:00");
                    break;
            }
        }
    }

    /**
     * On Android 13 and later it does nothing when notifications are disabled. Idle leaves the
     * foreground and cancels the notification. Otherwise the first call enters the foreground and
     * later calls just update the same notification id.
     */
    public final void updateNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !getNotificationManager().areNotificationsEnabled())
            return;

        final Notification notification = buildNotification();

        if (isIdle()) {
            if (isForeground) {
                isForeground = false;
                stopForeground(true);
            }

            getNotificationManager().cancel(FOREGROUND_NOTIFICATION_ID);
        } else {
            if (isForeground)
                getNotificationManager().notify(FOREGROUND_NOTIFICATION_ID, notification);
            else {
                startForegroundCompat(notification);
                isForeground = true;
            }
        }
    }

    /**
     * Cached on first use, like getWindowManager.
     */
    public final NotificationManager getNotificationManager() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        return notificationManager;
    }

    /**
     * Reads from themedContext, so updateThemeContext must have run first, which happens when the
     * view is inflated.
     */
    public final void updateWidgetTheme() {
        if (floatingView != null && floatingView.getParent() != null && timerText != null) {
            timerText.setBackground(ContextCompat.getDrawable(themedContext, R.drawable.floating_widget_bg));
            timerText.setTextColor(ConnectivityUtils.getTextColor(themedContext));
        }
    }

    /**
     * Both branches pass the full file length, header included; WavHeader subtracts 44 and 8 to
     * get its size fields. The scoped branch takes the length from the asset descriptor; the other
     * branch seeks to 0 in a RandomAccessFile and overwrites the 44 placeholder bytes.
     */
    public final void writeWavHeader(int sampleRateInHz, int channelConfig) throws IOException {
        if (AudioUtils.isScopedStorage()) {
            try (AssetFileDescriptor descriptor = getContentResolver().openAssetFileDescriptor(recording.getUri(), "rw")) {
                OutputStream fos = descriptor.createOutputStream();
                WavHeader wavHeader = new WavHeader(sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT, descriptor.getLength());
                fos.write(wavHeader.toBytes(), 0, 44);
                fos.close();
            }
        } else {
            RandomAccessFile raf = new RandomAccessFile(recording.getFile(), "rw");
            raf.seek(0);
            WavHeader wavHeader = new WavHeader(sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT, recording.getFile().length());
            raf.write(wavHeader.toBytes());
            raf.close();
        }
    }

    /**
     * When a client binds while nothing is recording, foreground is dropped but the notification
     * is kept, since stopForeground is passed false.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (isForeground && isIdle()) {
            isForeground = false;
            stopForeground(false);
        }
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Nothing to retheme until the widget has been inflated.
        if (floatingView == null) return;

        updateThemeContext();
        updateWidgetTheme();
    }

    /**
     * releaseResources signals any running loop to stop and save before the notification is taken
     * down. The channel is deleted on every destroy; buildNotification recreates it when needed.
     */
    @Override
    public void onDestroy() {
        releaseResources();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                getNotificationManager().getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null)
            getNotificationManager().deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);

        if (isForeground) {
            isForeground = false;
            stopForeground(true);
        }

        getNotificationManager().cancel(FOREGROUND_NOTIFICATION_ID);
        super.onDestroy();
    }

    /**
     * Same rule as onBind for a client returning after onUnbind returned true.
     */
    @Override
    public void onRebind(Intent intent) {
        if (isForeground && isIdle()) {
            isForeground = false;
            stopForeground(false);
        }
        super.onRebind(intent);
    }

    /**
     * FLAG_RECORD and FLAG_PAUSE come from notification action PendingIntents. FLAG_ON_TOP
     * promotes an active recording to the foreground. START_NOT_STICKY means the system won't
     * recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            switch (intent.getIntExtra(EXTRA_COMMAND, -1)) {
                case FLAG_RECORD:
                    if (!isRecording())
                        toggleRecording();
                    break;
                case FLAG_PAUSE:
                    if (isRecording())
                        pauseRecording();
                    break;
                case FLAG_ON_TOP:
                    if (!isIdle() && !isForeground) {
                        startForegroundCompat(buildNotification());
                        isForeground = true;
                    }
                    break;
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * When the last client leaves during a recording, the service enters the foreground so it
     * keeps running. Returning true asks for onRebind on the next bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (!isIdle() && !isForeground) {
            startForegroundCompat(buildNotification());
            isForeground = true;
        }
        return true;
    }

    /**
     * A partial lock keeps the CPU awake with the screen off, with a two-hour timeout. The
     * time-based tag makes each new lock's tag distinct.
     */
    public final void acquireWakeLock() {
        if (wakeLock == null) {
            final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake_lock_" + System.currentTimeMillis());
        }
        wakeLock.acquire(TimeUnit.HOURS.toMillis(2));
    }

    /**
     * Stop opens the activity; record and pause go back to this service through onStartCommand.
     * Request code equals the action id, so each action keeps its own PendingIntent. From Android
     * 12 a mutability flag is required.
     */
    public final PendingIntent createActionIntent(int actionId) {
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_MUTABLE :
                0;

        if (actionId == FLAG_STOP) {
            Intent activityIntent = new Intent(this, VoiceRecorder.class)
                    .putExtra(EXTRA_COMMAND, actionId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return PendingIntent.getActivity(this, actionId, activityIntent, flags);
        } else {
            Intent serviceIntent = new Intent(this, RecorderService.class)
                    .putExtra(EXTRA_COMMAND, actionId);
            return PendingIntent.getService(this, actionId, serviceIntent, flags);
        }
    }

    public final void enableAutoGainControl(AudioRecord audioRecord) {
        if (AutomaticGainControl.isAvailable() && Prefs.getBoolean(Key.AUTO_GAIN_CONTROL, false)) {
            final AutomaticGainControl automaticGainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
            if (automaticGainControl != null) automaticGainControl.setEnabled(true);
        }
    }

    /**
     * Creates the low-importance channel on first use, without a badge and public on the lock
     * screen. Recording shows elapsed time with pause and stop; paused shows the paused text with
     * record and stop; idle shows only the title.
     */
    public final Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                getNotificationManager().getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getNotificationManager().createNotificationChannel(channel);
        }

        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE :
                PendingIntent.FLAG_UPDATE_CURRENT;

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentIntent(PendingIntent.getActivity(
                        this,
                        FOREGROUND_NOTIFICATION_ID,
                        new Intent(this, VoiceRecorder.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        flags))
                .setContentTitle(getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.ic_notification_recorder)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false);

        if (isRecording())
            builder.setContentText(getTimeText())
                    .addAction(R.drawable.ic_notification_pause, getString(R.string.pause), createActionIntent(FLAG_PAUSE))
                    .addAction(R.drawable.ic_notification_stop, getString(R.string.stop), createActionIntent(FLAG_STOP));
        else if (isPaused())
            builder.setContentText(getString(R.string.paused))
                    .addAction(R.drawable.ic_notification_record, getString(R.string.record), createActionIntent(FLAG_RECORD))
                    .addAction(R.drawable.ic_notification_stop, getString(R.string.stop), createActionIntent(FLAG_STOP));

        return builder.build();
    }

    /**
     * Starts from the app's current configuration and, when AppCompat forces a night mode, clears
     * the night bits and sets the chosen one. Follow-system and other modes keep the system bits.
     * The widget is then inflated against AppTheme in that context.
     */
    public final void updateThemeContext() {
        final Resources res = getApplication().getResources();
        final Configuration config = new Configuration(res.getConfiguration());

        switch (AppCompatDelegate.getDefaultNightMode()) {
            case AppCompatDelegate.MODE_NIGHT_YES:
                config.uiMode = res.getConfiguration().uiMode & ~Configuration.UI_MODE_NIGHT_MASK | Configuration.UI_MODE_NIGHT_YES;
                break;
            case AppCompatDelegate.MODE_NIGHT_NO:
                config.uiMode = res.getConfiguration().uiMode & ~Configuration.UI_MODE_NIGHT_MASK | Configuration.UI_MODE_NIGHT_NO;
                break;
            default:
                config.uiMode = res.getConfiguration().uiMode;
                break;
        }

        themedContext = new ContextThemeWrapper(createConfigurationContext(config), R.style.AppTheme);
    }

    /**
     * Builds "prefix postfix" with the postfix formatted as a date pattern; an empty prefix leaves
     * only the postfix, and both empty leave only the extension. For example, prefix "Recording"
     * and postfix P give "Recording P.mp3". The Recording starts with id 0 and zero numeric
     * fields; media id and metadata are filled in later.
     */
    public final Recording createRecording() {
        String fileName = Prefs.getString(
                "file_name_prefix", "Recording");
        final String filePostfix = ConnectivityUtils.formatDate(
                Prefs.getString("file_name_postfix", "HHmmss-MMddyy"));

        // Create file name
        if (TextUtils.isEmpty(fileName)) {
            if (!TextUtils.isEmpty(filePostfix)) fileName = filePostfix;
            else fileName = "";
        } else if (!TextUtils.isEmpty(filePostfix)) fileName += (" " + filePostfix);

        // Add file extension
        String ext;
        if (Value.FORMAT_WAV.equals(
                Prefs.getString(Key.FORMAT, Value.FORMAT_DEFAULT)))
            ext = ".wav";
        else {
            ext = ".mp3";
            // An ID3 title takes the prefix's place; the postfix still follows, so that recordings
            // with the same title don't share one name.
            final String title = Prefs.getString("id3_title", null);
            if (!TextUtils.isEmpty(title)) fileName = TextUtils.isEmpty(filePostfix) ? title : title + " " + filePostfix;
        }

        // Prepare storage to save file
        File saveDir = AudioUtils.getRecordingsDir(this);

        // Before Android 10 the directory is created here; from Android 10 it is not created in
        // this method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            // For Android SDK <29 (Android 10)
            if (!saveDir.exists()) saveDir.mkdirs();

        // Generate file path
        final String filePath = new File(saveDir, fileName + ext).getPath();

        return new Recording(0, fileName + ext, filePath,
                0, 0, 0);
    }

    public long getElapsedTime() {
        return stopwatch.getTime();
    }

    /**
     * Returned from onBind so in-process clients can call the service directly.
     */
    public class LocalBinder extends Binder {
        public RecorderService getService() {
            return RecorderService.this;
        }
    }

    /**
     * Builds the 44-byte RIFF/WAVE header for uncompressed PCM. All multi-byte fields are
     * little-endian, and only the low 32 bits of each size are kept.
     */
    public static class WavHeader {
        public final int sampleRate;
        public final int channelConfig;
        public final int audioFormat;
        public final long dataSize;

        /// Create a WAV header
        /// @param sampleRate Sample rate
        /// @param channelConfig Channel configuration
        /// @param audioFormat Audio encoding
        /// @param dataSize Size of the file, including the header
        public WavHeader(int sampleRate, int channelConfig, int audioFormat, long dataSize) {
            this.sampleRate = sampleRate;
            this.channelConfig = channelConfig;
            this.audioFormat = audioFormat;
            this.dataSize = dataSize;
        }

        /**
         * 8-bit PCM gives 8; every other encoding falls through to 16.
         */
        private byte getBitsPerSample() {
            switch (audioFormat) {
                case AudioFormat.ENCODING_PCM_8BIT:
                    return 8;
                case AudioFormat.ENCODING_PCM_16BIT:
                case AudioFormat.ENCODING_DEFAULT:
                default:
                    return 16;
            }
        }

        /// Copy this struct into a byte array
        public byte[] toBytes() {
            // Any channel config other than mono counts as two channels. For example, 44100 Hz
            // stereo 16-bit gives byteRate 16 × 44100 × 2 / 8 = 176400 and blockAlign 4.
            int numChannels = channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
            byte bitsPerSample = getBitsPerSample();
            long byteRate = (long) bitsPerSample * sampleRate * numChannels / 8;
            int blockAlign = numChannels * (bitsPerSample / 8);

            // dataSize is the whole file: the data chunk excludes the 44 header bytes, and the
            // RIFF size excludes the 8-byte "RIFF"+size prefix. For example, 1000044 gives 1000000
            // and 1000036.
            long subChunk2Size = dataSize - 44;
            long chunkSize = dataSize - 8;

            // Each size is split into four bytes, least significant first, by shifting and
            // masking.
            return new byte[]{
                    // ChunkID
                    'R', 'I', 'F', 'F',
                    // ChunkSize
                    (byte) (chunkSize & 0xFF), (byte) ((chunkSize >> 8) & 0xFF),
                    (byte) ((chunkSize >> 16) & 0xFF), (byte) ((chunkSize >> 24) & 0xFF),
                    // Format
                    'W', 'A', 'V', 'E',
                    // Subchunk1ID
                    'f', 'm', 't', ' ',
                    /* Subchunk1Size */16, 0, 0, 0, /* AudioFormat (PCM) */1, 0,
                    // NumChannels
                    (byte) numChannels, 0,
                    // SampleRate
                    (byte) (sampleRate & 0xFF), (byte) ((sampleRate >> 8) & 0xFF),
                    (byte) ((sampleRate >> 16) & 0xFF), (byte) ((sampleRate >> 24) & 0xFF),
                    // ByteRate
                    (byte) (byteRate & 0xFF), (byte) ((byteRate >> 8) & 0xFF),
                    (byte) ((byteRate >> 16) & 0xFF), (byte) ((byteRate >> 24) & 0xFF),
                    // BlockAlign
                    (byte) (blockAlign), 0,
                    // BitsPerSample
                    bitsPerSample, 0,
                    //Subchunk2ID
                    'd', 'a', 't', 'a',
                    // Subchunk2Size
                    (byte) (subChunk2Size & 0xFF), (byte) ((subChunk2Size >> 8) & 0xFF),
                    (byte) ((subChunk2Size >> 16) & 0xFF), (byte) ((subChunk2Size >> 24) & 0xFF),
            };
        }
    }
}
