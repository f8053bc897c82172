/*
 * Shows the clients' reservation suggestions for one schedule slot of the employee. onCreate reads
 * the slot from the intent extras, prints its day and its start and end hours, binds the list to
 * the shared sugestoes rows, and then calls getClientTaskSugestions. That method sends the slot,
 * the gym, the schedule types and the stored employee number with the saved access token. The
 * reply either rebuilds the rows in place, shows the server's title and message, or, when it
 * carries a status outside 200–299, starts a token renewal through AccessTokenUtilities.
 * onTokenChange then repeats the load, or on failure drops the cached training plan and the stored
 * password and opens the login screen.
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The clients' reservation suggestions inside one schedule slot of the employee, opened from the
 * calendar with dataInicio ("yyyy-MM-dd HH:mm:ss"), duracao (minutes), idGinasio and tiposHorario.
 */
public class VirtualGymPTListOfReservationsActivity extends AppCompatActivity implements TokenObserver {

    /**
     * The slot read from the intent extras in onCreate; it is sent unchanged as request parameters
     * on each load, and dataInicio must match dateFormatDataBase for the header to show.
     */
    String dataInicio, idGinasio, tiposHorario;
    int duracao;

    TextView textViewHorario, textViewSemSugestoes;
    ListView listViewSugestoes;

    /**
     * Backing rows of the list adapter; each map holds linha1 and linha2 for the two text views of
     * simple_list_item_2. The adapter keeps this same list, so reloads clear and refill it instead
     * of replacing it.
     */
    ArrayList<HashMap<String, String>> sugestoes = new ArrayList<>();

    SimpleDateFormat dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Parses hora_tarefa of each suggestion; only the time of day is set, so only the hours of the
     * parsed value are meaningful and displayed.
     */
    SimpleDateFormat dateFormatHourDataBase = new SimpleDateFormat("HH:mm:ss");
    SimpleDateFormat dateFormatDisplay = new SimpleDateFormat("EEEE, dd-MM-yyyy");
    SimpleDateFormat dateFormatHour = new SimpleDateFormat("HH:mm");

    ProgressDialog progressDialog;
    /**
     * 1 while a load waits on a token renewal, so onTokenChange knows to repeat
     * getClientTaskSugestions; null otherwise.
     */
    private Integer requestToReload = null;
    private Subject mAccessTokenUtilities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pt_list_of_reservations);

        textViewHorario = (TextView) findViewById(R.id.textViewHorario);
        textViewSemSugestoes = (TextView) findViewById(R.id.textViewSemSugestoes);
        listViewSugestoes = (ListView) findViewById(R.id.listViewSugestoes);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.VirtualGymPTListOfReservationsActivity_3));

        // The caller must pass the extras; a missing duracao reads as 0, giving an end equal to
        // the start.
        Bundle extras = getIntent().getExtras();
        dataInicio = extras.getString("dataInicio");
        duracao = extras.getInt("duracao");
        idGinasio = extras.getString("idGinasio");
        tiposHorario = extras.getString("tiposHorario");

        // The slot: its day and its hours, the end being the start plus duracao.
        try {
            Calendar inicio = Calendar.getInstance();
            inicio.setTime(dateFormatDataBase.parse(dataInicio));
            Calendar fim = (Calendar) inicio.clone();
            // With dataInicio at 10:00:00 and duracao 90, fim becomes 11:30 and the second header
            // line reads "10:00 - 11:30".
            fim.add(Calendar.MINUTE, duracao);
            textViewHorario.setText(dateFormatDisplay.format(inicio.getTime()) + "\n"
                    + dateFormatHour.format(inicio.getTime()) + " - " + dateFormatHour.format(fim.getTime()));
        } catch (ParseException e) {
            // A dataInicio that does not parse only leaves the header text unset; the list still
            // loads.
            e.printStackTrace();
        }

        // Bound once to sugestoes; later loads change that list and call notifyDataSetChanged.
        listViewSugestoes.setAdapter(new SimpleAdapter(this, sugestoes, android.R.layout.simple_list_item_2,
                new String[]{"linha1", "linha2"}, new int[]{android.R.id.text1, android.R.id.text2}));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.VirtualGymPTListOfReservationsActivity_1);

        getClientTaskSugestions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow just finishes, returning to whatever activity started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getClientTaskSugestions() {

        // Dismissed in both callbacks, except on the token renewal path, where the dialog is
        // passed to generateAccessToken instead.
        progressDialog.show();

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        RequestParams params = new RequestParams();
        params.put("dataInicio", dataInicio);
        params.put("duracao", duracao);
        params.put("fk_idGinasio", idGinasio);
        params.put("tiposHorario", tiposHorario);
        // An empty string is sent when no employee number is stored.
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));

        // RestClient.currentToken is static, so each request sets it from the latest saved token
        // just before sending.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get("apiTaskSugestions.php?method=getClientTaskSugestions", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // If decoding fails the response stays empty and the JSON parse below throws,
                // which ends in the communication error alert.
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject obj = new JSONObject(response);

                    // A status such as 401 means the token was refused; a status within 200–299,
                    // or no status at all, falls through to the normal result.
                    if (obj.has("status") && (obj.getInt("status") < 200 || obj.getInt("status") > 299)) {
                        // Token invalido: gerar novo e repetir o pedido
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymPTListOfReservationsActivity.this);
                        // Set before generateAccessToken so that onTokenChange, called when the
                        // renewal ends, sees the pending reload.
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPTListOfReservationsActivity.this, getApplicationContext(), progressDialog);
                        // Leaves progressDialog showing; it was handed to generateAccessToken.
                        return;
                    }

                    // getInt throws when the key is missing, which lands in the catch and shows
                    // the communication error.
                    if (obj.getInt("successGetClientTaskSugestions") == 1) {

                        // Cleared only once new data has arrived, so a failed load keeps the
                        // previous rows.
                        sugestoes.clear();
                        JSONArray jsonArray = obj.getJSONArray("getClientTaskSugestions");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject sugestao = jsonArray.getJSONObject(i);

                            // The hours of the suggestion, then the member and the notes.
                            Calendar inicio = Calendar.getInstance();
                            inicio.setTime(dateFormatHourDataBase.parse(sugestao.getString("hora_tarefa")));
                            Calendar fim = (Calendar) inicio.clone();
                            // Example: hora_tarefa 14:30:00 with duracao 45 gives linha1 "14:30 -
                            // 15:15" followed by three spaces, fk_numSocio, " - " and nome.
                            fim.add(Calendar.MINUTE, sugestao.getInt("duracao"));

                            HashMap<String, String> linha = new HashMap<>();
                            linha.put("linha1", dateFormatHour.format(inicio.getTime()) + " - " + dateFormatHour.format(fim.getTime())
                                    + "   " + sugestao.getString("fk_numSocio") + " - " + sugestao.getString("nome"));
                            // obs is optional; a missing note shows an empty second line.
                            linha.put("linha2", sugestao.optString("obs", ""));
                            sugestoes.add(linha);
                        }

                        // The empty-state text shows only when the server returned no suggestions.
                        textViewSemSugestoes.setVisibility(sugestoes.size() == 0 ? View.VISIBLE : View.GONE);
                        ((SimpleAdapter) listViewSugestoes.getAdapter()).notifyDataSetChanged();
                    } else {
                        // Any other success flag shows the server's own title and message; if
                        // either key is missing, getString throws and the generic error shows
                        // instead.
                        showAlertDialogMessage(obj.getString("title"), obj.getString("message"));
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
                // Reached on every path except the token renewal.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP errors show the generic no-communication alert.
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Warning dialog with one Ok button that only closes it; used for server messages and for
     * communication errors.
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
        // 1 means a new token was obtained; the load repeats only if this screen asked for it, and
        // the pending flag is cleared either way.
        if (success == 1) {
            if (requestToReload != null && requestToReload == 1)
                getClientTaskSugestions();
            requestToReload = null;
        } else {
            // Renewal failed: the cached training plan and the saved password are dropped, then
            // the login screen opens with CLEAR_TOP, which removes the activities above an
            // existing login instance, and this screen closes.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            getSharedPreferences("com.ovg_manager", MODE_PRIVATE).edit().remove("password").commit();
            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
