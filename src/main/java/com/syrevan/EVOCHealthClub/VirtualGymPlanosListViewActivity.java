/*
 * Lists four fixed training-plan categories with exercise counts taken from the intent extras.
 * Tapping a row returns its position as "resultFromPlans" with RESULT_OK. Rows with a count of 0
 * are disabled through the adapter's isEnabled, and back refuses to close while a choice is
 * required and any row is enabled. When the intent has a "noAction" key, rows are only shown and
 * back simply finishes. getView sizes each row's background image from the screen height and
 * density.
 */
package com.syrevan.EVOCHealthClub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class VirtualGymPlanosListViewActivity extends Activity {
	
	private ListView listViewPlans;
	/**
	 * Set to true when the intent has a "noAction" key at all; the value under that key is
	 * ignored.
	 */
	private boolean noAction = false;
	
	private MyCustomAdapter 		mAdapter; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		setContentView(R.layout.list_plans_listview);
		importarAssets();
		
		Bundle extras = getIntent().getExtras();
		// A missing count defaults to 0, which disables that row.
		final int numberExeTreinoFuncional 	= extras.getInt("numberExeTreinoFuncional", 0);
		final int numberExeCardioFitness 	= extras.getInt("numberExeCardioFitness", 0);
		final int numberExeMusculacao 		= extras.getInt("numberExeMusculacao", 0);
		final int numberExeAlongamentos 	= extras.getInt("numberExeAlongamentos", 0);
		
		if(extras.containsKey("noAction")){
			noAction = true;
		}

		// The order sets the row positions: 0 functional, 1 cardio, 2 body building, 3 stretching.
		// getView uses these positions to pick the images, and the click returns them.
		final List<ListViewItem> items = new ArrayList<ListViewItem>();
		items.add(new ListViewItem(getString(R.string.VirtualGymPlanosListViewActivity_1), getString(R.string.VirtualGymPlanosListViewActivity_2), String.valueOf(numberExeTreinoFuncional)));
		items.add(new ListViewItem(getString(R.string.VirtualGymPlanosListViewActivity_3), getString(R.string.VirtualGymPlanosListViewActivity_4), String.valueOf(numberExeCardioFitness)));
		items.add(new ListViewItem(getString(R.string.VirtualGymPlanosListViewActivity_5), getString(R.string.VirtualGymPlanosListViewActivity_6), String.valueOf(numberExeMusculacao)));
		items.add(new ListViewItem(getString(R.string.VirtualGymPlanosListViewActivity_7), getString(R.string.VirtualGymPlanosListViewActivity_8), String.valueOf(numberExeAlongamentos)));
		mAdapter = new MyCustomAdapter (items); 
		
		listViewPlans.setAdapter(mAdapter);
		
		/**
		 * ON CLIK LISTENER DOS ITEMS
		 */
		if(!noAction)
			listViewPlans.setOnItemClickListener(new OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					Intent intent = new Intent();
					// Returns the position from 0 to 3 in the order above. Disabled rows cannot be
					// clicked, so the returned row always has a count above zero.
					intent.putExtra("resultFromPlans", position);
					
					setResult(RESULT_OK, intent);
					finish();
				}
			
			});
		
	}
	
	/**
	 * onResume da activity
	 */
	@Override 
	protected void onResume() {
	    super.onResume();

		// Applies the orientation rule from onCreate again on each resume.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	}
	
	public void importarAssets(){
		listViewPlans = (ListView)findViewById(R.id.listExercisesListView);
		// Removes the dividers; the spacing between rows comes from the image margins set in
		// getView.
		listViewPlans.setDividerHeight(0);
	}
	
	@Override
	public void onBackPressed(){
		// When a choice is required and at least one row is enabled, back only shows a toast. The
		// screen then closes only through an item click, which sets RESULT_OK.
		if(!noAction && hasEnabledItem())
			Toast.makeText(this, R.string.VirtualGymPlanosListViewActivity_9, Toast.LENGTH_SHORT).show();
		else
			finish();
	}
	
	/**
	 * True when any count is non-zero. If all four are 0, back closes the screen even when a
	 * choice is required.
	 */
	private boolean hasEnabledItem(){
		for(int i = 0; i < mAdapter.getCount(); i++){
			if(mAdapter.isEnabled(i))
				return true;
		}
		return false;
	}
	
	/**
	 * Classe que representa os items da listView
	 */
	public class ListViewItem{
		public String plan;
		public String specification;
		public String numberExercises;
		
		public ListViewItem(String p, String s, String n){
			plan 							= p;
			specification 					= s;
			numberExercises 				= n;
		}
	}
	
	/**
	 * Adapter da list
	 */
	private class MyCustomAdapter extends BaseAdapter {
			
		List<ListViewItem> items;
		LayoutInflater 	  inflater;
		
		public MyCustomAdapter(List<ListViewItem> list) {
			items =  list;
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public String getItem(int position) {
			// Returns null; getView and isEnabled read the items list directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the position, and the click listener uses the position too.
			return position;
		}
		
		@Override
		public boolean isEnabled(int position) {
			ListViewItem lv =  items.get(position);
			
			// Parses the count text; for example, "0" disables the row and "3" enables it.
			if(Integer.parseInt(lv.numberExercises) == 0)
				return false;
			return true;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the ListView check isEnabled row by row.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			/**
             * Preparar o parâmetros de layout para o background da list view.
             */
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int densityDpi 			= metrics.densityDpi;
			
			final int imageSize;
			RelativeLayout.LayoutParams layoutParams;

			final ListViewItem lv = items.get(position);

			if ( convertView == null ){
				// Inflates a view only when no recycled view is given; a recycled view has all its
				// fields set again below.
				convertView = inflater.inflate(R.layout.item_list_training_plan, parent, false);
			}

			

			ImageView backItemView = (ImageView)convertView.findViewById(R.id.itemImageViewBackPlans);

			/**
			 * Set layout params para o 'itemImageViewBackPlans'
			 */
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			// The image height is a quarter of the screen height minus a density offset. For
			// example, at high density with heightPixels 800, the height is 800/4 - 35 = 165 px.
			// Densities other than high, medium and low use the last branch; with 1280 px that
			// gives 320 - 45 = 275.
			if(densityDpi==DisplayMetrics.DENSITY_HIGH){
				imageSize = displaymetrics.heightPixels / 4 - 35;
			}else if(densityDpi==DisplayMetrics.DENSITY_MEDIUM){
				imageSize = displaymetrics.heightPixels / 4 - 25;
			}else if(densityDpi==DisplayMetrics.DENSITY_LOW){
				imageSize = displaymetrics.heightPixels / 4 - 11;
			}else{
				imageSize = displaymetrics.heightPixels / 4 - 45;
			}

			layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageSize);

			if(densityDpi==DisplayMetrics.DENSITY_HIGH){
				// Sets top and bottom margins in raw pixels, chosen by density in the same way as
				// the height.
				layoutParams.setMargins(0,10,0,10);
			}else if(densityDpi==DisplayMetrics.DENSITY_MEDIUM){
				layoutParams.setMargins(0,3,0,3);
			}else if(densityDpi==DisplayMetrics.DENSITY_LOW){
				layoutParams.setMargins(0,5,0,5);
			}else{
				layoutParams.setMargins(0,7,0,7);
			}

			backItemView.setLayoutParams(layoutParams);

			TextView plan 			= (TextView)convertView.findViewById(R.id.itemTextViewPlan);
			TextView specification 	= (TextView)convertView.findViewById(R.id.itemTextViewSpecification);
			TextView numberExes 	= (TextView)convertView.findViewById(R.id.itemTextViewNumberExercises);

			//treino funcional
			if(position == 0){
				// The position picks the background image; any position of 3 or above gets the
				// stretching image.
				backItemView.setImageResource(R.drawable.list_plans_functional_training);
			//cardio fitness
			}else if(position == 1){
				backItemView.setImageResource(R.drawable.list_plans_cardio);
			//musculação
			}else if(position == 2){
				backItemView.setImageResource(R.drawable.list_plans_body_building);
			//alongamentos
			}else{
				backItemView.setImageResource(R.drawable.list_plans_stretching);
			}

			plan.setText(lv.plan);

			specification.setText(lv.specification);
			
			numberExes.setText(lv.numberExercises);
			
			return convertView;
		}
	}

}
