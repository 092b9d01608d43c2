/*
 * Builds two settings rows directly from attribute sets and checks that they read and write
 * util.Prefs. The switch row flips a boolean stored under its key and notifies listeners
 * registered through Prefs. The folder row shows its default path, opens a FilePickerDialog when
 * clicked and, once a folder is entered and selected, stores its path and shows it as its summary.
 * The picker test runs AsyncTasks inline and grants storage permission so the dialog lists at
 * once.
 */
package com.ralroza.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.filepicker.view.FilePickerDialog;
import com.ralroza.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.Prefs;

/** The settings rows of the drawer, built from their XML attributes. */
@RunWith(RobolectricTestRunner.class)
public class MaterialPreferenceTest {

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void switchRowWritesItsKeyAndListenersHearIt() {
        // A default of "true" means the first click stores false.
        MaterialSwitchPreference row = new MaterialSwitchPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.mp_key, Prefs.Key.NOISE_SUPPRESSOR).addAttribute(R.attr.mp_defaultValue, "true").build());
        List<String> keys = new ArrayList<>();
        // SharedPreferences holds listeners weakly: the local keeps this one alive
        SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) -> keys.add(key);
        // Registered before the click so the write is heard.
        Prefs.registerListener(listener);
        row.performClick();
        assertEquals(Arrays.asList(Prefs.Key.NOISE_SUPPRESSOR), keys);
        // A fallback of true in getBoolean means that reading false proves false was stored.
        assertEquals(false, Prefs.getBoolean(Prefs.Key.NOISE_SUPPRESSOR, true));
        // setValue writes the new value too, read back below with a fallback of false.
        row.setValue(true);
        assertEquals(true, Prefs.getBoolean(Prefs.Key.NOISE_SUPPRESSOR, false));
        // Unregistered so the listener does not outlive this test.
        Prefs.unregisterListener(listener);
    }

    @Test
    public void folderRowStoresTheFolderChosenInThePicker() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The test expects Rec to be the first row the picker lists.
        File folder = new File(Environment.getExternalStorageDirectory(), "Rec");
        folder.mkdirs();
        MaterialFilePickerPreference row = new MaterialFilePickerPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.mp_key, Prefs.Key.SAVE_FOLDER).build());
        // The default is set after construction and already shows as the summary before anything
        // is stored.
        row.setDefaultValue(Prefs.PrefDefault.RECORDINGS_PATH);
        TextView summary = row.findViewById(R.id.mp_summary);
        assertEquals(Prefs.PrefDefault.RECORDINGS_PATH, summary.getText().toString());
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FilePickerDialog dialog = (FilePickerDialog) ShadowDialog.getLatestDialog();
        ViewGroup list = dialog.findViewById(R.id.file_list);
        // The list is laid out by hand so its rows exist to be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 2000);
        // Clicking the first row enters Rec; select then returns the folder shown.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.select).performClick();
        assertEquals(folder.getPath(), Prefs.getString(Prefs.Key.SAVE_FOLDER, null));
        assertEquals(folder.getPath(), summary.getText().toString());
        assertTrue(!dialog.isShowing());
    }
}
