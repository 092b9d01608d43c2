// Stand-in for the media player's track info, which Robolectric's ShadowMediaPlayer must be given
// for every data source: the duration of the recording behind a MediaStore Uri or a path, read
// from the file itself (util.AudioUtils reads the WAV header, or counts the MP3 frames).
package host;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Media;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import util.AudioUtils;

/** Knows the files of the MediaStore stand-in; any other source stays unknown to the player. */
public class MediaPlayerInfo implements ShadowMediaPlayer.MediaInfoProvider {
    private final Context context;
    private final MediaStoreProvider mediaStore;

    MediaPlayerInfo(Context context, MediaStoreProvider mediaStore) {
        this.context = context;
        this.mediaStore = mediaStore;
    }

    @Override
    public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        try (Cursor cursor = mediaStore.query(Media.EXTERNAL_CONTENT_URI, new String[]{Media._ID, Media.DATA}, null, null, null)) {
            while (cursor.moveToNext()) {
                boolean found = source.equals(DataSource.toDataSource(cursor.getString(1)));
                for (String volume : new String[]{"external", "external_primary"})
                    found |= source.equals(DataSource.toDataSource(context,
                            ContentUris.withAppendedId(Media.getContentUri(volume), cursor.getLong(0))));
                if (found) return new ShadowMediaPlayer.MediaInfo(AudioUtils.getDurationFromPath(context, cursor.getString(1)), 0);
            }
        }
        return null;
    }
}
