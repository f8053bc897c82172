/*
 * Shows one member's training plan for a chosen plan letter, or the weekly group classes when the
 * letter is 'Z', and lets staff start or finish that plan on the server. onCreate reads the member
 * and plan ids from the intent and asks TrainingPlanLoader to load. The loader calls initPlan,
 * which settles the letter, fills the header from shared preferences and builds the list through
 * loadListOfExercises. The field plano is the state every button, request and list reads, and
 * TrainingPlanLoader.openPlans decides whether the start or the finish action shows. A response
 * whose JSON status lies outside 200–299 renews the access token, and onTokenChange then replays
 * the request recorded in requestToReload.
 */
package com.syrevan.EVOCHealthClub;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.lazyImages.LazyAdapterExeImages;
import com.syrevan.EVOCHealthClub.library.Alongamentos;
import com.syrevan.EVOCHealthClub.library.AulasGrupo;
import com.syrevan.EVOCHealthClub.library.CardioFitness;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.CustomExpandableListViewTrainingClassesAdapter;
import com.syrevan.EVOCHealthClub.library.CustomListViewExercisesAdapter;
import com.syrevan.EVOCHealthClub.library.EvolucaosPlanoTreino;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.Musculacao;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.SubPlanoTreino;
import com.syrevan.EVOCHealthClub.library.TrainingPlanLoader;
import com.syrevan.EVOCHealthClub.library.TreinoFuncional;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the token observer, the plan loader's callback target and the exercise adapter's host.
 * Through that host role the adapter reaches updateFinalizados, registTrainingData,
 * showAlertDialogMessage and getOpenPlans.
 */
public class VirtualGymListExercisesActivity extends AppCompatActivity implements TokenObserver, TrainingPlanLoader.Observer, CustomListViewExercisesAdapter.ExerciseAtivity{

	/**
	 * Letter of the plan on screen, with 'Z' meaning the group-classes view. initPlan, the two
	 * toggle buttons and the plan chooser set it. The start, preview and finish requests send it,
	 * and isFinalize looks it up in the open plans.
	 */
	private char plano;
	/**
	 * Scheme number read from preferences key "numEsquema", "0" when absent.
	 */
	private String numEsquemaInt;
	private SharedPreferences prefs;
	/**
	 * Member number kept as text; it is parsed with Integer.parseInt when loading, building the
	 * adapter and opening training data, so it must be numeric.
	 */
	private String numSocio;
	/**
	 * Plan id parsed in onCreate from the "id_planoTreino" string extra and sent with every plan
	 * request.
	 */
	private Integer id_planoTreino;

	private LinearLayout belowPanel;
	private LinearLayout linearLayoutBirthday;
	private LinearLayout linearLayoutListViewExercises;
	private LinearLayout linearLayoutExpandableList;
	private RelativeLayout relativeLayoutSize;
	private LinearLayout linearLayoutTreinoAulas;
	private ImageButton imageButtonShowColorCode;
	private ImageButton imageButtonGoToData;

	private TextView novoTreinoTextView;
	private TextView finalizarTreinoTextView;
	private TextView exerciciosFinalizadosTextView;
	private TextView numEsquema;
	private TextView inicioPlanoTextView;
	private TextView fimPlanoTextView;
	private TextView textViewMensagemAulas;
	private ImageView iconIMC;
	private ListView listViewExercises;
	private ExpandableListView expandableListExercisesListView;
	private Button botaoPlanoTreino, botaoMapaAulas;
	/**
	 * Filled by getPreview: exercise description, then evolution description, then the registo
	 * values received for that pair.
	 */
	public HashMap<String, HashMap<String, List<Integer>>> histPreview;

	private TextView numIMC;
	/**
	 * Static, so shared by every instance of this screen. loadListOfExercises adds one to it and
	 * the toggle buttons and plan chooser reset it to 0 just before calling it.
	 */
	private static int varStatic;
	LazyAdapterExeImages lazyAdapter;

	/**
	 * Index of the finalization question picked in the dialog spinner; the answer field's text
	 * watcher writes into the entry at this index.
	 */
	public int choosenFinalizeIndex=0;
	/**
	 * Counts recomputed from items by updateFinalizados each time the list is rebuilt or the
	 * adapter reports a change.
	 */
	int nFinalizados=0, nTotal =0;

	//lists
	private Button spinnerPlanoTreino;
	/**
	 * Replaced by a new adapter on every loadListOfExercises call; the finish request and
	 * onActivityResult redraw through whichever one is current.
	 */
	private CustomListViewExercisesAdapter adapter;
	private CustomExpandableListViewTrainingClassesAdapter listAdapter;
	/**
	 * Rows of the exercise list for the current letter; left empty when the classes view ('Z') is
	 * built.
	 */
	private List<ListViewItem> items;
	Parcelable state;

	/**
	 * Shared plan data; initPlan fetches the singleton again once the loader reports success.
	 */
	ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
	private ArrayList<SubPlanoTreino> listExercises;
	private int cont = 0;
	private int numAuxiliar = 0;

	/**
	 * Set only when a request's response carries a non-2xx status, just before this screen
	 * registers for the renewed token.
	 */
	private Subject mAccessTokenUtilities;
	private ProgressDialog progressDialog;
	/**
	 * Request to replay after a token renewal: 1 start plan, 2 finish plan, 3 finalization
	 * preview; null when nothing waits.
	 */
	private Integer requestToReload = null;

	/**
	 * Binds every view and the preferences this screen uses. It must run after setContentView, and
	 * before initPlan, whose code touches these views.
	 */
	public void importarAssets(){
		prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
		belowPanel = (LinearLayout)findViewById(R.id.belowPanel);
		linearLayoutListViewExercises = (LinearLayout)findViewById(R.id.linearLayoutExercisesListView);
		expandableListExercisesListView = (ExpandableListView)findViewById(R.id.expandableListExercisesListView);
		linearLayoutExpandableList = (LinearLayout)findViewById(R.id.linearLayoutExpandableList);
		linearLayoutBirthday = (LinearLayout)findViewById(R.id.linearLayoutBirthday);
		imageButtonShowColorCode = (ImageButton)findViewById(R.id.imageButtonShowColorCode);
		listViewExercises = (ListView)findViewById(R.id.listExercisesListView);
		numEsquema = (TextView)findViewById(R.id.numEsquemaTextView);
		inicioPlanoTextView = (TextView)findViewById(R.id.inicioPlanoTextView);
		fimPlanoTextView = (TextView)findViewById(R.id.fimPlanoTextView);
		numIMC = (TextView) findViewById(R.id.numIMCTextView);
		iconIMC = (ImageView) findViewById(R.id.iconIMCImageView);
		novoTreinoTextView = (TextView) findViewById(R.id.textviewNovoTreino);
		finalizarTreinoTextView = (TextView) findViewById(R.id.textviewFinalizarTreino);
		exerciciosFinalizadosTextView = (TextView) findViewById(R.id.textviewFinalizados);
		linearLayoutTreinoAulas = (LinearLayout) findViewById(R.id.linearLayoutTreinoAulas);
		textViewMensagemAulas = (TextView) findViewById(R.id.textViewMensagemAulas);
		spinnerPlanoTreino = (Button) findViewById(R.id.spinnerPlanoTreino);
		botaoPlanoTreino = (Button) findViewById(R.id.botaoPlanoTreino);
		botaoMapaAulas = (Button) findViewById(R.id.botaoMapaAulas);
		relativeLayoutSize = (RelativeLayout) findViewById(R.id.relativeLayoutSize);

		imageButtonGoToData = (ImageButton)findViewById(R.id.imageButtonGoToData);
		// Opens the training data screen for this member. If numSocio is not a whole number the
		// parse throws, the catch returns, and the click does nothing.
		imageButtonGoToData.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent cameIntent = new Intent(getApplicationContext(), VirtualGymTrainingDataActivity.class);
				// If the target screen is already in the back stack, the screens above it are
				// closed rather than a second copy being stacked.
				cameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try{cameIntent.putExtra("numSocio", Integer.parseInt(numSocio));}catch (Exception ignored){return;}
				startActivity(cameIntent);
			}
		});
	}
	//##################################### Métodos Android ###############################################

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_exercises_listview);
		// Screens of at least the large size class (large or xlarge) are locked to landscape;
		// every smaller one is locked to portrait.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Views and prefs must exist before loadTrainingPlan, since the loader's callback initPlan
		// writes to them.
		importarAssets();//atribuir variáveis layout a variáveis do activity

		Bundle extras = getIntent().getExtras();
		if(extras!=null){ 
			numSocio = extras.getString("numSocio");
			// The plan id arrives as a string extra; a missing or non-numeric value makes parseInt
			// throw here.
			id_planoTreino = Integer.parseInt(extras.getString("id_planoTreino"));
		}

		// Needs numSocio and id_planoTreino from the extras above; without them parseInt fails
		// inside loadTrainingPlan.
		loadTrainingPlan();
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.Train_plan_label);
	}

	/**
	 * Shows a dialog that initPlan dismisses once the load ends; the loader reports back through
	 * initPlan.
	 */
	public void loadTrainingPlan(){
		// The same field later holds the start and finish dialogs, so whichever dialog was shown
		// last is the one a callback dismisses.
		progressDialog = ProgressDialog.show(this, "Aguarde!", "Estamos a carregar informações do plano de treino...");
		TrainingPlanLoader trainingPlanLoader = new TrainingPlanLoader(this, this);
		// numSocio is converted to int here; a null or non-numeric value throws before the loader
		// starts.
		trainingPlanLoader.loadTrainingPlan(Integer.parseInt(numSocio), id_planoTreino);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Up button is handled here: it closes this screen, and every other item goes to
		// the superclass.
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void initPlan(Boolean loadedAllAssets, char plano){
		// The scheme number is set before the success check, so even a failed load shows it
		// (without the "º Esquema" suffix that a success adds).
		numEsquemaInt = prefs.getString("numEsquema", "0");
		numEsquema.setText(numEsquemaInt);
		// On a failed load the dialog closes and the lists stay unbuilt.
		if(!loadedAllAssets){
			progressDialog.dismiss();
			return;
		}
		planoTreino = ListaPlanoTreino.getSingletonInstance();
		this.plano = plano;
		// The label is "<label> <letter>". The two checks below may replace it: a 'Z' from the
		// loader opens on plan A, because this screen starts on the exercise list.
		spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) + " " + this.plano);
		if(this.plano=='Z')
		{
			this.plano='A';
			spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) + " A");
		}

		// If the chosen letter has no exercises, the screen also falls back to A. For example, the
		// loader reports 'C', C has 0 exercises, and the label becomes "<label> A".
		int nexercicios=planoTreino.receberExerciciosPorPlano(this.plano);
		if(nexercicios==0)
		{
			this.plano='A';
			spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) + " A");
		}

		lazyAdapter = new LazyAdapterExeImages(this, planoTreino, null, null);

		// Shows for example "3º Esquema" when the stored scheme number is "3".
		numEsquema.setText(numEsquemaInt + "º Esquema");
		inicioPlanoTextView.setText(prefs.getString("inicioPlano", ""));
		fimPlanoTextView.setText(prefs.getString("fimPlano", ""));
		// These steps must run after the letter is settled above, because loadListOfExercises and
		// updateFinalize read this.plano.
		checkDateOfTraning();
		calcularMG_Actual();
		checkBirthdayDateOfUser();
		configButtons();
		loadListOfExercises();

		// The list for 'Z' holds only group classes. It is used here just to decide whether the
		// plan/classes toggle row appears, and it replaces the exercise list that
		// loadListOfExercises stored in this field.
		listExercises = planoTreino.receberListaExercicios('Z'); // lista só carrega a informação relativa a aulas
		if(listExercises.size() > 0){
			linearLayoutTreinoAulas.setVisibility(View.VISIBLE);
			botaoMapaAulas.setVisibility(View.VISIBLE);
			botaoPlanoTreino.setVisibility(View.VISIBLE);
			// With the toggle row shown, the list area gets weight 7.7 instead of 8.4, leaving
			// room for the buttons.
			relativeLayoutSize.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 7.7F));
		}else{
			botaoMapaAulas.setVisibility(View.GONE);
			botaoPlanoTreino.setVisibility(View.GONE);
			linearLayoutTreinoAulas.setVisibility(View.GONE);
			relativeLayoutSize.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 8.4F));
		}
		// Runs last, once the final letter is known, so the start/finish action matches the open
		// plans.
		updateFinalize();
		progressDialog.dismiss();
	}
	//##################################### Métodos Gerais ###############################################

	private void configButtons(){
		// Switches back to the exercise list. The letter is restored from the chooser's text by
		// removing "<label> " and taking the first remaining character: "<label> B" gives 'B'.
		botaoPlanoTreino.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				botaoMapaAulas.setBackgroundResource(R.color.blackColor);
				botaoPlanoTreino.setBackgroundResource(R.color.gymColor);
				imageButtonShowColorCode.setVisibility(View.VISIBLE);
				plano = spinnerPlanoTreino.getText().toString().replace(getString(R.string.training_plan_list_exercicses_label) + " ", "").charAt(0);
				spinnerPlanoTreino.setVisibility(View.VISIBLE);
				textViewMensagemAulas.setVisibility(View.INVISIBLE);
				expandableListExercisesListView.setVisibility(View.GONE);
				linearLayoutExpandableList.setVisibility(View.GONE);
				listViewExercises.setVisibility(View.VISIBLE);
				belowPanel.setVisibility(View.VISIBLE);
				varStatic = 0;
				loadListOfExercises();
			}
		});
		// Switches to the weekly classes. It sets the letter to 'Z' and hides the bottom panel
		// that holds the start and finish actions.
		botaoMapaAulas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				botaoMapaAulas.setBackgroundResource(R.color.gymColor);
				botaoPlanoTreino.setBackgroundResource(R.color.blackColor);
				imageButtonShowColorCode.setVisibility(View.GONE);
				spinnerPlanoTreino.setVisibility(View.INVISIBLE);
				textViewMensagemAulas.setVisibility(View.VISIBLE);
				plano = 'Z';
				expandableListExercisesListView.setVisibility(View.VISIBLE);
				linearLayoutExpandableList.setVisibility(View.VISIBLE);
				listViewExercises.setVisibility(View.GONE);
				belowPanel.setVisibility(View.GONE);
				varStatic = 0;
				loadListOfExercises();
			}
		});

		spinnerPlanoTreino.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The plan names are stored as one ';'-separated string, for example "PLANO
				// A;PLANO B" gives two choices. An empty preference gives one empty choice, which
				// the chooser ignores when picked.
				ArrayList<String> array_OpenPlans = new ArrayList<>(Arrays.asList(prefs.getString("listOfPlans", "").split(";")));
				escolherTipoValor(array_OpenPlans);

			}
		});

		// Shown only when the current letter is not an open plan (see updateFinalize).
		novoTreinoTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startTrainingPlanRequest();
			}
		});

		// Shown only while the current letter is an open plan; it first fetches the preview, and
		// the confirmation dialog follows from getPreview.
		finalizarTreinoTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPreview();
			}
		});

		imageButtonShowColorCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int cantOfExes = planoTreino.receberTamanho();
				// Nothing opens when the loaded plan has no exercises.
				if(cantOfExes==0)
					return;
				Intent cameIntent = new Intent(getApplicationContext(), VirtualGymPlanosListViewActivity.class);

				// The letter is the seventh character of the chooser's text. Text "PLANO B" gives
				// 'B', so this needs a six-character prefix before the letter.
				char plan = spinnerPlanoTreino.getText().toString().charAt(6);
				int numberExeTreinoFuncional = planoTreino.receberExerciciosPorTipo("TreinoFuncional", plan);
				int numberExeCardioFitness = planoTreino.receberExerciciosPorTipo("CardioFitness", plan);
				int numberExeMusculacao = planoTreino.receberExerciciosPorTipo("Musculacao", plan);
				int numberExeAlongamentos = planoTreino.receberExerciciosPorTipo("Alongamentos", plan);
				cameIntent.putExtra("numberExeTreinoFuncional", numberExeTreinoFuncional);
				cameIntent.putExtra("numberExeCardioFitness", numberExeCardioFitness);
				cameIntent.putExtra("numberExeMusculacao", numberExeMusculacao);
				cameIntent.putExtra("numberExeAlongamentos", numberExeAlongamentos);
				cameIntent.putExtra("noAction", "1");
				// Uses request code 1, the same code as data entry, so a RESULT_OK from this
				// screen also redraws the list in onActivityResult.
				startActivityForResult(cameIntent, 1);
			}
		});
	}

	public void startTrainingPlanRequest(){
		// Showing the dialog can throw when the window is no longer usable; that failure is
		// swallowed and the request still goes out.
		try { progressDialog = ProgressDialog.show(this, "", getString(R.string.saving_train_data_progress_message)); }catch (Exception e) {}
		JSONObject object = new JSONObject();
		StringEntity entity = null;
		try {
			// numSocio is sent as text here and the letter as a one-character string; a
			// JSONException only skips the remaining fields.
			object.put("numSocio", numSocio);
			object.put("id_planoTreino", id_planoTreino);
			object.put("plano", String.valueOf(plano));
			object.put("numFuncionario", prefs.getString("numFuncionario", ""));
		} catch (JSONException e) {e.printStackTrace();}
		entity = new StringEntity(object.toString(), "UTF-8");

		// Each request first copies the stored access token into the client. If none is saved, the
		// literal "accessToken" is sent.
		RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "api.php?method=startTrainningPlan", entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = "";
				try      {response = new String(responseBody, "UTF-8");}
				catch (UnsupportedEncodingException e) {e.printStackTrace();}

				try{
					JSONObject jsonObjAux = new JSONObject(response);
					// A status outside 200–299 in the body means the token was refused. The
					// request is recorded as 1 and a new token is requested, and onTokenChange
					// will call this method again. A body without "status" continues to the
					// success check.
					if(jsonObjAux.has("status")){
						if(jsonObjAux.getInt("status")<200 || jsonObjAux.getInt("status") > 299){
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(VirtualGymListExercisesActivity.this);
							requestToReload = 1;
							progressDialog.dismiss();
							((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymListExercisesActivity.this, getApplicationContext(), progressDialog);
							return;
						}
					}
				}catch (JSONException e) {e.printStackTrace();}

				try {
					JSONObject jObj = new JSONObject(response);
					// "1" reloads the whole plan, which shows its own loading dialog. Any other
					// value, a missing key or a body that is not JSON shows the start error toast.
					if (Integer.parseInt(jObj.getString("successStartTrainningPlan")) == 1){ //Se o cliente já tiver iniciado o plano
						progressDialog.dismiss();
						loadTrainingPlan();
					} else {progressDialog.dismiss();Toast.makeText(getApplicationContext(), R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();}
				} catch (Exception e) {e.printStackTrace();
					progressDialog.dismiss();Toast.makeText(getApplicationContext(), R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A transport failure or an HTTP error status only closes the dialog and shows the
				// error toast.
				progressDialog.dismiss();Toast.makeText(getApplicationContext(), R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Asks the server which records would be closed for this plan letter and turns them into text
	 * for the finish dialog. The map is emptied first, so repeated calls do not mix results.
	 */
	public void getPreview(){
		// Get Plan preview (ListOfExercisesInFinalization)
		if(histPreview==null)histPreview = new HashMap<>();
		else histPreview.clear();

		final RequestParams parameters2 = new RequestParams();
		parameters2.put("id_planoTreino", id_planoTreino);
		parameters2.put("plano", ""+plano);
		parameters2.put("numSocio", numSocio);
		parameters2.put("numFuncionario", prefs.getString("numFuncionario", ""));
		RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.get("api.php?method=getPlanFinalizationPreview", parameters2, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = "";
				try      {response = new String(responseBody, "UTF-8");}
				catch (UnsupportedEncodingException e) {e.printStackTrace();}
				try {
					JSONObject json = new JSONObject(response);
					// An out-of-range status records request 3 and renews the token; no progress
					// dialog is passed, since none is open during the preview.
					if(json.has("status") && (json.getInt("status")<200 || json.getInt("status") > 299)){
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						mAccessTokenUtilities.registerObserver(VirtualGymListExercisesActivity.this);
						requestToReload = 3;
						((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymListExercisesActivity.this, getApplicationContext(), null);
						return;
					}
					Integer success = json.getInt("successGetPlanFinalizationPreview");
					if(success==1){
						JSONArray array = json.getJSONArray("getPlanFinalizationPreview");
						// Groups rows by exercise and then by evolution. For example, rows (A, E1,
						// 5), (A, E1, 7) and (A, E2, 3) become A → {E1: [5, 7], E2: [3]}.
						for (int i=0; i<array.length();i++){
							JSONObject o = array.getJSONObject(i);
							String descricaoExercicio = o.getString("descricaoExercicio");
							String descricaoEvolucao = o.getString("descricaoEvolucao");
							Integer registo = o.getInt("registo");

							if(!histPreview.containsKey(descricaoExercicio)){
								histPreview.put(descricaoExercicio, new HashMap<String, List<Integer>>());
								histPreview.get(descricaoExercicio).put(descricaoEvolucao, new ArrayList<Integer>());
							}else{
								if(!histPreview.get(descricaoExercicio).containsKey(descricaoEvolucao)){
									histPreview.get(descricaoExercicio).put(descricaoEvolucao, new ArrayList<Integer>());
								}
							}
							histPreview.get(descricaoExercicio).get(descricaoEvolucao).add(registo);
						}
						// Builds two blank lines, then one line per exercise and one tab-indented
						// line per evolution with its values joined by "; ", for example "A", then
						// "\tE1: 5; 7". The order follows HashMap iteration, not the response
						// order.
						histPreviewString = new StringBuilder();
						histPreviewString.append("\n\n");
						for(String ex : histPreview.keySet()){
							histPreviewString.append(ex).append("\n");
							for(String evol : histPreview.get(ex).keySet()){
								String seta = TextUtils.join("; ", histPreview.get(ex).get(evol));
								histPreviewString.append("\t").append(evol).append(": ").append(seta).append("\n");
							}
						}
						// The confirmation dialog opens only after a successful preview. A failed
						// request or unreadable response shows an error message, an expired token
						// is renewed and the preview asked again; a success flag other than 1
						// leaves nothing on screen.
						finalizeTrainingPlanRequest();
					}


				} catch (JSONException e) {e.printStackTrace();
					// Raised when the body is not JSON or a required key such as the success flag
					// is missing.
					Toast.makeText(getBaseContext(), R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG).show();}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(getBaseContext(), R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG).show();
			}
		});

	}
	/**
	 * Written by getPreview and read by finalizeTrainingPlanRequest; it must be built before that
	 * dialog opens.
	 */
	StringBuilder histPreviewString;

	public void finalizeTrainingPlanRequest(){
		// Confirmation dialog whose message ends with the preview text. "Yes" sends the finish
		// request; "No" only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.finalize_train_confirm_dialog_title)
		.setMessage(getString(R.string.finalize_train_confirm_dialog_message)+"\n"+histPreviewString.toString())
		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finalizeTrainingPlanRequestAux();
			}
		}).setNegativeButton(getString(R.string.no), null);
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialoglayout = inflater.inflate(R.layout.dialog_finalize_plan, null);
		final Spinner spinner = (Spinner) dialoglayout.findViewById(R.id.spinner);
		final EditText editText = (EditText) dialoglayout.findViewById(R.id.editText);
		// When the plan has finalization questions, a spinner lists their descriptions. Picking
		// one puts its stored answer in the text field, and typing writes back into that same
		// entry of the shared plan data, so answers survive closing and reopening the dialog.
		if(planoTreino.getEvolucoesFinalizarPlanoTreino().size()>0){
			ArrayList<String> opcoes_finalizar_plano = new ArrayList<>();
			for(EvolucaosPlanoTreino ept : planoTreino.getEvolucoesFinalizarPlanoTreino()){
				opcoes_finalizar_plano.add(ept.descricaoEvolucao);
			}

			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, opcoes_finalizar_plano);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinnerArrayAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					choosenFinalizeIndex = position;
					// setText fires the text watcher below, which writes the same answer back to
					// the same entry.
					editText.setText(planoTreino.getEvolucoesFinalizarPlanoTreino().get(choosenFinalizeIndex).resposta);
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
											  int after) {}
				@Override
				public void afterTextChanged(Editable s) {
					// Writes to the entry chosen last in the spinner; with no selection made yet
					// this is index 0.
					planoTreino.getEvolucoesFinalizarPlanoTreino().get(choosenFinalizeIndex).resposta = s.toString();
				}
			});
		}else{
			// Plans without finalization questions show only the message and the yes/no buttons.
			spinner.setVisibility(View.GONE);
			editText.setVisibility(View.GONE);
		}
		builder.setView(dialoglayout);
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void finalizeTrainingPlanRequestAux(){
		try { progressDialog = ProgressDialog.show(this, "", getString(R.string.saving_train_data_progress_message)); }catch (Exception e) {}

		JSONObject rootJson = new JSONObject();
		StringEntity entity = null;
		try {
			rootJson.put("id_planoTreino", id_planoTreino);
			rootJson.put("plano", ""+plano);
			JSONArray finalizationParams = new JSONArray();
			// Sends only questions whose answer is not the empty string, each as its id plus
			// answer. A replay after a token renewal sends whatever answers the shared plan data
			// holds at that moment.
			for (EvolucaosPlanoTreino s : planoTreino.getEvolucoesFinalizarPlanoTreino()) {
				if(!s.resposta.equals("")) {
					JSONObject o = new JSONObject();
					o.put("idEvolucoesTreino", s.idEvolucoesTreino);
					o.put("resposta", s.resposta);
					finalizationParams.put(o);
				}
			}
			rootJson.put("finalizationParams", finalizationParams);
			rootJson.put("numFuncionario", prefs.getString("numFuncionario", ""));
			entity = new StringEntity(rootJson.toString(), "UTF-8");
		} catch (Exception e) {e.printStackTrace();}

		RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
		// The member number travels in the query string as fk_numSocio, while the plan id, letter,
		// answers and staff number go in the JSON body.
		RestClient.postJson(this, Constants.BASE_URL, "api.php?method=finishTrainingPlanOfClient&fk_numSocio=" + numSocio, entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The dialog is closed as soon as a response arrives, before the body is
				// inspected.
				progressDialog.dismiss();

				String response = "";
				try      {response = new String(responseBody, "UTF-8");}
				catch (UnsupportedEncodingException e) {e.printStackTrace();}

				try{
					JSONObject jsonObjAux = new JSONObject(response);
					if(jsonObjAux.has("status")){
						if(jsonObjAux.getInt("status")<200 || jsonObjAux.getInt("status") > 299){
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(VirtualGymListExercisesActivity.this);
							// Records request 2 so that, after renewal, onTokenChange resends this
							// finish request.
							requestToReload = 2;
							progressDialog.dismiss();
							((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymListExercisesActivity.this, getApplicationContext(), progressDialog);
							return;
						}
					}
				}catch (JSONException e) {e.printStackTrace();}

				try {
					JSONObject jObj = new JSONObject(response);
					// "0" shows the finish error toast. "1" removes the letter from the open
					// plans, so isFinalize turns true and the start action replaces the finish
					// action. Any other value does nothing.
					if (Integer.parseInt(jObj.getString("successFinishTrainingPlanOfClient")) == 0) {
						Toast.makeText(getBaseContext(), R.string.finalize_train_error_toast_message, Toast.LENGTH_LONG).show();
					} else if (Integer.parseInt(jObj.getString("successFinishTrainingPlanOfClient")) == 1){
						TrainingPlanLoader.openPlans.remove(String.valueOf(plano));
						updateFinalize();
						adapter.notifyDataSetChanged();
						// The toast reads message part 1, then the letter, then message part 2.
						Toast.makeText(VirtualGymListExercisesActivity.this, getString(R.string.finalize_train_success_toast_message1) + plano + getString(R.string.finalize_train_success_toast_message2), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {Toast.makeText(getBaseContext(), R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG).show();}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				progressDialog.dismiss();
				Toast.makeText(getBaseContext(), R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Lists the plan names in a dialog. Picking one sets the chooser's text and the letter,
	 * switches to the exercise list, rebuilds it and updates the start/finish action. Any
	 * exception while building the dialog is swallowed, so nothing shows.
	 */
	public void escolherTipoValor(ArrayList<String> openPlans){
		ArrayList<String> nomeSpiner = new ArrayList<String>();
		try{
			for(String s : openPlans){nomeSpiner.add(s);}
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle("Escolha um plano de treino")
			.setItems(nomeSpiner.toArray(new CharSequence[nomeSpiner.size()]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// The 'item' argument contains the index position
					// of the selected item
					if(nomeSpiner.get(item).replace("PLANO ", "").isEmpty()) return;
					spinnerPlanoTreino.setText(nomeSpiner.get(item));
					// The letter is the first character after removing "PLANO ", so "PLANO C"
					// gives 'C'. An entry that is empty after the removal was already ignored
					// above.
					plano = nomeSpiner.get(item).replace("PLANO ", "").charAt(0);
					expandableListExercisesListView.setVisibility(View.GONE);
					linearLayoutExpandableList.setVisibility(View.GONE);
					listViewExercises.setVisibility(View.VISIBLE);
					belowPanel.setVisibility(View.VISIBLE);
					varStatic = 0;
					loadListOfExercises();
					updateFinalize();
				}
			});
			android.app.AlertDialog chooseTypeDialog = builder.create();
			chooseTypeDialog.show();
		}catch (Exception ignored) {}
	}

	/**
	 * Turns the plan end label red once the current moment is past the stored end date. The date
	 * is parsed as midnight, so the last day itself already shows red. An empty or unparsable
	 * "fimPlano" leaves the colour unchanged.
	 */
	public void checkDateOfTraning(){ // método verifica a data atual em relação a data do fim do plano
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
		Date currentDate = new Date();
		Date endDate = null;
		try {
			endDate = sdf.parse(prefs.getString("fimPlano", ""));
		} catch (ParseException e) {e.printStackTrace();}
		if (endDate != null && currentDate.after(endDate))
			fimPlanoTextView.setTextColor(Color.RED);
	}

	/**
	 * Shows the stored body-fat percentage and picks a coloured icon from sex, age and that value.
	 * Each age band has four upper limits for blue, green, yellow and orange; anything above the
	 * last limit is red.
	 */
	public void calcularMG_Actual(){
		
		String mass = prefs.getString("massa_gorda", "");
		// The values "---" and "null" (any case) show "---" and leave the icon unchanged.
		if(mass.equalsIgnoreCase("---") || mass == null || mass.equalsIgnoreCase("null")){
			numIMC.setText("---"); // Caso não tenho calculado a MG_Inicial
			} else {
				numIMC.setText("% M.G.: "+mass);
				float M_G = Float.parseFloat(mass);

				int age = 0;
				// A missing or non-numeric age stays 0, which selects the youngest band.
				try{age = Integer.parseInt(prefs.getString("idade", ""));}catch (Exception ignored) {}
				// Only "M" (any case) uses the male limits; every other value, including an empty
				// one, uses the female limits.
				if(prefs.getString("sexo", "").equalsIgnoreCase("M")){
					// Sexo masculino
					if(age<26){
						//age á determinado para achar a mg_ideal
						if(M_G<=10)
							iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_blue));
						else
							if(M_G<=16)
								iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_green));
							else
								if(M_G<=20)
									iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_yellow));
								else
									if(M_G<=24)
										iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_orange));
									else
										iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_red));
					}else{
						// Male, 26 to 35: limits 15, 20, 22, 24. For example, 21% is above 20 and
						// at most 22, so the icon is yellow.
						if(age<36){
							//age á determinado para achar a mg_ideal
							if(M_G<=15)
								iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_blue));
							else
								if(M_G<=20)
									iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_green));
								else
									if(M_G<=22)
										iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_yellow));
									else
										if(M_G<=24)
											iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_orange));
										else
											iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_red));
						}else{
							// Male, 36 to 45: limits 18, 23, 25, 29.
							if(age<46){
								//age á determinado para achar a mg_ideal
								if(M_G<=18)
									iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_blue));
								else
									if(M_G<=23)
										iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_green));
									else
										if(M_G<=25)
											iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_yellow));
										else
											if(M_G<=29)
												iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_orange));
											else
												iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_red));
							}else{
								// Male, 46 to 55: limits 20, 25, 27, 30.
								if (age<56){
									//age á determinado para achar a mg_ideal
									if(M_G<=20)
										iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_blue));
									else
										if(M_G<=25)
											iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_green));
										else
											if(M_G<=27)
												iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_yellow));
											else
												if(M_G<=30)
													iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_orange));
												else
													iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_red));
								}else{
									// Male, 56 and over: limits 21, 25, 27, 30; 31% is above 30,
									// giving red.
									if(M_G<=21)
										iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_blue));
									else
										if(M_G<=25)
											iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_green));
										else
											if(M_G<=27)
												iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_yellow));
											else
												if(M_G<=30)
													iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_orange));
												else
													iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_red));
								}
							}
						}
					}
				} else{
					// Sexo feminino
					if(age<26){
						//age á determinado para achar a mg_ideal

						if(M_G<=19)
							iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_blue));
						else
							if(M_G<=25)
								iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_green));
							else
								if(M_G<=28)
									iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_yellow));
								else
									if(M_G<=31)
										iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_orange));
									else
										iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_red));
					}else{ 
						// Female, 26 to 35: limits 20, 25, 29, 33.
						if(age<36){
							//age á determinado para achar a mg_ideal
							if(M_G<=20)
								iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_blue));
							else
								if(M_G<=25)
									iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_green));
								else
									if(M_G<=29)
										iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_yellow));
									else
										if(M_G<=33)
											iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_orange));
										else
											iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_red));
						}else{
							// Female, 36 to 45: limits 23, 29, 32, 36.
							if(age<46){
								//age á determinado para achar a mg_ideal
								if(M_G<=23)
									iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_blue));
								else
									if(M_G<=29)
										iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_green));
									else
										if(M_G<=32)
											iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_yellow));
										else
											if(M_G<=36)
												iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_orange));
											else
												iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_red));
							}else{
								// Female, 46 to 55: limits 25, 31, 34, 38. For example, 30% is
								// above 25 and at most 31, so the icon is green.
								if(age<56){
									//age á determinado para achar a mg_ideal
									if(M_G<=25)
										iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_blue));
									else
										if(M_G<=31)
											iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_green));
										else
											if(M_G<=34)
												iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_yellow));
											else
												if(M_G<=38)
													iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_orange));
												else
													iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_red));
								}else{
									// age a partir de 56
									if(M_G<=26)
										iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_blue));
									else
										if(M_G<=32)
											iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_green));
										else
											if(M_G<=35)
												iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_yellow));
											else
												if(M_G<=38)
													iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_orange));
												else
													iconIMC.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_imc_red));
								}
							}
						}
					}
				}
		}
	}

	/**
	 * Compares today's day and month with the stored birth date, which must be "-"-separated with
	 * day first and month second. On a match it shows the celebration background and a greeting
	 * dialog.
	 */
	public void checkBirthdayDateOfUser(){
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM");
			String currentDate = sdf.format(new Date());
			String dbdate = prefs.getString("dataDeNascimento","-");
			String[] currDateSplit = new String[2], userDateSplit = new String[2];
			// If either string lacks '-', both split arrays keep null entries; parseInt then
			// throws and the catch clears the background.
			if(currentDate.contains("-") && dbdate.contains("-")){
				currDateSplit = currentDate.split("-");
				userDateSplit = dbdate.split("-");
			}else{
				linearLayoutBirthday.setBackgroundResource(0);
			}
			// The background is cleared first, so it only shows on a matching day.
			linearLayoutBirthday.setBackgroundResource(0);
			// Index 1 is the month and index 0 the day. The default "-" splits into an empty
			// array, so indexing throws and the catch handles it.
			if(Integer.parseInt(currDateSplit[1]) == Integer.parseInt(userDateSplit[1])) //means month
				if (Integer.parseInt(currDateSplit[0]) == Integer.parseInt(userDateSplit[0])) //means day
				{
					linearLayoutBirthday.setBackgroundResource(R.drawable.background_parabens);
					try {
						this.showAlertDialogMessage(getString(R.string.congrats),getString(R.string.congrats_message1)+"\n\nDemoGym"+getString(R.string.congrats_message2));
					} catch (Exception e) {e.printStackTrace();}
				}
		} catch (Exception ignored) {
			linearLayoutBirthday.setBackgroundResource(0);
		}

	}

	/**
	 * Rebuilds the list for the current letter. For 'Z' it fills the expandable classes list
	 * grouped by weekday. For any other letter it turns each exercise into a ListViewItem with
	 * display text and record fields. In both cases the plain list's adapter is replaced and the
	 * counter refreshed.
	 */
	private void loadListOfExercises(){
		varStatic++;

		items = new ArrayList<>();

		// For 'Z' every entry must be an AulasGrupo, since the loop below casts each one.
		listExercises = planoTreino.receberListaExercicios(plano);
		
		

		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<>();

		List<ListViewItemClasses> listaExercicios1 = new ArrayList<>();
		List<ListViewItemClasses> listaExercicios2 = new ArrayList<>();
		List<ListViewItemClasses> listaExercicios3 = new ArrayList<>();
		List<ListViewItemClasses> listaExercicios4 = new ArrayList<>();
		List<ListViewItemClasses> listaExercicios5 = new ArrayList<>();
		List<ListViewItemClasses> listaExercicios6 = new ArrayList<>();
		List<ListViewItemClasses> listaExercicios7 = new ArrayList<>();
		
		// Day numbers 0 to 6 map to Monday through Sunday; classes with any other number are left
		// out.
		if(plano == 'Z'){
			for(int i=0; i<listExercises.size(); i++){
				AulasGrupo aula = (AulasGrupo)listExercises.get(i);
				// A day's header is added the first time one of its classes appears. Headers
				// therefore follow the order of first appearance, not weekday order.
				if(Integer.parseInt(aula.getdiaSemana()) == 0){
					boolean exist = false;
					for(String x:listDataHeader)
						if(x.equals("Segunda-Feira"))
							exist=true;
					if(exist==false)
						listDataHeader.add("Segunda-Feira");

					listaExercicios1.add(new ListViewItemClasses(aula.getdiaSemana(),
							aula.getHora(),
							aula.getNome(),
							aula.getDuracao(),
							aula.getGastoCalorico(),
							aula.getLocalAtividade(),
							aula.getNickname(),
							aula.getNumFuncionario(),
							aula.getFigura(),
							aula.getDescricaoBreve(),
							aula.getCode(),
							aula.getLotacaoTotal(),
							aula.getObservacoes()));
					// Putting the same list again on each class is harmless, because the key and
					// the list object stay the same.
					listDataChild.put("Segunda-Feira", listaExercicios1);
				}
				else if(Integer.parseInt(aula.getdiaSemana()) == 1){
					boolean exist = false;
					for(String x:listDataHeader)
						if(x.equals("Terça-Feira"))
							exist=true;
					if(exist==false)
						listDataHeader.add("Terça-Feira");

					listaExercicios2.add(new ListViewItemClasses(aula.getdiaSemana(),
							aula.getHora(),
							aula.getNome(),
							aula.getDuracao(),
							aula.getGastoCalorico(),
							aula.getLocalAtividade(),
							aula.getNickname(),
							aula.getNumFuncionario(),
							aula.getFigura(),
							aula.getDescricaoBreve(),
							aula.getCode(),
							aula.getLotacaoTotal(),
							aula.getObservacoes()));
					listDataChild.put("Terça-Feira", listaExercicios2);
				}
				else if(Integer.parseInt(aula.getdiaSemana()) == 2){
					boolean exist = false;
					for(String x:listDataHeader)
						if(x.equals("Quarta-Feira"))
							exist=true;
					if(exist==false)
						listDataHeader.add("Quarta-Feira");

					listaExercicios3.add(new ListViewItemClasses(aula.getdiaSemana(),
							aula.getHora(),
							aula.getNome(),
							aula.getDuracao(),
							aula.getGastoCalorico(),
							aula.getLocalAtividade(),
							aula.getNickname(),
							aula.getNumFuncionario(),
							aula.getFigura(),
							aula.getDescricaoBreve(),
							aula.getCode(),
							aula.getLotacaoTotal(),
							aula.getObservacoes()));
					listDataChild.put("Quarta-Feira", listaExercicios3);
				}
				else if(Integer.parseInt(aula.getdiaSemana()) == 3){
					boolean exist = false;
					for(String x:listDataHeader)
						if(x.equals("Quinta-Feira"))
							exist=true;
					if(exist==false)
						listDataHeader.add("Quinta-Feira");

					listaExercicios4.add(new ListViewItemClasses(aula.getdiaSemana(),
							aula.getHora(),
							aula.getNome(),
							aula.getDuracao(),
							aula.getGastoCalorico(),
							aula.getLocalAtividade(),
							aula.getNickname(),
							aula.getNumFuncionario(),
							aula.getFigura(),
							aula.getDescricaoBreve(),
							aula.getCode(),
							aula.getLotacaoTotal(),
							aula.getObservacoes()));
					listDataChild.put("Quinta-Feira", listaExercicios4);
				}else if(Integer.parseInt(aula.getdiaSemana()) == 4){
					boolean exist = false;
					for(String x:listDataHeader)
						if(x.equals("Sexta-Feira"))
							exist=true;
					if(exist==false)
						listDataHeader.add("Sexta-Feira");

					listaExercicios5.add(new ListViewItemClasses(aula.getdiaSemana(),
							aula.getHora(),
							aula.getNome(),
							aula.getDuracao(),
							aula.getGastoCalorico(),
							aula.getLocalAtividade(),
							aula.getNickname(),
							aula.getNumFuncionario(),
							aula.getFigura(),
							aula.getDescricaoBreve(),
							aula.getCode(),
							aula.getLotacaoTotal(),
							aula.getObservacoes()));
					listDataChild.put("Sexta-Feira", listaExercicios5);
				}else if(Integer.parseInt(aula.getdiaSemana()) == 5){
					boolean exist = false;
					for(String x:listDataHeader)
						if(x.equals("Sábado"))
							exist=true;
					if(exist==false)
						listDataHeader.add("Sábado");

					listaExercicios6.add(new ListViewItemClasses(aula.getdiaSemana(),
							aula.getHora(),
							aula.getNome(),
							aula.getDuracao(),
							aula.getGastoCalorico(),
							aula.getLocalAtividade(),
							aula.getNickname(),
							aula.getNumFuncionario(),
							aula.getFigura(),
							aula.getDescricaoBreve(),
							aula.getCode(),
							aula.getLotacaoTotal(),
							aula.getObservacoes()));
					listDataChild.put("Sábado", listaExercicios6);
				}else if(Integer.parseInt(aula.getdiaSemana()) == 6){
					boolean exist = false;
					for(String x:listDataHeader)
						if(x.equals("Domingo"))
							exist=true;
					if(exist==false)
						listDataHeader.add("Domingo");

					listaExercicios7.add(new ListViewItemClasses(aula.getdiaSemana(),
							aula.getHora(),
							aula.getNome(),
							aula.getDuracao(),
							aula.getGastoCalorico(),
							aula.getLocalAtividade(),
							aula.getNickname(),
							aula.getNumFuncionario(),
							aula.getFigura(),
							aula.getDescricaoBreve(),
							aula.getCode(),
							aula.getLotacaoTotal(),
							aula.getObservacoes()));
					listDataChild.put("Domingo", listaExercicios7);
				}
			}
			// A local adapter shadows the listAdapter field, which stays unset.
			CustomExpandableListViewTrainingClassesAdapter listAdapter = new CustomExpandableListViewTrainingClassesAdapter(this, listDataHeader, listDataChild);
			expandableListExercisesListView.setAdapter(listAdapter);
			// Every day group is opened straight away.
			for(int i=0; i < listAdapter.getGroupCount(); i++)
				expandableListExercisesListView.expandGroup(i);
		} else{
			for(int i=0; i<listExercises.size(); i++){
				SubPlanoTreino ex = listExercises.get(i);
				
				String field0 = "", label0 = "", label1 = "", observacoes = "";
				String[][] labels = null;
				String regcarga="", regrepeticoes="", regreg1="", regreg2="", regreg3="", regreg4="";
				
				// The exercise type is chosen by matching the runtime class's simple name,
				// ignoring case. A type matching none of the four names gets empty text and null
				// labels.
				if(ex.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")){

					// label0 and label1 hold the two text columns. labels holds name/value pairs
					// in the order the pairs are listed below.
					label0 = "Séries: " + ((TreinoFuncional)ex).getSeries();
					label0 += "\nCarga: " + ((TreinoFuncional)ex).getCarga();
					label0 += "\nTempo: " + ((TreinoFuncional)ex).getTempo();
					
					label1 = "Repetições: " + ((TreinoFuncional)ex).getRepeticoes();
					label1 += "\nIntervalo: " + ((TreinoFuncional)ex).getIntervalo();
					
					labels = new String[5][2];
					labels[0][0]="Séries: ";labels[0][1]=((TreinoFuncional)ex).getSeries();
					labels[1][0]="Repetições: ";labels[1][1]=((TreinoFuncional)ex).getRepeticoes();
					labels[2][0]="Carga: ";labels[2][1]=((TreinoFuncional)ex).getCarga();
					labels[3][0]="Intervalo: ";labels[3][1]=((TreinoFuncional)ex).getIntervalo();
					labels[4][0]="Tempo: ";labels[4][1]=((TreinoFuncional)ex).getTempo();
					// Functional training keeps both load and repetition records.
					regcarga = ((TreinoFuncional)ex).getRegCarga();
					regrepeticoes = ((TreinoFuncional)ex).getRegRepeticoes();
				}
				if(ex.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")){

					label0 += "Velocidade: " + ((CardioFitness)ex).getVelocidade();
					label0 += "\nInclinação/Nível: " + ((CardioFitness)ex).getInclinacaoNivel();
					
					label1 += "Tempo: " + ((CardioFitness)ex).getTempo();
					label1 += "\nF.C.: " + ((CardioFitness)ex).getFCT();
					
					labels = new String[4][2];
					labels[0][0]="Velocidade: ";labels[0][1]=((CardioFitness)ex).getVelocidade();
					labels[1][0]="Tempo: ";labels[1][1]=((CardioFitness)ex).getTempo();
					labels[2][0]="Inclinação/Nível: ";labels[2][1]=((CardioFitness)ex).getInclinacaoNivel();
					labels[3][0]="F.C.: ";labels[3][1]=((CardioFitness)ex).getFCT();
					// Cardio keeps distance, heart-rate and calorie records in regreg1, regreg2
					// and regreg3.
					regreg1 = ((CardioFitness)ex).getRegDistancia();
					regreg2 = ((CardioFitness)ex).getRegFrequenciaCardiaca();
					regreg3 = ((CardioFitness)ex).getRegCalorias();
				}
				if(ex.getClass().getSimpleName().equalsIgnoreCase("Musculacao")){

					// The machine number is shown only when it is not "0".
					if(!((Musculacao)ex).getNumeroMaquina().equals("0"))
						field0 = "Máquina Nº: " + ((Musculacao)ex).getNumeroMaquina();
					label0 += "Séries: " + ((Musculacao)ex).getSeries();
					label0 += "\nCarga: " + ((Musculacao)ex).getCarga();
					
					label1 += "Repetições: " + ((Musculacao)ex).getRepeticoes();
					label1 += "\nIntervalo: " + ((Musculacao)ex).getIntervalo();
					
					labels = new String[4][2];
					labels[0][0]="Séries: ";labels[0][1]=((Musculacao)ex).getSeries();
					labels[1][0]="Repetições: ";labels[1][1]=((Musculacao)ex).getRepeticoes();
					labels[2][0]="Carga: ";labels[2][1]=((Musculacao)ex).getCarga();
					labels[3][0]="Intervalo: ";labels[3][1]=((Musculacao)ex).getIntervalo();
					regcarga = ((Musculacao)ex).getRegCarga();
					// Strength training keeps the load record and the RM load record (regreg4).
					regreg4 = ((Musculacao)ex).getRegCargaRM();
				}
				if(ex.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")){

					label0 += "Séries: " + ((Alongamentos)ex).getSeries();
					label1 += "Tempo: " + ((Alongamentos)ex).getTempo();
					labels = new String[2][2];
					labels[0][0]="Séries: ";labels[0][1]=((Alongamentos)ex).getSeries();
					labels[1][0]="Tempo: ";labels[1][1]=((Alongamentos)ex).getTempo();
				}
				// An empty note or a lone "-" counts as no note.
				if(ex.getObservacoes().isEmpty() || ex.getObservacoes().equalsIgnoreCase("-")){
					observacoes = "";
				}else{
					observacoes += ex.getObservacoes();
				}
				// The record values are passed by position. regreg4 fills regCargaRMM, regreg1
				// regDistanciaC, regreg3 regCaloriasC and regreg2 regFrequenciaCardiacaC, so this
				// order must follow the constructor, not the local names.
				ListViewItem item = new ListViewItem(ex.getImageExercise(), ex.getNome(), field0, label0, label1, observacoes, ex.getSequencia(), ex.getClass().getSimpleName(), ex.getPlano(), regcarga, regrepeticoes, regreg4, regreg1, regreg3, regreg2, ex.getLastRecord());
				item.labels = labels;
				item.videoLink = ex.getVideo();
				item.finalizado = ex.getFinalizado();
				item.datafinalizado = ex.getDatafinalizado();
				item.subPlanoTreino = ex;
				items.add(item);

				// When the exercise image is still missing, an observer swaps it into the row once
				// the exercise notifies.
				if(ex.getImageExercise() == null){
					ex.addObserver(new ExercicioObserver(ex));
				}
			}
		}

		// Built in both branches, so in the classes view the plain list gets an empty adapter and
		// the counter shows 0/0.
		adapter = new CustomListViewExercisesAdapter(this, items, id_planoTreino, Integer.parseInt(numSocio));
		listViewExercises.setAdapter(adapter);

		updateFinalizados();
		listViewExercises.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> a, View v, int sequencia, long id) {

				RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.itemRelativeLayoutExercisesClosed);
				// Clicks on a row whose closed overlay is visible are ignored.
				if(rl.getVisibility() == View.VISIBLE){ return; }
				final TextView sequence = (TextView) v.findViewById(R.id.itemTextViewSequence);
				// The sequence and type are read from the row's text views and passed, with the
				// letter and plan id, to the main exercise screen.
				String resultFromExercises = sequence.getText().toString();
				final TextView typePlan = (TextView) v.findViewById(R.id.itemTextViewTypePlan);

				String resultTypePlan = typePlan.getText().toString();
				Intent MainIntent = new Intent(getApplicationContext(), VirtualGymMainActivity.class);
				MainIntent.putExtra("numSocio", numSocio);
				MainIntent.putExtra("resultTypePlan", resultTypePlan);
				MainIntent.putExtra("resultFromExercises", resultFromExercises);
				MainIntent.putExtra("resultPlan", plano);
				MainIntent.putExtra("id_planoTreino", id_planoTreino);
				startActivity(MainIntent);
			}
		});
	}

	@Override
	public void updateFinalizados(){
		nFinalizados = 0;
		nTotal = 0;
		for(ListViewItem item : items){
			if(item.finalizado) nFinalizados++;
			nTotal++;
		}
		exerciciosFinalizadosTextView.setText("Exercícios finalizados: "+nFinalizados+"/"+nTotal);
	}

	/**
	 * A letter that is no longer open shows only the new-training action; an open one shows only
	 * the finish action.
	 */
	public void updateFinalize() {
		if(isFinalize()){
			novoTreinoTextView.setVisibility(View.VISIBLE);
			finalizarTreinoTextView.setVisibility(View.GONE);
		}else{
			novoTreinoTextView.setVisibility(View.GONE);
			finalizarTreinoTextView.setVisibility(View.VISIBLE);
		}
	}

	public boolean isFinalize(){
		// The letter is compared as a one-character string against the loader's static list of
		// open plan letters.
		return !TrainingPlanLoader.openPlans.contains(String.valueOf(plano));
	}

	@Override
	public void registTrainingData(ListViewItem item) {
		Intent dataIntent = new Intent(getApplicationContext(), VirtualGymInsertDataActivity.class);
		dataIntent.putExtra("nomeExercicio", item.title);
		dataIntent.putExtra("id_planoTreino", id_planoTreino);
		String idExercicio = planoTreino.receberIdExerciciosPorNome(item.title);
		if(idExercicio != null){
			dataIntent.putExtra("idExercicio", idExercicio);
		}
		dataIntent.putExtra("numSocio", numSocio);

		switch(item.typePlan){
			case "Musculacao":
				dataIntent.putExtra("tipoPlanoTreino", "MUSCULAÇÃO");
				break;
			case "CardioFitness":
				dataIntent.putExtra("tipoPlanoTreino", "CARDIO FITNESS");
				break;
			case "TreinoFuncional":
				dataIntent.putExtra("tipoPlanoTreino", "TREINO FUNCIONAL");
				break;
			default: return;
		}
		char plan = item.plano;
		String sequence = item.sequence;
		dataIntent.putExtra("plano", plan);
		dataIntent.putExtra("sequence", sequence);
		// Request code 1 lets onActivityResult redraw the rows after a save.
		startActivityForResult(dataIntent,1);
	}

	/**
	 * Data entry answers RESULT_OK once a value was saved. It updates the exercise's last records
	 * in place, so the rows only need redrawing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==1 && resultCode==RESULT_OK && adapter!=null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void showAlertDialogMessage(String title, String message) {
		android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		android.app.AlertDialog alert = alertDialog.create();
		alert.show();
	}

	@Override
	public ArrayList<String> getOpenPlans() {
		// Returns the loader's static list itself, so the adapter and this screen see the same
		// open plans.
		return TrainingPlanLoader.openPlans;
	}

	@Override
	public void onTokenChange(Integer tokenStatusCode) {
		if (tokenStatusCode==1) {
			if(requestToReload!=null){
				if(requestToReload==1) startTrainingPlanRequest();
				if(requestToReload==2) finalizeTrainingPlanRequestAux();
				if(requestToReload==3) getPreview();
			}
			requestToReload = null;
		} else {
			ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
			getSharedPreferences("com.ovg_manager", MODE_PRIVATE).edit().remove("password").commit();
			Intent cameIntent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
			cameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(cameIntent);
			finish();
		}
	}


	/*VARIÁVEIS PARA AS AULAS*/
	HashMap<String, List<ListViewItemClasses>> listDataChild;
	List<String> listDataHeader;

	/**
	 * Watches one exercise whose image was missing when the list was built. On any notification it
	 * copies the exercise's current image into every row titled with its name and redraws the
	 * list.
	 */
	public class ExercicioObserver implements Observer{
		private SubPlanoTreino obj;
		ExercicioObserver(SubPlanoTreino obj){
			this.obj=obj;
		}

		@Override
		public void update(Observable o, Object arg) {
			for(ListViewItem item : items){
				if(item.title.equals(obj.getNome())){
					item.image = obj.getImageExercise();
				}
			}

			// adapter refers to the latest adapter, so a late notification redraws the list
			// currently shown.
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	/*
	SubClasses ListViewItemClasses
		diaSemana - gastoCalorico - descricao_breve - localAtividade -
		descricaoAula - observacoes - hora - code - duracao - nickname -
		numFuncionario - nome_imagem - lotacaoTotal -
		construtor
	*/
	public static class ListViewItemClasses {
		String      diaSemana,          gastoCalorico,      descricao_breve;
		public String      localAtividade, descricaoAula,      observacoes,        hora,
					code,               duracao,            nickname,           numFuncionario,
					videoLink;
			String  nome_imagem,        lotacaoTotal;

		/**
		 * The parameter order differs from the field layout. loadListOfExercises passes the class
		 * name as descricaoAula and the picture as nome_imagem.
		 */
		ListViewItemClasses( String diaSemana, String hora, String descricaoAula, String duracao, String gastoCalorico,
							 String localAtividade, String nickname, String numFuncionario, String nome_imagem, String descricao_breve,
							 String code, String lotacaoTotal, String observacoes)
		{
			this.hora = hora;
			this.nickname = nickname;
			this.numFuncionario = numFuncionario;
			this.duracao = duracao;
			this.localAtividade = localAtividade;
			this.diaSemana = diaSemana;
			this.gastoCalorico = gastoCalorico;
			this.descricao_breve = descricao_breve;
			this.code = code;
			this.lotacaoTotal = lotacaoTotal;
			this.descricaoAula = descricaoAula;
			this.nome_imagem = nome_imagem;
			this.observacoes = observacoes;
		}
	}



	/* SubClasse ListViewItem
		Objeto guarda um exercício do plano de treino
	*/
	public static class ListViewItem {
		public Bitmap        image;
		/**
		 * camposLeft and camposRight receive the two text columns built as label0 and label1.
		 */
		public String        title, camposLeft, camposRight;
		public String        observacoes;
		public String        maquina;
		public String        sequence;
		public String        typePlan;
		public char          plano;

		/**
		 * Record values by exercise type: load for strength and functional, repetitions for
		 * functional, distance, calories and heart rate for cardio, and RM load for strength. Each
		 * is an empty string when the type does not use it.
		 */
		public String regCarga, regRepeticoesTF, regDistanciaC, regCaloriasC, regFrequenciaCardiacaC, regCargaRMM;
		/**
		 * Read by updateFinalizados to count finished rows.
		 */
		public Boolean finalizado;
		public Date datafinalizado;
		/**
		 * Name/value pairs for the row: five for functional, four for cardio and strength, two for
		 * stretching.
		 */
		public String[][] labels;
		public ArrayList<SubPlanoTreino.Record> lastRecord;
		/**
		 * The exercise the row was built from.
		 */
		public SubPlanoTreino subPlanoTreino;
		public String videoLink;

		public ListViewItem(Bitmap image, String title, String maquina, String camposLeft, String camposRight,
							String observacoes, String sequence, String typePlan, char plano, String regCarga,
							String regRepeticoesTF, String regCargaRMM, String regDistanciaC, String regCaloriasC, String regFrequenciaCardiacaC,
							ArrayList<SubPlanoTreino.Record> lastRecord)
		{
			this.image = image;
			this.title = title;
			this.maquina = maquina;
			this.camposLeft = camposLeft;
			this.camposRight = camposRight;
			this.observacoes  = observacoes;
			this.sequence = sequence;
			this.typePlan = typePlan;
			this.plano = plano;

			this.regCarga = regCarga;
			this.regRepeticoesTF = regRepeticoesTF;
			this.regDistanciaC = regDistanciaC;
			this.regCaloriasC = regCaloriasC;
			this.regFrequenciaCardiacaC = regFrequenciaCardiacaC;
			this.regCargaRMM = regCargaRMM;

			this.lastRecord = lastRecord;
		}
	}
}
