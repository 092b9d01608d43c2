/*
 * Drives the VoiceRecorder screen under Robolectric: each test launches it, taps record so
 * RecorderService starts recording, lets real time pass, then stops or acts on the result and
 * checks the MediaStore rows, the saved file's samples and the screen's state. The main looper is
 * run by hand, with idle() for tasks already due and idleFor for clock-driven ones such as the
 * timer and auto-stop, while await() polls in real time for work that background threads post. The
 * screen and controller fields are set by launch() and read by every helper and by tearDown, so a
 * test either launches its own screen first or lets record() launch the default one.
 */
package com.ralroza.recorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralroza.androidlame.AndroidLameTest;
import com.ralroza.recorder.R;
import com.ralroza.recorder.model.Recording;
import com.ralroza.recorder.service.RecorderService;
import com.ralroza.seekbarcompat.CrystalRangeSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.HostStandIns;
import util.Prefs;

/**
 * Recording from the main screen through RecorderService, with the microphone stand-in's 440 Hz
 * tone, and the actions of the sheet that shows once a recording is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderRecordTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<VoiceRecorder> controller;
    private VoiceRecorder screen;

    @Before
    public void setUp() {
        HostStandIns.install(app);
        // Granted before any screen is built, so the screen's microphone permission checks pass
        // from the first tap.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** A recording that a failed test left running ends with it. */
    @After
    public void tearDown() {
        // Both guards matter: screen stays null in a test that never launched, and recorderService
        // can be null if the service was not bound yet.
        if (screen != null && screen.recorderService != null) screen.recorderService.resetState(false);
    }

    /**
     * Runs only the tasks already due on the main looper, without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, in real time, for the recording thread, running the main looper's due tasks. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 polls of 25 ms, so a condition that never comes true fails the assert below
        // after about 10 s instead of hanging the run.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void launch(Intent intent) {
        // setup() takes the activity through create, start and resume; the idle() after it runs
        // what those steps posted.
        controller = Robolectric.buildActivity(VoiceRecorder.class, intent).setup();
        screen = controller.get();
        idle();
    }

    /** Taps record on the launched screen and lets the microphone run for realMillis. */
    private RecorderService record(long realMillis) throws InterruptedException {
        // Launches the default screen only when the test has not launched one, so settings a test
        // made on its own screen, such as the drawer's format choice, are kept.
        if (screen == null) launch(new Intent(app, VoiceRecorder.class));
        screen.recordPauseButton.performClick();
        RecorderService service = screen.recorderService;
        // The tap starts recording asynchronously, so the service is waited on before the
        // real-time sleep begins counting.
        await(service::isRecording);
        // Audio is captured in wall-clock time, so this sleep sets how much of the tone the file
        // holds; 1200 ms gives the MP3 pitch check enough samples.
        Thread.sleep(realMillis);
        // Runs what the recording thread has posted by now, the start's notification included
        idle();
        return service;
    }

    /** Taps stop and waits for the saved recording's sheet. */
    private void stop() throws InterruptedException {
        screen.stopListButton.performClick();
        // The sheet only appears once the save has finished, which happens off the main thread.
        await(() -> screen.bottomSheet != null);
    }

    private String sheetName() {
        return ((TextView) screen.bottomSheet.findViewById(R.id.recording_name)).getText().toString();
    }

    private void sheetAction(int id) {
        screen.bottomSheet.findViewById(id).performClick();
        idle();
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The published rows of the MediaStore: display name, file, duration and mime type. */
    private List<String[]> published() {
        List<String[]> rows = new ArrayList<>();
        ContentResolver resolver = app.getContentResolver();
        // IS_PENDING = 0 leaves out rows still being written; DATA gives the file path that tests
        // read the bytes from.
        try (Cursor cursor = resolver.query(Media.EXTERNAL_CONTENT_URI,
                new String[]{Media.DISPLAY_NAME, Media.DATA, Media.DURATION, Media.MIME_TYPE},
                Media.IS_PENDING + " = 0", null, null)) {
            while (cursor.moveToNext())
                rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)});
        }
        return rows;
    }

    /** The rising zero crossings a second over the middle half of the samples: the tone's pitch. */
    private static double frequency(short[] samples, int sampleRate) {
        int crossings = 0;
        // Starting at length/4 + 1 keeps i - 1 inside the middle half. Example: 1 s at 44100 Hz of
        // a 440 Hz tone; the middle half is 22050 samples, about 220 rising crossings, and 220 *
        // 44100 / 22050 = 440.
        for (int i = samples.length / 4 + 1; i < samples.length * 3 / 4; i++)
            if (samples[i - 1] < 0 && samples[i] >= 0) crossings++;
        return crossings * (double) sampleRate / (samples.length / 2);
    }

    /** The samples of a 16-bit WAV file, after checking that its header gives the file's sizes. */
    private static short[] wavSamples(File file, int sampleRate) throws Exception {
        // WAV fields are little-endian, so the buffer order must be set before the getInt reads.
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes.array(), 0, 4));
        // Offset 4 holds the RIFF size, the file length minus 8; offset 40 holds the data size,
        // the length minus a 44-byte header. For 32000 data bytes the file is 32044 bytes and
        // these fields read 32036 and 32000.
        assertEquals(file.length() - 8, bytes.getInt(4));
        assertEquals(sampleRate, bytes.getInt(24));
        assertEquals(file.length() - 44, bytes.getInt(40));
        // Each 16-bit sample is 2 bytes after the header; the cast on position() keeps the chained
        // call typed as ByteBuffer on APIs where position() returns Buffer.
        short[] samples = new short[(int) (file.length() - 44) / 2];
        ((ByteBuffer) bytes.position(44)).asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void recordThenStopSavesAnMp3OfTheToneAndTheSheetShowsItsName() throws Exception {
        record(1200);
        stop();
        List<String[]> rows = published();
        assertEquals(1, rows.size());
        // The MediaStore display name is the sheet's name plus the extension, and only one row
        // exists after a single save.
        assertEquals(sheetName() + ".mp3", rows.get(0)[0]);
        assertTrue(sheetName().startsWith("Recording "));
        assertEquals("audio/mpeg", rows.get(0)[3]);
        // The MP3 is decoded back to PCM and its first channel checked for the 440 Hz pitch,
        // within 15 Hz.
        short[] pcm = AndroidLameTest.decode(Files.readAllBytes(new File(rows.get(0)[1]).toPath()))[0];
        assertEquals(440, frequency(pcm, 44100), 15);
        // One saved recording raises the badge count from 0 to 1.
        assertEquals(1, Prefs.getInt("badge_count", 0));
    }

    @Test
    public void wavChosenInTheDrawerRecordsAWavWithItsHeader() throws Exception {
        launch(new Intent(app, VoiceRecorder.class));
        screen.findViewById(R.id.pref_audio_format).performClick();
        idle();
        AlertDialog formats = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the format list is the choice that makes the saved file audio/x-wav, as the
        // row check below confirms.
        formats.getListView().performItemClick(null, 1, 1);
        screen.findViewById(R.id.pref_sample_rate).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        record(800);
        stop();
        String[] row = published().get(0);
        assertEquals(sheetName() + ".wav", row[0]);
        assertEquals("audio/x-wav", row[3]);
        short[] samples = wavSamples(new File(row[1]), 16000);
        assertEquals(440, frequency(samples, 16000), 15);
        // The header leaves the tone's first samples in place
        assertEquals(0, samples[0]);
        // Sample 1 of a half-scale sine starting at phase 0: 2π·440/16000 ≈ 0.1728 rad, sin ≈
        // 0.1719, times 0.5 and 32767 rounds to 2817.
        assertEquals(Math.round(0.5 * Math.sin(2 * Math.PI * 440 / 16000) * Short.MAX_VALUE), samples[1]);
    }

    @Test
    public void pauseLeavesThePausedTimeOut() throws Exception {
        // Stored before record() launches the screen, so the recording uses WAV.
        Prefs.putString(Prefs.Key.FORMAT, Prefs.Value.FORMAT_WAV);
        RecorderService service = record(300);
        // Advancing the looper clock 2 s is what the elapsed timer counts as recording time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.recordPauseButton.performClick();
        idle();
        assertEquals(app.getString(R.string.paused), ((TextView) screen.findViewById(R.id.status)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Real time paused, which must not reach the file, while the 30 s above must not reach the
        // timer.
        Thread.sleep(1500);
        screen.recordPauseButton.performClick();
        await(service::isRecording);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The timer counts the 2 s and 1 s of recording (and the looper's frames) but not the 30 s
        // paused, and the file holds less than the 1.5 s paused
        long elapsed = service.getElapsedTime();
        assertTrue(String.valueOf(elapsed), elapsed >= 3000 && elapsed < 8000);
        Thread.sleep(300);
        stop();
        int duration = Integer.parseInt(published().get(0)[2]);
        // Real recording time is about 300 ms before the pause, 300 ms after resuming and the
        // waits in between, so staying under 1400 ms shows the 1500 ms real pause was left out.
        assertTrue(String.valueOf(duration), duration > 300 && duration < 1400);
    }

    @Test
    public void resetAfterConfirmationDiscardsTheRecording() throws Exception {
        RecorderService service = record(300);
        screen.navRestartButton.performClick();
        idle();
        clickOk((AlertDialog) ShadowDialog.getLatestDialog());
        // The pending row and its file go when the recording thread ends
        await(() -> {
            // No projection or selection, so pending rows count too and zero means the unfinished
            // row was removed as well.
            try (Cursor cursor = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                return cursor.getCount() == 0;
            }
        });
        assertTrue(service.isIdle());
        assertNull(screen.bottomSheet);
        // The status line returns to the app's name once the recording is discarded.
        assertEquals(app.getString(R.string.app_name), ((TextView) screen.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void autoStopStopsAndSavesAfterTheDelay() throws Exception {
        // An auto-stop delay of 60000 ms, measured on the main looper's clock, which idleFor
        // advances below.
        Prefs.putInt("auto_stop", 60 * 1000);
        RecorderService service = record(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        // At 59 s the delay has not run out, so recording goes on.
        assertTrue(service.isRecording());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The last second ends the delay; the save then runs in the background, so the sheet is
        // awaited.
        await(() -> screen.bottomSheet != null);
        assertEquals(1, published().size());
    }

    @Test
    public void theNotificationsPauseAndStopAct() throws Exception {
        RecorderService service = record(300);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Notification id 13 is the one the recording posts; its first action is pause.
        Notification notification = shadowOf(manager).getNotification(13);
        assertEquals(app.getString(R.string.pause), notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        idle();
        assertTrue(service.isPaused());
        // Read again after the pause, where the second action is stop.
        notification = shadowOf(manager).getNotification(13);
        assertEquals(app.getString(R.string.stop), notification.actions[1].title.toString());
        notification.actions[1].actionIntent.send();
        // The stop action starts the screen with an intent; newIntent hands that intent to the
        // running screen, since Robolectric does not deliver activity starts by itself.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        await(() -> screen.bottomSheet != null);
        assertEquals(1, published().size());
        // Stopping removes the recording notification.
        assertNull(shadowOf(manager).getNotification(13));
    }

    @Test
    public void theRecordSoundIntentRecordsAndReturnsTheUri() throws Exception {
        // Launched with RECORD_SOUND_ACTION, the screen starts recording without a tap, so the
        // test only waits for it.
        launch(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION).setClass(app, VoiceRecorder.class));
        RecorderService service = screen.recorderService;
        await(service::isRecording);
        Thread.sleep(300);
        screen.getOnBackPressedDispatcher().onBackPressed();
        // Back ends the recording and finishes the screen, which hands the saved row's URI back
        // with RESULT_OK.
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Uri uri = shadowOf(screen).getResultIntent().getData();
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{Media.DISPLAY_NAME}, null, null, null)) {
            assertTrue(uri.toString(), cursor.moveToFirst());
            assertEquals(published().get(0)[0], cursor.getString(0));
        }
        // A recording returned to the calling app leaves the badge count at 0.
        assertEquals(0, Prefs.getInt("badge_count", 0));
    }

    @Test
    public void theId3TitleNamesTheMp3AndIsInItsTag() throws Exception {
        ActivityController<Id3Tagger> tagger = Robolectric.buildActivity(Id3Tagger.class).setup();
        ((EditText) tagger.get().findViewById(R.id.et_id3_title)).setText("Standup");
        shadowOf(tagger.get()).clickMenuItem(android.R.id.home);
        // The title is set on the tagger screen and that screen is closed before recording, so the
        // recording picks the title up afterwards.
        tagger.pause().stop().destroy();
        record(300);
        stop();
        // The title replaces the default name, followed by two six-digit groups.
        assertTrue(sheetName().matches("Standup \\d{6}-\\d{6}"));
        byte[] mp3 = Files.readAllBytes(new File(published().get(0)[1]).toPath());
        // ISO-8859-1 maps each byte to one char, so the tag's text can be searched in the raw
        // bytes.
        assertTrue(new String(mp3, "ISO-8859-1").contains("Standup"));
    }

    @Test
    public void trimFromTheSheetSavesTheChosenRange() throws Exception {
        // WAV at 16000 Hz, recorded 3600 ms, gives a range long enough for the start thumb to
        // move.
        Prefs.putString(Prefs.Key.FORMAT, Prefs.Value.FORMAT_WAV);
        Prefs.putString(Prefs.Key.SAMPLE_RATE, "16000");
        record(3600);
        stop();
        String original = sheetName();
        sheetAction(R.id.action_trim);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CrystalRangeSeekBar range = dialog.findViewById(R.id.crystal_range_seek_bar);
        // The start thumb dragged to the beginning
        float thumb = range.valueToX(range.getSelectedMinValue().floatValue());
        // Down on the start thumb, a move to x = 0 and up drag that thumb to the range's first
        // value.
        range.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, thumb, 10, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 10, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, 10, 0));
        assertEquals(0, range.getSelectedMinValue().intValue());
        // The chosen length, which the trimmed recording's duration must match within 1.
        int length = range.getSelectedMaxValue().intValue() - range.getSelectedMinValue().intValue();
        clickOk(dialog);
        // Both joins come before the await: the conversion thread runs first, idle() runs what it
        // posted, and that starts the save thread.
        screen.convertionThreadTask.join();
        idle();
        screen.saveThreadTask.join();
        await(() -> screen.bottomSheet != null && sheetName().startsWith("Trim "));
        Recording trimmed = screen.recorderService.getRecording();
        assertEquals(length, trimmed.getDuration(), 1);
        assertEquals(2, published().size());
        // Trimming saves a new recording named "Trim ..." and keeps the original row under its old
        // name.
        assertTrue(published().stream().anyMatch(row -> row[0].equals(original + ".wav")));
    }

    @Test
    public void renameAndDeleteFromTheSheet() throws Exception {
        record(300);
        stop();
        sheetAction(R.id.action_rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(android.R.id.edit)).setText("Memo");
        clickOk(rename);
        assertEquals("Memo", sheetName());
        String[] row = published().get(0);
        assertEquals("Memo.mp3", row[0]);
        // After the rename the row's path still points to an existing file.
        assertTrue(new File(row[1]).isFile());

        sheetAction(R.id.action_delete);
        clickOk((AlertDialog) ShadowDialog.getLatestDialog());
        assertTrue(published().isEmpty());
        // Deleting removes both the row and the file, closes the sheet, lowers the badge count
        // back to 0 and keeps the service bound.
        assertFalse(new File(row[1]).exists());
        assertNull(screen.bottomSheet);
        assertEquals(0, Prefs.getInt("badge_count", 0));
        assertNotNull(screen.recorderService);
    }
}
