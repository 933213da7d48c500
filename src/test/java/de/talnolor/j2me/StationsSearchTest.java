/*
 * Checks station lookup on the server from a field's dropdown, where the outcome depends on the
 * number of matches. Several matches give a list to pick from, one match is put straight into the
 * field, and none gives an error dialog. A found station is also stored in the dropdown's list. A
 * second test feeds MlcParser a hand-built answer and checks which entries it keeps and how their
 * attributes map to StopLocation. It then round-trips a request through buildRequest and
 * parseResponse.
 */
package de.talnolor.j2me;

import static de.talnolor.j2me.LocaleTimeUtil.translate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Station search on the server (MLc lookup): several matches, one match, none. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationsSearchTest {
  private AppDriver app;

  @After
  public void stop() throws Exception {
    app.stop();
  }

  /**
   * Opens the field's dropdown, chooses the search menu, types the name and verifies it. The
   * caller waits for whichever screen the number of matches leads to.
   */
  private void search(String field, String name) {
    app.dropdown(field);
    app.pickMenu(translate("SE_TITLE"));
    app.waitFor(StationInputScreen.class);
    app.type(translate("SE_INPUT_LOCATION"), name);
    app.click(translate("CMD_VERIFY"));
  }

  @Test
  public void severalMatchesListOneIsTakenNoneIsReported() throws Exception {
    app = AppDriver.start();
    search(translate("CR_START"), "Talbach");
    app.waitFor(LocationSearchList.class);
    // "Talbach" yields four stations, listed in this order.
    app.untilShown("Talbach Hbf\nTalbach Markt\nTalbach Nord\nTalbach Süd");
    app.click("Talbach Nord");
    app.waitFor(ConnectionRequestScreen.class);
    assertTrue(AppDriver.describe(), AppDriver.describe().contains("[|Talbach Nord]"));

    search(translate("CR_ZIEL"), "lindenau");
    app.waitFor(ConnectionRequestScreen.class);
    // The single match for the lowercase "lindenau" is taken as "Lindenau", as the server spells
    // it, with no list in between.
    assertTrue(AppDriver.describe(), AppDriver.describe().contains("[|Lindenau]"));
    // what was found is stored
    app.dropdown(translate("CR_ZIEL"));
    String shown = AppDriver.describe();
    // The dropdown holds both found stations as well as the seeded "Seedorf".
    assertTrue(shown, shown.contains("Lindenau") && shown.contains("Talbach Nord") && shown.contains("Seedorf"));
    // Leaves the list without picking, so the destination stays "Lindenau".
    app.back();
    app.waitFor(ConnectionRequestScreen.class);

    search(translate("CR_ZIEL"), "Xyz");
    app.waitFor(MessageDialog.class);
    // With no match, the dialog shows LV_ERR_OUTPUTEMPTY.
    assertTrue(AppDriver.page(), AppDriver.page().contains(translate("LV_ERR_OUTPUTEMPTY")));
  }

  /** An MLc answer: types, coordinates, distance, categories, second-lookup refs, bad entries. */
  @Test
  public void parsesLocationAnswer() throws Exception {
    app = AppDriver.start();
    String answer = "<?xml version=\"1.0\"?><ResC><MLcRes>"
        + "<MLc t=\"ST\" n=\"Talbach Hbf\" i=\"A=1@L=8101@\" x=\"8600000\" y=\"49200000\" o=\"Talbach\"/>"
        + "<MLc t=\"ST\" n=\"Talbach Hbf\" i=\"A=1@L=9999@\"/>"
        + "<MLc t=\"POI\" n=\"Markthalle\" i=\"A=4@L=9004@\" dist=\"173\" cat=\"toys|food\"/>"
        + "<MLc t=\"ADR\" n=\"Marktgasse 1\" r=\"ref-1\"/>"
        + "<MLc t=\"POI\" n=\"Rental\" i=\"A=4@L=9002@\" cat=\"bike\" infotext_pn=\"0800 1\"/>"
        + "<MLc t=\"ST\" n=\" \" i=\"A=1@L=1@\"/><MLc t=\"ST\" n=\"No id\"/>"
        + "<Err code=\"K1\" text=\"partly\"/>"
        + "<MLc n=\"Far\" i=\"A=1@L=2@\" dist=\"far\"/><MLc n=\"After\" i=\"A=1@L=3@\"/>"
        + "</MLcRes></ResC>";
    Vector<?> found = new MlcParser().parseResponse(answer.getBytes(StandardCharsets.UTF_8));
    // Of the nine MLc elements, four remain, in document order. The second "Talbach Hbf", the
    // blank name, the entry without i and both entries following Err are not among them.
    assertEquals(4, found.size());

    StopLocation station = (StopLocation) found.elementAt(0);
    assertEquals("Talbach Hbf", station.getName());
    assertEquals("A=1@L=8101@", station.getExtra());
    // The type maps to an index: ST gives 1, ADR gives 2 and POI gives 3, as the asserts below
    // show.
    assertEquals(1, station.getTypeIndex());
    assertEquals(8600000, station.getX());
    assertEquals(49200000, station.getY());
    assertEquals("Talbach", station.getRegion());

    StopLocation poi = (StopLocation) found.elementAt(1);
    assertEquals(3, poi.getTypeIndex());
    assertEquals(173, poi.getDistance());
    // The cat value "toys|food" yields the district key POI_FOOD.
    assertEquals("POI_FOOD", poi.getDistrict());

    StopLocation address = (StopLocation) found.elementAt(2);
    assertEquals(2, address.getTypeIndex());
    // The address has an r but no i, and reports isCurrent().
    assertTrue(address.isCurrent());
    // an entry with a ref is looked up again by that ref alone
    assertTrue(MlcParser.toXml(address).contains("r=\"ref-1\""));
    assertFalse(MlcParser.toXml(address).contains(" i="));

    StopLocation rental = (StopLocation) found.elementAt(3);
    assertEquals("POI_BIKERENTAL", rental.getDistrict());
    // infotext_pn follows the CALLBIKE_INFO text after a space, and with no o attribute the region
    // stays null.
    assertEquals(translate("CALLBIKE_INFO") + " 0800 1", rental.getInfo());
    assertNull(rental.getRegion());

    // a request for a name with quotes and an ampersand is a document that reads back the same
    StopLocation pub = new StopLocation("Gasthof \"Zur Post\" & Bar", "A=4@O=Gasthof \"Zur Post\" & Bar@L=9005@");
    // buildRequest must produce XML that parseResponse reads back as one entry, with the quotes
    // and the ampersand in both name and extra unchanged.
    Vector<?> back = new MlcParser().parseResponse(new MlcParser().buildRequest(pub).getBytes(StandardCharsets.UTF_8));
    assertEquals(1, back.size());
    assertEquals(pub.getName(), ((StopLocation) back.elementAt(0)).getName());
    assertEquals(pub.getExtra(), ((StopLocation) back.elementAt(0)).getExtra());
  }
}
