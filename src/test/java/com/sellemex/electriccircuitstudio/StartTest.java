/*
 * Robolectric tests of MainActivity's start, About, ad consent, the ad screen and exit, which read
 * the static state MainActivity leaves in Glob. start and find are package-level helpers that
 * WebTest imports. start drives an activity to resumed and idles the main looper. find walks a
 * view tree for a widget that has no id to look it up by.
 */
package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J0, J19, J29 and J30: the start, About, the ad and consent stand-ins, and exit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Returns the controller rather than the activity, so callers can pause and resume it to run
     * onResume again.
     */
    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains runnables posted during create and resume, so that assertions see their effects.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /**
     * Depth-first, pre-order search: the view itself is tested before its children, and the first
     * match wins. It returns null if nothing matches. The predicate is only called on views that
     * are instances of type.
     */
    static <T extends View> T find(View view, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void startShowsTheUntitledPageWithItsToolbars() {
        MainActivity activity = start().get();

        assertNotNull(Glob.libraryElements.get("Settings"));
        assertNotNull(Glob.libraryElements.get("Resistor"));
        assertEquals("Main", Glob.settings.getSubOfName("Main").getName().toString());
        assertEquals("Untitled.elst", Glob.circuit.getFilename());
        // Checks that the circuit's main canvas view has been attached to the shared
        // Glob.layoutForCanvas container.
        assertSame(Glob.layoutForCanvas, Glob.circuit.getMainCanvas().getParent());
        assertTrue(activity.getPlayButton().isShown());
        assertTrue(activity.getEyeButton().isShown());
    }

    @Test
    public void aboutOpensFromTheOptionsMenu() {
        MainActivity activity = start().get();
        // Robolectric does not launch the started activity, so the test reads the next started
        // intent and builds AboutActivity from it by hand.
        shadowOf(activity).clickMenuItem(17);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        // Passes if any TextView's text ends with BuildConfig.VERSION_NAME, so a prefix or label
        // before the version does not matter.
        assertNotNull(find(about.getWindow().getDecorView(), TextView.class,
                t -> t.getText().toString().endsWith(BuildConfig.VERSION_NAME)));
    }

    @Test
    public void consentFormLeavesAdsNonPersonalisedAndSettingsResetIt() {
        ActivityController<MainActivity> controller = start();
        // Ads start out non-personalised after a fresh start.
        assertFalse(Glob.personalizedAds);
        ConsentInformation consent = ConsentInformation.getInstance(controller.get());
        // Consent is set to PERSONALIZED first, so that the later UNKNOWN can only come from the
        // reset.
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);

        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        // The reset button has no text, so it is found by the resource id of its drawable.
        ImageButton reset = find(settings.getWindow().getDecorView(), ImageButton.class,
                b -> shadowOf(b.getDrawable()).getCreatedFromResId() == R.drawable.reset_consent);
        reset.performClick();
        assertTrue(settings.isFinishing());

        // The consent status is checked only after MainActivity has been paused and resumed.
        controller.pause().resume();
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
    }

    @Test
    public void openedFileShowsTheAdScreenOnceIn20MinutesAfterAdClicks() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // AdClicks is stored as a string preference, not an int.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("AdClicks", "1").commit();

        // These three Glob fields make MainActivity's onResume open Untitled.elst from the root
        // directory. That open is the path that can show the ad screen.
        Glob.loadingPath = Glob.ROOT_DIRECTORY;
        Glob.filename = "Untitled.elst";
        Glob.reallyOpenFile = true;
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        // The ad screen is a fragment found by the tag "Text Dialog Tag". It must be present after
        // the first open.
        MainActivity.AdScreenDialog ad = (MainActivity.AdScreenDialog)
                activity.getSupportFragmentManager().findFragmentByTag("Text Dialog Tag");
        assertNotNull(ad);
        ad.dismiss();
        // Idling commits the dismissal. Without it the fragment would still be found under its tag
        // at the final check.
        shadowOf(getMainLooper()).idle();

        // This is set again so the second resume takes the same file-open path. The only
        // difference is that an ad has just been shown, and the test expects none this time.
        Glob.reallyOpenFile = true;
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Text Dialog Tag"));
    }

    @Test
    public void backAsksAndExits() {
        MainActivity activity = start().get();
        // Back does not finish at once; it shows an AlertDialog, and only its positive button
        // finishes the activity.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
