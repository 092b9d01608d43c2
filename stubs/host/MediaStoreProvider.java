// Stand-in for the device's MediaStore (the host's media provider, which Robolectric lacks): the
// content provider of authority "media" for the external audio collection. Its rows live in an
// in-memory SQLite table, their files under the external storage directory. A delete request
// (MediaStore.createDeleteRequest) is carried out by the system's confirmation in HostStandIns.
package host;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import util.AudioUtils;

/**
 * Answers insert, query, update, delete and openFile on content://media/external/audio/media and
 * content://media/external_primary/audio/media (one volume under two names), with or without a
 * row id. As on a device: a row's file is created on insert, renaming its DISPLAY_NAME moves the
 * file, deleting the row deletes the file, and a published row (IS_PENDING 0) gets its SIZE,
 * DURATION and DATE_MODIFIED from the file. Every change is notified on the collection Uris.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "audio";
    private static final String[] VOLUMES = {"external", "external_primary"};
    private static final int COLLECTION = 1;
    private static final int ITEM = 2;
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase database;
    private int requestCount;

    @Override
    public boolean onCreate() {
        for (String volume : VOLUMES) {
            uriMatcher.addURI("media", volume + "/audio/media", COLLECTION);
            uriMatcher.addURI("media", volume + "/audio/media/#", ITEM);
        }
        // The rows live in an in-memory database, so each provider instance starts empty and keeps
        // nothing after the process ends, unlike the device's MediaStore, whose rows persist.
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE " + TABLE + " (" + Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Media.DISPLAY_NAME + " TEXT, " + Media.RELATIVE_PATH + " TEXT, " + Media.DATA + " TEXT, "
                + Media.MIME_TYPE + " TEXT, " + Media.SIZE + " INTEGER, " + Media.DURATION + " INTEGER, "
                + Media.DATE_MODIFIED + " INTEGER, " + Media.IS_PENDING + " INTEGER DEFAULT 0, "
                + Media.TITLE + " TEXT, " + Media.ARTIST + " TEXT, " + Media.ALBUM + " TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != COLLECTION) throw new IllegalArgumentException("Unknown Uri " + uri);
        final ContentValues row = new ContentValues(values);
        final File root = Environment.getExternalStorageDirectory();
        final File file;
        if (row.containsKey(Media.DATA)) {
            file = new File(row.getAsString(Media.DATA));
            if (!row.containsKey(Media.DISPLAY_NAME)) row.put(Media.DISPLAY_NAME, file.getName());
            if (file.getParent().startsWith(root.getPath() + "/"))
                row.put(Media.RELATIVE_PATH, file.getParent().substring(root.getPath().length() + 1) + "/");
        } else {
            if (!row.containsKey(Media.RELATIVE_PATH)) row.put(Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/");
            file = new File(new File(root, row.getAsString(Media.RELATIVE_PATH)), row.getAsString(Media.DISPLAY_NAME));
            row.put(Media.DATA, file.getPath());
        }
        if (!row.containsKey(Media.TITLE)) row.put(Media.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + file, e);
        }
        describe(row, file, row.getAsInteger(Media.IS_PENDING));
        final long id = database.insert(TABLE, null, row);
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Rows with IS_PENDING 1 are returned like any other here, while the device's MediaStore
        // leaves pending items out of a query unless the query asks for them.
        final Cursor cursor = database.query(TABLE, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        try (Cursor cursor = query(uri, new String[]{Media._ID, Media.DATA, Media.IS_PENDING}, selection, selectionArgs, null)) {
            while (cursor.moveToNext()) {
                final ContentValues row = new ContentValues(values);
                File file = new File(row.containsKey(Media.DATA) ? row.getAsString(Media.DATA) : cursor.getString(1));
                final String name = row.getAsString(Media.DISPLAY_NAME);
                if (name != null && !row.containsKey(Media.DATA) && !name.equals(file.getName())) {
                    final File renamed = new File(file.getParentFile(), name);
                    if (!file.renameTo(renamed)) throw new IllegalStateException("Cannot rename " + file);
                    file = renamed;
                    row.put(Media.DATA, file.getPath());
                }
                describe(row, file, row.containsKey(Media.IS_PENDING) ? row.getAsInteger(Media.IS_PENDING) : cursor.getInt(2));
                count += database.update(TABLE, row, Media._ID + " = ?", new String[]{cursor.getString(0)});
            }
        }
        if (count > 0) notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = query(uri, new String[]{Media.DATA}, selection, selectionArgs, null)) {
            while (cursor.moveToNext()) new File(cursor.getString(0)).delete();
        }
        final int count = database.delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) notifyChange();
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uriMatcher.match(uri) != ITEM) throw new FileNotFoundException(uri.toString());
        try (Cursor cursor = query(uri, new String[]{Media.DATA}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /**
     * MediaStore.createDeleteRequest: the request is a PendingIntent whose Intent holds the Uris
     * (its ClipData), for the system's confirmation (HostStandIns.confirmRequest).
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only the delete request is answered; any other method, such as a write or trash request
        // that the device's MediaStore serves, gives null here.
        if (!"create_delete_request".equals(method)) return null;
        final Intent request = new Intent(method);
        request.setClipData(extras.getParcelable("clip_data"));
        final Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), requestCount++, request, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /** No caller asks for the type. */
    @Override
    public String getType(Uri uri) {
        // The device's MediaStore answers a MIME type for its audio Uris; this gives null for
        // every Uri.
        return null;
    }

    /** A published row gets its size, duration and date from its file. */
    private void describe(ContentValues row, File file, Integer pending) {
        row.put(Media.DATE_MODIFIED, (file.exists() ? file.lastModified() : System.currentTimeMillis()) / 1000);
        if ((pending == null || pending == 0) && file.exists()) {
            row.put(Media.SIZE, file.length());
            row.put(Media.DURATION, AudioUtils.getDurationFromPath(getContext(), file.getPath()));
        }
    }

    private String where(Uri uri, String selection) {
        switch (uriMatcher.match(uri)) {
            case COLLECTION:
                return selection;
            case ITEM:
                return DatabaseUtils.concatenateWhere(Media._ID + " = ?", selection);
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }
    }

    private String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uriMatcher.match(uri) != ITEM) return selectionArgs;
        final String[] id = {String.valueOf(ContentUris.parseId(uri))};
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    private void notifyChange() {
        final ContentResolver resolver = getContext().getContentResolver();
        for (String volume : VOLUMES) resolver.notifyChange(Media.getContentUri(volume), null);
    }
}
