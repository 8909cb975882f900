/*
 * Shows a searchable list of calculators, connector pages, reference pages and book pages,
 * filtered by category, and opens the chosen entry. An entry whose English title ends in .elst
 * opens in the main circuit screen, and any other entry opens in a detail screen. createLayout
 * builds the fixed catalogue and the book entries. showItems then rebuilds four parallel lists
 * (titles, icons, englishTitles, selections), and the adapter and the move, delete and copy
 * operations all index them by the same row position. The Custom category reads a text file of
 * English titles from internal storage; the selection menu appends to it, rewrites it in screen
 * order, and copies it to or from a backup file. A book page hosted on the web is fetched by a
 * background task in two stages, first a list of page dates and then the page itself, and the page
 * download is skipped when a matching cached copy exists.
 */
package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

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
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Holds the catalogue, the visible rows and the download state as fields, so the click handlers,
 * menu actions and background task all work on the same lists.
 */
public class ResCalcActivity extends FragmentActivity {
	private static final String TAG = "ResCalcActivity";
	/**
	 * Full catalogue, built once in createLayout. The order of the addItem calls is the order in
	 * which rows appear when no custom list is shown.
	 */
	private List<ResCalcItem> resCalcItems;
	/**
	 * Catalogue items named in the custom file, in file order. Each call to fillResCalcItemsCustom
	 * replaces this list.
	 */
	private List<ResCalcItem> resCalcItemsCustom;
	/**
	 * titles, englishTitles, icons and selections are parallel lists: index i in each one
	 * describes the same visible row. Every operation that moves or removes a row must change all
	 * four lists the same way, or the rows will get mixed up.
	 */
	private List<String> titles;
	private List<String> englishTitles;
	private List<Integer> icons;
	/**
	 * One entry per visible row, 1 when the row is selected and 0 otherwise. The adapter reads
	 * this to highlight the row.
	 */
	private List<Integer> selections;
	private CustomListViewAdapter adapter;
	private ListView myListView;
	private EditText editText;
	private Spinner spinner;
	private LinearLayout mainLayout;
	private ScrollView scrollForMainLayout;
	private FrameLayout mainFrame;
	/**
	 * True when the search text is null or blank. saveFullList writes only the rows currently
	 * shown, so custom-list edits are offered only when no filter hides any rows.
	 */
	private boolean showFullList;
	/**
	 * True while the Custom category is shown. It chooses the custom file as the source of rows
	 * and chooses which menu is built.
	 */
	private boolean showCustom;
	private ProgressBar progressBar;
	private String searchString = "";
	/**
	 * The custom file and its backup both live in this subdirectory of the app's internal files
	 * directory.
	 */
	private String RESCALC_DIR = "/Rescalc";
	private String CUSTOM_LIST = "custom.txt";
	private String CUSTOM_LIST_BACKUP = "custom.backup";
	private boolean weAreSelecting = false;   //for selecting items by long click
	private boolean processing = false;       //to prevent rewriting of selection array while processing
	/**
	 * Set by showItems and cleared by onPrepareOptionsMenu, so the menu is rebuilt once after each
	 * change of category or filter.
	 */
	private boolean changeOptionsMenu;
	private String editBoxColor;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Parallel arrays read by DownloadBookTask: the address at index i is saved to the local path
	 * at the same index.
	 */
	private String[] webBookAddresses;
	private String[] webBookDownloadedFiles;
	/**
	 * Date taken from the web book list. After the page is downloaded it is written to the page's
	 * .status file.
	 */
	private String webBookDate;
	private String webFilename;
	private String HTTP_ROOT_BOOK = Glob.webAddress("https://books.example/web-books/");
	private String WEB_BOOK_LIST = "webBooklist.txt";
	/**
	 * Tells DownloadBookTask.onPostExecute which stage just finished: PICK_WEB_BOOK_LIST (the date
	 * list) or PICK_WEB_BOOK_CIRCUIT (the page itself).
	 */
	private int pickBookAction = 1;
	private int PICK_WEB_BOOK_LIST = 1;
	private int PICK_WEB_BOOK_CIRCUIT = 2;


	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The screen depends on Glob.circuit for the book list and for logging. Without it, the
		// app returns to MainActivity and this activity finishes. super.onCreate is still called
		// because an activity must call it before leaving onCreate.
		if (Glob.circuit == null) {
			super.onCreate(savedInstanceState);
			Glob.mode = "Normal";
			Glob.changeOptionsMenu = true;
			Glob.changeToolbars = true;

			Intent simulatorIntent = new Intent( this, com.sellemex.electriccircuitstudio.MainActivity.class );
			simulatorIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivity( simulatorIntent );
			finish();
			return;
		}
		// The theme must be set before super.onCreate to take effect. editBoxColor is chosen here
		// because createLayout uses it later for the search box background.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String theme = prefs.getString("App theme", "Light");
		if (theme.equals("Dark")) {
			editBoxColor = "#ff888888";
			setTheme(R.style.DarkTheme);
		} else {
			editBoxColor = "#ffffffff";
			setTheme(R.style.MainTheme);
		}
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.Calc_Info));
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// createLayout must run before showItems, because showItems reads the spinner and adds its
		// list to mainLayout. A null search shows the full "All" list.
		createLayout();
		showItems(null);
		setContentView(mainFrame);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides the progress bar that reallyLoadBookFile shows, when the user comes back to this
		// screen.
		progressBar.setVisibility(ProgressBar.INVISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		createOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is cleared and rebuilt only when showItems has flagged a change. This keeps its
		// entries in step with the current category and filter.
		if (changeOptionsMenu) {
			menu.clear();
			createOptionsMenu(menu);
			changeOptionsMenu = false;
		}
		return super.onPrepareOptionsMenu(menu);
	};

	/**
	 * Menu ids 0 to 9 match the cases in onOptionsItemSelected. A non-custom category gets cancel,
	 * select all and copy to custom. The unfiltered Custom list gets the full set of edit and
	 * backup actions. A filtered Custom list gets only the backup actions, because reordering or
	 * deleting would save only the filtered rows.
	 */
	public void createOptionsMenu(Menu menu) {
		if (!showCustom) {
			menu.add(0, 0, 0, getResources().getString(R.string.Cancel_selection)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, 1, 0, getResources().getString(R.string.Select_All)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, 2, 0, getResources().getString(R.string.Copy_to_custom_list)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		} else if (showCustom && showFullList) {
			menu.add(0, 0, 0, getResources().getString(R.string.Cancel_selection)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, 1, 0, getResources().getString(R.string.Select_All)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, 3, 0, getResources().getString(R.string.Load_backup)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, 4, 0, getResources().getString(R.string.Save_backup)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, 5, 0, getResources().getString(R.string.Delete_items)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, 6, 0, getResources().getString(R.string.Move_upwards)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, 7, 0, getResources().getString(R.string.Move_downwards)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, 8, 0, getResources().getString(R.string.Move_up_10_positions)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, 9, 0, getResources().getString(R.string.Move_down_10_positions)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		} else if (showCustom && !showFullList) {
			menu.add(0, 3, 0, getResources().getString(R.string.Load_backup)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, 4, 0, getResources().getString(R.string.Save_backup)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// When the main screen is in Calc or Book mode, it is told to reopen the initial
				// file from the root directory instead of the book page.
				if (Glob.mode.equals("Calc") || Glob.mode.equals("Book")) {
					Glob.loadingPath = Glob.ROOT_DIRECTORY;
					Glob.filename = Glob.INITIAL_FILE;
					Glob.reallyOpenFile = true;
				}
				Glob.mode = "Normal";
				Glob.changeOptionsMenu = true;
				Glob.changeToolbars = true;
				// Restores the circuit's directory and window title from its own file location,
				// since a book page may have been shown instead.
				if (Glob.circuit != null) {
					if (Glob.circuitFileDirectory != null) Glob.circuit.setDirectory(Glob.circuitFileDirectory.toString());
					if (Glob.circuitFileDirectory != null && Glob.circuit.getFilename() != null) Glob.circuit.setActivityTitleFromFileName(Glob.circuitFileDirectory.toString(), Glob.circuit.getFilename(), false);
				}
				Intent simulatorIntent3 = new Intent( ResCalcActivity.this, com.sellemex.electriccircuitstudio.MainActivity.class );
				// REORDER_TO_FRONT brings the existing MainActivity forward instead of starting a
				// new one. This activity is not finished, so it stays in the back stack.
				simulatorIntent3.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
				startActivity( simulatorIntent3 );
				return true;
			}

			// Clears every selection and leaves selection mode, so later taps open items again.
			case 0: {
				cancelSelections();
				adapter.notifyDataSetChanged();
				weAreSelecting = false;
				return true;
			}

			// Selects every visible row and enters selection mode, so later taps toggle single
			// rows off.
			case 1: {
				selectAll();
				adapter.notifyDataSetChanged();
				weAreSelecting = true;
				return true;
			}

			// Appends the English titles of the selected rows to the custom file. The visible list
			// is not rebuilt.
			case 2: {
				appendSelectedItems();
				return true;
			}

			// Backup load and save go through ConfirmDialog. Action codes 2 and 3 are dispatched
			// by that dialog's OK button to loadBackup and saveBackup.
			case 3: {
				ConfirmDialog dialog = new ConfirmDialog();
				dialog.setTitle(getResources().getString(R.string.Load_backup));
				dialog.setMessage(getResources().getString(R.string.Load_backup_));
				dialog.setAction(2);
				dialog.show(getSupportFragmentManager(), "Text Dialog Tag");
				return true;
			}

			case 4: {
				ConfirmDialog dialog = new ConfirmDialog();
				dialog.setTitle(getResources().getString(R.string.Save_backup));
				dialog.setMessage(getResources().getString(R.string.Save_backup_));
				dialog.setAction(3);
				dialog.show(getSupportFragmentManager(), "Text Dialog Tag");
				return true;
			}

			// The delete confirmation is shown only when at least one row is selected. Action code
			// 1 makes ConfirmDialog call deleteItems.
			case 5: {
				if (isSelected()) {
					ConfirmDialog dialog = new ConfirmDialog();
					dialog.setTitle(getResources().getString(R.string.Delete_items));
					dialog.setMessage(getResources().getString(R.string.Delete_items_));
					dialog.setAction(1);
					dialog.show(getSupportFragmentManager(), "Text Dialog Tag");
				} else {
					Toast.makeText(this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
				}
				return true;
			}

			// Options 6 to 9 move the selected rows by 1 or 10 positions. moveUp and moveDown
			// shorten the step so the rows stay inside the list.
			case 6: {
				moveUp(1);
				return true;
			}

			case 7: {
				moveDown(1);
				return true;
			}

			case 8: {
				moveUp(10);
				return true;
			}

			case 9: {
				moveDown(10);
				return true;
			}

			default: return super.onOptionsItemSelected(item);
		}
	}

	//implementation of manually changing language
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with the language chosen in Glob, so every resource string looked
		// up here is in that language.
		super.attachBaseContext(Glob.setLocale(newBase));
	}

	/**
	 * Builds the catalogue and the view tree: a search row above a divider and the list, inside a
	 * ScrollView, in a FrameLayout that can also hold a tip and a progress bar overlay.
	 */
	private void createLayout() {
		resCalcItems = new ArrayList<>();

		// The first argument is the English title, a fixed key that is written to the custom file
		// and checked for a .elst ending. The second is the translated title shown on screen. The
		// last is a category tag that showItems matches, as a case-insensitive pattern, against
		// the spinner text.
		addItem("Ohm's law", getResources().getString(R.string.Ohms_law), R.drawable.ohm, getResources().getString(R.string.All_Calculators));
		addItem("Resistors in series/parallel", getResources().getString(R.string.Resistors_in_series_parallel), R.drawable.series_small, getResources().getString(R.string.All_Calculators));
		addItem("Series-parallel circuit", getResources().getString(R.string.Series_parallel_circuit), R.drawable.series_parallel_small, getResources().getString(R.string.All_Calculators));
		addItem("Y-Δ transformation", getResources().getString(R.string.Y_Δ_transformation), R.drawable.y_delta_small, getResources().getString(R.string.All_Calculators));
		addItem("Resistor for voltage attenuation", getResources().getString(R.string.Resistor_for_voltage_attenuation), R.drawable.voltage_decrease_small, getResources().getString(R.string.All_Calculators));
		addItem("Power calculator", getResources().getString(R.string.Power_calculator), R.drawable.power_small, getResources().getString(R.string.All_Calculators));
		addItem("Power/energy converter", getResources().getString(R.string.Power_energy_converter), R.drawable.energy_small, getResources().getString(R.string.All_Calculators));
		addItem("Voltage divider", getResources().getString(R.string.Voltage_divider), R.drawable.divider_small, getResources().getString(R.string.All_Calculators));
		addItem("Current divider", getResources().getString(R.string.Current_divider), R.drawable.current_divider_small, getResources().getString(R.string.All_Calculators));
		addItem("Inductors in series/parallel", getResources().getString(R.string.Inductors_in_series_parallel), R.drawable.series_l_small, getResources().getString(R.string.All_Calculators));
		addItem("Capacitors in series/parallel", getResources().getString(R.string.Capacitors_in_series_parallel), R.drawable.series_c_small, getResources().getString(R.string.All_Calculators));
		addItem("RLC reactance, impedance", getResources().getString(R.string.RLC_reactance_impedance), R.drawable.rlc_small, getResources().getString(R.string.All_Calculators));
		addItem("Parallel RLC", getResources().getString(R.string.Parallel_RLC), R.drawable.rlc_parallel_small, getResources().getString(R.string.All_Calculators));
		addItem("LC resonance", getResources().getString(R.string.LC_resonance), R.drawable.lc_small, getResources().getString(R.string.All_Calculators));
		addItem("Complex numbers", getResources().getString(R.string.Complex_numbers), R.drawable.complex_small, getResources().getString(R.string.All_Calculators));
		addItem("Passive filters", getResources().getString(R.string.Passive_filters), R.drawable.filter_small, getResources().getString(R.string.All_Calculators));
		addItem("Capacitor charging", getResources().getString(R.string.Capacitor_charging), R.drawable.charge_small, getResources().getString(R.string.All_Calculators));
		addItem("Series RL circuit", getResources().getString(R.string.Series_RL_circuit), R.drawable.charge_small, getResources().getString(R.string.All_Calculators));
		addItem("Transformer calculations", getResources().getString(R.string.Transformer_calculations), R.drawable.transformer_small, getResources().getString(R.string.All_Calculators));
		addItem("Resistor for LED", getResources().getString(R.string.Resistor_for_LED), R.drawable.led_small, getResources().getString(R.string.All_Calculators));
		addItem("Zener diode", getResources().getString(R.string.Zener_diode), R.drawable.zener_small, getResources().getString(R.string.All_Calculators));
		addItem("Operational amplifier", getResources().getString(R.string.Operational_amplifier), R.drawable.opamp_small, getResources().getString(R.string.All_Calculators));
		addItem("Schmitt trigger", getResources().getString(R.string.Schmitt_trigger), R.drawable.schmitt_small, getResources().getString(R.string.All_Calculators));
		addItem("Astable multivibrator", getResources().getString(R.string.Astable_multivibrator), R.drawable.astable_small, getResources().getString(R.string.All_Calculators));
		addItem("LM317 voltage regulator", getResources().getString(R.string.LM317_voltage_regulator), R.drawable.lm317_small, getResources().getString(R.string.All_Calculators));
		addItem("555 timer", getResources().getString(R.string.IC555_timer), R.drawable.ne555_small, getResources().getString(R.string.All_Calculators));
		addItem("A/D and D/A converters", getResources().getString(R.string.A_D_and_D_A_converters), R.drawable.adc_small, getResources().getString(R.string.All_Calculators));
		addItem("Coil inductance", getResources().getString(R.string.Coil_inductance), R.drawable.coil_small, getResources().getString(R.string.All_Calculators));
		addItem("Voltage drop", getResources().getString(R.string.Voltage_drop), R.drawable.drop_small, getResources().getString(R.string.All_Calculators));
		addItem("Resistor color code", getResources().getString(R.string.Resistor_color_code), R.drawable.resistor_codes_small, getResources().getString(R.string.All_Calculators));
		addItem("SMD resistor code", getResources().getString(R.string.SMD_resistor_code), R.drawable.resistor_smd_codes_small, getResources().getString(R.string.All_Calculators));
		addItem("Inductor color code", getResources().getString(R.string.Inductor_color_code), R.drawable.inductor_codes_small, getResources().getString(R.string.All_Calculators));
		addItem("RMS calculator", getResources().getString(R.string.RMS_calculator), R.drawable.rms_waves_small, getResources().getString(R.string.All_Calculators));
		addItem("Frequency/period converter", getResources().getString(R.string.Frequency_period_converter), R.drawable.frequency_small, getResources().getString(R.string.All_Calculators));
		addItem("Battery capacity conversion", getResources().getString(R.string.Battery_capacity_conversion), R.drawable.battery_capacity_small, getResources().getString(R.string.All_Calculators));
		addItem("Battery life", getResources().getString(R.string.Battery_life), R.drawable.battery_small, getResources().getString(R.string.All_Calculators));
		addItem("Decibel converter", getResources().getString(R.string.Decibel_converter), R.drawable.decibel_small, getResources().getString(R.string.All_Calculators));
		addItem("PCB trace width calculator", getResources().getString(R.string.PCB_trace_width_calculator), R.drawable.pcb_picture_small, getResources().getString(R.string.All_Calculators));
		// Connector entries start here and take the All_Connectors tag. S-Video, RCA and Audio DIN
		// use literal titles with no translated resource.
		addItem("SCART", getResources().getString(R.string.SCART), R.drawable.scart_small, getResources().getString(R.string.All_Connectors));
		addItem("S-Video", "S-Video", R.drawable.svideo_small, getResources().getString(R.string.All_Connectors));
		addItem("RCA", "RCA", R.drawable.rca_small, getResources().getString(R.string.All_Connectors));
		addItem("VGA (Video Graphics Array)", getResources().getString(R.string.VGA_Video_Graphics_Array), R.drawable.vga_small, getResources().getString(R.string.All_Connectors));
		addItem("DVI (Digital Visual Interface)", getResources().getString(R.string.DVI_Digital_Visual_Interface), R.drawable.dvi_small, getResources().getString(R.string.All_Connectors));
		addItem("HDMI (High-Definition Multimedia Interface)", getResources().getString(R.string.HDMI_High_Definition_Multimedia_Interface), R.drawable.hdmi_small, getResources().getString(R.string.All_Connectors));
		addItem("Firewire", getResources().getString(R.string.Firewire), R.drawable.firewire_small, getResources().getString(R.string.All_Connectors));
		addItem("USB (Universal Serial Bus)", getResources().getString(R.string.USB_Universal_Serial_Bus), R.drawable.usb_small, getResources().getString(R.string.All_Connectors));
		addItem("Thunderbolt", getResources().getString(R.string.Thunderbolt), R.drawable.thunderbolt_small, getResources().getString(R.string.All_Connectors));
		addItem("Apple Lightning", getResources().getString(R.string.Apple_Lightning), R.drawable.applelightning_small, getResources().getString(R.string.All_Connectors));
		addItem("Apple dock", getResources().getString(R.string.Apple_dock), R.drawable.appledock_small, getResources().getString(R.string.All_Connectors));
		addItem("RS-232", getResources().getString(R.string.RS_232), R.drawable.de9_small, getResources().getString(R.string.All_Connectors));
		addItem("Sata, eSata", getResources().getString(R.string.Sata_eSata), R.drawable.sata_small, getResources().getString(R.string.All_Connectors));
		addItem("PS/2", getResources().getString(R.string.PS_2), R.drawable.ps2_small, getResources().getString(R.string.All_Connectors));
		addItem("ATX power connectors", getResources().getString(R.string.ATX_power_connectors), R.drawable.molex_small, getResources().getString(R.string.All_Connectors));
		addItem("SD cards", getResources().getString(R.string.SD_cards), R.drawable.sd_small, getResources().getString(R.string.All_Connectors));
		addItem("SIM cards", getResources().getString(R.string.SIM_cards), R.drawable.sim_small, getResources().getString(R.string.All_Connectors));
		addItem("Ethernet RJ45", getResources().getString(R.string.Ethernet_RJ45), R.drawable.tia568a_small, getResources().getString(R.string.All_Connectors));
		addItem("RJ11, RJ14, RJ25", getResources().getString(R.string.RJ11_RJ14_RJ25), R.drawable.rj11_small, getResources().getString(R.string.All_Connectors));
		addItem("ISO10487 - for car audio", getResources().getString(R.string.ISO10487_for_car_audio), R.drawable.iso10487_small, getResources().getString(R.string.All_Connectors));
		addItem("Audio DIN", "Audio DIN", R.drawable.audiodin_small, getResources().getString(R.string.All_Connectors));
		addItem("XLR", getResources().getString(R.string.XLR), R.drawable.xlr_small, getResources().getString(R.string.All_Connectors));
		addItem("LED", getResources().getString(R.string.LED), R.drawable.leddiode_small, getResources().getString(R.string.All_Connectors));
		addItem("Raspberry GPIO", getResources().getString(R.string.Raspberry_GPIO), R.drawable.raspberry_small, getResources().getString(R.string.All_Connectors));
		// Reference entries start here and take the All_Resources tag.
		addItem("Wire sizes", getResources().getString(R.string.Wire_sizes), R.drawable.wire_sizes_small, getResources().getString(R.string.All_Resources));
		addItem("Wire insulation colors", getResources().getString(R.string.Wire_insulation_colors), R.drawable.wire_colors_small, getResources().getString(R.string.All_Resources));
		addItem("Ampacity", getResources().getString(R.string.Ampacity), R.drawable.ampacity_small, getResources().getString(R.string.All_Resources));
		addItem("Resistivity", getResources().getString(R.string.Resistivity), R.drawable.resistivity_small, getResources().getString(R.string.All_Resources));
		addItem("Resistor values", getResources().getString(R.string.Resistor_values), R.drawable.resistor_values_small, getResources().getString(R.string.All_Resources));
		addItem("Capacitor codes", getResources().getString(R.string.Capacitor_codes), R.drawable.capacitor_codes_small, getResources().getString(R.string.All_Resources));
		addItem("Capacitor values", getResources().getString(R.string.Capacitor_values), R.drawable.capacitor_values_small, getResources().getString(R.string.All_Resources));
		addItem("SMD packages", getResources().getString(R.string.SMD_packages), R.drawable.smd_small, getResources().getString(R.string.All_Resources));
		addItem("Units of measurement", getResources().getString(R.string.Units_of_measurement), R.drawable.units_small, getResources().getString(R.string.All_Resources));
		addItem("SI prefixes", getResources().getString(R.string.SI_prefixes), R.drawable.prefixes_small, getResources().getString(R.string.All_Resources));
		addItem("Switches", getResources().getString(R.string.Switches), R.drawable.switches_small, getResources().getString(R.string.All_Resources));
		addItem("Relays", getResources().getString(R.string.Relays), R.drawable.relays_small, getResources().getString(R.string.All_Resources));
		addItem("Diode", getResources().getString(R.string.Diode), R.drawable.diode_small, getResources().getString(R.string.All_Resources));
		addItem("Rectifiers", getResources().getString(R.string.Rectifiers), R.drawable.diode_small, getResources().getString(R.string.All_Resources));
		addItem("7400 series of integrated circuits", getResources().getString(R.string.IC7400_series_of_integrated_circuits), R.drawable.io7400_small, getResources().getString(R.string.All_Resources));
		addItem("Voltage regulators", getResources().getString(R.string.Voltage_regulators), R.drawable.io78xx_small, getResources().getString(R.string.All_Resources));
		addItem("Logic gates", getResources().getString(R.string.Logic_gates), R.drawable.gates_small, getResources().getString(R.string.All_Resources));
		addItem("Electrical symbols", getResources().getString(R.string.Electrical_symbols), R.drawable.symbols_small, getResources().getString(R.string.All_Resources));
		addItem("USB specifications", getResources().getString(R.string.USB_specifications), R.drawable.usb_spec_small, getResources().getString(R.string.All_Resources));
		addItem("Battery sizes", getResources().getString(R.string.Battery_sizes), R.drawable.battery_capacity_small, getResources().getString(R.string.All_Resources));
		addItem("Bulb sizes", getResources().getString(R.string.Bulb_sizes), R.drawable.bulb_small, getResources().getString(R.string.All_Resources));

		// Book pages come after the fixed entries, so they are listed last in the All category.
		addBookItems();

		editText = new EditText(this);

		mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(Glob.dp(8), Glob.dp(5), Glob.dp(8), Glob.dp(5));
		FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
		mainLayout.setLayoutParams(parms);

		// The order of these six names is the spinner order, and position 0 (All) is the default.
		// showItems compares the selected text with the Custom string to switch to the custom
		// list.
		String categories[] = new String[] {getResources().getString(R.string.All),
									  getResources().getString(R.string.Calculators),
									  getResources().getString(R.string.Resources),
									  getResources().getString(R.string.Connectors),
									  getResources().getString(R.string.Book),
									  getResources().getString(R.string.Custom)};
		List<String> list = new ArrayList<>();
		for (int i=0; i<6; i++) {
			list.add(categories[i]);
		}
		spinner = new Spinner(this);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
		spinner.setSelection(0);

		RelativeLayout.LayoutParams mLayoutSpinner = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mLayoutSpinner.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mLayoutSpinner.addRule(RelativeLayout.CENTER_VERTICAL);
		mLayoutSpinner.setMargins(Glob.dp(0), Glob.dp(0), Glob.dp(0), Glob.dp(0));
		spinner.setLayoutParams(mLayoutSpinner);
		// The spinner and the button need ids, because the edit text's RIGHT_OF and LEFT_OF rules
		// refer to them to fill the space between them.
		spinner.setId(Glob.generateViewId());

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// A Spinner reports its first selection after it is laid out. The init flag skips that
			// first call, because onCreate has already built the list with showItems(null).
			private boolean init = true;

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (!init) {
					//If selection have changed, we must rebuild the list
					mainLayout.removeView(myListView);  //delete the list view if it's already there
					myListView = null;
					adapter = null;
					showItems(editText.getText().toString());  //"show" the list view again
				}
				if (init) init = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		ImageButton imageButton = new ImageButton(this);
		imageButton.setImageResource(R.drawable.ic_menu_search);
		imageButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
		imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageButton.setBackgroundDrawable(Glob.makeSelector(Color.parseColor("#ff00ccff")));
		RelativeLayout.LayoutParams mLayoutImageButton = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mLayoutImageButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mLayoutImageButton.addRule(RelativeLayout.CENTER_VERTICAL);
		mLayoutImageButton.setMargins(Glob.dp(0), Glob.dp(0), Glob.dp(0), Glob.dp(0));
		imageButton.setLayoutParams(mLayoutImageButton);
		imageButton.setId(Glob.generateViewId());
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Rebuilds the list using the typed text as a case-insensitive pattern within the
				// current category.
				mainLayout.removeView(myListView);  //delete the list view if it's already there
				myListView = null;
				adapter = null;
				//showItems will filter out user entered text
				showItems(editText.getText().toString());
				// Only searches that are not blank are logged to analytics. Pressing the button
				// with an empty box just shows the whole category.
				if (!(editText.getText().toString().matches("\\s*"))) {
					Bundle params = new Bundle();
					params.putString(FirebaseAnalytics.Param.ITEM_ID, "500");
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "SearchResCalc: " + editText.getText().toString());
					params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Search ResCalc");
					mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
				}
			}
		});

		// A single-line text box with a rounded, thin-bordered background whose fill color was
		// chosen from the theme in onCreate.
		editText.setText("");
		editText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setLines(1);
		editText.setPadding(Glob.dp(7), Glob.dp(7), Glob.dp(7), Glob.dp(7));
		GradientDrawable gd = new GradientDrawable();
		gd.setCornerRadius(Glob.dp(5));
		gd.setStroke(Glob.dp(1), 0xFFdddddd);
		gd.setColor(Color.parseColor(editBoxColor));
		editText.setBackground(gd);
		RelativeLayout.LayoutParams mLayoutEditText = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// With both rules set, the box stretches between the spinner on the left and the search
		// button on the right.
		mLayoutEditText.addRule(RelativeLayout.RIGHT_OF, spinner.getId());
		mLayoutEditText.addRule(RelativeLayout.LEFT_OF, imageButton.getId());
		mLayoutEditText.addRule(RelativeLayout.CENTER_VERTICAL);
		mLayoutEditText.setMargins(Glob.dp(15), Glob.dp(0), Glob.dp(5), Glob.dp(0));
		editText.setLayoutParams(mLayoutEditText);

		RelativeLayout rr = new RelativeLayout(this);
		rr.setPadding(Glob.dp(0), Glob.dp(5), Glob.dp(0), Glob.dp(15));
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rr.setLayoutParams(linearLayoutParams);

		rr.addView(spinner);
		rr.addView(imageButton);
		rr.addView(editText);
		mainLayout.addView(rr);
		// A 2dp divider between the search row and the list.
		View vg = new View(this);
		vg.setBackgroundColor(Color.argb(255, 200, 200, 200));
		LinearLayout.LayoutParams mLayoutVg = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, Glob.dp(2));
		vg.setLayoutParams(mLayoutVg);
		mainLayout.addView(vg);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);   //dont show the keyboard automatically

		// fillViewport makes mainLayout fill at least the screen height, even when the list is
		// short.
		scrollForMainLayout = new ScrollView(this);
		scrollForMainLayout.addView(mainLayout);
		scrollForMainLayout.setFillViewport(true);

		// The frame stacks the scrolling content, the optional tip and the progress bar overlay in
		// that order, so later children are drawn on top.
		mainFrame = new FrameLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		mainFrame.setLayoutParams(params);
		mainFrame.addView(scrollForMainLayout);    //add this parent layout to frame layout

		/* add tip to the view ------------------------------------------------ */
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();
		// The tip is shown until the user taps it. The tap stores "no" under this key, so the tip
		// does not come back in later sessions.
		final String tip_visible = prefs.getString("Active rescalc window tips", "yes");
		if (tip_visible != null && tip_visible.equals("yes")) {
			final TextView tipView;
			tipView = new TextView(this);
			String tip = "<b>" + getResources().getString(R.string.Tip) + ":</b> " +
						 getResources().getString(R.string.More_calculators_and_resources_can_be_found_in_the_Menu_Web_Circuits) +
						 "<br><br><b><font color=\"#1C99E0\">" + getResources().getString(R.string.Hide) + "</font></b>";
			tipView.setText(Html.fromHtml(tip));
			tipView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			tipView.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(5), Glob.dp(10));
			tipView.setBackgroundResource(R.drawable.frametips);
			FrameLayout.LayoutParams cParms = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			cParms.gravity = Gravity.CENTER;
			cParms.setMargins(Glob.dp(10), Glob.dp(5), Glob.dp(10), Glob.dp(5));
			tipView.setLayoutParams(cParms);
			tipView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					tipView.setVisibility(TextView.INVISIBLE);
					editor.putString("Active rescalc window tips", "no");
					// commit writes the preference at once, so the choice holds even if the app is
					// closed right after the tap.
					editor.commit();
				}
			});
			mainFrame.addView(tipView);
		}
		/* add tip to the view - end ------------------------------------------ */

		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(ProgressBar.INVISIBLE);
		// The 100dp progress bar is centered in a RelativeLayout placed 50dp below the top of the
		// frame. It stays hidden until a book page load begins.
		RelativeLayout.LayoutParams mLayoutProgressBar = new RelativeLayout.LayoutParams(Glob.dp(100), Glob.dp(100));
		mLayoutProgressBar.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		progressBar.setLayoutParams(mLayoutProgressBar);

		RelativeLayout rLayout = new RelativeLayout(this);
		FrameLayout.LayoutParams mLayoutParent = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		mLayoutParent.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		mLayoutParent.setMargins(0, Glob.dp(50), 0, 0);
		rLayout.setLayoutParams(mLayoutParent);

		rLayout.addView(progressBar);
		mainFrame.addView(rLayout);
	}

	/**
	 * Adds one list entry per line of the book list. Each line must have the form
	 * englishName|title, and the first line that does not split into exactly two parts stops the
	 * loop, leaving later lines out.
	 */
	private void addBookItems() {
		// copyBookPages first makes sure the stored book files match the current revision, then
		// the book list in Glob.allBookFiles is read and walked below.
		copyBookPages();

		if (Glob.circuit != null) Glob.circuit.readBookList();
		if (Glob.allBookFiles == null) return;
		if (Glob.allBookFiles.length == 0) return;

		for (int i=0; i<Glob.allBookFiles.length; i++) {
			String[] results;
			// String.split takes a regular expression, so the pipe is escaped. For example,
			// "a.elst|Some page" gives ["a.elst", "Some page"], and each part is trimmed before
			// use.
			results = Glob.allBookFiles[i].split("\\|");
			if (results != null) {
				if (results.length == 2) {
					addItem(results[0].trim(), results[1].trim(), R.drawable.ic_menu_book, getResources().getString(R.string.All_Book));
				} else {
					return;
				}
			}
		}
	}

	// Add one item into the Array List
	private void addItem(String st1, String st2, int pic, String category) {
		ResCalcItem currentItem = new ResCalcItem();
		currentItem.setEnglishTitle(st1);
		currentItem.setTitle(st2);
		currentItem.setIcon(pic);
		currentItem.setTag(category);
		resCalcItems.add(currentItem);    //add item to the array list
	}

	// showItems can filter entered text
	@SuppressWarnings("ConstantConditions")
	private void showItems(String text) {
		searchString = text;
		titles = new ArrayList<String>();
		icons = new ArrayList<Integer>();
		englishTitles = new ArrayList<String>();
		selections = new ArrayList<Integer>();
		// showFullList records whether any filter is active. The menu and the selection handlers
		// depend on it.
		if (searchString != null && !(searchString.matches("\\s*"))) showFullList = false;
		else showFullList = true;
		if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.Custom))) {
			showCustom = true;
			// The custom file is reloaded on every rebuild, so appends, deletions and a restored
			// backup appear the next time the list is shown. If loading fails, a toast appears and
			// no new list is added.
			if (fillResCalcItemsCustom(CUSTOM_LIST)) {
				for (ResCalcItem item: resCalcItemsCustom) {
					// In the Custom category, showCustom is true, so the tag check always passes
					// and every custom item is listed. With a search, the title must also match;
					// for example, "volt" matches "Voltage divider", ignoring case.
					if (!(searchString != null && !(searchString.matches("\\s*")))) {
						//this.searchString = "" - I use this to show all the items
						if (searching(item.getTag().toString(), spinner.getSelectedItem().toString()) || showCustom) {
							titles.add(item.getTitle().toString());
							icons.add(item.getIcon());
							englishTitles.add(item.getEnglishTitle().toString());
							selections.add(0);
						}
					} else {
						//this.searchString is not empty
						if (searching(item.getTitle().toString(), searchString)) {
							if (searching(item.getTag().toString(), spinner.getSelectedItem().toString()) || showCustom) {
								titles.add(item.getTitle().toString());
								icons.add(item.getIcon());
								englishTitles.add(item.getEnglishTitle().toString());
								selections.add(0);
							}
						}
					}
				}
			} else {
				Toast.makeText(this, getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			showCustom = false;
			// In other categories, an item is listed when its tag matches the spinner text. With a
			// search, its displayed title must also match the typed pattern.
			for (ResCalcItem item: resCalcItems) {
				if (!(searchString != null && !(searchString.matches("\\s*")))) {
					//this.searchString = "" - I use this to show all the items
					if (searching(item.getTag().toString(), spinner.getSelectedItem().toString()) || showCustom) {
						titles.add(item.getTitle().toString());
						icons.add(item.getIcon());
						englishTitles.add(item.getEnglishTitle().toString());
						selections.add(0);
					}
				}
				else {
					//this.searchString is not empty
					if (searching(item.getTitle().toString(), searchString)) {
						if (searching(item.getTag().toString(), spinner.getSelectedItem().toString()) || showCustom) {
							titles.add(item.getTitle().toString());
							icons.add(item.getIcon());
							englishTitles.add(item.getEnglishTitle().toString());
							selections.add(0);
						}
					}
				}
			}
		}

		// Pass results to CustomListViewAdapter Class
		myListView = new ListView(this);
		adapter = new CustomListViewAdapter(this, titles);

		// Binds the Adapter to the ListView
		myListView.setAdapter(adapter);
		//we are not selecting items for deletion, coping and other operations
		weAreSelecting = false;

		// Capture ListView item click
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!weAreSelecting) {
					//regular functionality - selections are not active
					String link = englishTitles.get(position);
					if (link != null && link.endsWith(".elst")) {
						// If the current circuit has unsaved changes, a confirmation dialog is
						// shown. Its OK button calls reallyLoadBookFile with the same name.
						if (Glob.circuit != null && Glob.circuit.getCircuitChanged()) {
							//ask whether the changes of the current circuit may be discarded
							ConfirmBookDialog dialog = new ConfirmBookDialog();
							dialog.setTitle(getResources().getString(R.string.Opening_New_Circuit));
							dialog.setMessage(getResources().getString(R.string.Discard_changes));
							dialog.setFilename(link);
							dialog.show(getSupportFragmentManager(), "Text Dialog Tag");
						} else {
							reallyLoadBookFile(link);
						}
					} else {
						// The usable width is passed to the detail screen through Glob. It is
						// clamped at 0 in case the layout has not been measured yet.
						Glob.resCalcWidth = Math.max(mainLayout.getWidth() - Glob.dp(15), 0);
						Intent intent = new Intent(ResCalcActivity.this, com.sellemex.electriccircuitstudio.ResCalcShowActivity.class);
						intent.putExtra("TYPE", (titles.get(position)));   //title of current resCalc item is saved to Intent
						startActivity(intent);
					}
				}
				else {
					//selections active, functionality additional to regular functionality
					if (showCustom && showFullList) {
						//we are custom and full
						if (selections == null) return;
						if (processing) return;
						if (selections.get(position) == 1) selections.set(position, 0);
						else selections.set(position, 1);
						adapter.notifyDataSetChanged();
					}
					if (!showCustom) {
						//we are in full screen, not custom screen
						if ((selections != null) && (!processing)) {
							if (selections.get(position) == 1) selections.set(position, 0);
							else selections.set(position, 1);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		});

		// Capture ListView long click - it selects the current item and starts selecting multiple items
		myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
            public boolean onItemLongClick(AdapterView<?> parent,View view, int position, long id) {
				// A long press selects the pressed row and enters selection mode, but only when no
				// selection is active and no list operation is running.
				if (!weAreSelecting && !processing) {
					if (!showCustom || showFullList) {
						//we are in full screen, not custom screen, or we are custom and full
						selections.set(position, 1);
						adapter.notifyDataSetChanged();
						weAreSelecting = true;
					}
				}
				// Returning true consumes the long press, so no ordinary click is delivered after
				// it.
				return true;
            }
        });

		LinearLayout.LayoutParams linearLayoutParamsMyList = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		myListView.setLayoutParams(linearLayoutParamsMyList);
		mainLayout.addView(myListView);         //add listView to the main layout
		// Asks onPrepareOptionsMenu to rebuild the menu for the category and filter state just
		// set.
		changeOptionsMenu = true;
	}

	//Search specific pattern in the given string
	public boolean searching(String body, String srch) {
		if (srch == null) return false;
		if (srch.trim().length() == 0) return false;       //empty or spaces
		try {
			return Pattern.compile(srch, Pattern.CASE_INSENSITIVE).matcher(body).find();
		} catch (PatternSyntaxException ex) {
			return false;
		}
	}

	/**
	 * Reads the named file from the rescalc directory, creating it empty if it is missing. Each
	 * non-blank trimmed line is an English title. It returns false if the directory is not
	 * writable or reading throws.
	 */
	public boolean fillResCalcItemsCustom(String fileName) {
		resCalcItemsCustom = new ArrayList<>();
		ArrayList<String> listEnglishTitles= new ArrayList<String>();

		if (!Glob.internalDirectoryIsWriteable(this, RESCALC_DIR)) {
			Toast.makeText(this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
			return false;
		}
		String filePath = getFilesDir().getPath() + RESCALC_DIR + "/" + fileName;
		try {
			FileInputStream fis;
			File file = new File(filePath);
			if (!file.exists()) file.createNewFile();
			fis = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String line;
			while ((line = reader.readLine()) != null) {
				if (!(line.trim().equals(""))) {
					listEnglishTitles.add(line.trim());
				}
			}
			reader.close();
			fis.close();
		} catch (Exception e) {
			if (Glob.circuit != null) Glob.circuit.writeLog(TAG, "Exception in fillResCalcItemsCustom()");
			return false;
		}
		// Each stored title is matched to the first catalogue item with the same English title.
		// Titles with no match are dropped, and a title listed twice gives two rows.
		for (String tl: listEnglishTitles) {
			for (ResCalcItem item: resCalcItems) {
				if (item.getEnglishTitle().toString().equals(tl)) {
					resCalcItemsCustom.add(item);
					break;  //skip to the next name
				}
			}
		}

		return (resCalcItemsCustom != null);
	}

	/**
	 * Collects the English titles of the selected rows, one per line, and appends them to the
	 * custom file. Selections stay as they were, and titles already in the file are added again if
	 * selected.
	 */
	public void appendSelectedItems() {
		if (selections == null) return;
		processing = true;

		String selectedItems = "";
		for (int i=0; i<selections.size(); i++) {
			if (selections.get(i) == 1) {
				selectedItems += englishTitles.get(i) + "\n";
			}
		}

		if (!Glob.internalDirectoryIsWriteable(this, RESCALC_DIR)) {
			Toast.makeText(this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
			processing = false;
			return;
		}
		String filePath = getFilesDir().getPath() + RESCALC_DIR + "/" + CUSTOM_LIST;
		try {
			FileOutputStream fos;
			File file = new File(filePath);
			if (!file.exists()) file.createNewFile();
			// The true flag opens the stream in append mode, so existing entries are kept and the
			// new ones go at the end.
			fos = new FileOutputStream(file, true);
			OutputStreamWriter out = new OutputStreamWriter(fos);
			out.append(selectedItems);
			out.close();
			fos.flush();
			fos.close();
		} catch (IOException e) {
			if (Glob.circuit != null) Glob.circuit.writeLog(TAG, "IOException in appendSelectedItems()");
		}
		processing = false;
		return;
	}

	/**
	 * Rewrites the custom file with every visible English title in screen order. moveUp, moveDown
	 * and deleteItems call it so the stored list follows their changes.
	 */
	public void saveFullList() {
		if (englishTitles == null) return;
		String items = "";
		for (int i=0; i<englishTitles.size(); i++) {
			items += englishTitles.get(i) + "\n";
		}

		if (!Glob.internalDirectoryIsWriteable(this, RESCALC_DIR)) {
			Toast.makeText(this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
			return;
		}
		String filePath = getFilesDir().getPath() + RESCALC_DIR + "/" + CUSTOM_LIST;
		try {
			FileOutputStream fos;
			File file = new File(filePath);
			// The old file is deleted and recreated, so the new contents replace it instead of
			// being added to it.
			if (file.exists()) file.delete();
			file.createNewFile();
			fos = new FileOutputStream(file);
			OutputStreamWriter out = new OutputStreamWriter(fos);
			out.append(items);
			out.close();
			fos.flush();
			fos.close();
		} catch (IOException e) {
			if (Glob.circuit != null) Glob.circuit.writeLog(TAG, "IOException in saveFullList()");
		}
	}

	/**
	 * Sets every selections entry to 0. The processing flag is held during the loop so click
	 * handlers leave the list alone.
	 */
	public void cancelSelections() {
		if (selections == null) return;
		processing = true;
		for (int i=0; i<selections.size(); i++) {
			selections.set(i, 0);
		}
		processing = false;
	}

	/**
	 * Moves every selected row up by the same step k. k is min(delta, index of the first selected
	 * row), so the topmost selected row cannot pass the top of the list. For example, with rows 1
	 * and 3 selected and delta 10, k is 1: row 1 moves to 0, row 3 moves to 2, and the rows keep
	 * their gap.
	 */
	public void moveUp(int delta) {
		if (selections == null) return;
		if (icons == null) return;
		if (titles == null) return;
		if (englishTitles == null) return;

		processing = true;
		int k = 0;
		for (int i=0; i<selections.size(); i++) {
			if (selections.get(i) == 1) {
				k = Math.min(delta, i);
				break;
			}
		}
		for (int i=0; i<selections.size(); i++) {
			// A row moves only if the target position holds an unselected row. When the first
			// selected row is already at index 0, k is 0, every target is the row itself, and
			// nothing moves.
			if (selections.get(i) == 1 && (i-k) >= 0 && selections.get(i-k) == 0) {
				// The same remove and insert is applied to all four parallel lists, so the row's
				// title, English title, icon and selection stay together.
				int sel = selections.get(i);
				selections.remove(i);
				selections.add(i-k, sel);

				int ic = icons.get(i);
				icons.remove(i);
				icons.add(i-k, ic);

				String tt = titles.get(i);
				titles.remove(i);
				titles.add(i-k, tt);

				String eng = englishTitles.get(i);
				englishTitles.remove(i);
				englishTitles.add(i-k, eng);
			}
		}
		saveFullList();            //keep the stored list in the order shown on the screen
		processing = false;
		adapter.notifyDataSetChanged();
		return;
	}

	/**
	 * Moves every selected row down by k, which is min(delta, distance from the last selected row
	 * to the end). The scan runs from the bottom so lower rows move first and make room. For
	 * example, in a 5-row list with row 3 selected and delta 10, k is 1 and row 3 moves to index
	 * 4.
	 */
	public void moveDown(int delta) {
		if (selections == null) return;
		if (icons == null) return;
		if (titles == null) return;
		if (englishTitles == null) return;

		processing = true;
		int k = 0;
		for (int i=selections.size()-1; i>=0; i--) {
			if (selections.get(i) == 1) {
				k = Math.min(delta, selections.size()-1-i);
				break;
			}
		}
		for (int i=selections.size()-1; i>=0; i--) {
			if (selections.get(i) == 1 && (i+k) < selections.size() && selections.get(i+k) == 0) {
				int sel = selections.get(i);
				selections.remove(i);
				// After the remove, the list is one shorter, so a target equal to the new size
				// means the end of the list, and the row is appended there instead of inserted.
				if ((i+k) == selections.size()) selections.add(sel);
				else selections.add(i+k, sel);

				int ic = icons.get(i);
				icons.remove(i);
				if ((i+k) == icons.size()) icons.add(ic);
				else icons.add(i+k, ic);

				String tt = titles.get(i);
				titles.remove(i);
				if ((i+k) == titles.size()) titles.add(tt);
				else titles.add(i+k, tt);

				String eng = englishTitles.get(i);
				englishTitles.remove(i);
				if ((i+k) == englishTitles.size()) englishTitles.add(eng);
				else englishTitles.add(i+k, eng);
			}
		}
		saveFullList();
		processing = false;
		adapter.notifyDataSetChanged();
		return;
	}

	/**
	 * Removes every selected row from all four lists and saves the result to the custom file. The
	 * loop runs from the end so a removal does not shift indices that have not been visited yet.
	 */
	public void deleteItems() {
		if (selections == null) return;
		if (icons == null) return;
		if (titles == null) return;
		if (englishTitles == null) return;

		processing = true;
		for (int i=selections.size()-1; i>=0; i--) {
			if (selections.get(i) == 1) {
				selections.remove(i);
				icons.remove(i);
				titles.remove(i);
				englishTitles.remove(i);
			}
		}
		saveFullList();
		processing = false;
		adapter.notifyDataSetChanged();
		return;
	}

	/**
	 * Marks every visible row as selected. The caller refreshes the adapter and turns selection
	 * mode on.
	 */
	public void selectAll() {
		if (selections == null) return;
		processing = true;
		for (int i=0; i<selections.size(); i++) {
			selections.set(i, 1);
		}
		processing = false;
		return;
	}

	// We will use this method to show Delete Items menu item or not
	public boolean isSelected() {
		if (selections == null) return false;
		boolean result = false;
		processing = true;
		for (int i=0; i<selections.size(); i++) {
			if (selections.get(i) == 1) {
				result = true;
				break;
			}
		}
		processing = false;
		return result;
	}

	/**
	 * Copies the custom file over the backup file, creating either one first if it is missing. The
	 * analytics event records the number of rows currently shown, which may differ from the number
	 * of lines in the file.
	 */
	public boolean saveBackup() {
		String fileName, bakFileName;
		int k = 0;
		if (!Glob.internalDirectoryIsWriteable(this, RESCALC_DIR)) {
			Toast.makeText(this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
			return false;
		}
		fileName = getFilesDir().getPath() + RESCALC_DIR + "/" + CUSTOM_LIST;
		bakFileName = getFilesDir().getPath() + RESCALC_DIR + "/" + CUSTOM_LIST_BACKUP;
		try {
			File customFile = new File(fileName);
			if (!customFile.exists()) customFile.createNewFile();
			File backupFile = new File(bakFileName);
			if (!backupFile.exists()) backupFile.createNewFile();
			Glob.copyFile(customFile, backupFile);
		} catch (Exception e) {
			if (Glob.circuit != null) Glob.circuit.writeLog(TAG, "Exception in onOptionsItemSelected()");
			return false;
		}
		if (titles != null) k = titles.size();
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.ITEM_ID, "1100");
		params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Save backup: " + k);
		params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Save backup");
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
		return true;
	}

	/**
	 * Copies the backup file over the custom file, then rebuilds the list from it. The result is
	 * true only when the directory check passed and the copy finished without an exception, and
	 * only then is the list rebuilt.
	 */
	public boolean loadBackup() {
		String fileName = "";
		String bakFileName = "";
		boolean writable = false;
		boolean result = false;
		if (!Glob.internalDirectoryIsWriteable(this, RESCALC_DIR)) {
			Toast.makeText(this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
		} else {
			writable = true;	  //list now writable
			bakFileName = getFilesDir().getPath() + RESCALC_DIR + "/" + CUSTOM_LIST_BACKUP;
			fileName = getFilesDir().getPath() + RESCALC_DIR + "/" + CUSTOM_LIST;
		}
		try {
			File backupFile = new File(bakFileName);
			if (!backupFile.exists()) backupFile.createNewFile();
			File customFile = new File(fileName);
			if (!customFile.exists()) customFile.createNewFile();
			Glob.copyFile(backupFile, customFile);
			result = writable;
		} catch (Exception e) {
			if (Glob.circuit != null) Glob.circuit.writeLog(TAG, "Exception in onOptionsItemSelected()");
		}

		// it takes time to operate with files - so we wait some short time
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		// The list is rebuilt with the current search text, so it is reloaded from the restored
		// custom file.
		if (result) {
			mainLayout.removeView(myListView);  //delete the list view if it's already there
			myListView = null;
			adapter = null;
			//showItems will filter out user entered text
			showItems(editText.getText().toString());
		}
		return result;
	}

	//opens the book page, downloading it first when it is a page on the web
	private void reallyLoadBookFile(String v) {
		// The progress bar is hidden again in onResume, in the download task's onPostExecute or
		// before an error toast.
		progressBar.setVisibility(ProgressBar.VISIBLE);
		// The book directory is read before the list refresh. Local pages and cached web pages are
		// both opened from this directory.
		String bookDirectory = Glob.bookFileDirectory.toString();

		// Refreshes the stored book pages and the book list, so the page index below is looked up
		// in the current list.
		copyBookPages();
		if (Glob.circuit != null) Glob.circuit.readBookList();
		if (Glob.allBookFiles == null) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			Toast.makeText(this, getResources().getString(R.string.Error_loading_file) , Toast.LENGTH_SHORT).show();
			return;
		}
		if (Glob.allBookFiles.length == 0) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			Toast.makeText(this, getResources().getString(R.string.Error_loading_file) , Toast.LENGTH_SHORT).show();
			return;
		}

		//find the page index of this file in the book list
		Glob.currentBookPage = 0;
		for (int i=0; i<Glob.allBookFiles.length; i++) {
			String[] results;
			results = Glob.allBookFiles[i].split("\\|");
			if (results[0].trim().equals(v)) {
				Glob.currentBookPage = i;
				break;
			}
		}

		//switch to Book mode
		if (!Glob.mode.equals("Book")) {
			Glob.mode = "Book";
			Glob.changeOptionsMenu = true;
			Glob.changeToolbars = true;
		}

		// A web page is fetched when the device is online. When offline, a copy already saved in
		// the book directory is opened, and if there is none an error toast is shown.
		boolean makeAnotherCheck = Glob.bookPageIsOnWeb(v);
		if (makeAnotherCheck) {
			String webbooklistPath = getFilesDir().getPath() + "/" + WEB_BOOK_LIST;
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				webFilename = v;
				pickBookAction = PICK_WEB_BOOK_LIST;
				webBookAddresses = new String[1];
				webBookAddresses[0] = HTTP_ROOT_BOOK + WEB_BOOK_LIST;
				webBookDownloadedFiles = new String[1];
				webBookDownloadedFiles[0] = webbooklistPath;
				// The execute argument is not read. The task takes its addresses, target paths and
				// stage from the fields set just above.
				new DownloadBookTask(this).execute("not_used");
				return;
			} else {
				String filenameOnDisk = Glob.bookFileDirectory.toString() + "/" + v;
				File file = new File(filenameOnDisk);
				if (file.exists()) {
					// page is on the web, but already cached - so load it from the disk
					progressBar.setVisibility(ProgressBar.INVISIBLE);

					Glob.loadingPath = bookDirectory;
					Glob.filename = v;
					Glob.reallyOpenFile = true;
					Glob.bookBackPage = "ResCalc";

					Intent intent  = new Intent(this, com.sellemex.electriccircuitstudio.MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					return;
				} else {
					// no network available and no cached, so we couldn't load any file
					progressBar.setVisibility(ProgressBar.INVISIBLE);
					Toast.makeText(this, getResources().getString(R.string.No_internet_connection_or_server_error) , Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}

		// A page that is not on the web opens straight from the book directory. bookBackPage
		// records that the book was opened from this screen.
		Glob.loadingPath = bookDirectory;
		Glob.filename = v;
		Glob.reallyOpenFile = true;
		Glob.bookBackPage = "ResCalc";

		Intent intent  = new Intent(this, com.sellemex.electriccircuitstudio.MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	// copies the book pages from the assets when the stored book revision is missing or differs
	private void copyBookPages() {
		boolean copyNeeded = false;
		String bookListPath = getFilesDir().getPath() + "/" + "booklist";
		try {
			File bklist = new File(bookListPath);
			if (!bklist.exists()) {
				copyNeeded = true;
			} else {
				FileInputStream fis;
				String line;
				fis = new FileInputStream(bklist);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				copyNeeded = true;     //stays so when no revision number is found
				while ((line = reader.readLine()) != null) {
					// Non-numeric lines are skipped, and only the first integer line counts.
					if (!Glob.isInteger(line.trim())) continue;
					copyNeeded = Glob.BOOK_REVISION != Glob.atoi(line.trim());
					break;
				}
				reader.close();
				fis.close();
			}
		} catch (Exception e) {
			// A read failure shows an error and returns without copying anything.
			if (Glob.circuit != null) Glob.circuit.writeLog(TAG, "Exception in copyBookPages()");
			Toast.makeText(this, getResources().getString(R.string.Error_loading_file) , Toast.LENGTH_SHORT).show();
			return;
		}
		if (copyNeeded) {
			String[] files = null;
			try {
				files = getAssets().list("Book");
			} catch (IOException io) {
				if (Glob.circuit != null) Glob.circuit.writeLog(TAG, "IOException at writing Book files in copyBookPages()");
			}
			if (files != null) {
				for (int i=0; i<files.length; i++) {
					String srcFilename = "Book/" + files[i];
					copyFileFromAssets(Glob.bookFileDirectory, files[i], srcFilename);
				}
			}
			// booklist is copied after the pages, into the files directory, where the revision
			// check reads it.
			copyFileFromAssets(getFilesDir(), "booklist", "booklist");
		}
	}

	// copies one asset file into the given directory
	public void copyFileFromAssets(File destFileDirectory, String destFilename, String srcFilename) {
		AssetManager am = this.getAssets();
		File fl = new File(destFileDirectory, destFilename);
		byte[] buffer;
		InputStream is = null;
		try {
			is = am.open(srcFilename);
			int size = is.available();
			buffer = new byte[size];
			is.read(buffer);
			FileOutputStream fo = new FileOutputStream(fl);
			fo.write(buffer);
			fo.close();
		} catch (IOException e) {
			Glob.circuit.writeLog(TAG, "IOException in copyFileFromAssets()");
		} catch (SecurityException e) {
			Glob.circuit.writeLog(TAG, "SecurityException in copyFileFromAssets()");
		}
		try { if (is != null) is.close(); } catch (IOException e) {Glob.circuit.writeLog(TAG, "IOException in copyFileFromAssets()");}
	}

	/*-----------------------------*/
	public static class ConfirmBookDialog extends DialogFragment {
		private String title;
		private String message;
		private String filename;
		private AlertDialog.Builder builder;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title)
					.setMessage(message)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Open new file
							((ResCalcActivity) getActivity()).reallyLoadBookFile(filename);
						}
					})
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// if dialog is cancelled, do nothing
						}
					});
			 return builder.create();
		}
		private void setTitle(String t) {title = t;}
		private void setMessage(String m) {message = m;}
		private void setFilename(String m) {filename = m;}
	}
	/*-----------------------------*/

	/*-----------------------------*/
	public class CustomListViewAdapter extends ArrayAdapter<String>
	{
		private final Context context;
		private final List<String> titles;
		public CustomListViewAdapter (Context context, List<String> titles) {
			super(context, R.layout.listviewrow, titles);
			this.context = context;
			this.titles = titles;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused when one is offered. Only an absent view is inflated
			// from the row layout.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.listviewrow, parent, false);
			}
			String titleOfOperation = titles.get(position);
			TextView textViewTitle = (TextView) convertView.findViewById(R.id.listViewText);
			textViewTitle.setText(titleOfOperation);

			int n = icons.get(position);
			ImageView imageViewIcon = (ImageView) convertView.findViewById(R.id.listViewIcon);
			imageViewIcon.setImageResource(n);

			// Every field of a row is set each time, because a recycled view may still show
			// another row's state. A selected row gets a light blue background.
			if (selections.get(position) == 0) convertView.setBackgroundColor(0x00000000);
			else convertView.setBackgroundColor(Color.parseColor("#ffadd8e6"));        //light blue

			return convertView;
		}
	}
	/*-----------------------------*/

	/*-----------------------------*/
	public static class ConfirmDialog extends DialogFragment {
		private String title;
		private String message;
		private int action;
		private AlertDialog.Builder builder;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			builder = new AlertDialog.Builder(getActivity());
			// The action code is restored after the dialog is recreated, for example on rotation,
			// so OK still runs the same operation. Title and message are not saved in the state
			// bundle.
			if (savedInstanceState != null) action = savedInstanceState.getInt("action", action);
			builder.setTitle(title)
					.setMessage(message)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (action == 1) ((ResCalcActivity) getActivity()).deleteItems();
							else if (action == 2) ((ResCalcActivity) getActivity()).loadBackup();
							else ((ResCalcActivity) getActivity()).saveBackup();
						}
					})
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// if dialog is cancelled, do nothing
						}
					});
			 return builder.create();
		}
		private void setTitle(String t) {title = t;}
		private void setMessage(String m) {message = m;}
		private void setAction(int m) {action = m;}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("action", action);
		}
	}
	/*-----------------------------*/

	/*-----------------------------*/
	// Downloads the web book list or a web book page in the background
	private class DownloadBookTask extends AsyncTask<String, Integer, String> {
		private Context context;

		public DownloadBookTask (Context cntext) {
			context = cntext;
		}

		@Override
		protected String doInBackground(String... params) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			// Both arrays must hold at least one entry. Otherwise an error text is returned before
			// any connection is made.
			if (webBookAddresses == null || webBookAddresses.length < 1 || webBookDownloadedFiles == null || webBookDownloadedFiles.length < 1) return "Empty address or file";
			try {
				for (int i=0; i<webBookAddresses.length; i++) {
					URL url = new URL(webBookAddresses[i]);
					connection = (HttpURLConnection) url.openConnection();
					connection.connect();

					// Any response other than 200 stops the loop and returns the code and message.
					// Nothing is written for that address.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
					}
					connection.getContentLength();

					// download the file
					input = connection.getInputStream();
					output = new FileOutputStream(webBookDownloadedFiles[i]);

					// Copies the response body in 4096-byte chunks until read returns -1 at the
					// end of the stream.
					byte data[] = new byte[4096];
					int count;
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}
					// After a page download, the date from the list is written to a .status file
					// next to the page. For example, page.elst gets page.status, because the
					// substring drops the five characters ".elst". onPostExecute compares that
					// date on later visits.
					if (pickBookAction == PICK_WEB_BOOK_CIRCUIT) {
						// save the status information
						if (webFilename != null && webFilename.endsWith(".elst") && webBookDate != null) {
							String webStatusFilename = webFilename.substring(0, webFilename.length() - 5) + ".status";
							String webStatusPath = Glob.bookFileDirectory.toString() + "/" + webStatusFilename;
							File file = new File(webStatusPath);
							try {
								if (file.exists()) {
									file.delete();
								}
								file.createNewFile();
								FileOutputStream fos = new FileOutputStream(file);
								OutputStreamWriter out = new OutputStreamWriter(fos);
								out.append(webBookDate);
								out.close();
								fos.flush();
								fos.close();
							} catch (IOException e) {}
						}
					}
				}
			} catch (Exception e) {
				// Any exception becomes a non-null result, which onPostExecute treats as a failed
				// download.
				return "" + e.toString();
			} finally {
				try {
					if (output != null) output.close();
					if (input != null) input.close();
				} catch (IOException e) {
				}
				if (connection != null) connection.disconnect();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the download starts, so the progress bar is visible
			// while it runs.
			super.onPreExecute();
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			if (pickBookAction == PICK_WEB_BOOK_LIST) {
				if (result != null)
					Toast.makeText(context, context.getResources().getString(R.string.Error_downloading_list), Toast.LENGTH_SHORT).show();
				else {
					// Once the list has downloaded, the stage switches to the page. The page's
					// date is looked up in the list, and a missing or empty date stops with an
					// error toast.
					pickBookAction = PICK_WEB_BOOK_CIRCUIT;
					String webFileDate = processingList(webFilename);
					if (webFileDate == null || webFileDate.length() <= 0 )
						Toast.makeText(context, context.getResources().getString(R.string.Error_processing_list), Toast.LENGTH_SHORT).show();
					else {
						if (webFilename == null || !webFilename.endsWith(".elst"))
							Toast.makeText(context, context.getResources().getString(R.string.Error_reading_values), Toast.LENGTH_SHORT).show();
						else {
							String webStatusFilename = webFilename.substring(0, webFilename.length() - 5) + ".status";
							String webStatusFilenameOnDisk = Glob.bookFileDirectory.toString() + "/" + webStatusFilename;
							String webFilenameOnDisk = Glob.bookFileDirectory.toString() + "/" + webFilename;

							File file1 = new File(webStatusFilenameOnDisk);
							File file2 = new File(webFilenameOnDisk);

							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

							// The page is downloaded when the page or its .status file is missing,
							// when the stored date differs from the list date, or when the "Always
							// download web book" preference is set to anything but "no". Otherwise
							// the cached page is opened.
							if (!file2.exists() || !file1.exists() || !Glob.getStringFromFile(webStatusFilenameOnDisk).trim().equals(webFileDate) || prefs == null || !prefs.getString("Always download web book", "no").toString().equals("no")) {
								//the page is not cached, is out of date, or must always be downloaded
								webBookAddresses = new String[1];
								webBookAddresses[0] = HTTP_ROOT_BOOK + webFilename;
								webBookDownloadedFiles = new String[1];
								webBookDownloadedFiles[0] = Glob.bookFileDirectory.toString() + "/" + webFilename;
								webBookDate = webFileDate;
								// A new task is started for the page, because an AsyncTask
								// instance can be executed only once.
								new DownloadBookTask(context).execute("not_used");
							} else {
								//the same web page is already downloaded
								Glob.loadingPath = Glob.bookFileDirectory.toString();
								Glob.filename = webFilename;
								Glob.reallyOpenFile = true;
								Glob.bookBackPage = "ResCalc";

								Intent intent  = new Intent(ResCalcActivity.this, com.sellemex.electriccircuitstudio.MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(intent);
							}
						}
					}
				}
			} else if (pickBookAction == PICK_WEB_BOOK_CIRCUIT) {
				// Page stage: a successful download opens the saved page in the main screen, and a
				// failure shows a download error.
				if (result == null) {
					// the page was downloaded without error
					Glob.loadingPath = Glob.bookFileDirectory.toString();
					Glob.filename = webFilename;
					Glob.reallyOpenFile = true;
					Glob.bookBackPage = "ResCalc";

					Intent intent  = new Intent(ResCalcActivity.this, com.sellemex.electriccircuitstudio.MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				} else {
					// we were downloading page, and have some error
					Toast.makeText(context, context.getResources().getString(R.string.Download_error), Toast.LENGTH_SHORT).show();
				}
			}
		}

		/*-----------------------------*/
		// returns the date of the given file from the downloaded web book list, or null
		private String processingList(String str) {   //input is filename
			String res = null;
			String line = "";
			String errorLine = "";
			boolean error = false;
			String[] results;

			String bookListPath = getFilesDir().getPath() + "/" + WEB_BOOK_LIST;
			try {
				File file = new File(bookListPath);
				FileInputStream fis;
				fis = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				while ((line = reader.readLine()) != null) {
					results = line.split("\\|");
					if (results.length != 2 ) {
						errorLine = line;
						error = true;
					} else {
						if (results[0].trim().equals(str)) {
							res = results[1].trim();
							break;
						}
					}
				}
				if (error == true && Glob.circuit != null) Glob.circuit.writeLog("ResCalcActivity", "Error loading of " + errorLine + " in processingList()");
				reader.close();
				fis.close();
			} catch (Exception e) {
				if (Glob.circuit != null) Glob.circuit.writeLog("ResCalcActivity", "Exception in processingList()");
				return null;
			}
			return res;
		}
		/*-----------------------------*/
	}
	/*-----------------------------*/

}
