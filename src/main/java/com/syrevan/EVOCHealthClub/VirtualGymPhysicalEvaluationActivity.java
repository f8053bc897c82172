/*
 * Shows a member's physical evaluations in a list and lets the user open the chart, the
 * add-evaluation screen or the body-image comparison, or delete an evaluation. Every onResume
 * calls getAllPhysicalEvaluations, which fetches the list through RestClient, rebuilds physEval
 * and numberOfEval, and binds a new adapter. The adapter calls back delete(), which asks for
 * confirmation; deleteAF then posts the removal. When a response body has a "status" outside
 * 200–299, the request kind is kept in requestToReload (1 = load, 2 = delete, with its id) and a
 * new access token is requested; onTokenChange then repeats that request or, on failure, sends the
 * user to the login screen.
 */
package com.syrevan.EVOCHealthClub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.CustomListViewPhysicalEvaluationAdapter;
import com.syrevan.EVOCHealthClub.library.Inquiry;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so AccessTokenUtilities can report the outcome of a token refresh
 * through onTokenChange. Implements EvaluationInterface so rows of the adapter can request a
 * deletion through delete().
 */
public class VirtualGymPhysicalEvaluationActivity extends AppCompatActivity implements TokenObserver, CustomListViewPhysicalEvaluationAdapter.EvaluationInterface{

	private ListView listViewPhyEval;
	private Integer numSocio;
	/**
	 * Holds 1 for "M", 2 for "F" and 0 for any other value. It stays null when the intent has no
	 * "sex" extra and no response has yet carried "sexo".
	 */
	private Integer sex;
	private ProgressDialog progressDialog;
	public List<Inquiry> physEval;
	/**
	 * Holds the number of rows added by the current fetch. The graph menu item only opens the
	 * chart when this is above zero.
	 */
	private Integer numberOfEval;
	private Subject mAccessTokenUtilities;
    /**
     * Null when no request is waiting for a token refresh, 1 to reload the list, or 2 to repeat a
     * delete.
     */
    private Integer requestToReload = null;
    /**
     * Holds the evaluation id whose delete is repeated after a successful token refresh; it is
     * used only when requestToReload is 2.
     */
    private Integer idAvaliacaoFisicaToReload;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.physical_evaluation);

		// Must run before onResume, because both requests show progressDialog and the graph menu
		// item unboxes numberOfEval, which it sets to 0.
		importarAssets();

		// The bitwise AND keeps only the screen-size bits, so large and xlarge screens get
		// landscape and small and normal screens get portrait.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		Bundle extras 	= getIntent().getExtras();
		// The caller must pass "numSocio" as a numeric string, because parseInt throws on a null
		// or non-numeric value.
		numSocio 		= Integer.parseInt(extras.getString("numSocio"));

		if(extras.containsKey("sex")){
			if(extras.getString("sex").equals("M")){
				sex = 1;
			}else if(extras.getString("sex").equals("F")){
				sex = 2;
			}else{
				sex = 0;
			}
		}

		getSupportActionBar().setTitle(R.string.VirtualGymPhysicalEvaluationActivity_1);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetches on every resume, so returning from the add screen or the images screen shows the
		// current rows.
		getAllPhysicalEvaluations();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.physical_evaluation_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Integer id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		}else if(id == R.id.itemGraph){
			// The fetch resets the counter to 0 before sending its request, so while a request is
			// still running this branch shows the "none" message.
			if(numberOfEval > 0){
				Intent intent = new Intent(getApplicationContext(), VirtualGymPhysicalCondictionData.class);
				intent.putExtra("numSocio", this.numSocio);
				startActivity(intent);
			}else{
				showAlertDialogMessage("", getString(R.string.VirtualGymPhysicalEvaluationActivity_2));
			}
		}else if(id == R.id.itemAddPhyEval){
			Intent intent = new Intent(getApplicationContext(), VirtualGymEditPhyEvalActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("numSocio", this.numSocio);
			intent.putExtra("sex", this.sex);
			intent.putExtra("new", "new");
			startActivity(intent);

		}else if(id == R.id.itemImagensCorporais){
			Intent intent = new Intent(getApplicationContext(), VirtualGymCompareImages.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("numSocio", this.numSocio);
			startActivity(intent);


		}
		// Only the home item returns early; every other item, handled or not, falls through to the
		// superclass result.
		return super.onOptionsItemSelected(item);
	}

	private void getAllPhysicalEvaluations(){
		// Starts a new list and a zero count, so repeated resumes never add the same rows twice.
		physEval = new ArrayList<>();
		numberOfEval = 0;
		progressDialog.setMessage(getString(R.string.VirtualGymPhysicalEvaluationActivity_3));
		progressDialog.show();

		RequestParams requestParams = new RequestParams();
		requestParams.put("numSocio", numSocio);

		SharedPreferences sharedPrefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		// The token is read again on every request and stored in the static
		// RestClient.currentToken. When nothing is stored, the fallback is the literal
		// "accessToken".
		RestClient.currentToken = sharedPrefs.getString("accessToken", "accessToken");

		RestClient.get("apiPhysicalEvaluation.php?method=getAllPhysicalEvaluations", requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				if(progressDialog.isShowing())
					progressDialog.dismiss();

				String content = "";

				try {
					content = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

                try {
                    JSONObject jsonObject = new JSONObject(content);

                    // A body with a "status" outside 200–299 is handled as a token failure. The
                    // request kind is recorded, this activity registers as observer, and a new
                    // token is generated.
                    if (jsonObject.has("status"))
                    if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {

                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymPhysicalEvaluationActivity.this);
                        // Kind 1 makes onTokenChange call getAllPhysicalEvaluations again once the
                        // token is renewed.
                        requestToReload = 1;

                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPhysicalEvaluationActivity.this, getApplicationContext(), progressDialog);

                        // Skips result parsing. The progress dialog is handed to the token
                        // generator, which may show it again.
                        return;
                    }
                } catch (JSONException e) {
                    // Only logged. The next block parses the same content again, and its own catch
                    // shows the error dialog.
                    e.printStackTrace();
                }

				try {
					JSONObject jsonObject 	= new JSONObject(content);
					// getInt throws when the key is missing, which leads to the catch below and
					// the communication error dialog.
					Integer success 		= jsonObject.getInt("successGetAllPhysicalEvaluations");

					/**
					 * Processamento do resultado.
					 */
					if(success == 1){

						//Sexo
						if(jsonObject.has("sexo")){
							// The server value replaces the sex taken from the intent. For
							// example, "F" sets 2, and every Inquiry built in this batch then gets
							// 2.
							String sexo = jsonObject.getString("sexo");

							if(sexo.equals("M")){
								sex = 1;
							}else if(sexo.equals("F")){
								sex = 2;
							}else{
								sex = 0;
							}
						}

						// Defaults to an empty array, so a successful response without a list ends
						// with zero rows and an empty adapter.
						JSONArray jsonArray = new JSONArray();

						if( jsonObject.has("getAllPhysicalEvaluations")) {
							jsonArray = jsonObject.getJSONArray("getAllPhysicalEvaluations");
						}

						for(int i=0;i<jsonArray.length();i++){
							JSONObject inquiryJson 	= jsonArray.getJSONObject(i);

							Inquiry tmp = new Inquiry (
									inquiryJson.getInt("idAvaliacaoFisica"), 			//id Evaluation
									inquiryJson.getString("dataRegisto"),	 			//data inquiry
									inquiryJson.getInt("fk_numFuncionario"), 			//Funcionario
									inquiryJson.getString("nickname"), 					//nickname
									sex, 												//sexo
									inquiryJson.getString("observacoes"), 				//observations
									inquiryJson.getString("recomendacoes"), 			//recommendations
									inquiryJson.getString("notas"), 					//notas
									inquiryJson.getInt("fk_idTiposAvaliacaoFisica")		//tipo da avaliação
							);

							/**
							 * Obter a próxima data de avaliação.
							 */
							tmp.setNextDate(inquiryJson.getString("proximaAvaliacao"));

							physEval.add(tmp);
							// After the loop this equals physEval.size().
							numberOfEval = numberOfEval + 1;
						}

						//Meter lista das avaliações
						listViewPhyEval.setAdapter(null);
						// Passes the activity as the EvaluationInterface, so a delete request from
						// a row reaches delete() below.
						CustomListViewPhysicalEvaluationAdapter adapter = new CustomListViewPhysicalEvaluationAdapter(getApplicationContext(), physEval, numSocio, VirtualGymPhysicalEvaluationActivity.this);
						listViewPhyEval.setAdapter(adapter);

					/**
					 * Mensagem de erro
					 */
					}else{
						// Any success value other than 1 is treated as a communication failure.
						showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
					}

				} catch (JSONException e) {
					e.printStackTrace();
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
				if(progressDialog.isShowing())
					progressDialog.dismiss();

				// AsyncHttpResponseHandler calls this on network errors and on non-2xx HTTP
				// responses.
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
			}

		});
	}



	/**
	 * Óbter os objetos de manipulação da interfcae gráfica.
	 */
	private void importarAssets(){
		listViewPhyEval = (ListView)findViewById(R.id.listViewPhyEval);

		progressDialog = new ProgressDialog(this);

		// Sets a start value so the graph menu check never unboxes null before the first fetch
		// finishes.
		numberOfEval = 0;
	}

	/**
	 * Mostrar mensagem ao utilizador.
	 * @param title
	 * @param message
	 */
	private void showAlertDialogMessage(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.create().show();
	}


	/**
	 * Posts the JSON body {"idAvaliacaoFisica": id} to the delete method on Constants.BASE_URL. It
	 * is called from the confirmation dialog and again from onTokenChange after a token refresh.
	 * On success, the dialog's OK button restarts the screen.
	 */
	public void deleteAF(final Integer idAvaliacaoFisica){
        JSONObject params = new JSONObject( );
        progressDialog.setMessage(getString(R.string.VirtualGymPhysicalEvaluationActivity_4));
        progressDialog.show();

        try {
            params.put("idAvaliacaoFisica", idAvaliacaoFisica);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is sent as UTF-8 text.
        StringEntity entity = new StringEntity(params.toString(),"UTF-8");

        SharedPreferences sharedPrefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = sharedPrefs.getString("accessToken", "accessToken");

        RestClient.postJson(this,Constants.BASE_URL,"apiPhysicalEvaluation.php?method=deletePhysicalEvaluation", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                String content = "";

                try {
                    content = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(content);

                    if (jsonObject.has("status"))
                    if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {

                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymPhysicalEvaluationActivity.this);
                        requestToReload = 2;
                        // Keeps the id, so the retry after a token refresh deletes the same
                        // evaluation.
                        idAvaliacaoFisicaToReload = idAvaliacaoFisica;

                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPhysicalEvaluationActivity.this, getApplicationContext(), progressDialog);

                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject receivedFromServer = new JSONObject(content);
                    // The flag is read as a string and then parsed. A missing key or a non-numeric
                    // value reaches the catch (Exception) and shows the error dialog.
                    Integer success = Integer.parseInt(receivedFromServer.getString("successDeletePhysicalEvaluation"));

                    //Se correu tudo bem.
                    if(success == 1){

						// The OK button of this dialog finishes the activity and restarts it, so
						// the list is rebuilt without the deleted row.
						showAlertDialogMessageReload(getString(R.string.VirtualGymPhysicalEvaluationActivity_5),getString(R.string.VirtualGymPhysicalEvaluationActivity_6));

                    }else{
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
				if(progressDialog.isShowing())
					progressDialog.dismiss();
            }
        });

    }

    public void showAlertDialogMessageConfirmAction(String title, String message, final Integer idAvaliacaoFisica){
        final Integer id_AvaliacaoFisica = idAvaliacaoFisica;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // Cannot be cancelled, so the dialog closes only through Yes or No.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // The delete is sent only when the user presses Yes; No only closes the dialog.
                deleteAF(id_AvaliacaoFisica);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {}
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }

	private void showAlertDialogMessageReload(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				finish();
				// getIntent() carries the original extras, so the restarted screen gets the same
				// numSocio and sex.
				startActivity(getIntent());
			}
		});
		builder.create().show();
	}

    @Override
    public void onTokenChange(Integer success) {
        // Only 1 counts as success; any other value logs the user out.
        if (success == 1) {
            // Nothing is waiting, for example when the refresh came from another screen, so
            // nothing is repeated.
            if (requestToReload == null)
                return;

            if (requestToReload == 1)
                getAllPhysicalEvaluations();

            if (requestToReload == 2) {
                if(idAvaliacaoFisicaToReload != null) {
                    deleteAF(idAvaliacaoFisicaToReload);
                }
                // Cleared after the retry, so a later token change cannot delete the same
                // evaluation again.
                idAvaliacaoFisicaToReload = null;
            }

            // Reset, so each token refresh repeats the waiting request only once.
            requestToReload = null;
        } else {
            // On a failed refresh this clears the training-plan singleton and the stored password,
            // opens login with CLEAR_TOP, and closes this screen.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

			SharedPreferences sharedPreferences = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
			// commit() writes synchronously, so the password is removed before the login screen
			// starts.
			sharedPreferences.edit().remove("password").commit();

			Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
        }
    }

	@Override
	public void delete(String title, String message, Integer idAvaliacaoFisica) {
        // Only asks for confirmation; the request is sent in deleteAF after the user presses Yes.
        showAlertDialogMessageConfirmAction(title,message,idAvaliacaoFisica);
	}

}
