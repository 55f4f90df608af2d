/*
 * Encodes a series of compressed images, packed into one byte array, into a 412x412 GIF file on
 * disk. Callers get the shared object from getInstance, then call createShareGIF or
 * createStickerGIF with a directory, a frame count, the packed bytes, the byte length of each
 * frame and a frame duration. Each of those deletes any older file of the same name and then calls
 * generateGIF, which decodes the frames one at a time with BitmapFactory and passes each to
 * GifEncoder. Progress and errors are reported only through the debug log.
 */
package com.dordelix.sticgif;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.waynejo.androidndkgif.GifEncoder;

import java.io.File;
import java.io.FileNotFoundException;

public class SticGif {

    // Singleton
    private static SticGif instance = null;
    protected SticGif(){
        logMessage("Initialized");
    }
    /**
     * Creates the single instance on the first call; every later call returns that same object.
     */
    public static SticGif getInstance(){
        if(instance == null){
            instance = new SticGif();
        }
        return instance;
    }



    // Class Settings

    private Activity _Activity = null;



    // Logging Methods

    private boolean _Logging = true;
    /**
     * Writes to the Android debug log under the tag "SticGif" only while _Logging is true, which
     * is its starting value.
     */
    private void logMessage(String message){
        if (_Logging){
            Log.d("SticGif", message);
        }
    }
    /**
     * Writes share.gif inside filePath and returns the bare name "share.gif" whether or not
     * generateGIF succeeded, so a failure shows up only in the log.
     */
    public String createShareGIF(String filePath, int frames, byte[] allBytes, int[] byteLength, float frameLength){

        logMessage("Creating Share GIF");
        logMessage(Integer.toString(frames) + " frames");
        logMessage("Bytes: " + Integer.toString(allBytes.length));
        logMessage("Byte Lengths: " + Integer.toString(byteLength.length));
        logMessage("Frame Length: " + Float.toString(frameLength));

        File fGIF = new File(filePath + "/share.gif");

        try {
            if (fGIF.exists()) {
                fGIF.delete();
                logMessage("Successfully deleted old GIF");
            }
        }catch(Exception ex){
            logMessage("Unable to delete old GIF");
        }

        String path = generateGIF( (filePath + "/share.gif"), frames, allBytes, byteLength, frameLength, 412, 412);

        if(path == null){
            logMessage("ERROR CREATING GIF");
        }else{
            logMessage("Created GIF: " + path);
        }

        return "share.gif";
    }
    /**
     * Works like createShareGIF but writes and returns custom.gif.
     */
    public String createStickerGIF(String filePath, int frames, byte[] allBytes, int[] byteLength, float frameLength){

        logMessage("Creating Sticker GIF");
        logMessage(Integer.toString(frames) + " frames");
        logMessage("Bytes: " + Integer.toString(allBytes.length));
        logMessage("Byte Lengths: " + Integer.toString(byteLength.length));
        logMessage("Frame Length: " + Float.toString(frameLength));

        File fGIF = new File(filePath + "/custom.gif");

        try {
            if (fGIF.exists()) {
                fGIF.delete();
                logMessage("Successfully deleted old GIF");
            }
        }catch(Exception ex){
            logMessage("Unable to delete old GIF");
        }

        String path = generateGIF( (filePath + "/custom.gif"), frames, allBytes, byteLength, frameLength, 412, 412);

        if(path == null){
            logMessage("ERROR CREATING GIF");
        }else{
            logMessage("Created GIF: " + path);
        }

        return "custom.gif";
    }
    /**
     * Returns sPath on success, or null if sPath is null or the encoder throws
     * FileNotFoundException. byteLength needs at least frames entries, and their running sum must
     * stay within allBytes.
     */
    private String generateGIF(String sPath, int frames, byte[] allBytes, int[] byteLength, float frameLength, int width, int height){
        String filepath = sPath;
        if(filepath == null){
            logMessage("Error: Unable to find storage path");
        }else{
            GifEncoder gifEncoder = new GifEncoder();

            try {
                gifEncoder.init(width, height, filepath, GifEncoder.EncodingType.ENCODING_TYPE_STABLE_HIGH_MEMORY);
                gifEncoder.setDither(false);
                int byteLocation = 0;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.outWidth = width;
                options.outHeight = height;
                // Frames are packed back to back in allBytes; byteLength holds each frame's size
                for (int i = 0; i < frames; i++) {
                    // Decodes frame i from the slice that starts at byteLocation. For example,
                    // lengths {300, 500} give slices at offsets 0 and 300.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(allBytes, byteLocation, byteLength[i]);
                    // frameLength is scaled by 1000 and truncated to an int for the frame delay,
                    // so 0.1 becomes 100.
                    gifEncoder.encodeFrame(bitmap, (int) (frameLength * 1000));
                    byteLocation += byteLength[i];
                }
                gifEncoder.close();
            } catch (FileNotFoundException e) {
                logMessage("Error: Unable to save GIF");
                filepath = null;
            }
        }
        return filepath;
    }

}
