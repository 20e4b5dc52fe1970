/*
 * Tests SurfaceViewEVI on the launched activity under Robolectric, where the engine shadow logs
 * each native call, so touch routing is checked by looking for those logged lines in
 * ActivityEVITest.engine(). Splash handling is checked by comparing imagesOver counts before and
 * after.
 */
package ru.branero.evi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.branero.evi.app.ActivityEVITest.engine;
import static ru.branero.evi.app.ActivityEVITest.idle;
import static ru.branero.evi.app.ActivityEVITest.imagesOver;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurfaceViewEVITest {
    private SurfaceViewEVI m_View;

    @Before
    public void launch() throws Exception {
        m_View = ActivityEVITest.launch().m_SurfaceViewEVI;
    }

    /**
     * Pointer 0 gets id aId0 at (10, 20) and pointer 1 gets id aId1 at (110, 120), so ids and
     * indexes differ whenever the ids are not 0 and 1. The float coordinates appear in the log as
     * 10.0, 110.0 and so on.
     */
    static MotionEvent twoPointers(int aAction, int aId0, int aId1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i == 0 ? aId0 : aId1;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 100 * i;
            coords[i].y = 20 + 100 * i;
        }
        return MotionEvent.obtain(0, 0, aAction, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingerMoveSendsEachPointerWithItsOwnId() {
        // With ids 3 and 7, the first pointer is expected as touchMoved(3, ...) and the second as
        // addTouchPoint(7, ...); ids equal to indexes could not tell an id from an index.
        m_View.onTouchEvent(twoPointers(MotionEvent.ACTION_MOVE, 3, 7));
        assertTrue(engine().contains("touchMoved(3, 10.0, 20.0)"));
        assertTrue(engine().contains("addTouchPoint(7, 110.0, 120.0)"));
    }

    @Test
    public void splashShownTwiceThenHiddenLeavesNoSplash() {
        // Count taken before any splash calls; the same count must hold after two shows and one
        // hide, so a repeated show must not leave a second splash behind.
        int launch = imagesOver(m_View);
        m_View.showSplashScreen();
        m_View.showSplashScreen();
        m_View.hideSplashScreen();
        // Runs work posted to the main looper so that the hide has taken effect before counting.
        idle();
        assertEquals(launch, imagesOver(m_View));
    }
}
