/*
 * Lets the user tick notification recipients among a gym's clients or employees and hands the
 * ticked numbers back to the caller. onCreate seeds escolhidos from the incoming type and numbers,
 * wires the list and the two radio buttons, and calls getRecipients. getRecipients fetches the
 * rows for the current type into the parallel lists ids and descricoes, then re-checks every row
 * whose number is already in escolhidos. Ticks are kept per type, so switching type and back keeps
 * earlier choices. A reply whose body status is outside 200–299 starts a token refresh, after
 * which onTokenChange repeats the load or sends the user to login. confirm stores the type in
 * preferences and returns only the current type's set as a JSON array.
 */
package com.syrevan.EVOCHealthClub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recipients of VirtualGymNotificationSendNew: the gym's clients ("CLIENT") or employees
 * ("EMPLOYEE"), ticked in a list. It opens with typeOfRequest and jsonText (a JSON array of member
 * or employee numbers) and returns result 1006 with the chosen numbers in jsonText, after storing
 * the chosen type in prefs TypeOfRequest.
 */
public class VirtualGymChooseForWhoSendNotification extends AppCompatActivity implements TokenObserver {

    /**
     * The caller must compare the result code against this value, not against RESULT_OK.
     */
    private static final int RESULT_CHOOSE = 1006;

    RadioButton radioButtonClientes, radioButtonFuncionarios;
    ListView listViewDestinatarios;
    Button buttonConfirmar;

    /**
     * Either "CLIENT" or "EMPLOYEE". It decides which set in escolhidos the clicks change, which
     * endpoint getRecipients calls and which numbers confirm returns.
     */
    String typeOfRequest;
    /** The ticked numbers of each type; a type starts with the numbers it was opened with. */
    HashMap<String, LinkedHashSet<String>> escolhidos = new HashMap<>();
    /**
     * Row numbers, index-aligned with descricoes: the adapter shows descricoes, and a click maps
     * its position to ids. Both lists are refilled together on each accepted reply.
     */
    ArrayList<String> ids = new ArrayList<>();
    ArrayList<String> descricoes = new ArrayList<>();

    SharedPreferences prefs;
    ProgressDialog progressDialog;
    /**
     * Set to 1 just before a token refresh starts from getRecipients. onTokenChange reloads only
     * while it is 1 and then clears it.
     */
    private Integer requestToReload = null;
    private Subject mAccessTokenUtilities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_for_who_send_notification);

        // Preferences read here are accessToken, ginasioActual, numFuncionario and the key that
        // ginasioActual names. confirm also writes TypeOfRequest here.
        prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        radioButtonClientes = (RadioButton) findViewById(R.id.radioButtonClientes);
        radioButtonFuncionarios = (RadioButton) findViewById(R.id.radioButtonFuncionarios);
        listViewDestinatarios = (ListView) findViewById(R.id.listViewDestinatarios);
        buttonConfirmar = (Button) findViewById(R.id.buttonConfirmar);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.VirtualGymChooseForWhoSendNotification_5));

        // Both sets exist from the start, so escolhidos.get(type) never yields null for either
        // type.
        escolhidos.put("CLIENT", new LinkedHashSet<String>());
        escolhidos.put("EMPLOYEE", new LinkedHashSet<String>());

        Bundle extras = getIntent().getExtras();
        // Any missing or different value falls back to CLIENT. For example, a lowercase "employee"
        // opens as CLIENT.
        typeOfRequest = extras != null && "EMPLOYEE".equals(extras.getString("typeOfRequest")) ? "EMPLOYEE" : "CLIENT";
        String jsonText = extras != null ? extras.getString("jsonText") : null;
        if (jsonText != null) {
            // jsonText is read as a JSON array of strings, for example ["12","40"], and goes only
            // into the opening type's set. A number that never shows up in the fetched rows still
            // stays in the set and is still returned by confirm.
            String[] numeros = new Gson().fromJson(jsonText, String[].class);
            if (numeros != null)
                escolhidos.get(typeOfRequest).addAll(Arrays.asList(numeros));
        }

        listViewDestinatarios.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The adapter wraps descricoes itself, so clearing and refilling that list and then
        // calling notifyDataSetChanged updates the rows.
        listViewDestinatarios.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, descricoes));
        listViewDestinatarios.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the ListView toggles the check before calling this
                // listener, so isItemChecked already gives the new state. The LinkedHashSet
                // ignores duplicates and keeps first-tick order.
                if (listViewDestinatarios.isItemChecked(position))
                    escolhidos.get(typeOfRequest).add(ids.get(position));
                else
                    escolhidos.get(typeOfRequest).remove(ids.get(position));
            }
        });

        (typeOfRequest.equals("EMPLOYEE") ? radioButtonFuncionarios : radioButtonClientes).setChecked(true);

        // Clicking the button of the current type does nothing. A real switch reloads the list,
        // and the old type's ticks stay in escolhidos for a later switch back.
        View.OnClickListener onTypeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String type = v == radioButtonFuncionarios ? "EMPLOYEE" : "CLIENT";
                if (!type.equals(typeOfRequest)) {
                    typeOfRequest = type;
                    getRecipients();
                }
            }
        };
        radioButtonClientes.setOnClickListener(onTypeClick);
        radioButtonFuncionarios.setOnClickListener(onTypeClick);

        buttonConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.VirtualGymChooseForWhoSendNotification_3);

        getRecipients();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the current type's set is returned; ticks made under the other type are dropped. For
     * example, type EMPLOYEE with {"7","3"} returns ["7","3"], saves TypeOfRequest=EMPLOYEE and
     * sends result 1006. An empty set shows a toast and keeps the screen open.
     */
    private void confirm() {
        LinkedHashSet<String> numeros = escolhidos.get(typeOfRequest);
        if (numeros.isEmpty()) {
            Toast.makeText(this, R.string.VirtualGymChooseForWhoSendNotification_4, Toast.LENGTH_SHORT).show();
            return;
        }
        // commit writes synchronously, so the type is stored before the activity finishes.
        prefs.edit().putString("TypeOfRequest", typeOfRequest).commit();

        Intent intent = new Intent();
        intent.putExtra("jsonText", new Gson().toJson(numeros.toArray(new String[0])));
        setResult(RESULT_CHOOSE, intent);
        finish();
    }

    /** Loads the current gym's clients or employees, as the chosen type says. */
    private void getRecipients() {

        // The dialog is dismissed at the end of onSuccess and in onFailure. The token path returns
        // before that dismiss and passes the dialog to generateAccessToken instead.
        progressDialog.show();

        // Captures the type at request time, so the handler can tell whether a reply is for a type
        // the user has since left.
        final String type = typeOfRequest;
        String url;
        RequestParams params = new RequestParams();
        if (type.equals("CLIENT")) {
            url = "apiUsers.php?method=getAutoCompleteUserData";
            // Only the first page, with a page size of 100, is requested, and the name filter is
            // empty.
            params.put("pageOffset", 0);
            params.put("pageSize", 100);
            // Two-step lookup: ginasioActual names the preference that holds the gym's id.
            params.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
            params.put("numFuncionario", prefs.getString("numFuncionario", ""));
            params.put("name", "");
        } else {
            url = "apiUsers.php?method=getAllEmployeesOfGym";
            // Employees are looked up by the ginasioActual value itself, while clients use the id
            // it points to.
            params.put("gymName", prefs.getString("ginasioActual", ""));
        }

        // currentToken is a static field on RestClient and is set before every call. If no token
        // is stored, the literal "accessToken" is used.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String response = "";
                try {
                    // If decoding failed, response would stay "", the JSONObject constructor would
                    // throw, and the catch below would show the alert.
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject obj = new JSONObject(response);

                    // This is the status field inside the JSON body, not the HTTP status code.
                    if (obj.has("status") && (obj.getInt("status") < 200 || obj.getInt("status") > 299)) {
                        // Token invalido: gerar novo e repetir o pedido
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymChooseForWhoSendNotification.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymChooseForWhoSendNotification.this, getApplicationContext(), progressDialog);
                        return;
                    }

                    // A reply for a type the user has already left is dropped.
                    if (!type.equals(typeOfRequest)) {
                        return;
                    }

                    // The lists are cleared only after the stale-reply check, so a dropped reply
                    // leaves the rows on screen untouched.
                    ids.clear();
                    descricoes.clear();
                    if (type.equals("CLIENT")) {
                        // Clients read the success flag as a number. Any value other than 1 is
                        // turned into a JSONException, which leads to the alert.
                        if (obj.getInt("successGetAutoComplete") != 1)
                            throw new JSONException("successGetAutoComplete");
                        JSONArray jsonArray = obj.getJSONArray("getAutoComplete");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject client = jsonArray.getJSONObject(i);
                            ids.add(client.getString("numSocio"));
                            descricoes.add(client.getString("numSocio") + " - " + client.getString("nome"));
                        }
                    } else {
                        // Employees read the flag as text and parse it. A non-numeric value throws
                        // NumberFormatException, which is caught below with the JSON errors.
                        if (Integer.parseInt(obj.getString("successGetAllEmployeesOfGym")) != 1)
                            throw new JSONException("successGetAllEmployeesOfGym");
                        JSONArray jsonArray = obj.getJSONArray("getAllEmployeesOfGym");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject employee = jsonArray.getJSONObject(i);
                            ids.add(employee.getString("numFuncionario"));
                            descricoes.add(employee.getString("nickname") + " - " + employee.getString("numFuncionario"));
                        }
                    }

                    ((ArrayAdapter) listViewDestinatarios.getAdapter()).notifyDataSetChanged();
                    // Checks are rebuilt from escolhidos by number, not from old row positions.
                    // For example, if "40" was ticked and now sits in row 2, row 2 is checked.
                    listViewDestinatarios.clearChoices();
                    for (int i = 0; i < ids.size(); i++)
                        listViewDestinatarios.setItemChecked(i, escolhidos.get(type).contains(ids.get(i)));

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
                // Reached on both the success path and the alert path, but not on the token or
                // stale-reply returns.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Modal alert whose single Ok button only closes it.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }

    @Override
    public void onTokenChange(Integer success) {
        // A success value of 1 reloads the list if a reload was requested. Any other value drops
        // the ListaPlanoTreino singleton, removes the stored password and opens the login screen
        // with FLAG_ACTIVITY_CLEAR_TOP before finishing.
        if (success == 1) {
            if (requestToReload != null && requestToReload == 1)
                getRecipients();
            requestToReload = null;
        } else {
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            getSharedPreferences("com.ovg_manager", MODE_PRIVATE).edit().remove("password").commit();
            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
