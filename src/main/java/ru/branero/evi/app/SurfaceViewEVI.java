/*
 * Hosts a natively rendered app inside an Android SurfaceView, forwarding activity lifecycle
 * calls, surface events, touch input and key input to JNI methods bound by the static block. The
 * owning Activity must call onCreate after the view is attached to a parent and before the surface
 * appears: that shows the launch image, registers the holder callback and creates the native side.
 * surfaceCreated then loads the archive on a worker thread and runs it on the UI thread, removing
 * the launch image on success. Several public methods hand their work to the UI thread with
 * post(). State shared across threads is the m_ArchiveLoaded flag and the deferred save runnable
 * kept during a permission request.
 */
package ru.branero.evi.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import ru.branero.evar2.CameraGL;

public class SurfaceViewEVI extends SurfaceView implements SurfaceHolder.Callback, KeyEvent.Callback {
    /**
     * The detector's listener returns whatever sendEvent returns, which is always true, so
     * onTouchEvent treats the event as consumed and skips the plain call with count 0.
     * onDoubleTapEvent fires for the down, move and up events inside a double tap, so each of
     * those reaches native code with tap count 2.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent aEvent) {
            return sendEvent(aEvent, 1);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent aEvent) {
            return sendEvent(aEvent, 2);
        }
    }

    /**
     * Posted to the UI thread by openInBrowser; the ACTION_VIEW intent opens whichever activity
     * resolves the parsed URL.
     */
    private class OpenInBrowserRunnable implements Runnable {

        private String m_Url;

        public OpenInBrowserRunnable(String url) {
            m_Url = url;
        }

        @Override
        public void run() {
            Log.i(TAG, "Opening link in external browser...");
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(m_Url));
            m_Context.startActivity(i);
        }
    }

    /**
     * Started on a new Thread, never posted, so the native write to disk runs off the UI thread.
     */
    private class SaveToGalleryRunnable implements Runnable {

        private String m_Filepath;

        public SaveToGalleryRunnable(String filepath) {
            m_Filepath = filepath;
        }

        @Override
        public void run() {
            flushImageToDisk(m_Filepath);
        }

    }

    private class SharePhotoRunnable implements Runnable {

        private String m_Filepath;

        public SharePhotoRunnable(String filepath) {
            m_Filepath = filepath;
        }

        @Override
        public void run() {
            Log.i(TAG, "Share image...");
            try {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                Uri uri = Uri.fromFile(new File(m_Filepath));
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType("image/jpeg");
                Intent intent = Intent.createChooser(share, "Share your photo!");
                m_Context.startActivity(intent);
                Log.i(TAG, "Image shared");
            }
            catch (IllegalArgumentException e)
            {
                Log.w(TAG, "Can't share image");
            }
        }
    }

    // Static code block: load native libs here
    static {
        // Runs at class initialization, so every native method below is bound before the
        // constructor runs; a missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("evar2-jni");
        System.loadLibrary("evi_app");
    }

    private static final String TAG = "SurfaceViewEVI";
    /**
     * Matched in the same switch as CameraGL.PERMISSION_REQUEST_ID, so the two values must differ
     * or the duplicate case labels will not compile.
     */
    public static final int SAVE_TO_GALLERY_PERMISSION_REQUEST_ID = 70;

    /**
     * The constructor casts its Context to Activity, so this view must be created with an Activity
     * or it throws ClassCastException.
     */
    Activity m_Context;
    GestureDetector m_GestureDetector;
    SensorRotationListener m_SensorRotationListener;
    DisplayMetrics m_DisplayMetrics;
    /**
     * Decoded once in the constructor and reused by both the launch and the splash image; it stays
     * null when the asset is missing, and then addImageView adds nothing.
     */
    Drawable m_LaunchDrawable = null;
    ImageView m_LaunchScreen = null;
    ImageView m_SplashScreen = null;
    /**
     * Holds only the latest save request made while permission was not yet granted;
     * onRequestPermissionsResult starts it after a grant.
     */
    Runnable m_SaveToGalleryDeferred = null;
    /**
     * Volatile because it is written by the archive worker thread and read on the UI thread in
     * surfaceCreated.
     */
    volatile boolean m_ArchiveLoaded;

    public SurfaceViewEVI(Context aContext) {
        super(aContext);
        Log.i(TAG, "Constructor");

        setFocusable(true);
        setFocusableInTouchMode(true);

        m_Context = (Activity) aContext;
        m_GestureDetector = new GestureDetector(m_Context, new GestureListener());

        m_DisplayMetrics = getResources().getDisplayMetrics();

        m_SensorRotationListener = new SensorRotationListener(m_Context, this);

        // AssetManager.open throws IOException for a missing asset, which leaves m_LaunchDrawable
        // null.
        try {
            InputStream is = m_Context.getAssets().open("launch.png");
            if (is != null) {
                m_LaunchDrawable = Drawable.createFromStream(is, null);
                is.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot load 'launch.png'!");
        }
    }

    /**
     * Adds a full-size CENTER_CROP image to the parent after this view, so it draws on top of the
     * surface. It returns null, adding nothing, when the view is not yet attached or the image is
     * null.
     */
    private ImageView addImageView(Drawable aImage) {
        Log.i(TAG, "Add image view...");
        ImageView imageView = null;
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null || aImage == null) {
            Log.w(TAG, "Cannot add image view!");
            return imageView;
        }
        imageView = new ImageView(m_Context);
        imageView.setImageDrawable(aImage);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        parent.addView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Log.i(TAG, "Image view added!");
        return imageView;
    }

    /**
     * The launch image needs a parent, so this must run after the view is attached. Resetting the
     * flag before the callback is registered lets the next surfaceCreated load the archive again.
     */
    public void onCreate() {
        Log.i(TAG, "onCreate");
        showLaunchScreen();
        m_ArchiveLoaded = false;
        getHolder().addCallback(this);
        onNativeCreate(m_Context.getResources().getAssets());
    }

    /**
     * Tells the native side a window exists while passing no Surface.
     */
    public void useThirdpartyWindow() {
        onNativeWindowCreated(null);
    }

    public void onStart() {
        Log.i(TAG, "onStart");
        onNativeStart();
    }

    public void onRestart() {
        Log.i(TAG, "onRestart");
        onNativeRestart();
    }

    public void onResume() {
        Log.i(TAG, "onResume");
        // The sensor listener resumes before the native side, and in onPause it stops before the
        // native side pauses.
        m_SensorRotationListener.onResume();
        onNativeResume();
    }

    public void onPause() {
        Log.i(TAG, "onPause");
        m_SensorRotationListener.onPause();
        onNativePause();
    }

    public void onStop() {
        Log.i(TAG, "onStop");
        onNativeStop();
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Removed before native destroy so later surface events are not forwarded to a destroyed
        // native side.
        getHolder().removeCallback(this);
        onNativeDestroy();
    }

    /**
     * grantResults can be empty when the request is interrupted, hence the length check. On a
     * denied save nothing runs and the deferred runnable stays stored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case CameraGL.PERMISSION_REQUEST_ID:
                CameraGL.onPermissionResponseReceived(
                        grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                break;
            case SAVE_TO_GALLERY_PERMISSION_REQUEST_ID:
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    new Thread(m_SaveToGalleryDeferred).start();
                }
                break;
        }
    }

    /**
     * Removes any current launch image first, so repeated calls replace it instead of stacking
     * views.
     */
    private void showLaunchScreen() {
        Log.i(TAG, "Show launch screen...");
        if (m_LaunchScreen != null)
            hideLaunchScreen();
        m_LaunchScreen = addImageView(m_LaunchDrawable);
    }

    private void hideLaunchScreen() {
        Log.i(TAG, "Hide launch screen...");
        ViewGroup parent  = (ViewGroup) getParent();
        if (parent == null || m_LaunchScreen == null)
            return;
        parent.removeView(m_LaunchScreen);
        m_LaunchScreen = null;
        Log.i(TAG, "Launch screen hid!");
    }

    /**
     * Posted, so it can be called from any thread; it uses the same drawable as the launch image.
     */
    public void showSplashScreen() {
        post(new Runnable() {                // To Show a splash screen in the runtime
            @Override
            public void run() {
                Log.i(TAG, "Show splash screen...");
                // Replaces an existing splash view instead of stacking another one: the old view
                // is removed here, before the add, as showLaunchScreen does.
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null && m_SplashScreen != null)
                    parent.removeView(m_SplashScreen);
                m_SplashScreen = addImageView(m_LaunchDrawable);
            }
        });
    }

    /**
     * Posted for the same reason; a second call finds m_SplashScreen null and returns.
     */
    public void hideSplashScreen() {
        post(new Runnable() {                // To hide a splash screen in the runtime
            @Override
            public void run() {
                Log.i(TAG, "Hide splash screen...");
                ViewGroup parent  = (ViewGroup) getParent();
                if (parent == null || m_SplashScreen == null)
                    return;
                parent.removeView(m_SplashScreen);
                m_SplashScreen = null;
                Log.i(TAG, "Splash screen hid!");
            }
        });
    }

    /**
     * loadArchive runs on a worker thread while runArchive is posted back to the UI thread. The
     * launch image is removed only when runArchive returns true; otherwise it stays up.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        onNativeWindowCreated(holder.getSurface());
        // The archive is loaded only once per onCreate. A surface recreated after pause, or while
        // the load still runs, reattaches the window but does not load again; a failed load is
        // tried again with the next surface.
        if (!m_ArchiveLoaded) {
            // Set before the thread starts, so a second surfaceCreated during the load sees true
            // and starts no second thread.
            m_ArchiveLoaded = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (loadArchive()) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (runArchive())
                                    hideLaunchScreen();
                            }

                        });
                    } else {
                        m_ArchiveLoaded = false;
                    }
                }
            }).start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, String.format("surfaceChanged: format = %d; size = [%d, %d]", format, width, height));
        // Called after surfaceCreated with the surface's current pixel size, and again on each
        // size or format change.
        onNativeWindowResized(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        onNativeWindowDestroyed();
    }

    /**
     * Pixels divided by dots per inch gives inches, times 0.0254 gives meters: 1080 px at 420 dpi
     * is 2.571 in, about 0.0653 m.
     */
    public float getScreenMetersWidth() {
        return m_DisplayMetrics.widthPixels / m_DisplayMetrics.xdpi * 0.0254f;
    }

    public float getScreenMetersHeight() {
        return m_DisplayMetrics.heightPixels / m_DisplayMetrics.ydpi * 0.0254f;
    }

    public void openInBrowser(String url) {
        Log.i(TAG, "Sending request for opening link in default browser...");
        post(new OpenInBrowserRunnable(url));
    }

    /**
     * The permission check and request run on the UI thread. If permission is granted, the flush
     * starts at once on a background thread; otherwise the request is shown and the save is stored
     * for onRequestPermissionsResult.
     */
    public void saveToGalleryRequest(final String filepath) {
        post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Sending request to save image to gallery on main thread...");
                if (ContextCompat.checkSelfPermission(m_Context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "WRITE_EXTERNAL_STORAGE Permission granted!");
                    new Thread(new SaveToGalleryRunnable(filepath)).start();
                } else {
                    Log.i(TAG, "Request for WRITE_EXTERNAL_STORAGE permission...");
                    ActivityCompat.requestPermissions(m_Context,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            SAVE_TO_GALLERY_PERMISSION_REQUEST_ID);
                    m_SaveToGalleryDeferred = new SaveToGalleryRunnable(filepath);
                }
            }
        });
    }

    /**
     * Reports the save result to native code; saveToGalleryDone always calls it on the UI thread
     * via post.
     */
    native void onImageSavedToGallery(boolean aSuccess);

    /**
     * The media scanner broadcast makes the saved file show in the gallery. Success reports true,
     * and an IllegalArgumentException while building or sending the intent reports false.
     */
    public void saveToGalleryDone(String filepath) {
        try {
            Intent media = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(filepath));
            media.setData(contentUri);
            m_Context.sendBroadcast(media);
            Log.i(TAG, "Image saved to gallery");
            post(new Runnable() {
                @Override
                public void run() {
                    onImageSavedToGallery(true);
                }
            });
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Can't save image to gallery");
            post(new Runnable() {
                @Override
                public void run() {
                    onImageSavedToGallery(false);
                }
            });
        }
    }

    native void flushImageToDisk(String aFileName);

    /**
     * Posts the share chooser to the UI thread, so it can be called from any thread.
     */
    public void sharePhoto(String filepath)
    {
        Log.e(TAG, "Sharing picture");
        post(new SharePhotoRunnable(filepath));
    }

    /**
     * Combines display rotation with the current aspect to get an angle. A portrait phone at
     * ROTATION_0 (1080x1920) is not landscape, so it gives 90. The same phone turned to
     * ROTATION_90 is landscape and gives 0. A rotation value outside the four cases returns 0.
     */
    public int getSurfaceOrientation() {
        Display dpy = m_Context.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        dpy.getMetrics(dm);
        boolean landscape = dm.widthPixels > dm.heightPixels;
        int rotation = 0;
        switch(dpy.getRotation())
        {
            case Surface.ROTATION_0:
                rotation = landscape ? 0 : 90;
                break;
            case Surface.ROTATION_90:
                rotation = landscape ? 0 : 270;
                break;
            case Surface.ROTATION_180:
                rotation = landscape ? 180 : 270;
                break;
            case Surface.ROTATION_270:
                rotation = landscape ? 180 : 90;
                break;
        }
        return rotation;
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, and its only button finishes the
     * activity, so it works as a final message.
     */
    public void showDialog(final String aTitle, final String aMessage)
    {
        post(new Runnable() {

            @Override
            public void run() {
                new AlertDialog.Builder(m_Context)
                        .setTitle(aTitle)
                        .setMessage(aMessage)
                        .setCancelable(false)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                m_Context.finish();
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent aEvent) {
        // Events the gesture detector consumes are reported only through its tap callbacks; the
        // others go to sendEvent with tap count 0.
        return m_GestureDetector.onTouchEvent(aEvent) ? true : sendEvent(aEvent, 0);
    }

    /**
     * Native code first gets the pointer this event changed, as began, ended or moved, then every
     * other pointer through addTouchPoint. For example, when two fingers are down and the second
     * lifts, ACTION_POINTER_UP has action index 1: touchEnded gets that pointer, then
     * addTouchPoint gets pointer 0. For ACTION_MOVE the action index is 0, so pointer 0 goes to
     * touchMoved. Other actions return true with no native call.
     */
    private boolean sendEvent(MotionEvent aEvent, int aTapCount) {
        int n_points = aEvent.getPointerCount();
        int action = aEvent.getActionMasked();
        Log.d(TAG, String.format("MultiTouch action = %d; n_points = %d", action, n_points));
        // send first touch to make it first
        int actionIndex = aEvent.getActionIndex();
        int pointerId = aEvent.getPointerId(actionIndex);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                touchBegan(pointerId, aEvent.getX(actionIndex), aEvent.getY(actionIndex));
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchEnded(pointerId, aEvent.getX(actionIndex), aEvent.getY(actionIndex), aTapCount);
                break;
            case MotionEvent.ACTION_MOVE:
                touchMoved(pointerId, aEvent.getX(actionIndex), aEvent.getY(actionIndex));
                break;
            default:
                return true;
        }
        for (int pi = 0; pi < n_points; pi++) {
            if (pi == actionIndex)
                continue;
            addTouchPoint(aEvent.getPointerId(pi), aEvent.getX(pi), aEvent.getY(pi));
        }
        return true;
    }

    public void showVirtualKeyboard() {
        post(new Runnable() {
            @Override
            public void run() {
                // The soft keyboard targets the focused view, so it is shown only if this view
                // takes focus; the call toggles, so it hides a keyboard that is already showing.
                if (requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) m_Context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });
    }

    public void hideVirtualKeyboard() {
        post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) m_Context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // KeyCharacterMap.get returns 0 when the key and meta state produce no character, so
        // native code gets 0 for keys such as arrows.
        int unicode = event.getKeyCharacterMap().get(keyCode, event.getMetaState());
        Log.d(TAG, String.format("Key down code = %d; unicode = %d)", keyCode, unicode));
        keyDown(keyCode, unicode);
        // Native code gets the key before the default handling, whose result is returned
        // unchanged.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        int unicode;
        // KEYCODE_UNKNOWN marks an event that carries a character string; only its first code
        // point is sent, as one down/up pair.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            unicode = Character.codePointAt(event.getCharacters(), 0);
            keyDown(KeyEvent.KEYCODE_UNKNOWN, unicode);
            keyUp(KeyEvent.KEYCODE_UNKNOWN, unicode);
        } else {
            unicode = event.getKeyCharacterMap().get(keyCode, event.getMetaState());
            // A repeated key sends count down/up pairs: count 3 gives three pairs with the same
            // character.
            for (int i = 0; i < count; i++) {
                keyDown(keyCode, unicode);
                keyUp(keyCode, unicode);
            }
        }
        Log.d(TAG, String.format("Key multiple code = %d; count = %d, unicode = %d)", keyCode, count, unicode));
        return super.onKeyMultiple(keyCode, count, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int unicode = event.getKeyCharacterMap().get(keyCode, event.getMetaState());
        Log.d(TAG, String.format("Key up code = %d; unicode = %d)", keyCode, unicode));
        keyUp(keyCode, unicode);
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Called once from onCreate with the app's AssetManager, before any surface callback is
     * registered to fire.
     */
    private native void onNativeCreate(AssetManager aAssetManager);

    public native boolean loadArchive();

    public native boolean runArchive();

    private native void onNativeResume();

    private native void onNativePause();

    private native void onNativeStop();

    private native void onNativeDestroy();

    private native void onNativeStart();

    private native void onNativeRestart();

    private native void onNativeWindowCreated(Surface aSurface);

    private native void onNativeWindowResized(int aWidth, int aHeight);

    private native void onNativeWindowDestroyed();

    private native void notifyOnSize(int aWidth, int aHeight);

    private native void touchBegan(int aPointerId, float aX, float aY);

    /**
     * aTapCount is 0 for plain touches, 1 for a single tap up and 2 for events inside a double
     * tap.
     */
    private native void touchEnded(int aPointerId, float aX, float aY, int aTapCount);

    private native void touchMoved(int aPointerId, float aX, float aY);

    /**
     * aChar is the KeyCharacterMap value, or the first code point for string events, and is 0 when
     * there is no character.
     */
    private native void keyDown(int aKeyCode, int aChar);

    private native void keyUp(int aKeyCode, int aChar);

    /**
     * Reports the position of a pointer that this event did not change, after the began, moved or
     * ended call.
     */
    private native void addTouchPoint(int aId, float aX, float aY);

    public native void updateRotation(float dt, float ax, float ay, float az, float rotation);

}
