/*
 * Creates or edits a member's physical evaluation and sends it to the server as a JSON body.
 * onCreate reads the extras into fields and prefills the four text boxes unless the "new" key is
 * present. guardar validates the boxes, builds the JSON, and posts to the insert or update method
 * according to novaAvaliacao. It then reads the reply with the success key that matches the method
 * it called. A body status outside 200–299 starts a token refresh, after which onTokenChange
 * reruns guardar. A successful save shows a toast and closes the screen.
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
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * Physical-evaluation editor. Three ways in: a new evaluation ("new"), the edit of a recent one
 * (with "idAvaliacaoFisica" and "dataAvaliacao") and a new evaluation filled from an old one
 * ("newFromOld"). New ones are inserted, edits update the same record.
 */
public class VirtualGymEditPhyEvalActivity extends AppCompatActivity implements TokenObserver {

	private EditText editTextObj, editTextAti, editTextNotes, editTextNextDate;
	private ProgressDialog progressDialog;
	private Integer numSocio;
	/**
	 * Read whenever "new" is absent, but sent only when updating.
	 */
	private Integer idAvaliacaoFisica;
	/**
	 * Sent as fk_idTiposAvaliacaoFisica; it is 1 when the caller passes no type.
	 */
	private Integer tipoAvaliacaoFisica;
	private boolean novaAvaliacao;
	private Subject mAccessTokenUtilities;
	private Integer requestToReload = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_phy_eval);

		editTextObj = (EditText) findViewById(R.id.editTextObj);
		editTextAti = (EditText) findViewById(R.id.editTextAti);
		editTextNotes = (EditText) findViewById(R.id.editTextNotes);
		editTextNextDate = (EditText) findViewById(R.id.editTextNextDate);
		TextView textViewDataAvaliacao = (TextView) findViewById(R.id.textViewDataAvaliacao);
		Button buttonSave = (Button) findViewById(R.id.buttonSave);
		progressDialog = new ProgressDialog(this);

		Bundle extras = getIntent().getExtras();
		// getExtras is not null-checked, so callers must always pass an extras bundle.
		numSocio = extras.getInt("numSocio");
		// Only an edit keeps its record; "new" and "newFromOld" insert another one.
		novaAvaliacao = extras.containsKey("new") || extras.containsKey("newFromOld");
		tipoAvaliacaoFisica = extras.containsKey("tipoAvaliacaoFisica") ? extras.getInt("tipoAvaliacaoFisica") : 1;

		// Both an edit and "newFromOld" prefill the four boxes from the extras.
		if (!extras.containsKey("new")) {
			idAvaliacaoFisica = extras.getInt("idAvaliacaoFisica");
			editTextObj.setText(semNull(extras.getString("obj")));
			editTextAti.setText(semNull(extras.getString("ati")));
			editTextNotes.setText(semNull(extras.getString("notes")));
			editTextNextDate.setText(semNull(extras.getString("nextDate")));
		}
		// The date line is shown only when the caller passes dataAvaliacao.
		if (extras.containsKey("dataAvaliacao")) {
			textViewDataAvaliacao.setText(getString(R.string.VirtualGymEditPhyEvalActivity_11, extras.getString("dataAvaliacao")));
			textViewDataAvaliacao.setVisibility(View.VISIBLE);
		}

		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guardar();
			}
		});

		getSupportActionBar().setTitle(novaAvaliacao ? R.string.VirtualGymEditPhyEvalActivity_1 : R.string.VirtualGymEditPhyEvalActivity_2);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Turns null and the literal text "null" into "". For example, "null" becomes "", while " x"
	 * is returned unchanged.
	 */
	private static String semNull(String s) {
		return s == null || s.equals("null") ? "" : s;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The objective is required; the next date may stay empty but must otherwise be yyyy-MM-dd.
	 */
	private void guardar() {
		// The text is trimmed first, so a whitespace-only objective counts as empty.
		if (editTextObj.getText().toString().trim().isEmpty()) {
			editTextObj.setError(getString(R.string.VirtualGymEditPhyEvalActivity_9));
			return;
		}
		String nextDate = editTextNextDate.getText().toString().trim();
		if (!nextDate.isEmpty()) {
			// Non-lenient parsing rejects out-of-range parts such as month 13 or day 32 instead of
			// rolling them over.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			df.setLenient(false);
			try {
				ParsePosition pos = new ParsePosition(0);
				// This parse overload does not throw. On failure it leaves the index at 0,
				// otherwise it moves the index past the text it used. Comparing the index with the
				// length also rejects trailing text: "yyyy-MM-ddx" stops at 10 of 11 characters.
				// The manual throw sends both cases to the same error.
				df.parse(nextDate, pos);
				if (pos.getIndex() != nextDate.length())
					throw new ParseException(nextDate, pos.getIndex());
			} catch (ParseException e) {
				editTextNextDate.setError(getString(R.string.VirtualGymEditPhyEvalActivity_10));
				return;
			}
		}

		// proximaAvaliacao is sent as an empty string when the box is left blank.
		JSONObject params = new JSONObject();
		try {
			if (!novaAvaliacao)
				params.put("idAvaliacaoFisica", idAvaliacaoFisica);
			params.put("numSocio", numSocio);
			params.put("fk_idTiposAvaliacaoFisica", tipoAvaliacaoFisica);
			params.put("observacoes", editTextObj.getText().toString().trim());
			params.put("recomendacoes", editTextAti.getText().toString().trim());
			params.put("notas", editTextNotes.getText().toString().trim());
			params.put("proximaAvaliacao", nextDate);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The method and the success key are chosen together, so the reply is read with the key
		// belonging to the call that was made.
		String method = novaAvaliacao ? "insertPhysicalEvaluation" : "updatePhysicalEvaluation";
		final String successKey = novaAvaliacao ? "successInsertPhysicalEvaluation" : "successUpdatePhysicalEvaluation";
		progressDialog.setMessage(getString(R.string.VirtualGymEditPhyEvalActivity_7));
		progressDialog.show();

		// The body is the JSON text encoded as UTF-8, posted to Constants.BASE_URL plus the method
		// path.
		StringEntity entity = new StringEntity(params.toString(), "UTF-8");
		SharedPreferences sharedPrefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		// Refreshed from preferences before every post, so a token renewed by onTokenChange is
		// picked up when guardar runs again.
		RestClient.currentToken = sharedPrefs.getString("accessToken", "accessToken");

		RestClient.postJson(this, Constants.BASE_URL, "apiPhysicalEvaluation.php?method=" + method, entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Closed before parsing, so every reply path leaves it closed. The token path
				// hands the same dialog to generateAccessToken.
				if (progressDialog.isShowing())
					progressDialog.dismiss();

				String content = "";
				try {
					content = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					JSONObject jsonObject = new JSONObject(content);
					// The status check runs only when the key exists; otherwise control falls
					// through to the success check.
					if (jsonObject.has("status"))
					if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						mAccessTokenUtilities.registerObserver(VirtualGymEditPhyEvalActivity.this);
						requestToReload = 1;
						((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditPhyEvalActivity.this, getApplicationContext(), progressDialog);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					JSONObject jsonObject = new JSONObject(content);
					// A reply without the expected key throws JSONException and ends in the alert.
					int success = jsonObject.getInt(successKey);

					if (success == 1) {
						Toast.makeText(getApplicationContext(), R.string.VirtualGymEditPhyEvalActivity_8, Toast.LENGTH_SHORT).show();
						// The screen closes only on success; on failure the form stays filled so
						// the user can save again.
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
			// guardar reads the text boxes again, so the values are revalidated and rebuilt before
			// being resent. Any other success value drops ListaPlanoTreino, removes the stored
			// password and returns to login.
			if (requestToReload != null && requestToReload == 1)
				guardar();
			requestToReload = null;
		} else {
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
