// The native engine's stand-in for SurfaceViewEVI (libevi_app is not here and is not rebuilt):
// a Robolectric shadow that answers the view's native methods. Each call logs one line, tag
// "Engine"; the archive loads and runs, and flushImageToDisk writes the file and reports it saved.
package ru.branero.evi.app;

import android.content.res.AssetManager;
import android.util.Log;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.IOException;

@Implements(SurfaceViewEVI.class)
public class ShadowSurfaceViewEVI extends ShadowSurfaceView {
    private static final String TAG = "Engine";

    @RealObject
    private SurfaceViewEVI m_RealView;

    /** Logs one engine call as name(arg1, arg2, ...). */
    public static void log(String aName, Object... aArgs) {
        StringBuilder line = new StringBuilder(aName).append('(');
        for (int i = 0; i < aArgs.length; i++)
            line.append(i == 0 ? "" : ", ").append(aArgs[i]);
        Log.i(TAG, line.append(')').toString());
    }

    @Implementation
    protected void onNativeCreate(AssetManager aAssetManager) { log("onNativeCreate", aAssetManager); }

    @Implementation
    protected boolean loadArchive() {
        log("loadArchive");
        // Always reports success without loading anything, so the view never sees a failed load
        // under this stub.
        return true;
    }

    @Implementation
    protected boolean runArchive() {
        log("runArchive");
        return true;
    }

    @Implementation
    protected void onNativeStart() { log("onNativeStart"); }

    @Implementation
    protected void onNativeRestart() { log("onNativeRestart"); }

    @Implementation
    protected void onNativeResume() { log("onNativeResume"); }

    @Implementation
    protected void onNativePause() { log("onNativePause"); }

    @Implementation
    protected void onNativeStop() { log("onNativeStop"); }

    @Implementation
    protected void onNativeDestroy() { log("onNativeDestroy"); }

    @Implementation
    protected void onNativeWindowCreated(Surface aSurface) { log("onNativeWindowCreated", aSurface); }

    @Implementation
    protected void onNativeWindowResized(int aWidth, int aHeight) { log("onNativeWindowResized", aWidth, aHeight); }

    @Implementation
    protected void onNativeWindowDestroyed() { log("onNativeWindowDestroyed"); }

    @Implementation
    protected void notifyOnSize(int aWidth, int aHeight) { log("notifyOnSize", aWidth, aHeight); }

    @Implementation
    protected void touchBegan(int aPointerId, float aX, float aY) { log("touchBegan", aPointerId, aX, aY); }

    @Implementation
    protected void touchEnded(int aPointerId, float aX, float aY, int aTapCount) {
        log("touchEnded", aPointerId, aX, aY, aTapCount);
    }

    @Implementation
    protected void touchMoved(int aPointerId, float aX, float aY) { log("touchMoved", aPointerId, aX, aY); }

    @Implementation
    protected void addTouchPoint(int aId, float aX, float aY) { log("addTouchPoint", aId, aX, aY); }

    @Implementation
    protected void keyDown(int aKeyCode, int aChar) { log("keyDown", aKeyCode, aChar); }

    @Implementation
    protected void keyUp(int aKeyCode, int aChar) { log("keyUp", aKeyCode, aChar); }

    @Implementation
    protected void updateRotation(float dt, float ax, float ay, float az, float rotation) {
        log("updateRotation", dt, ax, ay, az, rotation);
    }

    @Implementation
    protected void onImageSavedToGallery(boolean aSuccess) { log("onImageSavedToGallery", aSuccess); }

    /** Writes the image file, then tells the view it is written, as the engine does. */
    @Implementation
    protected void flushImageToDisk(String aFileName) {
        log("flushImageToDisk", aFileName);
        try {
            new File(aFileName).createNewFile();
        } catch (IOException e) {
            // A failed createNewFile is only logged; saveToGalleryDone still runs with the same
            // name, so the view is told the file is saved either way, and a created file is empty.
            Log.w(TAG, "Cannot write " + aFileName);
        }
        m_RealView.saveToGalleryDone(aFileName);
    }
}
