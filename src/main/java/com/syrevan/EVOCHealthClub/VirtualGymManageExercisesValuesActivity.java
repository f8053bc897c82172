/*
 * Builds one checkbox-and-value row for each received prescription parameter except "exerciseEq"
 * entries, and keeps three parallel lists (parametrosVisiveis, checkBoxes, valores) in which index
 * i refers to the same row. Materials are edited in place in the materials list through a
 * multi-choice dialog, and mostrarMateriais rewrites their label after every change. guardar first
 * checks all rows and then writes each checkbox state and trimmed value back into the same Item
 * objects. It returns the whole received list, so entries without a row go back with their fields
 * as they arrived.
 */
package com.syrevan.EVOCHealthClub;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.EVOCHealthClub.library.TrainingPlanConfigSingleton;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The prescription values of one exercise, or of several at once when numberPerId is sent
 * (request 40000). Each parameter has a box (addParameter) and a value (result); one exercise
 * also has notes and materials. "Guardar" returns them with result 10001.
 */
public class VirtualGymManageExercisesValuesActivity extends AppCompatActivity {

	private LinearLayout linearLayoutParametros;
	private EditText editTextObservacoes;
	private TextView textViewMateriais;

	/** Every entry received; equivalents ("exerciseEq") travel in the same list and go back untouched. */
	private ArrayList<TrainingPlanConfigSingleton.Item> prescriptionParameters;
	/**
	 * parametrosVisiveis, checkBoxes and valores are filled together in onCreate, in the same
	 * order, so any change that adds or removes a row must touch all three.
	 */
	private ArrayList<TrainingPlanConfigSingleton.Item> parametrosVisiveis = new ArrayList<TrainingPlanConfigSingleton.Item>();
	private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	private ArrayList<EditText> valores = new ArrayList<EditText>();
	/**
	 * Ids of the chosen training materials; the dialog changes this list, and guardar returns it.
	 */
	private ArrayList<Integer> materials;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_exercises_values);

		linearLayoutParametros = (LinearLayout) findViewById(R.id.linearLayoutParametros);
		editTextObservacoes = (EditText) findViewById(R.id.editTextObservacoes);
		textViewMateriais = (TextView) findViewById(R.id.textViewMateriais);

		Bundle extras = getIntent().getExtras();
		// A missing extra yields null, which is replaced by an empty list, so the screen then
		// shows no rows and returns an empty list.
		prescriptionParameters = (ArrayList<TrainingPlanConfigSingleton.Item>) extras.getSerializable("prescriptionParameters");
		if (prescriptionParameters == null)
			prescriptionParameters = new ArrayList<TrainingPlanConfigSingleton.Item>();
		// A non-null map means several exercises are edited at once; it maps a parameter id to the
		// count placed in that parameter's label.
		HashMap<Integer, Integer> numberPerId = (HashMap<Integer, Integer>) extras.getSerializable("numberPerId");
		// The fallback keeps materials non-null, so later contains, add and
		// getStringsByArrayAndIds calls never see null.
		materials = extras.getIntegerArrayList("materials") != null ? extras.getIntegerArrayList("materials") : new ArrayList<Integer>();
		editTextObservacoes.setText(extras.getString("observacoes"));

		for (TrainingPlanConfigSingleton.Item parametro : prescriptionParameters) {
			// Equivalents get no row but remain in prescriptionParameters, which guardar sends
			// back whole.
			if (parametro.tag.equals("exerciseEq"))
				continue;

			View row = getLayoutInflater().inflate(R.layout.manage_exercises_values_row, linearLayoutParametros, false);
			CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkboxParametro);
			EditText valor = (EditText) row.findViewById(R.id.editTextValorParametro);

			// The values_count format receives the parameter's desc and its count from
			// numberPerId; parameters missing from the map show desc alone.
			if (numberPerId != null && numberPerId.containsKey(parametro.id))
				checkBox.setText(String.format(getString(R.string.values_count), parametro.desc, numberPerId.get(parametro.id)));
			else
				checkBox.setText(parametro.desc);
			// A value already prescribed counts as chosen. Exercises whose values differ start
			// unticked and empty, so they keep their own values unless one is written.
			if (parametro.hasDifferentValues) {
				// Only a hint is set here: the box stays unticked and empty.
				valor.setHint(R.string.values_different);
			} else {
				// Example: addParameter false with result "12" gives a ticked box showing "12";
				// addParameter false with result null or "" gives an unticked, empty box.
				checkBox.setChecked(parametro.addParameter || (parametro.result != null && !parametro.result.equals("")));
				valor.setText(parametro.result);
			}

			linearLayoutParametros.addView(row);
			parametrosVisiveis.add(parametro);
			checkBoxes.add(checkBox);
			valores.add(valor);
		}

		// Several exercises at once: only their common values are edited.
		TrainingPlanConfigSingleton config = TrainingPlanConfigSingleton.getSingletonInstance();
		// In multi-exercise mode the notes and materials are hidden; with no config there is no
		// material list to pick from, so only the materials label is hidden.
		if (numberPerId != null) {
			editTextObservacoes.setVisibility(View.GONE);
			textViewMateriais.setVisibility(View.GONE);
		} else if (config == null) {
			textViewMateriais.setVisibility(View.GONE);
		}
		// Runs even when the label is hidden, so the label text always reflects the materials
		// list.
		mostrarMateriais();

		textViewMateriais.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				escolherMateriais();
			}
		});

		((Button) findViewById(R.id.buttonGuardarValores)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guardar();
			}
		});
	}

	private void mostrarMateriais() {
		TrainingPlanConfigSingleton config = TrainingPlanConfigSingleton.getSingletonInstance();
		// An empty string from getStringsByArrayAndIds, or a null config, shows the no-materials
		// text instead.
		String nomes = config != null ? config.getStringsByArrayAndIds("trainingMaterials", materials) : "";
		textViewMateriais.setText(nomes.equals("") ? getString(R.string.values_no_materials) : String.format(getString(R.string.values_materials), nomes));
	}

	/** A list of the configured training materials to tick. */
	private void escolherMateriais() {
		// getSingletonInstance is not checked for null here; this runs only from the materials
		// label, which onCreate hides when there was no config.
		final ArrayList<TrainingPlanConfigSingleton.Item> lista = TrainingPlanConfigSingleton.getSingletonInstance().trainingMaterials;
		CharSequence[] nomes = new CharSequence[lista.size()];
		boolean[] escolhidos = new boolean[lista.size()];
		for (int i = 0; i < lista.size(); i++) {
			nomes[i] = lista.get(i).desc;
			escolhidos[i] = materials.contains(lista.get(i).id);
		}
		new AlertDialog.Builder(this)
				.setMultiChoiceItems(nomes, escolhidos, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// The contains check keeps an id from being added twice when a box is
						// ticked again.
						if (isChecked && !materials.contains(lista.get(which).id))
							materials.add(lista.get(which).id);
						else if (!isChecked)
							materials.remove(lista.get(which).id);
						mostrarMateriais();
					}
				})
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	private void guardar() {
		for (int i = 0; i < parametrosVisiveis.size(); i++) {
			// Every row is checked before any Item is changed, so a refused save leaves the Items
			// as they were. A ticked row whose value is blank shows a toast naming that parameter
			// and keeps the screen open.
			if (checkBoxes.get(i).isChecked() && valores.get(i).getText().toString().trim().equals("")) {
				Toast.makeText(this, String.format(getString(R.string.values_empty_value), parametrosVisiveis.get(i).desc), Toast.LENGTH_LONG).show();
				return;
			}
		}
		for (int i = 0; i < parametrosVisiveis.size(); i++) {
			// An unticked row still stores its typed text in result, with addParameter false; an
			// empty box stores "".
			parametrosVisiveis.get(i).addParameter = checkBoxes.get(i).isChecked();
			parametrosVisiveis.get(i).result = valores.get(i).getText().toString().trim();
		}

		Intent intent = new Intent();
		// Notes are returned untrimmed, unlike parameter values.
		intent.putExtra("observacoes", editTextObservacoes.getText().toString());
		intent.putExtra("prescriptionParameters", prescriptionParameters);
		intent.putIntegerArrayListExtra("materials", materials);
		// 10001 is the result code; the caller uses it to tell a save from leaving without saving.
		setResult(10001, intent);
		finish();
	}
}
