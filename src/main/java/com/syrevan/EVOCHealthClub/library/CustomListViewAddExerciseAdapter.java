/*
 * Backs a list of exercises that the user can tick to add. Each row shows a picture or, for group
 * classes, lines of text. The constructor keeps two lists: the rows shown, taken from exercises
 * whose filter flag is set, and the full set. filter() scans the full set to rebuild the rows by
 * day or muscle group and by free-text search. Each row's checkbox writes into its Exercise
 * through setAdd and raises two flags on the owning activity. Tapping a picture opens it enlarged
 * in a dialog through zoomPic.
 */
package com.syrevan.EVOCHealthClub.library;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevan.EVOCHealthClub.R;
import com.syrevan.EVOCHealthClub.VirtualGymAddExerciseActivity;
import com.syrevan.EVOCHealthClub.VirtualGymAddExerciseActivity.Exercise;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CustomListViewAddExerciseAdapter extends BaseAdapter {

	Context context;
	/**
	 * Rows currently shown: at first only the exercises whose filter flag is set, later whatever
	 * filter() rebuilds.
	 */
	private List<Exercise>  	items;
	/**
	 * Every exercise passed in, flagged or not. filter() draws from this list, so after the first
	 * filter call the filter flag no longer limits the rows.
	 */
	private ArrayList<Exercise>  allItems;
	LayoutInflater inflater;
	VirtualGymAddExerciseActivity activity;

	public CustomListViewAddExerciseAdapter(Context context, List<Exercise> items, VirtualGymAddExerciseActivity activity) {
		this.context = context;

		this.items =   new ArrayList<Exercise>();
		for (Exercise addExercise : items) {
			if (addExercise.filter) {
				this.items.add(addExercise);
			}
		}

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;

		allItems = new ArrayList<Exercise>();
		allItems.addAll(items);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Exercise getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		private ImageView itemImageViewExercise;

		private TextView textViewNome;

		private CheckBox checkboxAdd;

		public ViewHolder(View view) {
			this.itemImageViewExercise = (ImageView) view.findViewById(R.id.itemImageViewExercise);
			this.textViewNome = (TextView) view.findViewById(R.id.textViewNome);
			this.checkboxAdd = (CheckBox) view.findViewById(R.id.checkboxAdd);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Exercise item = items.get(position);
		
		// A new row is inflated on every call instead of reusing convertView, so each row carries
		// only the listeners bound to its own item here.
		View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_exercise_row, parent, false);

		final ViewHolder vh = new ViewHolder(mView);

		mView.setTag(vh);

		// Group classes get no picture; their text holds the name, the time and the teacher on
		// three lines.
		if (item.type.equals("Aulas de Grupo")) {
			vh.itemImageViewExercise.setVisibility(View.GONE);
			vh.textViewNome.setText(item.nome + "\n" + item.hora+ "\nProfessor: "+ item.prof);
		} else {

			vh.textViewNome.setText(item.nome);

			String pictureUrl = null;
			String id = item.id;

			// Fallback image for types not listed below; each known type swaps in its own image
			// folder and its own fallback drawable.
			int errorDrawable = R.drawable.no_exercise;

			if (item.type.equals("Cardio")) {
				pictureUrl = "https://cdn.gymapp.example/images/club/exercises/cardioFitness/" + id + ".png";
				errorDrawable = R.drawable.no_cardio;
			} else if (item.type.equals("Musculação")) {
				pictureUrl = "https://cdn.gymapp.example/images/club/exercises/musculacao/" + id + ".png";
				errorDrawable = R.drawable.no_musculacao;
			} else if (item.type.equals("Alongamentos")) {
				pictureUrl = "https://cdn.gymapp.example/images/club/exercises/alongamentos/" + id + ".png";
				errorDrawable = R.drawable.no_alongamento;
			} else if (item.type.equals("Treino Funcional")) {
				pictureUrl = "https://cdn.gymapp.example/images/club/exercises/treinoFuncional/" + id + ".png";
				errorDrawable = R.drawable.no_funcional;
			}

			// The fallback drawable serves as the placeholder while the picture loads and as the
			// error image if loading fails.
			Picasso
					.get()
					.load(pictureUrl)
					.error(errorDrawable)
					.placeholder(errorDrawable)
					.into(vh.itemImageViewExercise);

			final String finalPictureUrl = pictureUrl;

			vh.itemImageViewExercise.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					zoomPic(finalPictureUrl);
				}
			});
		}

		// The saved state is set before the listener is attached, so restoring it does not raise
		// the activity's flags.
		vh.checkboxAdd.setChecked(items.get(position).add);
		
		vh.checkboxAdd.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Any toggle, by hand or through the row click below, stores the new state on the
				// exercise and raises both activity flags.
				activity.exitDialogFlag2 = true;
				item.setAdd(isChecked);
				activity.exitDialogFlag = true;
			}
		});
		
		// A click anywhere on the row flips the checkbox, which fires the listener above.
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (vh.checkboxAdd.isChecked()) {
					vh.checkboxAdd.setChecked(false);
				} else {
					vh.checkboxAdd.setChecked(true);
				}
			}
		});
		
		return mView;
	}
	
	public void zoomPic(String finalPictureUrl) {
		
		Dialog d = new Dialog(activity);
		
		// Android requires window features to be requested before setContentView.
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.zoom_pic_dialog);
		
		ImageView imageViewZoom = (ImageView) d.findViewById(R.id.imageViewZoom);
		TextView textViewZoom = (TextView) d.findViewById(R.id.textViewZoom);
		
		imageViewZoom.setVisibility(View.VISIBLE);
		textViewZoom.setVisibility(View.GONE);
		
		Picasso
				.get()
				.load(finalPictureUrl)
				.error(R.drawable.no_exercise)
				.placeholder(R.drawable.progress_animation)
				.into(imageViewZoom);
		
		d.show();
		
	}

	/**
	 * In every branch, the search text is upper-cased and split on single spaces. Each word must
	 * occur somewhere in the upper-cased name, in any order, through one lookahead per word, so
	 * "PRESS LEG" matches "LEG PRESS 45". Words are quoted, so regex characters in the search are
	 * taken literally.
	 */
	public void filter(Integer idGroup, String searchText) {
		items.clear();

		for (Exercise addExercise : allItems) {
			// Group classes filter by weekday: idGroup -1 keeps every day; otherwise diaSemana
			// must equal idGroup.
			if(addExercise.type.equals("Aulas de Grupo")) {
				String local = addExercise.nome.toUpperCase();
				Boolean isContained =  false;
				String text = searchText.toUpperCase();
				String patternString = "^";

				String[] words =  text.split(" ");
				StringBuilder builder = new StringBuilder(patternString);
				for (String word: words) {
					builder.append( "(?=.*"+ Pattern.quote(word) + ")" );
				}
				builder.append( ".*$" );
				if ( local.matches(builder.toString()) || searchText.equals("")) {
					isContained = true;
				}


				if ((addExercise.diaSemana == idGroup || idGroup == -1) && isContained) {
					items.add(addExercise);
				}

			} else if (addExercise.type.equals("Cardio")) {
				// Cardio ignores idGroup and filters by search text only.
				Boolean isContained =  false;

				String local = addExercise.nome.toUpperCase();
				String text = searchText.toUpperCase();
				String patternString = "^";

				String[] words =  text.split(" ");
				StringBuilder builder = new StringBuilder(patternString);
				for (String word: words) {
					builder.append( "(?=.*"+ Pattern.quote(word) + ")" );
				}
				builder.append( ".*$" );
				if ( local.matches(builder.toString())) {
					isContained =  true;
				}

				if (isContained || searchText.equals("")) {
					items.add(addExercise);
				}
			} else if (Integer.parseInt(addExercise.idGrupoMuscular) == idGroup || idGroup == 0) {

				// The remaining types filter by muscle group, and idGroup 0 keeps every group.
				// idGrupoMuscular is parsed as an int, so a non-numeric value throws
				// NumberFormatException out of filter().
				Boolean isContained =  false;

				String local = addExercise.nome.toUpperCase();
				String text = searchText.toUpperCase();
				String patternString = "^";

				String[] words =  text.split(" ");
				StringBuilder builder = new StringBuilder(patternString);
				for (String word: words) {
					builder.append( "(?=.*"+ Pattern.quote(word) + ")" );
				}
				builder.append( ".*$" );
				if ( local.matches(builder.toString())) {
					isContained =  true;
				}

				if (isContained || searchText.equals("")) {
					items.add(addExercise);
				}
			}
		}
		// Makes the ListView redraw from the rebuilt items list.
		notifyDataSetChanged();
	}
}
