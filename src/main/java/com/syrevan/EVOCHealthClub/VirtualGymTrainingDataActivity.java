/*
 * Fetches the trainings of the member whose number arrives in the Intent and lists them as one
 * formatted text row each. When the JSON body carries a status outside 200–299, the activity
 * registers itself as a token observer and asks AccessTokenUtilities for a new token. It also
 * records in requestToReload which request to repeat. onTokenChange then either repeats
 * getTrainingData or, when renewal fails, forgets the saved password and cached plans and returns
 * to the login screen.
 */
package com.syrevan.EVOCHealthClub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
 * The member's training data (extra numSocio): the trainings done, newest first, each with its
 * date, plan letter and number of finished exercises, from api.php?method=getTrainingData.
 */
public class VirtualGymTrainingDataActivity extends AppCompatActivity implements TokenObserver {

	private ListView listViewTreinos;
	private TextView textViewSemTreinos;
	private int numSocio;

	private ProgressDialog progressDialog;
	private Subject mAccessTokenUtilities;
	/**
	 * Which request to repeat once a new token arrives: 1 is getTrainingData, null is none.
	 */
	private Integer requestToReload = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.training_data);

		listViewTreinos = (ListView) findViewById(R.id.listViewTreinos);
		textViewSemTreinos = (TextView) findViewById(R.id.textViewSemTreinos);

		// Without the extra, numSocio is 0, and that 0 is still sent to the server.
		numSocio = getIntent().getIntExtra("numSocio", 0);

		getTrainingData();
	}

	/** Request 1: the member's trainings. */
	private void getTrainingData() {
		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
		// The same dialog object is handed to the token renewal, so it can stay up across a
		// renewal and the repeated request.
		progressDialog = ProgressDialog.show(this, getString(R.string.VirtualGymTrainingDataActivity_1), getString(R.string.training_data_loading));

		RequestParams params = new RequestParams();
		params.put("numSocio", String.valueOf(numSocio));
		params.put("numFuncionario", prefs.getString("numFuncionario", ""));
		// The token lives in a static field of RestClient, so it must be set before RestClient.get
		// builds the request.
		RestClient.currentToken = prefs.getString("accessToken", "accessToken");

		RestClient.get("api.php?method=getTrainingData", params, new AsyncHttpResponseHandler() {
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
					// A body with its own status outside 200–299 (for example 401) does not show
					// data: it starts a token renewal and returns without dismissing the dialog. A
					// body with no status field goes straight on.
					if (retorno.has("status") && (retorno.getInt("status") < 200 || retorno.getInt("status") > 299)) {
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						mAccessTokenUtilities.registerObserver(VirtualGymTrainingDataActivity.this);
						requestToReload = 1;
						((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymTrainingDataActivity.this, getApplicationContext(), progressDialog);
						return;
					}

					if (progressDialog.isShowing())
						progressDialog.dismiss();

					// Any value other than 1 is treated as a failed fetch and shows the error
					// toast, leaving the list as it was.
					if (Integer.parseInt(retorno.getString("successGetTrainingData")) == 1) {
						ArrayList<String> treinos = new ArrayList<String>();
						JSONArray array = retorno.getJSONArray("getTrainingData");
						for (int i = 0; i < array.length(); i++) {
							JSONObject treino = array.getJSONObject(i);
							// The row format receives the date and plan as strings and the
							// finished count as an int, in that order.
							treinos.add(String.format(getString(R.string.training_data_row), treino.getString("data"), treino.getString("plano"), treino.getInt("exerciciosFinalizados")));
						}
						listViewTreinos.setAdapter(new ArrayAdapter<String>(VirtualGymTrainingDataActivity.this, android.R.layout.simple_list_item_1, treinos));
						// An empty array shows the no-trainings text in place of the list, and the
						// reverse when there are rows.
						textViewSemTreinos.setVisibility(treinos.isEmpty() ? View.VISIBLE : View.GONE);
						listViewTreinos.setVisibility(treinos.isEmpty() ? View.GONE : View.VISIBLE);
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.training_data_error), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					Toast.makeText(getApplicationContext(), getString(R.string.training_data_error), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), getString(R.string.training_data_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onTokenChange(Integer flagResultToken) {
		// 1 means a new token was obtained. The reload flag is cleared afterwards so a later token
		// change does not repeat the request again.
		if (flagResultToken == 1) {
			if (requestToReload != null && requestToReload == 1)
				getTrainingData();
			requestToReload = null;
		} else {
			// Any other result logs the user out locally. FLAG_ACTIVITY_CLEAR_TOP drops the
			// activities above the login screen, and finish removes this one.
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
