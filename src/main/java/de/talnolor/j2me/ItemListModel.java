/*
 * Presents a single departure entry whose values come from the constructor. getCount reports one
 * entry, and most getters ignore their index and return empty text, fixed values or a stored
 * field. The title feeds the short name through extractWord and the key through padName. The time
 * is used as the span, and the next and previous stop numbers are used as priority and rank.
 */
package de.talnolor.j2me;

import java.util.Vector;

public class ItemListModel extends Departure
{
	private Vector sections;
	private String[] items;
	
	private String title;
	private int prevStopNr;
	private int nextStopNr;
	private int time;
	private String description;
	
	public
	ItemListModel (
		String title,
		int prevStopNr,
		int nextStopNr,
		int revision,
		int time,
		String description
	)
	{
		this.title = title;
		this.prevStopNr = prevStopNr;
		this.nextStopNr = nextStopNr;
		// revision is not declared in this class, so this sets the field declared in a superclass.
		this.revision = revision;
		this.time = time;
		this.description = description;
	}
	
	@Override
	public String
	getPlaceholder (
	)
	{
		return "";
	}

	@Override
	public String 
	getSubItem (
		int at,
		int childAt
	) 
	{
		return items [childAt];
	}

	@Override
	public String 
	getLabel (
		int at,
		boolean getTwoLines
	) 
	{
		return "";
	}

	@Override
	public int 
	getSpan (
		int at
	) 
	{
		return time;
	}

	@Override
	public String 
	getTitle (
	) 
	{
		return "";
	}

	@Override
	public int 
	getCount (
	) 
	{
		return 1;
	}

	@Override
	public int 
	getKind (
		int at
	) 
	{
		return 2;
	}

	@Override
	public String 
	getExtra (
		int at
	) 
	{
		return description == null ? "---" : description;
	}

	@Override
	public boolean 
	isReadOnly (
	) 
	{
		return false;
	}

	@Override
	public int 
	getSubItemLimit (
	) 
	{
		return -1;
	}

	@Override
	public int 
	getSubItemCount (
		int at
	) 
	{
		return items == null ? 0 : items.length;
	}

	@Override
	public int 
	getFlags (
	) 
	{
		return 0;
	}

	@Override
	public String 
	getSubtitle (
		int at
	) 
	{
		return "";
	}

	@Override
	public String 
	getCaption (
		int at
	) 
	{
		return "";
	}

	@Override
	public String 
	getCode (
		int at
	) 
	{
		return "---";
	}

	@Override
	public String 
	getShortName (
		int at
	) 
	{
		return extractWord (title);
	}

	@Override
	public String 
	getKey (
		int at
	) 
	{
		return padName (title);
	}

	@Override
	public int 
	getNextIndex (
		int at
	) 
	{
		// Steps to the next part number and wraps to 0 after the last one. With three sections, at
		// 1 gives 2 and at 3 gives 0; a null or empty sections always gives 0.
		return sections == null || sections.size () == 0 || at == sections.size () ? 0 : at + 1;
	}

	@Override
	public String 
	getPartTitle (
		int at
	) 
	{
		// Part numbers start at 1, so part at reads sections element at - 1. That element is a
		// String array holding title, subtitle and note at positions 0, 1 and 2.
		return ((String[]) sections.elementAt (at - 1))[0];
	}

	@Override
	public String 
	getPartSubtitle (
		int at
	) 
	{
		return ((String[]) sections.elementAt (at - 1))[1];
	}

	@Override
	public String 
	getPartNote (
		int at
	) 
	{
		return ((String[]) sections.elementAt (at - 1))[2];
	}

	@Override
	public int 
	getPriority (
		int at
	) 
	{
		return nextStopNr;
	}
	
	@Override
	public int 
	getRank (
		int at
	) 
	{
		return prevStopNr;
	}
}
