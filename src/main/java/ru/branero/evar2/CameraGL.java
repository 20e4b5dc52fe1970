/*
 * Base for camera sources that feed an external GL texture and a byte-buffer listener. Static
 * fields hold the activity used to ask for the CAMERA permission and the answer, which arrives
 * through onPermissionResponseReceived; the constructor checks or requests that permission before
 * a subclass opens a device. Each instance owns the SurfaceTexture created by setExternalTexture,
 * into which subclasses stream; updateExternalTexture latches the newest frame and stop() releases
 * it. getOptimalResolution is the size selector subclasses use to pick an output size.
 */
package ru.branero.evar2;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.List;

public abstract class CameraGL {
    private static final String TAG = "CameraGL";

    /**
     * Must be set before any instance is constructed, or the permission is treated as denied.
     */
    public static Activity m_Activity = null;
    public static final int PERMISSION_REQUEST_ID = 55;
    /**
     * Volatile because it is written by the permission answer and polled by the waiting
     * constructor on another thread.
     */
    private static volatile boolean m_PermissionResponseReceived = false;
    private static volatile boolean m_PermissionGranted = false;

    public static void setActivity(Activity aActivity) {
        m_Activity = aActivity;
    }

    /**
     * The answer is written before the flag, so a waiting constructor that sees the flag also sees
     * the answer.
     */
    public static void onPermissionResponseReceived(boolean aGranted) {
        android.util.Log.i("Permission responce received: ", Boolean.toString(aGranted));
        m_PermissionGranted = aGranted;
        m_PermissionResponseReceived = true;
    }

    public static boolean isPermissionGranted() {
        return m_PermissionGranted;
    }

    public CameraGL(){
        Log.i(TAG, "Creating...");
        // Reset so that an answer left over from an earlier instance does not end this instance's
        // wait.
        m_PermissionResponseReceived = false;
        if (m_Activity == null) {
            Log.e(TAG, "Permission cannot be granted: Activity not specified!");
            m_PermissionGranted = false;
        } else if (ContextCompat.checkSelfPermission(m_Activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Request for permission...");
            m_PermissionGranted = false;
            // The request is asynchronous; its result reaches the activity tagged with
            // PERMISSION_REQUEST_ID.
            ActivityCompat.requestPermissions(m_Activity, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_ID);
            // Block until onPermissionResponseReceived is called, except on the UI thread, where
            // the answer cannot arrive while it waits: there the permission stays false.
            try {
                // An interrupt ends the wait with the permission still false.
                while (m_PermissionResponseReceived == false && Looper.myLooper() != Looper.getMainLooper()) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException ie) {}
        } else {
            Log.i(TAG, "Permission granted!");
            m_PermissionGranted = true;
        }

    }

    /**
     * Called on whatever thread the subclass delivers frames from; in Camera2GL that is its
     * background thread.
     */
    interface BufferAvailableListener {
        void onBufferAvailable(ByteBuffer aBuffer);
    }

    public void setBufferAvailableListener(BufferAvailableListener aListener) {
        m_BufferAvailableListener = aListener;
    }

    protected BufferAvailableListener m_BufferAvailableListener;
    protected SurfaceTexture m_SurfaceTexture;

    abstract boolean start();
    abstract void pause();
    abstract void resume();

    protected int m_Width = 0;
    protected int m_Height = 0;
    protected int m_Stride = 0;
    protected int m_Channels = 0;
    protected double m_FocalX = 0.0;
    protected double m_FocalY = 0.0;
    protected int m_Orientation = 0;

    /**
     * Replaces and releases any earlier texture; it must precede start(), which sizes and wraps
     * this texture.
     */
    public boolean setExternalTexture(int aTexId) {
        if (m_SurfaceTexture != null)
            m_SurfaceTexture.release();
        m_SurfaceTexture = new SurfaceTexture(aTexId);
        return true;
    }

    /**
     * updateTexImage must run on the thread where the GL context that owns the texture is current.
     */
    public void updateExternalTexture() {
        if (m_SurfaceTexture != null)
            m_SurfaceTexture.updateTexImage();
    }

    public void stop() {
        if (m_SurfaceTexture != null)
            m_SurfaceTexture.release();
        m_SurfaceTexture = null;
    }

    /**
     * For manufacturer "acme" and model "X1" the result is "Acme X1"; a model that already starts
     * with the manufacturer string, case-sensitively, is returned alone.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives ""; otherwise only the first character is raised to upper case.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * As a non-static inner class, each instance needs an enclosing CameraGL, which is why
     * Camera2GL creates them inside its constructor.
     */
    public class Resolution {
        public int width = 0;
        public int height = 0;

        public Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Two passes: first among sizes within 0.1 of the target aspect ratio, then, if none qualify,
     * among all sizes, each time keeping the height closest to h.
     */
    protected Resolution getOptimalResolution(List<Resolution> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Resolution optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        for (Resolution size : sizes) {
            double ratio = (double) size.width / size.height;
            // With a 16:9 target of 1.778, a 4:3 size at 1.333 differs by 0.44 and is skipped,
            // while 1.75 passes.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // The strict comparison keeps the earliest of several sizes with equal height
            // difference.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Resolution size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }
}
