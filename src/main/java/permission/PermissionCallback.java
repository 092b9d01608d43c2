package permission;

import java.util.ArrayList;

/**
 * The answer to a PermissionRequest; a subclass overrides the outcomes it cares about. It is also
 * a PermissionListener, so it can be passed as a request's listener.
 */
public abstract class PermissionCallback implements PermissionListener {

    /** Every permission of the request is granted. */
    public void onGranted() {
    }

    /** Some permissions stay denied; they are listed. */
    public void onDenied(ArrayList<String> deniedPermissions) {
    }

    @Override
    public void onPermissionGranted(ArrayList<String> permissions) {
        onGranted();
    }
}
