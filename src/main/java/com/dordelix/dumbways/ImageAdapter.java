/*
 * Supplies the keyboard grid's cells from two parallel lists, full drawable ids and thumbnail ids,
 * that share positions. Each cell is a 256×256 GifImageView showing the thumbnail but tagged with
 * the full id, which the keyboard's click listener sends. The marker 1337 instead shows custom.gif
 * found through the keyboard's CheckForFile, so the context passed in must be the
 * DumbWaysKeyboard.
 */
package com.dordelix.dumbways;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ImageAdapter extends BaseAdapter {
    /**
     * Cast to DumbWaysKeyboard in getView whenever the custom marker is drawn.
     */
    private Context _Context;
    private List<Integer> _Drawables;
    private List<Integer> _DrawableThumbs;

    public ImageAdapter(Context c, List<Integer> drawables, List<Integer> drawableThumbs) {
        _Context = c;
        _Drawables = drawables;
        _DrawableThumbs = drawableThumbs;
    }

    public int getCount() { return _Drawables.size(); }

    public Object getItem(int position) { return null; }

    public long getItemId(int position) { return 0; }

    // create or reuse an ImageView for each sticker
    public View getView(int position, View convertView, ViewGroup parent) {
        GifImageView stickerView;

        if (convertView == null) {
            stickerView = new GifImageView(_Context);
            stickerView.setLayoutParams(new AbsListView.LayoutParams(256, 256));
            stickerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            stickerView.setPadding(8, 8, 8, 8);
        }
        else stickerView = (GifImageView) convertView; //reuse previously loaded img views

        // Tagging happens before the early return below, so an empty custom cell still carries
        // 1337 for clicks.
        stickerView.setTag(_Drawables.get(position));

        if(_Drawables.get(position) == 1337) {
            File stickerFile = ((DumbWaysKeyboard)_Context).CheckForFile("custom.gif");
            //No custom sticker present
            if(stickerFile == null) {
                // Clearing is needed because a recycled view may still show another sticker.
                stickerView.setImageDrawable(null);
                return stickerView;
            }

            stickerView.setImageURI(Uri.fromFile(stickerFile));
        }
        else
            stickerView.setImageResource(_DrawableThumbs.get(position));

        Drawable anim = stickerView.getDrawable();
        // A loop count of 0 makes the GIF repeat forever.
        if(anim instanceof GifDrawable){
            ((GifDrawable)anim).setLoopCount(0);
        }

        return stickerView;
    }
}
