package com.sellemex.electriccircuitstudio;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity to set a custom symbol.
 */

public class SetCustomActivity extends FragmentActivity {

	private ImageButton deleteButton;
	private ImageButton clearSelectionButton;
	private ImageButton backButton;
	private Button labelButton;
	private Button labelParamButton;
	private Button paramButton;

	private LinearLayout mainLayout;


	//Lists to hold the parameters of the customized symbol

	private List<String> namesSymbol;
	/**
	 * namesSymbol, valuesSymbol, realValuesSymbol, titlesSymbol, typesSymbol and selections are
	 * parallel lists. Every add method appends exactly one entry to each, so index i describes the
	 * same parameter in all six.
	 */
	private List<String> valuesSymbol;

	private List<String> titlesSymbol;

	private List<String> typesSymbol;
	private List<String> realValuesSymbol;
	private List<Integer> selections;
	//For the ListView with the parameters
	private ListView myListView;

	private ArrayAdapter<String> adapterSymbol;
	private boolean dataChanged;
	/**
	 * True while at least one row is selected. All add methods refuse to run while it is set.
	 */
	private boolean weAreSelecting = false;
	private boolean processing = false;
	/**
	 * An empty type matches neither "Custom" check, so only the common edit buttons appear.
	 */
	private String type = "";

	/**
	 * Captured from the tapped row before the list view is torn down.
	 */
	private int parameterPosition;
	private String parameterTitle;
	private String parameterType;

	private Button modelParamButton;
	private Button labelModelParamButton;
	private Button sourceParamButton;
	private ImageButton nmosModelButton;
	private ImageButton pmosModelButton;
	private ImageButton njfetModelButton;
	private ImageButton pjfetModelButton;
	private ImageButton switchElementButton;
	private ImageButton logicEffectsButton;
	private ImageButton voltageIndicatorButton;
	private ImageButton voltageDropIndicatorButton;
	private ImageButton currentIndicatorButton;

	private ImageButton moveDownButton;
	private ImageButton moveDownTenButton;
	private ImageButton moveUpButton;
	private ImageButton moveUpTenButton;
	private ImageButton symbolColorButton;
	private ImageButton fillColorButton;
	private ImageButton customNameButton;
	private ImageButton forceFillingButton;

	private ImageButton lineWidthButton;
	private ImageButton diodeModelButton;
	private ImageButton zenerModelButton;
	private ImageButton ledModelButton;
	private ImageButton npnModelButton;
	private ImageButton pnpModelButton;
	private ImageButton digitalTechnologyButton;

	/**
	 * Adds the force-filling parameter at most once per symbol. Nothing happens while the lists
	 * are unset, rows are selected or another change is in progress. The same toast covers both an
	 * existing parameter and no free title.
	 */
	private void addForceFilling (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("forceFilling");

			if ((free != null) && !exists) {

				// processing is raised before the first append and lowered after saving. Clicks
				// and other add calls in between are ignored, so the lists never get out of step.
				processing = true;
				namesSymbol.add ("forceFilling");

				valuesSymbol.add("Force filling ");


				// Each record is key~value fields joined by "|\n". If findFreeTitle returns "X",
				// the entry is "type~forceFilling|\ntitle~X|\nname~Force filling|\nvalue~yes".
				// Locale.ROOT keeps the text independent of the device locale.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~forceFilling|\ntitle~%s|\nname~Force filling|\nvalue~yes",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("forceFilling");
				// New entries start unselected (0). selections holds only 0 or 1.
				selections.add (0);
				saveParameters (false);
				processing = false;
				// The adapter is notified only after all six lists have grown, so it never sees
				// lists of different lengths.
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}





	/**
	 * Adds the line-width parameter once, with the same guards as the other add methods. It is
	 * saved with false, like force filling.
	 */
	private void addLineWidth (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("lineWidth");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("lineWidth");

				valuesSymbol.add("Line width ");


				// The default line width is written as 5.5.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~lineWidth|\ntitle~%s|\nname~Line width|\nvalue~5.5",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("lineWidth");
				selections.add (0);
				saveParameters (false);
				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}



	/**
	 * The model parameters from here on are saved with true, unlike force filling and line width.
	 */
	private void addDiodeModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("diodeModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("diodeModel");

				valuesSymbol.add("Diode model ");



				// The default model value is 1N4001.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~diodeModel|\ntitle~%s|\nname~Diode model|\nvalue~1N4001",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("diodeModel");
				selections.add (0);
				saveParameters (true);
				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}



	private void addZenerModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("zenerModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("zenerModel");

				valuesSymbol.add("Zener diode model ");



				// The default zener model is BZX84C6V2.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~zenerModel|\ntitle~%s|\nname~Zener diode  model|\nvalue~BZX84C6V2",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("zenerModel");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}



	private void addLedModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("ledModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("ledModel");

				valuesSymbol.add("LED model ");



				// The default LED model is GreenLED.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~ledModel|\ntitle~%s|\nname~LED model|\nvalue~GreenLED",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("ledModel");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}


	private void addNpnModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("npnModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("npnModel");

				valuesSymbol.add("NPN transistor model ");



				// The default NPN model is 2N2222.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~npnModel|\ntitle~%s|\nname~NPN transistor model|\nvalue~2N2222",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("npnModel");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}


	private void addPnpModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("pnpModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("pnpModel");

				valuesSymbol.add("PNP transistor model ");



				// The default PNP model is 2N3906.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~pnpModel|\ntitle~%s|\nname~PNP transistor model|\nvalue~2N3906",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("pnpModel");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}


	private void addNjfetModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("njfetModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("njfetModel");

				valuesSymbol.add("NJFET model ");



				// The default NJFET model is 2N3819.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~njfetModel|\ntitle~%s|\nname~NJFET model|\nvalue~2N3819",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("njfetModel");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}


	private void addPjfetModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("pjfetModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("pjfetModel");

				valuesSymbol.add("PJFET model ");



				// The default PJFET model is 2N5116.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~pjfetModel|\ntitle~%s|\nname~PJFET model|\nvalue~2N5116",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("pjfetModel");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}


	private void addNmosModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("nmosModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("nmosModel");

				valuesSymbol.add("NMOS transistor model ");



				// The default NMOS model is BS107.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~nmosModel|\ntitle~%s|\nname~NMOS transistor model|\nvalue~BS107",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("nmosModel");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}



	private void addPmosModel (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("pmosModel");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("pmosModel");

				valuesSymbol.add("PMOS transistor model ");



				// The default PMOS model is BS208.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~pmosModel|\ntitle~%s|\nname~PMOS transistor model|\nvalue~BS208",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("pmosModel");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}




	private void addDigitalTechnology (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("digitalTechnology");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("digitalTechnology");

				valuesSymbol.add ("Digital technology ");

				// The default digital technology is 74LS.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~digitalTechnology|\ntitle~%s|\nname~Digital technology|\nvalue~74LS",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("digitalTechnology");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}


	
	private void addSwitchElement (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("switchElement");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("switchElement");

				valuesSymbol.add ("Switch element");

				// The switch element record is written with an empty value.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~switchElement|\ntitle~%s|\nname~Switch element|\nvalue~",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("switchElement");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}


	private void addLogicEffects (){

		if ((selections != null) && (namesSymbol != null)
				&& (valuesSymbol != null) && (realValuesSymbol != null) && (titlesSymbol != null)
				&& (typesSymbol != null) && !weAreSelecting && !processing) {

			String free = findFreeTitle ();
			boolean exists = findParameter ("logicEffects");

			if ((free != null) && !exists) {

				processing = true;
				namesSymbol.add ("logicEffects");

				valuesSymbol.add ("Logic IC effects");

				// Unlike the other parameters, this record has no value field. It carries
				// coordinates, pin and size, defaulting to (0 0), pin 1 and 50.
				realValuesSymbol.add(String.format(Locale.ROOT, "type~logicEffects|\ntitle~%s|\nname~Logic IC effects|\ncoordinates~(0 0)|\npin~1|\nsize~50",
						free));


				titlesSymbol.add (free);
				typesSymbol.add ("logicEffects");
				selections.add (0);
				saveParameters (true);

				processing = false;
				adapterSymbol.notifyDataSetChanged ();

			} else
				Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
		}

	}


	//For the names of the custom symbol parameter's
	private void showFilesParameters() {
		// dataChanged is cleared before the lists are rebuilt, so only addItemsParameters can
		// trigger the refresh at the end.
		dataChanged = false;

		namesSymbol	= new ArrayList<>();
		valuesSymbol = new ArrayList<>();
		realValuesSymbol = new ArrayList<>();
		titlesSymbol  = new ArrayList<>();
		typesSymbol  = new ArrayList<>();
		selections = new ArrayList<>();

		myListView = new ListView(this);


		// The adapter holds these exact list objects, so later appends show up after
		// notifyDataSetChanged. Replacing a list instead of adding to it would leave the adapter
		// on the old one.
		adapterSymbol = new CustomSymbolListViewAdapter(this,valuesSymbol, namesSymbol);

		myListView.setAdapter(adapterSymbol);


		weAreSelecting = false;

		myListView.setOnItemClickListener((parent, view, position, id) -> {
			if (!weAreSelecting) {

				// Leaving the list for the tag view drops the view and adapter. The parallel lists
				// are kept, so position, title and type are read from them afterwards.
				mainLayout.removeView(myListView);
				myListView = null;
				adapterSymbol = null;

				parameterPosition = position;
				parameterTitle = titlesSymbol.get(parameterPosition);
				parameterType = typesSymbol.get(parameterPosition);



				showFilesParameterTags();


			} else {
				if (selections != null) {
					if (!processing) {
						// Tapping a row in selection mode toggles it between 0 and 1.
						if (selections.get(position) == 1) {
							selections.set(position, 0);
						}
						else {
							selections.set(position, 1);
						}

						// Stay in selection mode while any item is still selected
						for (int i = 0; i < selections.size(); ++i) {

							// Cleared on every pass, so the flag ends true only if a selected row
							// is found. Once none is, the edit buttons come back.
							weAreSelecting = false;
							// Once the scan passes index 2000, selection mode stays on whatever
							// the remaining entries hold.
							if ((selections.get(i) == 1) || (i > 2000)) {
								weAreSelecting = true;
								break;
							}


						}


						if (!weAreSelecting)
							activateEditParametersButtons();


						// The refresh runs whether or not selection mode ended, so the toggled row
						// is redrawn.
						adapterSymbol.notifyDataSetChanged();

					}

				}

			}
		});

		myListView.setOnItemLongClickListener((parent, view, position, id) -> {
			if (!weAreSelecting) {
				if (selections != null) {
					if (!processing) {
						// Long clicks only start selection mode. During selection they are
						// ignored, and returning true consumes them so the item click listener
						// does not also toggle the row.
						selections.set(position, 1);

						adapterSymbol.notifyDataSetChanged();
						weAreSelecting = true;
						activateSelParametersButtons();
					}


				}
			}
			return true;
		});



		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		myListView.setLayoutParams(llp);

		// The view is attached before items are loaded, and the adapter is refreshed afterwards
		// only if loading changed something.
		mainLayout.addView (myListView);

		addItemsParameters ();

		if (dataChanged)
			adapterSymbol.notifyDataSetChanged();
	}

	/**
	 * Selection mode shows only delete, clear selection and the four move buttons. Every add,
	 * label and back button is hidden.
	 */
	public void activateSelParametersButtons() {
		deleteButton.setVisibility(View.VISIBLE);
		clearSelectionButton.setVisibility(View.VISIBLE);
		labelButton.setVisibility(View.GONE);
		labelParamButton.setVisibility(View.GONE);
		paramButton.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		symbolColorButton.setVisibility(View.GONE);
		fillColorButton.setVisibility(View.GONE);
		customNameButton.setVisibility(View.GONE);
		forceFillingButton.setVisibility(View.GONE);
		lineWidthButton.setVisibility(View.GONE);
		diodeModelButton.setVisibility(View.GONE);
		zenerModelButton.setVisibility(View.GONE);
		ledModelButton.setVisibility(View.GONE);
		npnModelButton.setVisibility(View.GONE);
		pnpModelButton.setVisibility(View.GONE);
		digitalTechnologyButton.setVisibility(View.GONE);




		modelParamButton.setVisibility(View.GONE);
		labelModelParamButton.setVisibility(View.GONE);
		sourceParamButton.setVisibility(View.GONE);
		nmosModelButton.setVisibility(View.GONE);
		pmosModelButton.setVisibility(View.GONE);
		njfetModelButton.setVisibility(View.GONE);
		pjfetModelButton.setVisibility(View.GONE);
		switchElementButton.setVisibility(View.GONE);
		logicEffectsButton.setVisibility(View.GONE);
		voltageIndicatorButton.setVisibility(View.GONE);
		voltageDropIndicatorButton.setVisibility(View.GONE);
		currentIndicatorButton.setVisibility(View.GONE);




		moveDownButton.setVisibility(View.VISIBLE);
		moveDownTenButton.setVisibility(View.VISIBLE);
		moveUpButton.setVisibility(View.VISIBLE);
		moveUpTenButton.setVisibility(View.VISIBLE);
	}

	public void activateEditParametersButtons() {
		deleteButton.setVisibility(View.GONE);
		clearSelectionButton.setVisibility(View.GONE);
		// backButton stays hidden in edit mode as well as in selection mode.
		backButton.setVisibility(View.GONE);
		symbolColorButton.setVisibility(View.VISIBLE);
		fillColorButton.setVisibility(View.VISIBLE);
		customNameButton.setVisibility(View.VISIBLE);
		forceFillingButton.setVisibility(View.VISIBLE);
		lineWidthButton.setVisibility(View.VISIBLE);

		// A type starting with "Custom" shows the model buttons, and exactly "Custom element" also
		// shows the element buttons. A null or other type keeps both groups hidden after selection
		// mode has hidden them.
		if ((type != null) && type.startsWith("Custom")) {
			diodeModelButton.setVisibility(View.VISIBLE);
			zenerModelButton.setVisibility(View.VISIBLE);
			ledModelButton.setVisibility(View.VISIBLE);
			npnModelButton.setVisibility(View.VISIBLE);
			pnpModelButton.setVisibility(View.VISIBLE);
			digitalTechnologyButton.setVisibility(View.VISIBLE);
			nmosModelButton.setVisibility(View.VISIBLE);
			pmosModelButton.setVisibility(View.VISIBLE);
			njfetModelButton.setVisibility(View.VISIBLE);
			pjfetModelButton.setVisibility(View.VISIBLE);


		}

		if ((type != null) && type.equals("Custom element")) {
			labelButton.setVisibility(View.VISIBLE);
			labelParamButton.setVisibility(View.VISIBLE);
			paramButton.setVisibility(View.VISIBLE);
			modelParamButton.setVisibility(View.VISIBLE);
			labelModelParamButton.setVisibility(View.VISIBLE);
			sourceParamButton.setVisibility(View.VISIBLE);
			switchElementButton.setVisibility(View.VISIBLE);
			logicEffectsButton.setVisibility(View.VISIBLE);
			voltageIndicatorButton.setVisibility(View.VISIBLE);
			voltageDropIndicatorButton.setVisibility(View.VISIBLE);
			currentIndicatorButton.setVisibility(View.VISIBLE);
		}



		moveDownButton.setVisibility(View.GONE);
		moveDownTenButton.setVisibility(View.GONE);
		moveUpButton.setVisibility(View.GONE);
		moveUpTenButton.setVisibility(View.GONE);


	}


}
