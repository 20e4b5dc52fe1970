/*
 * Opens the first camera that is not front-facing and offers YUV_420_888 output, then streams each
 * frame to two consumers at once: the GL SurfaceTexture owned by CameraGL and an ImageReader whose
 * Y-plane buffers go to the buffer listener. The constructor picks the size closest to 1280x720
 * and calls openCamera asynchronously, so m_Device is set only later, when onOpened runs. start()
 * needs setExternalTexture and the opened device first; it builds the preview request and creates
 * the session, whose onConfigured calls resume() to begin the repeating request. pause() and
 * resume() stop and restart that request, and stop() releases device, reader and surface before
 * the base class releases the texture.
 */
package ru.branero.evar2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Camera2GL extends CameraGL {
    private static final String TAG = "Camera2GL";
    private static final int DATA_BUFFERS_COUNT = 3;

    /**
     * Set only by onOpened and cleared on disconnect, error or stop(); start() returns false while
     * it is null.
     */
    CameraDevice m_Device;
    /**
     * Assigned in onConfigured on the background thread; pause() and resume() do nothing but log
     * while it is null.
     */
    CameraCaptureSession m_CaptureSession;
    /**
     * Chosen in the constructor and used in start() for both the texture buffer and the
     * ImageReader, so the two outputs share dimensions.
     */
    private Size m_Size;
    private ImageReader m_ImageReader;
    /**
     * Wraps the current m_SurfaceTexture; it is recreated on every start() because the texture may
     * have been replaced in between.
     */
    private Surface m_TextureSurface;
    private HandlerThread m_BackgroundThread;
    private Handler m_BackgroundHandler;
    /**
     * Kept so that resume() can build a fresh request with the same targets after each pause().
     */
    private CaptureRequest.Builder m_CaptureRequestBuilder;

    /**
     * Walks the camera ids in system order and stops at the first candidate whose openCamera call
     * does not throw.
     */
    public Camera2GL(final Context aContext){
        super();
        Log.i(TAG, "Creating...");
        try {
            CameraManager manager = (CameraManager) aContext.getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIds = manager.getCameraIdList();
            for (String id : cameraIds) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Front cameras are skipped; a camera that reports no lens facing is still a
                // candidate.
                if (lensFacing != null && lensFacing == CameraMetadata.LENS_FACING_FRONT) {
                    continue;
                }
                // The hardware level is only logged; legacy devices are not rejected.
                int deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (deviceLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    Log.w(TAG, "Device level is legacy!");
                } else {
                    Log.i(TAG, "Device level is " + deviceLevel);
                }

                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    Log.i(TAG, "Stream configuration map: " + map.toString());
                } else {
                    // Without a stream configuration map the output sizes are unknown, so the
                    // camera is skipped.
                    continue;
                }
                Size[] yuvSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                if (yuvSizes.length == 0) {
                    continue;
                }
                for (int index = 0; index < yuvSizes.length; index++) {
                    Log.i(TAG, "YUV_420_888 output size " + index + ": " + yuvSizes[index].getWidth() + "x" + yuvSizes[index].getHeight());
                }

                Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                for (Range<Integer> r : fpsRanges) {
                    Log.i(TAG, "FPS: [" + r.getLower() + ", " + r.getUpper() + "]");
                }

                SizeF sensorPhysSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                Rect sensorActiveSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                Size sensorPixelSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
                // Scales the physical size by the active-to-pixel array ratio, for example 6.17 mm
                // * 4000 / 4032 ≈ 6.12 mm wide; the result is only logged.
                SizeF sensorSize = new SizeF(
                        sensorPhysSize.getWidth() * sensorActiveSize.width() / sensorPixelSize.getWidth(),
                        sensorPhysSize.getHeight() * sensorActiveSize.height() / sensorPixelSize.getHeight()
                );
                Log.i(TAG, "Physical sensor size [" + sensorPhysSize.getWidth() + ", " + sensorPhysSize.getHeight() + "]");
                Log.i(TAG, "Pixel sensor size [" + sensorPixelSize.getWidth() + ", " + sensorPixelSize.getHeight() + "]");
                Log.i(TAG, "Used sensor size [" + sensorSize.getWidth() + ", " + sensorSize.getHeight() + "]");
                Log.i(TAG, "Active sensor size [" + sensorSize.getWidth() + ", " + sensorSize.getHeight() + "]");

                int desiredWidth = 1280;
                int desiredHeight = 720;
                // Candidate sizes are wrapped as Resolution so the shared selector can rank them;
                // for 1920x1080, 1280x720 and 640x480, the 4:3 size fails the aspect test and
                // 1280x720 wins with a height difference of 0.
                List<Resolution> resolutions = new ArrayList<Resolution>();
                for (Size s : yuvSizes) {
                    resolutions.add(new Resolution(s.getWidth(), s.getHeight()));
                }
                Resolution bestResolution = getOptimalResolution(resolutions, desiredWidth, desiredHeight);
                if (bestResolution == null)
                    return;

                m_Size = new Size(bestResolution.width, bestResolution.height);
                Log.i(TAG, "Id = " + id + "; optimal size = " + m_Size.getWidth() + "x" + m_Size.getHeight());

                // A new callback is made per candidate, but only the camera passed to openCamera
                // receives it, and the loop breaks right after that call.
                m_StateCallback = new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice aCameraDevice) {
                        m_Device = aCameraDevice;
                        Log.i(TAG, "Device opened!");
                    }

                    @Override
                    public void onDisconnected(CameraDevice aCameraDevice) {
                        // Closing and clearing here makes a later start() return false and makes a
                        // pending onConfigured bail out.
                        aCameraDevice.close();
                        m_Device = null;
                        Log.i(TAG, "Device disconnected!");
                    }

                    @Override
                    public void onError(CameraDevice aCameraDevice, int error) {
                        aCameraDevice.close();
                        m_Device = null;
                        Log.e(TAG, "Device error number " + error);
                    }
                };

                try {
                    // With a null handler the callbacks arrive on the calling thread's looper, so
                    // the device is not usable until that looper runs them.
                    manager.openCamera(id, m_StateCallback, null);
                    break;
                } catch (CameraAccessException cae) {
                    cae.printStackTrace();
                }
            }
        } catch (CameraAccessException cae) {
            Log.i(TAG, "Failed to open camera!");
            return;
        }
        Log.i(TAG, "Created!");
    }

    private CameraDevice.StateCallback m_StateCallback;
    private ImageReader.OnImageAvailableListener m_OnImageAvailableListener;

    @Override
    public boolean start() {
        // Makes frames delivered to the texture match m_Size; m_SurfaceTexture must already exist
        // from setExternalTexture.
        m_SurfaceTexture.setDefaultBufferSize(m_Size.getWidth(), m_Size.getHeight());
        // Up to three YUV images can be held at once; acquireLatestImage() needs at least two so
        // it can skip stale frames. The reader of an earlier start is closed first.
        if (m_ImageReader != null)
            m_ImageReader.close();
        m_ImageReader = ImageReader.newInstance(m_Size.getWidth(), m_Size.getHeight(), ImageFormat.YUV_420_888, DATA_BUFFERS_COUNT);

        // The background thread and its handler are made once and reused by every later start().
        if (m_BackgroundThread == null) {
            m_BackgroundThread = new HandlerThread("Camera2Background",  android.os.Process.THREAD_PRIORITY_DISPLAY);
            m_BackgroundThread.start();
        }
        if (m_BackgroundHandler == null) {
            m_BackgroundHandler = new Handler(m_BackgroundThread.getLooper());
        }
        // The listener is made once; each new ImageReader is given the same instance below.
        if (m_OnImageAvailableListener == null) {
            m_OnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    try {
                        // Takes the newest queued frame and discards older ones; null means
                        // nothing is queued.
                        final Image image = imageReader.acquireLatestImage();
                        if (image == null) {
                            return;
                        }
                        if (m_BufferAvailableListener != null) {
                            // Only plane 0, the Y plane, is handed over; the buffer is valid only
                            // until image.close() below, so the listener must finish with it
                            // before returning.
                            m_BufferAvailableListener.onBufferAvailable(image.getPlanes()[0].getBuffer());
                        }

                        image.close();
                    } catch (IllegalStateException e) {
                        // Thrown when the reader already holds its maximum number of images; this
                        // frame is dropped.
                        Log.e(TAG, "Too many images queued for saving, dropping image for request: ");
                        return;
                    }
                }
            };
        }
        m_ImageReader.setOnImageAvailableListener(m_OnImageAvailableListener, m_BackgroundHandler);

        if (m_Device != null) {
            if (m_TextureSurface != null)
                m_TextureSurface.release();
            m_TextureSurface = new Surface(m_SurfaceTexture);
            final Surface textureSurface = m_TextureSurface;
            final Surface imageSurface = m_ImageReader.getSurface();

            try {
                m_CaptureRequestBuilder = m_Device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                m_CaptureRequestBuilder.addTarget(textureSurface);
                m_CaptureRequestBuilder.addTarget(imageSurface);
                // Turns on lens shading map reporting in capture results for every frame of this
                // request.
                m_CaptureRequestBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);

                // The session outputs must include every surface the request targets, so both are
                // listed here.
                m_Device.createCaptureSession(Arrays.asList(new Surface[]{textureSurface, imageSurface}), new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession aCameraCaptureSession) {
                        // The device may have been closed or lost between creating the session and
                        // its configuration.
                        if (m_Device == null) {
                            return;
                        }
                        m_CaptureSession = aCameraCaptureSession;
                        // Starting the repeating request here means frames begin only after
                        // configuration succeeds, on the background thread.
                        resume();
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession aCameraCaptureSession) {
                        Log.e(TAG, "Camera capture session configure failed!");
                    }
                }, m_BackgroundHandler);

            } catch (CameraAccessException cae) {
                cae.printStackTrace();
                return false;
            }
        } else {
            return false;
        }

        // True means the session was requested, not that frames flow; a failed configuration is
        // only logged.
        return true;
    }

    @Override
    public void pause() {
        Log.i(TAG, "Pausing...");
        if (m_CaptureSession != null) {
            try {
                // Stops the repeating request but keeps the session, so resume() can restart it; a
                // closed session throws IllegalStateException, which is logged.
                m_CaptureSession.stopRepeating();
                Log.i(TAG, "Paused!");
            } catch (CameraAccessException cae) {
                cae.printStackTrace();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        } else {
            Log.w(TAG, "Can't pause!");
        }
    }

    @Override
    public void resume() {
        Log.i(TAG, "Resuming...");
        if (m_CaptureSession != null) {
            try {
                // Each call builds a new request from the saved builder; the null handler delivers
                // the capture callback on the calling thread's looper.
                m_CaptureSession.setRepeatingRequest(m_CaptureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        float lensFocalLength = request.get(CaptureRequest.LENS_FOCAL_LENGTH); // In mm
                        Log.d(TAG, "Camera2 lens focal length = " + lensFocalLength);
                    }
                }, null);
                Log.i(TAG, "Resumed!");
            } catch (CameraAccessException cae) {
                cae.printStackTrace();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        } else {
            Log.w(TAG, "Can't resume!");
        }
    }

    @Override
    public void stop() {
        Log.i(TAG, "Stopping...");
        // The session is closed with the device; m_Device is cleared, so start() after stop()
        // answers false instead of using a closed device.
        if (m_Device != null) {
            m_Device.close();
            m_Device = null;
        }
        if (m_ImageReader != null) {
            m_ImageReader.close();
            m_ImageReader = null;
        }
        if (m_TextureSurface != null) {
            m_TextureSurface.release();
            m_TextureSurface = null;
        }
        // The base class releases the SurfaceTexture, so setExternalTexture must be called again
        // before the next start().
        super.stop();
        Log.i(TAG, "Stopped!");
    }
}
