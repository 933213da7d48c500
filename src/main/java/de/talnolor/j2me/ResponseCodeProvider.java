/*
 * Returns the int that CalendarExporter gives back after adding the departure as a calendar event.
 */
package de.talnolor.j2me;

public class ResponseCodeProvider
{
  public int resolve(Departure departure)
  {
    return new CalendarExporter().addEventToCalendar(departure);
  }
}
