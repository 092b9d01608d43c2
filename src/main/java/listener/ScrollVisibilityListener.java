package listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Hides a view while the list scrolls down and shows it again when the list scrolls up.
 */
public abstract class ScrollVisibilityListener extends RecyclerView.OnScrollListener {

    public abstract void show();

    public abstract void hide();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0) {
            hide();
        } else if (dy < 0) {
            show();
        }
    }
}
