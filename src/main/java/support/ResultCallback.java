package support;

/**
 * Continuation that SafAccessActivity runs once access to the target path is confirmed.
 */
public interface ResultCallback {
    void onAccessGranted();
}
