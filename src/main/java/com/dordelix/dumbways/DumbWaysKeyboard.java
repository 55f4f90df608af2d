/*
 * An input method whose keyboard is a grid of sticker images; tapping one shares it as a GIF, into
 * the app that owns the current text field when known. Sticker names come from a JSON array in
 * stickerManifest.json, found by CheckForFile, or from a built-in list when that fails. Each name
 * is lowercased and resolved to a drawable plus a "_thumb" drawable for the grid. The name list is
 * loaded lazily on the first of onCreateInputView or onStartInputView and then kept, while _Editor
 * is refreshed on every onStartInputView and read by sendGIF. The fixed id 1337, appended after
 * all resources, stands for a custom.gif file rather than a resource.
 */
package com.dordelix.dumbways;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Environment;
import android.util.JsonReader;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class DumbWaysKeyboard extends InputMethodService {

    /**
     * Set on each onStartInputView; sendGIF uses its packageName to target the app being typed
     * into, or falls back to a chooser while it is still null.
     */
    private EditorInfo _Editor = null;
    /**
     * Filled by PopulateManifest only while null, so once loaded the same list is reused for every
     * later input view.
     */
    private List<String> _StickersInManifest = null;
    private String _CustomStickerFile = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public View onCreateInputView () {

        super.onCreateInputView();

        Log.i("INFO", "IME LIST: ");

        InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(imeManager != null)
            for(InputMethodInfo eachIME: imeManager.getEnabledInputMethodList())
                Log.i("INFO", eachIME.getPackageName());

        // The input view can be created before onStartInputView runs, so both entry points load
        // the manifest if it is still missing.
        if(_StickersInManifest == null)
            PopulateManifest();

        GridView gridView = new GridView(this);
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.NO_STRETCH);
        // The 256 width matches the 256×256 cells ImageAdapter builds; AUTO_FIT derives the column
        // count from it.
        gridView.setColumnWidth(256);
        gridView.setHorizontalSpacing(10);
        gridView.setBackgroundColor(Color.parseColor("#ffffff"));

        List<Integer> drawables = new ArrayList<>();
        List<Integer> drawablesThumbs = new ArrayList<>();

        for(String file : _StickersInManifest) {

            // Names are lowercased to match resource entry names, e.g. "STICKER_NUMPTY" looks up
            // drawables sticker_numpty and sticker_numpty_thumb.
            int drawableResourceId =  getResourceId(file.toLowerCase(), Drawable.class);
            int drawableThumbResourceId =  getResourceId(file.toLowerCase() + "_thumb", Drawable.class);

            Log.i("INFO", file);
            Log.i("INFO", Integer.toString(drawableResourceId));
            // An unknown name yields 0 (or -1 on an exception), so it is skipped; both lists are
            // appended together so their positions stay aligned even when the thumbnail id is 0.
            if(drawableResourceId > 0) {
                drawables.add(drawableResourceId);
                drawablesThumbs.add(drawableThumbResourceId);
            }
        }

        //Adding custom drawable
        drawables.add(1337);
        // The 1337 entry always takes the last grid cell, even when no custom file exists, and
        // both ImageAdapter and sendGIF read it as "custom.gif" rather than a resource id.
        drawablesThumbs.add(1337);

        gridView.setAdapter(new ImageAdapter(this, drawables, drawablesThumbs));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tag set by ImageAdapter.getView holds the full drawable id (or 1337), so the
                // clicked view itself identifies what to send.
                sendGIF(((int)v.getTag()));
            };
        });

        gridView.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return gridView;
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        _Editor = attribute; //Keep the info of the current type of text editor used

        if(_StickersInManifest == null)
            PopulateManifest();
    }

    @Override
    public boolean onEvaluateFullscreenMode () {
        // Always false, so the grid sits below the editor instead of taking the whole screen in
        // landscape.
        return false;
    }

    /**
     * A missing file or any parse failure falls back to the default list, so on a first load the
     * field ends non-null.
     */
    public void PopulateManifest() {

        File jsonFilePath = CheckForFile("stickerManifest.json");

        if(jsonFilePath == null) {
            Log.i("INFO", "MANIFEST DOESN'T EXIST");
            _StickersInManifest = CreateDefaultManifest();
            return;
        }

        Log.i("INFO", "MANIFEST FOUND");

        // Failures such as malformed JSON are swallowed here; the null check below then supplies
        // the defaults.
        try {
            _StickersInManifest = ParseJSONManifest(jsonFilePath);
        }
        catch (Exception e) {
        }

        if(_StickersInManifest == null)
            _StickersInManifest = CreateDefaultManifest();
    }

    /**
     * Checks the app's internal files directory first, then <external
     * storage>/Android/data/<package>/files/, returning the first existing File or null; used for
     * the manifest and for custom.gif.
     */
    public File CheckForFile(String fileName) {
        String readFilePath = "";
        boolean isExternal = false;

        try {
            readFilePath =  getFilesDir().getAbsolutePath() + "/" + fileName;
        }
        catch(Error e) {
            //Error in file stuff.
            readFilePath = "";
        }

        if(readFilePath != null && !readFilePath.isEmpty()) {
            //See if the file exists
            File oldfile = new File(readFilePath);

            if (oldfile.exists()) //if the file exists, read from it
                return oldfile;
        }

        try {
            String state = Environment.getExternalStorageState();
            // A read-only mount is accepted because the file is only read.
            isExternal =  Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

            if(isExternal) {
                readFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();

                if(readFilePath.length() <= 0)
                    return null;

                readFilePath +=  "/Android/data/" + getPackageName() + "/files/"  + fileName;
            }
        } catch (Error e) {
        }

        // When external storage is not mounted, readFilePath still holds the internal path, so
        // this recheck also fails and null is returned.
        if(readFilePath != null && !readFilePath.isEmpty()) {
            //See if the file exists
            File oldfile = new File(readFilePath);

            if (oldfile.exists()) //if the file exists, read from it
                return oldfile;
        }

        return null;
    }

    /**
     * Expects a top-level array such as ["STICKER_BOTCH","STICKER_BUNGLE"]; numbers come back as
     * text from nextString, while objects or nested arrays throw, which PopulateManifest catches.
     */
    public List<String> ParseJSONManifest(File jsonFilePath) throws IOException {

        List<String> tempManifest = new ArrayList<>();
        FileInputStream in = null;

        try {
            in = new FileInputStream(jsonFilePath.getAbsolutePath());
        } catch (FileNotFoundException e) {
            return null;
        }

        JsonReader reader = null;

        try {
            reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        try {
            reader.beginArray();

            while (reader.hasNext()) {

                String file = reader.nextString();
                tempManifest.add(file);
            }
        }
        finally {
            // Closing in finally releases the file even when parsing throws.
            reader.close();
            in.close();
        }

        return tempManifest;
    }

    /**
     * Used when no usable manifest exists; these names still go through the lowercase lookup, so
     * each appears only if a matching drawable exists.
     */
    public List<String> CreateDefaultManifest() {
        List<String> tempManifest = new ArrayList<>();

        tempManifest.add("STICKER_DUNCE_ANIM");
        tempManifest.add("STICKER_HAPLESS_ANIM");
        tempManifest.add("STICKER_LAX_ANIM");
        tempManifest.add("STICKER_DIPPY_ANIM");
        tempManifest.add("STICKER_NUMPTY");
        tempManifest.add("STICKER_BUNGLE");
        tempManifest.add("STICKER_BOTCH");
        tempManifest.add("STICKER_STUMBLE");

        return tempManifest;
    }

    /**
     * Builds an ACTION_SEND image/gif intent carrying the sticker's URI and grants read access on
     * it to every app that handles such a send.
     */
    public void sendGIF(int imgResource) {
        PackageManager pm = getPackageManager();

        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.setType("image/gif");

        List<ResolveInfo> results = pm.queryIntentActivities(intent, 0);
        List<String> intendedApps = new ArrayList<>();
        Uri resourceUri;

        if(imgResource != 1337)
            resourceUri = Uri.parse("android.resource://" + getResources().getResourcePackageName(imgResource)
                    + '/' + getResources().getResourceTypeName(imgResource)  + '/' + getResources().getResourceEntryName(imgResource) );
        else {
            File customFile = CheckForFile("custom.gif");
            //No custom sticker to send
            if(customFile == null)
                return;

            resourceUri = Uri.fromFile(customFile);
        }

        intent.putExtra(Intent.EXTRA_STREAM, resourceUri);
        // NEW_TASK is needed because the activity is started from a service rather than an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        for (ResolveInfo result : results) {
            String packageName = result.activityInfo.packageName;
            intendedApps.add(packageName);
            Log.i("INFO", packageName);
            grantUriPermission(packageName, resourceUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Without editor info the user picks the target; otherwise the send is limited to the
        // editor's app and is dropped silently if that app cannot handle it.
        if(_Editor == null) {
            Intent shareIntent = Intent.createChooser(intent, "SEND TO?");
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(shareIntent);
        }
        else {
            intent.setPackage(_Editor.packageName);

            if(intent.resolveActivity(pm) != null)
                startActivity(intent);
        }
    }

    /**
     * Returns getIdentifier's 0 when no drawable has that name and -1 on an exception; callers
     * accept only values above 0.
     */
    public int getResourceId(String pVariableName, Class<?> pResourceClass) {

        try {
            return getResources().getIdentifier(pVariableName, "drawable", getPackageName());
        } catch (Exception e) {
            return -1;
        }
    }
}
