/*
 * Binds each task in a list to a freshly inflated row and wires the row's buttons to server
 * requests: archiving, adding observations, reassigning the responsible employee, cancelling,
 * reopening and adding, editing or deleting a reminder date. Each request posts JSON through
 * RestClient after loading the stored access token into its static field. If the response carries
 * a "status" outside 200–299, the request's arguments are parked in the *ToReload fields under a
 * numeric requestToReload code, the adapter registers with the AccessTokenUtilities singleton and
 * asks it for a new token. When onTokenChange later receives 1 the parked request is replayed once
 * and cleared; any other value ends the session and opens the login screen. Employee picks made
 * through ManagerUtilities come back through onSelectedProf and lead to the reassignment dialog.
 */
package com.syrevan.EVOCHealthClub.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.EVOCHealthClub.GenericWebView;
import com.syrevan.EVOCHealthClub.MainActivity;
import com.syrevan.EVOCHealthClub.R;
import com.syrevan.EVOCHealthClub.VirtualGymListTasksActivity;
import com.syrevan.EVOCHealthClub.VirtualGymListTasksActivity.ListViewItem;
import com.syrevan.EVOCHealthClub.VirtualGymMainLoginActivity;
import com.syrevan.EVOCHealthClub.VirtualGymTaskEditorActivity;
import com.syrevan.EVOCHealthClub.lazyImages.ImageLoader;
import com.syrevan.EVOCHealthClub.library.ManagerUtilities.Funcionario;
import com.syrevan.EVOCHealthClub.library.ManagerUtilities.SpinnerItem;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomListViewTasksAdapter extends BaseAdapter implements TokenObserver, ManagerUtilities.Observer {

    /**
     * Cast to MainActivity wherever the hosting fragment is looked up or a token refresh starts,
     * so the adapter only works when built with a MainActivity; it is also the context for every
     * dialog, toast and preferences read.
     */
    Context context;
    /**
     * Rows counted by getCount and drawn by getView; updateList swaps this reference without
     * calling notifyDataSetChanged, so the caller has to refresh the list view itself.
     */
    private List<ListViewItem> items;
    LayoutInflater inflater;
    /**
     * Observations header of the row toggled last, so that toggling a different row can collapse
     * it; null until the first toggle.
     */
    View lastView;
    /**
     * Observation text view of that same row; this text view, not its container, is what gets
     * hidden when another row is toggled.
     */
    View lastViewObs;
    /**
     * Starts as a copy of the constructor's list and grows on every updateList call, because new
     * items are appended without clearing the old ones.
     */
    public  ArrayList<ListViewItem> arraylist;

    /**
     * One dialog slot shared by every request: reopenTask and updateObservations reuse it while it
     * is showing, cancelTask and toggleArchive always replace it, and it is handed to the token
     * refresh.
     */
    private ProgressDialog progressDialog;
    /**
     * Assigned the AccessTokenUtilities singleton only when a response reports a non-2xx status,
     * right before this adapter registers itself as its observer.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Selects the request onTokenChange replays: 2 reassignment, 3 observation, 4 cancel, 5
     * reminder, 6 archive, 7 reopen; null when nothing is parked. Only one request is held, so a
     * second failing response before the refresh ends overwrites the first.
     */
    private Integer requestToReload = null;
    public ImageLoader imageLoader;
    /**
     * Task argument parked for codes 2, 3, 4, 6 and 7; since those codes share it, only the branch
     * matching requestToReload should read it.
     */
    private ListViewItem itemToReload;
    /**
     * Employee picked for the reassignment, replayed under code 2.
     */
    private Funcionario funcToReload;

    private int lastPosition = -1;
    public Date dataSelecionada  = new Date();

    /**
     * Boxed so onTokenChange can tell a saved flag from none; null means no reassignment is
     * waiting.
     */
    private Boolean numFuncionarioGestorClienteToReload;

    public int size;
    VirtualGymListTasksActivity virtualGymListTasksActivity;


    /**
     * Observation text and the two row views it updates, parked for code 3; the replay runs only
     * when all of them and the item are non-null.
     */
    private String observacaoToReload;
    private TextView txtToReload;
    private LinearLayout linearLayoutObservacoesToReload;

    /**
     * Archived flag as it was before the toggle, parked for code 6 so the replay flips it in the
     * same direction.
     */
    private Integer archivedToReload;

    /**
     * Area id parked for the code 2 replay, where it is unboxed into an int parameter.
     */
    private Integer fk_idAreaResponsavelToReload;

    /**
     * Task whose employee icon was tapped last; askIfChangeManagerOfClient reads it when
     * ManagerUtilities reports the chosen employee, since the callback carries no task.
     */
    VirtualGymListTasksActivity.ListViewItem taskToUpdateEmp;


    /**
     * Task id shared by the code 5 and code 6 replays; both branches clear it.
     */
    private Integer idTarefaToReload;
    /**
     * Remaining reminder arguments parked for code 5; the saved type keeps the add, edit or delete
     * action so the replay repeats the same one.
     */
    private Integer idLembretesTarefasToReload;
    private Integer numFuncionarioToReload;
    private String dataToReload;
    private Integer typeToReload;

    /**
     * Row views of the reminder whose request failed, kept so the code 5 replay can redraw them;
     * the image view also serves as the presence check before replaying.
     */
    private ImageView imageViewImagemLembreteToReload;
    private ImageView imageViewEditarLembreteToReload;
    private ImageView imageViewApagarLembreteToReload;
    private TextView textViewLembreteToReload;

    /**
     * Stores the list as items plus a copy in arraylist and builds an ImageLoader on the
     * application context. The fragment argument is used only to start the task editor for a
     * result; other fragment calls look it up through the MainActivity container.
     */
    public CustomListViewTasksAdapter(Activity context, List<ListViewItem> items, int size, VirtualGymListTasksActivity virtualGymListTasksActivity) {
        super();
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = new ImageLoader(this.context.getApplicationContext());
        this.size = size;
        this.arraylist = new ArrayList<ListViewItem>();
        this.arraylist.addAll(items);
        this.lastView = null;
        this.lastViewObs = null;
        this.virtualGymListTasksActivity = virtualGymListTasksActivity;
    }

    /**
     * Replaces items outright but appends to arraylist, so after two calls arraylist holds both
     * lists' entries while items holds only the latest.
     */
    public void updateList(List<ListViewItem> items){
        this.items = items;
        this.arraylist.addAll(items);
    }

    @Override
    public int getCount() {
        // Row count comes from items alone, independent of arraylist and of the size field.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are read by position straight from items.
        final ListViewItem item = (ListViewItem) items.get(position);
        // A fresh row is inflated on every call and convertView is not reused, so each view below
        // starts from the layout defaults and no state leaks between items.
        View vi = inflater.inflate(R.layout.item_list_tasks, null);

        RelativeLayout linearLayoutNotSelected = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutNotSelected);
        final ImageView imageViewExercise = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
        final ImageView barraLateralTarefa = (ImageView) vi.findViewById(R.id.barraLateralTasks);
        final ImageView imageViewCallCellPhone = (ImageView) vi.findViewById(R.id.itemImageViewCallCellPhone);
        final ImageView imageViewClientOptions = (ImageView) vi.findViewById(R.id.itemImageViewClientOptions);
        final TextView textViewNome = (TextView) vi.findViewById(R.id.itemTextViewNome);
        final TextView textViewDiff = (TextView) vi.findViewById(R.id.itemTextViewDiff);
        final TextView txtAtribuidor = (TextView) vi.findViewById(R.id.itemTextViewAtribuidorSelected);
        final TextView txtReg = (TextView) vi.findViewById(R.id.itemTextViewClientInfo);
        final LinearLayout linearLayoutItemObservacoes = (LinearLayout) vi.findViewById(R.id.itemObservacoesLL);
        final ImageView itemTextViewObservacoesIV = (ImageView) vi.findViewById(R.id.itemTextViewObservacoesIV);
        final TextView itemTextViewObservacoesLabel = (TextView) vi.findViewById(R.id.itemTextViewObservacoesLabel);
        final TextView txtObservacoes = (TextView) vi.findViewById(R.id.itemTextViewObservacoesSelected);
        final LinearLayout linearLayoutObservacoes = (LinearLayout) vi.findViewById(R.id.linearLayoutObservacoes);
        final ImageView imageViewObservacoes = (ImageView) vi.findViewById(R.id.imageViewObservacoes);
        final LinearLayout linearLayoutObservacoesShow = (LinearLayout) vi.findViewById(R.id.itemObservacoesLL);
        final ImageView itemImageViewCloseTask = (ImageView) vi.findViewById(R.id.itemImageViewCloseTask);
        final ImageView imageViewAtribuidor = (ImageView) vi.findViewById(R.id.imageViewAtribuidor);
        final LinearLayout linearLayoutChangeProf = (LinearLayout) vi.findViewById(R.id.linearLayoutChangeProf);
        final LinearLayout linearLayoutSave = (LinearLayout) vi.findViewById(R.id.linearLayoutSave);
        final LinearLayout linearLayoutCallCellPhone = (LinearLayout) vi.findViewById(R.id.linearLayoutCallCellPhone);
        final ImageView itemImageViewCancelTask = (ImageView) vi.findViewById(R.id.itemImageViewCancelTask);

        final ImageView imageViewImagemLembrete = (ImageView) vi.findViewById(R.id.imageViewImagemLembrete);
        final ImageView imageViewEditarLembrete = (ImageView) vi.findViewById(R.id.imageViewEditarLembrete);
        final ImageView imageViewApagarLembrete = (ImageView) vi.findViewById(R.id.imageViewApagarLembrete);
        final ImageView imageViewArchive = (ImageView) vi.findViewById(R.id.imageViewArchive);
        final TextView textViewLembrete = (TextView) vi.findViewById(R.id.textViewLembrete);
        final TextView textViewDateOfTask = (TextView) vi.findViewById(R.id.textViewDateOfTask);

        final LinearLayout linearLayoutReview = (LinearLayout) vi.findViewById(R.id.linearLayoutReview);
        final ImageView imageViewReview = (ImageView) vi.findViewById(R.id.itemImageViewReview);

        //get Archived Status
        if (item.archived.intValue() == 1){
            imageViewArchive.setImageResource(R.drawable.unarchive);
        }else {
            imageViewArchive.setImageResource(R.drawable.archive);
        }

        imageViewArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Hands over the current flag and the parsed task id; toggleArchive works out
                    // the new value itself.
                    toggleArchive(item.archived, Integer.parseInt(item.idTarefas), item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //get task data
        if (item.hora_tarefa.equals("") || item.hora_tarefa.equals("null")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdfExhibition = new SimpleDateFormat("dd-MM-yyyy");
            String formattedDate = "";
            try {
                Date date = sdf.parse(item.data_tarefa);
                formattedDate = sdfExhibition.format(date);
            } catch (ParseException e) {
                formattedDate = item.data_tarefa;
            }

            textViewDateOfTask.setText(formattedDate);
        }else{
            // With a time, date and time are joined by " - " to fit the parse pattern and seconds
            // are dropped for display; on a parse failure the joined raw text is shown.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd - HH:mm:ss");
            SimpleDateFormat sdfExhibition = new SimpleDateFormat("dd-MM-yyyy - HH:mm");
            String formattedDate = "";
            try {
                Date date = sdf.parse(item.data_tarefa + " - " + item.hora_tarefa);
                formattedDate = sdfExhibition.format(date);
            } catch (ParseException e) {
                formattedDate = item.data_tarefa + " - " + item.hora_tarefa;
            }

            textViewDateOfTask.setText(formattedDate);
        }

        // Logged-in employee number as a string, default empty, compared with
        // numFuncionarioResponsavel in every level-1 permission check below.
        SharedPreferences prefs = this.context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        String numFuncionario = prefs.getString("numFuncionario", "");

        // The permission filters share one scheme: 0 hides the control, 1 shows it only when the
        // logged-in employee is the task's responsible, 2 always shows it, and any other value
        // hides it.
        if (item.filtro.editTaskEmp.intValue() == 0){
            linearLayoutChangeProf.setVisibility(View.GONE);
        }else if (item.filtro.editTaskEmp.intValue() == 1 && numFuncionario.equals(item.numFuncionarioResponsavel)){
            linearLayoutChangeProf.setVisibility(View.VISIBLE);
        }else if (item.filtro.editTaskEmp.intValue() == 2){
            linearLayoutChangeProf.setVisibility(View.VISIBLE);
        }else{
            linearLayoutChangeProf.setVisibility(View.GONE);
        }

        // Picks the observation icon from editTaskHour; level 1 on another employee's task sets
        // nothing here and keeps the layout icon. The status check near the end can still replace
        // it.
        if (item.filtro.editTaskHour.intValue() == 0){
            imageViewObservacoes.setImageResource(R.drawable.text_editor);
        }else if (item.filtro.editTaskHour.intValue() == 1 && numFuncionario.equals(item.numFuncionarioResponsavel)){
            imageViewObservacoes.setImageResource(R.drawable.edit_file_2);
        }else if (item.filtro.editTaskHour.intValue() == 2){
            imageViewObservacoes.setImageResource(R.drawable.edit_file_2);
        }


        //reminder section
        if (item.idLembretesTarefas.intValue() == 0){
            imageViewImagemLembrete.setImageResource(R.drawable.icon_add_reminder);
            textViewLembrete.setText(R.string.tasks_adapter_1);
            imageViewEditarLembrete.setVisibility(View.GONE);
            imageViewApagarLembrete.setVisibility(View.GONE);
        }else{
            imageViewImagemLembrete.setImageResource(R.drawable.notification_bell);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdfExhibition = new SimpleDateFormat("dd-MM-yyyy");
            String formattedDate = "";
            try {
                Date date = sdf.parse(item.dataLembrete);
                formattedDate = sdfExhibition.format(date);
            } catch (ParseException e) {
                formattedDate = item.dataLembrete;
            }

            textViewLembrete.setText(String.format(context.getString(R.string.tasks_adapter_2), formattedDate));
            imageViewEditarLembrete.setVisibility(View.VISIBLE);
            imageViewApagarLembrete.setVisibility(View.VISIBLE);
        }

        // Employee number as Integer for the reminder requests; the "0" default keeps parseInt
        // from failing when nothing is stored.
        final Integer fk_numFuncionario = Integer.parseInt(prefs.getString("numFuncionario", "0"));

        // Tapping the bell or the text opens the add dialog only while the item has no reminder;
        // once one exists, only the edit and delete icons act.
        imageViewImagemLembrete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (item.idLembretesTarefas.intValue() == 0){
                    chooseDateDialog(Integer.parseInt(item.idTarefas), item.idLembretesTarefas, fk_numFuncionario, 1, imageViewImagemLembrete, imageViewEditarLembrete, imageViewApagarLembrete, textViewLembrete);
                }

            }
        });

        textViewLembrete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (item.idLembretesTarefas.intValue() == 0){
                    chooseDateDialog(Integer.parseInt(item.idTarefas), item.idLembretesTarefas, fk_numFuncionario, 1, imageViewImagemLembrete, imageViewEditarLembrete, imageViewApagarLembrete, textViewLembrete);
                }

            }
        });

        imageViewEditarLembrete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit is type 2: the same date dialog, sending the existing reminder id.
                chooseDateDialog(Integer.parseInt(item.idTarefas), item.idLembretesTarefas, fk_numFuncionario, 2, imageViewImagemLembrete, imageViewEditarLembrete, imageViewApagarLembrete, textViewLembrete);
            }
        });

        imageViewApagarLembrete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Delete is type 3: no dialog, and the null date is left out of the payload by
                    // gerirLembrete.
                    gerirLembrete(Integer.parseInt(item.idTarefas), item.idLembretesTarefas, fk_numFuncionario, null, 3, imageViewImagemLembrete, imageViewEditarLembrete, imageViewApagarLembrete, textViewLembrete);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        imageViewObservacoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full editor is considered only for global status 1 with edit permission
                // above 0; every other case offers a simple dialog to add an observation instead.
                if (item.filtro.editTaskHour.intValue() != 0 && item.fk_idStatusGlobalTarefas.intValue() == 1){

                    // Inside that branch, level 1 on another employee's task matches neither test,
                    // so the tap does nothing.
                    if (item.filtro.editTaskHour.intValue() == 2 || (item.filtro.editTaskHour.intValue() == 1 && numFuncionario.equals(item.numFuncionarioResponsavel))){
                        Intent intent;
                        intent = new Intent(context, VirtualGymTaskEditorActivity.class);
                        intent.putExtra("edit", true);
                        intent.putExtra("idTarefa", Integer.parseInt(item.idTarefas));
                        intent.putExtra("idTipoTarefa", item.idTipoTarefa);
                        intent.putExtra("numSocio", item.fk_numSocio);
                        intent.putExtra("data_tarefa", item.data_tarefa);
                        intent.putExtra("hora_tarefa", item.hora_tarefa);
                        intent.putExtra("dataFimTarefa", item.dataFimTarefa);
                        intent.putExtra("fk_idGinasio", item.fk_idGinasio);
                        intent.putExtra("numFuncionarioResponsavel", Integer.parseInt(item.numFuncionarioResponsavel));
                        intent.putExtra("type", "T");
                        // Started from the fragment with request code 100, so the result is
                        // delivered to the fragment's onActivityResult.
                        virtualGymListTasksActivity.startActivityForResult(intent,100);
                    }


                }else {

                    // Starts empty; an empty entry is later dropped by updateObservations without
                    // any request.
                    final EditText taskEditText = new EditText(context);
                    taskEditText.setText("");
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.tasks_adapter_3)
                            .setMessage(R.string.tasks_adapter_4)
                            .setView(taskEditText)
                            .setPositiveButton(R.string.save_label, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String observacoes = String.valueOf(taskEditText.getText());
                                    // linearLayoutObservacoesShow is found by the same id as
                                    // linearLayoutItemObservacoes, so a successful save makes this
                                    // row's observations header visible.
                                    updateObservations(item, observacoes, txtObservacoes, linearLayoutObservacoesShow);
                                }
                            })
                            .setNegativeButton(R.string.cancel_label, null)
                            .create();
                    dialog.show();

                }
            }
        });

        // Closing is delegated to the fragment in the MainActivity container with false as its
        // second argument; the adapter sends no request itself.
        itemImageViewCloseTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((VirtualGymListTasksActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container)).startCloseTask(item, false);
            }
        });

        imageViewAtribuidor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new ManagerUtilities is built with this adapter as observer, so the chosen
                // employee arrives through onSelectedProf.
                ManagerUtilities manager = new ManagerUtilities(context, inflater, CustomListViewTasksAdapter.this);
                manager.getAllEmployees(Integer.valueOf(Integer.parseInt(item.numFuncionarioResponsavel)), Integer.valueOf(1), item.fk_idGinasio);

                // Remembered for askIfChangeManagerOfClient, which reads this field rather than
                // receiving the task.
                taskToUpdateEmp = item;
            }
        });

        // Cancel permission uses the same 0/1/2 scheme as the other filters.
        if (item.filtro.cancelTask.intValue() == 0){
            itemImageViewCancelTask.setVisibility(View.GONE);
        }else if (item.filtro.cancelTask.intValue() == 1 && numFuncionario.equals(item.numFuncionarioResponsavel)){
            itemImageViewCancelTask.setVisibility(View.VISIBLE);
        }else if (item.filtro.cancelTask.intValue() == 2){
            itemImageViewCancelTask.setVisibility(View.VISIBLE);
        }else{
            itemImageViewCancelTask.setVisibility(View.GONE);
        }

        //mostrar botao de fechar tarefa para o proprio gestor encerrar
        if (numFuncionario.equals(item.numFuncionarioResponsavel)){
            itemImageViewCloseTask.setVisibility(View.VISIBLE);
        }else{
            itemImageViewCloseTask.setVisibility(View.GONE);
        }

        itemImageViewCancelTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The confirmation cannot be dismissed with back or an outside tap; only Yes or No
                // closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setTitle(R.string.tasks_adapter_5);
                builder.setMessage(R.string.tasks_adapter_6);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            cancelTask(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });


        // Appends a status tag to the task type for global statuses 2, 3 and 4; status 1 shows the
        // type alone.
        String inserir = item.tipoTarefa;
        if (item.fk_idStatusGlobalTarefas.intValue() == 2) inserir += "\n(Fechada)";
        if (item.fk_idStatusGlobalTarefas.intValue() == 3) inserir += "\n(Cancelada)";
        if (item.fk_idStatusGlobalTarefas.intValue() == 4) inserir += "\n(Adormecida)";
        textViewNome.setText(inserir);
        // tasks_adapter_7 receives the member number first and the name second.
        txtReg.setText(String.format(context.getString(R.string.tasks_adapter_7), item.fk_numSocio, item.nome));


        // diffDate picks the wording: -1, other negatives, 0, 1 and other positives each have
        // their own string. Negatives are shown as positive counts, so -5 becomes 5 in
        // tasks_adapter_9, while 7 is shown as 7 in tasks_adapter_12.
        if (item.diffDate < 0){
            if (item.diffDate == -1){
                textViewDiff.setText(R.string.tasks_adapter_8);
            }else{
                textViewDiff.setText(String.format(context.getString(R.string.tasks_adapter_9), (item.diffDate*-1)));
            }
        }else{
            if (item.diffDate == 0){
                textViewDiff.setText(R.string.tasks_adapter_10);
            }else{
                if (item.diffDate == 1){
                    textViewDiff.setText(R.string.tasks_adapter_11);
                }else{
                    textViewDiff.setText(String.format(context.getString(R.string.tasks_adapter_12), item.diffDate));
                }
            }
        }



        // The side bar colour follows idStatusTarefa only while the global status is 1 or 2; task
        // statuses not listed fall to the default colour.
        if (item.fk_idStatusGlobalTarefas.intValue() == 1 || item.fk_idStatusGlobalTarefas.intValue() == 2) {
            switch (item.idStatusTarefa) {
                case 1:
                    barraLateralTarefa.setBackgroundColor(Color.rgb(0, 149, 213));
                    break;

                case 2:
                    barraLateralTarefa.setBackgroundColor(Color.rgb(211, 195, 41));
                    break;

                case 3:
                    barraLateralTarefa.setBackgroundColor(Color.rgb(213, 24, 0));
                    break;

                case 6:
                    barraLateralTarefa.setBackgroundColor(Color.rgb(213, 120, 0));
                    break;

                case 7:
                    barraLateralTarefa.setBackgroundColor(Color.rgb(141, 198, 63));
                    break;

                default:
                    barraLateralTarefa.setBackgroundColor(Color.rgb(250, 10, 10));
                    break;
            }
        }else if (item.fk_idStatusGlobalTarefas.intValue() == 3){
            barraLateralTarefa.setBackgroundColor(Color.rgb(41, 41, 41));
        }else if (item.fk_idStatusGlobalTarefas.intValue() == 4){
            barraLateralTarefa.setBackgroundColor(Color.rgb(40, 18, 57));
        }

        // Counts the channels for reaching the member: app flag "1", a non-empty email and a
        // non-empty mobile number. With only an email, ways is 1 and the notify button shows.
        int ways = 0;
        if (item.hasApp.equals("1")){
            ways++;
        }
        if (!item.email.equals("")){
            ways++;
        }
        if (!item.numTelemovel.equals("")){
            ways++;
        }

        imageViewCallCellPhone.setImageResource(R.drawable.notifications);

        // With no channel the button is hidden and its listener removed; otherwise a tap passes
        // email, mobile, app flag and member number to
        // NotificationsUtilites.chooseNotificationToSend.
        if (ways == 0){
            linearLayoutCallCellPhone.setVisibility(View.GONE);
            imageViewCallCellPhone.setOnClickListener(null);
        }else{
            linearLayoutCallCellPhone.setVisibility(View.VISIBLE);
            imageViewCallCellPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationsUtilites.chooseNotificationToSend(context, item.email, item.numTelemovel, item.hasApp, item.fk_numSocio);
                }
            });
        }

        // Only a non-empty image URL is loaded; Picasso resizes it to 60 by 60 pixels, applies
        // CircleTransform and shows the placeholder meanwhile, while an empty URL keeps the layout
        // image.
        if (!item.imagem.equals("")){
            Picasso.get().load(item.imagem).resize(60,60).placeholder(R.drawable.userphoto).transform(new CircleTransform()).into(imageViewExercise);
        }
        // An empty or literal "null" responsible name hides the assigner line.
        if(item.responsavel.equals("null") || item.responsavel.equals("")){
            txtAtribuidor.setVisibility(View.GONE);
            txtAtribuidor.setText("null");
        }else{
            txtAtribuidor.setText(String.format(context.getString(R.string.tasks_adapter_13), item.responsavel));
            txtAtribuidor.setVisibility(View.VISIBLE);
        }

        // The observations section exists only when text exists; the text part is collapsed again
        // just below, leaving only the header visible.
        if(item.observacoes.equals("null") || item.observacoes.equals("")){
            linearLayoutItemObservacoes.setVisibility(View.GONE);
            linearLayoutObservacoes.setVisibility(View.GONE);
        }else{
            linearLayoutObservacoes.setVisibility(View.VISIBLE);
            linearLayoutItemObservacoes.setVisibility(View.VISIBLE);
            txtObservacoes.setText(item.observacoes);
        }

        // Every row starts collapsed, overriding the visibility set above; the label text itself
        // records the open or closed state for the toggle.
        itemTextViewObservacoesLabel.setText(R.string.tasks_adapter_14);
        itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
        linearLayoutObservacoes.setVisibility(View.GONE);
        linearLayoutItemObservacoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The state test compares the shown label with tasks_adapter_14, so that string
                // and tasks_adapter_15 must differ for the toggle to flip.
                if (itemTextViewObservacoesLabel.getText().equals(context.getString(R.string.tasks_adapter_14))){
                    itemTextViewObservacoesLabel.setText(R.string.tasks_adapter_15);
                    itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_up);
                    linearLayoutObservacoes.setVisibility(View.VISIBLE);
                    // The text is shown explicitly because collapsing from another row hides the
                    // text view itself, not its container.
                    txtObservacoes.setVisibility(View.VISIBLE);
                }else {
                    itemTextViewObservacoesLabel.setText(R.string.tasks_adapter_14);
                    itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
                    linearLayoutObservacoes.setVisibility(View.GONE);
                }

                // When another row's header is tapped, the earlier row has its text hidden and its
                // label and arrow reset, so it reads as closed again.
                if (lastView != null){
                    if (lastView != linearLayoutItemObservacoes){
                        lastViewObs.setVisibility(View.GONE);
                        ((TextView) lastView.findViewById(R.id.itemTextViewObservacoesLabel)).setText(R.string.tasks_adapter_14);
                        ((ImageView) lastView.findViewById(R.id.itemTextViewObservacoesIV)).setImageResource(R.drawable.icon_arrow_down);
                    }
                }

                // Recorded after the check so the next tap, on any row, compares against this one.
                lastView = linearLayoutItemObservacoes;
                lastViewObs = txtObservacoes;
            }
        });


        // Opens the client menu through a fresh ManagerUtilities with this adapter as observer.
        imageViewClientOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManagerUtilities manager = new ManagerUtilities(context, inflater, CustomListViewTasksAdapter.this);
                manager.showClientMenu(item.fk_numSocio);
            }
        });

        // Every returned row runs the slide-up animation, since each call inflates a new view.
        vi.startAnimation(AnimationUtils.loadAnimation(context, R.anim.up_from_bottom));

        lastPosition = position;


        //correct layout size
        LinearLayout linearLayoutInfos = (LinearLayout) vi.findViewById(R.id.linearLayoutInfos);
        // A spacer view's height is derived from the measured heights of the two info layouts plus
        // an allowance for the observations header.
        LinearLayout linearLayoutAllInfo = (LinearLayout) vi.findViewById(R.id.linearLayoutAllInfo);

        View viewCorrectLayout = vi.findViewById(R.id.viewCorrectLayout);
        ViewGroup.LayoutParams paramsCorrectLayout = viewCorrectLayout.getLayoutParams();

        // measure(0, 0) passes UNSPECIFIED specs, giving each layout its natural height before the
        // row is attached.
        linearLayoutInfos.measure(0, 0);
        linearLayoutAllInfo.measure(0, 0);
        linearLayoutItemObservacoes.measure(0, 0);

        int linearLayoutInfosHeight = linearLayoutInfos.getMeasuredHeight();
        int linearLayoutAllInfoHeight = linearLayoutAllInfo.getMeasuredHeight();

        int totalHeight = 0;
        int totalAux1 = 0;
        int totalAux2 = 0;
        // The allowance is 1 dp without observations and 30 dp with them, converted through dp2px.
        if (item.observacoes.equals("null") || item.observacoes.equals("")){
            totalAux1 = dp2px(1);
            totalAux2 = dp2px(1);
        }else{
            totalAux1 = dp2px(30);
            totalAux2 = dp2px(30);
        }

        // Spacer = allowance + max(0, infos − (allInfo + allowance)). At density 2 with
        // observations the allowance is 60 px; with infos 300 and allInfo 200, 300 > 260 gives 60
        // + 40 = 100 px, while infos 250 leaves 60.
        totalHeight += totalAux1;
        int totalHeight2 = (linearLayoutAllInfoHeight + totalAux2);
        if (linearLayoutInfosHeight > totalHeight2){
            totalHeight += (linearLayoutInfosHeight - totalHeight2);
        }

        paramsCorrectLayout.height = totalHeight;
        viewCorrectLayout.setLayoutParams(paramsCorrectLayout);



        // Any global status other than 1 removes archive, reassign, save, cancel and reminder
        // controls and sets the plain observation icon; placed after the permission checks so it
        // overrides them.
        if (item.fk_idStatusGlobalTarefas.intValue() != 1){
            imageViewArchive.setVisibility(View.GONE);
            imageViewObservacoes.setImageResource(R.drawable.text_editor);
            linearLayoutChangeProf.setVisibility(View.GONE);
            linearLayoutSave.setVisibility(View.GONE);
            itemImageViewCancelTask.setVisibility(View.GONE);
            vi.findViewById(R.id.linearLayoutLembrete).setVisibility(View.GONE);
        }else{
            vi.findViewById(R.id.linearLayoutLembrete).setVisibility(View.VISIBLE);
        }

        //show review layout
        if (item.fk_idStatusGlobalTarefas.intValue() == 2){
            // Global status 2 shows the review button, which opens GenericWebView for this task.
            linearLayoutReview.setVisibility(View.VISIBLE);

            imageViewReview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, GenericWebView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The task id goes as a String and the bar title as a string resource id, not
                    // as text.
                    intent.putExtra("idTarefas", "" + item.idTarefas);
                    intent.putExtra("customBarName", R.string.check_responses);
                    context.startActivity(intent);
                }
            });
        }else{
            linearLayoutReview.setVisibility(View.GONE);
        }

        //reopen task
        ImageView itemImageViewReOpen = (ImageView) vi.findViewById(R.id.itemImageViewReOpen);
        // Reopening asks for confirmation before calling reopenTask; No just closes the dialog.
        itemImageViewReOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.CustomListViewTasksAdapter_1);
                builder.setMessage(R.string.CustomListViewTasksAdapter_2);
                builder.setCancelable(true);
                builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            reopenTask(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
            }
        });

        //check permissions
        if (item.fk_idStatusGlobalTarefas.intValue() == 1 || item.fk_idStatusGlobalTarefas.intValue() == 2){
            // Reopen is offered only for global statuses other than 1 and 2, and then only through
            // the reopenTask permission in the usual 0/1/2 scheme.
            itemImageViewReOpen.setVisibility(View.GONE);
        }else{

                if (item.filtro.reopenTask.intValue() == 0){
                    itemImageViewReOpen.setVisibility(View.GONE);
                }else if (item.filtro.reopenTask.intValue() == 1 && numFuncionario.equals(item.numFuncionarioResponsavel)){
                    itemImageViewReOpen.setVisibility(View.VISIBLE);
                }else if (item.filtro.reopenTask.intValue() == 2){
                    itemImageViewReOpen.setVisibility(View.VISIBLE);
                }else{
                    itemImageViewReOpen.setVisibility(View.GONE);
                }

        }


        return vi;
    }

    /**
     * Sends a tasksOperation request for one task carrying its type, member, id, responsible and
     * current date and time. Success reloads the fragment's task list; a returned failure shows
     * the server's title and message; a token failure parks the item under code 7.
     */
    public void reopenTask(final ListViewItem item) throws JSONException {

        // A dialog is created when none exists or the existing one is no longer showing, so a
        // replay that arrives while one is visible reuses it.
        if (progressDialog == null){
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.wait_please_label));
        }

        if(!progressDialog.isShowing()){
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.wait_please_label));
        }

        JSONObject jsonParams = new JSONObject();
        SharedPreferences prefs = this.context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        String numFuncionario = prefs.getString("numFuncionario", "");
        jsonParams.put("numFuncionarioAtribuidor", numFuncionario);

        JSONObject operationParams = new JSONObject();
        // operationType 5 is sent both at request level and inside the task entry.
        operationParams.put("operationType", 5);
        jsonParams.put("operation", operationParams);

        JSONArray arrItems = new JSONArray();

        // The list holds this one task; temporaryTask 0 and validateTaskOperation 1 are fixed
        // values.
        JSONObject tarefaNovaJson = new JSONObject();
        tarefaNovaJson.put("fk_idTipoTarefa", item.idTipoTarefa);
        tarefaNovaJson.put("fk_numSocio", item.fk_numSocio);
        tarefaNovaJson.put("idTarefas", item.idTarefas);
        tarefaNovaJson.put("numFuncionarioResponsavel", item.numFuncionarioResponsavel);
        tarefaNovaJson.put("operationType", 5);
        tarefaNovaJson.put("temporaryTask", 0);

        JSONObject jsonUpdate = new JSONObject();
        // toUpdate repeats the stored date and time unchanged.
        jsonUpdate.put("data_tarefa", item.data_tarefa);
        jsonUpdate.put("hora_tarefa", item.hora_tarefa);

        tarefaNovaJson.put("toUpdate", jsonUpdate);
        tarefaNovaJson.put("validateTaskOperation", 1);

        arrItems.put(tarefaNovaJson);

        jsonParams.put("updateTasksList", arrItems);

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");



        SharedPreferences prefs2 = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // RestClient.currentToken is static and reloaded from preferences before every request, so
        // a replay sends whatever token is stored at that moment; "accessToken" is the fallback
        // when nothing is stored.
        RestClient.currentToken = prefs2.getString("accessToken", "accessToken");

        RestClient.postJson(context, Constants.BASE_URL, "apiTasks.php?method=tasksOperation", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resposta = "";

                try {
                    resposta = new String(response, "UTF-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    // A "status" outside 200–299 parks the request and skips all success handling;
                    // responses without "status", or that fail to parse here, fall through to the
                    // second block.
                    if (jsonObject.has("status")){
                        if(jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(CustomListViewTasksAdapter.this);
                            requestToReload = 7;
                            itemToReload = item;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((MainActivity) context, context, progressDialog);
                            return;
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    // A missing key or a value that does not parse lands in the catch, which shows
                    // the no-communication alert and closes the dialog.
                    int success = Integer.parseInt(jsonObject.getString("successTasksOperation"));
                    if (success == 1){
                        VirtualGymListTasksActivity fragment = ((VirtualGymListTasksActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container));
                        // The fragment is looked up in the MainActivity container at callback time
                        // rather than held, so the reload reaches whichever fragment is current.
                        fragment.getAllTasks(true, null);
                        progressDialog.dismiss();
                    }else{
                        showAlertDialog(jsonObject.getString("title"), jsonObject.getString("message"));
                        progressDialog.dismiss();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });

    }

    //dp to px
    protected int dp2px(int dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating: 30 dp at density 2 gives
        // 60.5, hence 60, and 1 dp at density 1.5 gives 2.0, hence 2.
        return (int) (dp * this.context.getResources().getDisplayMetrics().density + 0.5f);
    }


    /**
     * Asks whether the chosen employee should also become the client's manager for the task's
     * area; the positive button reassigns with that flag, the negative one without it, and the
     * neutral one cancels.
     */
    private void askIfChangeManagerOfClient(Funcionario func) {

        // The area comes from the task saved by the employee icon tap, and its description from
        // the static managerAreas map.
        final int fk_idAreaResponsavel = taskToUpdateEmp.fk_idAreaResponsavel;
        final String NOME_ATRIBUIDO = func.getName();
        final Funcionario funcionario = func;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so one of the three buttons has to be pressed.
        builder.setCancelable(false);
        // The message takes four arguments: the employee name, the area description twice, and the
        // name again.
        builder.setMessage(String.format(context.getString(R.string.tasks_adapter_16),
                func.getName(),
                VirtualGymListTasksActivity.managerAreas.get(Integer.valueOf(fk_idAreaResponsavel)).desc,
                VirtualGymListTasksActivity.managerAreas.get(Integer.valueOf(fk_idAreaResponsavel)).desc,
                NOME_ATRIBUIDO));

        // Positive: reassign the task and also send the employee as the client's manager.
        builder.setPositiveButton(String.format(context.getString(R.string.tasks_adapter_17), VirtualGymListTasksActivity.managerAreas.get(Integer.valueOf(fk_idAreaResponsavel)).desc), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    UpdateResponsibleOfTask(taskToUpdateEmp, funcionario, true, fk_idAreaResponsavel);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // Negative: reassign the task only.
        builder.setNegativeButton(R.string.tasks_adapter_18, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    UpdateResponsibleOfTask(taskToUpdateEmp, funcionario, false, fk_idAreaResponsavel);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();

    }

    /**
     * Posts the new responsible's id, the assigning employee and the area to
     * updateResponsibleOfTask, with the task id in the query string. When the flag is true the
     * same id also goes as numFuncionarioGestorCliente, and the success toast differs.
     */
    private void UpdateResponsibleOfTask(final ListViewItem item, final Funcionario func , final boolean numFuncionarioGestorCliente, final int fk_idAreaResponsavel) throws JSONException, UnsupportedEncodingException {

        SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        JSONObject jsonParams = new JSONObject();

        String numFuncionarioNovo = String.valueOf(func.getId());

        jsonParams.put("numFuncionarioNovo", numFuncionarioNovo);

        // Falls back to " - " when no employee number is stored.
        jsonParams.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", " - "));

        if (numFuncionarioGestorCliente){
            jsonParams.put("numFuncionarioGestorCliente", numFuncionarioNovo);
        }

        jsonParams.put("fk_idAreaResponsavel", fk_idAreaResponsavel);

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        SharedPreferences prefs2 = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs2.getString("accessToken", "accessToken");

        RestClient.postJson(context, Constants.BASE_URL, "apiTasks.php?method=updateResponsibleOfTask&idTarefa="+item.idTarefas, entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resposta = "";

                try {
                    resposta = new String(response, "UTF-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    if (jsonObject.has("status")){
                        // On a token failure every argument, flag and area included, is parked
                        // under code 2 before a new token is requested.
                        if(jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(CustomListViewTasksAdapter.this);
                            requestToReload = 2;
                            itemToReload = item;
                            funcToReload = func;
                            numFuncionarioGestorClienteToReload = numFuncionarioGestorCliente;
                            fk_idAreaResponsavelToReload = fk_idAreaResponsavel;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((MainActivity) context, context, progressDialog);
                            return;
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

                // Checked for null because this request never shows a dialog; it only closes one
                // left by an earlier request.
                if(progressDialog != null){
                    progressDialog.dismiss();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    // 1 toasts and reloads the list, 0 shows the generic failure toast, and any
                    // other value shows the server's message when present.
                    int success = Integer.parseInt(jsonObject.getString("successUpdateResponsibleOfTask"));
                    if (success == 1){

                        if (numFuncionarioGestorCliente){
                            Toast.makeText(context, R.string.tasks_adapter_19, Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(context, R.string.tasks_adapter_20, Toast.LENGTH_LONG).show();
                        }

                        VirtualGymListTasksActivity fragment = ((VirtualGymListTasksActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container));
                        fragment.getAllTasks(true, null);

                    }else if (success == 0){
                        Toast.makeText(context, R.string.tasks_adapter_21, Toast.LENGTH_LONG).show();
                    }else {
                        JSONObject jsonObject2 = new JSONObject(resposta);
                        if (jsonObject2.has("message")){
                            Toast.makeText(context, new JSONObject(resposta).getString("message"), Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(context, R.string.tasks_adapter_21, Toast.LENGTH_LONG).show();

                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if(progressDialog != null){
                    progressDialog.dismiss();
                }

                Toast.makeText(context, R.string.no_comunication_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Area, operation and combined picks are ignored by this adapter; only onSelectedProf reacts.
     */
    @Override
    public void onSelectedArea(SpinnerItem areaObject) {

    }

    @Override
    public void genericOperation(SpinnerItem selectedOperationObject, int operationType) {

    }

    @Override
    public void onSelectedProf(Funcionario funcionario) {
        // Employee picks from ManagerUtilities arrive here and open the confirmation dialog.
        askIfChangeManagerOfClient(funcionario);
    }

    @Override
    public void onSelectedAreaAndProf(SpinnerItem spinnerItem, Funcionario funcionario) {

    }

    /**
     * Posts one observation for the task to addTaskObservation; on success the row's header is
     * shown and the entry added to its text view. A token failure parks all four arguments under
     * code 3.
     */
    public void updateObservations(final ListViewItem tarefa, final String observacao, final TextView txt, final LinearLayout linearLayoutObservacoes){

        if (progressDialog == null){
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.tasks_adapter_22));
        }
        if(!progressDialog.isShowing()){
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.tasks_adapter_22));
        }
        JSONObject jsonParams = new JSONObject();
        SharedPreferences prefs = this.context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // Employee number and nickname are read up front; the nickname appears only in the locally
        // added entry.
        final Integer fkNumFuncionario = Integer.parseInt(prefs.getString("numFuncionario", "0"));
        final String nickanme = prefs.getString("nickname", "eu");

        StringEntity entity = null;
        try {
            // Empty text ends the call and closes the dialog without contacting the server.
            if (observacao.equals("")){
                progressDialog.dismiss();
                return;
            }

            jsonParams.put("idTarefas", tarefa.idTarefas);
            jsonParams.put("observacoes", observacao);
            jsonParams.put("fk_numFuncionario", fkNumFuncionario);


            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        SharedPreferences prefs2 = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs2.getString("accessToken", "accessToken");

        RestClient.postJson(context, Constants.BASE_URL, "apiTasks.php?method=addTaskObservation", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resposta = "";

                try {
                    resposta = new String(response, "UTF-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    if (jsonObject.has("status")){
                        if(jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(CustomListViewTasksAdapter.this);
                            requestToReload = 3;
                            itemToReload = tarefa;
                            observacaoToReload = observacao;
                            txtToReload = txt;
                            linearLayoutObservacoesToReload = linearLayoutObservacoes;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((MainActivity) context, context, progressDialog);
                            return;
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    // Any value other than 1 shows the failure alert; a response lacking the key
                    // shows the no-communication alert.
                    int success = Integer.parseInt(jsonObject.getString("successAddTaskObservation"));
                    if (success == 1){
                        linearLayoutObservacoes.setVisibility(View.VISIBLE);
                        showAlertDialog(context.getString(R.string.tasks_adapter_23), context.getString(R.string.tasks_adapter_24));
                        // On success the entry is appended locally instead of reloading. It holds
                        // the nickname (default "eu"), a blank line, the text, the time and a
                        // dashed separator. The time is on the 24-hour clock.
                        String textoAntigo = txt.getText().toString();
                        Date data = new Date();
                        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy | HH:mm");
                        txt.setText(textoAntigo + nickanme + "\n\n" + observacao + "\n" + df.format(data) + "\n------------------------------------\n");

                        progressDialog.dismiss();

                    }else{
                        showAlertDialog(context.getString(R.string.tasks_adapter_23), context.getString(R.string.tasks_adapter_25));
                        progressDialog.dismiss();

                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * True when the string parses as a decimal int, false otherwise; null, empty text, "12a" and
     * out-of-range values such as 2147483648 all raise NumberFormatException and give false.
     */
    public static Boolean isValidInteger(String str) {
        try {
            if(Integer.valueOf(str) != null){
                return true;
            }else{
                return false;
            }
        }catch (NumberFormatException e){
            return false;
        }
    }

    /**
     * Forces the task closed through forceToCloseTask, sending the status from getStatusTask and
     * the assigning employee. A new dialog replaces any earlier one, and a token failure parks the
     * item under code 4.
     */
    private void cancelTask(final ListViewItem item) throws JSONException, UnsupportedEncodingException {
        SharedPreferences prefs = this.context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.tasks_adapter_27));
        JSONObject jsonParams = new JSONObject();

        // "6" when the task date has already passed, "7" otherwise.
        jsonParams.put("fk_idStatusTask", getStatusTask(item));

        jsonParams.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", " - "));
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        SharedPreferences prefs2 = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs2.getString("accessToken", "accessToken");

        RestClient.postJson(context, Constants.BASE_URL, "apiTasks.php?method=forceToCloseTask&idTarefa="+item.idTarefas, entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resposta = "";

                try {
                    resposta = new String(response, "UTF-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    if (jsonObject.has("status")){
                        if(jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(CustomListViewTasksAdapter.this);
                            requestToReload = 4;
                            itemToReload = item;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((MainActivity) context, context, progressDialog);
                            return;
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

                if(progressDialog != null){
                    progressDialog.dismiss();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    int success = Integer.parseInt(jsonObject.getString("successForceToCloseTask"));


                    // 1 shows the server's message, titled when a title exists, or a fixed
                    // message, then reloads; 0 shows the server's message or the no-communication
                    // alert; other values show nothing.
                    if (success == 1){
                        if (new JSONObject(resposta).has("message")){
                            showAlertDialog(new JSONObject(resposta).has("title") ? new JSONObject(resposta).getString("title") : "", new JSONObject(resposta).getString("message"));
                        }else{
                            showAlertDialog("", context.getString(R.string.VirtualGymCalendarActivity_32));
                        }

                        VirtualGymListTasksActivity fragment = ((VirtualGymListTasksActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container));
                        fragment.getAllTasks(true, null);

                    }else if (success == 0){
                        if (new JSONObject(resposta).has("message")){
                            showAlertDialog(new JSONObject(resposta).has("title") ? new JSONObject(resposta).getString("title") : "", new JSONObject(resposta).getString("message"));
                        }else{
                            showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                        }
                    }
                }catch (JSONException e){
                    // When the response cannot be read the list is still reloaded besides the
                    // alert.
                    e.printStackTrace();
                    showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                    ((VirtualGymListTasksActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container)).getAllTasks(true, null);
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if(progressDialog != null){
                    progressDialog.dismiss();
                }

                showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Today is formatted as yyyy-MM-dd and parsed back, dropping the time of day so only calendar
     * days are compared. A task dated yesterday gives "6"; today or later gives "7", because
     * after() is false for equal days.
     */
    public String getStatusTask(ListViewItem item){
        Date actualDate = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateOne = sdf.format(actualDate);
        Date date1 = null, date2 = null;
        try {
            date1 = sdf.parse(dateOne);
            date2 = sdf.parse(item.data_tarefa);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        if(date1.after(date2)){
            return "6";
        }else{
            return "7";
        }
    }

    /**
     * Simple alert whose Ok button only closes it; back and outside taps also close it.
     */
    private void showAlertDialog(String title, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    //adicionar, editar ou apagar um lembrete
    public void gerirLembrete(final Integer idTarefa, final Integer idLembretesTarefas, final Integer numFuncionario, final String data, final Integer type, final ImageView imageViewImagemLembrete, final ImageView imageViewEditarLembrete, final ImageView imageViewApagarLembrete, final TextView textViewLembrete) throws JSONException {


        JSONObject jsonParams = new JSONObject();
        // eventType is always 0 from this adapter.
        jsonParams.put("eventType", 0);

        jsonParams.put("fk_numFuncionario", numFuncionario);
        jsonParams.put("type", type); //1 = adicionar, 2 = editar, 3 = apagar


        JSONObject jsonReminder = new JSONObject();
        // Add and edit send the date, edit and delete send the existing reminder id, and the task
        // id is sent in every case.
        if (type.intValue() == 1 || type.intValue() == 2) jsonReminder.put("dataLembrete", data);
        jsonReminder.put("fk_idTarefas", idTarefa);
        if (type.intValue() == 2 || type.intValue() == 3) jsonReminder.put("idLembretesTarefas", idLembretesTarefas);


        jsonParams.put("reminderData", jsonReminder);


        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        SharedPreferences prefs2 = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs2.getString("accessToken", "accessToken");


        // Unlike the task requests, this one targets apiCalendarAndSchedule.php and shows no
        // progress dialog.
        RestClient.postJson(context, Constants.BASE_URL, "apiCalendarAndSchedule.php?method=manageTaskReminder", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resposta = "";

                try {
                    resposta = new String(response, "UTF-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    if (jsonObject.has("status")){
                        if(jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(CustomListViewTasksAdapter.this);
                            // Parks every argument, row views included, under code 5 for replay.
                            requestToReload = 5;
                            idTarefaToReload = idTarefa;
                            idLembretesTarefasToReload = idLembretesTarefas;
                            numFuncionarioToReload = numFuncionario;
                            dataToReload = data;
                            typeToReload = type;
                            imageViewImagemLembreteToReload = imageViewImagemLembrete;
                            imageViewEditarLembreteToReload = imageViewEditarLembrete;
                            imageViewApagarLembreteToReload = imageViewApagarLembrete;
                            textViewLembreteToReload = textViewLembrete;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((MainActivity) context, context, progressDialog);
                            return;
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    int success = Integer.parseInt(jsonObject.getString("successManageTaskReminder"));
                    if (success == 1){

                        // The row is redrawn in place before the full list reload is requested.
                        if (type.intValue() == 1 || type.intValue() == 2) atualizarLembreteTextView(data, imageViewImagemLembrete, imageViewEditarLembrete, imageViewApagarLembrete, textViewLembrete);

                        if (type.intValue() == 3) apagarLembreteTextView(imageViewImagemLembrete, imageViewEditarLembrete, imageViewApagarLembrete, textViewLembrete);

                        // The title depends on the action while the body is always the server's
                        // message.
                        if (type.intValue() == 1) showAlertDialog(context.getString(R.string.tasks_adapter_1), jsonObject.getString("message"));
                        if (type.intValue() == 2) showAlertDialog(context.getString(R.string.tasks_adapter_30), jsonObject.getString("message"));
                        if (type.intValue() == 3) showAlertDialog(context.getString(R.string.tasks_adapter_31), jsonObject.getString("message"));

                        VirtualGymListTasksActivity fragment = ((VirtualGymListTasksActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container));
                        fragment.getAllTasks(true, null);

                    }else {
                        // Failures use the server's message under the add title, whatever the
                        // action was.
                        showAlertDialog(context.getString(R.string.tasks_adapter_1), jsonObject.getString("message"));
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));


            }
        });

    }

    /**
     * Reminder date as yyyy-MM-dd, reset to tomorrow each time chooseDateDialog opens, updated by
     * the picker listener and read when the positive button is pressed.
     */
    String newDate = "";

    //////////////
    //escolher data
    //////////////

    public void chooseDateDialog(final Integer idTarefa, final Integer idLembretesTarefas, final Integer numFuncionario, final Integer type, final ImageView imageViewImagemLembrete, final ImageView imageViewEditarLembrete, final ImageView imageViewApagarLembrete, final TextView textViewLembrete){

        // Shows a date picker for adding (type 1) or editing (type 2) a reminder and forwards the
        // chosen date to gerirLembrete with the other arguments unchanged.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);

        View view2 = LayoutInflater.from(context).inflate(R.layout.select_task_reminder_date, null);

        String textPositiveButton = "";

        if (type.intValue() == 1){
            textPositiveButton = context.getString(R.string.add_label);
        }else if (type.intValue() == 2){
            textPositiveButton = context.getString(R.string.edit_label);
        }else{
            // Any other type returns before a dialog is shown; deletion goes straight to
            // gerirLembrete.
            return;
        }

        DatePicker datePicker = (DatePicker) view2.findViewById(R.id.date_picker);

        //Get current date
        Calendar c = Calendar.getInstance();

        //increment current date in one day
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)+1);

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Adding one to the day relies on the lenient Calendar, so on a month's last day it rolls
        // into the next month. newDate starts here, so confirming without touching the picker
        // sends tomorrow.
        newDate = sdf.format(c.getTime());

        //set min date available
        datePicker.setMinDate(c.getTimeInMillis());
        // Minimum and initial selection are both tomorrow, so today and earlier days cannot be
        // picked.
        datePicker.init( c.get(c.YEAR), c.get(c.MONTH), c.get(c.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar selectedDate = new GregorianCalendar();
                // DatePicker and Calendar both count months from zero, so the month passes through
                // unchanged; hour and minute are set to zero.
                selectedDate.set(year, month, dayOfMonth, 0, 0);
                newDate = sdf.format(selectedDate.getTime());
            }
        });
        builder.setPositiveButton(textPositiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    gerirLembrete(idTarefa, idLembretesTarefas, numFuncionario, newDate, type, imageViewImagemLembrete, imageViewEditarLembrete, imageViewApagarLembrete, textViewLembrete);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setView(view2);
        builder.create().show();
    }

    /**
     * Redraws a row's reminder area after an add or edit: bell icon, the date as day-month-year
     * (raw text when it does not parse), and the edit and delete icons shown.
     */
    public void atualizarLembreteTextView(String date, ImageView imageViewImagemLembrete, ImageView imageViewEditarLembrete, ImageView imageViewApagarLembrete, TextView textViewLembrete){

        imageViewImagemLembrete.setImageResource(R.drawable.notification_bell);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfExhibition = new SimpleDateFormat("dd-MM-yyyy");

        try {
            Date parsedDate = sdf.parse(date);
            date = sdfExhibition.format(parsedDate);
        } catch (ParseException e) {

        }

        textViewLembrete.setText(String.format(context.getString(R.string.tasks_adapter_32), date));
        imageViewEditarLembrete.setVisibility(View.VISIBLE);
        imageViewApagarLembrete.setVisibility(View.VISIBLE);

    }

    public void apagarLembreteTextView(ImageView imageViewImagemLembrete, ImageView imageViewEditarLembrete, ImageView imageViewApagarLembrete, TextView textViewLembrete){
        // Returns the reminder area to the no-reminder state that getView shows for id 0.
        imageViewImagemLembrete.setImageResource(R.drawable.icon_add_reminder);
        textViewLembrete.setText(R.string.tasks_adapter_1);
        imageViewEditarLembrete.setVisibility(View.GONE);
        imageViewApagarLembrete.setVisibility(View.GONE);
    }

    /**
     * Sends the single task id with the flipped archived value to updateTasksArchivedStatus; only
     * 0 flips to 1, any other value flips to 0. On success the item's field is changed in memory
     * and the fragment re-applies its filter instead of reloading.
     */
    public void toggleArchive(final Integer archived, final Integer idTarefa, final ListViewItem task) throws JSONException {

        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.wait_please_label));
        JSONObject jsonParams = new JSONObject();

        JSONArray arrTarefas = new JSONArray();
        arrTarefas.put(idTarefa);

        jsonParams.put("tarefas", arrTarefas);

        // New value and alert word are copied into finals below so the anonymous handler can read
        // them.
        Integer newArchiveValue = 0;
        String successAlert = "";

        if (archived == 0){
            newArchiveValue = 1;
            jsonParams.put("archived", 1);
            successAlert = context.getString(R.string.tasks_adapter_33);
        }else{
            newArchiveValue = 0;
            jsonParams.put("archived", 0);
            successAlert = context.getString(R.string.tasks_adapter_34);
        }

        final String finalSuccessAlert = successAlert;
        final Integer finalNewArchiveValue = newArchiveValue;

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        SharedPreferences prefs2 = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs2.getString("accessToken", "accessToken");

        RestClient.postJson(context, Constants.BASE_URL, "apiTasks.php?method=updateTasksArchivedStatus", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Closed before the token check, so a token failure hands an already closed dialog
                // to the refresh.
                progressDialog.dismiss();

                String resposta = "";

                try {
                    resposta = new String(response, "UTF-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    if (jsonObject.has("status")){
                        if(jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(CustomListViewTasksAdapter.this);
                            requestToReload = 6;
                            // Parks the old flag, not the new one, so the code 6 replay flips it
                            // the same way.
                            archivedToReload = archived;
                            idTarefaToReload = idTarefa;
                            itemToReload = task;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((MainActivity) context, context, progressDialog);
                            return;
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    int success = Integer.parseInt(jsonObject.getString("successUpdateTasksArchivedStatus"));
                    if (success == 1){
                        showAlertDialog(context.getString(R.string.tasks_adapter_35), String.format(context.getString(R.string.tasks_adapter_36), finalSuccessAlert));
                        // Updating the item lets the next getView pick the matching icon without a
                        // server reload.
                        task.archived = finalNewArchiveValue;

                        VirtualGymListTasksActivity fragment = ((VirtualGymListTasksActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container));
                        fragment.updateFilter();

                    }else{
                        showAlertDialog(context.getString(R.string.tasks_adapter_35), String.format(context.getString(R.string.tasks_adapter_37), finalSuccessAlert));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressDialog.dismiss();
                showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Called by AccessTokenUtilities after a refresh attempt. Notification 1 replays the parked
     * request for the current code, guarded by null checks on its saved arguments, then clears
     * them and the code; any other value ends the session.
     */
    @Override
    public void onTokenChange(Integer notification) {
        if(notification == 1){

            if (requestToReload != null){
                // Code 2 runs only when task, employee and flag were all saved.
                if (requestToReload.intValue() == 2){
                    if (itemToReload != null){
                        if (funcToReload != null){
                            if (numFuncionarioGestorClienteToReload != null){
                                try {
                                    UpdateResponsibleOfTask(itemToReload, funcToReload, numFuncionarioGestorClienteToReload, fk_idAreaResponsavelToReload);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Arguments are cleared whether or not the replay ran, so a parked request is
                    // retried at most once per refresh.
                    itemToReload = null;
                    funcToReload = null;
                    numFuncionarioGestorClienteToReload = null;
                }

                // Code 3 needs the item, text and both views.
                if (requestToReload.intValue() == 3){
                    if (itemToReload != null){
                        if (observacaoToReload != null){
                            if (txtToReload != null){
                                if (linearLayoutObservacoesToReload != null){
                                    updateObservations(itemToReload, observacaoToReload, txtToReload, linearLayoutObservacoesToReload);
                                }
                            }
                        }
                    }
                    itemToReload = null;
                    observacaoToReload = null;
                    txtToReload = null;
                    linearLayoutObservacoesToReload = null;
                }

                // Codes 4 and 7 need only the saved item.
                if (requestToReload.intValue() == 4){
                    if (itemToReload != null){
                        try {
                            cancelTask(itemToReload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    itemToReload = null;
                }

                if (requestToReload.intValue() == 5){
                    // Code 5 checks only the image view before replaying the reminder request.
                    if (imageViewImagemLembreteToReload != null){
                        try {
                            gerirLembrete(idTarefaToReload, idLembretesTarefasToReload, numFuncionarioToReload, dataToReload, typeToReload, imageViewImagemLembreteToReload, imageViewEditarLembreteToReload, imageViewApagarLembreteToReload, textViewLembreteToReload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    idTarefaToReload = null;
                    idLembretesTarefasToReload = null;
                    numFuncionarioToReload = null;
                    dataToReload = null;
                    typeToReload = null;
                    imageViewImagemLembreteToReload = null;
                    imageViewEditarLembreteToReload = null;
                    imageViewApagarLembreteToReload = null;
                    textViewLembreteToReload = null;
                }

                if (requestToReload.intValue() == 6){
                    // Code 6 checks only the saved flag; task id and item are passed as saved.
                    if (archivedToReload != null){
                        try {
                            toggleArchive(archivedToReload, idTarefaToReload, itemToReload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    archivedToReload = null;
                    idTarefaToReload = null;
                    itemToReload = null;
                }

                if (requestToReload.intValue() == 7){
                    if (itemToReload != null){
                        try {
                            reopenTask(itemToReload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    itemToReload = null;
                }
            }
            // Cleared even when no branch matched, so a later notification replays nothing.
            requestToReload = null;
        }else{
            // For any notification other than 1 the singleton plan list is dropped, the stored
            // password removed and the login screen started with CLEAR_TOP before the MainActivity
            // finishes.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

            SharedPreferences sp = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // commit() writes synchronously, so the password is removed before the login activity
            // starts.
            sp.edit().remove("password").commit();
            Intent i  = new Intent(context, VirtualGymMainLoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);

            ((MainActivity) context).finish();
        }
    }
}
