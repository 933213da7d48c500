/*
 * Builds and updates the Android views of one list row. From top to bottom these are a red
 * highlight line, a horizontal row and a divider image. The row holds left icons, a column of text
 * lines with the title under them, and right icons. All icons live in one array, with a parallel
 * positions array. Position 0 means left, Integer.MAX_VALUE means right, and other values place an
 * icon inline with the text. Setters change the stored state, then redraw either directly or
 * through runnables posted to the UI thread. The refresh methods only fill layouts that createView
 * has already built. Font scale is static and is reloaded from the "Font" RecordCache by every
 * constructor.
 */
package de.talnolor.j2me;

import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.UiFactory;
import de.talnolor.android.dbcairo.R;
import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;

import java.util.Vector;

/**
 * View for rendering one row with lines of text and icons.
 */
public class RouteItemView implements View.OnClickListener {

	/**
	 * Null while createView is building and set to the finished vertical root at its end.
	 */
	View rootView = null;

	private LinearLayout rowLayout = null;
	private LinearLayout textRow = null;
	View infoView = null;
	protected LinearLayout leftLayout = null;
	protected LinearLayout rightLayout = null;
	ImageView topLine = null;
	ImageView iconView = null;
	
	/**
	 * Id given to createView; it becomes the view id of the row, the right layout and the root,
	 * and onClick passes it on as the selected index.
	 */
	protected int rowId = 0;
	
	private String[] lines = null;
	String title = null;
	private String subtitle = null;
	private String primaryText = null;

	/**
	 * When true, createView shows the lines as HTML in a WebView instead of labels, and
	 * isSelectable returns false.
	 */
	private boolean useWebView = false;

	/**
	 * The value "no select" makes the row unselectable; with the default style it also clears the
	 * background and the divider.
	 */
	private String selectMode = null;
	private String[] alignments = null;
	public String style = "default";
	private int[] lineColors = null;

	/**
	 * Parallel to iconPositions and always replaced together with it, because the refresh methods
	 * index both arrays with the same index.
	 */
	private IconSprite[] icons = null;
	/**
	 * 0 is left, MAX_VALUE is right, k from 1 to lines.length-1 puts the icon before line k, and a
	 * value of lines.length or more puts it after the last line.
	 */
	private int[] iconPositions = null;
	protected Object tag = null;
	private boolean expanded = false;
	private int state = 0;
	private int textColorRes = R.color.TA_DEF;
	private int textColor = 0;
	/**
	 * 0 means createView sets no background on the row.
	 */
	private int backgroundRes = R.drawable.TA_DEF;
	/**
	 * Resource of the divider image under the row; 0 hides the divider.
	 */
	int iconRes = R.divider.TA_DEF;
	/**
	 * Shared by all rows; each constructor overwrites it from the stored size setting.
	 */
	private static float fontScale;
	private static int fontSizeSetting;

	/**
	 * Command passed to the action listener when the right icon area is clicked; while it is null
	 * that area gets no click listener.
	 */
	private Command selection = null;
	/**
	 * Set only by setListener; onClick uses it, so clicks must not arrive before setListener has
	 * run.
	 */
	private FormScreen listener = null;
	private ImageView arrowView = null;

	boolean enabled = true;
	private boolean showMarker = false;

	private boolean singleLine = false;
	boolean highlighted = false;

	/**
	 * Construct a view showing only an icon and a text line.
	 * @param image
	 * @param txt
	 */
	public RouteItemView(IconSprite image, String txt) {
		this(image, txt, null);
	}

	/**
	 * Construct a view showing only an icon, a text line and a
	 * title line.
	 * @param image
	 * @param txt
	 * @param title
	 */
	public RouteItemView(IconSprite image, String txt, String title) {
		// A null image still gives a one-element array holding null; refreshLeftIcons stops at
		// that null, so no left icon is drawn.
		this(new IconSprite[] { image }, (txt != null ? new String[] { txt } : null), title, null);
	}

	/**
	 * Construct a view showing only a one line text.
	 * @param txt
	 */
	public RouteItemView(String txt) {
		this(null, (txt != null ? new String[] { txt } : null), null, null);
	}

	/**
	 * Construct a view showing only a one line text and a
	 * title line.
	 * @param txt
	 * @param title
	 */
	public RouteItemView(String txt, String title) {
		this(null, (txt != null ? new String[] { txt } : null), title, null);
	}

	/**
	 * Construct a view showing icons and text lines with their alignments.
	 * @param image
	 * @param lines
	 * @param alignments
	 */
	public RouteItemView(IconSprite[] image, String[] lines, String[] alignments) {
		this(image, lines, null, alignments);
	}

	/**
	 * Construct a view showing icons, text lines with their alignments and a title line.
	 * @param image
	 * @param lines
	 * @param title
	 * @param alignments
	 */
	public RouteItemView(IconSprite[] image, String[] lines, String title, String[] alignments) {
		// When lines is given it must have at least one element, because its first line becomes
		// the primary text.
		this.primaryText = (lines != null ? lines[0] : null);
		this.lines = lines;

		this.alignments = alignments;
		this.title = title;

		// Before createView the LayoutRefreshTask this posts finds no leftLayout and does nothing;
		// createView draws the icons itself.
		setLeftIcons(image);

		initFontScale();

		// Resolved once from the default colour resource; setTextColorRes replaces it later.
		textColor = BaseMapActivity.currentActivity.getResources().getColor(textColorRes);
	}

	private void initFontScale(){
		// Dividing a pixel dimension by density gives a dp figure. For example, a 32px dimension
		// at density 2 gives a scale of 16.
		float density = BaseMapActivity.currentActivity.getResources().getDisplayMetrics().density;
		fontSizeSetting = 1;
		RecordCache cache = RecordCache.open("Font");
		String sizeStr = cache.getString("size");
		// A stored value that is not a number makes parseInt throw; when no value is stored, the
		// default 1 is written back.
		if(sizeStr != null)
			fontSizeSetting = (Integer.parseInt(sizeStr));
		else
			saveFontSize(fontSizeSetting);

		// 0 selects small and 2 selects large; every other value, including the default 1, selects
		// medium.
		switch(fontSizeSetting){
		case 0: fontScale = BaseMapActivity.currentActivity.getResources().getDimension(R.dimen.small) / density;
		break;
		case 2: fontScale = BaseMapActivity.currentActivity.getResources().getDimension(R.dimen.large) / density;
		break;
		default: fontScale = BaseMapActivity.currentActivity.getResources().getDimension(R.dimen.medium) / density;
		break;
		}
	}

	/**
	 * Stored as a decimal string under the key "size", which is the form initFontScale parses.
	 */
	public static void saveFontSize(int fontSizeSetting){
		RecordCache cache = RecordCache.open("Font");
		cache.putString("size", String.valueOf(fontSizeSetting));
	}

	public static void reset(){
	}

	public static int getFontSize(){
		return fontSizeSetting;
	}

	public static float getFontScale(){
		return fontScale;
	}

	protected View getRootView() {
		return rootView;
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// PUBLIC setters and getters
	// ---------------------------------------------------------------------------------------------------------------------------------
	public boolean isSelectable() {
		// WebView rows and "no select" rows are never selectable; a null select mode counts as
		// selectable.
		if (useWebView)
			return false;
		if (selectMode != null && selectMode.equals("no select"))
			return false;

		return true;
	}

	/**
	 * Hook for subclasses, called by {@link #refreshLeftIcons()} before
	 * the left icons are added.
	 */
	protected void prepareLeftRow() {
	}
	
	public int getHighlightColor(){
		return highlighted ? 0xFF0000 : 0xFFFFFFFF;
	}

	/**
	 * Builds a fresh view tree on each call and drops the views built before.
	 */
	public LinearLayout createView(int id) {
		rootView = null;
		
		rowId = id;

		rowLayout = new LinearLayout(BaseMapActivity.currentActivity);
		rowLayout.setGravity(Gravity.CENTER_VERTICAL);
		rowLayout.setId(id);

		if (backgroundRes != 0)
			rowLayout.setBackgroundResource(backgroundRes);

		// In this branch leftLayout, textRow and rightLayout are not rebuilt.
		if (useWebView) {
			WebView wv = UiFactory.createHtmlView(String.valueOf(id), lines, textColor);
			rowLayout.addView(wv);
		} else {
			// leftLayout contains icon(s)
			leftLayout = new LinearLayout(BaseMapActivity.currentActivity);
			leftLayout.setGravity(Gravity.CENTER);
			refreshLeftIcons();
			rowLayout.addView(leftLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

			// text contains any number of lines of text
			LinearLayout textLayout = new LinearLayout(BaseMapActivity.currentActivity);
			textLayout.setOrientation(LinearLayout.VERTICAL);
			textLayout.setGravity(Gravity.CENTER_VERTICAL);
			boolean infoAdded = false;

			// create text fields for 'lines' and add to 'textLayout'
			if (lines != null) {
				// textRow must exist before refreshTextRow, which skips its work while textRow is
				// null.
				textRow = new LinearLayout(BaseMapActivity.currentActivity);
				textRow.setGravity(Gravity.CENTER_VERTICAL);
				refreshTextRow();
				textLayout.addView(textRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				createInfoView();
				textLayout.addView(infoView);
				infoAdded = true;
			} else if (title != null) {
				createInfoView();
				textLayout.addView(infoView);
				infoAdded = true;
			}

			// When there are neither lines nor a title, the text column is left out, so the right
			// icons sit directly beside the left ones; otherwise weight 1 gives the column the
			// remaining width.
			if (infoAdded)
				rowLayout.addView(textLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

			rightLayout = new LinearLayout(BaseMapActivity.currentActivity);
			rightLayout.setGravity(Gravity.CENTER);
			// Shares the row id so that a click on the right icons selects this row's index in
			// onClick.
			rightLayout.setId(id);

			// Also attaches this object as click listener when a selection command is set.
			refreshRightIcons();

			rowLayout.addView(rightLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		
		iconView = new ImageView(BaseMapActivity.currentActivity);
		iconView.setScaleType(ImageView.ScaleType.FIT_XY);

		iconView.setImageResource(getIconRes());
		if (isIconVisible())
			iconView.setVisibility(View.VISIBLE);
		else
			iconView.setVisibility(View.GONE);

		LinearLayout root = new LinearLayout(BaseMapActivity.currentActivity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setId(id);
		
		// Red line above the row, shown only while the row is highlighted.
		topLine = new ImageView(BaseMapActivity.currentActivity);
		topLine.setScaleType(ImageView.ScaleType.FIT_XY);

		topLine.setImageResource(R.drawable.linered);
		if (isHighlighted())
			topLine.setVisibility(View.VISIBLE);
		else 
			topLine.setVisibility(View.GONE);
		
		// Inserted at index 0 so the order stays top line, row, divider.
		root.addView(topLine, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		root.addView(rowLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		root.addView(iconView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				
		rootView = root;
		return root;
	}

	public Object getTag() {
		return tag;
	}
	
	public void setInfoView(View infoView){
		this.infoView = infoView;
	}
	
	public void setIconView(ImageView iconView){
		this.iconView = iconView;
	}
	
	public void setTextRow(LinearLayout textRow){
		this.textRow = textRow;
	}

	void setSelection(Command selection) {
		this.selection = selection;
	}

	public void setLeftIcon(final IconSprite icon) {
		if (icon == null)
			setLeftIcons((IconSprite[]) null);
		else
			setLeftIcons(new IconSprite[] { icon });
	}

	/**
	 * 
	 * @param l - the listener receiving the key, click, focus and long click events of the row
	 */
	public void setListener(FormScreen l) {
		// rowLayout must already exist, from createView or setRowLayout. The key listener is set
		// for every row, but click, focus and long-click handling only for selectable rows.
		listener = l;
		rowLayout.setOnKeyListener(l);
		if (isSelectable()) {
			// Clicks on the arrow are routed to this object's onClick only when a selection
			// command exists.
			if (arrowView != null && selection != null) {
				arrowView.setClickable(true);
				arrowView.setOnClickListener(this);
			}
			rowLayout.setClickable(true);
			rowLayout.setFocusable(true);
			rowLayout.setOnClickListener(l);
			rowLayout.setOnFocusChangeListener(l);
			rowLayout.setLongClickable(true);
			rowLayout.setOnLongClickListener(l);
		}
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void setLine(String text) {
		setLines(new String[] { text });
	}

	public void setStyle(String style, boolean layout) {
		applyStyle(style, layout, true);
	}

	public void applyStyle(String style, boolean layout, boolean selectable) {
		this.style = style;
		LayoutManager layoutMan = LayoutManager.getInstance();
		layoutMan.applyLayout(this, style, layout);
	}

	public void setCompact(boolean collapsed) {
	}

	public void setLineColors(int[] colors) {
		this.lineColors = colors;
	}

	/**
	 * Copies the current icons, drops those at position 0, inserts the new images at the front
	 * with position 0, and keeps the rest in order. For example, [A@0, B@2, C@MAX] with images [D,
	 * E] becomes [D@0, E@0, B@2, C@MAX]. A null or empty argument only removes the left icons.
	 */
	public void setLeftIcons(IconSprite[] images) {
		Vector iconList = new Vector();
		Vector positionList = new Vector();
		if (icons != null) {
			for (int x = 0; x < icons.length; x++) {
				iconList.addElement(icons[x]);
				positionList.addElement(new Integer(iconPositions[x]));
			}
		}
		int x = 0;
		while (x < iconList.size()) {
			int ind = ((Integer) positionList.elementAt(x)).intValue();
			if (ind == 0) {
				iconList.removeElementAt(x);
				positionList.removeElementAt(x);
			} else
				x++;
		}

		if (images != null)
		for (x = 0; x < images.length; x++) {
			// Inserting at index x keeps the new images in their given order ahead of the others.
			iconList.insertElementAt(images[x], x);
			positionList.insertElementAt(new Integer(0), x);
		}

		// When no icons remain, both arrays become null instead of empty.
		if (iconList.size() == 0) {
			icons = null;
			iconPositions = null;
		} else {
			icons = new IconSprite[iconList.size()];
			iconList.copyInto(icons);
			iconPositions = new int[iconList.size()];
			for (int i = 0; i < iconPositions.length; i++) {
				iconPositions[i] = ((Integer) positionList.elementAt(i)).intValue();
			}
		}

		// Unlike setRightIcons, the redraw is posted to the UI thread rather than run on the
		// calling thread.
		BaseMapActivity.currentActivity.runOnUiThread(new LayoutRefreshTask(this));
	}
	
	/**
	 * Assigns the given arrays as the icon and position arrays and redraws nothing; the two arrays
	 * must have equal length.
	 */
	public void setIconState(IconSprite[] leftIcons,
			IconSprite[] centerIcons, int[] centerPositions) {
		icons = leftIcons;
	    iconPositions = centerPositions;
	}
	
	public void setLines(String[] lines) {
		if ((this.lines == null) || (this.lines != null && this.lines.length > 0 && (!this.lines[0].equals(lines) && !primaryText.equals(lines)))) {
			this.lines = lines;
			// The primary text is taken from the new lines only when none is set yet. The new
			// array must then be non-null and non-empty.
			if(primaryText == null) primaryText = lines[0];
			// The stored lines change on the calling thread; the redraw runs later in a
			// ScreenRefresher on the UI thread.
			BaseMapActivity.currentActivity.runOnUiThread(new ScreenRefresher(this));
		}
	}

	public void setMargin(int margin) {
	}

	public void setRowLayout(LinearLayout l) {
		rowLayout = l;
	}

	public void setTitle(String title) {
		// The same non-empty title set again posts nothing. A null or empty current title always
		// posts an update, even when the new title is the same.
		if ((this.title == null || this.title.length() == 0) || !this.title.equals(title)) {
			this.title = title;
			BaseMapActivity.currentActivity.runOnUiThread(new TextViewUpdater(this));
		}
	}

	public void setAlignments(String[] alignments) {
		this.alignments = alignments;
	}

	public void setRootView(View rootView) {
		this.rootView = rootView;
	}

	public void setRightIcon(final IconSprite icon) {
		if (icon == null)
			setRightIcons((IconSprite[]) null);
		else
			setRightIcons(new IconSprite[] { icon });
	}

	/**
	 * Copies the current icons, drops those at MAX_VALUE, and appends the new images at the end
	 * with MAX_VALUE. Right icons therefore always follow every other icon, which lets
	 * refreshTextRow's trailing search stop at the first MAX_VALUE.
	 */
	public void setRightIcons(IconSprite[] images) {
		Vector iconList = new Vector();
		Vector positionList = new Vector();
		if (icons != null) {
			for (int x = 0; x < icons.length; x++) {
				iconList.addElement(icons[x]);
				positionList.addElement(new Integer(iconPositions[x]));
			}
		}

		int x = 0;
		while (x < iconList.size()) {
			int ind = ((Integer) positionList.elementAt(x)).intValue();
			if (ind == Integer.MAX_VALUE) {
				iconList.removeElementAt(x);
				positionList.removeElementAt(x);
			} else
				x++;
		}

		if (images != null)
		for (x = 0; x < images.length; x++) {
			iconList.addElement(images[x]);
			positionList.addElement(new Integer(Integer.MAX_VALUE));
		}

		if (iconList.size() == 0) {
			icons = null;
			iconPositions = null;
		} else {
			icons = new IconSprite[iconList.size()];
			iconList.copyInto(icons);
			iconPositions = new int[iconList.size()];
			for (int i = 0; i < iconPositions.length; i++) {
				iconPositions[i] = ((Integer) positionList.elementAt(i)).intValue();
			}
		}

		// Both redraws run on the calling thread, so once the views exist this must be called on
		// the UI thread.
		refreshTextRow();
		refreshRightIcons();
	}

	public void setSingleLine(boolean single) {
		singleLine  = single;
	}

	public void setIndents(int[] indents) {
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
		BaseMapActivity.currentActivity.runOnUiThread(new TextViewRefresher(this));
	}

	/**
	 *
	 * @return the concatenated title and subtitle, if both are not null.
	 * Or title alone otherwise.
	 */
	public String getFullTitle() {
		// For example, title "Platform 3" and subtitle "Track B" give "Platform 3\nTrack B". A
		// subtitle without a title gives null.
		String title = this.title;
		if (title != null && subtitle != null)
			title += "\n" + subtitle;

		return title;
	}

	public void setIndent(int indent) {

	}

	public void setPrimaryText(String text){
		this.primaryText = text;
	}

	public void setShowMarker(boolean showMarker){
		this.showMarker = showMarker;
	}

	public String getPrimaryText(){
		return primaryText;
	}


	public void setSpacing(int spacing) {
	}

	public void setSelectMode(String mode) {
		selectMode = mode;
		// A null mode throws here. Zeroing backgroundRes and iconRes only affects views built by a
		// later createView.
		if (mode.equals("no select") && this.style.equals("default")) {
			backgroundRes = 0;
			iconRes = 0;
		}
	}

	public void setExpanded(boolean expanded){
		this.expanded = expanded;
	}
	
	public String getSelectMode() {
		return selectMode;
	}

	/**
	 * set new style without specific layout
	 */
	public void setStyleQuiet(String style) {
		applyStyle(style, false, true);
	}

	public void setUseWebView(boolean use) {
		useWebView = use;
	}

	public void setDividerVisible(boolean visible) {
	}

	public void setHighlight(int color) {
		// -1 turns the highlight off and any other value turns it on; the colour value itself is
		// not kept, and only an actual change posts an update.
		boolean high = color != -1;
		if (high != highlighted) {
			highlighted = high;
			BaseMapActivity.currentActivity.runOnUiThread(new VisibilityUpdater(this));
		}
	}

	public void setBackgroundRes(int b) {
		if (b != backgroundRes) {
			backgroundRes = b;
			// The change is applied to an existing row at once, on the calling thread.
			if (rowLayout != null)
				rowLayout.setBackgroundResource(backgroundRes);
		}
	}

	public void setEnabled(boolean e) {
		enabled = e;
		// Posts an update on every call, even when the value has not changed.
		BaseMapActivity.currentActivity.runOnUiThread(new ItemVisibilityTask(this));
	}

	public void setTextColorRes(int c) {
		if (c != textColorRes) {
			textColorRes = c;
			// A resource id of 0 yields colour 0. This runs on the calling thread.
			textColor = textColorRes != 0 ? BaseMapActivity.currentActivity.getResources().getColor(textColorRes) : 0;
			// Rebuilds the text labels with the new colour. The info view is only recoloured when
			// it is a TextView, since setInfoView can replace it with another kind of view.
			refreshTextRow();
			if(infoView != null && infoView instanceof TextView){
				((TextView)infoView).setTextColor(textColor);
				infoView.requestLayout();
			}
		}
	}

	public void setIconRes(int i) {
		if (i != iconRes) {
			iconRes = i;
			BaseMapActivity.currentActivity.runOnUiThread(new ItemIconTask(this));
		}
	}

	public void setState(int state) {
		if (state != this.state) {
			this.state = state;
		}
	}

	public boolean isHighlighted() {
		return highlighted;
	}
	
	public int[] getLineColors() {
		return lineColors;
	}

	public String[] getLines() {
		return lines;
	}

	public LinearLayout getRowLayout() {
		return rowLayout;
	}

	/**
	 * This method will set up the text row with the formatted text of the lines array
	 */
	protected void refreshTextRow() {
		if(textRow != null){
			textRow.removeAllViews();

			int[] lineColors = getLineColors();
			// A single line always uses single-line labels; with more lines the setSingleLine
			// value is used.
			boolean singleLine = lines.length == 1 ? true : this.singleLine;

			int flexAlignIdx = alignments != null ? alignments.length - 1 : 0;
			while (flexAlignIdx > 0 && !alignments[flexAlignIdx].contains("L") && alignments[flexAlignIdx].contains("R"))
				--flexAlignIdx;

			int startSearchPos = 0;
			for (int i=0;lines!=null&&i<lines.length;i++) {
				// iterate over all lines of text

				// insert icons placed before this line
				int iconIndex = startSearchPos;
				boolean found = false;
				while (iconPositions != null && iconIndex < iconPositions.length) {
					if (i > 0 && iconPositions[iconIndex] == i) {
						found = true;
						break;
					}
					iconIndex++;
				}
				if (!found)
					iconIndex = startSearchPos;
				if (icons != null && found) {
					// Adds the consecutive run of icons with this position, so inline positions
					// must be in ascending order in the arrays.
					while (iconIndex < iconPositions.length && iconPositions[iconIndex] == i) {
						ImageView iconImage = new ImageView(BaseMapActivity.currentActivity);
						iconImage.setImageBitmap(icons[iconIndex].createBitmap());
						textRow.addView(iconImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
						iconIndex++;
					}
				}

				// insert text line
				String align = (alignments != null && alignments[i] != null) ? alignments[i] : "";
				// Lines beyond the end of lineColors fall back to the row's text colour.
				int lineColor = lineColors != null && i < lineColors.length ? lineColors[i] : textColor;
				TextView text = UiFactory.createLabel(lines[i], align, singleLine, lineColor);
				textRow.addView(text, i == flexAlignIdx ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1)
				: new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));

				// insert icons after the last line, searching on behind the icons inserted above
				startSearchPos = iconIndex;
				found = false;
				// Only on the last line, and only for positions of lines.length or more; the scan
				// stops at the first right icon.
				while (iconPositions != null && iconIndex < iconPositions.length && iconPositions[iconIndex] != Integer.MAX_VALUE) {
					if (i + 1 == lines.length && iconPositions[iconIndex] >= lines.length) {
						found = true;
						break;
					}

					iconIndex++;
				}
				if (!found)
					iconIndex = startSearchPos;
				if (icons != null && found) {
					while (iconIndex < iconPositions.length && iconPositions[iconIndex] >= lines.length && iconPositions[iconIndex] != Integer.MAX_VALUE) {
						ImageView iconImage = new ImageView(BaseMapActivity.currentActivity);
						iconImage.setImageBitmap(icons[iconIndex].createBitmap());
						textRow.addView(iconImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
						iconIndex++;
					}
				}
				startSearchPos = iconIndex;
			}

			// set text row visibility
			if (textRow.getChildCount() <= 0) {
				textRow.setVisibility(View.GONE);
			} else {
				textRow.setVisibility(View.VISIBLE);
			}
		}
	}

	
	protected void createInfoView(){
		// Single-line label with alignment "P" showing the full title; it is hidden when that
		// title is null or empty.
		TextView text = UiFactory.createLabel(getFullTitle(), "P", true, textColor);
		infoView = text;

		if (getFullTitle() == null || getFullTitle().length() == 0)
			infoView.setVisibility(View.GONE);
	}

	protected void refreshRightIcons() {
		if (rightLayout != null) {
			// Remove all images just in case if icons may be added again
			if (rightLayout.getChildCount() > 0)
				rightLayout.removeAllViews();

			// Add in all images with a right position
			for (int i=0;iconPositions!=null&&i<iconPositions.length;i++)
			if (iconPositions[i] == Integer.MAX_VALUE && icons != null) {
				if (i < icons.length && icons[i] != null) {
					ImageView img = new ImageView(BaseMapActivity.currentActivity);
					img.setImageBitmap(icons[i].createBitmap());
					rightLayout.addView(img, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
				}
			}

			// Set right icon layout visibility
			if (rightLayout.getChildCount() <= 0){
				rightLayout.setVisibility(View.GONE);
			}
			else{
				rightLayout.setVisibility(View.VISIBLE);
			}

			// Clicks on the right icons reach onClick only when a selection command exists.
			if (selection != null) {
				rightLayout.setClickable(true);
				rightLayout.setOnClickListener(this);
			}
		}
	}

	protected void refreshLeftIcons() {
		if (leftLayout != null) {
			// Remove all images just in case if icons may be added again
			if (leftLayout.getChildCount() > 0)
				leftLayout.removeAllViews();

			// Runs after the old views are cleared, so a subclass can add its own views ahead of
			// the icons.
			prepareLeftRow();

			// Add the leading images with a left position, stopping at the first missing one
			for (int i=0;iconPositions!=null&&i<iconPositions.length&&iconPositions[i]==0&&icons!=null&&i<icons.length&&icons[i]!=null;i++) {
				ImageView img = new ImageView(BaseMapActivity.currentActivity);
				img.setImageBitmap(icons[i].createBitmap());
				leftLayout.addView(img, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			}

			// Set left icon layout visibility
			if (leftLayout.getChildCount() <= 0)
				leftLayout.setVisibility(View.GONE);
			else
				leftLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * @return if the item is enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}
	/**
	 * @return the backgroundRes
	 */
	public int getBackgroundRes() {
		return backgroundRes;
	}

	public boolean isIconVisible() {
		return iconRes != 0;
	}

	public int getIconRes() {
		return iconRes;
	}

	public int getState() {
		return state;
	}
	
	public int getExtraWidth() {
		return 0;
	}
	
	public int getExtraHeight() {
		return 0;
	}

	@Override
	public void onClick(View v) {
		// The view id equals the row id, since the row and the right layout share it.
		int id = v.getId();
		listener.setSelectedIndex(id);
		listener.getSelectedItem().setCompact(false);
		ActionListener al = listener.getActionListener();
		if (al != null) {
			// The pressed state is cleared before the action runs; without an ActionListener only
			// the selection changes.
			v.setPressed(false);
			al.onAction(selection, listener);
		}
	}

	public void onClear() {
	}

	/**
	 * Redraws the text of a row that is already built, e.g. after onClear changed it.
	 */
	public void rebuild() {
		refreshTextRow();
	}

	public boolean isCollapsed() {
		return false;
	}

}
