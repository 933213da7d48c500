/*
 * Moves the primary, secondary and optional fallback lists to a shared point in time and exposes
 * them as one sequence. setCurrentTime pushes a date into each list, then recomputes the overlap
 * bounds that itemAt and getCount both read. selectPrevious and selectNext probe each list for the
 * neighbouring departure, loading the adjacent day when a list has none, and move to the closer
 * candidate. findMatchingJourney maps a journey read from the secondary source to the primary
 * entry whose first or last part has the same priority or rank.
 */
package de.talnolor.j2me;

import de.talnolor.android.RequestSession;
import java.util.Calendar;

/**
 * Merges up to three departure lists into one index space. Primary entries between startIndex and
 * endIndex fall inside the secondary list's time window and are replaced by the secondary entries.
 * When a fallback list is present, it takes the primary's place in itemAt and getCount.
 */
public final class TimeNavigator
{
	/**
	 * First primary index whose time is at or after the secondary window's earliest time. From
	 * here up to endIndex, primary entries are hidden behind the secondary block.
	 */
	private int startIndex = 0;
    /**
     * First primary index, from startIndex on, whose time is past the window's latest time. It
     * equals the primary count when no entry lies past the window.
     */
    private int endIndex = 0;
    /**
     * Last date accepted by setCurrentTime, and null until its first call. Lists set later are
     * moved to this date.
     */
    private TalnolorTime currentTime = null;
    TripRequest host;
	private DataLoader primaryList;
    private ScheduleWindow secondaryList;
    /**
     * When set, this list replaces the primary list for entries outside the secondary block. The
     * bounds still come from the primary list.
     */
    private RequestSession fallbackList;
    
    public
    TimeNavigator (
    		TripRequest host,
    		ScheduleWindow secondaryList,
    		DataLoader primaryList,
    		RequestSession fallbackList
    	)
    {
    	this.host = host;
    	this.primaryList = primaryList;
    	this.secondaryList = secondaryList;
    	this.fallbackList = fallbackList;
    }
    
    /**
     * Recomputes both bounds in one forward scan of the primary list, turning each entry's
     * revision and first span into a time. Example: primary entries at 08:00, 09:00, 10:00 and
     * 11:00 with a window of 08:30 to 10:15 give startIndex 1 and endIndex 3. Without both lists,
     * the old bounds are kept.
     */
    private void
    updateBounds (
    )
    {
    	if (primaryList == null || secondaryList == null)
    	{
    		return;
    	}
    	
    	// Both bounds default to the primary count. If no entry reaches the window, nothing is
    	// hidden and the secondary block follows all primary entries.
    	startIndex = primaryList.getRoot ().getActiveCount ();
    	endIndex = primaryList.getRoot ().getActiveCount ();
    	
        int i = 0;
        for (; i < primaryList.getRoot ().getActiveCount (); i++)
        {
            Departure  item = primaryList.getRoot ().getEntry (i);
            
            TalnolorTime dep = 
            		LocaleTimeUtil.createDateTime
            			(
            					item.getRevision (),
            					item.getSpan (0)
            			);
            
            if (dep.getMinutes () >= secondaryList.getEarliest ().getMinutes ())
            {
                startIndex = i;
                
                break;
            }
        }
		
        // Continues from where the first loop stopped, so endIndex is never below startIndex.
        for (; i < primaryList.getRoot ().getActiveCount (); i++)
        {
            Departure item = primaryList.getRoot ().getEntry (i);
            
            TalnolorTime dep =
            		LocaleTimeUtil.createDateTime 
            			(
            					item.getRevision (),
            					item.getSpan (0)
            			);
            
            if (dep.getMinutes () > secondaryList.getLatest ().getMinutes ())
            {
                endIndex = i;
                return;
            }
        }
	}
    
    public BinaryDataReader
    getSourceDirection (
    )
    {
    	return 
    			primaryList != null ? 
    					primaryList.data : null;
    }
    
    public BinaryDeparture	
    findMatchingJourney (
    		BinaryDeparture orig, 
    		boolean atBeginning
    )
    {
     	// The reader is compared by identity, so only journeys read from the secondary source can
     	// match.
     	if (orig.getReader () != getSecondarySource ())
    	{
    		return null;
    	}
    	if (primaryList == null || primaryList.getRoot () == null)
    	{
    		return null;
    	}
    	
    	int dep;
    	int route = 0;
    	
    	// At the beginning, the first part must be of kind 1 and its priority is the key.
    	// Otherwise the last part must be of kind 1 and its rank is the key.
    	if (atBeginning)
    	{    	
    		if (orig.getKind (0) != 1)
    		{
    			return null;
    		}	    	
    		dep = orig.getPriority (0);
    	}
    	else
    	{
    		route = orig.getCount () - 1;
    		if (orig.getKind (route) != 1)
    		{
    			return null;
    		}    		
    		dep = orig.getRank (route);
    	}
    	
    	// route is reused here to hold the primary entry count.
    	route = primaryList.getRoot ().getActiveCount ();
    	
        for (int i = 0; i < route; i++)
        {
            // Each primary entry is cast to BinaryDeparture. The first entry whose matching part
            // has kind 1 and the same key is returned.
            BinaryDeparture match = 
            		(BinaryDeparture) primaryList.getRoot ().getEntry (i);
            
            if (atBeginning)
            {
            	if (match.getKind (0) == 1 && 
            		dep == match.getPriority (0))
            	{
            		return match;    		
            	}
            }
            else
            {
            	int ridx = match.getCount () - 1;
            	if (match.getKind (ridx) == 1 && 
            		dep == match.getRank (ridx))
            	{
            		return match;            		
            	}
            }
        }
        return null;
    }
    
    public void
    setPrimaryList (
    		DataLoader connections
    )
    {
        primaryList = connections;
        // Moves the new list to the current time before updateBounds reads its entries.
        if (primaryList != null && currentTime != null)
        {
            primaryList.
            	updateForDate (currentTime);
        }
        
        if (primaryList == null)
        {
        	startIndex = 0;
        	endIndex = 0;
        }
        updateBounds ();
    }
    
    public void
    setSecondaryList (
    		ScheduleWindow secondary
    )
    {
        secondaryList = secondary;
        if (secondaryList != null && currentTime != null)
        {
            secondaryList.accept (currentTime);
        }
        
        // updateBounds returns early without a secondary list, so the bounds are cleared here.
        if (secondaryList == null)
        {
        	startIndex = 0;
        	endIndex = 0;
        }
        updateBounds ();
    }


    public void
    setCurrentTime (
    		TalnolorTime date
    )
    {
        // Returns at once when the minute value is unchanged, so repeated calls do not reload the
        // lists. The first call always proceeds because currentTime starts null.
        if (currentTime != null && date.getMinutes () == currentTime.getMinutes ())
        {
            return;
        }
        
        if (fallbackList != null) 
        {
        	fallbackList.updateConfig (date);
        }
        
        if (primaryList != null) 
        {
        	primaryList.updateForDate (date);
        }
        
        if (secondaryList != null) 
        {
        	secondaryList.accept (date);
        }
        
        // Bounds are recomputed only after every list has moved. currentTime is stored last, so
        // the guard above compares against the previous date.
        updateBounds ();
        
        currentTime = date;
    }
    
    public Departure
    itemAt (
    		int index
    )
    {
        // Indices before startIndex map one to one onto the fallback list if present, otherwise
        // onto the primary list. Without a secondary list, every index maps this way.
        if (secondaryList == null || index < startIndex)
        {
        	return fallbackList != null ? 
        			fallbackList.getResult ().getEntry (index) :
        				primaryList.getRoot ().getEntry (index);
        }
        
        // With only a secondary list, the index maps straight onto its entries.
        if (primaryList == null && fallbackList == null)
        {
        	return secondaryList.getConnectionSet ().getEntry (index);
        }
        
        if (index < startIndex + secondaryList.getConnectionSet ().getActiveCount ())
        {
            return secondaryList.getConnectionSet ().getEntry (index - startIndex);
        }
        
        // Past the secondary block, the index skips the hidden range. With startIndex 1, four
        // secondary entries and endIndex 3, index 5 becomes 5 - 5 + 3 = 3.
        if (fallbackList != null)
        {
        	index -= startIndex + secondaryList.getConnectionSet ().getActiveCount ();
        	index += endIndex;
        	
            return fallbackList.getResult ().getEntry (index);
        }
        
        index -= startIndex + secondaryList.getConnectionSet ().getActiveCount ();
        index += endIndex;
        
        return primaryList.getRoot ().getEntry (index);
    }
    
    /**
     * Scans the merged sequence in order. It returns the first index whose revision is a later
     * day, or the same day with a first span at or after date's time value. If no item qualifies,
     * it returns 0.
     */
    public int
    indexAfter (
    		TalnolorTime date
    )
    {
    	int day = LocaleTimeUtil.toDayNumber (date);
        int mm = LocaleTimeUtil.toTimeValue (date);
        int index = 0;
        
        for (int i = 0; i < getCount (); i++)
        {
            int revision = itemAt (i).getRevision ();
            if (revision > day || (revision == day && itemAt (i).getSpan (0) >= mm))
            {
                index = i;
                return index;
            }
        }
        return index;
    }
    
    public BinaryDataReader
    getSecondarySource (
    )
    {
    	return secondaryList != null ? secondaryList.response : null;
    }
    
    public Departure
    getPrimaryItems (
    )
    {
        return 
        		primaryList != null ? 
        				primaryList.getRoot ().getPrimaryEntry () : null;
    }
    
    public int
    getCount (
    )
    {
    	// Counts the fallback or primary entries outside the hidden range, plus the secondary
    	// block. With four primary entries and the numbers above, this gives 1 + (4 - 3) + 4 = 6,
    	// matching itemAt indices 0 to 5.
    	int result = 0;
    	
        if (fallbackList != null)
        {
            result += startIndex + (fallbackList.getResult ().getActiveCount () - endIndex);
        }
        else if (primaryList != null && primaryList.getRoot () != null)
        {
            result += startIndex + (primaryList.getRoot ().getActiveCount () - endIndex);
        }
        
        if (secondaryList != null && secondaryList.getConnectionSet () != null)
        {
            result += secondaryList.getConnectionSet ().getActiveCount ();
        }
        
        return result;
    }
    
    TalnolorTime
    getCurrentTime (
    )
    {
    	return currentTime;
    }
    
    /**
     * Returns true without moving when the fallback list reports earlier connections. Otherwise it
     * takes the previous departure from each of the secondary and primary lists and moves to the
     * later one through setCurrentTime. It returns false when neither list has an earlier
     * departure.
     */
    public synchronized boolean
    selectPrevious (
    )
    {
        if (fallbackList != null && fallbackList.hasEarlierConnections ())
        {
            return true;
        }
        
        TalnolorTime secDate = null;
        
        if (secondaryList != null)
        {
            TalnolorTime currentKey = secondaryList.getConnectionSet ().getCurrentDate ();
            secDate = secondaryList.getConnectionSet ().previousDeparture (currentKey);
            
            // With no earlier departure on the current date, it loads the previous day from
            // midnight and reads its last entry's time. It then reloads the current date, so the
            // list ends where it started.
            if (secDate == null)
            {
                TalnolorTime key = (LocaleTimeUtil.fromDayNumber (LocaleTimeUtil.toDayNumber (currentKey) - 1));
                
                //Start of the previous day
                key.setField (Calendar.HOUR_OF_DAY, 0);
                key.setField (Calendar.MINUTE, 0);
                
                secondaryList.accept (key);
                
                if (secondaryList.getConnectionSet ().getActiveCount () != 0)
                {
                	Departure lastItem = 
                			secondaryList.getConnectionSet ()
                        	.getEntry (secondaryList.getConnectionSet ().getActiveCount () - 1);
                    
                	secDate =
                			LocaleTimeUtil.createDateTime
                				(
                						lastItem.getRevision (),
                						lastItem.getSpan (0)
                				);
                }
                else
                {
                    secDate = null;
                }
                
                secondaryList.accept (currentKey);
            }
        }
        
        TalnolorTime priDate = null;
        
        if (primaryList != null)
        {
            TalnolorTime currentKey = primaryList.getRoot ().getCurrentDate ();
            priDate = primaryList.getRoot ().previousDeparture (currentKey);
            
            if (priDate == null)
            {
            	TalnolorTime key = LocaleTimeUtil.fromDayNumber (LocaleTimeUtil.toDayNumber (currentKey) - 1);
                
            	//Start of the previous day
            	key.setField (Calendar.HOUR_OF_DAY, 0);
                key.setField (Calendar.MINUTE, 0);
                
                primaryList.updateForDate (key);
                
                if (primaryList.getRoot ().getActiveCount () != 0)
                {
                    Departure lastItem = primaryList.getRoot ().
                    	getEntry (primaryList.getRoot ().getActiveCount () - 1);
                    
                    priDate = LocaleTimeUtil.createDateTime (lastItem.getRevision (), lastItem.getSpan (0));
                }
                else
                {
                	priDate = null;
                }
                
                primaryList.updateForDate (currentKey);
            }
        }
        
        // A primary candidate inside the secondary window is dropped, because those primary
        // entries are hidden behind the secondary block.
        if (secDate != null && priDate != null && priDate.getMinutes () <= secondaryList.getLatest ().getMinutes () && priDate.getMinutes () >= secondaryList.getEarliest ().getMinutes ())
        {
        	priDate = null;
        }
        
        // Keeps the later candidate, the one nearest the current time, and keeps the secondary
        // candidate on equal minutes. For example, secondary 09:40 and primary 09:10 give 09:40.
        if (secDate == null || (priDate != null && priDate.getMinutes () > secDate.getMinutes ()))
        {
            secDate = priDate;
        }
        
        if (secDate != null)
        {
            setCurrentTime (secDate);
            return true;
        }
        
        return false;
    }
    
    /**
     * Mirrors selectPrevious going forward. It probes nextDeparture, uses the next day's first
     * entry when a list has none, and moves to the earlier candidate.
     */
    public synchronized boolean
    selectNext (
    )
    {
        if (fallbackList != null && fallbackList.hasLaterConnections ())
        {
            return true;
        }
        
        TalnolorTime secDate = null;
        if (secondaryList != null)
        {
            TalnolorTime currentKey = secondaryList.getConnectionSet ().getCurrentDate ();
            
            secDate = secondaryList.getConnectionSet ().nextDeparture (currentKey);
            
            if (secDate == null)
            {
            	TalnolorTime key = LocaleTimeUtil.fromDayNumber (LocaleTimeUtil.toDayNumber (currentKey) + 1);
            	
            	//Start of the next day
                key.setField (Calendar.HOUR_OF_DAY, 0);
                key.setField (Calendar.MINUTE, 0);
                
                secondaryList.accept (key);
                
                if (secondaryList.getConnectionSet ().getActiveCount () != 0)
                {
                    Departure firstItem = secondaryList.getConnectionSet ().getEntry (0);
                    secDate = 
                    		LocaleTimeUtil.createDateTime 
                    			(
                    					firstItem.getRevision (),
                    					firstItem.getSpan (0)
                    			);
                }
                else
                {
                    secDate = null;
                }
                
                secondaryList.accept (currentKey);
            }
        }
        
        TalnolorTime priDate = null;
        
        if (primaryList != null)
        {
            TalnolorTime currentKey = primaryList.getRoot ().getCurrentDate ();
            
            priDate = primaryList.getRoot ().nextDeparture (currentKey);
            
            if (priDate == null)
            {
            	TalnolorTime key = LocaleTimeUtil.fromDayNumber (LocaleTimeUtil.toDayNumber (currentKey) + 1);
            	
            	//Start of the next day
                key.setField (Calendar.HOUR_OF_DAY, 0);
                key.setField (Calendar.MINUTE, 0);
                
                primaryList.updateForDate (key);
                
                if (primaryList.getRoot ().getActiveCount () != 0)
                {
                    Departure firstItem = primaryList.getRoot ().getEntry (0);
                    
                    priDate = 
                    		LocaleTimeUtil.createDateTime 
                    			(
                    					firstItem.getRevision (), 
                    					firstItem.getSpan (0)
                    			);
                }
                else
                {
                	priDate = null;
                }
                
                primaryList.updateForDate (currentKey);
            }
        }
        // A primary candidate inside the secondary window is dropped, as in selectPrevious.
        if (secDate != null && priDate != null && priDate.getMinutes () <= secondaryList.getLatest ().getMinutes () && priDate.getMinutes () >= secondaryList.getEarliest ().getMinutes ())
        {
        	priDate = null;
        }
        if (secDate == null || (priDate != null && priDate.getMinutes () < secDate.getMinutes ()))
        {
            secDate = priDate;
        }
        if (secDate != null)
        {
            setCurrentTime (secDate);
            return true;
        }
        return false;
    }
    
    public TripRequest
    getOwner (
    )
    {
    	return host;
    }
    
    public boolean
    hasFallback (
    )
    {
        return fallbackList != null;
    }
}
