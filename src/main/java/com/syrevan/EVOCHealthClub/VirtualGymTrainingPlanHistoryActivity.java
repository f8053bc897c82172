/*
 * Loads a member's training plans from the REST endpoint apiTrainingPlan.php and shows them in a
 * list, with menu items to add a plan or start a training. onCreate reads numSocio and the plan to
 * open from the intent extras. onResume asks TrainingPlanConfigSingleton for its instance and
 * loads at once when it is already there; otherwise singletonCreated starts the load once the
 * instance is ready. Each successful load parses the JSON body into TrainingPlanInfo objects and
 * installs a new adapter. A status outside 200–299 inside the body starts token regeneration, and
 * onTokenChange then either repeats the load or sends the user back to login.
 */
package com.syrevan.EVOCHealthClub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.CustomListViewTrainingPlanAdapter;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.TrainingPlanConfigSingleton;
import com.syrevan.EVOCHealthClub.library.TrainingPlanInfo;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTrainingPlanHistoryActivity extends AppCompatActivity implements TokenObserver, TrainingPlanConfigSingleton.CallBack {
    private ListView listViewTrainPlan;
    private ProgressDialog progressDialog;

    private Integer numSocio;

    /**
     * Set to 1 just before token regeneration starts. onTokenChange reloads only while it is 1 and
     * then resets it to null, so a later token change does not trigger another reload.
     */
    private Integer requestToReload = null;

    /**
     * These two are saved to shared preferences as strings when the start-training item is chosen.
     */
    public int ultimoEsquema = 0;
    public Integer idUltimoPlanoTreino;

    /**
     * The plan the start-training item opens. It comes from the intent extras or from
     * changePlantOpen, and while idPlanoTreinoToOpen is null the start item stays hidden.
     */
    private Integer numEsquemaToOpen;
    private Integer idPlanoTreinoToOpen;

    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();

    TrainingPlanConfigSingleton trainingPlanConfigSingleton;
    public List<TrainingPlanInfo> trainingPlanInfos = new ArrayList<>();

    private Subject mAccessTokenUtilities;

    private Handler mHandler = new Handler();
    private int countHttpResponses;
    StringBuilder planos;

    /**
     * Stores the plan to open, then invalidateOptionsMenu makes Android call onCreateOptionsMenu
     * again, so the start item's visibility follows the new idPlanoTreinoToOpen.
     */
    public void changePlantOpen(Integer idPlant, Integer numEsquema){
        this.numEsquemaToOpen = numEsquema;
        this.idPlanoTreinoToOpen = idPlant;
        invalidateOptionsMenu();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.training_plan);

        // Must run after setContentView so findViewById finds the list, and before onResume, which
        // uses the progressDialog created here.
        importarAssets();

        // Compares the screen-size bits: large and xlarge screens are locked to landscape, small
        // and normal screens to portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Each extra is parsed in its own try, so a missing or non-numeric value leaves only that
        // field null. For example, numEsquema "abc" throws NumberFormatException and
        // numEsquemaToOpen stays null. With no extras at all, every getString call throws and all
        // three fields stay null.
        Bundle extras = getIntent().getExtras();
        try {

            numSocio = Integer.parseInt(extras.getString("numSocio"));
        } catch (Exception e) {

        }

        try {

            String numEsquema_value = extras.getString("numEsquema");
            numEsquemaToOpen = Integer.parseInt(numEsquema_value);
        } catch (Exception e) {

        }
        try {

            idPlanoTreinoToOpen = Integer.parseInt(extras.getString("id_planoTreino"));
        } catch (Exception e) {

        }

        getSupportActionBar().setTitle(R.string.VirtualGymTrainingPlanHistoryActivity_1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onResume() {
        super.onResume();


        // onResume runs on every return to this screen, for example after adding a plan, so the
        // list is reloaded each time. The token is read from preferences again because it may have
        // changed while the user was elsewhere.
        progressDialog.setMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_3));
        progressDialog.show();
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");

        // The numFuncionario default here is "0", while the request in getAllTrainingPlanInfo
        // falls back to an empty string.
        trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance(this, this, prefs.getString("numFuncionario", "0"));

        // A non-null instance means configuration is already available and the load can start now.
        // Otherwise the load waits for the singletonCreated callback.
        if (trainingPlanConfigSingleton != null)
            getAllTrainingPlanInfo();
    }


    @Override
    public void singletonCreated(Boolean success) {
        // Called once the configuration singleton has finished being built. On success it loads
        // the plans and keeps the now-ready instance. On failure it only shows the generic error
        // alert.
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        if (success) {
            getAllTrainingPlanInfo();
            trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
        } else
            this.showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4),
                    getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.training_plan_menu, menu);
        // The start item only makes sense once a plan to open is known.
        if (idPlanoTreinoToOpen == null)
            menu.findItem(R.id.itemStartTrain).setVisible(false);
        else
            menu.findItem(R.id.itemStartTrain).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) { // Para voltar atras na action bar
            this.finish();
            return true;
        } else if (id == R.id.itemAddTrainPlan) {
            Intent intent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAtivity.class);
            // A new plan is numbered one past the current count; for example, 3 loaded plans give
            // numEsquema 4. While a load is running the previously loaded list is counted.
            intent.putExtra("numEsquema", trainingPlanInfos.size() + 1);
            // numSocio goes out as an Integer extra here, while startCurrentTrain sends every
            // value as a String, so a null field there becomes the text "null".
            intent.putExtra("numSocio", numSocio);
            intent.putExtra("edit", false);
            startActivity(intent);

            return true;
        } else if (id == R.id.itemStartTrain) {
            // With no plans loaded, only a toast is shown. Otherwise the values are saved and the
            // training opens with numEsquemaToOpen and idPlanoTreinoToOpen, not the saved pair.
            if (trainingPlanInfos.size() == 0)
                Toast.makeText(this, R.string.VirtualGymTrainingPlanHistoryActivity_2, Toast.LENGTH_LONG).show();
            else {
                SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
                prefs.edit().putString("numEsquema", String.valueOf(ultimoEsquema)).apply();
                prefs.edit().putString("id_planoTreino", String.valueOf(idUltimoPlanoTreino)).apply();
                startCurrentTrain();
            }
        }
        // For the start item and any other unhandled item, the result comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the string extras under the same keys that onCreate parses on this screen: numSocio,
     * numEsquema and id_planoTreino.
     */
    public void startCurrentTrain() {
        Intent intent = new Intent(getApplicationContext(), VirtualGymListExercisesActivity.class);
        intent.putExtra("numSocio", numSocio + "");
        intent.putExtra("numEsquema", numEsquemaToOpen + "");
        intent.putExtra("id_planoTreino", idPlanoTreinoToOpen + "");
        startActivity(intent);

    }

    public void getAllTrainingPlanInfo() {

        // A new list is built rather than the old one cleared, so the field and the adapter keep
        // the previous list until a successful load replaces it.
        final List<TrainingPlanInfo> loadedPlanInfos = new ArrayList<>();
        progressDialog.setMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_3));
        progressDialog.show();
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("fk_numFuncionario", prefs.getString("numFuncionario", ""));
        params.put("fk_numSocio", numSocio);
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiTrainingPlan.php?method=getClientTrainingPlans", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    // Try encoding the byte array response to string
                    JSONObject retorno1;
                    String response2 = "";
                    try{
                        response2 = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException error)
                    {
                        error.printStackTrace();
                    }

                    // The first parse only checks for a "status" key outside 200–299. For example,
                    // status 401 registers this activity as a token observer, marks a reload,
                    // starts regeneration and returns, leaving the old list on screen. A
                    // JSONException here is only printed; the second parse below then throws again
                    // and reaches the outer catch, which shows the alert.
                    try{
                        retorno1 = new JSONObject(response2);

                        if (retorno1.has("status"))
                        {
                            if(retorno1.getInt("status") < 200 || retorno1.getInt("status") > 299)
                            {
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymTrainingPlanHistoryActivity.this);
                                requestToReload = 1;
                                ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymTrainingPlanHistoryActivity.this, getApplicationContext(), progressDialog);
                                return;
                            }
                        }

                    }catch(JSONException error){
                        error.printStackTrace();
                    }

                    JSONObject retorno = new JSONObject(response2);

                    // Only the value 1 counts as success; any other value shows the _5 message. A
                    // missing key throws JSONException and shows the _6 message.
                    int successGetClientTrainingPlans = Integer.valueOf(retorno.getInt("successGetClientTrainingPlans"));
                    if (successGetClientTrainingPlans == 1) {

                        // Body weight and height come from clientPhysicalValues and are copied
                        // into every plan. If a tag appears twice, the later entry wins, and a
                        // missing tag leaves the value at 0.
                        int idPeso = 0;
                        int idAltura = 0;
                        JSONArray clientPhysicalValues = new JSONArray();
                        if (retorno.has("clientPhysicalValues")) {
                            clientPhysicalValues = retorno.getJSONArray("clientPhysicalValues");
                        }

                        for (int i = 0; i < clientPhysicalValues.length(); i++) {
                            JSONObject physicalValues = clientPhysicalValues.getJSONObject(i);


                            if (physicalValues.getString("tag").equals("peso")) {
                                idPeso = physicalValues.getInt("value");

                            } else if (physicalValues.getString("tag").equals("altura")) {
                                idAltura = physicalValues.getInt("value");


                            }
                        }



                        // A missing getClientTrainingPlans key leaves an empty array, so an empty
                        // list is shown.
                        JSONArray clientTrainingPlans = new JSONArray();
                        if (retorno.has("getClientTrainingPlans")) {
                            clientTrainingPlans = retorno.getJSONArray("getClientTrainingPlans");
                        }

                        for (int i = 0; i < clientTrainingPlans.length(); i++) {
                            JSONObject trainingPlan = clientTrainingPlans.getJSONObject(i);
                            int idPlanoTreino = trainingPlan.getInt("idPlanoTreino");
                            String nomeProfessor = trainingPlan.getString("nomeProfessor");
                            // Numbers count down from the array length: with 3 plans, index 0 gets
                            // 3 and index 2 gets 1. The first entry therefore carries the highest
                            // number, which matches adding a plan as size + 1.
                            int numEsquema = clientTrainingPlans.length() - i;
                            ArrayList<Integer> objetivos = new ArrayList<>();
                            // Objectives and globalParameters are each parsed in their own try. If
                            // planGlobalParameters is missing, the list stays empty. If an entry
                            // is not an integer, only the values before it are kept.
                            try {
                                JSONArray objetives = trainingPlan.getJSONObject("planGlobalParameters").getJSONArray("objetives");
                                for (int z = 0; z < objetives.length(); z++) {
                                    objetivos.add(objetives.getInt(z));
                                }
                            } catch (Exception e) {

                            }
                            // These string fields are required. A missing one throws
                            // JSONException, which aborts the whole load before trainingPlanInfos
                            // is replaced and shows the _6 alert.
                            String dataFim = trainingPlan.getString("dataFim");
                            String dataInicio = trainingPlan.getString("dataInicio");

                            int peso = idPeso;
                            int altura = idAltura;
                            ArrayList<Integer> planGlobalParameters = new ArrayList<>();

                            try {
                                JSONArray globalParameters = trainingPlan.getJSONObject("planGlobalParameters").getJSONArray("globalParameters");
                                for (int z = 0; z < globalParameters.length(); z++) {
                                    planGlobalParameters.add(globalParameters.getInt(z));
                                }
                            } catch (Exception e) {

                            }

                            String observacoes = trainingPlan.getString("observacoes");
                            String observacoesProf = trainingPlan.getString("observacoesProfessor");
                            String nomePlano = trainingPlan.getString("nomePlano");

                            TrainingPlanInfo planoTreino = new TrainingPlanInfo(idPlanoTreino, nomeProfessor,
                                    numEsquema, objetivos,
                                    dataInicio, dataFim, peso,
                                    altura, planGlobalParameters,
                                    observacoes, observacoesProf,nomePlano);

                            loadedPlanInfos.add(planoTreino);
                        }
                        // The field and the adapter switch to the new list together. The adapter
                        // is told which plan is currently open, so it can mark it.
                        trainingPlanInfos = loadedPlanInfos;
                        CustomListViewTrainingPlanAdapter adapter = new CustomListViewTrainingPlanAdapter(
                                VirtualGymTrainingPlanHistoryActivity.this, getApplicationContext(), trainingPlanInfos, numSocio, VirtualGymTrainingPlanHistoryActivity.this);
                        adapter.setIdPlanoTreinoOpen(idPlanoTreinoToOpen);
                        listViewTrainPlan.setAdapter(adapter);
                    } else {
                        showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4),
                                getString(R.string.VirtualGymTrainingPlanHistoryActivity_5));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4),
                            getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
                }
            }

            // Covers transport errors and HTTP statuses outside 2xx. Unlike a bad status inside
            // the body, this path only shows the alert and does not attempt a token refresh.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4),
                        getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
            }
        });
    }

    private void importarAssets() {
        progressDialog = new ProgressDialog(VirtualGymTrainingPlanHistoryActivity.this);

        listViewTrainPlan = (ListView) findViewById(R.id.listViewTrainPlan);
    }

    // Mostrar um alerta a avisar o utilizador
    private void showAlertDialogMessage(String title, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(VirtualGymTrainingPlanHistoryActivity.this);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Flag 1 means a new token is available: a pending load is repeated and the marker cleared.
     * Any other flag clears the plan-list singleton and the stored password, then opens login with
     * CLEAR_TOP and finishes this screen.
     */
    @Override
    public void onTokenChange(Integer flagResultToken) {
        if (flagResultToken == 1) {

            if (requestToReload != null && requestToReload == 1) {
                getAllTrainingPlanInfo();
            }
            requestToReload = null;
        } else {
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance(); // Remover o singleton da Lista de Planos de Treino
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            // commit writes synchronously, so the password is gone before the login screen starts.
            prefs.edit().remove("password").commit(); // Remover a password do utilizador

            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }


}
