/*
 * Extends ActivityEVI's setup and, when the device name is "embt2" or "bt2pro", adds one extra
 * window flag after the base onCreate has created the window content.
 */
package ru.branero.evi.app;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class StandardActivity extends ActivityEVI {	

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i("StandardActivity", "Device is " + android.os.Build.DEVICE);

		if (android.os.Build.DEVICE.equals("embt2") || android.os.Build.DEVICE.equals("bt2pro"))
		{
			Log.i("StandardActivity", "Running on Epson glasses!");
			getWindow().addFlags(Integer.MIN_VALUE);
		}

		Log.i("StandardActivity", "Loading assets...");
	}

	public void onDestroy() {
		super.onDestroy();
	}
}
