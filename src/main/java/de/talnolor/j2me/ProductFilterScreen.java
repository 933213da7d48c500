/*
 * Builds a product filter form from the numbered PROD entries in Talnolor.config: "L" entries
 * become radio rows in one group and "V" entries become checkbox rows. The starting state comes
 * from the "ConnectionRequest" record cache, or else from the PROD_DEF_ITEMS_KEY default.
 * Accepting turns the rows into a '0'/'1' character mask plus a per-box flag string and a line
 * index. Those are stored when savePrefs is set, and the listener then gets the request id.
 * encodeSelection and restoreSelection carry the same state as two-digit indices, and toString
 * gives a short summary.
 */
package de.talnolor.j2me;

import java.util.Vector;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;

public final class ProductFilterScreen
		extends FormScreen
		implements ActionListener {
	private Command resetButton;
	private Command acceptButton;
	/**
	 * When true, accepting writes "prod", "mask" and "flag" to the cache, and an extra text row is
	 * shown at the bottom of the form.
	 */
	private boolean savePrefs;
	private ValueChangeListener listener;
	private int requestId;
	/**
	 * Radio rows in config order; a position here is the index that "mask", prodMask and
	 * applySelection use.
	 */
	private Vector productItems;
	/**
	 * Checkbox rows in config order; the tag of each is a String[] whose [0] is a bit mask and
	 * whose [1] is "1" when checked.
	 */
	private Vector vkrItems;

	public ProductFilterScreen(ValueChangeListener listener,
	                           int requestId,
	                           boolean savePrefs) {
		resetButton = new Command(LocaleTimeUtil.translate("CNF_RESET"), Command.DEFAULT_STYLE, 2);
		acceptButton = new Command(LocaleTimeUtil.translate("ACCEPT"), Command.DEFAULT_STYLE, 1);
		this.listener = listener;
		this.savePrefs = savePrefs;
		this.requestId = requestId;

		setActionListener(this);
		addItem(okCommand);
		addItem(backCommand);
		addItem(acceptButton);
		addItem(resetButton);

		Vector v = new Vector();
		RouteItemView ri;
		ri = new RouteItemView(new IconSprite("buttons", "WEITER"),
				LocaleTimeUtil.translate("ACCEPT"));
		ri.setSelectMode("ok");
		ri.setStyleQuiet("TA_NEXT");
		v.addElement(ri);

		productItems = new Vector();
		vkrItems = new Vector();
		// Reads PROD0, PROD1, … and stops at the first missing number, so a gap hides every later
		// entry.
		for (int ii = 0; Talnolor.config.containsKey("PROD" + ii); ii++) {
			String[] values = TextUtils.split((String) Talnolor.config.get("PROD" + ii), ":");
			// Each entry has the form type:mask:key; entries with fewer than three parts are
			// skipped.
			if (values.length < 3)
				continue;
			if (values[0].equals("L")) {
				if (productItems.size() == 0) {
					ri = new RouteItemView(LocaleTimeUtil.translate("CR_LINIEN") + ":");
					ri.setSelectMode("no select");
					v.addElement(ri);
				}
				RadioItem prodRadio = new RadioItem(
						LocaleTimeUtil.translate(values[2]),
						values[2], values[1], "", productItems);
				v.addElement(prodRadio);
			} else if (values[0].equals("V")) {
				if (vkrItems.size() == 0) {
					ri = new RouteItemView(LocaleTimeUtil.translate("CR_VKR") + ":");
					ri.setSelectMode("no select");
					v.addElement(ri);
				}
				CheckBoxItem prodCheck = new CheckBoxItem(
						LocaleTimeUtil.translate(values[2]),
						values[2], values[1]);
				vkrItems.addElement(prodCheck);
				v.addElement(prodCheck);
			}
		}

		RecordCache cache = RecordCache.open("ConnectionRequest");
		int selectedProduct = 0;
		try {
			// A missing or non-numeric "mask" falls back to line index 0.
			selectedProduct = Integer.parseInt(cache.getString("mask"));
		} catch (Exception e) {
		}

		String selectedVKR = cache.containsKey("flag") ? cache.getString("flag") : (Talnolor.config.containsKey("PROD_DEF_ITEMS_KEY") ? (String) Talnolor.config.get("PROD_DEF_ITEMS_KEY") : "");
		applySelection(selectedProduct, selectedVKR);

		if (savePrefs) {
			ri = new RouteItemView(LocaleTimeUtil.translate("CR_VWTEXT"));
			ri.setSelectMode("no select");
			ri.setSingleLine(true);
			v.addElement(ri);
		}
		// The accept row comes first, then the group headers with their items, then the optional
		// text row.
		RouteItemView[] items = new RouteItemView[v.size()];
		v.copyInto(items);
		setItemsKeepSelection(items);
		setSingleItem(new RouteItemView(new IconSprite(Talnolor.logoImage),
				LocaleTimeUtil.translate("CR_PROD")));
	}

	@Override
	public String toString() {
		String selectedString = describeSelection(true);
		String unselectedString = describeSelection(false);
		// Picks the shorter phrasing. For example, with 4 of 5 entries selected, the single
		// unselected name under AB_AN_KEIN wins over the four selected names.
		return unselectedString.length() < selectedString.length() && unselectedString.length() > 0 ? unselectedString : selectedString;
	}

	private String describeSelection(boolean selected) {
	    StringBuffer sb = new StringBuffer();
	    int counter = 0;
	    for (int i = 0; i < productItems.size(); i++) {
		    RadioItem prodRadio = (RadioItem)productItems.elementAt(i);
		    // A radio row counts as selected when its tag is non-null; a box counts as checked
		    // when tag[1] is "1".
		    if (prodRadio.getTag() != null && selected || prodRadio.getTag() == null && !selected) {
			    if (sb.length() > 0) {
				    sb.append(", ");
			    }
				sb.append(LocaleTimeUtil.translate(prodRadio.getPrimaryText()));
				counter++;
		    }
	    }
	    for (int i = 0; i < vkrItems.size(); i++) {
		    CheckBoxItem vkrCheck = (CheckBoxItem)vkrItems.elementAt(i);
		    if ((((String[])vkrCheck.getTag())[1].equals("1") && selected) || (((String[])vkrCheck.getTag())[1].equals("0") && !selected)) {
			    if (sb.length() > 0) {
				    sb.append(", ");
			    }
		        sb.append(LocaleTimeUtil.translate(vkrCheck.getPrimaryText()));
			    counter++;
		    }
	    }
	    // When nothing matches or everything matches, the name list is replaced by a fixed
	    // all/none phrase; otherwise the list is prefixed with AB_AN_NUR or AB_AN_KEIN.
	    if (counter == 0) {
		    sb.setLength(0);
			sb.append(selected ? LocaleTimeUtil.translate("AB_AN_NO_PRODUCTS") : LocaleTimeUtil.translate("AB_AN_ALL_PRODUCTS"));
	    } else if (counter == (productItems.size() + vkrItems.size())) {
			sb.setLength(0);
		    sb.append(selected ? LocaleTimeUtil.translate("AB_AN_ALL_PRODUCTS") : LocaleTimeUtil.translate("AB_AN_NO_PRODUCTS"));
	    } else {
		    sb.insert(0, LocaleTimeUtil.translate(selected ? "AB_AN_NUR" : "AB_AN_KEIN") + " ");
	    }
	    return sb.toString();
    }

	/**
	 * prodindex must be a valid radio index whenever line entries exist. Character i of vkr sets
	 * box i: a '1' marks the box, and any other character unmarks it if it is checked. Boxes past
	 * the end of vkr are marked, so "10" with three boxes marks 0 and 2 and unmarks 1.
	 */
	public void applySelection(int prodindex, String vkr) {
		RecordCache.open("ConnectionRequest");
		if (productItems.size() > 0) {
			((RadioItem) productItems.elementAt(prodindex)).selectInGroup();
		}
		for (int i = 0; i < vkrItems.size(); i++) {
			if (i < vkr.length() && vkr.charAt(i) != '1') {
				if (((String[]) ((CheckBoxItem) vkrItems.elementAt(i)).getTag())[1].equals("1")) {
					((CheckBoxItem) vkrItems.elementAt(i)).setCompact(false);
				}
			} else {
				((CheckBoxItem) vkrItems.elementAt(i)).setCompact(true);
			}
		}
	}

	@Override
	public void onAction(Command cmd, Screen s) {
		if (cmd == backCommand) {
			if (listener != null) {
				listener.onValueChanged(false, requestId);
			}
		} else if (cmd == resetButton) {
			if (Talnolor.config.containsKey("PROD_DEF_ITEMS_KEY")) {
				applySelection(0, (String) Talnolor.config.get("PROD_DEF_ITEMS_KEY"));
			} else {
				applySelection(0, "");
			}
			invalidateView();
		} else if (cmd == acceptButton || (cmd == okCommand && getSelectedItem().getSelectMode().equals("ok"))) {
			StringBuffer mask = new StringBuffer();
			StringBuffer flag = new StringBuffer();
			StringBuffer prodMask = new StringBuffer();
			buildSelection(mask, flag, prodMask);
			if (savePrefs) {
				RecordCache cache = RecordCache.open("ConnectionRequest");
				cache.putString("prod", mask.toString());
				cache.putString("mask", prodMask.toString());
				cache. putString("flag", flag.toString());
			}
			if (listener != null) {
				listener.onValueChanged(true, requestId);
			}
		}
	}

	// Restores a selection stored as two-digit indices; the first pair is the line product, if any.
	public void restoreSelection(String def) {
		if (def.length() == 0) {
			onAction(resetButton, this);
		} else {
			int pos = 0;
			// If the first pair fails to parse, pos stays 0 and that pair is read again
			// as a box index.
			try {
				if (productItems.size() > 0) {
					((RadioItem) productItems.elementAt(Integer.parseInt(def.substring(0, 2)))).selectInGroup();
					pos = 2;
				}
			} catch (Exception ex) {
			}
			// All checked boxes are cleared first, so only the listed indices end up marked.
			for (int i = 0; i < vkrItems.size(); i++) {
				if (((String[]) ((CheckBoxItem) vkrItems.elementAt(i)).getTag())[1].equals("1"))
					((CheckBoxItem) vkrItems.elementAt(i)).setCompact(false);
			}
			for (; pos < def.length(); pos += 2) {
				int num;
				try {
					num = Integer.parseInt(def.substring(pos, pos + 2));
					((CheckBoxItem) vkrItems.elementAt(num)).setCompact(true);
				} catch (Exception ex) {
				}
			}
		}
	}

	// Pads both masks with '0' to equal length, then copies every occurrence of bit from source into dest.
	public void mergeBits(StringBuffer dest, String source, char bit) {
		StringBuffer src = new StringBuffer(source);
		for (int i = dest.length(); i < src.length(); i++) {
			dest.append('0');
		}
		for (int i = src.length(); i < dest.length(); i++) {
			src.append('0');
		}
		for (int i = 0; i < dest.length(); i++) {
			if (src.charAt(i) == bit)
				dest.setCharAt(i, bit);
		}
	}

	/**
	 * The order of steps matters. Checked box masks are OR-ed in first. Then the first selected
	 * line mask copies its '0's, so it works as an AND. PROD_FIL is OR-ed in last, so its bits
	 * survive the line mask. Example: boxes "0110", line "1100" gives "0100", then PROD_FIL "0001"
	 * gives "0101".
	 */
	public void buildSelection(StringBuffer mask, StringBuffer flag, StringBuffer prodMask) {
		for (int i = 0; i < vkrItems.size(); i++) {
			if (((String[]) ((CheckBoxItem) vkrItems.elementAt(i)).getTag())[1].equals("1")) {
				mergeBits(mask, ((String[]) ((CheckBoxItem) vkrItems.elementAt(i)).getTag())[0], '1');
				// flag gets one character per box in list order, the same format that
				// applySelection reads back.
				flag.append("1");
			} else
				flag.append("0");
		}
		for (int i = 0; i < productItems.size(); i++) {
			if (((RadioItem) productItems.elementAt(i)).getTag() != null) {
				mergeBits(mask, (String) ((RadioItem) productItems.elementAt(i)).getTag(), '0');
				// The index is written in plain decimal, which the constructor parses back from
				// "mask".
				prodMask.append(Integer.toString(i));
				break;
			}
		}
		if (Talnolor.config.containsKey("PROD_FIL")) {
			mergeBits(mask, (String) Talnolor.config.get("PROD_FIL"), '1');
		} else {
			mergeBits(mask, "", '1');
		}
	}

	public String encodeSelection() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < productItems.size(); i++) {
			if (((RadioItem) productItems.elementAt(i)).getTag() != null) {
				if (i <= 9)
					buf.append('0');
				buf.append(i);
			}
		}
		for (int i = 0; i < vkrItems.size(); i++) {
			if (((String[]) ((CheckBoxItem) vkrItems.elementAt(i)).getTag())[1].equals("1")) {
				if (i <= 9)
					buf.append('0');
				buf.append(i);
			}
		}
		return buf.toString();
	}

	public String getMask() {
		StringBuffer mask = new StringBuffer();
		StringBuffer flag = new StringBuffer();
		// Builds the same mask as accepting does, but drops the flag and line-index outputs.
		buildSelection(mask, flag, new StringBuffer());
		return mask.toString();
	}
}
