/*
 * Checks each permission against the React context first. The callback then runs either
 * synchronously with those checks, or later with the user's answers after a system prompt.
 */
package games.teatime.webrtc;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.PermissionAwareActivity;

/**
 * Asks for runtime permissions: those already granted are answered at once; otherwise the current
 * activity asks the user, and the callback gets the user's answers.
 */
public class PermissionUtils {
    public interface Callback {
        void invoke(String[] permissions, int[] grantResults);
    }

    /**
     * Every request uses this code, and the listener does not look at it.
     */
    private static final int REQUEST_CODE = 1;

    public static void requestPermissions(ReactApplicationContext context, String[] permissions, Callback callback) {
        int[] grantResults = new int[permissions.length];
        // An empty array keeps this true, so the callback receives two empty arrays at once.
        boolean allGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = context.checkSelfPermission(permissions[i]);
            allGranted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }

        Activity activity = context.getCurrentActivity();
        // With no PermissionAwareActivity, for example when there is no current activity, denied
        // permissions are reported without any prompt.
        if (allGranted || !(activity instanceof PermissionAwareActivity)) {
            callback.invoke(permissions, grantResults);
            return;
        }
        ((PermissionAwareActivity) activity).requestPermissions(permissions, REQUEST_CODE,
                (requestCode, requested, results) -> {
                    callback.invoke(requested, results);
                    // Returning true tells the activity it may drop this listener.
                    return true;
                });
    }
}
