/*
 * Lists user, example, favorite or built-in book circuit files in a searchable list, and opens the
 * chosen one by setting Glob's loading fields and returning to MainActivity. showFiles resets the
 * shared lists and drives the filling: addItems reads title, description and date from each .elst
 * file, and addBookItems filters Glob.allBookFiles lines by category prefix. appendItems then
 * merges their new* batch lists into the parallel lists behind the adapter. A blank search loads
 * rows as the list scrolls to its end, while a non-blank one scans everything on a worker thread.
 * Web-hosted book pages are fetched by DownloadBookTask in two chained downloads.
 */
package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Several fields (searching, stopSearching, dataChanged, startIndex and the new* lists) are
 * written on worker threads by addItems or addBookItems. They are read back on the UI thread
 * inside runOnUiThread, so both sides go through the same instance state.
 */
public class OpenFileActivity extends FragmentActivity
{
	/**
	 * Passed with every writeLog call so the log lines from this activity can be told apart.
	 */
	private final static String TAG = "OpenFileActivity";
	/**
	 * type selects the directory and layout: "file", "examples", "favorite" or "book", and
	 * showFiles treats any other non-null value as book. filename holds the clicked entry's file
	 * name with its extension. The three colour strings are set from the theme in onCreate before
	 * any layout parses them. webBookDate carries the date found in the web list to the page
	 * download, which writes it to the .status file.
	 */
	private String path, type = "", searchString = "", filename, buttonColor, buttonPressedColor, editBoxColor, webBookDate;
	/**
	 * Directory listing for non-book types, sorted in showFiles and walked by addItems starting at
	 * startIndex.
	 */
	private File[] files;
	/**
	 * mainFrame holds the current layout and is swapped inside reallyMainFrame, the content view,
	 * when the menu switches between user and example circuits.
	 */
	private FrameLayout mainFrame, reallyMainFrame;
	private LinearLayout mainLayout;
	private RelativeLayout searchLayout;
	private ImageButton searchButton;
	private ProgressBar progressBar;
	private ListView myListView;
	/**
	 * Backed directly by values, so appending to values and then calling notifyDataSetChanged is
	 * how new rows reach the screen.
	 */
	private ArrayAdapter<Spanned> adapter;
	/**
	 * Parallel lists: entry i of names, mydates, descriptions, values and, for books, positions
	 * all describe the same row. names holds file names with extension, and positions holds the
	 * index into Glob.allBookFiles as a string. The new* lists hold one batch from addItems or
	 * addBookItems until appendItems merges them.
	 */
	private List<String> mydates, descriptions, names, newMydates, newDescriptions, newNames, positions, newPositions;
	private List<Spanned> values, newValues;
	/**
	 * startIndex is the next file or book line to scan and is carried from one batch to the next.
	 * listPosition is the book line index of the clicked row.
	 */
	private int startIndex, listPosition;
	/**
	 * searching is true while a scan runs, so the search button requests a stop instead of
	 * starting another scan. stopSearching is checked after each scanned entry. dataChanged tells
	 * callers that the last batch added at least one row. changeOptionsMenu makes
	 * onPrepareOptionsMenu rebuild the menu once.
	 */
	private boolean searching, stopSearching, dataChanged, changeOptionsMenu;
	private boolean importError;
	private Spinner spinner;
	/**
	 * Base address for web book files; WEB_BOOK_LIST or a page file name is appended to it to form
	 * each download address.
	 */
	private String HTTP_ROOT_BOOK = Glob.webAddress("https://books.example/web-books/");
	private String WEB_BOOK_LIST = "webBooklist.txt";
	/**
	 * Parallel arrays read by DownloadBookTask: the address at index i is saved to the local path
	 * at the same index.
	 */
	private String[] webBookAddresses, webBookDownloadedFiles;
	/**
	 * pickBookAction tells DownloadBookTask.onPostExecute which of the two chained downloads just
	 * finished: PICK_WEB_BOOK_LIST for the date list, PICK_WEB_BOOK_CIRCUIT for the page file.
	 */
	private int pickBookAction = 1, PICK_WEB_BOOK_LIST = 1, PICK_WEB_BOOK_CIRCUIT = 2;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Many paths below call Glob.circuit directly, so with no circuit loaded the activity
		// sends the user back to MainActivity in normal mode. super.onCreate is still called
		// first, because an activity must call it even when it finishes at once.
		if (Glob.circuit == null)
		{
			super.onCreate(savedInstanceState);
			Glob.mode = "Normal";
			Glob.changeOptionsMenu = true;
			Glob.changeToolbars = true;

			// CLEAR_TOP brings back an existing MainActivity in the task and closes every activity
			// above it, this one included.
			Intent intent = new Intent(OpenFileActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}

		// The theme must be applied before super.onCreate and before any view is built. The colour
		// strings chosen here are parsed later by createLayout and createBookLayout through
		// Color.parseColor.
		SharedPreferences theme = PreferenceManager.getDefaultSharedPreferences(this);
		String themeName = theme.getString("App theme", "Light");
		if (themeName.equals("Dark"))
		{
			buttonColor = "#00000000";
			buttonPressedColor = "#ff00ccff";
			editBoxColor = "#ff888888";
			setTheme(R.style.DarkTheme);
		}
		else
		{
			buttonColor = "#00000000";
			buttonPressedColor = "#ff00ccff";
			editBoxColor = "#ffffffff";
			setTheme(R.style.MainTheme);
		}

		super.onCreate(savedInstanceState);
		// Shows the up arrow, which arrives in onOptionsItemSelected as android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		changeOptionsMenu = false;

		// Get the Intent that started this activity and extract the string
		Intent intent = getIntent();
		// With no TYPE extra the method returns before any content view is set, so the screen
		// stays empty.
		type = intent.getStringExtra("TYPE");
		if (type == null)
			return;
		if (type.equals("book"))
			getActionBar().setTitle(getResources().getString(R.string.Book_Content));
		else
			getActionBar().setTitle(getResources().getString(R.string.User_circuits));

		if (type.equals("book"))
			createBookLayout();
		else
			createLayout();

		// showFiles adds its list to mainLayout and uses progressBar and searchButton, all created
		// by the layout method just called, so the order matters. null means no search, and rows
		// load batch by batch.
		showFiles(null);

		// The extra outer frame lets the menu handler swap mainFrame out and in without calling
		// setContentView again.
		reallyMainFrame = new FrameLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		reallyMainFrame.setLayoutParams(params);
		reallyMainFrame.addView(mainFrame);

		setContentView(reallyMainFrame);
	}


	/**
	 * reallyLoadFile and DownloadBookTask show the progress bar and then switch to MainActivity
	 * without hiding it, so it is reset whenever this screen returns.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// Hide the progress bar when returning to this screen
		if (progressBar != null)
			progressBar.setVisibility(View.INVISIBLE);
	}


	@Override
	protected void attachBaseContext(Context newBase)
	{
		// The context returned by Glob.setLocale becomes the base for every resource lookup in
		// this activity.
		super.attachBaseContext(Glob.setLocale(newBase));
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true shows the menu even when createOptionsMenu adds nothing, as for book and
		// favorite lists.
		createOptionsMenu(menu);
		return true;
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// invalidateOptionsMenu leads here. The flag restricts the clear-and-rebuild to the first
		// call after a type switch, so the check marks follow the current type.
		if (changeOptionsMenu)
		{
			menu.clear();
			createOptionsMenu(menu);
			changeOptionsMenu = false;
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	public void createOptionsMenu(Menu menu)
	{
		// Only the user and example lists get the two checkable items; the checked one marks the
		// current list. Their ids 0 and 1 are the cases handled in onOptionsItemSelected.
		if (type != null && type.equals("file"))
		{
			menu.add(0,  0, 0, getResources().getString(R.string.User_circuits)).setChecked(true).setCheckable(true).setShowAsAction(0);
			menu.add(0,  1, 0, getResources().getString(R.string.Example_circuits)).setChecked(false).setCheckable(true).setShowAsAction(0);
		}
		else if (type != null && type.equals("examples"))
		{
			menu.add(0,  0, 0, getResources().getString(R.string.User_circuits)).setChecked(false).setCheckable(true).setShowAsAction(0);
			menu.add(0,  1, 0, getResources().getString(R.string.Example_circuits)).setChecked(true).setCheckable(true).setShowAsAction(0);
		}
	}


	// Event Handler for Options Menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 0 :	// User Circuits
				// The switch happens only from the other list, so choosing the list already shown
				// does nothing. The old mainFrame is removed and a new one added, because
				// createLayout builds a fresh mainFrame, mainLayout, progressBar and set of search
				// views instead of reusing them.
				if (type != null && type.equals("examples"))
				{
					type = "file";
					changeOptionsMenu = true;
					invalidateOptionsMenu();
					getActionBar().setTitle(getResources().getString(R.string.User_circuits));

					reallyMainFrame.removeView(mainFrame);
					createLayout(); // New layout
					showFiles(null);
					reallyMainFrame.addView(mainFrame);
				}
				return true;
			case 1 :	// Examples
				if (type != null && type.equals("file"))
				{
					type = "examples";
					changeOptionsMenu = true;
					invalidateOptionsMenu();
					getActionBar().setTitle(getResources().getString(R.string.Example_circuits));

					reallyMainFrame.removeView(mainFrame);
					createLayout(); // New layout
					showFiles(null);
					reallyMainFrame.addView(mainFrame);
				}
				return true;

			// REORDER_TO_FRONT brings an existing MainActivity forward without finishing this
			// activity, so this list stays in the back stack.
			case android.R.id.home :
				Intent activityPrevious = new Intent(this, MainActivity.class);
	            activityPrevious.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            startActivity(activityPrevious);
	            
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}


	// Create the Layout [Start]
	private void createLayout()
	{
		// Buttons and Edit Text [Start]
		EditText editText;

		// editText is captured by the button listeners below. Its text is read only when the
		// search button is pressed, not while the user types.
		editText = new EditText(this);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge); // Large ProgressBar in Center
		// Buttons and Edit Text [End]

		// Create Main Layout [Start]
		mainFrame = new FrameLayout(this);
		// Create RelativeLayout Params
		FrameLayout.LayoutParams mainFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mainFrame.setLayoutParams(mainFrameParams);

		// mainFrameRL stacks the list above the banner at the bottom. The progress bar and tip are
		// later added to mainFrame, so they are drawn over it.
		RelativeLayout mainFrameRL = new RelativeLayout(this);
		mainFrameRL.setPadding(0, 0, 0, 0);
		FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mainParams.setMargins(0, 0, 0, 0);
		mainFrameRL.setLayoutParams(mainParams);
		mainFrame.addView(mainFrameRL);
		
		// Change image
		SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = userDetails.edit();
		// Rotates the app's own banner image between three choices: the stored number is
		// incremented and wrapped into 1..3. With the default "1" the first layout shows 2, and a
		// stored 3 becomes 4 and wraps to 1. The new number is saved at once so the next layout
		// moves on.
		int adNumber = Glob.atoi(userDetails.getString("AdNumber", "1")) + 1;
		if (adNumber < 1 || adNumber > 3)
			adNumber = 1;
		edit.putString("AdNumber", String.valueOf(adNumber));
		edit.commit();
		
		// Ad Banner [Start]
		final LinearLayout layoutForAd = new LinearLayout(this);
		layoutForAd.setOrientation(LinearLayout.VERTICAL);
		layoutForAd.setPadding(0, 0, 0, 0);
		layoutForAd.setId(Glob.generateViewId());
		mainFrameRL.addView(layoutForAd);
		// Set position of layoutForAd in mainFrameRL
		RelativeLayout.LayoutParams layoutForAdParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutForAdParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutForAd.setLayoutParams(layoutForAdParams);
		
		// Banner with the app's own image, shown instead of the network ad once an ad click has
		// been recorded.
		final RelativeLayout ownImageBannerLayout = new RelativeLayout(this); // Banner layout containing the image
		LinearLayout.LayoutParams ownImageBannerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ownImageBannerLayout.setLayoutParams(ownImageBannerLayoutParams);
		final ImageView adImage = new ImageView(this);
		if (adNumber == 2)
			adImage.setImageResource(R.drawable.electricpuzzles_banner);
		else if (adNumber == 3)
			adImage.setImageResource(R.drawable.electricalsymbols_banner);
		else
			adImage.setImageResource(R.drawable.ecstudio_banner);
		RelativeLayout.LayoutParams adImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		adImage.setLayoutParams(adImageParams);
		adImage.setPadding(Glob.dp(0), Glob.dp(0), Glob.dp(0), Glob.dp(0));
		adImage.setClickable(true);
		adImage.setAdjustViewBounds(true);
		adImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		final int adNum = adNumber;
		// Counts each tap in AdClicks, but opens the store page only while the count read before
		// this tap is below 8. The first eight taps (counts 0 to 7 beforehand) open it, and from
		// the ninth tap on the tap is only counted.
		adImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(OpenFileActivity.this);
				SharedPreferences.Editor edit = userDetails.edit();
				String adClicks = userDetails.getString("AdClicks", "0");
				edit.putString("AdClicks", String.valueOf(Glob.atoi(adClicks) + 1));
				edit.commit();
				if (Glob.atoi(adClicks) < 8)
				{
					String url;
					if (adNum == 2)
						url = "com.sellemex.electricpuzzles";
					else if (adNum == 3)
						url = "com.sellemex.electricalsymbolsforelectronics";
					else
						url = "com.ecstudio";
					// The market: scheme needs an installed store app. Without one,
					// ActivityNotFoundException falls back to the web page for the same id.
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url)));
					} catch (ActivityNotFoundException anfe)
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + url)));
					}
				}
			}
		});
		ownImageBannerLayout.addView(adImage);
		layoutForAd.addView(ownImageBannerLayout);
		
		// The completion callback is empty, and the ad below is requested without waiting for
		// initialization to finish.
		MobileAds.initialize(this, new OnInitializationCompleteListener()
		{
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus)
			{
			}
		});
		final AdView adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layoutForAd.addView(adView);
		// When the user opens the network ad, it is replaced at once by the own banner, and the
		// click count and click time are saved. These two values decide, on the next layout,
		// whether the network ad is requested again.
		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdOpened()
			{
				layoutForAd.removeView(adView);
				layoutForAd.addView(ownImageBannerLayout);
				
				SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(OpenFileActivity.this);
				SharedPreferences.Editor edit = userDetails.edit();
				String adClicks = userDetails.getString("AdClicks", "0");
				edit.putString("AdClicks", String.valueOf(Glob.atoi(adClicks) + 1));
				// Set ad clicked time to current time in miliseconds
				edit.putString("AdClickedTime", String.valueOf(System.currentTimeMillis()));
				edit.commit();
			}
		});
		
		// Now check hiding ad for 25 hours
		long time = System.currentTimeMillis();
		// AdClickedTime holds milliseconds since the epoch as a string, and "0" means no click is
		// recorded. A value that does not parse leaves adClickedTime at 0.
		String dateStr = userDetails.getString("AdClickedTime", "0");
		long adClickedTime = 0;
		try
		{
			adClickedTime = Long.parseLong(dateStr);
		}
		catch (NumberFormatException ex)
		{
			// Don't do anything
		}
		
		// If the user has clicked the advertisement, and it has been 25 hours or more
		if (!dateStr.equals("0") && time - adClickedTime > 25 * 1000 * 60 * 60)
		{
			// More than 25 hours (25 * 1000 * 60 * 60 = 90,000,000 ms, within int range) have
			// passed since the recorded click. Both counters are cleared, so the network ad is
			// requested again below.
			edit.putString("AdClickedTime", "0");
			edit.putString("AdClicks", "0");
			edit.commit();
		}
		
		// Check if the ad is clicked before
		String adClicks = userDetails.getString("AdClicks", "0");
		edit.putString("AdClicks", adClicks);
		edit.commit();
		// After any recorded click the network ad is removed, and the own banner shows only with
		// an active connection; otherwise it is GONE and takes no space. With no clicks the
		// network ad is requested and the own banner is removed instead.
		if (Glob.atoi(adClicks) > 0)
		{
			layoutForAd.removeView(adView); // It is maybe not added...
			
			// Check internet connection
			ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected())
				ownImageBannerLayout.setVisibility(RelativeLayout.VISIBLE);
			else
				ownImageBannerLayout.setVisibility(RelativeLayout.GONE);
		}
		else
		{
			if (!Glob.personalizedAds)
			{
				// The "npa" extra set to "1" asks the ad network for non-personalized ads, used
				// when Glob.personalizedAds is false.
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				AdRequest adRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
				adView.loadAd(adRequest); // NON-PERSONALIZED
			}
			else
			{
				AdRequest adRequest = new AdRequest.Builder()
						.build();
				adView.loadAd(adRequest); // PERSONALIZED
			}
			layoutForAd.removeView(ownImageBannerLayout);
		}

		// Ad Banner [End]
		
		// Main LinearLayout [Start]
		mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(0, Glob.dp(5), 0, Glob.dp(5));
		// Create RelativeLayout Params
		RelativeLayout.LayoutParams mainListViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT); // MATCH_PARENT - WRAP_CONTENT
		mainListViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// ABOVE needs the id given to layoutForAd earlier. It keeps the list from running under
		// the banner aligned to the bottom.
		mainListViewParams.addRule(RelativeLayout.ABOVE, layoutForAd.getId());
		mainLayout.setLayoutParams(mainListViewParams);
		mainFrameRL.addView(mainLayout);
		// Main LinearLayout [End]

		// Search RelativeLayout [Start]
		/*
		 * Search RelativeLayout containing
		 * 1. searchButton (ImageButton)
		 * 2. editText (EditText)
		 * 3. clearButton (ImageButton)
		 */
		searchButton = new ImageButton(this);
		searchButton.setImageResource(R.drawable.ic_menu_search);
		searchButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
		searchButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		searchButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor), Color.parseColor(buttonPressedColor)));
		// Create Table Params
		RelativeLayout.LayoutParams searchButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		searchButtonParams.setMargins(0, 0, 0, 0);
		searchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		searchButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		searchButton.setLayoutParams(searchButtonParams);
		searchButton.setId(Glob.generateViewId());

		searching = false;
		// Pressed while no scan runs, it drops the current ListView and adapter, and showFiles
		// builds new ones for the typed text. Pressed during a scan, it only sets stopSearching,
		// which the scanning loop checks after each entry.
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if (!searching)
				{
					mainLayout.removeView(myListView);
					myListView = null;
					adapter = null;

					showFiles(editText.getText().toString());
				}
				else
					stopSearching = true;
			}
		});


		ImageButton clearButton = new ImageButton(this);
		clearButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);
		clearButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
		clearButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		clearButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor), Color.parseColor(buttonPressedColor)));
		// Create Table Params
		RelativeLayout.LayoutParams clearButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		clearButtonParams.setMargins(0, 0, 0, 0);
		clearButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		clearButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		clearButton.setLayoutParams(clearButtonParams);
		clearButton.setId(Glob.generateViewId());
		clearButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				editText.setText("");
			}
		});

		editText.setText("");
		editText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		editText.setInputType(InputType.TYPE_CLASS_TEXT); // Single Line
		editText.setLines(1);
		// Set corner radius [Start]
		GradientDrawable editTextDrawable = new GradientDrawable();
		editTextDrawable.setCornerRadius(Glob.dp(5));
		// Add Stroke (Border) [Start]
		editTextDrawable.setStroke(Glob.dp(1), 0xFFDDDDDD);
		// Add Stroke (Border) [End]
		editTextDrawable.setColor(Color.parseColor(editBoxColor));
		editText.setBackground(editTextDrawable);
		// Set corner radius [End]
		editText.setPadding(Glob.dp(7), Glob.dp(7), Glob.dp(7), Glob.dp(7));
		// Create Table Params
		RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// LEFT_OF and RIGHT_OF refer to the button ids, which is why both buttons get generated
		// ids first. The text box sits between the two buttons.
		editTextParams.addRule(RelativeLayout.LEFT_OF, clearButton.getId());
		editTextParams.addRule(RelativeLayout.RIGHT_OF, searchButton.getId());
		editTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		editTextParams.setMargins(Glob.dp(10), Glob.dp(0), Glob.dp(10), Glob.dp(0));
		editText.setLayoutParams(editTextParams);

		// Add spaces under editText [Start]
		searchLayout = new RelativeLayout(this);
		searchLayout.setPadding(Glob.dp(0), Glob.dp(5), Glob.dp(0), Glob.dp(15));
		LinearLayout.LayoutParams searchLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		searchLayout.setLayoutParams(searchLayoutParams);

		searchLayout.addView(searchButton);
		searchLayout.addView(editText);
		searchLayout.addView(clearButton); // Clear Button
		mainLayout.addView(searchLayout);
		// Add spaces under editText [End]

		// Search RelativeLayout [End]
		// Horizontal Divider [Start]
		View horizontalDivider = new View(this);
		horizontalDivider.setBackgroundColor(Color.argb(255, 200, 200, 200));	// Light grey
		horizontalDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Glob.dp(2)));
		mainLayout.addView(horizontalDivider);
		// Horizontal Divider [End]

		// Do not show keyboard at the very beginning when starting the app (open Search EditText at the end)
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);;


		// Busy Progress Bar [Start]
		progressBar.setIndeterminate(true); // Set the style to Indeterminate
		// The bar stays hidden until a scan, download or file open shows it. Its frame is added to
		// mainFrame over the list, offset 50 from the top.
		progressBar.setVisibility(View.INVISIBLE); // Hide the ProgressBar
		// Set Params
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(Glob.dp(100), Glob.dp(100));
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressParams);
		
		RelativeLayout progressBarRL = new RelativeLayout(this);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		params2.setMargins(0, Glob.dp(50), 0, 0);
		progressBarRL.setLayoutParams(params2);
		progressBarRL.addView(progressBar);
		mainFrame.addView(progressBarRL);
		// Main Layout [End]
		// Busy Progress Bar [End]
		
		// Add help tips [Start]
		// Add help tips only in Book Mode
		SharedPreferences userDetails2 = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor edit2 = userDetails2.edit();
		String showTips = userDetails2.getString("Active book window tips", "yes"); // Add preference to show help labels
		// The tip is shown only for book lists and only until the user taps it. The tap stores
		// "no" under the same key that createBookLayout also reads.
		if (type != null && type.equals("book") && showTips != null && showTips.equals("yes"))
		{
			final TextView textView = new TextView(this);
			textView.setText(Html.fromHtml("<b>" + getResources().getString(R.string.Tip) + ":</b> " + getResources().getString(R.string.More_books_can_be_found_in_the_Menu_Web_Circuits) + "<br><br><b><font color=\"#1C99E0\">" + getResources().getString(R.string.Hide) + "</font></b>"));
			textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			textView.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(5), Glob.dp(10));
			textView.setBackgroundResource(R.drawable.frametips);
			FrameLayout.LayoutParams helpLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			helpLayoutParams.gravity = Gravity.CENTER;
			helpLayoutParams.setMargins(Glob.dp(10), Glob.dp(5), Glob.dp(10), Glob.dp(5));
			textView.setLayoutParams(helpLayoutParams);
			textView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					textView.setVisibility(RelativeLayout.INVISIBLE);
					edit2.putString("Active book window tips", "no");
					edit2.commit();
				}
			});
			mainFrame.addView(textView);
		}
		// Add help tips [End]
	}
	// Create the Layout [End]


	// Create the Book Layout [Start]
	private void createBookLayout()
	{
		// Builds the book screen without an ad banner: a category spinner, a search box and a
		// search button above the list, with the progress bar and tip overlaid as in createLayout.
		// editText is final because the spinner and button listeners read it later.
		final EditText editText;

		editText = new EditText(this);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge); // Large ProgressBar in Center

		// Create Main Layout [Start]
		mainFrame = new FrameLayout(this);
		FrameLayout.LayoutParams mainFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mainFrame.setLayoutParams(mainFrameParams);

		// Main LinearLayout [Start]
		mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(0, Glob.dp(5), 0, Glob.dp(5));
		// Create RelativeLayout Params
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mainLayout.setLayoutParams(params);
		mainFrame.addView(mainLayout);
		// Main LinearLayout [End]


		String[] booksCategory = {"All", "Basics", "Resistors", "Inductors", "Capacitors", "Transformers", "Elements", "Diodes", "BJT", "FET", "Semiconductors", "Opamps", "Transducers", "Direct current", "Alternating current", "Rectifiers", "Power sources", "Amplifiers", "Audio amplifiers", "Wave shaping", "Filters", "Oscillators", "Logic gates", "Combinational logic", "Flip-flops", "Counters", "IC pinouts"};

		// The category labels are matched by exact text in addBookItems to choose a file name
		// prefix, so a label changed here must also change there. "All" has no match and falls to
		// the plain "book" prefix.
		final List<String> categoriesList = new ArrayList<>();
		for (int i = 0; i < booksCategory.length; i++)
			categoriesList.add(booksCategory[i]);
		
		spinner = new Spinner(this);
		// Creating adapter for spinner
		final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categoriesList);
		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Attaching data adapter to spinner
		spinner.setAdapter(dataAdapter);
		spinner.setSelection(0);
		// Create Table Params
		RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		spinnerParams.addRule(RelativeLayout.CENTER_VERTICAL);
		spinnerParams.setMargins(Glob.dp(5), Glob.dp(0), Glob.dp(0), Glob.dp(0));
		spinner.setLayoutParams(spinnerParams);
		spinner.setId(Glob.generateViewId());
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			// Setting the adapter makes the spinner report its first selection once it is laid
			// out. init swallows that call so showFiles does not reload the list that onCreate has
			// already loaded.
			private boolean init = true; // Added to prevent function to be triggered during initialisation
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if (!init) // Skip the call made during initialisation
				{
					if (!searching)
					{
						mainLayout.removeView(myListView);
						myListView = null;
						adapter = null;

						showFiles(editText.getText().toString());
					}
					else
						stopSearching = true;
				}
				if (init)
					init = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		// Buttons and Edit Text [Start]
		searchButton = new ImageButton(this);
		searchButton.setImageResource(R.drawable.ic_menu_search);
		searchButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
		searchButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		searchButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor), Color.parseColor(buttonPressedColor)));
		// Create Table Params
		RelativeLayout.LayoutParams searchButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		searchButtonParams.setMargins(0, 0, 0, 0);
		// In this layout the search button sits at the right and the spinner at the left, with the
		// text box between them through the rules set below.
		searchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		searchButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		searchButton.setLayoutParams(searchButtonParams);
		searchButton.setId(Glob.generateViewId());

		searching = false;
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if (!searching)
				{
					mainLayout.removeView(myListView);
					myListView = null;
					adapter = null;

					showFiles(editText.getText().toString());
				}
				else
					stopSearching = true;		// Activates the break from searching in addItems()
			}
		});
		
		editText.setText("");
		editText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		editText.setInputType(InputType.TYPE_CLASS_TEXT); // Single Line
		editText.setLines(1);
		// Set corner radius [Start]
		GradientDrawable editTextDrawable = new GradientDrawable();
		editTextDrawable.setCornerRadius(Glob.dp(5));
		// Add Stroke (Border) [Start]
		editTextDrawable.setStroke(Glob.dp(1), 0xFFDDDDDD);
		// Add Stroke (Border) [End]
		editTextDrawable.setColor(Color.parseColor(editBoxColor));
		editText.setBackground(editTextDrawable);
		// Set corner radius [End]
		editText.setPadding(Glob.dp(7), Glob.dp(7), Glob.dp(7), Glob.dp(7));
		// Create Table Params
		RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		editTextParams.addRule(RelativeLayout.LEFT_OF, searchButton.getId());
		editTextParams.addRule(RelativeLayout.RIGHT_OF, spinner.getId());
		editTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		editTextParams.setMargins(Glob.dp(10), Glob.dp(0), Glob.dp(10), Glob.dp(0));
		editText.setLayoutParams(editTextParams);

		// Add spaces under editText [Start]
		searchLayout = new RelativeLayout(this);
		searchLayout.setPadding(Glob.dp(0), Glob.dp(5), Glob.dp(0), Glob.dp(15));
		LinearLayout.LayoutParams searchLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		searchLayout.setLayoutParams(searchLayoutParams);

		searchLayout.addView(searchButton);
		searchLayout.addView(editText);
		searchLayout.addView(spinner); // Spinner
		mainLayout.addView(searchLayout);
		// Add spaces under editText [End]
		// Buttons and Edit Text [End]

		// Horizontal Divider [Start]
		View horizontalDivider = new View(this);
		horizontalDivider.setBackgroundColor(Color.argb(255, 200, 200, 200));	// Light grey
		horizontalDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Glob.dp(2)));
		mainLayout.addView(horizontalDivider);
		// Horizontal Divider [End]

		// Do not show keyboard at the very beginning when starting the app (open Search EditText at the end)
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);;


		// Busy Progress Bar [Start]
		progressBar.setIndeterminate(true); // Set the style to Indeterminate
		progressBar.setVisibility(View.INVISIBLE); // Hide the ProgressBar
		// Set Params
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(Glob.dp(100), Glob.dp(100));
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressParams);
		RelativeLayout progressBarRL = new RelativeLayout(this);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		params2.setMargins(0, Glob.dp(50), 0, 0);
		progressBarRL.setLayoutParams(params2);
		progressBarRL.addView(progressBar);
		mainFrame.addView(progressBarRL);
		// Main Layout [End]
		// Busy Progress Bar [End]
		
		// Add help tips [Start]
		// Add help tips only in Book Mode
		SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor edit = userDetails.edit();
		String showTips = userDetails.getString("Active book window tips", "yes"); // Add preference to show help labels
		if (type != null && type.equals("book") && showTips != null && showTips.equals("yes"))
		{
			final TextView textView = new TextView(this);
			textView.setText(Html.fromHtml("<b>" + getResources().getString(R.string.Tip) + ":</b> " + getResources().getString(R.string.More_books_can_be_found_in_the_Menu_Web_Circuits) + "<br><br><b><font color=\"#1C99E0\">" + getResources().getString(R.string.Hide) + "</font></b>"));
			textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			textView.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(5), Glob.dp(10));
			textView.setBackgroundResource(R.drawable.frametips);
			FrameLayout.LayoutParams helpLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			helpLayoutParams.gravity = Gravity.CENTER;
			helpLayoutParams.setMargins(Glob.dp(10), Glob.dp(5), Glob.dp(10), Glob.dp(5));
			textView.setLayoutParams(helpLayoutParams);
			textView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					textView.setVisibility(RelativeLayout.INVISIBLE);
					edit.putString("Active book window tips", "no");
					edit.commit();
				}
			});
			mainFrame.addView(textView);
		}
		// Add help tips [End]
	}


	// Show the files of the current type, filtered by the search string if one is given
	private void showFiles(String sString)
	{
		// searching is set first, so a press on the search button during setup only requests a
		// stop. startIndex 0 and new lists restart paging from the first entry. The lists are
		// replaced rather than cleared, so the adapter created below is bound to the new values
		// list.
		searching = true;
		startIndex = 0;
		searchString = sString;

		names = new ArrayList<>();
		mydates = new ArrayList<>();
		descriptions = new ArrayList<>();
		values = new ArrayList<>();
		positions = new ArrayList<>();

		newNames = new ArrayList<>();
		newMydates = new ArrayList<>();
		newDescriptions = new ArrayList<>();
		newValues = new ArrayList<>();
		newPositions = new ArrayList<>();


		// The temp directory under the files directory receives unzipped circuits in addItems, and
		// it is deleted and recreated empty before each listing. Any failure here returns with a
		// toast, before a list view is added to mainLayout.
		File cacheDir = new File(getFilesDir(), Glob.TEMP_OPENFILE);
		if (Glob.internalDirectoryIsWriteable(this, Glob.TEMP_OPENFILE))
		{
			if (!Glob.deleteDirectoryRecursively(cacheDir))
			{
				Toast.makeText(this, getResources().getString(R.string.Error_deleting_temp_directory), Toast.LENGTH_SHORT).show();
				Glob.circuit.writeLog(TAG, "Error deleting temp directory in showFiles()");

				return;
			}
			if (!cacheDir.mkdirs())
			{
				Toast.makeText(this, getResources().getString(R.string.Error_creating_temp_directory), Toast.LENGTH_SHORT).show();
				Glob.circuit.writeLog(TAG, "Error creating temp directory in showFiles()");

				return;
			}
		}
		else
		{
			Toast.makeText(this, getResources().getString(R.string.Error_accessing_temp_directory), Toast.LENGTH_SHORT).show();
			Glob.circuit.writeLog(TAG, "Error accessing temp directory in showFiles()");

			return;
		}


		// path is kept in the field for the context-menu dialogs, which delete, rename or link
		// files in this directory.
		File circuitFiles;
		if (type.equals("favorite"))
		{
			if (Glob.favoritesFileDirectory == null)
			{
				Toast.makeText(this, getResources().getString(R.string.Favorites_directory_is_not_accessible), Toast.LENGTH_SHORT).show();

				return;
			}

			circuitFiles = Glob.favoritesFileDirectory;
			path = circuitFiles.toString();
		}
		else if (type.equals("file"))
		{
			if (Glob.circuitFileDirectory == null)
			{
				Toast.makeText(this, getResources().getString(R.string.Directory_is_not_accessible_restart_Dialog), Toast.LENGTH_SHORT).show();

				return;
			}

			circuitFiles = Glob.circuitFileDirectory;
			path = circuitFiles.toString();
		}
		else if (type.equals("examples"))
		{
			if (Glob.examplesFileDirectory == null)
			{
				Toast.makeText(this, getResources().getString(R.string.Directory_is_not_accessible_restart_Dialog), Toast.LENGTH_SHORT).show();

				return;
			}

			circuitFiles = Glob.examplesFileDirectory;
			path = circuitFiles.toString();
		}
		else
		{	// Must be type.equals("book")
			if (Glob.bookFileDirectory == null)
			{
				Toast.makeText(this, getResources().getString(R.string.Directory_is_not_accessible_restart_Dialog), Toast.LENGTH_SHORT).show();

				return;
			}

			circuitFiles = Glob.bookFileDirectory;
			path = circuitFiles.toString();
		}



		// Book rows come from Glob.allBookFiles rather than from a directory listing. For other
		// types, an empty or unreadable directory ends here with searching reset, so no list view
		// is added.
		if (!type.equals("book")) // The Book files will be filtered later
		{
			files = new File(path).listFiles();
			if (files == null || files.length < 1)
			{
				searching = false;
				return;
			}
		}


		if (!type.equals("book"))
		{
			List<File> list;

			if (type.equals("examples"))
			{	// Put the examples in alphabetical order
				// Examples are sorted by File's natural order, which compares their path names.
				Arrays.sort(files);
			}
			else
			{	// Put the more recent dates first
				// This sorts oldest first by modification time. Arrays.asList is backed by the
				// array, so reversing the list reverses files itself, and addItems then meets the
				// newest file first.
				Arrays.sort(files, new Comparator<Object>() {
					public int compare(Object o1, Object o2) {
						File f1 = (File) o1;
						File f2 = (File) o2;
						return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
					}
				});

				list = Arrays.asList(files);
				Collections.reverse(list);
			}
		}


		myListView = new ListView(this);

		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes the parallel lists, so names and positions give the clicked
				// file and its book line. When the open circuit has unsaved changes, ConfirmDialog
				// asks first, and its OK button calls reallyLoadFile, which reads the filename and
				// listPosition set here.
				filename = names.get(position);
				if (type.equals("book"))
					listPosition = Glob.atoi(positions.get(position));

				if (Glob.circuit != null && Glob.circuit.getCircuitChanged())
				{
					ConfirmDialog dialog = new ConfirmDialog();
					dialog.setTitle(getResources().getString(R.string.Opening_New_Circuit));
					dialog.setMessage(getResources().getString(R.string.Discard_changes));
					dialog.show(getSupportFragmentManager(), "Text Dialog Tag");
				}
				else
					reallyLoadFile();
			}
		});

		LinearLayout.LayoutParams tableLayoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT); // For listLayout
		myListView.setLayoutParams(tableLayoutParams1);

		// Delete, rename and favorite actions are offered only for user and favorite files,
		// through onCreateContextMenu.
		if (!type.equals("book") && !type.equals("examples"))	// Don't add long click menu to demos
			registerForContextMenu(myListView);

		mainLayout.addView(myListView);
	
		// The adapter keeps a reference to values, and later rows arrive by appending to that same
		// list in appendItems.
		adapter = new ArrayAdapter<Spanned>(this, R.layout.mytextview, values);
		myListView.setAdapter(adapter);

		// A null, empty or whitespace-only search pages through the entries on the UI thread,
		// while any other text runs a full scan on a worker thread.
		if (searchString == null || searchString.matches("\\s*") == true)
		{
			myListView.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(android.widget.AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					/*
					* firstVisibleItem 	the index of the first visible cell (ignore if visibleItemCount ==
					* 0
					* visibleItemCount 	the number of visible cells
					* totalItemCount 	the number of items in the list
					*/

					if((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0)
					{
						// The last row is visible, so another batch is read. onScroll fires
						// repeatedly while the list sits at the bottom; once startIndex reaches
						// the end, a batch adds nothing and dataChanged stays false.
						stopSearching = false;
						if (type.equals("book"))
							addBookItems(false);
						else
							addItems(false);
						if (dataChanged)
						{
							appendItems();
							adapter.notifyDataSetChanged();
						}
					}
				}
				});
			
			// For books, the first batches are loaded by processBookList, or by copyBookFiles when
			// the book files must be copied first. A false result means the book list could not be
			// read.
			if (type.equals("book"))
			{
				if (!processBookList()) // If processBookList had an error already
					return;
				// Now the booklist is processed...
			}
			else
			{
				// Screen width
				WindowManager mWindowManager = (WindowManager) getWindowManager();
				Display mDisplay = mWindowManager.getDefaultDisplay();
				DisplayMetrics dm = new DisplayMetrics();
				mDisplay.getMetrics(dm);
				// Enough batches are read to fill the screen: one per 1000 pixels of the longer
				// side, kept within 1..10. For a 2400-pixel display, ceil(2.4) gives 3 batches of
				// up to 10 files each.
				int pixels = Math.max(dm.widthPixels, dm.heightPixels);

				// Number of passes needed to fill the screen
				int n = (int)Math.ceil(pixels/1000.0f);
				if (n < 1)
					n = 1;
				if (n > 10)
					n = 10;
				for (int i = 0; i < n; i++)
				{
					stopSearching = false;
					if (type.equals("book"))
						addBookItems(false);
					else
						addItems(false);
					if (dataChanged)
					{
						appendItems();
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		else
		{
			// The search button shows a pause icon while the worker runs, and pressing it sets
			// stopSearching through its listener. The theme picks the icon's colour.
			progressBar.setVisibility(View.VISIBLE);

			// Change the search button to a stop button

			SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(this);
			String theme = userDetails.getString("App theme", "Light");
			if (theme.equals("Dark"))
				searchButton.setImageResource(R.drawable.ic_media_pause_black);
			else
				searchButton.setImageResource(R.drawable.ic_media_pause);

			// With true, addItems or addBookItems scan every remaining entry instead of one batch.
			// The batch is appended and the adapter notified on the UI thread, where an adapter's
			// data must change. The button and progress bar are restored even when nothing
			// matched.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					stopSearching = false;
					if (type.equals("book"))
						addBookItems(true);
					else
						addItems(true);
					try {
						runOnUiThread(new Runnable() {
							public void run() {
						if (dataChanged)
						{
							appendItems();
							adapter.notifyDataSetChanged();
						}
								progressBar.setVisibility(View.INVISIBLE);
								// Change the stop button to a search button
								searchButton.setImageResource(R.drawable.ic_menu_search);
							}
						});
					} catch (Exception e) {
				        Glob.circuit.writeLog(TAG, "Exception in showFiles()");
					}
				}
			});
			thread.start();
		}
	}
	// Show files [End]


	// Add items [Start]
	/**
	 * Adds Date and Description under Name
	 * Show starting from start index
	 *
	 * @param  whileBigDisplayNotFull true to go through all remaining files
	 */
	public void addItems(boolean whileBigDisplayNotFull)
	{
		// Each call replaces the new* lists with one fresh batch. startIndex advances once per
		// visited entry, whether the entry is added, skipped as not .elst, filtered out, or fails
		// to read. The error paths increment it themselves before continue, because continue skips
		// the increment at the bottom of the loop.
		searching = true;
		dataChanged = false;
		newNames = new ArrayList<>();
		newMydates = new ArrayList<>();
		newDescriptions = new ArrayList<>();
		newValues = new ArrayList<>();
		int i = startIndex;
		int n = 0;
		if (type.equals("book"))
			n = 20;	// Number of files to show in book content list
		else
			n = 10;
		// Paged mode reads at most n entries from startIndex, and full mode reads to the end. With
		// 25 files, startIndex 20 and n 10, jEnd is min(25, 30) = 25, so five files remain.
		int jEnd = i;
		if (whileBigDisplayNotFull)
			jEnd = files.length;
		else
			jEnd = Math.min(files.length, n + i);
		for (int j = i; j < jEnd; j++)
		{
			if (files[j].getName().endsWith(".elst"))
			{
				File readFile;
				String tempElstFile = "";

				// A zipped circuit is unpacked into the temp directory, and the inner file named
				// by Glob.circuitElstName is read instead. tempElstFile remembers that path so the
				// copy is deleted after parsing.
				if (!Glob.isZip(files[j]))
				{
					readFile = files[j];
				}
				else
				{
					if (!Glob.circuit.unzipCircuit(files[j], Glob.TEMP_OPENFILE, true))
					{
						Glob.circuit.writeLog(TAG, "Error unzipping file in addItems()");
						startIndex++;

						continue;
					}

					String modeName = Glob.circuitElstName;
					String fileName = new File(getFilesDir(), Glob.TEMP_OPENFILE).toString() + "/" + modeName;
					readFile = new File(fileName);
					tempElstFile = fileName;
				}

				if (readFile != null && readFile.exists() == true)
				{
					InputStream istream = null;
					try
					{
						istream = new FileInputStream(readFile);
					}
					catch (FileNotFoundException e)
					{
						// This should never happen because readFile is checked
						Glob.circuit.writeLog(TAG, "FileNotFoundException in addItems()");
						startIndex++;

						continue;
					}

					// Initialize Document build values
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db;
					Document doc;
					Element docEle;

					// Initialize the title and description
					String filename = "";
					String title = "";
					String description = "";
					String date = "";

					try
					{
						// The name without ".elst" is searched and shown; for example "amp.elst" is "amp".
						filename = files[j].getName().substring(0, files[j].getName().length()-5);
						// If file is not a valid xml file it gives exception
						db = dbf.newDocumentBuilder();
						doc = db.parse(istream);
						docEle = doc.getDocumentElement();	// circuit
						NodeList nodeList = docEle.getChildNodes();
						// The first subelement child named title, description or date sets done.
						// The innermost loop still finishes that subelement, so all three values
						// come from the same subelement, and both outer loops stop right after it.
						boolean done = false; // Stop at first element / subelement
						for (int temp = 0; temp < nodeList.getLength(); temp++)
						{
							if (done)
								break;
							Node node = nodeList.item(temp);	// element
							if ((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().equals("element")))
							{
								Element elemData = (Element) node;
								NodeList subNodeList = elemData.getChildNodes();
								for (int i2 = 0; i2 < subNodeList.getLength(); i2++)
								{
									if (done)
										break;
									Node subNode = subNodeList.item(i2);	// subelement
									if ((subNode.getNodeType() == Node.ELEMENT_NODE) && (subNode.getNodeName().equals("subelement")))
									{
										Element subElemData = (Element) subNode;
										NodeList subSubNodeList = subElemData.getChildNodes();
										for (int i3 = 0; i3 < subSubNodeList.getLength(); i3++)
										{
											Node subSubNode = subSubNodeList.item(i3);
											String value = subSubNode.getTextContent();
											String nodeName = subSubNode.getNodeName();
											if (nodeName.equals("title"))
											{
												title = value;
												done = true;
											}
											else if (nodeName.equals("description"))
											{
												description = value;
												done = true;
											}
											else if (nodeName.equals("date"))
											{
												date = value;
												done = true;
											}
										}
									}
								}
							}
						}
					}
					catch (ParserConfigurationException e)
					{
						// Files that are not valid XML, cannot be read or lack the expected nodes
						// are left out of the list, and only a log line records them.
						Glob.circuit.writeLog(TAG, "ParserConfigurationException in addItems()");
						startIndex++;
						
						continue;
					}
					catch (SAXException e)
					{
						Glob.circuit.writeLog(TAG, "SAXException in addItems()");
						startIndex++;

						continue;
					}
					catch (IOException e)
					{
						Glob.circuit.writeLog(TAG, "IOException in addItems()");
						startIndex++;

						continue;
					}
					catch (NullPointerException e)
					{
						Glob.circuit.writeLog(TAG, "NullPointerException in addItems()");
						startIndex++;

						continue;
					}

					if (tempElstFile != null && tempElstFile.length() > 0)
					{
						File file = new File(tempElstFile);
						if (file.exists())
							file.delete();
					}

					try
					{
						istream.close();
					}
					catch (IOException ex)
					{
						Glob.circuit.writeLog(TAG, "istream.close() IOException in addItems()");
					}


					// With a search, book entries match on title only, while other files match if
					// the name without .elst or the description contains the text, ignoring case.
					// boldingSearchString returns null for no match; otherwise every match is
					// wrapped in bold tags, and that text replaces the shown value.
					boolean add = true;

					// If they search for something, only add the circuit if the searchString is found
					if (searchString != null && searchString.matches("\\s*") != true)
					{
						if (type.equals("book"))
						{
							// Replaces title with a bold title string
							title = boldingSearchString(title);
							if (title == null)
								add = false;
						}
						else
						{
							// Add the circuit if either the name or the description matches
							add = false;

							String boldFilename = boldingSearchString(filename);
							if (boldFilename != null)
							{
								filename = boldFilename;
								add = true;
							}

							String boldDescription = boldingSearchString(description);
							if (boldDescription != null)
							{
								description = boldDescription;
								add = true;
							}
						}
					}

					if (add)
					{
						dataChanged = true;

						// Change the String date to java.util.Date
						DateFormat f = new SimpleDateFormat("yyyy/MM/dd/kk:mm:ss");
						// Dates are stored as year/month/day/hour:minute:second, where kk gives
						// hours 1..24. A parsed date becomes relative text through DateUtils, with
						// minute resolution for times less than a week old and an absolute date
						// for older ones. An unparsable or empty date is shown as stored.
						Date d;
						try {
							d = f.parse(date);
							long milliseconds = d.getTime();
							date = (String) DateUtils.getRelativeDateTimeString(this, milliseconds, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
						}
						catch (ParseException exc)
						{
							Glob.circuit.writeLog(TAG, "Exception in addItems()");
						}

						// Change file name to label in listview
						if (type.equals("book"))
							newValues.add(Html.fromHtml("<big>" + title + "</big>"));
						else
						{
							// Newlines in the description become line breaks.
							if (description.length() == 0)
								newValues.add(Html.fromHtml(filename + "<br /><small><font color=\"#777777\">" + date + "</font></small>")); // # is in rgb but needed only in html...
							else
								newValues.add(Html.fromHtml(filename + "<br /><small><font color=\"#777777\">" + description.replaceAll("(\r\n|\n)", "<br />") + "<br />" + date + "</font></small>")); // # is in rgb but needed only in html...
						}
						
						newMydates.add(date);
						newDescriptions.add(description);
						// names keeps the full file name with extension, as the open, delete,
						// rename and favorite paths all need it.
						newNames.add(files[j].getName());
					}
				}
				else
				{
					Glob.circuit.writeLog(TAG, "File not found in addItems()");
					startIndex++;

					continue;
				}
			}
			
			startIndex++;

			if (stopSearching == true)
				break;
		}
		searching = false;
	}
	// Add items [End]

	// Add book items [Start]
	/**
	 * Adds the titles of the book pages of the selected category
	 * Show starting from start index
	 *
	 * @param  whileBigDisplayNotFull true to go through all remaining book pages
	 */
	public void addBookItems(boolean whileBigDisplayNotFull)
	{
		// Walks Glob.allBookFiles lines of the form "file.elst|Title" from startIndex and keeps
		// the lines whose file name starts with the prefix for the spinner's category. In paged
		// mode it stops after 10 added rows; otherwise it runs to the end or until stopSearching
		// is set.
		searching = true;
		dataChanged = false;
		newNames = new ArrayList<>();
		newMydates = new ArrayList<>();
		newDescriptions = new ArrayList<>();
		newValues = new ArrayList<>();
		newPositions  = new ArrayList<>();
		int i = startIndex;

		// With no book list loaded, the batch stays empty and dataChanged stays false, so callers
		// append nothing.
		if (Glob.allBookFiles == null || Glob.allBookFiles.length == 0)
		{
			searching = false;
			return;
		}

		int n = Glob.allBookFiles.length;
		int k = 0;
		final int MAX_ROWS = 10;
		for (int j = i; j < n; j++)
		{
			// The selected category maps to a file name prefix. "All" and any label not listed
			// give "book", which every prefixed name also starts with, so every book line
			// qualifies.
			String selectedItem = spinner.getSelectedItem().toString();
			String prefixString;
			if (selectedItem != null && selectedItem.equals("Basics"))
				prefixString = "booka";
			else if (selectedItem != null && selectedItem.equals("Elements"))
				prefixString = "bookb";
			else if (selectedItem != null && selectedItem.equals("Diodes"))
				prefixString = "booke";
			else if (selectedItem != null && selectedItem.equals("BJT"))
				prefixString = "bookf";
			else if (selectedItem != null && selectedItem.equals("FET"))
				prefixString = "bookg";
			else if (selectedItem != null && selectedItem.equals("Semiconductors"))
				prefixString = "bookh";
			else if (selectedItem != null && selectedItem.equals("Direct current"))
				prefixString = "bookc";
			else if (selectedItem != null && selectedItem.equals("Alternating current"))
				prefixString = "booki";
			else if (selectedItem != null && selectedItem.equals("IC pinouts"))
				prefixString = "bookd";
			else if (selectedItem != null && selectedItem.equals("Oscillators"))
				prefixString = "bookk";
			else if (selectedItem != null && selectedItem.equals("Logic gates"))
				prefixString = "bookj";
			else if (selectedItem != null && selectedItem.equals("Rectifiers"))
				prefixString = "bookl";
			else if (selectedItem != null && selectedItem.equals("Resistors"))
				prefixString = "bookm";
			else if (selectedItem != null && selectedItem.equals("Inductors"))
				prefixString = "bookn";
			else if (selectedItem != null && selectedItem.equals("Capacitors"))
				prefixString = "booko";
			else if (selectedItem != null && selectedItem.equals("Opamps"))
				prefixString = "bookp";
			else if (selectedItem != null && selectedItem.equals("Filters"))
				prefixString = "bookq";
			else if (selectedItem != null && selectedItem.equals("Flip-flops"))
				prefixString = "bookr";
			else if (selectedItem != null && selectedItem.equals("Power sources"))
				prefixString = "books";
			else if (selectedItem != null && selectedItem.equals("Amplifiers"))
				prefixString = "bookt";
			else if (selectedItem != null && selectedItem.equals("Transformers"))
				prefixString = "booku";
			else if (selectedItem != null && selectedItem.equals("Wave shaping"))
				prefixString = "bookv";
			else if (selectedItem != null && selectedItem.equals("Audio amplifiers"))
				prefixString = "bookw";
			else if (selectedItem != null && selectedItem.equals("Combinational logic"))
				prefixString = "bookx";
			else if (selectedItem != null && selectedItem.equals("Transducers"))
				prefixString = "booky";
			else if (selectedItem != null && selectedItem.equals("Counters"))
				prefixString = "bookz";
			else
				prefixString = "book";
			String line = Glob.allBookFiles[j];
			String[] splitted = line.split("\\|");
			// A line needs exactly one separator, an .elst file name and the category prefix;
			// other lines are skipped but still counted in startIndex. With Resistors selected, a
			// line such as "bookm1.elst|Title" passes, and a line starting "booka" does not.
			if (splitted.length == 2 && splitted[0].trim().endsWith(".elst") && splitted[0].trim().startsWith(prefixString))
			{
				boolean add = true;
				// If they search for something, only add the circuit if the searchString is found
				String title = splitted[1].trim();
				if (searchString != null && searchString.matches("\\s*") != true)
				{
					// Replaces title with a bold title string
					title = boldingSearchString(title);
					if (title == null)
						add = false;
				}

				if (add)
				{
					dataChanged = true;

					// Change file name to label in listview
					newValues.add(Html.fromHtml("<big>" + title + "</big>"));

					newMydates.add("");
					newDescriptions.add("");
					newNames.add(splitted[0].trim());
					// The line index j is stored in positions, so a click can hand reallyLoadFile
					// the book page number through listPosition.
					newPositions.add(String.valueOf(j));

					if (!whileBigDisplayNotFull)
					{
						// startIndex is advanced before the break, because the break skips the
						// increment at the bottom of the loop. The next batch therefore starts
						// right after the tenth added line.
						if (++k >= MAX_ROWS) // 10
						{
							startIndex++;
							break;
						}
					}
				}
			}


			startIndex++;

			if (stopSearching == true)
				break;
		}

		searching = false;
	}
	// Add book items [End]


	// Append items [Start]
	/**
	 * Append the newly found items to the list data
	 */
	public void appendItems()
	{
		// Merges the last batch into the parallel lists in the same order, keeping entry i aligned
		// across them. Only the data changes here; callers call notifyDataSetChanged themselves.
		if (newValues == null || newMydates == null || newDescriptions == null || newNames == null)
			return;
		if (type.equals("book") && newPositions == null)
			return;

		values.addAll(newValues);
		mydates.addAll(newMydates);
		descriptions.addAll(newDescriptions);
		names.addAll(newNames);
		if (type.equals("book"))
			positions.addAll(newPositions);
	}
	// Append items [End]


	// BOOK Read all the BOOK circuits options [Start]
	/*
	If the booklist file is missing or its revision differs from BOOK_REVISION, copy the book files from the assets.
	Otherwise read the book list and show the first items.
	*/
	private boolean processBookList()
	{
		// fileIsNew stays true when the booklist file is missing or its first numeric line differs
		// from Glob.BOOK_REVISION, and then the book files are copied from the assets. A read
		// error returns false, and showFiles then stops without loading rows.
		boolean fileIsNew = true;

		try
		{
			String path = getFilesDir().getPath() + "/booklist"; // Internal Memory
			File file = new File(path);
			if (file.exists())
			{
				FileInputStream fis = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				String line;
				while ((line = reader.readLine()) != null)
				{
					// The first numeric line holds the revision
					if (Glob.isInteger(line.trim())) {
						// Only the first line that is an integer counts; non-numeric lines before
						// it are passed over, and reading stops at it either way.
						if (Glob.BOOK_REVISION == Glob.atoi(line.trim()))
							fileIsNew = false; // No need to read booklist file...
						break;
					}
				}
				reader.close();

				fis.close();
			}
		}
		catch (Exception e)
		{
			if (Glob.circuit != null)
				Glob.circuit.writeLog(TAG, "Exception in processBookList()");

			return false;
		}

		// If the file does not exist, do not try to read it or it will stop the program...
		if (fileIsNew)
		{
			// copyBookFiles runs on a worker thread and loads the first batches itself when it is
			// done, so nothing more is loaded here.
			copyBookFiles();
		}
		else
		{
			// The booklist file exists and already contains the latest revision
			if (Glob.circuit != null)
				Glob.circuit.readBookList();

			// Screen width
			WindowManager mWindowManager = (WindowManager) getWindowManager();
			Display mDisplay = mWindowManager.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			mDisplay.getMetrics(dm);
			int pixels = Math.max(dm.widthPixels, dm.heightPixels);

			// Number of passes needed to fill the screen
			int n = (int) Math.ceil(pixels / 1000.0f);
			// Uses the same batch count as showFiles: one per 1000 pixels of the longer screen
			// side, kept within 1..10.
			if (n < 1)
				n = 1;
			if (n > 10)
				n = 10;
			for (int i = 0; i < n; i++)
			{
				stopSearching = false;
				if (type.equals("book"))
					addBookItems(false);
				else
					addItems(false);
				if (dataChanged)
				{
					appendItems();
					adapter.notifyDataSetChanged();
				}
			}
		}

		return true;
	}


	/**
	 * Copies a file from the asset folder to the given directory
	 */
	public void copyFileFromAssets(File fileDir, String toFile, String fromFile)
	{
		// Reads the asset into one buffer sized by available() and writes it to fileDir/toFile;
		// FileOutputStream replaces any existing file. IO and security errors are logged, not
		// thrown, so callers go on with the next file.
		AssetManager assetManager = getAssets();
		InputStream in = null;
		File internalDir = fileDir;

		try
		{
			File outFile = new File(internalDir, toFile);	// Set path to directory that will hold the file contents
			in = assetManager.open(fromFile);	// Specific file name to copy
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			FileOutputStream fos = new FileOutputStream(outFile);
			fos.write(buffer);
			fos.close();
		} catch (IOException ioe)
		{
			Glob.circuit.writeLog(TAG, "IOException in copyFileFromAssets()");
		}
		catch (SecurityException e)	// The access to the file is blocked
		{
			Glob.circuit.writeLog(TAG, "SecurityException in copyFileFromAssets()");
		}
		// The input stream is closed after both the success and the error paths, since it is
		// opened before the write that may fail.
		try {
			if (in != null) in.close();
		}
		catch (IOException ioe)
		{
			Glob.circuit.writeLog(TAG, "IOException in copyFileFromAssets()");
		}
	}


	/**
	 * Copies every file under the Book asset folder into Glob.bookFileDirectory on a worker
	 * thread, then the booklist file into the files directory, and then loads the first rows on
	 * the UI thread. booklist is copied last, so if the copy stops early, processBookList does not
	 * find the new revision and copies again next time.
	 */
	public void copyBookFiles()
	{
		// Create asset files [Start]
		progressBar.setVisibility(View.VISIBLE);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				String[] files = null;
				try
				{
					files = getAssets().list("Book");
				} catch (IOException ioe)
				{
					if (Glob.circuit != null)
						Glob.circuit.writeLog(TAG, "IOException at writing Book files in copyBookFiles()");
				}
				// Copy all Book files to internal memory [Start]
				if (files != null)
				{
					for (int i = 0; i < files.length; i++)
					{
						String filename = files[i];
						String path = "Book/" + filename;
						copyFileFromAssets(Glob.bookFileDirectory, filename, path);
					}
				}
				copyFileFromAssets(getFilesDir(), "booklist", "booklist");
				// Copy all Book files to internal memory [End]

				try {
					// readBookList, the adapter update and hiding the progress bar touch views or
					// adapter data, so they run on the UI thread after the copy.
					runOnUiThread(new Runnable() {
						public void run() {
							if (Glob.circuit != null)
								Glob.circuit.readBookList();

							// Screen width
							WindowManager mWindowManager = (WindowManager) getWindowManager();
							Display mDisplay = mWindowManager.getDefaultDisplay();
							DisplayMetrics dm = new DisplayMetrics();
							mDisplay.getMetrics(dm);
							int pixels = Math.max(dm.widthPixels, dm.heightPixels);

							// Number of passes needed to fill the screen
							int n = (int) Math.ceil(pixels / 1000.0f);
							if (n < 1)
								n = 1;
							if (n > 10)
								n = 10;
							for (int i = 0; i < n; i++) {
								stopSearching = false;
								if (type.equals("book"))
									addBookItems(false);
								else
									addItems(false);
								if (dataChanged) {
									appendItems();
									adapter.notifyDataSetChanged();
								}
							}
							progressBar.setVisibility(View.INVISIBLE);
						}
					});
				} catch (Exception e) {
			        Glob.circuit.writeLog(TAG, "Exception in copyBookFiles()");
				}
			}
		});
		thread.start();
		// Create asset files [End]
	}


	// Bolding search String [Start]
	/**
	 * Looks in the input String if input String contains a certain searchString. If yes, then swap
	 * it with the bold title version
	 * If input String does not contain searchString, return null
	 * 
	 *
	 * @param  string The string to search
	 * @return       The search result, a bold string
	 */
	public String boldingSearchString(String string)
	{
		// Returns null when the search text is blank or not found, which callers read as no match.
		// The search text is quoted so characters such as . or ( match literally, and (?i) ignores
		// case. For the search "amp" on "Amplifier Amp", both matches are wrapped, giving
		// "<b>Amp</b>lifier <b>Amp</b>".
		String processedString = null;
		// If they search for something, bold what they search
		if (searchString != null && searchString.trim().length() != 0)
		{
			Pattern p = Pattern.compile("(?"+"i)(" + Pattern.quote(searchString) + ")");
			Matcher m = p.matcher(string); // Yes, get a new matcher, using new input string contents
			// Make the found String bold in output string
			if (m.find())
				processedString = m.replaceAll("<"+"b>$1<"+"/b>");
		}
		return processedString;
	}
	// Bolding search String [End]



	// onLongClick creates a context menu [Start]
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Delete is offered on every registered list, while rename and favorites are left out of
		// the favorites list. The ids 0, 1 and 2 are the cases in onContextItemSelected.
		menu.add(0, 0, 0, getResources().getString(R.string.Delete));

		if (!type.equals("favorite"))
		{
			menu.add(0, 1, 1, getResources().getString(R.string.Rename));
			menu.add(0, 2, 2, getResources().getString(R.string.Add_to_favorites));
		}
	}


	// onLongClick creates a context menu executes menu event handlers [Start]
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// info.position is the row index in the parallel lists, so names gives the file behind the
		// long-pressed row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch(item.getItemId())
		{
			case 0:	// Delete
				DeleteDialog deleteDialog = new DeleteDialog();
				if (!type.equals("favorite"))
					deleteDialog.setTitle(getResources().getString(R.string.Delete_file));
				else
					deleteDialog.setTitle(getResources().getString(R.string.Delete_favorite));
				// The dialog receives the directory, name and row before show, because on OK it
				// deletes from disk and from the lists by these values.
				deleteDialog.setDirectory(path);
				deleteDialog.setFilename(names.get(info.position));
				deleteDialog.setListItemPosition(info.position);
				deleteDialog.show(getSupportFragmentManager(), "Delete Dialog Tag");
				return true;

			case 1:	// Rename
				RenameDialog renameDialog = new RenameDialog();
				renameDialog.setTitle(getResources().getString(R.string.Rename_file));
				renameDialog.setDirectory(path);
				renameDialog.setFilename(names.get(info.position));
				renameDialog.setListItemPosition(info.position);
				renameDialog.show(getSupportFragmentManager(), "Rename Dialog Tag");
				return true;

			case 2:	// Add to favorites
				boolean error = false;
				boolean add = true;
				if (Glob.favoritesFileDirectory == null)
				{
					error = true;
					add = false;
				}

				if (add)
				{
					// The favorite is a symbolic link with the same name in the favorites
					// directory, pointing to the file's absolute path. Runtime.exec starts the ln
					// process and returns, so only a failure to start it reaches the catch blocks.
					String linkFileString = Glob.favoritesFileDirectory.toString() + "/" + names.get(info.position);
					String mainFileString = new File(path, names.get(info.position)).getAbsolutePath();
					try
					{
						Runtime.getRuntime().exec(new String[]{"ln", "-s", mainFileString, linkFileString});
					}
					catch (IOException e)
					{
						Glob.circuit.writeLog(TAG, "IOException in onContextItemSelected()");
						Toast.makeText(this, getResources().getString(R.string.Error_creating_favorite), Toast.LENGTH_SHORT).show();
					}
					catch (SecurityException s)
					{
						Glob.circuit.writeLog(TAG, "SecurityException in onContextItemSelected()");
						Toast.makeText(this, getResources().getString(R.string.Error_creating_favorite), Toast.LENGTH_SHORT).show();
					}
				}
				if (error)
				{
					Toast.makeText(this, getResources().getString(R.string.Error_creating_favorite), Toast.LENGTH_SHORT).show();
					return true;
				}

				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}
	// onLongClick creates a context menu executes menu event handlers [End]
	// onLongClick creates a context menu [End]


	// Opens the selected file, downloading the book page first if it is on the web
	private void reallyLoadFile()
	{
		// Shows the progress bar, sets Glob.mode for the kind of file chosen and hands the
		// directory and name to Glob. A web-hosted book page with a connection is passed to
		// DownloadBookTask, and this method returns early. Without a connection, an earlier
		// downloaded copy is opened, or a toast is shown if there is none.
		progressBar.setVisibility(View.VISIBLE);
		String loadingPath;
		if (type.equals("book"))
		{
			loadingPath = Glob.bookFileDirectory.toString();
			Glob.currentBookPage = listPosition;
			// Switching mode also flags the options menu and toolbars for rebuilding, and the
			// flags are set only when the mode actually changes.
			if (!Glob.mode.equals("Book"))
			{
				Glob.mode = "Book";
				Glob.changeOptionsMenu = true;
				Glob.changeToolbars = true;
			}

			if (Glob.bookPageIsOnWeb(filename))
			{
				// Check internet connection
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected())
				{
					// Download the list of web book dates first
					pickBookAction = PICK_WEB_BOOK_LIST;
					// The first download fetches the date list into the files directory. Its
					// onPostExecute then decides whether the page itself must be fetched.
					webBookAddresses = new String[1];
					webBookAddresses[0] = HTTP_ROOT_BOOK + WEB_BOOK_LIST;
					webBookDownloadedFiles = new String[1];
					webBookDownloadedFiles[0] = getFilesDir().getPath() + "/" + WEB_BOOK_LIST;
					DownloadBookTask downloadTask = new DownloadBookTask(this);
					downloadTask.execute("not_used");
					return;
				}

				// No internet: open the downloaded file if it exists
				String bookPathString = Glob.bookFileDirectory.toString() + "/" + filename;
				if (!new File(bookPathString).exists())
				{
					Toast.makeText(this, getResources().getString(R.string.No_internet_connection_or_server_error), Toast.LENGTH_SHORT).show();
					progressBar.setVisibility(View.INVISIBLE);
					return;
				}
			}
		}
		else
		{
			// Favorites open from circuitFileDirectory, where the linked file has the same name as
			// its link.
			if (type != null && type.equals("examples"))
				loadingPath = Glob.examplesFileDirectory.toString();
			else
				loadingPath = Glob.circuitFileDirectory.toString();
			if (!Glob.mode.equals("Normal"))
			{
				Glob.mode = "Normal";
				Glob.changeOptionsMenu = true;
				Glob.changeToolbars = true;
			}
		}

		Glob.loadingPath = loadingPath;
		Glob.filename = filename;
		Glob.reallyOpenFile = true;
		// Book pages bring MainActivity forward and keep this list in the back stack, with
		// bookBackPage set to "OpenFile"; other files finish this activity instead.
		if (type.equals("book"))
		{
			Glob.bookBackPage = "OpenFile";
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		else
			finish();
	}


	// Classes for dialogs
	public static class DeleteDialog extends DialogFragment 
	{
		/**
		 * The activity fills title, directory, filename and listItemPosition through the setters
		 * before show, and onCreateDialog reads them.
		 */
		private Context context;
		private String title, directory = "", filename = "";
		private TextView labelView;
		private AlertDialog.Builder builder;
		private int listItemPosition = 0;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			context = getActivity();
			
			createDialog();

			builder = new AlertDialog.Builder(getActivity());
			builder.setView(labelView);

			builder.setTitle(title)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					// Deleting a user file also removes a favorite link of the same name. The row
					// is then removed at the same index from values, names, mydates and
					// descriptions before the adapter is notified, so the lists stay aligned.
					File file = new File(directory);
					if (file.exists())
					{
						File deleteFile = new File(file, filename);
						if (deleteFile.exists())
						{
							if (((OpenFileActivity)getActivity()).type.equals("file") && Glob.favoritesFileDirectory != null)
							{
								// Make sure the directory is assigned
								if (Glob.favoritesFileDirectory != null)
								{
									// Delete the corresponding shortcut in FAVORITES
									file = new File(Glob.favoritesFileDirectory, filename);
									if (file.exists())
										file.delete();
								}
							}
							deleteFile.delete();
							
							((OpenFileActivity)getActivity()).values.remove(listItemPosition);
							((OpenFileActivity)getActivity()).names.remove(listItemPosition);
							((OpenFileActivity)getActivity()).mydates.remove(listItemPosition);
							((OpenFileActivity)getActivity()).descriptions.remove(listItemPosition);
							((OpenFileActivity)getActivity()).adapter.notifyDataSetChanged();
			            }
			            else
							Toast.makeText(context, context.getResources().getString(R.string.Error_deleting_file), Toast.LENGTH_SHORT).show();
					}
					else
						Toast.makeText(context, context.getResources().getString(R.string.Error_deleting_file), Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					// User cancelled the dialog
				}
			});
			// Create the AlertDialog object and return it
			return builder.create();
		}

		public void setTitle(String title)
		{
			this.title = title;
		}

		public void setDirectory(String directory)
		{
			this.directory = directory;
		}

		public void setFilename(String filename)
		{
			this.filename = filename;
		}

		public void setListItemPosition(int lip)
		{
			this.listItemPosition = lip;
		}

		private void createDialog() // Initialize everything
		{
			String labelText;
			// The label drops only the last extension, so "amp.elst" shows as "amp". A name with
			// no dot is shown as it is.
			if (filename.contains("."))
				labelText = filename.substring(0, filename.lastIndexOf('.'));
			else
				labelText = filename;
			labelView = new TextView(context);
			labelView.setText(labelText);
			labelView.setPadding(Glob.dp(25), Glob.dp(20), Glob.dp(25), Glob.dp(10));
			labelView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		}
	}


	public static class RenameDialog extends DialogFragment 
	{
		private Context context;
		private String title, directory = "", filename = "";
		private LinearLayout mainLayout;
		private EditText entry;
		private AlertDialog.Builder builder;
		private int listItemPosition = 0;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// On OK, the file is renamed to the typed text plus ".elst" in the given directory,
			// unless a file of that name already exists.
			context = getActivity();
			
			createDialog();

			builder = new AlertDialog.Builder(context);
			builder.setView(mainLayout);

			builder.setTitle(title)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					String fName = filename;
					String newFilename = entry.getText() + ".elst";
					File file = new File(directory);
					if (file.exists())
					{
						File oldFile = new File(file, fName);
						File newFile = new File(file, newFilename);
						if (newFile.exists()) // File can't already exist
							Toast.makeText(context, context.getResources().getString(R.string.File_already_exists), Toast.LENGTH_SHORT).show();
						else
						{
							if (oldFile.exists())
							{
								try
								{
									// If the old file is in FAVORITES, then delete it before renaming.
									if (favoriteExists(fName))
									{
										// 1. Delete the corresponding shortcut in FAVORITES
										File linkFile = new File(Glob.favoritesFileDirectory, fName);
										linkFile.delete();

										// 2. Rename the file in the User_Circuits directory
										oldFile.renameTo(newFile);

										// 3. Add shortcut to New Name file in FAVORITES
										String linkFileString = Glob.favoritesFileDirectory.toString() + "/" + newFilename;
										// The new link points to the renamed file in the
										// activity's current directory, path, under the same new
										// name.
										String mainFileString = new File(((OpenFileActivity) getActivity()).path, newFilename).getAbsolutePath();
										try {
											Runtime.getRuntime().exec(new String[]{"ln", "-s", mainFileString, linkFileString});
										} catch (IOException e) {
											Glob.circuit.writeLog(TAG, "IOException in onCreateDialog()");
											Toast.makeText((OpenFileActivity) getActivity(), context.getResources().getString(R.string.Error_renaming_favorite), Toast.LENGTH_SHORT).show();
										} catch (SecurityException s) {
											Glob.circuit.writeLog(TAG, "SecurityException in onCreateDialog()");
											Toast.makeText((OpenFileActivity) getActivity(), context.getResources().getString(R.string.Error_renaming_favorite), Toast.LENGTH_SHORT).show();
										}

									}
									else
										oldFile.renameTo(newFile);

									// Replaces title with a bold title string
									String searchedFilename = ((OpenFileActivity)getActivity()).boldingSearchString(entry.getText().toString());
									// The row text is rebuilt as addItems builds it: the new name,
									// bolded if it matches the current search, above the stored
									// description and date. Only values and names change for the
									// row.
									String fileName;
									if (searchedFilename != null)
										fileName = searchedFilename;
									else
										fileName = entry.getText().toString();

									Spanned mySpanned;
									if (((OpenFileActivity)getActivity()).descriptions.get(listItemPosition).length() == 0)
										mySpanned = Html.fromHtml(fileName + "<br /><small><font color=\"#777777\">" + ((OpenFileActivity)getActivity()).mydates.get(listItemPosition) + "</font></small>"); // # is in rgb but needed only in html...
									else
										mySpanned = Html.fromHtml(fileName + "<br /><small><font color=\"#777777\">" + ((OpenFileActivity)getActivity()).descriptions.get(listItemPosition).replaceAll("(\r\n|\n)", "<br />") + "<br />" + ((OpenFileActivity)getActivity()).mydates.get(listItemPosition) + "</font></small>"); // # is in rgb but needed only in html...

									((OpenFileActivity)getActivity()).values.set(listItemPosition, mySpanned);
									((OpenFileActivity)getActivity()).names.set(listItemPosition, newFilename);
									((OpenFileActivity)getActivity()).adapter.notifyDataSetChanged();
								}
								catch (SecurityException e)
								{
									Glob.circuit.writeLog(TAG, "SecurityException in onCreateDialog()");
									Toast.makeText(context, context.getResources().getString(R.string.Error_renaming_file), Toast.LENGTH_SHORT).show();
								}
							}
							else
								Toast.makeText(context, context.getResources().getString(R.string.Error_renaming_file), Toast.LENGTH_SHORT).show();
						}
					}
					else
						Toast.makeText(context, context.getResources().getString(R.string.Error_renaming_file), Toast.LENGTH_SHORT).show();			
				}
			})
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					// User cancelled the dialog
				}
			});
			// Create the AlertDialog object and return it
			return builder.create();
		}

		/**
		 * True when the favorites directory is known and holds an entry of that name. File.exists
		 * follows symbolic links, so a link whose target is gone reports false.
		 */
		public boolean favoriteExists(String fileName)
		{
			// Error checking
			if (Glob.favoritesFileDirectory == null)
				return false;

			File linkFile = new File(Glob.favoritesFileDirectory, fileName);
			// The link exists
			if (linkFile.exists())
				return true;

			return false;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}

		public void setDirectory(String directory)
		{
			this.directory = directory;
		}

		public void setFilename(String filename)
		{
			this.filename = filename;
		}

		public void setListItemPosition(int lip)
		{
			this.listItemPosition = lip;
		}

		private void createDialog() // Initialize everything
		{
			String labelText;
			if (filename.contains("."))
				labelText = filename.substring(0, filename.lastIndexOf('.'));
			else
				labelText = filename;

			// The entry starts with the name without its extension, and OK adds ".elst" back.
			entry = new EditText(context);
			entry.setText(labelText);
			entry.setLines(1); // Single line
			entry.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
			LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			entry.setLayoutParams(editParams);

			mainLayout = new LinearLayout(context);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.setLayoutParams(editParams);
			mainLayout.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
			mainLayout.addView(entry);
		}
	}

	// Java File download Task class
	private class DownloadBookTask extends AsyncTask<String, Integer, String>
	{
		/**
		 * The activity passed at construction, used for toasts and preferences in onPostExecute
		 * and to start the chained task.
		 */
		private Context context;

		public DownloadBookTask(Context context)
		{
			this.context = context;
		}

		@Override
		// The argument must be an empty string since it is not used
		protected String doInBackground(String... sUrl)
		{
			// Downloads each address in webBookAddresses to the path at the same index in
			// webBookDownloadedFiles. Returns null when all succeed and otherwise a message, and
			// onPostExecute treats any non-null result as failure. The argument is ignored,
			// because the targets come from the outer fields set before execute.
			if (webBookAddresses == null || webBookAddresses.length < 1 || webBookDownloadedFiles == null || webBookDownloadedFiles.length < 1)
				return "Empty address or file";

			for (int i = 0; i < webBookAddresses.length; i++)
			{
				InputStream input = null;
				OutputStream output = null;
				HttpURLConnection connection = null;
				try
				{
					URL url = new URL(webBookAddresses[i]);
					connection = (HttpURLConnection)url.openConnection();
					connection.connect();

					// Expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
						return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();

					connection.getContentLength();

					// Download the file
					input = connection.getInputStream();

					// Copies the body in 4096-byte chunks until read returns -1; any existing file
					// at the target is overwritten.
					output = new FileOutputStream(webBookDownloadedFiles[i]);
					byte[] data = new byte[4096];
					int count;
					while ((count = input.read(data)) != -1)
					{
						output.write(data, 0, count);
					}

					// Write .status file with the date of the downloaded .elst file
					if (pickBookAction == PICK_WEB_BOOK_CIRCUIT && filename != null && filename.endsWith(".elst") && webBookDate != null)
					{
						// After a page download, the date from the web list is stored beside it,
						// so "amp.elst" gets "amp.status". The next open compares this date with
						// the list to decide whether the local copy is current. A failed write
						// only means the next open downloads again.
						String statusFilename = filename.substring(0, filename.length()-5) + ".status";
						String statusPathString = Glob.bookFileDirectory.toString() + "/" + statusFilename;
						File statusFile = new File(statusPathString);

						try
						{
							if (statusFile.exists())
								statusFile.delete();
							statusFile.createNewFile();
							FileOutputStream fos = new FileOutputStream(statusFile);
							OutputStreamWriter osw = new OutputStreamWriter(fos);
							osw.append(webBookDate);
							osw.close();
							fos.flush();
							fos.close();
						}
						catch (IOException ioe)
						{
							// Error writing status file...
						}
					}
				}
				catch (Exception e)
				{
					return e.toString();
				}
				finally
				{
					// Streams and connection are closed on every path, including the early return
					// for a non-200 response.
					try
					{
						if (output != null)
							output.close();
						if (input != null)
							input.close();
					}
					catch (IOException ignored)
					{
					}
					if (connection != null)
						connection.disconnect();
				}
			}

			return null;
		}


		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Show loading
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... percent)
		{
			super.onProgressUpdate(percent);
		}

		@Override
		protected void onPostExecute(String result)
		{
			progressBar.setVisibility(View.INVISIBLE);

			// pickBookAction is the outer field and tells which of the two chained tasks just
			// finished. After the list arrives, it switches to PICK_WEB_BOOK_CIRCUIT before
			// anything else, so a page task started below reports as a page download.
			if (pickBookAction == PICK_WEB_BOOK_LIST)
			{
				if (result != null)
				{
					Toast.makeText(context, context.getResources().getString(R.string.Error_downloading_list), Toast.LENGTH_SHORT).show();
					return;
				}

				pickBookAction = PICK_WEB_BOOK_CIRCUIT;

				// Look up the date of the book page in the downloaded list
				// If circuit .elst file exists and date matches .status file date, just open the file
				// Otherwise, download circuit .elst file, and write new .status file
				String dateString = processingList(filename);

				if (dateString == null || dateString.length() <= 0)
				{
					Toast.makeText(context, context.getResources().getString(R.string.Error_processing_list), Toast.LENGTH_SHORT).show();
					return;
				}

				if (filename == null || !filename.endsWith(".elst"))
				{
					Toast.makeText(context, context.getResources().getString(R.string.Error_reading_values), Toast.LENGTH_SHORT).show();
					return;
				}

				String statusFilename = filename.substring(0, filename.length()-5) + ".status";
				String statusPathString = Glob.bookFileDirectory.toString() + "/" + statusFilename;
				String bookPathString = Glob.bookFileDirectory.toString() + "/" + filename;

				File statusFile = new File(statusPathString);

				File bookFile = new File(bookPathString);

				// The local page is reused only if it exists, its .status text equals the date in
				// the web list, and the "Always download web book" preference is "no". Otherwise
				// the page is downloaded again, with webBookDate set for the .status write.
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				// Open the local file only if the status file already exist, and contains exactly the same string
				if (bookFile.exists() && statusFile.exists() && Glob.getStringFromFile(statusPathString).trim().equals(dateString) && settings != null && settings.getString("Always download web book", "no").toString().equals("no"))
				{
					// Open the local file
					Glob.loadingPath = Glob.bookFileDirectory.toString();
					Glob.filename = filename;
					Glob.reallyOpenFile = true;
					Glob.bookBackPage = "OpenFile";

					Intent intent = new Intent(OpenFileActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
				else
				{
					// Download the circuit .elst file from server
					webBookAddresses = new String[1];
					webBookAddresses[0] = HTTP_ROOT_BOOK + filename;
					// Destination of download file
					webBookDownloadedFiles = new String[1];
					webBookDownloadedFiles[0] = Glob.bookFileDirectory.toString() + "/" + filename;

					webBookDate = dateString;
					DownloadBookTask downloadTask = new DownloadBookTask(context);
					downloadTask.execute("not_used"); // Circuit .elst file.
				}
			}
			else if (pickBookAction == PICK_WEB_BOOK_CIRCUIT)
			{
				// A successful page download opens the file just saved in the book directory.
				if (result == null)
				{
					// Open the local file
					Glob.loadingPath = Glob.bookFileDirectory.toString();
					Glob.filename = filename;
					Glob.reallyOpenFile = true;
					Glob.bookBackPage = "OpenFile";

					Intent intent = new Intent(OpenFileActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
				else
				{
					// Download failed
					Toast.makeText(context, context.getResources().getString(R.string.Download_error), Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Scans the downloaded list for a line "name|date" whose name equals filename and returns
		 * the trimmed date, or null if no line matches or the file cannot be read. Lines without
		 * exactly one separator are skipped, and only the last such line seen is logged.
		 */
		private String processingList(String filename)
		{
			String line, errorLine = "", resultTime = null;
			boolean error = false;
			String path = getFilesDir().getPath() + "/" + WEB_BOOK_LIST; // Internal Memory
			try
			{
				File file = new File(path);
				FileInputStream fis = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				while ((line = reader.readLine()) != null)
				{
					String[] splitted = line.split("\\|");
					if (splitted.length == 2)
					{
						if (splitted[0].trim().equals(filename))
						{
							resultTime = splitted[1].trim();
							break;
						}
					}
					else
					{
						errorLine = line;
						error = true;
						continue;
					}
				}
				if (error && Glob.circuit != null)
					Glob.circuit.writeLog(TAG, "Error loading of " + errorLine + " in processingList()");
				reader.close();

				fis.close();
			}
			catch (Exception e)
			{
				if (Glob.circuit != null)
					Glob.circuit.writeLog(TAG, "Exception in processingList()");

				return null;
			}

			return resultTime;
		}
	}



	public static class ConfirmDialog extends DialogFragment
	{
		/**
		 * Set through the private setters by the enclosing activity before show.
		 */
		private String title, message;
		private AlertDialog.Builder builder;

		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// OK calls reallyLoadFile on the hosting activity, which opens the entry whose
			// filename and listPosition the click handler stored.
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title).setMessage(message)
				   .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				   {
    	               public void onClick(DialogInterface dialog, int id)
    	               {
    	            	   // Press OK to open the clicked circuit
    	            	   ((OpenFileActivity)getActivity()).reallyLoadFile();
    	               }
    	           })
    	           .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
    	           {
    	               public void onClick(DialogInterface dialog, int id)
    	               {
    	                   // User cancelled the dialog
    	               }
    	           });
			// Create the AlertDialog object and return it
			return builder.create();
	    }

		private void setTitle(String t)
		{
			this.title = t;
		}

		private void setMessage(String m)
		{
			this.message = m;
		}
	}


	public static class ConfirmCopyDialog extends DialogFragment
	{
		/**
		 * Follows the ConfirmDialog pattern, but OK starts copyBookFiles on the hosting activity.
		 */
		private String title, message;
		private AlertDialog.Builder builder;

		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title).setMessage(message)

				   .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				   {
    	               public void onClick(DialogInterface dialog, int id)
    	               {
    	            	   // Copy book files
    	            	   ((OpenFileActivity)getActivity()).copyBookFiles();
    	               }
    	           })
    	           .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
    	           {
    	               public void onClick(DialogInterface dialog, int id)
    	               {
    	            	   // Do not copy file
    	                   
    	                   // User cancelled the dialog
    	               }
    	           });

			// Create the AlertDialog object and return it
			return builder.create();
	    }
		
		private void setTitle(String t)
		{
			this.title = t;
		}

		private void setMessage(String m)
		{
			this.message = m;
		}
	}
}
