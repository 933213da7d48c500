/*
 * Builds and submits a departure request for one station. The constructor lays out the station
 * field, a date row, a collapsible options group with product, direction and text filters, a
 * search item and a favorites item, and restores the last stored station. updateState() runs each
 * time the form is shown and after a clear. It writes a resolvable station back to the record
 * store and sets resultState, which decides whether the search item submits or shows an
 * incomplete-input dialog and whether the update command is added. buildRequest() turns the field
 * tags into a TripRequest and reads the filters only while the options group is expanded.
 */
package de.talnolor.j2me;

import java.util.Vector;

import de.talnolor.android.ui.screen.ScreenController;

/**
 * Departures request form. updateState() recomputes resultState, and resultState decides whether the
 * next item submits and whether the update command is offered.
 */
public final class DepartureRequestForm extends TextInputScreen implements de.talnolor.android.ui.screen.ActionListener, ValueChangeListener, SelectionListener {
    /**
     * Codes for resultState, set only by updateState(). 1 means the station resolves and
     * RelationList.matchesRelation accepts the built request. 2 means a station name is entered
     * but that test fails. 3 means the station tag is null or empty.
     */
    private static int resultSetDirection = 1;
    private static int resultSetNoSearch = 2;
    private static int resultSetIncomplete = 3;
    /**
     * onAction reads this only for nextItem: resultSetIncomplete shows a dialog, and any other
     * value submits.
     */
    private int resultState;
    /**
     * updateState() adds this command only in the resultSetDirection case and removes it in the
     * others. When it is used, onAction drops the stored relations for the request and submits
     * again.
     */
    private de.talnolor.android.ui.screen.Command updateCommand = new de.talnolor.android.ui.screen.Command(LocaleTimeUtil.translate("CMD_CR_UPDATE"),
            de.talnolor.android.ui.screen.Command.TYPE_UPDATE, 5);
    private RouteItemView nextItem = new RouteItemView(new IconSprite("buttons", "WEITER"), LocaleTimeUtil.translate("CR_SEARCH"));
    private RouteItemView productsListItem = new RouteItemView(new IconSprite("buttons", "LISTE"), LocaleTimeUtil.translate("CR_PROD"));
    private InputField directionField = new InputField(LocaleTimeUtil.translate("AN_AB_DIRECTION"), "dirItem", "", 3, 0, this);
    private InputField textField = new InputField(LocaleTimeUtil.translate("AN_AB_TEXT"), "texItem", "", 0, 100, this);
    private RouteItemView resetDirectionItem = new RouteItemView(new IconSprite("buttons", "DELETE"), LocaleTimeUtil.translate("AN_AB_RESET_DIRECTION"));
    private RouteItemView resetProductsItem = new RouteItemView(new IconSprite("buttons", "DELETE"), LocaleTimeUtil.translate("AN_AB_RESET_PRODUCTS"));
    private RouteItemView nowItem = new RouteItemView(new IconSprite("buttons", "JETZT"), LocaleTimeUtil.translate("TIM_NOW"));
    private RouteItemView othersItem = new RouteItemView(new IconSprite("buttons", "OTHERS"), LocaleTimeUtil.translate("REQ_TITLE"));
    private RouteItemView favoritesItem = new RouteItemView(new IconSprite("buttons", "FAV"), LocaleTimeUtil.translate("FAVORITEN"));
    /**
     * Held as dateField's tag. setDateTime replaces both, while a clear or a station selection
     * replaces only the tag, and buildRequest sends the tag.
     */
    private TalnolorTime requestTime = null;
    /**
     * The three product strings are always refreshed together from anabEditor. anabText is the
     * encoded selection used to reopen the editor, anabFullText is the mask sent as products, and
     * anabDisplay is the readable text for the products title and describe().
     */
    private String anabText = "";
    private String anabFullText = "";
    private String anabDisplay = "";
    private String displayText = "";
    private int selectionIndex = 0;
    private final int fixedKind = 0;
    private de.talnolor.android.ui.screen.Screen parent;
    /**
     * The product filter editor opened from productsListItem. onValueChanged copies its selection
     * only for request code 0 with a confirmed value.
     */
    private ProductFilterScreen anabEditor;
    private InputField stationField;
    private DateTimeRow dateField;
    private MoreLessItem optionsGroup;

    public DepartureRequestForm(de.talnolor.android.ui.screen.Screen parent) {
        requestTime = new TalnolorTime();
        Talnolor.lastSearch = this;
        this.parent = parent;
        addItem(okCommand);
        addItem(backCommand);
        setActionListener(this);
        // Same steps as resetAnab(), except that the products title is not set here; updateState()
        // sets it when the form is shown.
        anabEditor = new ProductFilterScreen(this, 0, false);
        anabEditor.restoreSelection("");
        if (Talnolor.config.containsKey("ANAB_DEF")) {
            anabEditor.applySelection(0, (String) Talnolor.config.get("ANAB_DEF"));
        }

        anabText = anabEditor.encodeSelection();
        anabDisplay = anabEditor.toString();
        anabFullText = anabEditor.getMask();

        setSingleItem(new RouteItemView(new IconSprite(Talnolor.logoImage), LocaleTimeUtil.translate("ANAB_TITLE1")));
        Vector items = new Vector();

        stationField = new InputField(LocaleTimeUtil.translate("LOC_STATION"), "locItem", "", 3, 0, this);
        stationField.setPrimaryText("1");
        stationField.setChoices(new int[] { 1 });
        // Holds the station name stored under "station" by an earlier updateState(); the value is
        // null if nothing has been stored yet.
        RecordCache opts = RecordCache.open("AbfahrtRequest");
        String searchData = opts.getString("station");
        // The stored station is used only while findStation still resolves it; updateState() writes it
        // back.
        if ((searchData != null) && (StationListScreen.findStation(searchData) != null)) {
            stationField.setTag(StationListScreen.findStation(searchData));
        }

        textField.setLines(new String[] { LocaleTimeUtil.translate("AN_AB_TEXT"), LocaleTimeUtil.translate("AN_AB_TEXT_HELP") });
        textField.setAlignments(new String[] { "B ", "  " });
        directionField.setLines(new String[] { LocaleTimeUtil.translate("AN_AB_DIRECTION"), LocaleTimeUtil.translate("AN_AB_DIRECTION_HELP") });
        directionField.setAlignments(new String[] { "B ", "  " });
        directionField.setPrimaryText("3");
        directionField.setChoices(new int[] { 1 });

        items.addElement(stationField);
        dateField = new DateTimeRow(LocaleTimeUtil.translate("CAL_TIMEDATE"), "inputDate", "", "", "", this);
        dateField.setTag((Object) requestTime);
        items.addElement(dateField);
        // The same five filter items go both into optionsGroup and straight into the form list
        // after the group.
        Vector optionItems = new Vector();
        optionItems.addElement(productsListItem);
        optionItems.addElement(resetProductsItem);
        optionItems.addElement(directionField);
        optionItems.addElement(resetDirectionItem);
        optionItems.addElement(textField);
        optionsGroup = new MoreLessItem(false, optionItems);
        items.addElement(optionsGroup);
        items.addElement(productsListItem);
        items.addElement(resetProductsItem);
        items.addElement(directionField);
        items.addElement(resetDirectionItem);
        items.addElement(textField);
        nextItem.setStyleQuiet("TA_NEXT");
        items.addElement(nextItem);
        RouteItemView separator = new RouteItemView("");
        separator.setSelectMode("no select");
        separator.setStyleQuiet("TA_SEPARATOR");
        items.addElement(separator);
        favoritesItem.setStyleQuiet("TA_BUTTON_TYPE2");
        items.addElement(favoritesItem);

        // The vector is copied into an array for setItemsKeepSelection. Focus then moves to the
        // search item, so OK on a ready form starts the search.
        RouteItemView localItems[] = new RouteItemView[items.size()];
        items.copyInto(localItems);
        setItemsKeepSelection(localItems);
        selectItem(nextItem);
        // Clears the direction, empties the text filter and repeats the product reset, this time
        // also setting the products title.
        resetFilters();
        // displayText keeps the initial product description. describe uses it whenever
        // optionsGroup.isExpanded() is false.
        displayText = anabDisplay;
    }

    /**
     * Restores the product selection to empty, then to ANAB_DEF when that key is configured. It
     * then recomputes the three product strings and the title. It is called by resetFilters and by
     * the reset-products item.
     */
    private void resetAnab() {
        anabEditor.restoreSelection("");
        if (Talnolor.config.containsKey("ANAB_DEF")) {
            anabEditor.applySelection(0, (String) Talnolor.config.get("ANAB_DEF"));
        }

        anabText = anabEditor.encodeSelection();
        anabDisplay = anabEditor.toString();
        anabFullText = anabEditor.getMask();
        productsListItem.setTitle(anabDisplay);
    }

     /**
      * An unknown station name becomes a new type 1 location marked current. The filters apply
      * only when optionsGroup.isExpanded() is true. Otherwise only ANAB_DEF products are sent,
      * and only if that key is configured.
      */
     private TripRequest buildRequest() {
       StopLocation start = StationListScreen.findStation(((String) stationField.getTag()));

       if (start == null) {
           start = new StopLocation((String) stationField.getTag());
           start.setCurrent(true);
           start.setTypeIndex(1);
       }

       // The date row's tag is sent rather than requestTime, so a date that only replaced the tag
       // still applies. getDirectionText() supplies the summary from describe().
       TripRequest tripRequest = new TripRequest(start, getDirectionText(), (TalnolorTime) dateField.getTag());

       if (optionsGroup.isExpanded()) {
           tripRequest.setProducts(anabFullText);
           tripRequest.setTextFilter((String) textField.getTag());
           // A direction is added only when its tag is non-empty. As with the start, an unknown
           // name becomes a type 1 location marked current, and it becomes the single possible
           // destination.
           if ((directionField.getTag() != null) && (!((String) directionField.getTag()).equals(""))) {
               StopLocation targetLoc = StationListScreen.findStation(((String) directionField.getTag()));     
                if (targetLoc == null) {
                    targetLoc = new StopLocation((String) directionField.getTag());
                    targetLoc.setCurrent(true);
                    targetLoc.setTypeIndex(1);
                }
                tripRequest.setPossibleDestinations(new StopLocation[] {targetLoc });
           }
       } else {
           if (Talnolor.config.containsKey("ANAB_DEF")) {
            tripRequest.setProducts((String) Talnolor.config.get("ANAB_DEF"));
           }
       } 
      return tripRequest;
    }

    /**
     * The direction appears in the result only while the options group is expanded, because
     * describe() ignores its argument otherwise.
     */
    private String getDirectionText() {
       return describe((String) directionField.getTag());
    }

    /**
     * Rebuilds the request from the current fields each time and hands it, with this form, to
     * Talnolor.handleRequest.
     */
    private void submit() {
       TripRequest tripRequest = buildRequest();
       Talnolor.handleRequest(tripRequest, this);
    }

    private void resetFilters() {
       resetAnab();
       directionField.setTag((Object) null);
       textField.setTag((Object) "");
    }

    /**
     * Starts with the translated AN_AB_ABFAHRTEN label and ": ". When expanded, it appends
     * products, direction and search word, each only if non-empty and separated by ", ". For
     * example, anabDisplay "Bus" and direction "Nord" give the label, ": Bus, ", the
     * AN_AB_DIRECTION translation and " Nord".
     */
    public String describe(String direction) {
        StringBuffer _text = new StringBuffer();
        String joinStr = ", ";

        _text.append(LocaleTimeUtil.translate("AN_AB_ABFAHRTEN") + ": ");

        if (optionsGroup.isExpanded()) {
            // einstellung der verkehrsmittel
            if (anabDisplay.length() > 0) {
                _text.append(anabDisplay);
            }

            // einstellnung der richtung
            if ((direction != null) && (!direction.equals(""))) {
                if (_text.length() > 0) {
                    _text.append(joinStr);
                }
                _text.append(LocaleTimeUtil.translate("AN_AB_DIRECTION"));
                _text.append(' ');
                _text.append(direction);
            }

            // einstellun des Suchwortes
            if ((textField.getTag() != null) && (!((String) textField.getTag()).equals(""))) {
                if (_text.length() > 0) {
                    _text.append(joinStr);
                }
                _text.append(LocaleTimeUtil.translate("MAP_TEXT"));
                _text.append(' ');
                _text.append((String) textField.getTag());
            }
        } else {
            if (displayText.length() > 0) {
                _text.append(displayText);
            }
        }

        return (_text.toString());
    }

    /**
     * Re-evaluates the station, resultState and the update command each time the form is shown.
     */
    @Override
    public void onShow() {
        super.onShow();
        updateState();
    }

    @Override
    public void onAction(de.talnolor.android.ui.screen.Command cmd, de.talnolor.android.ui.screen.Screen screen) {
        TripRequest tripRequest;
        RouteItemView localItem = getSelectedItem();

        if (cmd.equals(backCommand)) {
            ScreenController.getInstance(Talnolor.instance).switchTo(parent);
        } else if ((cmd == clearCommand) || ((cmd == okCommand) && (localItem == optionsGroup))) {
            if ((cmd == clearCommand) && (localItem != dateField)) {
                dateField.setTag((Object) new TalnolorTime());
            }
            updateState();
        } else if (cmd.equals(okCommand)) {
            if (localItem == nextItem) {
              // The station is empty, so a dialog is shown instead of a request.
              if(resultState == resultSetIncomplete) {
                de.talnolor.android.ui.screen.NativeDialog dialog = new de.talnolor.android.ui.screen.NativeDialog(LocaleTimeUtil.translate("CR_TITEL"),
                LocaleTimeUtil.translate("CR_UNVOLLST"),null,null);
                dialog.setTimeout(-1L);
                ScreenController.getInstance(Talnolor.instance).navigate(dialog,this);
              } else {
                 submit();
              }
            } else if (localItem == resetDirectionItem) {
                // Only the view is redrawn; resultState is not recomputed here.
                directionField.setTag((Object) null);
                invalidateView();
            } else if (localItem == productsListItem) {
                // The editor reopens on the last confirmed selection, because anabText changes
                // only when onValueChanged receives a value.
                anabEditor.restoreSelection(anabText);
                Talnolor.pushScreen(anabEditor);
            } else if (localItem == resetProductsItem) {
                resetAnab();
                invalidateView();
            } else if (localItem == nowItem) {
                this.setDateTime(new TalnolorTime());
            } else if (localItem == othersItem) {
                Talnolor.pushScreen(new MainMenu());
            } else if (localItem == favoritesItem) {
                Talnolor.pushScreen(new FavoriteListScreen(2, this));
            }
        } else if (cmd.equals(updateCommand)) {
            // Drops the stored relations between the request's start and target for any time.
            // submit() then builds the request again and sends it.
            tripRequest = buildRequest();
            RelationList.removeRelationsBetween(tripRequest.getStart(), tripRequest.getTarget(), (TalnolorTime) null);
            submit();
        }
    }

    /**
     * Refills the form from an earlier request. The options group ends up expanded only if the
     * request carries products other than the default, a named direction or a text filter.
     */
    public void applyJourney(TripRequest journey) {
        stationField.setTag(journey.getStart());
        String products = journey.getProducts();
        boolean options = false;
        anabEditor.restoreSelection("");

        // Products count as a filter when they differ from a configured ANAB_DEF or contain a '0'.
        // For example, with ANAB_DEF "1111", products "1101" take the first branch. Products
        // "1111" fail both tests and fall to the default, so options stays false.
        if ((products != null) && ((Talnolor.config.containsKey("ANAB_DEF") && (!products.equals(Talnolor.config.get("ANAB_DEF")))))) {
            anabEditor.applySelection(0, products);
            options = true;
        }  else if ((products != null) && (products.indexOf('0') != -1)) {
            anabEditor.applySelection(0, products);
            options = true;
        } else if (Talnolor.config.containsKey("ANAB_DEF")) {
                anabEditor.applySelection(0, (String) Talnolor.config.get("ANAB_DEF"));
        }

        anabText = anabEditor.encodeSelection();
        anabFullText = anabEditor.getMask();
        anabDisplay = anabEditor.toString();

        // Only the first possible destination is used, and only if it has a name.
        if ((journey.getPossibleDestinations() != null) && (journey.getPossibleDestinations()[0] != null)
            && (journey.getPossibleDestinations()[0].getName() != null)) {
            directionField.setTag(journey.getPossibleDestinations()[0]);
            options = true;
        }

        // A non-null filter counts as an option even when it is empty.
        if (journey.getTextFilter() != null) {
            textField.setTag((Object) journey.getTextFilter());
            options = true;
        }

        // The net effect is that the group is expanded exactly when options is true.
        optionsGroup.setExpanded(true);
        if (!options) {
            optionsGroup.setExpanded(false);
        }
        selectItem(nextItem);
    }

    @Override
    public void onSelected(StopLocation location, int resultID) {
        if (resultID == 1) {
            dateField.setTag((Object) new TalnolorTime());
            stationField.setTag(location);
            selectItem(nextItem);
            Talnolor.pushScreen(this);
        } else if (resultID == 3) {
            dateField.setTag((Object) new TalnolorTime());
            directionField.setTag(location);
            Talnolor.pushScreen(this);
        }
        else if (resultID == 2) {
            stationField.setTag(location);
        } else if (resultID == 4) {
            directionField.setTag(location);
        }
    }

    /**
     * Keeps requestTime and the date tag as the same object, then focuses the search item.
     */
    public void setDateTime(TalnolorTime value) {
        requestTime = value;
        dateField.setTag((Object) requestTime);
        selectItem(nextItem);

    }

    @Override
    public void onValueChanged(boolean hasValue, int requestCode) {
        if (hasValue == true) {
            if (requestCode == 0) {
                anabText = anabEditor.encodeSelection();
                anabFullText = anabEditor.getMask();
                anabDisplay = anabEditor.toString();
                productsListItem.setTitle(anabDisplay);
            }
        }
        Talnolor.pushScreen(this);
    }

    public void updateState() {
        productsListItem.setTitle(anabDisplay);
        TripRequest tripRequest;
        RecordCache opts = RecordCache.open("AbfahrtRequest");

        StopLocation start = StationListScreen.findStation(((String) stationField.getTag()));

        // Only stations that findStation resolves are stored, so a typed unknown name keeps the
        // earlier stored value.
        if (start != null) {
            opts.putString("station", (String) stationField.getTag());
        }

        // buildRequest runs only with a non-empty station name, and its result is what
        // matchesRelation checks.
        if ((stationField.getTag() != null) && (!((String) stationField.getTag()).equals(""))) {
            tripRequest = buildRequest();
            start = StationListScreen.findStation(((String) stationField.getTag()));

            if ((start != null) && ((start == null) || (RelationList.matchesRelation(tripRequest, null)))) {
                resultState = resultSetDirection;
                addItem(updateCommand);
            } else {
                resultState = resultSetNoSearch;
                removeItem(updateCommand);
            }
        } else {
            resultState = resultSetIncomplete;
            removeItem(updateCommand);
        }

        // Redraws so the new products title and command set are shown.
        this.invalidateView();
    }
}
