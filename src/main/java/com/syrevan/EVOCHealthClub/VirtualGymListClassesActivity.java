/*
 * Shows the group classes of the currently chosen gym for one day at a time, fetched from a REST
 * endpoint. getAllClasses() sends the role, employee number, gym name and selected day, then
 * groups the returned rows by their "dia" value into aulasDaSemana. It also builds a horizontal
 * filter bar from the distinct activity names and hands the map to CustomListViewClassesAdapter.
 * The previous and next arrows move choosenDate by one day and either reuse a day already in the
 * map or fetch again. When the response carries a non-2xx status, the fragment registers as a
 * TokenObserver and repeats the fetch from onTokenChange once a new token exists.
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
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.lazyImages.ImageLoaderImageGroupClass;
import com.syrevan.EVOCHealthClub.library.CustomListViewClassesAdapter;
import com.syrevan.EVOCHealthClub.library.LayoutUtilities;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing TokenObserver lets AccessTokenUtilities call onTokenChange after the token refresh
 * that getAllClasses starts when the response body reports a non-2xx status.
 */
public class VirtualGymListClassesActivity extends Fragment implements TokenObserver{

    /**
     * Set from the response only when the key is present. Because it is static, it keeps the last
     * received value across fragment instances and across responses that omit it.
     */
    public static int modoPreReserva;
    /**
     * Static and starts false. It is overwritten only when a successful response contains the key.
     */
    public static Boolean canUpdateGroupClassesMap = false;
    private ListView listViewHistory;
    private ImageView nextButton,previousButton;
    private LinearLayout BarraPrincipal;
    private ProgressDialog progressDialog;
    private TextView anoActual, mesActual;
    /**
     * The root view is built once, while adapter is still null. Later onCreateView calls return
     * this cached view, so its listeners and state survive.
     */
    View rootView = null;
    /**
     * Replaced on every successful load and on every filterArray call. ClassesItem.setImagem and
     * the filter chips always act on whichever instance is current.
     */
    public CustomListViewClassesAdapter adapter;
    /**
     * The day being shown. It stays null until the first getAllClasses sets it to now, and the
     * arrow buttons then move it one day at a time.
     */
    Date choosenDate;

    SharedPreferences prefs;
    /**
     * Produces the yyyy-MM-dd keys used in aulasDaSemana and loadedPosition, and the selectedDate
     * request parameter.
     */
    SimpleDateFormat mainDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Weekday name followed by a comma for mesActual. Like the other two formats, it takes its
     * locale from the default at construction time.
     */
    SimpleDateFormat DATE_FORMAT_MES= new SimpleDateFormat("EEEE','");
    /**
     * Day, month name and year joined by the literal "de" for anoActual.
     */
    SimpleDateFormat DATE_FORMAT_ANO = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
    /**
     * Day keys that received at least one class from the server. The arrow buttons check it
     * together with aulasDaSemana to decide whether a fetch is needed, and reload() clears it.
     */
    ArrayList<String> loadedPosition = new ArrayList<>();
    /**
     * Insertion-ordered map from each row's "dia" string to its classes. It is created lazily in
     * getAllClasses and accumulates across fetches until reload() clears it.
     */
    private LinkedHashMap<String, ArrayList<ClassesItem>> aulasDaSemana;

    private Subject mAccessTokenUtilities;
    /**
     * 1 means a class fetch is waiting for a new access token; null means nothing is pending. It
     * is read and cleared in onTokenChange.
     */
    private Integer requestToReload = null;
    /**
     * Activity names already turned into filter chips during the current response. It is rebuilt
     * on each fetch, so each name yields exactly one chip.
     */
    private ArrayList<String> idAtividadesGrupoList;
    /**
     * Distinct nome_imagem values from the current response, one image request per entry.
     */
    private  ArrayList<String> arrayImagens;
    /**
     * Gym names from the "listOfGyms" preference split on ";". onCreateOptionsMenu replaces it,
     * and the gym chooser dialog lists it.
     */
    private ArrayList<String> spinnerArray =  new ArrayList<String>();
    private int currentGymIndex = 0;
    /**
     * Sent as the numFuncionario request parameter; "" when the preference is absent.
     */
    private String numFunc;
    /**
     * Sent as the role parameter: cod_cargo if non-empty, otherwise cargo, possibly "".
     */
    private String role;
    CustomHorizontalFilterAdapter customAdapterFilter;
    /**
     * Chips with ids 0–2 are the three fixed entries added in getAllClasses. Ids from 3 upward are
     * assigned one per distinct activity name in response order.
     */
    private ArrayList<Filter> filterArrayList;
    public ImageLoaderImageGroupClass imageLoaderGroupClasses;
    private RecyclerView listViewFilterCategories;
    private TextView textViewGymAtual;
    private ImageButton imageViewHideExpand;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // Inflated on every call, but only used when this is the first build; otherwise it is
        // dropped in favour of the cached this.rootView.
        View rootView = inflater.inflate(R.layout.list_classes, container, false);

        // A null adapter means no list has been built yet, so the views are looked up and wired.
        // After a successful load, returning to the fragment reuses the old view untouched.
        if(adapter == null) {

            // Masking keeps only the size bits. SCREENLAYOUT_SIZE_LARGE and XLARGE pass the test
            // and lock landscape; small and normal screens lock portrait.
            int screenLayout = getResources().getConfiguration().screenLayout;
            screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

            if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Must run before the click listeners below, because it assigns previousButton and
            // nextButton. It also assigns prefs, which onCreateOptionsMenu reads.
            importarAssets(rootView);

            //images
            imageLoaderGroupClasses = new ImageLoaderImageGroupClass(getActivity().getApplicationContext()); // utilizado para sacar fotos do servidor

            SharedPreferences sp = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // commit() writes synchronously, so the key is gone before anything else reads this
            // preferences file.
            sp.edit().remove("UpdateView").commit();
            numFunc = sp.getString("numFuncionario", "");

            // An empty cod_cargo falls back to cargo, so role is never null but can be "".
            String cargo = sp.getString("cod_cargo", "");
            if (cargo.equals("")) {
                role = sp.getString("cargo", "");
            } else {
                role = cargo;
            }

            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    previousButton();
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextButton();
                }
            });

            // Enables onCreateOptionsMenu, which depends on prefs already being set by
            // importarAssets.
            setHasOptionsMenu(true);
            this.rootView = rootView;
        }
        // Returns the cached view, so a second call with a non-null adapter shows the previously
        // built layout.
        return this.rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.users_menu, menu);


        // Splitting never yields an empty list: an unset preference gives [""]. For example, "A;B"
        // gives two gyms and makes the chooser visible, while a single gym hides it.
        ArrayList<String> items = new ArrayList<String>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));

        if (items.size() > 1) {
            menu.findItem(R.id.calendartype_filter).setVisible(true);
        } else {
            menu.findItem(R.id.calendartype_filter).setVisible(false);
        }

        // When no current gym is stored, the first entry is saved. With an empty list this stores
        // "", so getAllClasses still skips the request.
        SharedPreferences.Editor editor = prefs.edit();

        // Defines the current gym to the first one
        if (prefs.getString("ginasioActual", "").equals("")) {
            editor.putString("ginasioActual", items.get(0));
            editor.apply();
        }

        // Keeps the chooser dialog in step with the list read from preferences.
        spinnerArray = items;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.calendartype_filter:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Builds the chooser from spinnerArray. The item index chosen maps straight back
                // into spinnerArray.
                builder.setTitle(getString(R.string.choose_gym_group_classes))
                        .setItems(spinnerArray.toArray(new CharSequence[spinnerArray.size()]), new DialogInterface.OnClickListener() {
                            // Stores the chosen gym name as ginasioActual. It then reads a
                            // preference keyed by that gym name and parses it as an int,
                            // defaulting to "2" (a non-numeric value throws
                            // NumberFormatException), and stores it as lastOpenReservesGym.
                            // Finally it asks MainActivity to reload, but only while the fragment
                            // is still attached; this handler does not refetch the classes itself.
                            public void onClick(DialogInterface dialog, int which) {
                                currentGymIndex = which;
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("ginasioActual", spinnerArray.get(currentGymIndex));
                                editor.apply();
                                /*Guardar escolhas abrir de reservas online*/
                                prefs.edit().putInt("lastOpenReservesGym",Integer.parseInt(prefs.getString(spinnerArray.get(currentGymIndex),"2"))).apply();
                                //Reload reservas online
                                if(getActivity() != null) {
                                    ((MainActivity) getActivity()).reloadOnlineReservs();
                                }
                            }
                        });
                builder.create().show();
                return true;
            case R.id.refreshItem:
                // Clears both caches and fetches the current day again.
                reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // The first resume fetches without clearing anything. Later resumes go through reload(),
        // so counts changed on other screens are fetched fresh instead of taken from the cached
        // map.
        if(adapter == null) {
            //Get aulas
            getAllClasses();
        } else {
            // GetAllClasses
            reload();
        }
    }



    /**
     * Both caches are cleared before fetching. Otherwise the new rows would be appended to each
     * day's existing list, and the arrow buttons would keep trusting stale days.
     */
    private void reload() {
        loadedPosition.clear();
        aulasDaSemana.clear();
        getAllClasses();
    }


    /**
     * Binds every view used elsewhere, creates the progress dialog shared by the fetch and the
     * token refresh, and opens the preferences file into prefs.
     */
    public void importarAssets(View rootView) {
        // DATA
        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.VirtualGymListClassesActivity_2));
        // Assets
        BarraPrincipal = (LinearLayout) rootView.findViewById(R.id.BarraPrincipal);
        listViewHistory = (ListView) rootView.findViewById(R.id.listHistory);
        previousButton = (ImageView) rootView.findViewById(R.id.previousButton);
        nextButton = (ImageView) rootView.findViewById(R.id.nextButton);
        anoActual = (TextView) rootView.findViewById(R.id.anoActual);
        mesActual = (TextView) rootView.findViewById(R.id.mesActual);
        listViewFilterCategories = (RecyclerView) rootView.findViewById(R.id.listViewFilterCategories);
        textViewGymAtual = (TextView) rootView.findViewById(R.id.textViewGymAtual);
        LayoutUtilities.setLeftDrawable(getContext(),textViewGymAtual,R.drawable.location_square,50);
        imageViewHideExpand = (ImageButton) rootView.findViewById(R.id.imageViewHideExpand);

        // Both panels are shown only when both are hidden. Any other combination hides both and
        // flips the arrow icon down.
        imageViewHideExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listViewFilterCategories.getVisibility() == View.GONE && textViewGymAtual.getVisibility() == View.GONE) {
                    listViewFilterCategories.setVisibility(View.VISIBLE);
                    textViewGymAtual.setVisibility(View.VISIBLE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_up);
                } else {
                    listViewFilterCategories.setVisibility(View.GONE);
                    textViewGymAtual.setVisibility(View.GONE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_down);
                }
            }
        });

        // Carrega ginásio atual (ginásio em modo actividade atual)
        textViewGymAtual.setText(prefs.getString("ginasioActual", ""));
    }

    /**
     * Creates a fresh filter adapter over the current filterArrayList, which resets the active
     * chip to id 0. It is called once per successful response, after every row has added its chip.
     */
    public void configHorizontalFilter() {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        customAdapterFilter = new CustomHorizontalFilterAdapter(linearLayoutManager);
        listViewFilterCategories.setAdapter(customAdapterFilter);
        listViewFilterCategories.setLayoutManager(linearLayoutManager);
    }

    private void previousButton() {
        // Calendar arithmetic handles month and year boundaries; for example, the first day of a
        // month steps back to the last day of the previous one.
        Calendar c = Calendar.getInstance();
        c.setTime(choosenDate);
        c.add(Calendar.DATE, -1);
        choosenDate =  c.getTime();
        // RestClient.lang must contain "_" (language_country), otherwise index 1 throws. This
        // changes the default locale only for formatters created afterwards, such as those in
        // startInfo.
        Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
        anoActual.setText(DATE_FORMAT_ANO.format(choosenDate));
        mesActual.setText(DATE_FORMAT_MES.format(choosenDate));
        // A day fetched with no classes never gets a key, so revisiting it always triggers a new
        // request. A cached day is just re-filtered locally with no network call.
        if(!loadedPosition.contains(mainDateFormat.format(choosenDate)) && aulasDaSemana.get(mainDateFormat.format(choosenDate)) == null) {
            getAllClasses();
        } else {
            filterArray(mainDateFormat.format(choosenDate));
        }
    }

    private void nextButton() {
        // Same as previousButton but one day forward; the default locale is not touched here.
        Calendar c = Calendar.getInstance();
        c.setTime(choosenDate);
        c.add(Calendar.DATE, 1);
        choosenDate =  c.getTime();
        anoActual.setText(DATE_FORMAT_ANO.format(choosenDate));
        mesActual.setText(DATE_FORMAT_MES.format(choosenDate));
        if(!loadedPosition.contains(mainDateFormat.format(choosenDate)) && aulasDaSemana.get(mainDateFormat.format(choosenDate)) == null) {
            getAllClasses();
        } else {
            filterArray(mainDateFormat.format(choosenDate));
        }
    }

    public void filterArray(String date) {
        // Keys are unique, so the copy holds at most the one entry for the requested day.
        LinkedHashMap<String,ArrayList<ClassesItem>> aulasDaSemanaFiltered = new LinkedHashMap<>();

        for (Map.Entry<String, ArrayList<ClassesItem>> entry : aulasDaSemana.entrySet()) {
            String key = entry.getKey();
            if(key.equals(date)) {
                ///update filtered array
               aulasDaSemanaFiltered.put(key,entry.getValue());
            }
        }


        // A non-empty day gets a new adapter bound to that single-day map. An empty day only hides
        // the list, leaving the previous adapter attached.
        if(aulasDaSemanaFiltered.size() > 0) {
            listViewHistory.setVisibility(View.VISIBLE);
            adapter = new CustomListViewClassesAdapter(getContext(), aulasDaSemanaFiltered,date,this);
            listViewHistory.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            listViewHistory.setVisibility(View.INVISIBLE);
        }
    }


    private void getAllClasses() {

            // The first call starts from the current device date and labels the header. Later
            // calls keep whatever day the arrows selected.
            if(choosenDate == null) {
                choosenDate = new Date();
                anoActual.setText(DATE_FORMAT_ANO.format(choosenDate));
                mesActual.setText(DATE_FORMAT_MES.format(choosenDate));
            }

            // Clears the static filter on the list adapter class so a new load starts unfiltered,
            // matching the filter bar's reset to id 0.
            CustomListViewClassesAdapter.filter = null;
            // Created only once, so days from earlier fetches stay cached until reload() clears
            // them.
            if(aulasDaSemana == null) {
                aulasDaSemana = new LinkedHashMap<>();
            }
            // Per-response state: images, chips and seen activity names are rebuilt on every
            // fetch. The three fixed chips get ids 0, 1 and 2, and idAux 0.
            arrayImagens = new ArrayList<>();
            filterArrayList = new ArrayList<>();
            filterArrayList.add(new Filter(0,getString(R.string.VirtualGymListClassesActivity_3),0));
            filterArrayList.add(new Filter(1,getString(R.string.VirtualGymListClassesActivity_4),0));
            filterArrayList.add(new Filter(2,getString(R.string.VirtualGymListClassesActivity_5),0));
            idAtividadesGrupoList = new ArrayList<>();
            SharedPreferences sp = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // With no current gym stored, no request is made, no progress dialog appears and the
            // list is left as it was.
            if (!sp.getString("ginasioActual", "").equals("")) {
                // Fetch data rest api
                String ginasio = sp.getString("ginasioActual", "");
                RequestParams params = new RequestParams();

                params.put("role", role);
                params.put("numFuncionario", numFunc);
                params.put("gymName", sp.getString("ginasioActual", ""));
                params.put("selectedDate", mainDateFormat.format(choosenDate));

                // onFailure and the normal end of onSuccess dismiss this dialog. The token-refresh
                // branch passes it to generateAccessToken instead.
                progressDialog.show();
                // Copies the stored token into the static RestClient.currentToken right before the
                // request. If none is stored, the literal default "accessToken" is used.
                RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                RestClient.get("apiGroupClasses.php?method=getAllGroupClassesMapByEmployee",params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        // If decoding fails the string stays "", which makes the JSON parses below
                        // throw and be caught.
                        String jsonReponse = "";
                        try {
                            jsonReponse = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // Non-2xx status: refresh the access token and retry
                        try {
                            // The HTTP call itself succeeded, but the body can carry its own
                            // status; for example, "status":401 falls outside 200–299. The
                            // fragment then registers as an observer, marks request 1 as pending
                            // and asks for a new token. The return skips all parsing, and
                            // onTokenChange repeats the fetch.
                            JSONObject jsonObject = new JSONObject(jsonReponse);
                            if (jsonObject.has("status")) {
                                if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymListClassesActivity.this);
                                    requestToReload = 1;
                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                                    return;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(jsonReponse);
                            // The flag arrives as a string and is parsed as an int. 0 detaches the
                            // list from the view, though the adapter field keeps its old object. A
                            // missing key throws JSONException, which ends parsing at the outer
                            // catch.
                            if(Integer.parseInt(jsonObject.getString( "successGetAllGroupClassesMapByEmployee"))==0){
                                listViewHistory.setAdapter(null);
                            }else{

                                if(new JSONObject(jsonReponse).has( "canUpdateGroupClassesMap")){
                                    canUpdateGroupClassesMap = new JSONObject(jsonReponse).getBoolean( "canUpdateGroupClassesMap");
                                }

                                if(new JSONObject(jsonReponse).has("modoPreReserva")){
                                    modoPreReserva = new JSONObject(jsonReponse).getInt( "modoPreReserva");
                                }

                                JSONArray jsonArray = new JSONObject(jsonReponse).getJSONArray("getAllGroupClassesMapByEmployee");
                                // Activity chips continue after the three fixed ids.
                                int id = 3;
                                for(int index = 0; index < jsonArray.length() ; index++) {
                                    // If any field read below is missing, getString throws.
                                    // Parsing stops at that row, while rows already placed in
                                    // aulasDaSemana stay there.
                                    JSONObject obj =  jsonArray.getJSONObject(index);

                                    // add categorias to the filter
                                    if(!idAtividadesGrupoList.contains(obj.getString("nomeAtividade"))) {
                                        idAtividadesGrupoList.add(obj.getString("nomeAtividade"));
                                        Filter filter = new Filter(id,obj.getString("nomeAtividade"),obj.getInt("id_AtividadesGrupo"));
                                        filterArrayList.add(filter);
                                        id++;
                                    }

                                    // Uses the second constructor. lotacaoTotal fills the lotacao
                                    // parameter, lotacaoPreReservas fills lotacaoTotalPreReservas,
                                    // and the image starts as null.
                                    ClassesItem item = new ClassesItem(obj.getString("id_funcionariosAtividadesGrupo"), obj.getString("dia_semana"), obj.getString("hora"), obj.getString("localAtividade"), obj.getString("professorResponsavel"), obj.getString("nomeAtividade"), obj.getString("duracao"), obj.getString("nome_imagem"), obj.getString("gasto_calorico"), obj.getString("intensidadeAula"), obj.getString("code"), obj.getString("lotacaoTotal"), obj.getString("totalPreReservasLevantadas"), obj.getString("totalPreReservasEfetuadas"), obj.getString("totalReservas"), obj.getString("dia"), null, obj.getString("lotacaoPreReservas"), obj.getString("lotacaoTotalOnline"), obj.getString("totalPreReservas"), obj.getString("totalReservasOnline"));
                                    item.id_AtividadesGrupo = obj.getInt("id_AtividadesGrupo");

                                    // Optional per row; otherwise it keeps the default "".
                                    if(obj.has( "message" )){
                                        item.message = obj.getString( "message" );
                                    }


                                    // Each key containing "platform##" with a non-empty value
                                    // becomes a link whose description is the key minus that
                                    // marker; for example, "platform##Live" becomes description
                                    // "Live". Link order follows the JSONObject's key iteration.
                                    Iterator<?> keys = obj.keys();

                                    while( keys.hasNext() ) {
                                        String key = (String)keys.next();
                                        String objValue = obj.getString(key);
                                        if (key.contains("platform##") && !objValue.equals("")) {
                                            item.addLink(key.replace("platform##",""),objValue);
                                        }
                                    }

                                    // Groups rows by their "dia" string. A day seen for the first
                                    // time is also recorded in loadedPosition, which keeps the two
                                    // caches in step.
                                    if(aulasDaSemana.containsKey(obj.getString("dia"))) {
                                        ArrayList<ClassesItem> arrayList = aulasDaSemana.get(obj.getString("dia"));
                                        arrayList.add(item);
                                    } else {
                                        loadedPosition.add(obj.getString("dia"));
                                        aulasDaSemana.put(obj.getString("dia"), new ArrayList<ClassesItem>());
                                        ArrayList<ClassesItem> arrayList = aulasDaSemana.get(obj.getString("dia"));
                                        arrayList.add(item);
                                    }

                                    // A linear scan keeps arrayImagens free of duplicates, so each
                                    // distinct image is requested once.
                                    if(arrayImagens.size() > 0) {
                                        boolean exists = false;
                                        for (String s : arrayImagens) {
                                            if (s.equals(obj.getString("nome_imagem"))) {
                                                exists = true;
                                                break;
                                            }
                                        }
                                        if (!exists) {
                                            arrayImagens.add(obj.getString("nome_imagem"));
                                        }
                                    } else {
                                        arrayImagens.add(obj.getString("nome_imagem"));
                                    }
                                }

                                // Built only after the loop, so the bar contains every activity in
                                // this response.
                                configHorizontalFilter();

                                // An empty but successful array hides the list and shows an
                                // information dialog. BarraPrincipal is not made visible on this
                                // path.
                                if(jsonArray.length() == 0){
                                    listViewHistory.setVisibility(View.INVISIBLE);
                                    showAlertDialogMessage( getString(R.string.VirtualGymListClassesActivity_6), getString(R.string.VirtualGymListClassesActivity_7));
                                } else {

                                    // One loader request per distinct image name. The whole day
                                    // map and the bare name are passed along with the full URL.
                                    for (String url : arrayImagens) { // Load each distinct class image
                                        String realUrl = "https://cdn.fitness-app.example/images/club/group_classes/mobile/"+url+".jpg";
                                        imageLoaderGroupClasses.DisplayImage(realUrl, aulasDaSemana, url);
                                    }

                                    // A missing currDateTime throws JSONException here, so nothing
                                    // past this point runs.
                                    String dateInServerString = jsonObject.getString( "currDateTime");
                                    Date dateInServer = null;

                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                                    // Accepts the server time only within the device clock ±5
                                    // minutes, truncated to whole minutes because the format has
                                    // no seconds. For example, at device time 10:00 the window is
                                    // 09:55–10:05; a server time of 10:06 shows the warning and
                                    // the list is not built, while exactly 09:55 is accepted. A
                                    // server time that fails to parse skips the check and the list
                                    // is shown.
                                    try {
                                        Calendar cal1 = Calendar.getInstance();
                                        Calendar cal2 = Calendar.getInstance();
                                        cal1.add(Calendar.MINUTE, -5);
                                        cal2.add(Calendar.MINUTE, 5);
                                        String dateAppInMillis = dateFormat.format(cal1.getTime());
                                        String dateAppAddition = dateFormat.format(cal2.getTime());
                                        dateInServer = dateFormat.parse( dateInServerString );
                                        Date dateApp = dateFormat.parse(dateAppInMillis );
                                        Date dateAppAdd = dateFormat.parse(dateAppAddition );
                                        if(dateInServer.before( dateApp ) || dateInServer.after( dateAppAdd ) ){
                                            showAlertDialogMessage( getString(R.string.VirtualGymListClassesActivity_8), getString(R.string.VirtualGymListClassesActivity_9) + "\n\n" + getString(R.string.VirtualGymListClassesActivity_10));
                                            progressDialog.dismiss();
                                            return;
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    BarraPrincipal.setVisibility(View.VISIBLE);

                                    listViewHistory.setVisibility(View.VISIBLE);
                                    // The adapter receives the whole multi-day map plus the
                                    // current day key, unlike filterArray, which passes only that
                                    // day.
                                    adapter = new CustomListViewClassesAdapter(getContext(), aulasDaSemana,mainDateFormat.format(choosenDate),VirtualGymListClassesActivity.this);
                                    listViewHistory.setAdapter(adapter);

                                    anoActual.setText(DATE_FORMAT_ANO.format(choosenDate));
                                    mesActual.setText(DATE_FORMAT_MES.format(choosenDate));
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        progressDialog.dismiss();
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                        builder1.setTitle(R.string.warning);
                        builder1.setIcon(android.R.drawable.ic_dialog_alert);
                        builder1.setMessage(R.string.no_comunication_message_try_again)
                                .setCancelable(false)
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                getAllClasses();
                                            }
                                        }
                                )
                                .setNegativeButton(R.string.no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }
                                );
                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }
                });
            }
        }

    /**
     * A shared warning dialog whose only button has an empty handler, so pressing it simply closes
     * the dialog.
     */
    private void showAlertDialogMessage(String title, String text){
        AlertDialog.Builder builderInner = new AlertDialog.Builder(getActivity());
        builderInner.setTitle(title);
        builderInner.setMessage(text);
        builderInner.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builderInner.setIcon(android.R.drawable.ic_dialog_alert);
        builderInner.create().show();

    }

    /**
     * Orders dates newest first: compare returns -1 when the first argument is later. For example,
     * sorting Tuesday and Monday keeps Tuesday ahead.
     */
    public class MyDateCompator implements Comparator<Date> {

        public int compare(Date d2, Date d1) {
            if (d2.after(d1)) {
                return -1;
            }
            if (d1.after(d2)) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * horarioSelected must contain "|", and the part after the first "|" becomes the "horario"
     * extra; for example, "x|10:00" gives "10:00". If item.dia does not parse as yyyy-MM-dd, date
     * stays null and formatting the label throws.
     */
    public void startInfo(ClassesItem item,String horarioSelected){
        Intent mudarParaInfo = new Intent(getActivity().getApplicationContext(), VirtualGymDetailsGroupClasses_ClassesSector.class);
        mudarParaInfo.putExtra("fk_idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
        mudarParaInfo.putExtra("lotacao", item.lotacao);
        mudarParaInfo.putExtra("totalReservas", item.totalReservas);
        mudarParaInfo.putExtra("prereserves", item.totalPreReservas);
        mudarParaInfo.putExtra("local", item.localAtividade);
        mudarParaInfo.putExtra("duracao", item.duracao);
        mudarParaInfo.putExtra("horario", horarioSelected.split("\\|")[1]);
        mudarParaInfo.putExtra("nome", item.nomeAtividade);
        mudarParaInfo.putExtra("nome_imagem",item.nome_imagem);
        mudarParaInfo.putExtra("code",item.code);
        mudarParaInfo.putExtra("intensidadeAula",item.intensidadeAula);
        mudarParaInfo.putExtra("gasto_calorico",item.gasto_calorico);
        mudarParaInfo.putExtra("professor",item.professorResponsavel);
        mudarParaInfo.putExtra("dia",item.dia);
        Date date = null;
        // Created here, so it uses whatever default locale previousButton last set.
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = dateFormat.parse(item.dia);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mudarParaInfo.putExtra("data",item.dia);
        mudarParaInfo.putExtra("dataLabel",dateFormat2.format(date));
        startActivity(mudarParaInfo);
    }

    /**
     * Opens the edit screen for one class on its own day, identified by
     * id_funcionariosAtividadesGrupo and dia.
     */
    public void startEditClass(ClassesItem item) {
        Intent mudarParaInfo = new Intent(getActivity().getApplicationContext(), VirtualGymEditGroupClassConfiguration.class);
        Log.d("TESTE2",""+item.id_funcionariosAtividadesGrupo);
        mudarParaInfo.putExtra("idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
        mudarParaInfo.putExtra("data_atividade", item.dia);
        startActivity(mudarParaInfo);
    }


    /**
     * Sends the class id, hour and name, plus the weekday derived from item.dia. As in startInfo,
     * an unparsable dia leaves date null and formatting throws.
     */
    public void startHistoryChartsDetails(ClassesItem item) {

        Intent mudarParaInfo = new Intent(getActivity().getApplicationContext(), VirtualGymChartsEvolutionGroupClassesActivity.class);
        mudarParaInfo.putExtra("fk_idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
        mudarParaInfo.putExtra("horas", item.hora);
        mudarParaInfo.putExtra("nome", item.nomeAtividade);
        SimpleDateFormat dateFormat4 = new SimpleDateFormat("EEEE','");
        Date date = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = dateFormat.parse(item.dia);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mudarParaInfo.putExtra("dia_semana", dateFormat4.format(date));
        startActivity(mudarParaInfo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy() {
        // Unregisters only when a token refresh was ever started; otherwise no observer was
        // registered.
        if (mAccessTokenUtilities != null)
            mAccessTokenUtilities.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onTokenChange(Integer event) {
        // Event 1 reruns the fetch only if one is pending, then clears the flag so a later token
        // event does not repeat it. Any other event logs out through MainActivity.
        if (event == 1) { //TOKEN generated with success
            if (requestToReload == null) {
                return;
            }
            if (requestToReload == 1) {
                getAllClasses();
            }
            requestToReload = null;
        } else { //Failed to generate TOKEN
            ((MainActivity)getActivity()).logout();
        }
    }

    /**
     * Non-static so that setImagem can reach the fragment's current adapter.
     */
    public class ClassesItem {

        public String id_funcionariosAtividadesGrupo;
        public String dia_semana;
        public String hora;
        public String localAtividade;
        public String professorResponsavel;
        public String nomeAtividade;
        public String duracao;
        public String nome_imagem;
        public String gasto_calorico;
        public String intensidadeAula;
        public String code;
        public String lotacao;
        public String totalPreReservasLevantadas;
        public String totalPreReservasEfetuadas;
        public String totalReservas;
        public String dia;
        public String data_atividade;
        public String dataRegistoReserva;
        public String favoritos;
        public Bitmap imagem;
        public String lotacaoTotalPreReservas;
        public String lotacaoTotal;
        public String lotacaoTotalOnline;
        public String totalPreReservas; //Total de pré reservas efetuadas por todos
        public String totalReservasOnline; //total de reservas feitas online
        /**
         * Parallel lists: index i of liveDescs describes index i of liveLinks, and addLink keeps
         * them the same length.
         */
        public ArrayList<String> liveLinks = new ArrayList<>();
        public ArrayList<String> liveDescs = new ArrayList<>();
        public String message = "";
        public int id_AtividadesGrupo;

        public void addLink(String desc, String link){
            liveDescs.add(desc);
            liveLinks.add(link);

        }

        /**
         * Stores every argument as given, including lotacaoTotal and the reservation fields.
         */
        public ClassesItem(String id_funcionariosAtividadesGrupo,String dia_semana,String hora,String localAtividade,String professorResponsavel,String nomeAtividade,String duracao,String nome_imagem,String gasto_calorico,String intensidadeAula,String code,String lotacao,String data_atividade,String dataRegistoReserva,String totalReservas,String favoritos,String dia,Bitmap imagem,String lotacaoTotalPreReservas,String lotacaoTotal,String lotacaoTotalOnline,String totalPreReservas,String totalReservasOnline) {
            this.id_funcionariosAtividadesGrupo = id_funcionariosAtividadesGrupo;
            this.dia_semana = dia_semana;
            this.hora = hora;
            this.localAtividade = localAtividade;
            this.professorResponsavel = professorResponsavel;
            this.nomeAtividade = nomeAtividade;
            this.duracao = duracao;
            this.nome_imagem = nome_imagem;
            this.gasto_calorico = gasto_calorico;
            this.intensidadeAula = intensidadeAula;
            this.code = code;
            this.lotacao = lotacao;
            this.data_atividade = data_atividade;
            this.dataRegistoReserva = dataRegistoReserva;
            this.totalReservas = totalReservas;
            this.favoritos = favoritos;
            this.dia = dia;
            this.imagem = imagem;
            this.lotacaoTotalPreReservas = lotacaoTotalPreReservas;
            this.lotacaoTotal = lotacaoTotal;
            this.lotacaoTotalOnline = lotacaoTotalOnline;
            this.totalPreReservas = totalPreReservas;
            this.totalReservasOnline = totalReservasOnline;
        }

        /**
         * The constructor getAllClasses uses. Fields the server does not send get fixed values:
         * the string "null" for the two dates, "0" for favoritos, and lotacaoTotal copies lotacao.
         */
        public ClassesItem(String id_funcionariosAtividadesGrupo,String dia_semana,String hora,String localAtividade,String professorResponsavel,String nomeAtividade,String duracao,String nome_imagem,String gasto_calorico,String intensidadeAula,String code,String lotacao,String totalPreReservasLevantadas,String totalPreReservasEfetuadas,String totalReservas,String dia,Bitmap imagem,String lotacaoTotalPreReservas ,String lotacaoTotalOnline,String totalPreReservas,String totalReservasOnline) {
            this.id_funcionariosAtividadesGrupo = id_funcionariosAtividadesGrupo;
            this.dia_semana = dia_semana;
            this.hora = hora;
            this.localAtividade = localAtividade;
            this.professorResponsavel = professorResponsavel;
            this.nomeAtividade = nomeAtividade;
            this.duracao = duracao;
            this.nome_imagem = nome_imagem;
            this.gasto_calorico = gasto_calorico;
            this.intensidadeAula = intensidadeAula;
            this.code = code;
            this.lotacao = lotacao;
            this.totalPreReservasLevantadas = totalPreReservasLevantadas;
            this.totalPreReservasEfetuadas = totalPreReservasEfetuadas;
            this.totalReservas = totalReservas;
            this.dia = dia;
            this.imagem = imagem;
            this.data_atividade = "null";
            this.dataRegistoReserva = "null";
            this.favoritos = "0";
            this.lotacaoTotalPreReservas = lotacaoTotalPreReservas;
            this.lotacaoTotal = lotacao;
            this.lotacaoTotalOnline = lotacaoTotalOnline;
            this.totalPreReservas = totalPreReservas;
            this.totalReservasOnline = totalReservasOnline;
        }

        /**
         * Notifies the current list adapter, if any, so rows redraw with the new bitmap.
         */
        public void setImagem(Bitmap imagem) {
            this.imagem = imagem;
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        public Bitmap getImagem() {
            return imagem;
        }
    }

    /**
     * Holds the fragment's own filterArrayList reference rather than a copy, so the three fixed
     * chips are always present.
     */
    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        ArrayList<Filter> filterItems;
        /**
         * 0 matches the first fixed chip, so a new bar starts with it highlighted and selected.
         */
        int activeID = 0;
        Filter choosenFilter;
        LinearLayoutManager linearLayoutManager;

        public CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager) {
            this.linearLayoutManager = linearLayoutManager;
            this.filterItems =  VirtualGymListClassesActivity.this.filterArrayList;
            choosenFilter = this.filterItems.get(0);
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.multimedia_horizontal_filter_item, parent, false);
            return new ViewHolderFilters(v);
        }

        @Override
        public void onBindViewHolder(ViewHolderFilters holder, final int position) {
            final Filter item = filterItems.get(position);
            holder.textViewDesc.setText(item.descricao);

            // Highlighting is decided by id, not by position, so chip ids must stay unique within
            // one bar.
            if(item.id == activeID) {
                holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                holder.textViewDesc.setTypeface(null, Typeface.BOLD);
            } else {
                holder.textViewDesc.setBackgroundResource(R.color.transparent_event);
                holder.textViewDesc.setTypeface(null, Typeface.NORMAL);
            }
            // Sets the size in raw pixels, so it does not scale with screen density.
            holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40.0F);
            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already active chip does nothing. Any other chip becomes active,
                    // every chip is redrawn, and the list adapter is told to filter by it.
                    if (activeID != item.id) {
                        activeID = item.id;
                        choosenFilter = item;
                        notifyDataSetChanged();
                        if (adapter != null) {
                            adapter.filter(customAdapterFilter.choosenFilter);
                        }
                        // A chip tapped at the first or last visible position triggers a scroll:
                        // the first by scrolling to it, the last with a 1-pixel offset.
                        if(linearLayoutManager.findFirstVisibleItemPosition() == position) {
                            linearLayoutManager.scrollToPosition(position);
                        } else if(linearLayoutManager.findLastVisibleItemPosition() == position) {
                            linearLayoutManager.scrollToPositionWithOffset(position,1);
                        }

                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }
    }

    class ViewHolderFilters extends RecyclerView.ViewHolder{

        View vi;
        TextView textViewDesc;

        public ViewHolderFilters(View v) {
            super(v);
            this.vi =v;
            this.textViewDesc = (TextView) v.findViewById(R.id.textViewDesc);
        }

    }

    /**
     * id drives chip identity and highlighting. idAux carries the server's id_AtividadesGrupo for
     * activity chips and 0 for the three fixed ones.
     */
    public static class Filter {
        public int id;
        public String descricao;
        public int idAux;

        Filter(int id, String descricao,int idAux) {
            super();
            this.id = id;
            this.descricao = descricao;
            this.idAux = idAux;
        }
    }
}
