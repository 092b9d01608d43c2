package pickercallbacks;

/**
 * Told on the UI thread when a folder starts loading and when its entries are in the list.
 */
public interface TaskCallbacks {
    void onStart();

    void onFinish();
}
