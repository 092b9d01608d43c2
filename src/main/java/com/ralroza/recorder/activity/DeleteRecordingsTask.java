package com.ralroza.recorder.activity;

import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import util.AudioUtils;
import util.Prefs;

import storage.FileOperations;

import com.ralroza.recorder.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import dialog.ProgressDialogBuilder;

/**
 * Moves mp3 and wav files from the save folder, and from the default folder, into the recordings
 * directory. It then clears the saved folder preference.
 */
public class DeleteRecordingsTask extends AsyncTask<Void, Void, Void> {

    private final DeleteRecordingsAction action;
    public AlertDialog progressDialog;

    public DeleteRecordingsTask(DeleteRecordingsAction action) {
        this.action = action;
    }

    @Override
    public void onPreExecute() {
        // The dialog cannot be cancelled, so it stays up while files move. finishMove is what
        // dismisses it.
        progressDialog = new ProgressDialogBuilder(action.voiceRecorder)
                .setCancelable(false) // disable cancellation
                .setIcon(R.drawable.ic_dialog_upgrade) // set upgrade icon
                .show(); // show dialog
    }

    @Override
    public Void doInBackground(Void... unused) {
        String folder = Prefs.getString(Prefs.Key.SAVE_FOLDER, Prefs.PrefPath.DEFAULT_FOLDER);
        // The recordings folder is missing until something is saved in it.
        AudioUtils.getRecordingsDir(action.voiceRecorder).mkdirs();
        // Execute the move process:
        moveAudioFiles(new File(folder));
        // Process default folder if folder is changed:
        if (!folder.equals(Prefs.PrefPath.DEFAULT_FOLDER)) {
            // The default folder is handled only when a different folder was configured, so no
            // folder is processed twice.
            moveAudioFiles(new File(Prefs.PrefPath.DEFAULT_FOLDER));
        }
        return null;
    }

    @Override
    public void onPostExecute(Void s) {
        finishMove();
    }

    public void finishMove() {
        // Dismiss the progress dialog
        progressDialog.dismiss();
        // After removal, reads that pass a default, as doInBackground does, get DEFAULT_FOLDER.
        Prefs.remove(Prefs.Key.SAVE_FOLDER);
    }

    public final void moveAndUnindex(File file, List<String> list) {
        // The moved file keeps its name inside the recordings directory.
        File newFile = new File(AudioUtils.getRecordingsDir(action.voiceRecorder), file.getName());
        boolean moved = FileOperations.moveFile(action.voiceRecorder, file, newFile);
        // After a failed move nothing is recorded, so the file is neither scanned nor removed from
        // the index.
        if (!moved) {
            return;
        }
        // File was moved, so remove its old entry from the media library:
        list.add(newFile.getPath());
        try {
            // Only the row of the old path itself is removed.
            action.voiceRecorder.getContentResolver().delete(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    "_data = ?",
                    new String[]{file.getPath()}
            );
        } catch (Exception e) {
            // A failure to remove the old entry is only logged. The file still counts as moved and
            // is still scanned.
            e.printStackTrace();
        }
    }

    /**
     * Moves the audio files directly inside a folder to the recordings directory
     *
     * @param folder The folder to process
     */
    public final void moveAudioFiles(File folder) {
        // Process all audio files within this folder:
        FileFilter filter = file -> isAudioFile(file);
        // Only direct children are listed, and subfolders are not walked. listFiles returns null
        // for a missing or unreadable folder, which is treated as nothing to move.
        File[] children = folder.listFiles(filter);
        if (children != null && children.length > 0) {
            List<String> listForScan = new ArrayList<>();
            for (File child : children) {
                // Each move runs through runWithWriteAccess, and listForScan is filled from inside that
                // callback.
                FileOperations.runWithWriteAccess(
                        action.voiceRecorder,
                        child,
                        () -> moveAndUnindex(child, listForScan)
                );
            }
            // Scan the moved files:
            if (!listForScan.isEmpty()) {
                String[] paths = listForScan.toArray(new String[0]);
                // One scan call covers every moved file. No MIME types and no completion callback
                // are passed.
                MediaScannerConnection.scanFile(action.voiceRecorder, paths, null, null);
            }
        }
    }

    /**
     * @param file the audio file object to check
     * @return whether this file is an audio file
     */
    public static boolean isAudioFile(final File file) {
        // Directories and other non-regular entries are rejected before the name check.
        if (!file.isFile()) return false;
        final String filePath = file.getPath();
        // The match ignores case, so "Memo.WAV" counts. Other formats are never moved.
        return filePath.toLowerCase().endsWith(".mp3") || filePath.toLowerCase().endsWith(".wav");
    }
}
