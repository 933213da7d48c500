/*
 * Builds the Android views for a form screen: a vertical root holding a header and a footer that
 * start hidden, with a scroll view between them taking the remaining height. Subclasses hand in
 * rows of RouteItemView through setItems, setCommands, setSecondaryCommands and setDefaultItem.
 * Each setter stores its array, then runs an updater on the UI thread and waits for it. Clicks,
 * focus gains and long presses on row views take the view id as the selected index and pass a
 * command to the action listener, which setActionListener wraps in a FormActionListener. A Timer
 * is restarted in onShow and cancelled in onHide; it runs a VisibleItemsUpdater every 800 ms while
 * refreshItems has entries.
 */
package de.talnolor.j2me;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.talnolor.android.dbcairo.R;
import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.ViewScreen;

import java.util.Timer;
import java.util.Vector;

public class FormScreen extends ViewScreen implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, View.OnLongClickListener {
    /**
     * Shared by all forms and sent with an empty label to the action listener whenever a row view
     * gains focus.
     */
    protected static final Command focusCommand = new Command("", Command.SCREEN, 2);
    /**
     * Shared by all forms and sent to the action listener when a row view is clicked.
     */
    protected static final Command okCommand = new Command(LocaleTimeUtil.translate("CMD_OK"), Command.OK, 0);
    /**
     * Set from the root layout's size in onHide, so both stay 0 until some form has been hidden.
     * They are static, so the last form hidden sets them.
     */
    public static int screenHeight = 0;
    public static int screenWidth = 0;
    /**
     * The constructor adds six of these commands to the screen; backCommand, exitCommand and
     * quitCommand are only created here. quitCommand and exitCommand share a label and priority 30
     * but differ in command type.
     */
    protected final Command backCommand = new Command(LocaleTimeUtil.translate("CMD_BACK"), Command.BACK, 1);
    protected final Command confirmCommand = new Command(LocaleTimeUtil.translate("CNF_CAP"), Command.SCREEN, 39);
    protected final Command crTitleCommand = new Command(LocaleTimeUtil.translate("CR_TITEL"), Command.SCREEN, 31);
    protected final Command exitCommand = new Command(LocaleTimeUtil.translate("CMD_QUIT"), Command.EXIT, 30);
    protected final Command followCommand = new Command(LocaleTimeUtil.translate("FOLLOW_ASSISTANT"), Command.SCREEN, 33);
    protected final Command infoCommand = new Command(LocaleTimeUtil.translate("INFO_ABOUT"), Command.SCREEN, 40);
    protected final Command localRequestCommand = new Command(LocaleTimeUtil.translate("REQ_LOCAL"), Command.SCREEN, 32);
    protected final Command quitCommand = new Command(LocaleTimeUtil.translate("CMD_QUIT"), Command.SCREEN, 30);
    protected final Command titleCommand = new Command(LocaleTimeUtil.translate("REQ_TITLE"), Command.SCREEN, 34);
    LinearLayout contentLayout = null;
    /**
     * Rows set by setCommands and setSingleItem.
     */
    RouteItemView[] commands = null;
    /**
     * Rows set by setItems; the selected index and the ids of row views index into this array.
     */
    RouteItemView[] items = null;
    RouteItemView[] secondaryCommands = null;
    protected int itemCount = 0;
    /**
     * updateSelection uses these layouts whenever the array is non-empty and falls back to
     * defaultLayout otherwise.
     */
    LinearLayout[] layouts = null;
    ScrollView scrollView = null;
    LinearLayout headerLayout = null;
    LinearLayout footerLayout = null;
    /**
     * Holds RouteItemView entries: setConfiguration casts each one, and restartRefreshTimer
     * schedules updates only when the vector is non-empty.
     */
    Vector refreshItems = new Vector();
    protected LinearLayout rootLayout = null;
    protected boolean showHeader = false;
    private RouteItemView defaultItem = null;
    private LinearLayout defaultLayout = null;
    /**
     * A cancelled java.util.Timer cannot take new tasks, so restartRefreshTimer swaps in a fresh
     * one instead of reusing it.
     */
    private Timer refreshTimer = new Timer();
    /**
     * -1 means no selection; setItems turns -1 into 0, and setDefaultItem sets it back to -1.
     */
    private int selectedIndex = -1;
    protected boolean fillHeight = true;
    protected boolean fillWidth = true;
    protected boolean keepFocus = false;

    /**
     * Adds the six screen commands, then builds every view with BaseMapActivity.currentActivity as
     * its context.
     */
    public FormScreen() {
        addItem(this.followCommand);
        addItem(this.confirmCommand);
        addItem(this.crTitleCommand);
        addItem(this.localRequestCommand);
        addItem(this.infoCommand);
        addItem(this.titleCommand);
        headerLayout = new LinearLayout(BaseMapActivity.currentActivity);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setVisibility(View.GONE);
        contentLayout = new LinearLayout(BaseMapActivity.currentActivity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(1, 0, 4, 0);
        scrollView = new ScrollView(BaseMapActivity.currentActivity);
        footerLayout = new LinearLayout(BaseMapActivity.currentActivity);
        footerLayout.setOrientation(LinearLayout.VERTICAL);
        footerLayout.setVisibility(View.GONE);
        rootLayout = new LinearLayout(BaseMapActivity.currentActivity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // In these LayoutParams, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        rootLayout.setBackgroundColor(BaseMapActivity.currentActivity.getResources().getColor(R.color.BACKGROUND));
        rootLayout.addView(headerLayout, 0, new LinearLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 makes the scroll view take whatever height the header and footer
        // leave.
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        rootLayout.addView(footerLayout, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Returns the key code mapped by the screen, or 0 if mapKeyCode throws any Exception.
     */
    public static int getIntSafe(ViewScreen viewScreen, int i) {
        try {
            return viewScreen.mapKeyCode(i);
        } catch (Exception e) {
            return 0;
        }
    }

    void updateSelection() {
        LinearLayout[] linearLayoutArr = null;
        // With neither item layouts nor a default layout, nothing is updated.
        if (this.layouts != null && this.layouts.length > 0) {
            linearLayoutArr = this.layouts;
        } else if (this.defaultLayout != null) {
            linearLayoutArr = new LinearLayout[]{this.defaultLayout};
        }
        if (linearLayoutArr != null) {
            // Blocks the calling thread until RowsUpdater has run on the UI thread.
            BaseMapActivity.runOnUiThreadAndWait(new RowsUpdater(this, linearLayoutArr));
        }
    }

    void restartRefreshTimer() {
        // Cancelling first stops the old schedule before the new timer is set up.
        refreshTimer.cancel();
        refreshTimer = new Timer();
        if (refreshItems.size() > 0) {
            // The first run happens right away and then repeats every 800 ms. With no refresh
            // items, the new timer stays idle.
            refreshTimer.schedule(new UiTimerTask(new VisibleItemsUpdater(this)), 0, 800);
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Refreshing resumes each time the screen is shown, after the base class has handled the
        // show.
        this.restartRefreshTimer();
    }

    @Override
    public void setConfiguration(Configuration configuration) {
        // Each refresh item is cleared and rebuilt before the base class receives the new
        // configuration.
        for (int i = 0; i < this.refreshItems.size(); i++) {
            RouteItemView item = (RouteItemView) this.refreshItems.elementAt(i);
            item.onClear();
            item.rebuild();
        }
        super.setConfiguration(configuration);
    }

    @Override
    public void setActionListener(ActionListener listener) {
        // The listener the base class stores is the FormActionListener wrapped around the given
        // one, not the given one itself.
        super.setActionListener(new FormActionListener(this, listener));
    }

    protected void setCommands(RouteItemView[] commands) {
        this.commands = commands;
        // Blocks until ChildViewsUpdater has run on the UI thread.
        BaseMapActivity.runOnUiThreadAndWait(new ChildViewsUpdater(this));
    }

    protected void setItems(RouteItemView[] newItems, int i) {
        this.items = newItems;
        // The index is not checked against the new array. setItems(rows, -1) selects 0, while
        // setItems(rows, 5) with three rows keeps 5, and getSelectedItem then returns null.
        setSelectedIndex(i == -1 ? 0 : i);
        BaseMapActivity.runOnUiThreadAndWait(new LayoutRefresher(this));
    }

    protected void setSelectedIndex(final int n) {
        this.selectedIndex = n;
    }

    protected void setSingleItem(RouteItemView item) {
        // The item becomes the only command row; items stays as it was.
        setCommands(new RouteItemView[]{item});
    }

    protected void setSecondaryCommands(RouteItemView[] secondaryCommands) {
        this.secondaryCommands = secondaryCommands;
        // Blocks until FooterRefresher has run on the UI thread.
        BaseMapActivity.runOnUiThreadAndWait(new FooterRefresher(this));
    }

    @Override
    public View getView() {
        return this.rootLayout;
    }

    protected void addColoredItem(RouteItemView item) {
        // Gives the item a single line color and makes it the only secondary command, replacing
        // any earlier ones.
        item.setLineColors(new int[]{16777215});
        setSecondaryCommands(new RouteItemView[]{item});
    }

    protected void setItemsKeepSelection(RouteItemView[] newItems) {
        // Passes the current index on, so a selection of -1 becomes 0.
        setItems(newItems, this.selectedIndex);
    }

    /**
     * Clears the selection and builds the default row as view 0. updateSelection() shows it only when no
     * item layouts exist.
     */
    protected void setDefaultItem(RouteItemView item) {
        this.defaultItem = item;
        this.setSelectedIndex(-1);
        this.defaultLayout = this.defaultItem.createView(0);
        this.updateSelection();
    }

    protected void selectItem(RouteItemView item) {
        // Matches by reference, not by equals. The first match wins, and the selection is left
        // alone when the item is not in items or items is null.
        for (int i = 0; this.items != null && i < this.items.length; ++i) {
            if (item == this.items[i]) {
                this.setSelectedIndex(i);
                break;
            }
        }
    }

    @Override
    protected void onHide() {
        super.onHide();
        // Stops the refresh timer; restartRefreshTimer in onShow replaces it.
        refreshTimer.cancel();
        screenWidth = rootLayout.getWidth();
        screenHeight = rootLayout.getHeight();
    }

    protected RouteItemView getItemAt(int n) {
        // Expects items to be set; an index outside 0..length-1 gives null.
        return (n >= 0 && n < this.items.length) ? this.items[n] : null;
    }

    @Override
    public void onClick(final View view) {
        // The view id is used as the index into items, so each row view must carry its row index
        // as its id.
        this.setSelectedIndex(view.getId());
        // The clicked item is expanded before the ok action is sent.
        this.getSelectedItem().setCompact(false);
        final ActionListener actionListener = this.getActionListener();
        if (actionListener != null) {
            // The pressed state is cleared and okCommand sent only when a listener is set.
            view.setPressed(false);
            actionListener.onAction(okCommand, this);
        }
    }

    @Override
    public void onFocusChange(final View view, final boolean b) {
        // Losing focus is ignored; only gaining focus changes the selection.
        if (b) {
            this.setSelectedIndex(view.getId());
            final ActionListener actionListener = this.getActionListener();
            if (actionListener != null) {
                actionListener.onAction(focusCommand, this);
            }
        }
    }

    @Override
    public boolean onKey(final View view, final int n, final KeyEvent keyEvent) {
        // Returning false leaves every key event to the default handling.
        return false;
    }

    @Override
    public boolean onLongClick(final View view) {
        this.setSelectedIndex(view.getId());
        final Vector actionItems = this.getActionItems();
        // With no action items, the long press is not consumed and default handling goes on.
        if (actionItems.size() < 1) {
            return false;
        }
        final String[] array = new String[actionItems.size()];
        for (int i = 0; i < actionItems.size(); ++i) {
            array[i] = ((Command) actionItems.elementAt(i)).getLabel();
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(BaseMapActivity.currentActivity);
        // The same vector goes to SelectionClickListener, so the chosen position maps back to the
        // Command whose label was at that position.
        builder.setCancelable(true).setItems(array, new SelectionClickListener(this, actionItems));
        builder.create().show();
        return true;
    }

    @Override
    public void invalidateView() {
        super.invalidateView();
    }

    @Override
    public View getFocusView() {
        // Focus goes to the content layout rather than to the root.
        return contentLayout;
    }

    protected int getSelectedIndex() {
        return this.selectedIndex;
    }

    protected RouteItemView getSelectedItem() {
        // Null when items is null, the index is negative, or the index is past the end.
        return (this.items == null || this.selectedIndex < 0 || this.items.length <= this.selectedIndex) ? null : this.items[this.selectedIndex];
    }

    protected RouteItemView[] getItems() {
        return this.items;
    }

    protected int getItemCount() {
        // Returns -1, not 0, for a null or empty array: no rows gives -1, three rows gives 3.
        return (this.items != null && this.items.length > 0) ? this.items.length : -1;
    }
}
