package de.talnolor.android;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;

/**
 * Helper class which watches character sequences and schedules
 * for background filtering.
 */
class CompletionWatcher implements TextWatcher {
	final DelayedAutoCompleteView owner;
	CompletionWatcher(DelayedAutoCompleteView owner) {
		this.owner = owner;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Text set by picking a completion must not trigger another filter pass.
		if (owner.isPerformingCompletion()) return;

		// stop ongoing filtering
		if (owner.delayTimer != null) {
			// This is cancelled before the dropdownEnabled check, so disabling the dropdown also
			// drops any pending filter.
			owner.delayTimer.cancel();
		}

		if (!owner.dropdownEnabled) return;

		// schedule filtering in background
		owner.delayTimer = new Timer();
		owner.delayTimer.schedule(new DelayedFilterTask(owner), owner.delayMillis);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
