/*
 * Refreshes a progress screen's views from its fields when run, and only while its state is 1. It
 * sets the size text, the optional message, the title, a wait label and the bar percentage. It
 * also shows the log, newest entry first, as a toast whenever that text has changed.
 */
package de.talnolor.j2me;

import java.util.Enumeration;

class ProgressUpdater implements Runnable {

	final ProgressScreen owner;

	ProgressUpdater(ProgressScreen screen) {
		this.owner = screen;
	}

	@Override
	public void run() {
				
		if (owner.state != 0) {
			if (owner.state == 1) {
				StringBuffer info = new StringBuffer("");

				// Only above 1024 is the size shown in whole kilobytes, rounded down: 2500 gives
				// "2 KByte", while 1024 still gives "1024 Byte".
				if (owner.progress > 1024) {
					info.append((owner.progress / 1024) + " KByte");
				} else {
					info.append(owner.progress + " Byte");
				}

				owner.detailView.setText(info.toString());

				if (owner.message != null)
					owner.extraView.setText(owner.message);

				StringBuffer newLog = new StringBuffer();

				for (int i = 0; i < owner.log.size(); i++) {
					String message = (String) owner.log.elementAt(
							owner.log.size() - i - 1);

					if (message != null) {
						newLog.append(message + "\n");
					}
				}

				String logEntries = newLog.toString();

				if (logEntries.length() > 0
						&& !logEntries.equals(owner.lastMessage)) {
					owner.toast.cancel();
					owner.toast.setText(logEntries);
					owner.toast.show();
				}

				owner.lastMessage = logEntries;
				owner.titleView.setText(owner.title);

				owner.statusView.setText(LocaleTimeUtil.translate(
						"AW_MOMENT"));

				Enumeration items = owner.progressItems.elements();
				int numerator = 0;
				int denominator = 1;

				// Each item is a fraction [0] over [1] nested inside the previous one, so items
				// {1,4} then {1,2} give 3/8, shown as 37 percent.
				while (items.hasMoreElements()) {
					int[] progressItem = (int[]) items.nextElement();
					denominator *= progressItem[1];
					numerator *= progressItem[1];
					numerator += progressItem[0];
				}

				owner.progressBar.setProgress(100 * numerator / denominator);
			}
		}
	}
}
