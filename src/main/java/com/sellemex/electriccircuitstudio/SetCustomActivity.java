package com.sellemex.electriccircuitstudio;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.List;

public class SetCustomActivity extends FragmentActivity {

    private static final String TAG = "SetCustomActivity";

    private String[] files,datesArray,sizeArray;
    private File[] userFiles;
    private Cursor cur;
    private Long[] imagesID;

    private String searchString = "";

    private boolean stopSearching;

    private ProgressBar progressBar;

    private List<Integer> selections;

    private int barColor;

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
    private List<String> namesPicture;
    private List<Long> urisPicture;
    private List<Long> iconsPicture;
    private List<Spanned> valuesPicture;

    private List<String> namesSymbol, valuesSymbol, titlesSymbol, typesSymbol;
    private List<Bitmap> iconsSymbol;

    private List<String> realValuesSymbol;

    private Button labelButton;
    private ListView myListView;

    private List<String> newNames;
    private List<Spanned> newValues;
    private List<Long> newUris, newIcons;

    private ArrayAdapter<Spanned> adapterPicture;
    private ArrayAdapter<String> adapterSymbol;
    private FrameLayout mainFrame;
    private LinearLayout mainLayout;

    private int listViewRowLayout;

    private int addedItemsCount = 0;

    private int startIndex;

    private String type = "", requestCode = "";

    private int globalIncrement = 10;
    private int imageWidth = 300;

    private boolean weAreSelecting = false;
    private boolean processing = false;
    private boolean dataChanged;
    private int toolbarMenuImage;
    private String editBoxColor;
    private String buttonColor;
    private String buttonPressedColor;
    private int parameterPosition;
    private String parameterType;
    private String parameterTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Glob.circuit == null) {
            // no circuit loaded: go back to the main screen
            super.onCreate(savedInstanceState);
            Glob.mode = "Normal";
            Glob.changeOptionsMenu = true;
            Glob.changeToolbars = true;
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes any activities stacked above an existing MainActivity instead of
            // adding another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        type = getIntent().getStringExtra("TYPE");
        requestCode = getIntent().getStringExtra("REQUESTCODE");

        // A missing REQUESTCODE extra is null and is treated like picture selection, so it gets
        // the image row layout.
        boolean symbolRows = requestCode != null && (requestCode.equals("CustomSymbol") || requestCode.equals("Parameters"));
        // setTheme must run before super.onCreate below, or the window keeps the default theme.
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
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // step size grows with the screen size, from 10 up to 100
        globalIncrement = Math.min(Math.max((int) Math.ceil(Math.max(metrics.widthPixels, metrics.heightPixels) / 1000.0F), 1), 10) * 10;
        float screenWidth = metrics.widthPixels;
        // A width of 1 pixel or less falls back to 300. A 1080-pixel width gives ceil(270.0) =
        // 270.
        if (screenWidth > 1.0F) {
            // a quarter of the screen width, kept between 120 and 600
            imageWidth = Math.min(600, Math.max(120, (int) Math.ceil(screenWidth / 4.0F)));
        } else {
            imageWidth = 300;
        }

        // Each branch builds mainFrame, which setContentView at the end relies on; a null or
        // unknown request code opens picture selection.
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
            // searching is set before the first showFilesPicture call.
            searching = true;
            showFilesPicture(null);
        }
        setContentView(mainFrame);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor may already be closed by the home action, so it is checked to avoid closing
        // twice.
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context applies the app's chosen locale to every resource string this
        // activity loads.
        super.attachBaseContext(Glob.setLocale(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar home button is handled here; other items go to the default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // The cursor is released before leaving, since finish() does not close it right away.
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings the running MainActivity forward rather than creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * Builds a toolbar button with the icon for the current theme and a tooltip. Only the exact
     * string "Dark" selects the dark icon.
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
        // buttonColor and buttonPressedColor must be set in onCreate before this is called, since
        // Color.parseColor cannot parse null.
        imageButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor), Color.parseColor(buttonPressedColor)));

        // setTooltipText exists only from API 26. Older devices show the text as a toast on long
        // press instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            imageButton.setTooltipText(tooltipText);
        } else {
            imageButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Toast.makeText(v.getContext(), tooltipText, Toast.LENGTH_SHORT).show();
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        return imageButton;
    }

}
