/*
 * Builds an AlertDialog that stacks a caller-supplied content view above one button, or two when a
 * secondary label is set, and can run a timer while the dialog is shown. setContentView and
 * setPrimary must be called before build, because build uses both values directly; setSecondary is
 * optional and also supplies the countdown length. After build, startCountdown schedules a
 * CountdownTask once per second. The timer is cancelled when the countdown is restarted, when the
 * secondary button is clicked, or when the dialog is dismissed. A click on either button disables
 * both buttons before the matching listener runs.
 */
package de.talnolor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.util.Timer;

public class CountdownDialog implements OnDismissListener, OnClickListener {
	
	private Context context;
	private View contentView;
	private String positiveLabel;
	private OnClickListener positiveListener;
	private Button primaryButton;
	Button secondaryButton;
	
	String negativeLabel;
	OnClickListener negativeListener;
	String hint;
	private long countdownMillis;
	Timer countdownTimer;
	
	public CountdownDialog(Context context){
		this.context=context;
	}
	
	public AlertDialog build(){
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		// Any padding already set on the content view is replaced here, so callers cannot keep
		// their own padding.
		contentView.setPadding(5,5,5,0);
		layout.addView(contentView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		buttonLayout.setPadding(2,8,2,0);
		buttonLayout.setBaselineAligned(false);
		
		primaryButton = UiFactory.createButton(positiveLabel);
		primaryButton.setOnClickListener(this);
		// With one button, 0-width spacers of weight 0.25 sit on each side. Spare width is split
		// 0.25 : 1 : 0.25, so the button gets two thirds of it and stays centred.
		if (negativeLabel == null){
			buttonLayout.addView(new LinearLayout(context), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.25f));
			buttonLayout.addView(primaryButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
			buttonLayout.addView(new LinearLayout(context), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.25f));
		}
		else {
			secondaryButton = UiFactory.createButton(negativeLabel);
			secondaryButton.setOnClickListener(this);
			int primaryWeight = 1;
			int secondaryWeight = 1;
			// Without a countdown both buttons get equal weight. With one, spare width is split 2
			// : 3, so the secondary button gets three fifths of it.
			if (countdownMillis > 0){
				primaryWeight = 2;
				secondaryWeight = 3;
			}
			buttonLayout.addView(primaryButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, primaryWeight));
			buttonLayout.addView(secondaryButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, secondaryWeight));
		}
		layout.addView(buttonLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(this);
		
		return dialog;
	}
	
	public void setContentView(View contentView){ this.contentView = contentView; }
	
	public void setPrimary(String label, OnClickListener listener){
		this.positiveLabel = label;
		this.positiveListener = listener;
	}
	
	public void setSecondary(String label, OnClickListener listener, long countdownMillis, String hint){
		this.negativeLabel = label;
		this.negativeListener = listener;
		this.countdownMillis = countdownMillis;
		this.hint = hint;
	}

	public void startCountdown(){
		// Any earlier timer is cancelled first, so calling startCountdown twice never leaves two
		// tasks running.
		if (countdownTimer != null)
			countdownTimer.cancel();
		
		if (countdownMillis > 0){
			long start = System.currentTimeMillis();
			// The task receives an absolute end time rather than a duration. It first runs at once
			// and then every 1000 ms.
			long end = start + countdownMillis;
			countdownTimer = new Timer();
			countdownTimer.schedule(new CountdownTask(this, end), 0, 1000);
		}
	}
	
	public void onClick(View sender) {
		// Both buttons are disabled before the listener runs, so a second tap cannot fire either
		// listener again. Nothing here re-enables them.
		primaryButton.setEnabled(false);
		if (secondaryButton != null)
			secondaryButton.setEnabled(false);

		if (sender == primaryButton)
			positiveListener.onClick(primaryButton);
		else if (sender == secondaryButton){
			// Only the secondary click stops the timer here. After a primary click it keeps
			// running until the dialog is dismissed.
			if (countdownTimer != null)
				countdownTimer.cancel();
			
			negativeListener.onClick(secondaryButton);
		}
	}
	
	/**
	 * Every way of closing the dialog ends here, so no timer outlives it. Timer.cancel does
	 * nothing on a timer that is already cancelled.
	 */
	public void onDismiss(DialogInterface dialog) {
		if (countdownTimer != null)
			countdownTimer.cancel();
	}
}
