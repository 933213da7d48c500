/*
 * Lets the user choose which kinds of locations to search for around a reference location. The
 * list holds a continue row, a station checkbox, and, unless stopsOnly is set, one checkbox per
 * configured POIn entry whose first part is V. On continue, onAction turns the selected boxes into
 * a flag sum and a |-separated list of POI codes and opens a LocationSearchList with them. If
 * nothing is selected, it shows a warning dialog instead.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;
import java.util.Vector;

public class PoiSelectionScreen extends FormScreen implements ActionListener {

	private StopLocation entry;

	private Screen parent;

	private SelectionListener poiForm = null;

	/**
	 * Passed unchanged to each LocationSearchList this screen opens.
	 */
	private int requestId;

	private Command continueCommand = new Command(
			LocaleTimeUtil.translate("CMD_CONTINUE"), Command.DEFAULT_TYPE, 1);

	private boolean showMap = false;

	public PoiSelectionScreen(Screen parent, SelectionListener poiForm,
			int returnTo, StopLocation ref) {

		this(parent, poiForm, returnTo, ref, false);
	}

	public PoiSelectionScreen(Screen parent, SelectionListener poiForm,
			int returnTo, StopLocation ref, boolean stopsOnly) {
		this.entry = ref;
		this.parent = parent;
		this.poiForm = poiForm;
		this.requestId = returnTo;

		this.addItem(okCommand);
		this.addItem(backCommand);
		this.addItem(continueCommand);
		this.setActionListener(this);

		Vector items = new Vector();
		RouteItemView continueButton = new RouteItemView(new IconSprite(
				"buttons", "WEITER"), LocaleTimeUtil.translate("CMD_CONTINUE"));
		continueButton.setSelectMode("ok");

		items.addElement(continueButton);

		CheckBoxItem stopCheckBox = new CheckBoxItem(LocaleTimeUtil
				.translate("LOC_STATION"), "poi", "0");

		stopCheckBox.setCompact(true);
		items.addElement(stopCheckBox);

		int i = 1;

		// Reads POI1, POI2 and so on in order and stops at the first missing number, so a gap ends
		// the list.
		while (!stopsOnly && Talnolor.config.containsKey("POI" + i)) {
			String[] poi = TextUtils.split((String) Talnolor.config.get("POI" + i),
					":");

			// Only entries with at least three colon parts and V as first part get a box; the
			// second part becomes its value and the third is the translation key of its label.
			if (poi.length >= 3 && poi[0].equals("V")) {
				CheckBoxItem checkBox = new CheckBoxItem(LocaleTimeUtil
						.translate(poi[2]), "poi", poi[1]);

				checkBox.setCompact(true);
				items.addElement(checkBox);
			}
			i++;
		}

		RouteItemView[] arr = new RouteItemView[items.size()];
		items.copyInto(arr);
		this.setItemsKeepSelection(arr);

		this.setSingleItem(new RouteItemView(
				new IconSprite(Talnolor.logoImage), LocaleTimeUtil
						.translate("POI_FORM_TITLE")));
	}

	@Override
	public void onAction(Command c, Screen screen) {
		RouteItemView item = this.getSelectedItem();

		// navigate back
		if (c == backCommand) {
			ScreenController.getInstance(Talnolor.instance).switchTo(parent);
		}

		// commit the changes and continue pressed
		else if (c == continueCommand || c == okCommand
				&& item.getSelectMode().equals("ok")) {
			// && binds tighter than ||, so the continue command acts whatever row is selected,
			// while OK acts only on the continue row.
			String pois = "";
			int poiFlag = 0;
			int stopFlag = 0;

			// Index 0 is the continue row, so the loop starts at 1, and index 1 is the station
			// box; a tag counts as selected when its second element is "1", and its first element
			// is the box's value.
			for (int i = 1; i < getItemCount(); i++) {
				if (getItemAt(i).getTag() != null
						&& ((String[]) getItemAt(i).getTag())[1]
								.equals("1")) {
					// Example: the station box and POI boxes with values 12 and 15 selected give
					// stopFlag 2, poiFlag 4, a sum of 6 and pois "12|15".
					if (i == 1) {
						stopFlag = 2;
					} else {
						poiFlag = 4;
						pois += (pois.equals("") ? "" : "|")
								+ ((String[]) getItemAt(i).getTag())[0];
					}
				}
			}

			if (stopFlag == 0 && poiFlag == 0) {
				Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil
						.translate("CAP_WARN"), LocaleTimeUtil
						.translate("POI_FORM_WARN"), this));
			} else {
				LocationSearchList list = new LocationSearchList(entry,
						poiForm, requestId, this, stopFlag + poiFlag, pois);

				// Once requestShowMap() has been called, each new result list gets requestShowMap() before it
				// is pushed.
				if (showMap) {
					list.requestShowMap();
				}

				Talnolor.pushScreen(list);
			}
		}
	}

	public void requestShowMap() {
		showMap = true;
	}
}
