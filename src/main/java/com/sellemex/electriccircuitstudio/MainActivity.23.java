package com.sellemex.electriccircuitstudio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class MainActivity extends FragmentActivity {

    private ProgressBar progressBar;

    private String webComponentTitle;
    private String webComponentType;
    private String[] webComponentAddresses;       //HTTP addresses to download
    private String[] webComponentDownloadedFiles; //downloaded files with full file path
    private String webComponentFilename;

    private PopupWindow infoBar;
    private TextView infoBarText;
    private RelativeLayout mainLayout;
    private FrameLayout mainFrame;

    /**
     * An address equal to this root marks a Switch menu entry whose real file name is looked up in
     * the local menu list before downloading.
     */
    private String HTTP_ROOT_MENU = "https://downloads.example/components/";




    // ------------ for download ------------
    private class DownloadElementTask extends AsyncTask<String, Integer, String> {

        /**
         * Kept for toasts and resource strings in onPostExecute, which runs on the UI thread.
         */
        @SuppressLint("StaticFieldLeak")
        private Context context;

        public DownloadElementTask(Context context) {
            this.context = context;
        }

        /**
         * Downloads each address to the file at the same index, in order. Returns null on success
         * or an error text on the first failure. Files already written stay on disk after a later
         * failure.
         */
        @Override
        protected String doInBackground(String... sUrl)
        {
            // Either guard means nothing is fetched, and onPostExecute treats the text as a
            // download error.
            if ( webComponentAddresses == null || webComponentAddresses.length < 1 ) return "Empty address or file";
            if ( webComponentDownloadedFiles == null || webComponentDownloadedFiles.length < 1 ) return "Empty address or file";

            for ( int i = 0; i < webComponentAddresses.length; i++ )
            {
                try
                {
                    //for menu file, find a real address
                    if ( webComponentType != null && webComponentType.equals("Switch") && webComponentAddresses[i].equals(HTTP_ROOT_MENU) ) {
                        // Each line is matched by the start of the trimmed title, and the first
                        // match ends the search. Only a match with exactly three '|' fields
                        // changes the address. For example, "Relay | relay01 | x" gives
                        // "relay01.elst", downloaded from the root and saved under the loaded
                        // elements directory. A match with any other field count leaves the
                        // address as the bare root.
                        String fileStrings = Glob.getStringFromFile( getFilesDir().getPath() + Glob.LOADED_ELEMENTS_DIRECTORY + "/listcomponentsmenu.txt");
                        Scanner scanner = new Scanner(fileStrings);
                        while (scanner.hasNextLine()) {
                            String line = scanner.nextLine().trim();
                            if ( line.startsWith(webComponentTitle.trim()) ) {
                                String[] lineSplits = line.split("\\|");
                                if ( lineSplits.length == 3 ) {
                                    webComponentFilename = lineSplits[1].trim() + ".elst";
                                    webComponentAddresses[i] = HTTP_ROOT_MENU + webComponentFilename;
                                    webComponentDownloadedFiles[i] = getFilesDir().getPath() + Glob.LOADED_ELEMENTS_DIRECTORY + "/" + webComponentFilename;
                                }
                                break;
                            }
                        }
                        scanner.close();
                    }

                    URL url = new URL(webComponentAddresses[i]);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    InputStream input = null;
                    OutputStream output = null;

                    try
                    {
                        connection.connect();
                        //expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                        if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
                        {
                            // Returning here still runs the finally block, so the streams and
                            // connection are released. The remaining addresses are not tried.
                            return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                        }
                        connection.getContentLength();
                        // download the file
                        input = connection.getInputStream();
                        // An existing file at this path is overwritten.
                        output = new FileOutputStream(webComponentDownloadedFiles[i]);
                        byte data[] = new byte[4096];
                        int count;
                        while ((count = input.read(data)) != -1)
                        {
                            output.write(data, 0, count);
                        }
                    }

                    catch (Exception e)
                    {
                        // Any failure is reported as its text. onPostExecute only checks for
                        // non-null, so the message itself is not shown.
                        return e.toString();
                    }

                    finally
                    {
                        try
                        {
                            // A close failure is ignored because the data has already been written
                            // or the task has already failed.
                            if (output != null) { output.close(); }
                            if (input != null) { input.close(); }
                        }
                        catch (IOException ignored) {  }

                        if (connection != null) { connection.disconnect(); }
                    }

                }
                catch (Exception e) { return e.toString(); }
            }

            return null;
        }



        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A bar left from an earlier run is removed first so only one bar sits on the frame.
            if ( progressBar != null && progressBar.getParent() != null ) { mainFrame.removeView(progressBar); progressBar = null; }
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge );
            progressBar.setIndeterminate(true);
            FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(Glob.dp(100), Glob.dp(100)); //width, height
            progressBarParams.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(progressBarParams);
            mainFrame.addView(progressBar);
            progressBar.setVisibility(View.VISIBLE);

            // The page stays in element placing state while downloading. Every later exit below
            // returns it to PAGE_IDLE, except when there is no circuit.
            Glob.circuit.setState( Circuit.PageState.PAGE_PLACE_ELEM );
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }


        @Override
        protected void onPostExecute(String result) {
            // The field is not cleared here. The getParent check in onPreExecute handles the
            // detached bar.
            if ( progressBar != null ) mainFrame.removeView(progressBar);

            if (result != null) {
                Toast.makeText(this.context,this.context.getResources().getString(R.string.Download_error),Toast.LENGTH_SHORT).show();
                Glob.circuit.setState( Circuit.PageState.PAGE_IDLE );
                return;
            }

            if (Glob.circuit == null) {
                Toast.makeText(context,context.getResources().getString(R.string.Error_loading_file),Toast.LENGTH_SHORT).show();
                return;
            }

            // load the just downloaded file
            File imageFile;
            String fileStorageUnzippedPath = getFilesDir().getPath() + Glob.LOADED_ELEMENTS_DIRECTORY;
            String fileStorageFilenameInternal = webComponentFilename;
            // webComponentFilename is only set by the Switch lookup, and File(String, String)
            // throws NullPointerException for a null child name. This catch covers that case.
            try { imageFile = new File(fileStorageUnzippedPath, fileStorageFilenameInternal); }
            catch ( NullPointerException e1 ) {
                Toast.makeText(context,context.getResources().getString(R.string.Error_loading_file),Toast.LENGTH_SHORT).show();
                Glob.circuit.writeLog( "MainActivity", "NullPointerException in DownloadElementTask" );
                Glob.circuit.setState( Circuit.PageState.PAGE_IDLE );
                return;
            }

            //if the file is zipped, unzip it to getFilesDir().toString()/Glob.LOADED_ELEMENTS_DIRECTORY/...

            if ( Glob.isZip( imageFile ) ) {
                // A zipped download is unpacked into the loaded elements directory. Loading then
                // reads Glob.circuitElstName from there instead of the archive.
                File fileStorageFile = new File(fileStorageUnzippedPath, fileStorageFilenameInternal);
                if( !Glob.circuit.unzipCircuit( fileStorageFile, Glob.LOADED_ELEMENTS_DIRECTORY, false) ) {
                    Toast.makeText(context,context.getResources().getString(R.string.Error_loading_file),Toast.LENGTH_SHORT).show();
                    Glob.circuit.writeLog( "MainActivity", "Error unzipping file in DownloadElementTask" );
                    Glob.circuit.setState( Circuit.PageState.PAGE_IDLE );
                    return;
                }
                //now change target file to circuit IN unzipped directory
                imageFile = new File(new File(this.context.getFilesDir(), Glob.LOADED_ELEMENTS_DIRECTORY).toString() + "/" + Glob.circuitElstName);
            }

            if( imageFile == null ) {
                Toast.makeText(context,context.getResources().getString(R.string.Error_loading_file),Toast.LENGTH_SHORT).show();
                Glob.circuit.writeLog( "MainActivity", "Error of loadElements() in DownloadElementTask" );
                Glob.circuit.setState( Circuit.PageState.PAGE_IDLE );
                return;
            }

            InputStream circuitContent;
            try
            {
                circuitContent = new FileInputStream( imageFile );

                // Cleared before loading so that after a failed load the flags describe only this
                // file. They separate an unknown element from a generic read error.
                Glob.elementIsNotInLibrary = false;
                Glob.subelementIsNotInLibrary = false;

                if ( !Glob.circuit.loadElements( circuitContent, Circuit.WhereToLoad.TO_LIST) )      //load element to the list of loadedElements in circuit, not directly to circuit itself
                {
                    if ( Glob.elementIsNotInLibrary || Glob.subelementIsNotInLibrary )
                    {
                        Toast.makeText(context,context.getResources().getString(R.string.Error_An_unknown_element_please_upgrade_the_app_to_the_latest_version),Toast.LENGTH_SHORT).show();
                        Glob.circuit.setState( Circuit.PageState.PAGE_IDLE );
                        return;
                    }
                    else {
                        Toast.makeText(context,context.getResources().getString(R.string.Error_loading_file),Toast.LENGTH_SHORT).show();
                        Glob.circuit.setState( Circuit.PageState.PAGE_IDLE );
                        return;
                    }
                }
                else   //file loaded OK
                {
                    // A close failure is treated as a failed load, and nothing after this point
                    // runs.
                    try { circuitContent.close(); }
                    catch ( IOException e ) {
                        Glob.circuit.writeLog( "MainActivity", "IOException in DownloadElementTask" );
                        Glob.circuit.setState( Circuit.PageState.PAGE_IDLE );
                        return;
                    }
                }
            }
            catch ( FileNotFoundException e )
            {
                Glob.circuit.writeLog( "MainActivity", "FileNotFoundException in DownloadElementTask" );
                Glob.circuit.setState( Circuit.PageState.PAGE_IDLE );
                return;
            }


            //if file is a switch, put it as Switch value to selected custom element
            if ( webComponentType != null && webComponentType.equals("Switch") ) {
                //if one or more elements are loaded AND one element is selected, swap values of the selected element with the loaded one
                //if more than one switch element is loaded, use a value only of the first
                if ( Glob.circuit != null && Glob.circuit.getLoadedElements() != null && Glob.circuit.getLoadedElements().size() > 0
                    && Glob.circuit.getSelectedElements() != null && Glob.circuit.getSelectedElements().size() == 1 ) {

                    //delete from visibility and from circuit drawing all loaded items and their subelements
                    for ( Elem el : Glob.circuit.getLoadedElements() ) {
                        // Loaded elements are only a source of values here, so they are taken off
                        // the drawing before their data is copied.
                        el.hideCanvases();
                        el.deleteMainCanvas();
                        for ( Sub s : el.getSubelements() ) {
                            s.getMainCanvas().setVisibility(View.INVISIBLE);
                            Glob.circuit.getMainCanvas().removeView(s.getMainCanvas());
                        }
                    }

                    //switch switchElement value from the loaded element to the selected element
                    Elem el1 = Glob.circuit.getLoadedElements().get(0);                             //first loaded element
                    Elem el2 = Glob.circuit.getSelectedElements().get(0);                           //the only selected element
                    //only if the loaded element is a "Custom element"
                    if ( el1.getName().equals("Custom element") ) {
                        Sub symbol1 = el1.getSubOfType("symbol");
                        Sub subcircuit1 = el1.getSubOfType("subcircuit");
                        Sub symbol2 = el2.getSubOfType("symbol");
                        Sub subcircuit2 = el2.getSubOfType("subcircuit");
                        // The first character of the active sub text is dropped here and kept from
                        // the selected element below. For example, "Anew" onto "Bold" gives
                        // "Bnew". The text must not be empty, or substring(1) throws.
                        String f1text = el1.getActiveSubText().substring(1);
                        // The selected element keeps its own switchElement value. It must already
                        // have one, or nothing is copied.
                        String customName = el2.getCustomParameterByType("switchElement", "value") ;
                        if ( symbol1 != null && subcircuit1 != null && symbol2 != null && subcircuit2 != null && f1text != null && customName != null ) {
                            symbol2.setValue(symbol1.getValue().toString());
                            subcircuit2.setValue(subcircuit1.getValue().toString());
                            String customName2 = el2.getCustomParameterByType("customName", "value");          //switch "customName" value
                            // A missing custom name falls back to the default element name.
                            if ( customName2 == null ) customName2 = "Custom element";
                            el2.setActiveSubText(el2.getActiveSubText().substring(0, 1) + f1text);
                            ///saving the value to the selected element
                            el2.setCustomParameterByType("switchElement", "value", customName, "name~Switch element|" + "\n" + "value~" + customName);
                            el2.setCustomParameterByType("customName", "value", customName2, "name~Custom name|" + "\n" + "value~" + customName2);    //CUSTOM name value
                            // Order matters. Subelements are rebuilt from the new values, and old
                            // pins leave the junctions before new pins are created. The new pins
                            // join the junctions only after painting, then crossings are found for
                            // the new shape.
                            el2.setElementParameters();
                            el2.deleteCustomSubelements();
                            el2.setCustomSubelements();
                            el2.subsSettingAfterStringsLoading( true, false, false, true );
                            el2.removePinsFromJunctions();
                            el2.setCustomLibraryConstant();
                            el2.createPins();
                            el2.processAndPaintSubelements(null, false, true, true);
                            el2.addPinsToJunctions();
                            Glob.circuit.findCrossections( el2 );

                            // Junctions are raised so they draw over the repainted element.
                            Glob.circuit.bringJunctionsToFront();

                            Glob.circuit.programAfterPossibleNodesChange();                 //always

                            // The undo state is saved after the change so that undo returns to
                            // this result.
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);               //global Change
                        }
                    }
                    else {
                        Toast.makeText(this.context, this.context.getResources().getString(R.string.Custom_element_is_required), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if ( Glob.elementsByTapping ) {
                // In tap placement mode the loaded element is placed by the next tap, and the info
                // bar names it.
                Glob.elementToPlace = "Loaded elements";
                //show info bar with element name, the same way as for all elements
                showInfoBarButton();
                infoBarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                infoBarText.setText(webComponentTitle);
                // If the bar is already showing, only its size and text change.
                if ( !infoBar.isShowing() ) infoBar.showAtLocation(mainLayout,Gravity.BOTTOM,0,0);        //otherwise update text
            }
            else {
                // Without tap placement, the element's position is found through the menu.
                findElementPositionForMenu();
            }

            // Reached on every path that did not return early, including a Switch load that needed
            // a custom element.
            Glob.circuit.setState( Circuit.PageState.PAGE_IDLE );
        }
    }
    // ------------ END for download ------------





} //end
