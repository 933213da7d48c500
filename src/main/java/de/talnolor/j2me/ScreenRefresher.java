/*
 * Runnable that calls refreshTextRow on the given RouteItemView.
 */
package de.talnolor.j2me;

class ScreenRefresher implements Runnable {

    final RouteItemView screen;

    ScreenRefresher(RouteItemView scr) {
        screen = scr;
    }

    @Override
    public void run() {
        screen.refreshTextRow();
    }
}
