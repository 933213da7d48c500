/*
 * Draws map overlays in one of two modes, picked by whichever of setRoute or setPlaces ran last;
 * each clears the other's fields. Route mode draws a route section as a polyline with dots, the
 * target as a station icon and the origin marker. Place mode draws every place's icon, rings
 * around places near the view centre, a cross and line to the selected place, a centre frame and a
 * label. Icons are sprites cut from one sheet and indexed through the "map" properties table. In
 * place mode, draw also writes the centred place back into the list's selected index and into
 * highlightedPlace.
 */
package de.talnolor.j2me;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import de.talnolor.android.ui.screen.DrawableImage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RouteOverlay extends Overlay {

	private GeoPoint originPoint;

	private GeoPoint targetPoint;

	/**
	 * Zero draws every route segment red; any other value draws segments fromIndex up to but not
	 * including toIndex red and the rest blue.
	 */
	private int state = 0;

	private StopLocation selectedPlace;

	private GeoPoint[] routePoints = null;

	private Paint paint = new Paint();

	/**
	 * Segment range used when state is not zero; segment i joins route points i and i + 1.
	 */
	private int fromIndex, toIndex;

	/**
	 * Icon drawn at the origin, picked by the selected place's type; it keeps its earlier value
	 * when a lookup falls outside iconBitmaps.
	 */
	private Bitmap markerBitmap = null;

	private DrawableImage iconBundle = null;

	/**
	 * Maps icon keys to sprite indices stored as strings; lookups use type keys, district names
	 * and UNKNOWN.
	 */
	private Hashtable iconTable;

	private Bitmap[] iconBitmaps;

	private MapView mapView = null;

	private DistanceScale mapControl = null;

	/**
	 * Set by setHighlightedPlace or by draw to the first centred place; it stays set when later
	 * frames find none.
	 */
	private StopLocation highlightedPlace;

	private LocationSearchList placeList; // list of places to be displayed

	private BinaryDeparture route;

	private int mode;

	private int routeIndex;

	private SelectionListener routeInfo;

	/**
	 * Every value in the "map" table must parse as an int, or the constructor fails. Sprites 0 up
	 * to the largest value are cut from the icon sheet, so every icon the table names is drawn.
	 */
	public RouteOverlay(MapView mapView) {
		super();
		// Any failure, checked or not, is rethrown unchanged through sneakyThrow, so the
		// constructor declares no exceptions.
		try {
			this.mapView = mapView;
			String iconPath = "/map.png";
			try {
				iconBundle = DrawableImage.load(iconPath);
			} catch (IOException e) {
				throw new BitmapException("Icon bitmaps missing");
			}

			iconTable = LocaleTimeUtil.loadProperties("map");
			int nIcons = 0;
			for (Enumeration icons = iconTable.elements(); icons
					.hasMoreElements();) {
				nIcons = Math.max(nIcons, Integer.parseInt((String) icons
						.nextElement()));
			}

			// One slot per index from 0 to the largest value: values "0", "3" and "5" give six
			// bitmaps, including the unnamed 1, 2 and 4.
			iconBitmaps = new Bitmap[nIcons + 1];

			for (int i = 0; i < iconBitmaps.length; ++i) {
				IconSprite sprite = new IconSprite(iconBundle, i);

				iconBitmaps[i] = sprite.createBitmap();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Looks up a key and falls back to the UNKNOWN entry when the key is missing or not a string;
	 * if UNKNOWN is missing too, parseInt(null) throws NumberFormatException.
	 */
	private int iconIndexFor(String name) {
		Object iconIndex = iconTable.get(name);

		if (iconIndex == null || !(iconIndex instanceof String)) {
			iconIndex = iconTable.get("UNKNOWN");
		}

		return Integer.parseInt((String) iconIndex);
	}

	/**
	 * Type 1 maps to STATION and type 2 to ADDRESS. Other types use the district as the key, with
	 * POI for a null or empty district. A district the table lacks ends at UNKNOWN in
	 * iconIndexFor.
	 */
	private String placeTypeKey(StopLocation place) {
		String key;
		int type = place.getTypeIndex();

		if (type == 1) {
			key = "STATION";
		} else if (type == 2) {
			key = "ADDRESS";
		} else {
			key = place.getDistrict();
			if (key == null || key.equals("")) {
				key = "POI";
			}
		}

		return key;
	}

	/**
	 * Returns indices into placeList.getResults(), in list order, of places that are inside the
	 * visible span and within a 70x70 pixel box around the view centre. The result is empty when there is
	 * no place list. With w = 480 the box spans x 205 to 275, which is 5 px beyond each edge of
	 * the 60 px frame drawn in draw.
	 */
	public Vector findVisiblePlaces() {
		// find places in the current map area
		int w = mapView.getWidth(); // current screen size
		int h = mapView.getHeight();

		int bounds[] = new int[4];

		GeoPoint tmp = mapView.getMapCenter();

		// Bounds hold min longitude, min latitude, max longitude and max latitude in microdegrees;
		// getX is compared against longitude and getY against latitude.
		bounds[0] = tmp.getLongitudeE6() - mapView.getLongitudeSpan() / 2;
		bounds[1] = tmp.getLatitudeE6() - mapView.getLatitudeSpan() / 2;
		bounds[2] = tmp.getLongitudeE6() + mapView.getLongitudeSpan() / 2;
		bounds[3] = tmp.getLatitudeE6() + mapView.getLatitudeSpan() / 2;

		Vector indices = new Vector();

		if (placeList != null) {
			Vector places = placeList.getResults();

			if (places != null) {
				for (int i = 0; i < places.size(); ++i) {
					indices.addElement(new Integer(i));
				}
			}
		}

		// remove places outside the bounding box or outside the center box
		Point p = new Point();

		// The index advances only when a place is kept, because removeElementAt shifts later
		// entries down. The loop runs only when placeList was set, since indices is empty
		// otherwise.
		for (int i = 0; i < indices.size();) {
			StopLocation sl = (StopLocation) placeList.getResults().elementAt(
					(Integer) indices.elementAt(i));

			if (sl.getX() < bounds[0] || sl.getX() > bounds[2]
					|| sl.getY() < bounds[1] || sl.getY() > bounds[3]) {
				indices.removeElementAt(i);
				continue;
			}

			mapView.getProjection().toPixels(
					new GeoPoint(sl.getY(), sl.getX()), p);

			// The half-sizes use integer division, so w = 481 gives the same x range of 205 to 275
			// as w = 480.
			if (p.x < (w - 70) / 2 || p.x > (w + 70) / 2
					|| p.y < (h - 70) / 2 || p.y > (h + 70) / 2) {
				indices.removeElementAt(i);
				continue;
			}

			++i;
		}

		return indices;
	}

	public void setFromIndex(int fromIndex) {
		this.fromIndex = fromIndex;
	}

	public void setHighlightedPlace(StopLocation highlightedPlace) {
		this.highlightedPlace = highlightedPlace;
	}

	/**
	 * Switches to route mode by clearing the place list and listener. The target comes from
	 * getEndPosition for section 0 and from getCoordinateAt for later sections. Coordinate arrays
	 * hold longitude at [0] and latitude at [1]. The origin icon uses only STATION, ADDRESS or
	 * POI, without the district lookup that place markers get.
	 */
	public void setRoute(StopLocation selected, BinaryDeparture route, int routeIndex) {
		// show start, destination given a jny on routeIndex

		selectedPlace = selected;
		this.route = route;
		this.routeIndex = routeIndex;
		placeList = null;
		routeInfo = null;

		int[] c;

		if (routeIndex == 0) {
			c = route.getEndPosition(routeIndex);
		} else {
			c = route.getCoordinateAt(routeIndex);
		}

		originPoint = new GeoPoint(selected.getY(), selected.getX());
		targetPoint = new GeoPoint(c[1], c[0]);

		// draw marker
		int type = selected.getTypeIndex();
		int iconIdx = 0;

		if (type == 1) {
			iconIdx = iconIndexFor("STATION");
		} else if (type == 2) {
			iconIdx = iconIndexFor("ADDRESS");
		} else {
			iconIdx = iconIndexFor("POI");
		}

		if (iconIdx >= 0 && iconIdx < iconBitmaps.length) {
			markerBitmap = iconBitmaps[iconIdx];
		}

		// compute route section coordinates
		int ppcount = route.getSectionLength(routeIndex);
		// One GeoPoint per coordinate of the section; a section of length 1 draws a single dot and
		// no line.
		routePoints = new GeoPoint[ppcount];

		for (int i = 0; i < ppcount; i++) {
			int[] p = route.getCoordinates(routeIndex, i);

			routePoints[i] = new GeoPoint(p[1], p[0]);
		}
	}

	/**
	 * Switches to place mode by clearing the route fields and targetPoint, so draw shows no
	 * polyline or target icon. It keeps the listener and mode for callers through getRouteInfo and
	 * getMode.
	 */
	public void setPlaces(StopLocation selected, LocationSearchList placelst,
			SelectionListener routeInfo, int mode) {
		selectedPlace = selected;
		this.placeList = placelst;
		this.routeInfo = routeInfo;
		this.mode = mode;
		route = null;
		routeIndex = 0;
		routePoints = null;
		targetPoint = null;
		originPoint = new GeoPoint(selected.getY(), selected.getX());

		// draw marker
		int type = selected.getTypeIndex();
		int iconIdx = 0;

		if (type == 1) {
			iconIdx = iconIndexFor("STATION");
		} else if (type == 2) {
			iconIdx = iconIndexFor("ADDRESS");
		} else {
			iconIdx = iconIndexFor("POI");
		}

		if (iconIdx >= 0 && iconIdx < iconBitmaps.length) {
			markerBitmap = iconBitmaps[iconIdx];
		}
	}

	public StopLocation getSelectedPlace() {
		return selectedPlace;
	}

	public void setToIndex(int toIndex) {
		this.toIndex = toIndex;
	}

	public SelectionListener getRouteInfo() {
		return routeInfo;
	}

	public void setState(int st) {
		this.state = st;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Paint overlay.
	 */
	@Override
	public void draw(Canvas c, MapView base, boolean shadow) {
		// Layers are painted in order, each over the last: route, target, origin, place icons,
		// rings, cross and line, frame, then label. The shared paint is reset at each stage
		// because every stage changes colour, width or style.
		super.draw(c, base, shadow);

		Paint paint = this.paint;

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3.0f);

		paint.setAntiAlias(true);

		if (routePoints != null) {
			paint.setARGB(80, 0, 0, 255);

			// Holds one x,y pair per route point. n points give n - 1 segments and 2n floats. The
			// first pair is filled at i == 0, or here for a single point, and each segment fills its
			// end point.
			float ptr[] = new float[routePoints.length * 2];

			if (routePoints.length == 1) {
				Point p = base.getProjection().toPixels(routePoints[0], null);
				ptr[0] = p.x;
				ptr[1] = p.y;
			}

			for (int i = 0; i < routePoints.length - 1; ++i) {
				Point p = new Point();
				Point pp = new Point();

				base.getProjection().toPixels(routePoints[i], p);
				base.getProjection().toPixels(routePoints[i + 1], pp);

				if (state == 0) {
					paint.setARGB(48, 255, 0, 0);
				} else {
					if (i < fromIndex || i >= toIndex) {
						paint.setARGB(48, 0, 0, 255);
					} else {
						paint.setARGB(48, 255, 0, 0);
					}
				}

				// Four strokes of 7, 5, 3 and 1 px in the same translucent colour overlap, so the
				// line is most opaque along its centre where all four cover it.
				paint.setStrokeWidth(7.0f);
				c.drawLine(p.x, p.y, pp.x, pp.y, paint);

				paint.setStrokeWidth(5.0f);
				c.drawLine(p.x, p.y, pp.x, pp.y, paint);

				paint.setStrokeWidth(3.0f);
				c.drawLine(p.x, p.y, pp.x, pp.y, paint);

				paint.setStrokeWidth(1.0f);
				c.drawLine(p.x, p.y, pp.x, pp.y, paint);

				paint.setStrokeWidth(3.0f);

				if (i == 0) {
					ptr[0] = p.x;
					ptr[1] = p.y;
				}

				ptr[(i + 1) * 2] = pp.x;
				ptr[(i + 1) * 2 + 1] = pp.y;
			}

			paint.setARGB(48, 255, 0, 0);
			paint.setStrokeWidth(1.0f);
			paint.setStyle(Paint.Style.FILL);

			// Each point gets five filled discs of radius 5 down to 1 px at alpha 48; the overlap
			// makes each dot darker towards its centre.
			for (int i = 0; i < ptr.length / 2; ++i) {
				RectF r = new RectF();

				r.set(ptr[i * 2] - 5.0f, ptr[i * 2 + 1] - 5.0f,
						ptr[i * 2] + 5.0f, ptr[i * 2 + 1] + 5.0f);
				c.drawOval(r, paint);

				r.set(ptr[i * 2] - 4.0f, ptr[i * 2 + 1] - 4.0f,
						ptr[i * 2] + 4.0f, ptr[i * 2 + 1] + 4.0f);
				c.drawOval(r, paint);

				r.set(ptr[i * 2] - 3.0f, ptr[i * 2 + 1] - 3.0f,
						ptr[i * 2] + 3.0f, ptr[i * 2 + 1] + 3.0f);
				c.drawOval(r, paint);

				r.set(ptr[i * 2] - 2.0f, ptr[i * 2 + 1] - 2.0f,
						ptr[i * 2] + 2.0f, ptr[i * 2 + 1] + 2.0f);
				c.drawOval(r, paint);

				r.set(ptr[i * 2] - 1.0f, ptr[i * 2 + 1] - 1.0f,
						ptr[i * 2] + 1.0f, ptr[i * 2 + 1] + 1.0f);
				c.drawOval(r, paint);
			}

			// Restores STROKE so that later rings and lines are drawn as outlines.
			paint.setStyle(Paint.Style.STROKE);
		}

		// Icons are drawn with an opaque paint and without anti-aliasing.
		paint.setAntiAlias(false);
		paint.setARGB(255, 0, 0, 255);
		paint.setStrokeWidth(1.0f);

		if (targetPoint != null) {
			Point p = new Point();

			base.getProjection().toPixels(targetPoint, p);

			// The target always uses the STATION icon, whatever kind of place it is.
			int iconIdx = iconIndexFor("STATION");

			if (iconIdx >= 0 && iconIdx < iconBitmaps.length) {
				c.drawBitmap(iconBitmaps[iconIdx], p.x
						- iconBitmaps[iconIdx].getWidth() / 2, p.y
						- iconBitmaps[iconIdx].getHeight() / 2, paint);
			}
		}

		if (originPoint != null && markerBitmap != null) {
			Point p = new Point();

			base.getProjection().toPixels(originPoint, p);

			c
					.drawBitmap(markerBitmap, p.x - markerBitmap.getWidth() / 2,
							p.y - markerBitmap.getHeight() / 2, paint);
		}

		if (placeList != null) {
			Vector places = placeList.getResults();
			int cnt = places.size();

			// draw location markers
			for (int i = 0; places != null && i < cnt; ++i) {
				Point p = new Point();

				GeoPoint gp = new GeoPoint(((StopLocation) places.elementAt(i))
						.getY(), ((StopLocation) places.elementAt(i)).getX());

				base.getProjection().toPixels(gp, p);

				int iconIdx = iconIndexFor(placeTypeKey((StopLocation) places
						.elementAt(i)));

				if (iconIdx >= 0 && iconIdx < iconBitmaps.length) {
					c.drawBitmap(iconBitmaps[iconIdx], p.x
							- iconBitmaps[iconIdx].getWidth() / 2, p.y
							- iconBitmaps[iconIdx].getHeight() / 2, paint);
				}
			}

			// find places in current view
			paint.setARGB(255, 255, 0, 0);

			// The first visible index in list order becomes the list's selected index and the
			// highlighted place, so each redraw updates the selection.
			Vector visiblePlaces = findVisiblePlaces();
			Point p = new Point();

			for (int i = 0; i < visiblePlaces.size(); ++i) {
				int idx = (Integer) visiblePlaces.elementAt(i);
				StopLocation sl = (StopLocation) placeList.getResults().elementAt(
						idx);

				if (i == 0) {
					placeList.setSelectedIndex(idx); // select most centered

					highlightedPlace = sl;
				}

				mapView.getProjection().toPixels(
						new GeoPoint(sl.getY(), sl.getX()), p);

				// Bounds of 40 x 40 px give a red ring of 20 px radius; the style is still STROKE
				// here.
				RectF r = new RectF(p.x - 20, p.y - 20, p.x + 20, p.y + 20);

				paint.setAntiAlias(true);
				c.drawArc(r, 0, 360, true, paint);
				paint.setAntiAlias(false);
			}

			paint.setARGB(255, 0, 0, 0);

			Point crossPoint = new Point();
			Point startPoint = new Point();

			// Crosshair arms reach 10 px each way from the highlighted place, and an anti-aliased
			// line joins it to the selected place.
			if (highlightedPlace != null) {
				// draw cross
				mapView.getProjection().toPixels(
						new GeoPoint(highlightedPlace.getY(), highlightedPlace
								.getX()), crossPoint);

				c.drawLine(crossPoint.x - 10, crossPoint.y, crossPoint.x + 10, crossPoint.y, paint);
				c.drawLine(crossPoint.x, crossPoint.y - 10, crossPoint.x, crossPoint.y + 10, paint);

				// draw Line to start
				if (selectedPlace != null) {
					mapView
							.getProjection()
							.toPixels(
									new GeoPoint(selectedPlace.getY(),
											selectedPlace.getX()), startPoint);

					paint.setAntiAlias(true);
					c.drawLine(crossPoint.x, crossPoint.y, startPoint.x, startPoint.y, paint);
					paint.setAntiAlias(false);
				}
			}

			// draw box
			int w = mapView.getWidth(); // current screen size
			int h = mapView.getHeight();

			paint.setARGB(255, 0, 0, 255);

			paint.setStrokeWidth(1.0f);

			// The frame is a 60 px square around the view centre. Each side is drawn as two 20 px
			// pieces at its ends, leaving the middle 20 px open. With w = 480 it spans x 210 to
			// 270.
			c.drawLine((w - 60) / 2, (h - 60) / 2, (w - 60) / 2 + 20,
					(h - 60) / 2, paint);
			c.drawLine((w - 60) / 2 + 40, (h - 60) / 2, (w - 60) / 2 + 60,
					(h - 60) / 2, paint);
			c.drawLine((w - 60) / 2 + 60, (h - 60) / 2, (w - 60) / 2 + 60,
					(h - 60) / 2 + 20, paint);
			c.drawLine((w - 60) / 2 + 60, (h - 60) / 2 + 40, (w - 60) / 2 + 60,
					(h - 60) / 2 + 60, paint);
			c.drawLine((w - 60) / 2 + 60, (h - 60) / 2 + 60, (w - 60) / 2 + 40,
					(h - 60) / 2 + 60, paint);
			c.drawLine((w - 60) / 2 + 20, (h - 60) / 2 + 60, (w - 60) / 2,
					(h - 60) / 2 + 60, paint);
			c.drawLine((w - 60) / 2, (h - 60) / 2 + 60, (w - 60) / 2,
					(h - 60) / 2 + 40, paint);
			c.drawLine((w - 60) / 2, (h - 60) / 2 + 20, (w - 60) / 2,
					(h - 60) / 2, paint);

			// Recomputed with the same map state, so the label goes to the same first visible
			// place that was selected above.
			visiblePlaces = findVisiblePlaces();

			if (visiblePlaces.size() > 0) {
				// draw label for first of visible items
				int idx = (Integer) visiblePlaces.elementAt(0);
				StopLocation sl = (StopLocation) placeList.getResults().elementAt(
						idx);
				Point labelPoint = new Point();

				base.getProjection().toPixels(
						new GeoPoint(sl.getY(), sl.getX()), labelPoint);

				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);

				paint.setTypeface(null);
				paint.setTextSize(12.0f);

				Rect textBounds = new Rect();

				paint.getTextBounds(sl.getName(), 0, sl.getName().length(),
						textBounds);

				int initialxoff = 0;
				int initialyoff = 0;

				// Text at least (w - 40) / 2 wide is centred under the point, 40 px down; shorter
				// text starts 20 px right and 20 px down. With w = 480 the threshold is 220 px, so
				// a 300 px name gets an x offset of -150.
				if (textBounds.right - textBounds.left >= (w - 40) / 2) {
					// if text longer than half screen, draw centered
					initialyoff = 40;
					initialxoff = -(textBounds.right - textBounds.left) / 2;
				} else {
					// draw normal
					initialxoff = 20;
					initialyoff = 20;
				}

				// For text wider than the view, the offset becomes -w / 2, so with w = 480 the
				// text starts 240 px left of the point.
				if (textBounds.right - textBounds.left > w) {
					// for the case that the text is > screen
					initialxoff = -(w / 2);
				}

				// Black copies at the eight one-pixel neighbours, then white on top, give the name
				// a dark outline.
				paint.setARGB(255, 0, 0, 0);

				String name = sl.getName();

				c.drawText(name, labelPoint.x + initialxoff - 1, labelPoint.y + initialyoff - 1,
						paint);
				c.drawText(name, labelPoint.x + initialxoff, labelPoint.y + initialyoff - 1,
						paint);
				c.drawText(name, labelPoint.x + initialxoff + 1, labelPoint.y + initialyoff - 1,
						paint);
				c.drawText(name, labelPoint.x + initialxoff + 1, labelPoint.y + initialyoff,
						paint);
				c.drawText(name, labelPoint.x + initialxoff + 1, labelPoint.y + initialyoff + 1,
						paint);
				c.drawText(name, labelPoint.x + initialxoff, labelPoint.y + initialyoff + 1,
						paint);
				c.drawText(name, labelPoint.x + initialxoff - 1, labelPoint.y + initialyoff + 1,
						paint);
				c.drawText(name, labelPoint.x + initialxoff - 1, labelPoint.y + initialyoff,
						paint);
				paint.setARGB(255, 255, 255, 255);
				c.drawText(name, labelPoint.x + initialxoff, labelPoint.y + initialyoff, paint);

				// The second line shows getDistance with an "m" suffix, one text height plus 2 px
				// below the name.
				name = sl.getDistance() + "m";

				paint.setARGB(255, 0, 0, 0);
				c.drawText(name, labelPoint.x + initialxoff - 1, labelPoint.y + initialyoff - 1
						+ (textBounds.bottom - textBounds.top + 2), paint);
				c.drawText(name, labelPoint.x + initialxoff, labelPoint.y + initialyoff - 1
						+ (textBounds.bottom - textBounds.top + 2), paint);
				c.drawText(name, labelPoint.x + initialxoff + 1, labelPoint.y + initialyoff - 1
						+ (textBounds.bottom - textBounds.top + 2), paint);
				c.drawText(name, labelPoint.x + initialxoff + 1, labelPoint.y + initialyoff
						+ (textBounds.bottom - textBounds.top + 2), paint);
				c.drawText(name, labelPoint.x + initialxoff + 1, labelPoint.y + initialyoff + 1
						+ (textBounds.bottom - textBounds.top + 2), paint);
				c.drawText(name, labelPoint.x + initialxoff, labelPoint.y + initialyoff + 1
						+ (textBounds.bottom - textBounds.top + 2), paint);
				c.drawText(name, labelPoint.x + initialxoff - 1, labelPoint.y + initialyoff + 1
						+ (textBounds.bottom - textBounds.top + 2), paint);
				c.drawText(name, labelPoint.x + initialxoff - 1, labelPoint.y + initialyoff
						+ (textBounds.bottom - textBounds.top + 2), paint);
				paint.setARGB(255, 255, 255, 255);
				c.drawText(name, labelPoint.x + initialxoff, labelPoint.y + initialyoff
						+ (textBounds.bottom - textBounds.top + 2), paint);

				paint.setAntiAlias(false);
			}
		}
	}

	public LocationSearchList getPlaceList() {
		return placeList;
	}

	public BinaryDeparture getRoute() {
		return route;
	}

	public int getRouteIndex() {
		return routeIndex;
	}

	public int getState() {
		return state;
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the compiler accepts the throw.
		// The cast is erased at runtime, and the original throwable propagates unchanged. The
		// return type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}

}
