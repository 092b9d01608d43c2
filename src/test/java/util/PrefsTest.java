package util;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import com.ralroza.recorder.MainApplication;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Test
    public void changeReachesRegisteredListener() {
        List<String> keys = new ArrayList<>();
        // SharedPreferences holds listeners weakly: the local keeps this one alive
        SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) -> keys.add(key);
        Prefs.registerListener(listener);
        Prefs.putInt("badge_count", 2);
        Prefs.unregisterListener(listener);
        Prefs.putInt("badge_count", 3);
        assertEquals(Collections.singletonList("badge_count"), keys);
    }

    /** The screens and RecorderService read one setting under their own names. */
    @Test
    public void namesOfOneSettingShareItsValue() {
        Prefs.putString(Prefs.PrefKey.AUDIO_FORMAT, Prefs.PrefDefault.LOSSLESS_FORMAT);
        assertEquals(Prefs.Value.FORMAT_WAV, Prefs.getString(Prefs.Key.FORMAT, Prefs.Value.FORMAT_DEFAULT));
        Prefs.putBoolean(Prefs.PrefKey.SHOW_FLOATING, true);
        assertEquals(true, Prefs.getBoolean(Prefs.Key.FLOATING_WIDGET, false));
        // AppUpdateReceiver stores the increase-volume level as an int; the recorder reads a scale
        assertEquals(1f, Prefs.getFloat(Prefs.Key.INPUT_SCALE, 1f), 0f);
        Prefs.putInt(Prefs.PrefKey.INCREASE_VOLUME, 5);
        assertEquals(1.5f, Prefs.getFloat(Prefs.Key.INPUT_SCALE, 1f), 0f);
    }

    @Test
    public void themeSettingSetsNightMode() {
        Prefs.putString(Prefs.PrefKey.THEME, String.valueOf(AppCompatDelegate.MODE_NIGHT_YES));
        MainApplication.applyTheme();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
