/*
 * Departure search form for a fixed home stop, with four items: start the search, pick products,
 * choose a direction stop and enter free text. A ProductFilterScreen holds the product choice, and
 * its encoded selection, mask and text are copied into productCode, searchOptions and
 * departureText when the form is built, when it is reset, and when that screen reports an accepted
 * value with id 0. The direction comes back through onSelected and the text through a temporary
 * ButtonBarScreen; each then switches back to this form, and onShow refreshes the item titles.
 * startSearch builds a TripRequest from this state and hands it to a TalnolorRequestTask that
 * returns to target.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ButtonBarScreen;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.ScreenController;
import de.talnolor.android.ui.screen.TextFieldItem;

/**
 * Departure search form
 */
public final class DepartureFormScreen extends FormScreen implements ActionListener, ValueChangeListener,
		SelectionListener {
	// GUI-Elements
	private RouteItemView createItem = new RouteItemView(LocaleTimeUtil.translate(
			"AN_AB_CREATE"), LocaleTimeUtil.translate("AN_AB_CREATE_HELP"));
	private RouteItemView productItem = new RouteItemView(LocaleTimeUtil.translate(
			"CR_PROD"));
	/**
	 * Last accepted encoded product selection; it is restored into productSelector before that
	 * screen is shown.
	 */
	private String productCode = "";
	/**
	 * Product mask handed to TripRequest.setProducts.
	 */
	private String searchOptions = "";
	/**
	 * Readable product summary, used as the product item's title and in the search title.
	 */
	private String departureText = "";
	private RouteItemView directionItem = new RouteItemView(LocaleTimeUtil.translate(
			"AN_AB_DIRECTION"), LocaleTimeUtil.translate("AN_AB_DIRECTION_HELP"));
	/**
	 * Null means no direction filter.
	 */
	private StopLocation direction = null;
	private RouteItemView textItem = new RouteItemView(LocaleTimeUtil.translate(
			"AN_AB_TEXT"), LocaleTimeUtil.translate("AN_AB_TEXT_HELP"));
	private String freeText = "";
	/**
	 * Non-null only while the free-text editor is open; onAction compares the sending screen with
	 * it to tell the editor's OK and back from the form's.
	 */
	private ButtonBarScreen textEditor = null;
	
	// Command-Elements
	private Command createCommand = new Command(LocaleTimeUtil.translate(
			"AN_AB_CREATE"), Command.TYPE, 3);
	private Command resetProductsCommand = new Command(LocaleTimeUtil.translate(
			"AN_AB_RESET_PRODUCTS"), Command.TYPE, 4);
	private Command resetDirectionCommand = new Command(LocaleTimeUtil.translate(
			"AN_AB_RESET_DIRECTION"), Command.TYPE, 5);
	private Command resetTextCommand = new Command(LocaleTimeUtil.translate(
			"AN_AB_RESET_TEXT"), Command.TYPE, 6);
	
	private final int mode;
	private StopLocation home;
	private Screen target;
	private ProductFilterScreen productSelector;
	
	public DepartureFormScreen(final StopLocation home, final Screen target) {
		mode = 0;
		this.home = home;
		this.target = target;
		addItem(okCommand);
		addItem(backCommand);
		addItem(createCommand);
		addItem(resetProductsCommand);
		addItem(resetDirectionCommand);
		addItem(resetTextCommand);
		setActionListener(this);
		final RouteItemView heading = new RouteItemView(LocaleTimeUtil.translate("ANAB_TITLE1"));
		heading.setLeftIcon(new IconSprite(Talnolor.logoImage));
		setSingleItem(heading);
		// onAction compares getSelectedItem against these same instances, so they must stay the
		// objects shown here.
		setItemsKeepSelection(new RouteItemView[] { createItem, productItem,
		                                            directionItem, textItem });
		// create filter and store default filter
		productSelector = new ProductFilterScreen(this, 0, false);
		productSelector.restoreSelection("");
		// When ANAB_DEF is present in the config, it is applied with index 0 over the cleared
		// selection before the defaults are copied out.
		if (Talnolor.config.containsKey("ANAB_DEF")) {
			productSelector.applySelection(0, (String) Talnolor.config.get("ANAB_DEF"));
		}
		productCode = productSelector.encodeSelection();
		departureText = productSelector.toString();
		searchOptions = productSelector.getMask();
	}
	
	/**
	 * Builds the translated departures label plus ": ", followed by the parts that are set. start
	 * marks the end of that prefix, so ", " is added only after an earlier part. Example:
	 * departureText "Bus", no direction, freeText "x" gives the prefix, then "Bus, ", the MAP_TEXT
	 * label and " x".
	 */
	private String buildTitle() {
		final StringBuffer title = new StringBuffer();
		title.append(LocaleTimeUtil.translate("AN_AB_ABFAHRTEN") + ": ");
		final int start = title.length();
		if (departureText.length() > 0)
			title.append(departureText);
		if (direction != null) {
			if (title.length() > start)
				title.append(", ");
			title.append(LocaleTimeUtil.translate("AN_AB_DIRECTION"));
			title.append(' ');
			title.append(direction.getName());
		}
		if (freeText.length() > 0) {
			if (title.length() > start)
				title.append(", ");
			title.append(LocaleTimeUtil.translate("MAP_TEXT"));
			title.append(' ');
			title.append(freeText);
		}
		return title.toString();
	}
	
	/**
	 * The built title travels with the request, and a set direction becomes the only possible
	 * destination. The task object is not kept after construction.
	 */
	private void startSearch() {
		final TripRequest request = new TripRequest(home, buildTitle(), null);
		request.setProducts(searchOptions);
		request.setTextFilter(freeText);
		if (direction != null) {
			request.setPossibleDestinations(new StopLocation[] { direction });
		}
		new TalnolorRequestTask(request, target, 20);
	}
	
	@Override
	protected void onShow() {
		super.onShow();
		productItem.setTitle(departureText);
		if (direction != null) {
			directionItem.setTitle(direction.getName());
		} else {
			directionItem.setTitle(LocaleTimeUtil.translate("AN_AB_DIRECTION_HELP"));
		}
		// A null or empty text shows the help string instead.
		if (freeText != null && !freeText.equals("")) {
			textItem.setTitle(freeText);
		} else {
			textItem.setTitle(LocaleTimeUtil.translate("AN_AB_TEXT_HELP"));
		}
	}
	
	@Override
	public void onAction(final Command command, final Screen screen) {
		if (command.equals(backCommand)) {
			if (screen.equals(this)) {
				// Back on the form leaves for target, while back in the editor discards the typed
				// text.
				ScreenController.getInstance(Talnolor.instance).switchTo(target);
			} else if (screen.equals(textEditor)) {
				textEditor = null;
				ScreenController.getInstance(Talnolor.instance).switchTo(this);
			}
		} else if (command.equals(okCommand)) {
			if (screen.equals(textEditor)) {
				// Item 0 of the editor is the text field; its text becomes freeText, and onShow
				// will display it.
				freeText = ((TextFieldItem) textEditor.getItem(0)).getText();
				textEditor = null;
				ScreenController.getInstance(Talnolor.instance).switchTo(this);
			} else if (getSelectedItem() != null) {
				if (getSelectedItem().equals(createItem)) {
					startSearch();
				} else if (getSelectedItem().equals(productItem)) {
					// Restores the last accepted code first, so a selection that was left without
					// accepting is discarded.
					productSelector.restoreSelection(productCode);
					ScreenController.getInstance(Talnolor.instance).switchTo(productSelector);
				} else if (getSelectedItem().equals(directionItem)) {
					// Passes this form twice, once for each listener argument, together with the
					// current direction; the chosen stop comes back through onSelected.
					ScreenController.getInstance(Talnolor.instance).switchTo(
							new StationListScreen(LocaleTimeUtil.translate("SL_CHOOSE_DIR"),
							                      this, this,
							                      0,
							                      direction,
							                      new int[] { 1 }));
				} else if (getSelectedItem().equals(textItem)) {
					// A fresh editor is built on each open, prefilled with freeText; its maximum
					// length is set to the field's default ems value.
					textEditor = new ButtonBarScreen(LocaleTimeUtil.translate("AN_AB_TEXT"));
					final TextFieldItem enter = new TextFieldItem(LocaleTimeUtil.translate(
							"MAP_TEXT"), freeText, 100, 0);
					enter.setMaxLength(enter.getDefaultMaxEms());
					textEditor.appendItem(enter);
					textEditor.addItem(okCommand);
					textEditor.addItem(backCommand);
					textEditor.setActionListener(this);
					ScreenController.getInstance(Talnolor.instance).switchTo(textEditor);
				}
			}
		} else if (command.equals(resetProductsCommand)) {
			// Repeats the constructor's default computation and sets the title directly, because
			// no onShow follows an in-place reset.
			productSelector.restoreSelection("");
			if (Talnolor.config.containsKey("ANAB_DEF")) {
				productSelector.applySelection(0, (String) Talnolor.config.get("ANAB_DEF"));
			}
			productCode = productSelector.encodeSelection();
			searchOptions = productSelector.getMask();
			departureText = productSelector.toString();
			productItem.setTitle(departureText);
			invalidateView();
		} else if (command.equals(resetDirectionCommand)) {
			direction = null;
			directionItem.setTitle(LocaleTimeUtil.translate("AN_AB_DIRECTION_HELP"));
			invalidateView();
		} else if (command.equals(resetTextCommand)) {
			freeText = "";
			textItem.setTitle(LocaleTimeUtil.translate("AN_AB_TEXT_HELP"));
			invalidateView();
		} else if (command.equals(createCommand)) {
			// The create command starts the search whatever item is selected.
			startSearch();
		}
	}
	
	@Override
	public void onSelected(final StopLocation selected, final int tag) {
		direction = selected;
		ScreenController.getInstance(Talnolor.instance).switchTo(this);
	}
	
	@Override
	public void onValueChanged(final boolean accept, final int id) {
		// Only id 0, the product selector built with 0, is handled. On cancel the stored product
		// state stays as it was, and the form is shown again either way.
		if (id == 0) {
			if (accept) {
				productCode = productSelector.encodeSelection();
				searchOptions = productSelector.getMask();
				departureText = productSelector.toString();
			}
			ScreenController.getInstance(Talnolor.instance).switchTo(this);
		}
	}
}
