/*
 * A toggle row that shows or hides a group of route item views. When collapsed it shows the more
 * text and disables every item. When expanded it shows the less text and enables them all.
 * setCompact(true) forces it open, and setCompact(false) flips it.
 */
package de.talnolor.j2me;

import java.util.Vector;

public class MoreLessItem extends RouteItemView {
    private Vector items;
    private boolean expanded = false;
    private String moreText = "";
    private String lessText = "";

    public MoreLessItem(String moreText, String lessText, boolean expand, Vector viewItems) {
        super(expand ? moreText : lessText);
        this.moreText = moreText;
        this.lessText = lessText;
        expanded = expand;

        setItems(viewItems);
        refresh(expanded);
    }

    public MoreLessItem(boolean expand, Vector viewItems) {
        this(LocaleTimeUtil.translate("CR_MORE"), LocaleTimeUtil.translate("CR_LESS"), expand, viewItems);
    }

    /**
     * For three items, the first two get TA_GROUP_MEMBER and the third gets TA_GROUP_LAST; an
     * empty vector styles nothing.
     */
    private void setItems(Vector viewItems) {
        items = viewItems;
        RouteItemView it;
        for (int i = 0; i < items.size(); i++) {
            if (i == items.size() - 1) {
                it = (RouteItemView) items.get(i);
                it.setStyleQuiet("TA_GROUP_LAST");
            } else {
                it = (RouteItemView) items.get(i);
                it.setStyleQuiet("TA_GROUP_MEMBER");
            }
        }
    }

    /**
     * Reads the expanded field to choose the header line, icon and style, then gives every item an
     * enabled flag equal to it. This overwrites the text passed to the super constructor.
     */
    private void refresh(boolean enabled) {
        if (expanded) {
            setLine(lessText);
            setLeftIcon(new IconSprite("buttons", "WENIGER"));
            setStyleQuiet("TA_GROUP_TOP");
        } else {
            setLine(moreText);
            setLeftIcon(new IconSprite("buttons", "MEHR"));
            setStyleQuiet("TA_GROUP");
        }

        // needs to be enabled when not collapsed
        for (int i = 0; i < items.size(); i++) {
            ((RouteItemView) items.elementAt(i)).setEnabled(expanded);
        }
    }

    /**
     * Starting collapsed, two calls with false first open the row and then close it; a call with
     * true leaves it open.
     */
    @Override
    public void setCompact(boolean compact) {
        if (compact) {
            expanded = compact;
        } else {
            expanded = !expanded;
        }
        refresh(expanded);
    }

    public boolean isExpanded() {
        return expanded;
    }
}
