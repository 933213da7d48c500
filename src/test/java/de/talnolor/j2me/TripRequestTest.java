/*
 * Round-trips TripRequest through toBytes and the byte-array constructor, once for a complete
 * connection request and once for a request given only a target name. It also checks that
 * StopLocation identity in a set rests on the name alone.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** A request stored as the follow assistant stores it (toBytes) comes back whole. */
public class TripRequestTest {
  @Test
  public void storedRequestComesBackWhole() {
    TripRequest request = new TripRequest(new StopLocation("Talbach Hbf", 8101, 8600000, 49200000),
        new StopLocation("Kreuzfeld", 8108, 8902000, 49098000), new TalnolorTime());
    request.setVia(new StopLocation("Bergheim", "A=1@L=8105"));
    request.setProducts("01100000000000");
    request.setComplete(true);

    TripRequest back = new TripRequest(request.toBytes());
    assertEquals(request.getHashKey(), back.getHashKey());
    // The extra string is built from the numeric id given to the constructor, here 8101.
    assertEquals("A=1@L=8101", back.getStart().getExtra());
    assertEquals(8902000, back.getTarget().getX());
    assertEquals(request.getRequestTime().getMillis(), back.getRequestTime().getMillis());
    assertEquals(true, back.isComplete());

    // Passing the target as a plain name gives a request of type 1. Its text filter, possible
    // destinations and null time must all survive the bytes.
    TripRequest board = new TripRequest(request.getStart(), "Kreuzfeld", null);
    board.setTextFilter("RE 5");
    board.setPossibleDestinations(new StopLocation[] {request.getTarget()});
    TripRequest boardBack = new TripRequest(board.toBytes());
    assertEquals(1, boardBack.getType());
    assertEquals("Kreuzfeld", boardBack.getTargetName());
    assertEquals("RE 5", boardBack.getTextFilter());
    assertEquals("A=1@L=8108", boardBack.getPossibleDestinations()[0].getExtra());
    assertNull(boardBack.getRequestTime());
  }

  /** Locations of one name are one key; a name alone has no location id. */
  @Test
  public void locationsOfOneNameAreOneKeyAndANameAloneHasNoId() {
    StopLocation typed = new StopLocation("Talbach Hbf");
    Set<StopLocation> known = new HashSet<>();
    known.add(typed);
    // A name-only stop and one with id 8101 and coordinates count as the same set member, so
    // equals and hashCode depend on the name; the name-only stop keeps id 0.
    assertTrue(known.contains(new StopLocation("Talbach Hbf", 8101, 8600000, 49200000)));
    assertEquals(0, typed.getLocationId());
  }
}
