package pickercallbacks;

/**
 * Told when the checked paths change, so that the Select button can show their count.
 */
public interface TitleAware {
    void onSelectionChanged();
}
