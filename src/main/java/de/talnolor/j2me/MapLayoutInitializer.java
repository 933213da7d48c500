/*
 * Builds the map screen's view tree for a MapPlanPanel and stores each view in the panel's fields.
 * The screen holds a vertical layout with the WebView above a progress bar, the settings panel
 * from createPanel, and a corner image that toggles that panel. Any failure is written to
 * owner.error and building stops there, leaving the container partly filled, so the caller must
 * check that field.
 */
package de.talnolor.j2me;

import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;

import de.talnolor.android.UiFactory;
import de.talnolor.android.ui.screen.DrawableImage;
import de.talnolor.android.base.BaseMapActivity;

/**
 * 
 * Initialize map layout
 *
 */
class MapLayoutInitializer implements Runnable {
	final MapPlanPanel owner;

	MapLayoutInitializer(MapPlanPanel owner) {
		this.owner = owner;

	}

	@Override
	public void run() {
		owner.container = new FrameLayout(BaseMapActivity.currentActivity);
		owner.layout = new LinearLayout(BaseMapActivity.currentActivity);
		owner.layout.setOrientation(LinearLayout.VERTICAL);
		owner.webView = new WebView(BaseMapActivity.currentActivity);
		// A height of 0 with weight 1 lets the WebView take all the height the progress bar
		// leaves.
		android.widget.LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, 0, 1);

		owner.layout.addView(owner.webView, viewParams);
		owner.progressBar = UiFactory.createHorizontalProgressBar();

		owner.layout.addView(owner.progressBar, new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

		owner.webView.setWebChromeClient(new WebProgressClient(owner));

		owner.container.addView(owner.layout, new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT));

		try {
			owner.mapView = owner.createPanel();
		} catch (Exception e) {
			owner.error = e;
			return;
		}

		if (owner.mapView != null) {
			owner.mapImage = new ImageView(BaseMapActivity.currentActivity);
			try {
				// The down arrow shows while the settings are hidden and the left arrow while they
				// are visible, matching SettingsToggleListener.
				owner.softKeyLeft = DrawableImage.load("/btn_hacon_map_settings_arrow_down.png");				
				owner.softKeyRight = DrawableImage
						.load("/btn_hacon_map_settings_arrow_left.png");
				owner.mapImage
						.setImageBitmap(owner.softKeyRight.getBitmap());

			} catch (IOException e) {
				owner.error = new AppException(
						"Settings bitmaps missing");
				return;
			}

			// Settings start visible, so the first click on the image hides them.
			owner.settingsVisible = true;
			owner.mapView.setVisibility(View.VISIBLE);

			owner.mapImage.setOnClickListener(new SettingsToggleListener(this));
		}

		LinearLayout imageLayout = new LinearLayout(
				BaseMapActivity.currentActivity);
		
		imageLayout.addView(
				owner.mapImage,
				new FrameLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						Gravity.BOTTOM | Gravity.RIGHT));
		// FrameLayout draws children in the order they are added, so the settings panel added last
		// sits above the corner image, centred at the bottom.
		owner.container.addView(imageLayout, new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
						| Gravity.RIGHT));

		owner.container.addView(owner.mapView, new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
						| Gravity.CENTER_HORIZONTAL));

	}

}
