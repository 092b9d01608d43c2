// The one entry point to the stand-ins for the host's parts that Robolectric lacks: the MediaStore
// provider, the microphone and the media player's track info (this package), and the binding of
// the app's own services. The tests and the start call install() once the application exists.
// confirmRequest is the system's confirmation of a MediaStore delete request.
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.provider.MediaStore;

import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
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
     * player read each recording's duration, and binds the app's services.
     */
    public static void install(Application application) {
        final MediaStoreProvider mediaStore = new MediaStoreProvider();
        final ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = MediaStore.AUTHORITY;
        mediaStore.attachInfo(application, providerInfo);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        Microphone.install();
        ShadowMediaPlayer.setMediaInfoProvider(new MediaPlayerInfo(application, mediaStore));
        bindServices(application);
    }

    /**
     * Robolectric's bindService connects to no service: here each service of the manifest is
     * created once, and a bindService for it connects to that instance's binder.
     */
    static void bindServices(Application application) {
        try {
            ServiceInfo[] services = application.getPackageManager().getPackageInfo(
                    application.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : services) {
                Intent intent = new Intent().setClassName(application, info.name);
                Service service = ServiceController.of((Service) Class.forName(info.name)
                        .getDeclaredConstructor().newInstance(), intent).create().get();
                Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                        intent, new ComponentName(application, info.name), service.onBind(intent));
            }
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
