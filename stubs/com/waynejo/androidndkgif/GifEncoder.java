/*
 * A small working replacement for com.waynejo.androidndkgif.GifEncoder, which no reachable registry
 * serves: the members that SticGif calls, writing a real animated GIF through com.squareup:gifencoder.
 */
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import com.squareup.gifencoder.FloydSteinbergDitherer;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.NearestColorDitherer;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;

public class GifEncoder {

    // How the original trades memory for speed; the encoding here is the same for each
    public enum EncodingType {
        ENCODING_TYPE_STABLE_HIGH_MEMORY
    }

    private int width;
    private int height;
    private boolean dither;
    private OutputStream out;
    private com.squareup.gifencoder.GifEncoder encoder;

    public void init(int width, int height, String path, EncodingType encodingType) throws FileNotFoundException {
        this.width = width;
        this.height = height;
        out = new BufferedOutputStream(new FileOutputStream(path));
        try {
            encoder = new com.squareup.gifencoder.GifEncoder(out, width, height, 0); // 0: loops forever
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void setDither(boolean useDither) {
        dither = useDither;
    }

    // Adds the bitmap, scaled to the GIF's size, as the next image, shown for delayMs
    public void encodeFrame(Bitmap bitmap, int delayMs) {
        Bitmap frame = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        ImageOptions options = new ImageOptions()
                .setDelay(delayMs, TimeUnit.MILLISECONDS)
                .setDitherer(dither ? FloydSteinbergDitherer.INSTANCE : NearestColorDitherer.INSTANCE);
        try {
            encoder.addImage(pixels, width, options);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() {
        try {
            encoder.finishEncoding();
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
