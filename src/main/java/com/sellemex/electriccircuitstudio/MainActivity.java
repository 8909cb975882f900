package com.sellemex.electriccircuitstudio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SubMenu;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.inmobi.InMobiConsent;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    private static final String TAG = "MainActivity";

    private final static int REQUESTCODE_SCREENSHOT = 900;

    /**
     * Request codes are told apart by value in result callbacks, so each must stay unique. This
     * includes 900, 910 and 999 below.
     */
    static final int PICK_IMAGE_NEW_REQUEST = 5;
    static final int PICK_IMAGE_REPLACE_REQUEST = 6;
    static final int PICK_MODEL_REQUEST = 7;
    static final int PICK_WEB_FILE = 8;
    static final int PICK_SYMBOL_REQUEST = 9;
    static final int PICK_SUBCIRCUIT_REQUEST = 10;
    static final int PICK_PICTURE_REQUEST = 11;
    static final int PICK_WEB_COMPONENT = 12;
    static final int PICK_ADVANCED_TEXT = 13;
    static final int PICK_IMPORT_FILE = 14;
    static final int PICK_CUSTOM_SYMBOL_REQUEST = 15;
    static final int PICK_PARAMETERS_REQUEST = 16;
    static final int EDIT_MENU_REQUEST = 17;

    private final static int REQUESTCODE_EXPORT = 910;
    private final static int REQUESTCODE_STORAGE_PERMISSION = 999;

    private CustomListViewAdapter menuAdapter = null;
    private List<String> menuGroups, menuTitles, menuIdentifiers;
    private List<String> menuGroupIdentifiers;
    private List<String> menuTypes;
    private List<String> menuDates;
    private List<String> menuHiddenList;

    private GestureDetector flingBookGestureDetector;
    private int pinchCounter;

    private GestureDetector tapGestureDetector;

    private String buttonBackground;
    private String buttonPressedBackground;
    private int elementButtonBackground;

    private ProgressBar progressBar;

    private LinearLayout paramWindowContainer, paramWindow;
    private LinearLayout paramBottomLayout;
    private int wheelDigit;
    private boolean wheelDigitIsSelected;
    private int wheelCanvasWidth, wheelCanvasHeight;
    private int wheelCanvasPos;
    private boolean pinchingIsRunning;
    private boolean blockParamSeekSpinners;
    private boolean paramWindowHiding;

    private int wheelMenuImage;
    private Paint wheelPaint;
    private int wheelIncrease;
    private int wheelDecrease;
    private int wheelSensitivity;

    private FirebaseAnalytics mFirebaseAnalytics;

    private SharedPreferences mainActivityPrefs;

    private InterstitialAd mInterstitialAd;
    private ConsentForm consentForm;
    private String pictureRequestType = "";

    private boolean mInterstitialAdError = false;

    private Pos startPoint;
    private Pos endPoint;
    private Pos freePosition;
    private boolean elementIsPlacing = false;

    private ValueView paramValue;
    private ValueView speedValue;
    private Spinner paramSignSpinner;

    private ArrayAdapter<String> paramSignAdapter;
    private Spinner paramUnitSpinner;
    private ArrayAdapter<Spanned> paramUnitAdapter;
    private SeekBar paramSeekBar;

    private String HTTP_ROOT_BOOK = Glob.webAddress("https://circuits.example/books/");
    private String WEB_BOOK_LIST = "webBooklist.txt";

    /**
     * pickBookAction starts as PICK_WEB_BOOK_LIST (1). The two PICK_WEB_BOOK_ values must stay
     * distinct.
     */
    private int pickBookAction = 1;
    private int PICK_WEB_BOOK_LIST = 1;
    private int PICK_WEB_BOOK_CIRCUIT = 2;


    private Paint scrollBarsPaint;

    private TextView paramName;
    private TextView speedName;
    private Handler delayHandler;

    private int paramSeekBarMin;
    private Sub paramSub;
    private boolean savingIsRunning;
    private boolean tapIsActive;

    private String webBookFilename;
    private String webBookDate;
    private String[] webBookDownloadedFiles;
    private String[] webBookAddresses;
    private boolean webBookPageIncrement = false;

    private String HTTP_ROOT_MENU = Glob.webAddress("https://downloads.example/components/");
    private String CUSTOM_MENU_DIR = "/CustomMenu";
    private String webComponentType;
    private String webComponentTitle;
    private String[] webComponentDownloadedFiles;
    private String[] webComponentAddresses;
    private String webComponentFilename;

    private Menu actionMenu;

    private int barColor;

    private boolean nodeWasSelected;
    private boolean flingIsActive;
    private int mousePosX;
    private int mousePosY;
    private int lastX;
    private int lastY;

    private View horizontalScrollBar;
    private View verticalScrollBar;
    private FrameLayout mainFrame;
    private ScaleGestureDetector scaleGestureDetector;
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;  // Nothing touched
    private boolean scaleIsRunning = false;
    private RelativeLayout layoutForCanvas;

    private float flingDistanceY; // Vertical distance of fling event

    private Button elementMenuButton;
    private PopupWindow elementMenu;
    private PopupWindow infoBar;
    private ImageButton infoBarButton;
    private TextView infoBarText;
    private LinearLayout toolbar;
    private LinearLayout elemToolbar;
    private RelativeLayout mainLayout;
    private HorizontalScrollView scrollForToolbar;
    private ImageButton eyeButton;
    private ImageButton preferencesButton;
    private TextView digit9;
    private TextView digit8;
    private TextView digit7;
    private TextView digit6;
    private TextView digit5;
    private TextView digit4;
    private TextView digit3;
    private TextView digit2;
    private TextView digit1;
    private TextView digit0;
    private View paramWheel;
    private ImageButton playButton;
    private SeekBar speedSeekBar;
    private LinearLayout speedWindow;
    private View plotCanvas;

    public ImageButton getPlayButton() {
        return playButton;
    }

    public ImageButton getEyeButton() {
        return eyeButton;
    }

    public ImageButton getPreferencesButton() {
        return preferencesButton;
    }

    public Paint getScrollBarsPaint() {
        return scrollBarsPaint;
    }

    public PopupWindow getInfoBar(){
        return infoBar;
    }

    private void showInterstitialAd() {
        long currentTime = System.currentTimeMillis();

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mPrefs.edit();

        long interstitialAdShowedTime = 0;
        long dayTime = 0;

        // Skip when an interstitial ad was shown less than 20 minutes ago
        String mString = mPrefs.getString("InterstitialAdShowedTime", "0");
        try {
            interstitialAdShowedTime = Long.parseLong(mString);  // Milliseconds since 1 Jan 1970
        } catch (NumberFormatException e) {
            // do nothing
        }
        if (!mString.equals("0")) {
            // The stored value "0" means no ad has been shown yet. A value that does not parse
            // also leaves the time at 0, so the gap comes out huge and the 20-minute gate lets the
            // call through.
            if (currentTime - interstitialAdShowedTime <= (long) 1200000) {   // 20 * 60 * 1000 = min * sec * ms
                return;
            }
        }
        // The new timestamp is saved before the network and click checks. Any call that gets past
        // the 20-minute gate therefore starts a new window, even when no ad or dialog ends up
        // shown. commit() writes synchronously, so a later read in this method sees the value.
        editor.putString("InterstitialAdShowedTime", String.valueOf(currentTime));
        editor.commit();


        mString = mPrefs.getString("AdClickedTime", "0");
        try {
            dayTime = Long.parseLong(mString);   // Milliseconds since 1 Jan 1970
        } catch (NumberFormatException e) {
            // do nothing
        }


        // Check if 25 hrs later, if so then clicked-counter is back to zero
        if (!mString.equals("0")) {
            // The cast makes the product a long: 25 * 3600000 = 90,000,000 ms. Once that much time
            // has passed since the stored click time, both the click time and the click count go
            // back to "0".
            if (currentTime - dayTime > (long) 25 * 3600000) {  // 25 * 3600000 = hr * min * sec * ms
                editor.putString("AdClickedTime", "0");
                editor.putString("AdClicks", "0");
                editor.commit();

            }
        }

        // Check if Ad clicked
        mString = mPrefs.getString("AdClicks", "0");
        // The click count is read into mString here. The branch below compares it against zero.
        editor.putString("AdClicks", mString);
        editor.commit();


        // Check if the network is connected
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        boolean internetIsOn = false;
        if (info != null && info.isConnected()) {
            internetIsOn = true;
        }


        // When ads were clicked, show the ad screen dialog instead of an interstitial ad
        if (Glob.atoi(mString) > 0) {
            if(internetIsOn) {
                AdScreenDialog newFragment = new AdScreenDialog();
                newFragment.show(getSupportFragmentManager(), "Text Dialog Tag");
            }
        } else {
            if (mInterstitialAd != null) {
                mInterstitialAd.show(this);
            }
        }
    }


    ///////////////////////////////////////// Main action menu ////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        actionMenu = menu;
        createOptionsMenu(menu);

        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the base context before it is attached, so resources loaded by
        // this activity use the chosen language.
        super.attachBaseContext(Glob.setLocale(newBase));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt only when Glob.changeOptionsMenu asks for it. The flag is cleared
        // right after, so later prepares reuse the current menu.
        if (Glob.changeOptionsMenu) {
            actionMenu = menu;
            menu.clear();
            createOptionsMenu(menu);
            Glob.changeOptionsMenu = false;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Builds the options menu for the current mode (Normal, Book, Calc or restricted)
    public void createOptionsMenu(Menu menu) {
        if (Glob.mode.equals("Normal")) {
            menu.add(0, 0, 0, getResources().getString(R.string.New_Circuit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 1, 0, getResources().getString(R.string.Open_Circuit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 2, 0, getResources().getString(R.string.Favorites)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 3, 0, getResources().getString(R.string.Save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 4, 0, getResources().getString(R.string.Save_As)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 20, 0, getResources().getString(R.string.Web_Circuits)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            menu.add(0, 5, 0, getResources().getString(R.string.ExportImport)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 6, 0, getResources().getString(R.string.Circuit_Properties)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 19, 0, getResources().getString(R.string.App_Settings)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 7, 0, getResources().getString(R.string.Restricted_Mode)).setChecked(false).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            if (Glob.showPlotCanvas) {
                menu.add(0, 8, 0, getResources().getString(R.string.Sim_Shows_Plot)).setChecked(true).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } else {
                menu.add(0, 8, 0, getResources().getString(R.string.Sim_Shows_Plot)).setChecked(false).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }

            if (Glob.showElemBar) {
                menu.add(0, 9, 0, getResources().getString(R.string.Show_Bottom_Bar)).setChecked(true).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } else {
                menu.add(0, 9, 0, getResources().getString(R.string.Show_Bottom_Bar)).setChecked(false).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }

            SubMenu viewMenu = menu.addSubMenu(0, 23, 0, getResources().getString(R.string.View)); // '23' refers to onOptionsItemSelected()
            viewMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            viewMenu.add(0, 22, 0, getResources().getString(R.string.Simulator_log)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            viewMenu.add(0, 21, 0, getResources().getString(R.string.App_log)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            viewMenu.add(0, 24, 0, getResources().getString(R.string.Output_data)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 10, 0, getResources().getString(R.string.Tools)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 14, 0, getResources().getString(R.string.Calc_Info)).setIcon(R.drawable.ic_menu_rescalc).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add(0, 18, 0, getResources().getString(R.string.Book)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 17, 0, getResources().getString(R.string.About_Help)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else if (Glob.mode.equals("Book")) {
            menu.add(0, 14, 0, getResources().getString(R.string.Calc_Info)).setIcon(R.drawable.ic_menu_rescalc).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, 18, 0, getResources().getString(R.string.Content)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            if (Glob.showPlotCanvas) {
                menu.add(0, 8, 0, getResources().getString(R.string.Sim_Shows_Plot)).setChecked(true).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } else {
                menu.add(0, 8, 0, getResources().getString(R.string.Sim_Shows_Plot)).setChecked(false).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            menu.add(0, 0, 0, getResources().getString(R.string.New_Circuit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 25, 0, getResources().getString(R.string.Edit_mode)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 6, 0, getResources().getString(R.string.Circuit_Properties)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 19, 0, getResources().getString(R.string.App_Settings)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            // Without preferences the "Always download" item is shown unchecked. The stored value
            // counts as checked only when it is exactly "yes".
            if (mainActivityPrefs != null) {
                String check = mainActivityPrefs.getString("Always download web book", "no").toString();
                if (check.equals("yes")) {
                    menu.add(0, 26, 0, getResources().getString(R.string.Always_download)).setChecked(true).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                } else {
                    menu.add(0, 26, 0, getResources().getString(R.string.Always_download)).setChecked(false).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            } else {
                menu.add(0, 26, 0, getResources().getString(R.string.Always_download)).setChecked(false).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            menu.add(0, 17, 0, getResources().getString(R.string.About_Help)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        else if (Glob.mode.equals("Calc")) {
            menu.add(0, 14, 0, getResources().getString(R.string.Calc_Info)).setIcon(R.drawable.ic_menu_rescalc).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (Glob.showPlotCanvas) {
                menu.add(0, 8, 0, getResources().getString(R.string.Sim_Shows_Plot)).setChecked(true).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } else {
                menu.add(0, 8, 0, getResources().getString(R.string.Sim_Shows_Plot)).setChecked(false).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            menu.add(0, 0, 0, getResources().getString(R.string.New_Circuit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 25, 0, getResources().getString(R.string.Edit_mode)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 6, 0, getResources().getString(R.string.Circuit_Properties)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 19, 0, getResources().getString(R.string.App_Settings)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 17, 0, getResources().getString(R.string.About_Help)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            menu.add(0, 7, 0, getResources().getString(R.string.Restricted_Mode)).setChecked(true).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 14, 0, getResources().getString(R.string.Calc_Info)).setIcon(R.drawable.ic_menu_rescalc).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (Glob.showPlotCanvas) {
                menu.add(0, 8, 0, getResources().getString(R.string.Sim_Shows_Plot)).setChecked(true).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } else {
                menu.add(0, 8, 0, getResources().getString(R.string.Sim_Shows_Plot)).setChecked(false).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            menu.add(0, 6, 0, getResources().getString(R.string.Circuit_Properties)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 19, 0, getResources().getString(R.string.App_Settings)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 17, 0, getResources().getString(R.string.About_Help)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent i;
        switch (item.getItemId()) {
            case 0:
                menuNew();
                return true;
            case 1:
                menuOpen();
                return true;
            case 2:
                menuFavorites();
                return true;
            case 3:
                menuSave();
                return true;
            case 4:
                menuSaveAs();
                return true;
            case 5:
                menuExport();
                return true;
            case 6:
                menuProperties();
                return true;
            case 7:
                // Item 7 is added unchecked in Normal mode and checked in the restricted set. Its
                // checked state therefore tells which mode to switch to. Book and Calc never show
                // this item.
                if (item.isChecked()) {
                    Glob.mode = "Normal";
                    item.setChecked(false);
                } else {
                    Glob.mode = "Restricted";
                    item.setChecked(true);
                    // The selected node is cleared on entering Restricted mode.
                    Glob.circuit.deselectNode();
                }
                // The flag must be set before invalidateOptionsMenu(). Otherwise
                // onPrepareOptionsMenu() keeps the old menu, and the item set for the new mode is
                // not built.
                Glob.changeOptionsMenu = true;
                invalidateOptionsMenu();

                // Both toolbars are emptied before createButtons(), so its buttons are not added
                // on top of the old ones. The page size and scroll bars are then updated for the
                // new layout.
                toolbar.removeAllViews(); // Remove all the buttons
                elemToolbar.removeAllViews();
                createButtons();
                Glob.circuit.updatePageSize(false, false);
                updateScrollBars(); // Set scrollbars if needed
                return true;
            case 8:
                menuShowHidePlot();
                return true;
            case 9:
                if (item.isChecked()) {
                    Glob.showElemBar = false;
                    hideElemBar();
                    item.setChecked(false);
                } else {
                    Glob.showElemBar = true;
                    showElemBar();
                    item.setChecked(true);
                }
                return true;
            case 10:
                menuTools();
                return true;
            case 17:
                menuAbout();
                return true;
            case 19:
                menuAppSettings();
                return true;
            case 20:
                menuWebDatabase();
                return true;
            // The View submenu opens by itself, so selecting its parent item needs no action here.
            case 23: // View menu
                return true;
            case 22:
                showSimulatorLog();
                return true;
            case 21:
                showAppLog();
                return true;
            case 24:
                showOutputData();
                return true;
            case 14:
                menuResCalc();
                return true;
            case 18:
                menuBookContent();
                return true;
            case 26:
                menuAlwaysDownloadBook();
                return true;
            case 25:
                setEditMode();
                return true;
            // Home goes back to a screen that depends on the mode and, in Book mode, on
            // Glob.bookBackPage. A null or unknown bookBackPage falls back to OpenFileActivity. In
            // other modes Home is consumed and does nothing. FLAG_ACTIVITY_REORDER_TO_FRONT brings
            // an existing instance of the target to the front instead of starting a new one.
            case android.R.id.home:
                if (Glob.mode.equals("Calc")) {
                    i = new Intent(MainActivity.this, ResCalcShowActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                } else if (Glob.mode.equals("Book")) {
                    if (Glob.bookBackPage != null && Glob.bookBackPage.equals("ResCalc")) {
                        i = new Intent(MainActivity.this, ResCalcActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(i);
                    } else if (Glob.bookBackPage != null && Glob.bookBackPage.equals("ResCalcShow")) {
                        i = new Intent(MainActivity.this, ResCalcShowActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(i);
                    } else {
                        i = new Intent(MainActivity.this, OpenFileActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(i);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /////////////////////////// Return pressed  ////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        String dialogTitle = getResources().getString(R.string.Closing_the_App);
        String dialogMessage = getResources().getString(R.string.Are_you_sure_you_want_to_exit);

        // A first Back press only closes the element popup. The exit dialog appears only when that
        // popup is not showing.
        if (elementMenu != null && elementMenu.isShowing()) {  // The QuickMenu is open: close it
            elementMenu.dismiss();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setMessage(dialogMessage)
                    .setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The timer is stopped before finishAffinity(), which finishes this
                            // activity and the ones below it in the task that share its affinity.
                            stopTimer();
                            ActivityCompat.finishAffinity(MainActivity.this);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.No), null).show();
        }
    }

////////////  LIFE CYCLE ///////////////////////////////////////


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing() separates a real exit from a recreation, such as after a configuration
        // change. Only a real exit stops the timer and the shared executor.
        if(isFinishing()) {
            stopTimer();

            Glob.scheduleTaskExecutor.shutdownNow();
            try{
                // The wait is capped at 60 ms after shutdownNow(). Tasks still running afterwards
                // are not waited for. An interruption is only logged.
                Glob.scheduleTaskExecutor.awaitTermination(60, TimeUnit.MILLISECONDS) ;
            } catch(InterruptedException e){
                Glob.circuit.writeLog(TAG, "Exception in stopping scheduleTaskExecutor in onDestroy()");
            }
        } else {
            // Glob.circuit outlives this activity instance, so its canvas is detached from this
            // layout when the activity is destroyed without finishing. A View that still has a
            // parent cannot be added to another layout.
            layoutForCanvas.removeView(Glob.circuit.getMainCanvas());
        }
    }

    // Stops a running simulation when the user leaves the app
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app (for example with Home) stops a running simulation. Without Glob.plot
        // set there is nothing to stop.
        if (Glob.plot) {
            stopSimulation();
        }
    }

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

    /**
     * Writes the wheel sensitivity back with a default of "100", so the preference exists after
     * the first run. It also clears the wheel step counters. commit writes synchronously.
     */
    public void resetLocals() {
        SharedPreferences.Editor ed = mainActivityPrefs.edit();
        String value = mainActivityPrefs.getString("Wheel sensitivity", "100");
        ed.putString("Wheel sensitivity", value);
        wheelSensitivity = Glob.atoi(value);
        wheelIncrease = 0;
        wheelDecrease = 0;
        ed.commit();
    }

    /**
     * Handles results from the activities started with request codes 5 to 17. Most cases change
     * the first selected element and save an undo state in Normal mode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Bitmap bitmap1;
        String fileName, type, filePath, imageName, subCircuitName, advText, codeName;

        InputStream is;
        int height, width, i;
        File file = null;
        String pictFile;
        Elem elem;

        // Only RESULT_OK is handled. A cancelled or failed result leaves the circuit unchanged.
        if (resultCode == android.app.Activity.RESULT_OK) {

            switch (requestCode) {

                // Request 5 adds a new Picture element. Request 6 replaces the picture of the
                // selected Picture element.
                case 5:
                case 6:
                    imageName = intent.getStringExtra("image_name");
                    Uri uri = Uri.parse(intent.getStringExtra("image_uri"));

                    // Take only these file extensions that are supported
                    if (imageName != null && (imageName.endsWith("png") ||
                            imageName.endsWith("jpg") || imageName.endsWith("jpeg"))) {

                        // The stream is opened twice. The bounds decode reads from this one and it
                        // is then closed, so the copy below needs a fresh stream from the same
                        // uri.
                        try {
                            is = getContentResolver().openInputStream(uri);
                        } catch (FileNotFoundException e) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.File_not_found),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        // Take dimensions of the picture
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        // Only the header is read. No pixels are allocated, and outWidth and
                        // outHeight are filled in for the size checks.
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(is, null, o);
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e1) {
                            }
                        }

                        // Picture is too large - reject it

                        height = o.outHeight;
                        width = o.outWidth;
                        // Each side is limited to 1600 pixels. A picture that is 1601 wide is
                        // rejected even if it is only 1 high.
                        if (height > 1600 || width > 1600) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Maximum_size_of_picture_is_1600_1600),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        // outWidth and outHeight stay below 1 when the data cannot be decoded, so
                        // this also rejects files that are not readable images.
                        if (height < 1 || width < 1) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Wrong_size_of_picture),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        // Replacing a picture needs a selection whose first element is named
                        // "Picture". Only that first element is changed.
                        if (requestCode == 6) {
                            if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                                    Glob.circuit.getSelectedElements().size() == 0)   {
                                Toast toast = Toast.makeText(this,
                                        getResources().getString(R.string.No_selected_element),
                                        Toast.LENGTH_SHORT);
                                toast.show();
                                return;
                            }
                            elem = Glob.circuit.getSelectedElements().get(0);
                            if (!elem.getName().equals("Picture"))    {
                                Toast toast = Toast.makeText(this,
                                        getResources().getString(R.string.No_selected_picture),
                                        Toast.LENGTH_SHORT);
                                toast.show();
                                return;
                            }
                        }

                        // Find an unused file name in the temp pictures directory
                        File tempDir = new File(getFilesDir(), Glob.TEMP_DIRECTORY);
                        File tempPictDir = new File(tempDir, Glob.TEMP_PICTURES);
                        fileName = imageName;
                        String prevName = fileName;
                        // Tries imageName first, then imageName-001 up to imageName-298. The
                        // suffix goes after the extension, so with photo.png already present the
                        // copy is saved as photo.png-001.
                        for (i = 1; i < 300; i++) {
                            file = new File(tempPictDir, fileName);
                            if (!file.exists()) break;
                            else    {
                                prevName = fileName;
                                fileName = imageName + "-" + String.format("%03d", i);
                            }
                        }
                        // No free name found - keep the name of the last checked file
                        if (i >= 300) fileName = prevName;

                        try {
                            is = getContentResolver().openInputStream(uri);
                        } catch (FileNotFoundException e) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.File_not_found),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        // Copy the picture file from the picked location to the local temp directory
                        if (!Glob.copyFileFromStream(is, file)) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Error_copying_picture),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e1) {
                                }
                            }
                            return;
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e1) {
                           }
                        }


                        if (requestCode == 6) {
                            elem = Glob.circuit.getSelectedElements().get(0);
                            pictFile = elem.getSubOfName("File").getValue().toString();
                            // delete the old file from the temp directory, once the new one is copied
                            if (pictFile.endsWith("/")) {
                                File picFile = new File(getFilesDir().getPath()+
                                        Glob.TEMP_DIRECTORY + Glob.TEMP_PICTURES + "/" +
                                        pictFile.substring(0, pictFile.length()-1));
                                if (picFile.exists()) picFile.delete();
                            }
                        }   else    {
                            elem = newCircuitElement("Picture", false);
                        }
                        // The trailing "/" marks the value as a file in the temp pictures
                        // directory. This is the form the deletion code strips off.
                        elem.getSubOfName("File").setValue(fileName + "/");

                        // createPictureBitmap returns true on failure. In that case the element
                        // keeps its new file value but is not positioned.
                        if (elem.createPictureBitmap())    {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Error_creating_picture),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }   else    {
                            Pos pos = new Pos();

                            float pictWidth = elem.getPictureBitmap().getWidth();
                            float pictHeight = elem.getPictureBitmap().getHeight();
                            // Snaps the position to a multiple of 100 that is at least half the
                            // picture plus 50. For a 320-wide bitmap: (160 + 50) / 100 = 2.1, ceil
                            // gives 3, so x = 300.
                            int posx = (int)(Math.ceil((pictWidth / 2.0F + 50.0F) / 100.0F) * 100.0);
                            int posy = (int)(Math.ceil((pictHeight / 2.0F + 50.0F) / 100.0F) * 100.0);
                            pos.x = posx;
                            pos.y = posy;

                            if (Glob.cornerPlacement || Glob.elementsByTapping)  {
                                elem.setPosition(pos);
                                elem.setRotation(0);
                                elem.setFlip(false);
                                elem.processAndPaintSubelements(null, false, false, false);
                                Glob.circuit.getMainCanvas().invalidate();
                            }   else    {
                                // Find a position for the picture
                                findElementPosition(elem, pos, true);
                                // This break leaves the switch, so on this path the undo state,
                                // the change flag and the page size update below are not run.
                                break;
                            }
                        }

                        // Undo state and the change flag are saved only in Normal mode.
                        if (Glob.mode.equals("Normal"))  {
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);
                        }

                        // The page size is only updated here for a newly added picture. A replaced
                        // picture keeps the current page size.
                        if (requestCode == 5) Glob.circuit.updatePageSize(true, false);

                    }   else    {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Only_jpg_and_png_images_are_supported),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }

                    break;

                // Request 10 stores the chosen subcircuit name in the "Subcircuit" sub of the
                // first selected element.
                case 10:
                    if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                            Glob.circuit.getSelectedElements().size() == 0)   {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.No_selected_element),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    elem = Glob.circuit.getSelectedElements().get(0);
                    subCircuitName = intent.getStringExtra("subcircuit");
                    if (subCircuitName == null) {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Wrong_value),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    Sub sub = elem.getSubOfName("Subcircuit");
                    if (sub == null)    {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Wrong_value),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    sub.setValue(subCircuitName);

                    // Called after the value changes so the element origin matches the new
                    // content.
                    elem.setUserOrigin();

                    if (Glob.mode != null && Glob.mode.equals("Normal")) {
                        Glob.circuit.undoSavestate();
                        Glob.circuit.setCircuitChanged(true);
                    }

                    break;

                // Request 8 loads a circuit downloaded to the web temp file. It is logged to
                // analytics with item id "300".
                case 8:
                    filePath = getFilesDir().getPath() + Glob.TEMP_FOR_WEB_CIRCUIT;
                    fileName = intent.getStringExtra("circuit_name");
                    if (fileName == null || fileName.equals("")) {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Error_loading_circuit),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    // Firebase Analytics
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "300");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, fileName);
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Open Web File");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                    // The plot and parameter windows are reset after loading, because they belong
                    // to the previous circuit.
                    Glob.circuit.loadFileToCircuit(filePath, fileName, false, false);

                    resetPlotAndParamWindows();
                    Glob.circuit.updatePageSize(false, false);

                    // If mode is "books" or "rescalcs, enter "Restricted" mode
                    String startCircuitMode = intent.getStringExtra("circuit_mode");

                    // The circuit modes "books" and "rescalcs" switch the app to Restricted mode.
                    // The options menu and the toolbars are rebuilt for it.
                    if (startCircuitMode != null && (startCircuitMode.equals("books") ||
                            startCircuitMode.equals("rescalcs")))   {
                        Glob.mode = "Restricted";
                        // The flag together with invalidateOptionsMenu makes the menu get rebuilt
                        // for the new mode.
                        Glob.changeOptionsMenu = true;
                        invalidateOptionsMenu();

                        // Set up the toolbar.
                        toolbar.removeAllViews();
                        elemToolbar.removeAllViews();
                        createButtons();
                        // The page size and scroll bars are recomputed after the toolbars are
                        // rebuilt.
                        Glob.circuit.updatePageSize(false, false);
                        updateScrollBars();
                    }

                    break;

                case 7:
                    if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                            Glob.circuit.getSelectedElements().size() == 0)   {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.No_selected_element),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    elem = Glob.circuit.getSelectedElements().get(0);
                    codeName = intent.getStringExtra("model_name");
                    if (codeName == null) {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Wrong_model_name),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    // For Custom elements the model name must start with "/". The text after it is
                    // written to the parameter chosen by model_type. An empty name, or a type not
                    // listed, changes nothing. This branch does not save an undo state.
                    if (elem.getName().startsWith("Custom"))    {
                        if (!codeName.equals(""))   {
                            if (codeName.startsWith("/"))   {
                                type = intent.getStringExtra("model_type");
                                if (type.equals("Diode"))   {
                                    elem.changeCustomParameterByType("diodeModel",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("Zener"))   {
                                    elem.changeCustomParameterByType("zenerModel",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("LED"))   {
                                    elem.changeCustomParameterByType("ledModel",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("NPN"))   {
                                    elem.changeCustomParameterByType("npnModel",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("PNP"))   {
                                    elem.changeCustomParameterByType("pnpModel",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("Digital"))   {
                                    elem.changeCustomParameterByType("digitalTechnology",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("NMOS"))   {
                                    elem.changeCustomParameterByType("nmosModel",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("PMOS"))   {
                                    elem.changeCustomParameterByType("pmosModel",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("NJFET"))   {
                                    elem.changeCustomParameterByType("njfetModel",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("PJFET"))   {
                                    elem.changeCustomParameterByType("pjfetModel",
                                            "value", codeName.substring(1));
                                }

                            }   else    {
                                Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Wrong_model_name),
                                    Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    }   else    {

                        sub = elem.getSubOfName("Model");
                        if (sub == null)    {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Model_variable_not_found),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }
                        // Other elements store the model name unchanged in their "Model" sub,
                        // including an empty name.
                        sub.setValue(codeName);

                        if (Glob.mode.equals("Normal"))  {
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);
                        }
                    }

                    break;

                // Request 9 sets the symbol of the first selected element and rebuilds its pins.
                case 9:
                    if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                            Glob.circuit.getSelectedElements().size() == 0)   {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.No_selected_element),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    elem = Glob.circuit.getSelectedElements().get(0);
                    subCircuitName = intent.getStringExtra("symbol_name");
                    if (subCircuitName == null) {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Wrong_value),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    sub = elem.getSubOfName("Symbol");
                    if (sub == null)    {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Wrong_value),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    sub.setValue(subCircuitName);

                    // The order matters. Pins are removed from the junctions before they are
                    // recreated for the new symbol, so no stale pins stay in the junctions.
                    // Relative positions come before absolute ones, and the pins rejoin the
                    // junctions before crossings and nodes are recomputed.
                    elem.setUserOrigin();
                    elem.removePinsFromJunctions();
                    elem.createPins();
                    elem.setRelPinsPos();
                    elem.setAbsPinsPosFromRel();
                    elem.processAndPaintSubelements(null, false, false, false);
                    elem.addPinsToJunctions();
                    // Crossings are found after the new pins are in the junctions, so the node
                    // update below sees the connections of the new symbol.
                    Glob.circuit.findCrossections(elem);
                    Glob.circuit.programAfterPossibleNodesChange();
                    Glob.circuit.bringJunctionsToFront();
                    Glob.circuit.getMainCanvas().invalidate();

                    if (Glob.mode != null && Glob.mode.equals("Normal")) {
                        Glob.circuit.undoSavestate();
                        Glob.circuit.setCircuitChanged(true);
                    }
                    break;

                // Request 13 stores the advanced text and reloads it, so the element shows the new
                // text.
                case 13:
                    if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                            Glob.circuit.getSelectedElements().size() == 0)   {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.No_selected_element),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    elem = Glob.circuit.getSelectedElements().get(0);
                    advText = intent.getStringExtra("advanced_text");
                    if (advText == null) {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Wrong_value),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    sub = elem.getSubOfName("Text");
                    if (sub == null)    {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Wrong_value),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    sub.setValue(advText);

                    elem.loadAdvancedText();
                    Glob.circuit.getMainCanvas().invalidate();

                    if (Glob.mode != null && Glob.mode.equals("Normal")) {
                        Glob.circuit.undoSavestate();
                        Glob.circuit.setCircuitChanged(true);
                    }
                    break;

                // Request 11 sets or clears the picture of a selected Custom element. Any other
                // element is rejected.
                case 11:
                    if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                            Glob.circuit.getSelectedElements().size() == 0)   {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.No_selected_element),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    elem = Glob.circuit.getSelectedElements().get(0);
                    if (!elem.getName().startsWith("Custom"))    {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.No_selected_picture),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    sub = elem.getSubOfName("Picture");

                    imageName = intent.getStringExtra("image_name");
                    uri = Uri.parse(intent.getStringExtra("image_uri"));
                    // An image name and uri both equal to "Empty" clear the picture. The stored
                    // file is deleted, the value is emptied and a 1x1 bitmap is set, so the
                    // element still has a bitmap to paint.
                    if (imageName.equals("Empty") && intent.getStringExtra("image_uri").equals("Empty"))    {
                        if (sub != null)    {
                            pictFile = sub.getValue().toString();
                        }   else    {
                            pictFile = "";
                        }
                        if (pictFile != null && !pictFile.equals("")) {
                            if (pictFile.endsWith("/")) {
                                fileName = pictFile.substring(0, pictFile.length()-1);
                                filePath = getFilesDir().getPath()+
                                        Glob.TEMP_DIRECTORY + Glob.TEMP_PICTURES +"/"+ fileName;
                                file = new File(filePath);
                                if (file.exists()) file.delete();
                            }
                        }
                        sub.setValue("");
                        elem.setUserOrigin();

                        // A 1x1 ARGB bitmap stands in for the removed picture, so painting and
                        // page sizing still have a bitmap.
                        bitmap1 = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                        elem.setPictureBitmap(bitmap1);
                        elem.processAndPaintSubelements(null, false, false, false);
                        Glob.circuit.getMainCanvas().invalidate();
                        Glob.circuit.updatePageSize(true, true);
                        if (Glob.mode != null && Glob.mode.equals("Normal")) {
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);
                        }
                        return;
                    }

                    // Take only these file extensions that are supported
                    if (imageName != null && (imageName.endsWith("png") ||
                            imageName.endsWith("jpg") || imageName.endsWith("jpeg"))) {
                        try {
                            is = getContentResolver().openInputStream(uri);
                        } catch (FileNotFoundException e) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.File_not_found),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        // Take dimensions of the picture
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(is, null, o);
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e1) {
                            }
                        }

                        // Picture is too large - reject it

                        height = o.outHeight;
                        width = o.outWidth;
                        if (height > 1600 || width > 1600) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Maximum_size_of_picture_is_1600_1600),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        if (height < 1 || width < 1) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Wrong_size_of_picture),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        // Find an unused file name in the temp pictures directory
                        File tempDir = new File(getFilesDir(), Glob.TEMP_DIRECTORY);
                        File tempPictDir = new File(tempDir, Glob.TEMP_PICTURES);
                        fileName = imageName;
                        String prevName = fileName;
                        for (i = 1; i < 300; i++) {
                            file = new File(tempPictDir, fileName);
                            if (!file.exists()) break;
                            else    {
                                prevName = fileName;
                                fileName = imageName + "-" + String.format("%03d", i);
                            }
                        }
                        // No free name found - keep the name of the last checked file
                        if (i >= 300) fileName = prevName;

                        try {
                            is = getContentResolver().openInputStream(uri);
                        } catch (FileNotFoundException e) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.File_not_found),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        // Copy the picture file from the picked location to the local temp directory
                        if (!Glob.copyFileFromStream(is, file)) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Error_copying_picture),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e1) {
                                }
                            }
                            return;
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e1) {
                            }
                        }

                        // The old picture value is read after the copy succeeds. A failed copy
                        // therefore leaves both the old file and the value in place.
                        if (sub != null)    {
                            pictFile = sub.getValue().toString();
                        }   else    {
                            pictFile = "";
                        }
                        // Here the old file is deleted after the copy, not before the search. The
                        // search only returns a name that did not exist, so the new file can never
                        // have the old file's name and this delete cannot remove it.
                        if (pictFile != null && !pictFile.equals("")) {
                            if (pictFile.endsWith("/")) {
                                String oldName = pictFile.substring(0, pictFile.length()-1);
                                filePath = getFilesDir().getPath()+
                                        Glob.TEMP_DIRECTORY + Glob.TEMP_PICTURES +"/"+ oldName;
                                file = new File(filePath);
                                if (file.exists()) file.delete();
                            }
                        }
                        sub.setValue(fileName + "/");
                        elem.setUserOrigin();

                        if (elem.createPictureBitmap())    {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Error_creating_picture),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }   else    {
                            elem.processAndPaintSubelements(null, false, false, false);
                            Glob.circuit.getMainCanvas().invalidate();
                        }
                        // The page size is updated even when the bitmap could not be created.
                        Glob.circuit.updatePageSize(true, true);
                        if (Glob.mode != null && Glob.mode.equals("Normal")) {
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);
                        }

                    }   else    {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Only_jpg_and_png_images_are_supported),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    break;

                // Request 12 loads a web component from the same temp file as request 8. It is
                // logged with item id "700".
                case 12:
                    filePath = getFilesDir().getPath() + Glob.TEMP_FOR_WEB_CIRCUIT;
                    fileName = intent.getStringExtra("component_name");
                    if (fileName == null || fileName.equals("")) {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Error_loading_circuit),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    // Firebase Analytics
                    bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "700");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, fileName);
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Load Web Component");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                    Glob.circuit.loadFileToCircuit(filePath, fileName, false, false);

                    resetPlotAndParamWindows();
                    Glob.circuit.updatePageSize(false, false);

                    break;

                // Request 14 loads a web circuit like request 8, but without analytics or any mode
                // change.
                case 14:
                    filePath = getFilesDir().getPath() + Glob.TEMP_FOR_WEB_CIRCUIT;
                    fileName = intent.getStringExtra("circuit_name");
                    if (fileName == null || fileName.equals("")) {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Error_loading_circuit),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    Glob.circuit.loadFileToCircuit(filePath, fileName, false, false);

                    resetPlotAndParamWindows();
                    Glob.circuit.updatePageSize(false, false);
                    break;

                // Request 17 dismisses a menu that is already showing before showing the element
                // menu again, so only one popup is open.
                case 17:
                    if (elementMenu != null && elementMenu.isShowing()) elementMenu.dismiss();
                    showElementMenu();
                    break;

                default:
                    break;
            }
        }
    }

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
        files = null;
        try { files = getAssets().list("Digital/4000");
        } catch (IOException e) { Glob.circuit.writeLog("MainActivity", "IOException at writing Digital files in onCreate()");
        }if (files != null) for (int filenumber = 0; filenumber < files.length; filenumber++)
        {String fn = "Digital/4000/"+files[filenumber];
            copyFileFromAssets(directoryICdir,files[filenumber],fn);}

        //74HCT
        if (Glob.internalDirectoryIsWriteable(this,"/" + "Digital/74HCT")) directoryICdir=new File(this.getFilesDir(), "/"+"Digital/74HCT");
        else directoryICdir=this.getFilesDir();
        files = null;
        try { files = getAssets().list("Digital/74HCT");
        } catch (IOException e) { Glob.circuit.writeLog("MainActivity", "IOException at writing Digital files in onCreate()");
        }if (files != null) for (int filenumber = 0; filenumber < files.length; filenumber++)
        {String fn = "Digital/74HCT/"+files[filenumber];
            copyFileFromAssets(directoryICdir,files[filenumber],fn);}

        //74HC
        if (Glob.internalDirectoryIsWriteable(this,"/" + "Digital/74HC")) directoryICdir=new File(this.getFilesDir(), "/"+"Digital/74HC");
        else directoryICdir=this.getFilesDir();
        files = null;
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

/**
 * Activity whose createLayout builds the circuit page, toolbars and side windows in code, and
 * shares several of them through Glob.
 */
    /**
     * Builds the whole view tree in code. Order matters: the cursor layouts and speedWindow must
     * exist before paramWindow and mainFrame refer to their ids in BELOW rules.
     */
    public void createLayout() {

        scaleGestureDetector = new ScaleGestureDetector(this, new OnPinchListener());
        tapGestureDetector = new GestureDetector(this, new GestureTap());
        flingBookGestureDetector = new GestureDetector(this, new FlingBookListener());
        startPoint = new Pos();
        endPoint = new Pos();
        elementIsPlacing = false;
        flingIsActive = false;
        paramWindowHiding = false;

        // minimal placeholder plot bitmap
        Glob.plotBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // Kept equal to the 1x1 bitmap made above.
        Glob.plotBitmapWidth = 1;
        Glob.plotBitmapHeight = 1;

        scrollForToolbar = new HorizontalScrollView(this);
        scrollForToolbar.setId(Glob.generateViewId());
        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        scrollForToolbar.setLayoutParams(param1);

        toolbar = new LinearLayout(this);
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setLayoutParams(param2);
        toolbar.setBackgroundColor(barColor);

        scrollForToolbar.addView(toolbar);

        HorizontalScrollView scrollForElemToolbar = new HorizontalScrollView(this);
        RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        scrollForElemToolbar.setLayoutParams(param3);
        scrollForElemToolbar.setId(Glob.generateViewId());

        elemToolbar = new LinearLayout(this);
        LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        elemToolbar.setOrientation(LinearLayout.HORIZONTAL);
        elemToolbar.setLayoutParams(param4);
        elemToolbar.setBackgroundColor(barColor);

        scrollForElemToolbar.addView(elemToolbar);

        mainLayout = new RelativeLayout(this);
        FrameLayout.LayoutParams param5 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(param5);

        createPlotCanvas();

        createCursorWindow();

        paramWindow = new LinearLayout(this);
        paramWindow.setId(Glob.generateViewId());
        paramWindow.setOrientation(LinearLayout.VERTICAL);
        paramWindow.setBackgroundColor(barColor);
        RelativeLayout.LayoutParams param6 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Needs Glob.cursor2SeekLayout, which createCursorWindow above must already have created.
        param6.addRule(RelativeLayout.BELOW, Glob.cursor2SeekLayout.getId());
        paramWindow.setLayoutParams(param6);
        paramWindow.setVisibility(View.GONE);
        Glob.paramWindowIsShown = false;
        // With the preference missing or "no", the wheel window is built. If mainActivityPrefs is
        // null, the native window is built instead.
        if (mainActivityPrefs != null && mainActivityPrefs.getString("Native parameter's scrollbar", "no").toString().equals("no") ) {
            createParamWheelWindow();
        } else {
            createParamWindow();
        }
        createSpeedWindow();

        mainFrame = new FrameLayout(this) {
            // never intercepts touch events
            @Override
            public void onSizeChanged(int width, int height, int oldw, int oldh){
                // resetMainFrame is used once. The first size change after it is set calls
                // updatePageSize(false, false) and may bring back the plot canvas. Every other
                // size change calls updatePageSize(true, true).
                if (Glob.resetMainFrame == true) {
                    Glob.resetMainFrame = false;
                    Glob.circuit.updatePageSize(false, false);
                    if (Glob.showPlotCanvas == true && Glob.circuit.isSomethingToPlot() == true && Glob.plot == true && Glob.continuous == true) {
                        showPlotCanvas(true);
                    }
                }
                else {
                    Glob.circuit.updatePageSize(true, true);
                }
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return false;
            }
        };

        mainFrame.setClipChildren(false);
        mainFrame.setClipToPadding(false);
        RelativeLayout.LayoutParams param7 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // mainFrame fills the space between speedWindow and the bottom element toolbar. Both must
        // already have ids.
        param7.addRule(RelativeLayout.BELOW, speedWindow.getId());
        param7.addRule(RelativeLayout.ABOVE, scrollForElemToolbar.getId());
        mainFrame.setLayoutParams(param7);
        Glob.mainFrame = mainFrame;

        Glob.layoutForCanvas = layoutForCanvas = new RelativeLayout(this) {

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // Selection and manipulation by finger.

                boolean nodeSelected = false;
                boolean wireConnected = false;
                boolean wireConnected2 = false;

                // Node tapping works only when wires use nodes, the page is idle, nothing is
                // plotting and the mode is Normal. Otherwise the event is not intercepted and
                // reaches onTouchEvent.
                if (!Glob.wiresUsingNodes || Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE || Glob.plot || !Glob.mode.equals("Normal")) {
                    return nodeSelected;
                }

                // The state stays PAGE_SELECT_NODE for the whole handler and is set back to
                // PAGE_IDLE at the end. Any early return added after this line would leave the
                // page stuck in node selection.
                Glob.circuit.setState(Circuit.PageState.PAGE_SELECT_NODE);
                nodeWasSelected = false;

                int action = event.getActionMasked();

                if (action == MotionEvent.ACTION_DOWN) {

                    int posX = (int) event.getX();
                    int posY = (int) event.getY();

                    // Screen to page coordinates: page = (screen - shift) / scale. For example, x
                    // 300 with shift -200 and scale 2 gives 250.
                    int posPageX = (int) ((posX - Glob.mShiftX) / Glob.mScaleFactor);
                    int posPageY = (int) ((posY - Glob.mShiftY) / Glob.mScaleFactor);

                    // Snaps to the nearest grid point. With a spacing of 100, page x 230 snaps to
                    // 200 and dX is 30. Math.round rounds halves up, so 250 goes to 300.
                    int nearestPageX = (int) (Math.round((float)posPageX/Glob.GRID_SPACING) * Glob.GRID_SPACING);
                    int nearestPageY = (int) (Math.round((float)posPageY/Glob.GRID_SPACING) * Glob.GRID_SPACING);

                    float dX = Math.abs(nearestPageX - posPageX);
                    float dY = Math.abs(nearestPageY - posPageY);

                    // The 50-unit tolerance is in page units. With a node already selected, a tap
                    // near a junction or a wire draws a wire from that node. Without one, it
                    // toggles the junction's selection.
                    if (dX <= 50 && dY <= 50 && Glob.nodeIsSelected == true) {

                        for (Map.Entry<Pos,Junction> entry : Glob.circuit.getJunctions().entrySet()) {
                            Junction junction = entry.getValue();

                            if (nearestPageX == junction.getKey().x && nearestPageY == junction.getKey().y) {

                                // connect the selected node to this junction with a new wire
                                if (junction.getNodeIsSelected() != true && Glob.selectedNode != null && (Glob.selectedNode.x != nearestPageX || Glob.selectedNode.y != nearestPageY)) {

                                    // A running simulation is stopped before the circuit is
                                    // edited.
                                    if (Glob.plot == true) {
                                        stopSimulation();
                                    }

                                    Pos release = Glob.selectedNode;
                                    Pos press = new Pos();
                                    press.x = junction.getKey().x;
                                    press.y = junction.getKey().y;
                                    Pos offset = new Pos();
                                    Elem wire;
                                    wire = new Elem(MainActivity.this,"Wire");
                                    Glob.circuit.createWireObject(wire, release, offset, offset, press, true, 0, false);

                                    wireConnected = true;

                                    // Same sequence after every wire created by tapping:
                                    // crossings, node update, junction z-order, changed flag, then
                                    // the undo state is saved last of all.
                                    Glob.circuit.findCrossections(wire);
                                    Glob.circuit.programAfterPossibleNodesChange();
                                    Glob.circuit.bringJunctionsToFront();
                                    Glob.circuit.setCircuitChanged(true);
                                    Glob.circuit.undoSavestate();
                                }

                                nodeSelected = true;

                                break;
                            }
                        }

                        if (nodeSelected != true) {

                            // if touched a wire, connect to the nearest point on it

                            Pos pos = new Pos();
                            pos.x = nearestPageX;
                            pos.y = nearestPageY;

                            int nearestSlopeAbsX=0, nearestSlopeAbsY=0;
                            boolean slopeWireFound = false;

                            for (Elem element : Glob.circuit.getCircuitElements()) {

                                if (element.isWire() != true) {
                                    continue;
                                }

                                if (element.isPointOnWire(pos) != 0) {

                                    // Samples each segment of the touched wire every 100 page
                                    // units. It keeps the sample with the smallest Manhattan
                                    // distance to the selected node. A distance of 20001 or more
                                    // is never picked, and the snapped point is used instead.
                                    if (Glob.findNearestPoint && Glob.selectedNode != null) {
                                        // find nearest point (x,y) on nondiagonal wires. Wire will be connected from
                                        // selectedNode to (x,y).
                                        int minDist=20001, distance;

                                        // Points holds x,y pairs. Segment a runs from index
                                        // 2a,2a+1 to 2a+2,2a+3, so nPoints segments need
                                        // 2*(nPoints+1) values.
                                        int[] Points = element.getAbsWirePoints();
                                        int PIndex;
                                        int nPoints = element.getWCount();
                                        for (int a=0; a<nPoints; a++) {
                                            PIndex = 2*a;
                                            // Only an equal x counts as vertical. Any other
                                            // segment, diagonal included, is stepped along x and
                                            // keeps the start point's y.
                                            if (Points[PIndex] == Points[PIndex+2]) {
                                                // vertical, no diagonal
                                                int wireLowY = Math.min(Points[PIndex+1], Points[PIndex+3]);
                                                int wireHighY = Math.max(Points[PIndex+1], Points[PIndex+3]);
                                                // Sampling starts at the low end. If the length is
                                                // not a multiple of 100, the far end is not sampled.
                                                for (int wireY=wireLowY; wireY<= wireHighY; wireY+=100) {
                                                    distance = Math.abs(Points[PIndex] - Glob.selectedNode.x) + Math.abs(wireY - Glob.selectedNode.y);
                                                    if (distance < minDist) {
                                                        minDist = distance;
                                                        slopeWireFound = true;
                                                        nearestSlopeAbsX = Points[PIndex];
                                                        nearestSlopeAbsY = wireY;
                                                    }
                                                }
                                            } else {
                                                // horizontal or diagonal
                                                int wireLowX = Math.min(Points[PIndex], Points[PIndex+2]);
                                                int wireHighX = Math.max(Points[PIndex], Points[PIndex+2]);
                                                for (int wireX=wireLowX; wireX<=wireHighX; wireX+=100) {
                                                    distance = Math.abs(wireX - Glob.selectedNode.x) + Math.abs(Points[PIndex+1] - Glob.selectedNode.y);
                                                    if (distance < minDist) {
                                                        minDist = distance;
                                                        slopeWireFound = true;
                                                        nearestSlopeAbsX = wireX;
                                                        nearestSlopeAbsY = Points[PIndex+1];
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    Pos slopePoint = new Pos();
                                    // Falls back to the snapped touch point when the option is off
                                    // or no sample was found.
                                    if (Glob.findNearestPoint && slopeWireFound == true) {
                                        slopePoint.x = nearestSlopeAbsX;
                                        slopePoint.y = nearestSlopeAbsY;
                                    } else {
                                        slopePoint.x = nearestPageX;
                                        slopePoint.y = nearestPageY;
                                    }

                                    if (Glob.selectedNode != null && (Glob.selectedNode.x != slopePoint.x || Glob.selectedNode.y != slopePoint.y)) {

                                        if (Glob.plot == true) {
                                            stopSimulation();
                                        }

                                        Pos offset = new Pos();
                                        Pos release = Glob.selectedNode;
                                        Elem wire;
                                        wire = new Elem(MainActivity.this,"Wire");
                                        Glob.circuit.createWireObject(wire, release, offset, offset, slopePoint, true, 0, false);

                                        wireConnected2 = true;

                                        Glob.circuit.findCrossections(wire);
                                        Glob.circuit.programAfterPossibleNodesChange();
                                        Glob.circuit.bringJunctionsToFront();
                                        Glob.circuit.setCircuitChanged(true);
                                        Glob.circuit.undoSavestate();
                                    }

                                    nodeSelected = true;
                                    break;
                                }
                            }
                        }

                        // Any hit in this branch clears the selected node, so the next tap starts
                        // a new selection.
                        if (nodeSelected == true || wireConnected2 == true) {
                            Glob.circuit.deselectNode();
                        }

                    // if dX,dY are small and no node is selected, toggle selection of the junction under the finger
                    } else if (dX <= 50 && dY <= 50) {

                        for (Map.Entry<Pos,Junction> entry : Glob.circuit.getJunctions().entrySet()) {

                            Junction junction = entry.getValue();

                            if (nearestPageX == junction.getKey().x && nearestPageY == junction.getKey().y) {

                                if (junction.getNodeIsSelected() == true) {
                                    // deselect
                                    Glob.selectedNode = null;
                                    Glob.nodeIsSelected = false;
                                    junction.setNodeIsSelected(false);
                                    nodeSelected = true;
                                } else {

                                    nodeSelected = true;

                                    // do not select the node when the touch is on a one-grid wire ending at it
                                    for (Elem wire : Glob.circuit.getCircuitElements()) {
                                        if (!wire.isWire()) {
                                            continue;
                                        }

                                        int[] points = wire.getAbsWirePoints();
                                        int nPoints = wire.getWCount();
                                        // Handles a one-segment wire exactly 100 long in x with
                                        // one end on the snapped node. A touch inside its x span
                                        // more than 25 units from the node counts as a touch on
                                        // the wire. For example, node 200, wire 200..300 and touch
                                        // 240 gives 40 > 25, so the node is not selected.
                                        if (nPoints == 1 && Math.abs(points[0] - points[2]) == 100) {
                                            boolean onShortWire = !((points[0] != nearestPageX || points[1] != nearestPageY) && (points[2] != nearestPageX || points[3] != nearestPageY))
                                                    && (posPageX >= points[0] && posPageX <= points[2] || posPageX <= points[0] && posPageX >= points[2]);
                                            if (onShortWire && Math.abs(posPageX - nearestPageX) > 25) {
                                                // the touch is on the wire, not on the node
                                                nodeSelected = false;
                                                break;
                                            }
                                        } else if (nPoints == 1 && Math.abs(points[1] - points[3]) == 100) {
                                            boolean onShortWire = !((points[0] != nearestPageX || points[1] != nearestPageY) && (points[2] != nearestPageX || points[3] != nearestPageY))
                                                    && (posPageY >= points[1] && posPageY <= points[3] || posPageY <= points[1] && posPageY >= points[3]);
                                            if (onShortWire && Math.abs(posPageY - nearestPageY) > 25) {
                                                // the touch is on the wire, not on the node
                                                nodeSelected = false;
                                                break;
                                            }
                                        }

                                    }

                                    if (nodeSelected == true) {
                                        Glob.selectedNode = new Pos();
                                        Glob.selectedNode.x = junction.getKey().x;
                                        Glob.selectedNode.y = junction.getKey().y;
                                        Glob.nodeIsSelected = true;
                                        junction.setNodeIsSelected(true);
                                        nodeWasSelected = true;
                                    }
                                }

                                // Both canvases are redrawn only when the selection changed.
                                if (nodeSelected == true) {
                                    junction.getMainCanvas().invalidate();
                                    Glob.circuit.getMainCanvas().invalidate();
                                }

                                break;
                            }
                        }
                    }

                }

                // Back to idle, whichever branch ran.
                Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);

                // The toolbar state is refreshed only when a wire was added.
                if (wireConnected == true || wireConnected2 == true) {
                    Glob.circuit.setSelectionVariable();
                    Glob.circuit.setEyeIcon();
                    Glob.circuit.setPropertiesIcon();
                }

                // Returning true takes over the gesture. The children get a cancel and the rest of
                // the gesture goes to this layout's onTouchEvent. False lets the touch pass
                // through.
                return nodeSelected;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Selection and manipulation by finger.

                final int action = event.getActionMasked();

                int posX = (int) event.getX();
                int posY = (int) event.getY();

                // mousePosX/Y are kept in page units for the wire and selection callbacks.
                mousePosX = (int) ((posX - Glob.mShiftX) / Glob.mScaleFactor);
                mousePosY = (int) ((posY - Glob.mShiftY) / Glob.mScaleFactor);

                // While drawing a wire or a selection, every event goes to that callback and is
                // consumed.
                if (Glob.circuit.getState() == Circuit.PageState.PAGE_WIRE) {
                    createWireCallback(action);
                    return true;
                } else if (Glob.circuit.getState() == Circuit.PageState.PAGE_SELECTION) {
                    selectionCallback(action);
                    return true;
                } else {
                    // The pinch detector sees every event first. While scaling, panning is
                    // skipped. scaleIsRunning makes the next move only re-anchor lastX/lastY, so
                    // the page does not jump when scaling ends.
                    scaleGestureDetector.onTouchEvent(event);
                    if (Glob.mIsScale) {
                        scaleIsRunning = true;
                        return true;
                    }

                    // && binds tighter than ||. The tap detector runs for (wiresUsingNodes and
                    // tapCancellation) or for elementsByTapping alone.
                    if (Glob.wiresUsingNodes && Glob.tapCancellation == true || Glob.elementsByTapping == true) {
                        tapGestureDetector.onTouchEvent(event);
                    }

                    if (Glob.mode.equals("Book")) {
                        flingBookGestureDetector.onTouchEvent(event);
                    }

                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {

                            // In Book mode a new touch stops the page animation and ends any
                            // fling.
                            if (Glob.mode.equals("Book")) {
                                tapIsActive = true;
                                Glob.circuit.getMainCanvas().stopAnimation();
                                flingIsActive = false;
                            }

                            final int pointerIndex = event.getActionIndex();
                            if (pointerIndex == -1) {
                                mActivePointerId = -1;
                                break;
                            }

                            final int x = (int) event.getX(pointerIndex);
                            final int y = (int) event.getY(pointerIndex);

                            lastX = x;
                            lastY = y;

                            // For ACTION_DOWN the only pointer is at index 0.
                            mActivePointerId = event.getPointerId(0);
                            showScrollBars();
                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {

                            // In Book mode, once a fling has started, moves no longer pan the
                            // page.
                            if (Glob.mode.equals("Book") && flingIsActive == true) {
                                break;
                            }

                            // The first move after a pinch only resets the anchor point and does
                            // not pan.
                            if (scaleIsRunning && mActivePointerId !=-1) {
                                final int pointerIndex = event.findPointerIndex(mActivePointerId);
                                if (pointerIndex == -1) {
                                    mActivePointerId = -1;
                                    scaleIsRunning = false;
                                    break;
                                }

                                final int x = (int) event.getX(pointerIndex);
                                final int y = (int) event.getY(pointerIndex);

                                // Remember this touch posiiton for the next move event
                                lastX = x;
                                lastY = y;
                                scaleIsRunning = false;

                            } else if (mActivePointerId != -1) {

                                final int pointerIndex = event.findPointerIndex(mActivePointerId);
                                if (pointerIndex == -1) {
                                    mActivePointerId = -1;
                                    break;
                                }
                                final int x = (int) event.getX(pointerIndex);
                                final int y = (int) event.getY(pointerIndex);

                                // The new shift is the old shift plus the finger's movement since
                                // the last event. For example, shift -100 with lastX 400 and x 430
                                // gives -70.
                                int Shiftx = (int) (x - (lastX - Glob.mShiftX));
                                int Shifty = (int) (y - (lastY - Glob.mShiftY));

                                // Shifts are clamped to zero or less, so the page's top-left
                                // corner never moves right of or below the frame's top-left
                                // corner.
                                if (Shiftx >= 0) {
                                    Shiftx = 0;
                                }

                                if (Shifty >= 0) {
                                    Shifty = 0;
                                }

                                int foneHeight = mainFrame.getHeight();
                                int foneWidth = mainFrame.getWidth();

                                // keep the canvas inside the maximum page area
                                if ((-Shiftx + foneWidth)/Glob.mScaleFactor > Glob.maxPageWidth) {
                                    Shiftx = Math.round(Math.min(foneWidth - Glob.maxPageWidth*Glob.mScaleFactor, 0.0f));
                                }

                                if ((-Shifty + foneHeight)/Glob.mScaleFactor > Glob.maxPageHeight) {
                                    Shifty = Math.round(Math.min(foneHeight - Glob.maxPageHeight*Glob.mScaleFactor, 0.0f));
                                }

                                // Remember this touch position for the next move event
                                lastX = x;
                                lastY = y;

                                Glob.mShiftX = Shiftx;
                                Glob.mShiftY = Shifty;

                                // After the shift changes, the canvases are resized and the scroll
                                // bars moved to match.
                                Glob.circuit.updateCanvasSizes();
                                updateScrollBars();
                            } else {
                                hideScrollBars();
                            }
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            mActivePointerId = -1;
                            hideScrollBars();
                            break;
                        }

                        case MotionEvent.ACTION_CANCEL: {
                            mActivePointerId = -1;
                            break;
                        }

                        case MotionEvent.ACTION_POINTER_UP: {

                            final int pointerIndex = event.getActionIndex();

                            if (pointerIndex == -1) {
                                mActivePointerId = -1;
                                break;
                            }
                            final int pointerId = event.getPointerId(pointerIndex);
                            if (pointerId == mActivePointerId) {
                                // This was our active pointer going up. Choose a new
                                // active pointer and adjust accordingly.
                                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                                lastX = (int) event.getX(newPointerIndex);
                                lastY = (int) event.getY(newPointerIndex);
                                mActivePointerId = event.getPointerId(newPointerIndex);

                                // if still scaling, reset scaleIsRunning
                                if (scaleIsRunning) {
                                    scaleIsRunning = false;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    return true;
                }
            }
        };

        layoutForCanvas.setClipChildren(false);
        layoutForCanvas.setClipToPadding(false);

        FrameLayout.LayoutParams param8 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutForCanvas.setLayoutParams(param8);

        layoutForCanvas.addView(Glob.circuit.getMainCanvas());
        mainFrame.addView(layoutForCanvas);

        verticalScrollBar = new View(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                // The bar's size comes from the width and height fields of its
                // FrameLayout.LayoutParams. Code that resizes the bar must set those fields and
                // then redraw it.
                FrameLayout.LayoutParams verticalScrollBarParam = (FrameLayout.LayoutParams) verticalScrollBar.getLayoutParams();
                int verticalHeight = verticalScrollBarParam.height;
                int verticalWidth = verticalScrollBarParam.width;

                canvas.save();
                canvas.drawRect(0,0, verticalWidth, verticalHeight, scrollBarsPaint);
                canvas.restore();
            }
        };

        mainFrame.addView(verticalScrollBar);

        horizontalScrollBar = new View(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                FrameLayout.LayoutParams horizontalScrollBarParam = (FrameLayout.LayoutParams) horizontalScrollBar.getLayoutParams();
                int horizontalHeight = horizontalScrollBarParam.height;
                int horizontalWidth = horizontalScrollBarParam.width;

                canvas.save();
                canvas.drawRect(0,0, horizontalWidth, horizontalHeight, scrollBarsPaint);
                canvas.restore();
            }
        };

        mainFrame.addView(horizontalScrollBar);

        // The tip is built only while the preference is "yes". Tapping it hides it and stores
        // "no", so later layouts skip it. commit() writes synchronously.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();
        String showActiveMainWindowTips = prefs.getString("Active main windows tips", "yes");
        if (showActiveMainWindowTips != null && showActiveMainWindowTips.equals("yes")) {
            final TextView tipView = new TextView(this);
            // The string resources are joined into HTML markup as they are and parsed by
            // Html.fromHtml.
            String textTip = "<b>" + getResources().getString(R.string.Tips) + ":</b> " + getResources().getString(R.string.The_voltages_and_currents_of_a_circuit_can_be_shown_using_the_EYE_button_on_the_top_toolbar_or_by_labels_located_near_elements_pins) + "<br><br>" + getResources().getString(R.string.All_tips_can_be_disabled_or_enabled_in_the_Menu_Tools) + "<br><br><b><font color=\"#1C99E0\">" + getResources().getString(R.string.Hide) + "</font></b>";
            tipView.setText(Html.fromHtml(textTip));
            tipView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            tipView.setPadding(Glob.dp(10),Glob.dp(10),Glob.dp(5),Glob.dp(10));
            tipView.setBackgroundResource(R.drawable.frametips);
            FrameLayout.LayoutParams tipParam1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tipParam1.gravity = Gravity.CENTER;
            tipParam1.setMargins(Glob.dp(10),Glob.dp(5),Glob.dp(10),Glob.dp(5));
            tipView.setLayoutParams(tipParam1);
            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipView.setVisibility(View.INVISIBLE);
                    editor.putString("Active main windows tips", "no");
                    editor.commit();
                }
            });
            mainFrame.addView(tipView);
        }

        elementMenuButton = new Button(this);
        FrameLayout.LayoutParams elemMenuButtonParam = new FrameLayout.LayoutParams(Glob.dp(60), Glob.dp(60));
        elemMenuButtonParam.gravity = Gravity.BOTTOM | Gravity.LEFT;
        elemMenuButtonParam.setMargins(Glob.dp(5),0,0,Glob.dp(5));
        elementMenuButton.setLayoutParams(elemMenuButtonParam);
        String plus = "+";
        elementMenuButton.setText(plus);
        elementMenuButton.setTextColor(Color.parseColor("#ff888888"));
        elementMenuButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
        elementMenuButton.setGravity(Gravity.CENTER);
        elementMenuButton.setPadding(0,0,0,0);
        elementMenuButton.setBackgroundResource(elementButtonBackground);
        elementMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The menu button does nothing unless the page is idle. Otherwise it opens or
                // closes the element popup.
                if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) {
                    return;
                }

                if (elementMenu != null && elementMenu.isShowing()) {
                    elementMenu.dismiss();
                } else {
                    showElementMenu();
                }
            }
        });

        mainFrame.addView(elementMenuButton);
        elementMenuButton.setVisibility(View.GONE);

        // Later children draw above earlier ones. BELOW and ABOVE rules resolve by id whatever the
        // add order.
        mainLayout.addView(scrollForToolbar);
        mainLayout.addView(plotCanvas);
        mainLayout.addView(Glob.cursor1SeekLayout);
        mainLayout.addView(Glob.cursor2SeekLayout);
        mainLayout.addView(paramWindow);
        mainLayout.addView(speedWindow);
        mainLayout.addView(mainFrame);
        mainLayout.addView(scrollForElemToolbar);

        createButtons();

        createInfoBar();

        // resume plot
        if (Glob.plot && Glob.continuous) {
            Glob.plot = false;
            menuRun();
        }
    }

  /**
   * Builds and shows a full-screen popup with a Hide/Edit bar above the custom menu list.
   */
  public void showElementMenu() {


    elementMenu = new PopupWindow(this);

    int m = Glob.dp(6);

    // Close button, hide menu again
    TextView b1 = new TextView(MainActivity.this);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.setMargins(m, m, m, m);
    p.gravity = Gravity.CENTER_VERTICAL;
    b1.setLayoutParams(p);
    b1.setText(getResources().getString(R.string.Hide));
    b1.setTextAppearance(this, android.R.style.TextAppearance_Medium);
    b1.setTextColor(Color.parseColor("#ff822d31"));
    b1.setBackgroundResource(R.drawable.mybutton);
    b1.setPadding(Glob.dp(13), Glob.dp(5), Glob.dp(13), Glob.dp(5));
    b1.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        elementMenu.dismiss();
      }
    });

    TextView b2 = new TextView(MainActivity.this);
    LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p2.setMargins(m, m, m, m);
    p2.gravity = Gravity.CENTER_VERTICAL;
    b2.setLayoutParams(p2);
    b2.setText(getResources().getString(R.string.Edit));
    b2.setTextAppearance(this, android.R.style.TextAppearance_Medium);
    b2.setTextColor(Color.parseColor("#ff822d31"));
    b2.setBackgroundResource(R.drawable.mybutton);
    b2.setPadding(Glob.dp(13), Glob.dp(5), Glob.dp(13), Glob.dp(5));
    b2.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent ii = new Intent(MainActivity.this, CustomMenuActivity.class);
        startActivityForResult(ii, 17);
      }
    });
    
    LinearLayout L0 = new LinearLayout(MainActivity.this);
    L0.setOrientation(LinearLayout.HORIZONTAL);
    L0.setId(Glob.generateViewId());
    L0.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    L0.setBackgroundColor(barColor);

    L0.addView(b1);
    L0.addView(b2);

    LinearLayout L2 = new LinearLayout(MainActivity.this);
    L2.setOrientation(LinearLayout.VERTICAL);
    // The list view is placed below this bar by its id, so the id must be set before that rule is
    // added.
    L2.setId(Glob.generateViewId());
    L2.setPadding(Glob.dp(3), Glob.dp(10), Glob.dp(10), Glob.dp(5));
    L2.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    ((RelativeLayout.LayoutParams) L2.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
    L2.setBackgroundColor(barColor);
    L2.addView(L0);

    Glob.separatorTall(MainActivity.this, L2, 0.5f, Color.argb(255, 130, 130, 130));

    LinearLayout L = new LinearLayout(MainActivity.this);
    L.setOrientation(LinearLayout.VERTICAL);
    L.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    L.setBackgroundColor(barColor);

    ///////////////////////////////////////////////////
    // ListView

    if (!fillCustomMenuItems()) return;

    // Reached only after a successful read. On failure the popup built above is never shown.
    ListView lv = new ListView(MainActivity.this);

    menuAdapter = new CustomListViewAdapter(MainActivity.this, menuTitles);

    lv.setAdapter(menuAdapter);

    RelativeLayout.LayoutParams PLV= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    PLV.addRule(RelativeLayout.BELOW, L2.getId());
    PLV.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    lv.setLayoutParams(PLV);
    lv.setDividerHeight(0);

    RelativeLayout LLV = new RelativeLayout(MainActivity.this);
    LLV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    L.addView(LLV);
    LLV.addView(lv);
    // The bar is added after the list so it is drawn over it at the top.
    LLV.addView(L2);
    
    ScrollView S = new ScrollView(MainActivity.this);
    S.addView(L);
    // Stretches the content to the full viewport height so the list can fill the space below the
    // bar.
    S.setFillViewport(true);

    FrameLayout FL = new FrameLayout(MainActivity.this);
    FL.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    FL.addView(S);

    elementMenu.setContentView(FL);
    elementMenu.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    elementMenu.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

    // mainLayout must already be attached to a window, because the popup takes its window token
    // from it.
    elementMenu.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
  }
  
  /**
   * Loads the active custom menu file into the parallel lists. Returns false when the directory
   * can't be written or the file can't be read.
   */
  public boolean fillCustomMenuItems() {
  
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
    // A missing preference or any value other than "2", "3" or "4" falls back to custom1.txt.
    String nr = prefs.getString("Active menu list", "1");
    
    String fileName = "custom1.txt";
    
    if (nr != null && nr.equals("2")) {
      fileName = "custom2.txt";
    }
    else if (nr != null && nr.equals("3")) {
      fileName = "custom3.txt";
    }
    else if (nr != null && nr.equals("4")) {
      fileName = "custom4.txt";
    }
    
    // The lists are rebuilt on every call so repeated opens don't append duplicates. Entry i of
    // each list comes from the same file line and has to stay aligned with the others.
    menuTitles        = new ArrayList<String>();
    menuIdentifiers   = new ArrayList<String>();
    menuTypes         = new ArrayList<String>();
    menuGroups        = new ArrayList<String>();
    menuGroupIdentifiers = new ArrayList<String>();
    menuHiddenList    = new ArrayList<String>();
    menuDates         = new ArrayList<String>();
    
    List<String> temp = new ArrayList<String>();

    if (!Glob.internalDirectoryIsWriteable(MainActivity.this, CUSTOM_MENU_DIR)) {
      Toast.makeText(this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
      return false;
    }
    
    // Read menu file
    String filePath = getFilesDir().getPath() + CUSTOM_MENU_DIR + "/" + fileName;

    try {

      // Initialize file streams
      //---------------------------------------------------------------------------
      File file = new File(filePath);
      // On first use an empty file is created, so a missing file gives an empty menu and true
      // rather than an error.
      if (!file.exists()) file.createNewFile();
      
      FileInputStream fIn = new FileInputStream(file);

      BufferedReader br = new BufferedReader(new InputStreamReader(fIn));
      String line;

      while ((line = br.readLine()) != null) {
        if (!line.trim().equals("")) {
          temp.add(line.trim());
        }
      }

      br.close();
      fIn.close();
    }
    catch(Exception E) {
      
      // Any read error leaves the lists empty or partly filled and reports failure, so the caller
      // shows no popup.
      if (Glob.circuit != null) Glob.circuit.writeLog("MainActivity", "Exception in fillCustomMenuItems()");
      return false;
    }

    Iterator<String> iter = temp.iterator();

    String oneLine;

    while(iter.hasNext()) {
      oneLine = iter.next();
      
      String[] tokens = oneLine.split("\\|");
      // Only lines with exactly eight pipe-separated fields are kept, and the fourth field is read
      // but never stored. String.split drops trailing empty strings, so a line whose last field is
      // empty splits into seven tokens and is skipped.
      if (tokens.length != 8) continue;

      menuTitles.add(tokens[0].trim());
      menuIdentifiers.add(tokens[1].trim());
      menuTypes.add(tokens[2].trim());
      menuGroups.add(tokens[4].trim());
      menuGroupIdentifiers.add(tokens[5].trim());
      menuHiddenList.add(tokens[6].trim());
      menuDates.add(tokens[7].trim());
    }
    
    return true;
  }

/**
 * This activity owns the element menu button and the Properties, eye and Run/Stop tool buttons
 * that createButtons assigns.
 */
    /**
     * Builds the element and tool buttons for the current theme preference and Glob.mode.
     * mainActivityPrefs, elementMenuButton and Glob.mode must be non-null when this is called.
     * Every branch assigns preferencesButton, eyeButton and playButton.
     */
    public void createButtons() {
        // Only the exact value "Dark" selects the "_black" drawables. A missing key defaults to
        // "Light", and any other value falls through to the plain-drawable branches further down.
        // mainActivityPrefs must already be set, because it is dereferenced here before any null
        // check.
        if (mainActivityPrefs.getString("App theme", "Light").equals("Dark")) {
            // Glob.mode must be non-null. Only "Normal" gets the element bar and the editing
            // tools, "Book" adds page buttons, and "Calc" and any unrecognized mode get the same
            // reduced tool set.
            if (Glob.mode.equals("Normal")) {
                // Element ids run from 1 to 54 and each is used exactly once per theme. The dark
                // and light lists must carry the same ids and names.
                newElemButton(1, R.drawable.ic_elem_wire_black, "Wire");
                newElemButton(2, R.drawable.ic_elem_gnd_black, "Gnd");
                newElemButton(3, R.drawable.ic_elem_resistor_black, "Resistor");
                newElemButton(4, R.drawable.ic_elem_capacitor_black, "Capacitor");
                newElemButton(5, R.drawable.ic_elem_capacitor_polarized_black, "Polarized capacitor");
                newElemButton(6, R.drawable.ic_elem_inductor_black, "Inductor");
                newElemButton(7, R.drawable.ic_elem_vdc_black, "VDC");
                newElemButton(8, R.drawable.ic_elem_vsin_black, "Vsin");
                newElemButton(9, R.drawable.ic_elem_vpulse_black, "Vpulse");
                newElemButton(10, R.drawable.ic_elem_current_source_black, "IDC");
                newElemButton(11, R.drawable.ic_elem_text_black, "Textbox");
                newElemButton(12, R.drawable.ic_elem_picture_black, "Picture");
                newElemButton(13, R.drawable.ic_elem_diode_black, "Diode");
                newElemButton(14, R.drawable.ic_elem_zener_black, "Zener diode");
                newElemButton(15, R.drawable.ic_elem_led_black, "LED diode");
                newElemButton(16, R.drawable.ic_elem_npn_black, "NPN");
                newElemButton(17, R.drawable.ic_elem_pnp_black, "PNP");
                newElemButton(18, R.drawable.ic_elem_nmos_black, "NMOS");
                newElemButton(19, R.drawable.ic_elem_pmos_black, "PMOS");
                newElemButton(20, R.drawable.ic_elem_njfet_black, "NJFET");
                newElemButton(21, R.drawable.ic_elem_pjfet_black, "PJFET");
                newElemButton(22, R.drawable.ic_elem_not_black, "NOT gate");
                newElemButton(23, R.drawable.ic_elem_and_black, "AND gate");
                newElemButton(24, R.drawable.ic_elem_nand_black, "NAND gate");
                newElemButton(25, R.drawable.ic_elem_or_black, "OR gate");
                newElemButton(26, R.drawable.ic_elem_nor_black, "NOR gate");
                newElemButton(27, R.drawable.ic_elem_xor_black, "XOR gate");
                newElemButton(28, R.drawable.ic_elem_xnor_black, "XNOR gate");
                newElemButton(29, R.drawable.ic_elem_sr_black, "SR latch");
                newElemButton(30, R.drawable.ic_elem_d_black, "D flip-flop");
                newElemButton(31, R.drawable.ic_elem_t_black, "T flip-flop");
                newElemButton(32, R.drawable.ic_elem_jk_black, "JK flip-flop");
                newElemButton(33, R.drawable.ic_elem_opamp_black, "Advanced opamp");
                newElemButton(34, R.drawable.ic_elem_555_black, "555 timer");
                newElemButton(35, R.drawable.ic_elem_lm317_black, "LM317");
                newElemButton(36, R.drawable.ic_elem_lm337_black, "LM337");
                newElemButton(37, R.drawable.ic_elem_7805_black, "7805");
                newElemButton(38, R.drawable.ic_elem_7905_black, "7905");
                newElemButton(39, R.drawable.ic_elem_vcvs_black, "VCVS");
                newElemButton(40, R.drawable.ic_elem_vccs_black, "VCCS");
                newElemButton(41, R.drawable.ic_elem_ccvs_black, "CCVS");
                newElemButton(42, R.drawable.ic_elem_cccs_black, "CCCS");
                newElemButton(43, R.drawable.ic_elem_potentiometer1_black, "Potentiometer1");
                newElemButton(44, R.drawable.ic_elem_potentiometer2_black, "Potentiometer2");
                newElemButton(45, R.drawable.ic_elem_transformer_black, "Transformer");
                newElemButton(46, R.drawable.ic_elem_switch_1p1t_black, "Switch SPST");
                newElemButton(47, R.drawable.ic_elem_switch_1p2t_black, "Switch SPDT");
                newElemButton(48, R.drawable.ic_elem_push_open_black, "Open push-button");
                newElemButton(49, R.drawable.ic_elem_push_closed_black, "Closed push-button");
                newElemButton(50, R.drawable.ic_elem_relay1p1t_black, "Relay SPST");
                newElemButton(51, R.drawable.ic_elem_relay1p2t_black, "Relay SPDT");
                // DC motor (53) is created before Misc (52), so an id does not give its place in
                // the call sequence. When reordering, keep each id with its own drawable and name.
                newElemButton(53, R.drawable.ic_elem_dcmotor_black, "DC motor");
                newElemButton(52, R.drawable.ic_elem_misc_black, "Misc");
                newElemButton(54, R.drawable.ic_elem_ic_black, "IC");
                // Properties (1), eye (19) and Run/Stop (2) are the only buttons whose references
                // are kept in fields. Every other newToolButton result is dropped.
                preferencesButton = newToolButton(1, R.drawable.ic_menu_preferences_delay_black, getResources().getString(R.string.Properties));
                eyeButton = newToolButton(19, R.drawable.ic_menu_eye_w_black, getResources().getString(R.string.Show_V_or_I));
                // The Run/Stop slot shows the pause icon while Glob.plot is true and the play icon
                // otherwise, so it matches the plot state at the moment the buttons are built.
                if (Glob.plot) {
                    playButton = newToolButton(2, R.drawable.ic_media_pause_black, getResources().getString(R.string.Run_Stop));
                } else {
                    playButton = newToolButton(2, R.drawable.ic_media_play_black, getResources().getString(R.string.Run_Stop));
                }
                // Ids 3 to 7, 10 and 12 (Delete, Rotate, Flip, Undo, Redo, Cut, Paste) are created
                // only in Normal mode. No other mode gets them.
                newToolButton(3, R.drawable.ic_menu_delete_black, getResources().getString(R.string.Delete));
                newToolButton(4, R.drawable.ic_menu_rotate_black, getResources().getString(R.string.Rotate));
                newToolButton(5, R.drawable.ic_menu_flip_black, getResources().getString(R.string.Flip));
                newToolButton(6, R.drawable.ic_menu_undo_black, getResources().getString(R.string.Undo));
                newToolButton(7, R.drawable.ic_menu_redo_black, getResources().getString(R.string.Redo));
                newToolButton(8, R.drawable.ic_menu_bring_to_front_black, getResources().getString(R.string.Bring_to_Front));
                newToolButton(9, R.drawable.ic_menu_send_to_back_black, getResources().getString(R.string.Send_to_Back));
                newToolButton(10, R.drawable.ic_menu_cut_black, getResources().getString(R.string.Cut));
                newToolButton(11, R.drawable.ic_menu_copy_black, getResources().getString(R.string.Copy));
                newToolButton(12, R.drawable.ic_menu_paste_black, getResources().getString(R.string.Paste));
                newToolButton(13, R.drawable.ic_menu_select_black, getResources().getString(R.string.Select));
                newToolButton(14, R.drawable.ic_menu_selectall_black, getResources().getString(R.string.Select_All));
                newToolButton(15, R.drawable.ic_menu_reset_view_black, getResources().getString(R.string.Reset_View));
                newToolButton(16, R.drawable.ic_menu_camera_black, getResources().getString(R.string.Screenshot));
                // Normal mode sets the flag before showing the bar. The other modes hide the bar
                // before clearing the flag.
                Glob.showElemBar = true;
                showElemBar();
                SharedPreferences sharedPreferences = mainActivityPrefs;
                // With no preferences object the element menu button is shown. Otherwise it is
                // shown for any "Custom menu" value except "no", and a missing key counts as "no".
                // setVisibility(0) is View.VISIBLE.
                if (sharedPreferences == null || !sharedPreferences.getString("Custom menu", "no").toString().equals("no")) {
                    elementMenuButton.setVisibility(0);
                } else {
                    elementMenuButton.setVisibility(View.GONE);
                }
            } else if (Glob.mode.equals("Book")) {
                // Outside Normal mode the element bar, its flag and the element menu button are
                // all turned off, whatever the "Custom menu" preference says.
                hideElemBar();
                Glob.showElemBar = false;
                elementMenuButton.setVisibility(View.GONE);
                preferencesButton = newToolButton(1, R.drawable.ic_menu_preferences_delay_black, getResources().getString(R.string.Properties));
                eyeButton = newToolButton(19, R.drawable.ic_menu_eye_w_black, getResources().getString(R.string.Show_V_or_I));
                if (Glob.plot) {
                    playButton = newToolButton(2, R.drawable.ic_media_pause_black, getResources().getString(R.string.Run_Stop));
                } else {
                    playButton = newToolButton(2, R.drawable.ic_media_play_black, getResources().getString(R.string.Run_Stop));
                }
                // Previous Page (17) and Next Page (18) are created only in Book mode. Otherwise
                // Book's tool set is the same as Calc's.
                newToolButton(17, R.drawable.ic_media_previous_black, getResources().getString(R.string.Previous_Page));
                newToolButton(18, R.drawable.ic_media_next_black, getResources().getString(R.string.Next_Page));
                newToolButton(8, R.drawable.ic_menu_bring_to_front_black, getResources().getString(R.string.Bring_to_Front));
                newToolButton(9, R.drawable.ic_menu_send_to_back_black, getResources().getString(R.string.Send_to_Back));
                newToolButton(11, R.drawable.ic_menu_copy_black, getResources().getString(R.string.Copy));
                newToolButton(13, R.drawable.ic_menu_select_black, getResources().getString(R.string.Select));
                newToolButton(14, R.drawable.ic_menu_selectall_black, getResources().getString(R.string.Select_All));
                newToolButton(15, R.drawable.ic_menu_reset_view_black, getResources().getString(R.string.Reset_View));
                newToolButton(16, R.drawable.ic_menu_camera_black, getResources().getString(R.string.Screenshot));
            } else if (Glob.mode.equals("Calc")) {
                hideElemBar();
                Glob.showElemBar = false;
                elementMenuButton.setVisibility(View.GONE);
                preferencesButton = newToolButton(1, R.drawable.ic_menu_preferences_delay_black, getResources().getString(R.string.Properties));
                eyeButton = newToolButton(19, R.drawable.ic_menu_eye_w_black, getResources().getString(R.string.Show_V_or_I));
                if (Glob.plot) {
                    playButton = newToolButton(2, R.drawable.ic_media_pause_black, getResources().getString(R.string.Run_Stop));
                } else {
                    playButton = newToolButton(2, R.drawable.ic_media_play_black, getResources().getString(R.string.Run_Stop));
                }
                newToolButton(8, R.drawable.ic_menu_bring_to_front_black, getResources().getString(R.string.Bring_to_Front));
                newToolButton(9, R.drawable.ic_menu_send_to_back_black, getResources().getString(R.string.Send_to_Back));
                newToolButton(11, R.drawable.ic_menu_copy_black, getResources().getString(R.string.Copy));
                newToolButton(13, R.drawable.ic_menu_select_black, getResources().getString(R.string.Select));
                newToolButton(14, R.drawable.ic_menu_selectall_black, getResources().getString(R.string.Select_All));
                newToolButton(15, R.drawable.ic_menu_reset_view_black, getResources().getString(R.string.Reset_View));
                newToolButton(16, R.drawable.ic_menu_camera_black, getResources().getString(R.string.Screenshot));
            } else {
                hideElemBar();
                Glob.showElemBar = false;
                elementMenuButton.setVisibility(View.GONE);
                preferencesButton = newToolButton(1, R.drawable.ic_menu_preferences_delay_black, getResources().getString(R.string.Properties));
                eyeButton = newToolButton(19, R.drawable.ic_menu_eye_w_black, getResources().getString(R.string.Show_V_or_I));
                if (Glob.plot) {
                    playButton = newToolButton(2, R.drawable.ic_media_pause_black, getResources().getString(R.string.Run_Stop));
                } else {
                    playButton = newToolButton(2, R.drawable.ic_media_play_black, getResources().getString(R.string.Run_Stop));
                }
                newToolButton(8, R.drawable.ic_menu_bring_to_front_black, getResources().getString(R.string.Bring_to_Front));
                newToolButton(9, R.drawable.ic_menu_send_to_back_black, getResources().getString(R.string.Send_to_Back));
                newToolButton(11, R.drawable.ic_menu_copy_black, getResources().getString(R.string.Copy));
                newToolButton(13, R.drawable.ic_menu_select_black, getResources().getString(R.string.Select));
                newToolButton(14, R.drawable.ic_menu_selectall_black, getResources().getString(R.string.Select_All));
                newToolButton(15, R.drawable.ic_menu_reset_view_black, getResources().getString(R.string.Reset_View));
                newToolButton(16, R.drawable.ic_menu_camera_black, getResources().getString(R.string.Screenshot));
            }
        } else if (Glob.mode.equals("Normal")) {
            newElemButton(1, R.drawable.ic_elem_wire, "Wire");
            newElemButton(2, R.drawable.ic_elem_gnd, "Gnd");
            newElemButton(3, R.drawable.ic_elem_resistor, "Resistor");
            newElemButton(4, R.drawable.ic_elem_capacitor, "Capacitor");
            newElemButton(5, R.drawable.ic_elem_capacitor_polarized, "Polarized capacitor");
            newElemButton(6, R.drawable.ic_elem_inductor, "Inductor");
            newElemButton(7, R.drawable.ic_elem_vdc, "VDC");
            newElemButton(8, R.drawable.ic_elem_vsin, "Vsin");
            newElemButton(9, R.drawable.ic_elem_vpulse, "Vpulse");
            newElemButton(10, R.drawable.ic_elem_current_source, "IDC");
            newElemButton(11, R.drawable.ic_elem_text, "Textbox");
            newElemButton(12, R.drawable.ic_elem_picture, "Picture");
            newElemButton(13, R.drawable.ic_elem_diode, "Diode");
            newElemButton(14, R.drawable.ic_elem_zener, "Zener diode");
            newElemButton(15, R.drawable.ic_elem_led, "LED diode");
            newElemButton(16, R.drawable.ic_elem_npn, "NPN");
            newElemButton(17, R.drawable.ic_elem_pnp, "PNP");
            newElemButton(18, R.drawable.ic_elem_nmos, "NMOS");
            newElemButton(19, R.drawable.ic_elem_pmos, "PMOS");
            newElemButton(20, R.drawable.ic_elem_njfet, "NJFET");
            newElemButton(21, R.drawable.ic_elem_pjfet, "PJFET");
            newElemButton(22, R.drawable.ic_elem_not, "NOT gate");
            newElemButton(23, R.drawable.ic_elem_and, "AND gate");
            newElemButton(24, R.drawable.ic_elem_nand, "NAND gate");
            newElemButton(25, R.drawable.ic_elem_or, "OR gate");
            newElemButton(26, R.drawable.ic_elem_nor, "NOR gate");
            newElemButton(27, R.drawable.ic_elem_xor, "XOR gate");
            newElemButton(28, R.drawable.ic_elem_xnor, "XNOR gate");
            newElemButton(29, R.drawable.ic_elem_sr, "SR latch");
            newElemButton(30, R.drawable.ic_elem_d, "D flip-flop");
            newElemButton(31, R.drawable.ic_elem_t, "T flip-flop");
            newElemButton(32, R.drawable.ic_elem_jk, "JK flip-flop");
            newElemButton(33, R.drawable.ic_elem_opamp, "Advanced opamp");
            newElemButton(34, R.drawable.ic_elem_555, "555 timer");
            newElemButton(35, R.drawable.ic_elem_lm317, "LM317");
            newElemButton(36, R.drawable.ic_elem_lm337, "LM337");
            newElemButton(37, R.drawable.ic_elem_7805, "7805");
            newElemButton(38, R.drawable.ic_elem_7905, "7905");
            newElemButton(39, R.drawable.ic_elem_vcvs, "VCVS");
            newElemButton(40, R.drawable.ic_elem_vccs, "VCCS");
            newElemButton(41, R.drawable.ic_elem_ccvs, "CCVS");
            newElemButton(42, R.drawable.ic_elem_cccs, "CCCS");
            newElemButton(43, R.drawable.ic_elem_potentiometer1, "Potentiometer1");
            newElemButton(44, R.drawable.ic_elem_potentiometer2, "Potentiometer2");
            newElemButton(45, R.drawable.ic_elem_transformer, "Transformer");
            newElemButton(46, R.drawable.ic_elem_switch_1p1t, "Switch SPST");
            newElemButton(47, R.drawable.ic_elem_switch_1p2t, "Switch SPDT");
            newElemButton(48, R.drawable.ic_elem_push_open, "Open push-button");
            newElemButton(49, R.drawable.ic_elem_push_closed, "Closed push-button");
            newElemButton(50, R.drawable.ic_elem_relay1p1t, "Relay SPST");
            newElemButton(51, R.drawable.ic_elem_relay1p2t, "Relay SPDT");
            // As in the dark list, id 53 is created before id 52. Keep ids paired with their
            // drawables and names rather than with their positions.
            newElemButton(53, R.drawable.ic_elem_dcmotor, "DC motor");
            newElemButton(52, R.drawable.ic_elem_misc, "Misc");
            newElemButton(54, R.drawable.ic_elem_ic, "IC");
            preferencesButton = newToolButton(1, R.drawable.ic_menu_preferences_delay, getResources().getString(R.string.Properties));
            eyeButton = newToolButton(19, R.drawable.ic_menu_eye_w, getResources().getString(R.string.Show_V_or_I));
            if (Glob.plot) {
                playButton = newToolButton(2, R.drawable.ic_media_pause, getResources().getString(R.string.Run_Stop));
            } else {
                playButton = newToolButton(2, R.drawable.ic_media_play, getResources().getString(R.string.Run_Stop));
            }
            newToolButton(3, R.drawable.ic_menu_delete, getResources().getString(R.string.Delete));
            newToolButton(4, R.drawable.ic_menu_rotate, getResources().getString(R.string.Rotate));
            newToolButton(5, R.drawable.ic_menu_flip, getResources().getString(R.string.Flip));
            newToolButton(6, R.drawable.ic_menu_undo, getResources().getString(R.string.Undo));
            newToolButton(7, R.drawable.ic_menu_redo, getResources().getString(R.string.Redo));
            newToolButton(8, R.drawable.ic_menu_bring_to_front, getResources().getString(R.string.Bring_to_Front));
            newToolButton(9, R.drawable.ic_menu_send_to_back, getResources().getString(R.string.Send_to_Back));
            newToolButton(10, R.drawable.ic_menu_cut, getResources().getString(R.string.Cut));
            newToolButton(11, R.drawable.ic_menu_copy, getResources().getString(R.string.Copy));
            newToolButton(12, R.drawable.ic_menu_paste, getResources().getString(R.string.Paste));
            newToolButton(13, R.drawable.ic_menu_select, getResources().getString(R.string.Select));
            newToolButton(14, R.drawable.ic_menu_selectall, getResources().getString(R.string.Select_All));
            newToolButton(15, R.drawable.ic_menu_reset_view, getResources().getString(R.string.Reset_View));
            newToolButton(16, R.drawable.ic_menu_camera, getResources().getString(R.string.Screenshot));
            Glob.showElemBar = true;
            showElemBar();
            SharedPreferences sharedPreferences2 = mainActivityPrefs;
            // Same rule as the dark branch: the button is visible unless "Custom menu" is "no" or
            // absent.
            if (sharedPreferences2 == null || !sharedPreferences2.getString("Custom menu", "no").toString().equals("no")) {
                elementMenuButton.setVisibility(0);
            } else {
                elementMenuButton.setVisibility(View.GONE);
            }
        } else if (Glob.mode.equals("Book")) {
            hideElemBar();
            Glob.showElemBar = false;
            elementMenuButton.setVisibility(View.GONE);
            preferencesButton = newToolButton(1, R.drawable.ic_menu_preferences_delay, getResources().getString(R.string.Properties));
            eyeButton = newToolButton(19, R.drawable.ic_menu_eye_w, getResources().getString(R.string.Show_V_or_I));
            if (Glob.plot) {
                playButton = newToolButton(2, R.drawable.ic_media_pause, getResources().getString(R.string.Run_Stop));
            } else {
                playButton = newToolButton(2, R.drawable.ic_media_play, getResources().getString(R.string.Run_Stop));
            }
            // Page buttons 17 and 18 are again Book-only in the light theme.
            newToolButton(17, R.drawable.ic_media_previous, getResources().getString(R.string.Previous_Page));
            newToolButton(18, R.drawable.ic_media_next, getResources().getString(R.string.Next_Page));
            newToolButton(8, R.drawable.ic_menu_bring_to_front, getResources().getString(R.string.Bring_to_Front));
            newToolButton(9, R.drawable.ic_menu_send_to_back, getResources().getString(R.string.Send_to_Back));
            newToolButton(11, R.drawable.ic_menu_copy, getResources().getString(R.string.Copy));
            newToolButton(13, R.drawable.ic_menu_select, getResources().getString(R.string.Select));
            newToolButton(14, R.drawable.ic_menu_selectall, getResources().getString(R.string.Select_All));
            newToolButton(15, R.drawable.ic_menu_reset_view, getResources().getString(R.string.Reset_View));
            newToolButton(16, R.drawable.ic_menu_camera, getResources().getString(R.string.Screenshot));
        } else if (Glob.mode.equals("Calc")) {
            hideElemBar();
            Glob.showElemBar = false;
            elementMenuButton.setVisibility(View.GONE);
            preferencesButton = newToolButton(1, R.drawable.ic_menu_preferences_delay, getResources().getString(R.string.Properties));
            eyeButton = newToolButton(19, R.drawable.ic_menu_eye_w, getResources().getString(R.string.Show_V_or_I));
            if (Glob.plot) {
                playButton = newToolButton(2, R.drawable.ic_media_pause, getResources().getString(R.string.Run_Stop));
            } else {
                playButton = newToolButton(2, R.drawable.ic_media_play, getResources().getString(R.string.Run_Stop));
            }
            newToolButton(8, R.drawable.ic_menu_bring_to_front, getResources().getString(R.string.Bring_to_Front));
            newToolButton(9, R.drawable.ic_menu_send_to_back, getResources().getString(R.string.Send_to_Back));
            newToolButton(11, R.drawable.ic_menu_copy, getResources().getString(R.string.Copy));
            newToolButton(13, R.drawable.ic_menu_select, getResources().getString(R.string.Select));
            newToolButton(14, R.drawable.ic_menu_selectall, getResources().getString(R.string.Select_All));
            newToolButton(15, R.drawable.ic_menu_reset_view, getResources().getString(R.string.Reset_View));
            newToolButton(16, R.drawable.ic_menu_camera, getResources().getString(R.string.Screenshot));
        } else {
            hideElemBar();
            Glob.showElemBar = false;
            elementMenuButton.setVisibility(View.GONE);
            preferencesButton = newToolButton(1, R.drawable.ic_menu_preferences_delay, getResources().getString(R.string.Properties));
            eyeButton = newToolButton(19, R.drawable.ic_menu_eye_w, getResources().getString(R.string.Show_V_or_I));
            if (Glob.plot) {
                playButton = newToolButton(2, R.drawable.ic_media_pause, getResources().getString(R.string.Run_Stop));
            } else {
                playButton = newToolButton(2, R.drawable.ic_media_play, getResources().getString(R.string.Run_Stop));
            }
            newToolButton(8, R.drawable.ic_menu_bring_to_front, getResources().getString(R.string.Bring_to_Front));
            newToolButton(9, R.drawable.ic_menu_send_to_back, getResources().getString(R.string.Send_to_Back));
            newToolButton(11, R.drawable.ic_menu_copy, getResources().getString(R.string.Copy));
            newToolButton(13, R.drawable.ic_menu_select, getResources().getString(R.string.Select));
            newToolButton(14, R.drawable.ic_menu_selectall, getResources().getString(R.string.Select_All));
            newToolButton(15, R.drawable.ic_menu_reset_view, getResources().getString(R.string.Reset_View));
            newToolButton(16, R.drawable.ic_menu_camera, getResources().getString(R.string.Screenshot));
        }
        // These calls run only after every button for the current mode has been created, and only
        // when a circuit exists. The early return leaves Glob.whichElementsAreSelected unchanged
        // in that case.
        if (Glob.circuit != null) {
            Glob.circuit.setSelectionVariable();
            Glob.circuit.setEyeIcon();
            Glob.circuit.setPropertiesIcon();
            return;
        }
        // This reset to 0 is reached only when there is no circuit.
        Glob.whichElementsAreSelected = 0;
    }

    public void startTimer() {
        try {
            // Both counters are reset before scheduling, because the first tick runs with zero
            // delay.
            Glob.spiceTimer = -1;
            Glob.simTimer = 1;
            // Starting a simulation cancels placement of a new element, because its info bar is
            // replaced by the simulation info bar.
            if (infoBar != null && infoBar.isShowing()) {
                if (Glob.elementToPlace != null) {  // for the new elements infoBar is showing and elementToPlace is not null
                    infoBar.dismiss();
                    Glob.elementToPlace = null;
                }
            }

            // Runs simulateAndPlot on the executor thread every 30 ms, starting at once. All view
            // work is posted to the UI thread, where each invalidate flag is cleared only after it
            // is acted on, so a flag set between ticks is kept until the next post.
            Glob.timer = Glob.scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {
                    // While paused for resume the tick does nothing at all, neither simulating nor
                    // posting UI work. A stop-time change made during the stop overrides the
                    // pause.
                    if ((Glob.resumeMode == true) && (Glob.plotPauseForResume == true) &&
                            (Glob.transStopIsChangedDuringStop == false)) {
                        return;
                    }
                    try {
                        Glob.circuit.simulateAndPlot();
                        // Copied to a final local so the posted UI task shows the text from this
                        // tick, even if the next tick changes Glob.infoBarSizeText before the post
                        // runs.
                        final String infoBarSizeText = Glob.infoBarSizeText;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (Glob.informationBar && Glob.infoBarInvalidate) {
                                    if (infoBar != null && infoBarText != null && infoBarButton != null && infoBarSizeText != null) {
                                        infoBarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                                        infoBarText.setText(infoBarSizeText);
                                        hideInfoBarButton();
                                        if (!infoBar.isShowing()) {
                                            infoBar.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
                                        }
                                    }
                                    Glob.infoBarInvalidate = false;
                                }
                                if (Glob.plotCanvasInvalidate) {
                                    plotCanvas.invalidate();
                                    Glob.plotCanvasInvalidate = false;
                                }
                                if (Glob.mainCanvasInvalidate) {
                                    Glob.circuit.getMainCanvas().invalidate();
                                    Glob.mainCanvasInvalidate = false;
                                }


                                //**************************************************************************
                                // Stop the timer once the simulation is no longer running
                                //**************************************************************************
                                if (!Glob.plot && !Glob.plotPause && !Glob.transStopIsChangedDuringStop) {
                                    Glob.indicatorTimer = 1;
                                    stopTimer();
                                    String tmpText = mainActivityPrefs.getString("App theme", "Light");
                                    if (tmpText.equals("Dark")) {
                                        playButton.setImageResource(R.drawable.ic_media_play_black);
                                    } else {
                                        playButton.setImageResource(R.drawable.ic_media_play);
                                    }
                                    if (infoBar != null && infoBar.isShowing()) {  // hide infoBar when the simulation stops
                                        infoBar.dismiss();
                                        Glob.elementToPlace = null;
                                    }
                                }


                                // Reports a simulation error once: it logs the message, repaints
                                // the output subelements, redraws the plot, and then clears both
                                // error fields so later ticks do not repeat the toast.
                                if (Glob.simulationError) {
                                    if (Glob.errorOutput != null) {
                                        Glob.circuit.writeLog("MainActivity", Glob.errorOutput);
                                        Toast Toast_message = Toast.makeText(MainActivity.this, getResources().getString(R.string.Simulation_error) + ":\n\n" + Glob.errorOutput, Toast.LENGTH_SHORT);
                                        Toast_message.setGravity(Gravity.CENTER, 0, 0);
                                        Toast_message.show();
                                    }
                                    else {
                                        Toast Toast_message = Toast.makeText(MainActivity.this, getResources().getString(R.string.Simulation_error), Toast.LENGTH_SHORT);
                                        Toast_message.setGravity(Gravity.CENTER, 0, 0);
                                        Toast_message.show();
                                    }

                                    for (Sub sub : Glob.circuit.getOutSubelements()) {
                                        sub.getElem().processAndPaintSubelements(sub, false, true, true);
                                    }

                                    if (Glob.plotIsShown) {
                                        showPlotCanvas(true);
                                        // The time base is redrawn only for transient plots, not
                                        // for DC or AC analysis.
                                        if (Glob.circuit != null && !Glob.dcOrAcAnalysis) {
                                            Glob.circuit.drawTimeBase();
                                        }
                                    }

                                    // In continuous mode the cursor bars are left visible after an
                                    // error.
                                    if (!Glob.continuous) {
                                        hideCursors1();
                                        hideCursors2();
                                    }

                                    Glob.errorOutput = null;
                                    Glob.simulationError = false;
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Glob.circuit.writeLog("MainActivity", "Exception in startTimer()");
                    }
                }
            }, 0L, 30L, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ex) {
            Glob.circuit.writeLog("MainActivity", "RejectedExecutionException in startTimer()");
            Toast Toast_message = Toast.makeText(this, getResources().getString(R.string.Simulation_error), Toast.LENGTH_SHORT);
            Toast_message.setGravity(Gravity.CENTER, 0, 0);
            Toast_message.show();
        }
    } // end method startTimer


    /**
     * Flags netlist creation to stop and kills any external process before cancelling the timer.
     * cancel(true) also interrupts a tick that is still running. The caller then waits 50 ms, more
     * than one 30 ms period, and any interrupt during that wait is ignored; then, on the single
     * executor thread, until a tick that is still building the netlist or showing results has
     * ended, so that the caller can change the circuit's elements.
     */
    public void stopTimer() {
        Glob.stopCreatingNetlist = true;
        if (Glob.process != null) {
            Glob.process.destroy();
        }
        if (Glob.timer != null && !Glob.timer.isDone()) {
            Glob.timer.cancel(true);
        }
        try { Thread.sleep(50); } catch (InterruptedException ie) {};
        try { Glob.scheduleTaskExecutor.submit(new Runnable() { public void run() {} }).get(); } catch (Exception e) {};
    }


    public void stopSimulation() {
        // Clearing plot before stopping means a UI task that is already queued will not treat the
        // simulation as still running.
        Glob.plot = false;

        stopTimer();

        Glob.plotPauseForResume = false;
        String tmpText = mainActivityPrefs.getString("App theme", "Light");
        if (tmpText.equals("Dark")) {
            playButton.setImageResource(R.drawable.ic_media_play_black);
        } else {
            playButton.setImageResource(R.drawable.ic_media_play);
        }
        if (infoBar != null && infoBar.isShowing()) {
            infoBar.dismiss();
        }

        Glob.elementToPlace = null;
    }


    public void updateScrollBars() {

        float mainFrameHeight = mainFrame.getHeight();
        int dy1 = Glob.dp(7);
        // Thumb length is the visible fraction of the page. A 1000 px frame showing a 2000 px
        // scaled page gives 1000 × 0.5 = 500, less 7 dp for the corner, and never less than 7 dp.
        double h = Math.floor(mainFrameHeight * Math.min(mainFrameHeight / (Glob.mScaleFactor * Glob.maxPageHeight), 1));
        double vHeight1 = Math.max(h - dy1, Glob.dp(7));
        int vHeight2 = (int) vHeight1;
        FrameLayout.LayoutParams vBarParams1 = (FrameLayout.LayoutParams) verticalScrollBar.getLayoutParams();
        // With top gravity, the top margin alone places the thumb; the horizontal bar works the
        // same way, using the left margin.
        vBarParams1.gravity = Gravity.TOP | Gravity.RIGHT;
        vBarParams1.height = vHeight2;

        float maxShiftY1 = Math.max(Glob.maxPageHeight * Glob.mScaleFactor - mainFrameHeight, 0);
        int maxShiftY2 = Math.round(maxShiftY1);
        // The thumb moves over the free track, which is the frame minus the thumb minus 7 dp. It
        // moves by the size of the shift as a fraction of the largest possible shift, capped at 1.
        double vMargin1 = Math.floor((mainFrameHeight - vHeight2 - dy1) * Math.min(Math.abs(Glob.mShiftY / maxShiftY2), 1));
        int vMargin = (int) vMargin1;
        vBarParams1.setMargins(0, vMargin, 0, 0);
        verticalScrollBar.setLayoutParams(vBarParams1);

        float mainFrameWidth = mainFrame.getWidth();
        int dx1 = Glob.dp(7);
        double w = Math.floor(mainFrameWidth * Math.min(mainFrameWidth / (Glob.mScaleFactor * Glob.maxPageWidth), 1));
        double hWidth1 = Math.max(w - dx1, Glob.dp(7));
        int hWidth2 = (int) hWidth1;
        FrameLayout.LayoutParams hBarParams1 = (FrameLayout.LayoutParams) horizontalScrollBar.getLayoutParams();
        hBarParams1.gravity = Gravity.BOTTOM | Gravity.LEFT;
        hBarParams1.width = hWidth2;

        float maxShiftX1 = Math.max(Glob.maxPageWidth * Glob.mScaleFactor - mainFrameWidth, 0);
        int maxShiftX2 = Math.round(maxShiftX1);
        double hMargin1 = Math.floor(((float) (mainFrameWidth - hWidth2 - dx1) * (float) Math.min(Math.abs((float) (Glob.mShiftX / maxShiftX2)), 1)));
        int hMargin = (int) hMargin1;
        hBarParams1.setMargins(hMargin, 0, 0, 0);
        horizontalScrollBar.setLayoutParams(hBarParams1);
    }


    /**
     * Hides the bars by setting their thickness to 0. Their length and position stay as
     * updateScrollBars left them.
     */
    public void hideScrollBars() {
        FrameLayout.LayoutParams vBarParams = (FrameLayout.LayoutParams) verticalScrollBar.getLayoutParams();
        vBarParams.width = 0;
        verticalScrollBar.setLayoutParams(vBarParams);

        FrameLayout.LayoutParams hBarParams = (FrameLayout.LayoutParams) horizontalScrollBar.getLayoutParams();
        hBarParams.height = 0;
        horizontalScrollBar.setLayoutParams(hBarParams);
    }


    public void showScrollBars() {
        FrameLayout.LayoutParams vBarParams = (FrameLayout.LayoutParams) verticalScrollBar.getLayoutParams();
        vBarParams.width = Glob.dp(7);
        verticalScrollBar.setLayoutParams(vBarParams);

        FrameLayout.LayoutParams hBarParams = (FrameLayout.LayoutParams) horizontalScrollBar.getLayoutParams();
        hBarParams.height = Glob.dp(7);
        horizontalScrollBar.setLayoutParams(hBarParams);
    }


    /**
     * Snaps the last touch to the nearest grid point and always returns true. With a spacing of
     * 20, x = 37 gives round(1.85) = 2, and 2 × 20 = 40.
     */
    private boolean getGriddedMousePos(Pos pt) {
        float gridSpacing = Glob.GRID_SPACING;
        float x = mousePosX;
        float y = mousePosY;
        pt.x = (int) (Math.round(x / gridSpacing) * gridSpacing);
        pt.y = (int) (Math.round(y / gridSpacing) * gridSpacing);
        return true;
    }


    /**
     * Two-tap state machine: the first ACTION_DOWN records the snapped start point, the second
     * finishes the wire. All other events are ignored, and the method always returns true.
     */
    private boolean createWireCallback(int event) {
        Pos point = new Pos();

        switch (event) {
            case MotionEvent.ACTION_DOWN:
                if (Glob.createState == Glob.CreateState.CREATE_START) {
                    Glob.createState = Glob.CreateState.CREATE_END;
                    getGriddedMousePos(startPoint);
                    Glob.circuit.showWireStart(startPoint.x, startPoint.y);
                }
                else {
                    getGriddedMousePos(endPoint);
                    // A wire whose start and end land on the same grid point is not created, but
                    // the start marker is still hidden and the page still returns to idle.
                    if ((startPoint.x != endPoint.x) || (startPoint.y != endPoint.y))   // check that wire start does not coincide with wire end
                    {
                        // A running simulation is stopped before the circuit is edited.
                        if (Glob.plot) {
                            stopSimulation();
                        }
                        Elem wire = new Elem(MainActivity.this, "Wire");
                        // The order matters: crossing wires are split before nodes are
                        // recalculated, and the undo snapshot is taken last, so that it already
                        // holds the split wires and the new nodes.
                        Glob.circuit.createWireObject(wire, startPoint, point, point, endPoint, true, 0, true);

                        // Check if there are crossing wires that need to be split
                        Glob.circuit.findCrossections(wire);
                        // Recalculate Nodes
                        Glob.circuit.programAfterPossibleNodesChange();
                        Glob.circuit.bringJunctionsToFront();
                        Glob.circuit.setCircuitChanged(true);
                        Glob.circuit.undoSavestate();    // create new savestate
                    }
                    Glob.circuit.hideWireStart(startPoint.x, startPoint.y);
                    Glob.circuit.animateWireEnd(endPoint.x, endPoint.y);
                    Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                    Glob.circuit.setSelectionVariable();
                    Glob.circuit.setEyeIcon();
                    Glob.circuit.setPropertiesIcon();
                }
        }

        return true;
    }

    /**
     * Two-tap rubber-band selection. The first tap clears the current selection and closes the
     * parameter window; the second tap selects the elements inside the rectangle.
     */
    private boolean selectionCallback(int event) {
        Pos tmpPoint1 = new Pos();
        Pos tmpPoint2 = new Pos();
        Pos tlPoint = new Pos();
        Pos brPoint = new Pos();

        switch (event) {
            case MotionEvent.ACTION_DOWN:
                if (Glob.createState == Glob.CreateState.CREATE_START) {
                    Glob.createState = Glob.CreateState.CREATE_END;
                    getGriddedMousePos(startPoint);
                    Glob.circuit.selectAllElements(false, false);
                    Glob.circuit.showSelectionCross(startPoint.x, startPoint.y);
                    if (Glob.paramWindowIsShown) {
                        hideParamWindow();
                        Glob.paramWindowIsShown = false;
                    }
                }
                else {
                    getGriddedMousePos(endPoint);
                    int dx = endPoint.x - startPoint.x;
                    int dy = endPoint.y - startPoint.y;
                    // A zero-size rectangle leaves the selection unchanged.
                    if ((Math.abs(dx) > 0) || (Math.abs(dy) > 0)) {
                        // The corners are normalised, so the rectangle can be dragged in any
                        // direction.
                        tlPoint.x = Math.min(startPoint.x, endPoint.x);
                        tlPoint.y = Math.min(startPoint.y, endPoint.y);
                        brPoint.x = Math.max(startPoint.x, endPoint.x);
                        brPoint.y = Math.max(startPoint.y, endPoint.y);
                        Glob.circuit.animateSelectionRect(tlPoint.x, tlPoint.y, brPoint.x, brPoint.y);

                        for (Elem elem : Glob.circuit.getCircuitElements()) {
                            elem.getAllCanvasesAbsBounds(tmpPoint1, tmpPoint2);
                            // An element is selected only if all of its canvas bounds lie inside
                            // the rectangle, edges included; every other element is deselected.
                            if ((tlPoint.x <= tmpPoint1.x) && (brPoint.x >= tmpPoint2.x) && (tlPoint.y <= tmpPoint1.y) && (brPoint.y >= tmpPoint2.y)) {
                                elem.selectElement(true, false);
                            } else
                                elem.selectElement(false, false);
                        }
                        Glob.circuit.setSelectionVariable();
                        Glob.circuit.setEyeIcon();
                        Glob.circuit.setPropertiesIcon();
                    }
                    Glob.circuit.hideSelectionCross();
                    Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                }
        }

        return true;
    }


    //************************************************* Cursors
    private void createCursorWindow() {
        // Generated ids let cursor bar 1 sit below the plot and cursor bar 2 sit below bar 1. Both
        // start hidden, with a maximum of 0, until showCursor sizes them.
        Glob.cursor1SeekLayout = new LinearLayout(this);
        Glob.cursor1SeekLayout.setId(Glob.generateViewId());
        Glob.cursor2SeekLayout = new LinearLayout(this);
        Glob.cursor2SeekLayout.setId(Glob.generateViewId());

        RelativeLayout.LayoutParams cursor1Params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        cursor1Params.addRule(RelativeLayout.BELOW, plotCanvas.getId());
        Glob.cursor1SeekLayout.setLayoutParams(cursor1Params);
        Glob.cursor1SeekLayout.setOrientation(LinearLayout.HORIZONTAL);
        Glob.cursor1SeekLayout.setBackgroundColor(barColor);
        Glob.cursor1SeekLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams cursor2Params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        cursor2Params.addRule(RelativeLayout.BELOW, Glob.cursor1SeekLayout.getId());
        Glob.cursor2SeekLayout.setOrientation(LinearLayout.HORIZONTAL);
        Glob.cursor2SeekLayout.setLayoutParams(cursor2Params);
        Glob.cursor2SeekLayout.setBackgroundColor(barColor);
        Glob.cursor2SeekLayout.setVisibility(View.GONE);

        Glob.cursor1Label = new TextView(this);
        Glob.cursor1Label.setText("C1");
        Glob.cursor1Label.setTextAppearance(this,android.R.style.TextAppearance_Medium);
        Glob.cursor1Label.setGravity(Gravity.CENTER);
        Glob.cursor2Label = new TextView(this);
        Glob.cursor2Label.setText("C2");
        Glob.cursor2Label.setTextAppearance(this,android.R.style.TextAppearance_Medium);
        Glob.cursor2Label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(Glob.dp(35), LinearLayout.LayoutParams.MATCH_PARENT);
        Glob.cursor1Label.setLayoutParams(tvParams);
        Glob.cursor2Label.setLayoutParams(tvParams);

        LinearLayout.LayoutParams sbParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        Glob.cursor1Seek = new SeekBar(this);
        Glob.cursor1Seek.setMax(0);
        Glob.cursor1Seek.setProgress(0);
        Glob.cursor1Seek.setLayoutParams(sbParams);
        Glob.cursor2Seek = new SeekBar(this);
        Glob.cursor2Seek.setMax(0);
        Glob.cursor2Seek.setProgress(0);
        Glob.cursor2Seek.setLayoutParams(sbParams);

        Glob.cursor1SeekLayout.addView(Glob.cursor1Label);
        Glob.cursor1SeekLayout.addView(Glob.cursor1Seek);
        Glob.cursor2SeekLayout.addView(Glob.cursor2Label);
        Glob.cursor2SeekLayout.addView(Glob.cursor2Seek);

        SeekBar.OnSeekBarChangeListener seekBarCursor1Changed = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int cursor1ProgressValue, boolean fromUser) {
                int cursor1ProgressValue1 = seekBar.getProgress();
                Glob.cursor1Value = cursor1ProgressValue1;
                Glob.circuit.drawPlot();
                plotCanvas.invalidate();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        Glob.cursor1Seek.setOnSeekBarChangeListener(seekBarCursor1Changed);

        SeekBar.OnSeekBarChangeListener seekBarCursor2Changed = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int cursor2ProgressValue, boolean fromUser) {
                int cursor2ProgressValue1 = seekBar.getProgress();
                Glob.cursor2Value = cursor2ProgressValue1;
                Glob.circuit.drawPlot();
                plotCanvas.invalidate();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        Glob.cursor2Seek.setOnSeekBarChangeListener(seekBarCursor2Changed);
    }


    public void showCursor1() {
        float width = mainLayout.getWidth();
        int height = calculatePlotHeight();
        float scale = Glob.calculatePlotFontScale();
        // Text size follows the plot height. A 580 px plot gives round(580 / 5.8) = 100, so the
        // size is scale × 100 / 2.586, about 38.7 × scale.
        long roundedHeight = Math.round(height / 5.8);
        TextPaint tp = Glob.createPlotTextPaint(scale * roundedHeight / 2.586f);
        float leftBoundary  = Glob.calculatePlotBorders(true,  width, tp);   // values in px
        float rightBoundary = Glob.calculatePlotBorders(false, width, tp);   // values in px

        if (leftBoundary > Glob.dp(40)) {
            Glob.cursor1Label.setTextAppearance(this,android.R.style.TextAppearance_Medium);
        }
        else {
            Glob.cursor1Label.setTextAppearance(this,android.R.style.TextAppearance_Small);
        }

        // The label takes up the plot's left border and the bar spans the plot width between the
        // borders. The maximum is that length in px, so one progress step equals one pixel, and
        // the cursor restarts at 0 every time it is shown.
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams((int) leftBoundary, LinearLayout.LayoutParams.MATCH_PARENT);
        float barLength = width - leftBoundary - rightBoundary;
        int barLength1 = (int) barLength;
        Glob.cursor1Label.setLayoutParams(tvParams);
        Glob.cursor1Seek.setMax(barLength1);
        Glob.cursor1Seek.setProgress(0);

        LinearLayout.LayoutParams sbParams = new LinearLayout.LayoutParams(barLength1, LinearLayout.LayoutParams.WRAP_CONTENT);
        Glob.cursor1Seek.setLayoutParams(sbParams);

        Glob.cursor1SeekLayout.setVisibility(LinearLayout.VISIBLE);
    }


    public void showCursor2() {
        float width = mainLayout.getWidth();
        int height = calculatePlotHeight();
        float scale = Glob.calculatePlotFontScale();
        long roundedHeight = Math.round(height / 5.8);
        TextPaint tp = Glob.createPlotTextPaint(scale * roundedHeight / 2.586f);
        float leftBoundary  = Glob.calculatePlotBorders(true,  width, tp);   // values in px
        float rightBoundary = Glob.calculatePlotBorders(false, width, tp);   // values in px

        if (leftBoundary > Glob.dp(40)) {
            Glob.cursor2Label.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        }
        else {
            Glob.cursor2Label.setTextAppearance(this, android.R.style.TextAppearance_Small);
        }

        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams((int) leftBoundary, LinearLayout.LayoutParams.MATCH_PARENT);
        float barLength = width - leftBoundary - rightBoundary;
        int barLength1 = (int) barLength;
        Glob.cursor2Label.setLayoutParams(tvParams);
        Glob.cursor2Seek.setMax(barLength1);
        Glob.cursor2Seek.setProgress(0);

        LinearLayout.LayoutParams sbParams = new LinearLayout.LayoutParams(barLength1, LinearLayout.LayoutParams.WRAP_CONTENT);
        Glob.cursor2Seek.setLayoutParams(sbParams);

        Glob.cursor2SeekLayout.setVisibility(LinearLayout.VISIBLE);
    }


    public void hideCursors1() {
        Glob.cursor1SeekLayout.setVisibility(LinearLayout.GONE);
    }
    public void hideCursors2() {
        Glob.cursor2SeekLayout.setVisibility(LinearLayout.GONE);
    }

    /**
     * Builds the parameter window: name/value line, sign spinner, seek bar and unit spinner
     */
    public void createParamWindow() {


        // Starts blocked so that the spinner selections and seek bar progress set while building
        // the window run no value handlers. Only a touch on one of the three controls clears the
        // flag.
        blockParamSeekSpinners = true;

        paramWindowContainer = new LinearLayout(this);
        paramWindowContainer.setOrientation(LinearLayout.VERTICAL);
        paramWindowContainer.setBackgroundColor(barColor);
        LinearLayout.LayoutParams param_w = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramWindowContainer.setLayoutParams(param_w);
        paramSeekBarMin = 0;


        paramSeekBar = new SeekBar(this);
        String[] items = {"+", "-"};

        paramSignSpinner = new Spinner(this);
        paramSignAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        paramSignAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paramSignSpinner.setAdapter(paramSignAdapter);
        RelativeLayout.LayoutParams param_s = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param_s.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param_s.addRule(RelativeLayout.CENTER_VERTICAL);
        paramSignSpinner.setLayoutParams(param_s);
        // The seek bar's RIGHT_OF rule refers to this id, so it must be set before param_b is
        // built.
        paramSignSpinner.setId(Glob.generateViewId());
        paramSignSpinner.setOnTouchListener(new View.OnTouchListener() {

            // Returning false leaves the touch unconsumed, so the spinner still opens normally.
            // The only side effect is clearing the block.
            public boolean onTouch(View v, MotionEvent event) {
                blockParamSeekSpinners = false;
                return false;
            }
        });
        paramSignSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
                if (!blockParamSeekSpinners) {
                    if (!paramNumberCheckRanges(getValueFromSeekAndSpinners(), true)) {
                        // out of range: revert the sign
                        blockParamSeekSpinners = true;
                        if (paramSignSpinner.getSelectedItemPosition() == 1) {
                            paramSignSpinner.setSelection(0);
                        } else {
                            paramSignSpinner.setSelection(1);
                        }
                    } else {
                        processParamSeekBarToTextEntry();
                        // Undo state and the circuit-changed flag are recorded only in "Normal"
                        // mode. Glob.valueChanged is set in every mode.
                        if (Glob.mode.equals("Normal")){
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);
                        }
                        Glob.valueChanged = true;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Each unit label is parsed as HTML so markup in Glob.no_units is rendered in the spinner.
        List<Spanned> unitList = new ArrayList<>();
        for (int i = 0; i < Glob.no_units.length; i++) {
            unitList.add(Html.fromHtml(Glob.no_units[i]));
        }
        paramUnitSpinner = new Spinner(this);
        paramUnitAdapter = new ArrayAdapter<Spanned>(this, android.R.layout.simple_spinner_item, unitList);
        paramUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paramUnitSpinner.setAdapter(paramUnitAdapter);
        RelativeLayout.LayoutParams param_u = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param_u.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param_u.addRule(RelativeLayout.CENTER_VERTICAL);
        paramUnitSpinner.setLayoutParams(param_u);
        // The seek bar's LEFT_OF rule refers to this id, so it must be set before param_b is
        // built.
        paramUnitSpinner.setId(Glob.generateViewId());
        paramUnitSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                blockParamSeekSpinners = false;
                return false;
            }
        });
        paramUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
                if (!blockParamSeekSpinners) {
                    if (!paramNumberCheckRanges(getValueFromSeekAndSpinners(), true)) {
                        // out of range: revert to the value's current unit
                        blockParamSeekSpinners = true;
                        // The unit spinner's positions follow the order of Glob.no_units, so
                        // getUnitOrder() must return an index into that same list.
                        paramUnitSpinner.setSelection(paramValue.getUnitOrder());
                    } else {
                        processParamSeekBarToTextEntry();
                        if (Glob.mode.equals("Normal")) {
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);
                        }
                        Glob.valueChanged = true;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Progress runs from 0 to 999, giving 1000 positions, with paramSeekBarMin as the lower
        // bound.
        paramSeekBar.setMax(999);
        paramSeekBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                blockParamSeekSpinners = false;
                return false;
            }
        });
        SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                if (Glob.mode.equals("Normal")) {
                    Glob.circuit.undoSavestate();
                    Glob.circuit.setCircuitChanged(true);
                }
                Glob.valueChanged = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onProgressChanged(SeekBar seek, int progressSeek, boolean fromUser) {
                // A drag only refreshes the shown value here. Programmatic progress changes are
                // ignored while the flag is set.
                if (!blockParamSeekSpinners) {
                    processParamSeekBarToTextEntry();
                }
            }
        };
        paramSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        RelativeLayout.LayoutParams param_b = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The seek bar fills the space between the two spinners. This relies on both ids having
        // been set above.
        param_b.addRule(RelativeLayout.RIGHT_OF, paramSignSpinner.getId());
        param_b.addRule(RelativeLayout.LEFT_OF, paramUnitSpinner.getId());
        param_b.addRule(RelativeLayout.CENTER_VERTICAL);
        paramSeekBar.setLayoutParams(param_b);

        paramName = new TextView(this);
        paramName.setText("");
        paramName.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        paramName.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(5), Glob.dp(10));

        LinearLayout.LayoutParams param_text1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This single params object is shared by paramName and paramValue, so changing it affects
        // both views.
        param_text1.setMargins(Glob.dp(0), 0, 0, 0);
        paramName.setLayoutParams(param_text1);

        paramValue = new ValueView(this);
        paramValue.setText("");
        paramValue.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        paramValue.setPadding(Glob.dp(5), Glob.dp(10), Glob.dp(5), Glob.dp(10));
        paramValue.setLayoutParams(param_text1);
        paramValue.setUnit("-1");
        paramValue.getTextView().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A "text" unit stores the entered string as it is and takes no numeric
                // processing. Every other unit sends the entry back through the range and seek bar
                // sync.
                if(paramValue.getUnit().equals("text"))
                {
                    String valueString = paramValue.getValueStringForTesting();
                    paramSub.setValue(valueString);
                    paramValue.setText(valueString);
                    if (paramSub.getType().toString().equals("file")){

                        // A true result means the picture could not be loaded. The toast is shown
                        // and nothing is repainted.
                        if(paramSub.getElem().createPictureBitmap())
                        {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // The canvas is invalidated only after the sub-elements are
                            // reprocessed, so the redraw shows the new picture.
                            paramSub.getElem().processAndPaintSubelements(null, false, false, false);
                            Glob.circuit.getMainCanvas().invalidate();
                        }
                    }
                    if (Glob.mode.equals("Normal")) {
                        Glob.circuit.undoSavestate();
                        Glob.circuit.setCircuitChanged(true);                    }
                    Glob.valueChanged = true;
                }
                else
                {
                    processParamTestingValuesToParamWindow(true, true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        final LinearLayout layout_lineaTouchable = new LinearLayout(this);
        LinearLayout.LayoutParams param_mainparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout_lineaTouchable.setOrientation(LinearLayout.HORIZONTAL);
        layout_lineaTouchable.setLayoutParams(param_mainparam);
        layout_lineaTouchable.setBackgroundResource(R.drawable.mylayout);
        // Tapping the name/value row opens a one-line text dialog that writes straight into
        // paramValue. Its text watcher then applies the new entry.
        layout_lineaTouchable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextDialog textDialog = new TextDialog();
                textDialog.setLines(1);
                textDialog.setTitle(getResources().getString(R.string.Enter_value));
                textDialog.setValueView(paramValue);

                textDialog.show(getSupportFragmentManager(), "Text Dialog Tag");

            }
        });

        final TextView text2 = new TextView(this);
        text2.setText("<-" + getResources().getString(R.string.Tap_to_change));
        text2.setTextAppearance(this, android.R.style.TextAppearance_Small);
        text2.setTextColor(Color.GRAY);
        text2.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(5), Glob.dp(10));
        text2.setMaxLines(1);
        LinearLayout.LayoutParams param_text = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param_text.setMargins(Glob.dp(0), 0, 0, 0);
        text2.setLayoutParams(param_text);

        layout_lineaTouchable.addView(paramName);
        layout_lineaTouchable.addView(paramValue);
        layout_lineaTouchable.addView(text2);

        paramBottomLayout = new LinearLayout(this);
        paramBottomLayout.setLayoutParams(param_mainparam);

        RelativeLayout relativesSlider = new RelativeLayout(this);
        LinearLayout.LayoutParams param_relativesSlider = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param_relativesSlider.setMargins(Glob.dp(5), Glob.dp(10), Glob.dp(5), Glob.dp(10));
        relativesSlider.setLayoutParams(param_relativesSlider);
        paramBottomLayout.addView(relativesSlider);
        relativesSlider.addView(paramSignSpinner);
        relativesSlider.addView(paramSeekBar);
        relativesSlider.addView(paramUnitSpinner);
        paramWindowContainer.addView(layout_lineaTouchable);
        paramWindowContainer.addView(paramBottomLayout);
        // Clearing the window first keeps exactly one container in it when this method is called
        // again. paramWindow must already exist before the first call.
        paramWindow.removeAllViews();
        paramWindow.addView(paramWindowContainer);
    }

	// ================================================================================================================
	// Parameter properties window
	// ================================================================================================================

	public void createParamWheelWindow() {
		// Builds the parameter window: a name/value line, a bar (wheel) with digits 0-9 on top,
		// and +/- buttons. It then replaces whatever paramWindow held before. mainActivityPrefs,
		// paramWindow, wheelPaint, buttonBackground and buttonPressedBackground must already be
		// set. The Handler binds to the calling thread's looper, so call this on the UI thread.
		delayHandler = new Handler();
		// Cleared so the new window accepts input at once.
		savingIsRunning = false;

		// paramWindow
		paramWindowContainer = new LinearLayout(this);
		paramWindowContainer.setOrientation(LinearLayout.VERTICAL);
		paramWindowContainer.setBackgroundColor(barColor);
		LinearLayout.LayoutParams shp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramWindowContainer.setLayoutParams(shp);

		// PLUS
		TextView wheelPlus = new TextView(this);
		wheelPlus.setText("+");
		wheelPlus.setPadding(Glob.dp(10), Glob.dp(3), Glob.dp(10), Glob.dp(3));
		wheelPlus.setTypeface(null, Typeface.BOLD);
		wheelPlus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		wheelPlus.setBackgroundResource(R.drawable.wheelplus);
		wheelPlus.setTextColor(Color.argb(255, 230, 230, 230));
		LinearLayout.LayoutParams lWheelPlus = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lWheelPlus.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
		wheelPlus.setLayoutParams(lWheelPlus);
		wheelPlus.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Skip the change while a continuous plot is running a simulation triggered by an
				// earlier wheel change. A paused plot or non-continuous mode always lets it
				// through.
				if (!Glob.spiceIsRunningAfterWheelChanged || Glob.plotPauseForResume || !Glob.continuous || !Glob.plot) {
					// savingIsRunning blocks presses for 150 ms after an accepted one. Because of
					// the short-circuit, processParamWheelToTextEntry is not even called during
					// that time. Plus passes 3, minus 4, a digit tap 5 with the tapped digit.
					if (!savingIsRunning && processParamWheelToTextEntry(3,0)) {
						// With no handler, no undo state is saved and the 150 ms lock is never
						// set.
						if (delayHandler != null) {
							savingIsRunning = true;
							// The undo state is saved 150 ms later, and only in "Normal" mode. The
							// lock is released in every mode.
							delayHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (Glob.mode != null && Glob.mode.equals("Normal")) {
										Glob.circuit.undoSavestate();
										Glob.circuit.setCircuitChanged(true);
									}
									savingIsRunning = false;
								}
							}, 150);
						}

						// The flag set here makes the guard above reject further presses until it
						// is cleared elsewhere or the plot is paused.
						if (Glob.continuous && Glob.plot) {
							Glob.paramWheelShifted = false;
							Glob.spiceIsRunningAfterWheelChanged = true;
							Glob.valueChanged = true;
						}
					}
				}

			}

		});

		// MINUS
		TextView wheelMinus = new TextView(this);
		wheelMinus.setText("-");
		wheelMinus.setPadding(Glob.dp(11), Glob.dp(3), Glob.dp(11), Glob.dp(3));
		wheelMinus.setTypeface(null, Typeface.BOLD);
		wheelMinus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		wheelMinus.setBackgroundResource(R.drawable.wheelplus);
		wheelMinus.setTextColor(Color.argb(255, 230, 230, 230));
		LinearLayout.LayoutParams lWheelMinus = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lWheelMinus.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
		wheelMinus.setLayoutParams(lWheelMinus);
		wheelMinus.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Same rules as the plus button, with 4 instead of 3.
				if (!Glob.spiceIsRunningAfterWheelChanged || Glob.plotPauseForResume || !Glob.continuous || !Glob.plot) {
					if (!savingIsRunning && processParamWheelToTextEntry(4,0)) {
						if (delayHandler != null) {
							savingIsRunning = true;
							delayHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (Glob.mode != null && Glob.mode.equals("Normal")) {
										Glob.circuit.undoSavestate();
										Glob.circuit.setCircuitChanged(true);
									}
									savingIsRunning = false;
								}
							}, 150);
						}

						if (Glob.continuous && Glob.plot) {
							Glob.paramWheelShifted = false;
							Glob.spiceIsRunningAfterWheelChanged = true;
							Glob.valueChanged = true;
						}
					}
				}

			}

		});

		// buttons layout
		LinearLayout rll = new LinearLayout(this);
		// The id is needed because the wheel layout is placed LEFT_OF this column.
		rll.setId(Glob.generateViewId());
		rll.setOrientation(LinearLayout.VERTICAL);
		rll.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams rlll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlll.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlll.addRule(RelativeLayout.CENTER_VERTICAL);
		rlll.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(1), Glob.dp(3));
		rll.setLayoutParams(rlll);
		// Plus sits above minus in a column on the right, centred vertically.
		rll.addView(wheelPlus);
		rll.addView(wheelMinus);

		// wheel
		paramWheel = new View(this) {
			@Override
			protected void onSizeChanged(int w, int h, int ow, int oh) {
				super.onSizeChanged(w, h, ow, oh);
				wheelCanvasWidth = w;
				wheelCanvasHeight = h;
				// Every resize puts the marker back at the centre of the bar.
				wheelCanvasPos = wheelCanvasWidth/2;
			}

			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);

				canvas.save();

				// Nothing is drawn before the view has a size.
				if (wheelCanvasWidth > 0 && wheelCanvasHeight > 0) {
					// Clamp the marker to [0, width-1] so scrolling cannot push it off the bar.
					wheelCanvasPos = Math.min(wheelCanvasPos, wheelCanvasWidth -1);
					wheelCanvasPos = Math.max(wheelCanvasPos,0);
					wheelPaint.setStyle(Paint.Style.FILL);
					wheelPaint.setShader(null);
					// The right half shades from light grey, flat up to 60 %, to a darker edge.
					// The left half below mirrors this, so the bar looks rounded.
					wheelPaint.setShader(new LinearGradient(wheelCanvasWidth / 2, 0, wheelCanvasWidth - 1, 0, new int[]{0xFFCCCCCC,0xFFCCCCCC,0xFFAAAAAA}, new float[]{0, 0.6f, 1}, Shader.TileMode.CLAMP));
					canvas.drawRect(wheelCanvasWidth / 2, 0, wheelCanvasWidth - 1, wheelCanvasHeight - 1, wheelPaint);

					wheelPaint.setShader(null);
					wheelPaint.setShader(new LinearGradient(wheelCanvasWidth / 2, 0, 0, 0, new int[]{0xFFCCCCCC, 0xFFCCCCCC, 0xFFAAAAAA}, new float[]{0, 0.6f, 1}, Shader.TileMode.CLAMP));
					canvas.drawRect(0, 0, wheelCanvasWidth / 2, wheelCanvasHeight - 1, wheelPaint);

					// The shader must be cleared, or it would override the solid colour of the
					// marker line.
					wheelPaint.setShader(null);
					wheelPaint.setStyle(Paint.Style.STROKE);
					// BUTT caps stop the 10 dp line at the top and bottom edges.
					wheelPaint.setStrokeCap(Paint.Cap.BUTT);
					wheelPaint.setStrokeWidth(Glob.dp(10));
					wheelPaint.setColor(Color.argb(255, 100, 100, 100));
					canvas.drawLine(wheelCanvasPos, 0, wheelCanvasPos, wheelCanvasHeight, wheelPaint);
				}
				canvas.restore();
			}
		};
		paramWheel.setId(Glob.generateViewId());

		// Flags shared with the plot are reset each time the window is built.
		Glob.spiceIsRunningAfterWheelChanged= false;
		Glob.spiceStartedAfterWheelChanged = false;
		Glob.paramWheelShifted = false;

		GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll (MotionEvent e1, MotionEvent e2,float distanceX, float distanceY){
				return scrollWheel( e1,e2,distanceX,distanceY);
			}
		};
		final GestureDetector gestureDetector = new GestureDetector(this, gestureListener);
		paramWheel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch (View v, MotionEvent event){
				// With long press enabled, pressing and holding would end the gesture and no
				// scroll events would follow. Disabling it keeps a slow drag working.
				gestureDetector.setIsLongpressEnabled(false);
				gestureDetector.onTouchEvent(event);
				// ACTION_DOWN must be consumed, or the move and up events never arrive.
				return true;
			}
		});
		FrameLayout.LayoutParams lWheel = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		paramWheel.setLayoutParams(lWheel);

		// The digits lie on top of the bar and consume their own touches. So this listener also
		// scrolls, letting a drag that starts on a digit still move the bar.
		GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll (MotionEvent e1, MotionEvent e2,float distanceX, float distanceY){
				return scrollWheel( e1,e2,distanceX,distanceY);
			}

			@Override
			public boolean onSingleTapUp (MotionEvent event) {
				// Same rules as the plus button. The tapped digit is passed with code 5.
				if (!Glob.spiceIsRunningAfterWheelChanged || Glob.plotPauseForResume || !Glob.continuous || !Glob.plot) {
					if (!savingIsRunning && processParamWheelToTextEntry(5,wheelDigit)) {
						if (delayHandler != null) {
							savingIsRunning = true;
							delayHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (Glob.mode != null && Glob.mode.equals("Normal")) {
										Glob.circuit.undoSavestate();
										Glob.circuit.setCircuitChanged(true);
									}
									savingIsRunning = false;
								}
							}, 150);
						}

						if (Glob.continuous && Glob.plot) {
							Glob.paramWheelShifted = false;
							Glob.spiceIsRunningAfterWheelChanged = true;
							Glob.valueChanged = true;
						}
					}
				}
				// The result is ignored, because the touch listeners always return true.
				return false;
			}

		};

		// One detector is shared by all ten digits. Each digit writes wheelDigit before forwarding
		// its events, so a tap uses the digit last touched.
		final GestureDetector digitGestureDetector = new GestureDetector(this, tapListener);
		// digits
		LinearLayout digits = new LinearLayout(this);
		FrameLayout.LayoutParams lDigits = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lDigits.setMargins(Glob.dp(2), Glob.dp(10), Glob.dp(5), Glob.dp(10));
		digits.setLayoutParams(lDigits);
		digits.setGravity(Gravity.CENTER_VERTICAL);
		// Width 0 with weight 1 splits the row evenly among the ten digits. All digits share this
		// one params object.
		LinearLayout.LayoutParams lDigit = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,1.0f);
		lDigit.setMargins(Glob.dp(3), Glob.dp(0), Glob.dp(0), Glob.dp(0));
		int digitColor = Color.argb(255,230,230,230);
		int digitPadding =  Glob.dp(4);
		wheelDigitIsSelected = false;

		// The ten digits are built the same way. Only the text and the value written to wheelDigit
		// differ.
		digit0 = new TextView(this);
		digit0.setGravity(Gravity.CENTER_HORIZONTAL);
		digit0.setTypeface(null, Typeface.BOLD);
		digit0.setText("0");
		digit0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		digit0.setPadding(digitPadding,digitPadding,digitPadding,digitPadding);
		digit0.setBackgroundResource(R.drawable.wheeldigit);
		digit0.setTextColor(digitColor);
		digit0.setLayoutParams(lDigit);
		digits.addView(digit0);
		digit0.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch (View v, MotionEvent event){
				// wheelDigit is set before the event is forwarded, because onSingleTapUp reads it.
				wheelDigit = 0;
				digitGestureDetector.setIsLongpressEnabled(false);
				digitGestureDetector.onTouchEvent(event);
				return true;
			}
		});

		digit1 = new TextView(this);
		digit1.setGravity(Gravity.CENTER_HORIZONTAL);
		digit1.setTypeface(null, Typeface.BOLD);
		digit1.setText("1");
		digit1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		digit1.setPadding(digitPadding,digitPadding,digitPadding,digitPadding);
		digit1.setBackgroundResource(R.drawable.wheeldigit);
		digit1.setTextColor(digitColor);
		digit1.setLayoutParams(lDigit);
		digits.addView(digit1);
		digit1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch (View v, MotionEvent event){
				wheelDigit = 1;
				digitGestureDetector.setIsLongpressEnabled(false);
				digitGestureDetector.onTouchEvent(event);
				return true;
			}
		});

		digit2 = new TextView(this);
		digit2.setGravity(Gravity.CENTER_HORIZONTAL);
		digit2.setTypeface(null, Typeface.BOLD);
		digit2.setText("2");
		digit2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		digit2.setPadding(digitPadding,digitPadding,digitPadding,digitPadding);
		digit2.setBackgroundResource(R.drawable.wheeldigit);
		digit2.setTextColor(digitColor);
		digit2.setLayoutParams(lDigit);
		digits.addView(digit2);
		digit2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch (View v, MotionEvent event){
				wheelDigit = 2;
				digitGestureDetector.setIsLongpressEnabled(false);
				digitGestureDetector.onTouchEvent(event);
				return true;
			}
		});

		digit3 = new TextView(this);
		digit3.setGravity(Gravity.CENTER_HORIZONTAL);
		digit3.setTypeface(null, Typeface.BOLD);
		digit3.setText("3");
		digit3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		digit3.setPadding(digitPadding,digitPadding,digitPadding,digitPadding);
		digit3.setBackgroundResource(R.drawable.wheeldigit);
		digit3.setTextColor(digitColor);
		digit3.setLayoutParams(lDigit);
		digits.addView(digit3);
		digit3.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch (View v, MotionEvent event){
				wheelDigit = 3;
				digitGestureDetector.setIsLongpressEnabled(false);
				digitGestureDetector.onTouchEvent(event);
				return true;
			}
		});

		digit4 = new TextView(this);
		digit4.setGravity(Gravity.CENTER_HORIZONTAL);
		digit4.setTypeface(null, Typeface.BOLD);
		digit4.setText("4");
		digit4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		digit4.setPadding(digitPadding,digitPadding,digitPadding,digitPadding);
		digit4.setBackgroundResource(R.drawable.wheeldigit);
		digit4.setTextColor(digitColor);
		digit4.setLayoutParams(lDigit);
		digits.addView(digit4);
		digit4.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch (View v, MotionEvent event){
				wheelDigit = 4;
				digitGestureDetector.setIsLongpressEnabled(false);
				digitGestureDetector.onTouchEvent(event);
				return true;
			}
		});

		digit5 = new TextView(this);
		digit5.setGravity(Gravity.CENTER_HORIZONTAL);
		digit5.setTypeface(null, Typeface.BOLD);
		digit5.setText("5");
		digit5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		digit5.setPadding(digitPadding,digitPadding,digitPadding,digitPadding);
		digit5.setBackgroundResource(R.drawable.wheeldigit);
		digit5.setTextColor(digitColor);
		digit5.setLayoutParams(lDigit);
		digits.addView(digit5);
		digit5.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch (View v, MotionEvent event){
				wheelDigit = 5;
				digitGestureDetector.setIsLongpressEnabled(false);
				digitGestureDetector.onTouchEvent(event);
				return true;
			}
		});

		digit6 = new TextView(this);
		digit6.setGravity(Gravity.CENTER_HORIZONTAL);
		digit6.setTypeface(null, Typeface.BOLD);
		digit6.setText("6");
		digit6.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		digit6.setPadding(digitPadding,digitPadding,digitPadding,digitPadding);
		digit6.setBackgroundResource(R.drawable.wheeldigit);
		digit6.setTextColor(digitColor);
		digit6.setLayoutParams(lDigit);
		digits.addView(digit6);
		digit6.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch (View v, MotionEvent event){
				wheelDigit = 6;
				digitGestureDetector.setIsLongpressEnabled(false);
				digitGestureDetector.onTouchEvent(event);
				return true;
			}
		});

		digit7 = new TextView(this);
		digit7.setGravity(Gravity.CENTER_HORIZONTAL);
		digit7.setTypeface(null, Typeface.BOLD);
		digit7.setText("7");
		digit7.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		digit7.setPadding(digitPadding,digitPadding,digitPadding,digitPadding);
		digit7.setBackgroundResource(R.drawable.wheeldigit);
		digit7.setTextColor(digitColor);
		digit7.setLayoutParams(lDigit);
		digits.addView(digit7);
		digit7.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch (View v, MotionEvent event){
				wheelDigit = 7;
				digitGestureDetector.setIsLongpressEnabled(false);
				digitGestureDetector.onTouchEvent(event);
				return true;
			}
		});

		digit8 = new TextView(this);
		digit8.setGravity(Gravity.CENTER_HORIZONTAL);
		digit8.setTypeface(null, Typeface.BOLD);
		digit8.setText("8");
		digit8.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		digit8.setPadding(digitPadding,digitPadding,digitPadding,digitPadding);
		digit8.setBackgroundResource(R.drawable.wheeldigit);
		digit8.setTextColor(digitColor);
		digit8.setLayoutParams(lDigit);
		digits.addView(digit8);
		digit8.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch (View v, MotionEvent event){
				wheelDigit = 8;
				digitGestureDetector.setIsLongpressEnabled(false);
				digitGestureDetector.onTouchEvent(event);
				return true;
			}
		});

		digit9 = new TextView(this);
		digit9.setGravity(Gravity.CENTER_HORIZONTAL);
		digit9.setTypeface(null, Typeface.BOLD);
		digit9.setText("9");
		digit9.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		digit9.setPadding(digitPadding,digitPadding,digitPadding,digitPadding);
		digit9.setBackgroundResource(R.drawable.wheeldigit);
		digit9.setTextColor(digitColor);
		digit9.setLayoutParams(lDigit);
		digits.addView(digit9);
		digit9.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch (View v, MotionEvent event){
				wheelDigit = 9;
				digitGestureDetector.setIsLongpressEnabled(false);
				digitGestureDetector.onTouchEvent(event);
				return true;
			}
		});

		// wheel backgrounds
		FrameLayout wheelLayout = new FrameLayout(this);
		// The bar is 60 dp high and fills the space from the left edge to the button column.
		RelativeLayout.LayoutParams lWheelLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Glob.dp(60));
		lWheelLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lWheelLayout.addRule(RelativeLayout.LEFT_OF, rll.getId());
		lWheelLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		wheelLayout.setLayoutParams(lWheelLayout);
		wheelLayout.addView(paramWheel);
		// Digits are added after the bar, so they draw on top and get touches first.
		wheelLayout.addView(digits);
		
		// name value line
		paramName = new TextView(this);
		paramName.setText("");
		paramName.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		paramName.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(5), Glob.dp(10));
		LinearLayout.LayoutParams lpn = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpn.setMargins(Glob.dp(0), 0, 0, 0);
		paramName.setLayoutParams(lpn);
		
		paramValue = new ValueView(this);
		paramValue.setText("");
		paramValue.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		paramValue.setPadding(Glob.dp(5), Glob.dp(10), Glob.dp(5), Glob.dp(10));
		paramValue.setLayoutParams(lpn);
		paramValue.setUnit("-1");
		paramValue.getTextView().addTextChangedListener(
				new TextWatcher() {
					@Override
					public void onTextChanged (CharSequence s,int start, int before, int count) {
						// A "text" parameter stores the entered string directly and saves undo
						// state right away. Any other unit goes through the testing-value path
						// instead.
						if (paramValue.getUnit().equals("text")) {
							String newValue = paramValue.getValueStringForTesting();
							paramSub.setValue(newValue);
							paramValue.setText(newValue);
							if (Glob.mode != null && Glob.mode.equals("Normal")) {
								Glob.circuit.undoSavestate();
								Glob.circuit.setCircuitChanged(true);
							}
							Glob.valueChanged = true;
						}
						else {
							processParamTestingValuesToParamWheelWindow();
						}
					}
					@Override
					public void afterTextChanged (Editable s){}
					@Override
					public void beforeTextChanged (CharSequence s,int start, int count, int after) {
					}
		});
		
		RelativeLayout rl = new RelativeLayout(this);
		LinearLayout.LayoutParams lrl = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lrl.setMargins(Glob.dp(0), Glob.dp(0), Glob.dp(0), Glob.dp(0));
		rl.setLayoutParams(lrl);

		ImageButton ib = new ImageButton(this);
		RelativeLayout.LayoutParams lib = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lib.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lib.setMargins(0, 0, 0, 0);
		ib.setLayoutParams(lib);
		ib.setId(Glob.generateViewId());
		ib.setImageResource(wheelMenuImage);
		ib.setPadding(Glob.dp(12),Glob.dp(8),Glob.dp(12),Glob.dp(8));
		ib.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// tooltip on API 26+, otherwise a toast on long click
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			ib.setTooltipText(getResources().getString(R.string.Bar_sensitivity));
		else
		{
			ib.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Toast.makeText(v.getContext(), getResources().getString(R.string.Bar_sensitivity), Toast.LENGTH_SHORT).show();
					return true;
				}
			});
		}

		// Color.parseColor throws on a string it cannot parse, so both colour fields need valid
		// colour strings.
		ib.setBackground(Glob.makeColorSelector(Color.parseColor(buttonBackground),Color.parseColor(buttonPressedBackground)));
		ib.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
				PopupMenu popup = new PopupMenu(MainActivity.this, v);
				// A missing or unrecognised stored value leaves 100 % checked.
				String pref = mainActivityPrefs.getString("Wheel sensitivity","100");
				boolean sen100=true;
				boolean sen50=false;
				boolean sen33=false;
				boolean sen20=false;
				boolean sen10=false;
				if (pref != null) {
					if (pref.equals("50")) {
						sen100 = false;
						sen50 = true;
						sen33 = false;
						sen20 = false;
						sen10 = false;
					}
					else if (pref.equals("33")) {
						sen100 = false;
						sen50 = false;
						sen33 = true;
						sen20 = false;
						sen10 = false;
					}
					else if (pref.equals("20")) {
						sen100 = false;
						sen50 = false;
						sen33 = false;
						sen20 = true;
						sen10 = false;
					}
					else if (pref.equals("10")) {
						sen100 = false;
						sen50 = false;
						sen33 = false;
						sen20 = false;
						sen10 = true;
					}
				}
				SpannableString s = new SpannableString(getResources().getString(R.string.Bar_sensitivity));
				s.setSpan( new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The heading is in group 0, outside the checkable group. Group 1 is exclusive, so
				// only one sensitivity shows as checked.
				popup.getMenu().add(0,1,1,s).setTitleCondensed("Sensitivity");
				popup.getMenu().add(1,2,2,"100%").setChecked(sen100).setTitleCondensed("100%");
				popup.getMenu().add(1,3,3,"50%").setChecked(sen50).setTitleCondensed("50%");
				popup.getMenu().add(1,4,4,"33%").setChecked(sen33).setTitleCondensed("33%");
				popup.getMenu().add(1,5,5,"20%").setChecked(sen20).setTitleCondensed("20%");
				popup.getMenu().add(1,6,6,"10%").setChecked(sen10).setTitleCondensed("10%");
				popup.getMenu().setGroupCheckable(1,true,true);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						boolean actionCompleted = true;
						// Items are matched by condensed title, not id, so these titles must match
						// the strings tested below.
						String s = (String) item.getTitleCondensed();

						SharedPreferences.Editor editor = mainActivityPrefs.edit();
						String sen;
						if (s != null && s.equals("50%")) {
							wheelSensitivity = 50;
							sen = "50";
						}
						else if (s != null && s.equals("33%")) {
							wheelSensitivity = 33;
							sen = "33";
						}
						else if (s != null && s.equals("20%")) {
							wheelSensitivity = 20;
							sen = "20";
						}
						else if (s != null && s.equals("10%")) {
							wheelSensitivity = 10;
							sen = "10";
						}
						else {
							// Any title that matches none of the values gives 100.
							wheelSensitivity = 100;
							sen = "100";
						}
						// Stored as the bare number, the same form the popup reads back to decide
						// which item is checked.
						editor.putString("Wheel sensitivity", sen);
						// commit() writes synchronously, so the value is saved before the popup
						// closes.
						editor.commit();

						return actionCompleted;
					}
				});
				popup.show();
            }
		});
		rl.addView(ib);

		LinearLayout ll = new LinearLayout(this);
		RelativeLayout.LayoutParams lll = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lll.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// ib must have its id before this rule, which is why it is set above.
		lll.addRule(RelativeLayout.LEFT_OF, ib.getId());
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(lll);
		ll.setBackgroundResource(R.drawable.mylayout);
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TextDialog dialog = new TextDialog();
				dialog.setLines(1);
				dialog.setTitle(getResources().getString(R.string.Enter_value));
				dialog.setValueView(paramValue);
				dialog.show(getSupportFragmentManager(), "Text Dialog Tag");
			}
		});
		rl.addView(ll);

		TextView ptv = new TextView(this);
		ptv.setText("<-" + getResources().getString(R.string.Tap_to_change));
		ptv.setTextAppearance(this, android.R.style.TextAppearance_Small);
		ptv.setTextColor(Color.GRAY);
		ptv.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(5), Glob.dp(10));
		ptv.setMaxLines(1);
		LinearLayout.LayoutParams ptlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ptlp.setMargins(Glob.dp(0), 0, 0, 0);
		ptv.setLayoutParams(ptlp);
		
		ll.addView(paramName);
		ll.addView(paramValue);
		ll.addView(ptv);

		paramBottomLayout = new LinearLayout(this);
		paramBottomLayout.setLayoutParams(lll);

		RelativeLayout rll2 = new RelativeLayout(this);
		LinearLayout.LayoutParams lrll2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lrll2.setMargins(Glob.dp(5), Glob.dp(2), Glob.dp(2), Glob.dp(2));
		rll2.setLayoutParams(lrll2);
		paramBottomLayout.addView(rll2);
		rll2.addView(wheelLayout);
		rll2.addView(rll);

		paramWindowContainer.addView(rl);
		paramWindowContainer.addView(paramBottomLayout);

		// tips
		SharedPreferences.Editor editor = mainActivityPrefs.edit();
		String pref = mainActivityPrefs.getString("Active parameter window tips", "yes");
		// Tips show until tapped once. Tapping stores "no", so later builds of the window leave
		// them out.
		if (pref != null && pref.equals("yes")) {
			TextView tvTips = new TextView(this);
			tvTips.setText(Html.fromHtml("<b>" + getResources().getString(R.string.Tips) + ":</b> " + getResources().getString(R.string.Tap_the_buttons_or_scroll_the_bar) + " " + getResources().getString(R.string.The_old_native_bar_can_be_restored_in_the_Menu_App_Settings) + "<br><b><font color=\"#1C99E0\">" + getResources().getString(R.string.Hide) + "</font></b>"));
			tvTips.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			tvTips.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(5), Glob.dp(10));
			tvTips.setBackgroundResource(R.drawable.frametips);

			FrameLayout.LayoutParams lt = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lt.setMargins(Glob.dp(10), Glob.dp(5), Glob.dp(10), Glob.dp(5));
			tvTips.setLayoutParams(lt);
			tvTips.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					tvTips.setVisibility(View.GONE);
					editor.putString("Active parameter window tips", "no");
					editor.commit();
				}

			});

			ScrollView scroll = new ScrollView(this);
			scroll.addView(tvTips);
			scroll.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			paramWindowContainer.addView(scroll);
		}

	// Old content is removed first, so calling this again rebuilds the window instead of stacking
	// a second copy.
	paramWindow.removeAllViews();
	paramWindow.addView(paramWindowContainer);
	}

    /**
     * Horizontal scroll handler for the parameter wheel; it always returns false. Positive
     * distanceX gives direction 2, a decrement, and negative gives direction 1, an increment.
     */
    public boolean scrollWheel (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        int direction = 0;
        if (distanceX != 0) {  // store scroll direction
            if (distanceX > 0) {
                direction = 2;
            } else {
                direction = 1;
            }
        }
        if (direction == 0) {  // no horizontal movement
            return false;
        }
        // Sensitivity thins out events: 50 passes every 2nd event, 33 every 3rd, 20 every 5th and
        // 10 every 10th, counted per direction. Reversing direction resets the other counter. 100,
        // or any unlisted value, passes every event.
        if (direction != 0 && wheelSensitivity != 100) {  // check sensitivity
            if (direction == 2) {
                wheelIncrease++;
                wheelDecrease = 0;
            } else {
                wheelDecrease++;
                wheelIncrease = 0;
            }
            if ((wheelSensitivity == 50 && direction==2 && wheelIncrease%2!=0) || (wheelSensitivity == 33 && direction==2 && wheelIncrease%3!=0) ||
                 wheelSensitivity == 20 && direction==2 && wheelIncrease%5!=0) {
                return false;
            } else if ((wheelSensitivity == 50 && direction==1 && wheelDecrease%2!=0) || (wheelSensitivity == 33 && direction==1 && wheelDecrease%3!=0) ||
                        wheelSensitivity == 20 && direction==1 && wheelDecrease%5!=0) {
                return false;
            } else if (wheelSensitivity == 10 && direction == 2 && wheelIncrease % 10 != 0) {
                return false;
            } else if (wheelSensitivity == 10 && direction == 1 && wheelDecrease % 10 != 0) {
                return false;
            }
        }
        // A dropped event also leaves the wheel image still; only this event's distance moves it.
        int shift = Math.abs(Math.round(distanceX));
        if (direction == 2) {
            // wheelCanvasPos stays within [0, wheelCanvasWidth-1] and wraps: passing 0 jumps to
            // the right end, and passing the right end jumps to 0.
            if(wheelCanvasPos-shift > 0) {
                wheelCanvasPos = wheelCanvasPos-shift;
            } else {
                wheelCanvasPos = wheelCanvasWidth-1;
            }
        } else if (direction == 1) {
            if(wheelCanvasPos+shift < wheelCanvasWidth-1) {
                wheelCanvasPos = wheelCanvasPos+shift;
            } else {
                wheelCanvasPos = 0;
            }
        }
        paramWheel.invalidate();
        if (processParamWheelToTextEntry(direction, 0)) {  // process to text entry window
            Glob.paramWheelShifted = true;
            // Only one continuous SPICE run is flagged at a time. While one is pending, shifts
            // just set paramWheelShifted.
            if (Glob.continuous && Glob.plot && !Glob.spiceIsRunningAfterWheelChanged) { // if continuous mode, start SPICE from here
                Glob.paramWheelShifted = false;
                Glob.spiceIsRunningAfterWheelChanged = true;
                Glob.valueChanged = true;
            }
            // The 150 ms latch limits undo snapshots: the first accepted shift saves one, and
            // shifts within the next 150 ms save none. The snapshot is taken after the value has
            // changed. With no delayHandler, no undo state is saved.
            if (delayHandler != null && !savingIsRunning) {
                savingIsRunning = true;
                if (Glob.mode != null && Glob.mode.equals("Normal")) {
                    Glob.circuit.undoSavestate();  // save to undo
                    Glob.circuit.setCircuitChanged(true);
                }
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        savingIsRunning = false;
                    }
                }, 150);  // save with delay
            }
        }
        return false;
    }

    /**
     * Applies one edit to the selected parameter: direction 1 steps up, 2 steps down, 3 multiplies
     * by 10, 4 divides by 10 and 5 replaces the leading digit with number. Returns true only when
     * paramNumberCheckRanges accepts the result and it has been written out; on false nothing is
     * changed.
     */
    public boolean processParamWheelToTextEntry(int direction, int number) {
        if (paramSub == null) {
            return false;
        }
        int[] unitOrderSignificance = new int[2];
        // The stored text is a mantissa in the Sub's unit, scaled by 10^(3*order-15), so order 5
        // gives a factor of 1 and order 4 gives 10^-3. Example: "4.7" at order 4 becomes 0.0047.
        // From here on value is in base units until the final rescale.
        double value = Math.pow(10, -15) * Math.pow(10, Glob.getUnitOrderFromUnit(paramSub.getUnit().toString()) * 3) * Glob.atof(paramSub.getValue().toString());  // convert value
        if(value > Glob.atof (paramSub.getMaxValue().toString())) { // check max range
            value = Glob.atof (paramSub.getMaxValue().toString());
        } else if(value < Glob.atof (paramSub.getMinValue().toString())) { // check min range
            value = Glob.atof (paramSub.getMinValue().toString());
        }
        if (direction == 2) {  // decrement
            double nice = Glob.atod(Glob.getNiceNumber(unitOrderSignificance, value, 2, false, false, false));
            if (paramSub.getMaxValue().toString().equals("1")) {
                value = Math.round(value * 100);
                value = value / 100;  // round value to 2 decimal places to avoid odd values
                // Percent mode moves in steps of .01 within [-1, 1]. A value outside those bands,
                // including 0, jumps to -.01. The rounding above keeps float drift from piling up
                // over repeated steps.
                if (value >= .01 && value <= 1 || value >= -1 && value <= -.01) {
                    value = value - .01;
                } else {
                    value = -.01;
                }
                if (value < .01 && value > -.01) {  // if after clicking near or 0
                    value = 0;
                }
                unitOrderSignificance[1] = 5;  // maintain unit
            } else if (Math.abs(Glob.atof(paramSub.getMinValue().toString())) < 1000 && Math.abs(Glob.atof(paramSub.getMaxValue().toString())) < 1000) {  // if value is in range
                // Band ends are upper-inclusive here and lower-inclusive on the increment side, so
                // one step down then up returns to the start: 100 goes to 99 and back to 100, and
                // 10 goes to 9.9 and back to 10.
                if (value > 100 && value <= 1000) {
                    value = value - 10;
                } else if (value > 10 && value <= 100) {
                    value = value - 1;
                } else if (value >= 1 && value <= 10 || value > -10 && value <= -1) {
                    value = value - .1;
                } else if (value > -100 && value <= -10) {
                    value = value - 1;
                } else if (value >= -1000 && value <= -100) {
                    value = value - 10;
                } else {
                    value = -1;
                }
                // A result inside (-1, 1) becomes 0, so 1 steps down to 0 and 0 steps down to -1.
                if (value < 1 && value > -1) {  // if after clicking near or 0
                    value = 0;
                }
                unitOrderSignificance[1] = 5;  // maintain unit
            } else {
                // This branch steps the mantissa from getNiceNumber and keeps the unit order held
                // in unitOrderSignificance[1]. A mantissa of exactly 1 steps by .01, so 1 becomes
                // 0.99 of the same unit.
                if (nice > 100 && nice <= 1000) {
                    value = nice - 10;
                } else if (nice > 10 && nice <= 100) {
                    value = nice - 1;
                } else if (nice > 1 && nice <= 10) {
                    value = nice - .1;
                } else if (nice == 1) {
                    value = nice - .01;
                } else if (nice > -10 && nice <= -1) {  // if -10 to -1
                    value = nice - .1;
                } else if (nice > -100 && nice <= -10) {  // if -100 to -10
                    value = nice - 1;
                } else if (nice > -1000 && nice <= -100) {
                    value = nice - 10;
                } else {
                    // Anything outside the bands, including 0, becomes -1 at order 0, which is
                    // -1E-15 in base units.
                    value = -1;
                    unitOrderSignificance[1] = 0;
                }
                // At order 0, a result below 1 in magnitude, such as 1 becoming 0.99, is set to
                // exactly 0 in base units instead of being kept as a fraction of that unit.
                if (value < 1 && value > -1 && unitOrderSignificance[1] == 0) {  // keep from going down to zero base unit
                    value = 0;
                    unitOrderSignificance[1] = 5;
                }
            }
            // Order 5, set by the first two branches, gives 10^-15 * 10^15 = 1, so their value
            // passes through unchanged.
            value = Math.pow(10, -15) * Math.pow(10, unitOrderSignificance[1] * 3) * value;
        } else if (direction == 1) {  // increment
            double nice = Glob.atod(Glob.getNiceNumber(unitOrderSignificance, value, 2, false, false, false));
            if (paramSub.getMaxValue().toString().equals("1")) {
                value = Math.round(value * 100);
                value = value / 100;  // round value to 2 decimal places to avoid odd values
                if (value >= .01 && value <= 1 || value >= -1 && value <= -.01) {
                    value = value + .01;
                } else {
                    value = .01;
                }
                if (value < .01 && value > -.01) {  // if after clicking near or 0
                    value = 0;
                }
                unitOrderSignificance[1] = 5;  // maintain unit
            } else if(Math.abs(Glob.atof (paramSub.getMinValue().toString())) < 1000 && Math.abs(Glob.atof (paramSub.getMaxValue().toString())) < 1000) {  // if value is in range
                if (value >= 100 && value <= 1000) {
                    value = value + 10;
                } else if (value >= 10 && value < 100) {
                    value = value + 1;
                } else if (value >= 1 && value < 10 || value >= -10 && value <= -1) {
                    value = value + .1;
                } else if (value >= -100 && value < -10) {
                    value = value + 1;
                } else if (value >= -1000 && value < -100) {
                    value = value + 10;
                } else {
                    value = 1;
                }
                if (value < 1 && value > -1) {  // if after clicking near or 0
                    value = 0;
                }
                unitOrderSignificance[1] = 5;  // maintain unit
            } else {
                // Lower-inclusive band ends mirror the upper-inclusive ends of the decrement side.
                if (nice >= 100 && nice <= 1000) {
                    value = nice + 10;
                } else if (nice >= 10 && nice < 100) {
                    value = nice + 1;
                } else if (nice >= 1 && nice < 10) {
                    value = nice + .1;
                } else if (nice == -1) {
                    value = nice + .01;
                } else if (nice >= -10 && nice < -1) {  // -10 to -1
                    value = nice + .1;
                } else if (nice >= -100 && nice < -10) {  // -100 to -10
                    value = nice + 1;
                } else if (nice >= -1000 && nice < -100) {
                    value = nice + 10;
                } else {
                    // From 0 or any out-of-band mantissa, the first step up gives +1E-15.
                    value = 1;
                    unitOrderSignificance[1] = 0;
                }
                if (value < 1 && value > -1 && unitOrderSignificance[1] == 0) {  // keep from going down to zero base unit
                    value = 0;
                    unitOrderSignificance[1] = 5;
                }
            }
            value = Math.pow(10, -15) * Math.pow(10, unitOrderSignificance[1] * 3) * value;
        } else if (direction == 3) {  // process left shift
            // Shifts work on the converted base value, so no rescale follows.
            value = 10 * value;
            if (paramSub.getMaxValue().toString().equals("1")) {
                // Zero always fails these minimum checks, so shifting a zero value returns false.
                // After the multiply, this refuses values that started below 0.001.
                if (Math.abs(value) < .01) {  // prevents users from going below minimum allowed range of .01%
                    return false;
                }
                value = Math.round(value * 100);
                value = value / 100;  // round value to 2 decimal places to avoid odd values
            } else if(Math.abs(Glob.atof (paramSub.getMinValue().toString())) < 1000 && Math.abs(Glob.atof (paramSub.getMaxValue().toString())) < 1000) {  // if value is in range
                if (Math.abs(value) < 1) {  // prevents user from going below minimum allowed range of abs 1 for this magnitude of component
                    return false;
                }
            } else {
                // 1E-15 is one unit at order 0, the smallest the conversion expresses.
                if (Math.abs(value) < 0.000000000000001) {  // prevents users from going below minimum allowed range of abs 1f
                    return false;
                }
            }
        } else if (direction == 4) {  // process right shift
            value = value / 10;
            if (paramSub.getMaxValue().toString().equals("1")) {
                if(Math.abs(value) < .01) {  // prevents users from going below minimum allowed range of .01%
                    return false;
                }
                value = Math.round(value * 100);
                value = value / 100;  // round value to 2 decimal places to avoid odd values
            } else if(Math.abs(Glob.atof (paramSub.getMinValue().toString())) < 1000 && Math.abs(Glob.atof (paramSub.getMaxValue().toString())) < 1000) {  // if value is in range
                // For example, 5 shifted right gives 0.5 and is refused.
                if (Math.abs(value) < 1) {  // prevents user from going below minimum allowed range of abs 1 for this magnitude of component
                    return false;
                }
            } else {
                if (Math.abs(value) < 0.000000000000001) {  // prevents users from going below minimum allowed range of abs 1f
                    return false;
                }
            }
        } else if (direction == 5) {  // process number change
            // Digit entry keeps the sign and band of the current mantissa and puts number times
            // the band's power of ten in the same unit. Examples: -47 with digit 3 gives -30, and
            // 470 with digit 2 gives 200.
            String nice = Glob.getNiceNumber(unitOrderSignificance, value, 2, false, false, false);
            int sign = 1;
            if (Glob.atod(nice) < 0) {
                sign = -1;
            }
            // Digit 0 always gives exactly 0 in base units, whatever the current value.
            if (number == 0) {  // process zero
                value = number;
                unitOrderSignificance[1] = 5;
            } else if(Math.abs(Glob.atod (nice)) >= 100 && Math.abs(Glob.atod (nice)) <= 1000) {
                value = sign*100*number;
            } else if(Math.abs(Glob.atod (nice)) >= 10) {
                value = sign*10*number;
            } else if(Math.abs(Glob.atod (nice)) >= 1) {
                value = sign*number;
            } else if (Glob.atod(nice) == 0) {
                value = number;
                unitOrderSignificance[1] = 5;
            }
            else {
                // A nonzero mantissa below 1 in magnitude gets no digit replacement.
                return false;
            }
            value = Math.pow(10, -15) * Math.pow(10, unitOrderSignificance[1] * 3) * value;
        }
        // Values beyond 1E17 in magnitude are refused before the range check.
        if (Math.abs(value)>1E17) {
            return false;
        }
        if (paramNumberCheckRanges(value, false)) {
            // Shifts keep any digit highlight. Steps and digit presses clear it, and a digit press
            // then highlights its own key.
            if (direction == 1 || direction == 2 || direction == 5) {
                resetWheelDigitsBackground();
            }
            if (direction == 5) {
                if (number == 0) {
                    digit0.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 1) {
                    digit1.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 2) {
                    digit2.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 3) {
                    digit3.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 4) {
                    digit4.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 5) {
                    digit5.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 6) {
                    digit6.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 7) {
                    digit7.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 8) {
                    digit8.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 9) {
                    digit9.setBackgroundResource(R.drawable.wheeldigitselect);
                }
                wheelDigitIsSelected = true;  // if digit 0 - 9 is pressed
            }
            String unitArray[] = Glob.getUnitArrayFromUnit(paramSub.getUnit().toString());
            String outputString = "";
            // Percent output forces order 5 and rounds to two decimals, e.g. 0.456 shows as 0.46.
            if(paramSub.getMaxValue().toString().equals("1")) {  // if max range equals 1, put into percent mode
                unitOrderSignificance[1] = 5;
                outputString = outputString + (Math.round(value* 100))/100F;
                // Only zeros after the decimal point go: "1.0" becomes "1." then "1", while "10.0"
                // keeps its 10 because the dot stops the zero strip.
                if (outputString.contains(".")) {  // strip trailing zeros and trailing decimals point
                    outputString = outputString.replaceAll("0*$", "").replaceAll("\\.$", "");
                }
            } else {
                outputString = Glob.getNiceNumber(unitOrderSignificance, value, 2, false, false, false);  // process
            }
            // unitOrderSignificance[1] indexes the unit array, so it must be a valid position in
            // the array returned for this Sub's unit.
            String unit = unitArray[unitOrderSignificance[1]];
            String unitPrefix = Glob.getUnitPrefixFromUnit(unit);
            paramValue.setText(Html.fromHtml(outputString + " " + unit.trim()));
            paramValue.setValueString(outputString);
            paramValue.setUnitOrder(Glob.getUnitOrderFromUnit(unit));
            paramValue.setUnit(unit);
            paramSub.setValue(outputString);
            paramSub.setUnit(unit);  // set value and unit to sub
            // A parameter owned by a custom element goes through
            // processCustomElementParamToSubcircuit instead of the canvas text below. A "Custom
            // element" first gets setCustomParameters with the Sub's title.
            if (paramSub.getElem().getName().equals("Custom element")) {  // if element is a custom element
                paramSub.getElem().setCustomParameters(paramSub.getTitle().toString());  // set the parameters to custom element
                processCustomElementParamToSubcircuit(paramSub);
            }
            if (isParamOfCustomElement(paramSub.getElem(), paramSub.getName().toString())) {  // if parameter belongs to a custom element
                processCustomElementParamToSubcircuit(paramSub);
            }
            else {
                paramSub.getTextItem().setText(outputString + unitPrefix);  // set new value to canvas
                paramSub.getMainCanvas().invalidate();
                paramSub.getElem().processAndPaintSubelements(paramSub, false, false, false);  // process and paint attached resources
            }
            if (paramSub.getElem().getName().equals("Advanced text")) {  // if element is advanced text
                paramSub.getElem().loadAdvancedText();  // update the advanced text with new parameter value
            } else if (paramSub.getElem().getName().equals("Oscilloscope") && (paramSub.getName().toString().equals("Width") || paramSub.getName().toString().equals("Height"))){  // if oscilloscope
                paramSub.getElem().scaleOscilloscopeBitmap(true);  // if width or height has changed
            }
            return true;
        }
        return false;
    }

    /**
     * Backgrounds are restored only when a digit was highlighted and all ten views exist. The flag
     * is cleared either way.
     */
    public void resetWheelDigitsBackground() {
        if (wheelDigitIsSelected) {
            if (digit0 != null && digit1 != null && digit2 != null && digit3 != null && digit4 != null &&
                    digit5 != null && digit6 != null && digit7 != null && digit8 != null && digit9 != null) {
                digit0.setBackgroundResource(R.drawable.wheeldigit);
                digit1.setBackgroundResource(R.drawable.wheeldigit);
                digit2.setBackgroundResource(R.drawable.wheeldigit);
                digit3.setBackgroundResource(R.drawable.wheeldigit);
                digit4.setBackgroundResource(R.drawable.wheeldigit);
                digit5.setBackgroundResource(R.drawable.wheeldigit);
                digit6.setBackgroundResource(R.drawable.wheeldigit);
                digit7.setBackgroundResource(R.drawable.wheeldigit);
                digit8.setBackgroundResource(R.drawable.wheeldigit);
                digit9.setBackgroundResource(R.drawable.wheeldigit);
            }
        }
        wheelDigitIsSelected = false;
    }

    /**
     * Applies the value staged in paramValue's testing fields if paramNumberCheckRanges accepts
     * it. Unlike the wheel, every accepted call saves an undo state in "Normal" mode and sets
     * valueChanged.
     */
    public void processParamTestingValuesToParamWheelWindow() {
        String valueTestString = paramValue.getValueStringForTesting();
        int unitOrderTest = paramValue.getUnitOrderForTesting();
        String unitArray[] = Glob.getUnitArrayFromUnit(paramSub.getUnit().toString());
        // unitOrderTest must be a valid index into the unit array; it is read before the range
        // check.
        String unit = unitArray[unitOrderTest];
        if (!paramNumberCheckRanges(paramValue.getValueForTesting(), true)) {
            return;
        }
        paramValue.setText(Html.fromHtml(valueTestString + " " + unit.trim()));
        paramValue.setUnitOrder(unitOrderTest);
        paramValue.setValueString(valueTestString);
        paramValue.setUnit(unit);
        paramSub.setValue(valueTestString);
        paramSub.setUnit(unit);  // set value and unit to sub
        if (paramSub.getElem().getName().equals("Custom element")) {  // if element is a custom element
            paramSub.getElem().setCustomParameters(paramSub.getTitle().toString());  // set the parameters to custom element
            processCustomElementParamToSubcircuit(paramSub);
        }
        if (isParamOfCustomElement(paramSub.getElem(), paramSub.getName().toString())) {  // if parameter belongs to a custom element
            processCustomElementParamToSubcircuit(paramSub);
        }
        else {
            paramSub.getTextItem().setText(valueTestString + Glob.getUnitPrefixFromUnit(unit));  // set new value to canvas
            paramSub.getMainCanvas().invalidate();
            paramSub.getElem().processAndPaintSubelements(paramSub, false, false, false);  // process and paint attached resources
        }
        if (paramSub.getElem().getName().equals("Advanced text")) {  // if element is advanced text
            paramSub.getElem().loadAdvancedText();  // update the advanced text with new parameter value
        } else if (paramSub.getElem().getName().equals("Oscilloscope") && (paramSub.getName().toString().equals("Width") || paramSub.getName().toString().equals("Height"))){  // if oscilloscope
            paramSub.getElem().scaleOscilloscopeBitmap(true);  // if width or height has changed
        }
        if (Glob.mode != null && Glob.mode.equals("Normal")) {
            Glob.circuit.undoSavestate();
            Glob.circuit.setCircuitChanged(true);
        }
        Glob.valueChanged = true;
        resetWheelDigitsBackground();
    }

    /**
     * Rebuilds the base-unit value from the controls. In percent mode, progress 37 gives 0.37.
     * Otherwise the value is progress plus paramSeekBarMin, e.g. 150 + (-100) = 50. Unit position
     * p scales by 10^(3p-15): position 5 keeps 50, and position 4 gives 0.05. Sign position 1
     * negates. The result is a float, so only about seven significant digits survive.
     */
    public float getValueFromSeekAndSpinners() {
        float value;
        if (paramSub.getMaxValue().toString().equals("1")) {
            value = (float) paramSeekBar.getProgress() / 100;
        } else {
            value = paramSeekBar.getProgress() + paramSeekBarMin; // calculate value from min range
        }
        value = (float) (Math.pow(10, -15) * Math.pow(10, paramUnitSpinner.getSelectedItemPosition() * 3) * value);
        if (paramSignSpinner.getSelectedItemPosition()==1) {
            value = -value;
        }
        return value;
    }

    public void processParamSeekBarToTextEntry() {
        // Raised before any control is touched and left set on return.
        blockParamSeekSpinners = true;
        String unitArray[] = Glob.getUnitArrayFromUnit(paramSub.getUnit().toString());
        String unit = unitArray[paramUnitSpinner.getSelectedItemPosition()];
        String unitPrefix = Glob.getUnitPrefixFromUnit(unit);
        String outputString = "";
        if(paramSub.getMaxValue().toString().equals("1")) {  // if max range equals 1, put into percent mode
            outputString = outputString + (float)paramSeekBar.getProgress()/100;
            if (outputString.contains(".")) {
                outputString = outputString.replaceAll("0*$","").replaceAll("\\.$","");
            }
        } else {
            // Same offset as in getValueFromSeekAndSpinners, shown as an integer.
            outputString = outputString + (int) (paramSeekBar.getProgress() + paramSeekBarMin); // calculate value from min range
        }
        int sign = 1; // negative or positive
        // A zero value gets no minus sign, so the text never reads "-0", and sign stays 1.
        if (paramSignSpinner.getSelectedItemPosition()==1 && !outputString.equals("0")) {  // must get processed before values are changed
            sign = -1;
            outputString = "-"+outputString;
        }
        paramSeekBarSetRanges(paramUnitSpinner.getSelectedItemPosition(), sign);  // set new range for next scroll
        paramValue.setText(Html.fromHtml(outputString + " " + unit.trim()));
        paramValue.setValueString(outputString);
        paramValue.setUnitOrder(Glob.getUnitOrderFromUnit(unit));
        paramValue.setUnit(unit);
        paramSub.setValue(outputString);
        paramSub.setUnit(unit);
        if (paramSub.getElem().getName().equals("Custom element")) {  // if element is a custom element
            paramSub.getElem().setCustomParameters(paramSub.getTitle().toString());  // set the parameters to custom element
            processCustomElementParamToSubcircuit(paramSub);
        }
        if (isParamOfCustomElement(paramSub.getElem(), paramSub.getName().toString())) {  // if parameter belongs to a custom element
            processCustomElementParamToSubcircuit(paramSub);
        }
        else {
            paramSub.getTextItem().setText(outputString + unitPrefix);
            paramSub.getMainCanvas().invalidate();
            paramSub.getElem().processAndPaintSubelements(paramSub, false, false, false);  // process and paint attached resources
        }
        if (paramSub.getElem().getName().equals("Advanced text")) {  // if element is advanced text
            paramSub.getElem().loadAdvancedText();  // update the advanced text with new parameter value
        } else if (paramSub.getElem().getName().equals("Oscilloscope") && (paramSub.getName().toString().equals("Width") || paramSub.getName().toString().equals("Height"))){  // if oscilloscope
            paramSub.getElem().scaleOscilloscopeBitmap(true);  // if width or height has changed
        }
    }

// This file shows one part of the MainActivity class: the parameter window logic, the speed
// window and the plot canvas with its fling, scale and touch handling.
// Members used here and declared elsewhere in the class:
//   private void showInterstitialAd()
//   public void startTimer()
//   public void stopTimer()
//   public void hideCursors1()
//   public void hideCursors2()
//   public void resetWheelDigitsBackground()
//   public void hidePlotCanvas()
//   public boolean isParamOfCustomElement(Elem elem, String paramName)
//   public void processCustomElementParamToSubcircuit(Sub sub)
	public void processParamTestingValuesToParamWindow(boolean applyToElement, boolean rangeTest) {

		//ignore the paramSeekBar & Spinners' onChangedEvents
		blockParamSeekSpinners = true;

		//get value and unit order from paramValue
		String value = paramValue.getValueStringForTesting();
		final int unitOrder = paramValue.getUnitOrderForTesting();

		//get unit from unitOrder
		final String unit = Glob.getUnitArrayFromUnit(paramSub.getUnit().toString())[unitOrder];

		// If new param value isn't a valid number, reset it to zero
		if ( ! Glob.isFloat(value) ||  ! value.matches("[-0-9.]*")) {
			Toast.makeText(this, getResources().getString(R.string.Reset_not_a_valid_number), Toast.LENGTH_SHORT).show();
			value = "0";
		}

		if (rangeTest) {
			//param range checking
			if (paramNumberCheckRanges(paramValue.getValueForTesting(), true) == false) {
				return;
			}
		}

		final float valueFloat = Glob.atof(value);
		// The seek bar holds only the magnitude; the sign is kept in paramSignSpinner (index 0 =
		// positive, 1 = negative).
		final int valueInt = Math.abs(Math.round(valueFloat));

		//get sign from valueFloat
		final int sign;
		if (valueFloat < 0) {
			sign = -1;
		} else {
			sign = 1;
		}

		//set the paramSeekBar ranges
		paramSeekBarSetRanges(unitOrder, sign);

		//seekBar param percentage element
		if (paramSub.getMaxValue().toString().equals("1")) {
			// A percentage value is shown in hundredths, so 0.35 becomes progress 35 before the
			// offset is subtracted.
			paramSeekBar.setProgress(Math.abs(Math.round(valueFloat*100)) - paramSeekBarMin);
		} else {
			//non-percentage
			paramSeekBar.setProgress(valueInt - paramSeekBarMin);
		}

		//process sign
		if (sign == -1) {
			paramSignSpinner.setSelection(1);
		} else {
			paramSignSpinner.setSelection(0);
		}
		//process unit
		paramUnitSpinner.setSelection(unitOrder);
		//process value
		paramValue.setText(Html.fromHtml(value + " " + unit.trim()));
		paramValue.setUnitOrder(unitOrder);
		//set value string and unit
		paramValue.setValueString(value);
		paramValue.setUnit(unit);

		if (applyToElement) {
			// Set the new param value of the element
			paramSub.setValue(value);
			// Both value and unit are stored as strings on the Sub, so the unit must come from the
			// same unit array that the spinner uses.
			paramSub.setUnit(unit);
			// Custom element: apply its parameters
			if (paramSub.getElem().getName().equals("Custom element")) {
				// Set custom element parameters
				paramSub.getElem().setCustomParameters(paramSub.getTitle().toString());
				//process custom element param to subcircuit
				processCustomElementParamToSubcircuit(paramSub);
			}
			if (isParamOfCustomElement(paramSub.getElem(), paramSub.getName().toString())) {
				processCustomElementParamToSubcircuit(paramSub);
			} else {
				// Show the new value in the parameter's text item
				paramSub.getTextItem().setText(value + Glob.getUnitPrefixFromUnit(unit));
				//repaint the paramSub main canvas
				paramSub.getMainCanvas().invalidate();
				// Process elements paramSub items
				paramSub.getElem().processAndPaintSubelements(paramSub, false, false, false);
			}
			// Element specific updates
			if (paramSub.getElem().getName().equals("Advanced text")) {
				// Load Advanced text
				paramSub.getElem().loadAdvancedText();
			} else if (paramSub.getElem().getName().equals("Oscilloscope") &&
			  (paramSub.getName().toString().equals("Width") || paramSub.getName().toString().equals("Height"))) {
				// Scale oscilloscope image
				paramSub.getElem().scaleOscilloscopeBitmap(true);
			}
			// An undo state is saved only in Normal mode, after the element has been updated.
			if (Glob.mode.equals("Normal")) {
				Glob.circuit.undoSavestate();
				Glob.circuit.setCircuitChanged(true);
			}
			Glob.valueChanged = true;
		}


	}

	public void paramSeekBarSetRanges(int unitOrder, int sign) {

		final float unitValue;
		// unitOrder counts powers of 1000 from 1e-15: order 0 gives 1e-15, order 5 gives 1, order
		// 6 gives 1e3.
		unitValue = (float)(Math.pow(10, -15)*Math.pow(10, unitOrder*3));

		// If 999 units of this order still fit the range, the bar spans 0..999. Otherwise its top
		// is the range limit in these units.
		if (paramNumberCheckRanges(999*sign*unitValue, false) == false) {
			final int difference;

			//difference calculation
			if (paramSub.getMaxValue().toString().equals("1")) {
				// A percentage parameter (max "1") is shown in hundredths, so a max of 1 at
				// unitOrder 5 gives 100 steps.
				difference = (int)(Math.floor(Math.abs(Glob.atof(paramSub.getMaxValue().toString())*100 / (unitValue))));
			} else {
				if (sign == 1) {
					difference = (int)(Math.floor(Math.abs(Glob.atof(paramSub.getMaxValue().toString()) / (unitValue))));
				} else {
					difference = (int)(Math.floor(Math.abs(Glob.atof(paramSub.getMinValue().toString()) / (unitValue))));
				}
			}
			//set paramSeekBar maximum
			paramSeekBar.setMax(difference);

		} else {
			//set paramSeekBar maximum
			paramSeekBar.setMax(999);
		}

		//if 0 is not in range
		if (paramNumberCheckRanges(0, false) == false) {
			final int difference;
			if (sign == 1) {
				difference = (int)(Math.ceil(Math.abs(Glob.atof(paramSub.getMinValue().toString()) / (unitValue))));
			} else {
				difference = (int)(Math.ceil(Math.abs(Glob.atof(paramSub.getMaxValue().toString()) / (unitValue))));
			}

			//set paramSeekBar minimum
			paramSeekBarMin = difference;
		} else {
			//set paramSeekBar minimum to zero
			paramSeekBarMin = 0;
		}
		// The bar itself always starts at 0, so the offset paramSeekBarMin is subtracted here and
		// again from every progress value set.
		paramSeekBar.setMax(paramSeekBar.getMax() - paramSeekBarMin);

	}

	public boolean paramNumberCheckRanges(double valueForTesting, boolean showToast) {
		float minValueFloat = Glob.atof(paramSub.getMinValue().toString());
		float maxValueFloat = Glob.atof(paramSub.getMaxValue().toString());
		// Both bounds are inclusive; min and max are parsed as float.
		if (valueForTesting < minValueFloat || valueForTesting > maxValueFloat) {
			if (showToast) {
				Toast.makeText(this, getResources().getString(R.string.The_value_is_outside_the_range)
						+ " " + "(" + paramSub.getMinValue().toString() + ", " +
						paramSub.getMaxValue().toString() + ")" + ".",
						Toast.LENGTH_SHORT).show();
			}
			return false;
		} else {
			return true;
		}
	}

	public void hideParamWindow() {
		
		paramWindowHiding = true;
		paramWindow.setVisibility(LinearLayout.GONE);

		// Without preferences the wheel-digit reset is skipped. The default "no" means the wheel
		// digits are in use.
		if (mainActivityPrefs != null) {
			if (mainActivityPrefs.getString("Native parameter's scrollbar", "no").toString().equals("no")) {
				resetWheelDigitsBackground();
			}
		}
	}
	
	public void showParamWindow() {
		paramWindow.setVisibility(LinearLayout.VISIBLE);

		if (mainActivityPrefs != null) {
			if (mainActivityPrefs.getString("Native parameter's scrollbar", "no").toString().equals("no")) {
				resetWheelDigitsBackground();
			}
		}

		// Shown on every opening of the parameter window.
		showInterstitialAd();
	}

	public void createSpeedWindow() {
		speedSeekBar = new SeekBar(this);

		// Progress 0..49 maps to Glob.maxPlotTimer 1..50, shown as 30..1500 (maxPlotTimer × 30).
		speedSeekBar.setMax(49);

		SeekBar.OnSeekBarChangeListener onSeekBarListener = 
				new SeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(SeekBar seekBar, 
							int progress, boolean fromUser) {

						Glob.maxPlotTimer = speedSeekBar.getProgress() + 1;
						speedValue.setText(String.format(Locale.ROOT, "%d", Glob.maxPlotTimer*30));
					}

					public void onStartTrackingTouch(SeekBar seekBar) {}

					public void onStopTrackingTouch(SeekBar seekBar) {}
				};

				speedSeekBar.setOnSeekBarChangeListener(onSeekBarListener);
				RelativeLayout.LayoutParams seekBarParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				seekBarParams.addRule(RelativeLayout.CENTER_VERTICAL);
				speedSeekBar.setLayoutParams(seekBarParams);

				speedName = new TextView(this);
				speedName.setText(getResources().getString(R.string.Delay) + ":");
				speedName.setTextAppearance(this, android.R.style.TextAppearance_Medium);
				speedName.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(5), Glob.dp(10));
				LinearLayout.LayoutParams speedNameParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				speedNameParams.setMargins(0, 0, 0, 0);
				speedName.setLayoutParams(speedNameParams);

				speedValue = new ValueView(this);
				speedValue.setText("");
				speedValue.setTextAppearance(this, android.R.style.TextAppearance_Medium);
				speedValue.setPadding(Glob.dp(5), Glob.dp(10), Glob.dp(5), Glob.dp(10));
				// speedName and speedValue share one LayoutParams instance.
				speedValue.setLayoutParams(speedNameParams);

				LinearLayout speedLinearLayout = new LinearLayout(this);
				LinearLayout.LayoutParams speedLayoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				speedLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
				speedLinearLayout.setLayoutParams(speedLayoutParams);
				speedLinearLayout.addView(speedName);
				speedLinearLayout.addView(speedValue);

				LinearLayout secondRow = new LinearLayout(this);
				secondRow.setLayoutParams(speedLayoutParams);

				RelativeLayout relativeSpeedLayout = new RelativeLayout(this);
				LinearLayout.LayoutParams relativeSpeedLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				relativeSpeedLayoutParams.setMargins(Glob.dp(5), Glob.dp(10), Glob.dp(5), Glob.dp(10));
				relativeSpeedLayout.setLayoutParams(relativeSpeedLayoutParams);

				secondRow.addView(relativeSpeedLayout);
				relativeSpeedLayout.addView(speedSeekBar);

		speedWindow = new LinearLayout(this);
		speedWindow.setId(Glob.generateViewId());
		speedWindow.setOrientation(LinearLayout.VERTICAL);
		speedWindow.setBackgroundColor(barColor);

		// hidden (zero height) until showSpeedWindow is called
		RelativeLayout.LayoutParams paramWindowParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 0);
		// paramWindow must exist and have its id before this window is created.
		paramWindowParams.addRule(RelativeLayout.BELOW, paramWindow.getId());
		speedWindow.setLayoutParams(paramWindowParams);

		speedWindow.addView(speedLinearLayout);
		speedWindow.addView(secondRow);
	}
	
	public void showSpeedWindow() {
		speedValue.setText(String.format(Locale.ROOT, "%d", Glob.maxPlotTimer*30));
		// This is the inverse of the listener mapping. It fires the listener, which writes the
		// same value back.
		speedSeekBar.setProgress(Glob.maxPlotTimer - 1);
		ViewGroup.LayoutParams layoutParams = speedWindow.getLayoutParams();
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		speedWindow.setLayoutParams(layoutParams);
	}
	public void hideSpeedWindow() {
		ViewGroup.LayoutParams layoutParams = speedWindow.getLayoutParams();
		layoutParams.height = 0;
		speedWindow.setLayoutParams(layoutParams);
	}
	
	
	public void createPlotCanvas() {
		plotCanvas = new View(this) {
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// Glob.plotBitmap must be set before this view is first drawn.
				canvas.drawBitmap(Glob.plotBitmap, 0, 0, null);
			}
        };

		RelativeLayout.LayoutParams plotCanvasParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0);
		// Height 0 keeps the canvas hidden until it is resized. scrollForToolbar must already have
		// an id for the BELOW rule.
		plotCanvasParams.addRule(RelativeLayout.BELOW, scrollForToolbar.getId());
		plotCanvas.setLayoutParams(plotCanvasParams);

		plotCanvas.setId(Glob.generateViewId());

		final GestureDetector flingPlotGestureDetector = new GestureDetector(this, new GestureListener());

		final Handler pinchHandler = new Handler();
		pinchingIsRunning = false;
		pinchCounter = 0;
		// The stop-time change flags start cleared each time the canvas is created.
		Glob.transStopIsChanged = false;
		Glob.transStopIsChangedDuringStop = false;
		Glob.spiceIsRunningAfterTransStopChanged = false;
		Glob.spiceStartedAfterTransStopChanged = false;
		ScaleGestureDetector.SimpleOnScaleGestureListener simpleOnScaleGestureListener =
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
				super.onScale(scaleGestureDetector);

				// react only to every 7th scale event
				pinchCounter++;
				if (pinchCounter < 7) {
					return true;
				}
				pinchCounter = 0;

				float onScaleFloat = scaleGestureDetector.getScaleFactor();

				final Sub mainSub = Glob.settings.getSubOfName("Main");
				// pinchingIsRunning stays true for 100 ms after each applied change, and events in
				// that window are dropped.
				if (!pinchingIsRunning && mainSub != null && mainSub.getAnalysis() != null) {
					if (mainSub.getAnalysis().toString().equals("Transient")) {
						double newTransStop, newTransStopRounded, newStepDouble;
						String newTransStopString;
						// && binds tighter than ||, so this reads: a running, unpaused plot whose
						// solver is not already restarting after a stop-time change, or a stopped
						// or paused plot whose stop time has not yet been changed during this
						// stop.
						if (Glob.plot && Glob.continuous && // dynamic plot
									!Glob.plotPauseForResume &&
									! Glob.spiceIsRunningAfterTransStopChanged
								|| (!Glob.plot && Glob.continuous
								|| Glob.plotPauseForResume ) && //or paused
										!Glob.transStopIsChangedDuringStop) {

							double transStart;
							float transStop1;
							// With automatic times in use, the span runs from 0 to
							// Glob.autoStopTime rather than from the stored strings.
							if (mainSub.getAutoTime().toString().equals("yes") && Glob.autoTimesWereSet) {
								transStart = 0;
								transStop1 = Glob.autoStopTime;
							} else {
								transStart = Glob.atof(mainSub.getTransStart().toString());
								transStop1 = Glob.atof(mainSub.getTransStop().toString());
							}
							double transStop = transStop1;
							double onScaleDouble = onScaleFloat;
							// pinching in lengthens the time span by a tenth, pinching out shortens it
							if (onScaleDouble < 1.0) {
								newTransStop = transStop + (transStop - transStart) / 10.0;
							} else if (onScaleDouble > 1.0) {
								newTransStop = transStop - (transStop - transStart) / 10.0;
							} else {
								return true;
							}
							int[] niceNumberInfo = new int[2];
							double diff = newTransStop - transStart;
							// d is the span's mantissa, scaled into the exponent group that
							// niceNumberInfo[1] gives. For example, a start of 0 and a stop of
							// 10E-3 pinched in gives a span of 11E-3, so d = 11, which snaps to 12
							// below.
							double d = Glob.atod(Glob.getNiceNumber(niceNumberInfo, diff, 4, false, false, false));
							// snap to the next larger or smaller step of the series 1, 1.2, 1.5, 2, 2.5, 3, 4, 5, 6, 8, 10, ...
							if (onScaleDouble < 1.0) {
								if (d>=1&&d<1.2) {
									newStepDouble = 1.2;
								} else if (d >= 1.2 && d < 1.5) {
									newStepDouble = 1.5;
								} else if (d >= 1.5 && d < 2.0) {
									newStepDouble = 2;
								} else if (d >= 2.0 && d < 2.5) {
									newStepDouble = 2.5;
								} else if (d >= 2.5 && d < 3.0) {
									newStepDouble = 3;
								} else if (d >= 3.0 && d < 4.0) {
									newStepDouble = 4;
								} else if (d >= 4.0 && d < 5.0) {
									newStepDouble = 5;
								} else if (d >= 5.0 && d < 6.0) {
									newStepDouble = 6;
								} else if (d >= 6.0 && d < 8.0) {
									newStepDouble = 8;
								} else if (d >= 8.0 && d < 10.0) {
									newStepDouble = 10;
								} else if (d >= 10.0 && d < 12.0) {
									newStepDouble = 12;
								} else if (d >= 12.0 && d < 15.0) {
									newStepDouble = 15;
								} else if (d >= 15.0 && d < 20.0) {
									newStepDouble = 20;
								} else if (d >= 20.0 && d < 25.0) {
									newStepDouble = 25;
								} else if (d >= 25.0 && d < 30.0) {
									newStepDouble = 30;
								} else if (d >= 30.0 && d < 40.0) {
									newStepDouble = 40;
								} else if (d >= 40.0 && d < 50.0) {
									newStepDouble = 50;
								} else if (d >= 50.0 && d < 60.0) {
									newStepDouble = 60;
								} else if (d >= 60.0 && d < 80.0) {
									newStepDouble = 80;
								} else if (d >= 80.0 && d < 100.0) {
									newStepDouble = 100;
								} else if (d >= 100.0 && d < 120.0) {
									newStepDouble = 120;
								} else if (d >= 120.0 && d < 150.0) {
									newStepDouble = 150;
								} else if (d >= 150.0 && d < 200.0) {
									newStepDouble = 200;
								} else if (d >= 200.0 && d < 250.0) {
									newStepDouble = 250;
								} else if (d >= 250.0 && d < 300.0) {
									newStepDouble = 300;
								} else if (d >= 300.0 && d < 400.0) {
									newStepDouble = 400;
								} else if (d >= 400.0 && d < 500.0) {
									newStepDouble = 500;
								} else if (d >= 500.0 && d < 600.0) {
									newStepDouble = 600;
								} else if (d >= 600.0 && d < 800.0) {
									newStepDouble = 800;
								} else if (d >= 800.0 && d <= 1000.0) {
									newStepDouble = 1000;
								} else {
									return true;
								}
							} else if (onScaleDouble > 1.0) {
								// Pinching out from exactly 1 steps down to 0.8, staying within
								// the same exponent group. Any d outside 1..1000 leaves the stop
								// time unchanged.
								if (d == 1) {
									newStepDouble = 0.8;
								} else if (d > 1 && d <= 1.2) {
									newStepDouble = 1.0;
								} else if (d > 1.2 && d <= 1.5) {
									newStepDouble = 1.2;
								} else if (d > 1.5 && d <= 2) {
									newStepDouble = 1.5;
								} else if (d > 2 && d <= 2.5) {
									newStepDouble = 2;
								} else if (d > 2.5 && d <= 3) {
									newStepDouble = 2.5;
								} else if (d > 3 && d <= 4) {
									newStepDouble = 3;
								} else if (d > 4 && d <= 5) {
									newStepDouble = 4;
								} else if (d > 5 && d <= 6) {
									newStepDouble = 5;
								} else if (d > 6 && d <= 8) {
									newStepDouble = 6;
								} else if (d > 8 && d <= 10) {
									newStepDouble = 8;
								} else if (d > 10 && d <= 12) {
									newStepDouble = 10;
								} else if (d > 12 && d <= 15) {
									newStepDouble = 12;
								} else if (d > 15 && d <= 20) {
									newStepDouble = 15;
								} else if (d > 20 && d <= 25) {
									newStepDouble = 20;
								} else if (d > 25 && d <= 30) {
									newStepDouble = 25;
								} else if (d > 30 && d <= 40) {
									newStepDouble = 30;
								} else if (d > 40 && d <= 50) {
									newStepDouble = 40;
								} else if (d > 50 && d <= 60) {
									newStepDouble = 50;
								} else if (d > 60 && d <= 80) {
									newStepDouble = 60;
								} else if (d > 80 && d <= 100) {
									newStepDouble = 80;
								} else if (d > 100 && d <= 120) {
									newStepDouble = 100;
								} else if (d > 120 && d <= 150) {
									newStepDouble = 120;
								} else if (d > 150 && d <= 200) {
									newStepDouble = 150;
								} else if (d > 200 && d <= 250) {
									newStepDouble = 200;
								} else if (d > 250 && d <= 300) {
									newStepDouble = 250;
								} else if (d > 300 && d <= 400) {
									newStepDouble = 300;
								} else if (d > 400 && d <= 500) {
									newStepDouble = 400;
								} else if (d > 500 && d <= 600) {
									newStepDouble = 500;
								} else if (d > 600 && d <= 800) {
									newStepDouble = 600;
								} else if (d > 800 && d <= 1000) {
									newStepDouble = 800;
								} else {
									return true;
								}
							} else {
								return true;
							}
							// The snapped step is a span, so transStart is added back before
							// formatting. The number and the string below are both built from this
							// call's mantissa and niceNumberInfo[1]: value = mantissa ×
							// 10^(3·niceNumberInfo[1] − 15).
							String newStepString = Glob.getNiceNumber(niceNumberInfo,
									transStart + Math.pow(10, -15) * Math.pow(10, niceNumberInfo[1] * 3) * newStepDouble,
									5, false, false, false);
							double newStepDouble2 = Glob.atod(newStepString);

							// new stop time as a number and in engineering notation
							newTransStopRounded = Math.pow(10, -15) * Math.pow(10, niceNumberInfo[1] * 3) * newStepDouble2;
							// Engineering notation: with mantissa "12" and niceNumberInfo[1] = 4
							// this gives "12E-3".
							newTransStopString = newStepString + "E" + ((niceNumberInfo[1] * 3) - 15);
							// The new stop must lie after the start, and both the stop and the
							// span must stay between 1e-15 and 1e17.
							if (newTransStopRounded > transStart && newTransStopRounded < 1e17) {
								if (newTransStopRounded - transStart < 1e17 && newTransStopRounded > 1e-15 && newTransStopRounded - transStart > 1e-15) {

									if (mainSub.getAutoTime().toString().equals("yes") && Glob.autoTimesWereSet) {
										// switch from automatic times to the new fixed stop time
										mainSub.setAutoTime("no");
										mainSub.setTransStart("0");
										Glob.autoTimesWereSet = false;
									}
									mainSub.setTransStop(newTransStopString);
									if (!Glob.plot && Glob.continuous
									  || Glob.plotPauseForResume) {
										// start the timer if it isn't running
										if (Glob.timer==null || Glob.timer.isDone()) {
											startTimer();
										}
										// This flag makes the touch listener stop the timer once a
										// finger is lifted, and it also keeps later pinches out of
										// this branch until it is cleared.
										Glob.transStopIsChangedDuringStop = true; // stop transient when releasing fingers
										Glob.spiceIsRunningAfterTransStopChanged = true;
										Glob.transStopIsChanged = true;
										Glob.valueChanged = true;

									} else {
										Glob.spiceIsRunningAfterTransStopChanged = true;
										Glob.transStopIsChanged = true;
										Glob.valueChanged = true;
									}
									if (pinchHandler !=null) {
										// ignore further pinching for a short while
										pinchingIsRunning = true;
										pinchHandler.postDelayed(new Runnable() {
											public void run() {
												pinchingIsRunning = false;
											}
										}, 100);
									}
								}
							}
						}
					}
				}

				return true;
			}
		};

		final ScaleGestureDetector mScaleGestureDetector = new ScaleGestureDetector(this,
		  simpleOnScaleGestureListener);

		plotCanvas.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Both detectors see every event, and returning true keeps the rest of the gesture
				// coming to this view.
				flingPlotGestureDetector.onTouchEvent(event);

				mScaleGestureDetector.onTouchEvent(event);

				// ACTION_MASK strips the pointer index bits, so that POINTER_UP matches for any
				// finger.
				final int action = event.getAction() & MotionEvent.ACTION_MASK;
				switch (action) {
				case MotionEvent.ACTION_CANCEL:
					if (Glob.transStopIsChangedDuringStop) {
						// stop transient when releasing fingers
						stopTimer();
					}
					// Glob.mode is checked for null here before the undo state is saved. This runs
					// on every cancel, whether or not the stop time changed.
					if ((Glob.mode != null) && (Glob.mode.equals("Normal"))) {
						Glob.circuit.undoSavestate();
						Glob.circuit.setCircuitChanged(true);
					}
					break;

				// POINTER_UP fires when a finger other than the last one is lifted, which ends a
				// pinch. ACTION_UP is not handled here.
				case MotionEvent.ACTION_POINTER_UP:
					if (Glob.transStopIsChangedDuringStop) {
						// stop transient when releasing fingers
						stopTimer();
					}
					if ((Glob.mode != null) && (Glob.mode.equals("Normal"))) {
						Glob.circuit.undoSavestate();
						Glob.circuit.setCircuitChanged(true);
					}
					break;
				}
				return true;
			}
		});

	}

/**
 * Main screen activity. It builds the tool and element toolbars, shows or hides the plot strip
 * above the drawing area, and routes button and popup menu taps to the circuit actions.
 */
    /**
     * The view is collapsed to zero height, not removed, so it keeps its place in the layout.
     * Glob.plotBitmap is left in place for a later showPlotCanvas(false).
     */
    public void hidePlotCanvas() {
        ViewGroup.LayoutParams params = plotCanvas.getLayoutParams();
        params.height = 0;
        plotCanvas.setLayoutParams(params);
        Glob.plotIsShown = false;
    }


    /**
     * With createNewPlotBitmap false, the plot bitmap and its recorded size are kept as they are.
     * Only the canvas height is restored.
     */
    public void showPlotCanvas(boolean createNewPlotBitmap) {
        ViewGroup.LayoutParams params = plotCanvas.getLayoutParams();
        params.height = calculatePlotHeight();
        plotCanvas.setLayoutParams(params);

        // getWidth() reports the last completed layout, not the params set above. Before the first
        // layout pass it is 0.
        int width = plotCanvas.getWidth();

        if (width == 0) {
            Glob.circuit.writeLog("MainActivity", "Zero plotCanvas width in showPlotCanvas()");
            // Bitmap.createBitmap throws on a zero dimension, so the width is forced to at least
            // 1. The height is always positive because calculatePlotHeight returns at least 150.
            width = 1;
        }

        if (createNewPlotBitmap) {
            // The bitmap is one pixel wider than plotBitmapWidth, so drawing at x =
            // plotBitmapWidth still lands inside it.
            Glob.plotBitmap = Bitmap.createBitmap(width + 1, params.height, Bitmap.Config.ARGB_8888);
            Glob.plotBitmapWidth = width;
            Glob.plotBitmapHeight = params.height;
            Canvas paintingCanvas = new Canvas(Glob.plotBitmap);
            paintingCanvas.drawColor(Glob.plot_background_color);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Glob.plot_foreground_color);
            // A stroke width of 0 draws a one-pixel hairline whatever the canvas scale.
            paint.setStrokeWidth(0);
            // This draws a baseline along the bottom pixel row of the new plot.
            paintingCanvas.drawLine(0, Glob.plotBitmapHeight - 1, Glob.plotBitmapWidth - 1, Glob.plotBitmapHeight - 1,
                    paint);

        }

        Glob.plotIsShown = true;
    }


    /**
     * The result is about 2.7 cm of screen in pixels, kept between a quarter and half of the main
     * layout height and never below 150 px. Example: density 2 and a 1600 px layout give about 340
     * px, which is under the 800 px half, so the 400 px quarter floor wins.
     */
    public int calculatePlotHeight() {
        float scaleFactor = 2.7f;
        float drawingPanelHeight = mainLayout.getHeight();
        // Taking density*160 as pixels per inch and 2.54 as cm per inch, areaHeight is the layout
        // height in cm. Dividing the height by areaHeight/2.7 then cancels the height and leaves
        // density*160*2.7/2.54, about 170 px per unit of density.
        float areaHeight = 2.54f * drawingPanelHeight / (Glob.density * 160);
        // The quarter-height floor is applied after the half-height cap, so it wins if they
        // conflict. When the layout height is still 0, areaHeight is 0, the ratio is NaN and
        // rounds to 0, so the 150 px floor decides the result.
        return Math.max(Math.max(Math.min(Math.round(drawingPanelHeight / (areaHeight / scaleFactor)),
                    Math.round(drawingPanelHeight / 2)),
                    Math.round(drawingPanelHeight / 4)),
                        150);
    }


    /**
     * Stops any running plot first, then hides the plot, both cursor sets and the parameter and
     * speed windows. Each window flag is cleared only after its window has been hidden.
     */
    public void resetPlotAndParamWindows() {
        if (Glob.plot) {
            stopSimulation();
        }

        hidePlotCanvas();
        Glob.drawPlot = false;

        hideCursors1();
        hideCursors2();

        if (Glob.paramWindowIsShown) {
            hideParamWindow();
            Glob.paramWindowIsShown = false;
        }

        if (Glob.speedWindowIsShown) {
            hideSpeedWindow();
            Glob.speedWindowIsShown = false;
        }
    }


    /**
     * Adds an icon button to the main toolbar and returns it, so the caller can keep a reference.
     * func selects the action run on click.
     */
    public ImageButton newToolButton(final int func, int icon, final String text) {
        ImageButton button = new ImageButton(this);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params2.setMargins(0, 0, 0, 0);
        button.setLayoutParams(params2);
        button.setImageResource(icon);
        button.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Tooltips exist only from API 26. Older devices show the same text as a short toast on
        // long press.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            button.setTooltipText(text);
        } else {
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Toast.makeText(v.getContext(), text, Toast.LENGTH_SHORT).show();
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        // buttonBackground and buttonPressedBackground must already hold colour strings that
        // Color.parseColor accepts, or this call throws.
        button.setBackground(Glob.makeColorSelector(
                Color.parseColor(buttonBackground),
                Color.parseColor(buttonPressedBackground)
        ));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (func) {
                    case 1:
                        menuEditSubelement(v);
                        break;

                    case 2:
                        menuSimulation(v);
                        break;

                    case 3:
                        menuDelete();
                        break;

                    case 4:
                        menuRotate();
                        break;

                    case 5:
                        menuFlip();
                        break;

                    case 6:
                        menuUndo();
                        break;

                    case 7:
                        menuRedo();
                        break;

                    case 8:
                        menuBringToFront();
                        break;

                    case 9:
                        menuSendToBack();
                        break;

                    case 10:
                        menuCut();
                        break;

                    case 11:
                        menuCopy();
                        break;

                    case 12:
                        menuPaste();
                        break;

                    case 13:
                        menuSelect();
                        break;

                    case 14:
                        menuSelectAll();
                        break;

                    case 15:
                        menuResetView();
                        break;

                    case 16:
                        menuTakeScreenshot();
                        break;

                    case 17:
                        menuPreviousPage();
                        break;

                    case 18:
                        menuNextPage();
                        break;

                    case 19:
                        menuGraphElements();
                        break;

                    // Any unlisted code behaves like code 1.
                    default:
                        menuEditSubelement(v);
                        break;
                }
            }
        });

        toolbar.addView(button);

        return button;
    }


    /**
     * Adds a button to the element toolbar. text is used as the tooltip and also as the element
     * name stored for tap-to-place.
     */
    private void newElemButton(final int func, int icon, final String text) {
        ImageButton button = new ImageButton(this);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        params2.setMargins(0, 0, 0, 0);
        button.setLayoutParams(params2);
        button.setImageResource(icon);
        button.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            button.setTooltipText(text);
        } else {
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Toast.makeText(v.getContext(), text, Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
        button.setBackground(Glob.makeColorSelector(
                Color.parseColor(buttonBackground),
                Color.parseColor(buttonPressedBackground)
        ));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Element buttons do nothing unless the page is idle.
                if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) {
                    return;
                }

                // In tap-to-place mode the element is remembered and placed on the next tap
                if (Glob.elementsByTapping && func != 1 && func != 12 && func != 52 && func != 54 &&
                        infoBar != null && infoBarText != null && infoBarButton != null && text != null) {
                    // The unlocalised text is stored as the element name, and the info bar shows
                    // the translated name.
                    Glob.elementToPlace = text;
                    String localizedName = elemTranslateName(text);
                    showInfoBarButton();
                    infoBarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    infoBarText.setText(localizedName);
                    // The popup is shown only if it is not already open, so repeated selections
                    // just update its text.
                    if (!infoBar.isShowing()) {
                        infoBar.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
                    }
                    return;
                }

                switch (func) {
                    case 1:
                        menuCreateWire();
                        break;

                    case 2:
                        newCircuitElement("Gnd", true);
                        break;

                    case 3:
                        newCircuitElement("Resistor", true);
                        break;

                    case 4:
                        newCircuitElement("Capacitor", true);
                        break;

                    case 5:
                        newCircuitElement("Polarized capacitor", true);
                        break;

                    case 6:
                        newCircuitElement("Inductor", true);
                        break;

                    case 7:
                        newCircuitElement("VDC", true);
                        break;

                    case 8:
                        newCircuitElement("Vsin", true);
                        break;

                    case 9:
                        newCircuitElement("Vpulse", true);
                        break;

                    case 10:
                        newCircuitElement("IDC", true);
                        break;

                    case 11:
                        newCircuitElement("Textbox", true);
                        break;

                    case 12:
                        showImageDialog(5);
                        break;

                    case 13:
                        newCircuitElement("Diode", true);
                        break;

                    case 14:
                        newCircuitElement("Zener diode", true);
                        break;

                    case 15:
                        newCircuitElement("LED diode", true);
                        break;

                    case 16:
                        newCircuitElement("NPN", true);
                        break;

                    case 17:
                        newCircuitElement("PNP", true);
                        break;

                    case 18:
                        newCircuitElement("NMOS", true);
                        break;

                    case 19:
                        newCircuitElement("PMOS", true);
                        break;

                    case 20:
                        newCircuitElement("NJFET", true);
                        break;

                    case 21:
                        newCircuitElement("PJFET", true);
                        break;

                    case 22:
                        newCircuitElement("NOT gate", true);
                        break;

                    case 23:
                        newCircuitElement("AND gate", true);
                        break;

                    case 24:
                        newCircuitElement("NAND gate", true);
                        break;

                    case 25:
                        newCircuitElement("OR gate", true);
                        break;

                    case 26:
                        newCircuitElement("NOR gate", true);
                        break;

                    case 27:
                        newCircuitElement("XOR gate", true);
                        break;

                    case 28:
                        newCircuitElement("XNOR gate", true);
                        break;

                    case 29:
                        newCircuitElement("SR latch", true);
                        break;

                    case 30:
                        newCircuitElement("D flip-flop", true);
                        break;

                    case 31:
                        newCircuitElement("T flip-flop", true);
                        break;

                    case 32:
                        newCircuitElement("JK flip-flop", true);
                        break;

                    case 33:
                        newCircuitElement("Advanced opamp", true);
                        break;

                    case 34:
                        newCircuitElement("555 timer", true);
                        break;

                    case 35:
                        newCircuitElement("LM317", true);
                        break;

                    case 36:
                        newCircuitElement("LM337", true);
                        break;

                    case 37:
                        newCircuitElement("7805", true);
                        break;

                    case 38:
                        newCircuitElement("7905", true);
                        break;

                    case 39:
                        newCircuitElement("VCVS", true);
                        break;

                    case 40:
                        newCircuitElement("VCCS", true);
                        break;

                    case 41:
                        newCircuitElement("CCVS", true);
                        break;

                    case 42:
                        newCircuitElement("CCCS", true);
                        break;

                    case 43:
                        newCircuitElement("Potentiometer1", true);
                        break;

                    case 44:
                        newCircuitElement("Potentiometer2", true);
                        break;

                    case 45:
                        newCircuitElement("Transformer", true);
                        break;

                    case 46:
                        newCircuitElement("Switch SPST", true);
                        break;

                    case 47:
                        newCircuitElement("Switch SPDT", true);
                        break;

                    case 48:
                        newCircuitElement("Open push-button", true);
                        break;

                    case 49:
                        newCircuitElement("Closed push-button", true);
                        break;

                    case 50:
                        newCircuitElement("Relay SPST", true);
                        break;

                    case 51:
                        newCircuitElement("Relay SPDT", true);
                        break;

                    case 52:
                        showMiscMenu(v);
                        break;

                    case 53:
                        newCircuitElement("DC motor", true);
                        break;

                    case 54:
                        showICMenu(v);
                        break;

                    // Any unlisted code places a resistor.
                    default:
                        newCircuitElement("Resistor", true);
                        break;
                }
            }
        });
        elemToolbar.addView(button);
    }


    /**
     * Shows a popup of extra elements. Each item's visible title is the localised string, and its
     * condensed title holds the unlocalised element name.
     */
    public void showMiscMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenu().add(getResources().getString(R.string.Voltmeter)).setTitleCondensed("Voltmeter");
        popup.getMenu().add(getResources().getString(R.string.Ammeter)).setTitleCondensed("Ammeter");
        popup.getMenu().add(getResources().getString(R.string.Ohmmeter)).setTitleCondensed("Ohmmeter");
        popup.getMenu().add(getResources().getString(R.string.Oscilloscope)).setTitleCondensed("Oscilloscope");
        popup.getMenu().add(getResources().getString(R.string.Switched_source)).setTitleCondensed("Switched source");
        popup.getMenu().add(getResources().getString(R.string.IC_7_segment_display)).setTitleCondensed("7-segment display");
        popup.getMenu().add(getResources().getString(R.string.IC_7_segment_decoder)).setTitleCondensed("7-segment decoder");
        popup.getMenu().add(getResources().getString(R.string.Crossover)).setTitleCondensed("Crossover");
        popup.getMenu().add(getResources().getString(R.string.Crossover_2)).setTitleCondensed("Crossover 2");
        popup.getMenu().add(getResources().getString(R.string.Fuse)).setTitleCondensed("Fuse");
        popup.getMenu().add(getResources().getString(R.string.Speaker)).setTitleCondensed("Speaker");
        popup.getMenu().add(getResources().getString(R.string.Lamp)).setTitleCondensed("Lamp");
        popup.getMenu().add(getResources().getString(R.string.Opamp)).setTitleCondensed("Opamp");
        popup.getMenu().add(getResources().getString(R.string.SCR)).setTitleCondensed("SCR");
        popup.getMenu().add(getResources().getString(R.string.TRIAC)).setTitleCondensed("TRIAC");
        popup.getMenu().add(getResources().getString(R.string.Advanced_text)).setTitleCondensed("Advanced text");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String title = (String) item.getTitle();
                // In tap-to-place mode the condensed title, which is not localised, is stored as
                // the element to place.
                if (Glob.elementsByTapping && infoBar != null && infoBarText != null && infoBarButton != null &&
                    item.getTitleCondensed() != null) {
                    Glob.elementToPlace = item.getTitleCondensed().toString();
                    String localizedName = elemTranslateName(item.getTitleCondensed().toString());
                    infoBarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    infoBarText.setText(localizedName);
                    showInfoBarButton();
                    if (!infoBar.isShowing()) {
                        infoBar.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
                    }
                    return true;
                }
                // Outside tap-to-place mode, the item is chosen by comparing its visible title
                // with the same string resources used to build the menu. If two resources share
                // the same text, the earlier branch wins.
                if (title.equals(getResources().getString(R.string.IC_7_segment_display))) {
                    newCircuitElement("7-segment display", true);
                } else if (title.equals(getResources().getString(R.string.IC_7_segment_decoder))) {
                    newCircuitElement("7-segment decoder", true);
                } else if (title.equals(getResources().getString(R.string.Crossover))) {
                    newCircuitElement("Crossover", true);
                } else if (title.equals(getResources().getString(R.string.Crossover_2))) {
                    newCircuitElement("Crossover 2", true);
                } else if (title.equals(getResources().getString(R.string.Fuse))) {
                    newCircuitElement("Fuse", true);
                } else if (title.equals(getResources().getString(R.string.Speaker))) {
                    newCircuitElement("Speaker", true);
                } else if (title.equals(getResources().getString(R.string.Lamp))) {
                    newCircuitElement("Lamp", true);
                } else if (title.equals(getResources().getString(R.string.SCR))) {
                    newCircuitElement("SCR", true);
                } else if (title.equals(getResources().getString(R.string.TRIAC))) {
                    newCircuitElement("TRIAC", true);
                } else if (title.equals(getResources().getString(R.string.Ohmmeter))) {
                    newCircuitElement("Ohmmeter", true);
                } else if (title.equals(getResources().getString(R.string.Voltmeter))) {
                    newCircuitElement("Voltmeter", true);
                } else if (title.equals(getResources().getString(R.string.Ammeter))) {
                    newCircuitElement("Ammeter", true);
                } else if (title.equals(getResources().getString(R.string.Switched_source))) {
                    newCircuitElement("Switched source", true);
                } else if (title.equals(getResources().getString(R.string.Advanced_text))) {
                    newCircuitElement("Advanced text", true);
                } else if (title.equals(getResources().getString(R.string.Oscilloscope))) {
                    newCircuitElement("Oscilloscope", true);
                } else {
                    newCircuitElement("Opamp", true);
                }

                return true;
            }
        });

        popup.show();
    }

    public void showICMenu(final View v) {
        final PopupMenu ICMenu = new PopupMenu(this, v);
        // the display title is localized and the condensed title holds the library key. The
        // listener matches on the display title, so any suffix such as " 2" must be identical in
        // both places.
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_2_pin)).setTitleCondensed("Custom 2-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_2_pin) + " 2").setTitleCondensed("Custom 2-pin 2");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_2_pin) + " 3").setTitleCondensed("Custom 2-pin 3");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_diagonal)).setTitleCondensed("Custom diagonal");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_3_pin)).setTitleCondensed("Custom 3-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_4_pin)).setTitleCondensed("Custom 4-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_4_pin) + " 2").setTitleCondensed("Custom 4-pin 2");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_4_pin) + " 3").setTitleCondensed("Custom 4-pin 3");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_5_pin)).setTitleCondensed("Custom 5-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_5_pin) + " 2").setTitleCondensed("Custom 5-pin 2");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_6_pin)).setTitleCondensed("Custom 6-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_8_pin)).setTitleCondensed("Custom 8-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_10_pin)).setTitleCondensed("Custom 10-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_12_pin)).setTitleCondensed("Custom 12-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_14_pin)).setTitleCondensed("Custom 14-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_16_pin)).setTitleCondensed("Custom 16-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_opamp_1)).setTitleCondensed("Custom opamp 1");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_opamp_2)).setTitleCondensed("Custom opamp 2");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_opamp_3)).setTitleCondensed("Custom opamp 3");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_regulator)).setTitleCondensed("Custom regulator");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_element)).setTitleCondensed("Custom element");
        ICMenu.getMenu().add(getResources().getString(R.string.Web_Components)).setTitleCondensed("Web Components");

        ICMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                // every title is added as a String above, so the cast holds for items of this
                // menu.
                String title = (String) item.getTitle();
                // in tapping mode nothing is created here; the library key from the condensed
                // title is stored in Glob.elementToPlace and the info bar shows the name. Web
                // Components is excluded so it still opens its own menu.
                if (Glob.elementsByTapping &&
                        !title.equals(getResources().getString(R.string.Web_Components)) &&
                        infoBar != null && infoBarText != null && infoBarButton != null &&
                        item.getTitleCondensed() != null) {
                    Glob.elementToPlace = item.getTitleCondensed().toString();
                    String elemName = elemTranslateName(item.getTitleCondensed().toString());
                    infoBarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    infoBarText.setText(elemName);
                    showInfoBarButton();
                    // the info bar is shown only if hidden, so picking another element just
                    // updates its text.
                    if (!infoBar.isShowing()) infoBar.showAtLocation(mainLayout, Gravity.BOTTOM,0,0);

                    return true;
                }

                // the first matching branch wins, so two resource strings with the same text would
                // both create the first element.
                if (title.equals(getResources().getString(R.string.Custom_2_pin))) newCircuitElement("Custom 2-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_2_pin) + " 2")) newCircuitElement("Custom 2-pin 2", true);
                else if (title.equals(getResources().getString(R.string.Custom_2_pin) + " 3")) newCircuitElement("Custom 2-pin 3", true);
                else if (title.equals(getResources().getString(R.string.Custom_diagonal))) newCircuitElement("Custom diagonal", true);
                else if (title.equals(getResources().getString(R.string.Custom_3_pin))) newCircuitElement("Custom 3-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_4_pin))) newCircuitElement("Custom 4-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_4_pin) + " 2")) newCircuitElement("Custom 4-pin 2", true);
                else if (title.equals(getResources().getString(R.string.Custom_4_pin) + " 3")) newCircuitElement("Custom 4-pin 3", true);
                else if (title.equals(getResources().getString(R.string.Custom_5_pin))) newCircuitElement("Custom 5-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_5_pin) + " 2")) newCircuitElement("Custom 5-pin 2", true);
                else if (title.equals(getResources().getString(R.string.Custom_6_pin))) newCircuitElement("Custom 6-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_8_pin))) newCircuitElement("Custom 8-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_10_pin))) newCircuitElement("Custom 10-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_12_pin))) newCircuitElement("Custom 12-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_14_pin))) newCircuitElement("Custom 14-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_16_pin))) newCircuitElement("Custom 16-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_opamp_1))) newCircuitElement("Custom opamp 1", true);
                else if (title.equals(getResources().getString(R.string.Custom_opamp_2))) newCircuitElement("Custom opamp 2", true);
                else if (title.equals(getResources().getString(R.string.Custom_opamp_3))) newCircuitElement("Custom opamp 3", true);
                else if (title.equals(getResources().getString(R.string.Custom_regulator))) newCircuitElement("Custom regulator", true);
                else if (title.equals(getResources().getString(R.string.Custom_element))) newCircuitElement("Custom element", true);
                else if (title.equals(getResources().getString(R.string.Web_Components))) menuWebComponents();
                return true;
            }
        });
        ICMenu.show();
    }


    // creates a new circuit element from the library and places it into the circuit
    public Elem newCircuitElement(String elemNameInput, boolean saveCircuit) {

        // while an asynchronous placement is running, a second request is rejected with null;
        // corner placement and placing by tapping skip this guard.
        if (!Glob.cornerPlacement && !Glob.elementsByTapping && elementIsPlacing) return null;

        Pos pos = new Pos();
        Pos labelAbsPos1 = new Pos();
        Pos labelAbsPos2 = new Pos();

        // a running plot is stopped before the circuit changes.
        if (Glob.plot) stopSimulation();
        if (Glob.paramWindowIsShown) {
            hideParamWindow();
            Glob.paramWindowIsShown = false;
        }

        if (elemNameInput == null)  return null;


        // unselect all elements
        Glob.circuit.selectAllElements(false, false);

        // a name missing from the library gives null, and nothing has been created by that point.
        LibraryElement libraryElement = Glob.libraryElements.get(elemNameInput);
        if (libraryElement == null) return null;

        // create new element and its pins
        Elem elem = new Elem(this, elemNameInput);
        elem.newElementFromLibraryTemplate(libraryElement, false);

        // every "Custom…" template except "Custom element" gets setUserOrigin.
        if (elem.getName().startsWith("Custom")) {
            if (!elem.getName().equals("Custom element")) elem.setUserOrigin();
        }

        // set element position
        elem.setPosX(0);
        elem.setPosY(0);

        elem.createPins();
        elem.processAndPaintSubelements(null, false, true, true);


        // calculate the start position of the new element inside the visible scene, rounded to the grid of 100
        elem.getBounds(labelAbsPos1, labelAbsPos2, 1, false);
        float labelBoundLeft = labelAbsPos1.x;
        float labelBoundTop = labelAbsPos1.y;

        elem.getAllLabelsAbsBounds(labelAbsPos1, labelAbsPos2);
        // take the leftmost and topmost of the element bounds and all label bounds, so labels also
        // end up inside the visible scene.
        float labelMinX = (labelAbsPos1.x < labelBoundLeft) ? labelAbsPos1.x : labelBoundLeft;
        float labelMinY = (labelAbsPos1.y < labelBoundTop) ? labelAbsPos1.y : labelBoundTop;

        // Example: mShiftX = -250 and mScaleFactor = 2 give ceil(125) = 125. With labelMinX = -30
        // that is 125 + 30 + 50 = 205, and 205 / 100 = 2.05 rounds up to 3, so pos.x = 300. Only
        // absolute values are used, so a shift of +250 gives the same result.
        pos.x = (int) (100. * Math.ceil((Math.ceil(Math.abs(Glob.mShiftX) / Glob.mScaleFactor)+
                Math.abs(labelMinX) + 50.) / 100.));
        pos.y = (int) (100. * Math.ceil((Math.ceil(Math.abs(Glob.mShiftY) / Glob.mScaleFactor)+
                Math.abs(labelMinY) + 50.) / 100.));

        // in tapping mode the computed scene position is replaced by the gridded tap position.
        if (Glob.elementsByTapping) getGriddedMousePos(pos);

        else if (!Glob.cornerPlacement && !elem.getName().equals("Picture")) {
            // an empty circuit has nothing to overlap, so the element is placed at once at the
            // computed position.
            if (Glob.circuit.getCircuitElements() == null || Glob.circuit.getCircuitElements().size() == 0) {
                Glob.circuit.selectAllElements(false, false);
                elem.selectElement(true, true);
                Glob.circuit.setSelectionVariable();
                Glob.circuit.setEyeIcon();
                Glob.circuit.setPropertiesIcon();
            } else { // if the circuit has elements, look for a free space for the new element
                // the element stays hidden and outside the circuit list until the UI-thread part
                // of findElementPosition places it; the caller gets the element back before that
                // happens.
                elem.getMainCanvas().setVisibility(View.INVISIBLE);
                for (Sub subelem : elem.getSubelements()) {
                    subelem.getMainCanvas().setVisibility(View.INVISIBLE);
                }
                // the element is hidden until findElementPosition has placed it
                findElementPosition(elem, pos, saveCircuit);
                // the steps below (adding to the list, junctions, undo) run later inside
                // findElementPosition, so returning here keeps them from running twice.
                return elem;
            }
        }

        elem.selectElement(true, true);
        Glob.circuit.setSelectionVariable();
        Glob.circuit.setEyeIcon();
        Glob.circuit.setPropertiesIcon();
        elem.setPosition(pos);

        elem.addToCircuitList();
        // add new pins to junctions
        elem.addPinsToJunctions();
        Glob.circuit.findCrossections(elem);

        Glob.circuit.programAfterPossibleNodesChange();

        Glob.circuit.bringJunctionsToFront();
        // the page size is left unchanged for corner placement, pictures and tapping mode.
        if (!Glob.cornerPlacement && !elem.getName().equals("Picture") && !Glob.elementsByTapping) Glob.circuit.updatePageSize(false, false);
        if (saveCircuit) {
            Glob.circuit.undoSavestate();
            Glob.circuit.setCircuitChanged(true);
        }

        return elem;
    }


    // set the new circuit element to the first free space - without overlap with any other element
    public void findElementPosition(final Elem elem, final Pos position, final boolean saveCircuit) {

        // this is cleared only by the UI-thread runnable or the catch below; while it is set,
        // newCircuitElement rejects new elements in the default placement mode.
        elementIsPlacing = true;

        // the progress bar is shown only for circuits with more than 50 elements. Any bar still
        // attached is removed first, so at most one is in the frame.
        if (Glob.circuit.getCircuitElements().size() > 50) {
            // Create a new ProgressBar
            if (progressBar != null && progressBar.getParent() != null) {
                mainFrame.removeView(progressBar);
                progressBar = null;
            }
            progressBar = new ProgressBar(MainActivity.this, null, android.R.attr.progressBarStyleLarge);
            progressBar.setIndeterminate(true);
            // Set layout parameters (width, height, gravity)
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    Glob.dp(100), Glob.dp(100)
            );
            layoutParams.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(layoutParams);
            mainFrame.addView(progressBar);
            progressBar.setVisibility(View.VISIBLE);
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // a one-element array works as an out parameter that the inner runnable can read.
                // It starts as "" so the equals("yes") checks never meet null.
                String[] freeSpaceIsVisibleOutput = new String[1];
                freeSpaceIsVisibleOutput[0] = "";
                // the search runs off the UI thread. The result goes through the shared field
                // freePosition and is only read inside runOnUiThread.
                freePosition = Glob.circuit.findFreeSpace(elem, freeSpaceIsVisibleOutput);

                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressBar != null && progressBar.getParent() != null) {
                                mainFrame.removeView(progressBar);
                                progressBar = null;
                            }
                            // when no free space is found, the position computed by the caller is
                            // kept.
                            if (freePosition != null) {
                                position.x = freePosition.x; // new position
                                position.y = freePosition.y;
                            }
                            // unselect all elements
                            Glob.circuit.selectAllElements(false, false);
                            elem.selectElement(true, true);
                            Glob.circuit.setSelectionVariable();
                            Glob.circuit.setEyeIcon();
                            Glob.circuit.setPropertiesIcon();

                            elem.setPosition(position);
                            elem.getMainCanvas().setVisibility(View.VISIBLE);
                            for (Sub subelem : elem.getSubelements()) {
                                subelem.getMainCanvas().setVisibility(View.VISIBLE);
                            }
                            // pictures get their rotation and flip reset and are not added to the
                            // circuit list or junctions. Undo is saved only in "Normal" mode,
                            // whatever saveCircuit says.
                            if (elem.getName().equals("Picture")) {
                                elem.setRotation(0);  // reset rotation for pictures
                                elem.setFlip(false);
                                elem.processAndPaintSubelements(null, false, false,false);

                                Glob.circuit.getMainCanvas().invalidate();

                                if (Glob.mode.equals("Normal")) {
                                    Glob.circuit.undoSavestate();
                                    Glob.circuit.setCircuitChanged(true);
                                }

                                // "yes" from the search selects updatePageSize(true, true); any
                                // other value selects (false, false).
                                if (freeSpaceIsVisibleOutput != null && freeSpaceIsVisibleOutput.length == 1 &&
                                        freeSpaceIsVisibleOutput[0].equals("yes")) Glob.circuit.updatePageSize(true, true);
                                else Glob.circuit.updatePageSize(false, false);
                            } else {
                                elem.addToCircuitList();
                                // add new pins to junctions
                                elem.addPinsToJunctions();
                                Glob.circuit.findCrossections(elem);
                                Glob.circuit.programAfterPossibleNodesChange();
                                Glob.circuit.bringJunctionsToFront();
                                if (freeSpaceIsVisibleOutput != null && freeSpaceIsVisibleOutput.length == 1 &&
                                        freeSpaceIsVisibleOutput[0].equals("yes")) Glob.circuit.updatePageSize(true, true);
                                else Glob.circuit.updatePageSize(false, false);

                                if (saveCircuit) {
                                    Glob.circuit.undoSavestate();
                                    Glob.circuit.setCircuitChanged(true);
                                }
                            }
                            // placement is complete, so the next element may be placed.
                            elementIsPlacing = false;
                        }
                    });
                } catch (Exception e) {
                    elementIsPlacing = false;
                    if (Glob.circuit != null) Glob.circuit.writeLog("MainActivity", "Exception 1 in findElementPosition()");
                }
            }
        });
        thread.start();

    }


    // find position for paste from Clipboard
    public void findElementPositionForPaste() {

        elementIsPlacing = true;


        if (Glob.circuit.getCircuitElements().size() > 50) {
            // Create a new ProgressBar
            if (progressBar != null && progressBar.getParent() != null) {
                mainFrame.removeView(progressBar);
                progressBar = null;
            }
            progressBar = new ProgressBar(MainActivity.this, null, android.R.attr.progressBarStyleLarge);
            progressBar.setIndeterminate(true);
            // Set layout parameters (width, height, gravity)
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Glob.dp(100), Glob.dp(100));
            layoutParams.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(layoutParams);
            mainFrame.addView(progressBar);
            progressBar.setVisibility(View.VISIBLE);
        }

        // the clipboard elements stay hidden while the free space is being searched.
        for (Elem elem : Glob.circuit.getClipboard()) {
            elem.hideCanvases();
            for (Sub subelem : elem.getSubelements()) {
                subelem.getMainCanvas().setVisibility(View.INVISIBLE);
            }
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String[] freeSpaceIsVisibleOutput = new String[1];
                freeSpaceIsVisibleOutput[0] = "";
                // calculate the free space position for the clipboard elements
                freePosition = Glob.circuit.findFreeSpaceForPaste(freeSpaceIsVisibleOutput, "clipboard");

                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressBar != null && progressBar.getParent() != null) {
                                mainFrame.removeView(progressBar);
                                progressBar = null;
                            }
                            Pos newPos = new Pos();

                            for (Elem tempElement : Glob.circuit.getClipboard()) {
                                // a new element is built for each clipboard entry, and the entry
                                // is only read from. This lets the same clipboard be pasted again.
                                Elem elem = new Elem(MainActivity.this, tempElement.getName());
                                elem.cloneFromElement(tempElement, false, false, false);
                                if (elem.getName().toString().equals("Custom element")) elem.setCustomLibraryConstant();
                                elem.setPosX(0);
                                elem.setPosY(0);

                                // pins are created and joined to junctions in the base
                                // orientation. The clipboard rotation and flip are applied after
                                // addPinsToJunctions.
                                elem.setRotation(0);  // original rotation and flip of clipboard will set later
                                elem.setFlip(false);
                                if (elem.isWire()) elem.setWirePointsFromSub();
                                elem.createPins();
                                elem.processAndPaintSubelements(null, false,true,true);

                                // freePosition is an offset added to every element, so the pasted
                                // group keeps its layout. Example: an element at (200, 100) with
                                // freePosition (1000, 400) lands at (1200, 500).
                                if (freePosition != null) { // original position plus new free space position
                                    newPos.x = tempElement.getPosX() + freePosition.x;
                                    newPos.y = tempElement.getPosY() + freePosition.y;
                                } else {
                                    // otherwise keep the original position
                                    newPos.x = tempElement.getPosX();
                                    newPos.y = tempElement.getPosY();
                                }
                                elem.setPosition(newPos);
                                elem.addToCircuitList();
                                // add new pins to junctions
                                elem.addPinsToJunctions();
                                elem.rotate(tempElement.getRotation(),false);
                                if (tempElement.getFlip()) elem.flip(false);
                                Glob.circuit.findCrossections(elem);
                                Glob.circuit.bringJunctionsToFront();

                                // only a single pasted element becomes selected; a group is left
                                // unselected.
                                if (Glob.circuit.getClipboard() != null && Glob.circuit.getClipboard().size() == 1) {
                                    elem.selectElement(true, true);
                                    Glob.circuit.setSelectionVariable();
                                    Glob.circuit.setEyeIcon();
                                    Glob.circuit.setPropertiesIcon();
                                }
                            }
                            // the nodes are recomputed once after all elements are added. A paste
                            // always saves an undo state.
                            Glob.circuit.programAfterPossibleNodesChange();
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);

                            Glob.checkProgram("Menu Paste");

                            // same rule as for one element, but the paste variant of the page size
                            // update is used.
                            if (freeSpaceIsVisibleOutput != null && freeSpaceIsVisibleOutput.length == 1 &&
                                    freeSpaceIsVisibleOutput[0].equals("yes")) Glob.circuit.updatePageSizeForPaste(true, true);
                            else Glob.circuit.updatePageSizeForPaste(false, false);


                            elementIsPlacing = false;
                        }
                    });
                } catch (Exception e) {
                    // if posting to the UI thread fails, the flag is reset so later placements are
                    // not blocked.
                    elementIsPlacing = false;
                    if (Glob.circuit != null) Glob.circuit.writeLog("MainActivity", "Exception 1 in findElementPositionForPaste()");
                }
            }
        });
        thread.start();

    }

    /**
     * Places copies of the loaded elements into the circuit. The free spot is found on a
     * background thread, and all element and view work then runs on the UI thread. Nothing happens
     * when no elements are loaded or when a placement is still running.
     */
    public void findElementPositionForMenu() {
        if (Glob.circuit.getLoadedElements().size() == 0) return;
        if (elementIsPlacing) return;
        if (Glob.plot) stopSimulation();
        if (Glob.paramWindowIsShown) { hideParamWindow(); Glob.paramWindowIsShown = false; }

        Glob.circuit.freeFloatingElementsList();

        Glob.circuit.selectAllElements(false, false); // deselect all first
        // This flag is cleared only at the end of the UI-thread block or in the catch below. Until
        // one of them runs, every later call returns at the check above.
        elementIsPlacing = true; // prevent doing this again while in progress
        
        // if many elements, show progress bar in center of screen
        if (Glob.circuit.getCircuitElements().size() > 50) {
            if (progressBar != null && progressBar.getParent() != null) { mainFrame.removeView(progressBar); progressBar = null; } // just in case
            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge); 
            progressBar.setIndeterminate(true);            
            FrameLayout.LayoutParams par = new FrameLayout.LayoutParams(Glob.dp(100.0F), Glob.dp(100.0F));
            par.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(par);
            mainFrame.addView(progressBar); // need to remove later!
            progressBar.setVisibility(View.VISIBLE);
        }
        
        // hide all canvases
        for (Elem el : Glob.circuit.getLoadedElements()) {
            el.hideCanvases(); // hides canvases in Elem
            for (Sub sub : el.getSubelements()) sub.getMainCanvas().setVisibility(View.INVISIBLE);
        }
                
        final Thread t = new Thread(new Runnable() { public void run() {            
            // A one-element array lets the inner Runnable hand it to findFreeSpaceForPaste as an
            // out value and read it afterwards. Only an exact "yes" extends the page size below.
            String[] freeSpaceIsVisibleOutput = {""}; //empty
            
            // The offset puts the first loaded element on the gridded tap point. For example, a
            // tap at (300, 200) with the first element at (20, 40) gives an offset of (280, 160),
            // so that element lands at (300, 200).
            if (Glob.elementsByTapping) { // check exceptional cases
                freePosition = new Pos();
                Pos tapPos = new Pos(); getGriddedMousePos(tapPos);    
                Pos zeroPos = Glob.circuit.firstElementPosition(Glob.circuit.getLoadedElements());
                if (zeroPos != null) { freePosition.x = tapPos.x - zeroPos.x; freePosition.y = tapPos.y - zeroPos.y; } // shift by position of first element
                else freePosition = tapPos;
            }

            else if (Glob.cornerPlacement) { // check exceptional cases
                freePosition = new Pos();
                // The elements go 100 past the corner on each axis, so a corner at (500, 80) gives
                // an offset of (600, 180). With no corner the offset is zero and the loaded
                // positions are kept.
                Pos corner = Glob.circuit.findCornerPosition(Glob.circuit.getLoadedElements());
                if (corner != null) { freePosition.x = corner.x + 100; freePosition.y = corner.y + 100; }
                else { freePosition.x = 0; freePosition.y = 0; }
            }
            
            else {
                // If this returns null, the loop below places each element at its loaded position
                // unchanged.
                freePosition = Glob.circuit.findFreeSpaceForPaste(freeSpaceIsVisibleOutput, "loaded");
            }
            
            try {
                runOnUiThread(new Runnable() { public void run() {                    
                    
                    // get rid of progress bar
                    if (progressBar != null && progressBar.getParent() != null) { mainFrame.removeView(progressBar); progressBar = null; } // just in case                    
                    
                    // One Pos is reused, and its coordinates are overwritten for each element.
                    Pos p = new Pos();
                    for (Elem orig : Glob.circuit.getLoadedElements()) {
                        Elem el = new Elem(MainActivity.this, orig.getName());

                        el.cloneFromElementMenu(orig); // clone settings from the loaded element

                        if (el.getName().toString().equals("Custom element")) el.setCustomLibraryConstant();

                        // Pins are created at the origin, unrotated and unflipped. The element's
                        // own rotation and flip are applied only after it is positioned, listed
                        // and joined to junctions. Keep this order so that orientation is applied
                        // once, at the final position.
                        el.setPosX(0); el.setPosY(0); // temp pos while creating pins, will set later
                        el.setRotation(0); // temporarily, to create pins in right orientation
                        el.setFlip(false); // temporary flip, in case paste was flipped
                        
                        if (el.isWire()) el.setWirePointsFromSub();
                        el.createPins();
                        el.processAndPaintSubelements(null, false, true, true);

                        if (freePosition != null) {
                            // For example, a loaded position of (40, 60) with an offset of (200,
                            // 100) gives (240, 160).
                            p.x = orig.getPosX() + freePosition.x; // shift by the found free position
                            p.y = orig.getPosY() + freePosition.y;
                        }
                        else { p.x = orig.getPosX(); p.y = orig.getPosY(); }
                        el.setPosition(p); // recalculate pin positions with position
                        el.addToCircuitList();
                        
                        el.addPinsToJunctions();
                        
                        el.rotate(orig.getRotation(), false); // rotate to actual rotation
                                                                        
                        // now flip if needed
                        if (orig.getFlip()) el.flip(false);
                        
                        // This runs per element, after its pins are joined, so each crossing check
                        // sees every element placed so far.
                        Glob.circuit.findCrossections(el); // find if element is crossing a wire
                        
                        Glob.circuit.bringJunctionsToFront(); // to bring them above wires
                        
                        // Only a single loaded element is left selected. A multi-element placement
                        // stays deselected, as it was set before the thread started.
                        if (Glob.circuit.getLoadedElements() != null && Glob.circuit.getLoadedElements().size() == 1) {
                            el.selectElement(true, true);
                            Glob.circuit.setSelectionVariable(); Glob.circuit.setEyeIcon(); Glob.circuit.setPropertiesIcon(); // to update hints
                        }
                    }
                    // The node update, the undo state and the changed flag run once after all
                    // elements are placed, not once per element.
                    Glob.circuit.programAfterPossibleNodesChange();
                    Glob.circuit.undoSavestate();
                    Glob.circuit.setCircuitChanged(true);
                    Glob.checkProgram("Menu Paste");
                    
                    // check if need to extend page size
                    if (freeSpaceIsVisibleOutput != null && freeSpaceIsVisibleOutput.length == 1 && freeSpaceIsVisibleOutput[0].equals("yes")) Glob.circuit.updatePageSizeForPaste(true, true);
                    else Glob.circuit.updatePageSizeForPaste(false, false);
                                        
                    elementIsPlacing = false;
                }});
            } catch (Exception e) { elementIsPlacing = false; if (Glob.circuit != null) Glob.circuit.writeLog("MainActivity", "Exception 1 in findElementPositionForMenu()"); }
        }}); t.start();
    }


    // after showing or hiding elem or sim bar, must update canvases and refresh
    public void showElemBar() {
        // GONE releases the bar's layout space, so canvas sizes must be recomputed.
        elemToolbar.setVisibility(View.VISIBLE);
        Glob.circuit.updateCanvasSizes();
        mainLayout.invalidate();
     }
    
    public void hideElemBar() {
        elemToolbar.setVisibility(View.GONE);
        Glob.circuit.updateCanvasSizes();
        mainLayout.invalidate();
    }
    
    /**
     * Wire creation starts only from the idle page, and it always begins at CREATE_START.
     */
    public void menuCreateWire() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Glob.circuit.setState(Circuit.PageState.PAGE_WIRE);
        Glob.createState = Glob.CreateState.CREATE_START;
    }

    public void menuSelect() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Glob.circuit.setState(Circuit.PageState.PAGE_SELECTION);
        Glob.createState = Glob.CreateState.CREATE_START;
    }
    
    public void menuSelectAll() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Glob.circuit.selectAllElements(true, false);
        hideParamWindow();
        Glob.paramWindowIsShown = false;
    }
    
    public void menuAbout() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }    

    //
    // Props and Settings    
    //

    public void menuProperties() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Intent intent = new Intent(this, PropertiesActivity.class);
        startActivity(intent);
    }    

    public void menuTools() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Intent intent = new Intent(this, ToolsActivity.class);
        startActivity(intent);
    }
 
    public void menuAppSettings() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Intent intent = new Intent(this, AppSettingsActivity.class);
        startActivity(intent);
    }
    
    public void menuExport() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        menuExportPermissions();
    }
    
    /**
     * The permission depends on the API level: none before M, READ_MEDIA_IMAGES from 33,
     * READ_EXTERNAL_STORAGE from 29, and WRITE_EXTERNAL_STORAGE otherwise. Export starts here only
     * when the permission is already granted. Otherwise only the request with code 910 is made.
     */
    public void menuExportPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // before Marshmallow no runtime permission
            Glob.externalStorageIsPermitted = true;
            Intent intent = new Intent(MainActivity.this, ExportActivity.class);
            startActivityForResult(intent, 14);
        }
        
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The permission is named by a string literal, not a Manifest constant.
            if (ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.READ_MEDIA_IMAGES"}, 910);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, ExportActivity.class);
                startActivityForResult(intent, 14);
            }
        }            
        
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 910);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, ExportActivity.class);
                startActivityForResult(intent, 14);
            }
        }            

        else {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 910);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, ExportActivity.class);
                startActivityForResult(intent, 14);
            }
        }  
    }    
    
    public void menuGraphElements() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Glob.circuit.graphElements();
    }
    
    public void showImageDialog(int requestCode) {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        // permissions first
        showImageDialogPermissions(requestCode);       
    }
    
    /**
     * The same requestCode is used for the permission request and for the image activity result.
     */
    public void showImageDialogPermissions(int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // before Marshmallow no runtime permission
            Glob.externalStorageIsPermitted = true;
            Intent intent = new Intent(MainActivity.this, InsertImageActivity.class);
            startActivityForResult(intent, requestCode);
        }
        
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.READ_MEDIA_IMAGES"}, requestCode);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, InsertImageActivity.class);
                startActivityForResult(intent, requestCode);
            }
        }            
        
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, InsertImageActivity.class);
                startActivityForResult(intent, requestCode);
            }
        }            

        else {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, InsertImageActivity.class);
                startActivityForResult(intent, requestCode);
            }
        }  
    }
    
    
    /**
     * The intent is built before the selection check. With nothing selected, no activity starts.
     * Only the first selected element decides the type, and any name starting with "Custom" counts
     * as Custom.
     */
    public void showModelDialog(int requestCode, String model) {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Intent intent = new Intent(MainActivity.this, InsertModelActivity.class);
        intent.putExtra("TYPE", model);
        if (Glob.circuit.getSelectedElements() == null || Glob.circuit.getSelectedElements().size() == 0) return;
        Elem el = (Elem) Glob.circuit.getSelectedElements().get(0);
        if (el != null && el.getName().startsWith("Custom")) intent.putExtra("ELEMTYPE", "Custom");
        else intent.putExtra("ELEMTYPE", "Native");
        startActivityForResult(intent, requestCode); 
    }
    
    public void showCustomDialog(int requestCode, String model) {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        // Code 11 is the picture path, which needs storage permission first.
        if (requestCode == 11) { showCustomDialogPermissions(requestCode, model); return; }
        
        Intent intent = new Intent(MainActivity.this, SetCustomActivity.class);
        intent.putExtra("TYPE", model);
        // Codes 9, 10, 15 and 16 map to named requests. Every other code falls through to
        // "Picture".
        if (requestCode == 9) intent.putExtra("REQUESTCODE", "Symbol");
        else if (requestCode == 10) intent.putExtra("REQUESTCODE", "Subcircuit");
        else if (requestCode == 15) intent.putExtra("REQUESTCODE", "CustomSymbol");
        else if (requestCode == 16) intent.putExtra("REQUESTCODE", "Parameters");
        else intent.putExtra("REQUESTCODE", "Picture");
        startActivityForResult(intent, requestCode);
    }

    public void showCustomDialogPermissions(int requestCode, String model) {
        // The model is kept in a field, since the permission request carries only the request
        // code.
        pictureRequestType = model;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // before Marshmallow no runtime permission
            Glob.externalStorageIsPermitted = true;
            Intent intent = new Intent(MainActivity.this, SetCustomActivity.class);
            intent.putExtra("TYPE", model);
            intent.putExtra("REQUESTCODE", "Picture");
            startActivityForResult(intent, requestCode);
        }

        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.READ_MEDIA_IMAGES"}, requestCode);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, SetCustomActivity.class);
                intent.putExtra("TYPE", model);
                intent.putExtra("REQUESTCODE", "Picture");
                startActivityForResult(intent, requestCode);
            }
        }            
        
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, SetCustomActivity.class);
                intent.putExtra("TYPE", model);
                intent.putExtra("REQUESTCODE", "Picture");
                startActivityForResult(intent, requestCode);
            }
        }            

        else {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, SetCustomActivity.class);
                intent.putExtra("TYPE", model);
                intent.putExtra("REQUESTCODE", "Picture");
                startActivityForResult(intent, requestCode);
            }
        }  
    }

    
    public void showAdvancedObjectDialog() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Intent i = new Intent(MainActivity.this, AdvancedObjectActivity.class);
        startActivityForResult(i, 13); 
    }
    
    public void menuWebComponents() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Intent i = new Intent(MainActivity.this, WebComponentsActivity.class);
        startActivityForResult(i, 12); 
    }

    public void menuWebDatabase() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Intent i = new Intent(MainActivity.this, WebDatabaseActivity.class);
        startActivityForResult(i, 8); 
    }
    
    //
    // Simulation
    //
    
    public boolean checkForGround() {
        // This matches the exact name "Gnd" only.
        boolean grd = false;
        for (Elem el : Glob.circuit.getCircuitElements()) if (el.getName().equals("Gnd")) { grd = true; break; }
        return grd;
    }

    public void menuSimulation(View v) {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        // Only Book mode refuses to run without a ground.
        if (Glob.mode.equals("Book") && !checkForGround()) { // no ground
            Toast.makeText(MainActivity.this, getResources().getString(R.string.Nothing_to_simulate), Toast.LENGTH_SHORT).show();
        }
        else {
            // Continuous plotting toggles pause or offers resume when resume mode is on, and
            // otherwise runs directly. Continuous alone shows the run menu, plot alone runs once,
            // and neither shows the run menu.
            if (Glob.continuous && Glob.plot) {
                if (Glob.resumeMode) {
                    if (!Glob.plotPauseForResume) {
                        // While paused the button shows the misc icon, using the black variant for
                        // the Dark theme. A missing theme setting counts as Light.
                        Glob.plotPauseForResume = true; //pause
                        if (mainActivityPrefs.getString("App theme", "Light").equals("Dark")) playButton.setImageResource(R.drawable.ic_elem_misc_black);
                        else playButton.setImageResource(R.drawable.ic_elem_misc);
                    }
                    else showResumeMenu(v); //ask to resume
                } else menuRun();
            } else if (Glob.continuous) showSimulationMenu(v); // Run, Run/Show All
            else if (Glob.plot) menuRunOnce();
            else showSimulationMenu(v); // Run, Run/Show All
        }
    }

    public void showSimulationMenu(View v) { 
        PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
        popupMenu.getMenu().add(getResources().getString(R.string.Run));
        popupMenu.getMenu().add(getResources().getString(R.string.Run_and_Show_All));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {                
                String title = (String) item.getTitle();
                // Any title other than Run means Run and Show All.
                if (title.equals(getResources().getString(R.string.Run))) { menuRun(); }
                else { menuRunOnce(); }
                return true;
            }
        });
        popupMenu.show();
    }

    public void showResumeMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
        popupMenu.getMenu().add(getResources().getString(R.string.Run));
        popupMenu.getMenu().add(getResources().getString(R.string.Stop));
        popupMenu.getMenu().add(getResources().getString(R.string.Run_and_Show_All));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(final MenuItem item) {
                final String title = (String)item.getTitle();
                if (title.equals(getResources().getString(R.string.Run))) {
                    // Clearing the pause flag resumes plotting, and the button goes back to the
                    // pause icon.
                    Glob.plotPauseForResume = false;
                    if (mainActivityPrefs.getString("App theme", "Light").equals("Dark")) playButton.setImageResource(R.drawable.ic_media_pause_black);
                    else playButton.setImageResource(R.drawable.ic_media_pause);                    
                }
                else if (title.equals(getResources().getString(R.string.Stop))) stopSimulation();
                else { stopSimulation(); menuRunOnce(); }
                return true;
            }
        });

        popupMenu.show();
        
    }


    public void menuEditSubelement(View v) {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        
        // A press while either window is open only closes it. The edit dialog needs another press.
        if (Glob.paramWindowIsShown || Glob.speedWindowIsShown) { // hide one or the other
            if (Glob.paramWindowIsShown) { hideParamWindow(); Glob.paramWindowIsShown = false; }
            if (Glob.speedWindowIsShown) { hideSpeedWindow(); Glob.speedWindowIsShown = false; }
        }
        else {
            if (Glob.circuit.getSelectedSubelement() != null) {
                SubEditDialog editParameters = new SubEditDialog();
                editParameters.show(getSupportFragmentManager(), "Label properties"); //subelements
            }
            else {
                // With zero or several elements selected, the speed window is shown instead.
                if (Glob.circuit.getSelectedElements().size() == 1) showElementParametersMenu((Elem) Glob.circuit.getSelectedElements().get(0), v);
                else { showSpeedWindow(); Glob.speedWindowIsShown = true; }
            }
        }
    }

/**
 * Activity hosting the circuit editor. This part builds the element parameter popup and handles
 * its clicks.
 */
        // *********************** ELEMENT PROPERTIES **********************************************************************

        // Method for showing element's parameters menu
        public void showElementParametersMenu(Elem elem, View v) {
            // Check for oscilloscope reassignment
            if( elem != null && elem.getName() != null && elem.getName().equals("Oscilloscope") && Glob.mode != null && Glob.mode.equals("Normal") &&
                Glob.circuit != null && Glob.checkForElement("Oscilloscope") && !Glob.circuit.oscilloscopesAreValid() ) {
                // When an oscilloscope's node assignments no longer match the circuit, only the
                // repair dialog is shown and the parameter menu is not built.
                OscilloscopesRepairDialog dialog = new OscilloscopesRepairDialog();
                dialog.setTitle(getResources().getString(R.string.Oscilloscope));
                dialog.setMessage(getResources().getString(R.string.The_assignments_of_circuit_nodes_changed_Do_you_want_to_repair_the_node_assignment_in_the_oscilloscopes));
                dialog.show(getSupportFragmentManager(), "Text Dialog Tag");
            return;
            }

            PopupMenu menu = new PopupMenu(MainActivity.this, v);

            // Translate the menu item
            String translated_name = elem.getName();
            // Resource names cannot begin with a digit, so such element names get an "IC_" prefix
            // before lookup. An empty name skips the prefix test.
            if( translated_name.length()>0 && Character.isDigit( translated_name.charAt(0) ) ) {
                translated_name = "IC_" + translated_name; // IC names cannot begin with a digit
            }
            // Resource identifiers allow only letters, digits and underscores. For example
            // "7-segment display" becomes "IC_7_segment_display" and "LED diode" becomes
            // "LED_diode".
            translated_name = translated_name.replaceAll(" ", "_");
            translated_name = translated_name.replaceAll("-", "_");
            // getIdentifier returns 0 when no string resource has this name; the element's own
            // name is then shown untranslated.
            int resource_id = getResources().getIdentifier(translated_name, "string", getPackageName());
            if( resource_id != 0 ) {
                try {
                    translated_name = getString(resource_id);
                }
                catch ( Resources.NotFoundException e) {
                    translated_name = elem.getName();
                }
            }
            else {
                translated_name = elem.getName();
            }
            // A custom name replaces the translated title only when the active sub text is longer
            // than one character and a customName value exists.
            if( elem != null && elem.getActiveSubText()!=null && elem.getActiveSubText().length()>1 ) { // Use the custom name if one is set
                String custom_name = elem.getCustomParameterByType("customName", "value");
                if( custom_name != null ) {
                    translated_name = custom_name;
                }
            }
            // The first item is the element title. It gets no condensed title, unlike all the
            // items added after it.
            menu.getMenu().add(translated_name);

            Sub sub = null;
            String text = "";
            // The main settings sub may be missing. The Vpulse check below then relies only on the
            // global flags.
            Sub settings_sub = Glob.settings.getSubOfName("Main");

            // Create an element menu
            Iterator<Sub> it = elem.getSubelements().iterator();
            while( it.hasNext() ) {
                sub = it.next();
                // Only numeric and text parameters become menu items; other sub elements are
                // skipped.
                if( sub.isParam() || sub.isTextParam() ) {

                    // Set the parameter name
                    // Sub name can be translated into other languages here:
                    String translated_sub_name = sub.getName().toString();
                    // Only the visible label changes. The condensed title still holds "Picture",
                    // which is what the click handler matches.
                    if( translated_sub_name != null && translated_sub_name.equals("Picture") && ( elem.getName().equals("LED diode") || elem.getName().equals("Lamp") ) ) {
                        translated_sub_name = "Color of effects";
                    }
                    else if( translated_sub_name != null && translated_sub_name.equals("Picture")  && ( elem.getName().equals("Ohmmeter") || elem.getName().equals("Voltmeter") || elem.getName().equals("Ammeter") || elem.getName().equals("7-segment display") ) ) {
                        translated_sub_name = "Digit color";
                    }
                    else if( translated_sub_name != null && translated_sub_name.equals("Color") && elem.getName().equals("Custom 2-pin 3") ) {
                        Sub tmp_sub = elem.getSubOfType("symbol");
                        if( tmp_sub == null ) {
                            continue;
                        }
                        String symbol = tmp_sub.getValue().toString();
                        if( symbol != null && symbol.equals("LED-small-sym") ) {
                            translated_sub_name = "Color of effects";
                        }
                        else {
                            continue;
                        }
                    }

                    // Translate
                    translated_sub_name = subTranslateName(translated_sub_name);
                    // Two spaces separate the parameter label from its value, the same as in the
                    // setting items added further down.
                    text = translated_sub_name + "  ";

                    // Add parameter to the menu
                    if( sub.isParam() ) {
                        // Rise and fall of a pulse source are greyed while switches or voltages
                        // are preserved or preservation is forced in the main settings. The item
                        // is still added with its condensed title, so it stays clickable.
                        if( ( Glob.preserveSwitches() || (Glob.preserveVoltages==true)  || (settings_sub != null && settings_sub.getForcePreserve().toString().equals("yes"))  ) &&
                                (elem.getName().equals("Vpulse") && (sub.getName().toString().equals("Rise") || sub.getName().toString().equals("Fall")) )  ) {
                            menu.getMenu().add( Html.fromHtml("<font color=\"#aaaaaa\">" + text  +  sub.getValue().toString() + " " + sub.getUnit().toString().trim() + "</font>") )
                                    .setTitleCondensed(sub.getName().toString());
                        }
                        else {
                            menu.getMenu().add( Html.fromHtml(text  +  sub.getValue().toString() + " " + sub.getUnit().toString().trim()) )
                                    .setTitleCondensed(sub.getName().toString());
                        }
                    }
                    else if( sub.isTextParam() ) {
                        String param_text = sub.getValue().toString();
                        if( elem.getName().startsWith("Custom") && sub.getName().toString().equals("Subcircuit") ) {
                            // Long values are cut to 12 characters plus an ellipsis. For example
                            // "ABCDEFGHIJKLMNOP" becomes "ABCDEFGHIJKL...".
                            if( param_text != null && param_text.length() > 12 ) {
                                param_text = param_text.substring(0, 12) + "...";
                            }
                        }
                        else if( elem.getName().equals("Advanced text") && sub.getName().toString().equals("Text") ) {
                            if( param_text!=null && param_text.length() > 12 ) {
                                param_text = param_text.substring(0,12) + "...";
                                // Line breaks are removed only from text that was cut. Shorter
                                // text keeps its line breaks.
                                param_text = param_text.replace("\n","").replace("\r","");
                            }
                        }
                        else if( elem.getName().equals("Oscilloscope") &&
                                (   sub.getName().toString().equals("X") ||
                                    sub.getName().toString().equals("Y1") ||
                                    sub.getName().toString().equals("Y2") ||
                                    sub.getName().toString().equals("Y3")
                                )   ) {
                            if( param_text != null && param_text.length() > 12 ) {
                                param_text = param_text.substring(0, 12) + "...";
                            }
                        }
                        else if( elem.getName().equals("Oscilloscope") &&
                                (   sub.getName().toString().equals("X label") ||
                                        sub.getName().toString().equals("Y label") ||
                                        sub.getName().toString().equals("X unit") ||
                                        sub.getName().toString().equals("Y unit")
                                )   ) {
                            if( param_text != null && param_text.length() > 12 ) {
                                param_text = param_text.substring(0, 12) + "...";
                            }
                        }
                        else if( elem.getName().equals("Oscilloscope") &&  sub.getName().toString().equals("Data") ) {
                            if( param_text != null && param_text.length() > 12 ) {
                                param_text = param_text.substring(0, 12) + "...";
                            }
                        }
                        else if( elem.getName().equals("Custom element") && sub.getName().toString().equals("Symbol") ) {
                            if( param_text != null && param_text.length() > 12 ) {
                                param_text = param_text.substring(0, 12) + "...";
                            }
                            // The symbol string uses "~" and "|" as separators; they are shown as
                            // spaces.
                            param_text = param_text.replace("~"," ").replace("|"," ");
                        }
                        // At most one slash is stripped: a leading one, or otherwise a trailing
                        // one. For example "/lib/x" becomes "lib/x", "x/" becomes "x", and "/x/"
                        // becomes "x/".
                        if( param_text != null && param_text.startsWith("/") ) {
                            param_text = param_text.substring(1);
                        }
                        else if( param_text != null && param_text.endsWith("/") ) {
                            param_text = param_text.substring(0, param_text.length()-1 );
                        }
                        // The X scale of the oscilloscope is never offered in this menu.
                        if( elem.getName().equals("Oscilloscope") && sub.getName().toString().equals("X scale") ) {
                            continue; // Don't add to menu
                        }
                        menu.getMenu().add( text + param_text ).setTitleCondensed(sub.getName().toString());
                    }
                }
            }

            // Add other menu items
            String temp_string = "";
            // The LED setting items are shown for LED diodes and for the custom two-pin element
            // drawn with the small LED symbol, matching the "Color" rule above.
            if( elem.getName().equals("LED diode") || elem.getName().equals("Custom 2-pin 3") ) {
                boolean show_led_menu_items = false;
                if( elem.getName().equals("LED diode") ) {
                    show_led_menu_items = true;
                }
                else {
                    Sub tmp_sub = elem.getSubOfType("symbol");
                    if( tmp_sub != null ) {
                        String symbol = tmp_sub.getValue().toString();
                        if( symbol != null && symbol.equals("LED-small-sym") ) {
                            show_led_menu_items = true;
                        }
                    }
                }
                if( show_led_menu_items ) {
                    // These items display the current global flags as "yes" or "no". Their
                    // condensed titles are the fixed keys the click handler checks.
                    temp_string = "no";
                    if (Glob.ledDisableBreak == true) {
                        temp_string = "yes";
                    }
                    menu.getMenu().add(getResources().getString(R.string.Disable_LED_break) + "  " + temp_string)
                            .setTitleCondensed("Disable LED break");

                    temp_string = "no";
                    if (Glob.automaticLighting == true) {
                        temp_string = "yes";
                    }
                    menu.getMenu().add(getResources().getString(R.string.Automatic_lighting) + "  " + temp_string)
                            .setTitleCondensed("Automatic lighting");
                }
            }

            if( elem.getName().equals("Lamp") ) {
                    temp_string = "no";
                    if (Glob.automaticLighting == true) {
                        temp_string = "yes";
                    }
                    menu.getMenu().add(getResources().getString(R.string.Automatic_lighting) + "  " + temp_string)
                            .setTitleCondensed("Automatic lighting");
            }

            if( elem.getName().equals("Switch SPST") ||
                elem.getName().equals("Switch SPDT") ||
                elem.getName().equals("Open push-button") ||
                elem.getName().equals("Closed push-button") ||
                elem.getName().equals("Switched source") ) {

                menu.getMenu().add( getResources().getString( R.string.Switch_toggle ) ).setTitleCondensed( "Switch toggle" );

            }
            // Custom element parameters come after the per-element items and before "Edit" and
            // "Add to menu", which always close the menu.
            addCustomElementParamsToMenu(elem, menu);
            menu.getMenu().add( getResources().getString(R.string.Edit) ).setTitleCondensed("Edit");
            menu.getMenu().add( getResources().getString(R.string.Add_to_menu) ).setTitleCondensed("Add to menu");

            menu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The listener works on the first selected element at click time, not on
                        // the element the menu was built for. With no circuit or an empty
                        // selection the click is consumed and nothing happens.
                        if( Glob.circuit == null || Glob.circuit.getSelectedElements() == null || Glob.circuit.getSelectedElements().size() == 0 ) {
                            return true;
                        }
                        Elem elem = null;
                        elem = Glob.circuit.getSelectedElements().get(0);
                        // Every item except the header carries the untranslated parameter or
                        // action name as its condensed title, so the branches below match on
                        // stable English keys while the visible title may be translated, truncated
                        // or greyed.
                        String param_name = (String)item.getTitleCondensed();

                        // Order matters in this chain: the first matching branch wins. "Custom
                        // element" with "Symbol" must stay above the general "Custom" prefix test,
                        // or it would open dialog 9 instead of 15.
                        if( elem.getName().equals("Picture") && param_name!=null && param_name.equals("File") ) {
                            showImageDialog(6);
                        }
                        else if( elem.getName().equals("Diode") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "Diode");
                        }
                        else if( elem.getName().equals("LED diode") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "LED");
                        }
                        else if( elem.getName().equals("Zener diode") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "Zener");
                        }
                        else if( elem.getName().equals("NPN") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "NPN");
                        }
                        else if( elem.getName().equals("PNP") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "PNP");
                        }
                        else if( elem.getName().equals("NMOS") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "NMOS");
                        }
                        else if( elem.getName().equals("PMOS") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "PMOS");
                        }
                        else if( elem.getName().equals("NJFET") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "NJFET");
                        }
                        else if( elem.getName().equals("PJFET") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "PJFET");
                        }
                        else if( elem.getName().equals("Custom element") && param_name!=null && param_name.equals("Symbol") ) {
                            showCustomDialog(15, elem.getName());
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("Symbol") ) {
                            showCustomDialog(9, elem.getName());
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("Subcircuit") ) {
                            showCustomDialog(10, elem.getName());
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("Picture") ) {
                            showCustomDialog(11, elem.getName());
                        }
                        else if( elem.getName().equals("LED diode") && param_name!=null && param_name.equals("Picture") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            dialog.setElement(elem);
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("Lamp") && param_name!=null && param_name.equals("Picture") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            dialog.setElement(elem);
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("7-segment display") && param_name!=null && param_name.equals("Picture") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            dialog.setElement(elem);
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("Ohmmeter") && param_name!=null && param_name.equals("Picture") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            dialog.setElement(elem);
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( (elem.getName().equals("Voltmeter") || elem.getName().equals("Ammeter")) && param_name!=null && param_name.equals("Picture") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            dialog.setElement(elem);
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( ( elem.getName().equals("Voltmeter") || elem.getName().equals("Ammeter") ) && param_name!=null && param_name.equals("Mode") ) {
                            Sub sub = elem.getSubOfName("Mode");
                            if( sub != null ) {
                                // The radio dialog writes the chosen entry into the given sub as
                                // its value. The array sets the only values the user can pick.
                                String[] array = new String[]{"RMS", "Mean", "Min", "Max", "Instantaneous"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( ( elem.getName().equals("Voltmeter") || elem.getName().equals("Ammeter") ) && param_name!=null && param_name.equals("Averaging") ) {
                            Sub sub = elem.getSubOfName("Averaging");
                            if( sub != null ) {
                                String[] array = new String[]{"1", "5", "10", "15", "20", "30", "50", "100", "500"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( ( elem.getName().equals("Voltmeter") || elem.getName().equals("Ammeter") ) && param_name!=null && param_name.equals("Indicator") ) {
                            Sub sub = elem.getSubOfName("Indicator");
                            if( sub != null ) {
                                String[] array = new String[]{"On", "Off"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( ( elem.getName().equals("Voltmeter") || elem.getName().equals("Ammeter") || elem.getName().equals("Ohmmeter") ) && param_name!=null && param_name.equals("Precision") ) {
                            Sub sub = elem.getSubOfName("Precision");
                            if( sub != null ) {
                                String[] array = new String[]{"2", "3", "4"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( elem.getName().equals("Custom 2-pin 3") && param_name!=null && param_name.equals("Color") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            dialog.setElement(elem);
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("Advanced text") && param_name!=null && param_name.equals("Text") ) {
                            showAdvancedObjectDialog();
                        }
                        else if( elem.getName().equals("Advanced text") && param_name!=null && param_name.equals("Background color") ) { // Background color
                            ColorSubDialog dialog = new ColorSubDialog();
                            dialog.setElement(elem);
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Y1") ) {
                            showVariableSetting("Y1");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Y2") ) {
                            showVariableSetting("Y2");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Y3") ) {
                            showVariableSetting("Y3");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("X") ) {
                            showVariableSetting("X");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Y scale") ) {
                            Sub sub = elem.getSubOfName("Y scale");
                            if( sub != null ) {
                                String[] array = new String[]{"Linear", "Logarithmic"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Grid lines") ) {
                            Sub sub = elem.getSubOfName("Grid lines");
                            if( sub != null ) {
                                String[] array = new String[]{"On", "Off"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Line style") ) {
                            Sub sub = elem.getSubOfName("Line style");
                            if( sub != null ) {
                                String[] array = new String[]{"Solid", "Dotted"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Data") ) {
                            showOscilloscopeData();
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Grid line color") ) {
                            // Oscilloscope colors pass their own sub so the color dialog edits
                            // that color rather than the element's default one.
                            ColorSubDialog dialog = new ColorSubDialog();
                            Sub sub = elem.getSubOfName("Grid line color");
                            dialog.setElement(elem);
                            dialog.setSubElement( sub );
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Numeric precision") ) {
                            Sub sub = elem.getSubOfName("Numeric precision");
                            if( sub != null ) {
                                String[] array = new String[]{"2", "3", "4", "5", "6", "7"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Axes") ) {
                            Sub sub = elem.getSubOfName("Axes");
                            if( sub != null ) {
                                String[] array = new String[]{"On", "Off"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Axis line color") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            Sub sub = elem.getSubOfName("Axis line color");
                            dialog.setElement(elem);
                            dialog.setSubElement( sub );
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Y1 color") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            Sub sub = elem.getSubOfName("Y1 color");
                            dialog.setElement(elem);
                            dialog.setSubElement( sub );
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Y2 color") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            Sub sub = elem.getSubOfName("Y2 color");
                            dialog.setElement(elem);
                            dialog.setSubElement( sub );
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Y3 color") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            Sub sub = elem.getSubOfName("Y3 color");
                            dialog.setElement(elem);
                            dialog.setSubElement( sub );
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( ( elem.getName().equals("LED diode") || elem.getName().equals("Custom 2-pin 3") ) && param_name!=null && param_name.equals("Disable LED break") ) {
                            // The LED break and lighting choices edit the global "Main" settings
                            // sub. The dialog type, not the sub, selects which setting is written.
                            Sub sub = Glob.settings.getSubOfName("Main");
                            if( sub != null ) {
                                String[] array = new String[]{"yes", "no"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("Disable LED break");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( ( elem.getName().equals("LED diode") || elem.getName().equals("Custom 2-pin 3") ) && param_name!=null && param_name.equals("Automatic lighting") ) {
                            Sub sub = Glob.settings.getSubOfName("Main");
                            if( sub != null ) {
                                String[] array = new String[]{"yes", "no"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("Automatic lighting");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( ( elem.getName().equals("Lamp") ) && param_name!=null && param_name.equals("Automatic lighting") ) {
                            Sub sub = Glob.settings.getSubOfName("Main");
                            if( sub != null ) {
                                String[] array = new String[]{"yes", "no"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("Automatic lighting");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( ( elem.getName().equals("Switch SPST") ||
                                   elem.getName().equals("Switch SPDT") ||
                                   elem.getName().equals("Open push-button") ||
                                   elem.getName().equals("Closed push-button") ||
                                   elem.getName().equals("Switched source")
                                ) && param_name!=null && param_name.equals("Switch toggle") ) {
                            elem.toggleSwitch();
                        }
                        else if( param_name!=null && param_name.equals("Edit") ) {
                            showCustomDialog(16, elem.getName());
                        }
                        else if( param_name!=null && param_name.equals("Add to menu") ) {
                            addElementToMenu(elem);
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("Diode model") ) {
                            showModelDialog(7, "Diode");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("Zener diode model") ) {
                            showModelDialog(7, "Zener");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("LED model") ) {
                            showModelDialog(7, "LED");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("NPN transistor model") ) {
                            showModelDialog(7, "NPN");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("PNP transistor model") ) {
                            showModelDialog(7, "PNP");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("Digital technology") ) {
                            showModelDialog(7, "Digital");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("NMOS transistor model") ) {
                            showModelDialog(7, "NMOS");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("PMOS transistor model") ) {
                            showModelDialog(7, "PMOS");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("NJFET model") ) {
                            showModelDialog(7, "NJFET");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("PJFET model") ) {
                            showModelDialog(7, "PJFET");
                        }
                        else if( elem.getName().equals("Custom element") && param_name!=null && param_name.startsWith("Switch element")
                            && Glob.mode.equals("Normal") ) {
                            // Replacing an element is only allowed when the page is idle and
                            // something is still selected; otherwise the click is consumed without
                            // effect.
                            if( Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE ||
                                Glob.circuit.getSelectedElements() == null || Glob.circuit.getSelectedElements().size() == 0
                                ) {
                                return true;
                            }
                            // A running simulation is stopped before the element is swapped, so
                            // the plot does not keep stepping the old circuit.
                            if( Glob.plot == true ) {
                                stopSimulation();
                            }

                            // Title of the element that follows the "Switch element" prefix
                            String menu_item_name = param_name.substring(14).trim();
                            if( menu_item_name.equals("") ) {
                                return true;
                            }
                            if( Glob.internalDirectoryIsWriteable(MainActivity.this, Glob.LOADED_ELEMENTS_DIRECTORY) == false ) {
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
                                return true;
                            }
                            // The download directory is wiped and recreated, in that order, so
                            // only files from this download are in it. Each failure shows a
                            // message and ends the click without starting a download.
                            File fdel = new File(MainActivity.this.getFilesDir(), Glob.LOADED_ELEMENTS_DIRECTORY);
                            if( Glob.deleteDirectoryRecursively(fdel) == false ) {
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_deleting_internal_directory), Toast.LENGTH_SHORT).show();
                                return true;
                            }
                            if( fdel.mkdirs() == false ) {
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
                                return true;
                            }
                            // These fields are the inputs of the download task started below and
                            // must all be set before it runs.
                            webComponentType = "Switch";
                            webComponentFilename = "";
                            webComponentTitle = menu_item_name;
                            webComponentAddresses = new String[2];
                            // The component list file is always the first address and the first
                            // local file.
                            webComponentAddresses[0] = HTTP_ROOT_MENU + "listcomponentsmenu.txt";
                            webComponentAddresses[1] = HTTP_ROOT_MENU +  webComponentFilename;
                            webComponentDownloadedFiles = new String[2];
                            // No separator is inserted here, so these local paths match the
                            // directory recreated above only when the directory constant starts
                            // with one.
                            webComponentDownloadedFiles[0] = getFilesDir().getPath() + Glob.LOADED_ELEMENTS_DIRECTORY + "/listcomponentsmenu.txt";
                            webComponentDownloadedFiles[1] = getFilesDir().getPath() + Glob.LOADED_ELEMENTS_DIRECTORY + "/" + webComponentFilename;
                            // The task is given this activity, which holds the fields set just
                            // above.
                            new DownloadElementTask(MainActivity.this).execute("not_used");
                        }
                        else {
                            // Any key not handled above, including plain numeric and text
                            // parameters, opens the generic parameter window.
                            showWindowOfParamName(elem, param_name);
                        }

                        return true;

                    }
                });

            // All items and the listener are in place before the menu is shown.
            menu.show();

        }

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

    public void menuRunOnce()
    {
        // While a run is active (Glob.plot), the check is skipped, so stopping is never blocked by
        // the repair dialog. When the dialog is shown, no simulation state is touched.
        if ((Glob.mode != null) && Glob.mode.equals("Normal") && !Glob.plot && (Glob.circuit != null)
                && (Glob.checkForElement("Oscilloscope")) && !Glob.circuit.oscilloscopesAreValid()) {
            // If there are oscilloscopes in the Schematic, check if they have valid node numbers assigned.
            // If there is something to repair, ask the user!
            final MainActivity.OscilloscopesRepairDialog myDialog = new MainActivity.OscilloscopesRepairDialog();
            myDialog.setTitle(getResources().getString(R.string.Oscilloscope));
            myDialog.setMessage(getResources().getString(R.string.The_assignments_of_circuit_nodes_changed_Do_you_want_to_repair_the_node_assignment_in_the_oscilloscopes));
            myDialog.show(getSupportFragmentManager(), "Text Dialog Tag");
        }
        else {
            Glob.plotPause = false;
            Glob.plotPauseForResume = false;

            // The same menu action starts a run when none is active and stops the running one
            // otherwise.
            if (!Glob.plot) {
                stopTimer();
                Glob.circuit.deselectNode();

                Sub mainSimSub = Glob.settings.getSubOfName("Main");
                // Single run: continuous stays false. This differs from menuRun, which sets it
                // before the branch.
                Glob.continuous = false;
                Glob.simulationError = false;
                Glob.errorOutput = null;
                Glob.plotBitmapHasGraphs = false;
                Glob.valueChanged = false;
                Glob.simulationRestart = false;
                Glob.endCycle = true;
                Glob.endLoadingCycle = true;
                Glob.runSpice = true;
                Glob.spiceFinished = true;   // Only when Spice is finished, an other start is valid.
                Glob.stopCreatingNetlist = false;
                Glob.plotCanvasInvalidate = false;
                Glob.mainCanvasInvalidate = false;
                Glob.autoTimesWereSet = false;
                Glob.autoStopTime = 0.0f;
                // A single run always starts at time 0, even without auto timing. menuRun uses the
                // configured start time instead.
                Glob.transTimer = 0.0f;
                Glob.transStopIsChanged = false;
                Glob.transStopIsChangedDuringStop = false;
                Glob.spiceIsRunningAfterTransStopChanged = false;
                Glob.spiceStartedAfterTransStopChanged = false;
                Glob.spiceIsRunningAfterWheelChanged = false;
                Glob.spiceStartedAfterWheelChanged = false;
                Glob.paramWheelShifted = false;
                Glob.effectsTimer = 0;

                for (Elem el : Glob.circuit.getCircuitElements()) {
                    el.setRestartEffects(true);
                    el.setNewEffects(false);

                    // Fuses are returned to sub 1 with output 0 and redrawn, so a state from the
                    // previous run does not carry over into the new one.
                    if (el.getName().equals("Fuse")) {
                        el.setActiveSub(1);
                        el.setOutputNumber(0.0f);
                        el.getMainCanvas().invalidate();
                    }
                }

                // Set the stopping time for transient simulation if auto timing is active.
                if (mainSimSub.getAutoTime().toString().equals("yes")) {
                    // A non-positive period means no sine source was found. Auto timing is then
                    // switched off for this run and the configured stop time applies.
                    float maxperiod = Glob.circuit.getMaxPeriod();
                    if (maxperiod > 0.0f) {
                        // Worked example: a largest period of 0.02 s gives an automatic stop time
                        // of 0.04 s.
                        Glob.autoStopTime = 2.0f * maxperiod;  // Simulate for two AC periods.
                        Glob.autoTimesWereSet = true;
                    } else {  // The circuit has no sine inputs!
                        Glob.autoStopTime = 0.0f;
                        Glob.autoTimesWereSet = false;
                    }
                }

                // Both timers start at 1, not 0.
                Glob.plotTimer = 1;
                Glob.indicatorTimer = 1;
                Glob.pdataBuf = null;    // Clear data buffer
                Glob.pdataIn = null;
                Glob.pdataOut = null;
                Glob.pdataCopy = null;
                Glob.resetMainFrame = false;

                // Both conditions are read only at start. Toggling the plot menu item during a run
                // has no effect until the next start.
                if (Glob.circuit.isSomethingToPlot() && Glob.showPlotCanvas) {
                    if (Glob.circuit.isActiveCursor1()) {
                        showCursor1();
                    } else {
                        hideCursors1();
                    }
                    if (Glob.circuit.isActiveCursor2()) {
                        showCursor2();
                    } else {
                        hideCursors2();
                    }
                    showPlotCanvas(true);
                    Glob.drawPlot = true;
                } else {  // Plot canvas should not be shown and then also not cursors
                    hidePlotCanvas();
                    hideCursors1();
                    hideCursors2();
                    Glob.drawPlot = false;
                }

                Glob.plot = true; // Set this later! Because of Plotcanvas.
                startTimer(); // Start plot timer

                if (mainActivityPrefs.getString("App theme","Light").equals("Dark")) {
                    playButton.setImageResource(R.drawable.ic_media_pause_black);
                } else {
                    playButton.setImageResource(R.drawable.ic_media_pause);
                }

            } else {
                stopSimulation();
            }

            // Runs on both start and stop.
            Glob.circuit.updatePageSize(true, true);

        }

    }



    public void menuRun()
    {
        if ((Glob.mode != null) && Glob.mode.equals("Normal") && !Glob.plot && (Glob.circuit != null)
                && (Glob.checkForElement("Oscilloscope")) && !Glob.circuit.oscilloscopesAreValid()) {
            // If there are oscilloscopes in the Schematic, check if they have valid node numbers assigned.
            // If there is something to repair, ask the user!
            final MainActivity.OscilloscopesRepairDialog myDialog = new MainActivity.OscilloscopesRepairDialog();
            myDialog.setTitle(getResources().getString(R.string.Oscilloscope));
            myDialog.setMessage(getResources().getString(R.string.The_assignments_of_circuit_nodes_changed_Do_you_want_to_repair_the_node_assignment_in_the_oscilloscopes));
            myDialog.show(getSupportFragmentManager(), "Text Dialog Tag");
        }
        else {
            Glob.plotPause = false;
            Glob.plotPauseForResume = false;
            // Set before the branch, so it is also true when this call stops a running simulation.
            Glob.continuous = true;

            if (!Glob.plot) {
                stopTimer();
                Glob.circuit.deselectNode();

                Sub mainSimSub = Glob.settings.getSubOfName("Main");
                Glob.simulationError = false;
                Glob.errorOutput = null;
                Glob.plotBitmapHasGraphs = false;
                Glob.valueChanged = false;
                Glob.simulationRestart = false;
                Glob.endCycle = true;
                Glob.endLoadingCycle = true;
                Glob.runSpice = true;
                Glob.spiceFinished = true;  // Only when Spice is finished, an other start is valid.
                Glob.stopCreatingNetlist = false;
                Glob.plotCanvasInvalidate = false;
                Glob.mainCanvasInvalidate = false;
                Glob.autoTimesWereSet = false;
                Glob.autoStopTime = 0.0f;
                Glob.transStopIsChanged = false;
                Glob.transStopIsChangedDuringStop = false;
                Glob.spiceIsRunningAfterTransStopChanged = false;
                Glob.spiceStartedAfterTransStopChanged = false;
                Glob.spiceIsRunningAfterWheelChanged = false;
                Glob.spiceStartedAfterWheelChanged = false;
                Glob.paramWheelShifted = false;
                Glob.effectsTimer = 0;

                for (Elem el : Glob.circuit.getCircuitElements()) {
                    el.setRestartEffects(true);
                    el.setNewEffects(false);

                    if (el.getName().equals("Fuse")) {
                        el.setActiveSub(1);
                        el.setOutputNumber(0.0f);
                        el.getMainCanvas().invalidate();
                    }
                }


                // If no auto timing set the start and stopping time for transient simulation.
                if (mainSimSub.getAutoTime().toString().equals("no")) {
                    Glob.transTimer = Glob.atof(mainSimSub.getTransStart().toString());
                } else {  // Perform auto timing
                    float maxperiod = Glob.circuit.getMaxPeriod();
                    if (maxperiod > 0.0f) {
                        // Auto timing with a sine source always starts at 0 and stops after two
                        // periods of the largest one.
                        Glob.transTimer = 0.0f;
                        Glob.autoStopTime = 2.0f * maxperiod;  // Simulate for two AC periods.
                        Glob.autoTimesWereSet = true;
                    } else {  // The circuit has no sine inputs! So the configured start time is used.
                        Glob.transTimer = Glob.atof(mainSimSub.getTransStart().toString());
                        Glob.autoStopTime = 0.0f;
                        Glob.autoTimesWereSet = false;
                    }
                }

                Glob.plotTimer = 1;
                Glob.indicatorTimer = 1;
                Glob.pdataBuf = null;    // Clear data buffer
                Glob.pdataIn = null;
                Glob.pdataOut = null;
                Glob.pdataCopy = null;
                Glob.resetMainFrame = false;

                // In continuous mode, the cursors are hidden whatever their active state, in both
                // branches below.
                hideCursors1();
                hideCursors2();

                if (Glob.circuit.isSomethingToPlot() && Glob.showPlotCanvas) {
                    showPlotCanvas(true);
                    hideCursors1();
                    hideCursors2();
                    Glob.drawPlot = true;
                } else {  // Plot canvas should not be shown and then also not cursors
                    hidePlotCanvas();
                    hideCursors1();
                    hideCursors2();
                    Glob.drawPlot = false;
                }

                Glob.plot = true;  // Set this later! Because of Plotcanvas.

                startTimer(); // Start plot timer

                if (mainActivityPrefs.getString("App theme","Light").equals("Dark")) {
                    playButton.setImageResource(R.drawable.ic_media_pause_black);
                } else {
                    playButton.setImageResource(R.drawable.ic_media_pause);
                }

            } else {
                stopSimulation();
            }

            Glob.circuit.updatePageSize(true, true);

        }

    }



    public void menuShowHidePlot()
    {
        // Menu item 8 is both the checkbox and the stored state. This only flips
        // Glob.showPlotCanvas; the canvas itself is shown or hidden at the next start.
        if (actionMenu.findItem(8).isChecked()) {    // The Plotcanvas should be hidden.
            Glob.showPlotCanvas = false;
            actionMenu.findItem(8).setChecked(false);
        } else {
            Glob.showPlotCanvas = true;
            actionMenu.findItem(8).setChecked(true);
        }
    }



    public void menuSendToBack()
    {
        // Reordering is allowed only when the page is idle and something is selected. A running
        // simulation is stopped first.
        if (Glob.circuit.getState() == Circuit.PageState.PAGE_IDLE) {
            if ((Glob.circuit.getSelectedElements() != null) && (Glob.circuit.getSelectedElements().size() != 0)) {
                if (Glob.plot) stopSimulation();

                for (Elem el : Glob.circuit.getSelectedElements()) {
                    el.bringCanvasesToBack();

                    if (Glob.circuit.getCircuitElements().contains(el)) {
                        // The contains() guard matters because indexOf() returns -1 for an absent
                        // element, and remove(-1) would throw. An element not in the list is still
                        // inserted at index 0.
                        int elindex = Glob.circuit.getCircuitElements().indexOf(el);
                        Glob.circuit.getCircuitElements().remove(elindex);
                    }
                    // The loop inserts each selected element at index 0, so the last element of
                    // the selection ends up backmost. The relative order of the selection is
                    // reversed.
                    Glob.circuit.getCircuitElements().add(0, el); // Send elements to back in array of elements.
                    for (Sub su : el.getSubelements()) Glob.sendViewToBack(su.getMainCanvas());
                }
                Glob.circuit.getMainCanvas().invalidate();

                // The element order changed, so this is treated as a possible change of nodes.
                Glob.circuit.programAfterPossibleNodesChange();

                // Undo state and the changed flag are recorded only in "Normal" mode.
                if ((Glob.mode != null) && Glob.mode.equals("Normal")){
                    Glob.circuit.undoSavestate();
                    Glob.circuit.setCircuitChanged(true);
                }

                Glob.circuit.deselectNode();
            }
        }
    }



    public void menuBringToFront()
    {
        if (Glob.circuit.getState() == Circuit.PageState.PAGE_IDLE) {
            if ((Glob.circuit.getSelectedElements() != null) && (Glob.circuit.getSelectedElements().size() != 0)) {
                if (Glob.plot) stopSimulation();

                for (Elem el : Glob.circuit.getSelectedElements()) {
                    el.bringCanvasesToFront();

                    if (Glob.circuit.getCircuitElements().contains(el)) {
                        int elindex = Glob.circuit.getCircuitElements().indexOf(el);
                        Glob.circuit.getCircuitElements().remove(elindex);
                    }
                    // Appending keeps the selection order, so the last selected element ends up
                    // frontmost.
                    Glob.circuit.getCircuitElements().add(el); // Send elements to front in array of elements.
                    for (Sub su : el.getSubelements()) su.getMainCanvas().bringToFront();  // Send all subelements of an element to front, independently of their canvases.
                }

                Glob.circuit.programAfterPossibleNodesChange();

                // Junctions are raised after the elements, so they stay drawn above the elements
                // just brought to front.
                Glob.circuit.bringJunctionsToFront();
                Glob.circuit.getMainCanvas().invalidate();

                // Unlike menuSendToBack, there is no null check here; Glob.mode must be set before
                // this runs.
                if (Glob.mode.equals("Normal")) {
                    Glob.circuit.undoSavestate();
                    Glob.circuit.setCircuitChanged(true);
                }
            }
        }
    }



    public void menuCut()
    {
        if ((Glob.circuit.getState() == Circuit.PageState.PAGE_IDLE) && (Glob.circuit.getSelectedElements() != null)
                && (Glob.circuit.getSelectedElements().size() != 0)) {
            if (Glob.plot) stopSimulation();

            if (Glob.paramWindowIsShown) {
                hideParamWindow();
                Glob.paramWindowIsShown = false;
            }

            // The selection is copied before it is deleted, so the clipboard holds the cut
            // elements.
            Glob.circuit.copySelectedElementsToClipboard();
            Glob.circuit.deleteSelectedElements();

            Glob.circuit.programAfterPossibleNodesChange();

            Glob.circuit.undoSavestate();
            Glob.circuit.setCircuitChanged(true);

            Glob.circuit.deselectNode();

            Glob.checkProgram("Menu Cut");
        }
    }



    public void menuCopy()
    {
        if (Glob.circuit.getState() == Circuit.PageState.PAGE_IDLE) {
            Glob.circuit.copySelectedElementsToClipboard();
        } else {
            // Nothing is checked when the page is not idle.
            return;
        }

        Glob.checkProgram("Menu Copy");
    }



    public void menuPaste()
    {
        if ((Glob.circuit.getState() == Circuit.PageState.PAGE_IDLE) && (Glob.circuit.getClipboard().size() != 0)) {
            // A second paste cannot start while an element is still being placed.
            if ((Glob.circuit.getState() == Circuit.PageState.PAGE_IDLE) && !elementIsPlacing) {

                if (Glob.plot) stopSimulation();

                if (Glob.paramWindowIsShown) {
                    hideParamWindow();
                    Glob.paramWindowIsShown = false;
                }

                Pos dropPos = new Pos();
                Glob.circuit.freeFloatingElementsList();
                // Deselecting first leaves only the pasted elements selected by the placing loop.
                Glob.circuit.selectAllElements(false, false); // Deselect all elements

                findElementPositionForPaste();  // Start the repetition loop for a paste process.
            }
        }
    }






    public void menuShowNames()
    {
        Glob.circuit.showHideNames(true);
    }



    public void menuHideNames()
    {
        Glob.circuit.showHideNames(false);
    }



    public void menuShowValues()
    {
        Glob.circuit.showHideValues(true);
    }



    public void menuHideValues()
    {
        Glob.circuit.showHideValues(false);
    }



    public void menuResetView()
    {
        Glob.circuit.updatePageSize(false, false);
    }



    public void menuResCalc()
    {
        final Intent resItent =  new Intent(MainActivity.this, ResCalcActivity.class);
        // REORDER_TO_FRONT brings an already open calculator to the front instead of stacking a
        // second instance.
        resItent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(resItent);
    }



    public void menuAlwaysDownloadBook()
    {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // Menu item 26 mirrors the stored "yes"/"no" string. commit() writes synchronously, so the
        // value is stored before the method returns.
        if (!actionMenu.findItem(26).isChecked()) {
            editor.putString("Always download web book", "yes");
            actionMenu.findItem(26).setChecked(true);
        } else {
            editor.putString("Always download web book", "no");
            actionMenu.findItem(26).setChecked(false);
        }

        editor.commit();
    }



    public void copyFileFromAssets(File path, String copyName, String assetName)
    {
        final AssetManager assetManager = getAssets();
        final File copyFile = new File(path, copyName);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Copies when the file is missing or the version string is numerically higher than the
        // stored "LastInstalledVersion". The default 0.0 makes a first run always copy. The
        // comparison is on floats, so "2.10" parses as 2.1 and counts as lower than "2.9".
        // R.string.version must parse as a float, or parseFloat throws.
        if (!copyFile.exists() || (Float.parseFloat(getString(R.string.version)) >
                                   sharedPreferences.getFloat("LastInstalledVersion", 0.0f)))
        {
            InputStream stream = null;

            try {
                stream = assetManager.open(assetName);
                // The buffer is sized from available() and filled by a single read(), so the asset
                // is written out in one piece.
                final byte[] buffer = new byte[stream.available()];
                stream.read(buffer);
                final FileOutputStream dataStream = new FileOutputStream(copyFile);
                dataStream.write(buffer);
                dataStream.close();
            }
            catch (IOException e) {
                // Failures are only logged; the caller gets no result and cannot tell whether the
                // copy happened.
                Glob.circuit.writeLog("MainActivity", "IOException in copyFileFromAssets()");
            }
            catch (SecurityException e) {
                Glob.circuit.writeLog("MainActivity", "SecurityException in copyFileFromAssets()");
            }

            // The input stream is closed outside the first try, so it is also closed after a
            // caught IOException or SecurityException.
            try {
                if (stream != null) stream.close();
            }
            catch (IOException e) {
                Glob.circuit.writeLog("MainActivity", "IOException in copyFileFromAssets()");
            }
        }
    }



    public void copyFileFromAssetsOnlyNonexistent(File path, String copyName, String assetName, boolean alwaysCopy)
    {
        final AssetManager assetManager = getAssets();
        final File copyFile = new File(path, copyName);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // alwaysCopy overwrites an existing file; without it, an existing file is never replaced.
        // The version check of copyFileFromAssets does not apply here.
        if (!copyFile.exists() || alwaysCopy) {
            InputStream stream = null;

            try {
                stream = assetManager.open(assetName);
                final byte[] buffer = new byte[stream.available()];
                stream.read(buffer);
                final FileOutputStream dataStream = new FileOutputStream(copyFile);
                dataStream.write(buffer);
                dataStream.close();
            }
            catch (IOException e) {
                // The log texts name copyFileFromAssets(), so log lines from both copy methods
                // look the same.
                Glob.circuit.writeLog("MainActivity", "IOException in copyFileFromAssets()");
            }
            catch (SecurityException e) {
                Glob.circuit.writeLog("MainActivity", "SecurityException in copyFileFromAssets()");
            }

            try {
                if (stream != null) stream.close();
            }
            catch (IOException e) {
                Glob.circuit.writeLog("MainActivity", "IOException in copyFileFromAssets()");
            }
        }
    }





    public void menuTakeScreenshot()
    {
        // Below API 23 permissions are granted at install, so no request is made.
        if (Build.VERSION.SDK_INT < 23) {
            Glob.externalStorageIsPermitted = true;
            menuTakeScreenshotAfterPermissions();
        } else if (Build.VERSION.SDK_INT >= 33) {  // Since Android 13 there are more granular media permissions.
            int permission1 = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_MEDIA_IMAGES);
            if (permission1 != PackageManager.PERMISSION_GRANTED) {
                // All three branches use request code 900. The screenshot continues from
                // onRequestPermissionsResult() only if it handles that code.
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.READ_MEDIA_IMAGES}, 900);
                // This goes on in onRequestPermissionsResult().
            } else {
                Glob.externalStorageIsPermitted = true;  // The permission is already granted.
                menuTakeScreenshotAfterPermissions();
            }
        } else if (Build.VERSION.SDK_INT >= 29) {
            int permission1 = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission1 != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.READ_EXTERNAL_STORAGE}, 900);
                // This goes on in onRequestPermissionsResult().
            } else {
                Glob.externalStorageIsPermitted = true;  // The permission is already granted.
                menuTakeScreenshotAfterPermissions();
            }
        } else {  // Below Android 10 (API 29) the writing permission is needed.
            int permission1 = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission1 != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]
                                {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 900);
                // This goes on in onRequestPermissionsResult().
            } else {
                Glob.externalStorageIsPermitted = true;  // The permission is already granted.
                menuTakeScreenshotAfterPermissions();
            }
        }
    }



    public void menuTakeScreenshotAfterPermissions()
    {
        mainLayout.setDrawingCacheEnabled(true);
        mainLayout.buildDrawingCache(true);
        // The drawing cache is copied into a new bitmap before the cache is switched off.
        final Bitmap bitmap = Bitmap.createBitmap(mainLayout.getDrawingCache());
        final Canvas canvas =  new Canvas(bitmap);
        // The background colour is filled first and the layout drawn over it, so transparent areas
        // get the canvas background.
        canvas.drawColor(Glob.canvas_background_color);
        mainLayout.draw(canvas);
        mainLayout.setDrawingCacheEnabled(false);

        final Calendar calendar = Calendar.getInstance();
        // "kk" gives hours 1 to 24, so midnight reads as 24. The name has one-second resolution,
        // so two screenshots in the same second get the same display name.
        final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss");
        final String strDate = sdfDate.format(calendar.getTime());
        final String screenshotName = "screenshot-" + strDate + ".jpg";

        if (bitmap != null) {
            // From API 29 on, Glob.externalStorageIsPermitted is not checked; only the older path
            // below needs it.
            if (Build.VERSION.SDK_INT >= 29) {   // We need to use MediaStore since Android 10 (API 29).
                ContentValues values = new ContentValues();
                // Set file type to JPEG.
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                // Set file name to original name.
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, screenshotName);
                // DATE_ADDED is in seconds, DATE_TAKEN in milliseconds: 1700000000123 ms becomes
                // 1700000000 s.
                values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis()/1000);
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                // Set folder where the file should be stored.
                values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES
                        + "/ElectricCircuitStudio");
                // Set the file to pending.
                values.put(MediaStore.MediaColumns.IS_PENDING, true);
                // Get URI to jpg in MediaStore.
                Uri imageContentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                // The output stream for writing data to the .jpg file in MediaStore.
                OutputStream ops = null;
                Uri uri = getContentResolver().insert(imageContentUri, values);
                boolean mediaException = false;

                if (uri != null) {
                    try {
                        ops = getContentResolver().openOutputStream(uri);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ops);
                        // IS_PENDING is cleared only after the JPEG is written, so other apps do
                        // not see a half-written file.
                        values.put(MediaStore.MediaColumns.IS_PENDING, false);
                        // The file is no longer pending.
                        getContentResolver().update(uri, values, null, null);
                    }
                    catch (FileNotFoundException exe) {
                        if (Glob.circuit != null) Glob.circuit.writeLog("MainActivity",
                                "Exception 1 in menuTakeScreenshot()");
                        mediaException = true;
                    }
                } else {
                    mediaException = true;
                    if (Glob.circuit != null) Glob.circuit.writeLog("MainActivity",
                            "Exception 2 in menuTakeScreenshot()");
                }

                // A null insert URI and a FileNotFoundException both end in the same toast.
                if (mediaException) {   // If our MediaStore method fails, we have a problem.
                    Toast.makeText(this, getResources().getString(R.string.Error_in_taking_screenshot),
                            Toast.LENGTH_SHORT).show();
                }
            } else {  // Up to Android 9 the file is written directly and then added to the MediaStore.
                if (Glob.externalStorageIsPermitted
                        && Glob.externalStorageIsWriteable(Glob.PROGRAM_EXTDIRECTORY)) {
                    File directory = new File(Environment.getExternalStorageDirectory(),
                            Glob.PROGRAM_EXTDIRECTORY);
                    File pictureFile = new File(directory.getAbsolutePath(), screenshotName);

                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(pictureFile));

                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis()/1000);
                        values.put(MediaStore.Images.ImageColumns.DATA, pictureFile.getAbsolutePath());
                        this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    } catch (Exception e) {
                        Toast.makeText(this, getResources().getString(R.string.Error_in_taking_screenshot),
                                Toast.LENGTH_SHORT).show();
                        Glob.circuit.writeLog("MainActivity", "Exception in menuTakeScreenshot()");
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.Error_in_taking_screenshot),
                            Toast.LENGTH_SHORT).show();
                    Glob.circuit.writeLog("MainActivity", "Error taking screenshot in menuTakeScreenshot()");
                }
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.Error_in_taking_screenshot),
                    Toast.LENGTH_SHORT).show();
            Glob.circuit.writeLog("MainActivity", "Error taking screenshot in menuTakeScreenshot()");
        }
    }






    public void reallySaveFile(String inputText)
    {
        // ".elst" is always appended, so a name that already ends in ".elst" gets it twice.
        inputText = inputText + ".elst";

        File fpath = new File(Glob.circuitFileDirectory, inputText);
        // Title, file name and directory are updated only when saving succeeds, and the
        // advertisement is shown only in that case.
        if (Glob.circuit.saveFile(fpath, false, false, null)) {  // Successfully saved!
            Glob.circuit.setTitle(inputText);
            Glob.circuit.setFilename(inputText);
            Glob.circuit.setDirectory(Glob.circuitFileDirectory.toString());
            // Drops the 5 characters of ".elst": "amp" becomes "amp.elst" for the file and "amp"
            // for the activity title.
            Glob.circuit.setActivityTitle(inputText.substring(0, inputText.length() - 5));
            Glob.circuit.setCircuitChanged(false);
            showInterstitialAd();    // Show an advertisement after successful saving.
        } else {
            Toast.makeText(MainActivity.this, String.format(getResources().getString(R.string.Error_during_saving_circuit_file) + " %s", inputText), Toast.LENGTH_SHORT).show();
        }
    }

	// MARK: - methods related with subcircuit
	
	// check if paramName is parameter of custom element
	public boolean isParamOfCustomElement(Elem element, String paramName) {
		// Any missing name, parameter, symbol sub or symbol value counts as "not a parameter"
		// rather than an error.
		if (element == null) return false;
		if (element.getName() == null) return false;
		if (paramName == null) return false;
		String elemName = element.getName();
		Sub symbolsub = element.getSubOfType("symbol");
		if (symbolsub == null) return false;
		if (symbolsub.getValue() == null) return false;
		String symbolValue = symbolsub.getValue().toString();
		if (elemName.equals("Custom diagonal") && symbolValue.equals("Resistor-diagonal-sym") && paramName.equals("Resistance"))
			return true;
		if (elemName.equals("Custom diagonal") && symbolValue.equals("Resistor-iec-diagonal-sym") && paramName.equals("Resistance"))
			return true;
		if (elemName.equals("Custom diagonal") && symbolValue.equals("Inductor-diagonal") && paramName.equals("Inductance"))
			return true;
		if (elemName.equals("Custom diagonal") && symbolValue.equals("Capacitor-diagonal") && paramName.equals("Capacitance"))
			return true;
		// transformers
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-sym") && paramName.equals("Primary inductance"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-sym") && paramName.equals("Secondary inductance"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-sym") && paramName.equals("Coupling"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-2-sym") && paramName.equals("Primary inductance"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-2-sym") && paramName.equals("Secondary inductance"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-2-sym") && paramName.equals("Coupling"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-3-sym") && paramName.equals("Primary inductance"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-3-sym") && paramName.equals("Secondary inductance"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-3-sym") && paramName.equals("Coupling"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-4-sym") && paramName.equals("Primary inductance"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-4-sym") && paramName.equals("Secondary inductance"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-4-sym") && paramName.equals("Coupling"))
			return true;
		if (elemName.equals("Custom 5-pin") && symbolValue.equals("Transformer-tapped-sym") && paramName.equals("Inductance 1"))
			return true;
		if (elemName.equals("Custom 5-pin") && symbolValue.equals("Transformer-tapped-sym") && paramName.equals("Inductance 2"))
			return true;
		if (elemName.equals("Custom 5-pin") && symbolValue.equals("Transformer-tapped-sym") && paramName.equals("Inductance 3"))
			return true;
		// opamps
		if (elemName.equals("Custom opamp 3") && symbolValue.equals("Default-opamp3-sym") && paramName.equals("Positive supply voltage"))
			return true;
		if (elemName.equals("Custom opamp 3") && symbolValue.equals("Default-opamp3-sym") && paramName.equals("Negative supply voltage"))
			return true;
		if (elemName.equals("Custom opamp 3") && symbolValue.equals("Empty-opamp3-sym") && paramName.equals("Positive supply voltage"))
			return true;
		if (elemName.equals("Custom opamp 3") && symbolValue.equals("Empty-opamp3-sym") && paramName.equals("Negative supply voltage"))
			return true;
		// inverter and batteries
		if (elemName.equals("Custom 2-pin") && symbolValue.equals("Inverter-sym") && paramName.equals("Supply voltage"))
			return true;
		if (elemName.equals("Custom 2-pin") && paramName.equals("Voltage") && (symbolValue.equals("Battery-sym") || symbolValue.equals("Battery-cell-sym")))
			return true;
		if (elemName.equals("Custom 2-pin 3") && paramName.equals("Voltage") && (symbolValue.equals("Battery-small-sym") || symbolValue.equals("Battery-cell-small-sym")))
			return true;
		// gates
		if (elemName.equals("Custom 3-pin") && paramName.equals("Supply voltage") && (symbolValue.equals("AND-sym") || symbolValue.equals("NAND-sym") || symbolValue.equals("OR-sym") || symbolValue.equals("NOR-sym") || symbolValue.equals("XOR-sym") || symbolValue.equals("XNOR-sym")))
			return true;
		if (elemName.equals("Custom 4-pin 3") && paramName.equals("Supply voltage") && (symbolValue.equals("AND-3-sym") || symbolValue.equals("NAND-3-sym") || symbolValue.equals("OR-3-sym") || symbolValue.equals("NOR-3-sym") || symbolValue.equals("XOR-3-sym") || symbolValue.equals("XNOR-3-sym")))
			return true;
		if (elemName.equals("Custom 5-pin 2") && paramName.equals("Supply voltage") && (symbolValue.equals("AND-4-sym") || symbolValue.equals("NAND-4-sym") || symbolValue.equals("OR-4-sym") || symbolValue.equals("NOR-4-sym") || symbolValue.equals("XOR-4-sym") || symbolValue.equals("XNOR-4-sym")))
			return true;
		return false;
	}

	// copy paramName into global variable paramsub
	public boolean fillParamsubOfCustomElement(Elem element, String paramName) {
		if (element == null) return false;
		if (element.getName() == null) return false;
		if (paramName == null) return false;
		String elemName = element.getName();
		Sub symbolsub = element.getSubOfType("symbol");
		Sub customSubcircuitsub = element.getSubOfType("subcircuit");
		if (symbolsub == null) return false;
		if (symbolsub.getValue() == null) return false;
		// A custom element without a subcircuit value has nothing to read the parameter from.
		if (customSubcircuitsub == null) return false;
		if (customSubcircuitsub.getValue() == null) return false;
		String symbolValue = symbolsub.getValue().toString();
		String customSubcircuit = customSubcircuitsub.getValue().toString();
		String defName = ""; // name of the parameter in the subcircuit
		String minValue = "";
		String maxValue = "";
		String def = "";
		// Output array filled by getNiceNumber. Only ind[1] is read here, as an index into the
		// unit array.
		int ind[] = new int[2];
		boolean found = false;
		// The branches test disjoint combinations, so at most one of them can match.
		if (elemName.equals("Custom diagonal") && symbolValue.equals("Resistor-diagonal-sym") && paramName.equals("Resistance")) {
			found = true;
			defName = "R";
			// Resistance has a lower bound of 1E-17, while inductance and capacitance below allow
			// 0.
			minValue = "1E-17";
			maxValue = "1E17";
			// The unit string is later expanded by getUnitArrayFromUnit and then replaced by the
			// entry chosen from that array.
			def = " \u03a9";
		} else if (elemName.equals("Custom diagonal") && symbolValue.equals("Resistor-iec-diagonal-sym") && paramName.equals("Resistance")) {
			found = true;
			defName = "R";
			minValue = "1E-17";
			maxValue = "1E17";
			def = " \u03a9";
		} else if (elemName.equals("Custom diagonal") && symbolValue.equals("Inductor-diagonal") && paramName.equals("Inductance")) {
			found = true;
			defName = "L";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} else if (elemName.equals("Custom diagonal") && symbolValue.equals("Capacitor-diagonal") && paramName.equals("Capacitance")) {
			found = true;
			defName = "C";
			minValue = "0";
			maxValue = "1E17";
			def = " F";
		}
		// transformers
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-sym") && paramName.equals("Primary inductance")) {
			found = true;
			defName = "L1";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-sym") && paramName.equals("Secondary inductance")) {
			found = true;
			defName = "L2";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-sym") && paramName.equals("Coupling")) {
			found = true;
			defName = "K1";
			minValue = "0";
			maxValue = "1";
			// Coupling has no unit, so only the leading space remains.
			def = " ";
		}
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-2-sym") && paramName.equals("Primary inductance")) {
			found = true;
			defName = "L1";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-2-sym") && paramName.equals("Secondary inductance")) {
			found = true;
			defName = "L2";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-2-sym") && paramName.equals("Coupling")) {
			found = true;
			defName = "K1";
			minValue = "0";
			maxValue = "1";
			def = " ";
		}
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-3-sym") && paramName.equals("Primary inductance")) {
			found = true;
			defName = "L1";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-3-sym") && paramName.equals("Secondary inductance")) {
			found = true;
			defName = "L2";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-3-sym") && paramName.equals("Coupling")) {
			found = true;
			defName = "K1";
			minValue = "0";
			maxValue = "1";
			def = " ";
		}
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-4-sym") && paramName.equals("Primary inductance")) {
			found = true;
			defName = "L1";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-4-sym") && paramName.equals("Secondary inductance")) {
			found = true;
			defName = "L2";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-4-sym") && paramName.equals("Coupling")) {
			found = true;
			defName = "K1";
			minValue = "0";
			maxValue = "1";
			def = " ";
		}
		else if (elemName.equals("Custom 5-pin") && symbolValue.equals("Transformer-tapped-sym") && paramName.equals("Inductance 1")) {
			found = true;
			defName = "L1";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 5-pin") && symbolValue.equals("Transformer-tapped-sym") && paramName.equals("Inductance 2")) {
			found = true;
			defName = "L2";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 5-pin") && symbolValue.equals("Transformer-tapped-sym") && paramName.equals("Inductance 3")) {
			found = true;
			defName = "L3";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		}
		// opamps
		else if (elemName.equals("Custom opamp 3") && symbolValue.equals("Default-opamp3-sym") && paramName.equals("Positive supply voltage")) {
			found = true;
			defName = "Vplus";
			minValue = "0";
			maxValue = "1E17";
			def = " V";
		}
		else if (elemName.equals("Custom opamp 3") && symbolValue.equals("Default-opamp3-sym") && paramName.equals("Negative supply voltage")) {
			found = true;
			// The negative supply has the mirrored range -1E17 to 0.
			defName = "Vminus";
			minValue = "-1E17";
			maxValue = "0";
			def = " V";
		}
		else if (elemName.equals("Custom opamp 3") && symbolValue.equals("Empty-opamp3-sym") && paramName.equals("Positive supply voltage")) {
			found = true;
			defName = "Vplus";
			minValue = "0";
			maxValue = "1E17";
			def = " V";
		}
		else if (elemName.equals("Custom opamp 3") && symbolValue.equals("Empty-opamp3-sym") && paramName.equals("Negative supply voltage")) {
			found = true;
			defName = "Vminus";
			minValue = "-1E17";
			maxValue = "0";
			def = " V";
		}
		// inverter, batteries, gates
		else if (elemName.equals("Custom 2-pin") && symbolValue.equals("Inverter-sym") && paramName.equals("Supply voltage")) {
			found = true;
			defName = "Vcc";
			minValue = "0";
			maxValue = "1E17";
			def = " V";
		}
		else if (elemName.equals("Custom 2-pin") && paramName.equals("Voltage") && (symbolValue.equals("Battery-sym") || symbolValue.equals("Battery-cell-sym"))) {
			found = true;
			// Battery voltage may take either sign.
			defName = "V1";
			minValue = "-1E17";
			maxValue = "1E17";
			def = " V";
		} 
		else if (elemName.equals("Custom 2-pin 3") && paramName.equals("Voltage") && (symbolValue.equals("Battery-small-sym") || symbolValue.equals("Battery-cell-small-sym"))) {
			found = true;
			defName = "V1";
			minValue = "-1E17";
			maxValue = "1E17";
			def = " V";
		} 
		else if (elemName.equals("Custom 3-pin") && paramName.equals("Supply voltage") && (symbolValue.equals("AND-sym") || symbolValue.equals("NAND-sym") || symbolValue.equals("OR-sym") || symbolValue.equals("NOR-sym") || symbolValue.equals("XOR-sym") || symbolValue.equals("XNOR-sym"))) {
			found = true;
			defName = "Vcc";
			minValue = "0";
			maxValue = "1E17";
			def = " V";
		} 
		else if (elemName.equals("Custom 4-pin 3") && paramName.equals("Supply voltage") && (symbolValue.equals("AND-3-sym") || symbolValue.equals("NAND-3-sym") || symbolValue.equals("OR-3-sym") || symbolValue.equals("NOR-3-sym") || symbolValue.equals("XOR-3-sym") || symbolValue.equals("XNOR-3-sym"))) {
			found = true;
			defName = "Vcc";
			minValue = "0";
			maxValue = "1E17";
			def = " V";
		} 
		else if (elemName.equals("Custom 5-pin 2") && paramName.equals("Supply voltage") && (symbolValue.equals("AND-4-sym") || symbolValue.equals("NAND-4-sym") || symbolValue.equals("OR-4-sym") || symbolValue.equals("NOR-4-sym") || symbolValue.equals("XOR-4-sym") || symbolValue.equals("XNOR-4-sym"))) {
			found = true;
			defName = "Vcc";
			minValue = "0";
			maxValue = "1E17";
			def = " V";
		}
		if (found == true) {
			// search for defName field in subcircuit
			String value = getCustomElementParamValue(customSubcircuit, defName);
			// An empty result means the subcircuit has no value for defName. The method then
			// returns false even though a branch matched, and paramSub keeps whatever it held
			// before.
			if (value.equals("")) return false;
			double d = Glob.stringValueToDouble(value);
			String[] units = Glob.getUnitArrayFromUnit(def);
			// getNiceNumber writes into ind, and ind[1] is then used as an index into units. So
			// this call must run before units is indexed below.
			value = Glob.getNiceNumber(ind, d, 14, false, false, false);
			// Swaps the plain unit for the entry of units that matches how the value was just
			// reformatted.
			def = units[ind[1]];
			// if paramName is coupling, scale the value to the unit without prefix
			if ((minValue.equals("0")) && (maxValue.equals("1")) && (ind[1] != 5)) { 
				// Rescales the value by 10^(3*ind[1] - 15) so it is shown with units[5]. For
				// example, ind[1] = 4 with value "500" gives 500 * 10^-3 = 0.5, while ind[1] = 5
				// gives a factor of 1 and is skipped by the check above.
				value = String.valueOf(Glob.atod(value) * Math.pow(10, 3*ind[1] - 15));
				def = units[5];
			}
			// store name, value, unit, minValue and maxValue in paramSub
			paramSub = new Sub(this);
			paramSub.setElem(element);
			paramSub.setType("param");
			paramSub.setName(paramName);
			paramSub.setValue(value);
			paramSub.setUnit(def);
			paramSub.setMinValue(minValue);
			paramSub.setMaxValue(maxValue);
		}
		return found;
	}

    //************************************************************************************************
    // Add custom element parameters and models, with values and units, to popup menu
    public void addCustomElementParamsToMenu(Elem elem, PopupMenu popup) {
	// With no element, name or popup, nothing is added.
	if (elem != null && elem.getName() != null && popup != null) {
	    String elemName = elem.getName();

	    Sub symbolSub = elem.getSubOfType("symbol");
	    Sub subcircuitSub = elem.getSubOfType("subcircuit");

	    // Both the symbol and the subcircuit sub must exist with values. Otherwise no items are
	    // added at all, including the model items.
	    if (symbolSub != null && symbolSub.getValue() != null && subcircuitSub != null && subcircuitSub.getValue() != null) {
		String symbolName = symbolSub.getValue().toString();
		String subcircuitText = subcircuitSub.getValue().toString();

		// Each element name and symbol pair chosen here has a matching branch in
		// processCustomElementParamToSubcircuit. The parameter names passed here (R, L1, Vcc, ...)
		// must equal the valueName set there.
		if (elemName.equals("Custom diagonal")) {
		    if (symbolName.equals("Resistor-diagonal-sym"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Resistance", "R", " \u03A9");
		    else if (symbolName.equals("Resistor-iec-diagonal-sym"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Resistance", "R", " \u03A9");
		    else if (symbolName.equals("Inductor-diagonal"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Inductance", "L", " H");
		    else if (symbolName.equals("Capacitor-diagonal"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Capacitance", "C", " F");
		} else if (elemName.equals("Custom 2-pin")) {
		    if (symbolName.equals("Inverter-sym"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Supply voltage", "Vcc", " V");
		    else if (symbolName.equals("Battery-sym") || symbolName.equals("Battery-cell-sym"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Voltage", "V1", " V");
		} else if (elemName.equals("Custom 2-pin 3")) {
		    if (symbolName.equals("Battery-small-sym") || symbolName.equals("Battery-cell-small-sym"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Voltage", "V1", " V");
		} else if (elemName.equals("Custom 3-pin")) {
		    // Every two-input gate symbol edits only the Vcc line.
		    if (symbolName.equals("AND-sym") || symbolName.equals("NAND-sym") || symbolName.equals("OR-sym") || symbolName.equals("NOR-sym") ||
			    symbolName.equals("XOR-sym") || symbolName.equals("XNOR-sym"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Supply voltage", "Vcc", " V");
		} else if (elemName.equals("Custom 4-pin")) {
		    // All four transformer symbols expose the same three lines: L1, L2 and the coupling
		    // K1.
		    if (symbolName.equals("Transformer-2-sym")) {
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Primary inductance", "L1", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Secondary inductance", "L2", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Coupling", "K1", " ");
		    } else if (symbolName.equals("Transformer-3-sym")) {
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Primary inductance", "L1", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Secondary inductance", "L2", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Coupling", "K1", " ");
		    } else if (symbolName.equals("Transformer-4-sym")) {
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Primary inductance", "L1", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Secondary inductance", "L2", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Coupling", "K1", " ");
		    } else if (symbolName.equals("Transformer-sym")) {
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Primary inductance", "L1", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Secondary inductance", "L2", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Coupling", "K1", " ");
		    }
		} else if (elemName.equals("Custom 4-pin 3")) {
		    if (symbolName.equals("AND-3-sym") || symbolName.equals("NAND-3-sym") || symbolName.equals("OR-3-sym") || symbolName.equals("NOR-3-sym") ||
			    symbolName.equals("XOR-3-sym") || symbolName.equals("XNOR-3-sym"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Supply voltage", "Vcc", " V");
		} else if (elemName.equals("Custom 5-pin")) {
		    // The tapped transformer shows three inductances and no coupling line.
		    if (symbolName.equals("Transformer-tapped-sym")) {
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Inductance 1", "L1", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Inductance 2", "L2", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Inductance 3", "L3", " H");
		    }
		} else if (elemName.equals("Custom 5-pin 2")) {
		    if (symbolName.equals("AND-4-sym") || symbolName.equals("NAND-4-sym") || symbolName.equals("OR-4-sym") || symbolName.equals("NOR-4-sym") ||
			    symbolName.equals("XOR-4-sym") || symbolName.equals("XNOR-4-sym"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Supply voltage", "Vcc", " V");
		} else if (elemName.equals("Custom opamp 3")) {
		    if (symbolName.equals("Default-opamp3-sym")) {
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Positive supply voltage", "Vplus", " V");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Negative supply voltage", "Vminus", " V");
		    } else if (symbolName.equals("Empty-opamp3-sym")) {
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Positive supply voltage", "Vplus", " V");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Negative supply voltage", "Vminus", " V");
		    }
		} else if (elemName.equals("Custom element") && Glob.mode.equals("Normal")) {
		    // Comma separated switchElement custom string gives the items of the switch submenu
		    String value = elem.getCustomParameterByType("switchElement", "value");
		    if (value != null && !value.equals("")) {
			android.view.SubMenu switchElementParamsSubmenu = popup.getMenu().addSubMenu(getResources().getString(R.string.Switch_element));
			// String.split drops trailing empty items, so "a,b," gives two items. An empty middle
			// item remains, so "a,,b" gives three, the middle one blank.
			String[] neededValues = value.split("\\,");
			if (neededValues != null && neededValues.length >= 1)
			    for (int ii = 0; ii < neededValues.length; ii++)
				switchElementParamsSubmenu.add(neededValues[ii].trim()).setTitleCondensed("Switch element " + neededValues[ii].trim());
		    }
		}

		// Here can be custom elements models
		if (elemName.startsWith("Custom")) {
		    // There can be one diodeModel custom string (param-string) in any custom element
		    String model = elem.getCustomParameterByType("diodeModel", "value");
		    // Only null is skipped, so an empty model string still adds an item showing just the
		    // label.
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.Diode_model)) + " " + model).setTitleCondensed("Diode model");

		    // There can be one zenerModel custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("zenerModel", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.Zener_diode_model)) + " " + model).setTitleCondensed("Zener diode model");

		    // There can be one ledModel custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("ledModel", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.LED_model)) + " " + model).setTitleCondensed("LED model");


		    // There can be one npnModel custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("npnModel", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.NPN_transistor_model)) + " " + model).setTitleCondensed("NPN transistor model");


		    // There can be one pnpModel custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("pnpModel", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.PNP_transistor_model)) + " " + model).setTitleCondensed("PNP transistor model");

		    // There can be one digitalTechnology custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("digitalTechnology", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.Digital_technology)) + " " + model).setTitleCondensed("Digital technology");


		    // There can be one nmosModel custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("nmosModel", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.NMOS_transistor_model)) + " " + model).setTitleCondensed("NMOS transistor model");


		    // There can be one pmosModel custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("pmosModel", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.PMOS_transistor_model)) + " " + model).setTitleCondensed("PMOS transistor model");


		    // There can be one njfetModel custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("njfetModel", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.NJFET_model)) + " " + model).setTitleCondensed("NJFET model");


		    // There can be one pjfetModel custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("pjfetModel", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.PJFET_model)) + " " + model).setTitleCondensed("PJFET model");
		}
	    }
	}
    }

    //************************************************************************************************
    // Add one custom element parameter menu item with value and unit to popup menu
    public void addOneCustomElementParamToMenu(Elem elem, PopupMenu popup, String subcircText, String paramDescr,
					       String paramName, String fullUnit) {
	String unit = "";

	if (elem != null && popup != null && subcircText != null && paramDescr != null && paramName != null && fullUnit != null) {
	    String valueStr = getCustomElementParamValue(subcircText, paramName);
	    // An empty string means no line matched, so no menu item is added for this parameter.
	    if (valueStr.equals(""))
		return;

	    double value = Glob.stringValueToDouble(valueStr);
	    int[] rangeOrder = new int[2];

	    String[] unitString = Glob.getUnitArrayFromUnit(fullUnit);

	    String valueString = Glob.getNiceNumber(rangeOrder, value, 14,
		    false, false, false);

	    // rangeOrder[1] selects the prefixed unit
	    unit = unitString[rangeOrder[1]];

	    String niceValue = subTranslateName(paramDescr);

	    // The condensed title keeps the untranslated description.
	    // processCustomElementParamToSubcircuit compares sub names against the same English
	    // strings ("Resistance", "Coupling", ...), so the two lists must stay in step.
	    popup.getMenu().add(Html.fromHtml(niceValue + " " + paramName + "  " + valueString + " " + unit)).setTitleCondensed(paramDescr);
	}
    }

    //************************************************************************************************
    // Write edited custom element parameter value back into subcircuit text
    public void processCustomElementParamToSubcircuit(Sub sub) {
	// Name, value and unit are all required, because the unit gives the exponent and the name
	// selects the parameter.
	if (sub != null && sub.getElem() != null && sub.getName() != null && sub.getValue() != null && sub.getUnit() != null) {
	    Matcher m;

	    Sub symbolSub = sub.getElem().getSubOfType("symbol");
	    Sub subcircuitSub = sub.getElem().getSubOfType("subcircuit");

	    if (symbolSub != null && subcircuitSub != null && symbolSub.getValue() != null && subcircuitSub.getValue() != null) {
		String oldSubcircText = subcircuitSub.getValue().toString();
		String symbolName = symbolSub.getValue().toString();

		String textStr = sub.getName().toString();

		String elemName = sub.getElem().getName();

		// Only branches that set process use the generic last-token rewrite at the end. The .model
		// and source branches return on their own.
		boolean process = false;
		// This default is always overwritten before process can be true. The final else clears it
		// and leaves process false.
		String valueName = "Vcc";

		if (elemName.equals("Custom diagonal") && symbolName.equals("Resistor-diagonal-sym") && textStr.equals("Resistance")) {
		    process = true;
		    valueName = "R";
		} else if (elemName.equals("Custom diagonal") && symbolName.equals("Resistor-iec-diagonal-sym") && textStr.equals("Resistance")) {
		    process = true;
		    valueName = "R";
		} else if (elemName.equals("Custom diagonal") && symbolName.equals("Inductor-diagonal") && textStr.equals("Inductance")) {
		    process = true;
		    valueName = "L";
		} else if (elemName.equals("Custom diagonal") && symbolName.equals("Capacitor-diagonal") && textStr.equals("Capacitance")) {
		    process = true;
		    valueName = "C";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-sym") && textStr.equals("Primary inductance")) {
		    process = true;
		    valueName = "L1";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-sym") && textStr.equals("Secondary inductance")) {
		    process = true;
		    valueName = "L2";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-sym") && textStr.equals("Coupling")) {
		    process = true;
		    valueName = "K1";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-2-sym") && textStr.equals("Primary inductance")) {
		    process = true;
		    valueName = "L1";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-2-sym") && textStr.equals("Secondary inductance")) {
		    process = true;
		    valueName = "L2";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-2-sym") && textStr.equals("Coupling")) {
		    process = true;
		    valueName = "K1";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-3-sym") && textStr.equals("Primary inductance")) {
		    process = true;
		    valueName = "L1";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-3-sym") && textStr.equals("Secondary inductance")) {
		    process = true;
		    valueName = "L2";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-3-sym") && textStr.equals("Coupling")) {
		    process = true;
		    valueName = "K1";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-4-sym") && textStr.equals("Primary inductance")) {
		    process = true;
		    valueName = "L1";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-4-sym") && textStr.equals("Secondary inductance")) {
		    process = true;
		    valueName = "L2";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-4-sym") && textStr.equals("Coupling")) {
		    process = true;
		    valueName = "K1";
		} else if (elemName.equals("Custom 5-pin") && symbolName.equals("Transformer-tapped-sym") && textStr.equals("Inductance 1")) {
		    process = true;
		    valueName = "L1";
		} else if (elemName.equals("Custom 5-pin") && symbolName.equals("Transformer-tapped-sym") && textStr.equals("Inductance 2")) {
		    process = true;
		    valueName = "L2";
		} else if (elemName.equals("Custom 5-pin") && symbolName.equals("Transformer-tapped-sym") && textStr.equals("Inductance 3")) {
		    process = true;
		    valueName = "L3";
		} else if (elemName.equals("Custom opamp 3") && symbolName.equals("Default-opamp3-sym") && textStr.equals("Positive supply voltage")) {
		    process = true;
		    valueName = "Vplus";
		} else if (elemName.equals("Custom opamp 3") && symbolName.equals("Default-opamp3-sym") && textStr.equals("Negative supply voltage")) {
		    process = true;
		    valueName = "Vminus";
		} else if (elemName.equals("Custom opamp 3") && symbolName.equals("Empty-opamp3-sym") && textStr.equals("Positive supply voltage")) {
		    process = true;
		    valueName = "Vplus";
		} else if (elemName.equals("Custom opamp 3") && symbolName.equals("Empty-opamp3-sym") && textStr.equals("Negative supply voltage")) {
		    process = true;
		    valueName = "Vminus";
		} else if (elemName.equals("Custom 2-pin") && symbolName.equals("Inverter-sym") && textStr.equals("Supply voltage")) {
		    process = true;
		    valueName = "Vcc";
		} else if (elemName.equals("Custom 2-pin") && (symbolName.equals("Battery-sym") || symbolName.equals("Battery-cell-sym")) && textStr.equals("Voltage")) {
		    process = true;
		    valueName = "V1";
		} else if (elemName.equals("Custom 2-pin 3") && (symbolName.equals("Battery-small-sym") || symbolName.equals("Battery-cell-small-sym")) && textStr.equals("Voltage")) {
		    process = true;
		    valueName = "V1";
		} else if ((elemName.equals("Custom 3-pin") && textStr.equals("Supply voltage") && (symbolName.equals("AND-sym") || symbolName.equals("NAND-sym") || symbolName.equals("OR-sym") || symbolName.equals("NOR-sym") ||
			symbolName.equals("XOR-sym") || symbolName.equals("XNOR-sym"))) ||
			(elemName.equals("Custom 4-pin 3") && textStr.equals("Supply voltage") && (symbolName.equals("AND-3-sym") || symbolName.equals("NAND-3-sym") || symbolName.equals("OR-3-sym") || symbolName.equals("NOR-3-sym") ||
				symbolName.equals("XOR-3-sym") || symbolName.equals("XNOR-3-sym"))) ||
			(elemName.equals("Custom 5-pin 2") && textStr.equals("Supply voltage") && (symbolName.equals("AND-4-sym") || symbolName.equals("NAND-4-sym") || symbolName.equals("OR-4-sym") || symbolName.equals("NOR-4-sym") ||
				symbolName.equals("XOR-4-sym") || symbolName.equals("XNOR-4-sym")))) {
		    process = true;
		    valueName = "Vcc";
		} else if (elemName.equals("Custom element") && sub.getType() != null && (sub.getType().toString().equals("param-custom") ||
			sub.getType().toString().equals("label-param-custom")) && sub.getText() != null) {
		    process = true;
		    valueName = sub.getText().toString();
		} else if (elemName.equals("Custom element") && sub.getType() != null && (sub.getType().toString().equals("model-param-custom") ||
			sub.getType().toString().equals("label-model-param-custom")) && sub.getText() != null && sub.getModelType() != null) {

		    // This branch never sets process and always returns, whether or not a .model line
		    // matched.
		    valueName = sub.getText().toString();

		    // Process param of .model command

		    Pattern p = Pattern.compile(String.format("^(\\s*\\.model\\s+%s\\s+\\S+.*%s\\s*=\\s*)([^\\s\\)]+)(.*)$",
			    sub.getModelType().toString(), valueName), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

		    m = p.matcher(oldSubcircText);

		    // The exponent is the unit order times 3, minus 15. Order 5 gives E0, order 4 gives
		    // E-3 and order 6 gives E3, so a value of 4.7 at order 4 is written as "4.7E-3".
		    int powerValue = Glob.getUnitOrderFromUnit(sub.getUnit().toString()) * 3 - 15;
		    String newValueName = sub.getValue().toString() + "E" + powerValue;

		    if (m.find()) {
			// The rebuilt line is used as a replacement string, so any '$' or '\' in the old text
			// or in the new value is read as replacement syntax.
			oldSubcircText = m.replaceFirst(m.group(1) + newValueName + m.group(3));

			// The subcircuit value is written back only when a line matched. With no match the
			// text is left unchanged.
			subcircuitSub.setValue(oldSubcircText);
		    }

		    return;
		} else if (elemName.equals("Custom element") && sub.getType() != null && sub.getType().toString().equals("source-param-custom") &&
			sub.getText() != null && sub.getModelType() != null) {

		    valueName = sub.getText().toString();
		    // paramNumber is 1-based, so 1 replaces the first value inside the parentheses.
		    int paramNumber = Glob.atoi(sub.getModelType().toString());

		    // Replace the paramNumber-th (1-based) value inside the parentheses of a source command

		    Pattern p = Pattern.compile(String.format("^(\\s*%s\\s+.*[(])(.+)([)]\\s*)$", valueName), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

		    m = p.matcher(oldSubcircText);

		    int powerValue = Glob.getUnitOrderFromUnit(sub.getUnit().toString()) * 3 - 15;
		    String newValueName = sub.getValue().toString() + "E" + powerValue;

		    if (m.find()) {
			// A paramNumber of zero or less leaves the subcircuit text unchanged.
			if (paramNumber > 0) {
			    String newParams = "";
			    // The values are trimmed and split on runs of whitespace, then joined with single
			    // spaces. The original spacing inside the parentheses is therefore lost, even when
			    // paramNumber is past the last value and nothing is replaced.
			    String[] paramArray = m.group(2).trim().split("\\s+");
			    if (paramArray != null && paramArray.length > 0) {
				for (int i = 0; i < paramArray.length; i++) {
				    String v = paramArray[i];

				    // Only the value at paramNumber - 1 is replaced, and the rest are copied as
				    // they are.
				    if (i == paramNumber - 1)
					v = newValueName;

				    if (i == paramArray.length - 1)
					newParams = newParams + v;
				    else
					newParams = newParams + v + " ";
				}
			    }

			    oldSubcircText = m.replaceFirst(m.group(1) + newParams + m.group(3));

			    subcircuitSub.setValue(oldSubcircText);
			}
		    }

		    return;
		} else
		    valueName = "";

		if (process) {
		    // This is the same pattern as in getCustomElementParamValue, but it is case-sensitive.
		    // Only the first matching line gets its last token replaced, and trailing spaces are
		    // kept in group 3. valueName is inserted as regex text, so characters such as '.' or
		    // '(' in it act as pattern syntax.
		    Pattern p = Pattern.compile(String.format("^(\\s*%s\\b.*[ \\t])(\\S+)(\\s*)$", valueName), Pattern.MULTILINE);

		    m = p.matcher(oldSubcircText);

		    int powerValue = Glob.getUnitOrderFromUnit(sub.getUnit().toString()) * 3 - 15;
		    String newValueName = sub.getValue().toString() + "E" + powerValue;

		    if (m.find()) {
			oldSubcircText = m.replaceFirst(m.group(1) + newValueName + m.group(3));

			subcircuitSub.setValue(oldSubcircText);
		    }
		}
	    }
	}
    }

    //************************************************************************************************
    // Get value string of parameter with paramName from subcircText
    public String getCustomElementParamValue(String subcircText, String paramName) {
	if (subcircText != null && paramName != null) {
	    // Last token of the first line starting with paramName
	    Pattern p = Pattern.compile(String.format("^(\\s*%s\\b.*[ \\t])(\\S+)(\\s*)$", paramName), Pattern.MULTILINE);

	    Matcher m = p.matcher(subcircText);

	    // Only the first matching line is used, even when several lines start with the same name.
	    if (m.find()) {
		return m.group(2);
	    }
	}

	return "";
    }

    // Information bar
    public void createInfoBar() {
        infoBar = new PopupWindow(this);

        // Create the close button
        infoBarButton = new ImageButton(this);
        // The id is set before the text's layout rules are built, because LEFT_OF below refers to
        // it.
        infoBarButton.setId(Glob.generateViewId());

        // Create layout
        RelativeLayout lp = new RelativeLayout(this);
        lp.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        lp.setBackgroundColor(barColor);

        infoBarText = new TextView(this);
        infoBarText.setText("");
        infoBarText.setTextAppearance(this, android.R.style.TextAppearance_Small);
        infoBarText.setPadding(Glob.dp(10.0F), Glob.dp(10.0F),
                Glob.dp(10.0F), Glob.dp(10.0F));
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rp.addRule(RelativeLayout.LEFT_OF, infoBarButton.getId());
        rp.addRule(RelativeLayout.CENTER_VERTICAL);
        infoBarText.setLayoutParams(rp);
        infoBarText.setGravity(Gravity.CENTER);
        lp.addView(infoBarText);

        // The button starts at zero width, so the bar shows only text until showInfoBarButton()
        // widens it. It stays in the layout, so the text's LEFT_OF rule still has an anchor.
        rp = new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rp.addRule(RelativeLayout.CENTER_VERTICAL);
        infoBarButton.setLayoutParams(rp);
        // mainActivityPrefs must be assigned before createInfoBar() is called.
        String infomsg = mainActivityPrefs.getString("App theme", "Light");
        if(infomsg.equals("Dark"))
            infoBarButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);
        else
            infoBarButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);
        infoBarButton.setPadding(Glob.dp(12.0F), Glob.dp(8.0F), Glob.dp(12.0F), Glob.dp(8.0F));
        infoBarButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Both colour strings must be set before this runs. Color.parseColor throws
        // IllegalArgumentException on an unparseable string.
        infoBarButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonBackground),Color.parseColor(buttonPressedBackground)));
        infoBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing elementToPlace cancels tap placement, so a later tap on the page places
                // nothing.
                infoBar.dismiss();
                Glob.elementToPlace = null;
            }
        });
        lp.addView(infoBarButton);

        infoBar.setContentView(lp);
        infoBar.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        infoBar.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    }

    // Menu commands
    public void showAppLog() {
        // Log and data screens open only while the page is idle. In any other state the call does
        // nothing.
        if(Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;

        Intent intent = new Intent(MainActivity.this, com.sellemex.electriccircuitstudio.ViewTextActivity.class);
        intent.putExtra("TYPE","applog");
        startActivity(intent);
    }

    public void showSimulatorLog() {
        if(Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;

        Intent intent = new Intent(MainActivity.this, com.sellemex.electriccircuitstudio.ViewTextActivity.class);
        intent.putExtra("TYPE","simulatorlog");
        startActivity(intent);
    }

    public void showOutputData() {
        if(Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;

        Intent intent = new Intent(MainActivity.this, com.sellemex.electriccircuitstudio.ViewTextActivity.class);
        intent.putExtra("TYPE","outputData");
        startActivity(intent);
    }

    public void showOscilloscopeData() {
        if(Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;

        Intent intent = new Intent(MainActivity.this, com.sellemex.electriccircuitstudio.ViewTextActivity.class);
        intent.putExtra("TYPE","oscilloscopeData");
        startActivity(intent);
    }

    public void showVariableSetting(String caller) {
        if(Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;

        Intent intent = new Intent(MainActivity.this, com.sellemex.electriccircuitstudio.VariableActivity.class);
        intent.putExtra("TYPE", caller);
        startActivity(intent);
    }

    // Element menu
    public String elemTranslateName(String name) {
        String translatedName = "";
        String nameForResources = name;

        // If name starts with a digit (number), add IC_ at the beginning
        if((nameForResources.length() > 0) && Character.isDigit(nameForResources.charAt(0)))
            nameForResources = "IC_" + nameForResources;

        // Replace invalid characters like spaces or dashes with low dashes
        nameForResources = nameForResources.replaceAll(" ", "_");
        // Only spaces and dashes are replaced. Any other character stays, finds no resource, and
        // the name falls back to itself.
        nameForResources = nameForResources.replaceAll("-", "_");

        // Finally, translate using resources
        Resources res = getResources();
        int intTemp = res.getIdentifier(nameForResources, "string", this.getPackageName());
        if(intTemp != 0) {
            try {
                translatedName = getString(intTemp);
            }
            catch(Resources.NotFoundException nfe) {
                translatedName = name;
            }
        }
        else
            translatedName = name;

        return translatedName;
    }

    public void showInfoBarButton() {
        // Needs createInfoBar() to have run first, otherwise infoBarButton is null.
        ViewGroup.LayoutParams layoutParams = infoBarButton.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        infoBarButton.setLayoutParams(layoutParams);
    }

    public void hideInfoBarButton() {
        ViewGroup.LayoutParams layoutParams = infoBarButton.getLayoutParams();
        // Width 0 instead of GONE keeps the view in the layout, so the text's LEFT_OF rule still
        // resolves.
        layoutParams.width = 0;
        infoBarButton.setLayoutParams(layoutParams);
    }

    public void setEditMode() {
        // Does nothing without a circuit and a file name, since the title is built from
        // Glob.filename.
        if((Glob.circuit == null) || (Glob.filename == null)) return;

        Glob.mode = "Normal";
        Glob.circuit.setActivityTitleFromFileName("",Glob.filename,false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(false);
        Glob.changeOptionsMenu = true;
        invalidateOptionsMenu();
        // Both toolbars are emptied before createButtons() so the buttons are not added twice.
        toolbar.removeAllViews();
        elemToolbar.removeAllViews();
        createButtons();
        resetPlotAndParamWindows();
        Glob.circuit.updatePageSize(false,false);
        updateScrollBars();
    }

    public void hideCustomMenuButton() {
        if(elementMenuButton != null) {
            elementMenuButton.setVisibility(View.GONE);
        }
    }

    public void showCustomMenuButton() {
        if(elementMenuButton != null) {
            elementMenuButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every menu list (types, groups, group identifiers, hidden flags, titles, identifiers) is
     * indexed by the same position as titles, so all must have the same length. Flags are the
     * strings "yes"/"no". Types are "group", "app", "web" or "local".
     */
    public class CustomListViewAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final List<String> titles;
        private boolean processing;

        public CustomListViewAdapter(Context context, List<String> titles) {
            super(context, R.layout.listviewrowmenu, titles);
            this.context = context;
            this.titles = titles;
            this.processing = false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call; convertView is never reused.
            View rowView = inflater.inflate(R.layout.listviewrowmenu, parent, false);

            // If this is a hidden item, return an empty row
            if((menuHiddenList.get(position).equals("yes")) && (!menuTypes.get(position).equals("group"))) {
                View rowViewEmpty = inflater.inflate(R.layout.null_item, parent, false);
                return rowViewEmpty;
            }

            rowView.setVisibility(View.VISIBLE);
            rowView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // Set texts
            String title = titles.get(position);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.listViewTextMenu);
            txtTitle.setText(title);
            txtTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Manage if this is a group header
                    if(menuTypes.get(position).equals("group")) {
                        // A header flagged "no" is expanded, so the tap collapses it. Otherwise
                        // the tap expands it.
                        if (menuHiddenList.get(position).equals("no"))
                            hideGroup(menuGroupIdentifiers.get(position));
                        else
                            showGroup(menuGroupIdentifiers.get(position));
                    }
                    // Manage if this is an application element. In this case, we place an element
                    else if(menuTypes.get(position).equals("app")) {
                        // In tap mode the identifier is stored and the element is placed on the
                        // next tap. Otherwise it is created at once from its identifier.
                        if(Glob.elementsByTapping) {
                            Glob.elementToPlace = menuIdentifiers.get(position);
                            String infotxt = menuTitles.get(position);
                            showInfoBarButton();
                            infoBarText.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
                            infoBarText.setText(infotxt);
                            if(!infoBar.isShowing())
                                infoBar.showAtLocation(mainLayout, Gravity.BOTTOM,0,0);  //location is relative to window (not screen)
                        }
                        else {
                            String elemNameInput = menuIdentifiers.get(position);
                            MainActivity.this.newCircuitElement(elemNameInput, true);
                        }

                        if((elementMenu != null) && elementMenu.isShowing()) {
                            elementMenu.dismiss();
                        }
                    }
                    // Manage if this is a web element. In this case, we download the file first
                    else if(menuTypes.get(position).equals("web")) {
                        // Delete current loaded elements directory and create it again
                        if(!Glob.internalDirectoryIsWriteable(MainActivity.this,Glob.LOADED_ELEMENTS_DIRECTORY)) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        File loadedElementsDirectory = new File(getFilesDir(),Glob.LOADED_ELEMENTS_DIRECTORY);
                        if(!Glob.deleteDirectoryRecursively(loadedElementsDirectory)) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_deleting_internal_directory), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(!loadedElementsDirectory.mkdirs()) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Set variables for downloading the file and placing it
                        webComponentType = "Insert";
                        webComponentFilename = menuIdentifiers.get(position) + ".elst";
                        webComponentTitle = menuTitles.get(position);
                        webComponentAddresses = new String[1];
                        webComponentAddresses[0] = HTTP_ROOT_MENU + webComponentFilename;
                        webComponentDownloadedFiles = new String[1];
                        // LOADED_ELEMENTS_DIRECTORY is joined here without a separator, so it must
                        // start with a slash for this path to fall inside the directory recreated
                        // above.
                        webComponentDownloadedFiles[0] = getFilesDir().getPath() + Glob.LOADED_ELEMENTS_DIRECTORY + "/" + webComponentFilename;

                        // Download file in background
                        MainActivity.DownloadElementTask task = new MainActivity.DownloadElementTask(MainActivity.this);
                        String args [] = new String[1];
                        args[0] = "not_used";
                        task.execute(args);

                        // Dismiss the menu window
                        if((elementMenu != null) && elementMenu.isShowing()) {
                            elementMenu.dismiss();
                        }
                    }
                    // Manage if this is a local element
                    else if(menuTypes.get(position).equals("local")) {
                        // Check circuit exists. If not, leave
                        if (Glob.circuit == null) {
                            Toast.makeText(context, context.getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Set circuit to the element placing state while the element loads
                        Glob.circuit.setState(Circuit.PageState.PAGE_PLACE_ELEM);

                        // Delete current loaded elements directory and create it again
                        if(!Glob.internalDirectoryIsWriteable(MainActivity.this,Glob.LOADED_ELEMENTS_DIRECTORY)) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
                            Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                            return;
                        }
                        File loadedElementsDirectory = new File(getFilesDir(),Glob.LOADED_ELEMENTS_DIRECTORY);
                        if(!Glob.deleteDirectoryRecursively(loadedElementsDirectory)) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_deleting_internal_directory), Toast.LENGTH_SHORT).show();
                            Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                            return;
                        }
                        if(!loadedElementsDirectory.mkdirs()) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
                            Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                            return;
                        }

                        // Build the path of the local element file
                        String directory = getFilesDir().getPath() + Glob.LOCAL_ELEMENTS_DIRECTORY;
                        String filename = menuIdentifiers.get(position) + ".elst";
                        File elemFile;
                        try {
                            elemFile = new File(directory, filename);
                        }
                        catch(NullPointerException npe) {
                            Toast.makeText(context, context.getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                            Glob.circuit.writeLog("MainActivity","NullPointerException in CustomListViewAdapter");
                            Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                            return;
                        }

                        // Check if element file is type Circuit or Element (zip vs elst). If Circuit, unzip it first
                        if(Glob.isZip(elemFile)) {
                            // Unzip circuit file
                            File circuitFile = new File(directory, filename);
                            if(!Glob.circuit.unzipCircuit(circuitFile,Glob.LOADED_ELEMENTS_DIRECTORY,false)) {
                                Toast.makeText(context, context.getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                                Glob.circuit.writeLog("MainActivity","Error unzipping file in CustomListViewAdapter");
                                Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                                return;
                            }

                            // Set the filename to the extracted elst file
                            directory = new File(context.getFilesDir(), Glob.LOADED_ELEMENTS_DIRECTORY).toString() + "/";
                            filename = Glob.circuitElstName;
                            elemFile = new File(directory + filename);
                        }

                        // Check that the file was set
                        if(elemFile == null) {
                            Toast.makeText(context, context.getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                            Glob.circuit.writeLog("MainActivity","Error of loadElements() in CustomListViewAdapter");
                            Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                            return;
                        }
                        // Open the file
                        InputStream is;
                        try {
                            is = new FileInputStream(elemFile);
                        } catch (FileNotFoundException fnfe) {
                            Glob.circuit.writeLog("MainActivity", "FileNotFoundException in CustomListViewAdapter");
                            Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                            return;
                        }

                        // Load the file
                        Glob.elementIsNotInLibrary = false;
                        Glob.subelementIsNotInLibrary = false;
                        if(!Glob.circuit.loadElements(is, Circuit.WhereToLoad.TO_LIST)) {
                            // Manage case when circuit or subelement are not found in library
                            if(Glob.elementIsNotInLibrary || Glob.subelementIsNotInLibrary) {
                                Toast.makeText(context, context.getResources().getString(R.string.Error_An_unknown_element_please_upgrade_the_app_to_the_latest_version), Toast.LENGTH_SHORT).show();
                                Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                                return;
                            }

                            Toast.makeText(context, context.getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                            Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                            return;
                        }

                        // Close file
                        try {
                            is.close();
                        } catch (IOException ioe) {
                            Glob.circuit.writeLog("MainActivity", "IOException in CustomListViewAdapter");
                            Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                            return;
                        }

                        // Place the element when the user taps, if this option is selected, or else find a position for it
                        if (Glob.elementsByTapping) {
                            // The bar shows the menu title, but elementToPlace holds the fixed key
                            // "Loaded elements", which marks the element already loaded into the
                            // list.
                            Glob.elementToPlace = "Loaded elements";
                            showInfoBarButton();
                            infoBarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                            infoBarText.setText(menuTitles.get(position));
                            if (!infoBar.isShowing())
                                infoBar.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);  //location is relative to window (not screen)
                        } else
                            findElementPositionForMenu();

                        // Set circuit to idle
                        Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);

                        // Dismiss the menu window
                        if((elementMenu != null) && elementMenu.isShowing()) {
                            elementMenu.dismiss();
                        }
                    }
                }
            });
            ImageView icon1 = (ImageView) rowView.findViewById(R.id.listViewIcon1Menu);
            // Members of a group get a wider blank icon, which indents them under their header.
            if ((!menuTypes.get(position).equals("group")) && menuGroups.get(position).equals("yes"))
                icon1.setImageResource(R.drawable.ic_menu_empty_wide);
            else
                icon1.setImageResource(R.drawable.ic_menu_empty);
            ImageView icon2 = (ImageView) rowView.findViewById(R.id.listViewIcon2Menu);
            if (menuTypes.get(position).equals("group"))
                icon2.setImageResource(R.drawable.ic_menu_group);
            else if (menuTypes.get(position).equals("local")) {
                icon2.setImageResource(R.drawable.ic_menu_saved);
            }
            else if (menuTypes.get(position).equals("web")) {
                icon2.setImageResource(R.drawable.ic_menu_internet);
            }
            else
                icon2.setImageResource(R.drawable.ic_menu_app);
            // The command icon is always blank.
            ImageView icon3 = (ImageView) rowView.findViewById(R.id.listViewCommandMenu);
            icon3.setImageResource(R.drawable.ic_menu_empty);

            return rowView;
        }

        /**
         * Every row sharing the identifier is flagged hidden, the header included. The header
         * still shows, now as collapsed.
         */
        public void hideGroup(String identifier) {
            if((menuAdapter == null) || (menuTypes == null) || (menuTitles == null) ||
                    (menuIdentifiers == null) || (menuGroups == null) || (menuGroupIdentifiers == null) || (identifier == null) || (menuHiddenList == null) || (menuDates == null)) return;

            // While a group change is in progress, further hide or show calls return without
            // changing anything.
            if(processing) return;
            processing = true;

            int i;

            for(i = 0; i < menuGroupIdentifiers.size(); i++){
                if(menuGroupIdentifiers.get(i).equals(identifier))
                    menuHiddenList.set(i, "yes");
            }

            processing = false;
            // The list is refreshed only after the flags are final, so getView sees a consistent
            // state.
            menuAdapter.notifyDataSetChanged();
        }

        public void showGroup(String identifier) {
            if((menuAdapter == null) || (menuTypes == null) || (menuTitles == null) ||
                    (menuIdentifiers == null) || (menuGroups == null) || (menuGroupIdentifiers == null) || (identifier == null) || (menuHiddenList == null) || (menuDates == null)) return;

            if(processing) return;
            processing = true;

            int i;

            // All groups are collapsed first, so at most one group is open after the call.
            for(i = 0; i < menuTypes.size(); i++) {
                if (itIsGroupMember(i) || menuTypes.get(i).equals("group")){
                    menuHiddenList.set(i, "yes");
                }
            }
            // Every row with the identifier is then unhidden, the header included, which marks the
            // group as expanded.
            for(i = 0; i < menuGroupIdentifiers.size(); i++){
                if(menuGroupIdentifiers.get(i).equals(identifier))
                    menuHiddenList.set(i, "no");
            }

            processing = false;
            menuAdapter.notifyDataSetChanged();
        }

        /**
         * True for a non-header row whose group flag is "yes". Headers are never members.
         */
        public boolean itIsGroupMember(int position) {
            return (!menuTypes.get(position).equals("group")) && menuGroups.get(position).equals("yes");
        }
    }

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

/**
 * Main screen. Handles taps for node deselection and element placement, pinch zoom, the save/open
 * dialogs and web-book page downloads.
 */
    private class GestureTap extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true marks double taps as handled. Only confirmed single taps act on the
         * circuit.
         */
        @Override // Consume double taps
        public boolean onDoubleTap(MotionEvent e) { return true; }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // Cancel a selected node, or place a pending element, on a single tap from the user
            if (Glob.wiresUsingNodes && Glob.tapCancellation) {
                if (Glob.circuit.getState()==Circuit.PageState.PAGE_IDLE) {
                    // nodeWasSelected separates the tap that selected the node from a later tap,
                    // so a node is not cleared by the same tap that picked it.
                    if (Glob.nodeIsSelected && !nodeWasSelected) {
                        // The user selected a node and then tapped the screen to clear it
                        Glob.circuit.deselectNode();
                    }
                }
            }
            if (Glob.elementsByTapping) {
                if (Glob.circuit.getState()==Circuit.PageState.PAGE_IDLE) {
                    if (Glob.elementToPlace != null && infoBar != null && infoBar.isShowing()) {
                        // Switches the page into placement state only while the element is
                        // created, then back to idle. If creation fails, the info bar stays and
                        // the element remains pending for the next tap.
                        Glob.circuit.setState(Circuit.PageState.PAGE_PLACE_ELEM);
                        // "Loaded elements" is a marker rather than an element name, and is routed
                        // to findElementPositionForMenu.
                        if (Glob.elementToPlace.equals("Loaded elements")) { findElementPositionForMenu(); infoBar.dismiss(); Glob.elementToPlace=null; }
                        else if (newCircuitElement(Glob.elementToPlace,true) != null) { infoBar.dismiss();
                            Glob.elementToPlace=null; }
                        Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                    }
                }
            }
            // Every single tap is reported as handled, whether or not it changed anything.
            return true;
        }
    }

    /**
     * Downloads each address in webBookAddresses to the matching path in webBookDownloadedFiles.
     * Results are handled according to pickBookAction.
     */
    private class DownloadBookTask extends AsyncTask<String, Integer, String> {

        private Context context;  // Allow toast from background task

        public DownloadBookTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            if (webBookAddresses == null || webBookAddresses.length < 1
                    || webBookDownloadedFiles == null || webBookDownloadedFiles.length < 1) return "Empty address or file";

            // Files are fetched in order. The first failure returns at once, so later files are
            // skipped and files already written stay on disk.
            for (int k = 0; k<webBookAddresses.length; k++) {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(webBookAddresses[k]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // Returning here still runs the finally block, so the connection is
                        // closed.
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }

                    // might be -1: server did not report the length
                    @SuppressWarnings("unused") int fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();
                    // webBookDownloadedFiles must be at least as long as webBookAddresses. A
                    // shorter array throws inside the try, and the exception is reported as the
                    // error string.
                    output = new FileOutputStream(webBookDownloadedFiles[k]);
                    byte data[] = new byte[4096];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    // Write downloaded date
                    if (pickBookAction == PICK_WEB_BOOK_CIRCUIT && webBookFilename!=null && webBookFilename.endsWith(".elst") && webBookDate !=null) {
                        // Variable for date file to write
                        String filename = Glob.bookFileDirectory.toString()+"/"+webBookFilename.substring(0,webBookFilename.length()-5)+".status";
                        // The status file name is the book name with ".elst" (5 chars) replaced,
                        // so "page3.elst" gives "page3.status". It is written only after the whole
                        // book file has been copied, so it exists only for completed downloads.
                        File dateFile = new File(filename);
                        try {
                            // Removes the previous status so that only the date of this download
                            // is stored.
                            if (dateFile.exists()) dateFile.delete();
                            dateFile.createNewFile();
                            FileOutputStream fpSound = new FileOutputStream(dateFile);
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fpSound);
                            outputStreamWriter.append(webBookDate);
                            outputStreamWriter.close();
                            fpSound.flush();
                            fpSound.close();
                        } catch (IOException e) {
                            // Without a status file the page is downloaded again next time
                        }
                    }
                } catch (Exception e) {
                    // Any non-null result means failure to onPostExecute. The message text itself
                    // is not shown to the user.
                    return e.toString();
                } finally {
                    try {
                        if (output != null) output.close();
                        if (input != null) input.close();
                    } catch (IOException ignored) {
                    }
                    if (connection != null) connection.disconnect();
                }
            }
            // Null is the only success value.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Remove any existing progress bar
            if (progressBar!=null && progressBar.getParent()!=null) { mainFrame.removeView(progressBar); progressBar = null; }
            // Display the progress bar
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
            progressBar.setIndeterminate(true);
            FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(Glob.dp(100),Glob.dp(100));
            headerParams.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(headerParams);
            mainFrame.addView(progressBar); // Display the progress bar
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            String str;

            // Remove the progressbar
            if (progressBar!=null) mainFrame.removeView(progressBar);
            // OK, download complete, so deal with the results
            if (pickBookAction == PICK_WEB_BOOK_LIST) {
                if (result != null) { Toast.makeText(context,context.getResources().getString(R.string.Error_downloading_list), Toast.LENGTH_SHORT).show(); return; }
                // List downloaded OK, so continue by downloading the current book page
                pickBookAction = PICK_WEB_BOOK_CIRCUIT;     // Download the circuit file
                // Check the date in the text book file
                str = processingList(webBookFilename);
                // No entry for this page in the list, or an unreadable list, stops the page change
                // with the page number unchanged.
                if (str==null || str.length()<=0) { Toast.makeText(context,context.getResources().getString(R.string.Error_processing_list), Toast.LENGTH_SHORT).show(); return; }
                String str2, str3, str4;        // General string
                if (webBookFilename==null || !webBookFilename.endsWith(".elst")) { Toast.makeText(context,context.getResources().getString(R.string.Error_reading_values), Toast.LENGTH_SHORT).show(); return; }
                str2 = webBookFilename.substring(0,webBookFilename.length()-5)+".status";
                str3 = Glob.bookFileDirectory.toString()+"/"+str2;
                str4 = Glob.bookFileDirectory.toString()+"/"+webBookFilename;
                File dateFile = new File(str3);
                // Check if book-file exists, status-file exists, and the date is the same, for circuit
                // to at least prevent unnecessary downloads
                File bookFile = new File(str4);
                // Skips the download only when the book file and its status file both exist and
                // the stored date matches the date in the list. Setting the "Always download web
                // book" preference to anything but "no" forces a download.
                if (bookFile.exists() && dateFile.exists() && Glob.getStringFromFile(str3).trim().equals(str)) {
                    if (mainActivityPrefs!=null && mainActivityPrefs.getString("Always download web book","no").toString().equals("no")) {
                        // Load the existing local circuit file and avoid download
                        if (webBookPageIncrement) ++Glob.currentBookPage; else --Glob.currentBookPage;
                        resetPlotAndParamWindows();
                        Glob.filename = webBookFilename;
                        Glob.circuit.loadFileToCircuit(Glob.bookFileDirectory.toString(), webBookFilename, true,false);
                        Glob.circuit.updatePageSize(false, false);
                        return;                 // We return since we used the existing circuit information
                    }
                }
                // If local files do not exist or are older continue picking the web-book page
                webBookAddresses = new String[1];
                webBookAddresses[0] = HTTP_ROOT_BOOK+webBookFilename;
                webBookDownloadedFiles = new String[1];
                webBookDownloadedFiles[0] = Glob.bookFileDirectory.toString()+"/"+webBookFilename;
                webBookDate = str;
                // Started from onPostExecute, which runs on the UI thread, as AsyncTask.execute
                // requires.
                new DownloadBookTask(context).execute("not_used"); // Execute for circuit
                return;
            }
            if (pickBookAction == PICK_WEB_BOOK_CIRCUIT) {
                // On a failed download the page number and the loaded circuit stay unchanged.
                if (result == null) {
                    // Clear buffer and then load and prepare the circuit for display
                    if (webBookPageIncrement) ++Glob.currentBookPage; else --Glob.currentBookPage;
                    resetPlotAndParamWindows();
                    Glob.filename = webBookFilename;
                    Glob.circuit.loadFileToCircuit(Glob.bookFileDirectory.toString(),webBookFilename,true,false);
                    Glob.circuit.updatePageSize(false,false);
                    return;
                }
                Toast.makeText(context, context.getResources().getString(R.string.Download_error),Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // ***************************************************************************************
        // ********************************** BEGIN SECTION **************************************
        // ***************************************************************************************

        // Section for managing text-book updates

        private String processingList(String filename) {
            String str = getFilesDir().getPath();
            String fileName = str+"/"+WEB_BOOK_LIST;
            int failedOnce = 0;
            String failedLine = "";
            try {
                File fp = new File(fileName); // Open the OS file
                FileInputStream fpInput = new FileInputStream(fp);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fpInput));
                String result = null;
                while(true) {
                    String nextLine = reader.readLine();
                    if (nextLine == null) break;
                    // split takes a regular expression, so the bar is escaped. Each line must read
                    // "name | value", with spaces around either part trimmed.
                    String[] parts = nextLine.split("\\|");
                    // Lines without exactly one bar are skipped. Only the last such line is
                    // logged.
                    if (parts.length != 2) { failedLine = nextLine; failedOnce = 1; continue; }
                    // The first matching name wins, and the rest of the file is not read.
                    if (parts[0].trim().equals(filename)) {
                        result = parts[1].trim();
                        break;
                    }
                }
                if (failedOnce==1 && Glob.circuit!=null) {
                    Glob.circuit.writeLog("MainActivity","Error loading of "+failedLine+" in processingList()");
                }
                reader.close();
                fpInput.close();
                // Null when the name is not in the list, and also on any exception.
                return result;
            }
            catch (Exception e) { if (Glob.circuit!=null) { Glob.circuit.writeLog("MainActivity","Exception in processingList()"); } return null; }
        }
    }

    // ***************************************************************************************
    // ******************************* BEGIN SECTION *****************************************
    // ***************************************************************************************

    // Section for Repair Oscilloscopes Confirmation Dialog

    public static class OscilloscopesRepairDialog extends DialogFragment {

        private AlertDialog.Builder builder;
        private String title, message;
        private Context context;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            context = getActivity();

            builder = new AlertDialog.Builder(context);

            // Create the dialog using Java
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User taps OK
                            if (Glob.circuit.repairOscilloscopes()) {
                                Toast.makeText(context, context.getResources().getString(R.string.Success), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, context.getResources().getString(R.string.Error), Toast.LENGTH_SHORT).show();
                            }
                            // Runs after the repair whether it succeeded or not, and the circuit
                            // is always marked changed.
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User taps CANCEL
                        }
                    });

            // Create the actual dialog
            return builder.create();
        }

        private void setTitle(String title) {
            this.title = title;
        }

        /**
         * Title and message must be set before show, since onCreateDialog reads them as they
         * stand.
         */
        private void setMessage(String title) {
            this.message = title;
        }
    }

    // ***************************************************************************************
    // ******************************* BEGIN SECTION *****************************************
    // ***************************************************************************************

    // Section for Save As Dialog

    public static class SaveAsDialog extends DialogFragment {

        private AlertDialog.Builder builder;
        private Context context;
        private String title;
        private LinearLayout mainLayout;
        private EditText entry;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            context = getActivity();

            createDialog(); // Create and fill the dialog options
            builder = new AlertDialog.Builder(context);
            builder.setView(mainLayout);

            // Create the dialog using Java
            title = getResources().getString(R.string.Save_Locally);
            builder.setTitle(title)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User taps OK
                            // Ask the user to confirm the overwrite if the file exists
                            String testFilename = entry.getText() + ".elst";
                            // The base name typed by the user always gets ".elst", and the
                            // existence check uses that full name.
                            File testFile = new File(Glob.circuitFileDirectory, testFilename);
                            // Check to make sure there is not a name conflict between ROOT_DIRECTORY and INITIAL_FILE
                            if (Glob.circuitFileDirectory.toString().equals(Glob.ROOT_DIRECTORY) && testFilename.equals(Glob.INITIAL_FILE)) {
                                // The initial file name is refused only when saving into the root
                                // directory.
                                Toast.makeText(context, context.getResources().getString(R.string.Cannot_write_file_with_this_name_to_Internal_Storage), Toast.LENGTH_SHORT).show();
                            } else if (testFile.exists()) {  // Show the confirmation
                                ConfirmSaveDialog dialog2 = new ConfirmSaveDialog();
                                // The confirmation gets the base name without ".elst", matching
                                // what reallySaveFile receives when saving directly.
                                dialog2.setFilename(entry.getText().toString());
                                dialog2.show(getFragmentManager(), "Text Dialog Tag");
                            } else  { // Save now with the filename in the text dialog box
                                ((MainActivity) getActivity()).reallySaveFile(entry.getText().toString());
                            }
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User taps CANCEL
                        }
                    });

            // Create the actual dialog
            return builder.create();
        }

        public void setTitle(String title) {
            this.title = title;
        }

        // *******************************
        // Layout for the Save As dialog *
        // *******************************
        private void createDialog() {
            mainLayout = new LinearLayout(context); // Set a new empty layout
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mainLayout.setLayoutParams(params);
            mainLayout.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));

            // Text entry for the filename
            entry = new EditText(context);
            // Set the EditText with the current filename
            String filename = Glob.circuit.getFilename();
            // Remove extension from filename if the filename has an extension
            if (filename.contains(".")) {
                // Cuts at the last dot only, so "a.b.elst" gives "a.b". A name with no dot is kept
                // whole.
                filename = filename.substring(0,filename.lastIndexOf('.'));
            }
            entry.setText(filename);
            entry.setLines(1);
            entry.setInputType(InputType.TYPE_CLASS_TEXT);
            entry.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
            entry.setLayoutParams(params);
            mainLayout.addView(entry);
        }
    }

    // ***************************************************************************************
    // ******************************* BEGIN SECTION *****************************************
    // ***************************************************************************************

    // Section for New/Open Confirmation Dialog

    public static class ConfirmOpenDialog extends DialogFragment {

        private AlertDialog.Builder builder;
        private String title, message;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            builder = new AlertDialog.Builder(getActivity());

            // Create the dialog using Java
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User taps OK
                            ((MainActivity) getActivity()).reallyOpenNewFile();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User taps CANCEL
                        }
                    });

            // Create the actual dialog
            return builder.create();
        }

        private void setTitle(String title) {
            this.title = title;
        }

        private void setMessage(String title) {
            this.message = title;
        }
    }

    // ***************************************************************************************
    // ******************************* BEGIN SECTION *****************************************
    // ***************************************************************************************

    // Section for Save Confirmation Dialog

    public static class ConfirmSaveDialog extends DialogFragment {

        private AlertDialog.Builder builder;
        private Context context;
        private String title, fileName;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            context = getActivity();
            builder = new AlertDialog.Builder(context);

            // Create the dialog using Java
            title = getResources().getString(R.string.Overwrite_existing_file);
            builder.setTitle(title)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User taps OK
                            // Save under the chosen filename
                            ((MainActivity) getActivity()).reallySaveFile(fileName);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User taps CANCEL
                        }
                    });

            // Create the actual dialog
            return builder.create();
        }

        private void setFilename(String filename) {
            this.fileName = filename;
        }
    }

    // ***************************************************************************************
    // ******************************* BEGIN SECTION *****************************************
    // ***************************************************************************************

    // Code for section for two-fingered pinch zooming

    private class OnPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Simply show the scrollbars until the pinch is finished
            showScrollBars();
            // Returning true lets the detector go on to send onScale and onScaleEnd.
            return true; // Continue responding to call backs
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newScaleFactor = detector.getScaleFactor();
            // Clamp the new scale factor so that the page scale stays in the allowed range
            if (Glob.mScaleFactor*newScaleFactor <= Glob.MIN_PAGE_SCALE) {
                // Picks the factor that puts the scale exactly on the limit. With scale 0.6, limit
                // 0.5 and a detector factor of 0.8, the product 0.48 is too small, so the factor
                // becomes 0.5/0.6 ≈ 0.833.
                newScaleFactor = Glob.MIN_PAGE_SCALE/Glob.mScaleFactor;
            }
            else if (Glob.mScaleFactor*newScaleFactor >= Glob.MAX_PAGE_SCALE) {
                newScaleFactor = Glob.MAX_PAGE_SCALE/Glob.mScaleFactor;
            }
            // Update and pass the shift factor
            float newShiftX = Glob.mShiftX - (-Glob.mShiftX + detector.getFocusX()) * (newScaleFactor - 1);
            float newShiftY = Glob.mShiftY - (-Glob.mShiftY + detector.getFocusY()) * (newScaleFactor - 1);

            // Cancel the shift that causes the image to display off-screen
            if (newShiftX >= 0) newShiftX = 0;
            if (newShiftY >= 0) newShiftY = 0;

            // Limit the shift to the page size, rounded to whole pixels
            int rightShift = mainFrame.getWidth();
            int bottomShift = mainFrame.getHeight();
            if ((-newShiftX+rightShift)/(Glob.mScaleFactor*newScaleFactor)>Glob.maxPageWidth) {
                // Aligns the right edge of the page with the right edge of the frame when the view
                // would run past it. With frame 1000, maxPageWidth 800 and scale 2, the shift is
                // 1000-1600 = -600. The min with 0 keeps the shift non-positive when the scaled
                // page is narrower than the frame.
                newShiftX = Math.round(Math.min(rightShift-Glob.maxPageWidth*Glob.mScaleFactor*newScaleFactor,0));
            }
            if ((-newShiftY+bottomShift)/(Glob.mScaleFactor*newScaleFactor)>Glob.maxPageHeight) {
                // Same rule as the horizontal limit, using the frame height and maxPageHeight.
                newShiftY = Math.round(Math.min(bottomShift-Glob.maxPageHeight*Glob.mScaleFactor*newScaleFactor,0));
            }

            // Set mIsScale so that the current button is restored on screen release
            Glob.mIsScale = true;
            // The shift above is computed with the old scale, so the scale may only be updated
            // after it.
            Glob.mScaleFactor *= newScaleFactor;
            Glob.mShiftX = newShiftX;
            Glob.mShiftY = newShiftY;
            Glob.circuit.updateCanvasSizes(); // Bring to focus
            updateScrollBars();  // Always update the scrollbar positions to make sure they reach the end
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Simply update the scrollbars to hide them
            hideScrollBars();
            Glob.mIsScale = false;
        }
    }

    /** Gesture listener class */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling (MotionEvent e1, MotionEvent e2, float vX, float vY)
		{
			int SWIPE_MIN_DISTANCE = 120;
			int SWIPE_THRESHOLD_VELOCITY = 200;

			// The swipe must be upward by more than 120 px and faster than 200 px/s; these limits
			// are raw pixels, not density-scaled. It returns false, so the event is not consumed.
			if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs  (vY) > SWIPE_THRESHOLD_VELOCITY)
			{
				Glob.drawPlot = false;

				hidePlotCanvas ();
				hideCursors1 ();
				hideCursors2 ();

                Glob.circuit.updatePageSize (true, true);

			}

			return false;
		}
	}

	/** Fling & scroll gestures */
	private class FlingBookListener extends GestureDetector.SimpleOnGestureListener
    {
		@Override
		public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			flingDistanceY = distanceY;

			return true;
		}

		@Override
		public boolean onDoubleTap (MotionEvent ev)
		{
			Glob.circuit.updatePageSize (false, true);
			return true;
		}

        @Override
        public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
			// A fling that arrives while the parameter window is hiding is consumed once, without
			// scrolling.
			if (paramWindowHiding)
			{
				paramWindowHiding = false;
				return true;
			}

        	final int SWIPE_MIN_DISTANCE_Y_FACTOR = 80;
        	// The minimum travel scales with the frame height and is rounded up. For example, a
        	// 1600 px frame needs more than 20 px of travel.
        	int minYDist = (int) Math.ceil ((float)mainFrame.getHeight() / SWIPE_MIN_DISTANCE_Y_FACTOR);
        	float maxFlingVelocity = ViewConfiguration.get (MainActivity.this).getScaledMaximumFlingVelocity();

        	// This guards the division below; a fling is ignored when no maximum velocity is
        	// reported.
        	if (maxFlingVelocity <= 0) return true;

			// Get 'normalized' velocityY (related to 1.0):
			float velYN = velocityY / maxFlingVelocity;

			if (Math.abs (e1.getY() - e2.getY()) > minYDist && Math.abs (velYN) > 0.03f)
			{
				float velAdder;
				long animSpeed;

				// Faster flings travel further and animate longer. velAdder is in 1/40ths of the
				// frame height, so 2.5 on a 1600 px frame gives yMove = 100.
				if (Math.abs (velYN) > 0.4)
				{
					animSpeed = 1100;
					velAdder = 25.0f;
				}
				else if (Math.abs (velYN) > 0.3)
				{
					animSpeed = 1000;
					velAdder = 10.0f;
				}
				else if (Math.abs (velYN) > 0.2)
				{
					animSpeed = 850;
					velAdder = 5.0f;
				}
				else if (Math.abs (velYN) > 0.1)
				{
					animSpeed = 700;
					velAdder = 2.5f;
				}
				else if (Math.abs (velYN) > 0.05)
				{
					animSpeed = 550;
					velAdder = 1.1f;
				}
				else
				{
					animSpeed = 400;
					velAdder = 0.5f;
				}

				float yMove;

				// onScroll's distance is the previous position minus the current one, so a
				// negative value means the finger last moved down and the page moves by a positive
				// offset.
				if (flingDistanceY < 0)
					yMove = (velAdder * mainFrame.getHeight()) / 40.0f;
				else
					yMove = -(velAdder * mainFrame.getHeight()) / 40.0f;

				// A fling ends any tap in progress.
				tapIsActive = false;

				flingIsActive = true;

				// Count according to the Y velocity:
		    	int velYC = (int) (Math.floor (yMove * 5.0f + 1.0f) + Glob.mShiftY);

		    	// A target at or above 0 would scroll past the top, so it is pinned to 0 and the
		    	// duration is cut in proportion to the shorter path. For example, with yMove = 100
		    	// the planned step is 501. With mShiftY = -200 that gives velYC = 301, so the
		    	// target becomes 0 and the time becomes |700 * -200 / 501| ≈ 279 ms.
		    	if (velYC >= 0)
		    	{
					// 1.0 makes us sure that this will not be zero
		    		animSpeed = (long) Math.max (1.0, Math.abs (animSpeed * Glob.mShiftY / Math.floor (yMove * 5.0f + 1.0f)));
		    		velYC = 0;
		    	}

		    	// Do not scroll past the bottom of the page:
		    	int mFrHeight = mainFrame.getHeight();
				// This tests whether the frame's bottom edge, in page units, would land below
				// maxPageHeight. If so, the offset is clamped to the last position that still
				// shows the page end. For example, with height 1600, mScaleFactor 2 and
				// maxPageHeight 1000, velYC becomes min(1600 - 2000, 0) = -400. The min with 0
				// keeps a page shorter than the frame pinned at the top.
				if ((-velYC + mFrHeight) / Glob.mScaleFactor > Glob.maxPageHeight)
				{
					velYC = Math.round (Math.min (mFrHeight - Glob.maxPageHeight * Glob.mScaleFactor, 0.0f));

					// Recalculate the speed too:
					animSpeed = (long) Math.max (1.0, Math.abs (animSpeed * (velYC - Glob.mShiftY) / Math.floor (yMove * 5.0f + 1.0f)));
				}

				Glob.circuit.getMainCanvas().animatePosition (velYC, animSpeed);
			}

            return true;
        }
    }

	public static class AdScreenDialog extends DialogFragment
	{
		private Context context;

		@Override
		public Dialog onCreateDialog (Bundle savedInstanceState)
		{
			context = getActivity();

			int adNumber;

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences (context).edit();

			String appTheme = PreferenceManager.getDefaultSharedPreferences (context).getString ("App theme", "Light");

			boolean darkThemeIsSet = appTheme.equals ("Dark");

			String adNr = PreferenceManager.getDefaultSharedPreferences (context).getString ("AdNumber", "1");

			int num = Glob.atoi (adNr);

			// Rotate through the advertised apps
			if (++num < 1 || num > 3)
				num = 1;

			adNumber = num;

			editor.putString ("AdNumber", String.valueOf (num));
			editor.commit();

			RelativeLayout relLayout = new RelativeLayout (context);

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			relLayout.setLayoutParams (params);

			ImageButton closeButton = new ImageButton (context);

			closeButton.setImageResource (R.drawable.ic_menu_close_clear_cancel);

			closeButton.setPadding (Glob.dp (12.0f), Glob.dp (8.0f), Glob.dp (12.0f), Glob.dp (8.0f));
			closeButton.setScaleType (ImageView.ScaleType.FIT_CENTER);

			closeButton.setBackground (Glob.makeColorSelector (Color.parseColor("#00000000"), Color.parseColor("#ff00ccff")));

			RelativeLayout.LayoutParams butParams = new RelativeLayout.LayoutParams
					(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			butParams.setMargins (0, 0, 0, 0);
			butParams.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
			butParams.addRule (RelativeLayout.ALIGN_PARENT_TOP);

			closeButton.setLayoutParams (butParams);

			closeButton.setOnClickListener (new View.OnClickListener()
			{
				@Override
				public void onClick (View v)
				{
					dismiss();
				}
			});

			LinearLayout linLayout = new LinearLayout (context);
			linLayout.setOrientation (LinearLayout.VERTICAL);

			linLayout.setPadding (0, Glob.dp (5.0f), 0, Glob.dp (5.0f));

			RelativeLayout.LayoutParams linParams = new RelativeLayout.LayoutParams
					(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			linParams.addRule (RelativeLayout.CENTER_HORIZONTAL);
			linParams.addRule (RelativeLayout.CENTER_VERTICAL);

			linLayout.setLayoutParams (linParams);

			// Adv. image
			ImageView imgView = new ImageView (context);

			// The banner choice must match the package mapping in the Go button handler below.
			imgView.setImageResource (adNumber == 2 ? R.drawable.electricpuzzles_banner : adNumber == 3 ? R.drawable.electricalsymbols_banner : R.drawable.ecstudio_banner);
			LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams
					(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			imgParams.gravity = Gravity.CENTER_HORIZONTAL;

			imgView.setLayoutParams (imgParams);

			imgView.setClickable (false);

			imgView.setAdjustViewBounds (true);

			imgView.setScaleType (ImageView.ScaleType.FIT_CENTER);

			linLayout.addView (imgView);

			Button startBtn = new Button (context);

			LinearLayout.LayoutParams startBtnParams = new LinearLayout.LayoutParams
			         (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			startBtnParams.setMargins (Glob.dp (5.0f), Glob.dp (10.0f), Glob.dp (5.0f), Glob.dp (10.0f));
			startBtnParams.gravity = Gravity.CENTER_HORIZONTAL;

			startBtn.setLayoutParams (startBtnParams);

			startBtn.setBackground (Glob.makeGreySelector (Color.parseColor("#ff00ccff")));

			startBtn.setPadding (Glob.dp (1.0f), Glob.dp (1.0f), Glob.dp (1.0f), Glob.dp (1.0f));

			startBtn.setText ("Go");
			startBtn.setTextAppearance (context, android.R.style.TextAppearance_Medium);

			startBtn.setTextColor (Color.argb (255, 80, 80, 80));

			startBtn.setOnClickListener (new View.OnClickListener()
			{
				@Override
				public void onClick (View v)
				{
					String strClicks = PreferenceManager.getDefaultSharedPreferences (context).getString ("AdClicks", "0");

					int numClicks = Glob.atoi (strClicks);

					// The click count always increases, but the store opens only while the earlier
					// count is below 8, that is for the first eight clicks.
					PreferenceManager.getDefaultSharedPreferences (context).edit().putString ("AdClicks", String.valueOf (numClicks + 1)).commit();

					// Open the store page only for the first few clicks
					if (numClicks < 8)
					{
						String appLink = "com.ecstudio";

						if (adNumber == 2)
							appLink = "com.sellemex.electricpuzzles";
						else if (adNumber == 3)
							appLink = "com.sellemex.electricalsymbolsforelectronics";

						// The market: scheme needs a store app; without one, the web page is
						// opened instead.
						try
						{
							startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("market://details?id=" + appLink)));
						}
						catch (ActivityNotFoundException e)
						{
							startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("https://play.google.com/store/apps/details?id=" + appLink)));
						}
					}
				}
			});

			linLayout.addView (startBtn);

			relLayout.addView (closeButton);
			relLayout.addView (linLayout);

			Dialog dialog = new Dialog (getActivity());

			// Remove the title bar
			dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);

			dialog.setContentView (relLayout);

			// Paint the background:
			dialog.getWindow().setBackgroundDrawable (new ColorDrawable (0xFF000000));

			dialog.getWindow().setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			return dialog;
		}
    }
}
