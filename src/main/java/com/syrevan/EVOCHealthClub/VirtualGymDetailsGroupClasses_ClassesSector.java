/*
 * Shows and manages the member list of one group-class session. It fetches the session's wait
 * list, reservations and pre-reservations from the server, tags each entry with its kind, and puts
 * them in one adapter that a tab bar filters. Staff can search and filter the list, mark
 * attendance one item at a time or in bulk, open another screen to add bookings, confirm
 * pre-reservations, and message selected members by SMS, email or in-app notification. Each
 * request copies the stored token into RestClient. When a reply carries an out-of-range status,
 * the activity registers with AccessTokenUtilities, records the request to repeat in
 * requestToReload and its arguments in the *ToReload fields, and onTokenChange replays it. Screens
 * that change the data reload by finishing and restarting this activity with its own intent.
 */
package com.syrevan.EVOCHealthClub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.CustomListViewUserReserveAdapter;
import com.syrevan.EVOCHealthClub.library.DinamicFilterDialog;
import com.syrevan.EVOCHealthClub.library.Filtro;
import com.syrevan.EVOCHealthClub.library.LayoutUtilities;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.TipoFiltros;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that onTokenChange receives the outcome of a token renewal. The
 * activity registers itself only inside the response handlers, just before it asks for a new
 * token.
 */
public class VirtualGymDetailsGroupClasses_ClassesSector extends AppCompatActivity implements TokenObserver {

    /**
     * Session identifier taken from the launching intent. It is sent with the load request, copied
     * into every ClassReserveItem, sent when confirming a pre-reservation, and passed on to the
     * add-reservation screen.
     */
    private String fk_idFuncionariosAtividadesGrupo;

    private TextView textViewDuration;
    private TextView textViewLocation;
    private TextView textViewDate;
    private TextView textViewLotacao;
    private ListView listReserves;
    /**
     * Stays null until a load succeeds and parses every array. While it is null, filter,
     * changePresentStatus and sendNotificationByType return early and checkIfCanCheck hides the
     * check-all button. This covers the fallback paths, which build tabs without a list.
     */
    CustomListViewUserReserveAdapter adapter;
    private RelativeLayout relativeLayoutSearch;
    private EditText inputSearch;
    private Button buttonRefresh;
    private Button buttonSelectAll;
    private Button buttonCheckAllAsPresent;
    /**
     * Rebuilt empty at the start of every load, so a retry does not append to old entries. It
     * holds items of all kinds together, each tagged by its typereturn, and the tabs narrow it by
     * passing a number from 1 to 4 to adapter.filter.
     */
    private ArrayList<ClassReserveItem> reservasDaAula;
    /**
     * Shared by the load and by confirmPreReservation, and handed to generateAccessToken when a
     * token must be renewed. That hand-off is why the token branch of the load returns without
     * dismissing it.
     */
    private ProgressDialog progressDialog;
    /**
     * Assigned only inside the load callback, so onCreateOptionsMenu checks it for null.
     * checkIfCanCheck, the update methods and showAddReservationsDialog read it without a check
     * and rely on the load having finished.
     */
    private TabHost tabhost;
    private String professor;
    /**
     * Holds the "dataLabel" extra, which is used for display and passed on as "data". dia holds
     * the "data" extra, which the server requests receive as the class date.
     */
    private String data;
    private String dia;
    private String dia2;
    private String inicio;
    private String fim;
    /**
     * Capacity and booking count parsed from the intent extras. The load does not refresh them,
     * and their difference caps a multiple reservation.
     */
    private int lotacao;
    private int totalReservas;

    // request to repeat after the access token is renewed
    private Integer requestToReload = null;
    /**
     * Request codes: 1 reloads the class details, 3 resends itemToReload's presence state, and 4
     * resends the confirmation of numSocioToReload's pre-reservation with obsToReload.
     */
    private String numSocioToReload = null;
    /**
     * Item whose attendance update is resent after a token renewal; onTokenChange clears it once
     * it has been resent.
     */
    private ClassReserveItem itemToReload = null;
    private String obsToReload = null;
    private String nomeToReload = null;
    private Boolean guestToReload = null;
    /**
     * Set when the intent carries the "openReservationsTab" extra, whatever its value.
     * onActivityResult and the reload dialogs add or remove that extra before restarting, which
     * decides whether the reservations tab opens first.
     */
    private Boolean openReservationsTab = false;

    /**
     * Set to the shared AccessTokenUtilities instance only when a renewal starts.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Tag of the tab that search and filters apply to. The tab change listener updates it. The
     * load sets it to "tag2" directly when the pre-reservations tab is left out, because selecting
     * a tab that is already current does not fire the change listener.
     */
    private String selectedTab = "tag1";
    /**
     * Per-kind counters filled during parsing. They supply the numbers in the tab titles, and
     * updateReservationsNumber and updateWaitList decrement them.
     */
    private int onlineReserves;
    private int preReserves;
    private int reserves;
    private int waitList;
    /**
     * Read from "showOnlineReservationsButton"; only the value 1 adds the fourth tab, tagged
     * "tag4".
     */
    private int modoOnlineReserva;

    /**
     * Read from "modoPreReserva" on a successful load. When it is nonzero and there are no
     * pre-reservations, the "tag1" tab is left out. The fallback paths build "tag1" only when it
     * is 0, using whatever the last successful load stored (0 before any load has succeeded).
     */
    private int modoPreReserva;

    // filters
    private ArrayList<TipoFiltros> allFilters;
    /**
     * Filter state shared with DinamicFilterDialog: the option list for each filter key, the
     * checked state of each option id per key, and a select-all flag per key. filter() reads the
     * checked states back when the dialog confirms.
     */
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private HashMap<String, Boolean> dynamicSelectAll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_group_class);

        // Masks out the screen-size bits. Large and extra-large screens are locked to landscape,
        // and every smaller size to portrait.
        int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Finds the views first. Every setText below and the later listeners need these fields,
        // which stay null until importarAssets runs.
        importarAssets();
        // The filter maps must exist before the load finishes and before the filter menu item or a
        // search can call filter().
        configFilters();

        Bundle bundle = getIntent().getExtras();
        fk_idFuncionariosAtividadesGrupo = bundle.getString("fk_idFuncionariosAtividadesGrupo");
        textViewDuration.setText(bundle.getString("horario") + " | " + bundle.getString("duracao") + "'");
        textViewLocation.setText(bundle.getString("local"));
        textViewLotacao.setText(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_1), bundle.getString("lotacao")));
        dia = bundle.getString("data");
        textViewDate.setText(bundle.getString("dataLabel"));
        professor = bundle.getString("professor");
        data = bundle.getString("dataLabel");
        dia2 = bundle.getString("dia");
        // "horario" must contain " - ". For "09:00 - 09:45" the split gives inicio "09:00" and fim
        // "09:45", which are passed to the add-reservation screen. Without the separator, index 1
        // does not exist and onCreate throws.
        inicio = bundle.getString("horario").split(" - ")[0];
        fim = bundle.getString("horario").split(" - ")[1];
        // Both counts arrive as strings and must parse as integers, or parseInt throws
        // NumberFormatException during onCreate.
        lotacao = Integer.parseInt(bundle.getString("lotacao"));
        totalReservas = Integer.parseInt(bundle.getString("totalReservas"));

        // Only the key's presence is tested. The value 1 that the restart paths store is not read.
        if (bundle.containsKey("openReservationsTab")) {
            openReservationsTab = true;
        }

        // Runs asynchronously. The tabs, adapter and search listeners are set up in the response
        // callback, so tabhost and adapter stay null until the reply arrives.
        getDetailsOfGroupClass();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.VirtualGymDetailsGroupClasses_ClassesSector_2);
    }

    /**
     * Builds two filter types whose key strings tie the three maps together. filter() reads
     * "presencas" for the type with idTiposFiltro 1, which starts active, and "entrada" for
     * idTiposFiltro 2, which starts inactive. Each type has options 1 and 2, both initially
     * checked, so an untouched filter hides nothing.
     */
    public void configFilters() {
        allFilters = new ArrayList<TipoFiltros>();
        dynamicFilterKeys = new HashMap<String, List<Filtro>>();
        dynamicFilter = new HashMap<String, HashMap<Integer, Boolean>>();
        dynamicSelectAll = new HashMap<String, Boolean>();

        TipoFiltros tipoFiltro = new TipoFiltros(1, getString(R.string.presencas), "presencas", "null");
        // Active, so filter() uses this type's checked options. The entrada type below starts
        // inactive, and filter() then passes true for both of its options.
        tipoFiltro.active = true;
        allFilters.add(tipoFiltro);

        List<Filtro> filtros = new ArrayList<Filtro>();
        // Option ids 1 and 2 match the Integer keys in filtrosMap below. filter() reads option 1
        // as the first flag of a pair and option 2 as the second.
        filtros.add(new Filtro(1, getString(R.string.presentes), true));
        filtros.add(new Filtro(2, getString(R.string.ausentes), true));
        dynamicFilterKeys.put("presencas", filtros);

        HashMap<Integer, Boolean> filtrosMap = new HashMap<Integer, Boolean>();
        filtrosMap.put(1, true);
        filtrosMap.put(2, true);
        dynamicFilter.put("presencas", filtrosMap);
        dynamicSelectAll.put("presencas", true);


        tipoFiltro = new TipoFiltros(2, getString(R.string.entradas), "entrada", "null");
        tipoFiltro.active = false;
        allFilters.add(tipoFiltro);

        filtros = new ArrayList<Filtro>();
        filtros.add(new Filtro(1, getString(R.string.com_entradas), true));
        filtros.add(new Filtro(2, getString(R.string.sem_entradas), true));
        dynamicFilterKeys.put("entrada", filtros);

        filtrosMap = new HashMap<Integer, Boolean>();
        filtrosMap.put(1, true);
        filtrosMap.put(2, true);
        dynamicFilter.put("entrada", filtrosMap);
        dynamicSelectAll.put("entrada", true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_classes_manage_menu, menu);

        if (tabhost != null) {
            menu.findItem(R.id.showAddReservation).setVisible(true);
            menu.findItem(R.id.action_filter).setVisible(true);

            // The pre-reservations tab offers adding but not guest bookings or attendance marking.
            if (tabhost.getCurrentTabTag().equals("tag1")) {
                // pre-reservas
                menu.findItem(R.id.itemAddGuest).setVisible(false);
                menu.findItem(R.id.itemAddMultipleGuest).setVisible(false);
                menu.findItem(R.id.checkAsPresent).setVisible(false);
                menu.findItem(R.id.checkAsNotPresent).setVisible(false);
            } else if (tabhost.getCurrentTabTag().equals("tag2")) {
                // reservas
                menu.findItem(R.id.itemAddGuest).setVisible(true);
                menu.findItem(R.id.itemAddMultipleGuest).setVisible(true);
                menu.findItem(R.id.checkAsPresent).setVisible(true);
                menu.findItem(R.id.checkAsNotPresent).setVisible(true);
            } else {
                // lista de espera / reservas live
                menu.findItem(R.id.showAddReservation).setVisible(false);
                menu.findItem(R.id.itemAddGuest).setVisible(false);
                menu.findItem(R.id.itemAddMultipleGuest).setVisible(false);
                menu.findItem(R.id.checkAsPresent).setVisible(false);
                menu.findItem(R.id.checkAsNotPresent).setVisible(false);
            }

            if (tabhost.getCurrentTabTag().equals("tag3")) {
                menu.findItem(R.id.showAddReservation).setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.itemAddGuest) {
            showAddReservationsDialog(true);
            return true;
        } else if (id == R.id.itemAdd) {
            showAddReservationsDialog(false);
            return true;
        } else if (id == R.id.itemAddMultipleGuest) {
            showAddReservationsDialog(true, true);
            return true;
        } else if (id == R.id.action_search) {
            // Shows or hides the search bar only. Text already typed stays and keeps filtering.
            if (relativeLayoutSearch.getVisibility() == View.VISIBLE) {
                relativeLayoutSearch.setVisibility(View.GONE);
            } else {
                relativeLayoutSearch.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.sendSms) {
            // Type codes are 1 for SMS, 2 for email and 3 for in-app notification. Each goes to
            // the items whose sendNotification flag is set.
            sendNotificationByType(1);
        } else if (id == R.id.sendEmail) {
            sendNotificationByType(2);
        } else if (id == R.id.sendNotification) {
            sendNotificationByType(3);
        } else if (id == R.id.checkAsPresent) {
            // With showAll false, the change applies to the selected items, or to every listed
            // item when none are selected.
            changePresentStatus(true, false);
        } else if (id == R.id.checkAsNotPresent) {
            changePresentStatus(false, false);
        } else if (id == R.id.action_filter) {
            // The dialog gets the same filter maps. When the user confirms, it calls
            // confirmInterface, which reruns filter() with the current search text.
            DinamicFilterDialog dinamicFilterDialog = new DinamicFilterDialog(confirmInterface, VirtualGymDetailsGroupClasses_ClassesSector.this, dynamicFilterKeys, dynamicFilter, allFilters);
            dinamicFilterDialog.showFilterDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The check-all button is shown only on the reservations tab, once the list has loaded. It
     * reads as checked when every
     * listed item has confirmadPorProf 1: 5 of 5 confirmed is checked, 4 of 5 is not. An empty
     * list also counts as all confirmed (0 == 0).
     */
    public void checkIfCanCheck() {
        // tabhost must already exist here. Every caller in this class runs after the load has
        // built the tabs.
        if (adapter != null && tabhost.getCurrentTabTag().equals("tag2")) {
            buttonCheckAllAsPresent.setVisibility(View.VISIBLE);

            int confirmed = 0;
            for (ClassReserveItem i : adapter.getItems()) {
                if (i.confirmadPorProf == 1) {
                    confirmed++;
                }
            }

            if (adapter.getItems().size() == confirmed) {
                buttonCheckAllAsPresentChecked = true;
            } else {
                buttonCheckAllAsPresentChecked = false;
            }

            if (buttonCheckAllAsPresentChecked) {
                buttonCheckAllAsPresent.setText(getString(R.string.check_as_not_present_small));
                LayoutUtilities.setLeftDrawable(VirtualGymDetailsGroupClasses_ClassesSector.this, buttonCheckAllAsPresent, R.drawable.exercise_not_completed_ss, LayoutUtilities.dp2px(VirtualGymDetailsGroupClasses_ClassesSector.this, 12));
            } else {
                buttonCheckAllAsPresent.setText(getString(R.string.check_as_present_small));
                LayoutUtilities.setLeftDrawable(VirtualGymDetailsGroupClasses_ClassesSector.this, buttonCheckAllAsPresent, R.drawable.check_2, LayoutUtilities.dp2px(VirtualGymDetailsGroupClasses_ClassesSector.this, 12));
            }
        } else {
            // Also reached when no adapter exists (the fallback tab setups), so the button stays
            // hidden there.
            buttonCheckAllAsPresent.setVisibility(View.GONE);
        }

        // The only menu refresh in this class. Calling it on each tab change keeps the
        // tab-dependent items in onCreateOptionsMenu in step.
        invalidateOptionsMenu();
    }

    /**
     * Loads the session's entries and builds the tab bar. On success it parses three arrays in
     * order (wait list, reservations, pre-reservations) into reservasDaAula. A zero success flag,
     * a parse error or a tab error each fall back to plain tabs with no adapter. A network failure
     * offers a retry, and an out-of-range status renews the token and repeats this call through
     * onTokenChange.
     */
    private void getDetailsOfGroupClass() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_3));
        RequestParams params = new RequestParams();
        reservasDaAula = new ArrayList<ClassReserveItem>();

        params.put("id_funcionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo); // id da atividade

        String userData = dia;

        // "dataAula" carries dia, the "data" extra, not the display label.
        params.put("dataAula", userData);
        // The staff number is read from preferences; if none is stored, an empty string is sent.
        params.put("numFuncionario", getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("numFuncionario", ""));

        // Copied fresh on each call, so a token saved by a renewal is used when this request is
        // repeated.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGroupClassesCalendar.php?method=getWeeklyGroupClassReservations", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // If decoding fails, s stays empty, the JSON parses below throw, and the outer
                // catch builds the fallback tabs.
                String s = "";
                try {
                    s = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                try {
                    JSONObject jObjResponse = new JSONObject(s);
                    // An HTTP success can still carry an error status in the body. For example,
                    // {"status":401} is outside 200–299 and triggers renewal, while a body without
                    // "status" or with 200 goes on to parsing.
                    if (jObjResponse.has("status") && (jObjResponse.getInt("status") < 200 || jObjResponse.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymDetailsGroupClasses_ClassesSector.this);
                        requestToReload = 1;

                        // generate access token
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymDetailsGroupClasses_ClassesSector.this, getApplicationContext(), progressDialog);
                        // Returns with the progress dialog still showing, since it was handed to
                        // generateAccessToken. onTokenChange then repeats the load with request
                        // code 1.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject result = new JSONObject(s);

                    // The success flag is a string holding a number. "0" means the server refused,
                    // so a toast is shown and tabs are built without counts or list.
                    if (Integer.parseInt(result.getString("successGetWeeklyGroupClassReservations")) == 0) {
                        progressDialog.dismiss();
                        Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, R.string.VirtualGymDetailsGroupClasses_ClassesSector_4, Toast.LENGTH_LONG).show();

                        tabhost = (TabHost) findViewById(R.id.tabHost2);
                        tabhost.setup();

                        // modoPreReserva is not read in this branch, so its value comes from the
                        // last successful load, or is 0 on the first.
                        if (modoPreReserva == 0) {
                            // pre-reservas
                            TabHost.TabSpec spec = tabhost.newTabSpec("tag1");
                            spec.setContent(R.id.tab1);
                            spec.setIndicator(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_5));
                            tabhost.addTab(spec);
                        }

                        // reservas
                        TabHost.TabSpec spec = tabhost.newTabSpec("tag2");
                        spec.setContent(R.id.tab2);
                        spec.setIndicator(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_6));
                        tabhost.addTab(spec);

                        // Only checkIfCanCheck runs on tab changes here; with no adapter, the
                        // check-all button stays hidden.
                        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                            @Override
                            public void onTabChanged(String tabId) {
                                checkIfCanCheck();
                            }
                        });

                        checkIfCanCheck();

                    } else {

                        // Counters restart at zero so a repeated load does not add to the previous
                        // totals.
                        preReserves = 0;
                        reserves = 0;
                        onlineReserves = 0;
                        waitList = 0;

                        // Read before the arrays so the tab layout below can use it. A missing key
                        // throws and lands in the outer fallback.
                        modoPreReserva = new JSONObject(s).getInt("modoPreReserva");
                        // Wait-list entries each get typereturn "lista-espera" and count toward
                        // waitList. The same "id" fills both the reservation id and the
                        // pre-reservation id.
                        JSONArray jArray = new JSONObject(s).getJSONArray("getGroupClassWaitingList");

                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject objArray = jArray.getJSONObject(i);

                            String typereturn = "lista-espera";

                            ClassReserveItem classReserveItem = new ClassReserveItem(
                                    objArray.getString("data_registo"),
                                    objArray.getString("fk_numSocio"),
                                    objArray.getString("nome"),
                                    objArray.getString("id"),
                                    typereturn,
                                    objArray.getString("dataBloqueioPreReservasMobile"),
                                    objArray.getString("id"),
                                    fk_idFuncionariosAtividadesGrupo,
                                    dia
                            );
                            // Optional keys are tested with has(). The keys read with getString
                            // and no test must be present, or a JSONException aborts the whole
                            // parse into the outer fallback.
                            if (objArray.has("confirmadPorProf")) {
                                classReserveItem.confirmadPorProf = objArray.getInt("confirmadPorProf");
                            }
                            // Only the value 1 marks an entry; 0 or a missing key leaves hasEntry
                            // false.
                            if (objArray.has("hasEntry") && objArray.getInt("hasEntry") == 1) {
                                classReserveItem.hasEntry = true;
                            }
                            // getString returns a JSON null as the text "null". In that case
                            // entryDate keeps its empty default.
                            if (objArray.has("entryDate") && !objArray.getString("entryDate").equals("null")) {
                                classReserveItem.entryDate = objArray.getString("entryDate");
                            }

                            classReserveItem.hasApp = objArray.getString("hasApp");
                            classReserveItem.email = objArray.getString("email");
                            classReserveItem.numeroTelemovel = objArray.getString("numeroTelemovel");

                            if (objArray.has("origem")) {
                                classReserveItem.origin = objArray.getString("origem");
                            }

                            if (objArray.has("funcionarioAtribuidor")) {
                                // An empty string is treated like a missing key, leaving
                                // funcionarioAtribuidor null.
                                if (!objArray.getString("funcionarioAtribuidor").equals("")) {
                                    classReserveItem.funcionarioAtribuidor = objArray.getString("funcionarioAtribuidor");
                                }
                            }
                            if (objArray.has("observacoes")) {
                                classReserveItem.obs = objArray.getString("observacoes");
                            }

                            waitList++;
                            reservasDaAula.add(classReserveItem);
                        }

                        modoOnlineReserva = new JSONObject(s).getInt("showOnlineReservationsButton");

                        jArray = new JSONObject(s).getJSONArray("getGroupClassReservations");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject objArray = jArray.getJSONObject(i);

                            String typereturn = "";

                            // "2" marks a live reservation counted in onlineReserves, and "1" a
                            // normal one counted in reserves. Any other value leaves typereturn
                            // empty and changes no counter, yet the item is still added to the
                            // list.
                            if (objArray.getString("modoReserva").equals("2")) {
                                typereturn = "reservas-live";
                                onlineReserves++;
                            } else if (objArray.getString("modoReserva").equals("1")) {
                                typereturn = "reservas";
                                reserves++;
                            }

                            ClassReserveItem classReserveItem = new ClassReserveItem(
                                    objArray.getString("data_registo"),
                                    objArray.getString("fk_numSocio"),
                                    objArray.getString("nome"),
                                    objArray.getString("id"),
                                    typereturn,
                                    objArray.getString("dataBloqueioPreReservasMobile"),
                                    objArray.getString("id"),
                                    fk_idFuncionariosAtividadesGrupo,
                                    dia
                            );

                            if (objArray.has("confirmadPorProf")) {
                                classReserveItem.confirmadPorProf = objArray.getInt("confirmadPorProf");
                            }
                            if (objArray.has("hasEntry") && objArray.getInt("hasEntry") == 1) {
                                classReserveItem.hasEntry = true;
                            }
                            if (objArray.has("entryDate") && !objArray.getString("entryDate").equals("null")) {
                                classReserveItem.entryDate = objArray.getString("entryDate");
                            }

                            classReserveItem.hasApp = objArray.getString("hasApp");
                            classReserveItem.email = objArray.getString("email");
                            classReserveItem.numeroTelemovel = objArray.getString("numeroTelemovel");

                            if (objArray.has("origem")) {
                                classReserveItem.origin = objArray.getString("origem");
                            }

                            if (objArray.has("funcionarioAtribuidor")) {
                                if (!objArray.getString("funcionarioAtribuidor").equals("")) {
                                    classReserveItem.funcionarioAtribuidor = objArray.getString("funcionarioAtribuidor");
                                }
                            }
                            if (objArray.has("observacoes")) {
                                classReserveItem.obs = objArray.getString("observacoes");
                            }

                            reservasDaAula.add(classReserveItem);
                        }

                        // Pre-reservations are each tagged "pre-reservas" and counted in
                        // preReserves, which decides below whether the first tab is built.
                        jArray = new JSONObject(s).getJSONArray("getGroupClassPreReservations");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject objArray = jArray.getJSONObject(i);

                            String typereturn = "pre-reservas";

                            ClassReserveItem classReserveItem = new ClassReserveItem(
                                    objArray.getString("data_registo"),
                                    objArray.getString("fk_numSocio"),
                                    objArray.getString("nome"),
                                    objArray.getString("id"),
                                    typereturn,
                                    objArray.getString("dataBloqueioPreReservasMobile"),
                                    objArray.getString("id"),
                                    fk_idFuncionariosAtividadesGrupo,
                                    dia
                            );

                            if (objArray.has("confirmadPorProf")) {
                                classReserveItem.confirmadPorProf = objArray.getInt("confirmadPorProf");
                            }
                            if (objArray.has("hasEntry") && objArray.getInt("hasEntry") == 1) {
                                classReserveItem.hasEntry = true;
                            }
                            if (objArray.has("entryDate") && !objArray.getString("entryDate").equals("null")) {
                                classReserveItem.entryDate = objArray.getString("entryDate");
                            }

                            classReserveItem.hasApp = objArray.getString("hasApp");
                            classReserveItem.email = objArray.getString("email");
                            classReserveItem.numeroTelemovel = objArray.getString("numeroTelemovel");

                            if (objArray.has("origem")) {
                                classReserveItem.origin = objArray.getString("origem");
                            }

                            if (objArray.has("funcionarioAtribuidor")) {
                                if (!objArray.getString("funcionarioAtribuidor").equals("")) {
                                    classReserveItem.funcionarioAtribuidor = objArray.getString("funcionarioAtribuidor");
                                }
                            }
                            if (objArray.has("observacoes")) {
                                classReserveItem.obs = objArray.getString("observacoes");
                            }

                            preReserves++;
                            reservasDaAula.add(classReserveItem);
                        }

                        // Dismissed before the tabs are built. Any exception from here on lands in
                        // the inner catch, which builds plain tabs.
                        progressDialog.dismiss();
                        tabhost = (TabHost) findViewById(R.id.tabHost2);
                        tabhost.setup();

                        try {
                            // The "tag1" tab is left out only when pre-reservation mode is nonzero
                            // and there are no pre-reservations. With mode 1 and 0
                            // pre-reservations, the tabs start at "tag2". With mode 0 and 0
                            // pre-reservations, "tag1" is still shown with count 0.
                            if (preReserves == 0 && modoPreReserva != 0) {
                                selectedTab = "tag2";
                            } else {
                                // pre-reservas
                                TabHost.TabSpec spec = tabhost.newTabSpec("tag1");
                                spec.setContent(R.id.tab1);
                                spec.setIndicator(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_7), preReserves));
                                tabhost.addTab(spec);
                            }

                            // reservas
                            TabHost.TabSpec spec = tabhost.newTabSpec("tag2");
                            spec.setContent(R.id.tab2);
                            spec.setIndicator(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_8), reserves));
                            tabhost.addTab(spec);

                            // The wait-list and live tabs reuse the tab2 content view. The rows
                            // they show come from adapter.filter.
                            if (waitList != 0) {
                                // lista espera
                                spec = tabhost.newTabSpec("tag3");
                                spec.setContent(R.id.tab2);
                                spec.setIndicator(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_9), waitList));
                                tabhost.addTab(spec);
                            }

                            // The live tab is added last, so when present it has the highest
                            // index, which updateReservationsNumber relies on.
                            if (modoOnlineReserva == 1) {
                                // modo live
                                spec = tabhost.newTabSpec("tag4");
                                spec.setContent(R.id.tab2);
                                spec.setIndicator(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_10), onlineReserves));
                                tabhost.addTab(spec);
                            }

                            // Shrinks every tab title to 12sp. The cast expects the default
                            // indicator layout, which has an android.R.id.title TextView.
                            TabWidget tw = (TabWidget) tabhost.findViewById(android.R.id.tabs);
                            int c = tw.getChildCount();
                            for (int i = 0; i < c; i++) {
                                View v = tw.getChildTabViewAt(i);
                                TextView descr = (TextView) v.findViewById(android.R.id.title);
                                descr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }

                            // Built only after all three arrays have parsed, so one adapter holds
                            // every kind.
                            adapter = new CustomListViewUserReserveAdapter(VirtualGymDetailsGroupClasses_ClassesSector.this, reservasDaAula);
                            listReserves.setAdapter(adapter);

                            tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                                @Override
                                public void onTabChanged(String tabId) {
                                    // Clears every item's selection on each tab change, so
                                    // selections made on one tab are not sent or marked from
                                    // another.
                                    changebuttonSelectAll(false);

                                    if (tabId.equals("tag1")) {
                                        adapter.filter(1);
                                        selectedTab = "tag1";
                                    } else if (tabId.equals("tag2")) {
                                        adapter.filter(2);
                                        selectedTab = "tag2";
                                    } else if (tabId.equals("tag3")) {
                                        adapter.filter(3);
                                        selectedTab = "tag3";
                                    } else if (tabId.equals("tag4")) {
                                        adapter.filter(4);
                                        selectedTab = "tag4";
                                    }

                                    // Setting the flag before clearing the text makes
                                    // afterTextChanged filter at once for the new tab instead of
                                    // after the one-second delay.
                                    statusSearchCanceled = true;
                                    inputSearch.setText("");
                                    hideKeyboard();

                                    checkIfCanCheck();
                                }
                            });

                            // Registers the search listeners after the adapter exists. They run
                            // filter(), which returns early without an adapter.
                            setSearch();

                            // Picks the first tab. Reservations open when the pre-reservations tab
                            // was left out. Otherwise reservations open if the intent asked for
                            // them, and pre-reservations open if not. Each branch also filters the
                            // adapter directly, because the listener does not run when the chosen
                            // tab is already current.
                            if (preReserves == 0 && modoPreReserva != 0) {
                                tabhost.setCurrentTabByTag("tag2");
                                adapter.filter(2);
                            } else {
                                if (openReservationsTab) {
                                    tabhost.setCurrentTabByTag("tag2");
                                    adapter.filter(2);
                                } else {
                                    tabhost.setCurrentTabByTag("tag1");
                                    adapter.filter(1);
                                }
                            }

                            // Sets the check-all button for the starting tab; later tab changes
                            // reach it through the listener.
                            checkIfCanCheck();

                        } catch (Exception e) {
                            tabhost = (TabHost) findViewById(R.id.tabHost2);
                            tabhost.setup();

                            if (modoPreReserva == 0) {
                                // pre-reservas
                                TabHost.TabSpec spec = tabhost.newTabSpec("tag1");
                                spec.setContent(R.id.tab1);
                                spec.setIndicator(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_5));
                                tabhost.addTab(spec);
                            }

                            // reservas
                            TabHost.TabSpec spec = tabhost.newTabSpec("tag2");
                            spec.setContent(R.id.tab2);
                            spec.setIndicator(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_6));
                            tabhost.addTab(spec);

                            tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                                @Override
                                public void onTabChanged(String tabId) {
                                    checkIfCanCheck();
                                }
                            });

                            checkIfCanCheck();

                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    tabhost = (TabHost) findViewById(R.id.tabHost2);
                    tabhost.setup();

                    if (modoPreReserva == 0) {
                        // pre-reservas
                        TabHost.TabSpec spec = tabhost.newTabSpec("tag1");
                        spec.setContent(R.id.tab1);
                        spec.setIndicator(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_5));
                        tabhost.addTab(spec);
                    }

                    // reservas
                    TabHost.TabSpec spec = tabhost.newTabSpec("tag2");
                    spec.setContent(R.id.tab2);
                    spec.setIndicator(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_6));
                    tabhost.addTab(spec);

                    tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                        @Override
                        public void onTabChanged(String tabId) {
                            checkIfCanCheck();
                        }
                    });

                    checkIfCanCheck();

                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymDetailsGroupClasses_ClassesSector.this);
                alertDialogBuilder.setTitle(R.string.warning);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setMessage(R.string.no_comunication_message_try_again).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getDetailsOfGroupClass();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }
    /**
     * Wires the search. The refresh button clears the text, and text changes are debounced:
     * filtering runs one second after the last keystroke, or at once when the change came from a
     * clear.
     */
    private void setSearch() {

        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag tells afterTextChanged that this change is a clear, so it filters
                // immediately.
                statusSearchCanceled = true;
                inputSearch.setText("");
                hideKeyboard();
            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // After a clear, filter() has already run with the empty text, so the pending
                // delayed filter is removed. Ordinary typing restarts the one-second timer.
                if (statusSearchCanceled) {
                    filter();
                    stopDisconnectTimer();
                } else {
                    resetDisconnectTimer();
                }

                // The flag is one-shot: it is reset after every change, so only the change right
                // after a clear is treated as a clear.
                statusSearchCanceled = false;
            }
        });
    }

    /**
     * Callback for DinamicFilterDialog. Confirming reapplies filter(), which reads the dialog's
     * choices from dynamicFilter.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
        @Override
        public void confirm() {
            filter();
        }
    };
    /**
     * Package-private flag shared by the tab listener, the refresh button and the text watcher.
     */
    boolean statusSearchCanceled = false;
    /**
     * Created while the activity is constructed on the UI thread, so the delayed filter runs
     * there.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchCallback = new Runnable() {
        @Override
        public void run() {
            filter();
        }
    };

    /**
     * Restarts the debounce. Typing three letters 300 ms apart cancels the first two posts and
     * filters once, 1000 ms after the third.
     */
    public void resetDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1 * 1000);
    }

    /**
     * Drops a pending delayed filter without running it.
     */
    public void stopDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
    }

    /**
     * Hides the soft keyboard if it is open. With no focused view, getCurrentFocus() returns null,
     * and the resulting exception is caught and printed.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            if (imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects four flags and applies them, with the search text, to the current tab. Each flag
     * starts true and only an active filter type overwrites it, so inactive types never hide rows.
     * With presence active and only "presentes" checked, the call passes true, false, true, true.
     */
    private void filter() {
        if (adapter == null) {
            return;
        }

        boolean checkedTypeC = true;
        boolean checkedTypeNC = true;

        boolean checkedTypeCE = true;
        boolean checkedTypeNCE = true;

        for (TipoFiltros tipoFiltro : allFilters) {
            if (tipoFiltro.active) {
                if (tipoFiltro.idTiposFiltro == 1) {
                    // The Integer keys 1 and 2 set in configFilters must stay in this map, since
                    // unboxing a missing value throws.
                    checkedTypeC = dynamicFilter.get("presencas").get(1);
                    checkedTypeNC = dynamicFilter.get("presencas").get(2);
                }
                if (tipoFiltro.idTiposFiltro == 2) {
                    checkedTypeCE = dynamicFilter.get("entrada").get(1);
                    checkedTypeNCE = dynamicFilter.get("entrada").get(2);
                }
            }
        }

        // selectedTab picks the adapter tab number, from 1 for "tag1" to 4 for "tag4"; any other
        // tag applies nothing.
        if (selectedTab.equals("tag1")) {
            adapter.filter(1, inputSearch.getText().toString(), checkedTypeC, checkedTypeNC, checkedTypeCE, checkedTypeNCE);
        } else if (selectedTab.equals("tag2")) {
            adapter.filter(2, inputSearch.getText().toString(), checkedTypeC, checkedTypeNC, checkedTypeCE, checkedTypeNCE);
        } else if (selectedTab.equals("tag3")) {
            adapter.filter(3, inputSearch.getText().toString(), checkedTypeC, checkedTypeNC, checkedTypeCE, checkedTypeNCE);
        } else if (selectedTab.equals("tag4")) {
            adapter.filter(4, inputSearch.getText().toString(), checkedTypeC, checkedTypeNC, checkedTypeCE, checkedTypeNCE);
        }
    }

    /**
     * Binds the views and attaches the two toggle buttons. onCreate calls it right after
     * setContentView, before any field is used.
     */
    public void importarAssets() {
        textViewDuration = (TextView) findViewById(R.id.textViewDuration);
        textViewLocation = (TextView) findViewById(R.id.textViewLocation);
        textViewLotacao = (TextView) findViewById(R.id.textViewLotacao);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        listReserves = (ListView) findViewById(R.id.listReserves);
        relativeLayoutSearch = (RelativeLayout) findViewById(R.id.relativeLayoutSearch);
        inputSearch = (EditText) findViewById(R.id.inputSearch);
        buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
        buttonSelectAll = (Button) findViewById(R.id.buttonSelectAll);
        LayoutUtilities.setLeftDrawable(VirtualGymDetailsGroupClasses_ClassesSector.this, buttonSelectAll, R.drawable.down_arrow, LayoutUtilities.dp2px(VirtualGymDetailsGroupClasses_ClassesSector.this, 12));

        buttonSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the select-all state, and with it every item's sendNotification flag.
                changebuttonSelectAll(!buttonSelectAllChecked);
            }
        });
        buttonCheckAllAsPresent = (Button) findViewById(R.id.buttonCheckAllAsPresent);
        buttonCheckAllAsPresent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between marking present and absent. The toggle itself opens the
                // confirmation dialog through changePresentStatus.
                changebuttonCheckAllAsPresent(!buttonCheckAllAsPresentChecked);
            }
        });

    }

    /**
     * checkIfCanCheck also writes this flag, recomputing it from the items, so after a "No" answer
     * the button returns to match the list.
     */
    private Boolean buttonCheckAllAsPresentChecked = false;
    /**
     * Relabels the button, then asks for confirmation to set the selected items to present (true)
     * or absent (false). When no item is selected, every listed item is set instead.
     */
    private void changebuttonCheckAllAsPresent(Boolean newval) {
        buttonCheckAllAsPresentChecked = newval;

        if (buttonCheckAllAsPresentChecked) {
            buttonCheckAllAsPresent.setText(getString(R.string.check_as_not_present_small));
            LayoutUtilities.setLeftDrawable(VirtualGymDetailsGroupClasses_ClassesSector.this, buttonCheckAllAsPresent, R.drawable.exercise_not_completed_ss, LayoutUtilities.dp2px(VirtualGymDetailsGroupClasses_ClassesSector.this, 12));
        } else {
            buttonCheckAllAsPresent.setText(getString(R.string.check_as_present_small));
            LayoutUtilities.setLeftDrawable(VirtualGymDetailsGroupClasses_ClassesSector.this, buttonCheckAllAsPresent, R.drawable.check_2, LayoutUtilities.dp2px(VirtualGymDetailsGroupClasses_ClassesSector.this, 12));
        }

        if (adapter != null) {
            changePresentStatus(buttonCheckAllAsPresentChecked, false);
        }
    }

    private Boolean buttonSelectAllChecked = false;
    /**
     * Sets or clears sendNotification on every item the adapter returns, then redraws. That flag
     * selects members both for messaging and for attendance marking.
     */
    private void changebuttonSelectAll(Boolean newval) {
        buttonSelectAllChecked = newval;

        if (buttonSelectAllChecked) {
            buttonSelectAll.setText(getString(R.string.remove_selected));
        } else {
            buttonSelectAll.setText(getString(R.string.select_all_label));
        }

        if (adapter != null) {
            for (ClassReserveItem i : adapter.getItems()) {
                i.sendNotification = buttonSelectAllChecked;
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2000) {
            if (resultCode != 0) {
                // reload this screen
                Intent intent = getIntent();
                finish();

                if (resultCode == 2001) {
                    intent.putExtra("openReservationsTab", 1);
                } else {
                    intent.removeExtra("openReservationsTab");
                }

                startActivity(intent);
            }
        }
    }

    /**
     * One listed member entry. It is a non-static inner class, so each item holds a reference to
     * this activity.
     */
    public class ClassReserveItem {

        public String data_registo;
        public String numSocio;
        public String nome;
        /**
         * Parsing fills both id fields from the same "id" key.
         */
        public String fk_idReservasAtividadeGrupo;
        public String typereturn;
        public String dataBloqueioPreReservasMobile;
        public String fk_idPreReservasAtividadeGrupo;
        public String fk_idFuncionariosAtividadesGrupo;
        public String dia;
        /**
         * Attendance state. checkIfCanCheck counts only 1 as confirmed; any other value counts as
         * not confirmed.
         */
        public int confirmadPorProf;
        /**
         * Selection flag. Select-all sets it, a tab change clears it, and messaging and attendance
         * marking read it.
         */
        public boolean sendNotification = false;
        /**
         * Compared with "1" when choosing in-app notification recipients.
         */
        public String hasApp;
        public String email;
        public String origin;
        /**
         * Compared with the empty string when choosing SMS recipients; parsing always sets it from
         * getString.
         */
        public String numeroTelemovel;
        public String obs;
        public String funcionarioAtribuidor;

        /**
         * True only when the reply had hasEntry equal to 1.
         */
        public boolean hasEntry = false;
        public String entryDate = "";

        public ClassReserveItem(String data_registo, String numSocio, String nome, String fk_idReservasAtividadeGrupo, String typereturn,
                               String dataBloqueioPreReservasMobile, String fk_idPreReservasAtividadeGrupo, String fk_idFuncionariosAtividadesGrupo, String dia) {
            this.data_registo = data_registo;
            this.numSocio = numSocio;
            this.nome = nome;
            this.fk_idReservasAtividadeGrupo = fk_idReservasAtividadeGrupo;
            this.typereturn = typereturn;
            this.dataBloqueioPreReservasMobile = dataBloqueioPreReservasMobile;
            this.fk_idPreReservasAtividadeGrupo = fk_idPreReservasAtividadeGrupo;
            this.fk_idFuncionariosAtividadesGrupo = fk_idFuncionariosAtividadesGrupo;
            this.dia = dia;
            confirmadPorProf = 0;
        }

        public void setDataBloqueioPreReservasMobile(String dataBloqueioPreReservasMobile) {
            this.dataBloqueioPreReservasMobile = dataBloqueioPreReservasMobile;
        }
    }

    /**
     * Shortcut for a single booking: multiple is false, so the seat limit passed is 0.
     */
    public void showAddReservationsDialog(Boolean add) {
        showAddReservationsDialog(add, false);
    }

    /**
     * Opens the add-reservation screen with the session's details. Its result arrives in
     * onActivityResult under request 2000.
     */
    public void showAddReservationsDialog(Boolean add, Boolean multiple) {

        Intent ii = new Intent(getApplicationContext(), AddReservationActivity.class);

        // A title is passed only for "tag1" and "tag2". On the other tabs, onCreateOptionsMenu
        // hides showAddReservation.
        if (tabhost.getCurrentTabTag().equals("tag1")) {
            ii.putExtra("getSupportActionBarName", getString(R.string.add_reservation_menu_title_2));
        } else if (tabhost.getCurrentTabTag().equals("tag2")) {
            ii.putExtra("getSupportActionBarName", getString(R.string.add_reservation_menu_title));
        }

        ii.putExtra("type", "GROUPCLASSES");
        ii.putExtra("tabhost", tabhost.getCurrentTabTag());
        ii.putExtra("dia", dia);
        ii.putExtra("fk_idFuncionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);
        ii.putExtra("guest", add);
        ii.putExtra("professor", professor);
        ii.putExtra("data", data);
        ii.putExtra("inicio", inicio);
        ii.putExtra("fim", fim);
        ii.putExtra("multipleReservation", multiple);

        // The seat limit for a multiple booking is capacity minus bookings at launch: lotacao 20
        // and totalReservas 14 allow 6. Both values come from the launching intent and do not
        // change after bookings made in this screen.
        if (multiple) {
            ii.putExtra("multipleReservationMax", lotacao - totalReservas);
        } else {
            ii.putExtra("multipleReservationMax", 0);
        }

        startActivityForResult(ii, 2000);
    }

    /**
     * Shows a non-cancelable alert whose Ok restarts this screen. The reservations tab opens only
     * when showFirstTab is true and "tag2" is the current tab; otherwise the extra is removed and
     * the default tab opens.
     */
    private void showAlertDialogMessageReload(String title, String message, final Boolean showFirstTab) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = getIntent();
                finish();
                if (showFirstTab && selectedTab.equals("tag2")) {
                    intent.putExtra("openReservationsTab", 1);
                } else {
                    intent.removeExtra("openReservationsTab");
                }
                startActivity(intent);
            }
        });
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Non-cancelable alert whose Ok only closes it.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Decrements one counter and rewrites the matching tab title. Reservations use pos, live
     * reservations use the last tab, and pre-reservations use tab 0. The last tab is "tag4" when
     * that tab is present, since it is added last.
     */
    public void updateReservationsNumber(Boolean isReserv, Boolean isRealTime) {

        // the reservations tab is first when the pre-reservations tab is not shown
        int pos = 1;
        if (preReserves == 0) {
            if (modoPreReserva != 0) {
                pos = 0;
            }
        }

        // Index of the last tab: four tabs give 3.
        int maxPos = tabhost.getTabWidget().getTabCount() - 1;

        if (isReserv) {
            if (!isRealTime) {

                reserves--;
                TextView view = ((TextView) tabhost.getTabWidget().getChildAt(pos).findViewById(android.R.id.title));
                view.setText(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_8), reserves));

            } else {

                onlineReserves--;
                TextView view = ((TextView) tabhost.getTabWidget().getChildAt(maxPos).findViewById(android.R.id.title));
                view.setText(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_10), onlineReserves));

            }
        } else {
            preReserves--;
            TextView view = ((TextView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title));
            view.setText(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_7), preReserves));
        }
    }

    /**
     * Decrements the wait-list counter and relabels "tag3". That tab sits at index 2 behind "tag1"
     * and "tag2", or at index 1 when "tag1" was left out.
     */
    public void updateWaitList() {
        int pos = 2;
        if (preReserves == 0) {
            if (modoPreReserva != 0) {
                pos = 1;
            }
        }

        waitList--;
        TextView view = ((TextView) tabhost.getTabWidget().getChildAt(pos).findViewById(android.R.id.title));
        view.setText(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_9), waitList));
    }

    /**
     * Sends one item's attendance state. Callers set confirmadPorProf and redraw first, so the
     * server call confirms the change. On any failure the value is flipped back (1 returns to 0,
     * for example) and the list redraws with a message.
     */
    public void updateConfirmationStatusOfReserv(final ClassReserveItem item) {
        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("idReservasAtividadesGrupo", item.fk_idReservasAtividadeGrupo);
            jsonParams.put("confirmadPorProf", item.confirmadPorProf);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is JSON text in UTF-8 with two fields: the reservation id and the 0/1 state.
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClasses.php?method=updateConfirmationStatusOfReserv", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String s = "";
                try {
                    s = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                try {
                    JSONObject jObjResponse = new JSONObject(s);
                    if (jObjResponse.has("status") && (jObjResponse.getInt("status") < 200 || jObjResponse.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymDetailsGroupClasses_ClassesSector.this);
                        // Code 3 with itemToReload lets onTokenChange resend this same item once
                        // the token is renewed.
                        requestToReload = 3;
                        itemToReload = item;

                        // generate access token
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymDetailsGroupClasses_ClassesSector.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jObjResponse = new JSONObject(s);

                    // Any flag other than 1 is a refusal: the local change is undone and the
                    // server's "message" is shown.
                    if (Integer.parseInt(jObjResponse.getString("successUpdateConfirmationStatusOfReserv")) != 1) {
                        if (item.confirmadPorProf == 1) {
                            item.confirmadPorProf = 0;
                        } else {
                            item.confirmadPorProf = 1;
                        }
                        Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, jObjResponse.getString("message"), Toast.LENGTH_SHORT).show();

                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {

                    if (item.confirmadPorProf == 1) {
                        item.confirmadPorProf = 0;
                    } else {
                        item.confirmadPorProf = 1;
                    }
                    Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, R.string.VirtualGymDetailsGroupClasses_ClassesSector_23, Toast.LENGTH_SHORT).show();

                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network failure undoes the change the same way.
                if (item.confirmadPorProf == 1) {
                    item.confirmadPorProf = 0;
                } else {
                    item.confirmadPorProf = 1;
                }
                Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, R.string.VirtualGymDetailsGroupClasses_ClassesSector_23, Toast.LENGTH_SHORT).show();

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Books a member, with optional notes, into this session through the reservation endpoint.
     * JSONException can come only from building the request body. Success reloads the screen on
     * the reservations tab; a refusal or error shows an alert and leaves the screen as it is.
     */
    public void confirmPreReservation(final String clientNumber, final String notes) throws JSONException {

        progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_18));
        final String finalDefaultMessage = getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_19);
        final String finalTitle = getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_20);

        SharedPreferences settings = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        JSONObject jsonParams = new JSONObject();
        // Hour precision only: a device time of 14:37 contributes the hour 14 after the date.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH");

        // The member number goes under both keys.
        jsonParams.put("numSocio", clientNumber);
        jsonParams.put("fk_numSocio", clientNumber);
        jsonParams.put("data_atividade", dia);
        jsonParams.put("clientDateTime", s.format(Calendar.getInstance().getTime()));
        jsonParams.put("idFuncionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);
        jsonParams.put("gymName", settings.getString("ginasioActual", ""));
        jsonParams.put("desktop", 1);
        jsonParams.put("ignoreIndicativeOfClub", 1);
        jsonParams.put("fk_numFuncionarioAtribuidor", settings.getString("numFuncionario", ""));

        // null notes leave the key out; an empty string is still sent.
        if (notes != null) {
            jsonParams.put("observacoes", notes);
        }

        JSONObject jsonParams2 = new JSONObject();
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClasses", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Both handlers dismiss the dialog first, so an alert or a token renewal starts
                // with no progress dialog showing.
                progressDialog.dismiss();

                String s = "";
                try {
                    s = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                try {
                    JSONObject jObjResponse = new JSONObject(s);
                    if (jObjResponse.has("status") && (jObjResponse.getInt("status") < 200 || jObjResponse.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymDetailsGroupClasses_ClassesSector.this);
                        // Code 4, with the member number and notes, lets onTokenChange call this
                        // method again with the same arguments.
                        requestToReload = 4;
                        numSocioToReload = clientNumber;
                        obsToReload = notes;

                        // generate access token
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymDetailsGroupClasses_ClassesSector.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject result = new JSONObject(s);
                    // The flag arrives as a string and "1" means success. The server's "message",
                    // when present, replaces the default text.
                    if (Integer.parseInt(result.getString("successAddReservationOfClientToActivityGroupClasses")) == 1) {
                        String message = finalDefaultMessage;
                        if (result.has("message")) {
                            message = result.getString("message");
                        }

                        // On success the alert's Ok restarts the screen on the reservations tab,
                        // so the new booking appears in the reloaded lists.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymDetailsGroupClasses_ClassesSector.this);
                        alertDialogBuilder.setTitle(finalTitle);
                        alertDialogBuilder.setMessage(message);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent ii = getIntent();
                                finish();
                                ii.putExtra("openReservationsTab", 1);
                                startActivity(ii);
                            }
                        });
                        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                        alertDialogBuilder.create().show();
                    } else {
                        // A refusal shows the server's reason from its own key. If that key is
                        // missing, the catch below shows the communication message instead.
                        showAlertDialogMessage(finalTitle, result.getString("messageAddReservationOfClientToActivityGroupClasses"));
                    }
                } catch (Exception e) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    @Override
    public void onTokenChange(Integer successful) {
        if (successful == 1) {
            // reload token request or call it directly
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getDetailsOfGroupClass();
                }

                if (requestToReload == 3) {
                    if (itemToReload != null) {
                        updateConfirmationStatusOfReserv(itemToReload);
                        // Cleared so a later renewal cannot resend the same item.
                        itemToReload = null;
                    }
                }

                if (requestToReload == 4) {
                    try {
                        confirmPreReservation(numSocioToReload, obsToReload);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Cleared after any successful renewal, so the next notification repeats nothing
            // unless a request records a new code.
            requestToReload = null;
        } else {
            // sign out
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            final SharedPreferences settings = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            settings.edit().remove("password").commit();

            Intent ii = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(ii);
            finish();
        }
    }

    /**
     * Asks for confirmation before changing attendance. With showAll false it gathers the selected
     * items, and the message depends on whether any are selected and on isPresent. On Yes the
     * change applies to the selected items, or to every adapter item when none are selected.
     */
    private void changePresentStatus(final boolean isPresent, final boolean showAll) {

        if (adapter == null) {
            return;
        }

        final String finalMessage;
        final ArrayList<ClassReserveItem> arrayListReserves = new ArrayList<ClassReserveItem>();

        if (!showAll) {
            for (ClassReserveItem i : adapter.getItems()) {
                if (i.sendNotification) {
                    arrayListReserves.add(i);
                }
            }
        }

        if (showAll) {
            if (isPresent) {
                finalMessage = getString(R.string.checkReserves_5);
            } else {
                finalMessage = getString(R.string.checkReserves_6);
            }
        } else {
            // No selection picks one pair of messages and a selection another, each split by
            // present or absent.
            if (arrayListReserves.size() == 0) {
                if (isPresent) {
                    finalMessage = getString(R.string.checkReserves_1);
                } else {
                    finalMessage = getString(R.string.checkReserves_2);
                }
            } else {
                if (isPresent) {
                    finalMessage = getString(R.string.checkReserves_3);
                } else {
                    finalMessage = getString(R.string.checkReserves_4);
                }
            }
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymDetailsGroupClasses_ClassesSector.this);
        alertDialogBuilder.setTitle("");
        alertDialogBuilder.setMessage(finalMessage);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Each item is updated locally and sent in its own request. 12 items mean 12
                // requests, and a failure undoes only its own item.
                if (arrayListReserves.size() == 0) {
                    for (ClassReserveItem i : adapter.getItems()) {
                        if (isPresent) {
                            i.confirmadPorProf = 1;
                        } else {
                            i.confirmadPorProf = 0;
                        }
                        updateConfirmationStatusOfReserv(i);

                        adapter.notifyDataSetChanged();
                    }
                } else {
                    for (ClassReserveItem i : arrayListReserves) {
                        if (isPresent) {
                            i.confirmadPorProf = 1;
                        } else {
                            i.confirmadPorProf = 0;
                        }
                        updateConfirmationStatusOfReserv(i);

                        adapter.notifyDataSetChanged();
                    }
                }

            }
        });
        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // On No, nothing is sent; checkIfCanCheck recomputes the check-all button from the
                // items, undoing the toggle's label change.
                checkIfCanCheck();
            }
        });
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // NOTIFICATIONS ---------------------------------------------

    private void sendNotificationByType(final int type) {

        if (adapter == null) {
            return;
        }

        StringBuilder stringArrayTelephones = null;
        StringBuilder stringArrayIdsWithoutApp = null;
        StringBuilder stringArrayIdsWithoutTelephones = null;
        StringBuilder stringArrayEmails = null;

        StringBuilder stringArrayIds = null;
        StringBuilder stringArrayIdsWithoutEmails = null;

        for (ClassReserveItem i : adapter.getItems()) {

            if (i.sendNotification) {
                // Members with the app go into a comma-separated list, while every other list uses
                // semicolons. Selecting members 7 and 9, both with the app, gives "7,9", which is
                // later sent as "[7,9]".
                if (i.hasApp.equals("1")) {
                    if (stringArrayIds == null) {
                        stringArrayIds = new StringBuilder();
                        stringArrayIds.append(i.numSocio);
                    } else {
                        stringArrayIds.append(",").append(i.numSocio);
                    }
                } else {
                    if (stringArrayIdsWithoutApp == null) {
                        stringArrayIdsWithoutApp = new StringBuilder();
                        stringArrayIdsWithoutApp.append(i.numSocio);
                    } else {
                        stringArrayIdsWithoutApp.append(";").append(i.numSocio);
                    }
                }

                // Every selected member lands either in the phone list or in the list of members
                // without a phone; email below works the same way.
                if (!i.numeroTelemovel.equals("")) {
                    if (stringArrayTelephones == null) {
                        stringArrayTelephones = new StringBuilder();
                        stringArrayTelephones.append(i.numeroTelemovel);
                    } else {
                        stringArrayTelephones.append(";").append(i.numeroTelemovel);
                    }
                } else {
                    if (stringArrayIdsWithoutTelephones == null) {
                        stringArrayIdsWithoutTelephones = new StringBuilder();
                        stringArrayIdsWithoutTelephones.append(i.numSocio);
                    } else {
                        stringArrayIdsWithoutTelephones.append(";").append(i.numSocio);
                    }
                }

                if (!i.email.equals("")) {
                    if (stringArrayEmails == null) {
                        stringArrayEmails = new StringBuilder();
                        stringArrayEmails.append(i.email);
                    } else {
                        stringArrayEmails.append(";").append(i.email);
                    }
                } else {
                    if (stringArrayIdsWithoutEmails == null) {
                        stringArrayIdsWithoutEmails = new StringBuilder();
                        stringArrayIdsWithoutEmails.append(i.numSocio);
                    } else {
                        stringArrayIdsWithoutEmails.append(";").append(i.numSocio);
                    }
                }
            }
        }

        String param = "";

        // A channel whose list is still null had no selected recipient with that contact, so
        // toString throws. The catch shows a message and sends nothing, which also covers the case
        // where nothing is selected.
        try {
            if (type == 1) {
                param = stringArrayTelephones.toString();
            } else if (type == 2) {
                param = stringArrayEmails.toString();
            } else if (type == 3) {
                param = "[" + stringArrayIds.toString() + "]";
            }
        } catch (Exception e) {
            showAlertDialogMessage("", getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_24));
            return;
        }

        // Warns only about the chosen channel. For an SMS to three selected members where one has
        // no phone, the dialog lists that member's number and offers to send to the other two.
        if ((stringArrayIdsWithoutTelephones != null && type == 1) || (stringArrayIdsWithoutEmails != null && type == 2) || (stringArrayIdsWithoutApp != null && type == 3)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            if (type == 1) {
                alertDialogBuilder.setTitle(R.string.VirtualGymDetailsGroupClasses_ClassesSector_28);
                alertDialogBuilder.setMessage(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_25) + stringArrayIdsWithoutTelephones);
            } else if (type == 2) {
                alertDialogBuilder.setTitle(R.string.VirtualGymDetailsGroupClasses_ClassesSector_29);
                alertDialogBuilder.setMessage(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_26) + stringArrayIdsWithoutEmails);
            } else if (type == 3) {
                alertDialogBuilder.setTitle(R.string.VirtualGymDetailsGroupClasses_ClassesSector_30);
                alertDialogBuilder.setMessage(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_27) + stringArrayIdsWithoutApp);
            }

            alertDialogBuilder.setCancelable(false);

            // Copied into a final local so the dialog's click handler can use it.
            final String finalParam = param;
            alertDialogBuilder.setPositiveButton(R.string.VirtualGymDetailsGroupClasses_ClassesSector_31, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    sendNotificationByType(type, finalParam);
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.VirtualGymDetailsGroupClasses_ClassesSector_32, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        } else {
            sendNotificationByType(type, param);
        }
    }

    /**
     * Hands the recipient string to the chosen channel: an SMS view, an email chooser, or the
     * notification screen.
     */
    private void sendNotificationByType(int type, String param) {

        if (type == 1) {
            try {
                // The SMS screen opens with the listed numbers. Viewing an sms: URI needs no
                // permission.
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.putExtra("sms_body", "");
                intent2.setData(Uri.parse("sms: " + param));
                startActivity(intent2);

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.VirtualGymDetailsGroupClasses_ClassesSector_33, Toast.LENGTH_LONG).show();
            }

        } else if (type == 2) {
            try {
                // The semicolon-joined addresses go into one mailto URI; a failure to start is
                // caught and shown as a toast.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", param, null));

                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.VirtualGymDetailsGroupClasses_ClassesSector_34, Toast.LENGTH_LONG).show();
            }
        } else if (type == 3) {
            // The request type and the bracketed id list are written to preferences, each with its
            // own synchronous commit, before the notification screen starts.
            SharedPreferences settings = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            settings.edit().putString("TypeOfRequest", "CLIENT").commit();
            settings.edit().putString("arrayOfClientOrEmployee", param).commit();
            // Uses request code 1000; onActivityResult acts only on 2000, so this screen's result
            // changes nothing here.
            startActivityForResult(new Intent(getApplicationContext(), VirtualGymNotificationSendNew.class), 1000);
        }
    }
}
