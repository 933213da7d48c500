/*
 * Concrete map activity and app-wide static hub that holds the config Hashtable, shared screens
 * and the current request navigator, and routes trip requests. startup, given a splash screen,
 * checks DATA_VERSION, drops caches when the app version changes, loads the locale, imports
 * relation data when the stamp resource changes, can start the offline kernel, and then pushes the
 * start screen or a dialog. handleRequest chooses between a stored relation, offline results and
 * an online request task, and startWithRequest builds a TimeNavigator and the matching result
 * screen. The static helpers go through instance, which onStartScreen sets, and the has...Server
 * checks only test for config keys.
 */
package de.talnolor.j2me;

import de.talnolor.android.LoadRequest;
import de.talnolor.android.OfflineKernel;
import de.talnolor.android.RequestRefiner;
import de.talnolor.android.RequestSession;
import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.DrawableImage;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.NativeDialog;
import de.talnolor.android.ui.screen.ScreenController;

import java.util.Hashtable;

public class Talnolor extends BaseMapActivity {
	/**
	 * Set true by startup only when the splash is fullscreen.
	 */
	private static boolean dataLoaded = false;
	/**
	 * Assigned in onStartScreen; pushScreen, presentScreen and getVersion depend on it.
	 */
	public static Talnolor instance;
	
	public static DrawableImage logoImage;
	public static DrawableImage backImage;
	
	/**
	 * Cached time-selection dialog that handleRequest reuses for a repeated relation request
	 * without a time; resetState clears it.
	 */
	public static TimeSelectionDialog startScreen;
	/**
	 * Navigator for the active request; handleRequest compares new start and target names against
	 * its owner.
	 */
	public static TimeNavigator currentRequest;
	public static DepartureRequestForm lastSearch;
	public static ConnectionRequestScreen currentScreen;
	/**
	 * Refreshed from the splash size on each pass of the startup loop.
	 */
	public static int screenWidth, screenHeight;
	
	public static final int defaultStyle = Command.DEFAULT_STYLE;
	public static String getStatusText(final MessageSink progress) throws NetworkException {
		return "";
	}
	
	public static void presentScreen(final NativeDialog screen, final Screen returnScreen) {
		ScreenController.getInstance(instance).navigate(screen, returnScreen);
	}
	
	public static void pushScreen(final Screen screen) {
		ScreenController.getInstance(instance).switchTo(screen);
	}
	
	/**
	 * Three paths: a request that matches a stored relation at its time reuses startScreen or
	 * pushes a new SplashScreen; a type 0 request with offline data goes through refining, loading
	 * or offline results; any other request clears state, may ask before loading relations, and
	 * sends an online request when a server exists.
	 */
	public static void handleRequest(final TripRequest request, final Screen parentScreen) {
		// check if request makes sense
		TalnolorTime time = request.getRequestTime();
		// A missing request time is replaced by a default-constructed TalnolorTime for the
		// relation check only.
		if (time == null)
			time = new TalnolorTime();
		if (RelationList.matchesRelation(request, time)) {
			// The stored startScreen is reused only when start and target names match
			// currentRequest, the request has no time, and startScreen exists. Otherwise a new
			// SplashScreen is pushed.
			if (!(currentRequest != null
			      && request.getStart().getName().equals(
							currentRequest.getOwner().getStart().getName())
			      && request.getTarget().getName().equals(
							currentRequest.getOwner().getTarget().getName()))
			    || (request.getRequestTime() != null || startScreen == null)) {
				pushScreen(new SplashScreen(request, parentScreen));
			} else {
				startScreen.setListener(parentScreen);
				pushScreen(startScreen);
			}
		} else if (request.getType() == 0
				   && hasOfflineData()) {
			// When the refiner starts, it takes over the request and nothing else happens here.
			if (new RequestRefiner(request, parentScreen).startRefine()) {
				return;
			}
			// A request that differs from the kernel's last one is loaded through LoadRequest; a
			// repeat that has results is shown directly.
			if (!OfflineKernel.matchesLastRequest(request)) {
				new LoadRequest(request, parentScreen);
			} else if (OfflineKernel.hasOfflineResults(request)) {
				FavoriteListScreen.addFavorite(request);
				final RequestSession offlineData = new RequestSession(request);
				// The request is stored as a favorite, and the navigator gets no data loader, only
				// the RequestSession over the offline results.
				currentRequest = new TimeNavigator(request, null, null, offlineData);
				final ConnectionOverviewScreen result;
				// An overview screen that is already the parent is reused instead of stacking a
				// second one.
				if (parentScreen instanceof ConnectionOverviewScreen) {
					result = (ConnectionOverviewScreen) parentScreen;
				} else {
					result = new ConnectionOverviewScreen(currentRequest, parentScreen);
				}
				result.jumpToTime(request.getRequestTime());
				pushScreen(result);
			} else {
				// No offline connections: with a server, the user is asked whether to go online;
				// without one, only a hint is shown.
				if (hasAnyServer()) {
					final DialogResultListener listener = new DialogResultListener(request,
					                                                               parentScreen);
					pushScreen(new ConfirmDialog(listener, LocaleTimeUtil.translate(
							"CORE_NO_CONNECTIONS_ASK_ONLINE"),
					                             LocaleTimeUtil.translate("CAP_HINT"),
					                             0, LocaleTimeUtil.translate(
									"CMD_YES"), LocaleTimeUtil.translate("CMD_NO")));
				} else {
					ScreenController.getInstance(instance).switchTo(
							new MessageDialog(LocaleTimeUtil.translate("CAP_HINT"),
							                  LocaleTimeUtil.translate("CORE_NO_CONNECTIONS"),
							                  parentScreen));
				}
			}
		} else {
			// Drops the realtime loader, the navigator and the cached start screen before the
			// online path.
			resetState();
			// request load of relations
			if (RelationList.matchesRelation(request, null)) {
				// When a relation exists but the server for the request type is missing (TALNOLOR
				// for 0, EZ for 1), a confirm dialog built with a SplashScreen for the request is
				// pushed, and handling stops.
				if ((request.getType() == 0 && !hasTalnolorServer())
				    || (request.getType() == 1 && !hasEzServer())) {
					pushScreen(new ConfirmDialog(new SplashScreen(request, parentScreen),
					                             LocaleTimeUtil.translate("RL_ASK_LOAD1")
					                                     + RelationList.describeRelation(
											request.getStart(), request.getTarget(),
											new TalnolorTime()) + LocaleTimeUtil.translate(
									"RL_ASK_LOAD2"), 1,
					                             LocaleTimeUtil.translate("CMD_CONTINUE"),
					                             LocaleTimeUtil.translate("CMD_CR_UPDATE")));
					return;
				}
			} else {
				// When the null-time relation check fails, stored relations between the two stops
				// are removed.
				RelationList.removeRelationsBetween(request.getStart(), request.getTarget(),
				                                    null);
			}
			if (hasAnyServer()) {
				new TalnolorRequestTask(request, parentScreen, 20);
			} else {
				ScreenController.getInstance(instance).switchTo(
						new MessageDialog(LocaleTimeUtil.translate("CAP_HINT"),
						                  LocaleTimeUtil.translate("TALNOLOR_SERVER_ERROR_1"),
						                  parentScreen));
			}
		}
	}
	
	public static void startup(final SplashScreen splash) {
		splash.setProgress(0);
		int attempts = 0;
		boolean resetOk = true;
		boolean versionOk;
		// Reloads the config until DATA_VERSION is "4"; each mismatch deletes all records and
		// tries again. Example: versions "3" then "3" lead to a third pass that stops with the
		// internal resource error at attempts == 2 before checking again.
		do {
			screenWidth = splash.getWidth();
			screenHeight = splash.getHeight();
			TalnolorTime.loadOffsets();
			splash.setProgress(25);
			Talnolor.config = LocaleTimeUtil.loadProperties("config");
			String version = (String) Talnolor.config.get("DATA_VERSION");
			if (attempts == 2) {
				pushScreen(new MessageDialog("ERROR",
				                             "Startup Error (Internal Resource Problem)",
				                             null));
				return;
			}
			// A missing DATA_VERSION ends startup at once.
			if (version == null) {
				pushScreen(new MessageDialog("ERROR", "Startup Error 306 (DATA_VERSION)",
				                             null));
				return;
			}
			if (!version.equals("4")) {
				// wrong data version: clear stored records and retry
				versionOk = false;
				// A false resetOk later shows TALNOLOR_INFO_RESET in front of the start screen.
				resetOk = false;
				RecordCache.deleteAll();
			} else {
				versionOk = true;
			}
			attempts++;
		} while (!versionOk);
		splash.setProgress(40);
		// load skin images
		try {
			// A failed load leaves backImage null.
			backImage = DrawableImage.load("/back.png");
		} catch (final Exception e) {
			backImage = null;
		}
		splash.setProgress(50);
		RecordCache config = RecordCache.open("firststart");
		String appVersion = config.getString("version");
		// On the first run or after an app version change, the i18n and MyCalendar stores are
		// deleted, firststart is reopened, the new version is recorded and the offsets are loaded
		// again.
		if (appVersion == null || !appVersion.equals(Talnolor.getVersion())) {
			// delete cached language and date-info
			RecordCache.deleteStore("i18n");
			RecordCache.deleteStore("MyCalendar");
			config = RecordCache.open("firststart");
			config.putString("version", Talnolor.getVersion());
			// reset update flag
			Talnolor.clearUpdateFlag("");
			// reload offsets
			TalnolorTime.loadOffsets();
		}
		// Without UPDATE_JAD in the config, a known update version causes the update flag to be
		// cleared.
		if (!Talnolor.config.containsKey("UPDATE_JAD") && !Talnolor.getUpdateVersion().equals("")) {
			Talnolor.clearUpdateFlag("");
		}
		RouteItemView.reset();
		// init translation
		if (LocaleTimeUtil.loadLocale()) {
			splash.setProgress(65);
			if (!config.containsKey("firststart")) {
				new StationListScreen(null, null, 0, null);
			}
			splash.setProgress(70);
			// read stamp from file
			String stamp;
			byte[] stampData = LocaleTimeUtil.readRawResource("/stamp");
			if (stampData != null) {
				stamp = TextUtils.decodeText(stampData);
			} else {
				stamp = null;
			}
			// reimport relations if stamp changes
			String oldStamp = config.getString("stamp");
			// Relations are imported only when the /stamp resource exists and differs from the
			// stored stamp; the new stamp is saved before the import.
			if (stamp != null && (oldStamp == null || !stamp.equals(oldStamp))) {
				config.putString("stamp", stamp);
				RelationList.importRelation("/plandata");
				splash.setProgress(75);
				RelationList.importRelation("/plandata1");
				splash.setProgress(80);
				// Imports /plandata2, /plandata3 and so on until importRelation returns false. The
				// progress value 90 - 10/i uses integer division: 85 for i=2, 87 for 3, 88 for 4
				// and 5, and 90 once i exceeds 10.
				int i = 2;
				while (RelationList.importRelation("/plandata" + i)) {
					splash.setProgress(90 - (10 / i));
					i++;
				}
			}
			// init offline kernel if necessary
			if (Talnolor.config.containsKey("USE_OFFLINE_DATA")
			    && ((String) Talnolor.config.get("USE_OFFLINE_DATA")).equals("1")) {
				if (!OfflineKernel.initKernel()) {
					// When the kernel fails to start, OfflineDataDialog is posted to the current
					// activity's UI thread.
					BaseMapActivity.currentActivity.runOnUiThread(new OfflineDataDialog());
				}
			}
			splash.setProgress(90);
			if (splash.isFullscreen()) {
				dataLoaded = true;
			}
			// The flag is written only after the first-start check at 637 has already run in this
			// call.
			if (!config.containsKey("firststart")) {
				config.putString("firststart", "yes");
			}
			Screen startupScreen = Talnolor.createStartScreen();
			// display starttext if changed
			final String sourceText = config.getString("starttext");
			final String lastText = config.getString("starttextshown");
			// The start text is shown once for each distinct text: the dialog wraps the start
			// screen, and the text is then stored as shown.
			if (sourceText != null && (lastText == null || !lastText.equals(sourceText))) {
				MessageDialog startText;
				startText = new MessageDialog(LocaleTimeUtil.translate("CAP_INFO"), sourceText,
				                              startupScreen);
				// prevent showing the message twice
				config.putString("starttextshown", sourceText);
				startupScreen = startText;
			}
			splash.setProgress(100);
			// The update prompt needs an update version that differs from both the running version
			// and the last version asked about; it is recorded as asked before the dialog is
			// pushed, so each version is asked about only once.
			if (!Talnolor.getUpdateVersion().equals("")
			    && !Talnolor.getUpdateVersion().equals(Talnolor.getVersion())
			    && !Talnolor.getUpdateVersion().equals(Talnolor.getUpdateVersionAsked())) {
				Talnolor.setUpdateVersionAsked(Talnolor.getUpdateVersion());
				pushScreen(new ConfirmDialog(splash,
				                             LocaleTimeUtil.translate("UPD_ASK_UPDATE") + " ("
				                                     + Talnolor.getVersion() + "->"
				                                     + Talnolor.getUpdateVersion() + ")",
				                             0, LocaleTimeUtil.translate(
						"CMD_YES"), LocaleTimeUtil.translate("CMD_NO")));
			} else if (resetOk) {
				// Normal path: polling starts if a tracker is returned, then the start screen is
				// shown.
				final GpsTracker tracker = PlaceholderView.createInfo();
				if (tracker != null)
					tracker.startPolling();
				Talnolor.pushScreen(startupScreen);
			} else {
				pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_INFO"),
				                             LocaleTimeUtil.translate("TALNOLOR_INFO_RESET"),
				                             startupScreen));
			}
		} else {
			pushScreen(new MessageDialog("ERROR", "Can't load resources", null));
		}
	}
	
	/**
	 * Builds currentRequest from offline results when they exist, otherwise from a new DataLoader;
	 * any Throwable while creating the loader is shown with its message in an error dialog and
	 * ends the call.
	 */
	public static void startWithRequest(final SplashScreen splash, final TripRequest request,
	                                    final Screen parentScreen) {
		splash.setProgress(0);
		RequestSession offlineData = null;
		DataLoader dataLoader;
		if (hasOfflineData() && OfflineKernel.hasOfflineResults(request)) {
			offlineData = new RequestSession(request);
			dataLoader = null;
			splash.setProgress(50);
			currentRequest = new TimeNavigator(request, null, dataLoader, offlineData);
		} else {
			try {
				dataLoader = new DataLoader(request);
			} catch (final Throwable ouch) {
				pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"),
				                             ouch.getMessage(), parentScreen));
				return;
			}
			splash.setProgress(50);
			currentRequest = new TimeNavigator(request, null, dataLoader, offlineData);
		}
		// With a request time, the result opens at that time: a connection overview for type 0, a
		// journey list otherwise. Without a time, the TimeSelectionDialog is kept in startScreen
		// so that handleRequest can reuse it.
		if (request.getRequestTime() != null) {
			splash.setProgress(75);
			if (request.getType() == 0) {
				final ConnectionOverviewScreen result;
				if (parentScreen instanceof ConnectionOverviewScreen) {
					result = (ConnectionOverviewScreen) parentScreen;
				} else {
					result = new ConnectionOverviewScreen(currentRequest, parentScreen);
				}
				result.jumpToTime(request.getRequestTime());
				splash.setProgress(100);
				pushScreen(result);
			} else {
				final JourneyListScreen result = new JourneyListScreen(currentRequest,
				                                                       parentScreen);
				result.setTime(request.getRequestTime());
				splash.setProgress(100);
				pushScreen(result);
			}
		} else {
			splash.setProgress(75);
			startScreen = new TimeSelectionDialog(request, parentScreen);
			splash.setProgress(100);
			pushScreen(startScreen);
		}
	}
	
	public static Hashtable config;
	
	public static void addDeviceInfo(final UrlBuilder url) {
		// androidversion is always added; htype and hcount are added only when
		// microedition.platform is set, which BaseMapActivity.onCreate does.
		url.addParam("androidversion", getVersion());
		if (System.getProperty("microedition.platform") != null) {
			url.addParam("htype", System.getProperty("microedition.platform"));
			// add history count
			url.addParam("hcount", String.valueOf(RelationList.getLastIndex()));
		}
	}
	
	public static Screen createStartScreen() {
		return new ConnectionRequestScreen();
	}
	
	public static boolean acceptsInput(final ProgressScreen progress) {
		return true;
	}
	
	public static void clearUpdateFlag(final String version) {
	}
	
	public static void resetState() {
		// Clears the realtime loader, the navigator and the cached start screen, then asks for
		// garbage collection.
		RealtimeLoader.current = null;
		currentRequest = null;
		startScreen = null;
		System.gc();
	}
	
	public static String getVersion() {
		// Reads through instance, so onStartScreen must have run first.
		return instance.getMidletProperty("MIDlet-Version");
	}
	
	public static String getUpdateVersion() {
		return "";
	}
	
	public static void setUpdateVersionAsked(final String version) {
		final RecordCache cache = RecordCache.open("firststart");
		cache.putString("UpdateVersionAsked", version);
	}
	
	public static String getUpdateVersionAsked() {
		final RecordCache firstStart = RecordCache.open("firststart");
		// A missing stored value reads as the empty string.
		return firstStart.getString("UpdateVersionAsked") != null ? firstStart
				.getString("UpdateVersionAsked") : "";
	}
	
	public static RouteItemView createBackCommand() {
		final RouteItemView back = new RouteItemView(new IconSprite(backImage),
		                                             LocaleTimeUtil.translate("CMD_BACK"));
		back.setStyleQuiet("TA_BACK");
		back.setSelectMode("back");
		return back;
	}
	
	public static String getDescription() {
		// With APP_DESCRIPTION set, returns that text followed by two newlines; without it, the
		// else branch is "" + "\n", so a single newline is returned.
		return config.containsKey("APP_DESCRIPTION") ? (String) config.get("APP_DESCRIPTION")
		                                                     + "\n\n" : "" + "\n";
	}
	
	public static boolean hasTrServer() {
		return config.containsKey("URL_TR_SERVER");
	}
	
	public static boolean hasFwServer() {
		return config.containsKey("URL_FW_SERVER");
	}
	
	public static boolean hasLocationServer() {
		return config.containsKey("URL_LOCATION_SERVER");
	}
	
	public static boolean hasPoiServer() {
		return config.containsKey("URL_POI_SERVER");
	}
	
	public static boolean hasWapServer() {
		return config.containsKey("URL_WAP_SERVER");
	}
	
	public static boolean hasRealtimeServer() {
		return config.containsKey("URL_REALTIME_SERVER");
	}
	
	public static boolean hasEzServer() {
		return config.containsKey("URL_EZ_SERVER");
	}
	
	public static boolean hasAbfahrtstafelServer() {
		return config.containsKey("URL_ABFAHRTSTAFEL_SERVER");
	}
	
	public static boolean hasP2wServer() {
		return config.containsKey("URL_P2W_SERVER");
	}
	
	public static boolean hasTalnolorServer() {
		return config.containsKey("URL_TALNOLOR_SERVER");
	}
	
	/**
	 * Only the P2W and TALNOLOR URLs count as a server here.
	 */
	public static boolean hasAnyServer() {
		return hasP2wServer() || hasTalnolorServer();
	}
	
	public static boolean hasOfflineData() {
		// Needs both USE_OFFLINE_DATA equal to "1" and a ready offline kernel.
		return (config.containsKey("USE_OFFLINE_DATA") && ((String) config.get("USE_OFFLINE_DATA")).equals("1"))
		       && OfflineKernel.kernelReady;
	}
	
	/**
	 * Called when midlet is started
	 */
	@Override
	public void onStartScreen() {
		// Set first so the static helpers can reach this activity during the start.
		instance = this;
		// No current screen means a fresh start: the logo is loaded (left null on failure) and a
		// SplashScreen is shown; otherwise the existing screen is switched to again.
		if (ScreenController.getInstance(this).getCurrentScreen() == null) {
			try {
				Talnolor.logoImage = DrawableImage.load("/logo.png");
			} catch (final Exception e) {
				Talnolor.logoImage = null;
			}
			RouteItemView.reset();
			Talnolor.pushScreen(new SplashScreen());
		} else {
			pushScreen(ScreenController.getInstance(this).getCurrentScreen());
		}
	}
	
	@Override
	public void onExit(final boolean overrideState) {
		// The flag is ignored; the activity is always finished.
		finishScreen();
	}
	
	@Override
	public void onPauseScreen() {
		// GPS polling stops on every pause, before the state is saved.
		GpsTracker.stop();
		onSaveState();
	}
	
	public void restartApp() {
		onExit(true);
	}
}
