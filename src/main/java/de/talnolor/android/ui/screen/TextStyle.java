package de.talnolor.android.ui.screen;

import android.graphics.Paint;
import android.graphics.Typeface;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.dbcairo.R;

/**
 * Wraps a Paint whose typeface and size come from the integer codes below.
 */
public class TextStyle {
  /**
   * Read once, when the class is first loaded, so currentActivity must be set by then.
   */
  private static float SMALL_SIZE = BaseMapActivity.currentActivity.getResources().getDimension(R.dimen.small);
  private static float MEDIUM_SIZE = BaseMapActivity.currentActivity.getResources().getDimension(R.dimen.medium);
  private static float LARGE_SIZE = BaseMapActivity.currentActivity.getResources().getDimension(R.dimen.large);

  private android.graphics.Typeface typeface = null;
  private Paint paint = null;
  private int family = 0;
  private int style = 0;
  private int size = 0;

  private TextStyle () {
    this.paint = new Paint();
  }

  /**
   * Creates a new TextStyle
   * @param family Font family (0 default, 32 monospaced, 64 proportional)
   * @param style Font style (1 bold, 2 italic, 0 plain, 4 underlined)
   * @param size size (8 small, 0 medium, 16 large)
   * @return <code>TextStyle</code> with the given parameters
   */
  public static TextStyle create(int family, int style, int size) {
    TextStyle ts = new TextStyle();

    Typeface tf;
    switch (family) {
      case 0:
        tf = Typeface.DEFAULT;
        break;
      case 32:
        tf = Typeface.MONOSPACE;
        break;
      case 64:
        // 64 uses the same typeface as 0. The family code is still stored for getFamily.
        tf = Typeface.DEFAULT;
        break;
      default:
        // Any family other than 0, 32 or 64 throws.
        throw new IllegalArgumentException();
    }
    ts.family = family;

    int tfstyle;
    // Bold wins over italic: style 3 gives bold only. Any value without bit 1 or 2, including 4,
    // gives normal.
    if ((style & 1) == 1)
        tfstyle = Typeface.BOLD;
    else if ((style & 2) == 2)
        tfstyle = Typeface.ITALIC;
    else if ((style & 0) == 0)
        tfstyle = Typeface.NORMAL;
    else if ((style & 4) != 4)
        throw new IllegalArgumentException();
    else // underlined
        tfstyle = Typeface.NORMAL;

    // The raw style code is stored, not the Typeface style.
    ts.style = style;
    ts.typeface = Typeface.create(tf, tfstyle);

    ts.size = size;

    ts.paint.setTypeface(ts.typeface);

    // Only 0, 8 and 16 are valid sizes; anything else throws.
    switch (size)
    {
      case 16:
        ts.paint.setTextSize(LARGE_SIZE);
        break;

      case 0:
        ts.paint.setTextSize(MEDIUM_SIZE);
        break;

      case 8:
        ts.paint.setTextSize(SMALL_SIZE);
        break;

      default:
        throw new IllegalArgumentException();
    }

    return ts;
  }

  /**
   * Creates a new TextStyle with default family, plain style and medium size
   * @return the default <code>TextStyle</code>
   */
  public static TextStyle createDefault() {
    // Gives the same result as create(0, 0, 0).
    TextStyle ts = new TextStyle();
    ts.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    ts.size = 0;
    ts.family = 0;
    ts.style = 0;
    ts.paint.setTypeface(ts.typeface);
    ts.paint.setTextSize(MEDIUM_SIZE);
    return ts;
  }

  /**
   * Liefert die Groesse
   *
   * @return Textgroesse des Paints
   */
  public int getTextSize()
  {
      // The pixel size is cut to an int, so 14.7 becomes 14.
      return (int) paint.getTextSize();
  }

  public int getFamily()
  {
      return family;
  }
}
