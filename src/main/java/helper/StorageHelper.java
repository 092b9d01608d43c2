package helper;

import util.AudioUtils;

/**
 * RecorderService's name for util.AudioUtils: the same static storage and audio helpers under
 * another class name, so that the service's calls reach the one AudioUtils class.
 */
public final class StorageHelper extends AudioUtils {

    private StorageHelper() {
    }
}
