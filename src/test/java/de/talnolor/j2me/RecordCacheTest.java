/*
 * Checks the named record caches that saved lists use. Values and removals must persist once a
 * cache is discarded and reopened, and deleteAll must clear them. Every test first sets the static
 * current activity, because the caches are opened while it is set.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import de.talnolor.android.base.BaseMapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The record store that every saved list (favourites, stations, relations) rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordCacheTest {
  @Before
  public void setUp() {
    BaseMapActivity.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @Test
  public void valuesSurviveReloadAndDeletion() {
    RecordCache cache = RecordCache.open("test-store");
    cache.putString("key", "Wert ü");
    cache.put("bytes", new byte[] {1, 0, 2});
    cache.putString("gone", "x");
    cache.remove("gone");
    // Discard drops the open cache, so the next open reads what was stored. Size 2 shows the
    // removed key was not written back.
    RecordCache.discard("test-store");

    RecordCache reloaded = RecordCache.open("test-store");
    assertEquals("Wert ü", reloaded.getString("key"));
    assertArrayEquals(new byte[] {1, 0, 2}, reloaded.getBytes("bytes"));
    assertFalse(reloaded.containsKey("gone"));
    assertEquals(2, reloaded.size());

    // After deleteAll, reopening the same name yields null for the key.
    RecordCache.deleteAll();
    assertNull(RecordCache.open("test-store").getString("key"));
  }

  @Test
  public void storesNamedLikeANumberOrAnSqlWordKeepTheirValues() {
    // A name with a leading digit and one that is an SQL word must round-trip a value through
    // discard and reopen like any other name.
    for (String name : new String[] {"2nd", "order"}) {
      RecordCache.open(name).putString("key", name);
      RecordCache.discard(name);
      assertEquals(name, RecordCache.open(name).getString("key"));
    }
  }
}
