package com.syrevan.EVOCHealthClub.library;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.EVOCHealthClub.R;
import com.syrevan.EVOCHealthClub.VirtualGymListExercisesActivity.ListViewItem;
import com.syrevan.EVOCHealthClub.VirtualGymMainLoginActivity;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of the exercises of one plan letter: prescription, notes, last recorded values, and the
 * actions to record data, mark the exercise finished and watch its video. A finished exercise is
 * covered by itemRelativeLayoutExercisesClosed, which the list's click handler checks.
 */
public class CustomListViewExercisesAdapter extends BaseAdapter implements TokenObserver {

	private Activity activity;
	private ExerciseAtivity exerciseAtivity;
	private List<ListViewItem> items;
	private Integer id_planoTreino;
	private int numSocio;
	private LayoutInflater layoutinflater;
	private ProgressDialog progressDialog;

	private Subject mAccessTokenUtilities;
	/**
	 * 1 when finalizarExercicio of itemToReload must be replayed after a token refresh.
	 */
	private Integer requestToReload = null;
	private ListViewItem itemToReload = null;

	public <A extends Activity & ExerciseAtivity> CustomListViewExercisesAdapter(A activity, List<ListViewItem> items, Integer id_planoTreino, int numSocio) {
		this.activity = activity;
		this.exerciseAtivity = activity;
		this.items = items;
		this.id_planoTreino = id_planoTreino;
		this.numSocio = numSocio;
		layoutinflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final ListViewItem item = items.get(position);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutinflater.inflate(R.layout.custom_list_view_exercises_row, parent, false);
			holder.sequence = (TextView) convertView.findViewById(R.id.itemTextViewSequence);
			holder.image = (ImageView) convertView.findViewById(R.id.itemImageViewExercise);
			holder.title = (TextView) convertView.findViewById(R.id.itemTextViewTitle);
			holder.maquina = (TextView) convertView.findViewById(R.id.itemTextViewMaquina);
			holder.typePlan = (TextView) convertView.findViewById(R.id.itemTextViewTypePlan);
			holder.camposLeft = (TextView) convertView.findViewById(R.id.itemTextViewCamposLeft);
			holder.camposRight = (TextView) convertView.findViewById(R.id.itemTextViewCamposRight);
			holder.observacoes = (TextView) convertView.findViewById(R.id.itemTextViewObservacoes);
			holder.lastRecords = (LinearLayout) convertView.findViewById(R.id.itemLinearLayoutLastRecords);
			holder.registar = (Button) convertView.findViewById(R.id.itemButtonRegistar);
			holder.finalizar = (Button) convertView.findViewById(R.id.itemButtonFinalizar);
			holder.video = (Button) convertView.findViewById(R.id.itemButtonVideo);
			holder.closed = (RelativeLayout) convertView.findViewById(R.id.itemRelativeLayoutExercisesClosed);
			holder.finalizado = (TextView) convertView.findViewById(R.id.itemTextViewFinalizado);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The list's click handler reads the sequence and the type back from these two views.
		holder.sequence.setText(item.sequence);
		holder.typePlan.setText(item.typePlan);
		holder.title.setText(item.title);

		if (item.image != null)
			holder.image.setImageBitmap(item.image);
		else
			holder.image.setImageResource(R.drawable.no_exercise);

		holder.maquina.setText(item.maquina);
		holder.maquina.setVisibility(item.maquina == null || item.maquina.isEmpty() ? View.GONE : View.VISIBLE);
		holder.camposLeft.setText(item.camposLeft);
		holder.camposRight.setText(item.camposRight);
		holder.observacoes.setText(item.observacoes);
		holder.observacoes.setVisibility(item.observacoes == null || item.observacoes.isEmpty() ? View.GONE : View.VISIBLE);

		// Last recorded value of each evolution, one view per record.
		holder.lastRecords.removeAllViews();
		if (item.lastRecord != null) {
			CustomLastRecordExerciseAdapter recordAdapter = new CustomLastRecordExerciseAdapter(activity, item.lastRecord);
			for (int i = 0; i < recordAdapter.getCount(); i++)
				holder.lastRecords.addView(recordAdapter.getView(i, null, holder.lastRecords));
		}

		// Stretching has no data entry screen.
		holder.registar.setVisibility(item.typePlan.equals("Alongamentos") ? View.GONE : View.VISIBLE);
		holder.registar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exerciseAtivity.registTrainingData(item);
			}
		});

		holder.video.setVisibility(temVideo(item) ? View.VISIBLE : View.GONE);
		holder.video.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mostrarVideo(item);
			}
		});

		if (item.finalizado != null && item.finalizado) {
			holder.closed.setVisibility(View.VISIBLE);
			holder.finalizar.setVisibility(View.GONE);
			String data = item.datafinalizado == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(item.datafinalizado);
			holder.finalizado.setText(activity.getString(R.string.CustomListViewExercisesAdapter_4, data));
		} else {
			holder.closed.setVisibility(View.GONE);
			holder.finalizar.setVisibility(View.VISIBLE);
		}
		holder.finalizar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An exercise can only be finished while a training of its plan is open.
				if (exerciseAtivity.getOpenPlans() == null || !exerciseAtivity.getOpenPlans().contains(String.valueOf(item.plano))) {
					exerciseAtivity.showAlertDialogMessage(activity.getString(R.string.CustomListViewExercisesAdapter_5),
							activity.getString(R.string.CustomListViewExercisesAdapter_6, String.valueOf(item.plano)));
					return;
				}
				finalizarExercicio(item);
			}
		});

		return convertView;
	}

	/**
	 * The server's hasVideo is "1" for an exercise with a video, which lives under
	 * TrainingPlanLoader.defaultVideoLink by exercise id.
	 */
	private boolean temVideo(ListViewItem item) {
		return "1".equals(item.videoLink) && item.subPlanoTreino != null;
	}

	private void mostrarVideo(ListViewItem item) {
		Dialog dialog = new Dialog(activity);
		dialog.setTitle(item.title);
		VideoView videoView = new VideoView(activity);
		MyMediaController mediaController = new MyMediaController(activity);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setVideoURI(Uri.parse(TrainingPlanLoader.defaultVideoLink + item.subPlanoTreino.getIdExercicio() + ".mp4"));
		dialog.setContentView(videoView);
		dialog.show();
		videoView.start();
	}

	/**
	 * Tells the server the member finished this exercise in the open training, then marks it
	 * finished here and updates the finished count.
	 */
	public void finalizarExercicio(final ListViewItem item) {
		try { progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.CustomListViewExercisesAdapter_8)); } catch (Exception e) {}

		final SharedPreferences prefs = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("numSocio", numSocio);
			jsonParams.put("id_planoTreino", id_planoTreino);
			jsonParams.put("id_planoExercicio", item.subPlanoTreino.getId_planoExercicio());
			jsonParams.put("plano", String.valueOf(item.plano));
			jsonParams.put("numFuncionario", prefs.getString("numFuncionario", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

		RestClient.currentToken = prefs.getString("accessToken", "accessToken");
		RestClient.postJson(activity, Constants.BASE_URL, "api.php?method=finishExerciseOfClient", entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = "";
				try {
					response = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					JSONObject jsonObjAux = new JSONObject(response);
					if (jsonObjAux.has("status")) {
						if (jsonObjAux.getInt("status") < 200 || jsonObjAux.getInt("status") > 299) {
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(CustomListViewExercisesAdapter.this);
							requestToReload = 1;
							itemToReload = item;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(activity, activity, progressDialog);
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				dismissProgressDialog();
				try {
					JSONObject jObj = new JSONObject(response);
					if (Integer.parseInt(jObj.getString("successFinishExerciseOfClient")) == 1) {
						item.subPlanoTreino.setFinalizado(true);
						item.finalizado = true;
						item.datafinalizado = item.subPlanoTreino.getDatafinalizado();
						notifyDataSetChanged();
						exerciseAtivity.updateFinalizados();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(activity, R.string.CustomListViewExercisesAdapter_7, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				dismissProgressDialog();
				Toast.makeText(activity, R.string.CustomListViewExercisesAdapter_7, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	public void onTokenChange(Integer result) {
		if (result == 1) {
			if (requestToReload != null && requestToReload == 1 && itemToReload != null)
				finalizarExercicio(itemToReload);
			requestToReload = null;
			itemToReload = null;
		} else {
			ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
			activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).edit().remove("password").commit();
			Intent intent = new Intent(activity, VirtualGymMainLoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/**
	 * What the adapter asks of the screen that shows it.
	 */
	public interface ExerciseAtivity {
		void updateFinalizados();
		void registTrainingData(ListViewItem item);
		void showAlertDialogMessage(String title, String message);
		ArrayList<String> getOpenPlans();
	}

	static class ViewHolder {
		TextView sequence, title, maquina, typePlan, camposLeft, camposRight, observacoes, finalizado;
		ImageView image;
		LinearLayout lastRecords;
		Button registar, finalizar, video;
		RelativeLayout closed;
	}
}
