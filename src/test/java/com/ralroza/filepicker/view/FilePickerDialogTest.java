/*
 * Exercises FilePickerDialog over a temporary tree of one folder and some files, set up so that
 * only folders are listed. setUp runs AsyncTasks inline and grants storage permission, so a
 * listing is complete once the main looper idles. rows forces a layout of the RecyclerView and
 * reads each row's name; row returns one laid-out child. The tests walk into Music and back,
 * select after going back, and reopen after a dismissal, checking the rows and the folder name
 * shown.
 */
package com.ralroza.filepicker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pickermodel.PickerConfig;

@RunWith(RobolectricTestRunner.class)
public class FilePickerDialogTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity to own the
     * dialog.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private File root;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run on the calling thread, so no test has to wait for a background listing.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        root = temp.newFolder("root");
        // Only Music is expected as a row at the root; none of the files is listed, whatever its
        // extension or case.
        for (String path : new String[]{"Music/a.mp3", "Music/Sub/b.mp3", "c.MP3", "d.txt", "e.wav"}) {
            File file = new File(root, path);
            // mkdirs makes Music and Music/Sub before each file is created.
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
    }

    /** The picker as the app opens it: one folder. */
    private FilePickerDialog open() {
        PickerConfig config = new PickerConfig();
        config.selectionMode = 0;
        config.selectionType = 1;
        config.rootDir = root;
        FilePickerDialog dialog = new FilePickerDialog(activity, config);
        dialog.show();
        // Idling applies the listing that show started, so rows can be read at once.
        idle();
        return dialog;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names of the listed rows, as laid out. */
    private static List<String> rows(FilePickerDialog dialog) {
        RecyclerView list = dialog.findViewById(R.id.file_list);
        // A RecyclerView that was never laid out has no children, so it is measured and laid out
        // at 500 by 2000 px, enough for every row here.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        return names;
    }

    private static View row(FilePickerDialog dialog, int position) {
        // Calling rows forces the layout so the child at position exists.
        rows(dialog);
        return ((RecyclerView) dialog.findViewById(R.id.file_list)).getChildAt(position);
    }

    @Test
    public void goesIntoFolderAndBackThenClosesAtRoot() {
        FilePickerDialog dialog = open();
        // Row 0 at the root is Music.
        row(dialog, 0).performClick();
        idle();
        // Inside a subfolder, "..." comes first as the way up, followed by Sub.
        assertEquals(Arrays.asList("...", "Sub"), rows(dialog));
        assertEquals("Music", ((TextView) dialog.findViewById(R.id.dname)).getText().toString());
        dialog.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Music"), rows(dialog));
        // A back press at the root closes the dialog instead of moving up.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void selectAfterBackReturnsTheFolderShown() {
        FilePickerDialog dialog = open();
        List<String> chosen = new ArrayList<>();
        // The listener receives the list of chosen paths.
        dialog.setListener(chosen::addAll);
        row(dialog, 0).performClick();
        idle();
        dialog.onBackPressed();
        idle();
        dialog.findViewById(R.id.select).performClick();
        // After going back out of Music, select returns the root, the folder now shown.
        assertEquals(Collections.singletonList(root.getPath()), chosen);
    }

    @Test
    public void showAgainAfterDismissListsTheRoot() {
        FilePickerDialog dialog = open();
        row(dialog, 0).performClick();
        idle();
        // Dismissed while inside Music, the dialog lists the root again when shown the next time.
        dialog.dismiss();
        dialog.show();
        idle();
        assertEquals(Arrays.asList("Music"), rows(dialog));
        assertEquals("root", ((TextView) dialog.findViewById(R.id.dname)).getText().toString());
    }
}
