package com.syrevan.EVOCHealthClub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Mostra uma página do servidor numa WebView: as respostas de uma tarefa fechada (extra
 * idTarefas, com o título em customBarName) ou um questionário de um cliente (extras numSocio,
 * fk_idTipoQuestionario e, para editar, idQuestionarios; edit 0 cria um novo a partir do antigo).
 * A página é pedida com o token renovado no cabeçalho Authorization.
 */
public class GenericWebView extends AppCompatActivity implements TokenObserver {

    private WebView webView;
    private String urlFinal;
    private ProgressDialog progressDialog;
    private Subject mAccessTokenUtilities;
    /** 1 carrega a página depois de renovar o token; null quando nada espera. */
    private Integer requestToReload = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_web_view);
        webView = (WebView) findViewById(R.id.webViewGeneric);

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        if (extras.containsKey("idTarefas")) {
            urlFinal = Constants.BASE_URL + "inquiries/taskAnswersMobile.php?idTarefas=" + extras.getString("idTarefas");
            setTitle(getString(extras.getInt("customBarName", R.string.check_responses)));
        } else {
            urlFinal = Constants.BASE_URL + "inquiries/inquiryMobile.php?numSocio=" + extras.getString("numSocio")
                    + "&fk_idTipoQuestionario=" + extras.getString("fk_idTipoQuestionario")
                    + "&numFuncionario=" + prefs.getString("numFuncionario", "");
            // Sem idQuestionarios é um questionário novo; com ele edita-se (edit 1, por omissão) ou
            // cria-se um novo a partir do antigo (edit 0).
            if (extras.getString("idQuestionarios") != null) {
                urlFinal += "&idQuestionarios=" + extras.getString("idQuestionarios") + "&edit=" + extras.getInt("edit", 1);
            }
            setTitle(R.string.GenericWebView_1);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });

        progressDialog = ProgressDialog.show(this, "", getString(R.string.wait_please_label));

        // A página só é pedida depois de um token novo, como nos gráficos.
        AccessTokenUtilities.maxRequest = 0;
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(this);
        requestToReload = 1;
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(this, getApplicationContext(), progressDialog);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (mAccessTokenUtilities != null)
            mAccessTokenUtilities.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onTokenChange(Integer state) {
        if (state == 1) {
            if (requestToReload != null && requestToReload == 1) {
                SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
                final Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + prefs.getString("accessToken", "accessToken"));
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(urlFinal, headers);
                    }
                });
            }
            requestToReload = null;
        } else {
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            prefs.edit().remove("password").commit();

            Intent i = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }
}
