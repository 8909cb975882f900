package com.sellemex.electriccircuitstudio;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class MainActivity extends FragmentActivity
{
	@SuppressWarnings ("FieldCanBeLocal")
	private boolean flingIsActive;
	private boolean tapIsActive;
	private float flingDistanceY;
	private boolean paramWindowHiding;

	private FrameLayout mainFrame;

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
