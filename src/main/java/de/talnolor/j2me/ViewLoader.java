/*
 * Keeps one content screen for a stop location and shows it whenever this screen is shown. The
 * constructor, rebuildView and createView fill it from RequestHelper.request, and tryStartSession
 * from a MapPlanPanel; each puts an error MessageDialog there instead when it fails with
 * AppException, or with any exception in tryStartSession. getView and the thread started in onShow
 * both read whatever contentScreen holds at that moment. The static setPriority, init and
 * setContext do nothing, getVersion returns 1 and isSupported returns false.
 */
package de.talnolor.j2me;

import android.view.View;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ViewScreen;

/**
 * Holds the real content screen in contentScreen and pushes it from a new thread each time this screen is
 * shown.
 */
public class ViewLoader extends ViewScreen implements Runnable {

    private StopLocation context = null;
    private Screen contentScreen = null;
    private Screen parentView = null;

    public ViewLoader(StopLocation loc, Screen aParent) {
        // Passes the location's X and Y as callType and mode.
        this(loc, loc.getX(), loc.getY(), aParent);
    }

    public ViewLoader(StopLocation loc, int callType, int mode, Screen aParent) {
        super();
        this.context = loc;
        this.parentView = aParent;

        // On failure an error dialog takes the place of the content screen, so contentScreen is never null
        // after construction.
        try {
            // The first request passes no detail and no listener, with 1 as the last argument.
            this.contentScreen = RequestHelper.request(aParent, loc, null, null, 1);
        } catch (AppException ne) {
            contentScreen = new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("MAP_ERR_ERRCODE") + ": " + ne.getMessage(), aParent);
        }
    }

    public static void setPriority(int action) {
    }

    public static boolean isAvailable(StopLocation location) {
        return MapPlanPanel.isMapAvailable(location);
    }

    public static int getVersion() {
        return 1;
    }

    public static void init() {
    }

    public static void setContext(StopLocation activity) {
    }

    @Override
    protected void onShow() {
        super.onShow();
        Thread t = new Thread(this);
        t.start();
    }

    public boolean isSupported(int action) {
        return false;
    }

    public void rebuildView(BinaryDeparture aDetail, int activeStopCount, MapDetailMenu aShaper, boolean scroll) {
        try {
            // Only replaces contentScreen; the new screen is pushed on the next onShow.
            contentScreen = RequestHelper.request(parentView, context, aDetail, activeStopCount, scroll);
        } catch (AppException ne) {
            contentScreen = new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("MAP_ERR_ERRCODE") + ": " + ne.getMessage(), parentView);
        }
    }

    public void createView(LocationSearchList loc, StopLocation inactive, SelectionListener afl, int callType) {
        try {
            // Same as rebuildView, but passes the search list, listener and call type; the
            // inactive location is not passed on.
            contentScreen = RequestHelper.request(parentView, context, loc, afl, callType);
        } catch (AppException ne) {
            contentScreen = new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("MAP_ERR_ERRCODE") + ": " + ne.getMessage(), parentView);
        }
    }

    @Override
    public View getView() {
        return contentScreen.getView();
    }

    /**
     * Switches to the map panel only when it has a map URL. Any exception puts an error dialog in
     * contentScreen and returns false.
     */
    public boolean tryStartSession() {
        try {
            MapPlanPanel panel = new MapPlanPanel(context, parentView);
            // Without a map URL the current contentScreen stays and false is returned.
            if (panel.hasMapUrl()) {
                contentScreen = panel;
                return true;
            }
        } catch (Exception ne) {
            contentScreen = new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("MAP_ERR_ERRCODE") + ": " + ne.getMessage(), parentView);
        }
        return false;
    }

    @Override
    public void run() {
        Talnolor.pushScreen(contentScreen);
    }
}
