/*
 * Composes a subject and message and posts them as a notification, either to one recipient given
 * in the launching Intent's extras or to a list of members or employees stored in shared
 * preferences. onCreate binds the views through importarAssets and fills the recipient label, and
 * the chooser screen can replace that list through onActivityResult. sendNotification picks one of
 * three JSON POST paths based on typeOfRequest, and each path reads the server's reply the same
 * way. When the reply body carries a status outside 200–299, the path records a retry code in
 * requestToReload and asks AccessTokenUtilities for a new token. onTokenChange then either replays
 * the recorded request or logs the user out.
 */
package com.syrevan.EVOCHealthClub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.LayoutUtilities;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a TokenObserver only after a rejected reply, so onTokenChange is reached
 * only through that refresh path.
 */
public class VirtualGymNotificationSendNew extends Activity implements TokenObserver {

    private ScrollView scrollViewEditClients;
    private TextView textViewCharacterCount;
    private TextView textViewGestorCliente;
    private ImageView imageViewEdit;
    /**
     * Parsed from a string resource and used only in the character counter text.
     */
    int maxChar;
    private EditText editTextAssunto;
    private EditText editTextMensagem;
    private String assunto;
    private String funcParaSocio;
    private String cargoFuncionario;

    /**
     * Missing extras turn this into an empty string, and sendNotification adds it to the JSON only
     * when it is non-empty.
     */
    private String fk_idFuncionarioMensagensAssunto;

    private String numFuncLogado;

    /**
     * Whether numFuncDestino is null decides if the single-recipient request targets an employee
     * or a member.
     */
    private String numFuncRemetente;
    private String numFuncDestino;

    private String numSocioRemetente;
    private String nomeSocioRemetente;

    /**
     * nomeSocioDestino takes precedence over nicknameDestino for the label and the cancel dialog
     * title; the nickname is used only when the name is null.
     */
    private String numSocioDestino;
    private String nomeSocioDestino;
    private String nicknameDestino;

    /**
     * Stays an empty string in single-recipient mode and holds "CLIENT" or "EMPLOYEE" in bulk
     * mode; sendNotification dispatches on it.
     */
    private String typeOfRequest;
    /**
     * Shared by all three send paths. Each outcome dismisses it in its callback, except the
     * token-refresh path, which hands it to generateAccessToken.
     */
    private ProgressDialog progressDialog;

    /**
     * Recipient numbers decoded by Gson from the stored or returned JSON array.
     */
    private String[] textNumClientOrEmployee;
    /**
     * Recipients joined with "; ", e.g. ["12","34","56"] becomes "12; 34; 56". The bulk paths send
     * this as the destination field.
     */
    private String numOfSendNotifications;

    private Subject mAccessTokenUtilities;
    /**
     * Which request to replay after a token refresh: 1 single recipient, 2 multiple members, 3
     * multiple employees; null means none pending.
     */
    private Integer requestToReload = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_send_new);
        // Must be set before importarAssets runs, because the initial counter text there already
        // uses maxChar.
        maxChar = Integer.parseInt(this.getString(R.string.message_max_char));
        // Masking out the size bits and comparing with >= sends both large and extra-large screens
        // to landscape; every smaller size is locked to portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The same preferences file supplies the employee number, the access token and the bulk
        // recipient list throughout this class.
        SharedPreferences sharedPreferences = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        // Binds every view field, so it has to come before any use of editTextMensagem or
        // textViewGestorCliente below.
        importarAssets();

        // These defaults survive only in bulk mode. In the extras branch, getString can overwrite
        // them with null when a key is absent, and later null checks depend on that.
        typeOfRequest = "";
        numFuncLogado = "";
        numFuncRemetente = "";
        numFuncDestino = "";
        numSocioRemetente ="";
        numSocioDestino = "";
        nomeSocioDestino = "";
        nicknameDestino = "";
        nomeSocioRemetente = "";
        editTextMensagem.requestFocus();
        // get the intent object
        Bundle extras = getIntent().getExtras();
        // Extras mean a fixed single recipient; no extras means bulk mode driven by preferences.
        if (extras != null) {
            assunto = extras.getString("assunto");
            funcParaSocio = extras.getString("funcParaSocio");
            fk_idFuncionarioMensagensAssunto = extras.getString("fk_idFuncionarioMensagensAssunto");

            numSocioDestino = extras.getString("numSocioDestino");
            nomeSocioDestino = extras.getString("nomeSocioDestino");

            numFuncDestino = extras.getString("numFuncionarioDestino");
            nicknameDestino = extras.getString("nicknameDestino");


            numSocioRemetente = extras.getString("numSocioRemetente");
            nomeSocioRemetente = extras.getString("nomeSocioRemetente");

            numFuncLogado = sharedPreferences.getString("numFuncionario", "");
            numFuncRemetente = extras.getString("numFuncionarioRemetente");

            // Normalised so the length check in sendNotification can't fail on null.
            if (fk_idFuncionarioMensagensAssunto == null) {
                fk_idFuncionarioMensagensAssunto = "";
            }

            if(nomeSocioDestino == null){
                textViewGestorCliente.setText(getString(R.string.VirtualGymNotificationSendNew_1) + nicknameDestino);
            }else{
                textViewGestorCliente.setText(getString(R.string.VirtualGymNotificationSendNew_1) + nomeSocioDestino);
            }

            // The recipient is fixed here. The edit icon is hidden, and the chooser listener is
            // attached only in the bulk branch.
            imageViewEdit.setVisibility(View.GONE);
            // Pre-fills the subject by decoding the extra with LayoutUtilities; sending re-encodes
            // it with encodeToNonLossyAscii.
            editTextAssunto.setText(LayoutUtilities.decodeFromNonLossyAscii(assunto));



        }else{

            String output = "";
            Gson gson = new Gson(); // Or use new GsonBuilder().create();

            String jsonText = sharedPreferences.getString("arrayOfClientOrEmployee", null);
            // Gson returns null for a null string, so this array exists only if the list was
            // stored under "arrayOfClientOrEmployee".
            textNumClientOrEmployee = gson.fromJson(jsonText, String[].class);

            typeOfRequest = sharedPreferences.getString("TypeOfRequest", "");

            if(typeOfRequest.equals("CLIENT")){
                for(int i = 0; i < textNumClientOrEmployee.length; i ++){
                    output += textNumClientOrEmployee[i];

                    // Adds the separator after every element except the last. A one-element array
                    // gives no separator, e.g. ["7"] gives "7", and ["7","9"] gives "7; 9".
                    if(!(textNumClientOrEmployee.length == 1 || textNumClientOrEmployee.length == i+1)){
                        output += "; ";

                    }
                }
                numOfSendNotifications = output;
                // The format string receives the recipient count and the joined list, e.g. 2 and
                // "7; 9".
                textViewGestorCliente.setText(String.format(getString(R.string.VirtualGymNotificationSendNew_2), textNumClientOrEmployee.length, output));
            }else if(typeOfRequest.equals("EMPLOYEE")){
                for(int i = 0; i < textNumClientOrEmployee.length; i ++){
                    output += textNumClientOrEmployee[i];

                    if(!(textNumClientOrEmployee.length == 1 || textNumClientOrEmployee.length == i+1)){
                        output += "; ";

                    }
                }
                numOfSendNotifications = output;
                // Same join as the CLIENT branch, but shown with the employee wording resource.
                // Any other type leaves the label untouched.
                textViewGestorCliente.setText(String.format(getString(R.string.VirtualGymNotificationSendNew_3), textNumClientOrEmployee.length, output));
            }


            // Opens the chooser with request code 1006, passing the type and the JSON text read
            // here at creation. Later picks returned through onActivityResult don't change what
            // this captured jsonText holds.
            View.OnClickListener onClickListener = new View.OnClickListener() {

                public void onClick(View v) {

                    Intent intent = new Intent(VirtualGymNotificationSendNew.this, VirtualGymChooseForWhoSendNotification.class);
                    intent.putExtra("typeOfRequest", typeOfRequest);
                    intent.putExtra("jsonText", jsonText);
                    startActivityForResult(intent, 1006);
                }
            };

            // The icon and the recipient label both open the chooser.
            imageViewEdit.setOnClickListener(onClickListener);
            textViewGestorCliente.setOnClickListener(onClickListener);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        String output = "";

        // The list is replaced only when both the request code and the result code are 1006; any
        // other result, such as a plain back press, keeps the current recipients.
        if(requestCode == 1006){
            if(resultCode == 1006){
                try {
                    /*mostrar resultado*/
                    SharedPreferences sharedPreferences = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
                    // Every exception in this block is caught and ignored, so a missing Intent or
                    // extras leaves the screen as it was up to the failing step.
                    Bundle b = data.getExtras();
                    String jsonText = b.getString("jsonText");
                    Gson gson = new Gson(); // Or use new GsonBuilder().create();
                    textNumClientOrEmployee = gson.fromJson(jsonText, String[].class);

                    // The type is read again from preferences, not from the returned Intent.
                    typeOfRequest = sharedPreferences.getString("TypeOfRequest", "");

                    if (typeOfRequest.equals("CLIENT")) {
                        for (int i = 0; i < textNumClientOrEmployee.length; i++) {
                            output += textNumClientOrEmployee[i];

                            if (!(textNumClientOrEmployee.length == 1 || textNumClientOrEmployee.length == i + 1)) {
                                output += "; ";

                            }
                        }
                        numOfSendNotifications = output;
                        textViewGestorCliente.setText(String.format(getString(R.string.VirtualGymNotificationSendNew_2), textNumClientOrEmployee.length, output));
                    } else if (typeOfRequest.equals("EMPLOYEE")) {
                        for (int i = 0; i < textNumClientOrEmployee.length; i++) {
                            output += textNumClientOrEmployee[i];

                            if (!(textNumClientOrEmployee.length == 1 || textNumClientOrEmployee.length == i + 1)) {
                                output += "; ";

                            }
                        }
                        numOfSendNotifications = output;
                        textViewGestorCliente.setText(String.format(getString(R.string.VirtualGymNotificationSendNew_3), textNumClientOrEmployee.length, output));
                    }//else if to employee

                }catch (Exception e) {

                }


            }
        }

    }

    /**
     * Binds views and starts the counter at "0 | maxChar". The watcher rewrites it after each
     * edit, e.g. five typed characters show "5 | " followed by maxChar.
     */
    public void importarAssets() {

        textViewGestorCliente = (TextView)findViewById(R.id.textViewGestorCliente);
        textViewCharacterCount  = (TextView)findViewById(R.id.textViewCharacterCount);
        textViewCharacterCount.setText("0 | " + maxChar);
        //Editar clientes
        scrollViewEditClients = (ScrollView)findViewById(R.id.scrollViewEditClients);
        imageViewEdit = (ImageView)findViewById(R.id.imageViewEdit);
        editTextAssunto= (EditText)findViewById(R.id.editTextAssunto);

        editTextMensagem= (EditText)findViewById(R.id.editTextMensagem);

        // update the character counter as the message changes
        editTextMensagem.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Counts Java chars in the Editable, so characters outside the basic plane count
                // as two.
                textViewCharacterCount.setText(s.length() + " | " + maxChar);

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

    }

    /**
     * Asks for confirmation before leaving. Confirming finishes without setting a result, and
     * cancelling only closes the dialog.
     */
    public void cancelSend(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The plain title appears only when the extras supplied neither name. In bulk mode both
        // fields are empty strings, not null, so the last branch is taken with an empty name after
        // " - ".
        if(nicknameDestino == null  && nomeSocioDestino == null){
            builder.setTitle(R.string.VirtualGymNotificationSendNew_4);
        }else if(nomeSocioDestino == null){
            builder.setTitle(getString(R.string.VirtualGymNotificationSendNew_4) + " - " + nicknameDestino);
        }else{
            builder.setTitle(getString(R.string.VirtualGymNotificationSendNew_4) + " - " + nomeSocioDestino);
        }

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Non-cancelable, so the user has to press one of the two buttons.
        builder.setMessage(R.string.VirtualGymNotificationSendNew_5)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        VirtualGymNotificationSendNew.this.finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Ignores the View and delegates to the no-argument form, which onTokenChange also calls to
     * retry.
     */
    public void sendNotification(View view){
        sendNotification();
    }
    public void sendNotification(){
        // The bulk paths do their own validation, so the checks below apply only to
        // single-recipient mode.
        if(typeOfRequest.equals("CLIENT")){
            this.sendNotificationToMultipleClient();
        }else if(typeOfRequest.equals("EMPLOYEE")){
            this.sendNotificationToMultipleEmployee();
        }else {
            // The subject is checked before the message, and only one toast is shown.
            // Whitespace-only text has non-zero length and passes.
            if (editTextAssunto.getText().toString().length() == 0) {
                Toast.makeText(getBaseContext(), R.string.VirtualGymNotificationSendNew_6, Toast.LENGTH_SHORT).show();
            } else if (editTextMensagem.getText().toString().length() == 0) {
                Toast.makeText(getBaseContext(), R.string.VirtualGymNotificationSendNew_7, Toast.LENGTH_SHORT).show();
            } else {
                // Shown before the body is built, so every exit path below must dismiss it or hand
                // it on.
                progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymNotificationSendNew_8));
                StringEntity stringEntity = null;
                JSONObject paramsJSON = new JSONObject();
                try {
                    paramsJSON.put("assunto", LayoutUtilities.encodeToNonLossyAscii(editTextAssunto.getText().toString()));
                    paramsJSON.put("mensagem", LayoutUtilities.encodeToNonLossyAscii(editTextMensagem.getText().toString()));
                    if (fk_idFuncionarioMensagensAssunto.length() != 0) {
                        paramsJSON.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
                    }

                    // A non-null employee destination sends numFuncionarioDestino. Otherwise the
                    // member number goes as numSocioDestino, which can itself be null if that
                    // extra was absent. Both cases use the sender from the extras, not from
                    // preferences.
                    if (numFuncDestino != null) {
                        paramsJSON.put("numFuncionarioRemetente", numFuncRemetente);
                        paramsJSON.put("numFuncionarioDestino", numFuncDestino);
                    } else {


                        paramsJSON.put("numFuncionarioRemetente", numFuncRemetente);
                        paramsJSON.put("numSocioDestino", numSocioDestino);
                    }

                    // The body is sent as UTF-8, and the subject and message text has already
                    // passed through encodeToNonLossyAscii.
                    stringEntity = new StringEntity(paramsJSON.toString(), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
                    return;
                }

                SharedPreferences sharedPreferences = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
                // The stored token is copied into RestClient's static field before each post. If
                // none is stored, the literal "accessToken" is used.
                RestClient.currentToken = sharedPreferences.getString("accessToken", "accessToken");
                RestClient.postJson(VirtualGymNotificationSendNew.this, Constants.BASE_URL, "apiUsers.php?method=sendNotificationToClientOrEmployee", stringEntity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        String resultadoServidor = "";
                        try {
                            // If decoding fails, the text stays empty and both JSON parses below
                            // fail.
                            resultadoServidor = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {

                            JSONObject json = new JSONObject(resultadoServidor);
                            if (json.has("status")) {
                                // The HTTP call succeeded, but the body's own status field is
                                // outside 2xx, e.g. 401. This starts a token refresh with retry
                                // code 1 and returns, leaving the progress dialog with
                                // generateAccessToken.
                                if (json.getInt("status") < 200 || json.getInt("status") > 299) {

                                    //register observer
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymNotificationSendNew.this);
                                    requestToReload = 1;
                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationSendNew.this, getApplicationContext(), progressDialog);

                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        try {
                            JSONObject json = new JSONObject(resultadoServidor);
                            // The flag is read as a string and parsed. Zero means the server
                            // reports failure, any other integer means success, and a missing key
                            // throws JSONException, which leads to the generic error.
                            if (Integer.parseInt(json.getString("successSendNotificationToClientManager")) == 0) {
                                progressDialog.dismiss();
                                showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
                            } else {
                                progressDialog.dismiss();

                                Toast.makeText(getBaseContext(), R.string.VirtualGymNotificationSendNew_11, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent();
                                // Result code 1001 with an empty Intent is set only on success,
                                // right before this screen closes.
                                setResult(1001, intent);
                                VirtualGymNotificationSendNew.this.finish();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                        progressDialog.dismiss();
                        showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
                    }
                });
            }
        }

    }

    /**
     * Bulk send to members. The sender comes from the logged-in employee number in preferences,
     * and the destination is the joined list.
     */
    public void sendNotificationToMultipleClient() {

        SharedPreferences sharedPreferences = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);


        // Early returns keep the progress dialog from appearing when validation fails.
        if (editTextAssunto.getText().toString().length() == 0) {
            Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_6), Toast.LENGTH_SHORT).show();
            return;
        }

        if (editTextMensagem.getText().toString().length() == 0) {
            Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_7), Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymNotificationSendNew_8));
        StringEntity stringEntity = null;
        JSONObject paramsJSON = new JSONObject();
        try {
            paramsJSON.put("assunto", LayoutUtilities.encodeToNonLossyAscii(editTextAssunto.getText().toString()));

            paramsJSON.put("mensagem", LayoutUtilities.encodeToNonLossyAscii(editTextMensagem.getText().toString()));

            paramsJSON.put("numFuncionarioRemetente", sharedPreferences.getString("numFuncionario", ""));

            // The whole "; "-joined list goes in one field, e.g. "12; 34".
            paramsJSON.put("numSocioDestino", numOfSendNotifications);

            stringEntity = new StringEntity(paramsJSON.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences2 = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        RestClient.currentToken = sharedPreferences2.getString("accessToken", "accessToken");
        // Posts to the multiple-clients endpoint.
        RestClient.postJson(VirtualGymNotificationSendNew.this, Constants.BASE_URL, "apiUsers.php?method=sendNotificationToMultipleClients", stringEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String resultadoServidor = "";
                try {
                    resultadoServidor = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject json = new JSONObject(resultadoServidor);
                    if (json.has("status")) {
                        // Same refresh handling as the single path, but records code 2 so
                        // onTokenChange replays this method.
                        if (json.getInt("status") < 200 || json.getInt("status") > 299) {

                            //register observer
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymNotificationSendNew.this);
                            requestToReload = 2;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationSendNew.this, getApplicationContext(), progressDialog);

                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(resultadoServidor);
                    // The reply is read through the same success flag as the single-recipient
                    // path.
                    if (Integer.parseInt(json.getString("successSendNotificationToClientManager")) == 0) {
                        progressDialog.dismiss();
                        showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_11), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent();
                        setResult(1001, intent);
                        VirtualGymNotificationSendNew.this.finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
            }
        });

    }

    /**
     * Bulk send to employees. It mirrors the member path but puts the joined list in
     * numFuncionarioDestino.
     */
    public void sendNotificationToMultipleEmployee() {

        SharedPreferences sharedPreferences = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);


        if (editTextAssunto.getText().toString().length() == 0) {
            Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_6), Toast.LENGTH_SHORT).show();
            return;
        }

        if (editTextMensagem.getText().toString().length() == 0) {
            Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_7), Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymNotificationSendNew_8));
        StringEntity stringEntity = null;
        JSONObject paramsJSON = new JSONObject();
        try {
            paramsJSON.put("assunto", LayoutUtilities.encodeToNonLossyAscii(editTextAssunto.getText().toString()));

            paramsJSON.put("mensagem", LayoutUtilities.encodeToNonLossyAscii(editTextMensagem.getText().toString()));

            paramsJSON.put("numFuncionarioRemetente", sharedPreferences.getString("numFuncionario", ""));

            paramsJSON.put("numFuncionarioDestino", numOfSendNotifications);

            stringEntity = new StringEntity(paramsJSON.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences2 = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        RestClient.currentToken = sharedPreferences2.getString("accessToken", "accessToken");
        // Uses the same endpoint as the single-recipient path, with the joined list as the
        // employee destination.
        RestClient.postJson(VirtualGymNotificationSendNew.this, Constants.BASE_URL, "apiUsers.php?method=sendNotificationToClientOrEmployee", stringEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String resultadoServidor = "";
                try {
                    resultadoServidor = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject json = new JSONObject(resultadoServidor);
                    if (json.has("status")) {
                        if (json.getInt("status") < 200 || json.getInt("status") > 299) {

                            //register observer
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymNotificationSendNew.this);
                            // Code 3 makes onTokenChange replay this employee bulk send.
                            requestToReload = 3;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationSendNew.this, getApplicationContext(), progressDialog);

                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(resultadoServidor);
                    if (Integer.parseInt(json.getString("successSendNotificationToClientManager")) == 0) {
                        progressDialog.dismiss();
                        showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_11), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent();
                        setResult(1001, intent);
                        VirtualGymNotificationSendNew.this.finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
            }
        });

    }

    /**
     * Pressing OK also finishes the activity, unlike showAlertDialogMessage.
     */
    private void showAlertDialogMessageOk(String title, String message) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(
                VirtualGymNotificationSendNew.this);


        builder1.setTitle(title);
        builder1.setMessage(message);
        builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                VirtualGymNotificationSendNew.this.finish();
            }
        });

        builder1.setIcon(android.R.drawable.ic_dialog_info);
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * OK only closes the dialog, so every send error leaves the user on the compose screen to try
     * again.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(
                VirtualGymNotificationSendNew.this);


        builder1.setTitle(title);
        builder1.setMessage(message);
        builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder1.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * A value of 1 means a new token is available. Any other value is treated as a failed refresh
     * and logs the user out.
     */
    @Override
    public void onTokenChange(Integer tokenChange) {
        if(tokenChange == 1){
            // Each replay rebuilds its request, re-reading the current text fields and the token
            // stored in preferences.
            if(requestToReload != null) {
                if (requestToReload == 1) {
                    sendNotification();
                }
                if (requestToReload == 2) {
                    sendNotificationToMultipleClient();
                }
                if (requestToReload == 3) {
                    sendNotificationToMultipleEmployee();
                }
            }
            // Cleared after the replay so a later token change doesn't resend the same
            // notification.
            requestToReload = null;
        }else{

            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            // commit() writes synchronously, so the password is gone before the login screen
            // starts.
            getSharedPreferences("com.ovg_manager", MODE_PRIVATE).edit().remove("password").commit();
            //to guarantee that user is logged out
            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // Close all views before launching the login screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
