// The native engine's stand-in for CameraLegacyGL (libevar2-jni is not here and is not rebuilt):
// a Robolectric shadow that answers the camera's native methods, each call logging one line with
// tag "Engine".
package ru.branero.evar2;

import static ru.branero.evi.app.ShadowSurfaceViewEVI.log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(CameraLegacyGL.class)
public class ShadowCameraLegacyGL {
    @Implementation
    protected void setStreamInfo(int aWidth, int aHeight, int aStride, int aChannels, double aFocalX, double aFocalY) {
        log("setStreamInfo", aWidth, aHeight, aStride, aChannels, aFocalX, aFocalY);
    }

    @Implementation
    protected void onBufferAvailable(ByteBuffer aDataBuffer, int aOffset) {
        log("onBufferAvailable", aDataBuffer, aOffset);
    }
}
