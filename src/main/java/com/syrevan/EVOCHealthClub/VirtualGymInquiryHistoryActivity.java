/*
 * Shows one member's history of submitted inquiries for a single questionnaire type, and lets the
 * user delete an entry. Every resume fetches the list with a REST GET and rebuilds the ListView
 * adapter. Each adapter row calls back into delete(title, message, id), which asks for
 * confirmation and then sends a JSON POST. When either response carries a status outside 200–299,
 * the activity registers itself as a token observer and asks for a new access token. It records
 * which request to replay in requestToReload and idAvaliacaoToReload, and onTokenChange reruns
 * that request or logs the user out.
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
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.CustomListViewPhysicalEvaluationAdapter;
import com.syrevan.EVOCHealthClub.library.Inquiry;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TokenObserver is how this class receives onTokenChange after a token regeneration.
 * EvaluationInterface lets the list adapter call the confirming delete(title, message, id) for a
 * row.
 */
public class VirtualGymInquiryHistoryActivity extends AppCompatActivity implements TokenObserver, CustomListViewPhysicalEvaluationAdapter.EvaluationInterface  {

    private ListView listViewPhyEval;
    private ProgressDialog progressDialog;
    private Integer numSocio, sex;
    /**
     * Replaced with a fresh list at the start of every getHistoric call, so entries from an
     * earlier load are never duplicated.
     */
    public List<Inquiry> inquiryList;
    /**
     * Set to zero only in importAssets and incremented once per parsed entry, so it counts entries
     * across every load done by this activity instance.
     */
    private Integer numberOfEval;
    /**
     * Null means no request is waiting for a new token. onTokenChange sets it back to null after
     * the replay.
     */
    private Integer requestToReload = null; // 1 - load history; 2 - delete request
    /**
     * Holds the preference file "com.ovg_manager", which also supplies numFuncionario and the
     * stored access token.
     */
    private SharedPreferences prefs;
    // Token
    private Subject mAccessTokenUtilities;
    // Id of evaluation to be deleted when token changes
    Integer idAvaliacaoToReload; // evaluation ID to be deleted - after getting access token
    /**
     * Filled from the intent extra and sent with the list request, the delete request and the
     * add-inquiry web view, so all three target the same questionnaire type.
     */
    private Integer fk_idTipoQuestionario;

    /**
     * Must run after setContentView, otherwise findViewById cannot find the list view.
     */
    private void importAssets(){

        listViewPhyEval = (ListView) findViewById(R.id.listViewPhyEval);
        // progressbar
        progressDialog = new ProgressDialog(this);
        numberOfEval = 0;
        prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.physical_evaluation);

        importAssets();

        // Masking screenLayout leaves the size class, and only LARGE and XLARGE compare at or
        // above SCREENLAYOUT_SIZE_LARGE.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // large screens are forced into landscape mode, others into portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Bundle mBundle = getIntent().getExtras();
        // The member number arrives as a String extra. A missing or non-numeric value makes
        // parseInt throw, and the activity fails to start.
        numSocio = Integer.parseInt(mBundle.getString("numSocio"));
        // "M" maps to 1, "F" to 2 and anything else to 0. If the key is absent, sex stays null
        // until a server response supplies "sexo".
        if(mBundle.containsKey("sex")){
            if(mBundle.getString("sex").equals("M"))
                sex = 1;
            else if(mBundle.getString("sex").equals("F"))
                sex = 2;
            else
                sex = 0;
        }

        // Bundle.getInt returns 0 when the key is missing, so a caller that omits the extra
        // queries type 0.
        fk_idTipoQuestionario = mBundle.getInt("idTipoQuestionario");

        String title;
        if(mBundle.containsKey("title"))
            title = mBundle.getString("title");
        else
            title = "Questionário";

        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.physical_evaluation_menu, menu);

        // The body-image and graph items in the shared evaluation menu do not apply to inquiries,
        // so they are hidden.
        MenuItem mMenuItem = menu.findItem(R.id.itemImagensCorporais);
        mMenuItem.setVisible(false);
        mMenuItem = menu.findItem(R.id.itemGraph);
        mMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Integer id = item.getItemId();
        if (id==android.R.id.home) {
            finish();
            return true;
        }
        else if(id == R.id.itemAddPhyEval){

            // The new inquiry is filled in a web view. When the user comes back, onResume calls
            // getHistoric, so the list picks up the new entry.
            Intent i = new Intent(getApplicationContext(), GenericWebView.class);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from this activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("numSocio", ""+numSocio);
            i.putExtra("fk_idTipoQuestionario", ""+fk_idTipoQuestionario);
            getApplicationContext().startActivity(i);
        }
        // The add item also reaches the superclass call, since only the home branch returns early.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // get inquiry history
        getHistoric();
    }


    private void getHistoric(){
        inquiryList = new ArrayList<>();
        progressDialog.setMessage(getString(R.string.VirtualGymInquiryHistoryActivity_1));
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("fk_numSocio", numSocio);
        params.put("fk_idTipoQuestionario", fk_idTipoQuestionario);
        // An empty string is sent when no employee number is stored.
        params.put("fk_numFuncionario", prefs.getString("numFuncionario",""));
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        // Copies the stored token into RestClient's static field just before the request. The
        // literal "accessToken" is used when nothing is stored.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get("apiInquiries.php?method=getEvaluationInquiries", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {



                // The dialog is dismissed before parsing, so every branch below starts with it
                // hidden. The token branch passes the same dialog on to generateAccessToken.
                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                String textResponse = "";
                try {
                    // UTF-8 is always supported, but if decoding failed, textResponse would stay
                    // "". Both parses would then throw, and the user would see the
                    // no-communication dialog.
                    textResponse = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject mJsonObject = new JSONObject(textResponse);
                    if (mJsonObject.has("status")) {
                        // Status 300 carries a server message for the user. For example,
                        // {"status":300,"message":"..."} shows that message and stops without
                        // loading the list.
                        if (mJsonObject.getInt("status") == 300) {

                            showAlertDialogMessage("", mJsonObject.getString("message"));
                            return;
                        } else if (mJsonObject.getInt("status") < 200 || mJsonObject.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance(); // get observable
                            mAccessTokenUtilities.registerObserver(VirtualGymInquiryHistoryActivity.this); // register observer
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInquiryHistoryActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject mJson = new JSONObject(textResponse);
                    // getInt throws when the flag is missing, which lands in the catch and shows
                    // the no-communication dialog.
                    Integer successGetEvaluationInquiries= mJson.getInt("successGetEvaluationInquiries");

                    if (successGetEvaluationInquiries == 1) {
                        // The sex reported by the server overrides the value taken from the
                        // intent. It is applied to every Inquiry built below.
                        if(mJson.has("sexo")) {
                            String sexo = mJson.getString("sexo");
                            if (sexo.equals("M"))
                                sex = 1;
                            else if (sexo.equals("F"))
                                sex = 2;
                            else
                                sex = 0;
                        }
                        // Starts as an empty array, so a response without the list key produces an
                        // empty adapter instead of an exception.
                        JSONArray array = new JSONArray();
                        if(mJson.has("getEvaluationInquiries"))
                            array = mJson.getJSONArray("getEvaluationInquiries");

                        for(int i = 0; i<array.length(); i++){
                            JSONObject mJSONObject = array.getJSONObject(i);
                            // Only the id, registration date, employee number and nickname come
                            // from each entry. The remaining constructor arguments are fixed as
                            // empty strings and 0.
                            Inquiry mInquiry = new Inquiry(mJSONObject.getInt("idQuestionarios"), mJSONObject.getString("dataRegisto"),
                                    mJSONObject.getInt("numFuncionario"), mJSONObject.getString("nickname"), sex,
                                    "", "", "", 0);
                            inquiryList.add(mInquiry);
                            numberOfEval++;
                        }

                        // Detaches the old adapter before the new one, built from the freshly
                        // filled inquiryList, is attached.
                        listViewPhyEval.setAdapter(null);

                        // Passing this activity as the callback lets each row's delete action
                        // reach delete(title, message, id).
                        CustomListViewPhysicalEvaluationAdapter mAdapter = new CustomListViewPhysicalEvaluationAdapter(getApplicationContext(),
                                inquiryList, numSocio, VirtualGymInquiryHistoryActivity.this, fk_idTipoQuestionario);
                        listViewPhyEval.setAdapter(mAdapter);
                    } else if(mJson.has("message")) {
                        showAlertDialogMessage("Erro", mJson.getString("message"));
                    } else {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                // Any transport-level failure, including non-2xx HTTP codes reported by the client
                // library, ends with the same generic dialog.
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }


    /**
     * Shows a single-button alert. The OK listener is empty, so pressing it only closes the
     * dialog.
     */
    private void showAlertDialogMessage(String title, String message){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.create().show();
    }


    //------------------------------- token observer --------------------------------------------//
    @Override
    public void onTokenChange(Integer newStatus) {
        // A status of 1 means a new token was generated, and the pending request is replayed. Any
        // other value is treated as a logout.
        if (newStatus == 1) { //new token requested has been generated. Do what it was meant to be done originally
            // Reload previous request
            if(requestToReload != null) {
                if(requestToReload == 1)
                    getHistoric();
                else if(requestToReload == 2){
                    // The id is cleared after use, so a later token change cannot repeat the same
                    // deletion.
                    if(idAvaliacaoToReload != null) {
                        delete(idAvaliacaoToReload);
                        idAvaliacaoToReload = null;
                    }
                }
            }

            // Cleared even when nothing was replayed, so a stale request is never rerun on a
            // future token change.
            requestToReload = null;
        } else { //Logout
            // Logout clears the training-plan singleton and the stored password. It then opens the
            // login screen with CLEAR_TOP and finishes this activity.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            prefs.edit().remove("password").commit();

            Intent mLoginIntent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            mLoginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mLoginIntent);
            finish();
        }
    }



    // ------------------------------------- delete request ---------------------------------------
    @Override
    public void delete(String title, String message, final Integer idAvaliacao) {

        // Reached from the adapter. Only the "yes" button calls delete(idAvaliacao); "no" just
        // closes the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                delete(idAvaliacao);

            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });

        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.create().show();
    }

    /**
     * Sends the deletion as a JSON POST. The progress dialog shown here stays visible on success,
     * because getHistoric reuses it for the reload.
     */
    public void delete(final Integer idAvaliacao){
        progressDialog.setMessage(getString(R.string.VirtualGymInquiryHistoryActivity_2));
        progressDialog.show();

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");

        // The body identifies the entry by member number, questionnaire type and inquiry id, for
        // example {"fk_numSocio":12,"fk_idTipoQuestionario":3,"idQuestionarios":45}.
        JSONObject mObject = new JSONObject();
        try {
            mObject.put("fk_numSocio", numSocio);
            mObject.put("fk_idTipoQuestionario", fk_idTipoQuestionario);
            mObject.put("idQuestionarios", idAvaliacao);

        } catch (JSONException e)
        {e.printStackTrace();}


        // The JSON text is encoded as a UTF-8 request body.
        StringEntity entity = new StringEntity(mObject.toString(), "UTF-8");

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.postJson(getApplicationContext(),Constants.BASE_URL, "apiInquiries.php?method=deleteClientInquiry", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {


                String textResponse = "";
                try {
                    textResponse = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject mJsonObject = new JSONObject(textResponse);
                    // Unlike the list request, status 300 has no special case here, so every
                    // non-2xx status triggers token regeneration.
                    if (mJsonObject.has("status")) {
                        if (mJsonObject.getInt("status") < 200 || mJsonObject.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance(); // get observable
                            mAccessTokenUtilities.registerObserver(VirtualGymInquiryHistoryActivity.this); // register observer
                            requestToReload = 2;
                            // Saves the id so onTokenChange can call delete(idAvaliacao) again
                            // with the new token, skipping the confirmation dialog.
                            idAvaliacaoToReload = idAvaliacao;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInquiryHistoryActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject mJsonObject = new JSONObject(textResponse);
                    Integer success = mJsonObject.getInt("successDeleteClientInquiry");
                    // On success, any server message is shown and the list is reloaded.
                    // getHistoric shows the progress dialog again and dismisses it when the list
                    // response arrives.
                    if(success==1){
                        if(mJsonObject.has("message"))
                            showAlertDialogMessage("", mJsonObject.getString("message"));
                        getHistoric();
                    }else{

                        // Failure paths must dismiss the dialog themselves, because this handler
                        // did not dismiss it at the start.
                        if(progressDialog.isShowing())
                            progressDialog.dismiss();

                        if(mJsonObject.has("message"))
                            showAlertDialogMessage("Erro", mJsonObject.getString("message"));
                        else
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }

                } catch (JSONException e){
                    e.printStackTrace();
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    // A response that is not valid JSON, or lacks the success flag, ends with the
                    // generic no-communication message.
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // A transport failure dismisses the delete progress dialog, and the list is not
                // reloaded.
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });

    }





}
