/*
 * Tests the main recording screen's settings drawer and the upgrade notice that moves old
 * recordings. Each test launches VoiceRecorder through Robolectric, clicks a drawer row, works the
 * dialog it opens, and checks both what Prefs stores and the summary the row shows. The last test
 * puts files in the old default folder beforehand, accepts the notice, and waits for the
 * background move to finish before checking both folders.
 */
package com.ralroza.recorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.ralroza.recorder.R;
import com.ralroza.recorder.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import host.HostStandIns;
import util.AudioUtils;
import util.Prefs;

/** The main screen's settings drawer and its dialogs, and the upgrade notice. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderDrawerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostStandIns.install(app);
    }

    private VoiceRecorder launch() {
        VoiceRecorder screen = Robolectric.buildActivity(VoiceRecorder.class).setup().get();
        // Runs the work posted during startup, such as showing the upgrade notice, before the test
        // looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Clicks a drawer row and returns the dialog it opens. */
    private AlertDialog open(VoiceRecorder screen, int rowId) {
        screen.findViewById(rowId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String summary(VoiceRecorder screen, int rowId) {
        // Every drawer row holds an mp_summary text view that shows the stored value.
        return ((TextView) screen.findViewById(rowId).findViewById(R.id.mp_summary)).getText().toString();
    }

    @Test
    public void anInvalidPostfixKeepsTheDialogOpenAndAValidOneIsStored() {
        VoiceRecorder screen = launch();
        AlertDialog dialog = open(screen, R.id.pref_default_file_name);
        EditText prefix = dialog.findViewById(R.id.et_prefix);
        EditText postfix = dialog.findViewById(R.id.et_postfix);
        TextInputLayout postfixLayout = dialog.findViewById(R.id.til_postfix);
        // The postfix field opens on the default pattern when nothing is stored.
        assertEquals("HHmmss-MMddyy", postfix.getText().toString());

        // The error shows as the text is typed, and OK leaves the dialog open with nothing stored
        postfix.setText("HHmm x");
        assertNotNull(postfixLayout.getError());
        clickOk(dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(postfixLayout.getError());
        // The stored postfix stays unset, because the invalid text was never saved.
        assertNull(Prefs.getString("file_name_postfix", null));

        prefix.setText(" Memo ");
        postfix.setText("yyyy_MM_dd");
        assertNull(postfixLayout.getError());
        clickOk(dialog);
        assertFalse(dialog.isShowing());
        // The prefix is trimmed, so " Memo " is stored as "Memo". The summary joins the prefix and
        // postfix with a space.
        assertEquals("Memo", Prefs.getString("file_name_prefix", null));
        assertEquals("yyyy_MM_dd", Prefs.getString("file_name_postfix", null));
        assertEquals("Memo yyyy_MM_dd", summary(screen, R.id.pref_default_file_name));
    }

    /** The theme and language rows apply what they store, app-wide. */
    @Test
    public void themeAndLanguageRowsApplyTheChoice() {
        VoiceRecorder screen = launch();
        // Position 2 of the theme list gives MODE_NIGHT_YES. In the language list, position 1 sets
        // the "en" tag and position 0 clears the app locales.
        choose(screen, R.id.pref_theme, 2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        choose(screen, R.id.pref_language, 1);
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        choose(screen, R.id.pref_language, 0);
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty());
    }

    private void choose(VoiceRecorder screen, int rowId, int position) {
        // Clicks through the shadow of the dialog's list so that the list's item listener fires.
        shadowOf(open(screen, rowId).getListView()).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void autoStopStoresTheChosenMinutesOrOff() {
        VoiceRecorder screen = launch();
        assertEquals(app.getString(R.string.unlimited), summary(screen, R.id.pref_auto_stop));
        AlertDialog dialog = open(screen, R.id.pref_auto_stop);
        SwitchCompat enable = dialog.findViewById(R.id.sc_enable_auto_stop);
        WheelView minutes = dialog.findViewById(R.id.wheel_picker);
        // The minute wheel stays disabled until the switch turns auto-stop on.
        assertFalse(minutes.isEnabled());
        enable.performClick();
        assertTrue(minutes.isEnabled());
        minutes.selectIndex(29);
        // Wheel indexes start at one minute, so index 29 reads "30 minutes".
        assertEquals("30 minutes", minutes.getContentDescription());
        clickOk(dialog);
        // The value is stored in milliseconds: 30 × 60 × 1000 = 1,800,000.
        assertEquals(30 * 60 * 1000, Prefs.getInt("auto_stop", 0));
        assertEquals("30 minutes", summary(screen, R.id.pref_auto_stop));

        // The dialog opens on the stored minutes; switched off, it stores 0
        dialog = open(screen, R.id.pref_auto_stop);
        enable = dialog.findViewById(R.id.sc_enable_auto_stop);
        assertTrue(enable.isChecked());
        assertEquals(29, ((WheelView) dialog.findViewById(R.id.wheel_picker)).getSelectedPosition());
        enable.performClick();
        clickOk(dialog);
        // Switching off stores 0. The default of -1 here makes sure a 0 was really written rather
        // than simply being absent.
        assertEquals(0, Prefs.getInt("auto_stop", -1));
        assertEquals(app.getString(R.string.unlimited), summary(screen, R.id.pref_auto_stop));
    }

    /** The upgrade notice that is showing, or null. */
    private Dialog upgradeNotice() {
        // The notice is found by its message text among the dialogs that have been shown, and
        // counts only while it is still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null
                    && app.getString(R.string.scoped_storage_warning).equals(message.getText().toString())) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void gotItMovesTheOldRecordingsAndTheNoticeGoesAway() throws Exception {
        File oldFolder = new File(Prefs.PrefPath.DEFAULT_FOLDER);
        oldFolder.mkdirs();
        // Two audio files, one with an upper-case extension, and one text file. Only the audio
        // files should move.
        for (String name : new String[]{"Memo.mp3", "Talk.WAV", "notes.txt"}) {
            try (FileOutputStream out = new FileOutputStream(new File(oldFolder, name))) {
                out.write(name.getBytes());
            }
        }
        // Write permission is granted before launch, so the screen starts with it already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VoiceRecorder screen = launch();
        AlertDialog notice = (AlertDialog) upgradeNotice();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File recordings = AudioUtils.getRecordingsDir(screen);
        // The move runs in the background and ends with one scan of the moved files
        for (int i = 0; i < 100 && ShadowMediaScannerConnection.getSavedPaths().isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Lets the main thread finish its part of the move, including closing the notice.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());
        // Each file's bytes are its own name, so this confirms the contents moved with it.
        assertEquals("Memo.mp3", new String(Files.readAllBytes(new File(recordings, "Memo.mp3").toPath())));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(recordings, "Talk.WAV").getPath()));
        assertFalse(new File(oldFolder, "Memo.mp3").exists());
        // The text file is not audio, so it stays in the old folder.
        assertTrue(new File(oldFolder, "notes.txt").isFile());

        // Once the move has been accepted, a later launch shows no notice.
        launch();
        assertNull(upgradeNotice());
    }
}
