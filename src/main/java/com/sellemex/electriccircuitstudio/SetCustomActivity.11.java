package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* The SetCustomActivity is the activity where the user sets custom labels
* and parameters. It allows entering the value of a parameter, choosing
* a model or a technology, editing custom symbols and picking images.
 */
public class SetCustomActivity extends FragmentActivity {

    private Cursor cur;   // used to read the images of the media store
    private ArrayAdapter<Spanned> adapterPicture;   // adapter of the picture list
    private List<Spanned> valuesPicture;   // picture list contents
    private List<Long> iconsPicture;   // image IDs of the thumbnails shown on every row
    private List<String> namesPicture;   // captions for the picture list rows
    private List<Long> urisPicture;    // image IDs of the picture list rows
    private List<Spanned> newValues;   // used by AsyncTask
    private List<Long> newIcons;   // used by AsyncTask
    private List<String> newNames;    // used by AsyncTask
    private List<Long> newUris;    // used by AsyncTask
    private List<Integer> selections;   // selection state of every row, non-zero when selected

    private String[] files;   // image file names
    private Long[] imagesID;   // image IDs
    private String[] datesArray;   // image modification dates
    private String[] sizeArray;   // image sizes
    private String searchString = "";   // content of the search string
    /**
     * true while a LoadingTask pass is filling the list. It is cleared when the pass ends or finds
     * no more files.
     */
    private boolean searching;   // true if view is being filled
    /**
     * Kept between passes so each pass resumes where the previous one stopped.
     */
    private int startIndex;   // index of the next file to examine
    /**
     * Limited by the pass length: at most len + 1 rows per pass.
     */
    private int addedItemsCount = 0;   // items added by the last pass
    private int globalIncrement = 10;  // rows to be added dynamically
    private int imageWidth = 300;   // scaled width for the Bitmaps
    private boolean dataChanged;   // true when new items have been added
    private ProgressBar progressBar;   // Shows when views are loading
    private int listViewRowLayout;   // layout of the list rows


	public static class EditTagDialog extends DialogFragment {   // used to set the value of parameters and track name

	    private AlertDialog.Builder builder; 
	    private Context context; 
	    private LinearLayout mainLayout;   // has only one row
	    private EditText entry;   // input parameter text

	    private String title;   
	       // the title of the dialog
	    private int position;
	       // position of the edited item
	    private String value;
	       // the value for the parameter set by user. Shows in the text field
	       //     or selects the model in the list of models.
	    private String name;
	       // not used here
	    private String paramType;
	       // the type of the parameter. The model types show a list of models.
	    private Spinner spinner;
	       // for the list of models
	    
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

        	// The setters must be called before the dialog is shown, because the view is built
        	// from their values here.
        	context = getActivity();
        	createDialog();
        	
        	builder = new AlertDialog.Builder(context);
        	builder.setView(mainLayout);
        	builder.setTitle(title)
        	    .setPositiveButton(R.string.OK,
        	    	       new DialogInterface.OnClickListener() {
        	               @Override
        	               public void onClick(DialogInterface dialog, int id) {
                               String value; 
                               // Model types take the spinner's selection. If the spinner or its
                               // selection is missing, the text field is used instead, and with no
                               // text field the value becomes an empty string.
                               if (paramType != null && (paramType.equals("diodeModel") || paramType.equals("zenerModel") ||
                                       paramType.equals("ledModel") || paramType.equals("npnModel") || 
                                       paramType.equals("pnpModel") || paramType.equals("digitalTechnology") ||
                                       paramType.equals("nmosModel") || paramType.equals("pmosModel") ||
                                       paramType.equals("njfetModel") || paramType.equals("pjfetModel")) && 
                                       spinner != null && spinner.getSelectedItem() != null) value = spinner.getSelectedItem().toString();
                               else {
                                   if (entry != null && entry.getText() != null) value = entry.getText().toString(); 
                                   else value = ""; 
                               }                                                   
        	                   // setTag decides whether the value is accepted. Only an accepted
        	                   // value is saved; a rejected one shows a toast and changes nothing.
        	                   if (((SetCustomActivity) getActivity()).setTag(position, value)) { 
                                   ((SetCustomActivity) getActivity()).saveTag(); 
        	                   } else { 
        	                       Toast.makeText(context, context.getResources().getString(R.string.Wrong_value), 
        	                               Toast.LENGTH_SHORT).show(); 
        	                   }             
        	               }
        	    }).setNegativeButton(R.string.Cancel,
     	               new DialogInterface.OnClickListener() {
     	               public void onClick(DialogInterface dialog, int id) {}
        	    	   }); 
		
        	return builder.create();
        }
        	
	    public void setTitle(String title) { 
	    	this.title = title; 
	    }
	    
	    public void setPosition(int position) {
	    	this.position = position;
	    }

	    public void setValue(String value) {
	    	this.value = value;
	    }

	    public void setName(String name) {
	    	this.name = name;
	    }

	    public void setParamType(String paramType) {
	    	this.paramType = paramType; 
	    }

	    private void createDialog() {
	    	mainLayout = new LinearLayout(context);
        	mainLayout.setOrientation(LinearLayout.VERTICAL);
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
        			LinearLayout.LayoutParams.WRAP_CONTENT);
        	mainLayout.setLayoutParams(params);
        	mainLayout.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10)); 
        	
        	// This local title shadows the field. It only selects the model group for
        	// Glob.getModels, and the dialog keeps the title passed to setTitle.
        	String title; 
            if (paramType != null && (paramType.equals("diodeModel") 
            		|| paramType.equals("zenerModel")
            		|| paramType.equals("ledModel")
            		|| paramType.equals("npnModel")
            		|| paramType.equals("pnpModel")
            		|| paramType.equals("digitalTechnology")
            		|| paramType.equals("nmosModel")
            		|| paramType.equals("pmosModel")
            		|| paramType.equals("njfetModel")
            		|| paramType.equals("pjfetModel")
            		)) {
            	
            	title = paramType.equals("diodeModel") ? "Diode" : 
            		paramType.equals("zenerModel") ? "Zener" : 
            				paramType.equals("ledModel") ? "LED" : 
            					paramType.equals("npnModel") ? "NPN" : 
            						paramType.equals("pnpModel") ? "PNP" : 
            							paramType.equals("digitalTechnology") ? "Digital" : 
            								paramType.equals("nmosModel") ? "NMOS" : 
            									paramType.equals("pmosModel") ? "PMOS" : 
            									    paramType.equals("njfetModel") ? "NJFET" : 
                                                        paramType.equals("pjfetModel") ? "PJFET" : "";
                List<String> list = Glob.getModels(context, title);             
                spinner = new Spinner(context);
	            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
	            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	            
	            spinner.setAdapter(adapter);
	            	            
	            // A missing value selects the first model.
	            if (value == null) {
	                value = ""; 
	                spinner.setSelection(0);
	            } else {
	               spinner.setSelection(adapter.getPosition(value));	            
	            }

	            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
            	          	LinearLayout.LayoutParams.WRAP_CONTENT);	
	            spinner.setLayoutParams(params);
	            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	                private boolean init = true;
	            
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                       if (init) {
                          init = false;  	                           
                       }
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {}
	            	
	            });
		                  	
		    	mainLayout.addView(spinner);
            	
            } else {
            	            	
            	entry = new EditText(context); 
            	if (value == null) value = ""; 
            	entry.setText(value);
            	entry.setLines(1); 
            	entry.setInputType(InputType.TYPE_CLASS_TEXT);
            	entry.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
            	entry.setLayoutParams(params); 
            	
            	mainLayout.addView(entry); 
            	
           }
           	
	    }
	    
	}
	
	
	public static class EditDialog extends DialogFragment {   // used to set the editable symbols

	    private AlertDialog.Builder builder; 
	    private Context context; 
	    private LinearLayout mainLayout;   // has only one row
	    private EditText entry;   // input parameter numbers and/or parentheses

	    private String title;   
	       // the title of the dialog
	    private int position;
	       // position of the edited item
	    private String value;
	       // the value for the parameter set by user. Shows on the text field. 
	    private String name;
	       // the name of the edited value; "pin" when a pin is changed
	    
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

        	context = getActivity();
        	createDialog();
        	
        	builder = new AlertDialog.Builder(context);
        	builder.setView(mainLayout);
        	builder.setTitle(title)
        	    .setPositiveButton(R.string.OK,
        	    	       new DialogInterface.OnClickListener() {
        	               @Override
        	               public void onClick(DialogInterface dialog, int id) {
        	                   boolean pinChanged;    
        	                   String value = entry.getText().toString(); 
        	                   boolean valueSet = ((SetCustomActivity) getActivity()).setCustomSymbolValue(position, value); 
        	                   // setName must have been called, or this line throws on a null
        	                   // name. Only the name "pin" marks the change as a pin change for
        	                   // saveCustomSymbol.
        	                   pinChanged = name.equals("pin"); 
        	                   if (valueSet) { 
        	                       ((SetCustomActivity) getActivity()).saveCustomSymbol(pinChanged); 
        	                   } else {
        	                       Toast.makeText(context, context.getResources().getString(R.string.Wrong_value), 
        	                       Toast.LENGTH_SHORT).show();
        	                   }            
        	               }
        	    }).setNegativeButton(R.string.Cancel,
     	               new DialogInterface.OnClickListener() {
     	               public void onClick(DialogInterface dialog, int id) {}
        	    	   }); 
		
        	return builder.create();
        }
        	
	    public void setTitle(String title) { 
	    	this.title = title; 
	    }
	    
	    public void setPosition(int position) {
	    	this.position = position;
	    }

	    public void setValue(String value) {
	    	this.value = value;
	    }

	    public void setName(String name) {
	    	this.name = name;
	    }

	    private void createDialog() {
	    	mainLayout = new LinearLayout(context);
        	mainLayout.setOrientation(LinearLayout.VERTICAL);
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
        			LinearLayout.LayoutParams.WRAP_CONTENT);
        	mainLayout.setLayoutParams(params);
        	mainLayout.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10)); 
        	            	
        	entry = new EditText(context); 
        	if (value == null) value = ""; 
        	entry.setText(value);
        	entry.setLines(1); 
        	entry.setInputType(InputType.TYPE_CLASS_NUMBER | 
        		InputType.TYPE_NUMBER_FLAG_SIGNED);
        	// Only digits, minus signs and parentheses can be typed into this field.
        	entry.setKeyListener(DigitsKeyListener.getInstance("0123456789-()")); 
        	entry.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
        	entry.setLayoutParams(params); 
        	
        	mainLayout.addView(entry); 	        	
	    }
	    
	}
	
	
    private class LoadingTask extends AsyncTask<String, Integer, String> { 
    	   
	    private Context context; 
	   	    
	    public LoadingTask(Context context) {
	    	this.context = context;	   	
	    }
	   	    
	    @Override 
	    protected String doInBackground(String... str) { 
	    		
	        // Only a single argument equal to "true" selects the initial pass of about 10 rows.
	        // Any other argument uses globalIncrement.
	        if (str != null && str.length == 1 && str[0].equals("true")) {
	    	    addItemsPicture(true);
	    	} else addItemsPicture(false);
	    	
	    	return null; 
	    }     	    
	   	    
	    @Override 
	    protected void onPreExecute() { 
	    		
	    	super.onPreExecute(); 
	    	progressBar.setVisibility(View.VISIBLE);
	    }
	   	    
	    @Override 
	    protected void onProgressUpdate(Integer... progress) {
	    	super.onProgressUpdate(progress);   
	    }
	   	    
	    @Override
	    protected void onPostExecute(String result) {
	    	
	    	// The adapter is notified only when the pass found at least one thumbnail. searching
	    	// is always cleared here, so another pass may start.
	    	if (dataChanged) {
	    		appendItemsPicture();
		   	    adapterPicture.notifyDataSetChanged();
	    	}
	   	    searching = false; 
	        progressBar.setVisibility(View.INVISIBLE);		    	
	    }
	    
    }    
	
    public class CustomSymbolListViewAdapter extends ArrayAdapter<String> {
   	    private Context context;
   	    private List<String> values;
   	    private List<String> names;
   	    
        /**
         * listViewRowLayout must be set before any adapter is built, since both the superclass and
         * getView inflate it.
         */
        public CustomSymbolListViewAdapter(Context context, List<String> values, List<String> names) { 
   	        super(context, listViewRowLayout, values);
   	        this.context = context;
   	        this.values = values;
   	        this.names = names;
   	    }
       	    
        private class ViewHolder { 
   	        TextView name, value; 
   	    }
       	    
   	    @Override 
   	    public View getView(int position, View convertView, ViewGroup parent) { 
   	        ViewHolder holder; 
   	        if (convertView == null) { 
   	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.
   	                    LAYOUT_INFLATER_SERVICE); 
   	            convertView = inflater.inflate(listViewRowLayout, parent, false); 
   	            holder = new ViewHolder(); 
                holder.name = (TextView) convertView.findViewById(R.id.listViewNameSymbol); 
                holder.value = (TextView) convertView.findViewById(R.id.listViewTextSymbol);  
   	                
   	            convertView.setTag(holder); 
   	        } else { 
   	            holder = (ViewHolder) convertView.getTag(); 
   	        } 
       	          	            
   	        String value = values.get(position); 
   	        holder.value.setText(value); 
       	       	            
   	        String name = names.get(position); 
   	        holder.name.setText(name); 
       	            
   	        // selected rows are highlighted
   	        if (selections.get(position) == 0) {
   	            convertView.setBackgroundColor(Color.TRANSPARENT); 
   	        } else {
   	            convertView.setBackgroundColor(Color.parseColor("#ffadd8e6")); 
   	        }
       	            
   	        return convertView;   
   	    }
   	     	    
	}    
    
    
    public class SymbolListViewAdapter extends ArrayAdapter<String> {
   	    private Context context;
   	    private List<String> values;
   	    private List<String> names;
   	    private List<Bitmap> icons;
   	    
        public SymbolListViewAdapter(Context context, List<String> values, List<String> names, List<Bitmap> icons) { 
   	        super(context, listViewRowLayout, values);
   	        this.context = context;
   	        this.values = values;
   	        this.names = names;
   	        this.icons = icons;
   	    }
       	    
        private class ViewHolder { 
   	        TextView name, value; 
   	        ImageView icon; 
   	    }
       	    
   	    @Override 
   	    public View getView(int position, View convertView, ViewGroup parent) { 
   	        ViewHolder holder; 
   	        if (convertView == null) { 
   	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.
   	                    LAYOUT_INFLATER_SERVICE); 
   	            convertView = inflater.inflate(listViewRowLayout, parent, false); 
   	            holder = new ViewHolder(); 
                holder.name = (TextView) convertView.findViewById(R.id.listViewNameImage); 
                holder.value = (TextView) convertView.findViewById(R.id.listViewTextImage);  

                holder.icon = (ImageView) convertView.findViewById(R.id.listViewIconImage); 
   	                
   	            convertView.setTag(holder); 
   	        } else { 
   	            holder = (ViewHolder) convertView.getTag(); 
   	        } 
       	          	            
   	        String value = values.get(position); 
   	        holder.value.setText(value); 
       	       	            
   	        String name = names.get(position); 
   	        holder.name.setText(name); 
       	            
   	        Bitmap bitmap = icons.get(position); 
   	        if (bitmap != null) {
   	            holder.icon.setImageBitmap(bitmap); 
   	        }
       	            
   	        return convertView;   
   	    }
   	     	    
	}    
    
    
    public class PictureListViewAdapter extends ArrayAdapter<Spanned> {
   	    private Context context;
   	    private List<Spanned> values;
   	    private List<String> names;
   	    private List<Long> icons;
   	    
        public PictureListViewAdapter(Context context, List<Spanned> values, List<String> names, List<Long> icons) { 
   	        super(context, listViewRowLayout, values);
   	        this.context = context;
   	        this.values = values;
   	        this.names = names;
   	        this.icons = icons;
   	    }
       	    
        private class ViewHolder { 
   	        TextView name, value; 
   	        ImageView icon; 
   	    }
       	    
   	    @Override 
   	    public View getView(int position, View convertView, ViewGroup parent) { 
   	        ViewHolder holder; 
   	        if (convertView == null) { 
   	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.
   	                    LAYOUT_INFLATER_SERVICE); 
   	            convertView = inflater.inflate(listViewRowLayout, parent, false); 
   	            holder = new ViewHolder(); 
                holder.name = (TextView) convertView.findViewById(R.id.listViewNameImage); 
                holder.value = (TextView) convertView.findViewById(R.id.listViewTextImage); 

                holder.icon = (ImageView) convertView.findViewById(R.id.listViewIconImage); 
   	                
   	            convertView.setTag(holder); 
   	        } else { 
   	            holder = (ViewHolder) convertView.getTag(); 
   	        } 
       	          	            
   	        Spanned value = values.get(position); 
   	        holder.value.setText(value); 
       	       	            
   	        String name = names.get(position); 
   	        holder.name.setText(name); 
   	        
   	        Bitmap bitmap = null; 
            // The thumbnail is fetched and scaled on the UI thread every time a row is bound. It
            // is drawn as an imageWidth square, 300 by 300 pixels by default.
            Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(
           		    getContentResolver(), icons.get(position), MediaStore.Images.Thumbnails.MICRO_KIND, null);
            if (thumb != null) {
                bitmap = Bitmap.createScaledBitmap(thumb, imageWidth, imageWidth, true);
            }            	            
   	        if (bitmap != null) {
   	            holder.icon.setImageBitmap(bitmap); 
   	        }
       	            
   	        return convertView;   
   	    }
   	     	    
	}    
    
    
    /**
     * This runs on the AsyncTask's background thread and only fills the new* lists.
     * appendItemsPicture() moves them into the adapter lists later on the UI thread.
     */
    public void addItemsPicture(boolean initial) { 
       
    	dataChanged = false; 
    	    	
    	int index; 
    	String value; 
    	String spanned; 
    	boolean found; 
    	int len; 
		long id; 

    	index = startIndex; 
            	    	    	
    	        	
    	// When all loaded names have been examined, the next portion of up to 1500 names replaces
    	// the arrays and scanning restarts at index 0. When the cursor has no more rows, the pass
    	// ends with dataChanged still false.
    	if (files == null || index >= files.length) {   // all loaded file names are used: load the next portion
    		if (!addFilesPicture()) {
    			searching = false; 
    			return; 
    		}
    		startIndex = 0; 
    		index = 0; 
    	}
        	        	
    	// about 10 rows are added when initial is true, about globalIncrement rows when it is false
           	    	    	    	    	    	
    	len = initial ? 10 : globalIncrement; 
    	final int length; 
    	length = files.length; 
    	addedItemsCount = 0; 
                                
        for (int i = index; i < length; i++) {

        	// An empty or whitespace-only search matches every file. Otherwise the file name must
        	// contain the search text.
        	found = searchString == null || searchString.matches("\\s*") || searchingStringPicture(
        			files[i]) != null ? true : false; 

        	if (found) {

                id = imagesID[i];
                Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(
               		    getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                // Images without a micro thumbnail are skipped and add no row, but they still
                // count toward startIndex.
                if (thumb != null) {
            		dataChanged = true; 
               		
                	if (datesArray[i] != null) {
                	    SimpleDateFormat format = null; 
                	    String date; 
                	    try {
                	        format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.ENGLISH); 
                	        // DATE_MODIFIED holds seconds while Date takes milliseconds, so
                	        // 1700000000 becomes 1700000000000 ms.
                	        date = format.format(new Date(1000L * Long.parseLong(datesArray[i]))); 
                	    } catch (IllegalArgumentException e) {
                	        Glob.circuit.writeLog("SetCustomActivity", "IllegalArgumentException in addItemsPicture()"); 
                	        date = ""; 
                	    } catch (NullPointerException e) {
                	        Glob.circuit.writeLog("SetCustomActivity", "NullPointerException in addItemsPicture()"); 
                	        date = ""; 
                	    }
                	    try {
                	        // The formatted string is parsed back to a time. An empty date from
                	        // the catches above throws ParseException here and leaves the relative
                	        // text empty. Resolution is one minute; times older than a week are
                	        // shown as a date rather than "n days ago".
                	        value = (String) DateUtils.getRelativeDateTimeString(this, 
                	                format.parse(date).getTime(), 
                	                DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0); 
                	    } catch (ParseException e) {
                	        Glob.circuit.writeLog("SetCustomActivity", "ParseException in addItemsPicture()"); 
                	        value = ""; 
                	    }
                	} else value = ""; 

                	// Null WIDTH and HEIGHT columns are concatenated as the text "nullxnull", and
                	// such rows show no size. Otherwise, three non-breaking spaces separate the
                	// size from the date when rendered by Html.fromHtml.
                	spanned = sizeArray[i].equals("nullxnull") ? "" : sizeArray[i] + "&nbsp;&nbsp;&nbsp;";       

                	newValues.add(Html.fromHtml(spanned + value)); 
                	newIcons.add(id); 
                	if (files[i] == null) files[i] = ""; 
                	newNames.add(files[i]);
                	newUris.add(id); 
                	                	
                    addedItemsCount ++;                    
                }	          
            }
            // startIndex moves past every examined file, matched or not, so the next pass resumes
            // after the last file looked at rather than after the last file added.
            startIndex ++;
                                                     
            // The check comes after the count is raised, so one pass adds up to len + 1 rows. With
            // len 10 that is at most 11 rows.
            if (addedItemsCount > len) {        	            	
              	break; 
            }

        }	        	
    	
    }
        
    public boolean addFilesPicture() {
    	    	    	    
        List<String> tmpFiles = new ArrayList<String>();
        List<Long> idsFiles = new ArrayList<Long>();
        List<String> dates = new ArrayList<String>();
        List<String> sizes = new ArrayList<String>();

    	String[] pref = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media._ID,  
    			MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};

        if (cur == null || cur.isClosed() || cur.isAfterLast()) return false;       

        // The do-while reads the current row before moving, so the cursor must already be
        // positioned on a valid row. A cursor that is null, closed or past its last row makes this
        // return false.
        do {   // loads only max 1500 File names
        	
        	tmpFiles.add(cur.getString(cur.getColumnIndex(pref[0])));
        	idsFiles.add(cur.getLong(cur.getColumnIndex(pref[1])));
        	dates.add(cur.getString(cur.getColumnIndex(pref[2])));
        	// Width and height are combined into a text such as "1920x1080" for the row caption.
        	sizes.add(cur.getString(cur.getColumnIndex(pref[3])) + "x" + cur.getString(cur.getColumnIndex(pref[4])));
            
        } while (cur.moveToNext() && tmpFiles.size() < 1500);
                         
        files = new String[tmpFiles.size()];
        tmpFiles.toArray(files);
        imagesID = new Long[tmpFiles.size()]; 
        idsFiles.toArray(imagesID);
        datesArray = new String[tmpFiles.size()]; 
        dates.toArray(datesArray);
        sizeArray = new String[tmpFiles.size()]; 
        sizes.toArray(sizeArray);
        
        if (files == null || files.length < 1) return false; 
        else return true; 
    	        	
        
    }
    
    
    public String searchingStringPicture(String value) {
    	
    	// A blank search or a null file name counts as no match here. The caller treats a blank
    	// search as matching everything before it calls this.
    	if (searchString == null || searchString.trim().length() == 0 || value == null) return null; 
        // Pattern.quote makes regex characters in the search text match literally, and (?i)
        // ignores case. For example, "IMG" matches "img_01.jpg".
        Pattern pattern = Pattern.compile("(?i)(" + Pattern.quote(searchString) + ")");
        Matcher m = pattern.matcher(value);
        return m.find() ? "found" : null; 	
    }
    
    
    /**
     * This must run on the UI thread before notifyDataSetChanged(), because the adapter reads
     * these lists. A null list from any of the four aborts the whole append, which keeps the four
     * lists the same length.
     */
    public void appendItemsPicture() {
    	
    	if (newValues == null || newNames == null || newIcons == null || newUris == null) return;     	    	
    	valuesPicture.addAll(newValues);
    	namesPicture.addAll(newNames);
    	iconsPicture.addAll(newIcons);
    	urisPicture.addAll(newUris);

    	// Fresh lists replace the moved ones, so the next background pass starts from empty lists.
    	newNames = new ArrayList<String>(); 
    	newValues = new ArrayList<Spanned>(); 
    	newIcons = new ArrayList<Long>(); 
    	newUris = new ArrayList<Long>(); 
    }
    
    
    /**
     * Returns true only for the listed dialog types, and false for null or any other text.
     */
    public boolean typeIsSignificant(String dialogType) {
    	
    	boolean res = dialogType != null && (dialogType.equals("label-custom") || 
    			   dialogType.equals("param-custom") || dialogType.equals("label-param-custom") || 
                   dialogType.equals("diodeModel") || dialogType.equals("zenerModel") ||    			   
    			   dialogType.equals("ledModel") || dialogType.equals("npnModel") || 
    			   dialogType.equals("pnpModel") || dialogType.equals("digitalTechnology") || 
    			   dialogType.equals("model-param-custom") || dialogType.equals("label-model-param-custom") || 
                   dialogType.equals("source-param-custom") || dialogType.equals("nmosModel") || 
                   dialogType.equals("pmosModel") || dialogType.equals("njfetModel") || 
                   dialogType.equals("pjfetModel") || dialogType.equals("switchElement") || 
                   dialogType.equals("logicEffects") || 
                   dialogType.equals("label-voltage-indicator-custom") || 
                   dialogType.equals("label-voltage-drop-indicator-custom") || 
                   dialogType.equals("label-current-indicator-custom")) ? true : false; 
        return res; 
    }
    
}
