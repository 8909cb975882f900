package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity  {

    private boolean blockParamSeekSpinners;

    private TextView paramName;
    private ValueView paramValue;
    private Spinner paramSignSpinner, paramUnitSpinner;
    private ArrayAdapter<Spanned> paramUnitAdapter;
    private Sub paramSub;
    private boolean webBookPageIncrement = false;

    private SharedPreferences mainActivityPrefs;
    private LinearLayout paramBottomLayout, toolbar, elemToolbar;
    private String HTTP_ROOT_BOOK = "https://circuits.example/books/";
    private String WEB_BOOK_LIST = "webBooklist.txt";
    private int pickBookAction = 1;
    private String[] webBookAddresses;
    private String[] webBookDownloadedFiles;
    private String webBookFilename;
    private int PICK_WEB_BOOK_LIST = 1;

    /**
     * Maps a parameter name to its translated string resource, or returns the name unchanged if no
     * resource exists. A leading sign becomes a word first, e.g. "-Vcc max" -> "minusVcc_max",
     * because the later dash replacement would otherwise turn it into "_Vcc_max".
     */
    public String subTranslateName(String name) {
        String resName = name;
        int rId;
        
        if (name.length() > 0 && name.startsWith("-") ) resName = "minus" + name.substring(1);
        else if (name.length() > 0 && name.startsWith("+") ) resName = "plus" + name.substring(1);
        
        resName = resName.replaceAll(" ", "_");    // nahradi medzeru podtrznikom, lebo nazov resourcu ho obsahuje
        resName = resName.replaceAll("-", "_"); // nahradi minusom podtrznikom, lebo nazov resourcu ho obsahuje
        // getIdentifier returns 0 when no resource matches, which leaves the untranslated name in
        // place.
        rId = this.getResources().getIdentifier(resName, "string", this.getPackageName()); // vrati ID prekladu daneho nazvu, 0 ak nema definovany preklad

        if (rId != 0) try {
            name = getString(rId);    // vrati prelozeny string z resourcu
        } catch (Resources.NotFoundException nre) {}            
        
        return name;

    }

    /**
     * Saves the element as the next free local###.elst file and appends a "name | local### |
     * seconds" line to listcomponents.txt. It does nothing unless the page is idle.
     */
    public void addElementToMenu(Elem elem) {
        
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;

        int i = 1;
        String genName = "";
        boolean generated = false;
        String localLINFilename, s, listcomponentsLINFilename;
        FileOutputStream fileout;
        OutputStreamWriter outputWriter;
        File lFile, file;
        
        if (Glob.internalDirectoryIsWriteable(this, Glob.LOCAL_ELEMENTS_DIRECTORY) == false) {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
            return;
        }

        localLINFilename = getFilesDir().getPath() + Glob.LOCAL_ELEMENTS_DIRECTORY + "/listcomponents.txt";         
        lFile = new File(getFilesDir().getPath() + Glob.LOCAL_ELEMENTS_DIRECTORY);

        // hlada prve volne cislo lokalneho elementu
        while (i < 1000) {
            genName = String.format("%03d", i);
            s = "local" + genName + ".elst";
            file = new File(lFile, s); // local*.elst
            if (file.exists() == false) {
                generated = true;
                break;
            }
            i++;
        }
        if (generated == false) {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.Limit_exceeded), Toast.LENGTH_SHORT).show();
            return;
        }

        String output = elemTranslateName(elem.getName());        
        // A custom name from the element's parameters replaces the translated type name only when
        // the active sub text is longer than one character.
        if (elem != null && elem.getActiveSubText() != null && elem.getActiveSubText().length() > 1) {
            String translatedName = elem.getCustomParameterByType("customName", "value");
            if (translatedName != null) output = translatedName;
        }

        // Timestamp is in whole seconds since the epoch, e.g. 1700000000123 ms -> "1700000000".
        output += " | local" + genName + " | " + Long.toString(System.currentTimeMillis()/1000) + "\n";
        File f = new File(this.getFilesDir(), Glob.LOCAL_ELEMENTS_DIRECTORY);
        File ff = new File(f.toString() + "/local" + genName + ".elst");
        if (Glob.circuit.saveFile(ff, false, true, elem) == false) {
            Toast.makeText(this, String.format(getResources().getString(R.string.Error_during_saving_circuit_file)), Toast.LENGTH_SHORT).show();
        }
        try {
            listcomponentsLINFilename = localLINFilename;
            File listf = new File(listcomponentsLINFilename); // listcomponents.txt
            if (listf.exists() == false) listf.createNewFile();
            // Opens in append mode so earlier entries in the list are kept.
            fileout = new FileOutputStream(listf, true);
            outputWriter = new OutputStreamWriter(fileout);
            outputWriter.append(output);
            outputWriter.close();
            fileout.flush();
            fileout.close();
        } catch (IOException e) {
            if (Glob.circuit != null) Glob.circuit.writeLog("MainActivity", "IOException in addElementToMenu()");
        }
    }

    /**
     * Fills the parameter window for one parameter of an element and shows it. Returns false when
     * the parameter cannot be found.
     */
    public boolean showWindowOfParamName(Elem e, String paramName) {
        // Must be set before any spinner selection below, so the selection changes made here are
        // not handled as user edits.
        blockParamSeekSpinners = true;  // pre ocirovanie zmeny scrollbarov
        
        String displayName = paramName;
        // For an LED diode, the "Picture" parameter is labelled as a color. Only the label
        // changes; the lookup still uses paramName.
        if (paramName != null && paramName.equals("Picture") && e != null && e.getName().equals("LED diode")) displayName = "Color";
        
        this.paramName.setText(subTranslateName(displayName) + ":");

        // For a custom element, the fill call sets paramSub. For other elements it is set from the
        // element's sub list.
        if (isParamOfCustomElement(e, paramName)) {
            if (!fillParamsubOfCustomElement(e, paramName)) {
                blockParamSeekSpinners = false;
                return false;
            }
        }
        else {
            Sub sub = e.getSubOfName(paramName);
            if (sub == null) return false;
            paramSub = sub;
        }

        // Text parameters have no units or sign, so the numeric controls are hidden.
        if (paramSub.isTextParam()) {   // text parameter 
            paramValue.setUnit("text");
            paramValue.setText(paramSub.getValue());
            paramBottomLayout.setVisibility(LinearLayout.GONE);
        } 
        else {    // numeric parameter
            paramBottomLayout.setVisibility(LinearLayout.VISIBLE);
            String seekbarVisibility;
            if (mainActivityPrefs != null)   {                
            	seekbarVisibility = mainActivityPrefs.getString("Native parameter's scrollbar", "no").toString();                
            }
            else seekbarVisibility = "no";

            // The seekbar preference is stored as the strings "yes" or "no". A missing preferences
            // object counts as "no".
            if (seekbarVisibility.equals("yes")) {      // nastavenie parametrov podla aktualnej hodnoty
            	String unit = paramSub.getUnit().toString();        // String, main unit
                // The unit list is built from the full unit string, before any first character is
                // stripped below.
                String[] unitsArray = Glob.getUnitArrayFromUnit(unit);

                paramSignSpinner.setEnabled(true);     // defaultne je spinner enabled

	            // If the range cannot be negative, the sign is fixed to + (index 0). If it cannot
	            // be positive, the sign is fixed to - (index 1). Otherwise the spinner stays
	            // enabled.
	            if (Glob.atof(paramSub.getMinValue().toString()) >= 0.0) {
	                paramSignSpinner.setSelection(0);
	                paramSignSpinner.setEnabled(false);   // ak je pozitivne cislo, nastavi sa vzdy znamienko +, a spinner sa disabluje
	            }
	            else if (Glob.atof(paramSub.getMaxValue().toString()) <= 0.0) {
	                paramSignSpinner.setSelection(1); 
	                paramSignSpinner.setEnabled(false);   // ak je negativne cislo, nastavi sa vzdy znamienko -, a spinner sa disabluje
	            }
	                    	            
	            // When both bounds are below 1000 in magnitude, only the main unit is used. The
	            // unit spinner is fixed at index 5, and the unit's first character is replaced by
	            // a space, e.g. "xV" -> " V".
	            if (Math.abs(Glob.atof(paramSub.getMinValue().toString())) < 1000 && Math.abs(Glob.atof(paramSub.getMaxValue().toString())) < 1000) {
			        paramUnitSpinner.setSelection(5);  //iba main unit   
			        paramUnitSpinner.setEnabled(false);			        
			        unit = " " + unit.substring(1);   // odstrani prvy char Unitu
			        // The stripped unit is written back into the sub, so it persists beyond this
			        // window.
			        paramSub.setUnit(unit);
			        
			        paramValue.setDisableSpinner(true);    // disabluj spinner
			        
			        if (paramSub.getElem().getName().equals("Custom element")) {
			        	paramSub.getElem().setCustomParameters(paramSub.getTitle().toString());
			        }
	            }
	            else {
	                paramUnitSpinner.setEnabled(true);	                   
			        paramValue.setDisableSpinner(false);		        
	            }
	            
			    // The adapter is cleared before refilling, so units from a previously shown
			    // parameter do not remain. Entries are parsed as HTML.
			    paramUnitAdapter.clear();
                List<Spanned> tempList = new ArrayList<Spanned>();
                for (int i = 0; i < unitsArray.length; i++) {
                    tempList.add(Html.fromHtml(unitsArray[i]));
                }
                paramUnitAdapter.addAll(tempList);

                paramValue.setUnit(unit);
                
                // This branch only sets the testing values. The visible text is produced by
                // processParamTestingValuesToParamWindow.
                paramValue.setValueStringForTesting(paramSub.getValue().toString());
                paramValue.setUnitOrderForTesting(Glob.getUnitOrderFromUnit(unit));
                
                this.processParamTestingValuesToParamWindow(false, false); 		        
            }
            else {
            	String unit = paramSub.getUnit().toString();        // String, main unit
            	String value = paramSub.getValue().toString();   	// String
            	
		        if (Math.abs(Glob.atof(paramSub.getMinValue().toString())) < 1000 && Math.abs(Glob.atof(paramSub.getMaxValue().toString())) < 1000) {
			        unit = " " + unit.substring(1);   // odstrani prvy char Unitu
			        paramSub.setUnit(unit);
			        
			        paramValue.setDisableSpinner(true);    // disabluj spinner
			        
			        if (paramSub.getElem().getName().equals("Custom element")) {
			        	paramSub.getElem().setCustomParameters(paramSub.getTitle().toString());
			        }
			    }
	            else {
			        paramValue.setDisableSpinner(false);   // enable spinner
			    }
		        
            	int mainUnitOrder = Glob.getUnitOrderFromUnit(unit);

		        // The value is shown with the unit's leading padding trimmed.
		        paramValue.setText(Html.fromHtml(value + " " + unit.trim()));     // zobrazi parameter
		        paramValue.setUnitOrder(mainUnitOrder);
		        paramValue.setValueString(value);
		        paramValue.setUnit(unit);
            }
        }
        
        showParamWindow();	        

        Glob.paramWindowIsShown = true;

        return true;
    }

    public void saveAsDialog() {
        SaveAsDialog dialog = new SaveAsDialog();
        dialog.show(getSupportFragmentManager(), "Text Dialog Tag");
    }

    /**
     * Parameters with no file or directory, an untitled file in the root directory, or a file in
     * the examples, book, calc or web-temp directories always go through Save As. Other circuits
     * are saved in place.
     */
    public void menuSave() {
        String filename = Glob.circuit.getFilename();
        String directory = Glob.circuit.getDirectory();

        if (filename == null || directory == null || (filename.equals("Untitled.elst") && directory.equals(Glob.ROOT_DIRECTORY)) ||
                (Glob.examplesFileDirectory != null && directory.equals(Glob.examplesFileDirectory.toString())) ||
                (Glob.bookFileDirectory != null && directory.equals(Glob.bookFileDirectory.toString())) ||
                (Glob.calcFileDirectory != null && directory.equals(Glob.calcFileDirectory.toString())) ||
                directory.equals(getFilesDir().getPath() + Glob.TEMP_FOR_WEB_CIRCUIT)) {
            saveAsDialog();
        }
        else {
            File file = new File(directory, filename);
            // The changed flag is cleared and the ad is shown only after a successful save.
            if (Glob.circuit.saveFile(file, false, false, null) == true) {
                Glob.circuit.setCircuitChanged(false);
                showInterstitialAd();

            }
            else {
                Toast.makeText(this, String.format(getResources().getString(R.string.Error_during_saving_circuit_file) + " %s", filename), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void menuSaveAs() {
        saveAsDialog();
    }

    public void menuOpen() {
        Glob.reallyOpenFile = false;

        Intent i = new Intent(this, OpenFileActivity.class);
        i.putExtra("TYPE", "file");
        startActivity(i);
    }

    public void menuNew() {
        // Leaving Book or Calc mode rebuilds the options menu and both toolbars, and removes the
        // up navigation before the new circuit is loaded.
        if (Glob.mode.equals("Book") || Glob.mode.equals("Calc")) {
            Glob.mode = "Normal";
            Glob.changeOptionsMenu = true;
            invalidateOptionsMenu();
            toolbar.removeAllViews();
            elemToolbar.removeAllViews();
            createButtons();
            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setHomeButtonEnabled(false);
            Glob.circuit.updatePageSize(false, false);
        }

        // Unsaved changes need confirmation. The dialog's OK button calls reallyOpenNewFile.
        if (Glob.circuit.getCircuitChanged() == true) {
            ConfirmOpenDialog dialog = new ConfirmOpenDialog();
            dialog.setTitle(getResources().getString(R.string.New_Circuit));
            dialog.setMessage(getResources().getString(R.string.Discard_changes));
            dialog.show(getSupportFragmentManager(), "Text Dialog Tag");
        }
        else reallyOpenNewFile();  
    }

    public void reallyOpenNewFile() {
        Glob.circuit.loadFileToCircuit(Glob.ROOT_DIRECTORY, Glob.INITIAL_FILE, false, false);
        this.resetPlotAndParamWindows();
        Glob.circuit.updatePageSize(false, false);                     
    }

    public void menuBookContent() {
        Glob.reallyOpenFile = false;

        Intent i = new Intent(this, OpenFileActivity.class);
        i.putExtra("TYPE", "book");
        startActivity(i);
    }

    /**
     * Moves to the following book page. It requires 0 <= currentBookPage <= length - 2, e.g. with
     * 5 pages the index must be 0 to 3.
     */
    public void menuNextPage() {
        String filename;
        if (Glob.allBookFiles == null || Glob.allBookFiles.length == 0) return;
        if (Glob.currentBookPage < 0 || Glob.currentBookPage >= Glob.allBookFiles.length-1) return;

        // Each book list entry is "filename | ...". Only the trimmed first field is used.
        String[] tempField = Glob.allBookFiles[Glob.currentBookPage + 1].split("\\|");
        filename = tempField[0].trim();

        File file = new File(Glob.bookFileDirectory, filename);
 
        if (Glob.bookPageIsOnWeb(filename) == true) {        
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);   // blok stahovania zo siete 
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                // For a web page, the index is not changed here. The download task gets the
                // filename and direction through these fields.
                webBookFilename = filename;
                webBookPageIncrement = true;
                pickBookAction = PICK_WEB_BOOK_LIST;
                (webBookAddresses = new String[1])[0] = HTTP_ROOT_BOOK + WEB_BOOK_LIST;
                (webBookDownloadedFiles = new String[1])[0] = getFilesDir().getPath() + "/" + WEB_BOOK_LIST;
                
                new DownloadBookTask(this).execute("not_used"); // stiahne zoznam web bookov
                
            } else {    // ak nie je pripojenie k netu skontroluje ci existuje ulozeny subor webknihy, ak ano nacita si ho do Circuit, ak nie tak error 
                // When offline, a previously stored copy in the book directory is loaded instead.
                String s = Glob.bookFileDirectory.toString() + "/" + filename;
                File f = new File(s);
                
                if (f.exists()) {
                    // The index is incremented before loading so it matches the page being shown.
                    Glob.currentBookPage++;
                    resetPlotAndParamWindows();
                    Glob.filename = filename;
                    Glob.circuit.loadFileToCircuit(Glob.bookFileDirectory.toString(), filename, true, false);
                    Glob.circuit.updatePageSize(false, false);                
                }
                else Toast.makeText(this, getResources().getString(R.string.No_internet_connection_or_server_error), Toast.LENGTH_SHORT).show(); 
            }   
        }
        else {  // normalny lokalny subor 
            if (file.exists()) {
                Glob.currentBookPage++;
                resetPlotAndParamWindows();
                Glob.filename = filename;
                Glob.circuit.loadFileToCircuit(Glob.bookFileDirectory.toString(), filename, true, false);
                Glob.circuit.updatePageSize(false, false);
            }
            else {
                if (Glob.circuit != null) Glob.circuit.writeLog("MainActivity", "Error reading Book page in menuNexPage()");
                Toast.makeText(this, getResources().getString(R.string.Error_loading_circuit), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Moves to the preceding book page. It requires 1 <= currentBookPage <= length - 1.
     */
    public void menuPreviousPage() {
        String filename;
        if (Glob.allBookFiles == null || Glob.allBookFiles.length == 0) return;
        if (Glob.currentBookPage <= 0 || Glob.currentBookPage >= Glob.allBookFiles.length) return;

        String[] tempField = Glob.allBookFiles[Glob.currentBookPage - 1].split("\\|");
        filename = tempField[0].trim();

        File file = new File(Glob.bookFileDirectory, filename);
                       
        if (Glob.bookPageIsOnWeb(filename) == true) {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);   // blok stahovania zo siete
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                webBookFilename = filename;
                // false tells the download task to step back one page instead of forward.
                webBookPageIncrement = false;
                pickBookAction = PICK_WEB_BOOK_LIST;
                (webBookAddresses = new String[1])[0] = HTTP_ROOT_BOOK + WEB_BOOK_LIST;
                (webBookDownloadedFiles = new String[1])[0] = getFilesDir().getPath() + "/" + WEB_BOOK_LIST;

                new DownloadBookTask(this).execute("not_used"); // stiahne zoznam web bookov

            } else {    // ak nie je pripojenie k netu skontroluje ci existuje ulozeny subor webknihy, ak ano nacita si ho do Circuit, ak nie tak error
                String s = Glob.bookFileDirectory.toString() + "/" + filename;
                File f = new File(s);

                if (f.exists()) {
                    // The index is decremented before loading so it matches the page being shown.
                    Glob.currentBookPage--;
                    resetPlotAndParamWindows();
                    Glob.filename = filename;
                    Glob.circuit.loadFileToCircuit(Glob.bookFileDirectory.toString(), filename, true, false);
                    Glob.circuit.updatePageSize(false, false);
                }
                else Toast.makeText(this, getResources().getString(R.string.No_internet_connection_or_server_error), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            if (file.exists()) {
                Glob.currentBookPage--;
                resetPlotAndParamWindows();
                Glob.filename = filename;
                Glob.circuit.loadFileToCircuit(Glob.bookFileDirectory.toString(), filename, true, false);
                Glob.circuit.updatePageSize(false, false);
            }
            else {
                if (Glob.circuit != null) Glob.circuit.writeLog("MainActivity", "Error reading Book page in menuPreviousPage()");
                Toast.makeText(this, getResources().getString(R.string.Error_loading_circuit), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void menuFavorites() {
        Intent i = new Intent(this, OpenFileActivity.class);
        i.putExtra("TYPE", "favorite");
        startActivity(i); 

    }

    public void menuRotate() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        if (Glob.circuit.getSelectedElements() == null || Glob.circuit.getSelectedElements().size() == 0) return;
        // Simulation is stopped before the selection is modified. Nodes are recomputed before the
        // undo snapshot, so the snapshot holds the rotated layout.
        if (Glob.plot == true) stopSimulation();
        Glob.circuit.rotateSelectedElements();
        Glob.circuit.programAfterPossibleNodesChange();
        Glob.circuit.undoSavestate();
        Glob.circuit.setCircuitChanged(true);
    }

    public void menuFlip() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        if (Glob.circuit.getSelectedElements() == null || Glob.circuit.getSelectedElements().size() == 0) return;
        if (Glob.plot == true) stopSimulation();
        Glob.circuit.flipSelectedElements();
        Glob.circuit.programAfterPossibleNodesChange();
        Glob.circuit.undoSavestate();
        Glob.circuit.setCircuitChanged(true);
    }

    public void menuDelete() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;    // If not able to modify
        if (Glob.circuit.getSelectedElements() == null || Glob.circuit.getSelectedElements().size() == 0) return;
        if (Glob.plot == true) stopSimulation();
        // The parameter window is closed because its paramSub may belong to an element being
        // deleted.
        if (Glob.paramWindowIsShown) {
            hideParamWindow();
            Glob.paramWindowIsShown = false;
        }

        Glob.circuit.deleteSelectedElements();
        Glob.circuit.programAfterPossibleNodesChange();
        Glob.circuit.undoSavestate();
        Glob.circuit.setCircuitChanged(true);

        Glob.circuit.deselectNode();

        Glob.checkProgram("Menu Delete");
    }

    public void menuUndo() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;

        if (Glob.plot == true) stopSimulation();
        // Undo replaces circuit state, so a shown parameter window could refer to an element that
        // no longer exists.
        if (Glob.paramWindowIsShown) {
            hideParamWindow();
            Glob.paramWindowIsShown = false;
        }

        Glob.circuit.makeUndo();
    }

    public void menuRedo() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return; // If not able to modify

        if (Glob.plot == true) stopSimulation();
        if (Glob.paramWindowIsShown) {
            hideParamWindow();
            Glob.paramWindowIsShown = false;
        }

        Glob.circuit.makeRedo();
    }

    public void menuCreateNetlist() {
        // Continuous mode and plotting are switched off before the netlist is written.
        Glob.continuous = false;
        Glob.plot = false;
        Glob.circuit.createNetlist(Glob.NETLISTFILE);
    }

    /**
     * Asks the user to discard unsaved changes before a new circuit is loaded. Title and message
     * must be set before show. Cancel only closes the dialog.
     */
    public static class ConfirmOpenDialog extends DialogFragment {
        private AlertDialog.Builder builder;
        private String title;
        private String message;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((MainActivity)getActivity()).reallyOpenNewFile();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            return builder.create();
        }

        private void setTitle(String in) {
            title = in;
        }

        private void setMessage(String in) {
            message = in;
        }
    }
 }
