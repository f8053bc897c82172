/*
 * Shows two of one member's body images next to each other, each picked by its own spinner.
 * getBodyImages fetches the images for numSocio and fills the index-aligned lists imagens and
 * descricoes. configurarSpinner then binds both spinners to that same descricoes list, the first
 * on index 0 and the second on the last index. Choosing an entry calls mostrarImagem, which sets
 * the caption and loads the image through ImageLoader. A body status outside 200–299 starts a
 * token refresh, and onTokenChange reruns the fetch or returns to login.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.lazyImages.ImageLoader;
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
 * Two of one member's body images side by side, each chosen by date. It opens on the oldest and
 * the newest image.
 */
public class VirtualGymCompareImages extends AppCompatActivity implements TokenObserver {

	private Spinner spinnerImagem1, spinnerImagem2;
	private ImageView imageViewImagem1, imageViewImagem2;
	private TextView textViewImagem1, textViewImagem2;
	private ProgressDialog progressDialog;
	private ImageLoader imageLoader;
	/**
	 * Read from the intent extras, so the activity needs an extras bundle. Without a numSocio key,
	 * getInt returns 0.
	 */
	private Integer numSocio;
	/**
	 * Index i in both lists describes the same image. Both lists are replaced on each successful
	 * load.
	 */
	private ArrayList<String> imagens, descricoes;
	private Subject mAccessTokenUtilities;
	/**
	 * Set to 1 when a token refresh starts; onTokenChange reloads only while it is 1 and then
	 * clears it.
	 */
	private Integer requestToReload = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compare_images);

		spinnerImagem1 = (Spinner) findViewById(R.id.spinnerImagem1);
		spinnerImagem2 = (Spinner) findViewById(R.id.spinnerImagem2);
		imageViewImagem1 = (ImageView) findViewById(R.id.imageViewImagem1);
		imageViewImagem2 = (ImageView) findViewById(R.id.imageViewImagem2);
		textViewImagem1 = (TextView) findViewById(R.id.textViewImagem1);
		textViewImagem2 = (TextView) findViewById(R.id.textViewImagem2);
		progressDialog = new ProgressDialog(this);
		imageLoader = new ImageLoader(getApplicationContext());

		numSocio = getIntent().getExtras().getInt("numSocio");

		getSupportActionBar().setTitle(R.string.VirtualGymCompareImages_1);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getBodyImages();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void getBodyImages() {
		progressDialog.setMessage(getString(R.string.VirtualGymCompareImages_2));
		progressDialog.show();

		RequestParams requestParams = new RequestParams();
		requestParams.put("numSocio", numSocio);

		SharedPreferences sharedPrefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		RestClient.currentToken = sharedPrefs.getString("accessToken", "accessToken");

		RestClient.get("apiPhysicalEvaluation.php?method=getBodyImages", requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// The dialog is closed before parsing, so every reply path leaves it closed. The
				// token path then hands the dialog to generateAccessToken.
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
					// This first parse only looks for a status value. A parse error here is only
					// logged, and the second parse below reports it with the alert.
					if (jsonObject.has("status"))
					if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						mAccessTokenUtilities.registerObserver(VirtualGymCompareImages.this);
						requestToReload = 1;
						((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymCompareImages.this, getApplicationContext(), progressDialog);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					JSONObject jsonObject = new JSONObject(content);
					int success = jsonObject.getInt("successGetBodyImages");

					if (success == 1) {
						// Starts with an empty array, so a reply without getBodyImages gives zero
						// images instead of an exception.
						JSONArray jsonArray = new JSONArray();
						if (jsonObject.has("getBodyImages"))
							jsonArray = jsonObject.getJSONArray("getBodyImages");

						imagens = new ArrayList<>();
						descricoes = new ArrayList<>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject imagem = jsonArray.getJSONObject(i);
							String data = imagem.getString("dataRegisto");
							imagens.add(imagem.getString("imagem"));
							// A value longer than 10 characters keeps only its first 10; shorter
							// values stay whole. For example, a "yyyy-MM-dd hh:mm:ss" timestamp is
							// cut to its "yyyy-MM-dd" part.
							descricoes.add((data.length() > 10 ? data.substring(0, 10) : data) + " - " + imagem.getString("descricao"));
						}

						// Fewer than two images only shows a warning; the spinners are still
						// filled below.
						if (imagens.size() < 2) {
							showAlertDialogMessage("", getString(R.string.VirtualGymCompareImages_3));
						}
						// Initial positions: with 0 images both are -1 and nothing is shown. With
						// 1 image both are 0, the same image. With 5 images they are 0 and 4.
						configurarSpinner(spinnerImagem1, imageViewImagem1, textViewImagem1, imagens.isEmpty() ? -1 : 0);
						configurarSpinner(spinnerImagem2, imageViewImagem2, textViewImagem2, imagens.size() - 1);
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
	 * Fills a spinner with the images' dates; choosing one shows that image and its caption.
	 */
	private void configurarSpinner(Spinner spinner, final ImageView imageView, final TextView textView, int posicao) {
		// Both spinners' adapters wrap the same descricoes list, so they list the same entries in
		// the same order.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, descricoes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mostrarImagem(position, imageView, textView);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// -1 means the list is empty, so no selection is made and nothing is shown.
		if (posicao >= 0) {
			spinner.setSelection(posicao);
			mostrarImagem(posicao, imageView, textView);
		}
	}

	/**
	 * posicao must be a valid index in both imagens and descricoes.
	 */
	private void mostrarImagem(int posicao, ImageView imageView, TextView textView) {
		textView.setText(descricoes.get(posicao));
		imageLoader.DisplayImage(imagens.get(posicao), imageView);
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
		// A success value of 1 refetches the images if a reload was requested. Any other value
		// drops the ListaPlanoTreino singleton, removes the stored password and opens the login
		// screen with FLAG_ACTIVITY_CLEAR_TOP before finishing.
		if (success == 1) {
			if (requestToReload != null && requestToReload == 1)
				getBodyImages();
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
