// Stand-in for the drawer's native ad (the ad service can't be had here): it never loads, so
// AdListener.onLoaded is never called and show() has nothing to show.
package ads;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

/** Loads one native ad and shows it in a container. */
public class AdManager {

    /** Told when an ad has loaded. */
    public interface AdListener {
        void onLoaded(AdManager adManager);
    }

    public AdManager(Activity activity, AdListener listener) {
    }

    /** Requests an ad; with no ad network nothing loads. */
    public void load() {
    }

    /** Shows the loaded ad in the layout; nothing has loaded, so nothing is shown. */
    public void show(ViewGroup container, @LayoutRes int layout) {
    }

    /** Releases the ad; safe at any time, also twice. */
    public void destroy() {
    }
}
