package com.sellemex.electriccircuitstudio;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import java.util.List;

// This activity implements editing of the draw list for custom elements.
public class SetCustomActivity extends FragmentActivity 
{	
	/**
	 * Both flags gate the button handlers. Adding works only while weAreSelecting is false, and
	 * deleting, clearing and moving only while it is true. Nothing runs while processing is true.
	 */
	private boolean
			processing, // Helps to avoid excessive repetitive fast pressing of the user
			weAreSelecting;
	private int barColor;
	private ImageButton lineButton, arcButton, circleButton, filledCircleButton, 
			filledRectangleButton, filledTriangleButton,
			filledArcButton, pinButton;
	private ImageButton deleteButton, clearSelectionButton, moveUpButton, 
			moveUpTenButton, moveDownButton, moveDownTenButton;
	
	private ArrayAdapter<String> adapterSymbol;
	/**
	 * Parallel lists: index i in namesSymbol, valuesSymbol and selections describes the same draw
	 * element. Every insert, remove or move must touch all three at the same index.
	 */
	private List<String> namesSymbol, valuesSymbol;
	/**
	 * Each entry is 1 for a selected element and 0 otherwise; the handlers test for exactly these
	 * two values.
	 */
	private List<Integer> selections;
	
	private FrameLayout mainFrame;
	private LinearLayout mainLayout;

	private void createLayoutCustomSymbol()
	{
		String theme=(PreferenceManager.getDefaultSharedPreferences(this)).getString("App theme","Light");
		
		mainFrame=new FrameLayout(this);
		FrameLayout.LayoutParams layoutFrameParams=new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		mainFrame.setLayoutParams(layoutFrameParams);
		
		RelativeLayout relativeLayout=new RelativeLayout(this);
		layoutFrameParams=new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		relativeLayout.setLayoutParams(layoutFrameParams);
		relativeLayout.setBackgroundColor(barColor);
		mainFrame.addView(relativeLayout);
		
		HorizontalScrollView scrollView=new HorizontalScrollView(this);
		RelativeLayout.LayoutParams layoutRelParams=new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutRelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		scrollView.setLayoutParams(layoutRelParams);
		// The bar needs an id because mainLayout is placed below it with RelativeLayout.BELOW, and
		// that rule refers to the id.
		scrollView.setId(Glob.generateViewId());
		
		LinearLayout bar=new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setLayoutParams(layoutParams);
		bar.setBackgroundColor(barColor);
		scrollView.addView(bar);
		relativeLayout.addView(scrollView);

		mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(0, Glob.dp(0), 0, Glob.dp(5));
		layoutRelParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		layoutRelParams.addRule(RelativeLayout.BELOW, scrollView.getId());
		mainLayout.setLayoutParams(layoutRelParams);
		relativeLayout.addView(mainLayout);
		
		// Button for deleting selected elements
		deleteButton=createImageButton(theme,R.drawable.ic_menu_delete,R.drawable.ic_menu_delete_black,getResources().getString(R.string.Delete));
		deleteButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && weAreSelecting && !processing)
				{
					processing=true;
					boolean pinFound=false;
					// Walks backwards so that removing index i does not shift the entries still to
					// be checked.
					for(int i=selections.size()-1;i>=0;i--)
						if(selections.get(i)==1)
						{
							// Pins are rebuilt in saveCustomSymbol only when at least one deleted
							// element was a pin.
							if(namesSymbol.get(i).equals("pin"))
								pinFound=true;
							selections.remove(i);
							namesSymbol.remove(i);
							valuesSymbol.remove(i);
						}
					weAreSelecting=false;
					activateEditButtons();
					saveCustomSymbol(pinFound);
					processing=false;
					// The adapter is refreshed after the lists change so the shown list matches
					// them.
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(deleteButton);
		deleteButton.setVisibility(View.GONE);
		
		// Button for deselecting all selected elements
		clearSelectionButton=createImageButton(theme,R.drawable.ic_menu_close_clear_cancel,R.drawable.ic_menu_close_clear_cancel,getResources().getString(R.string.Cancel_selection));
		clearSelectionButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && weAreSelecting && !processing)
				{
					processing=true;
					for(int i=0;i<selections.size();i++)
						selections.set(i,0);
					weAreSelecting=false;
					activateEditButtons();
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(clearSelectionButton);
		clearSelectionButton.setVisibility(View.GONE);
		
		// Button for adding new line
		lineButton=createImageButton(theme,R.drawable.ic_menu_line,R.drawable.ic_menu_line_black,getResources().getString(R.string.Line));
		lineButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && !weAreSelecting && !processing)
				{
					// Caps the list at 1000 elements; the same check guards every add button.
					if(selections.size()>999)
					{
						Toast.makeText(SetCustomActivity.this,getResources().getString(R.string.Limit_exceeded),Toast.LENGTH_SHORT).show();
						return;
					}
					processing=true;
					// The new element is appended at the end, unselected, with a default value
					// string.
					namesSymbol.add("line");
					valuesSymbol.add("(0 0)(-200 -200)");
					selections.add(0);
					saveCustomSymbol(false);
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(lineButton);

		// Button for adding new arc
		arcButton=createImageButton(theme,R.drawable.ic_menu_arc,R.drawable.ic_menu_arc_black,getResources().getString(R.string.Arc));
		arcButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && !weAreSelecting && !processing)
				{
					if(selections.size()>999)
					{
						Toast.makeText(SetCustomActivity.this,getResources().getString(R.string.Limit_exceeded),Toast.LENGTH_SHORT).show();
						return;
					}
					processing=true;
					namesSymbol.add("arc");
					valuesSymbol.add("(-100 -100 100 100 270 180 0)");
					selections.add(0);
					saveCustomSymbol(false);
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(arcButton);
		
		// Button for adding new circle
		circleButton=createImageButton(theme,R.drawable.ic_menu_circle,R.drawable.ic_menu_circle_black,getResources().getString(R.string.Circle));
		circleButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && !weAreSelecting && !processing)
				{
					if(selections.size()>999)
					{
						Toast.makeText(SetCustomActivity.this,getResources().getString(R.string.Limit_exceeded),Toast.LENGTH_SHORT).show();
						return;
					}
					processing=true;
					namesSymbol.add("circle");
					valuesSymbol.add("(0 0 100)");
					selections.add(0);
					saveCustomSymbol(false);
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(circleButton);
		
		// Button for adding new pin
		pinButton=createImageButton(theme,R.drawable.ic_menu_pin,R.drawable.ic_menu_pin_black,getResources().getString(R.string.Pin));
		pinButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && !weAreSelecting && !processing)
				{
					if(selections.size()>999)
					{
						Toast.makeText(SetCustomActivity.this,getResources().getString(R.string.Limit_exceeded),Toast.LENGTH_SHORT).show();
						return;
					}
					processing=true;
					namesSymbol.add("pin");
					valuesSymbol.add("(0 -100)(-35 -135)(0)");
					selections.add(0);
					// Passing true makes saveCustomSymbol rebuild the element's pins and junctions
					// for the new pin.
					saveCustomSymbol(true);
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(pinButton);
		
		// Button for adding filled circle
		filledCircleButton=createImageButton(theme,R.drawable.ic_menu_circle_filled,R.drawable.ic_menu_circle_filled_black,getResources().getString(R.string.Filled_circle));
		filledCircleButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && !weAreSelecting && !processing)
				{
					if(selections.size()>999)
					{
						Toast.makeText(SetCustomActivity.this,getResources().getString(R.string.Limit_exceeded),Toast.LENGTH_SHORT).show();
						return;
					}
					processing=true;
					namesSymbol.add("filledCircle");
					valuesSymbol.add("(0 0 100)");
					selections.add(0);
					saveCustomSymbol(false);
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(filledCircleButton);
		
		// Button for adding filled rectangle
		filledRectangleButton=createImageButton(theme,R.drawable.ic_menu_rectangle_filled,R.drawable.ic_menu_rectangle_filled_black,getResources().getString(R.string.Filled_rectangle));
		filledRectangleButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && !weAreSelecting && !processing)
				{
					if(selections.size()>999)
					{
						Toast.makeText(SetCustomActivity.this,getResources().getString(R.string.Limit_exceeded),Toast.LENGTH_SHORT).show();
						return;
					}
					processing=true;
					namesSymbol.add("filledRectangle");
					valuesSymbol.add("(-120 -60)(-120 60)(120 60)(120 -60)");
					selections.add(0);
					saveCustomSymbol(false);
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(filledRectangleButton);
		
		// Button for adding filled triangle
		filledTriangleButton=createImageButton(theme,R.drawable.ic_menu_triangle_filled,R.drawable.ic_menu_triangle_filled_black,getResources().getString(R.string.Filled_triangle));
		filledTriangleButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && !weAreSelecting && !processing)
				{
					if(selections.size()>999)
					{
						Toast.makeText(SetCustomActivity.this,getResources().getString(R.string.Limit_exceeded),Toast.LENGTH_SHORT).show();
						return;
					}
					processing=true;
					namesSymbol.add("filledTriangle");
					valuesSymbol.add("(-60 60)(60 60)(0 -60)");
					selections.add(0);
					saveCustomSymbol(false);
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(filledTriangleButton);
		
		// Button for adding filled arc
		filledArcButton=createImageButton(theme,R.drawable.ic_menu_arc_filled,R.drawable.ic_menu_arc_filled_black,getResources().getString(R.string.Filled_arc));
		filledArcButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selections!=null && namesSymbol!=null && valuesSymbol!=null && !weAreSelecting && !processing)
				{
					if(selections.size()>999)
					{
						Toast.makeText(SetCustomActivity.this,getResources().getString(R.string.Limit_exceeded),Toast.LENGTH_SHORT).show();
						return;
					}
					processing=true;
					namesSymbol.add("filledArc");
					valuesSymbol.add("(-100 -100 100 100 270 180)");
					selections.add(0);
					saveCustomSymbol(false);
					processing=false;
					adapterSymbol.notifyDataSetChanged();
				}
			}
		});
		bar.addView(filledArcButton);
		
		// The 'move selected elements upwards' button
		moveUpButton=createImageButton(theme,R.drawable.ic_menu_up,R.drawable.ic_menu_up_black,getResources().getString(R.string.Move_upwards));
		moveUpButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				moveUpSymbols(1);
			}
		});
		bar.addView(moveUpButton);
		moveUpButton.setVisibility(View.GONE);
		
		// The 'move selected elements 10 positions upwards' button
		moveUpTenButton=createImageButton(theme,R.drawable.ic_menu_up_ten,R.drawable.ic_menu_up_ten_black,getResources().getString(R.string.Move_up_10_positions));
		moveUpTenButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				moveUpSymbols(10);
			}
		});
		bar.addView(moveUpTenButton);
		moveUpTenButton.setVisibility(View.GONE);
		
		// The 'move selected elements downwards' button
		moveDownButton=createImageButton(theme,R.drawable.ic_menu_down,R.drawable.ic_menu_down_black,getResources().getString(R.string.Move_downwards));
		moveDownButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				moveDownSymbols(1);
			}
		});
		bar.addView(moveDownButton);
		
		// The 'move selected elements 10 positions downwards' button
		moveDownTenButton=createImageButton(theme,R.drawable.ic_menu_down_ten,R.drawable.ic_menu_down_ten_black,getResources().getString(R.string.Move_down_10_positions));
		moveDownTenButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				moveDownSymbols(10);
			}
		});
		bar.addView(moveDownTenButton);
	}
	
	/**
	 * Moves all selected elements up by the same step m, so their spacing is kept. m is n cut to
	 * the index of the first selected element. For example, first selected at 3 with n=10 gives
	 * m=3, so the top one lands at 0 and none goes past index 0. A selected element whose target
	 * slot holds another selected element stays where it is.
	 */
	private void moveUpSymbols(int n)
	{
		if(selections!=null && namesSymbol!=null && valuesSymbol!=null && weAreSelecting && !processing)
		{
			processing=true;
			int m=0;
			for(int i=0;i<selections.size();i++)
				if(selections.get(i)==1)
				{
					m=Math.min(n,i);
					break;
				}
			// Forward order works because moving i to i-m only shifts indices i-m..i-1, so entries
			// after i keep their positions for the rest of the loop.
			for(int i=0;i<selections.size();i++)
				if(selections.get(i)==1)
					if(i-m>=0)
						if(selections.get(i-m)==0)
						{
							int sel=selections.get(i);
							selections.remove(i);
							selections.add(i-m,sel);	
							
							String nam=namesSymbol.get(i);
							namesSymbol.remove(i);
							namesSymbol.add(i-m, nam);
							
							String val=valuesSymbol.get(i);
							valuesSymbol.remove(i);
							valuesSymbol.add(i-m,val);
						}
			saveCustomSymbol(false);
			processing=false;
			adapterSymbol.notifyDataSetChanged();
		}
	}
	
	/**
	 * Mirror of moveUpSymbols: m is n cut to the distance from the last selected element to the
	 * end. For example, last selected at 7 in a list of 10 with n=10 gives m=2.
	 */
	private void moveDownSymbols(int n)
	{
		if(selections!=null && namesSymbol!=null && valuesSymbol!=null && weAreSelecting && !processing)
		{
			processing=true;
			int m=0;
			for(int i=selections.size()-1;i>=0;i--)
				if(selections.get(i)==1)
				{
					m=Math.min(n,selections.size()-1-i);
					break;
				}
			// Backward order keeps the indices below i unchanged while elements move towards the
			// end.
			for(int i=selections.size()-1;i>=0;i--)
				if(selections.get(i)==1)
					if(i+m<selections.size())
						if(selections.get(i+m)==0)
						{
							int sel=selections.get(i);
							selections.remove(i);
							// After the removal the list is one shorter, so i+m equal to its size
							// means the last position.
							if(i+m==selections.size())
								selections.add(sel);
							else
								selections.add(i+m,sel);
							
							String nam=namesSymbol.get(i);
							namesSymbol.remove(i);
							if(i+m==namesSymbol.size())
								namesSymbol.add(nam);
							else namesSymbol.add(i+m, nam);
							
							String val=valuesSymbol.get(i);
							valuesSymbol.remove(i);
							if(i+m==valuesSymbol.size())
								valuesSymbol.add(val);
							else valuesSymbol.add(i+m,val);
						}
			saveCustomSymbol(false);
			processing=false;
			adapterSymbol.notifyDataSetChanged();
		}
	}
	
	/**
	 * Writes the draw list into the "symbol" sub of the first selected element, and only when that
	 * element is a "Custom element". It sets processing itself and clears it before every return,
	 * including the early exits.
	 */
	private void saveCustomSymbol(boolean pinAddedOrRemoved)
	{
		processing=true;
		if(Glob.circuit==null || Glob.circuit.getSelectedElements()==null ||
				Glob.circuit.getSelectedElements().size()==0)
		{
			processing=false;
			return;
		}
		Elem elem=(Elem)Glob.circuit.getSelectedElements().get(0);
		if(elem==null || !elem.getName().equals("Custom element"))
		{
			processing=false;
			return;
		}
		
		Sub sub=elem.getSubOfType("symbol");
		// Format is "name~value|\n" per element, followed by "picture~". A single default line
		// gives "line~(0 0)(-200 -200)|\npicture~", and an empty list gives just "picture~".
		String text="";
		for(int i=0;i<namesSymbol.size();i++)
		{
			text+=namesSymbol.get(i)+"~"+valuesSymbol.get(i);
			text+="|\n";
		}
		text+="picture~";
		if(sub!=null)
			sub.setValue(text);
		elem.setUserOrigin();
		elem.setCustomLibraryConstant();
		
		if(pinAddedOrRemoved)
		{
			// Old pins leave the junctions before new pins are created, and relative positions are
			// set before absolute ones. The pins join junctions only after the repaint, and then
			// crossings and nodes are recomputed.
			elem.removePinsFromJunctions();
			elem.createPins();
			elem.setRelPinsPos();
			elem.setAbsPinsPosFromRel();
			elem.processAndPaintSubelements(null, false,false,false);
			elem.addPinsToJunctions();
			Glob.circuit.findCrossections(elem);
			Glob.circuit.programAfterPossibleNodesChange();
			Glob.circuit.bringJunctionsToFront();
		}
		else elem.processAndPaintSubelements(null, false,false,false);
		Glob.circuit.getMainCanvas().invalidate();
		// The undo state and the changed flag are recorded only in "Normal" mode.
		if(Glob.mode!=null && Glob.mode.equals("Normal"))
		{
			Glob.circuit.undoSavestate();
			Glob.circuit.setCircuitChanged(true);
		}
		processing=false;
	}
}
