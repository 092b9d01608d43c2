/*
 * Tests FileOperations on Robolectric's file system. moveFile either moves a file or returns false
 * and leaves it in place. runWithWriteAccess on removable storage defers its action until
 * SafAccessActivity gets a document tree. The second test walks that flow through the launch
 * intent, the dialog's positive button, the tree picker and its result. The action then runs once
 * and access is recorded.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.ralroza.safaccess.SafAccessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void moveFileMovesOrReportsFailure() throws IOException {
        File from = new File(context.getFilesDir(), "take.mp3");
        File to = new File(context.getFilesDir(), "renamed.mp3");
        // Three bytes let the length check below prove the content reached the target.
        Files.write(from.toPath(), new byte[]{1, 2, 3});
        assertTrue(FileOperations.moveFile(context, from, to));
        assertFalse(from.exists());
        assertEquals(3, to.length());
        // A target folder that does not exist: nothing moves
        assertFalse(FileOperations.moveFile(context, to, new File(context.getFilesDir(), "missing/take.mp3")));
        // The failed move leaves the earlier target where it was.
        assertTrue(to.exists());
    }

    /** A file on an SD card without a granted tree: the action waits for SafAccessActivity. */
    @Test
    public void removableStorageRunsActionOnceTreeIsGranted() {
        File file = new File("/storage/1234-5678/Music/take.mp3");
        // Marks this path as removable storage, so runWithWriteAccess defers the action instead of
        // running it at once.
        ShadowEnvironment.setExternalStorageRemovable(file, true);
        List<String> done = new ArrayList<>();
        // It returns true even though the action has not run yet.
        assertTrue(FileOperations.runWithWriteAccess(context, file, () -> done.add("moved")));
        assertTrue(done.isEmpty());

        Intent launch = shadowOf(context).getNextStartedActivity();
        // The activity is built from the very intent FileOperations started, so it sees what was
        // passed to it.
        SafAccessActivity activity = Robolectric.buildActivity(SafAccessActivity.class, launch).setup().get();
        // No storage volume is known here, so the dialog asks for a tree
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the button click run before the activity's state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        // A tree URI for the root of the same volume id that the file's path holds.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(Collections.singletonList("moved"), done);
        assertTrue(activity.isFinishing());
        assertTrue(FileOperations.hasAccess(context, file));
    }
}
