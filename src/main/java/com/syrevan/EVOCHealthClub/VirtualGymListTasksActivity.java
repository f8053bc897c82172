/*
 * Fragment that lists the employee's tasks at the current gym, both assigned to them and assigned
 * by them. onCreateView calls getTaskTypes, which builds the per-type permission map and refills
 * the task editor's static type lists, and only then calls getAllTasks, so each task can be
 * matched to its type. getAllTasks turns each task into a ListViewItem with lerTarefa, and
 * updateFilter shows them with or without archived ones. A reply body with a status outside 2xx
 * stores 1 or 2 (plus the filter id) in requestToReload for onTokenChange to repeat, or logs out.
 * The refresh menu and returns from the edit or close screens reload only the tasks, reusing the
 * loaded types.
 */
package com.syrevan.EVOCHealthClub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.CustomListViewTasksAdapter;
import com.syrevan.EVOCHealthClub.library.Filtro;
import com.syrevan.EVOCHealthClub.library.ManagerUtilities;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.Header;

/**
 * Lista das tarefas do funcionário no ginásio atual (as que lhe estão atribuídas e as que ele
 * atribuiu). Carrega primeiro os tipos de tarefa com as permissões do funcionário, que cada linha
 * usa, e depois as tarefas. As arquivadas só aparecem com a opção do menu.
 */
public class VirtualGymListTasksActivity extends Fragment implements TokenObserver {

    /** Áreas de responsabilidade das tarefas carregadas, pelo id da área. */
    public static Map<Integer, ManagerUtilities.SpinnerItem> managerAreas = new HashMap<Integer, ManagerUtilities.SpinnerItem>();

    /** Uma tarefa da lista, como a linha do adaptador a mostra. */
    public static class ListViewItem {
        public String idTarefas;
        public int idTipoTarefa;
        public String tipoTarefa;
        public int fk_numSocio;
        public String nome;
        public String data_tarefa, hora_tarefa, dataFimTarefa;
        /**
         * Filled with getInt in lerTarefa, so a parsed task never has it null.
         */
        public Integer idLembretesTarefas;
        public String dataLembrete;
        /** 1 aberta, 2 fechada, 3 cancelada, 4 adormecida. */
        public Integer fk_idStatusGlobalTarefas;
        public int idStatusTarefa;
        public Integer archived;
        public Integer fk_idGinasio;
        public String numFuncionarioResponsavel, responsavel;
        public int fk_idAreaResponsavel;
        public String hasApp, email, numTelemovel, imagem, observacoes;
        /** Dias da data de hoje até à data da tarefa (negativo se já passou). */
        public int diffDate;
        /** O tipo de tarefa com as permissões do funcionário. */
        public Filtro filtro;
    }

    private ListView listView;
    private TextView textViewSemTarefas;
    private CustomListViewTasksAdapter adapter;
    /**
     * Every loaded task, archived or not; each successful load replaces the list, and updateFilter
     * derives the visible rows from it.
     */
    private List<ListViewItem> todasTarefas = new ArrayList<ListViewItem>();
    private boolean mostrarArquivadas = false;
    /** Permissões de cada tipo de tarefa, pelo id do tipo. */
    private Map<Integer, Filtro> tiposTarefa = new HashMap<Integer, Filtro>();

    private SharedPreferences prefs;
    private ProgressDialog progressDialog;
    private Subject mAccessTokenUtilities;
    /** 1 repete os tipos de tarefa e 2 as tarefas depois de renovar o token. */
    private Integer requestToReload = null;
    /**
     * The filter argument of the getAllTasks call waiting for renewal; read only when
     * requestToReload is 2.
     */
    private Integer idFiltrosToReload;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_tasks, container, false);
        listView = (ListView) rootView.findViewById(R.id.listViewTasks);
        textViewSemTarefas = (TextView) rootView.findViewById(R.id.textViewSemTarefas);
        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.VirtualGymListTasksActivity_1));

        getTaskTypes();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tasks_menu, menu);
        // The check mark reflects the current flag whenever the menu is rebuilt.
        menu.findItem(R.id.showArchivedTasksItem).setChecked(mostrarArquivadas);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refreshTasksItem) {
            // Refresh reloads tasks only; the task types and permissions from the last
            // getTaskTypes are kept.
            getAllTasks(true, null);
            return true;
        }
        if (item.getItemId() == R.id.showArchivedTasksItem) {
            mostrarArquivadas = !mostrarArquivadas;
            item.setChecked(mostrarArquivadas);
            // No request: the already loaded tasks are filtered again.
            updateFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void mostrarProgresso() {
        // An open dialog is reused, so getTaskTypes followed by getAllTasks shows one dialog
        // instead of stacking two.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.VirtualGymListTasksActivity_3));
        }
    }

    private void esconderProgresso() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** Tipos de tarefa do funcionário no ginásio atual; também enchem as listas do editor. */
    public void getTaskTypes() {
        mostrarProgresso();
        RequestParams params = new RequestParams();
        // Two lookups: ginasioActual holds the gym's name, and that name is the key whose value is
        // the gym id.
        params.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiTasks.php?method=getAllTaskTypeByEmployee", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (!isAdded()) return;
                String resposta = "";
                try {
                    resposta = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    if (jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymListTasksActivity.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getActivity().getApplicationContext(), progressDialog);
                        return;
                    }

                    if (jsonObject.getInt("successGetAllTaskTypeByEmployee") != 1) {
                        esconderProgresso();
                        // Uses the server's message when the reply has one, else the generic
                        // message.
                        showAlertDialogMessage(getString(R.string.no_comunication), jsonObject.optString("message", getString(R.string.no_comunication_message)));
                        return;
                    }
                    tiposTarefa.clear();
                    VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<VirtualGymTaskEditorActivity.TipoTarefa>();
                    VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<String>();
                    JSONArray tipos = jsonObject.getJSONArray("getAllTaskTypeByEmployee");
                    for (int i = 0; i < tipos.length(); i++) {
                        JSONObject tipo = tipos.getJSONObject(i);
                        Integer id = tipo.getInt("idTipoTarefa");
                        String descricao = tipo.getString("descricao");
                        // Each permission is an int copied from the reply, e.g. podeCriar 1 lets
                        // the type add tasks.
                        Filtro filtro = new Filtro(id, descricao, true);
                        filtro.addTask = tipo.getInt("podeCriar");
                        filtro.editTaskHour = tipo.getInt("podeEditar");
                        filtro.editTaskEmp = tipo.getInt("podeEditarResponsavel");
                        filtro.cancelTask = tipo.getInt("podeCancelar");
                        filtro.reopenTask = tipo.getInt("podeReabrir");
                        tiposTarefa.put(id, filtro);

                        JSONArray jsonDuracoes = tipo.getJSONArray("duracoes");
                        ArrayList<Integer> duracoes = new ArrayList<Integer>();
                        for (int j = 0; j < jsonDuracoes.length(); j++) {
                            duracoes.add(jsonDuracoes.getInt(j));
                        }
                        VirtualGymTaskEditorActivity.todosTiposTarefas.add(new VirtualGymTaskEditorActivity.TipoTarefa(id, descricao, tipo.getInt("showDateTime"), filtro.addTask, filtro.editTaskHour, filtro.editTaskEmp, filtro.cancelTask, duracoes));
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add(descricao);
                    }
                    // Tasks load only after the types are in place; the dialog is still open, so
                    // getAllTasks reuses it.
                    getAllTasks(true, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    esconderProgresso();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (!isAdded()) return;
                esconderProgresso();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Volta a carregar as tarefas do servidor.
     *
     * @param mostrarProgresso mostra a espera enquanto carrega
     * @param idFiltros        filtro guardado a aplicar no servidor, ou null para nenhum
     */
    public void getAllTasks(boolean mostrarProgresso, final Integer idFiltros) {
        if (mostrarProgresso) mostrarProgresso();
        RequestParams params = new RequestParams();
        params.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));
        // Without a saved filter, no idFiltros parameter is sent at all.
        if (idFiltros != null) params.put("idFiltros", idFiltros);

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiTasks.php?method=getAllTasksByEmployee", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (!isAdded()) return;
                String resposta = "";
                try {
                    resposta = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    if (jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymListTasksActivity.this);
                        requestToReload = 2;
                        // The filter is kept so the repeated call after renewal asks for the same
                        // filtered list.
                        idFiltrosToReload = idFiltros;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getActivity().getApplicationContext(), progressDialog);
                        return;
                    }

                    // The dialog closes before either outcome is shown.
                    esconderProgresso();
                    if (jsonObject.getInt("successGetAllTasksByEmployee") != 1) {
                        showAlertDialogMessage(getString(R.string.no_comunication), jsonObject.optString("message", getString(R.string.no_comunication_message)));
                        return;
                    }
                    JSONArray tarefas = jsonObject.getJSONArray("getAllTasksByEmployee");
                    // A new list rather than a cleared one; updateFilter then builds its visible
                    // list from it.
                    todasTarefas = new ArrayList<ListViewItem>();
                    for (int i = 0; i < tarefas.length(); i++) {
                        todasTarefas.add(lerTarefa(tarefas.getJSONObject(i)));
                    }
                    updateFilter();
                } catch (JSONException e) {
                    e.printStackTrace();
                    esconderProgresso();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (!isAdded()) return;
                esconderProgresso();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    private ListViewItem lerTarefa(JSONObject t) throws JSONException {
        ListViewItem item = new ListViewItem();
        item.idTarefas = t.getString("idTarefas");
        item.idTipoTarefa = t.getInt("idTipoTarefa");
        item.tipoTarefa = t.getString("tipoTarefa");
        item.fk_numSocio = t.getInt("fk_numSocio");
        item.nome = t.getString("nome");
        item.data_tarefa = t.getString("data_tarefa");
        item.hora_tarefa = t.getString("hora_tarefa");
        item.dataFimTarefa = t.getString("dataFimTarefa");
        item.idLembretesTarefas = t.getInt("idLembretesTarefas");
        item.dataLembrete = t.getString("dataLembrete");
        item.fk_idStatusGlobalTarefas = t.getInt("fk_idStatusGlobalTarefas");
        item.idStatusTarefa = t.getInt("fk_idStatusTarefa");
        item.archived = t.getInt("archived");
        item.fk_idGinasio = t.getInt("fk_idGinasio");
        item.numFuncionarioResponsavel = t.getString("numFuncionarioResponsavel");
        item.responsavel = t.getString("responsavel");
        item.fk_idAreaResponsavel = t.getInt("fk_idAreaResponsavel");
        item.hasApp = t.getString("hasApp");
        item.email = t.getString("email");
        item.numTelemovel = t.getString("numeroTelemovel");
        item.imagem = t.getString("imagem");
        item.observacoes = t.getString("observacoes");

        // Each task also records its responsibility area for other screens.
        managerAreas.put(item.fk_idAreaResponsavel, new ManagerUtilities.SpinnerItem(item.fk_idAreaResponsavel, t.getString("areaResponsabilidade")));

        // Um tipo sem permissões para o funcionário fica com todas a 0.
        item.filtro = tiposTarefa.get(item.idTipoTarefa);
        // A task whose type was not among the loaded types gets a new Filtro built from its own
        // type id and name.
        if (item.filtro == null) item.filtro = new Filtro(item.idTipoTarefa, item.tipoTarefa, true);

        item.diffDate = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Formatting today and parsing it back gives today's midnight, so only whole dates are
            // compared.
            long hoje = sdf.parse(sdf.format(Calendar.getInstance().getTime())).getTime();
            long data = sdf.parse(item.data_tarefa).getTime();
            // Dividing by a day in milliseconds and rounding absorbs 23- or 25-hour days: a task 3
            // days ahead gives 259200000 / 86400000 = 3, and 47 hours rounds to 2.
            item.diffDate = (int) Math.round((data - hoje) / 86400000.0);
        } catch (ParseException e) {
            // An unparseable task date leaves diffDate at 0, the same as today.
            e.printStackTrace();
        }
        return item;
    }

    /** Volta a mostrar as tarefas carregadas, com ou sem as arquivadas. */
    public void updateFilter() {
        List<ListViewItem> visiveis = new ArrayList<ListViewItem>();
        for (ListViewItem item : todasTarefas) {
            // archived 0 is a live task; any other value is shown only while archived tasks are
            // switched on.
            if (mostrarArquivadas || item.archived.intValue() == 0) visiveis.add(item);
        }
        if (adapter == null) {
            // The first call creates the adapter and attaches it; later calls update that same
            // adapter.
            adapter = new CustomListViewTasksAdapter(getActivity(), visiveis, visiveis.size(), this);
            listView.setAdapter(adapter);
        } else {
            adapter.updateList(visiveis);
            // The adapter keeps its own size field, which has to follow the new list.
            adapter.size = visiveis.size();
            adapter.notifyDataSetChanged();
        }
        textViewSemTarefas.setVisibility(visiveis.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Abre o formulário do servidor para finalizar a tarefa; a lista recarrega quando volta com
     * 601. O adaptador passa sempre false em tarefaTemporaria: as tarefas da lista não são
     * temporárias.
     */
    public void startCloseTask(ListViewItem item, boolean tarefaTemporaria) {
        // Only the task id goes to the close screen; code 600 is matched in onActivityResult.
        Intent intent = new Intent(getActivity(), VirtualGymWebCloseTask.class);
        intent.putExtra("idTarefa", item.idTarefas);
        startActivityForResult(intent, 600);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // 100 é a edição aberta pelo adaptador (101 = guardada) e 600 o fecho (601 = fechada).
        if (request == 100 && result == 101) {
            getAllTasks(true, null);
            // A saved edit shows the editor's own title and message when it returns them, else a
            // default confirmation.
            if (data != null && data.hasExtra("title") && data.hasExtra("message")) {
                showAlertDialogMessage(data.getStringExtra("title"), data.getStringExtra("message"));
            } else {
                showAlertDialogMessage(VirtualGymTaskEditorActivity.EDIT, getString(R.string.VirtualGymCalendarActivity_5));
            }
        }
        // Only a completed close (601) reloads; any other return keeps the list as it is.
        if (request == 600 && result == 601) {
            getAllTasks(true, null);
        }
    }

    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
    public void onDestroy() {
        if (mAccessTokenUtilities != null)
            mAccessTokenUtilities.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onTokenChange(Integer result) {
        if (result == 1) {
            // A token change with no request waiting does nothing.
            if (requestToReload == null) return;
            if (requestToReload == 1) {
                getTaskTypes();
            }
            if (requestToReload == 2) {
                getAllTasks(true, idFiltrosToReload);
            }
            // Cleared after the repeated call has started; that call sets it again if its reply
            // needs another renewal.
            requestToReload = null;
        } else {
            ((MainActivity) getActivity()).logout();
        }
    }
}
