package com.ralroza.recorder;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import common.ConnectivityUtils;
import util.Prefs;

/**
 * Initialises the settings access and applies the theme, language and connectivity settings at start.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.init(this);
        ConnectivityUtils.setEnabled(this, Prefs.getBoolean(Prefs.PrefKey.CONNECTIVITY, true));
        applyTheme();
        applyLanguage();
    }

    /** Applies the theme setting (the night mode, "-1" follows the system) app-wide. */
    public static void applyTheme() {
        AppCompatDelegate.setDefaultNightMode(Integer.parseInt(Prefs.getString(Prefs.PrefKey.THEME, "-1")));
    }

    /** Applies the language setting (a language tag, "" follows the system) app-wide. */
    public static void applyLanguage() {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(Prefs.getString(Prefs.PrefKey.LANGUAGE, "")));
    }

    /**
     * Sets a screen's theme before it inflates. FeedbackActivity calls it by reflection on a new,
     * unattached instance, so it uses only the given context.
     */
    public static void loadTheme(Context context) {
        context.setTheme(R.style.AppTheme);
    }
}
