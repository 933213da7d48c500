/*
 * Shows a title, text and optional image in an HTML dialog, and offers static helpers that turn
 * plain text into a single web-view RouteItemView with phone numbers wrapped as tel: links. The
 * constructor only stores its values and posts an HtmlDialogTask to the UI thread, which reads
 * them through the package-level getters. Every button click and every cancel acts as the back
 * command, which switches the screen controller to the callback screen. parseText steps through
 * the text, using isPhoneNumberAt and findPhoneEnd to decide whether a number starts at each
 * position.
 */
package de.talnolor.j2me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.DrawableImage;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;
import de.talnolor.android.ui.screen.ViewScreen;

import java.util.Vector;

public class MessageDialog extends ViewScreen implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, ActionListener {

	/**
	 * Index i here is replaced by index i of LINE_BREAK_REPLACEMENTS; "\r\n" comes first so it
	 * becomes one <br>, not two.
	 */
	private static final String[] LINE_BREAKS = new String[] {
		"\r\n",
		"\r",
		"\n",
		"\t"
	};
	
	private static final String[] LINE_BREAK_REPLACEMENTS = new String[] {
		"<br>",
		"<br>",
		"<br>",
		" "
	};

	private Screen callback = null;
	private String title;
	private String text;
	private DrawableImage image;
	/**
	 * Returned by getDialog; nothing in this class assigns it.
	 */
	AlertDialog dialog = null;
	
	/**
	 * onAction compares commands by identity, so only this instance triggers the switch back.
	 */
	protected final Command cancelCommand = new Command(LocaleTimeUtil.translate("CMD_BACK"), Command.BACK, 1);
	
	public MessageDialog(String title, String text, Screen callback) {
		this(title, text, callback, null, false);
	}
	
	public MessageDialog(String title, String text, Screen callback, DrawableImage image) {
		this(title, text, callback, image, false);
	}
	
	public MessageDialog(String title, String text, Screen callback, DrawableImage image, boolean allowMessageSticky) {
		this.title = title;
		this.text = text;
		this.callback = callback;
		this.image = image;
		
		BaseMapActivity.currentActivity.runOnUiThread(new HtmlDialogTask(this, this, allowMessageSticky, this, this));
		
	}
	
	private static int skipWord(String text, int start)
	{
		while (true)
		{
			// A word ends at the end of the text, at any char up to and including space, or at
			// '<', so an HTML tag also ends a word.
			if ((start >= text.length()) || (text.charAt(start) <= ' ') || (text.charAt(start) == '<')) {
				break;
			}
			start++;
		}
		return start;
	}
	
	public static Vector parseText(String text) {
		return parseText(text, false);
	}
	
	public static Vector parseText(String text, boolean textHasHtml) {
		Vector htmlTexts = new Vector();
		// Plain text has its line breaks and tabs turned into <br> first; text that already holds
		// HTML is left as it is.
		if(!textHasHtml && text != null) {
			text = replaceNewlines(text);
		}
		// Null or blank text gives an empty Vector; otherwise the Vector holds exactly one item.
		if((text != null) && (text.trim().length() > 0)){
			int Pos = skipSpaces(text, 0);
			RouteItemView newItem;
			do
			{
				// Only a '+' or '0' can start a number, so digit runs that begin with any other
				// digit are never linked.
				if (((text.startsWith("+", Pos)) || (text.startsWith("0", Pos))) && (isPhoneNumberAt(text, Pos)))
				{
					int End = findPhoneEnd(text, Pos);
					String tmp = text.substring(Pos, End);
					tmp = toTelLink(tmp);
					
					text = text.substring(0, Pos) + tmp + text.substring(End);
					
					// This reduces to the old Pos plus the link length. For "0123456789" at Pos 5
					// the link is 39 chars long, so scanning resumes at 44, just past the inserted
					// link.
					Pos = End + tmp.length() - (End - Pos);
				}
				else
				{
					// Advancing by one char also tests positions inside words; isPhoneNumberAt
					// rejects those that follow a digit.
					Pos++;
				}
				
				Pos = skipSpaces(text, Pos);
			} while (Pos < text.length());
			// The whole processed text becomes one web-view item, whatever its length.
			newItem = new RouteItemView(text);
			newItem.setUseWebView(true);
			newItem.setSelectMode("no select");
			newItem.setStyleQuiet("TA_WEBVIEW");

			htmlTexts.add(newItem);
		}
		return htmlTexts;
	}
	
	public static boolean isSelectable(RouteItemView rvi)
	{
		return false;
	}
	
	private static int skipSpaces(String text, int start)
	{
		while (true)
		{
			// Any char up to and including space, control chars among them, counts as a space.
			if ((start >= text.length()) || (text.charAt(start) > ' ')) {
				break;
			}
			start++;
		}
		return start;
	}
	
	// Replaces line breaks and tabs for HTML display
	String replaceLineBreaks(String text)
	{
		// Taking the shorter array length keeps the loop inside both arrays.
		int count = Math.min(LINE_BREAKS.length, LINE_BREAK_REPLACEMENTS.length);
		String result = new String(text);
		for (int i = 0; i < count; i++)
		{
			while (true)
			{
				// Repeats until no occurrence is left; the replacements never contain the pattern,
				// so the loop ends.
				int pos = result.indexOf(LINE_BREAKS[i]);
				if (pos < 0) {
					break;
				}
				// A break at the very end of the text adds an empty suffix.
				result = new StringBuilder().append(result.substring(0, pos)).append(LINE_BREAK_REPLACEMENTS[i])
						.append(LINE_BREAKS[i].length() + pos < result.length() ? result.substring(pos + LINE_BREAKS[i].length()) : "")
						.toString();
			}
		}
		return result;
	}
	
	private static int findPhoneEnd(String text, int start)
	{
		// Extends the first word across following words that start with a digit or one of "-
		// /()*". A separator is only taken if a digit follows within two chars or the text ends.
		// For "+12 34 5678" the end grows from 3 to 6 to 11.
		int Pos = skipWord(text, start);
		if (Pos != text.length() - 1)
		{
			while ((Pos < text.length() - 1) && ((Character.isDigit(text.charAt(Pos + 1))) || ("- /()*".indexOf(text.charAt(Pos + 1)) != -1)) && (("- /()*".indexOf(text.charAt(Pos + 1)) == -1) || (Pos + 2 >= text.length()) || (Character.isDigit(text.charAt(Pos + 2))) || (Pos + 3 >= text.length()) || (Character.isDigit(text.charAt(Pos + 3)))))
			{
				Pos++;
				Pos = skipWord(text, Pos);
			}
			// The span is cut at its first comma, or failing that its first dot. For "0123456789,
			// more" the end moves from 11 to 10, so the comma stays outside the link.
			if (text.substring(start, Pos).indexOf(',') != -1) {
				Pos = text.substring(start, Pos).indexOf(',') + start;
			} else if (text.substring(start, Pos).indexOf('.') != -1) {
				Pos = text.substring(start, Pos).indexOf('.') + start;
			}
		}
		return Pos;
	}
	
	private static String toTelLink(String phone) {
		// The number is put unchanged into both the href and the link text.
		return "<a href='tel:" + phone + "'>" + phone + "</a>";
	}
	
	private static String replaceNewlines(String text) {
		// Same order as LINE_BREAKS, so a "\r\n" pair becomes a single <br>.
		return text.replaceAll("\r\n|\r|\n|\t", "<br>");
	}
	
	private static boolean isPhoneNumberAt(String text, int start)
	{
		// A start right after a digit is rejected, so no number begins in the middle of a digit
		// run.
		if ((start != 0) && (Character.isDigit(text.charAt(start - 1)))) {
			return false;
		}
		int numDigits = 0;
		boolean bDigitKnown = true;
		// Only the span that findPhoneEnd would link is checked.
		text = text.substring(start, findPhoneEnd(text, start));
		for (int i = 0; (bDigitKnown) && (i < text.length()); i++)
		{
			char currentChar = text.charAt(i);
			if (Character.isDigit(currentChar)) {
				numDigits++;
			} else if ((("- /()*".indexOf(currentChar) != -1) || (currentChar == '+')))
			{
				// '+' is allowed only as the first char and '*' only as the last.
				if (((currentChar == '+') && (i != 0)) || ((currentChar == '*') && (i != text.length() - 1))) {
					bDigitKnown = false;
				} else if ((i < 3) && (!Character.isDigit(currentChar)) && (currentChar != '+')) {
					bDigitKnown = false;
				}
			} else {
				// Letters, '<' and any other char reject the whole span.
				bDigitKnown = false;
			}
		}
		// At least six digits are needed, so short runs such as "0123" stay plain text.
		if (numDigits < 6) {
			bDigitKnown = false;
		}
		return bDigitKnown;
	}
	
	final String getTitle()
	{
		return this.title;
	}
	
	final String getText()
	{
		return this.text;
	}
	
	final DrawableImage getImage()
	{
		return this.image;
	}
	
	public void setCallback(Screen s)
	{
		this.callback = s;
	}

	@Override
	public void onAction(Command cmd, Screen caller) {
		
		if(cmd == cancelCommand) {
			// Returns to the screen stored as callback.
			ScreenController.getInstance((BaseMapActivity) null).switchTo(this.callback);
			return;
		}
		
	}

	/*
	 * This class is not a view, so it returns null.
	 */
	@Override
	public View getView() {
		return null;
	}

	@Override
	public Dialog getDialog() {
		return this.dialog;
	}
	
	// android.content.DialogInterface.OnCancelListener interface

	@Override
	public void onCancel(DialogInterface dialog) {
		onAction(this.cancelCommand, this);
	}
	
	// android.content.DialogInterface.OnClickListener interface
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The button index is ignored, so any button acts as back.
		onAction(this.cancelCommand, this);
	}
	
}
