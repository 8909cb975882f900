package com.sellemex.electriccircuitstudio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.List;

public class SetCustomActivity extends FragmentActivity
{
	/**
	 * Starts as an empty string, which matches no branch in addItemsSymbol, so the list stays
	 * empty until a known type string is set.
	 */
	private String type = "";
	private FrameLayout mainFrame;
	private LinearLayout mainLayout;	
	private ListView myListView;
	/**
	 * These three lists are index-aligned: entry i of namesSymbol, valuesSymbol and iconsSymbol
	 * all describe the same row, so they must only grow together through addToListsSymbol.
	 */
	private List<String> namesSymbol, valuesSymbol;
	private List<Bitmap> iconsSymbol;
	private ArrayAdapter <String> adapterSymbol;	
	/**
	 * Set by addItemsSymbol so showFilesSymbol knows to refresh the adapter after the lists are
	 * filled.
	 */
	private boolean dataChanged;
		
	/**
	 * Must run before showFilesSymbol, which adds the list view to mainLayout and would fail on a
	 * null layout.
	 */
	private void createLayoutSymbol()
	{
		mainFrame = new FrameLayout(this);
		FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
		mainFrame.setLayoutParams(llp);
       
		mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		// Leaves 5 dp below the list and none above it.
		mainLayout.setPadding(0, Glob.dp(0), 0, Glob.dp(5));
		llp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
		mainLayout.setLayoutParams(llp);
		mainFrame.addView(mainLayout);
	}    
            
    /**
     * Builds the list view, wires it to the adapter, then fills the lists. The adapter is attached
     * while the lists are still empty, so the refresh at the end is what makes the filled rows
     * appear.
     */
    private void showFilesSymbol()
    {   
		// Fresh lists on every call, so the entries from a previous call are not kept.
		namesSymbol = new ArrayList<String>();
		valuesSymbol = new ArrayList<String>();
		iconsSymbol = new ArrayList<Bitmap>();
		myListView = new ListView(this);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{					
				// The clicked row's position is used directly as an index into valuesSymbol, which
				// holds only while the three lists stay aligned.
				String filename = valuesSymbol.get(position);
				Intent intent = new Intent();
				// The value key such as "Resistor-sym" is returned, not the display label. Labels
				// may therefore be translated or repeated across types without changing what the
				// caller receives.
				intent.putExtra("symbol_name", filename);
				// The result has to be set before finish() for the calling activity to receive it.
				setResult(Activity.RESULT_OK, intent);
				finish();
			}			
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		myListView.setLayoutParams(lp);
		mainLayout.addView(myListView);		
		// The adapter is given the same list objects that addItemsSymbol appends to afterwards.
		adapterSymbol = new SymbolListViewAdapter(this,valuesSymbol,namesSymbol,iconsSymbol);
		myListView.setAdapter(adapterSymbol);		
		addItemsSymbol();
		// dataChanged is always true at this point because addItemsSymbol sets it unconditionally,
		// so the refresh always runs.
		if(dataChanged)
			adapterSymbol.notifyDataSetChanged();
	}

	// Fills the symbol lists with the entries available for the current custom part type
	public void addItemsSymbol()
	{		
		// Set before the type checks, so it is true even when no branch matches and nothing is
		// added.
		dataChanged = true;
		// Exact, case-sensitive match on the type string. Each branch lists a Default entry first
		// and an Empty entry last. A type that matches no branch adds nothing. This method only
		// appends, so calling it again without new lists adds every entry a second time.
		if(type.equals("Custom 2-pin"))
		{
			// Arguments are display label, value key returned on click, and picture used for the
			// icon. Pictures such as "Default-2pin.jpg" are shared by many types, while the value
			// keys differ.
			addToListsSymbol(getResources().getString(R.string.Default), "Default-2pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Arrow), "Arrow-sym", "Arrow.jpg");
			addToListsSymbol(getResources().getString(R.string.Arrow_2), "Arrow-2-sym", "Arrow-2.jpg");
			addToListsSymbol(getResources().getString(R.string.Terminal), "Terminal-sym", "Terminal.jpg");
			addToListsSymbol(getResources().getString(R.string.Resistor), "Resistor-sym", "Resistor.jpg");
			addToListsSymbol(getResources().getString(R.string.Resistor) + " (IEC)", "Resistor-sym-iec", "Resistor-IEC.jpg");	
			addToListsSymbol(getResources().getString(R.string.Photoresistor), "Photoresistor-sym", "Photoresistor.jpg");	
			addToListsSymbol(getResources().getString(R.string.Photoresistor) + " (IEC)", "Photoresistor-sym-iec", "Photoresistor-iec.jpg");
			addToListsSymbol(getResources().getString(R.string.Thermistor), "Thermistor-sym", "Thermistor.jpg");	
			addToListsSymbol(getResources().getString(R.string.Thermistor) + " (IEC)", "Thermistor-sym-iec", "Thermistor-iec.jpg");
			addToListsSymbol(getResources().getString(R.string.Fuse), "Fuse-sym", "Fuse.jpg");
			addToListsSymbol(getResources().getString(R.string.Battery), "Battery-sym", "Battery.jpg");
			addToListsSymbol(getResources().getString(R.string.Battery_cell), "Battery-cell-sym", "Battery-cell.jpg");
			addToListsSymbol(getResources().getString(R.string.Circle), "Circle-sym", "Circle.jpg");
			addToListsSymbol(getResources().getString(R.string.Diode), "Diode-sym", "Diode.jpg");
			addToListsSymbol(getResources().getString(R.string.Zener_diode), "Zener-sym", "Zener.jpg");
			addToListsSymbol(getResources().getString(R.string.Schottky_diode), "Schottky-sym", "Schottky-diode.jpg");
			addToListsSymbol(getResources().getString(R.string.Varicap), "Varicap-sym", "Varicap.jpg");
			addToListsSymbol(getResources().getString(R.string.Tunnel_diode), "Tunnel-sym", "Tunnel.jpg");
			addToListsSymbol(getResources().getString(R.string.Photodiode), "Photodiode-sym", "Photodiode.jpg");
			addToListsSymbol(getResources().getString(R.string.Current_limiting_diode), "Diode-limiter-sym", "Current-limiting-diode.jpg");	
			// Literal label rather than a string resource, so it is shown the same in every
			// language.
			addToListsSymbol("DIAC", "Diac-sym", "Diac.jpg");				
			addToListsSymbol(getResources().getString(R.string.Buffer), "Buffer-sym", "Buffer.jpg");
			addToListsSymbol(getResources().getString(R.string.NOT_gate), "Inverter-sym", "Inverter.jpg");
			addToListsSymbol(getResources().getString(R.string.Schmitt_trigger), "Schmitt-trigger-sym", "Schmitt-trigger.jpg");
			addToListsSymbol(getResources().getString(R.string.Inverting_Schmitt_trigger), "Schmitt-trigger-inv-sym", "Schmitt-trigger-inv.jpg");
			addToListsSymbol(getResources().getString(R.string.Antenna), "Antenna-sym", "Antenna.jpg");
			addToListsSymbol(getResources().getString(R.string.Microphone), "Microphone-sym", "Microphone.jpg");
			addToListsSymbol(getResources().getString(R.string.Crystal_oscillator), "Crystal-sym", "Crystal.jpg");
			addToListsSymbol(getResources().getString(R.string.Lamp), "Lamp-sym", "Lamp.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-2pin-sym", "Empty.jpg");			
		}
		else	
		if(type.equals("Custom 2-pin 2"))
		{
			// Same labels and pictures as the first group, but the value keys are distinct
			// ("-2-sym"). The key returned on click therefore tells this type's symbols apart from
			// the others.
			addToListsSymbol(getResources().getString(R.string.Default), "Default-2pin2-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Buffer), "Buffer-2-sym", "Buffer.jpg");
			addToListsSymbol(getResources().getString(R.string.NOT_gate), "Inverter-2-sym", "Inverter.jpg");
			addToListsSymbol(getResources().getString(R.string.Schmitt_trigger), "Schmitt-trigger-2-sym", "Schmitt-trigger.jpg");
			addToListsSymbol(getResources().getString(R.string.Inverting_Schmitt_trigger), "Schmitt-trigger-inv-2-sym", "Schmitt-trigger-inv.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-2pin2-sym", "Empty.jpg");
		}	
		else
		if(type.equals("Custom 2-pin 3"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-2pin3-sym", "Default-2pin.jpg");
			// The "-small-" keys separate this type's symbols from the same-named ones in "Custom
			// 2-pin", although the pictures are the same files.
			addToListsSymbol(getResources().getString(R.string.Arrow), "Arrow-small-sym", "Arrow.jpg");
			addToListsSymbol(getResources().getString(R.string.Arrow_2), "Arrow-2-small-sym", "Arrow-2.jpg");
			addToListsSymbol(getResources().getString(R.string.Terminal), "Terminal-small-sym", "Terminal.jpg");
			addToListsSymbol(getResources().getString(R.string.Connector), "Connector-sym", "Connector.jpg");
			addToListsSymbol(getResources().getString(R.string.Battery), "Battery-small-sym", "Battery.jpg");
			addToListsSymbol(getResources().getString(R.string.Battery_cell), "Battery-cell-small-sym", "Battery-cell.jpg");
			addToListsSymbol(getResources().getString(R.string.Diode), "Diode-small-sym", "Diode.jpg");
			addToListsSymbol(getResources().getString(R.string.Zener_diode), "Zener-small-sym", "Zener.jpg");
			addToListsSymbol(getResources().getString(R.string.LED_diode), "LED-small-sym", "Led.jpg");
			addToListsSymbol(getResources().getString(R.string.Schottky_diode), "Schottky-small-sym", "Schottky-diode.jpg");
			addToListsSymbol(getResources().getString(R.string.Varicap), "Varicap-small-sym", "Varicap.jpg");
			addToListsSymbol(getResources().getString(R.string.Tunnel_diode), "Tunnel-small-sym", "Tunnel.jpg");
			addToListsSymbol(getResources().getString(R.string.Photodiode), "Photodiode-small-sym", "Photodiode.jpg");	
			addToListsSymbol("DIAC", "Diac-small-sym", "Diac.jpg");				
			addToListsSymbol(getResources().getString(R.string.Buffer), "Buffer-small-sym", "Buffer.jpg");
			addToListsSymbol(getResources().getString(R.string.NOT_gate), "Inverter-small-sym", "Inverter.jpg");
			addToListsSymbol(getResources().getString(R.string.Schmitt_trigger), "Schmitt-trigger-small-sym", "Schmitt-trigger.jpg");
			addToListsSymbol(getResources().getString(R.string.Inverting_Schmitt_trigger), "Schmitt-trigger-inv-small-sym", "Schmitt-trigger-inv.jpg");
			addToListsSymbol(getResources().getString(R.string.Microphone), "Microphone-small-sym", "Microphone.jpg");
			addToListsSymbol(getResources().getString(R.string.Crystal_oscillator), "Crystal-small-sym", "Crystal.jpg");
			addToListsSymbol(getResources().getString(R.string.Lamp), "Lamp-small-sym", "Lamp.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-2pin3-sym", "Empty.jpg");
		}	
		else		
		if(type.equals("Custom diagonal"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-diagonal-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Resistor), "Resistor-diagonal-sym", "Resistor.jpg");
			addToListsSymbol(getResources().getString(R.string.Resistor) + " (IEC)", "Resistor-iec-diagonal-sym", "Resistor-IEC.jpg");
			addToListsSymbol(getResources().getString(R.string.Inductor), "Inductor-diagonal", "Inductor.jpg");
			addToListsSymbol(getResources().getString(R.string.Capacitor), "Capacitor-diagonal", "Capacitor.jpg");
			addToListsSymbol(getResources().getString(R.string.Diode), "Diode-diagonal", "Diode.jpg");
			addToListsSymbol(getResources().getString(R.string.Circle), "Circle-diagonal", "Circle.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-diagonal-sym", "Empty.jpg");
		}
		else		
		if(type.equals("Custom 3-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-3pin-sym", "Default-2pin.jpg");
			// Literal label; unlike most entries it does not come from a string resource.
			addToListsSymbol("Opamp", "Opamp-sym", "Opamp.jpg");
			addToListsSymbol(getResources().getString(R.string.AND_gate), "AND-sym", "AND.jpg");
			addToListsSymbol(getResources().getString(R.string.NAND_gate), "NAND-sym", "NAND.jpg");
			addToListsSymbol(getResources().getString(R.string.OR_gate), "OR-sym", "OR.jpg");
			addToListsSymbol(getResources().getString(R.string.NOR_gate), "NOR-sym", "NOR.jpg");
			addToListsSymbol(getResources().getString(R.string.XOR_gate), "XOR-sym", "XOR.jpg");
			addToListsSymbol(getResources().getString(R.string.XNOR_gate), "XNOR-sym", "XNOR.jpg");
			addToListsSymbol(getResources().getString(R.string.NPN_transistor), "NPN-sym", "NPN.jpg");
			addToListsSymbol(getResources().getString(R.string.PNP_transistor), "PNP-sym", "PNP.jpg");
			addToListsSymbol("MOSFET", "MOS-sym", "MOSFET.jpg");
			addToListsSymbol("NJFET", "NJFET-sym", "NJFET.jpg");
			addToListsSymbol("PJFET", "PJFET-sym", "PJFET.jpg");	
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-3pin-sym", "Empty.jpg");			
		}	
		else
		if(type.equals("Custom 4-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-4pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Controlled_diode), "Controlled-diode-sym", "Controlled-diode.jpg");
			addToListsSymbol(getResources().getString(R.string.Controlled_resistor), "Controlled-resistor-sym", "Controlled-resistor.jpg");
			addToListsSymbol(getResources().getString(R.string.Controlled_switch), "Controlled-switch-sym", "Controlled-switch.jpg");
			addToListsSymbol(getResources().getString(R.string.Controlled_thermistor), "Controlled-thermistor-sym", "Controlled-thermistor.jpg");
			addToListsSymbol(getResources().getString(R.string.Controlled_voltage), "Controlled-voltage-sym", "Controlled-voltage.jpg");
			// A suffix number is appended to the shared resource label so the three variants have
			// different labels in the list.
			addToListsSymbol(getResources().getString(R.string.Optocoupler) + " 1", "Optocoupler-1-sym", "Optocoupler-1.jpg");
			addToListsSymbol(getResources().getString(R.string.Optocoupler) + " 2", "Optocoupler-2-sym", "Optocoupler-2.jpg");
			addToListsSymbol(getResources().getString(R.string.Optocoupler) + " 3", "Optocoupler-3-sym", "Optocoupler-3.jpg");
			addToListsSymbol(getResources().getString(R.string.Optotriac), "Optotriac-sym", "Optotriac.jpg");
			addToListsSymbol(getResources().getString(R.string.Relay_SPST), "Relay-SPST-sym", "Relay-SPST.jpg");
			addToListsSymbol(getResources().getString(R.string.Relay_SPST) + " 2", "Relay-SPST-2-sym", "Relay-SPST-2.jpg");
			addToListsSymbol(getResources().getString(R.string.Transformer), "Transformer-sym", "Transformer.jpg");
			addToListsSymbol(getResources().getString(R.string.Transformer) + " 2", "Transformer-2-sym", "Transformer-2.jpg");
			addToListsSymbol(getResources().getString(R.string.Transformer) + " 3", "Transformer-3-sym", "Transformer-3.jpg");
			addToListsSymbol(getResources().getString(R.string.Transformer) + " 4", "Transformer-4-sym", "Transformer-4.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-4pin-sym", "Empty.jpg");
		}	
			else
		if(type.equals("Custom 4-pin 2"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-4pin2-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.NMOS), "NMOS-sym", "NMOS.jpg");
			addToListsSymbol(getResources().getString(R.string.PMOS), "PMOS-sym", "PMOS.jpg");
			addToListsSymbol(getResources().getString(R.string.NMOS_enhanced), "NMOS-enh-sym", "NMOS-enh.jpg");
			addToListsSymbol(getResources().getString(R.string.PMOS_enhanced), "PMOS-enh-sym", "PMOS-enh.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-4pin2-sym", "Empty.jpg");
		}	
		else
		if(type.equals("Custom 4-pin 3"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-4pin3-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.AND_gate), "AND-3-sym", "AND.jpg");
			addToListsSymbol(getResources().getString(R.string.NAND_gate), "NAND-3-sym", "NAND.jpg");
			addToListsSymbol(getResources().getString(R.string.OR_gate), "OR-3-sym", "OR.jpg");
			addToListsSymbol(getResources().getString(R.string.NOR_gate), "NOR-3-sym", "NOR.jpg");
			addToListsSymbol(getResources().getString(R.string.XOR_gate), "XOR-3-sym", "XOR.jpg");
			addToListsSymbol(getResources().getString(R.string.XNOR_gate), "XNOR-3-sym", "XNOR.jpg");	
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-4pin3-sym", "Empty.jpg");			
		}	
			else
		if(type.equals("Custom 5-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-5pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Optocoupler), "Optocoupler-sym", "Optocoupler.jpg");
			addToListsSymbol(getResources().getString(R.string.Relay_SPDT), "Relay-SPDT-sym", "Relay-SPDT.jpg");
			addToListsSymbol(getResources().getString(R.string.Relay_SPDT) + " 2", "Relay-SPDT-2-sym", "Relay-SPDT-2.jpg");
			addToListsSymbol(getResources().getString(R.string.Transformer_tapped), "Transformer-tapped-sym", "Transformer-tapped.jpg");	
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-5pin-sym", "Empty.jpg");
		}
		else	
		if(type.equals("Custom 5-pin 2"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-5pin2-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.AND_gate), "AND-4-sym", "AND.jpg");
			addToListsSymbol(getResources().getString(R.string.NAND_gate), "NAND-4-sym", "NAND.jpg");
			addToListsSymbol(getResources().getString(R.string.OR_gate), "OR-4-sym", "OR.jpg");
			addToListsSymbol(getResources().getString(R.string.NOR_gate), "NOR-4-sym", "NOR.jpg");
			addToListsSymbol(getResources().getString(R.string.XOR_gate), "XOR-4-sym", "XOR.jpg");
			addToListsSymbol(getResources().getString(R.string.XNOR_gate), "XNOR-4-sym", "XNOR.jpg");		
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-5pin2-sym", "Empty.jpg");		
		}	
		else
		if(type.equals("Custom 6-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-6pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-6pin-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom 8-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-8pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-8pin-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom 10-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-10pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-10pin-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom 12-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-12pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-12pin-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom 14-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-14pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-14pin-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom 16-pin"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-16pin-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-16pin-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom opamp 1"))
		{
			// The opamp types use "Opamp.jpg" for their Default entry instead of
			// "Default-2pin.jpg".
			addToListsSymbol(getResources().getString(R.string.Default), "Default-opamp1-sym", "Opamp.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-opamp1-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom opamp 2"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-opamp2-sym", "Opamp.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-opamp2-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom opamp 3"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-opamp3-sym", "Opamp.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-opamp3-sym", "Empty.jpg");
		}
		else
		if(type.equals("Custom regulator"))
		{
			addToListsSymbol(getResources().getString(R.string.Default), "Default-regulator-sym", "Default-2pin.jpg");
			addToListsSymbol(getResources().getString(R.string.Potentiometer), "Potentiometer-sym", "Potentiometer.jpg");	
			addToListsSymbol(getResources().getString(R.string.Potentiometer) + " (IEC)", "Potentiometer-IEC-sym", "Potentiometer-IEC.jpg");
			addToListsSymbol(getResources().getString(R.string.Empty), "Empty-regulator-sym", "Empty.jpg");
		}
	}	
		
	/**
	 * Appends one row to all three lists at once, keeping them index-aligned. Every new entry must
	 * go through here so that the click handler's position lookup stays correct.
	 */
	public void addToListsSymbol(String name, String value, String picture)
	{
		namesSymbol.add(name);
		valuesSymbol.add(value);
		// A bitmap is created for every entry as the list is filled, even when the same picture
		// file was already used for an earlier row.
		iconsSymbol.add(createBitmapSymbol(picture));
	}
}
