package de.talnolor.android;

import android.content.Context;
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
	 * The dropdown is off only when both last and next are 2; the last filter count is replayed to
	 * show or hide it.
	 */
	public void updateDropdown(int last, int next){
		dropdownEnabled = (last != 2 || next != 2);
		onFilterComplete(lastCount);
		if (dropdownEnabled)
			watcher.afterTextChanged(getText());		
	}

	/**
	 * Always false, so AutoCompleteTextView never starts filtering on its own.
	 */
	/**
	 * Opens the inherited filtering to DelayedFilterTask, which runs it after the delay.
	 */
	protected void performFiltering(CharSequence text, int keyCode){
		super.performFiltering(text, keyCode);
	}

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
