/*
 * Lets the user edit the "Text" value of the first selected circuit element as free multi-line
 * text and hands the edited string back to the activity that started this one. onCreate redirects
 * to MainActivity when Glob.circuit is null. Otherwise it picks the theme and the matching edit
 * box colour, then createLayout builds the views and preloads the box. Paste and clear only change
 * the box. Apply returns the text under the extra "advanced_text" with RESULT_OK, Cancel returns
 * RESULT_CANCELED, and the up arrow reopens MainActivity.
 */
package com.sellemex.electriccircuitstudio;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

public class AdvancedObjectActivity extends FragmentActivity {

    /**
     * mainFrame is the content view. mainLayout inside it stacks the clipboard label, the paste
     * and clear row, the apply and cancel row, and finally the edit box.
     */
    private FrameLayout    mainFrame;
    private LinearLayout   mainLayout;

    private final static      String TAG = "AdvancedObjectActivity";

    /**
     * Background colour of the edit box, chosen in onCreate from the theme; createLayout reads it,
     * so it must be set before createLayout runs.
     */
    private String editBoxColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if(Glob.circuit==null) { // Without a circuit, return to MainActivity

            // super.onCreate is still required before finishing; the Glob mode and flags are reset
            // and no views are built in this branch.
            super.onCreate(savedInstanceState);

            Glob.mode = "Normal";
            Glob.changeOptionsMenu = true;
            Glob.changeToolbars = true;

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();

            return;
        }


        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String appTheme = myPreferences.getString("App theme", "Light");

        // The dark theme pairs with a grey edit box; anything else, including the "Light" default,
        // gets a white one.
        if(appTheme.equals("Dark")){
            editBoxColor = "#ff888888";
            setTheme(R.style.DarkTheme);
        }
        else {
            editBoxColor = "#ffffffff";
            setTheme(R.style.MainTheme);
        }

        // The theme must be set before super.onCreate so the views created afterwards use it.
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getResources().getString(R.string.Text));

        createLayout();

        setContentView(mainFrame);
    }

    // Used to set the selected language

    @Override
    protected void attachBaseContext(Context newBase) {

        // This runs before onCreate, so the strings and toasts created later come from the context
        // returned by Glob.setLocale.
        super.attachBaseContext(Glob.setLocale(newBase));
    }

    // Handles the options menu item pressed listener
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if(id==android.R.id.home)
        {
            // Goto MainActivity with proper parameters

            Intent intent = new Intent(this, MainActivity.class);

            // REORDER_TO_FRONT brings an existing MainActivity to the top of the task instead of
            // creating another one. Because setResult is never called on this path, a caller
            // waiting for a result gets RESULT_CANCELED and the edited text is not returned.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivity(intent);

            this.finish();  // Close the current activity when the main menu is shown

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the views in display order. editText is created first and declared final so the
     * paste, clear and apply listeners can capture it, but it is styled and added only at the end,
     * after the selection has been checked.
     */
    private void createLayout(){

        final EditText editText;

        editText = new EditText(this);

        FrameLayout.LayoutParams mainFrameParams;

        mainFrame = new FrameLayout(this);

        mainFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainFrame.setLayoutParams(mainFrameParams);

        mainLayout = new LinearLayout(this);

        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(0, Glob.dp(5), 0, Glob.dp(5));

        FrameLayout.LayoutParams mainLayoutParams;

        mainLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(mainLayoutParams);

        mainFrame.addView(mainLayout);

        TextView pasteBoardTextView = new TextView(this);

        LinearLayout.LayoutParams pasteBoardTextParams;

        pasteBoardTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pasteBoardTextParams.setMargins(Glob.dp(0), Glob.dp(5), Glob.dp(5), Glob.dp(1));
        pasteBoardTextView.setLayoutParams(pasteBoardTextParams);

        pasteBoardTextView.setPadding(Glob.dp(10), Glob.dp(5), Glob.dp(5), Glob.dp(1));

        pasteBoardTextView.setText(getResources().getString(R.string.Paste_from_clipboard) + ":");
        pasteBoardTextView.setTextAppearance(this, android.R.style.TextAppearance_Small);
        pasteBoardTextView.setTextColor(Color.parseColor("#ffaaaaaa"));

        mainLayout.addView(pasteBoardTextView);

        // Paste button and clear part layout

        LinearLayout  pasteAndClearPartLayout;

        pasteAndClearPartLayout = new LinearLayout(this);

        pasteAndClearPartLayout.setOrientation(LinearLayout.HORIZONTAL);
        pasteAndClearPartLayout.setPadding(0, Glob.dp(1), 5, Glob.dp(1));

        LinearLayout.LayoutParams pasteAndClearPartParams;

        pasteAndClearPartParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pasteAndClearPartParams.setMargins(Glob.dp(5), Glob.dp(3), Glob.dp(5), Glob.dp(3));
        pasteAndClearPartLayout.setLayoutParams(pasteAndClearPartParams);
        pasteAndClearPartLayout.setGravity(Gravity.CENTER_VERTICAL);

        mainLayout.addView(pasteAndClearPartLayout);

        // Paste button

        TextView pasteTextView = new TextView(this);

        LinearLayout.LayoutParams pasteTextParams;

        pasteTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pasteTextParams.gravity = Gravity.CENTER_VERTICAL;
        pasteTextView.setLayoutParams(pasteTextParams);

        pasteTextView.setPadding(Glob.dp(13), Glob.dp(5), Glob.dp(13), Glob.dp(5));
        pasteTextView.setBackgroundResource(R.drawable.mybutton);

        pasteTextView.setText(getResources().getString(R.string.Paste));
        pasteTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        pasteTextView.setTextColor(Color.parseColor("#ff822d31"));

        pasteAndClearPartLayout.addView(pasteTextView);

        pasteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starting from an empty string means a missing clip, a non-text clip or a null
                // item text all leave pasteData empty for the check below.
                String pasteData = "";

                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                // If the clipboard data isn't empty

                if(clipboard.hasPrimaryClip()) {
                    // Only plain text and HTML clips are accepted, and only the first item of the
                    // clip is read; for either type the item's getText result is what gets pasted.
                    if ((clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) ||
                            (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))) {
                        ClipData clipData = clipboard.getPrimaryClip();
                        ClipData.Item item = clipData.getItemAt(0);
                        if (item.getText() != null)
                            pasteData = item.getText().toString();
                    }
                }

                // An empty result never overwrites the box, so Paste with nothing usable on the
                // clipboard keeps the current text. A successful paste replaces the whole content
                // rather than inserting at the cursor.
                if(!pasteData.equals(""))

                    editText.setText(pasteData);
            }
        });

        // This is the clear button

        ImageButton clearButton = new ImageButton(this);

        clearButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);
        clearButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
        clearButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        clearButton.setBackground(Glob.makeColorSelector(Color.parseColor("#00000000"), Color.parseColor("#ff00ccff")));

        LinearLayout.LayoutParams clearButtonParams;

        clearButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clearButtonParams.gravity = Gravity.CENTER_VERTICAL;
        clearButtonParams.setMargins(Glob.dp(10), Glob.dp(0), Glob.dp(1), Glob.dp(0));
        clearButton.setLayoutParams(clearButtonParams);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing only empties the box; nothing is returned until Apply, so Apply after
                // Clear returns an empty string.
                editText.setText("");
            }
        });

        pasteAndClearPartLayout.addView(clearButton);

        // Second linear layout containing buttons

        LinearLayout  buttonLayout;

        buttonLayout = new LinearLayout(this);

        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setPadding(0, Glob.dp(1), 5, Glob.dp(1));

        LinearLayout.LayoutParams buttonLayoutParams;

        buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.setMargins(Glob.dp(5), Glob.dp(3), Glob.dp(5), Glob.dp(3));
        buttonLayout.setLayoutParams(buttonLayoutParams);
        buttonLayout.setGravity(Gravity.CENTER_VERTICAL);

        mainLayout.addView(buttonLayout);

        // Apply button

        TextView applyTextView = new TextView(this);

        LinearLayout.LayoutParams applyTextParams;

        applyTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        applyTextParams.setMargins(Glob.dp(0), Glob.dp(2), Glob.dp(2), Glob.dp(2));
        applyTextParams.gravity = Gravity.CENTER_VERTICAL;
        applyTextView.setLayoutParams(applyTextParams);

        applyTextView.setPadding(Glob.dp(13), Glob.dp(5), Glob.dp(13), Glob.dp(5));
        applyTextView.setBackgroundResource(R.drawable.mybutton);

        applyTextView.setText(getResources().getString(R.string.Apply));
        applyTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        applyTextView.setTextColor(Color.parseColor("#ff822d31"));

        applyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text is taken as typed, with no trimming or validation; an empty string is
                // returned as is.
                String str = editText.getText().toString();

                Intent intent = new Intent();
                intent.putExtra("advanced_text", str);

                // setResult has to come before finish so the result travels back to the activity
                // that started this one for a result.
                setResult(RESULT_OK, intent);

                finish();
            }
        });

        buttonLayout.addView(applyTextView);

        // Cancel button

        TextView cancelTextView = new TextView(this);

        LinearLayout.LayoutParams cancelTextParams;

        cancelTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelTextParams.setMargins(Glob.dp(0), Glob.dp(2), Glob.dp(2), Glob.dp(2));
        cancelTextParams.gravity = Gravity.CENTER_VERTICAL;
        cancelTextView.setLayoutParams(cancelTextParams);

        cancelTextView.setPadding(Glob.dp(13), Glob.dp(5), Glob.dp(13), Glob.dp(5));
        cancelTextView.setBackgroundResource(R.drawable.mybutton);

        cancelTextView.setText(getResources().getString(R.string.Cancel));
        cancelTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        cancelTextView.setTextColor(Color.parseColor("#ff822d31"));

        buttonLayout.addView(cancelTextView);

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel sends only the result code, with no data intent.
                setResult(RESULT_CANCELED);

                finish();
            }
        });

        // When nothing is selected, a toast is shown and the method returns here. The edit box is
        // then never styled or added, so the screen shows only the label and the two button rows.
        if(Glob.circuit == null || Glob.circuit.getSelectedElements() == null || Glob.circuit.getSelectedElements().size() == 0) {

            Toast.makeText(this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the first selected element is read, even when several are selected; it is cast to
        // Elem, and its "Text" sub-value is turned into a string with toString for editing.
        Sub sub = ((Elem) Glob.circuit.getSelectedElements().get(0)).getSubOfName("Text");

        // Without a "Text" sub-value, a Wrong_value toast is shown and the box starts empty. The
        // box is still added, so Apply returns whatever the user types.
        if (sub != null)
            editText.setText(sub.getValue().toString());
        else {
            Toast.makeText(this, getResources().getString(R.string.Wrong_value), Toast.LENGTH_SHORT).show();

            editText.setText("");
        }

        editText.setTextAppearance(this, android.R.style.TextAppearance_Medium);

        // TYPE_TEXT_FLAG_MULTI_LINE lets Enter insert line breaks. setHorizontallyScrolling keeps
        // long lines unwrapped so they scroll sideways, and setMinLines keeps the box at least
        // five lines tall even for short text.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        editText.setMinLines(5);

        editText.setHorizontallyScrolling(true);

        // Text is anchored to the top left so short content does not sit vertically centred in the
        // five-line box.
        editText.setGravity(Gravity.LEFT | Gravity.TOP);

        GradientDrawable editTextShape = new GradientDrawable();     // This way we make a rectangle which serves as background with a border

        editTextShape.setCornerRadius(Glob.dp(5));

        editTextShape.setStroke(Glob.dp(1), 0xffdddddd); // Set stroke width and stroke color

        // The fill uses editBoxColor from onCreate, so the box matches the theme chosen there.
        editTextShape.setColor(Color.parseColor(editBoxColor));

        editText.setBackground(editTextShape);

        LinearLayout.LayoutParams editTextParams;

        editTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editTextParams.setMargins(Glob.dp(5), Glob.dp(5), Glob.dp(5), Glob.dp(5));
        editText.setLayoutParams(editTextParams);

        // Added last, so the box sits below both button rows.
        mainLayout.addView(editText);

    }
}
