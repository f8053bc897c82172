/*
 * Builds or edits one client's training plan on a single screen and sends the whole plan to the
 * plan API as one JSON document. The plan lives in memory as an ordered list of alternatives
 * (tiposPlanos) and a map from each alternative's position to its ordered elements (exercises). An
 * element is an exercise, group class, set or phase, and phases and sets keep their children in
 * subItems. setAdapter flattens the current alternative into list rows, adding placeholder "ghost"
 * rows that record where a new or dragged element goes; most menus, drags and form results change
 * the tree and then call setAdapter again. getTrainingPlan rebuilds the tree from the server in a
 * fixed order, save serialises it back, and both repeat themselves through the token observer when
 * a response reports an expired token.
 */
package com.syrevan.EVOCHealthClub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.ConstantsNew;
import com.syrevan.EVOCHealthClub.library.LayoutUtilities;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.TrainingPlanConfigSingleton;
import com.syrevan.EVOCHealthClub.library.TrainingPlanInfo;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a TokenObserver only from the response handlers, when a response carries a
 * status outside 200..299; onTokenChange then repeats whatever was pending or sends the user back
 * to login.
 */
public class VirtualGymManageTrainPlanAtivity extends AppCompatActivity implements TokenObserver{

    //XML Stuff
    Button buttonChoosePlanType;
    /**
     * Opens the menu for the current alternative: replicate, edit, clear, add, and delete when
     * more than one alternative exists. Hidden while multiple selection is on.
     */
    ImageView imageViewEditType;
    /**
     * Adds an alternative, either from the default names not yet in use or through the
     * general-info form. Hidden while multiple selection is on.
     */
    ImageView imageViewAddType;
    TextView textViewNumber;
    TextView textViewName;
    TextView inicioPlanoTextView;
    TextView fimPlanoTextView;
    ImageButton imageButtonEditGeneralInfo;
    /**
     * Visible only in multiple-selection mode; opens one values form for all checked exercises at
     * once.
     */
    TextView textViewEditParameters;
    /**
     * Shown in single-selection mode and hidden in multiple-selection mode, together with the two
     * alternative icons.
     */
    View viewAux;

    ListView listExercisesListView;
    Button buttonGuardar;
    ImageButton imageButtonSingleSelection;
    ImageButton imageButtonMultipleSelection;

    /**
     * Plan number shown in the header through the edit_train_plan_4_2 format; stays 0 when the
     * intent carries no extras.
     */
    int numEsquema=0;

    /**
     * Plan-wide data. In create mode the dates are set in onCreate; in edit mode these come from
     * trainingPlanInfo. A type 1 result from the general-info form replaces them all.
     */
    String name = "";
    String inicio = "";
    String fim = "";
    String notasCliente = "";
    String notasProf = "";
    /**
     * Ids of the plan-wide parameters and objectives; save sends them as strings under
     * planGlobalParameters.
     */
    ArrayList<Integer> globalParameters = new ArrayList<Integer>();
    ArrayList<Integer> globalObjetives = new ArrayList<Integer>();

    /**
     * Position in tiposPlanos of the alternative on screen, and also the key of its element list
     * in exercises. Most edits, the row list and the menus work on this alternative only.
     */
    int indexTiposPlanos = 0;
    /**
     * Alternatives in display and save order. Ids above zero come from the server and are sent
     * back as idAlternativasPlanoTreino; new alternatives get negative temporary ids from
     * lastAddedId, which save leaves out.
     */
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanos = new ArrayList<TrainingPlanConfigSingleton.Item>();
    /**
     * Element tree of each alternative, keyed by its position in tiposPlanos, so key k must belong
     * to tiposPlanos.get(k). Deleting an alternative moves every later key down by one to keep
     * this, and addType stores a fresh list under the new last position.
     */
    HashMap<Integer,ArrayList<TrainingPlanConfigSingleton.Item>> exercises = new HashMap<Integer,ArrayList<TrainingPlanConfigSingleton.Item>>();

    TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
    /**
     * Predefined plans fetched for the options menu. A plan's position in this list is the id
     * given to its menu entry, which onOptionsItemSelected uses to find it again.
     */
    ArrayList<TrainingPlanConfigSingleton.Item> standardTraininingPlan = new ArrayList<TrainingPlanConfigSingleton.Item>();

    /**
     * Becomes true once the plan has changed. When true, leaving asks whether to save first, and
     * choosing a predefined plan asks for confirmation before replacing the alternatives.
     */
    public Boolean exitDialogFlag = false;
    /**
     * True while exercise rows show checkboxes instead of collapse arrows, for editing several
     * exercises' values together.
     */
    boolean multipleSelection = false;
    /**
     * Exercises checked for a shared values edit; filled when the edit link opens the form and
     * used by the request 40000 result, which then clears it.
     */
    ArrayList<TrainingPlanConfigSingleton.Item> itemsToChange = null;
    /**
     * Lets the first setAdapter call pass without setting exitDialogFlag, so building the initial
     * rows does not count as a change.
     */
    boolean firstTime = true;

    /**
     * Target of the next form result: an element, phase or set being edited, or a ghost whose
     * idFase and idConjunto say which phase and set new elements go into. Most result branches
     * clear it after use.
     */
    TrainingPlanConfigSingleton.Item itemToEdit;
    /**
     * Exercise whose id and name are replaced by the single exercise picked in the next request
     * 30000 result.
     */
    TrainingPlanConfigSingleton.Item itemToChange;
    /**
     * Exercise that receives the exercises picked in the next request 30000 result as equivalents.
     */
    TrainingPlanConfigSingleton.Item itemToAddAlternatives;
    /**
     * Row position where the current drag began. Set by the long-click that starts the drag and
     * read by the drop handler to find the element being moved.
     */
    public int initialPositon;
    /**
     * Row currently under the drag, copied from pos while the list receives location events; used
     * to decide when to auto-scroll.
     */
    public int PositionOfItemDraggedOver = -1;
    /**
     * Row where a drag began. Static, so it is shared by every instance of this activity in the
     * process.
     */
    public static int PositionOfDraggedItem = -1;

    /**
     * Loading dialog shown by getTrainingPlan. It is also handed to the token refresh and
     * dismissed by save's response handlers.
     */
    ProgressDialog progressDialog;

    /**
     * Created by the first setAdapter call and reused by every later one.
     */
    CustomAdapter adapter;

    /**
     * Plan passed in the extras when editing. Its id is what getTrainingPlan() loads and what save
     * sends as idPlanoTreino for an update.
     */
    TrainingPlanInfo trainingPlanInfo;

    /**
     * Rows built by the last setAdapter call. The multiple-selection edit reads checked exercises
     * from here, so exercises hidden inside collapsed sets or phases are not included.
     */
    ArrayList<TrainingPlanConfigSingleton.Item> aux;

    /**
     * Client number, sent as fk_numSocio in the plan data.
     */
    Integer numSocio;
    /**
     * Picks loading versus local defaults in onCreate, the update versus create endpoint in save,
     * and whether a predefined plan may load without asking.
     */
    Boolean edit;
    Bundle intentExtras;

    /**
     * Counter for temporary ids handed out as -1, -2, -3 and so on, decreased after each use.
     * Being static, ids stay distinct across every instance of this activity in the process.
     */
    public static int lastAddedId = -1;

    /**
     * Position of the row a drag last entered. Row drag listeners write it; the list's own drag
     * listener reads it for auto-scrolling.
     */
    public int pos = 0;

    /**
     * Request repeated once a new access token arrives: 1 getTrainingPlan(idPlanoTreinoToReload),
     * 2 save. The predefined-plan menu, fetched alongside, has its own flag.
     */
    private Integer requestToReload = null;
    /**
     * Plan id that onTokenChange fetches again when requestToReload is 1.
     */
    private Integer idPlanoTreinoToReload;
    private boolean menuToReload = false;

    /**
     * Token helper this activity registers with when a response reports an expired token.
     */
    private Subject mAccessTokenUtilities;


    /**
     * Binds the layout views to the fields. It must run after setContentView and before anything
     * else that touches these fields; the plan-type button also gets a 15dp right-hand drawable.
     */
    private void importarAssets(){
        buttonChoosePlanType = (Button) findViewById(R.id.buttonChoosePlanType);
        LayoutUtilities.setRightDrawable(getApplicationContext(),buttonChoosePlanType,R.drawable.substituir_menu, LayoutUtilities.dp2px(getApplicationContext(),15));
        imageViewEditType = (ImageView) findViewById(R.id.imageViewEditType);
        imageViewAddType = (ImageView) findViewById(R.id.imageViewAddType);
        textViewNumber = (TextView) findViewById(R.id.textViewNumber);
        textViewName = (TextView) findViewById(R.id.textViewName);
        inicioPlanoTextView = (TextView) findViewById(R.id.inicioPlanoTextView);
        fimPlanoTextView = (TextView) findViewById(R.id.fimPlanoTextView);
        imageButtonEditGeneralInfo = (ImageButton) findViewById(R.id.imageButtonEditGeneralInfo);
        listExercisesListView = (ListView) findViewById(R.id.listExercisesListView);
        buttonGuardar = (Button) findViewById(R.id.buttonGuardar);
        imageButtonSingleSelection = (ImageButton) findViewById(R.id.imageButtonSingleSelection);
        imageButtonMultipleSelection = (ImageButton) findViewById(R.id.imageButtonMultipleSelection);
        textViewEditParameters = (TextView) findViewById(R.id.textViewEditParameters);
        viewAux = findViewById(R.id.viewAux);
    }

    /**
     * Reads the mode from the extras, fills in the plan data, then builds the first alternative.
     * In create mode this happens locally; in edit mode it comes from the server, and
     * getTrainingPlan calls setInitalLayout once the plan has loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_train_plan);
        importarAssets();

        // Bundle keys that are missing read as 0 or false.
        intentExtras = getIntent().getExtras();
        if(intentExtras!=null)
        {
            numEsquema = intentExtras.getInt("numEsquema");
            numSocio = intentExtras.getInt("numSocio");
            edit = intentExtras.getBoolean("edit");
            if(intentExtras.containsKey("trainingPlanInfo"))
                trainingPlanInfo = (TrainingPlanInfo) intentExtras.getSerializable("trainingPlanInfo");
        }
        // Editing copies the plan's own data. Creating starts today and ends
        // prolongamentoPlanoTreino days later, both as yyyy-MM-dd; for example, with an extension
        // of 30 the end is thirty days after today.
        if(trainingPlanInfo!=null){
            name = trainingPlanInfo.nomePlano;
            inicio = trainingPlanInfo.inicio;
            fim = trainingPlanInfo.fim;
            notasCliente = trainingPlanInfo.observacoes;
            notasProf = trainingPlanInfo.observacoesProfessor;
            globalParameters = trainingPlanInfo.parametros;
            globalObjetives = trainingPlanInfo.objectivos;
        }else{
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();
            inicio = dateFormat.format(cal.getTime());

            cal.add(Calendar.DAY_OF_MONTH,trainingPlanConfigSingleton.prolongamentoPlanoTreino);
            fim = dateFormat.format(cal.getTime());

        }

        // Only the first default alternative is used: the loop breaks after one addType call, and
        // an empty default list leaves tiposPlanos empty for the check below.
        if(!edit){
            //Definir o tipo segundo defaults
            for(TrainingPlanConfigSingleton.Item it : trainingPlanConfigSingleton.defaultPlanAlternatives){
                addType(it.desc,new ArrayList<Integer>(),new ArrayList<Integer>());
                break;
            }
            if(tiposPlanos.size() == 0){
                //Caso a lista de defaults não tenha nenhum criar o tipo "A"
                addType("A",new ArrayList<Integer>(),new ArrayList<Integer>());
            }
            // Create mode has no server data to wait for, so the listeners and header are set up
            // straight away.
            setInitalLayout();
        }
        else{
            getTrainingPlan(); //Já chama o setInititalLayout()
        }

        // The title shows the mode. The home arrow goes through exitDialog in
        // onOptionsItemSelected, the same as the back key.
        getSupportActionBar().setTitle(getString(edit?R.string.edit_plan_label:R.string.create_plan_label));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Back goes through exitDialog so unsaved changes can be saved or dropped.
     */
    @Override
    public void onBackPressed() {
        exitDialog();
    }

    /**
     * Builds two submenus of predefined plans, personal and per club, each grouped by objective.
     * Their entries come from an asynchronous request, so they appear after this method returns.
     * The method runs again when invalidateOptionsMenu is called after a token refresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.training_plan_edit_menu, menu);

        // Hides the inflated add-exercise entry; on this screen elements are added from ghost
        // rows.
        menu.findItem(R.id.itemAddExercise).setVisible(false);


        // Group headers all use id 999999, so tapping one never matches a plan position in
        // onOptionsItemSelected as long as fewer plans than that are loaded.
        SubMenu subMenuPreDef =  menu.addSubMenu(Menu.NONE,999999,Menu.NONE,R.string.predef_plans);
        SubMenu subMenuPreDefClub =  menu.addSubMenu(Menu.NONE,999999,Menu.NONE,R.string.predef_planclub);
        final HashMap<Integer,ArrayList<TrainingPlanConfigSingleton.Item>> subMenuPreDefHierchy = new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>(); //<IDObjectivo,ListOfItems>
        final HashMap<Integer,HashMap<Integer,ArrayList<TrainingPlanConfigSingleton.Item>>> subMenuPreDefGymHierchy = new HashMap<Integer,HashMap<Integer,ArrayList<TrainingPlanConfigSingleton.Item>>>(); //<IDGinasio,<IDObjectivo,ListOfItems>>
        final SharedPreferences prefs = getSharedPreferences("com.ovg_manager", 0);

        RequestParams params = new RequestParams();
        // The employee number is sent with the request and also used below to keep only this
        // employee's own personal plans.
        params.put("fk_numFuncionario",prefs.getString("numFuncionario",""));

        // The token is read from the preferences before each request, so a token stored by a
        // refresh is used by the next call.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");


        RestClient.get("apiTrainingPlan.php?method=getStandardTrainingPlans", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // called when response HTTP status is "200 OK"

                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // A status outside 200..299 means the token expired: the menu is built again
                    // once a new one arrives.
                    if (jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymManageTrainPlanAtivity.this);
                        menuToReload = true;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymManageTrainPlanAtivity.this, getApplicationContext(), null);
                        return;
                    }

                    // Any value other than 1 leaves both submenus without plans.
                    Integer success = jsonObject.getInt("successGetStandardTrainingPlans");

                    if (success == 1) {
                        JSONArray jsonObjStandardPlans = jsonObject.getJSONArray("getStandardTrainingPlans");
                        for (int i = 0; i < jsonObjStandardPlans.length(); i++) {
                            JSONObject jsonObjPantardPlan = jsonObjStandardPlans.getJSONObject(i);
                            // One Item per plan. The same object goes into standardTraininingPlan
                            // and into every objective group, so indexOf finds its position when
                            // the menu entries are made.
                            TrainingPlanConfigSingleton.Item itemPlan = new TrainingPlanConfigSingleton.Item(0, jsonObjPantardPlan.getInt("idPlanoTreino"), jsonObjPantardPlan.getString("nomePlano"));

                            // Personal plans have no gyms and belong to this employee. Club plans
                            // have a gym list and no owner. Any other plan is ignored.
                            if (jsonObjPantardPlan.getString("ginasios").equals("null") && jsonObjPantardPlan.getString("fk_numFuncionario").equals(prefs.getString("numFuncionario", ""))) {
                                standardTraininingPlan.add(itemPlan);

                                // A plan with several objectives is listed once under each of
                                // them.
                                JSONArray objetivesArray = jsonObjPantardPlan.getJSONObject("planGlobalParameters").getJSONArray("objetives");
                                for (int j = 0; j < objetivesArray.length(); j++) {
                                    Integer objID = objetivesArray.getInt(j);

                                    if (!subMenuPreDefHierchy.containsKey(objID))
                                        subMenuPreDefHierchy.put(objID, new ArrayList<TrainingPlanConfigSingleton.Item>());
                                    subMenuPreDefHierchy.get(objID).add(itemPlan);
                                }

                            } else if (!jsonObjPantardPlan.getString("ginasios").equals("null") && jsonObjPantardPlan.getString("fk_numFuncionario").equals("null")) {
                                standardTraininingPlan.add(itemPlan);

                                // A club plan is filed under every gym it names and, within each
                                // gym, under every one of its objectives.
                                JSONArray gymsArray = jsonObjPantardPlan.getJSONArray("ginasios");
                                for (int j = 0; j < gymsArray.length(); j++) {
                                    Integer gymID = gymsArray.getInt(j);
                                    if (!subMenuPreDefGymHierchy.containsKey(gymID))
                                        subMenuPreDefGymHierchy.put(gymID, new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>());

                                    JSONArray objetivesArray = jsonObjPantardPlan.getJSONObject("planGlobalParameters").getJSONArray("objetives");
                                    for (int k = 0; k < objetivesArray.length(); k++) {
                                        Integer objID = objetivesArray.getInt(k);

                                        if (!subMenuPreDefGymHierchy.get(gymID).containsKey(objID))
                                            subMenuPreDefGymHierchy.get(gymID).put(objID, new ArrayList<TrainingPlanConfigSingleton.Item>());
                                        subMenuPreDefGymHierchy.get(gymID).get(objID).add(itemPlan);
                                    }

                                }


                            }

                        }

                        TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
                        // Submenus follow the order of the configured objectives. An objective
                        // with no plans gets no submenu, and a plan objective that is not
                        // configured is not shown.
                        for(TrainingPlanConfigSingleton.Item it : trainingPlanConfigSingleton.objectives){
                            if(subMenuPreDefHierchy.containsKey(it.id)){
                                SubMenu subMenuAux = subMenuPreDef.addSubMenu(Menu.NONE,999999,Menu.NONE,it.desc);
                                for(TrainingPlanConfigSingleton.Item planItem : subMenuPreDefHierchy.get(it.id)){
                                    subMenuAux.add(Menu.NONE,standardTraininingPlan.indexOf(planItem),Menu.NONE,planItem.desc);

                                }
                            }
                        }


                        // listOfGyms holds gym names separated by ";", and each name is also a
                        // preference key holding that gym's id. A name without a key gives id 0.
                        String[] userGyms = prefs.getString("listOfGyms", "").split(";");
                        for(String gym : userGyms){
                            Integer gymID = Integer.valueOf(prefs.getString(gym,"0"));
                            if(subMenuPreDefGymHierchy.containsKey(gymID)){
                                // Only gyms with at least one club plan get a submenu, titled with
                                // the gym's name.
                                SubMenu subMenuClubAux = subMenuPreDefClub.addSubMenu(Menu.NONE,999999,Menu.NONE,gym);
                                for(TrainingPlanConfigSingleton.Item it : trainingPlanConfigSingleton.objectives){
                                    if(subMenuPreDefGymHierchy.get(gymID).containsKey(it.id)){
                                        SubMenu subMenuAux = subMenuClubAux.addSubMenu(Menu.NONE,999999,Menu.NONE,it.desc);
                                        for(TrainingPlanConfigSingleton.Item planItem : subMenuPreDefGymHierchy.get(gymID).get(it.id)){
                                            subMenuAux.add(Menu.NONE,standardTraininingPlan.indexOf(planItem),Menu.NONE,planItem.desc);
                                        }
                                    }
                                }
                            }
                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            // A failed request leaves both submenus without plans.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // called when response HTTP status is "4XX" (eg. 401, 403, 404)

            }
        });



        // The menu is shown at once; plan entries are added when the response arrives.
        return true;
    }

    /**
     * Plan entries carry their position in standardTraininingPlan as their id, so any id below the
     * list size other than the save-as-predefined entry loads that plan.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Integer id = item.getItemId();

        if (id == android.R.id.home) {
            exitDialog();
            return true;
        }

        if (id != R.id.itemSaveAsPreDefined && standardTraininingPlan.size() > item.getItemId()) {
            // In create mode with nothing changed yet, the plan loads at once and exitDialogFlag
            // is set. Otherwise a confirmation dialog is shown first, because the current
            // alternatives would be lost.
            if(!exitDialogFlag && !edit){
                //Não foi perguntado ao Professor, não perguntar agora de novo
                exitDialogFlag = true;
                getPreDefTrainingPlan(standardTraininingPlan.get(item.getItemId()));
            }
            else
                showAlertDialogPreDefAlert(item.getTitle().toString(),standardTraininingPlan.get(item.getItemId()));
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks before replacing the alternatives with a predefined plan. "Sim" sets exitDialogFlag and
     * loads the plan; "Não" leaves everything as it is.
     */
    private void showAlertDialogPreDefAlert(String nome,final TrainingPlanConfigSingleton.Item item){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.load_predef_label);
        builder.setMessage(String.format(getString(R.string.load_predef_message),nome));
        builder.setCancelable(false);
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                exitDialogFlag = true;
                getPreDefTrainingPlan(item);
            }
        });

        builder.setNeutralButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Do nothing
            }
        });


        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Empties both structures so the loaded alternatives start again at position 0 and the keys of
     * exercises line up with them. Name, dates, notes, global objectives and the mode are kept, so
     * save still creates or updates according to edit.
     */
    private void getPreDefTrainingPlan(TrainingPlanConfigSingleton.Item item){
        tiposPlanos.clear();
        exercises.clear();
        getTrainingPlan(item.id);
    }

    /**
     * With no changes the screen simply closes. With changes there are three choices: the button
     * labelled leave saves, and save closes the screen only when the server reports success; no
     * closes without saving; cancel keeps editing.
     */
    public void exitDialog(){
        if(!exitDialogFlag)
            finish();
        else{
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.leave_label);
            builder.setMessage(R.string.leave_message_label);
            builder.setPositiveButton(R.string.leave_label, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    save();
                }
            });

            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.create().show();
        }
    }

    private void addType(String nome,ArrayList<Integer> objectives,ArrayList<Integer> parameters){
        addType(null,nome,objectives,parameters);
    }

    /**
     * Appends an alternative, makes it current with an empty element list, and redraws. Loading
     * passes the server id; otherwise a temporary id is used. Example: the first new alternative
     * gets -1 and lastAddedId becomes -2.
     */
    private void addType(Integer alter_id,String nome,ArrayList<Integer> objectives,ArrayList<Integer> parameters){

        if(alter_id == null)
            alter_id = lastAddedId--;

        TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(0,alter_id,nome);
        item.objetives = objectives;
        item.parameters = parameters;

        // The new position is size minus one, so any list already stored under that key in
        // exercises is replaced by the empty one.
        tiposPlanos.add(item);
        indexTiposPlanos = tiposPlanos.size()-1;
        exercises.put(indexTiposPlanos,new ArrayList<TrainingPlanConfigSingleton.Item>());

        changePlanType();

    }

    /**
     * Applies results from three forms: the general-info form (10000), whose type extra says which
     * of eight edits it was; the exercise picker (30000); and the prescription values form
     * (40000). Only result code 10001 is used. The target is whichever of itemToEdit,
     * itemToChange, itemToAddAlternatives or itemsToChange was set when the form was opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //Requestcodes:
        // 10000 -> Resposta da activity de Planear
        // 30000 - > Resposta da activity de Adicionar/Change Exercise
        if(requestCode==10000)
        {
            switch(resultCode)
            {
                case 10001:

                    // Every field is read for every type; the ones a type does not use are left at
                    // their Bundle defaults.
                    Bundle b = data.getExtras();

                    int type = b.getInt("type");
                    String nome = b.getString("name");

                    int nRondas = b.getInt("nRondas");
                    int durRondas = b.getInt("durRondas");
                    int intRondas = b.getInt("intRondas");

                    String inicio = b.getString("inicio");
                    String fim = b.getString("fim");
                    String notasCliente = b.getString("notasCliente");
                    String notasProf = b.getString("notasProf");

                    ArrayList<Integer> objectives = b.getIntegerArrayList("objectives");
                    ArrayList<Integer> parameters = b.getIntegerArrayList("parameters");

                    ArrayList<TrainingPlanConfigSingleton.Item> exercisesToAdd = (ArrayList<TrainingPlanConfigSingleton.Item>) b.getSerializable("exercises");

                    // Set creation. The list that receives the new set depends on the target's
                    // ids: neither means the top level, only a phase id means that phase, only a
                    // set id means that top-level set, and both mean that set inside that phase.
                    if(type == 8){ //Criar set
                        if(itemToEdit != null){
                            ArrayList<TrainingPlanConfigSingleton.Item> tempExercises = null;

                            if(itemToEdit.idFase == null && itemToEdit.idConjunto == null)
                                tempExercises = exercises.get(indexTiposPlanos);
                            else if(itemToEdit.idFase != null && itemToEdit.idConjunto == null) {
                                for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)) {
                                    if(item.tag.equals("fase") && item.subItems != null && item.id.equals(itemToEdit.idFase)){
                                        tempExercises = item.subItems;
                                        break;
                                    }
                                }
                            }
                            else if(itemToEdit.idFase == null && itemToEdit.idConjunto != null) {
                                for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)) {
                                    if(item.tag.equals("set") && item.subItems != null && item.id.equals(itemToEdit.idConjunto)){
                                        tempExercises = item.subItems;
                                        break;
                                    }
                                }
                            }
                            else if (itemToEdit.idFase != null && itemToEdit.idConjunto != null)
                            {
                                for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)) {
                                    if (item.tag.equals("fase") && item.subItems != null && item.id.equals(itemToEdit.idFase)) {
                                        for(TrainingPlanConfigSingleton.Item itemInner : item.subItems){
                                            if (itemInner.tag.equals("set") && itemInner.subItems != null && itemInner.id.equals(itemToEdit.idConjunto)) {
                                                tempExercises = itemInner.subItems;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // The new set gets a temporary id and the phase of the target. The
                            // exercises chosen in the form are attached to it with idConjunto
                            // pointing at that id.
                            TrainingPlanConfigSingleton.Item newSet  = new TrainingPlanConfigSingleton.Item(0,lastAddedId--, nome, "set");
                            newSet.idFase = itemToEdit.idFase;
                            newSet.objetives = objectives;
                            newSet.parameters = parameters;
                            newSet.observacoes = notasCliente;

                            newSet.nRondas = nRondas;
                            newSet.durRondas = durRondas;
                            newSet.intRondas = intRondas;

                            newSet.subItems = new ArrayList<TrainingPlanConfigSingleton.Item>();

                            for(TrainingPlanConfigSingleton.Item item : exercisesToAdd) {
                                item.idConjunto = newSet.id;
                                newSet.subItems.add(item);
                            }

                            tempExercises.add(newSet);
                            setAdapter();
                            break;
                        }
                    }
                    else if(type == 7){ //Editar Set
                        // Set editing replaces the name, objectives, parameters, notes and round
                        // values, and rebuilds the children from the form's list so each child's
                        // idConjunto points at this set.
                        itemToEdit.desc = nome;
                        itemToEdit.objetives = objectives;
                        itemToEdit.parameters = parameters;
                        itemToEdit.observacoes = notasCliente;
                        itemToEdit.nRondas = nRondas;
                        itemToEdit.durRondas = durRondas;
                        itemToEdit.intRondas = intRondas;

                        itemToEdit.subItems = new ArrayList<TrainingPlanConfigSingleton.Item>();

                        for(TrainingPlanConfigSingleton.Item item : exercisesToAdd) {
                            item.idConjunto = itemToEdit.id;
                            itemToEdit.subItems.add(item);
                        }
                        setAdapter();
                        break;
                    }
                    else if(type == 5) //Criar Fase
                        addFase(nome,objectives,parameters);
                    else if(type == 4){ //Editar Fase
                        // Phase editing changes only the name, objectives and parameters; the
                        // phase's children stay as they are.
                        if(itemToEdit != null) {
                            itemToEdit.desc = nome;
                            itemToEdit.objetives = objectives;
                            itemToEdit.parameters = parameters;

                            setAdapter();

                            itemToEdit = null;
                        }
                    } else if(type == 6){ //Replicar tipo de plano
                        // Replication: the current list is cloned before addType, because addType
                        // switches to the new alternative and stores an empty list under its
                        // position. The clones then replace that empty list.
                        ArrayList<TrainingPlanConfigSingleton.Item> tempList = new ArrayList<TrainingPlanConfigSingleton.Item>();

                        for(TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos))
                            tempList.add(item.clone());

                        addType(nome,objectives,parameters);

                        exercises.put(indexTiposPlanos,tempList);
                        setAdapter();

                    }
                    else if(type == 3) //Criar tipo
                        addType(nome,objectives,parameters);
                    else if(type == 2){ //Edit Type
                        // Renames the current alternative and sets its objectives and parameters;
                        // changePlanType redraws the button and the rows.
                        tiposPlanos.get(indexTiposPlanos).desc = nome;
                        tiposPlanos.get(indexTiposPlanos).objetives = objectives;
                        tiposPlanos.get(indexTiposPlanos).parameters = parameters;

                        changePlanType();
                    }
                    else if(type == 1){ //Default editar parametros globais
                        // The locals read above have the same names as the fields, so the
                        // assignments use this. to reach the fields.
                        name = nome;
                        this.inicio = inicio;
                        this.fim = fim;
                        this.notasCliente = notasCliente;
                        this.notasProf = notasProf;
                        globalObjetives = objectives;
                        globalParameters = parameters;

                        setGlobalParameters();
                    }

                    break;
                default:
                    break;
            }
        }else if(requestCode == 30000){
            if(resultCode == 10001){
                Bundle b = data.getExtras();
                ArrayList<TrainingPlanConfigSingleton.Item> addedExercises = (ArrayList<TrainingPlanConfigSingleton.Item>) b.getSerializable("addedExercises");
                if(itemToEdit != null){ //Adicionar os exercicios a uma fase da alternativa

                    // Same four-way search as set creation: the target's phase and set ids choose
                    // the list that receives the picked elements.
                    ArrayList<TrainingPlanConfigSingleton.Item> tempExercises = null;

                    if(itemToEdit.idFase == null && itemToEdit.idConjunto == null)
                        tempExercises = exercises.get(indexTiposPlanos);
                    else if(itemToEdit.idFase != null && itemToEdit.idConjunto == null) {
                        for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)) {
                            if(item.tag.equals("fase") && item.subItems != null && item.id.equals(itemToEdit.idFase)){
                                tempExercises = item.subItems;
                                break;
                            }
                        }
                    }
                    else if(itemToEdit.idFase == null && itemToEdit.idConjunto != null) {
                        for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)) {
                            if(item.tag.equals("set") && item.subItems != null && item.id.equals(itemToEdit.idConjunto)){
                                tempExercises = item.subItems;
                                break;
                            }
                        }
                    }
                    else if (itemToEdit.idFase != null && itemToEdit.idConjunto != null)
                    {
                        for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)) {
                            if (item.tag.equals("fase") && item.subItems != null && item.id.equals(itemToEdit.idFase)) {
                                for(TrainingPlanConfigSingleton.Item itemInner : item.subItems){
                                    if (itemInner.tag.equals("set") && itemInner.subItems != null && itemInner.id.equals(itemToEdit.idConjunto)) {
                                        tempExercises = itemInner.subItems;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if(tempExercises != null){
                        for(TrainingPlanConfigSingleton.Item item : addedExercises){
                            // Added elements take the target's phase and set. A picked set also
                            // passes the phase to its children, which keep their own set id.
                            item.idFase = itemToEdit.idFase;
                            item.idConjunto = itemToEdit.idConjunto;

                            if(item.tag.equals("set") && item.subItems != null){
                                for(TrainingPlanConfigSingleton.Item itemInner : item.subItems){
                                    itemInner.idFase = itemToEdit.idFase;
                                }
                            }

                            tempExercises.add(item);
                        }
                    }

                    itemToEdit = null;
                }
                else if(itemToChange != null && addedExercises.size() == 1){
                    itemToChange.id = addedExercises.get(0).id;
                    itemToChange.desc = addedExercises.get(0).desc;

                    itemToChange = null;
                }
                else if(itemToAddAlternatives != null){
                    // Every picked exercise is tagged as an equivalent and appended to the
                    // exercise's sub-items.
                    for(TrainingPlanConfigSingleton.Item item : addedExercises){
                        item.tag = "exerciseEq";
                        itemToAddAlternatives.subItems.add(item);
                    }

                    itemToAddAlternatives = null;
                }


                // Redraws even when no target was set, so the rows always match the tree after a
                // picker result.
                setAdapter();
            }
        } else if(requestCode == 40000) {
            if (resultCode == 10001) {
                if(itemToEdit != null){

                    Bundle extras = data.getExtras();
                    // The edited element takes the form's notes, prescription list and materials
                    // as they come back.
                    itemToEdit.observacoes      = extras.getString("observacoes");
                    itemToEdit.subItems         = (ArrayList<TrainingPlanConfigSingleton.Item>) extras.getSerializable("prescriptionParameters");
                    itemToEdit.materials        = extras.getIntegerArrayList("materials");

                } else if(itemsToChange != null) {
                    Bundle extras = data.getExtras();
                    // Only returned parameters with addParameter set are copied, matched by
                    // parameter id. Example: if the form returns id 5 with result 12 and
                    // addParameter true, parameter 5 of every checked exercise becomes 12, and
                    // parameters with other ids keep their values.
                    ArrayList<TrainingPlanConfigSingleton.Item> prescriptionParameters = (ArrayList<TrainingPlanConfigSingleton.Item>) extras.getSerializable("prescriptionParameters");

                    for (TrainingPlanConfigSingleton.Item item : itemsToChange) {
                        if (item.subItems != null) {
                            for (TrainingPlanConfigSingleton.Item itemPrescrption : item.subItems) {
                                for (TrainingPlanConfigSingleton.Item itemReceiced : prescriptionParameters) {
                                    if (itemReceiced.addParameter) {
                                        if (itemPrescrption.id.equals(itemReceiced.id)) {
                                            itemPrescrption.result = itemReceiced.result;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Both targets are cleared so a later result cannot reach them by accident.
                itemsToChange  = null;
                itemToEdit  = null;
                setAdapter();
            }
        }
    }

    /**
     * Fills the header with the plan number, the name and an objective summary, and the start and
     * end dates.
     */
    private void setGlobalParameters(){

        textViewNumber.setText(String.format(getString(R.string.edit_train_plan_4_2),numEsquema));
        // An empty name is replaced by the no-name label, and the line break that follows a name
        // is not added.
        String text = name+"\n";
        if(name.equals(""))
            text = getString(R.string.no_name_label);


        // Objective summary: no objectives gives the no-objectives text, one gives its configured
        // description in brackets, and more gives the count through obj_number_label. Example:
        // objectives {3, 7} give a count of 2.
        if(globalObjetives.size() == 0){
            text+= getString(R.string.no_objectives);
        }else if(globalObjetives.size() == 1){

            // The description is looked up among the configured objectives; an id not found there
            // adds nothing.
            for(TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.objectives){
                if(globalObjetives.contains(item.id))
                {
                    text+= "("+item.desc+")";
                    break;
                }
            }

        }else{
            String obj_desc = String.format(getString(R.string.obj_number_label), globalObjetives.size());
            text+= obj_desc;
        }

        textViewName.setText(text);

        // Dates are stored as yyyy-MM-dd and shown as dd-MM-yyyy. Text that does not parse, such
        // as an empty string, is shown as stored.
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy");
        try {
            inicioPlanoTextView.setText(dateFormat2.format(dateFormat1.parse(inicio)));
        } catch (Exception e) {
            inicioPlanoTextView.setText(inicio);
        }
        try {
            fimPlanoTextView.setText(dateFormat2.format(dateFormat1.parse(fim)));
        } catch (Exception e) {
            fimPlanoTextView.setText(fim);
        }
    }

    /**
     * Shows the current alternative's label and objective summary on the chooser button, then
     * redraws its elements. indexTiposPlanos must be a valid position in tiposPlanos.
     */
    private void changePlanType(){
        imageViewEditType.setVisibility(View.VISIBLE);

        String s = tiposPlanos.get(indexTiposPlanos).desc;

        ArrayList<String> alphabet = new ArrayList<String>();
        alphabet.add("A"); alphabet.add("B"); alphabet.add("C"); alphabet.add("D"); alphabet.add("E"); alphabet.add("F");

        String text;
        // A single letter from A to F, in any case, goes through the VirtualGymMainActivity_1
        // format; any other name is shown as typed. Example: "b" is formatted, "Upper body" is
        // not.
        if(alphabet.contains(s.toUpperCase()))
            text = String.format(getString(R.string.VirtualGymMainActivity_1),s) + "\n";
        else
            text = s + "\n";

        // Same objective summary rule as the plan header.
        if(tiposPlanos.get(indexTiposPlanos).objetives.size() == 0){
            text+= getString(R.string.no_objectives);
        }else if(tiposPlanos.get(indexTiposPlanos).objetives.size() == 1){

            for(TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.objectives){
                if(tiposPlanos.get(indexTiposPlanos).objetives.contains(item.id))
                {
                    text+= "("+item.desc+")";
                    break;
                }
            }

        }else{
            String obj_desc = String.format(getString(R.string.obj_number_label), tiposPlanos.get(indexTiposPlanos).objetives.size());
            text+= obj_desc;
        }

        buttonChoosePlanType.setText(text);
        setAdapter();
    }

    /**
     * Wires every listener and puts the screen in single-selection mode. Called at start in create
     * mode and after each successful load in getTrainingPlan.
     */
    private void setInitalLayout(){

        textViewEditParameters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects the checked exercises among the rows shown and merges their
                // prescription parameters by id. The first parameter seen for an id stands for
                // all, numberPerId counts them, and hasDifferentValues is set on that first object
                // when a later one holds another result. Example: parameter 5 at 10 and 12 gives
                // numberPerId {5: 2} and a flagged parameter.
                if(aux != null){
                    itemsToChange = new ArrayList<TrainingPlanConfigSingleton.Item>();
                    HashMap<Integer,Integer> numberPerId = new HashMap<Integer,Integer>();
                    ArrayList<Integer> idsListAux = new ArrayList<Integer>();
                    ArrayList<TrainingPlanConfigSingleton.Item> prescriptionItems = new ArrayList<TrainingPlanConfigSingleton.Item>();

                    for(TrainingPlanConfigSingleton.Item item : aux){

                        if(item.tag.equals("exercise") && item.addParametersToMultipleChange){

                            if(!itemsToChange.contains(item))
                                itemsToChange.add(item);

                            if(item.subItems != null){

                                for(TrainingPlanConfigSingleton.Item itemPrescription : item.subItems){

                                    // Entries with an empty tag are taken as prescription
                                    // parameters, so equivalents among the sub-items are skipped
                                    // here.
                                    if(itemPrescription.tag.equals("")){

                                        if(!idsListAux.contains(itemPrescription.id) && itemPrescription.addParameter){
                                            prescriptionItems.add(itemPrescription);
                                            idsListAux.add(itemPrescription.id);
                                            numberPerId.put(itemPrescription.id,1);
                                        }else if(itemPrescription.addParameter){
                                            int res = numberPerId.get(itemPrescription.id);
                                            numberPerId.put(itemPrescription.id,res+1);

                                            int index = idsListAux.indexOf(itemPrescription.id);

                                            if(!prescriptionItems.get(index).result.equals(itemPrescription.result))
                                                prescriptionItems.get(index).hasDifferentValues = true;
                                        }

                                    }

                                }

                            }

                        }

                    }

                    // The result comes back under request code 40000 and is applied to
                    // itemsToChange.
                    Intent intent = new Intent(getApplicationContext(),VirtualGymManageExercisesValuesActivity.class);
                    intent.putExtra("hideFase",true);
                    intent.putExtra("prescriptionParameters",prescriptionItems);
                    intent.putExtra("numberPerId",numberPerId);
                    startActivityForResult(intent,40000);
                }
            }
        });

        // The screen starts in single-selection mode: the edit link hidden, the alternative icons
        // shown.
        textViewEditParameters.setVisibility(View.GONE);
        textViewEditParameters.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        viewAux.setVisibility(View.VISIBLE);
        imageViewEditType.setVisibility(View.VISIBLE);
        imageViewAddType.setVisibility(View.VISIBLE);

        imageButtonSingleSelection.setVisibility(View.GONE);
        imageButtonMultipleSelection.setVisibility(View.VISIBLE);

        // Back to single selection: the alternative controls return and exercise rows show
        // collapse arrows instead of checkboxes.
        imageButtonSingleSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewEditParameters.setVisibility(View.GONE);
                viewAux.setVisibility(View.VISIBLE);
                imageViewEditType.setVisibility(View.VISIBLE);
                imageViewAddType.setVisibility(View.VISIBLE);

                multipleSelection = false;
                setAdapter();
                imageButtonSingleSelection.setVisibility(View.GONE);
                imageButtonMultipleSelection.setVisibility(View.VISIBLE);
            }
        });

        // Multiple selection swaps the alternative controls for the edit link and shows checkboxes
        // on exercise rows.
        imageButtonMultipleSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewEditParameters.setVisibility(View.VISIBLE);
                viewAux.setVisibility(View.GONE);
                imageViewEditType.setVisibility(View.GONE);
                imageViewAddType.setVisibility(View.GONE);

                multipleSelection = true;
                setAdapter();
                imageButtonSingleSelection.setVisibility(View.VISIBLE);
                imageButtonMultipleSelection.setVisibility(View.GONE);
            }
        });

        setGlobalParameters();

        // Opens the general-info form as type 1 with the plan-wide data; the result is applied in
        // onActivityResult.
        imageButtonEditGeneralInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                intent.putExtra("type",1);

                intent.putExtra("name",name);
                intent.putExtra("notasCliente",notasCliente);
                intent.putExtra("notasProf",notasProf);
                intent.putExtra("inicio",inicio);
                intent.putExtra("fim",fim);
                intent.putExtra("objectives",globalObjetives);
                intent.putExtra("parameters",globalParameters);

                startActivityForResult(intent,10000);
            }
        });

        // Lists the alternatives by name; the picked position becomes current and is redrawn.
        buttonChoosePlanType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> list = new ArrayList<String>();
                for(TrainingPlanConfigSingleton.Item it: tiposPlanos)
                    list.add(it.desc);

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                        VirtualGymManageTrainPlanAtivity.this);
                builderSingle.setTitle(R.string.select_plan_type_label);
                builderSingle.setItems(list.toArray(new CharSequence[list.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int index) {
                        indexTiposPlanos = index;

                        changePlanType();
                    }
                });
                builderSingle.create().show();
            }
        });

        // Names are upper-cased and passed to the edit form as namestoValidate.
        imageViewEditType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final ArrayList<String> arrayListAux = new ArrayList<String>();
                for(TrainingPlanConfigSingleton.Item it : tiposPlanos)
                    arrayListAux.add(it.desc.toUpperCase());


                String[] options = new String[]{getString(R.string.option_type_plan_1), getString(R.string.option_type_plan_2), getString(R.string.option_type_plan_3), getString(R.string.add_element_label), getString(R.string.option_type_plan_4)};

                // With a single alternative the delete option is left out, so this menu cannot
                // delete the last one.
                if(tiposPlanos.size() == 1)
                    options = new String[]{getString(R.string.option_type_plan_1), getString(R.string.option_type_plan_2), getString(R.string.option_type_plan_3), getString(R.string.add_element_label)};

                final String[] finalOptions = options;
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
                builder.setTitle(R.string.VirtualGymCalendarActivity_9)
                        .setItems(finalOptions, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Choices are matched by position. This works for both option
                                // arrays because delete is the last entry and is only present in
                                // the longer one.
                                if(which == 0){ //Repliar

                                    replicateType();

                                }
                                else if(which == 1){ //Editar Parametros
                                    Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                                    intent.putExtra("type",2);
                                    intent.putExtra("name",tiposPlanos.get(indexTiposPlanos).desc);

                                    intent.putExtra("objectives",tiposPlanos.get(indexTiposPlanos).objetives);
                                    intent.putExtra("parameters",tiposPlanos.get(indexTiposPlanos).parameters);

                                    intent.putExtra("namestoValidate",arrayListAux);

                                    startActivityForResult(intent,10000);
                                }
                                else if(which == 2){ //Limpar
                                    // Clears the current alternative's elements; the alternative
                                    // itself stays.
                                    exercises.get(indexTiposPlanos).clear();
                                    setAdapter();

                                }
                                else if(which == 3){ //Adicionar
                                    // A top-level ghost opens the full add menu, including phase
                                    // creation.
                                    exercisePopup(new TrainingPlanConfigSingleton.Item(0,0,getString(R.string.add_element_label),"ghost"),0);
                                }
                                else if(which == 4){ //Apagar

                                    // Example: with alternatives A, B, C and B deleted, B's list
                                    // is removed, C's list moves from key 2 to key 1, and then B
                                    // leaves tiposPlanos, so the keys again match positions.
                                    exercises.remove(indexTiposPlanos);
                                    //Os exercícios dos tipos seguintes passam a ficar no índice anterior
                                    for(int k = indexTiposPlanos + 1; exercises.containsKey(k); k++)
                                        exercises.put(k - 1, exercises.remove(k));
                                    tiposPlanos.remove(indexTiposPlanos);

                                    // After deleting, the first alternative is shown.
                                    indexTiposPlanos = 0;

                                    changePlanType();
                                }
                            }
                        });
                builder.create().show();

            }
        });


        imageViewAddType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Names are upper-cased so a default name counts as used whatever its case.
                ArrayList<String> arrayListAux = new ArrayList<String>();
                for(TrainingPlanConfigSingleton.Item it : tiposPlanos)
                    arrayListAux.add(it.desc.toUpperCase());

                final ArrayList<String> tiposPlanosAux = new ArrayList<String>();

                for(TrainingPlanConfigSingleton.Item it : trainingPlanConfigSingleton.defaultPlanAlternatives)
                    if(!arrayListAux.contains(it.desc.toUpperCase()))
                        tiposPlanosAux.add(it.desc);


                // Create-new is always the last option, which the click handler relies on.
                tiposPlanosAux.add(getString(R.string.create_plan_type_label));

                final ArrayList<String> finalArrayListAux = arrayListAux;
                // When every default name is taken only create-new remains, so the form opens
                // without showing a list.
                if(tiposPlanosAux.size() == 1){//Criar novo
                    Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                    intent.putExtra("type",3);
                    intent.putExtra("name","");
                    intent.putExtra("objectives",new ArrayList<Integer>());
                    intent.putExtra("parameters",new ArrayList<Integer>());

                    intent.putExtra("namestoValidate",arrayListAux);

                    startActivityForResult(intent,10000);
                }else{
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                            VirtualGymManageTrainPlanAtivity.this);
                    builderSingle.setTitle(R.string.choose_type_plan_to_add);
                    builderSingle.setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int index){

                            if(index==tiposPlanosAux.size()-1){ //Criar novo
                                Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                                intent.putExtra("type",3);
                                intent.putExtra("name","");
                                intent.putExtra("objectives",new ArrayList<Integer>());
                                intent.putExtra("parameters",new ArrayList<Integer>());

                                intent.putExtra("namestoValidate",finalArrayListAux);

                                startActivityForResult(intent,10000);
                            }else{
                                // A default name is added at once, with no objectives or
                                // parameters.
                                addType(tiposPlanosAux.get(index),new ArrayList<Integer>(),new ArrayList<Integer>());
                            }

                        }
                    });
                    builderSingle.create().show();

                }

            }
        });

        // Saving sends the plan; on success the screen closes.
        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    /**
     * Serialises alternatives, phases, the plan data and every element into one JSON object, then
     * posts it to create or update. Temporary element ids are assigned to new exercises while they
     * are serialised, which lets equivalents refer to their parent in pais.
     */
    private void save(){

        JSONObject jStr = new JSONObject();

        try {
            JSONArray jsonPlanAlternatives = new JSONArray();

            // Alternatives get ordem 0, 1, 2 and so on as strings: newOrder starts at 1 and is
            // sent minus one.
            Integer newOrder=1;
            for(TrainingPlanConfigSingleton.Item item : tiposPlanos)
            {

                JSONObject jsonAlt = new JSONObject();

                JSONObject jsonGlobalParameters = new JSONObject();
                JSONArray arrayGlobalParameters = new JSONArray();
                for(Integer id : item.parameters)
                    arrayGlobalParameters.put(String.valueOf(id));
                jsonGlobalParameters.put("globalParameters",arrayGlobalParameters);

                JSONArray arrayGlobalObjectives = new JSONArray();
                for(Integer id : item.objetives)
                    arrayGlobalObjectives.put(String.valueOf(id));
                jsonGlobalParameters.put("objetives", arrayGlobalObjectives);

                jsonAlt.put("alternativeGlobalParameters",jsonGlobalParameters);
                jsonAlt.put("descricaoAlternativa",item.desc);

                // Only ids above zero are sent, so new alternatives with temporary ids go out
                // without one.
                if(item.id > 0)
                    jsonAlt.put("idAlternativasPlanoTreino",String.valueOf(item.id));

                jsonAlt.put("ordem",String.valueOf(newOrder - 1));

                jsonPlanAlternatives.put(jsonAlt);
                newOrder++;
            }

            jStr.put("planAlternatives", jsonPlanAlternatives);

            JSONArray jsonPlanPhases = new JSONArray();

            // tipoIndex moves in step with tiposPlanos, so exercises.get(tipoIndex) is always the
            // list of the alternative being serialised.
            Integer tipoIndex = 0;
            for(TrainingPlanConfigSingleton.Item item : tiposPlanos)
            {
                // Phase order restarts at 0 for each alternative and counts phases only.
                newOrder=0;

                for (TrainingPlanConfigSingleton.Item itemInsideTipo : exercises.get(tipoIndex)) {
                    if (itemInsideTipo.tag.equals("fase")) {

                        JSONObject jsonFase = new JSONObject();

                        // A phase names its alternative by description. The phase id is sent as it
                        // is, including a temporary negative one.
                        jsonFase.put("descricaoAlternativa", item.desc);
                        jsonFase.put("descricaoFase", itemInsideTipo.desc);
                        jsonFase.put("idFasesPlanoTreino", itemInsideTipo.id);

                        jsonFase.put("ordem",newOrder);

                        JSONObject jsonGlobalParameters = new JSONObject();
                        JSONArray arrayGlobalParameters = new JSONArray();
                        for(Integer id : itemInsideTipo.parameters)
                            arrayGlobalParameters.put(String.valueOf(id));
                        jsonGlobalParameters.put("globalParameters",arrayGlobalParameters);

                        JSONArray arrayGlobalObjectives = new JSONArray();
                        for(Integer id : itemInsideTipo.objetives)
                            arrayGlobalObjectives.put(String.valueOf(id));
                        jsonGlobalParameters.put("objetives", arrayGlobalObjectives);

                        jsonFase.put("phaseGlobalParameters",jsonGlobalParameters);

                        newOrder++;

                        jsonPlanPhases.put(jsonFase);
                    }
                }

                tipoIndex++;
            }

            jStr.put("planPhases", jsonPlanPhases);

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", 0);

            JSONObject jsonPlanInfo = new JSONObject();

            jsonPlanInfo.put("dataFim", fim);
            jsonPlanInfo.put("dataInicio", inicio);
            jsonPlanInfo.put("descricao", name);
            // The plan type is always sent as the string "1".
            jsonPlanInfo.put("fk_idTipoPlanoTreino", "1");
            jsonPlanInfo.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
            jsonPlanInfo.put("fk_numSocio", numSocio);
            // An update also needs the plan's own id, taken from trainingPlanInfo.
            if(edit)
                jsonPlanInfo.put("idPlanoTreino", trainingPlanInfo.id_planoTreino);
            jsonPlanInfo.put("observacoes", notasCliente);
            jsonPlanInfo.put("observacoesProfessor", notasProf);


            JSONObject jsonGlobalParameters = new JSONObject();
            JSONArray arrayGlobalParameters = new JSONArray();
            for(Integer id : globalParameters)
                arrayGlobalParameters.put(String.valueOf(id));
            jsonGlobalParameters.put("globalParameters",arrayGlobalParameters);

            JSONArray arrayGlobalObjectives = new JSONArray();
            for(Integer id : globalObjetives)
                arrayGlobalObjectives.put(String.valueOf(id));
            jsonGlobalParameters.put("objetives", arrayGlobalObjectives);


            jsonPlanInfo.put("planGlobalParameters",jsonGlobalParameters);

            jStr.put("planInfo", jsonPlanInfo);


            // Element order runs across all alternatives without restarting. Example: alternative
            // A with two exercises and B with one gives ordem 0, 1 and 2.
            JSONArray jsonArray = new JSONArray();
            Integer elementOrder = 0;
            tipoIndex = 0;
            for(TrainingPlanConfigSingleton.Item item : tiposPlanos)
            {
                for (TrainingPlanConfigSingleton.Item itemInsideTipo : exercises.get(tipoIndex))
                {
                    if(itemInsideTipo.tag.equals("exercise"))
                    {
                        // Built before the equivalents, so the exercise's elementId, assigned here
                        // if it is new, exists when the equivalents fill pais.
                        JSONObject exerciseJsonObject = getExerciseJSONObject(item,null,itemInsideTipo,elementOrder,"elementId");
                        jsonArray.put(exerciseJsonObject);
                        elementOrder++;

                        for (TrainingPlanConfigSingleton.Item equivalentExe : itemInsideTipo.subItems)
                        {
                            if(equivalentExe.tag.equals("exerciseEq"))
                            {
                                // Equivalents go straight after their parent, with no prescription
                                // values and with pais holding the parent's elementId.
                                JSONObject jsonObjEquivalent = getExerciseJSONObject(item,null,equivalentExe,elementOrder,"elementId");
                                jsonObjEquivalent.remove("prescriptionValues");
                                jsonObjEquivalent.put("prescriptionValues",new JSONArray());

                                JSONArray jsonArrayPais = new JSONArray();
                                jsonArrayPais.put(itemInsideTipo.elementId);
                                jsonObjEquivalent.put("pais",jsonArrayPais);

                                jsonArray.put(jsonObjEquivalent);
                                elementOrder++;
                            }
                        }
                    }
                    else if(itemInsideTipo.tag.equals("groupclasses"))
                    {
                        // Group classes use the tag groupclasses on this screen and are sent as
                        // groupClass.
                        JSONObject gcJsonObject = getGCJSONObject(item,null,itemInsideTipo,elementOrder,"elementId");
                        jsonArray.put(gcJsonObject);

                        elementOrder++;
                    }
                    else if(itemInsideTipo.tag.equals("set"))
                    {
                        // A set carries its children inside setElementsList, so they take no
                        // places of their own in elementOrder.
                        JSONObject jsonSet = getSetJSONObject(item,null,itemInsideTipo,elementOrder);

                        jsonArray.put(jsonSet);

                        elementOrder++;
                    }

                    //Começo Elementos dentro de Fases!!

                    else if(itemInsideTipo.tag.equals("fase"))
                    {
                        // Phases themselves were sent in planPhases. Here only their children are
                        // flattened, each naming its phase by description.
                        for (TrainingPlanConfigSingleton.Item itemInsideFase : itemInsideTipo.subItems)
                        {
                            if(itemInsideFase.tag.equals("exercise"))
                            {
                                JSONObject exerciseJsonObject = getExerciseJSONObject(item,itemInsideTipo, itemInsideFase,elementOrder,"elementId");
                                jsonArray.put(exerciseJsonObject);
                                elementOrder++;

                                for (TrainingPlanConfigSingleton.Item equivalentExe : itemInsideFase.subItems)
                                {
                                    if(equivalentExe.tag.equals("exerciseEq"))
                                    {
                                        // Equivalents inside a phase are built without the phase,
                                        // so their descricaoFase is empty.
                                        JSONObject jsonObjEquivalent = getExerciseJSONObject(item,null,equivalentExe,elementOrder,"elementId");
                                        jsonObjEquivalent.remove("prescriptionValues");
                                        jsonObjEquivalent.put("prescriptionValues",new JSONArray());

                                        JSONArray jsonArrayPais = new JSONArray();
                                        jsonArrayPais.put(itemInsideFase.elementId);
                                        jsonObjEquivalent.put("pais",jsonArrayPais);

                                        jsonArray.put(jsonObjEquivalent);
                                        elementOrder++;
                                    }
                                }
                            }
                            else if(itemInsideFase.tag.equals("groupclasses"))
                            {
                                JSONObject gcJsonObject = getGCJSONObject(item,itemInsideTipo,itemInsideFase,elementOrder,"elementId");
                                jsonArray.put(gcJsonObject);

                                elementOrder++;
                            }
                            else if(itemInsideFase.tag.equals("set"))
                            {
                                JSONObject jsonSet = getSetJSONObject(item,itemInsideTipo,itemInsideFase,elementOrder);

                                jsonArray.put(jsonSet);

                                elementOrder++;
                            }

                            //Fim Elementos dentro de Fases!
                        }
                    }
                }

                tipoIndex++;
            }


            jStr.put("planElements", jsonArray);

        } catch (JSONException ee) {
            ee.printStackTrace();
        }

        // The mode picks the endpoint; the body has the same shape either way.
        String url = edit?"apiTrainingPlan.php?method=updateTrainingPlan":"apiTrainingPlan.php?method=createTrainingPlan";

        StringEntity entity = new StringEntity(jStr.toString().toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        // The JSON is posted in UTF-8 to Constants.BASE_URL plus the chosen endpoint.
        RestClient.postJson(getApplicationContext(),Constants.BASE_URL,url,entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(progressDialog!=null)
                {
                    progressDialog.dismiss();
                }
                String response ="";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // An expired token marks save for repeating. onTokenChange then calls save
                    // again, which rebuilds the JSON from the current state.
                    if (jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymManageTrainPlanAtivity.this);
                        requestToReload = 2;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymManageTrainPlanAtivity.this, getApplicationContext(), progressDialog);
                        return;
                    }

                    // The success key depends on the mode. A missing key or a body that is not
                    // JSON lands in the catch and shows the no-communication message.
                    int successCode = edit?Integer.parseInt(jsonObject.getString("successUpdateTrainingPlan")):Integer.parseInt(jsonObject.getString("successCreateTrainingPlan"));
                    String title = jsonObject.getString("title");
                    String message = jsonObject.getString("message");

                    // On success the server's message is shown and the screen closes; otherwise
                    // the message is shown and editing can continue.
                    if (successCode == 1) {//deu
                        showAlertDialogMessage(title, message);
                        finish();

                    } else {
                        showAlertDialogMessage(title, message);
                    }


                } catch (Exception e) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // A transport failure only closes the loading dialog, if any, and shows the
                // no-communication message; the plan stays on screen.
                if(progressDialog!=null)
                {
                    progressDialog.dismiss();
                }

                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Builds one set element with its rounds, notes, objectives, parameters and children. The
     * first argument is the alternative, the second the enclosing phase or null, the third the
     * set. A new set gets a temporary elementId for this payload only, which is not stored on the
     * set.
     */
    private JSONObject getSetJSONObject(TrainingPlanConfigSingleton.Item item,TrainingPlanConfigSingleton.Item itemInsideTipo,TrainingPlanConfigSingleton.Item itemInsideFase,Integer ordem){
        JSONObject jsonSet = new JSONObject();

        try {
            jsonSet.put("descricaoAlternativa", item.desc);
            jsonSet.put("descricaoElemento", itemInsideFase.desc);
            jsonSet.put("descricaoFase", itemInsideTipo != null? itemInsideTipo.desc : "");
            if(itemInsideFase.elementId == null)
                jsonSet.put("elementId", lastAddedId--);
            else
                jsonSet.put("elementId", itemInsideFase.elementId);
            jsonSet.put("elementTag", "set");
            jsonSet.put("fk_idConjuntosTreino", itemInsideFase.id);
            jsonSet.put("observacoes", itemInsideFase.observacoes != null ? itemInsideFase.observacoes : "");

            // Round count, round time and rest interval are sent as held; loading turns the string
            // "null" in these fields back into 0.
            jsonSet.put("numRondas", itemInsideFase.nRondas);
            jsonSet.put("tempoRonda", itemInsideFase.durRondas);
            jsonSet.put("intervaloDescanso", itemInsideFase.intRondas);

            JSONObject jsonGlobalParameters = new JSONObject();
            JSONArray arrayGlobalParameters = new JSONArray();
            for (Integer id : itemInsideFase.parameters)
                arrayGlobalParameters.put(String.valueOf(id));
            jsonGlobalParameters.put("globalParameters", arrayGlobalParameters);

            JSONArray arrayGlobalObjectives = new JSONArray();
            for (Integer id : itemInsideFase.objetives)
                arrayGlobalObjectives.put(String.valueOf(id));
            jsonGlobalParameters.put("objetives", arrayGlobalObjectives);

            jsonSet.put("setGlobalParameters", jsonGlobalParameters);

            jsonSet.put("ordem", ordem);

            JSONArray jsonExercicesInsideSet = new JSONArray();
            Integer setExerciseOrder = 0;
            // Children use setElementId and their position in subItems. Tags other than exercise
            // and groupclasses are skipped but still take a position. Example: children [exercise,
            // group class] get ordem 0 and 1.
            for (TrainingPlanConfigSingleton.Item itemSet : itemInsideFase.subItems)
            {
                JSONObject exerciseJsonObject = null;
                if (itemSet.tag.equals("exercise"))
                    exerciseJsonObject = getExerciseJSONObject(item,itemInsideTipo, itemSet, setExerciseOrder, "setElementId");
                else if (itemSet.tag.equals("groupclasses"))
                    exerciseJsonObject = getGCJSONObject(item,itemInsideTipo, itemSet, setExerciseOrder, "setElementId");

                if(exerciseJsonObject != null)
                    jsonExercicesInsideSet.put(exerciseJsonObject);

                setExerciseOrder++;
            }
            jsonSet.put("setElementsList", jsonExercicesInsideSet);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonSet;
    }

    /**
     * Builds one exercise element. elementTela names the id key: elementId in the plan's element
     * list, setElementId inside a set. The second argument is the enclosing phase or null and
     * fills descricaoFase.
     */
    private JSONObject getExerciseJSONObject(TrainingPlanConfigSingleton.Item item,TrainingPlanConfigSingleton.Item itemInsideTipo,TrainingPlanConfigSingleton.Item itemInsideFase,Integer ordem,String elementTela){
        JSONObject jsonExercicse = new JSONObject();

        try
        {
            jsonExercicse.put("descricaoAlternativa", item.desc);
            jsonExercicse.put("descricaoElemento", itemInsideFase.desc);
            jsonExercicse.put("descricaoFase", itemInsideTipo != null? itemInsideTipo.desc : "");

            // A new temporary id is also kept on the item, so equivalents can name it in pais.
            if(itemInsideFase.elementId == null)
                jsonExercicse.put(elementTela, itemInsideFase.elementId = lastAddedId--);
            else
                jsonExercicse.put(elementTela, itemInsideFase.elementId);
            jsonExercicse.put("elementTag", "exercise");
            jsonExercicse.put("fk_idExercicios", itemInsideFase.id);

            JSONArray jsonMaterials = new JSONArray();
            // Each material id becomes an object with fk_idMateriaisTreino; with no materials an
            // empty array is sent.
            for(Integer matInt : itemInsideFase.materials)
            {
                JSONObject matJsonObject = new JSONObject();
                matJsonObject.put("fk_idMateriaisTreino",matInt);
                jsonMaterials.put(matJsonObject);
            }
            if(jsonMaterials.length() <= 0)
                jsonMaterials = new JSONArray();

            jsonExercicse.put("materials", jsonMaterials);
            jsonExercicse.put("observacoes", itemInsideFase.observacoes != null ? itemInsideFase.observacoes : "");
            jsonExercicse.put("ordem", ordem);

            JSONArray arrayJsonPrescricao = new JSONArray();
            // Prescription ordem is the position in subItems plus one, and skipped equivalents
            // still count. Example: subItems [parameter, equivalent, parameter] give ordem 1 and
            // 3.
            for (int k = 0; k < itemInsideFase.subItems.size(); k++) {

                TrainingPlanConfigSingleton.Item itemInsideFaseElementPrescricao = itemInsideFase.subItems.get(k);
                if (itemInsideFaseElementPrescricao.tag.equals("exerciseEq"))
                    continue;

                JSONObject jsonPrescricao = new JSONObject();

                jsonPrescricao.put("fk_idParametrosPrescricaoTreino", itemInsideFaseElementPrescricao.id);
                jsonPrescricao.put("ordem",k+1);
                jsonPrescricao.put("parametro", itemInsideFaseElementPrescricao.desc);
                jsonPrescricao.put("valorPrescrito", itemInsideFaseElementPrescricao.result);

                arrayJsonPrescricao.put(jsonPrescricao);
            }
            jsonExercicse.put("prescriptionValues", arrayJsonPrescricao);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonExercicse;
    }

    /**
     * Builds one group-class element. The weekday and time kept in otherParams as dia_semana and
     * hora are sent as diaSemana and horas, each only when present. A new group class gets a
     * temporary id for this payload only.
     */
    private JSONObject getGCJSONObject(TrainingPlanConfigSingleton.Item item,TrainingPlanConfigSingleton.Item itemInsideTipo,TrainingPlanConfigSingleton.Item itemInsideFase,Integer ordem,String elementTela){
        JSONObject jsonExercicse = new JSONObject();

        try
        {
            jsonExercicse.put("descricaoAlternativa", item.desc);
            jsonExercicse.put("descricaoElemento", itemInsideFase.desc);
            jsonExercicse.put("descricaoFase", itemInsideTipo != null? itemInsideTipo.desc : "");

            if(itemInsideFase.otherParams.containsKey("dia_semana")) //Se ouver dia da semana mete no standard dia_semana possivel para o servidor
                jsonExercicse.put("diaSemana",itemInsideFase.otherParams.get("dia_semana"));

            if(itemInsideFase.elementId == null)
                jsonExercicse.put(elementTela, lastAddedId--);
            else
                jsonExercicse.put(elementTela, itemInsideFase.elementId);
            jsonExercicse.put("elementTag", "groupClass");
            jsonExercicse.put("fk_idAtividadesGrupo", itemInsideFase.id);

            if(itemInsideFase.otherParams.containsKey("hora")) //Se houver hora envia-a ao servidor como horas
                jsonExercicse.put("horas",itemInsideFase.otherParams.get("hora"));

            jsonExercicse.put("observacoes", itemInsideFase.observacoes != null ? itemInsideFase.observacoes : "");
            jsonExercicse.put("ordem", ordem);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonExercicse;
    }

    /**
     * Copies the current alternative under another name. Picking an unused default name copies at
     * once; otherwise the type 6 form asks for a name and the copy is made in onActivityResult.
     */
    private void replicateType(){
        ArrayList<String> arrayListAux = new ArrayList<String>();
        for(TrainingPlanConfigSingleton.Item it : tiposPlanos)
            arrayListAux.add(it.desc.toUpperCase());

        final ArrayList<String> tiposPlanosAux = new ArrayList<String>();

        for(TrainingPlanConfigSingleton.Item it : trainingPlanConfigSingleton.defaultPlanAlternatives){
            if(!arrayListAux.contains(it.desc.toUpperCase()))
                tiposPlanosAux.add(it.desc);
        }

        tiposPlanosAux.add(getString(R.string.add_new_type_plan));

        // Objectives and parameters go into new lists so the copy does not share list objects with
        // the source alternative.
        final ArrayList<Integer> objectives = new ArrayList<Integer>();
        objectives.addAll(tiposPlanos.get(indexTiposPlanos).objetives);
        final ArrayList<Integer> parameters = new ArrayList<Integer>();
        parameters.addAll(tiposPlanos.get(indexTiposPlanos).parameters);

        final ArrayList<String> finalArrayListAux = arrayListAux;
        if(tiposPlanosAux.size() == 1){ //Criar novo

            Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
            intent.putExtra("type",6);
            intent.putExtra("name",tiposPlanos.get(indexTiposPlanos).desc);

            intent.putExtra("objectives",objectives);
            intent.putExtra("parameters",parameters);

            intent.putExtra("namestoValidate",arrayListAux);

            startActivityForResult(intent,10000);
        }else{

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setTitle(R.string.choose_plan);
            builderSingle.setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int index){

                    if(index==tiposPlanosAux.size()-1){ //Criar novo

                        Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                        intent.putExtra("type",6);
                        intent.putExtra("name",tiposPlanos.get(indexTiposPlanos).desc);

                        intent.putExtra("objectives",objectives);
                        intent.putExtra("parameters",parameters);

                        intent.putExtra("namestoValidate",finalArrayListAux);

                        startActivityForResult(intent,10000);
                    }else{

                        // Cloned before addType switches the current alternative, then stored
                        // under the new alternative's position.
                        ArrayList<TrainingPlanConfigSingleton.Item> tempList = new ArrayList<TrainingPlanConfigSingleton.Item>();

                        for(TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos))
                            tempList.add(item.clone());

                        addType(tiposPlanosAux.get(index),objectives,parameters);

                        exercises.put(indexTiposPlanos,tempList);
                        setAdapter();
                    }

                }
            });
            builderSingle.create().show();
        }
    }

    /**
     * Loads the plan being edited; trainingPlanInfo must be set.
     */
    public void getTrainingPlan(){
        getTrainingPlan(trainingPlanInfo.id_planoTreino);
    }

    /**
     * Fetches a plan and appends its alternatives, phases and elements to the current structures,
     * then sets up the screen. The structures are expected to be empty first, as they are at start
     * and after getPreDefTrainingPlan clears them.
     */
    public void getTrainingPlan(final Integer fk_planoTreino){

        // Blocking progress dialog, dismissed by both response handlers.
        progressDialog = ProgressDialog.show(this, getString(R.string.VirtualGymTrainingDataActivity_1),
                getString(R.string.VirtualGymTrainingDataActivity_2));

        RequestParams params = new RequestParams();
        params.put("fk_idPlanoTreino", fk_planoTreino);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        RestClient.get("apiTrainingPlan.php?method=getTrainingPlan", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressDialog.dismiss();
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // Expired token: the plan id is kept so onTokenChange can fetch the same plan
                    // again.
                    if (jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymManageTrainPlanAtivity.this);
                        requestToReload = 1;
                        idPlanoTreinoToReload = fk_planoTreino;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymManageTrainPlanAtivity.this, getApplicationContext(), progressDialog);
                        return;
                    }

                    Integer success = jsonObject.getInt("successGetTrainingPlan");

                    if (success == 1) {

                        // Alternatives come first, with their server ids, because every later pass
                        // finds an element's alternative by its description. Each addType redraws,
                        // and every setAdapter call after the very first sets exitDialogFlag.
                        JSONArray jsonPlanAlternatives = jsonObject.getJSONArray("getPlanAlternatives");
                        for(int i=0; i<jsonPlanAlternatives.length(); i++){
                            JSONObject alternativeJsonObject = jsonPlanAlternatives.getJSONObject(i);

                            JSONObject jOGlobalParameters = alternativeJsonObject.getJSONObject("alternativeGlobalParameters");
                            JSONArray jAObjectives = jOGlobalParameters.getJSONArray("objetives");
                            ArrayList<Integer> objetivesArray = new ArrayList<Integer>();
                            for(int j = 0;j<jAObjectives.length();j++)
                                objetivesArray.add(jAObjectives.getInt(j));

                            JSONArray jAParameters = jOGlobalParameters.getJSONArray("globalParameters");
                            ArrayList<Integer> parametersArray = new ArrayList<Integer>();
                            for(int j = 0;j<jAParameters.length();j++)
                                parametersArray.add(jAParameters.getInt(j));

                            addType(alternativeJsonObject.getInt("idAlternativasPlanoTreino"),alternativeJsonObject.getString("descricaoAlternativa"),objetivesArray,parametersArray);
                        }


                        // First pass: elements outside any phase and without pais, placed by
                        // matching descricaoAlternativa to an alternative's name; the search stops
                        // at the first match.
                        JSONArray jsonPlanElements = jsonObject.getJSONArray("getPlanElements");
                        for (int i = 0; i < jsonPlanElements.length(); i++) {
                            JSONObject elementJsonObject = jsonPlanElements.getJSONObject(i);

                            Integer indexTipoPlano = 0;
                            for (TrainingPlanConfigSingleton.Item item : tiposPlanos) {
                                if (item.desc.equals(elementJsonObject.getString("descricaoAlternativa")))
                                    break;

                                indexTipoPlano++;
                            }

                            JSONArray pais = new JSONArray();
                            if(elementJsonObject.has("pais"))
                                pais = elementJsonObject.getJSONArray("pais");

                            // An element outside a phase has descricaoFase equal to the string
                            // "null" here. Exercises with a non-empty pais are equivalents and are
                            // left for the last pass.
                            if (elementJsonObject.getString("elementTag").equals("exercise") && elementJsonObject.getString("descricaoFase").equals("null") && pais.length() == 0) {
                                TrainingPlanConfigSingleton.Item exercise = getExerciseFromJSON(elementJsonObject);
                                exercises.get(indexTipoPlano).add(exercise);

                            } else if (elementJsonObject.getString("elementTag").equals("set") && elementJsonObject.getString("descricaoFase").equals("null")) {
                                TrainingPlanConfigSingleton.Item set = getSetFromJSON(elementJsonObject);
                                exercises.get(indexTipoPlano).add(set);
                            }
                            else if (elementJsonObject.getString("elementTag").equals("groupClass") && elementJsonObject.getString("descricaoFase").equals("null")) {
                                TrainingPlanConfigSingleton.Item gc = getGCFromJSON(elementJsonObject);
                                exercises.get(indexTipoPlano).add(gc);
                            }
                        }


                        // Second pass: phases, each added to its alternative by making that
                        // alternative current before addFase. In each list phases therefore come
                        // after the top-level elements.
                        JSONArray jsonPlanPhases = jsonObject.getJSONArray("getPlanPhases");
                        for(int i=0; i<jsonPlanPhases.length(); i++){
                            JSONObject faseJsonObject = jsonPlanPhases.getJSONObject(i);

                            Integer indexTipoPlano = 0;
                            for(TrainingPlanConfigSingleton.Item item : tiposPlanos){
                                if(item.desc.equals(faseJsonObject.getString("descricaoAlternativa")))
                                    break;

                                indexTipoPlano++;
                            }

                            JSONObject jOGlobalParameters = faseJsonObject.getJSONObject("phaseGlobalParameters");
                            JSONArray jAObjectives = jOGlobalParameters.getJSONArray("objetives");
                            ArrayList<Integer> objetivesArray = new ArrayList<Integer>();
                            for(int j = 0;j<jAObjectives.length();j++)
                                objetivesArray.add(jAObjectives.getInt(j));

                            JSONArray jAParameters = jOGlobalParameters.getJSONArray("globalParameters");
                            ArrayList<Integer> parametersArray = new ArrayList<Integer>();
                            for(int j = 0;j<jAParameters.length();j++)
                                parametersArray.add(jAParameters.getInt(j));

                            indexTiposPlanos = indexTipoPlano;
                            addFase(faseJsonObject.getInt("idFasesPlanoTreino"),faseJsonObject.getString("descricaoFase"),objetivesArray,parametersArray);
                        }


                        // Third pass: elements inside phases, found by phase description within
                        // their alternative. It needs the phases added above; an element whose
                        // phase is not found is dropped.
                        for (int i = 0; i < jsonPlanElements.length(); i++) {
                            JSONObject elementJsonObject = jsonPlanElements.getJSONObject(i);

                            if(elementJsonObject.getString("descricaoFase").equals("null"))
                                continue;

                            Integer indexTipoPlano = 0;
                            for (TrainingPlanConfigSingleton.Item item : tiposPlanos) {
                                if (item.desc.equals(elementJsonObject.getString("descricaoAlternativa")))
                                    break;

                                indexTipoPlano++;
                            }

                            TrainingPlanConfigSingleton.Item fase = null;
                            for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTipoPlano)) {
                                if (item.tag.equals("fase") && item.desc.equals(elementJsonObject.getString("descricaoFase"))) {
                                    fase = item;
                                    break;
                                }
                            }

                            if (fase != null) {

                                if(fase.subItems == null)
                                    fase.subItems = new ArrayList<TrainingPlanConfigSingleton.Item>();

                                if (elementJsonObject.getString("elementTag").equals("exercise")) {
                                    TrainingPlanConfigSingleton.Item exercise = getExerciseFromJSON(elementJsonObject);
                                    exercise.idFase = fase.id;
                                    fase.subItems.add(exercise);

                                } else if (elementJsonObject.getString("elementTag").equals("set")) {
                                    TrainingPlanConfigSingleton.Item set = getSetFromJSON(elementJsonObject);
                                    set.idFase = fase.id;
                                    // A set passes its phase to its children, so their rows show
                                    // the phase separator.
                                    if (set.subItems != null) {
                                        for (TrainingPlanConfigSingleton.Item item : set.subItems) {
                                            item.idFase = fase.id;
                                        }
                                    }
                                    fase.subItems.add(set);
                                }
                                else if (elementJsonObject.getString("elementTag").equals("groupClass")) {
                                    TrainingPlanConfigSingleton.Item gc = getGCFromJSON(elementJsonObject);
                                    gc.idFase = fase.id;
                                    fase.subItems.add(gc);
                                }
                            }
                        }




                        // Last pass: equivalents, attached to every element whose elementId equals
                        // the first id in pais, at the top level or directly inside a phase. The
                        // earlier passes must have loaded the parents first.
                        for (int i = 0; i < jsonPlanElements.length(); i++) {
                            JSONObject elementJsonObject = jsonPlanElements.getJSONObject(i);

                            Integer indexTipoPlano = 0;
                            for (TrainingPlanConfigSingleton.Item item : tiposPlanos) {
                                if (item.desc.equals(elementJsonObject.getString("descricaoAlternativa")))
                                    break;

                                indexTipoPlano++;
                            }

                            JSONArray pais = new JSONArray();
                            if(elementJsonObject.has("pais"))
                                pais = elementJsonObject.getJSONArray("pais");

                            if (elementJsonObject.getString("elementTag").equals("exercise") && elementJsonObject.getString("descricaoFase").equals("null") && pais.length() > 0) { //Equivalente

                                TrainingPlanConfigSingleton.Item exercise = getExerciseFromJSON(elementJsonObject);
                                exercise.tag = "exerciseEq";

                                for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTipoPlano)) {
                                    if (item.elementId != null && item.elementId.equals(pais.getInt(0))){
                                        if(item.subItems == null)
                                            item.subItems = new ArrayList<TrainingPlanConfigSingleton.Item>();
                                        item.subItems.add(exercise);
                                    }
                                    else if (item.tag.equals("fase")) {
                                        for (TrainingPlanConfigSingleton.Item itemInner : item.subItems) {
                                            if (itemInner.elementId != null && itemInner.elementId.equals(pais.getInt(0))){
                                                if(itemInner.subItems == null)
                                                    itemInner.subItems = new ArrayList<TrainingPlanConfigSingleton.Item>();
                                                itemInner.subItems.add(exercise);
                                            }
                                        }
                                    }
                                }
                            }
                        }


                        // Wires the screen, then shows the first alternative.
                        setInitalLayout();

                        indexTiposPlanos = 0;
                        changePlanType();


                    }else{//deu errado
                        // The server's own title and message are shown when present, otherwise a
                        // generic load-error message.
                        if(jsonObject.has("title") && jsonObject.has("message"))
                            showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        else
                            showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
            }


        });



    }


    /**
     * Rebuilds a group class, mapping the server's groupClass element to the local groupclasses
     * tag and diaSemana and horas back to dia_semana and hora.
     */
    private TrainingPlanConfigSingleton.Item getGCFromJSON(JSONObject gcJsonObject) throws JSONException
    {
        TrainingPlanConfigSingleton.Item gc = new TrainingPlanConfigSingleton.Item(0, gcJsonObject.getInt("fk_idAtividadesGrupo"), gcJsonObject.getString("descricaoElemento"),"groupclasses");

        if(gcJsonObject.has("elementId"))
            gc.elementId = gcJsonObject.getInt("elementId");

        if(gcJsonObject.has("observacoes"))
            gc.observacoes = gcJsonObject.getString("observacoes");

        if(gcJsonObject.has("diaSemana")) //if Dia_Semana
            gc.otherParams.put("dia_semana",gcJsonObject.getString("diaSemana"));

        if(gcJsonObject.has("horas")) //if hora
            gc.otherParams.put("hora",gcJsonObject.getString("horas"));

        return gc;
    }

    /**
     * Rebuilds an exercise with its main category, prescriptions as sub-items, notes and
     * materials. prescriptionValues must be present; elementId, media, observacoes and materials
     * are optional.
     */
    private TrainingPlanConfigSingleton.Item getExerciseFromJSON(JSONObject exercisejsonObject) throws JSONException
    {
        TrainingPlanConfigSingleton.Item exercise = new TrainingPlanConfigSingleton.Item(exercisejsonObject.getInt("exerciseMainCategory"), exercisejsonObject.getInt("fk_idExercicios"), exercisejsonObject.getString("descricaoElemento"),"exercise");

        //if element id existe mete-o
        if(exercisejsonObject.has("elementId"))
            exercise.elementId = exercisejsonObject.getInt("elementId");

        String s3Filepath = "";
        // Only the first media entry's image path is kept, in otherParams under s3Filepath, where
        // the row adds it to the image base link.
        if (exercisejsonObject.has("media")) {
            JSONArray mediaArray = exercisejsonObject.getJSONArray("media");
            if (mediaArray.length() > 0) {
                JSONObject item = mediaArray.getJSONObject(0);
                if (item.has("imageDetails")) {
                    JSONObject imageDetailsJSON = item.getJSONObject("imageDetails");

                    if (imageDetailsJSON.has("s3Filepath")) {
                        s3Filepath = imageDetailsJSON.getString("s3Filepath");
                        exercise.otherParams.put("s3Filepath", s3Filepath);
                    }
                }
            }
        }

        exercise.subItems = new ArrayList<TrainingPlanConfigSingleton.Item>();
        JSONArray presValuesArray = exercisejsonObject.getJSONArray("prescriptionValues");

        for (int k = 0; k < presValuesArray.length(); k++) {

            JSONObject prescriptionJsonObject = presValuesArray.getJSONObject(k);

            // Each prescription keeps the parameter id and name, with the prescribed value in
            // result.
            TrainingPlanConfigSingleton.Item elementPrecription = new TrainingPlanConfigSingleton.Item(0, prescriptionJsonObject.getInt("fk_idParametrosPrescricaoTreino"), prescriptionJsonObject.getString("parametro"));
            elementPrecription.result = prescriptionJsonObject.getString("valorPrescrito");

            exercise.subItems.add(elementPrecription);
        }

        if(exercisejsonObject.has("observacoes")) //if obs
            exercise.observacoes = exercisejsonObject.getString("observacoes");

        if(exercisejsonObject.has("materials")) //if material
        {
            JSONArray materialsArray = exercisejsonObject.getJSONArray("materials");
            for (int k = 0; k < materialsArray.length(); k++) {

                JSONObject materialJsonObject = materialsArray.getJSONObject(k);
                exercise.materials.add(materialJsonObject.getInt("fk_idMateriaisTreino"));
            }
        }

        return exercise;
    }

    /**
     * Rebuilds a set with objectives, parameters, notes, rounds and children. setGlobalParameters,
     * observacoes, the three round fields and setElementsList must be present.
     */
    private TrainingPlanConfigSingleton.Item getSetFromJSON(JSONObject setJsonObject) throws JSONException
    {
        TrainingPlanConfigSingleton.Item set = new TrainingPlanConfigSingleton.Item(0, setJsonObject.getInt("fk_idConjuntosTreino"), setJsonObject.getString("descricaoElemento"),"set");

        //if element id existe mete-o
        if(setJsonObject.has("elementId"))
            set.elementId = setJsonObject.getInt("elementId");

        JSONObject jOGlobalParameters = setJsonObject.getJSONObject("setGlobalParameters");

        JSONArray jAObjectives = jOGlobalParameters.getJSONArray("objetives");
        ArrayList<Integer> objetivesArray = new ArrayList<Integer>();
        for(int j = 0;j<jAObjectives.length();j++)
            objetivesArray.add(jAObjectives.getInt(j));

        JSONArray jAParameters = jOGlobalParameters.getJSONArray("globalParameters");
        ArrayList<Integer> parametersArray = new ArrayList<Integer>();
        for(int j = 0;j<jAParameters.length();j++)
            parametersArray.add(jAParameters.getInt(j));

        set.objetives = objetivesArray;
        set.parameters = parametersArray;

        set.observacoes = setJsonObject.getString("observacoes");

        // A round field that reads as the string "null" becomes 0. Example: tempoRonda "null"
        // gives durRondas 0.
        set.nRondas = !setJsonObject.getString("numRondas").equals("null") ? setJsonObject.getInt("numRondas") : 0;
        set.durRondas = !setJsonObject.getString("tempoRonda").equals("null") ? setJsonObject.getInt("tempoRonda") : 0;
        set.intRondas = !setJsonObject.getString("intervaloDescanso").equals("null") ? setJsonObject.getInt("intervaloDescanso") : 0;

        set.subItems = new ArrayList<TrainingPlanConfigSingleton.Item>();
        JSONArray jAElements = setJsonObject.getJSONArray("setElementsList");
        for (int k = 0; k < jAElements.length(); k++)
        {
            JSONObject setElementJsonObject = jAElements.getJSONObject(k);

            // Only exercises and group classes become children; each points back at the set
            // through idConjunto.
            if (setElementJsonObject.getString("elementTag").equals("exercise"))
            {
                TrainingPlanConfigSingleton.Item exercise = getExerciseFromJSON(setElementJsonObject);
                exercise.idConjunto = set.id;
                set.subItems.add(exercise);

            }
            else if (setElementJsonObject.getString("elementTag").equals("groupClass"))
            {
                TrainingPlanConfigSingleton.Item gc = getGCFromJSON(setElementJsonObject);

                gc.idConjunto = set.id;
                set.subItems.add(gc);
            }
        }

        return set;
    }

    /**
     * Shows a title and message with an Ok button that only closes the dialog.
     */
    private void showAlertDialogMessage(String title,String message){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.create().show();
    }

    /**
     * Flattens the current alternative into rows in display order and hands them to the list,
     * setting exitDialogFlag on every call after the first.
     */
    private void setAdapter()
    {
        hideKeyboard();

        if(firstTime)
            firstTime = false;
        else
            exitDialogFlag = true;

        // Expanded sets show their exercises and group classes, then a ghost with the set's id.
        // Expanded phases show their children, with nested sets treated the same way, then a ghost
        // with the phase's id. Collapsed containers show only their own row.
        aux = new ArrayList<TrainingPlanConfigSingleton.Item>();
        if(exercises.get(indexTiposPlanos)!=null)
        {
            for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos))
            {
                if(!item.tag.equals("exercise") && !item.tag.equals("groupclasses")) //Set e Fase
                {
                    if(item.tag.equals("set"))
                    {
                        aux.add(item);

                        if(!item.isColapsed())
                        {
                            for(TrainingPlanConfigSingleton.Item itemSet : item.subItems)
                            {
                                if(itemSet.tag.equals("exercise") || itemSet.tag.equals("groupclasses"))
                                {
                                    aux.add(itemSet);
                                }
                            }

                            TrainingPlanConfigSingleton.Item ghost  = new TrainingPlanConfigSingleton.Item(0,0, getString(R.string.add_element_label),"ghost");
                            ghost.idConjunto = item.id;
                            aux.add(ghost);
                        }
                    }
                    else if(item.tag.equals("fase") && item.subItems != null)
                    {
                        // Phases only get a row when their sub-item list exists.
                        aux.add(item);

                        if(!item.isColapsed())
                        {
                            for(TrainingPlanConfigSingleton.Item itemFase : item.subItems)
                            {
                                if(itemFase.tag.equals("exercise") || itemFase.tag.equals("groupclasses"))
                                {
                                    aux.add(itemFase);

                                    if(itemFase.tag.equals("exercise") && !itemFase.isColapsed()){

                                        for(TrainingPlanConfigSingleton.Item itemEq : itemFase.subItems) {
                                            if (itemEq.tag.equals("exerciseEq")) {
                                                // Equivalents inside a phase take its id here, so
                                                // their rows show the phase separator.
                                                itemEq.idFase = item.id;
                                                aux.add(itemEq);
                                            }
                                        }

                                    }
                                }
                                else if(itemFase.tag.equals("set"))
                                {
                                    aux.add(itemFase);

                                    if(!itemFase.isColapsed())
                                    {
                                        for(TrainingPlanConfigSingleton.Item itemSet : itemFase.subItems)
                                        {
                                            if(itemSet.tag.equals("exercise") || itemSet.tag.equals("groupclasses"))
                                            {
                                                aux.add(itemSet);
                                            }
                                        }

                                        // A ghost in a set inside a phase carries both ids, so
                                        // additions and drops on it land in that set.
                                        TrainingPlanConfigSingleton.Item ghost  = new TrainingPlanConfigSingleton.Item(0,0, getString(R.string.add_element_label),"ghost");
                                        ghost.idFase = item.id;
                                        ghost.idConjunto = itemFase.id;
                                        aux.add(ghost);
                                    }
                                }
                            }

                            TrainingPlanConfigSingleton.Item ghost  = new TrainingPlanConfigSingleton.Item(0,0, getString(R.string.add_element_label),"ghost");
                            ghost.idFase = item.id;
                            aux.add(ghost);
                        }
                    }
                }
                else
                {
                    aux.add(item);

                    if(item.tag.equals("exercise") && !item.isColapsed()){
                        for(TrainingPlanConfigSingleton.Item itemEq : item.subItems){
                            if(itemEq.tag.equals("exerciseEq"))
                                aux.add(itemEq);
                        }
                    }
                }
            }
        }

        // The closing ghost has neither id, which stands for the alternative's top level.
        aux.add(new TrainingPlanConfigSingleton.Item(0,0,getString(R.string.add_element_label),"ghost"));

        // The first call gives the adapter this row list itself; later calls copy the new rows
        // into the adapter's list and notify it.
        if(adapter == null){
            adapter = new CustomAdapter(aux);
            listExercisesListView.setAdapter(adapter);

            // Auto-scrolls during a drag once the hovered row differs from the starting row:
            // within one row of the last visible row it scrolls down, within one row of the first
            // it scrolls up. Example: with rows 10 to 20 visible, hovering 19, 20 or 21 scrolls to
            // 21, and hovering 9, 10 or 11 scrolls to 9.
            listExercisesListView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent e) {

                    int action = e.getAction();
                    if(action == DragEvent.ACTION_DRAG_LOCATION)
                    {
                        // While no starting row is recorded, the last row entered is taken as the
                        // start.
                        if(PositionOfDraggedItem == -1)
                            PositionOfDraggedItem = pos;

                        PositionOfItemDraggedOver = pos;
                        int VisiblePositionCount = listExercisesListView.getLastVisiblePosition();
                        int firstVisible = listExercisesListView.getFirstVisiblePosition();
                        if(PositionOfItemDraggedOver != -1 && PositionOfItemDraggedOver != PositionOfDraggedItem)
                        {
                            if(PositionOfItemDraggedOver==(VisiblePositionCount-1)||PositionOfItemDraggedOver==VisiblePositionCount||PositionOfItemDraggedOver==(VisiblePositionCount+1))
                                listExercisesListView.smoothScrollToPosition(VisiblePositionCount+1);
                            else if ( PositionOfItemDraggedOver==(firstVisible-1) || PositionOfItemDraggedOver==(firstVisible+1) || PositionOfItemDraggedOver==(firstVisible) )
                                listExercisesListView.smoothScrollToPosition(firstVisible-1);
                        }
                    }

                    return true;
                }
            });
        }else{
            adapter.items.clear();
            adapter.items.addAll(aux);
            adapter.notifyDataSetChanged();
        }


    }

    /**
     * Shows the add or manage menu for a ghost, phase or set row. Each later check replaces the
     * option list: inside a phase no new phase; inside a set only exercises and group classes; a
     * phase row adds edit and remove; a set row offers adding, edit and remove.
     */
    private void exercisePopup(final TrainingPlanConfigSingleton.Item item,int postion)
    {
        String[] options = new String[]{getString(R.string.create_fase),getString(R.string.add_exercise),getString(R.string.add_gc_label),getString(R.string.add_set),getString(R.string.create_set)};

        if(item.idFase != null) //Desabilitar criar fase
            options = new String[]{getString(R.string.add_exercise),getString(R.string.add_gc_label),getString(R.string.add_set),getString(R.string.create_set)};

        if(item.idConjunto != null) //Desabilitar criar fase/set
            options = new String[]{getString(R.string.add_exercise),getString(R.string.add_gc_label)};

        if(item.tag.equals("fase"))
            options = new String[]{getString(R.string.add_exercise),getString(R.string.add_gc_label),getString(R.string.add_set),getString(R.string.create_set),getString(R.string.edit_fase_label),getString(R.string.remove_fase_label)};

        if(item.tag.equals("set"))
            options = new String[]{getString(R.string.add_exercise),getString(R.string.add_gc_label),getString(R.string.edit_set_label),getString(R.string.remove_set)};


        final String[] finalOptions = options;
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
        builder.setTitle(R.string.VirtualGymCalendarActivity_9)
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Phase and set rows are replaced by a ghost inside them, so additions go
                        // into the container rather than next to it.
                        itemToEdit = item;

                        if(item.tag.equals("fase")){
                            TrainingPlanConfigSingleton.Item ghost  = new TrainingPlanConfigSingleton.Item(0, 0,getString(R.string.add_element_label),"ghost");
                            ghost.idFase = item.id;
                            itemToEdit = ghost;
                        }

                        if(item.tag.equals("set")){
                            TrainingPlanConfigSingleton.Item ghost  = new TrainingPlanConfigSingleton.Item(0, 0,getString(R.string.add_element_label),"ghost");
                            ghost.idFase = item.idFase;
                            ghost.idConjunto = item.id;
                            itemToEdit = ghost;
                        }

                        // Choices are compared by their text, because the option lists differ from
                        // row to row.
                        String option = finalOptions[which];

                        if (option.equals(getString(R.string.create_fase))) {
                            // Phase creation always targets the alternative's top level.
                            itemToEdit = null;
                            dialogCreateFase();
                        }
                        else if(option.equals(getString(R.string.add_exercise))){
                            Intent intent = new Intent(getApplicationContext(),VirtualGymAddExerciseActivity.class);
                            // The picker hides sets when the target is inside a set or is a set,
                            // so a set is not placed inside another set from here.
                            intent.putExtra("hideSets",(item.idConjunto == null && !item.tag.equals("set")?false:true));
                            startActivityForResult(intent,30000);
                        }
                        else if(option.equals(getString(R.string.add_gc_label))){
                            Intent intent = new Intent(getApplicationContext(),VirtualGymAddExerciseActivity.class);
                            intent.putExtra("hideSets",(item.idConjunto == null && !item.tag.equals("set")?false:true));
                            intent.putExtra("openGC",true);
                            startActivityForResult(intent,30000);
                        }
                        else if(option.equals(getString(R.string.add_set))){
                            Intent intent = new Intent(getApplicationContext(),VirtualGymAddExerciseActivity.class);
                            intent.putExtra("openSet",true);
                            startActivityForResult(intent,30000);
                        }
                        else if(option.equals(getString(R.string.edit_fase_label))){
                            // Editing a phase needs the phase itself rather than the ghost made
                            // above.
                            itemToEdit= item;

                            ArrayList<String> arrayListAux = new ArrayList<String>();
                            if(exercises.get(indexTiposPlanos)!=null)
                            {
                                for (TrainingPlanConfigSingleton.Item itemNA : exercises.get(indexTiposPlanos))
                                {
                                    if(itemNA.tag.equals("fase"))
                                        arrayListAux.add(itemNA.desc);
                                }
                            }

                            Intent generalInfoIntent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                            generalInfoIntent.putExtra("type",4);
                            generalInfoIntent.putExtra("name",item.desc);
                            generalInfoIntent.putExtra("objectives", item.objetives);
                            generalInfoIntent.putExtra("parameters", item.parameters);
                            generalInfoIntent.putExtra("namestoValidate", arrayListAux);
                            startActivityForResult(generalInfoIntent, 10000);
                        }
                        else if(option.equals(getString(R.string.remove_fase_label)) || option.equals(getString(R.string.remove_set))){
                            // Removal uses the real row; deleteRow finds the list that holds it.
                            itemToEdit = null;
                            deleteRow(item);
                        }
                        else if (option.equals(getString(R.string.create_set))) {

                            ArrayList<String> arrayListAux = new ArrayList<String>();

                            Intent generalInfoIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class); //Pedir descrição e rondas
                            generalInfoIntent.putExtra("type", 8);
                            generalInfoIntent.putExtra("name", "");
                            generalInfoIntent.putExtra("objectives", new ArrayList<Integer>());
                            generalInfoIntent.putExtra("parameters", new ArrayList<Integer>());
                            generalInfoIntent.putExtra("exercises", new ArrayList<>());
                            generalInfoIntent.putExtra("namestoValidate", arrayListAux);
                            startActivityForResult(generalInfoIntent, 10000);

                        }
                        else if(option.equals(getString(R.string.edit_set_label))){
                            // The set itself becomes the target, so the type 7 result edits it in
                            // place.
                            itemToEdit = item;

                            ArrayList<String> arrayListAux = new ArrayList<String>();

                            Intent generalInfoIntent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                            generalInfoIntent.putExtra("type",7);
                            generalInfoIntent.putExtra("name",item.desc);
                            generalInfoIntent.putExtra("objectives", item.objetives);
                            generalInfoIntent.putExtra("parameters", item.parameters);

                            generalInfoIntent.putExtra("exercises", item.subItems); //Coisas do SET

                            generalInfoIntent.putExtra("nRondas", item.nRondas); //Coisas do SET
                            generalInfoIntent.putExtra("durRondas", item.durRondas); //Coisas do SET
                            generalInfoIntent.putExtra("intRondas", item.intRondas); //Coisas do SET
                            generalInfoIntent.putExtra("notasCliente", item.observacoes); //Coisas do SET

                            generalInfoIntent.putExtra("namestoValidate", arrayListAux);
                            startActivityForResult(generalInfoIntent, 10000);
                        }

                    }
                });
        final AlertDialog dialogA = builder.create();
        dialogA.show();
    }

    /**
     * Removes the element from whichever list holds it and redraws. When no list holds it, as with
     * a ghost, only the redraw happens.
     */
    public void deleteRow(TrainingPlanConfigSingleton.Item item){
        if(getArrayOfItem(item) != null)
            getArrayOfItem(item).remove(item);

        setAdapter();
    }

    /**
     * Hides the soft keyboard from the focused view, if there is one; any error is only printed.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
                            getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Offers default phase names not yet used in the current alternative, compared upper-cased,
     * plus create-new. When no default name is left, the type 5 form opens straight away.
     */
    private void dialogCreateFase() {

        ArrayList<String> arrayListAux = new ArrayList<String>();
        if(exercises.get(indexTiposPlanos)!=null)
        {
            for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos))
            {
                if(item.tag.equals("fase"))
                    arrayListAux.add(item.desc.toUpperCase());
            }
        }

        final ArrayList<String> tiposPlanosAux = new ArrayList<String>();

        for(TrainingPlanConfigSingleton.Item it : trainingPlanConfigSingleton.defaultPlanPhases){
            if(!arrayListAux.contains(it.desc.toUpperCase()))
                tiposPlanosAux.add(it.desc);
        }

        tiposPlanosAux.add(getString(R.string.create_fase_label));

        final ArrayList<String> finalArrayListAux = arrayListAux;
        if(tiposPlanosAux.size() == 1){//Criar novo
            Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
            intent.putExtra("type",5);
            intent.putExtra("name","");
            intent.putExtra("objectives",new ArrayList<Integer>());
            intent.putExtra("parameters",new ArrayList<Integer>());
            intent.putExtra("namestoValidate",arrayListAux);

            startActivityForResult(intent,10000);
        }else{
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
            builderSingle.setTitle(R.string.add_fase_label_title);
            builderSingle.setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int index) {


                    if(index==tiposPlanosAux.size()-1){
                        //Criar novo

                        Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                        intent.putExtra("type",5);
                        intent.putExtra("name","");
                        intent.putExtra("objectives",new ArrayList<Integer>());
                        intent.putExtra("parameters",new ArrayList<Integer>());
                        intent.putExtra("namestoValidate",finalArrayListAux);

                        startActivityForResult(intent,10000);
                    }else{
                        addFase(tiposPlanosAux.get(index),new ArrayList<Integer>(),new ArrayList<Integer>());
                    }

                }
            });
            builderSingle.create().show();

        }
    }

    private void addFase(String nome,ArrayList<Integer> objectives,ArrayList<Integer> parameters){
        addFase(null, nome, objectives, parameters);
    }

    /**
     * Adds a phase at the end of the current alternative's top level, with a temporary id unless a
     * server id is given, creating the list first if it is missing.
     */
    private void addFase(Integer fase_id, String nome,ArrayList<Integer> objectives,ArrayList<Integer> parameters){

        if(fase_id == null)
            fase_id = lastAddedId--;

        TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(0, fase_id, nome,"fase");
        item.objetives = objectives;
        item.parameters = parameters;
        item.subItems = new ArrayList<TrainingPlanConfigSingleton.Item>();
        if(exercises.get(indexTiposPlanos)==null)
            exercises.put(indexTiposPlanos,new ArrayList<TrainingPlanConfigSingleton.Item>());
        exercises.get(indexTiposPlanos).add(item);

        setAdapter();
    }

    /**
     * Finds the list holding an element in the current alternative across three levels: the top
     * level, then the sub-items of each top-level element, which covers phases, sets and
     * equivalents, then the sub-items of elements inside phases. Returns null when none holds it.
     * Example: an exercise in a set inside a phase is found at the third level.
     */
    private ArrayList<TrainingPlanConfigSingleton.Item> getArrayOfItem(TrainingPlanConfigSingleton.Item item){

        ArrayList<TrainingPlanConfigSingleton.Item> auxListToChange = null;
        if(exercises.get(indexTiposPlanos).contains(item)){
            auxListToChange = exercises.get(indexTiposPlanos);
        }
        if(auxListToChange == null)
        {
            for(TrainingPlanConfigSingleton.Item itemFase : exercises.get(indexTiposPlanos)){
                if(itemFase.subItems != null && itemFase.subItems.contains(item)){
                    auxListToChange = itemFase.subItems;
                    break;
                }
            }
        }

        if(auxListToChange == null)
        {
            for(TrainingPlanConfigSingleton.Item itemAux : exercises.get(indexTiposPlanos))
            {
                if(itemAux.tag.equals("fase") && itemAux.subItems != null)
                {
                    for(TrainingPlanConfigSingleton.Item itemSet : itemAux.subItems)
                    {
                        if(itemSet.subItems != null && itemSet.subItems.contains(item))
                        {
                            auxListToChange = itemSet.subItems;
                            break;
                        }
                    }
                }
            }
        }

        return auxListToChange;

    }


    /**
     * Moves a dragged element in front of the element it was dropped on, possibly into another
     * phase or set. A phase cannot go into a phase or set, and a set cannot go into a set; each of
     * these shows a toast and stops.
     */
    private void changePostition (TrainingPlanConfigSingleton.Item itemToDrag,TrainingPlanConfigSingleton.Item ovvierdByItem){

        if(itemToDrag.equals(ovvierdByItem))
            return;

        if(itemToDrag.tag.equals("fase")&& ovvierdByItem.idFase!=null)
        {
            Toast.makeText(VirtualGymManageTrainPlanAtivity.this, R.string.message_frag_1, Toast.LENGTH_LONG).show();
            return;
        }

        if(itemToDrag.tag.equals("fase")&& ovvierdByItem.idConjunto != null)
        {
            Toast.makeText(VirtualGymManageTrainPlanAtivity.this, R.string.message_frag_2, Toast.LENGTH_LONG).show();
            return;
        }

        if(itemToDrag.tag.equals("set") && ovvierdByItem.idConjunto != null)
        {
            Toast.makeText(VirtualGymManageTrainPlanAtivity.this, R.string.message_frag_3, Toast.LENGTH_LONG).show();
            return;
        }

        ArrayList<TrainingPlanConfigSingleton.Item> auxListToChange = getArrayOfItem(itemToDrag);
        ArrayList<TrainingPlanConfigSingleton.Item> auxListToPutItemToDrag = getArrayOfItem(ovvierdByItem);

        if(ovvierdByItem.tag.equals("ghost") && auxListToPutItemToDrag == null){ //Está arrastar por cima do add_element no fim da fase ou do conjunto ou no fim do aux (FIM)

            // Ghosts are not stored in any list, so their list is found from their ids: none means
            // the top level, a set id that set, otherwise that phase. The set is checked first
            // because a ghost in a set inside a phase has both ids.
            if(ovvierdByItem.idFase == null && ovvierdByItem.idConjunto == null){
                auxListToPutItemToDrag = exercises.get(indexTiposPlanos);
            }
            else if(ovvierdByItem.idConjunto != null){
                TrainingPlanConfigSingleton.Item itemSet = null;

                // The set is looked up among the rows currently shown, where its ghost also
                // appears.
                for (TrainingPlanConfigSingleton.Item item : adapter.items) {
                    if (item.tag.equals("set") && item.id.equals(ovvierdByItem.idConjunto))
                        itemSet = item;
                }
                if(itemSet != null)
                {
                    if(itemSet.subItems==null)
                        itemSet.subItems = new ArrayList<TrainingPlanConfigSingleton.Item>();

                    auxListToPutItemToDrag = itemSet.subItems;
                }
            }
            else if(ovvierdByItem.idFase != null){

                TrainingPlanConfigSingleton.Item itemFase = null;

                for (TrainingPlanConfigSingleton.Item item : adapter.items) {
                    if (item.tag.equals("fase") && item.id.equals(ovvierdByItem.idFase))
                        itemFase = item;
                }
                if(itemFase != null)
                {
                    if(itemFase.subItems==null)
                        itemFase.subItems = new ArrayList<TrainingPlanConfigSingleton.Item>();

                    auxListToPutItemToDrag = itemFase.subItems;
                }
            }
        }

        if(auxListToChange != null && auxListToPutItemToDrag != null){

            // The element takes the target's phase and set, and a moved set passes the phase on to
            // its children.
            itemToDrag.idFase = ovvierdByItem.idFase;
            itemToDrag.idConjunto = ovvierdByItem.idConjunto;

            if(itemToDrag.tag.equals("set") && itemToDrag.subItems != null){
                for(TrainingPlanConfigSingleton.Item itemInner : itemToDrag.subItems){
                    itemInner.idFase = ovvierdByItem.idFase;
                }
            }

            // A ghost is not in the list, so its index is -1.
            Integer newIndex = auxListToPutItemToDrag.indexOf(ovvierdByItem);

            int oldIndex = auxListToChange.indexOf(itemToDrag);

            if(auxListToChange.equals(auxListToPutItemToDrag) && newIndex == oldIndex)
                return;


            // After removal from the same list the target may move left, so its index is read
            // again. Example: moving index 1 onto index 3 removes it, the target moves to 2, and
            // the element is inserted at 2, just before the target.
            auxListToChange.remove(itemToDrag);

            if(auxListToChange.equals(auxListToPutItemToDrag))
                newIndex=auxListToPutItemToDrag.indexOf(ovvierdByItem);

            // Inserting at -1 throws, and the fallback appends instead, which is how a drop on a
            // ghost lands at the end of that ghost's list.
            try {
                auxListToPutItemToDrag.add(newIndex, itemToDrag);
            }catch (Exception e){
                auxListToPutItemToDrag.add(itemToDrag);
            }

            setAdapter();
        }
    }

    /**
     * Status 1 means the token refresh worked, and the pending requests are repeated. Anything
     * else clears the cached plan list and the stored password, then returns to login with the
     * back stack cleared.
     */
    @Override
    public void onTokenChange(Integer tokenRequestStatus) {
        if(tokenRequestStatus == 1){
            if(requestToReload != null && requestToReload == 1)
                getTrainingPlan(idPlanoTreinoToReload);
            else if(requestToReload != null && requestToReload == 2)
                save();
            // Both flags are reset after a successful refresh, whether or not anything was
            // repeated.
            if(menuToReload)
                invalidateOptionsMenu();
            menuToReload = false;
            requestToReload = null;
        }else{

            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            getSharedPreferences("com.ovg_manager", 0).edit().remove("password").apply();

            Intent intent = new Intent(getApplicationContext(),VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Draws each flattened row and handles its clicks, drags, checkboxes and option menus. Rows
     * are recycled, so visibilities and listeners are set again on every getView call. onTouch
     * records the last touch point that the drag shadow uses.
     */
    public class CustomAdapter extends BaseAdapter implements View.OnTouchListener {

        ArrayList<TrainingPlanConfigSingleton.Item> items;
        /**
         * Position of the row last entered by a drag.
         */
        private int prevPosition;
        /**
         * Full weekday name in the default locale, used for group-class days.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");

        public CustomAdapter(ArrayList<TrainingPlanConfigSingleton.Item> itemsArray) {
            items = itemsArray;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TrainingPlanConfigSingleton.Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            View row = view;
            ViewHolder holder;

            final TrainingPlanConfigSingleton.Item item = items.get(position);

            // The touch listener and holder are attached only when a row is first inflated;
            // recycled rows reuse them.
            if (row == null) {

                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                row = inflater.inflate(R.layout.edit_training_plan_row, parent, false);
                row.setOnTouchListener(this);
                holder = new ViewHolder(row);
                holder.setItem(item);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // Separators show nesting: the first for rows inside a phase, the second for rows
            // inside a set and for equivalents.
            holder.separator1.setVisibility(item.idFase == null?View.GONE:View.VISIBLE);
            holder.separator2.setVisibility(item.idConjunto==null && !item.tag.equals("exerciseEq")?View.GONE:View.VISIBLE);

            // Equivalent rows are not drop targets; every other row, ghosts included, is.
            if(item.tag.equals("exerciseEq"))
                row.setOnDragListener(null);
            else{
                row.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View view, DragEvent event) {

                        // The list is looked up from the row's root view so the row can be turned
                        // into a position.
                        ListView listView = (ListView) view.getRootView().findViewById(R.id.listExercisesListView);

                        switch (event.getAction()) {

                            // Entering a row highlights its top edge and records its position in
                            // pos for auto-scrolling.
                            case DragEvent.ACTION_DRAG_ENTERED:
                                prevPosition = listView.getPositionForView(view);
                                view.setBackgroundResource(R.drawable.line_top);

                                pos=listView.getPositionForView(view);

                                break;

                            case DragEvent.ACTION_DRAG_EXITED:
                                view.setBackgroundResource(android.R.color.transparent);
                                break;

                            case DragEvent.ACTION_DROP:

                                // Moves the element where the long-click began onto the element
                                // under this row, then clears the highlight.
                                changePostition(items.get(initialPositon), items.get(listView.getPositionForView(view)));

                                view.setBackgroundResource(android.R.color.transparent);
                                break;
                        }
                        return true;
                    }
                });
            }

            // Ghost rows show only the add label in italics, open the add menu on tap, and cannot
            // be long-clicked into a drag.
            if(item.tag.equals("ghost")){

                holder.textViewNome.setTypeface(null,Typeface.ITALIC);
                holder.linearLayoutRetracted.setVisibility(View.VISIBLE);
                holder.linearLayoutExpandaded.setVisibility(View.GONE);
                holder.textViewInfo.setVisibility(View.GONE);
                holder.textViewObs.setVisibility(View.GONE);
                ((View)holder.itemImageViewExercise.getParent()).setVisibility(View.GONE); //Imagem
                holder.imageViewColapse.setVisibility(View.GONE);
                holder.checkboxExercise.setVisibility(View.GONE);
                holder.imageViewAddElement.setVisibility(View.VISIBLE);

                holder.itemImageViewExercise.setVisibility(View.INVISIBLE);
                holder.imageViewOptions.setVisibility(View.INVISIBLE);
                row.setOnLongClickListener(null);

                holder.textViewNome.setText(item.desc);

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        exercisePopup(item,position);
                    }
                });
                return row;
            }
            else{

                holder.textViewNome.setTypeface(null,Typeface.BOLD);
                ((View)holder.itemImageViewExercise.getParent()).setVisibility(View.VISIBLE); //Imagem
                // In multiple selection, exercise rows show a checkbox instead of the collapse
                // arrow.
                holder.imageViewColapse.setVisibility(multipleSelection && item.tag.equals("exercise")?View.GONE:View.VISIBLE);
                holder.checkboxExercise.setVisibility(multipleSelection && item.tag.equals("exercise")?View.VISIBLE:View.GONE);

                holder.imageViewAddElement.setVisibility(View.GONE);

                holder.itemImageViewExercise.setVisibility(View.VISIBLE);
                holder.imageViewOptions.setVisibility(View.VISIBLE);

                if(item.tag.equals("exercise")){

                    // The old listener is removed before the check state is set, so a recycled row
                    // does not write into the item it showed before.
                    holder.checkboxExercise.setOnCheckedChangeListener(null);

                    holder.checkboxExercise.setChecked(item.addParametersToMultipleChange);
                    holder.checkboxExercise.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            item.addParametersToMultipleChange = isChecked;
                        }
                    });
                }

                holder.textViewNome.setText(item.desc);

                if(item.tag.equals("exercise") || item.tag.equals("groupclasses") || item.tag.equals("exerciseEq"))
                {
                    // Exercises, group classes and equivalents show their details only when
                    // expanded, and never in multiple selection.
                    if(item.isColapsed() || multipleSelection){
                        holder.linearLayoutRetracted.setVisibility(View.VISIBLE);
                        holder.linearLayoutExpandaded.setVisibility(View.GONE);
                        holder.textViewInfo.setVisibility(View.GONE);
                        holder.textViewObs.setVisibility(View.GONE);

                        holder.imageViewColapse.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_right));
                    }
                    else{

                        holder.linearLayoutRetracted.setVisibility(View.VISIBLE);
                        holder.linearLayoutExpandaded.setVisibility(View.GONE);
                        holder.textViewInfo.setVisibility(View.VISIBLE);
                        holder.textViewObs.setVisibility(View.VISIBLE);

                        holder.imageViewColapse.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_down));
                    }
                }
                else{
                    // Phases and sets show only the arrow for their state; their children are
                    // separate rows.
                    holder.linearLayoutRetracted.setVisibility(View.VISIBLE);
                    holder.linearLayoutExpandaded.setVisibility(View.GONE);
                    holder.textViewInfo.setVisibility(View.GONE);
                    holder.textViewObs.setVisibility(View.GONE);

                    holder.imageViewColapse.setImageDrawable(getResources().getDrawable(item.isColapsed()?R.drawable.icon_arrow_right:R.drawable.icon_arrow_down));

                }

                // Expanding an exercise or group class first collapses every other one among the
                // shown rows, so at most one is open. Example: tapping the open one computes
                // newCollapse as true and closes it. Phases and sets toggle on their own.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Boolean newCollapse = !item.isColapsed();

                        if(item.tag.equals("exercise") || item.tag.equals("groupclasses"))
                        {
                            for(TrainingPlanConfigSingleton.Item itemTemp : items){
                                if(itemTemp.tag.equals("exercise") || itemTemp.tag.equals("groupclasses"))
                                    itemTemp.setColapsed(true);
                            }
                        }

                        item.setColapsed(newCollapse);

                        setAdapter();

                    }
                };
                row.setOnClickListener(clickListener);
                holder.imageViewColapse.setOnClickListener(clickListener);

                // The image link is the base URL plus the stored path, or the base URL alone when
                // there is none.
                String imageLink = ConstantsNew.IMAGE_EXERCISES_URL;

                if(item.otherParams.containsKey("s3Filepath"))
                    imageLink += item.otherParams.get("s3Filepath");

                // The fallback image is chosen by idMainCategory: 2, 3 and 4 have their own
                // drawables, and any other value uses the default.
                int default_icon = R.drawable.no_funcional;
                if (item.idMainCategory == 2) {
                    default_icon = R.drawable.no_cardio;
                }
                else if (item.idMainCategory == 3) {
                    default_icon = R.drawable.no_musculacao;
                }
                else if (item.idMainCategory == 4) {
                    default_icon = R.drawable.no_alongamento;
                }
                // Phases, sets and group classes use fixed icons with 12dp vertical padding;
                // exercises and equivalents load their image through Picasso.
                if(item.tag.equals("fase")){
                    holder.itemImageViewExercise.setPadding(0,LayoutUtilities.dp2px(getApplicationContext(),12),0,LayoutUtilities.dp2px(getApplicationContext(),12));

                    holder.itemImageViewExercise.setImageResource(R.drawable.fase_presc);
                }
                else if(item.tag.equals("set")){
                    holder.itemImageViewExercise.setPadding(0,LayoutUtilities.dp2px(getApplicationContext(),12),0,LayoutUtilities.dp2px(getApplicationContext(),12));

                    holder.itemImageViewExercise.setImageResource(R.drawable.conjunto);
                }
                else if(item.tag.equals("groupclasses")){
                    holder.itemImageViewExercise.setPadding(0,LayoutUtilities.dp2px(getApplicationContext(),12),0,LayoutUtilities.dp2px(getApplicationContext(),12));

                    holder.itemImageViewExercise.setImageResource(R.drawable.groupclassiconfray);
                }
                else
                {
                    // Padding is reset here because a recycled row may still carry an icon's
                    // padding.
                    holder.itemImageViewExercise.setPadding(0,0,0,0);

                    Picasso.get()
                            .load(imageLink)
                            .error(default_icon)
                            .placeholder(default_icon)
                            .into(holder.itemImageViewExercise);
                }

                final View rowView = row;

                // A long-click records the start position and starts a drag, with the row itself
                // as local state.
                View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        initialPositon = position;

                        PositionOfDraggedItem = position;

                        ViewHolder vh = (ViewHolder) rowView.getTag();

                        // The shadow's touch point is the last touch on the row, rounded by adding
                        // 0.5, so the finger stays where it touched the row. Example: x 12.6
                        // becomes 13.
                        final int touchedX = (int) (0.5f + vh.lastTouchedX);
                        final int touchedY = (int) (0.5f + vh.lastTouchedY);

                        rowView.startDrag(null,new View.DragShadowBuilder(rowView){
                            @Override
                            public void onProvideShadowMetrics(Point outShadowSize,Point outShadowTouchPoint){
                                super.onProvideShadowMetrics (outShadowSize,outShadowTouchPoint);
                                outShadowTouchPoint.x = touchedX;
                                outShadowTouchPoint.y = touchedY;
                            }
                            @Override
                            public void onDrawShadow(Canvas canvas){
                                super.onDrawShadow(canvas);
                            }

                        },rowView, 0);

                        return true;
                    }
                };
                // Equivalents cannot start a drag, and recycled rows need the listeners cleared.
                if(!item.tag.equals("exerciseEq")){
                    row.setOnLongClickListener(onLongClickListener);
                    holder.itemImageViewExercise.setOnLongClickListener(onLongClickListener);
                    holder.imageViewColapse.setOnLongClickListener(onLongClickListener);
                }else{
                    row.setOnLongClickListener(null);
                    holder.itemImageViewExercise.setOnLongClickListener(null);
                    holder.imageViewColapse.setOnLongClickListener(null);
                }


                // Details text: a bullet per prescription parameter marked addParameter, then the
                // names of the configured materials this item uses.
                String text = "";
                if(item.subItems != null && item.tag.equals("exercise")) {
                    for (TrainingPlanConfigSingleton.Item itemPrescription : item.subItems) {
                        if (itemPrescription.addParameter && !itemPrescription.tag.equals("exerciseEq")) {
                            text += "•   " + itemPrescription.desc + ": " + itemPrescription.result + "\n";
                        }
                    }
                }

                TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();

                if (item.materials.size() > 0) {
                    text+="•   "+getString(R.string.materials_label)+": ";

                    for(TrainingPlanConfigSingleton.Item materiais : trainingPlanConfigSingleton.trainingMaterials)
                    {
                        if(item.materials.contains(materiais.id))
                            text+=materiais.desc+"; ";
                    }
                }


                if(item.tag.equals("groupclasses") && item.otherParams.size() > 0){ //Tem GC. otherParams.dia_semana ou hora possiveis
                    if(item.otherParams.containsKey("dia_semana")){ //Dia da Semana
                        try{
                            Calendar cal = Calendar.getInstance();
                            // The stored day plus 2 gives the Calendar weekday: 0 gives
                            // Calendar.MONDAY (2), 1 gives TUESDAY. A value that does not parse
                            // adds nothing.
                            cal.set(Calendar.DAY_OF_WEEK,Integer.parseInt(item.otherParams.get("dia_semana"))+2);
                            text+="•   "+getString(R.string.day_of_week)+": "+dateFormat.format(cal.getTime())+"\n";
                        }catch (Exception e){}
                    }

                    if(item.otherParams.containsKey("hora")){ //Hora
                        text+="•   "+getString(R.string.times_label)+": "+item.otherParams.get("hora")+"\n";
                    }
                }

                holder.textViewInfo.setText(text);

                // Empty or missing notes show the no-notes label in italics.
                if(item.observacoes != null && !item.observacoes.equals("")) {
                    holder.textViewObs.setText(String.format(getString(R.string.obs_formated),item.observacoes));
                    holder.textViewObs.setTypeface(null, Typeface.NORMAL);
                }
                else{
                    holder.textViewObs.setText(R.string.no_obs_label);
                    holder.textViewObs.setTypeface(null,Typeface.ITALIC);
                }

                // Equivalents never show the notes line.
                holder.textViewObs.setVisibility(item.tag.equals("exerciseEq")?View.GONE:holder.textViewObs.getVisibility());

                holder.imageViewNotas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTextDialogNotes(item);
                    }
                });

                holder.imageViewDeleteExercise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteRow(item);
                    }
                });

                // Group classes have no values form, so their edit button is hidden.
                holder.imageViewEditExercise.setVisibility(item.tag.equals("groupclasses")?View.GONE:View.VISIBLE);
                holder.imageViewEditExercise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        editExercise(item);
                    }
                });


                // Exercises, group classes and equivalents get a popup menu; phases and sets reuse
                // exercisePopup instead.
                if(item.tag.equals("exercise") || item.tag.equals("groupclasses")|| item.tag.equals("exerciseEq")) {

                    final ViewHolder vh = holder;
                    holder.imageViewOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            final PopupMenu popup = new PopupMenu(VirtualGymManageTrainPlanAtivity.this, vh.imageViewOptions);
                            popup.getMenuInflater().inflate(R.menu.options_plan_menu, popup.getMenu());
                            // Items depend on the row: group classes keep notes and delete;
                            // equivalents lose notes, change, replicate and add-equivalent; adding
                            // equivalents is offered only outside sets.
                            popup.getMenu().findItem(R.id.itemEdit).setVisible(!item.tag.equals("groupclasses"));
                            popup.getMenu().findItem(R.id.itemChangeExe).setVisible(!item.tag.equals("groupclasses") && !item.tag.equals("exerciseEq"));
                            popup.getMenu().findItem(R.id.itemRepExe).setVisible(!item.tag.equals("groupclasses") && !item.tag.equals("exerciseEq"));
                            popup.getMenu().findItem(R.id.itemAddEq).setVisible(!item.tag.equals("groupclasses")&& !item.tag.equals("exerciseEq")&& item.idConjunto == null);

                            popup.getMenu().findItem(R.id.itemObs).setVisible(!item.tag.equals("exerciseEq"));

                            MenuItem itemD = popup.getMenu().findItem(R.id.itemDelete);
                            itemD.setTitle(item.tag.equals("groupclasses")?getString(R.string.label_delete_gc):getString(R.string.label_delete_exe));
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem it) {
                                    if (it.getItemId() == R.id.itemDelete) {
                                        deleteRow(item);
                                    }
                                    else if(it.getItemId() == R.id.itemEdit){
                                        itemToEdit = item;
                                        editExercise(item);
                                    }
                                    else if(it.getItemId() == R.id.itemObs){
                                        showTextDialogNotes(item);
                                    }
                                    else if(it.getItemId() == R.id.itemChangeExe){
                                        // Changing opens a single-selection picker for the same
                                        // category; the result replaces id and name in
                                        // onActivityResult.
                                        itemToEdit = null;
                                        itemToChange = item;

                                        Intent intent = new Intent(getApplicationContext(),VirtualGymAddExerciseActivity.class);
                                        intent.putExtra("hideSets",true);
                                        intent.putExtra("hideGC",true);
                                        intent.putExtra("idMainCategory",item.idMainCategory);
                                        intent.putExtra("fk_idExercicios",item.id);
                                        intent.putExtra("singleSelection",true);
                                        startActivityForResult(intent,30000);
                                    }
                                    else if(it.getItemId() == R.id.itemAddEq){
                                        // The other targets are cleared so the 30000 result
                                        // reaches the equivalents branch, which is checked after
                                        // them.
                                        itemToEdit = null;
                                        itemToChange = null;
                                        itemToAddAlternatives = item;

                                        Intent intent = new Intent(getApplicationContext(),VirtualGymAddExerciseActivity.class);
                                        intent.putExtra("hideSets",true);
                                        intent.putExtra("hideGC",true);
                                        intent.putExtra("idMainCategory",item.idMainCategory);
                                        intent.putExtra("fk_idExercicios",item.id);
                                        startActivityForResult(intent,30000);
                                    }
                                    else if(it.getItemId() == R.id.itemRepExe){
                                        // The copy gets a new temporary elementId so it is sent as
                                        // a separate element, and is appended to the end of the
                                        // same list.
                                        TrainingPlanConfigSingleton.Item replicatedItemWithOther = item.clone();
                                        replicatedItemWithOther.elementId = lastAddedId--;

                                        if(getArrayOfItem(item) != null)
                                            getArrayOfItem(item).add(replicatedItemWithOther);
                                        setAdapter();
                                    }
                                    return true;
                                }
                            });
                            popup.show();
                        }
                    });
                }
                else
                    holder.imageViewOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            exercisePopup(item,position);
                        }
                    });

                return row;

            }

        }

        /**
         * Opens the values form for one element, with equivalents given an empty prescription
         * list. The 40000 result replaces notes, prescriptions and materials on itemToEdit.
         */
        private void editExercise(TrainingPlanConfigSingleton.Item item){
            itemToEdit = item;

            Intent intent = new Intent(getApplicationContext(),VirtualGymManageExercisesValuesActivity.class);
            intent.putExtra("hideFase",true);
            intent.putExtra("observacoes",item.observacoes);
            if(item.tag.equals("exerciseEq"))
                intent.putExtra("prescriptionParameters",new ArrayList<TrainingPlanConfigSingleton.Item>());
            else
                intent.putExtra("prescriptionParameters",item.subItems);

            intent.putExtra("idMainCategory",item.idMainCategory);
            intent.putExtra("materials",item.materials);
            intent.putExtra("id",item.id);
            startActivityForResult(intent,40000);
        }

        /**
         * Records where the row was touched and returns false, so clicks and long-clicks still
         * fire.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ViewHolder vh = (ViewHolder) v.getTag();
            vh.lastTouchedX= event.getX();
            vh.lastTouchedY = event.getY();

            return false;
        }

        /**
         * Edits notes in a dialog, treating the text "null" as empty. Saving refreshes the rows
         * directly rather than through setAdapter, so exitDialogFlag is not changed by a notes
         * edit.
         */
        public void showTextDialogNotes(final TrainingPlanConfigSingleton.Item item) {
            final EditText taskEditText = new EditText(getApplicationContext());
            taskEditText.setTextColor(Color.WHITE);
            if (item.observacoes == null || item.observacoes.length() == 0 || item.observacoes.equals("null")) {
                taskEditText.setText("");
            } else {
                taskEditText.setText(item.observacoes);
            }
            final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this)
                    .setTitle(R.string.edit_obs)
                    .setView(taskEditText)
                    .setPositiveButton(R.string.save_string, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            item.observacoes = taskEditText.getText().toString();
                            CustomAdapter.this.notifyDataSetChanged();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(taskEditText.getWindowToken(), 0);

                        }
                    })
                    .setNegativeButton(R.string.cancel_string, null)
                    .create();
            dialog.show();
        }

    }

    /**
     * Views of one edit_training_plan_row, plus the last touch point used to place the drag
     * shadow.
     */
    public static class ViewHolder {
        CheckBox checkboxExercise;
        View separator1;
        View separator2;
        TextView textViewNome;
        TextView textViewInfo;
        TextView textViewObs;
        ImageButton imageViewDeleteExercise;
        ImageButton imageViewEditExercise;
        public ImageView itemImageViewExercise;
        ImageButton imageViewNotas;
        ImageButton imageViewColapse;
        ImageButton imageViewAddElement;
        ImageButton imageViewOptions;
        LinearLayout linearLayoutRetracted;
        LinearLayout linearLayoutExpandaded;

        /**
         * Set only when the row is first inflated.
         */
        public TrainingPlanConfigSingleton.Item item;
        /**
         * Updated by the adapter's onTouch on each touch of the row.
         */
        public float lastTouchedX;
        public float lastTouchedY;

        public void setItem(TrainingPlanConfigSingleton.Item item) {
            this.item = item;
        };

        public ViewHolder(View view) {
            checkboxExercise = (CheckBox) view.findViewById(R.id.checkboxExercise);
            separator1 = view.findViewById(R.id.separator1);
            separator2 = view.findViewById(R.id.separator2);
            textViewNome = (TextView) view.findViewById(R.id.textViewNome);
            textViewInfo = (TextView) view.findViewById(R.id.textViewInfo);
            textViewObs = (TextView) view.findViewById(R.id.textViewObs);
            imageViewDeleteExercise = (ImageButton) view.findViewById(R.id.imageViewDeleteExercise);
            imageViewEditExercise = (ImageButton) view.findViewById(R.id.imageViewEditExercise);
            itemImageViewExercise = (ImageView) view.findViewById(R.id.itemImageViewExercise);
            imageViewNotas = (ImageButton) view.findViewById(R.id.imageViewNotas);
            imageViewColapse = (ImageButton) view.findViewById(R.id.imageViewColapse);
            imageViewAddElement = (ImageButton) view.findViewById(R.id.imageViewAddElement);
            imageViewOptions = (ImageButton) view.findViewById(R.id.imageViewOptions);
            linearLayoutRetracted = (LinearLayout) view.findViewById(R.id.linearLayoutRetracted);
            linearLayoutExpandaded = (LinearLayout) view.findViewById(R.id.linearLayoutExpandaded);
        }
    }

}
