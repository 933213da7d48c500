/*
 * Runs trip and departure requests against configured servers and routes their results to screens.
 * A constructor wraps one or more TripRequest objects, builds a ProgressScreen that holds this
 * task, and switches to it. run() then resolves the stations of a single query, downloads a
 * property reply for each query from the P2W or ABFAHRTSTAFEL server, records each reply in a
 * SyncCommandHandler, and ends with a follow-up screen or a validity message. When a station needs
 * a choice, onSelected stores the pick in the first query and starts a fresh task over the same
 * queries. The static queryJourney and queryJourneyPage fetch binary schedule data from the
 * Talnolor server through a StatusSink, and the shared config table supplies the URLs and most
 * parameter names.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.NativeDialog;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The SelectionListener side (onSelected) takes chosen stations, and the Runnable side (run) does
 * the network work, with both sharing the fields below.
 */
public final class TalnolorRequestTask
  implements SelectionListener, Runnable
{
  /**
   * Screen the request came from; it is the parent for error dialogs and the target of
   * notifyResolved callbacks.
   */
  private Screen screen;
  private String products;
  /**
   * Sent as the URL_P2W_KEY_OTH value only when it is non-zero and the key is configured; the
   * value 20 also enables the schedule follow-ups at the end of run().
   */
  private int extra;
  /**
   * Sent as the URL_P2W_KEY_SPMO value by buildRequest for both request types; the single-query
   * constructor fixes it at 1.
   */
  private int sortMode;
  /**
   * Queries to send; only the first element is resolved and edited by the single-query path of
   * run() and by onSelected.
   */
  private Vector queries;
  /**
   * Progress display and stop signal: run() and resolveStation return early at each checkpoint
   * where its isActive() reports true.
   */
  private ProgressScreen waitDialog;

  /**
   * Wraps one request in a one-element query vector with sort mode 1, then switches at once to a
   * wait dialog that holds this task.
   */
  public TalnolorRequestTask(TripRequest paramTripRequest, Screen paramScreen, int paramInt)
  {
    this.screen = paramScreen;
    this.products = paramTripRequest.getProducts();
    this.extra = paramInt;
    this.sortMode = 1;
    this.queries = new Vector();
    this.queries.addElement(paramTripRequest);
    this.waitDialog = new ProgressScreen(LocaleTimeUtil.translate("CP2W_ASK_INET"), this, paramScreen);

    ScreenController.getInstance(Talnolor.instance).switchTo(this.waitDialog);
  }

  /**
   * Keeps the given vector itself rather than a copy, so onSelected can pass the same vector, with
   * its edited first query, to the next task. The wait title shows the count, for example the
   * update-all text followed by " (3)" for three queries.
   */
  public TalnolorRequestTask(Vector paramVector, Screen paramScreen, int extra, int sortMode)
  {
    this.screen = paramScreen;
    this.queries = paramVector;
    this.extra = extra;
    this.sortMode = sortMode;
    this.waitDialog = new ProgressScreen(LocaleTimeUtil.translate("CP2W_ASK_INET_UPDALL") + " (" + this.queries.size() + ")", this, paramScreen);

    ScreenController.getInstance(Talnolor.instance).switchTo(this.waitDialog);
  }

  /**
   * Sends one journey query for the given time and returns the parsed reader, or null once an
   * error has been shown or the sink reported isActive(). setTotal steps from 1 to 3 as the URL is
   * built, downloaded and then parsed.
   */
  public static BinaryDataReader queryJourney(StatusSink paramStatusSink, TripRequest paramTripRequest, Screen paramScreen, TalnolorTime paramCalendarDate)
  {
    StopLocation start = paramTripRequest.getStart();
    StopLocation target = paramTripRequest.getTarget();
    StopLocation via = paramTripRequest.getVia();
    String products = paramTripRequest.getProducts();
    paramStatusSink.setLevel(4);
    paramStatusSink.setTotal(1);
    UrlBuilder localUrlBuilder = new UrlBuilder((String)Talnolor.config.get("URL_TALNOLOR_SERVER"), (String)Talnolor.config.get("URL_TALNOLOR_DOCUMENT"));

    Talnolor.addDeviceInfo(localUrlBuilder);
    localUrlBuilder.addParam((String)Talnolor.config.get("URL_TALNOLOR_KEY_BHF_START"), start.getExtra());
    localUrlBuilder.addParam((String)Talnolor.config.get("URL_TALNOLOR_KEY_BHF_ZIEL"), target.getExtra());
    // Via is optional, and products are sent only when they are non-null and non-empty.
    if (via != null)
      localUrlBuilder.addParam((String)Talnolor.config.get("URL_TALNOLOR_KEY_BHF_VIA"), via.getExtra());
    if ((products != null) && (!products.equals("")))
      localUrlBuilder.addParam((String)Talnolor.config.get("URL_TALNOLOR_KEY_PROD"), products);
    // The time value is read as hours*100+minutes; the hour is taken modulo 24 and both parts are
    // zero-padded, so 2507 is sent as "01:07".
    int timeValue = LocaleTimeUtil.toTimeValue(paramCalendarDate);

    StringBuffer timeText = new StringBuffer();
    if (timeValue / 100 % 24 < 10)
    {
      timeText.append("0");
    }

    timeText.append(timeValue / 100 % 24).append(":");
    if (timeValue % 100 < 10)
    {
      timeText.append("0");
    }

    timeText.append(timeValue % 100);
    localUrlBuilder.addParam((String)Talnolor.config.get("URL_TALNOLOR_KEY_TIME"), timeText.toString());

    // The date is day.month.year with two-digit day and month; Calendar.MONTH counts from 0, hence
    // the +1, so day 5 of month index 2 gives "05.03." followed by the year.
    StringBuffer dateText = new StringBuffer();
    int day = paramCalendarDate.getField(Calendar.DAY_OF_MONTH);
    if (day < 10)
    {
      dateText.append("0");
    }

    dateText.append(day).append(".");
    int month = paramCalendarDate.getField(Calendar.MONTH) + 1;
    if (month < 10)
    {
      dateText.append("0");
    }

    dateText.append(month).append(".").append(paramCalendarDate.getField(Calendar.YEAR));
    localUrlBuilder.addParam((String)Talnolor.config.get("URL_TALNOLOR_KEY_DATE"), dateText.toString());

    // Fixed extra parameters are numbered from 0 upward. The first missing URL_TALNOLOR_KEY_n ends
    // the loop, so a gap hides every later pair.
    for (int m = 0; Talnolor.config.containsKey("URL_TALNOLOR_KEY_" + m); m++)
    {
      localUrlBuilder.addParam((String)Talnolor.config.get("URL_TALNOLOR_KEY_" + m), (String)Talnolor.config.get("URL_TALNOLOR_VAL_" + m));
    }

    // Only this query adds the literal pair start=1; queryJourneyPage does not send it.
    localUrlBuilder.addParam("start", "1");
    paramStatusSink.setTotal(2);

    byte[] arrayOfByte = null;
    try
    {
      // Language placeholders in the built URL are replaced before the download.
      arrayOfByte = HttpRequestWorker.download(LocaleTimeUtil.replaceLangPlaceholders(localUrlBuilder.build()), paramStatusSink);
    }
    catch (NetworkException localTalnolorException)
    {
      // When the sink reports isActive() the error is dropped silently; otherwise the network
      // error screen is pushed above paramScreen.
      if (paramStatusSink.isActive())
      {
        return null;
      }

      Talnolor.pushScreen(localTalnolorException.buildErrorScreen(paramScreen));

      return null;
    }

    paramStatusSink.setTotal(3);
    BinaryDataReader reader;
    try
    {
      // Any Throwable while parsing, not only exceptions, is reported as invalid data.
      reader = new BinaryDataReader(arrayOfByte);
    }
    catch (Throwable localThrowable)
    {
      ScreenController.getInstance(Talnolor.instance).switchTo(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("SYNC_INVALID"), paramScreen));

      return null;
    }

    // Short 9360 is tested before the int at offset 4, so it always shows the TALNOLOR_SERVER_ERROR_8
    // text, whatever the int holds.
    if (reader.getErrorCode() == 9360)
    {
      ScreenController.getInstance(Talnolor.instance).switchTo(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("TALNOLOR_SERVER_ERROR_8") + " (" + reader.getResultCode() + " " + reader.getErrorCode() + ")", paramScreen));

      reader = null;

    }
    else if ((reader.getResultCode() != 40) || (reader.getErrorCode() == 895))
    {
      if ((reader.getResultCode() != 30) && (reader.getErrorCode() != 895))
      {
        ScreenController.getInstance(Talnolor.instance).switchTo(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("TALNOLOR_SERVER_ERROR") + " (" + reader.getResultCode() + " " + reader.getErrorCode() + ")", paramScreen));

        reader = null;
      }
      else
      {
        // Accepted reply: the sink is reset and the reader goes back to the caller, which still
        // checks for error 895 itself.
        paramStatusSink.reset();
      }
    }
    else
    {
      ScreenController.getInstance(Talnolor.instance).switchTo(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("TALNOLOR_SERVER_ERROR_1") + " (" + reader.getResultCode() + " " + reader.getErrorCode() + ")", paramScreen));

      reader = null;
    }
    return reader;
  }

  /**
   * Builds a Talnolor request from label, sequence and an optional scroll context instead of
   * stations, sending the scroll value 1 when paramBoolean is true and 2 otherwise. Download,
   * parsing and error display work as in queryJourney, apart from the result check below.
   */
  public static BinaryDataReader queryJourneyPage(StatusSink paramStatusSink, String label, int sequence, String scrollContext, boolean paramBoolean, Screen paramScreen)
  {
    paramStatusSink.setLevel(4);
    paramStatusSink.setTotal(1);
    UrlBuilder localUrlBuilder = new UrlBuilder((String)Talnolor.config.get("URL_TALNOLOR_SERVER"), (String)Talnolor.config.get("URL_TALNOLOR_DOCUMENT"));

    Talnolor.addDeviceInfo(localUrlBuilder);
    localUrlBuilder.addParam((String)Talnolor.config.get("URL_TALNOLOR_KEY_SNAM"), label);
    localUrlBuilder.addParam((String)Talnolor.config.get("URL_TALNOLOR_KEY_SSEQ"), "" + sequence);
    // The scroll context is sent only when it is given and URL_TALNOLOR_KEY_LOAD is configured; if
    // either is missing, it is left out.
    if ((scrollContext != null) && (Talnolor.config.containsKey("URL_TALNOLOR_KEY_LOAD")))
    {
      localUrlBuilder.addParam((String)Talnolor.config.get("URL_TALNOLOR_KEY_LOAD"), scrollContext);
    }

    localUrlBuilder.addParam((String)Talnolor.config.get("URL_TALNOLOR_KEY_SCROLL"), "" + (paramBoolean ? 1 : 2));

    // Fixed extra pairs follow the same numbering rule as in queryJourney and stop at the first
    // missing key.
    for (int i = 0; Talnolor.config.containsKey("URL_TALNOLOR_KEY_" + i); i++)
    {
      localUrlBuilder.addParam((String)Talnolor.config.get("URL_TALNOLOR_KEY_" + i), (String)Talnolor.config.get("URL_TALNOLOR_VAL_" + i));
    }

    paramStatusSink.setTotal(2);

    byte[] arrayOfByte = null;
    try
    {
      arrayOfByte = HttpRequestWorker.download(LocaleTimeUtil.replaceLangPlaceholders(localUrlBuilder.build()), paramStatusSink);
    }
    catch (NetworkException localTalnolorException)
    {
      if (paramStatusSink.isActive())
      {
        return null;
      }

      Talnolor.pushScreen(localTalnolorException.buildErrorScreen(paramScreen));

      return null;
    }

    paramStatusSink.setTotal(3);
    BinaryDataReader reader;
    try
    {
      reader = new BinaryDataReader(arrayOfByte);
    }
    catch (Throwable localThrowable)
    {
      ScreenController.getInstance(Talnolor.instance).switchTo(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("SYNC_INVALID"), paramScreen));

      return null;
    }

    // Unlike queryJourney, error 895 gets no exception here: only result 30, without error 9360,
    // returns a reader, so result 40 with error 895 shows TALNOLOR_SERVER_ERROR_1.
    if (reader.getErrorCode() == 9360)
    {
      ScreenController.getInstance(Talnolor.instance).switchTo(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("TALNOLOR_SERVER_ERROR_8") + " (" + reader.getResultCode() + " " + reader.getErrorCode() + ")", paramScreen));

      reader = null;

    }
    else if (reader.getResultCode() == 40)
    {
      ScreenController.getInstance(Talnolor.instance).switchTo(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("TALNOLOR_SERVER_ERROR_1") + " (" + reader.getResultCode() + " " + reader.getErrorCode() + ")", paramScreen));

      reader = null;
    }
    else if (reader.getResultCode() != 30)
    {
      ScreenController.getInstance(Talnolor.instance).switchTo(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("TALNOLOR_SERVER_ERROR") + " (" + reader.getResultCode() + " " + reader.getErrorCode() + ")", paramScreen));

      reader = null;
    }
    else
    {
      paramStatusSink.reset();
    }
    return reader;
  }

  /**
   * Turns an offset such as "15m", "2h" or "1d" into a new TalnolorTime moved forward by that
   * much. The number must start the string with the unit letter after it (index above 0). Without
   * an m the offset defaults to 5 minutes, and h and then d override it when present. Example:
   * "2h" finds no m and starts at 5, then h at index 1 gives 2*60 = 120 minutes.
   */
  public static TalnolorTime parseTimeOffset(String paramString)
  {
    TalnolorTime localCalendarDate = new TalnolorTime();
    int i = paramString.indexOf("m");
    int j = i > 0 ? Integer.parseInt(paramString.substring(0, i)) : 5;

    int k = paramString.indexOf("h");
    if (k > 0)
    {
      j = Integer.parseInt(paramString.substring(0, k)) * 60;
    }

    int m = paramString.indexOf("d");
    if (m > 0)
    {
      j = Integer.parseInt(paramString.substring(0, m)) * 60 * 24;
    }

    // The 1000L makes the last multiplication long, so 30 days (43200 minutes) gives 2592000000
    // ms, which is above the int range.
    localCalendarDate.setMillis(localCalendarDate.getMillis() + j * 60 * 1000L);

    return localCalendarDate;
  }

  /**
   * Starts the URL for one query by its type: 0 uses the P2W server, 1 uses the ABFAHRTSTAFEL
   * server, and any other type returns null. Station parameters are added afterwards by
   * addFilters.
   */
  private UrlBuilder buildRequest(TripRequest paramTripRequest)
  {
    UrlBuilder localUrlBuilder = null;
    if (paramTripRequest.getType() == 0)
    {
      localUrlBuilder = new UrlBuilder((String)Talnolor.config.get("URL_P2W_SERVER"), (String)Talnolor.config.get("URL_P2W_DOCUMENT"));

      Talnolor.addDeviceInfo(localUrlBuilder);
      for (int i = 0; Talnolor.config.containsKey("URL_P2W_KEY_" + i); i++)
      {
        localUrlBuilder.addParam((String)Talnolor.config.get("URL_P2W_KEY_" + i), (String)Talnolor.config.get("URL_P2W_VAL_" + i));
      }

      // Type 0 sends products directly here; type 1 sends them later in addFilters as a filter
      // with a "1:" prefix.
      if (!paramTripRequest.getProducts().equals(""))
      {
        localUrlBuilder.addParam((String)Talnolor.config.get("URL_P2W_KEY_PROD"), paramTripRequest.getProducts());
      }
      if ((Talnolor.config.containsKey("URL_P2W_KEY_OTH")) && (this.extra != 0))
      {
        localUrlBuilder.addParam((String)Talnolor.config.get("URL_P2W_KEY_OTH"), Integer.toString(this.extra));
      }

      localUrlBuilder.addParam((String)Talnolor.config.get("URL_P2W_KEY_SPMO"), Integer.toString(this.sortMode));
    }
    else if (paramTripRequest.getType() == 1)
    {
      localUrlBuilder = new UrlBuilder((String)Talnolor.config.get("URL_ABFAHRTSTAFEL_SERVER"), (String)Talnolor.config.get("URL_ABFAHRTSTAFEL_DOCUMENT"));

      Talnolor.addDeviceInfo(localUrlBuilder);
      for (int j = 0; Talnolor.config.containsKey("URL_ABFAHRTSTAFEL_KEY_" + j); j++)
      {
        localUrlBuilder.addParam((String)Talnolor.config.get("URL_ABFAHRTSTAFEL_KEY_" + j), (String)Talnolor.config.get("URL_ABFAHRTSTAFEL_VAL_" + j));
      }

      // Type 1 reuses the P2W key names for sort mode and the extra value.
      localUrlBuilder.addParam((String)Talnolor.config.get("URL_P2W_KEY_SPMO"), Integer.toString(this.sortMode));
      if ((Talnolor.config.containsKey("URL_P2W_KEY_OTH")) && (this.extra != 0))
      {
        localUrlBuilder.addParam((String)Talnolor.config.get("URL_P2W_KEY_OTH"), Integer.toString(this.extra));
      }

    }

    return localUrlBuilder;
  }

  /**
   * Records a successful reply in the handler with its validity time and the returned url. Type 0
   * stores the start and target names; type 1 stores the start name and getTargetName() through
   * addRequestFull with the flags true and false. Other types record nothing.
   */
  private void addResult(SyncCommandHandler paramSyncCommandHandler, TripRequest paramTripRequest, String paramString, TalnolorTime paramCalendarDate)
  {
    if (paramTripRequest.getType() == 0)
    {
      paramSyncCommandHandler.addRequest(paramCalendarDate, paramTripRequest.getStart().getName(), paramTripRequest.getTarget().getName(), paramString);
    }
    else if (paramTripRequest.getType() == 1)
    {
      paramSyncCommandHandler.addRequestFull(paramCalendarDate, paramTripRequest.getStart().getName(), paramTripRequest.getTargetName(), paramString, true, false);
    }
  }

  /**
   * Adds the station and filter parameters for one query and returns true when the handler already
   * holds its start/target pair, which makes run() skip the download. Type 0 checks before adding
   * anything, type 1 adds its parameters first and checks afterwards, and other types return
   * false.
   */
  private boolean addFilters(TripRequest paramTripRequest, UrlBuilder paramUrlBuilder, SyncCommandHandler paramSyncCommandHandler)
  {
    if (paramTripRequest.getType() == 0)
    {
      if (paramSyncCommandHandler.hasRequestPair(paramTripRequest.getStart().getName(), paramTripRequest.getTarget().getName()))
      {
        return true;
      }

      paramUrlBuilder.addParam((String)Talnolor.config.get("URL_P2W_KEY_BHF_START"), paramTripRequest.getStart().getExtra());
      paramUrlBuilder.addParam((String)Talnolor.config.get("URL_P2W_KEY_BHF_ZIEL"), paramTripRequest.getTarget().getExtra());
      if (paramTripRequest.getVia() != null)
      {
        paramUrlBuilder.addParam((String)Talnolor.config.get("URL_P2W_KEY_BHF_VIA"), paramTripRequest.getVia().getExtra());
      }
    }
    else if (paramTripRequest.getType() == 1)
    {
      paramUrlBuilder.addParam((String)Talnolor.config.get("URL_ABFAHRTSTAFEL_STATION_KEY"), paramTripRequest.getStart().getExtra());

      if (!paramTripRequest.getProducts().equals(""))
      {
        // For example, products "abc" go out as "1:abc".
        paramUrlBuilder.addParam((String)Talnolor.config.get("URL_ABFAHRTSTAFEL_PRODUCTFILTER_KEY"), "1:" + paramTripRequest.getProducts());
      }

      if (paramTripRequest.getPossibleDestinations() != null)
      {
        // Only the first possible destination is used. If its extra parses as an integer it is
        // wrapped, so "123" becomes "A=1@L=123"; otherwise the extra is sent unchanged.
        try
        {
          Integer.parseInt(paramTripRequest.getPossibleDestinations()[0].getExtra());
          paramUrlBuilder.addParam((String)Talnolor.config.get("URL_ABFAHRTSTAFEL_DIRECTIONFILTER_KEY"), new StringBuilder().append("A=1@L=").append(paramTripRequest.getPossibleDestinations()[0].getExtra()).toString());
        }
        catch (Exception localException)
        {
          paramUrlBuilder.addParam((String)Talnolor.config.get("URL_ABFAHRTSTAFEL_DIRECTIONFILTER_KEY"), paramTripRequest.getPossibleDestinations()[0].getExtra());
        }

      }

      if (paramTripRequest.getTextFilter() != null)
      {
        paramUrlBuilder.addParam((String)Talnolor.config.get("URL_ABFAHRTSTAFEL_TEXTFILTER_KEY"), paramTripRequest.getTextFilter());
      }

      if (paramSyncCommandHandler.hasRequestPair(paramTripRequest.getStart().getName(), paramTripRequest.getTargetName()))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Turns one station slot into a concrete stop. It returns null when run() must stop: an error
   * was shown, the dialog reported isActive(), or a choice list was opened. paramInt names the
   * slot (1 start, 2 target, 7 via, 8 destination in resolveStations) and is passed on to the list
   * and to notifyResolved.
   */
  private StopLocation resolveStation(StopLocation paramListItem, int paramInt)
  {
    // Items with type index 98 are saved and reported to the screen below even when no lookup
    // happens.
    boolean bool = paramListItem.getTypeIndex() == 98;
    StopLocation localListItem = TripMenuScreen.resolveLocation(paramListItem, this.screen, this, paramInt);
    Object localObject;
    if (localListItem == null)
    {
      return null;
    }

    // A result marked as current is looked up over the network. Exactly one hit is taken; zero or
    // several hits open a LocationSearchList that holds this task and the slot, and run() stops.
    if (localListItem.isCurrent())
    {
      if (this.waitDialog.isActive())
      {
        return null;
      }

      try
      {
        localObject = LocationSearchList.fetchLocations(this.waitDialog, localListItem);
      }
      catch (NetworkException localTalnolorException)
      {
        if (this.waitDialog.isActive())
        {
          return null;
        }

        Talnolor.pushScreen(localTalnolorException.buildErrorScreen(this.screen));

        return null;
      }

      if (this.waitDialog.isActive())
      {
        return null;
      }

      if (((Vector)localObject).size() != 1)
      {
        LocationSearchList localLocationSearchList = new LocationSearchList(localListItem, this, paramInt, this.screen);

        localLocationSearchList.setResults((Vector)localObject);
        ScreenController.getInstance(Talnolor.instance).switchTo(localLocationSearchList);

        return null;
      }

      // The single hit replaces the item and is then saved and reported like a type-98 item.
      localListItem = (StopLocation)((Vector)localObject).firstElement();
      bool = true;
    }

    if (bool)
    {
      StationListScreen.saveStation(localListItem);
      notifyResolved(localListItem, paramInt);
    }

    return localListItem;
  }

  /**
   * Resolves each station slot of one query in turn and writes the results back. It returns true
   * as soon as any slot yields null, meaning run() must stop. Type 0 covers start, target and an
   * optional via; any other type covers start and the first possible destination when that array
   * is non-empty. The dialog is reset only after every slot resolves.
   */
  private boolean resolveStations(TripRequest paramTripRequest)
  {
    this.waitDialog.setLevel(3);
    StopLocation start = resolveStation(paramTripRequest.getStart(), 1);
    if (start == null)
    {
      return true;
    }

    paramTripRequest.setStart(start);
    if (paramTripRequest.getType() == 0)
    {
      StopLocation resolved = resolveStation(paramTripRequest.getTarget(), 2);
      if (resolved == null)
      {
        return true;
      }

      paramTripRequest.setTarget(resolved);

      if (paramTripRequest.getVia() != null)
      {
        resolved = resolveStation(paramTripRequest.getVia(), 7);
        if (resolved == null)
        {
          return true;
        }

        paramTripRequest.setVia(resolved);
      }
    }
    else if ((paramTripRequest.getPossibleDestinations() != null) && (paramTripRequest.getPossibleDestinations().length > 0))
    {
      StopLocation destination = resolveStation(paramTripRequest.getPossibleDestinations()[0], 8);
      if (destination == null)
      {
        return true;
      }

      // On a DepartureRequestForm the target becomes a plain StopLocation built from the form's
      // description of the destination name.
      if ((this.screen instanceof DepartureRequestForm))
      {
        paramTripRequest.setTarget(new StopLocation(((DepartureRequestForm)this.screen).describe(destination.getName())));
      }

      // The array element is replaced in place, so the query keeps its own array.
      paramTripRequest.getPossibleDestinations()[0] = destination;
    }
    this.waitDialog.reset();
    return false;
  }

  /**
   * Tells the originating screen which stop now fills a slot, translating the slot number into
   * that screen's own code. Start is 1 on ConnectionRequestScreen but 2 on DepartureRequestForm,
   * target is 2, via is 7, and destination is 4 on DepartureRequestForm. Other slot and screen
   * pairs do nothing, and a ClassCastException from the callback is ignored.
   */
  private void notifyResolved(StopLocation paramListItem, int paramInt)
  {
    if (paramInt == 1)
    {
      if ((this.screen instanceof ConnectionRequestScreen))
      {
        try
        {
          ((ConnectionRequestScreen)this.screen).onSelected(paramListItem, 1);
        }
        catch (ClassCastException ignored)
        {
        }

      }
      else if ((this.screen instanceof DepartureRequestForm))
      {
        try
        {
          ((DepartureRequestForm)this.screen).onSelected(paramListItem, 2);
        }
        catch (ClassCastException ignored)
        {
        }

      }

    }
    else if (paramInt == 2)
    {
      if ((this.screen instanceof ConnectionRequestScreen))
      {
        try
        {
          ((ConnectionRequestScreen)this.screen).onSelected(paramListItem, 2);
        }
        catch (ClassCastException ignored)
        {
        }
      }
    }
    else if (paramInt == 7)
    {
      if ((this.screen instanceof ConnectionRequestScreen))
      {
        try
        {
          ((ConnectionRequestScreen)this.screen).onSelected(paramListItem, 7);
        }
        catch (ClassCastException ignored)
        {
        }
      }
    }
    else if (paramInt == 8)
    {
      if ((this.screen instanceof DepartureRequestForm))
      {
        try
        {
          ((DepartureRequestForm)this.screen).onSelected(paramListItem, 4);
        }
        catch (ClassCastException ignored)
        {
        }
      }
    }
  }

  /**
   * Callback for a station chosen for a slot. It saves the station, stores it in the first query,
   * updates the screen, and restarts the whole request with a new task over the same queries. For
   * slot 8 the pick becomes the only possible destination.
   */
  @Override
  public void onSelected(StopLocation paramListItem, int paramInt)
  {
    TripRequest localTripRequest = (TripRequest)this.queries.firstElement();
    if (paramInt == 1)
    {
      StationListScreen.saveStation(paramListItem);
      localTripRequest.setStart(paramListItem);
    }
    else if (paramInt == 2)
    {
      StationListScreen.saveStation(paramListItem);
      localTripRequest.setTarget(paramListItem);
    }
    else if (paramInt == 7)
    {
      StationListScreen.saveStation(paramListItem);
      localTripRequest.setVia(paramListItem);
    }
    else if (paramInt == 8)
    {
      StationListScreen.saveStation(paramListItem);
      localTripRequest.setPossibleDestinations(new StopLocation[] { paramListItem });
      if ((this.screen instanceof DepartureRequestForm))
      {
        localTripRequest.setTarget(new StopLocation(((DepartureRequestForm)this.screen).describe(paramListItem.getName())));
      }

    }

    notifyResolved(paramListItem, paramInt);

    // The new task is not stored; creating it is enough, because its constructor switches to its
    // own wait dialog.
    new TalnolorRequestTask(this.queries, this.screen, this.extra, this.sortMode);
  }

  /**
   * Carries out the request behind the wait dialog. A single query first has its stations resolved
   * and may be added to favorites; multi-query runs skip both steps.
   */
  @Override
  public void run()
  {
    SyncCommandHandler localSyncCommandHandler = new SyncCommandHandler(this.screen);
    ScheduleWindow localScheduleWindow = null;
    TalnolorTime latestValidUntil = null;
    TripRequest localTripRequest = (TripRequest)this.queries.firstElement();
    // Set to 1 once any query is found already present in the handler, and stays set for the rest
    // of the run.
    int skipped = 0;
    // Smallest "q" value from any reply; stays at MAX_VALUE when no reply carries one.
    int smallestQ = Integer.MAX_VALUE;
    if (this.queries.size() == 1)
    {
      localTripRequest = (TripRequest)this.queries.firstElement();
      this.waitDialog.setLevel(3);

      if (resolveStations(localTripRequest)) {
        return;
      }

      if (localTripRequest.isCallP2w()) {
        FavoriteListScreen.addFavorite(localTripRequest);
      }
    }
    else {
      this.waitDialog.setLevel(this.queries.size());
    }
    if (!this.waitDialog.isActive())
    {
      UrlBuilder localUrlBuilder;
      byte[] arrayOfByte;
      // Downloads run only when a P2W server exists and the first query asks for one; later
      // queries' isCallP2w flags are not checked.
      if ((Talnolor.hasP2wServer()) && (localTripRequest.isCallP2w()))
      {
        Enumeration localEnumeration = this.queries.elements();
        String url = null;
        while (localEnumeration.hasMoreElements())
        {
          this.waitDialog.setLevel(4);
          // One query per pass; any error returns from run(), so later queries are not sent.
          localTripRequest = (TripRequest)localEnumeration.nextElement();

          localUrlBuilder = buildRequest(localTripRequest);

          if (addFilters(localTripRequest, localUrlBuilder, localSyncCommandHandler))
          {
            skipped = 1;

          }
          else
          {
            if (this.waitDialog.isActive())
            {
              return;
            }

            this.waitDialog.setTotal(1);

            arrayOfByte = null;
            try
            {
              arrayOfByte = HttpRequestWorker.download(LocaleTimeUtil.replaceLangPlaceholders(localUrlBuilder.build()), this.waitDialog);
            }
            catch (NetworkException localTalnolorException)
            {
              if (!this.waitDialog.isActive())
              {
                Talnolor.pushScreen(localTalnolorException.buildErrorScreen(this.screen));
              }

              return;
            }

            if (this.waitDialog.isActive())
            {
              return;
            }

            this.waitDialog.setTotal(2);

            // The reply is a property table. "starttext" is stored in the record cache, and a
            // reply counts as a success only when it has both "time" and "url".
            Hashtable localHashtable = TextUtils.parseProperties(arrayOfByte);

            boolean success = false;
            TalnolorTime validUntil = null;

            if (localHashtable != null)
            {
              if (localHashtable.containsKey("starttext"))
              {
                RecordCache.open("firststart").putString("firststart", (String)localHashtable.get("starttext"));
              }
              if ((localHashtable.containsKey("time")) && (localHashtable.containsKey("url")))
              {
                success = true;
                // "time" is an offset such as "30m", turned into an absolute validity time by
                // parseTimeOffset.
                validUntil = parseTimeOffset((String)localHashtable.get("time"));
                url = (String)localHashtable.get("url");
                if (localHashtable.containsKey("q"))
                  try
                  {
                    // A non-numeric q is ignored.
                    smallestQ = Math.min(smallestQ, Integer.parseInt((String)localHashtable.get("q")));
                  }
                  catch (Exception localException)
                  {
                  }
              }
            }
            if (this.waitDialog.isActive())
            {
              return;
            }

            this.waitDialog.setTotal(3);

            // On failure a server "error" code is used first; otherwise, for raw bytes, the page's
            // HTML title or doctype name. Any "errortext" value is appended on a new line.
            if (!success)
            {
              String errorTitle = LocaleTimeUtil.translate("CP2W_CAP_ERR_HTTP");
              String errorText = LocaleTimeUtil.translate("CP2W_ERR_SRV");
              if ((localHashtable != null) && (localHashtable.containsKey("error")))
              {
                String errorValue = (String)localHashtable.get("error");
                int errorCode = Integer.parseInt(errorValue);
                // A non-zero "error" selects TALNOLOR_SERVER_ERROR_<code>, while 0 keeps the generic
                // text.
                if (errorCode != 0)
                  errorText = LocaleTimeUtil.translate("TALNOLOR_SERVER_ERROR_" + errorCode);
              }
              else if (arrayOfByte != null)
              {
                String pageText = TextUtils.decodeText(arrayOfByte);
                String upperPageText = pageText.toUpperCase();

                // Indices come from the upper-cased copy and are applied to the original text. The
                // +7 skips "<TITLE>" and the +10 skips "<!DOCTYPE ", so a page with "<title>Not
                // Found</title>" yields CP2W_ERR_HTTP, a space, then "Not Found".
                int titleStart = upperPageText.indexOf("<TITLE>");
                int titleEnd = upperPageText.indexOf("</TITLE>");
                int doctypeStart = upperPageText.indexOf("<!DOCTYPE ");
                int publicStart = upperPageText.indexOf("PUBLIC", doctypeStart);
                if ((titleStart >= 0) && (titleEnd >= titleStart))
                {
                  errorText = LocaleTimeUtil.translate("CP2W_ERR_HTTP") + " " + pageText.substring(titleStart + 7, titleEnd);
                }
                else if ((doctypeStart >= 0) && (publicStart >= doctypeStart))
                {
                  errorText = LocaleTimeUtil.translate("CP2W_ERR_HTTP") + " " + pageText.substring(doctypeStart + 10, publicStart);
                }

              }

              if ((localHashtable != null) && (localHashtable.containsKey("errortext")))
              {
                errorText = errorText + "\n" + (String)localHashtable.get("errortext");
              }

              ScreenController.getInstance(Talnolor.instance).switchTo(new MessageDialog(errorTitle, errorText, this.screen));

              return;
            }

            addResult(localSyncCommandHandler, localTripRequest, url, validUntil);

            // Keeps the latest validUntil time across queries for the closing message.
            if ((latestValidUntil == null) || (validUntil.getMillis() > latestValidUntil.getMillis()))
            {
              latestValidUntil = validUntil;
            }
            // The dialog is reset after each recorded query, before the next pass.
            this.waitDialog.reset();
          }
        }
      }

      // After the download loop localTripRequest holds the last query. The follow-up branches act
      // only on a single query, so with several queries singleRequest stays null and only the
      // closing message path runs.
      TripRequest singleRequest = null;
      if (this.queries.size() == 1)
        singleRequest = localTripRequest;
      else {
        singleRequest = null;
      }
      // P2W follow-up for one type-0 query that was already in the handler. If
      // processSyncCapabilities returns false, the run ends. A SplashScreen opens when the pair is
      // no longer in the handler and RelationList matches the request at its time, which defaults
      // to a new TalnolorTime.
      if ((Talnolor.hasP2wServer()) && (localTripRequest.isCallP2w()) && (skipped != 0) && (singleRequest != null) && (singleRequest.getType() == 0))
      {
        if (!localSyncCommandHandler.processSyncCapabilities(this.waitDialog, this.screen, false))
        {
          return;
        }

        TalnolorTime requestTime = singleRequest.getRequestTime();
        if (requestTime == null)
          requestTime = new TalnolorTime();
        if ((!localSyncCommandHandler.hasRequestPair(singleRequest.getStart().getName(), singleRequest.getTarget().getName())) && (RelationList.matchesRelation(singleRequest, requestTime)))
        {
          Talnolor.pushScreen(new SplashScreen(singleRequest, this.screen));

          return;
        }
      }
      // Same follow-up for a type-1 query when an ABFAHRTSTAFEL server exists.
      if ((Talnolor.hasAbfahrtstafelServer()) && (localTripRequest.isCallP2w()) && (skipped != 0) && (singleRequest != null) && (singleRequest.getType() == 1))
      {
        if (!localSyncCommandHandler.processSyncCapabilities(this.waitDialog, this.screen, false))
        {
          return;
        }

        TalnolorTime requestTime = singleRequest.getRequestTime();
        if (requestTime == null)
          requestTime = new TalnolorTime();
        if ((!localSyncCommandHandler.hasRequestPair(singleRequest.getStart().getName(), singleRequest.getTarget().getName())) && (RelationList.matchesRelation(singleRequest, requestTime)))
        {
          Talnolor.pushScreen(new SplashScreen(singleRequest, this.screen));

          return;
        }
      }
      // With extra 20 and a Talnolor server, a single type-0 query fetches a schedule. Without a
      // request time it opens a TimeSelectionDialog set to now; with one it opens a
      // ConnectionOverviewScreen at that time. Both store a TimeNavigator in
      // Talnolor.currentRequest.
      if ((Talnolor.hasTalnolorServer()) && (this.extra == 20) && (singleRequest != null) && (singleRequest.getType() == 0))
      {
        if (singleRequest.getRequestTime() == null)
        {
          TalnolorTime now = new TalnolorTime();
          BinaryDataReader localScheduleInput = queryJourney(this.waitDialog, singleRequest, this.screen, now);
          // A null reader ends the run. A reader with error 895 opens no schedule and falls
          // through to the closing-message branch, because the next check needs type 1.
          if ((localScheduleInput == null) || (localScheduleInput.getErrorCode() == 895))
          {
            if (localScheduleInput == null)
            {
              return;
            }

          }
          else
          {
            Talnolor.startScreen = new TimeSelectionDialog(singleRequest, this.screen);
            Talnolor.startScreen.setCurrentTime(now);

            localScheduleWindow = new ScheduleWindow(singleRequest, localScheduleInput, now);

            Talnolor.currentRequest = new TimeNavigator(singleRequest, localScheduleWindow, null, null);

            ScreenController.getInstance(Talnolor.instance).switchTo(Talnolor.startScreen);

            return;
          }

        }
        else
        {
          BinaryDataReader localScheduleInput = queryJourney(this.waitDialog, singleRequest, this.screen, singleRequest.getRequestTime());
          if ((localScheduleInput == null) || (localScheduleInput.getErrorCode() == 895))
          {
            if (localScheduleInput == null)
            {
              return;
            }

          }
          else
          {
            localScheduleWindow = new ScheduleWindow(singleRequest, localScheduleInput, singleRequest.getRequestTime());

            Talnolor.currentRequest = new TimeNavigator(singleRequest, localScheduleWindow, null, null);

            ConnectionOverviewScreen localConnectionOverviewScreen = new ConnectionOverviewScreen(Talnolor.currentRequest, this.screen);

            localConnectionOverviewScreen.jumpToTime(singleRequest.getRequestTime());

            Talnolor.pushScreen(localConnectionOverviewScreen);

            return;
          }
        }

      }

      // For a type-1 query with extra 20, this branch sends no request before runRealtime, and
      // taking it skips the closing message in the else branch. Without a request time it pushes a
      // TimeSelectionDialog over a ScheduleWindow built from the request alone.
      if ((Talnolor.hasEzServer()) && (this.extra == 20) && (singleRequest != null) && (singleRequest.getType() == 1))
      {
        if (singleRequest.getRequestTime() == null)
        {
          Talnolor.startScreen = new TimeSelectionDialog(singleRequest, this.screen);

          Talnolor.startScreen.setCurrentTime(new TalnolorTime());

          localScheduleWindow = new ScheduleWindow(singleRequest);

          Talnolor.currentRequest = new TimeNavigator(singleRequest, localScheduleWindow, null, null);

          Talnolor.pushScreen(Talnolor.startScreen);
        }
        else
        {
          // An existing Talnolor.currentRequest is reused as is; a new one is made only when it is
          // null.
          if (Talnolor.currentRequest == null)
          {
            localScheduleWindow = new ScheduleWindow(singleRequest);

            Talnolor.currentRequest = new TimeNavigator(singleRequest, localScheduleWindow, null, null);
          }

          JourneyListScreen localDeparturesListScreen = new JourneyListScreen(Talnolor.currentRequest, this.screen);

          Talnolor.currentRequest.setCurrentTime(singleRequest.getRequestTime());
          localDeparturesListScreen.runRealtime(this.waitDialog, this.screen);

        }

      }
      else
      {
        // The wait runs only for a single query whose smallest "q" was 0, and only when the
        // handler's request count is 1. If the dialog is still not active after it, capabilities are
        // processed and no closing message appears.
        if ((smallestQ == 0) && (this.queries.size() == 1) && (localSyncCommandHandler.getRequestCount() == 1))
        {
          // wait up to five seconds, stopping early when the dialog state changes or sleeping fails
          int n = 0;
          while (n < 5)
          {
            try
            {
              Thread.sleep(1000L);
              if (!this.waitDialog.isActive())
              {
                n++;
                continue;
              }
            }
            catch (Exception ignored)
            {
            }
            break;
          }
          if (!this.waitDialog.isActive())
          {
            localSyncCommandHandler.processSyncCapabilities(this.waitDialog, this.screen, true);

            this.waitDialog.reset();

            return;
          }
        }
        this.waitDialog.reset();

        // No successful download, for example when every query was already in the handler, leads
        // straight to the handler's screen.
        if (latestValidUntil == null)
        {
          ScreenController.getInstance(Talnolor.instance).switchTo(localSyncCommandHandler);
        }
        else
        {
          // The message is a prefix, then the latest validity time, then CP2W_VALID_MSG_2; the
          // prefix is CP2W_VALID_MSG_1P for several queries and CP2W_VALID_MSG_1 for one.
          String message = " " + latestValidUntil.format() + " " + LocaleTimeUtil.translate("CP2W_VALID_MSG_2");
          if (this.queries.size() > 1)
            message = LocaleTimeUtil.translate("CP2W_VALID_MSG_1P") + message;
          else {
            message = LocaleTimeUtil.translate("CP2W_VALID_MSG_1") + message;
          }
          NativeDialog localNativeDialog = new NativeDialog(LocaleTimeUtil.translate("CAP_INFO"), message, null, null);

          localNativeDialog.setTimeout(-1L);
          ScreenController.getInstance(Talnolor.instance).navigate(localNativeDialog, localSyncCommandHandler);
        }
      }
    }
  }
}
