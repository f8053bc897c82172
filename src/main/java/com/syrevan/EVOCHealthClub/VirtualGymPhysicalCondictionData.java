/*
 * Shows a member's physical condition history as one list item per measure. onCreate reads
 * numSocio from the extras and calls getPhysicalConditionEvolution, which sends it with the saved
 * access token and builds the list from the reply. Each item is the measure's description and
 * unit, followed by one "date: value" line per recorded value, in the order the server sends them.
 * A reply with a status outside 200–299 starts a token renewal through AccessTokenUtilities.
 * onTokenChange then repeats the load, or, if the renewal failed, drops the cached training plan
 * and the saved password and opens the login screen.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.RestClient;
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
 * The evolution of one member's physical condition: one entry per measure (weight, body fat…)
 * with its value at each physical evaluation, oldest first.
 */
public class VirtualGymPhysicalCondictionData extends AppCompatActivity implements TokenObserver {

	private ListView listViewCondicaoFisica;
	private TextView textViewSemDados;
	private ProgressDialog progressDialog;
	/**
	 * The member whose evaluations are loaded; it is read once in onCreate.
	 */
	private Integer numSocio;
	private Subject mAccessTokenUtilities;
	/**
	 * 1 while a load waits on a token renewal; onTokenChange reads it and clears it.
	 */
	private Integer requestToReload = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.physical_condiction_data);

		listViewCondicaoFisica = (ListView) findViewById(R.id.listViewCondicaoFisica);
		textViewSemDados = (TextView) findViewById(R.id.textViewSemDados);
		progressDialog = new ProgressDialog(this);

		// The caller must pass extras; a missing numSocio reads as 0.
		numSocio = getIntent().getExtras().getInt("numSocio");

		getSupportActionBar().setTitle(R.string.VirtualGymPhysicalCondictionData_1);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getPhysicalConditionEvolution();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void getPhysicalConditionEvolution() {
		// The dialog is created once in onCreate and reused, because this method runs again after
		// a token renewal.
		progressDialog.setMessage(getString(R.string.VirtualGymPhysicalCondictionData_2));
		progressDialog.show();

		RequestParams requestParams = new RequestParams();
		requestParams.put("numSocio", numSocio);

		SharedPreferences sharedPrefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		// currentToken is static in RestClient, so it is reset from the saved token before each
		// request.
		RestClient.currentToken = sharedPrefs.getString("accessToken", "accessToken");

		RestClient.get("apiPhysicalEvaluation.php?method=getPhysicalConditionEvolution", requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Closed before anything else, so every outcome below, the token renewal included,
				// starts with the dialog hidden; isShowing avoids a second dismiss.
				if (progressDialog.isShowing())
					progressDialog.dismiss();

				String content = "";
				try {
					content = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// The first pass only looks for a refused token; a parse error here is ignored,
				// and the second pass reports it.
				try {
					JSONObject jsonObject = new JSONObject(content);
					// No status key means the call went through; a status such as 401 triggers
					// renewal and then a reload.
					if (jsonObject.has("status"))
					if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						mAccessTokenUtilities.registerObserver(VirtualGymPhysicalCondictionData.this);
						// Set before the renewal so that onTokenChange repeats the load.
						requestToReload = 1;
						((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPhysicalCondictionData.this, getApplicationContext(), progressDialog);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					JSONObject jsonObject = new JSONObject(content);
					// Throws when the success key is missing, which ends in the communication
					// error alert.
					int success = jsonObject.getInt("successGetPhysicalConditionEvolution");

					if (success == 1) {
						JSONArray medidas = new JSONArray();
						// A success without the array key leaves medidas empty, so the no-data
						// text shows.
						if (jsonObject.has("getPhysicalConditionEvolution"))
							medidas = jsonObject.getJSONArray("getPhysicalConditionEvolution");

						// "Peso (kg)" followed by one "2026-01-10: 82.5" line per evaluation.
						ArrayList<String> linhas = new ArrayList<>();
						for (int i = 0; i < medidas.length(); i++) {
							JSONObject medida = medidas.getJSONObject(i);
							StringBuilder linha = new StringBuilder(medida.getString("descricao") + " (" + medida.getString("unidade") + ")");
							JSONArray valores = medida.getJSONArray("valores");
							for (int j = 0; j < valores.length(); j++) {
								JSONObject valor = valores.getJSONObject(j);
								String data = valor.getString("dataRegisto");
								// Only the first 10 characters of dataRegisto are kept, which is
								// the date part when the server sends a full timestamp; shorter
								// values print as they are.
								linha.append("\n").append(data.length() > 10 ? data.substring(0, 10) : data).append(": ").append(valor.getString("valor"));
							}
							linhas.add(linha.toString());
						}

						// A new adapter is built on each load, replacing any earlier list.
						listViewCondicaoFisica.setAdapter(new ArrayAdapter<>(VirtualGymPhysicalCondictionData.this, android.R.layout.simple_list_item_1, linhas));
						// The no-data text shows only when no measure came back.
						textViewSemDados.setVisibility(linhas.isEmpty() ? View.VISIBLE : View.GONE);
					} else {
						// Any success value other than 1 shows the generic communication error,
						// not a server message.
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
				// Network or HTTP failure.
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
			}
		});
	}

	/**
	 * Warning dialog with one button; Ok only closes it.
	 */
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
		// Reloads only when this screen started the renewal; the pending flag is cleared in both
		// cases.
		if (success == 1) {
			if (requestToReload != null && requestToReload == 1)
				getPhysicalConditionEvolution();
			requestToReload = null;
		} else {
			// Renewal failed: the cached training plan and the stored password are dropped so the
			// user must sign in again. Then the login screen opens with CLEAR_TOP and this screen
			// closes.
			ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

			SharedPreferences sharedPreferences = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
			sharedPreferences.edit().remove("password").commit();

			Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			finish();
		}
	}
}
