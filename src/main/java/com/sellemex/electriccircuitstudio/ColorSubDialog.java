/*
 * Builds a dialog that lets the user pick an ARGB color for one color property (a Sub) of an
 * element. setElement and, for Oscilloscope elements, setSubElement must be called before the
 * dialog is created, because onCreateDialog calls setDialog, which picks the Sub by element name,
 * reads its current value, and builds four 0–255 sliders plus a preview swatch. The Alpha, Red,
 * Green and Blue fields are shared: the slider listener writes them, and the OK handler reads them
 * and stores a "#aarrggbb" string in the same Sub. The Default button stores a fixed value for
 * each case instead. Both buttons then redraw and, in "Normal" mode, save an undo state and mark
 * the circuit changed.
 */
package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

public class  ColorSubDialog extends DialogFragment
{
   /**
    * Set at the start of onCreateDialog; setDialog uses it for every view and for the error Toast.
    */
   private Context context;
   /**
    * Root view that setDialog builds and the builder shows; it stays null when setDialog returns
    * false.
    */
   private LinearLayout mainLayout;
   private LinearLayout.LayoutParams params;
   /**
    * Fill of the preview swatch; the slider listener recolors this same object in place.
    */
   private GradientDrawable background;
   private TextView labelA;
   private TextView labelR;
   private TextView labelG;
   private TextView labelB;
   private TextView showColor;
   /**
    * Channel values 0–255, first taken from the Sub's parsed value, then overwritten by the slider
    * listener; only the OK handler turns them back into a stored string.
    */
   private int Alpha;
   private int Red;
   private int Green;
   private int Blue;
   private SeekBar seekA;
   private SeekBar seekR;
   private SeekBar seekG;
   private SeekBar seekB;
   /**
    * If this is still null when the dialog is created, setDialog returns false and no dialog is
    * shown.
    */
   private Elem element;
   /**
    * Read only when element is an Oscilloscope, to choose which of its color Subs to edit; if it
    * is null or has an unmatched name, "Axis line color" is used.
    */
   private Sub subElement;

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState){
      // Must be assigned before setDialog runs, since setDialog builds its views from this
      // context.
      context = getActivity();
      if(setDialog()) {
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setView(mainLayout);
         builder.setMessage(context.getResources().getString(R.string.Select_color))
                 .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // Packs the channels and then splits them back into four %02x pairs, giving
                    // lowercase two-digit hex; for example, Alpha 255, Red 3, Green 147, Blue 195
                    // gives "#ff0393c3".
                    int rgb = Color.argb(Alpha,Red,Green,Blue);
                    String color = "#";
                    color += String.format("%02x",(rgb >> 24) & 0xff);
                    color += String.format("%02x",(rgb >> 16) & 0xff);
                    color += String.format("%02x",(rgb >> 8) & 0xff);
                    color += String.format("%02x",(rgb >> 0) & 0xff);
                       // Repeats setDialog's name-based lookup so the color is written to the same
                       // Sub that seeded the sliders; the two chains must be kept in step.
                       Sub subPic;
                       if(element!=null) {
                          if (element.getName().equals("Custom 2-pin 3")) {
                             subPic = element.getSubOfName("Color");
                          } else if (element.getName().equals("Advanced text")) {
                             subPic = element.getSubOfName("Background color");
                          } else if (element.getName().equals("Oscilloscope")) {
                             if (subElement != null && subElement.getName().toString().equals("Grid line color")){
                                subPic = element.getSubOfName("Grid line color");
                             } else if (subElement!= null && subElement.getName().toString().equals("Y1 color")){
                                subPic = element.getSubOfName("Y1 color");
                             } else if (subElement!= null && subElement.getName().toString().equals("Y2 color")){
                                subPic = element.getSubOfName("Y2 color");
                             } else if (subElement!= null && subElement.getName().toString().equals("Y3 color")){
                                subPic = element.getSubOfName("Y3 color");
                             } else {
                                subPic = element.getSubOfName("Axis line color");
                             }
                          } else {
                             subPic = element.getSubOfName("Picture");
                          }
                          // If no Sub is found, nothing is written and nothing is redrawn.
                          if (subPic != null) {
                             subPic.setValue(color);
                             // Only Advanced text gets loadAdvancedText, and it is called before
                             // any invalidate.
                             if (element.getName().equals("Advanced text")){
                                element.loadAdvancedText();
                             }
                             element.getMainCanvas().invalidate();
                             // The undo snapshot and changed flag apply only in "Normal" mode, but
                             // the circuit canvas is redrawn whenever a circuit exists.
                             if(Glob.circuit!=null) {
                                if (Glob.mode != null) {
                                   if (Glob.mode.equals("Normal")) {
                                      Glob.circuit.undoSavestate();
                                      Glob.circuit.setCircuitChanged(true);
                                   }
                                }
                                Glob.circuit.getMainCanvas().invalidate();
                             }
                          }
                       }
                    }
                 })
                 .setNeutralButton(R.string.Default, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                       // Same Sub lookup as the OK handler and setDialog.
                       Sub subPic;
                       if(element!=null) {
                          if (element.getName().equals("Custom 2-pin 3")) {
                             subPic = element.getSubOfName("Color");
                          } else if (element.getName().equals("Advanced text")) {
                             subPic = element.getSubOfName("Background color");
                          } else if (element.getName().equals("Oscilloscope")) {
                             if (subElement != null && subElement.getName().toString().equals("Grid line color")){
                                subPic = element.getSubOfName("Grid line color");
                             } else if (subElement!= null && subElement.getName().toString().equals("Y1 color")){
                                subPic = element.getSubOfName("Y1 color");
                             } else if (subElement!= null && subElement.getName().toString().equals("Y2 color")){
                                subPic = element.getSubOfName("Y2 color");
                             } else if (subElement!= null && subElement.getName().toString().equals("Y3 color")){
                                subPic = element.getSubOfName("Y3 color");
                             } else {
                                subPic = element.getSubOfName("Axis line color");
                             }
                          } else {
                             subPic = element.getSubOfName("Picture");
                          }
                          if(subPic!=null) {
                             // Advanced text resets to opaque white and each Oscilloscope color
                             // has its own fixed value. Other elements store the literal
                             // "Default", which setDialog maps to green for meters and red
                             // otherwise the next time the dialog opens.
                             if (element.getName().equals("Advanced text")) {
                                subPic.setValue("#ffffffff");
                                element.loadAdvancedText();
                             } else if (element.getName().equals("Oscilloscope")) {
                                if (subElement != null && subElement.getName().toString().equals("Grid line color")) {
                                        subPic.setValue("#55555555");
                                } else if (subElement != null && subElement.getName().toString().equals("Y1 color")){
                                        subPic.setValue("#ff0393c3");
                                } else if (subElement != null && subElement.getName().toString().equals("Y2 color")){
                                        subPic.setValue("#fff76000");
                                } else if (subElement != null && subElement.getName().toString().equals("Y3 color")){
                                   subPic.setValue("#ff008000");
                                } else {
                                   subPic.setValue("#ff555555");
                                }
                             } else {
                                subPic.setValue("Default");
                             }
                             element.getMainCanvas().invalidate();
                             if(Glob.circuit!=null) {
                                if (Glob.mode != null) {
                                   if (Glob.mode.equals("Normal")) {
                                      Glob.circuit.undoSavestate();
                                      Glob.circuit.setCircuitChanged(true);
                                   }
                                }
                                Glob.circuit.getMainCanvas().invalidate();
                             }
                          }
                       }
                    }
                 })
                 .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    // Nothing is written, so slider changes made before Cancel are discarded.
                    public void onClick(DialogInterface dialog, int id) {}
                 });
         return builder.create();
      } else {
         // When setDialog fails, dialog display is turned off and the fragment is dismissed rather
         // than showing an empty dialog.
         setShowsDialog(false);
         dismiss();
         return null;
      }
   }

   /**
    * Must be called before the dialog is created; setDialog and both button handlers read it.
    */
   public void setElement(Elem elem){
      element = elem;
   }

   /**
    * Only matters for Oscilloscope elements; its name chooses between the grid, Y1, Y2, Y3 and
    * axis colors.
    */
   public void setSubElement(Sub sub){
      subElement = sub;
   }

   /**
    * Returns false without building views when element is null, when no matching Sub is found, or
    * when the value fails Glob.isColor, which also shows an error Toast. On true, mainLayout holds
    * the sliders and the preview, and the channel fields hold the starting color.
    */
   private boolean setDialog(){
      Sub subPic;
      if(element!=null) {
         if (element.getName().equals("Custom 2-pin 3")) {
            subPic = element.getSubOfName("Color");
         } else if (element.getName().equals("Advanced text")) {
            subPic = element.getSubOfName("Background color");
         } else if (element.getName().equals("Oscilloscope")) {
            if (subElement != null && subElement.getName().toString().equals("Grid line color")) {
               subPic = element.getSubOfName("Grid line color");
            } else if (subElement!= null && subElement.getName().toString().equals("Y1 color")) {
               subPic = element.getSubOfName("Y1 color");
            } else if (subElement!= null && subElement.getName().toString().equals("Y2 color")) {
               subPic = element.getSubOfName("Y2 color");
            } else if (subElement != null && subElement.getName().toString().equals("Y3 color")) {
               subPic = element.getSubOfName("Y3 color");
            } else {
               subPic = element.getSubOfName("Axis line color");
            }
         } else {
            subPic = element.getSubOfName("Picture");
         }
      } else {
         return false;
      }
      // Also covers an element that lacks the Sub its name maps to.
      if(subPic==null) return false;
      String value;
      value = subPic.getValue().toString();
      // Only the starting slider positions come from this mapping; the Sub keeps "Default" until
      // OK or Default is pressed.
      if(subPic.getValue().toString().equals("Default") && (element.getName().equals("Ohmmeter") ||
              element.getName().equals("Voltmeter") || element.getName().equals("Ammeter"))) {    //green color for meters
         value = "#ff00ff00";
      } else if(subPic.getValue().toString().equals("Default")) {      //red color for other elements
         value = "#ffff0000";
      }
      // Color.parseColor is reached only when Glob.isColor accepts the value; otherwise the Toast
      // branch returns false.
      if(Glob.isColor(value)) {
         int color = Color.parseColor(value);
         // For example, "#ff00ff00" gives Alpha 255, Red 0, Green 255, Blue 0.
         Alpha = (color>>24)&0xff ;
         Red = (color>>16)&0xff;
         Green = (color>>8)&0xff;
         Blue = color&0xff;
         seekA = new SeekBar(context);
         seekR = new SeekBar(context);
         seekG = new SeekBar(context);
         seekB = new SeekBar(context);
         // A maximum of 255 matches one byte per channel, so each bar's progress is the channel
         // value directly.
         seekA.setMax(255);
         seekA.setProgress(Alpha);
         seekR.setMax(255);
         seekR.setProgress(Red);
         seekG.setMax(255);
         seekG.setProgress(Green);
         seekB.setMax(255);
         seekB.setProgress(Blue);
         labelA = new TextView(context);
         labelA.setText(context.getResources().getString(R.string.Alpha));
         labelA.setTextAppearance(context, android.R.style.TextAppearance_Medium);
         labelR = new TextView(context);
         labelR.setText(context.getResources().getString(R.string.Red));
         labelR.setTextAppearance(context, android.R.style.TextAppearance_Medium);
         labelG = new TextView(context);
         labelG.setText(context.getResources().getString(R.string.Green));
         labelG.setTextAppearance(context, android.R.style.TextAppearance_Medium);
         labelB = new TextView(context);
         labelB.setText(context.getResources().getString(R.string.Blue));
         labelB.setTextAppearance(context, android.R.style.TextAppearance_Medium);
         showColor = new TextView(context);
         showColor.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
         showColor.setPadding(Glob.dp(12f),Glob.dp(12f),Glob.dp(12f),Glob.dp(12f));
         // Shows the color as 0xAARRGGBB; the default red shows "0xffff0000".
         showColor.setText("0x"+String.format("%02x",Alpha) + String.format("%02x",Red) +
                 String.format("%02x",Green) + String.format("%02x",Blue));
         showColor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
         // Inverts each RGB channel at full opacity so the text contrasts with the swatch: red
         // 255,0,0 gives text 0,255,255. Alpha is ignored here.
         showColor.setTextColor(Color.argb(255, 255-Red, 255-Green, 255-Blue));
         background = new GradientDrawable();
         background.setColor(color);
         background.setCornerRadius(Glob.dp(5f));
         background.setStroke(Glob.dp(2f),Color.GRAY);
         showColor.setBackgroundDrawable(background);
         // One listener serves all four bars. It rereads every bar instead of using the progress
         // argument, so a change to any bar refreshes all four fields, the swatch and the text
         // together.
         SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               Alpha = seekA.getProgress();
               Red = seekR.getProgress();
               Green = seekG.getProgress();
               Blue = seekB.getProgress();
               background.setColor(Color.argb(Alpha,Red,Green,Blue));
               showColor.setText("0x"+String.format("%02x",Alpha) + String.format("%02x",Red) +
                       String.format("%02x",Green) + String.format("%02x",Blue));
               showColor.setTextColor(Color.argb(255, 255-Red, 255-Green, 255-Blue));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
         };
         // Attached after the setProgress calls above, so seeding the bars does not fire the
         // listener.
         seekA.setOnSeekBarChangeListener(listener);
         seekR.setOnSeekBarChangeListener(listener);
         seekG.setOnSeekBarChangeListener(listener);
         seekB.setOnSeekBarChangeListener(listener);
         // The same params object is shared by mainLayout, the preview and the slider table, so a
         // margin change here affects all three.
         params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         params.setMargins(Glob.dp(10f), Glob.dp(10f), Glob.dp(10f), Glob.dp(10f));
         mainLayout = new LinearLayout(context);
         mainLayout.setOrientation(LinearLayout.VERTICAL);
         mainLayout.setLayoutParams(params);
         showColor.setLayoutParams(params);
         TableLayout.LayoutParams rowsParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         rowsParams.setMargins(Glob.dp(0f), Glob.dp(10f), Glob.dp(0f), Glob.dp(10f));
         TableRow.LayoutParams labelParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         labelParams.setMargins(Glob.dp(0f), Glob.dp(0f), Glob.dp(10f), Glob.dp(0f));
         TableRow.LayoutParams seekParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         TableLayout slidersLayout = new TableLayout(context);
         // Column 1 holds the bars; stretching and shrinking it lets them take the width left
         // beside the labels in column 0.
         slidersLayout.setColumnStretchable(1, true);
         slidersLayout.setColumnShrinkable(1, true);
         slidersLayout.setLayoutParams(params);
         // Four rows in A, R, G, B order, each holding its label then its bar.
         TableRow slidersRowA = new TableRow(context);
         slidersRowA.setLayoutParams(rowsParams);
         slidersLayout.addView(slidersRowA);
         TableRow slidersRowR = new TableRow(context);
         slidersRowR.setLayoutParams(rowsParams);
         slidersLayout.addView(slidersRowR);
         TableRow slidersRowG = new TableRow(context);
         slidersRowG.setLayoutParams(rowsParams);
         slidersLayout.addView(slidersRowG);
         TableRow slidersRowB = new TableRow(context);
         slidersRowB.setLayoutParams(rowsParams);
         slidersLayout.addView(slidersRowB);
         labelA.setLayoutParams(labelParams);
         slidersRowA.addView(labelA);
         seekA.setLayoutParams(seekParams);
         slidersRowA.addView(seekA);
         labelR.setLayoutParams(labelParams);
         slidersRowR.addView(labelR);
         seekR.setLayoutParams(seekParams);
         slidersRowR.addView(seekR);
         labelG.setLayoutParams(labelParams);
         slidersRowG.addView(labelG);
         seekG.setLayoutParams(seekParams);
         slidersRowG.addView(seekG);
         labelB.setLayoutParams(labelParams);
         slidersRowB.addView(labelB);
         seekB.setLayoutParams(seekParams);
         slidersRowB.addView(seekB);
         // The sliders are added before the preview, so the swatch sits below them.
         mainLayout.addView(slidersLayout);
         mainLayout.addView(showColor);
      } else {
         Toast.makeText(context,context.getResources().getString(R.string.Error_reading_values),Toast.LENGTH_SHORT).show();
         return false;
      }
      return true;
   }
}
