/*
 * Reads an element's current values from intent extras, shows only the fields that fit the type
 * code, and lets the user edit the name, dates, rounds, notes, objectives and, for a set, its
 * exercises. Objectives are toggled in place in the objectives list through a multi-choice dialog.
 * Set exercises are appended from VirtualGymAddExerciseActivity, started with request 30000 and
 * read back in onActivityResult. guardar checks the name and then returns every field whatever the
 * type, with blank or non-numeric round boxes sent as 0.
 */
package com.syrevan.EVOCHealthClub;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.EVOCHealthClub.library.TrainingPlanConfigSingleton;

import java.util.ArrayList;

/**
 * The form of the plan editor (request 10000) for the plan's general info (type 1), an
 * alternative (2 edit, 3 new, 6 replicate), a phase (4 edit, 5 new) or a set (7 edit, 8 new).
 * The name is required and must not be one of namestoValidate. "Guardar" returns the values with
 * result 10001.
 */
public class VirtualGymManageTrainPlanGeneralInfoAtivity extends AppCompatActivity {

	private EditText editTextNome, editTextInicio, editTextFim, editTextNRondas, editTextDurRondas, editTextIntRondas, editTextNotasCliente, editTextNotasProf;
	private TextView textViewObjetivos, textViewExerciciosSet;

	/**
	 * The caller's type code; it decides which fields are shown and is returned unchanged.
	 */
	private int type;
	/**
	 * The name the element had on arrival, or "" when none was sent; guardar uses it so the
	 * element can keep its own name.
	 */
	private String nomeOriginal;
	private ArrayList<Integer> objectives;
	/**
	 * Not editable here; it is passed back exactly as received.
	 */
	private ArrayList<Integer> parameters;
	/**
	 * Names already in use, compared with the new name ignoring case.
	 */
	private ArrayList<String> namestoValidate;
	/**
	 * The set's exercises; the picker's results are added to the end of this list.
	 */
	private ArrayList<TrainingPlanConfigSingleton.Item> exercises;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_train_plan_general_info);

		editTextNome = (EditText) findViewById(R.id.editTextNomeGeral);
		editTextInicio = (EditText) findViewById(R.id.editTextInicio);
		editTextFim = (EditText) findViewById(R.id.editTextFim);
		editTextNRondas = (EditText) findViewById(R.id.editTextNRondas);
		editTextDurRondas = (EditText) findViewById(R.id.editTextDurRondas);
		editTextIntRondas = (EditText) findViewById(R.id.editTextIntRondas);
		editTextNotasCliente = (EditText) findViewById(R.id.editTextNotasCliente);
		editTextNotasProf = (EditText) findViewById(R.id.editTextNotasProf);
		textViewObjetivos = (TextView) findViewById(R.id.textViewObjetivos);
		textViewExerciciosSet = (TextView) findViewById(R.id.textViewExerciciosSet);

		Bundle extras = getIntent().getExtras();
		// getInt returns 0 when "type" is missing; 0 matches none of the checks below, so only the
		// name and objectives are shown.
		type = extras.getInt("type");
		nomeOriginal = extras.getString("name") != null ? extras.getString("name") : "";
		objectives = extras.getIntegerArrayList("objectives") != null ? extras.getIntegerArrayList("objectives") : new ArrayList<Integer>();
		parameters = extras.getIntegerArrayList("parameters") != null ? extras.getIntegerArrayList("parameters") : new ArrayList<Integer>();
		namestoValidate = extras.getStringArrayList("namestoValidate") != null ? extras.getStringArrayList("namestoValidate") : new ArrayList<String>();
		exercises = (ArrayList<TrainingPlanConfigSingleton.Item>) extras.getSerializable("exercises");
		if (exercises == null)
			exercises = new ArrayList<TrainingPlanConfigSingleton.Item>();

		editTextNome.setText(nomeOriginal);
		editTextInicio.setText(extras.getString("inicio"));
		editTextFim.setText(extras.getString("fim"));
		editTextNotasCliente.setText(extras.getString("notasCliente"));
		editTextNotasProf.setText(extras.getString("notasProf"));
		// Round values are filled in only when editing a set (7); for a new set (8) the boxes
		// start empty and are saved as 0 unless something is typed.
		if (type == 7) {
			editTextNRondas.setText(String.valueOf(extras.getInt("nRondas")));
			editTextDurRondas.setText(String.valueOf(extras.getInt("durRondas")));
			editTextIntRondas.setText(String.valueOf(extras.getInt("intRondas")));
		}

		// Dates and professional notes belong to the plan; client notes to the plan and sets;
		// rounds and exercises to sets.
		boolean plano = type == 1;
		// Example: type 8 gives plano false and set true, so client notes, rounds and exercises
		// are shown, while dates and professional notes are hidden.
		boolean set = type == 7 || type == 8;
		findViewById(R.id.linearLayoutDatas).setVisibility(plano ? View.VISIBLE : View.GONE);
		editTextNotasProf.setVisibility(plano ? View.VISIBLE : View.GONE);
		editTextNotasCliente.setVisibility(plano || set ? View.VISIBLE : View.GONE);
		findViewById(R.id.linearLayoutRondas).setVisibility(set ? View.VISIBLE : View.GONE);
		findViewById(R.id.linearLayoutExerciciosSet).setVisibility(set ? View.VISIBLE : View.GONE);

		// Both labels are written once here; later changes call these methods again to refresh
		// them.
		mostrarObjetivos();
		mostrarExercicios();

		textViewObjetivos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				escolherObjetivos();
			}
		});

		// Exercises of a set come from the picker; sets cannot hold sets.
		((Button) findViewById(R.id.buttonAdicionarExercicios)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), VirtualGymAddExerciseActivity.class);
				intent.putExtra("hideSets", true);
				startActivityForResult(intent, 30000);
			}
		});

		((Button) findViewById(R.id.buttonGuardarGeral)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guardar();
			}
		});
	}

	private void mostrarObjetivos() {
		TrainingPlanConfigSingleton config = TrainingPlanConfigSingleton.getSingletonInstance();
		// With no config, or when no ids match names, this gives "", which shows the no-objectives
		// text.
		String nomes = config != null ? config.getStringsByArrayAndIds("objectives", objectives) : "";
		textViewObjetivos.setText(nomes.equals("") ? getString(R.string.general_info_no_objectives) : String.format(getString(R.string.general_info_objectives), nomes));
	}

	private void mostrarExercicios() {
		ArrayList<String> nomes = new ArrayList<String>();
		for (TrainingPlanConfigSingleton.Item item : exercises)
			nomes.add(item.desc);
		// Example: exercises with desc "Squat" and "Lunge" are joined as "Squat, Lunge" and placed
		// in the general_info_exercises format.
		textViewExerciciosSet.setText(nomes.isEmpty() ? getString(R.string.general_info_no_exercises) : String.format(getString(R.string.general_info_exercises), TextUtils.join(", ", nomes)));
	}

	/** A list of the configured objectives to tick. */
	private void escolherObjetivos() {
		TrainingPlanConfigSingleton config = TrainingPlanConfigSingleton.getSingletonInstance();
		// Without a config there is no list to choose from, so a click on the label does nothing.
		if (config == null)
			return;
		final ArrayList<TrainingPlanConfigSingleton.Item> lista = config.objectives;
		CharSequence[] nomes = new CharSequence[lista.size()];
		boolean[] escolhidos = new boolean[lista.size()];
		for (int i = 0; i < lista.size(); i++) {
			nomes[i] = lista.get(i).desc;
			escolhidos[i] = objectives.contains(lista.get(i).id);
		}
		new AlertDialog.Builder(this)
				.setMultiChoiceItems(nomes, escolhidos, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// The contains check keeps an objective id from being added twice.
						if (isChecked && !objectives.contains(lista.get(which).id))
							objectives.add(lista.get(which).id);
						else if (!isChecked)
							objectives.remove(lista.get(which).id);
						mostrarObjetivos();
					}
				})
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the picker's result code 10001 is handled; any other result, such as leaving the
		// picker with back, leaves the list unchanged.
		if (requestCode == 30000 && resultCode == 10001) {
			ArrayList<TrainingPlanConfigSingleton.Item> addedExercises = (ArrayList<TrainingPlanConfigSingleton.Item>) data.getExtras().getSerializable("addedExercises");
			// New exercises are added to the end as they arrive, with no check against those
			// already listed.
			exercises.addAll(addedExercises);
			mostrarExercicios();
		}
	}

	private void guardar() {
		String nome = editTextNome.getText().toString().trim();
		// The name is trimmed first, so a name made only of spaces is refused.
		if (nome.equals("")) {
			Toast.makeText(this, getString(R.string.general_info_name_empty), Toast.LENGTH_LONG).show();
			return;
		}
		// The element's own name may stay as it is.
		if (!nome.equalsIgnoreCase(nomeOriginal)) {
			for (String outro : namestoValidate) {
				if (outro.equalsIgnoreCase(nome)) {
					Toast.makeText(this, getString(R.string.general_info_name_repeated), Toast.LENGTH_LONG).show();
					return;
				}
			}
		}

		Intent intent = new Intent();
		intent.putExtra("type", type);
		intent.putExtra("name", nome);
		// Round values are sent for every type; for hidden or empty boxes inteiro turns them into
		// 0.
		intent.putExtra("nRondas", inteiro(editTextNRondas));
		intent.putExtra("durRondas", inteiro(editTextDurRondas));
		intent.putExtra("intRondas", inteiro(editTextIntRondas));
		// Dates are trimmed but not checked for format; notes are sent untrimmed.
		intent.putExtra("inicio", editTextInicio.getText().toString().trim());
		intent.putExtra("fim", editTextFim.getText().toString().trim());
		intent.putExtra("notasCliente", editTextNotasCliente.getText().toString());
		intent.putExtra("notasProf", editTextNotasProf.getText().toString());
		intent.putIntegerArrayListExtra("objectives", objectives);
		intent.putIntegerArrayListExtra("parameters", parameters);
		intent.putExtra("exercises", exercises);
		setResult(10001, intent);
		finish();
	}

	/**
	 * Parses the trimmed text; "", "abc" or a number beyond int range throws NumberFormatException
	 * and gives 0, while "-3" parses to -3.
	 */
	private static int inteiro(EditText editText) {
		try {
			return Integer.parseInt(editText.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
