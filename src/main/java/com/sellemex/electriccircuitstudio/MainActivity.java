package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.ads.consent.ConsentForm;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

    private CustomListViewAdapter menuAdapter;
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
    private boolean elementIsPlacing;

    private ValueView paramValue;
    private ValueView speedValue;
    private Spinner paramSignSpinner;

    private ArrayAdapter<String> paramSignAdapter;
    private Spinner paramUnitSpinner;
    private ArrayAdapter<Spanned> paramUnitAdapter;
    private SeekBar paramSeekBar;

    private String HTTP_ROOT_BOOK = "https://circuits.example/books/";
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
    private boolean webBookPageIncrement;

    private String HTTP_ROOT_MENU = "https://circuits.example/components/";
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
}
