/*
 * Builds the AlertDialog of a MessageDialog, showing its title, text and an optional image in a
 * WebView. run reads the owner's content, adds the owner's cancel command and sets the given
 * parent listener on it. It then renders one HTML page and stores the created dialog in
 * owner.dialog, with a single negative button and the given click and cancel listeners. The dialog
 * is created here but not shown.
 */
package de.talnolor.j2me;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.LinearLayout;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.DrawableImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class HtmlDialogTask implements Runnable {
    final MessageDialog owner;
    final ActionListener parentListener;
    final boolean showContinue;
    final DialogInterface.OnClickListener clickListener;
    final DialogInterface.OnCancelListener cancelListener;

    HtmlDialogTask(MessageDialog owner, final ActionListener parentListener, final boolean showContinue, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        this.owner = owner;
        this.parentListener = parentListener;
        this.showContinue = showContinue;
        clickListener = listener;
        this.cancelListener = cancelListener;
    }

    @Override
    public void run() {
        // The title comes from getTitle(). The body is the getText() text passed through replaceLineBreaks.
        final String title = owner.getTitle();
        final String text = owner.getText();
        final DrawableImage image = owner.getImage();
        final String formatText = owner.replaceLineBreaks(text);
        // The owner gets its cancel command and the parent listener before any view is built.
        owner.addItem(owner.cancelCommand);
        owner.setActionListener(this.parentListener);
        final LinearLayout linearLayout = new LinearLayout(BaseMapActivity.currentActivity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final WebView webView = new WebView(BaseMapActivity.currentActivity);
        String html;
        // The title and text go into the page as they are, so any markup in them is rendered as
        // HTML.
        if (image == null) {
            final StringBuffer sb = new StringBuffer();
            sb.append("<html><head><title>").append(title).append("</title></head><body>").append(formatText);
            sb.append("</body></html>");
            html = sb.toString();
        } else {
            try {
                final Bitmap bitmap = image.getBitmap();
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] array = new byte[byteArrayOutputStream.size()];
                array = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
                final StringBuffer sb = new StringBuffer();
                sb.append("<html><head><title>").append(title).append("</title></head><body>").append(formatText);
                // The image is embedded as a base64 data URI and centered below the text, so the
                // page needs no file or network access to show it.
                sb.append("<div align=center><img src=\"data:image/png;base64,").append(TextUtils.base64Encode(array));
                sb.append("\" /></div>");
                sb.append("</body></html>");
                html = sb.toString();
            } catch (IOException ex) {
                // If compressing the image fails, the page holds only the title and the text.
                final StringBuffer sb = new StringBuffer();
                sb.append("<html><head><title>").append(title).append("</title></head><body>").append(formatText);
                sb.append("</body></html>");
                html = sb.toString();
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                linearLayout.addView(webView, new LinearLayout.LayoutParams(-1, -1));
            }
        }
        // No base URL is given; the page is loaded from the string alone.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        linearLayout.addView(webView, new LinearLayout.LayoutParams(-1, -1));
        final AlertDialog.Builder builder = new AlertDialog.Builder(BaseMapActivity.currentActivity);
        // The label is CMD_CONTINUE when showContinue is set and CMD_BACK otherwise; clickListener
        // handles the button.
        builder.setNegativeButton(LocaleTimeUtil.translate(showContinue ? "CMD_CONTINUE" : "CMD_BACK"), clickListener);
        (owner.dialog = builder.setView(linearLayout).create()).setTitle(title);
        // Cancelling the dialog goes to cancelListener, not to clickListener.
        owner.dialog.setOnCancelListener(cancelListener);
        // Navigation from links in the page goes through a UrlOpenClient tied to the owner.
        webView.setWebViewClient(new UrlOpenClient(owner));
        webView.requestFocus();
    }
}
