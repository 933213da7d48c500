/*
 * A form for choosing a request time. It lists "now", the times saved in the RecordCache record
 * "savedtimes", then today, tomorrow and a set-time entry. Choosing a time calls selectTime. With
 * a callback, selectTime just hands the time over. Otherwise it opens a journey list or connection
 * overview, or shows a ProgressScreen that runs this object's run() to load data first. selectTime
 * sets selectedTime and progressScreen, and run() reads them together with session and listener.
 */
package de.talnolor.j2me;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import de.talnolor.android.OfflineKernel;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;

public class TimeSelectionDialog extends FormScreen implements ActionListener, Runnable {

	private ProgressScreen progressScreen;
	private Command eraseCommand = new Command(LocaleTimeUtil.translate("TIM_CMD_ERASE"), Talnolor.defaultStyle, 3);
	private Command eraseAllCommand = new Command(LocaleTimeUtil.translate("TIM_CMD_ERASEALL"), Command.STYLE_ALL, 4);
	private RouteItemView nowButton = new RouteItemView(new IconSprite("buttons", "WEITER"), LocaleTimeUtil.translate("TIM_NOW"));
	private RouteItemView setTimeButton = new RouteItemView(new IconSprite("buttons", "WEITER"), LocaleTimeUtil.translate("TIM_SETTIME"));
	private RouteItemView tomorrowButton = new RouteItemView(new IconSprite("buttons", "WEITER"), LocaleTimeUtil.translate("CAL_MORGEN"));
	private RouteItemView todayButton = new RouteItemView(new IconSprite("buttons", "WEITER"), LocaleTimeUtil.translate("CAL_HEUTE"));
	/**
	 * Set by selectTime and read by run().
	 */
	private TalnolorTime selectedTime = null;
	/**
	 * Reference point for the three-minute check in selectTime; onShow replaces it with the
	 * current request's time when one exists.
	 */
	private TalnolorTime currentTime = null;
	private TripRequest session = null;
	/**
	 * The most recent today or tomorrow panel; onAction tells its commands apart from this form's
	 * by comparing the sender.
	 */
	private DialogPanel dayPanel = null;
	private Screen listener;
	/**
	 * When set, selectTime passes a non-null date to this and does nothing else.
	 */
	private TimeSetListener callback;

	public TimeSelectionDialog(TripRequest serverSession, Screen listener) {
		this(serverSession, listener, null);
	}

	/**
	 * session stays null when created through the callback-only constructor.
	 */
	public TimeSelectionDialog(TripRequest serverSession, Screen listener, TimeSetListener callback) {
		session = serverSession;
		this.listener = listener;

		this.callback = callback;

		currentTime = new TalnolorTime();

		// okCommand and backCommand are inherited, not declared here.
		addItem(this.okCommand);
		addItem(this.backCommand);
		addItem(this.eraseCommand);
		addItem(this.eraseAllCommand);
		setActionListener(this);

		setSingleItem(new RouteItemView(new IconSprite(Talnolor.logoImage), LocaleTimeUtil.translate("TIM_TITLE")));
		rebuildList();
	}

	public TimeSelectionDialog(TimeSetListener callback, Screen listener) {
		this(null, listener, callback);
	}

	/**
	 * Each time is written as an 8-byte long of its millis, back to back with no count, so loadTimes()
	 * gets the count from the length (3 times give 24 bytes). An empty array stores an empty
	 * record. Any exception, including one from a null entry, returns early and leaves the stored
	 * record unchanged.
	 */
	public static synchronized void saveTimes(TalnolorTime[] times) {
		byte[] contents = null;
		try {
			ByteArrayOutputStream baout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baout);

			for (int i = 0; i < times.length; i++)
				out.writeLong(times[i].getMillis());

			contents = baout.toByteArray();
			out.close();
			baout.close();
		} catch (Exception ioe) {
			return;
		}

		RecordCache.open("timedialog").put("savedtimes", contents);
	}

	/**
	 * Reads length / 8 times and ignores leftover bytes, so 20 bytes give 2 times. A missing
	 * record or a read failure yields an empty array.
	 */
	private static synchronized TalnolorTime[] loadTimes() {
		TalnolorTime[] result;

		byte[] contents = RecordCache.open("timedialog").getBytes("savedtimes");

		if (contents == null)
			result = new TalnolorTime[0];
		else {
			try {
				result = new TalnolorTime[contents.length / 8];

				ByteArrayInputStream bain = new ByteArrayInputStream(contents);
				DataInputStream in = new DataInputStream(bain);


				for (int i = 0; i < result.length; i++) {
					result[i] = new TalnolorTime();
					result[i].setMillis(in.readLong());
				}

				in.close();
				bain.close();
			} catch (Exception e) {
				result = new TalnolorTime[0];
			}
		}

		return result;
	}

	@Override
	public void onShow() {
		if ((Talnolor.currentRequest != null) && (Talnolor.currentRequest.getCurrentTime() != null))
			currentTime = Talnolor.currentRequest.getCurrentTime();
	}

	public void setListener(Screen listener) {
		this.listener = listener;
	}

	@Override
	public void onAction(Command cmd, Screen sender) {
		// The selection is read once, before the branches run. The branches are tested in order,
		// so back and erase take precedence over OK.
		RouteItemView pushItem = getSelectedItem();
		if ((sender == this) && (cmd == this.backCommand)) {
			ScreenController.getInstance(Talnolor.instance).switchTo(listener);
		} else if ((sender == this.dayPanel) && (cmd == this.backCommand)) {
			ScreenController.getInstance(Talnolor.instance).switchTo(this);
		} else if ((cmd == this.eraseCommand) && (pushItem != null)) {
			// Saved-time rows carry their millis as text in the select mode. Rows without one are
			// ignored, and parse failures are swallowed.
			String item = pushItem.getSelectMode();
			if (item != null) {
				try {
					TalnolorTime date = new TalnolorTime();
					date.setMillis(Long.parseLong(item));
					removeTime(date);
				} catch (Exception e) {
				}
			}
		} else if (cmd == this.eraseAllCommand) {
			// Erase-all acts whatever the sender, and storing an empty array clears the record.
			saveTimes(new TalnolorTime[0]);
			rebuildList();
		} else if ((sender == this.dayPanel) && (cmd == this.okCommand)) {
			TalnolorTime date = this.dayPanel.getSettings();
			if (date != null)
				selectTime(date);
		} else if (((sender == this) && (cmd == this.okCommand)) && (pushItem != null)) {
			if (pushItem == this.nowButton)
				selectTime(new TalnolorTime());
			else if (pushItem == this.setTimeButton)
				Talnolor.pushScreen(new SetTimeScreen(this, new TalnolorTime()));
			else if (pushItem == this.todayButton) {
				TalnolorTime currentTime = new TalnolorTime();
				this.dayPanel = new DialogPanel(2,
					LocaleTimeUtil.translate("CAL_HEUTE"),
					this, this.okCommand, this.backCommand);
				this.dayPanel.setSettings(currentTime);
				this.dayPanel.setActionListener(this);
				this.dayPanel.addItem(this.backCommand);

				this.dayPanel.addItem(this.okCommand);
				Talnolor.pushScreen(this.dayPanel);
			} else if (pushItem == this.tomorrowButton) {
				TalnolorTime currentTime = new TalnolorTime();
				// Tomorrow means the day number plus one at the current time of day.
				TalnolorTime tomorrow = LocaleTimeUtil.createDateTime(
					LocaleTimeUtil.toDayNumber(currentTime) + 1,
					LocaleTimeUtil.toTimeValue(currentTime));
				this.dayPanel = new DialogPanel(2,
					LocaleTimeUtil.translate("CAL_MORGEN"),
					this, this.okCommand, this.backCommand);
				this.dayPanel.setSettings(tomorrow);
				this.dayPanel.setActionListener(this);
				this.dayPanel.addItem(this.backCommand);

				this.dayPanel.addItem(this.okCommand);
				Talnolor.pushScreen(this.dayPanel);
			} else {
				// Any other row is a saved time, which is selected from its stored millis.
				String item = pushItem.getSelectMode();
				if (item != null)
					try {
						TalnolorTime date = new TalnolorTime();
						date.setMillis(Long.parseLong(item));
						selectTime(date);
					} catch (Exception e) {
					}
			}
		}
	}

	public void setCurrentTime(TalnolorTime currentTime) {
		this.currentTime = currentTime;
		rebuildList();
	}

	/**
	 * The new time goes first, and saved times with the same getMinutes() value are dropped. Saved
	 * [A, B] plus C with B's minutes gives [C, A].
	 */
	public void addTime(TalnolorTime date) {
		TalnolorTime[] times = loadTimes();
		Vector vector = new Vector();
		vector.addElement(date);
		for (int i = 0; i < times.length; i++)
			if (times[i].getMinutes() != date.getMinutes())
				vector.addElement(times[i]);
		times = new TalnolorTime[vector.size()];
		vector.copyInto(times);
		saveTimes(times);
		rebuildList();
	}

	/**
	 * Removes every saved time whose getMinutes() value matches, not only the exact instant.
	 */
	public void removeTime(TalnolorTime date) {
		TalnolorTime[] times = loadTimes();
		Vector vector = new Vector();

		for (int i = 0; i < times.length; i++)
			if (times[i].getMinutes() != date.getMinutes())
				vector.addElement(times[i]);
		times = new TalnolorTime[vector.size()];
		vector.copyInto(times);
		saveTimes(times);
		rebuildList();
	}

	public void selectTime(TalnolorTime date) {
		// With a null date and a callback, this falls through to the routing below.
		if ((date != null) && (callback != null)) {
			callback.onTimeSet(date);
			return;
		}

		selectedTime = date;

		// For owner type 1, the journey list opens directly when the source direction is set and
		// the relation matches, or when there is no Ez server. Otherwise the progress screen loads
		// data.
		if (Talnolor.currentRequest.getOwner().getType() == 1) {
			if (((Talnolor.currentRequest.getSourceDirection() != null) && RelationList.matchesRelation(session, selectedTime))
				|| !Talnolor.hasEzServer()) {
				JourneyListScreen journeyListScreen;
				if (listener instanceof JourneyListScreen)
					journeyListScreen = (JourneyListScreen) listener;
				else
					journeyListScreen = new JourneyListScreen(Talnolor.currentRequest, this);

				journeyListScreen.setTime(date);
				// run() reads progressScreen, so it must be assigned before the progress screen
				// is shown.
				if (journeyListScreen.hasJourneyList()) {
					this.progressScreen = new ProgressScreen(LocaleTimeUtil.translate("CMD_ECHTINF"), this, this);
					ScreenController.getInstance(Talnolor.instance).switchTo(this.progressScreen);
				} else
					ScreenController.getInstance(Talnolor.instance).switchTo(journeyListScreen);

			} else {
				this.progressScreen = new ProgressScreen(LocaleTimeUtil.translate("CMD_ECHTINF"), this, this);
				ScreenController.getInstance(Talnolor.instance).switchTo(this.progressScreen);
			}
		} else if (Talnolor.currentRequest.getOwner().getType() == 0) {
			// For owner type 0, the overview opens directly if the getMinutes() values differ by
			// at most 3 (600 and 603 qualify, 604 does not), if the relation matches, or if there
			// is no server. Other owner types only set selectedTime.
			if ((Math.abs(date.getMinutes() - currentTime.getMinutes()) <= 3)
				|| ((Talnolor.currentRequest.getSourceDirection() != null) && RelationList.matchesRelation(session, selectedTime))
				|| !Talnolor.hasTalnolorServer()) {
				ConnectionOverviewScreen connectionOverviewScreen;
				if (listener instanceof ConnectionOverviewScreen)
					connectionOverviewScreen = (ConnectionOverviewScreen)listener;
				else
					connectionOverviewScreen = new ConnectionOverviewScreen(Talnolor.currentRequest, this);

				connectionOverviewScreen.jumpToTime(date);
				ScreenController.getInstance(Talnolor.instance).switchTo(connectionOverviewScreen);
			} else {
				if (Talnolor.hasOfflineData()) {
					TripRequest relationsRequest = Talnolor.currentRequest.getOwner();
					// This changes the request time on the shared owner request before checking
					// for offline results; when results exist, they are handled without a progress
					// screen.
					relationsRequest.setRequestTime(selectedTime);
					if (OfflineKernel.hasOfflineResults(relationsRequest)) {
						Talnolor.handleRequest(relationsRequest, listener);
						return;
					}
				}

				this.progressScreen = new ProgressScreen(LocaleTimeUtil.translate("CP2W_ASK_INET"), this, this);
				ScreenController.getInstance(Talnolor.instance).switchTo(this.progressScreen);
			}
		}
	}

	/**
	 * Rows are ordered: now, saved times in stored order, today, tomorrow, then set time; the
	 * current selection is kept.
	 */
	protected void rebuildList() {
		Vector vector = new Vector();
		vector.addElement(this.nowButton);
		TalnolorTime[] times = loadTimes();

		for (int i = 0; i < times.length; i++) {
			RouteItemView item = new RouteItemView(LocaleTimeUtil.formatTime(times[i])
				+ " "
				+ LocaleTimeUtil.formatDate(times[i]));

			// Stores the millis as a decimal string, which onAction parses back with
			// Long.parseLong.
			item.setSelectMode("" + times[i].getMillis());
			vector.addElement(item);
		}

		vector.addElement(this.todayButton);
		vector.addElement(this.tomorrowButton);
		vector.addElement(this.setTimeButton);

		RouteItemView[] items = new RouteItemView[vector.size()];
		vector.copyInto(items);
		setItemsKeepSelection(items);
		invalidateView();
	}

	@Override
	public void run() {

		// Expects progressScreen to be set already, as selectTime does before showing it.
		this.progressScreen.setLevel(2);

		if (Talnolor.hasP2wServer()) {

			// check server capabilities before loading
			SyncCommandHandler syncCmdHandler = new SyncCommandHandler(listener);
			boolean versionOK = syncCmdHandler.processSyncCapabilities(
				this.progressScreen, listener, false);
			// A failed capability check returns before the final setTotal(2) and reset, as does
			// the loader error below.
			if (!versionOK)
				return;

			DataLoader loader = null;
			// Without a relation match, loader stays null, so the primary list is cleared.
			if (RelationList.matchesRelation(this.session, this.selectedTime)) {
				try {
					loader = new DataLoader(this.session);
				} catch (Throwable t) {
					Talnolor.pushScreen(new MessageDialog(
						LocaleTimeUtil.translate("CAP_ERROR"), t.getMessage(),
						listener));
					return;
				}
			}

			Talnolor.currentRequest.setSecondaryList(null);
			Talnolor.currentRequest.setPrimaryList(loader);
		}

		this.progressScreen.setTotal(1);
		// Owner type 1 runs a realtime request through the journey list screen; every other type
		// queries the static schedule.
		if (Talnolor.currentRequest.getOwner().getType() == 1) {
			// run request for realtime relation
			JourneyListScreen journeyListScreen;
			if (listener instanceof JourneyListScreen)
				journeyListScreen = (JourneyListScreen)listener;
			else
				journeyListScreen = new JourneyListScreen(Talnolor.currentRequest, this);

			Talnolor.currentRequest.setCurrentTime(selectedTime);
			journeyListScreen.runRealtime(this.progressScreen, this);
		} else {
			// run request for static schedule
			BinaryDataReader schedule = TalnolorRequestTask.queryJourney(
				this.progressScreen, this.session, this, this.selectedTime);
			// A null schedule pushes no screen.
			if (schedule != null) {
				ScheduleWindow window = new ScheduleWindow(this.session, schedule,
					this.selectedTime);
				Talnolor.currentRequest.setSecondaryList(window);
				ConnectionOverviewScreen connectionOverviewScreen;
				if (listener instanceof ConnectionOverviewScreen)
					connectionOverviewScreen = (ConnectionOverviewScreen)listener;
				else
					connectionOverviewScreen = new ConnectionOverviewScreen(
						Talnolor.currentRequest, this);

				connectionOverviewScreen.jumpToTime(selectedTime);
				StringBuffer buf = new StringBuffer("");

				// Each schedule message is added as a bold title followed by its text. If there
				// are none, the overview opens directly; otherwise a message dialog is shown first
				// and leads on to the overview.
				Enumeration entries = schedule.getEntries();
				while (entries.hasMoreElements()) {

					int n = ((Integer)entries.nextElement()).intValue();
					buf.append("<b>" + schedule.getMessageTitle(n) + "</b><br><br>");
					buf.append(schedule.getMessageText(n) + "<br><br>");

				}
				if (buf.toString().equals(""))
					Talnolor.pushScreen(connectionOverviewScreen);
				else
					Talnolor.pushScreen(new MessageDialog("", buf.toString(),
						connectionOverviewScreen));

			}
		}
		this.progressScreen.setTotal(2);
		this.progressScreen.reset();
	}
}
