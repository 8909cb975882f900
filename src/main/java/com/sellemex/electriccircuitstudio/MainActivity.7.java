package com.sellemex.electriccircuitstudio;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends  FragmentActivity {

  private  PopupWindow       elementMenu;

  private RelativeLayout mainLayout;

  private List<String> menuTitles, menuIdentifiers, menuTypes, menuDates, menuHiddenList, menuGroups, menuGroupIdentifiers;

  private CustomListViewAdapter menuAdapter;
  private int barColor;

  private String CUSTOM_MENU_DIR = "/CustomMenu";

  /**
   * Builds and shows a full-screen popup with a Hide/Edit bar above the custom menu list.
   */
  public void showElementMenu() {


    elementMenu = new PopupWindow(this);

    int m = Glob.dp(6);

    // Close button, hide menu again
    TextView b1 = new TextView(MainActivity.this);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.setMargins(m, m, m, m);
    p.gravity = Gravity.CENTER_VERTICAL;
    b1.setLayoutParams(p);
    b1.setText(getResources().getString(R.string.Hide));
    b1.setTextAppearance(this, android.R.style.TextAppearance_Medium);
    b1.setTextColor(Color.parseColor("#ff822d31"));
    b1.setBackgroundResource(R.drawable.mybutton);
    b1.setPadding(Glob.dp(13), Glob.dp(5), Glob.dp(13), Glob.dp(5));
    b1.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        elementMenu.dismiss();
      }
    });

    TextView b2 = new TextView(MainActivity.this);
    LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p2.setMargins(m, m, m, m);
    p2.gravity = Gravity.CENTER_VERTICAL;
    b2.setLayoutParams(p2);
    b2.setText(getResources().getString(R.string.Edit));
    b2.setTextAppearance(this, android.R.style.TextAppearance_Medium);
    b2.setTextColor(Color.parseColor("#ff822d31"));
    b2.setBackgroundResource(R.drawable.mybutton);
    b2.setPadding(Glob.dp(13), Glob.dp(5), Glob.dp(13), Glob.dp(5));
    b2.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent ii = new Intent(MainActivity.this, CustomMenuActivity.class);
        startActivityForResult(ii, 17);
      }
    });
    
    LinearLayout L0 = new LinearLayout(MainActivity.this);
    L0.setOrientation(LinearLayout.HORIZONTAL);
    L0.setId(Glob.generateViewId());
    L0.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    L0.setBackgroundColor(barColor);

    L0.addView(b1);
    L0.addView(b2);

    LinearLayout L2 = new LinearLayout(MainActivity.this);
    L2.setOrientation(LinearLayout.VERTICAL);
    // The list view is placed below this bar by its id, so the id must be set before that rule is
    // added.
    L2.setId(Glob.generateViewId());
    L2.setPadding(Glob.dp(3), Glob.dp(10), Glob.dp(10), Glob.dp(5));
    L2.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    ((RelativeLayout.LayoutParams) L2.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
    L2.setBackgroundColor(barColor);
    L2.addView(L0);

    Glob.separatorTall(MainActivity.this, L2, 0.5f, Color.argb(255, 130, 130, 130));

    LinearLayout L = new LinearLayout(MainActivity.this);
    L.setOrientation(LinearLayout.VERTICAL);
    L.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    L.setBackgroundColor(barColor);

    ///////////////////////////////////////////////////
    // ListView

    if (!fillCustomMenuItems()) return;

    // Reached only after a successful read. On failure the popup built above is never shown.
    ListView lv = new ListView(MainActivity.this);

    menuAdapter = new CustomListViewAdapter(MainActivity.this, menuTitles);

    lv.setAdapter(menuAdapter);

    RelativeLayout.LayoutParams PLV= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    PLV.addRule(RelativeLayout.BELOW, L2.getId());
    PLV.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    lv.setLayoutParams(PLV);
    lv.setDividerHeight(0);

    RelativeLayout LLV = new RelativeLayout(MainActivity.this);
    LLV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    L.addView(LLV);
    LLV.addView(lv);
    // The bar is added after the list so it is drawn over it at the top.
    LLV.addView(L2);
    
    ScrollView S = new ScrollView(MainActivity.this);
    S.addView(L);
    // Stretches the content to the full viewport height so the list can fill the space below the
    // bar.
    S.setFillViewport(true);

    FrameLayout FL = new FrameLayout(MainActivity.this);
    FL.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    FL.addView(S);

    elementMenu.setContentView(FL);
    elementMenu.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    elementMenu.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

    // mainLayout must already be attached to a window, because the popup takes its window token
    // from it.
    elementMenu.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
  }
  
  /**
   * Loads the active custom menu file into the parallel lists. Returns false when the directory
   * can't be written or the file can't be read.
   */
  public boolean fillCustomMenuItems() {
  
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
    // A missing preference or any value other than "2", "3" or "4" falls back to custom1.txt.
    String nr = prefs.getString("Active menu list", "1");
    
    String fileName = "custom1.txt";
    
    if (nr != null && nr.equals("2")) {
      fileName = "custom2.txt";
    }
    else if (nr != null && nr.equals("3")) {
      fileName = "custom3.txt";
    }
    else if (nr != null && nr.equals("4")) {
      fileName = "custom4.txt";
    }
    
    // The lists are rebuilt on every call so repeated opens don't append duplicates. Entry i of
    // each list comes from the same file line and has to stay aligned with the others.
    menuTitles        = new ArrayList<String>();
    menuIdentifiers   = new ArrayList<String>();
    menuTypes         = new ArrayList<String>();
    menuGroups        = new ArrayList<String>();
    menuGroupIdentifiers = new ArrayList<String>();
    menuHiddenList    = new ArrayList<String>();
    menuDates         = new ArrayList<String>();
    
    List<String> temp = new ArrayList<String>();

    if (!Glob.internalDirectoryIsWriteable(MainActivity.this, CUSTOM_MENU_DIR)) {
      Toast.makeText(this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
      return false;
    }
    
    // Read menu file
    String filePath = getFilesDir().getPath() + CUSTOM_MENU_DIR + "/" + fileName;

    try {

      // Initialize file streams
      //---------------------------------------------------------------------------
      File file = new File(filePath);
      // On first use an empty file is created, so a missing file gives an empty menu and true
      // rather than an error.
      if (!file.exists()) file.createNewFile();
      
      FileInputStream fIn = new FileInputStream(file);

      BufferedReader br = new BufferedReader(new InputStreamReader(fIn));
      String line;

      while ((line = br.readLine()) != null) {
        if (!line.trim().equals("")) {
          temp.add(line.trim());
        }
      }

      br.close();
      fIn.close();
    }
    catch(Exception E) {
      
      // Any read error leaves the lists empty or partly filled and reports failure, so the caller
      // shows no popup.
      if (Glob.circuit != null) Glob.circuit.writeLog("MainActivity", "Exception in fillCustomMenuItems()");
      return false;
    }

    Iterator<String> iter = temp.iterator();

    String oneLine;

    while(iter.hasNext()) {
      oneLine = iter.next();
      
      String[] tokens = oneLine.split("\\|");
      // Only lines with exactly eight pipe-separated fields are kept, and the fourth field is read
      // but never stored. String.split drops trailing empty strings, so a line whose last field is
      // empty splits into seven tokens and is skipped.
      if (tokens.length != 8) continue;

      menuTitles.add(tokens[0].trim());
      menuIdentifiers.add(tokens[1].trim());
      menuTypes.add(tokens[2].trim());
      menuGroups.add(tokens[4].trim());
      menuGroupIdentifiers.add(tokens[5].trim());
      menuHiddenList.add(tokens[6].trim());
      menuDates.add(tokens[7].trim());
    }
    
    return true;
  }
  
}
