/*
 * Shows a yes/abort confirmation and reports the answer to a ValueChangeListener as true or false,
 * together with the caller's request code. Each constructor fills in default labels and delegates
 * to the six-argument one. That constructor builds an OK and a CANCEL command, makes this object
 * their action listener and posts an AlertDialogTask to the current activity's UI thread. Button
 * clicks and cancels from the Android dialog are mapped onto those two commands, so each answer
 * reaches the listener through onAction.
 */
package de.talnolor.j2me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;

public final class ConfirmDialog extends Screen implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, ActionListener {

	private Command yesCommand = null;
	private Command abortCommand = null;

	private ValueChangeListener listener = null;

	/**
	 * Passed back unchanged with each answer, so one listener can tell several confirmations
	 * apart.
	 */
	private int requestCode;

	/**
	 * Returned by getDialog; nothing in this class assigns it, so it stays null unless set from
	 * within the package.
	 */
	AlertDialog dialog = null;
	
	public ConfirmDialog(ValueChangeListener listener, String message, int requestCode) {
		// Uses the CAP_WARN caption and the translated CMD_YES and CMD_ABORT labels.
		this(listener, message, LocaleTimeUtil.translate("CAP_WARN"), requestCode, LocaleTimeUtil.translate("CMD_YES"), LocaleTimeUtil.translate("CMD_ABORT"));
	}

	public ConfirmDialog(ValueChangeListener listener, String message, int requestCode, String yes, String abort) {
		this(listener, message, LocaleTimeUtil.translate("CAP_HINT"), requestCode, yes, abort);
	}

	/**
	 * The delegate takes the message before the title, so the two arguments are passed in swapped
	 * order here.
	 */
	public ConfirmDialog(ValueChangeListener listener, String title, String message, int requestCode) {
		this(listener, message, title, requestCode, LocaleTimeUtil.translate("CMD_YES"), LocaleTimeUtil.translate("CMD_ABORT"));
	}
	
	public ConfirmDialog(ValueChangeListener listener, String message, String title, int requestCode, String yes, String abort) {		
		yesCommand = new Command(yes, Command.OK, 1);
		addItem(yesCommand);
		
		abortCommand = new Command(abort, Command.CANCEL, 2);
		addItem(abortCommand);
		
		this.setActionListener(this);
		this.listener = listener;

		this.requestCode = requestCode;

		// Android dialogs must be built on the UI thread, so creation is left to the task, which
		// receives this screen, the title, the message and both button labels.
		BaseMapActivity.currentActivity.runOnUiThread(new AlertDialogTask(this, title, message, yes, this, abort, this));
	}

	@Override
	public final void onAction(Command cmd, Screen caller) {
		// Commands of any other type are ignored; a null listener would throw a
		// NullPointerException here.
		if(cmd.getType() == Command.OK)
			this.listener.onValueChanged(true, requestCode);
		else if(cmd.getType() == Command.CANCEL)
			this.listener.onValueChanged(false, requestCode);
	}

	/*
	 * This class is not a view, so it returns null.
	 */
	@Override
	public View getView() {
		return null;
	}
	
	@Override
	public Dialog getDialog() {
		return dialog;
	}

	// android.content.DialogInterface.OnCancelListener interface

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancelled dialog, for example one closed with back, counts as abort and reports false.
		onAction(abortCommand, this);
	}
	
	// android.content.DialogInterface.OnClickListener interface

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive and negative buttons are mapped; any other button value does nothing.
		if(which == DialogInterface.BUTTON_POSITIVE) {
			onAction(yesCommand, this);
		} else if(which == DialogInterface.BUTTON_NEGATIVE) {
			onAction(abortCommand, this);
		}
	}
}
