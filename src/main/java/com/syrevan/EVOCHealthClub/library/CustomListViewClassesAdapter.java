/*
 * Feeds a list of group classes for one key of a map from string keys to class lists, and lays out
 * each row with time, teacher, capacities and reservation counters. Rows come from items, while
 * allItems holds the unfiltered list for the current key. filter(int, boolean) switches key and
 * can keep only favoritos; filter(Filter) narrows allItems by capacity type or activity group. The
 * Filter sits in a static field, so each new adapter reapplies it in its constructor. Row buttons
 * hand the bound ClassesItem back to the activity for editing, history charts or info.
 */
package com.syrevan.EVOCHealthClub.library;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.EVOCHealthClub.R;
import com.syrevan.EVOCHealthClub.VirtualGymListClassesActivity;
import com.syrevan.EVOCHealthClub.VirtualGymListClassesActivity.ClassesItem;
import com.syrevan.EVOCHealthClub.VirtualGymListClassesActivity.Filter;
import com.syrevan.EVOCHealthClub.lazyImages.ImageLoaderImageGroupClass;
import com.syrevan.EVOCHealthClub.lazyImages.ImageLoaderImageProf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

public class CustomListViewClassesAdapter extends BaseAdapter  {

	/**
	 * Last map key chosen through filter(int, boolean), kept as an int; lists are looked up under
	 * its decimal string.
	 */
	int position;
	LayoutInflater inflater;
	Context context;
	VirtualGymListClassesActivity virtualGymListClassesActivity;
	LinkedHashMap<String, ArrayList<ClassesItem>> arraylist;
	ArrayList<ClassesItem> items = new ArrayList<ClassesItem>();
	ArrayList<ClassesItem> allItems = new ArrayList<ClassesItem>();
	public ImageLoaderImageProf imageLoader;
	public ImageLoaderImageGroupClass imageLoaderGroupClasses;
	/**
	 * Shared by every instance: set by filter(Filter) and applied again in each new adapter's
	 * constructor.
	 */
	public static Filter filter;
	private  int lastPosition = -1;

	public CustomListViewClassesAdapter(Context context, LinkedHashMap<String, ArrayList<ClassesItem>> arraylist, String position, VirtualGymListClassesActivity virtualGymListClassesActivity) {
		
		// Any exception is swallowed and leaves the later fields unset. For a key with no list,
		// addAll throws NullPointerException before anything is added, so the adapter shows no
		// rows.
		try {
			items.addAll(arraylist.get(position));
				
			allItems.addAll(arraylist.get(position));
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
			this.virtualGymListClassesActivity = virtualGymListClassesActivity;
			this.arraylist = arraylist;
			imageLoader = new ImageLoaderImageProf(context.getApplicationContext());
			
			// Reapplies a filter chosen earlier. It reads allItems, so it must run after allItems
			// is filled.
			if (filter != null) {
				filter(filter);
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		TextView textViewTitle, textViewData, textViewProfessor,  textViewSequence;
		ImageView imageViewExercise, imageViewModalidade, imageViewEditClass, imageViewInfo, imageViewFavoritos, fotoProf;
		RelativeLayout itemRelativeLayoutExercises;

		final ClassesItem item = items.get(position);

		// Recycled rows keep the text, visibility and widths of the item they showed before, so
		// the code below sets each of them again for this item.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.item_list_class, null);

		imageViewEditClass = (ImageView) convertView.findViewById(R.id.imageViewEditClass);
		// Rebound on every call so the listener captures the current item and not the one a
		// recycled row showed before.
		imageViewEditClass.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				virtualGymListClassesActivity.startEditClass(item);
			}
		});
		if (VirtualGymListClassesActivity.canUpdateGroupClassesMap) {
			imageViewEditClass.setVisibility(View.VISIBLE);
		} else {
			imageViewEditClass.setVisibility(View.GONE);
		}

		itemRelativeLayoutExercises = (RelativeLayout)convertView.findViewById(R.id.itemRelativeLayoutExercises);
		imageViewExercise = (ImageView)convertView.findViewById(R.id.itemImageViewExercise);
		textViewTitle = (TextView)convertView.findViewById(R.id.itemTextViewTitle);
		textViewData = (TextView)convertView.findViewById(R.id.itemTextViewData);
		textViewProfessor = (TextView)convertView.findViewById(R.id.itemProfessor);
		textViewSequence = (TextView)convertView.findViewById(R.id.itemTextViewSequence);
		imageViewModalidade = (ImageView)convertView.findViewById(R.id.itemImageViewModalidade);
		fotoProf = (ImageView)convertView.findViewById(R.id.fotoProf);

		// professorResponsavel is split on " - ": part 1 is parsed as the id that names the
		// teacher photo, and part 0 goes into the teacher line. For example, "X - 42" gives photo
		// 42.jpg and name X. Without the separator, index 1 throws ArrayIndexOutOfBoundsException.
		String pictureUrl = "https://cdn.gymapp.example/images/club/users/employees/"+Integer.parseInt(item.professorResponsavel.split(" - ")[1])+".jpg";
		imageLoader.DisplayImage(pictureUrl, fotoProf);
		imageViewModalidade.setImageBitmap(item.getImagem());
		imageViewInfo = (ImageView)convertView.findViewById(R.id.itemImageViewInfo);	
		imageViewFavoritos = (ImageView)convertView.findViewById(R.id.itemImageViewFavoritos);
		final TextView itemPreReservas = (TextView)convertView.findViewById(R.id.itemPreReservas);
		
		textViewTitle.setText(item.nomeAtividade);

		SimpleDateFormat timeFormatFrom = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat timeFormatTo = new SimpleDateFormat("HH:mm");
		//Precisamos de converter uma string que nos foi dada, em data para depois somarmos
		//Ás 00h00, um tempo em minutos e meter no formato Horas:Minutos
		Date dateParse;
		try {
			dateParse = timeFormatFrom.parse(item.hora);

			//Somar a duração (minutos) à hora
			//E obter uma data, que passa a ter a HORA+DURACAO(minutos)
			Calendar cal = Calendar.getInstance();
			cal.setTime(dateParse);
			// For hora "18:30:00" and duracao "45", the line reads location | 18:30 - 19:15. Only
			// the time of day is printed, so "23:30:00" plus 60 shows 23:30 - 00:30.
			cal.add(Calendar.MINUTE, Integer.parseInt(item.duracao));  
			Date dateFinal = cal.getTime();
			//Dá print da data inicial (HORA apenas) assim como da data final (HORA+TEMPO)
			textViewData.setText(item.localAtividade+" | "+timeFormatTo.format(dateParse)+" - "+timeFormatTo.format(dateFinal));	 	
		} catch (ParseException e) {
			// An hora that does not parse as HH:mm:ss shows the location alone.
			textViewData.setText(item.localAtividade);
			e.printStackTrace();
		}

		TextView textViewTipo = (TextView) convertView.findViewById(R.id.textViewTipoOnline);

		// The online tag shows only for a nonzero online capacity; an unparsable or null value
		// hides it. Its visibility later decides whether the online counter box appears.
		try {
			if (Integer.parseInt(item.lotacaoTotalOnline) == 0) {
				textViewTipo.setVisibility(View.GONE);
			} else {
				textViewTipo.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			textViewTipo.setVisibility(View.GONE);
		}

		TextView textViewTipoPres = (TextView) convertView.findViewById(R.id.textViewTipoPres);

		// The in-person tag follows the same rule, driven by lotacaoTotal, and in turn drives the
		// in-person counter box.
		try {
			if (Integer.parseInt(item.lotacaoTotal) == 0) {
				textViewTipoPres.setVisibility(View.GONE);
			} else {
				textViewTipoPres.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			textViewTipoPres.setVisibility(View.GONE);
		}

		itemPreReservas.setVisibility(View.VISIBLE);

		textViewProfessor.setText(String.format(context.getString(R.string.classes_adapter_1), item.professorResponsavel.split(" - ")[0]));
		textViewSequence.setText(item.totalReservas+"/"+item.lotacao);

		// Mode 0 picks one of three strings: totalPreReservasEfetuadas is 0;
		// totalPreReservasLevantadas equals it; or both counts are shown. Any other mode shows
		// only whether totalPreReservasEfetuadas is zero, or the count itself.
		if(VirtualGymListClassesActivity.modoPreReserva == 0) {

			if(Integer.parseInt(item.totalPreReservasEfetuadas) == 0) {
				itemPreReservas.setText(R.string.classes_adapter_2);
			} else if(Integer.parseInt(item.totalPreReservasLevantadas) == Integer.parseInt(item.totalPreReservasEfetuadas)) {
				itemPreReservas.setText(String.format(context.getString(R.string.classes_adapter_3), item.totalPreReservasEfetuadas));
			} else if(Integer.parseInt(item.totalPreReservasEfetuadas) > 0) {
				itemPreReservas.setText(String.format(context.getString(R.string.classes_adapter_4), item.totalPreReservasEfetuadas, item.totalPreReservasLevantadas));
			}

		} else {

			if(Integer.parseInt(item.totalPreReservasEfetuadas) == 0) {
				itemPreReservas.setText(R.string.classes_adapter_6);
			} else {
				itemPreReservas.setText(String.format(context.getString(R.string.classes_adapter_7), item.totalPreReservasEfetuadas));
			}
		}

		// A non-empty message replaces whatever pre-reservation text was chosen above.
		if (!item.message.equals("")) {
			itemPreReservas.setText(item.message);
		}

		// The level icon is looked up by name, so code "B" gives drawable level_b; getIdentifier
		// returns 0 when no such drawable exists.
		String levelID = "level_" + item.code.toLowerCase();
		int imageResource = context.getResources().getIdentifier(levelID, "drawable", context.getPackageName());
		imageViewExercise.setImageResource(imageResource);		
		
		imageViewFavoritos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				virtualGymListClassesActivity.startHistoryChartsDetails(item);
			}
		});
		
		imageViewInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the location and time text exactly as it is shown in the row.
				virtualGymListClassesActivity.startInfo(item, textViewData.getText().toString());
			}
		});

		LinearLayout relativeLayoutLiveReserves = (LinearLayout)convertView.findViewById(R.id.relativeLayoutLiveReserves);
		LinearLayout relativeLayoutPreReserves = (LinearLayout)convertView.findViewById(R.id.relativeLayoutPreReserves);
		LinearLayout relativeLayoutReserves = (LinearLayout)convertView.findViewById(R.id.relativeLayoutReserves);

		final TextView itemTextViewLiveReserves = (TextView)convertView.findViewById(R.id.itemTextViewLiveReserves);
		final TextView itemTextViewPreReserves = (TextView)convertView.findViewById(R.id.itemTextViewPreReserves);
		final TextView itemTextViewReserves = (TextView)convertView.findViewById(R.id.itemTextViewReserves);

		SpannableStringBuilder str;

		// The live and in-person counter boxes follow the visibility of the tags set above. The
		// pre-reservation box shows only for a positive lotacaoTotalPreReservas.
		if (textViewTipo.getVisibility() == View.GONE) {
			itemTextViewLiveReserves.setVisibility(View.GONE);
			relativeLayoutLiveReserves.setVisibility(View.GONE);
		} else {
			itemTextViewLiveReserves.setVisibility(View.VISIBLE);
			relativeLayoutLiveReserves.setVisibility(View.VISIBLE);
			str = new SpannableStringBuilder();
			str.append("  ");
			str.append(item.totalReservasOnline+"/"+item.lotacaoTotalOnline);
			itemTextViewLiveReserves.setText(str);
		}

		if (textViewTipoPres.getVisibility() == View.GONE) {
			itemTextViewReserves.setVisibility(View.GONE);
			relativeLayoutReserves.setVisibility(View.GONE);
		} else {
			itemTextViewReserves.setVisibility(View.VISIBLE);
			relativeLayoutReserves.setVisibility(View.VISIBLE);
			str = new SpannableStringBuilder();
			str.append("  ");
			str.append(item.totalReservas+"/"+item.lotacaoTotal);
			itemTextViewReserves.setText(str);
		}

		if (Integer.parseInt(item.lotacaoTotalPreReservas) <= 0) {
			itemTextViewPreReserves.setVisibility(View.GONE);
			relativeLayoutPreReserves.setVisibility(View.GONE);
		} else {
			itemTextViewPreReserves.setVisibility(View.VISIBLE);
			relativeLayoutPreReserves.setVisibility(View.VISIBLE);
			str = new SpannableStringBuilder();
			str.append("  ");
			str.append(item.totalPreReservas+"/"+item.lotacaoTotalPreReservas);
			itemTextViewPreReserves.setText(str);
		}



		// Widths go back to WRAP_CONTENT before measuring, because a recycled row may still carry
		// the padded widths set further down for an earlier item.
		LinearLayout.LayoutParams layoutParamsLiveReserves = (LinearLayout.LayoutParams) itemTextViewLiveReserves.getLayoutParams();
		layoutParamsLiveReserves.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		itemTextViewLiveReserves.setLayoutParams(layoutParamsLiveReserves);

		LinearLayout.LayoutParams layoutParamsPreReserves = (LinearLayout.LayoutParams) itemTextViewPreReserves.getLayoutParams();
		layoutParamsPreReserves.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		itemTextViewPreReserves.setLayoutParams(layoutParamsPreReserves);

		LinearLayout.LayoutParams layoutParamsReserves = (LinearLayout.LayoutParams) itemTextViewReserves.getLayoutParams();
		layoutParamsReserves.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		itemTextViewReserves.setLayoutParams(layoutParamsReserves);


		int numVisibles = 0;

		int widthLiveReservesOriginal = 0;
		if (relativeLayoutLiveReserves.getVisibility() == View.VISIBLE ) {
			// measure(0,0) uses UNSPECIFIED specs, which give the natural width. Hidden boxes stay
			// at width 0 and are left out of numVisibles.
			relativeLayoutLiveReserves.measure(0,0);
			widthLiveReservesOriginal = relativeLayoutLiveReserves.getMeasuredWidth();
			numVisibles++;
		}

		int widthPreReservesOriginal = 0;
		if (relativeLayoutPreReserves.getVisibility() == View.VISIBLE ) {
			relativeLayoutPreReserves.measure(0,0);
			widthPreReservesOriginal = relativeLayoutPreReserves.getMeasuredWidth();
			numVisibles++;
		}

		int widthReservesOriginal = 0;

		if (relativeLayoutReserves.getVisibility() == View.VISIBLE) {
			relativeLayoutReserves.measure(0,0);
			widthReservesOriginal = relativeLayoutReserves.getMeasuredWidth();
			numVisibles++;
		}

		// Boxes are chained from right to left: pre-reservations first, in-person to its left,
		// live to the left of that. removeRule exists only from API 17, so older versions keep
		// earlier rules.
		RelativeLayout.LayoutParams layoutParamsRR = (RelativeLayout.LayoutParams)relativeLayoutReserves.getLayoutParams();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			layoutParamsRR.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		layoutParamsRR.addRule(RelativeLayout.LEFT_OF, R.id.relativeLayoutPreReserves);
		relativeLayoutReserves.setLayoutParams(layoutParamsRR);

		RelativeLayout.LayoutParams layoutParamsLR = (RelativeLayout.LayoutParams)relativeLayoutLiveReserves.getLayoutParams();
		layoutParamsLR.addRule(RelativeLayout.LEFT_OF, R.id.relativeLayoutReserves);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			layoutParamsLR.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParamsLR.removeRule(RelativeLayout.BELOW);
		}

		relativeLayoutLiveReserves.setLayoutParams(layoutParamsLR);

		// With no visible box, nothing is resized or moved.
		if (numVisibles != 0) {

			int maxValue = 0;

			if (widthLiveReservesOriginal > maxValue) {
				maxValue = widthLiveReservesOriginal;
			}

			if (widthPreReservesOriginal > maxValue) {
				maxValue = widthPreReservesOriginal;
			}

			if (widthReservesOriginal > maxValue) {
				maxValue = widthReservesOriginal;
			}


			//Calculate avaiable width for each
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			// Every box is widened to a common width: the larger of the widest natural box and a
			// third of the screen minus 40dp of margins. With a 1080 px screen and dp2px(context,
			// 10) returning 30, widthScreen is 1020, width is 960 and the third is 320.
			int widthScreen = displayMetrics.widthPixels - LayoutUtilities.dp2px(context, 10) - LayoutUtilities.dp2px(context, 10);
			int width = widthScreen - LayoutUtilities.dp2px(context, 10) - LayoutUtilities.dp2px(context, 10);

			int widthPerXmas = width / 3;

			if (widthPerXmas > maxValue) {
				maxValue = widthPerXmas;
			}

			int actualWidth = 0;

			itemTextViewLiveReserves.measure(0,0);
			// Each text view absorbs the gap between the common width and its box's natural width.
			// A box measured at 250 with 180 px of text gets a 250 px text view, so the box grows
			// to 320.
			layoutParamsLiveReserves.width = actualWidth + (maxValue -  widthLiveReservesOriginal) + itemTextViewLiveReserves.getMeasuredWidth();
			itemTextViewLiveReserves.setLayoutParams(layoutParamsLiveReserves);

			itemTextViewPreReserves.measure(0,0);
			layoutParamsPreReserves.width =  actualWidth + (maxValue -  widthPreReservesOriginal) + itemTextViewPreReserves.getMeasuredWidth();
			itemTextViewPreReserves.setLayoutParams(layoutParamsPreReserves);

			itemTextViewReserves.measure(0,0);
			layoutParamsReserves.width =  actualWidth + (maxValue - widthReservesOriginal) + itemTextViewReserves.getMeasuredWidth();
			itemTextViewReserves.setLayoutParams(layoutParamsReserves);

			// If the boxes plus 20dp no longer fit, the live box moves below the pre-reservation
			// box, aligned right. In the example, three boxes at 320 need 1020 and fit; three at
			// 400 need 1260 and wrap.
			int widthCompare = maxValue * numVisibles + LayoutUtilities.dp2px(context, 10) + LayoutUtilities.dp2px(context, 10);

			if (widthCompare > widthScreen) {
				RelativeLayout.LayoutParams nLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				nLayoutParams.addRule(RelativeLayout.BELOW, R.id.relativeLayoutPreReserves);
				nLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					nLayoutParams.removeRule(RelativeLayout.LEFT_OF);
				}

				relativeLayoutLiveReserves.setLayoutParams(nLayoutParams);
			}

			// The chain hangs off the pre-reservation box, so when that box is hidden, the
			// rightmost visible box is pinned to the parent's right edge instead.
			if (relativeLayoutPreReserves.getVisibility() == View.GONE) {
				if (relativeLayoutReserves.getVisibility() == View.GONE) {
					RelativeLayout.LayoutParams nLayoutParams = (RelativeLayout.LayoutParams)relativeLayoutLiveReserves.getLayoutParams();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						nLayoutParams.removeRule(RelativeLayout.LEFT_OF);
					}
					nLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

					relativeLayoutLiveReserves.setLayoutParams(nLayoutParams);

				} else {
					//Add alignment to right (reserves)
					RelativeLayout.LayoutParams nLayoutParams = (RelativeLayout.LayoutParams)relativeLayoutReserves.getLayoutParams();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						nLayoutParams.removeRule(RelativeLayout.LEFT_OF);
					}
					nLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

					relativeLayoutReserves.setLayoutParams(nLayoutParams);
				}
			}


		}

		return convertView;
	}

	public void filter(int position, boolean favoritos) {
		// Switches to the list under the key and rebuilds allItems as a copy of it; the static
		// custom filter is not reapplied here.
		items = new ArrayList<ClassesItem>();
		this.position = position;
		allItems = new ArrayList<ClassesItem>(arraylist.get(""+this.position));

		if (!favoritos) {
			// When favoritos is false, items becomes the map's own list object, not a copy.
			items = arraylist.get(""+this.position);
		} else {
			int total = arraylist.get(""+this.position).size();
			for (int i = 0; i < total; i++) {
				// When favoritos is true, only items whose favoritos field is "1" are kept.
				if (arraylist.get(""+this.position).get(i).favoritos.equals("1")) {
					items.add(arraylist.get(""+this.position).get(i));
				}
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Stored statically so adapters built later apply it too. Rows are rebuilt from allItems, the
	 * list captured in the constructor or by the last key switch.
	 */
	public void filter(Filter filter) {

		CustomListViewClassesAdapter.filter = filter;
		
		// Each call starts again from allItems, so filters replace one another instead of
		// stacking.
		items = new ArrayList<ClassesItem>();
		for (ClassesItem item : allItems) {
			if (checkCustomFilter(item,filter)) {
				items.add(item);
			}
		}
		notifyDataSetChanged();
	}

	public boolean checkCustomFilter(ClassesItem item, Filter filter) {

		boolean matches = true;


		// Without a filter, every item passes.
		if (filter == null) return true;

		//Para limpar o filtar
		if (filter.id == 0) return true;
		// An unparsable capacity counts as none, as in getView.
		if ((filter.id == 1 || filter.id == 2) && !(filter.id == 1 ? item.lotacaoTotal : item.lotacaoTotalOnline).matches("-?\\d+")) return false;
		//Para apenas aulas com lotação presencial
		if (filter.id == 1 && Integer.parseInt(item.lotacaoTotal) != 0) return true;
		if (filter.id == 1 && Integer.parseInt(item.lotacaoTotal) == 0) return false;

		//Para apenas aulas com lotação online
		if (filter.id == 2 && Integer.parseInt(item.lotacaoTotalOnline) != 0) return true;
		if (filter.id == 2 && Integer.parseInt(item.lotacaoTotalOnline) == 0) return false;

		//Restantes filtros: pelo id da atividadeGrupo

		if (item.id_AtividadesGrupo != filter.idAux) {
			// For any id other than 0, 1 or 2, for example idAux 7, only items whose
			// id_AtividadesGrupo is 7 pass.
			matches = false;
		}

		return matches;
	}
}
