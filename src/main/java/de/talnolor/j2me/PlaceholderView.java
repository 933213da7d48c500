/*
 * A form screen made of stubs: the constructor and logEvent do nothing, reset and close return 1,
 * getView returns null, and createInfo returns GpsTracker.getInstance(1, null).
 */
package de.talnolor.j2me;

import android.view.View;
import de.talnolor.android.ui.screen.Screen;

public class PlaceholderView extends FormScreen {

    public PlaceholderView(Screen aParent, SelectionListener listener, int target, boolean bFirstTime) {
    }

    public static void logEvent(int aCategory, String aAction, String aLabel) {
    }

    public static GpsTracker createInfo() {
        return GpsTracker.getInstance(1, null);
    }

    public static int reset() {
        return 1;
    }

    public static int close() {
        return 1;
    }

    @Override
    public View getView() {
        return null;
    }
}
