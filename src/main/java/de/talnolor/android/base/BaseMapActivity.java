/*
 * Abstract Google Maps activity that passes Android lifecycle, key, trackball and menu callbacks
 * on to the screen the ScreenController currently holds. onStart stores the running instance in
 * the static currentActivity, and the static helpers runOnUiThreadAndWait and isDebuggable read
 * it, so it must be non-null when they are called. Subclasses supply onStartScreen, onPauseScreen
 * and onExit, which are called from onStart, onPause and onDestroy. onCreate requests window
 * features and publishes a few microedition system properties.
 */
package de.talnolor.android.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;

import com.google.android.maps.MapActivity;

import de.talnolor.android.errors.ErrorException;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;
import de.talnolor.android.ui.screen.ViewScreen;

public abstract class BaseMapActivity extends MapActivity {
	/**
	 * Set by onStart to the most recently started activity; the static helpers below call through
	 * it.
	 */
	public static Activity currentActivity = null;
	
	/**
	 * Runs the task directly when already on the main thread; otherwise it posts a RunnableWait to
	 * currentActivity and blocks until that wrapper notifies or 4000 ms pass, so a slow task can
	 * still be running when this returns.
	 */
	public static void runOnUiThreadAndWait(final Runnable task) {
		if (BaseMapActivity.isOnMainThread()) {
			task.run();
		} else {
			final RunnableWait wrapped = new RunnableWait(task);
			// The monitor is held before the task is posted, so the notify in RunnableWait.run
			// cannot come before wait starts; run's synchronized block can only enter once wait
			// has released the lock.
			synchronized (wrapped) {
				currentActivity.runOnUiThread(wrapped);
				try {
					// A timeout or an interrupt ends the wait without any signal, so the caller
					// cannot tell whether the task finished.
					wrapped.wait(4000L);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	public static void onInit() {
	}
	
	/**
	 * Reads FLAG_DEBUGGABLE from this package's own ApplicationInfo through currentActivity; if
	 * the package is not found, the result is false.
	 */
	public static boolean isDebuggable() {
		final PackageManager packageManager = currentActivity.getPackageManager();
		final ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(currentActivity.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			return false;
		}
		return (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
	}
	
	private static boolean isOnMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}
	
	protected abstract void onStartScreen();
	
	protected abstract void onExit(boolean winState);
	
	protected abstract void onPauseScreen();
	
	/**
	 * Only strings that start with "http", which includes "https", open an ACTION_VIEW intent; any
	 * other string is ignored, and false is returned in both cases.
	 */
	public final boolean openUrl(final String uri) throws ErrorException {
		if (uri.startsWith("http")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		}
		return false;
	}
	
	/**
	 * Maps the two MIDlet keys onto package data: MIDlet-Version gives versionName and MIDlet-Name
	 * gives the application label. Any other key, or a failed lookup, leaves the empty string.
	 */
	public final String getMidletProperty(final String key) {
		String result = "";
		try {
			if ("MIDlet-Version".equals(key)) {
				result = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} else if ("MIDlet-Name".equals(key)) {
				final PackageManager packageManager = getPackageManager();
				result = packageManager.getApplicationLabel(packageManager.getApplicationInfo(getPackageName(), 0)).toString();
			} else
				result = "";
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return result;
	}
	
	public final void finishScreen() {
		finish();
	}
	
	public final void onSaveState() {
		// nothing to do at this time
	}
	
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The new configuration is passed on only when a screen is current.
		if (ScreenController.getInstance(this).getCurrentScreen() != null) {
			ScreenController.getInstance(this).getCurrentScreen().setConfiguration(newConfig);
		}
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is set, so these calls
		// come right after super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setProgressBarIndeterminate(true);
		// Publishes the device model and fixed version strings under microedition keys;
		// Talnolor.addDeviceInfo reads microedition.platform back.
		System.setProperty("microedition.platform", android.os.Build.MODEL);
		System.setProperty("microedition.pim.version", "1.0");
		System.setProperty("microedition.configuration", "1.1");
	}
	
	@Override
	protected void onDestroy() {
		try {
			// keeps the handler for the checked exception valid
			if (false) {
				throw (ActivityException) null;
			}
			// Switches the controller to a null screen and then calls onExit(true); only
			// ActivityException is caught here, and super.onDestroy runs afterwards in either
			// case.
			ScreenController.getInstance(this).switchTo((Screen) null);
			onExit(true);
		} catch (final ActivityException e) {
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		final Screen currentScreen = ScreenController.getInstance(this).getCurrentScreen();
		if (currentScreen != null) {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && currentScreen.activateSelected()) {
				// the screen consumed the back key
				return true;
			}
			// Phase codes are 0 for key down, 1 for repeated keys and 2 for key up; the event
			// still reaches super afterwards, so the default key handling still runs.
			currentScreen.dispatchPhase(keyCode, 0);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyMultiple(final int keyCode, final int repeatCount, final KeyEvent event) {
		final Screen currentScreen = ScreenController.getInstance(this).getCurrentScreen();
		if (currentScreen != null) {
			currentScreen.dispatchPhase(keyCode, 1);
		}
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}
	
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		final Screen currentScreen = ScreenController.getInstance(this).getCurrentScreen();
		if (currentScreen != null) {
			currentScreen.dispatchPhase(keyCode, 2);
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// With no current screen this returns false, so the item is left unhandled.
		return ScreenController.getInstance(this).getCurrentScreen() != null ? ScreenController.getInstance(this).getCurrentScreen().handleMenuItem(item)
		                                                                    : false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		final Screen currentScreen = ScreenController.getInstance(this).getCurrentScreen();
		// Only ViewScreen instances get hide and show calls; the instanceof test already excludes
		// null.
		if ((currentScreen != null) && (currentScreen instanceof ViewScreen)) {
			((ViewScreen) currentScreen).triggerHide();
		}
		onPauseScreen();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (ScreenController.getInstance(this).getCurrentScreen() != null) {
			ScreenController.getInstance(this).getCurrentScreen().populateMenu(menu);
		}
		// Returns true even without a current screen, so Android still shows the menu.
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		final Screen currentScreen = ScreenController.getInstance(this).getCurrentScreen();
		if ((currentScreen != null) && (currentScreen instanceof ViewScreen)) {
			((ViewScreen) currentScreen).triggerShow();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Assigned before onStartScreen runs, so subclass start code and the static helpers see
		// this activity.
		currentActivity = this;
		try {
			// Any exception from the subclass start hook is caught and dropped, so onStart always
			// completes.
			onStartScreen();
		} catch (final Exception ignored) {
		}
	}
	
	@Override
	public boolean onTrackballEvent(final MotionEvent event) {
		final Screen currentScreen = ScreenController.getInstance(this).getCurrentScreen();
		if (currentScreen != null) {
			currentScreen.dispatchMotion(event);
		}
		return super.onTrackballEvent(event);
	}
}
