/*
 * Tests ActivityEVI and SurfaceViewEVI with the engine's calls read back as log lines tagged
 * Engine: each test drives the activity or view, then compares what engine() returns. LaunchApp
 * supplies the started activity, gives the view a surface and runs queued worker jobs. The tests
 * cover window flags, the launch image over the view until the archive runs, lifecycle forwarding,
 * gyroscope, touch and key input, the exit dialog and the deferred save-to-gallery request.
 * Several helpers are static so that EngineCallsTest can reuse them.
 */
package ru.branero.evi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityEVITest {
    /** What reached the engine: the stand-in's log lines. */
    static List<String> engine() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
            calls.add(item.msg);
        return calls;
    }

    /** The image views over the SurfaceViewEVI in its parent. */
    static int imagesOver(SurfaceViewEVI aView) {
        ViewGroup parent = (ViewGroup) aView.getParent();
        int images = 0;
        // Counts only the children after the view in its parent, which are the ones drawn over it.
        for (int i = parent.indexOfChild(aView) + 1; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i) instanceof ImageView)
                images++;
        return images;
    }

    static ActivityEVI launch() throws Exception {
        return (ActivityEVI) LaunchApp.launch().get();
    }

    static void idle() {
        // Runs what the code under test posted to the main looper, such as dialog dismissal and UI
        // changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchCoversTheViewUntilTheArchiveRuns() throws Exception {
        ActivityEVI activity = launch();
        SurfaceViewEVI view = activity.m_SurfaceViewEVI;
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        // Masks just these two flags, so other window flags do not affect the check.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                window.flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        View decor = activity.getWindow().getDecorView();
        // Clearing the UI flags and dispatching the change shows that the activity puts immersive
        // sticky mode back.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        // At launch the view is covered by exactly one image until a surface arrives.
        assertEquals(1, imagesOver(view));
        // onNativeCreate receives the application's AssetManager, which is logged through its
        // toString.
        assertTrue(engine().contains("onNativeCreate(" + RuntimeEnvironment.getApplication().getAssets() + ")"));

        LaunchApp.giveSurface(view);
        assertTrue(engine().containsAll(List.of("loadArchive()", "runArchive()")));
        // Once the archive loads and runs, the launch image is removed.
        assertEquals(0, imagesOver(view));
    }

    @Test
    public void epsonGlassesGetTheirWindowFlag() throws Exception {
        for (String device : new String[]{"embt2", "bt2pro", "generic"}) {
            ShadowBuild.setDevice(device);
            int flags = launch().getWindow().getAttributes().flags;
            // Flag bit 0x80000000 is expected only for the embt2 and bt2pro devices, not for
            // generic.
            assertEquals(device, !device.equals("generic"), (flags & 0x80000000) != 0);
        }
    }

    /** The engine's stand-in, with an archive that can be missing. */
    @Implements(SurfaceViewEVI.class)
    public static class ShadowMissingArchive extends ShadowSurfaceViewEVI {
        /**
         * Static and set by the test before each surface is given, so the test decides whether the
         * next load finds the archive.
         */
        static boolean s_Present;

        @Implementation
        protected boolean loadArchive() {
            // The parent's call still logs loadArchive(), so the load count can be checked.
            super.loadArchive();
            return s_Present;
        }
    }

    @Test
    @Config(shadows = ShadowMissingArchive.class)
    public void archiveLoadsOnceAndTheLaunchImageStaysWithoutIt() throws Exception {
        SurfaceViewEVI view = launch().m_SurfaceViewEVI;
        ShadowMissingArchive.s_Present = false;
        LaunchApp.giveSurface(view);
        assertEquals(1, imagesOver(view));
        // With the archive absent, the image stays and runArchive is never called.
        assertFalse(engine().contains("runArchive()"));

        ShadowMissingArchive.s_Present = true;
        LaunchApp.giveSurface(view);
        LaunchApp.giveSurface(view);
        assertEquals(0, imagesOver(view));
        // The failed load and the first successful load make two; the third surface does not load
        // the archive again.
        assertEquals(2, Collections.frequency(engine(), "loadArchive()"));
        // Every one of the three surfaces still reaches the engine as a window, reported with a
        // null argument.
        assertEquals(3, Collections.frequency(engine(), "onNativeWindowCreated(null)"));
        view.surfaceDestroyed(null);
        assertEquals("onNativeWindowDestroyed()", engine().get(engine().size() - 1));
    }

    static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    @Test
    public void lifecycleReachesTheEngineAndTheRotationListenerFollowsIt() throws Exception {
        // The gyroscope is added before launch so that a default sensor exists when the listener
        // registers on resume.
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        ActivityController<?> controller = LaunchApp.launch();
        SensorRotationListener listener = ((ActivityEVI) controller.get()).m_SurfaceViewEVI.m_SensorRotationListener;
        assertTrue(sensors().hasListener(listener));
        controller.pause();
        // Pausing the activity unregisters the listener from the sensor manager.
        assertFalse(sensors().hasListener(listener));
        controller.stop().restart().resume().pause().stop().destroy();
        List<String> lifecycle = new ArrayList<>();
        for (String call : engine())
            if (!call.startsWith("onNativeCreate"))
                lifecycle.add(call);
        assertEquals(List.of("onNativeStart()", "onNativeResume()", "onNativePause()", "onNativeStop()",
                "onNativeRestart()", "onNativeStart()", "onNativeResume()", "onNativePause()", "onNativeStop()",
                "onNativeDestroy()"), lifecycle);
    }

    @Test
    public void gyroscopeEventsReachUpdateRotation() throws Exception {
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors().addSensor(gyroscope);
        int orientation = launch().m_SurfaceViewEVI.getSurfaceOrientation();
        float[] speeds = {0.5f, -1.0f, 2.0f};
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, speeds).setTimestamp(1000000000L).build());
        // Timestamps 1.0 s and 1.25 s give dt = 0.0 for the first event after resume and 0.25 for
        // the second. The orientation is logged as a float.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, speeds).setTimestamp(1250000000L).build());
        List<String> calls = engine();
        assertEquals("updateRotation(0.0, 0.5, -1.0, 2.0, " + (float) orientation + ")", calls.get(calls.size() - 2));
        assertEquals("updateRotation(0.25, 0.5, -1.0, 2.0, " + (float) orientation + ")", calls.get(calls.size() - 1));
    }

    static MotionEvent touch(long aTime, int aAction, float aX) {
        // A single-pointer event at (aX, 40) with down time 0 and no meta state.
        return MotionEvent.obtain(0, aTime, aAction, aX, 40, 0);
    }

    @Test
    public void touchesReachTheEngine() throws Exception {
        SurfaceViewEVI view = launch().m_SurfaceViewEVI;
        view.onTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 10));
        // The pointer index 1 is packed into the action's pointer-index bits. twoPointers supplies
        // pointer 0 at (10, 20) and pointer 1 at (110, 120), as the expected lines show.
        view.onTouchEvent(SurfaceViewEVITest.twoPointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 1));
        view.onTouchEvent(SurfaceViewEVITest.twoPointers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 1));
        // The second pointer's down and up are each followed by addTouchPoint for pointer 0, which
        // stays down. The pointer that lifts reports 0 taps.
        assertEquals(List.of("touchBegan(0, 10.0, 40.0)", "touchBegan(1, 110.0, 120.0)", "addTouchPoint(0, 10.0, 20.0)",
                "touchEnded(1, 110.0, 120.0, 0)", "addTouchPoint(0, 10.0, 20.0)"), engine().subList(engine().size() - 5, engine().size()));
    }

    @Test
    public void tapsCountZeroOneAndTwo() throws Exception {
        SurfaceViewEVI view = launch().m_SurfaceViewEVI;
        view.onTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 10));
        view.onTouchEvent(touch(50, MotionEvent.ACTION_UP, 10));
        view.onTouchEvent(touch(150, MotionEvent.ACTION_DOWN, 10));
        view.onTouchEvent(touch(200, MotionEvent.ACTION_UP, 10));
        view.onTouchEvent(touch(2000, MotionEvent.ACTION_DOWN, 10));
        view.onTouchEvent(touch(2050, MotionEvent.ACTION_CANCEL, 10));
        List<String> ended = new ArrayList<>();
        for (String call : engine())
            if (call.startsWith("touchEnded"))
                ended.add(call);
        // The last number is the tap count. The first tap counts 1. The tap starting 100 ms after
        // it counts 2. A press at 2000 ms that is cancelled counts 0.
        assertEquals(List.of("touchEnded(0, 10.0, 40.0, 1)", "touchEnded(0, 10.0, 40.0, 2)", "touchEnded(0, 10.0, 40.0, 0)"), ended);
    }

    @Test
    public void keysReachTheEngine() throws Exception {
        SurfaceViewEVI view = launch().m_SurfaceViewEVI;
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        view.onKeyMultiple(KeyEvent.KEYCODE_B, 2, new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_B, 2));
        // 'a' is key code 29 with character 97. One ACTION_MULTIPLE for 'b' with repeat 2 becomes
        // two down and up pairs of 30 and 98.
        assertEquals(List.of("keyDown(29, 97)", "keyUp(29, 97)", "keyDown(30, 98)", "keyUp(30, 98)", "keyDown(30, 98)", "keyUp(30, 98)"),
                engine().subList(engine().size() - 6, engine().size()));
    }

    @Test
    public void unknownKeyWithCharactersSendsItsFirstCodePoint() throws Exception {
        SurfaceViewEVI view = launch().m_SurfaceViewEVI;
        // This constructor builds an ACTION_MULTIPLE event with an unknown key code and a string
        // of characters. The surrogate pair forms code point 128512, which is the only code point
        // sent; "x" is dropped.
        view.dispatchKeyEvent(new KeyEvent(0, "\uD83D\uDE00x", 0, 0));
        assertEquals(List.of("keyDown(0, 128512)", "keyUp(0, 128512)"), engine().subList(engine().size() - 2, engine().size()));
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        ActivityEVI activity = launch();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Do you want to exit?", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        // The negative button only dismisses the dialog, and the activity keeps running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The positive button, "Yes", finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requestSeventyRunsTheDeferredSaveOnlyOnAGrant() throws Exception {
        ActivityEVI activity = launch();
        final String path = new File(activity.getCacheDir(), "photo.jpg").getPath();
        activity.m_SurfaceViewEVI.saveToGalleryRequest(path);
        idle();
        final String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A denial on the save request and a grant on another request code, 12, must not run the
        // save.
        activity.onRequestPermissionsResult(SurfaceViewEVI.SAVE_TO_GALLERY_PERMISSION_REQUEST_ID, permission,
                new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(12, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(engine().contains("flushImageToDisk(" + path + ")"));
        // Only a grant on the save request runs the deferred save; it runs as a worker job, which
        // runWorkers carries out.
        LaunchApp.runWorkers(() -> activity.onRequestPermissionsResult(
                SurfaceViewEVI.SAVE_TO_GALLERY_PERMISSION_REQUEST_ID, permission, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertTrue(engine().contains("flushImageToDisk(" + path + ")"));
    }
}
