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
import android.widget.ImageView;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in PT's availability slots on a day in the current gym, each with the number of
 * session suggestions it holds. A slot opens AddReservationActivity in its SUGESTIONS mode to
 * suggest a session for a client; the durations it offers are kept in {@link #durations}.
 */
public class VirtualGymCheckPtAvailability extends AppCompatActivity implements TokenObserver {

    /** The session durations AddReservationActivity offers: minutes and label. */
    public static List<Filter> durations = new ArrayList<>();

    public static class Filter {
        public int descInt;
        public String descString;

        public Filter(int descInt, String descString) {
            this.descInt = descInt;
            this.descString = descString;
        }
    }

    private static final int ADD_SUGESTION = 2000;

    ImageView previousButton, nextButton;
    TextView textViewDia, textViewSemDisponibilidade;
    ListView listViewDisponibilidade;

    ArrayList<HashMap<String, String>> slots = new ArrayList<>();
    Calendar diaActual = Calendar.getInstance();
    int fk_idTipoTarefa;

    SimpleDateFormat dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateFormatDate = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat dateFormatDisplay = new SimpleDateFormat("EEEE, dd-MM-yyyy");
    SimpleDateFormat dateFormatHour = new SimpleDateFormat("HH:mm");

    SharedPreferences prefs;
    ProgressDialog progressDialog;
    private Integer requestToReload = null;
    private Subject mAccessTokenUtilities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_pt_availability);

        prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        previousButton = (ImageView) findViewById(R.id.previousButton);
        nextButton = (ImageView) findViewById(R.id.nextButton);
        textViewDia = (TextView) findViewById(R.id.textViewDia);
        textViewSemDisponibilidade = (TextView) findViewById(R.id.textViewSemDisponibilidade);
        listViewDisponibilidade = (ListView) findViewById(R.id.listViewDisponibilidade);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.VirtualGymCheckPtAvailability_3));

        listViewDisponibilidade.setAdapter(new SimpleAdapter(this, slots, android.R.layout.simple_list_item_2,
                new String[]{"linha1", "linha2"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listViewDisponibilidade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addSugestion(slots.get(position));
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diaActual.add(Calendar.DAY_OF_MONTH, -1);
                getPtAvailability();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diaActual.add(Calendar.DAY_OF_MONTH, 1);
                getPtAvailability();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.VirtualGymCheckPtAvailability_1);

        getPtAvailability();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Opens the suggestion form at the slot's start, in the slot's gym and schedule type. */
    private void addSugestion(HashMap<String, String> slot) {
        Intent intent = new Intent(this, AddReservationActivity.class);
        intent.putExtra("getSupportActionBarName", getString(R.string.VirtualGymCheckPtAvailability_5));
        intent.putExtra("type", "SUGESTIONS");
        intent.putExtra("dataInicio", slot.get("dataInicio"));
        intent.putExtra("fk_idGinasio", Integer.parseInt(prefs.getString(prefs.getString("ginasioActual", ""), "0")));
        intent.putExtra("fk_idTipoTarefa", fk_idTipoTarefa);
        intent.putExtra("tiposHorario", slot.get("tiposHorario"));
        startActivityForResult(intent, ADD_SUGESTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_SUGESTION && resultCode == 2001)
            getPtAvailability();
    }

    private void getPtAvailability() {

        textViewDia.setText(dateFormatDisplay.format(diaActual.getTime()));

        progressDialog.show();

        RequestParams params = new RequestParams();
        // Two-step lookup: ginasioActual names the preference that holds the gym's id.
        params.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));
        params.put("data", dateFormatDate.format(diaActual.getTime()));

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get("apiTaskSugestions.php?method=getPtAvailability", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject obj = new JSONObject(response);

                    if (obj.has("status") && (obj.getInt("status") < 200 || obj.getInt("status") > 299)) {
                        // Token invalido: gerar novo e repetir o pedido
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCheckPtAvailability.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymCheckPtAvailability.this, getApplicationContext(), progressDialog);
                        return;
                    }

                    if (obj.getInt("successGetPtAvailability") == 1) {

                        fk_idTipoTarefa = obj.getInt("fk_idTipoTarefa");

                        durations.clear();
                        JSONArray jsonDurations = obj.getJSONArray("durations");
                        for (int i = 0; i < jsonDurations.length(); i++) {
                            JSONObject duration = jsonDurations.getJSONObject(i);
                            durations.add(new Filter(duration.getInt("duracao"), duration.getString("descricao")));
                        }

                        slots.clear();
                        JSONArray jsonArray = obj.getJSONArray("getPtAvailability");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            HashMap<String, String> slot = new HashMap<>();
                            slot.put("dataInicio", jsonObject.getString("dataInicio"));
                            slot.put("tiposHorario", jsonObject.getString("tiposHorario"));
                            slot.put("linha1", dateFormatHour.format(dateFormatDataBase.parse(jsonObject.getString("dataInicio"))) + " - "
                                    + dateFormatHour.format(dateFormatDataBase.parse(jsonObject.getString("dataFim")))
                                    + "   " + jsonObject.getString("TipoHorario"));
                            slot.put("linha2", String.format(getString(R.string.VirtualGymCheckPtAvailability_4), jsonObject.getInt("totalSugestoes")));
                            slots.add(slot);
                        }

                        textViewSemDisponibilidade.setVisibility(slots.size() == 0 ? View.VISIBLE : View.GONE);
                        ((SimpleAdapter) listViewDisponibilidade.getAdapter()).notifyDataSetChanged();
                    } else {
                        showAlertDialogMessage(obj.getString("title"), obj.getString("message"));
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }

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
        if (success == 1) {
            if (requestToReload != null && requestToReload == 1)
                getPtAvailability();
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
