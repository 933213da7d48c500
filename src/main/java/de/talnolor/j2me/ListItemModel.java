/*
 * Presents one fixed record as a read-only, single-entry Departure whose getters mostly ignore
 * their index argument and return a constructor field. The status value drives both the sub-item
 * limit and the flags. Rows added through addExtraRow form a one-based chain: getNextIndex walks
 * it and wraps to 0, and the getPart methods read column 0, 1 or 2 of the chosen row.
 */
package de.talnolor.j2me;

import java.util.Vector;

public class ListItemModel extends Departure
{
	/**
	 * The same value is returned by getSubItemLimit and also selects the result of getFlags.
	 */
	private int status = -1;
	private String title;
	private String subtitle;
	private String product;
	private String footer;
	private int time;
	private String detail;
	private String extra;
	private Vector extraRows;
	private String header;
	private String[] items;

	public ListItemModel(String title,String subtitle,String product,
		String footer,int rev,int time,String detail,int status,
		String extra,String header,String[] items)
	{
		this.title = title;
		this.subtitle = subtitle;
		this.product = product;
		this.footer = footer;
		// revision is inherited from Departure, not declared here.
		this.revision = rev;
		this.time = time;
		this.detail = detail;
		this.status = status;
		this.extra = extra;
		this.header = header;
		this.items = items;
	}

	@Override
	public String getPlaceholder() { return extra; }

	@Override
	public String getSubItem(int idx,int iidx) {
		// The entry index is ignored; iidx indexes the constructor's array directly, so it must
		// stay below getSubItemCount.
		return items[iidx];
	}

	@Override
	public String getLabel(int idx,boolean hdr) { return detail; }

	public void addExtraRow(String[] row)
	{
		if (extraRows == null) extraRows = new Vector();
		extraRows.addElement(row);
	}
	
	@Override
	public int getSpan(int idx) { return time; }

	@Override
	public String getTitle() { return header; }

	@Override
	public int getCount() { return 1; }
	
	@Override
	public int getKind(int idx) { return 2; }
	
	/**
	 * Returns the subtitle string, because getCode ignores its index.
	 */
	@Override
	public String getExtra(int idx) { return getCode(0); }
	
	@Override
	public boolean isReadOnly() { return true; }

	@Override
	public int getSubItemLimit() { return status; }

	@Override
	public int getSubItemCount(int index)
	{ return items == null ? 0 : items.length; }

	@Override
	public int getFlags()
	{
		// Status -2 yields -2, any positive status such as 3 yields 5, and 0 or -1 yields 0.
		return status == -2 ? -2 : (status > 0 ? 5 : 0);
	}
	
	@Override
	public String getSubtitle(int idx) { return footer; }
	@Override
	public String getCaption(int idx) { return title; }
	@Override
	public String getCode(int idx) { return subtitle; }
	@Override
	public String getShortName(int idx) { return extractWord(product); }
	@Override
	public String getKey(int idx) { return padName(product); }

	@Override
	public int getNextIndex(int idx)
	{
		// Index 0 acts as both start and end: with two rows, 0 goes to 1, 1 goes to 2, and 2 wraps
		// back to 0, while with no rows every index gives 0.
		return extraRows == null ||
			extraRows.size() == 0 || idx == extraRows.size() ? 0 : idx+1;
	}

	@Override
	public String getPartTitle(int idx)
	{ return ((String[])extraRows.elementAt(idx-1))[0]; }

	@Override
	public String getPartSubtitle(int idx)
	{ return ((String[])extraRows.elementAt(idx-1))[1]; }

	@Override
	public String getPartNote(int idx)
	{ return ((String[])extraRows.elementAt(idx-1))[2]; }
}
