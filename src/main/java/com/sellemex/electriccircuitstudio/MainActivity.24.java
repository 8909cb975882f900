package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Main screen. Handles taps for node deselection and element placement, pinch zoom, the save/open
 * dialogs and web-book page downloads.
 */
public class MainActivity extends androidx.fragment.app.FragmentActivity {

    private SharedPreferences mainActivityPrefs;

    private PopupWindow infoBar;       // Info bar shown while an element waits to be placed by tapping

    private FrameLayout mainFrame;  // Used for progress bar during download and for pinch zoom bounds
    private ProgressBar progressBar;         // Used for progress bar during download

    private String webBookDate;            // Date string of the web-book page from the list
    private String webBookFilename;        // Filename for web-book downloads
    private String[] webBookAddresses;     // Address array for web-book downloads
    private String[] webBookDownloadedFiles; // Filename array for web-book downloads
    private boolean webBookPageIncrement;  // Web Book page increment or decrement
    private boolean nodeWasSelected;       // Node was selected before single tap
    private String HTTP_ROOT_BOOK = "https://books.example/circuit-books/"; // Web Book root HTTP directory
    private String WEB_BOOK_LIST = "webBooklist.txt"; // List of web-book filenames

    private int pickBookAction = 1;        // Current action for picking a book
    private int PICK_WEB_BOOK_LIST = 1;         // Download list of web-books
    private int PICK_WEB_BOOK_CIRCUIT = 2;      // Download web book circuit file

    private class GestureTap extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true marks double taps as handled. Only confirmed single taps act on the
         * circuit.
         */
        @Override // Consume double taps
        public boolean onDoubleTap(MotionEvent e) { return true; }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // Cancel a selected node, or place a pending element, on a single tap from the user
            if (Glob.wiresUsingNodes && Glob.tapCancellation) {
                if (Glob.circuit.getState()==Circuit.PageState.PAGE_IDLE) {
                    // nodeWasSelected separates the tap that selected the node from a later tap,
                    // so a node is not cleared by the same tap that picked it.
                    if (Glob.nodeIsSelected && !nodeWasSelected) {
                        // The user selected a node and then tapped the screen to clear it
                        Glob.circuit.deselectNode();
                    }
                }
            }
            if (Glob.elementsByTapping) {
                if (Glob.circuit.getState()==Circuit.PageState.PAGE_IDLE) {
                    if (Glob.elementToPlace != null && infoBar != null && infoBar.isShowing()) {
                        // Switches the page into placement state only while the element is
                        // created, then back to idle. If creation fails, the info bar stays and
                        // the element remains pending for the next tap.
                        Glob.circuit.setState(Circuit.PageState.PAGE_PLACE_ELEM);
                        // "Loaded elements" is a marker rather than an element name, and is routed
                        // to findElementPositionForMenu.
                        if (Glob.elementToPlace.equals("Loaded elements")) { findElementPositionForMenu(); infoBar.dismiss(); Glob.elementToPlace=null; }
                        else if (newCircuitElement(Glob.elementToPlace,true) != null) { infoBar.dismiss();
                            Glob.elementToPlace=null; }
                        Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                    }
                }
            }
            // Every single tap is reported as handled, whether or not it changed anything.
            return true;
        }
    }

    /**
     * Downloads each address in webBookAddresses to the matching path in webBookDownloadedFiles.
     * Results are handled according to pickBookAction.
     */
    private class DownloadBookTask extends AsyncTask<String, Integer, String> {

        private Context context;  // Allow toast from background task

        public DownloadBookTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            if (webBookAddresses == null || webBookAddresses.length < 1
                    || webBookDownloadedFiles == null || webBookDownloadedFiles.length < 1) return "Empty address or file";

            // Files are fetched in order. The first failure returns at once, so later files are
            // skipped and files already written stay on disk.
            for (int k = 0; k<webBookAddresses.length; k++) {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(webBookAddresses[k]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // Returning here still runs the finally block, so the connection is
                        // closed.
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }

                    // might be -1: server did not report the length
                    @SuppressWarnings("unused") int fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();
                    // webBookDownloadedFiles must be at least as long as webBookAddresses. A
                    // shorter array throws inside the try, and the exception is reported as the
                    // error string.
                    output = new FileOutputStream(webBookDownloadedFiles[k]);
                    byte data[] = new byte[4096];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    // Write downloaded date
                    if (pickBookAction == PICK_WEB_BOOK_CIRCUIT && webBookFilename!=null && webBookFilename.endsWith(".elst") && webBookDate !=null) {
                        // Variable for date file to write
                        String filename = Glob.bookFileDirectory.toString()+"/"+webBookFilename.substring(0,webBookFilename.length()-5)+".status";
                        // The status file name is the book name with ".elst" (5 chars) replaced,
                        // so "page3.elst" gives "page3.status". It is written only after the whole
                        // book file has been copied, so it exists only for completed downloads.
                        File dateFile = new File(filename);
                        try {
                            // Removes the previous status so that only the date of this download
                            // is stored.
                            if (dateFile.exists()) dateFile.delete();
                            dateFile.createNewFile();
                            FileOutputStream fpSound = new FileOutputStream(dateFile);
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fpSound);
                            outputStreamWriter.append(webBookDate);
                            outputStreamWriter.close();
                            fpSound.flush();
                            fpSound.close();
                        } catch (IOException e) {
                            // Without a status file the page is downloaded again next time
                        }
                    }
                } catch (Exception e) {
                    // Any non-null result means failure to onPostExecute. The message text itself
                    // is not shown to the user.
                    return e.toString();
                } finally {
                    try {
                        if (output != null) output.close();
                        if (input != null) input.close();
                    } catch (IOException ignored) {
                    }
                    if (connection != null) connection.disconnect();
                }
            }
            // Null is the only success value.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Remove any existing progress bar
            if (progressBar!=null && progressBar.getParent()!=null) { mainFrame.removeView(progressBar); progressBar = null; }
            // Display the progress bar
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
            progressBar.setIndeterminate(true);
            FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(Glob.dp(100),Glob.dp(100));
            headerParams.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(headerParams);
            mainFrame.addView(progressBar); // Display the progress bar
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            String str;

            // Remove the progressbar
            if (progressBar!=null) mainFrame.removeView(progressBar);
            // OK, download complete, so deal with the results
            if (pickBookAction == PICK_WEB_BOOK_LIST) {
                if (result != null) { Toast.makeText(context,context.getResources().getString(R.string.Error_downloading_list), Toast.LENGTH_SHORT).show(); return; }
                // List downloaded OK, so continue by downloading the current book page
                pickBookAction = PICK_WEB_BOOK_CIRCUIT;     // Download the circuit file
                // Check the date in the text book file
                str = processingList(webBookFilename);
                // No entry for this page in the list, or an unreadable list, stops the page change
                // with the page number unchanged.
                if (str==null || str.length()<=0) { Toast.makeText(context,context.getResources().getString(R.string.Error_processing_list), Toast.LENGTH_SHORT).show(); return; }
                String str2, str3, str4;        // General string
                if (webBookFilename==null || !webBookFilename.endsWith(".elst")) { Toast.makeText(context,context.getResources().getString(R.string.Error_reading_values), Toast.LENGTH_SHORT).show(); return; }
                str2 = webBookFilename.substring(0,webBookFilename.length()-5)+".status";
                str3 = Glob.bookFileDirectory.toString()+"/"+str2;
                str4 = Glob.bookFileDirectory.toString()+"/"+webBookFilename;
                File dateFile = new File(str3);
                // Check if book-file exists, status-file exists, and the date is the same, for circuit
                // to at least prevent unnecessary downloads
                File bookFile = new File(str4);
                // Skips the download only when the book file and its status file both exist and
                // the stored date matches the date in the list. Setting the "Always download web
                // book" preference to anything but "no" forces a download.
                if (bookFile.exists() && dateFile.exists() && Glob.getStringFromFile(str3).trim().equals(str)) {
                    if (mainActivityPrefs!=null && mainActivityPrefs.getString("Always download web book","no").toString().equals("no")) {
                        // Load the existing local circuit file and avoid download
                        if (webBookPageIncrement) ++Glob.currentBookPage; else --Glob.currentBookPage;
                        resetPlotAndParamWindows();
                        Glob.circuit.loadFileToCircuit(Glob.bookFileDirectory.toString(), webBookFilename, true,false);
                        Glob.circuit.updatePageSize(false, false);
                        return;                 // We return since we used the existing circuit information
                    }
                }
                // If local files do not exist or are older continue picking the web-book page
                webBookAddresses = new String[1];
                webBookAddresses[0] = HTTP_ROOT_BOOK+webBookFilename;
                webBookDownloadedFiles = new String[1];
                webBookDownloadedFiles[0] = Glob.bookFileDirectory.toString()+"/"+webBookFilename;
                webBookDate = str;
                // Started from onPostExecute, which runs on the UI thread, as AsyncTask.execute
                // requires.
                new DownloadBookTask(context).execute("not_used"); // Execute for circuit
                return;
            }
            if (pickBookAction == PICK_WEB_BOOK_CIRCUIT) {
                // On a failed download the page number and the loaded circuit stay unchanged.
                if (result == null) {
                    // Clear buffer and then load and prepare the circuit for display
                    if (webBookPageIncrement) ++Glob.currentBookPage; else --Glob.currentBookPage;
                    resetPlotAndParamWindows();
                    Glob.filename = webBookFilename;
                    Glob.circuit.loadFileToCircuit(Glob.bookFileDirectory.toString(),webBookFilename,true,false);
                    Glob.circuit.updatePageSize(false,false);
                    return;
                }
                Toast.makeText(context, context.getResources().getString(R.string.Download_error),Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // ***************************************************************************************
        // ********************************** BEGIN SECTION **************************************
        // ***************************************************************************************

        // Section for managing text-book updates

        private String processingList(String filename) {
            String str = getFilesDir().getPath();
            String fileName = str+"/"+WEB_BOOK_LIST;
            int failedOnce = 0;
            String failedLine = "";
            try {
                File fp = new File(fileName); // Open the OS file
                FileInputStream fpInput = new FileInputStream(fp);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fpInput));
                String result = null;
                while(true) {
                    String nextLine = reader.readLine();
                    if (nextLine == null) break;
                    // split takes a regular expression, so the bar is escaped. Each line must read
                    // "name | value", with spaces around either part trimmed.
                    String[] parts = nextLine.split("\\|");
                    // Lines without exactly one bar are skipped. Only the last such line is
                    // logged.
                    if (parts.length != 2) { failedLine = nextLine; failedOnce = 1; continue; }
                    // The first matching name wins, and the rest of the file is not read.
                    if (parts[0].trim().equals(filename)) {
                        result = parts[1].trim();
                        break;
                    }
                }
                if (failedOnce==1 && Glob.circuit!=null) {
                    Glob.circuit.writeLog("MainActivity","Error loading of "+failedLine+" in processingList()");
                }
                reader.close();
                fpInput.close();
                // Null when the name is not in the list, and also on any exception.
                return result;
            }
            catch (Exception e) { if (Glob.circuit!=null) { Glob.circuit.writeLog("MainActivity","Exception in processingList()"); } return null; }
        }
    }

    // ***************************************************************************************
    // ******************************* BEGIN SECTION *****************************************
    // ***************************************************************************************

    // Section for Repair Oscilloscopes Confirmation Dialog

    public static class OscilloscopesRepairDialog extends DialogFragment {

        private AlertDialog.Builder builder;
        private String title, message;
        private Context context;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            context = getActivity();

            builder = new AlertDialog.Builder(context);

            // Create the dialog using Java
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User taps OK
                            if (Glob.circuit.repairOscilloscopes()) {
                                Toast.makeText(context, context.getResources().getString(R.string.Success), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, context.getResources().getString(R.string.Error), Toast.LENGTH_SHORT).show();
                            }
                            // Runs after the repair whether it succeeded or not, and the circuit
                            // is always marked changed.
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User taps CANCEL
                        }
                    });

            // Create the actual dialog
            return builder.create();
        }

        private void setTitle(String title) {
            this.title = title;
        }

        /**
         * Title and message must be set before show, since onCreateDialog reads them as they
         * stand.
         */
        private void setMessage(String title) {
            this.message = title;
        }
    }

    // ***************************************************************************************
    // ******************************* BEGIN SECTION *****************************************
    // ***************************************************************************************

    // Section for Save As Dialog

    public static class SaveAsDialog extends DialogFragment {

        private AlertDialog.Builder builder;
        private Context context;
        private String title;
        private LinearLayout mainLayout;
        private EditText entry;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            context = getActivity();

            createDialog(); // Create and fill the dialog options
            builder = new AlertDialog.Builder(context);
            builder.setView(mainLayout);

            // Create the dialog using Java
            title = getResources().getString(R.string.Save_Locally);
            builder.setTitle(title)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User taps OK
                            // Ask the user to confirm the overwrite if the file exists
                            String testFilename = entry.getText() + ".elst";
                            // The base name typed by the user always gets ".elst", and the
                            // existence check uses that full name.
                            File testFile = new File(Glob.circuitFileDirectory, testFilename);
                            // Check to make sure there is not a name conflict between ROOT_DIRECTORY and INITIAL_FILE
                            if (Glob.circuitFileDirectory.toString().equals(Glob.ROOT_DIRECTORY) && testFilename.equals(Glob.INITIAL_FILE)) {
                                // The initial file name is refused only when saving into the root
                                // directory.
                                Toast.makeText(context, context.getResources().getString(R.string.Cannot_write_file_with_this_name_to_Internal_Storage), Toast.LENGTH_SHORT).show();
                            } else if (testFile.exists()) {  // Show the confirmation
                                ConfirmSaveDialog dialog2 = new ConfirmSaveDialog();
                                // The confirmation gets the base name without ".elst", matching
                                // what reallySaveFile receives when saving directly.
                                dialog2.setFilename(entry.getText().toString());
                                dialog2.show(getFragmentManager(), "Text Dialog Tag");
                            } else  { // Save now with the filename in the text dialog box
                                ((MainActivity) getActivity()).reallySaveFile(entry.getText().toString());
                            }
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User taps CANCEL
                        }
                    });

            // Create the actual dialog
            return builder.create();
        }

        public void setTitle(String title) {
            this.title = title;
        }

        // *******************************
        // Layout for the Save As dialog *
        // *******************************
        private void createDialog() {
            mainLayout = new LinearLayout(context); // Set a new empty layout
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mainLayout.setLayoutParams(params);
            mainLayout.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));

            // Text entry for the filename
            entry = new EditText(context);
            // Set the EditText with the current filename
            String filename = Glob.circuit.getFilename();
            // Remove extension from filename if the filename has an extension
            if (filename.contains(".")) {
                // Cuts at the last dot only, so "a.b.elst" gives "a.b". A name with no dot is kept
                // whole.
                filename = filename.substring(0,filename.lastIndexOf('.'));
            }
            entry.setText(filename);
            entry.setLines(1);
            entry.setInputType(InputType.TYPE_CLASS_TEXT);
            entry.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
            entry.setLayoutParams(params);
            mainLayout.addView(entry);
        }
    }

    // ***************************************************************************************
    // ******************************* BEGIN SECTION *****************************************
    // ***************************************************************************************

    // Section for New/Open Confirmation Dialog

    public static class ConfirmOpenDialog extends DialogFragment {

        private AlertDialog.Builder builder;
        private String title, message;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            builder = new AlertDialog.Builder(getActivity());

            // Create the dialog using Java
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User taps OK
                            ((MainActivity) getActivity()).reallyOpenNewFile();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User taps CANCEL
                        }
                    });

            // Create the actual dialog
            return builder.create();
        }

        private void setTitle(String title) {
            this.title = title;
        }

        private void setMessage(String title) {
            this.message = title;
        }
    }

    // ***************************************************************************************
    // ******************************* BEGIN SECTION *****************************************
    // ***************************************************************************************

    // Section for Save Confirmation Dialog

    public static class ConfirmSaveDialog extends DialogFragment {

        private AlertDialog.Builder builder;
        private Context context;
        private String title, fileName;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            context = getActivity();
            builder = new AlertDialog.Builder(context);

            // Create the dialog using Java
            title = getResources().getString(R.string.Overwrite_existing_file);
            builder.setTitle(title)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User taps OK
                            // Save under the chosen filename
                            ((MainActivity) getActivity()).reallySaveFile(fileName);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User taps CANCEL
                        }
                    });

            // Create the actual dialog
            return builder.create();
        }

        private void setFilename(String filename) {
            this.fileName = filename;
        }
    }

    // ***************************************************************************************
    // ******************************* BEGIN SECTION *****************************************
    // ***************************************************************************************

    // Code for section for two-fingered pinch zooming

    private class OnPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Simply show the scrollbars until the pinch is finished
            showScrollBars();
            // Returning true lets the detector go on to send onScale and onScaleEnd.
            return true; // Continue responding to call backs
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newScaleFactor = detector.getScaleFactor();
            // Clamp the new scale factor so that the page scale stays in the allowed range
            if (Glob.mScaleFactor*newScaleFactor <= Glob.MIN_PAGE_SCALE) {
                // Picks the factor that puts the scale exactly on the limit. With scale 0.6, limit
                // 0.5 and a detector factor of 0.8, the product 0.48 is too small, so the factor
                // becomes 0.5/0.6 ≈ 0.833.
                newScaleFactor = Glob.MIN_PAGE_SCALE/Glob.mScaleFactor;
            }
            else if (Glob.mScaleFactor*newScaleFactor >= Glob.MAX_PAGE_SCALE) {
                newScaleFactor = Glob.MAX_PAGE_SCALE/Glob.mScaleFactor;
            }
            // Update and pass the shift factor
            float newShiftX = Glob.mShiftX - (-Glob.mShiftX + detector.getFocusX()) * (newScaleFactor - 1);
            float newShiftY = Glob.mShiftY - (-Glob.mShiftY + detector.getFocusY()) * (newScaleFactor - 1);

            // Cancel the shift that causes the image to display off-screen
            if (newShiftX >= 0) newShiftX = 0;
            if (newShiftY >= 0) newShiftY = 0;

            // Limit the shift to the page size, rounded to whole pixels
            int rightShift = mainFrame.getWidth();
            int bottomShift = mainFrame.getHeight();
            if ((-newShiftX+rightShift)/(Glob.mScaleFactor*newScaleFactor)>Glob.maxPageWidth) {
                // Aligns the right edge of the page with the right edge of the frame when the view
                // would run past it. With frame 1000, maxPageWidth 800 and scale 2, the shift is
                // 1000-1600 = -600. The min with 0 keeps the shift non-positive when the scaled
                // page is narrower than the frame.
                newShiftX = Math.round(Math.min(rightShift-Glob.maxPageWidth*Glob.mScaleFactor*newScaleFactor,0));
            }
            if ((-newShiftY+bottomShift)/(Glob.mScaleFactor*newScaleFactor)>Glob.maxPageHeight) {
                // Same rule as the horizontal limit, using the frame height and maxPageHeight.
                newShiftY = Math.round(Math.min(bottomShift-Glob.maxPageHeight*Glob.mScaleFactor*newScaleFactor,0));
            }

            // Set mIsScale so that the current button is restored on screen release
            Glob.mIsScale = true;
            // The shift above is computed with the old scale, so the scale may only be updated
            // after it.
            Glob.mScaleFactor *= newScaleFactor;
            Glob.mShiftX = newShiftX;
            Glob.mShiftY = newShiftY;
            Glob.circuit.updateCanvasSizes(); // Bring to focus
            updateScrollBars();  // Always update the scrollbar positions to make sure they reach the end
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Simply update the scrollbars to hide them
            hideScrollBars();
        }
    }

}
