/*
 * Finishes a task through a web page shown in a WebView. onCreate sets up the WebView, reads
 * idTarefa and requests a fresh access token. Only when onTokenChange reports flag 1 is the page
 * URL built, from the base URL, numFuncionario, idTarefa, a fixed segment and the token, and then
 * loaded. The page reports its outcome through console messages, which open a non-cancelable
 * alert; its OK button may close the screen with result code 601 or 602. Back and up always close
 * with 602.
 */
package com.syrevan.EVOCHealthClub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

public class VirtualGymWebCloseTask extends AppCompatActivity implements TokenObserver
{
    WebView webView;

    SharedPreferences prefs;

    private Subject mAccessTokenUtilities;

    private ProgressDialog progressDialog;
    String idTarefa;

    public void importAssets() {

        // Shown at once. It is dismissed when a page finishes loading, or in onTokenChange when
        // the token request fails.
        progressDialog = ProgressDialog.show(VirtualGymWebCloseTask.this, "", getString(R.string.VirtualGymWebCloseTask_1));

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        WebView.setWebContentsDebuggingEnabled(true);
        webView.setBackgroundColor(Color.argb(0, 255, 255, 255));

        WebViewClient yourWebClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every link opens inside this WebView instead of being handed to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
            }
        };

        webView.setWebViewClient(yourWebClient);
        webView.setWebChromeClient(new WebChromeClient() {

            // The page reports its result as "code##message" on the console
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                try
                {
                    // For example, "1##Done" and "-1##..." close with refresh, "-2##Error" closes
                    // without refresh, and "0##Note" only shows the alert. A message with no "##"
                    // throws when reading index 1; the exception is caught and no alert appears.
                    String[] mensagem = consoleMessage.message().split("##");
                    String code = mensagem[0];
                    String msg = mensagem[1];
                    Boolean refresh = true;
                    Boolean close = false;
                    if(code.equals("-1") || code.equals("1") || code.equals("-2"))
                        close = true;
                    if(code.equals("-2"))
                        refresh = false;
                    showAlertDialogMessage(getString(R.string.warning),msg,close,refresh);
                }
                catch(Exception e){}

                return true;
            }
        });

        // onTokenChange reads these preferences, so they must be assigned before the token request
        // that onCreate starts after importAssets.
        prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);


    }

    public void initVars()
    {
        // Without extras, idTarefa stays null, and StringBuilder appends it to the URL as "null".
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            idTarefa = extras.getString("idTarefa");

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_close_task);

        importAssets();
        initVars();

        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getSupportActionBar().setTitle(R.string.VirtualGymWebCloseTask_2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AccessTokenUtilities.maxRequest = 0;
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        // The page loads only from onTokenChange with flag 1. With any other flag nothing loads,
        // and onTokenChange dismisses the progress dialog.
        mAccessTokenUtilities.registerObserver(this);
        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(this, this.getApplicationContext(), null);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();
        if (id == android.R.id.home) { // Para voltar atras na action bar
            this.finishAction(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        this.finishAction(false);
    }

    /**
     * refresh true sets result 601 and false sets 602, each with an empty Intent, before
     * finishing.
     */
    public void finishAction(Boolean refresh) {


        if(refresh)
            setResult(601, new Intent());
        else
            setResult(602, new Intent());

        finish();

    }

    private void showAlertDialogMessage(String title, String msg,Boolean endActivity,Boolean refresh) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(VirtualGymWebCloseTask.this);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        // Being non-cancelable means the dialog can only be left through OK, so the close decision
        // always runs.
        dialog.setCancelable(false);
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(endActivity)
                    finishAction(refresh);
            }
        });
        dialog.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alert = dialog.create();
        alert.show();
    }

    @Override
    public void onDestroy() {
        // Unregisters this activity from the token subject it joined in onCreate.
        if (mAccessTokenUtilities != null)
            mAccessTokenUtilities.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onTokenChange(Integer flagResultToken) {
        if (flagResultToken == 1) {
            // These defaults are used when no token or employee number has been stored.
            String token = prefs.getString("accessToken", "accessToken");
            String numFuncionario = prefs.getString("numFuncionario", "");


            StringBuilder url = new StringBuilder();
            url.append(Constants.BASE_URL);

            url.append("FinishTask/").append(numFuncionario).append("/").append(idTarefa).append("/").append("8").append("/").append(token);
            webView.loadUrl(url.toString());
        } else {
            progressDialog.dismiss();
        }
    }

}
