/*
 * Runs a background task behind a progress dialog and lets the user start and abort it. state goes
 * from 0 (waiting for OK or cancel) to 1 (task running) to 2 (aborted); onAction drives these
 * steps, and a second thread in run waits for the task and, after an abort, closes the dialog and
 * leaves the screen. Progress arrives through the StatusSink methods, which update a counter and a
 * stack of step levels and then redraw through ProgressUpdater on the UI thread.
 */
package de.talnolor.j2me;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import de.talnolor.android.CountdownDialog;
import de.talnolor.android.UiFactory;
import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.NativeDialog;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;
import de.talnolor.android.ui.screen.ViewScreen;

public final class ProgressScreen extends ViewScreen implements
		DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
		ActionListener, StatusSink, Runnable {

	protected CountdownDialog controller;
	private Screen callback;
	Command okCommand = new Command(LocaleTimeUtil.translate("CMD_OK"), Command.OK, 1);
	Command cancelCommand = new Command(LocaleTimeUtil.translate("CMD_ABORT"), Command.CANCEL, 2);
	Command dismissCommand = new Command(LocaleTimeUtil.translate("CMD_ABORT"), Command.BACK, 2);
	/**
	 * Stack of {done, total} pairs, one per nested step level; the last element is the innermost.
	 */
	Vector progressItems = new Vector();
	/**
	 * Raw counter raised by clear and setCode.
	 */
	int progress = 0;
	int resultCode;
	int state;
	private boolean showAbort = true;
	LinearLayout container = null;
	ProgressBar progressBar = null;
	TextView titleView = null;
	TextView statusView = null;
	TextView detailView = null;
	TextView extraView = null;
	Toast toast = null;
	String lastMessage = "";
	String message;
	Vector log;
	private NativeDialog resultHandler;
	private Runnable task;
	Dialog dialog = null;
	private View.OnClickListener clickListener;
	String title = LocaleTimeUtil.translate("AW_TITLE");

	private Thread worker;
	private String fullText;

    /**
     * Stored as "1" or "0" under the key "ask".
     */
    public static void setAskPreference(boolean value) {
		RecordCache cache = RecordCache.open("ask");
		cache.putString("ask", value ? "1" : "0");
    }
    
    public static boolean isAskPreference() {
		RecordCache cache = RecordCache.open("ask");
		String value = cache.getString("ask");
    	// A missing value counts as false, so without a stored choice onShow starts the task right
    	// away.
    	return value != null && !value.equals("0");
    }

    private void updateView() {
    	BaseMapActivity.currentActivity.runOnUiThread(new ProgressUpdater(this));
    }
    
	private TextView createTextView() {
		TextView view = UiFactory.createLabel(null, null, true);
		view.setTextColor(0xffffffff);
		return view;
	}
	
	public ProgressScreen(String caption, Runnable task, Screen callback) {
		this(caption, task, callback, null, null, -1L);
	}

	/**
	 * Adds the title, status, progress bar, detail and extra views top to bottom, then blocks
	 * until ShowProgressTask has run on the UI thread.
	 */
	public ProgressScreen(String caption, Runnable task, Screen callback, String secondaryLabel, View.OnClickListener listener, long duration) {
		this.fullText = caption + "\n\n" + LocaleTimeUtil.translate("AW_INTVERB");
		this.task = task;
		this.callback = callback;
		this.resultHandler = null;
		this.clickListener = listener;
		container = new LinearLayout(BaseMapActivity.currentActivity);
		container.setOrientation(LinearLayout.VERTICAL);
		titleView = createTextView();
		container.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		statusView = createTextView();
		container.addView(statusView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		progressBar = UiFactory.createHorizontalProgressBar();
		container.addView(progressBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		detailView = createTextView();
		container.addView(detailView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		extraView = createTextView();
		container.addView(extraView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		BaseMapActivity.runOnUiThreadAndWait(new ShowProgressTask(this, secondaryLabel, duration, this, this));
	}
	
	@Override
    public void onShow() {
		super.onShow();
		// With the ask preference off, OK is applied automatically.
		if (!isAskPreference()) {
			onAction(okCommand, this);
		}
		updateView();
		controller.startCountdown();
	}
	
	@Override
	public void onEnter(int keyCode) {
        if (mapKeyCode(keyCode) == 8) {
			onAction(okCommand, this);
		}
	}

	@Override
	public void onAction(Command cmd, Screen src) {
		// In state 0, OK swaps OK and cancel for the abort command (if showAbort is set) and
		// starts the task and a watcher thread; cancel returns to callback without running the
		// task. In state 1 only the abort command acts: state 2, then all HTTP requests are
		// cancelled. State 2 ignores every command.
		if (state == 0) {
			
			if (cmd == okCommand) {
				state = 1;
				removeItem(okCommand);
				removeItem(cancelCommand);
				if (showAbort) {
					addItem(dismissCommand);
				}
				updateView();
				// worker must be set before the watcher starts, since run joins it.
				worker = new Thread(task);
				worker.start();
				new Thread(this).start();
			} else if (cmd == cancelCommand) {
				ScreenController.getInstance(Talnolor.instance).switchTo(callback);
			}
			
		} else if (state == 1) {

			if (cmd == dismissCommand) {
				state = 2;
				updateView();
				HttpRequestWorker.cancelAll();
			}

		}
	}

	@Override
	public void clear() {
		// Redraws only on every 256th call, e.g. the 256th and 512th.
		progress += 1;
		if (progress % 256 == 0) {
			updateView();
		}
	}

	@Override
	public Dialog getDialog() {
		return dialog;
	}

	@Override
	public View getView() {
		return null; 
	}

	@Override
	public boolean isActive() {
		// True only after an abort.
		return state == 2;
	}

	/**
	 * Cancelling the dialog and clicking its buttons both act as abort, which only has an effect
	 * while the task runs.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		onAction(dismissCommand, this);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		onAction(dismissCommand, this);
	}

	@Override
	public void reset() {
		// Closes the innermost level and counts one more done step on its parent; needs at least
		// two levels on the stack.
		progressItems.removeElement(progressItems.lastElement());
		((int[]) progressItems.lastElement())[0] += 1;
		updateView();
	}

	@Override
	public void run() {
		try {
			// An interrupt while waiting is treated as an abort.
			worker.join();
		} catch (InterruptedException ex) {
			state = 2;
			HttpRequestWorker.cancelAll();
		}
		// Only an abort leaves the screen here; a normal end of the task changes nothing in this
		// method.
		if (state == 2) {
			HttpRequestWorker.ensureInstance();
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// With a click listener and resultCode -2 the listener runs instead of returning to
			// callback.
			if (clickListener != null && resultCode == -2) {
				clickListener.onClick(null);
			} else {
				ScreenController.getInstance(Talnolor.instance).switchTo(callback);
			}
		}
	}

	@Override
	public void setCode(int delta) {
		progress += delta;
		updateView();
	}

	@Override
	public void setLevel(int steps) {
		// Zero steps pushes an already complete level {1, 1}; otherwise {0, steps}, e.g. 4 steps
		// give {0, 4}.
		if (steps == 0) {
			progressItems.addElement(new int[] { 1, 1 });
		} else {
			progressItems.addElement(new int[] { 0, steps });
		}
		updateView();
	}

	@Override
	public void setMessage(String message) {
		this.message = message;
		updateView();
	}

	/**
	 * Sets the done count of the innermost level; setLevel must have pushed one first.
	 */
	@Override
	public void setTotal(int done) {
		((int[]) progressItems.lastElement())[0] = done;
		updateView();
	}

}
