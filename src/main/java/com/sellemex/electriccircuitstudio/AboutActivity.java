/*
 * Builds a static about and help screen entirely in code, with no layout resource. onCreate first
 * checks the shared Glob.circuit; if it is null, it resets the Glob mode and change flags and
 * sends the user back to MainActivity. Otherwise it applies the saved theme, calls createLayout
 * and shows the ScrollView that createLayout stores in a field. The screen is a logo beside a
 * column of title, version and notice lines, followed by three labelled links that open when
 * tapped. The up arrow simply finishes the activity.
 */
package com.sellemex.electriccircuitstudio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class AboutActivity extends FragmentActivity {
    /**
     * Root view of the screen; it stays null until createLayout runs, so setContentView must come
     * after that call.
     */
    private ScrollView   scrollForMainLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if(Glob.circuit==null) { // Without a circuit, return to MainActivity

            // super.onCreate must still run before finishing, because the framework throws if an
            // activity's onCreate returns without calling it; no layout or theme is set in this
            // branch.
            super.onCreate(savedInstanceState);

            Glob.mode = "Normal";
            Glob.changeOptionsMenu = true;
            Glob.changeToolbars = true;

            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes the activities stacked above an existing MainActivity in the task,
            // this one included, instead of piling a new MainActivity on top of them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();

            return;
        }

        // Apply the theme chosen in the preferences

        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Any stored value other than "Dark" selects MainTheme, and so does the "Light" default
        // used when nothing is saved.
        String appTheme = myPreferences.getString("App theme", "Light");

        if(appTheme.equals("Dark"))
            setTheme(R.style.DarkTheme);
        else
            setTheme(R.style.MainTheme);

        // setTheme has to run before super.onCreate and before any view is created, otherwise the
        // views built in createLayout would not pick up the chosen theme.
        super.onCreate(savedInstanceState);

        // The home arrow enabled here is handled in onOptionsItemSelected, where android.R.id.home
        // closes the screen.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getResources().getString(R.string.About_Help));

        createLayout();

        setContentView(scrollForMainLayout);
    }

    // Handles the options menu item pressed listener
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if(id==android.R.id.home)
        {
            // Finishing returns to whichever activity lies beneath this one, without starting a
            // new MainActivity.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Used to set the selected language

    @Override
    protected void attachBaseContext(Context newBase) {

        // attachBaseContext runs before onCreate, so every getResources().getString call in
        // createLayout already resolves through the context returned by Glob.setLocale.
        super.attachBaseContext(Glob.setLocale(newBase));
    }

    /**
     * Builds the view tree bottom-up and keeps only its root in scrollForMainLayout. mainLayout is
     * vertical and horizontally centred. It holds a horizontal row with the logo and a column of
     * five text lines, then a vertical column of three label-and-link blocks.
     */
    public void createLayout(){

        LinearLayout  mainLayout;


        FrameLayout.LayoutParams mainParams;

        mainLayout = new LinearLayout(this);

        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // FrameLayout parameters are used because the parent is a ScrollView, which is a
        // FrameLayout. The height is WRAP_CONTENT so the content can grow past the screen and
        // scroll.
        mainParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(mainParams);

        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // ImageButton

        ImageButton imageButton = new ImageButton(this);

        LinearLayout.LayoutParams imageButtonParams;

        imageButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        imageButtonParams.setMargins(0, 0, 0, 0);
        imageButton.setLayoutParams(imageButtonParams);

        imageButton.setPadding(0, 0, 0, 0);
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageButton.setImageResource(R.drawable.ic_launcher_large);

        imageButton.setEnabled(false);   // The logo is not interactive

        imageButton.setClickable(false);

        // Title TextView

        TextView titleTextView = new TextView(this);

        // The title and the notice lines below are literal strings, so they stay the same in every
        // language, unlike the labels read from resources.
        titleTextView.setText("Electric Circuit Studio");
        titleTextView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
        titleTextView.setGravity(Gravity.CENTER);

        // Version number TextView

        TextView versionTextView = new TextView(this);

        // The label comes from resources and follows the locale, while the number is
        // BuildConfig.VERSION_NAME, fixed at build time.
        versionTextView.setText(getResources().getString(R.string.Version) + " " + BuildConfig.VERSION_NAME);
        versionTextView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
        versionTextView.setGravity(Gravity.CENTER);


        // Copyright TextView

        TextView copyrightTextView = new TextView(this);

        copyrightTextView.setText("© 2023 Sample Works");
        copyrightTextView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
        copyrightTextView.setGravity(Gravity.CENTER);

        // Web address TextView

        TextView companyTextView = new TextView(this);

        companyTextView.setText("sampleworks.example");
        companyTextView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
        companyTextView.setGravity(Gravity.CENTER);

        // All rights TextView

        TextView rightsTextView = new TextView(this);

        rightsTextView.setText("All rights reserved");
        rightsTextView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
        rightsTextView.setGravity(Gravity.CENTER);

        // All about layout

        LinearLayout  aboutLayout;

        LinearLayout.LayoutParams aboutParams;

        aboutLayout = new LinearLayout(this);

        aboutLayout.setOrientation(LinearLayout.VERTICAL);

        aboutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The left and right margins keep the text column apart from the logo beside it.
        aboutParams.setMargins(Glob.dp(5), Glob.dp(0), Glob.dp(5), Glob.dp(0));
        aboutLayout.setLayoutParams(aboutParams);


        aboutLayout.addView(titleTextView);
        aboutLayout.addView(versionTextView);
        aboutLayout.addView(copyrightTextView);
        aboutLayout.addView(companyTextView);
        aboutLayout.addView(rightsTextView);

        // Logo and about

        LinearLayout  logoAboutLayout;

        LinearLayout.LayoutParams logoAboutParams;

        logoAboutLayout = new LinearLayout(this);

        logoAboutLayout.setOrientation(LinearLayout.HORIZONTAL);

        logoAboutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoAboutParams.setMargins(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
        logoAboutLayout.setLayoutParams(logoAboutParams);

        logoAboutLayout.addView(imageButton);

        logoAboutLayout.addView(aboutLayout);

        mainLayout.addView(logoAboutLayout);

        // Links Layout

        LinearLayout  linksLayout;

        LinearLayout.LayoutParams linksParams;

        linksLayout = new LinearLayout(this);

        linksLayout.setOrientation(LinearLayout.VERTICAL);

        linksParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linksParams.setMargins(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
        linksLayout.setLayoutParams(linksParams);
        linksLayout.setGravity(Gravity.LEFT);

        // Web TextView

                // WebLayout

                LinearLayout  webLayout;

                LinearLayout.LayoutParams webParams;

                webLayout = new LinearLayout(this);

                webLayout.setOrientation(LinearLayout.VERTICAL);

                webParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                webParams.setMargins(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
                webLayout.setLayoutParams(webParams);

                TextView webTextView = new TextView(this);
                webTextView.setText(getResources().getString(R.string.Web_page) + ": ");
                webTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                webLayout.addView(webTextView);

                // Html.fromHtml turns the anchor markup into a link span, and LinkMovementMethod
                // is what makes that span respond to taps; without it the link would show but do
                // nothing.
                TextView linkTextView = new TextView(this);
                linkTextView.setClickable(true);
                linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
                String text = "<a href='https://sampleworks.example'>sampleworks.example</a>";
                linkTextView.setText(Html.fromHtml(text));
                linkTextView.setTextAppearance(this, android.R.style.TextAppearance_Small);
                webLayout.addView(linkTextView);

                linksLayout.addView(webLayout);

        // Help TextView

                // helpLayout

                LinearLayout  helpLayout;

                LinearLayout.LayoutParams helpParams;

                helpLayout = new LinearLayout(this);

                helpLayout.setOrientation(LinearLayout.VERTICAL);

                helpParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                helpParams.setMargins(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
                helpLayout.setLayoutParams(helpParams);

                TextView helpTextView = new TextView(this);
                helpTextView.setText(getResources().getString(R.string.Help) + ": ");
                helpTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                helpLayout.addView(helpTextView);

                // linkTextView and text are reused; each block assigns a fresh TextView, so the
                // view already added to the previous block stays where it is.
                linkTextView = new TextView(this);
                linkTextView.setClickable(true);
                linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
                text = "<a href='https://sampleworks.example/help'>sampleworks.example/help</a>";
                linkTextView.setText(Html.fromHtml(text));
                linkTextView.setTextAppearance(this, android.R.style.TextAppearance_Small);
                helpLayout.addView(linkTextView);

                linksLayout.addView(helpLayout);

        // Privacy TextView

                // privacyLayout

                LinearLayout  privacyLayout;

                LinearLayout.LayoutParams privacyParams;

                privacyLayout = new LinearLayout(this);

                privacyLayout.setOrientation(LinearLayout.VERTICAL);

                privacyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                privacyParams.setMargins(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
                privacyLayout.setLayoutParams(privacyParams);

                TextView privacyTextView = new TextView(this);
                privacyTextView.setText(getResources().getString(R.string.Privacy_Policy) + ": ");
                privacyTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                privacyLayout.addView(privacyTextView);

                linkTextView = new TextView(this);
                linkTextView.setClickable(true);
                linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
                text = "<a href='https://sampleworks.example/privacy/'>sampleworks.example/privacy/</a>";
                linkTextView.setText(Html.fromHtml(text));
                linkTextView.setTextAppearance(this, android.R.style.TextAppearance_Small);
                privacyLayout.addView(linkTextView);

                linksLayout.addView(privacyLayout);

        mainLayout.addView(linksLayout);

        // Wrap the main layout in a ScrollView

        scrollForMainLayout = new ScrollView(this);

        // A ScrollView accepts only one direct child, so all content goes in through mainLayout.
        scrollForMainLayout.addView(mainLayout);
        scrollForMainLayout.setFillViewport(true);    // Stretch the content to fill the viewport
    }
}
