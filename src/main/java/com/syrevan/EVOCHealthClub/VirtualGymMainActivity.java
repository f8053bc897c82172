package com.syrevan.EVOCHealthClub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.EVOCHealthClub.library.Alongamentos;
import com.syrevan.EVOCHealthClub.library.CardioFitness;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.Musculacao;
import com.syrevan.EVOCHealthClub.library.SubPlanoTreino;
import com.syrevan.EVOCHealthClub.library.TreinoFuncional;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VirtualGymMainActivity extends AppCompatActivity {

	private LinearLayout linearLayoutBackMain,linearLayoutBirthday;
	private ImageView imageViewBackExe;
	private LinearLayout linearLayoutBackNameExe, linearLayoutBackDataExe;
	private TextView textViewPlano;
	private TextView nomeExercicio, numExercicio, totalExercicios;
	private ImageButton bt_imagemExercicio;
	private TextView primeiroCampo, segundoCampo, terceiroCampo;// primeiroCampo = series
	private TextView quartoCampo, dadosPrimeiroCampo, dadosSegundoCampo; // quartoCampo = intervalo / FC (cardio)
	private TextView dadosTerceiroCampo, dadosQuartoCampo;
	private TextView tipoPlanoTreino;
	private Button bt_info_icon; // botão para mostrar dialog de info para exercícios de alongamento
	private Button bt_observationsExe; // observações do exercício
	private Button bt_registarDados;
	ListaPlanoTreino planoTreino= ListaPlanoTreino.getSingletonInstance();
	private ImageButton nextButton,previousButton;
	private String numSocio;
	private Handler mHandler = new Handler();
	private Handler mHandler2 = new Handler();


	// -------------------------------------------------------------------------------------------------------------------------
	// --------- Método onCreate! ----------------------------------------------------------------------------------------------
	// -------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		// SCREENLAYOUT_SIZE values rise from small to xlarge, so >= LARGE sends both large and
		// xlarge screens to sensor landscape. Everything else is locked to portrait.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); }
		else { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }

		// Must run before any widget is touched below, because every view field stays null until
		// it is looked up here.
		importarAssets(); // será chamado sempre, porque em qualquer caso ele irá para esta página

		bt_info_icon.setVisibility(View.GONE);
		// ir buscar ao ecra anterior se é o primeiro exercício ou se é um exercício continuação
		Bundle bundle = getIntent().getExtras();
		// The launching screen must supply the extras. getExtras() would be null without them, and
		// numSocio is later forwarded when registering data.
		numSocio = bundle.getString("numSocio");
		// getChar returns '\0' when the key is missing, which would put that character into the
		// header.
		char resultPlan = bundle.getChar("resultPlan"); // ir buscar ao bundle o valor do plano e guarda-lo em resultPlan
		textViewPlano.setText(String.format(getString(R.string.VirtualGymMainActivity_1),resultPlan));
		// contar e introduzir no textview o número de exercícios existentes neste plano de treino
		totalExercicios.setText("T: "+planoTreino.receberExerciciosPorPlano(resultPlan));

		String resultTypePlan=bundle.getString("resultTypePlan");
		String resultFromExercises=bundle.getString("resultFromExercises");

		// resultTypePlan must be present and one of the four type names. A null value throws, and
		// any other name leaves the widgets unconfigured and no exercise shown.
		if(resultTypePlan.equals("TreinoFuncional")){
			configWidget(0);
			// mostrar o exercicio proximo ou semelhante
			mostrarDadosExercicioTreinoFuncional((TreinoFuncional) planoTreino.receberExerciciosPelaSequencia("TreinoFuncional",resultPlan,resultFromExercises),resultPlan);
		}else if(resultTypePlan.equals("CardioFitness")){
			configWidget(1);
			// mostrar o exercicio proximo ou semelhante
			mostrarDadosExercicioCardio((CardioFitness) planoTreino.receberExerciciosPelaSequencia("CardioFitness", resultPlan, resultFromExercises), resultPlan);
		}else if(resultTypePlan.equals("Musculacao")){
			configWidget(2);
			// mostrar o exercicio proximo ou semelhante
			mostrarDadosExercicioMusculacao((Musculacao) planoTreino.receberExerciciosPelaSequencia("Musculacao", resultPlan, resultFromExercises), resultPlan);
		}else if (resultTypePlan.equals("Alongamentos")){
			configWidget(3);
			// mostrar o exercicio proximo ou semelhante
			mostrarDadosExercicioAlongamentos((Alongamentos) planoTreino.receberExerciciosPelaSequencia("Alongamentos",resultPlan,resultFromExercises), resultPlan);
		}

		// Runs after the exercise is drawn. A failure in the date check is swallowed there and
		// does not affect the exercise view.
		checkBirthdayDateOfUser();

		// Get the support ActionBar
		ActionBar ab = getSupportActionBar();
		// getSupportActionBar() returns null if the theme has no action bar, so this call assumes
		// one.
		ab.setDisplayHomeAsUpEnabled(true);
	}

	// When using the ActionBar app icon to navigate up to the parent activity,
	// this method is called.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the up arrow, simply closes this screen.
		finish();
		return true;
	}

	public void checkBirthdayDateOfUser() {
		try {
			String nowdate;
			String birthdayUser;
			// "dd-MM" is formatted in the device's default time zone, so the birthday check
			// follows the local calendar day.
			SimpleDateFormat df = new SimpleDateFormat("dd-MM");
			nowdate = df.format( new Date()); //Retorna a data no formato dd-MM;
			// Obter a data guardado nas definições;
			SharedPreferences s = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
			birthdayUser = s.getString("dataDeNascimento", "-");

			String[] items1 = new String[2];
			String[] items2 = new String[2];
			if (nowdate.contains("-") && birthdayUser.contains("-")) {
				String delimiter = "-";
				items1 = nowdate.split(delimiter);
				items2 = birthdayUser.split(delimiter);
			} else {
				linearLayoutBirthday.setBackgroundResource(0);
			}
			// aqui defino que não é aniversário, por defeito, faço com que o layout "feche"!
			linearLayoutBirthday.setBackgroundResource(0);
			// Compares month (index 1) first, then day (index 0), so the stored date must be
			// day-first like "25-03". With the default "-", split returns an empty array and
			// items2[1] throws. A value without "-" leaves nulls that make parseInt throw. Both
			// cases end in the catch with no banner.
			if (Integer.parseInt(items1[1]) == Integer.parseInt(items2[1])) {
				if (Integer.parseInt(items1[0]) == Integer.parseInt(items2[0])) {

					// Abrir o layout para mostrar 'somenta' nos dias de aniversário;
					linearLayoutBirthday.setBackgroundResource(R.drawable.background_parabens);
					// É o dia, logo, abrir uma mensagem Alerta
					try {
						showAlertDialogMessage(getString(R.string.VirtualGymMainActivity_2), getString(R.string.VirtualGymMainActivity_3));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}catch (Exception e){
			// aqui defino que não é aniversário, por defeito, faço com que o layout "feche"!
			linearLayoutBirthday.setBackgroundResource(0);
		}
	}

	private void showAlertDialogMessage(String title,String messsage) {
		// create an alert builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(messsage);

		// add a button
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// set the alert icon
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// create and show the alert dialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// método para importar variáveis do ecrã
	public void importarAssets(){
		linearLayoutBackMain=(LinearLayout) findViewById(R.id.linearLayoutBackMain);
		linearLayoutBirthday=(LinearLayout) findViewById(R.id.linearLayoutBirthday);
		imageViewBackExe=(ImageView) findViewById(R.id.imageViewBackExe);
		linearLayoutBackNameExe=(LinearLayout) findViewById(R.id.linearLayoutNameExe);
		linearLayoutBackDataExe=(LinearLayout) findViewById(R.id.linearLayoutDataExe);
		bt_registarDados=(Button) findViewById(R.id.bt_registo);
		// Hidden until configWidget picks a type that allows registering data.
		bt_registarDados.setVisibility(View.GONE);
		textViewPlano=(TextView) findViewById(R.id.textViewPlano);
		nomeExercicio=(TextView) findViewById(R.id.nomeExercicioTextView); // o nome do exercício é mostrado em TextView
		numExercicio=(TextView) findViewById(R.id.numExerciseTextView); // o número do exercício é mostrado em TextView
		totalExercicios=(TextView) findViewById(R.id.totalExercisesTextView); // total de exercícios é mostrado em TextView
		bt_imagemExercicio=(ImageButton) findViewById(R.id.imageExercise); // imagem do exercício
		primeiroCampo=(TextView) findViewById(R.id.label_seriesTextView); // primeiro campo: SÉRIES / TEMPO (CARDIO)
		segundoCampo=(TextView) findViewById(R.id.label_repeticoesTextView); // segundo campo: CARGA / VELOCIDADE (CARDIO) / TEMPO (ALONGAMENTO)
		terceiroCampo=(TextView) findViewById(R.id.label_cargaTextView); // terceiro campo: REPETIÇÕES / INCLINACÃO/NÍVEL (CARDIO)
		quartoCampo=(TextView) findViewById(R.id.label_intervaloTextView); // quarto campo: INTERVALO / FC (CARDIO)
		dadosPrimeiroCampo=(TextView) findViewById(R.id.seriesTextView); // primeiro campo: SÉRIES / TEMPO (CARDIO)
		dadosSegundoCampo=(TextView) findViewById(R.id.repeticoesTextView); // segundo campo: CARGA / VELOCIDADE (CARDIO) / TEMPO (ALONGAMENTO)
		dadosTerceiroCampo=(TextView) findViewById(R.id.cargaTextView); // terceiro campo: REPETIÇÕES / INCLINACÃO/NÍVEL (CARDIO)
		dadosQuartoCampo=(TextView) findViewById(R.id.intervaloTextView); // quarto campo: INTERVALO / FC (CARDIO)
		tipoPlanoTreino=(TextView) findViewById(R.id.planoTreinoTextView);
		bt_info_icon=(Button) findViewById(R.id.bt_info_icon); // botão para mostrar dialog de info para exercícios de alongamento
		bt_observationsExe=(Button) findViewById(R.id.bt_observations); // observações do exercício

		nextButton = (ImageButton) findViewById(R.id.nextButton);
		previousButton = (ImageButton) findViewById(R.id.previousButton);
	}

	public void registTrainingData(View view){
		Intent intent = new Intent(getApplicationContext(), VirtualGymInsertDataActivity.class);
		intent.putExtra("nomeExercicio",nomeExercicio.getText().toString());
		// The id is only added when the name resolves, so the next screen must cope with a missing
		// "idExercicio".
		String idExercicio = planoTreino.receberIdExerciciosPorNome(nomeExercicio.getText().toString());
		if(idExercicio!=null){
			intent.putExtra("idExercicio",idExercicio);
		}
		// The type label text set by configWidget is passed on as is, for example "MUSCULAÇÃO".
		intent.putExtra("tipoPlanoTreino",tipoPlanoTreino.getText().toString());
		intent.putExtra("numSocio",numSocio);
		intent.putExtra("id_planoTreino",getIntent().getIntExtra("id_planoTreino",0));
		// The plan letter is read back from the header text at index 6, so this depends on the
		// formatted VirtualGymMainActivity_1 text placing the letter there. Changing that string
		// resource shifts the index here and in the other charAt(6) reads.
		char plano=textViewPlano.getText().toString().charAt(6);
		// Strips the 4-character "Nº: " prefix written by the display methods, so "Nº: 12" becomes
		// "12". The prefix and this offset must change together.
		String numExercicioString = numExercicio.getText().toString().substring(4);
		intent.putExtra("plano",plano);
		intent.putExtra("sequence",numExercicioString);
		startActivity(intent);
	}

	/*
====================================================Actividade a ser executada após fechar a lista de planos============================================
*/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// verificar se a actividade que invocou este código foi a que está disposta no 'requestCode'
		if (requestCode == 1) {

			// verificar se a actividade que iniciou honve resultado OK (RESULT_OK)
			if(resultCode==RESULT_OK){
				// caso seja OK, vamos colocar as variáveis com os valores provenientes da mesma
				int resultFromPlans=data.getIntExtra("resultFromPlans",-1);
				// The plan letter is taken from the header on screen, not from the result intent.
				char resultPlan=textViewPlano.getText().toString().charAt(6);
				//verificar proveniencia da resposta, caso seja -1, correspondente ao ListView, se for diferente vem do 'Spinner'
				if(resultFromPlans!=-1){
					// Category indices 0 to 3 match configWidget and the switch below. Any other
					// value changes neither the widgets nor the exercise.
					configWidget(resultFromPlans);
					// configurar os widgets numa primeira vez, quer dizer, que chamámos o plano a partir do Menu, e não a partir do ListView
					switch(resultFromPlans){
						case 0:// Treino Funcional
							// mostrar os dados do exercicio a partir do sistema interno
							mostrarDadosExercicioTreinoFuncional((TreinoFuncional) planoTreino.receberPrimeiroExercicio("TreinoFuncional",resultPlan),resultPlan);
							break;
						case 1:// Cardio Fitness
							// mostrar os dados do exercicio a partir do sistema interno
							mostrarDadosExercicioCardio((CardioFitness) planoTreino.receberPrimeiroExercicio("CardioFitness",resultPlan),resultPlan);
							break;
						case 2:// Musculação
							// mostrar os dados do exercicio a partir do sistema interno
							mostrarDadosExercicioMusculacao((Musculacao) planoTreino.receberPrimeiroExercicio("Musculacao",resultPlan),resultPlan);
							break;
						case 3:// Alongamento
							// mostrar os dados do exercicio a partir do sistema interno
							mostrarDadosExercicioAlongamentos((Alongamentos) planoTreino.receberPrimeiroExercicio("Alongamentos",resultPlan),resultPlan);
							break;
					}

				}else{
					//-----------------------------------------------------------------------------------------
					// o resultFromExercises vai a aqui, tanto aparece ele vazio (i.e. passa do Spinner para o ListView), como tem valor
					// 		-> quer dizer que estou satisfeito com esse exercicio (i.e. Spinner->ListView->Select / exercicio anterior ou exercicio proximo)
					data.getCharExtra("resultPlan", 'A');
					String resultTypePlan=data.getStringExtra("resultTypePlan");
					String resultFromExercises=data.getStringExtra("resultFromExercises"); // sequência do exercício
					// resultTypePlan must be present in the reply when resultFromPlans is missing.
					// A null here throws.
					if(resultTypePlan.equals("TreinoFuncional")){
						configWidget(0);
						// mostrar o exercicio proximo ou semelhante
						mostrarDadosExercicioTreinoFuncional((TreinoFuncional)planoTreino.receberExerciciosPelaSequencia("TreinoFuncional",resultPlan,resultFromExercises),resultPlan);
					}else if(resultTypePlan.equals("CardioFitness")){
						configWidget(1);
						// mostrar o exercicio proximo ou semelhante
						mostrarDadosExercicioCardio((CardioFitness) planoTreino.receberExerciciosPelaSequencia("CardioFitness",resultPlan,resultFromExercises),resultPlan);
					}else if(resultTypePlan.equals("Musculacao")){
						configWidget(2);
						// mostrar o exercicio proximo ou semelhante
						mostrarDadosExercicioMusculacao((Musculacao) planoTreino.receberExerciciosPelaSequencia("Musculacao",resultPlan,resultFromExercises),resultPlan);
					}else if (resultTypePlan.equals("Alongamentos")){
						configWidget(3);
						// mostrar o exercicio proximo ou semelhante
						mostrarDadosExercicioAlongamentos((Alongamentos) planoTreino.receberExerciciosPelaSequencia("Alongamentos",resultPlan,resultFromExercises),resultPlan);
					}
					//-----------------------------------------------------------------------------------------

				}
			}
		}
	}


	// método para carregar as configuracões mediante a categoria do SELECT
	public void configWidget(int categoria){// 0 -> Treino Funcional / 1 -> Cardio Fitness / 2 -> Musculação / 3 -> Alongamentos
		switch (categoria){
			case 0:
				tipoPlanoTreino.setText("TREINO FUNCIONAL");
				// The register button is shown for every type except Alongamentos, whose case
				// hides it.
				bt_registarDados.setVisibility(View.VISIBLE);
				linearLayoutBackMain.setBackgroundResource(R.drawable.background_main_aq);
				imageViewBackExe.setImageResource(R.drawable.background_image_exe_aq);
				nextButton.setImageResource(R.drawable.bt_next_aq);
				previousButton.setImageResource(R.drawable.bt_previous_aq);
				// Alpha 153 is 60% of 255 for the plan header. The two layouts below use 76, about
				// 30%, in the same color.
				textViewPlano.setBackgroundColor(Color.argb(153, 35, 100, 0));// 60% opacidade (99), cor verde (35,100,0)->#236400
				linearLayoutBackNameExe.setBackgroundColor(Color.argb(76, 35, 100, 0));
				linearLayoutBackDataExe.setBackgroundColor(Color.argb(76, 35, 100, 0));
				break;
			case 1:
				tipoPlanoTreino.setText("CARDIO FITNESS");
				bt_registarDados.setVisibility(View.VISIBLE);
				linearLayoutBackMain.setBackgroundResource(R.drawable.background_main_card);
				imageViewBackExe.setImageResource(R.drawable.background_image_exe_card);
				nextButton.setImageResource(R.drawable.bt_next_card);
				previousButton.setImageResource(R.drawable.bt_previous_card);
				textViewPlano.setBackgroundColor(Color.argb(153, 243, 0, 0));// 60% opacidade (99), cor vermelha (243,0,0)
				linearLayoutBackNameExe.setBackgroundColor(Color.argb(76, 243, 0, 0));
				linearLayoutBackDataExe.setBackgroundColor(Color.argb(76, 243, 0, 0));
				break;
			case 2:
				tipoPlanoTreino.setText("MUSCULAÇÃO");
				bt_registarDados.setVisibility(View.VISIBLE);
				linearLayoutBackMain.setBackgroundResource(R.drawable.background_main_musc);
				imageViewBackExe.setImageResource(R.drawable.background_image_exe_musc);
				nextButton.setImageResource(R.drawable.bt_next_musc);
				previousButton.setImageResource(R.drawable.bt_previous_musc);
				textViewPlano.setBackgroundColor(Color.argb(153, 0, 149, 243));// 60% opacidade (99), cor azul (0,149,243)->#0095f3
				linearLayoutBackNameExe.setBackgroundColor(Color.argb(76, 0, 149, 243));
				linearLayoutBackDataExe.setBackgroundColor(Color.argb(76, 0, 149, 243));
				break;
			case 3:
				tipoPlanoTreino.setText("ALONGAMENTOS");
				bt_registarDados.setVisibility(View.GONE);
				linearLayoutBackMain.setBackgroundResource(R.drawable.background_main_al);
				imageViewBackExe.setImageResource(R.drawable.background_image_exe_al);
				nextButton.setImageResource(R.drawable.bt_next_al);
				previousButton.setImageResource(R.drawable.bt_previous_al);
				textViewPlano.setBackgroundColor(Color.argb(153, 233, 153, 0));// 60% opacidade (99), cor laranja (233,153,0)-->#e99900 (cor terraço)
				linearLayoutBackNameExe.setBackgroundColor(Color.argb(76, 233, 153, 0));
				linearLayoutBackDataExe.setBackgroundColor(Color.argb(76, 233, 153, 0));
				break;
			default:
				break;
		}
		//Underline tipoPlanoTreino
		tipoPlanoTreino.setPaintFlags(tipoPlanoTreino.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

	}

	public void alterarIconPlanoTreino(View view){
		Intent intent = new Intent(getApplicationContext(), VirtualGymPlanosListViewActivity.class);

		// pegar e distribuir
		char plano=textViewPlano.getText().toString().charAt(6);

		// The per-type counts for the current plan are passed to the list screen. Its answer comes
		// back through onActivityResult with request code 1.
		int numberExeTreinoFuncional = planoTreino.receberExerciciosPorTipo("TreinoFuncional",plano);
		int numberExeCardioFitness = planoTreino.receberExerciciosPorTipo("CardioFitness",plano);
		int numberExeMusculacao = planoTreino.receberExerciciosPorTipo("Musculacao",plano);
		int numberExeAlongamentos = planoTreino.receberExerciciosPorTipo("Alongamentos",plano);

		intent.putExtra("numberExeTreinoFuncional",numberExeTreinoFuncional);
		intent.putExtra("numberExeCardioFitness",numberExeCardioFitness);
		intent.putExtra("numberExeMusculacao",numberExeMusculacao);
		intent.putExtra("numberExeAlongamentos",numberExeAlongamentos);

		// o resultado (requestCode 1) é tratado em onActivityResult
		startActivityForResult (intent,1);
	}

	// Método para ir para o próximo exercício
	public void proximoExercicio(View view){
		// An empty name means the display methods received null and cleared numExercicio to "".
		// Without this return, substring(4) on "" would throw.
		if(nomeExercicio.getText().toString().length()==0){return;}

		// "Nº: " is four characters (N, º, colon, space), so substring(4) leaves only the digits:
		// "Nº: 7" gives 7. Any other text in numExercicio makes parseInt throw.
		int sequence=Integer.parseInt(numExercicio.getText().toString().substring(4)); // comecar no 4 -> porque queremos excluir o "Nº: "
		// Formatting the header resource with an empty argument gives only its fixed text.
		// Removing that text from the header leaves the plan letter at index 0, which does not
		// depend on where the letter sits.
		String tipoPlan=textViewPlano.getText().toString().replace(String.format(getString(R.string.VirtualGymMainActivity_1),""),"");
		char plano=tipoPlan.charAt(0); // pegar a letra correspondente
		// ir buscar o proximo exercício, a partir de um number
		SubPlanoTreino novoExercicio= planoTreino.receberProximoExercicio(sequence, plano);
		// mostrar o proximo exercicio o tipo exacto	
		if(novoExercicio.getClass().getSimpleName().equals("TreinoFuncional")){
			configWidget(0);
			// mostrar o exercicio proximo ou semelhante
			mostrarDadosExercicioTreinoFuncional((TreinoFuncional)novoExercicio,plano);
		}else if(novoExercicio.getClass().getSimpleName().equals("CardioFitness")){
			configWidget(1);
			// mostrar o exercicio proximo ou semelhante
			mostrarDadosExercicioCardio((CardioFitness)novoExercicio,plano);
		}else if(novoExercicio.getClass().getSimpleName().equals("Musculacao")){
			configWidget(2);
			// mostrar o exercicio proximo ou semelhante
			mostrarDadosExercicioMusculacao((Musculacao)novoExercicio,plano);
		}else if (novoExercicio.getClass().getSimpleName().equals("Alongamentos")){
			configWidget(3); // método para carregar as configuracões mediante a categoria do SELECT
			// mostrar o exercicio proximo ou semelhante
			mostrarDadosExercicioAlongamentos((Alongamentos)novoExercicio,plano);
		}

	}

	// MÉTODOS PARA MOSTRAR OS DADOS DE CADA TIPO DE EXERCÍCIO
	public void mostrarDadosExercicioTreinoFuncional(TreinoFuncional treinoFuncional, char plano){
		//verificar vindo do exercicio anterior ou do proximo
		if(treinoFuncional==null){
			// A null exercise clears every field and the number. The empty name is what makes the
			// next and previous buttons return early.
			nomeExercicio.setText("");
			numExercicio.setText("");
			primeiroCampo.setText("");dadosPrimeiroCampo.setText("");
			segundoCampo.setText("");dadosSegundoCampo.setText("");
			terceiroCampo.setText("");dadosTerceiroCampo.setText("");
			quartoCampo.setText("");dadosQuartoCampo.setText("");
			bt_info_icon.setVisibility(View.GONE);
			bt_observationsExe.setVisibility(View.GONE);
		}else{// continuar o proximo exercício
			//ir buscar os dados correspondentes a partir do exercicio com 'sequencia'
			nomeExercicio.setText(treinoFuncional.getNome());
			// Writes the "Nº: " prefix that the substring(4) reads depend on.
			numExercicio.setText("Nº: "+treinoFuncional.getSequencia());
			// Ajustar as categorias correspondentes
			primeiroCampo.setText("S: ");dadosPrimeiroCampo.setText(treinoFuncional.getSeries());
			// Ir ver se o dado não ultrapassa os 8 carateres, em caso de ultrapassar dar "block" em suavizar o texto
			dadosPrimeiroCampo.setTextScaleX(1);
			// The view is reused between exercises, so the scale is first reset to 1 above and
			// only then halved. Values longer than 8 characters are drawn at half width to fit.
			if(dadosPrimeiroCampo.getText().length()> 8){
				dadosPrimeiroCampo.setTextScaleX(0.5f);
			}
			segundoCampo.setText("C: ");dadosSegundoCampo.setText(treinoFuncional.getCarga());
			dadosSegundoCampo.setTextScaleX(1);
			if(dadosSegundoCampo.getText().length()> 8){
				dadosSegundoCampo.setTextScaleX(0.5f);
			}
			terceiroCampo.setText("R: ");dadosTerceiroCampo.setText(treinoFuncional.getRepeticoes());
			dadosTerceiroCampo.setTextScaleX(1);
			if(dadosTerceiroCampo.getText().length()> 8){
				dadosTerceiroCampo.setTextScaleX(0.5f);
			}
			// The interval is shown in seconds with a "''" suffix, so "60" is displayed as "60''".
			quartoCampo.setText("I: ");dadosQuartoCampo.setText(treinoFuncional.getIntervalo()+"''");
			dadosQuartoCampo.setTextScaleX(1);
			// The limit here is 10 instead of 8 because the two-character "''" suffix is already
			// part of the text. For example, "120''" has 5 characters.
			if(dadosQuartoCampo.getText().length()> 10){
				dadosQuartoCampo.setTextScaleX(0.5f);
			}

			if(treinoFuncional.getImageExercise()!=null){
				bt_imagemExercicio.setImageBitmap(treinoFuncional.getImageExercise());
			}else{
				bt_imagemExercicio.setImageResource(R.drawable.no_exercise);}
			bt_info_icon.setVisibility(View.GONE);

			bt_observationsExe.setVisibility(View.GONE);
		}
	}

	public void mostrarDadosExercicioCardio(CardioFitness cardioFitness, char plano){
		//verificar vindo do exercicio anterior ou do proximo
		if(cardioFitness==null){
			nomeExercicio.setText("");
			numExercicio.setText("");
			primeiroCampo.setText("");dadosPrimeiroCampo.setText("");
			segundoCampo.setText("");dadosSegundoCampo.setText("");
			terceiroCampo.setText("");dadosTerceiroCampo.setText("");
			quartoCampo.setText("");dadosQuartoCampo.setText("");
			bt_info_icon.setVisibility(View.GONE);
			bt_observationsExe.setVisibility(View.GONE);
		}else{// continuar o proximo exercício
			//ir buscar os dados correspondentes a partir do exercicio com 'sequencia'
			nomeExercicio.setText(cardioFitness.getNome());
			numExercicio.setText("Nº: "+cardioFitness.getSequencia());
			// Ajustar as categorias correspondentes
			primeiroCampo.setText("T: ");dadosPrimeiroCampo.setText(cardioFitness.getTempo()+"'");dadosPrimeiroCampo.setTextScaleX(1);
			segundoCampo.setText("V: ");dadosSegundoCampo.setText(cardioFitness.getVelocidade());dadosSegundoCampo.setTextScaleX(1);
			terceiroCampo.setText("I/N: ");dadosTerceiroCampo.setText(cardioFitness.getInclinacaoNivel());dadosTerceiroCampo.setTextScaleX(1);
			quartoCampo.setText("FC: ");dadosQuartoCampo.setText(cardioFitness.getFCT());dadosQuartoCampo.setTextScaleX(1);
			if(cardioFitness.getImageExercise()!=null){
				bt_imagemExercicio.setImageBitmap(cardioFitness.getImageExercise());
			}else{bt_imagemExercicio.setImageResource(R.drawable.no_exercise);}
			bt_info_icon.setVisibility(View.GONE);

			bt_observationsExe.setVisibility(View.GONE);
		}
	}

	public void mostrarDadosExercicioMusculacao(Musculacao musculacao, char plano){
		//verificar vindo do exercicio anterior ou do proximo
		if(musculacao==null){
			nomeExercicio.setText("");
			numExercicio.setText("");
			primeiroCampo.setText("");dadosPrimeiroCampo.setText("");
			segundoCampo.setText("");dadosSegundoCampo.setText("");
			terceiroCampo.setText("");dadosTerceiroCampo.setText("");
			quartoCampo.setText("");dadosQuartoCampo.setText("");
			bt_info_icon.setVisibility(View.GONE);

			bt_observationsExe.setVisibility(View.GONE);
		}else{// continuar o proximo exercício
			//ir buscar os dados correspondentes a partir do exercicio com 'sequencia'
			nomeExercicio.setText(musculacao.getNome());
			numExercicio.setText("Nº: "+musculacao.getSequencia());
			// Ajustar as categorias correspondentes
			primeiroCampo.setText("S: ");dadosPrimeiroCampo.setText(musculacao.getSeries());
			dadosPrimeiroCampo.setTextScaleX(1);
			if(dadosPrimeiroCampo.getText().length()> 8){
				dadosPrimeiroCampo.setTextScaleX(0.5f);
			}
			segundoCampo.setText("C: ");dadosSegundoCampo.setText(musculacao.getCarga());
			dadosSegundoCampo.setTextScaleX(1);
			if(dadosSegundoCampo.getText().length()> 8){
				dadosSegundoCampo.setTextScaleX(0.5f);
			}
			terceiroCampo.setText("R: ");dadosTerceiroCampo.setText(musculacao.getRepeticoes());
			dadosTerceiroCampo.setTextScaleX(1);
			if(dadosTerceiroCampo.getText().length()> 8){
				dadosTerceiroCampo.setTextScaleX(0.5f);
			}
			quartoCampo.setText("I: ");dadosQuartoCampo.setText(musculacao.getIntervalo()+"''");
			dadosQuartoCampo.setTextScaleX(1);
			if(dadosQuartoCampo.getText().length()> 10){
				dadosQuartoCampo.setTextScaleX(0.5f);
			}
			if(musculacao.getImageExercise()!=null){
				bt_imagemExercicio.setImageBitmap(musculacao.getImageExercise());
			}else{bt_imagemExercicio.setImageResource(R.drawable.no_exercise);}
			// Only Musculacao shows the info button, because it opens the stretch linked to the
			// current exercise.
			bt_info_icon.setVisibility(View.VISIBLE);

			bt_observationsExe.setVisibility(View.GONE);
		}
	}

	public void mostrarDadosExercicioAlongamentos(Alongamentos alongamentos, char plano){
		//verificar vindo do exercicio anterior ou do proximo
		if(alongamentos==null){
			nomeExercicio.setText("");
			numExercicio.setText("");
			primeiroCampo.setText("");dadosPrimeiroCampo.setText("");
			segundoCampo.setText("");dadosSegundoCampo.setText("");
			terceiroCampo.setText("");dadosTerceiroCampo.setText("");
			quartoCampo.setText("");dadosQuartoCampo.setText("");
			bt_info_icon.setVisibility(View.GONE);

			bt_observationsExe.setVisibility(View.GONE);
		}else{// continuar o proximo exercício
			//ir buscar os dados correspondentes a partir do exercicio com 'sequencia'
			nomeExercicio.setText(alongamentos.getNome());
			numExercicio.setText("Nº: "+alongamentos.getSequencia());
			// Ajustar as categorias correspondentes
			primeiroCampo.setText("S: ");dadosPrimeiroCampo.setText(alongamentos.getSeries());dadosPrimeiroCampo.setTextScaleX(1);
			// Stretch time is in seconds, shown with "''". The third and fourth fields are cleared
			// below because stretches use only series and time.
			segundoCampo.setText("T: ");dadosSegundoCampo.setText(alongamentos.getTempo()+"''");dadosSegundoCampo.setTextScaleX(1);

			if(alongamentos.getImageExercise()!=null){
				bt_imagemExercicio.setImageBitmap(alongamentos.getImageExercise());
			}else{bt_imagemExercicio.setImageResource(R.drawable.no_exercise);}
			// These are cleared explicitly because the same views may still hold values from the
			// previous exercise type.
			terceiroCampo.setText("");dadosTerceiroCampo.setText("");
			quartoCampo.setText("");dadosQuartoCampo.setText("");
			bt_info_icon.setVisibility(View.GONE);

			bt_observationsExe.setVisibility(View.GONE);
		}
	}


	// Método para voltar para o anterior exercício
	public void anteriorExercicio(View view){
		if(nomeExercicio.getText().toString().length()==0){return;}

		// Same "Nº: " offset as in proximoExercicio. The empty-name guard above keeps this from
		// running on a cleared screen.
		int sequence=Integer.parseInt(numExercicio.getText().toString().substring(4));
		String tipoPlan=textViewPlano.getText().toString().replace(String.format(getString(R.string.VirtualGymMainActivity_1),""),"");
		char plano=tipoPlan.charAt(0); // pegar a letra correspondente
		// ir buscar o exercício anterior, a partir de um number
		SubPlanoTreino novoExercicio= planoTreino.receberAnteriorExercicio(sequence, plano);
		// mostrar o exercicio anterior com o tipo exacto	
		if(novoExercicio.getClass().getSimpleName().equals("TreinoFuncional")){
			configWidget(0);
			// mostrar o exercicio anterior ou semelhante
			mostrarDadosExercicioTreinoFuncional((TreinoFuncional)novoExercicio,plano);
		}else if(novoExercicio.getClass().getSimpleName().equals("CardioFitness")){
			configWidget(1);
			// mostrar o exercicio anterior ou semelhante
			mostrarDadosExercicioCardio((CardioFitness)novoExercicio,plano);
		}else if(novoExercicio.getClass().getSimpleName().equals("Musculacao")){
			configWidget(2);
			// mostrar o exercicio anterior ou semelhante
			mostrarDadosExercicioMusculacao((Musculacao)novoExercicio,plano);
		}else if (novoExercicio.getClass().getSimpleName().equals("Alongamentos")){
			configWidget(3); // método para carregar as configuracões mediante a categoria do SELECT
			// mostrar o exercicio anterior ou semelhante
			mostrarDadosExercicioAlongamentos((Alongamentos)novoExercicio,plano);
		}

	}
	
	// dados de um exercicio em plano de treino de MUSCULAÇÃO
	public void changeToInfoStretchingExercise(View view) {
			//abrir um dialog com o alongamento associado ao exercicio correspondente
			char plano=textViewPlano.getText().toString().charAt(6);
			// Sequence text without the "Nº: " prefix, as stored by the display methods.
			String sequence=numExercicio.getText().toString().substring(4);

			// The info button is made visible only for Musculacao exercises, so the current
			// sequence is looked up as Musculacao. Its linked stretch is then found by the stored
			// id.
			Musculacao musculacao = (Musculacao)planoTreino.receberExerciciosPelaSequencia("Musculacao",plano,sequence);
			SubPlanoTreino alongamentos = planoTreino.receberExercicioPorId("Alongamentos",plano, musculacao.getIdExercicioAlongamento());

			// A Musculacao exercise with no matching stretch in this plan gets a toast instead of
			// the dialog.
			if(alongamentos==null){
				Toast.makeText(getApplicationContext(),R.string.VirtualGymMainActivity_4,Toast.LENGTH_LONG).show();
			}else{
				// Propriedades do dialog
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.exercise_info_dialog);
				dialog.setTitle(R.string.VirtualGymMainActivity_5);

				//Definir posição da imagem/dialog
				Window mWindow = dialog.getWindow();
				mWindow.setGravity(Gravity.CENTER);

				ImageView image = (ImageView) dialog.findViewById(R.id.imageDialog);
				image.setImageBitmap(alongamentos.getImageExercise());

				TextView text = (TextView) dialog.findViewById(R.id.textDialog);
				text.setText(alongamentos.getNome());
				// Define the height and width of dialog
				// Let define the X of dialog 6/7 of the screen and Y 6/11
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				int height = displayMetrics.heightPixels;
				int width = displayMetrics.widthPixels;
				// Multiplying before dividing keeps integer precision. On a 1080x1920 screen this
				// gives 6*1080/7 = 925 by 6*1920/11 = 1047 pixels.
				dialog.getWindow().setLayout(6 * width / 7, 6 * height / 11);
				dialog.show();
			}
	}
	
	// dados de um exercicio mostrados numa caixa de dialogo para o users puderem SCROOLL
	public void changeToObservationsOfExercise(View view){
		//abrir um dialog com nota no exercicio correspondente
		char plano=textViewPlano.getText().toString().charAt(6);
		String sequence=numExercicio.getText().toString().substring(4);

		// The observations are looked up by the current sequence as TreinoFuncional. A null result
		// shows a toast instead of a dialog.
		TreinoFuncional treinoFuncional = (TreinoFuncional)planoTreino.receberExerciciosPelaSequencia("TreinoFuncional",plano,sequence);

		if(treinoFuncional==null){
			Toast.makeText(getApplicationContext(),R.string.VirtualGymMainActivity_6,Toast.LENGTH_LONG).show();
		}else{
			// Propriedades do dialog
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.text_dialog);
			dialog.setTitle(R.string.VirtualGymMainActivity_7);

			ImageView image = (ImageView) dialog.findViewById(R.id.image);

			image.setImageResource(R.drawable.icon_notas);

			TextView text = (TextView) dialog.findViewById(R.id.text);
			//Preenche do texto da tabela
			text.setText(treinoFuncional.getObservacoes().replace("\\n","\n"));
			text.setTextColor(Color.parseColor("#ffffff"));
			// The scrolling movement method lets long notes scroll inside the fixed-size text
			// view.
			text.setMovementMethod(new ScrollingMovementMethod());
			dialog.show();
		}
	}
	
}
