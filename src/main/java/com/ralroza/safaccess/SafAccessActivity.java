/*
 * Obtains read and write access to the storage volume of a file and then reports success to a
 * caller. launch stores the callback in a static field and starts the activity with the file path.
 * On API 24 and up, onCreate first tries a per-volume access intent (request 24). Otherwise it
 * shows a dialog whose OK button opens the document tree picker (request 21). onActivityResult
 * persists the granted URI and then either runs the callback or shows the dialog again.
 */
package com.ralroza.safaccess;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import support.Drawables;
import support.Layouts;
import support.Strings;
import support.ResultCallback;

import java.io.File;

import storage.FileOperations;
import dialog.ViewDialogBuilder;

public class SafAccessActivity extends AppCompatActivity {

    /**
     * Static so the callback passes from launch into the new activity instance. Only one request
     * is held at a time, so a second launch replaces an earlier pending callback.
     */
    public static ResultCallback pendingCallback;
    /**
     * Built in onCreate from the "extra_file" extra and checked against the picked tree after
     * request 21 returns.
     */
    public File targetFile;

    public static void launch(
            Context context,
            String absolutePath,
            ResultCallback callback
    ) {
        // The callback is stored before the start so it is in place when a result arrives.
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the activity.
        pendingCallback = callback;
        context.startActivity(
                new Intent(context, SafAccessActivity.class)
                        .putExtra("extra_file", absolutePath)
                        .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                        )
        );
    }

    public static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public final void showAccessDialog() {
        new ViewDialogBuilder(this)
                .setIcon(Drawables.ic_dialog_storage)
                .setTitle(Strings.needs_access_title)
                .setMessage(Strings.needs_access_msg)
                .setView(Layouts.dialog_saf_access)
                .setPositiveButton(Strings.ok, this::requestTreeAccess)
                .setNegativeButton(Strings.cancel, SafAccessActivity::cancelDialog)
                .setOnDismissListener(this::onDialogDismissed)
                .show();
    }

    public final void requestTreeAccess(DialogInterface dialog, int which) {
        // Closing the dialog through OK must not finish the activity: it waits for the picker.
        ((Dialog) dialog).setOnDismissListener(null);
        // Request code 21 sends the picker's result to the hasAccess check in onActivityResult.
        startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                21
        );
    }

    /**
     * A dismissal other than through OK, which waits for the picker, ends the activity and drops
     * the callback.
     */
    public final void onDialogDismissed(DialogInterface dialog) {
        pendingCallback = null;
        finish();
    }

    public final void finishWithCallback() {
        // The callback is nulled after it runs, so it fires at most once even if this method is
        // called again.
        if (pendingCallback != null) {
            pendingCallback.onAccessGranted();
            pendingCallback = null;
        }
        finish();
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a refused volume request returns no data, so the user is asked
        // again instead of the activity finishing.
        if (data == null) {
            showAccessDialog();
            return;
        }
        Uri uri = data.getData();
        if (uri == null) {
            showAccessDialog();
            return;
        }
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // The grant is persisted and its URI stored under "micro_sd_uri" for both request codes,
        // before the code decides which case applies.
        getContentResolver().takePersistableUriPermission(uri, flags);
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString("micro_sd_uri", uri.toString())
                .apply();
        switch (requestCode) {
            // Result of the storage volume access intent
            case 24:
                finishWithCallback();
                break;
            // Result of the document tree picker
            case 21:
                // The user may pick a tree that does not cover targetFile. In that case the grant
                // is still stored, but the dialog is shown again.
                if (FileOperations.hasAccess(this, targetFile)) {
                    finishWithCallback();
                } else {
                    showAccessDialog();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(0, 0);
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        int position = preferences
                .getInt("theme_position", 4);
        // The theme must be set before super.onCreate; the default position 4 resolves to the
        // style "RalroZaPermission4".
        setTheme(getResources().getIdentifier("RalroZaPermission" + position, "style", getPackageName()));
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getStringExtra("extra_file");
        // The "extra_file" extra must be present, because new File throws NullPointerException on
        // a null path.
        targetFile = new File(path);
        // StorageVolume.createAccessIntent exists only from API 24. Earlier versions, or a path
        // with no matching volume or no access intent, fall back to the dialog and the tree
        // picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StorageManager storageManager = getSystemService(StorageManager.class);
            if (storageManager == null) {
                showAccessDialog();
                return;
            }
            StorageVolume volume = storageManager.getStorageVolume(targetFile);
            if (volume == null) {
                showAccessDialog();
                return;
            }
            Intent accessIntent = volume.createAccessIntent(null);
            if (accessIntent == null) {
                showAccessDialog();
            } else {
                startActivityForResult(accessIntent, 24);
            }
        } else {
            showAccessDialog();
        }
    }

    // Back presses are ignored
    @Override
    public void onBackPressed() {
    }
}
