/*
 * Listens to the default gyroscope between onResume and onPause and, for each event, passes the
 * view the seconds since the previous event, the three angular speeds and the view's surface
 * orientation. The only state kept between events is the last event's timestamp, so each onResume
 * must be followed by onPause before the next onResume.
 */
package ru.branero.evi.app;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Hands the gyroscope's angular speeds to the view's updateRotation while the activity is resumed.
 */
public class SensorRotationListener implements SensorEventListener {
    private static final String TAG = "SensorRotationListener";

    private SensorManager m_SensorManager;
    private SurfaceViewEVI m_SurfaceViewEVI;
    /**
     * Nanosecond timestamp of the previous event; 0 means no event has been seen since the last
     * resume.
     */
    private long m_LastTimestamp;

    public SensorRotationListener(Activity aActivity, SurfaceViewEVI aSurfaceViewEVI) {
        m_SensorManager = (SensorManager) aActivity.getSystemService(Context.SENSOR_SERVICE);
        m_SurfaceViewEVI = aSurfaceViewEVI;
    }

    public void onResume() {
        Log.i(TAG, "onResume");
        // The first event after a resume gets dt = 0.
        m_LastTimestamp = 0;
        // SENSOR_DELAY_GAME asks for a faster rate than the default UI rate, so dt stays small.
        m_SensorManager.registerListener(this,
                m_SensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
    }

    public void onPause() {
        Log.i(TAG, "onPause");
        m_SensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent aEvent) {
        // Event timestamps are in nanoseconds.
        float dt = m_LastTimestamp == 0 ? 0.0f : (aEvent.timestamp - m_LastTimestamp) * 1.0e-9f;
        // Stored only after dt is computed, so the next event measures from this one. For example,
        // timestamps 1,000,000,000 and then 1,250,000,000 ns give dt = 0.0 and then 0.25 s.
        m_LastTimestamp = aEvent.timestamp;
        // values[0..2] are the gyroscope's angular speeds around the device's x, y and z axes, in
        // radians per second.
        m_SurfaceViewEVI.updateRotation(dt, aEvent.values[0], aEvent.values[1], aEvent.values[2],
                m_SurfaceViewEVI.getSurfaceOrientation());
    }

    /**
     * Accuracy changes are ignored; only onSensorChanged feeds the view.
     */
    @Override
    public void onAccuracyChanged(Sensor aSensor, int aAccuracy) {
    }
}
