package com.syrevan.EVOCHealthClub;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.CustomListViewAddExerciseAdapter;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.TrainingPlanConfigSingleton;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

/**
 * The picker of exercises, group classes and sets of the plan editor (request 30000). The
 * catalogue comes from apiTrainingPlan.php?method=getTrainingPlanElements; a spinner chooses the
 * type shown and the text field searches by name. "Adicionar" returns the ticked elements as
 * addedExercises with result 10001.
 */
public class VirtualGymAddExerciseActivity extends AppCompatActivity implements TokenObserver {

	/** Raised by the adapter when a row is ticked or unticked: Back then asks before leaving. */
	public boolean exitDialogFlag = false;
	public boolean exitDialogFlag2 = false;

	/** One row of the picker: an exercise, a group class or a set, and the plan item it adds. */
	public static class Exercise {
		public boolean filter = true;
		public boolean add = false;
		/** "Aulas de Grupo", "Cardio", "Musculação", "Alongamentos", "Treino Funcional" or "Conjuntos". */
		public String type;
		public String nome;
		public String hora;
		public String prof;
		public String id;
		public String idGrupoMuscular = "0";
		public Integer diaSemana = -1;
		public TrainingPlanConfigSingleton.Item item;

		public void setAdd(boolean add) {
			this.add = add;
		}
	}

	private Spinner spinnerTipoExercicio;
	private EditText editTextPesquisa;
	private ListView listViewAddExercises;
	private TextView textViewSemDados;

	private boolean hideSets, hideGC, openGC, openSet, singleSelection;
	private int idMainCategory;
	private Integer fk_idExercicios;

	/** The spinner's types, in order; the four exercise types are idMainCategory 1..4. */
	private ArrayList<String> tipos = new ArrayList<String>();
	private ArrayList<Exercise> exercicios = new ArrayList<Exercise>();
	private CustomListViewAddExerciseAdapter adapter;
	private ArrayList<Exercise> conjuntosVisiveis = new ArrayList<Exercise>();

	private ProgressDialog progressDialog;
	private Subject mAccessTokenUtilities;
	private Integer requestToReload = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_exercise);

		spinnerTipoExercicio = (Spinner) findViewById(R.id.spinnerTipoExercicio);
		editTextPesquisa = (EditText) findViewById(R.id.editTextPesquisa);
		listViewAddExercises = (ListView) findViewById(R.id.listViewAddExercises);
		textViewSemDados = (TextView) findViewById(R.id.textViewSemDados);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			hideSets = extras.getBoolean("hideSets");
			hideGC = extras.getBoolean("hideGC");
			openGC = extras.getBoolean("openGC");
			openSet = extras.getBoolean("openSet");
			singleSelection = extras.getBoolean("singleSelection");
			idMainCategory = extras.getInt("idMainCategory");
			fk_idExercicios = (Integer) extras.get("fk_idExercicios");
		}

		tipos.add(getString(R.string.add_exercise_type_funcional));
		tipos.add(getString(R.string.add_exercise_type_cardio));
		tipos.add(getString(R.string.add_exercise_type_musculacao));
		tipos.add(getString(R.string.add_exercise_type_alongamentos));
		if (!hideGC)
			tipos.add(getString(R.string.add_exercise_type_aulas));
		if (!hideSets)
			tipos.add(getString(R.string.add_exercise_type_conjuntos));

		ArrayAdapter<String> tiposAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, tipos);
		tiposAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTipoExercicio.setAdapter(tiposAdapter);

		if (openGC && !hideGC)
			spinnerTipoExercicio.setSelection(tipos.indexOf(getString(R.string.add_exercise_type_aulas)));
		else if (openSet && !hideSets)
			spinnerTipoExercicio.setSelection(tipos.indexOf(getString(R.string.add_exercise_type_conjuntos)));
		else if (idMainCategory >= 1 && idMainCategory <= 4)
			spinnerTipoExercicio.setSelection(idMainCategory - 1);

		spinnerTipoExercicio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mostrarTipo();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		editTextPesquisa.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				filtrar();
			}
		});

		// Sets are not rows of the exercise adapter; their list ticks them itself.
		listViewAddExercises.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (tipoEscolhido().equals(getString(R.string.add_exercise_type_conjuntos))) {
					conjuntosVisiveis.get(position).setAdd(listViewAddExercises.isItemChecked(position));
					exitDialogFlag = true;
				}
			}
		});

		((Button) findViewById(R.id.buttonAdicionar)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adicionar();
			}
		});

		getTrainingPlanElements();
	}

	private String tipoEscolhido() {
		return tipos.get(spinnerTipoExercicio.getSelectedItemPosition());
	}

	/** Shows the rows of the chosen type, then applies the search text. */
	private void mostrarTipo() {
		String tipo = tipoEscolhido();
		if (tipo.equals(getString(R.string.add_exercise_type_conjuntos))) {
			adapter = null;
			listViewAddExercises.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		} else {
			ArrayList<Exercise> doTipo = new ArrayList<Exercise>();
			for (Exercise exercise : exercicios) {
				if (exercise.type.equals(tipo))
					doTipo.add(exercise);
			}
			listViewAddExercises.setChoiceMode(ListView.CHOICE_MODE_NONE);
			adapter = new CustomListViewAddExerciseAdapter(this, doTipo, this);
			listViewAddExercises.setAdapter(adapter);
		}
		filtrar();
	}

	private void filtrar() {
		String texto = editTextPesquisa.getText().toString().trim();
		if (adapter != null) {
			adapter.filter(tipoEscolhido().equals(getString(R.string.add_exercise_type_aulas)) ? -1 : 0, texto);
			textViewSemDados.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		} else {
			conjuntosVisiveis = new ArrayList<Exercise>();
			ArrayList<String> nomes = new ArrayList<String>();
			for (Exercise exercise : exercicios) {
				if (exercise.type.equals(getString(R.string.add_exercise_type_conjuntos))
						&& exercise.nome.toUpperCase().contains(texto.toUpperCase())) {
					conjuntosVisiveis.add(exercise);
					nomes.add(exercise.nome);
				}
			}
			listViewAddExercises.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, nomes));
			for (int i = 0; i < conjuntosVisiveis.size(); i++)
				listViewAddExercises.setItemChecked(i, conjuntosVisiveis.get(i).add);
			textViewSemDados.setVisibility(nomes.isEmpty() ? View.VISIBLE : View.GONE);
		}
		listViewAddExercises.setVisibility(textViewSemDados.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	private void adicionar() {
		ArrayList<TrainingPlanConfigSingleton.Item> addedExercises = new ArrayList<TrainingPlanConfigSingleton.Item>();
		for (Exercise exercise : exercicios) {
			if (exercise.add)
				addedExercises.add(exercise.item.clone());
		}

		if (addedExercises.isEmpty()) {
			Toast.makeText(this, getString(R.string.add_exercise_none_chosen), Toast.LENGTH_LONG).show();
			return;
		}
		if (singleSelection && addedExercises.size() > 1) {
			Toast.makeText(this, getString(R.string.add_exercise_only_one), Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("addedExercises", addedExercises);
		setResult(10001, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		if (!exitDialogFlag) {
			super.onBackPressed();
			return;
		}
		new AlertDialog.Builder(this)
				.setMessage(R.string.add_exercise_leave)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	//##################################### Pedidos ao servidor ###############################################

	/** Request 1: the catalogue of exercises, group classes and sets. */
	private void getTrainingPlanElements() {
		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
		progressDialog = ProgressDialog.show(this, getString(R.string.VirtualGymTrainingDataActivity_1), getString(R.string.add_exercise_loading));

		RequestParams params = new RequestParams();
		params.put("fk_numFuncionario", prefs.getString("numFuncionario", ""));
		RestClient.currentToken = prefs.getString("accessToken", "accessToken");

		RestClient.get("apiTrainingPlan.php?method=getTrainingPlanElements", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String response2 = "";
				try {
					response2 = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException error) {
					error.printStackTrace();
				}

				try {
					JSONObject retorno = new JSONObject(response2);
					if (retorno.has("status") && (retorno.getInt("status") < 200 || retorno.getInt("status") > 299)) {
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						mAccessTokenUtilities.registerObserver(VirtualGymAddExerciseActivity.this);
						requestToReload = 1;
						((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymAddExerciseActivity.this, getApplicationContext(), progressDialog);
						return;
					}

					if (progressDialog.isShowing())
						progressDialog.dismiss();

					if (Integer.parseInt(retorno.getString("successGetTrainingPlanElements")) == 1) {
						lerElementos(retorno);
						mostrarTipo();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.add_exercise_error), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					Toast.makeText(getApplicationContext(), getString(R.string.add_exercise_error), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), getString(R.string.add_exercise_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	/** Builds the rows; the exercise being changed (fk_idExercicios) is left out. */
	private void lerElementos(JSONObject retorno) throws JSONException {
		exercicios = new ArrayList<Exercise>();

		JSONArray exercises = retorno.getJSONArray("exercises");
		for (int i = 0; i < exercises.length(); i++) {
			JSONObject o = exercises.getJSONObject(i);
			TrainingPlanConfigSingleton.Item item = exercicioItem(o);
			if (fk_idExercicios != null && fk_idExercicios.equals(item.id))
				continue;

			Exercise exercise = new Exercise();
			exercise.item = item;
			exercise.id = String.valueOf(item.id);
			exercise.nome = item.desc;
			exercise.idGrupoMuscular = o.getString("idGrupoMuscular");
			exercise.type = tipos.get(item.idMainCategory >= 1 && item.idMainCategory <= 4 ? item.idMainCategory - 1 : 0);
			exercicios.add(exercise);
		}

		if (!hideGC) {
			JSONArray groupClasses = retorno.getJSONArray("groupClasses");
			for (int i = 0; i < groupClasses.length(); i++) {
				JSONObject o = groupClasses.getJSONObject(i);
				TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(0, o.getInt("fk_idAtividadesGrupo"), o.getString("descricaoElemento"), "groupclasses");
				item.otherParams.put("dia_semana", o.getString("diaSemana"));
				item.otherParams.put("hora", o.getString("horas"));

				Exercise exercise = new Exercise();
				exercise.item = item;
				exercise.type = getString(R.string.add_exercise_type_aulas);
				exercise.id = String.valueOf(item.id);
				exercise.nome = item.desc;
				exercise.hora = o.getString("horas");
				exercise.prof = o.getString("nickname");
				exercise.diaSemana = o.getInt("diaSemana");
				exercicios.add(exercise);
			}
		}

		if (!hideSets) {
			JSONArray sets = retorno.getJSONArray("sets");
			for (int i = 0; i < sets.length(); i++) {
				JSONObject o = sets.getJSONObject(i);
				TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(0, o.getInt("fk_idConjuntosTreino"), o.getString("descricaoElemento"), "set");
				item.observacoes = o.getString("observacoes");
				item.nRondas = o.getInt("numRondas");
				item.durRondas = o.getInt("tempoRonda");
				item.intRondas = o.getInt("intervaloDescanso");
				item.objetives = new ArrayList<Integer>();
				item.parameters = new ArrayList<Integer>();
				JSONObject globalParameters = o.getJSONObject("setGlobalParameters");
				for (int k = 0; k < globalParameters.getJSONArray("objetives").length(); k++)
					item.objetives.add(globalParameters.getJSONArray("objetives").getInt(k));
				for (int k = 0; k < globalParameters.getJSONArray("globalParameters").length(); k++)
					item.parameters.add(globalParameters.getJSONArray("globalParameters").getInt(k));
				item.subItems = new ArrayList<TrainingPlanConfigSingleton.Item>();
				JSONArray setElements = o.getJSONArray("setElementsList");
				for (int k = 0; k < setElements.length(); k++) {
					TrainingPlanConfigSingleton.Item child = exercicioItem(setElements.getJSONObject(k));
					child.idConjunto = item.id;
					item.subItems.add(child);
				}

				Exercise exercise = new Exercise();
				exercise.item = item;
				exercise.type = getString(R.string.add_exercise_type_conjuntos);
				exercise.id = String.valueOf(item.id);
				exercise.nome = item.desc;
				exercicios.add(exercise);
			}
		}
	}

	/** An exercise of the catalogue, with its prescription parameters still to be filled. */
	private TrainingPlanConfigSingleton.Item exercicioItem(JSONObject o) throws JSONException {
		TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(o.getInt("exerciseMainCategory"), o.getInt("fk_idExercicios"), o.getString("descricaoElemento"), "exercise");
		if (o.has("s3Filepath"))
			item.otherParams.put("s3Filepath", o.getString("s3Filepath"));
		item.subItems = new ArrayList<TrainingPlanConfigSingleton.Item>();
		JSONArray parameters = o.getJSONArray("prescriptionParameters");
		for (int k = 0; k < parameters.length(); k++) {
			JSONObject p = parameters.getJSONObject(k);
			TrainingPlanConfigSingleton.Item parameter = new TrainingPlanConfigSingleton.Item(0, p.getInt("fk_idParametrosPrescricaoTreino"), p.getString("parametro"));
			parameter.result = "";
			item.subItems.add(parameter);
		}
		return item;
	}

	@Override
	public void onTokenChange(Integer flagResultToken) {
		if (flagResultToken == 1) {
			if (requestToReload != null && requestToReload == 1)
				getTrainingPlanElements();
			requestToReload = null;
		} else {
			ListaPlanoTreino.getSingletonInstance().removeSingletonInstance(); // Remover o singleton da Lista de Planos de Treino
			SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
			prefs.edit().remove("password").commit(); // Remover a password do utilizador

			Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
}
