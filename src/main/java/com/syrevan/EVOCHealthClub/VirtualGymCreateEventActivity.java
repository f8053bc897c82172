/*
 * Lets a manager create or edit one schedule entry, or a schedule restriction that blocks chosen
 * employees, task types and schedule types for a time range. onCreate reads the intent extras and
 * picks one of three modes: add, edit an entry, or edit a restriction. It fills the parallel id
 * and description lists and prefills the date and time views. The user then sets the date, times,
 * type, employee and gym through dialogs. Save posts JSON through RestClient, either to
 * saveHorarioFuncionario through saveDisp or to updateScheduleRestrictions through saveBlock; a
 * non-2xx "status" in the reply starts a token refresh, and onTokenChange then repeats the same
 * save. Restriction choices live in Block objects, where newValue holds a pending tick from the
 * ConfigBlock dialog until confirm copies it into block or cancel drops it.
 */
package com.syrevan.EVOCHealthClub;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.Filtro;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that AccessTokenUtilities can call onTokenChange after a refresh the
 * save handlers start; the activity registers itself only when a reply carries a failing status.
 */
public class VirtualGymCreateEventActivity extends AppCompatActivity implements TokenObserver {

    /**
     * Tapping these icons opens the date picker and the start and end time pickers; importarAssets
     * wires the listeners.
     */
    ImageView imageViewAddDate, imageViewAddHour1, imageViewAddHour2;
    /**
     * Each of these shows "----" until a value is set; saveDisp and saveBlock treat that text as
     * "not set yet".
     */
    private TextView textViewData, textViewHora1, textViewHora2;
    private Button buttonSave, buttonChooseDisp, buttonChooseFunc, buttonConfigBlock;
    private EditText editTextObs, editTextTitle;
    /**
     * Chosen date and times. month is kept 1-based (January = 1), and addDate subtracts 1 before
     * handing it to the picker. All stay null until filled from extras or a picker; the pickers
     * default to now only when both parts are still null.
     */
    private Integer year, month, day, hour1, minute1, hour2, minute2;
    /**
     * maxDays is set only in edit-entry mode and limits how far back the date picker reaches.
     * currentFunc and currentDisp are indexes into funcIDs and dispIDs, with -1 meaning nothing
     * chosen.
     */
    private Integer maxDays, currentFunc = -1, currentDisp = -1;
    /**
     * dispIDs/dispDescs and funcIDs/funcDescs are parallel lists: the description at index i
     * belongs to the id at index i, and a picker's "which" indexes both.
     */
    private List<Integer> dispIDs, funcIDs;
    private List<String> dispDescs, funcDescs;
    /**
     * Id of the entry or restriction being edited; it is sent back as "id" on update.
     */
    private String id;
    private SharedPreferences prefs;
    /**
     * Replaced by a new ConfigBlock each time configBlock() runs; CustomGridAdapter reaches the
     * open dialog through this field to swap the list shown.
     */
    private ConfigBlock configBlock;
    /**
     * One tab per restriction category in the ConfigBlock dialog. Each tab owns one of the three
     * Block lists below, and at most one tab has selected set.
     */
    private List<BlockButton> blockButtonList;
    private List<Block> blockListFuncionarios;
    private List<Block> blockListTarefas;
    private List<Block> blockListDisp;
    /**
     * Set only in add mode when arrayDisp is present. addDisp compares the chosen type id against
     * it to switch the screen into restriction mode.
     */
    private Integer blockScheduleId;
    /**
     * Names the tab that selectAll acts on. It must equal one of the BlockButton desc strings,
     * because selectAll compares it with literal strings.
     */
    private String currentblock = "Funcionários";
    /**
     * Caches employee lists per gym name so that switching back to a gym needs no new request;
     * getFunc fills both maps together.
     */
    private HashMap<String, List<String>> funcDescsByGym;
    private HashMap<String, List<Integer>> funcIDsByGym;
    /**
     * edit and block come from the extras and choose the mode in onCreate; edit also picks the add
     * or update payload in both save methods.
     */
    private Boolean edit;
    private Boolean block;
    /**
     * True when no arrayFunc extra was given; saveBlock then restricts only the logged-in employee
     * instead of a ticked list.
     */
    private Boolean hideFunc = false;
    /**
     * Set only in the edit modes from extras; saveDisp sends them back unchanged on update, since
     * the type picker is hidden there.
     */
    private String fk_idTipoHorario = null;
    private String TipoHorario = null;
    /**
     * Decides whether the save button calls saveBlock (true) or saveDisp (false); addDisp and the
     * edit-restriction branch of onCreate flip it.
     */
    private Boolean blockSchedule = false;
    /**
     * Spacer whose layout weight grows by 0.6 each time a row is hidden, so the remaining rows
     * keep their place.
     */
    private View viewCorrect;
    private LinearLayout linearLayoutFunc;
    private Button buttonChooseGinasio;

    /**
     * Set by ConfigBlock.confirm when a committed tick really changes. When editing, saveBlock
     * sends only the category codes whose flag is true.
     */
    private Boolean funcChanged = false;
    private Boolean taskChanged = false;
    private Boolean dispChanged = false;

    //Variable to save in case of token expiration
    private Integer requestToReload = null;

    /**
     * Held so the activity can register as observer before asking for a new token.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Both titles are overwritten in onCreate with localized strings before the action bar title
     * is set.
     */
    public static String ADD = "Adicionar Evento";
    public static String EDIT = "Editar Evento";

    /**
     * Gym names from the "listOfGyms" preference. Each name is also a preference key whose value
     * is sent as fk_idGinasio.
     */
    ArrayList<String> gyms;
    /**
     * Index into gyms for the gym picker; it starts at the first gym.
     */
    int currentGymIndex = 0;
    /**
     * Logged-in employee number, used to preselect that employee in the responsible picker.
     */
    int numFuncionarioAtribuidor = 0;
    /**
     * Parsed arrayFunc extra; it stays null when the extra is absent.
     */
    JSONArray jsonArrayFunc;
//============================================
//========CONSTRUTOR==========================
//============================================
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_event);

        funcIDsByGym = new HashMap<>();
        funcDescsByGym = new HashMap<>();

        // All preferences used here (token, gyms, role, employee number) come from this one
        // private file.
        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // An empty preference still yields one gym: splitting "" on ";" returns a single empty
        // string.
        gyms = new ArrayList<>(Arrays.asList(prefs.getString("listOfGyms","").split(";")));

        // Titles are localized here, before the action bar reads them at the end of onCreate.
        EDIT = getString(R.string.VirtualGymCreateEventActivity_1);
        ADD = getString(R.string.VirtualGymCreateEventActivity_2);
        // Must run before the extras are handled, because the branches below write into
        // buttonSave, the text views and viewCorrect, which are bound there.
        importarAssets();

        //set orientation by screen size
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        // Large and extra-large screens are fixed to landscape and all others to portrait.
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        blockListFuncionarios=new ArrayList<>();
        blockListTarefas=new ArrayList<>();
        blockListDisp=new ArrayList<>();
        //block button adapter
        blockButtonList= new ArrayList<>();
        // Tab order is Funcionários, Tarefas, Disponibilidade. Only the first starts selected,
        // which matches the default value of currentblock.
        blockButtonList.add(new BlockButton("Funcionários",true,blockListFuncionarios));
        blockButtonList.add(new BlockButton("Tarefas",false,blockListTarefas));
        blockButtonList.add(new BlockButton("Disponibilidade",false,blockListDisp));


        //blockListTarefas
        for (Filtro f : VirtualGymCalendarActivity.filtrosTarefasKeys
                ) {
            // Only task filters marked blockable can be restricted.
            if (f.blockable) blockListTarefas.add(new Block(f.id, f.desc,false));
        }
        //blockListDisp
        for (Filtro f : VirtualGymCalendarActivity.filtrosDispKeys
                ) {
            // The filter with id 3 is left out, as is 1000000, the same id the restriction option
            // uses, so the restriction type cannot restrict itself.
            if (f.id.intValue() != 3 && f.id.intValue() != 1000000 ) blockListDisp.add(new Block(f.id, f.desc,false));
        }
        //blockListFuncionarios
        for (Filtro f : VirtualGymCalendarActivity.filtrosFuncKeys){
            // Every employee filter can be restricted; all start unticked until the
            // edit-restriction branch marks them.
            blockListFuncionarios.add(new Block(f.id,f.desc,false));
                                }

        dispIDs = new ArrayList<>();
        dispDescs = new ArrayList<>();
        funcIDs = new ArrayList<>();
        funcDescs = new ArrayList<>();

        // With no extras at all the activity finishes, since no mode can be chosen.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            edit = extras.getBoolean("edit");
            block=extras.getBoolean("block");

            // Add mode. A "date" extra prefills only the date and the start time; the end time is
            // left for the user.
            if (!edit) { //se é para adicionar horário
                buttonSave.setText(R.string.VirtualGymCreateEventActivity_3);
                if (extras.containsKey("date")) {
                    //set initial date
                    String date = extras.getString("date");
                    // Converts the incoming "yyyy-MM-dd HH:mm" text into the "dd-MM-yyyy" form
                    // shown on screen, which is the form the save methods parse back. If parsing
                    // fails, the raw date part is shown instead.
                    SimpleDateFormat sf1 = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat sf2 = new SimpleDateFormat("dd-MM-yyyy");
                    try {
                        textViewData.setText(sf2.format(sf1.parse(date.split(" ")[0])));
                    } catch (ParseException e) {
                        textViewData.setText(date.split(" ")[0]);
                    }
                    textViewHora1.setText(date.split(" ")[1]);

                    // The numbers come straight from the "yyyy-MM-dd" part, so month is already
                    // 1-based, as addDate expects.
                    year = Integer.parseInt(date.split(" ")[0].split("-")[0]);
                    month = Integer.parseInt(date.split(" ")[0].split("-")[1]);
                    day = Integer.parseInt(date.split(" ")[0].split("-")[2]);

                    hour1 = Integer.parseInt(date.split(" ")[1].split(":")[0]);
                    minute1 = Integer.parseInt(date.split(" ")[1].split(":")[1]);
                }

                // Each element needs an "id" and a "desc". Invalid JSON leaves the list empty, and
                // an element that fails to read is logged and skipped.
                if (extras.containsKey("arrayDisp")) {
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = new JSONArray(extras.getString("arrayDisp"));
                    } catch (JSONException e) {
                        jsonArray = new JSONArray();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            dispIDs.add(obj.getInt("id"));
                            dispDescs.add(obj.getString("desc"));
                        } catch (JSONException exc) {
                            exc.printStackTrace();
                        }
                    }

                    // The restriction option is appended as the last type. Choosing it in addDisp
                    // switches the save to saveBlock.
                    blockScheduleId=1000000;
                    dispIDs.add(blockScheduleId);
                    dispDescs.add(getString(R.string.VirtualGymCreateEventActivity_4));
                    }
                // With arrayFunc the employee lists are filled from it. Without it the employee
                // row is hidden, the Tarefas tab is selected, the Funcionários tab is removed so
                // Tarefas becomes the first tab, and currentblock follows it.
                if (extras.containsKey("arrayFunc")) {

                    try {
                        jsonArrayFunc = new JSONArray(extras.getString("arrayFunc"));
                    } catch (JSONException e) {
                        jsonArrayFunc = new JSONArray();
                    }
                    for (int i = 0; i < jsonArrayFunc.length(); i++) {
                        try {
                            JSONObject obj = jsonArrayFunc.getJSONObject(i);
                            funcIDs.add(obj.getInt("id"));
                            funcDescs.add(obj.getString("desc"));
                        } catch (JSONException exc) {
                            exc.printStackTrace();
                        }
                    }
                }
                else {hideFunc();hideFunc=true;blockButtonList.get(1).selected=true;blockButtonList.remove(0);currentblock="Tarefas";}

                // The gym picker is shown only when adding, because updates keep the gym the entry
                // already has.
                buttonChooseGinasio.setVisibility(View.VISIBLE);
                // Loads the employees of the gym at currentGymIndex (initially the first). This
                // sets funcIDs and funcDescs to that gym's list, replacing anything read from
                // arrayFunc.
                changeGym();

            }
            else if (edit && !block) {
                // Edit-entry mode. The date and both times come from dateInitial and dateFinal,
                // and the schedule type cannot be changed.
                buttonSave.setText("Atualizar");
                //reposiciona a view que define a data para o centro da linearlayout visto que temos apenas uma data
                findViewById(R.id.linearLayoutDisp).setVisibility(View.GONE);

                // With no "maxDays" extra getInt returns 0, so the picker's earliest date becomes
                // today.
                maxDays = extras.getInt("maxDays");
                //aumenta o peso da view viewCorrect
                LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams) viewCorrect.getLayoutParams();
                // Hiding the type row frees space, and the spacer takes it. This is the same 0.6
                // step that hideFunc and showFunc use.
                mLayoutParams.weight += 0.6f;
                viewCorrect.setLayoutParams(mLayoutParams);

                editTextTitle.setText(extras.getString("titulo"));
                editTextObs.setText(extras.getString("observacoes"));
                //forma geral de como as datas aparecem, e como devem poder ser interpretadas
                SimpleDateFormat sf1 = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat sf2 = new SimpleDateFormat("dd-MM-yyyy");

                // Both extras need the "yyyy-MM-dd HH:mm" form. Only the time part of dateFinal is
                // used, since the entry is on the day of dateInitial.
                String date1 = extras.getString("dateInitial");
                String date2 = extras.getString("dateFinal");

                try {
                    textViewData.setText(sf2.format(sf1.parse(date1.split(" ")[0])));
                } catch (ParseException e) {
                    textViewData.setText(date1.split(" ")[0]);
                }
                textViewHora1.setText(date1.split(" ")[1]);

                year = Integer.parseInt(date1.split(" ")[0].split("-")[0]);
                month = Integer.parseInt(date1.split(" ")[0].split("-")[1]);
                day = Integer.parseInt(date1.split(" ")[0].split("-")[2]);

                hour1 = Integer.parseInt(date1.split(" ")[1].split(":")[0]);
                minute1 = Integer.parseInt(date1.split(" ")[1].split(":")[1]);
                // End time is prefilled so that addTime2 opens at the stored time instead of now.
                hour2 = Integer.parseInt(date2.split(" ")[1].split(":")[0]);
                minute2 = Integer.parseInt(date2.split(" ")[1].split(":")[1]);

                // fk_idTipoHorario must hold an integer string, because the loop below parses it.
                fk_idTipoHorario = extras.getString("fk_idTipoHorario");
                TipoHorario = extras.getString("TipoHorario");

                // The employee button becomes visible only when the entry's schedule type matches
                // a filter whose editInt is 2; otherwise it stays hidden, as set in
                // importarAssets.
                for (Filtro f : VirtualGymCalendarActivity.filtrosDispKeys){
                    if (f.id == Integer.parseInt(fk_idTipoHorario) && f.editInt==2){
                        buttonChooseFunc.setVisibility(View.VISIBLE);
                    }
                }


                // While filling the lists, the employee whose id text equals the "numFuncionario"
                // extra is preselected, and currentFunc takes its index. For example, extra "12"
                // matches the element with id 12. Without arrayFunc the same hiding as in add mode
                // happens.
                if (extras.containsKey("arrayFunc")) {
                    try {
                        jsonArrayFunc = new JSONArray(extras.getString("arrayFunc"));
                    } catch (JSONException e) {
                        jsonArrayFunc = new JSONArray();
                    }
                    for (int i = 0; i < jsonArrayFunc.length(); i++) {
                        try {
                            JSONObject obj = jsonArrayFunc.getJSONObject(i);
                            funcIDs.add(obj.getInt("id"));
                            funcDescs.add(obj.getString("desc"));
                            if (obj.getString("id").equals(extras.getString("numFuncionario"))) {
                                buttonChooseFunc.setText(obj.getString("desc"));
                                currentFunc = i;
                            }
                        } catch (JSONException exc) {
                            exc.printStackTrace();
                        }
                    }
                }
                else {hideFunc();hideFunc=true;blockButtonList.get(1).selected=true;blockButtonList.remove(0);currentblock="Tarefas";}

                textViewHora1.setText(date1.split(" ")[1]);
                textViewHora2.setText(date2.split(" ")[1]);

                // Sent back as "id" so the server updates this entry instead of creating one.
                id = extras.getString("id");

            }
            else if (edit && block) {
                // Edit-restriction mode: same date and time prefill as an entry, but saving goes
                // through saveBlock.
                buttonSave.setText(R.string.VirtualGymCreateEventActivity_5);
                //reposiciona a view que define a data para o centro da linearlayout visto que temos apenas uma data
                findViewById(R.id.linearLayoutDisp).setVisibility(View.GONE);

                //aumenta o peso da view viewCorrect
                LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams) viewCorrect.getLayoutParams();
                mLayoutParams.weight += 0.6f;
                viewCorrect.setLayoutParams(mLayoutParams);

                editTextTitle.setText(extras.getString("titulo"));
                editTextObs.setText(extras.getString("observacoes"));
                //forma geral de como as datas aparecem, e como devem poder ser interpretadas
                SimpleDateFormat sf1 = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat sf2 = new SimpleDateFormat("dd-MM-yyyy");

                String date1 = extras.getString("dateInitial");
                String date2 = extras.getString("dateFinal");

                try {
                    textViewData.setText(sf2.format(sf1.parse(date1.split(" ")[0])));
                } catch (ParseException e) {
                    textViewData.setText(date1.split(" ")[0]);
                }
                textViewHora1.setText(date1.split(" ")[1]);

                year = Integer.parseInt(date1.split(" ")[0].split("-")[0]);
                month = Integer.parseInt(date1.split(" ")[0].split("-")[1]);
                day = Integer.parseInt(date1.split(" ")[0].split("-")[2]);

                hour1 = Integer.parseInt(date1.split(" ")[1].split(":")[0]);
                minute1 = Integer.parseInt(date1.split(" ")[1].split(":")[1]);
                hour2 = Integer.parseInt(date2.split(" ")[1].split(":")[0]);
                minute2 = Integer.parseInt(date2.split(" ")[1].split(":")[1]);

                fk_idTipoHorario = extras.getString("fk_idTipoHorario");
                TipoHorario = extras.getString("TipoHorario");

                textViewHora1.setText(date1.split(" ")[1]);
                textViewHora2.setText(date2.split(" ")[1]);

                id = extras.getString("id");

                // The restriction configuration replaces the employee picker, and blockSchedule
                // routes the save button to saveBlock.
                buttonConfigBlock.setVisibility(View.VISIBLE);
                buttonChooseFunc.setVisibility(View.GONE);
                blockSchedule=true;

                // Each extra is a ";"-separated list of ids compared as strings; for example "4;7"
                // ticks the Blocks with ids 4 and 7. Ids that are in no list are ignored.
                if (extras.getString("employees")!=null){
                    String s = extras.getString("employees");
                    String[] stringArray = s.split(";");
                    List<String> list = new ArrayList<>(Arrays.asList(stringArray));
                    for (Block b: blockListFuncionarios){
                        if (list.contains(b.id.toString())) b.block=true;
                    }
                }
                if (extras.getString("taskTypes")!=null){
                    String s = extras.getString("taskTypes");
                    String[] stringArray = s.split(";");
                    List<String> list = new ArrayList<>(Arrays.asList(stringArray));
                    for (Block b: blockListTarefas){
                        if (list.contains(b.id.toString())) b.block=true;
                    }
                }
                if (extras.getString("scheduleTypes")!=null){
                    String s = extras.getString("scheduleTypes");
                    String[] stringArray = s.split(";");
                    List<String> list = new ArrayList<>(Arrays.asList(stringArray));
                    for (Block b: blockListDisp){
                        if (list.contains(b.id.toString())) b.block=true;
                    }
                }
            }
            else {finish();}
        }
        else {finish();}

        // enable ActionBar app icon to behave as action to go back
        if (edit) {
            // Both edit modes use the edit title; only add mode uses the add title.
            getSupportActionBar().setTitle(EDIT);
        }
        else getSupportActionBar().setTitle(ADD);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

//============================================
//========ACTIONBAR BACK BUTTON================
//============================================

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like back: result -1 and finish.
        switch (item.getItemId()) {
            case android.R.id.home:
                // -1 tells the caller nothing was saved; a successful save uses 101 with title and
                // message extras instead.
                setResult(-1);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Back also returns -1, so every way out without saving looks the same to the caller.
        setResult(-1);
        finish();
    }
//============================================
//========BOTÕES E OUTROS COMPONENTES EVENTOS==
//============================================

    private void importarAssets() {
            // Binds the views and attaches the click handlers; the employee and restriction
            // buttons start hidden until a mode or a type choice shows them.
            textViewData = findViewById(R.id.textViewData);
            textViewHora1 = findViewById(R.id.textViewHora1);
            textViewHora2 = findViewById(R.id.textViewHora2);
            imageViewAddHour1 = findViewById(R.id.imageViewAddHour1);
            imageViewAddHour2 = findViewById(R.id.imageViewAddHour2);
            imageViewAddDate = findViewById(R.id.imageViewAddDate);
            buttonChooseDisp = findViewById(R.id.buttonChooseDisp);
            buttonChooseFunc = findViewById(R.id.buttonChooseFunc);
            buttonChooseFunc.setVisibility(View.GONE);
            buttonConfigBlock = findViewById(R.id.buttonConfigBlock);
            buttonConfigBlock.setVisibility(View.GONE);
            buttonSave = findViewById(R.id.buttonSave);
            editTextObs = findViewById(R.id.editTextObs);
            editTextTitle = findViewById(R.id.editTextTitle);
            viewCorrect = findViewById(R.id.viewCorrect);
            buttonChooseGinasio=findViewById(R.id.buttonChooseGinasio);

            imageViewAddDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addDate();
                }
            });

            imageViewAddHour1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTime1();
                }
            });

            imageViewAddHour2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTime2();
                }
            });

            buttonChooseDisp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addDisp();
                }
            });

            buttonChooseFunc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addFunc();
                }
            });

            buttonConfigBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    configBlock();
                }
            });

            buttonSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A JSONException while building the restriction payload is only logged, and
                    // nothing is sent.
                    if (blockSchedule){
                        try {
                            saveBlock();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else saveDisp();
                }
            });

            linearLayoutFunc=findViewById(R.id.linearLayoutFunc);

            buttonChooseGinasio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Lists the gym names. Choosing one updates currentGymIndex first, because
                    // changeGym reads it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymCreateEventActivity.this);
                    builder.setTitle(R.string.VirtualGymTaskEditorActivity_6)
                            .setItems(gyms.toArray(new CharSequence[gyms.size()]), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                  currentGymIndex=which;
                                    changeGym();
                                }

                            });
                 AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

    }
//============================================
//========CHANGE GYMS MET COMPONENTES==============
//============================================

    private void changeGym(){
        // Uses the cached employee lists for this gym when both maps hold them; otherwise it
        // starts a request, and the button shows a loading text until it returns.
        buttonChooseGinasio.setText(gyms.get(currentGymIndex));
        if (funcIDsByGym.containsKey(gyms.get(currentGymIndex)) && funcDescsByGym.containsKey(gyms.get(currentGymIndex))){
            funcIDs=funcIDsByGym.get(gyms.get(currentGymIndex));
            funcDescs=funcDescsByGym.get(gyms.get(currentGymIndex));
            configButtonChooseResponsavel();
        }
        else{
            getFunc(gyms.get(currentGymIndex),0);
        }
    }

    /**
     * Fetches the employees of gym s and caches them under that name. The second parameter is not
     * read.
     */
    private void getFunc(final String s, final int edit){
        buttonChooseFunc.setText(getString(R.string.VirtualGymTaskEditorActivity_21));
        // Clearing the cache first and pointing funcIDs/funcDescs at the new empty lists makes
        // those list objects the marker for the latest request; the check at the end of onSuccess
        // depends on this.
        funcDescsByGym.remove(s);
        funcIDsByGym.remove(s);
        final List<Integer> newIDs = new ArrayList<>();
        final List<String> newDescs = new ArrayList<>();
        funcIDs = newIDs;
        funcDescs = newDescs;
        // request parameters
        RequestParams params = new RequestParams();

        params.put("gymName", s);

        SharedPreferences prefs=getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // Falls back to the literal "accessToken" when no token is stored.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php?method=getAllEmployeesOfGym", params
                , new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String response_str = "";
                        try {
                            response_str = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response_str);
                            // The reply must carry "successGetAllEmployeesOfGym"; only 1 is
                            // success, and any other value shows the no-communication alert.
                            Integer success = Integer.valueOf(Integer.parseInt(jsonObject.getString("successGetAllEmployeesOfGym")));
                            switch (success) {
                                case 1: {
                                    JSONArray ja = jsonObject.getJSONArray("getAllEmployeesOfGym");

                                    // iterating
                                    for (int i = 0; i < ja.length(); i++) {
                                        JSONObject json_obj = ja.getJSONObject(i);
                                        Integer fk_numFuncionario = json_obj.getInt("numFuncionario");
                                        // Each entry reads "nickname - number", and the number is
                                        // also what newIDs holds at the same index.
                                        String employee = json_obj.getString("nickname") + " - " + fk_numFuncionario;
                                        newIDs.add(fk_numFuncionario);
                                        newDescs.add(employee);
                                    }

                                    // The cached lists are the ones this request filled. The
                                    // picker is refreshed only while they are still the current lists.
                                    funcIDsByGym.put(s,newIDs);
                                    funcDescsByGym.put(s,newDescs);

                                    // Example: the user picks gym A, then gym B before A's reply
                                    // arrives. funcIDs now holds B's list, so A's reply only fills
                                    // the cache, and B's later reply refreshes the button.
                                    if (funcIDs == newIDs) configButtonChooseResponsavel();

                                    break;
                                }
                                default: {
                                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                    break;
                                }
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                        // Network failure leaves the gym's lists empty and uncached, so choosing
                        // the gym again retries.
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }

                }
        );
    }

    //============================================
    //========RESPONSÁVEL BUTTON==================
    //============================================
    public void configButtonChooseResponsavel(){
        // Called whenever the employee lists change to a gym's list; currentFunc is reset so that
        // an index from another gym is never reused.
        SharedPreferences prefs= getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // The stored employee number is compared as an Integer with the ids in funcIDs.
        numFuncionarioAtribuidor = Integer.parseInt(prefs.getString("numFuncionario", " - "));
        buttonChooseFunc.setText(R.string.VirtualGymTaskEditorActivity_7);
        // The logged-in employee is preselected when they appear in this gym's list. Otherwise the
        // button shows the prompt text and currentFunc is cleared.
        currentFunc=-1;
        int index=0;
        for (Integer i : funcIDs){
            if (i.equals(numFuncionarioAtribuidor)){
                currentFunc=index;
                buttonChooseFunc.setText(funcDescs.get(currentFunc));
                break;
            }
            ++index;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymCreateEventActivity.this);
        builder.setTitle(R.string.VirtualGymTaskEditorActivity_8)
                .setItems(funcDescs.toArray(new CharSequence[funcDescs.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        currentFunc = which;
                        buttonChooseFunc.setText(funcDescs.get(which));
                    }

                });
    }
//============================================
//========SAVE BUTTON=========================
//============================================

    public void saveDisp() {
        // The server expects "yyyy-MM-dd HH:mm"; the screen shows "dd-MM-yyyy HH:mm", so both
        // formats are needed.
        String format = "yyyy-MM-dd HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        String format2 = "dd-MM-yyyy HH:mm";
        SimpleDateFormat sdf2 = new SimpleDateFormat(format2);

        // "----" is the unset text, so any missing date or time stops the save with an alert.
        if (textViewData.getText().toString().equals("----") || textViewHora1.getText().toString().equals("----") || textViewHora2.getText().toString().equals("----")) {
            showAlertDialogMessage(
                    getString(R.string.VirtualGymCreateEventActivity_6),
                    getString(R.string.VirtualGymCreateEventActivity_7));
        } else {
            Date date1 = null, date2 = null;
            // Start and end are on the same day, so equal time texts mean zero length; for example
            // 09:30 to 09:30 is refused here.
            if (textViewHora1.getText().toString().equals(textViewHora2.getText().toString())) { //se a data inicial e final forem iguais dá erro!
                showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_8), getString(R.string.VirtualGymCreateEventActivity_16));
                return;
            }
            try {
                // Both instants share the one date on screen, so an entry cannot cross midnight.
                date1 = sdf2.parse(textViewData.getText().toString() + " " + textViewHora1.getText().toString());
                date2 = sdf2.parse(textViewData.getText().toString() + " " + textViewHora2.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // For example, 10:00 to 09:00 on the same day is refused.
            if (date1.after(date2)) { //se a data inicial for depois da final dá erro
                showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_8), getString(R.string.VirtualGymCreateEventActivity_9));
                return;
            }
            // Reformatted for the server: "05-03-<year> 09:30" on screen becomes "<year>-03-05
            // 09:30".
            String start = sdf.format(date1);
            String end = sdf.format(date2);

            // Only adding needs a type choice; updates reuse fk_idTipoHorario from the extras.
            if (!edit && currentDisp == -1) {
                showAlertDialogMessage(
                        getString(R.string.VirtualGymCreateEventActivity_6),
                        getString(R.string.VirtualGymCreateEventActivity_10)
                );
                return;
            }
            // An employee must be chosen whenever the list has entries. With an empty list, adding
            // falls back to the logged-in employee.
            if (currentFunc==-1 && funcIDs.size()>0) {
                showAlertDialogMessage(
                        getString(R.string.VirtualGymCreateEventActivity_6),
                        getString(R.string.VirtualGymCreateEventActivity_11)
                );
                return;
            }

            JSONArray jsonArray = new JSONArray();
            JSONObject obj = new JSONObject();

            String ginasioActualName = prefs.getString("ginasioActual","");
            String ginasioActual = prefs.getString(ginasioActualName,"");

            try {
                if (!edit) {
                    obj.put("fk_idGinasio", ginasioActual);
                    // The second put replaces the first under the same key, so the gym chosen in
                    // the picker is what is sent.
                    obj.put("fk_idGinasio",prefs.getString(gyms.get(currentGymIndex),""));
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (!edit) {
                try {
                    obj.put("status", "added");
                    // currentFunc is not -1 here when the list is non-empty, because the check
                    // above returns first.
                    if (funcIDs.size() > 0) obj.put("numFuncionario", funcIDs.get(currentFunc));
                    else obj.put("numFuncionario", prefs.getString("numFuncionario", "1"));
                    // currentDisp indexes both lists, so the id and the description sent belong to
                    // the same type.
                    obj.put("fk_idTipoHorario", dispIDs.get(currentDisp));
                    obj.put("TipoHorario", dispDescs.get(currentDisp));
                    obj.put("start", start);
                    obj.put("end", end);
                    obj.put("titulo", editTextTitle.getText().toString());
                    obj.put("observacoes", editTextObs.getText().toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Update payload: type, times, text and id. The gym is not sent.
                    obj.put("status", "updated");
                    obj.put("fk_idTipoHorario", fk_idTipoHorario);
                    obj.put("TipoHorario", TipoHorario);
                    obj.put("start", start);
                    obj.put("end", end);
                    obj.put("titulo", editTextTitle.getText().toString());
                    obj.put("observacoes", editTextObs.getText().toString());
                    Bundle extras = getIntent().getExtras();
                    // Editing sends the picker's selection when there is one, otherwise the
                    // employee number from the incoming extras.
                    String numFuncionario = extras.getString("numFuncionario");
                    // Example: the extras say "12" but the user picked index 2 of funcIDs, whose
                    // id is 15, so "15" is sent.
                    if (currentFunc != -1) numFuncionario = String.valueOf(funcIDs.get(currentFunc));
                    obj.put("numFuncionario", numFuncionario);
                    obj.put("id", id);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // This endpoint takes an array, here with a single entry.
            jsonArray.put(obj);

            StringEntity entity = new StringEntity(jsonArray.toString(), "UTF-8");

            String s = "";
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // The role is taken from "cod_cargo" when it is set, otherwise from "cargo".
            if (prefs.getString("cod_cargo", "").equals("")) {
                s = prefs.getString("cargo", "");
            } else {
                s = prefs.getString("cod_cargo", "");
            }
            String role = s;
            String fk_numFuncionarioAtribuidor = prefs.getString("numFuncionario", "");
            // Encoded because it is placed into the query string below.
            role = URLEncoder.encode(role);

            RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
            // The assigning employee and the role travel in the query string, and the entry itself
            // in the JSON body.
            RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=saveHorarioFuncionario&fk_numFuncionarioAtribuidor=" + fk_numFuncionarioAtribuidor + "&role=" + role, entity
                    , new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            String response_str = "";
                            try {
                                response_str = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(response_str);
                                // A "status" outside 200–299 starts a token refresh.
                                // requestToReload = 1 tells onTokenChange to call saveDisp again
                                // once the new token arrives.
                                if (jsonObject.has("status")){
                                    if (!(jsonObject.getInt("status")>=200 && jsonObject.getInt("status") <=299)){
                                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                        mAccessTokenUtilities.registerObserver(VirtualGymCreateEventActivity.this);
                                        requestToReload = 1;
                                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymCreateEventActivity.this, getApplicationContext(), null);
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(response_str);
                                // The reply must carry "successSaveHorarioFuncionario". On 1 the
                                // server's title and message go back to the caller; any other
                                // value shows them here, and the screen stays open for another
                                // try.
                                Integer success = Integer.valueOf(Integer.parseInt(jsonObject.getString("successSaveHorarioFuncionario")));
                                switch (success) {
                                    case 1: {

                                        Intent intent = new Intent();
                                        intent.putExtra("title", jsonObject.getString("title"));
                                        intent.putExtra("message", jsonObject.getString("message"));
                                        setResult(101, intent);//resultado 101 = feedback
                                        finish();

                                        break;
                                    }
                                    default: {
                                        showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                                        break;
                                    }
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                // Any error while reading the reply, parse errors included, ends
                                // here with the generic save-failed alert.
                                showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_12), getString(R.string.VirtualGymCreateEventActivity_13));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                            // Network failure keeps the screen open with the user's input intact.
                            showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_12), getString(R.string.VirtualGymCreateEventActivity_13));
                        }
                    }
            );
        }
    }

    /**
     * Builds one restriction inside a wrapper object and posts it. Unlike saveDisp, equal start
     * and end times are not refused here.
     */
    public void saveBlock() throws JSONException {
        String format = "yyyy-MM-dd HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        String format2 = "dd-MM-yyyy HH:mm";
        SimpleDateFormat sdf2 = new SimpleDateFormat(format2);

        if (textViewData.getText().toString().equals("----") || textViewHora1.getText().toString().equals("----") || textViewHora2.getText().toString().equals("----")) {
            showAlertDialogMessage(
                    getString(R.string.VirtualGymCreateEventActivity_6),
                    getString(R.string.VirtualGymCreateEventActivity_7));
        } else {
            Date date1 = null, date2 = null;
            try {
                date1 = sdf2.parse(textViewData.getText().toString() + " " + textViewHora1.getText().toString());
                date2 = sdf2.parse(textViewData.getText().toString() + " " + textViewHora2.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Same-day rule as saveDisp: a start after the end is refused.
            if (date1.after(date2)) { //se a data inicial for depois da final dá erro
                showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_8), getString(R.string.VirtualGymCreateEventActivity_9));
                return;
            }
            String start = sdf.format(date1);
            String end = sdf.format(date2);

            JSONObject obj = new JSONObject();

            String ginasioActualName = prefs.getString("ginasioActual","");
            String ginasioActual = prefs.getString(ginasioActualName,"");

            // The gym is sent only when adding, both on the wrapper and on the restriction itself
            // below.
            if (!edit) obj.put("fk_idGinasio",prefs.getString(gyms.get(currentGymIndex),""));
            obj.put("fk_numFuncionarioAtribuidor",prefs.getString("numFuncionario", "1"));
            // Always 0 in this payload.
            obj.put("override", 0);

            String s = "";
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            if (prefs.getString("cod_cargo", "").equals("")) {
                s = prefs.getString("cargo", "");
            } else {
                s = prefs.getString("cod_cargo", "");
            }
            String role = s;
            // Unlike saveDisp, the role goes in the JSON body and is not URL-encoded.
            obj.put("role",role);
            /*
            restrictions -> status
            1-Add
            2-Edit
            restrictions -> codigos
            1-employees
            2-taskTypes
            3-scheduleTypes
             */
            JSONArray jsonArray = new JSONArray();
            JSONObject obj2 = new JSONObject();
            JSONArray codes = new JSONArray();
            JSONArray employees = new JSONArray();
            JSONArray scheduleTypes = new JSONArray();
            JSONArray taskTypes = new JSONArray();


            obj2.put("end",end);
            obj2.put("start",start);
            obj2.put("titulo", editTextTitle.getText().toString());
            obj2.put("observacoes", editTextObs.getText().toString());

            if (!edit)
                obj2.put("fk_idGinasio",prefs.getString(gyms.get(currentGymIndex),""));
            // 1000000 is the same value onCreate gives blockScheduleId, so the restriction is
            // stored with the restriction type.
            obj2.put("fk_idTipoHorario",1000000);

            // When editing, only the categories changed in the dialog are listed. For example, if
            // only task ticks changed, codigos is ["2"].
            if (edit) {
                 obj2.put("status",2);
                obj2.put("id",id);
                 if (funcChanged) codes.put("1");
                 if (taskChanged) codes.put("2");
                 if (dispChanged) codes.put("3");
            }
            else{
                // A new restriction declares all three categories, even ones with no ticks.
                obj2.put("status",1);
                codes.put("1");
                codes.put("2");
                codes.put("3");
            }

            obj2.put("codigos",codes);
            if (hideFunc){ //sem lista de funcionários: a restrição aplica-se ao próprio utilizador

                    employees.put(prefs.getString("numFuncionario", "1"));

            }
            else for (Block b : blockListFuncionarios){
                // Only committed ticks (block) are sent; pending newValue entries were already
                // merged or dropped by confirm or cancel.
                if (b.block) employees.put(b.id.toString());
            }
            obj2.put("employees",employees);

            // Ids go as strings, matching the ";"-separated form the edit-restriction branch reads
            // back.
            for (Block b : blockListDisp){
                if (b.block) scheduleTypes.put(b.id.toString());
            }
            obj2.put("scheduleTypes",scheduleTypes);

            for (Block b : blockListTarefas){
                if (b.block) taskTypes.put(b.id.toString());
            }
            obj2.put("taskTypes",taskTypes);

            jsonArray.put(obj2);

            obj.put("restrictions",jsonArray);

            // Here the whole wrapper object is the body, not an array as in saveDisp.
            StringEntity entity = new StringEntity(obj.toString(), "UTF-8");

            RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
            RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=updateScheduleRestrictions", entity
                    , new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            String response_str = "";
                            try {
                                response_str = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(response_str);
                                if (jsonObject.has("status")){
                                    if (!(jsonObject.getInt("status")>=200 && jsonObject.getInt("status") <=299)){
                                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                        mAccessTokenUtilities.registerObserver(VirtualGymCreateEventActivity.this);
                                        // requestToReload = 2 makes onTokenChange call saveBlock
                                        // again after the refresh.
                                        requestToReload = 2;
                                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymCreateEventActivity.this, getApplicationContext(), null);
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(response_str);
                                // The reply must carry "successUpdateScheduleRestrictions"; the
                                // success and failure paths mirror saveDisp.
                                Integer success = Integer.valueOf(Integer.parseInt(jsonObject.getString("successUpdateScheduleRestrictions")));
                                switch (success) {
                                    case 1: {

                                        Intent intent = new Intent();
                                        intent.putExtra("title", jsonObject.getString("title"));
                                        intent.putExtra("message", jsonObject.getString("message"));
                                        setResult(101, intent);//resultado 101 = feedback
                                        finish();

                                        break;
                                    }
                                    default: {
                                        showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                                        break;
                                    }
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_12), getString(R.string.VirtualGymCreateEventActivity_13));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                            showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_12), getString(R.string.VirtualGymCreateEventActivity_13));
                        }
                    }
            );
        }
    }

    //=================================================
    //=====FUNÇÕES QUE CHAMAMOS ANTERIORMENTE=========
    //=================================================
    public void addDisp() {

        // Picking a type also switches the screen. The restriction option shows the configuration
        // button, and any other type shows the employee picker.
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymCreateEventActivity.this);
        builder.setTitle(R.string.VirtualGymCreateEventActivity_14)
                .setItems(dispDescs.toArray(new CharSequence[dispDescs.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        buttonChooseDisp.setText(dispDescs.get(which));
                        currentDisp = which;

                        // equals compares Integer values; when blockScheduleId is null (no
                        // arrayDisp), no type can match.
                        if (dispIDs.get(currentDisp).equals(blockScheduleId)){
                            showFunc();
                            buttonConfigBlock.setVisibility(View.VISIBLE);
                            buttonChooseFunc.setVisibility(View.GONE);
                            blockSchedule=true;
                        }
                        else {
                            // When there was no employee list, the employee row stays hidden;
                            // otherwise it is shown again after a restriction choice hid the
                            // button.
                            if (hideFunc) hideFunc();
                            else showFunc();
                            buttonConfigBlock.setVisibility(View.GONE);
                            buttonChooseFunc.setVisibility(View.VISIBLE);
                            blockSchedule=false;
                        }
                    }

                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Lists the current funcDescs, so it shows whichever gym's employees were last loaded.
     */
    public void addFunc() {
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymCreateEventActivity.this);
        builder.setTitle(R.string.VirtualGymCreateEventActivity_15)
                .setItems(funcDescs.toArray(new CharSequence[funcDescs.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        buttonChooseFunc.setText(funcDescs.get(which));
                        currentFunc = which;
                    }

                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A new dialog object on each open. Pending ticks left from an earlier dialog that was closed
     * without confirm or cancel are still on the Blocks and show again.
     */
    public void configBlock(){
        configBlock = new ConfigBlock();
        configBlock.showConfigBlock();
    }

    public void addDate() {
        // calender class's instance and get current date , month and year from
        // calender
        final Calendar c = Calendar.getInstance();

        // All three are null only before any date is known. Today's date fills them, with month
        // moved to 1-based to match the rest of the class.
        if (year == null && month == null && day == null) {
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            month++;
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        // date picker dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view,
                                  int year,
                                  int monthOfYear,
                                  int dayOfMonth) {
                VirtualGymCreateEventActivity.this.year = year;
                // Example: monthOfYear 2 is stored as month 3.
                VirtualGymCreateEventActivity.this.month = monthOfYear + 1;
                VirtualGymCreateEventActivity.this.day = dayOfMonth;

                // Pads the numbers: dayOfMonth 5 and monthOfYear 2 give "5-3-<year>", shown as
                // "05-03-<year>", the form the save methods parse.
                SimpleDateFormat sf1 = new SimpleDateFormat("d-M-yyyy");
                SimpleDateFormat sf2 = new SimpleDateFormat("dd-MM-yyyy");
                String dateDD_MM_YYYY = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;
                try {
                    textViewData.setText(sf2.format(sf1.parse(dateDD_MM_YYYY)));
                } catch (ParseException e) {
                    textViewData.setText(dateDD_MM_YYYY);
                }
            }
        }, year, month - 1, day);

        Calendar calendar = Calendar.getInstance();
        // Sets the earliest selectable date to today minus maxDays; with maxDays 7 the picker
        // stops a week back. Without maxDays there is no lower limit.
        if (maxDays != null) {
            calendar.add(Calendar.DAY_OF_MONTH, -1 * maxDays);
            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        }

        datePickerDialog.show();
    }

    public void addTime1() {
        // calender class's instance and get current time
        final Calendar c = Calendar.getInstance();

        // Defaults to now only when no start time is known; otherwise the picker opens at the
        // stored time.
        if (hour1 == null && minute1 == null) {
            hour1 = c.get(Calendar.HOUR_OF_DAY);
            minute1 = c.get(Calendar.MINUTE);
        }

        // time picker dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view,
                                  int sHour,
                                  int sMinute) {
                hour1 = sHour;
                minute1 = sMinute;

                // Zero-pads the chosen time: hour 9, minute 5 give "9:5", shown as "09:05".
                SimpleDateFormat sf1 = new SimpleDateFormat("H:m");
                SimpleDateFormat sf2 = new SimpleDateFormat("HH:mm");
                String dateHHMM = sHour + ":" + sMinute;
                try {
                    textViewHora1.setText(sf2.format(sf1.parse(dateHHMM)));
                } catch (ParseException e) {
                    textViewHora1.setText(dateHHMM);
                }

            }
        }, hour1, minute1, true);
        timePickerDialog.show();
    }

    public void addTime2() {
        // calender class's instance and get current time
        final Calendar c = Calendar.getInstance();

        // Same defaulting as addTime1, for the end time.
        if (hour2 == null && minute2 == null) {
            hour2 = c.get(Calendar.HOUR_OF_DAY);
            minute2 = c.get(Calendar.MINUTE);
        }

        // time picker dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view,
                                  int eHour,
                                  int eMinute) {
                hour2 = eHour;
                minute2 = eMinute;

                // Same padding as the start time, so the text matches the "HH:mm" part of the save
                // format.
                SimpleDateFormat sf1 = new SimpleDateFormat("H:m");
                SimpleDateFormat sf2 = new SimpleDateFormat("HH:mm");
                String dateHHMM = eHour + ":" + eMinute;
                try {
                    textViewHora2.setText(sf2.format(sf1.parse(dateHHMM)));
                } catch (ParseException e) {
                    textViewHora2.setText(dateHHMM);
                }
            }
        }, hour2, minute2, true);
        timePickerDialog.show();
    }

//============================================
//========ALERT DIALOG========================
//============================================

    private void showAlertDialogMessage(String title, String message) {
        // The Ok button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

//============================================
//========ACCESS TOKEN FAILED==================
//============================================
    // Método essencial para a atualização do accessToken
    @Override
    public void onTokenChange(Integer current_access_token) {

        // 1 means a new token is available, and the save named by requestToReload is repeated. Any
        // other value logs out.
        switch (current_access_token) {
            case 1: {
                if (requestToReload != null){
                    if (requestToReload == 1) saveDisp();
                    else if(requestToReload == 2){
                        try {
                            saveBlock();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Cleared so a later token change does not repeat the save again.
                requestToReload = null;
                break;
            }
            default: {
                // Logging out clears the training-plan singleton and the stored password, then
                // opens the login screen on top of a cleared back stack.
                ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
                SharedPreferences prefs	= getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("password").commit();
                final Intent intent = new Intent(getApplicationContext(),VirtualGymMainLoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            }
        }
    }

//============================================
//========CONFIG BLOCK========================
//============================================
protected int dp2px(int dp) {
    // Rounds to the nearest pixel: 145 dp at density 2.0 gives 290.5, which is cut to 290.
    return (int)(dp * getResources().getDisplayMetrics().density + 0.5f);
}

    /**
     * Shows the full-screen restriction dialog: a tab grid on top and a ticked list of the
     * selected tab's Blocks below.
     */
    private class ConfigBlock {
        GridView gv;
        ListView listViewBlock;
        CustomListAdapter customListAdapter;
        TextView textViewSelectAll;
        CheckBox checkBoxSelectAll;
        LinearLayout linearLayoutBlock, linearLayoutSelectAll;
        View view;
        /**
         * True while setAdapter sets the select-all box from code, so that its listener does not
         * overwrite every Block's pending value.
         */
        boolean updatingSelectAll = false;

        public ConfigBlock() {

        }

        public void showConfigBlock() {

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                    VirtualGymCreateEventActivity.this);

            LayoutInflater inflater = LayoutInflater.from(VirtualGymCreateEventActivity.this);
            View convertView = (View) inflater.inflate(R.layout.config_block_list, null);

            gv = convertView.findViewById(R.id.gridViewBlock);

            listViewBlock=(ListView) convertView.findViewById(R.id.listViewBlock);

            checkBoxSelectAll=convertView.findViewById(R.id.checkBoxSelectAll);
            textViewSelectAll=convertView.findViewById(R.id.textViewSelectAll);
            linearLayoutSelectAll=convertView.findViewById(R.id.linearLayoutSelectAll);
            linearLayoutBlock=convertView.findViewById(R.id.linearLayoutBlock);

            view = convertView.findViewById(R.id.view);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            // The list area takes the screen height minus 145 dp left for the tabs, select-all row
            // and buttons.
            params.height = height - dp2px(145);
            view.setLayoutParams(params);

            gv.setAdapter(new CustomGridAdapter(VirtualGymCreateEventActivity.this, blockButtonList));

            // Opens on the selected tab's list. Only the first selected one is used.
            for (BlockButton blockButton : blockButtonList){
                if (blockButton.selected){
                    setAdapter(blockButton.blockList);break;
                }
            }

            // Tapping the row flips the box and applies the new state to the current tab. The
            // label swaps between "select all" and "remove all".
            linearLayoutSelectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Boolean isChecked=null;
                    if (checkBoxSelectAll.isChecked()){
                        checkBoxSelectAll.setChecked(false);
                        isChecked=false;
                        textViewSelectAll.setText(R.string.select_all);
                    }
                    else {
                        checkBoxSelectAll.setChecked(true);
                        isChecked=true;
                        textViewSelectAll.setText(R.string.remove_all);
                    }
                    selectAll(isChecked);
                }
            });

            checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Skipped while setAdapter updates the box, so changing tabs leaves the
                    // pending ticks as they are.
                    if (!updatingSelectAll) selectAll(isChecked);
                }
            });

            // Confirm commits the pending ticks into block; cancel drops them. Either way the
            // dialog closes.
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirm();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel();
                    dialog.dismiss();
                }
            });

            builder.setView(convertView);
            android.support.v7.app.AlertDialog dialog = builder.create();

            dialog.getWindow().setLayout(width, height);
            dialog.show();
        }

        /**
         * Shows blockList and sets the select-all box from its committed ticks. Example: 3 Blocks
         * with 3 ticked leave count 0, so the box shows checked and "remove all".
         */
        public void setAdapter(List<Block> blockList){
            customListAdapter = new CustomListAdapter(VirtualGymCreateEventActivity.this,blockList);
            listViewBlock.setAdapter(customListAdapter);

            Integer count = blockList.size();
            for (Block b : blockList){
                if (b.block) count--;
            }

            updatingSelectAll=true;
            if (count==0){
                checkBoxSelectAll.setChecked(true);
                textViewSelectAll.setText(R.string.remove_all);
            }
            else{
                checkBoxSelectAll.setChecked(false);
                textViewSelectAll.setText(R.string.select_all);
            }
            updatingSelectAll=false;
        }

        /**
         * Copies each pending value into block. A category's changed flag is set only when some
         * value really differs, so ticking and unticking the same row changes nothing.
         */
        public void confirm(){
            for (Block b : blockListFuncionarios){
                if (b.newValue!=null){
                    if (!b.block.equals(b.newValue)){
                        b.block=b.newValue;
                        funcChanged=true;
                    }
                    b.newValue=null;
                }
            }
            for (Block b : blockListTarefas){
                if (b.newValue!=null){
                    if (!b.block.equals(b.newValue)){
                        b.block=b.newValue;
                        taskChanged=true;
                    }
                    b.newValue=null;
                }
            }
            for (Block b : blockListDisp){
                if (b.newValue!=null){
                    if (!b.block.equals(b.newValue)){
                        b.block=b.newValue;
                        dispChanged=true;
                    }
                    b.newValue=null;
                }
            }
        }
        /**
         * Drops every pending value, so the committed ticks are what saveBlock will send.
         */
        public void cancel(){
            for (Block b : blockListFuncionarios){
                if (b.newValue!=null){
                    b.newValue=null;
                }
            }
            for (Block b : blockListTarefas){
                if (b.newValue!=null){
                    b.newValue=null;
                }
            }
            for (Block b : blockListDisp){
                if (b.newValue!=null){
                    b.newValue=null;
                }
            }
        }
        /**
         * Writes a pending value into every Block of the current tab, then redraws so the boxes
         * show it. Other tabs are untouched.
         */
        public void selectAll(Boolean b){
            if (currentblock.equals("Funcionários")){
                for (Block block : blockListFuncionarios){
                    block.newValue=b;
                }
            }
            else if (currentblock.equals("Tarefas")){
                for (Block block : blockListTarefas){
                    block.newValue=b;
                }
            }
            else if (currentblock.equals("Disponibilidade")){
                for (Block block : blockListDisp){
                    block.newValue=b;
                }
            }
            customListAdapter.notifyDataSetChanged();
        }

    }

    //=================================================
    //=====CONFIG BLOCK ==============================
    //=================================================
public class Block{
    /**
     * id and desc come from the Filtro the Block was built from.
     */
    public Integer id;
    public String desc;
    /**
     * block is the committed tick; newValue is a pending tick from the open dialog, and null means
     * no pending change.
     */
    public Boolean block,newValue;

    public Block(Integer id, String desc, Boolean block) {
        this.id = id;
        this.desc = desc;
        this.block=block;
    }
}

/**
 * One tab of the restriction dialog; desc is both its label and the value currentblock takes when
 * it is chosen.
 */
public class BlockButton{
    public String desc;
    public Boolean selected;
    public List<Block> blockList;

    public BlockButton(String desc, Boolean selected, List<Block> blockList) {
        this.desc = desc;
        this.selected = selected;
        this.blockList = blockList;
    }
}

/**
 * Rows for one tab's Blocks. Ticks are written only to newValue, so nothing is committed until
 * confirm.
 */
public class CustomListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutinflater;
    private List<Block> listItem;

    public CustomListAdapter(Context context, List<Block> listItem) {
        this.context = context;
        this.listItem = listItem;
        layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Block; callers here use listItem directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Block item = listItem.get(position);

        // each row is inflated again so the checkbox always reflects the current values
        final ViewHolder listViewHolder = new ViewHolder();
        convertView = layoutinflater.inflate(R.layout.list_item_block_list, parent, false);

        listViewHolder.checkBoxSelect=(CheckBox)convertView.findViewById(R.id.checkBoxSelect);
        listViewHolder.textViewBlockDesc = (TextView)convertView.findViewById(R.id.textViewBlockDesc);

        listViewHolder.textViewBlockDesc.setText(item.desc);
        // A pending value, when present, wins over the committed tick, so a row shows what confirm
        // would store.
        if (item.newValue==null){
            if (item.block) listViewHolder.checkBoxSelect.setChecked(true);
            else listViewHolder.checkBoxSelect.setChecked(false);
        }
        else {
            if (item.newValue) listViewHolder.checkBoxSelect.setChecked(true);
            else listViewHolder.checkBoxSelect.setChecked(false);
        }

        // Tapping anywhere on the row flips the checkbox, which runs its change listener.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listViewHolder.checkBoxSelect.isChecked()) listViewHolder.checkBoxSelect.setChecked(false);
                else listViewHolder.checkBoxSelect.setChecked(true);
            }

        });

        // Attached after the initial setChecked, so drawing a row never creates a pending value;
        // only user changes do.
        listViewHolder.checkBoxSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.newValue = isChecked;
            }
        });

        return convertView;
    }

    class ViewHolder {
        CheckBox checkBoxSelect;
        TextView textViewBlockDesc;
    }
}
/**
 * Draws the tab buttons. The selected tab is bold, white and disabled, so it cannot be tapped
 * again.
 */
public class CustomGridAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutinflater;
    private List<BlockButton> listItem;

    public CustomGridAdapter(Context context, List<BlockButton> listItem) {
        this.context = context;
        this.listItem = listItem;
        layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final BlockButton item = listItem.get(position);

        final ViewHolder viewHolder;
        // Rows are reused through the tag, so the text, style and listener are set again for each
        // position below.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutinflater.inflate(R.layout.list_item_block_buttons, parent, false);


            viewHolder.buttonGridView =(Button) convertView.findViewById(R.id.buttonGridView);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.buttonGridView.setText(item.desc);
        if (item.selected) {
            viewHolder.buttonGridView.setTextColor(getResources().getColor(R.color.whiteColorLetters));
            viewHolder.buttonGridView.setTypeface(null, Typeface.BOLD);
            viewHolder.buttonGridView.setEnabled(false);
        } else {
            viewHolder.buttonGridView.setTextColor(getResources().getColor(R.color.lightGrey));
            viewHolder.buttonGridView.setTypeface(null, Typeface.NORMAL);
            viewHolder.buttonGridView.setEnabled(true);
        }

        viewHolder.buttonGridView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tabs are matched by desc, so exactly the tapped tab becomes selected and
                // currentblock follows it.
                for (BlockButton b : blockButtonList){
                    if (b.desc.equals(item.desc)) {
                        b.selected = true;
                        currentblock=b.desc;
                    }
                    else {
                        b.selected =false;
                    }
                }
                // Uses the field of the open dialog, which configBlock() set before the grid was
                // shown.
                configBlock.setAdapter(item.blockList);
                notifyDataSetChanged();
            }

        });

        return convertView;
    }

    class ViewHolder {
        Button buttonGridView;
    }

}


    /**
     * Returns early when already hidden, so the spacer weight grows by 0.6 only once for each
     * hide.
     */
    public void hideFunc(){
        if (linearLayoutFunc.getVisibility() == View.GONE) return;
        linearLayoutFunc.setVisibility(View.GONE);

        LinearLayout.LayoutParams mLayoutParams =
                (LinearLayout.LayoutParams) viewCorrect.getLayoutParams();
        mLayoutParams.weight += 0.6f;
        viewCorrect.setLayoutParams(mLayoutParams);

    }

    /**
     * Returns early when already shown, so it gives back only the 0.6 that hideFunc added and the
     * weights stay balanced.
     */
    public void showFunc(){
        if (linearLayoutFunc.getVisibility() == View.VISIBLE) return;
        linearLayoutFunc.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams mLayoutParams =
                (LinearLayout.LayoutParams) viewCorrect.getLayoutParams();
        mLayoutParams.weight -= 0.6f;
        viewCorrect.setLayoutParams(mLayoutParams);
    }

}
