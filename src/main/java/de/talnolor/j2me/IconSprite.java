/*
 * Cuts one frame out of a horizontal strip image: createBitmap takes the region that starts at
 * frameSize times frameIndex, is frameSize wide and spans the full image height. Frames come
 * either from a given image or from a named sheet. The sheet's image and its id-to-frame-index
 * properties are kept in two static tables that all instances share and that are created on first
 * use.
 */
package de.talnolor.j2me;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.DrawableImage;

import java.util.Hashtable;

public final class IconSprite {

    private int frameIndex;
    private int frameSize;
    private int frameHeight;
    private DrawableImage source;

    static Hashtable bitmapCache = null;
    static Hashtable bitmapByName = null;

    public IconSprite(DrawableImage source) {
        // Uses frame 0 and the full image width at every density, so the bitmap is the whole
        // image.
        this(source, 0, source.getWidth(), source.getWidth(), source.getWidth());
    }

    public IconSprite(DrawableImage source, int frameIndex) {
        this(source, frameIndex, 0, 0, 0);
        // Replaces the density-based size of 0 so that each frame is a square as wide as the image
        // is high.
        frameSize = source.getHeight();
    }

    public IconSprite(DrawableImage source, int frameIndex, int size, int smallSize, int bigSize) {

        if (bitmapCache == null) {
            bitmapCache = new Hashtable();
        }
        if (bitmapByName == null) {
            bitmapByName = new Hashtable();
        }

        this.source = source;
        this.frameIndex = frameIndex;

        int dpi=160;
        try {

            java.lang.reflect.Field f=null;
            // densityDpi is looked up by reflection; when that fails, 160 stays in use and the
            // plain size applies.
            f=DisplayMetrics.class.getField("densityDpi");
            dpi=f.getInt(BaseMapActivity.currentActivity.getApplicationContext().getResources().getDisplayMetrics());

        } catch (Exception e) { }

        // 240 dpi picks bigSize, 120 dpi picks smallSize, and any other density picks size.
        switch (dpi) {
            case android.util.DisplayMetrics.DENSITY_HIGH/*240*/:
                frameSize = bigSize;break;
            case android.util.DisplayMetrics.DENSITY_LOW/*120*/:
                frameSize = smallSize;break;
            case android.util.DisplayMetrics.DENSITY_MEDIUM:
                frameSize = size;break;
            default:
                frameSize = size;break;
        }
        frameHeight=source.getHeight();
    }

    public IconSprite(String spritesheet, String id) {
        this(spritesheet, id, 0);
        frameSize = source.getHeight();
    }

    public IconSprite(String spritesheet, String id, int size) {

        if (bitmapCache == null) {
            bitmapCache = new Hashtable();
        }
        if (bitmapByName == null) {
            bitmapByName = new Hashtable();
        }

            source = (DrawableImage) bitmapByName.get(spritesheet);
            // Create the bitmap spritesheet if required
            if (source == null) {
                try {
                    source = DrawableImage.load("/" + spritesheet + ".png");
                    bitmapByName.put(spritesheet, source);
                }  catch (Exception e) {}
            }

        // Ensure the resourceset is cached in memory
        Hashtable resourceSet = (Hashtable) bitmapCache.get(spritesheet);
        if (resourceSet == null) {
            resourceSet = LocaleTimeUtil.loadProperties(spritesheet);
            if (resourceSet != null) {
                bitmapCache.put(spritesheet, resourceSet);
            }
        }
        // The properties map the id to the frame's position in the sheet; with frameSize 32 and
        // index 3, the frame starts at x 96.
        this.frameIndex = Integer.parseInt((String) resourceSet.get(id));
        this.frameSize = size;
        frameHeight=source.getHeight();
    }

    public Bitmap createBitmap() {
        return source != null ? Bitmap.createBitmap(source.getBitmap(), frameSize * frameIndex, 0, frameSize, frameHeight) : null;
    }

    public int getFrameHeight() {
        return frameHeight;
    }
}
