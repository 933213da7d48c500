/*
 * Connection summary row for a Transfer that always reports mode 3.
 */
package de.talnolor.android;

import de.nativeref.core.model.Transfer;

public class TransferItem extends ConnectionSummary {

	public TransferItem(Transfer transfer) {
		super(transfer);
	}

	@Override
	public int getMode() {
		return 3;
	}
}
