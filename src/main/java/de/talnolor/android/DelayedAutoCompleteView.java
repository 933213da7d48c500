package de.talnolor.android;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextWatcher;
import android.widget.AutoCompleteTextView;

import java.util.Timer;

public class DelayedAutoCompleteView extends AutoCompleteTextView {
	protected long delayMillis = 500;
	
	private TextWatcher watcher=new CompletionWatcher(this);
	
	Timer delayTimer;
	boolean dropdownEnabled = true;
	private int lastCount;
	
	public DelayedAutoCompleteView(Context context){
		super(context);
		addTextChangedListener(watcher);
	}

	/**
	 * The dropdown is off only in landscape with the hardware keyboard hidden; the last filter count
	 * is replayed to show or hide it.
	 */
	public void updateDropdown(int orientation, int hardKeyboardHidden){
		dropdownEnabled = (orientation != Configuration.ORIENTATION_LANDSCAPE || hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES);
		onFilterComplete(lastCount);
		if (dropdownEnabled)
			watcher.afterTextChanged(getText());		
	}

	/**
	 * Opens the inherited filtering to DelayedFilterTask, which runs it after the delay.
	 */
	protected void performFiltering(CharSequence text, int keyCode){
		super.performFiltering(text, keyCode);
	}

	/**
	 * Always false, so AutoCompleteTextView never starts filtering on its own.
	 */
	public boolean enoughToFilter(){
		return false;
	}
	/**
	 * Nothing changes, not even lastCount, while the window is GONE.
	 */
	public void onFilterComplete(int count){
		if (getWindowVisibility() != GONE)
		{
			if (!dropdownEnabled || count <= 0)
				dismissDropDown();
			else if (hasFocus() && hasWindowFocus())
				showDropDown();
			lastCount = count;
		}
	}
}
