/*
 * Saves the main canvas as a JPEG in the device's pictures, writes the open circuit or every
 * stored circuit as zip files under Downloads (or the external program directory before Android
 * 10), and imports circuit files chosen in the system file picker. createLayout builds the view
 * tree in code and wires each button either to a background export thread or to a picker request.
 * Export threads set the shared error field, then post to the UI thread to hide the progress bar
 * and show a toast with the outcome. Picker results return through onActivityResult, told apart by
 * the two request-code fields.
 */
package com.sellemex.electriccircuitstudio;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Exports an image to the gallery, a circuit as a file
 */

public class ExportActivity extends FragmentActivity {

    /**
     * Tag passed with every writeLog call, so log lines from this screen can be told apart.
     */
    private static final String TAG = "ExportActivity";

    /**
     * When Glob.circuit is null, the screen resets Glob's mode and menu and toolbar flags and goes
     * back to MainActivity. Otherwise it picks the theme from the "App theme" preference, builds
     * the layout and shows it inside the scroll view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){

        if (Glob.circuit == null){
            // super.onCreate is still called on this early-exit path, because an Activity must
            // call through to it before onCreate returns or the framework throws.
            super.onCreate(savedInstanceState);
            Glob.mode = "Normal";
            Glob.changeOptionsMenu = true;
            Glob.changeToolbars = true;
            // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity in the
            // task instead of stacking another copy on top.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // Theme and editBoxColor are set before super.onCreate, since setTheme has to run before
        // any views are created, and createLayout reads editBoxColor for the file-name box. Any
        // preference value other than "Dark", including the default "Light", gives the main theme.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = prefs.getString("App theme", "Light");
        if (theme.equals("Dark")){
            setTheme(R.style.DarkTheme);
            editBoxColor = "#ff888888";
        }
        else {
            setTheme(R.style.MainTheme);
            editBoxColor = "#ffdddddd";
        }

        super.onCreate(savedInstanceState);

        // The Up arrow shown here is handled in onOptionsItemSelected, which closes the screen.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(this.getResources().getString(R.string.ExportImport));

        // createLayout assigns scrollForMainFrame, so it has to run before setContentView uses
        // that field.
        createLayout();
        setContentView(scrollForMainFrame);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup in this activity, such as the strings read in createLayout, goes
        // through the context that Glob.setLocale returns.
        super.attachBaseContext(Glob.setLocale(newBase));
    }

    /**
     * Only the Up (home) item is handled here: it finishes the activity without setting a result.
     * Every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Outcome of the latest export. A worker thread writes it, and the runnable it posts to the UI
     * thread reads it to choose the toast. Locals named error in onActivityResult, copyBitmap and
     * copyCircuit shadow this field.
     */
    private boolean error;
    /**
     * Large indeterminate spinner laid over the form. Each export button makes it visible, and the
     * worker's UI runnable hides it again.
     */
    private ProgressBar progressBar;

    /**
     * For PICK_ZIP_FILE, copies one picked file into the internal temporary circuit directory and
     * returns its name to the caller. For PICK_MULTIPLE_ZIP_FILES, copies every picked file
     * straight into Glob.circuitFileDirectory and stays open. A cancelled pick or any other
     * request code has no effect.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_ZIP_FILE) {
            if (resultCode == RESULT_OK) {
                // A result without a URI, or a URI without a scheme, cannot be named or sized, so
                // it ends with the loading-error toast.
                Uri fileUri = data.getData();
                if (fileUri == null) {
                    Toast.makeText(ExportActivity.this, this.getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                    return;
                }
                String scheme = fileUri.getScheme();
                if (scheme == null) {
                    Toast.makeText(ExportActivity.this, this.getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                    return;
                }
                String filename = null;
                long fileSize = 0;
                ContentResolver cr = this.getContentResolver();
                if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    Cursor cursor = this.getContentResolver().query(fileUri, null, null, null, null, null);
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            // DISPLAY_NAME goes through lastPathSegment, so a provider name
                            // containing slashes yields only its last part, e.g. "dir/amp.zip"
                            // gives "amp.zip".
                            filename = lastPathSegment(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // The size is read with available() on a stream opened only for this check and
                    // closed right away. If opening fails, the error is logged and fileSize stays
                    // 0, which passes the size limit below.
                    try {
                        InputStream is = this.getContentResolver().openInputStream(fileUri);
                        fileSize = is.available();
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception e) {
                        if (Glob.circuit != null) {
                            Glob.circuit.writeLog(TAG, "Exception 1 in onActivityResult()");
                        }
                    }
                } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                    String path = fileUri.getPath();
                    if (path != null) {
                        int cut = path.lastIndexOf('/');
                        if (cut != -1) {
                            filename = path.substring(cut + 1);
                        }
                        File file = null;
                        try {
                             file = new File(path);
                        }
                        catch (Exception e) {
                            if (Glob.circuit != null) {
                                Glob.circuit.writeLog(TAG, "Exception 2 in onActivityResult()");
                            }
                        }
                        if (file != null) {
                            fileSize = file.length();
                        }
                    }
                }
                // Name normalisation, with worked cases: an empty or unknown name becomes
                // "Untitled.elst"; "amp.zip" becomes "amp.elst"; "amp.elst" is kept; "amp" (no
                // dot) becomes "amp.elst". Any other extension, e.g. "amp.txt" or "v1.2", stops
                // here with the loading-error toast and nothing is copied.
                if (filename == null || filename.length() == 0) {
                    filename = "Untitled.elst";
                }
                else {
                    if (filename.endsWith(".zip")) {
                        filename = filename.substring(0, filename.length() - 4) + ".elst";
                    }
                    else if (!filename.endsWith(".elst")) {
                        if (filename.contains(".")) {
                            Toast.makeText(ExportActivity.this, this.getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else {
                            filename = filename + ".elst";
                        }
                    }
                }
                // This int shadows the boolean field. A value of 1 means the file was too large or
                // the copy failed.
                int error = 0;
                // Files over 10,000,000 bytes are refused without touching the temporary
                // directory.
                if (fileSize > 10000000) {
                    error = 1;
                }
                else {
                    // The temporary directory is checked, deleted with all its contents and
                    // recreated. After a successful import it therefore holds only the file just
                    // copied. Each step stops with its own toast if it fails.
                    if (!Glob.internalDirectoryIsWriteable(this, Glob.TEMP_FOR_WEB_CIRCUIT)) {
                        Toast.makeText(ExportActivity.this, this.getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    File tempFile = new File(this.getFilesDir(), Glob.TEMP_FOR_WEB_CIRCUIT);
                    if (!Glob.deleteDirectoryRecursively(tempFile)) {
                        Toast.makeText(ExportActivity.this, this.getResources().getString(R.string.Error_deleting_internal_directory), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!tempFile.mkdirs()) {
                        Toast.makeText(ExportActivity.this, this.getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The target path is built by joining getFilesDir's path, TEMP_FOR_WEB_CIRCUIT
                    // and the normalised name. The copy therefore carries the .elst name even when
                    // the picked file ended in .zip.
                    String filename1 = this.getFilesDir().getPath() + Glob.TEMP_FOR_WEB_CIRCUIT + "/" + filename;
                    try {
                        OutputStream salida = new FileOutputStream(filename1);
                        // A second stream is opened for the copy, separate from the one used for
                        // sizing. Data moves in 4096-byte chunks until read returns -1.
                        InputStream input = cr.openInputStream(fileUri);
                        byte[] data1 = new byte[4096];
                        int rs = 0;
                        while ((rs = input.read(data1)) != -1) {
                            salida.write(data1, 0, rs);
                        }
                        salida.close();
                        input.close();
                    } catch (Exception e) {
                        if (Glob.circuit != null) {
                            Glob.circuit.writeLog(TAG, "Exception 3 in onActivityResult()");
                        }
                        error = 1;
                    }
                }
                if (error == 1) {
                    Toast.makeText(ExportActivity.this, this.getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                }
                else {
                    // Only the bare normalised name is returned under "circuit_name", not the path
                    // of the temporary copy.
                    Intent intent = new Intent();
                    intent.putExtra("circuit_name", filename);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        }
        else if (requestCode == PICK_MULTIPLE_ZIP_FILES) {
            if (resultCode == RESULT_OK) {
                // Several picks arrive as ClipData, while a single pick may arrive only through
                // getData, so both forms are gathered into one list.
                ClipData clipData = data.getClipData();
                ArrayList<Uri> uris = new ArrayList<Uri>();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        uris.add(clipData.getItemAt(i).getUri());
                    }
                }
                else if (data.getData() != null) {
                    uris.add(data.getData());
                }
                // empty stays true only when the list holds no URIs. A URI that fails still counts
                // as an attempt.
                boolean empty = true;
                boolean anyError = false;
                // Names of failed files build up here for the toast. For example, failures "a.txt"
                // then "b.pdf" give ": a.txt, b.pdf" after the loading-error text.
                String filesWithError = "";
                for (Uri fileUri : uris) {
                    String scheme = null;
                    if (fileUri != null) {
                        scheme = fileUri.getScheme();
                    }
                    String filename = null;
                    long fileSize = 0;
                    boolean error = false;
                    // Name and size are looked up per URI in the same way as for the single-file
                    // import.
                    if (fileUri != null && scheme != null) {
                        if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                            Cursor cursor = this.getContentResolver().query(fileUri, null, null, null, null, null);
                            try {
                                if (cursor != null && cursor.moveToFirst()) {
                                    filename = lastPathSegment(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                            try {
                                InputStream is = this.getContentResolver().openInputStream(fileUri);
                                fileSize = is.available();
                                if (is != null) {
                                    is.close();
                                }
                            } catch (Exception e) {
                                if (Glob.circuit != null) {
                                    Glob.circuit.writeLog(TAG, "Exception 1 in onActivityResult()");
                                }
                            }
                        } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                            String path = fileUri.getPath();
                            if (path != null) {
                                int cut = path.lastIndexOf('/');
                                if (cut != -1) {
                                    filename = path.substring(cut + 1);
                                }
                                File file = null;
                                try {
                                    file = new File(path);
                                } catch (Exception e) {
                                    if (Glob.circuit != null) {
                                        Glob.circuit.writeLog(TAG, "Exception 2 in onActivityResult()");
                                    }
                                }
                                if (file != null) {
                                    fileSize = file.length();
                                }
                            }
                        }
                        // Renaming is stricter here than for a single import. "x.zip" is stored as
                        // "x.elst" and "x.elst" keeps its name. A missing name, or any other
                        // ending (even a name without a dot), marks the file as failed.
                        String targetName = filename;
                        if (filename != null && filename.endsWith(".zip")) {
                            targetName = filename.substring(0, filename.length() - 4) + ".elst";
                        }
                        else if (filename == null || !filename.endsWith(".elst")) {
                            error = true;
                        }
                        // Same 10,000,000-byte limit as the single import. It only adds to error
                        // and does not change targetName.
                        if (fileSize > 10000000) {
                            error = true;
                        }
                        if (!error) {
                            // A third stream is opened for the actual copy. An exception or a null
                            // stream counts as a failure for this file.
                            InputStream is = null;
                            try {
                                is = this.getContentResolver().openInputStream(fileUri);
                            }
                            catch (Exception e) {
                                error = true;
                            }
                            if (is == null) {
                                error = true;
                            }
                            if (!error) {
                                // The copy goes directly into the circuit directory under
                                // targetName. A false result from Glob.copyFileFromStream marks
                                // the file as failed.
                                File dir = new File(Glob.circuitFileDirectory, targetName);
                                if (!Glob.copyFileFromStream(is, dir)) {
                                    error = true;
                                }
                            }
                            // The stream is closed whether or not the copy worked. A close error
                            // is ignored because the copy's result is already recorded.
                            if (is != null) {
                                try {
                                    is.close();
                                }
                                catch (IOException e) {}
                            }
                        }
                    }
                    else {
                        // A null URI, or one without a scheme, sets anyError but adds no name to
                        // filesWithError, since filename is still null.
                        error = true;
                    }
                    if (error) {
                        if (filename != null) {
                            if (filesWithError.equals("")) {
                                filesWithError = ": " + filename;
                            }
                            else {
                                filesWithError += ", " + filename;
                            }
                        }
                        anyError = true;
                    }
                    // Set for every URI in the list, so after the loop empty is true only when
                    // nothing was picked.
                    empty = false;
                }
                // Exactly one toast sums up the batch: Empty when nothing was picked; the error
                // text plus the failed names in a long toast when any file failed; otherwise the
                // success text. Files that did copy in a partly failed batch stay in place.
                if (empty) {
                    Toast.makeText(ExportActivity.this, this.getResources().getString(R.string.Empty), Toast.LENGTH_SHORT).show();
                }
                else if (anyError) {
                    Toast.makeText(ExportActivity.this, this.getResources().getString(R.string.Error_loading_file) + filesWithError, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(ExportActivity.this, this.getResources().getString(R.string.Files_were_successfully_imported), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Reciprocal of the "Max scaling factor" label chosen in the spinner: 1, 2.5, 5 or 10 for "1",
     * "0.4", "0.2" and "0.1". It is passed to createBitmapFromMainCanvas.
     */
    private float scaling;
    /**
     * JPEG quality from 10 to 100 taken from the Quality spinner, passed to Bitmap.compress.
     */
    private int compression;
    /**
     * Root view given to setContentView. It wraps upperFrame so the form can scroll.
     */
    private ScrollView scrollForMainFrame;

    /**
     * Export the main canvas to the gallery
     */
    public void saveBitmap(){
        // The canvas is prepared with resetMainCanvasBeforeExporting on the calling thread before
        // the worker starts. restoreMainCanvas runs on that same thread right after t.start() and
        // does not wait for the worker. With no circuit, this toast is shown and the worker still
        // starts; its exception path then reports the error again.
        if (Glob.circuit != null) {
            Glob.circuit.resetMainCanvasBeforeExporting();
        }
        else {
            Toast toast = Toast.makeText(ExportActivity.this, this.getResources().getString(R.string.Error_in_exporting_file), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared at the start of each run so an earlier export's failure does not carry
                // over. copyBitmap returns true on failure, so its result is stored directly.
                error = false;
                try {
                    // The bitmap is drawn at the chosen scaling. A null bitmap is logged and
                    // treated as a failure.
                    Bitmap bitmap = Glob.circuit.createBitmapFromMainCanvas(scaling);
                    if (bitmap != null) {
                        error = copyBitmap(bitmap);
                    }
                    else {
                        error = true;
                        if (Glob.circuit != null) {
                            Glob.circuit.writeLog(TAG, "Bitmap is null in " + "saveBitmap()");
                        }
                    }
                }
                catch(Exception e) {
                    error = true;
                    if (Glob.circuit != null) {
                        Glob.circuit.writeLog(TAG, "Exception 2 in " + "saveBitmap()");
                    }
                }
                try {
                    // Views and toasts must be touched on the UI thread, so the result is posted
                    // with runOnUiThread once the work is done.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner is hidden whatever the outcome.
                            progressBar.setVisibility(View.INVISIBLE);
                            if (error) {
                                Toast toast = Toast.makeText(ExportActivity.this, ExportActivity.this.getResources().getString(R.string.Error_in_exporting_file), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                            else {
                                Toast toast;
                                // The success text names the folder actually used:
                                // Pictures/ElectricCircuitStudio through MediaStore on Android 10
                                // and later, or Glob.PROGRAM_EXTDIRECTORY on older versions. This
                                // matches the two branches of copyBitmap.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    toast = Toast.makeText(ExportActivity.this, ExportActivity.this.getResources().getString(R.string.File_was_successfully_exported_to_Storage) + "/Pictures/ElectricCircuitStudio", Toast.LENGTH_SHORT);
                                }
                                else {
                                    toast = Toast.makeText(ExportActivity.this, ExportActivity.this.getResources().getString(R.string.File_was_successfully_exported_to_Storage) + Glob.PROGRAM_EXTDIRECTORY, Toast.LENGTH_SHORT);
                                }
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    });
                }
                catch(Exception e) {
                    if (Glob.circuit != null) {
                        Glob.circuit.writeLog(TAG, "Exception 3 in "+"saveBitmap()");
                    }
                }
            }
        });
        t.start();

        if (Glob.circuit != null) {
            Glob.circuit.restoreMainCanvas();
        }
    }

    /**
     * Fill colour of the file-name box, set in onCreate from the theme before createLayout reads
     * it.
     */
    private String editBoxColor;

    /**
     * Create the layout of this activity
     */
    public void createLayout(){

        // Builds every view in code. A ScrollView holds upperFrame, a FrameLayout that stacks the
        // vertical form mainFrame under a RelativeLayout carrying the progress bar. The form has
        // five sections split by grey dividers: image export, current-circuit export, all-circuit
        // export, single import and multiple import. The progress bar is created here and added to
        // its overlay near the end.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);

        FrameLayout upperFrame = new FrameLayout(this);
        upperFrame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout mainFrame = new LinearLayout(this);
        mainFrame.setOrientation(LinearLayout.VERTICAL);
        mainFrame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        upperFrame.addView(mainFrame);

        TextView text1 = new TextView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Glob.dp(15), Glob.dp(10),Glob.dp(15),Glob.dp(5));
        text1.setLayoutParams(lp);
        text1.setText(this.getResources().getString(R.string.Exporting_the_image_to_the_devices_gallery));
        text1.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        text1.setTypeface(null, Typeface.BOLD);
        mainFrame.addView(text1);

        TextView text2a = new TextView(this);
        text2a.setText(this.getResources().getString(R.string.Max_scaling_factor));
        text2a.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        RelativeLayout.LayoutParams lp2a = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2a.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp2a.addRule(RelativeLayout.CENTER_VERTICAL);
        text2a.setLayoutParams(lp2a);

        // Labels shown to the user. The listener below maps each to scaling by taking its
        // reciprocal, e.g. "0.4" gives 2.5.
        String[] dropdown = new String[] {"1", "0.4", "0.2", "0.1" };

        List<String> list = new ArrayList<String>();
        // The loop bound 4 matches the length of dropdown. Adding a choice needs the array, this
        // bound and a branch in the listener changed together.
        for (int i = 0; i < 4; i++) {
            list.add(dropdown[i]);
        }
        final Spinner sp = new Spinner(this);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(arrayAdapter);
        // Selection 0 shows "1", which the listener maps to scaling 1.
        sp.setSelection(0);

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, android.view.View selectedItemView,
                                       int position, long id) {
                // The match is on the label text, not the position. Any label other than "1",
                // "0.4" or "0.2" falls to the last branch and gives 10.
                if (sp.getSelectedItem().toString().equals("1")){
                    scaling = 1;
                }
                else if (sp.getSelectedItem().toString().equals("0.4")){
                    scaling = 2.5f;
                }
                else if (sp.getSelectedItem().toString().equals("0.2")){
                    scaling = 5;
                }
                else {
                    scaling = 10;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        RelativeLayout.LayoutParams sp_lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sp_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sp_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        sp.setLayoutParams(sp_lp);

        RelativeLayout rl3 = new RelativeLayout(this);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Glob.dp(15), Glob.dp(10),Glob.dp(15),Glob.dp(10));
        rl3.setLayoutParams(lp);
        rl3.addView(text2a);
        rl3.addView(sp);

        LinearLayout ll3 = new LinearLayout(this);
        ll3.setOrientation(LinearLayout.HORIZONTAL);
        ll3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll3.addView(rl3);

        mainFrame.addView(ll3);

        TextView text2b = new TextView(this);
        text2b.setText(this.getResources().getString(R.string.Quality));
        text2b.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        RelativeLayout.LayoutParams lp2b = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2b.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp2b.addRule(RelativeLayout.CENTER_VERTICAL);
        text2b.setLayoutParams(lp2b);

        // Quality choices from 100 down to 10 in steps of 10, inside the 0–100 range that
        // Bitmap.compress accepts for JPEG.
        String[] dropdown2 = new String[] {"100", "90", "80", "70", "60", "50", "40", "30", "20", "10" };

        List<String> list2 = new ArrayList<String>();
        // The loop bound 10 matches the length of dropdown2.
        for (int i = 0; i < 10; i++) {
            list2.add(dropdown2[i]);
        }
        final Spinner sp2 = new Spinner(this);
        ArrayAdapter<String> arrayAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list2);
        arrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp2.setAdapter(arrayAdapter2);
        sp2.setSelection(0);

        sp2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, android.view.View selectedItemView,
                                       int position, long id) {
                // Glob.atoi parses the label. A result of 0 is replaced by 100, so a label that
                // parses to 0 still gives full quality.
                compression = Glob.atoi(sp2.getSelectedItem().toString());
                if (compression == 0){
                    compression = 100;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        RelativeLayout.LayoutParams sp2_lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sp2_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sp2_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        sp2.setLayoutParams(sp2_lp);

        RelativeLayout rl4 = new RelativeLayout(this);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Glob.dp(15), Glob.dp(10),Glob.dp(15),Glob.dp(10));
        rl4.setLayoutParams(lp);
        rl4.addView(text2b);
        rl4.addView(sp2);

        LinearLayout ll4 = new LinearLayout(this);
        ll4.setOrientation(LinearLayout.HORIZONTAL);
        ll4.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll4.addView(rl4);

        mainFrame.addView(ll4);

        TextView text2 = new TextView(this);
        text2.setText(this.getResources().getString(R.string.File_name) + "   ");
        text2.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp2.addRule(RelativeLayout.CENTER_VERTICAL);
        text2.setLayoutParams(lp2);
        // The label gets a generated id so the edit box's RIGHT_OF rule can refer to it. Without
        // an id, that rule could not place the box beside the label.
        text2.setId(Glob.generateViewId());

        final EditText editText = new EditText(this);
        // Default image name. It is used as typed for the stored image, and no extension is added.
        editText.setText("output.jpg");
        editText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        RelativeLayout.LayoutParams editTextLP = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        editTextLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        editTextLP.addRule(RelativeLayout.CENTER_VERTICAL);
        editTextLP.addRule(RelativeLayout.RIGHT_OF, text2.getId());
        editText.setLayoutParams(editTextLP);
        editText.setPadding(Glob.dp(7), Glob.dp(7), Glob.dp(7), Glob.dp(7));
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setLines(1);
        // Right gravity keeps the typed name against the right edge, next to the right-aligned
        // spinners above.
        editText.setGravity(Gravity.RIGHT);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(Glob.dp(5));
        // The border is a fixed light grey in both themes; only the fill follows editBoxColor.
        drawable.setStroke(Glob.dp(1), Color.argb(255, 221, 221, 221));
        drawable.setColor(Color.parseColor(editBoxColor));
        editText.setBackground(drawable);

        RelativeLayout rl2 = new RelativeLayout(this);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Glob.dp(15), Glob.dp(10),Glob.dp(15),Glob.dp(20));
        rl2.setLayoutParams(lp);
        rl2.addView(text2);
        rl2.addView(editText);

        LinearLayout ll2 = new LinearLayout(this);
        ll2.setOrientation(LinearLayout.HORIZONTAL);
        ll2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll2.addView(rl2);

        mainFrame.addView(ll2);

        // Keeps the soft keyboard hidden when the screen opens, even though the edit box can take
        // focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        TextView button2 = new TextView(this);
        lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Glob.dp(6), Glob.dp(6),Glob.dp(6),Glob.dp(6));
        // Gravity value 1 is Gravity.CENTER_HORIZONTAL, which centres the button in the vertical
        // form.
        lp.gravity = 1;
        button2.setLayoutParams(lp);
        button2.setText(this.getResources().getString(R.string.Export));
        button2.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        // The text colour is fixed in both themes. Plain TextViews with the mybutton background
        // act as the buttons on this screen.
        button2.setTextColor(Color.parseColor("#ff822d31"));
        button2.setBackgroundResource(R.drawable.mybutton);
        button2.setPadding(Glob.dp(13), Glob.dp(5), Glob.dp(13), Glob.dp(5));
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each click copies the current edit-box text into the filename field. Blank or
                // whitespace-only text falls back to "output.jpg". The spinner is shown before
                // saveBitmap starts its worker, which hides it again.
                filename = editText.getText().toString();
                if (filename.trim().length() == 0){
                    filename = "output.jpg";
                }
                progressBar.setVisibility(View.VISIBLE);
                saveBitmap();
            }
        });

        mainFrame.addView(button2);

        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);

        // Overlay for the spinner: a 100dp progress bar centred in a full-width RelativeLayout
        // placed 50dp below the top of upperFrame. It draws over the form because upperFrame is a
        // FrameLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Glob.dp(100), Glob.dp(100));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(layoutParams);
        RelativeLayout layout = new RelativeLayout(this);

        FrameLayout.LayoutParams layoutParamsb = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsb.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParamsb.setMargins(0, Glob.dp(50), 0, 0);
        layout.setLayoutParams(layoutParamsb);

        layout.addView(progressBar);

        upperFrame.addView(layout);

        // Glob.separatorTall appends a grey divider to mainFrame between sections.
        Glob.separatorTall(this, mainFrame, 0.5f, Color.argb(255, 130,130,130));

        TextView text3 = new TextView(this);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Glob.dp(15), Glob.dp(10),Glob.dp(15),Glob.dp(5));
        text3.setLayoutParams(lp);
        // The section text follows where copyCircuit writes: the Downloads text on Android 10 and
        // later, the other text on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            text3.setText(this.getResources().getString(R.string.Exporting_the_current_circuit_to_the_Downloads));
        }
        else {
            text3.setText(this.getResources().getString(R.string.Exporting_the_current_circuit_to_the_Documents));
        }
        text3.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        text3.setTypeface(null, Typeface.BOLD);

        mainFrame.addView(text3);

        TextView button3 = new TextView(this);
        lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Glob.dp(6), Glob.dp(6),Glob.dp(6),Glob.dp(6));
        lp.gravity = 1;
        button3.setLayoutParams(lp);
        button3.setText(this.getResources().getString(R.string.Export));
        button3.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        button3.setTextColor(Color.parseColor("#ff822d31"));
        button3.setBackgroundResource(R.drawable.mybutton);
        button3.setPadding(Glob.dp(13), Glob.dp(5), Glob.dp(13), Glob.dp(5));
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shows the spinner and exports the open circuit on a worker thread started by
                // saveCircuit.
                progressBar.setVisibility(View.VISIBLE);
                saveCircuit();
            }
        });

        mainFrame.addView(button3);

        Glob.separatorTall(this, mainFrame, 0.5f, Color.argb(255, 130,130,130));

        TextView text7 = new TextView(this);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Glob.dp(15), Glob.dp(10),Glob.dp(15),Glob.dp(5));
        text7.setLayoutParams(lp);
        // Same version split as the section above, matching the folders used by copyCircuit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            text7.setText(this.getResources().getString(R.string.Exporting_all_your_circuits_to_the_Downloads));
        }
        else {
            text7.setText(this.getResources().getString(R.string.Exporting_all_your_circuits_to_the_Documents));
        }
        text7.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        text7.setTypeface(null, Typeface.BOLD);

        mainFrame.addView(text7);

        TextView button7 = new TextView(this);
        lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Glob.dp(6), Glob.dp(6),Glob.dp(6),Glob.dp(6));
        lp.gravity = 1;
        button7.setLayoutParams(lp);
        button7.setText(this.getResources().getString(R.string.Export));
        button7.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        button7.setTextColor(Color.parseColor("#ff822d31"));
        button7.setBackgroundResource(R.drawable.mybutton);
        button7.setPadding(Glob.dp(13), Glob.dp(5), Glob.dp(13), Glob.dp(5));
        button7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shows the spinner and exports every stored circuit on a worker thread started by
                // saveAllCircuits.
                progressBar.setVisibility(View.VISIBLE);
                saveAllCircuits();
            }
        });

        mainFrame.addView(button7);

        Glob.separatorTall(this, mainFrame, 0.5f, Color.argb(255, 130,130,130));

        TextView text4 = new TextView(this);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Glob.dp(15), Glob.dp(10),Glob.dp(15),Glob.dp(5));
        text4.setLayoutParams(lp);
        text4.setText(this.getResources().getString(R.string.Importing_a_circuit_from_the_device));
        text4.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        text4.setTypeface(null, Typeface.BOLD);

        mainFrame.addView(text4);

        TextView button4 = new TextView(this);
        lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Glob.dp(6), Glob.dp(6),Glob.dp(6),Glob.dp(6));
        lp.gravity = 1;
        button4.setLayoutParams(lp);
        button4.setText(this.getResources().getString(R.string.Import));
        button4.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        button4.setTextColor(Color.parseColor("#ff822d31"));
        button4.setBackgroundResource(R.drawable.mybutton);
        button4.setPadding(Glob.dp(13), Glob.dp(5), Glob.dp(13), Glob.dp(5));
        button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the picker for one file. The result comes back in onActivityResult with
                // PICK_ZIP_FILE.
                openCircuit();
            }
        });

        mainFrame.addView(button4);

        Glob.separatorTall(this, mainFrame, 0.5f, Color.argb(255, 130,130,130));

        TextView text5 = new TextView(this);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Glob.dp(15), Glob.dp(10),Glob.dp(15),Glob.dp(5));
        text5.setLayoutParams(lp);
        text5.setText(this.getResources().getString(R.string.Importing_selected_circuits_to_the_app_directory_existing_circuits_will_be_overwritten));
        text5.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        text5.setTypeface(null, Typeface.BOLD);

        mainFrame.addView(text5);

        TextView button5 = new TextView(this);
        lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The larger bottom margin leaves space under the last button at the end of the scroll
        // area.
        lp.setMargins(Glob.dp(6), Glob.dp(6),Glob.dp(6),Glob.dp(16));
        lp.gravity = 1;
        button5.setLayoutParams(lp);
        button5.setText(this.getResources().getString(R.string.Import));
        button5.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        button5.setTextColor(Color.parseColor("#ff822d31"));
        button5.setBackgroundResource(R.drawable.mybutton);
        button5.setPadding(Glob.dp(13), Glob.dp(5), Glob.dp(13), Glob.dp(5));
        button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens a picker that allows several files. The result comes back with
                // PICK_MULTIPLE_ZIP_FILES.
                openMultipleCircuits();
            }
        });

        mainFrame.addView(button5);

        scrollForMainFrame = new ScrollView(this);
        scrollForMainFrame.addView(upperFrame);
        // setFillViewport stretches the content to at least the scroll view's height when the form
        // is shorter than the screen.
        scrollForMainFrame.setFillViewport(true);
    }

    /**
     * Returns true if an error occurred
     */
    private boolean copyBitmap(Bitmap bitmap) {
        // On Android 10 and later, inserts an entry into MediaStore's external images under
        // Pictures/ElectricCircuitStudio with IS_PENDING set, writes the JPEG, then clears
        // IS_PENDING. On older versions, writes a file in the external program directory and
        // registers it with MediaStore by path. Returns true on any failure.
        File newFile = null;
        boolean error = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, which is why only the first
            // is divided by 1000.
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ElectricCircuitStudio");
            // A pending entry stays hidden from other apps while its bytes are written. The update
            // after the write clears the flag.
            values.put(MediaStore.MediaColumns.IS_PENDING, true);
            Uri uri = this.getContentResolver().insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri != null) {
                try {
                    error = saveImageToStream(bitmap, getContentResolver().openOutputStream(uri));
                    values.put(MediaStore.MediaColumns.IS_PENDING, false);
                    getContentResolver().update(uri, values, null, null);
                } catch (FileNotFoundException e) {
                    if (Glob.circuit != null) {
                        Glob.circuit.writeLog(TAG, "Exception 1 in " + "copyBitmap()");
                    }
                    error = true;
                }
            }
            else {
                if (Glob.circuit != null) {
                    Glob.circuit.writeLog(TAG, "Exception 2 in " + "copyBitmap()");
                }
                error = true;
            }
        }
        else  {
            // The file is only built when Glob reports storage permission and a writeable program
            // directory. Otherwise newFile stays null and the export fails, logging "Exception 4".
            if (Glob.externalStorageIsPermitted && Glob.externalStorageIsWriteable(Glob.PROGRAM_EXTDIRECTORY)) {
                File dir = new File(Environment.getExternalStorageDirectory(), Glob.PROGRAM_EXTDIRECTORY);
                newFile = new File(dir.getAbsolutePath(), filename);
            }
            if (newFile != null) {
                try {
                    // saveImageToStream closes the FileOutputStream. The MediaStore insert
                    // afterwards registers the file by its absolute path in the DATA column.
                    error = saveImageToStream(bitmap, new FileOutputStream(newFile));
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                    values.put(MediaStore.Images.Media.DATA, newFile.getAbsolutePath());
                    getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } catch (FileNotFoundException e) {
                    if (Glob.circuit != null) {
                        Glob.circuit.writeLog(TAG, "Exception 3 in " + "copyBitmap()");
                    }
                    error = true;
                }
            } else {
                if (Glob.circuit != null) {
                    Glob.circuit.writeLog(TAG, "Exception 4 in " + "copyBitmap()");
                }
                error = true;
            }
        }
        // Returns the same value as error: true means the image was not saved.
        if (error) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Writes bitmapImage as a JPEG at the compression quality, then closes the stream. Returns
     * true if the stream is null or if compressing or closing throws.
     */
    private boolean saveImageToStream(Bitmap bitmapImage, OutputStream outputStream) {
        boolean error = false;
        if (outputStream != null) {
            try {
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, compression, outputStream);
                outputStream.close();
            } catch (Exception e) {
                error = true;
                if (Glob.circuit != null) {
                    Glob.circuit.writeLog(TAG, "Exception 1 in " + "saveImageToStream()");
                }
            }
        }
        else {
            error = true;
            if (Glob.circuit != null) {
                Glob.circuit.writeLog(TAG, "Exception 2 in " + "saveImageToStream()");
            }
        }
        return error;
    }


    /**
     * Returns the text after the last '/', e.g. "a/b/c.zip" gives "c.zip". A name without '/'
     * comes back unchanged, and null stays null.
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        int cut = name.lastIndexOf('/');
        return cut != -1 ? name.substring(cut + 1) : name;
    }

    /**
     * Image name read by copyBitmap on the worker thread. The image Export click refreshes it from
     * the edit box before each export.
     */
    private String filename = "output.jpg";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. They must
     * differ from each other.
     */
    private int PICK_ZIP_FILE = 2;
    private int PICK_MULTIPLE_ZIP_FILES = 3;

    /**
     * Export the current circuit to the Downloads folder (ElectricCircuitStudio folder)
     */
    private void saveCircuit() {
         // Copies the open circuit's file from its own directory with an empty subfolder name, so
         // it lands directly in the export folder. A missing circuit counts as an error. The
         // result toast is posted to the UI thread as in saveBitmap.
         final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Glob.circuit != null) {
                    error = copyCircuit(Glob.circuit.getDirectory(), Glob.circuit.getFilename(), "");
                }
                else {
                    error = true;
                }
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            if (error) {
                                Toast toast = Toast.makeText(ExportActivity.this, ExportActivity.this.getResources().getString(R.string.Error_in_exporting_file), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                            else {
                                Toast toast;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    // Both success texts name the folder copyCircuit used for this
                                    // Android version.
                                    toast = Toast.makeText(ExportActivity.this, ExportActivity.this.getResources().getString(R.string.File_was_successfully_exported_to_Storage) + "/Download/ElectricCircuitStudio", Toast.LENGTH_SHORT);
                                }
                                else {
                                    toast = Toast.makeText(ExportActivity.this, ExportActivity.this.getResources().getString(R.string.File_was_successfully_exported_to_Storage) + Glob.PROGRAM_EXTDIRECTORY, Toast.LENGTH_SHORT);
                                }
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    });
                }
                catch(Exception e) {
                    if (Glob.circuit != null) {
                        Glob.circuit.writeLog(TAG, "Exception 1 in "+"saveCircuit()");
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Export all circuits to the Downloads folder (ElectricCircuitStudio folder)
     */
    private void saveAllCircuits() {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Both the circuit directory and an open circuit are required. Otherwise the
                // export fails without listing anything.
                if (Glob.circuitFileDirectory != null && Glob.circuit != null) {
                    error = false;
                    String path = Glob.circuitFileDirectory.toString();
                    File directory = new File(path);
                    // listFiles returns null for a missing or unreadable directory. Null or an
                    // empty folder is an error. A folder holding only files not ending in .elst
                    // leaves error false and shows the success toast with nothing written.
                    File[] files = directory.listFiles();
                    if (files == null || files.length < 1){
                        error = true;
                    }
                    else {
                        String dir = Glob.circuitFileDirectory.getAbsolutePath();
                        Calendar c = Calendar.getInstance();
                        // One timestamp per run names a shared subfolder, so each batch export
                        // gets its own folder. The pattern uses kk for hours 1–24 and SSS for
                        // milliseconds.
                        String date = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss-SSS").format(c.getTime());
                        for (int i = 0; i < files.length; i++)
                        {
                            // Only files ending in .elst are exported; any other file in the
                            // circuit directory is skipped.
                            if (files[i].getName().endsWith(".elst")){
                                error = copyCircuit(dir, files[i].getName(), date);
                                // The loop stops at the first failure, and circuits exported
                                // before it stay in place.
                                if (error) {
                                    break;
                                }
                            }
                        }
                    }
                }
                else {
                    error = true;
                }
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            if (error) {
                                Toast toast = Toast.makeText(ExportActivity.this, ExportActivity.this.getResources().getString(R.string.Error_in_exporting_file), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                            else {
                                Toast toast;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    toast = Toast.makeText(ExportActivity.this, ExportActivity.this.getResources().getString(R.string.File_was_successfully_exported_to_Storage) + "/Download/ElectricCircuitStudio", Toast.LENGTH_SHORT);
                                }
                                else {
                                    toast = Toast.makeText(ExportActivity.this, ExportActivity.this.getResources().getString(R.string.File_was_successfully_exported_to_Storage) + Glob.PROGRAM_EXTDIRECTORY, Toast.LENGTH_SHORT);
                                }
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    });
                }
                catch(Exception e) {
                    if (Glob.circuit != null) {
                        Glob.circuit.writeLog(TAG, "Exception 1 in " + "saveAllCircuits()");
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Returns true if an error occurred
     */
    private boolean copyCircuit(String inDir, String inFilename, String directory) {
        // Exports the file inFilename from inDir into the subfolder named directory. On Android 10
        // and later it goes through MediaStore Downloads; before that it becomes a .zip file under
        // the external program directory. Returns true on any failure. Example: "amp.elst" is
        // exported as "amp", or as "amp.zip" in the older branch.
        File newFile = null;
        boolean error = false;
        String currentFilename = inFilename;
        if (currentFilename != null && currentFilename.endsWith(".elst")) {
            currentFilename = currentFilename.substring(0, currentFilename.length() - 5);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, currentFilename);
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            // With directory "", the path ends in a slash and the file goes straight into
            // ElectricCircuitStudio. saveAllCircuits passes its timestamp here instead.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/ElectricCircuitStudio/" + directory);
            values.put(MediaStore.MediaColumns.IS_PENDING, true);
            Uri uri = this.getContentResolver().insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            // A null insert is retried once with a timestamp appended to the display name, so
            // "amp" becomes "amp-" followed by the timestamp. A second null ends in error, logging
            // "Exception 2".
            if (uri == null) {
                Calendar c = Calendar.getInstance();
                String date = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss-SSS").format(c.getTime());
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, currentFilename + "-" + date);
                uri = this.getContentResolver().insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            }
            if (uri != null) {
                try {
                    // The source is read from inDir under its original name, including .elst; only
                    // the exported name is shortened.
                    error = saveCircuitToStream(inDir, inFilename, getContentResolver().openOutputStream(uri));
                    // IS_PENDING is cleared and the entry updated once the write attempt returns.
                    values.put(MediaStore.MediaColumns.IS_PENDING, false);
                    getContentResolver().update(uri, values, null, null);
                } catch (FileNotFoundException e) {
                    if (Glob.circuit != null) {
                        Glob.circuit.writeLog(TAG, "Exception 1 in " + "copyCircuit()");
                    }
                    error = true;
                }
            }
            else {
                if (Glob.circuit != null) {
                    Glob.circuit.writeLog(TAG, "Exception 2 in " + "copyCircuit()");
                }
                error = true;
            }
        }
        else  {
            // The subfolder is joined with "/", so an empty directory still gives the program
            // directory itself.
            if (Glob.externalStorageIsPermitted && Glob.externalStorageIsWriteable(Glob.PROGRAM_EXTDIRECTORY + "/" + directory)) {
                File dir = new File(Environment.getExternalStorageDirectory(), Glob.PROGRAM_EXTDIRECTORY + "/" + directory);
                newFile = new File(dir.getAbsolutePath(), currentFilename + ".zip");
            }
            if (newFile != null) {
                try {
                    // saveCircuitToStream closes the FileOutputStream before the file is
                    // registered with MediaStore by its absolute path.
                    error = saveCircuitToStream(inDir, inFilename, new FileOutputStream(newFile));
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.MIME_TYPE, "application/zip");
                    values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                    values.put(MediaStore.Images.Media.DATA, newFile.getAbsolutePath());
                    getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } catch (FileNotFoundException e) {
                    if (Glob.circuit != null) {
                        Glob.circuit.writeLog(TAG, "Exception 3 in " + "copyCircuit()");
                    }
                    error = true;
                }
            } else {
                if (Glob.circuit != null) {
                    Glob.circuit.writeLog(TAG, "Exception 4 in " + "copyCircuit()");
                }
                error = true;
            }
        }
        if (error) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Copies the file at directory/filename into outputStream in 4096-byte chunks, then closes
     * both streams. Returns true if the output stream is null or if opening, reading or writing
     * throws. The parameter filename shadows the image-name field.
     */
    private boolean saveCircuitToStream(String directory, String filename, OutputStream outputStream) {
        boolean error = false;
        if (outputStream != null) {
            try {
                File file = new File(directory, filename);
                FileInputStream inputStream = new FileInputStream(file);
                byte[] buf = new byte[4096];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
                outputStream.close();
                inputStream.close();
            } catch (Exception e) {
                error = true;
                if (Glob.circuit != null) {
                    Glob.circuit.writeLog(TAG, "Exception 1 in " + "saveCircuitToStream()");
                }
            }
        }
        else {
            error = true;
            if (Glob.circuit != null) {
                Glob.circuit.writeLog(TAG, "Exception 2 in " + "saveCircuitToStream()");
            }
        }
        return error;
    }

    /**
     * Load a circuit from a file
     */
    private void openCircuit()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, PICK_ZIP_FILE);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, PICK_ZIP_FILE);
        }
    }

    /**
     * Import multiple circuits from files
     */
    private void openMultipleCircuits()
    {
        // Same picker with EXTRA_ALLOW_MULTIPLE, so the result may arrive as ClipData. It is
        // handled in the PICK_MULTIPLE_ZIP_FILES branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, PICK_MULTIPLE_ZIP_FILES);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, PICK_MULTIPLE_ZIP_FILES);
        }
    }

}
