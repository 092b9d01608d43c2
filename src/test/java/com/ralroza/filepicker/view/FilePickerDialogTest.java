package com.ralroza.filepicker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.recorder.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pickermodel.PickerConfig;

@RunWith(RobolectricTestRunner.class)
public class FilePickerDialogTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final List<String> picked = new ArrayList<>();
    private File root;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        root = temp.newFolder("root");
        for (String path : new String[]{"Music/a.mp3", "Music/Sub/b.mp3", "c.MP3", "d.txt", "e.wav"}) {
            File file = new File(root, path);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
    }

    private FilePickerDialog open(int mode, int type, String... extensions) {
        PickerConfig config = new PickerConfig();
        config.selectionMode = mode;
        config.selectionType = type;
        config.rootDir = root;
        config.extensions = extensions.length > 0 ? extensions : null;
        FilePickerDialog dialog = new FilePickerDialog(activity, config);
        dialog.setListener(picked::addAll);
        dialog.show();
        idle();
        return dialog;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names of the listed rows, as laid out. */
    private static List<String> rows(FilePickerDialog dialog) {
        RecyclerView list = dialog.findViewById(R.id.file_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        return names;
    }

    private static View row(FilePickerDialog dialog, int position) {
        rows(dialog);
        return ((RecyclerView) dialog.findViewById(R.id.file_list)).getChildAt(position);
    }

    @Test
    public void listsFoldersFirstAndFilesOfTheExtensions() {
        FilePickerDialog dialog = open(0, 0, "mp3", "wav");
        assertEquals(Arrays.asList("Music", "c.MP3", "e.wav"), rows(dialog));
        assertTrue(dialog.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
    }

    @Test
    public void goesIntoFolderAndBackThenClosesAtRoot() {
        FilePickerDialog dialog = open(0, 0, "mp3");
        row(dialog, 0).performClick();
        idle();
        assertEquals(Arrays.asList("...", "Sub", "a.mp3"), rows(dialog));
        assertEquals("Music", ((TextView) dialog.findViewById(R.id.dname)).getText().toString());
        dialog.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Music", "c.MP3"), rows(dialog));
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fileTapReturnsItsPath() {
        FilePickerDialog dialog = open(0, 0);
        row(dialog, 1).performClick();
        assertEquals(Arrays.asList(new File(root, "c.MP3").getPath()), picked);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void folderModeListsFoldersAndSelectReturnsTheFolderShown() {
        FilePickerDialog dialog = open(0, 1);
        assertEquals(Arrays.asList("Music"), rows(dialog));
        row(dialog, 0).performClick();
        idle();
        dialog.findViewById(R.id.select).performClick();
        assertEquals(Arrays.asList(new File(root, "Music").getPath()), picked);
    }

    @Test
    public void customTitleTakesThePlaceOfTheFolderName() {
        FilePickerDialog dialog = open(0, 0);
        dialog.setTitle("Choose");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.title).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.dname).getVisibility());
    }

    /** Multi mode through FilePickerPreference: nothing checked keeps the dialog; two picks are stored. */
    @Test
    public void preferenceStoresCheckedPathsEachFollowedByColon() {
        FilePickerPreference preference = new FilePickerPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "picked").addAttribute(R.attr.selection_mode, "1")
                .addAttribute(R.attr.root_dir, root.getPath()).addAttribute(R.attr.extensions, "mp3").build());
        new PreferenceManager(activity, 0).createPreferenceScreen(activity).addPreference(preference);
        preference.onPreferenceClick(preference);
        idle();
        FilePickerDialog dialog = (FilePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.select).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.msg_no_files_or_folder_selected), ShadowToast.getTextOfLatestToast());
        row(dialog, 1).performClick();
        row(dialog, 0).performClick();
        idle();
        row(dialog, 2).performClick();
        dialog.findViewById(R.id.select).performClick();
        String a = new File(root, "c.MP3").getPath(), b = new File(root, "Music/a.mp3").getPath();
        assertEquals(a + ":" + b + ":", preference.getSharedPreferences().getString("picked", null));
    }
}
