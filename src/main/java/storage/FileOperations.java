package storage;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import com.ralroza.safaccess.SafAccessActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.Prefs;

/**
 * File access on the path (pre-MediaStore) storage. A file is written directly where the app
 * may, and on a removable volume (SD card) through the document tree that the user granted in
 * SafAccessActivity, whose URI is kept under "micro_sd_uri".
 */
public final class FileOperations {

    private FileOperations() {
    }

    /** Whether the app may write the file: anywhere but a removable volume, or inside the granted tree. */
    public static boolean hasAccess(Context context, File file) {
        return !isRemovable(file) || getDocumentUri(file) != null;
    }

    /**
     * Runs the action now when the app may write the file. Otherwise it asks for access through
     * SafAccessActivity, which runs the action once access is granted, and returns true.
     */
    public static boolean runWithWriteAccess(Context context, File file, Runnable action) {
        if (hasAccess(context, file)) {
            action.run();
            return false;
        }
        SafAccessActivity.launch(context, file.getAbsolutePath(), action::run);
        return true;
    }

    /** runWithWriteAccess for a path. */
    public static void requestAccess(Context context, String path, Runnable action) {
        runWithWriteAccess(context, new File(path), action);
    }

    public static boolean deleteFile(Context context, String path) {
        File file = new File(path);
        if (file.delete()) return true;
        Uri document = getDocumentUri(file);
        try {
            return document != null && DocumentsContract.deleteDocument(context.getContentResolver(), document);
        } catch (FileNotFoundException | RuntimeException e) {
            return false;
        }
    }

    /** Renames the file, or copies it and deletes the original; reports whether it moved. */
    public static boolean moveFile(Context context, File from, File to) {
        if (from.renameTo(to)) return true;
        if (!from.isFile()) return false;
        try (InputStream in = new FileInputStream(from); OutputStream out = openOutputStream(context, to)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) out.write(buffer, 0, count);
        } catch (IOException | RuntimeException e) {
            deleteFile(context, to.getPath());
            return false;
        }
        return deleteFile(context, from.getPath());
    }

    /** Opens the file for writing, creating it in the granted tree when it cannot be written directly. */
    public static OutputStream openOutputStream(Context context, File file) throws IOException {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Uri document = getDocumentUri(file);
            if (document == null) throw e;
            ContentResolver resolver = context.getContentResolver();
            if (!file.exists()) {
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(file.getName()));
                document = DocumentsContract.createDocument(resolver, getDocumentUri(file.getParentFile()),
                        mimeType == null ? "application/octet-stream" : mimeType, file.getName());
            }
            OutputStream out = document == null ? null : resolver.openOutputStream(document, "wt");
            if (out == null) throw e;
            return out;
        }
    }

    private static boolean isRemovable(File file) {
        try {
            return Environment.isExternalStorageRemovable(file);
        } catch (IllegalArgumentException e) {
            // Not on any storage volume, e.g. the app's internal files
            return false;
        }
    }

    /**
     * The file's document in the granted tree, or null when the file lies on no removable volume
     * or outside that tree. Document ids are those of the external storage provider:
     * "UUID:relative/path" for /storage/UUID/relative/path.
     */
    private static Uri getDocumentUri(File file) {
        String tree = Prefs.getString("micro_sd_uri", null);
        String[] parts = file.getAbsolutePath().split("/", 4);
        if (tree == null || parts.length < 3 || !isRemovable(file)) return null;
        Uri treeUri = Uri.parse(tree);
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        String id = parts[2] + ":" + (parts.length > 3 ? parts[3] : "");
        if (!id.equals(treeId) && !id.startsWith(treeId.endsWith(":") ? treeId : treeId + "/")) return null;
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, id);
    }
}
