/*
 * Logs an employee in by posting the credentials as JSON and, on success, saving the returned
 * token, profile and active module ids to the "com.ovg_manager" preferences. It then requests the
 * gyms for the employee's role and number, stores them, and either shows an update prompt or opens
 * MainActivity. The creating activity must implement LoginClass, because every failure path
 * (network, JSON parse, missing profile, gym request) reports through loginError. Values parsed
 * from the first response feed the second request and the final version check. The static
 * newInquiry flag and the statics in LayoutUtilities and ConstantsNew are set as side effects for
 * other screens.
 */
package com.syrevan.EVOCHealthClub.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.MainActivity;
import com.syrevan.EVOCHealthClub.R;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtilities {

    /**
     * Callback the hosting activity implements; called on each failure path so the activity can
     * react, while this class may also show its own dialog.
     */
    public interface LoginClass{
        void loginError();
    }

    Activity activity;
    LoginClass loginClass;
    private String errorMsg;
    private String messageToRead;
    private String errorTitle;
    private ArrayList<String> arrayModulos;
    /**
     * Stays empty when no row carries "cod_cargo"; the gyms request then sends the role
     * description instead.
     */
    private String cod_cargo = "";

    // Variáveis de armazenamento de resultados
    private String numFuncionario;
    private String nickname, cargo, dataNascimento, numeroTelemovel, nome, email;
    /**
     * Installed versionCode and server minimum; with no "versaoMinima" both stay 0, and since 0 <
     * 0 is false the app starts normally.
     */
    private int version = 0, minVersion = 0;

    /**
     * Static so other classes can read it after login; this class only ever sets it to true, never
     * back to false.
     */
    public static boolean newInquiry = false;

    public LoginUtilities(Activity activity) {
        this.activity = activity;
        // The cast throws ClassCastException unless the activity implements LoginClass, so only
        // such activities can build this helper.
        loginClass = (LoginClass) activity;
        arrayModulos = new ArrayList<>();
    }

    public void loginEmployee(final String username, final String password, String messageToRead) throws JSONException {
        // Resets AccessTokenUtilities.maxRequest to zero before each login attempt.
        AccessTokenUtilities.maxRequest = 0;
        // Both are cleared so a title or message left from an earlier attempt on this instance
        // doesn't decide the outcome of this one.
        errorTitle = null;
        errorMsg = null;
        this.messageToRead = messageToRead;

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("username", username);
        jsonParams.put("password", password);
        jsonParams.put("typeOS", 8);
        jsonParams.put("appNameID",activity.getPackageName());
        StringEntity entity = new StringEntity(jsonParams.toString(),
                "UTF-8");


        // Asynchronous: the handlers run later, so this method returns before the login result is
        // known.
        RestClient.postJson(activity, Constants.BASE_URL, "apiUsers.php?method=loginUserEmployee",entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String strResponse = "";

                try {
                    // If decoding fails strResponse stays "", every JSONObject built from it
                    // throws, and the catch below reports a login error.
                    strResponse = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                final SharedPreferences preferences = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
                try {
                    // The token is saved before the success flag is read, so any response with
                    // "token" stores it; a missing token only prints the stack trace.
                    preferences.edit().putString("accessToken", new JSONObject(strResponse).getString("token")).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {

                    // A failed login that carries both "message" and "newPackageName" shows a
                    // dialog pointing at that package and returns without calling loginError.
                    if(new JSONObject(strResponse).getInt("successLoginUserEmployee")==0){
                        if(new JSONObject(strResponse).has("message") && new JSONObject(strResponse).has("newPackageName")){
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                            alertDialogBuilder.setTitle(R.string.warning);

                            alertDialogBuilder.setMessage(new JSONObject(strResponse).getString("message"));
                            final String finalStringResponse = strResponse;
                            alertDialogBuilder.setPositiveButton(R.string.open_label, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    Intent intent;
                                    String marketUrl = null;

                                    try {
                                        // Tries the Play Store app URI first; if starting it
                                        // throws, for example because nothing handles "market:",
                                        // it opens the web URL instead.
                                        marketUrl = "market://details?id=" + new JSONObject(finalStringResponse).getString("newPackageName");
                                        intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(marketUrl));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                        activity.startActivity(intent);
                                    }catch (Exception e){
                                        try {
                                            marketUrl = "https://play.google.com/store/apps/details?id=" + new JSONObject(finalStringResponse).getString("newPackageName");
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                        intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(marketUrl));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                        activity.startActivity(intent);
                                    }
                                    dialog.dismiss();
                                }
                            });

                            // Not cancelable, so the open button is the only way out of the
                            // dialog.
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.show();
                            return;
                        }
                    }

                    // A JSON null, which getString returns as the text "null", counts as a new
                    // inquiry, as does 1; any other value leaves the flag as it was.
                    if(new JSONObject(strResponse).has("newInquiry")){
                        if(new JSONObject(strResponse).getString("newInquiry").equals("null")){
                            newInquiry = true;
                        }else{
                            if(new JSONObject(strResponse).getInt("newInquiry")==1) {
                                newInquiry = true;
                            }
                        }
                    }

                    if(new JSONObject(strResponse).has("versaoMinima")){
                        try{
                            // A non-numeric value throws NumberFormatException and is ignored, so
                            // the installed version is then never read; e.g. "42" with versionCode
                            // 40 gives 40 < 42 and the update prompt later.
                            minVersion = Integer.parseInt(new JSONObject(strResponse).getString("versaoMinima"));
                            try {
                                PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                                version = pinfo.versionCode;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }catch (NumberFormatException e){ }
                    }

                    if(new JSONObject(strResponse).has("languageProduction")){
                        // Kept in a static field so other classes see it; when the key is absent
                        // the previous value stays.
                        LayoutUtilities.languageProduction = new JSONObject(strResponse).getInt("languageProduction");
                    }

                    if(new JSONObject(strResponse).has("canUpdateClubPreDefinedPlans")){
                        ConstantsNew.canUpdateClubPreDefinedPlans = new JSONObject(strResponse).getBoolean("canUpdateClubPreDefinedPlans");
                    }

                    // A missing "loginUserEmployee" array throws JSONException and takes the error
                    // path below.
                    JSONArray data = new JSONObject(strResponse).getJSONArray("loginUserEmployee");


                    // Each row overwrites the fields, so with several rows the last one wins; with
                    // an empty array they stay as they were and the null checks below decide.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject obj = data.getJSONObject(i);
                        numFuncionario = obj.getString("numFuncionario");
                        nickname = obj.getString("nickname");
                        cargo = obj.getString("descricao");
                        if(obj.has("cod_cargo")) {
                            cod_cargo = obj.getString("cod_cargo");
                        }
                        email = obj.getString("email");
                        dataNascimento = obj.getString("dataDeNascimentoCompleta");
                        numeroTelemovel = obj.getString("numeroTelemovel");
                        nome = obj.getString("nome");
                        //Descartar o registration_id local caso já não corresponda ao do servidor
                        SharedPreferences.Editor editor = preferences.edit();
                        String registration_id = preferences.getString("registration_id","");
                        // getString throws when "gcm_reg_id" is absent, which sends the whole
                        // login to the error branch.
                        if(!registration_id.equals(obj.getString("gcm_reg_id"))){
                            editor.remove("registration_id").apply();
                        }
                    }

                    data = new JSONObject(strResponse).getJSONArray("getModulesOfGym");
                    // Cleared first so repeated logins on the same instance don't pile up ids;
                    // only rows with active equal to "1" are kept.
                    arrayModulos.clear();

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject obj = data.getJSONObject(i);
                        if(obj.getString("active").equals("1")){
                            arrayModulos.add(obj.getString("idModulos"));
                        }
                    }

                    Gson gson = new Gson();
                    String jsonCurProduct = gson.toJson(arrayModulos);
                    // Saved as a Gson array string, for example ["3","7"]; commit writes
                    // synchronously before the gyms request reads anything.
                    preferences.edit().putString("arrayModulos",jsonCurProduct).commit();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Setting errorTitle also makes the else-if branch below run, which replaces
                    // this message with R.string.LoginUtilities_1 before the dialog is shown.
                    errorTitle = "Erro no login";
                    preferences.edit().remove("password").apply();
                    errorMsg = "A tua identificação está incorreta.\nPor favor, tenta novamente.";
                    loginClass.loginError();
                }

                // Success needs no parse error plus an employee number and nickname taken from the
                // array.
                if(errorTitle == null && numFuncionario != null && nickname != null){
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("username", username);
                    editor.putString("password", password);
                    editor.putString("numFuncionario",numFuncionario);
                    editor.putString("nickname",nickname);
                    // Emptied here and filled with the first gym once the gyms response arrives.
                    editor.putString("ginasioActual", "");
                    editor.putString("cargo",cargo);
                    editor.putString("cod_cargo",cod_cargo);
                    editor.putString("email",email);
                    editor.putString("nome",nome);
                    editor.putString("numeroTelemovel",numeroTelemovel);
                    editor.putString("dataNascimentoCompleta",dataNascimento);
                    editor.commit();
                    RequestParams rp = new RequestParams();
                    rp.put("method", "getAllGymsOfEmployees");
                    // Role sent is cod_cargo when present, otherwise the role description.
                    if(cod_cargo.equals("")) {
                        rp.put("role", cargo);
                    }else{
                        rp.put("role", cod_cargo);
                    }
                    rp.put("numFuncionario",numFuncionario);

                    AsyncHttpClient client = new AsyncHttpClient();
                    // Reads the token saved above; if none was saved the default text
                    // "accessToken" is sent as the bearer value.
                    client.addHeader("Authorization","Bearer " + activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken"));
                    client.addHeader("Content-type", "application/json");
                    // The old gym list is removed before the request, so a failed request leaves
                    // no previous list behind.
                    editor.remove("listOfGyms").commit();
                    client.get(Constants.BASE_URL + "apiUsers.php", rp, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            String strResponse = "";

                            try {
                                strResponse = new String(responseBody, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            try {
                                JSONArray data = new JSONObject(strResponse).getJSONArray("getAllGymsOfEmployees");
                                StringBuilder gymsStringBuilder = new StringBuilder();
                                SharedPreferences.Editor editor = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).edit();

                                // Each gym's description becomes its own key holding its id; gyms
                                // A (id 1) and B (id 2) give listOfGyms "A;B;", ginasioActual "A",
                                // "A"="1" and "B"="2".
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject obj = data.getJSONObject(i);
                                    gymsStringBuilder.append(obj.getString("descricao")).append(";");
                                    if(i == 0) {
                                        editor.putString("ginasioActual", obj.getString("descricao"));
                                    }
                                    editor.putString(obj.getString("descricao"), obj.getString("idGinasio"));
                                }
                                editor.putString("listOfGyms", gymsStringBuilder.toString());
                                editor.apply();
                            }catch (JSONException e) {
                                e.printStackTrace();
                                loginClass.loginError();
                                return;
                            }

                            // The version check runs only after the gyms are stored; when an
                            // update is needed startApp is not called here.
                            if(version < minVersion) {
                                UpdateUtilities u = new UpdateUtilities(activity);
                                u.showUpdateMessage();
                            }else{
                                startApp();
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // The profile saved above stays in the preferences even when this
                            // request fails.
                            loginClass.loginError();
                        }
                    });

                } else if(errorTitle != null || nickname == null) {
                    errorTitle = "Erro no login";
                    preferences.edit().remove("password").apply();
                    errorMsg = activity.getString(R.string.LoginUtilities_1);
                    loginClass.loginError();
                }

                // errorMsg is only set on the error paths, so a successful login shows no dialog.
                if(errorMsg != null){
                    showAlertDialogMessage(errorTitle,errorMsg);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP failure of the login request itself: a toast plus the callback,
                // no dialog.
                Toast.makeText(activity, activity.getString(R.string.no_comunication_message), Toast.LENGTH_LONG).show();
                loginClass.loginError();
            }
        });
    }

    /**
     * Opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP, passing messageToRead only when one was
     * given, then finishes the login activity so Back doesn't return to it.
     */
    public void startApp() {
        Intent myIntent = new Intent(activity.getApplicationContext(), MainActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(messageToRead != null) {
            myIntent.putExtra("messageToRead", messageToRead);
        }

        activity.startActivity(myIntent);
        activity.finish();
    }

    /**
     * The OK listener is empty; clicking a dialog button dismisses the dialog by default, so no
     * extra code is needed to close it.
     */
    private void showAlertDialogMessage(final String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {

            }
        });

        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

}
