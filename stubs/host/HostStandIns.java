// The one entry point to the stand-ins for the host's parts that Robolectric lacks: the MediaStore
// provider, the microphone and the media player's track info (this package). The tests and the
// start call install() once the application exists. The app's services are run by AppServices,
// which robolectric.properties names.
// confirmRequest is the system's confirmation of a MediaStore delete request.
package host;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.pm.ProviderInfo;
import android.provider.MediaStore;

import org.robolectric.Shadows;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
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

    /**
     * The system's confirmation of the MediaStore request (createDeleteRequest) that the activity
     * started last: the user confirms, the Uris of the request are deleted, and the activity gets
     * RESULT_OK for its request code.
     */
    public static void confirmRequest(Activity activity) {
        final ShadowActivity.IntentSenderRequest request = Shadows.shadowOf(activity).getLastIntentSenderRequest();
        final ClipData uris = Shadows.shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent())
                .getSavedIntent().getClipData();
        for (int i = 0; i < uris.getItemCount(); i++) {
            activity.getContentResolver().delete(uris.getItemAt(i).getUri(), null, null);
        }
        Shadows.shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
    }
}
