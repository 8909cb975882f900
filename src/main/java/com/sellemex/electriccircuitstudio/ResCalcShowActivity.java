/*
 * Shows one Calc Info item as a title and a row naming its circuit file, and hands that file to
 * MainActivity in Calc mode. onCreate resolves the item from the intent or from lastType,
 * findCalcFile maps it to a file by scanning Glob.calcFileDirectory, and createLayout builds the
 * screen from those fields, so they must be set first. A tap goes through openCalcFile, which may
 * ask before discarding changes, to reallyOpenCalcFile. That method leaves the request in Glob for
 * MainActivity to act on when it resumes.
 */
package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

/*
    Shows one item of Calc Info and opens its circuit in MainActivity in Calc mode.
        - TYPE in the intent is the localized title of the item (ResCalcActivity).
        - Without TYPE (Home of MainActivity) the last item is shown again.
    The circuit of an item is the file <name>.elst in Glob.calcFileDirectory, where <name> is
    the name of the item's string resource (e.g. Ohms_law.elst). Titles that are no string
    resource use the title itself with '_' for spaces (e.g. Audio_DIN.elst, S-Video.elst).
    Asset names must be ASCII, so other characters are percent-encoded (Y_%CE%94_transformation.elst).
 */
public class ResCalcShowActivity extends FragmentActivity {
	private static final String TAG = "ResCalcShowActivity";
	private static String lastType;		// the item shown last, kept for a start without TYPE
	private String type;
	private String calcFile;			// the circuit of this item, or null when there is none
	private ScrollView mainScroll;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without a circuit object MainActivity is started first, as in the sibling activities.
		if (Glob.circuit == null) {
			super.onCreate(savedInstanceState);
			// MainActivity is restarted in Normal mode, with its options menu and toolbars flagged
			// for rebuilding.
			Glob.mode = "Normal";
			Glob.changeOptionsMenu = true;
			Glob.changeToolbars = true;

			Intent simulatorIntent = new Intent(this, com.sellemex.electriccircuitstudio.MainActivity.class);
			simulatorIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(simulatorIntent);
			// The activity ends before any theme or layout is set, so the item is not shown on
			// this start.
			finish();
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String theme = prefs.getString("App theme", "Light");
		// The theme must be chosen before super.onCreate so that the window is created with it.
		if (theme.equals("Dark")) {
			setTheme(R.style.DarkTheme);
		} else {
			setTheme(R.style.MainTheme);
		}
		super.onCreate(savedInstanceState);

		type = getIntent().getStringExtra("TYPE");
		// Remembering the type lets Home of MainActivity, which sends no TYPE, show the same item
		// again; it stays null if no item was ever shown.
		if (type == null) type = lastType;
		lastType = type;

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(type != null ? type : getResources().getString(R.string.Calc_Info));
		calcFile = findCalcFile(type);
		createLayout();
		setContentView(mainScroll);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// Up goes back to the list of Calc Info.
				Intent intent = new Intent(ResCalcShowActivity.this, com.sellemex.electriccircuitstudio.ResCalcActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
				return true;
			}
			default: return super.onOptionsItemSelected(item);
		}
	}

	//implementation of manually changing language
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(Glob.setLocale(newBase));
	}

	/**
	 * Returns the name of the .elst file in Glob.calcFileDirectory that belongs to the given
	 * title, or null.
	 */
	private String findCalcFile(String title) {
		// No title or no directory means no file, and the row then shows File_not_found.
		if (title == null || Glob.calcFileDirectory == null) return null;
		String[] files = Glob.calcFileDirectory.list();
		if (files == null) return null;
		for (String f : files) {
			if (!f.endsWith(".elst")) continue;
			// Strips the 5 characters of ".elst" and decodes percent escapes. "Audio_DIN.elst"
			// gives "Audio_DIN", which has no string resource (id 0) and so becomes the title
			// "Audio DIN".
			String name = Uri.decode(f.substring(0, f.length() - 5));
			int id = getResources().getIdentifier(name, "string", getPackageName());
			String fileTitle = (id != 0) ? getResources().getString(id) : name.replace('_', ' ');
			// The first file whose title matches is returned.
			if (fileTitle.equals(title)) return f;
		}
		return null;
	}

	private void createLayout() {
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(Glob.dp(8), Glob.dp(5), Glob.dp(8), Glob.dp(5));
		// The width measured by ResCalcActivity; 0 when it was never measured.
		int width = Glob.resCalcWidth > 0 ? Glob.resCalcWidth : LinearLayout.LayoutParams.MATCH_PARENT;
		mainLayout.setLayoutParams(new ScrollView.LayoutParams(width, ScrollView.LayoutParams.WRAP_CONTENT));

		TextView titleView = new TextView(this);
		titleView.setText(type != null ? type : "");
		titleView.setTextAppearance(this, android.R.style.TextAppearance_Large);
		titleView.setPadding(0, Glob.dp(10), 0, Glob.dp(10));
		mainLayout.addView(titleView);

		TextView fileView = new TextView(this);
		fileView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		fileView.setPadding(Glob.dp(10), Glob.dp(15), Glob.dp(10), Glob.dp(15));
		// Only a found file gets the clickable background and the listener; otherwise the row is
		// plain text.
		if (calcFile != null) {
			fileView.setText(calcFile);
			fileView.setBackgroundResource(R.drawable.mylayout);
			fileView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openCalcFile();
				}
			});
		} else {
			fileView.setText(getResources().getString(R.string.File_not_found));
		}
		mainLayout.addView(fileView);

		mainScroll = new ScrollView(this);
		mainScroll.addView(mainLayout);
	}

	// Unsaved changes of the current circuit are confirmed before the calc circuit replaces it.
	private void openCalcFile() {
		if (Glob.circuit != null && Glob.circuit.getCircuitChanged()) {
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.Opening_New_Circuit))
					.setMessage(getResources().getString(R.string.Discard_changes))
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							reallyOpenCalcFile();
						}
					})
					.setNegativeButton(R.string.Cancel, null)
					.show();
		} else {
			reallyOpenCalcFile();
		}
	}

	// opens the circuit in MainActivity in Calc mode, as ResCalcActivity opens book pages
	private void reallyOpenCalcFile() {
		// The file may have gone since the screen was built; in that case it is only logged and
		// nothing opens.
		if (!new File(Glob.calcFileDirectory, calcFile).exists()) {
			Glob.circuit.writeLog(TAG, "Calc file not found: " + calcFile);
			return;
		}
		// The menu and toolbars are rebuilt only when the mode actually changes.
		if (!Glob.mode.equals("Calc")) {
			Glob.mode = "Calc";
			Glob.changeOptionsMenu = true;
			Glob.changeToolbars = true;
		}
		// MainActivity reads these on resume: the directory and name of the file to load, the flag
		// to load it, and bookBackPage, which makes its Home return here.
		Glob.loadingPath = Glob.calcFileDirectory.toString();
		Glob.filename = calcFile;
		Glob.reallyOpenFile = true;
		Glob.bookBackPage = "ResCalcShow";

		Intent intent = new Intent(this, com.sellemex.electriccircuitstudio.MainActivity.class);
		// Brings an existing MainActivity forward instead of creating another.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
}
