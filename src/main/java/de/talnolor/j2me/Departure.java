/*
 * Keeps a table of rows whose content comes from subclasses through the abstract per-row getters.
 * The base class caches, per row, a loaded Vector, a selected index and a last index. These caches
 * are allocated lazily with length getCount() and are tied to the revision seen when the vectors
 * were first allocated: once getRevision() differs, isLoaded calls reset and every cache is
 * dropped. Rows of kind LIST_BUTTON count as unloaded until setVector fills them, which
 * isComplete, getSelectedIndex and getLastIndex rely on. Helpers also cut and pad strings around
 * the MARKER character.
 */
package de.talnolor.j2me;

import java.util.Vector;

public abstract class Departure {
	/**
	 * Kind value for rows that need a loaded Vector; isComplete checks only rows of this kind, and
	 * while unloaded they get -1 indices.
	 */
	public static final int LIST_BUTTON = 2;

	public static final String MARKER = "#";

	private Vector[] vectors;
	private int selectedIndices[];
	private int lastIndices[];
	/**
	 * Revision captured when vectors was allocated; reset sets it to -1, so isLoaded keeps
	 * reporting false until setVector allocates again.
	 */
	private int cachedRevision;
	protected int revision = 0;

	public Vector getVector(int row) {
		return vectors[row];
	}

	public boolean isLoaded(int row) {
		// A changed revision makes the cached data stale, so everything is dropped and the row
		// reports unloaded even if a vector was stored.
		if (cachedRevision != getRevision()) {
			reset();
			return false;
		}
		return (vectors != null) && (vectors[row] != null);
	}

	public int getDepth(int row) {
		return -1;
	}

	public String getPlaceholder()
	{
		return "---";
	}

	public abstract String getSubItem(int row, int column);

	public abstract String getLabel(int size, boolean cancelAllowed);

	// Returns the leading run of letters and dashes that follows the marker.
	protected String extractWord(String data) {
		// Without a marker indexOf gives -1, so the +1 starts at 0 and the whole string is
		// scanned; for "ab#Foo-bar baz" the result is "Foo-bar".
		data = data.substring(data.indexOf(MARKER) + 1);
		int i;
		for (i = 0; i < data.length(); i++) {
			char c = Character.toLowerCase(data.charAt(i));
			// Stops at the first lowercased character that is neither a-z nor a dash and not above
			// U+00C0, so accented letters are kept.
			if (((c < 'a') || (c > 'z')) && (c != '-') && (c <= '\u00c0'))
				break;
		}
		return data.substring(0, i);
	}

	public void setVector(Vector value, int row) {
		if (vectors == null) {
			cachedRevision = getRevision();
			// The length is fixed by getCount() at first allocation, so row must stay below that
			// count until reset.
			vectors = new Vector[getCount()];
		}
		vectors[row] = value;
	}

	public abstract int getSpan(int row);

	public abstract String getTitle();

	// Cuts the name at the marker and pads it to at least 8 characters.
	protected String padName(String name) {
		int index = name.indexOf(MARKER);
		if (index != -1)
			name = name.substring(0, index);
		StringBuffer summary = new StringBuffer(name);
		while (summary.length() < 8)
			summary.append(" ");
		return summary.toString();
	}

	public abstract int getCount();

	public abstract int getKind(int row);

	public abstract String getExtra(int row);

	public abstract boolean isReadOnly();

	public abstract int getSubItemLimit();

	public abstract int getSubItemCount(int row);

	public void setRevision(int rev) {
		revision = rev;
	}

	public abstract int getFlags();

	public String getDescription(int row) {
		return "---";
	}

	public int getInitialIndex() {
		return -1;
	}

	public abstract String getSubtitle(int row);

	public int getOffset() {
		return 0;
	}

	public abstract String getCaption(int row);

	public void setSelectedIndex(int value, int row) {
		if (selectedIndices == null)
			selectedIndices = new int[getCount()];
		selectedIndices[row] = value;
	}

	public abstract String getCode(int row);

	public void setLastIndex(int value, int row) {
		if (lastIndices == null)
			lastIndices = new int[getCount()];
		lastIndices[row] = value;
	}

	public abstract String getShortName(int row);

	public int getRevision() {
		return revision;
	}

	public abstract String getKey(int row);

	public abstract int getNextIndex(int row);

	public String joinNames() {
		StringBuffer codeStringBuffer = new StringBuffer("");
		for (int i = 0; i < getCount(); i++) {
			String sName = getShortName(i);
			if (sName != null)
				codeStringBuffer.append(" ").append(sName);
		}
		// Each name was prefixed with a space, so trimming removes the leading one: names "A",
		// null, "B" give "A B".
		codeStringBuffer = new StringBuffer(codeStringBuffer.toString().trim());
		return codeStringBuffer.toString();
	}

	public abstract String getPartTitle(int part);

	public boolean isComplete() {
		// With no vectors stored the table is never complete; after a revision change the first
		// isLoaded call returns false and ends the loop before vectors is read again.
		if (vectors != null) {
			for (int i = 0; i < vectors.length; i++)
				if ((getKind(i) == LIST_BUTTON) && !isLoaded(i))
					return false;
			return true;
		}
		return false;
	}

	public abstract String getPartSubtitle(int part);

	public void reset() {
		vectors = null;
		selectedIndices = null;
		lastIndices = null;
		cachedRevision = -1;
	}

	public abstract String getPartNote(int part);

	public int getWeight(int row) {
		return -1;
	}

	public int getPriority(int row) {
		return 0;
	}

	public int getRank(int row) {
		return 0;
	}

	public boolean isFlagged(int row) {
		return false;
	}

	// Collapses runs of spaces in the key and trims it.
	public String getCollapsedKey(int row) {
		String keys = getKey(row);
		StringBuffer sb = new StringBuffer(keys);
		int index = 0;
		while (true) {
			keys = sb.toString();
			// Each pass deletes one character of the first double space, so "a   b " shrinks to "a
			// b " and trim then gives "a b".
			index = keys.indexOf("  ");
			if (index == -1)
				break;
			sb.deleteCharAt(index);
		}
		keys = sb.toString().trim();

		return keys;
	}
	
	public int getSelectedIndex(int row)
	{
		// -1 marks an unloaded list row; before any setSelectedIndex call the default is 0.
		return (getKind(row) == LIST_BUTTON) && !isLoaded(row) ? -1 : ((selectedIndices == null) ? 0 : selectedIndices[row]);
	}
	
	public int getLastIndex(int row)
	{
		// Without a stored last index the default is the last position in the row's vector, for
		// example 4 for five elements, so that vector must already be set.
		return (getKind(row) == LIST_BUTTON) && !isLoaded(row) ? -1 : ((lastIndices == null) ? (vectors[row].size() - 1) : lastIndices[row]);
	}
}
