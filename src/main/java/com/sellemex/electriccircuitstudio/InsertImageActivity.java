package com.sellemex.electriccircuitstudio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InsertImageActivity extends FragmentActivity {
	private static final String TAG = "InsertImageActivity";
	private int globalIncrement = 10;	//Number of items added to the listview by a non-incremental load
	
	//UI elements
	private String buttonColor;	//The normal color of buttons (#AARRGGBB)
	private String buttonPressedColor;	//The color of buttons when they are pressed (#AARRGGBB)
	private int listViewRowLayout;	//The layout file of the listview row
	private String editBoxColor;	//The color of the edit boxes
	
	//Elements for the user interface
	private FrameLayout mainFrame;
	private LinearLayout mainLayout;
	private RelativeLayout searchLayout;
	private ListView myListView;
	private ProgressBar progressBar;
	private ArrayAdapter<Spanned> adapter;
	private ImageButton searchButton;
	private int imageWidth = 300;
	//Data elements for the list view
	private List<Spanned> values;	//Parameters (resolution, relative date)
	private List<String> names;	//File names
	private List<Long> icons;	//The IDs of the icons
	private List<Long> uris;
	
	private List<Spanned> newValues;	//Like previous, but these items are prepared by the background thread and added later to the values list when loading has finished.
	private List<String> newNames;
	private List<Long> newIcons;
	private List<Long> newUris;
	
	//Elements used for cursor search loops
	private Cursor cur;
	private String[] files;
	private Long[] imagesID;
	private String searchString = "";	
	private int addedItemsCount = 0;	//Number of items added from startIndex up to the last item added in addItems
	private String[] datesArray;
	private String[] sizeArray;
	private int startIndex;
	private boolean searching;	//True when the adapter is loading more items
	private boolean dataChanged;	//True when loaded items are ready to be appended.
	private boolean stopSearching;	//True when the user is requesting to terminate the search
	
	//Android callback methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A null Glob.circuit means the process was recreated without app state, so the activity
		// hands back to MainActivity instead of building its UI.
		if(Glob.circuit==null) {	//Check if the app has been terminated (low memory) instead of just paused
			super.onCreate(savedInstanceState);
			Glob.mode = "Normal";	//Set the application mode to normal
			Glob.changeOptionsMenu = true;
			Glob.changeToolbars = true;
			Intent intent = new Intent(this, MainActivity.class);
			// Clears any activities above MainActivity so the user lands on a fresh main screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);	//Load preferences
			//Choose colors or layout according to the theme 
			if(sharedPrefs.getString("App theme", "Light").equals("Dark")) {
				//Dark theme
				buttonColor="#00000000";
				buttonPressedColor="#FF00CCFF";
				editBoxColor="#FF888888";
				listViewRowLayout = R.layout.listviewrowimage_black;
				setTheme(R.style.DarkTheme);
			} else {
				//Light theme
				buttonColor="#00000000";
				buttonPressedColor="#FF00CCFF";
				editBoxColor="#FFFFFFFF";
				listViewRowLayout = R.layout.listviewrowimage;
				setTheme(R.style.MainTheme);
			}
			
			// setTheme above must run before super.onCreate and before any view is created, or the
			// chosen theme is not applied.
			super.onCreate(savedInstanceState);
			//Change actionbar display
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(getResources().getString(R.string.Picture_Selection));
			
			createLayout();	//Create the UI
			//Calculate globalIncrement
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Scales the batch size with the longer screen side, rounded up to whole thousands of
			// pixels and clamped to 1..10, then times ten. For example, 1920x1080 gives
			// ceil(1.92)=2, so 20 items; 800x480 gives 10; anything over 9000 px gives 100.
			globalIncrement = Math.min(Math.max((int) Math.ceil(Math.max(metrics.widthPixels,metrics.heightPixels)/1000.0f),1),10)*10;
			//Calculate the image size
			if(metrics.widthPixels>1) {
				// Thumbnails are a quarter of the screen width, rounded up and clamped to 120..400
				// px. For example, 1080 px gives 270, and 400 px gives 100, raised to 120.
				imageWidth = (int) Math.ceil(metrics.widthPixels/4.0f);
				imageWidth = Math.max(120, imageWidth);
				imageWidth = Math.min(400, imageWidth);
			} else {
				imageWidth = 300;
			}
			// Must follow createLayout(), which resets searching to false; otherwise the search
			// button would be live before showFiles has built the list.
			searching = true;	//Set this to true so that the user cannot press the search button before it is initialized
			showFiles(null);	//Load the media files
			setContentView(mainFrame);
		}
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		stopSearching = true;	//Ask the filtering thread to end its loop
		synchronized(this) {
			if(cur!=null && !cur.isClosed()) {	//Close any open cursor
				cur.close();
			}
		}
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(Glob.setLocale(base));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			synchronized(this) {
				if(cur!=null && !cur.isClosed()) {	//Close any open cursor
					cur.close();
				}
			}
			Intent intent = new Intent(InsertImageActivity.this, MainActivity.class);
			// Brings an existing MainActivity to the front instead of creating another instance.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	//Methods used to create the layout and populate its elements with data
	/**
	 * Creates views and adds them to the current layout
	 */
	private void createLayout() {
		final EditText editText = new EditText(this);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
		mainFrame = new FrameLayout(this);	//The frame contains the linear layout and the progress bar
		FrameLayout.LayoutParams mainFrameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mainFrame.setLayoutParams(mainFrameParams);

		mainLayout = new LinearLayout(this);	//The linear layout will contain the search bar and the listview
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(0,Glob.dp(5), 0, Glob.dp(5));	//Set padding
		FrameLayout.LayoutParams mainLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mainLayout.setLayoutParams(mainLayoutParams);
		mainFrame.addView(mainLayout);
		
		
		//Create the search button
		searchButton = new ImageButton(this);
		searchButton.setImageResource(R.drawable.ic_menu_search);	//Set image
		searchButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));	//Padding of the image inside the button
		searchButton.setScaleType(ScaleType.FIT_CENTER);
		searchButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor),Color.parseColor(buttonPressedColor)));
	
		RelativeLayout.LayoutParams searchButtonParams = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		searchButtonParams.setMargins(0, 0, 0, 0);
		searchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		searchButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		searchButton.setLayoutParams(searchButtonParams);
		searchButton.setId(Glob.generateViewId());
		
		searching = false;
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!searching) {
					searching = true;
					// showFiles adds a fresh list view, so the old one must be removed first to
					// avoid stacking two.
					mainLayout.removeView(myListView);	//Remove the old list view
					myListView=null;
					adapter=null;
					showFiles(editText.getText().toString());	//Show the new results
				} else {
					// While a load runs, the button acts as stop. Only the filtering thread's loop
					// reads stopSearching; a LoadingTask runs to completion.
					stopSearching = true;
				}
			}
		});
		
		//Create the clear button
		ImageButton clearButton = new ImageButton(this);
		clearButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);	//Set image
		clearButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));	//Padding of the image inside the button
		clearButton.setScaleType(ScaleType.FIT_CENTER);
		clearButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor),Color.parseColor(buttonPressedColor)));

		RelativeLayout.LayoutParams clearButtonParams = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		clearButtonParams.setMargins(0, 0, 0, 0);
		clearButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		clearButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		clearButton.setLayoutParams(clearButtonParams);
		clearButton.setId(Glob.generateViewId());
		clearButton.setOnClickListener(new View.OnClickListener() {
			//Clear the text
			@Override
			public void onClick(View v) {
				editText.setText("");
			}	
		});
		
		//Create the edit box
		editText.setText("");
		editText.setTextAppearance(this,android.R.style.TextAppearance_Medium);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setLines(1);
		//Create the background drawable which will be used by the edit box
		GradientDrawable editTextBackground = new GradientDrawable();
		editTextBackground.setCornerRadius(Glob.dp(5));
		editTextBackground.setStroke(Glob.dp(1), 0xFFDDDDDD);
		editTextBackground.setColor(Color.parseColor(editBoxColor));
		editText.setBackground(editTextBackground);
		editText.setPadding(Glob.dp(7),Glob.dp(7),Glob.dp(7),Glob.dp(7));	//This padding is independent from the drawable padding

		RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		editTextParams.addRule(RelativeLayout.LEFT_OF, clearButton.getId());
		editTextParams.addRule(RelativeLayout.RIGHT_OF, searchButton.getId());
		editTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		editTextParams.setMargins(Glob.dp(10),Glob.dp(0),Glob.dp(10),Glob.dp(0));
		editText.setLayoutParams(editTextParams);
		
		searchLayout = new RelativeLayout(this);
		searchLayout.setPadding(Glob.dp(0), Glob.dp(5), Glob.dp(0), Glob.dp(15));
		LinearLayout.LayoutParams searchLayoutParams = 
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		searchLayout.setLayoutParams(searchLayoutParams);
		searchLayout.addView(searchButton);
		searchLayout.addView(editText);
		searchLayout.addView(clearButton);
		mainLayout.addView(searchLayout);
		
		//Add a light gray divider below the search layout
		View divider = new View(this);
		divider.setBackgroundColor(Color.argb(255, 200, 200, 200));
		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Glob.dp(2));
		divider.setLayoutParams(dividerParams);
		mainLayout.addView(divider);
		
		//Prevent the software keyboard from auto-opening
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		//Create the progress bar	
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		//Create a relative layout to contain the progress bar, so that it is shown below the search bar
		RelativeLayout progressLayout = new RelativeLayout(this); 
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(Glob.dp(50), Glob.dp(50));
		progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarParams);
		progressLayout.addView(progressBar);
		FrameLayout.LayoutParams progressLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		progressLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;	//Horizontally centered
		// The 150 dp top margin places the spinner below the search bar rather than over it.
		progressLayoutParams.setMargins(0, Glob.dp(150), 0, 0);
		
		progressLayout.setLayoutParams(progressLayoutParams);
		mainFrame.addView(progressLayout);
		
	}
	
	//Get the files from the memory card that match the string variable "search". If search is null, add them all
	private void showFiles(String search) {
		// Resets all result lists and the position so a new search starts from scratch.
		searchString = search;
		startIndex=0;	//Set the startIndex to zero when creating a new result list
		//Create the arrays

		names = new ArrayList<String>();
		values = new ArrayList<Spanned>();
		icons = new ArrayList<Long>();
		uris = new ArrayList<Long>();
		
		newNames = new ArrayList<String>();
		newValues = new ArrayList<Spanned>();
		newIcons = new ArrayList<Long>();
		newUris = new ArrayList<Long>();
		
		if(cur!=null && !cur.isClosed()) {	//Close any open cursor
			cur.close();
		}
		//Create a query to the media database of the device, and store it in the cursor cur
		String[] mProjection =
			{
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.WIDTH,
				MediaStore.Images.Media.HEIGHT,
				MediaStore.Images.Media.DATE_MODIFIED
			};
		
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;  //The content provider	
		// Newest images come first, and batches are read in this order.
		cur = this.getContentResolver().query(uri, mProjection, null, null, MediaStore.Images.Media.DATE_MODIFIED+" DESC"); 
			
		//Process the elements of the cursor
		
		if (cur != null && cur.moveToFirst()) {	//If the query returned something, and the cursor is in the first element
			// Forces the first addItems call to load a batch from the cursor.
			files = null;	//Initialize the array of files (which will be updated by the call to addItems)
			
			
			
			//Prepare the list view
			myListView = new ListView(this);
			myListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parentView, View view, int position,
						long id) {
					synchronized(InsertImageActivity.this) {
						if(cur!=null && !cur.isClosed()) {	//Close any open cursor
							cur.close();
						}
					}
					// Position indexes names and uris in parallel, which relies on appendItems
					// adding to all lists together.
					String name = names.get(position);
					String uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
							Long.toString(uris.get(position))).toString();
					Intent intent = new Intent();
					intent.putExtra("image_name", name);
					intent.putExtra("image_uri", uri);
					// The caller receives the display name and a MediaStore content URI string in
					// the extras.
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
			LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			myListView.setLayoutParams(listViewParams);
			mainLayout.addView(myListView);
			
			adapter = new CustomListViewAdapter(this, values, names, icons);
			myListView.setAdapter(adapter);
			
			//When the list view reaches the end of it's elements, add more elements
	        myListView.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {

					// Starts loading when the last visible row is within 3 rows of the end. A zero
					// total is excluded so an empty list does not trigger loads.
					int lastInScreen = firstVisibleItem + visibleItemCount + 3;
					if((lastInScreen >= totalItemCount) && (totalItemCount != 0)) {
						// The searching flag keeps only one load running at a time. It is cleared
						// when the load finishes.
						if(!searching) {
							searching = true;
							//Load more items in the background
							new LoadingTask(InsertImageActivity.this).execute("true");
						}
					}
				}
	        });
	        
			if(searchString!=null && !searchString.matches("\\s*")) {
				progressBar.setVisibility(View.VISIBLE);
				//Change the icon on the search button to a pause icon to indicate the search button can be used to stop the search thread
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);	//Load preferences
				//Choose colors or layout according to the theme 
				if(sharedPrefs.getString("App theme", "Light").equals("Dark")) {
					//Dark theme
					searchButton.setImageResource(R.drawable.ic_media_pause_black);	//Pause button
				} else {
					//Light theme
					searchButton.setImageResource(R.drawable.ic_media_pause);
				}
				
				//Perform additional search iterations
				new Thread(new Runnable() {	
					@Override
					public void run() {
						// Cleared at the start so an earlier stop request does not end this search
						// immediately.
						stopSearching = false;
						searching = true;
						int counter = 0;
						int addedItems = 0;
						boolean dataChangedTemp = false;
						// Runs at most 151 passes and stops once more than 30 matches have
						// accumulated, the user presses stop, or the cursor is exhausted. Matches
						// collect in the new* lists across all passes and are appended once on the
						// UI thread.
						do {
							addItems(false);
							// addItems resets dataChanged on every pass, so dataChangedTemp
							// records whether any pass found something.
							if(dataChanged) {
								addedItems += addedItemsCount;
								dataChangedTemp = true;
							}
							counter++;
						} while(
								(counter<=150) && (addedItems<=30) &&
								!stopSearching && cursorHasMore());
						
						// Restores the combined flag so the UI-thread block below appends the
						// accumulated items.
						dataChanged = dataChangedTemp;
					    try {
							runOnUiThread(new Runnable() {
							    @Override
							    public void run() {
							    	if(dataChanged) {
							    		appendItems();
								    	adapter.notifyDataSetChanged();
							    	}
							    	progressBar.setVisibility(View.INVISIBLE );	//Stop the progress bar
									searchButton.setImageResource(R.drawable.ic_menu_search);	//Change the button icon to a magnifying glass
							    	searching = false;
							    }
							});
						} catch(Exception e) {
							Glob.circuit.writeLog(TAG,"Exception in showFiles()");
						} 	
					}
				}).start();

			} else {
				searching = true;
				new LoadingTask(this).execute("false");
			}
			
			
    
		} else {
			Glob.circuit.writeLog(TAG,"Empty media cursor in showFiles()");
			Toast.makeText(this, getResources().getString(R.string.Error_loading_pictures), Toast.LENGTH_SHORT).show();
			// Re-enables the search button, since no loading task will clear the flag.
			searching = false;
		}
	}

	public class CustomListViewAdapter extends ArrayAdapter<Spanned> {
		private List<String> names;
		private Context context;
		private List<Spanned> values;
		private List<Long> icons;

		public CustomListViewAdapter(Context context, List<Spanned> values, List<String> names, List<Long> icons) {
			super(context, listViewRowLayout, values);
			this.context = context;
			this.values = values;
			this.names = names;
			this.icons = icons;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView;
			ViewHolder viewHolder;
			// reuse views
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(listViewRowLayout, parent, false);
				// configure view holder
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) rowView.findViewById(R.id.listViewNameImage);
				viewHolder.value = (TextView) rowView.findViewById(R.id.listViewTextImage);
				viewHolder.icon = (ImageView) rowView.findViewById(R.id.listViewIconImage);
				rowView.setTag(viewHolder);
			} else {
				rowView = convertView;
				viewHolder = (ViewHolder) rowView.getTag();
			}

			// fill data
			Spanned spannedText = values.get(position);
			viewHolder.value.setText(spannedText);
			String text2 = names.get(position);
			viewHolder.name.setText(text2);
			
			//Get the bitmap of the thumbnail
			Bitmap b = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), icons.get(position), MediaStore.Images.Thumbnails.MICRO_KIND, null); 
			//Resize the image
			if(b!=null) {
				// Micro thumbnails are stretched to a square of imageWidth on each side, so
				// non-square images are distorted.
				b = Bitmap.createScaledBitmap(b, imageWidth, imageWidth, true);
			}
			
			if (b !=null) {
				viewHolder.icon.setImageBitmap(b);
			}
			return rowView;
		}

		private class ViewHolder {
			TextView name;
			TextView value;
			ImageView icon;
		}
	}	
	
	//Methods used to add items to the values, names, and icons arrays.
	public void addItems (boolean incr) {
		String relativeDate;
		dataChanged = false;
		//Check files
		if(files==null || startIndex>=files.length) {
			if(!addFiles()) {
				searching = false;
				return;
			}
			startIndex=0;
		}

		// Incremental scroll loads take 10 items; initial and search loads take globalIncrement.
		int currentIncrement = incr ? 10 : globalIncrement;
		int size = files.length;	//Store the size of the array to avoid calling the object each time
		addedItemsCount = 0;	//Reset the counter
		//Logic for appending items
		for(int i=startIndex; i<size; i++) {
			boolean show = true;
			if(searchString!=null && !searchString.matches("\\s*")) 
				show = (searchingString(files[i])!=null) ? true : false;
			if(show) {
				long thumbnailId = imagesID[i];
				Bitmap t = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), thumbnailId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				// Rows whose thumbnail cannot be loaded are skipped but still advance startIndex,
				// so they are never retried.
				if (t!=null) {
					dataChanged = true;
					SimpleDateFormat sdf = null;
					if(datesArray[i]!=null) {
						String valueString = "";
						try {
							sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.ENGLISH);
							// DATE_MODIFIED is stored in seconds; multiplying by 1000 gives the
							// milliseconds Date expects.
							valueString = sdf.format(new Date(1000*Long.parseLong(datesArray[i])));
						} catch (IllegalArgumentException e) {
							Glob.circuit.writeLog(TAG, "IllegalArgumentException in addItems()");
						} catch (NullPointerException e) {
							Glob.circuit.writeLog(TAG, "NullPointerException in addItems()");
						}
						try {
							relativeDate = (String) DateUtils.getRelativeDateTimeString(this, sdf.parse(valueString).getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
						} catch (ParseException e1) {
							relativeDate="";
							Glob.circuit.writeLog(TAG, "ParseException in addItems()");
						}
					} else {
						relativeDate="";
					}
					//Build the text shown below the file name
					String text = "";
					// WIDTH or HEIGHT read as null concatenate to the text "null". Only the case
					// where both are null is left out.
					if (sizeArray[i].equals("nullxnull")) {
						//No size information available
					} else {
						// Non-breaking spaces are used because the text is rendered through
						// Html.fromHtml, which would collapse plain spaces.
						text += sizeArray[i]+"&nbsp;&nbsp;&nbsp;";
					}
					
					String parameters = text+relativeDate;
					Spanned spannedText = Html.fromHtml(parameters);
					//Add temp elements to the listviews
					newValues.add(spannedText);
					newIcons.add(thumbnailId);
					// Keeps nulls out of the names list, whose entries are shown as labels and
					// returned as "image_name".
					if(files[i]==null) {
						files[i] = "";
					}
					newNames.add(files[i]);
					// The image _ID serves both as the thumbnail key and as the last segment of
					// the returned content URI.
					newUris.add(thumbnailId);
					addedItemsCount++;
				}
			}
			startIndex++;
			// The check comes after the increment and the startIndex advance, so a call adds up to
			// currentIncrement+1 items. The next call resumes right after the last row examined.
			if(addedItemsCount>currentIncrement)break;
		}
	}
	
	/**
	 * Gets up to 1500 additional file names including their metadata from the MediaStore database, using the current cursor. Stores the results in files, imagesID, datesArray and sizeArray. Returns true if successful.
	 */
	public synchronized boolean addFiles() {
		if (cur!=null && !cur.isClosed() && (!cur.isAfterLast())) {	//Check if there are more elements to process in the cursor
			List<String> namesList = new ArrayList<String>();
			List<Long> idsList = new ArrayList<Long>();
			List<String> datesList = new ArrayList<String>();
			List<String> sizesList = new ArrayList<String>();
			
			// The do-block reads the current row before moving, so the cursor must already be on a
			// row. showFiles' moveToFirst and the isAfterLast check above ensure this.
			do {
				namesList.add(cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
				idsList.add(cur.getLong(cur.getColumnIndex(MediaStore.Images.Media._ID)));
				datesList.add(cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)));
				sizesList.add(cur.getString(cur.getColumnIndex(MediaStore.Images.Media.WIDTH))+"x"+
						cur.getString(cur.getColumnIndex(MediaStore.Images.Media.HEIGHT)));
			} while (cur.moveToNext() && namesList.size()<1500);	//Load the supposed maximum number of total items.
			
			//Transform the lists to arrays 
			files = new String[namesList.size()];			
			namesList.toArray(files);
			imagesID = new Long[namesList.size()];
			idsList.toArray(imagesID);			
			datesArray = new String[namesList.size()];
			datesList.toArray(datesArray);	
			sizeArray = new String[namesList.size()];
			sizesList.toArray(sizeArray);	
			// At least one row is always read here, so this is true whenever the cursor had rows
			// left.
			return ((files!=null) && (files.length>=1));	//Return true if the method added at least one item
		} else {
			return false;
		}
	}
	
	private synchronized boolean cursorHasMore() {
		return cur!=null && !cur.isClosed() && !cur.isAfterLast();
	}
	
	/**
	 * Searches for searchString in compareString, ignoring cases. If it is found, return "found", otherwise return null.<br>
	 * If searchString is null or empty, always return null;
	 */
	public String searchingString(String compareString) {
		// Blank or null search text never matches. addItems only calls this when the text is
		// non-blank.
		if(searchString ==null || searchString.trim().length()==0) return null;	//Null pointer or empty searchString
		if(compareString ==null)return null;
		// Pattern.quote makes the search text literal, so characters like "." or "*" match
		// themselves, and (?i) ignores case.
		Pattern pattern = Pattern.compile("(?i)"+"("+Pattern.quote(searchString) +")");	//Case insensitive literal search
	    Matcher matcher = pattern.matcher(compareString);
	    if (matcher.find()) {
	    	return "found";
	    } else { 	//No matches
	    	return null;
	    }
	}	

	/**
	 * Append all temp items to the corresponding items
	 */
	public void appendItems() {
		if(newValues==null || newNames==null || newIcons==null || newUris==null) return;
		// The adapter holds these same list objects, so they are extended in place rather than
		// replaced. All four lists grow together so positions stay aligned for onItemClick.
		values.addAll(newValues);
		names.addAll(newNames);
		icons.addAll(newIcons);
		uris.addAll(newUris);
		//Delete old temp items
		newNames = new ArrayList<String>();
		newValues = new ArrayList<Spanned>();
		newIcons = new ArrayList<Long>();
		newUris = new ArrayList<Long>();
	}
	
	
	//This class is used to add items to the listview in a background thread
	private class LoadingTask extends AsyncTask<String, Integer, String> {
		private Context context;
		
		public LoadingTask(Context context) {
	        this.context = context;
	    }
		@Override
		protected String doInBackground(String... incr) {
			
			// Only the exact argument "true" selects the fixed-size incremental load.
			if(incr!=null && incr.length==1 && incr[0].equals("true")) {
				//Incremental loading of a fixed number of items
				addItems(true);
			} else {
				//Loading of globalIncrement items
				addItems(false);
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, the only place the adapter's lists are changed, before the
			// adapter is notified.
			if(dataChanged) {
				appendItems();
    			adapter.notifyDataSetChanged();
			}
			searching = false;
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
}
