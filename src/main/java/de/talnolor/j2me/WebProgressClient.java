/*
 * Mirrors a WebView's load progress in the owner panel's progress bar and removes the bar from the
 * panel layout once progress reaches 100.
 */
package de.talnolor.j2me;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class WebProgressClient extends WebChromeClient {
    final MapPlanPanel owner;

    WebProgressClient(MapPlanPanel panel) {
        owner = panel;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);

        owner.progressBar.setProgress(newProgress);
        if (newProgress == 100) {
            owner.layout.removeView(owner.progressBar);
        }
    }
}
