/*
 * Startup screen: without a trip request it shows the splash image over a horizontal progress bar,
 * and with one it shows a large spinner and a wait label. onShow registers the screen once as the
 * ScreenController's pending action. The first call to run starts a worker thread that calls run
 * again, and that call resets state and starts the app with this screen as the listener.
 * onValueChanged handles the replies: it opens the update URL and restarts, retries with a new
 * screen, returns to the plain splash, or sends the request again.
 */
package de.talnolor.j2me;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.talnolor.android.UiFactory;
import de.talnolor.android.dbcairo.R;
import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.errors.ErrorException;
import de.talnolor.android.ui.screen.DrawableImage;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;
import de.talnolor.android.ui.screen.TextStyle;
import de.talnolor.android.ui.screen.ViewScreen;

public final class SplashScreen extends ViewScreen implements ValueChangeListener, Runnable {

	private DrawableImage splashImage = null;
	private DrawableImage fallbackImage = null;
	private final int iconSize = 30;
	private final int splashHeight = 217;
	private final boolean fullscreen = true;
	/**
	 * Flips between the two phases of run: false starts the thread and true does the startup work.
	 */
	private boolean loading = false;
	int primaryValue = 0;
	int secondaryValue = 0;
	private LinearLayout container = null;
	private ProgressBar progressBar = null;
	/**
	 * Checked and set under the lock so the pending action is registered only once per instance,
	 * even if the screen is shown again.
	 */
	private volatile boolean started = false;
	private int elapsed = TextStyle.create(TextStyle.createDefault().getFamily(), 0, 0).getTextSize() + 1;
	private int progressValue;
	private TripRequest nextTarget;
	private Screen nextCallback;

	public SplashScreen() {
		this(null, null);
	}

	public SplashScreen(TripRequest nextTarget, Screen nextCallback) {
		this.nextTarget = nextTarget;
		this.nextCallback = nextCallback;
		container = new LinearLayout(BaseMapActivity.currentActivity);
		container.setOrientation(LinearLayout.VERTICAL);
		// A null trip request selects the splash layout; any other value selects the spinner
		// layout.
		if (this.nextTarget == null) {
			try {
				// If the image fails to load, the ImageView stays empty over the splash background
				// colour.
				splashImage = DrawableImage.load("/splash.png");
			} catch (Exception ex) {
				splashImage = null;
			}
			container.setBackgroundColor(BaseMapActivity.currentActivity.getResources().getColor(R.color.SPLASH));
			ImageView imageView = new ImageView(BaseMapActivity.currentActivity);
			if (splashImage != null) {
				imageView.setImageBitmap(splashImage.getBitmap());
			}
			container.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
			progressBar = UiFactory.createHorizontalProgressBar();
			container.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
		} else {
			container.setBackgroundColor(BaseMapActivity.currentActivity.getResources().getColor(R.color.LOAD));
			container.setGravity(Gravity.CENTER);
			progressBar = UiFactory.createLargeProgressBar();
			TextView label = UiFactory.createLabel(LocaleTimeUtil.translate("AW_MOMENT"), "P", true,
					BaseMapActivity.currentActivity.getResources().getColor(R.color.FOREGROUND));
			label.setGravity(Gravity.CENTER);
			container.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			container.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public void onShow() {
		// The progress resets on every show, even after the startup has already been scheduled.
		progressValue = 0;
		super.onShow();
		synchronized (this) {
			if (!started) {
				started = true;
				ScreenController.getInstance(Talnolor.instance).setPendingAction(this);
			}
		}
	}

	boolean isFullscreen() {
		return fullscreen;
	}

	void setProgress(int i) {
		progressValue = i;
		// Both layouts create a progress bar, so this call always has a bar to update.
		progressBar.setProgress(i);
	}

	@Override
	public void onValueChanged(boolean isCommand, int value) {
		// Command replies: value 0 opens the configured update URL, then clears the flag, resets
		// and restarts; an ErrorException from opening the URL is ignored so the restart still
		// happens. Value 1 pushes a new screen with the same request. Other values do nothing.
		if (isCommand) {
			if (value == 0) {
				try {
					final String url = LocaleTimeUtil.replaceLangPlaceholders((String) Talnolor.config.get("UPDATE_URL"));
					Talnolor.instance.openUrl(url);
				} catch (ErrorException ex) {
				}
				Talnolor.clearUpdateFlag("");
				Talnolor.resetState();
				Talnolor.instance.restartApp();
			} else if (value == 1) {
				Talnolor.pushScreen(new SplashScreen(nextTarget, nextCallback));
			}
		} else {
			// Non-command replies: value 0 clears the update flag and switches to a plain splash
			// screen, and value 1 sends the request again with 20.
			if (value == 0) {
				Talnolor.clearUpdateFlag("");
				ScreenController.getInstance(Talnolor.instance).switchTo(new SplashScreen());
			} else if (value == 1) {
				new TalnolorRequestTask(nextTarget, nextCallback, 20);
			}
		}
	}

	@Override
	public View getView() {
		return container;
	}

	// First call starts a worker thread, which then performs the startup
	@Override
	public void run() {
		if (loading) {
			loading = false;
			Talnolor.resetState();
			// The request path is taken only when both target and callback are set; otherwise
			// plain startup runs.
			if (nextTarget != null && nextCallback != null) {
				Talnolor.startWithRequest(this, nextTarget, nextCallback);
			} else {
				Talnolor.startup(this);
			}
		} else {
			loading = true;
			new Thread(this).start();
		}
	}

}
