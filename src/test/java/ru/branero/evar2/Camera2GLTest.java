/*
 * Builds fake camera2 devices through Robolectric's shadow characteristics, opens a Camera2GL
 * against a started StandardActivity that already holds camera permission, and reads its private
 * fields by reflection. A test must add its cameras before open, because the constructor picks the
 * device; open then runs the main looper and attaches texture 1 before start is called. The
 * streaming test also drains the camera's background looper, where the capture session and request
 * appear, and checks the logged pause and resume messages.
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
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.branero.evi.app.StandardActivity;

@RunWith(RobolectricTestRunner.class)
public class Camera2GLTest {
    /**
     * Created again for each test by grantCamera, so cameras added to its camera manager do not
     * outlive a test.
     */
    private Activity m_Activity;

    @Before
    public void grantCamera() {
        m_Activity = Robolectric.buildActivity(StandardActivity.class).setup().get();
        // With CAMERA granted before any Camera2GL is built, the constructor finds the permission
        // already held and makes no request.
        shadowOf(m_Activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Adds a camera facing aFacing with these YUV sizes; no sizes leaves it without a stream map. */
    void addCamera(String aId, int aFacing, Size... aYuvSizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, aFacing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // Leaving SCALER_STREAM_CONFIGURATION_MAP unset lets a test describe a camera that offers
        // no stream sizes at all.
        if (aYuvSizes.length > 0) {
            StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
            for (Size size : aYuvSizes)
                map.addOutputSize(ImageFormat.YUV_420_888, size);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        }
        // These values are the same for every fake camera, so only the facing and the YUV sizes
        // tell the cameras apart.
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30)});
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.0f, 4.5f));
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(4032, 3024));
        // Registers the camera with the activity's camera manager under aId; the id is what the
        // tests later compare against m_Device.getId().
        shadowOf((CameraManager) m_Activity.getSystemService(Context.CAMERA_SERVICE)).addCamera(aId, characteristics);
    }

    Camera2GL open() {
        Camera2GL camera = new Camera2GL(m_Activity);
        // Runs any work left queued on the main looper before the texture is attached.
        shadowOf(Looper.getMainLooper()).idle();
        camera.setExternalTexture(1);
        return camera;
    }

    @Test
    public void startAfterStopAnswersFalse() {
        addCamera("0", CameraMetadata.LENS_FACING_BACK, new Size(1280, 720));
        Camera2GL camera = open();
        // The first start succeeds. After stop, attaching a texture again is not enough for start
        // to succeed a second time.
        assertTrue(camera.start());
        camera.stop();
        camera.setExternalTexture(1);
        assertFalse(camera.start());
    }

    @Test
    public void opensTheBackCameraNearest720pAndStreamsToTextureAndReader() throws Exception {
        // Camera 0 faces front and camera 1 faces back with no stream map. That leaves camera 2 as
        // the only back camera with YUV sizes, which is why its id is expected.
        addCamera("0", CameraMetadata.LENS_FACING_FRONT, new Size(1280, 720));
        addCamera("1", CameraMetadata.LENS_FACING_BACK);
        addCamera("2", CameraMetadata.LENS_FACING_BACK, new Size(1920, 1080), new Size(1280, 960), new Size(1280, 720), new Size(640, 480));
        Camera2GL camera = open();
        assertEquals("2", camera.m_Device.getId());
        assertTrue(camera.start());
        ImageReader reader = ReflectionHelpers.getField(camera, "m_ImageReader");
        // Among 1920x1080, 1280x960, 1280x720 and 640x480, the chosen size is 1280x720: it has the
        // 16:9 ratio of the target and its height is nearest to 720.
        assertEquals(1280, reader.getWidth());
        assertEquals(720, reader.getHeight());
        // Robolectric's images have no planes, so no frame can reach the buffer listener: the
        // reader's listener is what the code hands on.
        assertNotNull(ReflectionHelpers.getField(reader, "mListener"));
        ShadowLooper background = shadowOf(((Handler) ReflectionHelpers.getField(camera, "m_BackgroundHandler")).getLooper());
        // The capture session and request are set up by work on the background handler's looper,
        // so that looper is drained before they are checked.
        background.idle();
        assertNotNull(camera.m_CaptureSession);
        CaptureRequest.Builder request = ReflectionHelpers.getField(camera, "m_CaptureRequestBuilder");
        assertEquals(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON, (int) request.get(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE));

        Collection<Surface> targets = request.build().getTargets();
        // Exactly two targets are expected: the image reader's surface and a surface for the
        // camera's SurfaceTexture.
        assertEquals(2, targets.size());
        assertTrue(targets.contains(reader.getSurface()));
        // A Surface does not expose its SurfaceTexture, so the match relies on the name that
        // Surface.toString prints.
        assertTrue(targets.toString().contains("name=" + camera.m_SurfaceTexture + " "));

        camera.pause();
        camera.resume();
        background.idle();
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Camera2GL"))
            log.add(item.msg);
        // Only the last five messages are compared, so log lines from opening and starting do not
        // matter.
        assertEquals(List.of("Resumed!", "Pausing...", "Paused!", "Resuming...", "Resumed!"), log.subList(log.size() - 5, log.size()));
        camera.stop();
        // stop is expected to clear the device reference.
        assertNull(camera.m_Device);
    }
}
