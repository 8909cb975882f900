package com.sellemex.electriccircuitstudio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.inmobi.InMobiConsent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

    /**
     * Empty means no picture request is pending. Case 11 of onRequestPermissionsResult refuses to
     * continue while it is empty or null.
     */
    private  String pictureRequestType = "";

    public void initializationCalledOnlyAfterStartOfActivity() {
        resetGlobals();
        // Stays "arm32" if no ABI matches. maintenanceirr then stays false and the failure is
        // logged below.
        String androidNativeLibraryDirectory="arm32"; //used when the architecture cannot be determined
        boolean maintenanceirr=false;
        if (Build.VERSION.SDK_INT >= 21) {
            for (String abi : Build.SUPPORTED_ABIS) {
                // SUPPORTED_ABIS lists the device's preferred ABI first, so the first recognised
                // entry wins. On a 64-bit ARM device that also lists armeabi, arm64 is chosen.
                // "x86" is matched exactly so that "x86_64" falls through to the last branch.
                if (abi.equalsIgnoreCase("arm64-v8a")) { androidNativeLibraryDirectory="arm64"; maintenanceirr=true; break;
                } else if (abi.toLowerCase().contains("armeabi")) {androidNativeLibraryDirectory="arm32"; maintenanceirr=true; break;
                } else if (abi.toLowerCase().equals("x86")) {androidNativeLibraryDirectory="x86"; maintenanceirr=true; break;
                } else if (abi.toLowerCase().contains("x86_64")) {androidNativeLibraryDirectory="x86_64"; maintenanceirr=true; break;
                }}} else {
            // Before API 21 there is no ABI list: try CPU_ABI, then CPU_ABI2. If both are empty,
            // the empty string matches no branch and the arm32 default is kept.
            String abi;
            if (!TextUtils.isEmpty(Build.CPU_ABI)) abi = Build.CPU_ABI;
            else if (!TextUtils.isEmpty(Build.CPU_ABI2)) abi = Build.CPU_ABI2;
            else abi ="";
            if (abi.equalsIgnoreCase("arm64-v8a")) {androidNativeLibraryDirectory="arm64"; maintenanceirr=true;
            } else if (abi.toLowerCase().contains("armeabi")) {androidNativeLibraryDirectory="arm32"; maintenanceirr=true;
            } else if (abi.toLowerCase().equals("x86")) {androidNativeLibraryDirectory="x86"; maintenanceirr=true;
            } else if (abi.toLowerCase().contains("x86_64")) {androidNativeLibraryDirectory="x86_64"; maintenanceirr=true;
            }}
        if (maintenanceirr==false) Glob.circuit.writeLog("MainActivity", "Unable to determine architecture");

        String ngspiceFilePath;
        // Maps the detected directory to its ngspice asset folder. Only "x86_64" reaches the final
        // else, because an unmatched ABI already defaulted to arm32.
        if (androidNativeLibraryDirectory.equals("arm32"))  ngspiceFilePath="ngspicedir";
        else if (androidNativeLibraryDirectory.equals("arm64")) ngspiceFilePath="ngspicedir-64";
        else if (androidNativeLibraryDirectory.equals("x86")) ngspiceFilePath="ngspicedir-x86";
        else ngspiceFilePath="ngspicedir-x86_64";

        String[] files = null;
        try {
            files = getAssets().list(ngspiceFilePath);
        } catch (IOException e) {
            Glob.circuit.writeLog("MainActivity", "IOException at writing ngspice files in onCreate()");
        }
        // If listing the assets failed, files is null and nothing is copied. An empty folder also
        // copies nothing.
        if (files != null) for (int filenumber = 0; filenumber < files.length; filenumber++) {
            String fn = ngspiceFilePath+"/"+files[filenumber];
            copyFileFromAssets(Glob.ngspiceFileDirectory,files[filenumber],fn);}

        files = null;
        try { files = getAssets().list("Calc");
        } catch (IOException e) { Glob.circuit.writeLog("MainActivity", "IOException at writing Calc files in onCreate()");}
        if (files != null) for (int filenumber = 0; filenumber < files.length; filenumber++) {
            String fn = "Calc/"+files[filenumber];
            copyFileFromAssets(Glob.calcFileDirectory,files[filenumber],fn);}

        //Copy the initial file to files
        copyFileFromAssets(getFilesDir(),Glob.INITIAL_FILE, Glob.INITIAL_FILE);

        //Copy the component files to files
        copyFileFromAssets(getFilesDir(),"CCVS", "CCVS");
        copyFileFromAssets(getFilesDir(),"CCCS", "CCCS");
        copyFileFromAssets(getFilesDir(),"Potentiometer", "Potentiometer");
        copyFileFromAssets(getFilesDir(),"Transformer", "Transformer");
        copyFileFromAssets(getFilesDir(),"NOT", "NOT");
        copyFileFromAssets(getFilesDir(),"AND", "AND");
        copyFileFromAssets(getFilesDir(),"NAND", "NAND");
        copyFileFromAssets(getFilesDir(),"OR", "OR");
        copyFileFromAssets(getFilesDir(),"NOR", "NOR");
        copyFileFromAssets(getFilesDir(),"XOR", "XOR");
        copyFileFromAssets(getFilesDir(),"XNOR", "XNOR");
        copyFileFromAssets(getFilesDir(),"SR", "SR");
        copyFileFromAssets(getFilesDir(),"D", "D");
        copyFileFromAssets(getFilesDir(),"T", "T");
        copyFileFromAssets(getFilesDir(),"JK", "JK");
        copyFileFromAssets(getFilesDir(),"Opamp", "Opamp");
        copyFileFromAssets(getFilesDir(),"555", "555");
        copyFileFromAssets(getFilesDir(),"LM317", "LM317");
        copyFileFromAssets(getFilesDir(),"LM337", "LM337");
        copyFileFromAssets(getFilesDir(),"7805", "7805");
        copyFileFromAssets(getFilesDir(),"7905", "7905");
        copyFileFromAssets(getFilesDir(),"SWITCHON", "SWITCHON");
        copyFileFromAssets(getFilesDir(),"SWITCHOFF", "SWITCHOFF");
        copyFileFromAssets(getFilesDir(),"SWITCHD1", "SWITCHD1");
        copyFileFromAssets(getFilesDir(),"SWITCHD2", "SWITCHD2");
        copyFileFromAssets(getFilesDir(),"Relay1P1T", "Relay1P1T");
        copyFileFromAssets(getFilesDir(),"Relay1P2T", "Relay1P2T");
        copyFileFromAssets(getFilesDir(), "CROSSOVER", "CROSSOVER");
        copyFileFromAssets(getFilesDir(), "DCMotor", "DCMotor");
        copyFileFromAssets(getFilesDir(), "CROSSOVER2", "CROSSOVER2");
        copyFileFromAssets(getFilesDir(), "SPEAKER", "SPEAKER");
        copyFileFromAssets(getFilesDir(), "LAMP", "LAMP");
        copyFileFromAssets(getFilesDir(), "VCVS", "VCVS");
        copyFileFromAssets(getFilesDir(), "VCCS", "VCCS");
        copyFileFromAssets(getFilesDir(), "DECODER", "DECODER");
        copyFileFromAssets(getFilesDir(), "DISPLAY", "DISPLAY");
        copyFileFromAssets(getFilesDir(), "ADVOPAMP", "ADVOPAMP");
        copyFileFromAssets(getFilesDir(), "SCR", "SCR");
        copyFileFromAssets(getFilesDir(), "TRIAC", "TRIAC");
        copyFileFromAssets(getFilesDir(), "OHMMETER", "OHMMETER");
        copyFileFromAssets(getFilesDir(), "VOLTMETER", "VOLTMETER");
        copyFileFromAssets(getFilesDir(), "AMMETER", "AMMETER");
        copyFileFromAssets(getFilesDir(), "SWITCHEDHIGH", "SWITCHEDHIGH");
        copyFileFromAssets(getFilesDir(), "SWITCHEDLOW", "SWITCHEDLOW");
        copyFileFromAssets(getFilesDir(), "FUSEON", "FUSEON");
        copyFileFromAssets(getFilesDir(), "FUSEOFF", "FUSEOFF");

        files = null;
        try { files = getAssets().list("Symbols");
        } catch (IOException e) { Glob.circuit.writeLog("MainActivity", "IOException at writing Symbol files in onCreate()");}
        if (files != null) for (int filenumber = 0; filenumber < files.length; filenumber++)
        {String fn = "Symbols/"+files[filenumber];
            copyFileFromAssets(Glob.symbolFileDirectory,files[filenumber],fn);}

        //Copy Integrated Circuit files to files
        //74LS
        File directoryICdir;
        // If the IC subfolder is not writeable, the chip files go straight into the root of the
        // files directory instead of being skipped.
        if (Glob.internalDirectoryIsWriteable(this,"/" + "Digital/74LS")) directoryICdir=new File(this.getFilesDir(), "/"+"Digital/74LS");
        else directoryICdir=this.getFilesDir();
        files = null;
        try { files = getAssets().list("Digital/74LS");
        } catch (IOException e) { Glob.circuit.writeLog("MainActivity", "IOException at writing Digital files in onCreate()");
        }if (files != null) for (int filenumber = 0; filenumber < files.length; filenumber++)
        {String fn = "Digital/74LS/"+files[filenumber];
                copyFileFromAssets(directoryICdir,files[filenumber],fn);}

        //4000
        if (Glob.internalDirectoryIsWriteable(this,"/" + "Digital/4000")) directoryICdir=new File(this.getFilesDir(), "/"+"Digital/4000");
        else directoryICdir=this.getFilesDir();
        try { files = getAssets().list("Digital/4000");
        } catch (IOException e) { Glob.circuit.writeLog("MainActivity", "IOException at writing Digital files in onCreate()");
        }if (files != null) for (int filenumber = 0; filenumber < files.length; filenumber++)
        {String fn = "Digital/4000/"+files[filenumber];
            copyFileFromAssets(directoryICdir,files[filenumber],fn);}

        //74HCT
        if (Glob.internalDirectoryIsWriteable(this,"/" + "Digital/74HCT")) directoryICdir=new File(this.getFilesDir(), "/"+"Digital/74HCT");
        else directoryICdir=this.getFilesDir();
        try { files = getAssets().list("Digital/74HCT");
        } catch (IOException e) { Glob.circuit.writeLog("MainActivity", "IOException at writing Digital files in onCreate()");
        }if (files != null) for (int filenumber = 0; filenumber < files.length; filenumber++)
        {String fn = "Digital/74HCT/"+files[filenumber];
            copyFileFromAssets(directoryICdir,files[filenumber],fn);}

        //74HC
        if (Glob.internalDirectoryIsWriteable(this,"/" + "Digital/74HC")) directoryICdir=new File(this.getFilesDir(), "/"+"Digital/74HC");
        else directoryICdir=this.getFilesDir();
        try { files = getAssets().list("Digital/74HC");
        } catch (IOException e) { Glob.circuit.writeLog("MainActivity", "IOException at writing Digital files in onCreate()");
        }if (files != null) for (int filenumber = 0; filenumber < files.length; filenumber++)
        {String fn = "Digital/74HC/"+files[filenumber];
            copyFileFromAssets(directoryICdir,files[filenumber],fn);}

        //Copies the model files from the assets to their own internal directories
        copyModels("Diode", "Diode");
        copyModels("LED", "LED");
        copyModels("Zener", "Zener");
        copyModels("NPN", "NPN");
        copyModels("PNP", "PNP");
        copyModels("NMOS", "NMOS");
        copyModels("PMOS", "PMOS");
        copyModels("NJFET", "NJFET");
        copyModels("PJFET", "PJFET");

        //Decides which of the initial files to copy
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // A missing preference means first start, so the theme is taken as "White". White keeps
        // the INITIAL_FILE copied above. Each other theme copies its own themed asset under the
        // same target name.
        String preference= sharedPref.getString("Theme","White"); //first load of program -> keeps the white one
        editor.putString("Theme",preference);
        if (preference.equals("White (no label borders)")) {
            copyFileFromAssets(getFilesDir(),Glob.INITIAL_FILE, "Untitled-white-no-borders.elst");
        } else if (preference.equals("Black")) {
            copyFileFromAssets(getFilesDir(),Glob.INITIAL_FILE, "Untitled-black.elst");
        } else if (preference.equals("Black (no label borders)")) {
            copyFileFromAssets(getFilesDir(),Glob.INITIAL_FILE, "Untitled-black-no-borders.elst");
        }

        // Passing showDialog=true makes createExternalFiles also load the initial circuit.
        loadExternalFilesAndLibrary(true,true);
    }

    /**
     * Copies every asset under AssetPath into getFilesDir()/newPath, keeping file names. The whole
     * copy is skipped, with a log entry, if that folder is not writeable.
     */
    public void copyModels(String AssetPath, String newPath) {
        if (!Glob.internalDirectoryIsWriteable(this, newPath)) {
            Glob.circuit.writeLog("MainActivity", "Internal directory " + newPath + " is not writeable in copyModels()");
            return;
        }
        String[] files = null;
        try {
            files = getAssets().list(AssetPath);
        } catch (IOException e) {
            Glob.circuit.writeLog("MainActivity", "IOException at writing " + AssetPath + " files in copyModels()");
        }
        if (files != null) for (int filenumber = 0; filenumber < files.length; filenumber++) {
            String fn = AssetPath + "/" + files[filenumber];
            copyFileFromAssets(new File(getFilesDir(), newPath), files[filenumber], fn);
        }
    }

    private ConsentForm consentForm;

    /**
     * Loading is asynchronous, so the form is shown only from onConsentFormLoaded. If loading
     * fails, onConsentFormError does nothing: no form appears and Glob.personalizedAds keeps its
     * previous value.
     */
    private void displayConsentForm() {

        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://vendor.example/privacy-policy/");
        } catch (MalformedURLException e) {
        }
        consentForm = new ConsentForm.Builder(MainActivity.this, privacyUrl)
        .withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                consentForm.show();
            }

            @Override
            public void onConsentFormOpened() {}

            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                // The ad-free choice opens the store listing and closes this activity. setPackage
                // limits the intent to the Play Store app rather than any browser.
                if (userPrefersAdFree) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=APP_PACKAGE_ID"));
                    browserIntent.setPackage("com.android.vending");
                    startActivity(browserIntent);
                    finish();
                } else
                    if (consentStatus == ConsentStatus.PERSONALIZED) {
                        Glob.personalizedAds = true;
                        JSONObject extras = new JSONObject();
                        // "gdpr" is "1" in both branches, marking GDPR as applicable. Only the
                        // consent flag differs between the two.
                        try {extras.put("gdpr_consent_available", true); extras.put("gdpr", "1");
                        } catch (JSONException e) { e.printStackTrace();}
                        InMobiConsent.updateGDPRConsent(extras);
                        AppLovinPrivacySettings.setHasUserConsent(true, MainActivity.this);
                    } else {
                        Glob.personalizedAds = false;
                        JSONObject extras = new JSONObject();
                        try {extras.put("gdpr_consent_available", false); extras.put("gdpr", "1");
                        } catch (JSONException e) { e.printStackTrace();}
                        InMobiConsent.updateGDPRConsent(extras);
                        AppLovinPrivacySettings.setHasUserConsent(false, MainActivity.this);
                    }

            }

            @Override
            public void onConsentFormError(String errorDescription) {}

        })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        consentForm.load();
    }

    /**
     * With showDialog the permission argument is ignored and the initial file is loaded. Otherwise
     * the given permission is passed on and recorded in Glob.externalStorageIsPermitted, and no
     * file is loaded.
     */
    public void loadExternalFilesAndLibrary(boolean showDialog, boolean permission) {
        if (showDialog) createExternalFiles(true, true);
        else {
            createExternalFiles(permission, false);
            Glob.externalStorageIsPermitted = permission;
        }
    }

    public void createExternalFiles(boolean permission, boolean loadFile) {
        // Resets the path globals on every call. The model and picture directories are left null
        // here.
        Glob.PROGRAM_EXTDIRECTORY ="/Documents/ElectricCircuitStudio";
        Glob.MODEL_DIRECTORY="";
        Glob.modelFileDirectory=null;
        Glob.pictureFileDirectory=null;
        //Files
        if (Glob.internalDirectoryIsWriteable(this,Glob.CIRCUIT_DIRECTORY)) Glob.circuitFileDirectory=new File(this.getFilesDir(), Glob.CIRCUIT_DIRECTORY);
        else Glob.circuitFileDirectory=this.getFilesDir();
        //Examples
        if (Glob.internalDirectoryIsWriteable(this,Glob.EXAMPLES_DIRECTORY)) Glob.examplesFileDirectory=new File(this.getFilesDir(), Glob.EXAMPLES_DIRECTORY);
        else Glob.examplesFileDirectory=null;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (Glob.examplesFileDirectory!=null) { //if the examples directory is writeable
            // The default of 0 makes the first run always copy examples. Versions are compared as
            // numbers: with "2.5" installed over a stored 2.4 they are copied again, and with 2.5
            // stored they are skipped.
            float lastInstalledVersion=sharedPref.getFloat("LastInstalledVersion",0);
            if (Float.parseFloat(getString(R.string.version)) > lastInstalledVersion) {
                //copy Examples
                String[] files = null;
                try {
                    files = getAssets().list("Examples");
                } catch (IOException e) {
                    Glob.circuit.writeLog("MainActivity", "IOException at writing Example files in onCreate()");
                }
                if (files != null) for (int filenumber = 0; filenumber < files.length; filenumber++) {
                    String fn = "Examples/" + files[filenumber];
                    copyFileFromAssets(Glob.examplesFileDirectory, files[filenumber], fn);
                }
            }
        }

        // The library is read from assets only while the maps are null. Later calls reuse the
        // already loaded elements.
        if ((Glob.libraryConstants==null || Glob.libraryConstants==null)) {
            Glob.libraryConstants=new HashMap<>();
            Glob.libraryElements=new HashMap<>();
            InputStream LibrarystreamLo=null;
            try {
                LibrarystreamLo = getAssets().open(Glob.LIBRARY_FILENAME);
                Glob.circuit.loadElements(LibrarystreamLo, Circuit.WhereToLoad.TO_LIBRARY);
            } catch (IOException e) {
                Glob.circuit.writeLog("MainActivity", "IOException during copying library in onCreate()");
            }
            try {LibrarystreamLo.close();
            } catch (IOException e) { Glob.circuit.writeLog("MainActivity","IOException in onCreate()");
            }}

        // This must follow the library load, because the Settings element is built from the
        // "Settings" library template.
        if (Glob.settings==null) {
            LibraryElement settingsTemplate = Glob.libraryElements.get("Settings");
            Glob.settings = new Elem(this, "Settings");
            Glob.settings.newElementFromLibraryTemplate(settingsTemplate, true);
        }
        if (loadFile) {
            // In "Book" mode the book content is shown instead of the initial circuit file.
            if (Glob.mode.equals("Book")) menuBookContent();
            else Glob.circuit.loadFileToCircuit(Glob.ROOT_DIRECTORY, Glob.INITIAL_FILE, false, false);}

        // Stored on every call, even when no examples were copied. Examples are therefore copied
        // at most once per version number. commit() writes synchronously.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("LastInstalledVersion",Float.parseFloat(getString(R.string.version)));
        editor.commit();}


    /**
     * Each case matches the request code used when the permission was asked for. Only the first
     * grant result is checked, and an empty result counts as denied.
     */
    @Override public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {case 5: //insert image
            if ( grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                Glob.externalStorageIsPermitted=true;
                Intent intent = new Intent(MainActivity.this, InsertImageActivity.class);
                startActivityForResult(intent,5);
            } else {
                Glob.externalStorageIsPermitted=false;
                Toast.makeText(this, getResources().getString(R.string.Error_no_read_write_permissions_to_Storage), Toast.LENGTH_SHORT).show();
            }
            break;
            case 6: //insert image 2
                if ( grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    Glob.externalStorageIsPermitted=true;
                    Intent intent = new Intent(MainActivity.this, InsertImageActivity.class);
                    startActivityForResult(intent,6);
                } else {
                    Glob.externalStorageIsPermitted=false;
                    Toast.makeText(this, getResources().getString(R.string.Error_no_read_write_permissions_to_Storage), Toast.LENGTH_SHORT).show();
                }
                break;
            case 11: //take picture
                if ( grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    // A granted permission is not enough on its own: without a pending picture
                    // type the request is refused with a generic error.
                    // Glob.externalStorageIsPermitted is left unchanged in that case.
                    if (pictureRequestType!=null && !pictureRequestType.equals("")) {
                        Glob.externalStorageIsPermitted=true;
                        Intent intent = new Intent(MainActivity.this, SetCustomActivity.class);
                        intent.putExtra("TYPE",pictureRequestType);
                        intent.putExtra("REQUESTCODE","Picture");
                        startActivityForResult(intent,11); //11=takePicture
                    } else {Toast.makeText(this, getResources().getString(R.string.Error), Toast.LENGTH_SHORT).show();}
                } else {
                    Glob.externalStorageIsPermitted=false;
                    Toast.makeText(this, getResources().getString(R.string.Error_no_read_write_permissions_to_Storage), Toast.LENGTH_SHORT).show();
                }
                break;
            case 900: //take screenshot
                if ( grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    Glob.externalStorageIsPermitted=true;
                    menuTakeScreenshotAfterPermissions();
                } else {
                    Glob.externalStorageIsPermitted=false;
                    Toast.makeText(this, getResources().getString(R.string.Error_no_read_write_permissions_to_Storage), Toast.LENGTH_SHORT).show();
                }
                break;
            // The permission request code (910) differs from the activity result code used to
            // start the export (14).
            case 910: //export
                if ( grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    Glob.externalStorageIsPermitted=true;
                    Intent intent = new Intent(this, ExportActivity.class);
                    startActivityForResult(intent, 14);
                } else {
                    Glob.externalStorageIsPermitted=false;
                    Toast.makeText(this, getResources().getString(R.string.Error_no_read_write_permissions_to_Storage), Toast.LENGTH_SHORT).show();
                }
                break;
        }}

}
