/*
 * Builds the app's Android widgets in code, each on the current activity's context with the shared
 * font scale as text size and the default typeface. Text fields come in a plain EditText form and
 * an auto-complete form whose class depends on the platform level, read by reflection. Labels take
 * an alignment string whose leading markers pick bold and right alignment and whose remaining text
 * sets a minimum width. That width is measured on a second TextView styled the same way.
 * toHexColor feeds colors into the HTML view's inline style.
 */
package de.talnolor.android;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.dbcairo.R;
import de.talnolor.j2me.RouteItemView;

public class UiFactory {
	
	/**
	 * Horizontal bar, determinate and not focusable, so it shows a set progress value rather than
	 * spinning.
	 */
	public static ProgressBar createHorizontalProgressBar() {
		ProgressBar pb = new ProgressBar(BaseMapActivity.currentActivity, null, android.R.attr.progressBarStyleHorizontal);
		pb.setFocusable(false);		
		pb.setIndeterminate(false);
		return pb;
	}
	
	public static WebView createHtmlView(String title, String[] htmlText, int defColor) {
		WebView wv = new WebView(BaseMapActivity.currentActivity);
		wv.setBackgroundColor(Color.TRANSPARENT);
		// The title and each text entry go into the page as they are, so any markup in them is
		// rendered. The body's font size and color come from the font scale and defColor.
		String html = "<html><head><title>"+title +"</title></head><body style='margin:2;font-size:" + RouteItemView.getFontScale() + "px;color:" + UiFactory.toHexColor(defColor) + ";'>";
		// A null array gives an empty body; each entry becomes one paragraph.
		for (int i=0;htmlText!=null && i<htmlText.length;i++) {
			html += "<p>" + htmlText[i] + "</p>";
		}
		html += "</body></html>";
		// No base URL or history URL is given, so the page is loaded from this inline UTF-8
		// string.
		wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		return wv;
	}
	
	/**
	 * Same as the horizontal bar but with the large style.
	 */
	public static ProgressBar createLargeProgressBar() {
		ProgressBar pb = new ProgressBar(BaseMapActivity.currentActivity, null, android.R.attr.progressBarStyleLarge);
		pb.setFocusable(false);		
		pb.setIndeterminate(false);
		return pb;
	}
	
	public static Button createButton(String caption) {
		Button btn = new Button(BaseMapActivity.currentActivity);
		btn.setText(caption);
		btn.setTextSize(RouteItemView.getFontScale());
		btn.setTypeface(Typeface.DEFAULT);
		return btn;
	}
	
	public static EditText createEditText(String caption, String defText) {
		// The shorter overloads default style to 0, which is not a password, and maxLength to -1,
		// which means no limit.
		return createEditText(caption, defText, 0);
	}
	
	public static EditText createEditText(String caption, String defText, int style) {
		return createEditText(caption, defText, style, -1);
	}
	
	/**
	 * A positive maxLength caps the input length. Zero or a negative value, as the shorter
	 * overloads pass, leaves it unlimited.
	 */
	public static EditText createEditText(String caption, String defText, int style, int maxLength) {
	    EditText tv = new EditText(BaseMapActivity.currentActivity);
	    tv.setHorizontallyScrolling(true);
	    tv.setSingleLine();
	    if (maxLength>0) {
	        InputFilter[] filters = new InputFilter[1];
	        filters[0]=new InputFilter.LengthFilter(maxLength);
	    	tv.setFilters(filters);
	    }
		// Input is always single-line text with the auto-complete flag, whatever style is passed.
		tv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
	    // 65536 marks a password field
	    if (style == 65536) {
	    	tv.setTransformationMethod(PasswordTransformationMethod.getInstance());
	    }
	    if (defText!=null) {
		    tv.setText(defText);
	    }
	    if (caption!=null) {
			tv.setHint(caption);
	    }
        tv.setTextSize(RouteItemView.getFontScale());
	    tv.setTypeface(Typeface.DEFAULT);
	    return tv;
	}

	public static EditText createInputField(String caption, String defText) {
		return createAutoCompleteField(caption, defText, 0, -1);
	}
	public static AutoCompleteTextView createAutoCompleteField(String caption, String defText, int style, int maxLength) {
		// -1 means the level is unknown. If both lookups fail it stays -1, which is below 8, so
		// the delayed view is chosen.
		int sdkint = -1;

		// Reflection lets this run where the SDK_INT field does not exist. Any exception is
		// swallowed and leaves -1.
		try {
			sdkint = Build.VERSION.class.getField("SDK_INT").getInt(null);
		} catch (Exception ne) {
		}
		// fall back to the string SDK field if SDK_INT is unavailable
		if(sdkint == -1) {
			try {
				sdkint = Integer.parseInt((String) Build.VERSION.class.getField("SDK").get(null));
			} catch (Exception ne) {
			}
		}
		AutoCompleteTextView tv = null;
		// Below level 8 the DelayedAutoCompleteView is used, and from 8 on the stock
		// AutoCompleteTextView.
		if(sdkint < 8) {
			tv = new DelayedAutoCompleteView(BaseMapActivity.currentActivity);
		} else {
			tv = new AutoCompleteTextView(BaseMapActivity.currentActivity);
		}
	    tv.setHorizontallyScrolling(true);
	    tv.setSingleLine();
	    if (maxLength>0) {
	        InputFilter[] filters = new InputFilter[1];
	        filters[0]=new InputFilter.LengthFilter(maxLength);
	    	tv.setFilters(filters);
	    }
		tv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		// 65536 marks a password field
		if (style == 65536) {
	    	tv.setTransformationMethod(PasswordTransformationMethod.getInstance());
	    }
	    if (defText!=null) {
		    tv.setText(defText);
	    }
	    if (caption!=null) {
			tv.setHint(caption);
	    }
     	tv.setTextSize(RouteItemView.getFontScale());
	    tv.setTypeface(Typeface.DEFAULT);
	    return tv;
	}

	
	public static RadioButton createRadioButton(String caption) {
		RadioButton btn = new RadioButton(BaseMapActivity.currentActivity);
		btn.setText(caption);
		btn.setTextSize(RouteItemView.getFontScale());
		btn.setTypeface(Typeface.DEFAULT);
		return btn;
	}
	
	public static CheckBox createCheckBox(String caption) {
		CheckBox cb = new CheckBox(BaseMapActivity.currentActivity);
		cb.setText(caption);
		cb.setTextSize(RouteItemView.getFontScale());
		cb.setTypeface(Typeface.DEFAULT);
		return cb;
	}
	
	public static TextView createLabel(String caption, String alignment, boolean breakLines) {
		return createLabel(caption, alignment, breakLines, BaseMapActivity.currentActivity.getResources().getColor(R.color.TA_DEF));
	}
	
	public static TextView createLabel(String caption, String alignment, boolean breakLines, int color) {
	    // dummy gets the same size, typeface, gravity and padding as tv, so its measured width
	    // matches how tv would draw the hint text.
	    TextView dummy = new TextView(BaseMapActivity.currentActivity);
	    dummy.setTextSize(RouteItemView.getFontScale());
		TextView tv = new TextView(BaseMapActivity.currentActivity);
	    tv.setTextSize(RouteItemView.getFontScale());
	    if (breakLines) {
	    	tv.setHorizontallyScrolling(false);
	    } else {
	    	tv.setHorizontallyScrolling(true);
	    }
	    tv.setText(caption);
	    if (alignment!=null) {
		    // Bold when B sits at index 0 or 1, or when the alignment is empty. For example "RB"
		    // is bold and right-aligned, while "xxB" is not bold.
		    if (alignment.length()>0 && alignment.indexOf("B")>=0 && alignment.indexOf("B")<2 || alignment.length()==0) {
		    	tv.setTypeface(Typeface.DEFAULT_BOLD);
		    	dummy.setTypeface(Typeface.DEFAULT_BOLD);
		    } else {
		    	tv.setTypeface(Typeface.DEFAULT);
		    	dummy.setTypeface(Typeface.DEFAULT);
		    }
	    } else {
	    	tv.setTypeface(Typeface.DEFAULT);
	    	dummy.setTypeface(Typeface.DEFAULT);
	    }
	    if (alignment!=null) {
		    // Right alignment needs R at index 0 or 1. Anything else, including null, aligns left.
		    if (alignment.length()>0 && alignment.indexOf("R")>=0 && alignment.indexOf("R")<2) {
		    	tv.setGravity(Gravity.RIGHT);
		    	dummy.setGravity(Gravity.RIGHT);
		    } else {
		    	tv.setGravity(Gravity.LEFT);
		    	dummy.setGravity(Gravity.LEFT);
		    }
	    } else {
	    	tv.setGravity(Gravity.LEFT);
	    	dummy.setGravity(Gravity.LEFT);
	    }
		// The TOP that setGravity added is replaced, for example LEFT 3 | CENTER_VERTICAL 16 = 19.
		tv.setGravity((tv.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.CENTER_VERTICAL);
		dummy.setGravity((dummy.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.CENTER_VERTICAL);
		tv.setPadding(3, 0, 3, 0);
		dummy.setPadding(3, 0, 3, 0);
	    // the remaining hint text determines the minimum width of the label
	    if (alignment!=null) {
			String panelHints = stripMarkers(alignment);
		    if (panelHints.length()>0) {
			    dummy.setText(panelHints);
			    // measure(0, 0) passes unspecified specs, so the width is the text's natural width
			    // plus padding.
			    dummy.measure(0, 0);
		    	tv.setMinimumWidth(dummy.getMeasuredWidth());
		    }
	    }
		// A color with zero alpha is made opaque, for example 0x336699 becomes 0xFF336699. Any
		// other alpha is kept.
		if (Color.alpha(color) == 0) {
			tv.setTextColor(0xFF000000 | color);
		} else {
			tv.setTextColor(color);
		}
	    return tv;
	}
	/**
	 * Removes the first B, P, L and R, in that order, each only if it first occurs at index 0 or 1
	 * of the string left by the earlier steps. indexOf gives -1 when a marker is absent, which
	 * also passes the check and then removes nothing. Example: "BR12:00" loses B, then R, now at
	 * index 0, leaving "12:00".
	 */
	private static String stripMarkers(String panelHints) {
		if (panelHints.indexOf("B")<2) {
			panelHints = panelHints.replaceFirst("B", "");
		}
		if (panelHints.indexOf("P")<2) {
			panelHints = panelHints.replaceFirst("P", "");
		}
		if (panelHints.indexOf("L")<2) {
			panelHints = panelHints.replaceFirst("L", "");
		}
		if (panelHints.indexOf("R")<2) {
			panelHints = panelHints.replaceFirst("R", "");
		}
		return panelHints;
	}
	/**
	 * A hex string longer than six digits loses its first two, which for an opaque color is the
	 * alpha. So 0xFF336699 gives "FF336699" and then "#336699", while 0x336699 gives "#336699"
	 * directly.
	 */
	public static String toHexColor(int color) {
		String hex = Integer.toHexString(color).toUpperCase();
		if (hex.length()>6) {
			hex = hex.substring(2);
		}
		return "#"+hex;
	}
}
