/*
 * Draws an optional arrow image and, while active, one of 40 pre-rotated radar frames chosen by
 * the current angle at the set alpha. The frames are built once from /arrow_radar.png into a
 * static array shared by every instance. The view measures itself as a square whose side is the
 * frame height.
 */
package de.talnolor.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import de.talnolor.android.ui.screen.DrawableImage;
import de.talnolor.j2me.IconSprite;

public class RadarView extends View {

   private static final int MAX_ANIMATION = 40;

   /**
    * Built by the first constructor that finds it null, and left null after a load failure.
    */
   private static Bitmap[] rotationFrames = null;

   private Paint paint = new Paint();

   private int size = 0;
   private float angle = 0;
   /**
    * Applies only to the radar frame; the arrow image always draws fully opaque.
    */
   private int alpha;

   private Bitmap image = null;

   private volatile boolean active = false;

   public RadarView(Context context) {
      super(context);

      if (rotationFrames == null) {

         try {
            Bitmap original = DrawableImage
                  .load("/arrow_radar.png").getBitmap();
            Bitmap.Config config = original.getConfig();
            if (config == null) {
               config = Bitmap.Config.ARGB_8888;
            }

            rotationFrames = new Bitmap[MAX_ANIMATION];

            for (int i = 1; i <= MAX_ANIMATION; i++) {
               Bitmap mutable = Bitmap.createBitmap(original.getWidth(),
                     original.getHeight(), config);

               Canvas canvas = new Canvas(mutable);

               Paint framePaint = new Paint();
               framePaint.setFilterBitmap(true);

               Matrix m = new Matrix();
               // Frame i is turned by i * 9 degrees about the image centre: frame 1 by 9 degrees,
               // frame 40 by 360.
               m.postRotate(i * 360 / MAX_ANIMATION, original.getWidth() / 2,
                     original.getHeight() / 2);

               canvas.drawBitmap(original, m, framePaint);

               rotationFrames[i - 1] = Bitmap.createBitmap(mutable);

            }
         } catch (Throwable e) {
            // On any failure, including running out of memory, the view still draws the image but
            // never a frame, and it measures 0 by 0.
            rotationFrames = null;
         }
      }

      if (rotationFrames != null && rotationFrames.length > 0) {
         this.size = rotationFrames[0].getHeight();
      }

      paint.setFilterBitmap(true);

   }

   public void setAngle(float angle) {
      this.angle = angle;
      postInvalidate();
   }

   /**
    * Only stores the value; it shows on the next draw because no redraw is requested here.
    */
   public void setAlpha(int alpha) {
      this.alpha = alpha;
   }

   /**
    * A failure in createBitmap clears the image instead of propagating.
    */
   public void setImage(IconSprite arrow) {
      try {
         this.image = arrow.createBitmap();
      } catch (Exception e) {
         this.image = null;
      }
   }

   public void setActive(boolean state) {
      this.active = state;
      postInvalidate();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      if (image != null) {
         paint.setAlpha(255);
         canvas.drawBitmap(image, 0, 0, paint);
      }

      if (active && rotationFrames != null) {
         paint.setAlpha(alpha);
         // Draws the first frame whose limit is at least the angle: 10.7 truncates to 10, and
         // limit 18 picks frame index 1. Negative angles pick index 0, and angles above 360 draw
         // none.
         int degrees = (int) angle;
         for (int i = 1; i <= MAX_ANIMATION; i++) {
            int limit = i * 360 / MAX_ANIMATION;
            if (degrees <= limit) {
               canvas.drawBitmap(rotationFrames[i - 1], 0, 0, paint);
               break;
            }
         }
      }

   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // The parent's size specs are ignored.
      setMeasuredDimension(this.size, this.size);
   }

}
