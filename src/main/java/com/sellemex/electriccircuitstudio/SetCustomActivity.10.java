package com.sellemex.electriccircuitstudio;

import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.List;

// Activity to set the subcircuit text or to pick a picture from the media store

public class SetCustomActivity extends FragmentActivity
{

    
    private RelativeLayout searchLayout;
    private String[] files;
    private ImageButton searchButton;
    /**
     * These staging lists hold a batch until appendItemsPicture moves it into the picture lists.
     */
    private List<String> newNames;
    private List<Spanned> newValues;
    private List<Long> newIcons;
    private List<Long> newUris;
    private LinearLayout mainLayout;
    private FrameLayout mainFrame;
    private boolean searching;
    /**
     * This flag is set by the search button and polled between search batches.
     */
    private boolean stopSearching;
    private boolean dataChanged;
    private int startIndex;
    private ProgressBar progressBar;
    private ListView myListView;
    private Cursor cur;
    /**
     * These picture lists are parallel, and index i in each describes list row i.
     */
    private List<Long> urisPicture;
    private List<String> namesPicture;
    private List<Long> iconsPicture;
    private List<Spanned> valuesPicture;
    private ArrayAdapter<Spanned> adapterPicture;
    private String editBoxColor;
    private String buttonColor;
    private String buttonPressedColor;
    private String searchString = "";
    private int addedItemsCount = 0;
    private int imageWidth = 300;
    

    // Loads a symbol file and scales it to a square of imageWidth pixels
    public Bitmap createBitmapSymbol(String filename) {
        Bitmap bitmap = BitmapFactory.decodeFile(Glob.symbolFileDirectory.toString() + "/" + filename, new BitmapFactory.Options());
        // decodeFile gives null when the file is missing or cannot be decoded, and the caller then
        // gets null as well.
        if (bitmap == null) {
            return null;
        }
        // The result is always a square of imageWidth pixels, by default 300 x 300, whatever the
        // file's aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, imageWidth, imageWidth, true);
    }

    // Builds the subcircuit editing layout
    private void createLayoutSubcircuit(){
        final EditText editText = new EditText(SetCustomActivity.this);

        mainFrame = new FrameLayout(SetCustomActivity.this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainFrame.setLayoutParams(layoutParams);

        mainLayout = new LinearLayout(SetCustomActivity.this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(0, Glob.dp(5), 0, Glob.dp(5));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(params);
        mainFrame.addView(mainLayout);

        TextView textPasteTitle = new TextView(this);
        LinearLayout.LayoutParams layoutParamsPasteTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsPasteTitle.setMargins(Glob.dp(0),Glob.dp(5),Glob.dp(5),Glob.dp(1));
        textPasteTitle.setLayoutParams(layoutParamsPasteTitle);
        textPasteTitle.setPadding(Glob.dp(10),Glob.dp(5),Glob.dp(5),Glob.dp(1));
        textPasteTitle.setText(getResources().getString(R.string.Paste_from_clipboard) + ":");
        textPasteTitle.setTextAppearance(SetCustomActivity.this, android.R.style.TextAppearance_Small);
        textPasteTitle.setTextColor(Color.parseColor("#ffaaaaaa"));
        mainLayout.addView(textPasteTitle);

        LinearLayout pasteLayout = new LinearLayout(SetCustomActivity.this);
        pasteLayout.setOrientation(LinearLayout.HORIZONTAL);
        pasteLayout.setPadding(0, Glob.dp(5), 5, Glob.dp(5));
        LinearLayout.LayoutParams layoutParamsPasteLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsPasteLayout.setMargins(Glob.dp(5),Glob.dp(5),Glob.dp(5),Glob.dp(10));
        pasteLayout.setLayoutParams(layoutParamsPasteLayout);
        pasteLayout.setGravity(Gravity.CENTER_VERTICAL);
        mainLayout.addView(pasteLayout);

        TextView textToViewPaste = new TextView(this);
        LinearLayout.LayoutParams layoutParamsPaste = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsPaste.gravity = Gravity.CENTER_VERTICAL;
        textToViewPaste.setLayoutParams(layoutParamsPaste);
        textToViewPaste.setPadding(Glob.dp(13),Glob.dp(5),Glob.dp(13),Glob.dp(5));
        textToViewPaste.setBackgroundResource(R.drawable.mybutton);
        textToViewPaste.setText(getResources().getString(R.string.Paste));
        textToViewPaste.setTextAppearance(SetCustomActivity.this, android.R.style.TextAppearance_Medium);
        textToViewPaste.setTextColor(Color.parseColor("#ff822d31"));
        pasteLayout.addView(textToViewPaste);

        textToViewPaste.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                String pasteData;
                // Only plain text or html clips are pasted
                if (!clipboard.hasPrimaryClip() || !clipboard.getPrimaryClipDescription().hasMimeType("text/plain")
                        && !clipboard.getPrimaryClipDescription().hasMimeType("text/html")) {
                    // This branch is taken when there is no clip, or the clip is neither plain
                    // text nor html, because && binds tighter than ||.
                    pasteData = "";
                } else {
                    // Only the first item of the clip is used.
                    pasteData = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                }
                // An empty paste leaves the current text in place instead of clearing it.
                if (!pasteData.equals("")) {
                    editText.setText(pasteData);
                }
            }
        });

        ImageButton clearButton = new ImageButton(this);
        clearButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);
        clearButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
        clearButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        clearButton.setBackground(Glob.makeColorSelector(Color.parseColor("#00000000"),Color.parseColor("#ff00ccff")));
        LinearLayout.LayoutParams layoutParamsClear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsClear.gravity = Gravity.CENTER_VERTICAL;
        layoutParamsClear.setMargins(Glob.dp(10),Glob.dp(0),Glob.dp(1),Glob.dp(0));
        clearButton.setLayoutParams(layoutParamsClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editText.setText("");
            }
        });
        pasteLayout.addView(clearButton);

        TextView textCopyTitle = new TextView(this);
        textCopyTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textCopyTitle.setPadding(Glob.dp(10),Glob.dp(5),Glob.dp(5),Glob.dp(1));
        textCopyTitle.setText(getResources().getString(R.string.Copy_the_data_to_the_subcircuit) + ":");
        textCopyTitle.setTextAppearance(SetCustomActivity.this, android.R.style.TextAppearance_Small);
        textCopyTitle.setTextColor(Color.parseColor("#ffaaaaaa"));
        mainLayout.addView(textCopyTitle);

        TextView textToViewSet = new TextView(this);
        LinearLayout.LayoutParams layoutParamsSet = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsSet.setMargins(Glob.dp(5),Glob.dp(10),Glob.dp(5),Glob.dp(5));
        layoutParamsSet.gravity = Gravity.LEFT;
        textToViewSet.setLayoutParams(layoutParamsSet);
        textToViewSet.setPadding(Glob.dp(13),Glob.dp(5),Glob.dp(13),Glob.dp(5));
        textToViewSet.setBackgroundResource(R.drawable.mybutton);
        textToViewSet.setText(getResources().getString(R.string.Set_subcircuit));
        textToViewSet.setTextAppearance(SetCustomActivity.this, android.R.style.TextAppearance_Medium);
        textToViewSet.setTextColor(Color.parseColor("#ff822d31"));
        mainLayout.addView(textToViewSet);

        textToViewSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String subcircuit = editText.getText().toString();
                Intent returnIntent = new Intent();
                // The result is RESULT_OK even when the text is empty.
                returnIntent.putExtra("subcircuit", subcircuit);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        // Only the first selected element is read, and it is cast to Elem.
        if (Glob.circuit != null && Glob.circuit.getSelectedElements() != null
                && Glob.circuit.getSelectedElements().size() != 0) {
            Sub subcircuitSub = ((Elem) Glob.circuit.getSelectedElements().get(0)).getSubOfName("Subcircuit");
            if (subcircuitSub != null) {
                editText.setText(subcircuitSub.getValue().toString());
            } else {
                Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.Wrong_value), Toast.LENGTH_SHORT).show();
                editText.setText("");
            }
            editText.setTextAppearance(SetCustomActivity.this, android.R.style.TextAppearance_Medium);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setMinLines(5);
            // Long lines scroll sideways instead of wrapping.
            editText.setHorizontallyScrolling(true);
            editText.setGravity(Gravity.TOP | Gravity.LEFT);
            GradientDrawable drawableBox = new GradientDrawable();
            drawableBox.setCornerRadius(Glob.dp(5));
            drawableBox.setStroke(Glob.dp(1), 0xffdddddd);
            drawableBox.setColor(Color.parseColor(editBoxColor));
            editText.setBackground(drawableBox);
            editText.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
            LinearLayout.LayoutParams layoutParamsEdit = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsEdit.setMargins(Glob.dp(5),Glob.dp(5),Glob.dp(5),Glob.dp(5));
            editText.setLayoutParams(layoutParamsEdit);
            // The editor is added only when an element is selected. Without one, Set returns an
            // empty subcircuit string.
            mainLayout.addView(editText);
            return;
        }
        Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
    }

    // Builds the picture selection layout
    private void createLayoutPicture(){
        FrameLayout.LayoutParams layoutParams;

        final EditText editText = new EditText(SetCustomActivity.this);

        progressBar = new ProgressBar(SetCustomActivity.this,null, android.R.attr.progressBarStyleSmall);
        mainFrame = new FrameLayout(SetCustomActivity.this);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainFrame.setLayoutParams(layoutParams);

        mainLayout = new LinearLayout(SetCustomActivity.this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(0, Glob.dp(5), 0, Glob.dp(5));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(params);
        mainFrame.addView(mainLayout);

        searchButton = new ImageButton(this);
        searchButton.setImageResource(R.drawable.ic_menu_search);
        searchButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
        searchButton.setScaleType(ImageButton.ScaleType.FIT_CENTER);
        searchButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor),Color.parseColor(buttonPressedColor)));
        RelativeLayout.LayoutParams layoutParamsRel = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsRel.setMargins(0, 0, 0, 0);
        layoutParamsRel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParamsRel.addRule(RelativeLayout.CENTER_VERTICAL);
        searchButton.setLayoutParams(layoutParamsRel);
        // Both buttons need ids so the edit box can be placed between them.
        searchButton.setId(Glob.generateViewId());
        searching = false;
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The same button starts a search or, while one runs, asks it to stop. The stop
                // request is only checked between batches, so the current batch still completes.
                if (!searching) {
                    searching = true;
                    // The old list is removed and dropped before a new one is built. Without this,
                    // each search would stack another list below the last.
                    mainLayout.removeView(myListView);
                    myListView = null;
                    adapterPicture = null;

                    showFilesPicture(editText.getText().toString());
                } else {
                    stopSearching = true;
                }
            }
        });


        ImageButton clearButton = new ImageButton(this);
        clearButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);
        clearButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
        clearButton.setScaleType(ImageButton.ScaleType.FIT_CENTER);
        clearButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor),Color.parseColor(buttonPressedColor)));
        RelativeLayout.LayoutParams layoutParamsRel2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsRel2.setMargins(0, 0, 0, 0);
        layoutParamsRel2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParamsRel2.addRule(RelativeLayout.CENTER_VERTICAL);
        clearButton.setLayoutParams(layoutParamsRel2);
        clearButton.setId((Glob.generateViewId()));
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editText.setText("");
            }
        });



        editText.setText("");
        editText.setTextAppearance(SetCustomActivity.this, android.R.style.TextAppearance_Medium);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setLines(1);
        GradientDrawable drawableBox = new GradientDrawable();
        int strokeWidth = Glob.dp(1);
        int strokeColor = 0xffdddddd; // Light gray
        int fillColor = Color.parseColor(editBoxColor);
        drawableBox.setCornerRadius(Glob.dp(5));
        drawableBox.setStroke(strokeWidth, strokeColor);
        drawableBox.setColor(fillColor);
        editText.setBackground(drawableBox);
        editText.setPadding(Glob.dp(7), Glob.dp(7), Glob.dp(7), Glob.dp(7));
        RelativeLayout.LayoutParams layoutParamsRel3 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These two rules stretch the edit box across the space between the clear and search
        // buttons.
        layoutParamsRel3.addRule(RelativeLayout.LEFT_OF,clearButton.getId());
        layoutParamsRel3.addRule(RelativeLayout.RIGHT_OF,searchButton.getId());
        layoutParamsRel3.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParamsRel3.setMargins(Glob.dp(10),Glob.dp(0),Glob.dp(10),Glob.dp(0));
        editText.setLayoutParams(layoutParamsRel3);

        searchLayout = new RelativeLayout(SetCustomActivity.this);
        searchLayout.setPadding(Glob.dp(0), Glob.dp(5), Glob.dp(0), Glob.dp(15));
        LinearLayout.LayoutParams layoutParamsSearch = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        searchLayout.setLayoutParams(layoutParamsSearch);

        searchLayout.addView(searchButton);
        searchLayout.addView(editText);
        searchLayout.addView(clearButton);
        mainLayout.addView(searchLayout);

        View separatorView = new View(this);
        separatorView.setBackgroundColor(Color.argb(255,200,200,200));
        LinearLayout.LayoutParams layoutParamsFinal = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Glob.dp(2));
        separatorView.setLayoutParams(layoutParamsFinal);
        mainLayout.addView(separatorView);

        // The keyboard stays hidden until the user taps the search box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        TextView textToViewEmpty = new TextView(this);
        LinearLayout.LayoutParams layoutParamsEmpty = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsEmpty.setMargins(Glob.dp(0),Glob.dp(5),Glob.dp(5),Glob.dp(5));
        layoutParamsEmpty.gravity = Gravity.LEFT;
        textToViewEmpty.setLayoutParams(layoutParamsEmpty);
        textToViewEmpty.setPadding(Glob.dp(13),Glob.dp(5),Glob.dp(13),Glob.dp(5));
        textToViewEmpty.setTextAppearance(SetCustomActivity.this, android.R.style.TextAppearance_Medium);
        textToViewEmpty.setBackgroundResource(R.drawable.mybutton);
        textToViewEmpty.setText(getResources().getString(R.string.Empty_picture));
        textToViewEmpty.setTextColor(Color.parseColor("#ff822d31"));
        mainLayout.addView(textToViewEmpty);

        textToViewEmpty.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cursor is closed before finishing so it does not outlive the activity.
                if(cur != null) {
                    if (!cur.isClosed()) {
                        cur.close();
                    }
                }

                Intent returnIntent = new Intent();
                // "Empty" in both extras tells the caller that no picture was chosen.
                String mImageName = "Empty";
                String mImageUri = "Empty";
                returnIntent.putExtra("image_name", mImageName);
                returnIntent.putExtra("image_uri", mImageUri);
                setResult(RESULT_OK,returnIntent);
                finish();
            }
        });


        View separatorViewFinal1 = new View(this);
        separatorViewFinal1.setBackgroundColor(Color.argb(255,200,200,200));
        LinearLayout.LayoutParams layoutParamsFinal1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Glob.dp(2));
        separatorViewFinal1.setLayoutParams(layoutParamsFinal1);
        mainLayout.addView(separatorViewFinal1);



        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParamsPb = new RelativeLayout.LayoutParams(Glob.dp(50), Glob.dp(50));
        layoutParamsPb.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(layoutParamsPb);


        RelativeLayout mPbLayout = new RelativeLayout(SetCustomActivity.this);
        FrameLayout.LayoutParams layoutParamsPbFinal = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsPbFinal.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParamsPbFinal.setMargins(0,Glob.dp(150),0,0);
        mPbLayout.setLayoutParams(layoutParamsPbFinal);
        // The progress bar sits in its own layer of the frame, 150dp from the top. It is added
        // after mainLayout, so it is drawn over the list.
        mPbLayout.addView(progressBar);

        mainFrame.addView(mPbLayout);
    }

    // Queries the media store and fills the picture list, filtered by the search text
    private void showFilesPicture(String search){
        // All result and batch lists are replaced and the cursor position is reset, so nothing
        // from a previous search remains.
        searchString = search;
        startIndex = 0;
        namesPicture = new ArrayList<>();
        valuesPicture = new ArrayList<>();
        iconsPicture = new ArrayList<>();
        urisPicture = new ArrayList<>();
        newNames = new ArrayList<>();
        newValues = new ArrayList<>();
        newIcons = new ArrayList<>();
        newUris = new ArrayList<>();

        // The previous cursor is closed before it is replaced, since it is not reachable once cur
        // is reassigned.
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }

        String[] projection = { MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media._ID, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATE_MODIFIED };

        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor;
        try {
            // Rows come newest modified first, so batches load the most recent pictures first.
            cursor = getContentResolver().query(images,
                    projection,
                    null,
                    null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            cur = cursor;
        } catch (Exception e) {
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.Error_loading_pictures), Toast.LENGTH_SHORT).show();
            Glob.circuit.writeLog("SetCustomActivity", "Security exception in showFilesPicture()");
            searching = false;
            return;
        }

        // A null cursor or one with no rows falls through to the error at the end. moveToFirst
        // also positions the cursor for the first batch.
        if (cursor != null && cursor.moveToFirst()) {
            files = null;
            myListView = new ListView(this);
            myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The cursor is no longer needed once a picture is chosen, so it is closed
                    // before the activity finishes.
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                    String mImageName = namesPicture.get(position);
                    String mImageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            Long.toString(urisPicture.get(position))).toString();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("image_name", mImageName);
                    returnIntent.putExtra("image_uri", mImageUri);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
            LinearLayout.LayoutParams layoutParamsList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            myListView.setLayoutParams(layoutParamsList);
            mainLayout.addView(myListView);

            // The adapter works on the live picture lists, so rows appended later appear after
            // notifyDataSetChanged.
            adapterPicture = new PictureListViewAdapter(this, valuesPicture, namesPicture, iconsPicture);
            myListView.setAdapter(adapterPicture);
            myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load more items when the end of the list is near
                    if (firstVisibleItem + visibleItemCount + 3 >= totalItemCount && totalItemCount != 0 && !searching) {
                        searching = true;
                        new LoadingTask(SetCustomActivity.this).execute("true");
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            // An empty or whitespace-only search text counts as no search. The first page is then
            // loaded by a LoadingTask instead of the batch search thread.
            if (searchString != null && !searchString.matches("\\s*")) {
                progressBar.setVisibility(View.VISIBLE);
                // The pause icon variant follows the "App theme" preference, which defaults to
                // "Light".
                if (PreferenceManager.getDefaultSharedPreferences(SetCustomActivity.this).getString("App theme", "Light").equals("Dark")) {
                    searchButton.setImageResource(R.drawable.ic_media_pause_black);
                } else {
                    searchButton.setImageResource(R.drawable.ic_media_pause);
                }
                new Thread(new Runnable() {
                    public void run() {
                        // These flags are set at the start of every run, so a stop request from an
                        // earlier search does not end this one.
                        stopSearching = false;
                        searching = true;
                        int totalAdded = 0;
                        int rounds = 0;
                        boolean anyChanged = false;
                        // Search in batches until enough results, the cursor ends or the user stops
                        do {
                            addItemsPicture(false);
                            if (dataChanged) {
                                // addedItemsCount holds the count from the latest batch only, so
                                // it is summed here.
                                totalAdded += addedItemsCount;
                                anyChanged = true;
                            }
                        } while (++rounds <= 150 && totalAdded <= 30 && !stopSearching && !cur.isAfterLast());
                        // Each round's dataChanged reflects only that round's batch, so the
                        // combined result is stored back for the UI runnable to read.
                        dataChanged = anyChanged;
                        try {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (dataChanged) {
                                        // The batch items are moved into the adapter's lists
                                        // before notifying. They are moved on the UI thread
                                        // because the adapter reads those lists while drawing.
                                        appendItemsPicture();
                                        adapterPicture.notifyDataSetChanged();
                                    }
                                    progressBar.setVisibility(View.INVISIBLE);
                                    // The search icon is restored so the button again starts a new
                                    // search.
                                    searchButton.setImageResource(R.drawable.ic_menu_search);
                                    // searching is cleared only after the new rows are in place,
                                    // so the scroll listener cannot start a load against
                                    // half-updated lists.
                                    searching = false;
                                }
                            });
                        } catch (Exception e) {
                            Glob.circuit.writeLog("SetCustomActivity", "Exception in showFilesPicture()");
                        }
                    }
                }).start();
            } else {
                // searching is set before the task starts, so the scroll listener does not start a
                // second load while this one runs.
                searching = true;
                new LoadingTask(this).execute("false");
            }
            return;
        }
        Glob.circuit.writeLog("SetCustomActivity", "Empty media cursor in showFilesPicture()");
        Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.Error_loading_pictures), Toast.LENGTH_SHORT).show();
        // searching is cleared so the search button can start a new search.
        searching = false;
    }

}
