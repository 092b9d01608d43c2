package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import java.io.File;

/**
 * Static access to the app's default SharedPreferences; MainApplication and AppUpdateReceiver call
 * init before any read or write. Each setting has one key string: the nested holders carry the
 * names the screens and the recorder service use, and two names of one setting hold the same
 * string. A value written as an int is read as an int.
 */
public final class Prefs {

    private static SharedPreferences preferences;

    private Prefs() {
    }

    /** Keys of the settings, under the names of the screens and AppUpdateReceiver. */
    public static final class PrefKey {
        /** String: the app's language tag, "" follows the system. */
        public static final String LANGUAGE = "language";
        /** String: the AppCompatDelegate night mode as a number ("-1" system, "1" light, "2" dark). */
        public static final String THEME = "theme";
        /** boolean, default true: whether the app may use the network (ConnectivityUtils). */
        public static final String CONNECTIVITY = "connectivity";
        /** String: the recording format, Value.FORMAT_DEFAULT (mp3) or Value.FORMAT_WAV. */
        public static final String AUDIO_FORMAT = "audio_format";
        /** boolean, default false: show the floating timer while recording. */
        public static final String SHOW_FLOATING = "show_floating";
        /** boolean, default true: keep the screen on while a screen is open. */
        public static final String KEEP_SCREEN_ON = "keep_screen_on";
        /** boolean flag: recordings exist in the old folder, so the upgrade notice is due. */
        public static final String HAS_RECORDINGS = "has_recordings";
        /** int, default 0: the increase-volume level; Key.INPUT_SCALE reads it as a factor. */
        public static final String INCREASE_VOLUME = "increase_volume_f";
        /** int: sort the list by 0 date, 1 name, 2 duration, 3 type. */
        public static final String sortBy = "sort_by";
        /** int: order of the date sort, 0 ascending, 1 descending. */
        public static final String sortDateOrder = "sort_date_order";
        /** int: order of the name sort, 0 ascending, 1 descending. */
        public static final String sortNameOrder = "sort_name_order";
        /** int: order of the duration sort, 0 ascending, 1 descending. */
        public static final String sortDurationOrder = "sort_duration_order";
        /** int: order of the type sort, 0 ascending, 1 descending. */
        public static final String sortTypeOrder = "sort_type_order";
    }

    /** Keys of the settings, under the names of RecorderService (and the save folder). */
    public static final class Key {
        /** String: the recording format (the same setting as PrefKey.AUDIO_FORMAT). */
        public static final String FORMAT = PrefKey.AUDIO_FORMAT;
        /** String: Value.AUDIO_SOURCE_DEFAULT (microphone) or Value.AUDIO_SOURCE_CAMCORDER. */
        public static final String AUDIO_SOURCE = "audio_source";
        /** String: the sample rate in Hz, e.g. "44100". */
        public static final String SAMPLE_RATE = "sample_rate";
        /** String: Value.CHANNEL_DEFAULT (mono) or Value.CHANNEL_STEREO. */
        public static final String CHANNEL = "channel";
        /** String: the MP3 bit rate in kbps, e.g. "128". */
        public static final String BIT_RATE = "bit_rate";
        /** The MP3 input scale, read with getFloat from the increase-volume level. */
        public static final String INPUT_SCALE = PrefKey.INCREASE_VOLUME;
        /** boolean, default false: mute the alarm and music streams while recording. */
        public static final String MUTE_STREAMS = "mute_streams";
        /** boolean, default false: the same setting as PrefKey.SHOW_FLOATING. */
        public static final String FLOATING_WIDGET = PrefKey.SHOW_FLOATING;
        /** boolean, default true: use the noise suppressor when the device has one. */
        public static final String NOISE_SUPPRESSOR = "noise_suppressor";
        /** boolean, default false: use automatic gain control when the device has it. */
        public static final String AUTO_GAIN_CONTROL = "automatic_gain_control";
        /** String: the recordings folder chosen before Android 10 (absolute path). */
        public static final String SAVE_FOLDER = "recordings_path";
    }

    /** Values of the choice settings and their defaults, under RecorderService's names. */
    public static final class Value {
        public static final String FORMAT_WAV = "wav";
        public static final String FORMAT_DEFAULT = "mp3";
        public static final String AUDIO_SOURCE_DEFAULT = "mic";
        public static final String AUDIO_SOURCE_CAMCORDER = "camcorder";
        public static final String SAMPLE_RATE_DEFAULT = "44100";
        public static final String CHANNEL_DEFAULT = "mono";
        public static final String CHANNEL_STEREO = "stereo";
        public static final String BIT_RATE_DEFAULT = "128";
        /** Default ID3 artist and album, the same words as R.string.default_artist_name/default_album. */
        public static final String ARTIST_DEFAULT = "Voice Recorder";
        public static final String ALBUM_DEFAULT = "Recordings";
    }

    /** Defaults under the names of the old folder and of the ID3 tagger. */
    public static final class PrefPath {
        /** The folder recordings were kept in before they moved to AudioUtils.getRecordingsDir. */
        public static final String DEFAULT_FOLDER =
                new File(Environment.getExternalStorageDirectory(), "VoiceRecorder").getPath();
        public static final String RECORDINGS_DIR = DEFAULT_FOLDER;
        public static final String ARTIST = Value.ARTIST_DEFAULT;
        public static final String ALBUM = Value.ALBUM_DEFAULT;
    }

    /** Defaults under VoiceRecorder's names. */
    public static final class PrefDefault {
        /**
         * The recordings folder below Android 10 until one is chosen: the folder of Android 10 on
         * (AudioUtils.getRecordingsDir, R.string.app_name in Music), not the old folder that the
         * upgrade empties.
         */
        public static final String RECORDINGS_PATH = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC), "Voice Recorder").getPath();
        public static final String LOSSLESS_FORMAT = Value.FORMAT_WAV;
        public static final String AUDIO_FORMAT = Value.FORMAT_DEFAULT;
    }

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    /**
     * The increase-volume level is stored as an int and read here as the input scale it stands
     * for: level 0 leaves the input as recorded (defValue, 1), and each level adds a tenth.
     */
    public static float getFloat(String key, float defValue) {
        if (PrefKey.INCREASE_VOLUME.equals(key)) return defValue + getInt(key, 0) / 10f;
        return preferences.getFloat(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
