/*
 * Tests SticGif's GIF writing by feeding it solid-colour PNG frames packed into one byte array
 * plus each frame's length, then decoding the written file with ImageIO and checking its image
 * count, size and pixel colours. The sticker call writes custom.gif and the share call writes
 * share.gif, each into the folder passed in. A folder that does not exist checks the failure path,
 * where the name still comes back but an error is logged and no file is written.
 */
package com.dordelix.sticgif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
public class SticGifTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance per test, so each test starts with an empty buffer.
     */
    private final ByteArrayOutputStream allBytes = new ByteArrayOutputStream();

    // Packs one 412x412 PNG frame per colour back to back, as the engine does; returns each frame's length
    public static int[] frames(ByteArrayOutputStream allBytes, int... colors) {
        int[] lengths = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            Bitmap frame = Bitmap.createBitmap(412, 412, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colors[i]);
            // Each frame's length is the buffer's growth during compress, so frame i starts at the
            // sum of the earlier lengths.
            int before = allBytes.size();
            frame.compress(Bitmap.CompressFormat.PNG, 100, allBytes);
            lengths[i] = allBytes.size() - before;
        }
        return lengths;
    }

    private static BufferedImage[] readGif(File gif) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            // Passing true makes the reader scan the whole stream to count images.
            BufferedImage[] images = new BufferedImage[reader.getNumImages(true)];
            for (int i = 0; i < images.length; i++)
                images[i] = reader.read(i);
            return images;
        }
    }

    @Test
    public void stickerGifReplacesCustomGifWithOneImagePerFrame() throws Exception {
        File custom = folder.newFile("custom.gif");
        // Three junk bytes that must be overwritten, not appended to, for the file to decode as a
        // GIF.
        Files.write(custom.toPath(), new byte[] {1, 2, 3});
        int[] lengths = frames(allBytes, Color.RED, Color.BLUE);

        String name = SticGif.getInstance().createStickerGIF(folder.getRoot().getPath(), 2, allBytes.toByteArray(), lengths, 0.1f);

        assertEquals("custom.gif", name);
        BufferedImage[] images = readGif(custom);
        assertEquals(2, images.length);
        assertEquals(412, images[0].getWidth());
        assertEquals(412, images[0].getHeight());
        // Centre pixel of a 412-pixel frame; the mask drops alpha, so the red frame reads
        // 0xFF0000.
        assertEquals(0xFF0000, images[0].getRGB(206, 206) & 0xFFFFFF);
        assertEquals(0x0000FF, images[1].getRGB(206, 206) & 0xFFFFFF);
    }

    @Test
    public void shareGifIsWrittenToShareGif() throws Exception {
        int[] lengths = frames(allBytes, Color.GREEN);

        String name = SticGif.getInstance().createShareGIF(folder.getRoot().getPath(), 1, allBytes.toByteArray(), lengths, 0.2f);

        assertEquals("share.gif", name);
        BufferedImage[] images = readGif(new File(folder.getRoot(), "share.gif"));
        assertEquals(1, images.length);
        // Color.GREEN is opaque pure green, 0x00FF00 once alpha is masked off.
        assertEquals(0x00FF00, images[0].getRGB(0, 0) & 0xFFFFFF);
    }

    @Test
    public void unwritableFolderIsLoggedAndWritesNothing() {
        // Never created, so opening the output file fails.
        File missing = new File(folder.getRoot(), "missing");
        int[] lengths = frames(allBytes, Color.RED);

        String name = SticGif.getInstance().createStickerGIF(missing.getPath(), 1, allBytes.toByteArray(), lengths, 0.1f);

        // The name is returned even though nothing was written.
        assertEquals("custom.gif", name);
        assertFalse(new File(missing, "custom.gif").exists());
        // ShadowLog keeps Log calls by tag, so the error message can be checked.
        assertTrue(ShadowLog.getLogsForTag("SticGif").stream().anyMatch(log -> log.msg.equals("Error: Unable to save GIF")));
    }
}
