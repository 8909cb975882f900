package com.sellemex.electriccircuitstudio;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

public class MainActivity extends FragmentActivity {

    private SharedPreferences mainActivityPrefs;

    private Handler delayHandler;

    private LinearLayout paramWindow;
    private LinearLayout paramBottomLayout;
    private LinearLayout paramWindowContainer;
    private TextView paramName;
    private ValueView paramValue;
    private View paramWheel;
    private Paint wheelPaint;
    private int barColor;
    private String buttonBackground;
    private String buttonPressedBackground;
    private int wheelMenuImage;

    private TextView digit0;
    private TextView digit1;
    private TextView digit2;
    private TextView digit3;
    private TextView digit4;
    private TextView digit5;
    private TextView digit6;
    private TextView digit7;
    private TextView digit8;
    private TextView digit9;

    private int wheelCanvasWidth;
    private int wheelCanvasHeight;
    private int wheelCanvasPos;
    private int wheelDigit;
    private boolean wheelDigitIsSelected;
    private int wheelSensitivity;
    private boolean savingIsRunning;
    private Sub paramSub;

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

}
