/*
 * Tests the sticker keyboard service under Robolectric from the outside: each test builds the
 * input view as a GridView, reads each tile's tag to learn which stickers are shown and in what
 * order, and taps tiles to capture the Intent the app tries to start. Files written into the
 * service's files directory before or after the grid is built steer what it shows, as
 * stickerManifest.json does for the sticker list and custom.gif for the last tile.
 * installMessenger and MESSENGER are shared with StickerKeyboardExample so both can give the
 * editor a target app that accepts GIFs.
 */
package com.dordelix.dumbways;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
public class DumbWaysKeyboardTest {

    /**
     * Package-private so StickerKeyboardExample can reuse it as both the installed share app and
     * the editor's packageName.
     */
    static final String MESSENGER = "com.example.messenger";
    /**
     * Tag the tests expect on the final tile, the custom sticker, in place of a drawable resource
     * id.
     */
    private static final int CUSTOM = 1337;

    private DumbWaysKeyboard keyboard;

    @Before
    public void setUp() {
        // A new service per test, already through onCreate, so no test sees another's grid or
        // editor.
        keyboard = Robolectric.setupService(DumbWaysKeyboard.class);
    }

    // Another app on the device whose share screen takes image/gif
    static void installMessenger(PackageManager packageManager) throws Exception {
        ComponentName share = new ComponentName(MESSENGER, MESSENGER + ".ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/gif");
        // The filter can only be attached to an activity the package manager already knows, so the
        // activity is added first.
        shadowOf(packageManager).addActivityIfNotPresent(share);
        shadowOf(packageManager).addIntentFilterForActivity(share, filter);
    }

    private View tile(GridView grid, int position) {
        // A null convertView makes the adapter build the tile afresh, so each call reflects files
        // present at that moment, which the custom-tile test relies on.
        return grid.getAdapter().getView(position, null, grid);
    }

    private List<Object> tags(GridView grid) {
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            tags.add(tile(grid, i).getTag());
        return tags;
    }

    private Intent tap(GridView grid, int position) {
        grid.performItemClick(tile(grid, position), position, 0);
        // Returns null when the tap started nothing, which is how an inert tile is detected.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private int drawable(String name) {
        // Looks the id up by name at runtime; an unknown name gives 0.
        return keyboard.getResources().getIdentifier(name, "drawable", keyboard.getPackageName());
    }

    @Test
    public void withoutManifestShowsTheEightDefaultStickersThenTheCustomTile() {
        GridView grid = (GridView) keyboard.onCreateInputView();

        // Expected default order is four animated stickers, then four still ones, then the custom
        // tile.
        assertEquals(Arrays.asList(drawable("sticker_dunce_anim"), drawable("sticker_hapless_anim"),
                drawable("sticker_lax_anim"), drawable("sticker_dippy_anim"), drawable("sticker_numpty"),
                drawable("sticker_bungle"), drawable("sticker_botch"), drawable("sticker_stumble"), CUSTOM),
                tags(grid));
    }

    @Test
    public void manifestGivesItsNamesAndSkipsThoseWithNoDrawable() throws Exception {
        // "STICKER_BOTCH" still maps to sticker_botch and "sticker_missing" has no drawable, so
        // three names give two stickers plus the custom tile.
        Files.write(new File(keyboard.getFilesDir(), "stickerManifest.json").toPath(),
                "[\"STICKER_BOTCH\", \"sticker_missing\", \"sticker_lax_anim\"]".getBytes(StandardCharsets.UTF_8));

        GridView grid = (GridView) keyboard.onCreateInputView();

        assertEquals(Arrays.asList(drawable("sticker_botch"), drawable("sticker_lax_anim"), CUSTOM), tags(grid));
    }

    @Test
    public void unreadableManifestGivesTheDefaultStickers() throws Exception {
        // Truncated JSON that cannot be parsed, so the keyboard should fall back to its defaults.
        Files.write(new File(keyboard.getFilesDir(), "stickerManifest.json").toPath(),
                "[\"STICKER_BOTCH\", ".getBytes(StandardCharsets.UTF_8));

        List<Object> tags = tags((GridView) keyboard.onCreateInputView());

        // Eight default stickers plus the custom tile.
        assertEquals(9, tags.size());
        assertEquals(drawable("sticker_dunce_anim"), tags.get(0));
    }

    @Test
    public void tapSendsTheStickerToTheEditorsAppAndNeverGoesFullscreen() throws Exception {
        installMessenger(keyboard.getPackageManager());
        EditorInfo editor = new EditorInfo();
        editor.packageName = MESSENGER;
        // Input must start after the messenger is installed so the editor's package resolves to a
        // share activity.
        keyboard.onStartInputView(editor, false);

        // Position 1 is sticker_hapless_anim in the default order.
        Intent sent = tap((GridView) keyboard.onCreateInputView(), 1);

        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(MESSENGER, sent.getPackage());
        assertEquals("image/gif", sent.getType());
        // Bundled stickers are sent as android.resource Uris built from package, resource type and
        // entry name.
        assertEquals(Uri.parse("android.resource://com.dordelix.dumbways/drawable/sticker_hapless_anim"),
                sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(keyboard.onEvaluateFullscreenMode());
    }

    @Test
    public void tapWithNoEditorOpensAChooser() {
        // No onStartInputView call, so there is no editor package and the send Intent arrives
        // wrapped in a chooser.
        Intent chooser = tap((GridView) keyboard.onCreateInputView(), 0);

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", sent.getType());
        assertEquals(Uri.parse("android.resource://com.dordelix.dumbways/drawable/sticker_dunce_anim"),
                sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void customTileShowsCustomGifWhenPresentAndTapSendsIt() throws Exception {
        GridView grid = (GridView) keyboard.onCreateInputView();
        int last = grid.getAdapter().getCount() - 1;
        // Before custom.gif exists the custom tile shows nothing and a tap starts nothing.
        assertNull(((ImageView) tile(grid, last)).getDrawable());
        assertNull(tap(grid, last));

        File custom = new File(keyboard.getFilesDir(), "custom.gif");
        // Copies a bundled GIF into custom.gif; the same grid then picks it up because tile()
        // rebuilds the view.
        try (InputStream gif = keyboard.getResources().openRawResource(drawable("sticker_numpty"));
             FileOutputStream out = new FileOutputStream(custom)) {
            gif.transferTo(out);
        }

        GifDrawable shown = (GifDrawable) ((ImageView) tile(grid, last)).getDrawable();
        assertEquals(128, shown.getBitmap().getWidth());
        Intent chooser = tap(grid, last);
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The custom sticker goes out as a file Uri, not an android.resource one.
        assertEquals(Uri.fromFile(custom), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
