/*
 * Checked exception for a failed network request. It carries a numeric code that selects the
 * localized message, plus the failing URL with its query string removed.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.Screen;

public final class NetworkException
        extends Exception {

    private int errorCode;
    private String errorMessage;
    private String errorDetail;
    private int retryFlag = 0;

    public NetworkException(int errorCode, Exception e, String url) {
        this(errorCode, e.toString(), url);
    }

    public NetworkException(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
        // strip the query part
        int idx = errorDetail.indexOf('?');
        if (idx > 0) {
            this.errorDetail = errorDetail.substring(0, idx);
        }
    }

    public Screen buildErrorScreen(Screen previous) {
        // The message key is "INET_ERR_" followed by the code, so code 3 reads INET_ERR_3.
        return new MessageDialog(LocaleTimeUtil.translate("INET_ERR_PRE"), LocaleTimeUtil.translate("INET_ERR_" + errorCode), previous);
    }

    public void setRetryFlag(int mode) {
        retryFlag = mode;
    }
}
