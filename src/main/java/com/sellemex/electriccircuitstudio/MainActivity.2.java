package com.sellemex.electriccircuitstudio;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import androidx.fragment.app.FragmentActivity;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends FragmentActivity {

	private FirebaseAnalytics mFirebaseAnalytics;

	private InterstitialAd mInterstitialAd;
	private boolean mInterstitialAdError = false;
	
	private LinearLayout toolbar;
	private LinearLayout elemToolbar;
	private Paint wheelPaint;
	private Paint scrollBarsPaint;

	private PopupWindow infoBar;
	private RelativeLayout mainLayout;

	private SharedPreferences mainActivityPrefs;

	private String buttonBackground;
	private String buttonPressedBackground;

	private int barColor;
	private int wheelMenuImage;
	private int elementButtonBackground;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is read and applied before super.onCreate so the chosen style is in effect
		// when the window and views are created; any value other than "Dark" falls back to the
		// light theme.
		mainActivityPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String ap = mainActivityPrefs.getString("App theme", "Light");
		if (ap.equals ("Dark")) {
			buttonBackground = "#00000000";
			buttonPressedBackground = "#ff00ccff";
			barColor = Color.argb(255,30,30,30);
			wheelMenuImage = R.drawable.ic_menu_overflow;
			elementButtonBackground = R.drawable.elementmenubutton_black;
			setTheme(R.style.DarkTheme);   // Pass resource ID of style
		}
		else {
			buttonBackground = "#00000000";
			buttonPressedBackground = "#ff00ccff";
			barColor = Color.argb(255,230,230,230);
			wheelMenuImage = R.drawable.ic_menu_overflow_black;
			elementButtonBackground = R.drawable.elementmenubutton;
			setTheme(R.style.MainTheme);   // Pass resource ID of style
		}

		super.onCreate(savedInstanceState);
		resetLocals();

		scrollBarsPaint = new Paint();
		scrollBarsPaint.setStyle(Paint.Style.FILL);
		scrollBarsPaint.setColor(Glob.control_color);

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		wheelPaint = new Paint();


		Glob.elementToPlace = null;


		// A null bundle means a fresh start. Otherwise the activity is being recreated and the
		// circuit is rebuilt from the latest undo/redo file.
		if (savedInstanceState == null){
			initializationCalledOnlyAfterStartOfActivity();
		}
		else {
			int undoLastSaved;
			int undoReturned;
			String filename;
			String directory;
			// Statics survived, so the old circuit still exists. Its file name and undo positions
			// are copied out before it is replaced by one bound to this activity.
			if (Glob.circuit != null) {   // Keep the file name and undo positions of the existing circuit
				filename = Glob.circuit.getFilename();
				directory = Glob.circuit.getDirectory();
				undoReturned = Glob.circuit.getUndoReturned();
				undoLastSaved = Glob.circuit.getUndoLastSaved();
				Glob.circuit = new Circuit(this);
				Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
			}
			else {
				// Statics were lost, so values are read back from the preferences that onPause
				// writes.
				resetGlobals();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				filename = prefs.getString("FILENAME", "Untitled");
				undoReturned = prefs.getInt("UNDO_RETURNED", 0);
				undoLastSaved = prefs.getInt("UNDO_LASTSAVED", 0);
				// The mode always restarts as "Normal" on this path, so the reload below takes the
				// Normal branch.
				Glob.mode = "Normal";
				Glob.lastUndoRedoFile = prefs.getString("LAST_UNDOREDOFILE", "");
				Glob.externalStorageIsPermitted = prefs.getBoolean("EXTERNAL_IS_PERMITTED", true);
				loadExternalFilesAndLibrary(false, Glob.externalStorageIsPermitted);
				// The default directory is read only after loadExternalFilesAndLibrary has run.
				directory = prefs.getString("DIRECTORY", Glob.circuitFileDirectory.toString());

			}

			// Reload the circuit from the most recent undo/redo file
			if (Glob.mode.equals("Normal") || Glob.mode.equals("Restricted")) {
				Glob.circuit.loadFileToCircuit(Glob.undoFileDirectory.toString(),"/"+Glob.lastUndoRedoFile, false, true);
			}
			else {
				Glob.circuit.loadFileToCircuit(Glob.undoFileDirectory.toString(),"/"+Glob.lastUndoRedoFile, true, true);
			}

			// Retrieve filename and undo list locations
			Glob.circuit.setUndoLastSaved(undoLastSaved);
			Glob.circuit.setUndoReturned(undoReturned);
			Glob.circuit.setFilename(filename);
			Glob.circuit.setDirectory(directory);
			Glob.circuit.setTitle(filename);
			if (Glob.mode.equals("Normal") || Glob.mode.equals("Restricted")) {

				Glob.circuit.setActivityTitleFromFileName(directory, filename, false);
			}
			else {
				Glob.circuit.setActivityTitleFromFileName(directory, filename, true);
			}

			// Turn on Up arrow only in Calc and Book modes
			if (Glob.mode.equals("Calc") || Glob.mode.equals("Book")) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setHomeButtonEnabled(true);
			}
			else {
				getActionBar().setDisplayHomeAsUpEnabled(false);
				getActionBar().setHomeButtonEnabled(false);
			}

		}

		// Set up Main layout.
		createLayout();

		// This is set before setContentView.
		Glob.resetMainFrame = true;

		// Set to the new view
		setContentView(mainLayout);

		mInterstitialAdError = false;


		// Initialize the AdMob Mobile Ads SDK.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {

			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});


		AdRequest adRequest;
		// Request non-personalized ads unless personalized ads are allowed
		if (!Glob.personalizedAds) {

			Bundle extras = new Bundle();
			// With "npa" set to "1", AdMob is asked for non-personalized ads.
			extras.putString("npa", "1");

			adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();
		} else {
			adRequest = new AdRequest.Builder().build();
		}


		InterstitialAd.load(this, "YOUR_AD_UNIT_ID", adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						// The mInterstitialAd reference will be null until
						// an ad is loaded.
						mInterstitialAd = interstitialAd;
						mInterstitialAd.setFullScreenContentCallback(
								new FullScreenContentCallback() {
									@Override
									public void onAdDismissedFullScreenContent() {
										// Called when fullscreen content is dismissed.
										// Make sure to set your reference to null so you don't
										// show it a second time.
										mInterstitialAd = null;
										// The error flag is cleared only after an ad is dismissed,
										// not when one fails to show.
										mInterstitialAdError = false;
									}

									@Override
									public void onAdFailedToShowFullScreenContent(AdError adError) {
										// Called when fullscreen content failed to show.
										// Make sure to set your reference to null so you don't
										// show it a second time.
										mInterstitialAd = null;
									}

									@Override
									public void onAdShowedFullScreenContent() {
										// Called when fullscreen content is shown.
									}

									@Override
									public void onAdClicked(){
										SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
										SharedPreferences.Editor editor = prefs.edit();
										// The click count is stored as a string. With no earlier
										// value it defaults to "0", so the first click stores "1".
										editor.putString("AdClicks",String.valueOf(Glob.atoi(prefs.getString("AdClicks","0"))+1));
										editor.putString("AdClickedTime",String.valueOf(System.currentTimeMillis()));
										// commit writes synchronously, so the count is stored
										// before the method returns.
										editor.commit();
									}

									@Override
									public void onAdImpression() {
										// Called when an impression is recorded for an ad.
									}
								});
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						// Handle the error
						mInterstitialAd = null;
						// Only error code 2 sets the flag. Any other failure just drops the ad
						// reference.
						if (loadAdError.getCode() == 2) {
							mInterstitialAdError = true;
						}
					}
				});


	}

	@Override
	protected void onPause() {
		super.onPause();


		// A pending element placement is cancelled together with the info bar, so it does not
		// carry over past the pause.
		if (infoBar!= null && infoBar.isShowing()) {
			infoBar.dismiss();
			Glob.elementToPlace = null;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);


		// These keys are the ones read in onCreate when statics were lost. commit writes
		// synchronously, so they are stored even if the process is killed after pausing.
		SharedPreferences.Editor editor = prefs.edit();
        editor.putString("FILENAME", Glob.circuit.getFilename());
		editor.putString("DIRECTORY", Glob.circuit.getDirectory());
		editor.putInt("UNDO_RETURNED", Glob.circuit.getUndoReturned());
		editor.putInt("UNDO_LASTSAVED", Glob.circuit.getUndoLastSaved());
		editor.putString("APP_MODE", Glob.mode);
		editor.putString("LAST_UNDOREDOFILE", Glob.lastUndoRedoFile);
		editor.putBoolean("EXTERNAL_IS_PERMITTED", Glob.externalStorageIsPermitted);
		editor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Turn on Up arrow when opening a file in Calc mode or in Book mode
		if ((Glob.mode.equals("Calc") && Glob.reallyOpenFile) || Glob.mode.equals("Book")) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}
		else {
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setHomeButtonEnabled(false);
		}

		if (Glob.changeOptionsMenu) {
			invalidateOptionsMenu();
		}

		// The toolbars are rebuilt once, and the flag is cleared so later resumes skip this step.
		if (Glob.changeToolbars) {
			toolbar.removeAllViews();
			elemToolbar.removeAllViews();
			createButtons();
			Glob.changeToolbars = false;
		}

		// The flag is consumed here. Clearing it after the load keeps a later resume from loading
		// the file again. An interstitial is offered after each file open.
		if (Glob.reallyOpenFile) {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "100");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Glob.filename);
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Open File");
			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

			resetPlotAndParamWindows();

			if (Glob.mode.equals("Book") || Glob.mode.equals("Calc")) {
				Glob.circuit.loadFileToCircuit(Glob.loadingPath, Glob.filename, true, false);
			}
			else {
				Glob.circuit.loadFileToCircuit(Glob.loadingPath, Glob.filename, false, false);
			}
			Glob.circuit.updatePageSize(false,false);
			Glob.reallyOpenFile = false;
			showInterstitialAd();
		}

		// Consent is reset once per request because the flag is cleared first.
		if (Glob.resetConsent){
			Glob.resetConsent = false;
			ConsentInformation consentInformation = ConsentInformation.getInstance(this);
			consentInformation.reset();
		}

	}
}
