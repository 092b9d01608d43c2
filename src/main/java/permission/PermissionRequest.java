/*
 * Callers get a request from PermissionManager.with, chain permissions, callback and listener,
 * then call request(). request() finds which permissions are missing and walks the context's
 * wrappers to reach a ComponentActivity. If nothing is missing or no activity is found, it reports
 * at once. Otherwise it registers a one-off result launcher for a Settings screen or the runtime
 * dialog. When that answer arrives, it unregisters the launcher, checks every permission again and
 * reports the result.
 */
package permission;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Asks for permissions and reports granted or denied. Runtime permissions are asked through the
 * system dialog; SYSTEM_ALERT_WINDOW and WRITE_SETTINGS are granted on their Settings screens.
 * The results come through the screen's ActivityResultRegistry, so the screen needs no code of
 * its own.
 */
public class PermissionRequest {

    /**
     * Shared by all requests so that each registration gets its own key ("permission_request_0",
     * "permission_request_1", …), even while an earlier launcher is still registered.
     */
    private static int requestCount;

    private final Context context;
    /**
     * Kept in the order added, duplicates included; the listener receives this whole list on
     * success.
     */
    private final ArrayList<String> permissions = new ArrayList<>();
    private PermissionCallback callback;
    private PermissionListener listener;
    /**
     * Kept so onAnswered can unregister it: a launcher registered without a LifecycleOwner is not
     * removed on its own.
     */
    private ActivityResultLauncher<?> launcher;

    PermissionRequest(Context context) {
        this.context = context;
    }

    public PermissionRequest permissions(String... permissions) {
        Collections.addAll(this.permissions, permissions);
        return this;
    }

    public PermissionRequest callback(PermissionCallback callback) {
        this.callback = callback;
        return this;
    }

    public PermissionRequest listener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Reports at once when everything is granted (or there is no screen to ask from); otherwise
     * asks, then reports what is granted after the answer.
     */
    public void request() {
        ArrayList<String> denied = getDenied();
        Context base = context;
        // Unwraps wrappers such as a themed context around an activity; the loop stops at an
        // activity or at a base that is not a wrapper.
        while (!(base instanceof ComponentActivity) && base instanceof ContextWrapper) {
            base = ((ContextWrapper) base).getBaseContext();
        }
        // With no activity to launch from, the missing permissions go straight to onDenied without
        // asking.
        if (denied.isEmpty() || !(base instanceof ComponentActivity)) {
            report(denied);
            return;
        }
        ComponentActivity activity = (ComponentActivity) base;
        // SYSTEM_ALERT_WINDOW wins over WRITE_SETTINGS, and only one screen opens per request;
        // other denied permissions are not asked this round and are reported as still denied.
        String special = denied.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)
                ? Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                : denied.contains(Manifest.permission.WRITE_SETTINGS) ? Settings.ACTION_MANAGE_WRITE_SETTINGS : null;
        if (special != null) {
            // The "package:" URI opens the screen for this app; the result code is ignored.
            launch(activity, new ActivityResultContracts.StartActivityForResult(),
                    new Intent(special, Uri.parse("package:" + context.getPackageName())));
        } else {
            launch(activity, new ActivityResultContracts.RequestMultiplePermissions(), denied.toArray(new String[0]));
        }
    }

    private <I> void launch(ComponentActivity activity, ActivityResultContract<I, ?> contract, I input) {
        ActivityResultLauncher<I> launcher = activity.getActivityResultRegistry()
                .register("permission_request_" + requestCount++, contract, result -> onAnswered());
        this.launcher = launcher;
        launcher.launch(input);
    }

    private void onAnswered() {
        // Unregistered before reporting, so a callback that starts a new request begins with this
        // key released.
        launcher.unregister();
        report(getDenied());
    }

    private ArrayList<String> getDenied() {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) denied.add(permission);
        }
        return denied;
    }

    private boolean isGranted(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M these two are not answered by checkSelfPermission, so the Settings
            // queries decide; below M they fall through to it.
            if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) return Settings.canDrawOverlays(context);
            if (Manifest.permission.WRITE_SETTINGS.equals(permission)) return Settings.System.canWrite(context);
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On denial only the callback hears of it, with the denied list. On success the callback runs
     * first, then the listener.
     */
    private void report(ArrayList<String> denied) {
        if (!denied.isEmpty()) {
            if (callback != null) callback.onDenied(denied);
            return;
        }
        if (callback != null) callback.onGranted();
        if (listener != null) listener.onPermissionGranted(permissions);
    }
}
