/*
 * Shows a paged, searchable list of club members in a fragment and opens per-member actions from
 * it. onCreateView calls getAllMobileFilters, which loads the filter definitions and saved filters
 * and then calls getCustomersByPage for the first page. getCustomersByPage posts a JSON filter,
 * appends the returned rows to items and binds them through addAdapterToListView; later pages are
 * requested by scrolling, searching, menu choices or filter buttons. The paging state (page,
 * items, usedJsonFilter, lastPage, isLoadingMoreItems) is shared by all these paths. If the server
 * reports a non-2xx status in the body, the fragment registers for a token refresh and
 * onTokenChange repeats the request that was interrupted.
 */
package com.syrevan.EVOCHealthClub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.CustomListViewUsersAdapter;
import com.syrevan.EVOCHealthClub.library.DinamicFilterDialog;
import com.syrevan.EVOCHealthClub.library.Filtro;
import com.syrevan.EVOCHealthClub.library.LoginUtilities;
import com.syrevan.EVOCHealthClub.library.ManagerUtilities;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.StringUtils;
import com.syrevan.EVOCHealthClub.library.TipoFiltros;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymListUsersActivity extends Fragment implements TokenObserver, ManagerUtilities.Observer {

    /**
     * Code of the request to repeat after a token refresh: 5 repeats getTaskTypes and 6 repeats
     * getAllMobileFilters. Null means nothing is pending; onTokenChange clears it after the
     * repeat.
     */
    private Integer requestToReload=null;
    /**
     * Read from each customers response ("canUpdateManagers" equal to 1) and passed to the adapter
     * only when a new adapter is created.
     */
    private boolean canUpdateManagers=false;
    View rootView;
    private EditText inputSearch;
    CustomListViewUsersAdapter adapter;
    /**
     * Rows gathered across every page loaded so far. Callers set it to null to make
     * getCustomersByPage start a new list; otherwise rows are appended to the same list the
     * adapter holds.
     */
    public List<ListViewItem> items;
    /**
     * Shared by getCustomersByPage and getTaskTypes; each of them shows a new dialog when this is
     * null or not showing, and their callbacks dismiss it.
     */
    private ProgressDialog progressDialog;
    public ProgressDialog progressDialog2;
    private ListView listViewUsers;
    private Subject mAccessTokenUtilities;
    private String ClientFilter;
    private String nickname;
    /**
     * Number of the last page loaded, starting at 1; null until the first load. A reload reuses it
     * to fetch pageSize * page rows at once.
     */
    Integer page=null;
    Integer pageOffset=null;

    SharedPreferences prefs;
    ImageView imageViewPhoto;
    TextView textViewNumSocio;
    TextView textViewNumSocio2;
    TextView textViewNome;
    TextView textViewDateEntry;
    TextView textViewEmail;
    TextView textViewDateBorn;
    TextView textViewGenre;
    TextView textViewIdPlanoTreino;
    TextView textViewNumEsquema;

    Button botaoClube;
    Button botaoProf;

    LinearLayout linearLayoutTreinoAulas;

    /**
     * Filter id from the "predefined" field of the filters response, used for the first page load;
     * it stays null when the field is absent, and then the first page uses the dynamic filters.
     */
    Integer predefined=null;

    /**
     * Descriptions and ids of the two saved filters tagged "own_clients_filter" and
     * "func_clients_filter". The two toggle buttons are shown only when both descriptions have
     * been found.
     */
    String own_clients_filter = null;
    Integer own_clients_filterId = null;
    String func_clients_filter = null;
    Integer func_clients_filterId = null;

    /*
     * Filters
     */
    private HashMap<String,List<Filtro>> dynamicFilterKeys;
    /**
     * Like dynamicFilterKeys, these maps are keyed by a filter type's tableName. Each inner map
     * holds one entry per Filtro id, mirroring that Filtro's active flag.
     */
    private HashMap<String,HashMap<Integer,Boolean>> dynamicFilter; // map with filter's key and active state
    /**
     * Filled by saveFilterList with true for each new key.
     */
    private HashMap<String,Boolean> dynamicSelectAll; // map with filter's key and active state
    /**
     * Inquiry type descriptions, loaded from the filters response only while the list is empty.
     * Being static, the list outlives the fragment, so it is loaded once per process.
     * extraOptionsMap maps each description to its idTipoQuestionario, and showOptionsMenu lists
     * these entries as menu options.
     */
    public static ArrayList<String> extraOptions;
    public static HashMap<String,Integer> extraOptionsMap;
    /**
     * When true on resume and an adapter already exists, onResume reloads the list and clears the
     * flag.
     */
    public static boolean reloadOnResume=false;
    /**
     * One entry per filter type sent by the server; null until getAllMobileFilters succeeds.
     * getCustomersByPage, buildJsonFilter and displayChoosenFitler iterate it, so they depend on
     * that load having finished.
     */
    private ArrayList<TipoFiltros> allFilters;
    /**
     * customFilterDescs and customFilterID are parallel lists of saved filters: index i pairs a
     * description with its id. The id is also used as the options menu item id.
     */
    ArrayList<String> customFilterDescs;
    ArrayList<Integer> customFilterID;

    /**
     * True while a customers request is in flight. It blocks scroll-triggered loads so that a page
     * is not requested twice.
     */
    boolean isLoadingMoreItems=false;
    int pageSize=25;
    /**
     * Set when the last response held fewer rows than pageSize. For example, 12 rows against a
     * page size of 25 marks the end, and scrolling stops asking for more.
     */
    private boolean lastPage=false;

    /**
     * Handed to DinamicFilterDialog, which edits the shared filter maps and allFilters in place.
     * confirm then runs filter(), which rebuilds the JSON filter from that edited state.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface(){
        @Override
        public void confirm() {
            filter();
        }
    };

    /**
     * Last search text read by buildJsonFilter, after accents are stripped for name searches.
     */
    String searchTerm="";
    /**
     * Filter JSON cached by getCustomersByPage so that later pages use the same criteria. Callers
     * set it to null when the criteria change, which makes buildJsonFilter run again on the next
     * load.
     */
    public JSONObject usedJsonFilter=null;

    /**
     * Set by the refresh button just before it clears the search box, so the resulting
     * afterTextChanged filters at once instead of waiting for the delay.
     */
    boolean statusSearchCanceled=false;

    /**
     * searchHandler and searchCallback debounce typing: resetDisconnectTimer posts searchCallback
     * to run filter() 1000 ms after the last change.
     */
    private Handler searchHandler = new Handler();
    private TextWatcher searchWatcher;
    private Runnable searchCallback = new Runnable() {
        @Override
        public void run() {
            filter();
        }
    };

    /**
     * Binds the search box, list and filter buttons and loads prefs. It must run before
     * getAllMobileFilters, which reads prefs, and before any response handler touches these views.
     */
    public void importarAssets(View main){

        // obter valores das preferences
        prefs = getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE);

        // Listview Data
        inputSearch = (EditText) main.findViewById(R.id.inputSearch);
        inputSearch.setHint(R.string.search_label5);

        TabHost tabHost = (TabHost) main.findViewById(R.id.tabHost2);

        listViewUsers = (ListView) main.findViewById(R.id.listUsersListView);

        linearLayoutTreinoAulas = (LinearLayout) main.findViewById(R.id.linearLayoutTreinoAulas);

        botaoClube = (Button) main.findViewById(R.id.botaoClube);
        botaoProf = (Button) main.findViewById(R.id.botaoProf);

    }

    /**
     * Resets the paging and filter state because the fragment object can outlive its view, and a
     * recreated view must not reuse old pages or filters. In an orientation that does not match
     * the screen size, the inflated layout is returned with no menu, no views bound and nothing
     * loaded.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.list_users_listview, container, false);

        // reset filters
        allFilters = null;
        dynamicFilterKeys = null;
        dynamicFilter = null;
        dynamicSelectAll = null;
        adapter = null;
        page = null;
        pageOffset = null;
        pageSize = 25;
        items = null;
        lastPage = false;

        // Large and xlarge screens load only in landscape, and smaller screens only in portrait.
        // For example, a phone held in landscape gets the bare layout.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // se layout for um tablet 7 ou maior entao pode ter landscap
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            if(getResources().getConfiguration().orientation == getResources().getConfiguration().ORIENTATION_PORTRAIT) {
                return rootView;
            }
        } else {
            if(getResources().getConfiguration().orientation == getResources().getConfiguration().ORIENTATION_LANDSCAPE){
                return rootView;
            }
        }

        // The options menu is enabled only past the orientation check, so the bare layout shows no
        // menu.
        setHasOptionsMenu(true);
        importarAssets(rootView);

        SharedPreferences sharedpreferences = (getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE));
        nickname=sharedpreferences.getString("nickname","");
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.VirtualGymListUsersActivity_2_1));

        // Starts the load chain: filters first, then the first page of members from inside the
        // filters callback.
        getAllMobileFilters();

        // botao refresh
        final Button buttonRefresh = (Button) rootView.findViewById(R.id.buttonRefresh);
        // Setting the flag before clearing the text makes the watcher filter immediately with the
        // empty search.
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                statusSearchCanceled=true;
                inputSearch.setText("");
                hideKeyboard();
            }
        });
        hideKeyboard();
        return rootView;
    }

    /**
     * Requests all filter definitions for the current gym. The gym id takes two lookups in prefs:
     * "ginasioActual" holds the name of another preference, and that preference holds the id.
     * idAreas is fixed at 3.
     */
    public void getAllMobileFilters(){

        RequestParams params = new RequestParams();
        String focused = prefs.getString("ginasioActual","");
        params.put("fk_idGinasio", prefs.getString(focused,""));
        params.put("numFuncionario", prefs.getString("numFuncionario",""));
        params.put("cod_cargo", prefs.getString("cod_cargo",""));
        params.put("idAreas", 3);

        // The access token is copied into the static RestClient.currentToken before every request;
        // when no token is stored, the default string is sent instead.
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken","accessToken");

        RestClient.get("apiDynamicFilters.php?method=getAllMobileFilters", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseBodyString="";
                try {
                    // If decoding fails, the string stays empty, and both JSON parses below throw,
                    // which leads to the no-communication alert.
                    responseBodyString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject responseObj = new JSONObject(responseBodyString);
                    // A status outside 200–299 inside the body means the token must be renewed.
                    // The fragment registers as an observer, records code 6 so that onTokenChange
                    // calls this method again, and returns without touching any list state. A
                    // parse error in this first block is only printed, because the second block
                    // parses the body again.
                    if(responseObj.has("status")){
                        if(responseObj.getInt("status")<200 || responseObj.getInt("status")>299){
                            mAccessTokenUtilities= AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymListUsersActivity.this);
                            requestToReload=6;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject responseObj = new JSONObject(responseBodyString);

                    Integer successGetAllMobileFilters = responseObj.getInt("successGetAllMobileFilters");

                    // load extra options
                    if(extraOptions==null){
                        extraOptions = new ArrayList<String>();
                    }
                    if(extraOptionsMap==null){
                        extraOptionsMap = new HashMap<String, Integer>();
                    }
                    // Inquiry options are filled only when the list is empty, so repeated loads do
                    // not add duplicates.
                    if(extraOptions.size()==0){
                        JSONArray getAllInquiryTypesByTypeOfEvaluation = new JSONArray();
                        JSONObject json = new JSONObject(responseBodyString);
                        if(json.has("getAllInquiryTypesByTypeOfEvaluation")){
                            // A missing array leaves the empty JSONArray, so no inquiry options
                            // are added.
                            getAllInquiryTypesByTypeOfEvaluation = new JSONObject(responseBodyString).getJSONArray("getAllInquiryTypesByTypeOfEvaluation");
                        }
                        for(int i = 0; i < getAllInquiryTypesByTypeOfEvaluation.length(); i++){
                            Integer idTipoQuestionario = getAllInquiryTypesByTypeOfEvaluation.getJSONObject(i).getInt("idTipoQuestionario");
                            String descricao= getAllInquiryTypesByTypeOfEvaluation.getJSONObject(i).getString("descricao");
                            extraOptions.add(descricao);
                            extraOptionsMap.put(descricao,idTipoQuestionario);
                        }
                    }

                    // Empties the task-type cache, or creates it if absent. The next "add task"
                    // choice in showOptionsMenu then sees it empty and fetches fresh types through
                    // getTaskTypes.
                    if (VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
                        VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
                    } else {
                        VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
                    }

                    if(successGetAllMobileFilters==1){

                        if(responseObj.has("predefined")){
                            predefined=responseObj.getInt("predefined");
                        }

                        // load all filters
                        allFilters(responseObj);
                        getAllFilterByEmployeeAndTypeAux(responseObj);
                        getCustomersByPage(false,predefined);

                    }else{
                        // When the success flag is not 1, the server's message is shown under a
                        // fixed title and no page is loaded.
                        String message = responseObj.getString("message");
                        showAlertDialogMessage(getString(R.string.VirtualGymListTasksActivity_4),message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any missing field or malformed body ends here with a generic alert; no page
                    // is loaded.
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
            }
        });
    }


    /**
     * Highlights the button of the saved filter being shown and writes the row count on it,
     * uppercased. For example, with own_clients_filter "Mine" and total 40, botaoProf reads "MINE
     * (40)". Any other filter id turns both buttons black, and the bar is hidden unless both
     * tagged filters exist.
     */
    private void setFitlerButtons(Integer idFiltros,Integer total){
        if((own_clients_filter != null)&&(func_clients_filter != null)) {
            linearLayoutTreinoAulas.setVisibility(View.VISIBLE);
            if (idFiltros.equals(own_clients_filterId)) {
                // esta selecionado proprios
                botaoClube.setBackgroundResource(R.color.blackColor);
                botaoProf.setBackgroundResource(R.color.gymColor);
                String text = own_clients_filter+" ("+total+")";
                botaoProf.setText(text.toUpperCase());
            } else if (idFiltros.equals(func_clients_filterId)) {
                // esta selecionado clube
                botaoClube.setBackgroundResource(R.color.gymColor);
                String text = func_clients_filter+" ("+total+")";
                botaoClube.setText(text.toUpperCase());
                botaoProf.setBackgroundResource(R.color.blackColor);
            } else {
                botaoClube.setBackgroundResource(R.color.blackColor);
                botaoProf.setBackgroundResource(R.color.blackColor);
            }
        }else{
            linearLayoutTreinoAulas.setVisibility(View.GONE);
        }
    }


    /**
     * Rebuilds the saved-filter lists from scratch and finds the two tagged filters. It then wires
     * the toggle buttons and asks for the menu to be rebuilt, so the saved-filter submenu now
     * includes the loaded entries.
     */
    public void getAllFilterByEmployeeAndTypeAux(JSONObject responseObj) throws JSONException {

        customFilterDescs = new ArrayList<>();
        customFilterID = new ArrayList<>();
        JSONArray row = responseObj.getJSONArray("getAllFilterByEmployeeAndTypeAux");
        for(int i = 0; i < row.length(); i++){
            JSONObject objectJSONFiltros = row.getJSONObject(i);

            String desc = objectJSONFiltros.getString("descricao");
            Integer id = objectJSONFiltros.getInt("idFiltros");
            customFilterDescs.add(desc);
            customFilterID.add(id);

            // aqui temos de saber quais os filtros com a tag "own_clients" e "func_clients"
            if(objectJSONFiltros.getString("tag").equals("own_clients_filter")) {
                own_clients_filter = objectJSONFiltros.getString("descricao");
                own_clients_filterId = objectJSONFiltros.getInt("idFiltros");
            }
            if(objectJSONFiltros.getString("tag").equals("func_clients_filter")) {
                func_clients_filter = objectJSONFiltros.getString("descricao");
                func_clients_filterId = objectJSONFiltros.getInt("idFiltros");
            }
            // Inside the loop, so the button labels are set as soon as both tagged filters have
            // been seen.
            if((own_clients_filter!=null)&&(func_clients_filter!=null)){
                botaoClube.setText(func_clients_filter);
                botaoProf.setText(own_clients_filter);
            }

        }
        // botao clientes do clube
        botaoClube.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                items=null;
                usedJsonFilter=null;
                getCustomersByPage(true,func_clients_filterId);
            }
        });
        // botao proprios clientes
        botaoProf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                items=null;
                usedJsonFilter=null;
                getCustomersByPage(true,own_clients_filterId);
            }
        });

        // getActivity can be null when the response arrives after the fragment has been detached.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

    }

    /**
     * Pagination
     */

    public void getCustomersByPage(final Boolean reload, final Integer filterToOpen){

        if(filterToOpen==null){
            // The generic title is set only on a reload or the first load, so scrolling with
            // dynamic filters keeps the current title.
            if(reload || page==null) {
                ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.VirtualGymListUsersActivity_2));
            }
        }else{
            for(int i=0;i<customFilterDescs.size();i++){
                int tempFilterId = customFilterID.get(i);
                final String description = customFilterDescs.get(i);
                if(filterToOpen.equals(tempFilterId)){
                    ((MainActivity) getActivity()).setActionBarTitle(description);
                }
            }
        }

        // load extra options
        if(extraOptions==null){
            extraOptions = new ArrayList<String>();
        }
        if(extraOptionsMap==null){
            extraOptionsMap = new HashMap<String, Integer>();
        }
        if(items==null){
            items = new ArrayList<ListViewItem>();
        }

        // reset filters
        if(filterToOpen!=null){
            // reset all filters
            for(TipoFiltros filter : allFilters){
                // A saved filter replaces the dynamic ones, so every type is deactivated here.
                // displayChoosenFitler turns back on those the response lists in filterDetails.
                filter.active=false;
            }
        }

        // Cleared in both callbacks; until then the scroll listener will not request another page.
        isLoadingMoreItems=true;

        if(progressDialog==null){
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.VirtualGymListTasksActivity_3));
        }
        if(!progressDialog.isShowing()){
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.VirtualGymListTasksActivity_3));
        }

        JSONObject jsonObjectFilter = new JSONObject();
        try {
            // The cached object is reused and mutated: the paging and employee keys put below
            // overwrite the previous request's values in it.
            if(usedJsonFilter==null) {
                jsonObjectFilter = buildJsonFilter(filterToOpen);
                usedJsonFilter=jsonObjectFilter;
            }else{
                jsonObjectFilter=usedJsonFilter;
            }

            JSONObject pageFilters = new JSONObject();
            JSONArray orderList= new JSONArray();
            JSONObject order= new JSONObject();
            // The default order is by numSocio with sortBy "1". An active free-text filter of type
            // 43 with a result overrides this: its result is split on '#', the first part gives
            // the key and the second gives sortBy, each with "CB?ID=" removed. For example,
            // "CB?ID=nome#CB?ID=0" gives key "nome" and sortBy "0". If several qualify, the last
            // one wins.
            String orderKey="numSocio";
            String sortBy="1";
            for(TipoFiltros filter : allFilters){
                if(filter.active && filter.tableName.equals("null") && !filter.filterResult.equals("") && filter.idTiposFiltro==43){
                    orderKey=filter.filterResult.split("#")[0].replace("CB?ID=","");
                    sortBy=filter.filterResult.split("#")[1].replace("CB?ID=","");
                }
            }
            order.put("key", orderKey);
            order.put("sortBy", sortBy);
            orderList.put(order);

            pageFilters.put("order",orderList);

            if(reload) {
                // Refetches every page shown so far in one request, so the rebuilt list keeps its
                // depth.
                final int pageSizeReload = pageSize * page;
                pageFilters.put("pageOffset", 0);
                pageFilters.put("pageSize", pageSizeReload);
            }else {
                if (page == null) {
                    page = 1;
                } else {
                    page++;
                }
                // Offsets are 0-based. For example, page 4 with size 25 starts at row 75.
                pageOffset = (page - 1) * pageSize;
                pageFilters.put("pageOffset", pageOffset);
                pageFilters.put("pageSize", pageSize);

            }
            jsonObjectFilter.put("pageFilters", pageFilters);

            jsonObjectFilter.put("numFuncionario", prefs.getString("numFuncionario",""));
            jsonObjectFilter.put("role", prefs.getString("cod_cargo",""));
            jsonObjectFilter.put("isMobile", 1);
        }catch (JSONException e){
            e.printStackTrace();
        }

        // Put Http parameter
        StringEntity entity = new StringEntity(jsonObjectFilter.toString(), "UTF-8");

        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken","accessToken");

        // Posted as a raw JSON body rather than form parameters, unlike the GET requests in this
        // class.
        RestClient.postJson(getContext(), Constants.BASE_URL, "apiUsers.php?method=getCustomersByPage", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseBodyString="";
                try {
                    responseBodyString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {

                    JSONObject responseObj = new JSONObject(responseBodyString);

                    Integer successGetCustomersByPage = responseObj.getInt("successGetCustomersByPage");

                    if(successGetCustomersByPage==1){
                        // Stays 0 when the response has no counts object, and then the filter
                        // button shows "(0)".
                        int numberOfCustomers = 0;

                        if(responseObj.has("getCustomersByPageCounts")){
                            JSONObject getCustomersByPageCounts = responseObj.getJSONObject("getCustomersByPageCounts");
                            if(getCustomersByPageCounts.has("totalCustomers")){
                                numberOfCustomers=getCustomersByPageCounts.getInt("totalCustomers");
                            }
                        }

                        if(filterToOpen!=null){
                            setFitlerButtons(filterToOpen,numberOfCustomers);
                        }

                        canUpdateManagers=responseObj.getInt("canUpdateManagers")==1;
                        JSONArray row = responseObj.getJSONArray("getCustomersByPage");
                        // A full page (length equal to pageSize) leaves scrolling enabled, even if
                        // it happens to be the final one; the next request then returns fewer rows
                        // and sets the flag.
                        if(row.length()<pageSize){
                            lastPage=true;
                        }else{
                            lastPage=false;
                        }
                        for(int i = 0; i < row.length(); i++){
                            JSONObject objectJSONFiltros = row.getJSONObject(i);
                            String image="";
                            // The photo URL is built from numSocio only for unprotected members;
                            // protected ones get an empty image string.
                            if(objectJSONFiltros.getInt("protegido")==0) {
                                image = "https://cdn.gymapp.example/images/club/users/" + objectJSONFiltros.getString("numSocio") + ".jpg";
                            }
                            String numEsquema = objectJSONFiltros.getString("numEsquema");

                            // getString returns the text "null" for a JSON null, so the "ToOpen"
                            // values replace the defaults only when the server supplied a real
                            // value.
                            if(!objectJSONFiltros.getString("numEsquemaToOpen").equals("null")){
                                numEsquema= objectJSONFiltros.getString("numEsquemaToOpen");
                            }

                            String id_planoTreino = objectJSONFiltros.getString("id_planoTreino");

                            if(!objectJSONFiltros.getString("id_planoTreinoToOpen").equals("null")){
                                id_planoTreino= objectJSONFiltros.getString("id_planoTreinoToOpen");
                            }

                            // load the nickname of the manager with area id 3
                            String nicknameFuncAux = "";

                            JSONArray jsonArrayManagers = objectJSONFiltros.getJSONArray("managers");
                            for(int j = 0; j < jsonArrayManagers.length(); j++) {
                                JSONObject objectManagers = jsonArrayManagers.getJSONObject(j);
                                if(objectManagers.getInt("fk_idAreaResponsavel")==3){
                                    nicknameFuncAux=objectManagers.getString("nickname");
                                }
                            }

                            ListViewItem item = new ListViewItem(  image,
                                    objectJSONFiltros.getString("nome"),
                                    objectJSONFiltros.getString("numSocio"),
                                    objectJSONFiltros.getString("dataIncricao"),
                                    objectJSONFiltros.getString("email"),
                                    objectJSONFiltros.getString("dataDeNascimento"),
                                    objectJSONFiltros.getString("sexo"),
                                    id_planoTreino,
                                    numEsquema,
                                    objectJSONFiltros.getString("ratio"),
                                    objectJSONFiltros.getString("countDays"),
                                    nicknameFuncAux,
                                    objectJSONFiltros.getString("codRegisto"));

                            item.hasApp=objectJSONFiltros.getString("hasApp");
                            item.telefone=objectJSONFiltros.getString("numeroTelemovel");
                            // This static list is cleared and refilled for every row, so after the
                            // loop it holds the area order of the last row processed.
                            if(CustomListViewUsersAdapter.managerOrder==null){
                                CustomListViewUsersAdapter.managerOrder = new ArrayList<String>();
                            }else{
                                CustomListViewUsersAdapter.managerOrder.clear();
                            }

                            // The spinner items are built once per process, from the managers of
                            // the first row that finds the list null; later loads leave them
                            // unchanged.
                            if(ManagerUtilities.spinnerItems==null){
                                ManagerUtilities.spinnerItems=new ArrayList<>();

                                    for(int j = 0; j < jsonArrayManagers.length(); j++) {
                                        JSONObject objectManagers = jsonArrayManagers.getJSONObject(j);
                                        ManagerUtilities.SpinnerItem spinnerItem = new ManagerUtilities.SpinnerItem(objectManagers.getInt("fk_idAreaResponsavel"),objectManagers.getString("areaResponsabilidade"));
                                        ManagerUtilities.spinnerItems.add(spinnerItem);
                                    }
                            }

                            for(int j = 0; j < jsonArrayManagers.length(); j++) {
                                JSONObject objectManagers = jsonArrayManagers.getJSONObject(j);
                                // Keyed by area name, so a second manager for the same area
                                // replaces the first on that item.
                                item.addManager(objectManagers.getString("areaResponsabilidade"),objectManagers.getString("nickname"));
                                CustomListViewUsersAdapter.managerOrder.add(objectManagers.getString("areaResponsabilidade"));
                            }

                            items.add(item);
                        }
                        JSONObject responseObj2= new JSONObject(responseBodyString);
                        if(responseObj2.has("filterDetails")){
                            // Synchronizes the local filter state with the filter the server
                            // actually applied, so the filter dialog reflects it.
                            displayChoosenFitler(new JSONObject(responseBodyString).getJSONObject("filterDetails"));
                        }
                        // A reload, or the first load, has a new items list, so a new adapter is
                        // bound. A scroll load appended to the list the adapter already holds, so
                        // a notify is enough.
                        if(adapter!=null && !reload){
                            adapter.notifyDataSetChanged();
                        }else{
                            addAdapterToListView(items);
                        }
                    }
                    // A server message is shown whether or not the request succeeded.
                    if(responseObj.has("message")){
                        String title = responseObj.getString("title");
                        String message = responseObj.getString("message");
                        showAlertDialogMessage(title,message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                }
                // Dismissed and the loading flag cleared on both success and parse failure, so
                // scrolling can trigger the next page.
                progressDialog.dismiss();
                isLoadingMoreItems=false;

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                isLoadingMoreItems=false;
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Marks as active every filter type the server reports in filterDetails. For a dynamic type,
     * the value may be an array of ids or a single id (0 means none). Each option is set active
     * exactly when its id is listed; for example, [2,5] keeps options 2 and 5 on and turns the
     * rest off, mirrored in dynamicFilter. Other types take their "valor" from the matching
     * otherFilter entry. Types that are not mentioned keep their current state, and any error is
     * printed and swallowed.
     */
    public void displayChoosenFitler(JSONObject filterDetails){

        try {
            for(TipoFiltros filter : allFilters){
                // filter dinamico
                if(filterDetails.has(filter.tableName)){
                    filter.active=true;
                    ArrayList<Integer> tempList = new ArrayList<>();
                    try{
                        JSONArray array = filterDetails.getJSONArray(filter.tableName);
                        for(int i = 0; i < array.length(); i++) {
                            tempList.add(array.getInt(i));
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        try {
                            // Fallback for a single id in place of an array.
                            Integer id = filterDetails.getInt(filter.tableName);
                            if(id!=0){
                                tempList.add(id);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    List<Filtro> listaFiltros = dynamicFilterKeys.get(filter.tableName);
                    if(listaFiltros!=null){
                        for(Filtro filtro:listaFiltros){
                            filtro.active=tempList.contains(filtro.id);
                            dynamicFilter.get(filter.tableName).put(filtro.id,filtro.active);
                        }
                    }
                // texto
                }else{
                    if(filterDetails.has("otherFilter")){
                        JSONArray array = filterDetails.getJSONArray("otherFilter");
                        for(int i = 0; i < array.length(); i++) {
                            JSONObject valuesToInsert = array.getJSONObject(i);
                            if(filter.idTiposFiltro==valuesToInsert.getInt("fk_idTiposFiltro")){
                                filter.active=true;
                                filter.filterResult=valuesToInsert.getString("valor");
                            }
                        }
                    }
                }
            }

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Adds the saved filters as a submenu whose item ids are the filter ids. The menu is built
     * again after getAllFilterByEmployeeAndTypeAux invalidates it, since customFilterDescs is
     * still null on the first build.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        getActivity().getMenuInflater().inflate(R.menu.users_menu, menu);

        // custom filters
        if(customFilterDescs!=null){
            SubMenu sub = menu.addSubMenu(R.string.VirtualGymListTasksActivity_2);
            for(int i=0;i<customFilterDescs.size();i++){
                sub.add(0, customFilterID.get(i), 0, customFilterDescs.get(i));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refreshItem:
                // Ignored until filters and the first page are loaded. The refresh keeps
                // usedJsonFilter, so the same criteria are fetched again to the same depth.
                if(allFilters==null || page==null){
                    return true;
                }
                items=null;
                getCustomersByPage(true,null);
                return true;
            case R.id.calendartype_filter:
                // The dialog edits dynamicFilterKeys, dynamicFilter and allFilters in place;
                // confirmInterface applies the edits.
                DinamicFilterDialog filter = new DinamicFilterDialog(confirmInterface,getActivity(),dynamicFilterKeys,dynamicFilter,allFilters);
                filter.showFilterDialog();
                return true;
        }
        // Any other non-zero id is taken as a saved filter id from the submenu; the submenu entry
        // itself has id 0 and is passed on.
        if(item.getItemId()!=0){
            items=null;
            usedJsonFilter=null;
            getCustomersByPage(true, item.getItemId());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-runs the search with fresh criteria from page 1 to the current depth, because reload
     * keeps the page number. It does nothing before the first load.
     */
    public void filter() {
        if(allFilters==null || page==null){
            return;
        }
        items=null;
        usedJsonFilter=null;
        getCustomersByPage(true,null);
    }

    /**
     * With an id, returns just {"idFiltros": id}. Without one, it returns clientFilters for the
     * search, plus filters holding, for each active dynamic type, its tableName mapped to the ids
     * of its active options. Free-text types go under "otherFilter", with type 43 left out because
     * it only sets the ordering. An active dynamic type with no option selected sends an empty
     * array.
     */
    public JSONObject buildJsonFilter(Integer idFiltros) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONObject filtersObject = new JSONObject();
        if(idFiltros==null) {
            JSONArray otherFilterArrya = new JSONArray();
            for (TipoFiltros filter : allFilters) {
                if (filter.active) {
                    if (filter.tableName.equals("null")) {
                        if (!filter.filterResult.equals("")) {
                            if (filter.idTiposFiltro != 43) {
                                JSONObject otherFilters = new JSONObject();
                                otherFilters.put("fk_idTiposFiltro", filter.idTiposFiltro);
                                otherFilters.put("valor", filter.filterResult);
                                otherFilters.put("descricao", filter.descricao);
                                otherFilters.put("widgetTypeTag", filter.widgetTypeTag);
                                otherFilterArrya.put(otherFilters);
                            }
                        }
                    } else {
                        final JSONArray idFiltrosArray = new JSONArray();
                        if (dynamicFilterKeys.containsKey(filter.tableName)) {
                            List<Filtro> listaFiltros = dynamicFilterKeys.get(filter.tableName);
                            for (Filtro filtro : listaFiltros) {
                                if (filtro.active)
                                    idFiltrosArray.put(filtro.id);
                            }
                        }
                        filtersObject.put(filter.tableName, idFiltrosArray);
                    }
                }
            }

            searchTerm = inputSearch.getText().toString();

            JSONObject clientFilters= new JSONObject();
            if(!searchTerm.equals("")) {
                // A number searches by member number. Any other text becomes a regex requiring
                // every space-separated word, in any order, on the uppercased, accent-free name.
                // For example, "ana silva" gives "^(?=.*ANA)(?=.*SILVA).*$".
                if (isValidInteger(searchTerm)) {
                    clientFilters.put("numSocio", searchTerm);
                } else {
                    searchTerm = StringUtils.stripAccents(searchTerm);
                    String originalText = searchTerm.toUpperCase();
                    String[] partes = originalText.split(" ");
                    StringBuilder pattern = new StringBuilder("^");
                    for (String parte : partes) {
                        pattern.append("(?=.*").append(parte).append(")");
                    }
                    pattern.append(".*$");
                    clientFilters.put("nameFilter", pattern.toString());
                }
            }
            jsonObject.put("clientFilters",clientFilters);
            filtersObject.put("otherFilter", otherFilterArrya);
            jsonObject.put("filters", filtersObject);
        }else{
            filtersObject.put("idFiltros", idFiltros);
            return filtersObject;
        }
        return jsonObject;
    }

    /**
     * Any exception is printed and ignored; for example, getCurrentFocus returning null when no
     * view has focus.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if(imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * reloadOnResume lets another screen request a refresh of this list when the user comes back;
     * nothing happens before an adapter exists.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Set where a training plan is started, since that changes the member's row.
        if(reloadOnResume && adapter!=null){
            reloadOnResume=false;
            items=null;
            getCustomersByPage(true,null);
        }

    }


    // sets the adapter on the list and registers the list and search listeners
    public void addAdapterToListView(List<ListViewItem> items){

        // The adapter wraps the list passed in, which is the items field, so appends from later
        // pages appear after notifyDataSetChanged.
        ClientFilter = nickname;

        adapter = new CustomListViewUsersAdapter(getActivity(), items,VirtualGymListUsersActivity.this);
        adapter.setCanUpdateManagers(canUpdateManagers);
        listViewUsers.setAdapter(adapter);

        // add menu on item click
        listViewUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The clicked row's views are kept in fields because showOptionsMenu and its
                // dialog callbacks later read the member number, plan, sex and birth date from
                // them.
                textViewNumSocio = (TextView) view.findViewById(R.id.itemTextViewNumSocio);
                textViewNumSocio2 = (TextView) view.findViewById(R.id.itemTextViewNumSocio2);
                textViewNome = (TextView) view.findViewById(R.id.itemTextViewNome);
                textViewDateEntry = (TextView) view.findViewById(R.id.itemTextViewDataInscricao);
                textViewEmail = (TextView) view.findViewById(R.id.itemTextViewEmail);
                textViewDateBorn = (TextView) view.findViewById(R.id.itemTextViewDataNascimento);
                textViewGenre = (TextView) view.findViewById(R.id.itemTextViewSexo);
                textViewIdPlanoTreino = (TextView) view.findViewById(R.id.itemTextViewIdPlanoTreino);
                textViewNumEsquema = (TextView) view.findViewById(R.id.itemTextViewNumEsquema);
                imageViewPhoto = (ImageView) view.findViewById(R.id.itemImageViewExercise);

                SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE);
                // Module list is stored as a JSON array of strings; the options menu opens only
                // when module "2" is enabled.
                String modules = prefs.getString("arrayModulos",null);
                Gson gson = new Gson();
                String[] modulesArray = gson.fromJson(modules, String[].class);

                boolean isAtive2 = false;
                for (String modulo:modulesArray) {
                    if (modulo.equals("2")) {
                        isAtive2=true;
                    }
                }

                if(isAtive2) {
                    // A row whose name text is "Protegido" gets the menu that only offers cancel.
                    if(textViewNome.getText().toString().equals("Protegido")) {
                        showOptionsMenuBlocked();
                    }else{
                        showOptionsMenu();
                    }
                }

            }
        });

        //Search
        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //If the key is the "enter" button
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Perform action on key press
                        hideKeyboard();
                        filter();
                        stopDisconnectTimer();
                    }
                    return true;
                }
                return false;
            }
        });
        // addTextChangedListener adds to the existing watchers, so the previous watcher is removed
        // first to avoid duplicate searches when the adapter is rebuilt.
        if(searchWatcher!=null){
            inputSearch.removeTextChangedListener(searchWatcher);
        }
        searchWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // The refresh-button path filters immediately; normal typing restarts the 1 s
                // timer. The flag is cleared afterwards in both cases.
                if(statusSearchCanceled){
                    filter();
                    stopDisconnectTimer();
                }else{
                    resetDisconnectTimer();
                }
                statusSearchCanceled=false;
            }
        };
        inputSearch.addTextChangedListener(searchWatcher);

        // When scrolling load more data
        listViewUsers.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0 && visibleItemCount == 0){
                    // nothing to show
                }else if(firstVisibleItem + visibleItemCount == totalItemCount && !isLoadingMoreItems && !lastPage) {
                    getCustomersByPage(false,null);
                }
            }
        });

    }

    /**
     * Removing first keeps at most one pending search, so typing "abc" quickly runs one search 1 s
     * after the "c".
     */
    public void resetDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }

    public void stopDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
    }


    /**
     * Integer.valueOf never returns null, so any parse that succeeds returns true. "-5" counts as
     * a number, while "12345678901" overflows and falls back to a name search.
     */
    public static Boolean isValidInteger(String searchTerm){
        try {
            Integer judge=Integer.valueOf(searchTerm);
            if(judge!=null){
                return true;
            }else{
                return false;
            }
        }catch (NumberFormatException exc){
        }
        return false;
    }

    /**
     * Member number passed to the task editor; showOptionsMenu sets it and addTask clears it after
     * use.
     */
    Integer numSocio = null;

    /**
     * Opens the task editor in create mode, for the chosen member when numSocio is set, and resets
     * both task flags for the next use.
     */
    public void addTask(){
        // Open On tasks activity
        Intent intent = new Intent(getContext(), VirtualGymTaskEditorActivity.class);
        intent.putExtra("edit", false);
        if(numSocio!=null){
            intent.putExtra("numSocio",numSocio);
        }
        startActivity(intent);
        openAddTaskOnSucess=false;
        numSocio = null;

    }

    /**
     * True while task types are being fetched so that getTaskTypes opens the editor when they
     * arrive.
     */
    boolean openAddTaskOnSucess = false;

    // ao carregar no utilizador da lista abre este menu
    private void showOptionsMenu(){

        // Module "5" adds the task option at the top of the menu.
        SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE);
        String modules = prefs.getString("arrayModulos",null);
        Gson gson = new Gson();
        String[] modulesArray = gson.fromJson(modules, String[].class);

        boolean isAtive5 = false;
        for (String modulo:modulesArray) {
            if (modulo.equals("5")) {
                isAtive5=true;
            }
        }

        final CharSequence[] options;
        if(LoginUtilities.newInquiry){

            // New-inquiry layout: [task], training plan, plan history, evaluation, one entry per
            // inquiry type, then cancel. For example, module 5 with 2 inquiry types gives 7
            // entries.
            int newSize = (isAtive5? extraOptions.size()+5: extraOptions.size()+4);
            options = new CharSequence[newSize];
            int index = 0;
            if(isAtive5) {
                options[index++] = getString(R.string.ManagerUtilities_13);
            }
            // training options
            options[index++] = getString(R.string.ManagerUtilities_14);
            options[index++] = getString(R.string.ManagerUtilities_9);
            options[index++] = getString(R.string.ManagerUtilities_10);
            // inquiry options
            for(String extraOption : extraOptions){
                options[index++] = extraOption;
            }
            // After the loop, index equals newSize - 1, so cancel takes the last free slot.
            options[newSize-1] =  getString(R.string.cancel_label);
        }else{
            // Without new inquiries, the fixed list includes the anamnesis option
            // (ManagerUtilities_11) in place of the per-type inquiry entries.
            options = (isAtive5? new CharSequence[] {getString(R.string.ManagerUtilities_13),getString(R.string.ManagerUtilities_14),getString(R.string.ManagerUtilities_9),getString(R.string.ManagerUtilities_10),getString(R.string.ManagerUtilities_11),getString(R.string.cancel_label)}: new CharSequence[] {getString(R.string.ManagerUtilities_14),getString(R.string.ManagerUtilities_9),getString(R.string.ManagerUtilities_10),getString(R.string.ManagerUtilities_11),getString(R.string.cancel_label)});
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom);
        builder.setTitle(getString(R.string.VirtualGymListUsersActivity_3)+textViewNumSocio2.getText().toString());
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Options are matched by their text in this order, so an inquiry description equal
                // to a fixed label would be handled by the fixed branch.
                if(options[which].equals(getString(R.string.ManagerUtilities_13))){

                    numSocio = Integer.parseInt(textViewNumSocio.getText().toString());

                    // verificar se ja fez getAllTaskTypeByEmployee
                    if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null
                                && VirtualGymTaskEditorActivity.todosTiposTarefas.size() != 0 && VirtualGymTaskEditorActivity.todosTiposTarefasDescs.size() != 0){
                        addTask();
                    }else{
                        openAddTaskOnSucess=true;
                        getTaskTypes();
                    }

                }else if (options[which].equals(getString(R.string.ManagerUtilities_9))) {
                    Intent intent = new Intent(getActivity().getApplicationContext(),VirtualGymTrainingPlanHistoryActivity.class);
                    intent.putExtra("numSocio",textViewNumSocio.getText().toString());
                    intent.putExtra("numEsquema",textViewNumEsquema.getText().toString());
                    intent.putExtra("id_planoTreino",textViewIdPlanoTreino.getText().toString());
                    startActivity(intent);
                }else if(options[which].equals(getString(R.string.ManagerUtilities_14))) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    ManagerUtilities managerUtilities = new ManagerUtilities(getContext(),inflater,VirtualGymListUsersActivity.this);
                    // This fragment is passed as the observer, so the plan chosen there comes back
                    // through genericOperation.
                    managerUtilities.startTrainningPlan(Integer.parseInt(textViewNumSocio.getText().toString()),"");
                }else if(options[which].equals(getString(R.string.ManagerUtilities_10))) {
                    Intent intent = new Intent(getActivity().getApplicationContext(),VirtualGymPhysicalEvaluationActivity.class);
                    intent.putExtra("numSocio",textViewNumSocio.getText().toString());
                    intent.putExtra("sex",textViewGenre.getText().toString());
                    startActivity(intent);
                }else if(options[which].equals(getString(R.string.ManagerUtilities_11)) && !LoginUtilities.newInquiry) {
                    //noinquiry
                    Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymFichaAnamneseActivity.class);
                    intent.putExtra("numSocio", textViewNumSocio.getText().toString());
                    intent.putExtra("sex", textViewGenre.getText().toString());

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar cal = Calendar.getInstance();
                    try {
                        // Birth date is read from the view's content description as yyyy-MM-dd,
                        // for example "1990-07-15". A ParseException sends age "0".
                        cal.setTime(dateFormat.parse(textViewDateBorn.getContentDescription().toString()));
                        intent.putExtra("age", "" + getAge(cal));
                    } catch (ParseException e) {
                        intent.putExtra("age", "0");
                    }

                    // The title here is passed as a resource id, while the inquiry branch passes
                    // the option text.
                    intent.putExtra("title", R.string.VirtualGymListUsersActivity_4);
                    startActivity(intent);
                }else if(options[which].equals(getString(R.string.cancel_label))) {
                    dialog.dismiss();
                    //extra option
                }else if(extraOptionsMap.containsKey(options[which])){
                    Intent intent = new Intent(getActivity().getApplicationContext(),VirtualGymInquiryHistoryActivity.class);
                    intent.putExtra("numSocio",textViewNumSocio.getText().toString());
                    intent.putExtra("sex",textViewGenre.getText().toString());

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar cal = Calendar.getInstance();
                    try {
                        cal.setTime(dateFormat.parse(textViewDateBorn.getContentDescription().toString()));
                        intent.putExtra("age", "" + getAge(cal));
                    } catch (ParseException e) {
                        intent.putExtra("age", "0");
                    }
                    intent.putExtra("idTipoQuestionario", extraOptionsMap.get(options[which]));
                    intent.putExtra("title", options[which]);
                    startActivity(intent);
                }
            }
        });
        builder.show();
    }
    /**
     * Age in whole years: the year difference, less one if this year's birthday has not come yet.
     * For example, a difference of 30 with the birth month later than the current month gives 29.
     */
    public static int getAge(Calendar dob) {
        Calendar today = Calendar.getInstance();
        int curYear = today.get(Calendar.YEAR);
        int dobYear = dob.get(Calendar.YEAR);
        int age = curYear - dobYear;

        // if the birthday has not occurred this year (today's date is pre-birthday),
        // then subtract 1 from age
        int curMonth = today.get(Calendar.MONTH);
        int dobMonth = dob.get(Calendar.MONTH);
        if (dobMonth > curMonth) { // this year can't be counted!
            age--;
        } else if (dobMonth == curMonth) { // same month? check for day
            int curDay = today.get(Calendar.DAY_OF_MONTH);
            int dobDay = dob.get(Calendar.DAY_OF_MONTH);
            if (dobDay > curDay) { // this year can't be counted!
                age--;
            }
        }
        return age;
    }

    /*
    When the user clicks on the user and that user is protected his profile will be blocked, so only the options of cancel are shown
     */
    private void showOptionsMenuBlocked(){

        final CharSequence[] options = {getString(R.string.cancel_label)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom);
        builder.setTitle(getString(R.string.VirtualGymListUsersActivity_3)+textViewNumSocio2.getText().toString());
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(options[which].equals(getString(R.string.cancel_label))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Fetches the task types the employee may use and stores them in the task editor's static
     * lists, with the same in-body token check as getAllMobileFilters. Code 5 makes onTokenChange
     * call this method again.
     */
    public void getTaskTypes() {

        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.VirtualGymListUsersActivity_1));
        }
        if (!progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.VirtualGymListUsersActivity_1));
        }

        RequestParams params = new RequestParams();
        String focused = prefs.getString("ginasioActual", "");
        params.put("fk_idGinasio", prefs.getString(focused, ""));
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));

        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiTasks.php?method=getAllTaskTypeByEmployee", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseBodyString = "";
                try {
                    responseBodyString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject responseObj = new JSONObject(responseBodyString);
                    if (responseObj.has("status")) {
                        if (responseObj.getInt("status") < 200 || responseObj.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymListUsersActivity.this);
                            requestToReload = 5;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject responseObj = new JSONObject(responseBodyString);

                    Integer successGetAllTaskTypeByEmployee = responseObj.getInt("successGetAllTaskTypeByEmployee");

                    // Existing lists are cleared rather than replaced, so other holders of the
                    // same list objects see the new contents.
                    if (VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
                        VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
                    } else {
                        VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
                    }

                    // get all task types by employee and time
                    if (successGetAllTaskTypeByEmployee == 1) {
                        JSONArray row = responseObj.getJSONArray("getAllTaskTypeByEmployee");
                        for (int i = 0; i < row.length(); i++) {
                            JSONObject objectTaskTypes = row.getJSONObject(i);
                            Integer id = objectTaskTypes.getInt("idTipoTarefa");
                            String descricao = objectTaskTypes.getString("descricao");
                            // The Filtro only carries the permission flags read here; they are
                            // copied into the TipoTarefa below.
                            Filtro filtro = new Filtro(id, descricao, true);
                            filtro.addTask = objectTaskTypes.getInt("podeCriar");
                            filtro.editTaskHour = objectTaskTypes.getInt("podeEditar");
                            filtro.editTaskEmp = objectTaskTypes.getInt("podeEditarResponsavel");
                            filtro.cancelTask = objectTaskTypes.getInt("podeCancelar");
                            filtro.reopenTask = objectTaskTypes.getInt("podeReabrir");

                            JSONArray jsonArrayDuration = objectTaskTypes.getJSONArray("duracoes");
                            ArrayList<Integer> duration = new ArrayList<>();
                            //fill the array
                            for (int j = 0; j < jsonArrayDuration.length(); j++) {
                                duration.add(jsonArrayDuration.getInt(j));
                            }

                            VirtualGymTaskEditorActivity.todosTiposTarefas.add(new VirtualGymTaskEditorActivity.TipoTarefa(id, descricao, objectTaskTypes.getInt("showDateTime"), filtro.addTask, filtro.editTaskHour, filtro.editTaskEmp, filtro.cancelTask,duration));
                            VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add(descricao);

                            // addTask clears the flag, so the editor is opened once, right after
                            // the first type is added; the remaining types are added in the same
                            // pass of the loop.
                            if(openAddTaskOnSucess){
                                addTask();
                            }
                        }
                        progressDialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Callback from ManagerUtilities: operation 1 opens the exercises of the chosen plan (the
     * spinner item's id) for the member from the last clicked row.
     */
    @Override
    public void genericOperation(ManagerUtilities.SpinnerItem spinnerItem, int operation) {
        //open exercise by focused training plan
        if(operation==1) {
            Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymListExercisesActivity.class);
            intent.putExtra("numSocio",textViewNumSocio.getText().toString());
            intent.putExtra("id_planoTreino",String.valueOf(spinnerItem.id));
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from the token singleton, which this fragment joins only when a token
        // refresh was needed.
        if (mAccessTokenUtilities != null)
            mAccessTokenUtilities.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onTokenChange(Integer result) {
        // Result 1 means a new token: the recorded request is repeated once and the code is
        // cleared. Any other result logs the user out through MainActivity.
        if(result==1){
            if(this.requestToReload==null) return;
            if(this.requestToReload==5){
                getTaskTypes();
            }
            if(this.requestToReload==6){
                getAllMobileFilters();
            }
            this.requestToReload=null;
        }else{
            ((MainActivity) getActivity()).logout();
        }
    }

    /**
     * onSelectedArea, onSelectedAreaAndProf and onSelectedProf are required by
     * ManagerUtilities.Observer and do nothing here.
     */
    @Override
    public void onSelectedArea(ManagerUtilities.SpinnerItem spinnerItem) {

    }

    @Override
    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem spinnerItem, ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void onSelectedProf(ManagerUtilities.Funcionario funcionario) {

    }

    /**
     * Replaces the list of filter types. For each type with a real tableName (not the text
     * "null"), saveFilterList loads its options from the array under that name in the same
     * response.
     */
    private void allFilters(JSONObject responseObj) throws JSONException {

        allFilters = new ArrayList<TipoFiltros>();
        // Filters work as a stand alone collection of filters
        JSONArray array = responseObj.getJSONArray("allFilters");
        for(int i = 0; i < array.length(); i++){
            JSONObject objectJSONFiltros = array.getJSONObject(i);

            TipoFiltros filtros = new TipoFiltros(objectJSONFiltros.getInt("idTiposFiltro"),objectJSONFiltros.getString("descricao"),objectJSONFiltros.getString("tableName"),objectJSONFiltros.getString("widgetTypeTag"));
            allFilters.add(filtros);

            if(!filtros.tableName.equals("null")) {
                saveFilterList(responseObj, filtros.tableName);
            }

        }
    }

    /**
     * Creates the per-key maps lazily and appends one Filtro per option, all initially active.
     * Entries under "relacaoFiltrosFuncionarios" use numFuncionario as id and label "nickname -
     * id", for example "ana - 12"; other keys use the "id" and "desc" fields. A key missing from
     * the response leaves empty maps.
     */
    private void saveFilterList(JSONObject responseObj, String key) throws JSONException {

        if(dynamicFilterKeys==null){
            dynamicFilterKeys = new HashMap<>();
        }
        if(!dynamicFilterKeys.containsKey(key)){
            dynamicFilterKeys.put(key, new ArrayList<Filtro>() );
        }

        if(dynamicFilter==null){
            dynamicFilter = new HashMap<>();
        }
        if(!dynamicFilter.containsKey(key)){
            dynamicFilter.put(key, new HashMap<Integer, Boolean>() );
        }

        if(dynamicSelectAll==null){
            dynamicSelectAll = new HashMap<>();
        }
        if(!dynamicSelectAll.containsKey(key)){
            dynamicSelectAll.put(key, true);
        }

        if(responseObj.has(key)){
            JSONArray array = responseObj.getJSONArray(key);
            for(int i = 0; i < array.length(); i++) {
                JSONObject tempKey = array.getJSONObject(i);

                Filtro filtro = null;
                if(key.equals("relacaoFiltrosFuncionarios")){
                    Integer id = tempKey.getInt("numFuncionario");
                    String nickname = tempKey.getString("nickname") +" - "+ id;
                    filtro = new Filtro(id, nickname, true);
                }else{
                    Integer id = tempKey.getInt("id");
                    String desc = tempKey.getString("desc");
                    filtro = new Filtro(id, desc, true);
                }
                dynamicFilterKeys.get(key).add(filtro);
                dynamicFilter.get(key).put(filtro.id, filtro.active);
            }
        }
    }

    /**
     * Simple alert with an Ok button that only closes the dialog; it needs getActivity to be
     * non-null.
     */
    private void showAlertDialogMessage(String titleMessage, String alertMessage){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set title
        alertDialogBuilder.setTitle(titleMessage);

        // set message
        alertDialogBuilder
                .setMessage(alertMessage);

        // set positive button click
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        // set alert icon
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.create().show();
    }


    /**
     * One row of the member list as read by the adapter. image is empty for protected members.
     * hasApp and telefone are set after construction, and managers maps each responsibility area
     * to the manager's nickname.
     */
    public class ListViewItem {
        public String image;
        public String name;
        public String numSocio;
        public String dataInscricao;
        public String email;
        public String dataNascimento;
        public String sexo;
        public String hasApp;
        public String statusApp;
        public String telefone;
        public String id_planoTreino;
        public String numEsquema;
        public String ratio;
        public String countDays;
        public String nickname;
        public String codRegisto;

        public HashMap<String,String> managers;

        public ListViewItem(  String image,
                          String name,
                          String numSocio,
                          String dataInscricao,
                          String email,
                          String dataNascimento,
                          String sexo,
                          String id_planoTreino,
                          String numEsquema,
                          String ratio,
                          String countDays,
                          String nickname,
                          String codRegisto) {
            this.image = image;
            this.name = name;
            this.numSocio = numSocio;
            this.dataInscricao = dataInscricao;
            this.email = email;
            this.dataNascimento = dataNascimento;
            this.sexo = sexo;
            this.id_planoTreino = id_planoTreino;
            this.numEsquema = numEsquema;
            this.ratio = ratio;
            this.countDays = countDays;
            this.nickname = nickname;
            this.codRegisto = codRegisto;
            this.managers = new HashMap<>();
        }

        public void addManager(String area, String nickname) {
            this.managers.put(area,nickname);
        }

    }
}
