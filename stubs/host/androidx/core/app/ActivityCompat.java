/*
 * Stand-in for AndroidX's ActivityCompat, which no registry here serves: only the calls this
 * plug-in makes, handed on to the Android framework's own permission calls.
 */
package androidx.core.app;

import android.app.Activity;
import android.content.Context;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /**
     * Needs Android API 23 or later, unlike AndroidX, which also handles older devices.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
