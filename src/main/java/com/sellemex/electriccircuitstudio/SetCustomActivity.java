/*
 * Hosts five screens, chosen in onCreate by the REQUESTCODE extra: a picker for built-in symbol
 * drawings, a subcircuit text editor, an editor for a custom element's draw list, an editor for
 * its parameter records, and a media-store picture picker that is the fallback. The symbol and
 * parameter editors keep parallel lists of names, values and selection flags (plus raw records,
 * titles and types for parameters) that must stay equal in length. After each change they write
 * those lists back into the first selected element of Glob.circuit. The processing and
 * weAreSelecting flags gate every handler, and picture rows are staged off the UI thread and
 * merged on it.
 */
package com.sellemex.electriccircuitstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.DigitsKeyListener;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetCustomActivity extends FragmentActivity {

    private static final String TAG = "SetCustomActivity";

    /**
     * Parallel arrays filled by addFilesPicture from one chunk of the media cursor: display names,
     * modification times in seconds, and "WxH" size strings. Index i in each array refers to the
     * same image, and imagesID uses the same indexing.
     */
    private String[] files,datesArray,sizeArray;
    private File[] userFiles;
    /**
     * Media-store cursor opened by showFilesPicture and read chunk by chunk by addFilesPicture. It
     * is closed before the screen finishes and before a new query opens, so only one query is ever
     * read at a time.
     */
    private Cursor cur;
    /**
     * Media ids matching files by index; addItemsPicture uses them to fetch thumbnails and to
     * build the content URI that is returned to the caller.
     */
    private Long[] imagesID;

    /**
     * Text of the current picture search. Null or whitespace-only text means every image with a
     * thumbnail is listed.
     */
    private String searchString = "";

    /**
     * Set on the UI thread by a second tap on the search button while a search runs; the
     * background search loop checks it between batches and ends early.
     */
    private boolean stopSearching;

    private ProgressBar progressBar;

    /**
     * One flag per row of the symbol or parameter list, 1 for selected and 0 for not. It must stay
     * exactly as long as namesSymbol and valuesSymbol, because CustomSymbolListViewAdapter reads
     * it by row position when it draws each row.
     */
    private List<Integer> selections;

    /**
     * Background color of the toolbars and screen, picked from the theme in onCreate.
     */
    private int barColor;

    /**
     * True while a picture load or search is running. It keeps the scroll listener from starting
     * another LoadingTask, and it makes the search button act as a stop button.
     */
    private boolean searching;

    private RelativeLayout searchLayout;
    private ImageButton backButton;
    private ImageButton searchButton, clearSelectionButton, customNameButton;
    private ImageButton logicEffectsButton;
    private ImageButton lineWidthButton, symbolColorButton, fillColorButton, forceFillingButton;
    private ImageButton lineButton, arcButton, circleButton, filledArcButton, filledCircleButton, filledRectangleButton, filledTriangleButton, pinButton;
    private ImageButton currentIndicatorButton, voltageIndicatorButton, voltageDropIndicatorButton;
    private ImageButton deleteButton, moveUpButton, moveDownButton, moveUpTenButton, moveDownTenButton, switchElementButton;
    private Button labelParamButton, sourceParamButton, paramButton, modelParamButton, labelModelParamButton;
    private ImageButton digitalTechnologyButton;
    private ImageButton npnModelButton, pnpModelButton, nmosModelButton, pmosModelButton, zenerModelButton, ledModelButton, njfetModelButton, pjfetModelButton, diodeModelButton;
    /**
     * Lists read by PictureListViewAdapter: names, media ids for the returned URI, media ids for
     * thumbnails, and HTML size/date text. appendItemsPicture grows them, and it runs only on the
     * UI thread.
     */
    private List<String> namesPicture;
    private List<Long> urisPicture;
    private List<Long> iconsPicture;
    private List<Spanned> valuesPicture;

    /**
     * Row data shared by the symbol, custom-symbol and parameter screens. On the record list,
     * titlesSymbol and typesSymbol hold each record's subelement title and type. On the tag page,
     * namesSymbol and valuesSymbol are replaced by tag names and tag values.
     */
    private List<String> namesSymbol, valuesSymbol, titlesSymbol, typesSymbol;
    private List<Bitmap> iconsSymbol;

    /**
     * Full text of each parameter record, made of tag~value pairs joined by '|', kept in list
     * order. saveParameters joins these strings with '`' to rebuild the element's text.
     */
    private List<String> realValuesSymbol;

    private Button labelButton;
    private ListView myListView;

    /**
     * Staging lists that addItemsPicture fills, possibly on a background thread.
     * appendItemsPicture later moves their contents into the adapter's lists.
     */
    private List<String> newNames;
    private List<Spanned> newValues;
    private List<Long> newUris, newIcons;

    private ArrayAdapter<Spanned> adapterPicture;
    private ArrayAdapter<String> adapterSymbol;
    private FrameLayout mainFrame;
    private LinearLayout mainLayout;

    /**
     * Row layout resource chosen in onCreate from the theme and the screen; all three adapters
     * inflate it.
     */
    private int listViewRowLayout;

    /**
     * Number of rows added by the last addItemsPicture call; the search thread sums it to decide
     * when it has found enough matches.
     */
    private int addedItemsCount = 0;

    /**
     * Next index into the current files chunk to examine. It is reset to 0 each time
     * addFilesPicture loads a new chunk.
     */
    private int startIndex;

    /**
     * TYPE and REQUESTCODE intent extras. Either may be null; a null requestCode opens the picture
     * picker.
     */
    private String type = "", requestCode = "";

    /**
     * Defaults only: onCreate recomputes both from the screen size before any list is built.
     */
    private int globalIncrement = 10;
    private int imageWidth = 300;

    /**
     * True while at least one row is selected. In this mode a tap toggles the row's flag instead
     * of opening an editor, and the toolbar shows delete, cancel and move buttons.
     */
    private boolean weAreSelecting = false;
    /**
     * Re-entry guard set around each list edit and save. Handlers return early while it is set, so
     * overlapping taps cannot leave the parallel lists half-changed.
     */
    private boolean processing = false;
    /**
     * Set by the add-items methods when they read data, so the caller knows to refresh the
     * adapter.
     */
    private boolean dataChanged;
    private int toolbarMenuImage;
    private String editBoxColor;
    private String buttonColor;
    private String buttonPressedColor;
    /**
     * Index, type and title of the parameter record opened on the tag page. setTag and saveTag
     * edit realValuesSymbol at parameterPosition, using the type and title to find the record's
     * name tag.
     */
    private int parameterPosition;
    private String parameterType;
    private String parameterTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Glob.circuit == null) {
            // no circuit loaded: go back to the main screen
            super.onCreate(savedInstanceState);
            // Resetting the mode and asking for new menus and toolbars lets the main screen
            // rebuild itself in normal mode when it comes back to the front.
            Glob.mode = "Normal";
            Glob.changeOptionsMenu = true;
            Glob.changeToolbars = true;
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        // TYPE names the custom part type, such as "Custom 2-pin" or "Custom element". It decides
        // which symbols and buttons appear, while REQUESTCODE decides which screen is built.
        type = getIntent().getStringExtra("TYPE");
        requestCode = getIntent().getStringExtra("REQUESTCODE");

        // Only the custom-symbol and parameter screens use the two-text row layout with the Symbol
        // view ids. The symbol and picture screens use the image row layout, which their adapters
        // read through the Image view ids.
        boolean symbolRows = requestCode != null && (requestCode.equals("CustomSymbol") || requestCode.equals("Parameters"));
        // The theme preference picks the colors, the row layout and the overflow icon. setTheme
        // must run before super.onCreate for the theme to apply to the window.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("App theme", "Light").equals("Dark")) {
            buttonColor = "#00000000";
            buttonPressedColor = "#ff00ccff";
            if (symbolRows) {
                listViewRowLayout = R.layout.listviewrowsymbol_black;
            } else {
                listViewRowLayout = R.layout.listviewrowimage_black;
            }
            editBoxColor = "#ff888888";
            barColor = Color.argb(255, 30, 30, 30);
            toolbarMenuImage = R.drawable.ic_menu_overflow;
            setTheme(R.style.DarkTheme);
        } else {
            buttonColor = "#00000000";
            buttonPressedColor = "#ff00ccff";
            if (symbolRows) {
                listViewRowLayout = R.layout.listviewrowsymbol;
            } else {
                listViewRowLayout = R.layout.listviewrowimage;
            }
            editBoxColor = "#ffffffff";
            barColor = Color.argb(255, 230, 230, 230);
            toolbarMenuImage = R.drawable.ic_menu_overflow_black;
            setTheme(R.style.MainTheme);
        }
        // Runs only after setTheme; the action bar it creates is used straight away for the up
        // arrow and the title.
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The display metrics give the picture batch size and the thumbnail size. For a 1080 x
        // 2400 screen, the larger side gives 2400 / 1000 = 2.4, rounded up to 3 and clamped to
        // 1..10, so globalIncrement is 30. The width gives 1080 / 4 = 270, so imageWidth is 270.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // step size grows with the screen size, from 10 up to 100
        globalIncrement = Math.min(Math.max((int) Math.ceil(Math.max(metrics.widthPixels, metrics.heightPixels) / 1000.0F), 1), 10) * 10;
        float screenWidth = metrics.widthPixels;
        // A width of 1 pixel or less from the metrics keeps the default thumbnail width of 300.
        if (screenWidth > 1.0F) {
            // a quarter of the screen width, kept between 120 and 600
            imageWidth = Math.min(600, Math.max(120, (int) Math.ceil(screenWidth / 4.0F)));
        } else {
            imageWidth = 300;
        }

        // Each branch builds its layout first, because the show methods add their list view into
        // the mainLayout that the layout creates. A null or unknown request code falls through to
        // the picture picker.
        if (requestCode != null && requestCode.equals("Symbol")) {
            getActionBar().setTitle(getResources().getString(R.string.Symbol_Selection));
            createLayoutSymbol();
            showFilesSymbol();
        } else if (requestCode != null && requestCode.equals("Subcircuit")) {
            getActionBar().setTitle(getResources().getString(R.string.Subcircuit));
            createLayoutSubcircuit();
        } else if (requestCode != null && requestCode.equals("CustomSymbol")) {
            getActionBar().setTitle(getResources().getString(R.string.Symbol));
            createLayoutCustomSymbol();
            showFilesCustomSymbol();
        } else if (requestCode != null && requestCode.equals("Parameters")) {
            getActionBar().setTitle(getResources().getString(R.string.Edit));
            createLayoutParameters();
            showFilesParameters();
        } else {
            getActionBar().setTitle(getResources().getString(R.string.Picture_Selection));
            createLayoutPicture();
            // searching is set before the first load so the scroll listener cannot start a second
            // LoadingTask while the first one runs.
            searching = true;
            showFilesPicture(null);
        }
        // The frame is attached once. Later page changes only swap the list view inside
        // mainLayout.
        setContentView(mainFrame);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The media cursor may still be open when the user leaves with the system back button, so
        // it is closed here as well.
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Glob.setLocale wraps the base context so resources load in the app's chosen language.
        super.attachBaseContext(Glob.setLocale(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's up arrow is handled here; every other item goes to the default
        // handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // The cursor is closed before leaving. REORDER_TO_FRONT brings the existing main activity
        // forward instead of starting a new one.
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * Builds a toolbar icon button with no margins. The dark-theme image is used when ecsTheme is
     * "Dark". The background is transparent at rest and turns to the pressed color on touch. Below
     * API 26 there is no tooltip support, so a long press shows tooltipText as a short toast
     * instead.
     */
    public ImageButton createImageButton(String ecsTheme, int imageResource, int imageResourceBlack, final String tooltipText) {
        ImageButton imageButton = new ImageButton(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, 0, 0, 0); // no margins
        imageButton.setLayoutParams(layoutParams);

        if (ecsTheme.equals("Dark")) {
            imageButton.setImageResource(imageResourceBlack);
        } else {
            imageButton.setImageResource(imageResource);
        }

        imageButton.setPadding(Glob.dp(12.0F), Glob.dp(8.0F), Glob.dp(12.0F), Glob.dp(8.0F));
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor), Color.parseColor(buttonPressedColor)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            imageButton.setTooltipText(tooltipText);
        } else {
            imageButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Toast.makeText(v.getContext(), tooltipText, Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        return imageButton;
    }

// This activity implements editing of the draw list for custom elements.
	private void createLayoutCustomSymbol()
	{
		// Builds the draw-list editor: a horizontally scrolling toolbar at the top, and mainLayout
		// below it, into which showFilesCustomSymbol later adds the list. The theme string only
		// chooses which icon variant each button uses.
		String theme=(PreferenceManager.getDefaultSharedPreferences(this)).getString("App theme","Light");
		
		mainFrame=new FrameLayout(this);
		FrameLayout.LayoutParams layoutFrameParams=new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		mainFrame.setLayoutParams(layoutFrameParams);
		
		RelativeLayout relativeLayout=new RelativeLayout(this);
		layoutFrameParams=new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		relativeLayout.setLayoutParams(layoutFrameParams);
		relativeLayout.setBackgroundColor(barColor);
		mainFrame.addView(relativeLayout);
		
		HorizontalScrollView scrollView=new HorizontalScrollView(this);
		RelativeLayout.LayoutParams layoutRelParams=new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutRelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		scrollView.setLayoutParams(layoutRelParams);
		// The generated id lets mainLayout be placed BELOW the scrolling toolbar in the relative
		// layout.
		scrollView.setId(Glob.generateViewId());
		
		LinearLayout bar=new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setLayoutParams(layoutParams);
		bar.setBackgroundColor(barColor);
		scrollView.addView(bar);
		relativeLayout.addView(scrollView);

		mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(0, Glob.dp(0), 0, Glob.dp(5));
		layoutRelParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		layoutRelParams.addRule(RelativeLayout.BELOW, scrollView.getId());
		mainLayout.setLayoutParams(layoutRelParams);
		relativeLayout.addView(mainLayout);
		
		// Button for deleting selected elements
		deleteButton=createImageButton(theme,R.drawable.ic_menu_delete,R.drawable.ic_menu_delete_black,getResources().getString(R.string.Delete));
		// Walks the flags from the last row to the first, so removing a row never shifts an index
		// that is still to be visited. If a removed row is a pin, the element's pin set changes,
		// so pinFound makes the save rebuild the pins. Selection mode ends afterwards because no
		// row stays selected.
		deleteButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Delete only works in selection mode, when the lists exist and no other edit is
				// running.
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && weAreSelecting && !processing)
				{
					processing=true;
					boolean pinFound=false;
					for(int i=selections.size()-1;i>=0;i--)
						if(selections.get(i)==1)
						{
							if(namesSymbol.get(i).equals("pin"))
								pinFound=true;
							selections.remove(i);
							namesSymbol.remove(i);
							valuesSymbol.remove(i);
						}
					weAreSelecting=false;
					activateEditButtons();
					// saveCustomSymbol clears processing itself. Setting it false again afterwards
					// keeps the flag clear even when the save returns early.
					saveCustomSymbol(pinFound);
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(deleteButton);
		deleteButton.setVisibility(View.GONE);
		
		// Button for deselecting all selected elements
		clearSelectionButton=createImageButton(theme,R.drawable.ic_menu_close_clear_cancel,R.drawable.ic_menu_close_clear_cancel,getResources().getString(R.string.Cancel_selection));
		// Clears every flag without removing rows and returns the toolbar to its add buttons;
		// nothing is saved, because the draw list is unchanged.
		clearSelectionButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && weAreSelecting && !processing)
				{
					processing=true;
					for(int i=0;i<selections.size();i++)
						selections.set(i,0);
					weAreSelecting=false;
					activateEditButtons();
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(clearSelectionButton);
		clearSelectionButton.setVisibility(View.GONE);
		
		// Button for adding new line
		lineButton=createImageButton(theme,R.drawable.ic_menu_line,R.drawable.ic_menu_line_black,getResources().getString(R.string.Line));
		// Adds a line row with a default segment and saves it at once. Add buttons work only
		// outside selection mode. The draw list is capped at 1000 rows, so a further add only
		// shows a toast.
		lineButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && !weAreSelecting && !processing)
				{
					// A size above 999 means 1000 rows already exist.
					if(selections.size()>999)
					{
						Toast.makeText(SetCustomActivity.this,getResources().getString(R.string.Limit_exceeded),Toast.LENGTH_SHORT).show();
						return;
					}
					processing=true;
					namesSymbol.add("line");
					// The default value follows the format setCustomSymbolValue checks, so the new
					// row can be opened and saved unchanged.
					valuesSymbol.add("(0 0)(-200 -200)");
					selections.add(0);
					// false: a line does not change the element's pins, so only a repaint is
					// needed.
					saveCustomSymbol(false);
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(lineButton);

		// Button for adding new arc
		arcButton=createImageButton(theme,R.drawable.ic_menu_arc,R.drawable.ic_menu_arc_black,getResources().getString(R.string.Arc));
		arcButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && !weAreSelecting && !processing)
				{
					if(selections.size()>999)
					{
						Toast.makeText(SetCustomActivity.this,getResources().getString(R.string.Limit_exceeded),Toast.LENGTH_SHORT).show();
						return;
					}
					processing=true;
					namesSymbol.add("arc");
					// Bounding box (left top right bottom), start angle, sweep angle and a 0/1
					// useCenter flag: the seven fields setCustomSymbolValue accepts for an arc.
					valuesSymbol.add("(-100 -100 100 100 270 180 0)");
					selections.add(0);
					saveCustomSymbol(false);
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(arcButton);
		
		// Button for adding new circle
		circleButton=createImageButton(theme,R.drawable.ic_menu_circle,R.drawable.ic_menu_circle_black,getResources().getString(R.string.Circle));
		circleButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && !weAreSelecting && !processing)
				{
					if(selections.size()>999)
					{
						Toast.makeText(SetCustomActivity.this,getResources().getString(R.string.Limit_exceeded),Toast.LENGTH_SHORT).show();
						return;
					}
					processing=true;
					namesSymbol.add("circle");
					// Center x, center y and radius, the three fields the circle editor expects.
					valuesSymbol.add("(0 0 100)");
					selections.add(0);
					saveCustomSymbol(false);
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(circleButton);
		
		// Button for adding new pin
		pinButton=createImageButton(theme,R.drawable.ic_menu_pin,R.drawable.ic_menu_pin_black,getResources().getString(R.string.Pin));
		pinButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && !weAreSelecting && !processing)
				{
					if(selections.size()>999)
					{
						Toast.makeText(SetCustomActivity.this,getResources().getString(R.string.Limit_exceeded),Toast.LENGTH_SHORT).show();
						return;
					}
					processing=true;
					namesSymbol.add("pin");
					// The first pair is the pin point, the second the place where the pin number
					// is drawn, and the last field a 0/1 horizontal flag, as the edit dialog's
					// title shows. The pin point must stay on the 100-unit grid that
					// setCustomSymbolValue enforces.
					valuesSymbol.add("(0 -100)(-35 -135)(0)");
					selections.add(0);
					// true: a new pin changes the pin count, so saveCustomSymbol recreates the
					// pins and reconnects the junctions.
					saveCustomSymbol(true);
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(pinButton);
		
		// Button for adding filled circle
		filledCircleButton=createImageButton(theme,R.drawable.ic_menu_circle_filled,R.drawable.ic_menu_circle_filled_black,getResources().getString(R.string.Filled_circle));
		filledCircleButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && !weAreSelecting && !processing)
				{
					if(selections.size()>999)
					{
						Toast.makeText(SetCustomActivity.this,getResources().getString(R.string.Limit_exceeded),Toast.LENGTH_SHORT).show();
						return;
					}
					processing=true;
					namesSymbol.add("filledCircle");
					// Same three-field format as a plain circle; only the row name differs.
					valuesSymbol.add("(0 0 100)");
					selections.add(0);
					saveCustomSymbol(false);
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(filledCircleButton);
		
		// Button for adding filled rectangle
		filledRectangleButton=createImageButton(theme,R.drawable.ic_menu_rectangle_filled,R.drawable.ic_menu_rectangle_filled_black,getResources().getString(R.string.Filled_rectangle));
		filledRectangleButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && !weAreSelecting && !processing)
				{
					if(selections.size()>999)
					{
						Toast.makeText(SetCustomActivity.this,getResources().getString(R.string.Limit_exceeded),Toast.LENGTH_SHORT).show();
						return;
					}
					processing=true;
					namesSymbol.add("filledRectangle");
					// Four corner points. The editor checks each coordinate's range, not the
					// shape, so any quadrilateral can be stored.
					valuesSymbol.add("(-120 -60)(-120 60)(120 60)(120 -60)");
					selections.add(0);
					saveCustomSymbol(false);
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(filledRectangleButton);
		
		// Button for adding filled triangle
		filledTriangleButton=createImageButton(theme,R.drawable.ic_menu_triangle_filled,R.drawable.ic_menu_triangle_filled_black,getResources().getString(R.string.Filled_triangle));
		filledTriangleButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && !weAreSelecting && !processing)
				{
					if(selections.size()>999)
					{
						Toast.makeText(SetCustomActivity.this,getResources().getString(R.string.Limit_exceeded),Toast.LENGTH_SHORT).show();
						return;
					}
					processing=true;
					namesSymbol.add("filledTriangle");
					// Three corner points, each coordinate within ±2000 when edited.
					valuesSymbol.add("(-60 60)(60 60)(0 -60)");
					selections.add(0);
					saveCustomSymbol(false);
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(filledTriangleButton);
		
		// Button for adding filled arc
		filledArcButton=createImageButton(theme,R.drawable.ic_menu_arc_filled,R.drawable.ic_menu_arc_filled_black,getResources().getString(R.string.Filled_arc));
		filledArcButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && !weAreSelecting && !processing)
				{
					if(selections.size()>999)
					{
						Toast.makeText(SetCustomActivity.this,getResources().getString(R.string.Limit_exceeded),Toast.LENGTH_SHORT).show();
						return;
					}
					processing=true;
					namesSymbol.add("filledArc");
					// Like the arc default but with six fields, because filled arcs carry no
					// useCenter flag.
					valuesSymbol.add("(-100 -100 100 100 270 180)");
					selections.add(0);
					saveCustomSymbol(false);
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(filledArcButton);
		
		// The 'move selected elements upwards' button
		moveUpButton=createImageButton(theme,R.drawable.ic_menu_up,R.drawable.ic_menu_up_black,getResources().getString(R.string.Move_upwards));
		// The four move buttons stay hidden until a long press starts selection mode. Each one
		// only passes its step, 1 or 10, to moveUpSymbols or moveDownSymbols.
		moveUpButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				moveUpSymbols(1);
			}
		});
		bar.addView(moveUpButton);
		moveUpButton.setVisibility(View.GONE);
		
		// The 'move selected elements 10 positions upwards' button
		moveUpTenButton=createImageButton(theme,R.drawable.ic_menu_up_ten,R.drawable.ic_menu_up_ten_black,getResources().getString(R.string.Move_up_10_positions));
		moveUpTenButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				moveUpSymbols(10);
			}
		});
		bar.addView(moveUpTenButton);
		moveUpTenButton.setVisibility(View.GONE);
		
		// The 'move selected elements downwards' button
		moveDownButton=createImageButton(theme,R.drawable.ic_menu_down,R.drawable.ic_menu_down_black,getResources().getString(R.string.Move_downwards));
		moveDownButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				moveDownSymbols(1);
			}
		});
		bar.addView(moveDownButton);
		moveDownButton.setVisibility(View.GONE);
		
		// The 'move selected elements 10 positions downwards' button
		moveDownTenButton=createImageButton(theme,R.drawable.ic_menu_down_ten,R.drawable.ic_menu_down_ten_black,getResources().getString(R.string.Move_down_10_positions));
		moveDownTenButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				moveDownSymbols(10);
			}
		});
		bar.addView(moveDownTenButton);
		moveDownTenButton.setVisibility(View.GONE);
	}
	
	/**
	 * Shifts the whole selection up by one shared step, capped by how far the topmost selected row
	 * can go, so selected rows keep their spacing. Example: flags [0,1,0,1] with n = 1; the first
	 * selected index is 1, so m = 1; row 1 moves to 0 and row 3 moves to 2, giving [1,0,1,0].
	 */
	private void moveUpSymbols(int n)
	{
		if(selections!=null && namesSymbol!=null && valuesSymbol!=null && weAreSelecting && !processing)
		{
			processing=true;
			int m=0;
			for(int i=0;i<selections.size();i++)
				if(selections.get(i)==1)
				{
					// The cap is the topmost selected index, because that row can rise at most to
					// index 0.
					m=Math.min(n,i);
					break;
				}
			// Rows are visited top-down, so a selected row moves only after any selected row above
			// it has already left its target slot. A target that is still selected blocks the
			// move. If m is 0, each target is the row itself, which is selected, so nothing moves.
			for(int i=0;i<selections.size();i++)
				if(selections.get(i)==1)
					if(i-m>=0)
						if(selections.get(i-m)==0)
						{
							// The flag, name and value move the same way, so the three lists stay
							// aligned row for row.
							int sel=selections.get(i);
							selections.remove(i);
							selections.add(i-m,sel);	
							
							String nam=namesSymbol.get(i);
							namesSymbol.remove(i);
							namesSymbol.add(i-m, nam);
							
							String val=valuesSymbol.get(i);
							valuesSymbol.remove(i);
							valuesSymbol.add(i-m,val);
						}
			// false: reordering draw-list rows keeps the same set of pins, so only a repaint is
			// needed.
			saveCustomSymbol(false);
			processing=false;
			adapterSymbol.notifyDataSetChanged();
		}
	}
	
	/**
	 * Mirror of moveUpSymbols, with the step capped by the distance from the bottom selected row
	 * to the end. Example: five rows flagged [1,0,1,0,0] with n = 10; the last selected index is
	 * 2, so m = min(10, 4 - 2) = 2. Going bottom-up, row 2 moves to 4 and row 0 moves to 2, giving
	 * [0,0,1,0,1].
	 */
	private void moveDownSymbols(int n)
	{
		if(selections!=null && namesSymbol!=null && valuesSymbol!=null && weAreSelecting && !processing)
		{
			processing=true;
			int m=0;
			for(int i=selections.size()-1;i>=0;i--)
				if(selections.get(i)==1)
				{
					m=Math.min(n,selections.size()-1-i);
					break;
				}
			// Bottom-up order lets lower selected rows leave their target slots before the rows
			// above them move down.
			for(int i=selections.size()-1;i>=0;i--)
				if(selections.get(i)==1)
					if(i+m<selections.size())
						if(selections.get(i+m)==0)
						{
							int sel=selections.get(i);
							selections.remove(i);
							// After the remove the list is one shorter, so a target equal to the
							// new size is the end of the list and the row is appended there.
							if(i+m==selections.size())
								selections.add(sel);
							else
								selections.add(i+m,sel);
							
							String nam=namesSymbol.get(i);
							namesSymbol.remove(i);
							if(i+m==namesSymbol.size())
								namesSymbol.add(nam);
							else namesSymbol.add(i+m, nam);
							
							String val=valuesSymbol.get(i);
							valuesSymbol.remove(i);
							if(i+m==valuesSymbol.size())
								valuesSymbol.add(val);
							else valuesSymbol.add(i+m,val);
						}
			saveCustomSymbol(false);
			processing=false;
			adapterSymbol.notifyDataSetChanged();
		}
	}
	
	/**
	 * Writes the draw list into the element's "symbol" sub as name~value items, each followed by
	 * '|' and a newline, and ends with an empty picture~ item; then it repaints. Example: one line
	 * row becomes "line~(0 0)(-200 -200)|\npicture~". addItemsCustomSymbol reads this back. The
	 * method returns quietly when no custom element is selected.
	 */
	private void saveCustomSymbol(boolean pinAddedOrRemoved)
	{
		// The flag is set here as well because EditDialog calls this method directly. Every return
		// path clears it again.
		processing=true;
		if(Glob.circuit==null || Glob.circuit.getSelectedElements()==null ||
				Glob.circuit.getSelectedElements().size()==0)
		{
			processing=false;
			return;
		}
		Elem elem=(Elem)Glob.circuit.getSelectedElements().get(0);
		// Only a "Custom element" carries a symbol draw list, so any other element is left
		// untouched.
		if(elem==null || !elem.getName().equals("Custom element"))
		{
			processing=false;
			return;
		}
		
		Sub sub=elem.getSubOfType("symbol");
		String text="";
		for(int i=0;i<namesSymbol.size();i++)
		{
			// Name and value are joined by '~' and items end in '|', matching the splits in
			// addItemsCustomSymbol. A value containing either character would break that round
			// trip.
			text+=namesSymbol.get(i)+"~"+valuesSymbol.get(i);
			text+="|\n";
		}
		// The trailing picture record is written empty each time; the loader skips it.
		text+="picture~";
		if(sub!=null)
			sub.setValue(text);
		elem.setUserOrigin();
		elem.setCustomLibraryConstant();
		
		// A pin change needs the full sequence: detach old pins from junctions, create pins from
		// the new draw list, compute relative and then absolute pin positions, paint, reattach the
		// pins to junctions, then let the circuit find crossings, rebuild nodes and redraw the
		// junctions on top. Other edits only need the subelements repainted.
		if(pinAddedOrRemoved)
		{
			elem.removePinsFromJunctions();
			elem.createPins();
			elem.setRelPinsPos();
			elem.setAbsPinsPosFromRel();
			elem.processAndPaintSubelements(null, false,false,false);
			elem.addPinsToJunctions();
			Glob.circuit.findCrossections(elem);
			Glob.circuit.programAfterPossibleNodesChange();
			Glob.circuit.bringJunctionsToFront();
		}
		else elem.processAndPaintSubelements(null, false,false,false);
		Glob.circuit.getMainCanvas().invalidate();
		// Only in normal mode is the change pushed to the undo history and the circuit marked as
		// changed.
		if(Glob.mode!=null && Glob.mode.equals("Normal"))
		{
			Glob.circuit.undoSavestate();
			Glob.circuit.setCircuitChanged(true);
		}
		processing=false;
	}

	/**
	 * Checks a new value against the format of the row's kind. On success it stores the value in
	 * valuesSymbol and refreshes the list, but it does not save; EditDialog calls saveCustomSymbol
	 * after a true result. Row kinds not handled here are always rejected, and so is a value
	 * failing its pattern or the range check.
	 */
	private boolean setCustomSymbolValue(int position, String value)
	{
		processing = true;

		boolean returnValue = false;
		
		// Each symbol type has its own format; all coordinates must lie within -2000..2000

		if (namesSymbol.get(position).equals("line"))
		{
			// Exactly two "(x y)" pairs with single spaces and nothing else. For example "(0
			// 0)(-200 -200)" passes, while "(0,0)(1 1)" and "(0 0) (1 1)" fail the match.
			Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]").matcher(value);
			if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && Glob.isInteger(m.group(3)) && Glob.isInteger(m.group(4)))
			{
				if (Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 &&
				    Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 &&
					Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000 &&
					Glob.atoi(m.group(4)) >= -2000 && Glob.atoi(m.group(4)) <= 2000) returnValue = true;
			}
		}
		else if (namesSymbol.get(position).equals("arc"))
		{
			// Six signed integers and then a 0 or 1. The flag is matched by the pattern itself, so
			// only the first six fields need range checks.
			Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) ([01])[)]").matcher(value);
			if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && Glob.isInteger(m.group(3)) && Glob.isInteger(m.group(4)) && Glob.isInteger(m.group(5)) && Glob.isInteger(m.group(6)))
			{
				if (Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 &&
					Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 &&
					Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000 &&
					Glob.atoi(m.group(4)) >= -2000 && Glob.atoi(m.group(4)) <= 2000 &&
					Glob.atoi(m.group(5)) >= -2000 && Glob.atoi(m.group(5)) <= 2000 &&
					Glob.atoi(m.group(6)) >= -2000 && Glob.atoi(m.group(6)) <= 2000) returnValue = true;
			}
		}
		else if (namesSymbol.get(position).equals("circle") ||
				 namesSymbol.get(position).equals("filledCircle"))
		{
			// The radius group has no minus sign, so a negative radius already fails the match.
			Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+) (\\d+)[)]").matcher(value);
			if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && Glob.isInteger(m.group(3)))
			{
				if (Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 &&
					Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 &&
					Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000) returnValue = true;
			}
		}
		else if (namesSymbol.get(position).equals("pin"))
		{	
			// Pin point, number point, and a 0/1 horizontal flag that the pattern checks by
			// itself.
			Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(]([01])[)]").matcher(value);
			if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && Glob.isInteger(m.group(3)) && Glob.isInteger(m.group(4)))
			{
				if (Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 &&
					Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 &&
					Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000 &&
					Glob.atoi(m.group(4)) >= -2000 && Glob.atoi(m.group(4)) <= 2000)
				{
					// The pin point must sit on the 100-unit grid: (0 -100) passes and (50 -100)
					// fails. The number point may be any value in range.
					if (Glob.atoi(m.group(1)) % 100 == 0 && Glob.atoi(m.group(2)) % 100 == 0) returnValue = true;
				}
			}
		}
		else if (namesSymbol.get(position).equals("filledTriangle"))
		{	
			// Three "(x y)" corners, each coordinate within ±2000.
			Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]").matcher(value);
			if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2))
			                && Glob.isInteger(m.group(3)) && Glob.isInteger(m.group(4))
			                && Glob.isInteger(m.group(5)) && Glob.isInteger(m.group(6)))
			{
				if (Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 && 
					Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 &&
					 Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000 &&
					 Glob.atoi(m.group(4)) >= -2000 && Glob.atoi(m.group(4)) <= 2000 &&
					 Glob.atoi(m.group(5)) >= -2000 && Glob.atoi(m.group(5)) <= 2000 &&
					 Glob.atoi(m.group(6)) >= -2000 && Glob.atoi(m.group(6)) <= 2000) returnValue = true;
			}
		}
		else if (namesSymbol.get(position).equals("filledRectangle"))
		{	
			// Four "(x y)" corners, each coordinate within ±2000.
			Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]").matcher(value);
			if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2))
			                && Glob.isInteger(m.group(3)) && Glob.isInteger(m.group(4))
			                && Glob.isInteger(m.group(5)) && Glob.isInteger(m.group(6))
			                && Glob.isInteger(m.group(7)) && Glob.isInteger(m.group(8)))
			{
				if (Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 && 
					Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 &&
					 Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000 &&
					 Glob.atoi(m.group(4)) >= -2000 && Glob.atoi(m.group(4)) <= 2000 &&
					 Glob.atoi(m.group(5)) >= -2000 && Glob.atoi(m.group(5)) <= 2000 &&
					 Glob.atoi(m.group(6)) >= -2000 && Glob.atoi(m.group(6)) <= 2000 &&
					 Glob.atoi(m.group(7)) >= -2000 && Glob.atoi(m.group(7)) <= 2000 &&
					 Glob.atoi(m.group(8)) >= -2000 && Glob.atoi(m.group(8)) <= 2000) returnValue = true;
			}
		}
		else if (namesSymbol.get(position).equals("filledArc"))
		{
			// Six fields like an arc, without the trailing flag.
			Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+)[)]").matcher(value);
			if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && Glob.isInteger(m.group(3)) && Glob.isInteger(m.group(4)) && Glob.isInteger(m.group(5)) && Glob.isInteger(m.group(6)))
			{
				if (Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 &&
					Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 &&
					Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000 &&
					Glob.atoi(m.group(4)) >= -2000 && Glob.atoi(m.group(4)) <= 2000 &&
					Glob.atoi(m.group(5)) >= -2000 && Glob.atoi(m.group(5)) <= 2000 &&
					Glob.atoi(m.group(6)) >= -2000 && Glob.atoi(m.group(6)) <= 2000) returnValue = true;
			}
		}

		// valuesSymbol changes only after validation, so a rejected value leaves the row exactly
		// as it was.
		if (returnValue)
		{
			valuesSymbol.set(position, value);
			adapterSymbol.notifyDataSetChanged();
			processing = false;
			return true;
		}
		else
		{
			processing = false;
			return false;
		}
	}
	
	/**
	 * Builds the draw-list page: fresh row lists, a list view, the tap and long-press handlers,
	 * and then the rows read from the element. A tap outside selection mode opens EditDialog for
	 * that row; inside selection mode it toggles the row's flag. A long press starts selection
	 * mode.
	 */
	private void showFilesCustomSymbol()
	{
		dataChanged = false;
		
		namesSymbol = new ArrayList<>();
		valuesSymbol = new ArrayList<>();
		selections = new ArrayList<>();
		
		myListView = new ListView(this);
	    // The adapter keeps references to these exact list objects, so while this page is shown
	    // they must be changed in place and never replaced.
	    adapterSymbol = new CustomSymbolListViewAdapter(this, valuesSymbol, namesSymbol);
	    myListView.setAdapter(adapterSymbol);
	    
	    weAreSelecting = false;

	    myListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	        public void onItemClick(AdapterView<?> a, View v, int position, long l)
	        {
	        	// Outside selection mode a tap edits the row. Inside it, a tap only changes the
	        	// selection.
	        	if (!weAreSelecting)
	            {
					String value = valuesSymbol.get(position);
					String name = namesSymbol.get(position);

					// The dialog title shows the expected format of the row kind, and the position
					// tells setCustomSymbolValue which row to change.
					EditDialog editDialog = new EditDialog();

					if (name.equals("line")) editDialog.setTitle("(X1 Y1)(X2 Y2)");
					else if (name.equals("arc")) editDialog.setTitle("(left top right bottom startAngle sweepAngle useCenter)");
					else if (name.equals("circle") ||
							 name.equals("filledCircle")) editDialog.setTitle("(X Y radius)");
					else if (name.equals("pin")) editDialog.setTitle("(X Y)(numberX numberY)(horizontal)");
					else if (name.equals("filledTriangle")) editDialog.setTitle("(X1 Y1)(X2 Y2)(X3 Y3)");
					else if (name.equals("filledRectangle")) editDialog.setTitle("(X1 Y1)(X2 Y2)(X3 Y3)(X4 Y4)");
					else if (name.equals("filledArc")) editDialog.setTitle("(left top right bottom startAngle sweepAngle)");
					else editDialog.setTitle(name);

					editDialog.setName(name);
					editDialog.setValue(value);
					editDialog.setPosition(position);
					editDialog.show(getSupportFragmentManager(), "Text Dialog Tag");
	            }
	            else
	            {
	            	if (selections != null && !processing)
	            	{
			        	// The tapped row's flag is toggled, then the scan below ends selection
			        	// mode if no row is still selected.
			        	if (selections.get(position) == 1) selections.set(position, 0);
			        	else selections.set(position, 1);
			        	
			        	for (int i = 0; i < selections.size(); i++)
			        	{
			        		weAreSelecting = false;
			        		if (selections.get(i) == 1 || i > 2000)
			        		{
			        			weAreSelecting = true;
			        			break;
			        		}
			        	}
			        	// When the last flag is cleared, the add buttons come back and the move
			        	// buttons hide.
			        	if (!weAreSelecting) activateEditButtons(); 
			        	adapterSymbol.notifyDataSetChanged();
	            	}
	            }
	        }
	    });
	    
	    myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
	    {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A long press outside selection mode selects that row and switches the toolbar.
				// Inside selection mode it does nothing, but it still consumes the press.
				if (!weAreSelecting && selections != null && !processing)
				{
					selections.set(position, 1);
					adapterSymbol.notifyDataSetChanged();
					weAreSelecting = true;
					activateSelButtons();
				}
				
				// Returning true marks the long press as handled, so no tap is delivered for the
				// same touch.
				return true;
			}	    	
	    });

	    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	    myListView.setLayoutParams(linearParams);
	    
	    mainLayout.addView(myListView);
	    
	    // addItemsCustomSymbol sets dataChanged once it reaches an element, so the refresh below
	    // runs only in that case.
	    addItemsCustomSymbol();

	    // Refresh the symbol list if items were loaded...
	    
	    if (dataChanged) adapterSymbol.notifyDataSetChanged();
	}

	/**
	 * Selection-mode toolbar: delete, cancel and the four move buttons are shown, and all eight
	 * add buttons are hidden. activateEditButtons is its exact inverse, so a button added to one
	 * must also be added to the other.
	 */
	public void activateSelButtons()
	{
		deleteButton.setVisibility(View.VISIBLE);
		clearSelectionButton.setVisibility(View.VISIBLE);		
		
		lineButton.setVisibility(View.GONE);
		arcButton.setVisibility(View.GONE);
		circleButton.setVisibility(View.GONE);
		pinButton.setVisibility(View.GONE);
		filledCircleButton.setVisibility(View.GONE);
		filledArcButton.setVisibility(View.GONE);
		filledRectangleButton.setVisibility(View.GONE);
		filledTriangleButton.setVisibility(View.GONE);

		moveUpButton.setVisibility(View.VISIBLE);
		moveUpTenButton.setVisibility(View.VISIBLE);
		moveDownButton.setVisibility(View.VISIBLE);
		moveDownTenButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Edit-mode toolbar: the add buttons are shown, and the delete, cancel and move buttons are
	 * hidden.
	 */
	public void activateEditButtons()
	{
		deleteButton.setVisibility(View.GONE);
		clearSelectionButton.setVisibility(View.GONE);
	
		lineButton.setVisibility(View.VISIBLE);
		arcButton.setVisibility(View.VISIBLE);
		circleButton.setVisibility(View.VISIBLE);
		pinButton.setVisibility(View.VISIBLE);
		filledCircleButton.setVisibility(View.VISIBLE);
		filledArcButton.setVisibility(View.VISIBLE);
		filledRectangleButton.setVisibility(View.VISIBLE);
		filledTriangleButton.setVisibility(View.VISIBLE);
		
		moveUpButton.setVisibility(View.GONE);
		moveUpTenButton.setVisibility(View.GONE);
		moveDownButton.setVisibility(View.GONE);
		moveDownTenButton.setVisibility(View.GONE);
	}
	
	/**
	 * Parses the element's symbol sub into rows. Items are split on '|', and each item is split on
	 * '~' into a name and an optional value; both are trimmed, so the newline after each '|'
	 * disappears. The picture item is skipped. Nothing is loaded when the first selected element
	 * is not a Custom element.
	 */
	public void addItemsCustomSymbol()
	{	
		// With nothing selected only a toast appears and the list stays empty.
		if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null || Glob.circuit.getSelectedElements().size() == 0)
		{
			Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();        
	        return;
		}
		
		dataChanged = true;
		
		Elem circuitElement = (Elem) Glob.circuit.getSelectedElements().get(0);
		
		if (circuitElement.getName().equals("Custom element"))
		{
			Sub sub = circuitElement.getSubOfType("symbol");
			
			// The sub text is expected to hold the format that saveCustomSymbol writes.
			String[] items = sub.getValue().toString().split("\\|");
			
			if (items == null || items.length < 1) return;
			
			// Split each item into name and value; stop on a malformed item...
			for (int i = 0; i < items.length; i++)
			{
				String[] components = items[i].split("\\~");
			
				// An item containing two or more '~' splits into more than two parts and ends the
				// parse, leaving the rows added before it.
				if (components == null || (components.length != 2 && components.length != 1)) return;
			
				String name = components[0].trim();
				// An item such as "picture~" splits into one part, because split drops trailing
				// empty strings, so its value is read as empty.
				String value = components.length == 1 ? "" : components[1].trim();
				
				if (!name.equals("picture")) // We ignore picture...
				{
					// And now add this to the lists...
					namesSymbol.add(name);
					valuesSymbol.add(value);
					selections.add(0);
				}
			}
		}
	}

	private void createLayoutParameters()
	{
		// - - - - - - - - - - - - - - - - - - - - - - - -
		// The following code sections are dynamically generated:
		// mainFrame (FrameLayout)
		// 		backgroundView (RelativeLayout)
		//			layout_1 (LinearLayout) // will contain the toolbar
		//				hscrollView_1 (HorizontalScrollView)
		//					layout_2 (LinearLayout)
		//						clearSelectionButton
		//						backButton
		//				menuButton (ImageButton)
		//			mainLayout (LinearLayout) // everything else...
		// - - - - - - - - - - - - - - - - - - - - - - - -
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme only chooses icon variants. Which buttons show depends on TYPE: color, name,
		// filling and line-width buttons show for every type; model buttons show for any type
		// starting with "Custom"; label, parameter, indicator, switch and logic buttons show only
		// for "Custom element".
		String theme = sharedPref.getString("App theme", "Light");
		
		// Create the mainFrame
		mainFrame = new FrameLayout(this);
		FrameLayout.LayoutParams mainParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mainFrame.setLayoutParams(mainParam);
		
		// Add the background view
		RelativeLayout backgroundView = new RelativeLayout(this);
		FrameLayout.LayoutParams backgroundViewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		backgroundView.setLayoutParams(backgroundViewParams);
		backgroundView.setBackgroundColor(barColor);
		mainFrame.addView(backgroundView);
		
		// Create the first layout_1 (for the toolbar)
		final LinearLayout layout_1 = new LinearLayout(this);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params1.setMargins(Glob.dp(0), Glob.dp(0), Glob.dp(0), Glob.dp(0));
		params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout_1.setLayoutParams(params1);
		layout_1.setId(Glob.generateViewId());
		backgroundView.addView(layout_1);
		
		// Create a HorizontalScrollView for the buttons
		final HorizontalScrollView hscrollView_1 = new HorizontalScrollView(this);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f); // width = 0 and weight = 1.0f means width = all remaining space
		hscrollView_1.setLayoutParams(params2);
		hscrollView_1.setId(Glob.generateViewId());
		layout_1.addView(hscrollView_1);
		
		// Create the second layout_2 (horizontal, for the buttons)
		final LinearLayout layout_2 = new LinearLayout(this);
		FrameLayout.LayoutParams params2b = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout_2.setOrientation(LinearLayout.HORIZONTAL);
		layout_2.setLayoutParams(params2b);
		layout_2.setBackgroundColor(barColor);
		hscrollView_1.addView(layout_2);
		
		// Add the menu button (Popup menu)
		final ImageButton menuButton = new ImageButton(this);
		LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params5.setMargins(0, 0, 0, 0);
		menuButton.setLayoutParams(params5);
		menuButton.setId(Glob.generateViewId());
		menuButton.setImageResource(toolbarMenuImage);
		menuButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
		menuButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Unlike the buttons made by createImageButton, this button's idle background is barColor
		// rather than transparent.
		menuButton.setBackground(Glob.makeColorSelector(barColor, Color.parseColor(buttonPressedColor)));
		
		// Show the Popup menu when pressing the menuButton
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The popup mirrors the toolbar: each entry is added only while its button is
				// visible, which also reaches buttons scrolled out of view in the toolbar. Each
				// entry carries a fixed English condensed title used to identify it, while the
				// shown title is localized.
				PopupMenu popup = new PopupMenu(SetCustomActivity.this, view); 
				
				// Add the menu items depending on which buttons are visible
				if (symbolColorButton != null  &&	symbolColorButton.getVisibility() == View.VISIBLE) {
					// The bold "Add" entry appears together with the add actions. The click
					// handler has no branch for it, so choosing it only closes the menu.
					SpannableString spanString = new SpannableString(getResources().getString(R.string.Add));
		        	spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					popup.getMenu().add(spanString).setTitleCondensed("Add");
				}
				if (deleteButton != null  &&	deleteButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Delete)).setTitleCondensed("Delete");
				if (clearSelectionButton != null  && clearSelectionButton.getVisibility() == View.VISIBLE) 
					popup.getMenu().add(getResources().getString(R.string.Cancel_selection)).setTitleCondensed("Cancel selection");
				if (backButton != null && backButton.getVisibility() == View.VISIBLE) 
					popup.getMenu().add(getResources().getString(R.string.Back)).setTitleCondensed("Back");
				if (labelButton != null  &&	labelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Label)).setTitleCondensed("Label");
				if (paramButton != null  &&	paramButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Parameter)).setTitleCondensed("Parameter");
				if (labelParamButton != null  &&	labelParamButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Label_and_parameter)).setTitleCondensed("Label and parameter");
				if (modelParamButton != null  &&	modelParamButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Model_parameter)).setTitleCondensed("Model parameter");
				if (labelModelParamButton != null  &&	labelModelParamButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Label_and_model_parameter)).setTitleCondensed("Label and model parameter");
				if (sourceParamButton != null  &&	sourceParamButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Source_parameter)).setTitleCondensed("Source parameter");
				
				if (symbolColorButton != null  &&	symbolColorButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Symbol_color)).setTitleCondensed("Symbol color");
				if (fillColorButton != null  &&	fillColorButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Fill_color)).setTitleCondensed("Fill color");
				if (customNameButton != null  &&	customNameButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Custom_name)).setTitleCondensed("Custom name");
				if (forceFillingButton != null  &&	forceFillingButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Force_filling)).setTitleCondensed("Force filling");
				if (lineWidthButton != null  &&	lineWidthButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Line_width)).setTitleCondensed("Line width");
				if (voltageIndicatorButton != null  &&	voltageIndicatorButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Voltage_indicator)).setTitleCondensed("Voltage indicator");
				if (voltageDropIndicatorButton != null  &&	voltageDropIndicatorButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Voltage_drop_indicator)).setTitleCondensed("Voltage drop indicator");
				if (currentIndicatorButton != null  &&	currentIndicatorButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Current_indicator)).setTitleCondensed("Current indicator");
				if (diodeModelButton != null  &&	diodeModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Diode_model)).setTitleCondensed("Diode model");
				if (zenerModelButton != null  &&	zenerModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Zener_diode_model)).setTitleCondensed("Zener diode model");
				if (ledModelButton != null  &&	ledModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.LED_model)).setTitleCondensed("LED model");
				if (npnModelButton != null  &&	npnModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.NPN_transistor_model)).setTitleCondensed("NPN transistor model");
				if (pnpModelButton != null  &&	pnpModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.PNP_transistor_model)).setTitleCondensed("PNP transistor model");
				if (njfetModelButton != null  &&	njfetModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.NJFET_model)).setTitleCondensed("NJFET model");
				if (pjfetModelButton != null  &&	pjfetModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.PJFET_model)).setTitleCondensed("PJFET model");
				if (nmosModelButton != null  &&	nmosModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.NMOS_transistor_model)).setTitleCondensed("NMOS transistor model");
				if (pmosModelButton != null  &&	pmosModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.PMOS_transistor_model)).setTitleCondensed("PMOS transistor model");
				if (digitalTechnologyButton != null  &&	digitalTechnologyButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Digital_technology)).setTitleCondensed("Digital technology");
				if (switchElementButton != null  &&	switchElementButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Switch_element)).setTitleCondensed("Switch element");
				if (logicEffectsButton != null  &&	logicEffectsButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Logic_IC_effects)).setTitleCondensed("Logic effects");
				if (moveDownButton != null  &&	moveDownButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Move_downwards)).setTitleCondensed("Move downwards");
				if (moveDownTenButton != null  &&	moveDownTenButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Move_down_10_positions)).setTitleCondensed("Move down 10 positions");
				if (moveUpButton != null  &&	moveUpButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Move_upwards)).setTitleCondensed("Move upwards");
				if (moveUpTenButton != null  &&	moveUpTenButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Move_up_10_positions)).setTitleCondensed("Move up 10 positions");

				// Register the click listener
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Dispatch uses the condensed titles set above, which do not change with
						// the language. Each branch calls the same method as the matching toolbar
						// button, so menu and toolbar behave alike.
						String menuItemTitle = (String) item.getTitleCondensed();
						
						if (menuItemTitle != null && menuItemTitle.equals("Delete")) {
							deleteItems();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Cancel selection")) {
							clearSelection();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Back")) {
							previousPage();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Label")) {
							addLabel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Parameter")) {
							addParameter();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Label and parameter")) {
							addLabelAndParameter();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Model parameter")) {
							addModelParameter();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Label and model parameter")) {
							addLabelAndModelParameter();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Source parameter")) {
							addSourceParameter();
						}
						
						else if (menuItemTitle != null && menuItemTitle.equals("Symbol color")) {
							addSymbolColor();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Fill color")) {
							addFillColor();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Custom name")) {
							addCustomName();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Force filling")) {
							addForceFilling();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Line width")) {
							addLineWidth();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Diode model")) {
							addDiodeModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Zener diode model")) {
							addZenerModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("LED model")) {
							addLedModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("NPN transistor model")) {
							addNpnModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("PNP transistor model")) {
							addPnpModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Digital technology")) {
							addDigitalTechnology();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("NJFET model")) {
							addNjfetModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("PJFET model")) {
							addPjfetModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("NMOS transistor model")) {
							addNmosModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("PMOS transistor model")) {
							addPmosModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Switch element")) {
							addSwitchElement();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Logic effects")) {
							addLogicEffects();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Voltage indicator")) {
							addVoltageIndicator();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Voltage drop indicator")) {
							addVoltageDropIndicator();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Current indicator")) {
							addCurrentIndicator();
						}
						
						else if (menuItemTitle != null && menuItemTitle.equals("Move downwards")) {
							moveDownParameters(1);
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Move down 10 positions")) {
							moveDownParameters(10);
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Move upwards")) {
							moveUpParameters(1);
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Move up 10 positions")) {
							moveUpParameters(10);
						}

						// Every click is reported as handled, including one that matched no
						// branch.
						return true;
					}
				});
				
				// Show the created popup menu
				popup.show();
			}
		});
		layout_1.addView(menuButton);
		
		
		/* Create secondary layout for the rest of the elements... */
		
		// Create the second linear layout (mainLayout); everything will be placed here
		mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(0, Glob.dp(0), 0, Glob.dp(5));
		
		// Add mainLayout into the background view, below the toolbar (layout_1)
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Placing mainLayout BELOW layout_1 keeps the list from sliding under the toolbar.
		params4.addRule(RelativeLayout.BELOW, layout_1.getId());
		mainLayout.setLayoutParams(params4);
		backgroundView.addView(mainLayout);
		
		
		/* Customized: add static buttons... */
		// Add delete button 
		deleteButton = createImageButton(theme, R.drawable.ic_menu_delete, R.drawable.ic_menu_delete_black, getResources().getString(R.string.Delete));
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				deleteItems();
			}
		});
		layout_2.addView(deleteButton);
		deleteButton.setVisibility(View.GONE);
		
		// Add clear selection button
		clearSelectionButton = createImageButton(theme, R.drawable.ic_menu_close_clear_cancel, R.drawable.ic_menu_close_clear_cancel, getResources().getString(R.string.Cancel_selection));
		clearSelectionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				clearSelection();
			}
		});
		layout_2.addView(clearSelectionButton);
		clearSelectionButton.setVisibility(View.GONE);
		
		// Add back button 
		backButton = createImageButton(theme, R.drawable.ic_menu_back, R.drawable.ic_menu_back_black, getResources().getString(R.string.Previous_Page));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				previousPage();
			}
		});
		layout_2.addView(backButton);
		backButton.setVisibility(View.GONE);
		
		
		
		/* Label and parameter (ident) buttons */
		labelButton = new Button(this);	
		// Text buttons for the label and parameter templates share one look and start hidden.
		// Their final visibility is set at the end of this method and by the activate methods.
		LinearLayout.LayoutParams params_button1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_button1.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
		params_button1.gravity = Gravity.CENTER_HORIZONTAL;
		labelButton.setLayoutParams(params_button1);
		labelButton.setText("L");
		labelButton.setPadding(Glob.dp(15), Glob.dp(12), Glob.dp(15), Glob.dp(12));
		labelButton.setMinHeight(Glob.dp(15));
		labelButton.setMinimumHeight(Glob.dp(15));
		labelButton.setMinWidth(Glob.dp(15));
		labelButton.setMinimumWidth(Glob.dp(15));
		labelButton.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		labelButton.setTextColor(Color.argb(255, 80, 80, 80));
		labelButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor), Color.parseColor(buttonPressedColor)));
		labelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addLabel();
			}
		});
		layout_2.addView(labelButton);
		labelButton.setVisibility(View.GONE);
		
		
		paramButton = new Button(this);	
		LinearLayout.LayoutParams params_button2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_button2.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
		params_button2.gravity = Gravity.CENTER_HORIZONTAL;
		paramButton.setLayoutParams(params_button2);
		paramButton.setText("P");
		paramButton.setPadding(Glob.dp(15), Glob.dp(12), Glob.dp(15), Glob.dp(12));
		paramButton.setMinHeight(Glob.dp(15));
		paramButton.setMinimumHeight(Glob.dp(15));
		paramButton.setMinWidth(Glob.dp(15));
		paramButton.setMinimumWidth(Glob.dp(15));
		paramButton.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		paramButton.setTextColor(Color.argb(255, 80, 80, 80));
		paramButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor), Color.parseColor(buttonPressedColor)));
		paramButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addParameter();
			}
		});
		layout_2.addView(paramButton);
		paramButton.setVisibility(View.GONE);
		
		
		labelParamButton = new Button(this);	
		LinearLayout.LayoutParams params_button3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_button3.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
		params_button3.gravity = Gravity.CENTER_HORIZONTAL;
		labelParamButton.setLayoutParams(params_button3);
		labelParamButton.setText("L+P");
		labelParamButton.setPadding(Glob.dp(15), Glob.dp(12), Glob.dp(15), Glob.dp(12));
		labelParamButton.setMinHeight(Glob.dp(15));
		labelParamButton.setMinimumHeight(Glob.dp(15));
		labelParamButton.setMinWidth(Glob.dp(15));
		labelParamButton.setMinimumWidth(Glob.dp(15));
		labelParamButton.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		labelParamButton.setTextColor(Color.argb(255, 80, 80, 80));
		labelParamButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor), Color.parseColor(buttonPressedColor)));
		labelParamButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addLabelAndParameter();
			}
		});
		layout_2.addView(labelParamButton);
		labelParamButton.setVisibility(View.GONE);
		
		
		modelParamButton = new Button(this);	
		LinearLayout.LayoutParams params_button4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_button4.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
		params_button4.gravity = Gravity.CENTER_HORIZONTAL;
		modelParamButton.setLayoutParams(params_button4);
		modelParamButton.setText("MP");
		modelParamButton.setPadding(Glob.dp(15), Glob.dp(12), Glob.dp(15), Glob.dp(12));
		modelParamButton.setMinHeight(Glob.dp(15));
		modelParamButton.setMinimumHeight(Glob.dp(15));
		modelParamButton.setMinWidth(Glob.dp(15));
		modelParamButton.setMinimumWidth(Glob.dp(15));
		modelParamButton.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		modelParamButton.setTextColor(Color.argb(255, 80, 80, 80));
		modelParamButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor), Color.parseColor(buttonPressedColor)));
		modelParamButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addModelParameter();
			}
		});
		layout_2.addView(modelParamButton);
		modelParamButton.setVisibility(View.GONE);
		
		
		labelModelParamButton = new Button(this);	
		LinearLayout.LayoutParams params_button5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_button5.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
		params_button5.gravity = Gravity.CENTER_HORIZONTAL;
		labelModelParamButton.setLayoutParams(params_button5);
		labelModelParamButton.setText("L+MP");
		labelModelParamButton.setPadding(Glob.dp(15), Glob.dp(12), Glob.dp(15), Glob.dp(12));
		labelModelParamButton.setMinHeight(Glob.dp(15));
		labelModelParamButton.setMinimumHeight(Glob.dp(15));
		labelModelParamButton.setMinWidth(Glob.dp(15));
		labelModelParamButton.setMinimumWidth(Glob.dp(15));
		labelModelParamButton.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		labelModelParamButton.setTextColor(Color.argb(255, 80, 80, 80));
		labelModelParamButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor), Color.parseColor(buttonPressedColor)));
		labelModelParamButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addLabelAndModelParameter();
			}
		});
		layout_2.addView(labelModelParamButton);
		labelModelParamButton.setVisibility(View.GONE);
		
		
		sourceParamButton = new Button(this);	
		LinearLayout.LayoutParams params_button6 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_button6.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
		params_button6.gravity = Gravity.CENTER_HORIZONTAL;
		sourceParamButton.setLayoutParams(params_button6);
		sourceParamButton.setText("SP");
		sourceParamButton.setPadding(Glob.dp(15), Glob.dp(12), Glob.dp(15), Glob.dp(12));
		sourceParamButton.setMinHeight(Glob.dp(15));
		sourceParamButton.setMinimumHeight(Glob.dp(15));
		sourceParamButton.setMinWidth(Glob.dp(15));
		sourceParamButton.setMinimumWidth(Glob.dp(15));
		sourceParamButton.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		sourceParamButton.setTextColor(Color.argb(255, 80, 80, 80));
		sourceParamButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor), Color.parseColor(buttonPressedColor)));
		sourceParamButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addSourceParameter();
			}
		});
		layout_2.addView(sourceParamButton);
		sourceParamButton.setVisibility(View.GONE);
		
		
		// Add set symbol color button
		symbolColorButton = createImageButton(theme, R.drawable.ic_menu_symbol_color, R.drawable.ic_menu_symbol_color_black, getResources().getString(R.string.Symbol_color));
		symbolColorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addSymbolColor();
			}
		});
		layout_2.addView(symbolColorButton);
		
		// Add set fill color button
		fillColorButton = createImageButton(theme, R.drawable.ic_menu_fill_color, R.drawable.ic_menu_fill_color_black, getResources().getString(R.string.Fill_color));
		fillColorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addFillColor();
			}
		});
		layout_2.addView(fillColorButton);
		
		// Add set custom name button
		customNameButton = createImageButton(theme, R.drawable.ic_menu_custom_name, R.drawable.ic_menu_custom_name_black, getResources().getString(R.string.Custom_name));
		customNameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addCustomName();
			}
		});
		layout_2.addView(customNameButton);
		
		// Add set force filling button
		forceFillingButton = createImageButton(theme, R.drawable.ic_menu_force_filling, R.drawable.ic_menu_force_filling_black, getResources().getString(R.string.Force_filling));
		forceFillingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addForceFilling();
			}
		});
		layout_2.addView(forceFillingButton);
		
		// Add set line width button
		lineWidthButton = createImageButton(theme, R.drawable.ic_menu_line_width, R.drawable.ic_menu_line_width_black, getResources().getString(R.string.Line_width));
		lineWidthButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addLineWidth();
			}
		});
		layout_2.addView(lineWidthButton);
		
		// Add voltage indicator button
		voltageIndicatorButton = createImageButton(theme, R.drawable.ic_menu_volt_indicator, R.drawable.ic_menu_volt_indicator_black, getResources().getString(R.string.Voltage_indicator));
		voltageIndicatorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addVoltageIndicator();
			}
		});
		layout_2.addView(voltageIndicatorButton);
		voltageIndicatorButton.setVisibility(View.GONE);
		// The indicator buttons appear only when TYPE is exactly "Custom element".
		if (type != null && type.equals("Custom element"))
			voltageIndicatorButton.setVisibility(View.VISIBLE);
		
		// Add voltage drop indicator button
		voltageDropIndicatorButton = createImageButton(theme, R.drawable.ic_menu_volt_drop_indicator, R.drawable.ic_menu_volt_drop_indicator_black, getResources().getString(R.string.Voltage_drop_indicator));
		voltageDropIndicatorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addVoltageDropIndicator();
			}
		});
		layout_2.addView(voltageDropIndicatorButton);
		voltageDropIndicatorButton.setVisibility(View.GONE);
		if (type != null && type.equals("Custom element"))
			voltageDropIndicatorButton.setVisibility(View.VISIBLE);
		
		// Add current indicator button
		currentIndicatorButton = createImageButton(theme, R.drawable.ic_menu_current_indicator, R.drawable.ic_menu_current_indicator_black, getResources().getString(R.string.Current_indicator));
		currentIndicatorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addCurrentIndicator();
			}
		});
		layout_2.addView(currentIndicatorButton);
		currentIndicatorButton.setVisibility(View.GONE);
		if (type != null && type.equals("Custom element"))
			currentIndicatorButton.setVisibility(View.VISIBLE);
		
		// Add diode model button
		diodeModelButton = createImageButton(theme, R.drawable.ic_elem_diode, R.drawable.ic_elem_diode_black, getResources().getString(R.string.Diode_model));
		diodeModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addDiodeModel();
			}
		});
		layout_2.addView(diodeModelButton);
		diodeModelButton.setVisibility(View.GONE);
		// Model buttons appear for any TYPE that starts with "Custom".
		if (type != null && type.startsWith("Custom"))
			diodeModelButton.setVisibility(View.VISIBLE);
		
		// Add Zener diode model button
		zenerModelButton = createImageButton(theme, R.drawable.ic_elem_zener, R.drawable.ic_elem_zener_black, getResources().getString(R.string.Zener_diode_model));
		zenerModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addZenerModel();
			}
		});
		layout_2.addView(zenerModelButton);
		zenerModelButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			zenerModelButton.setVisibility(View.VISIBLE);
		
		// Add LED model button
		ledModelButton = createImageButton(theme, R.drawable.ic_elem_led, R.drawable.ic_elem_led_black, getResources().getString(R.string.LED_model));
		ledModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addLedModel();
			}
		});
		layout_2.addView(ledModelButton);
		ledModelButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			ledModelButton.setVisibility(View.VISIBLE);
		
		// Add NPN model button
		npnModelButton = createImageButton(theme, R.drawable.ic_elem_npn, R.drawable.ic_elem_npn_black, getResources().getString(R.string.NPN_transistor_model));
		npnModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addNpnModel();
			}
		});
		layout_2.addView(npnModelButton);
		npnModelButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			npnModelButton.setVisibility(View.VISIBLE);
		
		// Add PNP model button
		pnpModelButton = createImageButton(theme, R.drawable.ic_elem_pnp, R.drawable.ic_elem_pnp_black, getResources().getString(R.string.PNP_transistor_model));
		pnpModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addPnpModel();
			}
		});
		layout_2.addView(pnpModelButton);
		pnpModelButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			pnpModelButton.setVisibility(View.VISIBLE);
		
		// Add NMOS model button
		nmosModelButton = createImageButton(theme, R.drawable.ic_elem_nmos, R.drawable.ic_elem_nmos_black, getResources().getString(R.string.NMOS_transistor_model));
		nmosModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addNmosModel();
			}
		});
		layout_2.addView(nmosModelButton);
		nmosModelButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			nmosModelButton.setVisibility(View.VISIBLE);
		
		// Add PMOS model button
		pmosModelButton = createImageButton(theme, R.drawable.ic_elem_pmos, R.drawable.ic_elem_pmos_black, getResources().getString(R.string.PMOS_transistor_model));
		pmosModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addPmosModel();
			}
		});
		layout_2.addView(pmosModelButton);
		pmosModelButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			pmosModelButton.setVisibility(View.VISIBLE);
		
		// Add NJFET model button
		njfetModelButton = createImageButton(theme, R.drawable.ic_elem_njfet, R.drawable.ic_elem_njfet_black, getResources().getString(R.string.NJFET_model));
		njfetModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addNjfetModel();
			}
		});
		layout_2.addView(njfetModelButton);
		njfetModelButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			njfetModelButton.setVisibility(View.VISIBLE);
		
		// Add PJFET model button
		pjfetModelButton = createImageButton(theme, R.drawable.ic_elem_pjfet, R.drawable.ic_elem_pjfet_black, getResources().getString(R.string.PJFET_model));
		pjfetModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addPjfetModel();
			}
		});
		layout_2.addView(pjfetModelButton);
		pjfetModelButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			pjfetModelButton.setVisibility(View.VISIBLE);
		
		// Add digital technology button
		digitalTechnologyButton = createImageButton(theme, R.drawable.ic_elem_nand, R.drawable.ic_elem_nand_black, getResources().getString(R.string.Digital_technology));
		digitalTechnologyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addDigitalTechnology();
			}
		});
		layout_2.addView(digitalTechnologyButton);
		digitalTechnologyButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			digitalTechnologyButton.setVisibility(View.VISIBLE);
		
		// Add switch element button
		switchElementButton = createImageButton(theme, R.drawable.ic_menu_pointing, R.drawable.ic_menu_pointing_black, getResources().getString(R.string.Switch_element));
		switchElementButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addSwitchElement();
			}
		});
		layout_2.addView(switchElementButton);
		switchElementButton.setVisibility(View.GONE);
		// The switch and logic-effects buttons need TYPE to be exactly "Custom element", like the
		// indicators.
		if (type != null && type.equals("Custom element"))
			switchElementButton.setVisibility(View.VISIBLE);
		
		// Add logic effects button
		logicEffectsButton = createImageButton(theme, R.drawable.ic_menu_states, R.drawable.ic_menu_states, getResources().getString(R.string.Logic_IC_effects));
		logicEffectsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addLogicEffects();
			}
		});
		layout_2.addView(logicEffectsButton);
		logicEffectsButton.setVisibility(View.GONE);
		if (type != null && type.equals("Custom element"))
			logicEffectsButton.setVisibility(View.VISIBLE);
		
		// Add move up button
		moveUpButton = createImageButton(theme, R.drawable.ic_menu_up, R.drawable.ic_menu_up_black, getResources().getString(R.string.Move_upwards));
		// The move buttons start hidden; activateSelParametersButtons shows them once a record is
		// selected.
		moveUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				moveUpParameters(1);
			}
		});
		layout_2.addView(moveUpButton);
		moveUpButton.setVisibility(View.GONE);
		
		// Add move up 10 button
		moveUpTenButton = createImageButton(theme, R.drawable.ic_menu_up_ten, R.drawable.ic_menu_up_ten_black, getResources().getString(R.string.Move_up_10_positions));
		moveUpTenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				moveUpParameters(10);
			}
		});
		layout_2.addView(moveUpTenButton);
		moveUpTenButton.setVisibility(View.GONE);
		
		// Add move down button
		moveDownButton = createImageButton(theme, R.drawable.ic_menu_down, R.drawable.ic_menu_down_black, getResources().getString(R.string.Move_downwards));
		moveDownButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				moveDownParameters(1);
			}
		});
		layout_2.addView(moveDownButton);
		moveDownButton.setVisibility(View.GONE);
		
		// Add move down 10 button
		moveDownTenButton = createImageButton(theme, R.drawable.ic_menu_down_ten, R.drawable.ic_menu_down_ten_black, getResources().getString(R.string.Move_down_10_positions));
		moveDownTenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				moveDownParameters(10);
			}
		});
		layout_2.addView(moveDownTenButton);
		moveDownTenButton.setVisibility(View.GONE);
		
		// The label and parameter buttons follow the same "Custom element" rule that
		// activateEditParametersButtons applies later.
		if (type != null && type.equals("Custom element")) {
			labelButton.setVisibility(View.VISIBLE);
			paramButton.setVisibility(View.VISIBLE);
			labelParamButton.setVisibility(View.VISIBLE);
			modelParamButton.setVisibility(View.VISIBLE);
			labelModelParamButton.setVisibility(View.VISIBLE);
			sourceParamButton.setVisibility(View.VISIBLE);
		}
		
		
		
	}

    /**
     * Removes the selected parameter records from all six parallel lists and saves. Records of
     * type origin and rows showing Refdes stay in the list with their flag cleared, so selection
     * mode still ends. When a removed record's type is in typeIsSignificant, the save also calls
     * setUserOrigin.
     */
    private void deleteItems()
    {
        // All six lists must exist; they are created together by showFilesParameters.
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (!weAreSelecting)
            return;
        if (processing)
            return;
        // The flag stays set until the save below has finished rewriting the element.
        processing = true;

        // daca s-a selectat, ne uitam sa stergem (Refdes si originea nu se sterg, doar se debifeaza)
        boolean wereCustomParameters = false;
        // Rows are visited from the last to the first, so each removal leaves the indexes of
        // unvisited rows unchanged.
        for (int i = selections.size() - 1; i >= 0; i--)
        {
            if (selections.get(i) == 1)
            {
                // The check uses the shown value and the type, which addItemsParameters filled
                // from the record's own fields.
                if (valuesSymbol.get(i).equals("Refdes") || typesSymbol.get(i).equals("origin"))
                    selections.set(i, 0);
                else
                {
                    // A single significant removal is enough to request the origin call in the
                    // save.
                    if (typeIsSignificant(typesSymbol.get(i)))
                        wereCustomParameters = true;
                    selections.remove(i);
                    namesSymbol.remove(i);
                    valuesSymbol.remove(i);
                    realValuesSymbol.remove(i);
                    titlesSymbol.remove(i);
                    typesSymbol.remove(i);
                }
            }
        }

        weAreSelecting = false;
        // Every row is now either unflagged or gone, so the toolbar returns to edit mode.
        activateEditParametersButtons();

        // Writes the remaining records back into the element as one text.
        saveParameters(wereCustomParameters);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Clears every flag without changing any record. Nothing is saved, because the element's text
     * is unchanged.
     */
    private void clearSelection()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (!weAreSelecting)
            return;
        if (processing)
            return;
        processing = true;

        // debifez bifele
        for (int i = 0; i < selections.size(); i++)
            selections.set(i, 0);

        weAreSelecting = false;
        activateEditParametersButtons();

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Same shift rule as moveUpSymbols, applied to all six parameter lists: one step for the whole
     * selection, capped by the topmost selected index. When any record moves, wereCustomParameters
     * is set, so the save also calls setUserOrigin.
     */
    private void moveUpParameters(int np)
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (!weAreSelecting)
            return;
        if (processing)
            return;
        processing = true;

        // ne uitam la max deplasarea in sus
        int maximumUpShift = 0;
        // Only the first selected index matters for the cap, so the scan stops there.
        for (int i = 0; i < selections.size(); i++)
            if (selections.get(i) == 1)
        {
            // maxim 'np' pasi in sus, dar nu mai mult decat numarul elementelor de mai sus
            maximumUpShift = Math.min(np, i);
            break;
        }

        // mutam elementele in sus
        boolean wereCustomParameters = false;
        // Top-down order means a target slot is already vacated by the selected row above it
        // before the next row moves.
        for (int i = 0 ; i < selections.size(); i++)
            if (selections.get(i) == 1)
        {
            // poate fi mutat, isi poate schimba pozitia deasupra
            int newIndex = i - maximumUpShift;
            // A still-selected target blocks the move. This is also why a step of 0 moves nothing.
            if (newIndex >= 0 && selections.get(newIndex) == 0)
            {
                // se face mutarea
                // bifa
                int tempSel = selections.get(i);
                selections.remove(i);
                selections.add(newIndex, tempSel);
                // template-ul
                String temp = namesSymbol.get(i);
                namesSymbol.remove(i);
                namesSymbol.add(newIndex, temp);
                // real values
                temp = realValuesSymbol.get(i);
                realValuesSymbol.remove(i);
                realValuesSymbol.add(newIndex, temp);
                // values
                temp = valuesSymbol.get(i);
                valuesSymbol.remove(i);
                valuesSymbol.add(newIndex, temp);
                // titles
                temp = titlesSymbol.get(i);
                titlesSymbol.remove(i);
                titlesSymbol.add(newIndex, temp);
                // type
                temp = typesSymbol.get(i);
                typesSymbol.remove(i);
                typesSymbol.add(newIndex, temp);

                // Set for any moved record, whatever its type.
                wereCustomParameters = true;
            }
        }

        // Saving rewrites the element's text in the new record order.
        saveParameters(wereCustomParameters);

        processing = false;
        adapterSymbol.notifyDataSetChanged();

    }

    /**
     * Mirror of moveUpParameters: the step is capped by the distance from the last selected record
     * to the end, and records are moved bottom-up. It always saves with false, so no setUserOrigin
     * call is made even when records moved.
     */
    private void moveDownParameters(int np)
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (!weAreSelecting)
            return;
        if (processing)
            return;
        processing = true;

        // ne uitam la max deplasarea in jos
        int maximumDownShift = 0;
        // Only the last selected index matters for the cap, so the scan stops there.
        for (int i = selections.size() - 1; i >= 0; i--)
            if (selections.get(i) == 1)
            {
                // maxim 'np' pasi in jos, dar nu mai mult decat numarul elementelor de mai jos
                maximumDownShift = Math.min(np, selections.size() - 1 - i);
                break;
            }

        // mutam elementele in jos
        for (int i = selections.size() - 1; i >= 0; i--)
            if (selections.get(i) == 1)
            {
                // poate fi mutat, isi poate schimba pozitia dedesupt
                int newIndex = i + maximumDownShift;
                // The target must exist and must not be selected; otherwise this record stays in
                // place.
                if (newIndex < selections.size() && selections.get(newIndex) == 0)
                {
                    // se face mutarea
                    // bifa
                    int tempSel = selections.get(i);
                    selections.remove(i);
                    // After the remove the list is one shorter, so a target equal to its size
                    // means the record is appended. The same test repeats for each of the six
                    // lists to keep them aligned.
                    if (newIndex == selections.size())
                        selections.add(tempSel);
                    else
                        selections.add(newIndex, tempSel);
                    // template-ul
                    String temp = namesSymbol.get(i);
                    namesSymbol.remove(i);
                    if (newIndex == namesSymbol.size())
                        namesSymbol.add(temp);
                    else
                        namesSymbol.add(newIndex, temp);
                    // real values
                    temp = realValuesSymbol.get(i);
                    realValuesSymbol.remove(i);
                    if (newIndex == realValuesSymbol.size())
                        realValuesSymbol.add(temp);
                    else
                        realValuesSymbol.add(newIndex, temp);
                    // values
                    temp = valuesSymbol.get(i);
                    valuesSymbol.remove(i);
                    if (newIndex == valuesSymbol.size())
                        valuesSymbol.add(temp);
                    else
                        valuesSymbol.add(newIndex, temp);
                    // titles
                    temp = titlesSymbol.get(i);
                    titlesSymbol.remove(i);
                    if (newIndex == titlesSymbol.size())
                        titlesSymbol.add(temp);
                    else
                        titlesSymbol.add(newIndex, temp);
                    // type
                    temp = typesSymbol.get(i);
                    typesSymbol.remove(i);
                    if (newIndex == typesSymbol.size())
                        typesSymbol.add(temp);
                    else
                        typesSymbol.add(newIndex, temp);
                }
            }

        // The reordered records are joined and written back in their new order.
        saveParameters(false);

        processing = false;
        adapterSymbol.notifyDataSetChanged();

    }

    /**
     * Leaves the tag page: it drops the tag list view, restores the record-list toolbar, and
     * rebuilds the record list from the element's saved text. Edits show up afterwards only if
     * saveTag stored them.
     */
    private void previousPage()
    {
        // Going back during a save could rebuild the lists from half-written data, so the call is
        // ignored while processing.
        if (processing)
            return;

        // scoatem pagina curenta
        mainLayout.removeView(myListView);
        // Clearing the fields lets showFilesParameters create and register a fresh list view and
        // adapter.
        myListView = null;
        adapterSymbol = null;

        // punem butoanele vechi
        activateEditParametersButtons();

        // aratam pagina cu parametrii fisierelor
        showFilesParameters();
    }

    /**
     * Appends a label record with default display settings under the lowest free subelement title,
     * and saves. Like every add method, it needs edit mode and no running edit, and it refuses
     * with a toast when no title from subelement1 to subelement999 is free.
     */
    private void addLabel()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        // The title must be picked before anything is added, so a failure leaves all six lists
        // unchanged.
        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        // The flag is set only once the record is sure to be added.
        processing = true;

        // adaugam labelul, liber
        Sub sub = Glob.settings.getSubOfName("Main");
        String textColor;
        // The label color follows the canvas text color from the main settings when that value is
        // a valid color string; otherwise a fixed fallback color is used.
        if (Glob.isColor(sub.getCanvasTextColor().toString()))
            textColor = sub.getCanvasTextColor().toString();
        else
            textColor = "#ff000000";
        namesSymbol.add("label");
        valuesSymbol.add("Label name");
        // A record is a '|'-separated list of tag~value pairs, and the newline after each '|' is
        // trimmed away by the readers. The positions, rotations and anchors tags each hold eight
        // entries, which the tag editor titles as the four rotations and their four flipped forms.
        realValuesSymbol.add(String.format(Locale.ROOT, "type~label-custom|\n" +
                "title~%s|\n" +
                "name~Label name|\n" +
                "editable~yes|\n" +
                "constant~V-param|\n" +
                "positions~(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)|\n" +
                "rotations~0 270 180 90 0 270 180 90|\n" +
                "anchors~1 8 4 7 1 8 4 7|\n" +
                "text~text|\n" +
                "showText~yes|\n" +
                "showBox~no|\n" +
                "scale~1|\n" +
                "rotation~0|\n" +
                "shift~(0 0)|\n" +
                "alignment~Default|\n" +
                "font~Sans Normal|\n" +
                "foregroundColor~%s|\n" +
                "backgroundColor~#ffdddddd|\n" +
                "roundedBox~no", newTitle, textColor));
        // titlesSymbol and typesSymbol must match the title and type tags inside the record,
        // because setTag finds the record's name tag by both.
        titlesSymbol.add(newTitle);
        typesSymbol.add("label-custom");
        selections.add(0);

        // true: label records are among the types for which the save also calls setUserOrigin.
        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Appends a parameter record that holds a value, a unit and a min/max range, under the lowest
     * free subelement title.
     */
    private void addParameter()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam parametrul, liber
        namesSymbol.add("parameter");
        valuesSymbol.add("Parameter name");
        // The unit starts with a space, the form setTag produces for a base unit without a prefix.
        realValuesSymbol.add(String.format(Locale.ROOT, "type~param-custom|\n" +
                "title~%s|\n" +
                "name~Parameter name|\n" +
                "text~text|\n" +
                "value~1|\n" +
                "unit~ V|\n" +
                "minValue~-1E17|\n" +
                "maxValue~1E17", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("param-custom");
        selections.add(0);

        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Appends one record that combines all label tags with the parameter's value, unit and range
     * tags.
     */
    private void addLabelAndParameter()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam labelul, liber
        Sub sub = Glob.settings.getSubOfName("Main");
        String textColor;
        if (Glob.isColor(sub.getCanvasTextColor().toString()))
            textColor = sub.getCanvasTextColor().toString();
        else
            textColor = "#ff000000";
        namesSymbol.add("label + parameter");
        valuesSymbol.add("Label name");
        // Label tags come first, then the parameter tags; the readers depend only on type, title
        // and name being the first three fields.
        realValuesSymbol.add(String.format(Locale.ROOT, "type~label-param-custom|\n" +
                "title~%s|\n" +
                "name~Label name|\n" +
                "editable~yes|\n" +
                "constant~V-param|\n" +
                "positions~(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)|\n" +
                "rotations~0 270 180 90 0 270 180 90|\n" +
                "anchors~1 8 4 7 1 8 4 7|\n" +
                "text~text|\n" +
                "showText~yes|\n" +
                "showBox~no|\n" +
                "scale~1|\n" +
                "rotation~0|\n" +
                "shift~(0 0)|\n" +
                "alignment~Default|\n" +
                "font~Sans Normal|\n" +
                "foregroundColor~%s|\n" +
                "backgroundColor~#ffdddddd|\n" +
                "roundedBox~no|\n" +
                "value~1|\n" +
                "unit~ V|\n" +
                "minValue~-1E17|\n" +
                "maxValue~1E17", newTitle, textColor));
        titlesSymbol.add(newTitle);
        typesSymbol.add("label-param-custom");
        selections.add(0);

        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Appends a parameter record with an extra modelName tag, whose value setTag accepts without
     * checking.
     */
    private void addModelParameter()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam parametrul, liber
        namesSymbol.add("modelParameter");
        valuesSymbol.add("Parameter name");
        // Same tags as a plain parameter, plus modelName.
        realValuesSymbol.add(String.format(Locale.ROOT, "type~model-param-custom|\n" +
                "title~%s|\n" +
                "name~Parameter name|\n" +
                "text~text|\n" +
                "value~1|\n" +
                "unit~ V|\n" +
                "minValue~-1E17|\n" +
                "maxValue~1E17|\n" +
                "modelName~model1", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("model-param-custom");
        selections.add(0);

        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Appends one record that combines the label tags with the model parameter's tags.
     */
    private void addLabelAndModelParameter()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam labelul, liber
        Sub sub = Glob.settings.getSubOfName("Main");
        String textColor;
        if (Glob.isColor(sub.getCanvasTextColor().toString()))
            textColor = sub.getCanvasTextColor().toString();
        else
            textColor = "#ff000000";
        namesSymbol.add("label + model parameter");
        valuesSymbol.add("Label name");
        // Label tags, then value, unit, range and modelName, with type, title and name kept as the
        // first three fields.
        realValuesSymbol.add(String.format(Locale.ROOT, "type~label-model-param-custom|\n" +
                "title~%s|\n" +
                "name~Label name|\n" +
                "editable~yes|\n" +
                "constant~V-param|\n" +
                "positions~(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)|\n" +
                "rotations~0 270 180 90 0 270 180 90|\n" +
                "anchors~1 8 4 7 1 8 4 7|\n" +
                "text~text|\n" +
                "showText~yes|\n" +
                "showBox~no|\n" +
                "scale~1|\n" +
                "rotation~0|\n" +
                "shift~(0 0)|\n" +
                "alignment~Default|\n" +
                "font~Sans Normal|\n" +
                "foregroundColor~%s|\n" +
                "backgroundColor~#ffdddddd|\n" +
                "roundedBox~no|\n" +
                "value~1|\n" +
                "unit~ V|\n" +
                "minValue~-1E17|\n" +
                "maxValue~1E17|\n" +
                "modelName~model1", newTitle, textColor));
        titlesSymbol.add(newTitle);
        typesSymbol.add("label-model-param-custom");
        selections.add(0);

        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Appends a parameter record with an extra position tag; setTag later accepts only a
     * non-negative integer for that tag.
     */
    private void addSourceParameter()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam parametrul, liber
        namesSymbol.add("sourceParameter");
        valuesSymbol.add("Parameter name");
        // Starts at position 1.
        realValuesSymbol.add(String.format(Locale.ROOT, "type~source-param-custom|\n" +
                "title~%s|\n" +
                "name~Parameter name|\n" +
                "text~text|\n" +
                "value~1|\n" +
                "unit~ V|\n" +
                "minValue~-1E17|\n" +
                "maxValue~1E17|\n" +
                "position~1", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("source-param-custom");
        selections.add(0);

        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Appends an indicator record tied to pin 1. Its name tag has four '-'-separated fields, and
     * the third, "Indicator", is what the list shows and what a rename replaces. A pin edit in
     * setTag rewrites the second field, so the name and the pin tag stay in step.
     */
    private void addVoltageIndicator()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam labelul, liber
        namesSymbol.add("voltage indicator");
        valuesSymbol.add("Indicator");
        // Indicators start with text, box, graph, indicator and plot display all turned off.
        realValuesSymbol.add(String.format(Locale.ROOT, "type~label-voltage-indicator-custom|\n" +
                "title~%s|\n" +
                "name~pin-1-Indicator-V|\n" +
                "editable~yes|\n" +
                "constant~pin-1-V|\n" +
                "positions~(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)|\n" +
                "rotations~0 270 180 90 0 270 180 90|\n" +
                "anchors~1 8 4 7 1 8 4 7|\n" +
                "indicators~(-200 0)(-200 0)(7)|\n" +
                "text~volt. 1|\n" +
                "showText~no|\n" +
                "showBox~no|\n" +
                "showGraph~no|\n" +
                "showIndicator~no|\n" +
                "showPlot~no|\n" +
                "scale~1|\n" +
                "rotation~0|\n" +
                "shift~(0 0)|\n" +
                "alignment~Default|\n" +
                "font~Sans Normal|\n" +
                "backgroundColor~#ffdddddd|\n" +
                "roundedBox~no|\n" +
                "numType~Real|\n" +
                "cursor1~no|\n" +
                "cursor2~no|\n" +
                "plotColor~0|\n" +
                "pin~1", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("label-voltage-indicator-custom");
        selections.add(0);

        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Like addVoltageIndicator but between pins 1 and 2. The name has five fields, the shown part
     * is the fourth, and the pins tag lists two pin numbers.
     */
    private void addVoltageDropIndicator()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam labelul, liber
        namesSymbol.add("voltage drop indicator");
        valuesSymbol.add("Indicator");
        // The pins tag "1 2" matches the second and third fields of the name.
        realValuesSymbol.add(String.format(Locale.ROOT, "type~label-voltage-drop-indicator-custom|\n" +
                "title~%s|\n" +
                "name~pin-1-2-Indicator-Vdiff|\n" +
                "editable~yes|\n" +
                "constant~pin-1-2-Vdiff|\n" +
                "positions~(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)|\n" +
                "rotations~0 270 180 90 0 270 180 90|\n" +
                "anchors~1 8 4 7 1 8 4 7|\n" +
                "indicators~(-200 70)(200 70)(7)|\n" +
                "text~volt.1-2|\n" +
                "showText~no|\n" +
                "showBox~no|\n" +
                "showGraph~no|\n" +
                "showIndicator~no|\n" +
                "showPlot~no|\n" +
                "scale~1|\n" +
                "rotation~0|\n" +
                "shift~(0 0)|\n" +
                "alignment~Default|\n" +
                "font~Sans Normal|\n" +
                "backgroundColor~#ffdddddd|\n" +
                "roundedBox~no|\n" +
                "numType~Real|\n" +
                "cursor1~no|\n" +
                "cursor2~no|\n" +
                "plotColor~0|\n" +
                "pins~1 2", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("label-voltage-drop-indicator-custom");
        selections.add(0);

        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Appends a current indicator tied to pin 1; its name follows the same four-field pattern as a
     * voltage indicator.
     */
    private void addCurrentIndicator()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam labelul, liber
        namesSymbol.add("current indicator");
        valuesSymbol.add("Indicator");
        // For a current indicator, setTag requires the two indicator points to share an x or a y
        // value. The default (-200 0)(-120 0) shares y, so it is horizontal.
        realValuesSymbol.add(String.format(Locale.ROOT, "type~label-current-indicator-custom|\n" +
                "title~%s|\n" +
                "name~pin-1-Indicator-I|\n" +
                "editable~yes|\n" +
                "constant~pin-1-I|\n" +
                "positions~(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)|\n" +
                "rotations~0 270 180 90 0 270 180 90|\n" +
                "anchors~1 8 4 7 1 8 4 7|\n" +
                "indicators~(-200 0)(-120 0)(7)|\n" +
                "text~curr. 1|\n" +
                "showText~no|\n" +
                "showBox~no|\n" +
                "showGraph~no|\n" +
                "showIndicator~no|\n" +
                "showPlot~no|\n" +
                "scale~1|\n" +
                "rotation~0|\n" +
                "shift~(0 0)|\n" +
                "alignment~Default|\n" +
                "font~Sans Normal|\n" +
                "backgroundColor~#ffdddddd|\n" +
                "roundedBox~no|\n" +
                "numType~Real|\n" +
                "cursor1~no|\n" +
                "cursor2~no|\n" +
                "plotColor~0|\n" +
                "pin~1", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("label-current-indicator-custom");
        selections.add(0);

        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Appends the single symbolColor record. findParameter checks the element's saved text, so a
     * second one is refused with a toast.
     */
    private void addSymbolColor()
    {
        //    type~symbolColor|
        //    title~%TITLE%|
        //    name~Symbol color|
        //    value~#ff000000

        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        // Both checks run before any change, so a refusal leaves the lists untouched.
        boolean found = findParameter("symbolColor");
        if (newTitle == null || found)
        {
            // eroare, titlul nu este liber sau parametrul exista deja
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam parametrul, liber
        namesSymbol.add("symbolColor");
        valuesSymbol.add("Symbol color");
        realValuesSymbol.add(String.format(Locale.ROOT, "type~symbolColor|\n" +
                "title~%s|\n" +
                "name~Symbol color|\n" +
                "value~#ff000000", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("symbolColor");
        selections.add(0);

        // false: a color record is not in typeIsSignificant, so no origin call is made.
        saveParameters(false);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Appends the single fillColor record; a second one is refused like a second symbol color.
     */
    private void addFillColor()
    {
        //    type~fillColor|
        //    title~%TITLE%|
        //    name~Fill color|
        //    value~#ffbbbbbb

        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        // Checks whether a fillColor record is already saved on the element.
        boolean found = findParameter("fillColor");
        if (newTitle == null || found)
        {
            // eroare, titlul nu este liber sau parametrul exista deja
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam parametrul, liber
        namesSymbol.add("fillColor");
        valuesSymbol.add("Fill color");
        realValuesSymbol.add(String.format(Locale.ROOT, "type~fillColor|\n" +
                "title~%s|\n" +
                "name~Fill color|\n" +
                "value~#ffbbbbbb", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("fillColor");
        selections.add(0);

        saveParameters(false);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Appends the single customName record; setTag later accepts any value for it that avoids the
     * separator characters.
     */
    private void addCustomName()
    {
        //    type~customName|
        //    title~%TITLE%|
        //    name~Custom name|
        //    value~Name

        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        // Checks whether a customName record is already saved on the element.
        boolean found = findParameter("customName");
        if (newTitle == null || found)
        {
            // eroare, titlul nu este liber sau parametrul exista deja
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam parametrul, liber
        namesSymbol.add("customName");
        valuesSymbol.add("Custom name");
        realValuesSymbol.add(String.format(Locale.ROOT, "type~customName|\n" +
                "title~%s|\n" +
                "name~Custom name|\n" +
                "value~Name", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("customName");
        selections.add(0);

        saveParameters(false);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

/**
 * Activity to set a custom symbol.
 */

	private void addForceFilling (){

		// Appends the single forceFilling record, default yes; setTag later accepts only yes or
		// no. All conditions sit in one guard, so a call during selection mode or a running edit
		// does nothing, without a toast.
		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			// An existing forceFilling record or the lack of a free title both lead to the toast
			// below.
			boolean exists = findParameter ("forceFilling");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("forceFilling");

				valuesSymbol.add("Force filling ");


				// The shown value ends in a space, but only the record text is saved.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~forceFilling|\ntitle~%s|\nname~Force filling|\nvalue~yes",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("forceFilling");
				selections.add (0);
				saveParameters (false);
				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}





	/**
	 * Appends the single lineWidth record with a default of 5.5. setTag later keeps edited widths
	 * between 0.2 and 20.
	 */
	private void addLineWidth (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("lineWidth");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("lineWidth");

				valuesSymbol.add("Line width ");


				// The value is written as a plain decimal number, the form setTag checks.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~lineWidth|\ntitle~%s|\nname~Line width|\nvalue~5.5",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("lineWidth");
				selections.add (0);
				saveParameters (false);
				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}



	/**
	 * Appends the single diode model record with a default model name. It saves with true, so
	 * setUserOrigin runs. The model methods below follow the same pattern and differ only in type,
	 * shown name and default model.
	 */
	private void addDiodeModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("diodeModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("diodeModel");

				valuesSymbol.add("Diode model ");



				// EditTagDialog shows a spinner of the available models for this type instead of a
				// text field.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~diodeModel|\ntitle~%s|\nname~Diode model|\nvalue~1N4001",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("diodeModel");
				selections.add (0);
				// Model types are in typeIsSignificant, so the origin call is requested.
				saveParameters (true);
				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}



	/**
	 * Appends the single Zener diode model record; the dialog later lists Zener models for it.
	 */
	private void addZenerModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("zenerModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("zenerModel");

				valuesSymbol.add("Zener diode model ");



				// The default value is one entry of the Zener model list.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~zenerModel|\ntitle~%s|\nname~Zener diode model|\nvalue~BZX84C6V2",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("zenerModel");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}



	/**
	 * Appends the single LED model record; the dialog later lists LED models for it.
	 */
	private void addLedModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("ledModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("ledModel");

				valuesSymbol.add("LED model ");



				// The default value is one entry of the LED model list.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~ledModel|\ntitle~%s|\nname~LED model|\nvalue~GreenLED",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("ledModel");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}


	/**
	 * Appends the single NPN transistor model record; the dialog later lists NPN models.
	 */
	private void addNpnModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("npnModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("npnModel");

				valuesSymbol.add("NPN transistor model ");



				// The default value is one entry of the NPN model list.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~npnModel|\ntitle~%s|\nname~NPN transistor model|\nvalue~2N2222",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("npnModel");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}


	/**
	 * Appends the single PNP transistor model record; the dialog later lists PNP models.
	 */
	private void addPnpModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("pnpModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("pnpModel");

				valuesSymbol.add("PNP transistor model ");



				// The default value is one entry of the PNP model list.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~pnpModel|\ntitle~%s|\nname~PNP transistor model|\nvalue~2N3906",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("pnpModel");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}


	/**
	 * Appends the single N-channel JFET model record; the dialog later lists NJFET models.
	 */
	private void addNjfetModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("njfetModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("njfetModel");

				valuesSymbol.add("NJFET model ");



				realValuesSymbol.add(String.format(Locale.ROOT, "type~njfetModel|\ntitle~%s|\nname~NJFET model|\nvalue~2N3819",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("njfetModel");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}


	/**
	 * Appends the single P-channel JFET model record; the dialog later lists PJFET models.
	 */
	private void addPjfetModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("pjfetModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("pjfetModel");

				valuesSymbol.add("PJFET model ");



				realValuesSymbol.add(String.format(Locale.ROOT, "type~pjfetModel|\ntitle~%s|\nname~PJFET model|\nvalue~2N5116",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("pjfetModel");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}


	/**
	 * Appends the single NMOS transistor model record; the dialog later lists NMOS models.
	 */
	private void addNmosModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("nmosModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("nmosModel");

				valuesSymbol.add("NMOS transistor model ");



				realValuesSymbol.add(String.format(Locale.ROOT, "type~nmosModel|\ntitle~%s|\nname~NMOS transistor model|\nvalue~BS107",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("nmosModel");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}



	/**
	 * Appends the single PMOS transistor model record; the dialog later lists PMOS models.
	 */
	private void addPmosModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("pmosModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("pmosModel");

				valuesSymbol.add("PMOS transistor model ");



				realValuesSymbol.add(String.format(Locale.ROOT, "type~pmosModel|\ntitle~%s|\nname~PMOS transistor model|\nvalue~BS208",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("pmosModel");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}




	/**
	 * Appends the single digitalTechnology record. Its value is picked from the "Digital" model
	 * list in the dialog, just like the transistor models.
	 */
	private void addDigitalTechnology (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("digitalTechnology");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("digitalTechnology");

				valuesSymbol.add ("Digital technology ");

				// The default value is one entry of the technology list.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~digitalTechnology|\ntitle~%s|\nname~Digital technology|\nvalue~74LS",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("digitalTechnology");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}


	
	/**
	 * Appends the single switchElement record with an empty value; setTag accepts any value for
	 * it.
	 */
	private void addSwitchElement (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("switchElement");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("switchElement");

				valuesSymbol.add ("Switch element");

				// "value~" with nothing after it reads back as an empty value, because split drops
				// the trailing empty part.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~switchElement|\ntitle~%s|\nname~Switch element|\nvalue~",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("switchElement");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}


	/**
	 * Appends the single logicEffects record. It has coordinates, pin and size tags instead of a
	 * value, which setTag checks as a point within ±2000, a pin from 1 to 99 and a size from 5 to
	 * 200.
	 */
	private void addLogicEffects (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("logicEffects");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("logicEffects");

				valuesSymbol.add ("Logic IC effects");

				// Only the first three fields are shown in the record list, so the row reads
				// "logicEffects" / "Logic IC effects".
				realValuesSymbol.add(String.format(Locale.ROOT, "type~logicEffects|\ntitle~%s|\nname~Logic IC effects|\ncoordinates~(0 0)|\npin~1|\nsize~50",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("logicEffects");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}


	//For the names of the custom symbol parameter's
	private void showFilesParameters() {
		// Builds the record list page. It creates fresh versions of all six parallel lists, a list
		// view, and the handlers, then parses the element's records with addItemsParameters. A tap
		// outside selection mode opens the tag page for that record; inside selection mode it
		// toggles the record's flag.
		dataChanged = false;

		namesSymbol	= new ArrayList<>();
		valuesSymbol = new ArrayList<>();
		realValuesSymbol = new ArrayList<>();
		titlesSymbol  = new ArrayList<>();
		typesSymbol  = new ArrayList<>();
		selections = new ArrayList<>();

		// A new list view is created on every call, because previousPage and the tap handler
		// remove and discard the old one.
		myListView = new ListView(this);


		// The adapter keeps these list objects, so they are changed in place while this page is
		// shown.
		adapterSymbol = new CustomSymbolListViewAdapter(this,valuesSymbol, namesSymbol);

		myListView.setAdapter(adapterSymbol);


		weAreSelecting = false;

		// A tap outside selection mode opens the record; inside it, a tap only changes the
		// selection.
		myListView.setOnItemClickListener((parent, view, position, id) -> {
			if (!weAreSelecting) {

				// The record list view is removed before the tag page adds its own list view into
				// mainLayout.
				mainLayout.removeView(myListView);
				myListView = null;
				adapterSymbol = null;

				// The index, title and type are kept because the tag page replaces namesSymbol and
				// valuesSymbol but keeps realValuesSymbol, titlesSymbol and typesSymbol, which
				// setTag edits at this index.
				parameterPosition = position;
				parameterTitle = titlesSymbol.get(parameterPosition);
				parameterType = typesSymbol.get(parameterPosition);



				showFilesParameterTags();


			} else {
				// Toggling is ignored during a save, so the flags cannot change while the lists
				// are being rewritten.
				if (selections != null) {
					if (!processing) {
						if (selections.get(position) == 1) {
							selections.set(position, 0);
						}
						else {
							selections.set(position, 1);
						}

						// Stay in selection mode while any item is still selected
						for (int i = 0; i < selections.size(); ++i) {

							weAreSelecting = false;
							if ((selections.get(i) == 1) || (i > 2000)) {
								weAreSelecting = true;
								break;
							}


						}


						// When no flag remains set, the add buttons return.
						if (!weAreSelecting)
							activateEditParametersButtons();


						adapterSymbol.notifyDataSetChanged();

					}

				}

			}
		});

		// A long press selects the record and switches the toolbar to delete, cancel and move.
		// Like in the symbol editor, it does nothing in selection mode.
		myListView.setOnItemLongClickListener((parent, view, position, id) -> {
			if (!weAreSelecting) {
				if (selections != null) {
					if (!processing) {
						selections.set(position, 1);

						adapterSymbol.notifyDataSetChanged();
						weAreSelecting = true;
						activateSelParametersButtons();
					}


				}
			}
			// Consuming the long press keeps a tap from also opening the record's tag page.
			return true;
		});



		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		myListView.setLayoutParams(llp);

		mainLayout.addView (myListView);

		// Fills the six lists from the element; dataChanged then triggers the refresh below.
		addItemsParameters ();

		if (dataChanged)
			adapterSymbol.notifyDataSetChanged();
	}

	/**
	 * Selection-mode toolbar for the record list: only the delete, cancel and four move buttons
	 * stay visible, and every add button and the back button are hidden.
	 */
	public void activateSelParametersButtons() {
		deleteButton.setVisibility(View.VISIBLE);
		clearSelectionButton.setVisibility(View.VISIBLE);
		labelButton.setVisibility(View.GONE);
		labelParamButton.setVisibility(View.GONE);
		paramButton.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		symbolColorButton.setVisibility(View.GONE);
		fillColorButton.setVisibility(View.GONE);
		customNameButton.setVisibility(View.GONE);
		forceFillingButton.setVisibility(View.GONE);
		lineWidthButton.setVisibility(View.GONE);
		diodeModelButton.setVisibility(View.GONE);
		zenerModelButton.setVisibility(View.GONE);
		ledModelButton.setVisibility(View.GONE);
		npnModelButton.setVisibility(View.GONE);
		pnpModelButton.setVisibility(View.GONE);
		digitalTechnologyButton.setVisibility(View.GONE);




		modelParamButton.setVisibility(View.GONE);
		labelModelParamButton.setVisibility(View.GONE);
		sourceParamButton.setVisibility(View.GONE);
		nmosModelButton.setVisibility(View.GONE);
		pmosModelButton.setVisibility(View.GONE);
		njfetModelButton.setVisibility(View.GONE);
		pjfetModelButton.setVisibility(View.GONE);
		switchElementButton.setVisibility(View.GONE);
		logicEffectsButton.setVisibility(View.GONE);
		voltageIndicatorButton.setVisibility(View.GONE);
		voltageDropIndicatorButton.setVisibility(View.GONE);
		currentIndicatorButton.setVisibility(View.GONE);




		moveDownButton.setVisibility(View.VISIBLE);
		moveDownTenButton.setVisibility(View.VISIBLE);
		moveUpButton.setVisibility(View.VISIBLE);
		moveUpTenButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Restores the record-list toolbar. The model buttons and the "Custom element" buttons follow
	 * the same TYPE rules as in createLayoutParameters, and the other add buttons always show.
	 */
	public void activateEditParametersButtons() {
		deleteButton.setVisibility(View.GONE);
		clearSelectionButton.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		symbolColorButton.setVisibility(View.VISIBLE);
		fillColorButton.setVisibility(View.VISIBLE);
		customNameButton.setVisibility(View.VISIBLE);
		forceFillingButton.setVisibility(View.VISIBLE);
		lineWidthButton.setVisibility(View.VISIBLE);

		// Any TYPE starting with "Custom" may hold model and technology records.
		if ((type != null) && type.startsWith("Custom")) {
			diodeModelButton.setVisibility(View.VISIBLE);
			zenerModelButton.setVisibility(View.VISIBLE);
			ledModelButton.setVisibility(View.VISIBLE);
			npnModelButton.setVisibility(View.VISIBLE);
			pnpModelButton.setVisibility(View.VISIBLE);
			digitalTechnologyButton.setVisibility(View.VISIBLE);
			nmosModelButton.setVisibility(View.VISIBLE);
			pmosModelButton.setVisibility(View.VISIBLE);
			njfetModelButton.setVisibility(View.VISIBLE);
			pjfetModelButton.setVisibility(View.VISIBLE);


		}

		// Only a plain "Custom element" gets the label, parameter, indicator, switch and logic
		// buttons.
		if ((type != null) && type.equals("Custom element")) {
			labelButton.setVisibility(View.VISIBLE);
			labelParamButton.setVisibility(View.VISIBLE);
			paramButton.setVisibility(View.VISIBLE);
			modelParamButton.setVisibility(View.VISIBLE);
			labelModelParamButton.setVisibility(View.VISIBLE);
			sourceParamButton.setVisibility(View.VISIBLE);
			switchElementButton.setVisibility(View.VISIBLE);
			logicEffectsButton.setVisibility(View.VISIBLE);
			voltageIndicatorButton.setVisibility(View.VISIBLE);
			voltageDropIndicatorButton.setVisibility(View.VISIBLE);
			currentIndicatorButton.setVisibility(View.VISIBLE);
		}



		moveDownButton.setVisibility(View.GONE);
		moveDownTenButton.setVisibility(View.GONE);
		moveUpButton.setVisibility(View.GONE);
		moveUpTenButton.setVisibility(View.GONE);


	}

    /**
     * Tag-page toolbar: only the back button is visible, because a single record's tags are edited
     * one at a time and cannot be added, deleted or moved.
     */
    public void activateParameterTagsButtons() {
        deleteButton.setVisibility(View.GONE);
        clearSelectionButton.setVisibility(View.GONE);
        labelButton.setVisibility(View.GONE);
        labelParamButton.setVisibility(View.GONE);
        paramButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        symbolColorButton.setVisibility(View.GONE);
        fillColorButton.setVisibility(View.GONE);
        customNameButton.setVisibility(View.GONE);
        forceFillingButton.setVisibility(View.GONE);
        lineWidthButton.setVisibility(View.GONE);
        diodeModelButton.setVisibility(View.GONE);
        zenerModelButton.setVisibility(View.GONE);
        ledModelButton.setVisibility(View.GONE);
        npnModelButton.setVisibility(View.GONE);
        pnpModelButton.setVisibility(View.GONE);
        digitalTechnologyButton.setVisibility(View.GONE);
        modelParamButton.setVisibility(View.GONE);
        labelModelParamButton.setVisibility(View.GONE);
        sourceParamButton.setVisibility(View.GONE);
        nmosModelButton.setVisibility(View.GONE);
        pmosModelButton.setVisibility(View.GONE);
        njfetModelButton.setVisibility(View.GONE);
        pjfetModelButton.setVisibility(View.GONE);
        switchElementButton.setVisibility(View.GONE);
        logicEffectsButton.setVisibility(View.GONE);
        voltageIndicatorButton.setVisibility(View.GONE);
        voltageDropIndicatorButton.setVisibility(View.GONE);
        currentIndicatorButton.setVisibility(View.GONE);
        moveDownButton.setVisibility(View.GONE);
        moveDownTenButton.setVisibility(View.GONE);
        moveUpButton.setVisibility(View.GONE);
        moveUpTenButton.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the element's active sub text from realValuesSymbol: the records are joined by '`'
     * and prefixed by the first character of the current text. Example: a text starting with X and
     * records A and B becomes "XA`B"; addItemsParameters drops that first character before
     * splitting. For a Custom element the custom subelements are recreated and repainted.
     * setOrigin adds a setUserOrigin call.
     */
    private void saveParameters(boolean setOrigin) {
        Elem elem;
        String result = "", totalResult ;
        String origin;

        if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                Glob.circuit.getSelectedElements().size() == 0) {
            return;
        }

        // Like the other methods, only the first selected element is edited.
        elem = Glob.circuit.getSelectedElements().get(0);

        if (elem == null) {
            return;
        }

        // Without an active sub text there is nothing to keep the leading character from, so no
        // save happens.
        if (elem.getActiveSubText() == null) {
            return;
        }

        totalResult = "";

        // realValuesSymbol holds whole records in list order, so the saved order matches the shown
        // order.
        for (int k = 0; k < realValuesSymbol.size(); k++) {

            // There is no separator after the last record, so splitting on '`' returns exactly one
            // part per record.
            if (k == realValuesSymbol.size() - 1)
                result = result + realValuesSymbol.get(k);
            else
                result = result + realValuesSymbol.get(k) + '`';

        }

        // The leading character is carried over unchanged; this needs the current text to be at
        // least one character long.
        origin = elem.getActiveSubText().substring(0, 1);
        totalResult = origin + result;

        // The new text replaces every record at once, so a removed record simply disappears from
        // the element.
        elem.setActiveSubText(totalResult);

        // The origin call comes before setElementParameters reads the new text.
        if (setOrigin) {
            elem.setUserOrigin();
        }

        // setElementParameters reads the new text. For a Custom element the subelements are then
        // deleted and rebuilt from it, so added or removed records take visible effect.
        elem.setElementParameters();

        // Other custom types only need their parameters reread.
        if (elem.getName().equals("Custom element")) {
            elem.deleteCustomSubelements();
            elem.setCustomSubelements();
            elem.subsSettingAfterStringsLoading(true, true, false, true);
            elem.processAndPaintSubelements(null, false, true, false);
        }

        Glob.circuit.getMainCanvas().invalidate();

        // Only in normal mode is the change added to undo and the circuit marked as changed.
        if (Glob.mode != null && Glob.mode.equals("Normal")) {
            Glob.circuit.undoSavestate();
            Glob.circuit.setCircuitChanged(true);
        }
    }

    /**
     * Parses the active sub text into records and appends one row per record. A record must have
     * at least three '|' fields, read in order as type, title and shown value. Example:
     * "type~param-custom|title~subelement2|name~Voltage|..." adds the row "parameter" / "Voltage"
     * with title subelement2. The first malformed record stops parsing, and rows added before it
     * stay.
     */
    public void addItemsParameters() {
        Elem elem;
        String activeSubText, realValues;

        if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                Glob.circuit.getSelectedElements().size() == 0) {
            Toast.makeText(this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before the element checks, so the caller refreshes even if parsing later stops
        // early.
        dataChanged = true;

        elem = Glob.circuit.getSelectedElements().get(0);
        if (elem == null) {
            return;
        }

        if (elem.getActiveSubText() == null) {
            return;
        }

        activeSubText = elem.getActiveSubText();
        // The first character is the prefix that saveParameters keeps, not part of any record.
        realValues = activeSubText.substring(1);
        if (realValues == null)
            return;

        String [] tokens1, tokens2, tokens3 ;
        String firstToken, paramType = "", title = "", firstTokenLabel = "" ;

        // Records are separated by backticks, as saveParameters writes them.
        tokens1 = realValues.split("\\`");

        if (tokens1 == null || tokens1.length < 1) {
            tokens1 = new String [1] ;
            tokens1[0] = realValues ;
        }

        // Each record becomes one row, in the order stored on the element.
        for (int i = 0; i < tokens1.length; i++) {
            // First, we analyze the tags items
            tokens2 = tokens1[i].split("\\|");
            // Fewer than three fields means the record has no name field; parsing stops here.
            if (tokens2 == null || tokens2.length < 3)
                return;

            // The first three items hold the type, the title and the value
            for (int j = 0; j < 3; j++) {
                // Each field is split into tag and value on '~'.
                tokens3 = tokens2[j].split("\\~");

                // One '~' gives a tag and a value. A tag with an empty value splits into one part,
                // which is read as empty.
                if (tokens3 == null || (tokens3.length != 2 && tokens3.length != 1))
                    return;
                else {
                    if (j == 0) {
                        if (tokens3.length == 1)
                            paramType = "";
                        else
                            paramType = tokens3[1].trim();
                    }
                    else if (j == 1) {
                        if (tokens3.length == 1)
                            title = "";
                        else
                            title = tokens3[1].trim();
                    }
                    else {
                        // The shown value is not trimmed, unlike the type and the title.
                        if (tokens3.length == 1)
                            firstToken = "";
                        else
                            firstToken = tokens3[1];

                        // The type is mapped to a readable row name; types not listed, such as
                        // symbolColor or origin, are shown as they are.
                        if (paramType.equals("label-custom"))
                            firstTokenLabel = "label" ;
                        else if (paramType.equals("label-param-custom"))
                            firstTokenLabel = "label + parameter" ;
                        else if (paramType.equals("param-custom"))
                            firstTokenLabel = "parameter" ;
                        else if (paramType.equals("model-param-custom"))
                            firstTokenLabel = "model parameter" ;
                        else if (paramType.equals("label-model-param-custom"))
                            firstTokenLabel = "label + model parameter" ;
                        else if (paramType.equals("source-param-custom"))
                            firstTokenLabel = "source parameter" ;
                        else if (paramType.equals("label-voltage-indicator-custom"))
                            firstTokenLabel = "voltage indicator" ;
                        else if (paramType.equals("label-voltage-drop-indicator-custom"))
                            firstTokenLabel = "voltage drop indicator" ;
                        else if (paramType.equals("label-current-indicator-custom"))
                            firstTokenLabel = "current indicator" ;
                        else
                            firstTokenLabel = paramType ;

                        // Indicator names are dash-separated, and only one field is shown.
                        // "pin-1-Indicator-V" splits into four fields and shows the third,
                        // "Indicator"; "pin-1-2-Indicator-Vdiff" splits into five and shows the
                        // fourth. Any other field count shows the whole name.
                        if (paramType.equals("label-voltage-indicator-custom")) {
                            String[] tokens4 = firstToken.split("[-]");
                            if (tokens4 != null && tokens4.length == 4) {
                                firstToken = tokens4[2].trim();
                            }
                        }
                        else if (paramType.equals("label-voltage-drop-indicator-custom")) {
                            String[] tokens4 = firstToken.split("[-]");
                            if (tokens4 != null && tokens4.length == 5) {
                                firstToken = tokens4[3].trim();
                            }
                        }
                        else if (paramType.equals("label-current-indicator-custom")) {
                            String[] tokens4 = firstToken.split("[-]");
                            if (tokens4 != null && tokens4.length == 4) {
                                firstToken = tokens4[2].trim();
                            }
                        }

                        // One entry is added to each of the six lists, keeping them the same
                        // length.
                        namesSymbol.add(firstTokenLabel);
                        valuesSymbol.add(firstToken);
                        // The full record is kept unchanged, so saving writes back every tag,
                        // including the ones not shown.
                        realValuesSymbol.add(tokens1[i]);
                        titlesSymbol.add(title);
                        typesSymbol.add(paramType);
                        selections.add(0);
                        // Only the first three fields are needed, so the field loop ends after the
                        // third.
                        break;
                    }
                }

            }

        }
    }

    /**
     * Returns the lowest title subelementN, with N from 1 to 999, that titlesSymbol does not use,
     * or null when all 999 are taken. Titles of any other form, or with N out of range, are
     * ignored. Example: with subelement1, subelement2 and subelement4 in use, it returns
     * "subelement3".
     */
    public String findFreeTitle() {
        int [] vector ;
        int itemSubelement ;

        // Slot i is 1 when subelementi is taken; slot 0 is never used.
        vector = new int [1000] ;

        for (int i = 0; i < 1000; i++)
            vector[i] = 0 ;

        // Only the current list is checked, and it matches the element's text after every save.
        for (String element : titlesSymbol) {
            if (element.startsWith("subelement") && element.length() > 10 &&
                Glob.isInteger(element.substring(10))) {
                // substring(10) is the part after the ten letters of "subelement"; Glob.isInteger
                // has already accepted it.
                itemSubelement = Integer.parseInt(element.substring(10)) ;
                if (itemSubelement >= 1 && itemSubelement <= 999)
                    vector[itemSubelement] = 1 ;
            }
        }

        // The scan starts at 1, so subelement0 is never handed out.
        for (int i = 1; i < 1000; i++) {
            if (vector[i] == 0) {
                return String.format(Locale.ROOT, "subelement%d", i);
            }
        }

        // All 999 titles are in use.
        return null ;
    }

    /**
     * Reports whether the element's saved text already holds a record whose first field is
     * type~paramType. It reads the element rather than the in-memory lists, which match it after
     * every save. It returns true whenever the element or its text is missing, so callers then
     * refuse to add.
     */
    public boolean findParameter(String paramType) {
        Elem elem;
        String activeSubText, realValues ;

        // A missing selection also shows a toast; the caller then shows its own refusal toast as
        // well.
        if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                Glob.circuit.getSelectedElements().size() == 0) {
            Toast.makeText(this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
            return true ;
        }

        elem = Glob.circuit.getSelectedElements().get(0);
        if (elem == null) {
            return true ;
        }

        if (elem.getActiveSubText() == null) {
            return true ;
        }

        activeSubText = elem.getActiveSubText();
        // The prefix character is skipped, just as in addItemsParameters.
        realValues = activeSubText.substring(1);
        if (realValues == null || paramType == null)
            return true ;

        String [] tokens1, tokens2 ;
        String token, value ;

        // Each part is one record, in stored order.
        tokens1 = realValues.split("\\`");

        if (tokens1 == null || tokens1.length < 1) {
            tokens1 = new String [1] ;
            tokens1[0] = realValues ;
        }

        for (int i = 0; i < tokens1.length; i++) {
            // First, we analyze the tags items
            tokens2 = tokens1[i].split("\\|");
            if (tokens2 == null || tokens2.length < 1)
                continue;

            // Only the first field of each record is examined, because every add method writes the
            // type there.
            tokens2 = tokens2[0].split("\\~");

            if (tokens2 != null && (tokens2.length == 2 || tokens2.length == 1)) {
                token = tokens2[0].trim();

                if (tokens2.length == 1)
                    value = "";
                else
                    value = tokens2[1].trim();

                // An exact, case-sensitive match on the type value counts as found.
                if (token.equals("type") && value.equals(paramType))
                    return true ;
            }
        }

        return false ;
    }

    /**
     * Builds the tag page for the record at parameterPosition. New names, values and flags lists
     * hold its editable tags, and a tap opens EditTagDialog titled with the expected format.
     * realValuesSymbol, titlesSymbol and typesSymbol are kept, so setTag can rewrite the record in
     * place. There is no long-press handler, so this page has no selection mode.
     */
    private void showFilesParameterTags() {
        dataChanged = false;

        // The toolbar switches to the back button only.
        activateParameterTagsButtons();

        // Only these three lists are replaced; the record lists stay for setTag and for
        // previousPage.
        namesSymbol = new ArrayList<>();
        valuesSymbol = new ArrayList<>();
        selections = new ArrayList<>();

        // Next, we create the listAdapter and bind it to the ListView
        myListView = new ListView(this);

        // The list view and adapter are new, because the record list's were removed before this
        // call.
        adapterSymbol = new CustomSymbolListViewAdapter(this, valuesSymbol,
                namesSymbol) ;
        myListView.setAdapter(adapterSymbol);

        // Listener added to the ListView items
        weAreSelecting = false;
        // Every tap opens the editor, since selection mode does not exist on this page.
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String type;
                FragmentManager fm;
                EditTagDialog editTagDialog;
                String text;

                text = valuesSymbol.get(position);
                type = namesSymbol.get(position);

                // The local type here is the tag name, not the record type kept in parameterType.
                editTagDialog = new EditTagDialog();
                // Label, parameter and indicator records have several editable tags, so the title
                // depends on the tag. The other types have one value tag, or a few fixed tags, and
                // get a title by record type.
                if (parameterType != null && (parameterType.equals("label-custom") ||
                        parameterType.equals("param-custom") ||
                        parameterType.equals("label-param-custom") ||
                        parameterType.equals("model-param-custom") ||
                        parameterType.equals("label-model-param-custom") ||
                        parameterType.equals("source-param-custom") ||
                        parameterType.equals("label-voltage-indicator-custom") ||
                        parameterType.equals("label-voltage-drop-indicator-custom") ||
                        parameterType.equals("label-current-indicator-custom"))) {
                    if (type.equals("name"))
                        editTagDialog.setTitle(getResources().getString(R.string.Name));
                    else if (type.equals("positions"))
                        editTagDialog.setTitle("(X0\u00B0 Y0\u00B0)(X90\u00B0 Y90\u00B0)(X180\u00B0 Y180\u00B0)(X270\u00B0 Y270\u00B0)" +
                                "(XFlip0\u00B0 YFlip0\u00B0)(XFlip90\u00B0 YFlip90\u00B0)(XFlip180\u00B0 YFlip180\u00B0)(XFlip270\u00B0 YFlip270\u00B0)");
                    else if (type.equals("rotations"))
                        editTagDialog.setTitle("Angle0\u00B0 Angle90\u00B0 Angle180\u00B0 Angle270\u00B0" +
                                " AngleFlip0\u00B0 AngleFlip90\u00B0 AngleFlip180\u00B0 AngleFlip270\u00B0");
                    else if (type.equals("anchors"))
                        editTagDialog.setTitle("Anchor0\u00B0 Anchor90\u00B0 Anchor180\u00B0 Anchor270\u00B0" +
                                " AnchorFlip0\u00B0 AnchorFlip90\u00B0 AnchorFlip180\u00B0 AnchorFlip270\u00B0");
                    else if (type.equals("text"))
                        editTagDialog.setTitle(getResources().getString(R.string.Text));
                    else if (type.equals("value"))
                        editTagDialog.setTitle(getResources().getString(R.string.Value));
                    else if (type.equals("minValue"))
                        editTagDialog.setTitle(getResources().getString(R.string.Minimum_value));
                    else if (type.equals("maxValue"))
                        editTagDialog.setTitle(getResources().getString(R.string.Maximum_value));
                    else if (type.equals("unit"))
                        editTagDialog.setTitle(getResources().getString(R.string.Unit));
                    else if (type.equals("modelName"))
                        editTagDialog.setTitle(getResources().getString(R.string.Model));
                    else if (type.equals("position"))
                        editTagDialog.setTitle(getResources().getString(R.string.Position));
                    else if (type.equals("indicators"))
                        editTagDialog.setTitle("(X1 Y1)(X2 Y2)(size)");
                    else if (type.equals("pins"))
                        editTagDialog.setTitle("pin1Number pin2Number");
                    else if (type.equals("pin"))
                        editTagDialog.setTitle("pinNumber");
                    else
                        editTagDialog.setTitle(type);
                }
                else if (parameterType != null && (parameterType.equals("symbolColor") ||
                        parameterType.equals("fillColor"))) {
                    // #aarrggbb: eight hex digits with alpha first, the form setTag checks.
                    editTagDialog.setTitle("#aarrggbb");
                }
                else if (parameterType != null && parameterType.equals("customName")) {
                    editTagDialog.setTitle(getResources().getString(R.string.Custom_name));
                }
                else if (parameterType != null && parameterType.equals("forceFilling")) {
                    editTagDialog.setTitle("yes | no");
                }
                else if (parameterType != null && parameterType.equals("lineWidth")) {
                    editTagDialog.setTitle(getResources().getString(R.string.Line_width));
                }
                else if (parameterType != null && (parameterType.equals("origin") ||
                        parameterType.equals("diodeModel") ||
                        parameterType.equals("zenerModel") ||
                        parameterType.equals("ledModel") ||
                        parameterType.equals("npnModel") ||
                        parameterType.equals("pnpModel") ||
                        parameterType.equals("digitalTechnology") ||
                        parameterType.equals("nmosModel") ||
                        parameterType.equals("pmosModel") ||
                        parameterType.equals("njfetModel") ||
                        parameterType.equals("pjfetModel") ||
                        parameterType.equals("switchElement"))) {
                    // Model records show a plain "Value" title; the dialog itself shows a spinner
                    // for them.
                    editTagDialog.setTitle(getResources().getString(R.string.Value));
                }
                else if (parameterType != null && parameterType.equals("logicEffects")) {
                    if (type.equals("coordinates"))
                        editTagDialog.setTitle("(x y)");
                    else
                        editTagDialog.setTitle(type);
                }
                else
                    editTagDialog.setTitle(type);

                // Name, value and position identify the row, and the record type decides between a
                // spinner and a text field.
                editTagDialog.setName(type);
                editTagDialog.setValue(text);
                editTagDialog.setPosition(position);
                // The dialog needs the record type to choose between the model spinner and the
                // text field.
                editTagDialog.setParamType(parameterType);
                fm = getSupportFragmentManager();
                editTagDialog.show(fm, "Text Dialog Tag");
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        myListView.setLayoutParams(params);
        mainLayout.addView(myListView);

        addItemsParameterTags();

        if (dataChanged)
            adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Splits the opened record into tag~value pairs and keeps only the tags editable for its type,
     * in record order. For the record titled subelement1 the text tag is never listed, and logic
     * and indicator tags are not listed at all. For indicator names the shown value is the third
     * dash field (the fourth for a voltage drop), as in addItemsParameters.
     */
    public void addItemsParameterTags() {
        String parameterList;

        // The index comes from the tapped row; it is checked against the list before use.
        if (realValuesSymbol != null && parameterPosition >= 0 && parameterPosition < realValuesSymbol.size())
            parameterList = realValuesSymbol.get(parameterPosition);
        else
            parameterList = null;

        if (parameterList == null) {
            return;
        }

        // Fields are separated by '|'; their leading newlines are trimmed from the tag names
        // below.
        String[] tokens1 = parameterList.split("\\|");

        if (tokens1 == null || tokens1.length < 1) {
            return;
        }

        // Set once the record has been read, so the caller refreshes the list.
        dataChanged = true;

        for (int i = 0; i < tokens1.length; i++) {
            String[] tokens2;
            String token, firstToken;
            boolean condition;

            // Each field splits into a tag name and a value.
            tokens2 = tokens1[i].split("\\~");

            // A field with two or more '~' ends the list at that point.
            if (tokens2 == null || (tokens2.length != 2 && tokens2.length != 1))
                return;
            else {
                token = tokens2[0].trim();
                if (tokens2.length == 1)
                    firstToken = "";
                else
                    firstToken = tokens2[1] ;
                condition = false ;

                // Label and parameter records expose their name, placement, value, range, unit,
                // model and position tags.
                if (parameterType != null && (parameterType.equals("label-custom") ||
                        parameterType.equals("param-custom")) ||
                        parameterType.equals("label-param-custom") ||
                        parameterType.equals("model-param-custom") ||
                        parameterType.equals("label-model-param-custom") ||
                        parameterType.equals("source-param-custom")) {
                    if (token.equals("name") || token.equals("positions") ||
                            token.equals("rotations") || token.equals("anchors") || token.equals("value") ||
                            token.equals("unit") || token.equals("minValue") || token.equals("maxValue") ||
                            token.equals("modelName") || token.equals("position") ||
                            (token.equals("text") && !parameterTitle.equals("subelement1"))) {
                        condition = true;
                    }
                } else if (parameterType != null && (parameterType.equals("symbolColor") ||
                        parameterType.equals("fillColor") || parameterType.equals("customName") ||
                        parameterType.equals("forceFilling") || parameterType.equals("lineWidth") ||
                        parameterType.equals("origin") || parameterType.equals("diodeModel") ||
                        parameterType.equals("zenerModel") || parameterType.equals("ledModel") ||
                        parameterType.equals("npnModel") || parameterType.equals("pnpModel") ||
                        parameterType.equals("digitalTechnology") || parameterType.equals("nmosModel") ||
                        parameterType.equals("pmosModel") || parameterType.equals("njfetModel") ||
                        parameterType.equals("pjfetModel") || parameterType.equals("switchElement"))) {
                    // Single-value types expose only their value tag.
                    if (token.equals("value")) {
                        condition = true;
                    }
                } else if (parameterType != null && parameterType.equals("logicEffects")) {
                    // Logic effects expose their three tags, except on subelement1.
                    if ((token.equals("coordinates") || token.equals("pin") ||
                            token.equals("size")) && !parameterTitle.equals("subelement1")) {
                        condition = true;
                    }
                } else if (parameterType != null && (parameterType.equals("label-voltage-indicator-custom") ||
                        parameterType.equals("label-voltage-drop-indicator-custom") ||
                        parameterType.equals("label-current-indicator-custom"))) {
                    // Indicators expose their placement, indicator, text and pin tags; the name is
                    // handled below so that only its label field is shown.
                    if ((token.equals("positions") || token.equals("rotations") || token.equals("anchors") ||
                            token.equals("indicators") || token.equals("text") || token.equals("pin") ||
                            token.equals("pins")) && !parameterTitle.equals("subelement1")) {
                        condition = true;
                    }
                    else if (token.equals("name") && !parameterTitle.equals("subelement1")) {
                        String auxLabel, auxFirstToken ;
                        auxFirstToken = firstToken ;
                        boolean endSearch = false ;
                        // Every branch of the loop sets endSearch, so the body runs once. A name
                        // with an unexpected field count is left out of the list.
                        while (!endSearch) {
                            if (parameterType.equals("label-voltage-indicator-custom")) {
                                String[] tokens3 = auxFirstToken.split("[-]");
                                if (tokens3 != null && tokens3.length == 4) {
                                    auxLabel = tokens3[2].trim();
                                    auxFirstToken = auxLabel;
                                    condition = true;
                                    firstToken = auxFirstToken ;
                                    endSearch = true ;
                                }
                                else
                                    endSearch = true ;
                            }
                            else if (parameterType.equals("label-voltage-drop-indicator-custom")) {
                                String[] tokens3 = auxFirstToken.split("[-]");
                                if (tokens3 != null && tokens3.length == 5) {
                                    auxLabel = tokens3[3].trim();
                                    auxFirstToken = auxLabel;
                                    condition = true;
                                    firstToken = auxFirstToken ;
                                    endSearch = true ;
                                }
                                else
                                    endSearch = true ;
                            }
                            else if (parameterType.equals("label-current-indicator-custom")) {
                                String[] tokens3 = auxFirstToken.split("[-]");
                                if (tokens3 != null && tokens3.length == 4) {
                                    auxLabel = tokens3[2].trim();
                                    auxFirstToken = auxLabel;
                                    condition = true;
                                    firstToken = auxFirstToken ;
                                    endSearch = true ;
                                }
                                else
                                    endSearch = true ;
                            }
                        }
                    }
                }

                // Only tags that passed the filter get a row, so row positions differ from field
                // positions in the record.
                if (condition) {
                    namesSymbol.add(token);
                    valuesSymbol.add(firstToken);
                    selections.add(0);
                }
            }
        }
    }

    // Option to save a tag
    private void saveTag() {
        // Persists the record that setTag just rewrote. Types in typeIsSignificant also get the
        // setUserOrigin call.
        processing = true;

        if (typeIsSignificant(parameterType)) {
            saveParameters(true);
        }
        else {
            saveParameters(false) ;
        }

        processing = false;
    }

	/**
	 * Validates a new value for the tag row at position of the opened record. When valid, it lets
	 * the element rewrite the record through changeCustomParameter, then updates the row. Any tag
	 * not listed for the record's type is rejected. Saving is left to saveTag, which EditTagDialog
	 * calls after a true result.
	 */
	private boolean setTag(int position, String value)
	{
		// The flag is cleared on each return path below.
		processing = true;
		boolean valid = true;
		// realValue is the text written into the record. It differs from the shown value only for
		// indicator names, where the whole dash-separated name is rebuilt.
		String realValue = value;
		// Label, parameter and indicator records accept several tags, each with its own check.
		if (parameterType != null && (parameterType.equals("label-custom") || parameterType.equals("param-custom") || parameterType.equals("label-param-custom") || parameterType.equals("model-param-custom") || parameterType.equals("label-model-param-custom") || parameterType.equals("source-param-custom") || parameterType.equals("label-voltage-indicator-custom") || parameterType.equals("label-voltage-drop-indicator-custom") || parameterType.equals("label-current-indicator-custom")))
		{
			if (namesSymbol.get(position).equals("positions"))
			{
				// Eight "(x y)" pairs, one per rotation and flipped rotation, each coordinate
				// within ±2000.
				Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]").matcher(value);
				if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && Glob.isInteger(m.group(3)) && Glob.isInteger(m.group(4)) && Glob.isInteger(m.group(5)) && Glob.isInteger(m.group(6)) && Glob.isInteger(m.group(7)) && Glob.isInteger(m.group(8)) && Glob.isInteger(m.group(9)) && Glob.isInteger(m.group(10)) && Glob.isInteger(m.group(11)) && Glob.isInteger(m.group(12)) && Glob.isInteger(m.group(13)) && Glob.isInteger(m.group(14)) && Glob.isInteger(m.group(15)) && Glob.isInteger(m.group(16)) && Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 && Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 && Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000 && Glob.atoi(m.group(4)) >= -2000 && Glob.atoi(m.group(4)) <= 2000 && Glob.atoi(m.group(5)) >= -2000 && Glob.atoi(m.group(5)) <= 2000 && Glob.atoi(m.group(6)) >= -2000 && Glob.atoi(m.group(6)) <= 2000 && Glob.atoi(m.group(7)) >= -2000 && Glob.atoi(m.group(7)) <= 2000 && Glob.atoi(m.group(8)) >= -2000 && Glob.atoi(m.group(8)) <= 2000 && Glob.atoi(m.group(9)) >= -2000 && Glob.atoi(m.group(9)) <= 2000 && Glob.atoi(m.group(10)) >= -2000 && Glob.atoi(m.group(10)) <= 2000 && Glob.atoi(m.group(11)) >= -2000 && Glob.atoi(m.group(11)) <= 2000 && Glob.atoi(m.group(12)) >= -2000 && Glob.atoi(m.group(12)) <= 2000 && Glob.atoi(m.group(13)) >= -2000 && Glob.atoi(m.group(13)) <= 2000 && Glob.atoi(m.group(14)) >= -2000 && Glob.atoi(m.group(14)) <= 2000 && Glob.atoi(m.group(15)) >= -2000 && Glob.atoi(m.group(15)) <= 2000 && Glob.atoi(m.group(16)) >= -2000 && Glob.atoi(m.group(16)) <= 2000)
					valid = true;
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("rotations"))
			{
				// Eight right-angle rotations separated by single spaces, for example "0 270 180
				// 90 0 270 180 90".
				Matcher m = Pattern.compile("(0|90|180|270) (0|90|180|270) (0|90|180|270) (0|90|180|270) (0|90|180|270) (0|90|180|270) (0|90|180|270) (0|90|180|270)").matcher(value);
				if (m.matches())
					valid = true;
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("anchors"))
			{
				// Eight single-digit anchor codes from 0 to 8.
				Matcher m = Pattern.compile("([0-8]{1}) ([0-8]{1}) ([0-8]{1}) ([0-8]{1}) ([0-8]{1}) ([0-8]{1}) ([0-8]{1}) ([0-8]{1})").matcher(value);
				if (m.matches())
					valid = true;
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("text"))
				valid = true;
			else if (namesSymbol.get(position).equals("name") && valuesSymbol.get(position).equals("Refdes"))
				valid = false;
			else if (namesSymbol.get(position).equals("name") && (parameterType.equals("label-voltage-indicator-custom") || parameterType.equals("label-voltage-drop-indicator-custom") || parameterType.equals("label-current-indicator-custom")))
			{
				// The name of an indicator is stored as a dash-separated field of its tag
				if (value.matches("\\S+") && !value.contains("-") && realValuesSymbol != null && parameterPosition >= 0 && parameterPosition < realValuesSymbol.size())
				{
					// The name tag is found by a pattern anchored on this record's type and title:
					// group 1 keeps everything up to "name~" and group 2 is the current name. The
					// new label must be one word without '-', so the field count stays the same.
					// Example: "Probe" turns "pin-1-Indicator-V" into "pin-1-Probe-V".
					String Tag = realValuesSymbol.get(parameterPosition);
					Matcher m = Pattern.compile(String.format("(type~%s[|]\\s*title~%s[|]\\s*[^`]*%s~)([^|`]*)", parameterType, parameterTitle, "name"), Pattern.MULTILINE).matcher(Tag);
					if (m.find())
					{
						String name = m.group(2);
						// Only the label field is swapped; the pin fields and the ending are kept.
						if (parameterType.equals("label-voltage-indicator-custom"))
						{
							String[] fields = name.split("[-]");
							if (fields != null && fields.length == 4)
								realValue = fields[0].trim() + "-" + fields[1].trim() + "-" + value + "-" + fields[3].trim();
							else
								valid = false;
						}
						else if (parameterType.equals("label-voltage-drop-indicator-custom"))
						{
							String[] fields = name.split("[-]");
							if (fields != null && fields.length == 5)
								realValue = fields[0].trim() + "-" + fields[1].trim() + "-" + fields[2].trim() + "-" + value + "-" + fields[4].trim();
							else
								valid = false;
						}
						else if (parameterType.equals("label-current-indicator-custom"))
						{
							String[] fields = name.split("[-]");
							if (fields != null && fields.length == 4)
								realValue = fields[0].trim() + "-" + fields[1].trim() + "-" + value + "-" + fields[3].trim();
							else
								valid = false;
						}
						else
							valid = false;
					}
					else
						valid = false;
				}
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("name"))
			{
				// Plain names may not be Refdes and may not end in -V, -I or -Vdiff, the endings
				// that indicator name tags use.
				if (value.equals("Refdes") || value.endsWith("-V") || value.endsWith("-I") || value.endsWith("-Vdiff"))
					valid = false;
				else
					valid = true;
			}
			else if (namesSymbol.get(position).equals("unit"))
			{
				// A unit is an optional scale prefix from f p n μ m k M G T P, followed by s S Ω H
				// F A V or Hz. A bare base unit or Hz is stored with a leading space, and an empty
				// unit is stored as one space. Examples: "V" becomes " V", "mA" and "kHz" pass,
				// "xV" fails, and a lone "k" passes as a prefix only.
				value = value.trim();
				if (value.length() == 0)
				{
					value = " ";
					valid = true;
				}
				else if (value.length() == 1)
				{
					// One character is accepted either as a prefix on its own or as a base unit.
					if (value.matches("[fpn\\u03BCmkMGTP]"))
						valid = true;
					else if (value.matches("[sS\\u03A9HFAV]"))
					{
						valid = true;
						value = " " + value;
					}
					else
						valid = false;
				}
				else if (value.length() == 2)
				{
					String prefix = value.substring(0, 1);
					String unit = value.substring(1, 2);
					// Two characters must be a prefix plus a one-letter unit, or exactly "Hz".
					if (prefix.matches("[fpn\\u03BCmkMGTP]") && unit.matches("[sS\\u03A9HFAV]"))
						valid = true;
					else if (value.equals("Hz"))
					{
						valid = true;
						value = " " + value;
					}
					else
						valid = false;
				}
				else if (value.length() == 3)
				{
					String prefix = value.substring(0, 1);
					String unit = value.substring(1, 3);
					// Three characters must be a prefix followed by "Hz".
					if (prefix.matches("[fpn\\u03BCmkMGTP]") && unit.equals("Hz"))
						valid = true;
					else
						valid = false;
				}
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("value") || namesSymbol.get(position).equals("maxValue") || namesSymbol.get(position).equals("minValue"))
			{
				// Only digits, minus signs, e, E and dots are allowed, and Glob.isFloat must
				// accept the whole text, as with "-1E17" or "2.5".
				if (value.matches("[-0-9eE.]+") && Glob.isFloat(value))
					valid = true;
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("modelName"))
				valid = true;
			else if (namesSymbol.get(position).equals("position"))
			{
				// A source position is a non-negative whole number.
				if (value.matches("[0-9]+") && Glob.isInteger(value))
					valid = true;
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("indicators"))
			{
				// Two points and a size; for a current indicator the points must form a horizontal or vertical segment
				Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](\\d+)[)]").matcher(value);
				// Two points and a size from 0 to 2000, with coordinates within ±2000. For a
				// current indicator the points must differ and share either x or y: (-200 0)(-120
				// 0) passes, while (0 0)(10 10) and (5 5)(5 5) fail.
				if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && Glob.isInteger(m.group(3)) && Glob.isInteger(m.group(4)) && Glob.isInteger(m.group(5)) && Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 && Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 && Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000 && Glob.atoi(m.group(4)) >= -2000 && Glob.atoi(m.group(4)) <= 2000 && Glob.atoi(m.group(5)) >= 0 && Glob.atoi(m.group(5)) <= 2000 && ((!parameterType.equals("label-current-indicator-custom")) || (Glob.atoi(m.group(1)) == Glob.atoi(m.group(3)) ? Glob.atoi(m.group(2)) != Glob.atoi(m.group(4)) : Glob.atoi(m.group(2)) == Glob.atoi(m.group(4)) && Glob.atoi(m.group(1)) != Glob.atoi(m.group(3)))))
					valid = true;
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("pin") && (parameterType.equals("label-voltage-indicator-custom") || parameterType.equals("label-current-indicator-custom")))
			{
				// The row is the pin of the voltage or current indicator
				int pinCount = -1;
				// The pin count is read only when exactly one element is selected. Otherwise it
				// stays -1 and every pin value is rejected.
				if (Glob.circuit != null && Glob.circuit.getSelectedElements() != null && Glob.circuit.getSelectedElements().size() == 1)
					pinCount = Glob.circuit.getSelectedElements().get(0).getPinCount();
				// The pin must lie between 1 and the element's pin count.
				if (value.matches("[0-9]+") && Glob.isInteger(value) && pinCount!= -1 && Glob.atoi(value) <= pinCount && Glob.atoi(value) > 0)
				{
					if (realValuesSymbol != null && parameterPosition >= 0 && parameterPosition < realValuesSymbol.size())
					{
						String Tag = realValuesSymbol.get(parameterPosition);
						Matcher m = Pattern.compile(String.format("(type~%s[|]\\s*title~%s[|]\\s*[^`]*%s~)([^|`]*)", parameterType, parameterTitle, "name"), Pattern.MULTILINE).matcher(Tag);
						if (m.find())
						{
							String name = m.group(2);
							if (parameterType.equals("label-voltage-indicator-custom"))
							{
								String[] fields = name.split("[-]");
								if (fields != null && fields.length == 4)
								{
									// The pin number is written straight into the record's name
									// field here, before changeCustomParameter below receives the
									// pin tag itself. Example: pin 3 turns "pin-1-Indicator-V"
									// into "pin-3-Indicator-V". atoi normalizes the number, so
									// "03" is stored as 3.
									name = fields[0].trim() + "-" + Glob.atoi(value) + "-" + fields[2].trim() + "-" + fields[3].trim();
									realValuesSymbol.set(parameterPosition, m.replaceFirst(m.group(1) + name));
								}
								else
									valid = false;
							}
							else if (parameterType.equals("label-current-indicator-custom"))
							{
								String[] fields = name.split("[-]");
								if (fields != null && fields.length == 4)
								{
									name = fields[0].trim() + "-" + Glob.atoi(value) + "-" + fields[2].trim() + "-" + fields[3].trim();
									realValuesSymbol.set(parameterPosition, m.replaceFirst(m.group(1) + name));
								}
								else
									valid = false;
							}
							else
								valid = false;
						}
						else
							valid = false;
					}
					else
						valid = false;
				}
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("pins") && parameterType.equals("label-voltage-drop-indicator-custom"))
			{
				// The row is the pins of the voltage drop indicator
				int pinCount = -1;
				if (Glob.circuit != null && Glob.circuit.getSelectedElements() != null && Glob.circuit.getSelectedElements().size() == 1)
					pinCount = Glob.circuit.getSelectedElements().get(0).getPinCount();
				// Two pin numbers, each from 1 to the element's pin count, written into the second
				// and third name fields. Example: "2 3" turns "pin-1-2-Indicator-Vdiff" into
				// "pin-2-3-Indicator-Vdiff".
				Matcher m = Pattern.compile("(\\d+) (\\d+)").matcher(value);
				if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && pinCount != -1 && Glob.atoi(m.group(1)) <= pinCount && Glob.atoi(m.group(2)) <= pinCount && Glob.atoi(m.group(1)) > 0 && Glob.atoi(m.group(2)) > 0)
				{
					if (realValuesSymbol != null && parameterPosition >= 0 && parameterPosition < realValuesSymbol.size())
					{
						String Tag = realValuesSymbol.get(parameterPosition);
						Matcher n = Pattern.compile(String.format("(type~%s[|]\\s*title~%s[|]\\s*[^`]*%s~)([^|`]*)", parameterType, parameterTitle, "name"), Pattern.MULTILINE).matcher(Tag);
						if (n.find())
						{
							String name = n.group(2);
							String[] fields = name.split("[-]");
							if (fields != null && fields.length == 5)
							{
								// The label field and the Vdiff ending are kept; only the pin
								// fields change.
								name = fields[0].trim() + "-" + Glob.atoi(m.group(1)) + "-" + Glob.atoi(m.group(2)) + "-" + fields[3].trim() + "-" + fields[4].trim();
								realValuesSymbol.set(parameterPosition, n.replaceFirst(n.group(1) + name));
							}
							else
								valid = false;
						}
						else
							valid = false;
					}
					else
						valid = false;
				}
				else
					valid = false;
			}
			else
				valid = false;
		}
		else if (parameterType != null && (parameterType.equals("symbolColor") || parameterType.equals("fillColor")))
		{
			if (namesSymbol.get(position).equals("value"))
			{
				// Colors must be '#' followed by exactly eight hex digits, either case.
				if (value.matches("#[0-9a-fA-F]{8}"))
					valid = true;
				else
					valid = false;
			}
			else
				valid = false;
		}
		else if (parameterType != null && parameterType.equals("customName"))
			valid = true;
		else if (parameterType != null && parameterType.equals("forceFilling"))
		{
			if (namesSymbol.get(position).equals("value"))
			{
				// Only the exact lowercase words yes or no are accepted.
				if (value.equals("yes") || value.equals("no"))
					valid = true;
				else
					valid = false;
			}
			else
				valid = false;
		}
		else if (parameterType != null && parameterType.equals("lineWidth"))
		{
			if (namesSymbol.get(position).equals("value"))
			{
				// Digits and dots only, so negative widths fail the pattern; the range check then
				// keeps widths from 0.2 to 20.
				if (value.matches("[0-9.]+") && Glob.isFloat(value))
				{
					float fValue = Glob.atof(value);
					if (fValue >= 0.2 && fValue <= 20.0)
						valid = true;
					else
						valid = false;
				}
				else
					valid = false;
			}
			else
				valid = false;
		}
		else if (parameterType != null && parameterType.equals("origin"))
			valid = false;
		else if (parameterType != null && (parameterType.equals("diodeModel") || parameterType.equals("zenerModel") || parameterType.equals("ledModel") || parameterType.equals("npnModel") || parameterType.equals("pnpModel") || parameterType.equals("digitalTechnology") || parameterType.equals("nmosModel") || parameterType.equals("pmosModel") || parameterType.equals("njfetModel") || parameterType.equals("pjfetModel")))
			valid = true;
		else if (parameterType != null && parameterType.equals("switchElement"))
			valid = true;
		else if (parameterType != null && parameterType.equals("logicEffects"))
		{
			// Logic effects accept their coordinates, pin and size tags, each with its own check.
			if (namesSymbol.get(position).equals("coordinates"))
			{
				Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+)[)]").matcher(value);
				if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 && Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000)
					valid = true;
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("pin"))
			{
				Matcher m = Pattern.compile("(\\d+)").matcher(value);
				// The logic-effects pin is checked against 1..99, not against the element's pin
				// count.
				if (m.matches() && Glob.isInteger(m.group(1)) && Glob.atoi(m.group(1)) >= 1 && Glob.atoi(m.group(1)) <= 99)
					valid = true;
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("size"))
			{
				// Size must be a non-negative decimal from 5 to 200.
				if (value.matches("[0-9.]+") && Glob.isFloat(value))
				{
					float fValue = Glob.atof(value);
					if (fValue >= 5.0 && fValue <= 200.0)
						valid = true;
					else
						valid = false;
				}
				else
					valid = false;
			}
			else
				valid = false;
		}
		else
			valid = false;
		// Don't allow any '~' or '`' or '|' character in value
		if (value.contains("~") || value.contains("`") || value.contains("|"))
			valid = false;
		// A valid value is applied only while an element is still selected. The element builds the
		// new record text, which replaces the stored record, and the row then shows the new value.
		if (valid)
		{
			// Losing the selection makes the edit fail the same way as an invalid value.
			if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null || Glob.circuit.getSelectedElements().size() == 0)
			{
				processing = false;
				return false;
			}
			Elem selectedElement = Glob.circuit.getSelectedElements().get(0);
			if (realValuesSymbol != null && parameterPosition >= 0 && parameterPosition < realValuesSymbol.size())
			{
				String Tag = realValuesSymbol.get(parameterPosition);
				// changeCustomParameter receives the current record, its title and type, the tag
				// name and the new text, and returns the whole updated record.
				String modTag = selectedElement.changeCustomParameter(Tag, parameterTitle, parameterType, namesSymbol.get(position), realValue);
				realValuesSymbol.set(parameterPosition, modTag);
			}
			// The shown value is the validated form, for example a unit with its leading space.
			valuesSymbol.set(position, value);
			adapterSymbol.notifyDataSetChanged();
			processing = false;
			return true;
		}
		else
		{
			processing = false;
			return false;
		}
	}

	private void createLayoutSymbol()
	{
		// The symbol picker has no toolbar: just the frame and a vertical mainLayout for the list.
		mainFrame = new FrameLayout(this);
		FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
		mainFrame.setLayoutParams(llp);
       
		mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(0, Glob.dp(0), 0, Glob.dp(5));
		llp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
		mainLayout.setLayoutParams(llp);
		mainFrame.addView(mainLayout);
	}    
            
    private void showFilesSymbol()
    {   
		// Fresh lists are made for each call, so the adapter binds to the lists filled below.
		namesSymbol = new ArrayList<String>();
		valuesSymbol = new ArrayList<String>();
		iconsSymbol = new ArrayList<Bitmap>();
		myListView = new ListView(this);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{					
				// valuesSymbol holds identifiers such as "Resistor-sym"; namesSymbol holds the
				// localized names shown to the user.
				String filename = valuesSymbol.get(position);
				Intent intent = new Intent();
				intent.putExtra("symbol_name", filename);
				// The caller receives the chosen identifier in the symbol_name extra.
				setResult(Activity.RESULT_OK, intent);
				finish();
			}			
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		myListView.setLayoutParams(lp);
		mainLayout.addView(myListView);		
		// The adapter reads names, identifiers and icons at the same index, so addToListsSymbol
		// always appends to all three lists together.
		adapterSymbol = new SymbolListViewAdapter(this,valuesSymbol,namesSymbol,iconsSymbol);
		myListView.setAdapter(adapterSymbol);		
		addItemsSymbol();
		if(dataChanged)
			adapterSymbol.notifyDataSetChanged();
	}

	// Fills the symbol lists with the entries available for the current custom part type
	public void addItemsSymbol()
	{		
		// Each TYPE has its own list, which starts with a default symbol and ends with an empty
		// one. An unknown TYPE leaves the list empty. Preview files can be shared, so several
		// types reuse the same default image.
		dataChanged = true;
		// Exact string matches on TYPE; the custom element itself has no entry here.
		if(type.equals("Custom 2-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-2pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Arrow), "Arrow-sym", "Arrow.jpg");
			addToListsSymbol(getResources().getString(R.string.Arrow_2), "Arrow-2-sym", "Arrow-2.jpg");
			addToListsSymbol(getResources().getString(R.string.Terminal), "Terminal-sym", "Terminal.jpg");
			addToListsSymbol(getResources().getString(R.string.Resistor), "Resistor-sym", "Resistor.jpg");
			addToListsSymbol(getResources().getString(R.string.Resistor) + " (IEC)", "Resistor-sym-iec", "Resistor-IEC.jpg");	
			addToListsSymbol(getResources().getString(R.string.Photoresistor), "Photoresistor-sym", "Photoresistor.jpg");	
			addToListsSymbol(getResources().getString(R.string.Photoresistor) + " (IEC)", "Photoresistor-sym-iec", "Photoresistor-iec.jpg");
			addToListsSymbol(getResources().getString(R.string.Thermistor), "Thermistor-sym", "Thermistor.jpg");	
			addToListsSymbol(getResources().getString(R.string.Thermistor) + " (IEC)", "Thermistor-sym-iec", "Thermistor-iec.jpg");
			addToListsSymbol(getResources().getString(R.string.Fuse), "Fuse-sym", "Fuse.jpg");
			addToListsSymbol(getResources().getString(R.string.Battery), "Battery-sym", "Battery.jpg");
			addToListsSymbol(getResources().getString(R.string.Battery_cell), "Battery-cell-sym", "Battery-cell.jpg");
			addToListsSymbol(getResources().getString(R.string.Circle), "Circle-sym", "Circle.jpg");
			addToListsSymbol(getResources().getString(R.string.Diode), "Diode-sym", "Diode.jpg");
			addToListsSymbol(getResources().getString(R.string.Zener_diode), "Zener-sym", "Zener.jpg");
			addToListsSymbol(getResources().getString(R.string.Schottky_diode), "Schottky-sym", "Schottky-diode.jpg");
			addToListsSymbol(getResources().getString(R.string.Varicap), "Varicap-sym", "Varicap.jpg");
			addToListsSymbol(getResources().getString(R.string.Tunnel_diode), "Tunnel-sym", "Tunnel.jpg");
			addToListsSymbol(getResources().getString(R.string.Photodiode), "Photodiode-sym", "Photodiode.jpg");
			addToListsSymbol(getResources().getString(R.string.Current_limiting_diode), "Diode-limiter-sym", "Current-limiting-diode.jpg");	
			addToListsSymbol("DIAC", "Diac-sym", "Diac.jpg");				
			addToListsSymbol(getResources().getString(R.string.Buffer), "Buffer-sym", "Buffer.jpg");
			addToListsSymbol(getResources().getString(R.string.NOT_gate), "Inverter-sym", "Inverter.jpg");
			addToListsSymbol(getResources().getString(R.string.Schmitt_trigger), "Schmitt-trigger-sym", "Schmitt-trigger.jpg");
			addToListsSymbol(getResources().getString(R.string.Inverting_Schmitt_trigger), "Schmitt-trigger-inv-sym", "Schmitt-trigger-inv.jpg");
			addToListsSymbol(getResources().getString(R.string.Antenna), "Antenna-sym", "Antenna.jpg");
			addToListsSymbol(getResources().getString(R.string.Microphone), "Microphone-sym", "Microphone.jpg");
			addToListsSymbol(getResources().getString(R.string.Crystal_oscillator), "Crystal-sym", "Crystal.jpg");
			addToListsSymbol(getResources().getString(R.string.Lamp), "Lamp-sym", "Lamp.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-2pin-sym", "Empty.jpg");			
		}
		else	
		if(type.equals("Custom 2-pin 2"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-2pin2-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Buffer), "Buffer-2-sym", "Buffer.jpg");
			addToListsSymbol(getResources().getString(R.string.NOT_gate), "Inverter-2-sym", "Inverter.jpg");
			addToListsSymbol(getResources().getString(R.string.Schmitt_trigger), "Schmitt-trigger-2-sym", "Schmitt-trigger.jpg");
			addToListsSymbol(getResources().getString(R.string.Inverting_Schmitt_trigger), "Schmitt-trigger-inv-2-sym", "Schmitt-trigger-inv.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-2pin2-sym", "Empty.jpg");
		}	
		else
		if(type.equals("Custom 2-pin 3"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-2pin3-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Arrow), "Arrow-small-sym", "Arrow.jpg");
			addToListsSymbol(getResources().getString(R.string.Arrow_2), "Arrow-2-small-sym", "Arrow-2.jpg");
			addToListsSymbol(getResources().getString(R.string.Terminal), "Terminal-small-sym", "Terminal.jpg");
			addToListsSymbol(getResources().getString(R.string.Connector), "Connector-sym", "Connector.jpg");
			addToListsSymbol(getResources().getString(R.string.Battery), "Battery-small-sym", "Battery.jpg");
			addToListsSymbol(getResources().getString(R.string.Battery_cell), "Battery-cell-small-sym", "Battery-cell.jpg");
			addToListsSymbol(getResources().getString(R.string.Diode), "Diode-small-sym", "Diode.jpg");
			addToListsSymbol(getResources().getString(R.string.Zener_diode), "Zener-small-sym", "Zener.jpg");
			addToListsSymbol(getResources().getString(R.string.LED_diode), "LED-small-sym", "Led.jpg");
			addToListsSymbol(getResources().getString(R.string.Schottky_diode), "Schottky-small-sym", "Schottky-diode.jpg");
			addToListsSymbol(getResources().getString(R.string.Varicap), "Varicap-small-sym", "Varicap.jpg");
			addToListsSymbol(getResources().getString(R.string.Tunnel_diode), "Tunnel-small-sym", "Tunnel.jpg");
			addToListsSymbol(getResources().getString(R.string.Photodiode), "Photodiode-small-sym", "Photodiode.jpg");	
			addToListsSymbol("DIAC", "Diac-small-sym", "Diac.jpg");				
			addToListsSymbol(getResources().getString(R.string.Buffer), "Buffer-small-sym", "Buffer.jpg");
			addToListsSymbol(getResources().getString(R.string.NOT_gate), "Inverter-small-sym", "Inverter.jpg");
			addToListsSymbol(getResources().getString(R.string.Schmitt_trigger), "Schmitt-trigger-small-sym", "Schmitt-trigger.jpg");
			addToListsSymbol(getResources().getString(R.string.Inverting_Schmitt_trigger), "Schmitt-trigger-inv-small-sym", "Schmitt-trigger-inv.jpg");
			addToListsSymbol(getResources().getString(R.string.Microphone), "Microphone-small-sym", "Microphone.jpg");
			addToListsSymbol(getResources().getString(R.string.Crystal_oscillator), "Crystal-small-sym", "Crystal.jpg");
			addToListsSymbol(getResources().getString(R.string.Lamp), "Lamp-small-sym", "Lamp.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-2pin3-sym", "Empty.jpg");
		}	
		else		
		if(type.equals("Custom diagonal"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-diagonal-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Resistor), "Resistor-diagonal-sym", "Resistor.jpg");
			addToListsSymbol(getResources().getString(R.string.Resistor) + " (IEC)", "Resistor-iec-diagonal-sym", "Resistor-IEC.jpg");
			addToListsSymbol(getResources().getString(R.string.Inductor), "Inductor-diagonal", "Inductor.jpg");
			addToListsSymbol(getResources().getString(R.string.Capacitor), "Capacitor-diagonal", "Capacitor.jpg");
			addToListsSymbol(getResources().getString(R.string.Diode), "Diode-diagonal", "Diode.jpg");
			addToListsSymbol(getResources().getString(R.string.Circle), "Circle-diagonal", "Circle.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-diagonal-sym", "Empty.jpg");
		}
		else		
		if(type.equals("Custom 3-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-3pin-sym", "Default-2pin.jpg");
			addToListsSymbol("Opamp", "Opamp-sym", "Opamp.jpg");
			addToListsSymbol(getResources().getString(R.string.AND_gate), "AND-sym", "AND.jpg");
			addToListsSymbol(getResources().getString(R.string.NAND_gate), "NAND-sym", "NAND.jpg");
			addToListsSymbol(getResources().getString(R.string.OR_gate), "OR-sym", "OR.jpg");
			addToListsSymbol(getResources().getString(R.string.NOR_gate), "NOR-sym", "NOR.jpg");
			addToListsSymbol(getResources().getString(R.string.XOR_gate), "XOR-sym", "XOR.jpg");
			addToListsSymbol(getResources().getString(R.string.XNOR_gate), "XNOR-sym", "XNOR.jpg");
			addToListsSymbol(getResources().getString(R.string.NPN_transistor), "NPN-sym", "NPN.jpg");
			addToListsSymbol(getResources().getString(R.string.PNP_transistor), "PNP-sym", "PNP.jpg");
			addToListsSymbol("MOSFET", "MOS-sym", "MOSFET.jpg");
			addToListsSymbol("NJFET", "NJFET-sym", "NJFET.jpg");
			addToListsSymbol("PJFET", "PJFET-sym", "PJFET.jpg");	
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-3pin-sym", "Empty.jpg");			
		}	
		else
		if(type.equals("Custom 4-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-4pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Controlled_diode), "Controlled-diode-sym", "Controlled-diode.jpg");
			addToListsSymbol(getResources().getString(R.string.Controlled_resistor), "Controlled-resistor-sym", "Controlled-resistor.jpg");
			addToListsSymbol(getResources().getString(R.string.Controlled_switch), "Controlled-switch-sym", "Controlled-switch.jpg");
			addToListsSymbol(getResources().getString(R.string.Controlled_thermistor), "Controlled-thermistor-sym", "Controlled-thermistor.jpg");
			addToListsSymbol(getResources().getString(R.string.Controlled_voltage), "Controlled-voltage-sym", "Controlled-voltage.jpg");
			addToListsSymbol(getResources().getString(R.string.Optocoupler) + " 1", "Optocoupler-1-sym", "Optocoupler-1.jpg");
			addToListsSymbol(getResources().getString(R.string.Optocoupler) + " 2", "Optocoupler-2-sym", "Optocoupler-2.jpg");
			addToListsSymbol(getResources().getString(R.string.Optocoupler) + " 3", "Optocoupler-3-sym", "Optocoupler-3.jpg");
			addToListsSymbol(getResources().getString(R.string.Optotriac), "Optotriac-sym", "Optotriac.jpg");
			addToListsSymbol(getResources().getString(R.string.Relay_SPST), "Relay-SPST-sym", "Relay-SPST.jpg");
			addToListsSymbol(getResources().getString(R.string.Relay_SPST) + " 2", "Relay-SPST-2-sym", "Relay-SPST-2.jpg");
			addToListsSymbol(getResources().getString(R.string.Transformer), "Transformer-sym", "Transformer.jpg");
			addToListsSymbol(getResources().getString(R.string.Transformer) + " 2", "Transformer-2-sym", "Transformer-2.jpg");
			addToListsSymbol(getResources().getString(R.string.Transformer) + " 3", "Transformer-3-sym", "Transformer-3.jpg");
			addToListsSymbol(getResources().getString(R.string.Transformer) + " 4", "Transformer-4-sym", "Transformer-4.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-4pin-sym", "Empty.jpg");
		}	
			else
		if(type.equals("Custom 4-pin 2"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-4pin2-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.NMOS), "NMOS-sym", "NMOS.jpg");
			addToListsSymbol(getResources().getString(R.string.PMOS), "PMOS-sym", "PMOS.jpg");
			addToListsSymbol(getResources().getString(R.string.NMOS_enhanced), "NMOS-enh-sym", "NMOS-enh.jpg");
			addToListsSymbol(getResources().getString(R.string.PMOS_enhanced), "PMOS-enh-sym", "PMOS-enh.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-4pin2-sym", "Empty.jpg");
		}	
		else
		if(type.equals("Custom 4-pin 3"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-4pin3-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.AND_gate), "AND-3-sym", "AND.jpg");
			addToListsSymbol(getResources().getString(R.string.NAND_gate), "NAND-3-sym", "NAND.jpg");
			addToListsSymbol(getResources().getString(R.string.OR_gate), "OR-3-sym", "OR.jpg");
			addToListsSymbol(getResources().getString(R.string.NOR_gate), "NOR-3-sym", "NOR.jpg");
			addToListsSymbol(getResources().getString(R.string.XOR_gate), "XOR-3-sym", "XOR.jpg");
			addToListsSymbol(getResources().getString(R.string.XNOR_gate), "XNOR-3-sym", "XNOR.jpg");	
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-4pin3-sym", "Empty.jpg");			
		}	
			else
		if(type.equals("Custom 5-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-5pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Optocoupler), "Optocoupler-sym", "Optocoupler.jpg");
			addToListsSymbol(getResources().getString(R.string.Relay_SPDT), "Relay-SPDT-sym", "Relay-SPDT.jpg");
			addToListsSymbol(getResources().getString(R.string.Relay_SPDT) + " 2", "Relay-SPDT-2-sym", "Relay-SPDT-2.jpg");
			addToListsSymbol(getResources().getString(R.string.Transformer_tapped), "Transformer-tapped-sym", "Transformer-tapped.jpg");	
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-5pin-sym", "Empty.jpg");
		}
		else	
		if(type.equals("Custom 5-pin 2"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-5pin2-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.AND_gate), "AND-4-sym", "AND.jpg");
			addToListsSymbol(getResources().getString(R.string.NAND_gate), "NAND-4-sym", "NAND.jpg");
			addToListsSymbol(getResources().getString(R.string.OR_gate), "OR-4-sym", "OR.jpg");
			addToListsSymbol(getResources().getString(R.string.NOR_gate), "NOR-4-sym", "NOR.jpg");
			addToListsSymbol(getResources().getString(R.string.XOR_gate), "XOR-4-sym", "XOR.jpg");
			addToListsSymbol(getResources().getString(R.string.XNOR_gate), "XNOR-4-sym", "XNOR.jpg");		
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-5pin2-sym", "Empty.jpg");		
		}	
		else
		if(type.equals("Custom 6-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-6pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-6pin-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom 8-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-8pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-8pin-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom 10-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-10pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-10pin-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom 12-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-12pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-12pin-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom 14-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-14pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-14pin-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom 16-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-16pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-16pin-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom opamp 1"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-opamp1-sym", "Opamp.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-opamp1-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom opamp 2"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-opamp2-sym", "Opamp.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-opamp2-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom opamp 3"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-opamp3-sym", "Opamp.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-opamp3-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom regulator"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-regulator-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Potentiometer), "Potentiometer-sym", "Potentiometer.jpg");	
			addToListsSymbol(getResources().getString(R.string.Potentiometer) + " (IEC)", "Potentiometer-IEC-sym", "Potentiometer-IEC.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-regulator-sym", "Empty.jpg");
		}
	}	
		
	public void addToListsSymbol(String name, String value, String picture)
	{
		// The three lists grow together, so index i always describes one symbol.
		namesSymbol.add(name);
		valuesSymbol.add(value);
		iconsSymbol.add(createBitmapSymbol(picture));
	}

// Activity to set the subcircuit text or to pick a picture from the media store

    // Loads a symbol file and scales it to a square of imageWidth pixels
    public Bitmap createBitmapSymbol(String filename) {
        // decodeFile returns null for a missing or unreadable file, and that null is passed on as
        // the icon; the adapter then leaves the row's image unset.
        Bitmap bitmap = BitmapFactory.decodeFile(Glob.symbolFileDirectory.toString() + "/" + filename, new BitmapFactory.Options());
        if (bitmap == null) {
            return null;
        }
        // Scaling both sides to imageWidth makes every preview a square of the same size.
        return Bitmap.createScaledBitmap(bitmap, imageWidth, imageWidth, true);
    }

    // Builds the subcircuit editing layout
    private void createLayoutSubcircuit(){
        // The edit field is created first so the paste, clear and set handlers below can all reach
        // it.
        final EditText editText = new EditText(SetCustomActivity.this);

        mainFrame = new FrameLayout(SetCustomActivity.this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainFrame.setLayoutParams(layoutParams);

        mainLayout = new LinearLayout(SetCustomActivity.this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(0, Glob.dp(5), 0, Glob.dp(5));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(params);
        mainFrame.addView(mainLayout);

        TextView textPasteTitle = new TextView(this);
        LinearLayout.LayoutParams layoutParamsPasteTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsPasteTitle.setMargins(Glob.dp(0),Glob.dp(5),Glob.dp(5),Glob.dp(1));
        textPasteTitle.setLayoutParams(layoutParamsPasteTitle);
        textPasteTitle.setPadding(Glob.dp(10),Glob.dp(5),Glob.dp(5),Glob.dp(1));
        textPasteTitle.setText(getResources().getString(R.string.Paste_from_clipboard) + ":");
        textPasteTitle.setTextAppearance(SetCustomActivity.this, android.R.style.TextAppearance_Small);
        textPasteTitle.setTextColor(Color.parseColor("#ffaaaaaa"));
        mainLayout.addView(textPasteTitle);

        LinearLayout pasteLayout = new LinearLayout(SetCustomActivity.this);
        pasteLayout.setOrientation(LinearLayout.HORIZONTAL);
        pasteLayout.setPadding(0, Glob.dp(5), 5, Glob.dp(5));
        LinearLayout.LayoutParams layoutParamsPasteLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsPasteLayout.setMargins(Glob.dp(5),Glob.dp(5),Glob.dp(5),Glob.dp(10));
        pasteLayout.setLayoutParams(layoutParamsPasteLayout);
        pasteLayout.setGravity(Gravity.CENTER_VERTICAL);
        mainLayout.addView(pasteLayout);

        TextView textToViewPaste = new TextView(this);
        LinearLayout.LayoutParams layoutParamsPaste = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsPaste.gravity = Gravity.CENTER_VERTICAL;
        textToViewPaste.setLayoutParams(layoutParamsPaste);
        textToViewPaste.setPadding(Glob.dp(13),Glob.dp(5),Glob.dp(13),Glob.dp(5));
        textToViewPaste.setBackgroundResource(R.drawable.mybutton);
        textToViewPaste.setText(getResources().getString(R.string.Paste));
        textToViewPaste.setTextAppearance(SetCustomActivity.this, android.R.style.TextAppearance_Medium);
        textToViewPaste.setTextColor(Color.parseColor("#ff822d31"));
        pasteLayout.addView(textToViewPaste);

        textToViewPaste.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The primary clip is read only when the user taps Paste.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                String pasteData;
                // Only plain text or html clips are pasted
                if (!clipboard.hasPrimaryClip() || !clipboard.getPrimaryClipDescription().hasMimeType("text/plain")
                        && !clipboard.getPrimaryClipDescription().hasMimeType("text/html")) {
                    pasteData = "";
                } else {
                    // Only the first item of the clip is used. getText can return null for a
                    // non-text item, which counts as nothing to paste.
                    CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
                    pasteData = text == null ? "" : text.toString();
                }
                // An empty paste leaves the current text in place.
                if (!pasteData.equals("")) {
                    editText.setText(pasteData);
                }
            }
        });

        ImageButton clearButton = new ImageButton(this);
        clearButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);
        clearButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
        clearButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        clearButton.setBackground(Glob.makeColorSelector(Color.parseColor("#00000000"),Color.parseColor("#ff00ccff")));
        LinearLayout.LayoutParams layoutParamsClear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsClear.gravity = Gravity.CENTER_VERTICAL;
        layoutParamsClear.setMargins(Glob.dp(10),Glob.dp(0),Glob.dp(1),Glob.dp(0));
        clearButton.setLayoutParams(layoutParamsClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editText.setText("");
            }
        });
        pasteLayout.addView(clearButton);

        TextView textCopyTitle = new TextView(this);
        textCopyTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textCopyTitle.setPadding(Glob.dp(10),Glob.dp(5),Glob.dp(5),Glob.dp(1));
        textCopyTitle.setText(getResources().getString(R.string.Copy_the_data_to_the_subcircuit) + ":");
        textCopyTitle.setTextAppearance(SetCustomActivity.this, android.R.style.TextAppearance_Small);
        textCopyTitle.setTextColor(Color.parseColor("#ffaaaaaa"));
        mainLayout.addView(textCopyTitle);

        TextView textToViewSet = new TextView(this);
        LinearLayout.LayoutParams layoutParamsSet = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsSet.setMargins(Glob.dp(5),Glob.dp(10),Glob.dp(5),Glob.dp(5));
        layoutParamsSet.gravity = Gravity.LEFT;
        textToViewSet.setLayoutParams(layoutParamsSet);
        textToViewSet.setPadding(Glob.dp(13),Glob.dp(5),Glob.dp(13),Glob.dp(5));
        textToViewSet.setBackgroundResource(R.drawable.mybutton);
        textToViewSet.setText(getResources().getString(R.string.Set_subcircuit));
        textToViewSet.setTextAppearance(SetCustomActivity.this, android.R.style.TextAppearance_Medium);
        textToViewSet.setTextColor(Color.parseColor("#ff822d31"));
        mainLayout.addView(textToViewSet);

        textToViewSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is returned exactly as typed, in the subcircuit extra.
                String subcircuit = editText.getText().toString();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("subcircuit", subcircuit);
                // RESULT_OK tells the caller that a subcircuit text is attached.
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        // The editor is shown only when an element is selected, filled from its Subcircuit sub.
        // Without a selection only a toast appears, and Set returns an empty text because the
        // field was never filled.
        if (Glob.circuit != null && Glob.circuit.getSelectedElements() != null
                && Glob.circuit.getSelectedElements().size() != 0) {
            // A selected element without a Subcircuit sub gets an empty editor and a "wrong value"
            // toast.
            Sub subcircuitSub = ((Elem) Glob.circuit.getSelectedElements().get(0)).getSubOfName("Subcircuit");
            if (subcircuitSub != null) {
                editText.setText(subcircuitSub.getValue().toString());
            } else {
                Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.Wrong_value), Toast.LENGTH_SHORT).show();
                editText.setText("");
            }
            editText.setTextAppearance(SetCustomActivity.this, android.R.style.TextAppearance_Medium);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setMinLines(5);
            // Horizontal scrolling keeps long lines of the subcircuit text unwrapped.
            editText.setHorizontallyScrolling(true);
            editText.setGravity(Gravity.TOP | Gravity.LEFT);
            GradientDrawable drawableBox = new GradientDrawable();
            drawableBox.setCornerRadius(Glob.dp(5));
            drawableBox.setStroke(Glob.dp(1), 0xffdddddd);
            drawableBox.setColor(Color.parseColor(editBoxColor));
            editText.setBackground(drawableBox);
            editText.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
            LinearLayout.LayoutParams layoutParamsEdit = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsEdit.setMargins(Glob.dp(5),Glob.dp(5),Glob.dp(5),Glob.dp(5));
            editText.setLayoutParams(layoutParamsEdit);
            mainLayout.addView(editText);
            return;
        }
        Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
    }

    // Builds the picture selection layout
    private void createLayoutPicture(){
        // Builds the picture picker: a search row with search, text and clear controls, an Empty
        // picture entry that returns "Empty" for both extras, and a progress spinner placed near
        // the top. showFilesPicture later adds the list below.
        FrameLayout.LayoutParams layoutParams;

        final EditText editText = new EditText(SetCustomActivity.this);

        // The small progress style is then sized to 50 dp in the layout below.
        progressBar = new ProgressBar(SetCustomActivity.this,null, android.R.attr.progressBarStyleSmall);
        mainFrame = new FrameLayout(SetCustomActivity.this);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainFrame.setLayoutParams(layoutParams);

        mainLayout = new LinearLayout(SetCustomActivity.this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(0, Glob.dp(5), 0, Glob.dp(5));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(params);
        mainFrame.addView(mainLayout);

        searchButton = new ImageButton(this);
        searchButton.setImageResource(R.drawable.ic_menu_search);
        searchButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
        searchButton.setScaleType(ImageButton.ScaleType.FIT_CENTER);
        searchButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor),Color.parseColor(buttonPressedColor)));
        RelativeLayout.LayoutParams layoutParamsRel = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsRel.setMargins(0, 0, 0, 0);
        layoutParamsRel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParamsRel.addRule(RelativeLayout.CENTER_VERTICAL);
        searchButton.setLayoutParams(layoutParamsRel);
        searchButton.setId(Glob.generateViewId());
        // The search button starts a new query when idle. While a search runs, it asks the
        // background loop to stop instead.
        searching = false;
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // searching is cleared by whichever load finishes last, so a tap during loading
                // only sets the stop request.
                if (!searching) {
                    searching = true;
                    mainLayout.removeView(myListView);
                    myListView = null;
                    adapterPicture = null;

                    showFilesPicture(editText.getText().toString());
                } else {
                    // The background search checks this flag between batches and ends early.
                    stopSearching = true;
                }
            }
        });


        ImageButton clearButton = new ImageButton(this);
        clearButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);
        clearButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
        clearButton.setScaleType(ImageButton.ScaleType.FIT_CENTER);
        clearButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor),Color.parseColor(buttonPressedColor)));
        RelativeLayout.LayoutParams layoutParamsRel2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsRel2.setMargins(0, 0, 0, 0);
        layoutParamsRel2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParamsRel2.addRule(RelativeLayout.CENTER_VERTICAL);
        clearButton.setLayoutParams(layoutParamsRel2);
        clearButton.setId((Glob.generateViewId()));
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editText.setText("");
            }
        });



        editText.setText("");
        editText.setTextAppearance(SetCustomActivity.this, android.R.style.TextAppearance_Medium);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setLines(1);
        GradientDrawable drawableBox = new GradientDrawable();
        int strokeWidth = Glob.dp(1);
        int strokeColor = 0xffdddddd; // Light gray
        int fillColor = Color.parseColor(editBoxColor);
        drawableBox.setCornerRadius(Glob.dp(5));
        drawableBox.setStroke(strokeWidth, strokeColor);
        drawableBox.setColor(fillColor);
        editText.setBackground(drawableBox);
        editText.setPadding(Glob.dp(7), Glob.dp(7), Glob.dp(7), Glob.dp(7));
        RelativeLayout.LayoutParams layoutParamsRel3 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The text field sits between the search and clear buttons and takes the space left over.
        layoutParamsRel3.addRule(RelativeLayout.LEFT_OF,clearButton.getId());
        layoutParamsRel3.addRule(RelativeLayout.RIGHT_OF,searchButton.getId());
        layoutParamsRel3.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParamsRel3.setMargins(Glob.dp(10),Glob.dp(0),Glob.dp(10),Glob.dp(0));
        editText.setLayoutParams(layoutParamsRel3);

        searchLayout = new RelativeLayout(SetCustomActivity.this);
        searchLayout.setPadding(Glob.dp(0), Glob.dp(5), Glob.dp(0), Glob.dp(15));
        LinearLayout.LayoutParams layoutParamsSearch = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        searchLayout.setLayoutParams(layoutParamsSearch);

        searchLayout.addView(searchButton);
        searchLayout.addView(editText);
        searchLayout.addView(clearButton);
        mainLayout.addView(searchLayout);

        View separatorView = new View(this);
        separatorView.setBackgroundColor(Color.argb(255,200,200,200));
        LinearLayout.LayoutParams layoutParamsFinal = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Glob.dp(2));
        separatorView.setLayoutParams(layoutParamsFinal);
        mainLayout.addView(separatorView);

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        TextView textToViewEmpty = new TextView(this);
        LinearLayout.LayoutParams layoutParamsEmpty = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsEmpty.setMargins(Glob.dp(0),Glob.dp(5),Glob.dp(5),Glob.dp(5));
        layoutParamsEmpty.gravity = Gravity.LEFT;
        textToViewEmpty.setLayoutParams(layoutParamsEmpty);
        textToViewEmpty.setPadding(Glob.dp(13),Glob.dp(5),Glob.dp(13),Glob.dp(5));
        textToViewEmpty.setTextAppearance(SetCustomActivity.this, android.R.style.TextAppearance_Medium);
        textToViewEmpty.setBackgroundResource(R.drawable.mybutton);
        textToViewEmpty.setText(getResources().getString(R.string.Empty_picture));
        textToViewEmpty.setTextColor(Color.parseColor("#ff822d31"));
        mainLayout.addView(textToViewEmpty);

        textToViewEmpty.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cursor is closed before finishing, since the screen is about to go away.
                if(cur != null) {
                    if (!cur.isClosed()) {
                        cur.close();
                    }
                }

                Intent returnIntent = new Intent();
                // "Empty" in both extras tells the caller that no picture was chosen.
                String mImageName = "Empty";
                String mImageUri = "Empty";
                returnIntent.putExtra("image_name", mImageName);
                returnIntent.putExtra("image_uri", mImageUri);
                setResult(RESULT_OK,returnIntent);
                finish();
            }
        });


        View separatorViewFinal1 = new View(this);
        separatorViewFinal1.setBackgroundColor(Color.argb(255,200,200,200));
        LinearLayout.LayoutParams layoutParamsFinal1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Glob.dp(2));
        separatorViewFinal1.setLayoutParams(layoutParamsFinal1);
        mainLayout.addView(separatorViewFinal1);



        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParamsPb = new RelativeLayout.LayoutParams(Glob.dp(50), Glob.dp(50));
        layoutParamsPb.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(layoutParamsPb);


        // The spinner overlay is added to mainFrame after mainLayout, so it draws above the list.
        RelativeLayout mPbLayout = new RelativeLayout(SetCustomActivity.this);
        FrameLayout.LayoutParams layoutParamsPbFinal = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsPbFinal.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParamsPbFinal.setMargins(0,Glob.dp(150),0,0);
        mPbLayout.setLayoutParams(layoutParamsPbFinal);
        mPbLayout.addView(progressBar);

        mainFrame.addView(mPbLayout);
    }

    // Queries the media store and fills the picture list, filtered by the search text
    private void showFilesPicture(String search){
        // Starts a new picture query. It clears all lists, reopens the media cursor sorted by
        // modification time (newest first) and creates the list. With search text it runs a batch
        // search on a plain thread; without it one LoadingTask loads the first rows. More rows
        // load as the user nears the end of the list.
        searchString = search;
        startIndex = 0;
        namesPicture = new ArrayList<>();
        valuesPicture = new ArrayList<>();
        iconsPicture = new ArrayList<>();
        urisPicture = new ArrayList<>();
        newNames = new ArrayList<>();
        newValues = new ArrayList<>();
        newIcons = new ArrayList<>();
        newUris = new ArrayList<>();

        // The previous query's cursor is closed before a new one replaces it.
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }

        // These columns give the name, the id, the size and the date that addFilesPicture reads by
        // name.
        String[] projection = { MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media._ID, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATE_MODIFIED };

        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor;
        try {
            // The query can throw when storage access is denied; the screen then stays without a
            // list and shows a toast.
            cursor = getContentResolver().query(images,
                    projection,
                    null,
                    null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            cur = cursor;
        } catch (Exception e) {
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.Error_loading_pictures), Toast.LENGTH_SHORT).show();
            Glob.circuit.writeLog("SetCustomActivity", "Security exception in showFilesPicture()");
            searching = false;
            return;
        }

        if (cursor != null && cursor.moveToFirst()) {
            // files = null makes the first addItemsPicture call read a chunk from the new cursor.
            files = null;
            myListView = new ListView(this);
            myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The cursor is no longer needed once a picture is chosen.
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                    String mImageName = namesPicture.get(position);
                    // The returned URI is the images content URI with the media id appended.
                    String mImageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            Long.toString(urisPicture.get(position))).toString();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("image_name", mImageName);
                    returnIntent.putExtra("image_uri", mImageUri);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
            LinearLayout.LayoutParams layoutParamsList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            myListView.setLayoutParams(layoutParamsList);
            mainLayout.addView(myListView);

            adapterPicture = new PictureListViewAdapter(this, valuesPicture, namesPicture, iconsPicture);
            myListView.setAdapter(adapterPicture);
            // Scrolling near the end loads the next small batch of rows.
            myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load more items when the end of the list is near
                    if (firstVisibleItem + visibleItemCount + 3 >= totalItemCount && totalItemCount != 0 && !searching) {
                        // Within three rows of the end, a LoadingTask adds about ten more rows.
                        // searching stays set until that task finishes, so further scrolling
                        // queues nothing.
                        searching = true;
                        new LoadingTask(SetCustomActivity.this).execute("true");
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            // Whitespace-only search text counts as no search.
            if (searchString != null && !searchString.matches("\\s*")) {
                progressBar.setVisibility(View.VISIBLE);
                if (PreferenceManager.getDefaultSharedPreferences(SetCustomActivity.this).getString("App theme", "Light").equals("Dark")) {
                    searchButton.setImageResource(R.drawable.ic_media_pause_black);
                } else {
                    searchButton.setImageResource(R.drawable.ic_media_pause);
                }
                // The search runs on a plain thread and posts one update to the UI thread at the
                // end. Only the staging lists are filled off the UI thread, and appendItemsPicture
                // merges them there.
                new Thread(new Runnable() {
                    public void run() {
                        // The stop request from a previous search is cleared at the start of this
                        // one.
                        stopSearching = false;
                        searching = true;
                        int totalAdded = 0;
                        int rounds = 0;
                        boolean anyChanged = false;
                        // Search in batches until enough results, the cursor ends or the user stops
                        try {
                            // At most 150 batches run. The loop also ends once more than 30
                            // matches have been found, when the user stops it, or when the cursor
                            // is past its last row. A batch with no match adds nothing but still
                            // moves startIndex forward.
                            do {
                                addItemsPicture(false);
                                if (dataChanged) {
                                    totalAdded += addedItemsCount;
                                    anyChanged = true;
                                }
                            } while (++rounds <= 150 && totalAdded <= 30 && !stopSearching && !cur.isAfterLast());
                        } catch (RuntimeException e) {
                            // The cursor was closed on the UI thread while the search ran.
                            Glob.circuit.writeLog("SetCustomActivity", "Cursor closed in showFilesPicture()");
                        }
                        // dataChanged is overwritten by every batch, so the overall result is
                        // restored before the UI update reads it.
                        dataChanged = anyChanged;
                        try {
                            // Adapter lists and views may only be touched on the UI thread, so the
                            // merge and the button reset are posted there.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (dataChanged) {
                                        appendItemsPicture();
                                        adapterPicture.notifyDataSetChanged();
                                    }
                                    progressBar.setVisibility(View.INVISIBLE);
                                    searchButton.setImageResource(R.drawable.ic_menu_search);
                                    searching = false;
                                }
                            });
                        } catch (Exception e) {
                            Glob.circuit.writeLog("SetCustomActivity", "Exception in showFilesPicture()");
                        }
                    }
                }).start();
            } else {
                // Setting searching before execute keeps the scroll listener from starting a task
                // of its own.
                searching = true;
                new LoadingTask(this).execute("false");
            }
            return;
        }
        // Reached when the query returns no cursor or a cursor with no rows.
        Glob.circuit.writeLog("SetCustomActivity", "Empty media cursor in showFilesPicture()");
        Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.Error_loading_pictures), Toast.LENGTH_SHORT).show();
        searching = false;
    }

/**
* The SetCustomActivity is the activity where the user sets custom labels
* and parameters. It allows entering the value of a parameter, choosing
* a model or a technology, editing custom symbols and picking images.
 */
	public static class EditTagDialog extends DialogFragment {   // used to set the value of parameters and track name

	    /**
	     * Fields are filled by the setters before show and read when the dialog is created.
	     */
	    private AlertDialog.Builder builder; 
	    private Context context; 
	    private LinearLayout mainLayout;   // has only one row
	    private EditText entry;   // input parameter text

	    private String title;   
	       // the title of the dialog
	    private int position;
	       // position of the edited item
	    private String value;
	       // the value for the parameter set by user. Shows in the text field
	       //     or selects the model in the list of models.
	    private String name;
	       // not used here
	    private String paramType;
	       // the type of the parameter. The model types show a list of models.
	    private Spinner spinner;
	       // for the list of models
	    
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

        	// onCreateDialog builds the content from the fields set by the setters, so they must
        	// be called before show. On OK, the model types take the spinner's choice and all
        	// other types take the typed text. setTag validates the value and, if it succeeds,
        	// saveTag stores the record.
        	context = getActivity();
        	createDialog();
        	
        	builder = new AlertDialog.Builder(context);
        	builder.setView(mainLayout);
        	builder.setTitle(title)
        	    .setPositiveButton(R.string.OK,
        	    	       new DialogInterface.OnClickListener() {
        	               @Override
        	               public void onClick(DialogInterface dialog, int id) {
                               String value; 
                               // The model types take the spinner's choice whenever it has a
                               // selected item.
                               if (paramType != null && (paramType.equals("diodeModel") || paramType.equals("zenerModel") ||
                                       paramType.equals("ledModel") || paramType.equals("npnModel") || 
                                       paramType.equals("pnpModel") || paramType.equals("digitalTechnology") ||
                                       paramType.equals("nmosModel") || paramType.equals("pmosModel") ||
                                       paramType.equals("njfetModel") || paramType.equals("pjfetModel")) && 
                                       spinner != null && spinner.getSelectedItem() != null) value = spinner.getSelectedItem().toString();
                               else {
                                   if (entry != null && entry.getText() != null) value = entry.getText().toString(); 
                                   else value = ""; 
                               }                                                   
        	                   // getActivity is the SetCustomActivity that showed the dialog.
        	                   // setTag updates the lists, and saveTag writes them to the element.
        	                   if (((SetCustomActivity) getActivity()).setTag(position, value)) { 
                                   ((SetCustomActivity) getActivity()).saveTag(); 
        	                   } else { 
        	                       Toast.makeText(context, context.getResources().getString(R.string.Wrong_value), 
        	                               Toast.LENGTH_SHORT).show(); 
        	                   }             
        	               }
        	    }).setNegativeButton(R.string.Cancel,
     	               new DialogInterface.OnClickListener() {
     	               // Cancel closes the dialog without changing anything.
     	               public void onClick(DialogInterface dialog, int id) {}
        	    	   }); 
		
        	// The dialog closes on either button, with a toast only for a rejected value.
        	return builder.create();
        }
        	
	    /**
	     * The title usually shows the expected format of the tag.
	     */
	    public void setTitle(String title) { 
	    	this.title = title; 
	    }
	    
	    public void setPosition(int position) {
	    	this.position = position;
	    }

	    public void setValue(String value) {
	    	this.value = value;
	    }

	    public void setName(String name) {
	    	this.name = name;
	    }

	    public void setParamType(String paramType) {
	    	this.paramType = paramType; 
	    }

	    /**
	     * Builds a vertical layout holding either a model spinner or a one-line text field, chosen
	     * by paramType.
	     */
	    private void createDialog() {
	    	mainLayout = new LinearLayout(context);
        	mainLayout.setOrientation(LinearLayout.VERTICAL);
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
        			LinearLayout.LayoutParams.WRAP_CONTENT);
        	mainLayout.setLayoutParams(params);
        	mainLayout.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10)); 
        	
        	String title; 
            // The ten model and technology types get a spinner instead of free text.
            if (paramType != null && (paramType.equals("diodeModel") 
            		|| paramType.equals("zenerModel")
            		|| paramType.equals("ledModel")
            		|| paramType.equals("npnModel")
            		|| paramType.equals("pnpModel")
            		|| paramType.equals("digitalTechnology")
            		|| paramType.equals("nmosModel")
            		|| paramType.equals("pmosModel")
            		|| paramType.equals("njfetModel")
            		|| paramType.equals("pjfetModel")
            		)) {
            	
            	// The record type is mapped to the key that Glob.getModels uses to list the
            	// available models; digitalTechnology uses the "Digital" list.
            	title = paramType.equals("diodeModel") ? "Diode" : 
            		paramType.equals("zenerModel") ? "Zener" : 
            				paramType.equals("ledModel") ? "LED" : 
            					paramType.equals("npnModel") ? "NPN" : 
            						paramType.equals("pnpModel") ? "PNP" : 
            							paramType.equals("digitalTechnology") ? "Digital" : 
            								paramType.equals("nmosModel") ? "NMOS" : 
            									paramType.equals("pmosModel") ? "PMOS" : 
            									    paramType.equals("njfetModel") ? "NJFET" : 
                                                        paramType.equals("pjfetModel") ? "PJFET" : "";
                // The spinner shows whatever list Glob.getModels returns for that key.
                List<String> list = Glob.getModels(context, title);             
                spinner = new Spinner(context);
	            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
	            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	            
	            spinner.setAdapter(adapter);
	            	            
	            // With no current value the first model is preselected.
	            if (value == null) {
	                value = ""; 
	                spinner.setSelection(0);
	            } else {
	               // The spinner starts on the current value when the list contains it.
	               spinner.setSelection(adapter.getPosition(value));	            
	            }

	            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
            	          	LinearLayout.LayoutParams.WRAP_CONTENT);	
	            spinner.setLayoutParams(params);
	            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	                private boolean init = true;
	            
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                       if (init) {
                          init = false;  	                           
                       }
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {}
	            	
	            });
		                  	
		    	mainLayout.addView(spinner);
            	
            } else {
            	            	
            	// Every other type gets a one-line text field prefilled with the current value.
            	entry = new EditText(context); 
            	if (value == null) value = ""; 
            	entry.setText(value);
            	entry.setLines(1); 
            	entry.setInputType(InputType.TYPE_CLASS_TEXT);
            	entry.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
            	entry.setLayoutParams(params); 
            	
            	mainLayout.addView(entry); 
            	
           }
           	
	    }
	    
	}
	
	
	/**
	 * Edits one draw-list row of the custom symbol. On OK the typed text goes through
	 * setCustomSymbolValue, and only after it is accepted is the symbol saved, with the pins
	 * rebuilt when the row is a pin.
	 */
	public static class EditDialog extends DialogFragment {   // used to set the editable symbols

	    private AlertDialog.Builder builder; 
	    private Context context; 
	    private LinearLayout mainLayout;   // has only one row
	    private EditText entry;   // input parameter numbers and/or parentheses

	    private String title;   
	       // the title of the dialog
	    private int position;
	       // position of the edited item
	    private String value;
	       // the value for the parameter set by user. Shows on the text field. 
	    private String name;
	       // the name of the edited value; "pin" when a pin is changed
	    
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

        	// The dialog's content is built from the fields set before show.
        	context = getActivity();
        	createDialog();
        	
        	builder = new AlertDialog.Builder(context);
        	builder.setView(mainLayout);
        	builder.setTitle(title)
        	    .setPositiveButton(R.string.OK,
        	    	       new DialogInterface.OnClickListener() {
        	               @Override
        	               public void onClick(DialogInterface dialog, int id) {
        	                   boolean pinChanged;    
        	                   // The entry field exists by now, since createDialog ran in
        	                   // onCreateDialog.
        	                   String value = entry.getText().toString(); 
        	                   // The position picks the row, and setCustomSymbolValue checks the
        	                   // format for that row's kind.
        	                   boolean valueSet = ((SetCustomActivity) getActivity()).setCustomSymbolValue(position, value); 
        	                   // name is the row kind set by the caller before show; a pin edit
        	                   // makes the save rebuild pins and junctions.
        	                   pinChanged = name.equals("pin"); 
        	                   if (valueSet) { 
        	                       ((SetCustomActivity) getActivity()).saveCustomSymbol(pinChanged); 
        	                   } else {
        	                       Toast.makeText(context, context.getResources().getString(R.string.Wrong_value), 
        	                       Toast.LENGTH_SHORT).show();
        	                   }            
        	               }
        	    }).setNegativeButton(R.string.Cancel,
     	               new DialogInterface.OnClickListener() {
     	               public void onClick(DialogInterface dialog, int id) {}
        	    	   }); 
		
        	return builder.create();
        }
        	
	    public void setTitle(String title) { 
	    	this.title = title; 
	    }
	    
	    public void setPosition(int position) {
	    	this.position = position;
	    }

	    public void setValue(String value) {
	    	this.value = value;
	    }

	    public void setName(String name) {
	    	this.name = name;
	    }

	    private void createDialog() {
	    	mainLayout = new LinearLayout(context);
        	mainLayout.setOrientation(LinearLayout.VERTICAL);
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
        			LinearLayout.LayoutParams.WRAP_CONTENT);
        	mainLayout.setLayoutParams(params);
        	mainLayout.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10)); 
        	            	
        	// The value is prefilled so small changes need no retyping.
        	entry = new EditText(context); 
        	if (value == null) value = ""; 
        	entry.setText(value);
        	entry.setLines(1); 
        	// The number input type brings up a numeric keyboard. The key listener below narrows
        	// the allowed characters further, so spaces and parentheses can still be typed.
        	entry.setInputType(InputType.TYPE_CLASS_NUMBER | 
        		InputType.TYPE_NUMBER_FLAG_SIGNED);
        	// Only digits, minus signs, parentheses and spaces can be typed into this field.
        	entry.setKeyListener(DigitsKeyListener.getInstance("0123456789-() ")); 
        	entry.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
        	entry.setLayoutParams(params); 
        	
        	mainLayout.addView(entry); 	        	
	    }
	    
	}
	
	
    /**
     * Loads one batch of picture rows in the background. The argument "true" asks for about 10
     * rows, and anything else for about globalIncrement rows. onPostExecute runs on the UI thread,
     * merges the staging lists into the adapter's lists and clears searching.
     */
    private class LoadingTask extends AsyncTask<String, Integer, String> { 
    	   
	    private Context context; 
	   	    
	    public LoadingTask(Context context) {
	    	this.context = context;	   	
	    }
	   	    
	    @Override 
	    protected String doInBackground(String... str) { 
	    		
	        // Only a single "true" argument selects the small batch; every other argument selects
	        // the larger one.
	        if (str != null && str.length == 1 && str[0].equals("true")) {
	    	    addItemsPicture(true);
	    	} else addItemsPicture(false);
	    	
	    	return null; 
	    }     	    
	   	    
	    @Override 
	    protected void onPreExecute() { 
	    		
	    	super.onPreExecute(); 
	    	// onPreExecute runs on the UI thread, so the spinner can be shown directly.
	    	progressBar.setVisibility(View.VISIBLE);
	    }
	   	    
	    @Override 
	    protected void onProgressUpdate(Integer... progress) {
	    	super.onProgressUpdate(progress);   
	    }
	   	    
	    @Override
	    protected void onPostExecute(String result) {
	    	
	    	// Only batches that found rows are merged and redrawn.
	    	if (dataChanged) {
	    		appendItemsPicture();
		   	    adapterPicture.notifyDataSetChanged();
	    	}
	   	    // Clearing searching lets the scroll listener start the next batch.
	   	    searching = false; 
	        progressBar.setVisibility(View.INVISIBLE);		    	
	    }
	    
    }    
	
    /**
     * Row view for the draw-list and parameter lists: name and value text, with selected rows
     * highlighted. It reads the activity's selections list by position, so that list must be as
     * long as the value list.
     */
    public class CustomSymbolListViewAdapter extends ArrayAdapter<String> {
   	    private Context context;
   	    private List<String> values;
   	    private List<String> names;
   	    
        public CustomSymbolListViewAdapter(Context context, List<String> values, List<String> names) { 
   	        // The base adapter counts rows from values, so every position it asks for must also
   	        // exist in names and in selections.
   	        super(context, listViewRowLayout, values);
   	        this.context = context;
   	        this.values = values;
   	        this.names = names;
   	    }
       	    
        /**
         * The holder caches the two text views so a recycled row skips findViewById.
         */
        private class ViewHolder { 
   	        TextView name, value; 
   	    }
       	    
   	    @Override 
   	    public View getView(int position, View convertView, ViewGroup parent) { 
   	        ViewHolder holder; 
   	        // A new row is inflated only when there is no recycled view; otherwise the holder
   	        // stored in the view's tag is reused.
   	        if (convertView == null) { 
   	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.
   	                    LAYOUT_INFLATER_SERVICE); 
   	            convertView = inflater.inflate(listViewRowLayout, parent, false); 
   	            holder = new ViewHolder(); 
                holder.name = (TextView) convertView.findViewById(R.id.listViewNameSymbol); 
                holder.value = (TextView) convertView.findViewById(R.id.listViewTextSymbol);  
   	                
   	            convertView.setTag(holder); 
   	        } else { 
   	            holder = (ViewHolder) convertView.getTag(); 
   	        } 
       	          	            
   	        String value = values.get(position); 
   	        holder.value.setText(value); 
       	       	            
   	        String name = names.get(position); 
   	        holder.name.setText(name); 
       	            
   	        // selected rows are highlighted
   	        if (selections.get(position) == 0) {
   	            convertView.setBackgroundColor(Color.TRANSPARENT); 
   	        } else {
   	            convertView.setBackgroundColor(Color.parseColor("#ffadd8e6")); 
   	        }
       	            
   	        return convertView;   
   	    }
   	     	    
	}    
    
    
    /**
     * Row view for the symbol picker: the localized name, the identifier and a preview image, read
     * from three lists at the same index.
     */
    public class SymbolListViewAdapter extends ArrayAdapter<String> {
   	    private Context context;
   	    private List<String> values;
   	    private List<String> names;
   	    private List<Bitmap> icons;
   	    
        public SymbolListViewAdapter(Context context, List<String> values, List<String> names, List<Bitmap> icons) { 
   	        super(context, listViewRowLayout, values);
   	        this.context = context;
   	        this.values = values;
   	        this.names = names;
   	        this.icons = icons;
   	    }
       	    
        private class ViewHolder { 
   	        TextView name, value; 
   	        ImageView icon; 
   	    }
       	    
   	    @Override 
   	    public View getView(int position, View convertView, ViewGroup parent) { 
   	        ViewHolder holder; 
   	        if (convertView == null) { 
   	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.
   	                    LAYOUT_INFLATER_SERVICE); 
   	            convertView = inflater.inflate(listViewRowLayout, parent, false); 
   	            holder = new ViewHolder(); 
                holder.name = (TextView) convertView.findViewById(R.id.listViewNameImage); 
                holder.value = (TextView) convertView.findViewById(R.id.listViewTextImage);  

                holder.icon = (ImageView) convertView.findViewById(R.id.listViewIconImage); 
   	                
   	            convertView.setTag(holder); 
   	        } else { 
   	            holder = (ViewHolder) convertView.getTag(); 
   	        } 
       	          	            
   	        String value = values.get(position); 
   	        holder.value.setText(value); 
       	       	            
   	        String name = names.get(position); 
   	        holder.name.setText(name); 
       	            
   	        // A null icon, from a missing preview file, leaves the image view untouched.
   	        Bitmap bitmap = icons.get(position); 
   	        if (bitmap != null) {
   	            holder.icon.setImageBitmap(bitmap); 
   	        }
       	            
   	        return convertView;   
   	    }
   	     	    
	}    
    
    
    /**
     * Row view for the picture list: file name, HTML size and date text, and a micro thumbnail
     * fetched by media id each time the row is bound, then scaled to an imageWidth square.
     */
    public class PictureListViewAdapter extends ArrayAdapter<Spanned> {
   	    private Context context;
   	    private List<Spanned> values;
   	    private List<String> names;
   	    private List<Long> icons;
   	    
        public PictureListViewAdapter(Context context, List<Spanned> values, List<String> names, List<Long> icons) { 
   	        super(context, listViewRowLayout, values);
   	        this.context = context;
   	        this.values = values;
   	        this.names = names;
   	        this.icons = icons;
   	    }
       	    
        private class ViewHolder { 
   	        TextView name, value; 
   	        ImageView icon; 
   	    }
       	    
   	    @Override 
   	    public View getView(int position, View convertView, ViewGroup parent) { 
   	        ViewHolder holder; 
   	        if (convertView == null) { 
   	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.
   	                    LAYOUT_INFLATER_SERVICE); 
   	            convertView = inflater.inflate(listViewRowLayout, parent, false); 
   	            holder = new ViewHolder(); 
                holder.name = (TextView) convertView.findViewById(R.id.listViewNameImage); 
                holder.value = (TextView) convertView.findViewById(R.id.listViewTextImage); 

                holder.icon = (ImageView) convertView.findViewById(R.id.listViewIconImage); 
   	                
   	            convertView.setTag(holder); 
   	        } else { 
   	            holder = (ViewHolder) convertView.getTag(); 
   	        } 
       	          	            
   	        Spanned value = values.get(position); 
   	        holder.value.setText(value); 
       	       	            
   	        String name = names.get(position); 
   	        holder.name.setText(name); 
   	        
   	        Bitmap bitmap = null; 
            // The thumbnail is fetched on the UI thread for every row that is bound, including
            // recycled rows.
            Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(
           		    getContentResolver(), icons.get(position), MediaStore.Images.Thumbnails.MICRO_KIND, null);
            if (thumb != null) {
                bitmap = Bitmap.createScaledBitmap(thumb, imageWidth, imageWidth, true);
            }            	            
   	        if (bitmap != null) {
   	            holder.icon.setImageBitmap(bitmap); 
   	        }
       	            
   	        return convertView;   
   	    }
   	     	    
	}    
    
    
    /**
     * Walks the current chunk from startIndex and stages each image whose name matches the search
     * (every image when there is none) and whose thumbnail loads. It stops once addedItemsCount
     * exceeds the limit, so up to limit + 1 rows are added per call. When the chunk is used up it
     * first loads the next one; with no rows left it clears searching and returns.
     */
    public void addItemsPicture(boolean initial) { 
       
    	// Cleared first, so the caller sees true only if this call staged at least one row.
    	dataChanged = false; 
    	    	
    	int index; 
    	String value; 
    	String spanned; 
    	boolean found; 
    	int len; 
		long id; 

    	// Scanning resumes where the previous call stopped.
    	index = startIndex; 
            	    	    	
    	        	
    	if (files == null || index >= files.length) {   // all loaded file names are used: load the next portion
    		if (!addFilesPicture()) {
    			searching = false; 
    			return; 
    		}
    		startIndex = 0; 
    		index = 0; 
    	}
        	        	
    	// about 10 rows are added when initial is true, about globalIncrement rows when it is false
           	    	    	    	    	    	
    	len = initial ? 10 : globalIncrement; 
    	// The limit is 10 for the scroll loads and globalIncrement otherwise.
    	final int length; 
    	length = files.length; 
    	// Example with globalIncrement 30 and no search: rows are staged until addedItemsCount
    	// reaches 31, and startIndex then points just past the last row examined.
    	addedItemsCount = 0; 
                                
        for (int i = index; i < length; i++) {

        	// searchingStringPicture returns a non-null result on a case-insensitive match, so any
        	// image counts as found when there is no search text.
        	found = searchString == null || searchString.matches("\\s*") || searchingStringPicture(
        			files[i]) != null ? true : false; 

        	if (found) {

                id = imagesID[i];
                Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(
               		    getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                // Images without a thumbnail are skipped, even when their name matches.
                if (thumb != null) {
            		dataChanged = true; 
               		
                	// DATE_MODIFIED is in seconds, so it is multiplied by 1000 before formatting.
                	if (datesArray[i] != null) {
                	    SimpleDateFormat format = null; 
                	    String date; 
                	    try {
                	        // The time is formatted, then parsed back below and turned into a
                	        // relative time, such as minutes or days ago, up to a week.
                	        format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.ENGLISH); 
                	        date = format.format(new Date(1000L * Long.parseLong(datesArray[i]))); 
                	    } catch (IllegalArgumentException e) {
                	        Glob.circuit.writeLog("SetCustomActivity", "IllegalArgumentException in addItemsPicture()"); 
                	        date = ""; 
                	    } catch (NullPointerException e) {
                	        Glob.circuit.writeLog("SetCustomActivity", "NullPointerException in addItemsPicture()"); 
                	        date = ""; 
                	    }
                	    // The relative text uses minute resolution and switches to a plain date
                	    // beyond one week.
                	    try {
                	        value = (String) DateUtils.getRelativeDateTimeString(this, 
                	                format.parse(date).getTime(), 
                	                DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0); 
                	    } catch (ParseException e) {
                	        Glob.circuit.writeLog("SetCustomActivity", "ParseException in addItemsPicture()"); 
                	        value = ""; 
                	    }
                	} else value = ""; 

                	// Width and height are joined as WxH; when both were null the string reads
                	// nullxnull and no size is shown. The non-breaking spaces separate the size
                	// from the date in the HTML text.
                	spanned = sizeArray[i].equals("nullxnull") ? "" : sizeArray[i] + "&nbsp;&nbsp;&nbsp;";       

                	// Html.fromHtml turns the entities into spaces and gives the adapter a Spanned
                	// value.
                	newValues.add(Html.fromHtml(spanned + value)); 
                	newIcons.add(id); 
                	// A null display name is stored as empty text, so the list and the returned
                	// extra never hold null.
                	if (files[i] == null) files[i] = ""; 
                	newNames.add(files[i]);
                	newUris.add(id); 
                	                	
                    addedItemsCount ++;                    
                }	          
            }
            // startIndex moves forward for every examined row, matched or not, so the next call
            // resumes after it.
            startIndex ++;
                                                     
            // The check comes after the row is counted, which is why one more row than the limit
            // can be staged.
            if (addedItemsCount > len) {        	            	
              	break; 
            }

        }	        	
    	
    }
        
    /**
     * Copies up to 1500 rows from the cursor's current position into the parallel chunk arrays,
     * and returns false when the cursor is missing, closed or used up. moveToNext runs before the
     * size test, so after the 1500th row the cursor already sits on the 1501st. The next call
     * reads that row first, so no row is skipped or read twice.
     */
    public boolean addFilesPicture() {
    	    	    	    
        List<String> tmpFiles = new ArrayList<String>();
        List<Long> idsFiles = new ArrayList<Long>();
        List<String> dates = new ArrayList<String>();
        List<String> sizes = new ArrayList<String>();

    	// Columns are looked up by name on each row, so their order in the query's projection does
    	// not matter.
    	String[] pref = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media._ID,  
    			MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};

        // A cursor past its last row has nothing left to load; the caller then ends the loading.
        if (cur == null || cur.isClosed() || cur.isAfterLast()) return false;       

        // The first row is read without moving, because the cursor already sits on an unread row.
        do {   // loads only max 1500 File names
        	
        	tmpFiles.add(cur.getString(cur.getColumnIndex(pref[0])));
        	idsFiles.add(cur.getLong(cur.getColumnIndex(pref[1])));
        	dates.add(cur.getString(cur.getColumnIndex(pref[2])));
        	sizes.add(cur.getString(cur.getColumnIndex(pref[3])) + "x" + cur.getString(cur.getColumnIndex(pref[4])));
            
        } while (cur.moveToNext() && tmpFiles.size() < 1500);
                         
        // The four arrays are rebuilt with the same length, so index i refers to one image across
        // all of them.
        files = new String[tmpFiles.size()];
        tmpFiles.toArray(files);
        imagesID = new Long[tmpFiles.size()]; 
        idsFiles.toArray(imagesID);
        datesArray = new String[tmpFiles.size()]; 
        dates.toArray(datesArray);
        sizeArray = new String[tmpFiles.size()]; 
        sizes.toArray(sizeArray);
        
        if (files == null || files.length < 1) return false; 
        else return true; 
    	        	
        
    }
    
    
    /**
     * Case-insensitive literal match of searchString anywhere in value; Pattern.quote makes
     * characters such as '.' or '(' match themselves. Example: the search "img" matches
     * "IMG_0012.jpg". Returns "found" or null.
     */
    public String searchingStringPicture(String value) {
    	
    	// A blank search or a null name never matches here; callers treat a blank search as "show
    	// all" before calling.
    	if (searchString == null || searchString.trim().length() == 0 || value == null) return null; 
        // A new pattern is compiled on every call, once per examined image.
        Pattern pattern = Pattern.compile("(?i)(" + Pattern.quote(searchString) + ")");
        Matcher m = pattern.matcher(value);
        return m.find() ? "found" : null; 	
    }
    
    
    /**
     * Moves the staged rows into the adapter's lists on the UI thread and starts new staging
     * lists. A later background batch therefore never writes to the lists the adapter reads.
     */
    public void appendItemsPicture() {
    	
    	// If the staging lists were never created, nothing is merged.
    	if (newValues == null || newNames == null || newIcons == null || newUris == null) return;     	    	
    	valuesPicture.addAll(newValues);
    	namesPicture.addAll(newNames);
    	iconsPicture.addAll(newIcons);
    	urisPicture.addAll(newUris);

    	// New list objects are created rather than cleared, so a batch that starts later never
    	// shares a list with this merge.
    	newNames = new ArrayList<String>(); 
    	newValues = new ArrayList<Spanned>(); 
    	newIcons = new ArrayList<Long>(); 
    	newUris = new ArrayList<Long>(); 
    }
    
    
    /**
     * Lists the record types whose addition, deletion or edit makes saveParameters also call
     * setUserOrigin. Colors, custom name, force filling, line width and origin are not in the
     * list, and neither is any null type.
     */
    public boolean typeIsSignificant(String dialogType) {
    	
    	boolean res = dialogType != null && (dialogType.equals("label-custom") || 
    			   dialogType.equals("param-custom") || dialogType.equals("label-param-custom") || 
                   dialogType.equals("diodeModel") || dialogType.equals("zenerModel") ||    			   
    			   dialogType.equals("ledModel") || dialogType.equals("npnModel") || 
    			   dialogType.equals("pnpModel") || dialogType.equals("digitalTechnology") || 
    			   dialogType.equals("model-param-custom") || dialogType.equals("label-model-param-custom") || 
                   dialogType.equals("source-param-custom") || dialogType.equals("nmosModel") || 
                   dialogType.equals("pmosModel") || dialogType.equals("njfetModel") || 
                   dialogType.equals("pjfetModel") || dialogType.equals("switchElement") || 
                   dialogType.equals("logicEffects") || 
                   dialogType.equals("label-voltage-indicator-custom") || 
                   dialogType.equals("label-voltage-drop-indicator-custom") || 
                   dialogType.equals("label-current-indicator-custom")) ? true : false; 
        return res; 
    }
}
