/*
 * Describes one audio recording by media-store id, display name, file path, duration, size and
 * modification time, and carries it between components as a Parcel. The id doubles as state: -1
 * marks a recording built from a path only, -2 a temporary copy, and any other value a saved
 * media-store row whose URI getUri builds. refreshMetadata fills in unknown fields from the media
 * store, or from the file on disk if the query throws. requestDelete and rename return an
 * IntentSender when scoped storage needs the user's consent.
 */
package com.ralroza.recorder.model;

import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.util.ObjectsCompat;

import util.AudioUtils;

import storage.FileOperations;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;

public class Recording implements Parcelable {

    /**
     * Sentinels: -1 unsaved (fromPath), -2 temporary (copyOf); isUnsaved, isTemporary and isSaved
     * test these exact values.
     */
    public long mediaId;
    public String displayName;
    public String path;
    /**
     * refreshMetadata treats zero or below as unknown; fromPath starts it at -1.
     */
    public int duration;
    public long size;
    /**
     * Epoch milliseconds, as refreshMetadata stores it.
     */
    public long lastModified;

    public Recording(long mediaId, String displayName, String path, int duration, long size, long lastModified) {
        this.mediaId = mediaId;
        this.displayName = displayName;
        this.path = path;
        this.duration = duration;
        this.size = size;
        this.lastModified = lastModified;
    }

    /**
     * Keeps the media id, so the copy still counts as saved if the source did, unlike copyOf.
     */
    public Recording(Recording recording) {
        this.mediaId = recording.mediaId;
        this.displayName = recording.displayName;
        this.path = recording.path;
        this.duration = recording.duration;
        this.size = recording.size;
        this.lastModified = recording.lastModified;
    }

    /**
     * Forces the id to -2, so the copy reports isTemporary and its URI no longer points at the
     * source's row.
     */
    public static Recording copyOf(Recording recording) {
        return new Recording(
                -2,
                recording.displayName,
                recording.path,
                recording.duration,
                recording.size,
                recording.lastModified
        );
    }

    /**
     * The display name is the last path segment, so "/rec/memo.mp3" gives "memo.mp3".
     */
    public static Recording fromPath(String filePath) {
        return new Recording(
                -1, // Invalid media id
                new File(filePath).getName(),
                filePath,
                // duration, size and last modified date are not known yet
                -1,
                -1,
                -1
        );
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone
     * corrupts every later field.
     */
    public Recording(Parcel in) {
        mediaId = in.readLong();
        displayName = in.readString();
        path = in.readString();
        duration = in.readInt();
        size = in.readLong();
        lastModified = in.readLong();
    }

    public static final Creator<Recording> CREATOR = new Creator<Recording>() {
        @Override
        public Recording createFromParcel(Parcel in) {
            return new Recording(in);
        }

        @Override
        public Recording[] newArray(int size) {
            return new Recording[size];
        }
    };

    /**
     * Tries a direct delete of the media row and returns null when it succeeds. On scoped storage
     * a RecoverableSecurityException yields the sender of the consent prompt for the caller to
     * launch; any other SecurityException is swallowed and also gives null, so null alone does not
     * prove deletion.
     */
    public IntentSender requestDelete(Context context) {
        try {
            context.getContentResolver().delete(getUri(), null, null);
        } catch (SecurityException securityException) {
            if (AudioUtils.isScopedStorage() && securityException instanceof RecoverableSecurityException) {
                RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) securityException;
                return recoverableSecurityException.getUserAction().getActionIntent().getIntentSender();
            }
        }
        return null;
    }

    /**
     * Deletes the file first. The media row is removed only when that succeeds, and a failure
     * there is logged without changing the true result.
     */
    public boolean delete(Context context) {
        if (FileOperations.deleteFile(context, path)) {
            // File is deleted from disk, we must delete media entry:
            try {
                context.getContentResolver().delete(getUri(), null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Writes only the current displayName to the row, so callers set the field first; path is left
     * unchanged. The return value works as in requestDelete.
     */
    public IntentSender rename(Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
            context.getContentResolver().update(getUri(), values, null, null);
        } catch (SecurityException securityException) {
            if (AudioUtils.isScopedStorage() && securityException instanceof RecoverableSecurityException) {
                RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) securityException;
                return recoverableSecurityException.getUserAction().getActionIntent().getIntentSender();
            }
        }
        return null;
    }

    public void refreshMetadata(Context context) {
        // From Android 10 the row is found by media id; earlier releases look it up by file path
        // and adopt the row's id.
        if (AudioUtils.isScopedStorage()) {
            // Android 10 and later
            try (Cursor cursor = context.getContentResolver().query(
                    this.getUri(),
                    new String[]{
                            MediaStore.Audio.Media.DISPLAY_NAME,
                            MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.Media.SIZE,
                            MediaStore.Audio.Media.DATE_MODIFIED
                    },
                    null, null, null
            )) {
                // Only the first row is used; an empty result leaves every field unchanged.
                if (cursor != null && cursor.moveToNext()) {
                    final int idNameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                    final int idDurationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                    final int idDataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    final int idSizeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
                    final int idDateModified = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
                    // A null DATA value makes the File constructor throw, which lands in the
                    // fallback below.
                    final String filePath = cursor.getString(idDataColumn);
                    int duration = cursor.getInt(idDurationColumn);
                    long size = cursor.getLong(idSizeColumn);
                    // Make file instance for further operations:
                    File recordFile = new File(filePath);
                    // A size of zero or below is replaced by the file length when the file exists.
                    if (size <= 0 && recordFile.exists()) size = recordFile.length();
                    // Duration falls back first to reading the content URI and then the file path,
                    // each only while the value is still zero or negative.
                    if (duration <= 0) {
                        duration = AudioUtils.getDurationFromUri(context, this.getUri());
                        if (duration <= 0) {
                            duration = AudioUtils.getDurationFromPath(context, filePath);
                        }
                    }
                    // Nothing is written unless both duration and size ended up positive, so a
                    // partial row keeps the old values.
                    if (duration > 0 && size > 0) {
                        // This file is valid now, parse all info
                        long lastModified = Instant
                                .ofEpochMilli(cursor.getLong(idDateModified) * 1000)
                                .atZone(ZoneId.systemDefault())
                                .toInstant().toEpochMilli();
                        // A zero column value gives zero here, so the file's own timestamp is
                        // used.
                        if (lastModified <= 0) {
                            lastModified = recordFile.lastModified();
                        }
                        String displayName = cursor.getString(idNameColumn);
                        if (TextUtils.isEmpty(displayName)) {
                            // No display name in the media store, take the
                            // file's name from the file path:
                            displayName = filePath.substring(filePath.lastIndexOf("/") + 1);
                        }
                        this.setDisplayName(displayName);
                        this.setPath(filePath);
                        this.setDuration(duration);
                        this.setSize(size);
                        this.setLastModified(lastModified);
                    }
                }
            } catch (Exception e) {
                // Fall back to the file on disk:
                File recordFile = this.getFile();
                // Only fields still zero or negative are filled, and each only when the file
                // exists.
                if (this.size <= 0 && recordFile.exists()) this.setSize(recordFile.length());
                if (this.duration <= 0 && recordFile.exists()) { // set duration
                    this.setDuration(AudioUtils.getDurationFromPath(context, this.path));
                }
                // set last modified:
                if (this.lastModified <= 0 && recordFile.exists()) {
                    this.setLastModified(recordFile.lastModified());
                }
            }
        } else {
            // Before Android 10
            try (Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.DISPLAY_NAME,
                            MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.SIZE,
                            MediaStore.Audio.Media.DATE_MODIFIED
                    },
                    MediaStore.Audio.Media.DATA + " = ?",   // selection
                    new String[]{this.path}, // selection args (the file path)
                    null   // sort order (none)
            )) {
                // The row is found by its exact path. The _ID of the first match is adopted
                // further down.
                if (cursor != null && cursor.moveToNext()) {
                    final int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                    final int idNameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                    final int idDurationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                    final int idSizeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
                    final int idDateModified = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
                    int duration = cursor.getInt(idDurationColumn);
                    long size = cursor.getLong(idSizeColumn);
                    // Make file instance for further operations:
                    File recordFile = this.getFile();
                    if (size <= 0 && recordFile.exists()) size = recordFile.length();
                    if (duration <= 0) {
                        duration = AudioUtils.getDurationFromUri(context, this.getUri());
                        if (duration <= 0) {
                            duration = AudioUtils.getDurationFromPath(context, this.path);
                        }
                    }
                    if (duration > 0 && size > 0) {
                        // This file is valid now, parse all info
                        long lastModified;
                        // Instant is only available from Android 8, so older releases use the
                        // file's timestamp directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            lastModified = Instant
                                    .ofEpochMilli(cursor.getLong(idDateModified) * 1000)
                                    .atZone(ZoneId.systemDefault())
                                    .toInstant().toEpochMilli();
                            if (lastModified <= 0) {
                                lastModified = recordFile.lastModified();
                            }
                        } else {
                            lastModified = recordFile.lastModified();
                        }
                        String displayName = cursor.getString(idNameColumn);
                        if (TextUtils.isEmpty(displayName)) {
                            // No display name in the media store, take the
                            // file's name from the file path:
                            displayName = this.path.substring(this.path.lastIndexOf("/") + 1);
                        }
                        // Adopting the row's id turns a path-only recording into a saved one; path
                        // is not overwritten because it was the lookup key.
                        long mediaId = cursor.getLong(idColumn);
                        this.setMediaId(mediaId);
                        this.setDisplayName(displayName);
                        this.setDuration(duration);
                        this.setSize(size);
                        this.setLastModified(lastModified);
                    }
                }
            } catch (Exception e) {
                // Fall back to the file on disk:
                File recordFile = this.getFile();
                // Same disk fallback as in the scoped branch above.
                if (this.size <= 0 && recordFile.exists()) this.setSize(recordFile.length());
                if (this.duration <= 0 && recordFile.exists()) { // set duration
                    this.setDuration(AudioUtils.getDurationFromPath(context, this.path));
                }
                // set last modified:
                if (this.lastModified <= 0 && recordFile.exists()) {
                    this.setLastModified(recordFile.lastModified());
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Recording recording = (Recording) o;
        // Compares all six fields, so a refreshed copy of the same row is unequal to the stale
        // one; hashCode uses the same fields.
        return mediaId == recording.mediaId &&
                duration == recording.duration &&
                size == recording.size &&
                lastModified == recording.lastModified &&
                ObjectsCompat.equals(displayName, recording.displayName) &&
                ObjectsCompat.equals(path, recording.path);
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Prefers the display name if it contains a dot, otherwise the path, and returns the text
     * after the last dot. Examples: "memo.wav" gives "wav"; name "memo" with path "/r/memo.mp3"
     * gives "mp3"; no dot in either gives "mp3".
     */
    public String getExtension() {
        final String name = displayName.contains(".") ? displayName : path;
        return name.contains(".") ? name.substring(name.lastIndexOf(".") + 1) : "mp3";
    }

    public File getFile() {
        return new File(path);
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(mediaId, displayName, path, duration, size, lastModified);
    }

    public long getMediaId() {
        return mediaId;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * MimeTypeMap returns null for an extension it does not know.
     */
    public String getMimeType() {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(this.getExtension());
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    /**
     * Strips only the last extension: "a.b.mp3" gives "a.b", and a name without a dot is returned
     * whole.
     */
    public String getBaseName() {
        return displayName.contains(".") ? displayName.substring(0, displayName.lastIndexOf(".")) : displayName;
    }

    /**
     * Appends mediaId to the external volume's audio collection URI; the -1 and -2 sentinels are
     * appended as they are.
     */
    public Uri getUri() {
        return ContentUris.withAppendedId((AudioUtils.isScopedStorage()) ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mediaId);
    }

    public boolean isTemporary() {
        return mediaId == -2;
    }

    public boolean isUnsaved() {
        return mediaId == -1;
    }

    public boolean isMp3() {
        return "mp3".equalsIgnoreCase(this.getExtension());
    }

    /**
     * True for any id other than the two sentinels.
     */
    public boolean isSaved() {
        return !isTemporary() && !isUnsaved();
    }

    @Override
    public String toString() {
        return "Recording{" +
                "uri=" + getUri() +
                ", name='" + displayName + '\'' +
                ", path='" + path + '\'' +
                ", duration=" + duration +
                ", size=" + size +
                ", lastModified=" + lastModified +
                '}';
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Zero, because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order must match the Parcel constructor.
        parcel.writeLong(mediaId);
        parcel.writeString(displayName);
        parcel.writeString(path);
        parcel.writeInt(duration);
        parcel.writeLong(size);
        parcel.writeLong(lastModified);
    }
}
