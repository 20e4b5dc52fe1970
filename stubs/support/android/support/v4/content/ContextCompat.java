// Replacement for the Android support library's ContextCompat, which no registry here serves with
// this call: only the member that the project calls, handing on to the framework.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context aContext, String aPermission) {
        return aContext.checkPermission(aPermission, Process.myPid(), Process.myUid());
    }
}
