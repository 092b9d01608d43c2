package helper;

import util.Prefs;

/**
 * RecorderService's name for util.Prefs: the same static settings access under another class
 * name, so that the service's calls reach the one Prefs class.
 */
public final class PrefsHelper extends Prefs {

    private PrefsHelper() {
    }
}
