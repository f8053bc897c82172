/*
 * Shows the bookings of one room time block to staff and lets them act on each booked member.
 * onCreate reads the block from the intent extras and fills the header. getRoomBlockDetails then
 * posts to the server and sorts the returned rows into pre-reservation, reservation and entry
 * lists. setTabhostAndAdapter builds one tab and one CustomAdapter per list, and all of them draw
 * into the single listReserves view. Row and menu actions call the server and mostly reload
 * afterwards; a body status outside 200–299 stores a replay code, renews the token and
 * onTokenChange repeats the call.
 */
package com.syrevan.EVOCHealthClub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.alamkanak.weekview.Reservation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.CircleTransform;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.ConstantsNew;
import com.syrevan.EVOCHealthClub.library.DinamicFilterDialog;
import com.syrevan.EVOCHealthClub.library.Filtro;
import com.syrevan.EVOCHealthClub.library.LayoutUtilities;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.ManagerUtilities;
import com.syrevan.EVOCHealthClub.library.NotificationsUtilites;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.StringUtils;
import com.syrevan.EVOCHealthClub.library.TipoFiltros;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver to be told when a token renewal finishes, and ManagerUtilities.Observer
 * because the client menu is opened with this activity as its listener; the four Observer
 * callbacks at the end are empty.
 */
public class VirtualGymGymReservationsBlockDetails extends AppCompatActivity implements TokenObserver, ManagerUtilities.Observer
{
	private LinearLayout BarraPrincipal;
	/**
	 * Header views filled by setBarraPrincipal from the intent extras; a reload does not touch
	 * them.
	 */
	private TextView textViewDuration, textViewLocation, textViewDate, textViewLotacao;
	private EditText inputSearch;
	private Button buttonRefresh;
	private RelativeLayout relativeLayoutSearch;
	/**
	 * Shared busy dialog: created in importarAssets, replaced by confirmPreReservation, and also
	 * handed to generateAccessToken during token renewal.
	 */
	private ProgressDialog progressDialog;
	private SharedPreferences prefs;
	/**
	 * One adapter per tab, recreated from the current lists on every successful load, so a
	 * reference kept across a reload still points at the old snapshot.
	 */
	CustomAdapter customAdapterReserves, customAdapterPreReserves, customAdapterEntries;
	private TabHost tabhost;
	/**
	 * All formats use the default locale and time zone; dateFormatDataBase (yyyy-MM-dd HH:mm:ss)
	 * is the format of every date exchanged with the server.
	 */
	private SimpleDateFormat dateFormatDataBase, dateFormatDisplay, dateFormatHourDisplay, dateFormatDateDisplay, dateFormatDateDataBase, dateFormatDisplayDayExt;

	/**
	 * Block bounds exactly as received in the extras; dataInicio also goes back to the caller in
	 * finishActivity.
	 */
	String dataInicio, dataFim, descricao;

	/**
	 * Filled by getRoomBlockDetails; a row that carries both ids lands in both listPreReservations
	 * and listReservations. listStartDates holds the HH:mm starts of the block's slots for the add
	 * screen.
	 */
	ArrayList<Reservation> listReservations, listPreReservations, listEntries;
	ArrayList<String> listStartDates;

	private ArrayList<TipoFiltros> allFilters;
	/**
	 * Filter state keyed by filter name ("presencas", "entrada"): the options offered, which
	 * option ids are currently allowed, and a select-all flag per key.
	 */
	private HashMap<String, List<Filtro>>dynamicFilterKeys;
	private HashMap<String, HashMap<Integer, Boolean>>dynamicFilter;
	private HashMap<String, Boolean>dynamicSelectAll;

	/**
	 * Header buttons: select-all drives the per-row selection flag, check-all drives the presence
	 * confirmation.
	 */
	private Button buttonSelectAll, buttonCheckAllAsPresent;

	/**
	 * Toggle states of the two header buttons; each click passes the negation of the stored value.
	 */
	private Boolean buttonSelectAllChecked = false, buttonCheckAllAsPresentChecked = false;

	/**
	 * setupTabhost stays true until the first successful load builds the tabs; later loads only
	 * retitle them. hasPreReservationTab records whether tab index 0 is the pre-reservation tab.
	 */
	private boolean setupTabhost = true;
	private boolean hasPreReservationTab = false;

	/**
	 * Tag of the tab whose adapter sits in listReserves: tag1 pre-reservations, tag2 reservations,
	 * tag3 entries. Most bulk actions pick their adapter from this value.
	 */
	String selectedTab = "tag1";

	private ListView listReserves;

	/**
	 * Token renewal subject, looked up each time a request meets a non-2xx body status; this
	 * activity registers on it before asking for a new token.
	 */
	private Subject mAccessTokenUtilities;

	/**
	 * Set just before the search text is cleared from code, so afterTextChanged filters at once
	 * instead of starting the debounce.
	 */
	boolean statusSearchCanceled = false;

	/**
	 * modoPreReserva starts at 1 and is overwritten by the server value on each load; with 1 the
	 * pre-reservation tab exists even when empty. The three counts are list sizes after the last
	 * load and feed the tab titles.
	 */
	int modoPreReserva = 1;
	int preReserves, reserves, entries;

	private Handler searchHandler = new Handler();
	/**
	 * Debounced search: resetDisconnectTimer reposts this runnable, so filter runs one second
	 * after the last keystroke.
	 */
	private Runnable searchCallback = new Runnable()
	{

		@Override
		public void run() {
			filter();
		}
	};



	/**
	 * Must run before anything touches views, formats or preferences: onCreate calls it before
	 * configFilters and before the first request, which needs both prefs and progressDialog.
	 */
	private void importarAssets()
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.wait_please_label));
		BarraPrincipal = (LinearLayout) findViewById(R.id.BarraPrincipal);

		textViewDuration = (TextView) findViewById(R.id.textViewDuration);
		textViewLocation = (TextView) findViewById(R.id.textViewLocation);
		textViewDate = (TextView) findViewById(R.id.textViewDate);
		textViewLotacao = (TextView) findViewById(R.id.textViewLotacao);

		inputSearch = (EditText) findViewById(R.id.inputSearch);
		buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
		relativeLayoutSearch = (RelativeLayout) findViewById(R.id.relativeLayoutSearch);
		tabhost = (TabHost) findViewById(R.id.tabHost2);
		listReserves = (ListView) findViewById(R.id.listReserves);
		// Same preferences file every request reads for accessToken and numFuncionario.
		prefs =  getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

		dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd");
		dateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		dateFormatDateDisplay = new SimpleDateFormat("EEEE, dd-MM-yyyy");
		dateFormatHourDisplay = new SimpleDateFormat("HH:mm");
		// Day, month name and year with literal 'de' separators; the month name follows the
		// default locale.
		dateFormatDisplayDayExt = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");

		buttonSelectAll = (Button) findViewById(R.id.buttonSelectAll);


		// Arrow icon sized to 12 dp via dp2px; the label is set only on the first toggle.
		LayoutUtilities.setLeftDrawable(this, buttonSelectAll, R.drawable.down_arrow, LayoutUtilities.dp2px(this, 12));
		
		buttonSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changebuttonSelectAll(!buttonSelectAllChecked);
			}
		});

		// Starts with the default label from the layout until checkIfCanCheck or a toggle sets it.
		buttonCheckAllAsPresent = (Button) findViewById(R.id.buttonCheckAllAsPresent);
		buttonCheckAllAsPresent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changebuttonCheckAllAsPresent(!buttonCheckAllAsPresentChecked);
			}
		});
	}

	/**
	 * Sets the check-all state, label and icon, then opens the presence confirmation with the new
	 * state as value. The label names the action the next click performs, so the checked state
	 * shows "not present". The adapter lookup only guards against no list being loaded yet;
	 * changePresentStatus repeats the same lookup.
	 */
	private void changebuttonCheckAllAsPresent(Boolean buttonToChange)
	{
		buttonCheckAllAsPresentChecked = buttonToChange;
		if(buttonToChange){
			buttonCheckAllAsPresent.setText(getString(R.string.check_as_not_present_small));
			LayoutUtilities.setLeftDrawable(this, buttonCheckAllAsPresent, R.drawable.exercise_not_completed_ss, LayoutUtilities.dp2px(this, 12));
		}else{
			buttonCheckAllAsPresent.setText(getString(R.string.check_as_present_small));
			LayoutUtilities.setLeftDrawable(this, buttonCheckAllAsPresent, R.drawable.check_2, LayoutUtilities.dp2px(this, 12));
		}


		CustomAdapter currentAdapterRefresh = null;
		if(selectedTab.equals("tag1")){
			currentAdapterRefresh = customAdapterPreReserves;
		}else if(selectedTab.equals("tag2")){
			currentAdapterRefresh = customAdapterReserves;
		}
		else if(selectedTab.equals("tag3")){
			currentAdapterRefresh = customAdapterEntries;
		}

		// all is false, so changePresentStatus targets the selected rows, or every visible row
		// when none is selected.
		if(currentAdapterRefresh != null)
			changePresentStatus(buttonCheckAllAsPresentChecked, false);
	}

	/**
	 * Selection toggle: writes the new state into sendNotification of every row currently visible
	 * in the active tab, then redraws so the row checkboxes follow. Rows hidden by the search or
	 * filters keep their previous flag.
	 */
	private void changebuttonSelectAll(Boolean buttonToChange)
	{
		buttonSelectAllChecked = buttonToChange;
		if(buttonToChange){
			// The label again names what the next click will do.
			buttonSelectAll.setText(getString(R.string.remove_selected));
		}else{
			buttonSelectAll.setText(getString(R.string.select_all_label));
		}

		CustomAdapter currentAdapterRefresh = null;
		if(selectedTab.equals("tag1")){
			currentAdapterRefresh = customAdapterPreReserves;
		}else if(selectedTab.equals("tag2")){
			currentAdapterRefresh = customAdapterReserves;
		}else if(selectedTab.equals("tag3")){
			currentAdapterRefresh = customAdapterEntries;
		}
		if(currentAdapterRefresh != null ){
			Iterator<Reservation> it = currentAdapterRefresh.getItems().iterator();
			while(it.hasNext()){
				Reservation reserved = it.next();
				reserved.sendNotification = buttonSelectAllChecked;
			}
			currentAdapterRefresh.notifyDataSetChanged();
		}
	}

	/**
	 * Recomputes the check-all button for the shown tab, then refreshes the menu. The button
	 * appears only on the reservations tab, where it turns checked when every visible row has
	 * confirmadoPorProf 1. Example: 5 rows with 5 confirmed gives checked, 4 of 5 gives unchecked,
	 * and an empty list gives 0 == 0, so checked.
	 */
	public void checkIfCanCheck()
	{
		// Reads the TabHost's own tag, while the adapter below is chosen from selectedTab; the two
		// agree once the tab listener has run.
		if (tabhost.getCurrentTabTag().equals("tag2")) {
			buttonCheckAllAsPresent.setVisibility(View.VISIBLE);

			CustomAdapter currentAdapterRefresh = null;
			if(selectedTab.equals("tag1")){
				currentAdapterRefresh = customAdapterPreReserves;
			}else if(selectedTab.equals("tag2")){
				currentAdapterRefresh = customAdapterReserves;
			}
			else if(selectedTab.equals("tag3")){
				currentAdapterRefresh = customAdapterEntries;
			}
			int contReservesPresent = 0;
			Iterator<Reservation> it = currentAdapterRefresh.getItems().iterator();
			while(it.hasNext()){
				Reservation reserved = it.next();
				if(reserved.confirmadoPorProf == 1){
					contReservesPresent++;
				}
			}

			// Counts the visible rows only, since getItems returns the filtered list.
			if(currentAdapterRefresh.getItems().size() == contReservesPresent){
				buttonCheckAllAsPresentChecked = true;
			}else{
				buttonCheckAllAsPresentChecked = false;
			}

			if(buttonCheckAllAsPresentChecked){
				buttonCheckAllAsPresent.setText(getString(R.string.check_as_not_present_small));
				LayoutUtilities.setLeftDrawable(this, buttonCheckAllAsPresent, R.drawable.exercise_not_completed_ss, LayoutUtilities.dp2px(this, 12));
			}else{
				buttonCheckAllAsPresent.setText(getString(R.string.check_as_present_small));
				LayoutUtilities.setLeftDrawable(this, buttonCheckAllAsPresent, R.drawable.check_2, LayoutUtilities.dp2px(this, 12));
			}
		} else {
			buttonCheckAllAsPresent.setVisibility(View.GONE);
		}

		// Makes onCreateOptionsMenu run again so the per-tab menu items follow the current tab.
		this.invalidateOptionsMenu();
	}

	/**
	 * Builds or retitles the tabs, then recreates the three adapters from the freshly loaded
	 * lists; called after each successful load. The first call creates the tabs and their
	 * listener, and the tab set is fixed from then on, so a block whose first load had no entries
	 * gets no entries tab on later loads.
	 */
	private void setTabhostAndAdapter()
	{
		boolean firstSetup = setupTabhost;
		if(setupTabhost){
			tabhost.setup();
			// Example: modoPreReserva 0 with 3 pre-reservations still gets the tab; modoPreReserva
			// 0 with none drops it and the screen starts on the reservations tab.
			if(modoPreReserva == 1 || preReserves != 0){
				hasPreReservationTab = true;
				TabHost.TabSpec tabSpecPre = tabhost.newTabSpec("tag1");
				tabSpecPre.setContent(R.id.tab1);
				tabSpecPre.setIndicator(String.format(getString(R.string.virtualGymgymreservationsblockdetails_1), preReserves));
				tabhost.addTab(tabSpecPre);
			}else{
				// Without a pre-reservation tab the first tab added is tag2, so selectedTab must
				// match it before setAdapter runs.
				selectedTab = "tag2";
			}
			TabHost.TabSpec tabSpecRes = tabhost.newTabSpec("tag2");
			tabSpecRes.setContent(R.id.tab2); // listViewReservas
			tabSpecRes.setIndicator(String.format(getString(R.string.virtualGymgymreservationsblockdetails_2), reserves));
			tabhost.addTab(tabSpecRes);


			// The entries tab reuses the tab2 content view; every tab only shows listReserves,
			// whose adapter setAdapter swaps.
			if(entries != 0){
				TabHost.TabSpec tabSpecEntries = tabhost.newTabSpec("tag3");
				tabSpecEntries.setContent(R.id.tab2); // listViewReservas
				tabSpecEntries.setIndicator(String.format(getString(R.string.virtualGymgymreservationsblockdetails_3), entries));
				tabhost.addTab(tabSpecEntries);
			}

			tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
			{
				@Override
				public void onTabChanged(String tabId) {
					// Switching tabs clears the selection (button state here, row flags in
					// setAdapter) and the search text; statusSearchCanceled makes that clear
					// filter at once.
					changebuttonSelectAll(false);
					if(tabId.equals("tag1")){
						selectedTab = "tag1";

					}
					else if(tabId.equals("tag2")){
						selectedTab = "tag2";
					}
					else if(tabId.equals("tag3")){
						selectedTab = "tag3";
					}
					setAdapter();
					statusSearchCanceled = true;
					inputSearch.setText("");
					hideKeyboard();
					checkIfCanCheck();
				}
			});



			// From here on, reloads take the else branch and only update titles.
			setupTabhost = false;
		}else{
			// Tabs are found by position. With the pre-reservation tab present, index 0 is
			// pre-reservations and index 1 is reservations; without it, index 0 is reservations.
			// This follows whether the pre-reservation tab was built.
			if(hasPreReservationTab){
				((TextView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setText(
						String.format(getString(R.string.virtualGymgymreservationsblockdetails_1), preReserves));
				((TextView) tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setText(
						String.format(getString(R.string.virtualGymgymreservationsblockdetails_2), reserves));
			}else{
				((TextView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setText(
						String.format(getString(R.string.virtualGymgymreservationsblockdetails_2), reserves));
			}
		}

		// New adapters copy the lists as they are now, so they start unfiltered whatever the
		// search text or filter dialog holds.
		customAdapterPreReserves = new CustomAdapter(1);
		customAdapterReserves = new CustomAdapter(2);
		customAdapterEntries = new CustomAdapter(3);
		setAdapter();
		// Run after the adapters exist, since checkIfCanCheck iterates the current adapter.
		checkIfCanCheck();

		// Refresh only clears the search; the flag makes afterTextChanged filter at once with
		// empty text, which still applies the filter dialog's choices. setOnClickListener replaces
		// the listener, so setting it on each load is harmless.
		buttonRefresh.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Realiza novamente a pesquisa
				statusSearchCanceled = true;
				inputSearch.setText("");
				hideKeyboard();
			}
		});

		// Only on the first setup: addTextChangedListener adds rather than replaces, so adding it
		// on each reload would stack watchers and filter once per watcher.
		if(firstSetup) inputSearch.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s)
			{
				// A code-driven clear filters now and drops any pending debounced run; typed text
				// restarts the one-second timer.
				if(statusSearchCanceled)
				{
					filter();
                    stopDisconnectTimer();
				}
				else
				{
                    resetDisconnectTimer();
				}
				// Reset after every change so only the change that follows the flag is treated as
				// code-driven.
				statusSearchCanceled = false;
			}
		});
	}


	/**
	 * Clears the selection flag on the rows of all three lists, then attaches the adapter for
	 * selectedTab. The lists must already exist; getRoomBlockDetails creates them before any tab
	 * or listener is built.
	 */
	private void setAdapter()
	{
		Iterator<Reservation> it = listPreReservations.iterator();
		while(it.hasNext()){
			Reservation r = it.next();
			r.sendNotification = false;
		}
		it = listReservations.iterator();
		while(it.hasNext()){
			Reservation r = it.next();
			r.sendNotification = false;
		}
		it = listEntries.iterator();
		while(it.hasNext()){
			Reservation r = it.next();
			r.sendNotification = false;
		}
		if(selectedTab.equals("tag1")){
			listReserves.setAdapter(customAdapterPreReserves);
		}else if(selectedTab.equals("tag2")){
			listReserves.setAdapter(customAdapterReserves);
		}else if(selectedTab.equals("tag3")){
			listReserves.setAdapter(customAdapterEntries);
		}
	}

    /**
     * Removing first keeps only the last keystroke's run pending.
     */
    public void resetDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }

    public void stopDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
    }

    /**
     * With no focused view, getCurrentFocus returns null and the call throws; the catch swallows
     * it and the keyboard stays as it is.
     */
    private void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        try {
            if(inputManager.isAcceptingText()){
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	
	/**
	 * Creates fresh filter state with every option allowed: presence (type 1, active) and entry
	 * (type 2, inactive). In both, option id 1 is the positive case (present, with entry) and id 2
	 * the negative one, matching the keys CustomAdapter.filter reads.
	 */
	public void configFilters(){
		allFilters = new ArrayList<TipoFiltros>();
		TipoFiltros filtro = null;
		List<Filtro> liFiltrosStatusRes;
		
		
		filtro = new TipoFiltros(1, getString(R.string.presencas),"presencas","null");
		filtro.active = true;
		allFilters.add(filtro);
		
		liFiltrosStatusRes = new ArrayList<Filtro>();
		liFiltrosStatusRes.add(new Filtro(1, getString(R.string.presentes), true));
		liFiltrosStatusRes.add(new Filtro(2, getString(R.string.ausentes), true));

		dynamicFilterKeys = new HashMap<String, List<Filtro>>();
		dynamicFilterKeys.put("presencas", liFiltrosStatusRes);

		
		dynamicFilter = new HashMap<String, HashMap<Integer, Boolean>>();
		HashMap<Integer, Boolean> membersFilter;
		
		// Filtro presencas
		membersFilter = new HashMap<Integer, Boolean>();
		// Both presence options start allowed, so the filter keeps every row until the dialog
		// changes them.
		membersFilter.put(1, (Boolean) true);
		membersFilter.put(2, (Boolean) true);
		dynamicFilter.put("presencas", membersFilter);

		dynamicSelectAll = new HashMap<String, Boolean>();
		dynamicSelectAll.put("presencas", true);


		filtro = new TipoFiltros(2, getString(R.string.entradas),"entrada","null");
		filtro.active = false;
		allFilters.add(filtro);

		liFiltrosStatusRes = new ArrayList<Filtro>();
		liFiltrosStatusRes.add(new Filtro(1, getString(R.string.com_entradas), true));
		liFiltrosStatusRes.add(new Filtro(2, getString(R.string.sem_entradas), true));

		dynamicFilterKeys.put("entrada", liFiltrosStatusRes);

		// Filtro entradas
		membersFilter = new HashMap<Integer, Boolean>();
		membersFilter.put(1, (Boolean) true);
		membersFilter.put(2, (Boolean) true);
		dynamicFilter.put("entrada", membersFilter);

		dynamicSelectAll.put("entrada", true);
	}

    /**
     * Filters only the adapter of the current tab; the others keep whatever filtered list they
     * last had.
     */
    private void filter() {
        // Filter from the list adapter
        if(selectedTab.equals("tag1")){
            customAdapterPreReserves.filter(inputSearch.getText().toString());
        }else if(selectedTab.equals("tag2")){
            customAdapterReserves.filter(inputSearch.getText().toString());
        }else if(selectedTab.equals("tag3")){
            customAdapterEntries.filter(inputSearch.getText().toString());
        }
    }


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details_group_class);

		// The mask keeps the size bits; large and extra-large screens lock to landscape, smaller
		// ones to portrait.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			// on a large screen device ...
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		importarAssets();
		
		// Filter state must exist before any adapter filters.
		configFilters();

		Bundle bundle = getIntent().getExtras();
		// Without extras nothing is requested: the lists stay null and no tabs are built.
		if(bundle != null)
		{
			dataInicio = bundle.getString("dataInicio");
			dataFim = bundle.getString("dataFim");
			fk_idGinasio = bundle.getInt("fk_idGinasio");
			maxLotation = bundle.getInt("maxLotation");
			idTiposReserva = bundle.getInt("idTiposReserva");
			descricao = bundle.getString("descricao");

			// lotacao and totalReservas only set the limit for multiple guests; maxLotation is the
			// capacity shown in the header.
			lotacao = bundle.getInt("lotacao");
			totalReservas = bundle.getInt("totalReservas");

			setBarraPrincipal();

			// Header first, then the network load, which shows the busy dialog.
			getRoomBlockDetails();
		}


		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.virtualGymgymreservationsblockdetails_4);
	}

	/**
	 * Fills the header from the block bounds. Example: a start at 10:00:00 and an end at 11:30:00
	 * show "10:00 - 11:30". A parse failure leaves the duration and date lines untouched but still
	 * sets location and capacity.
	 */
	private void setBarraPrincipal()
	{
		try
		{
			String startHour = dateFormatHourDisplay.format(dateFormatDataBase.parse(dataInicio));
			String endHour = dateFormatHourDisplay.format(dateFormatDataBase.parse(dataFim));

			// The date line is taken from dataFim, not dataInicio.
			String dateStr = dateFormatDisplayDayExt.format(dateFormatDataBase.parse(dataFim));

			textViewDuration.setText(startHour+" - "+endHour);
			textViewDate.setText(dateStr);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		textViewLocation.setText(descricao);
		textViewLotacao.setText(String.format(getString(R.string.virtualGymgymreservationsblockdetails_5), maxLotation));
	}


	/**
	 * Runs again on every invalidateOptionsMenu. Guest, multiple-guest and presence items show on
	 * tag2 and hide on tag1; tag3 only hides the add item and leaves the rest as inflated. Any
	 * exception leaves the remaining items as already set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.group_classes_manage_menu, menu);

		try{
			if(tabhost != null){
				menu.findItem(R.id.showAddReservation).setVisible(true);

				menu.findItem(R.id.action_filter).setVisible(true);

				if (tabhost.getCurrentTabTag().equals("tag1")) {
					menu.findItem(R.id.itemAddGuest).setVisible(false);
					menu.findItem(R.id.itemAddMultipleGuest).setVisible(false);
					menu.findItem(R.id.checkAsPresent).setVisible(false);
					menu.findItem(R.id.checkAsNotPresent).setVisible(false);
				} else if (tabhost.getCurrentTabTag().equals("tag2")) {
					menu.findItem(R.id.itemAddGuest).setVisible(true);
					menu.findItem(R.id.itemAddMultipleGuest).setVisible(true);
					menu.findItem(R.id.checkAsPresent).setVisible(true);
					menu.findItem(R.id.checkAsNotPresent).setVisible(true);
				}
				if(tabhost.getCurrentTabTag().equals("tag3")){
					menu.findItem(R.id.showAddReservation).setVisible(false);
				}

			}

		}catch(Exception e){}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Hadle presses on the action bar items
		Boolean itemList = false;
		Boolean itemGuest = true;
		
		// Order of bar items
		if (item.getItemId() == android.R.id.home)
		{
			// Home and back both leave through finishActivity, so the result code is the same
			// either way.
			finishActivity();
			return true;
		}
		else if (item.getItemId() == R.id.itemAddGuest)
		{
			showAddReservationsDialog(itemGuest);
			return true;
		}
		else if (item.getItemId() == R.id.itemAdd)
		{
			showAddReservationsDialog(itemList);
			return true;
		}
		else if (item.getItemId() == R.id.itemAddMultipleGuest)
		{
			showAddReservationsDialog(itemGuest, true);
			return true;
		}
		else if(item.getItemId() == R.id.action_search)
		{
			// Toggles the search bar only; its text is kept.
			if(relativeLayoutSearch.getVisibility()==View.VISIBLE){
				relativeLayoutSearch.setVisibility(View.GONE);
			}else{
				relativeLayoutSearch.setVisibility(View.VISIBLE);
			}
		}else if(item.getItemId() == R.id.sendSms){
			sendNotificationByType(1);
		}
		else if(item.getItemId() == R.id.sendEmail){
			sendNotificationByType(2);
		}
		else if(item.getItemId() == R.id.sendNotification){
			sendNotificationByType(3);
		}
		else if(item.getItemId() == R.id.checkAsPresent){
			// Both presence items confirm first, then act on the selected rows, or every visible
			// row when none is selected.
			changePresentStatus(true, false);
		}else if(item.getItemId() == R.id.checkAsNotPresent){
			changePresentStatus(false, false);
		}
		else if (item.getItemId() == R.id.action_filter)
		{
			// The dialog receives the live filter maps and lists; on confirm, confirmInterface
			// re-runs filter, which reads the maps again.
			DinamicFilterDialog newDinamicFilterDialog = new DinamicFilterDialog(confirmInterface, this, dynamicFilterKeys, dynamicFilter, allFilters);
			newDinamicFilterDialog.showFilterDialog();
		}

		// Only home and the add items return early; the rest fall through to the superclass call.
		return super.onOptionsItemSelected(item);
	}
	DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {

		@Override
		public void confirm() {
			filter();

		}
	};

	@Override
	public void onBackPressed()
	{
		finishActivity();
	}

	/**
	 * Default tells the caller no reload is needed; set to RELOAD after a confirmed
	 * pre-reservation, a deletion, or result 2001 from the add screen.
	 */
	int activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_NO_RELOAD;

	private void finishActivity()
	{
		Intent intent = new Intent();
		intent.putExtra("dataInicio", dataInicio);
		setResult(activityResult, intent);

		finish();
	}

	int fk_idGinasio, idTiposReserva, maxLotation, lotacao, totalReservas;


	/**
	 * Loads the block and rebuilds lists, tabs and adapters. The lists are created once and
	 * cleared afterwards, so any adapter built earlier keeps its own copies. The body carries the
	 * block bounds, gym, reservation type and the staff number saved in preferences.
	 */
	private void getRoomBlockDetails()
	{
		if(listPreReservations == null)
		{
			listPreReservations = new ArrayList<Reservation>();
		}
		else
			listPreReservations.clear();
		if(listReservations == null)
		{
			listReservations = new ArrayList<Reservation>();
		}
		else
			listReservations.clear();
		if(listEntries == null)
		{
			listEntries = new ArrayList<Reservation>();
		}
		else
			listEntries.clear();
		if(listStartDates == null)
			listStartDates = new ArrayList<String>();
		else
			listStartDates.clear();

		// Dismissed at the top of both callbacks; a successful reload from another action reuses
		// it.
		progressDialog.show();

		JSONObject obj = new JSONObject();

		try
		{
			obj.put("dataInicio", dataInicio);
			obj.put("dataFim", dataFim);

			obj.put("fk_idGinasio", fk_idGinasio);
			obj.put("fk_idTiposReserva", idTiposReserva);
			// An absent staff number is sent as an empty string.
			obj.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario",""));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		StringEntity entity = null;
		entity = new StringEntity(obj.toString(), "UTF-8");

		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		// The token is re-read for each request so a renewed token is picked up when the call is
		// replayed.
		RestClient.currentToken = prefs.getString("accessToken", "accessToken");
		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=getRoomBlockDetails", entity, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				progressDialog.dismiss();

				String myResponse = "";
				try {
					myResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				try{
					JSONObject res = new JSONObject(myResponse);
					// A body status outside 200–299 is taken as an expired token: replay code 1
					// makes onTokenChange call this method again once a new token exists. A body
					// that is not JSON falls through, fails again below and ends in the generic
					// error dialog.
					if(res.has("status") && (res.getInt("status") < 200 || res.getInt("status") > 299)){
						// Token invalido: gerar novo e repetir o pedido
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
						requestToReload = 1;
						((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
						return;
					}
				}catch(JSONException e){
					e.printStackTrace();
				}

				
				try
				{
					JSONObject res = new JSONObject(myResponse);
					// The flag is read as text and parsed; a missing or non-numeric value throws
					// into the outer catch and shows the communication error.
					if(Integer.parseInt(res.getString("successGetRoomBlockDetails")) == 1)
					{
						Reservation reservation = null;
						JSONArray reservas = new JSONArray();

						if(res.has("getRoomBlockDetails")){
							JSONObject details = res.getJSONObject("getRoomBlockDetails");
							// getInt throws when the details object lacks modoPreReserva, which
							// aborts the load.
							modoPreReserva = details.getInt("modoPreReserva");
							if(details.has("reservations")){
								reservas = details.getJSONArray("reservations");
							}

						}

						// Each row is routed by its two ids: a non-zero pre id adds a
						// pre-reservation, a non-zero reservation id adds a reservation, both may
						// hold at once, and both zero make an entry-only row. A JSONException on
						// any row aborts the whole load into the outer catch.
						for(int i = 0; i < reservas.length();i++){
							JSONObject object 		= reservas.getJSONObject(i);
							int numIdPreReservasTipoHorario = object.getInt("idPreReservasTipoHorario");
							int numIdReservasTipoHorario = object.getInt("idReservasTipoHorario");



							Date dateReg = null;
							Date dateReserva = null;
							Date dateFimReserva = null;
							// A ParseException skips only this row; the counts are taken from the
							// lists afterwards.
							try
							{
								dateReg = dateFormatDataBase.parse(object.getString("data_registo"));
								dateReserva = dateFormatDataBase.parse(object.getString("data_reserva"));
								dateFimReserva = dateFormatDataBase.parse(object.getString("dataFimReserva"));

								if(dateReserva != null && dateFimReserva != null)
								{
									// get duration
									int duration = (int)((dateFimReserva.getTime() - dateReserva.getTime()) / (60 * 1000));

									GregorianCalendar start = new GregorianCalendar();
									start.setTime(dateReserva);

									GregorianCalendar end = new GregorianCalendar();
									end.setTime(dateFimReserva);

									GregorianCalendar startRegist = new GregorianCalendar();
									startRegist.setTime(dateReg);

									if(numIdPreReservasTipoHorario != 0){
										reservation = new Reservation(start, end, duration, 0, 0, 0);
										reservation.definitive = false;
										reservation.id = numIdPreReservasTipoHorario;
										reservation.fk_numSocio = object.getInt("fk_numSocio");
										reservation.nome = object.getString("nome");
										reservation.dataBloqueioPreReservasMobile = object.getString("dataBloqueioPreReservasMobile");
										reservation.email = object.getString("email");
										reservation.numeroTelemovel = object.getString("numeroTelemovel");
										reservation.hasApp = object.getString("hasApp");
										if(object.has("observacoes")) reservation.obs = object.getString("observacoes");
										if(object.has("origem")) reservation.origin = object.getString("origem");
										// An empty funcionarioAtribuidor stays unset, so getView
										// hides the by-line.
										if(object.has("funcionarioAtribuidor") && !object.getString("funcionarioAtribuidor").equals(""))
											reservation.funcionarioAtribuidor = object.getString("funcionarioAtribuidor");
										if(object.has("hasEntry")){
											if(object.getInt("hasEntry") == 1){
												reservation.hasEntry = true;
											}
										}
										// The literal text "null" from the server is kept out of
										// entryDate.
										if(object.has("entryDate")) if(!object.getString("entryDate").equals("null")) reservation.entryDate = object.getString("entryDate");
										
										// Parsed from text; getView and the filters treat 1 as
										// present and 0 as absent.
										reservation.confirmadoPorProf = Integer.parseInt(object.getString("confirmadoPorProf"));
										
										reservation.regist = startRegist;
										listPreReservations.add(reservation);
									}


									if(numIdReservasTipoHorario != 0){
										reservation = new Reservation(start, end, duration, 0, 0, 0);
										// definitive marks rows that show the presence checkbox
										// and delete with modoReserva 2.
										reservation.definitive = true;
										reservation.id = numIdReservasTipoHorario;
										reservation.fk_numSocio = object.getInt("fk_numSocio");
										reservation.nome = object.getString("nome");
										reservation.dataBloqueioPreReservasMobile = object.getString("dataBloqueioPreReservasMobile");
										reservation.email = object.getString("email");
										reservation.numeroTelemovel = object.getString("numeroTelemovel");
										reservation.hasApp = object.getString("hasApp");
										if(object.has("observacoes")) reservation.obs = object.getString("observacoes");
										if(object.has("origem")) reservation.origin = object.getString("origem");
										if(object.has("funcionarioAtribuidor") && !object.getString("funcionarioAtribuidor").equals(""))
											reservation.funcionarioAtribuidor = object.getString("funcionarioAtribuidor");
										if(object.has("hasEntry")){
											if(object.getInt("hasEntry") == 1){
												reservation.hasEntry = true;
											}
										}
										if(object.has("entryDate")) if(!object.getString("entryDate").equals("null")) reservation.entryDate = object.getString("entryDate");

										reservation.confirmadoPorProf = Integer.parseInt(object.getString("confirmadoPorProf"));
										reservation.regist = startRegist;
										listReservations.add(reservation);
									}
									
									if(numIdReservasTipoHorario == 0 && numIdPreReservasTipoHorario == 0){
										reservation = new Reservation(start, end, duration, 0, 0, 0);
										reservation.entrie = true;
										// Both ids are zero here, so an entry row's id is 0.
										reservation.id = numIdReservasTipoHorario;
										reservation.fk_numSocio = object.getInt("fk_numSocio");
										reservation.nome = object.getString("nome");
										reservation.dataBloqueioPreReservasMobile = object.getString("dataBloqueioPreReservasMobile");
										reservation.email = object.getString("email");
										reservation.numeroTelemovel = object.getString("numeroTelemovel");
										reservation.hasApp = object.getString("hasApp");
										if(object.has("observacoes")) reservation.obs = object.getString("observacoes");
										if(object.has("origem")) reservation.origin = object.getString("origem");
										if(object.has("funcionarioAtribuidor") && !object.getString("funcionarioAtribuidor").equals(""))
											reservation.funcionarioAtribuidor = object.getString("funcionarioAtribuidor");
										if(object.has("hasEntry")){
											if(object.getInt("hasEntry") == 1){
												reservation.hasEntry = true;
											}
										}
										if(object.has("entryDate")) if(!object.getString("entryDate").equals("null")) reservation.entryDate = object.getString("entryDate");
										
										reservation.confirmadoPorProf = Integer.parseInt(object.getString("confirmadoPorProf"));
										reservation.regist = startRegist;
										listEntries.add(reservation);
									}
									
								}
							}
							catch (ParseException e)
							{
								e.printStackTrace();
							}
						}
						JSONArray details = new JSONArray();
						if(res.has("getRoomBlockDetails")){
							JSONObject reviews = res.getJSONObject("getRoomBlockDetails");
							if(reviews.has("blockDetails")){
								details = reviews.getJSONArray("blockDetails");
							}
						}

						// Slot starts for the add screen in HH:mm; rows whose start does not parse
						// are skipped without notice.
						for(int o = 0; o < details.length(); o++){
							JSONObject object = details.getJSONObject(o);
							try
							{
								listStartDates.add(dateFormatHourDisplay.format(dateFormatDataBase.parse(object.getString("start"))));
							}catch(Exception e){}
						}

						
						// The counts feed the tab titles and, on the first load only, decide which
						// tabs exist.
						preReserves = listPreReservations.size();
						reserves = listReservations.size();
						entries = listEntries.size();

						setTabhostAndAdapter();
					}
					else
					{
						// A success flag other than 1 shows the server's own title and message.
						showAlertDialogMessage(res.getString("title"), res.getString("message"));
					}
				}
				catch (Exception e) {
					e.printStackTrace();

					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error)
			{
				progressDialog.dismiss();
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
			}
		});
	}

	/**
	 * Posts a definitive reservation (modoReserva 2) for the member, time, option and notes of a
	 * pre-reservation row. Example: inicio "09:30" gets ":00" appended for parsing, and periodo 60
	 * gives an end of 10:30:00 on the same day. The two ignore flags ask the server to skip its
	 * timing and club checks.
	 */
	public void confirmPreReservation(final int numSocio, String data, String inicio, int idOpcoesReserva, int periodo, final String observacoes){
		// Replaces the shared dialog; later dismiss calls act on this new instance.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.wait_please_label));
		progressDialog.show();

		String dataReserva = data + " " + inicio;

		Calendar dataFimCal = Calendar.getInstance();
		try {
			Date datReserva = dateFormatDataBase.parse(dataReserva+":00");
			dataFimCal.setTime(datReserva);
		} catch (ParseException e) {
			return;
		}

		// Calendar.add rolls over midnight, so a late start with a long period ends on the next
		// day.
		dataFimCal.add(Calendar.MINUTE, periodo);
		String dataFim = dateFormatDataBase.format(dataFimCal.getTime());
		JSONObject obj = new JSONObject();
		JSONObject obj2 = new JSONObject();

		try
		{
			obj.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario",""));
			obj.put("fk_numSocio", numSocio);
			obj.put("fk_idGinasio", fk_idGinasio);
			obj.put("ignoreTimingValidation", 1);
			obj.put("ignoreIndicativeOfClub", 1);
			obj.put("modoReserva", 2);
			obj.put("data_reserva", dataReserva);
			obj.put("dataFimReserva", dataFim);
			obj.put("fk_idTiposReserva", idTiposReserva);
			obj.put("fk_idOpcoesReserva", idOpcoesReserva);
			// Null notes are left out of the body.
			if(observacoes != null)
				obj.put("observacoes", observacoes);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		StringEntity entity = null;
		entity = new StringEntity(obj.toString(), "UTF-8");

		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		RestClient.currentToken = prefs.getString("accessToken", "accessToken");
		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=addGenericReservation", entity, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				// called when response HTTP status is "200 OK"
				String myResponse = "";
				try {
					myResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				try
				{
					JSONObject res = new JSONObject(myResponse);

					// The server message is shown whatever the success value, as long as it is a number
					Integer.parseInt(res.getString("successAddGenericReservation"));
					String title = res.getString("title");
					String message = res.getString("message");

					showAlertDialogMessage(title, message);
					progressDialog.dismiss();
					// After any numeric flag the caller is told to reload and the block is fetched
					// again.
					activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD;
					getRoomBlockDetails();
				}
				catch(Exception e)
				{
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));


					progressDialog.dismiss();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error)
			{
				// called when response HTTP status is "4XX" (eg. 401, 403, 404)
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

				progressDialog.dismiss();
			}
		});
	}
	
	/**
	 * Lifts the member's pre-reservation block with a GET carrying only fk_numSocio. On success
	 * the dialog stays up, because getRoomBlockDetails shows it again and dismisses it when the
	 * reload answers. Replay code 6 repeats this call after token renewal.
	 */
	private void desbloquearClienteServico(final Reservation item)
	{
		progressDialog.show();
	
		RequestParams params = new RequestParams();
		params.put("fk_numSocio", item.fk_numSocio);
		
		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		RestClient.currentToken = prefs.getString("accessToken", "accessToken");
		RestClient.get("apiGroupClasses.php?method=removeBlockClientMakePreReservationsToGroupClasses", params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		        // called when response HTTP status is "200 OK"
				String myResponse = "";
				try {
					myResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				try {
					JSONObject res = new JSONObject(myResponse);
					if (res.has("status") && (res.getInt("status") < 200 || res.getInt("status") > 299)) {
						// Token invalido: gerar novo e repetir o pedido
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
						requestToReload = 6;
						itemToReload = item;
						((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try
				{
					JSONObject res = new JSONObject(myResponse);

					// Any value other than 1 dismisses the dialog and shows the server's message.
					if (Integer.valueOf(res.getInt("successRemoveBlockClientMakePreReservationsToGroupClasses")) == 1) {
						getRoomBlockDetails();
					} else {
						progressDialog.dismiss();
						showAlertDialogMessage(res.getString("title"), res.getString("message"));
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					progressDialog.dismiss();
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
				}
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
		        // called when response HTTP status is "4XX" (eg. 401, 403, 404)
		        progressDialog.dismiss();
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
		    }
		});
	}
	
	/**
	 * Sends the row's current confirmadoPorProf for its id; the caller has already changed it in
	 * memory. No busy dialog is shown. On a refusal, an unreadable body or an HTTP failure,
	 * revertConfirmOperation undoes the change locally. Replay code 2 resends it after token
	 * renewal.
	 */
	private void updateConfirmationStatusOfReservation(final Reservation item)
	{
		JSONObject obj = new JSONObject();
		try {
			obj.put("idReservasTipoHorario", item.id);
			obj.put("confirmadoPorProf", item.confirmadoPorProf);
		} catch (JSONException e) {
			e.printStackTrace();
			// Without a body nothing is sent and the in-memory change stays.
			return;
		}
		StringEntity entity = null;
		entity = new StringEntity(obj.toString(), "UTF-8");

		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		RestClient.currentToken = prefs.getString("accessToken", "accessToken");
		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=updateConfirmationStatusOfReservation", entity, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				// called when response HTTP status is "200 OK"
				String myResponse = "";
				try {
					myResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				try{
					JSONObject res = new JSONObject(myResponse);
					if(res.has("status") && (res.getInt("status") < 200 || res.getInt("status") > 299)){
						// Token invalido: gerar novo e repetir o pedido
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
						requestToReload = 2;
						itemToReload = item;
						((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
						return;
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
				
				
				try
				{
					JSONObject res = new JSONObject(myResponse);

					// A refusal reverts the row and shows the server's message in a toast.
					if(Integer.parseInt(res.getString("successUpdateConfirmationStatusOfReservation")) != 1)
					{
						// Mensagem de erro -> Please try again!
						revertConfirmOperation(res.getString("message"), item);
					}
				}catch(Exception e){
					e.printStackTrace();
					// Mensagem de erro -> Please try again!
					revertConfirmOperation(getString(R.string.virtualGymgymreservationsblockdetails_15), item);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error)
			{
				// called when response HTTP status is "4XX" (eg. 401, 403, 404)
				revertConfirmOperation(getString(R.string.virtualGymgymreservationsblockdetails_15), item);
			}
		});
	}
	
	/**
	 * Flips the flag back: 1 becomes 0 and any other value becomes 1. Only the reservations
	 * adapter is redrawn, since the presence checkbox is visible only on definitive rows.
	 */
	public void revertConfirmOperation(String message, Reservation reservation){
		if(reservation.confirmadoPorProf == 1) reservation.confirmadoPorProf = 0;
		else reservation.confirmadoPorProf = 1;
		
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		
		customAdapterReserves.notifyDataSetChanged();
	}
	
	/**
	 * Blocks the member from making pre-reservations for despues days (7, 15 or 30 from the row
	 * menu) and reloads on success. Replay code 4 keeps both the row and the day count.
	 */
	private void bloquearClienteServico(final Reservation item, int despues)
	{
		JSONObject obj = null;
		StringEntity entity = null;

		obj = new JSONObject();

		try
		{
			obj.put("periodInDays", despues);
			obj.put("fk_numSocio", item.fk_numSocio);
			entity = new StringEntity(obj.toString(), "UTF-8");
		}
		catch(Exception e)
		{
			  e.printStackTrace();
		}

		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		RestClient.currentToken = prefs.getString("accessToken", "accessToken");
		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClasses.php?method=blockClientMakePreReservationsToGroupClasses", entity, new AsyncHttpResponseHandler()
		{
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] response)
		    {
			// The dialog is dismissed first; a successful reload shows it again.
			progressDialog.dismiss();

			String myResponse = "";
			try {
				myResponse = new String(response, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				JSONObject res = new JSONObject(myResponse);
				if (res.has("status") && (res.getInt("status") < 200 || res.getInt("status") > 299)) {
					// Token invalido: gerar novo e repetir o pedido
					mAccessTokenUtilities = AccessTokenUtilities.getInstance();
					mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
					requestToReload = 4;
					itemToReload = item;
					durationToReload = despues;
					((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

				try
				{
					JSONObject res = new JSONObject(myResponse);

					// Success reloads the block, so the row shows its new block date.
					if(Integer.parseInt(res.getString("successBlockClientMakePreReservationsToGroupClasses")) == 1)
					{
						getRoomBlockDetails();
					}
					else
					{
						showAlertDialogMessage(res.getString("title"), res.getString("message"));
					}
				}
				catch(Exception e1)
				{
					e1.printStackTrace();

					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

				}
		    }
			
			@Override
		    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error)
		    {
		        // called when response HTTP status is "4XX" (eg. 401, 403, 404)
				
				progressDialog.dismiss();
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
			}
		});
	}
	
	/**
	 * Asks before deleting; the message differs for definitive and pre-reservation rows and names
	 * the member number.
	 */
	public void deleteReservation(final Reservation item)
	{
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		if (item.definitive)
			builder1.setMessage(String.format(getApplicationContext().getString(R.string.CustomListViewUserReserveAdapter_8), String.valueOf(item.fk_numSocio)));
		else
			builder1.setMessage(String.format(getApplicationContext().getString(R.string.CustomListViewUserReserveAdapter_9), String.valueOf(item.fk_numSocio)));

		builder1.setCancelable(true);
		builder1.setPositiveButton(getApplicationContext().getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				deleteReservationAux(item);
			}
		});
		builder1.setNegativeButton(getApplicationContext().getString(R.string.no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		AlertDialog alert11 = builder1.create();
		alert11.show();
	}

	/**
	 * Posts the row id inside reservationData, with modoReserva 2 for definitive rows and 1 for
	 * pre-reservations. On success the caller is told to reload and the block is fetched again.
	 * Replay code 5 goes back through deleteReservation, so the confirmation dialog shows again
	 * before the retry.
	 */
	public void deleteReservationAux(final Reservation item)
	{
		JSONObject obj = null;
		StringEntity entity = null;

		obj = new JSONObject();

		try
		{
			JSONObject reservationData = new JSONObject();
			reservationData.put("id", item.id);
			obj.put("reservationData", reservationData);
			if(item.definitive)
				obj.put("modoReserva", 2);
			else
				obj.put("modoReserva", 1);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		entity = new StringEntity(obj.toString(), "UTF-8");

		// On success the dialog is left up for getRoomBlockDetails, which dismisses it when the
		// reload answers.
		progressDialog.show();
		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		RestClient.currentToken = prefs.getString("accessToken", "accessToken");
		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=deleteRoomReservation", entity, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				// called when response HTTP status is "200 OK"
				String myResponse = "";
				try {
					myResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				try{
					JSONObject res = new JSONObject(myResponse);
					if(res.has("status") && (res.getInt("status") < 200 || res.getInt("status") > 299)){
						// Token invalido: gerar novo e repetir o pedido
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
						requestToReload = 5;
						itemToReload = item;
						((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
						return;
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
				
				
				
				try
				{
					JSONObject res = new JSONObject(myResponse);

					if(Integer.parseInt(res.getString("successDeleteRoomReservation")) == 1)
					{

							activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD;
							getRoomBlockDetails();

					}
					else
					{
						String title = res.getString("title");
						String message = res.getString("message");

						showAlertDialogMessage(title, message);
						progressDialog.dismiss();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();

					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
					progressDialog.dismiss();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error)
			{
				// called when response HTTP status is "4XX" (eg. 401, 403, 404)
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

				progressDialog.dismiss();
			}
		});
	}


	/**
	 * Opens the add screen without multiple-guest mode.
	 */
	public void showAddReservationsDialog(Boolean itemList){
		showAddReservationsDialog(itemList, false);
	}

	/**
	 * Starts the add screen with request code 2000; onActivityResult reloads only when it answers
	 * 2001. Any tab other than tag2 is reported as tag1. For multiple reservations the maximum is
	 * capacity minus bookings from the extras, e.g. lotacao 20 and totalReservas 14 allow 6;
	 * reloads do not refresh these two values.
	 */
	public void showAddReservationsDialog(Boolean itemList, Boolean multipleReservation){
		Intent cancelarDia = new Intent(getApplicationContext(),AddReservationActivity.class);
		if(tabhost.getCurrentTabTag().equals("tag1")){
			cancelarDia.putExtra("getSupportActionBarName", getString(R.string.add_reservation_menu_title_2));
		}else if(tabhost.getCurrentTabTag().equals("tag2")){
			cancelarDia.putExtra("getSupportActionBarName", getString(R.string.add_reservation_menu_title));
		}

		cancelarDia.putExtra("type", "GENERICRESERVES");

		String dateText = "";
		try {
			// A parse failure sends an empty date text.
			dateText = dateFormatDateDisplay.format(dateFormatDataBase.parse(dataInicio));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		cancelarDia.putExtra("data", dateText);
		cancelarDia.putExtra("guest", itemList);
		cancelarDia.putExtra("listStartDates", listStartDates);
		cancelarDia.putExtra("dataInicio", dataInicio);
		cancelarDia.putExtra("fk_idGinasio", fk_idGinasio);
		cancelarDia.putExtra("idTiposReserva", idTiposReserva);
		if(tabhost.getCurrentTabTag().equals("tag2")){
			cancelarDia.putExtra("tabhost", "tag2");
		}else{
			cancelarDia.putExtra("tabhost", "tag1");
		}
		cancelarDia.putExtra("multipleReservation", multipleReservation);
		if(multipleReservation){
			cancelarDia.putExtra("multipleReservationMax", lotacao - totalReservas);
		}else{
			cancelarDia.putExtra("multipleReservationMax", 0);
		}
		this.startActivityForResult(cancelarDia, 2000);
	}
	
	
	/**
	 * Plain alert whose Ok button only closes it.
	 */
	private void showAlertDialogMessage(String title, String message)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	
		// Setting Dialog Title
		alertDialog.setTitle(title);
	
		// Setting Dialog Message
		alertDialog.setMessage(message);
	
		// Setting "Ok" Button
		alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				
			}
		});
	
		// Setting alert dialog icon
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
	
		// Showing Alert Message
		alertDialog.create().show();
	}

	/**
	 * Row adapter over one snapshot of a list: allItems keeps every row given at construction, and
	 * items holds the rows that pass the current search and filters. getView builds each row and
	 * wires its buttons back to the activity's request methods.
	 */
	class CustomAdapter extends BaseAdapter
	{
        ArrayList<Reservation> items = new ArrayList<Reservation>();
        ArrayList<Reservation> allItems = new ArrayList<Reservation>();
        LayoutInflater inflater;

		public CustomAdapter(int type)
		{
			// Types 1, 2 and 3 match tag1, tag2 and tag3; any other value gives an empty adapter.
			if(type == 1){
				items.addAll(listPreReservations);
			}else if(type == 2){
				items.addAll(listReservations);
			}else if(type == 3){
				items.addAll(listEntries);
			}
			
			allItems.addAll(items);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Reservation getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Returns the live visible list, not a copy; bulk actions iterate it and flags set on its
		 * rows show up in getView.
		 */
		public List<Reservation> getItems(){
			return items;
		}
		
		/**
		 * Rebuilds items from allItems. A row must pass the presence test and the entry test, and,
		 * when text is given, the search test. The presence filter is read only on tag2 and only
		 * while its type is active; the entry filter whenever its type is active; otherwise both
		 * options stay allowed.
		 */
		public void filter(String intext)
		{
			Boolean statusFilterAllowPresentes = true;
			Boolean statusFilterAllowAbsent = true;
			
			Boolean statusFilterAllowComEntradas = true;
			Boolean statusFilterAllowSemEntradas = true;
	    	
	    	for(TipoFiltros filtro : allFilters){
	    		if(filtro.active)
	    			if(filtro.idTiposFiltro == 1 && selectedTab.equals("tag2")){
	    				HashMap<Integer, Boolean> classModality = dynamicFilter.get("presencas");
	    				statusFilterAllowPresentes = classModality.get(1);
	    				statusFilterAllowAbsent = classModality.get(2);
	    			}
	    		if(filtro.active)
	    			if(filtro.idTiposFiltro == 2){
	    				HashMap<Integer, Boolean> classModality = dynamicFilter.get("entrada");
	    				statusFilterAllowComEntradas = classModality.get(1);
	    				statusFilterAllowSemEntradas = classModality.get(2);
	    			}
	    	}

	        // Divide the search in blocks
	        String[] words = StringUtils.stripAccents(intext.toLowerCase()).split(" ");
	        // Set the REGEX requiring every word
	        StringBuilder regexp = new StringBuilder();
	        regexp.append("^");
	        for(String word : words){
	        	// One lookahead per word, quoted so characters such as '.' match literally; the
	        	// name must contain every word, in any order. Example: "ab cd" builds
	        	// ^(?=.*\Qab\E)(?=.*\Qcd\E).*$, which matches "cd xy ab".
	        	regexp.append("(?=.*" + Pattern.quote(word) + ")");
	        }
	        regexp.append(".*$");
	        
			int intInt;
			// A whole-number search also matches the member number exactly; 0, or text that is not
			// an integer, turns that match off.
			if(VirtualGymCalendarActivity.isInteger(intext)){
				intInt = Integer.parseInt(intext);
			}else{
				intInt = 0;
			}
			
			// clear the actual list
			items.clear();
			// Verify if the inputText is empty
            if(intext.equals("")){
                for (Reservation memberTemp : allItems){
                	// This statement is working as AND
                	if((statusFilterAllowPresentes && memberTemp.confirmadoPorProf==1 || statusFilterAllowAbsent && memberTemp.confirmadoPorProf==0) &&
                		(statusFilterAllowComEntradas && memberTemp.hasEntry || statusFilterAllowSemEntradas && !memberTemp.hasEntry )){
                		items.add(memberTemp);// Add to the visible list
                	}
                }
            }else{
		        for (final Reservation memberTemp : allItems) {
		        	Boolean addMember = false;
		        	// This statement is working as AND
	            	if	(
	            		StringUtils.stripAccents(memberTemp.nome.toLowerCase()).matches(regexp.toString())
	            		|| intInt != 0 && memberTemp.fk_numSocio == intInt
	            		){
	            		addMember=true;
	            	}
	            	if(addMember){
	            		// This statement is working as AND
	                	if((statusFilterAllowPresentes && memberTemp.confirmadoPorProf==1 || statusFilterAllowAbsent && memberTemp.confirmadoPorProf==0) &&
	                		(statusFilterAllowComEntradas && memberTemp.hasEntry || statusFilterAllowSemEntradas && !memberTemp.hasEntry )){
		                    items.add(memberTemp);// Add to the visible list
	                	}
	            	}
		        }
            }

			
			notifyDataSetChanged();
		}

		/**
		 * Inflates a new row on each call without reusing convertView, so every visibility and
		 * listener below is set from scratch. Entry rows hide remove, block, confirm and presence;
		 * definitive rows show presence and one remove label; pre-reservations show confirm and
		 * the other remove label.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final Reservation item = items.get(position);
			final View view = inflater.inflate(R.layout.item_list_user_reserve, null);
			
			RelativeLayout itemRelativeLayoutNotSelected = (RelativeLayout) view.findViewById(R.id.itemRelativeLayoutNotSelected);

			LinearLayout linearButtonBloquear = (LinearLayout) view.findViewById(R.id.linearButtonBloquear);
			Button buttonBlock = (Button) view.findViewById(R.id.buttonBlock);
			Button buttonUnBlock = (Button) view.findViewById(R.id.buttonUnBlock);
			Button buttonRemove = (Button) view.findViewById(R.id.buttonRemove);
			Button buttonConfirm = (Button) view.findViewById(R.id.buttonConfirm);
			TextView textBlock = (TextView) view.findViewById(R.id.textBlock);
			CheckBox checkBoxGroupClasses = (CheckBox) view.findViewById(R.id.checkBoxGroupClasses);
			ImageView imageViewExercise = (ImageView) view.findViewById(R.id.itemImageViewExercise);
			ImageView barraLateralTasks = (ImageView) view.findViewById(R.id.barraLateralTasks);
			ImageView imageViewCallCellPhone = (ImageView) view.findViewById(R.id.itemImageViewCallCellPhone);
			TextView textViewCallCellPhone = (TextView) view.findViewById(R.id.itemTextViewNome);
			TextView textViewDiff = (TextView) view.findViewById(R.id.itemTextViewDiff);
			TextView textViewEntDate = (TextView) view.findViewById(R.id.itemTextViewEntDate);
			TextView textViewAtribuidor = (TextView) view.findViewById(R.id.itemTextViewAtribuidorSelected);
			TextView textViewClientInfo = (TextView) view.findViewById(R.id.itemTextViewClientInfo);
			
			
			LinearLayout llOb = (LinearLayout) view.findViewById(R.id.itemObservacoesLL);
			ImageView ivOb = (ImageView) view.findViewById(R.id.itemTextViewObservacoesIV);
			TextView textViewOb = (TextView) view.findViewById(R.id.itemTextViewObservacoesLabel);
			TextView textViewOb2 = (TextView) view.findViewById(R.id.itemTextViewObservacoesSelected);

			ImageView imageViewSendNotification = (ImageView) view.findViewById(R.id.imageViewSendNotification);

			TextView itemTextViewFuncionarioAtribuidor = (TextView) view.findViewById(R.id.itemTextViewFuncionarioAtribuidor);
			
			ImageView imageViewClientOptions = (ImageView) view.findViewById(R.id.itemImageViewClientOptions);


			// Opens the shared client menu for this member, with the activity as its observer.
			imageViewClientOptions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ManagerUtilities managerUtil = new ManagerUtilities(VirtualGymGymReservationsBlockDetails.this,inflater,VirtualGymGymReservationsBlockDetails.this);
						managerUtil.showClientMenu(item.fk_numSocio);
					}catch(Exception e){
						e.printStackTrace();
						return;
					}
				}
			});

			
			
			TextView textViewObs = (TextView) view.findViewById(R.id.textViewObs);
			textViewObs.setVisibility(View.GONE);
			textViewObs.setOnClickListener(null);
			// Notes show only when set and not empty or the literal "null"; a tap shows the full
			// text in a dialog.
			if(item.obs != null && !item.obs.equals("") && !item.obs.equals("null")){
				textViewObs.setVisibility(View.VISIBLE);
				LayoutUtilities.setLeftDrawable(VirtualGymGymReservationsBlockDetails.this, textViewObs, R.drawable.view_white, 40);
				textViewObs.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymGymReservationsBlockDetails.this);
						builder.setMessage(item.obs);
						builder.setCancelable(true);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
							}
						});
						AlertDialog alert11 = builder.create();
						alert11.show();
					}
				});
			}

			textViewCallCellPhone.setText(item.nome);
			// "Client number" label followed by the number in bold.
			SpannableStringBuilder spannableString2 = new SpannableStringBuilder();
			spannableString2.append(getString(R.string.client_number) + " ");
			int start2 = spannableString2.length();
			spannableString2.append(item.fk_numSocio+"");
			spannableString2.setSpan(new StyleSpan(Typeface.BOLD), start2, spannableString2.length(), 0);
			textViewClientInfo.setText(spannableString2);
			
			// Registration time as dd-MM-yyyy HH:mm:ss and the slot as "HH:mm às HH:mm", e.g.
			// "10:00 às 10:45", each value in bold.
			SpannableStringBuilder spannableString = new SpannableStringBuilder();
			spannableString.append(getString(R.string.regi_date) + "\n");
			int start = spannableString.length();
			spannableString.append(dateFormatDisplay.format(item.regist.getTime()));
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, spannableString.length(), 0);
			
			spannableString.append("\n"+getString(R.string.hourlabel) + "\n");
			int start3 = spannableString.length();
			spannableString.append(dateFormatHourDisplay.format(item.start.getTime()));
			spannableString.append(" às ");
			spannableString.append(dateFormatHourDisplay.format(item.end.getTime()));
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), start3, spannableString.length(), 0);
			
			textViewDiff.setText(spannableString);

			// An empty entryDate hides the entry line.
			if(item.entryDate.equals(""))
			{
				textViewEntDate.setVisibility(View.GONE);
			}
			else
			{
				textViewEntDate.setVisibility(View.VISIBLE);
				SpannableStringBuilder spannableString3 = new SpannableStringBuilder();
				spannableString3.append(getString(R.string.ent_date) + "\n");
				int start4 = spannableString3.length();
				spannableString3.append(item.entryDate);
				spannableString3.setSpan(new StyleSpan(Typeface.BOLD), start4, spannableString3.length(), 0);
				textViewEntDate.setText(spannableString3);
			}

			if(item.entrie){
				buttonRemove.setVisibility(View.GONE);
				buttonBlock.setVisibility(View.GONE);
				checkBoxGroupClasses.setVisibility(View.INVISIBLE);
				buttonConfirm.setVisibility(View.GONE);

			}else if(item.definitive){
				buttonRemove.setText(R.string.virtualGymgymreservationsblockdetails_6);

				checkBoxGroupClasses.setVisibility(View.VISIBLE);
				buttonConfirm.setVisibility(View.GONE);
			}else{
				buttonRemove.setText(R.string.virtualGymgymreservationsblockdetails_7);

				checkBoxGroupClasses.setVisibility(View.INVISIBLE);
				buttonConfirm.setVisibility(View.VISIBLE);
			}
			
			// Only pre-reservation rows get a confirm action; other rows have their listener
			// cleared.
			if(buttonConfirm.getVisibility() == View.VISIBLE){
				buttonConfirm.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v) {
						// Finds the index of the row's duration in durationsListStatic and reads
						// the option id at the same index in idOpcoesReservaListStatic. Example:
						// durations 30, 45, 60 and a 45-minute row give index 1.
						int position = 0;
						for(Integer durationStat : VirtualGymGymReservationsFragment.durationsListStatic){
							if(durationStat == item.duration)
								break;
							position++;
						}
						confirmPreReservation(item.fk_numSocio, dateFormatDateDataBase.format(item.start.getTime()), dateFormatHourDisplay.format(item.start.getTime()), VirtualGymGymReservationsFragment.idOpcoesReservaListStatic.get(position), item.duration, item.obs);
					}
				});
			}else{
				buttonConfirm.setOnClickListener(null);
			}

			String photoUrl = "https://images.example/users/"+item.fk_numSocio+".jpg";
        	// The placeholder shows until the photo loads, and CircleTransform crops it round.
        	Picasso.get()
					.load(photoUrl)
					.placeholder(R.drawable.userphoto)
        			.transform(new CircleTransform())
        			.into(imageViewExercise);
						
			setBlockButton(buttonBlock, buttonUnBlock, textBlock, item);
			setButtonRemove(buttonRemove, item);
			setNotificationButtom(imageViewSendNotification, item);

			setConfirmationCheck(checkBoxGroupClasses, item);

			CheckBox checkboxSelectToSendNotificatio = (CheckBox) view.findViewById(R.id.checkboxSelectToSendNotificatio);
			// The listener is removed before setChecked, so restoring the saved flag does not run
			// the previous callback.
			checkboxSelectToSendNotificatio.setOnCheckedChangeListener(null);
			checkboxSelectToSendNotificatio.setChecked(item.sendNotification);
			checkboxSelectToSendNotificatio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
	            {
	            	// The row's flag is both the selection for bulk presence changes and the
	            	// recipient list for notifications.
	            	item.sendNotification = isChecked;
	            }
	        });

			TextView textViewOriginLabel = (TextView) view.findViewById(R.id.textViewOriginLabel);
			TextView textViewOrigin = (TextView) view.findViewById(R.id.textViewOrigin);
			// Origin label and value show only when the server sent origem.
			if(item.origin != null){
				textViewOriginLabel.setVisibility(View.VISIBLE);
				textViewOrigin.setVisibility(View.VISIBLE);
				textViewOrigin.setText(item.origin);
			}
			else{
				textViewOriginLabel.setVisibility(View.GONE);
				textViewOrigin.setVisibility(View.GONE);
				textViewOrigin.setText("");
			}

			// The by-line shows only when a non-empty funcionarioAtribuidor was received.
			if(item.funcionarioAtribuidor != null){
				itemTextViewFuncionarioAtribuidor.setVisibility(View.VISIBLE);
				SpannableStringBuilder spannableString3 = new SpannableStringBuilder();
				spannableString3.append(getString(R.string.by_label)+"\n");
				int start4 = spannableString3.length();
				spannableString3.append(item.funcionarioAtribuidor);
				spannableString3.setSpan(new StyleSpan(Typeface.BOLD), start4, spannableString3.length(), 0);
				itemTextViewFuncionarioAtribuidor.setText(spannableString3);
			}
			else{
				itemTextViewFuncionarioAtribuidor.setVisibility(View.GONE);
				itemTextViewFuncionarioAtribuidor.setText("");
			}
			
			
			return view;
		}

		/**
		 * Shows confirmadoPorProf as the checkbox state and label. A tap flips the flag and label
		 * at once and sends the change; revertConfirmOperation undoes it if the server refuses.
		 */
		private void setConfirmationCheck(CheckBox checkBoxGroupClasses, Reservation item) {
			checkBoxGroupClasses.setChecked(item.confirmadoPorProf==1);
			if(item.confirmadoPorProf==1){
				checkBoxGroupClasses.setText(R.string.virtualGymgymreservationsblockdetails_8);
			}
			else{
				checkBoxGroupClasses.setText(R.string.virtualGymgymreservationsblockdetails_9);
			}

			checkBoxGroupClasses.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					if(item.confirmadoPorProf == 1){
						item.confirmadoPorProf = 0;
						checkBoxGroupClasses.setText(R.string.virtualGymgymreservationsblockdetails_9);

					}
					else{
						item.confirmadoPorProf = 1;
						checkBoxGroupClasses.setText(R.string.virtualGymgymreservationsblockdetails_8);
					}
					
					updateConfirmationStatusOfReservation(item);
				}
			});
		}

		/**
		 * The bell shows when at least one channel exists: app flag "1", a non-empty email or a
		 * non-empty phone. Example: no app, email set and no phone gives 1 channel, so visible;
		 * all three absent gives 0, so invisible and not clickable.
		 */
		private void setNotificationButtom(ImageView imageViewSendNotification, final Reservation item)
		{
			imageViewSendNotification.setImageResource(R.drawable.notifications);

			int channels = 0;
			if(item.hasApp.equals("1")){
				channels++;
			}
			if(!item.email.equals("")){
				channels++;
			}
			if(!item.numeroTelemovel.equals("")){
				channels++;
			}

			if(channels == 0) {
				imageViewSendNotification.setVisibility(View.INVISIBLE);
				imageViewSendNotification.setOnClickListener(null);
			}else {
				imageViewSendNotification.setVisibility(View.VISIBLE);
				imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NotificationsUtilites.chooseNotificationToSend(VirtualGymGymReservationsBlockDetails.this,
								item.email,
								item.numeroTelemovel,
								item.hasApp,
								item.fk_numSocio);
					}
				});
			}
		}
		
		private void setButtonRemove(Button buttonRemove, final Reservation item)
		{
			buttonRemove.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					
					deleteReservation(item);
				}
			});
		}

		/**
		 * Shows the block state from dataBloqueioPreReservasMobile and wires block and unblock.
		 * today carries the current time while the parsed date is midnight, so a row counts as
		 * blocked only before that day starts; on the block date itself it shows as unblocked. A
		 * date that does not parse is treated as not blocked.
		 */
		private void setBlockButton(final Button buttonBlock, Button buttonUnBlock, TextView textViewBloquear, final Reservation r)
		{
			try
			{
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

				Date today = new Date();
				String todayString = df.format(today);

				// Se hoje é antes que a data de bloqueio, bloquear
				if(today.before(df.parse(r.dataBloqueioPreReservasMobile)))
				{
					DateFormat transFormat = new SimpleDateFormat("dd-MM-yyyy");
					DateFormat transFormat2 = new SimpleDateFormat("yyyy-MM-dd");
					Date to = null;
					try
					{
						to = transFormat2.parse(r.dataBloqueioPreReservasMobile);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
					// The block date is shown as dd-MM-yyyy.
					textViewBloquear.setText(String.format(getString(R.string.virtualGymgymreservationsblockdetails_10), transFormat.format(to)));
					textViewBloquear.setVisibility(View.VISIBLE);
					buttonUnBlock.setVisibility(View.VISIBLE);
					buttonBlock.setVisibility(View.GONE);
				}
				else
				{
					textViewBloquear.setVisibility(View.GONE);
					buttonUnBlock.setVisibility(View.GONE);
					// Entry rows never get a block button.
					if(r.entrie) buttonBlock.setVisibility(View.GONE);
					else buttonBlock.setVisibility(View.VISIBLE);
				}

			}
			catch (ParseException e)
			{
				textViewBloquear.setVisibility(View.GONE);
				buttonUnBlock.setVisibility(View.GONE);
				if(r.entrie) buttonBlock.setVisibility(View.GONE);
				else buttonBlock.setVisibility(View.VISIBLE);
			}

			buttonBlock.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymGymReservationsBlockDetails.this);
					builder.setTitle(R.string.virtualGymgymreservationsblockdetails_11);

					// add a list
					CharSequence[] telephone = {
							getString(R.string.virtualGymgymreservationsblockdetails_12),
							getString(R.string.virtualGymgymreservationsblockdetails_13),
							getString(R.string.virtualGymgymreservationsblockdetails_14),
							getString(R.string.cancel)};
					// Positions 0 to 2 block for 7, 15 or 30 days; position 3 only closes.
					builder.setItems(telephone, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case 0: // 7 dias
									bloquearClienteServico(r, 7);
									break;

								case 1: // 15 dias
									bloquearClienteServico(r, 15);
									break;

								case 2: // 30 dias
									bloquearClienteServico(r, 30);
									break;
								case 3:
									dialog.cancel();
									break;
							}
						}
					});

					// create and show the alert dialog
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});

			buttonUnBlock.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {

					desbloquearClienteServico(r);
				}
			});
		}
	}

	/**
	 * Arguments for a replayed request; set together with requestToReload and cleared once the
	 * request is replayed.
	 */
	private Reservation itemToReload = null;
	private Integer durationToReload = null;

	/**
	 * Called when token renewal ends. controlVar 1 replays the request named by requestToReload: 1
	 * reload, 2 confirmation update, 4 block, 5 delete through its confirmation dialog, 6 unblock.
	 * A code whose saved arguments are absent is dropped. Any other value clears the saved
	 * password and opens the login screen with FLAG_ACTIVITY_CLEAR_TOP, then finishes.
	 */
	@Override
	public void onTokenChange(Integer controlVar) {
		if(controlVar == 1){

			if(requestToReload == null) return;

			if(requestToReload == 1){
				getRoomBlockDetails();
			}else if(requestToReload == 2 && itemToReload != null){
				updateConfirmationStatusOfReservation(itemToReload);
				itemToReload = null;
			}else if(requestToReload == 4 && itemToReload != null && durationToReload != null){
				bloquearClienteServico(itemToReload, durationToReload);
				itemToReload = null;
				durationToReload = null;
			}else if(requestToReload == 5 && itemToReload != null){
				deleteReservation(itemToReload);
				itemToReload = null;
			}else if(requestToReload == 6 && itemToReload != null){
				desbloquearClienteServico(itemToReload);
				itemToReload = null;
			}

			// Cleared even when no branch matched, so a code is replayed at most once.
			requestToReload = null;
		}else{
			ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
			SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
			prefs.edit().remove("password").commit();
			Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Replay code of the last request that met an expired token; null while nothing is pending.
	 */
	private Integer requestToReload = null;

	/**
	 * Asks for confirmation, then sets confirmadoPorProf on the target rows and sends one update
	 * per row. Targets are the selected rows of the current tab's visible list, or every visible
	 * row when none is selected. The message depends on all, on whether any row is selected and on
	 * value; every caller in this class passes all as false.
	 */
	private void changePresentStatus(boolean value, boolean all){
		CustomAdapter currentAdapterRefresh = null;
		if(selectedTab.equals("tag1")){
			currentAdapterRefresh = customAdapterPreReserves;
		}else if(selectedTab.equals("tag2")){
			currentAdapterRefresh = customAdapterReserves;
		}else if(selectedTab.equals("tag3")){
			currentAdapterRefresh = customAdapterEntries;
		}
		
		if(currentAdapterRefresh == null)
			return;

		final CustomAdapter currentAdapterRefreshFinal = currentAdapterRefresh;

		ArrayList<Reservation> listChecked = new ArrayList<Reservation> ();

		if(!all){
			Iterator<Reservation> it = currentAdapterRefresh.getItems().iterator();
			while(it.hasNext()){
				Reservation reserved = it.next();
				if(reserved.sendNotification)
					listChecked.add(reserved);
			}
		}

		final ArrayList<Reservation> listCheckedFinal = listChecked;

		String message = "";
		if(all){
			if(value){
				message = getString(R.string.checkReserves_5);
			}else{
				message = getString(R.string.checkReserves_6);
			}
		}else{
			if(listCheckedFinal.size() == 0){
				if(value){
					message = getString(R.string.checkReserves_1);
				}else{
					message = getString(R.string.checkReserves_2);
				}
			}else{
				if(value){
					message = getString(R.string.checkReserves_3);
				}else{
					message = getString(R.string.checkReserves_4);
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage(message);
		builder.setCancelable(false);
		// Each row sends its own request and a failed one is reverted alone by
		// revertConfirmOperation, so the list can end partly updated.
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	// Ok
		    	if(listCheckedFinal.size() == 0){
					Iterator<Reservation> it = currentAdapterRefreshFinal.getItems().iterator();
					while(it.hasNext()){
						Reservation reserved = it.next();

						if(value)
							reserved.confirmadoPorProf = 1;
						else
							reserved.confirmadoPorProf = 0;

				    	updateConfirmationStatusOfReservation(reserved);
				    	currentAdapterRefreshFinal.notifyDataSetChanged();
					}
				}else{
					for(Reservation reserved : listCheckedFinal){
						if(value)
							reserved.confirmadoPorProf = 1;
						else
							reserved.confirmadoPorProf = 0;
	
				    	updateConfirmationStatusOfReservation(reserved);
				    	currentAdapterRefreshFinal.notifyDataSetChanged();
					}
				}
		    }
		});
		// Cancelling derives the check-all button from the rows again, undoing the toggle made
		// before the dialog.
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	checkIfCanCheck();
		    }
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		// Exibir
		AlertDialog alerta = builder.create();
		alerta.show();
	}

	// 1 é mensagem de texto
	// 2 é email
	// 3 é notificação

	private void sendNotificationByType(int type){
		// Collects the selected rows of the current tab's visible list into per-channel lists plus
		// the members lacking each channel, then sends or asks first. Example: selected members 12
		// (app and phone) and 34 (neither); type 3 gives "[12]" and a warning naming 34, type 1
		// uses the phone of 12 and names 34.
		CustomAdapter currentAdapterRefresh = null;
		if(selectedTab.equals("tag1")){
			currentAdapterRefresh = customAdapterPreReserves;
		}else if(selectedTab.equals("tag2")){
			currentAdapterRefresh = customAdapterReserves;
		}else if(selectedTab.equals("tag3")){
			currentAdapterRefresh = customAdapterEntries;
		}
		if(currentAdapterRefresh != null){
			Iterator<Reservation> it = currentAdapterRefresh.getItems().iterator();
			StringBuilder stringArrayIds = null;
			StringBuilder stringArrayIdsWithotApp = null;
			StringBuilder stringArrayTelephones = null;
			StringBuilder stringArrayIdsWithotTelephones = null;
			StringBuilder stringArrayEmails = null;
			StringBuilder stringArrayIdsWithoutEmails = null;
			
			String arrayTxt = "";
			while(it.hasNext()){
				Reservation reserved = it.next();
				if(reserved.sendNotification){
					// App ids are joined with "," because they go out as a bracketed list; every
					// other list uses ";".
					if(reserved.hasApp.equals("1")){
						if(stringArrayIds == null){
							stringArrayIds = new StringBuilder();
							stringArrayIds.append(reserved.fk_numSocio);
						}else{
							stringArrayIds.append(",").append(reserved.fk_numSocio);
						}
					}else{
						if(stringArrayIdsWithotApp == null){
							stringArrayIdsWithotApp = new StringBuilder();
							stringArrayIdsWithotApp.append(reserved.fk_numSocio);
						}else{
							stringArrayIdsWithotApp.append(";").append(reserved.fk_numSocio);
						}
					}
					// get telephone
					if(!reserved.numeroTelemovel.equals("")){
						if(stringArrayTelephones == null){
							stringArrayTelephones = new StringBuilder();
							stringArrayTelephones.append(reserved.numeroTelemovel);
						}else{
							stringArrayTelephones.append(";").append(reserved.numeroTelemovel);
						}
					}else{
						if(stringArrayIdsWithotTelephones == null){
							stringArrayIdsWithotTelephones = new StringBuilder();
							stringArrayIdsWithotTelephones.append(reserved.fk_numSocio);
						}else{
							stringArrayIdsWithotTelephones.append(";").append(reserved.fk_numSocio);
						}
					}
					// get email
					if(!reserved.email.equals("")){
						if(stringArrayEmails == null){
							stringArrayEmails = new StringBuilder();
							stringArrayEmails.append(reserved.email);
						}else{
							stringArrayEmails.append(";").append(reserved.email);
						}
					}else{
						if(stringArrayIdsWithoutEmails == null){
							stringArrayIdsWithoutEmails = new StringBuilder();
							stringArrayIdsWithoutEmails.append(reserved.fk_numSocio);
						}else{
							stringArrayIdsWithoutEmails.append(";").append(reserved.fk_numSocio);
						}
					}
				}
			}

			// A channel that no selected row has, including when nothing is selected, leaves its
			// builder null; toString then throws and the catch shows the message and stops.
			try
			{
				if(type == 1){
					arrayTxt = stringArrayTelephones.toString();
				}else if(type == 2){
					arrayTxt = stringArrayEmails.toString();
				}else if(type == 3){
					arrayTxt = "["+stringArrayIds.toString()+"]";
				}
			}
			catch (Exception e) {
				showAlertDialogMessage("", getString(R.string.virtualGymgymreservationsblockdetails_16));
				
				return;
			}
			
			// Alguns clientes selecionados não têm este canal: pedir confirmação antes de enviar

			if(stringArrayIdsWithotTelephones != null && type == 1 || stringArrayIdsWithoutEmails != null && type == 2 || stringArrayIdsWithotApp != null && type == 3){

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				if(type == 1){
					builder.setTitle(R.string.virtualGymgymreservationsblockdetails_17);
					builder.setMessage(String.format(getString(R.string.virtualGymgymreservationsblockdetails_18), stringArrayIdsWithotTelephones));
				}else if(type == 2){
					builder.setTitle(R.string.virtualGymgymreservationsblockdetails_19);
					builder.setMessage(String.format(getString(R.string.virtualGymgymreservationsblockdetails_20), stringArrayIdsWithoutEmails));
				}else if(type == 3){
					builder.setTitle(R.string.virtualGymgymreservationsblockdetails_21);
					builder.setMessage(String.format(getString(R.string.virtualGymgymreservationsblockdetails_22), stringArrayIdsWithotApp));
				}
				
				builder.setCancelable(false);
				// Captured for the dialog button, which sends to the members that do have the
				// channel.
				final String finalarrayTxt = arrayTxt;
				builder.setPositiveButton(R.string.virtualGymgymreservationsblockdetails_23, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	// Ok
				    	sendNotificationByType(type, finalarrayTxt);
				    }
				});
				builder.setNegativeButton(R.string.virtualGymgymreservationsblockdetails_24, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    }
				});
				builder.setIcon(android.R.drawable.ic_dialog_alert);

				// Exibir
				AlertDialog alerta = builder.create();
				alerta.show();

			}else{
				// To everyone in the list
				sendNotificationByType(type, arrayTxt);
			}
		}
	}
	
	/**
	 * Hands the joined list to the chosen channel. SMS opens with the numbers; viewing an sms: URI
	 * needs no permission. All email addresses go into one mailto with ";" between them. App
	 * notifications pass the "[...]" id list through shared preferences under TypeOfRequest and
	 * arrayOfClientOrEmployee, not through the intent.
	 */
	private void sendNotificationByType(int type, String arrayTxt){
		
		if(type == 1){
			try{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.putExtra("sms_body", ""); // Can add default message
				i.setData(Uri.parse("sms: "+arrayTxt));
				startActivity(i);
			}catch(Exception e){
				Toast.makeText(getApplicationContext(), R.string.virtualGymgymreservationsblockdetails_25, Toast.LENGTH_LONG).show();
			}
		}else if(type == 2){
			String email = arrayTxt;
			try{
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
				startActivity(Intent.createChooser(emailIntent, getString(R.string.virtualGymgymreservationsblockdetails_26)));
			}catch(Exception e){
				Toast.makeText(getApplicationContext(), R.string.virtualGymgymreservationsblockdetails_27, Toast.LENGTH_LONG).show();
			}
		}else if(type == 3){

			// Both values are committed before the activity starts so it can read them; its result
			// (request 1000) is ignored by onActivityResult.
			SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
			prefs.edit().putString("TypeOfRequest", "CLIENT").commit();
			prefs.edit().putString("arrayOfClientOrEmployee", arrayTxt).commit();
			Intent addNotification = new Intent(getApplicationContext(), VirtualGymNotificationSendNew.class);
			startActivityForResult(addNotification, 1000);
		}
	}
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Only result 2001 from the add screen (request 2000) marks the caller for reload and
		// fetches the block again.
		if (requestCode == 2000 && resultCode == 2001)
		{
			activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD;
			getRoomBlockDetails();
		}
	}

	/**
	 * ManagerUtilities.Observer callbacks; nothing picked in the client menu is used on this
	 * screen.
	 */
	@Override
	public void genericOperation(ManagerUtilities.SpinnerItem item, int id) {

	}

	@Override
	public void onSelectedArea(ManagerUtilities.SpinnerItem item) {

	}

	@Override
	public void onSelectedProf(ManagerUtilities.Funcionario prof) {

	}

	@Override
	public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem area, ManagerUtilities.Funcionario prof) {

	}
}
