package com.syrevan.EVOCHealthClub;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * Editor de tarefas. Sem extras, ou com edit=false, cria uma tarefa (opcionalmente para o sócio
 * numSocio, ou na data "date" vinda do calendário). Com edit=true altera a tarefa idTarefa com os
 * dados que o chamador envia. Os tipos de tarefa vêm das listas estáticas que o calendário, a
 * lista de clientes e a lista de tarefas preenchem. Guardar com sucesso devolve 101 com title e
 * message.
 */
public class VirtualGymTaskEditorActivity extends AppCompatActivity implements TokenObserver {

    /**
     * Action bar titles; onCreate overwrites these static literals with the localized strings, so
     * they hold the translated text once any instance has been created.
     */
    public static String ADD = "Adicionar tarefa";
    public static String EDIT = "Editar tarefa";

    /**
     * When null, tipos stays empty, escolherTipo never runs, and guardar refuses to save because
     * tipoEscolhido is null.
     */
    public static ArrayList<TipoTarefa> todosTiposTarefas;
    public static ArrayList<String> todosTiposTarefasDescs;

    /** Um tipo de tarefa com as permissões do funcionário (0 nenhuma, 1 só o responsável, 2 todos). */
    public static class TipoTarefa {
        public Integer id;
        public String desc;
        /**
         * 1 when the type has a start hour and a duration; any other value hides the hour block
         * and sends an empty hora_tarefa and dataFimTarefa.
         */
        public int showDateTime;
        /**
         * In this class only addTask is read, and a null addTask counts as allowed.
         */
        public Integer addTask, editTaskHour, editTaskEmp, cancelTask;
        /**
         * Durations in minutes, offered in list order in the duration spinner; may be null, giving
         * an empty spinner.
         */
        public ArrayList<Integer> duracoes;

        public TipoTarefa(Integer id, String desc, int showDateTime, Integer addTask, Integer editTaskHour, Integer editTaskEmp, Integer cancelTask, ArrayList<Integer> duracoes) {
            this.id = id;
            this.desc = desc;
            this.showDateTime = showDateTime;
            this.addTask = addTask;
            this.editTaskHour = editTaskHour;
            this.editTaskEmp = editTaskEmp;
            this.cancelTask = cancelTask;
            this.duracoes = duracoes;
        }
    }

    /**
     * From the edit extra; it decides which extras are read and whether updateTask or addTask is
     * sent.
     */
    private boolean edit;
    /**
     * Set only when editing; sent as idTarefas.
     */
    private Integer idTarefa;
    /**
     * Only "TT" marks the task as temporary in the update request (temporaryTask 1); any other
     * value sends 0.
     */
    private String type;
    /** Tipos que se podem escolher: ao criar, só os que o funcionário pode criar. */
    private ArrayList<TipoTarefa> tipos = new ArrayList<TipoTarefa>();
    /**
     * Set only by escolherTipo; it stays null until a type is chosen, and guardar rejects a null
     * type.
     */
    private TipoTarefa tipoEscolhido;
    /** yyyy-MM-dd e HH:mm, ou null enquanto não escolhidos. */
    private String dataTarefa, horaTarefa;
    /**
     * Length of the edited task in minutes, used to preselect that duration; null when creating or
     * when it can't be computed.
     */
    private Integer duracaoInicial;

    private Spinner spinnerTipoTarefa, spinnerDuracao;
    private EditText editTextNumSocio, editTextObservacoes;
    private TextView textViewData, textViewHora;
    private LinearLayout linearLayoutHora;

    private ProgressDialog progressDialog;
    private Subject mAccessTokenUtilities;
    /** 1 repete o pedido de guardar depois de renovar o token. */
    private Integer requestToReload = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_editor);
        // Reassigns the static titles to the localized text before the action bar uses them.
        ADD = getString(R.string.VirtualGymTaskEditorActivity_1);
        EDIT = getString(R.string.VirtualGymTaskEditorActivity_2);

        spinnerTipoTarefa = (Spinner) findViewById(R.id.spinnerTipoTarefa);
        spinnerDuracao = (Spinner) findViewById(R.id.spinnerDuracao);
        editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);
        editTextObservacoes = (EditText) findViewById(R.id.editTextObservacoesTarefa);
        textViewData = (TextView) findViewById(R.id.textViewDataTarefa);
        textViewHora = (TextView) findViewById(R.id.textViewHoraTarefa);
        linearLayoutHora = (LinearLayout) findViewById(R.id.linearLayoutHoraTarefa);

        Intent intent = getIntent();
        edit = intent.getBooleanExtra("edit", false);

        if (todosTiposTarefas != null) {
            for (TipoTarefa tipo : todosTiposTarefas) {
                // When creating, types with addTask 0 are left out. When editing, every type
                // stays, so the task's current type can be shown.
                if (edit || tipo.addTask == null || tipo.addTask.intValue() != 0) {
                    tipos.add(tipo);
                }
            }
        }

        int tipoInicial = 0;
        if (edit) {
            idTarefa = intent.getIntExtra("idTarefa", 0);
            type = intent.getStringExtra("type");
            int idTipoTarefa = intent.getIntExtra("idTipoTarefa", 0);
            // Finds the task's type by id. With no match tipoInicial stays 0, the first type; with
            // duplicate ids the last match wins.
            for (int i = 0; i < tipos.size(); i++) {
                if (tipos.get(i).id.intValue() == idTipoTarefa) tipoInicial = i;
            }
            editTextNumSocio.setText(String.valueOf(intent.getIntExtra("numSocio", 0)));
            dataTarefa = intent.getStringExtra("data_tarefa");
            String hora = intent.getStringExtra("hora_tarefa");
            // The literal "null", or a value shorter than five characters, leaves horaTarefa null;
            // "14:30:00" is cut to "14:30".
            if (hora != null && hora.length() >= 5 && !hora.equals("null")) {
                horaTarefa = hora.substring(0, 5);
            }
            // Needs the start date, the hour and the end; if any is missing the result is null and
            // no duration is preselected.
            duracaoInicial = minutosEntre(dataTarefa, horaTarefa, intent.getStringExtra("dataFimTarefa"));
            // Notes are sent only on creation, so the field is hidden when editing.
            findViewById(R.id.linearLayoutObservacoesTarefa).setVisibility(View.GONE);
        } else {
            // Prefills the member only when the caller passed one; otherwise the field stays empty
            // and must be typed.
            if (intent.hasExtra("numSocio")) {
                editTextNumSocio.setText(String.valueOf(intent.getIntExtra("numSocio", 0)));
            }
            // Do calendário chega "yyyy-MM-dd HH:mm".
            String date = intent.getStringExtra("date");
            // Characters 0–9 become the date and 11–15 the hour. A shorter or missing value leaves
            // both null, shown as "----".
            if (date != null && date.length() >= 16) {
                dataTarefa = date.substring(0, 10);
                horaTarefa = date.substring(11, 16);
            }
        }
        // Runs after both branches, so the labels show the prefilled values or "----".
        mostrarDataHora();

        ArrayList<String> descs = new ArrayList<String>();
        for (TipoTarefa tipo : tipos) descs.add(tipo.desc);
        ArrayAdapter<String> adapterTipos = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, descs);
        adapterTipos.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTipoTarefa.setAdapter(adapterTipos);
        spinnerTipoTarefa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                escolherTipo(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The spinner reports a selection only later, after layout, so escolherTipo is also called
        // directly to set tipoEscolhido and the durations at once. The later callback repeats it
        // with the same position.
        if (!tipos.isEmpty()) {
            spinnerTipoTarefa.setSelection(tipoInicial);
            escolherTipo(tipoInicial);
        }

        textViewData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                escolherData();
            }
        });
        textViewHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                escolherHora();
            }
        });
        ((Button) findViewById(R.id.buttonGuardarTarefa)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardar();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(edit ? EDIT : ADD);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // -1, the value of RESULT_OK, is returned when leaving without saving; callers tell a
            // save apart by 101.
            setResult(-1);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Up: same result, no save.
        setResult(-1);
        finish();
    }

    /** A hora e a duração só existem para os tipos com showDateTime 1. */
    private void escolherTipo(int position) {
        // The duration spinner is rebuilt on every type change, so its choice falls back to the
        // preselected duration or the first one.
        tipoEscolhido = tipos.get(position);
        linearLayoutHora.setVisibility(tipoEscolhido.showDateTime == 1 ? View.VISIBLE : View.GONE);

        ArrayList<String> duracoes = new ArrayList<String>();
        int escolhida = 0;
        if (tipoEscolhido.duracoes != null) {
            for (int i = 0; i < tipoEscolhido.duracoes.size(); i++) {
                duracoes.add(String.valueOf(tipoEscolhido.duracoes.get(i)));
                // Preselects the duration equal to the edited task's length. Example: durations
                // 30, 45, 60 with duracaoInicial 45 give escolhida 1. If none matches, or
                // duracaoInicial is null, the first is chosen.
                if (duracaoInicial != null && tipoEscolhido.duracoes.get(i).intValue() == duracaoInicial.intValue()) escolhida = i;
            }
        }
        ArrayAdapter<String> adapterDuracoes = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, duracoes);
        adapterDuracoes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDuracao.setAdapter(adapterDuracoes);
        // An empty list leaves no selection; guardar then adds no minutes, so the end equals the
        // start.
        if (!duracoes.isEmpty()) spinnerDuracao.setSelection(escolhida);
    }

    private void escolherData() {
        Calendar c = Calendar.getInstance();
        // Opens on the chosen date, or today when none is chosen or dataTarefa fails to parse.
        if (dataTarefa != null) {
            try {
                c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(dataTarefa));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are 0-based, hence month + 1; month 0 and day 5 are written as
                // "01" and "05".
                dataTarefa = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth);
                mostrarDataHora();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void escolherHora() {
        // Defaults to 09:00 when no hour is chosen yet; otherwise horaTarefa, expected as HH:mm,
        // is split at fixed positions.
        int hora = 9, minuto = 0;
        if (horaTarefa != null) {
            hora = Integer.parseInt(horaTarefa.substring(0, 2));
            minuto = Integer.parseInt(horaTarefa.substring(3, 5));
        }
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // 24-hour, zero-padded; hour 7 and minute 5 give "07:05".
                horaTarefa = String.format("%02d:%02d", hourOfDay, minute);
                mostrarDataHora();
            }
        }, hora, minuto, true).show();
    }

    private void mostrarDataHora() {
        if (dataTarefa == null) {
            textViewData.setText("----");
        } else {
            try {
                // Shows dd-MM-yyyy; a date that fails to parse is shown as stored.
                textViewData.setText(new SimpleDateFormat("dd-MM-yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(dataTarefa)));
            } catch (ParseException e) {
                textViewData.setText(dataTarefa);
            }
        }
        textViewHora.setText(horaTarefa == null ? "----" : horaTarefa);
    }

    /** Minutos entre o início (data e hora) e dataFimTarefa "yyyy-MM-dd HH:mm:ss", ou null. */
    private static Integer minutosEntre(String data, String hora, String dataFim) {
        // Any missing part gives null, leaving no duration preselected.
        if (data == null || hora == null || dataFim == null) return null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date inicio = sdf.parse(data + " " + hora);
            // The HH:mm pattern also reads "yyyy-MM-dd HH:mm:ss", because parse stops after the
            // minutes and ignores the rest.
            Date fim = sdf.parse(dataFim);
            // Millisecond difference divided by 60000. Example: start 09:00 and end 10:30:00 on
            // the same day give 90. An end before the start gives a negative value that matches no
            // offered duration.
            return (int) ((fim.getTime() - inicio.getTime()) / 60000);
        } catch (ParseException e) {
            return null;
        }
    }

    private void guardar() {
        final String numSocio = editTextNumSocio.getText().toString().trim();
        boolean comHora = tipoEscolhido != null && tipoEscolhido.showDateTime == 1;
        // Saving needs a chosen type, a member number made only of digits, a date, and an hour
        // when the type uses one. Otherwise a warning shows and nothing is sent.
        if (tipoEscolhido == null || !numSocio.matches("\\d+") || dataTarefa == null || (comHora && horaTarefa == null)) {
            showAlertDialogMessage(getString(R.string.VirtualGymTaskEditorActivity_13), getString(R.string.VirtualGymTaskEditorActivity_11));
            return;
        }

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        String numFuncionario = prefs.getString("numFuncionario", "");

        String hora = "";
        String dataFim = "";
        // Types without hours send an empty hora_tarefa and dataFimTarefa.
        if (comHora) {
            hora = horaTarefa + ":00";
            Calendar fim = Calendar.getInstance();
            try {
                fim.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dataTarefa + " " + horaTarefa));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (spinnerDuracao.getSelectedItem() != null) {
                // The end is the start plus the selected minutes. Example: 09:30 with 45 gives
                // dataFimTarefa 10:15:00 on the same day.
                fim.add(Calendar.MINUTE, Integer.parseInt(spinnerDuracao.getSelectedItem().toString()));
            }
            dataFim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(fim.getTime());
        }

        JSONObject jsonParams = new JSONObject();
        String method;
        try {
            jsonParams.put("fk_idTipoTarefa", tipoEscolhido.id);
            jsonParams.put("fk_numSocio", Integer.parseInt(numSocio));
            jsonParams.put("data_tarefa", dataTarefa);
            jsonParams.put("hora_tarefa", hora);
            jsonParams.put("dataFimTarefa", dataFim);
            jsonParams.put("numFuncionarioAtribuidor", numFuncionario);
            if (edit) {
                method = "updateTask";
                jsonParams.put("idTarefas", idTarefa);
                jsonParams.put("temporaryTask", "TT".equals(type) ? 1 : 0);
            } else {
                method = "addTask";
                // O ginásio da tarefa é o ginásio atual (ginasioActual guarda o nome, e o nome
                // guarda o id).
                jsonParams.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
                jsonParams.put("numFuncionarioResponsavel", numFuncionario);
                jsonParams.put("observacoes", editTextObservacoes.getText().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The server's success key follows the method name: addTask gives successAddTask, and
        // updateTask gives successUpdateTask.
        final String successKey = "success" + Character.toUpperCase(method.charAt(0)) + method.substring(1);

        // Reuses a dialog that is still showing, as when guardar repeats after a token renewal,
        // instead of stacking a second one.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymTaskEditorActivity_14));
        }

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        // The static token is read from storage on every call, so the repeat after a renewal uses
        // the new token.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTasks.php?method=" + method, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resposta = "";
                try {
                    resposta = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    // No status key means the token was accepted; a status outside 200–299 starts
                    // a renewal.
                    if (jsonObject.has("status")) {
                        if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymTaskEditorActivity.this);
                            // Marks the save for repetition; onTokenChange then calls guardar,
                            // which rebuilds the request from the current form.
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymTaskEditorActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Dismissed only when no renewal is pending.
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    // The flag is read as text and parsed, so both 1 and "1" count; a missing key
                    // or a non-number falls into the catch below.
                    if (Integer.parseInt(jsonObject.getString(successKey)) == 1) {
                        Intent intent = new Intent();
                        if (jsonObject.has("title")) intent.putExtra("title", jsonObject.getString("title"));
                        if (jsonObject.has("message")) intent.putExtra("message", jsonObject.getString("message"));
                        // Finishing with 101 hands the title and message, when present, to the
                        // caller.
                        setResult(101, intent);
                        finish();
                    } else {
                        // Uses the server's failure text when given, or else the generic warning
                        // title and message.
                        showAlertDialogMessage(jsonObject.optString("title", getString(R.string.warning)), jsonObject.optString("message", getString(R.string.no_comunication_message)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network or HTTP failure: the dialog closes and the generic alert shows, and the
                // form stays open for another try.
                progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Warning dialog whose Ok button only dismisses it.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onTokenChange(Integer result) {
        // 1 means a new token was obtained; the save repeats only when one was pending, and the
        // flag is cleared either way.
        if (result == 1) {
            if (requestToReload != null && requestToReload == 1) {
                guardar();
            }
            requestToReload = null;
        } else {
            // Renewal failed: the cached training plan and the stored password are dropped, then
            // the login screen opens with CLEAR_TOP and the editor closes without setting a
            // result.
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
