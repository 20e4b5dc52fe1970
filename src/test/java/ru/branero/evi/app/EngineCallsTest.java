/*
 * Calls SurfaceViewEVI's engine-facing methods directly on a launched ActivityEVI, runs the main
 * looper so their posted work reaches the UI, then checks the visible result: images over the
 * surface, started intents, broadcasts, dialogs, soft-keyboard state or the Engine log lines. It
 * reuses ActivityEVITest's launch, engine, imagesOver and idle helpers, and LaunchApp.runWorkers
 * for the save that runs as a worker job.
 */
package ru.branero.evi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.branero.evi.app.ActivityEVITest.engine;
import static ru.branero.evi.app.ActivityEVITest.idle;
import static ru.branero.evi.app.ActivityEVITest.imagesOver;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.io.File;
import java.util.List;

/** The calls that the engine makes into the app, made here as the engine would. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    /**
     * Launched again before each test, so dialogs, intents and log lines start from a fresh
     * activity.
     */
    private ActivityEVI m_Activity;
    private SurfaceViewEVI m_View;

    @Before
    public void launch() throws Exception {
        m_Activity = ActivityEVITest.launch();
        m_View = m_Activity.m_SurfaceViewEVI;
    }

    @Test
    public void splashScreenCoversAndUncoversTheView() {
        // A baseline, because the launch image is still over the view when no surface has been
        // given.
        int launch = imagesOver(m_View);
        m_View.showSplashScreen();
        idle();
        assertEquals(launch + 1, imagesOver(m_View));
        m_View.hideSplashScreen();
        idle();
        assertEquals(launch, imagesOver(m_View));
    }

    @Test
    public void openInBrowserViewsTheUrl() {
        m_View.openInBrowser("https://example.com/page");
        idle();
        Intent intent = shadowOf(m_Activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/page"), intent.getData());
    }

    @Test
    public void saveToGalleryWritesScansAndReports() throws Exception {
        final String path = new File(m_Activity.getCacheDir(), "photo.jpg").getPath();
        m_View.saveToGalleryRequest(path);
        idle();
        // Without WRITE_EXTERNAL_STORAGE, the request asks for the permission and writes nothing.
        assertEquals(SurfaceViewEVI.SAVE_TO_GALLERY_PERMISSION_REQUEST_ID, shadowOf(m_Activity).getLastRequestedPermission().requestCode);
        assertFalse(new File(path).exists());

        shadowOf(m_Activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted, the save runs as a worker job, so both the request and the
        // looper run happen inside runWorkers.
        LaunchApp.runWorkers(() -> {
            m_View.saveToGalleryRequest(path);
            idle();
        });
        assertTrue(new File(path).exists());
        // The saved file is announced to the media scanner through a broadcast.
        Intent scan = shadowOf(m_Activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(path)), scan.getData());
        List<String> calls = engine();
        // The engine first writes the image, then learns that the save succeeded.
        assertEquals(List.of("flushImageToDisk(" + path + ")", "onImageSavedToGallery(true)"), calls.subList(calls.size() - 2, calls.size()));
    }

    @Test
    public void sharePhotoOffersTheJpeg() {
        m_View.sharePhoto("/sdcard/photo.jpg");
        idle();
        Intent chooser = shadowOf(m_Activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND with a JPEG type and the file's URI as its stream.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.fromFile(new File("/sdcard/photo.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void screenSizeInMetersAndSurfaceOrientation() {
        DisplayMetrics dm = m_View.getResources().getDisplayMetrics();
        // Pixels divided by dots per inch give inches, and × 0.0254 gives metres; for example, 320
        // px at 160 dpi is 2 in, or 0.0508 m.
        assertEquals(dm.widthPixels / dm.xdpi * 0.0254f, m_View.getScreenMetersWidth(), 1e-6f);
        assertEquals(dm.heightPixels / dm.ydpi * 0.0254f, m_View.getScreenMetersHeight(), 1e-6f);

        Display display = m_Activity.getWindowManager().getDefaultDisplay();
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        // The expected orientation for each rotation: in landscape 0, 0, 180, 180; in portrait 90,
        // 270, 270, 90.
        int[] landscape = {0, 0, 180, 180};
        int[] portrait = {90, 270, 270, 90};
        for (String qualifiers : new String[]{"land", "port"}) {
            // Switches the configuration's orientation qualifier while the display rotation is
            // varied.
            RuntimeEnvironment.setQualifiers("+" + qualifiers);
            for (int i = 0; i < rotations.length; i++) {
                ((ShadowDisplay) shadowOf(display)).setRotation(rotations[i]);
                int expected = qualifiers.equals("land") ? landscape[i] : portrait[i];
                assertEquals(qualifiers + " " + i, expected, m_View.getSurfaceOrientation());
            }
        }
    }

    @Test
    public void fatalDialogFinishesTheActivity() {
        m_View.showDialog("Fatal", "No archive");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Fatal", shadowOf(dialog).getTitle().toString());
        assertEquals("No archive", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // The dialog's negative button finishes the activity instead of just dismissing the
        // dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(m_Activity.isFinishing());
    }

    /** Robolectric's input method manager does not answer toggleSoftInputFromWindow: this hands it on. */
    @Implements(InputMethodManager.class)
    public static class ShadowToggleInputMethodManager extends ShadowInputMethodManager {
        static IBinder s_Token;

        @Implementation
        protected void toggleSoftInputFromWindow(IBinder aToken, int aShowFlags, int aHideFlags) {
            // Records the token so the test can check that the view's own window token was used.
            s_Token = aToken;
            // Passed on to toggleSoftInput, whose shadow tracks whether the soft input is shown.
            toggleSoftInput(aShowFlags, aHideFlags);
        }
    }

    @Test
    @Config(shadows = ShadowToggleInputMethodManager.class)
    public void virtualKeyboardShowsAndHides() {
        InputMethodManager imm = (InputMethodManager) m_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        m_View.showVirtualKeyboard();
        idle();
        // Showing the keyboard also moves focus to the view.
        assertTrue(m_View.isFocused());
        assertEquals(m_View.getWindowToken(), ShadowToggleInputMethodManager.s_Token);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        m_View.hideVirtualKeyboard();
        idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void thirdpartyWindowHandsTheEngineNoSurface() {
        // Before useThirdpartyWindow, no window has been reported, because no surface was given at
        // launch.
        assertFalse(engine().contains("onNativeWindowCreated(null)"));
        m_View.useThirdpartyWindow();
        assertTrue(engine().contains("onNativeWindowCreated(null)"));
    }
}
