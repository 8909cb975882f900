package com.sellemex.electriccircuitstudio;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetCustomActivity extends FragmentActivity
{
	private LinearLayout mainLayout;
	private ListView myListView;
	private ArrayAdapter<String> adapterSymbol;
	private List<String> namesSymbol;
	private List<String> valuesSymbol;
	private List<Integer> selections;
	private boolean dataChanged;
	private boolean weAreSelecting = false;
	private boolean processing = false;
	
	/**
	 * Checks value against the format for the symbol at position. Only a full match with every
	 * number in range is stored, and the adapter is refreshed. A name with no format here is
	 * always rejected. processing stays true meanwhile, so selection taps and long presses are
	 * ignored.
	 */
	private boolean setCustomSymbolValue(int position, String value)
	{
		processing = true;

		boolean returnValue = false;
		
		// Each symbol type has its own format; all coordinates must lie within -2000..2000

		if (namesSymbol.get(position).equals("line"))
		{
			// matches() needs the whole value to fit, so "(0 0) (100 100)", with a space between
			// groups, is rejected.
			Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]").matcher(value);
			if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && Glob.isInteger(m.group(3)) && Glob.isInteger(m.group(4)))
			{
				if (Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 &&
				    Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 &&
					Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000 &&
					Glob.atoi(m.group(4)) >= -2000 && Glob.atoi(m.group(4)) <= 2000) returnValue = true;
			}
		}
		else if (namesSymbol.get(position).equals("arc"))
		{
			// The seventh group is limited to 0 or 1 by the regex itself, so only the first six
			// are range-checked.
			Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) ([01])[)]").matcher(value);
			if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && Glob.isInteger(m.group(3)) && Glob.isInteger(m.group(4)) && Glob.isInteger(m.group(5)) && Glob.isInteger(m.group(6)))
			{
				if (Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 &&
					Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 &&
					Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000 &&
					Glob.atoi(m.group(4)) >= -2000 && Glob.atoi(m.group(4)) <= 2000 &&
					Glob.atoi(m.group(5)) >= -2000 && Glob.atoi(m.group(5)) <= 2000 &&
					Glob.atoi(m.group(6)) >= -2000 && Glob.atoi(m.group(6)) <= 2000) returnValue = true;
			}
		}
		else if (namesSymbol.get(position).equals("circle") ||
				 namesSymbol.get(position).equals("filledCircle"))
		{
			// The radius pattern has no minus sign, so a negative radius fails the regex before
			// the range check.
			Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+) (\\d+)[)]").matcher(value);
			if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && Glob.isInteger(m.group(3)))
			{
				if (Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 &&
					Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 &&
					Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000) returnValue = true;
			}
		}
		else if (namesSymbol.get(position).equals("pin"))
		{	
			Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(]([01])[)]").matcher(value);
			if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && Glob.isInteger(m.group(3)) && Glob.isInteger(m.group(4)))
			{
				if (Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 &&
					Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 &&
					Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000 &&
					Glob.atoi(m.group(4)) >= -2000 && Glob.atoi(m.group(4)) <= 2000)
				{
					// Pin anchor X and Y must be multiples of 100, e.g. (300 -200)(10 20)(1)
					// passes but (350 0)(10 20)(1) fails. The second pair is only range-checked.
					if (Glob.atoi(m.group(1)) % 100 == 0 && Glob.atoi(m.group(2)) % 100 == 0) returnValue = true;
				}
			}
		}
		else if (namesSymbol.get(position).equals("filledTriangle"))
		{	
			Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]").matcher(value);
			if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2))
			                && Glob.isInteger(m.group(3)) && Glob.isInteger(m.group(4))
			                && Glob.isInteger(m.group(5)) && Glob.isInteger(m.group(6)))
			{
				if (Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 && 
					Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 &&
					 Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000 &&
					 Glob.atoi(m.group(4)) >= -2000 && Glob.atoi(m.group(4)) <= 2000 &&
					 Glob.atoi(m.group(5)) >= -2000 && Glob.atoi(m.group(5)) <= 2000 &&
					 Glob.atoi(m.group(6)) >= -2000 && Glob.atoi(m.group(6)) <= 2000) returnValue = true;
			}
		}
		else if (namesSymbol.get(position).equals("filledRectangle"))
		{	
			Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]").matcher(value);
			if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2))
			                && Glob.isInteger(m.group(3)) && Glob.isInteger(m.group(4))
			                && Glob.isInteger(m.group(5)) && Glob.isInteger(m.group(6))
			                && Glob.isInteger(m.group(7)) && Glob.isInteger(m.group(8)))
			{
				if (Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 && 
					Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 &&
					 Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000 &&
					 Glob.atoi(m.group(4)) >= -2000 && Glob.atoi(m.group(4)) <= 2000 &&
					 Glob.atoi(m.group(5)) >= -2000 && Glob.atoi(m.group(5)) <= 2000 &&
					 Glob.atoi(m.group(6)) >= -2000 && Glob.atoi(m.group(6)) <= 2000 &&
					 Glob.atoi(m.group(7)) >= -2000 && Glob.atoi(m.group(7)) <= 2000 &&
					 Glob.atoi(m.group(8)) >= -2000 && Glob.atoi(m.group(8)) <= 2000) returnValue = true;
			}
		}
		else if (namesSymbol.get(position).equals("filledArc"))
		{
			Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+)[)]").matcher(value);
			if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && Glob.isInteger(m.group(3)) && Glob.isInteger(m.group(4)) && Glob.isInteger(m.group(5)) && Glob.isInteger(m.group(6)))
			{
				if (Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 &&
					Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 &&
					Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000 &&
					Glob.atoi(m.group(4)) >= -2000 && Glob.atoi(m.group(4)) <= 2000 &&
					Glob.atoi(m.group(5)) >= -2000 && Glob.atoi(m.group(5)) <= 2000 &&
					Glob.atoi(m.group(6)) >= -2000 && Glob.atoi(m.group(6)) <= 2000) returnValue = true;
			}
		}

		if (returnValue)
		{
			// The text is stored exactly as typed. It is not rebuilt from the parsed numbers.
			valuesSymbol.set(position, value);
			adapterSymbol.notifyDataSetChanged();
			processing = false;
			return true;
		}
		else
		{
			processing = false;
			return false;
		}
	}
	
	private void showFilesCustomSymbol()
	{
		dataChanged = false;
		
		namesSymbol = new ArrayList<>();
		valuesSymbol = new ArrayList<>();
		selections = new ArrayList<>();
		
		myListView = new ListView(this);
	    // The adapter holds these same list objects, and addItemsCustomSymbol fills them later.
	    // Replacing a list without a new adapter would leave the view showing stale rows.
	    adapterSymbol = new CustomSymbolListViewAdapter(this, valuesSymbol, namesSymbol);
	    myListView.setAdapter(adapterSymbol);
	    
	    weAreSelecting = false;

	    myListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	        public void onItemClick(AdapterView<?> a, View v, int position, long l)
	        {
	        	if (!weAreSelecting)
	            {
					String value = valuesSymbol.get(position);
					String name = namesSymbol.get(position);

					EditDialog editDialog = new EditDialog();

					// The title shows the format that setCustomSymbolValue expects for this name.
					// Any other name is shown as it stands.
					if (name.equals("line")) editDialog.setTitle("(X1 Y1)(X2 Y2)");
					else if (name.equals("arc")) editDialog.setTitle("(left top right bottom startAngle sweepAngle useCenter)");
					else if (name.equals("circle") ||
							 name.equals("filledCircle")) editDialog.setTitle("(X Y radius)");
					else if (name.equals("pin")) editDialog.setTitle("(X Y)(numberX numberY)(horizontal)");
					else if (name.equals("filledTriangle")) editDialog.setTitle("(X1 Y1)(X2 Y2)(X3 Y3)");
					else if (name.equals("filledRectangle")) editDialog.setTitle("(X1 Y1)(X2 Y2)(X3 Y3)(X4 Y4)");
					else if (name.equals("filledArc")) editDialog.setTitle("(left top right bottom startAngle sweepAngle)");
					else editDialog.setTitle(name);

					editDialog.setName(name);
					editDialog.setValue(value);
					editDialog.setPosition(position);
					editDialog.show(getSupportFragmentManager(), "Text Dialog Tag");
	            }
	            else
	            {
	            	if (selections != null && !processing)
	            	{
			        	// selections holds 0 or 1 per row, at the same index as namesSymbol and
			        	// valuesSymbol.
			        	if (selections.get(position) == 1) selections.set(position, 0);
			        	else selections.set(position, 1);
			        	
			        	// Selection mode stays on while any row is marked. When the last mark is
			        	// cleared, the edit buttons come back.
			        	for (int i = 0; i < selections.size(); i++)
			        	{
			        		weAreSelecting = false;
			        		if (selections.get(i) == 1 || i > 2000)
			        		{
			        			weAreSelecting = true;
			        			break;
			        		}
			        	}
			        	if (!weAreSelecting) activateEditButtons(); 
			        	adapterSymbol.notifyDataSetChanged();
	            	}
	            }
	        }
	    });
	    
	    myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
	    {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A long press only starts selection mode. Returning true consumes it even when
				// ignored, so no item click follows.
				if (!weAreSelecting && selections != null && !processing)
				{
					selections.set(position, 1);
					adapterSymbol.notifyDataSetChanged();
					weAreSelecting = true;
					activateSelButtons();
				}
				
				return true;
			}	    	
	    });

	    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	    myListView.setLayoutParams(linearParams);
	    
	    mainLayout.addView(myListView);
	    
	    addItemsCustomSymbol();

	    // Refresh the symbol list if items were loaded...
	    
	    if (dataChanged) adapterSymbol.notifyDataSetChanged();
	}
	
	private ImageButton deleteButton;
	private ImageButton lineButton;
	private ImageButton arcButton;
	private ImageButton circleButton;
	private ImageButton pinButton;
	private ImageButton filledCircleButton;
	private ImageButton filledTriangleButton;
	private ImageButton filledRectangleButton;
	private ImageButton filledArcButton;
	private ImageButton moveUpButton;
	private ImageButton moveUpTenButton;
	private ImageButton moveDownButton;
	private ImageButton moveDownTenButton;
	private ImageButton clearSelectionButton;

	/**
	 * The selection set (delete, clear, move) and the add-shape set are never visible together.
	 * activateEditButtons reverses this.
	 */
	public void activateSelButtons()
	{
		deleteButton.setVisibility(View.VISIBLE);
		clearSelectionButton.setVisibility(View.VISIBLE);		
		
		lineButton.setVisibility(View.GONE);
		arcButton.setVisibility(View.GONE);
		circleButton.setVisibility(View.GONE);
		pinButton.setVisibility(View.GONE);
		filledCircleButton.setVisibility(View.GONE);
		filledArcButton.setVisibility(View.GONE);
		filledRectangleButton.setVisibility(View.GONE);
		filledTriangleButton.setVisibility(View.GONE);

		moveUpButton.setVisibility(View.VISIBLE);
		moveUpTenButton.setVisibility(View.VISIBLE);
		moveDownButton.setVisibility(View.VISIBLE);
		moveDownTenButton.setVisibility(View.VISIBLE);
	}
	
	public void activateEditButtons()
	{
		deleteButton.setVisibility(View.GONE);
		clearSelectionButton.setVisibility(View.GONE);
	
		lineButton.setVisibility(View.VISIBLE);
		arcButton.setVisibility(View.VISIBLE);
		circleButton.setVisibility(View.VISIBLE);
		pinButton.setVisibility(View.VISIBLE);
		filledCircleButton.setVisibility(View.VISIBLE);
		filledArcButton.setVisibility(View.VISIBLE);
		filledRectangleButton.setVisibility(View.VISIBLE);
		filledTriangleButton.setVisibility(View.VISIBLE);
		
		moveUpButton.setVisibility(View.GONE);
		moveUpTenButton.setVisibility(View.GONE);
		moveDownButton.setVisibility(View.GONE);
		moveDownTenButton.setVisibility(View.GONE);
	}
	
	/**
	 * Only the first selected element is read. Nothing is added unless its name is "Custom
	 * element". With no selection a toast is shown and dataChanged stays false.
	 */
	public void addItemsCustomSymbol()
	{	
		if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null || Glob.circuit.getSelectedElements().size() == 0)
		{
			Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();        
	        return;
		}
		
		// dataChanged is set before parsing, so rows added before an early return are still
		// refreshed.
		dataChanged = true;
		
		Elem circuitElement = (Elem) Glob.circuit.getSelectedElements().get(0);
		
		if (circuitElement.getName().equals("Custom element"))
		{
			Elem sub = circuitElement.getSubOfType("symbol");
			
			// The symbol value is a list of "name~value" items joined by '|'. For example "line~(0
			// 0)(100 0)|picture~x" gives one row, "line", because picture is skipped.
			String[] items = sub.getValue().toString().split("\\|");
			
			if (items == null || items.length < 1) return;
			
			// Split each item into name and value; stop on a malformed item...
			for (int i = 0; i < items.length; i++)
			{
				// String.split drops trailing empty strings, so "line~" gives one component and an
				// empty value. "a~b~c" gives three and stops the load, keeping the rows already
				// added.
				String[] components = items[i].split("\\~");
			
				if (components == null || (components.length != 2 && components.length != 1)) return;
			
				String name = components[0].trim();
				String value = components.length == 1 ? "" : components[1].trim();
				
				if (!name.equals("picture")) // We ignore picture...
				{
					// And now add this to the lists...
					namesSymbol.add(name);
					valuesSymbol.add(value);
					selections.add(0);
				}
			}
		}
	}
}
