/*
 * Builds the whole view tree once, in the constructor: a MapView with its RouteOverlay fills a
 * FrameLayout, with the zoom and satellite panel at bottom centre and the settings arrow at bottom
 * right. The click listeners are separate classes that get this screen and work on its
 * package-private fields, such as mapController, the satellite images, panel and the animations.
 * Back is the only command and pushes the parent screen given at construction or later through
 * setParentScreen. Callers place the map through setCenter, zoomToSpan and setZoom, which hand
 * their microdegree values straight to the MapController.
 */
package de.talnolor.j2me;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.io.IOException;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.DrawableImage;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ViewScreen;

/**
 * Map screen with one RouteOverlay. Mode 1 shows a route section, mode 0 a place or a place list.
 * Zoom and satellite buttons sit in a panel that the settings button folds away. Built on the UI
 * thread by RequestHelper.
 */
public class MapScreen extends ViewScreen implements ActionListener {

	MapView mapView;
	MapController mapController;
	private RouteOverlay routeOverlay;

	ImageView satelliteButtonView;
	DrawableImage satelliteOnImage;
	DrawableImage satelliteOffImage;

	boolean settingsVisible = true;
	LinearLayout panel;
	Animation fadeInAnimation;
	Animation fadeOutAnimation;
	ImageView settingsView;
	DrawableImage settingsDownImage;
	DrawableImage settingsLeftImage;

	private FrameLayout container;
	private Screen parentScreen;
	/**
	 * Created once per screen; onAction compares by identity, so only this instance triggers the
	 * return to the parent.
	 */
	private final Command backCommand = new Command(LocaleTimeUtil.translate("CMD_BACK"), Command.STYLE_BACK, 1);

	public MapScreen(Screen parent) throws AppException {
		parentScreen = parent;
		addItem(backCommand);
		setActionListener(this);

		// Every view here is built with BaseMapActivity.currentActivity as its context, so that
		// activity must exist before a MapScreen is made.
		mapView = new MapView(BaseMapActivity.currentActivity, "");
		mapController = mapView.getController();
		routeOverlay = new RouteOverlay(mapView);
		mapView.getOverlays().add(routeOverlay);

		DrawableImage zoomInImage;
		DrawableImage zoomOutImage;
		// One missing image aborts the whole constructor with an AppException, so a MapScreen
		// never exists with some button images null.
		try {
			zoomInImage = DrawableImage.load("/btn_hacon_map_plus_normal.png");
			zoomOutImage = DrawableImage.load("/btn_hacon_map_minus_normal.png");
			satelliteOnImage = DrawableImage.load("/btn_hacon_map_satellite_on.png");
			satelliteOffImage = DrawableImage.load("/btn_hacon_map_satellite_off.png");
			settingsDownImage = DrawableImage.load("/btn_hacon_map_settings_arrow_down.png");
			settingsLeftImage = DrawableImage.load("/btn_hacon_map_settings_arrow_left.png");
		} catch (IOException e) {
			throw new AppException("Map bitmaps missing");
		}

		// Both platform fades are loaded once and lengthened to 1000 ms; they are kept in fields
		// and not used anywhere else in this class.
		fadeInAnimation = AnimationUtils.loadAnimation(BaseMapActivity.currentActivity, android.R.anim.fade_in);
		fadeInAnimation.setDuration(1000);
		fadeOutAnimation = AnimationUtils.loadAnimation(BaseMapActivity.currentActivity, android.R.anim.fade_out);
		fadeOutAnimation.setDuration(1000);

		ImageView zoomInButton = new ImageView(BaseMapActivity.currentActivity);
		zoomInButton.setImageBitmap(zoomInImage.getBitmap());
		zoomInButton.setOnClickListener(new ZoomInListener(this));
		ImageView zoomOutButton = new ImageView(BaseMapActivity.currentActivity);
		zoomOutButton.setImageBitmap(zoomOutImage.getBitmap());
		zoomOutButton.setOnClickListener(new ZoomOutListener(this));
		satelliteButtonView = new ImageView(BaseMapActivity.currentActivity);
		// The satellite button starts with the off image; both images stay in fields so code
		// outside the constructor can swap them.
		satelliteButtonView.setImageBitmap(satelliteOffImage.getBitmap());
		satelliteButtonView.setOnClickListener(new SatelliteToggleListener(this));

		panel = new LinearLayout(BaseMapActivity.currentActivity);
		panel.setGravity(Gravity.CENTER_VERTICAL);
		// In a horizontal LinearLayout the order of addView is the order from left to right:
		// minus, plus, then satellite.
		panel.addView(zoomOutButton);
		panel.addView(zoomInButton);
		panel.addView(satelliteButtonView);

		// The panel starts visible, matching settingsVisible and the left arrow.
		settingsView = new ImageView(BaseMapActivity.currentActivity);
		settingsView.setImageBitmap(settingsLeftImage.getBitmap());
		settingsView.setOnClickListener(new ExpandToggleListener(this));

		container = new FrameLayout(BaseMapActivity.currentActivity);
		// -1 is MATCH_PARENT and -2 is WRAP_CONTENT: the map fills the frame and the two button
		// views wrap their images; views added later are drawn on top, so the buttons lie over the
		// map.
		container.addView(mapView, new FrameLayout.LayoutParams(-1, -1));
		container.addView(panel, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		container.addView(settingsView, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT));
	}

	public RouteOverlay getRouteOverlay() {
		return routeOverlay;
	}

	/**
	 * Only schedules a redraw of the map view, which repaints its overlays with whatever they hold
	 * at that moment.
	 */
	public void setMode(int mode) {
		mapView.invalidate();
	}

	public void setParentScreen(Screen parent) {
		parentScreen = parent;
	}

	/**
	 * Coordinates are in microdegrees, as GeoPoint takes them: 52.52 degrees is passed as
	 * 52520000.
	 */
	public void setCenter(int latE6, int lonE6) {
		mapController.setCenter(new GeoPoint(latE6, lonE6));
	}

	/**
	 * The spans are microdegrees too; the controller picks the zoom level at which they fit on
	 * screen.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapController.zoomToSpan(latSpanE6, lonSpanE6);
	}

	public void setZoom(int level) {
		mapController.setZoom(level);
	}

	@Override
	public void onAction(Command c, Screen s) {
		if (c == backCommand) {
			// Going back pushes the stored parent screen instead of popping, so a parent must be
			// set before Back is pressed.
			Talnolor.pushScreen(parentScreen);
		}
	}

	@Override
	public View getView() {
		// Always returns the one FrameLayout built in the constructor, so the same view tree is
		// shown each time.
		return container;
	}
}
