package de.talnolor.j2me;

import de.talnolor.android.TripDataModel;
import de.timetable.request.data.RequestList;
import de.timetable.request.data.RequestTask;

/**
 * Departure list; each entry has a time of day in getSpan(0) and is flagged per day number
 * relative to offset.
 */
public final class DepartureSchedule {
  /**
   * Verbindungseintraege mit Code (alle)
   */
  private Departure [] entries;
  /**
   * Wert fuer Intervallanfang
   */
  private int offset;
  /**
   * Wert fuer Intervallende
   */
  private int range;
  /**
   * Verbindungseintraege mit Code (dieses Intervall und Abfahrt)
   */
  private Departure[] activeEntries;
  /**
   * Tageszeit fuer activeEntries
   */
  private TalnolorTime currentDate;
  /**
   * gesammte Anzahl der Verbindungen
   */
  private int entryCount;
  /**
   * aktuelle Anzahl der Verbindungen
   */
  private int activeCount = -1;

  /**
   * gibt an, ob alle Verbindungen ungefiltert uebernommen werden
   */
  private boolean unfiltered;

  /**
   * primaerer Eintrag, falls vorhanden
   */
  private Departure primaryEntry = null;

  public DepartureSchedule(RequestList v) {
    // Only this constructor sets unfiltered and nothing here clears it, so such a schedule always
    // shows every entry unfiltered.
    unfiltered = true;
    entryCount = v.size();
    entries = new Departure[entryCount];
    for (int i = 0; i < entryCount; i++) {
      RequestTask p = v.get(i);
      entries[i] = new TripDataModel(p, i);
      p.release();
    }
  }

  public DepartureSchedule(BinaryDataReader is) {
    offset = is.getStartDate();
    range = is.getEndDate();
    entryCount = is.getRecordTotal();
    entries = new Departure[entryCount];
    for (int i = 0; i < entryCount; i++) {
      entries[i] = new BinaryDeparture(is, i);
    }
    int primaryIndex = is.getPrimaryIndex();
    // -1 means no primary entry; otherwise it indexes entries.
    if (primaryIndex != -1) {
        primaryEntry = entries[primaryIndex];
    }
  }

  /**
   * sucht den ersten Verbindungsindex mit Abfahrt ab der gesuchten Zeit
   * @param time gesuchte Zeit
   * @return erster passender Verbindungsindex, sonst die Anzahl der Verbindungen
   */
  private synchronized int findStartIndex(int time) {
    // Linear scan that relies on entries ordered by time. Example: times 480, 540, 600 with time
    // 550 give 2; time 700 gives 3, the entry count.
    int j = 0;
    int start = -1;

    while (start == -1 && j < entryCount)
      if (entries[j++].getSpan(0) >= time)
        start = j-1;

    return start == -1 ? j : start;
  }

  /**
   * liefert eine Verbindung aus der aktuellen Liste
   * @param id Index in der aktuellen Liste
   * @return Verbindung
   */
  public Departure getEntry(int id) {
    // id must be below getActiveCount().
    return activeEntries[id];
  }

  /**
   * liefert eine Kopie des aktuellen Datums
   * @return Verbindungstag
   */
  public TalnolorTime getCurrentDate() {
   return currentDate==null ? null : new TalnolorTime(currentDate);
  }

  /**
   * sucht Vor-Abfahrt zu einer Zeit
   * @param time gesucht an abfahrten vor(dieser zeit)
   * @return letzte Abfahrt vor der gesuchten Zeit
   */
  public synchronized TalnolorTime previousDeparture(TalnolorTime time) {
    int day, index, pos;

    day = LocaleTimeUtil.toDayNumber(time);
    index = findStartIndex(LocaleTimeUtil.toTimeValue(time));
    // Nothing left today: continue at index 0 of the next day, so the first decrement returns to
    // the last entry of the original day.
    if (index == entries.length) {
      index = 0;
      ++day;
    }

    int j = 0;
    // At most one full cycle is tried, stepping back a day whenever the index wraps; null if
    // nothing is flagged.
    for (; j < entries.length; ++j) {
      pos = --index;
      if (pos < 0) {
        index = (pos = entries.length-1);
        --day;
      }
      if (entries[pos].isFlagged(day - offset)) {
        return LocaleTimeUtil.createDateTime(day,
            entries[pos].getSpan(0));
      }
    }
    return null;
  }

  /**
   * sucht fruehesten/ersten Abfahrtszeitpunkt an dem Abfahrten vorhanden sind
   * @return fruehste Abfahrt
   */
  public TalnolorTime earliestDeparture() {
    long earliestDepartureTime = 0;

    for (int i = 0; i < entries.length; ++i) {
      int idx = 0;
      // If no day is flagged the scan stops at range - offset and that day is used. Empty entries
      // give time 0.
      while (!entries[i].isFlagged(idx) && idx < range - offset) {
        idx++;
      }
      TalnolorTime cal = LocaleTimeUtil.createDateTime(idx + offset, entries[i].getSpan(0));

      if (earliestDepartureTime == 0 || cal.getMillis() < earliestDepartureTime)
        earliestDepartureTime = cal.getMillis();
    }
    TalnolorTime result = new TalnolorTime();
    result.setMillis(earliestDepartureTime);
    return result;
  }

  /**
   * sucht Nach-Abfahrt zu einer Zeit
   * @param time gesucht die abfahrt hinter(dieser zeit)
   * @return erste Abfahrt hinter der gesuchten Zeit
   */
  public synchronized TalnolorTime nextDeparture(TalnolorTime time) {
    int day, index;

    day = LocaleTimeUtil.toDayNumber(time);
    index = findStartIndex(LocaleTimeUtil.toTimeValue(time));
    if (index == entries.length) {
      index = 0;
      ++day;
    }

    for (int i = 0; i < entries.length; ++i) {
      if (entries[index].isFlagged(day - offset)) {
        TalnolorTime result = LocaleTimeUtil.createDateTime(day,
            entries[index].getSpan(0));
        // The result lies one minute after the departure.
        result.setMillis(result.getMillis()+60000);
        return result;
      } else {
        if (++index > entries.length-1) {
          ++day;
          index = 0;
        }
      }
    }
    return null;
  }

  /**
   * sucht (spaetesten/zuletzt) letzten Abfahrtszeitpunkt an dem Abfahrten vorhanden sind
   * @return spaeteste Abfahrt
   */
  public TalnolorTime latestDeparture() {
    long latestDepartureTime = 0;

    for (int i = 0; i < entries.length; ++i) {
      int idx = range - offset;
      // Mirror of earliestDeparture, scanning back to day 0; empty entries give time 0.
      while (!entries[i].isFlagged(idx) && idx != 0) {
        idx--;
      }

      TalnolorTime cal = LocaleTimeUtil.createDateTime(idx + offset, entries[i].getSpan(0));
      if (cal.getMillis() > latestDepartureTime) {
        latestDepartureTime = cal.getMillis();
      }
    }
    TalnolorTime result = new TalnolorTime();
    result.setMillis(latestDepartureTime);
    return result;
  }

  /**
   * aktualisiert activeEntries
   * @param time aktuelle Uhrzeit
   * @return boolean aktualisierte Daten
   */
  public synchronized boolean updateActive(TalnolorTime time) {
    boolean updated = false;
    // The caller's object is stored without a copy.
    currentDate = time;

    if (unfiltered) {

      activeEntries = new Departure[entryCount];
      for (int i = 0; i < entryCount; ++i)
        activeEntries[i] = entries[i];
      activeCount = entryCount;
      updated = true;

    } else {

      int day, index;

      day = LocaleTimeUtil.toDayNumber(currentDate);
      index = findStartIndex(LocaleTimeUtil.toTimeValue(currentDate));
      Departure[] newEntries = new Departure[entryCount];
      // Rotates to start at the first departure from now; wrapped entries belong to the next day.
      // Example: 3 entries, start 2 gives 2 today, then 0 and 1 tomorrow. setRevision changes the
      // shared entries.
      for (int i = 0; i < entryCount; i++) {
        if (index + i < entryCount) {
          newEntries[i] = entries[index + i];
          newEntries[i].setRevision(day);
        } else {
          newEntries[i] = entries[index + i - entryCount];
          newEntries[i].setRevision(day + 1);
        }
      }

      Departure[] oldEntries = activeEntries;
      int oldCount = activeCount;
      // One spare slot, so activeEntries[activeCount] is always null.
      activeEntries = new Departure[entryCount + 1];
      activeCount = 0;

      for (int i = 0; i < entryCount; i++) {
        if ((newEntries[i].isFlagged(newEntries[i].getRevision() - offset))) {
          activeEntries[activeCount] = newEntries[i];
          activeCount++;
        }
      }

      // With equal counts, updated only if some slot holds a different object.
      if (oldCount == activeCount) {
        for (int i = 0; (i < oldCount) && !updated; i++)
          updated = (oldEntries[i] != activeEntries[i]);
      } else {
        updated = true;
      }
    }

    return updated;
  }

  /**
   * prueft Zeitintervall auf Einschraenkungen
   * @return 0: unbeschraenkt, 1 bis 3: hoechste gefundene Einschraenkung
   */
  public int getStatus() {
    // Only read-only entries count and the highest level wins: 1 for limit below 5, 2 for limit 5
    // or more or flags 5, 3 for flags -2.
    int ret = 0;
    final Departure[] items = entries;
    for (int i = 0; i < items.length; i++) {
      if (!items[i].isReadOnly()) {
        continue;
      }
      if (items[i].getSubItemLimit() < 5
          && ret < 1) {
        ret = 1;
      }
      if (items[i].getSubItemLimit() >= 5
          && ret < 2) {
        ret = 2;
      }
      if (items[i].getFlags() == 5
          && ret < 2) {
        ret = 2;
      }
      if (items[i].getFlags() == -2
          && ret < 3) {
        ret = 3;
      }
    }
    return ret;
  }

  /**
   * liefert primäre Abfahrt bzw. Durchfahrt
   * @return primäre Abfahrt|null
   */
  public Departure getPrimaryEntry() {
    return primaryEntry;
  }

  public int getActiveCount() {
    return activeCount;
  }
}
