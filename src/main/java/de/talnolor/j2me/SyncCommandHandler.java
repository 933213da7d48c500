/*
 * Keeps route requests for later server sync and shows them as a list screen with sync, delete and
 * delete-all commands. Four RecordCache stores share the key "from->to": one for "<millis>
 * <request>", one each for the start and destination names, and a dummy store keyed by station
 * name that marks names which skip station lookup. addRequestFull fills the stores. The sync
 * command opens a ProgressScreen with this object as its Runnable, and run calls
 * processSyncCapabilities. That method calls syncRequest for each key, decodes the leading numeric
 * code, drops finished entries and then opens the route, this list again or a result message.
 */
package de.talnolor.j2me;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.DefaultHolder;
import de.talnolor.android.ui.screen.NativeDialog;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;

public class SyncCommandHandler extends FormScreen implements ActionListener, Runnable
{
	private static String syncMarker = LocaleTimeUtil.translate("MYHAFAS_SYNC");
	private Command syncCommand =
		new Command(LocaleTimeUtil.translate("CMD_SYNC"),Command.style,2);
	private Command deleteCommand =
		new Command(LocaleTimeUtil.translate("CMD_DELETE"),Talnolor.defaultStyle,2);
	private Command deleteAllCommand =
		new Command(LocaleTimeUtil.translate("CMD_DELETEALL"),Command.style,2);
	/**
	 * Created on each sync or OK command and read later by run, so run depends on that command
	 * having come first.
	 */
	private ProgressScreen syncDialog = null;
	private Screen parent;


	public SyncCommandHandler(Screen parent)
	{
		this.parent = parent;
		addItem(okCommand);
		addItem(backCommand);
		addItem(syncCommand);
		addItem(deleteCommand);
		addItem(deleteAllCommand);
		setActionListener(this);

		// Unresolvable entries are purged first, then the remaining ones fill the list before the
		// default and single placeholder items are set.
		reloadList();

		setDefaultItem(new RouteItemView(LocaleTimeUtil.translate("LIST_INIT")));

		IconSprite logo = new IconSprite(Talnolor.logoImage);
		setSingleItem
			(new RouteItemView(logo,LocaleTimeUtil.translate("REQ_SYNC")));
	}

	// Returns "<code> <message>"
	protected static String syncRequest(String prefix,ProgressScreen dialog) throws NetworkException
	{
		// Stored value is "<millis> <request>"
		String request = requestMap().getString(prefix);
		// Result codes produced below: 2 no space in the stored value, 3 unparsable reply, 4
		// unrecognised reply, 6 no follow-up data, 7 not ready yet, 9 local storage failure, 10
		// server error, 11 out of memory.
		int code = 0;
		String result = "";

		// Skip time prefix
		int pos = request.indexOf(' ');
		// With code 2 both downloads are skipped and, once the dialog is inactive, the result is
		// just "2 ".
		if (pos < 0) code = 2;
		Hashtable map = null;

		if (code == 0) {
			dialog.setLevel(3);

			request = request.substring(pos+1,request.length());
			byte[] data = null;
			try {
				data = HttpRequestWorker.download(request,dialog);
			} catch (OutOfMemoryError e) {
				String msg = e.getMessage();
				dialog.reset();
				// Out of memory ends the sync at once; the caller maps code 11 to the
				// SYNC_TOOMUCH_ERR text.
				return "11 " + msg;
			}

			dialog.setLevel(1);

			map = TextUtils.parseProperties(data);

			if (map == null) {
				code = 3;
				result = LocaleTimeUtil.translate("SYNC_NORESP");
			} else if (map.containsKey("time")) {
				// Result not ready yet, remember when to ask again
				String time = (String)map.get("time");
				TalnolorTime tim = TalnolorRequestTask.parseTimeOffset(time);

				result = LocaleTimeUtil.translate("SYNC_NOTYET") + " " + tim.format();
				String value = tim.getMillis()+" "+request;
				// The stored millis are replaced by the server's ready time, so the list shows
				// when to retry and code 7 keeps the entry stored.
				requestMap().putString(prefix,value);
				code = 7;
			} else if (map.containsKey("error")) {
				int errorcode = Integer.parseInt(((String)map.get("error")).trim());
				// An error value of 0 leaves code 0 and goes on to the follow-up download, just
				// like a reply that carries a url.
				if (errorcode != 0) {
					code = 10;
					result = LocaleTimeUtil.translate("TALNOLOR_SERVER_ERROR_"+errorcode);
				}
			} else if (map.containsKey("url")) {
				result = "";
			} else {
				result = LocaleTimeUtil.translate("SYNC_INVALID");
				code = 4;
			}
		}

		// Download follow-up if any
		byte[] data = null;
		if (dialog.isActive()) {
			// When the dialog reports active the method returns a result without a numeric code;
			// the caller then checks isActive and stops.
			result = "";
		} else {
			if (code == 0) {

				// Download original route result
				try {
					String url = (String)map.get("url");
					data = HttpRequestWorker.download(url,dialog);
				} catch (OutOfMemoryError e) {
					String msg = e.getMessage();
					dialog.reset();
					return "11 " + msg;
				}

				// Checked again after the second download so an active dialog aborts before
				// anything is stored.
				if (dialog.isActive()) {
					return "";
				} else {
					dialog.setLevel(2);
				}

				if (data == null) {
					code = 6;
					result = LocaleTimeUtil.translate("SYNC_NODATA");
				}
			}

			if (code == 0) {
				try {
					// Try detecting prefixes used for caching
					StopLocation start = null;
					// Names marked in the dummy map become a StopLocation with id "-1" and type index
					// 99 instead of a station lookup.
					if(requestMapDummy().getString(requestMapFrom().getString(prefix)) == null) {
						start = StationListScreen.findStation(requestMapFrom().getString(prefix));
					} else {
						start = new StopLocation(requestMapFrom().getString(prefix),"-1");
						start.setTypeIndex(99);
					}
					StopLocation dest  = null;
					if(requestMapDummy().getString(requestMapTo().getString(prefix)) == null) {
						dest  = StationListScreen.findStation(requestMapTo().getString(prefix));
					} else {
						dest = new StopLocation(requestMapTo().getString(prefix),"-1");
						dest.setTypeIndex(99);
					}
					// The downloaded route data is stored under the resolved start and destination
					// pair.
					RelationList.storeRelation(start,dest,data);
				} catch (Throwable ex) {
					String msg = LocaleTimeUtil.translate("SYNC_CAP_RMS_ERR") + " ";
					msg += LocaleTimeUtil.translate("SYNC_TOOMUCH_ERR");
					result = msg + " " + ex.toString();
					// Any failure while resolving or storing, including errors, becomes code 9
					// with the exception text appended.
					code = 9;
					ex.printStackTrace();
				}
			} else if (map != null && map.containsKey("time")) {
					String time = (String)map.get("time");
					String value = request;
					TalnolorTime tim = TalnolorRequestTask.parseTimeOffset(time);
					result = LocaleTimeUtil.translate("SYNC_NOTYET") + " " + tim.format();
					value = tim.getMillis()+" "+value;
					requestMap().putString(prefix,value);
					code = 7;
			}
			dialog.reset();
			// Gives, for example, "0 " on success or "7 " followed by the not-ready text and time.
			result = code + " " + result;
		}
		return result;
	}

	public static boolean containsRequest(StopLocation source,StopLocation destination)
	{
		String prefix = source.getName()+"->"+destination.getName();
		return requestMap().containsKey(prefix);
	}

	private static RecordCache requestMap()
	{
		// Each call opens the store by name; the dummy store is keyed by station names, the other
		// three by "from->to".
		return RecordCache.open("hafasrequestmap");
	}

	private static RecordCache requestMapFrom()
	{
		return RecordCache.open("hafasrequestmapfrom");
	}

	private static RecordCache requestMapTo()
	{
		return RecordCache.open("hafasrequestmapto");
	}

	private static RecordCache requestMapDummy()
	{
		return RecordCache.open("hafasrequestmapdummy");
	}

	private void reloadList()
	{
		removeUnresolvedRequests();

		Vector list = new Vector();
		Enumeration cursor = requestMap().keys();
		while (cursor.hasMoreElements()) {
			String key = (String)cursor.nextElement();
			String request = requestMap().getString(key);
			int pos = request.indexOf(' ');
			// Stored values without a time prefix are left out of the list but stay in the store;
			// a prefix that is not a number makes parseLong throw.
			if (pos > 0) {
				String time = request.substring(0,pos);
				TalnolorTime tim = new TalnolorTime();
				tim.setMillis(Long.parseLong(time));

				RouteItemView view = new RouteItemView(tim.format()+": ");
				view.setTitle(key);
				// The select mode carries the store key, which the delete command uses to find the
				// entries.
				view.setSelectMode(key);
				list.addElement(view);
			}
		}

		RouteItemView[] array = new RouteItemView[list.size()];
		list.copyInto(array);
		setItemsKeepSelection(array);
	}

	@Override
	public void onAction(Command cmd,Screen dialog)
	{
		if (cmd == backCommand) {
			ScreenController.getInstance(Talnolor.instance).switchTo(parent);
		} else if (cmd == syncCommand || cmd == okCommand) {
			syncDialog =
				new ProgressScreen
					(LocaleTimeUtil.translate("SYNC_ASK_SYNC"),this,this);
			// This object serves as both listener and Runnable for the progress screen; run later
			// uses syncDialog.
			ScreenController.getInstance(Talnolor.instance).switchTo(syncDialog);
		} else if (cmd == deleteCommand) {
			RouteItemView view = getSelectedItem();
			// Nothing happens when no item is selected or the item carries no key.
			if (view != null && view.getSelectMode() != null) {
				requestMap().remove(view.getSelectMode());
				requestMapFrom().remove(view.getSelectMode());
				requestMapTo().remove(view.getSelectMode());
				requestMapDummy().remove(view.getSelectMode());
				reloadList();
			}
		} else if (cmd == deleteAllCommand) {
				requestMap().clear();
				requestMapFrom().clear();
				requestMapTo().clear();
				requestMapDummy().clear();
			reloadList();
		}
	}

	public void addRequest(TalnolorTime time,String from,String to,String request)
	{
		addRequestFull(time,from,to,request,true,true);
	}

	public void addRequestFull(TalnolorTime time,String from,String to,String request,boolean from_prefix,boolean to_prefix)
	{
		String prefix = from+"->"+to;
		// With from "A", to "B" and millis 1000, the key is "A->B" and the stored value is "1000
		// <request>"; a second request for the same pair overwrites the first.
		request = time.getMillis()+" "+request;
		requestMap().putString(prefix,request);
		requestMapFrom().putString(prefix,from);
		requestMapTo().putString(prefix,to);
		// A false flag marks the name in the dummy store, so later lookups build a StopLocation
		// with id "-1" and type index 99 instead of searching the station list.
		if(!from_prefix)
			requestMapDummy().putString(from,"dummy");
		if(!to_prefix)
			requestMapDummy().putString(to,"dummy");
		reloadList();
	}

	public boolean processSyncCapabilities
		(ProgressScreen dialog,Screen returnScreen,boolean backto)
	{
		if (dialog.isActive()) return false;
		dialog.setLevel(2);

		if (dialog.isActive()) return false;
		if (Talnolor.config.containsKey("UPDATE_JAD") && !Talnolor.acceptsInput(dialog))
			return false;

		// The keys are copied before the loop because finished entries are removed from the store
		// while it runs.
		String[] requests = new String[requestMap().size()];
		int i = 0;
		Enumeration cursor = requestMap().keys();
		while (cursor.hasMoreElements()) {
			requests[i++] = (String)cursor.nextElement();
		}
		
		// The progress level is set to the request count, and setTotal marks each step from 0.
		dialog.setLevel(requests.length);
		String summary = "";
		String texline = "";
		String result = "";
		boolean from_prefix = false;
		boolean to_prefix = false;
		String from_save = null;
		String to_save = null;
		for (int n = 0; n < requests.length; ++n) {
			dialog.setTotal(n);

			String request = requests[n];
			int code = 0;

			try {
				if (dialog.isActive()) return false;
				texline = syncRequest(request,dialog);
				if (dialog.isActive()) return false;
			} catch (NetworkException ex) {
				if (dialog.isActive()) return false;
				Screen screen =
					ex.buildErrorScreen(returnScreen);
				Talnolor.pushScreen(screen);
				return false;
			} catch (Exception ex) {
				if (dialog.isActive()) return false;
				ScreenController.getInstance(Talnolor.instance).navigate
					(new NativeDialog
					(LocaleTimeUtil.translate("CAP_ERROR"),ex.toString(),null,DefaultHolder.INSTANCE),
					returnScreen);
				return false;
			}

			// Splits "<code> <text>": "7 ready at 12:00" gives code 7 and the remaining text,
			// while a result with no space before other text, such as an empty string, keeps code
			// 0.
			int pos = texline.indexOf(' ');
			if (pos > 0) {
				code = Integer.parseInt(texline.substring(0,pos));
				texline = texline.substring(pos+1);
			}

			if (code == 1) {
				result = LocaleTimeUtil.translate("CAP_INFO");
			} else if (code == 7) {
				result = LocaleTimeUtil.translate("SYNC_CAP_NOT_READY");
			} else if (code == 8) {
				result = LocaleTimeUtil.translate("SYNC_CAP_DOWNLOAD_ERROR");
			} else if (code == 9) {
				result = LocaleTimeUtil.translate("SYNC_CAP_RMS_ERR");
			} else if (code == 11) {
				result = LocaleTimeUtil.translate("SYNC_TOOMUCH_ERR");
			} else if (code == 0) {
				result = LocaleTimeUtil.translate("SYNC_CAP_SUCCESS");
				// Names and dummy flags are read before the entry is removed below, and only the
				// last successful request's values survive the loop.
				from_save = requestMapFrom().getString(request);
				to_save = requestMapTo().getString(request);
				from_prefix = requestMapDummy().getString(from_save) != null;
				to_prefix = requestMapDummy().getString(to_save) != null;
				texline = "";
			} else if (code == 10) {
				result = LocaleTimeUtil.translate("SYNC_CAP_SRV_ERR");
			} else {
				result = "Error Code " + code;
			}

			// Requests that are still pending stay stored
			if (code != 1 && code != 7) {
				requestMap().remove(request);
				requestMapFrom().remove(request);
				requestMapTo().remove(request);
				requestMapDummy().remove(request);
			}

			summary = summary+request+": "+result+" "+texline+"\n\n";
		}
		dialog.reset();
		dialog.reset();

		Screen screen = returnScreen;
		// If any requests are still stored, the return target becomes a fresh list screen showing
		// them.
		if (!requestMap().isEmpty())
			screen = new SyncCommandHandler(returnScreen);
			

			// Only one request was sent and downloaded successfully
			if (backto && from_save != null && to_save != null &&
				requests.length == 1 && requestMap().isEmpty()) {
				StopLocation start = null;
				if(from_prefix) {
					start = new StopLocation(from_save,"-1");
					start.setTypeIndex(99);
				} else {
					start = StationListScreen.findStation(from_save);
				}
				StopLocation dest = null;
				if(to_prefix) {
					dest  = new StopLocation(to_save,"-1");
					dest.setTypeIndex(99);
				} else {
					dest = StationListScreen.findStation(to_save);
				}
				// If either station cannot be found, the method falls through to the result
				// message instead of opening the route.
				if (start != null && dest != null) {
					TripRequest route = new TripRequest(start,dest,null);
					route.setComplete(false);
					Talnolor.pushScreen(new SplashScreen(route,screen));
					return false;
				}
			}

		// Without backto the method returns true and shows nothing; every other path returns
		// false.
		if (!backto) return true;
		// A single request shows its own result line; several requests show the combined summary.
		if (requests.length == 1) {
			ScreenController.getInstance(Talnolor.instance).switchTo
				(new MessageDialog(LocaleTimeUtil.translate("CAP_INFO"),
					result+" "+texline,screen));
		} else {
			ScreenController.getInstance(Talnolor.instance).switchTo
				(new MessageDialog(LocaleTimeUtil.translate("CAP_INFO"),
					LocaleTimeUtil.translate("SYNC_CAP_SUMMARY")+"\n\n"+
					summary,screen));
		}
		return false;
	}

	public boolean hasRequestPair(String start,String dest)
	{
		String key = start+"->"+dest;
		return requestMap().containsKey(key);
	}

	// Drops stored requests whose start or destination can no longer be resolved
	public void removeUnresolvedRequests()
	{
		Vector erase = new Vector();
		Enumeration cursor = requestMap().keys();
		while (cursor.hasMoreElements()) {
			String key = (String)cursor.nextElement();
			try {
				boolean start = false;
				boolean dest = false;
				// A name marked in the dummy store counts as resolved without a lookup.
				if(requestMapDummy().getString(requestMapFrom().getString(key)) == null)
					start = (StationListScreen.findStation(requestMapFrom().getString(key)) != null);
				else 
					start = true;
				if(requestMapDummy().getString(requestMapTo().getString(key)) == null)
					dest = (StationListScreen.findStation(requestMapTo().getString(key)) != null);
				else 
					dest = true;
				if (!start || !dest) erase.addElement(key);
			} catch (Throwable ex) {
				// Any exception during lookup also marks the entry for removal.
				erase.addElement(key);
			}
		}

		// Removal happens after the enumeration has finished, so the stores are not changed while
		// their keys are being walked.
		cursor = erase.elements();
		while (cursor.hasMoreElements()) {
			String key = (String)cursor.nextElement();
			requestMap().remove(key);
			requestMapFrom().remove(key);
			requestMapTo().remove(key);
			requestMapDummy().remove(key);
		}
	}

	public int getRequestCount()
	{
		return requestMap().size();
	}


	@Override
	public void run()
	{
		// Global state is reset before the sync begins, and the outcome then goes back to the
		// parent screen.
		Talnolor.resetState();
		processSyncCapabilities(syncDialog,parent,true);
	}
}
