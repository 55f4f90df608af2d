/*
 * Stand-in for pl.droidsonroids.gif.GifImageView, a GIF renderer whose native library loads only on
 * Android devices: an ImageView that shows the GIF file at a Uri's path as a GifDrawable.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    @Override
    public void setImageURI(Uri uri) {
        setImageDrawable(new GifDrawable(getResources(), uri.getPath()));
    }
}
