/*
 * Binds each ListViewItem to a recycled row held by a ViewHolder, so every getView resets every
 * view it touches. Last records are appended as views built by CustomLastRecordExerciseAdapter.
 * The register button hands the item back to the host screen through ExerciseAtivity. The video
 * button opens a dialog that streams the exercise's video.
 */
package com.syrevan.EVOCHealthClub.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.VideoView;

import com.syrevan.EVOCHealthClub.R;
import com.syrevan.EVOCHealthClub.VirtualGymListExercisesActivity.ListViewItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the exercises of one plan letter: prescription, notes, last recorded values, and the
 * actions to record data and watch its video. A finished exercise is covered by
 * itemRelativeLayoutExercisesClosed, which the list's click handler checks.
 */
public class CustomListViewExercisesAdapter extends BaseAdapter {

	private Activity activity;
	private ExerciseAtivity exerciseAtivity;
	private List<ListViewItem> items;
	private LayoutInflater layoutinflater;

	/**
	 * The intersection bound makes the caller pass an Activity that also implements
	 * ExerciseAtivity, stored once under each type.
	 */
	public <A extends Activity & ExerciseAtivity> CustomListViewExercisesAdapter(A activity, List<ListViewItem> items, Integer id_planoTreino, int numSocio) {
		this.activity = activity;
		this.exerciseAtivity = activity;
		this.items = items;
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

		// Views are looked up only when a row is first inflated and kept in its tag; recycled rows
		// reuse them.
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

		// An explicit stub is needed, or a recycled row would keep the previous exercise's
		// picture.
		if (item.image != null)
			holder.image.setImageBitmap(item.image);
		else
			holder.image.setImageResource(R.drawable.no_exercise);

		holder.maquina.setText(item.maquina);
		// A null or empty machine or note hides its view, and a present one shows it again on a
		// reused row.
		holder.maquina.setVisibility(item.maquina == null || item.maquina.isEmpty() ? View.GONE : View.VISIBLE);
		holder.camposLeft.setText(item.camposLeft);
		holder.camposRight.setText(item.camposRight);
		holder.observacoes.setText(item.observacoes);
		holder.observacoes.setVisibility(item.observacoes == null || item.observacoes.isEmpty() ? View.GONE : View.VISIBLE);

		// Last recorded value of each evolution, one view per record.
		holder.lastRecords.removeAllViews();
		// The removeAllViews just above keeps a recycled row from stacking the previous exercise's
		// records under the new ones.
		if (item.lastRecord != null) {
			CustomLastRecordExerciseAdapter recordAdapter = new CustomLastRecordExerciseAdapter(activity, item.lastRecord);
			// Each record view is built with a null convertView, so new views are created on every
			// bind.
			for (int i = 0; i < recordAdapter.getCount(); i++)
				holder.lastRecords.addView(recordAdapter.getView(i, null, holder.lastRecords));
		}

		// Stretching has no data entry screen.
		holder.registar.setVisibility(item.typePlan.equals("Alongamentos") ? View.GONE : View.VISIBLE);
		// Listeners are set on every bind and capture the final item, so a recycled row calls back
		// with the exercise it now shows.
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

		// A null finalizado counts as not finished. A null finish date gives empty text inside the
		// message, otherwise day/month/year hour:minute.
		if (item.finalizado != null && item.finalizado) {
			holder.closed.setVisibility(View.VISIBLE);
			String data = item.datafinalizado == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(item.datafinalizado);
			holder.finalizado.setText(activity.getString(R.string.CustomListViewExercisesAdapter_4, data));
		} else {
			holder.closed.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * The server's hasVideo is "1" for an exercise with a video, which lives under
	 * TrainingPlanLoader.defaultVideoLink by exercise id.
	 */
	private boolean temVideo(ListViewItem item) {
		// The equals call is null-safe on videoLink, and subPlanoTreino is required because the
		// video's file name is its exercise id.
		return "1".equals(item.videoLink) && item.subPlanoTreino != null;
	}

	private void mostrarVideo(ListViewItem item) {
		Dialog dialog = new Dialog(activity);
		dialog.setTitle(item.title);
		VideoView videoView = new VideoView(activity);
		MyMediaController mediaController = new MyMediaController(activity);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		// The video URI is defaultVideoLink plus the id plus ".mp4": exercise id 42 gives
		// defaultVideoLink + "42.mp4".
		videoView.setVideoURI(Uri.parse(TrainingPlanLoader.defaultVideoLink + item.subPlanoTreino.getIdExercicio() + ".mp4"));
		dialog.setContentView(videoView);
		dialog.show();
		// Playback starts right after the dialog is shown, and the MediaController anchored to the
		// VideoView supplies the playback controls.
		videoView.start();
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

	/**
	 * Holds a row's views so getView finds them without repeated findViewById calls.
	 */
	static class ViewHolder {
		TextView sequence, title, maquina, typePlan, camposLeft, camposRight, observacoes, finalizado;
		ImageView image;
		LinearLayout lastRecords;
		Button registar, video;
		RelativeLayout closed;
	}
}
