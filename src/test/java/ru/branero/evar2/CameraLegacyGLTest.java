/*
 * Tests CameraLegacyGL on a 1280x720 mdpi screen against one fake legacy camera, id 0, whose
 * Parameters the setup fills with preview sizes, frame rates, fps ranges, focus modes, focal
 * length and view angles. ShadowCamera hands that same Parameters object to later opens, so the
 * tests read the settings the constructor chose straight from m_Parameters. lastLog returns the
 * newest CameraLegacyGL log line with a given prefix, or null if there is none.
 */
package ru.branero.evar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import ru.branero.evi.app.StandardActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
public class CameraLegacyGLTest {
    /** Camera 0's parameters, which ShadowCamera keeps for every later open of that id. */
    private Camera.Parameters m_Parameters;

    @Before
    public void addCamera() {
        Activity activity = Robolectric.buildActivity(StandardActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The mounting angle that the constructor is expected to copy into m_Orientation.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // The camera is opened and released only to get hold of the Parameters object that the
        // shadow keeps for id 0.
        Camera camera = Camera.open(0);
        m_Parameters = camera.getParameters();
        camera.release();
        // Offers the exact screen size 1280x720 among larger and smaller sizes, so the default
        // pick can be told apart from the device-specific ones below.
        m_Parameters.set("preview-size-values", "2560x1440,1920x1080,1280x720,640x480,320x240");
        m_Parameters.set("preview-frame-rate-values", "15,30,24");
        m_Parameters.set("preview-fps-range-values", "(15000,15000),(10000,30000),(24000,30000),(30000,30000)");
        m_Parameters.set("focus-mode-values", "auto,continuous-video");
        m_Parameters.set("focal-length", "4.0");
        m_Parameters.set("horizontal-view-angle", "60");
        m_Parameters.set("vertical-view-angle", "40");
    }

    private static String lastLog(String aPrefix) {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CameraLegacyGL"))
            if (item.msg.startsWith(aPrefix))
                found = item.msg;
        return found;
    }

    @Test
    public void constructorChoosesTheCameraSettings() {
        CameraLegacyGL camera = new CameraLegacyGL(0);
        assertEquals(1, CameraLegacyGL.camerasCount());
        assertEquals(90, camera.m_Orientation);
        assertEquals("1280x720", m_Parameters.get("preview-size"));
        assertEquals(ImageFormat.NV21, m_Parameters.getPreviewFormat());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, m_Parameters.getFocusMode());
        // The highest of the offered rates 15, 30 and 24 is expected, and the one range fixed at
        // 30 fps.
        assertEquals(30, m_Parameters.getPreviewFrameRate());
        assertEquals("30000,30000", m_Parameters.get("preview-fps-range"));
        // With the 60° horizontal angle, the half angle is π/6, so focalX = 1 / (2·tan 30°) ≈
        // 0.866. focalY scales that by 1280/720, giving ≈ 1.540.
        double focalX = 1.0 / (2.0 * Math.tan(Math.PI / 6.0));
        assertEquals(focalX, camera.m_FocalX, 1e-6);
        assertEquals(focalX * 1280 / 720, camera.m_FocalY, 1e-6);
        // NV21 uses 12 bits per pixel, so 1280 × 720 × 12 / 8 = 1,382,400 bytes.
        assertEquals("Buffer data size = " + 1280 * 720 * 12 / 8, lastLog("Buffer data size"));

        // On EPSON embt2 the preview drops to 320x240 and the focal values take the fixed 1.125
        // and 1.5 instead of the values derived from the angles.
        ShadowBuild.setManufacturer("EPSON");
        ShadowBuild.setModel("embt2");
        camera = new CameraLegacyGL(0);
        assertEquals("320x240", m_Parameters.get("preview-size"));
        assertEquals(1.125, camera.m_FocalX, 0);
        assertEquals(1.5, camera.m_FocalY, 0);

        // samsung SM-T110 is expected to get 640x480 rather than the screen-sized preview.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-T110");
        new CameraLegacyGL(0);
        assertEquals("640x480", m_Parameters.get("preview-size"));

        ShadowBuild.setManufacturer("Google");
        // Without continuous-video among the focus modes, auto is expected.
        m_Parameters.set("focus-mode-values", "fixed,auto");
        new CameraLegacyGL(0);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, m_Parameters.getFocusMode());
    }

    @Test
    public void textureAndLifecycleReachTheCamera() {
        CameraLegacyGL camera = new CameraLegacyGL(0);
        Camera device = ReflectionHelpers.getField(camera, "m_Camera");
        // Texture name 3 is accepted while the camera is open and gives it a SurfaceTexture.
        assertTrue(camera.setExternalTexture(3));
        assertNotNull(camera.m_SurfaceTexture);
        camera.pause();
        assertEquals("Paused!", lastLog("Paused!"));
        camera.stop();
        assertFalse(shadowOf(device).isPreviewing());
        // stop ends the preview and drops the SurfaceTexture.
        assertNull(camera.m_SurfaceTexture);
        camera.destroy();
        assertTrue(shadowOf(device).isReleased());
        // Once destroy has released the device, attaching a texture fails.
        assertFalse(camera.setExternalTexture(3));
    }
}
