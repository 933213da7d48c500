/*
 * Turns a finished trip request into a list model of connection rows for the Departure base class.
 * The constructor copies task-wide times and counts and builds a title from the route's origin and
 * destination. It then wraps each non-null route part as a RouteSections, TransferItem or
 * SegmentItem row. Index-based getters answer from those rows, with fixed fallbacks for rows that
 * are not RouteSections. refreshItems pushes the legs of each RouteSections row into the base
 * class by row index.
 */
package de.talnolor.android;

import android.util.Log;

import de.talnolor.j2me.Departure;
import de.nativeref.core.model.RequestTask;
import de.nativeref.core.model.RouteInfo;
import de.talnolor.nativeref.RouteList;
import de.nativeref.core.model.RoutePart;
import de.nativeref.core.model.Segment;
import de.nativeref.core.model.Transfer;

import java.util.ArrayList;

/**
 * Adapts a RequestTask into Departure rows, one ConnectionSummary per non-null part.
 */
public class TripDataModel extends Departure {
	/**
	 * One ConnectionSummary per non-null part, in part order. The index-based getters read row
	 * index from this list.
	 */
	ArrayList items;
	private int duration;
	private int departureTime;
	private int arrivalTime;
	private int changes;
	private String title;
	private int kind;

	public TripDataModel(RequestTask task, int kind) {
		this.kind = kind;
		this.revision = StationConverter.encodeDate(task.getRequestTime());
		// A negative decoded duration is clamped to 0. getInitialIndex returns this value.
		duration = Math.max(0,StationConverter.encodeDateTime(task.getDepartureTime()));
		// changes takes the task's duration value truncated to int; getOffset returns it.
		changes = (int)task.getDuration();
		// These task-wide values replace the per-row times for the last row (getDepth) and the
		// first row (getSpan).
		arrivalTime = StationConverter.encodeDateTime(task.getArrivalTime());
		departureTime = StationConverter.encodeDateTime(task.getLastTime());

		// The title is built before the items. Each builder closes the sub-object it fetched from
		// the task.
		buildTitle(task);
		buildItems(task);
	}

	private void buildItems(RequestTask task) {
		this.items = new ArrayList();
		// j is the part index, and it is passed on to RouteSections. It can differ from the row
		// index once a null part has been skipped.
		for (int j=0;j<task.getPartCount();j++) {
			RoutePart part = task.getPart(j);
			if (part==null) {
				Log.e(this.getClass().getSimpleName(), "Why is this null here?");
				continue;
			}
			if (part instanceof RouteList) {
				items.add(new RouteSections((RouteList)part,this,j));
			} else if (part instanceof Transfer) {
				items.add(new TransferItem((Transfer)part));
			} else if (part instanceof Segment) {
				items.add(new SegmentItem((Segment)part));
			}
			// Parts of any other type add no row but are still closed. Each wrapper is built
			// before its part is closed.
			part.close();
		}
	}

	private void buildTitle(RequestTask task) {
		RouteInfo info = task.getRouteInfo();
		String origin = StationConverter.readName(info.getOrigin());
		String destination = StationConverter.readName(info.getDestination());
		info.close();

		// Example: origin A and destination B give "A; B". If only one is present, the title is
		// that name; if neither is, the title is empty.
		if (origin!=null && destination!=null) {
			title = origin+"; "+destination;
		} else if (origin!=null) {
			title = origin;
		} else if (destination!=null) {
			title = destination;
		} else {
			title = "";
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public int getKind(int index) {
		// 1 for a segment row, 3 for a transfer row, or whatever a RouteSections row reports.
		return ((ConnectionSummary)items.get(index)).getMode();
	}

	/**
	 * Leaves the revision set in the constructor unchanged.
	 */
	@Override
	public void setRevision(int date) {
	}

	@Override
	public String getExtra(int index) {
		ConnectionSummary summary = ((ConnectionSummary)items.get(index));
		if (summary instanceof RouteSections) {
			return ((RouteSections)summary).getDirection();
		} else {
			return null;
		}
		
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public int getSubItemLimit() {
		return 0;
	}

	@Override
	public int getSubItemCount(int index) {
		return ((ConnectionSummary)items.get(index)).getLineCount();
	}

	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public String getDescription(int index) {
		ConnectionSummary summary = ((ConnectionSummary)items.get(index));
		if (summary instanceof RouteSections) {
			String lastLabel = ((RouteSections)summary).getLastLabel();
			if (lastLabel == null || lastLabel.equals("")) {
				// we give up here...
				return "---";
			} else {
				return lastLabel;
			}
		} else {
			// we give up here...
			return "---";
		}
	}

	@Override
	public int getInitialIndex() {
		return duration;
	}

	@Override
	public String getSubtitle(int index) {
		ConnectionSummary summary = ((ConnectionSummary)items.get(index));
		if (summary instanceof RouteSections) {
			String firstLabel = ((RouteSections)summary).getFirstLabel();
			if (firstLabel == null || firstLabel.equals("")) {
				// we give up here...
				return "---";
			} else {
				return firstLabel;
			}
		} else {
			// we give up here...
			return "---";
		}
	}

	@Override
	public int getOffset() {
		return changes;
	}

	@Override
	public String getCaption(int index) {
		return ((ConnectionSummary)items.get(index)).getDepartureName();
	}
	
	@Override
	public String getSubItem(int index, int subIndex) {
		return ((ConnectionSummary)items.get(index)).getLine(subIndex);
	}
	
	@Override
	public String getLabel(int index, boolean first) {
		return null;
	}

	@Override
	public int getSpan(int index) {
		// With a single row, getSpan(0) gives departureTime and getDepth(0) gives arrivalTime.
		if (index==0) {
			return departureTime;
		} else {
			return ((ConnectionSummary)items.get(index)).getDepartureTime();
		}
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public int getDepth(int index) {
		if (index==getCount()-1) {
			return arrivalTime;
		} else {
			return ((ConnectionSummary)items.get(index)).getArrivalTime();
		}
	}
	
	@Override
	public String getCode(int index) {
		return ((ConnectionSummary)items.get(index)).getArrivalName();
	}

	/**
	 * Replaces the base vector at each RouteSections row index with that row's legs. Rows of other
	 * types get no setVector call.
	 */
	public void refreshItems() {
		for (int j=0;j<items.size();j++) {
			ConnectionSummary summary = ((ConnectionSummary)items.get(j));
			if (summary instanceof RouteSections) {
				setVector(((RouteSections)summary).toLegs(this),j);
			}
		}
	}
	
	@Override
	public String getShortName(int index) {
		ConnectionSummary summary = ((ConnectionSummary)items.get(index));
		if (summary instanceof RouteSections) {
			return ((RouteSections)summary).getProductName();
		} else {
			return "";
		}
	}

	@Override
	public String getKey(int index) {
		// pad the title at its first space to a width of eight characters
		StringBuffer marked = new StringBuffer(((ConnectionSummary)items.get(index)).getTitle());
		int spaceIndex = marked.indexOf(" ");
		if (spaceIndex!=-1) {
			while (marked.length()<8) {
				marked.insert(spaceIndex, " ");
			}
		}
		return marked.toString();
	}

	@Override
	public int getNextIndex(int index) {
		return 0;
	}

	@Override
	public String getPartTitle(int index) {
		return null;
	}

	@Override
	public String getPartSubtitle(int index) {
		return null;
	}

	@Override
	public String getPartNote(int index) {
		return null;
	}

	@Override
	public int getWeight(int index) {
		return ((ConnectionSummary)items.get(index)).getDuration();
	}

	/**
	 * Priority and rank are the last and first station ids of a RouteSections row, and 0 for any
	 * other row.
	 */
	@Override
	public int getPriority(int index) {
		ConnectionSummary summary = ((ConnectionSummary)items.get(index));
		if (summary instanceof RouteSections) {
			return ((RouteSections)summary).getLastStationId();
		} else {
			return 0;
		}
	}
	
	@Override
	public int getRank(int index) {
		ConnectionSummary summary = ((ConnectionSummary)items.get(index));
		if (summary instanceof RouteSections) {
			return ((RouteSections)summary).getFirstStationId();
		} else {
			return 0;
		}
	}

	@Override
	public boolean isFlagged(int index) {
		return true;
	}
}
