/*
 * Records a measured value (an "evolution") for one exercise of a training plan, shows the
 * member's history for the chosen parameter, and also edits or deletes history entries and runs a
 * countdown timer. onCreate reads the intent extras, picks the evolution list for the plan type
 * from the ListaPlanoTreino singleton, fills parallel choice lists, sets up the timer from the
 * cached exercise and loads the history for the first parameter. Insert, update and delete go
 * through RestClient; a response whose "status" lies outside 200–299 stores a replay code in
 * requestToReload, registers this screen as a TokenObserver and asks AccessTokenUtilities for a
 * new token, and onTokenChange then repeats the call. Timer state is shared with
 * CountdownTimerService through its static fields and comes back as local "time_info" broadcasts.
 */
package com.syrevan.EVOCHealthClub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.CardioFitness;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.CountdownTimerService;
import com.syrevan.EVOCHealthClub.library.CustomListViewHistoricByParameter;
import com.syrevan.EVOCHealthClub.library.EvolucaosPlanoTreino;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.Musculacao;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.SubPlanoTreino;
import com.syrevan.EVOCHealthClub.library.TreinoFuncional;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// <summary>
// Ecra que permite inserir um registo na aplicacao.
// </summary>
public class VirtualGymInsertDataActivity extends AppCompatActivity implements View.OnTouchListener, TokenObserver
{	 	 
	// Objetos da classe
	private EditText editTextValor;
	
	/**
	 * Acts as a selector: its text is the chosen parameter's description, and
	 * inserirEvolucoesTreinoServidor compares that text with "F.C. Máx" for the heart-rate limit.
	 */
	private Button spinnerTipoValor;
	
	private TextView nomeExercicio;
		
	private String repeticoes;
	
	private String cargaTF;
	
	private String cargaM;
	
	private String cargaRM;
	
	private String distancia;
	
	private String calorias;
	
	private String freq_cardiaca;
	
	private ImageView imagemExercicio;
	
	private ImageView imageViewPlay;

	private LinearLayout linearLayoutTimer;
	
	/**
	 * Plan letter from the intent extras; sent as the "plano" field and matched against the
	 * listOfPlans entries in isFinalize.
	 */
	private char plano;
	
	private String sequence;
	
	private String idExercicio;
		
	private String numSocio;
	
	private String tipoPlanoTreino;
			
	/**
	 * Only one of the three exercise fields is set by configLayout, chosen by tipoPlanoTreino; the
	 * save, update and delete handlers edit its last-record list.
	 */
	private Musculacao exercicioM;

	private TreinoFuncional exercicioTF;

	private CardioFitness exercicioC;

	/**
	 * Header entries filled by preencherArrayValores.
	 */
	private ArrayList<classeTreinoFuncional> arrayValoresTreinoFuncional;

	private ArrayList<classeMusculacao> arrayValoresMusc;

	private ArrayList<classeCardio> arrayValoresCardio;

	/**
	 * Kept in the same order as spinnerEscolhasId and spinnerEscolhasDesc, so one index
	 * (currentIndex) selects the same parameter in all three lists.
	 */
	ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinos;
	
	ArrayList<Integer> spinnerEscolhasId;
	
	ArrayList<String> spinnerEscolhasDesc;

	ListaPlanoTreino planoTreino=ListaPlanoTreino.getSingletonInstance();

	private ListView listViewHistoricByParameter;

	private CustomListViewHistoricByParameter adapter;

	private Button buttonDuration;

	private Button buttonRest;

	private TextView textViewTimer;

	/**
	 * Filled with extras.getInt, which yields 0 when the extra is absent; only forwarded to the
	 * charts screen.
	 */
	private Integer idPlanoTreino = null;

	/**
	 * Rebuilt on each history load in server order; deleteRegisteredData treats index 0 as the
	 * entry that feeds the cached last value and index 1 as the one before it.
	 */
	private List<ListViewItem> items;

	private ProgressDialog progressDialog;

	/**
	 * The fields from here to tipoTreinoToReload hold the arguments of a request waiting for a new
	 * token, so onTokenChange can repeat it.
	 */
	private String idRegistoToReload;

	private String valueToReload;

	private RelativeLayout linearLayoutInsertData;

	private Subject mAccessTokenUtilities;

	/**
	 * Replay code set before a token refresh: 1 history load, 2 insert, 3 update, 5 delete; null
	 * when nothing is pending.
	 */
	private Integer requestToReload = null;

	private String tipoToReload;

	private String tipoTreinoToReload;

	/**
	 * isPaused and isCanceled move together: both true means the play icon shows and a tap on it
	 * starts the service.
	 */
	private boolean isPaused = true;

	private boolean isCanceled = true;

	private long reminingTime = 0;

	private TimerStatusReceiver receiver;

	/**
	 * Seconds the timer restarts from; set by selectChangeTimer to tempo or intervalo.
	 */
	private int initTime = 0;

	private int error = 0;

	/**
	 * Index of the chosen parameter in the three parallel lists; 0 after
	 * escolherPrimeiroTipoValor.
	 */
	Integer currentIndex = 0;

	/**
	 * Validation pattern of the chosen parameter; escolherPrimeiroTipoValor sets it during
	 * onCreate, before any value can be saved.
	 */
	String regex = "";

	String resposta = "";

	/**
	 * tempo and intervalo are read from the cached exercise in configLayout and become 0 when the
	 * value is missing or not an integer.
	 */
	int tempo = 0;

	int intervalo = 0;

	CountDownTimer timer;

	/**
	 * When true, startService resets the service's seconds to initTime and stopService puts
	 * initTime back on the display; a pause sets it false so the count resumes.
	 */
	boolean isStopped = true;

	String label = "";

	/**
	 * Receives the service's "time_info" broadcasts and mirrors them on this screen's timer.
	 */
	private class TimerStatusReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{

		if (intent != null && intent.getAction().equals("time_info"))
		{
			if (intent.hasExtra("VALUE"))
			{

				// Any VALUE other than "STOPPED" is a tick; after it the method returns, so only
				// "STOPPED" reaches stopService below.
				if (!intent.getStringExtra("VALUE").equals("STOPPED"))
				{
					// The service's static fields may belong to another exercise's screen, so
					// ticks are shown only when its plan type and exercise id match this screen's.
					if (CountdownTimerService.tipoPlanoTreino.equals(tipoPlanoTreino) && CountdownTimerService.idExercicio.equals(idExercicio))
					{

						// Marks the count as running, so a later duration or rest switch resets
						// the display; the play handler clears it again before pausing.
						isStopped = true;

						imageViewPlay.setBackgroundResource(R.drawable.pause);

						isPaused = false;

						isCanceled = false;

						textViewTimer.setText(intent.getStringExtra("VALUE"));
					}

					return;
				}

				// "STOPPED" resets the icon and flags and, while isStopped is true, shows initTime
				// again.
				stopService();
			}
		}
	}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);

		setContentView(R.layout.insert_data);

		receiver = new TimerStatusReceiver();

		// Reread here because the field initialiser runs only once, when the activity object is
		// created.
		planoTreino=ListaPlanoTreino.getSingletonInstance();
		
		arrayValoresCardio=new ArrayList<classeCardio>();

		arrayValoresMusc=new ArrayList<classeMusculacao>();

		arrayValoresTreinoFuncional=new ArrayList<classeTreinoFuncional>();	
		
		// finish() only schedules closing, so the rest of onCreate still runs for an empty plan
		// list.
		if (planoTreino.receberTamanho()==0)
			finish();

		// Screens of size class LARGE or above are locked to landscape and all smaller ones to
		// portrait.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Binds the view fields; each view access below, starting with nomeExercicio, needs it
		// first.
		importarAssets();
		
		Bundle extras = getIntent().getExtras();
		
		nomeExercicio.setText(extras.getString("nomeExercicio"));

		idExercicio = extras.getString("idExercicio");
		
		tipoPlanoTreino = extras.getString("tipoPlanoTreino");
		
		numSocio = extras.getString("numSocio");
		
		idPlanoTreino = extras.getInt("id_planoTreino");
		
		spinnerEscolhasId=new ArrayList<>();
		
		spinnerEscolhasDesc=new ArrayList<>();
		
		// The key in getEvolucoesPlanoTreino() is the group id: functional training 1, cardio 2,
		// strength 3. The save handlers map the group id to the cached exercise the same way.
		if (tipoPlanoTreino.equals("TREINO FUNCIONAL")){
			evolucaosPlanoTreinos=(ArrayList<EvolucaosPlanoTreino>) planoTreino.getEvolucoesPlanoTreino().get(1);
		} else if (tipoPlanoTreino.equals("MUSCULAÇÃO")){
			evolucaosPlanoTreinos=(ArrayList<EvolucaosPlanoTreino>) planoTreino.getEvolucoesPlanoTreino().get(3);
		} else if (tipoPlanoTreino.equals("CARDIO FITNESS")){
			evolucaosPlanoTreinos=(ArrayList<EvolucaosPlanoTreino>) planoTreino.getEvolucoesPlanoTreino().get(2);
		}
		
		// Fills the id and description lists in the evolution list's order. With no evolutions (or
		// an unknown plan type) the screen closes and returns before any listener or receiver is
		// set up.
		if (evolucaosPlanoTreinos!=null && !evolucaosPlanoTreinos.isEmpty()){
			for (EvolucaosPlanoTreino evolucaosPlanoTreino:evolucaosPlanoTreinos){
				spinnerEscolhasId.add(evolucaosPlanoTreino.idRelacaoEvolucaoGruposTreino);
				spinnerEscolhasDesc.add(evolucaosPlanoTreino.descricaoEvolucao);
			}
		} else {
			finish();
			return;
		}
		
		// getChar yields the zero character when the extra is absent.
		plano = extras.getChar("plano");

		sequence = extras.getString("sequence");

		// Picks the cached exercise by its sequence code and sets up the timer; no header bitmap
		// is passed.
		configLayout(sequence, null);

		// Relies on the list check above, since it reads entry 0.
		escolherPrimeiroTipoValor();
		
		imagemExercicio.setImageBitmap(null);

		spinnerTipoValor.setOnClickListener(new View.OnClickListener() 
	    {
				@Override
				public void onClick(View v)
				{
					escolherTipoValor();
				}
			});

		// A tap on the background layout hides the soft keyboard.
		linearLayoutInsertData.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideSoftKeyboard(VirtualGymInsertDataActivity.this);
			}
		});

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getSupportActionBar().setTitle(R.string.insert_exerciises);	

		// Paired with the unregister call in onDestroy, so ticks reach this screen only while it
		// exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter("time_info"));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/// <summary>
	// Funcao que importa os assets que estao na vista.
	// </summary>	
	public void importarAssets()
	{
        nomeExercicio=(TextView)findViewById(R.id.TextViewNomeExercicio);
        imagemExercicio=(ImageView)findViewById(R.id.imageViewexErcicio);
		spinnerTipoValor=(Button)findViewById(R.id.spinnerTipoValor);
		editTextValor=(EditText)findViewById(R.id.editTextValor);
		linearLayoutTimer = (LinearLayout) findViewById(R.id.linearLayoutTimer);
		buttonRest = (Button) findViewById(R.id.buttonRest);
		buttonDuration = (Button) findViewById(R.id.buttonDuration);
		textViewTimer = (TextView) findViewById(R.id.textViewTimer);
		imageViewPlay = (ImageView) findViewById(R.id.imageViewPlay);
		listViewHistoricByParameter = (ListView) findViewById(R.id.listViewHistoricByParameter);
		linearLayoutInsertData = (RelativeLayout) findViewById(R.id.linearLayoutInsertData);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}
	
	/**
	 * Touches not taken by a child view hide the keyboard and then get the default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		hideSoftKeyboard(VirtualGymInsertDataActivity.this);
		
		return super.onTouchEvent(event);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		// The action-bar home arrow closes the screen; the item is still passed on to super.
		if (item.getItemId() == android.R.id.home) 
		{
	        finish();
	    }
		 
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		finish();
	}
	
	/// <summary>
	// Funcao que coloca os cabecalhos na lista dos exercicios realizados.
	// </summary>	
	// <param name="tipo">
	// Tipo de treino (musculacao, treino funcional ou cardio fitness).
	// </param>
	public void preencherArrayValores(String tipo)
	{
		// Builds the header entries for the given plan type; any type other than the first two is
		// treated as cardio. For functional training "Carga" (id 2) is added before "Repetições"
		// (id 1), so list order differs from id order. Exceptions are ignored.
		try
		{
			if (tipo.equals("TREINO FUNCIONAL"))
			{								
				classeTreinoFuncional classesTF=new classeTreinoFuncional("Repetições", "Reps", "1");
				
				classeTreinoFuncional classesTFCarga=new classeTreinoFuncional("Carga", "Kg", "2");
				
				arrayValoresTreinoFuncional.add(classesTFCarga);
				
				arrayValoresTreinoFuncional.add(classesTF);
			}
			else if (tipo.equals("MUSCULAÇÃO"))
			{
				classeMusculacao classesMusc=new classeMusculacao("Carga", "Kg", "1");
				
				classeMusculacao classesMuscCargaRM=new classeMusculacao("Carga(RM)", "Kg", "2");
				
				arrayValoresMusc.add(classesMusc);
				
				arrayValoresMusc.add(classesMuscCargaRM);
			}
			else
			{
				classeCardio classesCardio=new classeCardio("Distância", "Km", "1");
				
				classeCardio classeCalorias=new classeCardio("Calorias", "Kcal", "2");
				
				classeCardio classeFrequencia=new classeCardio("F.C. Máx", "Bpm", "3");
				
				arrayValoresCardio.add(classesCardio);
				
				arrayValoresCardio.add(classeCalorias);
				
				arrayValoresCardio.add(classeFrequencia);
			}
		}
		catch(Exception e) {}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returning true consumes the touch, so the view gets no further handling of it.
		hideSoftKeyboard(VirtualGymInsertDataActivity.this);

		return true;
	}	
	
	/// <summary>
	// Funcao que mostra um dialog com a lista de tipos de valor disponiveis para escolher.
	// </summary>	
	public void escolherTipoValor()
	{
		// The dialog lists spinnerEscolhasDesc; the tapped position is used as an index into all
		// three parallel lists.
		AlertDialog.Builder builder=new AlertDialog.Builder(VirtualGymInsertDataActivity.this);

		builder.setTitle(R.string.VirtualGymInsertDataActivity_1).setItems(spinnerEscolhasDesc.toArray(new CharSequence[spinnerEscolhasDesc.size()]),	
			 new DialogInterface.OnClickListener()
	         {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which)
	        		{	        			
	        			// Changing the index changes the pattern, the hint and the history shown,
	        			// so all three are refreshed together.
	        			currentIndex = which;

	        			spinnerTipoValor.setText(spinnerEscolhasDesc.get(currentIndex));
	        			
	        			regex = evolucaosPlanoTreinos.get(currentIndex).regex;

						editTextValor.setHint(evolucaosPlanoTreinos.get(currentIndex).abreviatura);

						loadHistoryByParameter();
	        		}
	         });
		
		AlertDialog alert=builder.create();
		
		alert.show();	
	}

	/**
	 * Same steps as a dialog choice for index 0; run once at start, when the evolution list is
	 * known to be non-empty.
	 */
	public void escolherPrimeiroTipoValor()
	{
		currentIndex   = 0;

		spinnerTipoValor.setText(spinnerEscolhasDesc.get(currentIndex));

		regex = evolucaosPlanoTreinos.get(currentIndex).regex;

		editTextValor.setHint(evolucaosPlanoTreinos.get(currentIndex).abreviatura);

		loadHistoryByParameter();
	}

	public void loadHistoryByParameter()
	{
		try
		{
			// Each load replaces progressDialog, which the callbacks and the token refresh
			// dismiss; a failure to show it is ignored.
			progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymInsertDataActivity_2));
		}
		catch(Exception e) {}

		RequestParams params = new RequestParams();

		params.put("fk_numSocio", numSocio);

		// The request is keyed by the member, the group id and relation id of the chosen
		// parameter, and the exercise.
		params.put("type",evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino);

		params.put("fk_idRelacaoEvolucaoGruposTreino",spinnerEscolhasId.get(currentIndex) );

		params.put("fk_idMaq", idExercicio);

		params.put("newVersion", 1);

		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

		// Falls back to the literal "accessToken" when no token is stored; the value goes into
		// RestClient's static field before the request.
		RestClient.currentToken = prefs.getString("accessToken", "accessToken");

		RestClient.get("api.php?method=getHistoricOfEvolutionsByParameterNew", params,
				new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{

				items=new ArrayList<ListViewItem>();

				String result = "";

				try
				{
					// If decoding fails, result stays empty and the JSON parse below throws.
					result = new String(response, "UTF-8");
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}

				try
				{
					final JSONObject jsonObject = new JSONObject(result);

					if (jsonObject.has("status"))
					{
						// A status outside 200–299 is handled as a token problem: code 1 and the
						// plan and group type are saved, and the call is repeated from
						// onTokenChange once a new token arrives. The return leaves the dialog to
						// the token flow.
						if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)
						{
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();

							mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);

							requestToReload = 1;

							tipoTreinoToReload = tipoPlanoTreino;

							tipoToReload = String.valueOf(evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino);

							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this, getApplicationContext(), progressDialog);

							return;
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				items=new ArrayList<ListViewItem>();

				try
				{
					JSONObject jsonObject = new JSONObject(result);

					// A flag of 0 hides the list and shows a toast; 1 rebuilds the list. Any other
					// value changes nothing on screen.
					if (Integer.parseInt(jsonObject.getString("successGetHistoricOfEvolutionsByParameter")) == 0)
					{
						if (progressDialog != null)
							progressDialog.dismiss();

						listViewHistoricByParameter.setVisibility(View.INVISIBLE);

						Toast toast = Toast.makeText(getBaseContext(), getString(R.string.no_comunication_message), Toast.LENGTH_LONG);
						toast.show();

					}
					else if (Integer.parseInt(jsonObject.getString("successGetHistoricOfEvolutionsByParameter")) == 1)
					{
						listViewHistoricByParameter.setVisibility(View.VISIBLE);

						JSONObject jsonObject2 = new JSONObject(result);

						JSONArray jsonArray = jsonObject2.getJSONArray("getHistoricOfEvolutionsByParameter");

						for (int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject jsonObjectArray = jsonArray.getJSONObject(i);

							String idRegisto, valorRegisto, unidadeRegisto, dataRegisto;

							idRegisto = jsonObjectArray.getString("id");

							valorRegisto = jsonObjectArray.getString("valor");

							dataRegisto = jsonObjectArray.getString("data");

							unidadeRegisto = jsonObjectArray.getString("unidade");

							ListViewItem listViewItem = new ListViewItem(idRegisto, valorRegisto, dataRegisto, unidadeRegisto);

							// The string "null" (a JSON null read with getString) becomes 0;
							// otherwise the number is parsed, so "17" gives 17.
							listViewItem.numFuncionario = (jsonObjectArray.getString("fk_numFuncionario").equals("null"))?0:Integer.parseInt(jsonObjectArray.getString("fk_numFuncionario"));

							items.add(listViewItem);

						}

						// A new adapter over the new items replaces the old one on every load.
						adapter = new CustomListViewHistoricByParameter(VirtualGymInsertDataActivity.this, items);

						listViewHistoricByParameter.setAdapter(adapter);


						try
						{
							if (progressDialog != null)
								progressDialog.dismiss();
						}
						catch(Exception e) {}

					}
				}
				catch (JSONException e)
				{
					// Reached for malformed JSON or a missing key such as the success flag or an
					// item field.
					progressDialog.dismiss();

					listViewHistoricByParameter.setVisibility(View.INVISIBLE);

					Toast toast = Toast.makeText(getBaseContext(), R.string.VirtualGymInsertDataActivity_3, Toast.LENGTH_LONG);

					toast.show();

					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) 
			{ 		
				// Network or HTTP failure: the dialog closes and the list is hidden.
				progressDialog.dismiss();

				listViewHistoricByParameter.setVisibility(View.INVISIBLE);

				Toast toast = Toast.makeText(getBaseContext(), getString(R.string.no_comunication_message), Toast.LENGTH_LONG);
				toast.show();
			}
		});

	}

	public void openChartsEvolution(View v)
	{
		// Hands the exercise name, id, member, plan type and plan id to the charts screen; the
		// exercise id goes under "idExe".
		Intent intent=new Intent(getApplicationContext(), VirtualGymChartsEvolutionActivity.class);

		intent.putExtra("nomeExercicio",nomeExercicio.getText().toString());

		intent.putExtra("idExe", idExercicio);

		intent.putExtra("numSocio", numSocio);

		intent.putExtra("tipoPlanoTreino",tipoPlanoTreino);

		intent.putExtra("idPlanoTreino",idPlanoTreino);

		startActivity(intent);

	}


	/**
	 * Este método valida o valor introduzido e insere os dados no servidor.
	 * 
	 */

	public void inserirEvolucoesTreinoServidor(View v)
	{

		// An empty field stops here with a short toast.
		if (editTextValor.length()==0)
		{
			Toast toast=Toast.makeText(this,R.string.VirtualGymInsertDataActivity_4, Toast.LENGTH_SHORT);

			toast.show();

			return;
		}
		else if (editTextValor.length()!=0 &&
				 spinnerTipoValor.getText().toString().equals("F.C. Máx") &&
				 Float.parseFloat(editTextValor.getText().toString())>220)
		{
			Toast toast=Toast.makeText(this,R.string.VirtualGymInsertDataActivity_5, Toast.LENGTH_SHORT);

			toast.show();

			return;
		}
		else if (editTextValor.length()!=0 &&
				 spinnerTipoValor.getText().toString().equals("F.C. Máx") && 
				 Float.parseFloat(editTextValor.getText().toString())>1000)
		{
			Toast toast=Toast.makeText(this,R.string.VirtualGymInsertDataActivity_6, Toast.LENGTH_SHORT);

			toast.show();
		}


		// When the plan counts as finished, a dialog built from two strings formatted with the
		// plan letter is shown and nothing is sent.
		if (isFinalize())
        {

            showAlertDialogMessage(String.format(getString(R.string.VirtualGymInsertDataActivity_7), plano), String.format(getString(R.string.VirtualGymInsertDataActivity_8), plano));

            return;
        }

		try
		{
			// The dialog shown here is dismissed by insertRegisteredData on a pattern mismatch, or
			// by its response handlers.
			progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymInsertDataActivity_9));

			insertRegisteredData();

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

    public boolean isFinalize()
    {

        // Reads "listOfPlans", split on ";"; for each entry whose seventh character (index 6)
        // equals plano it loads that plan's exercises, then checks the entries of "PLANO " +
        // plano, also split on ";". Any entry containing "3" or "2" returns true. For plano 'A'
        // the key read is "PLANO A".
        SharedPreferences sharedPreferences = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        ArrayList<String> listPlansIntro = new ArrayList<>(Arrays.asList(sharedPreferences.getString("listOfPlans", "").split(";")));

        for (int i = 0; i < listPlansIntro.size(); i++)
        {

            if (listPlansIntro.get(i).charAt(6) == plano)
            {

                planoTreino.receberExerciciosPorPlano(listPlansIntro.get(i).charAt(6));

                ArrayList<String> planoListPreferences = new ArrayList<String>(Arrays.asList(sharedPreferences.getString("PLANO " + plano, "").split(";")));

                for (String planoPref : planoListPreferences)
                {
                    if (planoPref.contains("3") || planoPref.contains("2"))
                        return true;
                }

            }

        }


        return false;

    }


    public void showAlertDialogMessage(String titulo, String mensagem)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(titulo);
        builder.setMessage(mensagem);

        // The Ok button has no action of its own; the dialog closes on the tap.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Create the AlertDialog
        AlertDialog dialogExit = builder.create();
        // Show alert message
        dialogExit.show();

    }

	/**
	 * Este método insere no servidor o registo do utilizador.
	 * 
	 */

	private void insertRegisteredData() throws JSONException
	{
	    JSONObject jsonObject;

	    int type, fk_idRelacaoEvolucaoGruposTreino;

	    // String.matches needs the whole text to fit the pattern. On a mismatch the message adds a
	    // float or integer hint according to tipoResposta (other types get only the base text) and
	    // the caller's dialog is dismissed.
	    if (!editTextValor.getText().toString().matches(regex))
		{

            StringBuilder stringBuilder = new StringBuilder(getString(R.string.VirtualGymInsertDataActivity_10));

            stringBuilder.append("\n");

            if (evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("FLOAT"))
                stringBuilder.append(getString(R.string.VirtualGymInsertDataActivity_11));
            else if (evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("INT"))
                stringBuilder.append(getString(R.string.VirtualGymInsertDataActivity_12));

			showAlertDialogMessage(getString(R.string.VirtualGymInsertDataActivity_13), stringBuilder.toString());
			
			progressDialog.dismiss();
			
			return;
		}

		jsonObject = new JSONObject();

		hideKeyboard(VirtualGymInsertDataActivity.this);

		// Ler os dados do utilizador que estao no ficheiro.

		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

		// Vamos colocar os valores do objeto.
		jsonObject.put("id_planoTreino", prefs.getString("id_planoTreino",""));
		jsonObject.put("plano",""+plano);
		// Captured before the request because the callback uses them and currentIndex may change
		// while it waits.
		type =    evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino;
		fk_idRelacaoEvolucaoGruposTreino= evolucaosPlanoTreinos.get(currentIndex).idRelacaoEvolucaoGruposTreino;
		jsonObject.put("type",type);
		jsonObject.put("idExercicio",idExercicio);
		jsonObject.put("numSocio", numSocio);
		jsonObject.put("fk_idRelacaoEvolucaoGruposTreino",fk_idRelacaoEvolucaoGruposTreino);
		jsonObject.put("registo", editTextValor.getText().toString());
		jsonObject.put("numFuncionario", prefs.getString("numFuncionario",""));

		// Sent as a UTF-8 JSON body to Constants.BASE_URL, unlike the other calls, which use GET
		// parameters.
		StringEntity entity = new StringEntity(jsonObject.toString(),"UTF-8");

		SharedPreferences prefs2 = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

		RestClient.currentToken = prefs2.getString("accessToken", "accessToken");

		RestClient.postJson(this, Constants.BASE_URL, "api.php?method=addEvolutions",entity, new AsyncHttpResponseHandler()
		{
			
			@Override
		    public void onSuccess(int statusCode, Header[] hs, byte[] response) 
		    {
								
				String result = "";

				try
				{
					result = new String(response, "UTF-8");
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}
				try
				{
					final JSONObject jsonObject = new JSONObject(result);

					if (jsonObject.has("status"))
					{
						// Token problem: code 2 is saved, so onTokenChange calls this method
						// again; it then reads the field and pattern as they are at that time.
						if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)
						{
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();

							mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);

							requestToReload = 2;

							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this, getApplicationContext(), progressDialog);

							return;
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				progressDialog.dismiss();

				try
				{
		    	    JSONObject jsonObject = new JSONObject(result);
		    	    
		    	    // A missing "success" key makes getString throw; the catch only logs, so the
		    	    // field is not cleared and the history is not reloaded.
		    	    if (jsonObject.getString("success")!=null)
					{
		    	    	if (Integer.parseInt(jsonObject.getString("success"))==1)
						{
		    	    		// Shows the saved-message string with the current date and time
		    	    		// appended.
		    	    		showMessage(getString(R.string.VirtualGymInsertDataActivity_14));
		    	    		
		    	    		SubPlanoTreino subPlanoTreino = null;
		    	    		
		    	    		// Group id to cached exercise uses the same mapping as onCreate: 1
		    	    		// functional, 2 cardio, 3 strength.
		    	    		if (type == 1)
							{
								subPlanoTreino = exercicioTF;
							}
		    	    		else if (type == 2)
							{
								subPlanoTreino = exercicioC;
							}
		    	    		else if (type == 3)
							{
								subPlanoTreino = exercicioM;
							}
		    	    		
		    	    		if (subPlanoTreino!=null)
		    	    		{
		    	    			Boolean found = false;

                                // Each cached record of the same parameter gets the new value as
                                // its registo.
                                for (SubPlanoTreino.Record record : subPlanoTreino.getLastRecord())
		    	    			{
		    	    				if (fk_idRelacaoEvolucaoGruposTreino == record.idRelacaoEvolucaoGruposTreino)
		    	    				{
		    	    					record.registo = editTextValor.getText().toString();
		    	    					
		    	    					found = true;
		    	    				}
		    	    			}

		    	    			// With no record for this parameter yet, one is added with the
		    	    			// description, icon and abbreviation of the matching evolution
		    	    			// entry; if none matches, those stay empty strings.
		    	    			if (!found)
								{
									String descricao="";

									String icone="";

									String abreviatura="";


                                    for (EvolucaosPlanoTreino evolucaosPlanoTreino:evolucaosPlanoTreinos)
                                    {
                                        if (fk_idRelacaoEvolucaoGruposTreino == evolucaosPlanoTreino.idRelacaoEvolucaoGruposTreino)
                                        {
											descricao=evolucaosPlanoTreino.descricaoEvolucao;

                                            icone=evolucaosPlanoTreino.iconName;

											abreviatura=evolucaosPlanoTreino.abreviatura;
                                        }
                                    }

									// The exercise id is parsed with Integer.parseInt, so a
									// non-numeric id throws here.
									subPlanoTreino.getLastRecord().add(new SubPlanoTreino.Record(Integer.parseInt(subPlanoTreino.getIdExercicio()), fk_idRelacaoEvolucaoGruposTreino, editTextValor.getText().toString(), type, descricao, icone,abreviatura));
								}
		    	    			
		    	    		}

                            Intent intent = new Intent();

                            // RESULT_OK is set on every successful save so the calling screen can
                            // tell that data changed.
                            setResult(Activity.RESULT_OK, intent);

                            // getJSONArray throws when "goalsReached" is absent; the catch only
                            // logs, skipping the clear and reload below.
                            JSONArray jsonArray = new JSONObject(result).getJSONArray("goalsReached");

                            HashMap<String, String> hashMap = new HashMap<>();

                            if (jsonArray != null)
                            {
                                for (int i=0;i<jsonArray.length();i++)
                                {

                                    JSONObject objectJSON = jsonArray.getJSONObject(i);

                                    String nomeMeta = objectJSON.getString("nomeMeta");

                                    String diffDays = objectJSON.getString("diffDays");

                                    // An empty or "null" day count is read as 0 days.
                                    if (diffDays.length() == 0 || diffDays.equals("null"))

                                        diffDays = "0";

                                    // Keyed by goal name, so a repeated name keeps only its last
                                    // day count.
                                    hashMap.put(nomeMeta, diffDays);

                                }
                            }

                            if (hashMap.size() != 0)
                            {

                                String outputToHandheldMessage = "";

                                // One goal gets the singular header text, more than one the
                                // plural.
                                if (hashMap.size() == 1)
                                    outputToHandheldMessage += getString(R.string.VirtualGymInsertDataActivity_15);
                                else
                                    outputToHandheldMessage += getString(R.string.VirtualGymInsertDataActivity_16);


                                Set<Map.Entry<String, String>> newlyConstructedHashMapCompacted = hashMap.entrySet();

                                for (Map.Entry<String, String> entry : newlyConstructedHashMapCompacted)
                                {

                                    String nomPassadMt = entry.getKey();

                                    String dayAge = entry.getValue();

                                    // Example: two goals with counts "0" and "5" give two lines,
                                    // each starting with "- "; the first uses the resource text
                                    // for 0 days, the second ends " em 5 dia(s).". Line order
                                    // follows HashMap iteration, not the server's order.
                                    if (Integer.parseInt(dayAge) == 0)
                                    {
                                        if (hashMap.size() > 1)
                                            outputToHandheldMessage += "- ";
                                        outputToHandheldMessage += nomPassadMt + getString(R.string.VirtualGymInsertDataActivity_17);

                                    }
                                    else
                                    {
                                        if (hashMap.size() > 1)
                                            outputToHandheldMessage += "- ";
                                        outputToHandheldMessage += nomPassadMt + " em " + dayAge + " dia(s).\n";
                                    }

                                }

                                showAlertDialogMessage(getString(R.string.VirtualGymInsertDataActivity_18), outputToHandheldMessage);

                            }

                        }
		    	    	else
		    	    	{
		    	    		// Any success value other than 1 shows a long toast.
		    	    		Toast toast=Toast.makeText(VirtualGymInsertDataActivity.this,R.string.VirtualGymInsertDataActivity_19, Toast.LENGTH_LONG);
		    	    		
		    	    		toast.show();
		    	    	}


		    	    }

		    	    // Clears the input and reloads the history once the "success" key is present,
		    	    // whatever its value.
		    	    editTextValor.setText("");

		    	    loadHistoryByParameter();

		    	}
				catch (JSONException e)
				{

					e.printStackTrace();

				}


			}
		    
		    @Override
		    public void onFailure(int statusCode, Header[] hs, byte[] response, Throwable error)
		    {
		    		// Network or HTTP failure: toast, then the dialog closes.
		    		Toast toast=Toast.makeText(getBaseContext(),R.string.VirtualGymInsertDataActivity_20, Toast.LENGTH_LONG);
		            
		    		toast.show();
		    		
		    		progressDialog.dismiss();

		    }
		});


	}

	/**
	 * Este método atualiza o valor do registo na bd.
	 * @param idRegisto - Id do registo à qual se pretende editar o valor
	 * @param value - O valor respetivo à edição
	 */
	public void updatRegisteredData(String idRegisto, final String value)
	{
		RequestParams params = new RequestParams();


		// Same validation as insertRegisteredData, applied to the edited value instead of the
		// input field.
		if (!value.matches(regex))
		{

			StringBuilder stringBuilder = new StringBuilder(getString(R.string.VirtualGymInsertDataActivity_10));

			stringBuilder.append("\n");

			if (evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("FLOAT"))
				stringBuilder.append(getString(R.string.VirtualGymInsertDataActivity_11));
			else if (evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("INT"))
				stringBuilder.append(getString(R.string.VirtualGymInsertDataActivity_12));

			showAlertDialogMessage(getString(R.string.VirtualGymInsertDataActivity_13), stringBuilder.toString());

			progressDialog.dismiss();

			return;
		}

		// The server takes the record id as "idRegist" with the new value and the group id.
		params.put("idRegist", idRegisto);

		params.put("value", value);

		// Taken from the current selection and captured for the callback.
		final int type =    evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino;
		final int fk_idRelacaoEvolucaoGruposTreino = evolucaosPlanoTreinos.get(currentIndex).idRelacaoEvolucaoGruposTreino;

		params.put("type", type);

		hideKeyboard(VirtualGymInsertDataActivity.this);

		SharedPreferences prefs2 = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

		RestClient.currentToken = prefs2.getString("accessToken", "accessToken");

		RestClient.get("api.php?method=updateEvolutions", params,
				new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{

				String result = "";

				try
				{
					result = new String(response, "UTF-8");
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}

				try
				{
					final JSONObject jsonObject = new JSONObject(result);

					if (jsonObject.has("status"))
					{
						if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)
						{
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();

							mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);

							// Token problem: code 3 with the id and value saved, so the same
							// update is repeated after the refresh.
							requestToReload = 3;

							idRegistoToReload = idRegisto;

							valueToReload = value;

							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this, getApplicationContext(), progressDialog);

							return;
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				progressDialog.dismiss();

				try
				{
					JSONObject jsonObject = new JSONObject(result);

					// A flag of 0 hides the list with a toast; 1 shows a confirmation, updates the
					// cached last value and reloads the history.
					if (Integer.parseInt(jsonObject.getString("successUpdateEvolutions"))==0)
					{
						if (progressDialog!=null)
							progressDialog.dismiss();

						listViewHistoricByParameter.setVisibility(View.INVISIBLE);

						Toast toast=Toast.makeText(getBaseContext(),getString(R.string.no_comunication_message), Toast.LENGTH_LONG);

						toast.show();
					}
					else if (Integer.parseInt(jsonObject.getString("successUpdateEvolutions"))==1)
					{
						Toast toast=Toast.makeText(getBaseContext(),R.string.VirtualGymInsertDataActivity_21, Toast.LENGTH_LONG);

						toast.show();

						SubPlanoTreino subPlanoTreino = null;

						// Same group id to exercise mapping as in the insert handler.
						if (type == 1)
						{
							subPlanoTreino = exercicioTF;
						}
						else if (type == 2)
						{
							subPlanoTreino = exercicioC;
						}
						else if (type == 3)
						{
							subPlanoTreino = exercicioM;
						}

						if (subPlanoTreino!=null)
						{
							for (SubPlanoTreino.Record record : subPlanoTreino.getLastRecord())
							{
								if (fk_idRelacaoEvolucaoGruposTreino == record.idRelacaoEvolucaoGruposTreino && items.get(0).idRegisto == idRegisto)
								{
									record.registo = value;
								}
							}
						}

						loadHistoryByParameter();

					}

					progressDialog.dismiss();


				}
				catch (JSONException e)
				{

					// Reached for malformed JSON or a missing "successUpdateEvolutions" key.
					progressDialog.dismiss();

					listViewHistoricByParameter.setVisibility(View.INVISIBLE);

					Toast toast=Toast.makeText(getBaseContext(),R.string.VirtualGymInsertDataActivity_22, Toast.LENGTH_LONG);

					toast.show();

					e.printStackTrace();

				}


			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) 
			{
				Toast toast=Toast.makeText(getBaseContext(),R.string.VirtualGymInsertDataActivity_22, Toast.LENGTH_LONG);

				toast.show();

				progressDialog.dismiss();
			}

		});

	}

	
	/**
	 * Este método mostra a mensagem depois de o utilizador inserir um registo, mencionando as horas a que foi inserido.
	 * 
     * @param textoMostrar
     */
    
	public void showMessage(String textoMostrar)
	{
		// Appends the date as "dd - MM - yyyy" and the 24-hour time as "HH:mm:ss" to the given
		// text; for example, 9:05:03 in the evening is shown as 21:05:03.
		Calendar c = Calendar.getInstance(); 
        
        SimpleDateFormat formatDate = new SimpleDateFormat("dd - MM - yyyy");
        
	    String strDate = formatDate.format(c.getTime()); 
	    
	    SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss"); 
	    
	    String strTime = formatTime.format(c.getTime());
	    
	    String message=textoMostrar + strDate
				+ "\n\tHora: " + strTime + ".";
		
		Toast toast=Toast.makeText(this, message, Toast.LENGTH_LONG);
    
    	toast.show();
    	  
	}

	/**
	 * Este método fecha o teclado do dispositivo.
	 * 
    */
	
	public static void hideSoftKeyboard(Activity activity)
	{
		// Uses the window of the focused view; with no focus getCurrentFocus gives null and the
		// resulting exception is ignored.
		try
		{
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
				    Activity.INPUT_METHOD_SERVICE);
	
			inputMethodManager.hideSoftInputFromWindow(
				    activity.getCurrentFocus().getWindowToken(), 0);
		}
		catch (Exception e)
		{
			
		}
	}

	public static void hideKeyboard(Activity activity) 
	{
		try
		{
			// Uses the content root's window token, so it also works when no view has focus.
			View view = activity.findViewById(android.R.id.content);
		    if (view != null)
		    {
		        InputMethodManager inputMethodManager =(InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		    }
		}
		catch (Exception e)
		{
			
		}
	}
	
	// Classe que representa a entrada dos tipos de registos a inserir.
	
		public class classeMusculacao
		{		
			/**
			 * Header entry for strength: display name, unit abbreviation and an id kept as a
			 * string.
			 */
			public classeMusculacao(String nM, String ref, String id)
			{
				nomeMusc=nM;
				
				refMusc=ref;
				
				idMusc=id;			
			}
			
			public String getNomeMusc()
			{
				return nomeMusc;
			}
			
			public String getRefMusc()
			{
				return refMusc;
			}
			
			public String getIdMusc()
			{
				return idMusc;
			}
			
			public String nomeMusc;
			
			public String refMusc;
			
			public String idMusc;
		}
		
		// Classe que representa a entrada dos tipos de registos a inserir.
		
		public class classeCardio
		{
			/**
			 * Header entry for cardio: display name, unit abbreviation and an id kept as a string.
			 */
			public classeCardio(String nC, String ref, String id)
			{
				nomeCardio=nC;
				
				refCardio=ref;
				
				idCardio=id;			
			}
			
			public String getNomeCardio()
			{
				return nomeCardio;
			}
			
			public String getRefCardio()
			{
				return refCardio;
			}
			
			public String getIdCardio()
			{
				return idCardio;
			}
			
			public String nomeCardio;
			
			public String refCardio;
			
			public String idCardio;
		}
		
		// Classe que representa a entrada dos tipos de registos a inserir.
		
		public class classeTreinoFuncional
		{		
			/**
			 * Header entry for functional training: display name, unit abbreviation and an id kept
			 * as a string.
			 */
			public classeTreinoFuncional(String nTF, String ref, String id)
			{
				nomeTf=nTF;
				
				refTf=ref;
				
				idTf=id;			
			}
			
			public String getNomeTf()
			{
				return nomeTf;
			}
			
			public String getRefTf()
			{
				return refTf;
			}
			
			public String getIdTf()
			{
				return idTf;
			}
			
			public String nomeTf;
			
			public String refTf;
			
			public String idTf;
		}

		/**
		 * One history row from the server: record id, value, date and unit, all as strings.
		 */
		public class ListViewItem {

			public String idRegisto;

			public String valorRegisto;

			public String dataRegisto;

			public String unidadeRegisto;

			/**
			 * Set to 0 by the constructor; loadHistoryByParameter replaces it when the response
			 * holds a number.
			 */
			public int numFuncionario;

			public ListViewItem(String idRegisto, String valorRegisto, String dataRegisto, String unidadeRegisto){

				this.idRegisto = idRegisto;
				this.valorRegisto = valorRegisto;
				this.dataRegisto = dataRegisto;
				this.unidadeRegisto = unidadeRegisto;
				this.numFuncionario = 0;

			}

		}


	@Override
	public void onTokenChange(Integer result)
	{
		// Result 1 means a new token is available. Codes 1, 2, 3 and 5 have a replay here, and
		// any pending code is cleared afterwards.
		if (result == 1)
		{
			if (requestToReload != null)
			{
				if (requestToReload == 1)
				{
					// The history is reloaded only when both saved type fields are set; they are
					// cleared either way.
					if (tipoTreinoToReload !=null && tipoToReload!=null)
					{
						loadHistoryByParameter();

					}

					tipoTreinoToReload =null;

					tipoToReload = null;

				}

				if (requestToReload == 2)
				{
					try
					{
						// Sends the field's current text again; a JSON error while building the
						// body is only logged.
						insertRegisteredData();
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

				}

				if (requestToReload == 3)
				{
					// The update is repeated only when both id and value were saved; both are
					// cleared afterwards.
					if (idRegistoToReload != null && valueToReload != null)
					{

						updatRegisteredData(idRegistoToReload, valueToReload);


					}

					idRegistoToReload = null;

					valueToReload = null;

				}

				// The delete is repeated with the saved id, which is then cleared.
				if (requestToReload == 5)
				{
					if (idRegistoToReload != null)
					{
						deleteRegisteredData(idRegistoToReload);
					}

					idRegistoToReload = null;
				}

			}

			requestToReload = null;
		}
		else
		{
			// Any result other than 1 ends the session: the plan singleton is dropped, the stored
			// password removed, and the login screen opened with CLEAR_TOP before this screen
			// closes.
			ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

			SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

			prefs.edit().remove("password").commit();

			Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);

			finish();
		}
	}

	/* Timer*/

	/**
	 * Este método permite identificar qual o tipo de timer que deverá aparecer (descanso ou duração). Estabele também os parametros necessários para apresentar o timer
	 * @param sequenceCode - código do exercício à qual está associado um timer
	 * @param header - imagem do exercício (não utilizada)
	 */
	public void configLayout(String sequenceCode, Bitmap header)
	{

		// The timer panel starts hidden and is shown only when the exercise has a duration or rest
		// value.
		linearLayoutTimer.setVisibility(View.INVISIBLE);

		buttonRest.setText(R.string.rest_label);

		buttonDuration.setText(R.string.time_label);

		try
		{
	    	if (tipoPlanoTreino.equals("TREINO FUNCIONAL"))
			{
	    		// Looks up the exercise by plan letter and sequence code. Any exception here
	    		// (lookup, cast or null) returns early, before configButtons, so the timer buttons
	    		// get no listeners.
	    		exercicioTF=(TreinoFuncional)planoTreino.receberExerciciosPelaSequencia("TreinoFuncional",plano,sequenceCode);

                exercicioTF.getImageExercise();

				try
				{
					// A missing or non-integer value becomes 0, which hides that part of the
					// timer.
					tempo = Integer.parseInt(exercicioTF.getTempo());
				}
				catch(Exception e)
				{
					tempo = 0;
				}

				try
				{
					intervalo = Integer.parseInt(exercicioTF.getIntervalo());
				}
				catch(Exception e)
				{
					intervalo = 0;
				}

				// Both values set: both buttons show and duration is selected first. Only duration
				// or only rest shows just that button; with neither the panel stays hidden.
				if (tempo != 0 && intervalo != 0)
				{
					linearLayoutTimer.setVisibility(View.VISIBLE);

					buttonRest.setVisibility(View.VISIBLE);

					buttonDuration.setVisibility(View.VISIBLE);

					// keepService is true, so a service already running is not stopped when the
					// screen opens.
					selectChangeTimer(1, true);

				}
				else if (tempo != 0)
				{
					linearLayoutTimer.setVisibility(View.VISIBLE);

					buttonRest.setVisibility(View.INVISIBLE);

					buttonDuration.setVisibility(View.VISIBLE);

					selectChangeTimer(1, true);

				}
				else if (intervalo != 0)
				{
					linearLayoutTimer.setVisibility(View.VISIBLE);

					buttonRest.setVisibility(View.VISIBLE);

					buttonDuration.setVisibility(View.INVISIBLE);

					selectChangeTimer(2, true);

				}

			}
			else if (tipoPlanoTreino.equals("MUSCULAÇÃO"))
			{
	    		exercicioM=(Musculacao)planoTreino.receberExerciciosPelaSequencia("Musculacao",plano,sequenceCode);

				exercicioM.getImageExercise();

				try
				{
					// Strength exercises only have a rest timer.
					intervalo = Integer.parseInt(exercicioM.getIntervalo());
				}
				catch(Exception e)
				{
					intervalo = 0;
				}

				if (intervalo != 0)
				{
					linearLayoutTimer.setVisibility(View.VISIBLE);

					buttonRest.setVisibility(View.VISIBLE);

					buttonDuration.setVisibility(View.INVISIBLE);

					selectChangeTimer(2, true);

				}

			}
			else
			{
    			// Cardio exercises get no timer; tempo and intervalo keep their values of 0.
    			exercicioC=(CardioFitness)planoTreino.receberExerciciosPelaSequencia("CardioFitness",plano,sequenceCode);

				exercicioC.getImageExercise();

			}
			
		}
		catch (Exception e)
		{
			return;
		}

		configButtons();
	}

	/**
	 * Este método configura os botões de selecao de timer e a dos botões de start/stop.
	 */
	public void configButtons()
	{
		buttonDuration.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Setting isStopped makes the switch reset the display to the full duration.
				isStopped = true;

				selectChangeTimer(1, false);

			}

		});

		buttonRest.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				isStopped = true;

				selectChangeTimer(2, false);

			}

		});

		imageViewPlay.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Starts when the timer is paused or canceled; otherwise it pauses,
						// clearing isStopped first so the display keeps the current count and the
						// next start resumes from it.
						if (isPaused == true || isCanceled == true)
						{
							startService();

						}
						else
						{

							isStopped = false;

							stopService();

						}
					}
				}
		);
	}

	/**
	 * Este método muda o timer a ser mostrado. Poderá ser descanso ou duração.
	 * @param timerType - tipo de timer (duração ou descnaso)
	 * @param keepService - serviço do timer a ser mantido (sim ou não) durante o processo.
	 */
	public void selectChangeTimer(int timerType, Boolean keepService)
	{
		// Switching by button stops the service; the first setup from configLayout leaves it
		// running.
		if (!keepService)

			stopService();

		isCanceled = true;

		isPaused = true;

		imageViewPlay.setBackgroundResource(R.drawable.play);

		if (timer!=null)

			timer.cancel();

		// Type 1 highlights duration and loads tempo, type 2 highlights rest and loads intervalo;
		// any other value only resets the play state.
		if (timerType == 1)
		{
			buttonDuration.setBackgroundResource(R.color.gymColor);

			buttonRest.setBackgroundResource(R.color.blackColor);

			textViewTimer.setText(String.valueOf(tempo));

			initTime = tempo;

			label = getString(R.string.time_label);
		}
		else if (timerType == 2)
		{
			buttonDuration.setBackgroundResource(R.color.blackColor);

			buttonRest.setBackgroundResource(R.color.gymColor);

			textViewTimer.setText(String.valueOf(intervalo));

			initTime = intervalo;

			label = getString(R.string.rest_label);
		}

	}

	/**
	 * Este método inicia ou continua o timer.
	 */
	public void startService()
	{
		// Sets the service's canceledOnStart flag and stops any running instance before starting a
		// new one.
		CountdownTimerService.canceledOnStart = true;

		stopService(new Intent(this, CountdownTimerService.class));

		imageViewPlay.setBackgroundResource(R.drawable.pause);

		isPaused = false;

		isCanceled = false;

		// Only a fresh start resets the seconds; after a pause the service's current seconds are
		// kept.
		if (isStopped)
		{
			CountdownTimerService.seconds = initTime;
		}

		// Static fields tell the service what it runs for; the receiver compares tipoPlanoTreino
		// and idExercicio to know whether the ticks belong to this screen.
		CountdownTimerService.nomeExercicio = nomeExercicio.getText().toString();

		CountdownTimerService.label = label;

		CountdownTimerService.tipoPlanoTreino = tipoPlanoTreino;

		CountdownTimerService.idExercicio = idExercicio;

		startService(new Intent(this, CountdownTimerService.class));

	}

	/**
	 * Este método termina o timer.
	 */
	public void stopService()
	{
		// Back to the play state; the display goes back to initTime only when isStopped is true.
		imageViewPlay.setBackgroundResource(R.drawable.play);

		isPaused = true;

		isCanceled = true;

		if (isStopped)
		{
			textViewTimer.setText(initTime + "");

		}

		stopService(new Intent(this, CountdownTimerService.class));
	}


	/* Manage Exercise*/

    public void deleteRegisteredData(String idRegisto)
    {
        // Same request and token pattern as the update, with replay code 5 and only the record id
        // saved.
        RequestParams params = new RequestParams();

        params.put("idRegist", idRegisto);


        final int type =    evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino;

        final int fk_idRelacaoEvolucaoGruposTreino = evolucaosPlanoTreinos.get(currentIndex).idRelacaoEvolucaoGruposTreino;

        params.put("type", type);

        hideKeyboard(VirtualGymInsertDataActivity.this);

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get("api.php?method=deleteEvolutions", params,
                new AsyncHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response)
                    {

                        String result = "";

                        try
                        {
                            result = new String(response, "UTF-8");
                        }
                        catch (UnsupportedEncodingException e1)
                        {
                            e1.printStackTrace();
                        }

                        try
                        {
                            final JSONObject jsonObject = new JSONObject(result);

                            if (jsonObject.has("status"))
                            {
                                if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)
                                {
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();

                                    mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);

                                    requestToReload = 5;

                                    idRegistoToReload = idRegisto;

                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this, getApplicationContext(), progressDialog);

                                    return;
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        progressDialog.dismiss();

                        try
                        {
                            JSONObject jsonObject = new JSONObject(result);

                            // Both results show the server's "message" text; only a flag of 1
                            // updates the cache and reloads the history.
                            if (Integer.parseInt(jsonObject.getString("successDeleteEvolutions"))==0)
                            {
                                if (progressDialog!=null)
                                    progressDialog.dismiss();

                                Toast toast=Toast.makeText(getBaseContext(),jsonObject.getString("message"), Toast.LENGTH_LONG);

                                toast.show();
                            }
                            else if (Integer.parseInt(jsonObject.getString("successDeleteEvolutions"))==1)
                            {
                                Toast toast=Toast.makeText(getBaseContext(),jsonObject.getString("message"), Toast.LENGTH_LONG);

                                toast.show();

                                // Deleting the newest value makes the one before it (or none) the
                                // exercise's cached last record, as an update of it does.
                                SubPlanoTreino subPlanoTreino = type == 1 ? exercicioTF : type == 2 ? exercicioC : type == 3 ? exercicioM : null;

                                if (subPlanoTreino!=null && items.get(0).idRegisto.equals(idRegisto))
                                {
                                    // Loops over a copy because the loop may remove records from
                                    // the live list, which would break iteration over it.
                                    for (SubPlanoTreino.Record record : new ArrayList<>(subPlanoTreino.getLastRecord()))
                                    {
                                        if (fk_idRelacaoEvolucaoGruposTreino == record.idRelacaoEvolucaoGruposTreino)
                                        {
                                            // Example: with history values 80, 75 and 70 and the
                                            // first entry deleted, the cached value becomes 75;
                                            // with a single entry the record is removed.
                                            if (items.size() > 1)
                                                record.registo = items.get(1).valorRegisto;
                                            else
                                                subPlanoTreino.getLastRecord().remove(record);
                                        }
                                    }
                                }

                                loadHistoryByParameter();

                            }

                            progressDialog.dismiss();


                        }
                        catch (JSONException e)
                        {

                            progressDialog.dismiss();

                            listViewHistoricByParameter.setVisibility(View.INVISIBLE);

                            // Reached for malformed JSON or missing "successDeleteEvolutions" or
                            // "message" keys.
                            Toast toast=Toast.makeText(getBaseContext(),R.string.insert_data_23, Toast.LENGTH_LONG);

                            toast.show();

                            e.printStackTrace();

                        }


                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e)
                    {
                        Toast toast=Toast.makeText(getBaseContext(),R.string.no_comunication_message, Toast.LENGTH_LONG);

                        toast.show();

                        progressDialog.dismiss();
                    }

                });

    }

}
