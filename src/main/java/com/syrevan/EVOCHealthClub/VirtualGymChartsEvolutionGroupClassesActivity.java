/*
 * Shows a group class's reservation history as a chart in a WebView, limited by a start and end
 * date that the user picks from the class's recorded activity dates. onCreate reads the class id
 * from the intent and fetches the list of dates over RestClient. Once dates arrive, default bounds
 * are chosen and the chart request starts. Both the date fetch and the chart load go through
 * AccessTokenUtilities: the activity registers as a TokenObserver, records in requestToReload
 * which request is waiting, and onTokenChange either replays that request with a fresh token or
 * sends the user back to login. The chosen dates live in the date buttons' own text, and later
 * steps split them back out.
 */
package com.syrevan.EVOCHealthClub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymChartsEvolutionGroupClassesActivity extends Activity implements TokenObserver {


    private Button bt_dataInicio, bt_dataFim;
    private WebView chartview;
    private Spinner spinnerChartOptions;
    /**
     * Date strings in dd-MM-yyyy form, as parsed below, kept in the order the server returns them.
     * Index 0 becomes the default end date, and the same list backs both date-picker dialogs.
     */
    private ArrayList<String> historicoAulas;
    /**
     * urlFinal is the chart address built by makeHTTPRequest; it is only loaded later, in
     * onTokenChange, once a token has been produced.
     */
    private String fk_idFuncionariosAtividadesGrupo, horas, dia_semana, nome, urlFinal;
    private int interval;
    //Token
    private Subject mAccessTokenUtilities;
    /**
     * Marks which request is waiting for a new token: 1 replays the history fetch, 2 loads the
     * chart URL, and null means nothing is pending.
     */
    private Integer requestToReload = null;
    /**
     * A single dialog reference shared by both requests. Each request replaces it, the success,
     * failure and page-finished callbacks dismiss whichever dialog is current, and it is also
     * handed to generateAccessToken.
     */
    private ProgressDialog progressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart_evolutions_groupclasses_assiduity);

        Bundle extras = getIntent().getExtras();
        // A null getExtras() would throw here, so the launching intent has to carry these extras.
        // Of these, only the class id is sent in requests.
        fk_idFuncionariosAtividadesGrupo = extras.getString("fk_idFuncionariosAtividadesGrupo");
        horas = extras.getString("horas");
        nome = extras.getString("nome");
        dia_semana = extras.getString("dia_semana");

        bt_dataInicio = (Button) findViewById(R.id.bt_dataInicio);
        bt_dataFim = (Button) findViewById(R.id.bt_dataFim);
        chartview = (WebView) findViewById(R.id.chartview);

        getAllGroupClassesFromId();
    }


    private void getAllGroupClassesFromId() {
        this.progressDialog = ProgressDialog.show(this, "", "A carregar detalhes...");
        RequestParams params = new RequestParams();
        // Each call starts a fresh list, so a retry from the failure dialog or a token replay
        // never appends duplicates to earlier results.
        this.historicoAulas = new ArrayList<String>();
        params.put("fk_idFuncionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);

        //Token
        //Obter o token de acesso
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        // The stored token is placed on the shared RestClient before the call. When none is
        // stored, the literal key name is used as the fallback value.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        //Fim token

        RestClient.get("apiGroupClasses.php?method=getHistoricOfReservationsByGroupClass", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String temp = "";
                try {
                    // If decoding fails, temp stays empty and new JSONObject throws in both try
                    // blocks below. The second catch then dismisses the dialog and leaves the
                    // screen without data.
                    temp = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(temp);
                    if (jsonObject.has("status")) {
                        // Any body status outside 200–299 is treated as a token problem. The
                        // activity subscribes for token changes, marks request 1 as pending and
                        // returns, so the list is reloaded from onTokenChange instead of being
                        // parsed here.
                        if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            //Token
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymChartsEvolutionGroupClassesActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymChartsEvolutionGroupClassesActivity.this, getApplicationContext(), progressDialog);

                            return;
                            //Fim token
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // The success flag arrives as a string and is parsed to an int. A value of 0
                    // means the class has no history, so the date buttons are hidden and no chart
                    // is requested.
                    String sucessoStr = new JSONObject(temp).getString("successGetHistoricOfReservationsByGroupClass");
                    int sucesso = Integer.parseInt(sucessoStr);
                    if (sucesso == 0) {
                        progressDialog.dismiss();
                        Toast.makeText(VirtualGymChartsEvolutionGroupClassesActivity.this, R.string.VirtualGymChartsEvolutionGroupClassesActivity_1, Toast.LENGTH_LONG).show();
                        bt_dataInicio.setVisibility(View.INVISIBLE);
                        bt_dataFim.setVisibility(View.INVISIBLE);
                    } else {
                        JSONArray jsonArray = new JSONObject(temp).getJSONArray("getHistoricOfReservationsByGroupClass");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json_data = jsonArray.getJSONObject(i);
                            historicoAulas.add(json_data.getString("data_atividade"));
                        }
                        progressDialog.dismiss();

                        // If the flag is nonzero but the array is empty, no default dates are set
                        // and the buttons keep their layout text.
                        if (historicoAulas.size() > 0) {
                            chooseDefaultDates();
                        }
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymChartsEvolutionGroupClassesActivity.this);
                builder.setTitle(R.string.warning);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                // The dialog cannot be cancelled, so the user must choose: yes reruns the whole
                // history fetch, and no closes the activity.
                builder.setMessage(R.string.no_comunication_message_try_again).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getAllGroupClassesFromId();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        VirtualGymChartsEvolutionGroupClassesActivity.this.finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Sets both bounds to the first history entry, then moves the start bound along the list while
     * entries share the first entry's month and year, stopping at the first entry from another
     * month. For example, if entries 0–2 fall in one month and entry 3 in an earlier one, the end
     * shows entry 0 and the start shows entry 2. Parse errors are swallowed, and the chart is
     * still requested with whatever the buttons show.
     */
    public void chooseDefaultDates() {

        bt_dataFim.setText(String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_2), historicoAulas.get(0)));
        bt_dataInicio.setText(String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_3), historicoAulas.get(0)));

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            SimpleDateFormat sdf2 = new SimpleDateFormat("MM-yyyy");
            // The date is read back from the button text as the part after the first ": ", so the
            // format strings must render as a label, ": ", then the date.
            Date d = sdf.parse(bt_dataFim.getText().toString().split(": ")[1]);
            String finalMonth = sdf2.format(d);

            for (int i = 0; i < historicoAulas.size(); i++) {
                d = sdf.parse(historicoAulas.get(i));
                String currentMonth = sdf2.format(d);
                if (!currentMonth.equals(finalMonth))
                    break;
                bt_dataInicio.setText(String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_3), historicoAulas.get(i)));
            }
        } catch (Exception e) {
        }

        makeHTTPRequest();
    }

    /**
     * Takes a View so it can serve as a click handler. Picking an item rewrites the start button's
     * text, and the chart is requested only if checkDatasValidas accepts the new pair; a rejected
     * pick still leaves the new text on the button.
     */
    public void chooseDataInicio(View v) {

        if (this.historicoAulas.size() == 0) {
            Toast.makeText(this, getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_1), Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.VirtualGymChartsEvolutionGroupClassesActivity_4);
        builder.setItems(this.historicoAulas.toArray(new CharSequence[this.historicoAulas.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                bt_dataInicio.setText(String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_3), historicoAulas.get(which)));
                if (checkDatasValidas()) {
                    makeHTTPRequest();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Works like chooseDataInicio but for the end bound, with its own title and format string. The
     * same validation gates the chart request.
     */
    public void chooseDataFim(View v) {

        if (this.historicoAulas.size() == 0) {
            Toast.makeText(this, getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_1), Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.VirtualGymChartsEvolutionGroupClassesActivity_5);
        builder.setItems(this.historicoAulas.toArray(new CharSequence[this.historicoAulas.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                bt_dataFim.setText(String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_2), historicoAulas.get(which)));
                if (checkDatasValidas()) {
                    makeHTTPRequest();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Reads both dates back from the button texts. A text containing the
     * VirtualGymChartsEvolutionGroupClassesActivity_8 string counts as not yet chosen and is
     * rejected, with the end bound checked first. Equal dates pass because Date.after is strict,
     * while a start after the end or any parse error returns false.
     */
    public boolean checkDatasValidas() {
        String dateStart = bt_dataInicio.getText().toString().split(": ")[1];
        String dateStop = bt_dataFim.getText().toString().split(": ")[1];
        if (dateStop.contains(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_8))) {
            Toast.makeText(this, R.string.VirtualGymChartsEvolutionGroupClassesActivity_6, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (dateStart.contains(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_8))) {
            Toast.makeText(this, R.string.VirtualGymChartsEvolutionGroupClassesActivity_7, Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            Date d1 = simpleDateFormat.parse(dateStart);
            Date d2 = simpleDateFormat.parse(dateStop);
            if (d1.after(d2)) {
                Toast.makeText(this, R.string.VirtualGymChartsEvolutionGroupClassesActivity_9, Toast.LENGTH_LONG).show();
                return false;
            } else {
                return true;
            }

        } catch (Exception e) {
        }
        return false;
    }

    private void makeHTTPRequest() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_10));

        String url = Constants.URL_GROUP_CLASSES_HISTORY_CHARTS;

        Log.d("TESTE2", "RESTCLIENT -> " + url);


        String dateStart = bt_dataInicio.getText().toString().split(": ")[1];
        String dateStop = bt_dataFim.getText().toString().split(": ")[1];

        // The class id and both dd-MM-yyyy dates from the buttons are appended to the query as
        // plain text.
        url = url + "?fk_idFuncionariosAtividadesGrupo=" + this.fk_idFuncionariosAtividadesGrupo;
        url = url + "&data_inicio=" + dateStart;
        urlFinal = url + "&data_fim=" + dateStop;

        // Webview settings and "prepare" load

        chartview.getSettings().setDomStorageEnabled(true);
        chartview.getSettings().setJavaScriptEnabled(true);
        chartview.getSettings().setBuiltInZoomControls(true);

        AccessTokenUtilities.maxRequest = 0;

        //Token
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(this);
        // The chart is not loaded here. Marking request 2 as pending and asking for a token defers
        // loadUrl to onTokenChange, which adds the Bearer header.
        requestToReload = 2;
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(this, getApplicationContext(), progressDialog);
        //Fim Token

        // Registering client to detect page load end
        chartview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unsubscribes from the shared token singleton so it stops calling back into a destroyed
        // activity. The reference is null when no token request was ever made.
        if (mAccessTokenUtilities != null)
            mAccessTokenUtilities.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onTokenChange(Integer state) {
        // A state of 1 means a token is available; any other value is handled as a failed session.
        if (state == 1) {
            // Repeat the request that was waiting for a new token
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getAllGroupClassesFromId();
                }
                if (requestToReload == 2) {
                    // The header is built from the token stored in preferences, read when the
                    // callback runs rather than when the URL was built.
                    final SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
                    final Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", "Bearer " + prefs.getString("accessToken", "accessToken"));
                    // Posting queues the load on the WebView's own thread, where WebView calls
                    // have to run.
                    chartview.post(new Runnable() {
                        @Override
                        public void run() {
                            chartview.loadUrl(urlFinal, headers);
                        }
                    });
                }
            }
            // Cleared after a replay so that a later token change does not repeat the same
            // request.
            requestToReload = null;
        } else {
            // The token could not be obtained, so the cached training-plan singleton and the saved
            // password are cleared. CLEAR_TOP then returns to the login activity, removing any
            // activities above it if it is already in the stack, before this one finishes.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            //eliminar a password
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            prefs.edit().remove("password").commit();

            //voltar para a atividade de login
            Intent i = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }
}
