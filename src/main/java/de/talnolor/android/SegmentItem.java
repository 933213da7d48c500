/*
 * Connection summary row for a Segment that always reports mode 1.
 */
package de.talnolor.android;

import de.nativeref.core.model.Segment;

public class SegmentItem extends ConnectionSummary {

	public SegmentItem(Segment segment) {
		super(segment);
	}

	@Override
	public int getMode() {
		return 1;
	}
}
