/*
 * WebView client that opens every link the page tries to load in an external VIEW intent on the
 * current activity.
 */
package de.talnolor.j2me;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.talnolor.android.base.BaseMapActivity;

class UrlOpenClient
        extends WebViewClient {

    final MessageDialog owner;

    UrlOpenClient(MessageDialog o) {
        owner = o;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        BaseMapActivity.currentActivity.startActivity(intent);
        // Returning true stops the WebView from loading the URL itself.
        return true;
    }
}
