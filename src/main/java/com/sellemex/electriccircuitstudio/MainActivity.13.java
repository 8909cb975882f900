package com.sellemex.electriccircuitstudio;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Handler;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import java.util.Locale;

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
public class MainActivity extends FragmentActivity {

	private SharedPreferences mainActivityPrefs;

	private Sub paramSub;

	private ValueView paramValue;
	private Spinner paramUnitSpinner;
	private Spinner paramSignSpinner;
	private SeekBar paramSeekBar;

	private HorizontalScrollView scrollForToolbar;

	private LinearLayout speedWindow;
	private ValueView speedValue;
	private TextView speedName;
	private SeekBar speedSeekBar;

	private LinearLayout paramWindow;

	private int barColor;

	private int paramSeekBarMin;
	private boolean paramWindowHiding;
	private View plotCanvas;
	private ScaleGestureDetector scaleGestureDetector;

	private int pinchCounter;
	private boolean pinchingIsRunning;
	private boolean blockParamSeekSpinners;

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(final MotionEvent event1, final MotionEvent event2, final float velocityX, final float velocityY) {
			// an upward fling closes the plot
			if ((event1.getY() - event2.getY()) > 120 && Math.abs(velocityY) > 200) {
				Glob.drawPlot = false;
				hidePlotCanvas();
				hideCursors1();
				hideCursors2();
				Glob.circuit.updatePageSize(true, true);
			}
			// Returning false leaves the event unconsumed. The touch listener returns true
			// regardless.
			return false;
		}
	}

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

	
}
