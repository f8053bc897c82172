/*
 * Loads a member's anamnesis questions from the server, builds one label and one answer field per
 * question, and posts all the answers back when Save is pressed. onCreate starts
 * getClientAnamnesis, which fills the layout and the respostas map; saveClientAnamnesis reads that
 * map back in the same order. When either reply body carries a status outside 2xx, pedirNovoToken
 * stores which request to repeat in requestToReload and asks for a new token. onTokenChange then
 * repeats that request, or on failure clears the saved password and returns to the login screen.
 */
package com.syrevan.EVOCHealthClub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * A member's anamnesis form (used while the gym has not moved to the new questionnaires): the
 * server's questions with the member's saved answers, edited and saved back.
 */
public class VirtualGymFichaAnamneseActivity extends AppCompatActivity implements TokenObserver {

	private LinearLayout linearLayoutPerguntas;
	private ProgressDialog progressDialog;
	private String numSocio, sex;
	/** The answer field of each question, by idPergunta, in the server's order. */
	private Map<Integer, EditText> respostas = new LinkedHashMap<>();
	private Subject mAccessTokenUtilities;
	/**
	 * Holds 1 for the load and 2 for the save while a token renewal is pending, and null
	 * otherwise.
	 */
	private Integer requestToReload = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ficha_anamnese);

		linearLayoutPerguntas = (LinearLayout) findViewById(R.id.linearLayoutPerguntas);
		TextView textViewCliente = (TextView) findViewById(R.id.textViewCliente);
		Button buttonSave = (Button) findViewById(R.id.buttonSave);
		progressDialog = new ProgressDialog(this);

		Bundle extras = getIntent().getExtras();
		// getExtras() must be non-null here, so the starting intent has to carry numSocio, sex,
		// age and title.
		numSocio = extras.getString("numSocio");
		sex = extras.getString("sex");
		textViewCliente.setText(getString(R.string.VirtualGymFichaAnamneseActivity_4, numSocio, sex, extras.getString("age")));

		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveClientAnamnesis();
			}
		});

		getSupportActionBar().setTitle(extras.getInt("title"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Answer fields exist only after this load succeeds; a save before then walks an empty
		// respostas and sends an empty respostas array.
		getClientAnamnesis();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void getClientAnamnesis() {
		progressDialog.setMessage(getString(R.string.VirtualGymFichaAnamneseActivity_1));
		progressDialog.show();

		RequestParams requestParams = new RequestParams();
		requestParams.put("fk_numSocio", numSocio);
		// Some questions only apply to one sex.
		requestParams.put("sexo", sex);

		SharedPreferences sharedPrefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		// The token is reread from preferences on every request, so a retry from onTokenChange
		// sends whatever token is saved at that moment.
		RestClient.currentToken = sharedPrefs.getString("accessToken", "accessToken");

		RestClient.get("apiInquiries.php?method=getClientAnamnesis", requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// The dialog is dismissed before the token check, so a renewal starts with it
				// closed.
				if (progressDialog.isShowing())
					progressDialog.dismiss();

				String content = lerResposta(response);
				// Code 1 makes onTokenChange repeat this load once the new token arrives.
				if (pedirNovoToken(content, 1))
					return;

				try {
					JSONObject jsonObject = new JSONObject(content);
					int success = jsonObject.getInt("successGetClientAnamnesis");

					if (success == 1) {
						JSONArray perguntas = new JSONArray();
						// A reply without the key counts as no questions: the loop adds nothing
						// and the screen stays empty.
						if (jsonObject.has("getClientAnamnesis"))
							perguntas = jsonObject.getJSONArray("getClientAnamnesis");

						// Views and map are cleared together so a repeated load rebuilds them in
						// step instead of adding the questions twice.
						linearLayoutPerguntas.removeAllViews();
						respostas.clear();
						for (int i = 0; i < perguntas.length(); i++) {
							JSONObject pergunta = perguntas.getJSONObject(i);

							TextView textView = new TextView(VirtualGymFichaAnamneseActivity.this);
							textView.setText(pergunta.getString("pergunta"));
							linearLayoutPerguntas.addView(textView);

							EditText editText = new EditText(VirtualGymFichaAnamneseActivity.this);
							// An unanswered question, whether JSON null or absent, starts with an
							// empty field.
							editText.setText(pergunta.isNull("resposta") ? "" : pergunta.getString("resposta"));
							linearLayoutPerguntas.addView(editText);

							// If an idPergunta repeats, the later field replaces the earlier one
							// in the map, so only the later answer is sent although both fields
							// stay on screen.
							respostas.put(pergunta.getInt("idPergunta"), editText);
						}
					} else {
						showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
			}
		});
	}

	/**
	 * Sends every question's answer: {fk_numSocio, respostas: [{idPergunta, resposta}]}.
	 */
	private void saveClientAnamnesis() {
		JSONObject params = new JSONObject();
		try {
			params.put("fk_numSocio", numSocio);
			JSONArray array = new JSONArray();
			// LinkedHashMap iteration keeps the server's question order in the sent array.
			for (Map.Entry<Integer, EditText> resposta : respostas.entrySet()) {
				JSONObject item = new JSONObject();
				item.put("idPergunta", resposta.getKey());
				// Answers are trimmed, so a field holding only spaces is sent as an empty answer.
				item.put("resposta", resposta.getValue().getText().toString().trim());
				array.put(item);
			}
			params.put("respostas", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		progressDialog.setMessage(getString(R.string.VirtualGymFichaAnamneseActivity_2));
		progressDialog.show();

		StringEntity entity = new StringEntity(params.toString(), "UTF-8");
		SharedPreferences sharedPrefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		RestClient.currentToken = sharedPrefs.getString("accessToken", "accessToken");

		RestClient.postJson(this, Constants.BASE_URL, "apiInquiries.php?method=saveClientAnamnesis", entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();

				String content = lerResposta(response);
				// Code 2 makes onTokenChange repeat the save, which reads the fields again at that
				// moment.
				if (pedirNovoToken(content, 2))
					return;

				try {
					JSONObject jsonObject = new JSONObject(content);
					if (jsonObject.getInt("successSaveClientAnamnesis") == 1) {
						Toast.makeText(getApplicationContext(), R.string.VirtualGymFichaAnamneseActivity_3, Toast.LENGTH_SHORT).show();
						// The screen closes only on success; on any error the user stays with the
						// typed answers intact.
						finish();
					} else {
						showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
			}
		});
	}

	/**
	 * If decoding fails, the empty result makes pedirNovoToken return false and the caller's own
	 * JSON parse fail, so the caller shows the communication error.
	 */
	private static String lerResposta(byte[] response) {
		try {
			return new String(response, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * A body "status" outside 200..299: renews the token and parks the request as code n.
	 */
	private boolean pedirNovoToken(String content, int n) {
		// Example: a body with status 401 triggers renewal and returns true; status 200, no status
		// key, or text that is not JSON returns false and leaves handling to the caller.
		try {
			JSONObject jsonObject = new JSONObject(content);
			if (jsonObject.has("status"))
			if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
				mAccessTokenUtilities = AccessTokenUtilities.getInstance();
				mAccessTokenUtilities.registerObserver(this);
				// The code is stored before generateAccessToken runs, so it is already set
				// whenever onTokenChange arrives.
				requestToReload = n;
				((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(this, getApplicationContext(), progressDialog);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	private void showAlertDialogMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.create().show();
	}

	@Override
	public void onTokenChange(Integer success) {
		if (success == 1) {
			if (requestToReload != null && requestToReload == 1)
				getClientAnamnesis();
			if (requestToReload != null && requestToReload == 2)
				saveClientAnamnesis();
			// Cleared right after the retry is started; the retry is asynchronous, so if its reply
			// again has a bad status, pedirNovoToken sets the code anew.
			requestToReload = null;
		} else {
			// Renewal failed: the cached training plan singleton is dropped and the stored
			// password removed before returning to login.
			ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

			SharedPreferences sharedPreferences = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
			sharedPreferences.edit().remove("password").commit();

			Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
			// With CLEAR_TOP, if the login activity is already in the task, the activities above
			// it are closed instead of a second login screen being stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			finish();
		}
	}
}
