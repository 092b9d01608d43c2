// The one entry point to the stand-ins for the host's parts that Robolectric lacks: the MediaStore
// provider, the microphone and the media player's track info (this package). The tests and the
// start call install() once the application exists.
package host;

import android.app.Application;
import android.content.pm.ProviderInfo;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class HostStandIns {
    private HostStandIns() {
    }

    /**
     * Registers the MediaStore stand-in (empty) for authority "media", puts the microphone behind
     * every AudioRecord (hearing a 440 Hz tone until Microphone.setSignal), and lets the media
     * player read each recording's duration.
     */
    public static void install(Application application) {
        final MediaStoreProvider mediaStore = new MediaStoreProvider();
        final ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = MediaStore.AUTHORITY;
        mediaStore.attachInfo(application, providerInfo);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        Microphone.install();
        ShadowMediaPlayer.setMediaInfoProvider(new MediaPlayerInfo(application, mediaStore));
    }
}
