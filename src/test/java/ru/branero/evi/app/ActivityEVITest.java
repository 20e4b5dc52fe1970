package ru.branero.evi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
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

    /** The views over the SurfaceViewEVI in its parent. */
    static int imagesOver(SurfaceViewEVI aView) {
        ViewGroup parent = (ViewGroup) aView.getParent();
        int images = 0;
        for (int i = parent.indexOfChild(aView) + 1; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i) instanceof ImageView)
                images++;
        return images;
    }

    @Test
    public void launchCoversTheViewUntilTheArchiveRuns() throws Exception {
        ActivityEVI activity = (ActivityEVI) LaunchApp.launch().get();
        SurfaceViewEVI view = activity.m_SurfaceViewEVI;
        assertEquals(1, imagesOver(view));
        assertTrue(engine().contains("onNativeCreate(" + RuntimeEnvironment.getApplication().getAssets() + ")"));

        LaunchApp.giveSurface(view);
        assertTrue(engine().containsAll(List.of("loadArchive()", "runArchive()")));
        assertEquals(0, imagesOver(view));
    }
}
