package feedbackkit;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Turns the app bar's offsets into its collapse state and reports each change of state: 0 when
 * expanded, 1 when collapsed, 2 in between.
 */
public abstract class OffsetChangedListener implements AppBarLayout.OnOffsetChangedListener {
    private int state = -1;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int newState;
        if (verticalOffset == 0) newState = 0;
        else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) newState = 1;
        else newState = 2;
        if (newState != state) {
            state = newState;
            onStateChanged(appBarLayout, newState);
        }
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, int state);
}
