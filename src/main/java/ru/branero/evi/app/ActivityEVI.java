/*
 * Full-screen, immersive activity that hosts a SurfaceViewEVI and forwards every lifecycle
 * callback and permission result to it. The view is created in onCreate, and each later callback
 * dereferences it, so they all rely on onCreate having run first. The back button asks for
 * confirmation before the activity finishes.
 */
package ru.branero.evi.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import ru.branero.evar2.CameraGL;

public class ActivityEVI extends Activity {
	/**
	 * Registers this instance with CameraGL as soon as it is constructed, before onCreate runs and
	 * before any window exists.
	 */
	public ActivityEVI() {	
		CameraGL.setActivity(this);
	}

	protected SurfaceViewEVI m_SurfaceViewEVI;


	// Called when the activity is first created.

	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("ActivityEVI", "Creating...");

		super.onCreate(savedInstanceState);
		// The window feature must be requested before content is added, so this stays ahead of
		// addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The immersive-sticky flag used by setSystemUiVisibilityMode needs API level 19, so older
		// devices keep only the fullscreen window flag.
		if (Build.VERSION.SDK_INT >= 19) {
			final View decorView = getWindow().getDecorView();
			setSystemUiVisibilityMode(decorView);
			// Re-applies the same flags whenever the system bars' visibility changes, so the bars
			// hide again after the user reveals them.
			decorView.setOnSystemUiVisibilityChangeListener
					(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							setSystemUiVisibilityMode(decorView);
						}
					});
		}

		m_SurfaceViewEVI = new SurfaceViewEVI(this);
		addContentView(m_SurfaceViewEVI, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT) );

		// Called only after the view has been attached to the window.
		m_SurfaceViewEVI.onCreate();

		Log.i("ActivityEVI", "sensorActivity Created!");

		Log.i("ActivityEVI", "Created!");
	}

	protected void onStart()
	{
		Log.w("ActivityEVI", "onStart");
		// Each lifecycle hook notifies the view before the superclass runs.
		m_SurfaceViewEVI.onStart();
		super.onStart();
	}

	protected void onRestart()
	{
		Log.w("ActivityEVI", "onRestart");
		m_SurfaceViewEVI.onRestart();
		super.onRestart();
	}

	protected void onResume()
	{	
		Log.w("ActivityEVI", "onResume");
		m_SurfaceViewEVI.onResume();
		super.onResume();
	}

	protected void onPause()
	{	  
		Log.w("ActivityEVI", "onPause");
		m_SurfaceViewEVI.onPause();
		super.onPause();
	}

	protected void onStop()
	{		
		Log.w("ActivityEVI", "onStop");
		m_SurfaceViewEVI.onStop();
		super.onStop();
	}

	protected void onDestroy()
	{	
		Log.w("ActivityEVI", "onDestroy");
		m_SurfaceViewEVI.onDestroy();
		super.onDestroy();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setSystemUiVisibilityMode(View decorView) {
		decorView.setSystemUiVisibility(
						  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	/**
	 * Super is not called, so back only finishes through the dialog's Yes button. The dialog
	 * cannot be cancelled, and No only dismisses it.
	 */
	public void onBackPressed() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.exit_question).setCancelable(false).
				setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	/**
	 * Forwards the results to the view without calling the superclass.
	 */
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		m_SurfaceViewEVI.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
