/*
 * Wraps one camera from Android's legacy Camera API as a frame source whose NV21 preview frames go
 * to native code. The constructor opens the camera and picks the preview size, format, focus mode
 * and frame rate. It also computes focal lengths and allocates three frame buffers. start() sends
 * the stream geometry to native code, queues the buffers and starts the preview. Each frame's
 * buffer is passed to onBufferAvailable and then given back to the camera. pause/resume and
 * stop/destroy detach and reattach the callback or shut the camera down, and every one of them is
 * a no-op when no camera was opened.
 */
package ru.branero.evar2;

import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

//**************************************************************************************************

@SuppressWarnings("deprecation")
public class CameraLegacyGL extends CameraGL {
    private static final String TAG = "CameraLegacyGL";

    private ByteBuffer[] m_DataBuffers;
    private Camera.PreviewCallback m_PreviewCallback;

    private Camera m_Camera;

    /**
     * The camera fills a preview frame only when a queued buffer is free, so several buffers let
     * it keep capturing while one frame is still in the callback.
     */
    private static final int DATA_BUFFERS_COUNT = 3;

    static {
        // Runs at class initialisation, so the native methods declared below are bound before any
        // instance can call them.
        System.loadLibrary("evar2-jni");
    }

    /**
     * Camera ids accepted by the constructor run from 0 to this count minus one.
     */
    public static int camerasCount() {
        return Camera.getNumberOfCameras();
    }
    //**************************************************************************************************

    public CameraLegacyGL(int aCameraId) {
        Log.i(TAG, "Creating (id = " + aCameraId + ")...");

        // Without permission m_Camera stays null, and every later method then takes its null
        // branch.
        if (!isPermissionGranted()) {
            Log.e(TAG, "Permission denided!");
        } else {
            String deviceName = getDeviceName();

            Log.i(TAG, "Device name = " + deviceName);

            m_Camera = Camera.open(aCameraId);

            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(aCameraId, camInfo);
            m_Orientation = camInfo.orientation;

            Log.i(TAG, "Image orientation = " + m_Orientation);

            Camera.Parameters parameters = m_Camera.getParameters();

            Resolution optimalResolution = null;

            // Two specific device names get a fixed preview size instead of the search below.
            if (deviceName.equals("EPSON embt2")) {
                optimalResolution = new Resolution(320, 240);
            }
            else if (deviceName.equals("Samsung SM-T110")) {
                optimalResolution = new Resolution(640, 480);
            }
            else {
                // The display size from system resources is the target that getOptimalResolution
                // matches against the filtered list.
                int requestedWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                int requestedHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

                Resolution maxResolution = new Resolution(1920, 1080);

                Log.i(TAG, String.format("Max resolution set to = [%d, %d]", maxResolution.width, maxResolution.height));

                List<Resolution> resolutions = new ArrayList<>();
                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                for (Camera.Size size : sizes) {
                    Log.i(TAG, String.format("Supported resolution = [%d, %d]...", size.width, size.height));

                    // Both sides must fit the cap: 1920x1440 is rejected because 1440 exceeds
                    // 1080, while 1280x720 is kept.
                    if (size.width <= maxResolution.width && size.height <= maxResolution.height) {
                        resolutions.add(new Resolution(size.width, size.height));

                        Log.d(TAG, String.format("Resolution [%d, %d] added!", size.width, size.height));
                    }
                }

                optimalResolution = getOptimalResolution(resolutions, requestedWidth, requestedHeight);
            }

            Log.i(TAG, String.format("Optimal resolution found: [%d, %d]", optimalResolution.width, optimalResolution.height));

            parameters.setPreviewSize(optimalResolution.width, optimalResolution.height);
            parameters.setPreviewFormat(ImageFormat.NV21);

            List<String> focusModes = parameters.getSupportedFocusModes();
            for (String fm : focusModes)
                Log.e(TAG, "Supported focus mode: " + fm);

            // Continuous video focus is preferred, then auto; if neither is supported, the
            // camera's default focus mode is left in place.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else {
                Log.e(TAG, "Focus Continuous/Auto mode not supported.");
            }

            // Size, format and focus are applied here, before the frame-rate steps, so a failure
            // in the later fps call cannot discard them.
            m_Camera.setParameters(parameters);

            List<Integer> ranges = parameters.getSupportedPreviewFrameRates();

            Integer maxFrameRate = 0;

            for (Integer range : ranges)
                if (range > maxFrameRate)
                    maxFrameRate = range;

            parameters.setPreviewFrameRate(maxFrameRate);

            // Pick the fps range with the highest mean frame rate
            double maxMeanFrameRate = 0;
            int fpsIdx = 0;
            int maxFpsIdx = 0;
            for (int[] fpsRangeVar : parameters.getSupportedPreviewFpsRange()) {
                // Ranges are in frames per second times 1000: [15000,30000] has mean 22500 and
                // loses to [30000,30000] with mean 30000; on a tie the earlier entry stays.
                double meanFrameRate = 0.5 * (fpsRangeVar[0] + fpsRangeVar[1]);
                if (meanFrameRate > maxMeanFrameRate) {
                    maxMeanFrameRate = meanFrameRate;
                    maxFpsIdx = fpsIdx;
                }

                Log.i(TAG, String.format("fps range var =  [%d, %d]", fpsRangeVar[0], fpsRangeVar[1]));

                ++fpsIdx;
            }

            // Any RuntimeException while applying the chosen range is swallowed, leaving the
            // parameters applied at the earlier setParameters call in effect.
            try {
                int[] fpsRange = parameters.getSupportedPreviewFpsRange().get(maxFpsIdx);

                Log.i(TAG, String.format("fps range =  [%d, %d]", fpsRange[0], fpsRange[1]));

                parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);

                m_Camera.setParameters(parameters);
            } catch (RuntimeException ex) {}

            Log.i(TAG, "Parameters: " + parameters.flatten());

            Camera.Size size = parameters.getPreviewSize();
            Log.i(TAG, String.format("Real resolution = [%d, %d]", size.width, size.height));

            float focalLength = parameters.getFocalLength();
            float angleX = parameters.getHorizontalViewAngle();
            float angleY = parameters.getVerticalViewAngle();
            // Gives the focal length in units of image width: a 60 degree horizontal angle yields
            // 1/(2*tan 30°) ≈ 0.866.
            double focalX = 1.0 / (2.0 * Math.tan(0.5 * angleX * Math.PI / 180.0));
            // Rescales the focal length to units of image height, assuming square pixels; for
            // 640x480, 0.866*640/480 ≈ 1.155. The vertical angle is only logged.
            double focalY = focalX * size.width / size.height;

            // This one device uses fixed focal values instead of the computed ones.
            if (deviceName.equals("EPSON embt2")) {
                focalX = 1.125;
                focalY = 1.5;
            }

            Log.i(TAG, String.format("focalLength = %f; angleX = %f; angleY = %f; fx = %f; fy = %f",
                    focalLength, angleX, angleY, focalX, focalY));

            m_DataBuffers = new ByteBuffer[DATA_BUFFERS_COUNT];
            // NV21 uses 12 bits per pixel, so 640x480 needs 640*480*12/8 = 460800 bytes per
            // buffer.
            int dataBufferSize = (int)(size.height * size.width * (
                    ImageFormat.getBitsPerPixel(m_Camera.getParameters()
                            .getPreviewFormat()) / 8.0));
            for (int n = 0; n < DATA_BUFFERS_COUNT; ++n)
                m_DataBuffers[n] = ByteBuffer.allocateDirect(dataBufferSize);

            Log.i(TAG, String.format("Buffer data size = %d", dataBufferSize));

            m_Width = size.width;
            m_Height = size.height;
            // The stream info describes the luma plane at the start of each NV21 buffer, which has
            // one byte per pixel and rows packed at the image width.
            m_Stride = m_Width;

            m_Channels = 1;

            m_FocalX = focalX;
            m_FocalY = focalY;

            m_PreviewCallback = new Camera.PreviewCallback() {

                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    try {
                        for (int n = 0; n < DATA_BUFFERS_COUNT; ++n) {
                            // The frame is matched to its buffer by array identity, so the native
                            // side receives the ByteBuffer that wraps the same storage the camera
                            // filled.
                            if (data == m_DataBuffers[n].array()) {
                                onBufferAvailable(m_DataBuffers[n], m_DataBuffers[n].arrayOffset());

                                // The array is re-queued only after the native call returns, so
                                // the camera cannot refill it during that call; an unmatched array
                                // is still re-queued below.
                                camera.addCallbackBuffer(data);
                                return;
                            }
                        }

                        camera.addCallbackBuffer(data);
                    } catch (Exception err) {
                        Log.e(TAG, "Some error on camera frame!");
                    }
                }
            };
        }
    }
    //**************************************************************************************************

    @Override
    public boolean start() {
        Log.i(TAG, "Starting...");

        if (m_Camera == null) {
            Log.w(TAG, "Can't start!");
            return false;
        } else {
            // Native code receives the geometry before the first frame can arrive, because the
            // callback and preview are set up only after this call.
            setStreamInfo(m_Width, m_Height, m_Stride, m_Channels, m_FocalX, m_FocalY);

            // Buffers are queued before the callback is registered and the preview starts, so the
            // first frames have somewhere to land.
            for (int n = 0; n < DATA_BUFFERS_COUNT; ++n)
                m_Camera.addCallbackBuffer(m_DataBuffers[n].array());

            m_Camera.setPreviewCallbackWithBuffer(m_PreviewCallback);

            m_Camera.startPreview();

            return true;
        }
    }
    //**************************************************************************************************

    @Override
    public boolean setExternalTexture(int aTexId) {
        Log.i(TAG, String.format("setExternalTexture(%d)", aTexId));

        boolean result = false;

        if (m_Camera != null) {
            try {
                // The superclass call comes before m_SurfaceTexture is handed to the camera. The
                // method returns false when no camera is open or the texture cannot be attached.
                super.setExternalTexture(aTexId);
                m_Camera.setPreviewTexture(m_SurfaceTexture);

                result = true;
            } catch (IOException err) {
                Log.e(TAG, "Cannot start camera!");
            }
        }

        return result;
    }
    //**************************************************************************************************

    @Override
    public void pause() {
        Log.i(TAG, "Pausing...");

        if (m_Camera != null) {
            // Clearing the callback with null also drops the queued buffers, so frames stop
            // reaching native code while the preview keeps running.
            m_Camera.setPreviewCallbackWithBuffer(null);

            Log.i(TAG, "Paused!");
        } else {
            Log.w(TAG, "Can't Pause!");
        }
    }
    //**************************************************************************************************

    @Override
    public void resume() {
        Log.i(TAG, "Resuming...");

        if (m_Camera != null) {
            // All three arrays are queued again because pause emptied the queue, and the callback
            // is then registered again.
            for (int n = 0; n < DATA_BUFFERS_COUNT; ++n)
                m_Camera.addCallbackBuffer(m_DataBuffers[n].array());

            m_Camera.setPreviewCallbackWithBuffer(m_PreviewCallback);

            Log.i(TAG, "Resumed!");
        } else {
            Log.w(TAG, "Can't Resume!");
        }
    }
    //**************************************************************************************************

    @Override
    public void stop() {
        Log.i(TAG, "Stopping...");

        if (m_Camera != null) {
            // The callback is removed before the preview stops, so no frame is delivered to native
            // code during shutdown; super.stop() runs even when no camera was opened.
            m_Camera.setPreviewCallbackWithBuffer(null);

            m_Camera.stopPreview();
        }

        super.stop();

        Log.i(TAG, "Stopped!");
    }
    //**************************************************************************************************

    public void destroy() {
        Log.i(TAG, "Destroying...");

        if (m_Camera != null) {
            // Stops the preview before releasing the camera. Setting the field to null afterwards
            // makes a second destroy, and any later start, take the null branches.
            stop();

            m_Camera.release();
            m_Camera = null;

            System.gc();
        }

        Log.i(TAG, "Destroyed!");
    }
    //**************************************************************************************************

    private native void setStreamInfo(
            int aWidth, int aHeight, int aStride, int aChannels,
            double aFocalX, double aFocalY);
    /**
     * Receives each filled frame buffer together with its array offset, in the layout described by
     * setStreamInfo.
     */
    private native void onBufferAvailable(ByteBuffer aDataBuffer, int aOffset);
}
//**************************************************************************************************
