/*
 * Shows an exercise's evolution charts as web pages in a WebView, chosen through an options menu
 * and three period buttons. The first chart loads when the menu is built. Every chart request
 * composes a URL into urlFinal and then asks AccessTokenUtilities for a token. The page is loaded
 * only when onTokenChange reports success. Any other token result clears the stored session and
 * returns to the login screen.
 */
package com.syrevan.EVOCHealthClub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Spinner;

import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.EvolucaosPlanoTreino;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VirtualGymChartsEvolutionActivity extends AppCompatActivity implements TokenObserver {
    private Subject mAccessTokenUtilities;
    private ProgressDialog progressDialog;
    private String urlFinal;
    private Spinner spinnerChartOptions;
    private String nomeExercicio, idExercicio, numSocio, tipoPlanoTreino;
    private int idPlanoTreino;
    private int interval;
    private WebView webView;
    private Button bt_lastWeek, bt_lastMonth, bt_last2Month;
    private int currentIndex = 0;
    private ArrayList<EvolucaosPlanoTreino> allEvolutionsTypes;
    private ArrayList<String> allEvolutionsDesc;
    /**
     * finish() only schedules the close, so the extras and views below are still read even when
     * the shared plan list is empty.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart_evolutions);
        if(ListaPlanoTreino.getSingletonInstance().receberTamanho() == 0)
            this.finish();
        Bundle extras = getIntent().getExtras();
        nomeExercicio = extras.getString("nomeExercicio");
        idExercicio = extras.getString("idExe");
        numSocio = extras.getString("numSocio");
        tipoPlanoTreino = extras.getString("tipoPlanoTreino");
        // Bundle.getInt yields 0 when the extra is absent, and that 0 would then be sent as
        // id_planoTreino for the general chart.
        idPlanoTreino = extras.getInt("idPlanoTreino");
        webView = (WebView) findViewById(R.id.chartview);
        bt_lastWeek = (Button) findViewById(R.id.bt_lastWeek);
        bt_lastMonth = (Button) findViewById(R.id.bt_lastMonth);
        bt_last2Month = (Button) findViewById(R.id.bt_last2Month);
        spinnerChartOptions = (Spinner) findViewById(R.id.spinnerChartOptions);
        // The default interval of 7 matches the week button, so the first chart asks for the same
        // period as showLastWeek.
        interval = 7;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The evolution list and the first chart are set up here rather than in onCreate, so the first
     * page request starts when the menu is built.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.chart_top_menu, menu);
            this.allEvolutionsTypes = new ArrayList<>();
            // The plan type picks which entry of getEvolucoesPlanoTreino() to use: index 1 for the
            // functional plan, 3 for the musculação plan and 2 for every other type.
            if(tipoPlanoTreino.equals("TREINO FUNCIONAL"))
                this.allEvolutionsTypes = ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino().get(1);
            else if(tipoPlanoTreino.equals("MUSCULA\u00c7\u00c3O")) {
                this.allEvolutionsTypes = ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino().get(3);
            }
            else
                this.allEvolutionsTypes = ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino().get(2);

            currentIndex = 0;
            // With an empty list the title stays unset, no chart loads and the period buttons keep
            // their layout visibility.
            if(allEvolutionsTypes.size() >= 1) {
                EvolucaosPlanoTreino evo = allEvolutionsTypes.get(currentIndex);
                getSupportActionBar().setTitle(evo.descricaoEvolucao);
                bt_lastWeek.setVisibility(View.VISIBLE);
                bt_lastMonth.setVisibility(View.VISIBLE);
                bt_last2Month.setVisibility(View.VISIBLE);
                getChartsData(evo.chartIndex, "new", evo.idRelacaoEvolucaoGruposTreino, evo.descricaoEvolucao, evo.abreviatura);
            }

            // Each added item's id equals its list index, which is what lets onOptionsItemSelected
            // use the item id directly as currentIndex.
            int i = 0;
            for (EvolucaosPlanoTreino s : allEvolutionsTypes){
                menu.add(0,i,0,s.descricaoEvolucao);
                i++;
            }
            return true;
    }



    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home check must come before the index handling, because the home id is not a list
        // position.
        if(id == android.R.id.home)
            finish();
        else {

            this.currentIndex = id;

            // ids beyond the evolution list show the general chart
            if (allEvolutionsTypes.size() - 1 < id) {
                // The period buttons are hidden because currentIndex no longer points into
                // allEvolutionsTypes, and their handlers read
                // allEvolutionsTypes.get(currentIndex).
                bt_lastWeek.setVisibility(View.GONE);
                bt_lastMonth.setVisibility(View.GONE);
                bt_last2Month.setVisibility(View.GONE);
                getChartsData(Constants.URL_GERAL_CHARTS, "geral", 0, "", "");
                return true;
            }
            EvolucaosPlanoTreino evo = allEvolutionsTypes.get(currentIndex);
            getSupportActionBar().setTitle(evo.descricaoEvolucao);
            bt_lastWeek.setVisibility(View.VISIBLE);
            bt_lastMonth.setVisibility(View.VISIBLE);
            bt_last2Month.setVisibility(View.VISIBLE);
            getChartsData(evo.chartIndex, "new", evo.idRelacaoEvolucaoGruposTreino, evo.descricaoEvolucao, evo.abreviatura);
        }
        return true;
    }


    /**
     * newOld is either "geral", meaning url is used as given, or "new", meaning url is a path
     * appended to BASE_URL and the value "new" is also sent as the attribute parameter. The
     * attribute argument is sent as the id parameter.
     */
    public void getChartsData(String url, String newOld, int attribute, String desc, String unidade) {
        String url_all;

        if(!newOld.equals("geral")){
            url = Constants.BASE_URL + url;
        }

        // The size bits are ordered from small to xlarge, so >= LARGE covers both large and xlarge
        // screens. For example, a normal phone falls through to widthC=540 and heightC=235.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            url_all = url
                    + "?width=" + 0
                    + "&height=" + 0
                    + "&widthC=" + 1005
                    + "&heightC=" + 425;
        } else {
            url_all = url
                    + "?width=" + 0
                    + "&height=" + 0
                    + "&widthC=" + 540
                    + "&heightC=" + 235;
        }


        if(!newOld.equals("geral")) {
            // desc and unidade are the only values passed through Uri.encode, so spaces or '&' in
            // a description cannot split the query string.
            this.urlFinal = url_all + "&numSocio=" + numSocio + "&idExe=" + idExercicio + "&interval=" + interval + "&attribute=" + newOld + "&id=" + attribute + "&desc=" + Uri.encode(desc) + "&unidade=" + Uri.encode(unidade);
        }
        else {
            // The general chart sends only the member number and the plan id, with no interval, so
            // the period buttons would have no effect on it.
            this.urlFinal = url_all + "&numSocio=" + numSocio + "&id_planoTreino=" + idPlanoTreino;
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // the page is loaded once the access token is available (see onTokenChange)
        AccessTokenUtilities.maxRequest = 0;
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(this);
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(this, getApplicationContext(), progressDialog);

        webView.setWebViewClient(new WebViewClient() {

            // The dialog is dismissed only after the page has finished loading, not when the load
            // starts.
            public void onPageFinished(WebView view, String url) {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });


    }

    /**
     * The spinner itself stays out of sight in practice; this handler opens its list by simulating
     * a click on it.
     */
    public void openChartsOptionsListView(View view) {
       spinnerChartOptions.performClick();
    }

    public void showLastWeek(View view) {
        // The selected period button is shown in grey (155,155,155) and the other two in black.
        // The interval is then set before getChartsData reads it into the URL.
        bt_lastWeek.setBackgroundColor(Color.rgb(155, 155, 155));
        bt_lastMonth.setBackgroundColor(Color.rgb(0, 0, 0));
        bt_last2Month.setBackgroundColor(Color.rgb(0, 0, 0));
        interval = 7;
        getChartsData(allEvolutionsTypes.get(currentIndex).chartIndex, "new", allEvolutionsTypes.get(currentIndex).idRelacaoEvolucaoGruposTreino, allEvolutionsTypes.get(currentIndex).descricaoEvolucao, allEvolutionsTypes.get(currentIndex).abreviatura);
    }

    public void showLastMonth(View view) {
        bt_lastWeek.setBackgroundColor(Color.rgb(0, 0, 0));
        bt_lastMonth.setBackgroundColor(Color.rgb(155, 155, 155));
        bt_last2Month.setBackgroundColor(Color.rgb(0, 0, 0));
        interval = 30;
        getChartsData(allEvolutionsTypes.get(currentIndex).chartIndex, "new", allEvolutionsTypes.get(currentIndex).idRelacaoEvolucaoGruposTreino, allEvolutionsTypes.get(currentIndex).descricaoEvolucao, allEvolutionsTypes.get(currentIndex).abreviatura);
    }

    public void showLast2Month(View view) {
        bt_lastWeek.setBackgroundColor(Color.rgb(0, 0, 0));
        bt_lastMonth.setBackgroundColor(Color.rgb(0, 0, 0));
        bt_last2Month.setBackgroundColor(Color.rgb(155, 155, 155));
        interval = 60;
        getChartsData(allEvolutionsTypes.get(currentIndex).chartIndex, "new", allEvolutionsTypes.get(currentIndex).idRelacaoEvolucaoGruposTreino, allEvolutionsTypes.get(currentIndex).descricaoEvolucao, allEvolutionsTypes.get(currentIndex).abreviatura);
    }

    @Override
    public void onDestroy() {
        // The null check covers an activity that is destroyed before any chart request has
        // registered it as an observer.
        if (mAccessTokenUtilities != null)
            mAccessTokenUtilities.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onTokenChange(Integer value) {
        // Only the value 1 counts as a usable token; every other value takes the logout path.
        if (value == 1) {
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            final Map headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            // If no token has been saved, the literal "accessToken" is sent as the bearer value.
            String accessToken = prefs.getString("accessToken", "accessToken");
            headers.put("Authorization", "Bearer " + accessToken);

                // Posting to the WebView runs loadUrl on the view's own thread. urlFinal is read
                // when the Runnable runs, so the most recently composed chart URL is loaded.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(urlFinal, headers);
                        Log.d("TESTE2", "RESTCLIENT -> " + urlFinal);
                    }
                });

        } else {
            // The shared plan list and the saved password and title are cleared before leaving.
            // FLAG_ACTIVITY_CLEAR_TOP then drops any copy of the login screen's activities above
            // it in the back stack.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            prefs.edit().remove("password").apply();
            prefs.edit().remove("mTitle").apply();
            Intent myIntent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.finish();
            startActivity(myIntent);
        }
    }

}
