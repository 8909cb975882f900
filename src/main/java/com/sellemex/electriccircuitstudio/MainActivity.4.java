package com.sellemex.electriccircuitstudio;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import androidx.fragment.app.FragmentActivity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.inmobi.InMobiConsent;
import java.io.File;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	private boolean scaleIsRunning=false;
	
	/**
	 * Returns every shared Glob field to its start-up state and reloads all user settings. It can
	 * be called again at runtime, so each call replaces the circuit, the consent flags and the
	 * executor with new instances.
	 */
	public void resetGlobals() {
		Glob.density=getResources().getDisplayMetrics().density;
		scaleIsRunning=false;
		Glob.spiceOutput = new StringBuffer();
		Glob.debug = false;
		Glob.process = null;
		Glob.mode = "Normal";
		Glob.changeOptionsMenu = false;
		Glob.changeToolbars = false;
		Glob.showElemBar = true;
		Glob.showPlotCanvas = true;
		Glob.resetMainFrame = true;
		Glob.speedWindowIsShown = false; 
		Glob.paramWindowIsShown = false;
		Glob.reallyOpenFile=false;
		Glob.circuit = new Circuit(this);
		Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
		Glob.lineWidth = 5.0f;
		Glob.plotBitmapHasGraphs = false; // Graph overlay shown?
		Glob.plotTimer = 1;
		Glob.indicatorTimer = 1;
		Glob.maxPlotTimer = 5;
		Glob.pdataBuf = null; // buffer for reading pdata
		Glob.pdataIn = null;
		Glob.plot = false;
		Glob.plotPause =false; // Pause simulation plotting?
		Glob.simulationError = false;
		Glob.errorOutput = null; // error output
		Glob.maxPageWidth=Glob.MAX_PAGE_SIZE;
		Glob.maxPageHeight=Glob.MAX_PAGE_SIZE;
		// Slots 0–20 start transparent. The plotColorsRgba strings filled in below are a separate
		// array. Slots 1–5 hold plot colors and slot 20 holds the wire indicator color.
		Glob.plotColors = new int[21];
		for (int i=0;i<21;i++) {
			Glob.plotColors[i]=Color.TRANSPARENT;
		}

		Glob.personalizedAds=true;
		Glob.resetConsent=false;
		
		ConsentInformation consentInformation = ConsentInformation.getInstance(this);
		String[] publisherIds = {"pub-0000000000000000"};
		// The listener runs asynchronously after this method has returned. Until it fires,
		// personalizedAds keeps the true value set above. When the status is UNKNOWN, it stays
		// true until the consent form resolves it.
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
		    @Override
		    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
		        // Outside the EEA no consent form is needed
		        if (null!=consentInformation && !consentInformation.isRequestLocationInEeaOrUnknown()) {
					// Outside the EEA, ads stay personalized and both networks get consent. The
					// "gdpr" flag of "0" tells InMobi that GDPR does not apply.
					Glob.personalizedAds=true;JSONObject extras = new JSONObject();
					try{
						extras.put("gdpr_consent_available", true);
						extras.put("gdpr", "0");
					}catch (JSONException e){
						e.printStackTrace();
					}
					InMobiConsent.updateGDPRConsent(extras);
					AppLovinPrivacySettings.setHasUserConsent(true, MainActivity.this);
		        } else if (consentStatus==ConsentStatus.UNKNOWN) {
					displayConsentForm();
		        } else if (consentStatus==ConsentStatus.PERSONALIZED) {
					// The user chose personalized ads. GDPR applies ("1"), and consent is reported
					// as given.
					Glob.personalizedAds=true;JSONObject extras = new JSONObject();
					try{
						extras.put("gdpr_consent_available", true);
						extras.put("gdpr", "1");
					}catch (JSONException e){
						e.printStackTrace();
					}
					InMobiConsent.updateGDPRConsent(extras);
					AppLovinPrivacySettings.setHasUserConsent(true, MainActivity.this);
		        } else {
					// Any other known status means non-personalized ads. GDPR applies, and consent
					// is reported as not given.
					Glob.personalizedAds=false;JSONObject extras = new JSONObject();
					try{
						extras.put("gdpr_consent_available", false);
						extras.put("gdpr", "1");
					}catch (JSONException e){
						e.printStackTrace();
					}
					InMobiConsent.updateGDPRConsent(extras);
					AppLovinPrivacySettings.setHasUserConsent(false, MainActivity.this);
		        }
		    }

		    @Override
		    public void onFailedToUpdateConsentInfo(String errorDescription) {
		        // Glob.circuit was assigned earlier in this method, so the log target exists by
		        // the time this callback can run.
		        Glob.circuit.writeLog("MainActivity", "onFailedToUpdateConsentInfo: "+errorDescription);
		    }
		});


		Glob.ROOT_DIRECTORY=getFilesDir().getPath();
		
		// Each folder is used only if it is writable under the app's files directory. Otherwise
		// files go straight into the files root.
		if (Glob.internalDirectoryIsWriteable(this,Glob.PICTUREDIR))
			Glob.pictureFileInternalDirectory=new File(getFilesDir(),Glob.PICTUREDIR);
		else
			Glob.pictureFileInternalDirectory=getFilesDir();
		if (Glob.internalDirectoryIsWriteable(this,Glob.UNDO_DIRECTORY))
			Glob.undoFileDirectory=new File(getFilesDir(),Glob.UNDO_DIRECTORY);
		else
			Glob.undoFileDirectory=getFilesDir();
		// Unlike the other folders, favorites falls back to null rather than the files root. Code
		// that reads favoritesFileDirectory has to handle null.
		if (Glob.internalDirectoryIsWriteable(this,Glob.FAVORITES_DIRECTORY))
			Glob.favoritesFileDirectory=new File(getFilesDir(),Glob.FAVORITES_DIRECTORY);
		else
			Glob.favoritesFileDirectory=null;
		
		if (Glob.internalDirectoryIsWriteable(this,Glob.BOOKDIR))
			Glob.bookFileDirectory=new File(getFilesDir(),Glob.BOOKDIR);
		else
			Glob.bookFileDirectory=getFilesDir();
		if (Glob.internalDirectoryIsWriteable(this,Glob.CALCDIR))
			Glob.calcFileDirectory=new File(getFilesDir(),Glob.CALCDIR);
		else
			Glob.calcFileDirectory=getFilesDir();
		if (Glob.internalDirectoryIsWriteable(this,Glob.SYMBOLDIR))
			Glob.symbolFileDirectory=new File(getFilesDir(),Glob.SYMBOLDIR);
		else
			Glob.symbolFileDirectory=getFilesDir();
		if (Glob.internalDirectoryIsWriteable(this,Glob.NGSPICEDIR))
			Glob.ngspiceFileDirectory=new File(getFilesDir(),Glob.NGSPICEDIR);
		else
			Glob.ngspiceFileDirectory=getFilesDir();
		
		// A single-thread executor runs scheduled tasks one at a time, in submission order.
		Glob.scheduleTaskExecutor= Executors.newSingleThreadScheduledExecutor();
		
		// Each preference is read, written back so its default gets stored, and applied
		SharedPreferences prfs=PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEdit=prfs.edit();
		
		// For every yes/no setting, only the exact string "yes" enables the flag. Any other stored
		// text counts as false, even where the default is "yes".
		String gtswitch = prfs.getString("Graph/text switching", "yes");
	    prefEdit.putString("Graph/text switching",gtswitch);
	    if (gtswitch.equals("yes"))
	    	Glob.graphSwitch=true;
	    else
	    	Glob.graphSwitch=false;
	    
	    gtswitch = prfs.getString("Rectangle selection", "no");
	    prefEdit.putString("Rectangle selection",gtswitch);
	    if (gtswitch.equals("yes"))
	    	Glob.rectangleSelection=true;
	    else
	    	Glob.rectangleSelection=false;
	    
	    gtswitch = prfs.getString("Highlight wires", "yes");
	    prefEdit.putString("Highlight wires",gtswitch);
	    if (gtswitch.equals("yes"))
	    	Glob.highlightWires=true;
	    else
	    	Glob.highlightWires=false;
	    
	    gtswitch = prfs.getString("Non-transparent graphs", "no");
	    prefEdit.putString("Non-transparent graphs",gtswitch);
	    if (gtswitch.equals("yes"))
	    	Glob.nontransparentGraphs=true;
	    else
	    	Glob.nontransparentGraphs=false;
	    
	    prefEdit.putString("Element color",prfs.getString("Element color", "#ffe5ffff"));
	    Glob.elementColor=Glob.aToColor(prfs.getString("Element color", "#ffe5ffff"));

		prefEdit.putString("Selection color",prfs.getString("Selection color", "#ffffff00"));
	    Glob.SELECTED_ELEMENT_COLOR=Glob.aToColor(prfs.getString("Selection color", "#ffffff00"));

		prefEdit.putString("Wire indicator color",prfs.getString("Wire indicator color", "#ffcccccc"));
	    // Slot 20 is reserved for the wire indicator color. The plot colors use slots 1–5.
	    Glob.plotColorsRgba[20]=prfs.getString("Wire indicator color", "#ffcccccc");

	    prefEdit.putString("Plot color 1",prfs.getString("Plot color 1", "#ff008000"));
		if (null!=Glob.plotColorsRgba&&Glob.plotColorsRgba.length==21)
		    Glob.plotColorsRgba[1]=prfs.getString("Plot color 1", "#ff008000");
	    prefEdit.putString("Plot color 2",prfs.getString("Plot color 2", "#ffff0000"));
		if (null!=Glob.plotColorsRgba&&Glob.plotColorsRgba.length==21)
		    Glob.plotColorsRgba[2]=prfs.getString("Plot color 2", "#ffff0000");
	    prefEdit.putString("Plot color 3",prfs.getString("Plot color 3", "#ff0000ff"));
		if (null!=Glob.plotColorsRgba&&Glob.plotColorsRgba.length==21)
		    Glob.plotColorsRgba[3]=prfs.getString("Plot color 3", "#ff0000ff");
	    prefEdit.putString("Plot color 4",prfs.getString("Plot color 4", "#ff8b4513"));
		if (null!=Glob.plotColorsRgba&&Glob.plotColorsRgba.length==21)
		    Glob.plotColorsRgba[4]=prfs.getString("Plot color 4", "#ff8b4513");
	    prefEdit.putString("Plot color 5",prfs.getString("Plot color 5", "#ff800080"));
		if (null!=Glob.plotColorsRgba&&Glob.plotColorsRgba.length==21)
		    Glob.plotColorsRgba[5]=prfs.getString("Plot color 5", "#ff800080");

	    prefEdit.putString("Node color",prfs.getString("Node color", "#ff555555"));
	    Glob.nodeColor=Glob.aToColor(prfs.getString("Node color", "#ff555555"));
		
	    gtswitch = prfs.getString("Activate node color", "no");
	    prefEdit.putString("Activate node color",gtswitch);
	    if (gtswitch.equals("yes"))
	    	Glob.activateNodeColor=true;
	    else
	    	Glob.activateNodeColor=false;
	    
	    prefEdit.putString("Wire color",prfs.getString("Wire color", "#ff555555"));
	    Glob.wireColor=Glob.aToColor(prfs.getString("Wire color", "#ff555555"));
		
	    gtswitch = prfs.getString("Activate wire color", "no");
	    prefEdit.putString("Activate wire color",gtswitch);
	    if (gtswitch.equals("yes"))
	    	Glob.activateWireColor=true;
	    else
	    	Glob.activateWireColor=false;
	    
	    prefEdit.putString("Symbol color",prfs.getString("Symbol color", "#ff555555"));
	    Glob.symbolColor=Glob.aToColor(prfs.getString("Symbol color", "#ff555555"));
		
	    gtswitch = prfs.getString("Activate symbol color", "no");
	    prefEdit.putString("Activate symbol color",gtswitch);
	    if (gtswitch.equals("yes"))
	    	Glob.activateSymbolColor=true;
	    else
	    	Glob.activateSymbolColor=false;

	    gtswitch = prfs.getString("LED effects", "yes");
	    prefEdit.putString("LED effects",gtswitch);
	    if (gtswitch.equals("yes"))
	    	Glob.ledEffects=true;
	    else
	    	Glob.ledEffects=false;

		// Numbers are kept as strings in E notation. For example, "1E-12" means 0.000000000001 and
		// "5E-3" means 0.005.
		prefEdit.putString("Absolute tolerance", prfs.getString("Absolute tolerance","1E-12"));
		Glob.abstol=Glob.atof(prfs.getString("Absolute tolerance","1E-12"));

	    prefEdit.putString("Relative tolerance", prfs.getString("Relative tolerance","5E-3"));
		Glob.reltol=Glob.atof(prfs.getString("Relative tolerance","5E-3"));

	    prefEdit.putString("Voltage tolerance", prfs.getString("Voltage tolerance","1E-6"));
		Glob.vntol=Glob.atof(prfs.getString("Voltage tolerance","1E-6"));

	    prefEdit.putString("Transient tolerance", prfs.getString("Transient tolerance","100"));
		Glob.trtol=Glob.atof(prfs.getString("Transient tolerance","100"));

	    prefEdit.putString("Iteration limit", prfs.getString("Iteration limit","50"));
		// This is the only integer setting in the list. It is parsed with atoi, not atof.
		Glob.itl4=Glob.atoi(prfs.getString("Iteration limit","50"));

	    prefEdit.putString("Minimum conductance", prfs.getString("Minimum conductance","100E-12"));
		// "100E-12" is 1E-10, i.e. 100 pico.
		Glob.gmin=Glob.atof(prfs.getString("Minimum conductance","100E-12"));

		gtswitch = prfs.getString("Lamp effects", "yes");
	    prefEdit.putString("Lamp effects",gtswitch);
		if (gtswitch.equals("yes"))
			Glob.lampEffects=true;
		else
			Glob.lampEffects=false;

		gtswitch = prfs.getString("Logic effects", "yes");
	    prefEdit.putString("Logic effects",gtswitch);
		if (gtswitch.equals("yes"))
			Glob.logicEffects=true;
		else
			Glob.logicEffects=false;

	    prefEdit.putString("LED max current", prfs.getString("LED max current","10E-3"));
		// "10E-3" is 0.01, i.e. 10 milli.
		Glob.ledMaxCurrent=Glob.atof(prfs.getString("LED max current","10E-3"));

		gtswitch = prfs.getString("Disable LED break", "no");
	    prefEdit.putString("Disable LED break",gtswitch);
		if (gtswitch.equals("yes"))
			Glob.ledDisableBreak=true;
		else
			Glob.ledDisableBreak=false;

		gtswitch = prfs.getString("Disable nonactive labels", "no");
	    prefEdit.putString("Disable nonactive labels",gtswitch);
		if (gtswitch.equals("yes"))
			Glob.disableNonactiveLabels=true;
		else
			Glob.disableNonactiveLabels=false;

	    prefEdit.putString("Tmax divider", prfs.getString("Tmax divider","1"));
		Glob.tmaxDivider=Glob.atof(prfs.getString("Tmax divider","1"));

		gtswitch = prfs.getString("Don't reset simulation settings", "no");
	    prefEdit.putString("Don't reset simulation settings",gtswitch);
		if (gtswitch.equals("yes"))
			Glob.dontResetSimulationSettings=true;
		else
			Glob.dontResetSimulationSettings=false;

		// These keys are only persisted here so their defaults exist for other screens. No Glob
		// field is set from them.
		prefEdit.putString("Active main windows tips", prfs.getString("Active main windows tips", "yes"));
		prefEdit.putString("Active rescalc window tips", prfs.getString("Active rescalc window tips", "yes"));
		prefEdit.putString("Active book window tips", prfs.getString("Active book window tips", "yes"));
		prefEdit.putString("Active web window tips", prfs.getString("Active web window tips", "yes"));

		prefEdit.putString("Native parameter's scrollbar", prfs.getString("Native parameter's scrollbar", "no"));
		prefEdit.putString("Active parameter window tips", prfs.getString("Active parameter window tips", "yes"));

		prefEdit.putString("Apply Theme when opening circuits", prfs.getString("Apply Theme when opening circuits", "no"));

		prefEdit.putString("Language", prfs.getString("Language", "English"));

		prefEdit.putString("Active web components tips", prfs.getString("Active web components tips", "yes"));

	    gtswitch = prfs.getString("Current indicators", "Rectangle 2");
	    prefEdit.putString("Current indicators",gtswitch);
	    // Maps the stored label to an index: Arrow→1, Rectangle→2, Triangle 2→3, Rectangle 2→4,
	    // and anything else→0. The default "Rectangle 2" therefore gives 4. Matching is exact, so
	    // the labels must match the preference entries character for character.
	    if (gtswitch.equals("Arrow"))
			Glob.currentIndicators=1;
	    else if (gtswitch.equals("Rectangle"))
		    	Glob.currentIndicators=2;
	    else if (gtswitch.equals("Triangle 2"))
		    	Glob.currentIndicators=3;
	    else if (gtswitch.equals("Rectangle 2"))
		    	Glob.currentIndicators=4;
		else
			Glob.currentIndicators=0;

		gtswitch = prfs.getString("Preserve voltages", "no");
	    prefEdit.putString("Preserve voltages",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.preserveVoltages=true;
		else
			Glob.preserveVoltages=false;

	    gtswitch = prfs.getString("Integration method", "Trap");
	    prefEdit.putString("Integration method",gtswitch);
	    // The method name is applied exactly as stored, with no check against a list of allowed
	    // values.
	    Glob.integMethod=gtswitch;
		
	    gtswitch = prfs.getString("Fill elements", "no");
	    prefEdit.putString("Fill elements",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.fillElements=true;
		else
			Glob.fillElements=false;

	    gtswitch = prfs.getString("Hide indicators", "no");
	    prefEdit.putString("Hide indicators",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.hideIndicators=true;
		else
			Glob.hideIndicators=false;

	    gtswitch = prfs.getString("Constant speed", "yes");
	    prefEdit.putString("Constant speed",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.constantSpeed=true;
		else
			Glob.constantSpeed=false;

		gtswitch = prfs.getString("Custom logic IC effects", "yes");
		prefEdit.putString("Custom logic IC effects",gtswitch);
		if (gtswitch.equals("yes"))
			Glob.customLogicEffects=true;
		else
			Glob.customLogicEffects=false;

	    gtswitch = prfs.getString("Use ngspice", "no");
	    prefEdit.putString("Use ngspice",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.useNgspice=true;
		else
			Glob.useNgspice=false;
	    
	    gtswitch = prfs.getString("Activate rshunt", "no");
	    prefEdit.putString("Activate rshunt",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.activateRshunt=true;
		else
			Glob.activateRshunt=false;

	    gtswitch = prfs.getString("Activate rseries", "no");
	    prefEdit.putString("Activate rseries",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.activateRseries=true;
		else
			Glob.activateRseries=false;

		prefEdit.putString("rshunt", prfs.getString("rshunt","10E9"));
		// "10E9" is 1E10. "100E-6" below is 1E-4.
		Glob.rshunt=Glob.atof(prfs.getString("rshunt","10E9"));

	    prefEdit.putString("rseries", prfs.getString("rseries","100E-6"));
		Glob.rseries=Glob.atof(prfs.getString("rseries","100E-6"));

	    gtswitch = prfs.getString("Hide LED indicators", "no");
	    prefEdit.putString("Hide LED indicators",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.hideLedIndicators=true;
		else
			Glob.hideLedIndicators=false;

		gtswitch = prfs.getString("Disable labels in Restricted mode", "no");
	    prefEdit.putString("Disable labels in Restricted mode",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.disableLabelsInRestricted=true;
		else
			Glob.disableLabelsInRestricted=false;

	    gtswitch = prfs.getString("Resume mode", "no");
	    prefEdit.putString("Resume mode",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.resumeMode=true;
		else
			Glob.resumeMode=false;

	    gtswitch = prfs.getString("Highlight adjacent wires", "no");
	    prefEdit.putString("Highlight adjacent wires",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.highlightAdjacentWires=true;
		else
			Glob.highlightAdjacentWires=false;

	    gtswitch = prfs.getString("Wires using nodes", "no");
	    prefEdit.putString("Wires using nodes",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.wiresUsingNodes=true;
		else
			Glob.wiresUsingNodes=false;

	    gtswitch = prfs.getString("Find nearest point", "yes");
	    prefEdit.putString("Find nearest point",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.findNearestPoint=true;
		else
			Glob.findNearestPoint=false;

	    prefEdit.putString("Selected node color",prfs.getString("Selected node color", "#ffff0000"));
	    Glob.selectedNodeColor=Glob.aToColor(prfs.getString("Selected node color", "#ffff0000"));

	    gtswitch = prfs.getString("Information bar", "no");
	    prefEdit.putString("Information bar",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.informationBar=true;
		else
			Glob.informationBar=false;
	    
	    gtswitch = prfs.getString("Tap cancellation", "no");
	    prefEdit.putString("Tap cancellation",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.tapCancellation=true;
		else
			Glob.tapCancellation=false;
	    
	    gtswitch = prfs.getString("Elements by tapping", "no");
	    prefEdit.putString("Elements by tapping",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.elementsByTapping=true;
		else
			Glob.elementsByTapping=false;
	    
	    gtswitch = prfs.getString("Automatic wire deletion", "no");
	    // This value is only written back. No Glob flag is set from it in this method.
	    prefEdit.putString("Automatic wire deletion",gtswitch);

	    gtswitch = prfs.getString("Logic states", "no");
	    prefEdit.putString("Logic states",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.logicStates=true;
		else
			Glob.logicStates=false;
	    
	    gtswitch = prfs.getString("Logical numbers", "no");
	    prefEdit.putString("Logical numbers",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.logicalNumbers=true;
		else
			Glob.logicalNumbers=false;
	    
	    prefEdit.putString("Threshold voltage", prfs.getString("Threshold voltage","2.5"));
		Glob.thresholdVoltage=Glob.atof(prfs.getString("Threshold voltage","2.5"));
		
	    gtswitch = prfs.getString("Preserve voltages for switches", "yes");
	    prefEdit.putString("Preserve voltages for switches",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.preserveVoltagesForSwitches=true;
		else
			Glob.preserveVoltagesForSwitches=false;
	    
	    gtswitch = prfs.getString("Automatic lighting", "yes");
	    prefEdit.putString("Automatic lighting",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.automaticLighting=true;
		else
			Glob.automaticLighting=false;

		gtswitch = prfs.getString("Automatic IC effects", "no");
		prefEdit.putString("Automatic IC effects",gtswitch);
		if (gtswitch.equals("yes"))
			Glob.automaticICEffects=true;
		else
			Glob.automaticICEffects=false;
	    
	    gtswitch = prfs.getString("Automatic repair of oscilloscopes", "yes");
	    prefEdit.putString("Automatic repair of oscilloscopes",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.automaticRepairOfOscilloscopes=true;
		else
			Glob.automaticRepairOfOscilloscopes=false;
	    
	    gtswitch = prfs.getString("Check for ground", "yes");
	    prefEdit.putString("Check for ground",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.checkForGround=true;
		else
			Glob.checkForGround=false;
		
	    gtswitch = prfs.getString("Corner placement", "no");
	    prefEdit.putString("Corner placement",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.cornerPlacement=true;
		else
			Glob.cornerPlacement=false;

		prefEdit.putString("Plot font size", prfs.getString("Plot font size","100"));
		Glob.plotFontSize=Glob.atof(prfs.getString("Plot font size","100"));

		prefEdit.putString("Always download web book", prfs.getString("Always download web book", "no"));

		prefEdit.putString("Code models", prfs.getString("Code models", "yes"));

		prefEdit.putString("Text color of logic effects",prfs.getString("Text color of logic effects", "#ffffffff"));
	    Glob.logicEffectsTextColor=Glob.aToColor(prfs.getString("Text color of logic effects", "#ffffffff"));

		prefEdit.putString("Color of logical high",prfs.getString("Color of logical high", "#ffc0362c"));
	    Glob.logicalHighColor=Glob.aToColor(prfs.getString("Color of logical high", "#ffc0362c"));

		prefEdit.putString("Color of logical low",prfs.getString("Color of logical low", "#ffaaaaaa"));
	    Glob.logicalLowColor=Glob.aToColor(prfs.getString("Color of logical low", "#ffaaaaaa"));

	    gtswitch = prfs.getString("Current indicator type", "Moving");
	    prefEdit.putString("Current indicator type",gtswitch);
	    // Unknown strings fall back to "Moving" for the Glob field. The preference itself keeps
	    // whatever text was stored.
	    if (gtswitch.equals("Moving single"))
			Glob.currentIndicatorType="Moving single";
	    else if (gtswitch.equals("Static"))
			Glob.currentIndicatorType="Static";
	    else if (gtswitch.equals("Static shifted"))
			Glob.currentIndicatorType="Static shifted";
	    else
	    	Glob.currentIndicatorType="Moving";

	    gtswitch = prfs.getString("Logic states for digital elements", "yes");
	    prefEdit.putString("Logic states for digital elements",gtswitch);
	    if (gtswitch.equals("yes"))
			Glob.logicStatesForDigitalElements=true;
		else
			Glob.logicStatesForDigitalElements=false;

		gtswitch = prfs.getString("Voltage drop indicator", "Enhanced");
		prefEdit.putString("Voltage drop indicator",gtswitch);
		// Only the exact string "Simple" selects the simple indicator. Everything else becomes
		// "Enhanced".
		if (gtswitch.equals("Simple"))
			Glob.voltageDropIndicator="Simple";
		else
			Glob.voltageDropIndicator="Enhanced";
	    
	    // commit writes synchronously. None of the putString calls above are saved to storage
	    // until this point.
	    prefEdit.commit();
	}
}
