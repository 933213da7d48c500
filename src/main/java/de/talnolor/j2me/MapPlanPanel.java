/*
 * Shows a station map as a grid of image tiles in a WebView. hasMapUrl fills tileRequestUrl and
 * baseUrl from the "lageplan" properties and the config, and run reads both fields. Each onShow
 * starts run on a new thread. run downloads a property list, builds an HTML table of tile image
 * URLs and loads it into webView on the UI thread. The constructor builds the layout on the UI
 * thread through MapLayoutInitializer and rethrows any exception left in error. isMapAvailable
 * answers from a static, lazily loaded copy of the same properties.
 */
package de.talnolor.j2me;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.Hashtable;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.DrawableImage;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ViewScreen;

public class MapPlanPanel extends ViewScreen implements ActionListener,
		MessageSink, Runnable {
	/**
	 * Shared by all instances; null means not loaded yet.
	 */
	private static Hashtable mapCache = null;

	protected DrawableImage softKeyLeft;
	protected DrawableImage softKeyRight;

	private String tileRequestUrl;
	private String baseUrl;

	ImageView mapImage;

	RoundedBorderLayout mapView;

	Animation fadeInAnimation;
	Animation fadeOutAnimation;
	boolean settingsVisible = false;

	private ImageView zoomInButton;
	private ImageView zoomOutButton;

	private DrawableImage zoomInBitmap;
	private DrawableImage zoomOutBitmap;

	WebView webView = null;

	private StopLocation location = null;
	private Screen returnTarget = null;
	private final Command backCommand = new Command(LocaleTimeUtil
			.translate("CMD_BACK"), Command.STYLE_BACK, 1);
	FrameLayout container = null;
	LinearLayout layout = null;
	ProgressBar progressBar = null;
	protected boolean ready = false;
	Exception error = null;

	public MapPlanPanel(StopLocation location, Screen returnTarget) {
		this.location = location;
		this.returnTarget = returnTarget;
		addItem(this.backCommand);
		setActionListener(this);

		// set layout
	    BaseMapActivity.runOnUiThreadAndWait(new MapLayoutInitializer(this));
	    if (error != null)
		{
			// sneakyThrow throws error itself, so checked exceptions escape the constructor
			// unchanged; the outer throw is never reached.
			throw MapPlanPanel.<RuntimeException>sneakyThrow(error);
		}
	}

	/**
	 * Check, if a map is available for the given place
	 *
	 * @param location
	 *            stop to check
	 * @return true, if a map can be shown for the given place
	 */
	public static boolean isMapAvailable(StopLocation location) {
		if (location == null) {
			// A null location clears the cache, so the next call reloads the properties.
			mapCache = null;
			return false;
		}
		if (mapCache == null) {
			mapCache = LocaleTimeUtil.loadProperties("lageplan");
		}
		// Check, if a map is available for this place
		return mapCache == null ? false : mapCache.get(location.getName()) != null;
	}

	/**
	 * Builds a hidden frame with zoom-in and zoom-out buttons placed at the bottom centre, and
	 * stores one-second decelerating fade animations in the fields. A missing button bitmap
	 * becomes an AppException.
	 */
	final RoundedBorderLayout createPanel() throws AppException {
        RoundedBorderLayout mapView;
		mapView = new RoundedBorderLayout(BaseMapActivity.currentActivity);
		mapView.setVisibility(FrameLayout.GONE);

	    fadeInAnimation = AnimationUtils.loadAnimation(BaseMapActivity.currentActivity, android.R.anim.fade_in);
		fadeInAnimation.setInterpolator(AnimationUtils.loadInterpolator(BaseMapActivity.currentActivity,
	             android.R.anim.decelerate_interpolator));
		fadeInAnimation.setDuration(1000);
		fadeOutAnimation = AnimationUtils.loadAnimation(BaseMapActivity.currentActivity, android.R.anim.fade_out);
		fadeOutAnimation.setInterpolator(AnimationUtils.loadInterpolator(BaseMapActivity.currentActivity,
	             android.R.anim.decelerate_interpolator));
		fadeOutAnimation.setDuration(1000);

		zoomInButton = new ImageView(BaseMapActivity.currentActivity);
		zoomOutButton = new ImageView(BaseMapActivity.currentActivity);

		try {
			zoomInBitmap = DrawableImage.load("/btn_hacon_map_plus_normal.png");
			zoomOutBitmap = DrawableImage.load("/btn_hacon_map_minus_normal.png");
		} catch (IOException e) {
			throw new AppException("Panel bitmaps missing");
		}

		zoomInButton.setImageBitmap(zoomInBitmap.getBitmap());
		zoomOutButton.setImageBitmap(zoomOutBitmap.getBitmap());

		zoomInButton.setPadding(10, 10, 10, 10);
		zoomOutButton.setPadding(10, 10, 10, 10);

		zoomInButton.setOnClickListener(new ZoomInClickListener(this));
		zoomOutButton.setOnClickListener(new ZoomOutClickListener(this));

		mapView.addView(zoomInButton, new FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.FILL_PARENT,
		FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		mapView.addView(zoomOutButton, new FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.FILL_PARENT,
		FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		return mapView;
	}

	@Override
	protected void onShow() {
		// Every show starts a fresh download thread, so repeated shows run downloads concurrently.
		new Thread(this).start();
	}

	@Override
	public void setCode(int value) {
		// not used here
	}

	@Override
	public void onAction(Command cmd, Screen sender) {
		if (cmd.equals(backCommand)) {
			Talnolor.pushScreen(returnTarget);
		}
	}

	@Override
	public void setMessage(String message) {
		// ignore
	}

	@Override
	public void clear() {
		// ignore
	}

	@Override
	public View getView() {
		return container;
	}

	/**
	 * Succeeds only if the properties load, location is set, the config has URL_BASE_LAGEPLAN and
	 * the properties hold an entry for the location's name. With base "B" and entry "T",
	 * tileRequestUrl becomes "BT" and baseUrl stays "B". Both fields are written before the entry
	 * check, so a false result can still leave them set.
	 */
	public boolean hasMapUrl() {
		boolean result = false;
		Hashtable props = LocaleTimeUtil.loadProperties("lageplan");
		if ((props != null) && (this.location != null)) {
			Object base = Talnolor.config.get("URL_BASE_LAGEPLAN");
			if (base == null)
				return false;
			tileRequestUrl = (String) base;
			baseUrl = (String) base;
			Object tail = props.get(this.location.getName());
			if (tail == null)
				return false;
			tileRequestUrl += (String) tail;
			result = true;
		}
		return result;
	}

	@Override
	public void run() {
		try {
			byte[] xml = HttpRequestWorker.download(tileRequestUrl, this);
			if (xml != null) {
				Hashtable data = TextUtils.parseProperties(xml);
				if (data != null) {
					// "Error" is checked first, then "error". Any value other than "0" ends the
					// run and leaves the map empty.
					Object error = data.get("Error");
					if ((error != null)
							|| (error = data.get("error")) != null) {
						if (!error.equals("0"))
							return;

					}

					// X1 gives the number of tile columns and Y1 the number of rows. A missing or
					// non-numeric value throws, and the catch below swallows it.
					int WIDTH = Integer.parseInt((String) data.get("X1"));
					int HEIGHT = Integer.parseInt((String) data.get("Y1"));
					String TILEURL = (String) data.get("TileUrl");

					// The tile URL is resolved against baseUrl, not the request URL.
					String url = this.baseUrl + TILEURL;

					StringBuilder image = new StringBuilder();
					image.append("<html>");
					image
							.append("<body><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");

					for (int y = 0; y < HEIGHT; y++) {
						image.append("<tr>");
						for (int x = 0; x < WIDTH; x++) {
							image.append("<td>");

							// append images

							// Replace [TILENUMBER] with a number for the tile
							int startPos = url.indexOf("[TILENUMBER]");
							// This check is inside the loop, so with zero columns or rows it never
							// runs and an empty table is loaded.
							if (startPos < 0) {
								return;
							}
							// Tiles are numbered row by row from 0. With WIDTH 3, the tile at x=1,
							// y=2 is 7. Cutting at startPos + 12 removes the 12-character
							// placeholder, so "a[TILENUMBER].png" becomes "a7.png".
							int position = (y * WIDTH) + x;
							String tileUri = url.substring(0, startPos) + position
									+ url.substring(startPos + 12);

							image.append("<img src=\"").append(tileUri).append(
									"\" />");

							image.append("</td>");
						}
						image.append("</tr>");
					}

					image.append("</table></body>");
					image.append("</html>");

					// Copied into a final local so the UI-thread Runnable can read it.
					final String page = image.toString();
					// The web view may only be used on the UI thread.
					BaseMapActivity.currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadData(page, "text/html", "UTF-8");
							webView.requestFocus();
						}
					});
				}
			}
		} catch (Exception e) {
			// map stays empty
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to the type parameter is unchecked, so the original throwable is thrown as is
		// and no value is ever returned.
		throw (T) thrown;
	}

}
