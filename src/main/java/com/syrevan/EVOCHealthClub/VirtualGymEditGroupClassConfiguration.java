/*
 * Edits one group class as it stands in a given week. It loads that week's entry from the server
 * and shows it in three tabbed panels: class data, member profiles and live-stream links. Each
 * panel is saved with its own JSON request. getGroupClassesWeeklyCalendar takes the class id and
 * the activity date from the intent extras and fills the Item lists and selection indexes. It then
 * calls the three config methods, which fill the widgets and bind the save buttons. Every
 * successful save reloads the entry. The three change flags and fromGoBackButton link the edits to
 * the exit dialog. A reply with a status outside 200-299 goes through renewToken, and
 * onTokenChange then replays the request.
 */
package com.syrevan.EVOCHealthClub;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.RestClient;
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
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a TokenObserver only inside renewToken, so it is notified of token changes
 * only after one of its requests has needed a new token.
 */
public class VirtualGymEditGroupClassConfiguration extends AppCompatActivity implements TokenObserver{
    /**
     * Request code from renewToken (1 to 4), or null when no request is waiting. onTokenChange
     * sets it back to null before replaying, so a second token event cannot replay the same
     * request again.
     */
    private Integer requestToReload = null;

    SharedPreferences prefs;
    ProgressDialog progressDialog;
    /**
     * Class id taken from the intent extras. The load sends it, and so do the profile save and the
     * create-style data and live saves. It stays empty when the activity is started without
     * extras.
     */
    String idFuncionariosAtividadesGrupo = "";
    /**
     * Activity date read as yyyy-MM-dd by getGroupClassesWeeklyCalendar. If it is empty or in any
     * other form, the parse fails and the load stops without showing anything.
     */
    String data_atividade = "";

    Button buttonClassData, buttonProfileData, buttonLiveData, buttonSaveClassData, buttonSaveProfileData, buttonSaveLiveData,buttonProf, buttonStudio, buttonAgregadorProfile, buttonPlatform;
    RelativeLayout relativeLayoutProfileData, relativeLayoutLiveData;
    LinearLayout relativeLayoutClassData;
    RecyclerView recyclerViewProfiles, recyclerViewLive;
    TextView editTextHora;
    EditText editTextDuracao, editTextLotacaoMobile, editTextLotacaoTotal, editTextLotacaoLive, editTextLotacaoObjectivo,
    editTextLink, editTextNewPlat;
    ImageView imageViewAddLink;
    TextWatcher dataWatcher;


    /**
     * The three flags are set by edits in their panel and cleared only by a successful save of
     * that panel. Back and the home arrow check them to choose between finishing and asking.
     */
    boolean hasDataChanges = false;
    boolean hasProfileChanges = false;
    boolean hasLiveChanges = false;
    /**
     * -1 when no exit is in progress. The exit dialog sets it to the number of saves it started.
     * Each successful save lowers it, and the one that brings it to 0 finishes the activity.
     */
    int fromGoBackButton = -1;

    /**
     * Rebuilt on each load, apart from lives, which is kept when the reply has no liveStreams. The
     * adapters and pick dialogs read these lists by position through the index fields below.
     */
    ArrayList<Item> employees, studios, agregadores, profiles, lives, platforms;
    /**
     * indexFunc and indexStudio are moved during each load to the rows that match the server's
     * values. indexAgregadores and indexPlatform are only changed by the user and keep their value
     * across reloads.
     */
    int indexFunc, indexStudio, indexAgregadores = 0, indexPlatform = 0;
    String dataInicio, dataFim, perfis;
    /**
     * idFuncionariosAtividadesGrupoSemana above 0 means a week-specific record already exists. The
     * class-data and live saves then send that id. Otherwise they send the full data needed to
     * create the record.
     */
    int lotacaoMobile, lotacaoTotal, lotacaoLive, lotacaoObjectivo, fk_idAtividadeGrupo, idFuncionariosAtividadesGrupoSemana, duracao;


    /**
     * d1 holds the parsed start and d2 the parsed end. The time picker moves d1. The saves work
     * out the end again as d1 plus the duration field, so d2 is only used for the first duration.
     */
    Date d1 = null, d2 = null;
    /**
     * Format of the server's start and end values, and of the dataInicio and dataFim sent in the
     * saves, such as "... 09:00:00".
     */
    SimpleDateFormat dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateFormatHour = new SimpleDateFormat("HH:mm");

    /**
     * Set on each renewToken call to the shared AccessTokenUtilities instance that this activity
     * registers with.
     */
    private Subject mAccessTokenUtilities;

    /**
     * Reads the preferences file and binds every view, so it must run after setContentView and
     * before any load or config method touches a widget.
     */
    private void importarAssets(){
        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(this);

        buttonClassData = findViewById(R.id.buttonClassData);
        relativeLayoutClassData = findViewById(R.id.relativeLayoutClassData);
        buttonProf = findViewById(R.id.buttonProf);
        editTextHora = findViewById(R.id.editTextHora);
        editTextDuracao = findViewById(R.id.editTextDuracao);
        editTextLotacaoMobile = findViewById(R.id.editTextLotacaoMobile);
        editTextLotacaoTotal = findViewById(R.id.editTextLotacaoTotal);
        editTextLotacaoLive = findViewById(R.id.editTextLotacaoLive);
        editTextLotacaoObjectivo = findViewById(R.id.editTextLotacaoObjectivo);
        buttonStudio = findViewById(R.id.buttonStudio);
        buttonSaveClassData = findViewById(R.id.buttonSaveClassData);

        buttonProfileData = findViewById(R.id.buttonProfileData);
        relativeLayoutProfileData = findViewById(R.id.relativeLayoutProfileData);
        buttonAgregadorProfile = findViewById(R.id.buttonAgregadorProfile);
        recyclerViewProfiles = findViewById(R.id.recyclerViewProfiles);
        buttonSaveProfileData = findViewById(R.id.buttonSaveProfileData);

        buttonLiveData = findViewById(R.id.buttonLiveData);
        relativeLayoutLiveData = findViewById(R.id.relativeLayoutLiveData);
        recyclerViewLive = findViewById(R.id.recyclerViewLive);
        buttonPlatform = findViewById(R.id.buttonPlatform);
        buttonSaveLiveData = findViewById(R.id.buttonSaveLiveData);
        editTextLink = findViewById(R.id.editTextLink);
        imageViewAddLink = findViewById(R.id.imageViewAddLink);
        editTextNewPlat = findViewById(R.id.editTextNewPlat);

        // Each tab button shows its own panel, hides the other two and highlights itself in
        // gymColor while the other buttons turn black. The panels keep their content while hidden.
        buttonClassData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeLayoutClassData.setVisibility(View.VISIBLE);
                relativeLayoutProfileData.setVisibility(View.GONE);
                relativeLayoutLiveData.setVisibility(View.GONE);
                buttonClassData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.gymColor, null));
                buttonProfileData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.blackColor, null));
                buttonLiveData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.blackColor, null));
            }
        });
        buttonProfileData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeLayoutClassData.setVisibility(View.GONE);
                relativeLayoutProfileData.setVisibility(View.VISIBLE);
                relativeLayoutLiveData.setVisibility(View.GONE);
                buttonClassData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.blackColor, null));
                buttonProfileData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.gymColor, null));
                buttonLiveData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.blackColor, null));
            }
        });
        buttonLiveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeLayoutClassData.setVisibility(View.GONE);
                relativeLayoutProfileData.setVisibility(View.GONE);
                relativeLayoutLiveData.setVisibility(View.VISIBLE);
                buttonClassData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.blackColor, null));
                buttonProfileData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.blackColor, null));
                buttonLiveData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.gymColor, null));
            }
        });

        // Runs the listener set just above, so the class-data panel is the one shown first. This
        // call has to follow the setOnClickListener calls, or the click would do nothing.
        buttonClassData.performClick();
    }

    /**
     * Order matters here. The layout must be set before importarAssets looks up views, and the
     * extras must be read before the load, which needs both values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_group_class);

        // Keeps only the size bits of screenLayout. Large and extra-large screens (the size
        // constants rise with size) are locked to landscape, and smaller ones to portrait.
        int screenLayout = getResources().getConfiguration().screenLayout;
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
        if(screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        importarAssets();

        // Without extras, both fields keep their empty defaults, and the load that follows ends at
        // the date parse.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            idFuncionariosAtividadesGrupo = extras.getString("idFuncionariosAtividadesGrupo");
            data_atividade = extras.getString("data_atividade");

        }

        // The JSONException can only come from building the request body. Server and parse errors
        // are handled inside the response handler.
        try {
            getGroupClassesWeeklyCalendar();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.virtualGymgymreservationsblockdetails_4);
    }


    /**
     * The home arrow follows the same rule as onBackPressed: finish when nothing is pending,
     * otherwise ask.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if(id == android.R.id.home) {
            if(!hasDataChanges && !hasProfileChanges && !hasLiveChanges )
                finish();
            else
                exitDialog();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Does not call super, so leaving is always decided here: finish at once, or show the exit
     * dialog when any panel has unsaved edits.
     */
    @Override
    public void onBackPressed() {
        if(!hasDataChanges && !hasProfileChanges && !hasLiveChanges )
            finish();
        else
            exitDialog();
    }

    /**
     * Yes saves every changed panel and lets the save handlers finish the activity. No finishes
     * and drops the edits. Cancel resets the counter and stays. For example, with data and live
     * changes the counter becomes 2. The activity finishes after both saves succeed.
     */
    public void exitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
        builder.setTitle(R.string.exitdialog_1);
        builder.setMessage(R.string.exitdialog_2);

        // counts the pending saves; the activity finishes once all of them succeed
        builder.setPositiveButton(R.string.yes,
                (di,which) -> {
                    // Each performClick runs the panel's save listener straight away. The listener
                    // builds and sends that panel's request, and its reply is handled later in a
                    // callback, so the count is complete before any reply arrives.
                    fromGoBackButton = 0;
                    if(hasDataChanges) {
                        buttonSaveClassData.performClick();
                        fromGoBackButton++;
                    }
                    if(hasProfileChanges) {
                        buttonSaveProfileData.performClick();
                        fromGoBackButton++;
                    }
                    if(hasLiveChanges) {
                        buttonSaveLiveData.performClick();
                        fromGoBackButton++;
                    }
                });
        builder.setNegativeButton(R.string.no,
                (di,which) -> {
                    finish();
                });

        builder.setNeutralButton(R.string.cancel, (di,which) -> {
            // Puts the counter back to idle, so a later normal save does not count toward
            // finishing the activity.
            fromGoBackButton = -1;
            di.dismiss();
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Loads the class entry for the week that contains data_atividade, together with the lists the
     * panels need. On success it runs the three config methods in order. It is called from
     * onCreate, after each successful save and from token replays.
     */
    private void getGroupClassesWeeklyCalendar() throws JSONException {
        progressDialog.setMessage(getString(R.string.wait_please_label));
        progressDialog.show();

        // The week is set to start on Monday before the day is changed. An activity on a Wednesday
        // therefore maps to the Monday two days earlier, and one on a Sunday to the Monday six
        // days earlier.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        try {
            cal.setTime(dateFormat.parse(data_atividade));
        } catch (ParseException e) {
            // An unparseable date closes the progress dialog and sends nothing, so the panels stay
            // empty.
            progressDialog.dismiss();
            return;
        }
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        JSONObject jsonToSend = new JSONObject();
        jsonToSend.put("dataInicio", dateFormat.format(cal.getTime()));
        // The gym id is looked up in two steps. The value stored under "ginasioActual" is itself
        // used as the key for the id that is sent. A missing entry at either step gives an empty
        // string.
        jsonToSend.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
        jsonToSend.put("numFuncionario", prefs.getString("numFuncionario", ""));
        jsonToSend.put("role", prefs.getString("cod_cargo", ""));
        jsonToSend.put("idFuncionariosAtividadesGrupo", idFuncionariosAtividadesGrupo);
        jsonToSend.put("isMobile", 1);

        StringEntity entityJsonToSend = new StringEntity(jsonToSend.toString(), "UTF-8");

        // The token is read from preferences before each request rather than kept in a field, so a
        // token stored after renewal is used when the request is sent again.
        RestClient.currentToken = this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClassesCalendar.php?method=getGroupClassesWeeklyCalendar", entityJsonToSend, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status_code, Header[] headers, byte[] responseBody) {
                String responseString = "";
                try {
                    responseString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject response = new JSONObject(responseString);

                    // A status outside 200-299 is an expired token: renew it, then onTokenChange replays this request.
                    if (response.has("status") && (response.getInt("status") < 200 || response.getInt("status") > 299)) {
                        renewToken(1);
                        return;
                    }

                    // The success flag arrives as a string and is parsed. A missing key or a
                    // non-numeric value throws, and the outer catch shows the no-communication
                    // message.
                    if (Integer.parseInt(response.getString("successGetGroupClassesWeeklyCalendar")) == 1) {
                        // Only a reply with exactly one entry fills the screen. Zero entries or
                        // more than one close the progress dialog and leave the panels as they
                        // were.
                        if(response.has("getGroupClassesWeeklyCalendar") && response.getJSONArray("getGroupClassesWeeklyCalendar").length() == 1) {
                            JSONObject obj = response.getJSONArray("getGroupClassesWeeklyCalendar").getJSONObject(0);
                            // Kept only long enough to find the matching row in the employee list
                            // below.
                            int numFuncionario = obj.getInt("numFuncionario");
                            dataInicio = obj.getString("start");
                            dataFim = obj.getString("end");
                            perfis = obj.getString("perfis");
                            lotacaoMobile = obj.getInt("lotacaoPreReservas");
                            lotacaoTotal = obj.getInt("lotacaoTotal");
                            lotacaoLive = obj.getInt("lotacaoTotalOnline");
                            lotacaoObjectivo = obj.getInt("lotacaoObjetivo");
                            fk_idAtividadeGrupo = obj.getInt("fk_idAtividadeGrupo");
                            idFuncionariosAtividadesGrupoSemana = obj.getInt("idFuncionariosAtividadesGrupoSemana");
                            // Kept only to find the matching row in the studio list.
                            int fk_idLocal = obj.getInt("fk_idLocal");

                            // lives is rebuilt when the entry carries liveStreams or on the first
                            // load. Otherwise the list from the previous load is kept.
                            if(obj.has("liveStreams") || lives == null){
                                lives = new ArrayList<Item>();
                                JSONArray liveStreams = new JSONArray();
                                if(obj.has("liveStreams"))
                                    liveStreams = obj.getJSONArray("liveStreams");

                                for (int i = 0; i < liveStreams.length(); i++) {
                                    JSONObject item = liveStreams.getJSONObject(i);
                                    lives.add(new Item(item.getInt("idRelacaoFuncionariosAtividadesGrupoPlataformaStream"),item.getString("link"),
                                            item.getInt("fk_idPlataformasStream"),true));
                                }
                            }

                            // indexFunc ends on the last row whose numFuncionario matches the
                            // entry. If no row matches, it keeps its earlier value, which is 0 on
                            // the first load.
                            employees = new ArrayList<Item>();
                            JSONArray array = new JSONArray();
                            if(response.has("getWeekEmployeesList"))
                                array = response.getJSONArray("getWeekEmployeesList");

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                employees.add(new Item(item.getInt("numFuncionario"),item.getString("nickname")));
                                if(item.getInt("numFuncionario") == numFuncionario)
                                    indexFunc = i;
                            }

                            // Found the same way as indexFunc: the last row whose
                            // idLocalAtividades equals fk_idLocal, or the previous index if none
                            // does.
                            studios = new ArrayList<Item>();
                            array = new JSONArray();
                            if(response.has("estudios"))
                                array = response.getJSONArray("estudios");

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                studios.add(new Item(item.getInt("idLocalAtividades"),item.getString("descricao")));
                                if(item.getInt("idLocalAtividades") == fk_idLocal)
                                    indexStudio = i;

                            }

                            // indexAgregadores is not reset here. If a reload returns fewer
                            // aggregators, the stored index may no longer point at the same row.
                            agregadores = new ArrayList<Item>();
                            array = new JSONArray();
                            if(response.has("getAggregators"))
                                array = response.getJSONArray("getAggregators");

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                agregadores.add(new Item(item.getInt("idAgrupadorPerfis"),item.getString("descricao")));
                            }

                            // The platform names are filled from the reply in server order. The
                            // entry for a typed-in platform is added after them, so it is always
                            // the last row.
                            platforms = new ArrayList<Item>();
                            array = new JSONArray();
                            if(response.has("getStreamingPlatforms"))
                                array = response.getJSONArray("getStreamingPlatforms");

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                platforms.add(new Item(item.getInt("idPlataformasStream"),item.getString("descricao")));
                            }
                            // entry for a platform that is not listed and is typed in by the user
                            platforms.add(new Item(1000000,getString(R.string.outro_label)));

                            // perfis is a comma-separated list of profile ids. For "3,7", the
                            // profiles with idPerfis 3 and 7 start checked. An empty perfis splits
                            // to one empty string, the parse fails, and no profile starts checked.
                            String[] perfisSplit = perfis.split(",");
                            profiles = new ArrayList<Item>();
                            array = new JSONArray();
                            if(response.has("getAllGymProfiles"))
                                array = response.getJSONArray("getAllGymProfiles");

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);

                                boolean selected = false;
                                // The try wraps the whole loop, so the first unparseable piece
                                // ends the check for this profile. With "3,x,7", id 3 is compared
                                // but 7 is never reached.
                                try {
                                    for(String stringItem : perfisSplit) {
                                        int id = Integer.parseInt(stringItem);
                                        if (id == item.getInt("idPerfis"))
                                            selected = true;
                                    }
                                } catch (Exception nfe) {
                                }
                                // group holds fk_idAgrupadorPerfis. changeProfileAdapter uses it
                                // to show only the profiles of the chosen aggregator.
                                profiles.add(new Item(item.getInt("idPerfis"),item.getString("descricao"),item.getInt("fk_idAgrupadorPerfis"),selected));
                            }



                            // Each config method fills its panel from the fields just set and
                            // binds its listeners again, so it must run after all the lists above
                            // exist.
                            configClassDataLayout();
                            configProfileDataLayout();
                            configLiveDataLayout();
                        }
                        else {
                            progressDialog.dismiss();
                            return;
                        }
                    } else {
                        if (response.has("title") && response.has("message")) {
                            showAlertDialogMessage(response.getString("title"), response.getString("message"));
                        } else {
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        }
                    }
                    // Reached both after a successful fill and after a server-reported failure.
                    // The early returns above close the dialog themselves, apart from the token
                    // path, where the dialog is handed to generateAccessToken.
                    progressDialog.dismiss();
                }catch (Exception xe) {
                    xe.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(int status_code, Header[] headers, byte[] error_response, Throwable e) {
                // Transport failures get the same generic message as unreadable replies. Nothing
                // is retried.
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Fills the live panel: the platform picker, the add-link action, the save button and the list
     * of links. It runs after every load, and each run replaces the earlier listeners.
     */
    private void configLiveDataLayout() {
        // The names are captured when the panel is configured. The picker dialog shows this
        // snapshot, which matches platforms until the next load rebuilds both.
        ArrayList<CharSequence> itemsString = new ArrayList<CharSequence>();
        for(Item item : platforms)
            itemsString.add(item.descricao);

        buttonPlatform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle("").setItems(itemsString.toArray(new CharSequence[itemsString.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        indexPlatform = which;
                        buttonPlatform.setText(platforms.get(indexPlatform).descricao);
                        if(platforms.get(indexPlatform).id == 1000000)
                            editTextNewPlat.setVisibility(View.VISIBLE);
                        else
                            editTextNewPlat.setVisibility(View.GONE);
                    }
                });

                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // Shows the platform kept in indexPlatform, so the picker keeps its choice across reloads.
        // The typed-name field shows only while the extra last entry is selected.
        buttonPlatform.setText(platforms.get(indexPlatform).descricao);
        if(platforms.get(indexPlatform).id == 1000000)
            editTextNewPlat.setVisibility(View.VISIBLE);
        else
            editTextNewPlat.setVisibility(View.GONE);

        // Checks run in this order: a typed name is required for the extra entry, that name must
        // not match an existing description exactly, and a link is required. Only then is the link
        // added locally. It reaches the server only with the live save.
        imageViewAddLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the extra entry with an empty name box, the message is the same one used for
                // an empty link.
                if(platforms.get(indexPlatform).id == 1000000 && editTextNewPlat.getText().length() == 0) {
                    showAlertDialogMessage("", getString(R.string.VirtualGymTaskEditorActivity_11));
                    return;
                }
                if(platforms.get(indexPlatform).id == 1000000){
                    for(Item it : platforms) {
                        if(it.descricao.equals(editTextNewPlat.getText().toString())) {
                            showAlertDialogMessage("", getString(R.string.new_plat_error));
                            return;
                        }
                    }
                }
                if(editTextLink.getText().length() == 0) {
                    showAlertDialogMessage("",  getString(R.string.VirtualGymTaskEditorActivity_11));
                    return;
                }

                // The two Item shapes tell the entries apart later. A typed platform keeps its
                // name in descricaoGroup and leaves group at 0. A listed platform stores its id in
                // group. Both start with id 0 until a reload brings back server ids.
                if(platforms.get(indexPlatform).id == 1000000)
                    lives.add( new Item(0,editTextLink.getText().toString(),editTextNewPlat.getText().toString()));
                else
                    lives.add( new Item(0,editTextLink.getText().toString(),platforms.get(indexPlatform).id,false));

                hasLiveChanges = true;
                configLiveAdapter();
            }
        });

        // Sends the full current list of links for this week's class. When the week record does
        // not exist yet, the same request carries eventData built from the class-data fields, so
        // the record is created along with its links.
        buttonSaveLiveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray jsonToSend = new JSONArray();
                try {

                    JSONObject obj = new JSONObject();
                    if(idFuncionariosAtividadesGrupoSemana >0) {
                        obj.put("fk_idFuncionariosAtividadesGrupoSemana", idFuncionariosAtividadesGrupoSemana);
                    }
                    else {
                        JSONObject data = new JSONObject();
                        data.put("active", "1");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(d1);
                        // Only this branch reads the duration. If the field is empty or not a
                        // number, parseInt throws, the catch below shows a message and no request
                        // is sent. For example, d1 at 09:00 with 45 minutes sends a dataFim of
                        // 09:45.
                        calendar.add(Calendar.MINUTE, Integer.parseInt(editTextDuracao.getText().toString()));

                        data.put("dataFim", dateFormatDataBase.format(calendar.getTime()));
                        data.put("dataInicio", dateFormatDataBase.format(d1));
                        data.put("fk_idAtividadeGrupo", "" + fk_idAtividadeGrupo);
                        data.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
                        data.put("fk_idLocal", "" + studios.get(indexStudio).id);
                        data.put("fk_id_funcionariosAtividadesGrupo", idFuncionariosAtividadesGrupo);
                        data.put("fk_numFuncionario", "" + employees.get(indexFunc).id);
                        data.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
                        data.put("lotacaoObjetivo", editTextLotacaoObjectivo.getText().toString());
                        data.put("lotacaoPreReservas", editTextLotacaoMobile.getText().toString());
                        data.put("lotacaoTotal", editTextLotacaoTotal.getText().toString());
                        data.put("lotacaoTotalOnline", editTextLotacaoLive.getText().toString());

                        obj.put("eventData", data);
                    }

                    JSONArray liveStreams = new JSONArray();
                    for(Item it : lives) {
                        JSONObject live = new JSONObject();

                        // group 0 marks a platform typed by the user, so its name is sent instead
                        // of an id. Every other entry sends its platform id as a string.
                        if(it.group == 0) {
                            live.put("link", it.descricao);
                            live.put("nomePlataforma", it.descricaoGroup);
                        }
                        else {
                            live.put("fk_idPlataformasStream", "" + it.group);
                            live.put("link",it.descricao);
                        }
                        liveStreams.put(live);
                    }
                    obj.put("liveStreams", liveStreams);

                    obj.put("operationType", "1");
                    jsonToSend.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    showAlertDialogMessage("", getString(R.string.VirtualGymTaskEditorActivity_11));
                    return;
                }

                progressDialog.setMessage(getString(R.string.wait_please_label));
                progressDialog.show();

                StringEntity entityJsonToSend = new StringEntity(jsonToSend.toString(), "UTF-8");

                // The token is read again at send time, so a replay through onTokenChange uses the
                // renewed value.
                RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");
                RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClassesCalendar.php?method=updateGroupClassLiveStreams", entityJsonToSend, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int status_code, Header[] headers, byte[] responseBody) {

                        String responseString = "";
                        try {
                            responseString = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject response = new JSONObject(responseString);

                            // A status outside 200-299 is an expired token: renew it, then onTokenChange replays this request.
                            if (response.has("status") && (response.getInt("status") < 200 || response.getInt("status") > 299)) {
                                renewToken(4);
                                return;
                            }

                            // On success the flag is cleared before the reload, and the reload
                            // rebuilds lives from the server's liveStreams. The exit counter is
                            // lowered only here, so a failed save leaves the activity open.
                            if (Integer.parseInt(response.getString("successUpdateGroupClassLiveStreams")) == 1) {
                                hasLiveChanges = false;
                                getGroupClassesWeeklyCalendar();
                                if(response.has("title") && response.has("message")){
                                    showAlertDialogMessage(response.getString("title"), response.getString("message"));
                                }
                                if(fromGoBackButton > 0){
                                    fromGoBackButton--;
                                    if(fromGoBackButton ==0)
                                        finish();
                                }
                            } else {
                                if (response.has("title") && response.has("message")) {
                                    showAlertDialogMessage(response.getString("title"), response.getString("message"));
                                } else {
                                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                }
                            }
                            progressDialog.dismiss();
                        } catch (Exception xe) {
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int status_code, Header[] headers, byte[] error_response, Throwable e) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        progressDialog.dismiss();
                    }
                });
            }
        });
        configLiveAdapter();
    }

    /**
     * The adapter holds the lives list itself rather than a copy, so a delete in the list removes
     * the link from the data the save sends. It is rebuilt after each add so the new row appears.
     */
    public void configLiveAdapter(){
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        CustomAdapter itemListDataAdapter = new CustomAdapter(lives, 2);
        recyclerViewLive.setAdapter(itemListDataAdapter);
        recyclerViewLive.setLayoutManager(mLayoutManager);
    }

    /**
     * Fills the profile panel: the aggregator picker, the profile save and the filtered checkbox
     * list. It relies on indexAgregadores still being a valid row of agregadores.
     */
    private void configProfileDataLayout() {
        buttonAgregadorProfile.setText(agregadores.get(indexAgregadores).descricao);
        ArrayList<CharSequence> itemsString = new ArrayList<CharSequence>();
        for(Item item : agregadores)
            itemsString.add(item.descricao);

        buttonAgregadorProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle("").setItems(itemsString.toArray(new CharSequence[itemsString.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        indexAgregadores = which;
                        buttonAgregadorProfile.setText(agregadores.get(indexAgregadores).descricao);
                        // Choosing an aggregator changes only which profiles are listed. Checkbox
                        // states are stored on the shared profile Items, so choices made under
                        // another aggregator are kept.
                        changeProfileAdapter();
                    }
                });

                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Sends every checked profile from all aggregators, not just the visible ones, for the
        // single class id. The server receives the whole selection each time.
        buttonSaveProfileData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonToSend = new JSONObject();
                try {
                    JSONArray groups = new JSONArray();
                    // The id is sent as the string from the extras, not converted to a number.
                    groups.put(idFuncionariosAtividadesGrupo);
                    jsonToSend.put("groupClasses", groups);

                    JSONArray profilesSelectedList = new JSONArray();
                    for(Item profile : profiles) {
                        if(profile.selected)
                            profilesSelectedList.put(profile.id + "");
                    }
                    jsonToSend.put("profilesToAdd", profilesSelectedList);
                    jsonToSend.put("type", "1");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                progressDialog.setMessage(getString(R.string.wait_please_label));
                progressDialog.show();

                StringEntity entityJsonToSend = new StringEntity(jsonToSend.toString(), "UTF-8");

                RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");
                RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClassesCalendar.php?method=manageGroupClassProfiles", entityJsonToSend, new AsyncHttpResponseHandler() {


                    @Override
                    public void onSuccess(int status_code, Header[] headers, byte[] responseBody) {
                        String responseString = "";
                        try {
                            responseString = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject response = new JSONObject(responseString);

                            // A status outside 200-299 is an expired token: renew it, then onTokenChange replays this request.
                            if (response.has("status") && (response.getInt("status") < 200 || response.getInt("status") > 299)) {
                                renewToken(3);
                                return;
                            }

                            // Handled like the other saves: clear the flag, reload, show any
                            // server message, then lower the exit counter and finish when it
                            // reaches 0.
                            if (Integer.parseInt(response.getString("successManageGroupClassProfiles")) == 1) {
                                hasProfileChanges = false;
                                getGroupClassesWeeklyCalendar();
                                if(response.has("title") && response.has("message")){
                                    showAlertDialogMessage(response.getString("title"), response.getString("message"));
                                }
                                if(fromGoBackButton > 0){
                                    fromGoBackButton--;
                                    if(fromGoBackButton ==0)
                                        finish();
                                }
                            } else {
                                if (response.has("title") && response.has("message")) {
                                    showAlertDialogMessage(response.getString("title"), response.getString("message"));
                                } else {
                                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                }
                            }
                            progressDialog.dismiss();
                        } catch (Exception xe) {
                             showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int status_code, Header[] headers, byte[] error_response, Throwable e) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        progressDialog.dismiss();
                    }
                });
            }
        });

        changeProfileAdapter();
    }

    /**
     * Builds a new list of the profiles whose group equals the chosen aggregator's id. For
     * example, aggregator id 5 lists only profiles with fk_idAgrupadorPerfis 5. The Items are the
     * same objects, so ticking a box updates profiles directly.
     */
    public void changeProfileAdapter(){
        ArrayList<Item> filteredProfiles = new ArrayList<Item>();

        for(Item profile : profiles) {
            if (profile.group == agregadores.get(indexAgregadores).id)
                filteredProfiles.add(profile);
        }

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        CustomAdapter itemListDataAdapter = new CustomAdapter(filteredProfiles, 1);
        recyclerViewProfiles.setAdapter(itemListDataAdapter);
        recyclerViewProfiles.setLayoutManager(mLayoutManager);
    }

    /**
     * Fills the class-data panel and binds its pickers and save button. If either date fails to
     * parse, it returns before any field is filled or any listener is set.
     */
    private void configClassDataLayout() {

        try {
            d1 = dateFormatDataBase.parse(dataInicio);
            d2 = dateFormatDataBase.parse(dataFim);

        } catch (ParseException e) {
            return;
        }

        // The difference in milliseconds divided by 60000 gives whole minutes. A start of 09:00
        // and an end of 10:15 give 75.
        duracao = (int) ((d2.getTime() - d1.getTime()) / (60 * 1000));

        buttonProf.setText(employees.get(indexFunc).descricao);
        editTextHora.setText(dateFormatHour.format(d1));
        // The earlier watcher is removed before the fields are overwritten. Otherwise a reload
        // would look like a user edit, and watchers would pile up with each load.
        if(dataWatcher != null) {
            editTextDuracao.removeTextChangedListener(dataWatcher);
            editTextLotacaoMobile.removeTextChangedListener(dataWatcher);
            editTextLotacaoTotal.removeTextChangedListener(dataWatcher);
            editTextLotacaoLive.removeTextChangedListener(dataWatcher);
            editTextLotacaoObjectivo.removeTextChangedListener(dataWatcher);
        }
        editTextDuracao.setText(duracao+"");
        editTextLotacaoMobile.setText(lotacaoMobile+"");
        editTextLotacaoTotal.setText(lotacaoTotal+"");
        editTextLotacaoLive.setText(lotacaoLive+"");
        editTextLotacaoObjectivo.setText(lotacaoObjectivo+"");
        buttonStudio.setText(studios.get(indexStudio).descricao);

        TextWatcher listener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                hasDataChanges = true;
            }
        };

        // The watcher is attached after the fields are filled, so the values set above do not
        // count as edits.
        editTextDuracao.addTextChangedListener(listener);
        editTextLotacaoMobile.addTextChangedListener(listener);
        editTextLotacaoTotal.addTextChangedListener(listener);
        editTextLotacaoLive.addTextChangedListener(listener);
        editTextLotacaoObjectivo.addTextChangedListener(listener);
        // The watcher is kept so the next reload can detach it.
        dataWatcher = listener;


        // The employee names are captured now. The picker writes the chosen position to indexFunc,
        // which the class-data save then reads.
        ArrayList<CharSequence> employeesString = new ArrayList<CharSequence>();
        for(Item emp : employees)
            employeesString.add(emp.descricao);
        buttonProf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle("").setItems(employeesString.toArray(new CharSequence[employeesString.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        indexFunc = which;
                        buttonProf.setText(employees.get(indexFunc).descricao);
                        hasDataChanges = true;
                    }
                });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Opening the picker already marks the data as changed, even if the dialog is closed
        // without setting a time.
        editTextHora.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hasDataChanges = true;
                LayoutInflater dialogInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = dialogInflater.inflate(R.layout.date_time_picker, null);
                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this).create();

                Button buttonDate = view.findViewById(R.id.buttonDate);
                Button buttonHour = view.findViewById(R.id.buttonHour);
                DatePicker date_picker = view.findViewById(R.id.date_picker);
                TimePicker time_picker = view.findViewById(R.id.time_picker);

                date_picker.setVisibility(View.GONE);
                buttonDate.setVisibility(View.GONE);
                buttonHour.setVisibility(View.GONE);
                time_picker.setVisibility(View.VISIBLE);


                time_picker.setIs24HourView(true);
                final Calendar cal = Calendar.getInstance();
                cal.setTime(d1);
                // setHour and setMinute exist only from API 23. On older versions the picker opens
                // at its own default time instead of the current start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    time_picker.setHour(cal.get(Calendar.HOUR_OF_DAY));
                    time_picker.setMinute(cal.get(Calendar.MINUTE));
                }

                View btn = view.findViewById(R.id.date_time_set);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Keeps the day of d1 and replaces only the hour and minute. The duration
                        // field is not touched, so the end saved later moves with the start.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(d1);
                        cal.set(Calendar.HOUR_OF_DAY, time_picker.getCurrentHour());
                        cal.set(Calendar.MINUTE, time_picker.getCurrentMinute());
                        d1 = cal.getTime();
                        editTextHora.setText(dateFormatHour.format(d1));
                        alertDialog.dismiss();
                    }
                });

                alertDialog.setView(view);
                alertDialog.show();
            }
        });

        ArrayList<CharSequence> studiosString = new ArrayList<CharSequence>();
        for(Item stu : studios)
            studiosString.add(stu.descricao);
        buttonStudio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle("").setItems(studiosString.toArray(new CharSequence[studiosString.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        indexStudio = which;
                        buttonStudio.setText(studios.get(indexStudio).descricao);
                        hasDataChanges = true;
                    }
                });

                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // With an existing week record it sends type "3" with that record's id and the editable
        // fields. Otherwise it sends type "1" with the full set needed to create the record:
        // class, gym, parent id and active flag.
        buttonSaveClassData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray jsonToSend = new JSONArray();
                try {

                    JSONObject obj = new JSONObject();
                    JSONObject data = new JSONObject();
                    if(idFuncionariosAtividadesGrupoSemana >0) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(d1);
                        // An empty or non-numeric duration throws NumberFormatException here. The
                        // catch below shows a message and returns before any request is made.
                        calendar.add(Calendar.MINUTE, Integer.parseInt(editTextDuracao.getText().toString()));

                        data.put("dataFim", dateFormatDataBase.format(calendar.getTime()));
                        data.put("dataInicio", dateFormatDataBase.format(d1));
                        data.put("fk_idLocal", "" + studios.get(indexStudio).id);
                        data.put("fk_numFuncionario", "" + employees.get(indexFunc).id);
                        data.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
                        data.put("idFuncionariosAtividadesGrupoSemana", "" + idFuncionariosAtividadesGrupoSemana);
                        data.put("lotacaoObjetivo", editTextLotacaoObjectivo.getText().toString());
                        data.put("lotacaoPreReservas", editTextLotacaoMobile.getText().toString());
                        data.put("lotacaoTotal", editTextLotacaoTotal.getText().toString());
                        data.put("lotacaoTotalOnline", editTextLotacaoLive.getText().toString());

                        obj.put("data", data);
                        obj.put("type", "3");
                    }
                    else {
                        data.put("active", "1");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(d1);
                        calendar.add(Calendar.MINUTE, Integer.parseInt(editTextDuracao.getText().toString()));

                        data.put("dataFim", dateFormatDataBase.format(calendar.getTime()));
                        data.put("dataInicio", dateFormatDataBase.format(d1));
                        data.put("fk_idAtividadeGrupo", "" + fk_idAtividadeGrupo);
                        data.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
                        data.put("fk_idLocal", "" + studios.get(indexStudio).id);
                        data.put("fk_id_funcionariosAtividadesGrupo", idFuncionariosAtividadesGrupo);
                        data.put("fk_numFuncionario", "" + employees.get(indexFunc).id);
                        data.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
                        data.put("lotacaoObjetivo", editTextLotacaoObjectivo.getText().toString());
                        data.put("lotacaoPreReservas", editTextLotacaoMobile.getText().toString());
                        data.put("lotacaoTotal", editTextLotacaoTotal.getText().toString());
                        data.put("lotacaoTotalOnline", editTextLotacaoLive.getText().toString());

                        obj.put("data", data);
                        obj.put("type", "1");
                    }

                    jsonToSend.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    showAlertDialogMessage("", getString(R.string.VirtualGymTaskEditorActivity_11));
                    return;
                }

                progressDialog.setMessage(getString(R.string.wait_please_label));
                progressDialog.show();

                StringEntity entityJsonToSend = new StringEntity(jsonToSend.toString(), "UTF-8");

                RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");
                RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClassesCalendar.php?method=updateWeekGroupClass", entityJsonToSend, new AsyncHttpResponseHandler() {


                    @Override
                    public void onSuccess(int status_code, Header[] headers, byte[] responseBody) {
                        String responseString = "";
                        try {
                            responseString = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject response = new JSONObject(responseString);

                            // A status outside 200-299 is an expired token: renew it, then onTokenChange replays this request.
                            if (response.has("status") && (response.getInt("status") < 200 || response.getInt("status") > 299)) {
                                renewToken(2);
                                return;
                            }

                            // Clearing hasDataChanges before the reload keeps the refilled fields
                            // from counting as edits. The reload also detaches and re-attaches the
                            // watcher.
                            if (Integer.parseInt(response.getString("successUpdateWeekGroupClass")) == 1) {
                                hasDataChanges = false;
                                getGroupClassesWeeklyCalendar();
                                if(response.has("title") && response.has("message")){
                                    showAlertDialogMessage(response.getString("title"), response.getString("message"));
                                }
                                if(fromGoBackButton > 0){
                                    fromGoBackButton--;
                                    if(fromGoBackButton ==0)
                                        finish();
                                }
                            } else {
                                if (response.has("title") && response.has("message")) {
                                    showAlertDialogMessage(response.getString("title"), response.getString("message"));
                                } else {
                                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                }
                            }
                            progressDialog.dismiss();
                        } catch (Exception xe) {
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int status_code, Header[] headers, byte[] error_response, Throwable e) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        progressDialog.dismiss();
                    }
                });
            }
        });

    }

    /**
     * Waits for a new access token; onTokenChange then replays the request: 1 the load, 2 the
     * class data save, 3 the profiles save, 4 the live links save.
     */
    private void renewToken(int request) {
        // The observer is registered again on every call, and the request code replaces any
        // earlier one, so only the latest request waiting for a token is replayed.
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(this);
        requestToReload = request;
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(this, getApplicationContext(), progressDialog);
    }

    /**
     * Runs when AccessTokenUtilities reports a token event, after renewToken has registered this
     * activity.
     */
    @Override
    public void onTokenChange (Integer changedEventType){
        // Type 1 replays the request waiting for the token, if any. Any other type ends the
        // session: it clears the ListaPlanoTreino singleton and the stored password, then opens
        // the login screen with CLEAR_TOP and finishes.
        if(changedEventType == 1){
            if(requestToReload == null)
                return;
            // The code is copied and the field cleared before replaying. A replayed request that
            // hits an expired token again then registers a fresh code through renewToken.
            int request = requestToReload;
            requestToReload = null;
            try {
                // Only the load can throw JSONException here. Codes 2 to 4 replay by clicking the
                // save button, which rebuilds the request from the current widgets.
                if (request == 1) getGroupClassesWeeklyCalendar();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (request == 2) buttonSaveClassData.performClick();
            if (request == 3) buttonSaveProfileData.performClick();
            if (request == 4) buttonSaveLiveData.performClick();
        }
        else{
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // commit writes the removal at once, before the login screen starts.
            prefs.edit().remove("password").commit();

            Intent i = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

    /**
     * The alert can only be closed with its OK button, which does nothing besides closing it.
     * Several calls in a row stack their alerts.
     */
    private void showAlertDialogMessage(String title, String message) {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { }
        });

        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Wraps a row that has a checkbox, a label and a delete icon. Each adapter type shows the
     * views it needs and hides the rest.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView textView;
        ImageView imageViewDelete;
        View vi;

        public ViewHolder(View vi) {
            super(vi);
            this.vi = vi;
            checkBox = this.vi.findViewById(R.id.checkBox);
            textView = this.vi.findViewById(R.id.textView);
            imageViewDelete = this.vi.findViewById(R.id.imageViewDelete);
        }
    }

    /**
     * Shows either profile checkboxes (type 1) or live links with a delete icon (type 2) in the
     * same row layout.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {

        ArrayList<Item> itemsFiltered;
        int type; //1- profiles  2-live

        public CustomAdapter(ArrayList<Item> itemsFiltered, int type) {
            this.itemsFiltered = itemsFiltered;
            this.type = type;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.edit_group_class_profile_line, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            Item item = itemsFiltered.get(position);

            if(type == 1)
                configCombo(item, holder);
            else if(type == 2)
                configLabelDelete(item, holder, position);
        }


        /**
         * For a listed platform, the name is found by matching item.group against the platform
         * ids. If none matches, the label starts with an empty name. A typed platform shows its
         * stored name. For example, group 4 shows the description of the platform with id 4,
         * followed by the link in brackets.
         */
        private void configLabelDelete(Item item, ViewHolder holder, final int position) {
            holder.checkBox.setVisibility(View.GONE);
            holder.textView.setVisibility(View.VISIBLE);
            holder.imageViewDelete.setVisibility(View.VISIBLE);

            if(item.descricaoGroup == null ){
                String nomePlat = "";
                for(Item platf : platforms){
                    if(platf.id == item.group) {
                        nomePlat = platf.descricao;
                        break;
                    }
                }
                holder.textView.setText(nomePlat +" ("+ item.descricao+")");
            }
            else
               holder.textView.setText(item.descricaoGroup +" ("+ item.descricao+")");


            holder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes from the list this adapter holds, which for type 2 is lives itself.
                    // The removal marks the live panel as changed, and the next live save sends
                    // the shorter list.
                    itemsFiltered.remove(position);
                    notifyDataSetChanged();
                    hasLiveChanges = true;
                }
            });
        }

        /**
         * Shows the checkbox with the profile's name and state. A change is written back to the
         * Item and marks the profile panel as changed.
         */
        private void configCombo(Item item, ViewHolder holder) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.textView.setVisibility(View.GONE);
            holder.imageViewDelete.setVisibility(View.GONE);

            // a recycled holder still carries the listener of the item it showed before
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.selected);
            holder.checkBox.setText(item.descricao);

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.selected = isChecked;
                    hasProfileChanges = true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return itemsFiltered.size();
        }
    }

    /**
     * One holder type for every list. Employees, studios, aggregators and platforms use id and
     * descricao. Profiles and stored or listed-platform links add group and selected.
     * Typed-platform links keep the platform name in descricaoGroup.
     */
    class Item{
        int id;
        String descricao;
        String descricaoGroup;
        /**
         * Defaults to 0. For live links, 0 marks a typed platform, and the live save and
         * configLabelDelete both test for it.
         */
        int group = 0;
        /**
         * A boxed Boolean, assigned from the four-argument constructor and from the checkbox
         * listener. It defaults to false for the other shapes.
         */
        Boolean selected = false;

        public Item(int id, String descricao){
            this.id = id;
            this.descricao = descricao;
        }

        public Item(int id, String descricao, int group,Boolean selected){
            this.id = id;
            this.descricao = descricao;
            this.group = group;
            this.selected = selected;
        }

        public Item(int id, String descricao, String grupo ){
            this.id = id;
            this.descricao = descricao;
            this.descricaoGroup = grupo;
        }

    }

}
