package app.media;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * Runs an action once a set of runtime permissions is held. The screen forwards its
 * onRequestPermissionsResult to onGranted or onDenied.
 */
public class PermissionRequester {

    private final String[] permissions;
    private final Runnable action;
    private final int requestCode;

    public PermissionRequester(String[] permissions, Runnable action, int requestCode) {
        this.permissions = permissions;
        this.action = action;
        this.requestCode = requestCode;
    }

    /** Runs the action at once when every permission is held, otherwise asks for them. */
    public void request(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || allGranted(activity)) {
            action.run();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public void onGranted(Activity activity) {
        action.run();
    }

    /**
     * Tells the user the permission is needed and asks again. When the user has chosen not to be
     * asked again the system would answer "denied" at once, so the request is not repeated then.
     */
    public void onDenied(Activity activity) {
        Toast.makeText(activity, "Storage permission is needed to save files.", Toast.LENGTH_LONG).show();
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                request(activity);
                return;
            }
        }
    }

    private boolean allGranted(Activity activity) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
