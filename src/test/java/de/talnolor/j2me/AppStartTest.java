/*
 * Starts the app as a user would and checks the connection request screen is reached, on the first
 * start and again on a second start with the records kept. The first screen is captured twice: as
 * text via AppDriver.describe and the menu, and as a PNG drawn from the window's decor view. It
 * also switches the ScreenController to no screen and back to the same instance. Then it stops and
 * restarts the app without clearing records.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starting the app reaches the connection request screen, on the first start and again on a
 * second start with the records kept. Run alone it is the start command: it prints what the
 * first screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
  @Test
  public void startShowsRequestScreenAndAgainWithRecordsKept() throws Exception {
    AppDriver app = AppDriver.start();
    String shown = AppDriver.describe();
    System.out.println("== screen ==\n" + shown + "== menu ==\n" + app.menu());
    View decor = app.controller.get().getWindow().getDecorView();
    // Math.max keeps both sides at least 1, because Bitmap.createBitmap rejects a zero width or
    // height, as a view that has not been laid out would give.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
        Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    // The path is relative to the working directory, so the target directory must already exist or
    // FileOutputStream throws.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    assertTrue(shown, shown.contains(LocaleTimeUtil.translate("CR_SEARCH")));
    assertTrue(RecordCache.open("firststart").containsKey("version"));
    // switched to no screen and back, the request screen shows again
    Screen first = AppDriver.current();
    ScreenController.getInstance(null).switchTo(null);
    ScreenController.getInstance(null).switchTo(first);
    // assertSame proves the controller shows the very instance it was given back, not a newly
    // built request screen.
    assertSame(first, app.waitFor(ConnectionRequestScreen.class));
    app.stop();
    // The second start reuses the records written by the first, including the firststart version
    // entry checked above.
    AppDriver.start();
    assertTrue(AppDriver.describe().contains(LocaleTimeUtil.translate("CR_START")));
  }
}
