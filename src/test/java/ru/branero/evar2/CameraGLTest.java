package ru.branero.evar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.branero.evi.app.StandardActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraGLTest {
    /** Creates a camera on another thread, as the engine does, and answers request 55 from the UI thread. */
    private static boolean answerPermission(Activity aActivity, int aResult) throws InterruptedException {
        Object before = shadowOf(aActivity).getLastRequestedPermission();
        Thread engine = new Thread(new Runnable() {
            @Override
            public void run() {
                new Camera2GL(aActivity);
            }
        });
        engine.start();
        for (int i = 0; i < 500 && shadowOf(aActivity).getLastRequestedPermission() == before; i++)
            Thread.sleep(10);
        assertEquals(CameraGL.PERMISSION_REQUEST_ID, shadowOf(aActivity).getLastRequestedPermission().requestCode);
        aActivity.onRequestPermissionsResult(CameraGL.PERMISSION_REQUEST_ID,
                new String[]{Manifest.permission.CAMERA}, new int[]{aResult});
        engine.join(5000);
        assertFalse(engine.isAlive());
        return CameraGL.isPermissionGranted();
    }

    @Test
    public void constructorWaitsForThePermissionAnswer() throws Exception {
        Activity activity = Robolectric.buildActivity(StandardActivity.class).setup().get();
        assertEquals(true, answerPermission(activity, PackageManager.PERMISSION_GRANTED));
        assertEquals(false, answerPermission(activity, PackageManager.PERMISSION_DENIED));
    }
}
