/*
 * Tests CameraGL's static permission handling and two helpers through Camera2GL and
 * CameraLegacyGL. Because the permission state is static, the tests build cameras in three ways:
 * on a worker thread, to see the constructor block until onRequestPermissionsResult answers
 * PERMISSION_REQUEST_ID; on the UI thread, to see it return without waiting; and with no activity,
 * to see the legacy camera refuse texture and start. camera() builds an instance against the
 * application with the static activity cleared, only to reach getDeviceName and
 * getOptimalResolution.
 */
package ru.branero.evar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

import ru.branero.evi.app.StandardActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraGLTest {
    /** Creates a camera on another thread, as the engine does, and answers request 55 from the UI thread. */
    private static boolean answerPermission(Activity aActivity, int aResult) throws InterruptedException {
        // The last request seen before the worker starts, so the polling loop can tell when the
        // constructor has made a new one.
        Object before = shadowOf(aActivity).getLastRequestedPermission();
        Thread engine = new Thread(new Runnable() {
            @Override
            public void run() {
                new Camera2GL(aActivity);
            }
        });
        engine.start();
        // Polls for up to 500 × 10 ms = 5 s for the worker's constructor to request the
        // permission.
        for (int i = 0; i < 500 && shadowOf(aActivity).getLastRequestedPermission() == before; i++)
            Thread.sleep(10);
        assertEquals(CameraGL.PERMISSION_REQUEST_ID, shadowOf(aActivity).getLastRequestedPermission().requestCode);
        // The answer is given from the test thread, which stands in for the UI thread that
        // normally receives permission results.
        aActivity.onRequestPermissionsResult(CameraGL.PERMISSION_REQUEST_ID,
                new String[]{Manifest.permission.CAMERA}, new int[]{aResult});
        engine.join(5000);
        // The worker must have finished, which shows the constructor returned once the answer
        // arrived.
        assertFalse(engine.isAlive());
        return CameraGL.isPermissionGranted();
    }

    @Test
    public void constructorWaitsForThePermissionAnswer() throws Exception {
        Activity activity = Robolectric.buildActivity(StandardActivity.class).setup().get();
        assertEquals(true, answerPermission(activity, PackageManager.PERMISSION_GRANTED));
        // The same activity is asked a second time. A denial after an earlier grant must leave
        // isPermissionGranted false, so the static state follows the latest answer.
        assertEquals(false, answerPermission(activity, PackageManager.PERMISSION_DENIED));
    }

    @Test
    public void onTheUiThreadTheRequestIsMadeWithoutWaiting() throws Exception {
        Activity activity = Robolectric.buildActivity(StandardActivity.class).setup().get();
        // A wait on the UI thread would never see the answer: this thread gives it late instead.
        Thread late = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    CameraGL.onPermissionResponseReceived(true);
                } catch (InterruptedException e) {}
            }
        });
        late.start();
        // Built on the test thread, so the constructor must return long before the answer arrives
        // 3 s later.
        new Camera2GL(activity);
        boolean granted = CameraGL.isPermissionGranted();
        // Interrupting makes the late thread's sleep throw, so the answer is usually never given
        // and cannot leak into later tests.
        late.interrupt();
        late.join();
        assertEquals(CameraGL.PERMISSION_REQUEST_ID, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Read before any answer could come, so false shows that the constructor did not wait.
        assertFalse(granted);
    }

    @Test
    public void permissionIsCheckedAndWithoutItNothingOpens() {
        Activity activity = Robolectric.buildActivity(StandardActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        new Camera2GL(activity);
        assertTrue(CameraGL.isPermissionGranted());
        // No request is recorded because the permission was already held.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // With no activity set, permission cannot be checked and isPermissionGranted reports
        // false; the legacy camera then refuses both texture and start.
        CameraGL.setActivity(null);
        CameraLegacyGL camera = new CameraLegacyGL(0);
        assertFalse(CameraGL.isPermissionGranted());
        assertFalse(camera.setExternalTexture(1));
        assertFalse(camera.start());
    }

    private static CameraGL camera() {
        // Clears the static activity left by earlier tests before building a camera on the
        // application context.
        CameraGL.setActivity(null);
        return new Camera2GL(RuntimeEnvironment.getApplication());
    }

    @Test
    public void deviceNameNamesTheBrandOnceCapitalised() {
        // Each row is manufacturer, model and expected name. The brand is capitalised and put in
        // front unless the model already begins with it, ignoring case: "motorola" with "motorola
        // edge" gives "Motorola edge", while "samsung" with "SM-T110" gives "Samsung SM-T110".
        String[][] cases = {{"Google", "Pixel 7", "Google Pixel 7"}, {"samsung", "SM-T110", "Samsung SM-T110"},
                {"HTC", "HTC One", "HTC One"}, {"motorola", "motorola edge", "Motorola edge"}};
        for (String[] c : cases) {
            ShadowBuild.setManufacturer(c[0]);
            ShadowBuild.setModel(c[1]);
            assertEquals(c[2], camera().getDeviceName());
        }
    }

    @Test
    public void optimalResolutionKeepsTheRatioThenTheNearestHeight() {
        CameraGL camera = camera();
        CameraGL.Resolution[] sizes = {camera.new Resolution(1920, 1080), camera.new Resolution(640, 480),
                camera.new Resolution(1280, 720), camera.new Resolution(1280, 960)};
        // A 1280x720 target keeps the 16:9 sizes 1920x1080 and 1280x720 and picks the one with the
        // nearest height, 720.
        assertEquals(sizes[2], camera.getOptimalResolution(Arrays.asList(sizes), 1280, 720));
        // A 1280x960 target keeps the 4:3 sizes 640x480 and 1280x960 and picks 1280x960.
        assertEquals(sizes[3], camera.getOptimalResolution(Arrays.asList(sizes), 1280, 960));
        // A 5000x500 target matches no ratio, and 640x480 is expected, 480 being the height
        // nearest 500.
        assertEquals(sizes[1], camera.getOptimalResolution(Arrays.asList(sizes), 5000, 500));
        assertNull(camera.getOptimalResolution(null, 1280, 720));
    }
}
