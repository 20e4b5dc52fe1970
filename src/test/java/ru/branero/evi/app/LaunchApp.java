package ru.branero.evi.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.HashSet;
import java.util.Set;

/**
 * The start: launches the manifest's launcher activity under Robolectric, gives its view a surface
 * as the window system does, lets the archive load and run, then closes the activity.
 * Run it with `mvn -q test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including the stubs' "Engine" lines, to stdout so the run
        // shows the engine calls.
        ShadowLog.stream = System.out;
        ActivityController<? extends Activity> controller = launch();
        // The cast assumes the manifest's launcher is ActivityEVI; any other launcher class fails
        // here with ClassCastException.
        giveSurface(((ActivityEVI) controller.get()).m_SurfaceViewEVI);
        // Teardown runs only after the surface has been handed over and the workers have finished.
        controller.pause().stop().destroy();
    }

    /** Builds the launcher activity that the manifest names and brings it to resumed. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // This is null when the manifest declares no launcher activity, and the next line then
        // throws NullPointerException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** surfaceCreated, then surfaceChanged with the display size, as the window system does. */
    static void giveSurface(final SurfaceViewEVI aView) throws InterruptedException {
        final ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(aView)).getFakeSurfaceHolder();
        final DisplayMetrics dm = aView.getResources().getDisplayMetrics();
        runWorkers(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy so a callback that adds or removes callbacks cannot break
                // the loop; the order among callbacks is not fixed.
                for (SurfaceHolder.Callback callback : new HashSet<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, 0, dm.widthPixels, dm.heightPixels);
                }
            }
        });
    }

    /** Runs the action, waits for the threads it starts, then runs what they posted to the UI thread. */
    static void runWorkers(Runnable aAction) throws InterruptedException {
        // Snapshot of live threads; any thread missing from it was started by the action.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        aAction.run();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread))
                thread.join(5000);
        // Robolectric's main looper runs posted work only when idled, so this comes after the
        // joins to pick up the workers' posts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
