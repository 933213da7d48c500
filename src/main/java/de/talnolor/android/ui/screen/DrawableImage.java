/*
 * Loads a bitmap from the app's drawable resources by a path-like name and reports any failure as
 * IOException. The size getters read the decoded bitmap.
 */
package de.talnolor.android.ui.screen;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.talnolor.android.base.BaseMapActivity;

import java.io.IOException;
import java.lang.reflect.Field;

public class DrawableImage {
  private Bitmap bitmap = null;

  private DrawableImage(String name) throws IOException {
    try {
      if (name.startsWith("/")) {
        name = name.substring(1);
      }

      // Drops the extension, so "/logo.png" becomes "logo". Because the check is idx > 0, a name
      // that starts with a dot is left unchanged.
      int idx = name.lastIndexOf(".");
      if (idx > 0) {
        name = name.substring(0, idx);
      }

      String packageName = BaseMapActivity.currentActivity.getApplicationContext().getPackageName();
      Resources r = BaseMapActivity.currentActivity.getApplicationContext().getResources();
      int id = r.getIdentifier(name, "drawable", packageName);
      if (id == 0) {
        throw new IOException();
      }

      BitmapFactory.Options options = new BitmapFactory.Options();
      try {
        // Sets inScaled to false through reflection so the bitmap keeps its pixel size. If the
        // field cannot be set, decoding uses the default options.
        Field f = BitmapFactory.Options.class.getField("inScaled");

        f.setBoolean(options, false);
      } catch (Exception ignored) {}
      bitmap = BitmapFactory.decodeResource(r, id, options);

    } catch (Throwable _e) {
      throw new IOException();
    }
  }

  public static DrawableImage load(String name) throws java.io.IOException {
    return new DrawableImage(name);
  }

  public int getWidth() {
    return bitmap.getWidth();
  }

  public int getHeight() {
    return bitmap.getHeight();
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

}
