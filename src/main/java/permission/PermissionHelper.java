package permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * The media read permission of a screen (READ_MEDIA_AUDIO from Android 13, else
 * READ_EXTERNAL_STORAGE), for BaseActivity.
 */
public class PermissionHelper {

    /** Told whether the media read permission is granted. */
    public interface Callback {
        void onResult(boolean granted);
    }

    private final Context context;
    private final String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    public boolean isGranted() {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void request() {
        request(true, null);
    }

    /**
     * Runs the callback at once when the permission is granted, or when showRequest is false;
     * otherwise asks first.
     */
    public void request(boolean showRequest, Callback callback) {
        if (isGranted() || !showRequest) {
            if (callback != null) callback.onResult(isGranted());
            return;
        }
        PermissionManager.with(context).permissions(permission).callback(new PermissionCallback() {
            @Override
            public void onGranted() {
                if (callback != null) callback.onResult(true);
            }

            @Override
            public void onDenied(ArrayList<String> deniedPermissions) {
                if (callback != null) callback.onResult(false);
            }
        }).request();
    }
}
