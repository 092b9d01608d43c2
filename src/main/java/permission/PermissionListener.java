package permission;

import java.util.ArrayList;

/**
 * Told when a PermissionRequest ends with every permission granted.
 */
public interface PermissionListener {
    void onPermissionGranted(ArrayList<String> permissions);
}
