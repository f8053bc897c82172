/*
 * Loads gym employees, a client's training plans and the employee's task types from the REST API,
 * then shows spinner AlertDialogs and sends the manager's choice to the Observer callbacks.
 * getAllEmployees fills the shared func and funcDescs lists, which createEmployeesDialog and
 * createAreaAndEmployeesDialog read, so the fetch must come first. The area dialogs read the
 * static spinnerItems list, which must be filled before they are called. startTrainningPlan fills
 * the static spinnerItemsPlans that createPlansDialog reads. When the employee request reports an
 * expired token, its arguments are parked, a new token is requested, and onTokenChange either
 * replays the request or sends the user back to the login screen.
 */
package com.syrevan.EVOCHealthClub.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.R;
import com.syrevan.EVOCHealthClub.VirtualGymInquiryHistoryActivity;
import com.syrevan.EVOCHealthClub.VirtualGymListExercisesActivity;
import com.syrevan.EVOCHealthClub.VirtualGymListUsersActivity;
import com.syrevan.EVOCHealthClub.VirtualGymMainLoginActivity;
import com.syrevan.EVOCHealthClub.VirtualGymPhysicalEvaluationActivity;
import com.syrevan.EVOCHealthClub.VirtualGymTaskEditorActivity;
import com.syrevan.EVOCHealthClub.VirtualGymTrainingPlanHistoryActivity;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Métodos de gestor comuns.
 *
 */
public class ManagerUtilities implements TokenObserver {

	// Texto do 'AlertDialog' consoante a operação
	private String spinnerTitleMessage = ""; 

	/**
	 * Parallel to funcDescs but without its header entry, so the employee at spinner position p is
	 * func.get(p - 1).
	 */
	private ArrayList<Funcionario> func;
	/**
	 * Rebuilt by each area dialog, with the "choose manager type" label at index 0 and then one
	 * label per spinnerItems entry, in the same order.
	 */
	public ArrayList<String> managerTypesDescs;
	private Context context;
	private LayoutInflater inflater;

	// Operações que requerem token de acesso válido para serem executadas
	private Integer requestToReload = null;
	/**
	 * Arguments of the employee request parked while a new token is generated, so onTokenChange
	 * can repeat the same call for the same gym.
	 */
	private Integer numFuncionarioToReload = null;
	private Integer typeToReload         = null;
	private Integer gymToReload          = null;
	/**
	 * Set to the token singleton when a token refresh is started, and registered with it so
	 * onTokenChange is called back.
	 */
	private Subject mAccessTokenUtilities;
	/**
	 * Receives every selection made in these dialogs. It is passed in by the caller and never
	 * replaced.
	 */
	private Observer observer;

	// Indice da lista selecionado nas listas dos 'AlertDialog'
	int choosenIndex = 0;
	/**
	 * Spinner position minus one, because index 0 of the area list is the header. Selecting the
	 * header gives -1.
	 */
	int choosenManagerTypeIndex = 0;
	/**
	 * The plans spinner has no header entry, so the position is used directly as the index into
	 * spinnerItemsPlans.
	 */
	int choosenPlanIndex = 0;

	// Lista dos nomes dos funcionários de um ginasio (Os colhidos atraves do REST). É usado no 'AlertDialog'
	// Formato: nome - número do funcionário
	private ArrayList<String> funcDescs;

	// Lista das áreas de atuação do gestor
	public static ArrayList<SpinnerItem> spinnerItems;
	// Lista dos planos de treino de um cliente
	public static ArrayList<SpinnerItem> spinnerItemsPlans;



	/**
	 * context is used for dialogs, preferences and starting activities, and is cast to Activity
	 * when a token refresh starts, so it should be an Activity. The dialog title starts as
	 * ManagerUtilities_1 until setSpinnerTitleMessage changes it.
	 */
	public ManagerUtilities(Context context, LayoutInflater inflater, Observer observer) {
		this.context = context;
		this.inflater = inflater;
		this.observer = observer;

		funcDescs = new ArrayList<String>();
		func      = new ArrayList<Funcionario>();
		spinnerTitleMessage = context.getString(R.string.ManagerUtilities_1);
	}

	
	/**
	 * Alterar a mensagem do 'AlertDialog'
	 * 
	 * @param spinnerTitleMessage
	 */
	public void setSpinnerTitleMessage(String spinnerTitleMessage) {
		// Used as the title of the employee and area dialogs. The plans dialog uses its own fixed
		// title.
		this.spinnerTitleMessage = spinnerTitleMessage;
	}

	
	/**
	 * Obter a lista de todos os funcionários do ginásio para, de seguida, abrir o 'AlertDialog'
	 * 
	 * @param numFuncionario - Numero do funcionário
	 */
	public void getAllEmployees(final Integer numFuncionario) {
		// Defaults to type 1 (employee-only dialog), with the gym taken from the stored
		// ginasioActual preference.
		getAllEmployees(numFuncionario, 1, null);
	}

	
	/**
	 * Obter a lista de todos os funcionários do ginásio para, de seguida, abrir o 'AlertDialog'
	 * 
	 * @param numFuncionario - Numero do funcionário
	 * @param type 1 - createEmployeesDialog
	 *             2 - createAreaAndEmployeesDialog   
	 */
	public void getAllEmployees(final Integer numFuncionario, final Integer type) {
		getAllEmployees(numFuncionario, type, null);
	}

	
	/**
	 * Obter a lista de todos os funcionários do ginásio para, de seguida, abrir o 'AlertDialog'
	 * 
	 * @param numFuncionario - Numero do funcionário
	 * @param type 1 - createEmployeesDialog
	 *             2 - createAreaAndEmployeesDialog  
	 * @param fk_idGinasio Id do gym [OPCIONAL]. Se diferente de null tem prioridade sobre SharedPreferences.ginasioActual (enviado como gymName)
	 */
	public void getAllEmployees(final Integer numFuncionario, final Integer type, final Integer fk_idGinasio) {
		// All the calls in this class read the same "com.ovg_manager" preference file for the
		// token, gym and employee data.
		final SharedPreferences pref = context.getSharedPreferences("com.ovg_manager", 0);

		RequestParams params = new RequestParams();
		params.put("method", "getAllEmployeesOfGym");
		// An explicit gym id takes priority. Only without it is the gym name from the preferences
		// sent.
		if(fk_idGinasio != null) {
			params.put("fk_idGinasio", fk_idGinasio);

		} else {
			params.put("gymName", pref.getString("ginasioActual", ""));
		}
		// The stored token is copied into RestClient before each request. If none is stored, the
		// literal "accessToken" is sent.
		RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
		RestClient.get("apiUsers.php", params ,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] errorResponse) {
				String responseString = "";
				try {
					// The parameter holds the success response body. It is decoded as UTF-8, and
					// if decoding fails the empty string goes on to the JSON parsing below.
					responseString = new String(errorResponse, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// Response JSONObject não recebido [token de usuário expirou]
				try {
					JSONObject responseObj = new JSONObject(responseString);
					// A "status" field outside 200–299 in the JSON body marks a rejected token.
					// For example, status 401 parks the call, while a body with no "status" key,
					// or status 200, falls through to normal parsing.
					if((responseObj.has("status")) && ((responseObj.getInt("status") < 200) || (responseObj.getInt("status") > 299))) {
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						mAccessTokenUtilities.registerObserver(ManagerUtilities.this); // Subscrever novas notificações

						// numFuncionario, type and fk_idGinasio are parked, so the replay loads
						// the same gym as the original request.
						requestToReload = 1;
						numFuncionarioToReload = numFuncionario;
						typeToReload = type;
						gymToReload = fk_idGinasio;
						((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((Activity) context, context, null); // Gerar novo token de validação
						return;
					}

				} catch (JSONException e2) {
					// An unparsable body is only logged here. The second parse below then fails
					// the same way, so no dialog appears.
					e2.printStackTrace();
				}

				// Response JSONObject recebido
				try {
					JSONObject responseObj = new JSONObject(responseString);

					// The success flag is read as a string and then parsed. For value 0, or any
					// value other than 1, nothing is shown.
					if(	Integer.parseInt(responseObj.getString("successGetAllEmployeesOfGym"))==0) {
						// Falhou
						return;
					}
					else if (Integer.parseInt(responseObj.getString("successGetAllEmployeesOfGym"))==1){

						JSONArray jsonArray = responseObj.getJSONArray("getAllEmployeesOfGym");

						// Inserir o title do Spinner
						funcDescs.clear();
						func.clear();
						funcDescs.add(context.getString(R.string.ManagerUtilities_2));
						
						for(int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							Funcionario aux2 = new Funcionario(Integer.parseInt(obj.getString("numFuncionario")), obj.getString("nickname")); 
							// Label format "nickname - number". The dialogs parse the number back
							// out by splitting on " - ". For example, a nickname of Ana with
							// number 12 gives "Ana - 12", which yields 12.
							funcDescs.add(aux2.getName()+" - "+aux2.getId());   
							func.add(aux2);
						}

						// Any other type value fills the lists without opening a dialog.
						if(type==1)
							createEmployeesDialog(numFuncionario);
						else if (type==2)
							createAreaAndEmployeesDialog(numFuncionario);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// HTTP failures are ignored: no dialog and no message are shown.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
					Throwable e) {
			}
		});		
	}


	/**
	 * Mostrar o 'AlertDialog' com lista de funcionários do ginásio 
	 * 
	 * @param numFuncionario - Numero do funcionário
	 */
	public void createEmployeesDialog(final int numFuncionario) {
		// With zero or one loaded employee, the ManagerUtilities_3 message is shown and the dialog
		// is not opened.
		if(func.size() <= 1) {
			Toast.makeText(context, R.string.ManagerUtilities_3, Toast.LENGTH_LONG).show();
			return;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		final View dialogLayout = inflater.inflate(R.layout.dialog_spinner, null);
		alert.setTitle(spinnerTitleMessage);
		final Spinner mSpinner = (Spinner) dialogLayout.findViewById(R.id.spinner);
		ArrayAdapter aa= new ArrayAdapter(context,android.R.layout.simple_spinner_item,funcDescs);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(aa);

		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int position, long id) {
				// The header at position 0 gives -1. Employee positions 1..n map to func indices
				// 0..n-1.
				choosenIndex = position-1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}		    	       
		});

		alert.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The header is detected by comparing label text rather than by index.
						// Confirming on it shows ManagerUtilities_5 and reports nothing.
						if(mSpinner.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.ManagerUtilities_2))) {
							Toast.makeText(context, R.string.ManagerUtilities_5, Toast.LENGTH_LONG).show();
						} else {
							final SharedPreferences pref = context.getSharedPreferences("com.ovg_manager", 0);
							// Recovers the employee number from the label built in
							// getAllEmployees, for example "Ana - 12" gives 12.
							int aux = Integer.parseInt(mSpinner.getSelectedItem().toString().split(" - ")[1]);

							// Caso o funcionário escolhido seja do mesmo a alterar
							if(numFuncionario == aux) {
								Toast.makeText(context, R.string.ManagerUtilities_4, Toast.LENGTH_LONG).show();
							} else {
								observer.onSelectedProf(func.get(choosenIndex)); // Retornar o objeto Funcionário ao "observer"
							}		
							dialog.dismiss();
						}
					}
				});

		alert.setNegativeButton(R.string.cancel_label,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		alert.setView(dialogLayout);
		AlertDialog dialog = alert.create();
		dialog.show();
	}


	/**
	 * Mostrar o 'AlertDialog' da área de atuação do gestor. O Spinner contem as áreas de atuação
	 */
	public void createAreaDialog() {
		// Needs the static spinnerItems to be filled beforehand. The header label is placed first
		// so the positions match choosenManagerTypeIndex + 1.
		managerTypesDescs = new ArrayList<String>();
		managerTypesDescs.add(this.context.getString(R.string.choose_manager_type));

		for (SpinnerItem item : spinnerItems){
			managerTypesDescs.add(item.desc);
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		final View dialogLayout = inflater.inflate(R.layout.dialog_spinner, null);
		alert.setTitle(spinnerTitleMessage);
		final Spinner mSpinner = (Spinner) dialogLayout.findViewById(R.id.spinner);
		ArrayAdapter aa= new ArrayAdapter(context,android.R.layout.simple_spinner_item,managerTypesDescs);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(aa);

		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int position, long id) {
				// Same header offset as the employee spinner: position 3 selects
				// spinnerItems.get(2).
				choosenManagerTypeIndex = position-1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}		    	       
		});

		alert.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Confirming on the header only repeats the prompt as a toast. The
						// observer is not called.
						if(mSpinner.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.choose_manager_type))) {
							Toast.makeText(context, context.getString(R.string.choose_manager_type), Toast.LENGTH_LONG).show();
						} else {
							observer.onSelectedArea(spinnerItems.get(choosenManagerTypeIndex)); // Retornar o objeto ao "observer"
						}
					}
				});

		alert.setNegativeButton(R.string.cancel_label,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel reports null, so the observer has to treat a null area as "no
						// choice".
						observer.onSelectedArea(null);
					}
				});

		alert.setView(dialogLayout);
		AlertDialog dialog = alert.create();
		dialog.show(); 
	}


	/**
	 * Mostrar o 'AlertDialog' da área de atuação e lista de funcionários do ginásio
	 * 
	 * @param numFuncionario - Numero do funcionário
	 */
	public void createAreaAndEmployeesDialog(final int numFuncionario) {
		// Same guard as createEmployeesDialog: zero or one loaded employee ends here with a toast.
		if(func.size() <= 1) {
			Toast.makeText(context, context.getString(R.string.ManagerUtilities_3), Toast.LENGTH_LONG).show();
			return;
		}

		managerTypesDescs = new ArrayList<String>();
		managerTypesDescs.add(this.context.getString(R.string.choose_manager_type));
		for (SpinnerItem item : spinnerItems){
			managerTypesDescs.add(item.desc);
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		final View dialogLayout = inflater.inflate(R.layout.dialog_spinner, null);
		alert.setTitle(spinnerTitleMessage);
		final Spinner mSpinner = (Spinner) dialogLayout.findViewById(R.id.spinner);
		// The first spinner lists employees. The second spinner (spinner2) in the same layout is
		// made visible here for the areas, while the other dialogs leave it as the layout defines
		// it.
		ArrayAdapter aa= new ArrayAdapter(context,android.R.layout.simple_spinner_item,funcDescs);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(aa);

		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int position, long id) {
				choosenIndex = position-1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}		    	       
		});

		final Spinner spinner2 = (Spinner) dialogLayout.findViewById(R.id.spinner2);
		spinner2.setVisibility(View.VISIBLE);
		ArrayAdapter aa2= new ArrayAdapter(context,android.R.layout.simple_spinner_item,managerTypesDescs);
		aa2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner2.setAdapter(aa2);

		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int position, long id) {
				choosenManagerTypeIndex = position-1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}		    	       
		});

		alert.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// No employee chosen: a message is shown and the dialog is dismissed
						// without a callback.
						if(mSpinner.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.ManagerUtilities_2))) {
							Toast.makeText(context, context.getString(R.string.choose_employees), Toast.LENGTH_LONG).show();
							dialog.dismiss();
						} else {
							int aux = Integer.parseInt(mSpinner.getSelectedItem().toString().split(" - ")[1]);

							// Caso o funcionário escolhido seja do mesmo a alterar
							if(numFuncionario == aux) {
								Toast.makeText(context, context.getString(R.string.ManagerUtilities_4), Toast.LENGTH_LONG).show();
							} else {
								// An employee alone is not enough. The area spinner must also be
								// off its header before the observer is called.
								if(spinner2.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.choose_manager_type))) {
									Toast.makeText(context, context.getString(R.string.choose_manager_type), Toast.LENGTH_LONG).show();
								} else {
									// Both indices carry the header offset, so each one points
									// into its own list: spinnerItems for the area and func for
									// the employee.
									observer.onSelectedAreaAndProf(spinnerItems.get(choosenManagerTypeIndex), func.get(choosenIndex)); // Retornar o objeto Funcionário ao "observer"
								}
							}
						}
					}
				});

		alert.setNegativeButton(R.string.cancel_label,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		alert.setView(dialogLayout);
		AlertDialog dialog = alert.create();
		dialog.show();
	}


	/**
	 * Obter a lista de todos os planos de treino ativos para o cliente em questão
	 * Caso exista somente um pode ser iniciado ou visualizado um treino de imediato.
	 * Caso hajam vários , 'AlertDialog' é criado para o gestor escolher o plano de treino ativo
	 * 
	 * @param numSocio - Numero do cliente
	 * @param staticAction - Ação a efetuar após a escolha do plano (ex: "openTrainPlan")
	 */
	public void startTrainningPlan(final int numSocio, final String staticAction) {
		SharedPreferences pref1 = context.getSharedPreferences("com.ovg_manager",0);

		RequestParams params = new RequestParams();
		params.put("numSocio",numSocio);
		// The employee number is sent as the string stored in the preferences, or an empty string
		// if none is stored.
		params.put("numFuncionario",pref1.getString("numFuncionario", ""));

		RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");						
		// The method name goes in the URL query rather than in params, unlike getAllEmployees.
		RestClient.get("api.php?method=getAllTrainingPlanThatProfCanOpen", params ,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] errorResponse) {
				String responseString = "";
				try {
					responseString = new String(errorResponse, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					JSONObject obj = new JSONObject(responseString);
					// Only a flag of 1 is handled. Any other value, or a malformed body, leaves
					// the screen unchanged.
					if(Integer.valueOf(obj.getInt("successGetAllTrainingPlanThatProfCanOpen"))==1) {

						// Replaces the static list on each call. createPlansDialog reads this same
						// list, so it must run after this assignment.
						spinnerItemsPlans = new ArrayList<SpinnerItem>();
						JSONArray jArray = obj.getJSONArray("getAllTrainingPlanThatProfCanOpen");
						for(int i=0;i<jArray.length();i++) {
							JSONObject aux2 = jArray.getJSONObject(i);
							spinnerItemsPlans.add(new SpinnerItem(aux2.getInt("id_planoTreino"), aux2.getString("descricao")));
						}

						// Caso exista somente um plano ativo para o cliente em questão
						if(jArray.length()==1) {
							SpinnerItem aux = spinnerItemsPlans.get(0);
							// Operation code 1 reports the chosen plan, the same code the plans
							// dialog uses.
							observer.genericOperation(aux, 1);
							// staticAction must not be null. Any value other than "openTrainPlan"
							// only notifies the observer.
							if(staticAction.equals("openTrainPlan")) {
								Intent myIntent = new Intent(context.getApplicationContext(), VirtualGymListExercisesActivity.class);
								myIntent.putExtra("numSocio",String.valueOf(numSocio));
								myIntent.putExtra("id_planoTreino",String.valueOf(aux.id));
								context.startActivity(myIntent);		        				
							}
						} else {
							// Criar o 'AlertDialog' do treino ativo caso exista mais do que um
							createPlansDialog(numSocio, staticAction);
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
					Throwable e) {
			}
		});
	}


	/**
	 * Mostrar o 'AlertDialog' do(s) plano(s) de treino a escolher para o cliente
	 * 
	 * @param numSocio - Numero do cliente
	 * @param staticAction - Ação a efetuar após a escolha do plano (ex: "openTrainPlan")
	 */
	public void createPlansDialog(final int numSocio, final String staticAction) {
		// An empty plan list shows ManagerUtilities_6 instead of a dialog.
		if(spinnerItemsPlans.size()<1) // Não existe planos de treino para o cliente
			Toast.makeText(context, R.string.ManagerUtilities_6, Toast.LENGTH_LONG).show();
		else {
			// The labels are built in spinnerItemsPlans order, so the spinner position is the plan
			// index.
			ArrayList<String> planLabels2=new ArrayList<String>();
			for (SpinnerItem item : spinnerItemsPlans) {
				planLabels2.add(item.desc);
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			final View dialogLayout = inflater.inflate(R.layout.dialog_spinner, null);
			alert.setTitle(R.string.ManagerUtilities_7);
			final Spinner mSpinner = (Spinner) dialogLayout.findViewById(R.id.spinner);
			ArrayAdapter aa= new ArrayAdapter(context,android.R.layout.simple_spinner_item,planLabels2);
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner.setAdapter(aa);

			mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View selectedView,
						int choosenPosition, long id) {
					choosenPlanIndex = choosenPosition;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}		    	       
			});

			alert.setPositiveButton(R.string.ManagerUtilities_8,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Reads the plan at the last selected position. It starts at 0, the
							// spinner's first entry.
							SpinnerItem aux = spinnerItemsPlans.get(choosenPlanIndex);
							observer.genericOperation(aux, 1);
							
							// Abrir o plano de treino
							if(staticAction.equals("openTrainPlan")) {
								Intent myIntent = new Intent(context.getApplicationContext(), VirtualGymListExercisesActivity.class);
								myIntent.putExtra("numSocio",String.valueOf(numSocio));
								myIntent.putExtra("id_planoTreino",String.valueOf(aux.id));
								context.startActivity(myIntent);		        				
							}
						}
					});

			alert.setNegativeButton(R.string.cancel_label,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});

			alert.setView(dialogLayout);
			AlertDialog dialog = alert.create();
			dialog.show();
		}
	}


	/**
	 * Dialog menu da lista de clientes
	 * 
	 *
	 * @param numSocio - Número de cliente
	 * 
	 * */
	public void showClientMenu(final int numSocio) {
		final SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", 0);

		// The enabled modules are stored as a JSON array of strings. The value "5" adds the task
		// entry at the top of the menu.
		String arrayString = prefs.getString("arrayModulos", null);
		Gson gson = new Gson();
		String [] array = gson.fromJson(arrayString, String[].class);
		boolean existe_modulo_inq = false;
		for(String value : array) {
			if (value.equals("5")) {
				existe_modulo_inq = true;
			}
		}

		final CharSequence[] item;

		// Menu layout: fixed entries, then extraOptions, then cancel last. With the module and two
		// extra options, the array has 7 items: fixed 0–3, extras 4–5, cancel 6. Without the
		// module it has 6 items: fixed 0–2, extras 3–4, cancel 5.
		if(existe_modulo_inq) {
			item = new CharSequence[5+VirtualGymListUsersActivity.extraOptions.size()];
			item[0] = context.getString(R.string.ManagerUtilities_13);
			item[1] = context.getString(R.string.ManagerUtilities_14);
			item[2] = context.getString(R.string.ManagerUtilities_9);
			item[3] = context.getString(R.string.ManagerUtilities_10);
			int aux2 = 4;
			for (String value: VirtualGymListUsersActivity.extraOptions) {

				item[aux2] = value;
				aux2++;
			}
			// Cancel is written last, so it fills the slot left after the extras in both layouts.
			item[item.length-1] = context.getString(R.string.cancel_label);
		} else {
			item = new CharSequence[4+VirtualGymListUsersActivity.extraOptions.size()];
			item[0] = context.getString(R.string.ManagerUtilities_14);
			item[1] = context.getString(R.string.ManagerUtilities_9);
			item[2] = context.getString(R.string.ManagerUtilities_10);
			int aux2 = 3;
			for (String value: VirtualGymListUsersActivity.extraOptions) {

				item[aux2] = value;
				aux2++;
			}
			item[item.length-1] = context.getString(R.string.cancel_label);
		}

		android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(context, R.style.AlertDialogCustom);
		// The title format string receives numSocio.
		builder.setTitle(String.format(context.getString(R.string.ManagerUtilities_12), numSocio));

		builder.setItems(item, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) { 
				// Choices are matched by label text, not index, so the same handler works for both
				// menu layouts.
				if (item[which].equals(context.getString(R.string.ManagerUtilities_13))) {
					// If task types are already cached in the editor's static lists, the editor
					// opens straight away. Otherwise they are fetched first, and the editor opens
					// when the fetch succeeds.
					if((VirtualGymTaskEditorActivity.todosTiposTarefas!=null)&&(VirtualGymTaskEditorActivity.todosTiposTarefasDescs!=null)) { 
						addTask(numSocio);
					} else
						getAllMobileFilters(prefs, true, numSocio);
				} else if (item[which].equals(context.getString(R.string.ManagerUtilities_14))) {
					startTrainningPlan(numSocio, "openTrainPlan");
				} else if (item[which].equals(context.getString(R.string.ManagerUtilities_9))) {
					Intent myIntent = new Intent(context.getApplicationContext(), VirtualGymTrainingPlanHistoryActivity.class);
					myIntent.putExtra("numSocio",String.valueOf(numSocio));
					context.startActivity(myIntent);
				} else if (item[which].equals(context.getString(R.string.ManagerUtilities_10))) {
					Intent myIntent = new Intent(context.getApplicationContext(), VirtualGymPhysicalEvaluationActivity.class);
					myIntent.putExtra("numSocio",String.valueOf(numSocio));
					context.startActivity(myIntent);
				}

				// A second, separate check: labels found in extraOptionsMap open the inquiry
				// history with the mapped questionnaire type id and the label as title.
				if (item[which].equals(context.getString(R.string.cancel_label)))
					dialog.dismiss();
				else if (VirtualGymListUsersActivity.extraOptionsMap.containsKey(item[which])) {
					Intent myIntent = new Intent(context.getApplicationContext(), VirtualGymInquiryHistoryActivity.class);
					myIntent.putExtra("numSocio",String.valueOf(numSocio));
					myIntent.putExtra("idTipoQuestionario",VirtualGymListUsersActivity.extraOptionsMap.get(item[which]));
					myIntent.putExtra("title",item[which]);
					context.startActivity(myIntent);
				}
			}
		});
		builder.show();
	}


	/**
	 * Abrir o editor para criar uma nova tarefa, opcionalmente associada a um cliente
	 *       
	 * @param numSocio - Número de cliente [OPCIONAL]
	 */
	public void addTask(Integer numSocio) {
		// Always opens the editor in create mode (edit = false).
		Intent intent = new Intent(context, VirtualGymTaskEditorActivity.class);
		intent.putExtra("edit", false);
		// The client number is added only when given. The task-menu path always passes one.
		if(numSocio!=null)
			intent.putExtra("numSocio", numSocio);

		context.startActivity(intent);
	}


	/**
	 * Obter os tipos de tarefas (associados ao funcionário e sobre o ginasio). Se sucesso pode abrir o editor de tarefas
	 * 
	 * @param pref == SharedPreferences
	 * @param openAddTaskOnSucess - Abrir o editor de tarefas em caso de sucesso caso true
	 * @param numSocio - Número de cliente
	 */
	public void getAllMobileFilters(final SharedPreferences pref, final Boolean openAddTaskOnSucess, final Integer numSocio) {

		// The progress dialog is dismissed on every exit of the handler below: success, a non-1
		// flag, a JSON error and HTTP failure.
		final ProgressDialog progressDialog = ProgressDialog.show(context, "", "A carregar tarefas.\n\nPor favor aguarde...");

		RequestParams params2 = new RequestParams();
		// The gym id is looked up in two steps: the value stored under "ginasioActual" is itself
		// used as the preference key that holds the id.
		params2.put("fk_idGinasio", pref.getString(pref.getString("ginasioActual", ""), ""));
		params2.put("numFuncionario", pref.getString("numFuncionario", ""));

		RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");						
		RestClient.get("apiTasks.php?method=getAllTaskTypeByEmployee", params2, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] errorResponse) {
				String responseString = "";
				try {
					responseString = new String(errorResponse, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					JSONObject obj = new JSONObject(responseString);
					// A missing success flag throws here and ends in the catch, which dismisses
					// the progress dialog.
					Integer successGetAllTaskTypeByEmployee = obj.getInt("successGetAllTaskTypeByEmployee");
					// The static lists are reset or created before the flag is checked. After any
					// parsed response they are non-null, so later client menus skip this fetch
					// even when no types were returned.
					if((VirtualGymTaskEditorActivity.todosTiposTarefas!=null)&&(VirtualGymTaskEditorActivity.todosTiposTarefasDescs!=null)) {
						VirtualGymTaskEditorActivity.todosTiposTarefas.clear();					
						VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();					
					} else {
						VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<VirtualGymTaskEditorActivity.TipoTarefa>();
						VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<String>();
					}
					if(successGetAllTaskTypeByEmployee==1) {
						JSONArray jArray = obj.getJSONArray("getAllTaskTypeByEmployee");
						Integer lenght = jArray.length();
						for(int i=0;i<lenght;i++) {
							JSONObject aux2 = jArray.getJSONObject(i);
							Integer id = aux2.getInt("idTipoTarefa");
							String descricao = aux2.getString("descricao");

							// The permission flags from the response are copied onto a Filtro and
							// then passed into the TipoTarefa below.
							Filtro aux = new Filtro(id, descricao, true);
							aux.addTask = aux2.getInt("podeCriar");
							aux.editTaskHour = aux2.getInt("podeEditar");
							aux.editTaskEmp = aux2.getInt("podeEditarResponsavel");
							aux.cancelTask = aux2.getInt("podeCancelar");
							aux.reopenTask = aux2.getInt("podeReabrir");		

							// Each task type carries its own list of integer durations, copied in
							// order.
							JSONArray jArray2 = aux2.getJSONArray("duracoes");
							int lenght2 = jArray2.length();
							ArrayList<Integer> duracoes = new ArrayList<Integer>();
							for(int i2 = 0; i2 < lenght2; i2++)
								duracoes.add(jArray2.getInt(i2));

							// Both static lists get one entry per type in response order, so a
							// description's index matches its TipoTarefa.
							VirtualGymTaskEditorActivity.todosTiposTarefas.add(new VirtualGymTaskEditorActivity.TipoTarefa(id, descricao, aux2.getInt("showDateTime"), aux.addTask, aux.editTaskHour, aux.editTaskEmp, aux.cancelTask, duracoes));
							VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add(descricao);
						}

						// The editor is started before the progress dialog is dismissed, and only
						// when the caller asked for it.
						if(openAddTaskOnSucess)
							addTask(numSocio);

						progressDialog.dismiss();
					} else
						progressDialog.dismiss();

				} catch (JSONException e1) {
					progressDialog.dismiss();
					e1.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				progressDialog.dismiss();
			}
		});
	}


	/**
	 * Called by the token singleton after a refresh. A resultType of 1 means a new token is
	 * available. Any other value logs the user out.
	 */
	@Override
	public void onTokenChange(Integer resultType) {

		if(resultType == 1) {		

			// Only a parked employee-list request (code 1) is replayed. The type must also be
			// present, and the parked fields are cleared once the new request is sent.
			if((requestToReload != null) && (requestToReload == 1) && (numFuncionarioToReload != null)) {
				// The employee request is replayed with the parked arguments, including the gym
				// id, and these are then cleared so a later notification cannot repeat it.
				if(typeToReload != null) {
					getAllEmployees(numFuncionarioToReload, typeToReload, gymToReload);
					numFuncionarioToReload = null;
					typeToReload = null;
					gymToReload = null;
				}						
			}

			// Reset das operações que vão ser executadas
			requestToReload = null;
		} else {
			// Token de acesso inválido
			ListaPlanoTreino.getSingletonInstance().removeSingletonInstance(); // Limpar a lista de planos de treino	
			// On token failure the saved password is removed, the login screen is opened with
			// CLEAR_TOP, and the current activity is finished when context is one.
			SharedPreferences pref1 = context.getSharedPreferences("com.ovg_manager", 0);		
			pref1.edit().remove("password").commit();

			Intent myIntent = new Intent(context, VirtualGymMainLoginActivity.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(myIntent);
			if (context instanceof Activity) ((Activity) context).finish();
		}		
	}


	/**************************************************************************
	 * Classe 'Observer'
	 **************************************************************************/
	public interface Observer {
		/**
		 * onSelectedProf is called by createEmployeesDialog. onSelectedArea is called by
		 * createAreaDialog, with null on cancel. onSelectedAreaAndProf is called by
		 * createAreaAndEmployeesDialog. genericOperation is called with 1 when a training plan is
		 * chosen.
		 */
		public void onSelectedProf(Funcionario selected);
		public void onSelectedArea(SpinnerItem selected);
		public void onSelectedAreaAndProf(SpinnerItem area, Funcionario prof);
		public void genericOperation(SpinnerItem selected, int operation);
	}	


	/**************************************************************************
	 * Classe 'Funcionario'
	 **************************************************************************/
	public static class Funcionario {
		// Variáveis de instância
		private int    _id;
		/**
		 * Built in getAllEmployees from the response's numFuncionario (the id) and nickname (the
		 * name).
		 */
		private String _name;

		// Construtor principal
		public Funcionario(int id, String name) {
			this._id = id;
			this._name = name;
		}

		// Setters
		public void setId(int id) {
			this._id = id;
		}

		public void setName(String name) {
			this._name = name;
		}

		// Getters
		public int getId() {
			return this._id;
		}

		public String getName() {
			return this._name;
		}
	}


	/**************************************************************************
	 * Classe 'SpinnerItem'
	 **************************************************************************/
	// Usada quando é criado o 'AlertDialog' da área de atuação e do plano de treino
	public static class SpinnerItem {
		/**
		 * id is the server id of the area or plan, and desc is its label in the spinner.
		 * aditionalConfig stays 0 when the two-argument constructor is used.
		 */
		public int id;
		public String desc;
		public int aditionalConfig;

		public SpinnerItem(int id, String desc){
			super();
			this.id = id;
			this.desc = desc;
		}

		/**
		 * Same as the two-argument constructor but also sets aditionalConfig.
		 */
		public SpinnerItem(int id, int aditionalConfig, String desc){
			super();
			this.id = id;
			this.aditionalConfig = aditionalConfig;
			this.desc = desc;
		}
	}
}
