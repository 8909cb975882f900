package com.sellemex.electriccircuitstudio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

/**
 * Main screen activity. It builds the tool and element toolbars, shows or hides the plot strip
 * above the drawing area, and routes button and popup menu taps to the circuit actions.
 */
public class MainActivity extends FragmentActivity {
    private RelativeLayout mainLayout;
    private View plotCanvas;
    private LinearLayout toolbar;
    private LinearLayout elemToolbar;

    private PopupWindow infoBar;
    private ImageButton infoBarButton;
    private TextView infoBarText;

    private String buttonBackground;
    private String buttonPressedBackground;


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
}
