/*
 * Runs PermissionManager requests against a Robolectric ComponentActivity and records what the
 * callback reports. Runtime requests are answered by hand through onRequestPermissionsResult, and
 * the overlay request through the result of the settings screen it starts. JUnit builds a new
 * instance for each test method, so each test gets a fresh activity and outcome list.
 */
package permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.activity.ComponentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {

    /**
     * setup() takes the activity through create, start and resume, so it can start other
     * activities and receive their results.
     */
    private final ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
    private final List<String> outcome = new ArrayList<>();
    private final PermissionCallback callback = new PermissionCallback() {
        @Override
        public void onGranted() {
            outcome.add("granted");
        }

        @Override
        public void onDenied(ArrayList<String> deniedPermissions) {
            // The list goes in through its toString, so one denied permission reads as "denied
            // [android.permission.RECORD_AUDIO]".
            outcome.add("denied " + deniedPermissions);
        }
    };

    @Test
    public void runtimePermissionReportsDenied() {
        PermissionManager.with(activity).permissions(Manifest.permission.RECORD_AUDIO).callback(callback).request();
        assertTrue(outcome.isEmpty());
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(Collections.singletonList("denied [" + Manifest.permission.RECORD_AUDIO + "]"), outcome);
    }

    /** As RecordingsList asks: a callback passed as the listener. */
    @Test
    public void runtimePermissionReportsGranted() {
        PermissionManager.with(activity).permissions(Manifest.permission.RECORD_AUDIO).listener(callback).request();
        // The permission is also granted in the shadow application, so a check of the granted
        // state agrees with the GRANTED answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(Collections.singletonList("granted"), outcome);
    }

    @Test
    public void overlayIsGrantedOnItsSettingsScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        PermissionManager.with(activity).permissions(Manifest.permission.SYSTEM_ALERT_WINDOW).callback(callback).request();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The screen returns RESULT_CANCELED, yet the outcome is granted: the outcome follows
        // canDrawOverlays, switched on just before, not the result code.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("granted"), outcome);
    }

    private void answer(int result) {
        // Replays the latest request with its own request code and permissions, answering with a
        // one-element array because each test asks for a single permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
    }
}
