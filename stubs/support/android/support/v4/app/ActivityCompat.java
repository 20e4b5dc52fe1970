// Replacement for the Android support library's ActivityCompat, which no registry here serves with
// this call: only the member that the project calls, handing on to the framework.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    /**
     * Always calls the API 23 method, unlike the support library, which has a pre-23 fallback.
     */
    public static void requestPermissions(Activity aActivity, String[] aPermissions, int aRequestCode) {
        aActivity.requestPermissions(aPermissions, aRequestCode);
    }
}
