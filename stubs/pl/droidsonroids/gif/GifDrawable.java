/*
 * Stand-in for pl.droidsonroids.gif.GifDrawable, a GIF renderer whose native library loads only on
 * Android devices: it shows a GIF file's first image, and nothing animates.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(Resources res, String filePath) {
        super(res, filePath);
    }

    // A still image has no loops to count
    public void setLoopCount(int loopCount) {
    }
}
