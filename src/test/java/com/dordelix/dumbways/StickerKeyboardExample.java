/*
 * Runs the app's whole flow in one test and prints each step rather than asserting. The GIF engine
 * first turns three packed PNG frames into custom.gif and share.gif in the app's files directory.
 * The keyboard service then starts in the messenger's editor, so its custom tile can show the
 * engine's custom.gif. Last, three taps are simulated and the Intent each one starts is printed.
 */
package com.dordelix.dumbways;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ImageView;

import com.dordelix.sticgif.SticGif;
import com.dordelix.sticgif.SticGifTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The app's start: Robolectric plays Android and this class plays the game engine and the user.
 * Run with: mvn -B test -Dtest=StickerKeyboardExample
 */
@RunWith(RobolectricTestRunner.class)
public class StickerKeyboardExample {

    @Test
    public void run() throws Exception {
        // The engine's part: three captured frames, packed back to back, made into GIFs
        int[] colors = {Color.RED, Color.YELLOW, Color.BLUE};
        ByteArrayOutputStream allBytes = new ByteArrayOutputStream();
        // Frames are appended to one buffer and their lengths returned so the engine can split the
        // bytes back into frames.
        int[] lengths = SticGifTest.frames(allBytes, colors);
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        // The returned value is a file name, not a path, so it is joined to filesDir to report the
        // file's size.
        String sticker = SticGif.getInstance().createStickerGIF(filesDir.getPath(), colors.length, allBytes.toByteArray(), lengths, 0.1f);
        System.out.println("engine: createStickerGIF -> " + sticker + " (" + new File(filesDir, sticker).length() + " bytes)");
        String share = SticGif.getInstance().createShareGIF(filesDir.getPath(), colors.length, allBytes.toByteArray(), lengths, 0.1f);
        System.out.println("engine: createShareGIF -> " + share + " (" + new File(filesDir, share).length() + " bytes)");

        // Android's part: the keyboard service starts, input starts in a messaging app's editor
        DumbWaysKeyboard keyboard = Robolectric.setupService(DumbWaysKeyboard.class);
        DumbWaysKeyboardTest.installMessenger(keyboard.getPackageManager());
        EditorInfo editor = new EditorInfo();
        editor.packageName = DumbWaysKeyboardTest.MESSENGER;
        // With the messenger installed and named as the editor's app, taps should target it
        // directly, so getPackage() below prints its package rather than null from a chooser.
        keyboard.onStartInputView(editor, false);
        System.out.println("keyboard: input started in " + editor.packageName + "'s editor, fullscreen: " + keyboard.onEvaluateFullscreenMode());

        GridView grid = (GridView) keyboard.onCreateInputView();
        int count = grid.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            ImageView tile = (ImageView) grid.getAdapter().getView(i, null, grid);
            int tag = (int) tile.getTag();
            // The custom tile's tag is not a resource id, and getResourceEntryName throws for an
            // unknown id, so it is named by hand.
            String name = tag == 1337 ? "custom sticker" : keyboard.getResources().getResourceEntryName(tag);
            Drawable shown = tile.getDrawable();
            System.out.println("keyboard: tile " + i + ": tag " + tag + " (" + name + "), shows "
                    + (shown == null ? "nothing" : shown.getClass().getSimpleName()));
        }

        // The user's part: two stickers and the custom sticker are tapped
        for (int position : new int[] {0, 4, count - 1}) {
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
            Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("tap " + position + ": sent to " + sent.getPackage() + ", type " + sent.getType()
                    + ", stream " + sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }
}
