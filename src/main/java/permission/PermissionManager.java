package permission;

import android.content.Context;

/**
 * Starts a permission request for a screen (or a context inside one).
 */
public final class PermissionManager {

    private PermissionManager() {
    }

    public static PermissionRequest with(Context context) {
        return new PermissionRequest(context);
    }
}
